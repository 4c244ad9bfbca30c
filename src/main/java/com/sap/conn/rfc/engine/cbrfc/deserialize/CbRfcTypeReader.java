/*
 * Reads typed field values from the decompressed connection stream: names, strings, character
 * fields, packed-digit NUM values, floats, decimal numbers, byte strings, RAW and packed data, and
 * bit-packed dates and times. Each read method has a skip counterpart that consumes exactly the
 * same bytes without building a value, which keeps the stream position aligned when a field is not
 * wanted. All input goes through the one shared decompression reader, and the compression mode
 * character passed in chooses between a length-prefixed and a fixed-length layout. Byte lengths
 * from metadata are divided by act_cntl.pcs to get character or digit counts.
 */
package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcBitsReader;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.nio.charset.StandardCharsets;

/**
 * Deserialize low level binary data from the connection stream.
 */

public final class CbRfcTypeReader {

    /**
     * Lookup from a 4-bit nibble (0..15) to the output byte, used by readNumByte; for example
     * nibble 0x3 gives '3' and nibble 0xD gives ':'.
     */
    private static final byte[] NUMBERS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '_', '-', ':', '.', '+'};

    private final RfcIoOpenCntl act_cntl;

    private final Converter converter;
    /**
     * Every read and skip in this class consumes from this reader, so callers must invoke them in
     * the order the fields appear in the stream.
     */
    private final CbRfcDecompressionReader decompressorReader;


    CbRfcTypeReader(RfcIoOpenCntl act_cntl, Converter converter, CbRfcDecompressionReader decompressorReader) {
        this.act_cntl = act_cntl;
        this.converter = converter;
        this.decompressorReader = decompressorReader;
    }

    /**
     * The length is one unsigned byte, but the value 0xFF is an escape meaning a two-byte unsigned
     * length follows, so names of 255 bytes or more are possible; the bytes are then decoded as
     * UTF-8.
     */
    public String readName() throws RfcGetException {
        int nameLength = decompressorReader.readUnsignedByte();
        if (nameLength == 0xFF) {
            nameLength = decompressorReader.readUnsignedShort();
        }

        byte[] data = new byte[nameLength];
        decompressorReader.readBytes(data, 0, nameLength);
        return new String(data, StandardCharsets.UTF_8);
    }

    public void skipName() throws RfcGetException {
        int nameLength = decompressorReader.readUnsignedByte();
        if (nameLength == 0xFF) {
            nameLength = decompressorReader.readUnsignedShort();
        }
        decompressorReader.skipBytes(nameLength);
    }

    /**
     * Method to read a String from the stream
     *
     * @return String from the server
     * @throws RfcGetException error occurred during reading
     */
    String readString() throws RfcGetException {
        // The 16-bit header holds flags and a length: 0x8000 marks UTF-8, 0x4000 marks the last
        // block, and the low 14 bits give the first fragment's byte count. For example, 0x4006 is
        // a non-UTF-8 last block of 6 bytes with no extra length field, while 0xC006 is UTF-8 and
        // is followed by a two-byte original length (and a four-byte one if that reads 0xFFFF).
        int dataLength = this.decompressorReader.readUnsignedShort();
        if (dataLength == 0) {
            return "";
        }
        /* Remember length indicator here */
        boolean sentInUtf8 = (dataLength & 0x8000) != 0;   // bit 0 is: sent in UTF-8
        boolean lastBlock = (dataLength & 0x4000) != 0; // bit 1 is: last block
        dataLength &= 0x3FFF;
        // origLength is only used to size the StringBuilder, capped at 65535, so a wrong value
        // affects capacity, not the result.
        long origLength = dataLength / act_cntl.pcs;

        if (sentInUtf8 || !lastBlock) {
            origLength = this.decompressorReader.readUnsignedShort();
            if (origLength == 0xFFFFL) {
                origLength = this.decompressorReader.readUnsignedInt(); // read the real length
            }
        }

        // One buffer is reused for every fragment; a fragment never exceeds 65535 bytes, so it
        // always fits.
        byte[] tempBuffer = new byte[65535];
        StringBuilder sb = new StringBuilder((int) Math.min(origLength, 65535L));
        while (dataLength > 0) {
            int bytesToRead = Math.min(dataLength, 65535);
            this.decompressorReader.readBytes(tempBuffer, 0, bytesToRead);
            if (sentInUtf8) {
                sb.append(new String(tempBuffer, 0, bytesToRead, StandardCharsets.UTF_8));
            } else {
                sb.append(this.converter.encodeCharArr(tempBuffer, 0, bytesToRead));
            }
            // Continuation headers use 0x8000 as the last-block flag instead of 0x4000 and carry
            // no UTF-8 flag, so the encoding chosen by the first header applies to every fragment;
            // a continuation length of 0 also ends the loop.
            if (lastBlock) {
                break;
            } else {
                dataLength = this.decompressorReader.readUnsignedShort(); // read the following fragments
                lastBlock = (dataLength & 0x8000) != 0;
                if (lastBlock) {
                    dataLength = dataLength ^ 0x8000; // unset last block bit
                }
            }
        }
        return sb.toString();
    }

    /**
     * Mirrors readString's header handling so the same number of bytes is consumed; the original
     * length word is read and discarded, and its four-byte extension is skipped when it equals
     * 0xFFFF.
     */
    void skipString() throws RfcGetException {
        int dataLength = this.decompressorReader.readUnsignedShort();
        if (dataLength == 0) {
            return;
        }
        boolean sentInUtf8 = (dataLength & 0x8000) != 0;   // bit 0 is: sent in UTF-8
        boolean lastBlock = (dataLength & 0x4000) != 0; // bit 1 is: last block
        dataLength = dataLength & 0x3FFF;
        if ((sentInUtf8 || !lastBlock) && this.decompressorReader.readUnsignedShort() == 0xFFFFL) {
            this.decompressorReader.skipBytes(4);// skip the real length
        }

        while (dataLength > 0) {
            int bytesToRead = Math.min(dataLength, 65535);
            this.decompressorReader.skipBytes(bytesToRead);
            if (lastBlock) {
                break;
            } else {
                dataLength = this.decompressorReader.readUnsignedShort(); // read the following fragments
                lastBlock = (dataLength & 0x8000) != 0;
                if (lastBlock) {
                    dataLength = dataLength ^ 0x8000; // unset last block bit
                }
            }
        }
    }

    /**
     * In mode 'C' a two-byte prefix gives the byte count with UTF-8 flagged in 0x8000, and a count
     * of 0 returns an empty string without reading further; other modes read exactly
     * lengthFromSAPMetaData bytes. On the non-UTF-8 path, all bytes are consumed but only the
     * first min(lengthToRead, lengthFromRecordMetaData) are converted, e.g. 10 read with record
     * length 8 converts 8.
     */
    String readChars(int lengthFromSAPMetaData, int lengthFromRecordMetaData, short cm) throws RfcGetException {
        boolean sentInUTF8 = false;
        int lengthToRead = lengthFromSAPMetaData;
        if (cm == 'C') {
            int dataLength = this.decompressorReader.readUnsignedShort();
            sentInUTF8 = (dataLength & 0x8000) != 0;
            if (sentInUTF8) { // remove UTF-8-bit
                dataLength = dataLength ^ 0x8000;
            }
            if (dataLength == 0) {
                return "";
            }
            lengthToRead = dataLength;
        }

        byte[] tmpBuffer = new byte[lengthToRead];
        decompressorReader.readBytes(tmpBuffer, 0, lengthToRead);
        if (sentInUTF8) {
            return new String(tmpBuffer, StandardCharsets.UTF_8);
        } else {
            return new String(this.converter.encodeCharArr(tmpBuffer, 0, Math.min(lengthToRead, lengthFromRecordMetaData)));
        }

    }

    /**
     * Consumes the same bytes as readChars with the same mode, including the optional two-byte
     * prefix in mode 'C'.
     */
    void skipChars(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        int lengthToRead = lengthFromSAPMetaData;
        if (cm == 'C') {
            int dataLength = this.decompressorReader.readUnsignedShort();
            boolean sentInUTF8 = (dataLength & 0x8000) != 0;
            if (sentInUTF8) { // remove UTF-8-bit
                dataLength = dataLength ^ 0x8000;
            }
            if (dataLength == 0) {
                return;
            }
            lengthToRead = dataLength;
        }
        this.decompressorReader.skipBytes(lengthToRead);
    }

    /**
     * The result has lengthFromSAPMetaData / pcs characters and is filled from the
     * two-bytes-per-digit buffer built by readNumByte.
     */
    char[] readNum(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        byte[] value = readNumByte(lengthFromSAPMetaData, cm);
        char[] temp_data = new char[lengthFromSAPMetaData / this.act_cntl.pcs];
        Converter.convertBytesToChars(value, temp_data, true);
        return temp_data;
    }

    /**
     * Digits are packed two per byte, so the byte count rounds up: 5 digits read 3 bytes. The
     * output holds two bytes per digit with each digit at an odd index; for bytes 0x12 0x34 0x50
     * and 5 digits, indices 1,3,5,7,9 get '1' to '5', and the last low nibble is dropped because j
     * reaches 11, past the length of 10.
     */
    private byte[] readNumByte(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        int outDigitsCount = lengthFromSAPMetaData;
        if (cm == 'G') { //if compressed mode - digit count is read from the stream
            outDigitsCount = this.decompressorReader.readUnsignedByte();
        } else {
            outDigitsCount = outDigitsCount / this.act_cntl.pcs;
        }

        int numBytesToRead = (outDigitsCount) / 2 + outDigitsCount % 2;
        byte[] nibbleBuffer = new byte[numBytesToRead];
        this.decompressorReader.readBytes(nibbleBuffer, 0, numBytesToRead);

        // This check comes after the nibble bytes are read, so the stream has already advanced
        // past this value.
        if (lengthFromSAPMetaData < outDigitsCount) {
            Trc.ab_rfctrc("Deserialization at encodeNum failed, length from meta data " + lengthFromSAPMetaData + " is less than " + outDigitsCount);
            return null;
        }
        outDigitsCount *= 2;
        byte[] valueBuffer = new byte[outDigitsCount];
        int currentNumByteValue;
        for (int i = 0, j = 1; i < numBytesToRead && j < outDigitsCount; i++, j += 2) {

            currentNumByteValue = nibbleBuffer[i]; // get current byte
            valueBuffer[j] = NUMBERS[(currentNumByteValue & 0xF0) >>> 4]; // set high nibble into j-index in byte array
            //move on for one nibble more and check the boundary again
            j += 2;
            if (j < outDigitsCount) {
                valueBuffer[j] = NUMBERS[currentNumByteValue & 0xF]; // set low nibble into j-index in byte array
            }
        }
        return valueBuffer;
    }

    /**
     * Skips the same rounded-up byte count that readNumByte reads, including the one-byte digit
     * count in mode 'G'.
     */
    void skipNumByte(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        int outDigitsCount = lengthFromSAPMetaData;
        if (cm == 'G') { //if compressed mode - digit count is read from the stream
            outDigitsCount = this.decompressorReader.readUnsignedByte();
        } else {
            outDigitsCount = outDigitsCount / this.act_cntl.pcs;
        }
        this.decompressorReader.skipBytes(outDigitsCount / 2 + outDigitsCount % 2);
    }

    /**
     * Floats use a fixed byte length from metadata and have no compression mode.
     */
    char[] readFloat(int lengthFromSAPMetaData) throws RfcGetException {
        byte[] data = new byte[lengthFromSAPMetaData];
        this.decompressorReader.readBytes(data, 0, lengthFromSAPMetaData);
        return this.converter.getEncodedNumber(data, lengthFromSAPMetaData);
    }

    /**
     * A two-byte length of 0 returns the shared empty array; 0xFFFF is an escape to a four-byte
     * length that toLength checks before allocating.
     */
    byte[] readXString() throws RfcGetException {
        int dataLength = this.decompressorReader.readUnsignedShort();
        if (dataLength == 0) {
            return JCoRuntime.EMPTY_BYTE_ARRAY;
        } else if (dataLength == 0xFFFFL) {
            dataLength = toLength(this.decompressorReader.readUnsignedInt(), "readXString");
        }

        byte[] data = new byte[dataLength];
        this.decompressorReader.readBytes(data, 0, dataLength);
        return data;
    }

    void skipXString() throws RfcGetException {
        int dataLength = this.decompressorReader.readUnsignedShort();
        if (dataLength == 0) {
            return;
        } else if (dataLength == 0xFFFFL) {
            dataLength = toLength(this.decompressorReader.readUnsignedInt(), "skipXString");
        }
        this.decompressorReader.skipBytes(dataLength);
    }

    /**
     * Rejects lengths outside the int range, e.g. 2147483648 throws CbRfcException instead of
     * becoming negative in the cast.
     */
    private static int toLength(long length, String operation) throws RfcGetException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new CbRfcException(operation + ": invalid length " + length);
        }
        return (int) length;
    }

    char[] readDecNumber(int lengthFromSAPMetaData) throws RfcGetException {
        byte[] data = new byte[lengthFromSAPMetaData];
        this.decompressorReader.readBytes(data, 0, lengthFromSAPMetaData);
        return this.converter.getEncodedDecNumber(data, lengthFromSAPMetaData);
    }

    /**
     * RAW data is accepted only in mode 'L', where the decompression reader decodes it; any other
     * mode throws.
     */
    byte[] readRAW(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        if (cm == 'L') {
            return this.decompressorReader.readBinaryCompressed(lengthFromSAPMetaData);
        } else {
            throw new CbRfcException("readRAW: wrong comp mode " + cm);
        }
    }

    void skipRAW(short cm) throws RfcGetException {
        if (cm == 'L') {
            this.decompressorReader.skipBinaryCompressed();
        } else {
            throw new CbRfcException("skipRAW: wrong comp mode " + cm);
        }
    }

    /**
     * A two-byte minimum value and a one-byte bit width are read once and shared by all rows; each
     * row then takes bitCount bits from bitsReader, converted relative to minValue.
     */
    char[][] readDate(CbRfcBitsReader bitsReader, int rowCount) throws RfcGetException {
        char[][] values = new char[rowCount][];
        final int minValue = this.decompressorReader.readUnsignedShort();
        final short bitCount = this.decompressorReader.readUnsignedByte();
        for (int currentRowIndex = 0; currentRowIndex < rowCount; currentRowIndex++) {
            values[currentRowIndex] = CbRfcUtil.convertBitsToDate(bitsReader.readLongLongBits(bitCount), minValue);
        }

        return values;
    }

    /**
     * The two-byte minimum is skipped unread, but the bit width is still needed to know how many
     * bits to skip per row.
     */
    void skipDate(CbRfcBitsReader bitsReader, int rowCount) throws RfcGetException {
        this.decompressorReader.skipBytes(2);
        final short bitCount = this.decompressorReader.readUnsignedByte();
        bitsReader.skipLongLongBits(bitCount, rowCount);
    }

    /**
     * Times carry no header: each row always takes a fixed 17 bits from bitsReader.
     */
    char[][] readTime(CbRfcBitsReader bitsReader, int rowCount) throws RfcGetException {
        char[][] values = new char[rowCount][];

        for (int currentRowIndex = 0; currentRowIndex < rowCount; currentRowIndex++) {
            values[currentRowIndex] = CbRfcUtil.convertBitsToTime(bitsReader.readLongLongBits((short) 17));
        }

        return values;
    }

    void skipTime(CbRfcBitsReader bitsReader, int rowCount) throws RfcGetException {
        bitsReader.skipLongLongBits((short) 17, rowCount);
    }


    /**
     * Packed values are accepted only in mode 'B'; any other mode throws.
     */
    byte[] readPacked(int lengthFromSAPMetaData, short cm) throws RfcGetException {
        if (cm == 'B') {
            return this.decompressorReader.readPacked(lengthFromSAPMetaData);
        } else {
            throw new CbRfcException("readPacked: wrong comp mode " + cm);
        }
    }

    void skipPacked(short cm) throws RfcGetException {
        if (cm == 'B') {
            this.decompressorReader.skipPacked();
        } else {
            throw new CbRfcException("skipPacked: wrong comp mode " + cm);
        }
    }

}
