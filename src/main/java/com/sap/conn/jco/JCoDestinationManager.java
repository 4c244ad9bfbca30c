package com.sap.conn.jco;

/**
 * Entry point for obtaining destinations; the runtime's destination manager does the lookup.
 */
public abstract class JCoDestinationManager {

	protected JCoDestinationManager() {
	}

	/**
	 * Gets the destination with the given name.
	 *
	 * @param destinationName name of the destination
	 * @return the destination
	 * @throws JCoException if the destination cannot be obtained
	 */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		return JCo.getDestinationManager().getDestinationInstance(destinationName, null);
	}

	/**
	 * Gets the destination with the given name for the given scope type.
	 *
	 * @param destinationName name of the destination
	 * @param scopeType scope type of the session, may be null
	 * @return the destination
	 * @throws JCoException if the destination cannot be obtained
	 */
	public static JCoDestination getDestination(String destinationName, String scopeType) throws JCoException {
		return JCo.getDestinationManager().getDestinationInstance(destinationName, scopeType);
	}

	protected abstract JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException;
}
