/*
 * Provides the fixed destination named BACK, which makes callbacks to the partner that called the
 * current server thread. Every connection-dependent value comes from the server worker bound to
 * the calling thread, so using it outside a server thread throws JCoRuntimeException. Operations
 * that need their own destination state throw UnsupportedOperationException: tRFC, bgRFC, TIDs,
 * custom destinations and password changes. Pool settings return fixed values, and settings this
 * destination does not have return null. Attribute getters turn the checked JCoException into a
 * JCoRuntimeException with the same group, key and message.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;

import java.net.InetAddress;
import java.util.Properties;

final class DestinationBack extends InternalDestination
{

	/**
	 * Every thread-dependent getter goes through this lookup, so each one fails with key
	 * JCO_ERROR_NOT_SUPPORTED when no server worker is bound to the current thread.
	 */
	static AbstractServerWorker getThreadLocalServerWorker()
	{
	  	AbstractServerWorker worker = AbstractServerWorker.getThreadLocalServerWorker();
	  	if (worker == null)
	  		throw new JCoRuntimeException(128,
	  				"JCO_ERROR_NOT_SUPPORTED","A callback can be executed in a server thread only");
	  	return worker;
	}
	
	/**
	 * A synchronous call runs through the callback handler of the worker currently serving this
	 * thread, on that worker's existing connection.
	 */
	void execute(AbapFunction fct) throws JCoException
	{
		getThreadLocalServerWorker().getCallbackHandler().execute(fct);
	}

	/**
	 * Transactional calls with a TID or queue are rejected whatever the arguments are.
	 */
	void execute(AbapFunction fct, String tid, String queueName)
	{
		throw new UnsupportedOperationException("tRFC calls are not allowed on the destination "+getDestinationName());
	}
	
	public String getDestinationName()
	{
		return "BACK";
	}

	public String getDestinationID()
	{
		return "BACK";
	}

	String getRepositoryKey()
	{
		return "BACK";
	}

	String getScopeType()
	{
		return null;
	}

	/**
	 * Function units are rejected in the same way as tRFC calls.
	 */
	void execute(AbapFunctionUnit unit)
	{
		throw new UnsupportedOperationException("bgRFC calls are not allowed on the destination "+getDestinationName());
	}

	@Override
	public char getType()
	{
		return 'Z';
	}

	@Override
	public String getApplicationServerHost()
	{
		try
		{
			// The host comes from the attributes of the current server connection; the checked
			// exception is wrapped because this method cannot declare it.
			return getAttributes().getHost();
		}
		catch (JCoException je)
		{
			throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
		}
	}

	@Override
	public String getGatewayHost()
	{
		// Gateway values come from the server that owns the current worker's connection, not from
		// any stored configuration.
		return getThreadLocalServerWorker().getConnection().getServer().getGatewayHost();
	}

	@Override
	public String getGatewayService()
	{
		return getThreadLocalServerWorker().getConnection().getServer().getGatewayService();
	}

	@Override
	public String getSystemNumber()
	{
		try
		{
			return getAttributes().getSystemNumber();
		}
		catch (JCoException je)
		{
			throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
		}
	}

	@Override
	public String getLogonGroup()
	{
		return null;
	}

	@Override
	public String getSAPRouterString()
	{
		return null;
	}

	@Override
	public String getMessageServerHost()
	{
		return null;
	}

	@Override
	public String getMessageServerService()
	{
		return null;
	}

	@Override
	public String getR3Name()
	{
		try
		{
			return getAttributes().getSystemID();
		}
		catch (JCoException je)
		{
			throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
		}
	}

	@Override
	public String getTPHost()
	{
		return null;
	}

	@Override
	public String getTPName()
	{
		return null;
	}

	@Override
	public String getWebSocketHost() {
		return null;
	}

	@Override
	public String getWebSocketPort() {
		return null;
	}

	@Override
	public String getProxyHost()
	{
		return null;
	}

	@Override
	public String getProxyPort()
	{
		return null;
	}

	@Override
	public String getProxyUser()
	{
		return null;
	}

	@Override
	public boolean usesTLS() {
		return false;
	}

	@Override
	public boolean trustAllForTLS() {
		return false;
	}

	@Override
	public String getP12FilePath() {
		return null;
	}

	@Override
	public String getPingCheckInterval()
	{
		return null;
	}

	@Override
	@Deprecated
	public String getSncLibrary()
	{
		return getThreadLocalServerWorker().getConnection().getServer().getSncLibrary();
	}

	@Override
	public String getSncMode()
	{
		// The server's value is converted to a String, because the destination interface exposes
		// SNC settings as strings.
		return String.valueOf(getThreadLocalServerWorker().getConnection().getServer().getSncMode());
	}

	@Override
	public String getSncMyName()
	{
		return null;
	}

	@Override
	public String getSncPartnerName()
	{
		return null;
	}

	@Override
	public String getSncQOP()
	{
		return String.valueOf(getThreadLocalServerWorker().getConnection().getServer().getSncQOP());
	}

	@Override
	public String getSncSSO() {
		return null;
	}

	@Override
	public String getAliasUser() {
		return null;
	}

	@Override
	public String getClient()
	{
		try
		{
			return getAttributes().getClient();
		}
		catch (JCoException je)
		{
			throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
		}
	}

	@Override
	public String getLanguage()
	{
		try
		{
			return getAttributes().getLanguage();
		}
		catch (JCoException je)
		{
			throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
		}
	}

	@Override
	public String getUser()
	{
		try
		{
			return getAttributes().getUser();
		}
		catch (JCoException je)
		{
			throw new JCoRuntimeException(je.getGroup(), je.getKey(), je.getMessage(), je);
		}
	}

	@Override
	public String getRepositoryUser()
	{
		return null;
	}

	@Override
	public String getExternalIDData()
	{
		return null;
	}

	@Override
	public String getExternalIDType()
	{
		return null;
	}

	@Override
	public String getLogonCheck()
	{
		return "0";
	}

	/**
	 * Pool values are fixed because the destination always reuses the single connection of the
	 * current server thread.
	 */
	@Override
	public int getPeakLimit()
	{
		return 1;
	}

	@Override
	public int getPoolCapacity()
	{
		return 1;
	}

	@Override
	public long getExpirationTime()
	{
		// A zero expiration time and a zero check period mean no pooling timers apply to this
		// destination.
		return 0;
	}

	@Override
	public long getExpirationCheckPeriod()
	{
		return 0;
	}

	@Override
	public long getMaxGetClientTime()
	{
		return 0;
	}

	@Override
	public boolean isPooledConnectionChecked() {
		return false;
	}

	@Override
	public Properties getProperties()
	{
		// No configuration properties exist, so callers get null rather than an empty Properties
		// object.
		return null;
	}

	@Override
	public JCoAttributes getAttributes() throws JCoException
	{
		// Attributes describe the partner of the current server connection, so they can differ
		// between server threads.
		return getThreadLocalServerWorker().getAttributes();
	}

	@Override
	String getSystemID() throws JCoException {
		return getThreadLocalServerWorker().getAttributes().getSystemID();
	}

	@Override
	public JCoRepository getRepository()
	{
		return getThreadLocalServerWorker().getConnection().getServer().getRepository();
	}

	@Override
	public JCoCustomDestination createCustomDestination()
	{
		throw new UnsupportedOperationException("createCustomDestination() not allowed on the destination "+getDestinationName());
	}

	@Override
	public void confirmTID(String tid)
	{
		throw new UnsupportedOperationException("confirmTID() not allowed on the destination "+getDestinationName());
	}

	@Override
	public String createTID()
	{
		throw new UnsupportedOperationException("createTID() not allowed on the destination "+getDestinationName());
	}

	@Override
	public void changePassword(String oldPassword, String newPassword)
	{
		throw new UnsupportedOperationException("changePassword() not allowed on the destination "+getDestinationName());
	}

	@Override
	public void ping() throws JCoException
	{
		// RFC_PING goes through execute like any other callback, so it succeeds only inside a
		// server thread.
		AbapFunction ping = new AbapFunction("RFC_PING", null, null, null, null);
		execute(ping);
	}

	@Override
	public boolean canUseCachedValues()
	{
		// Returning true allows cached values such as metadata to be reused for callbacks.
		return true;
	}

	@Override
	public String getConversationID()
	{
		// Conversation ID, instance number and partner data are read live from the current
		// connection on every call.
		return getThreadLocalServerWorker().getConnection().getConversationID();
	}

	@Override
	public String getInstanceNumber()
	{
		return getThreadLocalServerWorker().getConnection().getInstanceNumber();
	}

	@Override
	public String getPartnerHost()
	{
		return getThreadLocalServerWorker().getConnection().getPartnerHost();
	}

	@Override
	public InetAddress getPartnerInetAdress()
	{
		return getThreadLocalServerWorker().getConnection().getPartnerInetAdress();
	}

	@Override
	TenantContext getTenantContext() {
		// The tenant context is taken from the server, so all callbacks served by one server share
		// it.
		return getThreadLocalServerWorker().getConnection().getServer().getTenantContext();
	}
}
