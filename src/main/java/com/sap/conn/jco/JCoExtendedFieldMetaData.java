package com.sap.conn.jco;

/**
 * Additional data dictionary information on a field, kept with the field's metadata.
 */
public interface JCoExtendedFieldMetaData {

}
