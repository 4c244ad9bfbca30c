package com.sap.conn.jco.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Maps Java time zones to the time zone codes of the ABAP backend (at most 6 characters).
 */
public final class TimeZoneUtil {

	private static final Map<String, String> ZONES = new HashMap<String, String>();

	static {
		String[][] table = {
			{"UTC", "UTC"}, {"GMT", "UTC"}, {"Etc/UTC", "UTC"}, {"Etc/GMT", "UTC"}, {"Zulu", "UTC"},
			{"CET", "CET"}, {"Europe/Berlin", "CET"}, {"Europe/Paris", "CET"}, {"Europe/Rome", "CET"},
			{"Europe/Madrid", "CET"}, {"Europe/Vienna", "CET"}, {"Europe/Zurich", "CET"},
			{"Europe/Amsterdam", "CET"}, {"Europe/Brussels", "CET"}, {"Europe/Prague", "CET"},
			{"Europe/Warsaw", "CET"}, {"Europe/Stockholm", "CET"}, {"Europe/Oslo", "CET"},
			{"Europe/Copenhagen", "CET"}, {"Europe/Budapest", "CET"}, {"Europe/Luxembourg", "CET"},
			{"EET", "EET"}, {"Europe/Helsinki", "EET"}, {"Europe/Athens", "EET"}, {"Europe/Bucharest", "EET"},
			{"Europe/Sofia", "EET"}, {"Europe/Kiev", "EET"}, {"Europe/Kyiv", "EET"}, {"Europe/Riga", "EET"},
			{"Europe/Vilnius", "EET"}, {"Europe/Tallinn", "EET"},
			{"America/New_York", "EST"}, {"US/Eastern", "EST"}, {"America/Toronto", "EST"},
			{"America/Detroit", "EST"},
			{"America/Chicago", "CST"}, {"US/Central", "CST"}, {"America/Winnipeg", "CST"},
			{"America/Denver", "MST"}, {"US/Mountain", "MST"}, {"America/Edmonton", "MST"},
			{"America/Los_Angeles", "PST"}, {"US/Pacific", "PST"}, {"America/Vancouver", "PST"},
		};
		for (String[] entry : table)
			ZONES.put(entry[0], entry[1]);
	}

	private TimeZoneUtil() {
	}

	/**
	 * Returns the backend code of tz: the code of a known zone, else "UTC", "UTC+h" or "UTC-h" by
	 * the raw offset in whole hours, or null for an offset with a fraction of an hour.
	 */
	public static String getSAPTimeZoneID(TimeZone tz) {
		if (tz == null)
			return null;
		String code = ZONES.get(tz.getID());
		if (code != null)
			return code;
		int offset = tz.getRawOffset();
		if (offset % 3600000 != 0)
			return null;
		int hours = offset / 3600000;
		if (hours == 0)
			return "UTC";
		return hours > 0 ? "UTC+" + hours : "UTC" + hours;
	}
}
