package com.sap.conn.jco;

import java.io.IOException;
import java.io.Writer;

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

	/** Tells whether the current row is the first row. */
	public boolean isFirstRow();

	/** Tells whether the current row is the last row. */
	public boolean isLastRow();

	/** Makes the last row the current row. */
	public void lastRow();

	/** Moves to the previous row; returns false when there is none. */
	public boolean previousRow();

	/** Inserts a row at index and makes it the current row. */
	public void insertRow(int index);

	/** Deletes the current row. */
	public void deleteRow();

	/** Deletes the row at index. */
	public void deleteRow(int index);

	/** Returns an iterator over the fields of the current row. */
	public JCoRecordFieldIterator getRecordFieldIterator();

	/** Writes the table as XML to writer, with an XML header. */
	public void writeXML(Writer writer) throws IOException;

	/** Writes the table as XML to writer, with an XML header if withHeader is true. */
	public void writeXML(Writer writer, boolean withHeader) throws IOException;

}
