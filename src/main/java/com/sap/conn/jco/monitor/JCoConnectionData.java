/*
 * Read-only monitoring view of one connection, given only as getters: raw values such as the state
 * code, activity timestamp, thread ID, handle and passport bytes, plus matching AsString methods,
 * one of which takes a Calendar, for text output.
 */
package com.sap.conn.jco.monitor;

import java.util.Calendar;

/**
 * Monitoring data of one connection.
 */
public interface JCoConnectionData {
	String getAbapClient();
	String getAbapHost();
	String getAbapSystemNumber();
	String getSystemID();
	String getAbapUser();
	String getAbapLanguage();
	String getApplicationName();
	String getConnectionType();
	String getConvId();
	byte[] getDSRPassport();
	String getFunctionModuleName();
	String getGroupName();
	String getProtocol();
	String getSessionId();
	int getState();
	long getLastActivityTimestamp();
	long getThreadId();
	String getThreadName();
	long getConnectionHandle();
	String getStateAsString();
	String getDSRPassportAsString();
	String getLastActivityTimestampAsString(Calendar calendar);
	String getThreadIdAsString();
	String getConnectionHandleAsString();
}
