package com.sap.conn.jco.server;

/**
 * Supplies the {@link JCoServerFunctionHandler} for each incoming call.
 */
public interface JCoServerFunctionHandlerFactory extends JCoServerCallHandlerFactory {

	/**
	 * Returns the handler for the called function.
	 *
	 * @param serverCtx the context of the call
	 * @param functionName the name of the called function
	 * @return the handler, or <code>null</code> if the function is not handled
	 */
	JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
