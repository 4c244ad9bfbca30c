package com.sap.conn.rfc.api;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

/**
 * A function module the RFC engine answers itself.
 */
public interface IRfcFunction {

	/**
	 * Returns the name of the function module.
	 */
	String getName();

	/**
	 * Reads the request from the connection and sends the reply.
	 */
	void execute(RfcIoOpenCntl act_cntl) throws RfcException;

	/**
	 * Returns the lines of the function's documentation.
	 */
	String[] getDocumentation();
}
