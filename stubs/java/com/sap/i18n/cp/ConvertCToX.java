/*
 * Replacement for the outside library class com.sap.i18n.cp.ConvertCToX, written for this project
 * (not the original library). Converts through java.nio.charset; UTF-16 is done by hand.
 */
package com.sap.i18n.cp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Converts chars to bytes of one code page. Ranges are given as [start, end). Instances are
 * shared between threads. For UTF-16 every char gives two bytes (surrogates pass through
 * unchanged).
 */
public class ConvertCToX {

	private final Charset charset;
	private final int utf16;
	private final boolean replace;
	private final ThreadLocal<CharsetEncoder> encoders = new ThreadLocal<CharsetEncoder>();

	ConvertCToX(Charset charset, int utf16, boolean replace) {
		this.charset = charset;
		this.utf16 = utf16;
		this.replace = replace;
	}

	/**
	 * Converts a string.
	 *
	 * @param s the string
	 * @return the bytes
	 */
	public byte[] Convert(String s) {
		if (utf16 != CodePages.NONE)
			return ConvertArr(s.toCharArray(), 0, s.length());
		return encode(CharBuffer.wrap(s));
	}

	/**
	 * Converts <code>src[start, end)</code>.
	 *
	 * @param src the chars
	 * @param start the first char
	 * @param end the index after the last char
	 * @return the bytes
	 */
	public byte[] ConvertArr(char[] src, int start, int end) {
		if (utf16 != CodePages.NONE) {
			byte[] dst = new byte[(end - start) << 1];
			toUtf16(src, start, dst, 0, end - start);
			return dst;
		}
		return encode(CharBuffer.wrap(src, start, end - start));
	}

	/**
	 * Converts <code>src[srcStart, srcEnd)</code> into <code>dst</code> from
	 * <code>dstStart</code>, never writing at or after <code>dstEnd</code>. Chars that do not
	 * fit are dropped; a char is never written in part.
	 *
	 * @return the number of bytes written
	 */
	public int ConvertArr(char[] src, int srcStart, int srcEnd, byte[] dst, int dstStart, int dstEnd) {
		if (utf16 != CodePages.NONE) {
			int n = Math.min(srcEnd - srcStart, (dstEnd - dstStart) >> 1);
			toUtf16(src, srcStart, dst, dstStart, n);
			return n << 1;
		}
		CharsetEncoder encoder = encoder();
		ByteBuffer out = ByteBuffer.wrap(dst, dstStart, dstEnd - dstStart);
		CoderResult result = encoder.encode(CharBuffer.wrap(src, srcStart, srcEnd - srcStart), out, true);
		if (!result.isError())
			result = encoder.flush(out);
		if (result.isError())
			throw new IllegalArgumentException("cannot convert to " + charset.name() + ": " + result);
		return out.position() - dstStart;
	}

	private byte[] encode(CharBuffer in) {
		try {
			ByteBuffer out = encoder().encode(in);
			byte[] dst = new byte[out.remaining()];
			out.get(dst);
			return dst;
		} catch (CharacterCodingException ex) {
			throw new IllegalArgumentException("cannot convert to " + charset.name() + ": " + ex, ex);
		}
	}

	private void toUtf16(char[] src, int srcStart, byte[] dst, int dstStart, int n) {
		int hi = utf16 == CodePages.UTF16_BE ? 0 : 1;
		for (int i = 0, b = dstStart; i < n; i++, b += 2) {
			char c = src[srcStart + i];
			dst[b + hi] = (byte) (c >> 8);
			dst[b + 1 - hi] = (byte) c;
		}
	}

	private CharsetEncoder encoder() {
		CharsetEncoder encoder = encoders.get();
		if (encoder == null) {
			CodingErrorAction action = replace ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
			encoder = charset.newEncoder().onMalformedInput(action).onUnmappableCharacter(action)
					.replaceWith("#".getBytes(charset));
			encoders.set(encoder);
		}
		return encoder.reset();
	}
}
