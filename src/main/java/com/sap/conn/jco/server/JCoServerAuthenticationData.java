package com.sap.conn.jco.server;

/**
 * The authentication data a caller presents to a server, passed to
 * {@link JCoServerSecurityHandler#checkAuthentication(JCoServerContext, JCoServerAuthenticationData...)}.
 * Which getters return data depends on the {@link AuthenticationMode}. The data is cleared after
 * the check.
 */
public interface JCoServerAuthenticationData {

	/**
	 * The ways a caller can authenticate.
	 */
	enum AuthenticationMode {
		/** user and password */
		USERPWD,
		/** logon ticket */
		SSO,
		/** SNC partner */
		SNC,
		/** X.509 certificate */
		X509
	}

	/**
	 * @return the authentication mode of this data
	 */
	AuthenticationMode getAuthenticationMode();

	/**
	 * @return the SNC partner name (mode SNC)
	 */
	String getAuthenticationPartner();

	/**
	 * @return the SNC authentication key (mode SNC)
	 */
	byte[] getAuthenticationKey();

	/**
	 * @return the logon ticket (mode SSO)
	 */
	String getSSOTicket();

	/**
	 * @return the certificate (mode X509)
	 */
	String getX509Certificate();

	/**
	 * @return the user (mode USERPWD)
	 */
	String getUser();

	/**
	 * @return the password (mode USERPWD)
	 */
	char[] getPassword();
}
