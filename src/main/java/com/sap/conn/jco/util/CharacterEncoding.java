/*
 * Maps Java character-set names to four-digit code strings. mapJavaToSAPEncoding passes four-digit
 * names through, strips a prefix from seven-character names, and then looks up the lowercased name
 * in a table that is built on first use. Byte-order-free UTF-16 names are added to the table on
 * their first request, based on the byte order the JVM reports. Unknown names yield null.
 */
package com.sap.conn.jco.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Locale;

public final class CharacterEncoding {
	
	/**
	 * volatile so that the unsynchronized null check sees only a fully filled table, which
	 * initJavaToSAPEncoding builds locally and publishes last.
	 */
	private static volatile Hashtable<String, String> javaToSAPEncoding = null;
	private static boolean mappedJavaUTF16ToSAPEncoding = false;

	protected CharacterEncoding() {
	}
	
	protected static synchronized void initJavaToSAPEncoding() {
		if (javaToSAPEncoding != null)
			return;

		Hashtable<String, String> javaToSAPEncoding = new Hashtable<String, String>(64);

		javaToSAPEncoding.put("ascii", "1100");
		javaToSAPEncoding.put("us-ascii", "1100");

		javaToSAPEncoding.put("ebcdic", "0120");
		
		javaToSAPEncoding.put("utf-8", "4110");
		javaToSAPEncoding.put("utf8", "4110");

		javaToSAPEncoding.put("utf16-be", "4102");
		javaToSAPEncoding.put("utf16be", "4102");
		javaToSAPEncoding.put("utf16 bigendian", "4102");
		javaToSAPEncoding.put("unicodebig", "4102");
        javaToSAPEncoding.put("unicodebigunmarked", "4102");

		javaToSAPEncoding.put("utf16-le", "4103");
		javaToSAPEncoding.put("utf16le", "4103");  
		javaToSAPEncoding.put("utf16 littleendian", "4103"); 
		javaToSAPEncoding.put("unicodelittle", "4103"); 
		javaToSAPEncoding.put("unicodelittleunmarked", "4103");

		CharacterEncoding.javaToSAPEncoding = javaToSAPEncoding;
	}
	
	/**
	 * Needs the table to exist. Reads sun.cpu.endian, or sun.io.unicode.encoding if that is
	 * absent; a value containing "little" gives 4103, while big, missing or failing (a null
	 * property included) gives 4102, which is cached under four aliases.
	 */
	protected static synchronized String mapJavaUTF16ToSAPEncoding() {
		if (mappedJavaUTF16ToSAPEncoding)
			return javaToSAPEncoding.get("utf-16");

		String endian;
		try {
			endian = AccessController.doPrivileged(new PrivilegedAction<String>() {
				@Override
				public String run() {
					String propval = System.getProperty("sun.cpu.endian");
					if (propval != null)
						return propval;
					else
						return System.getProperty("sun.io.unicode.encoding");
				}
			}).toLowerCase(Locale.ENGLISH);
		}  catch (Exception exc) {
			endian = null;
		}
		
		String sapEncoding = (endian == null || endian.indexOf("little") < 0) ? "4102" : "4103";		 
		
		javaToSAPEncoding.put("utf-16", sapEncoding);
		javaToSAPEncoding.put("utf16", sapEncoding);  
		javaToSAPEncoding.put("unicode", sapEncoding);
        javaToSAPEncoding.put("unicodeunknown", sapEncoding);

		mappedJavaUTF16ToSAPEncoding = true;
		return sapEncoding;
	}

	/**
	 * Checks the first len characters, so len must not exceed the string length.
	 */
	protected static boolean isNumericString(String str, int len) {
		char c;

		for (int i = len - 1; i >= 0; --i) {

			c = str.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}

		return true;
	}
	
	public static String mapJavaToSAPEncoding (String javaEncoding) {
		if (javaEncoding == null)
			return null;

		// Shorter names are rejected; exactly four digits, such as "1100", pass through unchanged.
		if (javaEncoding.length() < 4)
			return null;
		
		if (javaEncoding.length() == 4 && isNumericString(javaEncoding, 4))
			return javaEncoding;
	
		javaEncoding = javaEncoding.toLowerCase(Locale.ENGLISH);
		// The prefix plus four digits returns just the digits; any other seven-character name with
		// this prefix returns null.
		if (javaEncoding.length() == 7 && javaEncoding.startsWith("sap")) {
			javaEncoding = javaEncoding.substring(3);
			return (isNumericString(javaEncoding, 4)) ? javaEncoding : null;
		}

		if (javaToSAPEncoding == null)
			initJavaToSAPEncoding();
		
		String sapEncoding = javaToSAPEncoding.get(javaEncoding);
		if (sapEncoding != null)
			return sapEncoding;

		// Only the four UTF-16 aliases trigger the byte-order lookup; after that, the table
		// answers them.
		if ( !mappedJavaUTF16ToSAPEncoding  &&
			 javaEncoding.charAt(0) == 'u' && (javaEncoding.equals("utf-16") || javaEncoding.equals("utf16") ||
											   javaEncoding.equals("unicode") || javaEncoding.equals("unicodeunknown")) )
			sapEncoding = mapJavaUTF16ToSAPEncoding();

		return sapEncoding;
	}
}
