/*
 * Implements a destination built over an origin destination, whose logon, SNC and connection
 * settings can be changed through setters until it is first connected. Every setter first calls
 * checkState, which throws once isInitialized is set, and then passes its value to the private
 * setProperty. setProperty checks that the supplied Properties implementation really stores values
 * and, if it does not, switches to a plain java.util.Properties copy. Setters that change the
 * logon identity also clear the cached user ID and drop a current-user logon mode inherited from
 * the origin. Repository lookups fall back to the origin's repository destination when none is set
 * explicitly.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

final class RfcCustomDestination extends RfcCustomizedDestination implements JCoCustomDestination,
																			JCoCustomDestination.UserData, JCoCustomDestination.SncConfigurationData 
{
	/**
	 * Probe value that setProperty writes and reads back before storing the real value, so the
	 * store check never has to pass a secret through an unverified Properties implementation.
	 */
	private static final String SPACE = " ";
	private static final String CUSTOM_DESTINATION = "custom destination";
	
	RfcCustomDestination(TenantContext tenantContext, String destinationName, Properties connectProperties, RfcDestination origin)
	{
		super(tenantContext, destinationName, connectProperties, CUSTOM_DESTINATION, origin);
	}
	
	/**
	 * Same as the other constructor, but also records the given scope type once the superclass has
	 * been initialised.
	 */
	RfcCustomDestination(TenantContext tenantContext, String destinationName, Properties connectProperties, RfcDestination origin, String scopeType)
	{
		super(tenantContext, destinationName, connectProperties, CUSTOM_DESTINATION, origin);
		this.scopeType = scopeType;
	}
	
	@Override
	public UserData getUserLogonData()
	{
		return this;
	}

	/**
	 * Guards every setter: once isInitialized is true the parameters are frozen and error 136 is
	 * thrown, so a changed setting needs a new instance.
	 */
	private void checkState()
	{
		if (isInitialized)
			throw new JCoRuntimeException(136,"JCO_ERROR_ILLEGAL_STATE",
					"Destination instance is already connected, hence changes in the destination parameters are not allowed. " +
					"If you need to change a setting, create a new instance with createCustomDestination()."
			);
	}
	
	
	@Override
	InternalDestination getRepositoryDestination() throws JCoException
	{
		// Resolved on the first call and cached in repositoryDestination; later calls return the
		// cached value unchanged.
		if(this.repositoryDestination == null)// RfcCustomDestination does not know anything about the repository destination
		{
			super.getRepositoryDestination();
			// When the superclass resolves to this destination itself, the origin's repository
			// destination is used instead, unless the origin logs on with the current user; in
			// that case this destination stays its own repository destination.
			if (this.repositoryDestination == this && parentDestination != null && !parentDestination.withCurrentUser) // RfcCustomizedDestination returns itself in this case!
				this.repositoryDestination = parentDestination.getRepositoryDestination(); // we need to default the reference to the origin destination
		}
		return this.repositoryDestination;
	}

	/**
	 * Stores value under key, or removes key when value is null. A Properties subclass first gets
	 * the probe written and read back; if the read does not return the probe, its contents are
	 * copied into a new java.util.Properties that replaces the field, the cached user ID and
	 * current-user mode are reset, and the value goes into the copy.
	 */
	private void setProperty(String key, String value)
	{
		if( !( properties.getClass().equals(Properties.class)) )
		{
			properties.put(key, SPACE); // probe value, never a secure value, which the Properties instance has to store at least
			if( !SPACE.equals(properties.getProperty(key)) )
			{
				if (Trace.isOn(2))
				{
					StringBuilder strBuf = new StringBuilder(256).
					append("[JCoAPI] WARNING: Properties instance of class ").append(properties.getClass().getName()).
					append(" violates the Hashtable.put(key, value) method contract and does not store ");
					// The trace names the key, but never prints the value for the password, SSO
					// ticket or bearer token keys.
					if( value != null )
					{
						if( "jco.client.passwd".equals(key) || "jco.client.mysapsso2".equals(key)
								|| "jco.client.oidc_bearer_token".equals(key) )
							strBuf.append("the passed secret value");
						else
							strBuf.append("the passed value ").append('"').append(value).append('"');
					}
					else
						strBuf.append("any passed value");
					strBuf.append(" for the key ").append('"').append(key).append('"');
					Trace.fireTrace(2, strBuf.toString());
				}
				// From here on the field holds a plain Properties, so later setters skip the probe
				// because the class check at the top no longer matches.
				Properties origin = properties;
				properties = new Properties(); 
				properties.putAll(origin);
				setUserId(null);
				
				
				// might be set due to previous overrideProperties
				if( withCurrentUser )
				{
					// Leaving current-user mode also removes the auth type key, so the copied
					// properties no longer select that logon type.
					withCurrentUser = false;
					withCurrentPassword = false;
					properties.remove("jco.destination.auth_type");
				}
				// set current property in a way, that the security feature 
				// guaranteed for a SecureString works
				if( value != null )
					properties.put(key, value);
				else
					properties.remove(key);
				if (Trace.isOn(128))
				{
					String strProps = Trace.bufferForConnectionProperties(properties).toString();
					StringBuilder strBuf = new StringBuilder(93 + strProps.length()).
					append("[JCoAPI] Copied custom destination properties to new instance of class java.util.Properties: ").
					append(strProps);
					Trace.fireTrace(128, strBuf.toString());
				}
				// Returning here skips the direct store below, because the copy has already
				// received the value.
				return;
			}
		}
		// A plain java.util.Properties, or a subclass that passed the probe, is written directly;
		// null removes the key.
		if( value != null )
			properties.put(key, value);
		else
			properties.remove(key);
	}

	@Override
	public void setCodepage(String codepage)
	{
		checkState();
		setProperty("jco.client.codepage", codepage);
	}

	@Override
	public void setTrace(boolean trace)
	{
		checkState();
		setProperty("jco.client.trace", trace ? "1" : "0");
	}

	@Override
	public void setRepositoryDestination(JCoDestination repository)
			throws JCoException
	{
		// Null clears the stored name and both cached references, so getRepositoryDestination
		// resolves the default again on its next call.
		if (repository == null)
		{
			properties.remove("jco.destination.repository_destination"); 
			this.repositoryDestination = null; // we need to default the reference to the origin destination in the destination itself
			this.repository = null;
			return;
		}
		if( !(repository instanceof InternalDestination))
		{
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Only destination instances that have been created by the JCo runtime are allowed. Passed destination "
					+repository.getDestinationName() + " is an instance of class "+repository.getClass().getName());
		}
		InternalDestination internalDestination = (InternalDestination)repository;
		// The passed destination is replaced by its own repository destination, so the final one
		// in a chain is used; a null result means it cannot serve repository calls, and it is
		// rejected.
		internalDestination = internalDestination.getRepositoryDestination(); // returns the origin or the repository destination
		if( internalDestination == null )
		{
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Only destination instances whose repository destination refer to an SAP AS ABAP system are allowed. Passed destination "
					+repository.getDestinationName() + " is an instance of class "+repository.getClass().getName()+" and returned null for its repository destination");
		}
		// The name is stored only when it differs from this destination's own name; for an equal
		// name setProperty receives null and removes the key.
		String destName = internalDestination.getDestinationName();
		// store this only in case it is different from this destination's name
		setProperty("jco.destination.repository_destination", destName.equals(getDestinationName()) ? null : destName); 
		
		// The cached repository is dropped only when the resolved destination actually changes, so
		// repeating the same call keeps it.
		if( internalDestination != repositoryDestination )
		{
			this.repositoryDestination = internalDestination;
			this.repository = null; // we need to update
		}
	}

	

	@Override
	public JCoDestination getOriginalDestination()
	{
		return parentDestination;
	}
	
	@Override
	public void setUseSapGui(boolean useSapGui)
	{
		checkState();
		// True is stored as "2", not "1" as in the other boolean setters.
		setProperty("jco.client.use_sapgui", useSapGui ? "2" : "0");
	}


	@Override
	public SncConfigurationData getSNCConfiguration()
	{
		return this;
	}

	@Override
	public void setSncMode(String sncMode)
	{
		checkState();
		// Only "0", "1" and null pass, and null removes the key; any accepted change also clears
		// the cached user ID.
		if (!"1".equals(sncMode)
				&& !"0".equals(sncMode) && sncMode != null)
			throw new IllegalArgumentException("sncMode must be 1 or 0");

		setProperty("jco.client.snc_mode", sncMode);
		setUserId(null);
	}

	@Override
	@Deprecated
	public void setSncLibrary(String sncLibrary)
	{
		checkState();
		setProperty("jco.client.snc_lib", sncLibrary);
	}

	@Override
	public void setSncMyName(String sncMyName)
	{
		checkState();
		// An SNC own name ends a current-user logon taken from the origin, although this setter
		// does not itself clear the cached user ID.
		setProperty("jco.client.snc_myname", sncMyName);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}

	@Override
	public void setSncPartnerName(String sncPartnerName)
	{
		checkState();
		setProperty("jco.client.snc_partnername",
				sncPartnerName);
	}

	@Override
	public void setSncQOP(String sncQOP)
	{
		checkState();
		// Accepts null or exactly one character that Character.isDigit accepts, for example "3";
		// "10" fails on its length.
		if (sncQOP != null && (sncQOP.length() != 1 || !Character.isDigit(sncQOP.charAt(0))))
			throw new IllegalArgumentException("sncQOP must be in range [0..9]");
		setProperty("jco.client.snc_qop", sncQOP);
	}

	@Override
	public void setSncWithSSO(boolean useSingleSignOn)
	{
		checkState();
		setProperty("jco.client.snc_sso", useSingleSignOn ? "1" : "0");
		setUserId(null);
	}
	
	@Override
	public void setAliasUser(String aliasUser)
	{
		checkState();
		setProperty("jco.client.alias_user", aliasUser);
		// reset cached userID
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}



	@Override
	public void setClient(String sapClient)
	{
		checkState();
		setProperty("jco.client.client", sapClient);
	}

	@Override
	public void setLanguage(String language)
	{
		checkState();
		setProperty("jco.client.lang", language);
	}

	@Override
	public void setOIDCBearerToken(String oidcConnectBearerToken)
	{
		checkState();
		setProperty("jco.client.oidc_bearer_token", oidcConnectBearerToken);
		// Marks the new token in the inherited updateOIDCBearerToken flag before the cached
		// identity is reset.
		updateOIDCBearerToken = true;
		// reset cached userID
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}

	@Override
	public void setPassword(String password)
	{
		checkState();
		// A null, empty or all-space password removes the key: "  " starts with a space and trims
		// to length 0, so it is dropped, while " a" is kept. Kept values are wrapped by
		// JCoRuntime.createSecureString before they are stored.
		if( password != null && password.length() > 0 &&
				(password.charAt(0) != ' ' || password.trim().length() > 0) )
			// passwords with spaces only are not allowed
			setProperty("jco.client.passwd", JCoRuntime.createSecureString(password));
		else
			setProperty("jco.client.passwd", null);
		
	}

	@Override
	public void setUser(String user)
	{
		checkState();
		// A new user invalidates the cached user ID and ends a current-user logon taken from the
		// origin, removing its auth type key.
		setProperty("jco.client.user", user);
		// reset cached userID
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}

	@Override
	public void setSSOTicket(String base64CodedSSOTicket)
	{
		checkState();
		setProperty("jco.client.mysapsso2",
				base64CodedSSOTicket);
		// Like the token and certificate setters, raises an inherited update flag for the new
		// ticket.
		updateSSOTicket = true;
		// reset cached userID
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}

	@Override
	public void setX509Certificate(String base64CodedCertificate)
	{
		checkState();
		setProperty("jco.client.x509cert",
				base64CodedCertificate);
		updateX509Certificate = true;
		// reset cached userID
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}


	@Override
	public void setExternalIDData(String id)
	{
		checkState();
		setProperty("jco.client.extid_data", id);
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}
	}

	@Override
	public void setExternalIDType(String type)
	{
		checkState();
		setProperty("jco.client.extid_type", type);
		setUserId(null);
		// might be set due to previous overrideProperties
		if( withCurrentUser )
		{
			withCurrentUser = false;
			withCurrentPassword = false;
			properties.remove("jco.destination.auth_type");
		}

	}


	@Override
	public void setLogonCheck(int logonCheck)
	{
		checkState();
		// Only 0 is stored, as "0"; any other value, such as 1 or -1, removes the key.
		setProperty("jco.client.lcheck", logonCheck == 0 ? "0" : null);
	}

	@Override
	public void requestSSOTicket(boolean request)
	{
		checkState();
		setProperty("jco.client.getsso2", request ? "1" : "0");
	}

}
