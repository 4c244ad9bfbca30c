/*
 * Holds the values of one JCo record and turns them into Java values, text and XML. Flat fields
 * live in a char array, at the offsets and lengths that metaData gives for each field index. Table
 * records keep one such array per row in tableDataRows, and the row cursor picks which one is
 * read. Strings, byte strings, nested structures, tables and ABAP objects live in odata, with
 * numOdata slots per row. The decode methods read the field at the current row, and toString,
 * write and writeXML build their output from them, so callers set row before decoding a table
 * field.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Base class of JCo records. Flat field values are held in a char buffer,
 * complex field values in an object array.
 */
public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable {

	// kind of record: 1 parameters, 2 structure, 4 table, 16 request, 32 response, 64 ABAP object
	protected byte recType = 1;
	/**
	 * Gives each field index its type code, offsets, lengths, decimals, name and odata slot, which
	 * every decode and write method reads; it must be set before any of them is called.
	 */
	protected AbstractMetaData metaData = null;
	
	/**
	 * The byte-serialized data of this record
	 */
	protected char[] data = JCoRuntime.EMPTY_CHAR_ARRAY;
	/**
	 * Only read when recType is 4. The decode methods then use tableDataRows[row] instead of data,
	 * so row must be below the number of row buffers.
	 */
	protected char[][] tableDataRows = null; // row buffers of a table record
	
	/**
	 * Holds the field data that requires more data structures than a simple byte array.
	 * The order of field data within the array is described by {@link AbstractMetaData#oindex}.
	 */
	protected Object[] odata = JCoRuntime.EMPTY_OBJ_ARRAY;
	
	/**
	 * if this is a table, the number of rows
	 */
	protected int numRows = 0;
	/**
	 * Current row of a table record. It selects the row buffer and, multiplied by
	 * metaData.numOdata, the first of that row's slots in odata.
	 */
	protected int row = 0;
	/**
	 * Upper-case hex digits indexed by nibble value, used by write to print byte fields.
	 */
	protected static final char[] HEXDIGIT = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'}; 
	/**
	 * Chooses which branch of decodeTIME parses time text: the timerfc/timeiso formatters, or the
	 * ddtimerfc/ddtimeiso ones with a prefixed value.
	 */
	protected static final boolean useSimpleTimePatterns;
	
/*
 * Decode functions 
 */	

	protected final Date decodeTIME(int index) {
		// Fields of type 29 are read from odata and right-trimmed; every other type is read as
		// fixed-length chars through decodeCHAR.
		String str = metaData.type[index] == 29
		             ? StringUtil.rightTrim(decodeSTRING(index))
		             : decodeCHAR(index);
		int len = str.length();
		// An empty text decodes to null, not to a time of zero.
		if (len == 0) {
			return null;
		}
		try {

			if (useSimpleTimePatterns) {
				switch (len) {
					case 6:
						SimpleDateFormat tmptimerfc = timerfc.get();
						// The lenient flag is reset in finally, so later parses through the same
						// formatter object stay strict even when the lenient parse fails.
						if (str.equals("240000")) {  // end of day is only accepted by a lenient parser
							try {
								tmptimerfc.setLenient(true);
								return tmptimerfc.parse("240000");
							}
							catch (Exception e) {
								// fall back to the strict parse below
							}
							finally {
								tmptimerfc.setLenient(false);
							}
						}
						return tmptimerfc.parse(str);
					case 8:
						SimpleDateFormat tmptimeiso = timeiso.get();
						if (str.equals("24:00:00")) { // end of day is only accepted by a lenient parser
							try {
								tmptimeiso.setLenient(true);
								return tmptimeiso.parse("24:00:00");
							}
							catch (Exception e) {
								// fall back to the strict parse below
							}
							finally {
								tmptimeiso.setLenient(false);
							}
						}
						return tmptimeiso.parse(str);
					// For other lengths the formatter is chosen by content: text without ':' goes
					// to timerfc, text with ':' goes to timeiso.
					default:
						return str.indexOf(':') < 0
						       ? timerfc.get().parse(str)
						       : timeiso.get().parse(str);
				}
			}
			else {
				Date date;
				switch (len) {
					case 6:
						// Each six-digit time gets the prefix "2|" before parsing. "240000" is
						// rewritten to "3|000000", so end of day parses strictly as a zero clock
						// time with a prefix one higher.
						if (str.equals("000000")) {
							date = ddtimerfc.get().parse("2|000000");
						}
						else if (str.equals("240000")) {
							date = ddtimerfc.get().parse("3|000000");
						}
						else {
							String ddtime = new StringBuilder(8).append('2').append('|').append(str).toString();
							date = ddtimerfc.get().parse(ddtime);
						}
						break;
					case 8:
						if (str.equals("00:00:00")) {
							date = ddtimeiso.get().parse("2|00:00:00");
						}
						else if (str.equals("24:00:00")) {
							date = ddtimeiso.get().parse("3|00:00:00");
						}
						else {
							String ddtime = new StringBuilder(10).append('2').append('|').append(str).toString();
							date = ddtimeiso.get().parse(ddtime);
						}
						break;
					default:
						// The capacity len + 2 makes room for the two prefix chars.
						String ddtime = new StringBuilder(len + 2).append('2').append('|').append(str).toString();
						date = str.indexOf(':') < 0
							   ?  ddtimerfc.get().parse(ddtime)
							   :  ddtimeiso.get().parse(ddtime);
						break;
				}
				return date;
			}

		}
		catch (Exception ex) {
			// Any parse failure is wrapped with the field index, the text that failed and the
			// target type.
			throw createConversionException(ex, index, str, "java.util.Date");
		}
	}

	/**
	 * Returns the field text exactly as decodeCHAR gives it; nothing here checks or trims the
	 * digits.
	 */
	protected final String decodeNUM(int index) {
		return decodeCHAR(index);
	}
	
	/**
	 * Returns the number as text with surrounding blanks removed and a trailing sign moved to the
	 * front. For example, "  123-  " becomes "-123" and "45+" becomes "45". An all-blank field
	 * yields "0".
	 */
	protected final String decodeNUMBER(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index] - 1;
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
		
		// skip leading blanks
		while(ioffset <= iend && temp_data[ioffset] == ' ') {
			ioffset++;
		}
		// skip trailing blanks
		while(iend >= ioffset && temp_data[iend] == ' ') {
			iend--;
		}
		
		// Reached when the field holds only blanks, or has zero length.
		if (ioffset > iend) {
			return "0"; // blank numbers are 0
		}
		
		// detect minus sign at the end
		if (temp_data[iend] == '-') {
			StringBuilder sb = new StringBuilder(iend - ioffset + 1);
			sb.append('-');
			// Copies the chars before the trailing '-', so the result is the sign followed by the
			// digits.
			sb.append(temp_data, ioffset, iend - ioffset);
			return sb.toString();
		}
		else if (temp_data[iend] == '+') {
			// A trailing '+' is dropped only when the text does not also start with a sign; "+5+"
			// is returned whole.
			if (temp_data[ioffset] != '-' && temp_data[ioffset] != '+') {
				iend--;
			}
		}
		// else no sign
		return new String(temp_data, ioffset, iend - ioffset + 1);
	}
	
	/**
	 * Decodes a packed decimal. length[0] bytes hold 2*length-1 digit nibbles followed by one sign
	 * nibble, and each char of the buffer carries four nibbles, high nibble first. With 3 bytes
	 * and 2 decimals, nibbles 0,1,2,3,4 and sign 0xD give ilength 5, lradix 3 and the result
	 * "-12.34".
	 */
	protected final String decodeBCD(int index) {
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
		int ioffset = metaData.boffset[index];
		int idecimals = metaData.decimals[index];
		int ilength = metaData.length[0][index]*2-1;
		int lradix = ilength - idecimals;
		
		int i = 0, nibbleValue = 0;
		StringBuilder sb = new StringBuilder(ilength + 2);
		
		// The sign nibble sits at nibble position ilength: in char ilength>>2, shifted right by (3
		// - ilength%4) * 4 bits.
		int signNibble = (temp_data[ioffset + (ilength>>2)] >> (((3-(ilength&3)) << 2))) & 0x0F;  // determine sign
		
		// Only 0xC and 0xD are accepted as signs; any other value throws before a single digit is
		// read.
		if (signNibble != 0x0C && signNibble != 0x0D) {
			throw new ConversionException("Incorrectly encoded sign for BCD field "
			                              + metaData.name[index] + " in record " + metaData.recName);
		}
		
		// skip leading zeroes
		for (; i<ilength && (nibbleValue = (temp_data[ioffset + (i>>2)] >> (((3-(i&3)) << 2))) & 0x0F) == 0; ++i) {
		}
		// The minus is written only when a nonzero digit was found, so a zero value with sign 0xD
		// gives "0" and not "-0".
		if (nibbleValue != 0 && signNibble == 0x0D) {
			sb.append('-');
		}
		
		// generate number prior to influence of decimals
		if (i >= lradix) {
			sb.append('0');
		}
		else {
			for (; i<lradix          ; ++i) {
				nibbleValue = (temp_data[ioffset + (i>>2)] >> (((3-(i&3)) << 2))) & 0x0F;
				sb.append((char)(0x30+nibbleValue));
			}
		}
		
		// generate digits after decimal point
		if (idecimals > 0) {
			sb.append('.');
			// Fraction digits start again at lradix, so zeros skipped by the leading-zero loop are
			// still written.
			for (i=lradix; i<ilength         ; ++i) {
				nibbleValue = (temp_data[ioffset + (i>>2)] >> (((3-(i&3)) << 2))) & 0x0F;
				sb.append((char)(0x30+nibbleValue));
			}
		}
		return sb.toString();
	}

	/**
	 * Unpacks length[0] bytes, two per char with the high byte first; for an odd length only the
	 * high byte of the last char is used.
	 */
	public final byte[] decodeBYTE(int index) {
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
		int ioffset = metaData.boffset[index];
		int ilength = metaData.length[0][index];
		
		byte[] value = new byte[ilength];
		for (int i=0; i<ilength; i++) {
			value[i] = (byte)((temp_data[ioffset+(i>>1)] >> (((1-(i&1)) << 3))) & 0xFF);
		}
		return value;
	}
	
	public final String decodeSTRING(int index) {
		// Reads this field's slot in the current row's part of odata; the cast expects a String or
		// null there.
		return (String) odata[row * metaData.numOdata + metaData.oindex[index]];
	}
	
	protected final BigDecimal decodeDecFloat(int index) {
		byte[] bytes = decodeBYTE(index);
		// An 8-byte field is read as the 16-digit big-endian decimal float, and any other length
		// as the 34-digit form.
		DecFloatType type = bytes.length == 8 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
		return DecFloat.toBigDecimal(type, bytes, 0, bytes.length);
	}

	public final byte[] decodeXSTRING(int index) {
		return (byte[]) odata[row * metaData.numOdata + metaData.oindex[index]];
	}

	public final DefaultStructure decodeSTRUCTURE(int index) {
		return (DefaultStructure) odata[row * metaData.numOdata + metaData.oindex[index]];
	}
	
	public final DefaultTable decodeTABLE(int index) {
		DefaultTable table = (DefaultTable) odata[row * metaData.numOdata + metaData.oindex[index]];
		if (table != null) {
			// The nested table is moved to its first row before it is returned, so a caller always
			// starts reading there.
			table.firstRow();
		}
		return table;
	}

	protected final DefaultAbapObject decodeABAPOBJECT(int index, boolean create) {
		DefaultAbapObject abapObj = (DefaultAbapObject) odata[row * metaData.numOdata + metaData.oindex[index]];
		// With create set, an empty slot is filled with a new DefaultAbapObject built from the
		// field's class metadata and stored in odata, so later calls return that same object.
		// Without class metadata, null is returned.
		if (abapObj == null && create) {
			JCoClassMetaData classMetaData = metaData.getClassMetaData(index);
			if (classMetaData != null) {
				abapObj = new DefaultAbapObject(classMetaData);
				odata[row * metaData.numOdata + metaData.oindex[index]] = abapObj;
			}
		}
		return abapObj;
	}
	
	
	/**
	 * Returns the record that holds the field addressed by the given index path.<br>
	 * For nested flat fields the path is followed through the nested structures,
	 * otherwise this record is returned.
	 * 
	 * @param isNestedFlat
	 * 			Indicates that the field lies inside nested structures.
	 * @param indices
	 * 			The field indices leading to the field, the last one being the field itself.
	 * @param markAsInitialized
	 * 			Indicates flagging the structures on the path as initialized.
	 * @return The found field record. 
	 */
	public AbstractRecord getFieldRecord(boolean isNestedFlat, List<Integer> indices, boolean markAsInitialized) {
		// Only nested flat fields walk the path; for all other fields, indices and
		// markAsInitialized are ignored.
		if (isNestedFlat) {
			// get field record of the field
			return this.getNestedFieldRecord(indices, markAsInitialized);
		}
		return this;
	}

	/**
	 * Follows every index but the last through decodeSTRUCTURE; the last index names the field
	 * inside the returned record. A path of one or zero indices returns this record. With
	 * markAsInitialized, each structure field is flagged through setInitialized on its holding
	 * record before the walk descends into it.
	 */
	public AbstractRecord getNestedFieldRecord(List<Integer> indices, boolean markAsInitialized) {
		AbstractRecord currentRecord = this;
		int length = indices.size() - 1;
		for (int i=0; i<length; i++) {
			int tmpIndex = indices.get(i).intValue();
			if (markAsInitialized) {
				currentRecord.setInitialized(tmpIndex);
			}
			currentRecord = currentRecord.decodeSTRUCTURE(tmpIndex);
		}
		return currentRecord;
	}
	
	public boolean equalsValuesInPrimitiveField(int columnIndex, AbstractRecord savedRec) {
		int ioffset = metaData.boffset[columnIndex];
		int ilength = metaData.blength[columnIndex];
		// Compares the field's chars at the same offset in both records' data arrays. It reads
		// data, not a table row buffer, and expects both records to have the same layout.
		return RfcUtilities.charArraySequenceEquals(savedRec.data, ioffset, this.data, ioffset, ilength);
	}
	
	/**
	 * Formats d with exactly decimals fraction digits, rounding half away from zero. The magnitude
	 * is scaled by ten once per decimal, 0.5 is added, and the result is truncated to a long. For
	 * -3.14159 with 2 decimals this gives 314.659, the digits "314" and the result "-3.14".
	 * Magnitudes outside the long range go through BigDecimal with HALF_UP instead.
	 */
	private static String dtoa(double d, int decimals) {
		String str;
		StringBuilder sb;
		boolean negative = false;
		double dbl;
		if (d < 0) {
			// outside the long range the digit arithmetic below does not work
			if (d <= (double)Long.MIN_VALUE) {
				return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
			}
			negative = true;
			dbl = -d;
		}
		else {
			if (d >= +(double)Long.MAX_VALUE) {
				return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
			}
			dbl = d;
		}
		int i = decimals;
		while (--i >= 0) {
			dbl *= 10f;
		}
		dbl += 0.5f; // round half up by truncation
		// the scaled value must still fit into a long
		if (dbl > (double)Long.MAX_VALUE) {
			return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		}
		str = String.valueOf((long)dbl);
		i = str.length();
		// Fewer digits than decimals means the value is below one, so zeros are padded after "0.".
		// For 0.05 with 3 decimals, the digits "50" become "0.050".
		if (i <= decimals) { // 0.xxx
			i = decimals - i;
			if (negative) {
				sb = new StringBuilder(i + 3);
				sb.append("-0.");
			} else {
				sb = new StringBuilder(i + 2);
				sb.append("0.");
			}
			while (--i >= 0) {
				sb.append('0');
			}
			sb.append(str);
			return sb.toString();
		}
		if (decimals == 0) {
			if (negative) {
				return new StringBuilder(i + 1).append('-').append(str).toString();
			}
			else {
				return str;
			}
		}
		if (negative) {
			sb = new StringBuilder(i + 2);
			sb.append('-').append(str);
			// The point goes one place further right than in the positive case, because the '-'
			// already takes the first position.
			sb.insert(i - decimals + 1, '.');
		}
		else {
			sb = new StringBuilder(i + 1);
			sb.append(str);
			sb.insert(i - decimals, '.');
		}
		return sb.toString();
	}
	
	/**
	 * Returns the part before the '.'. For example, "12.000" and "12." both give "12", and text
	 * without a point is returned whole. A nonzero fraction, as in "12.5", throws
	 * NumberFormatException.
	 */
	private static String getIntegerNumber(String decimalNumber) throws NumberFormatException {
		int dot = decimalNumber.indexOf('.');
		if (dot < 0) {
			dot = decimalNumber.length();
		}
		else { // check fraction contains only zeros
			for (int i=dot+1; i<decimalNumber.length(); i++) {
				if (decimalNumber.charAt(i) != '0') {
					throw new NumberFormatException("fraction part is not zero: " + decimalNumber);
				}
			}
		}
		return decimalNumber.substring(0, dot);
	}

/*
 * Misc functions
 */ 

	public String toString() {
		// Renders the record as a text grid with these lines: a rule line, the record kind and
		// name, the field names, the offset digits, and one line per data row. Every cell is
		// bounded by '|'. Each section chooses column widths by field type in the same way.
		StringBuilder sb = new StringBuilder(200);
		String lineString, iname;
		int numFields, ilength = 0;
		// The data loop moves the row cursor to read each row, so its value is saved here and
		// restored before returning.
		int row_save = row;
		int length;
				
		// build line rule
		sb.append('|');
		for (int index=0; index < metaData.numFields; index++) {
			switch (metaData.type[index]) {
				case 2:
				case 4:
				case 7:
				case 8:
				case 9:
				case 10:
				case 23:
				case 24:
				case 40:
					// These types get four columns per unit of blength, matching the three spaces
					// and one digit written per unit in the offset row.
					length = metaData.blength[index];
					for (int i = 0; i < length; i++) {
						sb.append("----");
					}
				break;
				// A type 99 field without a name is sized by the metadata's typeName; a named one
				// falls through and is sized by its name.
				case 99:
					if (metaData.name[index].length() == 0) {
						length = ((DefaultRecordMetaData)metaData).typeName.length();
						for (int i = 0; i < length; i++) {
							sb.append('-');
						}
						break;
					}
					// fall through for named fields
				case 16:
				case 17:
				case 29:
				case 30:
					length = metaData.name[index].length();
					for (int i = 0; i < length; i++) {
						sb.append('-');
					}
				break;
				default:
					length = metaData.blength[index];
					for (int i = 0; i < length; i++) {
						sb.append('-');
					}
				break;
			}
			sb.append('|');			
		}
		lineString = sb.toString();
		
		sb.append(JCoRuntime.CRLF);
		
		// add struct/table information
		switch (recType) {
			case 16:
				sb.append("| REQUEST");
			break;
			case 32:
				sb.append("| RESPONSE");
			break;
			case 2:
				sb.append("| STRUCTURE");
			break;
			case 4:
				sb.append("| TABLE");
			break;
			case 1:
				sb.append("| PARAMETERS");	
			break;
			case 64:
				sb.append("| ABAPOBJECT");
			break;
		}
		
		sb.append(" '");
		sb.append(metaData.recName);
		sb.append('\'');
		
		sb.append(JCoRuntime.CRLF);
		
		// add line delimiter
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);

		// add names
		numFields = metaData.numFields;
		for (int index=0; index < numFields; index++) {
			iname = metaData.name[index];
			switch (metaData.type[index]) {
					case 2:
					case 4:
					case 7:
					case 8:
					case 9:
					case 10:
					case 23:
					case 24:
					case 40:
						ilength = metaData.blength[index] * 4;  
					break;
					case 99:
						if (iname.length() == 0) {
							iname = ((DefaultRecordMetaData)metaData).typeName;
						}
					case 16:
					case 17:
					case 29:
					case 30:
						ilength = iname.length();
					break;
					default:
						ilength = metaData.blength[index]; 	
					break;
			}
			
			// Names longer than the column are cut, and shorter ones are padded with blanks to the
			// column width.
			if (iname.length() > ilength) {
				iname = iname.substring(0,ilength); 
			}
			sb.append('|');
			sb.append(iname);
			
			int i = iname.length();
			length = ilength;
			for (; i<length; i++) {
				sb.append(' ');
			}
		}
		sb.append('|');
		
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);
		
		sb.append('|');
		
		// generate offset
		numFields = metaData.numFields;
		for (int index=0; index < numFields; index++) {
			switch (metaData.type[index]) {
				case 2:
				case 4:
				case 7:
				case 8:
				case 9:
				case 10:
				case 23:
				case 24:
				case 40:
					length = metaData.boffset[index] + metaData.blength[index];
					for (int i = metaData.boffset[index]; i<length; i++) {
						sb.append("   ");
						sb.append(i%10);
					}
				break;
				case 99:
					if (metaData.name[index].length() == 0) {
						length = ((DefaultRecordMetaData)metaData).typeName.length();
						for (int i = 0; i < length; i++) {
							sb.append(' ');
						}
						break;
					}
					// fall through for named fields
				case 16:
				case 17:
				case 29:
				case 30:
					length = metaData.name[index].length();
					for (int i = 0; i < length; i++) {
						sb.append(' ');
					}
				break;
				default:
					length = metaData.boffset[index] + metaData.blength[index];
					for (int i = metaData.boffset[index]; i < length; i++) {
							sb.append(i%10);
					}
				break;
			}
			sb.append('|');
		}
		sb.append(JCoRuntime.CRLF);		// append a line delimiter
		sb.append(lineString);			// append a line delimiter
		sb.append(JCoRuntime.CRLF);
		
		char[] tmpData = null;
		int numFields2;
		
		// one line per row
		if (numRows > 0) {
			// Writes one line per row; when numRows is 0, no data lines appear.
			for (row=0; row < numRows; row++) {
				// Non-table records, and tables without row buffers, read the single data array
				// for every row.
				tmpData = recType == 4 && tableDataRows != null
						  ? tableDataRows[row]
						  : data;
				
				sb.append('|');
				numFields2 = metaData.numFields;
				for (int index=0; index < numFields2; index++) {
					
					switch (metaData.type[index]) {
					case 2:
					case 4:
					case 7:
					case 8:
					case 9:
					case 10:
					case 23:
					case 24:
					case 40:
						sb.append(decodeRAW(index));
						break;
						
					case 29:
					case 30:
						try {
							String str = getString(index);
							ilength = metaData.name[index].length();
							if (str == null) str ="null";
									
							// The text is cut or padded to the length of the field name, the width
							// given to these columns in the header.
							if (str.length() > ilength) {
								str = str.substring(0,ilength); 
							}
							sb.append(str);
							for (int i = str.length(); i<ilength; i++) {
								sb.append(' ');
							}
							break;
						}					
						catch (ConversionException ce2) {
							// leave the cell empty
						}
						break;
				
					case 16:
						// A null ABAP object prints "null" padded toward the name width; an
						// existing one prints the field name in its place.
						if (getAbapObject(index) == null) {
							sb.append("null");
							length = metaData.name[index].length();
							for (int i = 4; i < length; i++) {
								sb.append(' ');
							}
						}
						else
							sb.append(metaData.name[index]);
						break;
					
					case 17:
						sb.append(metaData.name[index]);
						break;
					
					case 99:
						sb.append(metaData.name[index].length() > 0 ? metaData.name[index] : ((DefaultRecordMetaData)metaData).typeName);
						break;
					
					default:
							// Other flat fields are copied raw from the row's buffer at their
							// offset and length.
							sb.append(tmpData, metaData.boffset[index], metaData.blength[index]);
							break;
					}
					
					sb.append('|');
				}
				
				// insert a line delimiter after each line until last one
				if (row < numRows-1)
					sb.append(JCoRuntime.CRLF);
			}
		}
	
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);
		
		row = row_save;			
		return sb.toString();
	}
	
	public void writeXML(Writer writer) throws IOException {
		// Uses the default RFC functions namespace and writes an XML prolog first.
		this.writeXML(writer, "urn:sap-com:document:sap:rfc:functions", true);
	}

	public void writeXML(Writer writer, boolean with_header) throws IOException {
		this.writeXML(writer, "urn:sap-com:document:sap:rfc:functions", with_header);
	}

	private void writeXML(Writer writer, String namespace_urn, boolean with_header) throws IOException {
		XMLWriter wmlWriter = new XMLWriter(writer);
		if (with_header) wmlWriter.prolog();
		// The element is named after the record, and response records (recType 32) get the suffix
		// ".Response". Both the XML writer and the given writer are flushed, so the output is
		// complete when the call returns.
		wmlWriter.encode(this, this.metaData.recName + ((this.recType == 32) ? ".Response" : ""), "rfc", namespace_urn).flush();
		writer.flush();
	}
	
	public Iterator<JCoField> iterator() {
		return new DefaultFieldIterator(this);
	}
	
	public JCoFieldIterator getFieldIterator() {
		return new DefaultFieldIterator(this);
	}
		
	/**
	 * Writes the field value at the current row as text directly to writer, and returns writer so
	 * calls can be chained. Row capacity and the index are checked before any offset is read.
	 */
	public Writer write(int index, Writer writer) throws IOException {
		this.checkRowCapacity();
		this.metaData.checkIndex(index);
		int itype = metaData.type[index];
		int ioffset = metaData.boffset[index];
		int ilen = metaData.blength[index]; 
		int iend = ioffset + ilen - 1; // last valid index
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
				
		switch(itype) {
			// Type 0 is written with trailing blanks removed, so an all-blank field writes
			// nothing.
			case 0:
			{
				// remove trailing blanks
				while(iend >= ioffset && temp_data[iend] == ' ') {
					iend--;
				}
				ilen = iend - ioffset + 1;
				writer.write(temp_data,ioffset,ilen);
				break;
			}
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 23:
			case 24:
			case 40:
			{
				// These types go through getString, which converts them to text.
				writer.append(getString(index));
				break;
			}
			case 1:
			case 3:
			case 6:
			{
				// Types 1, 3 and 6 are written as stored, blanks included.
				writer.write(temp_data,ioffset,ilen);
				break;
			}
			case 29: {
				// A null string is written as the text "null", which is what Writer.append does
				// for a null sequence.
				writer.append(decodeSTRING(index));
				break;
			}
			case 30: {
				byte[] bytes = decodeXSTRING(index);
				// Each byte becomes two upper-case hex digits; a null value writes nothing.
				if (bytes != null) {
					for (int i=0; i<bytes.length; i++) {
						byte b = bytes[i];
						writer.append(HEXDIGIT[(b>>4)&0xF]);
						writer.append(HEXDIGIT[b&0xF]);
					}
				}
				break;
			}
			case 4:
			{
				// print hex, two bytes per char
				int ilength = metaData.length[0][index];
				int valueIdx = 0;
				for (int i=ioffset; i <= iend; ++i) {
					byte b = (byte)(temp_data[i]>>8);
					writer.append(HEXDIGIT[(b>>4)&0xF]);
					writer.append(HEXDIGIT[b&0xF]);
					if (++valueIdx < ilength) {
						b = (byte)(temp_data[i]);
						writer.append(HEXDIGIT[(b>>4)&0xF]);
						writer.append(HEXDIGIT[b&0xF]);
						valueIdx++;
					}
				}
				break;
			}
			default:
			{
				// Any other type raises a ConversionException naming java.lang.String as the
				// target.
				throw createConversionException(index,"java.lang.String");
			}
		}
		return writer;
	}
	
	public Writer write(String fieldName, Writer writer) throws IOException {
		return write(metaData.indexOf(fieldName),writer);
	}

}
