package com.sap.conn.jco;

/**
 * The result of a query for a set of function, structure, table and class metadata.
 */
public interface JCoRepositoryQueryResult {

}
