/*
 * Replacement for the outside library class com.sap.i18n.cp.ConvertXToC, written for this project
 * (not the original library). Converts through java.nio.charset; UTF-16 is done by hand.
 */
package com.sap.i18n.cp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Converts bytes of one code page to chars. Ranges are given as [start, end). Instances are
 * shared between threads. For UTF-16 every two bytes give one char (surrogates pass through
 * unchanged) and an odd last byte is ignored.
 */
public class ConvertXToC {

	private final Charset charset;
	private final int utf16;
	private final boolean replace;
	private final ThreadLocal<CharsetDecoder> decoders = new ThreadLocal<CharsetDecoder>();

	ConvertXToC(Charset charset, int utf16, boolean replace) {
		this.charset = charset;
		this.utf16 = utf16;
		this.replace = replace;
	}

	/**
	 * Converts <code>src[start, end)</code>.
	 *
	 * @param src the bytes
	 * @param start the first byte
	 * @param end the index after the last byte
	 * @return the chars
	 */
	public char[] ConvertArr(byte[] src, int start, int end) {
		if (utf16 != CodePages.NONE) {
			char[] dst = new char[(end - start) >> 1];
			fromUtf16(src, start, dst, 0, dst.length);
			return dst;
		}
		try {
			CharBuffer out = decoder().decode(ByteBuffer.wrap(src, start, end - start));
			char[] dst = new char[out.remaining()];
			out.get(dst);
			return dst;
		} catch (CharacterCodingException ex) {
			throw new IllegalArgumentException("cannot convert from " + charset.name() + ": " + ex, ex);
		}
	}

	/**
	 * Converts <code>src[srcStart, srcEnd)</code> into <code>dst</code> from
	 * <code>dstStart</code>, never writing at or after <code>dstEnd</code>. Input that does not
	 * fit is dropped.
	 *
	 * @return the number of chars written
	 */
	public int ConvertArr(byte[] src, int srcStart, int srcEnd, char[] dst, int dstStart, int dstEnd) {
		if (utf16 != CodePages.NONE) {
			int n = Math.min((srcEnd - srcStart) >> 1, dstEnd - dstStart);
			fromUtf16(src, srcStart, dst, dstStart, n);
			return n;
		}
		CharsetDecoder decoder = decoder();
		CharBuffer out = CharBuffer.wrap(dst, dstStart, dstEnd - dstStart);
		CoderResult result = decoder.decode(ByteBuffer.wrap(src, srcStart, srcEnd - srcStart), out, true);
		if (!result.isError())
			result = decoder.flush(out);
		if (result.isError())
			throw new IllegalArgumentException("cannot convert from " + charset.name() + ": " + result);
		return out.position() - dstStart;
	}

	private void fromUtf16(byte[] src, int srcStart, char[] dst, int dstStart, int n) {
		int hi = utf16 == CodePages.UTF16_BE ? 0 : 1;
		for (int i = 0, b = srcStart; i < n; i++, b += 2)
			dst[dstStart + i] = (char) (((src[b + hi] & 0xFF) << 8) | (src[b + 1 - hi] & 0xFF));
	}

	private CharsetDecoder decoder() {
		CharsetDecoder decoder = decoders.get();
		if (decoder == null) {
			CodingErrorAction action = replace ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
			decoder = charset.newDecoder().onMalformedInput(action).onUnmappableCharacter(action).replaceWith("#");
			decoders.set(decoder);
		}
		return decoder.reset();
	}
}
