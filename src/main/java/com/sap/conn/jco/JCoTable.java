package com.sap.conn.jco;

/**
 * A table: rows of records that share one JCoRecordMetaData. The getters and setters of JCoRecord
 * work on the current row, which the row methods move.
 */
public interface JCoTable extends JCoRecord {

	/** Returns the metadata of a row. */
	public JCoRecordMetaData getRecordMetaData();

	/** Makes room for at least the given number of rows. */
	public void ensureBufferCapacity(int rows);

	/** Tells whether the table has no rows. */
	public boolean isEmpty();

	/** Returns the number of rows. */
	public int getNumRows();

	/** Returns the number of columns (fields of a row). */
	public int getNumColumns();

	/** Deletes all rows. */
	public void deleteAllRows();

	/** Makes the first row the current row. */
	public void firstRow();

	/** Moves to the next row; returns false when there is none. */
	public boolean nextRow();

	/** Returns the index of the current row. */
	public int getRow();

	/** Makes the row at index the current row. */
	public void setRow(int index);

	/** Appends a row and makes it the current row. */
	public void appendRow();

	/** Appends the given number of rows; the first of them becomes the current row. */
	public void appendRows(int count);

}
