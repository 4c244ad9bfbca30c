package com.sap.conn.rfc.engine.cbrfc.deserialize;

/**
 * States for deltas.
 */
public enum CbRfcTableDeltaStates {
    /**
     * No deltas received.
     */
    NO_DELTA,
    /**
     * Line delta was received.
     */
    LINE_DELTA,
    /**
     * Delta for the table itself.
     */
    TABLE_DELTA
}
