/*
 * Routes server lookups, registration and monitoring across an ordered list of server managers.
 * getServer works out the server type from the properties and writes it back into them. It first
 * asks any externally added managers, then adds the built-in manager for that type if it is
 * missing (WebSocket for "W", CPIC otherwise), asks again, and throws if no manager returns a
 * server. Lookups return the first manager's non-null answer, and monitoring data and IDs are
 * gathered from every manager in list order.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * servermanager implementation capable of handling multiple types of servermanagers
 */
public final class GenericServerManager implements IFactoryServerManager {
   
	/**
	 * Set by addManagerToMonitorAndReplace and never cleared; while false, getServer skips the
	 * first lookup.
	 */
	private boolean addedExternalManager = false;
	
	/**
	 * Order matters: lookups return the first manager that answers, and added managers go to the
	 * end.
	 */
	private final List<IServerManager> serverManagers = new ArrayList<IServerManager>(2);
	
	@Override
	@SafeVarargs
	public final void addManagerToMonitorAndReplace(IServerManager managerToAdd,Class<? extends IServerManager>... replaceManagers) {
		if (replaceManagers != null) {
			Iterator<IServerManager> iter = serverManagers.iterator();
			while (iter.hasNext()) {
				IServerManager manager = iter.next();
				for (Class<? extends IServerManager> replaceManager : replaceManagers) {
					if (replaceManager.isAssignableFrom(manager.getClass())) {
						iter.remove();
						break;
					}
				}
			}
		}
		serverManagers.add(managerToAdd);
		addedExternalManager = true;		
	}
	
	@Override
	public ServerInternal getServerForType(Properties serverConfig, boolean create, String serverType) throws JCoException {		
		for (IServerManager sm : serverManagers) {
			ServerInternal server = sm.getServerForType(serverConfig, create, serverType);
			if (server != null) {
				return server;
			}
		}
		return null;		
	}
	
	@Override
	public void addServer(ServerInternal server) {		
		// Forwards to every manager outside the AbstractServerManager hierarchy, always to a CPIC
		// manager, and to a WebSocket manager only for 'W' servers.
		for (IServerManager manager : serverManagers) {
			if (!(manager instanceof AbstractServerManager)
					|| (manager instanceof WebSocketServerManager && server.getServerType() == 'W')
					|| manager instanceof CPICServerManager) {
				manager.addServer(server);
			}
		}
		
	}

	@Override
	public void releaseServer(ServerInternal server) {		
		for (IServerManager manager : serverManagers) {
			if (!(manager instanceof AbstractServerManager)
					|| (manager instanceof WebSocketServerManager && server.getServerType() == 'W')
					|| manager instanceof CPICServerManager) {
				manager.releaseServer(server);
			}
		}		
	}
	
	/**
	 * Gets a server depending on configuration and type of manager
	 * @param serverProperties configuration
	 * @param create flag controlling if server should be created
	 * @return the server
	 * @throws JCoException in case of an error
	 */
	@Override
	public final ServerInternal getServer(Properties serverProperties, boolean create)
			throws JCoException {
		// May add jco.server.type to the caller's properties as a side effect.
		String serverType = determineServerType(serverProperties);
		if (addedExternalManager ) {
			ServerInternal server = getServerForType(serverProperties, create, serverType);
			if (server != null) {
				return server;
			}
		}		
		if ("W".equals(serverType)) {
			checkForTypeAndAdd(WebSocketServerManager.class);
		}else {
			checkForTypeAndAdd(CPICServerManager.class);
		}		
		// Searches all managers again, external ones included, now that the built-in manager for
		// this type is present.
		ServerInternal server = getServerForType(serverProperties, create, serverType);
		if (server != null) {
			return server;
		}
		
		throw new JCoRuntimeException(
				106,
				"JCO_ERROR_RESOURCE",
				"Server group does not exist [key = " + IServerManager.computeGroupKey(serverProperties) + "]");		
	}
	
	/**
	 * Precedence: a non-blank explicit type, then a non-blank wsport gives "W", then a non-blank
	 * gwhost gives "R", else "B". Example: no type, empty wsport, gwhost "hostA" gives "R", which
	 * is stored back. Null properties give null.
	 */
	protected static String determineServerType(Properties serverProperties) {
		if (serverProperties == null) {
			return null;
		}
		String serverType = serverProperties.getProperty("jco.server.type");
		if (serverType != null && serverType.trim().length() > 0) {
			return serverType;
		}
		String wsport = serverProperties.getProperty("jco.server.wsport");
		if (wsport != null && wsport.trim().length() > 0) {
			serverType = "W";
		} else {
			String gwHost = serverProperties.getProperty("jco.server.gwhost");
			if (gwHost != null && gwHost.trim().length() != 0) {
				serverType = "R";
			} else {
				serverType = "B";
			}
		}
		
		serverProperties.setProperty("jco.server.type", serverType);
		return serverType;
	}

	/**
	 * Checks if the type is already present, if not add it
	 * @param manager the manager to add
	 * @throws JCoException in case of an error
	 */
	private void checkForTypeAndAdd(Class<? extends IServerManager> manager) throws JCoException {		 
		// Needs an exact class match; an instance of a subclass does not count as present.
		for (IServerManager sm : serverManagers) {
			if(sm.getClass() == manager) {
				return;
			}
		}
		
		try {			
			// Creates the manager through its no-argument constructor; reflection failures are
			// wrapped as a JCoException of group 136.
			serverManagers.add(manager.newInstance());
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException ex) {			
			throw new JCoException(136,"server manager cannot be created", ex);
		}		
	}

	@Override
	public final boolean isAvailable(String serverKey) {
		for (IServerManager sm : serverManagers) {
			if(sm.isAvailable(serverKey)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
	    for (IServerManager sm : serverManagers) {
	        sm.getMonitoredData(monitoredData);
	    }		
	}

	@Override
	public final List<String> getServerIDs(TenantContext context) {
		ArrayList<String> ids = new ArrayList<String>();
		// Concatenates each manager's IDs in list order without removing duplicates.
		for (IServerManager sm : serverManagers) {
			ids.addAll(sm.getServerIDs(context));
		}		
		return ids;
	}

	@Override
	public final JCoServerMonitor getServerMonitor(TenantContext context, String serverID) {
		for (IServerManager sm : serverManagers) {
    		JCoServerMonitor monitor = sm.getServerMonitor(context, serverID);
    		if (monitor != null) {
    			return monitor;
    		}
    	}
    	// Reached only when every manager returns null for this ID.
    	throw new JCoRuntimeException(131,
                "JCO_ERROR_ILLEGAL_ARGUMENT",
                "JCoServer with ID " + serverID + " is not available");
	}

	@Override
	public int getNumServerConnections(Properties props) throws JCoException {
		String type = determineServerType(props);
		switch(type) {			
		// For "R" the count comes from the register info built from the properties, without
		// looking up any server instance.
		case "R":
			RfcRegisterInfo registerInfo = new RfcRegisterInfo();
	        registerInfo.setProperties(props);
	        try {
				return RfcTypeRegisterCpic.getNumServerConnections(registerInfo);
			} catch (RfcException rex) {
				throw new JCoException(rex.getErrorGroup().getCode(), rex.getRc().name(),rex.getMessage());
			}
							
		// For "B" a missing server becomes a checked group 101 exception; for "W" it gives 0; any
		// other type lets the runtime exception through.
		case "B":
			try {
				return getServer(props, false).getNumServerConnections();
			}catch (JCoRuntimeException jre) {
				throw new JCoException(101,
						"Number of connections in an HA setup cannot be determined prior to server start");
			}
			
		case "W": 
			try {
				return getServer(props, false).getNumServerConnections();
			}catch (JCoRuntimeException jre) {
				return 0;
			}
						
		default:
			return getServer(props, false).getNumServerConnections();
		}	
	}

}
