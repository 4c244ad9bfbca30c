package com.sap.conn.jco;

/**
 * Iterates over the parameters of a parameter list.
 */
public interface JCoParameterFieldIterator extends JCoFieldIterator {

	/** Returns the next parameter. */
	public JCoParameterField nextParameterField();

	/** Returns the previous parameter. */
	public JCoParameterField previousParameterField();

}
