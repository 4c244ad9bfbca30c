/*
 * Keeps pooled client connections in line with the application servers that a message server
 * currently lists for each pool's logon group. Callers queue pools through addPool and removePool,
 * and each execute run first applies that queue under addRemoveMutex. It then queries the server
 * names for every registered factory's master connection and stores them in a static cache keyed
 * by factory name. Available connections whose host is not in that set are disconnected.
 * isApplicationServerStillInLG reads the same cache without taking any pool lock. Locks are always
 * taken in this order: poolingFactories, then addRemoveMutex, then each factory's mutex.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.driver.LG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal case implementation of logon group checker class
 */
final class LGChecker implements AutoJobRunner.AutoJob
{
    /**
     * List of all relevant pool factories
     */
    private ArrayList<PoolingFactory> poolingFactories = new ArrayList<PoolingFactory>();
    /**
     * Cache of AS name lists for logon groups of pool factories
     */
    private static final ConcurrentHashMap<String, HashSet<String>> lgAppserverInfoCache = new ConcurrentHashMap<String, HashSet<String>>(10);
    
    /**
     * Mutex to protect list of pool factories which should be added or removed
     */
    private final Object addRemoveMutex = new Object();
    /**
     * Pool factories which should be added in the next run 
     */
    private HashSet<PoolingFactory> toAdd = new HashSet<PoolingFactory>(10);
    /**
     * Pool factories which should be removed in the next run
     */
    private HashSet<PoolingFactory> toRemove = new HashSet<PoolingFactory>(10);

    /**
     * Frequency for checking AS name lists
     */
    private long checkPeriod;
    /**
     * Last check timestamp
     */
    private long lastExecution;
    
    /**
     * Connection manager
     */
    private ConnectionManager connManager;

    
    /**
     * Constructs a new LGChecker
     * 
     * @param checkPeriod	interval between checks
     */
    LGChecker(long checkPeriod)
    {
        // Fetched once; execute uses it to accept only queued factories that are still registered
        // for their context and destination ID.
        connManager = ConnectionManager.getConnectionManager();
        this.checkPeriod = checkPeriod;
    }
    
    /**
     * Sets the frequencey for LG checks 
     * 
     * @param checkPeriod	frequenzcey
     */
    void setCheckPeriod(long checkPeriod)
    {
        // Only changes what getExecutePeriod returns; nothing else in the checker reads
        // checkPeriod.
        this.checkPeriod = checkPeriod;
    }

    /**
     * Adds a PoolingFactory to the LGChecker 
     * @param pool	PoolingFactory
     */
    final void addPool(PoolingFactory pool)
    {
        synchronized(addRemoveMutex)
        {
            // A pending removal and a new add cancel out. For example, a registered pool that is
            // removed and re-added before the next run simply stays in poolingFactories.
            if(toRemove.remove(pool))
            {
                return;
            }
            toAdd.add(pool);
        }
    }
    
    /**
     * Removes a PoolingFactory from the LGChecker 
     * @param pool	PoolingFactory
     */
    final void removePool(PoolingFactory pool)
    {
        synchronized(addRemoveMutex)
        {
            // An add still pending is cancelled instead, so a pool added and removed between two
            // runs is never registered.
            if(toAdd.remove(pool))
            {
                return;
            }
            toRemove.add(pool);
        }
    }
    
    /**
     * Performs LG/AS consistency check
     * @see com.sap.conn.jco.rt.AutoJobRunner.AutoJob#execute()
     */
    public final void execute()
    {
        // Taken before any lock is acquired, so it records when the run started even if the run
        // then waits on poolingFactories.
        lastExecution = System.currentTimeMillis();
        // Lives for one run only. Factories with the same router, host, service and group share a
        // single message-server query, and a failed (null) result is reused too.
        HashMap<String, HashSet<String>> queryResultCache = new HashMap<String, HashSet<String>>(11);
        // The whole run holds this lock, so a second concurrent execute waits until the first has
        // finished.
        synchronized(poolingFactories)
        {
            // first handle add and remove requests
            synchronized(addRemoveMutex)
            {
                for(PoolingFactory factory : toRemove)
                {
                    poolingFactories.remove(factory);
                    // Dropping the static entry makes isApplicationServerStillInLG return true for
                    // this factory's connections from now on.
                    lgAppserverInfoCache.remove(factory.getName());
                }
                toRemove.clear();
                
                for(PoolingFactory factory : toAdd)
                {
                    // Factories no longer known to the connection manager are silently discarded,
                    // and the contains check keeps the ArrayList free of duplicates.
                    if(connManager.getFactoryByDestinationID(factory.getContext(), factory.getDestinationID()) != null && 
                       !poolingFactories.contains(factory))
                    {
                        // only add pools which are registered at the connection manager
                        poolingFactories.add(factory);
                    }
                }
                toAdd.clear();
            }
            for(int i = poolingFactories.size() -1 ; i >= 0; i--)
            {
                PoolingFactory factory = poolingFactories.get(i);
                // Held while the factory's available list is read and connections are disconnected
                // from it.
                synchronized(factory.mutex)
                {
                    // query (or retrieve cached values of) as names for group
                    String queryKey = createQueryKey(factory.master);
                    HashSet<String> appservers = queryResultCache.get(queryKey);
                    // A key that is present with a null value means the query already failed in
                    // this run; containsKey tells this apart from a key not queried yet, so a
                    // failure is not retried within the same run.
                    if(appservers == null && !queryResultCache.containsKey(queryKey))
                    {
                        // Result was not in the cache
                        appservers = queryLogonGroupApplicationServers(factory.master);
                        queryResultCache.put(queryKey, appservers);
                    }
                    String factoryName = factory.getName();
                    // Also true for the empty set that the query returns for return code -14.
                    if(appservers != null)
                    {
                        // Overwrites the previous set for this factory, so the cache always
                        // reflects the most recent successful query.
                        lgAppserverInfoCache.put(factoryName, appservers);
                        if(Trace.isOn(16))
                        {
                            StringBuilder sb = new StringBuilder(200);
                            sb.append("[JCoRFC] Added appservers for pooling factory ").append(factoryName);
                            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(factory.context))
                            {
                                sb.append(" belonging to tenant ").append(factory.context.getTenant()); 
                            }
                            sb.append(" to cache: ").append(appservers);
                            Trace.fireTrace(16, sb.toString());
                        }
                        // check if and as name is reachable
                        for(int j = factory.available.size() - 1; j >= 0; j--)
                        {
                            ClientConnection client = factory.available.get(j);
                            // With an empty set this always returns true, so a group reported with
                            // no instances disconnects nothing.
                            if(!containsApplicationServer(appservers, client))
                            {
                                // as is not reachable anymore - remove it from pool
                                factory.disconnectAndRemovePooledConnection(client);
                            }
                        }
                    }
                    else // the appserver list could not be queried: drop the cached entry and its available connections
                    {
                        // All available connections are dropped only when a set from an earlier
                        // run existed. If no entry was cached, for example when the very first
                        // query fails, the connections are kept.
                        appservers = lgAppserverInfoCache.remove(factoryName);
                        if(appservers != null)
                        {
                            if(Trace.isOn(16))
                            {
                                StringBuilder sb = new StringBuilder(200);
                                sb.append("[JCoRFC] Removed appservers for pooling factory ").append(factoryName);
                                if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(factory.context))
                                {
                                    sb.append(" belonging to tenant ").append(factory.context.getTenant()); 
                                }
                                sb.append(" from cache: ").append(appservers);
                                Trace.fireTrace(16, sb.toString());
                            }
                            // hard removal of all available connections!
                            for(int j = factory.available.size() - 1; j >= 0; j--)
                            {
                                ClientConnection client = factory.available.get(j);
                                factory.disconnectAndRemovePooledConnection(client);
                            }
                        }
                    }
                }
            }
        }
    }


	/**
	 * Builds "host|service|group", where host carries the router prefix just as the query uses it.
	 * For example, router "/H/gw", host "ms1", service "3600" and group "PUBLIC" give
	 * "/H/gw/H/ms1|3600|PUBLIC". Without a router the key is "ms1|3600|PUBLIC". A null part is
	 * appended as "null".
	 */
	private static String createQueryKey(ClientConnection client)
	{
        String mshost = client.logonParams.getMshost();
        String msserv = client.logonParams.getDerivedMsserv();
        String logonGroup = client.logonParams.getGroup();
        String sapRouter = client.logonParams.getSaprouter();
        String mshostWithSapRouter;
    	// The router prefix is used only when it is non-empty and a host exists. A router string
    	// that already ends in "/H/" gets the host appended directly, without a second "/H/".
    	if (sapRouter != null && sapRouter.length() > 0 && mshost != null)
    	{
    		if (sapRouter.endsWith("/H/"))
    		{
    			mshostWithSapRouter = new StringBuilder(sapRouter.length() + mshost.length()).append(sapRouter).append(mshost).toString();
    		}
    		else
    		{
    			mshostWithSapRouter = new StringBuilder(sapRouter.length() + mshost.length() + 3).append(sapRouter).append("/H/").append(mshost).toString();
    		}
    	}
    	else
    	{
    		mshostWithSapRouter = mshost;
    	}
    	final StringBuilder cacheKeyBuilder = new StringBuilder(60).append(mshostWithSapRouter).append('|').append(msserv).append('|').append(logonGroup);
        return cacheKeyBuilder.toString();
	}
	
    /**
     * Executes a query to the message server for  an AS list for the logon group 
     * @param client	Connection Information
     * @return	set of AS hosts (null on error)
     */
	private static HashSet<String> queryLogonGroupApplicationServers(ClientConnection client)
     {
        // Builds the same router-prefixed host as createQueryKey, so runs that share a key also
        // share a query.
        String mshost = client.logonParams.getMshost();
        String msserv = client.logonParams.getDerivedMsserv();
        String logonGroup = client.logonParams.getGroup();
        String sapRouter = client.logonParams.getSaprouter();
        String mshostWithSapRouter;
    	if (sapRouter != null && sapRouter.length() > 0 && mshost != null)
    	{
    		if (sapRouter.endsWith("/H/"))
    		{
    			mshostWithSapRouter = new StringBuilder(sapRouter.length() + mshost.length()).append(sapRouter).append(mshost).toString();
    		}
    		else
    		{
    			mshostWithSapRouter = new StringBuilder(sapRouter.length() + mshost.length() + 3).append(sapRouter).append("/H/").append(mshost).toString();
    		}
    	}
    	else
    	{
    		mshostWithSapRouter = mshost;
    	}

        HashSet<String> appserverNames = new HashSet<String>(11);
        // Out-parameter for the native call. result[0] is filled with one entry per server, and
        // each entry is an array of key/value pairs ([0] is the key, [1] the value).
        String[][][][] result = new String[1][][][];
        int rc = LG.nativeGetAsForLG(mshostWithSapRouter, msserv, logonGroup, result);
        if (rc != 0)
        {
            if (Trace.isOn(2))
            {
                Trace.fireTrace(2, 
                        new StringBuilder(150)
                        .append("[JCoRFC] Message server query failed with return code ").append(rc).append(": ")
                        .append(LG.createErrorMessage(rc, mshost, logonGroup))
                        .toString());
            }
            // Returning an empty set instead of null lets execute cache it and keep all
            // connections, since containsApplicationServer treats an empty set as valid.
            if (rc == -14)
            {
                return appserverNames; // return empty list (this means no instances of the logon group)
            }
            // Any other nonzero code gives null, which makes execute drop the cached set and that
            // factory's available connections.
            return null;
        }
        for(int i = 0; i < result[0].length; i++)
        {
            String[][] asinfo = result[0][i];
            for(int j = 0; j < asinfo.length; j++)
            {
                String key = asinfo[j][0];
                String value = asinfo[j][1];
                if("asname".equals(key))
                {
                    int len = value.length();
                    // Example: "host1_ABC_00" has length 12, with '_' at positions 5 and 9 and
                    // digits at 10 and 11, so "host1" is stored. The len > 7 check keeps at least
                    // one character of the name.
                    if(len > 7 && value.charAt(len - 7) == '_' && value.charAt(len - 3) == '_' && 
                            Character.isDigit(value.charAt(len - 2)) && Character.isDigit(value.charAt(len - 1)))
                    {
                        // strip the "_XXX_NN" suffix (system ID and instance number) from as name
                        appserverNames.add(value.substring(0, len - 7));
                    }
                    else
                    {
                        appserverNames.add(value);
                    }
                }
                else if("hname".equals(key))
                {
                    // Host names are stored unchanged next to the stripped instance names, so a
                    // connection matches by either form.
                    appserverNames.add(value);
                }
            }
        }
        return appserverNames;
    }
    
     
     /**
      * Checks if an application server of client connection is still in logon group
      *  
      * @param	client	Client connection
      * @return 	true if valid, false if invalid
      */
     static boolean isApplicationServerStillInLG(ClientConnection client)
     {
        if(client == null)
        {
            // A null connection always counts as no longer valid.
            return false;
        }
        // no sync on pool->mutex here, only the cache entry is retrieved
        HashSet<String> appserverNames = null;
        // Connections with no pool, or whose pool has no name or no cache entry, are reported as
        // valid below.
        if(client.pool != null)
        {
            String factoryName = client.pool.getName();
            if(factoryName != null)
            {
                appserverNames = lgAppserverInfoCache.get(factoryName);
            }
        }
        if(appserverNames == null)
        {
            // can also happen if connection is not in pool
            // or the pool is not one of the registered pools of the LgChecker 
            return true;
        }
        return containsApplicationServer(appserverNames, client);
     }
     
     private static boolean containsApplicationServer(HashSet<String> appserverNames, ClientConnection client)
     {
    	 // Checked before the handle, so an empty set accepts even a connection that has no
    	 // rfcHandle.
    	 if (appserverNames.isEmpty())
    	 {
    		 return true; // empty lists are regarded as valid
    	 }
         // Without a handle there is no host to compare, so a non-empty set rejects the
         // connection.
         if(client.rfcHandle == null)
         {
             return false;
         }
         // The handle's hostname is preferred, and target is used only when hostname is null.
         String appServer = client.rfcHandle.hostname != null ? client.rfcHandle.hostname : client.rfcHandle.target;
         if(appServer == null || appServer.isEmpty())
         {
             return false;
         }
         return appserverNames.contains(appServer);
     }

     /**
      * Returns execute period of this job
      * @return 	execute period in ms
      * 
      *         (interface com.sap.conn.jco.rt.AutoJobRunner.AutoJob)
      */
     public long getExecutePeriod()
     {
         return checkPeriod;
     }

     /**
      * Returns timestamp of last execution
      * @return	execution timestamp 
      * 
      *         (interface com.sap.conn.jco.rt.AutoJobRunner.AutoJob)
      */
     public long getLastExecutionTime()
     {
         // Stays 0 until the first execute.
         return lastExecution;
     }
}
