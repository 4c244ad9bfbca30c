/*
 * Read-only monitoring view of one destination and its connection pool: names and IDs, pool
 * limits, counts of pooled, used and waiting connections, and per-connection details as
 * JCoConnectionData entries.
 */
package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Monitoring data of a destination and its connection pool.
 */
public interface JCoDestinationMonitor {

	public String getDestinationID();

	public String getOriginDestinationID();

	public String getDestinationName();

	public long getLastActivityTimestamp();

	public int getMaxUsedCount();

	public int getPeakLimit();

	public int getPoolCapacity();

	public int getPooledConnectionCount();

	public int getUsedConnectionCount();

	public int getWaitingThreadCount();

	public List<? extends JCoConnectionData> getConnectionsData();

	public boolean isValid();
}
