/*
 * Checks that the converter, when its output has room for fewer chars than the input holds, stops
 * before a surrogate pair instead of splitting it.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Utf8ByteToCharConverterTest
{
	@Test
	public void aSurrogatePairThatDoesNotFitIsLeftForTheNextCall()
	{
		byte[] in = "a\uD83D\uDE00b".getBytes(StandardCharsets.UTF_8);
		char[] out = new char[3];
		Utf8ByteToCharConverter converter = new Utf8ByteToCharConverter();
		// With room for a single char the two-char pair cannot fit, so only 'a' is written and the
		// rest waits for the next call.
		assertEquals(1, converter.convert(in, 0, in.length - 1, out, 0, 1));
		assertEquals("the pair and 'b' are left", 5, converter.getRemainingByteCount());
		assertEquals(3, converter.convert(in, 1, in.length - 1, out, 0, 2));
		assertEquals("\uD83D\uDE00b", new String(out));
	}
}
