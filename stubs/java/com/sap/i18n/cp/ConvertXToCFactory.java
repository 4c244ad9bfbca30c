/*
 * Replacement for the outside library class com.sap.i18n.cp.ConvertXToCFactory, written for this
 * project (not the original library).
 */
package com.sap.i18n.cp;

import java.nio.charset.Charset;

/**
 * Creates byte-to-char converters for backend code pages.
 */
public final class ConvertXToCFactory {

	private ConvertXToCFactory() {
	}

	/**
	 * Returns a converter for the 4-digit code-page number, or null if the code page is not
	 * supported.
	 *
	 * @param codepage the code-page number, e.g. "4102" or "1100"
	 * @param replace true to replace malformed or unmappable input with '#', false to fail with an
	 *            IllegalArgumentException
	 * @return the converter or null
	 */
	public static ConvertXToC createConvertXToC(char[] codepage, boolean replace) {
		String cp = new String(codepage);
		int utf16 = CodePages.utf16(cp);
		if (utf16 != CodePages.NONE)
			return new ConvertXToC(null, utf16, replace);
		Charset charset = CodePages.charset(cp);
		return charset == null ? null : new ConvertXToC(charset, CodePages.NONE, replace);
	}
}
