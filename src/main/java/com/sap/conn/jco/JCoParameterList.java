package com.sap.conn.jco;

/**
 * The import, export, changing or table parameters of a function, described by a
 * JCoListMetaData. Inactive parameters are not sent.
 */
public interface JCoParameterList extends JCoRecord {

	/** Returns the metadata of the parameter list. */
	public JCoListMetaData getListMetaData();

	/** Tells whether the parameter at index is active. */
	public boolean isActive(int index);

	/** Tells whether the named parameter is active. */
	public boolean isActive(String name);

	/** Activates or deactivates the parameter at index. */
	public void setActive(int index, boolean active);

	/** Activates or deactivates the named parameter. */
	public void setActive(String name, boolean active);

	/** Returns an iterator over the parameters. */
	public JCoParameterFieldIterator getParameterFieldIterator();

}
