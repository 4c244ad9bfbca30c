/*
 * Walks a record's fields through the inherited nextField and previousField and casts each result
 * to JCoParameterField. It therefore relies on the record producing parameter fields, as a
 * parameter list's getField does.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoRecord;

final class DefaultParameterFieldIterator extends DefaultFieldIterator implements JCoParameterFieldIterator {

	DefaultParameterFieldIterator(JCoRecord rec) {
		super(rec);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoParameterFieldIterator#nextParameterField()
	 */
	public JCoParameterField nextParameterField() {
		return (JCoParameterField)nextField();
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.JCoParameterFieldIterator#previousParameterField()
	 */
	public JCoParameterField previousParameterField() {
		return (JCoParameterField)previousField();
	}
}
