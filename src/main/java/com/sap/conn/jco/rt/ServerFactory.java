package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * Creates the server instances of one server type for an {@link AbstractServerManager}.
 */
public interface ServerFactory {

	/**
	 * Creates a server for the given properties.
	 *
	 * @param serverProperties the server properties used to start the server
	 * @param manager the server manager the server is registered at
	 * @return the new server
	 * @throws JCoException if the server cannot be created
	 */
	ServerInternal createServer(Properties serverProperties, IServerManager manager) throws JCoException;
}
