/*
 * Keeps a per-tenant cache of client destinations built from the properties a registered
 * DestinationDataProvider returns, and hands them out by name. Lookups go through
 * searchDestination, which calls update only when the name is not cached or the provider cannot
 * send change events. update uses compare to turn the difference between the cached and the fresh
 * properties into bit flags, then rebuilds, refreshes in place or evicts the entry. Provider
 * events arrive through updated and deleted, and a new provider triggers update for every cached
 * destination in every tenant. The ID-based methods at the end read the same cache and the
 * connection manager's factories for monitoring.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 *  The implementation of a local destination manager
 * 
 */

final class DefaultDestinationManager extends JCoDestinationManager implements DestinationDataEventListener {

	/**
	 * Returned unchanged for the reserved name "BACK", without asking the provider or touching any
	 * tenant cache.
	 */
	private DestinationBack backDestination = new DestinationBack();

	/**
	 * Null until a non-null provider is passed in; searchDestination then serves only destinations
	 * already cached.
	 */
	private DestinationDataProvider provider;

	/**
	 * Captured once at construction; its tenantManager supplies the tenant context whose
	 * destination table every lookup and event reads.
	 */
	private JCoRuntime runtime;

	/**
	 * Names the four password-like keys that checkAndCopyProperties treats specially: blank values
	 * are dropped from the copy and other values are stored as secure strings.
	 */
	private static final HashSet<String> securePropertyKeys;
	
	static {
		securePropertyKeys = new HashSet<String>(4);
		securePropertyKeys.add("jco.client.passwd");
		securePropertyKeys.add("jco.destination.repository.passwd");
		securePropertyKeys.add("jco.client.proxy_passwd");
        securePropertyKeys.add("jco.client.tls_p12_passwd");
	}

	/**
	 * Runs the same code as a later provider change, so cached destinations in every tenant are
	 * checked against the provider right away.
	 */
	DefaultDestinationManager(DestinationDataProvider destinationProvider) {

		runtime = JCoRuntimeFactory.getRuntime();
		updateDestinationDataProvider(destinationProvider);
	}

	/**
	 * A null argument leaves the current provider and all cached destinations as they are.
	 */
	final void updateDestinationDataProvider(DestinationDataProvider destinationProvider) {
		if (destinationProvider != null) {
			provider = destinationProvider;
			// Event-capable providers report changes through updated and deleted, which is why
			// searchDestination skips re-querying them for cached names.
			if (destinationProvider.supportsEvents())
				destinationProvider.setDestinationDataEventListener(this);

			// Every tenant is walked, not just the caller's, because all cached destinations came
			// from the old provider.
			Collection<TenantContext> allTenants = runtime.tenantManager.getAllTenants();
			TenantContext context;
		    
			JCoException jex;

			for (TenantContext tenantContext : allTenants) {
			    context = tenantContext;
			    Hashtable<String, RfcDestination> destinations = context.getDestinations();
			    // The keys are copied into a list first because update and removeFromCache add to
			    // and remove from this same table during the loop.
			    List<String> cachedDestNames = new ArrayList<String>(destinations.keySet());	    
			    for (String cachedDestName : cachedDestNames) {

			        try {
			            // The return value is ignored: update itself stores a rebuilt destination
			            // in the tenant table.
			            update(context, cachedDestName, destinations.get(cachedDestName));
                    } catch (JCoException jex1) {
                        jex = jex1;
                    
                        // A resource error means the provider no longer knows the name, so the
                        // entry is evicted as deleted; any other error is only traced and the old
                        // entry stays cached.
                        if (jex.getGroup() == JCoException.JCO_ERROR_RESOURCE) {
                            removeFromCache(context, cachedDestName, true);
                        } else {
                            Trace.fireTraceCritical("[JCoAPI] Exception occurred during update of cached destination:", jex);
                        }
                    }
			    }
			}
		}
	}

	/**
	 * Bit flags that compare ORs together and update tests one by one; REMOVE_OLD is only ever set
	 * together with NOT_FOUND or CREATE_NEW.
	 */
	private static final int REMOVE_OLD = 1;
	private static final int CREATE_NEW = 2;
	private static final int UPDATE_OLD = 4;
	private static final int CHANGE_REP = 8;
	private static final int UPDATE_REP = 16;

	/**
	 * Set with REMOVE_OLD when the provider returned no properties for a cached name, which makes
	 * update evict the entry and throw.
	 */
	private static final int NOT_FOUND = 32;

	/**
	 * A single blank, used both as a placeholder password and as the probe value in
	 * checkPropertiesImplementation.
	 */
	private static final String SPACE = " ";
	
	/**
	 * Entry point for lookups; the trace shows "<empty>" for an empty scope type and omits it when
	 * null.
	 */
	public JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException {
		if (Trace.isOn(32, true)) {
			Trace.fireTrace(32, new StringBuilder(180)
				.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(scopeType == null ? (Object) ')' : (Object) new StringBuilder(", ").append(scopeType.length() > 0 ? scopeType : "<empty>").append(')').toString())
				.append(" calls provider ").append(provider == null ? "<null>" : provider.getClass().getName()).toString());
		}

		// A null name is rejected before any cache access, since Hashtable lookups do not accept
		// null keys.
		if (destinationName == null) {
		    throw new JCoException(
		    		JCoException.JCO_ERROR_RESOURCE, 
		    		"Destination name is null when looking up a destination. Please specify a destination name.");
		}

		// The literal name "BACK" is reserved, so a provider entry with that name can never be
		// reached through this method.
		if (destinationName.equals("BACK")) {
			return backDestination;
		} else {
			return searchDestination(destinationName, scopeType);
		}
	}

	/**
	 * Event callback: acts on the tenant bound to the calling thread, so a provider must send it
	 * in the right tenant context.
	 */
	public void deleted(String destinationName) {
		TenantContext context = runtime.tenantManager.getTenantContext();
		if (Trace.isOn(8, true)) {
			StringBuilder sb = new StringBuilder(128);
			sb.append("[JCoAPI] JCoDestinationManager got DELETED event for destination ").append(destinationName);
			if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)) {
				sb.append(" in tenant ").append(context.getTenant());
			}
			Trace.fireTrace(8, sb.toString());
		}	
		// Treated as a deletion, so a later use of an instance the caller still holds sees it
		// marked deleted rather than changed.
		removeFromCache(context, destinationName, true);
	}
	
	/**
	 * Does nothing when the name is not cached; otherwise releases everything built on the
	 * destination before marking it.
	 */
	private void removeFromCache(TenantContext context, String destinationName, boolean wasDeleted) {
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
	    RfcDestination destination = (RfcDestination) destinations.remove(destinationName);
	    if(destination != null) {
	        // Pooled connection factories go first so that no new connections are opened with the
	        // old settings.
	        ConnectionManager.getConnectionManager().removeFactories(context, destination);
			context.getRepositoryManager().releaseRepository(destination);
			destination.resetRepository();
			// wasDeleted picks the state seen by holders of the old instance: true for provider
			// deletions and missing entries, false when update replaces it with a rebuilt one.
			if (wasDeleted) {
			    destination.markDeleted();
			}
			else {
			    destination.markChanged();
			}
	    }
	}

	/**
	 * Event callback: only names already cached in the caller's tenant are refreshed; unknown
	 * names are ignored because they will be built on first lookup.
	 */
	public void updated(String destinationName) {
		TenantContext context = runtime.tenantManager.getTenantContext();
		if (Trace.isOn(8, true)) {
			StringBuilder sb = new StringBuilder(128);
			sb.append("[JCoAPI] JCoDestinationManager got UPDATED event for destination ").append(destinationName);
			if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(context)) {
				sb.append(" in tenant ").append(context.getTenant());
			}
			Trace.fireTrace(8, sb.toString());
		}	
		RfcDestination destination;
		try {
		    Hashtable<String, RfcDestination> destinations = context.getDestinations();
		    destination = (RfcDestination) destinations.get(destinationName);
		    if(destination != null) {
				update(context, destinationName, destination);
		    }
		}
		catch (JCoException jex) {
		    // Errors are traced instead of thrown because the caller is the provider's own
		    // notification code.
		    Trace.fireTraceCritical(new StringBuilder(300)
		        .append("[JCoAPI] DestinationDataEventListener.updated(").append(destinationName).append(") called on provider ").append(provider == null ? "<null>" : provider.getClass().getName())
		        .append(" threw a ").append(jex.toString()).toString());
		}
	}

	/**
	 * Fetches fresh properties, then creates, refreshes or evicts the cache entry for the name,
	 * and returns the instance now valid. A null destination means "not cached yet".
	 */
	private RfcDestination update(TenantContext context, String destinationName, RfcDestination destination) throws JCoException {
		Properties properties = null;
		Throwable destinationProviderException = null;
		// Three failure kinds are kept apart: validation errors are rethrown, provider data errors
		// are converted, and any other Throwable is remembered while properties stays null.
		try {
			properties = getProperties(destinationName);
		} catch(JCoException jex) {			
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, new StringBuilder(220)
					.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
					.append(" which returned an invalid configuration:").toString()
					, jex);
			}
			// These come from checkAndCopyProperties and already carry their own error code.
			throw jex;
		}  catch (DataProviderException dpe) {
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, new StringBuilder(220)
					.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
					.append(" which threw a DataProviderException:").toString()
					, dpe);
			}

			// INVALID_CONFIGURATION maps to code 101 and every other reason to 156;
			// updateSSLContext and updateClientCertificate use the same mapping.
			int errorCode = dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION ? 101 : 156;
			throw new JCoException(errorCode, dpe.getMessage(), dpe); 
		} catch(Throwable th) {
			// Not rethrown here: the decision below depends on whether a cached entry exists, and
			// the Throwable becomes the cause of the error thrown there.
			destinationProviderException = th;
			if (Trace.isOn(4, true)) {
				Trace.fireTrace(4, new StringBuilder(230)
					.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
					.append(" which threw a ").append(th.getClass().getName()).append(':').toString()
					, th);
			}
		}

		// Not cached and no properties means nothing can be built; the message says "does not
		// exist" or "could not be created" depending on whether the provider threw.
		if(destination == null) { 
			if(properties == null) {
				if((destinationProviderException == null) && Trace.isOn(4)) {
					Trace.fireTrace(4, new StringBuilder(220)
						.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
						.append(" which returned <null> on update").toString());
				}

				if (destinationProviderException == null) {
					throw new JCoException(JCoException.JCO_ERROR_RESOURCE, new StringBuilder(100)
						.append("Destination ").append(destinationName).append(" does not exist").toString());
				} else {
					// something happened in the provider which has thrown an exception during getProperties()
					throw new JCoException(JCoException.JCO_ERROR_RESOURCE, new StringBuilder(300)
					.append("Destination ").append(destinationName).append(" could not be created: ").append(destinationProviderException).toString(),
					destinationProviderException);
				}
			} else {
				if(Trace.isOn(128)) {
					Trace.fireTrace(128, new StringBuilder(130)
						.append("[JCoAPI] JCoDestinationManager.searchDestination(").append(destinationName).append(") result: CREATE_NEW").toString());
				}
				
				// A new entry is stored under the name at once, so the next lookup finds it in the
				// tenant table.
				destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
				context.getDestinations().put(destinationName, destination);
			}
		} else {
			// Example: only jco.destination.pool_capacity changed, so comp is UPDATE_OLD (4); if
			// jco.destination.repository_destination changed as well, comp is 4|8 = 12.
			int comp =compare(destination, properties);
			
			
			if(Trace.isOn(128)) {
				StringBuilder sb = new StringBuilder(160)
					.append("[JCoAPI] JCoDestinationManager.searchDestination(").append(destinationName).append(") result:");

				if(comp == 0) {
					sb.append(" NO ACTION - properties were not changed");
				}
				else {
					if((comp & REMOVE_OLD) != 0) sb.append(" REMOVE_OLD");
					if((comp & NOT_FOUND) != 0) sb.append(" NOT_FOUND");
					if((comp & CREATE_NEW) != 0) sb.append(" CREATE_NEW");
					if((comp & UPDATE_OLD) != 0) sb.append(" UPDATE_OLD");
					if((comp & CHANGE_REP) != 0) sb.append(" CHANGE_REP");
					if((comp & UPDATE_REP) != 0) sb.append(" UPDATE_REP");
				}
				Trace.fireTrace(128, sb.toString());
			}
			// REMOVE_OLD means the cached instance cannot be reused; the two flags paired with it
			// choose between eviction and rebuild.
			if((comp & REMOVE_OLD) != 0) {
				// The provider returned null for a name that was cached, so the entry is evicted
				// as deleted and the lookup fails.
				if((comp & NOT_FOUND) != 0) {
					removeFromCache(context, destinationName, true);
					if (Trace.isOn(16)) {
						Trace.fireTrace(16, new StringBuilder(210)
							.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
							.append(" which returned <null>").toString());
					}
					
					throw new JCoException(JCoException.JCO_ERROR_RESOURCE, new StringBuilder(110)
						.append("Destination ").append(destinationName).append(" does not exist anymore").toString(), destinationProviderException); 
				}
				if((comp & CREATE_NEW) != 0) {
					// Read before removeFromCache resets the repository, so the rebuilt
					// destination loads its repository again only if the old one had one.
					boolean initRepository = destination.repositoryDestination != null;
					removeFromCache(context, destinationName, false);
					destination = new RfcDestination(context, destinationName, properties, provider.getClass().getName());
					context.getDestinations().put(destinationName, destination);
					if (initRepository) {
						try {
							// Loaded eagerly so the first caller does not pay for it; failures are
							// swallowed because the destination itself was rebuilt and the
							// repository can load later.
							destination.getRepository();
						} catch (Exception e) { /* ignored */ }
					}
				}
			} else {
				// Settings that do not invalidate open connections are pushed into the existing
				// instance and its pools instead of rebuilding it.
				if((comp & UPDATE_OLD) != 0) {
					// Factories are looked up before setProperties because the lookup is keyed by
					// the destination in its old state; a null means no pool exists yet.
					ClientFactory factory = ConnectionManager.getConnectionManager().getFactory(context, destination, false, false),
						factoryRepo = ConnectionManager.getConnectionManager().getFactory(context, destination, true, false);
					destination.setProperties(properties, provider.getClass().getName());
					if(factory != null) factory.updateDestination(destination);
					if(factoryRepo != null) factoryRepo.updateDestination(destination);
				}
				// A different repository destination drops the repository entirely, while a
				// changed check interval only adjusts the current one.
				if((comp & CHANGE_REP) != 0) {
					context.getRepositoryManager().releaseRepository(destination);
					destination.resetRepository();
				} else if((comp & UPDATE_REP) != 0) {
					destination.updateRepository(properties);
				}
			}
		}
		// Runs on every successful path. properties is not null here: a null result has already
		// thrown for both the new and the cached case.
		if(destination.type == 'W') {
		    // load an SSLContext when needed
		    String useTLS = properties.getProperty("jco.client.use_tls");
		    // Example: use_tls absent or "1" loads the SSL context; only a value toBoolean reads
		    // as false skips it.
		    if (useTLS == null || JCoRuntime.toBoolean(useTLS)) {
		    	// load SSLContext unless use_tls is disabled
		        destination = updateSSLContext(destination);
		        // The client certificate is fetched only inside the TLS branch, so it is never
		        // loaded when TLS is disabled.
		        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
			        destination = updateClientCertificate(destination);
		        }
		    }
		}
		// May be a different instance from the argument when the entry was created or rebuilt.
		return destination;
	}
	
	/**
	 * Returns null when the provider has no entry, otherwise a validated copy; the trace prints
	 * the properties through Trace.bufferForConnectionProperties.
	 */
	private Properties getProperties(String destinationName) throws JCoException {
		
		// get properties from provider
		Properties properties = provider.getDestinationProperties(destinationName);
		if (Trace.isOn(8)) {
			StringBuilder sb = new StringBuilder(256)
				.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") got from provider ").append(provider.getClass().getName());
			TenantContextManager tenantContextManager = JCoRuntimeFactory.getRuntime().getTenantContextManager();
			TenantContext context = tenantContextManager.getTenantContext();
			if (!tenantContextManager.isDefaultContext(context)) {
				sb.append(" in tenant ").append(context.getTenant());
			}
			sb.append(" the following properties: ").append(Trace.bufferForConnectionProperties(properties)); 
			Trace.fireTrace(8, sb.toString());
		}
				
		// check for empty & null properties
		if (properties != null) {
			// checkAndCopyProperties can also issue a JCoException
			properties = checkAndCopyProperties(destinationName, properties);
		}		
		return properties;
	}
	
	/**
	 * Stores the provider's SSL context on the cached instance itself and returns that same
	 * instance.
	 */
	private RfcDestination updateSSLContext(RfcDestination destination) throws JCoException {
	    try {
	    	destination.sslContext = provider.getSSLContext(destination.name);
	    	return destination;
	    } catch (DataProviderException dpe) {
	    	if (Trace.isOn(4)) {
	    		Trace.fireTrace(4, new StringBuilder(220)
				.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destination.name).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
				.append(" which threw a DataProviderException during SSLContext update:").toString()
				, dpe);
		    }
	    	int errorCode = dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION ? 101 : 156;
			throw new JCoException(errorCode, dpe.getMessage(), dpe); 
	    }
	}
	
	/**
	 * Same pattern as updateSSLContext, for the client certificate.
	 */
	private RfcDestination updateClientCertificate(RfcDestination destination) throws JCoException {
	    try {
	    	destination.clientCert = provider.getClientCertificate(destination.name);
	    	return destination;
	    } catch (DataProviderException dpe) {
	    	if (Trace.isOn(4)) {
	    		Trace.fireTrace(4, new StringBuilder(220)
				.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destination.name).append(") called provider ").append(provider == null ? "<null>" : provider.getClass().getName())
				.append(" which threw a DataProviderException during X509Certificate update:").toString()
				, dpe);
		    }
	    	int errorCode = dpe.getReason() == DataProviderException.Reason.INVALID_CONFIGURATION ? 101 : 156;
			throw new JCoException(errorCode, dpe.getMessage(), dpe); 
	    }
	}	
	
	/**
	 * Called for every name except "BACK"; always resolves against the caller's tenant table.
	 */
	protected JCoDestination searchDestination(String destinationName, String scopeType) throws JCoException {
		TenantContext context = runtime.tenantManager.getTenantContext();
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		RfcDestination destination = (RfcDestination) destinations.get(destinationName);

		// With no provider the cache is the only source: a cached entry is still returned, an
		// unknown name fails.
		if(provider == null) {
			if(Trace.isOn(2, true)) {
				Trace.fireTrace(2, new StringBuilder(200)
					.append("[JCoAPI] JCoDestinationManager.getDestination(").append(destinationName).append(") called, but no DestinationDataProvider is registered ")
					.append(destination == null ? "=> throw JCO_ERROR_RESOURCE" : "=> return a cached destination").toString());
			}
			if(destination == null) {
				throw new JCoException(JCoException.JCO_ERROR_RESOURCE
						, new StringBuilder(150)
							.append("Destination ").append(destinationName).append(" cannot be created because no DestinationDataProvider is registered").toString());
			}
		}
		else if(destination == null || !provider.supportsEvents()) {
			// Event-capable providers are asked only on a cache miss; without events, every lookup
			// re-reads the properties and compares them.
			destination = update(context, destinationName, destination);
		}
		
		// Current-user destinations are never handed out directly; each lookup wraps the cached
		// one in a new RfcCustomizedDestination.
		if(destination.withCurrentUser) {
			Properties props;
			if(destination.withCurrentPassword) {
				// Works on a copy so that secure-string conversion and the consistency probe below
				// do not alter the cached properties.
				props = (Properties)destination.properties.clone();
				// props is a clone, so checking the password here does not touch the cached
				// destination; the value stays in props and is read back below.
				if (props.getProperty("jco.client.passwd") == null) {
					// the passwd property will be mandatory for ConnectionFactory; it is not allowed to have a missing password property; 
					// verify that the Properties implementation behaves consistently before a blank password is stored
					checkPropertiesImplementation(props, "jco.client.passwd", provider != null ? provider.getClass().getName() : "<null>", destinationName);
					destination.properties.put("jco.client.passwd", JCoRuntime.createSecureString(SPACE));
				}
				// After a successful probe the key has been removed from the copy again, so value
				// is read back from whatever the copy now holds.
				String value = props.getProperty("jco.client.passwd");
				// Example: "secret" and " x" are converted to secure strings, while "" and "   "
				// are left as they are.
				if (value != null && value.length() > 0 && (value.charAt(0) != ' ' || value.trim().length() > 0)) {
					value = JCoRuntime.createSecureString(value);
					props.put("jco.client.passwd", value);
				}
			}
			else {
				props = destination.properties;
			}
			// The cached destination is passed as the base, and a fixed label stands in for the
			// provider class name when no provider is registered.
			destination = new RfcCustomizedDestination(context, destinationName, props, provider != null ? provider.getClass().getName() : "destination for a current user configuration", destination);
		}
			
		// A null or empty scope type returns the destination unscoped.
		if(scopeType != null && scopeType.length() > 0) {
			destination = (RfcDestination)destination.getDestinationForScope(scopeType);
		}
		return destination;
	} 

	/**
	 * Returns 0 when nothing relevant differs, or an OR of the flag constants; the first three
	 * checks return early with a full rebuild.
	 */
	private int compare(RfcDestination cachedDestination, Properties actual) {
		int result = 0;

		// No properties from the provider for a cached name.
		if (actual == null) {
			result = REMOVE_OLD | NOT_FOUND;
		} else {
			Properties cached = cachedDestination.properties;
			// A provider switching Properties subclasses forces a rebuild regardless of content.
			if(actual.getClass() != cached.getClass()) {
				if(Trace.isOn(128)) {
					Trace.fireTrace(128, new StringBuilder(250)
						.append("[JCoAPI] DestinationDataProvider ").append(provider == null ? "<null>" : provider.getClass().getName())
						.append(" returned a Properties instance of class ").append(actual.getClass().getName())
						.append(" which differs from the cached one of class ").append(cached.getClass().getName()).toString());
				}
				result = REMOVE_OLD | CREATE_NEW;
				return result;
			}
			// Any difference in connection, routing, security, TLS, web-socket or type settings
			// makes the cached instance unusable and forces REMOVE_OLD|CREATE_NEW.
			if(  !   isPropertyValueEqual("jco.client.trace",                         actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.client",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.sysnr",                         actual, cached)
			   ||    !isPropertyValueEqual("jco.client.ashost",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.r3name",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.group",                         actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.mshost",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.msserv",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.sticky",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.saprouter",                     actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.gwhost",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.gwserv",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.tphost",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.tpname",                        actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.codepage",                      actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.pcs",                           actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.delta",                         actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.getsso2",                       actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.use_basxml",                    actual, cached)
			   ||    !isPropertyValueEqual("jco.client.network",                       actual, cached)
			   ||    !isPropertyValueEqual("jco.client.serialization_format",          actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.deny_initial_password",         actual, cached) 
			   ||    !isPropertyValueEqual("jco.destination.repository.user",          actual, cached) 
			   ||    !isPropertyValueEqual("jco.destination.repository.passwd",        actual, cached) 
			   ||    !isPropertyValueEqual("jco.destination.repository.snc_mode",      actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.snc_mode",                      actual, cached)
			   ||    !isPropertyValueEqual("jco.client.use_sapgui",                    actual, cached)
			   ||    !isPropertyValueEqual("jco.client.snc_qop",                       actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.snc_partnername",               actual, cached) 
			   ||    !isPropertyValueEqual("jco.client.snc_lib",                       actual, cached)
			   ||    !isPropertyValueEqual("jco.client.snc_sso",                       actual, cached)
			   ||    !isPropertyValueEqual("jco.client.wshost",                        actual, cached)
			   ||    !isPropertyValueEqual("jco.client.wsport",                        actual, cached)
			   ||    !isPropertyValueEqual("jco.client.proxy_host",                    actual, cached)
			   ||    !isPropertyValueEqual("jco.client.proxy_port",                    actual, cached)
			   ||    !isPropertyValueEqual("jco.client.proxy_user",                    actual, cached)
			   ||    !isPropertyValueEqual("jco.client.proxy_passwd",                  actual, cached)
			   ||    !isPropertyValueEqual("jco.client.use_tls",                       actual, cached)
			   ||    !isPropertyValueEqual("jco.client.tls_client_certificate_logon",  actual, cached)
			   ||    !isPropertyValueEqual("jco.client.tls_trust_all",                 actual, cached)
			   ||    !isPropertyValueEqual("jco.client.tls_p12_file",                  actual, cached)
			   ||    !isPropertyValueEqual("jco.client.tls_p12_passwd",                actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.ws_ping_check_interval",   actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.ws_ping_period",           actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.ws_pong_timeout",          actual, cached)
			   ||    !isPropertyValueEqual("jco.client.type",                          actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.auth_type",                actual, cached)
			   ||    !isPropertyValueEqual("jco.client.abap_debug",                    actual, cached)
			   ||    !isPropertyValueEqual("jco.client.principal_type",				 actual, cached)
			   ||    !isPropertyValueEqual("jco.client.cloud_connector_location_id",	 actual, cached)
			) {
				result = REMOVE_OLD | CREATE_NEW;
				return result;
			}
			// Logon data counts only when the cached auth type is not CURRENT_USER; a current-user
			// destination ignores user, password, ticket and certificate changes.
			if(   (!"CURRENT_USER".equals(cached.getProperty("jco.destination.auth_type"))
					  &&    (!isPropertyValueEqual("jco.client.user", actual, cached) 
					       || !isPropertyValueEqual("jco.client.alias_user", actual, cached)
					       || !isPropertyValueEqual("jco.client.passwd", actual, cached)
					       || !isPropertyValueEqual("jco.client.lang", actual, cached)
					       || !isPropertyValueEqual("jco.client.mysapsso2", actual, cached)
					       || !isPropertyValueEqual("jco.client.x509cert", actual, cached)
                           || !isPropertyValueEqual("jco.client.oidc_bearer_token", actual, cached)
                           || !isPropertyValueEqual("jco.client.snc_myname", actual, cached)
					       || !isPropertyValueEqual("jco.client.extid_data", actual, cached)
					       || !isPropertyValueEqual("jco.client.extid_type", actual, cached)))                      ) {
				result = REMOVE_OLD | CREATE_NEW;
				return result;
			}
			// Pool and timing settings can change without a rebuild and set UPDATE_OLD.
			if(    !isPropertyValueEqual("jco.client.lcheck",        actual, cached) 
			   ||    !isPropertyValueEqual("jco.destination.peak_limit",    actual, cached) 
			   ||    !isPropertyValueEqual("jco.destination.pool_capacity", actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.expiration_time", actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.expiration_check_period", actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.max_get_client_time", actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.pool_check_connection", actual, cached)
			   ||    !isPropertyValueEqual("jco.destination.repository_roundtrip_optimization", actual, cached)
			) {
				result |= UPDATE_OLD;
			}
			
			// The repository check interval is compared only when the repository destination
			// itself is unchanged, so CHANGE_REP and UPDATE_REP are never both set.
			if(   !isPropertyValueEqual("jco.destination.repository_destination", actual, cached)) {
				result |= CHANGE_REP;
			} else if (  !isPropertyValueEqual("jco.destination.repository.check_interval", actual, cached)) {
				result |= UPDATE_REP;
			}
		}
		return result;
	}

	/**
	 * Compares by String.equals and treats two missing values as equal; example: null against null
	 * is equal, "00" against null is not.
	 */
	private static boolean isPropertyValueEqual(String key, Properties actual, Properties cached) {
		String actualValue = actual.getProperty(key);
		String cachedValue = cached.getProperty(key);
		// The reference test short-circuits both the identical and the both-null case before
		// equals is reached.
		if(cachedValue != actualValue && (cachedValue == null || !cachedValue.equals(actualValue))) return false;
		return true;
	}

	/**
	 * Tests whether Hashtable/Properties related methods behave consistently for the given (String) key; it is expected that 
	 * the given key is NOT contained in the provided Properties instance and that the Properties instance complies 
	 * to the Hashtable/Properties miscellaneous methods specification.<br>  
	 * Exception messages and trace output are created, containing optional context information, 
	 * which herewith specify destination name and DataProvider class name (parameters are optional, 
	 * pass <code>null</code> when not needed).<br>  
	 * Here is checked method invocation is tested for:
	 * (a) Hashtable.containsKey(key) versus Properties.getProperty(key)
	 * (b) Hashtable.keys().hasMoreElements() versus Hashtable.containsKey(key) 
	 * (c) Hashtable.put(key, value) versus Hashtable.containsKey(key)
	 * (d) Hashtable.remove(key) versus Hashtable.containsKey(key)
	 * <br>  
	 * @param props a (supposed Hashtable-compatible) Properties instance, whose methods are tested for consistent behaviour for the given key
	 * @param key a key, which shall not be contained in the given Properties instance
	 * @param dataProvider this DataProvider class name (may be null)
	 * @param destinationName this destination name (may be null)
	 * @throws JCoException "An inconsistent Properties instance..." and other inconsistencies maybe possible
	 */
	static void checkPropertiesImplementation(Properties props, String key, String dataProvider, String destinationName) throws JCoException {
		// Only the first inconsistency found is reported; later checks are skipped once errmsg is
		// set.
		StringBuilder errmsg = null;
		String value;
		boolean containsKey;

		//check containsKey(key) versus keys().hasMoreElements()
		containsKey = props.containsKey(key);
		boolean enumContainsKey = false;
		// keys() is scanned by hand to compare the enumeration with containsKey.
		for (Enumeration<Object> keys = props.keys(); keys.hasMoreElements(); ) {
			if (key.equals(keys.nextElement())) {
				enumContainsKey = true;
				break;
			}
		}
		// Example: a table whose containsKey says true while keys() never yields the key fails
		// here.
		if (containsKey != enumContainsKey) {

			// message that container is inconsistent(enum contains key...)
			errmsg = new StringBuilder(512)
				.append("An inconsistent Properties instance of class ").append(props.getClass().getName())
				.append(" was returned from provider ").append(dataProvider).append(" for destination ").append(destinationName)
				.append(": Hashtable.keys() returned an enumeration ").append(enumContainsKey ? "with" : "without")
				.append(" containing the key \"").append(key)
				.append("\" although Hashtable.containsKey(\"").append(key)
				.append("\") returned ").append(containsKey);
		}
		
		//check containsKey(key) versus getValue(key):
		else {
			// Properties.getProperty also searches the default property list, so a key present
			// only in the defaults gives a value while containsKey is false and fails here.
			value = (String)props.getProperty(key);
			if (value == null && containsKey || value != null && !containsKey) {

				// message that container is inconsistent(getProperty...)
				errmsg = new StringBuilder(512)
					.append("An inconsistent Properties instance of class ").append(props.getClass().getName())
					.append(" was returned from provider ").append(dataProvider).append(" for destination ").append(destinationName)
					.append(": Properties.getProperty(\"").append(key)
					.append("\") returned ").append(value == null ? "<null>" : "a value")
					.append(" although Hashtable.containsKey(\"").append(key)
					.append("\") returned ").append(containsKey);
			}
		}

		// The put/remove round trip changes props; after a clean run the key is absent again, as
		// it was on entry.
		if (errmsg == null) {
			//check put(key,value): if it does it work consistently
			props.put(key, SPACE);

			// A put that is not visible through getProperty or containsKey means values written
			// later could be lost.
			if (!SPACE.equals(props.getProperty(key))) {

				// message that the method contract put(key, value) of hashtable does not work consitently
				errmsg = new StringBuilder(512)
					.append("Properties instance of class ").append(props.getClass().getName())
					.append(" obtained from provider ").append(dataProvider).append(" for destination ").append(destinationName)
					.append(" violates the Hashtable.put(key, value) method contract as Properties.getProperty(key) does not return")
					.append(" a previously set value for the key \"").append(key).append('"')
					;
			} else if (!props.containsKey(key)) {

				// message that the method contract put(key, value) of hashtable does not work consitently
				errmsg = new StringBuilder(512)
					.append("Properties instance of class ").append(props.getClass().getName())
					.append(" obtained from provider ").append(dataProvider).append(" for destination ").append(destinationName)
					.append(" violates the Hashtable.put(key, value) method contract as Hashtable.containsKey(key) returns false")
					.append(" after a value for the key \"").append(key).append("\" has been stored")
					;
			}
			
			else if (!SPACE.equals(props.remove(key))) {
				errmsg = new StringBuilder(512)
					.append("Properties instance of class ").append(props.getClass().getName())
					.append(" obtained from provider ").append(dataProvider).append(" for destination ").append(destinationName)
					.append(" violates the Hashtable.remove(key) method contract and does not return the removed value")
					.append(" which was previously stored for the key \"").append(key).append('"');
			} 
		}
		// All failures share error code 120 and are traced at level 1 before being thrown.
		if (errmsg != null) {
			JCoException jex = new JCoException(120, errmsg.toString());
			if (Trace.isOn(1, true)) {
				Trace.fireTrace(1, jex);
			}
			throw jex;
		}
	}

	/**
	 * Creates a copy of the given properties and checks for possible implementation inconsistencies. 
	 * @param properties the properties to copy
	 * @return a copy of the given properties
	 * @throws JCoException something went wrong
	 * @see #checkPropertiesImplementation(Properties, String, String, String)
	 */
	protected Properties checkAndCopyProperties(String destinationName, Properties properties) throws JCoException {
		// An empty result is rejected outright, while a null result never reaches this method.
		if (properties.isEmpty()) {
			throw new JCoException(120, 
				new StringBuilder(230)
					.append("An empty Properties instance of class ").append(properties.getClass().getName())
					.append(" was returned from provider ").append(provider == null ? "<null>" : provider.getClass().getName())
					.append(" for destination ").append(destinationName).toString()
				);
		}
		// The caller keeps only the copy; later changes to the provider's instance do not reach
		// the cache.
		Properties copied = (Properties)properties.clone();
		String skipKey = null;
		// At most one of the two keys is skipped, and mysapsso2 wins when both are present.
		if(properties.containsKey("jco.client.mysapsso2")) {
			skipKey = "jco.client.mysapsso2";
		} else if(properties.containsKey("jco.client.x509cert")) {
			skipKey = "jco.client.x509cert";
		}
		
		// Iterates the original while writing to the copy, so removals and replacements cannot
		// disturb the enumeration.
		for(Enumeration<Object> keys = properties.keys(); keys.hasMoreElements();) {
			Object objKey = keys.nextElement();
			String strKey = objKey.toString();
			// The skipped key keeps whatever the clone holds and is not checked for a null value.
			if(skipKey != null && skipKey.equals(strKey)) continue;
			
			Object objValue = properties.get(objKey);
			// A key that enumerates but maps to null shows the provider's table is inconsistent.
			if(objValue == null) {
				throw new JCoException(120, 
					new StringBuilder(320)
						.append("An inconsistent Properties instance of class ").append(properties.getClass().getName())
						.append(" was returned from provider ").append(provider == null ? "<null>" : provider.getClass().getName())
						.append(" for destination ").append(destinationName)
						.append(": Illegal <null> value is stored for the contained key \"").append(strKey).append('"').toString()
					);
			}
			
			// Password-like keys may arrive in an encoded form; values of 48 or more characters
			// are passed through the decode step first.
			if(securePropertyKeys.contains(strKey)) {
				String strValue = objValue.toString();
				// values of this length are treated as encoded
				if(strValue.length() >= 48) {
					strValue = Obfuscator.decode(strValue);
				}
				// Null, empty or all-blank values starting with a space are dropped from the copy,
				// so a blank password is handled the same as a missing one.
				if (strValue == null || strValue.length() == 0 || strValue.charAt(0) == ' ' && strValue.trim().length() == 0) {
					copied.remove(strKey);
				} else {
					strValue = JCoRuntime.createSecureString(strValue);
					copied.put(strKey, strValue);
				}
			} else if(!(objValue instanceof String)) {
				// Non-String values are replaced by their toString form so that getProperty on the
				// copy returns them.
				String strValue = objValue.toString();
				copied.put(strKey, strValue);
			}
		}
		// For a plain Properties copy the auth type is set to CONFIGURED_USER even if the provider
		// supplied one; subclasses get it only when it is missing.
		if(copied.getClass().equals(Properties.class) || //cheaper test to ensure the destination knows that it is a properties instance
			copied.getProperty("jco.destination.auth_type") == null) { 
			copied.setProperty("jco.destination.auth_type", "CONFIGURED_USER");
		}
		return copied;
	}

	/**
	 * Lists IDs from the connection manager's factories rather than from the destination cache, so
	 * only destinations that have pools appear.
	 */
	final List<String> getDestinationIDs(TenantContext context) {
	    List<String> destIDs = new ArrayList<String>();
	    ConnectionManager connMan = ConnectionManager.getConnectionManager();
	    List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);
		
		for (ClientFactory cf : factories) {
			// Repository factories are skipped so that each destination is listed through its
			// normal factory.
			if (!cf.repositoryFactory) {
				destIDs.add(cf.destinationId);
			}
		}
		
		return destIDs;
	}
	
	/**
	 * Finds the IDs of derived destinations, whose factories record the given ID as their origin.
	 */
	final List<String> getCustomDestinationIDs(TenantContext context, String destinationID) throws JCoRuntimeException {
	    if (destinationID == null) {
	        throw new JCoRuntimeException(131, "Destination ID is null and not allowed");
	    }
	    
	    List<String> destIDs = new ArrayList<String>();
		ConnectionManager connMan = ConnectionManager.getConnectionManager();
	    List<ClientFactory> factories = connMan.getCopyOfAllFactories(context);
		
		for (ClientFactory cf : factories) {
			// Example: for origin "D1", factories with IDs "D1" and "D1-x" both have origin "D1",
			// but only "D1-x" is returned.
			if (destinationID.equals(cf.originDestinationId) &&  !destinationID.equals(cf.destinationId)) {
				// Add only the custom destinations IDs for the specific ORIGINAL destination ID
				// And the original destination ID should not be included in the returned list
				destIDs.add(cf.destinationId);
			}
		}
		
		return destIDs;
	}
	
	/**
	 * Throws when the ID is not cached, and returns null when the destination has no repository
	 * destination monitor.
	 */
	final String getRepositoryDestinationID(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null) {
			throw new JCoRuntimeException(131, "Destination ID is null and not allowed");
		}
		
		InternalDestination dest = getDestinationByID(context, destinationID);
		
		if (dest == null) {
			throw new JCoRuntimeException(JCoException.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
				new StringBuilder(160).append("Destination with ID ").append(destinationID)
				.append(" does not exist").toString());
		}
		
		// The ID comes from the repository destination's monitor, not from the destination's own
		// settings.
		JCoDestinationMonitor repoDestMonitor = dest.getRepositoryDestinationMonitor();
		if (repoDestMonitor == null) {
			return null;
		}
		return repoDestMonitor.getDestinationID();
	}
	
	/**
	 * A cached destination's own monitor wins; otherwise a non-repository factory with that ID
	 * supplies one.
	 */
	final JCoDestinationMonitor getDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
	    
	    if (destinationID == null) {
	        throw new JCoRuntimeException(131, "Destination ID is null and not allowed");
	    }
	    
	    InternalDestination dest = getDestinationByID(context, destinationID);
	    if (dest != null) {
	        return dest.getMonitor();
	    }
	    
	    // The factory fallback covers IDs whose destination is no longer in the tenant cache but
	    // still has a pool.
	    ConnectionManager connMan = ConnectionManager.getConnectionManager();
	    ClientFactory factory = connMan.getFactoryByDestinationID(context, destinationID);
	    // A repository factory is reported as not existing, matching what getDestinationIDs lists.
	    if (factory == null || factory.repositoryFactory) {
	        throw new JCoRuntimeException(JCoException.JCO_ERROR_RESOURCE,
	            new StringBuilder(160).append("Destination with ID ").append(destinationID)
	            .append(" does not exist").toString());
	    }
	    
	    RfcDestinationMonitor monitor = factory.getDestinationMonitor();
	    
	    if (monitor != null) {
	        return monitor;
	    }
	    
	    // A fresh monitor is created when the factory holds none; it is not stored back on the
	    // factory.
	    return new RfcDestinationMonitor(factory);
	}
	
	/**
	 * Unlike getRepositoryDestinationID, this returns the monitor itself, which may be null.
	 */
	final JCoDestinationMonitor getRepositoryDestinationMonitor(TenantContext context, String destinationID) throws JCoRuntimeException {
		if (destinationID == null) {
			throw new JCoRuntimeException(131, "Destination ID is null and not allowed");
		}
		
		InternalDestination dest = getDestinationByID(context, destinationID);
		
		if (dest == null) {
			throw new JCoRuntimeException(JCoException.JCO_ERROR_RESOURCE,
				new StringBuilder(160).append("Destination with ID ").append(destinationID)
				.append(" does not exist").toString());
		}
		
		return dest.getRepositoryDestinationMonitor();
	}
	
	/**
	 * Linear scan over the tenant cache; returns the first destination whose ID matches, or null.
	 */
	final InternalDestination getDestinationByID(TenantContext context, String destinationID) throws JCoRuntimeException {
		InternalDestination dest = null;
		
		Hashtable<String, RfcDestination> destinations = context.getDestinations();
		
		// A snapshot of the keys is scanned so that concurrent additions and removals do not
		// disturb the loop.
		List<String> destKeys = new ArrayList<String>(destinations.keySet());
		for (String destKey : destKeys) {
    		dest = (InternalDestination) destinations.get(destKey);
    		// get can return null for a key removed after the snapshot, so null entries are
    		// skipped.
    		if (dest != null && dest.getDestinationID().equals(destinationID)) {
    			return dest;
    		}
		}
		return null;
	}
}
