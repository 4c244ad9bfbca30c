package com.sap.conn.jco;

/**
 * Receives the trace messages of the runtime.
 */
public interface JCoTraceListener {

	/**
	 * Called for each trace message.
	 *
	 * @param messageLevel trace level of the message
	 * @param message the message
	 */
	public void trace(int messageLevel, String message);
}
