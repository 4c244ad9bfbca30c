/*
 * Stores table rows as one char buffer per row in tableDataRows, plus a flat odata array with
 * numOdata object slots per row, so the object value of field f in row i sits at i*numOdata +
 * oindex[f]. The cursor field row picks the row that superclass accessors, getNestedFieldRecord
 * and the JSON reader and writer work on. ensureBufferCapacity grows both arrays and fills new
 * rows from a template copied from the first row ever initialized. appendRows, insertRow and
 * deleteRow move rows inside those arrays and call setModified, whose flags, together with the
 * per-column same-value bit on flat tables, are read by isInitialized, isOnlyModifiedInCbRfc and
 * isSameValue.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.json.JSonParser;
import com.sap.conn.rfc.engine.RfcUtilities;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

public class DefaultTable extends AbstractStructuredRecord implements JCoTable
{
    static final long serialVersionUID = 310320200316L;
    // only used for flat tables
    protected static final int SAME_VALUE_IN_COLUMN = 0x0010;
    
    /**
     * Set by setModified and setModifiedWithoutOpcode and never cleared in this class; non-flat
     * tables return it from isInitialized for every column.
     */
    protected boolean modified = false;
    /**
     * Set by setOnlyModifiedInCbRfc and cleared by every setModified call, so it stays true only
     * while no other change follows.
     */
    protected boolean isOnlyModifiedInCbRfc = false;
    
    private boolean isFlatTable;
    
    /**
     * When positive, a fixed growth step (plus one) for row_capacity; otherwise
     * ensureBufferCapacity grows by 1.2x + 10.
     */
    private int row_capacity_increment = 0; 
    private int row_capacity           = 0;
    /**
     * Rows 0..num_init_rows-1 have been given template values; this can exceed numRows, and
     * ensureBufferCapacity then returns early without initializing those rows again.
     */
    private int num_init_rows          = 0;
    /**
     * Copies of the first row ever initialized; all later rows start as clones of these, so the
     * superclass defaults are computed only once.
     */
    private char[] template_data       = null;
    private Object[] template_odata    = null;
    
    /**
     * Caches isFlat from the metadata and sets bit 0x01 in every column's flags byte.
     */
    protected DefaultTable(JCoRecordMetaData metaData)
    {
        super(4, metaData);
        isFlatTable = ((DefaultRecordMetaData)metaData).isFlat();
        for(int i=0; i<this.metaData.numFields; i++)  
        {
            flags[i] |= 1;
        }
    }

    public DefaultRecordMetaData getRecordMetaData()
    {
        return (DefaultRecordMetaData)metaData;
    }
    
    /**
     * Makes sure rows 0..required_rows-1 are allocated and initialized. Example with increment 0:
     * capacity 10 and required 11 gives (int)(10*1.2+10) = 22, and max(11, 22) = 22; with
     * increment 5 it gives 10+6 = 16; from capacity 0 with required 1 it gives max(1, 2) = 2.
     */
    public void ensureBufferCapacity(int required_rows) 
    {
        if(required_rows <= 0)  return;
        if(num_init_rows >= required_rows) return;
        
        int old_row_capacity = row_capacity;
        if(row_capacity < required_rows)
        {
            if(row_capacity == 0)
            {
                row_capacity = Math.max(required_rows, 2);
            }
            else
            {
                if(row_capacity_increment <=0)
                {
                    row_capacity = (int)(row_capacity * 1.2 + 10.0);
                }
                else
                {
                    row_capacity += row_capacity_increment+1;
                }
                
                row_capacity = Math.max(required_rows, row_capacity);
            }
            
            Object[] old_odata = odata;
            char[][] old_tableDataRows = tableDataRows;
            if(metaData.numFields > 0)
            {
                // rowLength is the end offset of the last field, boffset + blength, so it assumes
                // that field lies last in the row buffer.
                rowLength = metaData.boffset[metaData.numFields-1] + metaData.blength[metaData.numFields-1];
            }

            try
            {
                // Copying the old odata to the same indices keeps every existing row's objects in
                // place, because a slot's index depends only on row, numOdata and oindex.
                int capacity = row_capacity * metaData.numOdata;
                if(odata == null || odata.length < capacity)
                {
                    odata = new Object[capacity];
                    if(old_odata != null && old_odata.length > 0)
                    {
                        System.arraycopy(old_odata, 0, odata, 0, old_odata.length);
                    }
                }
                // Only the array of row references is copied; the per-row char arrays themselves
                // move over unchanged, and none are allocated when rowLength is 0.
                if(rowLength > 0 && (tableDataRows == null || tableDataRows.length < row_capacity))
                {
                    tableDataRows = new char[row_capacity][];
                    if(old_tableDataRows != null && old_tableDataRows.length > 0)
                    {
                        System.arraycopy(old_tableDataRows, 0, tableDataRows, 0, old_tableDataRows.length);
                    }
                }
            }
            catch(Error error)
            {
                if (old_odata != null) odata = old_odata;
                if (old_tableDataRows != null) tableDataRows = old_tableDataRows;
                row_capacity = old_row_capacity;
                throw error;
            }
        }
        // Rows are initialized one by one, and num_init_rows is advanced only after all of them
        // have succeeded.
        for(int irow=num_init_rows; irow<required_rows; irow++)
        {
            initializeRow(irow);
        }
        num_init_rows = required_rows;
    }
    
    /**
     * Initializes every row up to numRows, then widens flags if the metadata now has more fields,
     * keeping the existing flag bytes.
     */
    protected void ensureBufferCapacity()
    {
        ensureBufferCapacity(numRows);
        if(flags.length < metaData.numFields)
        {
            byte[] newFlags = new byte[metaData.numFields];
            if(flags.length > 0)
            {
                System.arraycopy(flags, 0, newFlags, 0, flags.length);
            }
            flags = newFlags;
        }
    }
    

    /**
     * The first call lets the superclass fill row irow with defaults and records the result as the
     * template; later calls copy that template. Type codes 17 and 99 holding a JCoRecord get a
     * fresh clone per row, code 30 byte arrays are cloned, and code 29 values share one reference.
     * Slots of other types are not written.
     */
    protected void initializeRow(int irow) 
    {
        // first time called enter branch
        if(template_data == null)
        {
            if(rowLength > 0) 	tableDataRows[irow] = new char[rowLength];
            super.initializeRow(irow, null);
            // The clone keeps later writes to row irow away from the template; EMPTY_CHAR_ARRAY
            // makes template_data non-null when rowLength is 0, so this branch runs only once.
            template_data = (rowLength > 0) ? (char[])tableDataRows[irow].clone() : JCoRuntime.EMPTY_CHAR_ARRAY;
            if(metaData.numOdata > 0) 
            {
                template_odata = new Object[metaData.numOdata];
                for(int ifield=0; ifield<metaData.numFields; ifield++)
                {
                    int itype = metaData.type[ifield];
                    int idx = metaData.oindex[ifield];
                    if(idx > -1)
                    {
                        // Reads the default the superclass just placed in row irow's slot.
                        Object template = odata[irow * metaData.numOdata + metaData.oindex[ifield]]; 
                        if (template != null)
                        {
                            if ((itype == 17 || itype == 99) && template instanceof JCoRecord)
                            {
                                template_odata[metaData.oindex[ifield]] = ((AbstractRecord)template).clone();
                            }
                            else if (itype == 30 && template instanceof byte[]) 
                            {
                                template_odata[metaData.oindex[ifield]] = ((byte[])template).clone();
                            }
                            else if (itype == 29)
                            {
                                template_odata[metaData.oindex[ifield]] = template;
                            }
                        }
                    }
                }
            }
        } 
        else // template already exist, just set default values
        {
            // Each row gets its own clone, so editing one row never changes another row or the
            // template.
            if(rowLength > 0) 	tableDataRows[irow] = (char[])template_data.clone();

            if(metaData.numOdata > 0) 
            {
                for(int ifield=0; ifield<metaData.numFields; ifield++)
                {
                    int itype = metaData.type[ifield];
                    int idx = metaData.oindex[ifield];
                    if(idx > -1)
                    {
                        Object template = template_odata[metaData.oindex[ifield]]; 
                        if (template != null)
                        {
                            if ((itype == 17 || itype == 99) && template instanceof JCoRecord)
                            {
                                odata[irow * metaData.numOdata + metaData.oindex[ifield]] = ((AbstractRecord)template).clone();
                            }
                            else if (itype == 30 && template instanceof byte[]) 
                            {
                                odata[irow * metaData.numOdata + metaData.oindex[ifield]] = ((byte[])template).clone();
                            }
                            else if (itype == 29)
                            {
                                odata[irow * metaData.numOdata + metaData.oindex[ifield]] = template;
                            }
                        }
                    }
                }
            }
            
        }
    }
    
    /**
     * Shrinks both arrays to exactly numRows rows; row_capacity and num_init_rows are assigned
     * only after both copies succeed, and on an Error the old arrays are put back.
     */
    public void trimToRows() 
    {
        char[][] old_tableDataRows = null;
        Object[] old_odata = null;
        
        int capacity = numRows * metaData.numOdata;
        if(tableDataRows != null && tableDataRows.length > numRows)
        {
            old_tableDataRows = tableDataRows;
        }
        if(odata != null && odata.length > capacity)
        {
            old_odata = odata;
        }
        
        try
        {
            if(old_tableDataRows != null)
            {
                tableDataRows = new char[numRows][];
                System.arraycopy(old_tableDataRows, 0, tableDataRows, 0, numRows);
            }
            if(old_odata != null)
            {
                odata = new Object[capacity];
                System.arraycopy(old_odata, 0, odata, 0, capacity);
            }
            // Initialized spare rows beyond numRows are dropped, so num_init_rows becomes numRows.
            row_capacity = numRows;
            num_init_rows = numRows;
        }
        catch(Error error)
        {
            if (old_tableDataRows != null) tableDataRows = old_tableDataRows;
            if (old_odata != null) odata = old_odata;
            throw error;
        }
    }
    
   	// unlike the superclass, non-flat tables report the table's modified state
   	public boolean isInitialized(int index)
   	{
   	    if (isFlatTable)
   	    { 
   	        return super.isInitialized(index);
   	    }
   	    else
   	    {
            return modified;
   	    }
   	}
    
   	/**
   	 * True only for flat tables on which setOnlyModifiedInCbRfc was called with no setModified
   	 * call since.
   	 */
   	public boolean isOnlyModifiedInCbRfc()
   	{
   	    return isOnlyModifiedInCbRfc && isFlatTable;
   	}

   	/**
   	 * Non-flat tables never report a same-value column.
   	 */
   	public boolean isSameValue(int index)
   	{
   	    if (isFlatTable)
   	    {
   	        return ((flags[index] & SAME_VALUE_IN_COLUMN) != 0);
   	    }
   	    else
   	    {
   	        return false;
   	    }
   	}

   	/**
   	 * Marks the column initialized and the table modified, which also clears
   	 * isOnlyModifiedInCbRfc, and drops the column's same-value bit.
   	 */
   	public void setEdited(int index) 
    {
        setInitialized(index);
        setModified();
        changeSameValueFlag(index, false);
    }
   	
   	public void changeSameValueFlag(int index, boolean isSameValue)
   	{
   	    if (isFlatTable)
   	    {
       	    if (isSameValue)
       	    {
       	        flags[index] |= SAME_VALUE_IN_COLUMN;
       	    }
       	    else
       	    {
       	        flags[index] &= ~SAME_VALUE_IN_COLUMN; 
       	    }
   	    }
   	}
   	
    /**
     * Unlike setModified, leaves isOnlyModifiedInCbRfc unchanged.
     */
    public void setModifiedWithoutOpcode()
    {
        modified = true;
    }
    
    public void setOnlyModifiedInCbRfc()
    {
        isOnlyModifiedInCbRfc = true;
    }
    
    private void setModified()
    {
        modified = true;
        isOnlyModifiedInCbRfc = false;
    }
    
    /**
     * Returns the superclass count unchanged but marks the table modified even when that count is
     * 0.
     */
    public int copyFrom(JCoRecord source)
    {
        int n = super.copyFrom(source);
        setModified();
        return n;
    }

    public final boolean isEmpty()
    {
        return numRows==0;
    }

    public final boolean isFirstRow()
    {
        return (numRows>0) && (row==0);
    }

    public final boolean isLastRow()
    {
        return (numRows>0) && (row==(numRows-1));
    }

    public final int getNumRows()
    {
        return numRows;
    }

    public final int getNumColumns()
    {
        return metaData.numFields;
    }

    /**
     * An empty table returns at once and is not marked modified. The arrays keep their length, but
     * resetting num_init_rows makes the next append initialize rows from the template again.
     */
    public void clear() 
    {
        if(numRows == 0)  return;

        if(tableDataRows != null) Arrays.fill(tableDataRows, null);
        Arrays.fill(odata, null);

        num_init_rows = 0;
        numRows = 0;
        row = 0;

        setModified();
    }
    
    public void deleteAllRows()
    {
        clear();
    }

    public final void firstRow()
    {
        row = 0;
    }

    public final void lastRow()
    {
        // An empty table leaves the cursor at 0.
        row = numRows<=0 ? 0 : numRows-1;
    }

    /**
     * Returns whether the advance landed on an existing row; the cursor is then clamped back to
     * numRows-1. Example: 3 rows with row 2 gives row 3, so it returns false and row returns to 2.
     */
    public final boolean nextRow()
    {
        boolean eor = ++row<numRows;
        if(row >= numRows) row = numRows-1;
        return eor;
    }

    /**
     * At row 0 it returns false and the cursor stays at 0.
     */
    public final boolean previousRow()
    {
        boolean bor = --row>=0;
        if(row < 0) row = 0;
        return bor;
    }

    public final int getRow()
    {
        return row;
    }

    /**
     * Clamps to 0..numRows-1, or 0 on an empty table; for example setRow(7) on 3 rows gives 2.
     */
    public void setRow(int pos)
    {
        row = pos;
        if(row < 0) row = 0;
        else if(row >= numRows) row = numRows > 0 ? numRows-1 : 0;
   }
 
    public void appendRow()
    {
        appendRows(1);
    }
    
    /**
     * Counts below 1 are ignored and the table is not marked modified. The cursor moves to the
     * first new row; for example, 5 rows with appendRows(3) sets row 5, initializes rows 5..7 and
     * leaves numRows at 8.
     */
    public void appendRows(int rowCount)
    {
        if (rowCount < 1)
        {
            return;
        }
        row = numRows;
        ensureBufferCapacity(numRows+rowCount);
        numRows += rowCount;

        setModified();
    }
    
    /**
     * pos is clamped to 0..numRows. ensureBufferCapacity leaves an initialized spare row at index
     * numRows; its buffers are saved, rows pos..numRows-1 shift up by one, and the spare is placed
     * at pos. Example: 3 rows with insertRow(1) moves row 2 to 3 and row 1 to 2, puts the spare at
     * 1 and gives numRows 4. The cursor is left on the inserted row.
     */
    public void insertRow(int pos)
    {
        pos = Math.min(Math.max(pos, 0), numRows);

        ensureBufferCapacity(numRows+1);
        row = pos;

        if(pos < numRows)
        {
            char[] initial_row_data = null;
            Object[] initial_row_odata = null;
            
            if(rowLength > 0)  
            {
                // This char array is taken before the shift loop overwrites slot numRows.
                initial_row_data = tableDataRows[numRows];
            }
            if(metaData.numOdata > 0) 
            {
                // The spare row's objects are copied out first because the shift below overwrites
                // those slots.
                initial_row_odata = new Object[metaData.numOdata];
                System.arraycopy(odata, numRows * metaData.numOdata, initial_row_odata, 0, metaData.numOdata);
            }
            for(int irow=numRows; irow>pos; irow--)
            {
                if(rowLength > 0) 
                {
                    tableDataRows[irow] = tableDataRows[irow-1];
                }
                if(metaData.numOdata > 0) 
                {
                    System.arraycopy(odata, (irow-1) * metaData.numOdata, odata, irow * metaData.numOdata, metaData.numOdata);
                }
            }
            if(rowLength > 0) 
            {
                tableDataRows[pos] = initial_row_data;
            }
            if(metaData.numOdata > 0) 
            {
                System.arraycopy(initial_row_odata, 0, odata, pos * metaData.numOdata, metaData.numOdata);
            }
        }
        numRows ++;

        setModified();
    }

    public void deleteRow()
    {
        deleteRow(row);
    }
    
    /**
     * A position outside 0..numRows-1 is ignored and the table is not marked modified. Every
     * initialized row after pos, including spare rows beyond numRows, moves down by one, and the
     * last initialized slot is then freed. Example: 4 rows with deleteRow(1) moves rows 2 and 3 to
     * 1 and 2 and nulls slot 3.
     */
    public void deleteRow(int pos)
    {
        if(pos < 0 || pos >= numRows) 	return;
        
        for(int i=pos+1; i<num_init_rows; i++)
        {
            if(rowLength > 0) 
            {
                tableDataRows[i-1] = tableDataRows[i];
            }
            if(metaData.numOdata > 0) 
            {
                System.arraycopy(odata, i * metaData.numOdata, odata, (i-1) * metaData.numOdata, metaData.numOdata);
            }
        }
        setModified();

        --num_init_rows;
        --numRows;
        row = Math.min(Math.max(row, 0), numRows-1);

        //
        // Implementation notes: if the row buffer is overwritten from a previous row,
        // set the buffer of the current row to null to saev memory and get more
        // meaningful exceptions from this structure/table than from the last row structure/table.
        //
        if(rowLength > 0) 
        {
            tableDataRows[num_init_rows] = null;
        }
        if(metaData.numOdata > 0) 
        {
            for(int i = 0; i<metaData.numOdata; i++)
            {
                odata[i + num_init_rows*metaData.numOdata] = null;
            }
        }
    }
    
    /**
     * Walks forward from the current cursor with nextRow and compares each later row's nested
     * record at indices with actualRec in columnIndex. Rows at or before the cursor are not
     * checked, and the cursor ends on the last row visited.
     */
    public final boolean equalValuesInPrimitiveColumnNested(int columnIndex, List<Integer> indices, AbstractRecord actualRec)
    {
        while(nextRow()) 
        {
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            assert(indices.size() > 0);
            if (!tempRec.equalsValuesInPrimitiveField(columnIndex, actualRec))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the column's boffset..boffset+blength char range of every row with row 0; with one
     * row it returns true.
     */
    public final boolean equalValuesInPrimitiveColumn(int columnIndex)
    {
        int ioffset = metaData.boffset[columnIndex];
        int ilength = metaData.blength[columnIndex];

        char[] fixValue = tableDataRows[0];
        for(int i = 1; i < numRows; i++)
        {
            if (!RfcUtilities.charArraySequenceEquals(fixValue, ioffset, tableDataRows[i], ioffset, ilength))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same forward cursor walk as equalValuesInPrimitiveColumnNested; a null value
     * matches only another null.
     */
    public final boolean equalValuesInStringColumnNested(int columnIndex, List<Integer> indices, String fixValue)
    {
        while(nextRow()) 
        {
            String tempValue = getNestedFieldRecord(indices, false).decodeSTRING(columnIndex);
            if ((fixValue == null)^(tempValue == null))
            {
                return false;
            }
            if (fixValue != null)
            {
                if (!fixValue.equals(tempValue))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Row 0's value sits at oindex and row i's at i*numOdata + oindex; two nulls count as equal.
     */
    public final boolean equalValuesInStringColumn(int columnIndex)
    {
        int oindex = metaData.oindex[columnIndex];

        String fixValue = (String)odata[oindex];
        for(int i = 1; i < numRows; i++)
        {
            String tempValue = (String)odata[i * metaData.numOdata + oindex];
            if ((fixValue == null)^(tempValue == null))
            {
                return false;
            }
            if (fixValue != null)
            {
                if (!fixValue.equals(tempValue))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Arrays.equals treats two null arrays as equal and a null and a non-null array as different.
     */
    public final boolean equalValuesInXStringColumnNested(int columnIndex, List<Integer> indices, byte[] fixValue)
    {
        while(nextRow()) 
        {
            if (!Arrays.equals(fixValue, getNestedFieldRecord(indices, false).decodeXSTRING(columnIndex)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the byte arrays stored in every row's slot with row 0's, using the same null rule.
     */
    public final boolean equalValuesInXStringColumn(int columnIndex)
    {
        int oindex = metaData.oindex[columnIndex];

        byte[] fixValue = (byte[])odata[oindex];
        for(int i = 1; i < numRows; i++)
        {
            if (!Arrays.equals(fixValue, (byte[])odata[i * metaData.numOdata + oindex]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The reference value comes from the row the cursor is on when the method is called. It
     * returns the position in tableDataRowIndices of the first of the first numRowsToCheck rows
     * whose nested value matches, or -1, and restores the cursor on both paths.
     */
    public final short posInPrimitiveValueListNested(int rowIndexSavedRec, int numRowsToCheck, int columnIndex, List<Integer> indices, int[] tableDataRowIndices)
    {
        int rowSave = row;

        AbstractRecord savedRec = getNestedFieldRecord(indices, false);
        for (short i=0; i<numRowsToCheck; ++i)
        {
            setRow(tableDataRowIndices[i]);
            AbstractRecord tempRec = getNestedFieldRecord(indices, false);
            assert(indices.size() > 0);
            if (tempRec.equalsValuesInPrimitiveField(columnIndex, savedRec))
            {
                setRow(rowSave);
                return i;
            }
        }

        setRow(rowSave);
        return -1;
    }

    /**
     * Example: tableDataRowIndices {4, 7, 2} with numRowsToCheck 2 and a match only at row 7
     * returns 1; the result is a position in the index list, not a row number.
     */
    public final short posInPrimitiveValueList(int rowIndexSavedRec, int numRowsToCheck, int columnIndex, int[] tableDataRowIndices)
    {
        int ioffset = metaData.boffset[columnIndex];
        int ilength = metaData.blength[columnIndex];

        char[] fixValue = tableDataRows[rowIndexSavedRec];
        for(short i=0; i<numRowsToCheck; ++i)
        {
            if (RfcUtilities.charArraySequenceEquals(fixValue, ioffset, tableDataRows[tableDataRowIndices[i]], ioffset, ilength))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * This is the STRING form of the nested search: it reads the reference at the current cursor
     * and restores the cursor before returning.
     */
    public final short posInStringValueListNested(int rowIndexSavedRec, int numRowsToCheck, int columnIndex, List<Integer> indices, int[] tableDataRowIndices) {
        int rowSave = row;

        String fixValue = getNestedFieldRecord(indices, false).decodeSTRING(columnIndex);
        for (short i=0; i<numRowsToCheck; ++i)
        {
            setRow(tableDataRowIndices[i]);
            String tempValue = getNestedFieldRecord(indices, false).decodeSTRING(columnIndex);
            if (((fixValue == null)&&(tempValue == null))||((fixValue != null)&&fixValue.equals(tempValue)))
            {
                setRow(rowSave);
                return i;
            }
        }

        setRow(rowSave);
        return -1;
    }

    /**
     * Reads the values directly from odata without moving the cursor; two nulls count as a match.
     */
    public final short posInStringValueList(int rowIndexSavedRec, int numRowsToCheck, int columnIndex, int[] tableDataRowIndices)
    {
        int oindex = metaData.oindex[columnIndex];

        String fixValue = (String)odata[rowIndexSavedRec * metaData.numOdata + oindex];
        for(short i=0; i<numRowsToCheck; ++i)
        {
            String tempValue = (String)odata[tableDataRowIndices[i] * metaData.numOdata + oindex];
            if (((fixValue == null)&&(tempValue == null))||((fixValue != null)&&fixValue.equals(tempValue)))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * This is the XSTRING form of the nested search, with the Arrays.equals null rule; the cursor
     * is restored before returning.
     */
    public final short posInXStringValueListNested(int rowIndexSavedRec, int numRowsToCheck, int columnIndex, List<Integer> indices, int[] tableDataRowIndices) {
        int rowSave = row;

        byte[] fixValue = getNestedFieldRecord(indices, false).decodeXSTRING(columnIndex);
        for (short i=0; i<numRowsToCheck; ++i)
        {
            setRow(tableDataRowIndices[i]);
            if (Arrays.equals(fixValue, getNestedFieldRecord(indices, false).decodeXSTRING(columnIndex)))
            {
                setRow(rowSave);
                return i;
            }
        }

        setRow(rowSave);
        return -1;
    }

    /**
     * Compares the byte arrays at row rowIndexSavedRec and at each listed row without touching the
     * cursor.
     */
    public final short posInXStringValueList(int rowIndexSavedRec, int numRowsToCheck, int columnIndex, int[] tableDataRowIndices)
    {
        int oindex = metaData.oindex[columnIndex];

        byte[] fixValue = (byte[])odata[rowIndexSavedRec * metaData.numOdata + oindex];
        for(short i=0; i<numRowsToCheck; ++i)
        {
            if (Arrays.equals(fixValue, (byte[])odata[tableDataRowIndices[i] * metaData.numOdata + oindex]))
            {
                return i;
            }
        }

        return -1;
    }

    public JCoRecordFieldIterator getRecordFieldIterator()
    {
        return new DefaultRecordFieldIterator(this);
    }
    
    /**
     * Returns the last element of indices.
     */
    public static int getNestedTableFieldIndex(List<Integer> indices)
    {
        return indices.get(indices.size()-1);
    }
    
    /**
     * Writes the rows as a JSON array by moving the cursor to each row and letting the superclass
     * write the current row; the finally block restores the cursor even when the writer throws.
     */
    protected void toJSONDocument(Writer writer) throws IOException
    {
        int saveRow = row;
        
        try
        {
            writer.write('[');
            
            for (int i=0, cnt=getNumRows(); i<cnt; i++)
            {
                row = i;
                if (i>0) writer.write(',');
                super.toJSONDocument(writer);
            }
            
            writer.write(']');
        }
        finally
        {
            row = saveRow;
        }
    }

    /**
     * Resets numRows to 0, then for each element before ']' appends a row, which moves the cursor
     * onto it, and lets the superclass parse into that row. undo gives the character peeked by
     * nextNonBlankChar back to the parser, and a comma is required before every element after the
     * first.
     */
    protected void readValuesFromJSON(JSonParser parser)
    {
        numRows = 0;
        try
        {
            parser.assertChar('[');
            
            row = 0;
            while (parser.nextNonBlankChar() != ']')
            {
                parser.undo();
                appendRow();
                if (row > 0) parser.assertChar(',');
                super.readValuesFromJSON(parser);
            }
        }
        catch(IOException ioe)
        {
            // A read failure is traced and rethrown unchecked; rows read so far stay in the table.
            Trace.fireTraceCritical(new StringBuilder(150).append("[JCoAPI] JCoTable.readValuesFromJSON(").append(metaData.getName()).append(") threw ").append(ioe.toString()).toString());
            throw new JCoRuntimeException(JCoException.JCO_ERROR_SERIALIZATION, ioe.toString(), ioe);
        }
    }

}
