package com.sap.conn.jco;

import java.util.Date;

/**
 * The context in the remote system in which an ABAP class exception was raised.
 */
public interface JCoRemoteContext {

	/** Returns the name of the destination of the call. */
	public String getDestination();

	/** Returns the application server instance where the exception was raised. */
	public String getServerInstance();

	/** Returns the IP address of the application server instance, or the text of the lookup failure. */
	public String getServerIpAddress();

	/** Returns the installation number of the remote system. */
	public String getInstallationNumber();

	/** Returns the client of the remote session. */
	public String getClient();

	/** Returns the user of the remote session. */
	public String getUser();

	/** Returns the logon language of the remote session. */
	public String getLanguage();

	/** Returns the time the exception was raised, or null if it is not known. */
	public Date getFailureTimeStamp();

	/** Returns the time the exception was raised as sent (yyyyMMddHHmmss). */
	public String getFailureTimeStampAsString();

	/** Tells whether no ABAP call stack was sent. */
	public boolean isCallStackEmpty();

	/** Returns the ABAP call stack, one entry a line. */
	public String callStackToString();

}
