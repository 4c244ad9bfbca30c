package com.sap.conn.rfc.driver;

import java.io.Serializable;

/**
 * The serializable state of a channel driver, kept with a stored client connection.
 */
public interface RfcDriverState extends Serializable {
}
