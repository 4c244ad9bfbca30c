package com.sap.conn.jco;

/**
 * A field of a structure or of a table row.
 */
public interface JCoRecordField extends JCoField {

}
