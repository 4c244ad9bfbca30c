package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.Properties;

/**
 * A server that receives calls from the backend, either registered at a gateway or listening on a
 * WebSocket port. Instances are obtained from {@link JCoServerFactory#getServer(String)}.
 */
public interface JCoServer {

	/**
	 * @return the name of the server configuration
	 */
	String getServerName();

	/**
	 * @return the gateway host, or <code>null</code> if the server does not register at a gateway
	 */
	String getGatewayHost();

	/**
	 * @return the gateway service, or <code>null</code>
	 */
	String getGatewayService();

	/**
	 * @return the message server host, or <code>null</code>
	 */
	String getMessageServerHost();

	/**
	 * @return the message server service, or <code>null</code>
	 */
	String getMessageServerService();

	/**
	 * @return the system ID of the backend, or <code>null</code>
	 */
	String getSystemId();

	/**
	 * @return the logon group, or <code>null</code>
	 */
	String getGroup();

	/**
	 * @return the interval for updating the gateway list of the logon group, or <code>null</code>
	 */
	String getUpdateInterval();

	/**
	 * @return the router string, or <code>null</code>
	 */
	String getSAPRouterString();

	/**
	 * @return the program ID the server registers with, or <code>null</code>
	 */
	String getProgramID();

	/**
	 * @return <code>true</code> if SNC is switched on
	 */
	boolean getSncMode();

	/**
	 * @return the own SNC name, or <code>null</code>
	 */
	String getMySncName();

	/**
	 * @return the SNC quality of protection
	 */
	int getSncQOP();

	/**
	 * @return the path of the SNC library, or <code>null</code>
	 */
	String getSncLibrary();

	/**
	 * @return the WebSocket port the server listens on
	 */
	int getWebSocketPort();

	/**
	 * @param key the name of a server property
	 * @return the value of the server property, or <code>null</code>
	 */
	String getProperty(String key);

	/**
	 * @return the server properties
	 */
	Properties getProperties();

	/**
	 * @return <code>true</code> if the RFC trace of the server is switched on
	 */
	boolean getTrace();

	/**
	 * Switches the RFC trace of the server on or off.
	 *
	 * @param trace the new trace flag
	 * @throws JCoException if the trace cannot be set
	 */
	void setTrace(boolean trace) throws JCoException;

	/**
	 * @return the number of connections the server opens
	 */
	int getConnectionCount();

	/**
	 * Sets the number of connections the server opens.
	 *
	 * @param count the connection count
	 */
	void setConnectionCount(int count);

	/**
	 * @return the maximum number of connections
	 */
	int getMaxConnectionCount();

	/**
	 * @param count the maximum number of connections
	 */
	void setMaxConnectionCount(int count);

	/**
	 * @return the current state of the server
	 */
	JCoServerState getState();

	/**
	 * Starts the server.
	 */
	void start();

	/**
	 * Stops the server. Running calls are finished first.
	 */
	void stop();

	/**
	 * Releases the server.
	 */
	void release();

	/**
	 * @return the monitor of the server
	 */
	JCoServerMonitor getMonitor();

	/**
	 * @return the factory supplying the call handlers
	 */
	JCoServerCallHandlerFactory getCallHandlerFactory();

	/**
	 * Sets the factory supplying the call handlers: a {@link JCoServerFunctionHandlerFactory} or a
	 * {@link JCoServerRequestHandlerFactory}.
	 *
	 * @param factory the call handler factory
	 */
	void setCallHandlerFactory(JCoServerCallHandlerFactory factory);

	/**
	 * @return the thread starter for the workers of the server
	 */
	JCoServerThreadStarter getServerThreadStarter();

	/**
	 * @param starter the thread starter for the workers of the server
	 */
	void setServerThreadStarter(JCoServerThreadStarter starter);

	/**
	 * @return the security handler, or <code>null</code>
	 */
	JCoServerSecurityHandler getSecurityHandler();

	/**
	 * Sets the security handler. Only allowed while the server is stopped.
	 *
	 * @param handler the security handler
	 */
	void setSecurityHandler(JCoServerSecurityHandler handler);

	/**
	 * @return the TID handler, or <code>null</code>
	 */
	JCoServerTIDHandler getTIDHandler();

	/**
	 * @param handler the handler for tRFC/qRFC calls
	 */
	void setTIDHandler(JCoServerTIDHandler handler);

	/**
	 * @return the unit ID handler, or <code>null</code>
	 */
	JCoServerUnitIDHandler getUnitIDHandler();

	/**
	 * @param handler the handler for bgRFC units
	 */
	void setUnitIDHandler(JCoServerUnitIDHandler handler);

	/**
	 * @return the default repository of the server
	 */
	JCoRepository getRepository();

	/**
	 * @param serverCtx the context of a call
	 * @return the repository for calls from the system and client of the context
	 */
	JCoRepository getRepository(JCoServerContextInfo serverCtx);

	/**
	 * Sets the default repository to the repository of the destination.
	 *
	 * @param destination the repository destination
	 */
	void setRepository(JCoDestination destination);

	/**
	 * Sets the default repository.
	 *
	 * @param repository the repository
	 */
	void setRepository(JCoRepository repository);

	/**
	 * Sets the repository for calls from the given system and client.
	 *
	 * @param sid the system ID of the caller
	 * @param client the client of the caller
	 * @param destination the repository destination
	 * @throws JCoRuntimeException if the mapping is invalid
	 */
	void setRepository(String sid, String client, JCoDestination destination) throws JCoRuntimeException;

	/**
	 * Sets the repository for calls from the given system and client.
	 *
	 * @param sid the system ID of the caller
	 * @param client the client of the caller
	 * @param repository the repository
	 * @throws JCoRuntimeException if the mapping is invalid
	 */
	void setRepository(String sid, String client, JCoRepository repository) throws JCoRuntimeException;

	/**
	 * @return the throughput of the server, or <code>null</code>
	 */
	JCoThroughput getThroughput();

	/**
	 * @param throughput the throughput to be filled, created by <code>JCo.createThroughput()</code>
	 */
	void setThroughput(JCoThroughput throughput);

	/**
	 * Removes the throughput from the server.
	 */
	void removeThroughput();

	/**
	 * @param listener the listener to be added
	 */
	void addServerErrorListener(JCoServerErrorListener listener);

	/**
	 * @param listener the listener to be removed
	 */
	void removeServerErrorListener(JCoServerErrorListener listener);

	/**
	 * @param listener the listener to be added
	 */
	void addServerExceptionListener(JCoServerExceptionListener listener);

	/**
	 * @param listener the listener to be removed
	 */
	void removeServerExceptionListener(JCoServerExceptionListener listener);

	/**
	 * @param listener the listener to be added
	 */
	void addServerStateChangedListener(JCoServerStateChangedListener listener);

	/**
	 * @param listener the listener to be removed
	 */
	void removeServerStateChangedListener(JCoServerStateChangedListener listener);
}
