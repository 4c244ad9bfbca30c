package com.sap.conn.jco;

/**
 * A request: the import, changing and table parameters of a function in one list.
 */
public interface JCoRequest extends JCoParameterList {

	/** Returns the name of the function. */
	public String getName();

	/** Sets whether and how ABAP class exceptions are passed back. */
	public void setAbapClassExceptionMode(AbapClassException.Mode mode);

}
