/*
 * Replacement for part of the outside library package com.sap.i18n.cp, written for this project
 * (not the original library). Maps 4-digit backend code-page numbers to java.nio charsets.
 */
package com.sap.i18n.cp;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Code-page table shared by the two factories. The numbers and Java names follow the table in
 * com.sap.conn.jco.util.Codepage. 4102 and 4103 (UTF-16 big and little endian) are converted
 * without a Charset, two bytes per char; the blended code pages 6100-6600 have no Java charset
 * and are not supported.
 */
final class CodePages {

	/** No UTF-16 code page: convert through the Charset. */
	static final int NONE = 0;
	/** Code page 4102, UTF-16 big endian. */
	static final int UTF16_BE = 1;
	/** Code page 4103, UTF-16 little endian. */
	static final int UTF16_LE = 2;

	private static final Map<String, String> JAVA_NAMES = new HashMap<String, String>(64);

	static {
		String[] table = {
			"0100", "Cp273",     "0120", "Cp500",     "0410", "Cp1025",    "0500", "Cp855",
			"0610", "Cp1026",    "0700", "Cp875",     "0800", "Cp424",     "0860", "Cp874",
			"1100", "ISO-8859-1", "1180", "ISO-8859-1", "1401", "ISO-8859-2", "1500", "ISO-8859-5",
			"1600", "ISO-8859-3", "1610", "ISO-8859-9", "1700", "ISO-8859-7", "1800", "ISO-8859-8",
			"1810", "ISO-8859-8", "1900", "ISO-8859-4", "8700", "ISO-8859-6",
			"8000", "Shift_JIS", "8300", "Big5",      "8340", "Big5-HKSCS", "8341", "Big5-HKSCS",
			"8400", "GB2312",    "8450", "GB2312",    "8500", "EUC-KR",    "8600", "TIS-620",
			"4110", "UTF-8",
		};
		for (int i = 0; i < table.length; i += 2)
			JAVA_NAMES.put(table[i], table[i + 1]);
	}

	private CodePages() {
	}

	/**
	 * Returns UTF16_BE for 4102, UTF16_LE for 4103 and NONE otherwise.
	 */
	static int utf16(String codepage) {
		if ("4102".equals(codepage))
			return UTF16_BE;
		if ("4103".equals(codepage))
			return UTF16_LE;
		return NONE;
	}

	/**
	 * Returns the charset for a code-page number, or null if the code page is unknown or the JVM
	 * lacks the charset.
	 */
	static Charset charset(String codepage) {
		String name = JAVA_NAMES.get(codepage);
		if (name == null)
			return null;
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
}
