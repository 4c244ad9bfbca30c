package com.sap.conn.jco.ext;

/**
 * Receives changes of destination data from a DestinationDataProvider.
 */
public interface DestinationDataEventListener {

	/**
	 * Called when the provider no longer knows the destination.
	 *
	 * @param destinationName name of the deleted destination
	 */
	public void deleted(String destinationName);

	/**
	 * Called when the properties of the destination have changed.
	 *
	 * @param destinationName name of the changed destination
	 */
	public void updated(String destinationName);
}
