package com.sap.conn.jco;

/**
 * Metadata of a parameter list of a function: besides the field data of JCoMetaData, each
 * parameter has a direction (import, export, changing, table), may be optional and may have a
 * default value. Exceptions of a function are kept in a list of this kind too.
 */
public interface JCoListMetaData extends JCoMetaData {

	/**
	 * Adds a parameter of a flat type with its lengths and flags (1 optional, 2 import, 4 export,
	 * 8 changing).
	 */
	public void add(String name, int type, int byteLength, int unicodeByteLength, int flags);

	/** Adds a structure or table parameter described by recordMetaData, with flags as above. */
	public void add(String name, int type, JCoRecordMetaData recordMetaData, int flags);

	/**
	 * Adds a parameter with lengths, decimals, default value, description, flags as above, nested
	 * metadata (or null) and extended metadata (or null).
	 */
	public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue,
			String description, int flags, Object recordMetaData, JCoExtendedFieldMetaData extendedMetaData);

	/**
	 * Adds a parameter with lengths, decimals, default value, description, flags (1 optional,
	 * 2 import, 4 export, 8 changing), nested metadata (or null), name of the referenced record
	 * field (or null) and extended metadata (or null).
	 */
	public void add(String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue,
			String description, int flags, Object recordMetaData, String recordFieldName, JCoExtendedFieldMetaData extendedMetaData);

	/** Tells whether the parameter at index is optional. */
	public boolean isOptional(int index);

	/** Tells whether the named parameter is optional. */
	public boolean isOptional(String name);

	/** Tells whether the parameter at index is an import parameter. */
	public boolean isImport(int index);

	/** Tells whether the named parameter is an import parameter. */
	public boolean isImport(String name);

	/** Tells whether the parameter at index is an export parameter. */
	public boolean isExport(int index);

	/** Tells whether the named parameter is an export parameter. */
	public boolean isExport(String name);

	/** Tells whether the parameter at index is a changing parameter. */
	public boolean isChanging(int index);

	/** Tells whether the named parameter is a changing parameter. */
	public boolean isChanging(String name);

	/** Tells whether the entry at index is an exception. */
	public boolean isException(int index);

	/** Tells whether the named entry is an exception. */
	public boolean isException(String name);

	/** Returns the default value of the parameter at index, or null. */
	public String getDefault(int index);

	/** Returns the default value of the named parameter, or null. */
	public String getDefault(String name);

	/** Returns the name of the record field the parameter at index refers to. */
	public String getRecordFieldName(int index);

	/** Returns the name of the record field the named parameter refers to. */
	public String getRecordFieldName(String name);

}
