package com.sap.conn.rfc.api;

public interface IRfcParameter {

    /**
     * Type codes for parameter values; the numbers are not contiguous and are used as given.
     */
    public static final int TYPE_CHAR = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_BCD = 2;
    public static final int TYPE_TIME = 3;
    public static final int TYPE_BYTE = 4;
    public static final int TYPE_NUM = 6;
    public static final int TYPE_FLOAT = 7;
    public static final int TYPE_INT = 8;
    public static final int TYPE_INT2 = 9;
    public static final int TYPE_INT1 = 10;
    public static final int TYPE_STRUCTURE = 17;
    public static final int TYPE_DECF16 = 23;
    public static final int TYPE_DECF34 = 24;
    public static final int TYPE_STRING = 29;
    public static final int TYPE_XSTRING = 30;
    public static final int TYPE_INT8 = 40;
    public static final int TYPE_UTCLONG = 51;
    public static final int TYPE_UTCSECOND = 52;
    public static final int TYPE_UTCMINUTE = 53;
    public static final int TYPE_DTDAY = 54;
    public static final int TYPE_DTWEEK = 55;
    public static final int TYPE_DTMONTH = 56;
    public static final int TYPE_TSECOND = 57;
    public static final int TYPE_TMINUTE = 58;
    public static final int TYPE_CDAY = 59;
    /**
     * Tables and exceptions take codes 99 and 98, outside the range of the value types.
     */
    public static final int TYPE_TABLE = 99;
    public static final int TYPE_EXCEPTION = 98;
    public static final int TYPE_ABAPOBJECT = 16;
    public static final int TYPE_BOX = 31;
    public static final int TYPE_GENERIC_BOX = 32;
    public static final int TYPE_XMLDATA = 42;

    /**
     * Returns the parameter name
     */
    public String getName();

    /**
     * Returns the parameter getBytes
     */
    public byte[] getBytes();

    /**
     * Sets the parameter getBytes
     * @param bytes
     */
    public void setBytes(byte[] bytes);

    /**
     * Returns one of the TYPE_ constants above.
     */
    public int getType();

    /**
     * Returns the length the parameter has set
     * @return length the parameter has on its set value
     */
    public int getNumBytes();

    /**
     * Returns the length the parameter has on its storage.
     * @return length the parameter has on its storage
     */
    public int getEstimatedNumBytes();

    public void setActive();

    public boolean isActive();

    public int getIndex();

}
