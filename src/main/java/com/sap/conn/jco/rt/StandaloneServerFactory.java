/*
 * Keeps per-tenant caches of server configurations and server instances in step with a
 * ServerDataProvider, creating, updating, restarting or stopping servers as the provider's data
 * changes. Lookups through getServerInstance and the provider events updated and deleted all lead
 * into update. update fetches a checked copy of the properties via getProperties, compares it with
 * the cached copy in compareServerCfg and acts on the CompareResult. Each tenant's two Hashtables,
 * one for configurations and one for instances, are read and written under this factory's monitor
 * so that an entry in one stays paired with the other. The provider sits in a static field and is
 * replaced by updateServerDataProvider, which re-checks every cached server of every tenant
 * against it, while instances and connection counts come from the IFactoryServerManager given at
 * construction.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Internal implementation of factory for JCoServer instances.
 */
public final class StandaloneServerFactory extends JCoServerFactory implements ServerDataEventListener
{
    /**
     * Static, so it is shared by every factory instance and all tenants. getProperties,
     * updateSSLServerContext and the trace messages read it, and updateServerDataProvider replaces
     * it.
     */
    private static ServerDataProvider serverDataProvider;

    /**
     * Keys whose values checkAndCopyProperties replaces with JCoRuntime.createSecureString output,
     * or drops when blank. The set is filled once in the static block below and only read
     * afterwards.
     */
    private static final HashSet<String> securePropertyKeys = new HashSet<String>(1);
    static {
        securePropertyKeys.add("jco.server.tls_p12_passwd");
    }

    //used to determine if the new configuration should trigger the re-creation of the server
    enum CompareResult {REMOVED, CHANGED_RESTART, CHANGED_UPDATE, EQUALS, CREATED}
    
    /**
     * Source of server instances and connection counts; createNewServer, getNumServerConnections
     * and addManagerToMonitor delegate to it.
     */
    private IFactoryServerManager serverManager = null;

    /**
     * Reaches the factory through the current runtime. Only a DefaultJCoRuntime provides it; any
     * other runtime type makes the cast fail, and that is reported as a RuntimeException with a
     * readable message instead of the ClassCastException.
     */
    public static StandaloneServerFactory get()
    {
    	JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
    	try {
    		return ((DefaultJCoRuntime) runtime).getServerFactory();
    	} catch (ClassCastException cce) {
    		throw new RuntimeException("StandaloneServerFactory is only available in standalone environment");
    	}
    }

    /**
     * Package-private. With a null provider the static serverDataProvider is left as it was, so a
     * factory can be built without replacing the provider already in use.
     */
    StandaloneServerFactory(ServerDataProvider provider, IFactoryServerManager serverManager)
    {
        this.serverManager = serverManager;
        if (provider != null) {
        	updateServerDataProvider(provider);
        }
    }
    
    /**
     * Installs the provider and then reconciles every tenant's cache with it. For each cached
     * name, update refreshes, restarts or stops the server. A JCoException of group 106 means the
     * provider no longer has the server, so it is removed from the cache and stopped. Other
     * failures are only traced, so one bad entry does not end the loop over the rest.
     */
    final void updateServerDataProvider(ServerDataProvider provider)
    {
    	serverDataProvider = provider;
        if(provider != null) {
            // Only providers that push changes get this factory as listener. For the others,
            // getServerInstance asks the provider again on every call instead.
            if (provider.supportsEvents())
            {
                provider.setServerDataEventListener(this);
            }

            // All tenants are walked, not only the current one, because the provider field is
            // shared by all of them.
            Collection<TenantContext> allTenants = JCoRuntimeFactory.getRuntime().tenantManager.getAllTenants();
            Iterator<TenantContext> iter = allTenants.iterator();
            while (iter.hasNext()) {
            	TenantContext context = iter.next();
            	// The keys are copied first so the loop walks a fixed list while update and
            	// removeFromCache add, replace or remove entries in the same Hashtable.
            	List<String> cachedServersCfgs = new ArrayList<String>();
                //add all known servers to the REFRESH watch list
                Hashtable<String, Properties> availableServerCfgs = context.getAvailableServerCfgs();
                Enumeration<String> cachedServersEnum = availableServerCfgs.keys();
                while (cachedServersEnum.hasMoreElements()) {
                    cachedServersCfgs.add(cachedServersEnum.nextElement());
                }
                for (String cachedCfg : cachedServersCfgs) {
                	try {
                        //update the cache in case of a running server or remove it from cache otherwise
                        update(context, cachedCfg, availableServerCfgs.get(cachedCfg));
                	} catch (JCoException jex) {
                		// update throws group 106 when the provider returns no properties for a
                		// cached server, the REMOVED case, and also when the provider call failed
                		// with an unexpected Throwable.
                		if (jex.getGroup() == 106) {
                			//if new properties don't exist, remove the cache / stop server
                			removeFromCache(context, cachedCfg, true, null);
                		} else {
                			Trace.fireTraceCritical("[JCoAPI] Exception during update of cached server", jex);
                		}
                	}
                }
            }
        }
    }

    /**
     * Class names that addManagerToMonitor passes to JCoRuntime.checkAccess; built once at class
     * initialisation.
     */
    private static final HashSet<String> friendlyClasses = getFriendlyClasses();

    private static HashSet<String> getFriendlyClasses()
    {
        HashSet<String> friends = new HashSet<String>();
        friends.add("com.sap.conn.idoc.jco.JCoIDoc");
        return friends;
    }

    /**
     * Lets another server manager be monitored by serverManager, replacing managers of the given
     * classes. Whether the call is allowed is decided by JCoRuntime.checkAccess against
     * friendlyClasses; a refusal ends in UnsupportedOperationException and serverManager is left
     * untouched.
     */
    @SafeVarargs
	public final void addManagerToMonitor(IServerManager managerToAdd,
                                          Class<? extends IServerManager>... replaceManagers)
    {
        if (JCoRuntime.checkAccess(friendlyClasses, StandaloneServerFactory.class.getName())) {
           serverManager.addManagerToMonitorAndReplace(managerToAdd, replaceManagers);
        } else {
            throw new UnsupportedOperationException("It is not allowed to add a server manager");
        }
    }

    /**
     * Classifies how a new configuration differs from the cached one. A null updated set is
     * checked first and gives REMOVED; a null current set then gives CREATED. Any difference in
     * the first key group (gateway, message server, SNC, TLS, repository, type and the like) gives
     * CHANGED_RESTART. Otherwise a difference only in the second group (threads, connections,
     * intervals, allowed partners) gives CHANGED_UPDATE. Keys in neither group are ignored, so
     * EQUALS can come back although the sets differ. Example: gwhost "a" to "b" gives
     * CHANGED_RESTART; only worker_thread_count "5" to "10" gives CHANGED_UPDATE.
     */
    private CompareResult compareServerCfg(Properties current, Properties updated)
    {
        if (updated == null)
            return CompareResult.REMOVED;

        if (current == null)
            return CompareResult.CREATED;

        //check if something changed which leads to restart of the server
        if(isPropertyValueEqual("jco.server.gwhost", current, updated) &&
           isPropertyValueEqual("jco.server.gwserv", current, updated) &&
           isPropertyValueEqual("jco.server.progid", current, updated) &&
           isPropertyValueEqual("jco.server.saprouter", current, updated) &&
           isPropertyValueEqual("jco.server.snc_lib", current, updated) &&
           isPropertyValueEqual("jco.server.snc_mode", current, updated) &&
           isPropertyValueEqual("jco.server.snc_myname", current, updated) &&
           isPropertyValueEqual("jco.server.snc_qop", current, updated) &&
           isPropertyValueEqual("jco.server.mshost", current, updated) &&
           isPropertyValueEqual("jco.server.msserv", current, updated) &&
           isPropertyValueEqual("jco.server.system_id", current, updated) &&
           isPropertyValueEqual("jco.server.group", current, updated) &&
           isPropertyValueEqual("jco.server.trace", current, updated) &&
           isPropertyValueEqual("jco.server.repository_destination", current, updated) &&
           isPropertyValueEqual("jco.server.repository_map", current, updated) &&
           isPropertyValueEqual("jco.server.tls_p12_file", current, updated) &&
           isPropertyValueEqual("jco.server.tls_p12_passwd", current, updated) &&
           isPropertyValueEqual("jco.server.tls_server_partner_auth", current, updated) &&
           isPropertyValueEqual("jco.server.use_tls", current, updated) &&
           isPropertyValueEqual("jco.server.wsport", current, updated) &&
           isPropertyValueEqual("jco.server.type", current, updated)) {

            //all properties(we are interested in) are equal => something else changed
            if(isPropertyValueEqual("jco.server.max_startup_delay", current, updated) &&
               isPropertyValueEqual("jco.server.allowed_snc_partner_names", current, updated) &&
               isPropertyValueEqual("jco.server.update_interval", current, updated) &&
               isPropertyValueEqual("jco.server.worker_thread_count", current, updated) &&
               isPropertyValueEqual("jco.server.worker_thread_min_count", current, updated) &&
               isPropertyValueEqual("jco.server.allowed_system_ids", current, updated) &&
               isPropertyValueEqual("jco.server.connection_count", current, updated) &&
               isPropertyValueEqual("jco.server.max_connection_count", current, updated)) {
                    //all properties are equal
                    return CompareResult.EQUALS;
            } else {
                // changes(beside restart) => update is needed, but no need to restart
                return CompareResult.CHANGED_UPDATE;
            }
        }
        // Reached when at least one restart-relevant key differs, including a key present on one
        // side only.
        return CompareResult.CHANGED_RESTART;
    }

    /**
     * Null-aware string comparison. The reference check treats two nulls, or the same instance, as
     * equal; a null cached value against a non-null actual one is unequal. Example: null and null
     * give true, null and "x" give false, "x" and null give false through equals, and "3" and "3"
     * give true.
     */
    private boolean isPropertyValueEqual(String key, Properties cached, Properties actual) {
        String actualValue = actual.getProperty(key);
        String cachedValue = cached.getProperty(key);
        if(cachedValue != actualValue &&
           (cachedValue == null || !cachedValue.equals(actualValue))){
            return false;
        }
        return true;
    }
 
    /**
     * Returns the cached instance when the configuration is cached and the provider is absent or
     * sends events, because those events keep the cache current. When the name is not cached, or
     * the provider cannot send events, update asks the provider again and may create, update or
     * restart the server. A cached configuration without a matching instance is reported as
     * internal error 108.
     */
    @Override
    public JCoServer getServerInstance(String serverName) throws JCoException
    {
        if(Trace.isOn(8)) {
            StringBuilder buffer = new StringBuilder(150);
            buffer.append("[JCoAPI] JCoServerFactory.getServer(")
                  .append(serverName == null ? "<null>" : serverName)
                  .append(") calls provider ")
                  .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
            Trace.fireTrace(8, buffer.toString());
        }

        // The null name is rejected before any cache access, since Hashtable lookups with a null
        // key throw NullPointerException.
        if (serverName == null) {
            throw new JCoException(106, 
                                   "JCO_ERROR_RESOURCE",
                                   "Server name is <null> when looking up the server data. Please specify a valid "+
                                   "server name.");
        }

        // Each tenant context has its own tables, so the same name can resolve to different
        // servers in different tenants.
        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
        Hashtable<String, Properties> availableServerCfgs = context.getAvailableServerCfgs();
        Properties serverCfg = null;
        // The read is taken under the factory's monitor, the same lock held wherever update,
        // createNewServer and removeFromCache change these tables.
        synchronized (this) {
            serverCfg = availableServerCfgs.get(serverName);
        } 

        ServerInternal availableServer = null;
        // Example: a cached name with an event-capable provider skips this branch and reads the
        // instance table; the same name with a provider that does not support events goes through
        // update and is compared against fresh properties.
        if(serverCfg == null || (serverDataProvider != null && !serverDataProvider.supportsEvents())) {
            availableServer = update(context, serverName, serverCfg);
        } else {
            Hashtable<String, ServerInternal> availableServers = context.getAvailableServers();
            synchronized (this) {	
                availableServer = availableServers.get(serverName);
            }
            if (availableServer == null) {
                throw new JCoException(108, 
                                       "JCO_ERROR_INTERNAL", 
                                       "Unable to find the server instance, although the server configuration is "+
                                       "cached");
            }
        }
        return availableServer;
    }

    /**
     * Always reads the provider afresh through getProperties and never consults the cached
     * configuration. A JCoException from the check is rethrown as is. A DataProviderException
     * becomes group 101 for INVALID_CONFIGURATION and 156 otherwise. Any other Throwable becomes
     * 106, as does a null configuration. The count itself comes from serverManager, and a
     * RuntimeException there is wrapped as 108.
     */
    @Override
    public int getNumServerConnections(String serverName) throws JCoException
    {
        if (Trace.isOn(8)) {
            StringBuilder buffer = new StringBuilder(170);
            buffer.append("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(")
            .append(serverName == null ? "<null>" : serverName)
            .append(") calls provider ")
            .append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
            Trace.fireTrace(8, buffer.toString());
        }
       
        // Assigned only on the failure paths below and thrown straight away.
        JCoException ex;
        
        if (serverName == null) {
            throw new JCoException(106, 
                                   "JCO_ERROR_RESOURCE",
                                   "Server name is <null> when looking up the server data. Please specify a valid "
                                   + "server name.");
        }
        
        Properties serverProperties = null;
        
        try {
            serverProperties = getProperties(serverName);
        } catch (JCoException jcoEx) {
            
            if (Trace.isOn(4)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(") called provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" which returned an invalid configuration:");
                Trace.fireTrace(4, buffer.toString(), jcoEx);
            }

            // exception can be thrown directly out of this method
            throw jcoEx;
                    
        } catch (DataProviderException dpEx) {
            
            if (Trace.isOn(4)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(") called on provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" threw ");
                buffer.append(dpEx);
                Trace.fireTrace(4, buffer.toString(), dpEx);
            }
            
            if (dpEx.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
                
                ex = new JCoException(101, dpEx.getMessage(), dpEx);
            } else {
                
                ex = new JCoException(156, dpEx.getMessage(), dpEx);
            }
            // exception can be thrown directly out of this method
            throw ex;
                    
        } catch (Throwable th) {
            // this should include all other runtime exceptions including OutOfBoundExceptions
            ex = new JCoException(106, 
                                  "JCO_ERROR_RESOURCE",
                                  new StringBuilder("Server configuration ").append(serverName)
                                                   .append(" cannot be obtained from provider ")
                                                   .append(serverDataProvider == null ? 
                                                    "<null>" : 
                                                    serverDataProvider.getClass().getName()).toString(),
                                                    th);
            if (Trace.isOn(2, true)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(") threw ");
                buffer.append(ex);
                Trace.fireTrace(2, buffer.toString(), th);
            }
            throw ex;
        }
       
        // Null means the provider does not know the server; unlike update, nothing is removed from
        // the cache here.
        if (serverProperties == null) {
            if(Trace.isOn(32)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(") called provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" which returned null: Server configuration does not exist");
                Trace.fireTrace(32, buffer.toString());
            }
            throw new JCoException(106, 
                                   "JCO_ERROR_RESOURCE", 
                                   new StringBuilder(60).append("Server configuration ").append(serverName)
                                                        .append(" does not exist").toString());
        }
        if (Trace.isOn(8)) {
            StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
            buffer.append(serverName);
            buffer.append(") got from provider ");
            buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
            buffer.append(" the following properties: ");
            CharSequence propBuffer = Trace.bufferForConnectionProperties(serverProperties);
            buffer.append(propBuffer);
            Trace.fireTrace(8, buffer.toString());
        }

        int numServerConns;
        try {

            // Passes the freshly read properties, not the cached ones, to serverManager.
            numServerConns = serverManager.getNumServerConnections(serverProperties);
            if (Trace.isOn(8)) {
                StringBuilder buffer = new StringBuilder(serverName.length() + 60);
                buffer.append("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(")=");
                buffer.append(numServerConns);
                Trace.fireTrace(8, buffer.toString());
            }
            return numServerConns;
        
        } catch (JCoException jcoEx) {   
            if (Trace.isOn(4)) {
                StringBuilder buffer = new StringBuilder(200);
                buffer.append("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(") threw ");
                buffer.append(jcoEx);
                Trace.fireTrace(4, buffer.toString(), jcoEx);
            }
            // rethrow the exception
            throw jcoEx;
                    
        } catch (RuntimeException rtEx) {

            ex = new JCoException(108,
                                  "JCO_ERROR_INTERNAL",
                                  new StringBuilder(120).append("Failed to obtain the number of connections for server ")
                                                        .append(serverName).toString(), 
                                  rtEx);
            
            if (Trace.isOn(2, true)) {
                StringBuilder buffer = new StringBuilder(200);
                buffer.append("[JCoAPI] JCoServerFactory.getNumberOfServerConnections(");
                buffer.append(serverName);
                buffer.append(") threw ");
                buffer.append(ex);
                Trace.fireTrace(2, buffer.toString(), ex);
            }
            // convert runtime exception into JCoException
            throw ex;
        }
      
    }

    /**
     * Provider event: drops the server's configuration and instance from the current tenant's
     * cache, marks the instance deleted and stops it unless it is already STOPPED or STOPPING. A
     * name that is not cached leaves everything unchanged.
     */
    @Override
    public void deleted(String serverName)
    {        
        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
        if(Trace.isOn(8, true)) {
            StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory got event deleted for server ");
            buffer.append(serverName == null ? "<null>" : serverName);
            Trace.fireTrace(8, buffer.toString());
        }
        removeFromCache(context, serverName, true, null);
    }

    /**
     * Removes a server's cached configuration and, only if one was cached, its instance too. It
     * returns true only when stop was called on a server that was neither STOPPED nor STOPPING.
     * With wasDeleted the instance is marked deleted. Otherwise it is marked changed and handed
     * back in removedServer[0], so callers passing false must supply an array with at least one
     * element. Both removals happen under the monitor, so other code holding that lock sees them
     * together.
     */
    private boolean removeFromCache(TenantContext context, String serverName, boolean wasDeleted, ServerInternal[] removedServer) {
        // trigger server to stop
        boolean invokedStop = false;
        ServerInternal availableServer = null;

        Hashtable<String, Properties> availableServerCfgs = context.getAvailableServerCfgs();
        // now fetch & remove all cached information on the server
        synchronized(this)
        {
            Properties cfg = availableServerCfgs.remove(serverName);
            // An instance is looked up only when a configuration was cached; a missing
            // configuration makes the call a no-op that returns false.
            if (cfg != null) {   
            	Hashtable<String, ServerInternal> availableServers = context.getAvailableServers();
                availableServer = availableServers.remove(serverName);
                if (availableServer != null) {
                    if (wasDeleted) {
                        availableServer.markDeleted();
                    } else {
                        removedServer[0] = availableServer;
                        availableServer.markChanged();
                    }
                    JCoServerState state = availableServer.getState();
                    if (state != JCoServerState.STOPPED && state != JCoServerState.STOPPING) {
                        availableServer.stop();
                        invokedStop = true;
                    }
                }
            }
        }
        return invokedStop;
    }

    /**
     * Provider event: only servers already cached in the current tenant are refreshed through
     * update. Unknown or null names are ignored, so this event never creates a server. Failures
     * are traced as critical instead of being thrown back into the provider.
     */
    @Override
    public void updated(String serverName)
    {
        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
        if(Trace.isOn(8)) {
            StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory got event updated for server ");
            buffer.append(serverName == null ? "<null>" : serverName);
            Trace.fireTrace(8, buffer.toString());
        }
        
        if (serverName == null) {
            return;
        }
        
        Hashtable<String, Properties> availableServerCfgs = context.getAvailableServerCfgs();
        Properties currentCfg = null;
        synchronized(this)
        {
            currentCfg = availableServerCfgs.get(serverName);
        }

        if(currentCfg != null) {
            try
            {
                update(context, serverName, currentCfg);
            } catch (JCoException jex) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] ServerDataEventListener.updated(");
                buffer.append(serverName);
                buffer.append(") called by provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" threw exception: ");
                buffer.append(jex);
                Trace.fireTraceCritical(buffer.toString());
            }
        }
    }

    /**
     * The central reconciliation step. It fetches a checked copy of the provider's properties. A
     * JCoException or DataProviderException ends the call at once, the latter as 101 or 156; any
     * other Throwable is remembered and the properties are treated as missing. With no cached
     * configuration, missing properties give error 106 and present ones create a new server. With
     * a cached one, compareServerCfg decides: REMOVED uncaches, stops and throws 106;
     * CHANGED_RESTART replaces the instance; CHANGED_UPDATE reconfigures the running one; EQUALS
     * returns the cached one.
     */
    private ServerInternal update(TenantContext context, String serverName, Properties currentCfg) throws JCoException {

        Properties updatedClonedCfg = null;
        Throwable serverProviderException = null;
        boolean providerExceptionThrown = false;
        
        try {
            
            updatedClonedCfg = getProperties(serverName);
                 
            if (Trace.isOn(8)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getServer(");
                buffer.append(serverName);
                buffer.append(") got from provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" the following properties: ");
                CharSequence propBuffer = Trace.bufferForConnectionProperties(updatedClonedCfg);
                buffer.append(propBuffer);
                Trace.fireTrace(8, buffer.toString());
           }

        } catch (JCoException jcoEx) {
            
            if (Trace.isOn(4)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getServer(");
                buffer.append(serverName);
                buffer.append(") called provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" which returned an invalid configuration:");
                Trace.fireTrace(4, buffer.toString(), jcoEx);
            }

            // exception can be thrown directly out of this method
            throw jcoEx;
                    
        } catch (DataProviderException dpEx) {
            
            if (Trace.isOn(4)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getServer(");
                buffer.append(serverName);
                buffer.append(") called on provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" threw ");
                buffer.append(dpEx);
                Trace.fireTrace(4, buffer.toString(), dpEx);
            }
            
            if (dpEx.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {
                
                throw new JCoException(101, dpEx.getMessage(), dpEx);
            } else {
                
                throw new JCoException(156, dpEx.getMessage(), dpEx);
            }
        } catch (Throwable th) {
            
            // Don't throw an exception here, but remember it; it is attached as cause
            // to the exception thrown below if no server configuration is available.
           providerExceptionThrown = true;
           serverProviderException = th;
            
            if (Trace.isOn(2, true)) {
                StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getServer(");
                buffer.append(serverName);
                buffer.append(" called on provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(" threw ");
                buffer.append(th);
                Trace.fireTrace(2, buffer.toString(), th);
            }
        }

        //If no configuration was cached, a new server instance has to be created,
        //otherwise there should be an instance existing in the cache. Compare the 
        //cached properties with the properties we got from the server data provider now.
        //Depending on the difference, we either create a new instance, trigger an update
        //or release the current instance and create a new one.
        CompareResult cmpResult;
        Hashtable<String, ServerInternal> availableServers = context.getAvailableServers();
        Hashtable<String, Properties> availableServerCfgs = context.getAvailableServerCfgs();
        ServerInternal availableServer = null;
        
        if(currentCfg == null) {
            //still no instance created
            if(updatedClonedCfg == null) {
                if (Trace.isOn(32)) {
                    StringBuilder buffer = new StringBuilder("[JCoAPI] JCoServerFactory.getServer(");
                    buffer.append(serverName);
                    buffer.append(") called on provider ");
                    buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                    buffer.append(" returned ");
                    buffer.append(providerExceptionThrown?serverProviderException:"<null>");
                    buffer.append(" on update");
                    Trace.fireTrace(32, buffer.toString());
                }
                // The remembered provider Throwable, if any, becomes the cause, which is the only
                // thing telling a provider failure apart from a name the provider simply does not
                // have.
                throw new JCoException(106, 
                                      "JCO_ERROR_RESOURCE", 
                                      new StringBuilder(64).append("Server ").append(serverName)
                                                           .append(" does not exist").toString(), 
                                      serverProviderException);
            } else {
                cmpResult = CompareResult.CREATED;
                if(Trace.isOn(128)) {
                    StringBuilder buffer = new StringBuilder(100);
                    buffer.append("[JCoAPI] JCoServerFactory.getServer(");
                    buffer.append(serverName);
                    buffer.append(") ");
                    buffer.append(cmpResult);
                    Trace.fireTrace(128, buffer.toString());
                }
                availableServer = createNewServer(serverName, updatedClonedCfg, availableServers, 
                                                  availableServerCfgs);
            }
            // Reached only after createNewServer succeeded, since the null case threw above.
            updateSSLServerContext(availableServer, serverName, updatedClonedCfg);

        } else {
            //should hold now (see above) in all other cases an instance in the cache
            //and we may compare the current with the updated properties
            GenericServerManager.determineServerType(updatedClonedCfg);
            cmpResult = compareServerCfg(currentCfg, updatedClonedCfg);
            if(Trace.isOn(128)) {
                StringBuilder buffer = new StringBuilder(100);
                buffer.append("[JCoAPI] JCoServerFactory.getServer(");
                buffer.append(serverName);
                buffer.append(") got from provider ");
                buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                buffer.append(' ');
                buffer.append(cmpResult == CompareResult.EQUALS ? "NO ACTION - properties are not changed" : cmpResult);
                Trace.fireTrace(128, buffer.toString());
            }

            switch (cmpResult) {
                case REMOVED:
                    // This case also covers a provider call that failed with a Throwable, because
                    // updatedClonedCfg then stays null.
                    removeFromCache(context, serverName, true, null);
                    throw new JCoException(106, 
                                           "JCO_ERROR_RESOURCE", 
                                           new StringBuilder("Server ").append(serverName)
                                                                       .append(" does no longer exist").toString(),
                                           serverProviderException);
                case CHANGED_RESTART:
                    //properties which affect the server connections have changed
                    ServerInternal[] removedServer = new ServerInternal[1];
                    // invokeStart is true only if the old server was running, that is neither
                    // STOPPED nor STOPPING, when it was removed. A server that was stopped
                    // therefore stays stopped after the restart.
                    boolean invokeStart = removeFromCache(context, serverName, false, removedServer);
                    ServerInternal oldServer = removedServer[0];

                    // Happens when a configuration was cached without an instance. The
                    // configuration is now gone from the cache, availableServer stays null and the
                    // method returns null, so the next lookup takes the CREATED path.
                    if (oldServer == null) {
                        if(Trace.isOn(128)) {
                            StringBuilder buffer = new StringBuilder(100);
                            buffer.append("[JCoAPI] JCoServerFactory.getServer(");
                            buffer.append(serverName);
                            buffer.append(") does not cache this server for restart");
                            Trace.fireTrace(128, buffer.toString());
                        }
                    } else {
                        // Asks the old instance to release its resources and move to STOPPED; the
                        // loop below polls for that state.
                        oldServer.releaseAndSetToStopped();
                        int counter = 0;
                        // Waits at most 20 times 500 ms, about 10 seconds, for the old server to
                        // reach STOPPED, releasing it again on each pass; after that the new
                        // server is created even if the old one has not stopped. An interrupt
                        // ends the wait early and is kept set on the thread.
                        while (oldServer.getState() != JCoServerState.STOPPED && counter < 20) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException irex) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            oldServer.releaseAndSetToStopped();
                            counter++;
                        }
                        // Created with the new properties and stored in both tables in place of
                        // the entries removeFromCache took out.
                        availableServer = createNewServer(serverName, updatedClonedCfg, availableServers, availableServerCfgs);
                    	JCoRepository serverRepo = oldServer.getRepository();
                    	// The old repository is carried over when it is a JCoCustomRepository or
                    	// not an AbapRepository at all. A plain AbapRepository is not passed on.
                    	if (serverRepo instanceof JCoCustomRepository || !(serverRepo instanceof AbapRepository)) {
                    	    availableServer.setRepository(serverRepo);
                    	}
                        try {
                            // Lets the new instance take over from the old one. Any failure is
                            // reported as configuration error 101 and leaves the new server cached
                            // but not started.
                            availableServer.updateOnChange(oldServer);
                        } catch (Exception ex) {
                            throw new JCoException(101, 
                                                   "JCO_ERROR_CONFIGURATION", ex.getMessage(), ex);
                        }
                    
                        updateSSLServerContext(availableServer, serverName, updatedClonedCfg);
                    
                        //only start the new instance, if the old one had to be stopped
                        if(invokeStart)
                            availableServer.start();
                    }
                  
                    break;

                case CHANGED_UPDATE: 
                    //properties were changed but do not need a server restart
                    //get the current instance and invoke the update
                    synchronized(this)
                    {
                        // The instance is looked up again rather than taken from removeFromCache,
                        // because in this case the cache entries stay in place.
                        availableServer = availableServers.get(serverName);
                    }
                    if(availableServer == null) {
                        throw new JCoException(108, "JCO_ERROR_INTERNAL", 
                                "Unable to find the server instance, although the server configuration is in cache.");
                    }
                
                    // The running instance is changed in place. The cached properties are replaced
                    // only after updateRunning and the SSL update succeed, so after a failure the
                    // next lookup compares against the old properties again and retries.
                    availableServer.updateRunning(updatedClonedCfg);
                    updateSSLServerContext(availableServer, serverName, updatedClonedCfg);
                    //update cache with new properties, so that the next lookup
                    //compares against them
                    synchronized(this)
                    {
                        availableServerCfgs.put(serverName, updatedClonedCfg);
                    }
                    break;

                case EQUALS:
                    //nothing hits the rule above, give back the currently cached instance
                    synchronized(this)
                    {
                        // The cached properties are kept, not replaced, yet the SSL context is
                        // still fetched from the provider, so its current context is applied even
                        // though the properties are unchanged.
                        availableServer = availableServers.get(serverName);
                    }
                    // A cached configuration without an instance makes this case return null.
                    if(availableServer != null) { 
                        updateSSLServerContext(availableServer, serverName, updatedClonedCfg);
                    }
                    break;
            }
        }
        
        return availableServer;
    }

    /**
     * Creates and caches a server under a name. The group key from IServerManager.computeGroupKey
     * is checked with serverManager.isAvailable first, and a key already in use gives
     * configuration error 101, so a second name cannot take a configuration whose key is taken.
     * The key is stored as jco.server.group_key before serverManager.getServer builds the
     * instance. compareServerCfg ignores that key, so it never triggers a restart. The instance
     * and the properties enter the two tables together under the monitor.
     */
    private ServerInternal createNewServer(String serverName, Properties updatedClonedCfg, Hashtable<String, ServerInternal> availableServers, 
            Hashtable<String, Properties> availableServerCfgs) throws JCoException {

        String serverKey = IServerManager.computeGroupKey(updatedClonedCfg);
        ServerInternal availableServer;
        synchronized(this){
            if (serverManager.isAvailable(serverKey)) {
                throw new JCoException(101, 
                                       "JCO_ERROR_CONFIGURATION",
                                       new StringBuilder(180).append("Server configuration ").append(serverName)
                                                             .append(" [").append(serverKey)
                                                             .append("] is already used for a running server").toString());
            }
            updatedClonedCfg.setProperty("jco.server.group_key", serverKey);
            availableServer = serverManager.getServer(updatedClonedCfg, true);
            availableServer.setServerName(serverName);
          
            availableServers.put(serverName, availableServer);
            availableServerCfgs.put(serverName, updatedClonedCfg);
        }
        return availableServer;
    } 
    
    /**
     * Returns null when the provider has no such server, otherwise a checked copy; this code
     * writes only to that copy, never to the provider's own Properties instance.
     */
    private static Properties getProperties(String serverName) throws JCoException {
        Properties properties = serverDataProvider.getServerProperties(serverName);
        if (properties != null) {
            properties = checkAndCopyProperties(serverName, properties);
        }
        return properties;
    }

    /**
     *  Checks the properties and throws JCoException in case of severe problem (wrong types) or
     *  modifies the setup in case of minor problems
     */
    private static Properties checkAndCopyProperties(String serverName, Properties properties) throws JCoException {
        // An empty set is provider error 120, which is kept distinct from null; callers treat null
        // as an unknown server.
        if (properties.isEmpty()) {
            // Entries expected for provider
            throw new JCoException(120,
                                   "JCO_ERROR_EXTENSION",
                                   new StringBuilder(230).append("An empty Properties instance of class ")
                                                     .append(properties.getClass().getName())
                                                     .append(" was returned from provider ")
                                                     .append(serverDataProvider == null ? 
                                                      "<null>" : 
                                                      serverDataProvider.getClass().getName())
                                                     .append(" for server ")
                                                     .append(serverName).toString());
        }
        // All edits go into the clone while the loop enumerates the original, so changing entries
        // never disturbs the enumeration.
        Properties copied = (Properties) properties.clone();
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements()) {
            final Object objKey = keys.nextElement();
            final String strKey = objKey.toString(); // keys must be non-null Strings or otherwise convertible to String
            final Object objValue = properties.get(objKey);
            // A null value is reported as provider error 120 naming the offending key.
            if (objValue == null) {
                throw new JCoException(120,
                                       "JCO_ERROR_EXTENSION",
                                       new StringBuilder(320).append("An inconsistent Properties instance of class ")
                                                         .append(properties.getClass().getName())
                                                         .append(" was returned from provider ")
                                                         .append(serverDataProvider == null ? 
                                                          "<null>" : 
                                                          serverDataProvider.getClass().getName())
                                                         .append(" for server ")
                                                         .append(serverName)
                                                         .append(": Illegal <null> value is stored for the contained key \"")
                                                         .append(strKey).append('"').toString());
            }
            
            if (securePropertyKeys.contains(strKey)) {
                // property should contain a secure String => ensure that value is either empty or a secure String
                String strValue =  objValue.toString(); // properties must be non-null Strings or otherwise convertible to String
                if (strValue.length() >= 48) { // correct obfuscated (non-clear-text) value
                    strValue = Obfuscator.decode(strValue);   // get clear-text value (may be null or length == 0)
                }
                if (strValue == null || strValue.length() == 0 || (strValue.charAt(0) == ' ' && strValue.trim().length() == 0)) {
                    // value is null, empty or consists only of one or more blanks => should be removed from properties
                    copied.remove(strKey);
                } else { // correct setting of clear-text value
                    strValue = JCoRuntime.createSecureString(strValue);  // get a secure and encrypted String for the value
                    copied.put(strKey, strValue);
                }
            } else { 
                // if type of value is not String then it must be a String-convertible object that is converted to a conventional String
                if (!(objValue instanceof String)) {
                    // Example: an Integer 5 is stored as the String "5", so getProperty, which
                    // ignores non-String values, can see it later.
                    String strValue =  objValue.toString(); // properties must be non-null Strings or otherwise convertible to String
                    copied.put(strKey, strValue);
                }
            }
        }
        return copied;
    }
    
    /**
     * Applies the provider's SSL server context only when jco.server.type is "W" or unset, and
     * jco.server.use_tls is unset or JCoRuntime.toBoolean says true. Example: type "A" returns at
     * once, while type "W" with use_tls unset asks the provider. A DataProviderException becomes
     * 101 for INVALID_CONFIGURATION and 156 otherwise, the same mapping update uses for property
     * lookups.
     */
    private void updateSSLServerContext(ServerInternal server, String serverName, Properties properties) throws JCoException {
         String serverType = properties.getProperty("jco.server.type");
         if (serverType != null && !"W".equals(serverType)) { // TLS is only used by server type W
             return; // nothing to do
         }
         String useTLS = properties.getProperty("jco.server.use_tls");
         if (useTLS != null && !JCoRuntime.toBoolean(useTLS)) { // TLS explicitly switched off
             return; // nothing to do
         }
         try {
             // The context is passed on exactly as the provider returns it, a null included.
             server.setSSLServerContext(serverDataProvider.getSSLServerContext(serverName));
         } catch (DataProviderException dpEx) {
             if (Trace.isOn(4)) {
                 StringBuilder buffer = new StringBuilder(220);
                 buffer.append("[JCoAPI] JCoServerFactory.updateSSLServerContext(");
                 buffer.append(serverName);
                 buffer.append(") called provider ");
                 buffer.append(serverDataProvider == null ? "<null>" : serverDataProvider.getClass().getName());
                 buffer.append(" which threw a DataProviderException during SSLContext update:");
                 Trace.fireTrace(4, buffer.toString(), dpEx);
             }
   
             if (dpEx.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION) {

                 throw new JCoException(101, dpEx.getMessage(), dpEx);
             } else {
      
                 throw new JCoException(156, dpEx.getMessage(), dpEx);
             } 
         }
     }
}
