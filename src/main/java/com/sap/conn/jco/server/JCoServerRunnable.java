package com.sap.conn.jco.server;

/**
 * A server worker as it is handed to a {@link JCoServerThreadStarter}.
 */
public interface JCoServerRunnable extends Runnable {

	/**
	 * Returns the context of the call the worker currently handles.
	 *
	 * @return the server context
	 * @throws IllegalStateException if no connection is assigned to the worker
	 */
	JCoServerContext getContext() throws IllegalStateException;

	/**
	 * @return the thread running this worker, or <code>null</code> if it does not run
	 */
	Thread getThread();
}
