package com.sap.conn.jco.server;

/**
 * Is notified when the state of a server changes.
 *
 * @see JCoServer#addServerStateChangedListener(JCoServerStateChangedListener)
 */
public interface JCoServerStateChangedListener {

	/**
	 * @param server the server
	 * @param oldState the state before the change
	 * @param newState the state after the change
	 */
	void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
