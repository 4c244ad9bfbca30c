package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * The context of a call that a server handles. The runtime passes it to the handlers.
 */
public interface JCoServerContext extends JCoServerContextInfo {

	/**
	 * @return the ID of the connection the call came in on
	 */
	String getConnectionID();

	/**
	 * @return the repository used for the call
	 */
	JCoRepository getRepository();

	/**
	 * @return the server handling the call
	 */
	JCoServer getServer();

	/**
	 * @return the ID of the server session, or <code>null</code> if the session is stateless
	 */
	String getSessionID();

	/**
	 * @return the TID of the current tRFC/qRFC call, or <code>null</code>
	 */
	String getTID();

	/**
	 * @return <code>true</code> if the call belongs to a TID or a background unit
	 */
	boolean isInTransaction();

	/**
	 * @return the kind of the current call
	 */
	JCoServerCallType getCallType();

	/**
	 * @return the identifier of the current background unit, or <code>null</code>
	 */
	JCoUnitIdentifier getUnitIdentifier();

	/**
	 * @return the attributes of the current background unit, or <code>null</code> if the call is no
	 *         background unit call
	 */
	JCoBackgroundUnitAttributes getFunctionUnitAttributes();

	/**
	 * @return the queue name of the current call, or <code>null</code>
	 */
	String getQueueName();

	/**
	 * @return the queue names of the current background unit, or <code>null</code>
	 */
	String[] getQueueNames();

	/**
	 * @return <code>true</code> if the connection keeps a stateful session
	 */
	boolean isStatefulSession();

	/**
	 * Makes the session of the connection stateful or stateless.
	 *
	 * @param stateful <code>true</code> to keep the session after the call
	 */
	void setStateful(boolean stateful);
}
