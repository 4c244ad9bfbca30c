package com.sap.conn.jco;

/**
 * Iterates over the fields of a record.
 */
public interface JCoFieldIterator {

}
