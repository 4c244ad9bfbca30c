package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoMessageServer;
import com.sap.conn.jco.ms.MessageServerQueryException;

import java.util.List;
import java.util.Properties;

/**
 * This internal interface adds management methods for message server instances. 
 *
 */
interface MessageServerInternal extends JCoMessageServer
{
    /**
     * Resets all properties to the given value
     * 
     * @param p	properties providing the configuration
     * @throws	JCoException
     */
	public void setProperties(Properties p) throws JCoException;
	/**
	 * Checks if all properties are equal to the given properties object
	 * 
	 * @param p	properties to match
	 * @return true if all properties match, false otherwise
	 */
	public boolean matchesProperties(Properties p);

	/**
	 * Return application server instances available for the given logon group
	 * 
	 * @param logonGroup	logon group name
	 * @return	( JCoApplicationServer... ) List of application servers
	 * @throws	MessageServerQueryException if the query failed
	 */
	public List<JCoApplicationServer> getApplicationServerForLgGroup(String logonGroup) throws MessageServerQueryException;
	
	/**
	 * Notifies the message server instance about its removal
	 */
	public void deleted();
	/**
	 * Notifies the message server instance about a configuration update
	 */
	public void updated();
	/**
	 * Notifies the message server instance to be valid (and manageable)
	 */
	public void valid();

	/**
	 * Checks if the message server contains a logon group
	 * @param logonGroupName
	 * @return	true if the message server contains a logon group of the given name
	 */
	public boolean containsLogonGroup(String logonGroupName);
}
