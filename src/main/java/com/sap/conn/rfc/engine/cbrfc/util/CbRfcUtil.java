/*
 * Collects constants of the CbRfc format (segment markers, flag bits, block sizes, compression
 * tags) together with static helpers for it. The helpers pack times and dates into small bit
 * fields and back, count the bits a value range needs, map a flat column index to a path through
 * nested structures, and scan a table column for date or time text outside the accepted digit
 * ranges. Each pack and unpack pair must use the same minValue and field widths. The table scans
 * move the table's current row.
 */
package com.sap.conn.rfc.engine.cbrfc.util;

import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public final class CbRfcUtil 
{
  // Serialization version support
  public static final int JCO_SERIALIZATION_PROTOCOL_MIN_VERSION = 2;
  public static final int JCO_SERIALIZATION_PROTOCOL_VERSION_TO_USE = 3;
  
  /**
   * Same bit as CBRFC_TABLE_FLAG and CBRFC_LAST_CONV_BLOCK_FLAG, so its meaning depends on which
   * field the value is read from.
   */
  public static final int CBRFC_UTF8_FLAG = 0x8000; 
  
  // Bit masks & constants
  public static final int CBRFC_TABLE_FLAG = 0x8000;
  /**
   * The metadata flags use the distinct bits 0x1000, 0x2000, 0x4000 and 0x8000 (table), so they
   * can be OR-ed into one 16-bit value and tested one by one.
   */
  public static final int CBRFC_MD_ALREADY_SENT_FLAG = 0x2000;
  public static final int CBRFC_MD_CONTAINS_TYPE = 0x1000;
  public static final int CBRFC_MD_CONTAINS_NAME = 0x4000;
  /**
   * Matches convertTimeToBits: 5 bits of hours sit above bit 12, then 6 bits of minutes and 6 of
   * seconds, 5 + 6 + 6 = 17.
   */
  public static final byte CBRFC_TIME_BITS_COUNT = 17; // 6 digits
  public static final byte BITS_IN_BYTE = 8;
  public static final byte BITS_IN_LL = BITS_IN_BYTE * 8;
  
    // internal constants
  public static final short CBRFC_BUFFER_SIZE = 0x6D5A;  // 27994 bytes
  public static final int CBRFC_STRING_BLOCK_SIZE = 0xFFFF;  // 65535 bytes
  public static final int CBRFC_XSTRING_BLOCK_SIZE = 0xFFFF;  // 65535 bytes
  public static final int CBRFC_MAX_ROW_COUNT_BLOCK_SIZE = 0xFFFF;  // 65535 bytes
  /**
   * 0x3FFF leaves both flag bits 0x4000 and 0x8000 free, so a first-block length can carry either
   * flag; a length up to 0x7FFF only leaves 0x8000 free.
   */
  public static final int CBRFC_FIRST_CONV_BLOCK_SIZE = 0x3FFF;  // 16383 bytes
  public static final int CBRFC_CONV_BLOCK_SIZE = 0x7FFF; // 32767 bytes
  public static final int CBRFC_LAST_CONV_BLOCK_FLAG = 0x8000;
  public static final int CBRFC_SINGLE_CONV_BLOCK_FLAG = 0x4000;
  
  public static final short RFC_ABAP_NAME_LENGTH = 30;

  // METADATA Serialization / Deserialization related
  public static final byte CBRFC_SEGMENT_BEGIN          = (byte)94;   // ^
  public static final byte CBRFC_LAST_SEGMENT_BEGIN     = (byte)36;   // $
  public static final byte CBRFC_HEADER                 = (byte)72;   // H
    
    // DATAMD ordered specification group
  public static final byte CBRFC_EXECUTE                  = (byte)69;   // E
  public static final byte CBRFC_PARAM_WITH_METADATA      = (byte)81;   // Q
  public static final byte CBRFC_PARAM_DELTA_NO_DATA      = (byte)66;   // B
  public static final byte CBRFC_DATA_MD                  = (byte)68;   // D  
    
    //DATAMD request by name group
  public static final byte CBRFC_PARAM_REQUEST_BY_NAME    = (byte)84;   // T  
  public static final byte CBRFC_COLUMNS_REQUEST_BY_NAME  = (byte)75;   // K
  
  public static final byte CBRFC_TABLE_DELTA            = (byte) 0x41;  // 'A'
  public static final byte CBRFC_TABLE_LINE_DELTA       = (byte) 0x46;  // 'F'

  // compression related constants
  public static final byte CBRFC_COMP_CHAR_SHORT_LIMIT          = 4;
  public static final int  CBRFC_COMP_CHAR_AS_STRING_LIMIT      = CBRFC_FIRST_CONV_BLOCK_SIZE;
  public static final byte CBRFC_COMP_BINARY_LIMIT              = 15;
  public static final byte CBRFC_COMP_INT_ROW_NUMBER_LIMIT      = 21;
  public static final short CBRFC_COMP_VALUE_COMPRESSION_ENTRY_LIMIT = 0xFF;  
  
  public static final byte CBRFC_COMP_RFC_TABLE       = (byte) 0x4B;  // 'K'
  public static final byte CBRFC_COMP_VALUE_COMP      = (byte) 0x56;  // 'V'
  public static final byte CBRFC_COMP_NO_COMP         = (byte) 0x4E;  // 'N'
  public static final byte CBRFC_COMP_INITIAL         = (byte) 0x49;  // 'I'

  public static final byte CBRFC_COMP_NUM             = (byte) 0x4D;  // 'M'
  public static final byte CBRFC_COMP_NUM_LENGTH      = (byte) 0x47;  // 'G'
  
  public static final byte CBRFC_COMP_CHAR            = (byte) 0x4F;  // 'O'
  public static final byte CBRFC_COMP_CHAR_LENGTH     = (byte) 0x43;  // 'C'

  public static final byte CBRFC_COMP_INTEGER         = (byte) 0x32;  // '2'

  public static final byte CBRFC_COMP_TIME            = (byte) 0x48;  // 'H'
  public static final byte CBRFC_COMP_DATE            = (byte) 0x4A;  // 'J'
  
  public static final byte CBRFC_COMP_STRING          = (byte) 0x53;  // 'S'
  public static final byte CBRFC_COMP_XSTRING         = (byte) 0x58;  // 'X'
  public static final byte CBRFC_COMP_BINARY_LENGTH   = (byte) 0x4C;  // 'L'
  public static final byte CBRFC_COMP_PACKED_LENGTH   = (byte) 0x42;  // 'B'


  /* Make sure that no instances of this class are created. */
  private CbRfcUtil()
  {
  } 
  
  /**
   * Reverses convertTimeToBits by adding 48 ('0') to each tens and units digit. Example: 51384 =
   * 12 << 12 | 34 << 6 | 56 gives "123456".
   */
  public static char[] convertBitsToTime(long bits) {
    char[] value = new char[6];
    value[0] = (char) (((bits >> 12) / 10) + 48);
    value[1] = (char) (((bits >> 12) % 10) + 48);
    value[2] = (char) ((((bits >> 6) & 63) / 10) + 48);
    value[3] = (char) ((((bits >> 6) & 63) % 10) + 48);
    value[4] = (char) (((bits & 63) / 10) + 48);
    value[5] = (char) (((bits & 63) % 10) + 48);
    return value;
  }
  
  /**
   * Input shorter than six chars returns 0, the same bits as "000000". Digits are not validated
   * here; containsInvalidTimeChars performs such a check for table columns.
   */
  public static long convertTimeToBits(char[] timeValue) {
    if (timeValue.length < 6) {
      return 0;
    }
    long result;
    result = (timeValue[0] - 48) * 10 + (timeValue[1] - 48);
    result = result << 6 | (timeValue[2] - 48) * 10 + (timeValue[3] - 48);
    result = result << 6 | (timeValue[4] - 48) * 10 + (timeValue[5] - 48);
    return result;
  }
  
  /**
   * Months 13, 14 and 15 fill the whole array with blanks, zeros or nines and ignore year and day.
   * Example with minValue 2000: 12399 = 24 << 9 | 3 << 5 | 15 gives "20240315".
   */
  public static char[] convertBitsToDate(long bits, int minValue) {
    int y = (int) ((bits >> 9) + minValue);
    int m = (int) ((bits >> 5) & 15);
    int d = (int) (bits & 31);
    char[] value = new char[8];
    switch (m) {
      case 13: Arrays.fill(value, ' ');
        break;
      case 14: Arrays.fill(value, '0');
        break;
      case 15: Arrays.fill(value, '9');
        break;
      default:
        value[0] = (char) ((y / 1000) + 48);
        value[1] = (char) (((y / 100) % 10) + 48);
        value[2] = (char) (((y / 10) % 10) + 48);
        value[3] = (char) ((y % 10) + 48);
        value[4] = (char) ((m / 10) + 48);
        value[5] = (char) ((m % 10) + 48);
        value[6] = (char) ((d / 10) + 48);
        value[7] = (char) ((d % 10) + 48);
    }
   
    return value;
  }
  
  /*
   *   Layout: (year - minValue) << 9 | month << 5 | day
   *   day uses the lowest 5 bits, month the next 4 bits, year the rest
   *
   *    SPECIAL TYPE REPRESENTATION (month values above 12):
   *      '        ' -> 1 1010 0000 (month 13)
   *      '00000000' -> 1 1100 0000 (month 14)
   *      '99999999' -> 1 1110 0000 (month 15)
   */
  public static long convertDateToBits(String dateValue, long minValue, byte bitCount) {
    long result = 0;
    // The special values are matched by prefix, so chars after the eighth are ignored; each keeps
    // year offset and day at 0 and holds only the month marker.
    if (dateValue.startsWith("00000000")) {
        result = 0x1C0 | 0x100;
    } else if (dateValue.startsWith("99999999")) {
        result = 0x1E0 | 0x100;
    } else if (dateValue.startsWith("        ")) {
        result = 0x1A0 | 0x100;
    } else {
      // With bitCount 9 or less the year is left out and only month and day are stored, so
      // convertBitsToDate reads a year offset of 0 and returns minValue as the year.
      if (bitCount > 9) {
        result = (dateValue.charAt(0) - 48) * 1000 + (dateValue.charAt(1) - 48) * 100 + (dateValue.charAt(2) - 48) * 10 + (dateValue.charAt(3) - 48);

        result -= minValue;

        result = result << 9;
      }

      result = result | ((dateValue.charAt(4) - 48) * 10 + (dateValue.charAt(5) - 48)) << 5;

      result = result | ((dateValue.charAt(6) - 48) * 10 + (dateValue.charAt(7) - 48));
    }
    return result;
  }
   
  /**
   * Counts the right shifts that reduce count - 1 to zero, giving the bits needed to number count
   * values: 1 gives 0, 2 gives 1, 5 gives 3 (4, 2, 1, 0), and 0 gives 0.
   */
  public static byte getBitCountFromValues(long count) {
    byte bitCount = 0;
    count--;
    while (count > 0) {
      count = count >>> 1;
      bitCount++;
    }
    return bitCount;
  }
  
  // calculates bitcount for a diff in the long range
  public static byte getBitCountOfIntDiff(long minValue, long maxValue) {
    // Returns the bit width of maxValue - minValue: 3 and 10 give 7, which needs 3 bits, and equal
    // values give 0.
    if (minValue > maxValue) {
      throw new CbRfcException("minValue > maxValue at getBitCountOfIntDiff");
    }
    byte bitCount = 0;
    
    long diff = maxValue - minValue;
    // A range above Long.MAX_VALUE wraps negative; for example, min -1 and max Long.MAX_VALUE take
    // the BigInteger path, which gets 2^63 and returns 64.
    if (diff < 0L) {
      // we have overflow possibility here
      return getBitCountOfBigIntDiff(BigInteger.valueOf(minValue), BigInteger.valueOf(maxValue));
    } else {
      while (diff > 0L) {
        diff = diff >>> 1;
        bitCount++;
      }
      
      return bitCount;
    }
  }
  
  private static byte getBitCountOfBigIntDiff(BigInteger minValue, BigInteger maxValue) {
    byte bitCount = 0;
    
    BigInteger diff = maxValue.subtract(minValue);
    while(diff.compareTo(BigInteger.ZERO) > 0) {
      diff = diff.shiftRight(1);
      bitCount ++;
    }
    
    return bitCount;
  }
  
  /**
   * Reads the first four chars as a decimal year without a digit check, so the array must hold at
   * least four chars.
   */
  public static long convertYearToInt8(char[] value) {
    return (value[0] - 48) * 1000 + (value[1] - 48) * 100 + (value[2] - 48) * 10 + (value[3] - 48);
  }
  
  /**
   * Walks the record by leaf fields. A structure whose deep field count is at most the remaining
   * flatIndex is skipped whole; otherwise its index is appended to indices and the walk goes down
   * into it. Every other field uses up one index. The loop stops one field past the target, hence
   * the decrement after it. Example: fields A, S{x, y}, B with flatIndex 2 leave indices [1, 1]
   * and return S.
   */
  public static DefaultRecordMetaData mapFlatToHierarchicalIndex(DefaultRecordMetaData recordMetaData, int flatIndex, ArrayList<Integer> indices) {
    DefaultRecordMetaData currentStruct = recordMetaData;
    int currentDeepFieldCount;
    int currentIndex = 0;
    if(flatIndex >= currentStruct.getDeepFieldsCount()) {
      throw new CbRfcException("Current index is larger than total number of columns in nested type 1 table");
    }
    // indices is reused as the output path, so anything the caller left in it is discarded.
    indices.clear();
    while(flatIndex >= 0) {
      // 17 is the structure type code
      if(currentStruct.getType(currentIndex) == 17) {
        DefaultRecordMetaData temp = (DefaultRecordMetaData)currentStruct.getRecordMetaData(currentIndex);
        currentDeepFieldCount = temp.getDeepFieldsCount();
        if(currentDeepFieldCount <= flatIndex) {
          flatIndex -= currentDeepFieldCount;
          currentIndex++;
        } else {
          // if index is smaller, we found field with current index in current structure
          // if index is same, we found field with index 0 next structure
          indices.add(currentIndex);
          currentStruct = temp;
          currentIndex = 0;
        }
      } else {
        currentIndex++;
        flatIndex--;
      }
    }
    
    currentIndex--;
    indices.add(currentIndex);
    return currentStruct;
  }
  
  /*
   * DATE 
   */
  private static final char[] nullDateArray = {'0', '0', '0', '0', '0', '0', '0', '0'};
  private static final char[] nineDateArray = {'9', '9', '9', '9', '9', '9', '9', '9'};
  private static final char[] emptyDateArray = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
  
  /**
   * Rewinds the table and checks the column in every row. It returns true at the first value that
   * is not all zeros, all nines or all blanks and breaks a per-position rule: four year digits,
   * month 01 to 12, and day tens 0 to 3, where a 3 takes only units 0 or 1. It returns false after
   * the last row.
   */
  public static boolean containsInvalidDateChars(DefaultTable table, boolean isNestedFlat, int actualIndex, ArrayList<Integer> indices) {
    table.firstRow();
    char[] date;
    
    do {
      date = table.getFieldRecord(isNestedFlat, indices, false).decodeCHAR_AS_ARRAY(actualIndex);
      
      if (!Arrays.equals(nullDateArray, date) && !Arrays.equals(nineDateArray, date) && !Arrays.equals(emptyDateArray, date)) {
        for (int i = 0; i < 4; ++i) {
          if (date[i] < '0' || date[i] > '9') {
            return true;
          }
        }
        
        if (date[4] == '0') {
          if (date[5] < '1' || date[5] > '9') {
            return true;
          }
        } else if (date[4] == '1') {
          if (date[5] < '0' || date[5] > '2') {
            return true;
          }
        } else {
          return true;
        }
        
        if (date[6] < '0' || date[6] > '3') {
          return true;
        }
        
        if (date[6] == '3') {
          if (date[7] != '0' && date[7] != '1') {
            return true;
          }
        } else {
          if (date[7] < '0' || date[7] > '9') {
            return true;
          }
        }
      }
      
    } while(table.nextRow());
    
    return false;
  }
  
  /**
   * Scans rows the same way as containsInvalidDateChars, without special patterns. The hour digits
   * must be 0-2 then 0-9, and minutes and seconds take tens 0-5 and units 0-9.
   */
  public static boolean containsInvalidTimeChars(DefaultTable table, boolean isNestedFlat, int actualIndex, ArrayList<Integer> indices) {
    char[] time;
    
    table.firstRow();
    for (;;) {
      time = table.getFieldRecord(isNestedFlat, indices, false).decodeCHAR_AS_ARRAY(actualIndex);
      
      // HH
      if (time[0] < '0' || time[0] > '2') {
        return true;
      }
      
      if (time[1] < '0' || time[1] > '9') {
        return true;
      }
      
      // MM
      if (time[2] < '0' || time[2] > '5') {
        return true;
      }
      
      if (time[3] < '0' || time[3] > '9') {
        return true;
      }
      
      // SS
      if (time[4] < '0' || time[4] > '5') {
        return true;
      }
      
      if (time[5] < '0' || time[5] > '9') {
        return true;
      }
      
      if (!table.nextRow()) {
        break;
      }
    }
    
    return false;
  }
}
