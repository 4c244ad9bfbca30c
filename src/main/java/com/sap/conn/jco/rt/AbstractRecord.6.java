/*
 * Holds one record of typed fields in a flat char buffer and turns Java values into each field's
 * stored form. The setValue overloads map a field name to an index through metaData, run the row
 * and index checks, choose an encoder by the field's type code, write into the buffer and then
 * mark the field edited. Every encoder finds the field's start and width in metaData.boffset and
 * metaData.blength. It writes into data, or into tableDataRows[row] when recType is 4, so row must
 * point at the intended row before any call. isInitialized reads per-field flags and, for nested
 * structure or table fields, asks the nested record.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.StringUtil;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Date;

/**
 * Base for records whose fields are addressed by index into metaData; every write lands in the
 * buffer chosen by recType and row.
 */
public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable
{
  //-- Attributes -------------------------------------------------------------

  // Instance data
  protected byte            recType    = 1;  // 4 = row, whose data lives in tableDataRows[row]
  /**
   * Describes each field by index: name, type code, char offset and width, and decimals. Setters
   * and encoders index its arrays with the same field index, so an index should pass
   * metaData.checkIndex first.
   */
  protected AbstractMetaData metaData   = null;
  /**
   * Buffer used when recType is not 4; each field occupies blength[index] chars starting at
   * boffset[index].
   */
  protected char[]          data       = JCoRuntime.EMPTY_CHAR_ARRAY;
  /**
   * One char buffer per row, used instead of data when recType is 4.
   */
  protected char[][]        tableDataRows = (char[][]) null;
  /**
   * One entry per field, read by isInitialized with mask 1.
   */
  protected byte[]          flags        = JCoRuntime.EMPTY_BYTE_ARRAY; // Per-field flags, bit 1 set means not initialized
  /**
   * When recType is 4 this must be a valid index into tableDataRows, or every encoder fails with
   * an array index error.
   */
  protected int             row        = 0;        // The current row

  /**
   * Dispatches on the runtime class, and the first match wins. null takes the String branch
   * because that test comes first. Short is widened to int and Float to double, so those values
   * follow the int and double overloads. An object that is both a JCoStructure and a JCoTable goes
   * to the structure overload because that test is earlier.
   */
  public void setValue(int index, Object value)
  {
   if(value == null || value instanceof String) {
      setValue(index, (String)value);
    }
    else if(value instanceof Integer) {
      setValue(index, ((Integer)value).intValue());
    }
    else if(value instanceof Long) {
      setValue(index, ((Long)value).longValue());
    }
    else if(value instanceof Short) {
      setValue(index, ((Short)value).intValue());
    }
    else if(value instanceof Double) {
      setValue(index, ((Double)value).doubleValue());
    }
    else if(value instanceof Float) {
      setValue(index, ((Float)value).doubleValue());
    }
    else if(value instanceof BigDecimal) {
      setValue(index, (BigDecimal)value);
    }
    else if(value instanceof BigInteger) {
      setValue(index, (BigInteger)value);
    }
    else if(value instanceof byte[]) {
      setValue(index, (byte[])value);
    }
    else if(value instanceof char[]) {
      setValue(index, (char[])value);
    }
    else if(value instanceof Date) {
      setValue(index, (Date)value);
    }
    else if(value instanceof JCoStructure) {
      setValue(index, (JCoStructure)value);
    }
    else if(value instanceof JCoTable) {
      setValue(index, (JCoTable)value);
    }
    else if(value instanceof JCoAbapObject) {
      setValue(index, (JCoAbapObject)value);
    }
    else {
      // For an unsupported class the row and index checks run first, so a bad row or index is
      // reported ahead of the conversion error. value cannot be null here because null took the
      // first branch.
      checkRowCapacity();
      metaData.checkIndex(index);
      throw createConversionException(index, value.getClass().getName(), null);
    }
  }

  /**
   * Takes an abap object only for a field with type code 16, and only if it is a
   * DefaultAbapObject. It then requires the field's declared class name to appear among the
   * object's parent classes or implemented interfaces. Example: a field declared with class name X
   * accepts an object whose parentClasses list contains X. Otherwise the interface list is
   * searched, and if both searches fail a ConversionException names both types.
   */
  public void setValue(int index, JCoAbapObject abapObject){
    checkRowCapacity();
    metaData.checkIndex(index);
    if(metaData.type[index]!=16) {
      throw createConversionException(index, JCoAbapObject.class.getName(), abapObject.getMetaData().getName());
    }

    if (!(abapObject instanceof DefaultAbapObject)) {
      throw new IllegalArgumentException("Only ABAP objects created by JCo are allowed");
    }

    boolean                assignable                = false;
    // The comparison uses exact String.equals on names, so the declared name must match an entry
    // character for character.
    String                  childMetaDataClifName     = (metaData.getClassMetaData(index)).getName();
    DefaultAbapObject defaultAbapObject   = (DefaultAbapObject)abapObject;
    DefaultClassMetaData defaultAbapObjectMetaData = (DefaultClassMetaData)defaultAbapObject.metaData;

    for (int i=0; i<defaultAbapObjectMetaData.parentClasses.size();i++) {
      if (childMetaDataClifName.equals(defaultAbapObjectMetaData.parentClasses.get(i))) {
        assignable = true;
        break;
      }
    }
    
    if (!assignable) { // not found as parent class, check interfaces
      for (int i=0; i<defaultAbapObjectMetaData.implementedInterfaces.size();i++) {
        if (childMetaDataClifName.equals(defaultAbapObjectMetaData.implementedInterfaces.get(i))) {
          assignable = true;
          break;
        }
      }
      
    }

    if (assignable) {
      // The buffer is written and the field marked edited only after the type check passes, so a
      // rejected object leaves the field as it was.
      encodeABAPOBJECT(defaultAbapObject, index);
      setEdited(index);
      return;
    }
    else {
      throw new ConversionException(new StringBuilder(200).append("Cannot assign an AbapObject instance of type ").append(defaultAbapObjectMetaData.getName()).append(" to field ").append(metaData.name[index]).append(" allowing type ").append(childMetaDataClifName).toString());
    }
  }

  /**
   * Sets the string representation of the value in the specified field.
   * @param name   the field name
   * @param value  the string to be stored in the field
   */
  public void setValue(String name, String value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the character array in the specified field. The array is copied into the 
   * structure record.
   * 
   * @param name    the field name
   * @param value   the char array to be copied to the specified field.
   */
  public void setValue(String name, char[] value)
  {
    // A null array is passed on with length 0 instead of being dereferenced here; the index
    // overload decides what a null array means.
    setValue(metaData.indexOf(name), value, 0, (value != null ? value.length : 0));
  }
  
  public void setValue(String name, char[] value, int from, int length)
  {
    setValue(metaData.indexOf(name), value, from, length);
  }

  /**
   * Sets the char value to the specified field.
   * 
   * @param name    the field name
   * @param value   the char value
   */
  public void setValue(String name, char value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the short value to the specified field.
   * 
   * @param name    the field name
   * @param value   the short value
   */
  public void setValue(String name, short value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the int value to the specified field.
   * 
   * @param name    the field name
   * @param value   the int value
   */
  public void setValue(String name, int value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the long value to the specified field.
   * 
   * @param name    the field name
   * @param value   the long value
   */
  public void setValue(String name, long value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the double value to the specified field.
   * 
   * @param name    the field name
   * @param value   the double value
   */
  public void setValue(String name, double value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the float value to the specified field.
   * 
   * @param index   the field index (starting with 0)
   * @param value   the float value
   */
  public void setValue(int index, float value)
  {
    // Floats are widened to double, so they share the double path and its conversion rules.
    setValue(index, (double)value);
  }

  /**
   * Sets the float value to the specified field.
   * 
   * @param name    the field name
   * @param value   the float value
   */
  public void setValue(String name, float value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the string representation of a <tt>BigDecimal</tt> value in the specified field.
   * 
   * @param name    the field name
   * @param value   the <tt>BigDecimal</tt> value
   */
  public void setValue(String name, BigDecimal value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the string representation of a {@link java.math.BigInteger}
   * value in the specified field.
   * 
   * @param name    the field name
   * @param value   the big integer value
   */
  public void setValue(String name, BigInteger value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the value of a byte field.
   * 
   * @param index   the field index (of a byte type field)
   * @param value   the byte value
   */
  public void setValue(int index, byte value)
  {
    // The row and index checks run before metaData.type is read, so the switch never indexes past
    // the field arrays.
    checkRowCapacity();
    metaData.checkIndex(index);
    // Type codes not listed here fall to default and throw a conversion exception that names byte.
    // setEdited runs only when an encoder returns without throwing.
    switch ((int) metaData.type[index]) {
      case 0:
        // For code 0 the field must be one unit long as measured by getUnicodeByteLength. The byte
        // is then stored as a single char with space padding. The cast sign-extends, so (byte)-1
        // becomes the char 0xFFFF.
        if(metaData.getUnicodeByteLength(index) > 1) {
          throw new ConversionException(
            new StringBuilder(150).append("Cannot convert a single byte value into a type ").append(AbstractMetaData.getJCOTypeString(0))
                        .append(" array for field ").append(metaData.name[index]).append(" in record ")
                        .append(metaData.recName).toString());
        }
        encodeCHAR((char)value, index);
        break;
      case 2:
        // The byte's decimal text goes through encodeBCD, so -5 becomes "-5" and the field's digit
        // and decimal limits apply.
        encodeBCD(Byte.toString(value), index);
        break;
      case 4:
        // Code 4 is measured with getByteLength rather than getUnicodeByteLength; only a one-unit
        // field can take a single byte.
        if(metaData.getByteLength(index) > 1) {
          throw new ConversionException(
            new StringBuilder(150).append("Cannot convert a single byte value into a type ").append(AbstractMetaData.getJCOTypeString(4))
                        .append(" array for field ").append(metaData.name[index]).append(" in record ")
                        .append(metaData.recName).toString());
        }
        byte[] barr = {value};
        encodeBYTE(barr, index);
        break;
      case 6:
        // Negative bytes are rejected here, so the message carries the original byte rather than
        // the long that encodeNUM would report.
        if(value < 0) {
          throw createConversionException(index, "byte", Byte.toString(value));
        }
        encodeNUM(value, index);
        break;
      case 9:
      case 10:
        // encodeINT applies the range for each code, so for code 10 a negative byte is rejected
        // there.
        encodeINT(value, index);
        break;
      case 23:
        // Codes 23 and 24 both build the BigDecimal with DECIMAL64 precision, which represents any
        // byte value exactly.
        encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
        break;
      case 24:
        encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
        break;
      case 29:
        char[] carr = {(char)value};
        encodeSTRING(new String(carr), index);
        break;
      case 30:
        byte[] barray = {value};
        encodeXSTRING(barray, index);
        break;
      default:
        throw createConversionException(index, "byte", null);
    }
    setEdited(index);
  }

  /**
   * Sets the value of a byte field.
   * 
   * @param name   the field name (of a byte type field)
   * @param value  the byte value
   */
  public void setValue(String name, byte value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the value of a byte array field.
   * 
   * @param name   the field name (of a byte array type field)
   * @param value  the byte array value
   */
  public void setValue(String name, byte[] value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the value of a date field.
   * 
   * @param name   the field name (of a date field)
   * @param value  the <tt>java.util.Date</tt> value
   */
  public void setValue(String name, Date value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets a structure record to the specified field. The structure record is copied into 
   * the field. 
   * 
   * @param name     the field name (of a structure field)
   * @param value    the structure record
   */
  public void setValue(String name, JCoStructure value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets a table record to the specified field. The table record is copied into 
   * the field. 
   * 
   * @param name     the field name (of a table field)
   * @param value    the table record
   */
  public void setValue(String name, JCoTable value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets an object to the specified field. The object is converted to its appropriate 
   * representation for the field.
   * 
   * @param name   the field name
   * @param value  the object to be stored to the field
   */
  public void setValue(String name, Object value)
  {
    setValue(metaData.indexOf(name), value);
  }
  
  public void setValue(String name, JCoAbapObject abapObject){
    setValue(metaData.indexOf(name), abapObject);
  }

  /**
   * Returns an indicator if a value was set for a field.
   * 
   * @param index  the field index (starting with 0).
   * @return true, if a value was set for the field, false otherwise.
   */
  public boolean isInitialized(int index)
  {
    metaData.checkIndex(index);
    // A cleared flag bit is taken as proof of initialization without any further check.
    boolean initialized = (flags[index] & 1) == 0; // a set bit means not initialized
    // Only fields still flagged as not initialized, with code 17 (decoded as a structure) or 99
    // (decoded as a table), get the deeper check. Every other field returns the flag directly.
    if (!initialized &&
        (metaData.type[index] == 17 ||
            metaData.type[index] == 99
            )) {
      switch (metaData.type[index])
      {
        case 17:
          {
            // A nested structure counts as initialized as soon as any one of its fields does. The
            // first hit is recorded with setInitialized before returning true. If no field is
            // initialized the flag is left untouched and false is returned.
            AbstractRecord struct = decodeSTRUCTURE(index);
            int numFields = struct.getFieldCount();
            for(int i=0; i<numFields; i++) {
              if (struct.isInitialized(i)) {
                setInitialized(index);
                return true;
              }
            }
            return false;
          }
        case 99:
          {
            // The table is checked field by field through this same method, so nested structure or
            // table fields inside it recurse the same way.
            AbstractRecord table = decodeTABLE(index);
            int numFields = table.getFieldCount();
            for(int i=0; i<numFields; i++) {
              if (table.isInitialized(i)) {
                setInitialized(index);
                return true;
              }
            }
            return false;
          }
        default:
          return true;
      }
    } else {
      return initialized;
    }
  }

  /**
   * Returns an indicator if a value was set for a field.
   * 
   * @param name   the field name
   * @return true, if a value was set for the field, false otherwise.
   */
  public boolean isInitialized(String name)
  {
    return isInitialized(metaData.indexOf(name));
  }

  /**
   * A null value is written as an empty string, which here makes the whole field spaces. Longer
   * input is cut to blength chars and shorter input is right-padded with spaces. Example: with
   * blength 5, "ab" gives "ab   " and "abcdefg" gives "abcde".
   */
  public final void encodeCHAR(String value, int index)
  {
    if(value == null) {
      value = "";
    }
    // This choice of target buffer is repeated in every encoder: recType 4 sends writes to the
    // current row.
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int iend = ioffset + ilength;
    
    ilength = Math.min(value.length(), ilength);
    value.getChars(0, ilength, temp_data, ioffset);
    // Fill white spaces
    ioffset += ilength;
    while(ioffset < iend) {
      temp_data[ioffset++] = ' ';
    }
  }

  /**
   * Assumes blength is at least 1. The char goes to the first position and the remaining blength -
   * 1 positions become spaces.
   */
  protected final void encodeCHAR(char value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int iend = ioffset + ilength;
    temp_data[ioffset] = value;

    // Fill white spaces
    ioffset++;
    while(ioffset < iend) {
      temp_data[ioffset++] = ' ';
    }
  }

  /**
   * value must not be null, because its length is read here.
   */
  public final void encodeCHARS(char[] value, int index)
  {
    encodeCHARS(value, 0, value.length, index);
  }

  /**
   * Copies min(length, blength) chars starting at from. That range must lie inside value, or
   * System.arraycopy throws IndexOutOfBoundsException.
   */
  public final void encodeCHARS(char[] value, int from, int length, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int iend = ioffset + ilength;
    ilength = Math.min(length, ilength);
    System.arraycopy(value, from, temp_data, ioffset, ilength);

    // Fill white spaces
    ioffset += ilength;
    while(ioffset < iend) {
      temp_data[ioffset++] = ' ';
    }
  }

  public final void encodeINT(int value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    int itype = metaData.type[index];
    // The type code decides both the allowed range and the layout in the buffer.
    switch(itype) {
      case 9:
      case 58:
      case 59:
        // These codes hold one 16-bit char, so the value must fit in a short. A negative value is
        // stored as its low 16 bits in two's complement, so -2 becomes 0xFFFE.
        if(value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
          throw createConversionException(index, "int", Integer.toString(value));
        }
        temp_data[ioffset] = (char)value;
        break;
      case 10:
        if(value < 0 || value > 255) {
          throw createConversionException(index, "int", Integer.toString(value));
        }
        // A value in 0..255 goes into the high byte of the single char, so 0x7F is stored as
        // 0x7F00.
        temp_data[ioffset] = (char)((value & 0xFF) << 8);
        break;
      case 8:
      case 40:
      case 54:
      case 55:
      case 56:
      case 57:
        // Write the value big-endian, 16 bits per char
        while(iend > ioffset) {
          // Fills from the last char backwards, taking the low 16 bits each time. With blength 2,
          // 0x12345678 gives 0x1234 then 0x5678. The arithmetic shift carries the sign, so -1
          // fills every char with 0xFFFF.
          temp_data[--iend] = (char)(value & 0xFFFF);
          value >>= 16;
        }
        break;      
      default:
        throw createConversionException(index, "int", null);
    }
  }

  /**
   * The type is not checked here. Whatever field the index names, the long is written in 16-bit
   * chunks, most significant first, across blength chars, and high chunks are dropped when blength
   * is under 4.
   */
  public final void encodeLONG(long value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];

    while(iend > ioffset) {
      temp_data[--iend] = (char)(value & 0xFFFF);
      value >>= 16;
    }
  }

  /**
   * Stores the bit pattern from Double.doubleToLongBits, most significant 16 bits first. A field
   * narrower than 4 chars keeps only the low-order chunks.
   */
  protected final void encodeFLOAT(double value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    long lval = Double.doubleToLongBits(value);
    while(iend > ioffset) {
      temp_data[--iend] = (char)(lval & 0xFFFF);
      lval >>= 16;
    }
  }

  /**
   * Writes a non-negative long as zero-padded decimal digits that fill the whole field.
   */
  public final void encodeNUM(long value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    if(value < 0) {
      throw createConversionException(index, "long", Long.toString(value));
    }

    // length is used as the digit count. If it exceeds blength the exception is thrown before
    // anything is written.
    int length = StringUtil.stringLength(value);
    if(length > ilength) {
      throw new ConversionException(
        "Value '" + value + "' has too many digits for type NUM field " + metaData.name[index] + " in record " + metaData.recName);
    }

    // Insert leading zeros
    for(int i = ilength - length; i > 0; i--) {
      temp_data[ioffset++] = '0';
    }

    for(int i = length; i > 0; i--) {
      // ioffset already points past the zero padding, and digits are written right to left.
      // Example: blength 5, value 42, digit count 2: "000" is written, then '2' at the last
      // position and '4' before it, giving "00042".
      int r = (int)(value % 10); // Remainder to be stored into current position
      temp_data[ioffset + i - 1] = (char)('0' + r); // Write the ascii repres. of (r mod 10)
      value /= 10; // Next value
    }
  }

  /**
   * Accepts only digits once trailing blanks are dropped and leading zeros skipped; leading blanks
   * and signs fail the character check. Example: blength 6 and "0042 " give "000042". An empty or
   * all-zero string gives all zeros. value must not be null.
   */
  public final void encodeNUM(String value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int start = -1;
    int end = value.length();
    while(--end >= 0 && value.charAt(end) == ' ') { /* Do Nothing */
    }
    end++; // Move from the last non-blank to the first trailing blank
    // start stops on the first non-zero char or at end, so end - start counts the significant
    // digits compared with blength.
    while(++start < end && value.charAt(start) == '0') { /* Do Nothing */
    }

    // Check for illegal chars
    for(int i = start; i < end; i++) {
      char c = value.charAt(i);
      if(c < '0' || c > '9') {
        throw createConversionException(index, "java.lang.String", value);
      }
    }

    // Check for number of digits
    if(end - start > ilength) {
      // Thrown before any write, so an oversized value leaves the field unchanged.
      throw new ConversionException(
        "Value \"" + value + "\" has too many digits for type NUM field " + metaData.name[index] + " in record " + metaData.recName);
    }

    // Insert leading zeros
    for(int i = ilength - (end - start); i > 0; i--) {
      temp_data[ioffset++] = '0';
    }

    // Write the digits
    for(int i = start; i < end; i++) {
      temp_data[ioffset++] = value.charAt(i);
    }
  }

  /**
   * Follows the same rules as the String overload over value[offset, offset+length). The blank
   * scan stops at offset, so it never reads before the slice.
   */
  public final void encodeNUM(char[] value, int offset, int length, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int start = offset - 1;
    int end = offset + length;
    while(--end >= offset && value[end] == ' ') { /* Do Nothing */
    }
    end++; // Move from the last non-blank to the first trailing blank

    while(++start < end && value[start] == '0') { /* Do Nothing */
    }

    // Check for illegal chars
    for(int i = start; i < end; i++) {
      char c = value[i];
      if(c < '0' || c > '9') {
        throw createConversionException(index, "char[]", new String(value, offset, length));
      }
    }

    // Check for number of digits
    if(end - start > ilength) {
      throw new ConversionException(
        "Value [" + new String(value, offset, length) + "] has too many digits for type NUM field " + metaData.name[index] + " in record " + metaData.recName);
    }

    // Insert leading zeros
    for(int i = ilength - (end - start); i > 0; i--) {
      temp_data[ioffset++] = '0';
    }

    // Write the digits
    for(int i = start; i < end; i++) {
      temp_data[ioffset++] = value[i];
    }
  }

  /**
   * Packs a decimal string into digit nibbles followed by one sign nibble, with the decimal point
   * fixed ldecimals digits before the sign.
   */
  protected final void encodeBCD(CharSequence value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    // ilength is the digit count, twice length[0][index] minus one. For example, length 3 gives 5
    // digit nibbles (0..4), with the sign at nibble 5.
    int ilength = metaData.length[0][index] * 2 - 1;
    int ldecimals = metaData.decimals[index];

    // Set all digits to 0
    for(int i = ioffset; i < iend; i++) {
      // Zeroing first means unused leading digit positions read as 0, and blank or zero-only input
      // leaves a zero value.
      temp_data[i] = 0;
    }

    // Set sign to positive
    temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));

    // ignore whitespaces
    int firstChar = 0, lastChar = value.length() - 1;
    while(firstChar <= lastChar && value.charAt(firstChar) == ' ') {
      firstChar++;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value.charAt(firstChar) == '0') {
      firstChar++;
    }

    // ignore whitespaces
    while(firstChar <= lastChar && value.charAt(lastChar) == ' ') {
      lastChar--;
    }

    // Blank or zero-only input returns here with the positive zero already written.
    if(firstChar > lastChar) {
      return;
    }

    boolean signNegative = false;
    char c = value.charAt(firstChar);
    if(c == '-') { // negative number
      signNegative = true;
      ++firstChar;
    }
    else if(c == '+') { // positive number with + sign
      ++firstChar;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value.charAt(firstChar) == '0') {
      firstChar++;
    }

    // Input such as "-0" ends here, after the sign is consumed, still carrying the positive sign
    // set above.
    if(firstChar > lastChar) {
      return;
    }

    // Find decimal point
    int dot = firstChar;
    // dot stops on the first '.', or one past lastChar when there is none.
    while(dot <= lastChar && value.charAt(dot) != '.') {
      dot++;
    }

    // ignore trailing zeros
    while(dot <= lastChar && value.charAt(lastChar) == '0') {
      // Trailing zeros are trimmed only when a point exists. "120" keeps its zeros, "1.50" is read
      // as "1.5", and "1.0" as "1." with no fraction digits.
      lastChar--;
    }

    // lfraction counts fraction digits and is -1 when there is no point; lradix counts integer
    // digits. Example: 5 digits and 2 decimals with "12.5" gives lradix 2 (not above 3) and
    // lfraction 1 (not above 2), so it fits. "1234" fails with lradix 4.
    int lfraction = lastChar - dot;
    int lradix = dot - firstChar;
    if(lradix > ilength - ldecimals || lfraction > ldecimals) {
      throw new ConversionException(
        new StringBuilder(200).append("Value \"").append(value)
                    .append("\" cannot be encoded as a BCD of length ").append(ilength).append(" with ")
                    .append(ldecimals).append(" decimal places").append(" for field ")
                    .append(metaData.name[index]).append(" in record ")
                    .append(metaData.recName).toString());
    }

    // Set sign nibble
    if(signNegative) {
      // The sign nibble already holds 0xC from above. OR-ing 0xD onto it yields 0xD because 0xC |
      // 0xD equals 0xD, and OR-ing 0xC again leaves 0xC.
      temp_data[ioffset + (ilength >> 2)] |= (0xD << (3 - (ilength & 3) << 2));
    }
    else {
      temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));
    }

    // k is the nibble index of the first integer digit, chosen so that the fraction ends right
    // before the sign. Example: 5 digits, 2 decimals and lradix 2 give k = 1, so "12.5" fills
    // nibbles 0..4 with 0, 1, 2, 5, 0.
    int k = ilength - lradix - ldecimals;

    // Set radix
    while(firstChar < dot) {
      int digit = value.charAt(firstChar) - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value \"").append(value).append("\" cannot be encoded as a BCD. Invalid digit '")
                      .append(value.charAt(firstChar)).append("' encountered").toString());
      }
      // Nibble k lives in char k >> 2 at shift (3 - (k & 3)) * 4, four nibbles per char with the
      // first in the top bits. For "12.5" above, char 0 becomes 0x0125 and char 1 becomes 0x0C00.
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++k;
      ++firstChar;
    }

    // Set fraction
    firstChar = dot + 1;
    // The fraction runs from just after the point to the trimmed lastChar. With no point, dot + 1
    // is past lastChar and the loop is skipped. A second '.' fails the digit check.
    while(firstChar <= lastChar) {
      int digit = value.charAt(firstChar) - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value \"").append(value).append("\" cannot be encoded as a BCD. Invalid digit '")
                      .append(value.charAt(firstChar)).append("' encountered").toString());
      }
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++firstChar;
      ++k;
    }
  }

  /**
   * Packs value[offset, offset+length) exactly as the CharSequence overload does; only the scan
   * bounds and the error text differ.
   */
  protected final void encodeBCD(char[] value, int offset, int length, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    int ilength = metaData.length[0][index] * 2 - 1;
    int ldecimals = metaData.decimals[index];

    // Set all digits to 0
    for(int i = ioffset; i < iend; i++) {
      temp_data[i] = 0;
    }

    // Set sign to positive
    temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));

    // ignore whitespaces
    int firstChar = offset, lastChar = offset + length - 1;
    while(firstChar <= lastChar && value[firstChar] == ' ') {
      firstChar++;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value[firstChar] == '0') {
      firstChar++;
    }

    // ignore whitespaces
    while(firstChar <= lastChar && value[lastChar] == ' ') {
      lastChar--;
    }

    // Blank or zero-only slices return with the positive zero already written.
    if(firstChar > lastChar) {
      return;
    }

    boolean signNegative = false;
    char c = value[firstChar];
    if(c == '-') { // negative number
      signNegative = true;
      ++firstChar;
    }
    else if(c == '+') { // positive number with + sign
      ++firstChar;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value[firstChar] == '0') {
      firstChar++;
    }

    // A slice such as "-0" ends here with the positive sign set above.
    if(firstChar > lastChar) {
      return;
    }

    // Find decimal point
    int dot = firstChar;
    while(dot <= lastChar && value[dot] != '.') {
      dot++;
    }

    // ignore trailing zeros
    while(dot <= lastChar && value[lastChar] == '0') {
      lastChar--;
    }

    int lfraction = lastChar - dot;
    int lradix = dot - firstChar;
    if(lradix > ilength - ldecimals || lfraction > ldecimals) {
      throw new ConversionException(
        new StringBuilder(200).append("Value [") .append(value, offset, length) 
                    .append("] cannot be encoded as a BCD of length ").append(ilength).append(" with ")
                    .append(ldecimals).append(" decimal places").append(" for field ")
                    .append(metaData.name[index]).append(" in record ")
                    .append(metaData.recName).toString());
    }

    // Set sign nibble
    if(signNegative) {
      temp_data[ioffset + (ilength >> 2)] |= (0xD << (3 - (ilength & 3) << 2));
    }
    else {
      temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));
    }

    // Places the integer digits as in the CharSequence overload, so the last fraction digit sits
    // just before the sign nibble.
    int k = ilength - lradix - ldecimals;

    // Set radix
    while(firstChar < dot) {
      int digit = value[firstChar] - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value [") .append(value, offset, length) 
                      .append("] cannot be encoded as a BCD. Invalid digit '")
                      .append(value[firstChar]).append("' encountered").toString());
      }
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++k;
      ++firstChar;
    }

    // Set fraction
    firstChar = dot + 1;
    while(firstChar <= lastChar) {
      int digit = value[firstChar] - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value [") .append(value, offset, length) 
                      .append("] cannot be encoded as a BCD. Invalid digit '")
                      .append(value[firstChar]).append("' encountered").toString());
      }
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++firstChar;
      ++k;
    }
  }

}
