/*
 * Provides the type-checked write side of a JCo record, plus name-based read accessors that turn a
 * field name into an index and call the index-based getters. Each setValue overload checks row
 * capacity, then the index, then switches on the field's numeric type code in metaData.type. It
 * converts or range-checks the Java value and calls the matching encodeXXX method. It marks the
 * field edited only after the encode succeeds. Null or empty inputs reset the field through
 * initializeField, which writes that type's zero value, and unsupported type combinations raise a
 * ConversionException built by createConversionException.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.UtcTypes;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Date;

public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable {

	/**
	 * Field layout shared by every accessor: type codes, names, lengths and decimals per index.
	 * Every method dereferences it, so a subclass must assign it before any get or set call.
	 */
	protected AbstractMetaData metaData = null;

	/**
	 * Resolves the name once through metaData.indexOf, then reads the class name recorded for that
	 * index.
	 */
	public final String getClassNameOfValue(String name) {
		int index = metaData.indexOf(name);
		return metaData.getClassNameOfField(index);
	}

	/**
	 * The name-based getters below all delegate to their index-based overloads, so conversion
	 * rules live in one place per type.
	 */
	public final Object getValue(String name) {
		return getValue(metaData.indexOf(name));
	}

	public final String getString(String name) {
		return getString(metaData.indexOf(name));
	}

	public final char getChar(String name) {
		return getChar(metaData.indexOf(name));
	}

	public final short getShort(String name) {
		return getShort(metaData.indexOf(name));
	}

	public final int getInt(String name) {
		return getInt(metaData.indexOf(name));
	}

	public final long getLong(String name) {
		return getLong(metaData.indexOf(name));
	}

	public final BigInteger getBigInteger(String name) {
		return getBigInteger(metaData.indexOf(name));
	}

	public final double getDouble(String name) {
		return getDouble(metaData.indexOf(name));
	}

	public final BigDecimal getBigDecimal(String name) {
		return getBigDecimal(metaData.indexOf(name));
	}

	public final Date getDate(String name) {
		return getDate(metaData.indexOf(name));
	}

	public final Date getTime(String name) {
		return getTime(metaData.indexOf(name));
	}

	public final byte[] getByteArray(String name) {
		return getByteArray(metaData.indexOf(name));
	}

	public final char[] getCharArray(String name) {
		return getCharArray(metaData.indexOf(name));
	}

	public final InputStream getBinaryStream(String name) {
		return getBinaryStream(metaData.indexOf(name));
	}

	public final Reader getCharacterStream(String name) {
		return getCharacterStream(metaData.indexOf(name));
	}

	public final DefaultTable getTable(String name) {
		return getTable(metaData.indexOf(name));
	}

	public JCoAbapObject getAbapObject(String name) {
		return getAbapObject(metaData.indexOf(name));
	}

	public final DefaultStructure getStructure(String name) {
		return getStructure(metaData.indexOf(name));
	}

	/**
	 * Writes the zero value for the field's type: empty text, numeric 0, an empty byte array or
	 * the DECF zero patterns. For example, a DATE field becomes the 8-character text "00000000"
	 * and a TIME field "000000", both stored through encodeCHAR. Type codes not listed, such as 17
	 * or 99, are left as they are but are still marked edited. The setters call this for null or
	 * empty input and return right away, because the field is already flagged here.
	 */
	protected void initializeField(int index) {
		switch (metaData.type[index]) {
			case 0: // CHAR
				encodeCHAR("", index);
				break;
			case 2: // BCD
				encodeBCD("0", index);
				break;
			case 7: // FLOAT
				encodeFLOAT(0, index);
				break;
			case 8: // INT
			case 9: // INT2
			case 10: // INT1
				encodeINT(0, index);
				break;
			case 40: // INT8
				encodeLONG(0, index);
				break;
			case 29: // STRING
				encodeSTRING("", index);
				break;
			case 4: // BYTE
				encodeBYTE(JCoRuntime.EMPTY_BYTE_ARRAY, index);
				break;
			case 30: // XSTRING
				encodeXSTRING(JCoRuntime.EMPTY_BYTE_ARRAY, index);
				break;
			case 1: // DATE
				encodeCHAR("00000000", index);
				break;
			case 3: // TIME
				encodeCHAR("000000", index);
				break;
			case 6: // NUM
				encodeNUM(0, index);
				break;
			case 23: // DECF16
				encodeBYTE(JCoRuntime.DECF16_ZERO, index);
				break;
			case 24: // DECF34
				encodeBYTE(JCoRuntime.DECF34_ZERO, index);
				break;
			case 51: // UTCLONG
			// 52 and 53 share the UTCLONG path and get a zero long.
			case 52:
			case 53:
				encodeLONG(0, index);
				break;
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				// Codes 54 to 59 hold int-sized values, so they are zeroed with encodeINT.
				encodeINT(0, index);
				break;
			default:
				break;
		}
		setEdited(index);
	}

	/**
	 * Accepts a single character. For integer types it must be one decimal digit: '7' stores 7,
	 * while 'a' gives 'a' - '0' = 49, which is out of 0..9 and throws.
	 */
	public void setValue(int index, char value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 0:
				encodeCHAR(value, index);
				break;
			case 8:
			case 9:
			case 10:
			case 40:
				int i = value - '0';
				if (i >= 0 && i <= 9) {
					encodeINT(i, index);
				} else {
					throw createConversionException(index, "char", new String(new char[] { value }));
				}
				break;
			case 29:
				String str =  new String( new char[] { value } );
				encodeSTRING( str, index );
				break;
			case 6:
				encodeNUM(new char[] { value }, 0, 1, index);
				break;
			default:
				throw createConversionException(index, "char", new String(new char[] { value }));
		}
		setEdited(index);
	}

	public void setValue(int index, char[] value) {
		// A null array passes length 0, so the next overload resets the field instead of failing.
		setValue(index, value, 0, value != null ? value.length : 0);
	}

	public void setValue(int index, char[] value, int offset, int len) {
		checkRowCapacity();
		metaData.checkIndex(index);
		// A null array or zero length resets the field, and initializeField already marks it
		// edited. That is why setEdited sits only in the else branch.
		if (value == null || (len == 0)) {
			initializeField(index);
		} else {
		    if (len < 0 || offset < 0) {
		      throw new IllegalArgumentException("Illegal negative " + (len < 0 ? "length" : "offset") + " argument [" + (len < 0 ? len : offset) + "] was passed for setting field " + metaData.name[index] + " in record " + metaData.recName);
		    }
		    // Bounds check, for example a 5-char array with offset 3 and len 3 needs 6 chars and
		    // throws.
		    if (value.length < offset + len) {
		    	throw new IllegalArgumentException("Character array length [" + value.length + "] is smaller than the passed offset [" + offset + "] and length [" + len + "] arguments for setting field " + metaData.name[index] + " in record " + metaData.recName);
		    }
		    switch (metaData.type[index]) {
				case 0:
					encodeCHARS(value, offset, len, index);
					break;
				case 6:
					encodeNUM(value, offset, len, index);
					break;
				case 29:
					String str =  new String(value, offset, len);
					encodeSTRING( str, index );
					break;
				case 1:
					// DATE text whose length equals the field length, e.g. 8 chars for an 8-char
					// field, is copied verbatim without validation. Any other length is parsed
					// through encodeDATE, and a parse failure is wrapped in a ConversionException.
					if (len != metaData.getLength(index)) {
						try {
							String dateStr = new String(value, offset, len);
							encodeDATE( dateStr, index );
						}
						catch (Exception e) {
							throw createConversionException(index, "char[]", new String(value, offset, len), e);
						}
					} else {
						encodeCHARS(value, offset, len, index);
					}
					break;
				case 3:
					// TIME follows the same rule: exact-length text is copied as is, and other
					// lengths go through encodeTIME.
					if (len != metaData.getLength(index)) {
						try {
							String timeStr = new String(value, offset, len);
							encodeTIME( timeStr, index );
						}
						catch (Exception e) {
							throw createConversionException(index, "char[]", new String(value, offset, len), e);
						}
					}
					else {
						encodeCHARS(value, offset, len, index);
					}
					break;
				default: {
					try {
						// Other types fall back to the String overload. Its ConversionException is
						// rethrown so the message names char[] as the source type.
						setValue(index, new String(value, offset, len));
					} catch (ConversionException ce) {
						throw createConversionException(index, "char[]", new String(value, offset, len));
					}
					break;
				}
			}
			setEdited(index);
		}
	}

	public void setValue(int index, short value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {
			case 8:
			case 9:
			case 10:
			case 40:
				encodeINT(value, index);
				break;
			case 0:
				str = Short.toString(value);
				// CHAR fields reject numbers whose decimal text is longer than metaData.blength
				// for the field, e.g. "-123" has 4 characters and fails for a blength of 3.
				// Nothing is truncated.
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Short value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR( str, index );
				break;
			case 29:
				encodeSTRING(Short.toString(value), index );
				break;
			case 6:
				// NUM takes no negative values, since the sign cannot be stored.
				if (value < 0) throw createConversionException(index, "short", Short.toString(value));
				encodeNUM(value, index);
				break;
			case 2:
				encodeBCD(Short.toString(value), index);
				break;
			case 7:
				encodeFLOAT(value, index);
				break;
			case 4:
				byte[] bValue = new byte[1];
				// A BYTE field of one byte only takes values that survive the cast, i.e.
				// -128..127. For example, 200 casts to -56, so the check fails and throws.
				bValue[0] = (byte)value;
				if (bValue[0] != value) {
					throw createConversionException(index, "short", Short.toString(value));
				}
				encodeBYTE(bValue, index);
				break;
			case 30:
				byte[] xstringVal = new byte[1];
				xstringVal[0] = (byte)value;
				if (xstringVal[0] != value) {
					throw createConversionException(index, "short", Short.toString(value));
				}
				encodeXSTRING( xstringVal, index );
				break;
			case 23:
				// DECIMAL64 allows 16 significant digits, which any short holds exactly.
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			case 58:
			case 59:
				// For codes 58 and 59, UtcTypes.checkRange validates the value before it is stored
				// as an int.
				UtcTypes.checkRange(value, metaData.type[index]);
				encodeINT(value, index);
				break;

			default:
				throw createConversionException(index, "short", null);
		}
		setEdited(index);
	}

	public void setValue(int index, int value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {

			case 8:
			case 9:
			case 10:
			case 40:
				encodeINT(value, index);
				break;

			case 6:
				// Negative ints are refused for NUM for the same reason as in the short overload.
				if (value < 0) throw createConversionException(index, "int", Integer.toString(value));
				encodeNUM(value, index);
				break;

			case 0:
				str = Integer.toString(value);
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Integer value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR( str, index );
				break;

			case 29:
				encodeSTRING(Integer.toString(value), index );
				break;

			case 2:
				encodeBCD(Integer.toString(value), index);
				break;

			case 7:
				encodeFLOAT(value, index);
				break;

			case 23:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				UtcTypes.checkRange(value, metaData.type[index]);
				encodeINT(value, index);
				break;

			default:
				throw createConversionException(index, "int", null);
		}
		setEdited(index);
	}

	public void setValue(int index, long value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {
			case 40:
				encodeLONG(value, index);
				break;

			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				UtcTypes.checkRange(value, metaData.type[index]);
				// UtcTypes.checkRange runs before the narrowing cast, so the cast only ever sees
				// checked values.
				encodeINT((int)value, index);
				break;

			case 9:
				// INT2 only takes longs that survive a cast to short: 40000 casts to -25536, the
				// values differ, and a ConversionException is thrown.
				short sValue = (short)value;
				if (value != sValue) {
					throw createConversionException(index, "long", Long.toString(value));
				}
				encodeINT(sValue, index);
				break;

			case 8:
				// INT uses the same round-trip test with an int cast, so values outside the 32-bit
				// range throw.
				int iValue = (int)value;
				if (value != iValue) {
					throw createConversionException(index, "long", Long.toString(value));
				}
				encodeINT(iValue, index);
				break;

			case 6:
				encodeNUM(value, index);
				break;

			case 0:
				str = Long.toString(value);
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Long value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR(str, index);
				break;

			case 29:
				encodeSTRING(Long.toString(value), index );
				break;

			case 2:
				encodeBCD(Long.toString(value), index);
				break;

			case 7:
				encodeFLOAT(value, index);
				break;

			case 10:
				// INT1 is checked explicitly against 0..255 rather than by a cast, because a byte
				// cast would refuse 128..255.
				if (value < 0 || value > 255) {
					throw createConversionException(index, "long", Long.toString(value));
				}
				encodeINT((int)value, index);
				break;

			case 23:
				// DECIMAL64 rounds to 16 significant digits, so a 19-digit long such as
				// 1234567890123456789 becomes 1.234567890123457E+18. DECIMAL128 (34 digits) below
				// holds any long exactly.
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 51:
			case 52:
			case 53:
				UtcTypes.checkRange(value, metaData.type[index]);
				encodeLONG(value, index);
				break;

			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			default:
				throw createConversionException(index, "long", null);
		}
		setEdited(index);
	}

	public void setValue(int index, double value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {
			case 7:
				encodeFLOAT(value, index);
				break;

			case 2:
				// BCD takes the text made by dtoa with the field's decimal count from
				// metaData.decimals, so the scale follows the field definition.
				encodeBCD(dtoa(value, metaData.decimals[index]), index);
				break;

			case 0:
				// Double.toString may give exponent form, e.g. "1.0E10". That text is stored as is
				// if it fits blength.
				str = Double.toString(value);
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Double value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR( str, index );
				break;

			case 29:
				encodeSTRING( Double.toString(value), index );
				break;

			case 23:
				// The exact binary value of the double is rounded to 16 digits: 0.1 becomes
				// 0.1000000000000000.
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			default:
				throw createConversionException(index, "double", null);
		}
		setEdited(index);
	}

	public void setValue(int index, BigDecimal value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 2:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// toPlainString avoids exponent notation: a BigDecimal of 1E+3 is encoded
						// as "1000", not "1E+3". The same text is used for the CHAR length check
						// and the STRING value below.
						encodeBCD(value.toPlainString(), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigDecimal", value.toPlainString(), e);
					}
				}
				break;

			case 0:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					String str = value.toPlainString();
					if (str.length() > metaData.blength[index]) {
						throw new ConversionException("java.math.BigDecimal value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
					}
					encodeCHAR(str, index);
				}
				break;

			case 29:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeSTRING( value.toPlainString(), index );
				}
				break;

			case 7:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					// FLOAT takes doubleValue(), so digits beyond double precision are lost
					// without an error.
					encodeFLOAT(value.doubleValue(), index);
				}
				break;

			case 23:
			case 24:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// The BigDecimal goes to encodeDecFloat without rounding here, and any
						// exception it throws becomes a ConversionException carrying the plain
						// text.
						encodeDecFloat(value, index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigDecimal", value.toPlainString(), e);
					}
				}
				break;

			default:
				throw createConversionException(index, "java.math.BigDecimal", null);
		}
		setEdited(index);
	}
	public void setValue(int index, BigInteger value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str = null;
		switch (metaData.type[index]) {
			case 8:
			case 9:
			case 10:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						str = value.toString();
						// Integer fields parse the decimal text with Integer.parseInt, so
						// 2147483648 raises NumberFormatException, which is wrapped in a
						// ConversionException.
						encodeINT(Integer.parseInt(str), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", str, e);
					}
				}
				break;
			case 0:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					str = value.toString();
					if (str.length() > metaData.blength[index]) {
						throw new ConversionException("java.math.BigInteger value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
					}
					encodeCHAR(str, index);
				}
				break;
			case 29:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeSTRING( value.toString(), index );
				}
				break;
			case 40:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// str is assigned inside the call so the catch block can report the text
						// that failed Long.parseLong.
						encodeLONG(Long.parseLong(str = value.toString()), index);
					}
					catch (NumberFormatException nfe) {
						throw createConversionException(index, "java.math.BigInteger", str, nfe);
					}
				}
				break;
			case 6:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						encodeNUM( str = value.toString(), index );
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", str, e);
					}
				}
				break;
			case 2:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						encodeBCD( str = value.toString(), index );
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", str, e);
					}
				}
				break;
			case 23:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// DECIMAL64 rounds BigIntegers longer than 16 digits, and DECIMAL128 below
						// rounds those longer than 34 digits.
						encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", value.toString(), e);
					}
				}
				break;
			case 24:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", value.toString(), e);
					}
				}
				break;
			default:
				throw createConversionException(index, "java.math.BigInteger", null);
		}
		setEdited(index);
	}

	public void setValue(int index, byte[] value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 4:
				// An empty array is treated like null and resets the field, so an edited BYTE or
				// XSTRING field is never set to zero-length content through this path.
				if (value == null || value.length == 0) {
					initializeField(index);
					return;
				} else {
					encodeBYTE(value, index);
				}
				break;

			case 30:
				if (value == null || value.length == 0) {
					initializeField(index);
					return;
				} else {
					encodeXSTRING( value, index );
				}
				break;

			default:
				throw createConversionException(index, "byte[]", null);
		}
		setEdited(index);
	}

	public void setValue(int index, Date value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 1:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeDATE(value, index);
				}
				break;

			case 3:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeTIME( value, index );
				}
				break;

			case 51:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// UTCLONG converts the Date to a long through UtcTypes.UtcLong.parse and
						// range-checks it with code 51 before storing. Any failure is reported
						// with the Date formatted by UtcLong.toString.
						long timestamp = UtcTypes.UtcLong.parse( value );
						UtcTypes.checkRange(timestamp, 51);
						encodeLONG(timestamp, index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.util.Date", UtcTypes.UtcLong.toString(value), e);
					}
				}
				break;

			default:
				throw createConversionException(index, "java.util.Date", null);
		}
		setEdited(index);
	}

	public void setValue(int index, JCoStructure value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		// Only fields with type code 17 accept structures. The message uses the passed structure's
		// metadata name.
		if (metaData.type[index] != 17) {
			throw createConversionException(index, "com.sap.conn.jco.JCoStructure", value.getMetaData().getName());
		}
		// encodeSTRUCTURE needs the DefaultStructure implementation, so any other JCoStructure is
		// refused before the cast.
		if (!(value instanceof DefaultStructure)) {
			throw new IllegalArgumentException( "Only structures created by JCo are allowed" );
		}
		encodeSTRUCTURE( ((DefaultStructure)value), index );
		setEdited(index);
	}

	public void setValue(int index, JCoTable value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		// Only fields with type code 99 accept tables, and only the DefaultTable implementation
		// can be cast for encodeTABLE.
		if (metaData.type[index] != 99) {
			throw createConversionException(index, "com.sap.conn.jco.JCoTable", value.getMetaData().getName());
		}
		if (!(value instanceof DefaultTable )) {
			throw new IllegalArgumentException( "Only tables created by JCo are allowed" );
		}
		encodeTABLE(((DefaultTable)value), index);
		setEdited(index);
	}
}
