/*
 * A structure field that reports its byte offset in both Unicode and non-Unicode layout. It asks
 * the record's metadata, cast to JCoRecordMetaData, for this field's index.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordMetaData;

final class DefaultRecordField extends AbstractField implements JCoRecordField {

    DefaultRecordField(JCoRecord record, int index) {
        super(record, index);
    }
    
    public int getUnicodeByteOffset() {
    	return ((JCoRecordMetaData)record.getMetaData()).getUnicodeByteOffset(index);
    }

    public int getByteOffset() {
    	return ((JCoRecordMetaData) record.getMetaData()).getByteOffset(index);
    }


}
