/*
 * Writes one table column at a time; each method rewinds the table with firstRow and visits every
 * row in a do-while loop through getFieldRecord. A column starts with a marker or compression-mode
 * byte. Its row values then go to the compressor directly, through typeWriter, or through a fresh
 * CbRfcBitsWriter that is flushed once the rows end. Date columns need getBitCountOfDateDiff to
 * run first, because it leaves the smallest year in the minValue field for the encoder to read.
 * Nested tables are passed back to the owning serializer.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcBitsWriter;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

final class CbRfcSerializerColumn extends CbRfcSerializerColumnBase
{
	private final CbRfcSerializer serializer;
	/**
	 * Smallest year of the date column being written; set by getBitCountOfDateDiff and read by
	 * serializeDateColumn.
	 */
	private long minValue;
			
	CbRfcSerializerColumn(CbRfcDataCompressionBase compressor, CbRfcTypeWriter typeWriter, CbRfcSerializer serializer)
	{
		super(compressor, typeWriter);
		this.serializer = serializer;
	}
	
	@Override
	boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Must run before the header is written, because it sets minValue.
		byte bitCount = getBitCountOfDateDiff(table, isNestedFlat, indices, index);
		
		// Date column layout: marker 74, the smallest year as two bytes, the per-row bit width,
		// then the packed row values.
		compressor.compressAndWrite((byte) 74);
		compressor.compressAndWrite(RfcUtilities.shortAsByteArray((int) minValue));
		compressor.compressAndWrite((byte) bitCount);
		
		table.firstRow();
		
		// a BitsWriter for the current Table
		CbRfcBitsWriter bw = new CbRfcBitsWriter(compressor);
		
		do
		{
			long ll = CbRfcUtil.convertDateToBits(table.getFieldRecord(
				isNestedFlat, indices, false).decodeCHAR(index), minValue, bitCount);
			
			bw.writeLongBits(ll, (short)bitCount);

		} while (table.nextRow());
		
		// Emits the last partly filled long; without it the final rows' bits would be lost.
		bw.flushLLBits();
		
		return true;
	}
	
	/**
	 * Reads the first four characters of each row's field as the year and finds the smallest and
	 * largest by character comparison. The smallest, converted to a number, goes into minValue.
	 * The returned width is getBitCountOfIntDiff of the smallest and largest year plus 9.
	 */
	private byte getBitCountOfDateDiff(DefaultTable table, boolean isNestedFlat, ArrayList<Integer> indices, int actualIndex)
	{
		byte bitCount = 0; 
				
		// year defaults: min "9999", max "    "
		char[] minYear = {'9', '9', '9', '9'};
		// The start values sit at the ends of the character order, '9' above every other digit and
		// space below all digits, so after the scan they hold the real extremes of the column's
		// digit years.
		char[] maxYear = {' ', ' ', ' ', ' '};
		minValue = Long.MAX_VALUE;
		
		table.firstRow();
		
		do
		{
			char[] year = table.getFieldRecord(isNestedFlat, indices, false).decodeCHARARRAY_WITH_LENGTH(
				actualIndex, 
				4
			);
			
			if (this.compareYears(year, minYear) < 0) minYear = year;					
			if (this.compareYears(year, maxYear) > 0) maxYear = year;
			
		} while (table.nextRow());
		
		minValue = CbRfcUtil.convertYearToInt8(minYear);
		bitCount = (byte)CbRfcUtil.getBitCountOfIntDiff(minValue, CbRfcUtil.convertYearToInt8(maxYear));
				
		bitCount += 9;
		
		return bitCount;
	}
	
	/**
	 * Compares character by character over the length of year1 and returns the difference of the
	 * first differing characters; only the sign is used. For example, "1999" against "2005" gives
	 * '1' - '2' = -1.
	 */
	private int compareYears(char[] year1, char[] year2)
	{
		for (int i = 0; i < year1.length; ++i) {
			if (year1[i] != year2[i]) return (year1[i] - year2[i]);
		}
		
		return 0;
		
	}
	
	@Override
	boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Time column layout: marker 72 with no minimum or width, then every row's time packed in
		// a fixed 17 bits.
		compressor.compressAndWrite((byte) 72);
		
		table.firstRow();
		
		// a BitsWriter for the current Table
		CbRfcBitsWriter bw = new CbRfcBitsWriter(compressor);
		
		do
		{
			long ll = CbRfcUtil.convertTimeToBits(
				table.getFieldRecord(isNestedFlat, indices, false).decodeCHARARRAY(index));
			
			bw.writeLongBits(ll, (short)17);

		} while (table.nextRow());
		
		bw.flushLLBits();
		
		return true;
	}

	/**
	 * Always returns true; the per-row encoding for compMode is chosen inside
	 * typeWriter.writeCharData.
	 */
	@Override
	boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Write compressionMode first, then the data of each row
		compressor.compressAndWrite(compMode);

		table.firstRow();
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			typeWriter.writeCharData(actualRec, index, compMode);
		} 
		while (table.nextRow());

		return true;
	}

	/**
	 * Like serializeCharColumn, but passes the field length on to typeWriter.writeBinaryData for
	 * each row.
	 */
	@Override
	boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Write compressionMode first, then the data of each row
		compressor.compressAndWrite(compMode);

		table.firstRow();
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			typeWriter.writeBinaryData(actualRec, index, length, compMode);
		} 
		while (table.nextRow());

		return true;
	}
	
	@Override
	boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Write compressionMode first, then the data of each row
		compressor.compressAndWrite(compMode);

		table.firstRow();
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			typeWriter.writeNumcData(actualRec, index, length, compMode);
		} 
		while (table.nextRow());

		return true;
	}
	
	/**
	 * String columns hand each row to writeStringData with only the field index, and no compMode
	 * or length.
	 */
	@Override
	boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Write compressionMode first, then the data of each row
		compressor.compressAndWrite(compMode);
		
		table.firstRow();
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			typeWriter.writeStringData(actualRec, index);
		} 
		while (table.nextRow());

		return true;
	}
	
	@Override
	boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		// Write compressionMode first, then the data of each row
		compressor.compressAndWrite(compMode);
		
		table.firstRow();
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			typeWriter.writeXStringData(actualRec, index);
		} 
		while (table.nextRow());

		return true;
	}
	
	/**
	 * Uncompressed integer layout: marker 78, then each row's value in the column's width, with no
	 * minimum or width header. Here decodeINT is cast to one byte, so only its low 8 bits are
	 * sent.
	 */
	void serializeInt1ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{			
		compressor.compressAndWrite((byte) 78);
		
		table.firstRow();
		
		do {
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			compressor.compressAndWrite( (byte) actualRec.decodeINT(index) );
			
		} while (table.nextRow());
	}
	
	void serializeInt2ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{			
		compressor.compressAndWrite((byte) 78);
		
		table.firstRow();
		
		do {
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			// Two bytes per row via shortAsByteArray.
			compressor.compressAndWrite( RfcUtilities.shortAsByteArray(actualRec.decodeINT(index)) );
			
		} while (table.nextRow());
	}
	
	void serializeInt4ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{			
		compressor.compressAndWrite((byte) 78);
		
		table.firstRow();
		
		do {
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			compressor.compressAndWrite( RfcUtilities.intAsByteArray(actualRec.decodeINT(index)) );
			
		} while (table.nextRow());
	}
	
	void serializeInt8ColumnWithoutCompression(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{			
		compressor.compressAndWrite((byte) 78);
		
		table.firstRow();
		
		do {
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			// Eight bytes per row, read with decodeLONG instead of decodeINT.
			compressor.compressAndWrite( RfcUtilities.longAsByteArray(actualRec.decodeLONG(index)) );
			
		} while (table.nextRow());
	}
	
	/**
	 * Writes no marker of its own. Each row's nested table goes to serializer.serializeTable, and
	 * isFirstRow is true only for the first row's table.
	 */
	void serializeTableColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
	{
		boolean isFirstRow = true;
		
		table.firstRow();
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			serializer.serializeTable(actualRec.decodeTABLE(index), true, isFirstRow, 0);
			isFirstRow = false;
			
		} while (table.nextRow());
	}

	@Override
	long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) 
	{
		table.firstRow();
		// Starts at the opposite extremes so the first row sets both; for example, rows 5, -3 and
		// 12 give {-3, 12}.
		long maxValue = Long.MIN_VALUE, minValue = Long.MAX_VALUE, value;
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			value = actualRec.decodeLONG(index);
			
			minValue = Math.min(minValue, value);
			maxValue = Math.max(maxValue, value);
			
		} while (table.nextRow());
		
		return new long[]{minValue, maxValue};
	}
	
	@Override
	int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) 
	{
		table.firstRow();
		int maxValue = Integer.MIN_VALUE, minValue = Integer.MAX_VALUE, value;
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			value = actualRec.decodeINT(index);
			
			minValue = Math.min(minValue, value);
			maxValue = Math.max(maxValue, value);
			
		} while (table.nextRow());
		
		return new int[]{minValue, maxValue};
	}
	
	/**
	 * Writes the width byte, then each row's value as its offset from minValue in bitCount bits;
	 * with minValue -3, a row holding 12 is sent as 15. The offsets must fit in bitCount bits for
	 * CbRfcBitsWriter to pack them correctly.
	 */
	@Override
	void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException
	{
		compressor.compressAndWrite((byte) bitCount);
		
		table.firstRow();
		
		// a BitsWriter for the current Table
		CbRfcBitsWriter bw = new CbRfcBitsWriter(compressor);
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			
			long value = actualRec.decodeLONG(index);
			bw.writeLongBits(value - minValue, (short)bitCount);

		} while (table.nextRow());
		
		bw.flushLLBits();
	}
	
	@Override
	void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException
	{
		compressor.compressAndWrite((byte) bitCount);
		
		table.firstRow();
		
		// a BitsWriter for the current Table
		CbRfcBitsWriter bw = new CbRfcBitsWriter(compressor);
		
		do
		{
			AbstractRecord actualRec = table.getFieldRecord(isNestedFlat, indices, false);
			
			// The int is widened to long before the subtraction, so a range from Integer.MIN_VALUE
			// to Integer.MAX_VALUE yields the offset 4294967295 instead of overflowing.
			long value = actualRec.decodeINT(index);
			bw.writeLongBits(value - minValue, (short)bitCount);

		} while (table.nextRow());
		
		bw.flushLLBits();
	}
}
