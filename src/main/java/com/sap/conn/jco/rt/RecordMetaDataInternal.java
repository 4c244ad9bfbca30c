/*
 * Gives access to a record's field types, lengths, decimals and count.
 */
package com.sap.conn.jco.rt;

public interface RecordMetaDataInternal {
    public byte[] getTypes();
    public int[][] getLengths();
    public byte[] getDecimals();
    public int getFieldCount();
}
