package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Base class for a field view: all data and metadata are read from the owning record at a fixed
 * index, so the field holds no value of its own.
 */
abstract class AbstractField implements JCoField {

	/**
	 * Shared with the record, not copied, so changes made through either one are seen by both.
	 */
	protected JCoRecord record;
	/**
	 * Fixed when the field is built; it must stay within the record's field count for every
	 * accessor below.
	 */
	int index;
	
	protected AbstractField(JCoRecord record, int index) {
		this.record = record;
		this.index = index;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		// Initialization state is kept per index by the record, not by the field.
		return record.isInitialized(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#isStructure()
	 */
	@Override
	public boolean isStructure() {
		// Type 17 marks a structure; the same code is used when parameters are built in
		// AbstractConnection.
		return record.getMetaData().getType(index) == 17;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#isTable()
	 */
	@Override
	public boolean isTable() {
		// Only type 99 counts as a table here, while AbstractConnection also sends codes 5 and 42
		// as tables.
		return record.getMetaData().getType(index) == 99;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getName()
	 */
	@Override
	public String getName() {
		return record.getMetaData().getName(index);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getType()
	 */
	@Override
	public int getType() {
		return record.getMetaData().getType(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getByteLength()
	 */
	@Override
	public int getByteLength() {
		return record.getMetaData().getByteLength(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getUnicodeByteLength()
	 */
	@Override
	public int getUnicodeByteLength() {
		// Unicode and non-Unicode byte lengths can differ, so callers must pick the one that
		// matches the codepage in use.
		return record.getMetaData().getUnicodeByteLength(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getLength()
	 */
	@Override
	public int getLength() {
		return record.getMetaData().getLength(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getDecimals()
	 */
	@Override
	public int getDecimals() {
		return record.getMetaData().getDecimals(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getDescription()
	 */
	@Override
	public String getDescription() {
		return record.getMetaData().getDescription(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getTypeAsString()
	 */
	@Override
	public String getTypeAsString() {
		return AbstractMetaData.getJCOTypeString(record.getMetaData().getType(index));
	}


	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getRecordMetaData()
	 */
	@Override
	public JCoRecordMetaData getRecordMetaData() {
		// For fields that are not structures or tables, the answer depends on the record's
		// metadata.
		return record.getMetaData().getRecordMetaData(index);
	}


	/**
	 * Returns extended meta data about value for this field.
	 *
	 * @return extended field meta data.
	 */
	@Override
	public JCoExtendedFieldMetaData getExtendedFieldMetaData() {
		return record.getMetaData().getExtendedFieldMetaData(index);
	}


	/**
	 * Returns the class name of the underlying value object of this field.
	 *
	 * @return the class name
	 */
	@Override
	public final String getClassNameOfValue() {
		return record.getMetaData().getClassNameOfField(index);
	}


	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getValue()
	 */
	@Override
	public Object getValue() {
		// Conversions and type checks are left to the record, so this and the typed getters below
		// fail the same way a record access at this index would.
		return record.getValue(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getString()
	 */
	@Override
	public String getString() {
		return record.getString(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getChar()
	 */
	@Override
	public char getChar() {
		return record.getChar(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getCharArray()
	 */
	@Override
	public char[] getCharArray() {
		return record.getCharArray(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getShort()
	 */
	@Override
	public short getShort() {
		return record.getShort(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getInt()
	 */
	@Override
	public int getInt() {
		return record.getInt(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getLong()
	 */
	@Override
	public long getLong() {
		return record.getLong(index);
	}

	/**
	 * Returns the value as BigInteger.
	 *
	 * @return the value as BigInteger.
	 */
	@Override
	public BigInteger getBigInteger() {
		return record.getBigInteger(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getDouble()
	 */
	@Override
	public double getDouble() {
		return record.getDouble(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getByte()
	 */
	@Override
	public byte getByte() {
		return record.getByte(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getFloat()
	 */
	@Override
	public float getFloat() {
		return record.getFloat(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getBigDecimal()
	 */
	@Override
	public BigDecimal getBigDecimal() {
		return record.getBigDecimal(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getDate()
	 */
	@Override
	public Date getDate() {
		return record.getDate(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getTime()
	 */
	@Override
	public Date getTime() {
		return record.getTime(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getByteArray()
	 */
	@Override
	public byte[] getByteArray() {
		return record.getByteArray(index);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getBinaryStream()
	 */
	@Override
	public InputStream getBinaryStream() {
		return record.getBinaryStream(index);
	}
	
	/**
	 * Returns a Reader (CharacterStream) on the value of this field.
	 *
	 * @return the Reader object
	 */
	@Override
	public Reader getCharacterStream() {
		return record.getCharacterStream(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getTable()
	 */
	@Override
	public JCoTable getTable() {
		return record.getTable(index);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#getStructure()
	 */
	@Override
	public JCoStructure getStructure() {
		return record.getStructure(index);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(java.lang.Object)
	 */
	@Override
	public void setValue(Object value) {
		// Every setter passes the value to the record unchanged, so validation and conversion
		// happen there.
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) {
    record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(char)
	 */
	@Override
	public void setValue(char value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(char[], int, int)
	 */
	@Override
	public void setValue(char[] value, int offset, int length) {
		record.setValue(index, value, offset, length);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(short)
	 */
	@Override
	public void setValue(short value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(int)
	 */
	@Override
	public void setValue(int value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(long)
	 */
	@Override
	public void setValue(long value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(double)
	 */
	@Override
	public void setValue(double value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(byte[])
	 */
	@Override
	public void setValue(byte[] value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(byte)
	 */
	@Override
	public void setValue(byte value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(com.sap.conn.jco.JCoStructure)
	 */
	@Override
	public void setValue(JCoStructure value) {
		record.setValue(index, value);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoField#setValue(com.sap.conn.jco.JCoTable)
	 */
	@Override
	public void setValue(JCoTable value) {
		record.setValue(index, value);
	}
	
	@Override
	public Writer write(Writer writer) throws IOException {
		// Returns whatever writer the record returns and lets its IOException through.
		return record.write(index, writer);
	}

}
