package com.sap.conn.jco.server;

/**
 * Is notified of exceptions raised while a server handles a connection.
 *
 * @see JCoServer#addServerExceptionListener(JCoServerExceptionListener)
 */
public interface JCoServerExceptionListener {

	/**
	 * @param server the server
	 * @param connectionId the ID of the affected connection, or <code>null</code>
	 * @param serverCtx the context of the affected worker, or <code>null</code>
	 * @param exception the exception
	 */
	void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContext serverCtx, Exception exception);
}
