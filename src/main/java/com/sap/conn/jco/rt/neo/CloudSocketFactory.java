package com.sap.conn.jco.rt.neo;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Creates sockets to a backend reached through the cloud connector. The hosting cloud
 * platform hands in the implementation.
 */
public interface CloudSocketFactory {

	/**
	 * Opens a socket to the backend described by the given properties (cloud connector
	 * version, location id, principal propagation type and token).
	 *
	 * @param properties the connection properties
	 * @return the connected socket
	 * @throws IOException if the socket cannot be opened
	 */
	Socket createSocket(Properties properties) throws IOException;
}
