package com.sap.conn.jco.monitor;

/**
 * Monitoring data of one connection.
 */
public interface JCoConnectionData {
}
