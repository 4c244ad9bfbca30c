/*
 * Stores and reads field values of a record whose fields live either in a shared character buffer
 * or, for strings and nested values, in an object array, using offsets and lengths from the
 * metadata. Every access first picks its buffer by recType: a table row (recType 4) uses
 * tableDataRows[row], and any other record uses data. Object-held values are stored at slot
 * row*numOdata+oindex[index]. encodeGENERIC dispatches text input by the field's type code to the
 * specialised encoders and then marks the field edited. The decoders read the same layout back:
 * binary data is packed two bytes per character and numbers sixteen bits per character, so the row
 * pointer must be set before any call.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.NumberConverter;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.jco.util.UtcTypes;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable {

	/**
	 * Record type identifier (4 marks a table row whose data lies in tableDataRows). 
	 */
	protected byte recType = 1;
	/**
	 * The meta data of this record. 
	 */
	protected AbstractMetaData metaData = null;
	/**
	 * The raw character (JChar/short) data of all fields contained in this record (and nested structures and tables). 
	 */
	protected char[] data = JCoRuntime.EMPTY_CHAR_ARRAY;
	/**
	 * The raw data for the rows in case this record is a table. 
	 */
	protected char[][] tableDataRows = null;
	/**
	 * The object data array for all fields of this record (and nested structures and tables). 
	 */
	protected Object[] odata = JCoRuntime.EMPTY_OBJ_ARRAY;
	/**
	 * The length of one row in the raw data of this table. 
	 */
	protected int rowLength = 0;
	/**
	 * The current row pointer. 
	 */
	protected int row = 0;
	/**
	 * Whether time values are parsed with the plain time patterns instead of the day prefixed ones. 
	 */
	protected static final boolean useSimpleTimePatterns;

	/**
	 * Writes the byte array <code>value</code> into the data of field <code>index</code>. 
	 * The field is cleared first; two bytes are packed into each character and the byte array
	 * is trimmed to the length of this field.
	 * 
	 * @param value The value. Must not be null.
	 * @param index The field index.
	 */
	public final void encodeBYTE(byte[] value, int index) { 
		// Table rows keep their characters in tableDataRows, so the row pointer must already point
		// at the target row.
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		// ************************** clear field ****************************
		int iend = ioffset+ilength;
		// boffset and blength count characters, so a field of blength 4 holds 8 bytes. Zeroing it
		// first stops stale bits from surviving the OR below.
		for (int i=ioffset;i<iend;i++) {
			temp_data[i]=0;
		}
		// Copying is limited to the field's byte capacity. Shorter arrays leave the rest zero and
		// longer arrays are cut, so blength 2 takes at most 4 bytes.
		ilength = Math.min(ilength*2, value.length);
		for (int i=0;i<ilength;i++) { 
			// Even byte indexes shift by 8 into the high half of the character and odd ones by 0
			// into the low half, so bytes 0x12 and 0x34 give the char 0x1234.
			temp_data[ioffset+(i>>1)] |= (value[i] & 0xff)<<(((i&0x01)<<3) ^0x08);
		}
	}

	protected final void encodeTIME(Date value, int index) {
		// Formats with timerfc and stores the resulting text the same way as a CHAR field.
		String str = timerfc.get().format(value);
		encodeCHAR(str,index);
	}
	
	protected final void encodeTIME(String value, int index) throws ParseException {
		String str = null;
		int len = value.length();
		// Fixed spellings of an empty or boundary time are mapped directly, without the parser.
		// str stays null for every other value and is then parsed below.
		switch (len) {
			case 0:
				str = "000000";
				break;
			case 6:
				if (value.equals("000000")) {
					str = value;
				} else if (value.equals("240000")) {
					str = value; 
				} else if (value.equals("      ")) {
					str = "000000";
				} else {
					// leave it to the time pattern parsing below
				}
				break;
			case 8:
				if (value.equals("00:00:00")) {
					str = "000000";
				} else if (value.equals("24:00:00")) {
					str = "240000";
				} else if (value.equals("        ")) {
					 str = "000000";
				} else if (value.equals("  :  :  ")) {
					 // The blank separated mask maps to 240000, whereas a fully blank value of the
					 // same length maps to 000000.
					 str = "240000";
				} else {
					// leave it to the time pattern parsing below
				}
				break;
			default:
				// treat space padded Strings
				if (value.charAt(0) == ' ') {
					if (value.trim().length() == 0) {
						str = "000000";
					}
				}
				break;
		}
		// Parsing and then reformatting with timerfc normalises every accepted spelling to the
		// compact six digit form. A ParseException reaches the caller.
		if (str == null) {
			SimpleDateFormat tmptimerfc = timerfc.get();
			// parsing is only needed if we don't have a standard null representation of time
			if (useSimpleTimePatterns) {
				// A colon selects the separated timeiso pattern; otherwise the value is read with
				// timerfc itself.
				if (value.indexOf(':') < 0) { // no separators: parse with the RFC time format
					str = tmptimerfc.format(tmptimerfc.parse(value));
				} else {
					str = tmptimerfc.format(timeiso.get().parse(value));
				}
			} else {
				// prefix a day and parse with the day based time patterns
				String ddtime = new StringBuilder(len + 2).append('2').append('|').append(value).toString();
				if (value.indexOf(':') < 0) { // no separators: parse with the RFC time format
					str = tmptimerfc.format(ddtimerfc.get().parse(ddtime));
				} else {
					str = tmptimerfc.format(ddtimeiso.get().parse(ddtime));
				}
			}
		}
		encodeCHAR(str,index);
	}

	protected final void encodeDATE(Date value, int index) {
		// Formats with daterfc and stores the text the same way as a CHAR field.
		String str = daterfc.get().format(value);
		encodeCHAR(str,index);
	}

	protected final void encodeDATE(String value, int index) throws ParseException {
		String str = null;
		// Known empty and maximal spellings map straight to eight digits. 00000000 and 99999999
		// keep their form, their dashed variants lose the dashes, and blank masks become 00000000.
		switch (value.length()) {
			case 0:
				str = "00000000";
				break;
			case 8:
				if (value.equals("00000000") || value.equals("99999999")) {
					str = value;
				} else if (value.equals("        ")) {
					str = "00000000";
				} else {
					// leave it to the date pattern parsing below
				}
				break;
			case 10:
				if (value.equals("0000-00-00")) {
					str = "00000000";
				} else if (value.equals("9999-99-99")) {
					str = "99999999";
				} else if (value.equals("          ") || value.equals("    -  -  ")) {
					str = "00000000";
				} else {
					// leave it to the date pattern parsing below
				}
				break;
			default:
				// treat space padded Strings
				if (value.charAt(0) == ' ') {
					if (value.trim().length() == 0) {
						str = "00000000";
					}
				}
				break;
		}
		if (str == null) {
			SimpleDateFormat tmpdaterfc = daterfc.get();
			// Dashes select dateiso and anything else uses daterfc. Either way the result is
			// reformatted through daterfc, so the stored form has no separators.
			if (value.indexOf('-') < 0) { // no separators: parse with the RFC date format
				str = tmpdaterfc.format(tmpdaterfc.parse(value));
			} else {
				str = tmpdaterfc.format(dateiso.get().parse(value));
			}
		}
		encodeCHAR(str,index);
	}

	/**
	 * Writes <code>value</code> into the data of field <code>index</code>. The string is stored
	 * in the object data of this record and is never padded or trimmed.
	 * 
	 * @param value The value.
	 * @param index The field index.
	 */
	public final void encodeSTRING(String value, int index) { 
		// Each row owns numOdata consecutive slots, so row 2, numOdata 3 and oindex 1 address slot
		// 7. The reference is stored as given.
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
	}

	protected final void encodeDecFloat(BigDecimal value, int index) {
		int length = metaData.length[0][index];
		byte[] barr = new byte[length];
		// The field's byte length decides the format: 8 bytes select DECFLOAT16_BE and any other
		// length selects DECFLOAT34_BE. encodeBYTE then packs the bytes two per character.
		DecFloatType type = length == 8 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE; 
		DecFloat.fromBigDecimal(type, value, barr, 0, length);
		encodeBYTE(barr, index);
	}

	/**
	 * Writes <code>value</code> into the data of field <code>index</code>. The byte array is stored
	 * in the object data of this record and is never padded or trimmed.
	 * 
	 * @param value The value.
	 * @param index The field index.
	 */
	public final void encodeXSTRING(byte[] value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
	}

	protected final void encodeSTRUCTURE(DefaultStructure value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
		// A null value only clears the slot. A non-null nested record is asked to ensure its
		// buffer capacity.
		if (value!=null) {						
			value.ensureBufferCapacity();		
		}
	}

	protected final void encodeTABLE(DefaultTable value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
		// Same slot rule and capacity call as encodeSTRUCTURE.
		if (value!=null) {						
			value.ensureBufferCapacity();		
		}
	}
	protected final void encodeABAPOBJECT(DefaultAbapObject value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
		if (value!=null) {						
			value.ensureBufferCapacity();		
		}
	}
	
	protected final void encodeBINARY(byte[] value, int voffset, int vlength, int index) {
		char[] temp_data = null;
		int itype = metaData.type[index];
		int ioffset,ilength;
		// The character buffer is looked up only when rowLength is positive; the object data
		// branch never needs it.
		if (rowLength>0) {
			temp_data = (recType == 4)? tableDataRows[row]: data;
		}
		switch (itype) {
			case 4:
				ioffset = metaData.boffset[index];
				// ilength is the capacity in bytes, two per character, while iend below still
				// counts characters.
				ilength = metaData.blength[index]*2;
				// ************************* clear field ****************************
				int iend = ioffset+metaData.blength[index];
				for (int i=ioffset;i<iend;i++) {
					temp_data[i]=0;
				}
				// Excess input bytes are dropped, and fewer bytes leave the zeroed tail in place.
				if (vlength > ilength) {
					vlength = ilength;
				}				
				for (int k=0; k<vlength; k++) { 
					// Same high-byte-first packing as encodeBYTE, reading from value starting at
					// voffset.
					temp_data[ioffset+(k>>1)] |= (value[voffset+k] & 0xff)<<(((k&0x01)<<3) ^0x08);
				}
				break;
			case 30:		// no translation into characters here - stored in the object data
				// The slice is copied into its own array because encodeXSTRING keeps the array
				// reference it receives.
				byte[] barr = new byte[vlength];
				System.arraycopy(value, voffset, barr, 0, vlength);
				encodeXSTRING(barr,index);
				break;
			default:
				// Other field types are rejected before setEdited runs, so the field is not marked
				// edited.
				throw new ConversionException("Datatype "+ AbstractMetaData.getJCOTypeString(itype)+" cannot be used for storing data with encodeBINARY into field "+metaData.name[index]);
		}
		setEdited(index);
		return;
	}

	/**
	 * Writes <code>value</code> into the data of field <code>index</code>. 
	 * Strings are stored in the object data of this record, all other
	 * types are stored in the record's character data.<br>
	 * 
	 * @param value The value. May not be null but may be the empty character array.
	 * @param voffset The start of the value within the array.
	 * @param vlength The number of characters of the value.
	 * @param index The field index.
	 * @param calledByXrfc Whether date and time stamp types arrive as plain numbers instead of formatted text.
	 */
	protected final void encodeGENERIC(char[] value, int voffset, int vlength, int index, boolean calledByXrfc) { 
		char[] temp_data = null;
		int itype = metaData.type[index];
		int ioffset,ilength,i;
		
		// As in encodeBINARY, the character buffer is resolved only for records with a positive
		// rowLength.
		if (rowLength>0) {
			temp_data = (recType == 4)? tableDataRows[row]: data;
		}
		// Type codes without a case here write nothing, but the field still reaches setEdited.
		switch (itype) {
			case 0:
				ioffset = metaData.boffset[index];
				ilength = metaData.blength[index];
				// Copies at most the field length and does not pad with spaces, so characters past
				// vlength keep what the buffer held before.
				ilength = Math.min(vlength, ilength);
				System.arraycopy(value, voffset, temp_data, ioffset, ilength);			
				break;
			case 2:
				encodeBCD(value,voffset,vlength,index);
				break;
			case 6:
				ioffset = metaData.boffset[index];
				ilength = metaData.blength[index];
				
				// Too long input is an error except in the record's last field, which keeps only
				// its rightmost digits. For a field of length 4, the value 123456 moves voffset by
				// 2 and stores 3456.
				if (vlength > ilength) {
					if (index != metaData.numFields-1) {
						throw new ConversionException("Value ["+new String(value,voffset,vlength)+"] has too many digits for type NUM field "+metaData.name[index]+" in record "+metaData.recName);
					} else {
						voffset += vlength-ilength; // the last field keeps only its rightmost digits
						vlength = ilength;
					}
				}
				// Shorter values are right aligned with zeroes, so 12 in a field of length 4
				// becomes 0012. The characters are copied without checking that they are digits.
				for (i = ilength - vlength; i > 0; i--) {
					temp_data[ioffset++]= '0'; // leading zeroes for NUM type
				}
				for (i = vlength; i > 0; i--) {
					temp_data[ioffset++] = value[voffset++]; // could use arraycopy here as well
				}

				break;
			case 4:
				// The text is Base64 decoded and encodeBYTE fits the bytes into the fixed field.
				// Type 30 instead keeps the whole decoded array in the object data.
				encodeBYTE(Codecs.Base64.decode(value, voffset, vlength),index);
				break;
			case 30:
				encodeXSTRING(Codecs.Base64.decode(value, voffset, vlength),index);
				break;
			case 8:
			case 9:
			case 10:
				try {
					// Only NumberFormatException is wrapped, into a ConversionException that names
					// the field and the offending text.
					encodeINT(NumberConverter.parseInt(value, voffset, vlength),index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 40:
				try {
					encodeLONG(NumberConverter.parseLong(value, voffset, vlength),index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 7:
				try {
					// Parsed with Double.parseDouble, so forms such as 1.5E3 or leading and
					// trailing blanks are accepted.
					encodeFLOAT(Double.parseDouble(new String(value, voffset, vlength)),index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 29:
				encodeSTRING(new String(value, voffset, vlength), index);
				break;
			case 1:
				try {
					// Catches every exception, including ParseException from encodeDATE, and
					// reports the original text.
					encodeDATE(new String(value, voffset, vlength),index);
				} catch (Exception ex) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), ex);
				}
				break;
			case 3:
				try {
					encodeTIME(new String(value, voffset, vlength),index);
				} catch (Exception ex) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), ex);
				}
				break;
			case 23:
			case 24:
				// Uses the same DecFloat format choice as encodeDecFloat, but parses from text.
				// Exceptions from DecFloat.fromString are not wrapped here.
				int length = metaData.length[0][index];
				byte[] barr = new byte[length];
				DecFloatType type = length == 8 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE; 
				DecFloat.fromString(type, new String(value, voffset, vlength), barr, 0, length);
				encodeBYTE(barr, index);
				break;
				
			// time stamp types ***************************************************************************************************  
			case 51:
				try {
					// With calledByXrfc the whole text is read as a plain long. Otherwise the last
					// character is left out before the UtcTypes parser runs, so a 28 character
					// value passes 27.
					encodeLONG(calledByXrfc? NumberConverter.parseLong(value, voffset, vlength) : UtcTypes.UtcLong.parse(new String(value, voffset, vlength-1)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 52:
				try {
					encodeLONG(calledByXrfc? NumberConverter.parseLong(value, voffset, vlength) : UtcTypes.UtcSecond.parse(new String(value, voffset, vlength-1)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 53:
				try {
					encodeLONG(calledByXrfc? NumberConverter.parseLong(value, voffset, vlength) : UtcTypes.UtcMinute.parse(new String(value, voffset, vlength-1)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 54:
				try {
					// Unlike the three types above, these pass the full text and store an int.
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.DtDay.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 55:
				try {
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.DtWeek.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 56:
				try {
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.DtMonth.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 57:
				try {
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.TSecond.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 58:
				try {
					// The TMinute result is cast to int before encodeINT.
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : (int)UtcTypes.TMinute.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 59:
				try {
					// Outside calledByXrfc the first two characters are skipped, so only vlength-2
					// characters reach Cday.parse; the result is cast to int.
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : (int)UtcTypes.Cday.parse(new String(value, voffset+2, vlength-2)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
		}

		setEdited(index);
		return;
	}

	// decode methods *********************************************************************************
	
	
	/**
	 * Returns the raw bytes of the field (two bytes per character) as a hex string.
	 *  
	 * @param index The field index.
	 * @return The raw data as a hex string.
	 */
	protected final String decodeRAW(int index) {
		// Unlike the decoders below, this one falls back to data when a recType 4 record has no
		// tableDataRows.
		char[] temp_data = ((recType == 4)&&(tableDataRows!=null))? tableDataRows[row]: data;
		int ioffset = metaData.boffset[index];
		// Takes the larger of the declared length and twice blength, so a field with blength 3
		// yields at least 6 bytes.
		int ilength = Math.max(metaData.length[0][index],metaData.blength[index]*2);
		byte[] value = new byte[ilength];
		for (int i=0;i<ilength;i++) {
			// Reverses the encodeBYTE packing: even indexes take the high byte and odd ones the
			// low byte, so 0x1234 yields 12 and then 34 before hex encoding.
			value[i]= (byte) ((temp_data[ioffset+(i>>1)]>>(((i&0x01)<<3)^0x08)) &0xff);
		} 
		return Codecs.Hex.encode(value);
	}
	
	/**
	 * Returns the field value as a String and cuts all trailing spaces.<br>  
	 * If the field is empty, the empty String is returned.
	 * 
	 * @param index The field index. 
	 * @return The String representation of this field. 
	 */
	public final String decodeCHAR(int index) {
		int ioffset  = metaData.boffset[index];
		int iend =  ioffset+metaData.blength[index]-1;
		int len;
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// Walks back from the last character while it is a space, and only ' ' is trimmed. AB
		// followed by two spaces in a field of 4 gives len 2, and a blank field gives len 0.
		for (;iend>=ioffset;iend--) {
			if (temp_data[iend] != ' ') {
				break;
			}
		}
		len = iend-ioffset+1;
		if (len == 0) {
			return "";
		}
		return new String(temp_data,ioffset,len);
	}
	
	/**
	 * Gets the first "length" characters of the raw data of field "index". 
	 * The returned char array is never padded, i.e. its length is exactly the same as 
	 * the parameter "length" given to this method. 
	 *  
	 * @param index The field index.
	 * @param length The number of characters to copy.
	 * @return The char array.
	 */
	public final char[] decodeCHARARRAY_WITH_LENGTH(int index, int length) {
		int ioffset = metaData.boffset[index];
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		char[] result = new char[length];
		// length is not checked against blength, so a larger value copies the characters that
		// follow the field, up to the end of the buffer.
		System.arraycopy(temp_data,ioffset,result,0,length);
		return result;
	}

	/**
	 * Similar to decodeCHAR, but returns the field contents without trailing spaces as a char array.
	 * <br>  
	 * If the field is empty, an empty array is returned.
	 */
	public final char[] decodeCHAR_AS_ARRAY(int index) {
		int ioffset  = metaData.boffset[index];
		int iend =  ioffset+metaData.blength[index]-1;
		int len;
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		for (;iend>=ioffset;iend--) {
			if (temp_data[iend] != ' ') {
				break;
			}
		}
		len = iend-ioffset+1;
		// Blank fields return the shared EMPTY_CHAR_ARRAY rather than a new array, so callers must
		// not write into the result.
		if (len == 0) {
			return JCoRuntime.EMPTY_CHAR_ARRAY;
		}
		char[] result = new char[len];
		System.arraycopy(temp_data,ioffset,result,0,len);
		return result;
	}
	
	/**
	 * Gets the raw char data of the field "index" without chopping the space padded
	 * rightmost part. The returned char array always has the length of the field as 
	 * defined in the metadata (not the field's content).
	 * 
	 * @param index The field index.
	 * @return The char data.
	 */
	public final char[] decodeCHARARRAY(int index) {
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		char[] result = new char[ilength];
		// Copies the whole field including its padding, so the result always has blength
		// characters.
		System.arraycopy(temp_data,ioffset,result,0,ilength);
		return result;
	}
	
	/**
	 * Returns the space padded raw data of the field as a String, without cutting trailing spaces.
	 */
	public final String decodeCHARARRAY_AS_STRING(int index) {
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		String result = new String(temp_data,ioffset,ilength);
		return result;
	}	
	
	/**
	 * Reads an int value from the raw data of a numeric field.
	 * There is no conversion involved here, the characters are just
	 * shifted into the primitive int.
	 * @param index The field index.
	 * @return the int value without any conversion
	 */
	public final int decodeINT(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset+metaData.blength[index];		
		// *****************************************************************************
		int itype = metaData.type[index];												
		int value=0;
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// The type code decides how many characters form the value and whether it is signed.
		switch (itype) {
			case 8:
			case 40:
			case 56:
			case 54:
			case 55:
			case 57:
				// Each character adds 16 bits, so a field of blength 2 holding 0x0001 and 0x0002
				// yields 0x00010002. Any further characters shift earlier bits out of the int.
				while (ioffset < iend) {
					value = value << 16 | temp_data[ioffset++];					
				}
				break;
			case 9:
			case 58:
			case 59:
				// Casting to short sign-extends the single character, so 0xFFFF reads as -1.
				value = (short)temp_data[ioffset]; // signed!!
				break;
			case 10:
				// Only the high byte of the first character is used, giving a value from 0 to 255.
				value = temp_data[ioffset]>>8;
				break;
			default:
				// Other type codes cannot be read as int.
				throw createConversionException(index,"int");
		}
		return value;
	}
	
	/**
	 * Reads a long value from the raw data of a numeric field.
	 * There is no conversion involved here, the characters are just
	 * shifted into the primitive long.
	 * @param index The field index.
	 * @return the long value without any conversion
	 */
	public final long decodeLONG(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset+metaData.blength[index];
		long value = 0L;
		// *****************************************************************************
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// There is no type check here: every character of the field is shifted in 16 bits at a
		// time, so four characters fill the long.
		while (ioffset < iend) {
			value = value << 16 | temp_data[ioffset++];
		}
		return value;	
	}
	
	/**
	 * Reads the raw bits of a FLOAT field and returns them as a double.
	 * @param index The field index.
	 * @return the double value without any conversion
	 */
	protected final double decodeFLOAT(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset+metaData.blength[index];		
		long value = 0;			
		// *****************************************************************************
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// The field's characters form the 64 bit pattern, high character first, which
		// longBitsToDouble then interprets.
		while (ioffset < iend) {
			value = value << 16 | temp_data[ioffset++];
		}
		return Double.longBitsToDouble(value);
	}

	/**
	 * Returns the date field as a String, with dashes inserted if it has the RFC format.
	 * @param index The field index.
	 * @return The date as a String.
	 */
	protected final String decodeDATE_AS_STRING(int index) {
		String str = decodeCHAR(index);
		// Only eight character values get dashes, so 12345678 becomes 1234-56-78. Blank fields
		// stay empty and other lengths pass through unchanged.
		if(str.length()==8) {
			char[] buffer = new char[10];
			str.getChars(0, 4, buffer, 0);
			buffer[4]='-';
			str.getChars(4, 6, buffer, 5);
			buffer[7]='-';
			str.getChars(6, 8, buffer, 8);
			return new String(buffer);
		} else {
			return str;
		}
	}

	/**
	 * The return can be null, then the field is initial.
	 * @param index The field index.
	 * @return The field's value as a java.util.Date. 
	 */
	protected final Date decodeDATE(int index) { 
		// Type 29 fields are read from the object data via decodeSTRING and right trimmed; all
		// other types go through decodeCHAR.
		String str = metaData.type[index] == 29 ? StringUtil.rightTrim(decodeSTRING(index)) : decodeCHAR(index);
		try {
			// Empty strings and the all-zero forms mean an initial field and return null. The
			// all-nine forms are replaced by a fixed maximal date string before parsing.
			switch (str.length()) {
				case 0:
					return null;
				case 8:
					if (str.equals("00000000")) {
						return null;
					} else if (str.equals("99999999")) {
						return daterfc.get().parse("99991231");
					} else {
						return daterfc.get().parse(str);
					}
				case 10:
					if (str.equals("0000-00-00")) {
						return null;
					} else if (str.equals("9999-99-99")) {
						return dateiso.get().parse("9999-12-31");
					} else {
						return dateiso.get().parse(str);
					}
				case 27:	// long time stamp
				case 30:
					// Values of length 27 or 30 with colons at positions 13 and 16 are read as a
					// long UTC time stamp. Any other value of these lengths falls through to the
					// generic parse below.
					if (str.charAt(13) == ':' && str.charAt(16) == ':') {
						return UtcTypes.UtcLong.toDate(UtcTypes.UtcLong.parse(str));
					}
					break;
				default:	
			}
			// Any remaining length is parsed with daterfc unless it contains a dash, in which case
			// dateiso is used.
			if (str.indexOf('-') < 0) {
				return daterfc.get().parse(str);
			} else {
				return dateiso.get().parse(str);
			}
		} catch (Exception ex) {
			// Every failure, whether a ParseException or a runtime error, becomes a
			// ConversionException naming the field and its text.
			throw createConversionException(ex, index, str, "java.util.Date");
		}
	}
	
	protected final String decodeTIME_AS_STRING(int index) {
		String str = decodeCHAR(index);
		// Only six character values gain colons, so 123456 becomes 12:34:56. Blank and other
		// values are returned unchanged.
		if(str.length()==6) {
			char[] buffer = new char[8];
			str.getChars(0, 2, buffer, 0);
			buffer[2]=':';
			str.getChars(2, 4, buffer, 3);
			buffer[5]=':';
			str.getChars(4, 6, buffer, 6);
			return new String(buffer);
		} else {
			return str;
		}
	}
	


}
