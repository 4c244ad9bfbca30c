/*
 * Converts between text forms and the integer encodings of nine date and time types: timestamps in
 * 10,000,000ths of a second, seconds or minutes since 0001-01-01, day, week and month numbers,
 * time of day in seconds or minutes, and day of a 366-day year. Each nested class pairs a parse
 * that checks layout and ranges with a toString that decodes back, and every encoding adds 1 to
 * the counted offset so that 0 stays free for DEFAULT. The private helpers parseYMD, YMDToInt,
 * intToYMD and daysInPreviousYears number days from 0 at 0001-01-01. They use the Julian leap rule
 * before 1582 and the Gregorian rule after it, with 1582-10-05 through 10-14 missing. The static
 * checkRange maps a numeric type code to the matching class's range check. The only mutable shared
 * state is DtWeek's lazily grown table of years that have a week 53.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.rt.AbstractMetaData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members; the nested classes are the entry points and share the private
 * calendar helpers below.
 */
public final class UtcTypes {
	
	public final static int SECONDS_PER_DAY = 24 * 60 * 60;
	private final static int MINUTES_PER_DAY = 24 * 60;
	
	/**
	   daysOfMonths[i] - number of days in month number (i+1)
	*/
	private final static short[] daysOfMonths = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	/**
	 * Every SimpleDateFormat built here uses this zone, so Date values are formatted and parsed in
	 * UTC rather than in the JVM default zone.
	 */
	private final static TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");

	/**
	 * Mutable holder passed between parseYMD, YMDToInt and intToYMD; YMDToInt can rewrite its day
	 * field for October 1582, so a YMD should not be reused after that call.
	 */
	private static class YMD {
		int year;
		/** January = 1 */
		int month;
		/** first day of month == 1 */
		int day;
	}
	
	private static boolean IsLeapYear(int year) {
		// Julian rule before 1582, so 1500 is a leap year; Gregorian rule from 1582 on, so 1700 is
		// not and 2000 is.
		return (year < 1582)
			 ? year % 4 == 0
			 : year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
	}
	
	/** Parses hh:mm[:ss] at the given offset; returns seconds, or minutes if withSeconds is false */
	private static int parseHMS(String str, int offset, boolean withSeconds) { 
		// Reads two-digit fields at offset, offset+3 and offset+6 without checking the separators,
		// which every caller has already validated along with the digits. Hour 24 passes here so
		// that each caller decides whether 24:00 is allowed. E.g. "23:59:59" gives 86399, and
		// "23:59" with withSeconds false gives 1439.
		int hours = Integer.parseInt(str.substring(offset, offset+2));
		if (!(hours >= 0 && hours <= 24))
			throw new ConversionException(hours + " is out of hours range [00..24]");
			
		int minutes = Integer.parseInt(str.substring(offset+3, offset+5));
		if (!(minutes >= 0 && minutes <= 59))
			throw new ConversionException(minutes + " is out of minutes range [00..59]");
		
		if (withSeconds) {
			int seconds = Integer.parseInt(str.substring(offset+6, offset+8));
			if (!(seconds >= 0 && seconds <= 59))
				throw new ConversionException(seconds + " is out of seconds range [00..59]");
			return hours * 3600 + minutes * 60 + seconds;
		}
		else
			return hours * 60 + minutes;
	}
	
	/** YYYY-MM-DD parts of UTC*-formats */
	private static YMD parseYMD(String str) {
		// Expects YYYY-MM-DD at positions 0, 5 and 8, with digits already checked by the caller.
		// February's length comes from IsLeapYear, so the table's 29 is used only for the other
		// months.
		YMD ymd = new YMD();
		ymd.year = Integer.parseInt(str.substring(0, 4));
		if (!(ymd.year >= 1 && ymd.year <= 9999))
			throw new ConversionException(Integer.toString(ymd.year) + " is out of years range [0001..9999]");
		
		ymd.month = Integer.parseInt(str.substring(5, 7));
		if (!(ymd.month >= 1 && ymd.month <= 12))
			throw new ConversionException(Integer.toString(ymd.month) + " is out of months range [01..12]");
		
		ymd.day = Integer.parseInt(str.substring(8, 10));
		int daysInMonth = (ymd.month == 2)
						? (IsLeapYear(ymd.year) ? 29 : 28) 
						: daysOfMonths[ymd.month-1];
		if (!(ymd.day >= 1 && ymd.day <= daysInMonth))
			throw new ConversionException(Integer.toString(ymd.day) + " is out of days range [01.." + daysInMonth + ']');
		
		// These ten days have no day number in YMDToInt, so they are rejected rather than mapped
		// onto neighbouring dates.
		if (ymd.year == 1582 && ymd.month == 10 && ymd.day > 4 && ymd.day < 15)
			throw new ConversionException("Date does not exist due to introduction of Gregorian calendar (10 days were dropped: Oct 5 through Oct 14)");
		
		return ymd;
	}
	
	/** days starts from 0, as referenced by DTDAY */
	private static int YMDToInt(YMD ymd) {
		// The result is the days in all earlier years plus the days in earlier months plus day -
		// 1, so 0001-01-01 is 0 and 0001-01-02 is 1.
		int dtday = daysInPreviousYears(ymd.year);
		
		// October 1582 (index 9) counts 21 days because ten of its 31 were dropped; February
		// follows the year's leap rule.
		for (int i=0; i<ymd.month-1; ++i)
			dtday += (i == 1) ? (IsLeapYear(ymd.year) ? 29 : 28) : 
						(ymd.year == 1582 && i == 9) ? 21 :
						daysOfMonths[i];
		
		// Days from 1582-10-15 on are shifted back ten so that 10-15 directly follows 10-04. This
		// writes into the caller's YMD.
		if (ymd.year == 1582 && ymd.month == 10 && ymd.day >= 15)
			ymd.day -= 10;
			
		return dtday + ymd.day - 1;
	}
	
	/** dt day starts from 0 */
	private static YMD intToYMD(int dtday) {
		
		YMD ymd = new YMD();
		ymd.year = dtday / 365 + 1; //assume we found the year, which contains dtday
		
		// Starting from the estimate, this steps back until the days before the year no longer
		// exceed dtday, stopping at year 1. E.g. dtday 365 gives an estimate of 2, and
		// daysInPreviousYears(2) = 365 is not greater, so the year stays 2 with remainder 0, i.e.
		// 0002-01-01.
		for (; ymd.year > 1 && daysInPreviousYears(ymd.year) > dtday; --ymd.year)
			;
		
		dtday -= daysInPreviousYears(ymd.year);
		
		ymd.month = 0;
		// Inside the loop month is a 0-based index. daysInMonth is the length of the month at that
		// index, with February by leap rule and October 1582 as 21 days, mirroring YMDToInt.
		for (int daysInMonth = daysOfMonths[0]; dtday >= daysInMonth; )
		{
			dtday -= daysInMonth;
			++ymd.month;
			daysInMonth = (ymd.month == 1)
				? (IsLeapYear(ymd.year) ? 29 : 28) 
				: (ymd.year == 1582 && ymd.month == 9) ? 21 :
				   daysOfMonths[ymd.month];
		}
		
		ymd.month += 1;
		ymd.day = dtday + 1;
		// Undoes the shift made in YMDToInt: the 5th counted day of October 1582 becomes the 15th.
		if (ymd.year == 1582 && ymd.month == 10 && ymd.day > 4)
			ymd.day += 10;
			
		return ymd;
	}
	
	/**
	 * Counts the days in years 1 through currentYear - 1 in closed form. Years up to 1600 use the
	 * Julian rule: 36525 days per century and 1461 per four years, with the leap year last in each
	 * block. This is valid because both rules agree from 1582 to 1600. The ten dropped days are
	 * subtracted once the range covers 1582. Later years use Gregorian blocks of 146097 days per
	 * 400 years and 36524 per century. E.g. 2 gives 365, and 10000 gives 3652061, the day count
	 * behind several MAX values.
	 */
	private static int daysInPreviousYears(int currentYear) {
		int lastYear = currentYear - 1;
		int julianYears = lastYear > 1600 ? 1600 : lastYear;
		
		int r = julianYears % 100;
		int days = julianYears / 100 * 36525 + (r >> 2) * 1461 + r % 4 * 365;
		
		if (currentYear > 1582)
			days -= 10;
		
		if (lastYear > 1600) {
			int y = lastYear - 1600;
			
			days += y / 400 * 146097;
			
			y %= 400;
			r = y % 100;

			days += y / 100 * 36524 + (r >> 2) * 1461 + r % 4 * 365;
		}
		
		return days;
	}
	
	/**
	 *  Appends hours, minutes and optionally seconds to given StringBuilder
	 *  @param sb StringBuilder to append to
	 *  @param seconds -1 == don't append
	 */ 
	private static void appendHMS(StringBuilder sb, int hours, int minutes, int seconds) {
		// Each field is zero-padded to two digits. Hours are not bounded here, so callers pass an
		// hour already converted to the clock they print.
		if (hours < 10)	
			sb.append('0');
		sb.append(hours);
		sb.append(':');
		if (minutes < 10)
			sb.append('0');
		sb.append(minutes);
			
		if (seconds >= 0) {
			sb.append(':');
			if (seconds < 10)
				sb.append('0');
			sb.append(seconds);
		}
	}
	
	private static void appendYMD(StringBuilder sb, int year, int month, int day) 
	{
		// Years below 1000 are left-padded to four digits, e.g. 42 becomes "0042". A negative day,
		// as DtMonth passes, stops the output after YYYY-MM.
		if (year < 1000) {
			String yearStr = String.valueOf(year);
			sb.append("0000".substring(yearStr.length())).append(yearStr);
		}
		else
			sb.append(year);
		sb.append('-');
		if (month < 10)
			sb.append('0');
		sb.append(month);
		if (day >= 0) {
			sb.append('-');
			if (day < 10)
				sb.append('0');
			sb.append(day);
		}
	}
	
	/**
	 * Each type code selects one nested class's range check, which throws ConversionException when
	 * the value is out of range. Any other code throws and names the type through
	 * AbstractMetaData.
	 */
	public static void checkRange(long utclong, int type) {
		switch (type) {
			case 51:
				UtcLong.checkRange(utclong);
				break;
			case 52:
				UtcSecond.checkRange(utclong);
				break;
			case 53:
				UtcMinute.checkRange(utclong);
				break;
			case 54:
				DtDay.checkRange(utclong);
				break;
			case 55:
				DtWeek.checkRange(utclong);
				break;
			case 56:
				DtMonth.checkRange(utclong);
				break;
			case 57:
				TSecond.checkRange(utclong);
				break;
			case 58:
				TMinute.checkRange(utclong);
				break;
			case 59:
				Cday.checkRange(utclong);
				break;
			default:
				throw new ConversionException("Unexpected type " + AbstractMetaData.getJCOTypeString(type) + " in UtcTypes.checkRange()");
		}
	}
	
	/**
	 * Values are ((dayIndex * 86400 + secondOfDay) * 10,000,000 + fraction) + 1, where fraction is
	 * the seven fractional digits and 0 is DEFAULT. E.g. 0001-01-01T00:00:00.0000001 encodes to 2.
	 */
	public static class UtcLong {
		
		private static final int MIN_STRING_LEN = 27; // 'YYYY-MM-DDThh:mm:ss.nnnnnnn' 
		
		/**
		 * Ten million units per second, one per digit of the seven-digit fraction in the text
		 * forms.
		 */
		private static final long USEC_PER_SECOND = 10000000;
		private static final long USEC_PER_DAY = SECONDS_PER_DAY * USEC_PER_SECOND;
		
		/**
		 * 3652061 is the number of days from 0001-01-01 through 9999-12-31, the value
		 * daysInPreviousYears(10000) returns.
		 */
		private static final long MAX = USEC_PER_DAY * (long)3652061;	// 9999-12-31T24:00:00.0000000 
		public final static long DEFAULT = 0;
		
		private static enum Clock {H24, AM, PM};
		
		/**
		 * SimpleDateFormat keeps mutable state and is not safe to share between threads, so this
		 * and the four formatters below give each thread its own instance. '0' is not a pattern
		 * letter, so "SSS0000" writes the milliseconds followed by four literal zeros, which gives
		 * the seven fraction digits that parse(String) expects.
		 */
		private static final ThreadLocal<SimpleDateFormat> sdfIsoFormat24hUTC = new ThreadLocal<SimpleDateFormat>() {
			
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS0000", Locale.ENGLISH);
				sdf.setTimeZone(timeZoneUTC);
				sdf.setLenient(false);
				return sdf;
			}
		};
		private static final ThreadLocal<SimpleDateFormat> sdfIsoFormat12hUTC = new ThreadLocal<SimpleDateFormat>() {
			
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS0000 a", Locale.ENGLISH);
				sdf.setTimeZone(timeZoneUTC);
				sdf.setLenient(false);
				return sdf;
			}
		};
		private static final ThreadLocal<SimpleDateFormat> sdfRfcFormat24hUTC = new ThreadLocal<SimpleDateFormat>() {
			
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS0000", Locale.ENGLISH);
				sdf.setTimeZone(timeZoneUTC);
				sdf.setLenient(false);
				return sdf;
			}
		};
		private static final ThreadLocal<SimpleDateFormat> sdfRfcFormat12hUTC = new ThreadLocal<SimpleDateFormat>() {
			
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS0000 a", Locale.ENGLISH);
				sdf.setTimeZone(timeZoneUTC);
				sdf.setLenient(false);
				return sdf;
			}
		};
		private static final ThreadLocal<SimpleDateFormat> sdfMsecsFormat24hUTC = new ThreadLocal<SimpleDateFormat>() {
			
			@Override
			protected SimpleDateFormat initialValue() {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
				sdf.setTimeZone(timeZoneUTC);
				sdf.setLenient(false);
				return sdf;
			}
		};
	
		private static void checkRange(long utclong) {
			if (!(utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of UTCLONG range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static long parse(String utc) {
			utc = utc.trim();
			int len = utc.length();
			// Blank input, or a lone "0", yields DEFAULT.
			if (len == 0 || (len == 1 && utc.charAt(0) == '0'))
				return DEFAULT;
			
			Clock clock = Clock.H24;
			// A trailing AM or PM, in any letter case, with or without a space before it, selects
			// the 12-hour clock. len is then shortened so that the suffix is left out of the
			// format checks, though utc itself still holds it.
			if (len > 2) {
				char c = utc.charAt(len-1);
				if (c == 'M' || c == 'm') {
					c = utc.charAt(len-2);
					if (c == 'A' || c == 'a') 
						clock = Clock.AM;
					else if (c == 'P' || c == 'p') 
						clock = Clock.PM;
				}
			}
			
			if (clock != Clock.H24) 
				len -= utc.charAt(len - 3) == ' ' ? 3 : 2; //format ' AM' or 'AM' at the end   
			
			boolean allZeroes = true;
			boolean legalFormat = true;
			int i;
		
			if (!(len >= MIN_STRING_LEN))	
				legalFormat = false;
			
			// Checks positions 0..26 of YYYY-MM-DD?hh:mm:ss.fffffff. Both date separators must be
			// '-', or both '/'. The date-time separator is 'T' or a space, and the decimal mark is
			// '.' or ','. allZeroes stays true only if every digit position is '0'.
			for (i=0; i < MIN_STRING_LEN && legalFormat; ++i) {
				char c = utc.charAt(i);
				switch (i) {
					case 4:
					case 7:
							legalFormat = (c == '-' || c == '/');
							if (legalFormat && i == 7)
								legalFormat = utc.charAt(4) == c;
							break;
					case 10:
							legalFormat = (c == 'T' || c == ' ');
							break;
					case 13:
					case 16:
							legalFormat = (c == ':');
							break;
					case 19:
							legalFormat = (c == '.' || c == ',');
							break;
					default:
							legalFormat = ('0' <= c && c <= '9');
							if (c != '0')
								allZeroes = false;
				}//switch
			}//for
			
			// digits beyond the seventh fractional digit must be zeroes
			for (; i < len && legalFormat; ++i)
			{
				legalFormat = (utc.charAt(i) == '0');
			}
	
			if (!legalFormat)	
				throw new ConversionException("Cannot convert " + utc + " into UTCLONG: illegal format");
			
			// All-zero digits, such as the "0000-00-00T00:00:00.0000000" that toString prints for
			// DEFAULT, map back to DEFAULT. With an AM/PM suffix they go on instead and fail the
			// year check in parseYMD.
			if (allZeroes && clock == Clock.H24)
				return DEFAULT;
			
			YMD ymd = parseYMD(utc);
			
			// validate hours 
			int seconds = parseHMS(utc, 11, true);
			// The seven fraction digits at positions 20..26 are used as they stand; any digits
			// after them were required to be zero.
			int usec = Integer.parseInt(utc.substring(20, 27));
			
			if (clock == Clock.H24) {
				// On the 24-hour clock, 24:00:00 is accepted only with a zero fraction, and it
				// encodes the same instant as 00:00:00 of the next day.
				if (!(seconds <= SECONDS_PER_DAY && (seconds < SECONDS_PER_DAY || usec == 0)))
					throw new ConversionException("UTCLONG " + utc + " is out of time range [00:00:00.0000000..24:00:00.0000000]");
			}
			else {
				// 12-hour input must have hours 01 to 12. 12 AM maps to hour 0, 12 PM stays 12,
				// and other PM hours add 12. E.g. 12:30:00 AM gives 45000 - 43200 = 1800 seconds,
				// and 01:30:00 PM gives 5400 + 43200 = 48600.
				if (!(seconds >= 3600 && seconds < 46800)) //[1..12]:00:00.0000000 .. [1..12]:59:59.0000000
					throw new ConversionException("UTCLONG " + utc + " is out of 12h-clock time range [12:00:00.0000000 AM..11:59:59.9999999 PM]");
				
				if (utc.charAt(11) == '1' && utc.charAt(12) == '2') { //12:xx:xx
					if (clock == Clock.AM)
						seconds -= 43200;
				}
				else if (clock == Clock.PM) {
					seconds += 43200;
				}
			}
			
			// Uses long arithmetic throughout, since the largest day index times 86400 times
			// 10,000,000 is far beyond int range.
			long utclong = ((long)YMDToInt(ymd) * (long)SECONDS_PER_DAY + (long)seconds) * USEC_PER_SECOND + usec + 1;
			 
			return utclong;
		}
		
		public static long parse(Date timestamp) {
			// Only millisecond precision survives, because the Date is formatted with four literal
			// zeros after the milliseconds.
			return parse(sdfIsoFormat24hUTC.get().format(timestamp));
		}

		public static Date toDate(long utclong) {
			// DEFAULT gives null. Otherwise the value is decoded as in toString, then the fraction
			// is cut to milliseconds and the text is parsed again by the millisecond formatter in
			// UTC.
			if (utclong == DEFAULT)
				return null;
			
			checkRange(utclong);
			
			// Removes the +1 offset before the value is split into day index, second of day and
			// fraction.
			utclong -= 1;
			
			YMD ymd = intToYMD((int)(utclong / USEC_PER_DAY));
			long usec = utclong % USEC_PER_DAY; 
			int seconds = (int)(usec / USEC_PER_SECOND);
			usec %= USEC_PER_SECOND;
			// sec is the remainder within the hour. seconds / 3600 cannot reach 24 here, because
			// the second of day is below 86400.
			int sec = seconds % 3600;
			
			StringBuilder sb = new StringBuilder(23); // 'YYYY-MM-DD hh:mm:ss.mmm' 
			appendYMD(sb, ymd.year, ymd.month, ymd.day);
			sb.append(' ');
			appendHMS(sb, seconds/3600, sec/60, sec%60);
			sb.append('.');
			// usec / 10000 gives milliseconds 0..999, padded to three digits; e.g. 50000 units
			// gives "005".
			if (usec < 1000000) {
				String msecStr = String.valueOf(usec / 10000); // because 10000 ticks of 100 ns = 1 msec
				sb.append("000".substring(msecStr.length())).append(msecStr);
			}
			else
				sb.append(usec / 10000);
			
			try {
				return sdfMsecsFormat24hUTC.get().parse(sb.toString());
			}
			catch (ParseException pe) {
				throw new ConversionException("Failed to convert UTCLONG value " + utclong + " (" + sb.toString() + ") into a java.util.Date object", pe);
			}
		}
		
		public static String toString(long utclong) {
			return toString(utclong, 'T',  true);
		}
		
		public static String toString(long utclong, boolean clockFormat24h) {
			return toString(utclong, 'T', clockFormat24h);
		}
		
		public static String toString(long utclong, char dateTimeSeparator) {
			return toString(utclong, dateTimeSeparator, true);
		}
		
		public static String toString(long utclong, char dateTimeSeparator, boolean clockFormat24h) {
			// DEFAULT prints as an all-zero timestamp with the requested separator, which parse
			// maps back to DEFAULT. On the 12-hour clock it prints as empty text instead, which
			// parse also maps to DEFAULT.
			if (utclong == DEFAULT) 
				if (!clockFormat24h)
					return "";
				else if (dateTimeSeparator == 'T')
					return "0000-00-00T00:00:00.0000000";
				else if (dateTimeSeparator == ' ')
					return "0000-00-00 00:00:00.0000000";
				else
					return new StringBuilder(27).append("0000-00-00").append(dateTimeSeparator).append("00:00:00.0000000").toString();
			
			checkRange(utclong);
			
			utclong -= 1;
			
			YMD ymd = intToYMD((int)(utclong / USEC_PER_DAY));
			long usec = utclong % USEC_PER_DAY; 
			int seconds = (int)(usec / USEC_PER_SECOND);
			usec %= USEC_PER_SECOND;
			int sec = seconds % 3600;

			String strAmPm = null;
			
			StringBuilder sb;
			if (clockFormat24h) {
				sb = new StringBuilder(27); // 'YYYY-MM-DDThh:mm:ss.mmmmmmm' 
			}
			else {
				sb = new StringBuilder(30); // 'YYYY-MM-DDThh:mm:ss.mmmmmmm PM' 
				
				// Hour 0 is shown as 12 AM, hour 12 stays 12 PM, and hours 13 to 23 become 1 to 11
				// PM. sec was computed before this adjustment and is still correct, because 43200
				// is a whole number of hours.
				if (seconds < 43200) {
					strAmPm = " AM";
					if (seconds < 3600)
						seconds += 43200;
				}
				else {
					strAmPm = " PM";
					if (seconds >= 46800) // 13:00:00
						seconds -= 43200;
				}
			}
			
			appendYMD(sb, ymd.year, ymd.month, ymd.day);
			sb.append(dateTimeSeparator);
			appendHMS(sb, seconds/3600, sec/60, sec%60);
			sb.append('.');
			// The fraction is padded to seven digits; e.g. 5 units gives "0000005".
			if (usec < 1000000) {
				String usecStr = String.valueOf(usec);
				sb.append("0000000".substring(usecStr.length())).append(usecStr);
			}
			else 
				sb.append(usec);
			
			if (strAmPm != null)
				sb.append(strAmPm);
			
			return sb.toString();
		}
		
		public static String toString(Date timestamp) {
			// Formats the Date directly, without going through the long encoding, so the last four
			// fraction digits are always zero.
			return sdfIsoFormat24hUTC.get().format(timestamp);
		}			
		
		public static String toString(Date timestamp, boolean clockFormat24h) {
			if (clockFormat24h)
				return sdfIsoFormat24hUTC.get().format(timestamp);
			else
				return sdfIsoFormat12hUTC.get().format(timestamp);
		}
		
		public static String toString(Date timestamp, char dateTimeSeparator) {
			if (dateTimeSeparator == ' ')
				return sdfRfcFormat24hUTC.get().format(timestamp);
			else if (dateTimeSeparator == 'T')
				return sdfIsoFormat24hUTC.get().format(timestamp);
			
			// For any other separator, a fresh uncached formatter is built with the separator
			// quoted as literal text.
			SimpleDateFormat sdf = new SimpleDateFormat(new StringBuilder(29).append("yyyy-MM-dd'").append(dateTimeSeparator).append("'HH:mm:ss.SSS0000").toString(), Locale.ENGLISH);
			sdf.setTimeZone(timeZoneUTC);
			sdf.setLenient(false);
			return sdf.format(timestamp);
		}

		public static String toString(Date timestamp, char dateTimeSeparator, boolean clockFormat24h) {
			if (dateTimeSeparator == ' ')
				if (clockFormat24h)
					return sdfRfcFormat24hUTC.get().format(timestamp);
				else
					return sdfRfcFormat12hUTC.get().format(timestamp);
			else if (dateTimeSeparator == 'T')
				if (clockFormat24h)
					return sdfIsoFormat24hUTC.get().format(timestamp);
				else
					return sdfIsoFormat12hUTC.get().format(timestamp);
			
			SimpleDateFormat sdf = new SimpleDateFormat( clockFormat24h 
														? new StringBuilder(29).append("yyyy-MM-dd'").append(dateTimeSeparator).append("'HH:mm:ss.SSS0000").toString()
														: new StringBuilder(31).append("yyyy-MM-dd'").append(dateTimeSeparator).append("'hh:mm:ss.SSS0000 a").toString(),
														Locale.ENGLISH);
			sdf.setTimeZone(timeZoneUTC);
			sdf.setLenient(false);
			return sdf.format(timestamp);
		}
	}
	
	/**
	 * Values are dayIndex * 86400 + secondOfDay + 1. Unlike UtcLong, only the exact layout
	 * YYYY-MM-DDThh:mm:ss is accepted, and 24:00:00 is rejected.
	 */
	public static class UtcSecond {
		
		private static final int STRING_LEN = 19;
	
		private static final long MAX = 3652061L * SECONDS_PER_DAY;
		
		public final static long DEFAULT = 0;

		private static void checkRange(long utclong) {
			if (!(utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of UTCSECOND range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static long parse(String utc) {
			utc = utc.trim();
			int len = utc.length();
			if (len == 0 || (len == 1 && utc.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = utc.charAt(i);
					switch (i) {
						case 4:
						case 7:
								legalFormat = (c == '-');
								break;
						case 10:
								legalFormat = (c == 'T');
								break;
						case 13:
						case 16:
								legalFormat = (c == ':');
								break;
						default:
								legalFormat = ('0' <= c && c <= '9');
					}//switch
				}//for
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + utc + " into UTCSECOND: illegal format");
			
			// Any failure inside this block, including a ConversionException from parseYMD or
			// parseHMS, is thrown again wrapped together with the input text.
			try {
				YMD ymd = parseYMD(utc);
				
				// validate time range
				int seconds = parseHMS(utc, 11, true);
				if (seconds >= SECONDS_PER_DAY)
					throw new ConversionException("UTCSECOND " + utc + " is out of time range [00:00:00..23:59:59]");
				
				// E.g. 0001-01-02T00:00:01 gives 86400 + 1 + 1 = 86402.
				long utcsecond = (YMDToInt(ymd) * (long)SECONDS_PER_DAY + seconds) + 1;
				
				return utcsecond;
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + utc + " into UTCSECOND", ex); //re-throw
			}
		}
		
		public static String toString(long utclong) {
			return toString(utclong, 'T');
		}
		
		public static String toString(long utclong, char dateTimeSeparator) {
			// DEFAULT prints as 0001-01-01 with a zero time, the same text that value 1 produces.
			if (utclong == DEFAULT)
				if (dateTimeSeparator == 'T')
					return "0001-01-01T00:00:00";
				else if (dateTimeSeparator == ' ')
					return "0001-01-01 00:00:00";
				else
					return new StringBuilder(19).append("0001-01-01").append(dateTimeSeparator).append("00:00:00").toString();
			
			checkRange(utclong);
			
			utclong -= 1;
			
			YMD ymd = intToYMD((int)(utclong / SECONDS_PER_DAY));
			int seconds = (int)(utclong % SECONDS_PER_DAY);
			
			int sec = seconds % 3600;
			
			StringBuilder sb = new StringBuilder(19); 
			appendYMD(sb, ymd.year, ymd.month, ymd.day);
			sb.append(dateTimeSeparator);
			appendHMS(sb, seconds/3600, sec/60, sec%60);
			
			return sb.toString();
		}
	}
	
	/**
	 * Values are dayIndex * 1440 + minuteOfDay + 1. Only YYYY-MM-DDThh:mm is accepted, with times
	 * up to 23:59.
	 */
	public static class UtcMinute {

		private static final int STRING_LEN = 16;
	
		private static final long MAX = 3652061L * MINUTES_PER_DAY;
		
		public final static long DEFAULT = 0;

		private static void checkRange(long utclong) {
			if (!(utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of UTCMINUTE range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static long parse(String utc) {
			utc = utc.trim();
			int len = utc.length();
			if (len == 0 || (len == 1 && utc.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = utc.charAt(i);
					switch (i) {
						case 4:
						case 7:
								legalFormat = (c == '-');
								break;
						case 10:
								legalFormat = (c == 'T');
								break;
						case 13:
								legalFormat = (c == ':');
								break;
						default:
								legalFormat = ('0' <= c && c <= '9');
					}//switch
				}//for
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + utc + " into UTCMINUTE: illegal format");
			
			try {
				// Failures are wrapped with the input text, as in UtcSecond.parse.
				YMD ymd = parseYMD(utc);
				
				// validate time range
				int minutes = parseHMS(utc, 11, false);
				if (minutes >= MINUTES_PER_DAY)
					throw new ConversionException("UTCMINUTE " + utc + " is out of time range [00:00..23:59]");
				
				long utcminute = (YMDToInt(ymd) * (long)MINUTES_PER_DAY + minutes) + 1;
				
				return utcminute;
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + utc + " into UTCMINUTE", ex); //re-throw
			}
		}
		
		public static String toString(long utclong) {
			return toString(utclong, 'T');
		}
		
		public static String toString(long utclong, char dateTimeSeparator) {
			if (utclong == DEFAULT)
				if (dateTimeSeparator == 'T')
					return "0001-01-01T00:00";
				else if (dateTimeSeparator == ' ')
					return "0001-01-01 00:00";
				else
					return new StringBuilder(16).append("0001-01-01").append(dateTimeSeparator).append("00:00").toString();
			
			checkRange(utclong);
			
			utclong -= 1;
			
			YMD ymd = intToYMD((int)(utclong / MINUTES_PER_DAY));
			int minutes = (int)(utclong % MINUTES_PER_DAY);
			
			StringBuilder sb = new StringBuilder(16); 
			appendYMD(sb, ymd.year, ymd.month, ymd.day);
			sb.append(dateTimeSeparator);
			// Passing -1 as seconds makes appendHMS stop after hh:mm.
			appendHMS(sb, minutes/60, minutes%60, -1);
			
			return sb.toString();
		}
		
	}
	
	/**
	 * Values are the 0-based day index plus 1, so 0001-01-01 is 1 and 9999-12-31 is MAX. DEFAULT
	 * prints as empty text, which parse maps back to DEFAULT.
	 */
	public static class DtDay {
		
		private static final int STRING_LEN = 10;
		
		/** [0001-01-01 .. 9999-12-31] -> [1 .. 3652061], 0 is the initial value */
		private static final int MAX = 3652061;
		
		public final static int DEFAULT = 0;

		private static void checkRange(long utclong) {
			// Casting to int and comparing with the long rejects values outside int range before
			// the bounds are checked.
			int casted_value = (int)utclong;
			if (!(casted_value == utclong && utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of DTDAY range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static int parse(String str) {
			str = str.trim();
			int len = str.length();
			if (len == 0 || (len == 1 && str.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = str.charAt(i);
					if (i == 4 || i == 7)
						legalFormat = (c == '-');
					else
						legalFormat = ('0' <= c && c <= '9');
				}
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + str + " into DTDAY: illegal format");
			
			try {
				YMD ymd = parseYMD(str);
				return YMDToInt(ymd) + 1;
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + str + " into DTDAY", ex); //re-throw
			}
		}
		
		public static String toString(int utcint) {
			if (utcint == DEFAULT)
				return "";
			
			checkRange(utcint);
			
			YMD ymd = intToYMD(utcint - 1);
			
			StringBuilder sb = new StringBuilder(10); 
			appendYMD(sb, ymd.year, ymd.month, ymd.day);
			
			return sb.toString();
		}
	}
	
	/**
	 * Values count weeks from 0000-W53, which encodes as 1. Years with a week 53 add 53 weeks and
	 * all other years add 52. A year has week 53 according to the weekday of its January 1, read
	 * from the table that PriorW53YearsCount extends on demand.
	 */
	public static class DtWeek {
		
		private static final int STRING_LEN = 8;
		
		/**
		 *  [0001-W01 .. 9999-W53] -> [0 .. 521724] -> [000000 .. 521725]
		 *  min is 0000-W53
		 */
		private static final int MAX = 521725;
		
		public final static int DEFAULT = 0;
		
		/**
		 * Lazily built cache, shared and filled under the DtWeek class lock, of the years that have a week 53,
		 * extended up to the largest year requested.
		 */
		private static int maxYear = 0;
		/**
		 * Weekday of January 1 of maxYear, the next year the table will examine, with 0 meaning
		 * Monday.
		 */
		private static int currentJan1 = -1; //Jan 1 is unknown yet
		/** Years that have a week 53, in ascending order: yearsWithW53[i] = year */
		private static int[] yearsWithW53 = null;
		/** nextIndex - index for the next W53-year in yearsWithW53[] */
		private static int nextIndex = 0;

		private static void checkRange(long utclong) {
			int casted_value = (int)utclong;
			if (!(casted_value == utclong && utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of DTWEEK range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static int parse(String str) {
			str = str.trim();
			int len = str.length();
			if (len == 0 || (len == 1 && str.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = str.charAt(i);
					switch (i) {
						case 4:
								legalFormat = (c == '-');
								break;
						case 5:
								legalFormat = (c == 'W');
								break;
						default:
								legalFormat = ('0' <= c && c <= '9');
					}//switch
				}//for
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + str + " into DTWEEK: illegal format");
			
			try {
				int year = Integer.parseInt(str.substring(0, 4));
				if (!(year >= 0 && year <= 9999))
					throw new ConversionException(Integer.toString(year) + " is out of years range [0000..9999]");
				
				// The week digits are positions 6 and 7. Year 0000 passes here only so that
				// yearAndWeekToInt can accept it together with week 53.
				int week = Integer.parseInt(str.substring(6));
				if (!(week >= 1 && week <= 53))
					throw new ConversionException(Integer.toString(week) + " is out weeks range [01..53]");
				
				// E.g. 0001-W01 gives 0 + 0 + 1 + 1 = 2. 0005 is the first year whose January 1 is
				// a Thursday, so 0005-W53 gives 4 * 52 + 53 + 1 = 262.
				return yearAndWeekToInt(year, week) + 1;
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + str + " into DTWEEK", ex); //re-throw
			}
		}
		
		public static String toString(int utcint) {
			// DEFAULT prints as "0", which parse maps back to DEFAULT.
			if (utcint == DEFAULT)
				return "0";
			
			checkRange(utcint);
			
			if (--utcint == DEFAULT)
				return "0000-W53";
			
			int year = 0, week = 0;

			year = (utcint - 1) / 52 + 1;	// -1 because 53 weeks can be at the every year we must keep an eye on next year

			// The estimate treats every year as 52 weeks long, so it is never below the real year.
			// The cap keeps it at 9999 for the largest values.
			if (year > 9999) {
				year = 9999;
			}
			
			int index;
			// Walks back over the week-53 years before the estimate to find the latest one whose
			// end does not pass utcint. That end lies index * 53 + (year - index) * 52 weeks after
			// 0000-W53, and the year found is the anchor.
			for (index = PriorW53YearsCount(year); index > 0; --index) {
				int w53year = yearsWithW53[index - 1];
				if ( utcint - (index * 53 + (w53year - index) * 52) >= 0) {
					break;
				}
			}
			
			if (index > 0) {
				year = yearsWithW53[index - 1]; 
				utcint -= (index * 53 + (year - index) * 52);
				// Landing exactly on the anchor's end means week 53 of the anchor year; e.g. 261
				// lands on the end of 0005.
				if (utcint == 0) 
					week = 53;
			}
			else {
				year =0;
			}
			
			// Otherwise the remainder falls in 52-week years after the anchor, or after year 0
			// when there is none. E.g. remainder 53 gives y = 1 and week 1, in the year anchor +
			// 2.
			if (week == 0) {
				int y = (utcint - 1) / 52;
				week = utcint - y * 52;
				year += y + 1;;
			}
			
			return String.format("%04d-W%02d", year, week);
		}
		
		/**
		 *  @param year
		 *  @param week [01..53] 
		 */
		private static int yearAndWeekToInt(int year, int week) {
			// Weeks before the year plus week: index years of 53 weeks and year - 1 - index years
			// of 52. Week 53 is accepted only if the first table entry at or after year is year
			// itself.
			if (year == 0) {
				if (week == 53)
					return DEFAULT;
				else
					throw new ConversionException("year 0000 can only be used in conjunction with W53 (0000-W53)");
			}
			
			int index = PriorW53YearsCount(year);
			
			if (week == 53 &&
					(nextIndex == 0 || yearsWithW53[index] != year)) {
						String yearS = Integer.toString(year);
						if (year < 1000)
							yearS = "0000".substring(yearS.length()) + yearS;
						throw new ConversionException("year " + yearS + " does not have 53 weeks");
					}
			
			return index * 53 + (year - 1 - index) * 52 + week;
		}
		
	    /**
	     * Returns the number of years before the given year that have a week 53
	     */
	    private static synchronized int PriorW53YearsCount(int year)
	    {
	        // Extends the table through year inclusive, so if year has week 53 it sits at the
	        // returned index. It then counts the entries below year by scanning back from
	        // nextIndex.
	        if (year >= maxYear)
	        {
	            if (yearsWithW53 == null)
	            {
	                yearsWithW53 = new int[1776];
	                currentJan1 = 5; // Jan 1 of year 1 is a Saturday (0 == Monday)
	                maxYear = 1;
	            }

	            for (; maxYear <= year; ++maxYear)
	            {
	                boolean isLeapYear = IsLeapYear(maxYear);
	                // A year has week 53 when its January 1 is a Thursday, or a Wednesday in a
	                // leap year.
	                if (currentJan1 == 3 || currentJan1 == 2 && isLeapYear) {    // Jan 1 is Thursday, or Wednesday in a leap year
	                	yearsWithW53[nextIndex++] = maxYear; 
	                }
                
                	// The next January 1 moves on one weekday, or two after a leap year. The year
                	// after 1582 is set directly to 5 (Saturday) instead of stepping, because 1582
                	// lost ten days.
                	currentJan1 = (maxYear == 1582) ? 5 : (currentJan1 + (isLeapYear ? 2 : 1)) % 7;
	            }
	        }

	        int index;
	        for (index = nextIndex; index > 0 && yearsWithW53[index - 1] >= year; --index)
	            ;

	        return index;
	    }
	}

	/**
	 * Values are (year - 1) * 12 + month, so 0001-01 is 1 and 9999-12 is 119988, MAX. DEFAULT
	 * prints as empty text.
	 */
	public static class DtMonth {

		private static final int STRING_LEN = 7;
		
		/**
		 *  [0001-01 .. 9999-12] -> [1 .. 119988], 0 is the initial value
		 */
		private static final int MAX = 119988;

		
		public final static int DEFAULT = 0;
	
		private static void checkRange(long utclong) {
			int casted_value = (int)utclong;
			if (!(casted_value == utclong && utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of DTMONTH range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static int parse(String str) {
			str = str.trim();
			int len = str.length();
			if (len == 0 || (len == 1 && str.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = str.charAt(i);
					if (i == 4)
						legalFormat = (c == '-');
					else
						legalFormat = ('0' <= c && c <= '9');
				}
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + str + " into DTMONTH: illegal format");
			
			int year, month;
			
			try {
				year = Integer.parseInt(str.substring(0, 4));
				if (!(year >= 1 && year <= 9999))
					throw new ConversionException(Integer.toString(year) + " is out of years range [0001..9999]");
				
				month = Integer.parseInt(str.substring(5));
				if (!(month >= 1 && month <= 12))
					throw new ConversionException(Integer.toString(month) + " is out of months range [01..12]");
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + str + " into DTMONTH", ex); //re-throw
			}
			
			return (year - 1) * 12 + month - 1 + 1;
		}
		
		public static String toString(int utcint) {
			if (utcint == DEFAULT)
				return "";
			
			checkRange(utcint);
			
			--utcint;
			
			StringBuilder sb = new StringBuilder(7); 
			// After the +1 is removed, / 12 and % 12 undo the encoding; -1 as day makes appendYMD
			// print only YYYY-MM.
			appendYMD(sb, utcint / 12 + 1, utcint % 12 + 1, -1);
			
			return sb.toString();
		}
	}
	
	/**
	 * Values are seconds since midnight plus 1, for hh:mm:ss. 24:00:00 is allowed and gives 86401,
	 * MAX.
	 */
	public static class TSecond {
		
		private static final int STRING_LEN = 8;
	
		private static final int MAX = SECONDS_PER_DAY + 1;
		
		public final static int DEFAULT = 0;

		private static void checkRange(long utclong) {
			int casted_value = (int)utclong;
			if (!(casted_value == utclong && utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of TSECOND range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static int parse(String str) {
			str = str.trim();
			int len = str.length();
			if (len == 0 || (len == 1 && str.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = str.charAt(i);
					if (i == 2 || i == 5)
						legalFormat = (c == ':');
					else
						legalFormat = ('0' <= c && c <= '9');
				}
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + str + " into TSECOND: illegal format");
			
			try {
				int tsecond = parseHMS(str, 0, true);
				// parseHMS lets hour 24 through with any minutes and seconds, so anything past
				// 24:00:00 is rejected here.
				if (tsecond > SECONDS_PER_DAY)
					throw new ConversionException("TSECOND " + str + " is out of time range [00:00:00..24:00:00]");
				
				return tsecond + 1;
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + str + " into TSECOND", ex); //re-throw
			}
		}
		
		public static String toString(int utcint) {
			if (utcint == DEFAULT)
				return "";
			
			checkRange(utcint);
			
			int tsecond = utcint - 1;
			int sec = tsecond % 3600;
			
			StringBuilder sb = new StringBuilder(8); 
			appendHMS(sb, tsecond/3600, sec/60, sec%60);
			
			return sb.toString();
		}
	}
	
	/**
	 * Values are minutes since midnight plus 1, for hh:mm, kept in a short; 24:00 gives 1441, MAX.
	 * DEFAULT prints as "00:00", the same text as value 1.
	 */
	public static class TMinute {

		private static final int STRING_LEN = 5;
	
		private static final short MAX = MINUTES_PER_DAY + 1;
		
		public final static short DEFAULT = 0;

		private static void checkRange(long utclong) {
			// Casting to short and comparing with the long rejects values that a short cannot
			// hold.
			short casted_value = (short)(int)utclong;
			if (!(casted_value == utclong && utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of TMINUTE range [" + DEFAULT + ".." + MAX + ']');
		}
		
		public static short parse(String str) {
			str = str.trim();
			int len = str.length();
			if (len == 0 || (len == 1 && str.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = str.charAt(i);
					if (i == 2)
						legalFormat = (c == ':');
					else
						legalFormat = ('0' <= c && c <= '9');
				}
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + str + " into TMINUTE: illegal format");
			
			short tminute;
			try {
				// The largest value parseHMS can return here, 24:59 = 1499, fits in a short, and
				// the check below then rejects it.
				tminute = (short)parseHMS(str, 0, false);
				if (tminute > MINUTES_PER_DAY)
					throw new ConversionException("TMINUTE " + str + " is out of time range [00:00..24:00]");
			}
			catch (Exception ex) { // catch runtime exceptions too
				throw new ConversionException("Cannot convert " + str + " into TMINUTE", ex); //re-throw
			}
			
			return (short)(tminute + 1);
		}
		
		public static String toString(short utcshort) {
			if (utcshort == DEFAULT)
				return "00:00";
			
			checkRange(utcshort);
			
			short tminute = (short)(utcshort - 1);
			StringBuilder sb = new StringBuilder(5); 
			appendHMS(sb, tminute/60, tminute%60, -1);
			
			return sb.toString();
		}
	}
	
	/**
	 * DEFAULT prints as "01-01", the same text as value 1.
	 */
	public static class Cday {
		
		private static final int STRING_LEN = 5;
	
		private static final short MAX = 366;
		
		public final static short DEFAULT = 0;

		private static void checkRange(long utclong) {
			short casted_value = (short)(int)utclong;
			if (!(casted_value == utclong && utclong >= DEFAULT && utclong <= MAX)) 
				throw new ConversionException("Value " + utclong + " is out of CDAY range [" + DEFAULT + ".." + MAX + ']');
		}
		
		/**
		 *  CDAY parsed being always 1-based day number of a year counting February 29
		 */
		public static short parse(String str) {
			str = str.trim();
			int len = str.length();
			if (len == 0 || (len == 1 && str.charAt(0) == '0'))
				return DEFAULT;
			
			boolean legalFormat = (len == STRING_LEN);
			
			if (legalFormat) {
				for (int i=0; i < STRING_LEN && legalFormat; ++i) {
					char c = str.charAt(i);
					if (i == 2) 
						legalFormat = (c == '-');
					else
						legalFormat = ('0' <= c && c <= '9');
				}
			}
			
			if (!legalFormat)
				throw new ConversionException("Cannot convert " + str + " into CDAY: illegal format");
			
			short cday;
			
			try {
				// validate month
				short month = Short.parseShort(str.substring(0, 2));
				
				if (!(month >= 1 && month <= 12))
					throw new ConversionException("illegal month: " + month);
				
				// Starting at -1 and adding day + 1 at the end gives the days of earlier months
				// plus day; e.g. "03-01" gives -1 + 31 + 29 + 1 + 1 = 61.
				cday = -1;
				for (int i=0; i < month - 1; ++i)
					cday += daysOfMonths[i];
				

				// validate day
				short day = Short.parseShort(str.substring(3));
				
				// February accepts day 29 in every case, because the table always holds 29 for it.
				if (!(day >= 1 && day <= daysOfMonths[month - 1]))
					throw new ConversionException("Illegal day for month " + month + ": " + day);
				
				cday += day + 1;
						
			}
			catch (Exception ex) { 
				throw new ConversionException("Cannot convert " + str + " into CDAY", ex); //re-throw
			}
			
			return cday;
		}
		
		public static String toString(short utcshort) {
			if (utcshort == DEFAULT)
				return "01-01";
			
			checkRange(utcshort);
			
			short cday = (short)(utcshort - 1);
			int day = 0;
			int month = 1;
			
			// Subtracts month lengths from the 0-based day until it falls inside a month. E.g. 61
			// becomes 60, then 29 after January and 0 after February, which gives 03-01.
			for (int i=0; i < daysOfMonths.length; ++i) {
				if (cday < daysOfMonths[i]) {
					day = cday + 1;
					break;	
				}
				cday -= daysOfMonths[i];
				++month;
			}
			
			if (day <= 0)
				throw new ConversionException("Cannot convert internal representation (short)" + cday + " into CDAY");
				
			StringBuilder sb = new StringBuilder(5); 
			if (month < 10)	
				sb.append('0');
			sb.append(month);
			sb.append('-');
			if (day < 10)
				sb.append('0');
			sb.append(day);
			
			return sb.toString();
		}
	}
}
