package com.sap.conn.jco;

/**
 * Iterates over the fields of a record.
 */
public interface JCoFieldIterator {

	/** Tells whether a field follows. */
	public boolean hasNextField();

	/** Tells whether a field precedes. */
	public boolean hasPreviousField();

	/** Returns the next field. */
	public JCoField nextField();

	/** Returns the previous field. */
	public JCoField previousField();

	/** Goes back to the start. */
	public void reset();

}
