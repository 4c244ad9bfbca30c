package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;

/**
 * Determines the function to be called for an incoming server request and invokes it.
 */
interface ServerCallDispatcher {
	/**
	 * Returns the function for the given function name.
	 * 
	 * @param serverCtx the server context
	 * @param function the name of the server function
	 * @return the JCoFunction
	 * @throws JCoException
	 */
	JCoFunction getFunction(JCoServerContext  serverCtx, final String function) throws JCoException;
	
	/**
	 * Handles the request for the given function.
	 * 
	 * @param serverCtx the server context
	 * @param function the function to be invoked
	 * @throws AbapException
	 * @throws AbapClassException	 
	 */
	void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
}
