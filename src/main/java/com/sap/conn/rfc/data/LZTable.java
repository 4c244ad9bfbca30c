/*
 * Keeps an RFC table as a growable array of fixed 250-byte row buffers. appendRow and appendRows
 * first grow the reference array by doubling, then allocate fresh rows. Rows are then read or
 * overwritten by index, and setBytes copies into the existing buffer, cutting input off at 250
 * bytes. numRows marks the live rows and capacity tracks the array length. clear and deleteRow
 * move only references and the count, never row data; insertRow gives the new row a fresh
 * zero-filled buffer. The byte-count, index and active methods return fixed answers.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcTable;

public final class LZTable implements IRfcTable {

    // fixed length of every row buffer
    private static final int TABLE_LZ_SIZE = 250;

    /**
     * Count of live rows; slots at or above it may still hold buffers left from earlier rows.
     */
    private int numRows;
	private byte[][] contents;
	private String name;
	
	// Element buffer already allocated for table elements
	private int capacity;
	
	public LZTable(String name) {
		this.name = name;

		// Starts with 64 empty slots; row arrays are allocated only when rows are appended.
		this.capacity = 64;
		contents = new byte[capacity][];
		
		this.numRows = 0;
	}
	
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public byte[] getBytes(int idx) {
        if (idx >= numRows || idx < 0) {
            throw new ArrayIndexOutOfBoundsException("No such row " + idx + "; possible: [0-" + (numRows - 1) + ']');
        }

        // A row buffer is returned as the stored array itself, not a copy, so writing to it
        // changes the row.
        if (contents[idx] == null) {
            return new byte[0];
        }

        return contents[idx];
	}

	@Override
	public void setBytes(int idx, byte[] bytes) {
        if (idx >= numRows || idx < 0) {
            throw new ArrayIndexOutOfBoundsException("No such row " + idx + "; possible: [0-" + (numRows - 1) + ']');
        }

        // Copies at most 250 bytes; a shorter input leaves the rest of the row as it was, and a
        // null input throws.
        System.arraycopy(bytes, 0, contents[idx], 0, Math.min(bytes.length, TABLE_LZ_SIZE));
	}

    @Override
    public void appendRow(byte[] bytes) {
        ensureBufferCapacity(numRows + 1);
        contents[numRows] = new byte[TABLE_LZ_SIZE];
        System.arraycopy(bytes, 0, contents[numRows], 0, Math.min(bytes.length, TABLE_LZ_SIZE));
        ++numRows;
    }
	
	@Override
	public void appendRows(int numRowsToAdd) {
        int newNumRows = numRows + numRowsToAdd;

        ensureBufferCapacity(newNumRows);

        // New rows start zero-filled.
        for(int i = numRows; i < newNumRows; i++) {
            contents[i] = new byte[TABLE_LZ_SIZE];
        }

        numRows = newNumRows;
	}

	
	
	@Override
	public void clear() {
        // Only the count is reset; row arrays stay referenced and capacity is unchanged.
        numRows = 0;
    }

    @Override
	public int getNumRows() {
        return numRows;
	}

	@Override
	public int getNumBytes() {
		return 0;
	}
	
	@Override
	public int getRowLength() {
		return TABLE_LZ_SIZE;
	}
	
	@Override
	public void setNumBytes(int numBytes) {
	}
	
	@Override
	public void increaseNumBytes(int amount) {
	}
	
	@Override
	public void ensureBufferCapacity(int numRowsRequested) {
        // Doubles from the current capacity until the request fits, e.g. capacity 64 and a request
        // of 200 gives 128, then 256.
        if(capacity < numRowsRequested) {
            // just allocate more
            int newCapacity = 2 * capacity;
            while (newCapacity < numRowsRequested) {
                newCapacity *= 2;
            }

            byte[][] newContents = new byte[newCapacity][];
            // Only the first numRows references are carried over, so later slots start as null in
            // the new array.
            System.arraycopy(contents, 0, newContents, 0, numRows);
            contents = newContents;
            capacity = newCapacity;
        }
	}

	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public void setActive() {
		// always active
	}

	@Override
	public int getIndex() {
		return 0;
	}

    @Override
    public boolean deleteRow(int index) {
        // Check the bounds
        if (index < 0 || index >= numRows) {
            return false;
        }

        // Shift all rows to fill the gap
        for(int i = index ; i < numRows - 1; ++i) {
            // Each row after index moves one slot left; the former last slot keeps its reference.
            contents[i] = contents[i + 1];
        }
        --numRows;

        return true;
    }

    @Override
    public boolean insertRow(int index) {
        // Check the bounds
        if (index < 0 || index >= numRows) {
            return false;
        }
        // resize data buffer if needed
        ++numRows;
        ensureBufferCapacity(numRows);

        // The inserted row gets a fresh zero-filled buffer of its own.
        byte[] oldBuf = new byte[TABLE_LZ_SIZE];
        // shift all rows to the back, ie. first row is becoming second
        // and so on.
        for(int i = (numRows - 1); i > index; --i) {
            contents[i] = contents[i - 1];
        }
        // the new buffer is used as the buffer in the given row (index) position
        contents[index] = oldBuf;

        return true;
    }
}
