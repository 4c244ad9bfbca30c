package com.sap.conn.jco.ext;

/**
 * Receives changes of server data from a ServerDataProvider.
 */
public interface ServerDataEventListener {

	/**
	 * Called when the provider no longer knows the server.
	 *
	 * @param serverName name of the deleted server
	 */
	public void deleted(String serverName);

	/**
	 * Called when the properties of the server have changed.
	 *
	 * @param serverName name of the changed server
	 */
	public void updated(String serverName);
}
