/*
 * Holds an integer RFC parameter as four bytes, most significant first. numBytes stays 0 until
 * setInt or setBytes stores a value, after which it reports 4, while the estimate is always 4.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcParameter;

public final class RfcIntParameter implements IRfcParameter {

    private String name;
    private byte[] value;
    private boolean isActive;
    private int numBytes;

    public RfcIntParameter(String name) {
        // Fixed at 4 bytes; setBytes copies into this array, so input longer than 4 bytes throws.
        value = new byte[4 /* sizeof(int) */];
        isActive = true;
        numBytes = 0;
        this.name = name;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getBytes() {
        return value;
    }

    public int getIndex() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public int getEstimatedNumBytes() {
        return 4 /* sizeof(int) */;
    }

    public int getNumBytes() {
        return numBytes;
    }

    private void setNumBytes() {
        numBytes = 4 /* sizeof(int) */;
    }

    public int getType() {
        return 8;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive() {
        isActive = true;
    }

    public void setBytes(byte[] rfcBytes) {
        System.arraycopy(rfcBytes, 0, value, 0, rfcBytes.length);
        setNumBytes();
    }
 
    public void setInt(int value) {
        // Most significant byte first, e.g. 258 gives bytes 00 00 01 02.
        this.value[0] = (byte) (0xFF & (value >> 24));
        this.value[1] = (byte) (0xFF & (value >> 16));
        this.value[2] = (byte) (0xFF & (value >> 8));
        this.value[3] = (byte) (0xFF & (value));

        setNumBytes();
    }

}
