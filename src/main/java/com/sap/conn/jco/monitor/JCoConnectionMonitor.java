package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Gives the monitoring data of all client and server connections of the runtime.
 */
public abstract class JCoConnectionMonitor {

	protected JCoConnectionMonitor() {
	}

	/**
	 * Gets the data of all current connections.
	 *
	 * @return the connection data
	 */
	public List<? extends JCoConnectionData> getConnectionsData() {
		return getConnsData();
	}

	protected abstract List<? extends JCoConnectionData> getConnsData();
}
