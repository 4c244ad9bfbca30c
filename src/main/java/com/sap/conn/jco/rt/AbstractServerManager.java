package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServerRunnable;
import com.sap.conn.jco.server.JCoServerThreadStarter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the server managers of one server type. It keeps the servers in the table of running
 * servers that the subclass supplies, keyed by their group key, and creates new servers through
 * its {@link ServerFactory}.
 */
public abstract class AbstractServerManager implements IFactoryServerManager {

	/**
	 * Thread starter given to every server this manager creates, until the application sets its own.
	 */
	private static final JCoServerThreadStarter defaultThreadStarter = new DefaultRunnableStarter();

	private final ServerFactory serverFactory;

	protected AbstractServerManager(ServerFactory serverFactory) {
		this.serverFactory = serverFactory;
	}

	/**
	 * Returns the table of running servers of this manager, keyed by the group key.
	 *
	 * @return the running servers
	 */
	protected abstract Hashtable<String, ServerInternal> getRunningServers();

	/**
	 * Tells whether servers of the given type belong to another manager.
	 *
	 * @param serverType the server type (<code>jco.server.type</code>)
	 * @return <code>true</code> if this manager does not handle the type
	 */
	protected abstract boolean isWrongType(String serverType);

	@Override
	public ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException {
		if (isWrongType(serverType))
			return null;
		return getServer(serverConfig, create);
	}

	/**
	 * A server that was created here is entered into the table of running servers only by
	 * addServer, so until then each call creates a new instance.
	 */
	@Override
	public ServerInternal getServer(Properties serverProperties, boolean create) throws JCoException {
		String key = IServerManager.computeGroupKey(serverProperties);
		Hashtable<String, ServerInternal> runningServers = getRunningServers();
		ServerInternal server = null;
		synchronized (runningServers) {
			server = runningServers.get(key);
			if (server == null) {
				if (!create)
					throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE",
							"Server group does not exist [key = " + key + "]");
				server = serverFactory.createServer(serverProperties, this);
				if (server == null)
					throw new JCoRuntimeException(120, "JCO_ERROR_EXTENSION",
							serverFactory.getClass().getName() + ".createServer() returns null");
				server.setServerKey(key);
				server.setServerThreadStarter(defaultThreadStarter);
			}
		}
		return server;
	}

	/**
	 * The first server registered for a key wins; a later one with the same key is not stored.
	 */
	@Override
	public void addServer(ServerInternal server) {
		Hashtable<String, ServerInternal> runningServers = getRunningServers();
		synchronized (runningServers) {
			if (runningServers.get(server.getServerKey()) == null)
				runningServers.put(server.getServerKey(), server);
		}
	}

	/**
	 * destroy and removal happen under one lock, so no half destroyed server is found in the table.
	 */
	@Override
	public void releaseServer(ServerInternal server) {
		Hashtable<String, ServerInternal> runningServers = getRunningServers();
		synchronized (runningServers) {
			server.destroy();
			runningServers.remove(server.getServerKey(), server);
		}
	}

	@Override
	public void getMonitoredData(List<MonitoredConnectionData> connectionList) {
		// copied under the lock, so each server fills the list without the table being held
		Hashtable<String, ServerInternal> runningServers = getRunningServers();
		ArrayList<ServerInternal> servers;
		synchronized (runningServers) {
			servers = new ArrayList<ServerInternal>(runningServers.values());
		}
		for (ServerInternal server : servers)
			server.getMonitoredData(connectionList);
	}

	@Override
	public boolean isAvailable(String serverKey) {
		return getRunningServers().containsKey(serverKey);
	}

	/**
	 * The default context sees all servers, any other context only the servers created in it.
	 */
	@Override
	public List<String> getServerIDs(TenantContext context) {
		Hashtable<String, ServerInternal> runningServers = getRunningServers();
		synchronized (runningServers) {
			if (JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context))
				return new ArrayList<String>(runningServers.keySet());
			ArrayList<String> serversInCurrentTenant = new ArrayList<String>();
			for (Map.Entry<String, ServerInternal> entry : runningServers.entrySet()) {
				if (entry.getValue().getTenantContext() == context)
					serversInCurrentTenant.add(entry.getKey());
			}
			return serversInCurrentTenant;
		}
	}

	/**
	 * Returns <code>null</code> for an unknown ID or, outside the default context, a server of
	 * another tenant, so that GenericServerManager can ask the next manager.
	 */
	@Override
	public JCoServerMonitor getServerMonitor(TenantContext context, String serverID) {
		ServerInternal server = getRunningServers().get(serverID);
		if (server != null && (server.getTenantContext() == context
				|| JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)))
			return server.getMonitor();
		return null;
	}

	@Override
	public int getNumServerConnections(Properties props) throws JCoException {
		return getServer(props, false).getNumServerConnections();
	}

	/**
	 * Only GenericServerManager holds other managers.
	 */
	@Override
	public void addManagerToMonitorAndReplace(IServerManager managerToAdd, Class<? extends IServerManager>... replaceManagers) {
		throw new UnsupportedOperationException("It is not allowed to add a server manager");
	}

	/**
	 * Runs every worker in a new non-daemon thread of the JCo thread group.
	 */
	private static class DefaultRunnableStarter implements JCoServerThreadStarter {

		/**
		 * Shared numbering: JCoServerThread-1, -2, and so on.
		 */
		private static AtomicInteger threadNumber = new AtomicInteger(0);

		@Override
		public void start(JCoServerRunnable runnable) throws Exception {
			Thread thread = new Thread(JCoRuntime.jcoThreadGroup, runnable, "JCoServerThread-" + threadNumber.incrementAndGet());
			thread.setDaemon(false);
			thread.start();
		}
	}
}
