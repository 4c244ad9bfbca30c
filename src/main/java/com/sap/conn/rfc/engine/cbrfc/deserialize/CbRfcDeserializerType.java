package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * {@link AbstractRecord} deserialization. This is high level deserialization which works directly with {@link AbstractRecord}.
 */
public final class CbRfcDeserializerType {

    private final CbRfcDecompressionReader decompressorReader;
    private final CbRfcTypeReader typeReader;

    CbRfcDeserializerType(CbRfcDecompressionReader decompressorReader, CbRfcTypeReader typeReader) {
        this.decompressorReader = decompressorReader;
        this.typeReader = typeReader;
    }

    /**
     * Deserialize String value to the record field.
     *
     * @param recordToWrite {@link AbstractRecord}
     * @param fieldPosIndex position of the field in the {@link AbstractRecord}
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeString(AbstractRecord recordToWrite, int fieldPosIndex) throws RfcGetException {
        recordToWrite.encodeSTRING(this.typeReader.readString(), fieldPosIndex);
    }


    /**
     * Deserialize char value to the record field.
     *
     * @param recordToWrite           {@link AbstractRecord}
     * @param fieldPosIndex           position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData      length from outer options metadata
     * @param lengthFromRecordMD length from record metadata
     * @param cm                      compression mode
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeChars(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData, int lengthFromRecordMD, short cm) throws RfcGetException {
        if (cm == 'S') {
            recordToWrite.encodeCHAR(this.typeReader.readString(), fieldPosIndex);
        } else {
            recordToWrite.encodeCHAR(this.typeReader.readChars(lengthFromMetaData, lengthFromRecordMD, cm), fieldPosIndex);
        }
    }


    void skipChars(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        if (cm == 'S') {
            this.typeReader.skipString();
        } else {
            this.typeReader.skipChars(lengthFromSAPMetaData, cm);
        }
    }

    /**
     * Deserialize date value to the record field.
     *
     * @param recordToWrite           {@link AbstractRecord}
     * @param fieldPosIndex           position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData      length from outer options metadata
     * @param lengthFromRecordMD length from field metadata
     * @param cm                      compression mode
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeDate(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData, int lengthFromRecordMD, short cm) throws RfcGetException {
        switch (cm) {
            case 'C':
            case 'N':
            case 'O':
                deserializeChars(recordToWrite, fieldPosIndex, lengthFromMetaData, lengthFromRecordMD, cm);
                break;
            default:
                deserializeNum(recordToWrite, fieldPosIndex, lengthFromMetaData, cm);
                break;
        }
    }


    void skipDate(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        switch (cm) {
            case 'C':
            case 'N':
            case 'O':
                this.typeReader.skipChars(lengthFromSAPMetaData, cm);
                break;
            default:
                this.typeReader.skipNumByte(lengthFromSAPMetaData, cm);
                break;
        }
    }

    /**
     * Deserialize time value to the record field.
     *
     * @param recordToWrite           {@link AbstractRecord}
     * @param fieldPosIndex           position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData      length from outer options metadata
     * @param lengthFromRecordMD length from field metadata
     * @param cm                      compression mode
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeTime(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData, int lengthFromRecordMD, short cm) throws RfcGetException {
        switch (cm) {
            case 'C':
            case 'N':
            case 'O':
                deserializeChars(recordToWrite, fieldPosIndex, lengthFromMetaData, lengthFromRecordMD, cm);
                break;
            default:
                CbRfcBitsReader brIS = new CbRfcBitsReader(this.decompressorReader);
                char[] valueToWrite = this.typeReader.readTime(brIS, 1)[0];
                recordToWrite.encodeCHARS(valueToWrite, fieldPosIndex);
                break;
        }
    }

    void skipTime(int lengthFromSAPMetaData, short cm) throws RfcGetException {

        switch (cm) {
            case 'C':
            case 'N':
            case 'O':
                this.typeReader.skipChars(lengthFromSAPMetaData, cm);
                break;
            default:
                CbRfcBitsReader brIS = new CbRfcBitsReader(this.decompressorReader);
                this.typeReader.skipTime(brIS, 1);
                break;
        }
    }

    /**
     * Deserialize num value to the record field.
     *
     * @param recordToWrite           {@link AbstractRecord}
     * @param fieldPosIndex           position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData      NUM length from metadata
     * @param cm                      compression mode
     * @throws RfcGetException when IO exception occurred
     */

    void deserializeNum(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData, short cm) throws RfcGetException {
        char[] valueToWrite = this.typeReader.readNum(lengthFromMetaData, cm);
        recordToWrite.encodeNUM(valueToWrite, 0, valueToWrite.length, fieldPosIndex);
    }

    /**
     * Deserialize float value to the record field.
     *
     * @param recordToWrite      {@link AbstractRecord}
     * @param fieldPosIndex      position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData length from metadata
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeFloat(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData) throws RfcGetException {
        char[] valueToWrite = this.typeReader.readFloat(lengthFromMetaData);
        recordToWrite.encodeCHARS(valueToWrite, fieldPosIndex);
    }

    /**
     * Deserialize BCD value to the record field.
     *
     * @param recordToWrite      {@link AbstractRecord}
     * @param fieldPosIndex      position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData length from metadata
     * @param cm                 compression mode
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeBCD(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData, short cm) throws RfcGetException {
        byte[] valueToWrite = this.typeReader.readPacked(lengthFromMetaData, cm);
        recordToWrite.encodeBYTE(valueToWrite, fieldPosIndex);
    }

    /**
     * Deserialize RAW value to the record field.
     *
     * @param recordToWrite      {@link AbstractRecord}
     * @param fieldPosIndex      position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData RAW length from metadata
     * @param cm                 compression mode
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeRAW(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData, short cm) throws RfcGetException {
        byte[] valueToWrite = this.typeReader.readRAW(lengthFromMetaData, cm);
        recordToWrite.encodeBYTE(valueToWrite, fieldPosIndex);
    }

    /**
     * Deserialize x_string value to the record field.
     *
     * @param recordToWrite {@link AbstractRecord}
     * @param fieldPosIndex position of the field in the {@link AbstractRecord}
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeXString(AbstractRecord recordToWrite, int fieldPosIndex) throws RfcGetException {
        byte[] valueToWrite = this.typeReader.readXString();
        recordToWrite.encodeXSTRING(valueToWrite, fieldPosIndex);
    }

    /**
     * Deserialize decimal number value to the record field.
     *
     * @param recordToWrite      {@link AbstractRecord}
     * @param fieldPosIndex      position of the field in the {@link AbstractRecord}
     * @param lengthFromMetaData length from metadata
     * @throws RfcGetException when IO exception occurred
     */
    void deserializeDecNumber(AbstractRecord recordToWrite, int fieldPosIndex, int lengthFromMetaData) throws RfcGetException {
        char[] valueToWrite = this.typeReader.readDecNumber(lengthFromMetaData);
        recordToWrite.encodeCHARS(valueToWrite, fieldPosIndex);
    }

}
