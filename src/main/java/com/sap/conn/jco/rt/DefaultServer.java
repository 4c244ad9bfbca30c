package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.MessageServerQueryException;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.rfc.api.RfcAccessInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DefaultServer implements JCoServer {

	/**
	 * Shared runtime from which every instance gets its middleware and its server manager.
	 */
	final static JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();

	/**
	 * Only VALID lets start proceed; markChanged and markDeleted move an instance out of VALID,
	 * and start then rejects it with a message chosen by which of the two it is.
	 */
	enum ConfigurationState {
		VALID, CHANGED, DELETED,
	}

	private ConfigurationState configurationState = ConfigurationState.VALID;
	/**
	 * Consulted only by updateMaxStartupDelay, to supply a startup delay when the properties give
	 * none.
	 */
	private JCoMiddleware middleware = jcoRuntime.getMiddlewareInstance();

	/**
	 * Created by initialize; while it is still null, installAccessControl does nothing.
	 */
	private RfcAccessInfo accessParams;
	private DefaultServerManager serverManager;

	private JCoServerThreadStarter runnableStarter;
	/**
	 * Null until a repository, a destination or a mapping rule is set; checkRuntimeConfiguration
	 * refuses to start while it is null.
	 */
	protected JCoRepositoryMapBox jcoRepositoryBox;
	private JCoServerTIDHandler tidHandler;
	private JCoServerUnitIDHandler unitIDHandler;
	private JCoServerSecurityHandler securityHandler;
	private JCoServerCallHandlerFactory callHandlerFactory;
	/**
	 * Workers that have been started and not yet removed, guarded by the list's own monitor. The
	 * first worker added registers this server with the server manager, and destroy refuses to run
	 * while the list is non-empty.
	 */
	private List<DefaultServerWorker> listeners = new ArrayList<DefaultServerWorker>();
	private int minWorkerCount = 0;
	private int maxWorkerCount = 0;
	/**
	 * Counts workers created and not yet marked as stopping, so it can be lower than
	 * listeners.size(): a marked worker stays in the list until removeListener is called.
	 */
	private int currentWorkerCount = 0;
	/**
	 * Guarded by the requestQueue monitor; adjustConnectionCount compares it with
	 * currentWorkerCount to decide how many workers to start or stop.
	 */
	private int currentRequestsInProcess = 0;

	/**
	 * Either 'R' (a single registration at one gateway) or 'B' (load balanced through a message
	 * server), taken from jco.server.type, which checkProperties sets.
	 */
	private char server_type;

	/**
	 * Keyed by target host for type 'B' and by the empty string for the single type 'R' entry;
	 * every read and write synchronizes on the map.
	 */
	private final HashMap<String, GatewayEntry> gateways = new HashMap<String, GatewayEntry>(10);
	private int connectionCountInitial;
	/**
	 * Zero means no upper bound; checkConnectionCount enforces the bound only when it is positive.
	 */
	private int maxConnectionCount = 0;
	/**
	 * Written in the finally block of updateLBGateways, so a failed message server query still
	 * pushes the next refresh out by a full interval.
	 */
	private long timeLastCheckGateways;
	/**
	 * Maps each host that deleteGateway dropped to the time it was dropped; updateLBGateways skips
	 * the host until jco.server.check_unallowed_interval has passed since then.
	 */
	private final HashMap<String, Long> unallowedGateways = new HashMap<String, Long>(0);

	/**
	 * Kept as strings because they are passed as defaults to Properties.getProperty and parsed
	 * with Long.parseLong; 300000 ms is five minutes and 3600000 ms is one hour.
	 */
	private static final String DEFAULT_MESSAGE_SERVER_INTERVAL = "300000"; // in milliseconds
	private static final String DEFAULT_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL = "3600000"; // in milliseconds
	private DefaultMessageServer messageServer;
	/**
	 * Guards replacing the message server in updateRunning and querying it in updateLBGateways.
	 */
	private final Object messageServerMutex = new Object();

	private String name;
	private Properties properties;

	/**
	 * -255 is the sentinel for an undefined delay; it is also restored when the property cannot be
	 * parsed, and updateMaxStartupDelay replaces it with the middleware's value.
	 */
	private int maxStartupDelay = -255;

	/**
	 * Besides holding queued requests, its monitor serializes worker start and stop, the request
	 * counters and the STOPPING to STOPPED step.
	 */
	private DefaultServer.RequestQueue requestQueue = new DefaultServer.RequestQueue();
	/**
	 * Written only through setState under stateMutex, but getState reads it without a lock.
	 */
	private JCoServerState state = JCoServerState.STOPPED;
	private final Object stateMutex = new Object();

	/**
	 * Passed on to every gateway entry by setThroughput and copied to a replacement instance by
	 * updateOnChange.
	 */
	private DefaultThroughput throughput = null;

	private DefaultServer.ServerMonitor monitor = null;

	private TenantContext context;

	/**
	 * Each list is synchronized on itself both when it is changed and while its listeners are
	 * notified.
	 */
	private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<JCoServerExceptionListener>();
	private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<JCoServerErrorListener>();
	private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners = new ObjectList<JCoServerStateChangedListener>();

	/**
	 * Properties are validated and the gateways created before the tenant context and server
	 * manager fields are assigned; an invalid configuration throws from update and no instance is
	 * produced.
	 */
	protected DefaultServer(Properties serverProperties) throws JCoException {
		update(serverProperties);
		context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
		serverManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
	}

	/**
	 * With non-null properties it validates them and makes a copy the current set; with null it
	 * re-applies the current set. In both cases it then derives the server type, message server,
	 * connection count, max connection count, startup delay and gateways, and installs access
	 * control.
	 */
	final void updateRunning(Properties serverProperties) throws JCoException {
		Properties oldProps = null;
		// Check of externally provided new properties, these have
		// precedence over currently set ones.
		if (serverProperties != null) {

			// Check and complete if necessary the server properties.
			checkProperties(serverProperties);

			// Create new content of this.properties, keeping the group key
			Properties temp_prop = (Properties) serverProperties.clone();
			// The group key is assigned to this instance by setServerKey, so it is copied over;
			// otherwise replacing the properties would drop it.
			if (this.properties != null) {
				temp_prop.setProperty("jco.server.group_key", this.properties.getProperty("jco.server.group_key"));
			}

			// Kept so the message server parameters below can be compared with the previous ones.
			oldProps = this.properties;
			this.properties = temp_prop;
		}

		// checkProperties has set this to "R" when a gateway host is given and to "B" otherwise.
		String value = properties.getProperty("jco.server.type");
		if (value != null && "B".equals(value)) {// b means LB
			// update message server parameters
			String mshost = properties.getProperty("jco.server.mshost");
			String sysid = properties.getProperty("jco.server.system_id");
			String msserv = properties.getProperty("jco.server.msserv");
			String saprouter = properties.getProperty("jco.server.saprouter");

			// create a new message server instance if none exists or its parameters changed
			synchronized (messageServerMutex) {
				// A new message server instance is created when none exists yet, when mshost
				// differs from before, or when system_id, msserv or saprouter is non-null and
				// differs; for example, a changed msserv with everything else equal replaces the
				// instance.
				if (this.messageServer == null || !mshost.equals(oldProps.getProperty("jco.server.mshost"))
						|| !(sysid == null || sysid.equals(oldProps.getProperty("jco.server.system_id")))
						|| !(msserv == null || msserv.equals(oldProps.getProperty("jco.server.msserv")))
						|| !(saprouter == null || saprouter.equals(oldProps.getProperty("jco.server.saprouter")))) {
					messageServer = StandaloneMessageServerFactory.get().getNewMessageServerInstance(mshost, msserv,
							sysid, saprouter);
				}
			}
			// Only a trace warning: when the logon group is missing or unknown to the message
			// server, the gateways of all application servers are used.
			if (Trace.isOn(2)) {
				// keep null check as long as the property is not mandatory
				String group = properties.getProperty("jco.server.group");
				if (group == null || !messageServer.containsLogonGroup(group)) {
					Trace.fireTrace(
							2,
							new StringBuilder(180)
									.append("[JCoAPI] ")
									.append("Give logon group ")
									.append(group == null ? "null" : group)
									.append(" is unknown to the given message server instance, all application servers are used.")
									.toString());
				}
			}
		} else if (Trace.isOn(2) && (value == null || !"R".equals(value))) {
			Trace.fireTrace(
					2,
					new StringBuilder(200).append("[JCoAPI] ").append("Given server type ")
							.append(value).append(" is not valid, needs to be either \"B\" or \"R\"")
							.toString());
		}
		// 'R' is used as default, although this is not necessarily correct
		this.server_type = value != null ? value.charAt(0) : 'R';

		value = properties.getProperty("jco.server.connection_count");
		if (value != null) {
			// setConnectionCount checks against the max connection count currently stored, before
			// the new max is read below; with count 5 and a new max of 3, this call passes but
			// setMaxConnectionCount(3) then throws because 3 is less than 5.
			this.setConnectionCount(Integer.parseInt(value));
		} else if (Trace.isOn(2)) {
			Trace.fireTrace(2, "[JCoAPI] No connection count property given, "
					+ "server might not be running correctly");
		}
		value = properties.getProperty("jco.server.max_connection_count");
		if (value != null) {
			this.setMaxConnectionCount(Integer.parseInt(value));
		}
		value = properties.getProperty("jco.server.max_startup_delay");
		if (value != null) {
			try {
				// A value that fails to parse falls back to the undefined sentinel instead of
				// failing the update.
				this.maxStartupDelay = Integer.parseInt(value);
			} catch (Exception ex) {
				if (Trace.isOn(2, true))
					Trace.fireTrace(
							2,
							"[JCoAPI] JCoServer.updateRunning(): "
									+ "Value of property jco.server.max_startup_delay is not an integer: '" + value
									+ "'");
				this.maxStartupDelay = -255; // undefined
			}
		}

		// Gateways are built after the connection count so a new entry gets the current count;
		// during construction accessParams is still null, so installAccessControl has no effect
		// until initialize has run.
		initGateways();
		installAccessControl();
	}

	/**
	 * Carries the handlers, thread starter, throughput and every registered listener from a
	 * previous instance over to this one; each old listener list is locked while it is copied, and
	 * the copies are appended to whatever this instance already holds.
	 */
	protected void updateOnChange(DefaultServer oldServer) throws JCoException {
		if (oldServer != null) {
			this.callHandlerFactory = oldServer.callHandlerFactory;
			this.securityHandler = oldServer.securityHandler;
			this.tidHandler = oldServer.tidHandler;
			this.unitIDHandler = oldServer.unitIDHandler;
			this.runnableStarter = oldServer.runnableStarter;
			this.throughput = oldServer.throughput;

			int size = 0;
			synchronized (oldServer.serverErrorListeners) {
				size = oldServer.serverErrorListeners.size();
				for (int i = 0; i < size; i++) {
					this.serverErrorListeners.add(oldServer.serverErrorListeners.get(i));
				}
			}
			synchronized (oldServer.serverExceptionListeners) {
				size = oldServer.serverExceptionListeners.size();
				for (int i = 0; i < size; i++) {
					this.serverExceptionListeners.add(oldServer.serverExceptionListeners.get(i));
				}
			}
			synchronized (oldServer.serverStateChangedListeners) {
				size = oldServer.serverStateChangedListeners.size();
				for (int i = 0; i < size; i++) {
					this.serverStateChangedListeners.add(oldServer.serverStateChangedListeners.get(i));
				}
			}
		}
	}

	/**
	 * Validates the new properties, makes a copy of them the current set while keeping the group
	 * key, re-applies the running settings, then resolves the default repository destination and
	 * any repository mapping rules.
	 */
	final void update(Properties serverProperties) throws JCoException {

		checkProperties(serverProperties);

		// Create new content of this.properties, keeping the group key
		Properties temp_prop = (Properties) serverProperties.clone();
		if (this.properties != null) {
			temp_prop.setProperty("jco.server.group_key", this.properties.getProperty("jco.server.group_key"));
		}
		this.properties = temp_prop;

		this.updateRunning(null);

		String repoDestName = null;
		JCoDestination repoDest = null;
		// The default repository destination is optional; it is resolved only when the property is
		// present.
		if ((repoDestName = this.properties.getProperty("jco.server.repository_destination")) != null) {
			try {
				repoDest = JCoDestinationManager.getDestination(repoDestName);
				if (repoDest != null) {
					// Fetching the repository here makes a destination that cannot deliver one
					// fail during configuration rather than on the first call.
					repoDest.getRepository(); // Double-check
				}
			} catch (JCoException ex) {
				// For groups 102 and 135 the exception is swallowed; if getDestination itself
				// failed, repoDest stays null and the "unavailable" exception below is thrown
				// instead, but if only getRepository failed, the destination is still installed.
				// Other groups are rethrown with the destination name added.
				switch (ex.getGroup()) {
				case 102:
				case 135:
					// destination cannot be created
					break;
				default:
					throw new JCoException(ex.getGroup(), ex.getKey(), "Server default repository destination "
							+ repoDestName + " is invalid: " + ex.getMessage(), ex);
				}
			}
			if (repoDest != null) {
				this.setRepository(repoDest);
			} else {
				throw new JCoException(101, "Server default repository destination " + repoDestName
						+ " is unavailable");
			}
		}

		// Returns null when no jco.server.repository_map property exists; otherwise each rule maps
		// a comma-separated list of system keys to one destination.
		MappingRuleParser rulesParser = MappingRuleParser.parse(this.properties);
		if (rulesParser != null) {
			while (rulesParser.hasNextRule()) {
				rulesParser.nextRule();
				repoDestName = rulesParser.getCurrentDestination();
				try {
					// repoDest is reassigned for every rule, so a failure or null result applies
					// only to the current rule and throws with that rule in the message.
					repoDest = JCoDestinationManager.getDestination(repoDestName);
				} catch (JCoException ex) {
					throw new JCoException(ex.getGroup(), ex.getKey(), "Server repository destination " + repoDestName
							+ " specified by mapping rule " + rulesParser.getCurrentRule() + " is invalid: "
							+ ex.getMessage(), ex);
				}
				if (repoDest != null) {
					while (rulesParser.hasNextSystem()) {
						// Every system key listed in the rule is mapped to the same destination,
						// replacing any earlier mapping for that key.
						this.setRepositoryMappingRule(rulesParser.nextSystem(), repoDest);
					}
				} else {
					throw new JCoException(101, "Server repository destination " + repoDestName
							+ " specified by mapping rule " + rulesParser.getCurrentRule() + " is unavailable");
				}
			}
		}
	}

	/**
	 * Builds the access information from the given properties; setServerKey and setTrace call it
	 * again after changing the current properties so the access information follows them.
	 */
	public void initialize(Properties params) throws JCoException {
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] initialize server with parameters: " + params.toString());
		}

		this.accessParams = new RfcAccessInfo(params);
	}

	/*
	 * A server instance gets a new unique key
	 */
	final void setServerKey(String key) throws JCoException {
		// The key is written into the current properties before initialize, so the rebuilt access
		// information includes it.
		this.properties.setProperty("jco.server.group_key", key);
		initialize(properties);
	}

	public final String getServerKey() {
		return properties.getProperty("jco.server.group_key");
	}

	final void setServerName(String serverName) {
		this.name = serverName; // set name explicitly
	}

	/**
	 * An explicit setServerName takes precedence; otherwise the name is read once from the
	 * properties and cached, so a later property update does not change it.
	 */
	public final String getServerName() {
		if (name == null) {
			name = properties.getProperty("jco.server.name");
		}
		return name;
	}

	public String getGatewayHost() {
		return properties.getProperty("jco.server.gwhost");
	}

	public String getGatewayService() {
		return properties.getProperty("jco.server.gwserv");
	}

	public String getMessageServerHost() {
		return properties.getProperty("jco.server.mshost");
	}

	public String getMessageServerService() {
		return properties.getProperty("jco.server.msserv");
	}

	public String getSystemId() {
		return properties.getProperty("jco.server.system_id");
	}

	public String getGroup() {
		return properties.getProperty("jco.server.group");
	}

	public String getUpdateInterval() {
		return properties.getProperty("jco.server.update_interval");
	}

	public String getMySncName() {
		return properties.getProperty("jco.server.snc_myname");
	}

	public String getProgramID() {
		return properties.getProperty("jco.server.progid");
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getSAPRouterString() {
		return properties.getProperty("jco.server.saprouter");
	}

	public String getSncLibrary() {
		return properties.getProperty("jco.server.snc_lib");
	}

	public boolean getSncMode() {
		// An absent jco.server.snc_mode counts as "0", so SNC is off unless the property holds
		// some other value.
		return !properties.getProperty("jco.server.snc_mode", "0").equals("0");
	}

	public int getSncQOP() {
		// Integer.parseInt throws NumberFormatException when the property is absent or not a
		// number.
		return Integer.parseInt(properties.getProperty("jco.server.snc_qop"));
	}

	public String getRepositoryDestination() {
		return properties.getProperty("jco.server.repository_destination");
	}

	/**
	 * Adds up the connections held by every gateway entry while holding the gateways lock.
	 */
	public int getCurrentConnectionCount() {
		int connectionCount = 0;
		synchronized (this.gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				connectionCount += iterator.next().getValue().size();
			}
		}
		return connectionCount;
	}

	public int getCurrentConnectionCountStateless() {
		int connectionCount = 0;
		synchronized (this.gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				connectionCount += iterator.next().getValue().sizeStatelessOnly();
			}
		}
		return connectionCount;
	}

	public int getConnectionCount() {
		return this.connectionCountInitial;
	}

	/**
	 * Counts workers still in the list, including those already marked as stopping.
	 */
	public int getCurrentServerRunnableCount() {
		return listeners.size();
	}

	/**
	 * Reports the maximum worker count, not the number currently running.
	 */
	public int getServeRunnableCount() {
		return maxWorkerCount;
	}

	public int getMaxUsedServerRunnableCount() {
		return requestQueue.getMaxWorkingThreadsCount();
	}

	public int getMaxQueuedRequestsCount() {
		return requestQueue.getMaxQueuedRequestsCount();
	}

	protected char getServerType() {
		return server_type;
	}

	DefaultServer.RequestQueue getRequestQueue() {
		return this.requestQueue;
	}

	/**
	 * When the list goes from empty to non-empty, the server is first put into the server
	 * manager's table, which lets the first worker start listening.
	 */
	void addListener(DefaultServerWorker listener) {
		synchronized (listeners) {
			if (listeners.isEmpty()) {
				DefaultServerManager srvManager = ((DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance());
				srvManager.addServer(this); // put srvInstance into table, now the
											// first listener starts to listen.
			}
			listeners.add(listener);
		}
	}

	/**
	 * The worker is removed under the lock but destroyed after releasing it, so destroy does not
	 * run while other threads wait for the listeners lock.
	 */
	void removeListener(DefaultServerWorker worker) {
		if (Trace.isOn(16))
			Trace.fireTrace(16, "[JCoAPI] JCoServer.removeListener() in " + Thread.currentThread().getName());

		// Remove reference to listener ==> enables garbage
		// collection of this listener, if all references are
		// removed also from tracker and runnable starter
		synchronized (listeners) {
			listeners.remove(worker);
		}
		worker.destroy();
	}

	/*
	 * Removes the connection from the first gateway entry that holds it
	 */
	void removeConnection(ServerConnection conn) {
		synchronized (gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getValue().remove(conn)) {
					break;
				}
			}
		}
	}

	/**
	 * Fails with an exception while any worker is still listed. Otherwise it aborts every
	 * still-valid queued request, wakes all threads waiting on the queue, and destroys and clears
	 * all gateway entries.
	 */
	void destroy() {

		if (Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] JCoServer.destroy() group [" + this.getServerKey() + ']');
		}

		synchronized (listeners) {
			if (listeners.size() > 0) {
				// still listeners running so no action
				throw new JCoRuntimeException(136, "The JCoServer can only be released if all workers are stopped ["
						+ listeners.size() + " are still running]");
			}
		}

		synchronized (requestQueue) {
			// Each request is taken from the head until the queue is empty; invalid connections
			// are dropped without an abort.
			while (requestQueue.size() > 0) {
				ServerConnection conn = requestQueue.remove(0);
				if (conn.isValid()) {
					try {
						// A failing abort is ignored so that the remaining requests are still
						// drained.
						conn.middlewareServer.abort(conn,
								"Request cannot be dispatched. All listeners are stopped by the application.");
					} catch (Exception ex) {
						// NOP
					}
				}
			}
			requestQueue.notifyAll();
		}

		synchronized (gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				iterator.next().getValue().destroy();
			}
			this.gateways.clear();
		}
	}

	void markDeleted() {
		this.configurationState = ConfigurationState.DELETED;
	}

	void markChanged() {
		this.configurationState = ConfigurationState.CHANGED;
	}

	public boolean isValid() {
		return this.configurationState == ConfigurationState.VALID;
	}

	/**
	 * Does nothing when the state is unchanged, so listeners hear only real transitions; they are
	 * notified while stateMutex is held.
	 */
	protected void setState(JCoServerState newState) {
		synchronized (stateMutex) {
			if (this.state == newState)
				return;
			JCoServerState oldState = this.state;
			this.state = newState;
			fireServerStateChangeOccurred(oldState, newState);
		}
	}

	/**
	 * The counter uses the requestQueue monitor, the same lock adjustConnectionCount holds when it
	 * reads the counter to size the worker pool.
	 */
	void increaseRequestsInProcess() {
		synchronized (requestQueue) {
			++currentRequestsInProcess;
		}
	}

	void decreaseRequestsInProcess() {
		synchronized (requestQueue) {
			--currentRequestsInProcess;
		}
	}

	/**
	 * Adding, removing and notifying all synchronize on the same list, so the list cannot change
	 * while listeners are being notified.
	 */
	public void addServerErrorListener(JCoServerErrorListener listener) {
		synchronized (serverErrorListeners) {
			serverErrorListeners.add(listener);
		}
	}

	public void addServerExceptionListener(JCoServerExceptionListener listener) {
		synchronized (serverExceptionListeners) {
			serverExceptionListeners.add(listener);
		}
	}

	public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
		synchronized (serverStateChangedListeners) {
			serverStateChangedListeners.add(listener);
		}
	}

	public void removeServerErrorListener(JCoServerErrorListener listener) {
		synchronized (serverErrorListeners) {
			serverErrorListeners.remove(listener);
		}
	}

	public void removeServerExceptionListener(JCoServerExceptionListener listener) {
		synchronized (serverExceptionListeners) {
			serverExceptionListeners.remove(listener);
		}
	}

	public void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
		synchronized (serverStateChangedListeners) {
			serverStateChangedListeners.remove(listener);
		}
	}

	/**
	 * Static and run on the caller's object; besides checking values, it writes jco.server.type as
	 * "R" or "B" into that object, and updateRunning relies on this.
	 */
	static void checkProperties(Properties serverProperties) throws JCoException {
		String value;
		value = serverProperties.getProperty("jco.server.gwhost");

		// A non-blank gwhost selects a type 'R' server, which also needs a non-blank gwserv; a
		// blank or missing gwhost selects type 'B', which is checked by checksLBProperties.
		if (value != null && value.trim().length() != 0) { // register-server
			// no LB server
			value = serverProperties.getProperty("jco.server.gwserv");
			if (value == null || value.trim().length() == 0) {
				throw new JCoException(101, "jco.server.gwserv is " + (value == null ? "null" : "empty"));
			}
			serverProperties.setProperty("jco.server.type", "R");
		} else { // register-load-balanced-server (mshost must NOT be null or
					// empty)
			checksLBProperties(serverProperties, value); // Use gwhost value for
															// check of mshost,
			// name/system_id, msserv, update_interval
			serverProperties.setProperty("jco.server.type", "B");
		}

		// Both server types need a non-blank program ID.
		value = serverProperties.getProperty("jco.server.progid");
		if (value == null || value.trim().length() == 0) {
			throw new JCoException(101, "jco.server.progid is " + (value == null ? "null" : "empty"));
		}

		// Reasonable check of SNC QoP
		value = serverProperties.getProperty("jco.server.snc_mode");
		// The quality of protection is checked only when snc_mode is exactly "1" and snc_qop is
		// present; it must parse and lie in 1..9, so "10" or "x" is rejected.
		if ("1".equals(value)) {
			value = serverProperties.getProperty("jco.server.snc_qop");
			if (value != null) {
				int qop = 0;
				try {
					qop = Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					throw new JCoException(101, "jco.server.snc_qop is not a number [" + value + "]");
				}

				if (qop < 1 || qop > 9) {
					throw new JCoException(101, "jco.server.snc_qop = " + qop
							+ " is not in the valid range [1..9]");
				}
			}
		}

		// Applies the same [1..100] range that setConnectionCount and checkRuntimeConfiguration
		// enforce, but here the failure is a JCoException thrown before any state changes.
		value = serverProperties.getProperty("jco.server.connection_count");
		if (value != null) {
			int count = -1;
			try {
				count = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				throw new JCoException(101, "connection count (jco.server.connection_count) "
						+ "is not a number [" + value + ']');
			}

			// The same range that setConnectionCount and checkRuntimeConfiguration enforce.
			if (count < 1 || count > 100) {
				throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "invalid connection count " +
						"(jco.server.connection_count) " + count + ". Valid range is [1..100], recommended value is 2");
			}
		}

		// A negative value is turned into a NumberFormatException so that both negative and
		// non-numeric values end in the same configuration error.
		value = serverProperties.getProperty("jco.server.max_startup_delay");
		if (value != null) {
			try {
				int maxDelay = Integer.parseInt(value);
				if (maxDelay < 0) {
					throw new NumberFormatException("negative maximum startup delay is not allowed");
				}
			} catch (NumberFormatException ex) {
				throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "maximum startup delay  " +
						"(jco.server.max_startup_delay) is not a number [" + value + ']');
			}
		}
	}

	/**
	 * Requires a non-blank mshost. When msserv is also non-blank it returns at once, so neither
	 * system_id nor update_interval is checked in that case; otherwise system_id is required and
	 * update_interval is validated.
	 */
	private static void checksLBProperties(Properties serverProperties, String gwhost_value) throws JCoException {
		String value;
		value = serverProperties.getProperty("jco.server.mshost");
		if (value == null || value.trim().length() == 0) {
			throw new JCoException(101, "jco.server.gwhost is " + (gwhost_value == null ? "null" : "empty") + " and "
					+ "jco.server.mshost" + " is " + (value == null ? "null" : "empty"));
		}

		String msserv = serverProperties.getProperty("jco.server.msserv");
		if (msserv != null && msserv.trim().length() > 0) {
			return;
		}

		value = serverProperties.getProperty("jco.server.system_id");
		if (value == null || value.trim().length() == 0) {
			throw new JCoException(101, "jco.server.msserv is " + (msserv == null ? "null" : "empty") + " and "
					+ "jco.server.system_id" + " is " + (value == null ? "null" : "empty"));
		}

		// check LB-only option value for update_interval (in milliseconds)
		value = serverProperties.getProperty("jco.server.update_interval");
		if (value != null) {
			try {
				long interval = Long.parseLong(value);
				// A zero or negative interval, or one that does not parse, is removed rather than
				// rejected, so adjustConnectionCount falls back to the 300000 ms default.
				if (interval <= 0) { // warn but set default
					serverProperties.remove("jco.server.update_interval"); // use
																			// default
					if (Trace.isOn(2)) {
						Trace.fireTrace(
								2,
								new StringBuilder(100).append("[JCoAPI] ").append("Given ")
										.append("jco.server.update_interval").append(" ").append(value)
										.append(" not positive, default is used.").toString());
					}
				}
			} catch (NumberFormatException e) {
				serverProperties.remove("jco.server.update_interval"); // use
																		// default
				if (Trace.isOn(2)) {
					Trace.fireTrace(
							2,
							new StringBuilder(100).append("[JCoAPI] ").append("Given ")
									.append("jco.server.update_interval").append(" ").append(value)
									.append(" is not a number, default is used.").toString(), e);
				}
			}
		}
	}

	/**
	 * Collects every problem into one message rather than stopping at the first. The call handler
	 * factory must implement exactly one of the function and request handler factory interfaces, a
	 * repository must be set, at least one gateway entry must exist, and the connection count must
	 * lie in [1..100].
	 */
	protected void checkRuntimeConfiguration() throws JCoRuntimeException {
		StringBuilder error = new StringBuilder();

		if (this.callHandlerFactory == null) {
			error.append("call handler factory is null");
		} else if (!(this.callHandlerFactory instanceof JCoServerFunctionHandlerFactory)
				&& !(this.callHandlerFactory instanceof JCoServerRequestHandlerFactory)) {
			error.append("Unsupported type of call handler factory: ")
					.append(this.callHandlerFactory.getClass().getName())
					.append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
		} else if (this.callHandlerFactory instanceof JCoServerFunctionHandlerFactory
				&& this.callHandlerFactory instanceof JCoServerRequestHandlerFactory) {
			error.append("not supported type of handler factory ")
					.append(this.callHandlerFactory.getClass().getName())
					.append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");
		}

		if (this.jcoRepositoryBox == null) {
			if (error.length() > 0) {
				error.append(", ");
			}
			error.append("repository is not defined");
		}

		int connectionCount = 0;
		if (this.gateways.isEmpty()) {
			if (error.length() > 0) {
				error.append(", ");
			}
			error.append("no successful connection to any gateway could be established");
		} else {
			// The connection count is checked only when gateway entries exist; otherwise it stays
			// 0 and appears as 0 in the trace text.
			connectionCount = getConnectionCount();
			if (connectionCount < 1 || connectionCount > 100) {
				if (error.length() > 0) {
					error.append(", ");
				}
				error.append("connection count [").append(connectionCount)
						.append("] is invalid (allowed range is [1..100])");
			}
		}

		if (error.length() > 0) {
			// The exception message is built first; the trace prefix is inserted into the same
			// buffer afterwards, so only the trace output carries the server key and connection
			// count.
			error.insert(0, "Unable to start the server due to wrong configuration: ");
			JCoRuntimeException jre = new JCoRuntimeException(101, error.toString());
			if (Trace.isOn(4)) {
				StringBuilder trc = new StringBuilder(50);
				trc.append("[JCoAPI] JCoServer.start() on ").append(this.getServerKey()).append(", connection count ")
						.append(connectionCount).append(". ");
				error.insert(0, trc);
				Trace.fireTrace(4, error.toString());
			}
			throw jre;
		}
	}

	/**
	 * Rejects a changed or deleted configuration first. Then, under the requestQueue lock, it
	 * requires the STOPPED state, a valid runtime configuration and no other running server with
	 * the same group key, sets STARTED and launches minWorkerCount workers.
	 */
	public void start() {
		if (Trace.isOn(4, true)) {
			Trace.fireTrace(
					4,
					"[JCoAPI] JCoServer.start() for server configuration " + this.name + " with key "
							+ this.getServerKey() + " and connection count " + this.getConnectionCount());
		}

		if (configurationState != ConfigurationState.VALID) { // old or deleted
			StringBuilder buf = new StringBuilder(150).append("Server configuration ").append(this.name)
					.append(" was ");
			buf.append(configurationState == ConfigurationState.CHANGED ? "changed. "
					+ "Please get an updated instance of the server from the JCoServerFactory."
					: "removed. Please check your configuration.");
			String msg = buf.toString();
			if (Trace.isOn(4, true)) {
				Trace.fireTrace(4, "[JCoAPI] " + msg);
			}
			throw new JCoRuntimeException(181, "JCO_ERROR_SERVER_DATA_INVALID", msg);
		}

		synchronized (this.getRequestQueue()) {

			if (this.getState() != JCoServerState.STOPPED) {
				throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "JCoServer " + this.name
						+ " is currently running. Current server state is " + this.getState().toString());
			}

			checkRuntimeConfiguration();

			// The group key is computed from the current properties; the server manager reports
			// whether a server with that key is already served.
			String serverKey = DefaultServerManager.computeGroupKey(this.properties);
			if (serverManager.isAvailable(serverKey)) { // server with the same
														// properties is already
														// being served
				throw new JCoRuntimeException(106, "A JCoServer with the same configuration [" + serverKey
						+ "] is already running");
			}
			setState(JCoServerState.STARTED);
			start(this.minWorkerCount);
		}
	}

	/**
	 * Starts up to count workers and stops early if the state becomes STOPPING or STOPPED. Each
	 * worker is counted and listed before runnableStarter.start, so a worker that runs at once
	 * already sees itself registered; if starting fails with an Exception or Error, both steps are
	 * undone and the failure goes to the matching listeners.
	 */
	private void start(int count) {
		synchronized (this.getRequestQueue()) {
			for (int i = 0; i < count && this.getState() != JCoServerState.STOPPING
					&& this.getState() != JCoServerState.STOPPED; i++) {
				DefaultServerWorker worker = createServerWorkerInstance();
				worker.stopping = false;
				currentWorkerCount++; // So, that the higher life cycle levels
										// know about the number of created
										// instances
				addListener(worker);
				try {
					runnableStarter.start(worker); // Calls run.
				} catch (Exception ex) {
					currentWorkerCount--; // So, that the higher life cycle
											// levels doesn't know about the
											// instance anymore
					removeListener(worker);

					fireServerExceptionOccurred(null, null, ex);
				} catch (Error e) {
					currentWorkerCount--; // So, that the higher life cycle
											// levels doesn't know about the
											// instance anymore
					removeListener(worker);
					fireServerErrorOccurred(null, null, e);
				}
			}
		}
	}

	/**
	 * Marks every counted worker for stopping and sets STOPPING, rejecting a call in the STOPPED
	 * or STOPPING state; STOPPED is reached only in releaseAndSetToStopped, once the listener list
	 * is empty.
	 */
	public void stop() {

		if (Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] JCoServer.stop() on [" + this.getServerKey() + ']');
		}

		synchronized (this.getRequestQueue()) {

			if (this.getState() == JCoServerState.STOPPED) {
				throw new JCoRuntimeException(136, "JCoServer " + this.name
						+ " is already stopped or wasn't started yet");
			}
			if (this.getState() == JCoServerState.STOPPING) {
				throw new JCoRuntimeException(136, "JCoServer " + this.name + " is already stopping");
			}

			synchronized (listeners) {
				stop(currentWorkerCount);
			}
			setState(JCoServerState.STOPPING);
		}
	}

	/**
	 * Walks the listener list from its end and marks up to count workers that are not yet marked,
	 * lowering currentWorkerCount for each; already-marked workers are skipped and do not use up
	 * count. With listeners [A, B, C], C already marked and count 1, B is marked and
	 * currentWorkerCount drops by one.
	 */
	protected void stop(int count) {
		synchronized (this.getRequestQueue()) {
			synchronized (listeners) {
				int idx = listeners.size(); // Move downward for
				// that we need a different logic when
				// listeners could be removed
				// parallel, also in the meantime
				while ((--idx) >= 0 && (count > 0)) {
					DefaultServerWorker worker = listeners.get(idx);
					if (!worker.stopping) {
						worker.stopping = true; // Mark it in hand
						count--; // In any case only the marked are decreased
						currentWorkerCount--; // decreased in any case
					}
				}
			}
			// Workers blocked in RequestQueue.getRequest wake up, get null back, and can then see
			// their stopping flag.
			requestQueue.notifyAll(); // Now the threads must re-check whether
										// listeners are set to stop
		}
	}

	/**
	 * The maximum must not be lower than the current connection count; with a connection count of
	 * 2, a maximum of 1 throws and leaves the old value in place.
	 */
	public void setMaxConnectionCount(int count) {
		checkMaxConnectionCount(count);
		this.maxConnectionCount = count;
	}

	private void checkMaxConnectionCount(int count) {
		int connectionCount = getConnectionCount();
		if (count < connectionCount) {
			throw new JCoRuntimeException(131, "maximal connection count " + count
					+ " is less than connection count " + connectionCount);
		}
		if (Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMaxConnectionCount(").append(count).append(')')
					.toString());
	}

	public int getMaxConnectionCount() {
		return this.maxConnectionCount;
	}

	/**
	 * Validates the count, stores it, applies it to every existing gateway entry and then
	 * recomputes the worker thread limits; entries created later take the stored value.
	 */
	public void setConnectionCount(int count) {
		checkConnectionCount(count);
		this.connectionCountInitial = count;
		synchronized (this.gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				GatewayEntry entry = iterator.next().getValue();
				entry.setConnectionCount(count);
			}
		}
		setWorkerCountFromConnectionCount(count);
	}

	private void checkConnectionCount(int count) {
		if (count < 1 || count > 100) {
			throw new JCoRuntimeException(131, "connection count argument value " + count
					+ " is not in the valid range [1..100]; recommended value is 2");
		}

		// Checked only when a positive maximum is set; with maximum 4, a count of 5 is rejected.
		if (maxConnectionCount > 0 && count > maxConnectionCount) {
			throw new JCoRuntimeException(131, "connection count argument value " + count
					+ " is bigger than max connection count " + maxConnectionCount);
		}

		if (Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setConnectionCount(").append(count).append(')')
					.toString());
	}

	/**
	 * The maximum worker count comes from jco.server.worker_thread_count or else equals the
	 * connection count, and the minimum comes from jco.server.worker_thread_min_count or else
	 * equals that maximum. With connection count 2 and neither property, both are 2; with a worker
	 * count of 10 and a minimum of 3, the maximum is 10 and the minimum 3. A property that does
	 * not parse throws NumberFormatException.
	 */
	private void setWorkerCountFromConnectionCount(int count) {
		int workerCount = count;
		String workerCountValue = this.properties.getProperty("jco.server.worker_thread_count");
		if (workerCountValue != null) {
			workerCount = Integer.parseInt(workerCountValue);
			this.setWorkerCount(workerCount);
		} else {
			// jco.server.worker_thread_count is optional, the connection
			// count is used as default value
			this.setWorkerCount(workerCount);
		}

		int workerCountMin = workerCount;
		String minWworkerCountValue = this.properties.getProperty("jco.server.worker_thread_min_count");
		if (minWworkerCountValue != null) {
			workerCountMin = Integer.parseInt(minWworkerCountValue);
			this.setMinWorkerCount(workerCountMin);
		} else {
			// jco.server.worker_thread_min_count is optional, use as default
			// value the worker thread count
			if (workerCountMin > 0) { // jco.server.worker_thread_min_count
										// shall not be set to zero.
				this.setMinWorkerCount(workerCountMin);
			}
		}
	}

	/**
	 * Accepts 1..100 and pulls the minimum down when it exceeds the new maximum, so a minimum of 5
	 * becomes 3 when the maximum is set to 3; setMinWorkerCount therefore validates against the
	 * new maximum.
	 */
	private void setWorkerCount(int workerCount) {
		if (workerCount < 1 || workerCount > 100) {
			throw new JCoRuntimeException(131, "worker thread count argument value " + workerCount
					+ " is not in the valid range [1..100]");
		}
		if (Trace.isOn(8))
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setWorkerCount(").append(workerCount).append(')')
					.toString());
		this.maxWorkerCount = workerCount;
		if (this.minWorkerCount > this.maxWorkerCount) {
			this.minWorkerCount = this.maxWorkerCount;
		}
	}

	/**
	 * The minimum must lie between 1 and the current maximum worker count, so setWorkerCount has
	 * to run first.
	 */
	private void setMinWorkerCount(int minimumWorkerCount) {
		if (minimumWorkerCount < 1 || minimumWorkerCount > maxWorkerCount) {
			throw new JCoRuntimeException(131, "minimum worker thread count argument value "
					+ minimumWorkerCount + " is not in the valid range between 1 and the maximum worker thread count [1.."
					+ this.maxWorkerCount + ']');
		}
		if (Trace.isOn(8)) {
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMinWorkerCount(").append(minimumWorkerCount)
					.append(')').toString());
		}
		this.minWorkerCount = minimumWorkerCount;
	}

	/**
	 * Only writes a trace entry; it neither stops workers nor releases gateways.
	 */
	public void release() {
		if (Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] JCoServer.release() on [" + this.getServerKey() + ']');
		}
	}

	/*
	 * Get all properties
	 */
	Properties getProperties() {
		return this.properties;
	}

	public boolean getTrace() {
		String value = properties.getProperty("jco.server.trace");
		// Only the exact value "1" turns tracing on; an absent property means off.
		return value != null && value.equals("1");
	}

	/**
	 * When the flag changes, the property is rewritten as "1" or "0" and the access information is
	 * rebuilt from the current properties.
	 */
	public void setTrace(boolean trace) throws JCoException {
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoAPI] JCoServer.setTrace(" + trace + "), current state " + getTrace());
		}
		if (getTrace() != trace) {
			properties.setProperty("jco.server.trace", trace ? "1" : "0");
			initialize(properties);
		}
	}

	protected int getMaxStartupDelay() {
		return maxStartupDelay;
	}

	/**
	 * Only the undefined sentinel -255 is replaced, so a value taken from the properties takes
	 * precedence over the middleware's setting.
	 */
	protected void updateMaxStartupDelay() {
		// use the application server' setting if no other is already given
		if (maxStartupDelay == -255) {
			maxStartupDelay = middleware.getMaxStartupDelay();
		}
	}

	/**
	 * addRequest wakes one waiting worker; the request stays queued until some worker takes it.
	 */
	void dispatch(ServerConnection conn) {
		requestQueue.addRequest(conn); // Threads are woken up in addRequest
	}

	/**
	 * While STOPPING, it only tries to finish the stop and returns. Otherwise it refreshes type
	 * 'B' gateways when the update interval has passed, lets each gateway entry adjust its
	 * connections, drops entries that can be removed, derives the new state, and then starts or
	 * stops workers to fit the load.
	 */
	void adjustConnectionCount() throws JCoException {
		if (this.getState() == JCoServerState.STOPPING) {
			this.releaseAndSetToStopped();
			return;
		}

		if (this.server_type == 'B') { // type B needs a query to the message
										// server
			long currentTime = System.currentTimeMillis();
			// With the last check at t = 1000 and the default interval of 300000 ms, the gateways
			// are refreshed once currentTime reaches 301000.
			if (currentTime >= this.timeLastCheckGateways + Long.parseLong(this.properties.getProperty(
					"jco.server.update_interval", DEFAULT_MESSAGE_SERVER_INTERVAL))) {
				updateLBGateways(currentTime);
			}
		}

		boolean gatewayBroken = false;
		boolean gatewaysIsEmpty = false;
		synchronized (gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, GatewayEntry> eEntry = iterator.next();
				GatewayEntry entry = eEntry.getValue();

				entry.adjustConnectionCount();
				// Entries are removed through the iterator, which is the only way to delete from
				// the map while walking it; a removed entry does not count as broken.
				if (entry.canBeRemoved()) {
					iterator.remove();
				} else if (entry.isBroken()) {
					gatewayBroken = true;
				}
			}
			gatewaysIsEmpty = this.gateways.isEmpty();
		}

		JCoServerState currentState = getState();
		// With no broken gateway the state becomes ALIVE, but for type 'B' only when no gateway is
		// waiting in unallowedGateways; otherwise it keeps its current value. With a broken
		// gateway, type 'R' becomes DEAD and type 'B' becomes DEAD or HA_BROKEN depending on
		// whether any entry is left.
		if (currentState != JCoServerState.STOPPING && currentState != JCoServerState.STOPPED) {
			if (!gatewayBroken) {
				if (this.server_type == 'B') {
					synchronized (this.unallowedGateways) {
						if (unallowedGateways.isEmpty()) {
							currentState = JCoServerState.ALIVE; // OK, all servers
																	// are running.
						}
					}
				} else {
					currentState = JCoServerState.ALIVE;
				}
			} else {
				if (this.server_type == 'B') { // with LB servers it can happen that
												// either all gateways fail or only
												// some
					currentState = getBrokenState(gatewaysIsEmpty);
				} else {
					currentState = JCoServerState.DEAD;
				}
			}
			if (currentState == JCoServerState.ALIVE && Trace.isOn(2)) {
				if (getState() == JCoServerState.DEAD) {
					Trace.fireTrace(2,
							"Server is up and running again after more than one " + "failed startup attempt");
				} else if (getState() == JCoServerState.HA_BROKEN) {
					Trace.fireTrace(2, "Server is fully up after more than one " + "failed startup attempt or a failed gateway");
				}
			}

			// setNonStoppingState checks the state again under stateMutex, so a stop that began in
			// the meantime is not overwritten.
			setNonStoppingState(currentState);
		}

		// Start or stop listeners
		synchronized (requestQueue) {
			// one extra worker so that the dispatch of the request queue is not blocked
			int niceToHave = this.currentRequestsInProcess - this.currentWorkerCount + 1;
			if (niceToHave > 0) {
				int couldBeStarted = this.maxWorkerCount - this.currentWorkerCount;
				if (couldBeStarted > niceToHave) {
					this.start(niceToHave); // Start only as many as
											// needed
				} else {
					// couldBeStarted can be zero or negative when the pool is already at or above
					// its maximum; start then creates nothing because its loop condition fails at
					// once.
					this.start(couldBeStarted); // We start them up to the max
												// number
				}
			} else if (niceToHave < 0) {
				if (this.currentWorkerCount + niceToHave < this.minWorkerCount) {
					// stop only down to the minimum worker count
					if (this.currentWorkerCount > this.minWorkerCount) {
						this.stop(this.currentWorkerCount - this.minWorkerCount);
					}
				} else {
					this.stop(-niceToHave);
				}
			}
		}
	}

	/**
	 * Type 'R' gets its single entry under the key "" only once, so later updates keep the
	 * existing entry and its connections; type 'B' asks the message server for the current
	 * application servers; any other type only produces a critical trace.
	 */
	private void initGateways() {
		if ('R' == this.server_type) {
			synchronized (gateways) {
				if (!gateways.containsKey("")) {
					GatewayEntry entryToAdd = new GatewayEntry(this);
					entryToAdd.setConnectionCount(this.connectionCountInitial);
					gateways.put("", entryToAdd);
				}
			}
		} else if ('B' == this.server_type) {
			updateLBGateways(System.currentTimeMillis());
		} else {
			Trace.fireTraceCritical("Unknown server type: " + this.server_type, true);
		}
	}

	/**
	 * Asks the message server for application servers, either all of them after a refresh when no
	 * logon group is set, or those of the configured group. It adds entries for reported hosts
	 * that are neither present nor waiting out their unallowed period, sets the connection count
	 * of unreported hosts to 0, and forgets unallowed hosts that are no longer reported. A failed
	 * query leaves the gateways as they are.
	 */
	private void updateLBGateways(long currentTime) {
		HashSet<String> currentAS = new HashSet<String>(10);

		// determine logon group
		String lgGroup = this.properties.getProperty("jco.server.group", null); // optional, null is allowed

		List<JCoApplicationServer> ass;
		try {
			// fetch adjusted gateway data for this LG group
			if (lgGroup == null) {
				if (Trace.isOn(4)) {
					Trace.fireTrace(4, "[JCoAPI] updating gateways of HA setup for empty LG, all are considered");
				}
				synchronized (this.messageServerMutex) {
					this.messageServer.refresh();
					ass = messageServer.getApplicationServers(); // returns all
																	// servers
																	// registered
																	// at that
																	// ms
				}
			} else {
				if (Trace.isOn(4)) {
					Trace.fireTrace(
							4,
							new StringBuilder(200).append("[JCoAPI] updating gateways of HA setup for LG ")
									.append(lgGroup).toString());
				}
				synchronized (this.messageServerMutex) {
					ass = messageServer.getApplicationServerForLgGroup(lgGroup);
				}
			}

			Iterator<JCoApplicationServer> iterator = ass.iterator();
			while (iterator.hasNext()) {
				JCoApplicationServer as = iterator.next();
				String targetHost = as.getTargetHost();
				// An application server without a target host is skipped and is not added to
				// currentAS, so an existing entry for it would be treated as unreported below.
				if (targetHost == null) {
					// shouldn't happen
					if (Trace.isOn(2)) {
						Trace.fireTrace(2,
								"[JCoAPI] message server does not deliver targetHost correctly, "
										+ "check if instance server name follows the pattern xxx_SID_NR | " + as);
					}
					continue;
				}

				currentAS.add(targetHost);
				synchronized (this.gateways) {
					// add new targetHost if not present in gateways and add it
					// to the connections
					if (!this.gateways.containsKey(targetHost)) {
						synchronized (this.unallowedGateways) {
							if (!this.unallowedGateways.containsKey(targetHost)) {
								// A host that failed at t = 1000 is tried again once currentTime
								// reaches 3601000 with the default check interval of 3600000 ms;
								// it then leaves the unallowed map.
								addGatewayEntry(as, targetHost);
							} else if (this.unallowedGateways.get(targetHost)
									+ Long.parseLong(this.properties.getProperty(
											"jco.server.check_unallowed_interval",
											DEFAULT_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL)) <= currentTime) {
								// failing gateways are retried after the check interval
								if (Trace.isOn(4)) {
									Trace.fireTrace(4, "[JCoAPI] failing gateway " + targetHost
											+ "is going to be tried connecting again");
								}
								addGatewayEntry(as, targetHost);
								this.unallowedGateways.remove(targetHost);
							}
						}
					} // else they do not need to be added - just stay as they
						// are
				}
			}

			synchronized (this.gateways) {
				// gateways no longer reported by the message server cannot
				// simply be deleted since there still might be connections
				// registered to them, so their connection count is set to 0
				Iterator<Entry<String, GatewayEntry>> iterator1 = gateways.entrySet().iterator();
				while (iterator1.hasNext()) {
					Entry<String, GatewayEntry> entry = iterator1.next();
					if (!currentAS.contains(entry.getKey())) {
						// Existing connections may still use the entry, so it is only told to wind
						// down; adjustConnectionCount removes it once canBeRemoved reports true.
						entry.getValue().setConnectionCount(0);
					}
				}
			}
			synchronized (this.unallowedGateways) {
				Iterator<Entry<String, Long>> iterator1 = this.unallowedGateways.entrySet().iterator();
				while (iterator1.hasNext()) {
					if (!currentAS.contains(iterator1.next().getKey())) {
						iterator1.remove();
					}
				}
			}

		} catch (MessageServerQueryException e) {
			// Nevertheless try it with the properties already given to this
			// object
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "message server information could not be refreshed", e);
			}
			// The finally block still runs after this return, so the check time is updated even
			// when the query failed.
			return;
		} finally {
			this.timeLastCheckGateways = currentTime;
		}
	}

	/**
	 * Uses the plain gateway service port when snc_mode is "0" or absent and the SNC port
	 * otherwise, which requires a DefaultApplicationServer. Without a port no entry is created and
	 * the host is not marked as unallowed, so the next refresh tries it again.
	 */
	private void addGatewayEntry(JCoApplicationServer as, String targetHost) {
		String servicePort = "0".equals(this.properties.getProperty("jco.server.snc_mode", "0"))
				? as.getGatewayServicePort()
				: ((DefaultApplicationServer) as).getGatewaySncServicePortWithoutCheck();
		if (servicePort == null) { // shouldn't happen
			if (Trace.isOn(2))
				Trace.fireTrace(2, "[JCoAPI] message server does not deliver sapServices correctly, "
						+ "check if instance server name follows the pattern xxx_SID_NR | " + as);
			return;
		}
		GatewayEntry entryToAdd = new GatewayEntry(this, targetHost, servicePort);
		entryToAdd.setConnectionCount(this.connectionCountInitial);
		synchronized (gateways) {
			gateways.put(targetHost, entryToAdd);
		}
	}

	/**
	 * Removes and destroys the entry for the connection's partner host, records the host as
	 * unallowed from now, and sets DEAD or HA_BROKEN depending on whether any entry remains. The
	 * host is recorded even when no entry was found under that name.
	 */
	protected void deleteGateway(ServerConnection conn) {
		String hostToDelete = conn.attributes.getPartnerHost();
		GatewayEntry ge = null;

		// retry not possible with deleted gateway
		boolean gatewaysIsEmpty;
		synchronized (gateways) {
			ge = gateways.remove(hostToDelete);
			gatewaysIsEmpty = this.gateways.isEmpty();
			if (ge != null) {
				ge.destroy(); // completely release gateway entry, no reusage
			}
		}

		synchronized (this.unallowedGateways) {
			this.unallowedGateways.put(hostToDelete, System.currentTimeMillis());
		}

		this.setNonStoppingState(getBrokenState(gatewaysIsEmpty));
	}

	/**
	 * DEAD when no gateway entry is left, HA_BROKEN when some remain; the trace reports recovery
	 * only for a change from DEAD to HA_BROKEN.
	 */
	private JCoServerState getBrokenState(boolean gatewaysIsEmpty) {
		JCoServerState currentState = gatewaysIsEmpty ? JCoServerState.DEAD : JCoServerState.HA_BROKEN;
		if (Trace.isOn(2) && getState() == JCoServerState.DEAD && currentState == JCoServerState.HA_BROKEN) {
			Trace.fireTrace(2, "Server is partially up and running again, however not all gateways are reachable");
		}
		return currentState;
	}

	private void setNonStoppingState(JCoServerState currentState) {
		synchronized (stateMutex) {
			// STOPPING and STOPPED are left only by start and releaseAndSetToStopped, so gateway
			// health changes cannot override them.
			if (this.state != JCoServerState.STOPPING && this.state != JCoServerState.STOPPED) {
				setState(currentState);
			}
		}
	}

	/**
	 * Releases the server from the manager and sets STOPPED only when no worker is listed;
	 * otherwise the state stays STOPPING and a later adjustConnectionCount tries again.
	 */
	void releaseAndSetToStopped() {
		synchronized (requestQueue) {
			synchronized (listeners) {
				if (listeners.size() == 0) { // all threads have ended
					serverManager.releaseServer(this);
					setState(JCoServerState.STOPPED);
				}
			}
		}
	}

	/**
	 * Wakes as many waiting workers as there are queued requests.
	 */
	final void processQueuedRequests() {
		requestQueue.processQueuedRequest();
	}

	/*
	 * This returns true if at least one gateway entry exists
	 */
	boolean isAlive() {
		// True while at least one gateway entry exists, whatever the state of its connections.
		synchronized (this.gateways) {
			return !this.gateways.isEmpty();
		}
	}

	boolean isAuthorized(String sysID) {
		return this.accessParams.isSystemIdAllowed(sysID);
	}

	boolean isAuthorized(byte[] sncPartnerName) {
		return this.accessParams.isSncPartnerAllowed(sncPartnerName);
	}

	public JCoServerState getState() {
		return state;
	}

	/**
	 * Sums the RFC runtime's server connection count over every gateway's registration info; the
	 * first RfcException ends the loop and is rethrown as a JCoException with the same group and
	 * key.
	 */
	protected int getNumServerConnections() throws JCoException {
		int numConnections = 0;
		synchronized (this.gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				GatewayEntry entry = iterator.next().getValue();
				try {
					numConnections += RfcApi.runtime.getNumServerConnections(entry.getRegisterInfo());
				} catch (RfcException ex) {
					throw new JCoException(ex.getErrorGroup(), ex.getKey(), ex.getMessage());
				}
			}

		}
		return numConnections;
	}

	/**
	 * Connection lists are copied while the gateways lock is held, and monitoring data is gathered
	 * from the copies after the lock is released; the initial list capacity assumes every gateway
	 * holds the configured connection count.
	 */
	protected void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
		ArrayList<ServerConnection> conns;
		synchronized (this.gateways) {
			conns = new ArrayList<ServerConnection>(this.gateways.size() * getConnectionCount());
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				conns.addAll(iterator.next().getValue().getConnectionsCopy());
			}
		}
		Iterator<ServerConnection> iterator = conns.iterator();
		while (iterator.hasNext()) {
			monitoredData.add(iterator.next().getMonitoredData());
		}
	}

	/*
	 * Return the serverMonitor instance of this server instance
	 */
	public JCoServerMonitor getMonitor() {
		// Creation is synchronized on the server object so that concurrent callers share one
		// monitor instance.
		synchronized (this) {
			if (this.monitor == null) {
				this.monitor = new DefaultServer.ServerMonitor();
			}
		}
		return monitor;
	}

	TenantContext getTenantContext() {
		return this.context;
	}

	public String getTenant() {
		// Returns null for the default tenant context and the context's tenant otherwise.
		return JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(this.context) ? null
				: this.context.getTenant();
	}

	/**
	 * The listener count is checked without the lock to skip the work when nobody listens. A
	 * missing connection is reported as "[GENERAL]"; if reading the connection ID or worker
	 * context throws IllegalStateException, the values that were not read stay null. A listener
	 * that throws is traced and the remaining listeners are still called.
	 */
	protected void fireServerExceptionOccurred(DefaultServerWorker worker, ServerConnection conn, Exception exception) {
		if (serverExceptionListeners.size() > 0) {
			synchronized (serverExceptionListeners) {
				String connID = null;
				JCoServerContext context = null;
				try {
					connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
					context = worker != null ? worker.getContext() : null;
				} catch (IllegalStateException e) {
					// NOP
				} catch (Throwable th) {
					Trace.fireTraceCritical("Error in JCoServer.fireServerExceptionOccurred()", th);
				}
				JCoServerExceptionListener listener = null;
				for (int i = 0; i < serverExceptionListeners.size(); i++) {
					listener = serverExceptionListeners.get(i);
					try {
						listener.serverExceptionOccurred(this, connID, context, exception);
					} catch (Throwable th) {
						Trace.fireTraceCritical("Error in " + listener.getClass().getName()
								+ ".serverExceptionOccurred()", th);
					}
				}
			}
		}
	}

	/**
	 * Unlike the exception path, reading the connection ID and worker context is not guarded here;
	 * only throwables from the listeners themselves are caught.
	 */
	protected void fireServerErrorOccurred(DefaultServerWorker worker, ServerConnection conn, Error error) {
		if (serverErrorListeners.size() > 0) {
			synchronized (serverErrorListeners) {
				String connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
				for (int i = 0; i < serverErrorListeners.size(); i++) {
					JCoServerErrorListener listener = serverErrorListeners.get(i);
					try {
						listener.serverErrorOccurred(this, connID, worker != null ? worker.getContext() : null, error);
					} catch (Throwable th) {
						Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverErrorOccurred()",
								th);
					}
				}
			}
		}
	}

	/**
	 * Everything is wrapped in an outer catch, so a notification failure cannot escape into
	 * setState, which calls this while holding stateMutex.
	 */
	protected void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState) {
		try {
			if (serverStateChangedListeners.size() > 0) {
				synchronized (serverStateChangedListeners) {
					JCoServerStateChangedListener listener = null;
					for (int i = 0; i < serverStateChangedListeners.size(); i++) {
						listener = serverStateChangedListeners.get(i);
						try {
							listener.serverStateChangeOccurred(this, oldState, newState);
						} catch (Throwable th) {
							Trace.fireTraceCritical("Error in " + listener.getClass().getName()
									+ ".serverStateChangeOccurred()", th);
						}
					}
				}
			}
		} catch (Throwable th) {
			Trace.fireTraceCritical("Error in JCoServer.fireServerStateChangeOccurred()", th);
		}
	}

	/**
	 * Protected so that a subclass can supply a different worker type; start calls it once for
	 * each worker it launches.
	 */
	protected DefaultServerWorker createServerWorkerInstance() {
		return new DefaultServerWorker(this);
	}

	public JCoServerCallHandlerFactory getCallHandlerFactory() {
		return this.callHandlerFactory;
	}

	public JCoServerThreadStarter getServerThreadStarter() {
		return this.runnableStarter;
	}

	public JCoServerSecurityHandler getSecurityHandler() {
		return this.securityHandler;
	}

	/**
	 * No type check here; checkRuntimeConfiguration rejects an unsupported factory when start is
	 * called.
	 */
	public void setCallHandlerFactory(JCoServerCallHandlerFactory aCallHandlerFactory) {
		this.callHandlerFactory = aCallHandlerFactory;
	}

	/**
	 * Sets the default repository reference, creating the box on first use; a mapping rule box
	 * that already exists keeps its mapped entries.
	 */
	public void setRepository(JCoDestination destination) {
		if (this.jcoRepositoryBox == null) {
			this.jcoRepositoryBox = new JCoRepositoryMapBox(destination);
		} else {
			this.jcoRepositoryBox.setRepository(destination);
		}
	}

	public void setRepository(JCoRepository repository) {
		if (this.jcoRepositoryBox == null) {
			this.jcoRepositoryBox = new JCoRepositoryMapBox(repository);
		} else {
			this.jcoRepositoryBox.setRepository(repository);
		}
	}

	/**
	 * The SID is trimmed and must have exactly 3 characters; an optional client is trimmed and
	 * must be exactly 3 digits. The mapping key is the SID alone, or SID(client), so SID " XYZ "
	 * with client "100" maps under "XYZ(100)".
	 */
	public void setRepository(String sid, String client, JCoDestination destination) throws JCoRuntimeException {
		if (sid != null) {
			sid = sid.trim();
		}
		if (sid == null || sid.length() != 3) {
			throw new JCoRuntimeException(101, "Illegal SID \"" + sid
					+ "\" encountered in JCoServer.setRepository(sid, client, destination). SID must consist of exactly 3 characters.");
		}
		if (client != null) {
			client = client.trim();
			if (client.length() != 3 || !Character.isDigit(client.charAt(0)) || !Character.isDigit(client.charAt(1))
					|| !Character.isDigit(client.charAt(2))) {
				throw new JCoRuntimeException(101, "Illegal client \"" + client
						+ "\" encountered in JCoServer.setRepository(sid, client, destination). Client must consist of exactly 3 digits.");
			}
		}
		// the key is either SID or SID(client)
		String key = client == null ? sid
				: new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
		this.setRepositoryMappingRule(key, destination);
	}

	public void setRepository(String sid, String client, JCoRepository repository) throws JCoRuntimeException {
		if (sid != null) {
			sid = sid.trim();
		}
		if (sid == null || sid.length() != 3) {
			throw new JCoRuntimeException(101, "Illegal SID \"" + sid
					+ "\" encountered in JCoServer.setRepository(sid, client, repository). SID must consist of exactly 3 characters.");
		}
		if (client != null) {
			client = client.trim();
			if (client.length() != 3 || !Character.isDigit(client.charAt(0)) || !Character.isDigit(client.charAt(1))
					|| !Character.isDigit(client.charAt(2))) {
				throw new JCoRuntimeException(101, "Illegal client \"" + client
						+ "\" encountered in JCoServer.setRepository(sid, client, repository). Client must consist of exactly 3 digits.");
			}
		}
		// the key is either SID or SID(client)
		String key = client == null ? sid
				: new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
		this.setRepositoryMappingRule(key, repository);
	}

	/**
	 * Creates an empty box on first use; a null key sets the default reference, and a null
	 * destination removes the mapping for the key.
	 */
	private void setRepositoryMappingRule(String key, JCoDestination destination) {
		if (this.jcoRepositoryBox == null) {
			this.jcoRepositoryBox = new JCoRepositoryMapBox();
		}
		this.jcoRepositoryBox.setRepository(key, destination);
	}

	private void setRepositoryMappingRule(String key, JCoRepository repository) {
		if (this.jcoRepositoryBox == null) {
			this.jcoRepositoryBox = new JCoRepositoryMapBox();
		}
		this.jcoRepositoryBox.setRepository(key, repository);
	}

	public JCoRepository getRepository() {
		return this.jcoRepositoryBox.getRepository();
	}

	public JCoRepository getRepository(JCoServerContextInfo serverCtx) {
		return this.jcoRepositoryBox.getRepository(serverCtx);
	}

	/**
	 * Used by start(count) to run each new worker.
	 */
	public void setServerThreadStarter(JCoServerThreadStarter starter) {
		this.runnableStarter = starter;
	}

	public void setSecurityHandler(JCoServerSecurityHandler handler) {
		// Allowed only while STOPPED; any other state throws IllegalStateException.
		if (this.getState() != JCoServerState.STOPPED) {
			throw new IllegalStateException("The server's security handler must not be changed once the server is started");
		}
		this.securityHandler = handler;
	}

	public JCoServerTIDHandler getTIDHandler() {
		return this.tidHandler;
	}

	public void setTIDHandler(JCoServerTIDHandler handler) {
		this.tidHandler = handler;
	}

	public JCoServerUnitIDHandler getUnitIDHandler() {
		return this.unitIDHandler;
	}

	public void setUnitIDHandler(JCoServerUnitIDHandler handler) {
		this.unitIDHandler = handler;
	}

	public DefaultThroughput getThroughput() {
		return this.throughput;
	}

	public void removeThroughput() {
		setThroughput(null);
	}

	/**
	 * Null detaches throughput measuring; otherwise only DefaultThroughput instances are accepted.
	 * The result is pushed to every existing gateway entry.
	 */
	public void setThroughput(JCoThroughput aThroughput) {
		if (aThroughput == null) {
			this.throughput = null;
		} else {
			if (!(aThroughput instanceof DefaultThroughput)) {
				throw new JCoRuntimeException(131,
						"Illegal instance passed to setThroughput - use JCo.createThroughput()");
			}
			this.throughput = (DefaultThroughput) aThroughput;
		}
		synchronized (this.gateways) {
			Iterator<Entry<String, GatewayEntry>> iterator = this.gateways.entrySet().iterator();
			while (iterator.hasNext()) {
				iterator.next().getValue().setThroughput(this.throughput);
			}
		}
	}

	public void installAccessControl() throws JCoException {
		// Does nothing until initialize has created the access information.
		if (this.accessParams != null) {
			this.accessParams.installAccessControl(this.properties);
		}
	}

	/**
	 * Each getter reads the outer server's live values at call time rather than a snapshot.
	 */
	final class ServerMonitor implements JCoServerMonitor {

		public String getServerName() {
			return DefaultServer.this.getServerName();
		}

		public int getStatelessConnectionCount() {
			return DefaultServer.this.getCurrentConnectionCountStateless();
		}

		public int getCurrentConnectionCount() {
			return DefaultServer.this.getCurrentConnectionCount();
		}

		public int getUsedServerThreadCount() {
			return DefaultServer.this.getRequestQueue().getUsedThreadCount(); // returns only used worker threads
		}

		public int getServerThreadCount() {
			return DefaultServer.this.getServeRunnableCount(); // returns the maximum worker thread count
		}

		public int getCurrentServerThreadCount() {
			return DefaultServer.this.getCurrentServerRunnableCount(); // returns the listeners currently running
		}

		public int getMaximumUsedServerThreadCount() {
			return DefaultServer.this.getMaxUsedServerRunnableCount(); // returns the maximum number of used worker threads
		}

		public int getMaximumQueuedServerRequestsCount() {
			return DefaultServer.this.getMaxQueuedRequestsCount();
		}

		/**
		 * Builds a new list on each call from copies of the current connections.
		 */
		public List<? extends JCoConnectionData> getConnectionsData() {
			List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
			DefaultServer.this.getMonitoredData(monitoredData);
			return monitoredData;
		}

		public JCoServerState getState() {
			return DefaultServer.this.getState();
		}

	}

	/**
	 * FIFO queue of ServerConnection requests with high-water marks for queue length and busy
	 * worker threads; its monitor is also used for wait and notify by waiting workers.
	 */
	static class RequestQueue {

		private List<ServerConnection> queue = new LinkedList<ServerConnection>();
		private int maxQueuedRequests = 0;
		private int maxUsedThreadCount = 0;
		private int usedThreadCount = 0;

		int getMaxQueuedRequestsCount() {
			return maxQueuedRequests;
		}

		int getMaxWorkingThreadsCount() {
			return maxUsedThreadCount;
		}

		void addRequest(ServerConnection connRequest) {
			synchronized (this) {
				queue.add(connRequest);
				if (queue.size() > maxQueuedRequests) {
					maxQueuedRequests = queue.size();
				}
				// Exactly one waiting thread is woken per added request.
				notify(); // Wakes up one(!)
			}
		}

		void processQueuedRequest() {
			synchronized (this) {
				int numRequests = queue.size();
				for (int i = 0; i < numRequests; i++) {
					notify();
				}
			}
		}

		/**
		 * Takes the oldest request and counts one more busy thread, updating the high-water mark.
		 * When the queue is empty it waits once and then returns null even if a request arrived
		 * meanwhile, so the caller must call again; an interrupt just ends the wait.
		 */
		ServerConnection getRequest() {
			synchronized (this) {
				if (queue.size() > 0) {
					ServerConnection connRequestHandle = queue.remove(0);
					usedThreadCount++; // every time a request is processed
					if (usedThreadCount > maxUsedThreadCount) {
						maxUsedThreadCount = usedThreadCount;
					}
					return connRequestHandle;
				} else {
					try {
						wait(); // waits for a new or queued request
					} catch (InterruptedException e) {
					}
					return null;
				}
			}
		}

		ServerConnection remove(int i) {
			synchronized (this) {
				return queue.remove(i);
			}
		}

		/**
		 * Read without the lock; destroy calls it while already holding the queue's monitor.
		 */
		int size() {
			return queue.size();
		}

		/**
		 * Must follow each request returned by getRequest, or the busy thread count stays too
		 * high.
		 */
		void requestFinished() {
			synchronized (this) { // let it in a synchronized block in order to
									// be consistent against monitor
				usedThreadCount--;
			}
		}

		int getUsedThreadCount() { // read (very short-term) value is returned
			return usedThreadCount;
		}
	}

	/**
	 * Holds a default repository reference plus an optional map keyed by SID or SID(client); the
	 * map is null whenever it is empty.
	 */
	public static class JCoRepositoryMapBox {

		/**
		 * Refers either to a destination, whose repository is fetched lazily and cached, or to a
		 * fixed repository. The cached label is '@' plus the destination name, '>' plus the
		 * resolved repository name, or '=' plus the fixed repository name.
		 */
		private static class JCoRepositoryReference {
			private JCoDestination dest = null;
			private JCoRepository repo = null;
			private String tostring = null;

			JCoRepositoryReference(JCoDestination destination) {
				set(destination);
			}

			JCoRepositoryReference(JCoRepository repository) {
				set(repository);
			}

			JCoDestination getDestination() {
				return dest;
			}

			/**
			 * For a destination-backed reference, an invalid destination is first replaced by
			 * looking it up again by name, discarding the cached repository; the repository is
			 * then fetched once and cached. Every failure becomes a JCoRuntimeException. A
			 * repository-backed reference returns its repository directly.
			 */
			JCoRepository getRepository() {
				if (dest != null) {
					// test the current state of the destination
					if (!dest.isValid()) {
						if (repo != null) {
							repo = null;
							tostring = null;
						}
						try {
							JCoDestination newDest = JCoDestinationManager.getDestination(dest.getDestinationName());
							if (newDest != null) {
								dest = newDest;
							} else {
								throw new JCoRuntimeException(
										106,
										new StringBuilder(40 + this.toString().length()).append(
												"Failed to refresh repository reference ").append(toString())
												.toString());
							}
						} catch (JCoException jex) {
							throw new JCoRuntimeException(jex.getGroup(), jex.getKey(),
									new StringBuilder(40 + this.toString().length()).append(
											"Failed to refresh repository reference ").append(toString()).toString(),
									jex);
						}
					}

					if (repo != null) {
						return repo;
					} else {
						try {
							repo = dest.getRepository();
							if (repo != null) {
								// Clearing the label makes toString rebuild it in the '>' form
								// with the resolved repository name.
								tostring = null;
							} else {
								throw new JCoRuntimeException(106,
										new StringBuilder(40 + this.toString().length()).append(
												"Failed to resolve repository reference ").append(toString())
												.toString());
							}
						} catch (JCoException jex) {
							throw new JCoRuntimeException(jex.getGroup(), jex.getKey(),
									new StringBuilder(40 + this.toString().length()).append(
											"Failed to resolve repository reference ").append(toString()).toString(),
									jex);
						}
					}
				}
				return repo;
			}

			/**
			 * Setting a destination drops any cached or fixed repository, so the next
			 * getRepository fetches it from the destination.
			 */
			final void set(JCoDestination destination) {
				dest = destination;
				repo = null;
				tostring = dest != null ? new StringBuilder(dest.getDestinationName().length() + 1).append('@')
						.append(dest.getDestinationName()).toString() : "null";
			}

			final void set(JCoRepository repository) {
				dest = null;
				repo = repository;
				tostring = repo != null ? new StringBuilder(repo.getName().length() + 1).append('=')
						.append(repo.getName()).toString() : "null";
			}

			@Override
			public String toString() {
				if (tostring == null) {
					if (dest != null) {
						if (repo != null) {
							String name = repo.getName();
							tostring = new StringBuilder(name.length() + 1).append('>').append(name).toString();
						} else {
							String name = dest.getDestinationName();
							tostring = new StringBuilder(name.length() + 1).append('@').append(name).toString();
						}
					} else if (repo != null) {
						String name = repo.getName();
						tostring = new StringBuilder(name.length() + 1).append('=').append(name).toString();
					} else {
						tostring = "null";
					}
				}
				return tostring;
			}
		} // end of class JCoRepositoryReference

		private JCoRepositoryReference defaultRepoRef = null;
		private Map<String, JCoRepositoryReference> map = null;

		JCoRepositoryMapBox() {
		}

		JCoRepositoryMapBox(JCoDestination destination) {
			setRepository(destination);
		}

		JCoRepositoryMapBox(JCoRepository repository) {
			setRepository(repository);
		}

		/**
		 * Includes only destination-backed references; the default one is stored under the null
		 * key, which HashMap accepts.
		 */
		public Map<String, JCoDestination> getDestinationMap() {
			Map<String, JCoDestination> destinations = new HashMap<String, JCoDestination>(size() * 4);
			JCoDestination dest = null;
			if (defaultRepoRef != null) {
				dest = defaultRepoRef.getDestination();
				if (dest != null) {
					destinations.put(null, dest);
				}
			}
			if (map != null) {
				for (Entry<String, JCoRepositoryReference> entry : map.entrySet()) {
					String key = entry.getKey();
					dest = map.get(key).getDestination();
					if (dest != null) {
						destinations.put(key, dest);
					}
				}
			}
			return destinations;
		}

		/**
		 * Returns null, with a trace warning, when no default reference has been set.
		 */
		public JCoRepository getRepository() {
			if (defaultRepoRef == null) {
				if (Trace.isOn(2)) {
					Trace.fireTrace(2, "[JCoAPI] No default repository reference found in repository box", true);
				}
				return null;
			}
			if (Trace.isOn(16)) {
				Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef);
			}
			return defaultRepoRef.getRepository();
		}

		/**
		 * A null context uses the default reference. Otherwise the lookup order is the SID(client)
		 * key, then the SID key, then the default reference, and if none matches it throws. A
		 * missing SID becomes "EXTERN" and a missing client "***", so SID "XYZ" with client "100"
		 * tries "XYZ(100)" and then "XYZ".
		 */
		public JCoRepository getRepository(JCoServerContextInfo ctx) {
			if (ctx == null) {
				return getRepository();
			} else {
				String sid = null;
				String client = null;
				JCoRepositoryReference repoRef = null;
				if (map != null) {
					sid = ctx.getConnectionAttributes().getSystemID();
					if (sid == null) {
						sid = "EXTERN";
					}

					client = ctx.getConnectionAttributes().getClient();
					if (client == null) {
						client = "***";
					}

					repoRef = map.get(new StringBuilder(11).append(sid).append('(').append(client).append(')')
							.toString());
					if (repoRef != null) {
						if (Trace.isOn(16)) {
							String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|"
									+ client;
							Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef
									+ " matching the SID " + sid + " and client " + client + " for the call from "
									+ callFrom);
						}
						return repoRef.getRepository();
					}

					repoRef = map.get(sid);
					if (repoRef != null) {
						if (Trace.isOn(16)) {
							String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|"
									+ client;
							Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef
									+ " matching the SID " + sid + " for the call from " + callFrom);
						}
						return repoRef.getRepository();
					}
				}

				if (defaultRepoRef != null) {
					if (Trace.isOn(16)) {
						// When the map is null the SID and client were never read, so they are
						// read here only to build the trace text.
						if (sid == null) {
							sid = ctx.getConnectionAttributes().getSystemID();
							if (sid == null) {
								sid = "EXTERN";
							}
							client = ctx.getConnectionAttributes().getClient();
							if (client == null) {
								client = "***";
							}
						}
						String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
						Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef
								+ " for the call from " + callFrom);
					}
					return defaultRepoRef.getRepository();
				}

				// The SID and client are needed again for the error message when the map was null.
				if (sid == null) {
					sid = ctx.getConnectionAttributes().getSystemID();
					if (sid == null) {
						sid = "EXTERN";
					}
					client = ctx.getConnectionAttributes().getClient();
					if (client == null) {
						client = "***";
					}
				}
				String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
				String error = "No repository reference found for the call from " + callFrom + " in " + mapToString();
				if (Trace.isOn(2)) {
					Trace.fireTrace(2,
							new StringBuilder(error.length() + 9).append("[JCoAPI] ").append(error).toString());
				}
				throw new JCoRuntimeException(101, error);
			}
		}

		/**
		 * A null destination clears the default reference; an existing reference object is reused
		 * instead of replaced.
		 */
		public final void setRepository(JCoDestination destination) {
			if (destination == null) {
				defaultRepoRef = null;
			} else if (defaultRepoRef == null) {
				defaultRepoRef = new JCoRepositoryReference(destination);
			} else {
				defaultRepoRef.set(destination);
			}
		}

		public final void setRepository(JCoRepository repository) {
			if (repository == null) {
				defaultRepoRef = null;
			} else if (defaultRepoRef == null) {
				defaultRepoRef = new JCoRepositoryReference(repository);
			} else {
				defaultRepoRef.set(repository);
			}
		}

		/**
		 * A null key addresses the default reference. A non-null destination replaces any earlier
		 * reference for the key; a null destination removes it, the map is dropped once it is
		 * empty, and removing a key that is not mapped throws.
		 */
		public void setRepository(String key, JCoDestination destination) throws JCoRuntimeException {
			if (key == null) { // sets the default repository reference
				setRepository(destination);
			} else {
				if (destination != null) {
					if (map == null) {
						map = new Hashtable<String, JCoRepositoryReference>(11);
					}
					JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(destination));
					if (removed != null) {
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed
									+ " was replaced by destination " + destination.getDestinationName()
									+ " for system " + key, true);
						}
					}
				} else {
					JCoRepositoryReference removed = (map != null ? map.remove(key) : null);
					if (removed != null) {
						if (map.isEmpty()) {
							map = null;
						}
					} else {
						throw new JCoRuntimeException(101, "Removal of repository reference for key " + key
								+ " failed because it was not defined before in " + mapToString());
					}
				}
			}
		}

		/**
		 * Same rules as the destination variant, but the reference wraps a fixed repository.
		 */
		public void setRepository(String key, JCoRepository repository) throws JCoRuntimeException {
			if (key == null) { // sets the default repository reference
				setRepository(repository);
			} else {
				if (repository != null) {
					if (map == null) {
						map = new Hashtable<String, JCoRepositoryReference>(11);
					}
					JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(repository));
					if (removed != null) {
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed
									+ " was replaced by repository " + repository.getName() + " for system " + key,
									true);
						}
					}
				} else {
					JCoRepositoryReference removed = (map != null ? map.remove(key) : null);
					if (removed != null) {
						if (map.isEmpty()) {
							map = null;
						}
					} else {
						throw new JCoRuntimeException(101, "Removal of repository reference for key " + key
								+ " failed because it was not defined before in " + mapToString());
					}
				}
			}
		}

		public boolean isEmpty() {
			// True only with no default reference and no map, which holds because an emptied map
			// is set to null.
			return defaultRepoRef == null && map == null;
		}

		public int size() {
			return (defaultRepoRef == null ? 0 : 1) + (map == null ? 0 : map.size());
		}

		/**
		 * Lists the default reference first as %%DEFAULT, then each mapped key with its reference
		 * label.
		 */
		private String mapToString() {
			StringBuilder buf = new StringBuilder(100);
			buf.append("mapped repositories: { ");
			boolean first = true;
			if (defaultRepoRef != null) {
				first = false;
				buf.append("%%DEFAULT=").append(defaultRepoRef);
			}
			if (map != null) {
				for (Entry<String, JCoRepositoryReference> entry : map.entrySet()) {
					String key = entry.getKey();
					if (first) {
						first = false;
					} else {
						buf.append(", ");
					}
					buf.append(key).append('=').append(map.get(key));
				}
			}
			buf.append(" }");
			return buf.toString();
		}

		@Override
		public String toString() {
			return new StringBuilder("JCoRepositoryMapBox for ").append(mapToString()).toString();
		}
	} // end of class JCoRepositoryMapBox

	/**
	 * Reads repository mapping rules either from a single jco.server.repository_map property
	 * holding ';'-separated rules numbered from 1, or from numbered jco.server.repository_map.N
	 * properties; using both forms throws. Rules are handed out in ascending number, and each one
	 * splits into a destination and a comma-separated list of system keys.
	 */
	public static class MappingRuleParser {
		public static MappingRuleParser parse(Properties properties) throws JCoException {
			String key;
			SortedMap<Integer, String> rules = null;
			String ruleNumber;
			boolean oneLineRule = false;
			boolean multiLineRule = false;
			// Properties keys come in hash order, but the form check works either way because each
			// branch tests the flag set by the other form.
			for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext();) {
				key = (String) it.next();
				// if it is a mapping rule property, add it to the "rules" map.
				if (key.startsWith("jco.server.repository_map")) {
					if (rules == null) {
						rules = new TreeMap<Integer, String>();
					}
					// A key such as jco.server.repository_map.2 yields rule number 2; any other
					// character after the prefix, as in jco.server.repository_mapX, is rejected.
					if ("jco.server.repository_map".length() < key.length()) {
						// mapping rule key starts with
						// "jco.server.repository_map" and it is not the same
						// key
						if (oneLineRule) {
							throw new JCoException(101, new StringBuilder("Combination of repository mapping rules [")
									.append(key).append("] and [").append("jco.server.repository_map")
									.append("] is not allowed").toString());
						}
						// it is expected that a mapping rule key has the format
						// jco.server.repository_map.x
						// where x stands for the number of the rule in the
						// property.
						multiLineRule = true;
						if (key.charAt("jco.server.repository_map".length()) == '.') {
							// key has the correct form -> extract the rule
							// number
							// and add the rule to "rules"
							ruleNumber = key.substring("jco.server.repository_map".length() + 1).trim();
							try {
								rules.put(Integer.valueOf(ruleNumber), properties.getProperty(key));
							} catch (NumberFormatException nfe) {
								throw new JCoException(101, "Unable to parse the repository rule [" + key + "]", nfe);
							}
						} else {
							throw new JCoException(101, "Illegal property key " + key
									+ ". Expected jco.server.repository_map.<number>.");
						}
					} else {
						// mapping rule key is the same as
						// "jco.server.repository_map"
						if (multiLineRule) {
							throw new JCoException(101, new StringBuilder("Combination of repository mapping rules [")
									.append(key).append("] and [").append("jco.server.repository_map")
									.append(".x] is not allowed").toString());
						}
						// if there are rule in the property, they are separated
						// by ';'
						// e.g
						// jco.server.repository_map= rule 1 ; rule 2 ; rule 3
						// where rule x is in the format SID=destination
						oneLineRule = true;
						// A value of "A=d1;B,C=d2" yields rule 1 "A=d1" and rule 2 "B,C=d2".
						StringTokenizer stoken = new StringTokenizer(properties.getProperty(key), ";");
						for (int ruleIdx = 1; stoken.hasMoreTokens(); ruleIdx++) {
							rules.put(ruleIdx, stoken.nextToken());
						}
					}
				}
			}

			if (rules != null) {
				return new MappingRuleParser(rules);
			}
			return null;
		}

		private SortedMap<Integer, String> rules = null;
		private Iterator<Integer> keyIterator;
		private Integer currentRuleNumber;
		private String currentRule;
		private String currentDestination;
		private String systems;

		/**
		 * It is expected, that the keys of the parameter SortedMap (rulesMap)
		 * are in the format of type Integer. The elements in this map are
		 * ordered in an ascending order by means of the keys of this SortedMap.
		 */
		private MappingRuleParser(SortedMap<Integer, String> rulesMap) {
			this.rules = rulesMap;
			this.keyIterator = rulesMap.keySet().iterator();
		}

		public boolean hasNextRule() {
			return this.keyIterator.hasNext();
		}

		/**
		 * Rule numbers must be consecutive: with rules 1, 2 and 4, the step from 2 to 4 throws for
		 * missing rule 3, while the first rule may carry any number. The rule splits at the first
		 * '='; without one, substring(0, -1) throws and is reported as an unparsable rule.
		 */
		public void nextRule() throws JCoException {
			Integer ruleNumber = this.keyIterator.next();
			this.currentRule = this.rules.get(ruleNumber).trim();
			if (currentRuleNumber != null) {
				// check if currentRuleNumber and ruleNumber are continues
				if ((ruleNumber - currentRuleNumber) > 1) {
					throw new JCoException(101, "Missing repository rule with number " + (currentRuleNumber + 1) + ".");
				}
			}
			currentRuleNumber = ruleNumber;
			// a repository rule has the following form
			// SID1,SID2,SID3,...=destination
			// extract the SIDs and destination
			try {
				int i = currentRule.indexOf('=');
				currentDestination = currentRule.substring(i + 1).trim();
				systems = currentRule.substring(0, i).trim();
			} catch (Exception exc) {
				throw new JCoException(101, "Unable to parse the repository rule " + currentRule, exc);
			}
		}

		/**
		 * False once nextSystem has consumed the whole list, or when the rule had nothing before
		 * its '='.
		 */
		public boolean hasNextSystem() {
			return (systems != null && systems.length() > 0);
		}

		/**
		 * Takes the text before the first comma and keeps the rest, so "A, B" yields "A" and then
		 * "B", each trimmed; after the last key the remaining list is empty.
		 */
		public String nextSystem() {
			// get the next SID of the list systems
			int i = systems.indexOf(',');
			String system;
			if (i < 0) {
				system = systems.trim();
				systems = "";
			} else {
				// Each SID is trimmed, so spaces around the commas are ignored.
				system = systems.substring(0, i).trim();
				systems = systems.substring(i + 1);
			}
			return system;
		}

		public String getCurrentDestination() {
			return currentDestination;
		}

		public String getCurrentRule() {
			return currentRule;
		}

	} // end of class MappingRuleParser
}
