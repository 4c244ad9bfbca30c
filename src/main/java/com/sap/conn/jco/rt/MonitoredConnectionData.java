/*
 * Read-only snapshot of one monitored RFC connection. The fields have package access and are set
 * by other code in this package, while the getters return them unchanged or format them as text.
 * The protocol is always reported as "RFC".
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.util.Codecs;

import java.util.Calendar;

/**
 *
 *	Internal Class
 */
public final class MonitoredConnectionData implements JCoConnectionData   {
	
	final static String SERVER 			= "SERVER (conn)";
	final static String CLIENT 			= "CLIENT (conn)";
	
	final static String ACTIVE 			= "ACTIVE";
	final static String INACTIVE 			= "IDLE";
	final static String ACTIVE_STATEFUL	= "ACTIVE|STATEFUL";
	final static String INACTIVE_STATEFUL= "IDLE|STATEFUL";
	
	String  connType;
	String  group;
	String  abapHost;
	String  abapSID;
	String  abapNr;
	String	abapClient;
	String  abapUser;
	String  abapLanguage;
	String	application;
	String  function;
	long    threadId;
	String  threadName;
	int		state;
	String 	sessionId;
	String	convId;
	long    lastTimestamp;
	long 	rfcHandle;
	byte[]	dsrPassport;
	
	public String getAbapClient() {
		return abapClient;
	}

	public String getAbapHost() {
		return abapHost;
	}

	public String getAbapSystemNumber() {
		return abapNr;
	}
	
	public String getSystemID() {
		return abapSID;
	}

	public String getAbapUser() {
		return abapUser;
	}
	
	public String getAbapLanguage() {
		return abapLanguage;
	}

	public String getApplicationName() {
		return application;
	}
	
	public String getConnectionType() {
		return connType;
	}
	
	public String getConvId() {
		return convId;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in later calls.
	 */
	public byte[] getDSRPassport() {
		return dsrPassport;
	}

	public String getFunctionModuleName() {
		return function;
	}

	public String getGroupName() {
		return group;
	}

	public String getProtocol() {
		return "RFC";
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public int getState() {
		return state;
	}

	public long getLastActivityTimestamp() {
		return lastTimestamp; 
	}

	public long getThreadId() {
		return threadId;
	}
	
	public String getThreadName() {
		return threadName;
	}
	
	public long getConnectionHandle() {
		return rfcHandle;
	}

	/**
	 * Bit value 1 means active and 2 means stateful, and other bits are ignored: state 3 gives
	 * "ACTIVE|STATEFUL", 2 gives "IDLE|STATEFUL" and 0 gives "IDLE".
	 */
	public String getStateAsString() {
		// bit 1: active, bit 2: stateful
		if ((state & 1) != 0) {
			if ((state & 2) != 0) {
				return ACTIVE_STATEFUL;
			} else {
				return ACTIVE;
			}
		} else {
			if ((state & 2) != 0) {
				return INACTIVE_STATEFUL;
			} else {
				return INACTIVE;
			}
		}
	}
	
	public String getDSRPassportAsString() {
		// Hex text of the passport; a null passport yields an empty string rather than an
		// exception.
		if (dsrPassport != null) {
			return Codecs.Hex.encode(dsrPassport);
		} else {
			return "";
		}
	}

	public String getLastActivityTimestampAsString(Calendar calendar) {
		
		// Overwrites the time of the caller's calendar, whose time zone decides the fields. Output
		// has the pattern yyyy-MM-dd|HH:mm:ss.SSS with an unpadded year. The month gets +1 because
		// Calendar months start at 0.
		calendar.setTimeInMillis(lastTimestamp);
		
		StringBuilder sb = new StringBuilder();
		sb.append(calendar.get(Calendar.YEAR)).append('-');
		int i = calendar.get(Calendar.MONTH) + 1;
		if (i < 10)
			sb.append('0');
		sb.append(i).append('-');
		i = calendar.get(Calendar.DAY_OF_MONTH);
		if (i < 10)
			sb.append('0');
		sb.append(i).append('|');
		i = calendar.get(Calendar.HOUR_OF_DAY);
		if (i < 10)
			sb.append('0');
		sb.append(i).append(':');
		i = calendar.get(Calendar.MINUTE);
		if (i < 10)
			sb.append('0');
		sb.append(i).append(':');
		i = calendar.get(Calendar.SECOND);
		if (i < 10)
			sb.append('0');
		sb.append(i).append('.');
		// Milliseconds are padded to three digits: 7 becomes "007" and 42 becomes "042".
		i = calendar.get(Calendar.MILLISECOND);
		if (i < 100)
			sb.append('0');
		if (i < 10)
			sb.append('0');
		sb.append(i);
		
		return sb.toString();
	}

	public String getThreadIdAsString() {
		return String.valueOf(threadId);
	}
	
	public String getConnectionHandleAsString() {
	    return String.valueOf(rfcHandle);
	}

}
