/*
 * Iterates over the fields of one record in index order, in either direction. The constructor
 * builds a wrapper for every field up front: parameter-field wrappers for a parameter list,
 * record-field wrappers otherwise. A single cursor then moves over that fixed array. The standard
 * Iterator methods forward to the field-named ones, and remove always fails.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;

import java.util.Iterator;
import java.util.NoSuchElementException;

class
	DefaultFieldIterator
  implements Iterator<JCoField>,JCoFieldIterator
{
	private JCoField[] fields;
	/**
	 * The cursor sits between fields: index counts the fields already passed going forward and
	 * ranges from 0 to fields.length.
	 */
	private int index = 0;

	DefaultFieldIterator (JCoRecord rec) {
		int num_fields = rec.getMetaData().getFieldCount();
		if (rec instanceof JCoParameterList) {
			fields = new DefaultParameterField[num_fields];
			for (int i=0; i<num_fields; ++i)
				fields[i] = new DefaultParameterField (rec, i);
		}
		else {
			fields = new DefaultRecordField[num_fields];
			for (int i=0; i<num_fields; ++i)
				fields[i] = new DefaultRecordField (rec, i);
		}
	}

	/**
	 *  Set the Iterator to the first element in this collection.
	 */
	public void reset() {
		index = 0;
	}

	/**
	 * Returns <code>true</code> if the iteration has another field.
	 *
	 * @return true, if iteration has more fields
	 */
	public boolean hasNextField() {
		return index < fields.length;
	}

	/**
	 * Returns <code>true</code> if the iteration has a previous field.
	 *
	 *@return true, if the iteration has previous fields
	 */
	public boolean hasPreviousField() {
		return index>0;
	}

	/**
	 * Returns the next field of this collection.
	 *
	 * @return		Next Field field structure
	 */
	public JCoField nextField() {
		if (index<fields.length) {
			// The post-increment returns the field at the cursor and then moves past it. After
			// nextField returns field 2, index is 3, so previousField returns field 2 again.
			return fields[index++];
		}
		else
			throw new NoSuchElementException ("FieldEnumerator");
	}

	/**
	 * Returns the previous field of this collection.
	 *
	 * @return		Previous Field field structure
	 */
	public JCoField previousField() {
		if (index>0) {
			return fields[--index];
		}
		else
			throw new NoSuchElementException ("FieldEnumerator");
	}

	/**
	 * Return <code>true</code> if the iteration has more fields.
	 *
	 * @return true, if the iteration has more fields.
	 */
	public boolean hasNext() {
		return hasNextField();
	}

	/**
	 * Removing fields is not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	public void remove() {
		throw new UnsupportedOperationException ("JCoRecord does not support remove operation.");
	}

	/**
	 * Returns the next field.
	 *
	 * @return the next field; throws NoSuchElementException if the iteration has no more fields.
	 */
	public JCoField next() {
		return nextField();
	}


}
