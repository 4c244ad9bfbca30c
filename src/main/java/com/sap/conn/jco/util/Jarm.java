/*
 * Gives optional access to the jARM request monitor. setState("1") checks once whether the
 * IMonitor class loads, records the result in the static jarm_state bits, and throws if the class
 * is missing; any other non-null value resets the state. getRequestMonitor returns a Monitor
 * wrapper only when both bits are set, and on any failure it sets jco.jarm to "0" and returns
 * null. Monitor forwards to the IMonitor, falls back to the request name for components, and
 * remembers the last component started so the no-argument endComponent can close it.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.Trace;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

public final class Jarm
{
    /**
     * ON marks that the classpath probe has run, not that monitoring is active; IN_CLASSPATH
     * records that the probe found the class.
     */
    private static final byte ON = 0x1;
    private static final byte IN_CLASSPATH = 0x2;

    private static byte jarm_state = 0;

	private Jarm()
	{
		//don't construct
	}
	
	/**
	 * Returns true only for "1" with the library present; a missing library throws instead of
	 * returning false.
	 */
	public static boolean setState(String value)
	{
		if(value == null)
			return false;
			
		if("1".equals(value))
        {
            if(isInClasspath())
            	return true;
            throw new JCoRuntimeException( 155,  "JCO_ERROR_JARM_LOAD_ERROR",
                                           "jARM library not found in CLASSPATH. Please check CLASSPATH.");            	
        }
        else
        {
        	// Resetting to zero clears both bits, so getRequestMonitor returns null and the next
        	// isInClasspath call probes again.
        	jarm_state = 0;
        }
		return false;
	}
	
    public static boolean isInClasspath()
    {
        if( (jarm_state & ON) == 0 )
        {
            try {
                // check for jARM class in classpath
                Class.forName("com.sap.util.monitor.jarm.IMonitor");
                jarm_state |= IN_CLASSPATH;
            } catch(Exception cnfe) {
                // do nothing, just disabling jARM
            } finally {
                jarm_state |= ON;
            }
        }
		return ((jarm_state & IN_CLASSPATH) != 0);
    }


    public static Monitor getRequestMonitor(String user, String reqName) {
        try {
            // The state must be exactly ON | IN_CLASSPATH (0x3); a state with only ON, meaning the
            // class was not found, yields no monitor.
            if (jarm_state != (ON | IN_CLASSPATH)) {
                return null;
            } else {
                return new Monitor( TaskMonitor.getRequestMonitor(user, reqName), reqName );
            }
        } catch (Throwable t) {
            Trace.fireTrace( 1, "[JCoAPI] error in JARM:" + t.toString() + ". JARM notification is being turned off.");
            // Setting the jco.jarm property to "0" is the step used here to switch monitoring off
            // after a failure.
            JCo.setProperty("jco.jarm", "0");
            return null;
        }
    }
    
    public static class Monitor
    {
        private IMonitor monitor;
        private String reqName = null;
        private String currentComponent = null;
        
        private Monitor(IMonitor monitor, String reqName) {
            this.reqName = reqName;
            this.monitor = monitor;
        }

        public void setUser(String user) {
            monitor.setUser(user);
        }

        public void startComponent(String name) {
            // Remembered so that endComponent() and endComponent(long) close this component rather
            // than the request-named one.
            currentComponent = name;
            monitor.startComponent(name);
        }

        public void compAction(String compName, String action) {
            monitor.compAction(compName, action);
        }

        public void compAction(String action) {
            monitor.compAction(reqName, action);
        }

        public void endComponent(String name) {
            monitor.endComponent(name);
        }

        public void endComponent(String name, long dataSize) {
            // dataSize is narrowed to int, so values beyond the int range wrap.
            monitor.endComponent(name, (int) dataSize);
        }

        public void startComponent() {
            monitor.startComponent(reqName);
        }

        public void endComponent() {
            // With no component started by name, this ends the component named after the request;
            // otherwise it ends the remembered one and forgets it.
            if (currentComponent == null) {
                monitor.endComponent(reqName);
            } else {
                endComponent(currentComponent);
                currentComponent = null;
            }
        }
        
        public void endComponent(long dataSize) {
            if (currentComponent == null) {
                // Unlike the remembered-component branch, this path ends the request-named
                // component without passing dataSize.
                monitor.endComponent(reqName);
            } else {
                endComponent(currentComponent, dataSize);
                currentComponent = null;
            }
        }

        public void endRequest() {
            monitor.endRequest(reqName);
        }
        
        public void endRequest(long dataSize) {
            monitor.endRequest(reqName, (int) dataSize);
        }
    }
}
