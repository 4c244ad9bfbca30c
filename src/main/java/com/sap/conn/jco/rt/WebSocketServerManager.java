package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Subclass of {@link AbstractServerManager} that manages instances of class {@link WebSocketServer}
 * @see WebSocketServer
 */
public final class WebSocketServerManager extends AbstractServerManager
{
	/**
	 * This table is static, so every manager instance shares the same set of running WebSocket
	 * servers.
	 */
	private static final Hashtable<String, ServerInternal> runningServers = new Hashtable<String, ServerInternal>();

	WebSocketServerManager()
	{
		super(new WebSocketServerFactory());
	}

	/**
	* Creates a new instance of class {@link com.sap.conn.jco.rt.WebSocketServerManager} with a 
	* specific {@link com.sap.conn.jco.rt.ServerFactory} that is capable of creating instances
	* of class {@link WebSocketServer},
	* @param serverFactory an instance of class {@link ServerFactory}
	*/
	public WebSocketServerManager(ServerFactory serverFactory)
	{
		// A null factory falls back to the default factory, so the manager always has one.
		super(serverFactory == null ? new WebSocketServerFactory() : serverFactory);
	}

	private static class WebSocketServerFactory implements ServerFactory {
		/**
		 * Creates an instance of {@link WebSocketServer}
		 * @param serverProperties the server properties used to start the server
		 * @param manager the server manager needed for the notification of e.g. state changes
	     * @return an instance of {@link WebSocketServer}
		 */
		@Override
		public WebSocketServer createServer(Properties serverProperties, IServerManager manager)
				throws JCoException
		{
			return new WebSocketServer(serverProperties, manager);

		}
	}

	@Override
	protected Hashtable<String, ServerInternal> getRunningServers() {
		return runningServers;
	}

	@Override
	protected boolean isWrongType(String serverType) {
		// Only the server type "W" belongs to this manager; any other value, including null,
		// counts as the wrong type.
		return !"W".equals(serverType);
	}

}
