package com.sap.conn.jco.server;

/**
 * Supplies the {@link JCoServerRequestHandler} for each incoming call.
 */
public interface JCoServerRequestHandlerFactory extends JCoServerCallHandlerFactory {

	/**
	 * Returns the handler for the called function.
	 *
	 * @param serverCtx the context of the call
	 * @param functionName the name of the called function
	 * @return the handler, or <code>null</code> if the function is not handled
	 */
	JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
