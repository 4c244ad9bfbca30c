/*
 * Base for the column writers: it holds the compressor and typeWriter and declares one abstract
 * writer per field type, plus the min/max scans and bit packers that subclasses provide. The four
 * integer methods share one layout built from those pieces. It is marker 50, then the column's
 * smallest value in the field's own byte width, then the width byte and packed offsets that
 * serializeIntBits or serializeLongBits write. Each method scans the column for min and max before
 * writing the minimum, so the table is read twice.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

abstract class CbRfcSerializerColumnBase
{
	final CbRfcDataCompressionBase compressor;
	final CbRfcTypeWriter typeWriter;
	
		
	CbRfcSerializerColumnBase(CbRfcDataCompressionBase compressor, CbRfcTypeWriter typeWriter)
	{
		this.compressor = compressor;
		this.typeWriter = typeWriter;
	}

	abstract boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

	abstract boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

	abstract boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

	abstract boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;

	abstract boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;
	
	abstract boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;
	
	abstract boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException;
	
	abstract long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues);
	
	abstract int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues);
	
	abstract void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException;
	
	abstract void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException;
	
	
	/**
	 * For rows 10, 13 and 11 this writes 50, the byte 10, then the width getBitCountOfIntDiff
	 * gives for 10 to 13, and the offsets 0, 3 and 1.
	 */
	boolean serializeInt1Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException
	{
		compressor.compressAndWrite((byte) 50);
		
		final int[] minMax = this.getIntMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);
		
		// Width of the span from the smallest to the largest value, used for every row's offset.
		final byte bitCount = CbRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
		
		
		// The cast keeps only the low 8 bits, which is the minimum's full width for this one-byte
		// column.
		compressor.compressAndWrite( (byte) minMax[0] );
		
		
		this.serializeIntBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
		
		return true;
	}
	
	/**
	 * Same layout as the one-byte variant, with the minimum written as two bytes.
	 */
	boolean serializeInt2Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException
	{
		compressor.compressAndWrite((byte) 50);
		
		final int[] minMax = this.getIntMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);
		
		final byte bitCount = CbRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
		
		
		compressor.compressAndWrite( RfcUtilities.shortAsByteArray((short)minMax[0]) );
		
		
		this.serializeIntBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
		
		return true;
	}
	
	/**
	 * Same layout as the one-byte variant, with the minimum written as four bytes.
	 */
	boolean serializeInt4Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException
	{
		compressor.compressAndWrite((byte) 50);
		
		final int[] minMax = this.getIntMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);
		
		final byte bitCount = CbRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
		
		
		compressor.compressAndWrite( RfcUtilities.intAsByteArray(minMax[0]) );
		
		
		this.serializeIntBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
		
		return true;
	}
	
	boolean serializeInt8Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException
	{
		compressor.compressAndWrite((byte) 50);
		
		// Eight-byte columns use the long scan and serializeLongBits, so values and offsets stay
		// long throughout.
		final long[] minMax = this.getLongMinAndMaxValues(table, index, isNestedFlat, indices, numDiffValues);
		
		final byte bitCount = CbRfcUtil.getBitCountOfIntDiff(minMax[0], minMax[1]);
		
		
		// Minimum sent in eight bytes.
		compressor.compressAndWrite( RfcUtilities.longAsByteArray(minMax[0]) );
		
		
		this.serializeLongBits(table, index, isNestedFlat, indices, minMax[0], bitCount, numDiffValues);
		
		return true;
	}
}
