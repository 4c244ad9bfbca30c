package com.sap.conn.rfc.driver.input;

import java.io.IOException;

/**
 * exception thrown after RfcCancel
 */
public final class CanceledException extends IOException {
    
    /**
     * Derived from IOException, so a cancel travels through the normal I/O error paths and can be
     * told apart by type.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * constructs a new canceled exception.
     */
    public CanceledException() {
    }

    /**
     * constructs a new canceled exception with the given detail message.
     * @param message the detail message
     */
    public CanceledException(String message) {
        super(message);
    }
}
