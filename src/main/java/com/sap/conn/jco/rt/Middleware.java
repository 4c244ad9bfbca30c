/*
 * Holds process-wide middleware settings in one static Properties table plus a few cached fields.
 * The static block seeds defaults and asks the native RFC layer for its version. It then checks
 * that version against a minimum chosen by whether it starts with "754.". In a standalone
 * environment, a failed or too-old native layer marks JCoRuntime as failed and aborts class
 * loading; elsewhere only a trace is written. setProperty validates some keys and mirrors them
 * into monitorOn, mw_max_startup_delay, the runtime or RfcApi before storing or removing the
 * value.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.rfc.api.RfcApi;

import java.util.Properties;

/**
 *
 * Internal Class
 */
public final class Middleware {

	private static final String VERSION = "2.10.3";
	private static final String ADVANCED_KERNEL_VERSION_STRING = "754.";
	private static final String REQUIRED_NATIVE_ADV_VERSION = "754.312"; // min required version for 754 kernel series
	private static final String REQUIRED_NATIVE_STD_VERSION = "753.1314"; // min required version for all other kernel series
	private static final String NAME = "JavaRfc";
	
	/**
	 * Keeps "not available" when the version query fails outside standalone mode; compareVersions
	 * cannot parse that text and returns 0, so no too-old trace follows.
	 */
	private static String nativeLayer_version = "not available";
	private static boolean monitorOn = false;
	private static int mw_max_startup_delay = 3600; // 1 hour max startup delay per default
	
	private final static String JCO_NAME 			= "jco.middleware.name";
	private final static String JCO_VERSION 		= "jco.middleware.version";
	private final static String JCO_NATIVE_LAYER_VERSION = "jco.middleware.native_layer_version";
	final static String JCO_SNC_LIB = "jco.middleware.snc_lib";
	private final static String JCO_WAIT_FOR_REQUEST_TIME = "jco.middleware.wait_for_request_time";
	private final static String JCO_MW_MAX_STARTUP_DELAY = "jco.middleware.max_startup_delay";
	private final static String JCO_MONITORING_MODE = "jco.middleware.monitoring";
	
	private final static String JRFC_TRACE = "jrfc.trace";
	private final static String CPIC_TRACE = "cpic.trace";
	private final static String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";
	
	private final static String JCO_DELTA_MANAGEMENT = "jco.delta_management";
	
	static final String JCO_JRA_CONN = "jco.jra_conn";

	private final static Properties properties = new Properties();

	/**
	 * These lists are populated at the end of the static block; if initialization throws earlier,
	 * the class fails to load.
	 */
	static final DefaultListMetaData systemPrepareAttachGuiImports = new DefaultListMetaData("IMPORTS", 3);
	static final DefaultListMetaData systemPrepareAttachGuiExports = new DefaultListMetaData("EXPORTS", 4);
	static final DefaultListMetaData systemFinishAttachGuiImports = new DefaultListMetaData("IMPORTS", 3);
	static {
		properties.put(JCO_NAME, NAME);
		properties.put(JCO_VERSION, VERSION);
     	properties.put(JCO_WAIT_FOR_REQUEST_TIME, "2"); 
     	
     	properties.put(JCO_MW_MAX_STARTUP_DELAY, "3600"); // 1 hour = 60 minutes = 3600 seconds per default
     	// Seeding the key first means it exists even when the native call below fails and the
     	// failure is tolerated.
     	properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version); // init with default
     	
		try {
			nativeLayer_version = RfcApi.RfcGetVersion();
			properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoRFC] Java RFC native layer version: " + nativeLayer_version);
			}
		} catch (Throwable t) {
			// Outside standalone mode any failure here, including a missing native library, is
			// swallowed and loading continues with the default version text.
			if (Environment.inStandalone()) {
				JCoRuntime.nativeLibraryLoadFailure = true;
				throw new ExceptionInInitializerError("JCo initialization failed with " + t.toString());
			}
		}
		
		// switch library requirement depending on kernel/library combination:
		// if kernel version is 754, than 754.312 is required
		// if kernel version is < 754 then 753.1314 is required
		String requiredNativeLayer_version = (null != nativeLayer_version && nativeLayer_version.startsWith(ADVANCED_KERNEL_VERSION_STRING)) ? REQUIRED_NATIVE_ADV_VERSION : REQUIRED_NATIVE_STD_VERSION;
		
		// Segments are compared as integers, so "753.900" is below the required "753.1314" (900 <
		// 1314) although it sorts after it as text.
		if (compareVersions(nativeLayer_version, requiredNativeLayer_version) < 0 ) {
			if (Environment.inStandalone()) {
				JCoRuntime.nativeLibraryLoadFailure = true;
				JCoRuntime.nativeLibraryVersionInfo = "Native library sapjco3 is too old. Found library " + JCoRuntime.nativeLibraryPath + " has version \"" + nativeLayer_version
				+ "\", but required is at least version \"" + requiredNativeLayer_version + "\".";
				throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo);
			} else {
				Trace.fireTrace(1, "Native layer for JCo is too old to guarantee correct behavior. Found version \"" + nativeLayer_version
				+ "\", but required is at least version \"" + requiredNativeLayer_version + "\".");
			}
		}

		systemPrepareAttachGuiImports.add("DEBUG", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.add("GUI", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.add("SNC", 8, 4, 4, 3);
		systemPrepareAttachGuiImports.lock();
		
		systemPrepareAttachGuiExports.add("SAPGUI_ID", 0, 32, 64, 5);
		systemPrepareAttachGuiExports.add("START_GUI_COMMAND", 0, 1024, 2048, 5);
		systemPrepareAttachGuiExports.add("SYSTEM_ID", 0, 32, 64, 5);
		systemPrepareAttachGuiExports.add("SYSTEM_NR", 8, 4, 4, 5);
		systemPrepareAttachGuiExports.lock();
		
		systemFinishAttachGuiImports.add("CONNECTSTRING", 0, 1024, 2048, 3);
		systemFinishAttachGuiImports.add("MESSAGE", 0, 128, 256, 3);
		systemFinishAttachGuiImports.add("SAPGUI_ID", 0, 32, 64, 2);
		systemFinishAttachGuiImports.lock();
	}
	
	/*
	 * compares 2 version strings like 710.04 in format a.b and returns an int values as result:
	 * -1 if version1 < version2
	 * 0  if version1 == version2
	 * 1  if version1 > version2
	 */
	private static int compareVersions(String version1, String version2) {
		
		// Null or empty inputs are normalized first. When the other side is a real version, the
		// missing one becomes "0", so null vs "753.1" returns -1. A missing version compared with
		// "0" ranks lower, and null vs null or empty vs empty gives 0.
		try {
			if (version1 == null) {
				if (version2 == null) {
					return 0;
				} else if (version2.length() == 0) {
					return -1;
				} else if (version2.equals("0")) {
					return -1;
				} else {
					version1 = "0";
				}
			}
			if (version2 == null) {
				if (version1.length() == 0) {
					return 1;
				} else if (version1.equals("0")) {
					return 1;
				} else {
					version2 = "0";
				}
			}
	
			if (version1.length() == 0) {
				if (version2.length() == 0) {
					return 0;
				} else if (version2.equals("0")) {
					return -1;
				} else {
					version1 = "0";
				}
			}
			if (version2.length() == 0) {
				if (version1.equals("0")) {
					return 1;
				} else {
					version2 = "0";
				}
			}
	
			int e1 = -1;
			int e2 = -1;
			int v1 = 0;
			int v2 = 0;
			int s1, s2;
			// Each pass takes the next segment of both strings, up to the next dot or the end, and
			// returns as soon as the integers differ: "754.312" vs "754.1000" gives 754 == 754,
			// then 312 < 1000, so -1.
			for (;;) {
				s1 = e1 + 1;
				s2 = e2 + 1;
				e1 = version1.indexOf('.', s1);
				e2 = version2.indexOf('.', s2);
				if (e1 == -1) e1 = version1.length();
				if (e2 == -1)e2 = version2.length();
				v1 = Integer.parseInt(version1.substring(s1, e1));
				v2 = Integer.parseInt(version2.substring(s2, e2));
				if (v1 > v2) {
					return 1;
				} else if (v1 < v2) {
					return -1;
				}
				// Stops once either string is used up; if every compared segment matched, the
				// longer version is greater, so "753.1314" vs "753.1314.1" returns -1.
				if (e1 >= version1.length() || e2 >= version2.length()) break;
			}
			if (e1 == version1.length() && e2 == version2.length()) {
				return 0;
			} else if (e1 == version1.length()) {
				return -1;
			} else {
				return 1;
			}
		} catch (NumberFormatException nfe) {
				return 0;
		}
	}
	
	private Middleware() {
	   // nothing to do
	}
	
    static int getMaxStartupDelay() {
  	  return mw_max_startup_delay;
    }
    
    /**
     * Returns the stored text, which for the startup delay can differ from the clamped value in
     * getMaxStartupDelay.
     */
    static final String getProperty(String key) {
   	    return properties.getProperty(key);
    }
    
    /**
     * A failed validation throws JCoRuntimeException code 131 before anything is stored, so the
     * previous value stays. Keys not handled below are stored unchecked.
     */
    static void setProperty(String key, String value) {

		if (key == null) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"key is null and not allowed in setProperty(String key, String value)");
		}

		if (key.equals(JCO_MONITORING_MODE)) {
			try {
				int iv = Integer.parseInt(value);
				if (iv == 0 || iv == 1) {
					monitorOn = (iv == 1);
					// Stores the parsed form, so "01" is kept as "1".
					value = String.valueOf(iv);
		        } else {
	           		throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
	                    "Value of property " + JCO_MONITORING_MODE + " must be 1 or 0."); 
		        }
			} catch (JCoRuntimeException ex) {
				// Rethrown unchanged so the range error is not caught by the handler below and
				// reported as a parse error; a null value fails in parseInt and gets that parse
				// error.
				throw ex;
			} catch (Exception ex) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                    "Value of property " + JCO_MONITORING_MODE + " is not an integer.", ex);
			}
		} else if (key.equals(CPIC_TRACE)) {
			// These three keys go to the current runtime first and are then also stored in the
			// table.
			JCoRuntimeFactory.getRuntime().setPropertyValue(CPIC_TRACE, value);
		} else if (key.equals(JRFC_TRACE)) {
			JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_TRACE, value);
		} else if (key.equals(JRFC_CLIENT_CONNECT_TIMEOUT)) {
			JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_CLIENT_CONNECT_TIMEOUT, value);
		} else if (key.equals(JCO_DELTA_MANAGEMENT)) {
			try {
				int iv = Integer.parseInt(value);
				if (iv == 0 || iv == 1) {
					boolean on = (iv == 1);
					// Applied to the native layer at once, while the table keeps the value as
					// given, so "01" stays "01".
					RfcApi.setDeltaManagementState(on);
		        } else {
					throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                           "Value of property " + JCO_DELTA_MANAGEMENT + " must be 1 or 0."); 
		        }
			} catch (JCoRuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                          "Value of property " + JCO_DELTA_MANAGEMENT + " is not an integer.", ex);
			}
		} else if (key.equals(JCO_MW_MAX_STARTUP_DELAY)) {
			  if (value != null) {
	             try {
	            	 // Clamps the cached delay: "-5" becomes 3600, "30" becomes 60 with a level 2
	            	 // warning, "120" stays 120; the table still receives the raw text.
	            	 mw_max_startup_delay = Integer.parseInt(value);
	            	 if ( mw_max_startup_delay < 0) {
	            		 mw_max_startup_delay = 3600; // 3600 seconds = 60 minutes = 1 hour
	            	 } else {
	            		 if ( mw_max_startup_delay < 60 ) { // 60 seconds = min max startup delay
		            		 if (Trace.isOn(2)){
		            	         Trace.fireTrace(2, "[JCoAPI] WARNING: The environmment tried to set the default maximum startup delay time for JCoServers to a value less than 60 seconds.", true); 
		            		 }
		            		 mw_max_startup_delay = 60;
	            		 }
	            	 }
	             } catch (Exception ex) {
	            	 throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
                             "Value of property " + JCO_MW_MAX_STARTUP_DELAY + " is not an integer.", ex);
	             }
			  } else
			     mw_max_startup_delay = 3600; // 1 hour max startup delay per default
		} 

		// Properties rejects null values, so null removes the key instead.
		if (value != null) {
			properties.put(key, value);
		} else {
			properties.remove(key);
		}
	}
    
    public final static boolean isMonitorOn() {
    	return monitorOn;
    }

}
