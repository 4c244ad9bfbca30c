package com.sap.conn.jco;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * A record of fields described by a JCoMetaData: the common base of structures, tables, parameter
 * lists and ABAP objects. Values are read and written by field index or field name and converted
 * between the ABAP types and Java types; a value that cannot be converted raises a
 * ConversionException.
 */
public interface JCoRecord extends Cloneable, Iterable<JCoField> {

	/** Returns a copy of this record. */
	public Object clone();

	/** Returns the metadata that describes the fields of this record. */
	public JCoMetaData getMetaData();

	/** Returns the number of fields. */
	public int getFieldCount();

	/** Sets all fields to their initial values. */
	public void clear();

	/** Copies the values of the fields with the same name from record and returns their number. */
	public int copyFrom(JCoRecord record);

	/** Tells whether the field at index holds a value that was set or received. */
	public boolean isInitialized(int index);

	/** Tells whether the named field holds a value that was set or received. */
	public boolean isInitialized(String name);

	/** Returns the field at index. */
	public JCoField getField(int index);

	/** Returns the named field. */
	public JCoField getField(String name);

	/** Returns an iterator over the fields. */
	public JCoFieldIterator getFieldIterator();

	/** Returns the name of the Java class of the named field's value. */
	public String getClassNameOfValue(String name);

	/** Returns the value of the field at index as the Java object that fits its type. */
	public Object getValue(int index);

	/** Returns the value of the named field as the Java object that fits its type. */
	public Object getValue(String name);

	/** Returns the value of the field at index as a String. */
	public String getString(int index);

	/** Returns the value of the named field as a String. */
	public String getString(String name);

	/** Returns the value of the field at index as a char. */
	public char getChar(int index);

	/** Returns the value of the named field as a char. */
	public char getChar(String name);

	/** Returns the value of the field at index as a char array. */
	public char[] getCharArray(int index);

	/** Returns the value of the named field as a char array. */
	public char[] getCharArray(String name);

	/** Returns the value of the field at index as a byte. */
	public byte getByte(int index);

	/** Returns the value of the named field as a byte. */
	public byte getByte(String name);

	/** Returns the value of the field at index as a short. */
	public short getShort(int index);

	/** Returns the value of the named field as a short. */
	public short getShort(String name);

	/** Returns the value of the field at index as an int. */
	public int getInt(int index);

	/** Returns the value of the named field as an int. */
	public int getInt(String name);

	/** Returns the value of the field at index as a long. */
	public long getLong(int index);

	/** Returns the value of the named field as a long. */
	public long getLong(String name);

	/** Returns the value of the field at index as a float. */
	public float getFloat(int index);

	/** Returns the value of the named field as a float. */
	public float getFloat(String name);

	/** Returns the value of the field at index as a double. */
	public double getDouble(int index);

	/** Returns the value of the named field as a double. */
	public double getDouble(String name);

	/** Returns the value of the field at index as a BigInteger. */
	public BigInteger getBigInteger(int index);

	/** Returns the value of the named field as a BigInteger. */
	public BigInteger getBigInteger(String name);

	/** Returns the value of the field at index as a BigDecimal. */
	public BigDecimal getBigDecimal(int index);

	/** Returns the value of the named field as a BigDecimal. */
	public BigDecimal getBigDecimal(String name);

	/** Returns the value of the field at index as a date. */
	public Date getDate(int index);

	/** Returns the value of the named field as a date. */
	public Date getDate(String name);

	/** Returns the value of the field at index as a time. */
	public Date getTime(int index);

	/** Returns the value of the named field as a time. */
	public Date getTime(String name);

	/** Returns the value of the field at index as a byte array. */
	public byte[] getByteArray(int index);

	/** Returns the value of the named field as a byte array. */
	public byte[] getByteArray(String name);

	/** Returns the value of the field at index as a stream of bytes. */
	public InputStream getBinaryStream(int index);

	/** Returns the value of the named field as a stream of bytes. */
	public InputStream getBinaryStream(String name);

	/** Returns the value of the field at index as a stream of characters. */
	public Reader getCharacterStream(int index);

	/** Returns the value of the named field as a stream of characters. */
	public Reader getCharacterStream(String name);

	/** Returns the table field at index. */
	public JCoTable getTable(int index);

	/** Returns the named table field. */
	public JCoTable getTable(String name);

	/** Returns the structure field at index. */
	public JCoStructure getStructure(int index);

	/** Returns the named structure field. */
	public JCoStructure getStructure(String name);

	/** Returns the ABAP object field at index. */
	public JCoAbapObject getAbapObject(int index);

	/** Returns the named ABAP object field. */
	public JCoAbapObject getAbapObject(String name);

	/** Sets the field at index from a String. */
	public void setValue(int index, String value);

	/** Sets the named field from a String. */
	public void setValue(String name, String value);

	/** Sets the field at index from a char. */
	public void setValue(int index, char value);

	/** Sets the named field from a char. */
	public void setValue(String name, char value);

	/** Sets the field at index from a char array. */
	public void setValue(int index, char[] value);

	/** Sets the named field from a char array. */
	public void setValue(String name, char[] value);

	/** Sets the field at index from length chars of value, starting at offset. */
	public void setValue(int index, char[] value, int offset, int length);

	/** Sets the named field from length chars of value, starting at offset. */
	public void setValue(String name, char[] value, int offset, int length);

	/** Sets the field at index from a byte. */
	public void setValue(int index, byte value);

	/** Sets the named field from a byte. */
	public void setValue(String name, byte value);

	/** Sets the field at index from a short. */
	public void setValue(int index, short value);

	/** Sets the named field from a short. */
	public void setValue(String name, short value);

	/** Sets the field at index from an int. */
	public void setValue(int index, int value);

	/** Sets the named field from an int. */
	public void setValue(String name, int value);

	/** Sets the field at index from a long. */
	public void setValue(int index, long value);

	/** Sets the named field from a long. */
	public void setValue(String name, long value);

	/** Sets the field at index from a float. */
	public void setValue(int index, float value);

	/** Sets the named field from a float. */
	public void setValue(String name, float value);

	/** Sets the field at index from a double. */
	public void setValue(int index, double value);

	/** Sets the named field from a double. */
	public void setValue(String name, double value);

	/** Sets the field at index from a BigInteger. */
	public void setValue(int index, BigInteger value);

	/** Sets the named field from a BigInteger. */
	public void setValue(String name, BigInteger value);

	/** Sets the field at index from a BigDecimal. */
	public void setValue(int index, BigDecimal value);

	/** Sets the named field from a BigDecimal. */
	public void setValue(String name, BigDecimal value);

	/** Sets the field at index from a Date. */
	public void setValue(int index, Date value);

	/** Sets the named field from a Date. */
	public void setValue(String name, Date value);

	/** Sets the field at index from a byte array. */
	public void setValue(int index, byte[] value);

	/** Sets the named field from a byte array. */
	public void setValue(String name, byte[] value);

	/** Sets the structure field at index to a copy of value. */
	public void setValue(int index, JCoStructure value);

	/** Sets the named structure field to a copy of value. */
	public void setValue(String name, JCoStructure value);

	/** Sets the table field at index to a copy of value. */
	public void setValue(int index, JCoTable value);

	/** Sets the named table field to a copy of value. */
	public void setValue(String name, JCoTable value);

	/** Sets the ABAP object field at index. */
	public void setValue(int index, JCoAbapObject value);

	/** Sets the named ABAP object field. */
	public void setValue(String name, JCoAbapObject value);

	/** Sets the field at index from an object of a type that fits the field. */
	public void setValue(int index, Object value);

	/** Sets the named field from an object of a type that fits the field. */
	public void setValue(String name, Object value);

	/** Returns the record as XML. */
	public String toXML();

	/** Returns the field at index as XML. */
	public String toXML(int index);

	/** Returns the named field as XML. */
	public String toXML(String name);

	/** Returns the record as a JSON document. */
	public String toJSON();

	/** Writes the record as a JSON document to writer. */
	public void toJSON(Writer writer) throws IOException;

	/** Reads the field values from a JSON document. */
	public void fromJSON(Reader reader);

	/** Reads the field values from a JSON document. */
	public void fromJSON(String json);

	/** Writes the value of the field at index to writer and returns writer. */
	public Writer write(int index, Writer writer) throws IOException;

	/** Writes the value of the named field to writer and returns writer. */
	public Writer write(String name, Writer writer) throws IOException;

}
