package com.sap.conn.jco;

/**
 * Collects call statistics for the destinations and servers it is set on.
 */
public interface JCoThroughput {
}
