package com.sap.conn.rfc.api;

import java.io.Serializable;

/**
 * The serializable state of a client connection, from which the connection can be restored.
 */
public interface RfcConnectionState extends Serializable {
}
