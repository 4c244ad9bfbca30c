package com.sap.conn.jco.server;

/**
 * The kinds of incoming calls a server handles.
 *
 * @see JCoServerContext#getCallType()
 */
public enum JCoServerCallType {
	/** a synchronous RFC call */
	SYNCHRONOUS,
	/** a transactional or queued call (tRFC/qRFC) identified by a TID */
	BACKGROUND_TASK,
	/** a call in a background unit (bgRFC) identified by a unit identifier */
	BACKGROUND_UNIT
}
