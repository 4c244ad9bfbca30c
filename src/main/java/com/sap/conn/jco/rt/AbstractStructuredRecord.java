package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;

/**
 * Common superclass of the records whose fields are described by a JCoRecordMetaData: structures
 * and tables.
 */
public abstract class AbstractStructuredRecord extends AbstractRecord {

	static final long serialVersionUID = 310720220919L;

	AbstractStructuredRecord(int recordType, JCoRecordMetaData metaData) {
		super(recordType, metaData);
	}

}
