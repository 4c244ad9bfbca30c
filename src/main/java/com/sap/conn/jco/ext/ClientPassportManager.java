package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Plug-in interface for the passports sent with client calls.
 */
public interface ClientPassportManager {

	/**
	 * Called before a call is sent.
	 *
	 * @param connectionId identifies the connection
	 * @param systemId ID of the partner system
	 * @param functionName name of the called function
	 * @return the passport to send, or null
	 */
	public DsrIPassport callStarted(int connectionId, String systemId, String functionName);

	/**
	 * Called after a call has returned.
	 *
	 * @param connectionId identifies the connection
	 * @param sentBytes number of bytes sent
	 * @param receivedBytes number of bytes received
	 */
	public void callFinished(int connectionId, long sentBytes, long receivedBytes);
}
