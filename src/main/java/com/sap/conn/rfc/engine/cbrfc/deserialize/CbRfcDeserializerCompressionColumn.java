/*
 * Reads one value-compressed table column from the decompression stream and writes it into a
 * table, or reads past the same bytes without storing anything. A column starts with a
 * distinct-value count and a compression-mode byte. Next come the distinct values in a layout set
 * by the column type and mode, then one bit-packed index per row that selects a value.
 * deserializeColumnWithValueCompression loads per-column state into fields and dispatches on the
 * column type. Each reader builds a value array, then walks the table from firstRow and encodes
 * the selected value into the nested record. skipColumnWithValueCompression reads the same header,
 * then skips the values and indices so the stream stays aligned for the next column.
 */
package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcMetaData;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.ArrayList;

final class CbRfcDeserializerCompressionColumn {

	private final CbRfcDecompressionReader decompressorReader;
	private final CbRfcTypeReader typeReader;
	/**
	 * Per-column state, overwritten by each deserialize or skip call. The skip path sets only
	 * columnType, lengthFromReadMetaData, rowCount, valueCount and compMode, so table, indices and
	 * index keep the values from the last deserialize call.
	 */
	private DefaultTable table;
	private CbRfcType columnType;
	private int lengthFromReadMetaData;
	private int lengthFromRecordMD;
	private int rowCount;
	private int index;
	/**
	 * Number of distinct values, read as an unsigned byte, so 0 to 255. It sizes every value array
	 * and sets the bit width of each per-row index.
	 */
	private short valueCount;
	/**
	 * Mode byte read right after the count. It selects how values are laid out: 'S' reads
	 * character values as strings, 'J' and 'H' use the bit-coded date and time readers, and 'O' or
	 * 'C' read numeric values as characters.
	 */
	private byte compMode;
	/**
	 * Path passed to getNestedFieldRecord to reach the record holding this column within the
	 * current row.
	 */
	private ArrayList<Integer> indices;

	CbRfcDeserializerCompressionColumn(CbRfcDecompressionReader decompressorReader, CbRfcTypeReader typeReader) {
		this.decompressorReader = decompressorReader;
		this.typeReader = typeReader;

	}

	// A value-compressed column holds its distinct values first, followed by a bit-packed index per row.
	void deserializeColumnWithValueCompression(DefaultTable table, int index, CbRfcMetaData metaData, int lengthFromRecordMD, int actualIndex, ArrayList<Integer> indices) throws RfcGetException {

		this.table = table;
		this.rowCount = (int)metaData.getRowCount();
		this.columnType = metaData.getColumnType(index);
		this.lengthFromReadMetaData = metaData.getColumnLength(index);
		this.lengthFromRecordMD = lengthFromRecordMD;
		// Type, length and the same-value flag use the metadata position index, while encoding
		// into records uses actualIndex.
		this.index = actualIndex;

		this.indices = indices;
		this.valueCount = decompressorReader.readUnsignedByte();
		// A single distinct value means every row holds that value, and the table records this for
		// the column.
		table.changeSameValueFlag(index, valueCount == 1);
		// The mode byte must be read after the count and before any value, because the type
		// readers depend on it.
		this.compMode = decompressorReader.readByte();

		switch (columnType) {
		case CBRFC_INT1:
			deserializeInt1Values();
			break;
		case CBRFC_INT2:
			deserializeInt2Values();
			break;
		case CBRFC_INT4:
			deserializeInt4Values();
			break;
		case CBRFC_INT8:
		case CBRFC_UTCLONG:
			deserializeInt8Values();
			break;
		case CBRFC_CHAR1:
		case CBRFC_CHAR2:
			deserializeCharValues();
			break;
		case CBRFC_NUM1:
		case CBRFC_NUM2:
			deserializeNumValues();
			break;
		case CBRFC_DATE1:
		case CBRFC_DATE2:
			// Dates and times use their own bit-coded reader only in modes 'J' and 'H'. Any other
			// mode falls back to the character layout.
			if (compMode == 'J')
				deserializeDateValues();
			else
				deserializeCharValues();
			break;
		case CBRFC_TIME1:
		case CBRFC_TIME2:
			if (compMode == 'H')
				deserializeTimeValues();
			else
				deserializeCharValues();
			break;
		case CBRFC_BIN_FLOAT64:
			deserializeFloatValues();
			break;
		case CBRFC_PBCD:
			deserializePackedValues();
			break;
		case CBRFC_RAW:
			deserializeBinaryValues();
			break;
		case CBRFC_DEC_FLOAT64:
		case CBRFC_DEC_FLOAT128:
			deserializeDecFloatValues();
			break;
		case CBRFC_STRING:
			deserializeStringValues();
			break;
		case CBRFC_XSTRING:
			deserializeXStringValues();
			break;
		default:
			throw new CbRfcException("Wrong type at deserializeColumnWithValueCompression");
		}
	}

	/**
	 * Reads a column exactly as far as the deserialize path would, but touches no table. It must
	 * be called when the stream is positioned at the column's count byte.
	 */
	void skipColumnWithValueCompression(CbRfcMetaData metaData, int index) throws RfcGetException {
		this.columnType = metaData.getColumnType(index);
		this.lengthFromReadMetaData = metaData.getColumnLength(index);
		this.rowCount = (int)metaData.getRowCount();

		this.valueCount = decompressorReader.readUnsignedByte();
		this.compMode = decompressorReader.readByte();

		switch (columnType) {
		case CBRFC_INT1:
			// Integer columns carry a minimum value in the type's width (1, 2, 4 or 8 bytes)
			// before the packed offsets, so it is skipped first.
			this.decompressorReader.skipBytes(1);
			skipIntBits();
			break;
		case CBRFC_INT2:
			this.decompressorReader.skipBytes(2);
			skipIntBits();
			break;
		case CBRFC_INT4:
			decompressorReader.skipBytes(4);
			skipIntBits();
			break;
		case CBRFC_INT8:
		case CBRFC_UTCLONG:
			decompressorReader.skipBytes(8);
			skipIntBits();
			break;
		case CBRFC_CHAR1:
		case CBRFC_CHAR2:
			skipCharValues();
			break;
		case CBRFC_NUM1:
		case CBRFC_NUM2:
			skipNumValues();
			break;
		case CBRFC_DATE1:
		case CBRFC_DATE2:
			skipDateValues();
			break;
		case CBRFC_TIME1:
		case CBRFC_TIME2:
			skipTimeValues();
			break;
		case CBRFC_BIN_FLOAT64:
		case CBRFC_DEC_FLOAT64:
		case CBRFC_DEC_FLOAT128:
			skipFloatAndDecFloatValues();
			break;
		case CBRFC_PBCD:
			skipPackedValues();
			break;
		case CBRFC_RAW:
			skipBinaryValues();
			break;
		case CBRFC_STRING:
			skipStringValues();
			break;
		case CBRFC_XSTRING:
			skipXStringValues();
			break;
		default:
			throw new CbRfcException("Wrong type at skipColumnWithValueCompression: " + columnType);

		}

		// Every layout ends with the per-row indices, rowCount entries of bitCount bits each,
		// which are skipped here in one call after the values.
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		short bitCount = (short)CbRfcUtil.getBitCountFromValues(this.valueCount);
		bitsReader.skipRawBits(bitCount, this.rowCount);

	}

	private void deserializeInt1Values() throws RfcGetException {
		// The INT1 minimum is read unsigned, so it lies in 0 to 255.
		short minValue = decompressorReader.readUnsignedByte();
		deserializeInts(minValue);
	}

	private void deserializeInt2Values() throws RfcGetException {
		short minValue = decompressorReader.readShort();
		deserializeInts(minValue);
	}

	private void deserializeInt4Values() throws RfcGetException {
		int minValue = decompressorReader.readInt();
		deserializeInts(minValue);
	}

	/**
	 * Values are stored as offsets from minValue: a width byte, then valueCount offsets of that
	 * many bits each. For example, minValue 100, width 3 and offset bits 101 give 100 + 5 = 105.
	 * The same bits reader then continues with the row indices, which follow the offsets in one
	 * bit stream.
	 */
	private void deserializeInts(int minValue) throws RfcGetException {
		long[] values = new long[valueCount];
		short bitCount = decompressorReader.readUnsignedByte();
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		for (int i = 0; i < this.valueCount; i++)
			values[i] = bitsReader.readLongLongBits(bitCount) + minValue;
		// The index width is not read from the stream but derived from the distinct-value count.
		bitCount = (short)CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits(bitCount);

			// The long value is narrowed to int for encodeINT. INT8 and UTCLONG columns are
			// handled in deserializeInt8Values instead.
			actualRec.encodeINT((int)values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	/**
	 * Same layout as deserializeInts, but with an 8-byte minimum and encodeLONG, so no value is
	 * narrowed.
	 */
	private void deserializeInt8Values() throws RfcGetException {
		long minValue = decompressorReader.readLong();
		long[] values = new long[valueCount];
		short bitCount = decompressorReader.readUnsignedByte();
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		for (int i = 0; i < this.valueCount; i++)
			values[i] = (minValue + bitsReader.readLongLongBits(bitCount));
		bitCount = (short)CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits(bitCount);

			actualRec.encodeLONG(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	/**
	 * Reads the offset width, then skips valueCount offsets of that width, leaving the reader at
	 * the row indices.
	 */
	private void skipIntBits() throws RfcGetException {
		short bitCount = decompressorReader.readUnsignedByte();
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		bitsReader.skipLongLongBits(bitCount, this.valueCount);
	}

	private void deserializeDateValues() throws RfcGetException {
		// The date values and the row indices share one bits reader, so the indices start right
		// where readDate stops.
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		char[][] values = typeReader.readDate(bitsReader, valueCount);
		deserializeBits(bitsReader, values);
	}

	private void deserializeTimeValues() throws RfcGetException {
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		char[][] values = typeReader.readTime(bitsReader, valueCount);
		deserializeBits(bitsReader, values);
	}

	/**
	 * Shared row loop for date and time columns: each index selects a char array that is encoded
	 * into the row's field.
	 */
	private void deserializeBits(CbRfcBitsReader bitsReader, char[][] values) throws RfcGetException {
		short bitCount = (short)CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			short pos = bitsReader.readRawBits(bitCount);
			AbstractRecord actualRecord = this.table.getNestedFieldRecord(indices, true);

			actualRecord.encodeCHARS(values[pos], this.index);
			setEdited(actualRecord);
			this.table.nextRow();
		}
	}

	private void skipDateValues() throws RfcGetException {
		// This mirrors the dispatch in deserializeColumnWithValueCompression: bit-coded dates only
		// in mode 'J', otherwise each value is skipped as characters of the metadata length.
		if (compMode == 'J') {
			CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
			typeReader.skipDate(bitsReader, this.valueCount);
		}
		else {
			for (int i = 0; i < this.valueCount; i++)
				typeReader.skipChars(this.lengthFromReadMetaData, this.compMode);
		}
	}

	private void skipTimeValues() throws RfcGetException {
		// Bit-coded times only in mode 'H', otherwise each value is skipped as characters of the
		// metadata length.
		if (compMode == 'H') {
			CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
			typeReader.skipTime(bitsReader, this.valueCount);
		}
		else {
			for (int i = 0; i < this.valueCount; i++)
				typeReader.skipChars(this.lengthFromReadMetaData, this.compMode);
		}
	}

	private void deserializeCharValues() throws RfcGetException {
		String[] values = new String[valueCount];
		// In mode 'S' each value is read as a string. Other modes read characters using both
		// lengths and the mode.
		if (compMode == 'S')
			for (int i = 0; i < this.valueCount; i++)
				values[i] = typeReader.readString();
		else {
			for (int i = 0; i < this.valueCount; i++)
				values[i] = (typeReader.readChars(this.lengthFromReadMetaData, this.lengthFromRecordMD, this.compMode));
		}
		// Unlike the integer, date and time readers, a new bits reader is created after the values
		// are read by the type reader.
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			actualRec.encodeCHAR(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void skipCharValues() throws RfcGetException {
		if (compMode == 'S')
			for (int i = 0; i < this.valueCount; i++)
				typeReader.skipString();
		else
			for (int i = 0; i < this.valueCount; i++)
				typeReader.skipChars(this.lengthFromReadMetaData, this.compMode);
	}

	private void deserializeNumValues() throws RfcGetException {
		// In modes 'O' and 'C' each value is kept as a String, otherwise as a char array. The row
		// loop uses instanceof to pick the matching encodeNUM overload.
		Object[] values = new Object[this.valueCount];
		for (int i = 0; i < this.valueCount; i++)
			if (compMode == 'O' || compMode == 'C')
				values[i] = typeReader.readChars(this.lengthFromReadMetaData, this.lengthFromRecordMD, this.compMode);
			else
				values[i] = typeReader.readNum(this.lengthFromReadMetaData, this.compMode);
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			if (values[pos] instanceof String)
				actualRec.encodeNUM((String)values[pos], this.index);
			else
				actualRec.encodeNUM((char[])values[pos], 0, ((char[])values[pos]).length, this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void skipNumValues() throws RfcGetException {
		// The mode check must match deserializeNumValues, so that the same number of bytes is
		// consumed.
		if (compMode == 'O' || compMode == 'C') {
			for (int i = 0; i < this.valueCount; i++)
				typeReader.skipChars(this.lengthFromReadMetaData, this.compMode);
		}
		else
			for (int i = 0; i < this.valueCount; i++)
				typeReader.skipNumByte(this.lengthFromReadMetaData, this.compMode);
	}

	private void deserializeFloatValues() throws RfcGetException {
		// Binary floats are read with the metadata length and stored as char arrays for
		// encodeCHARS.
		char[][] values = new char[valueCount][];
		for (int i = 0; i < this.valueCount; i++)
			values[i] = typeReader.readFloat(lengthFromReadMetaData);
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			actualRec.encodeCHARS(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	/**
	 * Binary and decimal floats are both skipped as lengthFromReadMetaData raw bytes per value,
	 * whatever the mode.
	 */
	private void skipFloatAndDecFloatValues() throws RfcGetException {
		for (int i = 0; i < this.valueCount; i++)
			this.decompressorReader.skipBytes(this.lengthFromReadMetaData);
	}

	private void deserializePackedValues() throws RfcGetException {
		// Packed values are kept as bytes and converted for each row into a char array of the same
		// length. The conversion repeats for every row that selects the same value.
		byte[][] values = new byte[valueCount][];
		for (int i = 0; i < this.valueCount; i++)
			values[i] = (typeReader.readPacked(lengthFromReadMetaData, compMode));
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			int lengthFromMetaData = values[pos].length;
			char[] charValues = new char[lengthFromMetaData];
			Converter.convertBytesToChars(values[pos], charValues, false);
			actualRec.encodeCHARS(charValues, 0, lengthFromMetaData, this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void skipPackedValues() throws RfcGetException {
		for (int i = 0; i < this.valueCount; i++)
			typeReader.skipPacked(this.compMode);
	}

	private void deserializeBinaryValues() throws RfcGetException {
		// Raw values are read according to the metadata length and the mode, and each row encodes
		// the selected byte array as is.
		byte[][] values = new byte[valueCount][];
		for (int i = 0; i < this.valueCount; i++)
			values[i] = (typeReader.readRAW(lengthFromReadMetaData, compMode));
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			actualRec.encodeBYTE(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void skipBinaryValues() throws RfcGetException {
		for (int i = 0; i < this.valueCount; i++)
			this.typeReader.skipRAW(this.compMode);
	}

	private void deserializeDecFloatValues() throws RfcGetException {
		// Decimal floats are read as char arrays with the metadata length and encoded with
		// encodeCHARS, like binary floats.
		char[][] values = new char[this.valueCount][];
		for (int i = 0; i < this.valueCount; i++)
			values[i] = this.typeReader.readDecNumber(this.lengthFromReadMetaData);
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(this.decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			actualRec.encodeCHARS(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void deserializeStringValues() throws RfcGetException {
		// String values are read without a metadata length, and each row encodes the selected
		// String with encodeSTRING.
		String[] values = new String[valueCount];
		for (int i = 0; i < this.valueCount; i++)
			values[i] = this.typeReader.readString();
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(this.decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			actualRec.encodeSTRING(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void skipStringValues() throws RfcGetException {
		for (int i = 0; i < this.valueCount; i++)
			typeReader.skipString();
	}

	private void deserializeXStringValues() throws RfcGetException {
		// XString values are read as byte arrays and encoded with encodeXSTRING.
		byte[][] values = new byte[valueCount][];
		for (int i = 0; i < this.valueCount; i++)
			values[i] = (typeReader.readXString());
		CbRfcBitsReader bitsReader = new CbRfcBitsReader(decompressorReader);
		byte bitCount = CbRfcUtil.getBitCountFromValues(this.valueCount);
		this.table.firstRow();
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
			AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
			short pos = bitsReader.readRawBits((short)bitCount);
			actualRec.encodeXSTRING(values[pos], this.index);
			setEdited(actualRec);
			this.table.nextRow();
		}
	}

	private void skipXStringValues() throws RfcGetException {
		for (int i = 0; i < this.valueCount; i++)
			typeReader.skipXString();
	}

	/**
	 * Marks the field at index as initialized in the record and flags the table as modified
	 * without an operation code. Every row loop calls this right after encoding.
	 */
	private void setEdited(AbstractRecord record) {
		record.setInitialized(this.index);
		this.table.setModifiedWithoutOpcode();
	}
}
