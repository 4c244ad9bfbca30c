package com.sap.conn.jco;

import java.util.List;
import java.util.Set;

/**
 * A unit of functions executed together in the background, optionally in queues.
 */
public interface JCoFunctionUnit {

	public void addFunction(JCoFunction function);

	public void addFunctions(List<JCoFunction> functions);

	public List<JCoFunction> getFunctions();

	public Set<String> getQueueNames();

	public boolean addQueueName(String queueName);

	public boolean addQueueNames(Set<String> queueNames);

	public JCoUnitIdentifier getIdentifier();

	/**
	 * Sends the unit to the destination.
	 *
	 * @param destination the destination
	 * @throws JCoException if the unit cannot be sent
	 */
	public void commit(JCoDestination destination) throws JCoException;
}
