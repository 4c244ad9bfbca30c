package com.sap.conn.jco.server;

/**
 * Starts the threads that run the workers of a server.
 *
 * @see JCoServer#setServerThreadStarter(JCoServerThreadStarter)
 */
public interface JCoServerThreadStarter {

	/**
	 * Runs the given worker in a thread.
	 *
	 * @param runnable the worker to run
	 * @throws Exception if the thread cannot be started
	 */
	void start(JCoServerRunnable runnable) throws Exception;
}
