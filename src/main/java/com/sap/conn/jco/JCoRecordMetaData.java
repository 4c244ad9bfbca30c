package com.sap.conn.jco;

/**
 * Metadata of a structure or of a table line: the fields with their offsets in the non-Unicode and
 * the Unicode layout, and the total record lengths.
 */
public interface JCoRecordMetaData extends JCoMetaData {

	/** Adds a field of a flat type with its lengths and offsets in both layouts. */
	public void add(String fieldName, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset);

	/** Adds a structure or table field described by recordMetaData at the given offsets. */
	public void add(String fieldName, int type, int byteOffset, int unicodeByteOffset, JCoRecordMetaData recordMetaData);

	/**
	 * Adds a field with lengths, offsets, decimals, description, the metadata of a nested record
	 * (or null) and extended metadata (or null).
	 */
	public void add(String fieldName, int type, int byteLength, int byteOffset, int unicodeByteLength, int unicodeByteOffset,
			int decimals, String description, Object recordMetaData, JCoExtendedFieldMetaData extendedMetaData);

	/** Returns the length of a record in bytes in the non-Unicode layout. */
	public int getRecordLength();

	/** Returns the length of a record in bytes in the Unicode layout. */
	public int getUnicodeRecordLength();

	/** Sets the record lengths in bytes for the non-Unicode and the Unicode layout. */
	public void setRecordLength(int byteLength, int unicodeByteLength);

	/** Returns the offset in bytes of the field at index in the non-Unicode layout. */
	public int getByteOffset(int index);

	/** Returns the offset in bytes of the named field in the non-Unicode layout. */
	public int getByteOffset(String fieldName);

	/** Returns the offset in bytes of the field at index in the Unicode layout. */
	public int getUnicodeByteOffset(int index);

	/** Returns the offset in bytes of the named field in the Unicode layout. */
	public int getUnicodeByteOffset(String fieldName);

	/** Tells whether the record holds only fixed-length fields (type 1 structure). */
	public boolean isNestedType1Structure();

	/** Returns the name of the line type, for table metadata. */
	public String getLineType();

	/** Sets the name of the line type, for table metadata. */
	public void setLineType(String lineType);

}
