package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

/**
 * Client connection used by the repository for its calls to the backend system.
 * The logon data may be overridden by the repository specific destination properties.
 */
final class RepositoryConnection extends ClientConnection
{
	RepositoryConnection(JCoDestination destination)
	{
		super(destination);
		
		// A non-empty repository SNC mode overrides the client SNC settings; an empty or absent
		// value leaves them as they are.
		String SNCmode = properties.getProperty("jco.destination.repository.snc_mode");
		if( SNCmode != null && SNCmode.length() > 0 )
		{
			// Mode "0" strips every client SNC key, so the repository connection logs on without
			// SNC even when the client destination uses it.
			if( "0".equals(SNCmode) )
			{
				// SNC is switched off for the repository, so all SNC properties are removed
				properties.remove("jco.client.snc_mode");
				properties.remove("jco.client.snc_qop");
				properties.remove("jco.client.snc_myname");
				properties.remove("jco.client.snc_partnername");
				properties.remove("jco.client.snc_lib");
				properties.remove("jco.client.snc_sso");
			}
			else // SNC_ON
			{
				// the repository SNC mode overrides the client SNC mode
				properties.setProperty("jco.client.snc_mode", SNCmode);
				// check if the provided Properties implementation really stores the value properly
				if( !(properties.getClass().equals(Properties.class)) &&	!SNCmode.equals(properties.getProperty("jco.client.snc_mode")))
				{
					// A plain Properties always keeps what setProperty stores, so only other
					// subclasses are checked; a dropped SNC mode fails hard instead of silently
					// connecting with different security settings.
					JCoRuntimeException jre = new JCoRuntimeException(120,
							new StringBuilder(512).
							append("Properties instance of class ").append(properties.getClass().getName()).
							append(" obtained from provider ").append(properties.getProperty("propertiesProvider")).
							append(" for destination ").append(destination.getDestinationName()).
							append(" violates the Properties.setProperty(key, value) method contract and does not store the passed value ").
							append('"').append(SNCmode).append('"').
							append(" for the key ").append('"').append("jco.client.snc_mode").append('"').toString());
					if (Trace.isOn(1,true))
						Trace.fireTrace(1,jre);
					throw jre;
				}
			}
		}
		// A repository user replaces the client user and always brings its own password or none,
		// so the client password is never sent together with another user.
		String repoUser = properties.getProperty("jco.destination.repository.user");
		if( repoUser != null && repoUser.length() > 0 )
		{
			// In case we override the user id via repository properties
			// we need to make sure to override also the password
			// If no password is configured for the repository properties
			// we need to remove a possibly existing password from 
			// the client properties
			properties.setProperty("jco.client.user", repoUser);
			String repoPasswd = properties.getProperty("jco.destination.repository.passwd");
		
			// A plain Properties is trusted to store and remove as asked, so the write needs no
			// check.
			if( properties.getClass().equals(Properties.class) )
			{
				if( repoPasswd != null && repoPasswd.length() > 0 )
					properties.setProperty("jco.client.passwd", repoPasswd);
				else
					properties.remove("jco.client.passwd");
			}
			else
			{
				// The user was stored, so only the password write or removal is left to verify.
				if( repoUser.equals(properties.getProperty("jco.client.user")) )
				{
					boolean violated = false;
					if( repoPasswd != null && repoPasswd.length() > 0 )
					{
						properties.setProperty("jco.client.passwd", repoPasswd);
						if( !repoPasswd.equals(properties.getProperty("jco.client.passwd")) )
						{
							violated = true;
							if (Trace.isOn(2))
								Trace.fireTrace(
										2,
										new StringBuilder(512).
										append("[JCoAPI] WARNING: Properties instance of class ").append(properties.getClass().getName()).
										append(" obtained from provider ").append(properties.getProperty("propertiesProvider")).
										append(" for destination ").append(destination.getDestinationName()).
										append(" violates the Properties.setProperty(key, value) method contract and does not store ").
										append("the passed secret value for the key ").append('"').append("jco.client.passwd").append('"').toString());
						}
					}
					else
					{
						properties.remove("jco.client.passwd");
						if( properties.containsKey("jco.client.passwd"))
						{
							violated = true;
							if (Trace.isOn(2))
								Trace.fireTrace(
										2,
										new StringBuilder(512).
										append("[JCoAPI] WARNING: Properties instance of class ").append(properties.getClass().getName()).
										append(" obtained from provider ").append(properties.getProperty("propertiesProvider")).
										append(" for destination ").append(destination.getDestinationName()).
										append(" violates the Hashtable.remove(key) method contract and does not remove the key ").
										append('"').append("jco.client.passwd").append('"').toString());
						}
					}
					// When the password could not be stored or removed, the data is copied into a
					// plain Properties and the write is repeated there; auth_type is dropped so
					// the copied logon data is used as it stands.
					if( violated )
					{
						// If the provided Properties implementation does not save the passed secure value, we need to use another ...
						Properties fallbackProps = new Properties();
						fallbackProps.putAll(properties);
						properties = fallbackProps;
						properties.remove("jco.destination.auth_type");
						// As in the other branches, the key is removed for an empty value.
						if( repoPasswd != null && repoPasswd.length() > 0 )
							properties.setProperty("jco.client.passwd", repoPasswd);
						else
							properties.remove("jco.client.passwd");
					}
				}
				else
				{
					// If the provided Properties implementation does not save the passed value, we need to use another ...
					if (Trace.isOn(2))
						Trace.fireTrace(
								2,
								new StringBuilder(512).
								append("[JCoAPI] WARNING: Properties instance of class ").append(properties.getClass().getName()).
								append(" obtained from provider ").append(properties.getProperty("propertiesProvider")).
								append(" for destination ").append(destination.getDestinationName()).
								append(" violates the Properties.setProperty(key, value) method contract and does not store ").
								append("the passed value ").append('"').append(repoUser).append('"').
								append(" for the key ").append('"').append("jco.client.user").append('"').toString());
					// The user was not stored, so the same copy to a plain Properties is made and
					// both user and password are written again.
					Properties fallbackProps = new Properties();
					fallbackProps.putAll(properties);
					properties = fallbackProps;
					properties.remove("jco.destination.auth_type");
					properties.setProperty("jco.client.user", repoUser);
					if( repoPasswd != null && repoPasswd.length() > 0 )
						properties.setProperty("jco.client.passwd", repoPasswd);
					else
						properties.remove("jco.client.passwd");
				}
				
			}
			// Drops the local reference to the password once it has been applied.
			repoPasswd = null;
			
			// switch off SNC SSO, since user and password are used for the logon
			SNCmode = properties.getProperty("jco.client.snc_mode");
			// With a repository user, SNC stays on only for encryption; SSO is turned off so that
			// user and password decide the logon.
			if( SNCmode != null && SNCmode.length() > 0 && !SNCmode.equals("0"))
				properties.setProperty("jco.client.snc_sso", "0");

			// Other logon methods would compete with user and password, so they are removed.
			properties.remove("jco.client.alias_user");
			properties.remove("jco.client.mysapsso2");
			properties.remove("jco.client.x509cert");
			properties.remove("jco.client.extid_data");
			properties.remove("jco.client.extid_type");
			properties.remove("jco.client.principal_name");

		}
		// options not allowed for repository connections
		properties.remove("jco.client.lcheck");
		properties.remove("jco.client.getsso2");
		properties.remove("jco.client.use_sapgui");
		properties.remove("jco.client.abap_debug");
		properties.remove("jco.client.deny_initial_password");
	}

	/**
	 * No reset operation.
	 * This connection will be always used in stateful mode.
	 */
	@Override
	protected final void internalReset()
	{
		// no reset required
	}

	@Override
	public void connect() throws JCoException
	{
		super.connect();
		// Stateful is set after the logon succeeds; internalReset does nothing, so this state is
		// kept for the lifetime of the connection.
		rfcHandle.setStateful(true);
	}
}
