/*
 * Holds the server's allow-lists of calling system IDs and SNC partner keys, read at construction
 * and rebuilt by installAccessControl. Either check accepts any caller while its list is empty, so
 * leaving a property unset lets everyone through. Partner names are read only if SNC mode was on
 * at construction.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.driver.CpicDriver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

public final class RfcAccessInfo {
    
    /**
     * Wraps an SNC key so the HashSet compares keys by array content rather than by reference.
     */
    private static class SncAclKey {
        
        private byte[] aclKey;
        
        private SncAclKey(byte[] aclKey) {
            this.aclKey = aclKey;
        }
        
        @Override
        public int hashCode() {
            return Arrays.hashCode(this.aclKey);
        }
        
        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null) return false;
            if(this.getClass() != obj.getClass()) return false;
            SncAclKey other = (SncAclKey)obj;
            if(!Arrays.equals(this.aclKey, other.aclKey)) return false;
            return true;
        }
        
    }

    private boolean snc_mode = false;
    private String snc_lib;
    
    private HashSet<SncAclKey> allowedSncPartners = new HashSet<SncAclKey>();
    private HashSet<String> allowedSystemIDs = new HashSet<String>();

    public RfcAccessInfo(Properties props) throws JCoException {
        this.setProperties(props);
    }
    
    private void setProperties(Properties props) throws JCoException {
        setSystemIDs(props);
        this.snc_mode = JCoRuntime.toBoolean(props.getProperty("jco.server.snc_mode"));
        if(this.snc_mode) {
            this.snc_lib = props.getProperty("jco.server.snc_lib");
            if(this.snc_lib == null)  this.snc_lib = JCo.getMiddlewareProperty("jco.middleware.snc_lib");
            setSncPartnerNames(props);
        }
    }

    /**
     * The list is cleared first, so with SNC mode off it stays empty and every partner is allowed.
     * The property is split on '|', empty names are skipped, and each name is turned into a key by
     * CpicDriver using the chosen SNC library. The 1024-byte array is scratch space handed to each
     * conversion.
     */
    private void setSncPartnerNames(Properties props) throws JCoException {
        allowedSncPartners.clear();
        if(snc_mode) {
            String sncPartnerNames = props.getProperty("jco.server.allowed_snc_partner_names");
            if (sncPartnerNames != null) {
                String[] sncNames = sncPartnerNames.split("\\|");
                byte[] aclKey = new byte[1024];
                for (int i = 0; i < sncNames.length; ++i) {
                    if (sncNames[i].length() > 0)
                        allowedSncPartners.add(new SncAclKey(CpicDriver.getSncKeyFromSncName(sncNames[i], this.snc_lib, aclKey)));
                }
            }
        }
    }
    
    /**
     * Removes all spaces, splits on commas and skips empty entries, so " ABC, EXTERN,," yields
     * {"ABC", null}.
     */
    private void setSystemIDs(Properties props) {
        allowedSystemIDs.clear();
        String systemIDs = props.getProperty("jco.server.allowed_system_ids");
        if (systemIDs != null) {
            systemIDs = systemIDs.replace(" ", "");
            String[] sids = systemIDs.split(",");
            for (int i = 0; i < sids.length; ++i) {
                if (sids[i].length() > 0) {
                    // "EXTERN" stands for callers without a system ID
                    if ("EXTERN".equals(sids[i])) allowedSystemIDs.add(null);
                    else allowedSystemIDs.add(sids[i]);
                }
            }
        }
    }

    /**
     * Rebuilds both lists from new properties, while snc_mode and snc_lib keep their values from
     * construction.
     */
    public void installAccessControl(Properties props) throws JCoException {
        setSystemIDs(props);
        setSncPartnerNames(props);
    }
    
    /**
     * A new wrapper around the given key matches any stored key with the same bytes.
     */
    public boolean isSncPartnerAllowed(byte[] sncPartnerKey) {
        return allowedSncPartners.isEmpty() || allowedSncPartners.contains(new SncAclKey(sncPartnerKey));
    }

    /**
     * A null system ID matches only if EXTERN was listed.
     */
    public boolean isSystemIdAllowed(String systemID) {
        return allowedSystemIDs.isEmpty() || allowedSystemIDs.contains(systemID);
    }
    
}
