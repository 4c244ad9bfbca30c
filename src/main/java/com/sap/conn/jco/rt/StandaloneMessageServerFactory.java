/*
 * Keeps per-tenant caches of message server instances in step with one message server data
 * provider, which is held in a static field shared by every instance of the factory. A lookup
 * through getMessageServerInstance reads the current tenant's cache and asks the provider through
 * update when the entry is missing or the provider sends no events. update fetches, validates and
 * copies the properties, then creates, replaces, revalidates or deletes the cached instance. A
 * provider that supports events gets this factory as its listener, whose deleted and updated
 * reconcile only the named entry of the current tenant. Installing a provider with
 * updateMessageServerDataProvider rechecks every cached entry of every tenant against it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.MessageServerDataEventListener;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ms.JCoMessageServerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Implements the listener interface so that an installed provider with event support can push
 * deletions and changes into the caches, instead of being asked on each lookup.
 */
public final class StandaloneMessageServerFactory
	extends JCoMessageServerFactory
	implements MessageServerDataEventListener
{
	/**
	 * Static, so the provider installed through any factory instance is the one all instances use;
	 * it stays null until updateMessageServerDataProvider is called, directly or from the
	 * constructor with a non-null provider.
	 */
	private static MessageServerDataProvider messageServerDataProvider;

	/**
	 * Returns the factory held by the runtime. The cast only succeeds when the runtime is a
	 * DefaultJCoRuntime, and for any other runtime type the ClassCastException becomes an
	 * unchecked RuntimeException.
	 */
	public static StandaloneMessageServerFactory get()
	{
		JCoRuntime runtime = JCoRuntimeFactory.getRuntime();		
		try {
			return ((DefaultJCoRuntime)runtime).getMessageServerFactory();
		}
		catch (ClassCastException ex) {
			throw new RuntimeException("StandaloneMessageServerFactory is only available in standalone environment");
		}
	}
	/**
	 * A null provider leaves the static field as it is rather than clearing it, so creating
	 * another factory without a provider does not remove a provider that is already installed.
	 */
	StandaloneMessageServerFactory(MessageServerDataProvider provider)
	{
		if(provider!=null)
		{
			updateMessageServerDataProvider(provider);
		}
	}

	/**
	 * Replaces the provider for all factories. Passing null clears it, after which lookups can
	 * only return instances that are already cached. For a non-null provider, each cached entry of
	 * each tenant is reconciled through update, so entries the new provider no longer knows are
	 * dropped and changed ones are replaced.
	 */
	final void updateMessageServerDataProvider(MessageServerDataProvider provider)
	{
		messageServerDataProvider = provider;
		if (provider != null) {
			if(provider.supportsEvents())
			{
				// Without this registration, an event-capable provider would have no listener, yet
				// getMessageServerInstance would still skip asking it about cached entries.
				provider.setMessageServerDataEventListener(this);
			}
			Collection<TenantContext> allTenants = JCoRuntimeFactory.getRuntime().tenantManager.getAllTenants();
			for(TenantContext context : allTenants)
			{
	            // The keys are copied into a list first because update puts into and removes from
	            // this same map, which would break an iteration over its live key set.
	            List<String> cachedServersCfgs = new ArrayList<String>();
	            WeakHashMap<String,MessageServerInternal> availableMessageServerInstances = context.getAvailableMessageServerInstances();
	            cachedServersCfgs.addAll(availableMessageServerInstances.keySet());
	            for(String name:cachedServersCfgs)
	            {
		            try
		            {
	            		// The map is weak, so the value may already be gone and be null here;
	            		// update then treats the name as uncached and creates a fresh instance if
	            		// the provider still has properties for it.
	            		update(context, name, availableMessageServerInstances.get(name));
		            }
		            catch(JCoException e)
		            {
		                // update throws group 106 when the provider yields no properties for the
		                // name, so the entry is dropped. If update already removed it, remove
		                // returns null and the instance is not notified twice. Any other error is
		                // only traced, and the old instance stays cached.
		                if(e.getGroup()==106)
		                	removeFromCache(context, name);
		                else
		                	Trace.fireTraceCritical("[JCoAPI] exception during update of cached JCoMessageServer "+name,e);
		            }
	            }
			}
		}
	}
	/**
	 * Drops the named entry from the current tenant context and tells the removed instance it was
	 * deleted; a name that is not cached, null included, changes nothing.
	 */
	@Override
	public void deleted(String messageServerName)
	{
		TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
		if (Trace.isOn(8, true))
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] StandaloneMessageServerFactory got event deleted" + " for JCoMessageServer ")
					.append(messageServerName == null ? "<null>" : messageServerName).append(')').toString());

		removeFromCache(context, messageServerName);
	}

	/**
	 * remove returns the dropped instance, so deleted() runs only when an entry was actually
	 * present.
	 */
	private void removeFromCache(TenantContext context, String messageServerName) {
		MessageServerInternal ms = context.getAvailableMessageServerInstances().remove(messageServerName);
		if (ms != null)
			ms.deleted();
	}
	/**
	 * Reconciles the named entry with the provider at once instead of waiting for the next lookup;
	 * a name not yet cached is created and cached if the provider has properties for it.
	 * JCoExceptions, including group 106 for a name the provider no longer knows, are traced
	 * rather than thrown back to the caller.
	 */
	@Override
	public void updated(String messageServerName)
	{
		TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
		if (Trace.isOn(8, true))
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] StandaloneMessageServerFactory got event updated" + " for JCoMessageServer ")
					.append(messageServerName == null ? "<null>" : messageServerName).toString());
		try
		{
            update(context,messageServerName,context.getAvailableMessageServerInstances().get(messageServerName));
		}
		catch(JCoException e)
		{
            Trace.fireTraceCritical(new StringBuilder("[JCoAPI] ")
                            .append(MessageServerDataEventListener.class.getSimpleName())
                            .append('.')
                            .append("updated(").append(messageServerName).append(')')
                            .append(" called on provider ")
                            .append(messageServerDataProvider == null ? "<null>" : messageServerDataProvider.getClass().getName())
                            .append(" throws exception: ")
                            .append(e.toString())
                            .toString());
		}
	}

	/**
	 * This reconciles one cache entry with the provider. A missing instance with properties is
	 * created and cached. A cached instance without properties is deleted and group 106 is thrown.
	 * Changed properties mark the cached instance updated and cache a new one in its place, and
	 * unchanged ones only revalidate it.
	 */
	private MessageServerInternal update(TenantContext context,String messageServerName, MessageServerInternal messageServer) throws JCoException
    {
        Properties properties = null;
        // Holds an unexpected provider failure so it can become the cause of the group 106
        // exception below.
        Throwable messageServerProviderException = null;
        try
        {
        	// A JCoException here comes from the checks in checkAndCopyProperties. It is rethrown
        	// unchanged after tracing, before the cache is touched.
        	properties = getProperties(messageServerName);
        }
        catch(JCoException jex)
        {
            // message server data provider returned wrong properties
            if (Trace.isOn(4))
            	Trace.fireTrace(4,
                        new StringBuilder(220)
                                .append("[JCoAPI] ")
                                .append(this.getClass().getSimpleName())
                                .append('.')
                                .append("getMessageServerInstance" + "(")
                                .append(messageServerName)
                                .append(')')
                                .append(" called provider ")
                                .append(messageServerDataProvider.getClass().getName())
                                .append(" which returned an invalid configuration:").toString()
                        , jex);

            throw jex;
        }
        catch(DataProviderException dpe)
        {
            // different other exceptions from message server data provider
        	if (Trace.isOn(4))
        		Trace.fireTrace(4,
                        new StringBuilder("[JCoAPI] ")
                        		.append(this.getClass().getSimpleName())
                        		.append('.')
                        		.append("getMessageServerInstance" + "(")
                        		.append(messageServerName)
                        		.append(')')
                        		.append(" called on provider ")
                        		.append(messageServerDataProvider.getClass().getName())
                        		.append(" thrown ")
                        		.append(dpe.toString())
                        		.toString()
                        ,dpe);
            // INVALID_CONFIGURATION maps to group 101 and every other reason to group 156, with
            // the provider exception kept as the cause.
            if(dpe.getReason()== DataProviderException.Reason.INVALID_CONFIGURATION)
            	throw new JCoException(101,dpe.getMessage(),dpe);
            throw new JCoException(156,dpe.getMessage(),dpe);
        }
        catch(Throwable th)
        {
            // Any other throwable is not rethrown. properties stays null, so the code below
            // handles the name as unknown and passes this throwable along as the cause.
            messageServerProviderException = th;
            if (Trace.isOn(32, true))
                Trace.fireTrace(32
                        ,new StringBuilder("JCoMessageServer ").append(messageServerName)
                        	.append(" called on provider ")
                        	.append(messageServerDataProvider == null ? "<null>" : messageServerDataProvider.getClass().getName())
                        	.append(" could not be created: ")
                        	.append(th.getMessage())
                        	.toString()
                        ,th);
        }
        
        if(messageServer == null)
        {
            // With nothing cached and no properties, the name is unknown. The message says "does
            // not exist" when the provider returned null, and "could not be created" when it
            // threw.
            if(properties == null)
            {
                if(Trace.isOn(32))
                	Trace.fireTrace(32,
                            new StringBuilder("[JCoAPI] ")
                                    .append(this.getClass().getSimpleName())
                                    .append('.')
                                    .append("getMessageServerInstance")
                                    .append('(')
                                    .append(messageServerName)
                                    .append(')')
                                    .append(" called on provider ")
                                    .append(messageServerDataProvider == null ? "<null>" : messageServerDataProvider.getClass().getName())
                                    .append(" returned ")
                                    .append(messageServerProviderException == null ? "<null>" : messageServerProviderException.toString())
                                    .append(" on update")
                                    .toString());

                StringBuilder sb = new StringBuilder("JCoMessageServer ").append(messageServerName);
                if(messageServerProviderException == null) {
                    sb.append(" does not exist");
                }
                else {
                    sb.append(" could not be created: ")
                      .append(messageServerProviderException.toString());
                }
                throw new JCoException(106
                                       ,"JCO_ERROR_RESOURCE"
                                       , sb.toString()
                                       , messageServerProviderException);
            }
            if (Trace.isOn(128))
            	Trace.fireTrace(128
    					,new StringBuilder(100).append("[JCoAPI] ")
    					.append(this.getClass().getSimpleName())
    					.append('.').append("update")
    					.append('(').append(messageServerName).append(')').append(" created").toString());

            // The new instance goes into the cache of the context passed in: the current tenant's
            // for lookups and events, and the tenant being rechecked when a provider is installed.
            messageServer = new DefaultMessageServer(messageServerName);
            messageServer.setProperties(properties);
            context.getAvailableMessageServerInstances().put(messageServerName, messageServer);
        }
        else 
        {
            if(properties == null)
            {
                // The entry is removed before throwing, so the instance is notified through
                // deleted() and the next lookup has no stale entry to return.
                removeFromCache(context, messageServerName);
                if(Trace.isOn(32))
                	Trace.fireTrace(32,
                            new StringBuilder("[JCoAPI] ")
                                    .append(this.getClass().getSimpleName())
                                    .append('.')
                                    .append("update" + "(")
                                    .append(messageServerName)
                                    .append(')')
                                    .append(" called on provider ")
                                    .append(messageServerDataProvider == null ? "<null>" : messageServerDataProvider.getClass().getName())
                                    .append(" returned ")
                                    .append(messageServerProviderException == null ? "<null>" : messageServerProviderException.toString())
                                    .append(" on update - MasseageServer has been deleted ")
                                    .toString());
                throw new JCoException(106
                                       ,"JCO_ERROR_RESOURCE"
                                       , new StringBuilder("JCoMessageServer ").append(messageServerName).append(" does not exist anymore").toString(),
                                       messageServerProviderException);
            }
            // Compares the cached instance's properties with the validated copy just obtained from
            // the provider.
            boolean propertiesUnchanged = messageServer.matchesProperties(properties);
            if (Trace.isOn(128))
            {
				StringBuilder sb = new StringBuilder(100).append("[JCoAPI] ").append(this.getClass().getSimpleName()).append('.').append("update")
						.append('(').append(messageServerName).append(')').append(" received ").append(propertiesUnchanged ? " unchanged " : " updated ")
						.append(" properties from provider").append(
								messageServerDataProvider == null ? "<null>" : messageServerDataProvider.getClass().getName());
            	Trace.fireTrace(128,sb.toString());

            }
            if(!propertiesUnchanged)
            {
              // Holders of the old instance are told it changed; a new instance with the new
              // properties replaces it in the cache, so the next lookup returns a valid one.
              messageServer.updated();
              messageServer = new DefaultMessageServer(messageServerName);
              messageServer.setProperties(properties);
              context.getAvailableMessageServerInstances().put(messageServerName, messageServer);
            }
            else
            {
            	// With unchanged properties, the same object is marked valid, refreshed, and stays
            	// cached and returned.
            	messageServer.valid();
            	messageServer.refresh();
            }
        }
        // After a property change, this is the new cached object, not the one passed in.
        return messageServer;
    }
	
    /**
     * Requires an installed provider, since it is dereferenced here. A null result is returned
     * unchanged, and update reads it as a server that does not exist; any other result is traced
     * and then replaced by a validated copy.
     */
    private Properties getProperties(String messageServerName)
	    throws JCoException
	{
		Properties properties = messageServerDataProvider.getMessageServerProperties(messageServerName);
		
		if(Trace.isOn(8))
    	{
			StringBuilder sb = new StringBuilder(256)
						.append('[').append("JCoAPI")
								.append("] ")
						.append(this.getClass().getSimpleName()).append('.')
						.append("getMessageServerInstance").append('(')
						.append(messageServerName).append(')')
						.append(" got from provider ")
						.append(messageServerDataProvider.getClass().getName());
			TenantContextManager tenantContextManager = JCoRuntimeFactory.getRuntime().getTenantContextManager();
			TenantContext context = tenantContextManager.getTenantContext();
			// The tenant is named in the trace only when the current context is not the default
			// one.
			if(!tenantContextManager.isDefaultContext(context))
				sb.append(" in tenant ").append(context.getTenant());
			sb.append(" the following properties: ").append(Trace.bufferForConnectionProperties(properties));
			Trace.fireTrace(8,sb.toString());
		}
		
		if(properties != null)
        {
			// validate the properties and copy them with string values
            properties = checkAndCopyProperties(messageServerName
                                                ,properties);
        }
		
		return properties;
	}
	
    /**
     * Rejects empty properties, or a key whose value reads as null, with group 120. It returns a
     * clone in which each non-String value is also stored as its toString() under the string form
     * of its key. getProperty ignores non-String values, so without this step it could not read
     * them; an Integer 3600 under the service key, for example, becomes "3600". Host, service and
     * system id are then handed to DefaultMessageServer.checkProperties.
     */
    private Properties checkAndCopyProperties(String messageServerName,	Properties properties)
    	throws JCoException
    {
        // check message server properties
        if(properties.isEmpty())
            throw new JCoException(120
                                            ,"JCO_ERROR_EXTENSION"
                                            , new StringBuilder(230)
                                                    .append("An empty Properties instance of class ")
                                                    .append(properties.getClass().getName())
                                                    .append(" was returned for message server ")
                                                    .append(messageServerName)
                                                    .toString());
       
        // Hashtable's clone is a separate table, so the conversions put into the copy leave the
        // provider's own Properties object unchanged.
        Properties copied= (Properties) properties.clone();
        // Keys are enumerated from the original, not the clone, so putting converted entries into
        // the clone cannot disturb this enumeration.
        for(Enumeration<Object> keys = properties.keys(); keys.hasMoreElements(); )
        {
            Object objKey = keys.nextElement();
            String strKey = objKey.toString();
            Object objValue = properties.get(objKey);

            if(objValue == null)
                throw new JCoException(120
                                                ,"JCO_ERROR_EXTENSION"
                                                , new StringBuilder(320)
                                                        .append("An inconsistent Properties instance of class ")
                                                        .append(properties.getClass().getName())
                                                        .append(" was returned from provider ")
                                                        .append(messageServerDataProvider.getClass().getName())
                                                        .append(" for message server ")
                                                        .append(messageServerName)
                                                        .append(": Illegal <null> value is stored for the contained key \"")
                                                        .append(strKey)
                                                        .append('"')
                                                        .toString());
            if(!(objValue instanceof String))
            {
                String strValue = objValue.toString();
                copied.put(strKey, strValue);
            }
        }

        // Missing keys yield null here and are passed to the check as null.
        String mshost = copied.getProperty("jco.message_server.host");
        String msserv = copied.getProperty("jco.message_server.service");
        String sysid = copied.getProperty("jco.message_server.system_id");
        DefaultMessageServer.checkProperties("jco.message_server.host", mshost,
        		"jco.message_server.service", msserv,
                "jco.message_server.system_id", sysid);
        return copied;
    }

    /**
     * A null name is rejected with group 106. Without a provider, only a cached instance can be
     * returned, and a missing one yields group 106. With an event-capable provider, a cached
     * instance is returned without asking it, since deleted and updated keep the entry current. A
     * provider without events is asked through update on every lookup, so a changed configuration
     * yields a new instance.
     */
    @Override
    protected MessageServerInternal getMessageServerInstance(String messageServerName) throws JCoException
    {

	
        if (Trace.isOn(32))
        	Trace.fireTrace(32,new StringBuilder("[JCoAPI] ")
                                                  .append(this.getClass().getSimpleName())
                                                  .append('.')
                                                  .append("getMessageServerInstance")
                                                  .append('(')
                                                  .append(messageServerName == null ? "<null>" : messageServerName)
                                                  .append(')')
                                                  .append(" calls on provider ")
                                                  .append(messageServerDataProvider == null ? "<null>" : messageServerDataProvider.getClass().getName())
                                                  .toString());

        if(messageServerName == null)
            throw new JCoException(106
                                                ,"JCO_ERROR_RESOURCE","Message server name is <null> when looking up a JCoMessageServer. " +
                                                "Please specify a message server name.");
        TenantContext context = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
        
        WeakHashMap<String,MessageServerInternal> availableMessageServerInstances = context.getAvailableMessageServerInstances();
        // The cache is read before the provider check so that the no-provider branch can still
        // return a cached instance.
        MessageServerInternal ms = availableMessageServerInstances.get(messageServerName);
     	if(messageServerDataProvider == null)
        {
            if(Trace.isOn(2, true))
                Trace.fireTrace(2, new StringBuilder(200).append("[JCoAPI] ")
                                                           .append(this.getClass().getSimpleName())
                                                           .append('.')
                                                           .append("getMessageServerInstance")
                                                           .append('(')
                                                           .append(messageServerName)
                                                           .append(')')
                                                           .append(" called, but no provider is registered")
                                                           .append(ms == null? " => throw MessageServerQueryException.":" => return a cached JCoMessageServer")
                                                           .toString());
            
            if(ms == null)
            {
                throw new JCoException(106
                                                    ,"JCO_ERROR_RESOURCE"
                                                    , new StringBuilder(150)
                                                            .append("JCoMessageServer ")
                                                            .append(messageServerName)
                                                            .append(" cannot be created, because no destination provider is installed")
                                                            .toString());
            }
        }
        else
        {
        	//if we have a provider always go to him if we don't support events
			if (ms == null || !messageServerDataProvider.supportsEvents()) {
				// not cached or no events supported - ask provider
				ms = update(context, messageServerName, ms);
			}
        }
        return ms;
	}
	
	/**
	 * Builds an instance straight from host, service, system id and router values through getNew,
	 * without consulting the provider.
	 */
	protected MessageServerInternal getNewMessageServerInstance(String mshost
											, String msserv, String sysid, String saprouter)
		throws JCoException
	{
		return getNew(mshost, msserv, sysid, saprouter);
	}
	
    private MessageServerInternal getNew(String mshost, String msserv, String sysid, String saprouter) throws JCoException
    {
        if (Trace.isOn(128))
        	Trace.fireTrace(128,new StringBuilder(100)
        		.append("[").append("JCoAPI").append("] ").append(this.getClass().getSimpleName())
    			.append('.').append("getNew").append('(').append(mshost)
    			.append(')').append(" created")
    			.toString());       
        // Each call builds a new object, and nothing here puts it into a tenant cache.
        return new DefaultMessageServer(mshost, msserv, sysid, saprouter, true);
    }

}
