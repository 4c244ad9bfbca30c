package com.sap.conn.jco;

/**
 * A request: the import, changing and table parameters of a function in one list.
 */
public interface JCoRequest extends JCoParameterList {

	/** Returns the name of the function. */
	public String getName();

	/** Sets whether and how ABAP class exceptions are passed back. */
	public void setAbapClassExceptionMode(AbapClassException.Mode mode);

	/** Tells whether ABAP class exceptions are passed back. */
	public boolean isAbapClassExceptionEnabled();

	/** Returns the ABAP exceptions the function can raise. */
	public AbapException[] getExceptionList();

	/** Returns the ABAP exception with the given key, or null. */
	public AbapException getException(String key);

	/** Executes the request synchronously in the system of destination and returns the response. */
	public JCoResponse execute(JCoDestination destination) throws JCoException;

	/** Executes the request as transactional call (tRFC) with the given TID. */
	public void execute(JCoDestination destination, String tid) throws JCoException;

	/** Executes the request as queued transactional call (qRFC) with the given TID and queue. */
	public void execute(JCoDestination destination, String tid, String queueName) throws JCoException;

}
