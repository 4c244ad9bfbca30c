/*
 * Contract for trace sinks: closing traces, writing messages at several levels, and limiting log
 * file size and backups, plus a per-thread date format used when trace files are opened.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface RfcTraceWriter {

	// Per-thread date format in the preserved time zone, used when opening trace files
	ThreadLocal<SimpleDateFormat> openFileDateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			TimeZone timezone = JCoRuntime.getPreservedTimeZone();
			String tzID = timezone.getID();

			// IDs such as "GMT+02:00" already carry the offset, so only the zone is printed; other
			// IDs such as "Europe/Berlin" also get the numeric offset and full zone name.
			SimpleDateFormat sdf = new SimpleDateFormat(tzID.length() > 3 && tzID.startsWith("GMT") ? "yyyy-MM-dd HH:mm:ss z" : "yyyy-MM-dd HH:mm:ss z ('GMT'XXX zzzz)", Locale.ENGLISH);
			sdf.setTimeZone(timezone);

			return sdf;
		}
	};

	void closeTrace();

	void closeLatestOpenTrace();

	void debugTrace(String message);

	void criticalTrace(String message);

	void infoTrace(String message);

	void infoLog(String message);

	void setLogFileMaxSize(int size);

	void setLogFileMaxBackups(short backups);

}
