package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * Handles an incoming call on a request and a response.
 */
public interface JCoServerRequestHandler {

	/**
	 * Handles the call.
	 *
	 * @param serverCtx the context of the call
	 * @param request the request with the parameters sent by the caller
	 * @param response the response returned to the caller
	 * @throws AbapException to raise an ABAP exception at the caller
	 * @throws AbapClassException to raise an ABAP class exception at the caller
	 */
	void handleRequest(JCoServerContext serverCtx, JCoRequest request, JCoResponse response) throws AbapException, AbapClassException;
}
