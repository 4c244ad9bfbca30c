package com.sap.conn.jco.server;

/**
 * The authorization data of a call, passed to
 * {@link JCoServerSecurityHandler#checkAuthorization(JCoServerContext, String, JCoServerAuthorizationData)}.
 */
public interface JCoServerAuthorizationData {

	/**
	 * @return the SNC authorization key of the caller, or <code>null</code>
	 */
	byte[] getAuthorizationKey();

	/**
	 * @return the authorization mode sent by the caller
	 */
	int getAuthorizationMode();

	/**
	 * @return the SNC partner name of the caller, or <code>null</code>
	 */
	String getAuthorizationPartner();

	/**
	 * @return the logon ticket of the caller, or <code>null</code>
	 */
	String getSSOTicket();

	/**
	 * @return <code>true</code> if an SNC authorization key is present
	 */
	boolean isSNCEnabled();

	/**
	 * @return <code>true</code> if a logon ticket is present
	 */
	boolean isSSOBased();
}
