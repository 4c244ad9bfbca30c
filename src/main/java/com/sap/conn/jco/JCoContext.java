package com.sap.conn.jco;

/**
 * Delimits stateful call sequences on a destination; the runtime keeps the connection between
 * begin and end.
 */
public abstract class JCoContext {

	protected JCoContext() {
	}

	/**
	 * Starts a stateful call sequence for the destination.
	 *
	 * @param destination the destination
	 */
	public static void begin(JCoDestination destination) {
		JCo.get().beginSequence(destination);
	}

	/**
	 * Ends a stateful call sequence for the destination.
	 *
	 * @param destination the destination
	 * @throws JCoException if the connection cannot be released
	 */
	public static void end(JCoDestination destination) throws JCoException {
		JCo.get().endSequence(destination);
	}

	/**
	 * Tells whether a stateful call sequence is open for the destination.
	 *
	 * @param destination the destination
	 * @return true while a sequence is open
	 */
	public static boolean isStateful(JCoDestination destination) {
		return JCo.get().isStateful(destination);
	}
}
