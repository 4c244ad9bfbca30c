package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthenticationData;

/**
 * The Interface ServerAuthenticationDataInternal.
 */
interface ServerAuthenticationDataInternal extends JCoServerAuthenticationData {
	
	/**
	 * Sets the authentication ssoTicket data.
	 *
	 * @param ssoTicket the new SSO ticket
	 */
	void setSSOTicket(String ssoTicket);
	
	/**
	 * Sets the authentication X509 certificate data.
	 *
	 * @param x509Certificate the new X509 certificate
	 */
	void setX509Certificate(String x509Certificate);
	
	/**
	 * Sets the authentication user and password data.
	 *
	 * @param user the new user
	 * @param password the new password
	 */
	void setUserAndPassword(String user, char[] password);
	

	/**
	 * Sets the authentication SNC data.
	 *
	 * @param authenticationKey the new authentication key
	 * @param authenticationPartner the new authentication partner
	 */
	void setSNCData(byte[] authenticationKey, String authenticationPartner);	
	
}
