package com.sap.conn.jco;

import java.io.Serializable;

/**
 * A remote-enabled function module with its import, export, changing and table parameters and
 * its ABAP exceptions; execute runs it in the system of a destination.
 */
public interface JCoFunction extends Serializable {

	/** Returns the name of the function. */
	public String getName();

	/** Returns the template the function was created from. */
	public JCoFunctionTemplate getFunctionTemplate();

	/** Returns the import parameters, or null when the function has none. */
	public JCoParameterList getImportParameterList();

	/** Returns the export parameters, or null when the function has none. */
	public JCoParameterList getExportParameterList();

	/** Returns the changing parameters, or null when the function has none. */
	public JCoParameterList getChangingParameterList();

	/** Returns the table parameters, or null when the function has none. */
	public JCoParameterList getTableParameterList();

	/** Returns the ABAP exceptions the function can raise. */
	public AbapException[] getExceptionList();

	/** Returns the ABAP exception with the given key, or null. */
	public AbapException getException(String key);

	/** Sets whether and how ABAP class exceptions are passed back. */
	public void setAbapClassExceptionMode(AbapClassException.Mode mode);

	/** Tells whether ABAP class exceptions are passed back. */
	public boolean isAbapClassExceptionEnabled();

	/** Returns whether and how ABAP class exceptions are passed back. */
	public AbapClassException.Mode getAbapClassExceptionMode();

	/** Executes the function synchronously in the system of destination. */
	public void execute(JCoDestination destination) throws JCoException;

	/** Executes the function as transactional call (tRFC) with the given TID. */
	public void execute(JCoDestination destination, String tid) throws JCoException;

	/** Executes the function as queued transactional call (qRFC) with the given TID and queue. */
	public void execute(JCoDestination destination, String tid, String queueName) throws JCoException;

	/** Returns the function with its parameter lists as XML. */
	public String toXML();

}
