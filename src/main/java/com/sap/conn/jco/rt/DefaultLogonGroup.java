/*
 * Holds one logon group's message server, fixed at construction, and its name.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ms.JCoLogonGroup;
import com.sap.conn.jco.ms.JCoMessageServer;

/**
 * Describes one logon group as reported by a message server.
 */
final class DefaultLogonGroup implements JCoLogonGroup 
{
	/**
	 * Stays null until setName is called, and only code in this package can call that
	 * package-private setter.
	 */
	private String name;
	
	private JCoMessageServer messageServer;
	
	DefaultLogonGroup(JCoMessageServer messageServer)
	{
		this.messageServer = messageServer;
	}
	
	public JCoMessageServer getMessageServer() 
	{
		return messageServer;
	}
	
	public String getName() 
	{
		return name;
	}
	
	void setName(String name)
	{
		this.name = name;
	}
}
