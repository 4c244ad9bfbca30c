package com.sap.conn.jco;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * One field of a record or parameter list: its metadata and its value, read from and written to
 * the owning record.
 */
public interface JCoField {

	/** Tells whether the field holds a value that was set or received. */
	public boolean isInitialized();

	/** Tells whether the field is a structure. */
	public boolean isStructure();

	/** Tells whether the field is a table. */
	public boolean isTable();

	/** Returns the name of the field. */
	public String getName();

	/** Returns the type code of the field (one of the JCoMetaData TYPE_ constants). */
	public int getType();

	/** Returns the length in bytes in the non-Unicode layout. */
	public int getByteLength();

	/** Returns the length in bytes in the Unicode layout. */
	public int getUnicodeByteLength();

	/** Returns the length in characters or digits. */
	public int getLength();

	/** Returns the number of decimals. */
	public int getDecimals();

	/** Returns the description of the field. */
	public String getDescription();

	/** Returns the type name of the field, e.g. "CHAR". */
	public String getTypeAsString();

	/** Returns the metadata of a structure or table field. */
	public JCoRecordMetaData getRecordMetaData();

	/** Returns the extended metadata of the field, or null. */
	public JCoExtendedFieldMetaData getExtendedFieldMetaData();

	/** Returns the name of the Java class of the value. */
	public String getClassNameOfValue();

	/** Returns the value as the Java object that fits the type. */
	public Object getValue();

	/** Returns the value as a String. */
	public String getString();

	/** Returns the value as a char. */
	public char getChar();

	/** Returns the value as a char array. */
	public char[] getCharArray();

	/** Returns the value as a short. */
	public short getShort();

	/** Returns the value as an int. */
	public int getInt();

	/** Returns the value as a long. */
	public long getLong();

	/** Returns the value as a BigInteger. */
	public BigInteger getBigInteger();

	/** Returns the value as a double. */
	public double getDouble();

	/** Returns the value as a byte. */
	public byte getByte();

	/** Returns the value as a float. */
	public float getFloat();

	/** Returns the value as a BigDecimal. */
	public BigDecimal getBigDecimal();

	/** Returns the value as a date. */
	public Date getDate();

	/** Returns the value as a time. */
	public Date getTime();

	/** Returns the value as a byte array. */
	public byte[] getByteArray();

	/** Returns the value as a stream of bytes. */
	public InputStream getBinaryStream();

	/** Returns the value as a stream of characters. */
	public Reader getCharacterStream();

	/** Returns the value of a table field. */
	public JCoTable getTable();

	/** Returns the value of a structure field. */
	public JCoStructure getStructure();

	/** Sets the value from an object of a type that fits the field. */
	public void setValue(Object value);

	/** Sets the value from a String. */
	public void setValue(String value);

	/** Sets the value from a char. */
	public void setValue(char value);

	/** Sets the value from length chars of value, starting at offset. */
	public void setValue(char[] value, int offset, int length);

	/** Sets the value from a short. */
	public void setValue(short value);

	/** Sets the value from an int. */
	public void setValue(int value);

	/** Sets the value from a long. */
	public void setValue(long value);

	/** Sets the value from a double. */
	public void setValue(double value);

	/** Sets the value from a byte array. */
	public void setValue(byte[] value);

	/** Sets the value from a byte. */
	public void setValue(byte value);

	/** Sets a structure field to a copy of value. */
	public void setValue(JCoStructure value);

	/** Sets a table field to a copy of value. */
	public void setValue(JCoTable value);

	/** Writes the value to writer and returns writer. */
	public Writer write(Writer writer) throws IOException;

}
