/*
 * Defines the CbRfc type codes, one byte each, and the lookups around them. getTypeForValue turns
 * a stored byte back into a constant. getCbRfcTypeFromRfcType turns an RFC parameter type code
 * into a constant, choosing the ...2 variant of character, date, time and numeric types when
 * Unicode is on. getLengthOfCbRfcType gives the fixed size that goes with a type, and
 * typeNeedsLength marks the types whose size must be sent alongside.
 */
package com.sap.conn.rfc.engine.cbrfc.util;

/* Type definition for CbRfc structures
 */
public enum CbRfcType
{
  CBRFC_UNKNOWN         ((byte)0x00), // just to indicate empty type
  CBRFC_INT1            ((byte)0x01),
  CBRFC_INT2            ((byte)0x02),
  CBRFC_INT4            ((byte)0x03),
  CBRFC_INT8            ((byte)0x04),
  CBRFC_CHAR1           ((byte)0x05), // fixed length
  CBRFC_CHAR2           ((byte)0x06),
  CBRFC_NUM1            ((byte)0x07),
  CBRFC_NUM2            ((byte)0x08),
  CBRFC_PBCD            ((byte)0x09), // packed bcd number
  CBRFC_DATE1           ((byte)0x0B),
  CBRFC_DATE2           ((byte)0x0C),
  CBRFC_TIME1           ((byte)0x0D),
  CBRFC_TIME2           ((byte)0x0E),
  CBRFC_BIN_FLOAT64     ((byte)0x13),
  CBRFC_DEC_FLOAT64     ((byte)0x15), 
  CBRFC_DEC_FLOAT128    ((byte)0x16), 
  CBRFC_RAW             ((byte)0x17),
  CBRFC_STRING          ((byte)0x18), // string
  CBRFC_XSTRING         ((byte)0x19), // byte string
  CBRFC_STRUCTURE       ((byte)0x1A), // nested struct 
  CBRFC_TABLE           ((byte)0x1B), // nested table
  CBRFC_STRUCTURE_REF   ((byte)0x1C),
  CBRFC_UTCLONG         ((byte)0x1D); // 64-bit long number

  private byte value;
  
  private CbRfcType(int value)
  {
    this.value = (byte) value;
  }
  
  public byte getValue()
  {
    return value;
  }
  
  /**
   * Scans every constant in turn; a byte that no constant uses, such as 0x0A or 0x10, gives null
   * rather than CBRFC_UNKNOWN, so callers must check for null.
   */
  public static CbRfcType getTypeForValue(byte num)
  {
    for (CbRfcType x : values()) {
      if (x.value == num) {
        return x;
      }
    }
    return null;
  }
  
  // maps an RFC parameter type code to the matching CbRfc type
  public static CbRfcType getCbRfcTypeFromRfcType(byte irfcParamType, boolean isUnicode)
  {
    // Codes not listed fall to CBRFC_UNKNOWN rather than null, and no code yields
    // CBRFC_STRUCTURE_REF; isUnicode only affects codes 0, 1, 3 and 6.
    switch(irfcParamType)
    {     
      case 10: return CBRFC_INT1;
      case 9: 
      case 58: 
      case 59: return CBRFC_INT2;
      case 40: 
      case 52: 
      case 53: return CBRFC_INT8;
      case 8: 
      case 54:
      case 55:
      case 56: 
      case 57: return CBRFC_INT4; 
      case 0: return isUnicode ? CBRFC_CHAR2 : CBRFC_CHAR1;
      case 4: return CBRFC_RAW;
      case 2: return CBRFC_PBCD;
      case 7: return CBRFC_BIN_FLOAT64;
      case 1: return isUnicode ? CBRFC_DATE2 : CBRFC_DATE1;
      case 3: return isUnicode ? CBRFC_TIME2 : CBRFC_TIME1;
      case 6: return isUnicode ? CBRFC_NUM2 : CBRFC_NUM1;
      case 17: return CBRFC_STRUCTURE;
      case 99: return CBRFC_TABLE;
      case 51: return CBRFC_UTCLONG;
      case 23: return CBRFC_DEC_FLOAT64;
      case 24: return CBRFC_DEC_FLOAT128;
      case 29: return CBRFC_STRING;
      case 30: return CBRFC_XSTRING;
      default: return CBRFC_UNKNOWN;
    }
  }

  /**
   * Date and time sizes come only from the partner flag, not from the 1 or 2 variant, so DATE1 and
   * DATE2 both give 16 for a Unicode partner and 8 otherwise. String, table and structure types
   * give BITS_IN_LL, which is 64. Types that hit the default give 0.
   */
  public static short getLengthOfCbRfcType(CbRfcType type, boolean isPartnerUnicode)
  {
    switch(type)
    {
      case CBRFC_INT1: return 1;
      case CBRFC_INT2: return 2;
      case CBRFC_INT4: return 4;
      case CBRFC_INT8: return 8;
      case CBRFC_UTCLONG: return 8;
      case CBRFC_DATE1: 
      case CBRFC_DATE2: return (short) (isPartnerUnicode ? 16 : 8);
      case CBRFC_TIME1: 
      case CBRFC_TIME2: return (short) (isPartnerUnicode ? 12 : 6);
      case CBRFC_BIN_FLOAT64: return 8;
      case CBRFC_DEC_FLOAT64: return 8;
      case CBRFC_DEC_FLOAT128: return 16;
      case CBRFC_STRING: 
      case CBRFC_XSTRING: 
      case CBRFC_STRUCTURE: 
      case CBRFC_TABLE: 
      case CBRFC_STRUCTURE_REF: return CbRfcUtil.BITS_IN_LL;
      default: return 0;
    }
  }
  
  // returns true if type needs length information in addition to the type
  public static boolean typeNeedsLength(CbRfcType cbrfcType)
  {
    // These six types are exactly the ones getLengthOfCbRfcType returns 0 for, apart from
    // CBRFC_UNKNOWN, so their length cannot be derived from the type alone.
    switch(cbrfcType)
    {
      case CBRFC_CHAR1:
      case CBRFC_CHAR2:
      case CBRFC_NUM1:
      case CBRFC_NUM2:
      case CBRFC_PBCD: 
      case CBRFC_RAW: 
        return true;
      default: return false;
    }
  }
}
