package com.sap.conn.jco.monitor;

import com.sap.conn.jco.server.JCoServerState;

import java.util.List;

/**
 * The <code>JCoServerMonitor</code> interface is used for invocation of JCo server monitoring operations.
 * <p>
 * The internal monitoring information provided by <code>JCoServerMonitor</code> of a server group
 * depends on the type of the server group. Thus, the user is responsible for consistent usage of the
 * methods.
 * <p>
 * The following table provides an overview of JCo server groups and their monitoring capabilities:
 * <blockquote>
 * <table border="1" cellpadding="3" cellspacing="0" width="100%">
 * <col width="20%">
 * <col width="20%">
 * <col width="60%">
 * 
 * <tr bgcolor="#ccccff">
 * <td><font size="-1"><b>JCo Server Type/Mode</b></font></td>
 * <td><font size="-1"><b>Support</b></font></td>
 * <td><font size="-1"><b>Comment</b></font></td>
 * </tr>
 * 
 * <tr valign="top">
 * <td><font size="-1">tRFC</font></td>
 * <td><font size="-1">Full Monitoring Support</font></td>
 * <td>&nbsp;</td>
 * </tr>
 * 
 * <tr valign="top">
 * <td><font size="-1">qRFC</font></td>
 * <td><font size="-1">Full Monitoring Support</font></td>
 * <td>&nbsp;</td>
 * </tr>
 * 
 * <tr valign="top">
 * <td><font size="-1">Message Server</font></td>
 * <td><font size="-1">Limited Monitoring Support</font></td>
 * <td><font size="-1">Some server information is not available because monitoring
 * is handled by the message server. Please refer to <code>JCoServerMonitor</code> methods for details</font></td>
 * </tr>
 * 
 * </table>
 * </blockquote>
 * 
 * @see JCoServer
 *
 */
public interface JCoServerMonitor {
	
	/**
	 * Gets the name of the <code>JCoServer</code>.
	 * <p>
	 * The JCo server instances are identified by<br>
	 * <ul>
	 *   <li>SAP gateway host and service name or</li>
	 *   <li>SAP message server host and R/3 name or</li>
	 *   <li>remote function call and module name</li>
	 * </ul><br><br>
	 * Thus, the valid forms of the server name are as follows:<br>
	 * SAP gateway host: gwHost:"JCOGW:"gwHost:gwService<br>
	 * SAP message server host: msHost:"JCOMS:"msHost:r3name<br>
	 * remote call and module name: "JCORFC:"moduleName 
	 * 
	 * @return the name of the JCo server
	 */
	public String getServerName();
	
	/**
	 * Gets the number of active threads controlled by the <code>JCoServer</code>.
	 *  
	 * @return server thread count
	 */
	public int getServerThreadCount();
	
	/**
	 * Gets the current thread count of the <code>JCoServer</code>.
	 *  
	 * @return current server thread count
	 */
	public int getCurrentServerThreadCount();
	
	/**
	 * Gets the maximum thread usage of the <code>JCoServer</code>.
	 * 
	 * @return maximum used server thread count
	 */
	public int getMaximumUsedServerThreadCount();	
	
	/**
	 * Gets the number of threads that are currently executing. Every execution thread is dedicated to
	 * one request.
	 * 
	 * @return used server thread count
	 */
	public int getUsedServerThreadCount();
	
	/**
	 * Gets the maximum number of requests in the request queue. 
	 * This property is available only for qRFC server. Other server types throw exception. 
	 *  
	 * @return maximum queued server requests count
	 * @throws UnsupportedOperationException thrown in server modes other than qRFC
	 */
	public int getMaximumQueuedServerRequestsCount();	
	
	/**
	 * Gets the current number of connections to the <code>JCoServer</code>.
	 * 
	 * @return number of current server connections
	 */
	public int getCurrentConnectionCount();
	
	/**
	 * Gets the current number of stateless connections to the <code>JCoServer</code>.
	 * 
	 * @return number of stateless server connections
	 */
	public int getStatelessConnectionCount();
		
	/**
	 * Gets monitoring information about all current connections to the <code>JCoServer</code>.
	 * 
	 * @return connections' data
	 */
	public List<? extends JCoConnectionData> getConnectionsData();
	
	/**
	 * Gets the current state of the <code>JCoServer</code>.
	 * 
	 * @return current state of JCo server 
	 */
	public JCoServerState getState();
}
