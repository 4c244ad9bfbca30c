/*
 * Abstract base for server accept settings. It keeps a trace flag and an allocation type starting
 * at 3, while subclasses supply the parameter check and the connection type.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

public abstract class RfcAcceptInfo {

    protected boolean rfc_trace = false;
    private byte allocationType = 3;

    public boolean isTraceOn() {
        return rfc_trace;
    }

    public byte getAllocationType() {
        return this.allocationType;
    }

    public void setAllocationType(byte value) {
        this.allocationType = value;
    }

    public String getDestination() {
        return "";
    }
    
    @Override
    public String toString() {
        return "";
    }

    public abstract void checkParameters() throws RfcException;
    
    public abstract int getConnectionType();
            
    /**
     * Only the trace flag is taken from the properties here.
     */
    public void setProperties(Properties props) {
        rfc_trace = JCoRuntime.toBoolean(props.getProperty("jco.server.trace"));
    }
}
