package com.sap.conn.rfc.api;

public interface IRfcTable {

    /**
     * Returns the parameter name
     */
    public String getName();

    /**
     * Returns the getBytes of this table in a given rowIndex.
     * @param rowIndex the row index specified.
     * @return the getBytes in this row.
     */
    public byte[] getBytes(int rowIndex);

    /**
     * Sets the getBytes of this table in a given row index.
     * @param rowIndex the row index specified.
     * @param data the getBytes in this row.
     */
    public void setBytes(int rowIndex, byte[] data);

    /**
     * Appends a new row to this table.
     * @param data the row data
     */
    public void appendRow(byte[] data);

    /**
     * Allocates a new space for appending the new rows to this table.
     * To set row data, use getBytes/setBytes method.
     * @param rows the number of additional rows.
     */
    public void appendRows(int rows);

    /**
     * Removes all contents in this table.
     *
     */
    public void clear();

    /**
     * Returns the number of rows in this table.
     * @return the number of rows in this table.
     */
    public int getNumRows();

    /**
     * Returns the length of each row.
     * @return the length of each row.
     */
    public int getRowLength();

    /**
     * Makes room for at least size more units before rows are appended.
     */
    public void ensureBufferCapacity(int size);

    public void setActive();

    public boolean isActive();

    /**
     * Position of this table among the function's tables.
     */
    public int getIndex();

    /**
     * Deletes a row in a given rowIndex.
     *
     * @param rowIndex the row index to be deleted.
     * @return true if the operation is executed successfully; otherwise false.
     */
    public boolean deleteRow(int rowIndex);

    /**
     * Inserts an empty row into a given rowIndex.
     *
     * @param rowIndex the row index inserted.
     * @return true if the operation is executed successfully; otherwise false.
     */
    public boolean insertRow(int rowIndex);

    /**
     * Count of bytes in use; see setNumBytes and increaseNumBytes for changing it.
     */
    public int getNumBytes();

    public void setNumBytes(int length);

    /**
     * Increases the actual used rows.
     * @param num the number increased.
     */
    public void increaseNumBytes(int num);

}
