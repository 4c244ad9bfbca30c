package com.sap.conn.jco.server;

/**
 * Is notified of errors raised while a server handles a connection.
 *
 * @see JCoServer#addServerErrorListener(JCoServerErrorListener)
 */
public interface JCoServerErrorListener {

	/**
	 * @param server the server
	 * @param connectionId the ID of the affected connection, or <code>null</code>
	 * @param serverCtx the context of the affected worker, or <code>null</code>
	 * @param error the error
	 */
	void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContext serverCtx, Error error);
}
