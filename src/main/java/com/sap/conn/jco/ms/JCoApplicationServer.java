package com.sap.conn.jco.ms;

/**
 * The <code>JCoApplicationServer</code> interface allows to retrieve server specific information.
 * 
 * @see JCoMessageServer
 *
 */
public interface JCoApplicationServer {
	
	/**
	 * Gets the message server.
	 * 
	 * @return message server
	 */
	public JCoMessageServer getMessageServer();
	
	/**
	 * Gets the name of the application server.
	 * 
	 * @return server name
	 */
	public String getName();
	
	/**
	 * Gets the Sap System number of the application server.
	 * 
	 * @return system number
	 */
	public String getInstanceNumber();
	
	/**
	 * Gets the host name of the application server.
	 * 
	 * @return host name
	 */
	public String getHostName();
	
	/**
	 * Gets the IP address of the application server.
	 * 
	 * @return address
	 */
	public String getTargetHost();
	
	/**
	 * Gets the gateway service name of the application server.
	 * 
	 * @return gateway service name
	 */	
	public String getGatewayServiceName();
	
	/**
	 * Gets the gateway service port of the application server.
	 * 
	 * @return gateway service port
	 */	
	public String getGatewayServicePort();
	
	/**
	 * Gets the gateway SNC service name of the application server.
	 * 
	 * @return gateway SNC service name
	 */	
	public String getGatewaySncServiceName();
	
	/**
	 * Gets the gateway SNC service port of the application server.
	 * 
	 * @return gateway SNC service port 
	 */	
	public String getGatewaySncServicePort();
	
	
	/**
	 * Gets the initial information about the types of application servers.
	 * 
	 * @return initial server information sent to the message server
	 */
	public String getSapServices();
	
	/**
	 * Gets the SNC-Partner.
	 * 
	 * @return SNC-Partner
	 */
	public String getSncName();
}
