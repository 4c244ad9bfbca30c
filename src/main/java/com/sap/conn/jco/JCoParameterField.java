package com.sap.conn.jco;

/**
 * A parameter of a parameter list.
 */
public interface JCoParameterField extends JCoField {

	/** Tells whether the parameter is active. */
	public boolean isActive();

	/** Tells whether the parameter is optional. */
	public boolean isOptional();

	/** Tells whether the parameter is an import parameter. */
	public boolean isImport();

	/** Tells whether the parameter is an export parameter. */
	public boolean isExport();

	/** Tells whether the parameter is a changing parameter. */
	public boolean isChanging();

	/** Returns the default value of the parameter, or null. */
	public String getDefault();

}
