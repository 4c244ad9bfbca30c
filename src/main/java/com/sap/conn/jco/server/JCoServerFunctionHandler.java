package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

/**
 * Handles an incoming call on a <code>JCoFunction</code>.
 */
public interface JCoServerFunctionHandler {

	/**
	 * Handles the call. The export, changing and table parameters of the function are returned
	 * to the caller.
	 *
	 * @param serverCtx the context of the call
	 * @param function the called function with its import parameters
	 * @throws AbapException to raise an ABAP exception at the caller
	 * @throws AbapClassException to raise an ABAP class exception at the caller
	 */
	void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
}
