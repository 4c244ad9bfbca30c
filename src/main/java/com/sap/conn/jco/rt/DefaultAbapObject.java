/*
 * Holds the attribute values of an ABAP object described by DefaultClassMetaData. Every
 * setValue(int, ...) overload first looks up the attribute's read-only flag in that metadata and
 * throws JCO_ERROR_ILLEGAL_STATE once the object is marked initialized. Until setInitialized is
 * called, and during internalUpdateAttribute, read-only attributes can still be written.
 * Name-based setters of the base record reach these overloads, as internalUpdateAttribute relies
 * on.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;

final class DefaultAbapObject extends AbstractRecord implements JCoAbapObject {
	static final long serialVersionUID = 310720220919L;
	/**
	 * Starts false, so read-only attributes accept values while the object is filled;
	 * setInitialized turns the check on.
	 */
	private boolean initialized = false; 
	
	protected DefaultAbapObject(JCoClassMetaData metaData) {
		super(64, metaData);
	}

	public DefaultClassMetaData getClassMetaData() {
		return (DefaultClassMetaData) metaData;
	}
	
	/**
	 * New rows are filled with the class defaults taken from the metadata.
	 */
	protected void initializeRow(int irow){
		super.initializeRow(irow, ((DefaultClassMetaData) metaData).defaults);
	}
	
	void setInitialized(){
		this.initialized = true;
	}
	
	void internalUpdateAttribute(String fieldName, String value){
		// The check is lifted for this one write and restored in finally even if setValue throws;
		// the flag ends up true even when the object had not been initialized before.
		initialized = false;
		try {
			setValue(fieldName, value);
		}
		finally {
			initialized = true;
		}
	}
	
	private void checkReadOnly(int index){
		// Writable attributes always pass; read-only ones fail only after setInitialized, and an
		// index outside attributeReadOnly fails here with an array exception before the base
		// setter runs.
		if (((DefaultClassMetaData) metaData).attributeReadOnly[index] && initialized){
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", 
					new StringBuilder(200).append("Cannot assign a value in type ").
						append(metaData.recName).append(" to the read-only attribute ").
						append(metaData.name[index]).toString());
		}
	}

	public void setValue(int index, BigDecimal value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, byte value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, byte[] value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, char value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, char[] value, int from, int length) {
		checkReadOnly(index);
		super.setValue(index, value, from, length);
	}

	public void setValue(int index, char[] value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, double value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, float value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, int value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, JCoAbapObject abapObject) {
		checkReadOnly(index);
		super.setValue(index, abapObject);
	}

	public void setValue(int index, JCoStructure value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, JCoTable value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, long value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, Object value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, short value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}

	public void setValue(int index, String value) {
		checkReadOnly(index);
		super.setValue(index, value);
	}
}
