/*
 * Declares the operations one connection target offers. There are accessors for its identity, host
 * and service addressing, TLS, proxy, SNC, logon and pool settings. There are also calls that act
 * on the target, such as ping, changing the password, getting a repository and confirming units.
 * The methods that contact the target declare the checked JCoException. The monitor getters
 * declare at most the unchecked JCoRuntimeException.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.Properties;

public interface JCoDestination {

	public final static String BACK = "BACK";	
	
	
	public String getDestinationName(); 

	public String getDestinationID(); 

	/**
	 * The type is a single char code; this interface does not fix which codes exist.
	 */
	public char getType();
	
	public String getApplicationServerHost();
	
	public String getSAPRouterString();

	public String getGatewayHost();
	
	public String getGatewayService();
	
	public String getSystemNumber();
	
	public String getLogonGroup();
	
	public String	getMessageServerHost();
	
	public String	getMessageServerService();
	
	public String	getR3Name();

	public String	getTPHost();

	public String	getTPName();

	public String getWebSocketHost();

	public String getWebSocketPort();

	public String getProxyHost();

	public String getProxyPort();

	public String getProxyUser();

	public boolean usesTLS();

	public boolean trustAllForTLS();

	public String getP12FilePath();

	public String getPingCheckInterval();

	public String getSncMode();

	@Deprecated
	public String getSncLibrary();

	public String getSncMyName();

	public String getSncPartnerName();

	public String getSncQOP();

	public String getSncSSO();

	public String getAliasUser();

	public String getClient();

	public String getLanguage();

	public String getUser();

	public String getLogonCheck();

	public String getExternalIDData();

	public String getExternalIDType();

	/**
	 * Pool limits are ints and time settings are longs; this interface does not fix their units.
	 */
	public int getPeakLimit();

	public int getPoolCapacity();
	
	public long getExpirationTime();

	public long getExpirationCheckPeriod();

	public long getMaxGetClientTime();

	public boolean isPooledConnectionChecked();

		
	/**
	 * Returns the settings as one Properties object, alongside the individual getters above.
	 */
	public Properties getProperties();
	

	public JCoAttributes getAttributes() throws JCoException;
	
	
	public JCoRepository getRepository() throws JCoException;


	public String getRepositoryUser();
	
	public JCoCustomDestination createCustomDestination();



	/**
	 * Units can be confirmed in two ways: by a plain String ID (confirmTID) or by a
	 * JCoUnitIdentifier (confirmFunctionUnit). Both can throw the checked JCoException.
	 */
	public void confirmTID(String functionUnitID) throws JCoException;
	
	public String createTID() throws JCoException;


    public void confirmFunctionUnit(JCoUnitIdentifier unitID)  throws JCoException;

    public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitID)  throws JCoException;




	/**
	 * removeThroughput is a separate call for detaching the throughput attached with
	 * setThroughput.
	 */
	public void setThroughput(JCoThroughput throughput);
	
	public JCoThroughput getThroughput();
	
	public void removeThroughput();
	
	public void ping() throws JCoException;
	

	public boolean isValid();

	
	public void changePassword(String currentPwd, String newPwd) throws JCoException;

	
	/**
	 * getMonitor declares the unchecked JCoRuntimeException, while getRepositoryDestinationMonitor
	 * declares no exception.
	 */
	public JCoDestinationMonitor getMonitor() throws JCoRuntimeException;

	
	public JCoDestinationMonitor getRepositoryDestinationMonitor();
	
}
