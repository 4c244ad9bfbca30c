package com.sap.conn.jco;

import java.io.Serializable;

/**
 * The interface description of a function: the metadata of its parameter lists and its ABAP
 * exceptions. It creates JCoFunction and JCoRequest objects.
 */
public interface JCoFunctionTemplate extends Serializable {

	/** Returns the name of the function. */
	public String getName();

	/** Returns the metadata of the import parameters, or null. */
	public JCoListMetaData getImportParameterList();

	/** Returns the metadata of the export parameters, or null. */
	public JCoListMetaData getExportParameterList();

	/** Returns the metadata of the changing parameters, or null. */
	public JCoListMetaData getChangingParameterList();

	/** Returns the metadata of the table parameters, or null. */
	public JCoListMetaData getTableParameterList();

	/** Returns the ABAP exceptions of the function. */
	public AbapException[] getExceptionList();

	/** Returns the ABAP exception with the given key, or null. */
	public AbapException getException(String key);

	/** Returns the metadata of all parameters in one list. */
	public JCoListMetaData getFunctionInterface();

	/** Creates a new function object. */
	public JCoFunction getFunction();

	/** Creates a new request object. */
	public JCoRequest getRequest();

	/** Tells whether the function supports the ASXML serialization of its parameters. */
	public boolean supportsASXML();

}
