package com.sap.conn.jco.session;

import java.io.Serializable;

/**
 * Marks the saved state of a connection.
 */
public interface JCoConnectionState extends Serializable {
}
