/*
 * Maps tenant identifiers reported by a TenantProvider to their TenantContext instances. Without a
 * provider, every lookup returns one fixed default context. In multi-tenant mode, contexts are
 * created lazily the first time a tenant is looked up. Storing them in a ConcurrentHashMap lets
 * lookups and registration run concurrently without a lock.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.TenantProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lookup service for the tenant context instances.
 */
final class TenantContextManager {

	private ConcurrentHashMap<String, TenantContext> tenants;
	private TenantContext defaultTenantContext;

	private TenantProvider tenantProvider;

	TenantContextManager() {
		tenants = new ConcurrentHashMap<String, TenantContext>();
		// The default context is never stored in tenants, so isDefaultContext can compare by
		// identity.
		defaultTenantContext = new TenantContext("JCoSingleTenant");
	}

	/**
	 * Update the tenant provider instance. The multi-tenant mode is enabled when the tenant provider is not <code>null</code>.
	 * 
	 * @param provider
	 *            the new tenant provider.
	 */
	void updateTenantProvider(TenantProvider provider) {
		tenantProvider = provider;
		// Dropping all tenant contexts means that re-enabling a provider later starts from fresh,
		// empty contexts.
		if (provider == null) {
			// in single tenant mode use default tenant context
			tenants.clear();
		}
	}

	/**
	 * Returns the tenant context instance that corresponds to the current tenant as reported by the tenant provider,
	 * or a tenant context for the default tenant if single tenant mode is active.
	 * 
	 * @return the tenant context instance for the current tenant.
	 */
	TenantContext getTenantContext() {
		// The provider field is read on every call, so switching providers takes effect on the
		// next lookup.
		if (tenantProvider == null)
			return defaultTenantContext;

		// lookup the tenant context for the current tenant
		String tenant = tenantProvider.getCurrentTenant();
		// A null tenant from the provider makes ConcurrentHashMap.get throw NullPointerException.
		TenantContext ctx = tenants.get(tenant);
		if (ctx != null)
			return ctx;

		// register a context for the unknown tenant; another thread may have registered one meanwhile,
		// in which case the newly created instance is discarded
		if (tenants.putIfAbsent(tenant, new TenantContext(tenant)) == null && Trace.isOn(8)) {
			// Only the thread whose putIfAbsent won traces; every caller then returns whichever
			// instance ended up in the map.
			Trace.fireTrace(8, new StringBuilder(200).append("[JCoAPI] TenantContextManager.getTenantContext() detected unknown tenant ").append(tenant).append(" and created a context for it").toString());
		}

		// a tenant context is present now
		return tenants.get(tenant);

	}

	/**
	 * Check whether a tenant context instance is the default tenant.
	 * 
	 * @param tenantContext
	 *            the tenant context instance to check.
	 * 
	 * @return <code>true</code> when the instance is the default tenant context, <code>false</code> otherwise.
	 */
	boolean isDefaultContext(TenantContext tenantContext) {
		return tenantContext == defaultTenantContext;
	}

	/**
	 * Returns a collection of all currently known tenant contexts.
	 * 
	 * @return a collection of all currently known tenant contexts.
	 */
	Collection<TenantContext> getAllTenants() {
		// Single-tenant mode builds a new one-element list on each call. Multi-tenant mode returns
		// the live values view, which reflects later additions and excludes the default context.
		if (tenantProvider == null) {
			ArrayList<TenantContext> wrapper = new ArrayList<TenantContext>();
			wrapper.add(defaultTenantContext);
			return wrapper;
		}

		return tenants.values();
	}

}
