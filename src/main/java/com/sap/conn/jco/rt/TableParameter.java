package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoTable;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Exposes a <code>DefaultTable</code> as a table parameter whose rows
 * are serialized to and from byte arrays.
 */
public class TableParameter implements IRfcTable, SerializationAware
{
	DefaultTable table;
	Converter converter;
	String      name;
	boolean     active;
	int         index;
	int         numFields;
	int         numBytes = 0;
	
	protected TableParameter(JCoTable table, String name)
	{
		this((DefaultTable)table, name, null);
	}
	protected TableParameter(DefaultTable table, String name, Converter converter)
	{
		this(table, name, converter, 0);
	}
	protected TableParameter(DefaultTable table, String name, Converter converter, int index)
	{
		this.table      = table;
		this.name       = name;
		this.converter  = converter;
		this.active     = false;
		this.index      = index;
		this.numFields  = -1;
	}
	
	public void setConverter(Converter converter)
	{
		this.converter = converter;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * Retrieves the given row of the connected table as a byte array.
	 * All row fields are serialized into this byte array.
	 * @param row The index of the row.
	 * @return A byte array containing the row.
	 * @throws ArrayIndexOutOfBoundsException The row index is out of range.
	 */
	@Override
	public byte[] getBytes(int row)
	{
		// The bounds check runs before table.row is changed, so a bad index leaves the current row
		// position untouched.
		if(row >= table.numRows || row < 0)
			throw new ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-"+(table.numRows-1)+']');
		
		// The converter calls read from the table's current row, so the row has to be selected
		// first.
		table.row = row;

		int     i;
		DefaultRecordMetaData         metaData  = (DefaultRecordMetaData)table.metaData;
		// The buffer size and every offset and length are taken from the send codepage type.
		// Reading with the receive layout would place fields wrongly.
		byte[]  ret       = new byte[metaData.tabLength[converter.sendCodepageType]];

		for(i=0; i<metaData.numFields; i++) {
			switch(metaData.type[i]) {
			case 0:
			case 1:
			case 3:
			case 6:
				converter.decodeChar(table, ret, i
								   , metaData.offset[converter.sendCodepageType][i]
								   , metaData.length[converter.sendCodepageType][i]);
				break;
			
			case 2:
			case 4:
				converter.decodeBinary(table, ret, i
									, metaData.offset[converter.sendCodepageType][i]
									, metaData.length[converter.sendCodepageType][i]);
				break;

			case 7:
			case 8:
			case 9:
			case 10:
			case 40:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				converter.decodeNumber(table, ret, i
								     , metaData.offset[converter.sendCodepageType][i]
								     , metaData.length[converter.sendCodepageType][i]);
				break;

			case 23:
			case 24:
				converter.decodeDecNumber(table, ret, i
										, metaData.offset[converter.sendCodepageType][i]
										, metaData.length[converter.sendCodepageType][i]);
				break;
			default:
				break;
			}
		}
		// After the loop, i equals numFields, so stepping back selects the last field. With zero
		// fields this becomes -1 and the array access fails.
		i = i-1;
		// Padding starts after the last field. Example: offset 20 and length 10 give padOffset 30;
		// with a row length of 32, bytes 30 and 31 are filled.
		int padOffset = metaData.offset[converter.sendCodepageType][i]+metaData.length[converter.sendCodepageType][i];
		if(padOffset < ret.length)
		{
			// fill the rest of the row after the last field
			switch(metaData.type[i])
			{
			case 0:
				converter.padSpaces(ret, padOffset);
				break;
			case 6:
				converter.padZeros(ret, padOffset);
				break;
			default:
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Assigns the given row a data content.
	 * Adopts only as much data as specified by the lengths of the
	 * corresponding record meta data.
	 * @param row The index of the row.
	 * @param rfcBytes The new row content as a byte array.
	 * @throws ArrayIndexOutOfBoundsException The row index is out of range.
	 */
	@Override
	public void setBytes(int row, byte[] rfcBytes)
	{
		// Bounds are checked before the row is selected, so an invalid index leaves the table
		// state unchanged.
		if(row >= table.numRows || row < 0)
			throw new ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-"+(table.numRows-1)+']');
		
		table.row = row;

		DefaultRecordMetaData metaData = (DefaultRecordMetaData)table.metaData;
		int offset, length, i;
		
		// The field count is computed once from the first incoming row length and then reused.
		// setTable() resets it to -1.
		if(numFields < 0)
			numFields = metaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
			
		// Only fields completely contained in the received bytes are handled here. A shorter row
		// leaves the later fields untouched.
		for(i=0; i<numFields; i++)
		{
			offset = metaData.offset[converter.receiveCodepageType][i];
			length = metaData.length[converter.receiveCodepageType][i];
		
			switch(metaData.type[i]) 
			{
			case 0:
			case 1:
			case 3:
				converter.encodeChar(table, rfcBytes, i, offset, length);
				break;
			case 2:
			case 4:
				converter.encodeBinary(table, rfcBytes, i, offset, length);
				break;
			case 6:
				converter.encodeNumchar(table, rfcBytes, i, offset, length);
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 40:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				converter.encodeNumber(table, rfcBytes, i, offset, length);
				break;
			case 23:
			case 24:
				converter.encodeDecNumber(table, rfcBytes, i, offset, length);
				break;
			default:
				break;
			}
			// Every written field is marked edited, including fields whose type matched no case.
			table.setEdited(i);
		}
		// a trailing field that is only partially contained in the received bytes
		if(i < metaData.numFields)
		{
			offset = metaData.offset[converter.receiveCodepageType][i];
			if(offset < rfcBytes.length)
			{
				length = metaData.length[converter.receiveCodepageType][i];
				switch(metaData.type[i]) {
				case 0:
					converter.encodeChar(table, rfcBytes, i, offset, length);
					break;
				case 4:
					converter.encodeBinary(table, rfcBytes, i, offset, length);
					break;
				case 6:
					converter.encodeNumchar(table, rfcBytes, i, offset, length);
					break;
				default:
					break;
				}
				table.setEdited(i);
			}
		}
	}
	
	/**
	 * Appends a new row with the user defined data.
	 * Adopts only as much data as specified by the lengths of the
	 * corresponding record meta data.
	 * @param rfcBytes The data content of the new row.
	 */
	@Override
	public void appendRow(byte[] rfcBytes)
	{
		// The index is read before appending, because the new row lands at the old row count.
		int rowIndex = table.numRows;
		table.appendRow();
		setBytes(rowIndex, rfcBytes);
	}

	/**
	 * Appends <code>numRows</code> new rows to the connected table.
	 * @param numRows The number of the rows to append.
	 * */
	@Override
	public void appendRows(int numRows)
	{
		table.appendRows(numRows);
	}

	/**
	 * Removes all rows from the connected table without deleting
	 * the connected table itself and resets the byte count.
	 */
	@Override
	public void clear()
	{
		table.clear();
		numBytes = 0;
	}

	/**
	 * Returns the number of rows in the connected table.
	 * @return Number of rows.
	 */
	@Override
	public int getNumRows()
	{
		return table.numRows;
	}

	/**
	 * Returns the row length of the connected table.
	 * @return The length of a row in the connected table.
	 */
	@Override
	public int getRowLength()
	{
		return ((DefaultRecordMetaData)table.metaData).tabLength[converter.sendCodepageType];
	}

	/**
	 * Returns whether this table parameter has been marked as active.
	 * @return True or false
	 */
	@Override
	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * Marks this table parameter as active.
	 */
	@Override
	public void setActive()
	{
		active = true;
	}
	
	/**
	 * Returns the index of this table parameter.
	 * @return The index of this table parameter entry.
	 */
	@Override
	public int getIndex()
	{
		return index;
	}
	
	@Override
	public void ensureBufferCapacity(int numRows)
	{
		table.ensureBufferCapacity(numRows);
	}
	
	void setTable(DefaultTable table)
	{
		// A new table may have a different layout, so the cached field count is invalidated and
		// recomputed on the next setBytes().
		this.numFields = -1; //invalidate number of computed fields
		this.table = table;
	}
	
	public DefaultTable getTable()
	{
		return table;
	}
    /**
     * Deletes the row at the given position from the connected table.
     * @return <code>true</code> if the row was deleted, <code>false</code> if the
     * position is out of range.
     */
    @Override
    public boolean deleteRow(int pos)
    {
        if(pos >= 0 && pos < table.getNumRows()) {
            table.deleteRow(pos);
			return true;
        }
		else
			return false;
    }
    
    /**
     * Inserts a new row at the given position of the connected table. 
     * @return <code>true</code> if the row was inserted, <code>false</code> if the
     * position is out of range.
     */
    @Override
    public boolean insertRow(int pos)
    {
        // pos may equal the row count, which inserts at the end. deleteRow() does not allow that.
        if(pos >= 0 && pos <= table.getNumRows()) {
            table.insertRow(pos);
            return true;
        }
		else
			return false;
    }

	@Override
	public void accept(SerializationAwareVisitor v) throws RfcGetException {
		v.visit(this);
	}

	@Override
	public int getNumBytes() {
		return numBytes;
	}
	
	@Override
	public void setNumBytes(int numBytes) {
		this.numBytes = numBytes;
	}
	
	@Override
	public void increaseNumBytes(int numBytes) {
		this.numBytes += numBytes;
	}
}
