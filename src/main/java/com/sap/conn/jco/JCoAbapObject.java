package com.sap.conn.jco;

/**
 * An instance of an ABAP class: its attributes are the fields of the record, described by a
 * JCoClassMetaData.
 */
public interface JCoAbapObject extends JCoRecord {

}
