package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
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
import com.sap.conn.rfc.engine.Trc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Base implementation of a JCoServer.
 * <p/>
 * It manages the worker threads, the queue of incoming requests, the registered
 * listeners and the repositories used for handling the incoming calls.
 */
abstract class AbstractServer implements ServerInternal {

    static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();

    enum ConfigurationState {VALID, CHANGED, DELETED};

    /** current configuration state */
    private ConfigurationState configurationState = ConfigurationState.VALID;

    /** parameters to access the gateway */
    private RfcAccessInfo accessParams;

    /** manager this server is registered at */
    private IServerManager serverManager;

    /** thread factory / template */
    private JCoServerThreadStarter runnableStarter;

    /** interface to get the repository */
    protected DefaultJCoRepositoryMapBox jcoRepositoryBox;

    /** TID handler */
    private JCoServerTIDHandler tidHandler;

    /** unit ID handler */
    private JCoServerUnitIDHandler unitIDHandler;

    /** security handler, must be implemented by the client */
    private JCoServerSecurityHandler securityHandler;

	/** interface to the factory which creates the worker threads */
    private JCoServerCallHandlerFactory callHandlerFactory;

    /** list which contains all running server threads */
    private List<ServerWorkerInternal> listeners = new ArrayList<ServerWorkerInternal>();

    /** initial workers count */
    private int minWorkerCount = 0;

    /** maximum workers count */
    private int maxWorkerCount = 0;

    /** current workers count */
    private int currentWorkerCount = 0;

    /** number of requests currently in process */
    protected int currentRequestsInProcess = 0;

    /** initial connection count */
    private int connectionCountInitial;

    /** maximum connection count (jco.server.max_connection_count) */
    private int maxConnectionCount = 0;

    /** server jco.server.name */
    private String name;

    /** additional server param */
    protected Properties properties;

    /** it contains all incoming requests */
    private DefaultRequestQueue requestQueue = new DefaultRequestQueue();

    /** current server state */
    private JCoServerState state = JCoServerState.STOPPED;

    /** mutex to protect state access */
    protected final Object stateMutex = new Object();

    /** throughput, make no sense if null*/
    protected DefaultThroughput throughput = null;

    /** RFC bare JCoServer monitor for this server. */
    private ServerMonitor monitor = null;

    /** tenant context of this server */
    private TenantContext context;

    /** listener vector */
    private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<JCoServerExceptionListener>();

    /** listener vector */
    private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<JCoServerErrorListener>();

    /** listener vector */
    private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners = new ObjectList<JCoServerStateChangedListener>();

    // =================================================================================================================
    /**
     * Creates a server bound to the given server manager and the current tenant context.
     *
     * @param aServerManager the manager this server is registered at
     * @throws JCoException if the server could not be created
     */
    protected AbstractServer(IServerManager aServerManager) throws JCoException {
        super();

        context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
        serverManager = aServerManager;
    }

    // =================================================================================================================
    /**
     * Updates the properties of the server as long as it is still running
     */
    public void updateRunning(Properties aServerProperties) throws JCoException {
        // check values from server properties if server needs to be reconfigured
        if (aServerProperties != null) {
            // check properties
            checkProperties(aServerProperties);
            // save a copy of the properties, keeping the current group key
            Properties temp = (Properties) aServerProperties.clone();
            // The group key of the existing properties is kept over the new ones, so a
            // reconfiguration does not change the key this server was grouped under. On the first
            // call properties are still null, and the new key is used as given.
            if (getProperties() != null) {
                // overwrite with existing
                temp.setProperty("jco.server.group_key", getProperty("jco.server.group_key"));
            }
            // The properties are replaced before the counts are read below, because getProperty
            // reads from this field.
            this.properties = temp;
        }

        // With null input this step re-applies the counts from the current properties. update()
        // relies on this by passing null.
        String value = getProperty("jco.server.connection_count");
        if (value != null) {
            // This runs before the maximum is set, so the maximum check compares against the new
            // connection count. A value that is not a number throws NumberFormatException here,
            // even though checkProperties has already parsed it.
            setConnectionCount(Integer.parseInt(value));
        } else {
            if (Trace.isOn(2)) {
                Trace.fireTrace(2, "[JCoAPI] No connection count property provided, server might not be running correctly");
            }
        }

        // max connections this server accept at one time
        value = getProperty("jco.server.max_connection_count");
        if (value != null) {
            setMaxConnectionCount(Integer.parseInt(value));
        }

        installAccessControl();
    }

    /**
     * Updates the server after a configuration change by taking over the handlers and listeners of the old server
     */
    public void updateOnChange(ServerInternal aOldServer) throws JCoException {
        if (aOldServer != null && aOldServer instanceof AbstractServer) {
            AbstractServer defaultOldServer = (AbstractServer) aOldServer;
            // set services properly
            callHandlerFactory = defaultOldServer.callHandlerFactory;
            securityHandler = defaultOldServer.securityHandler;
            tidHandler = defaultOldServer.tidHandler;
            unitIDHandler = defaultOldServer.unitIDHandler;
            runnableStarter = defaultOldServer.runnableStarter;
            throughput = defaultOldServer.throughput;

            // move listeners
            int size = 0;
            synchronized (defaultOldServer.serverErrorListeners) {
                size = defaultOldServer.serverErrorListeners.size();
                for (int i = 0; i < size; ++i) {
                    serverErrorListeners.add(defaultOldServer.serverErrorListeners.get(i));
                }
            }
            synchronized (defaultOldServer.serverExceptionListeners) {
                size = defaultOldServer.serverExceptionListeners.size();
                for (int i = 0; i < size; ++i) {
                    serverExceptionListeners.add(defaultOldServer.serverExceptionListeners.get(i));
                }
            }
            synchronized (defaultOldServer.serverStateChangedListeners) {
                size = defaultOldServer.serverStateChangedListeners.size();
                for (int i = 0; i < size; ++i) {
                    serverStateChangedListeners.add(defaultOldServer.serverStateChangedListeners.get(i));
                }
            }
        }
    }

    /**
     * Applies the given server properties, including the default repository destination
     * (<code>jco.server.repository_destination</code>) and the repository mapping rules
     * (<code>jco.server.repository_map</code>).
     *
     * @param aServerProperties the properties to be used
     * @throws JCoException if the properties are invalid or a repository destination is unavailable
     */
    protected final void update(Properties aServerProperties) throws JCoException {
        // Validation happens before anything is stored, so invalid properties leave the current
        // ones untouched.
        checkProperties(aServerProperties);

        // save a copy of the properties, keeping the current group key
        Properties temp = (Properties) aServerProperties.clone();
        if (getProperties() != null) {
            temp.setProperty("jco.server.group_key", getProperty("jco.server.group_key"));
        }
        this.properties = temp;
        // Passing null skips the copy in updateRunning and only re-applies the counts and access
        // control from the properties stored just above.
        updateRunning(null);

        // Check for repository destination
        JCoDestination repoDest = null;
        String repoDestName = getProperty("jco.server.repository_destination");
        if (repoDestName != null) {
            try {
                repoDest = JCoDestinationManager.getDestination(repoDestName);
                if (repoDest != null) {
                    // Fetching the repository now moves the connection cost to configuration time
                    // instead of the first call.
                    repoDest.getRepository(); // Initialize the repository to avoid delaying it later
                }
            } catch (JCoException ex) {
                // Exceptions of groups 102 and 135 are not thrown here. If the destination is then
                // still null, the 101 "unavailable" exception below is thrown instead. Any other
                // group is wrapped with the destination name.
                switch (ex.getGroup()) {
                    case 102:
                    case 135:
                        break;
                    default:
                        throw new JCoException(ex.getGroup(), ex.getKey(), "Server default repository destination " + repoDestName + " is invalid: " + ex.getMessage(), ex);
                }
            }
            if (repoDest == null)
                throw new JCoException(101, "Server default repository destination " + repoDestName + " is unavailable");
            setRepository(repoDest);
        }

        // Check for SID-client-specific repositories
        MappingRuleParser rulesParser = MappingRuleParser.parse(properties);
        if (rulesParser != null) {
            while (rulesParser.hasNextRule()) {

                rulesParser.nextRule();

                repoDestName = rulesParser.getCurrentDestination();
                try {
                    repoDest = JCoDestinationManager.getDestination(repoDestName);
                } catch (JCoException ex) {
                    throw new JCoException(ex.getGroup(), ex.getKey(), "Server repository destination " + repoDestName + " specified by mapping rule " + rulesParser.getCurrentRule() + " is invalid: " + ex.getMessage(), ex);
                }
                if (repoDest == null) {
                    throw new JCoException(101, "Server repository destination " + repoDestName + " specified by mapping rule " + rulesParser.getCurrentRule() + " is unavailable");
                }

                // One rule can list several systems separated by commas. Each of them is mapped to
                // the same destination.
                while (rulesParser.hasNextSystem()) {
                    setRepositoryMappingRule(rulesParser.nextSystem(), repoDest);
                }

            }
        }
    }

    /**
     * Sets up the access parameters from the given properties.
     */
    private final void initialize(Properties aServerProperties) throws JCoException {
        if(Trace.isOn(16)) {
            // mask the TLS password before tracing
            Properties traced = (Properties) aServerProperties.clone();
            // The TLS password is masked only in the traced copy. accessParams below is built from
            // the unmasked properties.
            if (traced.containsKey("jco.server.tls_p12_passwd")) {
                traced.setProperty("jco.server.tls_p12_passwd", "<secret>");
            }
            Trace.fireTrace(16, "[JCoRFC] initialize server with parameters: " + traced.toString());
        }

        // set new access parameters first
        accessParams = new RfcAccessInfo(aServerProperties);
    }

	// =================================================================================================================

    /**
     * Sets a server key which can be used to differentiate server configurations
     * @param aServerKey key to be used
     */
    public final void setServerKey(String aServerKey) throws JCoException {
        // Changing the key rebuilds the access parameters from the updated properties. properties
        // must already be set.
        properties.setProperty("jco.server.group_key", aServerKey);
        initialize(properties);
    }

    /**
     * Returns the server key differentiating server configurations that handle the same program id / gateway pair.
     * @return servers key
     */
    public final String getServerKey() {
        return getProperty("jco.server.group_key");
    }

    /**
     * Sets a server name
     * @param aName the name to be used
     */
    public final void setServerName(String aName) {
        // The serverName is introduced additionally to the serverKey (AKA group).
        name = aName;
    }

    /**
     * @see JCoServer#getServerName()
     */
    public final String getServerName() {
        // The name is read lazily from the properties unless setServerName set it earlier. Once
        // cached, later property changes do not affect it.
        if (name == null)
            name = getProperty("jco.server.name");
        return name;
    }

    /**
     * Get property value from properties. The value of <code>jco.server.tls_p12_passwd</code>
     * is masked.
     */
    public final String getProperty(String aKey) {
        // The TLS password is never returned by this getter. Code that needs the real value must
        // read the Properties object directly. Calls made before any properties are set throw
        // NullPointerException.
        if("jco.server.tls_p12_passwd".equals(aKey))
            return "<secret>";
        return properties.getProperty(aKey);
    }

    /**
     * Get the repository destination
     * @return The name of repository destination
     */
    public final String getRepositoryDestination() {
        return getProperty("jco.server.repository_destination");
    }

    /**
     * Get the initial connection count.
     *
     * @return The initial connection count (desired value)
     * @see #setConnectionCount(int) setConnectionCount
     */
    public final int getConnectionCount() {
        return connectionCountInitial;
    }

    /**
     * Returns the minimum number of worker threads. The minimum number of worker threads may be different
     * from the maximum number of worker threads.
     * @return The minimum number of worker threads
     */
    protected final int getMinWorkerCount() { return minWorkerCount; }

    /**
     * Returns the maximum number of worker threads.
     * @return The maximum number of worker threads
     * @see #setWorkerCount(int)
     */
    protected final int getMaxWorkerCount() { return maxWorkerCount; }

    /**
     * @return the current number of worker threads
     */
    protected final int getCurrentWorkerCount() {
        return currentWorkerCount;
    }

    /**
     * Returns the current number of connections.
     *
     * @return The current number of connections
     */
    protected abstract int getCurrentConnectionCount();

    /**
     * Returns the current number of active and idle connections in stateless mode.
     *
     * @return The current number of active and idle connections in stateless mode
     */
    protected abstract int getCurrentConnectionCountStateless();

    /**
     * Return the current number of instances of ServerWorker running.
     *
     * @return number of running ServerWorker threads
     */
    private final int getCurrentServerRunnableCount() {
        return listeners.size();
    }

    /**
     * Return the number of instances of ServerWorker in the pool.
     *
     * @return numbers of runnables in the pool equal to the number of workers (configured)
     * @see #setWorkerCount(int)
     */
    private final int getServeRunnableCount() {
        return maxWorkerCount;
    }

    /**
     * Return the maximum number of instances of <code>ServerWorker</code> running.
     *
     * @return maximum number of running ServerWorker threads
     */
    private final int getMaxUsedServerRunnableCount() {
        return requestQueue.getMaxWorkingThreadsCount();
    }

    /**
     * Return the maximum number of requests queued at the same time.
     *
     * @return maximum number of queued requests
     */
    private final int getMaxQueuedRequestsCount() {
        return requestQueue.getMaxQueuedRequestsCount();
    }

    /**
     * Returns the handler that manages the requests according to the client's preferences.
     * @return The request queue
     */
    public final ServerRequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Add a new ServerWorker.
     *
     * @param aListener The <code>ServerWorker</code> object to be added to the
     *                  listener list of this server
     */
    private final void addListener(ServerWorkerInternal aListener) {
        synchronized(listeners) {
            // Must happen in synchronized block because removeListener must see the server manager as well
            if(listeners.isEmpty())
                serverManager.addServer(this);
            listeners.add(aListener);
        }
    }

    /**
     * Remove a ServerWorker from the listener list and destroy it.
     *
     * @param aWorker The <code>ServerWorker</code> object to be removed from the
     *                  listener list of this server
     */
    final void removeListener(ServerWorkerInternal aWorker) {
        if(Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoAPI] JCoServer.removeListener() in " + Thread.currentThread().getName());
        }
        synchronized(listeners) {
            // The worker is destroyed outside the lock so that destroy() does not hold up other
            // threads that add or remove workers.
            listeners.remove(aWorker);
        }
        aWorker.destroy();
    }

    /**
     * Release important server objects. Fails while workers are still running.
     */
    public void destroy() {
        if(Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.destroy() server [" + getServerKey() + ']');
        }
        synchronized(listeners) {
            // Releasing is refused while workers are registered, because they still take requests
            // from the queue that is emptied below.
            if(listeners.size() > 0) {
                throw new JCoRuntimeException(136, "JCoServer " + '[' + getServerKey() + "] can only be released if all its workers are stopped [" + listeners.size() + " are still running]");
            }
        }
        // discard all requests in queue
        synchronized(requestQueue) {
            if(requestQueue.size() > 0) {
                if(Trace.isOn(4)) {
                    Trace.fireTrace(4, "[JCoAPI] JCoServer [" + getServerKey() + "] discards " + requestQueue.size() + " partially received request(s) which will not be dispatched and processed anymore");
                }
                // Queued connections are only traced as dropped and removed. No worker picks them
                // up again.
                do {
                    AbstractServerConnection conn = requestQueue.remove(0);
                    Trc.generalInfo(conn.rfcHandle, "Server connection is closed by JCo without further notice" + JCoRuntime.CRLF + "    Reason: JCoServer [" + getServerKey() + "] is currently stopping and partially received incoming requests cannot be dispatched and processed anymore");
                }
                while (requestQueue.size() > 0);
            }
            // Threads still blocked in getRequest are woken. They return null and see the empty
            // queue.
            requestQueue.notifyAll();
        }
    }

    /**
     * Marks the server configuration as deleted
     */
    public final void markDeleted() {
        configurationState = ConfigurationState.DELETED;
    }

    /**
     * Marks the server configuration as changed
     */
    public final void markChanged() {
        configurationState = ConfigurationState.CHANGED;
    }

    public final boolean isValid() {
        return configurationState == ConfigurationState.VALID;
    }

    /**
     * Notifies specific state change without checking consistency
     * @param aNewState New state
     */
    protected final void setState(JCoServerState aNewState) {
        synchronized(stateMutex) {

            // Setting the same state again fires no event, so listeners only get real transitions.
            if(state == aNewState) return; // Nothing to do

            JCoServerState oldState = state;
            state = aNewState;
            // The listeners are called while stateMutex is held. A listener that waits for another
            // thread which needs this mutex will block.
            fireServerStateChangeOccurred(oldState, aNewState);
        }
    }

    /**
     * Increase the counter for requests in process.
     */
    final void increaseRequestsInProcess() {
        // The request counter is guarded by the queue lock, the same lock that adjustWorkers holds
        // when it reads the counter.
        synchronized(requestQueue) {
            currentRequestsInProcess++;
        }
    }

    /** Decrease the counter for requests in process.
     */
    final void decreaseRequestsInProcess() {
        synchronized(requestQueue) {
            currentRequestsInProcess--;
        }
    }

    // The listener management
    /**
     * Adds a JCoServerErrorListener to the list of listeners.
     * @see com.sap.conn.jco.server.JCoServerErrorListener
     */
    public final void addServerErrorListener( JCoServerErrorListener l) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.add(l);
        }
    }

    /**
     * Adds a JCoServerExceptionListener to the list of listeners.
     * @see com.sap.conn.jco.server.JCoServerExceptionListener
     */
    public final void addServerExceptionListener(JCoServerExceptionListener l) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.add(l);
        }
    }

    /**
     * Adds a JCoServerStateChangedListener to the list of listeners.
     * @see com.sap.conn.jco.server.JCoServerStateChangedListener
     */
    public final void addServerStateChangedListener( JCoServerStateChangedListener l) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.add(l);
        }
    }

    /**
     * Removes a JCoServerErrorListener from the list of listeners.
     * @param l The error listener to be removed
     * @see com.sap.conn.jco.server.JCoServerErrorListener
     */
    public final void removeServerErrorListener(JCoServerErrorListener l) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.remove(l);
        }
    }

    /**
     * Removes a JCoServerExceptionListener from the list of listeners.
     * @param l The exception listener to be removed
     * @see com.sap.conn.jco.server.JCoServerExceptionListener
     */
    public final void removeServerExceptionListener( JCoServerExceptionListener l) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.remove(l);
        }
    }

    /**
     * Removes a JCoServerStateChangedListener from the list of listeners.
     * @param l The state changed listener to be removed
     * @see com.sap.conn.jco.server.JCoServerStateChangedListener
     */
    public final void removeServerStateChangedListener( JCoServerStateChangedListener l) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.remove(l);
        }
    }

    // =================================================================================================================

    protected void checkProperties(Properties aServerProperties) throws JCoException {
        String value = aServerProperties.getProperty("jco.server.connection_count");
        if (value != null) {
            int count = -1;
            try {
                count = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new JCoException(101, "connection count (jco.server.connection_count) is not a number [" + value + ']');
            }
            // This check uses the same range that checkConnectionCount(int) enforces when the
            // count is applied.
            if(count < 1 || count > 100) {
                throw new JCoException(101, "invalid connection count (jco.server.connection_count) " + count + ". Valid range is [1..100], recommended value is 2");
            }
        }
    }

    // =================================================================================================================
    /**
     * Checks runtime configuration before server startup.
     * @throws JCoRuntimeException if server configuration is inappropriate
     */
    private final void checkRuntimeConfiguration() throws JCoRuntimeException {
        // recheck consistency of the runtime configuration
        StringBuilder error = new StringBuilder();

        // Exactly one of the two factory interfaces must be implemented, because the type decides
        // how calls are dispatched.
        if(callHandlerFactory == null) {
            error.append("call handler factory is null");
        } else if(!(callHandlerFactory instanceof JCoServerFunctionHandlerFactory) && !(callHandlerFactory instanceof JCoServerRequestHandlerFactory)) {
            error.append("Unsupported type of call handler factory: ").append(callHandlerFactory.getClass().getName()).append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
        } else if (callHandlerFactory instanceof JCoServerFunctionHandlerFactory && callHandlerFactory instanceof JCoServerRequestHandlerFactory) {
            error.append("Unsupported type of call handler factory: ").append(callHandlerFactory.getClass().getName()).append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");
        }

        if(jcoRepositoryBox == null) {
            if (error.length() > 0) {
                error.append(", ");
            }
            error.append("repository is not defined");
        }

        // The subclass adds its own connection problems to the same buffer, so every configuration
        // problem is reported together in one exception.
        int connectionCount = checkConnectionCount(error);

        if (error.length() > 0) {
            // something went wrong
            error.insert(0, "Unable to start the server due to wrong configuration: ");
            JCoRuntimeException jre = new JCoRuntimeException(101, error.toString());
            if(Trace.isOn(4)) {
                StringBuilder trc = new StringBuilder(50);
                trc.append("[JCoAPI] JCoServer.start() on ").append(getServerKey()).append(", connection count ").append(connectionCount);
                trc.append(". ");
                // The trace gets the server key and the connection count in front of the message.
                // The thrown exception was built earlier and keeps the shorter text.
                error.insert(0, trc);
                Trace.fireTrace(4, error.toString());
            }
            throw jre;
        }
    }

    /**
     * Called from {@link #checkRuntimeConfiguration()}.
     * @param error Error buffer for details
     * @return Connection count
     */
    protected abstract int checkConnectionCount(StringBuilder error);

    /**
     * Starts the internal threads of the server.
     * @throws JCoRuntimeException if the configuration is invalid, setup is wrong (missing call handler factory,
     *                             missing repository), the server is already running or a server with the
     *                             same configuration is already running
     */
    public void start() {
        if(Trace.isOn(4, true)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.start() for server configuration " + name + " with key " + getServerKey() + " and connection count " + getConnectionCount());
        }
        // Just in case the client saved the server instance before updating
        if(configurationState != ConfigurationState.VALID) {
            StringBuilder sb = new StringBuilder(150).append("Server configuration ").append(name).append(" was ");
            sb.append(configurationState == ConfigurationState.CHANGED ? "changed. Please get an updated instance of the server from the JCoServerFactory." : "removed. Please check your configuration.");
            final String msg = sb.toString();
            if(Trace.isOn(4, true)) {
                Trace.fireTrace(4, "[JCoAPI] " + msg);
            }
            throw new JCoRuntimeException(181, "JCO_ERROR_SERVER_DATA_INVALID", msg);
        }

        // The state check, setup, duplicate check and worker start all run under the queue lock,
        // so two concurrent start() calls cannot both pass the STOPPED check.
        synchronized(requestQueue) {

            if(getState() != JCoServerState.STOPPED) {
                throw new JCoRuntimeException(136, "JCoServer " + name + " is currently running. Current server state is " + getState().toString());
            }

            // initializeServer runs before the configuration check, so the subclass can finish its
            // setup that checkConnectionCount depends on.
            initializeServer();

            checkRuntimeConfiguration();

            // A group key that is already registered means another server with the same
            // configuration is running. Starting this one would compete for the same registration.
            String serverKey = IServerManager.computeGroupKey(getProperties());
            if (serverManager.isAvailable(serverKey)) {
                throw new JCoRuntimeException(106, "A JCoServer with the same configuration [" + serverKey + "] is already running");
            }

            setState(JCoServerState.STARTED);

            // Starting Must happen in synchronized block because the runnables might try to remove themselves after failed start
            start(minWorkerCount);
        }
    }

    protected abstract void initializeServer();

    protected abstract AbstractServerWorker createServerWorkerInstance();

    /**
     * @param aDelta positive number of additional workers to start
     */
    protected final void start(int aDelta) {
        synchronized(requestQueue) { // This can be time-consuming
            // The loop ends early once a stop has begun, so workers are not added while the server
            // is stopping or stopped.
            for (int i = 0; (i < aDelta) && (getState() != JCoServerState.STOPPING) && (getState() != JCoServerState.STOPPED); ++i) {
                final ServerWorkerInternal listener = createServerWorkerInstance();
                // mark the new worker as not stopping
                listener.setStopping(false);
                // The counter and the listener list are updated before the thread starts, because
                // a worker that fails at once removes itself through removeListener and must find
                // itself registered. If the starter throws, both steps are undone here.
                currentWorkerCount++;
                // Adding the first listener registers the server at the manager. See addListener.
                addListener(listener);
                try {
                    runnableStarter.start(listener);
                } catch (Exception ex) {
                    currentWorkerCount--;
                    removeListener(listener);
                    fireServerExceptionOccurred(null, null, ex);
                } catch (Error err) {
                    currentWorkerCount--;
                    removeListener(listener);
                    fireServerErrorOccurred(null, null, err);
                }
            }
        }
    }

    /**
     * Stops the server properly without canceling the running threads with currently processed requests.
     */
    public void stop() {
        if(Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.stop() on [" + getServerKey() + ']');
        }
        synchronized(requestQueue) {
            if(getState() == JCoServerState.STOPPED) {
                throw new JCoRuntimeException(136, "JCoServer " + name + " is already stopped or wasn't started yet");
            }
            if(getState() == JCoServerState.STOPPING) {
                throw new JCoRuntimeException(136, "JCoServer " + name + " is already stopping");
            }
            synchronized(listeners) {
                // wake up all threads and tell them to stop
                stop(currentWorkerCount);
            }
            setState(JCoServerState.STOPPING);
        }
    }

    /**
     * Stops numbers of running worker threads.
     * @param aCount numbers to be stopped
     */
    protected final void stop(int aCount) {
        synchronized(requestQueue) {
            synchronized(listeners) {
                // The search runs from the newest worker backwards and skips workers that are
                // already stopping, so no worker is counted twice. Workers are only flagged here.
                // They are still in the list until they remove themselves.
                int idx = listeners.size();
                while(--idx >= 0 && aCount > 0) {
                    ServerWorkerInternal listener = listeners.get(idx);
                    if(!listener.isStopping()) {
                        listener.setStopping(true);
                        aCount--;
                        // The current worker count drops as soon as a worker is flagged, so
                        // adjustWorkers counts only workers that will keep running.
                        currentWorkerCount--;
                    }
                }
            }
            // should wake up ALL threads
            requestQueue.notifyAll();
        }
    }

    protected final int computeConnectionDelta(Collection<? extends AbstractConnection> connections, int connectionCount) {
        int stateful;
        int currentConnectionSize;
        synchronized(connections) {
        	stateful = getNumStatefulConnections(connections);
        	currentConnectionSize = connections.size();
        }
        // Stateful connections, those with a session ID, are left out because they are bound to a
        // session and cannot take new requests. Example: connectionCount 2, 5 connections of which
        // 4 are stateful, gives delta 2 - (5 - 4) = 1, so one more connection is wanted.
        int delta = connectionCount - (currentConnectionSize - stateful);
        int maxConnectionCount = getMaxConnectionCount();
        // The maximum only caps growth. A negative delta, which means surplus stateless
        // connections, is returned unchanged, and a maximum of 0 means no cap.
        if (maxConnectionCount > 0 && delta > 0) {
            // Example: maximum 6, 5 current connections and a wanted delta of 3 gives 6 - 5 = 1,
            // so only one connection is opened.
            int possibleMaxDelta = maxConnectionCount - currentConnectionSize;
            if (delta > possibleMaxDelta) {
        	    return possibleMaxDelta;
            }
        }
        return delta;
    }

    /**
     * Get number of stateful connections in the given collection.
     */
    protected int getNumStatefulConnections(Collection<? extends AbstractConnection> aConnections) {
        int stateful = 0;
        Iterator<? extends AbstractConnection> it = aConnections.iterator();
        while (it.hasNext()) {
            AbstractConnection conn= it.next();
            // session id set
            if (conn.getSessionId() != null) {
                stateful++;
            }
         }
        return stateful;
    }

    /**
     * Align numbers of pending requests and worker threads in order to save throughput resources
     * and guarantee attributing the worker threads to the incoming requests.
     */
    protected final void adjustWorkers() {
        synchronized(requestQueue) {
            // by default always min(currentRequests+1, maxWorkerThreads)
            int niceToHave = currentRequestsInProcess - getCurrentWorkerCount() + 1;
            if (niceToHave > 0) {
                //we have to guarantee a worker thread for each request
                int couldBeStarted = getMaxWorkerCount()-getCurrentWorkerCount();
                if(couldBeStarted > niceToHave) {
                    start(niceToHave);
                } else {
                    start(couldBeStarted);
                }
            } else if (niceToHave < 0) {
                // we have to stop not necessary running worker threads
                if(getCurrentWorkerCount()+niceToHave < getMinWorkerCount()) {
                    // make sure the min thread number is running
                    if(getCurrentWorkerCount() > getMinWorkerCount()) {
                        stop(getCurrentWorkerCount()-getMinWorkerCount());
                    }
                } else {
                    stop(-niceToHave);
                }
            }
        }
    }

    /**
     * @see com.sap.conn.jco.JCoServer#setMaxConnectionCount(int)
     */
    public final void setMaxConnectionCount(int thePeak) {
        // A maximum below the current connection count is rejected. The connection count must
        // therefore be set first, which updateRunning does.
        checkMaxConnectionCount(thePeak);
        maxConnectionCount = thePeak;
    }

    /** Check max connection count.
     * @param thePeak
     * @exception JCoRuntimeException if thePeak less than connectionCount
     */
    private final void checkMaxConnectionCount(int thePeak) {
        int connectionCount = getConnectionCount();
        if(thePeak < connectionCount) {
            throw new JCoRuntimeException(131,
                    "maximum connection count " + thePeak + " is less than connection count " + connectionCount);
        }
        if(Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMaxConnectionCount(").append(thePeak).append(')').toString());
        }
    }

    /**
     * @see com.sap.conn.jco.JCoServer#getMaxConnectionCount()
     */
    public final int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    /**
     * Sets the number of connections to the gateway.
     *
     * @param aCount The desired number of connections after the next update
     */
    public void setConnectionCount(int aCount) {
        checkConnectionCount(aCount);
        connectionCountInitial = aCount;
        // Setting the connection count also resets the worker pool limits, because they default to
        // the connection count.
        setWorkerCountFromConnectionCount(aCount);
    }

    private final void checkConnectionCount(int aCount) {
        // Valid range is 1 to 100. If a maximum is set (greater than 0), the count must also not
        // exceed it.
        if(aCount < 1 || aCount > 100) {
            throw new JCoRuntimeException(131,
                    "connection count argument value " + aCount  + " is not in the valid range [1..100]; recommended value is 2");
        }
        // check against peak limit
        if (maxConnectionCount > 0 && aCount > maxConnectionCount) {
            throw new JCoRuntimeException(131,
                    "connection count argument value " + aCount + " is greater than maximum connection count " + maxConnectionCount);
        }
        if (Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setConnectionCount(").append(aCount).append(')').toString());
        }
    }

    /**
     * Sets the maximum and minimum number of worker threads from the configuration parameters
     * 'jco.server.worker_thread_count' and 'jco.server.worker_thread_min_count'.
     * Where a parameter is not provided, the value of 'connectionCount' is used.
     *
     * @param aCount The connection count; this value must be between 1 and 100.
     */
    private final void setWorkerCountFromConnectionCount(int aCount) {
        // get worker
        int workerCount = aCount;
        String value = getProperty("jco.server.worker_thread_count");
        if(value != null) {
            // An explicit worker count replaces the connection count as the maximum, and it is
            // also the default for the minimum below.
            workerCount = Integer.parseInt(value);
            setWorkerCount(workerCount);
        } else {
            setWorkerCount(workerCount);
        }
        // check min worker
        int workerCountMin = workerCount;
        value = getProperty("jco.server.worker_thread_min_count");
        // The maximum is always set before the minimum. The order matters because
        // setMinWorkerCount checks against maxWorkerCount. Example: max 10 with no minimum
        // property gives min 10. With minimum property 2, min is 2.
        if(value != null) {
            workerCountMin = Integer.parseInt(value);
            setMinWorkerCount(workerCountMin);
        } else {
            // set minimum to maximum if not provided explicitly
            if(workerCountMin > 0) { // ignore illegal values
                setMinWorkerCount(workerCountMin);
            }
        }
    }

    /**
     * Sets the maximum number of worker threads (configuration parameter 'jco.server.worker_thread_count').
     *
     * @param aWorkerCount The number of workers; this value must be between 1 and 100.
     */
    private final void setWorkerCount(int aWorkerCount) {
        if(aWorkerCount < 1 || aWorkerCount > 100) {
            throw new JCoRuntimeException(131,
                "worker thread count argument value " + aWorkerCount  + " is not in the valid range [1..100]");
        }
        if(Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setWorkerCount(").append(aWorkerCount).append(')').toString());
        }
        maxWorkerCount = aWorkerCount;
        // check min worker consistency
        if(minWorkerCount > maxWorkerCount) {
            minWorkerCount = maxWorkerCount;
        }
    }

    /**
     * Sets the minimum number of worker threads (configuration parameter 'jco.server.worker_thread_min_count').
     *
     * @param aMinimumWorkerCount The number of workers; this value must be between 1 and the maximum number of workers.
     */
    private final void setMinWorkerCount(int aMinimumWorkerCount) {
        String errorMessage = "minimum worker thread count argument value " + aMinimumWorkerCount  + " is not in the valid range between 1 and the maximum worker thread count [1.." + maxWorkerCount + ']';
        // The allowed range depends on the current maximum. The message is built first so it shows
        // that bound.
        if(aMinimumWorkerCount < 1 || aMinimumWorkerCount > maxWorkerCount) {
            throw new JCoRuntimeException(131, errorMessage);
        }
        if(Trace.isOn(8)) {
            Trace.fireTrace(8, new StringBuilder("[JCoAPI] JCoServer.setMinWorkerCount(").append(aMinimumWorkerCount).append(')').toString());
        }
        minWorkerCount = aMinimumWorkerCount;
    }

	// =================================================================================================================

	/**
     * Traces the release of the server.
     */
    public final void release() {
        if(Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] JCoServer.release() on [" + getServerKey() + ']');
        }
    }

    // =================================================================================================================

    /**
     * @see com.sap.conn.jco.JCoServer#getProperties()
     */
    public final Properties getProperties() {
        return properties;
    }

    /**
     * @see com.sap.conn.jco.JCoServer#getTrace()
     */
    public final boolean getTrace() {
        String value = getProperty("jco.server.trace");
        return value != null && value.equals("1");
    }

    /**
     * @see com.sap.conn.jco.JCoServer#setTrace(boolean)
     */
    public final void setTrace(boolean value) throws JCoException {
        if(Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoAPI] JCoServer.setTrace(" + value + "), current state " + getTrace());
        }
        if(getTrace() != value) {
            // set new trace value on properties and initialize server
            properties.setProperty("jco.server.trace", value == true ? "1" : "0");
            initialize(properties);
        }
    }

    // =================================================================================================================

    /**
     * Adds the connection to the request queue.
     *
     * @param aConnection Server connection handle to use
     */

    public final void dispatch(AbstractServerConnection aConnection) {
        if(Trace.isOn(16)) {
        	// The duplicate check costs a scan of the queue, so it runs only when tracing is on.
        	// The connection is queued either way.
        	if (requestQueue.contains(aConnection)) {
	            Trace.fireTrace(
	                16,
	                new StringBuilder(150).append("[JCoAPI] ERROR: Connection handle [")
	                      .append(aConnection.getConnectionId()).append('/')
	                      .append(aConnection.getConversationID())
	                      .append("] passed from the dispatcher to be added in the queue has already been added previously!")
	                      .toString());
           }
        }
        requestQueue.addRequest(aConnection);
    }

    // =================================================================================================================

    /**
     * Releases the server at the server manager and sets it to STOPPED once no workers are left.
     */
    public final void releaseAndSetToStopped() {
        synchronized(requestQueue) {
            synchronized(listeners) {
                // The server is released and set to STOPPED only when no worker is left. Callers
                // with workers still registered get no effect.
                if(listeners.size() == 0) {
                    serverManager.releaseServer(this);
                    setState(JCoServerState.STOPPED);
                }
            }
        }
    }

    // =================================================================================================================

    final void processQueuedRequests() {
        requestQueue.processQueuedRequest();
    }

    // =================================================================================================================

    final boolean isAuthorized(String aSystemId) {
        return accessParams.isSystemIdAllowed(aSystemId);
    }

    // =================================================================================================================

    public final JCoServerState getState() {
        return state;
    }

    // =================================================================================================================

    final boolean isAuthorized(byte[] aSncPartnerName) {
        return accessParams.isSncPartnerAllowed(aSncPartnerName);
    }

    // =================================================================================================================

    /**
     * @see com.sap.conn.jco.JCoServer#getMonitor()
     */
    public final JCoServerMonitor getMonitor() {
        // The monitor is created lazily, once, under this object's lock.
        synchronized(this) {
            if(monitor == null) {
                monitor = new ServerMonitor();
            }
        }
        return monitor;
    }

    /**
     * Returns the tenant context of this server.
     */
    public final TenantContext getTenantContext() {
        return context;
    }

    /**
     * Returns the tenant of this server or <code>null</code> for the default context.
     */
    public final String getTenant() {
        // The default tenant is reported as null instead of its name.
        return JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context) ? null : context.getTenant();
    }    

    // =================================================================================================================
    /**
     * Fire a server exception to all listeners.
     *
     * @param exception An exception representing the problem occured during the server operation
     */
    public final void fireServerExceptionOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Exception exception) {
        // The size is read without the lock as a quick exit. The loop itself runs under the lock,
        // so adding or removing listeners waits until the event has been delivered.
        if ( serverExceptionListeners.size() > 0) {
            synchronized (serverExceptionListeners) {
                String connID = null;
                JCoServerContext context = null;
                try {
	                // Reading the ID of a closed connection can throw IllegalStateException. The
	                // event is then sent with a null ID instead of being dropped.
	                connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
	                context = worker != null ? worker.getContext() : null;
                } catch (IllegalStateException e) {
                    // connection already closed
                }
                catch (Throwable noCritical) {
                	// must not happen, but message listener should not cancel the server
	                Trace.fireTraceCritical("Error in JCoServer.fireServerExceptionOccurred()", noCritical);
                }
                for (int i = 0; i < serverExceptionListeners.size(); ++i) {
                    JCoServerExceptionListener listener = serverExceptionListeners.get(i);
                    try {
                        // A listener that throws is only traced. The remaining listeners are still
                        // called and the server keeps running.
                        listener.serverExceptionOccurred(this, connID, context, exception);
                    } catch (Throwable noCritical) {
                        // must not happen, but message listener should not cancel the server
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverExceptionOccurred()", noCritical);
                    }
                }
            }
        }
    }

    // =================================================================================================================
    /**
     * Fire a server error to all listeners.
     *
     * @param error An error representing the problem occured during the server operation
     */
    public final void fireServerErrorOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Error error) {
        if ( serverErrorListeners.size() > 0) {
            synchronized (serverErrorListeners) {
                String connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
                for (int i = 0; i < serverErrorListeners.size(); ++i) {
                    JCoServerErrorListener listener = serverErrorListeners.get(i);
                    try {
                        // Unlike exception events, here a failure to read the connection ID is not
                        // caught before the loop.
                        listener.serverErrorOccurred(this, connID, worker != null ? worker.getContext() : null, error);
                    } catch (Throwable noCritical) {
                        // must not happen, but message listener should not cancel the server
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverErrorOccurred()", noCritical);
                    }
                }
            }
        }

    }

    // =================================================================================================================
    /**
     * Fire a state change to all listeners
     *
     * @param oldState the old server state
     * @param newState the new server state
     */
    private final void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState) {
        // The outer catch keeps a failing listener list from breaking setState, which calls this
        // method while holding stateMutex.
        try {
            if ( serverStateChangedListeners.size() > 0) {
                synchronized (serverStateChangedListeners) {
                    for (int i = 0; i < serverStateChangedListeners.size(); ++i) {
                        JCoServerStateChangedListener listener = serverStateChangedListeners.get(i);
                        try {
                            listener.serverStateChangeOccurred(this, oldState, newState);
                        } catch (Throwable noCritical) {
                            // must not happen, but message listener should not cancel the server
                            Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverStateChangeOccurred()", noCritical);
                        }
                    }
                }
            }
        } catch (Throwable noCritical) {
            // must not happen, but message listener should not cancel the server
            Trace.fireTraceCritical("Error in JCoServer.fireServerStateChangeOccurred()", noCritical);
        }
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#getCallHandlerFactory()
     */
    public final JCoServerCallHandlerFactory getCallHandlerFactory() {
        return callHandlerFactory;
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#getServerThreadStarter()
     */
    public final JCoServerThreadStarter getServerThreadStarter() {
        return runnableStarter;
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#getSecurityHandler()
     */
    public final JCoServerSecurityHandler getSecurityHandler() {
        return securityHandler;
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#setCallHandlerFactory(com.sap.conn.jco.server.JCoServerCallHandlerFactory)
     */
    public final void setCallHandlerFactory(JCoServerCallHandlerFactory aCallHandlerFactory) {
        this.callHandlerFactory = aCallHandlerFactory;
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#setRepository(com.sap.conn.jco.JCoDestination)
     */
    public final void setRepository(JCoDestination aDestination) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox(aDestination);
        else
            jcoRepositoryBox.setRepository(aDestination);
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#setRepository(com.sap.conn.jco.JCoRepository)
     */
    public final void setRepository(JCoRepository aRepository) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox(aRepository);
        else
            jcoRepositoryBox.setRepository(aRepository);
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#setRepository(java.lang.String, java.lang.String, com.sap.conn.jco.JCoDestination)
     */
    public final void setRepository(String aSID, String aClient, JCoDestination aDestination) throws JCoRuntimeException {
        if (aSID != null)  aSID = aSID.trim();
        // The SID is checked after trimming and must be exactly 3 characters. The client, if
        // given, must be exactly 3 digits. Example: SID "ABC" and client "100" give the key
        // "ABC(100)". A null client gives the key "ABC", which applies to every client of that
        // system.
        if (aSID == null || aSID.length() != 3)
            throw new JCoRuntimeException(101, // Treat SID format issues as configuration problem
                "Illegal SID \"" + aSID + "\" encountered in JCoServer.setRepository(sid, client, destination). SID must consist of exactly 3 characters.");
        if (aClient != null) {
            aClient = aClient.trim();
            if (aClient.length() != 3 || !Character.isDigit(aClient.charAt(0)) || !Character.isDigit(aClient.charAt(1)) || !Character.isDigit(aClient.charAt(2)))
                throw new JCoRuntimeException(101, // Treat client format issues as configuration problem
                    "Illegal client \"" + aClient + "\" encountered in JCoServer.setRepository(sid, client, destination). Client must consist of exactly 3 digits.");
        }

        String key = (aClient == null) ? aSID : new StringBuilder(8).append(aSID).append('(').append(aClient).append(')').toString();
        setRepositoryMappingRule(key, aDestination);
    }

    // =================================================================================================================
    /**
     * @see com.sap.conn.jco.JCoServer#setRepository(java.lang.String, java.lang.String, com.sap.conn.jco.JCoRepository)
     */
    public final void setRepository(String aSID, String aClient, JCoRepository aRepository) throws JCoRuntimeException {
        if (aSID != null)  aSID = aSID.trim();
        // The same key format is used as in the destination overload, so the repository lookup in
        // getRepository(ctx) finds either kind.
        if (aSID == null || aSID.length() != 3)
            throw new JCoRuntimeException(101, // Treat SID format issues as configuration problem
                "Illegal SID \"" + aSID + "\" encountered in JCoServer.setRepository(sid, client, repository). SID must consist of exactly 3 characters.");
        if (aClient != null) {
            aClient = aClient.trim();
            if (aClient.length() != 3 || !Character.isDigit(aClient.charAt(0)) || !Character.isDigit(aClient.charAt(1)) || !Character.isDigit(aClient.charAt(2)))
                throw new JCoRuntimeException(101, // Treat client format issues as configuration problem
                    "Illegal client \"" + aClient + "\" encountered in JCoServer.setRepository(sid, client, repository). Client must consist of exactly 3 digits.");
        }

        String key = (aClient == null) ? aSID : new StringBuilder(8).append(aSID).append('(').append(aClient).append(')').toString();
        setRepositoryMappingRule(key, aRepository);
    }

    // =================================================================================================================
    /**
     * Sets a repository destination for the JCoServer instance under the given key.
     * <p>
     * The key is a system ID, optionally followed by a client in parentheses, e.g. <code>SID(100)</code>.
     * A <code>null</code> key sets the default repository.
     * Passing <code>null</code> as the destination removes the mapping rule for the <code>key</code> passed.
     *
     * @param key Sets the key to select destination under
     * @param destination The client (destination) for mapping
     * @exception JCoRuntimeException if a mapping rule to be removed was not defined
     */
    private final void setRepositoryMappingRule(String key, JCoDestination destination) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox();
        jcoRepositoryBox.setRepository(key, destination);
    }

    // =================================================================================================================
    /**
     * Sets a repository for the JCoServer instance under the given key.
     * <p>
     * The key is a system ID, optionally followed by a client in parentheses, e.g. <code>SID(100)</code>.
     * A <code>null</code> key sets the default repository.
     * Passing <code>null</code> as the repository removes the mapping rule for the <code>key</code> passed.
     *
     * @param key Sets the key to select repository under
     * @param repository The repository for mapping
     * @exception JCoRuntimeException if a mapping rule to be removed was not defined
     */
    private final void setRepositoryMappingRule(String key, JCoRepository repository) {
        if (jcoRepositoryBox == null)
            jcoRepositoryBox = new DefaultJCoRepositoryMapBox();
        jcoRepositoryBox.setRepository(key, repository);
    }

    /**
     * @see com.sap.conn.jco.JCoServer#getRepository()
     */
    public final JCoRepository getRepository() {
        // This throws NullPointerException if no repository was ever set. start() rejects that
        // case through checkRuntimeConfiguration.
        return jcoRepositoryBox.getRepository();
    }

    // =================================================================================================================
    /**
     * Get the repository for the supplied context.
     *
     * @param aCallContext The context base to be used as discriminator for the repository.
     * @return the repository to be used for the particular context
     * @see com.sap.conn.jco.server.JCoServerCallHandler
     */
    public final JCoRepository getRepository(JCoServerContextInfo aCallContext) {
        return jcoRepositoryBox.getRepository(aCallContext);
    }

    /**
     * @see com.sap.conn.jco.JCoServer#setServerThreadStarter(com.sap.conn.jco.server.JCoServerThreadStarter)
     */
    public final void setServerThreadStarter(JCoServerThreadStarter aRunnableStarter) {
        this.runnableStarter = aRunnableStarter;
    }

    /**
     * Set the security handler for this server (optional). 
     * Note, the handler must be set before the server is started.
     * @see JCoServerSecurityHandler
     * @throws IllegalStateException if the server is not stopped
     */
    public final void setSecurityHandler(JCoServerSecurityHandler aSecurityHandler) {
        // The security handler can only be changed while the server is stopped, so running workers
        // never see it change.
        if (getState() == JCoServerState.STOPPED)
            securityHandler = aSecurityHandler;
        else
            throw new IllegalStateException("The server's security handler must not be changed once the server is started");
    }

    /**
     * @see com.sap.conn.jco.JCoServer#getTIDHandler()
     */
    public final JCoServerTIDHandler getTIDHandler() {
        return tidHandler;
    }

    /**
     * @see com.sap.conn.jco.JCoServer#setTIDHandler(com.sap.conn.jco.server.JCoServerTIDHandler)
     */
    public final void setTIDHandler(JCoServerTIDHandler handler) {
        tidHandler = handler;
    }

    /**
     * @see com.sap.conn.jco.JCoServer#getUnitIDHandler()
     */
    public final JCoServerUnitIDHandler getUnitIDHandler() {
        return unitIDHandler;
    }

    /**
     * @see com.sap.conn.jco.JCoServer#setUnitIDHandler(com.sap.conn.jco.server.JCoServerUnitIDHandler)
     */
    public final void setUnitIDHandler(JCoServerUnitIDHandler handler) {
        unitIDHandler = handler;
    }

    /**
     * @see com.sap.conn.jco.JCoServer#getThroughput
     */
    public final DefaultThroughput getThroughput() {
        return throughput;
    }

    /**
     * @see com.sap.conn.jco.JCoServer#removeThroughput
     */
    public final void removeThroughput() {
        setThroughput((JCoThroughput)null);
    }

    /**
     * @see com.sap.conn.jco.JCoServer#setThroughput
     */
    public void setThroughput(JCoThroughput theThroughput) {
        if (theThroughput == null) {
            throughput = null;
        } else {
            // Only the runtime's own throughput class is accepted, because the server casts to it
            // to record data.
            if (! (theThroughput instanceof DefaultThroughput)) {
                throw new JCoRuntimeException(131,
                    "Illegal instance passed to setThroughput - use JCo.createThroughput()");
            }
            throughput = (DefaultThroughput)theThroughput;
        }
    }

    // =================================================================================================================

    private final void installAccessControl() throws JCoException {
        // Access control is installed only after initialize has built accessParams. Before that,
        // the call does nothing.
        if (accessParams != null) {
        	accessParams.installAccessControl(getProperties());
        }
    }

    // =================================================================================================================

    //my own monitor
    private final class ServerMonitor implements JCoServerMonitor {

        /** Constructor. */
        public ServerMonitor() {
            // empty
        }

        public String getServerName() {
            return AbstractServer.this.getServerName();
        }

        public int getStatelessConnectionCount() {
            return AbstractServer.this.getCurrentConnectionCountStateless();
        }

        public int getCurrentConnectionCount() {
            return AbstractServer.this.getCurrentConnectionCount();
        }

        public int getUsedServerThreadCount() {
            return AbstractServer.this.getRequestQueue().getUsedThreadCount();
        }

        public int getServerThreadCount() {
            return AbstractServer.this.getServeRunnableCount();
        }

        public int getCurrentServerThreadCount() {
            return AbstractServer.this.getCurrentServerRunnableCount();
        }

        public int getMaximumUsedServerThreadCount() {
            return AbstractServer.this.getMaxUsedServerRunnableCount();
        }

        public int getMaximumQueuedServerRequestsCount() {
            return AbstractServer.this.getMaxQueuedRequestsCount();
        }

        public List<? extends JCoConnectionData> getConnectionsData() {
            List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
            AbstractServer.this.getMonitoredData(monitoredData);
            return monitoredData;
        }

        public JCoServerState getState() {
            return AbstractServer.this.getState();
        }

    }

    // =============================================================================================================
    /**
     * Here, the client can get requests from the Dispatcher
     * If no request is available, the requesting thread will wait.
     */
    private static final class DefaultRequestQueue implements ServerRequestQueue {

        /** wrapped list with requests */
        private List<AbstractServerConnection> queue = new LinkedList<AbstractServerConnection>();

        /** maximum number of queued requests */
        private int maxQueuedRequests = 0;

        /** maximum number of threads which worked at the same time */
        private int maxUsedThreadCount = 0;

        /** current working threads count */
        private int usedThreadCount = 0;

        /** Constructor. */
        public DefaultRequestQueue() {
            // empty
        }

       /** Get max queued requests.
         * @return maxQueuedRequests;
         */
        private int getMaxQueuedRequestsCount() {
            return maxQueuedRequests;
        }

        public boolean contains(AbstractServerConnection conn) {
        	synchronized (this) {
        		return queue.contains(conn);
        	}
        }

        /** Get max working threads.
         * @return maxUsedThreadCount;
         */
        private int getMaxWorkingThreadsCount() {
            return maxUsedThreadCount;
        }

        /** Add request to the queue.
         * @param connRequest Connection to be proceeded
         */
        public void addRequest(AbstractServerConnection connRequest) {
            synchronized (this) {
                queue.add(connRequest);

                if (queue.size() > maxQueuedRequests) {
                    maxQueuedRequests = queue.size();
                }
                // Each request wakes one waiting worker.
                notify();
            }
        }

        /**
         * Processes all queued requests by waking up one waiting thread per queued request.
         */
        private void processQueuedRequest() {
            synchronized(this) {
                int i = queue.size();
                // One notify() is sent per queued request, so there are as many wake-ups as there
                // are requests waiting.
                while(--i >= 0) {
                    notify();
                }
            }
        }

        /** Get request from the queue.
         * set thread to wait if queue is empty
         * @return AbstractServerConnection or null
         */
        public AbstractServerConnection getRequest() {
            synchronized (this) {
                if (queue.size() > 0) {
                    AbstractServerConnection connRequestHandle =  queue.remove(0);

                    // Counting a thread as used starts when it takes a request. requestFinished()
                    // must be called once per non-null result, or the used count keeps growing.
                    usedThreadCount++;
                    if (usedThreadCount > maxUsedThreadCount) {
                        maxUsedThreadCount = usedThreadCount;
                    }
                    return connRequestHandle;
                }
                else {
                    try {
                        // A worker that finds the queue empty waits and then returns null, even
                        // after a real wake-up, so callers must loop and call again. An interrupt
                        // is swallowed and also gives null.
                        wait();
                    } catch ( InterruptedException ex) {
                    }

                    return null;
                }
            }
        }

        /**
         * Remove a request from the queue.
         * @see java.util.List#remove(int)
         */
        private AbstractServerConnection remove(int idx) {
            synchronized(this) {
                return (AbstractServerConnection)queue.remove(idx);
            }
        }

        /**
         * Returns the current number of requests in the queue.
         * @return the number of requests queued
         * @see java.util.List#size()
         */
        private int size() {
            // This is read without the queue lock. Callers such as destroy() hold the lock
            // themselves.
            return queue.size();
        }

        /** Release queuing request thread.
         */
        public void requestFinished() {
            synchronized (this) {
                usedThreadCount--;
            }
        }

        public int getUsedThreadCount() {
            return usedThreadCount;
        }
    }

    private static final class DefaultJCoRepositoryMapBox implements JCoRepositoryMapBox {

        /**
         * Additional repository reference
         */
        private static final class JCoRepositoryReference {

            /**
             * Destination.
             */
            private JCoDestination dest = null;

            /**
             * Repository.
             */
            private JCoRepository repo = null;

            /**
             * String representation
             */
            private String tostring = null;

            /** Constructor.
             *
             * @param destination destination
             */
            private JCoRepositoryReference(JCoDestination destination) {
                set(destination);
            }

            /** Constructor.
             *
             * @param repository repository
             */
            private JCoRepositoryReference(JCoRepository repository) {
                set(repository);
            }

            /**
             * Returns destination.
             *
             * @return destination
             */
            private JCoDestination getDestination() {
                return dest;
            }

            /**
             * Returns repository.
             *
             * If representation is destination, and currently no repository is bound,
             * then repository is bound.
             *
             * @return repository
             */
            private JCoRepository getRepository() {

                if (dest != null) { // destination
                    // An invalid destination is looked up again by name, and any bound repository
                    // is dropped so it is fetched again from the new destination.
                    if (!dest.isValid()) {
                        // destination is not valid, refresh it
                        if (repo != null) { // repository is bound
                            repo = null;
                            tostring = null;
                        }
                        try {
                            final JCoDestination newDest = JCoDestinationManager.getDestination(dest.getDestinationName());
                            if (newDest == null) {
                                // A refresh that finds no destination is a runtime error, so the
                                // call that needed the repository fails instead of using a stale
                                // one.
                                throw new JCoRuntimeException(106, new StringBuilder(40 + toString().length()).
                                        append("Failed to refresh repository reference ").append(toString()).toString());
                            }
                            dest = newDest;
                        } catch (JCoException jex) {
                            throw new JCoRuntimeException(
                                    jex.getGroup(), jex.getKey(), new StringBuilder(40 + toString().length()).
                                    append("Failed to refresh repository reference ").append(toString()).toString(),
                                    jex);
                        }
                    }
                    if (repo != null) { // repository is bound
                        return repo;
                    }
                    // resolve repository from destination
                    try { // establish connection and get repository
                        // The repository is resolved on first use and then cached until the
                        // destination becomes invalid or is replaced.
                        repo = dest.getRepository();
                        if (repo == null) {
                            throw new JCoRuntimeException(106, new StringBuilder(40 + toString().length()).
                                append("Failed to resolve repository reference ").append(toString()).toString());
                        }
                        // The string form is reset so that toString() shows the resolved
                        // repository with the '>' prefix instead of the destination with '@'.
                        tostring = null;
                    } catch (JCoException jex) {
                        throw new JCoRuntimeException(
                            jex.getGroup(), jex.getKey(), new StringBuilder(40 + toString().length()).
                            append("Failed to resolve repository reference ").append(toString()).toString(),
                            jex);
                    }

                }
                return repo;
            }

            /** Sets destination
             *
             * @param destination destination
             */
            private final void set(JCoDestination destination) {
                dest = destination;
                repo = null;
                // The prefix shows the kind of reference: '@' for a destination not yet resolved,
                // '>' for a destination with a resolved repository, '=' for a fixed repository.
                // Example: destination "DEV" becomes "@DEV".
                tostring = dest != null ? new StringBuilder(dest.getDestinationName().length() + 1).append('@').append(dest.getDestinationName()).toString() : "null";
            }

            /** Sets repository.
             *
             * @param repository repository
             */
            private final void set(JCoRepository repository) {
                dest = null;
                repo = repository;
                tostring = repo != null ? new StringBuilder(repo.getName().length() + 1).append('=').append(repo.getName()).toString() : "null";
            }

            /**
             * String representation.
             * @return string representation
             */
            public String toString() {
                if (tostring == null) {
                    if (dest != null) {
                        if (repo != null) {
                            String name = repo.getName();
                            tostring = new StringBuilder(name.length() + 1).append('>').append(name).toString();
                        }
                        else {
                            String name = dest.getDestinationName();
                            tostring = new StringBuilder(name.length() + 1).append('@').append(name).toString();
                        }
                    }
                    else if (repo != null) {
                        String name = repo.getName();
                        tostring = new StringBuilder(name.length() + 1).append('=').append(name).toString();
                    }
                    else {
                        tostring = "null";
                    }
                }
                return tostring;
            }
        }

        /** Default repository.
         *
         */
        private JCoRepositoryReference defaultRepoRef;

        /** Mapped repositories.
         *
         */
        private Map<String, JCoRepositoryReference> map;

        /** Constructor.
         *
         */
        private DefaultJCoRepositoryMapBox() {
            // empty
        }

        /** Constructor.
         *
         * @param destination Sets default repository.
         */
        private DefaultJCoRepositoryMapBox(JCoDestination destination) {
            setRepository(destination);
        }

        /** Constructor.
         *
         * @param repository Sets default repository.
         */
        private DefaultJCoRepositoryMapBox(JCoRepository repository) {
            setRepository(repository);
        }

        /**
         * Resolves the current default and mapping rules
         * @return a map containing all destinations indexed by the system+client combination.
         */
        public Map<String, JCoDestination> getDestinationMap() {
        	// The capacity is four times the number of entries, which keeps the map from growing
        	// while it is filled.
        	Map<String, JCoDestination> destinations = new HashMap<String, JCoDestination>(size() * 4);
        	// add the default (under key 'null') first (if exists)
        	JCoDestination dest = null;
        	if (defaultRepoRef != null) {
        		dest = defaultRepoRef.getDestination();
        		if (dest != null) {
        			// The default destination is stored under the null key. HashMap allows this.
        			// Fixed repositories have no destination and are left out.
        			destinations.put(null, dest);
        		}
        	}
        	if (map != null) {
        		for (Map.Entry<String, JCoRepositoryReference> entry : map.entrySet()) {
        			String key  = entry.getKey();
        			dest = map.get(key).getDestination();
        			if (dest != null) { // a destination, not a repository
        				destinations.put(key, dest);
        			}
        		}
        	}
        	return destinations;
        }

        /**
         * @see com.sap.conn.jco.rt.JCoRepositoryMapBox#getRepository()
         */
        private JCoRepository getRepository() {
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
         * @see com.sap.conn.jco.rt.JCoRepositoryMapBox#getRepository(JCoServerContextInfo)
         */
        private JCoRepository getRepository(JCoServerContextInfo ctx) {
            if (ctx == null) {
                return getRepository();
            } else {
                String sid = null;
                String client = null;
                if (map != null) { // try to resolve repository for system SID and client
                    sid = ctx.getConnectionAttributes().getSystemID();
                    if (sid == null) {
                        // Missing values are replaced with placeholders, so a caller with no SID
                        // is matched under "EXTERN" and a caller with no client only by SID.
                        sid = "EXTERN"; // no sid -> external
                    }
                    client = ctx.getConnectionAttributes().getClient();
                    if (client == null) {
                        client = "***"; // no client
                    }

                    // 1st: try exact match with client
                    JCoRepositoryReference repoRef = map.get(new StringBuilder(11).append(sid).append('(').append(client).append(')').toString());
                    if (repoRef != null) {
                        if (Trace.isOn(16)) {
                            String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
                            Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " and client " + client + " for the call from " + callFrom);
                        }
                        return repoRef.getRepository();
                    }

                    // 2nd: try match with SID
                    repoRef = map.get(sid);
                    if (repoRef != null) {
                        if (Trace.isOn(16)) {
                            String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
                            Trace.fireTrace(16, "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " for the call from " + callFrom);
                        }
                        return repoRef.getRepository();
                    }
                }

                // 3rd: use default repository
                if (defaultRepoRef != null) {
                    if (Trace.isOn(16)) {
                        // sid is still null here when no mapping rules exist, so it is read only
                        // for the trace text.
                        if (sid == null) {
                            sid = ctx.getConnectionAttributes().getSystemID();
                            if (sid == null) {
                                sid = "EXTERN"; // no sid -> external
                            }
                            client = ctx.getConnectionAttributes().getClient();
                            if (client == null) {
                                client = "***"; // no client
                            }
                        }
                        String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
                        Trace.fireTrace(16, "[JCoAPI] Using default repository reference " + defaultRepoRef + " for the call from " + callFrom);
                    }
                    return defaultRepoRef.getRepository();
                }

                // 4th: ERROR: no match is possible for the given configuration
                if (sid == null) {
                    sid = ctx.getConnectionAttributes().getSystemID();
                    if (sid == null) {
                        sid = "EXTERN"; // no sid -> external
                    }
                    client = ctx.getConnectionAttributes().getClient();
                    if (client == null) {
                        client = "***"; // no client
                    }
                }
                String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
                String error = "No repository reference found for the call from " + callFrom + " in " + mapToString();
                if (Trace.isOn(2)) {
                    Trace.fireTrace(2, new StringBuilder(error.length() + 9).append("[JCoAPI] ").append(error).toString());
                }
                // A call with no matching rule and no default fails with a configuration error
                // that lists the whole map.
                throw new JCoRuntimeException(101, error);
            }
        }

        /**
         * Sets default repository.
         *
         * @param destination Sets default repository.
         */
        private final void setRepository(JCoDestination destination) {
            if (destination == null) {
                defaultRepoRef = null;
            }
            else if (defaultRepoRef == null) {
                defaultRepoRef = new JCoRepositoryReference(destination);
            }
            else {
                defaultRepoRef.set(destination);
            }
        }

        /**
         * Sets default repository.
         *
         * @param repository Sets default repository.
         */
        private final void setRepository(JCoRepository repository) {
            if (repository == null) {
                defaultRepoRef = null;
            }
            else if (defaultRepoRef == null) {
                defaultRepoRef = new JCoRepositoryReference(repository);
            }
            else {
                defaultRepoRef.set(repository);
            }
        }

        /**
         * Sets mapped destination.
         *
         * @param key Map key (SID or SID and Client material). Null sets to default.
         */
        private void setRepository(String key, JCoDestination destination) throws JCoRuntimeException {
            if (key == null) {
                setRepository(destination);
                return;
            }
            if (destination == null) { // remove destination
                // Removing a key that is not mapped throws. When the last entry is removed, the
                // map goes back to null, so a null map means no rules.
                final JCoRepositoryReference removed = (map != null ? map.remove(key) : null);
                if (removed == null) {
                    throw new JCoRuntimeException(101,
                        "Removal of repository reference for key " + key + " failed because it was not defined before in " + mapToString());
                }
                if (map.isEmpty()) {
                    map = null;
                }
            } else if (map == null) { // create map
                // Hashtable rejects null keys. This is fine here because a null key is handled
                // above as the default.
                map = new Hashtable<String, JCoRepositoryReference>(11);
                map.put(key, new JCoRepositoryReference(destination));
            } else {
                // Mapping the same key again replaces the old reference. This is traced, not
                // rejected.
                JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(destination));
                if (removed != null) {
                    if (Trace.isOn(4)) {
                        Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed + " was replaced by destination " +
                            destination.getDestinationName() + " for system " + key, true);
                    }
                }
            }
        }

        /**
         * Sets mapped repository.
         *
         * @param key Map key (SID or SID and Client material). Null sets to default.
         */
        private void setRepository(String key, JCoRepository repository) throws JCoRuntimeException {
            if (key == null) {
                setRepository(repository);
                return;
            }
            if (repository == null) { // remove repository
                final JCoRepositoryReference removed = (map != null ? map.remove(key) : null);
                if (removed == null) {
                    throw new JCoRuntimeException(101,
                        "Removal of repository reference for key " + key + " failed because it was not defined before in " + mapToString());
                }
                if (map.isEmpty()) {
                    map = null;
                }
            } else if (map == null) { // create map
                map = new Hashtable<String, JCoRepositoryReference>(11);
                map.put(key, new JCoRepositoryReference(repository));
            } else {
                JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(repository));
                if (removed != null) {
                    if (Trace.isOn(4)) {
                        Trace.fireTrace(4, "[JCoAPI] Repository reference " + removed + " was replaced by repository " +
                                repository.getName() + " for system " + key, true);
                    }
                }
            }
        }

        /**
         * Returns number of defined repositories.
         *
         * @return numnber of defined repositories
         */
        private int size() {
            return (defaultRepoRef == null ? 0 : 1) + (map == null ? 0 : map.size());
        }

        /**
         * Returns string representation of mapped repositories.
         *
         * @return string representation of mapped repositories
         */
        private String mapToString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append("mapped repositories: { ");
            boolean first = true;
            if (defaultRepoRef != null) {
                first = false;
                sb.append("%%DEFAULT=").append(defaultRepoRef);
            }
            if (map != null) {
                for (Map.Entry<String, JCoRepositoryReference> entry : map.entrySet()) {
                    String key  = entry.getKey();
                    if (first) {
                        first = false;
                    }
                    else {
                        sb.append(", ");
                    }
                    sb.append(key).append('=').append(map.get(key));
                }
            }
            sb.append(" }");
            return sb.toString();
        }

        /**
         * Returns string representation of this repository box.
         *
         * @return string representation of this repository box
         */
        public String toString() {
            return "JCoRepositoryMapBox for " + mapToString();
        }

    }

    /**
     * Simple parser for repository mapping rules. The current implementation supports rules of the form
     * '&lt;system_key&gt;[,system_key]=&lt;destination&gt; specified either as single line value separated by ';' or as multiline value.
     * Example of a single line value : 'SID1(100)=SAPCM;SID1(200)=SAPDEV'
     * Example of a multiline value   : 'jco.server.repository_map.1', 'SID1(100)=SAPCM' and 'jco.server.repository_map.2', 'SID1(200)=SAPDEV'
     * @see com.sap.conn.jco.server.JCoServerFactory
     */
    public static final class MappingRuleParser {

        private String      currentDestination;
        private String      systems;
        private SortedMap<Integer, String> rules;
        private Iterator<Integer> keyIterator;
        private Integer      currentRuleNumber;
        private String currentRule;

        private MappingRuleParser(SortedMap<Integer, String> theRules) {
            rules = theRules;
            keyIterator = theRules.keySet().iterator();
        }

        /**
         * Returns {@link MappingRuleParser} instance if any mapping rule defined otherwise
         * <code>null</code>.
         * @throws JCoException if the rule is wrong
         */
        public static MappingRuleParser parse(Properties aServerProperties) throws JCoException {
            SortedMap<Integer, String> rules = null;
            boolean singleLineRule = false;
            boolean multiLineRule  = false;

            Iterator<Object> it = aServerProperties.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                // Every key with this prefix counts. Bare "jco.server.repository_map" holds
                // ';'-separated rules, while ".N" keys hold one rule each. The two forms cannot be
                // mixed.
                if (key.startsWith("jco.server.repository_map")) {
                    // we got a mapping rule
                    if (rules == null) {
                        rules = new TreeMap<Integer, String>();
                    }
                    if ("jco.server.repository_map".length() < key.length()) {
                        // check for allowed combination of multi and single line rules
                        if (singleLineRule) {
                            throw new JCoException(101,
                                new StringBuilder().append("Combination of repository mapping rules [").append(key).append("] and [").append("jco.server.repository_map").append("] is not allowed").toString());
                        }
                        multiLineRule = true;
                        // multiline rules
                        if(key.charAt("jco.server.repository_map".length()) == '.') {
                            // get index and sort it accordingly
                            String ruleNumber = key.substring("jco.server.repository_map".length() + 1).trim();
                            try {
                                // The rules are sorted by their number, not by the order of the
                                // properties, so numbering fixes the order in which they are
                                // applied.
                                rules.put(Integer.valueOf(ruleNumber), aServerProperties.getProperty(key));
                            } catch (NumberFormatException nfe) {
                                throw new JCoException(101, "Unable to parse the repository rule [" + key + ']', nfe);
                            }
                        } else {
                            throw new JCoException(101, "Illegal property key " + key + ". Expected jco.server.repository_map.<number>.");
                        }
                    } else {
                        // check for allowed combination of multi and single line rules
                        if (multiLineRule) {
                            throw new JCoException(101,
                                new StringBuilder().append("Combination of repository mapping rules [").append(key).append("] and [").append("jco.server.repository_map").append(".x] is not allowed").toString());
                        }
                        singleLineRule = true;
                        // single line rule
                        StringTokenizer stoken = new StringTokenizer(aServerProperties.getProperty(key), ";");
                        int ruleIdx = 1;
                        while (stoken.hasMoreTokens()) {
                            // Single-line rules are numbered from 1 in order of appearance, so the
                            // gap check in nextRule never fires for them.
                            rules.put(ruleIdx, stoken.nextToken());
                            ruleIdx++;
                        }
                    }
                }
            }
            return (rules != null) ? new MappingRuleParser(rules) : null;
        }

        public final boolean hasNextRule() {
            return keyIterator.hasNext();
        }

        public final void nextRule() throws JCoException {
            Integer ruleNumber = keyIterator.next();
            currentRule = rules.get(ruleNumber).trim();
            // check for missing rules
            if (currentRuleNumber != null && ruleNumber.intValue()-currentRuleNumber.intValue() > 1) {
                throw new JCoException(101, "Missing repository rule with number " + (currentRuleNumber.intValue()+1));
            }
            currentRuleNumber = ruleNumber;
            // parse the rule
            try {
                // A rule without '=' gives -1 here. The destination is then the whole rule and
                // substring(0, -1) throws, which is reported as a parse error.
                int i = currentRule.indexOf('=');
                currentDestination = currentRule.substring(i+1).trim();
                systems = currentRule.substring(0, i).trim();
            } catch (Exception ex) {
                throw new JCoException(101, "Unable to parse the repository rule " + currentRule, ex);
            }
        }

        public final boolean hasNextSystem() {
            return ((systems != null) && (systems.length() > 0));
        }

        public final String nextSystem() {
            int i = systems.indexOf(',');
            String system;
            if (i < 0) {
                system = systems.trim();
                systems = "";
            } else {
                // Systems are split at commas. Every entry is trimmed, like the last one.
                system = systems.substring(0, i).trim();
                systems = systems.substring(i+1);
            }
            return system;
        }

        /**
         * Returns destination for current rule.
         */
        public final String getCurrentDestination() {
            return currentDestination;
        }

        /**
         * Returns the current rule without any enclosings.
         */
        public final String getCurrentRule() {
            return currentRule;
        }
    }

}
