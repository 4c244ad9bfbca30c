package com.sap.conn.jco.ms;

import java.util.List;

/**
 * The <code>JCoMessageServer</code> interface allows to retrieve the group based loadbalancing
 * configuration on the message server. Furthermore it can retrieve a list of all Application servers
 * connected to this Message Server.
 * 
 * This class requires a working connection over SAPRouter to the target Message Server. 
 * 
 * With the SAPLogon Properties you can describe the SAP Router string used to connect over to the MessageServer.
 * Use the following format to specify the SAPRouter string:
 * "/H/saprouter-host/S/saprouter-service/H/msgserv-host"
 * You can omit "/H/saprouter-host" if the SAPRouter is running on the local machine.
 * All other entries or fields are optional and if omitted, sensible defaults are used.
 * See the documentation of the SAPRouter for more details about the string syntax.
 * 
 * If the SAPRouter is not available, it is possible to establish a direct connection to the Message Server,
 * as long as the SAPLogon Properties for this JCoDestination do not contain any SAPRouter string.
 * 
 */
public interface JCoMessageServer {
	
	/**
	 * Gets the name of the message server.
	 * 
	 * @return message server name
	 */
	public String getName();
	
	/**
	 * Gets the system Id of the system connected to the requested message server.
	 * 
	 * @return system id
	 */
	public String getSystemId();
	
	/**
	 * Gets the host name of the message server.
	 * 
	 * @return host name
	 */
	public String getHostName();
	
	/**
	 * Gets the service name of the message server.
	 * 
	 * @return service name
	 */
	public String getServiceName();
	
	/**
	 * Gets the service port of the message server.
	 * 
	 * @return service port
	 */
	public String getServicePort();
	
	/**
	 * Gets the SAPRouter string. This can be set while creating the destination with the JCoDestinationManager.
	 * 
	 * @return SAPRouter string
	 */
	public String getSAPRouterString();
	
	
	/**
	 * Gets the list of logon groups configured on the message server.
	 * 
	 * @return list of logon groups
	 */
	public List<JCoLogonGroup> getLogonGroups();
	
	/**
	 * Gets the list of application servers connected to the message server.
	 * 
	 * @return list of connected application servers
	 */
	public List<JCoApplicationServer> getApplicationServers();
	
	/**
	 * Queries the message server to gather all information.
	 * 
	 * @throws MessageServerQueryException in case of failure
	 */
	public void refresh() throws MessageServerQueryException;
}
