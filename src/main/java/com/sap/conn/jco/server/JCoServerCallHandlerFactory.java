package com.sap.conn.jco.server;

/**
 * Base of the factories that supply the handlers for incoming calls: a
 * {@link JCoServerFunctionHandlerFactory} or a {@link JCoServerRequestHandlerFactory}.
 *
 * @see JCoServer#setCallHandlerFactory(JCoServerCallHandlerFactory)
 */
public interface JCoServerCallHandlerFactory {

	/**
	 * Called when the session of a connection is closed.
	 *
	 * @param serverCtx the context of the closed session
	 * @param message the reason for closing
	 * @param error <code>true</code> if the session was closed because of an error
	 */
	void sessionClosed(JCoServerContext serverCtx, String message, boolean error);
}
