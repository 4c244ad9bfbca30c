package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.List;
import java.util.Properties;

/**
 * Common interface for all serverManagers.
 */
public interface IServerManager {
	
	/**
	 * Adds the monitored connection data of the managed servers to the list.
	 * @param connectionList The list to which the connection data is to be added.
	 */
	public void getMonitoredData(List<MonitoredConnectionData> connectionList);

	/**
	 * Checks if server with passed serverKey is available to be monitored
	 * @param serverKey identifies the server group
	 * @return true if server is available else false
	 */
	public boolean isAvailable(String serverKey);

	/**
	 * Gets a list of IDs of all running servers.<br>
	 * @param context the current tenant context
	 * @return a list with all {@code serverID}s of servers that are currently running.
	 */
	public List<String> getServerIDs(TenantContext context);

	/**
	 * Gets an instance of {@link JCoServerMonitor} for the specified server.<br>
	 * @param context the current tenant context
     * @param serverID the serverID
     * @return JCoServerMonitor the server monitor
     * @exception JCoRuntimeException if a JCoServerMonitor with this id is unavailable
     */
	public JCoServerMonitor getServerMonitor(TenantContext context,
			String serverID);

	/**
     * Get an existing server instance for the passed configuration
     * or create a new one.
     * @param serverConfig configuration parameter
     * @param create flag controlling if server shall be created, if it does not exist
     * @param serverType the serverType to create (jco.server.type)
     * @return the ServerInternal instance
     * @throws JCoException in case of an error
     */
	public ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException;

	/**
     * Add a server to the map.
     *
     * @param server the server to be added
     */
	public void addServer(ServerInternal server);

	/**
     * Release a server. The server is removed from the managers list of servers.
     *
     * @param server the server to be released
     */
	public void releaseServer(ServerInternal server);

	/**
	 * Calculates a computeGroupKey for the passed serverProperties
	 * @param serverProperties of a server
	 * @return a unique key to identify a serverProperty
	 */
	public static String computeGroupKey(Properties serverProperties) {
		// May add jco.server.type to the passed properties as a side effect.
		String serverType = GenericServerManager.determineServerType(serverProperties);
		StringBuilder groupKey = new StringBuilder(100);
		groupKey.append(serverType).append('|');
		
		// Uses only the first character, so a type like "Bx" keys as 'B'; null properties fail
		// here with a NullPointerException.
		switch (serverType.charAt(0)) {
	    	case 'R':
	    	  	groupKey.append(serverProperties.getProperty("jco.server.gwhost")).append('|')
	                 .append(serverProperties.getProperty("jco.server.gwserv")).append('|')
	                 .append(serverProperties.getProperty("jco.server.progid"));
	        	break;
	
	    	case 'B':
	        	// Optional parts are appended only when set, so "B|host|prog" and
	        	// "B|host|SID|prog" are different keys.
	        	groupKey.append(serverProperties.getProperty("jco.server.mshost")).append('|');
	        	String value = serverProperties.getProperty("jco.server.system_id");
	        	if (value != null) {
	            	groupKey.append(serverProperties.getProperty("jco.server.system_id")).append('|');
	        	}
	
	        	value = serverProperties.getProperty("jco.server.msserv");
	        	if (value != null) {
	            	groupKey.append(serverProperties.getProperty("jco.server.msserv")).append('|');
	        	}
	        	
	        	value = serverProperties.getProperty("jco.server.group");
	        	if (value != null) {
	            	groupKey.append(serverProperties.getProperty("jco.server.group")).append('|');
	        	}
	
	        	groupKey.append(serverProperties.getProperty("jco.server.progid"));

	        	break;

	    	case 'W':
	    		groupKey.append(serverProperties.getProperty("jco.server.wsport"));
				break;
	    	default:
	    		// An unknown explicit type surfaces here as a runtime error.
	    		throw new JCoRuntimeException(131, "Encountered illegal serverType " + serverType);
		}
    	return groupKey.toString();
	}
}
