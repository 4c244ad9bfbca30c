package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Monitoring data of a repository and its metadata cache.
 */
public interface JCoRepositoryMonitor {

	public long getLastAccessTimestamp();

	public long getLastRemoteQueryTimestamp();

	public int getFunctionMetaDataCount();

	public int getTypeMetaDataCount();

	public int getClassMetaDataCount();

	public List<String> getDestinationIDs();
}
