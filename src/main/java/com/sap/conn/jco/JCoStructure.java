package com.sap.conn.jco;

/**
 * A structure: one record of fields, described by a JCoRecordMetaData.
 */
public interface JCoStructure extends JCoRecord {

}
