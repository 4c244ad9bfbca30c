/*
 * Holds the data of one application server known to a message server, filled through
 * package-private setters and read through the public interface. Gateway service names and ports
 * are built from the instance number, and the SNC variants return a value only when an SNC name is
 * also set.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoMessageServer;

final class DefaultApplicationServer implements JCoApplicationServer 
{
	private String name;
	private String hostNameWithoutDomain;
	private String hostName;
	private String sapServices;
	private String sysnr;
	private String snc;
	
	private JCoMessageServer messageServer;
	
	DefaultApplicationServer (JCoMessageServer messageServer)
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
	
	/**
	 * Returns the short name without domain; getTargetHost returns the full host name.
	 */
	public String getHostName() 
	{
		return hostNameWithoutDomain;
	}

	void setHostNameWithoutDomain(String hostNameWithoutDomain)
	{
		this.hostNameWithoutDomain = hostNameWithoutDomain;
	}
	
    public String getTargetHost()
    {
        return hostName;
    }
    
    void setFullHostName(String hostName)
    {
    	this.hostName = hostName;
    }
    
    public String getSapServices() 
    {
    	return sapServices;
    }
    
    void setSapServices(String sapServices)
    {
    	this.sapServices = sapServices;
    }
    
	public String getInstanceNumber() 
	{
		return sysnr;
	}
	
	public String getGatewayServiceName()
	{
		// Instance number "00" gives "sapgw00"; a null instance number gives null.
		return sysnr == null ? null : "sapgw" + sysnr;
	}

	public String getGatewayServicePort()
	{
		// Built by string concatenation, so instance number "00" gives "3300".
		return sysnr == null ? null : "33" + sysnr;
	}
	
	public String getGatewaySncServiceName()
	{
		return sysnr == null || snc == null ? null : "sapgw" + sysnr + 's';
	}

	/**
	 * Unlike getGatewaySncServiceName this ignores the SNC name, so "00" gives "sapgw00s" even
	 * without SNC.
	 */
	protected String getGatewaySncServicePortWithoutCheck()
	{
		return sysnr == null ? null : "sapgw" + sysnr + 's';
	}
	
	public String getGatewaySncServicePort()
	{
		// Instance number "00" with an SNC name set gives "4800".
		return sysnr == null || snc == null ? null : "48" + sysnr;
	}
	
	public String getSncName() 
	{
		return snc;
	}
	
	void setSnc(String sncName)
	{
		snc = sncName;
		// An empty SNC name is stored as null so the SNC getters treat it as absent.
		if(snc != null && snc.length() == 0)
		{
			snc = null; // avoid empty string
		}
	}

	void setAppServerName(String asName)
	{
		name = asName;
	}
	
	void setSystemNumber(String systemNumber)
	{
		sysnr = systemNumber;
	}

	public String toString() {
		return "DefaultApplicationServer [name=" + getName() + ", hostName=" + getHostName() + ", targetHost=" + getTargetHost() + ", sapServices=" + getSapServices() + ", sysnr=" + getInstanceNumber() + ", snc=" + getSncName() + "]";
	}
}
