/*
 * Walks a record's fields through the inherited nextField and previousField and casts each result
 * to JCoRecordField for callers.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;

final class DefaultRecordFieldIterator extends DefaultFieldIterator implements JCoRecordFieldIterator {

	DefaultRecordFieldIterator(JCoRecord rec) {
		super(rec);
	}
	
	public JCoRecordField nextRecordField() {
		return (JCoRecordField)nextField();
	}
	
	public JCoRecordField previousRecordField() {
		return (JCoRecordField)previousField();
	}

}
