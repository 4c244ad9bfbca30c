/*
 * Writes a table column as a one-entry value list when every row holds the same value. It uses the
 * marker 86, a count of 1 and a mode byte, sends the value once, and writes no per-row positions.
 * For flat tables, an uninitialized column is sent as the single byte 73. A column already flagged
 * as same-valued skips the full comparison, and a successful comparison sets that flag. Nested
 * columns are always compared in full against the first row's nested record. Each method returns
 * false without writing when the values differ, and the bit-packing hooks of the base class throw.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.ArrayList;

final class CbRfcSerializerSimpleColumn extends CbRfcSerializerColumnBase
{

    CbRfcSerializerSimpleColumn(CbRfcDataCompressionBase compressor, CbRfcTypeWriter typeWriter)
    {
        super(compressor, typeWriter);
    }

    boolean serializeCharColumn(DefaultTable table, int index, byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
    {
        AbstractRecord  actualRec;
        if (! isNestedFlat) {
             if (!table.isInitialized(index)) {
                 // An uninitialized column is sent as the lone byte 73 with no value, and this
                 // counts as success.
                 compressor.compressAndWrite((byte) 73);
                 return true;
             } else if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index)) {
                 return false;
             }
             // Records the equality on the table so that later calls for this column skip the
             // scan.
             table.changeSameValueFlag(index, true);
             table.firstRow();
             // Every row holds the same value, so the table positioned on its first row supplies
             // it.
             actualRec = table;
        } else {
             table.firstRow();
             // The nested check ignores the same-value flag and compares every row against this
             // first-row record.
             actualRec = table.getNestedFieldRecord(indices, false);
             if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec)) 
                 return false;
        }
        compressor.compressAndWrite((byte) 86);
        // A count of 1 means the list has one entry, and no per-row positions are written after
        // the value.
        compressor.compressAndWrite((byte) 1);
        compressor.compressAndWrite(compMode);
        typeWriter.writeCharData(actualRec, index, compMode);
        return true;
    }

    /**
     * Same checks as the char variant. The single value is written as binary data of the given
     * length.
     */
    boolean serializeByteColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
    {
        AbstractRecord  actualRec;
        if (! isNestedFlat) {
             if (!table.isInitialized(index)) {
                 compressor.compressAndWrite((byte) 73);
                 return true;
             } else if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index)) {
                 return false;
             }
             table.changeSameValueFlag(index, true);
             table.firstRow();
             actualRec = table;
        } else {
             table.firstRow();
             actualRec = table.getNestedFieldRecord(indices, false);
             if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec)) 
                 return false;
        }
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) 1);
        compressor.compressAndWrite(compMode);
        typeWriter.writeBinaryData(actualRec, index, length, compMode);
        return true;
    }

    /**
     * Same checks as the char variant. The single value is written as numeric character data of
     * the given length.
     */
    boolean serializeNumColumn(DefaultTable table, int index, byte compMode, int length, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
    {
        AbstractRecord actualRec;
        if (! isNestedFlat) {
             if (!table.isInitialized(index)) {
                 compressor.compressAndWrite((byte) 73);
                 return true;
             } else if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index)) {
                 return false;
             }
             table.changeSameValueFlag(index, true);
             table.firstRow();
             actualRec = table;
        } else {
             table.firstRow();
             actualRec = table.getNestedFieldRecord(indices, false);
             if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec)) 
                 return false;
        }
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) 1);
        compressor.compressAndWrite(compMode);
        typeWriter.writeNumcData(actualRec, index, length, compMode);
        return true;
    }

    /**
     * The first row's string is decoded before writing. In the nested case it also serves as the
     * reference value for the equality check.
     */
    boolean serializeStringColumn(DefaultTable table, int index,  byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
    {
        String value;
        if (! isNestedFlat) {
             if (!table.isInitialized(index)) {
                 compressor.compressAndWrite((byte) 73);
                 return true;
             } else if (!table.isSameValue(index) && !table.equalValuesInStringColumn(index)) {
                 return false;
             }
             table.changeSameValueFlag(index, true);
             table.firstRow();
             value = table.decodeSTRING(index);
        } else {
             table.firstRow();
             AbstractRecord  actualRec = table.getNestedFieldRecord(indices, false);
             value = actualRec.decodeSTRING(index);
             if (!table.equalValuesInStringColumnNested(index, indices, value)) 
                 return false;
        }
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) 1);
        compressor.compressAndWrite(compMode);
        typeWriter.writeStringData(value);
        return true;
    }

    /**
     * Same flow as the string variant, working on byte arrays decoded as XSTRING.
     */
    boolean serializeXStringColumn(DefaultTable table, int index,  byte compMode, boolean isNestedFlat, ArrayList<Integer> indices) throws RfcIoException
    {
        byte[] value;
        if (! isNestedFlat) {
            if (!table.isInitialized(index)) {
                 compressor.compressAndWrite((byte) 73);
                 return true;
            } else if (!table.isSameValue(index) && !table.equalValuesInXStringColumn(index)) {
                   return false;
            }
            table.changeSameValueFlag(index, true);
            table.firstRow();
            value = table.decodeXSTRING(index);
        } else {
             table.firstRow();
             AbstractRecord  actualRec = table.getNestedFieldRecord(indices, false);
             value = actualRec.decodeXSTRING(index);
             if (!table.equalValuesInXStringColumnNested(index, indices, value)) 
                 return false;
        }
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) 1);
        compressor.compressAndWrite(compMode);
        typeWriter.writeXStringData(value);
        return true;
    }

    /**
     * Dates reuse the char path with the fixed mode byte 67.
     */
    boolean serializeDateColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices ) throws RfcIoException {
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    /**
     * Times use the same char path and mode byte as dates.
     */
    boolean serializeTimeColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices ) throws RfcIoException {
        return serializeCharColumn(table, index, (byte) 67, isNestedFlat, indices);
    }

    /**
     * The numDiffValues argument is ignored, and all integer widths share one routine.
     */
    boolean serializeInt1Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices, sendCodepageType);    
    } 

    boolean serializeInt2Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices, sendCodepageType);    
    }

    boolean serializeInt4Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices, sendCodepageType);    
    }

    boolean serializeInt8Column(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues, int sendCodepageType) throws RfcIoException {
        return serializeSimpleIntColumn(table, index, isNestedFlat, indices, sendCodepageType);     
    }

    /**
     * Same equality checks as the char variant, but no caller mode is taken: the fixed mode byte
     * 78 is always written.
     */
    private boolean serializeSimpleIntColumn(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, int sendCodepageType) throws RfcIoException {
        AbstractRecord actualRec;
        if (! isNestedFlat) {
             if (!table.isInitialized(index)) {
                 compressor.compressAndWrite((byte) 73);
                 return true;
             } else if (!table.isSameValue(index) && !table.equalValuesInPrimitiveColumn(index)) {
                 return false;
             }
             table.changeSameValueFlag(index, true);
             table.firstRow();
             actualRec = table;
        } else {
             table.firstRow();
             actualRec = table.getNestedFieldRecord(indices, false);
             if (!table.equalValuesInPrimitiveColumnNested(index, indices, actualRec)) 
                 return false;
        }
        compressor.compressAndWrite((byte) 86);
        compressor.compressAndWrite((byte) 1);
        // The value width comes from the metadata lengths table, with the row chosen by
        // sendCodepageType and the column by the field index.
        int length = actualRec.getMetaData().getLengths()[sendCodepageType][index];
        compressor.compressAndWrite((byte) 78);
        typeWriter.writeNumber(actualRec, index, length);
        return true;  
    }

    /**
     * Nothing in this class writes bit-packed integers, so this hook and the three after it throw
     * CbRfcException if called.
     */
    @Override
    long[] getLongMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        throw new CbRfcException("Wrong call");
    }

    @Override
    int[] getIntMinAndMaxValues(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, short numDiffValues) {
        throw new CbRfcException("Wrong call");
    }

    @Override
    void serializeLongBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
        throw new CbRfcException("Wrong call");
    }

    @Override
    void serializeIntBits(DefaultTable table, int index, boolean isNestedFlat, ArrayList<Integer> indices, long minValue, byte bitCount, short numDiffValues) throws RfcIoException {
        throw new CbRfcException("Wrong call");
    }
}
