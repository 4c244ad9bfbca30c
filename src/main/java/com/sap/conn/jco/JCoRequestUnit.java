package com.sap.conn.jco;

import java.util.List;

/**
 * A unit of requests executed together in the background.
 */
public interface JCoRequestUnit extends JCoFunctionUnit {

	public void addRequest(JCoRequest request);

	public void addRequests(List<JCoRequest> requests);

	public List<JCoRequest> getRequests();
}
