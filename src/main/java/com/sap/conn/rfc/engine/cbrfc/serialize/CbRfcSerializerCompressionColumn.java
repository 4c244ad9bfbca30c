/*
 * Writes one table column as a list of its distinct values followed by a bit-packed list index for
 * each row. A scan fills tableDataRowIndices with the row where each distinct value first appears
 * and fills posInValueList with each row's position in that list. The type-specific writers then
 * move the table back to those rows and write each value once. A column with 255 or more distinct
 * values is refused by returning false. setPosInValueList must be called before any serialize
 * call, and every scan moves the table's current row.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcBitsWriter;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

final class CbRfcSerializerCompressionColumn extends CbRfcSerializerColumnBase
{
    /**
     * Row index where each distinct value first appears, in the order found. Slot 0 is never
     * assigned and keeps its initial 0, so row 0 stands for entry 0. The 256 slots cover the
     * highest index the scan can write, because the scan stops once the count passes 255.
     */
    private final int [] tableDataRowIndices = new int [256];
    /**
     * For each row number, the position of that row's value in the distinct-value list.
     * writeValueListPositions sends every element of this array, so its length sets how many
     * positions go out.
     */
    private short [] posInValueList;

    CbRfcSerializerCompressionColumn(Converter converter, CbRfcDataCompressionBase compressor, CbRfcTypeWriter typeWriter) 
    {
        super(compressor, typeWriter);
    }

    /**
     * Must be called before a column is serialized. The array is kept by reference and is
     * overwritten by every scan.
     */
    void setPosInValueList(short [] posInValueList)  
    {
        this.posInValueList = posInValueList;
    }

    /**
     * Writes marker 86, the distinct count, compMode, each distinct value once in first-seen
     * order, and then the per-row positions. If the column is refused, nothing is written, but
     * posInValueList and the table's current row have already been changed by the scan.
     */
    boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException 
    {
        short numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        // The count must fit the single count byte below and stay under 255.
        if (numDiffValues >= 255)
            return false;

        // The count is cast to a byte, so a count above 127 shows up negative as a signed Java
        // byte.
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);

        for (int i = 0; i < numDiffValues; i++) {
            // Moves to the row where this value first appeared so the field record below reads
            // that value.
            table.setRow(tableDataRowIndices[i]);
            typeWriter.writeCharData(table.getFieldRecord(isNestedFlat, indices, false), index, compMode);
        }
        // Positions come after the values and are bit-packed at a width derived from
        // numDiffValues.
        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Same layout as the char variant, but the values are written as binary data of the given
     * length.
     */
    boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException 
    {

        short numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeWriter.writeBinaryData(table.getFieldRecord(isNestedFlat, indices, false), index, length, compMode);
        }
        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Same layout as the char variant, with the values written as numeric character data of the
     * given length.
     */
    boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length,  boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException  
    {

        short numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeWriter.writeNumcData(table.getFieldRecord(isNestedFlat, indices, false), index, length, compMode);
        }
        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Uses the string lookup for the distinct scan, and writes the values without a length or mode
     * argument.
     */
    boolean serializeStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException 
    {
        short numDiffValues = getNumberOfDifferentStringValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeWriter.writeStringData(table.getFieldRecord(isNestedFlat, indices, false), index);
        }
        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Same as the string variant, but uses the XSTRING lookup and writer.
     */
    boolean serializeXStringColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException 
    {
        short numDiffValues = getNumberOfDifferentXStringValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        compressor.compressAndWrite(compMode);
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            typeWriter.writeXStringData(table.getFieldRecord(isNestedFlat, indices, false), index);
        }
        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Dates reuse the char dictionary path with the fixed mode byte 67.
     */
    boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {  
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    /**
     * Times take the same char path and mode byte as dates.
     */
    boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException {
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    /**
     * The incoming numDiffValues is discarded and replaced by a fresh count. No mode byte is
     * written here. The count goes to the base-class routine, and the min/max and bit-writing
     * overrides in this class take the same count and read only the distinct rows.
     */
    boolean serializeInt1Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException {
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        super.serializeInt1Column(table, index, isNestedFlat, indices, numDiffValues,sendCodepageType);

        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Same sequence as the Int1 variant, for the Int2 base routine.
     */
    boolean serializeInt2Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int  sendCodepageType) throws RfcIoException {
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        super.serializeInt2Column(table, index, isNestedFlat, indices, numDiffValues,sendCodepageType);

        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Same sequence as the Int1 variant, for the Int4 base routine.
     */
    boolean serializeInt4Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int  sendCodepageType) throws RfcIoException {
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        super.serializeInt4Column(table, index, isNestedFlat, indices, numDiffValues,sendCodepageType);

        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Same sequence as the Int1 variant, for the Int8 base routine.
     */
    @Override
    boolean serializeInt8Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int  sendCodepageType) throws RfcIoException {
        numDiffValues = getNumberOfDifferentPrimitiveValues(table, index, isNestedFlat, indices);
        if (numDiffValues >= 255)
            return false;

        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) numDiffValues);
        super.serializeInt8Column(table, index, isNestedFlat, indices, numDiffValues,sendCodepageType);

        writeValueListPositions(numDiffValues); 
        return true;
    }

    /**
     * Writes every element of posInValueList at one fixed bit width, which CbRfcUtil computes from
     * the distinct count. A bits writer passes the bits to the compressor. flushRawBits must
     * follow the loop so that bits still buffered in the writer are sent.
     */
    private void writeValueListPositions(short numDiffValues)  throws RfcIoException
    {
        short bitCount = (short) CbRfcUtil.getBitCountFromValues(numDiffValues);
        CbRfcBitsWriter bitsWriter = new CbRfcBitsWriter(compressor);
        for (int i = 0; i < posInValueList.length; i++)
            bitsWriter.writeRawBits(posInValueList[i], bitCount);
        bitsWriter.flushRawBits();
    } 

    /**
     * Counting starts at 1 because the first row's value is entry 0, and tableDataRowIndices[0] is
     * never written, so it stays 0. Each row is looked up among the entries found so far. A result
     * of -1 means the value is new, so the row becomes the next entry and gets that position;
     * otherwise the row gets the matching entry's position. Example: values X, Y, X, Z give
     * entries at rows 0, 1 and 3, a count of 3, and positions 1, 0, 2 for the later rows. Once the
     * count passes 255 the loop stops and later rows stay unscanned.
     */
    private short getNumberOfDifferentPrimitiveValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices)  
    {
        short numDiffValues = 1;
        short posInValList;
        table.firstRow();
        // Nested tables pass the indices list on, so the lookup finds the field through it.
        if (isNestedFlat) {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInPrimitiveValueListNested(table.getRow(), numDiffValues, index, indices, tableDataRowIndices);
                if (posInValList  == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;          
                }
            }
        } else { 
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInPrimitiveValueList(table.getRow(), numDiffValues, index, tableDataRowIndices); 
                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;                  
                }
            }
        }
        return numDiffValues;
    }

    /**
     * Same scan as the primitive one, using the table's string comparisons.
     */
    private short getNumberOfDifferentStringValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) 
    {
        short numDiffValues = 1;
        short posInValList;
        table.firstRow();
        if (isNestedFlat) {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInStringValueListNested(table.getRow(), numDiffValues, index, indices, tableDataRowIndices);
                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()]= posInValList;
                }
            }
        } else {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInStringValueList(table.getRow(), numDiffValues, index, tableDataRowIndices);
                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;          
                }
            }
        }
        return numDiffValues;
    }

    /**
     * Same scan as the primitive one, using the table's XSTRING comparisons.
     */
    private short getNumberOfDifferentXStringValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices) 
    {
        short numDiffValues = 1;
        short posInValList;
        table.firstRow();
        if (isNestedFlat) {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInXStringValueListNested(table.getRow(), numDiffValues, index, indices, tableDataRowIndices);
                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;
                }
            }
        } else {
            while (table.nextRow() && numDiffValues <= 255) {
                posInValList = table.posInXStringValueList(table.getRow(), numDiffValues, index, tableDataRowIndices);
                if (posInValList == -1) {
                    tableDataRowIndices[numDiffValues] = table.getRow();
                    posInValueList[table.getRow()] = numDiffValues;
                    numDiffValues++;
                } else {
                    posInValueList[table.getRow()] = posInValList;          
                }
            }
        }
        return numDiffValues;
    }    

    /**
     * Reads only the distinct values instead of every row. This gives the same extremes, because
     * every row's value is one of them. The result is {min, max}; a count of 0 would return
     * {Long.MAX_VALUE, Long.MIN_VALUE}.
     */
    @Override
    long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        long value;
        long maxValue = Long.MIN_VALUE;
        long minValue = Long.MAX_VALUE;
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            value = table.getFieldRecord(isNestedFlat, indices, false).decodeLONG(index);
            minValue = Math.min(value, minValue);
            maxValue = Math.max(value, maxValue);
        }
        long[] minAndMaxValues = new long[2];
        minAndMaxValues[0] = minValue;
        minAndMaxValues[1] = maxValue;
        return minAndMaxValues;
    }

    /**
     * Same as the long variant, for int fields decoded with decodeINT.
     */
    @Override
    int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        int value;
        int maxValue = Integer.MIN_VALUE;
        int minValue = Integer.MAX_VALUE;
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            value = table.getFieldRecord(isNestedFlat, indices, false).decodeINT(index);
            minValue = Math.min(value, minValue);
            maxValue = Math.max(value, maxValue);
        }
        int [] minAndMaxValues = new int[2];
        minAndMaxValues[0] = minValue;
        minAndMaxValues[1] = maxValue;
        return minAndMaxValues;
    }


    /**
     * Writes bitCount as one byte, then each distinct value as its offset from minValue in
     * bitCount bits. The values go out in list order so the row positions still point at the right
     * entries. Example: values 100, 107, 103 with minValue 100 become 0, 7, 3, which fit in 3
     * bits. flushLLBits sends whatever the writer still holds.
     */
    @Override
    void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException 
    {      
        CbRfcBitsWriter bitsWriter = new CbRfcBitsWriter(compressor);
        compressor.compressAndWrite(bitCount);
        long ll;
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            ll = table.getFieldRecord(isNestedFlat, indices, false).decodeLONG(index);
            bitsWriter.writeLongBits(ll - minValue , (short)bitCount); 
        }
        bitsWriter.flushLLBits(); 

    }


    @Override
    void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException 
    {      
        CbRfcBitsWriter bitsWriter = new CbRfcBitsWriter(compressor);
        compressor.compressAndWrite(bitCount);
        int ll;
        for (int i = 0; i < numDiffValues; i++) {
            table.setRow(tableDataRowIndices[i]);
            ll = table.getFieldRecord(isNestedFlat, indices, false).decodeINT(index);
            // The int is widened to long before the long minValue is subtracted, so an offset such
            // as Integer.MAX_VALUE minus Integer.MIN_VALUE, 4294967295, does not overflow.
            bitsWriter.writeLongBits(ll - minValue , (short)bitCount); 
        }
        bitsWriter.flushLLBits(); 

    }
}
