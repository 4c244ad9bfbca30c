package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Plug-in interface for the passports received with server requests.
 */
public interface ServerPassportManager {

	/**
	 * Called when a request starts.
	 *
	 * @param connectionId identifies the connection
	 * @param passport the received passport
	 * @param functionName name of the requested function
	 */
	public void requestStarted(int connectionId, DsrIPassport passport, String functionName);

	/**
	 * Called when a request has been answered.
	 *
	 * @param connectionId identifies the connection
	 * @param sentBytes number of bytes sent
	 * @param receivedBytes number of bytes received
	 */
	public void requestFinished(int connectionId, long sentBytes, long receivedBytes);
}
