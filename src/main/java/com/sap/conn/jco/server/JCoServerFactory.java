package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;

import java.lang.reflect.Method;

/**
 * Entry point for obtaining servers; the concrete factory of the runtime is located by name at
 * runtime, so this class has no compile-time dependency on it.
 */
public abstract class JCoServerFactory {

	private static String FACTORY_CLASS = "com.sap.conn.jco.rt.StandaloneServerFactory";

	/**
	 * Asks the runtime factory class for its current instance through its static get method. Any
	 * load or reflection failure is rethrown unchecked.
	 */
	private static JCoServerFactory get() {
		try {
			Class<?> runtimeClass = Class.forName(FACTORY_CLASS);
			Method getFactory = runtimeClass.getMethod("get");
			return (JCoServerFactory) getFactory.invoke(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	protected JCoServerFactory() {}

	/**
	 * Gets the server of the given server configuration.
	 *
	 * @param serverName the name of the server configuration
	 * @return the server
	 * @throws JCoException if the configuration is missing or invalid
	 */
	public static JCoServer getServer(String serverName) throws JCoException {
		return get().getServerInstance(serverName);
	}

	/**
	 * Gets the number of connections registered for the given server configuration.
	 *
	 * @param serverName the name of the server configuration
	 * @return the number of connections
	 * @throws JCoException if the number cannot be determined
	 */
	public static int getNumberOfServerConnections(String serverName) throws JCoException {
		return get().getNumServerConnections(serverName);
	}

	protected abstract JCoServer getServerInstance(String serverName) throws JCoException;

	protected abstract int getNumServerConnections(String serverName) throws JCoException;
}
