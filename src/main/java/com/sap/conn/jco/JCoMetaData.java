package com.sap.conn.jco;

import java.io.Serializable;

/**
 * Describes the fields of a record, a parameter list or an ABAP class: name, type, lengths,
 * decimals, description and nested metadata of each field. Once locked, it can no longer be changed.
 */
public interface JCoMetaData extends Serializable {

	/** Fixed-length character field */
	public static final int TYPE_CHAR			= 0;

	/** Date field (YYYYMMDD) */
	public static final int TYPE_DATE			= 1;

	/** Packed number (BCD) */
	public static final int TYPE_BCD			= 2;

	/** Time field (HHMMSS) */
	public static final int TYPE_TIME			= 3;

	/** Raw data, fixed length */
	public static final int TYPE_BYTE			= 4;

	/** Numeric character field */
	public static final int TYPE_NUM			= 6;

	/** 8-byte floating-point number */
	public static final int TYPE_FLOAT			= 7;

	/** 4-byte integer */
	public static final int TYPE_INT			= 8;

	/** 2-byte integer */
	public static final int TYPE_INT2			= 9;

	/** 1-byte integer */
	public static final int TYPE_INT1			= 10;

	/** ABAP object */
	public static final int TYPE_ABAPOBJECT		= 16;

	/** Structure */
	public static final int TYPE_STRUCTURE		= 17;

	/** Decimal floating-point number, 8 bytes */
	public static final int TYPE_DECF16			= 23;

	/** Decimal floating-point number, 16 bytes */
	public static final int TYPE_DECF34			= 24;

	/** Variable-length character string */
	public static final int TYPE_STRING			= 29;

	/** Variable-length byte string */
	public static final int TYPE_XSTRING		= 30;

	/** Boxed structure */
	public static final int TYPE_BOX			= 31;

	/** Generic boxed structure */
	public static final int TYPE_GENERIC_BOX	= 32;

	/** 8-byte integer */
	public static final int TYPE_INT8			= 40;

	/** UTC time stamp, long form */
	public static final int TYPE_UTCLONG		= 51;

	/** UTC time stamp in seconds */
	public static final int TYPE_UTCSECOND		= 52;

	/** UTC time stamp in minutes */
	public static final int TYPE_UTCMINUTE		= 53;

	/** Day */
	public static final int TYPE_DTDAY			= 54;

	/** Week */
	public static final int TYPE_DTWEEK			= 55;

	/** Month */
	public static final int TYPE_DTMONTH		= 56;

	/** Time in seconds */
	public static final int TYPE_TSECOND		= 57;

	/** Time in minutes */
	public static final int TYPE_TMINUTE		= 58;

	/** Calendar day */
	public static final int TYPE_CDAY			= 59;

	/** Exception entry of a function interface */
	public static final int TYPE_EXCEPTION		= 98;

	/** Table */
	public static final int TYPE_TABLE			= 99;

	/** Returns the name of the described record, list or class. */
	public String getName();

	/** Returns the name of the field at index. */
	public String getName(int index);

	/** Returns the number of fields. */
	public int getFieldCount();

	/** Tells whether a field of this name exists. */
	public boolean hasField(String fieldName);

	/** Returns the index of the named field, or -1. */
	public int indexOf(String fieldName);

	/** Returns the type code (one of the TYPE_ constants) of the field at index. */
	public int getType(int index);

	/** Returns the type code of the named field. */
	public int getType(String fieldName);

	/** Returns the type name of the field at index, e.g. "CHAR". */
	public String getTypeAsString(int index);

	/** Returns the type name of the named field. */
	public String getTypeAsString(String fieldName);

	/** Returns the length in bytes of the field at index in a non-Unicode layout. */
	public int getByteLength(int index);

	/** Returns the length in bytes of the named field in a non-Unicode layout. */
	public int getByteLength(String fieldName);

	/** Returns the length in bytes of the field at index in a Unicode layout. */
	public int getUnicodeByteLength(int index);

	/** Returns the length in bytes of the named field in a Unicode layout. */
	public int getUnicodeByteLength(String fieldName);

	/** Returns the length of the field at index in characters or digits. */
	public int getLength(int index);

	/** Returns the length of the named field in characters or digits. */
	public int getLength(String fieldName);

	/** Returns the number of decimals of the field at index. */
	public int getDecimals(int index);

	/** Returns the number of decimals of the named field. */
	public int getDecimals(String fieldName);

	/** Returns the description of the field at index. */
	public String getDescription(int index);

	/** Returns the description of the named field. */
	public String getDescription(String fieldName);

	/** Returns the name of the structure, table line or class type of the field at index. */
	public String getRecordTypeName(int index);

	/** Returns the name of the structure, table line or class type of the named field. */
	public String getRecordTypeName(String fieldName);

	/** Returns the metadata of the structure or table field at index. */
	public JCoRecordMetaData getRecordMetaData(int index);

	/** Returns the metadata of the named structure or table field. */
	public JCoRecordMetaData getRecordMetaData(String fieldName);

	/** Returns the class metadata of the ABAP object field at index. */
	public JCoClassMetaData getClassMetaData(int index);

	/** Returns the class metadata of the named ABAP object field. */
	public JCoClassMetaData getClassMetaData(String fieldName);

	/** Returns the extended metadata of the field at index, or null. */
	public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index);

	/** Returns the extended metadata of the named field, or null. */
	public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName);

	/** Returns the name of the Java class that values of the field at index have. */
	public String getClassNameOfField(int index);

	/** Returns the name of the Java class that values of the named field have. */
	public String getClassNameOfField(String fieldName);

	/** Tells whether the field at index is a structure. */
	public boolean isStructure(int index);

	/** Tells whether the named field is a structure. */
	public boolean isStructure(String fieldName);

	/** Tells whether the field at index is a table. */
	public boolean isTable(int index);

	/** Tells whether the named field is a table. */
	public boolean isTable(String fieldName);

	/** Tells whether the field at index is an ABAP object. */
	public boolean isAbapObject(int index);

	/** Tells whether the named field is an ABAP object. */
	public boolean isAbapObject(String fieldName);

	/** Tells whether the field at index is a structure of flat type 1 (only fixed-length fields). */
	public boolean isNestedType1Structure(int index);

	/** Tells whether the named field is a structure of flat type 1. */
	public boolean isNestedType1Structure(String fieldName);

	/** Tells whether this metadata is locked and can no longer be changed. */
	public boolean isLocked();

	/** Locks this metadata; afterwards no field can be added. */
	public void lock();

}
