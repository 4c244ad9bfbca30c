/*
 * Writes JCo record fields and plain values to the RFC stream through a compressor, one method per
 * ABAP data kind. Each method turns the field into bytes with the shared Converter, optionally
 * trims it, and writes any length or count prefix before the data, so the receiver can size what
 * follows. Fixed-length kinds are written raw. NUMC is packed two digits per byte. Character,
 * string and xstring values may carry length headers, and character and string values switch to
 * UTF-8 when the connection allows it. Output goes only to the compressor, in call order, so
 * callers must serialize fields in the order the receiver reads them.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.Arrays;

public final class CbRfcSerializerType {
  
  private final boolean trace;
  private final boolean shouldSendInUTF8;
  private final Converter converter;
  private final CbRfcDataCompressionBase compressor;

  protected CbRfcSerializerType(RfcIoOpenCntl act_cntl, Converter converter, CbRfcDataCompressionBase compressor) {
    trace = act_cntl.trace;
    // UTF-8 is used only when the connection's pcs is above 1 and its lang does not start with 1,
    // 3, J or M; otherwise bytes come from the converter's own codepage.
    shouldSendInUTF8 = act_cntl.pcs > 1 && !act_cntl.lang.startsWith("1") &&
      !act_cntl.lang.startsWith("3") && !act_cntl.lang.startsWith("J") && !act_cntl.lang.startsWith("M");
    this.converter = converter;
    this.compressor = compressor;
  }
  
  /**
   * Number, BCD and DecFloat fields are all written as exactly length raw bytes with no length
   * prefix, so both sides must agree on the field length.
   */
  protected void serializeNumber(AbstractRecord record, int index, int length) throws RfcIoException {
    byte[] result = new byte[length];
    converter.decodeNumber(record, result, index, 0, length);
    if(trace) {
      Trc.ab_rfctrc("\tserializeNumber " + Arrays.toString(result) + JCoRuntime.CRLF);
    }
    compressor.compressAndWrite(result, 0, length);
  }
  
  protected void serializeBCD(AbstractRecord record, int index, int length) throws RfcIoException {
    byte[] result = new byte[length];
    converter.decodeBinary(record, result, index, 0, length);
    if(trace) {
      Trc.ab_rfctrc("\tserializeBCD " + Arrays.toString(result) + JCoRuntime.CRLF);
    }
    compressor.compressAndWrite(result, 0, length);
  }
  
  protected void serializeDecFloat(AbstractRecord record, int index, int length) throws RfcIoException {
    byte[] result = new byte[length];
    converter.decodeDecNumber(record, result, index, 0, length);
    if(trace) {
      Trc.ab_rfctrc("\tserializeDecFloat " + Arrays.toString(result) + JCoRuntime.CRLF);
    }
    compressor.compressAndWrite(result, 0, length);
  }
  
  protected void serializeBinaryData(AbstractRecord record, int index, int length, byte compMode) throws RfcIoException {
    byte[] result = new byte[length];
    converter.decodeBinary(record, result, index, 0, length);
    int byteLength = length;
    // compression mode 'L': trailing zero bytes are cut off and the length is sent first
    if(compMode == 76) {
      // For example length 4 with bytes [1,2,0,0] gives byteLength 2, so the short 2 is written
      // followed by two bytes; an all-zero field sends length 0 and no data bytes.
      while(byteLength > 0 && result[byteLength - 1] == 0) {
        byteLength--;
      }
      compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteLength));
    }
    if(trace) {
      Trc.ab_rfctrc("\tserializeBinaryData " + Arrays.toString(result) + " length " + byteLength + JCoRuntime.CRLF);
    }
    compressor.compressAndWrite(result, 0, byteLength);
  }
  
  protected void serializeNumcData(AbstractRecord record, int index, int length, byte compMode) throws RfcIoException {
    byte[] tmpValArr = new byte[length];
    converter.decodeChar(record, tmpValArr, index, 0, length);
    int offset = 0;
    // compression mode 'G': leading zero bytes are skipped and the digit count is sent first
    if(compMode == 71) {
      while(offset < tmpValArr.length && tmpValArr[offset] == 0) {
        offset++;
      }
    }
    // One byte per two digits plus one spare covers an odd digit count, since at most
    // length-offset characters are packed.
    byte[] nibbles = new byte[(length - offset) / 2 + 1];
    int digits = 0;
    int j = 0;
    for(int i = offset; i < tmpValArr.length; i++) {
      byte tmp = tmpValArr[i];
      // Allowed non-digit characters map to nibble codes 10 to 15; any other character is skipped
      // and not counted as a digit.
      switch(tmp) {
        case ' ':
          tmp = 10;
          break;
        case '-':
          tmp = 12;
          break;
        case '+':
          tmp = 15;
          break;
        case '.':
          tmp = 14;
          break;
        case ':':
          tmp = 13;
          break;
        case '_':
          tmp = 11;
          break;
        default:
          if(tmp >= '0' && tmp <= '9') {
            tmp -= '0';
            break;
          } else {
            continue;
          }
      }
      digits++;
      // The first digit of each pair lands in the high nibble: for "12", '1' sets nibbles[0] to
      // 0x10, then '2' ORs in 2 giving 0x12 and advances j.
      nibbles[j] |= (tmp << (digits % 2) * 4);
      if(digits % 2 == 0) {
        j++;
      }
    }
    if(compMode == 71) {
      // In mode 'G' the digit count goes out as a single byte ahead of the packed nibbles.
      compressor.compressAndWrite((byte)digits);
    }
    if(trace) {
      Trc.ab_rfctrc("\tserializeNumcData " + Arrays.toString(nibbles) + " digits " + digits + JCoRuntime.CRLF);
    }
    // Only the bytes that hold digits are written: 3 digits give 3/2 + 1 = 2 bytes, with the last
    // low nibble left as zero.
    compressor.compressAndWrite(nibbles, 0, digits / 2 + digits % 2);
  }
  
  protected void serializeCharData(AbstractRecord record, int index, byte compMode) throws RfcIoException {
    serializeCharData(record.decodeCHARARRAY(index), compMode);
  }
  
  protected void serializeCharData(char[] charData, byte compMode) throws RfcIoException {
    byte[] byteData = null;
    // compression mode 'C': trailing blanks are cut off and the length is sent first
    if(compMode == 67) {
      int trimmedLength = getTrimmedLength(charData);
      if(shouldSendInUTF8) {
        // The UTF-8 byte count can exceed trimmedLength for non-ASCII characters, so the prefix
        // carries the byte length with bit 0x8000 set to mark UTF-8.
        byteData = new String(charData, 0, trimmedLength).getBytes(Utf8ByteToCharConverter.UTF_8);
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteData.length | 0x8000));
      } 
      else {
        byteData = converter.decodeCharArray(charData, trimmedLength);
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteData.length));
      }
    }
    else {
      // Without mode 'C' the whole array, trailing blanks included, is sent in the converter's
      // codepage with no length prefix.
      byteData = converter.decodeCharArray(charData, charData.length);
    }
    if(trace) {
      Trc.ab_rfctrc("\tserializeCharData " + Arrays.toString(charData) + " compMode " + compMode + " UTF8 " + shouldSendInUTF8 + " bytes " + Arrays.toString(byteData) + JCoRuntime.CRLF);
    }
    compressor.compressAndWrite(byteData);
  }
  
  /**
   * Returns the length without trailing blanks, for example "AB  " gives 2 and an all-blank or
   * empty array gives 0.
   */
  private static int getTrimmedLength(char[] data) {
    int i = data.length - 1;
    while(i >= 0 && data[i] == ' ') {
      i--;
    }
    return i + 1;
  }
  
  protected void serializeStringData(AbstractRecord record, int index) throws RfcIoException {
    serializeStringData(record.decodeSTRING(index));
  }
  
  protected void serializeStringData(String value) throws RfcIoException {
    
    //null string is sent as length 0
    if(value == null) {
      if(trace) {
        Trc.ab_rfctrc("\tserializeStringData null string " + JCoRuntime.CRLF);
      }
      compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0));
      return;
    }
    
    //String length
    int characterLength = value.length();
    
    //special case - empty string
    if(characterLength == 0) {
      if(trace) {
        Trc.ab_rfctrc("\tserializeStringData empty string " + JCoRuntime.CRLF);
      }
      compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0));
      return;
    }
    
    //serialize the data
    byte[] byteValues = converter.decodeString(value);
    int dataLength = byteValues.length;
    boolean hasSendInUtf8 = false;
    
    // For PCS >= 2 and most languages the string is sent in UTF8
    if(shouldSendInUTF8) {
      //replace the data
      byteValues = value.getBytes(Utf8ByteToCharConverter.UTF_8);
      //thus we reset the length as it is a UTF8 length
      dataLength = byteValues.length;
      hasSendInUtf8 = true;
    }
    
    int currentBytePos = 0;
    boolean isLastBlock = false;
    boolean isFirstBlock = true;
    // Example: 40000 non-UTF-8 bytes give a first block of 16383 bytes with header 0x3FFF followed
    // by the character length, then a block of 23617 bytes with header 23617|0x8000 marking it as
    // the last.
    while(currentBytePos < dataLength) {
      //the first block holds at most 0x3FFF bytes, every following block at most 0x7FFF bytes
      int maskedDataLength;
      int numBytes = isFirstBlock ? 16383 : 32767;
      int bytesToWrite = Math.min(numBytes, dataLength - currentBytePos);
      //original length value
      maskedDataLength = bytesToWrite;
      // Uses numBytes rather than bytesToWrite, which gives the same answer because bytesToWrite
      // equals numBytes whenever more data remains.
      isLastBlock = currentBytePos + numBytes >= dataLength;
      if(isFirstBlock) {
        //First block
        if(hasSendInUtf8) {
          // In the first header 0x8000 flags UTF-8 and 0x4000 flags a single-block string, which
          // is why the first block is capped at 0x3FFF bytes.
          maskedDataLength |= 0x8000;
        }
        if(isLastBlock) {
          maskedDataLength |= 0x4000;
        }
        
        //Write the first length
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(maskedDataLength));
        // The character length follows if the string is sent in UTF8 or split into several blocks
        if(hasSendInUtf8 || !isLastBlock) {
          // Character counts of 0xFFFF or more are sent as the marker 0xFFFF followed by the full
          // count as a 4-byte int.
          if(characterLength >= 0xFFFF) {
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0xFFFF));
            compressor.compressAndWrite(RfcUtilities.intAsByteArray(characterLength));
          } 
          else {
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(characterLength));
          }
        } 
        if(trace) {
          Trc.ab_rfctrc("\tserializeStringData " + Arrays.toString(byteValues) + " currentBytePos " + currentBytePos + " UTF8 " + shouldSendInUTF8 + " bytesToWrite " + bytesToWrite + " maskedDataLength " + maskedDataLength + " characterLength " + characterLength + JCoRuntime.CRLF);
        }
      } 
      else {
        //Following blocks
        if(isLastBlock) {
          // In later headers 0x8000 marks the final block instead of UTF-8, leaving 15 bits for a
          // block of up to 0x7FFF bytes.
          maskedDataLength |= 0x8000;
        }
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray(maskedDataLength));
        if(trace) {
          Trc.ab_rfctrc("\tserializeStringData " + Arrays.toString(byteValues) + " currentBytePos " + currentBytePos + " UTF8 " + shouldSendInUTF8 + " bytesToWrite " + bytesToWrite + " maskedDataLength " + maskedDataLength + " characterLength " + characterLength + JCoRuntime.CRLF);
        }
      }
      
      //Write the data
      compressor.compressAndWrite(byteValues, currentBytePos, bytesToWrite);
      currentBytePos += bytesToWrite;
      isFirstBlock = false;
    }
  }

  
  protected void serializeXStringData(AbstractRecord record, int index) throws RfcIoException {
    serializeXStringData(record.decodeXSTRING(index));
  }
  
  protected void serializeXStringData(byte[] data) throws RfcIoException {
    // A null array is sent like an empty one, as length 0 with no data bytes.
    int numBytes = data == null ? 0 : data.length;
    // The same 0xFFFF escape as for string character counts applies to byte counts of 0xFFFF and
    // above.
    if(numBytes >= 0xFFFF) {
      compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0xFFFF));
      compressor.compressAndWrite(RfcUtilities.intAsByteArray(numBytes));
    } 
    else {
      compressor.compressAndWrite(RfcUtilities.shortAsByteArray(numBytes));
    }
    if(trace) {
      Trc.ab_rfctrc("\tserializeXStringData "+ Arrays.toString(data) + " numBytes " + numBytes + JCoRuntime.CRLF);
    }
    if(data != null) {
      compressor.compressAndWrite(data);
    }
  }

}
