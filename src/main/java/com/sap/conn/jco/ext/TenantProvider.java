package com.sap.conn.jco.ext;

/**
 * Plug-in interface for identifying the current tenant.
 */
public interface TenantProvider {

   /**
    * Called by JCo to get the current tenant.
    *
    * @return The current tenant.
    */
   String getCurrentTenant();
   
}
