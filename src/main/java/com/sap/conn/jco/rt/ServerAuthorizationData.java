/*
 * Holds authorization data for a server call: SNC mode, key and partner, set together by
 * setAuthorizationData, and an optional SSO ticket. Both flags derive from nulls: isSNCEnabled is
 * true only while a key is set, and isSSOBased is true only while a ticket is set.
 */
package com.sap.conn.jco.rt;

final class ServerAuthorizationData implements ServerAuthorizationDataInternal{

	protected byte[] authorizationKey;
	protected int authorizationMode;
	protected String authorizationPartner;
	protected String ssoTicket;	

	protected void setSSOTicket(String ssoTicket) {
		this.ssoTicket = ssoTicket;
	}
	
	protected void setAuthorizationData(int authorizationMode, byte[] authorizationKey, String authorizationPartner) {
		this.authorizationMode = authorizationMode;
		this.authorizationKey = authorizationKey;
		this.authorizationPartner = authorizationPartner;
	}
		
	/**
	 * Restores the initial state of null references and mode 0, so both isSNCEnabled and
	 * isSSOBased read false afterwards.
	 */
	protected void reset() {
		ssoTicket = null;
		authorizationMode = 0;
		authorizationKey = null;
		authorizationPartner = null;
	}
	
	public byte[] getAuthorizationKey() {
		return authorizationKey;
	}

	public int getAuthorizationMode() {
		return authorizationMode;
	}

	public String getAuthorizationPartner() {
		return authorizationPartner;
	}

	public String getSSOTicket() {
		return ssoTicket;
	}
	
	public boolean isSNCEnabled() {
		return authorizationKey != null;
	}

	public boolean isSSOBased() {
		return ssoTicket != null;
	}
}
