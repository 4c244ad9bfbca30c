package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * Allow fetching of servers from ServerManager by any managed type, 
 * regardless of type.
 */
interface IFactoryServerManager extends IServerManager{
	
	/**
	 * Get a server instance. 
	 * If a suitable server created previously exists, this is used.
	 * If none exists and the create Flag is set, a new server is created.
	 * @param serverProperties properties describing configuration, e.g. GWHOST
	 * @param create specifies if a server shall be created if it does not exist. 
	 * @return a server instance for the passed serverProperties
	 * @throws JCoException thrown if a server could not be created 
	 */
	public ServerInternal getServer(Properties serverProperties, boolean create)throws JCoException;
	
	/**
	 * Get the number of server connections for server with passed properties.
	 * @param props the passed properties
	 * @return the number of connections
	 * @throws JCoException in case of an error
	 */
	public int getNumServerConnections(Properties props) throws JCoException;

	/**
	 * Add a servermanager to this factory, removing all managers
	 * that are instances of one of replaceManagers
	 * @param managerToAdd the manager to add and place in charge
	 * @param replaceManagers classes of the servermanagers to be replaced
	 */	 
	public void addManagerToMonitorAndReplace(IServerManager managerToAdd,Class<? extends IServerManager>... replaceManagers);
}
