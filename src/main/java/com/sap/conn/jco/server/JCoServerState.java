package com.sap.conn.jco.server;

/**
 * The states of a <code>JCoServer</code>.
 *
 * @see JCoServer#getState()
 * @see JCoServerStateChangedListener
 */
public enum JCoServerState {
	/** the server was started and its workers are being set up */
	STARTED,
	/** the server is running and its connections are registered */
	ALIVE,
	/** the server is running, but none of its connections could be established */
	DEAD,
	/** the server is running, but not at every gateway of its logon group */
	HA_BROKEN,
	/** the server is stopping and waits for its running requests to end */
	STOPPING,
	/** the server is stopped */
	STOPPED
}
