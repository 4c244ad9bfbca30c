/*
 * Keeps, per tenant context, a map of pooling client factories keyed by destination ID or
 * repository key, and hands client connections out of them and takes them back. The first instance
 * built becomes the singleton. Building it also adds a shutdown hook that stops the scheduler and
 * closes all pools and detached clients, and it starts a timeout checker that createFactory
 * registers each new factory with. getClient goes through getFactory, which creates each factory
 * at most once per key with per-key counters, and then handles backend password states through an
 * optional PasswordChangeHandler. Release, cancel, clear and restore move connections between
 * factory pools and the tenant's detached-client list. Removal methods take factories out of the
 * map under its lock and clear them outside it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.rfc.engine.PasswordState;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclassing is restricted: the constructor throws unless JCoRuntime.checkAccess accepts the
 * friendlyClasses set.
 */
abstract class ConnectionManager {

    /**
     * Class names handed to JCoRuntime.checkAccess in the constructor; built once when the class
     * is loaded.
     */
    private static final HashSet<String> friendlyClasses = getFriendlyClasses();
    /**
     * Set to the first instance whose constructor passes the access check; getConnectionManager
     * returns it.
     */
    private static ConnectionManager singleton;
    /**
     * Created together with the singleton; createFactory registers each successfully initialised
     * factory with it and skips that when it is still null.
     */
    private static DefaultTimeoutChecker timeoutChecker;

    private static HashSet<String> getFriendlyClasses() {

        HashSet<String> friends = new HashSet<String>();

        friends.add("com.sap.conn.jco.rt.JCoJ2EERuntime");
        friends.add("com.sap.conn.jco.rt.DefaultJCoRuntime");
        friends.add("com.sap.conn.jco.rt.DefaultConnectionManager");
        friends.add("com.sap.conn.jco.rt.NeoConnectionManager");
        friends.add("com.sap.conn.idoc.jco.SAPRepository$ConnectionProvider");
        friends.add("com.sap.conn.idoc.jco.rt.SAPRepository$ConnectionProvider");
        friends.add("com.sap.mw.jco.jra.JRA$JRAConnectionProvider");

        return friends;
    }

    /**
     * Shutdown hook body. It does nothing if the native library failed to load. Otherwise it stops
     * the scheduler, then clears all pools, then disconnects detached clients, each in its own try
     * so a failure in one step does not skip the later ones.
     */
    private class PoolFinalizer implements Runnable {
        public void run() {
            if (JCoRuntime.nativeLibraryLoadFailure) {
                return;
            }
            try {
                // NoClassDefFoundError is swallowed silently; any other throwable is traced as
                // critical and shutdown continues.
                TaskScheduler.singleton().shutdown();
            }
            catch (NoClassDefFoundError ncdfe) { }
            catch (Throwable t) {
                Trace.fireTraceCritical("[JCoAPI] PoolFinalizer caught an exception at shutting down the TaskScheduler:", t);
            }
            try {
                clearAllFactories();
            }
            catch (Throwable t) {
                Trace.fireTraceCritical("[JCoAPI] PoolFinalizer caught an exception at closing all pooled client connections:", t);
            }
            try {
                closeAllDetachedClients();
            }
            catch (Throwable t) {
                Trace.fireTraceCritical("[JCoAPI] PoolFinalizer caught an exception at closing all detached client connections:", t);
            }
        }
    }

    ConnectionManager() {
        // The check runs before any static state is touched, so a rejected subclass leaves no
        // singleton, hook or checker behind.
        if (!JCoRuntime.checkAccess(friendlyClasses, ConnectionManager.class.getName())) {
            throw new UnsupportedOperationException("It is not allowed to extend the ConnectionManager class");
        }
        // Locking on the class makes concurrent constructions register only one singleton; later
        // instances are built but get no shutdown hook or timeout checker of their own.
        synchronized (ConnectionManager.class) {
            if (singleton == null) {
                singleton = this;
                try {
                    Runtime.getRuntime().addShutdownHook(new Thread(JCoRuntime.jcoThreadGroup, new PoolFinalizer(), "JCoPoolFinalizerThread"));
                }
                catch (Throwable t) {
                    Trace.fireTraceCritical("[JCoAPI] Exception while adding ConnectionManager shutdown hook:", t);
                }
                // Assigned before startAutoJob, so any factory created from then on is added to
                // this checker by createFactory.
                timeoutChecker = new DefaultTimeoutChecker();
                JCoRuntimeFactory.getRuntime().startAutoJob(timeoutChecker);
            }
        }
    }

    /**
     * When no instance exists yet, JCoRuntimeFactory.getRuntime() is called for its side effects;
     * the result is whatever singleton holds afterwards, which stays null if that call built no
     * manager.
     */
    static ConnectionManager getConnectionManager() {
        if (singleton == null) {
            JCoRuntimeFactory.getRuntime();
        }
        return singleton;
    }

    final protected void clearAllFactories() {
        if (Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] Clearing all connection pools");
        }
        // Walks every tenant known to the runtime, not just the current one.
        for (TenantContext context : JCoRuntimeFactory.getRuntime().getTenantContextManager().getAllTenants()) {

            HashMap<String, ClientFactory> factories = context.getFactories();
            List<ClientFactory> factoryList = new ArrayList<ClientFactory>();

            // Values are copied under the map lock and each factory is cleared outside it, so
            // clear() never runs while the lock is held; an exception from one factory is dropped
            // so the others are still cleared.
            synchronized (factories) {
                factoryList.addAll(factories.values());
            }
            for (ClientFactory factory : factoryList) {
                try {
                    factory.clear();
                } catch (Exception e) {
                    //do not propagate
                }
            }
            // Emptying the map afterwards makes later getFactory calls build fresh factories
            // instead of reusing cleared ones.
            synchronized (factories) {
                factories.clear();
            }
        }      
    }

    final protected void closeAllDetachedClients() {
        if (Trace.isOn(4)) {
            Trace.fireTrace(4, "[JCoAPI] Closing all detached clients");
        }
        for (TenantContext context : JCoRuntimeFactory.getRuntime().getTenantContextManager().getAllTenants()) {
            
            ArrayList<ClientConnection> detachedClients = context.getDetachedClients();
            // The unlocked size check is only a fast path; the list is copied under its lock and
            // each client is disconnected from the copy, so disconnect runs without holding the
            // list lock.
            if (detachedClients.size() > 0) {
                ClientConnection[] clients = null;
                synchronized (detachedClients) {
                    clients = detachedClients.toArray(new ClientConnection[detachedClients.size()]);
                }
                if (clients != null) {
                    for (int i = 0; i < clients.length; i++) {
                        try {
                            // A failing disconnect is ignored so the remaining detached clients
                            // are still closed.
                            clients[i].disconnect();
                        }
                        catch (Exception ex) { /* don't propagate */ }
                    }
                }
            }
        }                
    }

    /**
     * Get a client connection from the connection pool, and initialize it for
     * use. If no pooled connection is available, a new one is created.
     */
    final protected ClientConnection getClient(InternalDestination destination, boolean forRepository, boolean forChangePassword) throws JCoException {
        // Uses the tenant context stored in the destination itself.
        return getClient(destination.getTenantContext(), destination, forRepository, forChangePassword);
    }

    /**
     * The deny_initial_password rejection is skipped when forChangePassword is true;
     * internalExecute always passes false.
     */
    final protected ClientConnection getClient(TenantContext context, InternalDestination destination, boolean forRepository, boolean forChangePassword) throws JCoException {
        try {
            // create is true, so the factory is looked up or built on first use for this
            // destination or repository key.
            ClientFactory     factory     = getFactory(context, destination, forRepository, true);
            ClientConnection  client      = factory.getClient();
            PasswordState     pwdState    = client.rfcHandle.getPasswordState();
            
            // Only INITIAL, EXPIRED and RULES_ENFORCED trigger password handling; for any other
            // state or null the pooled client is returned unchanged.
            if (pwdState != null && (pwdState == PasswordState.INITIAL || pwdState == PasswordState.EXPIRED || pwdState == PasswordState.RULES_ENFORCED)) {
                
                PasswordChangeHandler pwdChangeHandler = RuntimeEnvironment.getPasswordChangeHandler();
                if (pwdChangeHandler != null) {
                    String                user    = (String)client.properties.get("jco.client.user");
                    // For repository calls a configured repository user that differs from the
                    // client user sets user to null and skips the handler. Example: user "A" with
                    // repository user "B" gives null; repository user "A" or empty keeps "A".
                    if (forRepository) {
                        String repositoryUser = (String)client.properties.get("jco.destination.repository.user");
                        if (repositoryUser != null && repositoryUser.length() > 0 && !repositoryUser.equals(user)) user = null;                            
                    }
                    
                    if (user != null && user.length() > 0) {
                        
                        // The flag is set only around the handler call and reset in finally, also
                        // when the change throws.
                        destination.setInPasswordChangeHandler(true);
                        
                        try {
                            // A true result returns the client at once. A false result, meaning
                            // the handler gave no usable passwords, falls through to the
                            // deny_initial_password check. A JCoException releases the client
                            // before rethrowing so it does not stay checked out.
                            if (changePasswordWithHandler(pwdChangeHandler, destination, client)) {
                                return client;
                            }
                        }
                        catch (JCoException ex) {
                            releaseClient(client);
                            throw ex;
                        }
                        finally {
                            destination.setInPasswordChangeHandler(false);
                        }
                    }
                }
                
                // Rejects the connection only when deny_initial_password is "1". Calls made to
                // change the password are exempt, since they need this very connection. The client
                // taken from the pool is released before throwing.
                if ("1".equals(client.properties.getProperty("jco.client.deny_initial_password")) && !forChangePassword) {
                    StringBuilder  message = new StringBuilder(134);
                    // The default branch cannot be reached here because pwdState is one of the
                    // three states tested above; the fixed sentence is appended in every case.
                    switch (pwdState) {
                        case INITIAL       : message.append("The current password is initial.");      break;
                        case EXPIRED       : message.append("The current password has expired.");     break;
                        case RULES_ENFORCED: message.append("The password rules have changed.");      break;
                        default            : break;
                    }
                    message.append(" Please change your password in the AS ABAP system as well as in the local destination configuration.");
                    releaseClient(client);
                    // Error group 138 reports an unchanged initial, expired or rule-changed
                    // password; the client has already been released above.
                    throw new JCoException(138, message.toString());
                }
            }
            
            return client;
        }
        catch (ClassCastException cce) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                                          "Unsupported class " + destination.getClass().getName() +
                                          " encountered. Use the DestinationManager to obtain destination instances", cce);
        }
    }
    
    /**
     * Loops until a change succeeds (true), the handler supplies no usable passwords (false), or
     * the connection becomes invalid (JCoException 136). Each new prompt receives the exception
     * from the previous failed attempt, which is null on the first round.
     */
    private boolean changePasswordWithHandler(PasswordChangeHandler pwdChangeHandler, InternalDestination destination, ClientConnection client) throws JCoException {
        
        if (!client.isValid()) {
            throw new JCoException(136, "Connection is not valid for changing a password");
        }
        
        String[]  passwords  = null;
        Exception oldEx      = null;
        
        while (true) {
            // A throwing handler is only traced; passwords is then null, from its initial value or
            // from the reset below, so the check that follows returns false.
            try { passwords = pwdChangeHandler.promptPassword(destination, oldEx); }
            catch (Throwable handlerErr) {
                Trace.fireTraceCritical("[JCoAPI] PasswordChangeHandler.promptPassword(" + destination.getDestinationName() + ") threw an exception:", handlerErr);
            }
            // Both of the first two entries must be non-null and non-empty. Example: {"a", ""}
            // returns false. Extra array elements are ignored.
            if (passwords == null || passwords.length < 2 || passwords[0] == null || passwords[0].isEmpty() || passwords[1] == null || passwords[1].isEmpty()) {
                return false;
            }
            try {
                // The destination's configured user and the two supplied strings are passed in
                // array order.
                client.changeBackendPassword(destination.getUser(), passwords[0],  passwords[1]);
                // A failing passwordChanged callback is only traced; the backend change already
                // succeeded, so the method still returns true.
                try { pwdChangeHandler.passwordChanged(destination, passwords[0], passwords[1]); }
                catch (Throwable handlerErr) {
                    Trace.fireTraceCritical("[JCoAPI] PasswordChangeHandler.passwordChanged(" + destination.getDestinationName() + ") threw an exception:", handlerErr);
                }
                return true;
            }
            catch (Exception ex) {
                // The failure is kept for the next prompt, and passwords is cleared so a throwing
                // prompt cannot reuse the old array.
                oldEx     = ex;
                passwords = null;
                // The change is retried only while the connection is still valid; otherwise the
                // loop ends with group 136 wrapping the last failure.
                if (!client.isValid()) {
                    throw new JCoException(136, "Connection was closed when trying to change a password", oldEx);
                }
            }            
        }        
    }
    
    final protected void releaseClient(ClientConnection client) throws JCoException {
        if (client == null) {
            // A null client is traced as critical and ignored instead of throwing.
            Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseClient()", true);
            return;
        }
        // client is going out of scope in custom code, hence we clear the session id
        client.sessionId = null;
        // if connection has a pool (means it is in the pool queue or in use, else the pool attribute is cleared)
        ClientFactory pool = client.pool;
        // A pooled client goes back to its factory. A detached client is removed from the tenant's
        // detached list and disconnected if alive, so it is never reused.
        if (pool != null) {
            pool.releaseClient(client);
        }
        else {
            // connection was detached from pool, remove it from list of detached connection, because it isn't of use again
            client.context.removeDetachedClient(client);
            // also no attempt is made to enqueue the connection, we close it instead
            if (client.isAlive()) {
                client.disconnect();
            }
        }
    }

    /**
     * Unlike releaseClient, the connection is not returned to a pool: it is detached or removed
     * from the detached list first, then the running call is cancelled.
     */
    final protected void releaseWithCancel(ClientConnection client) throws JCoException {
        if (client == null) {
            Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in releaseWithCancel()", true);
            return;
        }
        // client is no longer needed by client code, hence we clear the session id
        client.sessionId = null;
        ClientFactory pool = client.pool;
        if (pool != null) {
            pool.detachFromPool(client);
        }
        else {
            // connection was detached from pool, remove it from list of detached connection, because it isn't of use again
            client.context.removeDetachedClient(client);            
        }
        // cancel the remote call
        client.cancel();
    }

    /**
     * Same bookkeeping as releaseWithCancel, but the connection is freed on the backend instead of
     * cancelled.
     */
    final protected void clearClient(ClientConnection client) throws JCoException {
        if (client == null) {
            Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in clearClient()", true);
            return;
        }
        // detach client from pool queue before freeing it
        ClientFactory pool = client.pool;
        if (pool != null) {
            pool.detachFromPool(client);
        }
        else {
            // connection was detached from pool, remove it from list of detached connection, because it isn't of use again
            client.context.removeDetachedClient(client);            
        }
        // free all open contexts on backend system
        client.free();
    }

    /*
     * Attaches the client connection back to the pool of the factory registered
     * for the given destination id in the current tenant context.
     */
    final protected void restoreClient(ClientConnection client, String destinationId) throws JCoException {
        // A null client is traced and ignored.
        if (client == null) {
            Trace.fireTraceCritical("[JCoAPI] ClientConnection is null in restoreClient()", true);
            return;
        }
        // Looks up the factory in the runtime's current tenant context, not in the client's own
        // context. If no factory is registered under destinationId, the client is left as it is.
        ClientFactory factory = (ClientFactory) JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext().getFactories().get(destinationId);
        if (factory != null) {
            factory.attachToPool(client);
        }
    }

    /**
     * Get the ClientFactory by the given properties
     */
    ClientFactory getFactory(TenantContext context, InternalDestination destination, boolean forRepository, boolean create) throws JCoException {
        // Callers of this overload get no report of whether a factory was created.
        return getFactory(context, destination, forRepository, create, (AtomicBoolean)null);
    }

    /**
     * A destination can own two factories: one under its destination ID for normal calls and one
     * under its repository key for repository calls. wasCreated, when given, is set to true only
     * by the thread whose new factory was actually stored.
     */
    ClientFactory getFactory(TenantContext context, InternalDestination destination, boolean forRepository, boolean create, AtomicBoolean wasCreated) throws JCoException {

        String key;
        if (forRepository) {
            key = destination.getRepositoryKey();
        } else {
            key = destination.getDestinationID();
        }
        
        HashMap<String, ClientFactory> factories          = context.getFactories();
        HashMap<String, AtomicInteger> creationSemaphores = context.getCreationSemaphores();
        
        // Unsynchronised first read is a fast path; a hit returns at once without creating
        // anything.
        ClientFactory factory = (ClientFactory)factories.get(key);
        if (factory == null && create) {
            AtomicInteger factoryInUse = null;
            // Under the semaphore-map lock the key is checked again. A per-key counter then counts
            // threads waiting to create it. Example: threads T1 and T2 both miss, T1 stores a
            // counter of 1 and T2 raises it to 2.
            synchronized(creationSemaphores) {
                factory = (ClientFactory)factories.get(key);
                if (factory == null) {
                    factoryInUse = (AtomicInteger)creationSemaphores.get(key);
                    if (factoryInUse == null) {
                        factoryInUse = new AtomicInteger(1);
                        creationSemaphores.put(key, factoryInUse);
                    }
                    else {
                        factoryInUse.incrementAndGet();
                    }
                }
                else {
                    // factory still existing when using synchronized block
                    // it's likely that another thread created the factory
                    // in between, so wasCreated is set to false
                    if (wasCreated != null) {
                        wasCreated.set(false);
                    }
                }
            }
            // if semaphore is not null, we probably have to create the factory
            if (factoryInUse != null) {
                // we have to sync on the semaphore instance to guarantee that factory is created
                synchronized(factoryInUse) {
                    try {
                        factory = (ClientFactory)factories.get(key);
                        // check if we're still the thread to create the factory
                        if (factory == null) {
                            // Creation holds only the per-key counter lock, so lookups and
                            // creations for other keys are not blocked.
                            factory = createFactory(destination, forRepository);
                            synchronized(factories) {
                                // putIfAbsent covers a factory stored by another path meanwhile;
                                // the newly built one is then cleared and the stored one is
                                // returned.
                                ClientFactory tmpFactory = factories.putIfAbsent(key, factory);
                                if (tmpFactory != null) {
                                    factory.clear();
                                    factory = tmpFactory;
                                    // just to be sure
                                    if (wasCreated != null) {
                                        wasCreated.set(false);
                                    }
                                }
                                else {
                                    // factory was created, set wasCreated to true
                                    if (wasCreated != null) {
                                        wasCreated.set(true);
                                    }
                                }
                                // move detached clients from previous destination instances to the new factory
                                ClientConnection client = context.removeDetachedClient(key);
                                while (client != null) {
                                    factory.attachToPool(client);
                                    client = context.removeDetachedClient(key);
                                }
                            }
                        }
                        else {
                            // protect also against extra unexpected calls
                            if (wasCreated != null) {
                                wasCreated.set(false);
                            }
                        }
                    }
                    finally {
                        // The counter is decremented even when creation throws, and the last
                        // waiter removes it. In the T1/T2 example the count goes 2, 1, 0 and the
                        // entry is dropped.
                        synchronized(creationSemaphores) {
                            // we're done with potentially creating a new factory
                            // either because factory was found in factories and created
                            // in another thread or we created the new factory
                            if (factoryInUse.decrementAndGet() == 0) {
                                creationSemaphores.remove(key);
                            }
                        }
                    }
                }
            }
        } else if (wasCreated != null) {
            // just a request, so protect against premature setting
            wasCreated.set(false);
        }
        // Null only when no factory exists for the key and create is false.
        return factory;
    }

    /**
     * Initialises a new factory and registers it with the timeout checker. A logon failure (group
     * 103) caused by an initial, expired or rule-changed password may run the
     * PasswordChangeHandler on a temporary connection. That path always ends in an exception: 103
     * after a successful change so the caller logs on again, or 138 after a failed one. Any other
     * failure is rethrown unchanged.
     */
    protected ClientFactory createFactory(InternalDestination destination, boolean forRepository) throws JCoException {
        ClientFactory factory = getPoolingFactory(destination, forRepository);
        try {
            factory.init(destination);
        }
        catch (JCoException je) {
            if (je.getGroup() == 103) {
                
                PasswordChangeHandler pwdChangeHandler = RuntimeEnvironment.getPasswordChangeHandler();
                if (pwdChangeHandler != null) {
                    Throwable  ec = je.getCause();
                    
                    PasswordState pwdState = null;
                    // The password state is read only from an RfcException cause; any other cause
                    // leaves it null and the original exception is rethrown.
                    if (ec instanceof RfcException) pwdState = ((RfcException)ec).getPasswordState();
                    if (pwdState != null && (pwdState == PasswordState.INITIAL || pwdState == PasswordState.EXPIRED || pwdState == PasswordState.RULES_ENFORCED)) {
                        
                        // The temporary connection is built straight from the destination and is
                        // never part of a pool.
                        ClientConnection client = new ClientConnection(destination);
                        
                        String  user = (String)client.properties.get("jco.client.user");
                        if (forRepository) {
                            String repositoryUser = (String)client.properties.get("jco.destination.repository.user");
                            // Same user selection as in getClient: a differing repository user
                            // skips the change.
                            if (repositoryUser != null && repositoryUser.length() > 0 && !repositoryUser.equals(user)) user = null;                            
                        }
                        
                        if (user != null && user.length() > 0) {
                            
                            boolean changeOK = false;
                            
                            TenantContext context = destination.getTenantContext();
                            
                            // disable getSSO2 and local checks
                            client.properties.put("jco.client.lcheck", "0");
                            client.properties.remove("jco.client.getsso2");
                            client.properties.remove("jco.client.use_sapgui");
                            client.properties.remove("jco.client.abap_debug");
                            
                            try {
                                
                                try {
                                    destination.setInPasswordChangeHandler(true);
                                    
                                    // Registered as a detached client under a null key while it is
                                    // open, and removed again in the finally block.
                                    context.addDetachedClient(null, client);
                                    client.connect();
                                    client.setStateful(true);
                                    
                                    changeOK = changePasswordWithHandler(pwdChangeHandler, destination, client);
                                }
                                catch (Exception ex) {
                                    
                                    // Walks to the root cause of the failure and chains the logon
                                    // exception under it, so the new 103 exception leads from the
                                    // change failure down to the original logon error.
                                    Throwable initf = ex;
                                    try {
                                        while (initf.getCause() != null) {
                                            initf = initf.getCause();
                                        }
                                        initf.initCause(je);
                                        je = new JCoException(103, "Exception occurred when trying to change the user password", ex);
                                    }
                                    catch (Throwable t) {
                                        // If initCause refuses, for example because the root
                                        // cause's cause was already initialised, the failure text
                                        // is put into the message and the logon exception becomes
                                        // the cause instead.
                                        je = new JCoException(103, "Exception occurred when trying to change the user password:" + ex.toString(), je);
                                    }
                                }
                            }
                            finally {
                                // Each cleanup step is guarded so a failure there cannot replace
                                // the exception thrown below.
                                try { if (client.isValid()) { client.disconnect(); } }
                                catch (Throwable t) { }
                                try {
                                    context.removeDetachedClient(client);
                                    destination.setInPasswordChangeHandler(false);
                                }
                                catch (Throwable t) { }
                            }
                            
                            // The factory built above is not returned in this branch; either
                            // exception carries the original logon failure as its cause.
                            if (changeOK) {
                                throw new JCoException(103, "User password successfully changed in back-end system (retry logon with new password)", je);
                            }
                            else {
                                throw new JCoException(138, "User password change failed (repeat logon)", je);
                            }
                        }
                    }
                }
            }
            // Reached when the group is not 103, no handler is set, the password state does not
            // match, or no usable user is configured.
            throw je;
        }

        // Only factories whose init succeeded are handed to the timeout checker.
        if (timeoutChecker != null) {
            timeoutChecker.addPool(factory);
        }

        return factory;
    }

    /**
     * Subclasses can override this to supply a different factory; createFactory calls it for every
     * new factory.
     */
    protected PoolingFactory getPoolingFactory(InternalDestination destination, boolean forRepository) {
        return new PoolingFactory(destination, forRepository);
    }

    protected abstract void setLg_checkPeriod(long checkPeriod);

    void removeFactories(TenantContext context, RfcDestination destination) {

        // The normal factory is removed only for an initialised destination, and the repository
        // factory only when the destination is its own repository destination; otherwise nothing
        // happens.
        if (destination.isInitialized || destination.repositoryDestination == destination) {

            ClientFactory removedFactory = null;
            ClientFactory removedRepositoryFactory = null;

            HashMap<String, ClientFactory> factories = context.getFactories();
            synchronized (factories) {
                if (destination.isInitialized) {
                    removedFactory = factories.remove(destination.getDestinationID());
                }
                if (destination.repositoryDestination == destination) {
                    removedRepositoryFactory = factories.remove(destination.getRepositoryKey());
                }
            }

            // Clearing and removing monitors happens outside the map lock.
            if (removedFactory != null) {
                removedFactory.clear();
                removedFactory.removeDestinationMonitor();
            }
            if (removedRepositoryFactory != null) {
                removedRepositoryFactory.clear();
                removedRepositoryFactory.removeDestinationMonitor();
            }
        }
    }

    /*
     * Removes the factory from the factories map if it is still registered there
     * under its destination id, then clears it.
     */
    void removeAndClearFactory(TenantContext context, ClientFactory factory) {
        // The identity check keeps a newer factory registered under the same ID from being
        // removed.
        ClientFactory removed = null;
        HashMap<String, ClientFactory> factories = context.getFactories();
        synchronized (factories) {
            String destinationID = factory.getDestinationID();
            if (factories.get(destinationID) == factory) {
                removed = factories.remove(destinationID);
            }
        }
        // The ID is reset to the name and the factory is cleared even when it was no longer in the
        // map; only a factory actually removed has its monitor removed.
        factory.destinationId = factory.destinationName;
        factory.clear();
        if (removed != null) {
            removed.removeDestinationMonitor();
        }
    }

    boolean removeFactoryIfEmpty(TenantContext context, ClientFactory factory) {
        // Unlocked size check first, then again under the map lock so a connection taken in
        // between keeps the factory.
        if (factory.getCurrentPoolSize() > 0) {
            return false;
        }
        ClientFactory removed = null;
        HashMap<String, ClientFactory> factories = context.getFactories();
        String destinationID;
        synchronized (factories) {
            if (factory.getCurrentPoolSize() > 0) {
                return false;
            }
            destinationID = factory.getDestinationID();
            // Only this exact instance is removed; a different factory registered under the same
            // ID stays.
            if (factories.get(destinationID) == factory) {
                removed = factories.remove(destinationID);
            }
        }
        if (removed != null) {
            // Trace level 16 logs the removal, adding the tenant only when the context is not the
            // default one.
            if (Trace.isOn(16)) {
                StringBuilder sb = new StringBuilder(200)
                        .append("[JCoAPI] Removed pooling factory ")
                        .append(destinationID);
                if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)) {
                    sb.append(" from tenant ")
                        .append(context.getTenant());
                }
                sb.append(" due to timeout");
                Trace.fireTrace(16, sb.toString());
            }
            removed.removeDestinationMonitor();
        }
        // Returns true whenever the pool was empty, even if this instance was no longer in the map
        // and nothing was removed.
        return true;
    }

    /**
     * Execute JCoFunction
     */
    final protected void internalExecute(JCoFunction function, JCoDestination destination, boolean repositoryCall) throws JCoException {
        ClientConnection client = null;
        // A null destination fails with group 131 before any connection is taken.
        if (destination == null) {
            throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null, which is not allowed, hence the call cannot be executed.");
        }
        try {
            InternalDestination dest = (InternalDestination) destination;
            // Uses the runtime's current tenant context rather than the destination's, and passes
            // forChangePassword false so the deny_initial_password check applies.
            client = getConnectionManager().getClient(JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext(), dest, repositoryCall, false);
            client.execute(function, dest);
        } finally {
            if (client != null) {
                getConnectionManager().releaseClient(client);
            }
        }
    }

    /**
     * Collects the monitoring data of all pooled and detached connections
     */
    void getMonitoredData(TenantContext context, List<MonitoredConnectionData> monitoredData) {
        Collection<ClientFactory> factories = new ArrayList<ClientFactory>();
        HashMap<String, ClientFactory> factoriesMap = context.getFactories();
        ClientConnection[] clients = null;
        String[] groupNames = null;

        // Factories and the detached-client snapshot are taken together under the map lock;
        // per-factory data is collected afterwards without the lock.
        synchronized (factoriesMap) {
            factories.addAll(factoriesMap.values());
            // Add the detached clients as well into the monitor
            Object[][] detachedClients = context.getDetachedConnectionsForMonitor();
            if (detachedClients != null) {
                // Row 0 holds the detached connections and row 1 their group names, index for
                // index.
                clients = (ClientConnection[]) detachedClients[0];
                groupNames = (String[]) detachedClients[1];
            }
        }

        for (ClientFactory factory : factories) {
            factory.getMonitoredData(monitoredData);
        }
        if (clients != null) {
            for (int i = 0; i < clients.length; i++) {
                MonitoredConnectionData mcd = clients[i].getMonitoredData();
                // The group name at the same index is set on each detached client's record before
                // it is added.
                mcd.group = groupNames[i];
                monitoredData.add(mcd);
            }
        }
    }

    /**
     * Returns a snapshot taken under the map lock, so callers can iterate while factories are
     * added or removed.
     */
    List<ClientFactory> getCopyOfAllFactories(TenantContext context) {
        List<ClientFactory> factories = new ArrayList<ClientFactory>();
        HashMap<String, ClientFactory> factoriesMap = context.getFactories();

        synchronized (factoriesMap) {
            factories.addAll(factoriesMap.values());
        }
        return factories;
    }

    ClientFactory getFactoryByDestinationID(TenantContext context, String destinationID) {
        // A null ID yields null without touching the map; this lookup never creates a factory.
        if (destinationID != null) {
            return context.getFactories().get(destinationID);
        } else {
            return null;
        }
    }
}
