/*
 * Builds a record of one field per elementary type and checks the setters and getters against it.
 * It checks value ranges, trimming and padding, date and time forms, packed and decimal floating
 * point digits, and hex forms. A ConversionException is expected wherever a value cannot be held
 * or read. record() computes the field offsets with add, which aligns the running offsets, and
 * every test starts from a fresh structure. refused and refusedGet pass only when the set or get
 * throws a ConversionException.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * The conversion rules of the typed getters and setters of records: value ranges, the character,
 * numeric-text, date, time, packed, decimal floating point and hex forms, and ConversionException
 * on values a field cannot hold.
 */
public class ConversionRulesTest
{
	/**
	 * Running byte offsets for the non-Unicode and Unicode layouts; record resets both before
	 * adding fields.
	 */
	private static int nucOffset, ucOffset;

	private static void add(JCoRecordMetaData md, String name, int type, int length, int ucLength, int alignment, int decimals)
	{
		// This rounds up to the alignment. F, aligned to 8, follows X, which ends at 30
		// non-Unicode and 52 Unicode, so F starts at 32 and 56.
		nucOffset = (nucOffset + alignment - 1) / alignment * alignment;
		ucOffset = (ucOffset + alignment - 1) / alignment * alignment;
		md.add(name, type, length, nucOffset, ucLength, ucOffset, decimals, null, null, null);
		nucOffset += length;
		ucOffset += ucLength;
	}

	/** One field of each elementary type: CHAR 5, NUM 4, BCD of 5 digits with 2 decimals, BYTE 3. */
	static JCoStructure record()
	{
		// The offsets are static, so each call must restart them at zero.
		nucOffset = ucOffset = 0;
		JCoRecordMetaData md = JCo.createRecordMetaData("ZCONVERSIONS");
		// Character-like fields take two bytes per character in the Unicode layout, so CHAR 5 is
		// 10 bytes long.
		add(md, "C", JCoMetaData.TYPE_CHAR, 5, 10, 2, 0);
		add(md, "N", JCoMetaData.TYPE_NUM, 4, 8, 2, 0);
		add(md, "D", JCoMetaData.TYPE_DATE, 8, 16, 2, 0);
		add(md, "T", JCoMetaData.TYPE_TIME, 6, 12, 2, 0);
		// Three packed bytes hold five digits and a sign, so with two decimals the largest value
		// is 999.99.
		add(md, "P", JCoMetaData.TYPE_BCD, 3, 3, 1, 2);
		add(md, "X", JCoMetaData.TYPE_BYTE, 3, 3, 1, 0);
		add(md, "F", JCoMetaData.TYPE_FLOAT, 8, 8, 8, 0);
		add(md, "I", JCoMetaData.TYPE_INT, 4, 4, 4, 0);
		add(md, "S", JCoMetaData.TYPE_INT2, 2, 2, 2, 0);
		add(md, "B", JCoMetaData.TYPE_INT1, 1, 1, 1, 0);
		add(md, "I8", JCoMetaData.TYPE_INT8, 8, 8, 8, 0);
		add(md, "DF16", JCoMetaData.TYPE_DECF16, 8, 8, 8, 0);
		add(md, "DF34", JCoMetaData.TYPE_DECF34, 16, 16, 8, 0);
		add(md, "STR", JCoMetaData.TYPE_STRING, 8, 8, 8, 0);
		add(md, "XSTR", JCoMetaData.TYPE_XSTRING, 8, 8, 8, 0);
		// Adding up the aligned fields gives 96 bytes non-Unicode and 120 bytes Unicode.
		md.setRecordLength(nucOffset, ucOffset);
		md.lock();
		return JCo.createStructure(md);
	}

	/** Asserts that setting the value is refused with a ConversionException. */
	private static void refused(JCoRecord record, String field, Object value)
	{
		try {
			record.setValue(field, value);
			// fail throws an AssertionError, which is not a ConversionException, so an accepted
			// value fails the test and shows what was stored.
			fail(field + " accepted " + value + " as " + record.getString(field));
		}
		catch (ConversionException expected) {
		}
	}

	/**
	 * Lets a lambda name the getter that refusedGet expects to throw.
	 */
	private interface Getter
	{
		Object get(JCoRecord record);
	}

	private static void refusedGet(JCoRecord record, Getter getter)
	{
		try {
			fail("read " + getter.get(record));
		}
		catch (ConversionException expected) {
		}
	}

	@Test
	public void integerFieldsKeepTheirRanges()
	{
		JCoStructure r = record();
		r.setValue("I", "2147483647");
		assertEquals(Integer.MAX_VALUE, r.getInt("I"));
		r.setValue("I", (long) Integer.MIN_VALUE);
		assertEquals(Integer.MIN_VALUE, r.getInt("I"));
		refused(r, "I", "2147483648");
		refused(r, "I", 2147483648L);
		// A leading blank makes the text unusable as a number, and 2.5 has a fraction.
		refused(r, "I", " 7");
		refused(r, "I", 2.5);
		r.setValue("S", -32768);
		assertEquals(-32768, r.getShort("S"));
		refused(r, "S", 32768);
		// INT1 is unsigned
		r.setValue("B", 255);
		assertEquals(255, r.getInt("B"));
		refused(r, "B", 256);
		refused(r, "B", -1);
		// The byte -1 is negative and so is refused for unsigned INT1, though a negative byte is
		// fine for INT.
		refused(r, "B", (byte) -1);
		r.setValue("I", (byte) -5);
		assertEquals(-5, r.getInt("I"));
		r.setValue("I8", Long.MIN_VALUE);
		assertEquals("-9223372036854775808", r.getString("I8"));
		refused(r, "I8", "9223372036854775808");
		// narrowing getters refuse values that do not fit
		r.setValue("I", 70000);
		assertEquals(70000L, r.getLong("I"));
		refusedGet(r, x -> x.getShort("I"));
		refusedGet(r, x -> x.getByte("I"));
		r.setValue("I8", 1L << 40);
		refusedGet(r, x -> x.getInt("I8"));
		// a single digit char sets a number, other chars are refused
		r.setValue("I", '7');
		assertEquals(7, r.getInt("I"));
		refused(r, "I", 'a');
		// floats convert to integers only without a fraction and within range
		r.setValue("F", 3.0);
		assertEquals(3, r.getInt("F"));
		r.setValue("F", 2.5);
		refusedGet(r, x -> x.getInt("F"));
		r.setValue("F", 3e10);
		refusedGet(r, x -> x.getInt("F"));
	}

	@Test
	public void charAndNumericTextFields()
	{
		JCoStructure r = record();
		r.setValue("C", "abcdefg");
		assertEquals("cut to the field length", "abcde", r.getString("C"));
		r.setValue("C", " ab  ");
		assertEquals("trailing blanks dropped", " ab", r.getString("C"));
		r.setValue("C", -1234);
		assertEquals(-1234, r.getInt("C"));
		// -1234 fits the 5 characters, but 123456 needs 6.
		refused(r, "C", 123456);
		refused(r, "C", new byte[] { 1 });
		r.setValue("C", "12 ");
		assertEquals(12L, r.getLong("C"));
		r.setValue("C", "x");
		assertEquals('x', r.getChar("C"));
		// "x" can be read as a char but not as a number.
		refusedGet(r, x -> x.getInt("C"));
		r.setValue("C", "xy");
		// getChar needs a single character, so "xy" is refused.
		refusedGet(r, x -> x.getChar("C"));

		r.setValue("N", "12");
		// NUM values are padded with zeros on the left to the 4 digits.
		assertEquals("zero padded", "0012", r.getString("N"));
		assertEquals(12, r.getInt("N"));
		r.setValue("N", 77L);
		assertEquals("0077", r.getString("N"));
		refused(r, "N", "12345");
		refused(r, "N", 12345);
		refused(r, "N", "-1");
		refused(r, "N", "a1");
		// NUM holds only unsigned digits, so signs, letters and a fifth digit are refused.
		refused(r, "N", -5);

		r.setValue("STR", 42);
		assertEquals("42", r.getString("STR"));
		r.setValue("STR", "x");
		refusedGet(r, x -> x.getInt("STR"));
	}

	@Test
	public void dateAndTimeFields() throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		JCoStructure r = record();
		// The initial date holds zeros, which getString shows as 0000-00-00 while getDate returns
		// null.
		assertNull("the initial date is no date", r.getDate("D"));
		assertEquals("0000-00-00", r.getString("D"));
		r.setValue("D", "20240229");
		assertEquals("2024-02-29", r.getString("D"));
		assertEquals("20240229", new SimpleDateFormat("yyyyMMdd").format(r.getDate("D")));
		r.setValue("D", "2023-12-31");
		assertEquals("2023-12-31", r.getString("D"));
		r.setValue("D", format.parse("20220101235959"));
		assertEquals("2022-01-01", r.getString("D"));
		refused(r, "D", "20241340");
		// 2023 is not a leap year, so 29 February is refused, while 2024 is accepted above.
		refused(r, "D", "20230229");
		refused(r, "D", "abc");
		// An int is not taken as a date, even in the yyyyMMdd form.
		refused(r, "D", 20240101);
		r.setValue("D", "");
		assertNull("an empty value resets", r.getDate("D"));

		r.setValue("T", "123456");
		assertEquals("12:34:56", r.getString("T"));
		assertEquals("123456", new SimpleDateFormat("HHmmss").format(r.getTime("T")));
		r.setValue("T", "23:59:58");
		assertEquals("23:59:58", r.getString("T"));
		r.setValue("T", "240000");
		assertEquals("end of day", "24:00:00", r.getString("T"));
		r.setValue("T", format.parse("20220101070809"));
		assertEquals("07:08:09", r.getString("T"));
		r.setValue("T", "  :  :  ");
		assertEquals("a blank mask is the initial time", "00:00:00", r.getString("T"));
		// Minute 60 is refused; 24:00:00 is accepted only as the end of the day.
		refused(r, "T", "246000");
		refused(r, "T", "1230");
		refused(r, "T", "12:30");

		r.setValue("STR", "2024-01-02");
		assertEquals("20240102", new SimpleDateFormat("yyyyMMdd").format(r.getDate("STR")));
		r.setValue("C", "20240");
		// The five characters of C cannot form a date, while STR above parsed an ISO date.
		refusedGet(r, x -> x.getDate("C"));
	}

	@Test
	public void packedNumbersKeepDigitsAndDecimals()
	{
		JCoStructure r = record();
		r.setValue("P", "999.99");
		assertEquals("999.99", r.getString("P"));
		r.setValue("P", 12);
		assertEquals("12.00", r.getString("P"));
		assertEquals(12, r.getInt("P"));
		r.setValue("P", "-0.01");
		assertEquals(new BigDecimal("-0.01"), r.getBigDecimal("P"));
		r.setValue("P", "1.5E2");
		assertEquals("exponent expanded", "150.00", r.getString("P"));
		r.setValue("P", " .5");
		assertEquals("0.50", r.getString("P"));
		r.setValue("P", 1.005);
		assertEquals("a double is cut to the decimals", "1.00", r.getString("P"));
		// 1000 needs four digits before the point, and 12.345 has three decimals. A BigDecimal
		// with extra decimals is refused, while the double 1.005 above was cut.
		refused(r, "P", "1000");
		refused(r, "P", "12.345");
		refused(r, "P", new BigDecimal("0.125"));
		refused(r, "P", "abc");
		refused(r, "P", "12-");
		r.setValue("P", "12.75");
		// 12.75 has a fraction, so it cannot be read as an int.
		refusedGet(r, x -> x.getInt("P"));
		// A null string stores zero.
		r.setValue("P", (String) null);
		assertEquals("0.00", r.getString("P"));
	}

	@Test
	public void decimalFloatingPointFields()
	{
		JCoStructure r = record();
		assertEquals(0, r.getBigDecimal("DF16").signum());
		r.setValue("DF16", "-1.5E-7");
		assertEquals(new BigDecimal("-1.5E-7"), r.getBigDecimal("DF16"));
		r.setValue("DF16", "12345678901234567");
		// The 17 digits round at the 16th, so ...4567 becomes ...457.
		assertEquals("rounded to 16 digits", new BigDecimal("1.234567890123457E16"), r.getBigDecimal("DF16"));
		r.setValue("DF16", 0.1);
		assertEquals(0.1, r.getDouble("DF16"), 0);
		r.setValue("DF34", "1234567890123456789012345678901234");
		assertEquals("1234567890123456789012345678901234", r.getString("DF34"));
		r.setValue("DF34", new BigDecimal("-1E-10"));
		assertEquals(-1e-10, r.getDouble("DF34"), 0);
		// 1E385 is beyond the largest exponent of decimal64.
		refused(r, "DF16", "1E385");
		refused(r, "DF16", "x");
		r.setValue("DF16", "2.5");
		refusedGet(r, x -> x.getInt("DF16"));
		r.setValue("DF16", "-12");
		assertEquals(-12L, r.getLong("DF16"));
	}

	@Test
	public void hexAndBinaryFields()
	{
		JCoStructure r = record();
		r.setValue("X", "a1B2");
		// Hex text has two characters a byte. So "abc" with its odd length, "zz" with non-hex
		// digits and an int are all refused.
		assertEquals("padded with zero bytes", "A1B200", r.getString("X"));
		r.setValue("X", new byte[] { 1, 2, 3, 4 });
		assertEquals("cut to the field length", "010203", r.getString("X"));
		// The three bytes are read big-endian: 0x010203 is 66051.
		assertEquals(0x010203, r.getInt("X"));
		refused(r, "X", "abc");
		refused(r, "X", "zz");
		refused(r, "X", 5);
		r.setValue("XSTR", "00fF");
		assertArrayEquals(new byte[] { 0, -1 }, r.getByteArray("XSTR"));
		assertEquals("00FF", r.getString("XSTR"));
		assertEquals(255, r.getInt("XSTR"));
		r.setValue("XSTR", "010203040506070809");
		// Nine bytes do not fit the eight of a long.
		refusedGet(r, x -> x.getLong("XSTR"));
		refused(r, "XSTR", "q");
	}

	@Test
	public void unknownFieldsAndUnsupportedValueTypes()
	{
		JCoStructure r = record();
		try {
			// An unknown field name raises a JCoRuntimeException, which refused would not catch,
			// hence the separate try.
			r.setValue("NONE", 1);
			fail();
		}
		catch (JCoRuntimeException expected) {
		}
		refused(r, "C", Boolean.TRUE);
		r.setValue("I", (Object) "12");
		assertEquals(12, r.getInt("I"));
		// getValue returns Integer for INT2 and BigDecimal for packed fields, and a TIME value is
		// a java.util.Date.
		assertEquals(Integer.class, r.getValue("S").getClass());
		assertEquals(BigDecimal.class, r.getValue("P").getClass());
		assertEquals("java.util.Date", r.getClassNameOfValue("T"));
	}
}
