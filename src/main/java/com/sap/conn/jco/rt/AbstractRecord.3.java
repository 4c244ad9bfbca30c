/*
 * Provides the shared read side of a JCo record: typed getters that turn the raw field storage of
 * a structure or a table row into Java values. Each getter follows the same path. It calls
 * checkRowCapacity, then metaData.checkIndex, then switches on the field's type code in
 * metaData.type[index] and hands the work to a type-specific decode method, so the field type and
 * the requested Java type together decide whether a value can be returned. When no conversion
 * fits, the getter throws a ConversionException that names the target type. Narrowing conversions
 * are done by casting and then comparing the result with the original, so values that lose
 * information are rejected.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoRecord;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Abstract base for records. Subclasses must supply the decode methods, checkRowCapacity and
 * createConversionException that these getters call. Subclasses also choose the storage, either
 * the single data buffer or a row of tableDataRows, by setting recType and row.
 */
public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable {

    /**
     * Per-field metadata shared by all getters. The arrays type, blength, boffset, name, decimals
     * and length[0] are all indexed by the same field index that checkIndex validates.
     */
    protected AbstractMetaData metaData = null;

    /**
     * Row buffers of a table record, each one a char array. getChar reads tableDataRows[row]
     * instead of data when recType is 4.
     */
    protected char[][] tableDataRows = null;
    // 1 = structure record, 4 = table record
    protected byte recType = 1;
    /**
     * Selects the current row within tableDataRows; getChar uses it only when recType is 4.
     */
    protected int row = 0;

    /**
     * Character buffer of a structure record. Fields sit in it at boffset[index] and span
     * blength[index] characters. It starts as the shared empty array, so nothing may be written
     * into it before it is replaced.
     */
    protected char[] data = JCoRuntime.EMPTY_CHAR_ARRAY;

    /**
     *         Returns the value of the field/parameter specified by column index.
     *           @param index  Field/parameter index
     *           @return Field/parameter value
     */
    public Object getValue(int index) {
      	// Every typed getter calls checkRowCapacity first and then checkIndex, so both checks
      	// always run before metaData.type[index] or any buffer is read.
      	checkRowCapacity();
        metaData.checkIndex(index);
        
        // Dispatches on the type code. Each case returns the natural Java representation of that
        // ABAP type, boxed where the decoder yields a primitive.
        switch (this.metaData.type[index]) {

        case 0: // CHAR
            return decodeCHAR(index);

        case 1: // DATE
            return decodeDATE(index);

        case 2: // BCD
            // decodeBCD yields the packed number as a string, and BigDecimal keeps its exact
            // digits and scale.
            return new BigDecimal(decodeBCD(index));

        case 3: // TIME
            return decodeTIME(index);

        case 4: // BYTE
            return decodeBYTE(index);

        case 6: // NUM
            return decodeNUM(index);

        case 7: // FLOAT
            // The primitive double from decodeFLOAT is boxed into a Double.
            return new Double(decodeFLOAT(index));

        case 8:  // INT
        case 9:  // INT2
        case 10: // INT1
            // All three integer widths come back as a boxed Integer.
            return decodeINT(index);

        case 59: // CDAY
            // CDAY and TMINUTE are narrowed to short before formatting because their UtcTypes
            // formatters take a short. The other date and time kinds format the full int or long.
            // All of these return a String rather than a numeric value.
            return com.sap.conn.jco.util.UtcTypes.Cday.toString((short) decodeINT(index));

        case 54: // DAY
            return com.sap.conn.jco.util.UtcTypes.DtDay.toString(decodeINT(index));

        case 55: // WEEK
            return com.sap.conn.jco.util.UtcTypes.DtWeek.toString(decodeINT(index));

        case 56: // MONTH
            return com.sap.conn.jco.util.UtcTypes.DtMonth.toString(decodeINT(index));

        case 51: // UTCLONG
            // The UTC kinds are stored as 64-bit values and are rendered as text by the matching
            // UtcTypes formatter.
            return com.sap.conn.jco.util.UtcTypes.UtcLong.toString(decodeLONG(index));

        case 52: // UTCSECOND
            return com.sap.conn.jco.util.UtcTypes.UtcSecond.toString(decodeLONG(index));

        case 53: // UTCMINUTE
            return com.sap.conn.jco.util.UtcTypes.UtcMinute.toString(decodeLONG(index));

        case 40: // INT8
            return decodeLONG(index);

        case 57: // TSECOND
            return com.sap.conn.jco.util.UtcTypes.TSecond.toString(decodeINT(index));

        case 58: // TMINUTE
            return com.sap.conn.jco.util.UtcTypes.TMinute.toString((short) decodeINT(index));

        case 17: // RECORD
            // Structure, table and object fields return nested objects from their own decoders
            // instead of a scalar value.
            return this.decodeSTRUCTURE(index);
        case 29: // STRING
            return decodeSTRING(index);
        case 30: // XSTRING
            return decodeXSTRING(index);
        case 23: // DECF16
        case 24: // DECF34
        	return decodeDecFloat(index);
        case 99: // TABLE
            return decodeTABLE(index);

        case 16: // ABAPOBJECT
        	// The second argument is passed as false here, unchanged.
        	return decodeABAPOBJECT(index, false);
        	
        default:
            // Any type code not listed, including 5 and the unlisted values between 11 and 99, is
            // rejected with java.lang.Object as the target type.
            throw createConversionException(index, "java.lang.Object");

        }
    }

    /**
     *         Returns the field of this record at the given index.
     *
     *           @param index  Field/parameter index
     *           @return field object for the given index
     */
    public JCoField getField(int index) {
        metaData.checkIndex(index);
        // A new DefaultRecordField is built on every call from this record and the index, so two
        // calls for the same index return distinct objects bound to the same record.
        return new DefaultRecordField(this, index);
    }

    /**
     *         Returns the field of this record with the given name.
     *
     *           @param fieldName  Field name
     *           @return field object for the given name
     */
    public JCoField getField(String fieldName) {
        // The name is resolved through metaData.indexOf and then passed to getField(int), so the
        // index check still applies to whatever indexOf returns.
        return getField(metaData.indexOf(fieldName));
    }

    /**
     *         Returns the value of a field as String.
     *         For structure and table fields the field name is returned.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field type cannot be rendered as String
     *           @return field/parameter value as String
     */
    public String getString(int index) {
      	 checkRowCapacity();
        metaData.checkIndex(index);

        // The string rendering differs from getValue for several types. Byte fields become hex
        // text, UTC and day kinds are formatted, and tables and structures yield their field name
        // instead of their content.
        switch (metaData.type[index]) {

        case 0: // CHAR
            return decodeCHAR(index);

        case 1: // DATE
            // DATE and TIME use their own string decoders, so the text comes from the stored
            // characters and not from a Date.
            return decodeDATE_AS_STRING(index);

        case 2: // BCD
            return decodeBCD(index);

        case 3: // TIME
            return decodeTIME_AS_STRING(index);

        case 4: { // BYTE
                byte[] hex_b = decodeBYTE(index);
                // Raw bytes are rendered through Codecs.Hex, so a 2-byte field holding 0x0A and
                // 0xFF comes out as a 4-character hex string.
                return com.sap.conn.jco.util.Codecs.Hex.encode(hex_b);
            }

        case 6: // NUM
            return decodeNUM(index);

        case 7: { // FLOAT
                double dval = decodeFLOAT(index);
                return Double.toString(dval);
            }

        case 8:  // INT
        case 9:  // INT2
        case 10: // INT1
            // All integer widths share decodeINT and are printed in decimal.
            return Integer.toString(decodeINT(index));

        case 59: // CDAY
            return com.sap.conn.jco.util.UtcTypes.Cday.toString((short) decodeINT(index));

        case 54: // DAY
            return com.sap.conn.jco.util.UtcTypes.DtDay.toString(decodeINT(index));

        case 55: // WEEK
            return com.sap.conn.jco.util.UtcTypes.DtWeek.toString(decodeINT(index));

        case 56: // MONTH
            return com.sap.conn.jco.util.UtcTypes.DtMonth.toString(decodeINT(index));

        case 57: // TSECOND
            return com.sap.conn.jco.util.UtcTypes.TSecond.toString(decodeINT(index));

        case 58: // TMINUTE
            return com.sap.conn.jco.util.UtcTypes.TMinute.toString((short) decodeINT(index));

        case 51: // UTCLONG
            return com.sap.conn.jco.util.UtcTypes.UtcLong.toString(decodeLONG(index));

        case 52: // UTCSECOND
            return com.sap.conn.jco.util.UtcTypes.UtcSecond.toString(decodeLONG(index));

        case 53: // UTCMINUTE
            return com.sap.conn.jco.util.UtcTypes.UtcMinute.toString(decodeLONG(index));

        case 40: // INT8
            return Long.toString(decodeLONG(index));

        case 30: { // XSTRING
                byte[] hex_b = decodeXSTRING(index);
                return com.sap.conn.jco.util.Codecs.Hex.encode(hex_b);
            }
        case 29: // STRING
            return decodeSTRING(index);
        case 23: // DECF16
        case 24: // DECF34
        	byte[] barr = decodeBYTE(index);
        	// The decfloat bytes are read with decodeBYTE and interpreted as big-endian. Type 23
        	// selects DECFLOAT16_BE and type 24 selects DECFLOAT34_BE, and the whole array is
        	// converted to a plain string without exponent notation.
        	return com.sap.i18n.decfloat.DecFloat.toPlainString(this.metaData.type[index]==23?com.sap.i18n.decfloat.DecFloatType.DECFLOAT16_BE:com.sap.i18n.decfloat.DecFloatType.DECFLOAT34_BE, barr, 0, barr.length);
        case 99: // TABLE
        case 17: // RECORD
            // Table and structure fields return metaData.name[index], the field's name, rather
            // than any data.
            return this.metaData.name[index];

        default:
            // Types with no string form here, such as ABAPOBJECT, are rejected.
            throw createConversionException(index, "java.lang.String");

        }

    }

    /**
     *         Returns the value of a field as char value.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be read as character,
     *                    i.e. if it is another type than CHAR, NUM or STRING or
     *                    if it holds more than one character.
     *           @return field/parameter value as char, a space for an empty string
     */
    public char getChar(int index) {
    	 checkRowCapacity();
         metaData.checkIndex(index);

        switch (metaData.type[index]) {

        case 0:   // CHAR
        case 6: { // NUM
                // ln counts how many characters of the field are still candidates. It starts at
                // the full field length blength[index].
                int ln = this.metaData.blength[index];
                // i points at the last character of the field, boffset plus blength minus one. The
                // scan walks backwards from there to strip trailing spaces.
                int i = this.metaData.blength[index] + this.metaData.boffset[index] - 1;
                // Table records read from the current row buffer and structure records read from
                // data. Both use the same boffset.
                char temp_data[] = recType == 4 ? tableDataRows[row] : data;
                // cut space-padding
                while (ln > 1 && temp_data[i] == ' ') {
                    --ln;
                    --i;
                }
                // After trimming, exactly one character must remain. With boffset 10, blength 3
                // and the content "X  ", the loop drops the spaces at 12 and 11, and 'X' at 10 is
                // returned. A field made only of spaces stops at ln 1 and returns a space. Content
                // such as "XY " stops at ln 2 and falls through to the exception.
                if (ln == 1) {
                    return temp_data[metaData.boffset[index]];
                }
                // Reached when more than one significant character remains after trimming.
                throw createConversionException(index, "char");
            }
        case 29 : { // STRING
        	// An empty or null STRING maps to a space, matching what an all-blank CHAR field
        	// returns.
        	String val = decodeSTRING(index);
        	if (val == null || val.length() == 0)
        		return ' ';
        	// A longer STRING cannot be narrowed to one char and falls through to the exception.
        	if (val.length() == 1)
        		return val.charAt(0);
        	throw createConversionException(index, "char");
        }
        default:
            throw createConversionException(index, "char");

        }

    }

    /**
     *         Returns the value of a field/parameter as byte value.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be converted to a single byte
     *           @return Field/parameter value as byte.
     */
    public byte getByte(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        byte b_val;
        int i_val;
        long l_val;

        switch (this.metaData.type[index]) {

        case 0:  // CHAR
        case 6:  // NUM
        case 29: // STRING

            try {
                // The char path reuses getChar, so trimming and single-character checks apply
                // first. The cast to byte is kept only if it round-trips: 'A' (65) stays 65, while
                // a char of 233 becomes byte -23, fails the comparison and leads to the final
                // exception.
                char c_val = getChar(index);
                b_val = (byte) c_val;
                // check if conversion was losless
                if (b_val == c_val) {
                    return b_val;
                }
            }
            catch (ConversionException ex) {
                //do nothing - conversion exception is thrown later
            }
            break;

        case 4: // BYTE
            // Only a field exactly one byte long can be returned as a byte.
            if (metaData.getByteLength(index) == 1) {
                byte barr[] = decodeBYTE(index);
                return barr[0];
            }
            break;

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            i_val = decodeINT(index);
            // The value is narrowed and kept only when widening it back gives the same int. For
            // example, 100 passes, but 300 becomes 44 and is rejected.
            b_val = (byte) i_val;
            if (i_val == b_val) {
                return b_val;
            }
            break;

        case 40: // INT8
            // INT8 uses the same round-trip test on the long value.
            l_val = decodeLONG(index);
            b_val = (byte) l_val;
            if (l_val == b_val) {
                return b_val;
            }
            break;

        case 30: // XSTRING

            byte barr[] = decodeXSTRING(index);
            // An XSTRING converts only when it holds exactly one byte. Zero or several bytes fall
            // through to the exception.
            if (barr.length == 1) {
                return barr[0];
            }

            break;
        }
        // Every case that breaks out of the switch, and every type not listed, ends here with byte
        // as the target.
        throw this.createConversionException(index, "byte");
    }

    /**
     *         Returns the value of a named field/parameter as byte value.
     *           @param fieldName  Field/parameter name
     *           @throws ConversionException if the field cannot be converted to a single byte
     *           @return Field/parameter value as byte.
     */
    public final byte getByte(String fieldName) {
        return getByte(metaData.indexOf(fieldName));
    }


    /**
     * Returns the value of a field as float value.
     * @param index Field/parameter index
     * @throws ConversionException if the value cannot be converted to a float value
     * @return Value of the field/parameter given by index.
     */
    public float getFloat(int index) {
        try {
            // Reuses getDouble for all type handling and then narrows with a plain cast. Java
            // rounds to the nearest float and turns values beyond float range into infinity, with
            // no check here.
            double d_val = getDouble(index);
            return (float) d_val;
        }
        catch (ConversionException ce) {
            // Any ConversionException from getDouble is replaced by one that names float, so
            // callers see the type they asked for.
            throw this.createConversionException(index, "float");
        }
    }

    /**
     * Returns the value of a field as float value.
     * @param fieldName Field name
     * @throws ConversionException if the value cannot be converted to a float value
     * @return Value of the field/parameter
     */
    public final float getFloat(String fieldName) {
        return getFloat(metaData.indexOf(fieldName));
    }

    /**
     *         Returns the value of a field/parameter as short value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as a short
     *           @return Field/parameter value as short.
     */
    public short getShort(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                // CHAR fields go through decodeNUMBER before parsing. Short.parseShort accepts
                // only an optional sign and digits, and any other text becomes a
                // ConversionException that keeps the NumberFormatException as its cause.
                return Short.parseShort(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }

        case 2: // BCD

            String num = decodeBCD(index);
            try {
                // The packed-number string is passed through getIntegerNumber before parsing,
                // because Short.parseShort rejects anything but an optional sign and digits.
                return Short.parseShort(AbstractRecord.getIntegerNumber(num));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }

        case 4: // BYTE

            // Raw bytes are accepted only if the field is at most 2 bytes long according to
            // metaData.length[0], so the result fits in 16 bits.
            if (this.metaData.length[0][index] <= 2) {
                byte barr[] = decodeBYTE(index);
                short s_val = 0;
                // The bytes are read as a big-endian unsigned sequence. For example, {0x01, 0xFF}
                // gives 0x01FF = 511, and {0xFF, 0xFF} gives -1 after the cast to short.
                for (int i = 0; i < barr.length; i++) {
                    // mask lowest byte of int as byte is signed in Java but unsigned in SAP
                    // SHIFT needs at least to operate on integer, so we cannot shift a casted byte
                    s_val = (short) ((s_val << 8) | (barr[i] & 0xFF));
                }
                return s_val;
            }
            else {
                throw createConversionException(index, "short");
            }

        case 7: // FLOAT

            double val = decodeFLOAT(index);
            // Casting a double to short goes through int. The result is kept only if it equals the
            // original: 3.0 gives 3, while 3.5 gives 3 and 40000.0 gives -25536, and both of those
            // are rejected.
            short s_val = (short) val;
            if (s_val == val) {
                return s_val;
            }
            else {
                throw createConversionException(index, "short");
            }

        case 6: // NUM
            try {
                return Short.parseShort(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
        case 58: // TMINUTE
        case 59: // CDAY
            // TMINUTE and CDAY are included with the integer widths because they are decoded as
            // int values. The short narrowing is kept only when it round-trips.
            int i_val = decodeINT(index);
            short b_val = (short) i_val;
            if (i_val == b_val) {
                return b_val;
            }
            else {
                throw createConversionException(index, "short");
            }

        case 40: // INT8

            // An INT8 value is narrowed the same way. A long outside -32768 to 32767 is rejected.
            long l_val = decodeLONG(index);
            short b_val2 = (short) l_val;
            if (l_val == b_val2) {
                return b_val2;
            }
            else {
                throw createConversionException(index, "short");
            }
        case 29 : { // STRING
                try {
                    return Short.parseShort(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "short");
                }

            }
        case 30 : { // XSTRING

            byte[] hex_b = decodeXSTRING(index);
            // A null XSTRING reads as 0 rather than failing.
            if (hex_b == null)
                return 0;
            // More than 2 bytes cannot fit in a short. An empty array passes this check and yields
            // 0 from the loop below.
            if (hex_b.length > 2)
                throw createConversionException(index, "short");

            short s_val2 = 0;
            for (int i = 0; i < hex_b.length; i++) {
                s_val2 = (short) ((s_val2 << 8) | (hex_b[i] & 0xFF));
            }
            return s_val2;

        }
        case 23 : case 24 : { // DECF16, DECF34
        	// The decfloat is turned into a plain decimal string, then reduced by getIntegerNumber
        	// and parsed. Values out of short range fail in parseShort and become a
        	// ConversionException.
        	String s = decodeDecFloat(index).toPlainString();
            try {
                return Short.parseShort(AbstractRecord.getIntegerNumber(s));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }
        }
        default:
            throw createConversionException(index, "short");
            
        }
    }

    /**
     *         Returns the value of a field/parameter as int value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as an int
     *           @return Field/parameter value as int.
     */
    public int getInt(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        double val;
        int i_val = 0;
        long l_val;

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                // Same decodeNUMBER path as getShort, parsed into the full int range.
                return Integer.parseInt(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }

        case 2: // BCD

            String num = decodeBCD(index);
            try {
                return Integer.parseInt(AbstractRecord.getIntegerNumber(num));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }

        case 4: // BYTE

            // A byte field is accepted up to 4 bytes long. Its bytes form a big-endian value, so
            // {0x00, 0x00, 0x01, 0x00} gives 256, and four 0xFF bytes give -1.
            if (this.metaData.length[0][index] <= 4) {

                byte barr[] = decodeBYTE(index);
                int b_val = 0;
                for (int i = 0; i < barr.length; i++) {
                    // mask each byte so that the sign extension of the signed Java byte
                    // does not leak into the upper bits of the result
                    b_val = (b_val << 8) | (barr[i] & 0xFF);
                }
                return b_val;
            }
            else {
                throw createConversionException(index, "int");
            }

        case 6: // NUM
            try {
                return Integer.parseInt(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }

        case 7: // FLOAT

            val = decodeFLOAT(index);
            // Casting to int saturates at the int limits, so 1e10 becomes 2147483647, which is not
            // equal to the original and is rejected. Fractional values fail the same comparison.
            i_val = (int) val;
            if (i_val == val) {
                return i_val;
            }
            else {
                throw createConversionException(index, "int");
            }
        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
        case 57: // TSECOND
        case 58: // TMINUTE
        case 54: // DAY
        case 55: // WEEK
        case 56: // MONTH
        case 59: // CDAY
            // All of these kinds are decoded as int and returned unchanged, including the date and
            // time kinds that getString formats as text.
            return decodeINT(index);

        case 40: // INT8

            l_val = decodeLONG(index);
            // INT8 is accepted only when it survives narrowing to int. For example, 2^31 becomes
            // -2^31 and is rejected.
            i_val = (int) l_val;
            if (i_val == l_val) {
                return i_val;
            }
            else {
                throw createConversionException(index, "int");
            }
        case 29 : { // STRING
                try {
                    return Integer.parseInt(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "int");
                }

            }
        case 30 : { // XSTRING

            byte[] hex_b = decodeXSTRING(index);
            if (hex_b == null)
                return 0;
            // An XSTRING can hold up to 4 bytes, decoded big-endian like the BYTE case. A null
            // value reads as 0, and an empty array also yields 0.
            if (hex_b.length > 4)
                throw createConversionException(index, "int");

            int i_val2 = 0;
            for (int i = 0; i < hex_b.length; i++) {
                i_val2 = (i_val2 << 8) | (hex_b[i] & 0xFF);
            }
            return i_val2;

        }
        case 23 : case 24 : { // DECF16, DECF34
        	// Decfloat values follow the same plain-string route as getShort, limited to the int
        	// range.
        	String s = decodeDecFloat(index).toPlainString();
            try {
                return Integer.parseInt(AbstractRecord.getIntegerNumber(s));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }
        }
        
        
        default:
            throw createConversionException(index, "int");

        }
    }

    /**
     *         Returns the value of a field/parameter as long value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as a long
     *           @return Field/parameter value as long.
     */
    public long getLong(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        double d_val;
        long l_val = 0;

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                // CHAR text is parsed as a long after decodeNUMBER. Text that is not a number
                // becomes a ConversionException with the parse error as its cause.
                return Long.parseLong(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }

        case 2: // BCD

            String num = decodeBCD(index);
            try {
                return Long.parseLong(AbstractRecord.getIntegerNumber(num));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }

        case 4: // BYTE

            // Up to 8 bytes fit in a long. An 8-byte field whose first byte has its high bit set
            // yields a negative result.
            if (this.metaData.length[0][index] <= 8) {
                byte barr[] = decodeBYTE(index);
                long b_val = 0;
                for (int i = 0; i < barr.length; i++) {
                    // mask lowest byte of int as byte is signed in Java but unsigned in SAP
                    b_val = (b_val << 8) | (barr[i] & 0xFF);
                }
                return b_val;
            }
            else {
                throw createConversionException(index, "long");
            }

        case 6: // NUM
            try {
                return Long.parseLong(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }

        case 7: // FLOAT

            d_val = decodeFLOAT(index);
            // A long cast of a double saturates at the long limits, so only whole values within
            // range pass the equality test.
            l_val = (long) d_val;
            if (l_val == d_val) {
                return l_val;
            }
            else {
                throw createConversionException(index, "long");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
        case 57: // TSECOND
        case 58: // TMINUTE
        case 54: // DAY
        case 55: // WEEK
        case 56: // MONTH
        case 59: // CDAY
            // Int-decoded kinds widen to long without any check.
            return decodeINT(index);

        case 51: // UTCLONG
        case 52: // UTCSECOND
        case 53: // UTCMINUTE
        case 40: // INT8
            // UTC kinds return their stored 64-bit value here, whereas getString and getValue
            // format them through UtcTypes.
            return decodeLONG(index);

        case 29 : { // STRING
                try {
                    return Long.parseLong(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "long");
                }

            }
        case 30 : { // XSTRING

            byte[] hex_b = decodeXSTRING(index);
            if (hex_b == null)
                return 0;
            // An XSTRING of up to 8 bytes is accepted. A null value reads as 0.
            if (hex_b.length > 8)
                throw createConversionException(index, "long");

            long l_val2 = 0;
            for (int i = 0; i < hex_b.length; i++) {
                // mask lowest byte of int as byte is signed in Java but unsigned in SAP
                l_val2 = (l_val2 << 8) | (hex_b[i] & 0xFF);
            }

            return l_val2;

        }
        case 23 : case 24 : { // DECF16, DECF34
        	String s = decodeDecFloat(index).toPlainString();
            try {
                // The decfloat plain string is reduced with getIntegerNumber before
                // Long.parseLong, so values outside the long range raise a ConversionException.
                return Long.parseLong(AbstractRecord.getIntegerNumber(s));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }
        }
        default:
            throw createConversionException(index, "long");

        }
    }

    /**
     * Returns the value of a field as BigInteger.
     *
     * @param index Field index
     * @return BigInteger value of the field
     * @throws ConversionException Thrown if the field type or value cannot be rendered as BigInteger.
     */
    public BigInteger getBigInteger(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {
        case 0: // CHAR
            try {
                // CHAR text goes through decodeNUMBER and is parsed with no range limit.
                return new BigInteger(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigInteger");
            }

        case 2: // BCD
        	try {
	        	String bcd_val = decodeBCD(index);
	        	// The BCD string is parsed directly, without getIntegerNumber. A value with a
	        	// fractional part such as "12.50" makes BigInteger throw, which becomes a
	        	// ConversionException.
	        	return new BigInteger(bcd_val);
        	}catch(NumberFormatException nfe){
        		throw createConversionException(nfe, index, "java.math.BigInteger");
        	}
        	
        case 6: // NUM
            try {
                return new BigInteger(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigInteger");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            try {
                // The int is formatted and then parsed again, which always succeeds for a decoded
                // int.
                return new BigInteger(Integer.toString(decodeINT(index)));
            }catch(NumberFormatException nfe){
            	throw createConversionException(nfe, index, "java.math.BigInteger");
            }  
            
        case 23 : case 24 : // DECF16, DECF34
        	// BigDecimal.toBigInteger drops any fractional part without rounding, so 12.7 becomes
        	// 12 and -12.7 becomes -12. No ConversionException is raised for fractions here.
        	return decodeDecFloat(index).toBigInteger();
            

        case 29 : // STRING
                try {
                    return new BigInteger(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "java.math.BigInteger");
                }

        case 40: // INT8

            try {
                return new BigInteger(Long.toString(decodeLONG(index)));
            }catch(NumberFormatException nfe){
            	throw createConversionException(nfe, index, "java.math.BigInteger");
            }
            
        default:
            throw createConversionException(index, "java.math.BigInteger");

        }

    }

    /**
     *         Returns the value of a field/parameter as double value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as a double
     *           @return Field/parameter value as double.
     */
    public double getDouble(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (metaData.type[index]) {

        case 0: // CHAR
            try {
                // CHAR text from decodeNUMBER is parsed with Double.parseDouble, which also
                // accepts forms such as exponents.
                return Double.parseDouble(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "double");
            }

        case 2: // BCD
            try {
                String num = decodeBCD(index);
                return Double.parseDouble(num);
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "double");
            }

        case 6: // NUM
            try {
                return Double.parseDouble(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "double");
            }

        case 7: // FLOAT

            // A FLOAT field is returned exactly as decoded.
            return decodeFLOAT(index);

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            // Integer kinds, INT8 and decfloat widen to double. A long above 2^53 or a DECF34
            // value may lose digits, because a double holds only 53 bits of precision.
            return decodeINT(index);

        case 40: // INT8

            return decodeLONG(index);

        case 29 : // STRING
                try {
                    return Double.parseDouble(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "double");
                }
        case 23: case 24: // DECF16, DECF34
        	// BigDecimal.doubleValue picks the closest double, and it returns infinity for
        	// magnitudes beyond the double range.
        	return decodeDecFloat(index).doubleValue();
            
        default:
            throw createConversionException(index, "double");

        }

    }

    /**
     * Returns the value of a field as BigDecimal.
     * @param index Field/parameter index
     * @throws ConversionException  if the value cannot be converted to BigDecimal
     * @return BigDecimal representation of field/parameter
     */
    public BigDecimal getBigDecimal(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                return new BigDecimal(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 2: // BCD
            try {
                return new BigDecimal(decodeBCD(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 6: // NUM
            try {
                return new BigDecimal(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 7: // FLOAT
            try {
                // new BigDecimal(double) captures the exact binary value of the double, and it
                // throws NumberFormatException for NaN or infinity, which the catch turns into a
                // ConversionException.
                BigDecimal ret = new BigDecimal(decodeFLOAT(index));
                // The result is rounded half-even to the field's declared decimals. For example,
                // 0.1 with decimals 2 becomes 0.10, and 2.345 with decimals 2 rounds from its
                // slightly smaller binary value to 2.34.
                ret = ret.setScale(metaData.decimals[index], java.math.BigDecimal.ROUND_HALF_EVEN);
                return ret;
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            try {
                // Integer kinds and INT8 convert exactly, with scale 0.
                return new BigDecimal(decodeINT(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 40: // INT8

            try {
                return new BigDecimal(decodeLONG(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 29 : // STRING
                try {
                    return new BigDecimal(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "java.math.BigDecimal");
                }
        case 23: case 24: // DECF16, DECF34
            try {
                return decodeDecFloat(index);
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }
        
        default:
            throw createConversionException(index, "java.math.BigDecimal");

        }
    }

    /**
     *         Returns the value of a field as java.util.Date.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be converted to a date value
     *           @return Field/parameter value as Date.
     */
    public Date getDate(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        Date val;
        switch (this.metaData.type[index]) {

        case 1:  // DATE
        case 0:  // CHAR
        case 29: // STRING
                // CHAR and STRING fields are handed to decodeDATE as well, so their content must
                // be in the form that decoder expects.
                val = decodeDATE(index);
                return val;
        case 3: // TIME

                val = decodeTIME(index);
                return val;

        case 51: { // UTCLONG

                long lval = decodeLONG(index);
                // A UTCLONG value is turned into a Date through UtcTypes.UtcLong.toDate.
                return com.sap.conn.jco.util.UtcTypes.UtcLong.toDate(lval);

            }

        default:
            throw createConversionException(index, "java.util.Date");

        }
    }

    /**
     *         Returns the value of a field as java.util.Date holding a time.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be converted to a time value
     *           @return Field/parameter value as Date.
     */
    public Date getTime(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        Date val;
        switch (this.metaData.type[index]) {

        case 3:  // TIME
        case 0:  // CHAR
        case 29: // STRING
                // TIME, CHAR and STRING all use decodeTIME. DATE fields are not accepted here and
                // fall to the exception.
                val = decodeTIME(index);
                return val;

        case 51: { // UTCLONG
                long lval = decodeLONG(index);
                // A UTCLONG is accepted by both getDate and getTime and gives the same Date from
                // each.
                return com.sap.conn.jco.util.UtcTypes.UtcLong.toDate(lval);
            }

        default:
            throw createConversionException(index, "java.util.Date");

        }

    }

    /**
     * Returns the value of a field as byte array.
     * <br>This method is usually used to read the content of byte, xstring and string fields.
     * <br>If the underlying type is a char or string, it is converted to a byte array by using UTF-8 encoding.
     * <br>For other field types byte arrays are only returned if no conversion is needed, otherwise a
     * ConversionException will be thrown.
     *
     * @param index  Field/parameter index
     * @throws ConversionException  if the value is not a byte, decfloat, char, string or xstring field
     * @return field value as byte array
     */
    public byte[] getByteArray(int index) {
    	 checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 4: // BYTE
        case 23: case 24: // DECF16, DECF34
        	
                // For decfloat fields, the stored big-endian bytes are returned as they are, the
                // same bytes getString decodes.
                return decodeBYTE(index);

        case 0: { // CHAR
            	// CHAR text is encoded as UTF-8, so non-ASCII characters take two to four bytes.
            	// The array can therefore be longer than the field's character length.
            	return decodeCHAR(index).getBytes(StandardCharsets.UTF_8);
        }
                
        case 29: // STRING
                // STRING content is encoded the same way, as UTF-8.
                return decodeSTRING(index).getBytes(StandardCharsets.UTF_8);

        case 30: // XSTRING
                return decodeXSTRING(index);
           
        default:
            throw createConversionException(index, "byte[]");

        }
    }

    /**
     * Returns the value of a field as char[].
     * <br>This method is usually used to read the content of char, numc and string fields.
     * 
     * @param index  Field/parameter index
     * @throws ConversionException  if the value is not a char, date, time, numc or string field
     * @return field value as char array, an empty array for an unset string
     */
    public char[] getCharArray(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 0: // CHAR
        case 1: // DATE
        case 3: // TIME
        case 6: // NUM
                return decodeCHARARRAY(index);

        case 29: // STRING
        	String val = decodeSTRING(index);
        	// A null STRING returns the shared empty array instead of null.
        	if (val == null)
        		return JCoRuntime.EMPTY_CHAR_ARRAY;
        	
        	// Otherwise a new array holds a copy of the string's characters, so changing the
        	// returned array does not affect the decoded String.
        	char[] ret = new char[val.length()];
        	val.getChars(0, val.length(), ret, 0);
            return ret;
                
        default:
            throw createConversionException(index, "char[]");

        }
    }

}
