package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcMetaData;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.ArrayList;

/**
 * Decodes one column of a column-wise table stream into a DefaultTable, or skips it so the stream
 * stays aligned. Instance fields hold per-column state, so one instance handles one column at a
 * time and nested tables must save and restore it.
 */
final class CbRfcDeserializerColumn
{
    private final int sendCodepageType;
	private final CbRfcDecompressionReader decompressorReader;
	private final RfcIoOpenCntl act_cntl;
	private final CbRfcTypeReader typeReader;
	private final CbRfcDeserializerType typeDeserialize;
	private final CbRfcDeserializer deserializer;

	private DefaultTable table;
	private CbRfcMetaData metaData;
	private int rowCount;
    private ArrayList<Integer> indices;
	private int index;
	private int actualIndex;
    private byte compMode;
    
	CbRfcDeserializerColumn(int sendCodepageType,
                            CbRfcDecompressionReader decompressorReader, RfcIoOpenCntl act_cntl, CbRfcTypeReader typeReader,
                            CbRfcDeserializerType typeDeserialize, CbRfcDeserializer cbRfcDeserializer)
	{
        this.sendCodepageType = sendCodepageType;
        this.decompressorReader = decompressorReader;
		this.act_cntl = act_cntl;
		this.typeReader = typeReader;
		this.typeDeserialize = typeDeserialize;
		this.deserializer = cbRfcDeserializer;
	}

	/**
	 * Every per-column field is overwritten here before dispatch, and compMode selects between the
	 * plain and compressed layout for the same column type.
	 */
	void deserializeColumn(DefaultTable table, CbRfcMetaData metaData, long rowCount, ArrayList<Integer> indices, int index, CbRfcType columnType, int actualIndex, byte compMode)
	throws RfcGetException
	{
		// initialize
		this.table = table;
		this.metaData = metaData;
		// The long row count is narrowed to int, so counts above Integer.MAX_VALUE wrap and the
		// row loops then run a wrong number of times.
		this.rowCount = (int)rowCount;
		this.indices = indices;
		this.index = index;
		this.actualIndex = actualIndex;
        this.compMode = compMode;
		
		switch (columnType)
		{
		case CBRFC_INT1:
            // Under compMode 78 the integers are sent at their full width with no minimum and no
            // bit packing.
            if (compMode==78) deserializeInt1ColumnWithoutCompression();
            else deserializeInt1Column();
			break;

		case CBRFC_INT2:
            if (compMode==78) deserializeInt2ColumnWithoutCompression();
            else deserializeInt2Column();
			break;

		case CBRFC_INT4:
            if (compMode==78) deserializeInt4ColumnWithoutCompression();
            else deserializeInt4Column();
			break;

		case CBRFC_UTCLONG:
		case CBRFC_INT8:
            if (compMode==78) deserializeInt8ColumnWithoutCompression();
            else deserializeInt8Column();
			break;
            
		case CBRFC_CHAR1:
		case CBRFC_CHAR2:
            deserializeCharColumn();
			break;
            
        case CBRFC_NUM1:
        case CBRFC_NUM2:
            // Under compMode 79 or 67 numeric columns use the character layout instead of the
            // numeric one.
            if (compMode==79 || compMode==67) deserializeCharColumn();
            else deserializeNumColumn();
            break;
            
		case CBRFC_DATE1:
		case CBRFC_DATE2:
            // Only compMode 74 uses the bit-packed date layout; every other mode sends dates as
            // characters.
            if (compMode==74) deserializeDateColumn();
            else deserializeCharColumn();
			break;

		case CBRFC_TIME1:
		case CBRFC_TIME2:
            // Only compMode 72 uses the bit-packed time layout; every other mode sends times as
            // characters.
            if (compMode==72) deserializeTimeColumn();
            else deserializeCharColumn();
			break;

		case CBRFC_BIN_FLOAT64:
			deserializeFloatColumn();
			break;

		case CBRFC_PBCD:
			deserializePackedColumn();
			break;

		case CBRFC_DEC_FLOAT64:
		case CBRFC_DEC_FLOAT128:
			deserializeDecFloatColumn();
			break;

        case CBRFC_RAW:
            deserializeRawColumn();
            break;
            
		case CBRFC_STRING:
			deserializeStringColumn();
			break;

		case CBRFC_XSTRING:
			deserializeXStringColumn();
			break;

		case CBRFC_TABLE:
			deserializeTableColumn();
			break;

		default:
			throw new CbRfcException("Wrong type at " +
				"deserializeColumn: " + columnType);
		}
	}
	
	/**
	 * Skipping must consume exactly the bytes that deserializeColumn would read for the same type
	 * and compMode, or every following column is read from the wrong offset.
	 */
	void skipColumn(CbRfcMetaData metaData, long rowCount, int index, CbRfcType columnType, byte compMode)
	throws RfcGetException
	{
		// initialize
		this.metaData = metaData;
		this.rowCount = (int)rowCount;
		this.index = index;
        this.compMode = compMode;
        
		switch (columnType)
		{
		case CBRFC_INT1:
            if (compMode==78) skipInt1ValuesNoComp((int)rowCount);
            else skipInt1Column();
			break;
			
		case CBRFC_INT2:
            if (compMode==78) skipInt2ValuesNoComp((int)rowCount);
            else skipInt2Column();
            break;
            
		case CBRFC_INT4:
            if (compMode==78) skipInt4ValuesNoComp((int)rowCount);
            else skipInt4Column();
			break;
			
		case CBRFC_UTCLONG:
		case CBRFC_INT8:
            if (compMode==78) skipInt8ValuesNoComp((int)rowCount);
            else skipInt8Column();
			break;
			
		case CBRFC_CHAR1:
		case CBRFC_CHAR2:
            skipCharColumn();
            break;
            
        case CBRFC_NUM1:
        case CBRFC_NUM2:
            if (compMode==79 || compMode==67) skipCharColumn();
            else skipNumColumn();
            break;
			
		case CBRFC_DATE1:
		case CBRFC_DATE2:
            if (compMode==74) skipDateColumn();
            else skipCharColumn();
			break;
			
		case CBRFC_TIME1:
		case CBRFC_TIME2:
            if (compMode==72) skipTimeColumn();
            else skipCharColumn();
			break;
			
		case CBRFC_DEC_FLOAT64:
		case CBRFC_DEC_FLOAT128:
		// Binary floats are skipped like decimal floats, as a fixed column length per row, which
		// matches only if deserializeFloat reads that many bytes.
		case CBRFC_BIN_FLOAT64:
			skipDecFloatColumn();
			break;
			
		case CBRFC_PBCD:
			skipPackedColumn();
			break;
			
		case CBRFC_RAW:
            skipRawColumn();
            break;
            
		case CBRFC_STRING:
			skipStringColumn();
			break;
			
		case CBRFC_XSTRING:
			skipXStringColumn();
			break;
			
		case CBRFC_TABLE:
			// The nested skip runs through the shared deserializer and may reuse this object, so
			// the fields are restored afterwards for the caller.
			skipTableColumn();
			this.metaData = metaData;
			this.rowCount = (int)rowCount;
			this.index = index;
            this.compMode = compMode;
			break;
			
		default:
			throw new CbRfcException("Wrong type at skipTable: " + columnType);
		}
	}

    private void deserializeInt1ColumnWithoutCompression()
    throws RfcGetException
    {
        AbstractRecord actualRecord;

        // deserialize values
        table.firstRow();
        for (int i=0; i<rowCount; ++i)
        {
            //  get actual row
            // deserialize and encode value
            actualRecord = table.getNestedFieldRecord(indices, true);
            // readUnsignedByte keeps INT1 values in 0..255 instead of sign-extending them.
            actualRecord.encodeINT(decompressorReader.readUnsignedByte(), actualIndex);
            setEdited(actualRecord);
            // move to next row
            table.nextRow();
        }
    }
    
	private void deserializeInt2ColumnWithoutCompression()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			//  get actual row
			// deserialize and encode value
			actualRecord = table.getNestedFieldRecord(indices, true);
			actualRecord.encodeINT(decompressorReader.readShort(), actualIndex);
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeInt4ColumnWithoutCompression()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			//  get actual row
			// deserialize and encode value
			actualRecord = table.getNestedFieldRecord(indices, true);
			actualRecord.encodeINT(decompressorReader.readInt(), actualIndex);
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeInt8ColumnWithoutCompression()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			//  get actual row
			// deserialize and encode values
			actualRecord = table.getNestedFieldRecord(indices, true);
			actualRecord.encodeLONG(decompressorReader.readLong(), actualIndex);
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	/**
	 * The compressed INT1 layout is a minimum value in the column's native width, then a bit
	 * count, then one packed offset per row.
	 */
	private void deserializeInt1Column()
	throws RfcGetException
	{
		// read min value
		long minValue = decompressorReader.readUnsignedByte();
		deserializeInts(minValue);
	}
	
	private void deserializeInt2Column()
	throws RfcGetException
	{
		// read min value
		long minValue = decompressorReader.readShort();
		deserializeInts(minValue);
	}
	
	private void deserializeInt4Column()
	throws RfcGetException
	{
		// read min value
		long minValue = decompressorReader.readInt();
		deserializeInts(minValue);
	}
	
	private void deserializeInts(long minValue)
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// read bits
		short bitCount = decompressorReader.readUnsignedByte();
		
		// bit reader
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			//  get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// Each row holds an offset from the column minimum in bitCount bits. For example, a
			// minimum of 1000 and bits 0b101 give 1005.
			long ll = bitsReader.readLongLongBits(bitCount);
			// deserialize and encode INT value
			actualRecord.encodeINT((int)(ll + minValue), actualIndex);
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeInt8Column()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// read min value
		long minValue = decompressorReader.readLong();
		
		// read bits
		short bitCount = decompressorReader.readUnsignedByte();
		
		// bit reader
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			//  get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			long ll = bitsReader.readLongLongBits(bitCount);
			// deserialize and encode LONG value
			actualRecord.encodeLONG(ll + minValue, actualIndex);
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void skipInt1ValuesNoComp(int rowCount)
    throws RfcGetException
    {
        // Uncompressed ints are fixed width, so skipping is a byte count. The product overflows
        // for very large row counts.
        decompressorReader.skipBytes(1*rowCount);
    }
    
	private void skipInt2ValuesNoComp(int rowCount)
	throws RfcGetException
	{
		decompressorReader.skipBytes(2*rowCount);
	}
	
	private void skipInt4ValuesNoComp(int rowCount)
	throws RfcGetException
	{
		decompressorReader.skipBytes(4*rowCount);
	}
	
	private void skipInt8ValuesNoComp(int rowCount)
	throws RfcGetException
	{
		decompressorReader.skipBytes(8*rowCount);
	}
	
	private void skipInt1Column()
	throws RfcGetException
	{
		// skip min value
		decompressorReader.skipBytes(1);
		skipInts();
	}
	
	private void skipInt2Column()
	throws RfcGetException
	{
		// skip min value
		decompressorReader.skipBytes(2);
		skipInts();
	}
	
	private void skipInt4Column()
	throws RfcGetException
	{
		// skip min value
		decompressorReader.skipBytes(4);
		skipInts();
	}
	
	private void skipInt8Column()
	throws RfcGetException
	{
		// skip min value
		decompressorReader.skipBytes(8);
		skipInts();
	}
	
	private void skipInts()
	throws RfcGetException
	{
		// read bit count
		short bitCount = decompressorReader.readUnsignedByte();
		
		// bit reader
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		// The bit reader is local, so any unused bits in its last byte are dropped when it goes
		// out of scope, just as in deserializeInts.
		bitsReader.skipLongLongBits(bitCount, rowCount);
	}

    private void deserializeNumColumn()
	throws RfcGetException
	{
		AbstractRecord actualRec;

        table.firstRow();
        for (int i=0; i<rowCount; ++i)
        {
			// get actual row
			actualRec = table.getNestedFieldRecord(indices, true);
			// deserialize num values
			typeDeserialize.deserializeNum(
				actualRec, actualIndex, metaData.getColumnLength(index), (short)compMode);
			// modify table flags
			setEdited(actualRec);
			// move to next row
			table.nextRow();
		}
	}

    private void skipNumColumn() throws RfcGetException {
        for (int i=0; i<rowCount; ++i) {
            typeReader.skipNumByte(metaData.getColumnLength(index),(short)compMode);
        }        
    }

	private void deserializeDateColumn() 
	throws RfcGetException 
	{
		char[][] values;
		
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		// The count of decoded values comes from the table's row count, not rowCount, so the table
		// is expected to be sized to rowCount already.
		values = typeReader.readDate(bitsReader, table.getNumRows());
		
		deserializeDateOrTimeColumn(values);
	}
	
	private void deserializeTimeColumn()
	throws RfcGetException
	{
		char[][] values;
		
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		values = typeReader.readTime(bitsReader, table.getNumRows());
		
		deserializeDateOrTimeColumn(values);
	}
	
	private void deserializeDateOrTimeColumn(char[][] values)
	{
		AbstractRecord actualRecord;
		
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			//  get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			actualRecord.encodeCHARS(values[i], actualIndex);
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void skipDateColumn()
	throws RfcGetException
	{
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		typeReader.skipDate(bitsReader, rowCount);
	}
	
	private void skipTimeColumn()
	throws RfcGetException
	{
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		typeReader.skipTime(bitsReader, rowCount);
	}
	
	private void deserializeCharColumn()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize char values
            int fieldLength=actualRecord.getMetaData().getLengths()[sendCodepageType][actualIndex]; 
			typeDeserialize.deserializeChars(
				actualRecord, actualIndex, metaData.getColumnLength(index),fieldLength, (short)compMode);
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeFloatColumn()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize float values
			typeDeserialize.deserializeFloat(
				actualRecord, actualIndex, metaData.getColumnLength(index));
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}

    private void deserializePackedColumn()
    throws RfcGetException
    {
        AbstractRecord actualRecord;
        
        // deserialize values
        table.firstRow();
        for (int i=0; i<rowCount; ++i)
        {
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize packed values
			typeDeserialize.deserializeBCD(
				actualRecord, actualIndex, metaData.getColumnLength(index), (short)compMode);
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
        }
    }
    
	private void deserializeDecFloatColumn()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize decimal float values
			typeDeserialize.deserializeDecNumber(
				actualRecord, actualIndex, metaData.getColumnLength(index));
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}

	private void deserializeRawColumn()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize raw values
			typeDeserialize.deserializeRAW(
				actualRecord, actualIndex, metaData.getColumnLength(index), (short)compMode);
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeStringColumn()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize string values
			typeDeserialize.deserializeString(
				actualRecord, actualIndex);
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeXStringColumn()
	throws RfcGetException
	{
		AbstractRecord actualRecord;
		
		// deserialize values
		table.firstRow();
		for (int i=0; i<rowCount; ++i)
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// deserialize xstring values
			typeDeserialize.deserializeXString(
				actualRecord, actualIndex);
			// modify table flags
			setEdited(actualRecord);
			// move to next row
			table.nextRow();
		}
	}
	
	private void deserializeTableColumn() 
	throws RfcGetException 
	{
        int i;
		CbRfcMetaData subMeta; 
		DefaultTable subTable;
		AbstractRecord actualRecord;

		table.firstRow();
		// One metadata object serves all rows. The first row reads the full metadata, and later
		// rows read only the column metadata, which assumes the rest stays the same between rows.
		subMeta = new CbRfcMetaData(decompressorReader, typeReader, act_cntl.trace, act_cntl.pcs > 1);
		// deserialize values
		for (i=0; i<rowCount; ++i) 
		{
			// get actual row
			actualRecord = table.getNestedFieldRecord(indices, true);
			// modify table flags
			setEdited(actualRecord);
			// get sub table
			subTable = actualRecord.decodeTABLE(actualIndex);
			
			// read metadata
			if (i == 0) subMeta.readMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
			else subMeta.readColumnMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
			
			// deserialize sub table
			final int oldRowCnt = rowCount;
			final DefaultTable oldTab = table;
			final ArrayList<Integer> oldInd = indices;
			final int oldIndex = actualIndex;
			deserializer.deserializeTable(subTable, subMeta);
			rowCount = oldRowCnt;
			table = oldTab;
			indices = oldInd;
			actualIndex = oldIndex;
			// move to next row
			table.nextRow();
		}
	}
	
	private void skipCharColumn() throws RfcGetException
	{
		// Under compMode 83 character values are sent as strings, so they are skipped as strings
		// and not by the fixed column length.
		if (compMode==83) 
        {
            for (int i=0; i<rowCount; ++i) {
                typeReader.skipString();
            }
        }
        else
        {
            for (int i=0; i<rowCount; ++i) {
                typeReader.skipChars(metaData.getColumnLength(index),(short)compMode);
            }
        }
	}
	
	private void skipDecFloatColumn()
	throws RfcGetException
	{
		for (int i=0; i<rowCount; ++i) {
			decompressorReader.skipBytes(metaData.getColumnLength(index));
		}
	}

    private void skipPackedColumn()
    throws RfcGetException
    {
        for (int i=0; i<rowCount; ++i) {
            typeReader.skipPacked((short)compMode);
        }
    }
    
	private void skipRawColumn()
    throws RfcGetException
    {
        for (int i=0; i<rowCount; ++i) {
            typeReader.skipRAW((short)compMode);
        }
    }
    
	private void skipStringColumn()
	throws RfcGetException
	{
		for (int i=0; i<rowCount; ++i) {
			typeReader.skipString();
		}
	}
	
	private void skipXStringColumn()
	throws RfcGetException
	{
		for (int i=0; i<rowCount; ++i) {
			typeReader.skipXString();
		}
	}
	
	private void skipTableColumn() 
	throws RfcGetException 
	{
		int i;
		CbRfcMetaData subMeta = new CbRfcMetaData(decompressorReader,  typeReader, act_cntl.trace, act_cntl.pcs > 1);
		
		// skip values
		for (i=0; i<rowCount; ++i) 
		{
			// read metadata
			if (i == 0) subMeta.readMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
			else subMeta.readColumnMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
			
			// skip sub table
			final int oldRowCount = rowCount;
			// The nested skip can overwrite rowCount, so it is restored to keep the outer loop
			// bound intact.
			deserializer.skipTable(subMeta, 0);
			rowCount = oldRowCount;
		}
	}
	
	/**
	 * Marks the field as set and the table as changed. It also clears the same-value flag for the
	 * column, since rows are filled one by one.
	 */
	private void setEdited(AbstractRecord record)
	{
		// modify table
		record.setInitialized(actualIndex);
		table.setModifiedWithoutOpcode();
		
		// modify field flags
		table.changeSameValueFlag(actualIndex, false);
	}
}
