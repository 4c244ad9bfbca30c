/*
 * Holds the credentials of one authenticated server request: an authentication mode fixed at
 * construction, plus whichever of SSO ticket, X.509 certificate, user with password, or SNC key
 * with partner the setters filled in. Setters store and getters return the given references
 * directly, so any credential never set reads as null.
 */
package com.sap.conn.jco.rt;

final class ServerAuthenticationData implements ServerAuthenticationDataInternal {

	private final AuthenticationMode authenticationMode;
	private byte[] authenticationKey;
	private String authenticationPartner;
	private String ssoTicket;
	private String X509Certificate;
	private String user;
	private char[] password;
	
	/**
	 * The mode is the only final field; every other field starts null and changes only through the
	 * setters.
	 */
	ServerAuthenticationData(AuthenticationMode authenticationMode) {
		this.authenticationMode = authenticationMode;
	}
	
	public void setSSOTicket(String ssoTicket) {
		this.ssoTicket = ssoTicket;
	}
	
	public void setX509Certificate(String x509Certificate) {
		this.X509Certificate = x509Certificate;
	}
	
	public void setUserAndPassword(String user, char[]password) {
		this.user = user;
		this.password = password;		
	}
	
	public void setSNCData(byte[] authenticationKey, String authenticationPartner) {
		this.authenticationKey = authenticationKey;
		this.authenticationPartner = authenticationPartner;		
	}

	public AuthenticationMode getAuthenticationMode() {
		return authenticationMode;
	}

	public String getAuthenticationPartner() {
		return authenticationPartner;
	}

	public byte[] getAuthenticationKey() {
		return authenticationKey;
	}
	
	public String getSSOTicket() {
		return ssoTicket;
	}

	public String getX509Certificate() {
		return X509Certificate;
	}
	
	public String getUser() {
		return user;
	}

	public char[] getPassword() {
		return password;
	}

}
