package com.sap.conn.jco.ms;

/**
 * The <code>JCoLogonGroup</code> interface allows to retrieve the group based loadbalancing
 * configuration on the message server.
 * 
 * @see JCoMessageServer
 *
 */
public interface JCoLogonGroup {
	
	/**
	 * Gets the message server.
	 * 
	 * @return message server
	 */
	public JCoMessageServer getMessageServer();
	
	/**
	 * Gets the name of the loadbalancing group.
	 * 
	 * @return group name
	 */
	public String getName();
}
