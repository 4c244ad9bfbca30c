/*
 * Extends a destination with setters for its logon data, SNC settings, code page, trace, SAP GUI
 * use and repository destination. The nested UserData and SncConfigurationData interfaces group
 * the logon and SNC setters and are reached through getUserLogonData and getSNCConfiguration.
 * getOriginalDestination returns the destination this one was derived from.
 */
package com.sap.conn.jco;

/**
 * A destination derived from another one whose logon, SNC and other settings can be changed.
 */
public interface JCoCustomDestination extends JCoDestination {

	/**
	 * Logon data of a custom destination.
	 */
	public interface UserData {

		public void setAliasUser(String aliasUser);

		public void setClient(String client);

		public void setLanguage(String language);

		public void setOIDCBearerToken(String oidcConnectBearerToken);

		public void setPassword(String password);

		public void setUser(String user);

		public void setSSOTicket(String base64CodedSSOTicket);

		public void setX509Certificate(String base64CodedCertificate);

		public void setExternalIDData(String id);

		public void setExternalIDType(String type);

		public void setLogonCheck(int logonCheck);

		/**
		 * The only UserData member that takes a flag instead of a value to set.
		 */
		public void requestSSOTicket(boolean request);
	}

	/**
	 * SNC settings of a custom destination.
	 */
	public interface SncConfigurationData {

		public void setSncMode(String sncMode);

		/**
		 * Deprecated; none of the other SNC setters carry this mark.
		 */
		@Deprecated
		public void setSncLibrary(String sncLibrary);

		public void setSncMyName(String sncMyName);

		public void setSncPartnerName(String sncPartnerName);

		public void setSncQOP(String sncQOP);

		public void setSncWithSSO(boolean useSingleSignOn);
	}

	public UserData getUserLogonData();

	public SncConfigurationData getSNCConfiguration();

	public void setCodepage(String codepage);

	public void setTrace(boolean trace);

	/**
	 * Of all the setters shown here, only this one declares JCoException.
	 */
	public void setRepositoryDestination(JCoDestination repository) throws JCoException;

	public JCoDestination getOriginalDestination();

	public void setUseSapGui(boolean useSapGui);
}
