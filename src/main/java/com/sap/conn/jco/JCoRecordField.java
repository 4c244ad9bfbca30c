package com.sap.conn.jco;

/**
 * A field of a structure or of a table row.
 */
public interface JCoRecordField extends JCoField {

	/** Returns the offset in bytes of the field in the non-Unicode layout. */
	public int getByteOffset();

	/** Returns the offset in bytes of the field in the Unicode layout. */
	public int getUnicodeByteOffset();

}
