/*
 * Gives a field record generic access and conversion on top of type-specific decode and encode
 * hooks, all steered by the per-field type codes in metaData. The stream, table, structure and
 * ABAP-object accessors check the row and index, then send each field to the decode method that
 * matches its type code. Any other type code gives a ConversionException. toJSON walks every field
 * in metaData order and writes it with JSON escaping. fromJSON reads fields by name through a
 * JSonParser and stores them with the encode hooks, and setValue turns one string into any
 * supported type. Values read from JSON are marked initialized, while values set through setValue
 * are marked edited.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.rt.json.JSonParser;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.jco.util.UtcTypes;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable {

    /**
     * Every method dereferences metaData without a null check, so a subclass must assign it before
     * any accessor, serializer or parser is called.
     */
    protected AbstractMetaData metaData = null;

    protected static final char[] HEXDIGIT = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Written after a field name to close its quote and add the name/value separator.
     */
    protected static final char[] JSON_END_NAME = { '"', ':' };

    /**
     * UTF-8 bytes for the codes read through decodeCHAR and decodeSTRING, raw bytes for the
     * decodeBYTE and decodeXSTRING codes. Any other type code is rejected instead of being
     * converted.
     */
    @Override
	public InputStream getBinaryStream(int index) {
        // The row and index checks run before metaData.type is indexed, so a bad index fails there
        // and not inside a decode hook.
        checkRowCapacity();
        metaData.checkIndex(index);
        switch (metaData.type[index]) {
            case 0:
                return new ByteArrayInputStream(decodeCHAR(index).getBytes(StandardCharsets.UTF_8));
            case 4:
                return new ByteArrayInputStream(decodeBYTE(index));
            case 29:
                return new ByteArrayInputStream(decodeSTRING(index).getBytes(StandardCharsets.UTF_8));
            case 30:
                return new ByteArrayInputStream(decodeXSTRING(index));
            default:
                throw createConversionException(index, "java.io.InputStream");
        }
    }

    /**
     * Only the codes read as text through decodeCHAR or decodeSTRING can be streamed as
     * characters. Binary codes are rejected here, though getBinaryStream accepts them.
     */
    @Override
	public Reader getCharacterStream(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        switch (metaData.type[index]) {
            case 0:
                return new StringReader(decodeCHAR(index));
            case 29:
                return new StringReader(decodeSTRING(index));
            default:
                throw createConversionException(index, "java.io.Reader");
        }
    }

    /**
     * Gives back the nested table from decodeTABLE only when the field's type code is 99, and
     * otherwise a ConversionException naming JCoTable.
     */
    @Override
	public DefaultTable getTable(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        if (metaData.type[index] == 99) {
            return decodeTABLE(index);
        }
        throw createConversionException(index, "com.sap.conn.jco.JCoTable");
    }

    /**
     * The false flag is passed to decodeABAPOBJECT here, just as toJSONDocument does. encodeField
     * passes true when it parses an object.
     */
    @Override
	public DefaultAbapObject getAbapObject(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        if (metaData.type[index] == 16) {
            return decodeABAPOBJECT(index, false);
        }
        throw createConversionException(index, "com.sap.conn.jco.JCoAbapObject");
    }

    /**
     * Gives the nested structure from decodeSTRUCTURE only for type code 17.
     */
    @Override
	public DefaultStructure getStructure(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        if (metaData.type[index] == 17) {
            return decodeSTRUCTURE(index);
        }
        throw createConversionException(index, "com.sap.conn.jco.JCoStructure");
    }
    
    // toXML
    @Override
	public String toXML(int index) {
        // Unlike the typed getters this checks only the index, not the row capacity. Tables and
        // structures become a full XML document named after the field, and any other field becomes
        // a single element.
        metaData.checkIndex(index);
        try {
            switch (metaData.type[index]) {
                case 99:
                    return XMLWriter.createXMLDocument(decodeTABLE(index), metaData.name[index]);
                case 17:
                    return XMLWriter.createXMLDocument(decodeSTRUCTURE(index), metaData.name[index]);
                default:
                    return new XMLWriter().element(this, index).toString();
            }
        } catch (Exception ex) {
            // Any failure while building the XML, checked or unchecked, comes back as a
            // ConversionException with "XML" as the target type.
            throw createConversionException(ex, index, "XML");
        }
    }
    
    @Override
	public String toXML(String fieldName) {
        // The name is resolved through metaData.indexOf, and the index-based overload then does
        // the work and its checks.
        return toXML(metaData.indexOf(fieldName));
    }
    
    @Override
	public String toXML() {
        // Serializes the whole record, with the record name from metaData as the root.
        return XMLWriter.createXMLDocument(this, metaData.recName);
    }
    

    //toJSON
    @Override
	public String toJSON() {
        // A StringWriter collects the text, so the result is whatever was written before any
        // failure.
        StringWriter sw = new StringWriter();
        try {
            toJSON(sw);
        } catch (IOException ioe) {
            // An IOException is traced as critical and not rethrown, so callers get back a string
            // that may be partial and no exception.
            Trace.fireTraceCritical(new StringBuilder(150)
                    .append("[JCoAPI] JCoRecord.toJSON(")
                        .append(metaData.getName())
                    .append(") threw ").append(ioe.toString())
                    .toString()
            );
        }
        return sw.toString();
    }
    
    /**
     * Writes the document and then flushes. Nested structures and tables call this same method, so
     * the writer is flushed after each of them too.
     */
    @Override
	public void toJSON(Writer writer) throws IOException {
        toJSONDocument(writer);
        writer.flush();
    }
    
    /**
     * Writes every field in metaData order as JSON, choosing the form from metaData.getType. Text,
     * date, time, binary and timestamp-like codes become quoted strings, numeric codes become bare
     * numbers, and nested records are written by recursion.
     */
    protected void toJSONDocument(Writer writer) throws IOException {
        
        // vector, i.e. no field name so do NOT add "{" or "}" delimiters
        boolean isVector = (metaData.numFields == 1) && (metaData.name[0].length() == 0);

        // A record with exactly one field whose name is empty is a vector. Its value is written
        // bare, with no braces and no name, and readValuesFromJSON reads it the same way.
        if (!isVector) {
            writer.write('{');
        }
        for (int i = 0; i < metaData.numFields; ++i) {
            // A comma goes before every field except the first, so no comma trails the last value.
            if (i != 0) {
                writer.write(',');
            }
            if (!isVector) {
                writer.write('"');
                writer.write(metaData.name[i]);
                writer.write(JSON_END_NAME);
            }
            switch (metaData.getType(i)) {
                // Codes 0 and 6 are both written as escaped quoted text from the char array,
                // without building a String.
                case 0:
                case 6:
                    writer.write('"');
                    toJSONString(writer, decodeCHAR_AS_ARRAY(i));
                    writer.write('"');
                    break;

                case 1: {
                    final String str = decodeCHAR(i);
                    // An 8-character value is split as 4-2-2 with hyphens, so "12345678" becomes
                    // "1234-56-78". Any other length is written unchanged inside quotes.
                    if (str.length() == 8) {
                        final char[] buffer = new char[10];
                        str.getChars(0, 4, buffer, 0); //year	
                        buffer[4] = '-';
                        str.getChars(4, 6, buffer, 5);  //month
                        buffer[7] = '-';
                        str.getChars(6, 8, buffer, 8); //day

                        writer.write('"');
                        writer.write(buffer, 0, 10);
                        writer.write('"');
                        break;
                    }
                    writer.write('"');
                    writer.write(str);
                    writer.write('"');
                    break;
                }

                case 3: {
                    final String str = decodeCHAR(i);
                    // A 6-character value is split as 2-2-2 with colons, so "123456" becomes
                    // "12:34:56". Any other length is written unchanged.
                    if (str.length() == 6) {
                        final char[] buffer = new char[8];
                        str.getChars(0, 2, buffer, 0); // hour
                        buffer[2] = ':';
                        str.getChars(2, 4, buffer, 3); // minute
                        buffer[5] = ':';
                        str.getChars(4, 6, buffer, 6); // second

                        writer.write('"');
                        writer.write(buffer, 0, 8);
                        writer.write('"');
                        break;
                    }
                    writer.write('"');
                    writer.write(str);
                    writer.write('"');
                    break;
                }

                // The decodeBCD text is written unquoted, so it appears as a JSON number.
                case 2:
                    writer.write(decodeBCD(i));
                    break;
                    
                // Codes 8, 9 and 10 all go through decodeINT and are written as bare decimal
                // integers.
                case 10:
                case 9:
                case 8:
                    writer.write(Integer.toString(decodeINT(i)));
                    break;
                    
                case 40:
                    writer.write(Long.toString(decodeLONG(i)));
                    break;

                case 7:
                    writer.write(Double.toString(decodeFLOAT(i)));
                    break;

                // The bytes from decodeBYTE are read as a big-endian 16-digit decimal float and
                // written as plain decimal text, without an exponent.
                case 23:
                {
                	byte[] value = decodeBYTE(i);
                    writer.write(DecFloat.toPlainString(DecFloatType.DECFLOAT16_BE, value, 0, value.length));
                    break;
                }

                // Same as code 23, but the bytes are read as a 34-digit decimal float.
                case 24:
                {
                	byte[] value = decodeBYTE(i);
                    writer.write(DecFloat.toPlainString(DecFloatType.DECFLOAT34_BE, value, 0, value.length));
                    break;
                }
                
                case 29:
                	writer.write('"');
                    final String str = decodeSTRING(i);
                    // A null string gives an empty quoted value "", so on reading it back the
                    // field gets an empty string, not null.
                    if (str != null) {
                        toJSONString(writer, str);
                    }
                	writer.write('"');
                    break;

                // Binary values are written as Base64 inside quotes, and encodeField decodes them
                // again with Codecs.Base64.
                case 30:
                	writer.write('"');
                    writer.write(Codecs.Base64.encodeAsCharArray(decodeXSTRING(i)));
                    writer.write('"');
                    break;
                    
                case 4:
                	writer.write('"');
                    writer.write(Codecs.Base64.encodeAsCharArray(decodeBYTE(i)));
                    writer.write('"');
                    break;
                    
                // The nested structure writes its own braces and fields through its toJSON.
                case 17:
                    decodeSTRUCTURE(i).toJSON(writer);
                    break;
                    
                case 16:
                {
                    DefaultAbapObject obj = decodeABAPOBJECT(i, false);
                    // A missing object is written as the bare literal null, which encodeField
                    // recognizes by matching its four letters.
                    if (obj == null) {
                        writer.append("null");
                    } else {
                        obj.toJSON(writer);
                    }
                    break;
                }
                
                case 99:
                    decodeTABLE(i).toJSON(writer);
                    break;
                    
                // Codes 51 to 53 keep a long and codes 54 to 59 an int. Each is written as quoted
                // text by the UtcTypes formatter that matches its code.
                case 51:
                	writer.write('"');
                    writer.write(UtcTypes.UtcLong.toString(decodeLONG(i)));
                	writer.write('"');
                    break;
                    
                case 52:
                	writer.write('"');
                    writer.write(UtcTypes.UtcSecond.toString(decodeLONG(i)));
                    writer.write('"');
                	break;
                    
                case 53:
                	writer.write('"');
                    writer.write(UtcTypes.UtcMinute.toString(decodeLONG(i)));
                    writer.write('"');
                	break;
                    
                case 54:
                	writer.write('"');
                    writer.write(UtcTypes.DtDay.toString(decodeINT(i)));
                	writer.write('"');
                    break;
                    
                case 55:
                	writer.write('"');
                    writer.write(UtcTypes.DtWeek.toString(decodeINT(i)));
                	writer.write('"');
                	break;
                    
                case 56:
                	writer.write('"');
                    writer.write(UtcTypes.DtMonth.toString(decodeINT(i)));
                    writer.write('"');
                	break;
                    
                case 57:
                	writer.write('"');
                    writer.write(UtcTypes.TSecond.toString(decodeINT(i)));
                	writer.write('"');
                	break;
                    
                case 58:
                	writer.write('"');
                    // Codes 58 and 59 narrow the decoded int to short, because their formatters
                    // take a short.
                    writer.write(UtcTypes.TMinute.toString((short) decodeINT(i)));
                    writer.write('"');
                	break;
                    
                case 59:
                	writer.write('"');
                    writer.write(UtcTypes.Cday.toString((short) decodeINT(i)));
                    writer.write('"');
                	break;
                    
                // A type code with no JSON form stops serialization with a ConversionException.
                // Text already written for earlier fields stays in the writer.
                default:
                    throw createConversionException(i, "java.lang.String");
            }
        }
        // Closes the object opened at the start. It is skipped for vectors, just as the opening
        // brace is.
        if (!isVector) {
            writer.append('}');
        }
    }
    
    /**
     * Escapes one value for use inside JSON quotes. A character above '"' (0x22) is written
     * unchanged unless it is '/' or '\\', so non-ASCII text passes through raw. A character at or
     * below 0x22 gets a short escape when one exists. Space, '!' and '"' are the printable ones
     * here: space and '!' are written literally and '"' gets a backslash escape.
     */
    protected static void toJSONString(Writer writer, char[] value) throws IOException {
        final int len = value.length;
        for (int i = 0; i < len; ++i) {
            final char ch = value[i];
            if (ch > '"') {
                switch (ch) {
                    case '/':
                        writer.write("\\/");
                        break;
                    case '\\':
                        writer.write("\\\\");
                        break;
                    default:
                        writer.write(ch);
                        break;
                }
            } else {
                switch (ch) {
                    case '\b':
                        writer.write("\\b");
                        break;
                    case '\t':
                        writer.write("\\t");
                        break;
                    case '\n':
                        writer.write("\\n");
                        break;
                    case '\f':
                        writer.write("\\f");
                        break;
                    case '\r':
                        writer.write("\\r");
                        break;
                    case '"':
                        writer.write("\\\"");
                        break;
                    case '!':
                        writer.write('!');	// 33
                        break;
                    case ' ':
                        writer.write(' ');	// 32
                        break;
                    default:
                        writer.write("\\u00");
                        writer.write(HEXDIGIT[ch >> 4]);
                        writer.write(HEXDIGIT[ch & 0xf]);
                        break;
                }
            }
        }
    }
    
    /**
     * The same escaping rules as the char[] overload, but for a CharSequence. A change to one must
     * be made to the other, or CHAR and STRING fields will be escaped differently.
     */
    protected static void toJSONString(Writer writer, CharSequence value) throws IOException {
        final int len = value.length();
        for (int i = 0; i < len; ++i) {
            final char ch = value.charAt(i);
            if (ch > '"') {
                switch (ch) {
                    case '/':
                        writer.write("\\/");
                        break;
                    case '\\':
                        writer.write("\\\\");
                        break;
                    default:
                        writer.write(ch);
                        break;
                }
            } else {
                switch (ch) {
                    case '\b':
                        writer.write("\\b");
                        break;
                    case '\t':
                        writer.write("\\t");
                        break;
                    case '\n':
                        writer.write("\\n");
                        break;
                    case '\f':
                        writer.write("\\f");
                        break;
                    case '\r':
                        writer.write("\\r");
                        break;
                    case '"':
                        writer.write("\\\"");
                        break;
                    case '!':
                        writer.write('!');	// 33
                        break;
                    case ' ':
                        writer.write(' ');	// 32
                        break;
                    default:
                        writer.write("\\u00");
                        writer.write(HEXDIGIT[ch >> 4]);
                        writer.write(HEXDIGIT[ch & 0xf]);
                        break;
                }
            }
        }
    }
    
    //fromJSON
    @Override
	public void fromJSON(Reader reader) {
        // Wraps the reader in a JSonParser and fills this record's fields from it. Fields missing
        // from the input keep their current values.
        readValuesFromJSON(new JSonParser(reader));
    }

    @Override
	public void fromJSON(String data) {
        // The reader is closed only after parsing returns normally. An exception from parsing
        // skips the close.
        StringReader reader = new StringReader(data);
        fromJSON(reader);
        reader.close();
    }
    
    
    /**
     * Reads one JSON object or vector into this record. Nested structures and tables use it too,
     * so they share this parser.
     */
    protected void readValuesFromJSON(JSonParser parser) {

        //vector
        boolean isVector = (metaData.numFields == 1) && (metaData.name[0].length() == 0);

        try {
            // The vector form has no braces or names, so values are read by position instead.
            if (isVector) {
                readValuesFromVector(parser);
                return;
            }
            // Parsing fails unless the object starts with '{'.
            parser.assertChar('{');
            boolean assumeComma = false;
            // The peeked character only stops the loop on '}'. Any other character is pushed back
            // with undo so that the comma or name parsers see it.
            while (parser.nextNonBlankChar() != '}') {
                parser.undo();
                // No comma is expected before the first member. After that a comma must come
                // before each member.
                if (assumeComma) {
                    parser.assertChar(',');
                }
                // Member names are matched against the field names in hashOfIndices. A name with
                // no matching field gives null, and that member is skipped, not rejected.
                Integer fieldIndex = metaData.hashOfIndices.get(parser.nextString());
                parser.assertChar(':');
                if (fieldIndex != null) {
                    encodeField(parser, fieldIndex);
                    assumeComma = true;
                } else {
                    // skipField consumes the unknown value, and its result decides whether a comma
                    // is required before the next member.
                    assumeComma = parser.skipField();
                }
            }
        } catch (IOException ioe) {
            // An IOException is traced, not rethrown. Fields stored before the failure keep their
            // new values, and the rest stay as they were.
            Trace.fireTraceCritical(new StringBuilder(150)
                    .append("[JCoAPI] JCoRecord.readValuesFromJSON(")
                        .append(metaData.getName())
                    .append(") threw ").append(ioe.toString())
                    .toString()
            );
        }
    }

    /**
     * Reads the values by position, separated by commas, starting with field 0, with no
     * surrounding brackets.
     */
    private void readValuesFromVector(JSonParser parser) throws IOException {
        if (metaData.numFields <= 0) {
            return;
        }
        encodeField(parser, 0);
        for (int i = 1; i < metaData.numFields; i++) {
            parser.assertChar(',');
            encodeField(parser, i);
        }
    }

    /**
     * Parses one value of the field's type from the current parser position and stores it through
     * the matching encode hook. Only after success is the field marked initialized. Any exception
     * leaves that mark unset for this field.
     */
    private void encodeField(JSonParser parser, int fieldIndex) throws IOException {
        switch (metaData.getType(fieldIndex)) {

            case 0:
            case 6:
                encodeCHAR(parser.nextString(), fieldIndex);
                break;
                
            case 2:
            {
                String nextValue = parser.nextFloatAsString();
                // A value in exponent form is first expanded with BigDecimal, because encodeBCD
                // receives plain text. For example "1.5E2" becomes "150".
                if (!StringUtil.endsWithExponent(nextValue, true)) {
                    encodeBCD(nextValue, fieldIndex);
                } else {
                    try {
                        encodeBCD(new BigDecimal(nextValue.trim()).toPlainString(), fieldIndex);
                    } catch (ConversionException ce) {
                        throw createConversionException(fieldIndex, "java.lang.String", nextValue, ce);
                    } catch (NumberFormatException nfe) {
                        // Text that BigDecimal cannot parse is reported with the offending value
                        // but no cause, while a ConversionException from encodeBCD is kept as the
                        // cause.
                        throw createConversionException(fieldIndex, "java.lang.String", nextValue);
                    }
                }
                break;
            }

            // Dates and times come in as JSON strings, and any failure from the encoder is wrapped
            // with the input text so the bad value can be seen.
            case 1: {
                String nextValue = parser.nextString();
                try {
                    encodeDATE(nextValue, fieldIndex);
                } catch (Exception ex) {
                    throw createConversionException(fieldIndex, "java.lang.String", nextValue, ex);
                }
                break;
            }

            case 3: {
                String nextValue = parser.nextString();
                try {
                    encodeTIME(nextValue, fieldIndex);
                } catch (Exception ex) {
                    throw createConversionException(fieldIndex, "java.lang.String", nextValue, ex);
                }
                break;
            }
            
            case 10:
            case 9:
            case 8:
                // The parser takes an integer written either as a bare number or as a quoted
                // string. Code 40 does the same for longs.
                encodeINT(parser.nextIntOrIntString(), fieldIndex);
                break;

            case 40:
                encodeLONG(parser.nextLongOrLongString(), fieldIndex);
                break;
                
            case 7:
                encodeFLOAT(Double.parseDouble(parser.nextFloatAsString()), fieldIndex);
                break;

            case 23:
            case 24:
            	// Both decimal float codes are parsed through BigDecimal. A malformed number
            	// throws NumberFormatException here without being wrapped.
            	encodeDecFloat(new BigDecimal(parser.nextFloatAsString()), fieldIndex);
            	break;
            	
            case 29:
                // string
                encodeSTRING(parser.nextString(), fieldIndex);
                break;
                
            case 30:
                encodeXSTRING(Codecs.Base64.decode(parser.nextString()), fieldIndex);
                break;
 
            case 4:
                encodeBYTE(Codecs.Base64.decode(parser.nextString()), fieldIndex);
                break;
                
            // The current nested structure is read, filled in place from the JSON, and written
            // back with encodeSTRUCTURE, so the nested record is replaced as a whole.
            case 17:
                DefaultStructure struct = decodeSTRUCTURE(fieldIndex);
                struct.readValuesFromJSON(parser);
                encodeSTRUCTURE(struct, fieldIndex);
                break;

            // Tables follow the same read, fill and write-back pattern. The table parses its own
            // array form through readValuesFromJSON.
            case 99:
                DefaultTable table = decodeTABLE(fieldIndex);
                table.readValuesFromJSON(parser);
                encodeTABLE(table, fieldIndex);
                break;

            case 16: {
                // Anything other than '{' must spell out null letter by letter. Any other literal
                // fails in assertChar, and a match stores a null object.
                if (parser.nextNonBlankChar() != '{') {
                    parser.undo();
                    parser.assertChar('n');
                    parser.assertChar('u');
                    parser.assertChar('l');
                    parser.assertChar('l');
                    encodeABAPOBJECT(null, fieldIndex);
                    break;
                }
                // The '{' has already been consumed by the peek, so undo pushes it back before the
                // object parses itself, because its own parsing expects to see the brace.
                DefaultAbapObject obj = decodeABAPOBJECT(fieldIndex, true);
                parser.undo();
                obj.readValuesFromJSON(parser);
                encodeABAPOBJECT(obj, fieldIndex);
                break;
            }
            
            // The UtcTypes and date-part codes arrive as strings and are parsed by the matching
            // UtcTypes parser before being stored as long or int. This matches the quoted form
            // toJSONDocument writes.
            case 51:
                encodeLONG(UtcTypes.UtcLong.parse(parser.nextString()), fieldIndex);
                break;
                
            case 52:
                encodeLONG(UtcTypes.UtcSecond.parse(parser.nextString()), fieldIndex);
                break;
                
            case 53:
                encodeLONG(UtcTypes.UtcMinute.parse(parser.nextString()), fieldIndex);
                break;
                
            case 54:
                encodeINT(UtcTypes.DtDay.parse(parser.nextString()), fieldIndex);
                break;
                
            case 55:
                encodeINT(UtcTypes.DtWeek.parse(parser.nextString()), fieldIndex);
                break;
                
            case 56:
                encodeINT(UtcTypes.DtMonth.parse(parser.nextString()), fieldIndex);
                break;
                
            case 57:
                encodeINT(UtcTypes.TSecond.parse(parser.nextString()), fieldIndex);
                break;
                
            case 58:
                encodeINT(UtcTypes.TMinute.parse(parser.nextString()), fieldIndex);
                break;
                
            case 59:
                encodeINT(UtcTypes.Cday.parse(parser.nextString()), fieldIndex);
                break;

            // A type code with no JSON reader is rejected. No input value is reported, because
            // none was read.
            default:
                throw createConversionException(fieldIndex, "java.lang.String", (String) null);
        }

        // Reached only when the switch completes normally.
        setInitialized(fieldIndex);
    }
    
    /**
     * Converts one string to the field's type. A null or empty string resets the field through
     * initializeField and returns without marking it edited. Most parse failures are collected in
     * conversion_error and reported together after the switch.
     */
    @Override
	public void setValue(int index, String value) {
       checkRowCapacity();
       metaData.checkIndex(index);
       if (value == null || value.length() == 0) {
               initializeField(index);
               return;
       }
       // Set by the catch blocks so that one ConversionException, carrying the original text, is
       // thrown after the switch.
       boolean conversion_error = false;
       switch (metaData.type[index]) {
               case 0:
                       encodeCHAR(value, index);
                       break;

               case 2:
            	   // The same exponent expansion as the JSON path. Here an unparsable number sets
            	   // the flag, while an encoder failure is wrapped at once with its cause.
            	   if (!StringUtil.endsWithExponent(value, true)) {
            		   encodeBCD(value, index);
            	   } else {
            		   try {
            			   encodeBCD(new BigDecimal(value.trim()).toPlainString(), index);
            		   } catch (ConversionException ce) {
            			   throw createConversionException(index, "java.lang.String", value, ce);
            		   } catch (NumberFormatException nfe) {
            			   conversion_error = true;
            		   }
            	   }
            	   break;

               // Any exception from date or time encoding counts as a plain conversion error, and
               // the cause is dropped.
               case 1:
                       try {
                               encodeDATE(value, index);
                       } catch (Exception ex) {
                               conversion_error = true;
                       }
                       break;

               case 3: {
                       try {
                               encodeTIME(value, index);
                       } catch (Exception ex) {
                               conversion_error = true;
                       }
                       break;
               }

               // Binary codes take hexadecimal text here, whereas the JSON path uses Base64. Any
               // runtime failure while decoding or encoding sets the flag.
               case 4:
                       try {
                               encodeBYTE(Codecs.Hex.decode(value), index);
                       } catch (RuntimeException re) {
                               conversion_error = true;
                       }
                       break;

               // Code 6 goes through encodeNUM here, whereas the JSON reader stores the same code
               // with encodeCHAR.
               case 6:
                       try {
                               encodeNUM(value, index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 7:
                       try {
                               encodeFLOAT(Double.parseDouble(value), index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 10:
               case 9:
               case 8:
                       try {
                               // Codes 8, 9 and 10 share the int parser, so text outside the int
                               // range also ends in the conversion error.
                               encodeINT(Integer.parseInt(value), index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 40:
                       try {
                               encodeLONG(Long.parseLong(value), index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 23:
               case 24:
                       // NumberFormatException extends RuntimeException, so it must be caught
                       // first. That way malformed text sets the flag, while other runtime
                       // failures from encodeDecFloat are wrapped with their cause.
                       try {
                               encodeDecFloat(new BigDecimal(value), index);
                       } catch (NumberFormatException nfe) {
                           conversion_error = true;
                       } catch (RuntimeException re) {
                    	   throw createConversionException(index, "java.lang.String", value, re);
                       }
                       break;

               case 29:
                       encodeSTRING(value, index);
                       break;

               case 30:
                       try {
                               encodeXSTRING(Codecs.Hex.decode(value), index);
                       } catch (RuntimeException re) {
                               conversion_error = true;
                       }
                       break;
               // For codes 51 to 59 no exception is caught, so a UtcTypes parse failure reaches
               // the caller unchanged and not as a ConversionException.
               case 51: {
            	   long lval = UtcTypes.UtcLong.parse(value);
                   encodeLONG(lval, index);
                   break;
               }                   
               case 52: {
                   long lval = UtcTypes.UtcSecond.parse(value);
                   encodeLONG(lval, index);
                   break;
               }                   
               case 53: {
                   long lval = UtcTypes.UtcMinute.parse(value);
                   encodeLONG(lval, index);
                   break;
               }                   
               case 54: {
                   int ival = UtcTypes.DtDay.parse(value);
                   encodeINT(ival, index);
                    break;
               }                   
               case 55: {
                   int ival = UtcTypes.DtWeek.parse(value);
                   encodeINT(ival, index);
                   break;
               }                   
               case 56: {
                   int ival = UtcTypes.DtMonth.parse(value);
                   encodeINT(ival, index);
                   break;
               }                   
               case 57: {
                   int ival = UtcTypes.TSecond.parse(value);
                   encodeINT(ival, index);
                   break;
               }                   
               // The short results for codes 58 and 59 widen to int for encodeINT.
               case 58: {
                   short sval = UtcTypes.TMinute.parse(value);
                   encodeINT(sval, index);
                   break;
               }                   
               case 59: {
                   short sval = UtcTypes.Cday.parse(value);
                   encodeINT(sval, index);
                   break;
               }                   
               // A type code with no string conversion, such as a table or structure, is always
               // reported as a conversion error.
               default:
                       conversion_error = true;
       }
       // Thrown before setEdited, so a rejected value never marks the field edited.
       if (conversion_error) {
               throw createConversionException(index, "java.lang.String", value);
       }
       // Reached only after a successful encode. It marks the field edited, while the JSON path
       // marks fields initialized instead.
       setEdited(index);
    }
}
