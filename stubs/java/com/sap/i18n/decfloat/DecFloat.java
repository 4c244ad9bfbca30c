/*
 * Replacement for the outside library class com.sap.i18n.decfloat.DecFloat, written for this
 * project (not the original library).
 *
 * Encoding: IEEE 754-2008 decimal64 (DECFLOAT16, 8 bytes) and decimal128 (DECFLOAT34, 16 bytes)
 * with the BINARY INTEGER DECIMAL (BID) coefficient encoding, not DPD. The _BE types store the
 * bytes big-endian, the _LE types little-endian. Whether the backend uses BID or DPD is not
 * settled by this code base; check against a real system before relying on it.
 */
package com.sap.i18n.decfloat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Converts between decimal floating-point bytes and BigDecimal or text. Values are rounded to
 * 16 or 34 significant digits (half even) and keep their exponent where the format allows, so
 * "1.10" reads back as "1.10". Too large values throw an ArithmeticException, too small ones
 * round to zero. The byte length must be the format's width (8 or 16).
 */
public final class DecFloat {

	/** Parameters of one format: byte width, digits, exponent bits, coefficient bits, bias. */
	private static final class Format {
		final int bytes, digits, expBits, coefBits, bias, minExp, maxExp;
		final MathContext context;
		final BigInteger maxCoef;

		Format(int bytes, int digits, int expBits, int emax) {
			this.bytes = bytes;
			this.digits = digits;
			this.expBits = expBits;
			this.coefBits = bytes * 8 - 1 - expBits;
			this.maxExp = emax - digits + 1;
			this.minExp = 1 - emax - digits + 1;
			this.bias = -minExp;
			this.context = new MathContext(digits, RoundingMode.HALF_EVEN);
			this.maxCoef = BigInteger.TEN.pow(digits).subtract(BigInteger.ONE);
		}
	}

	private static final Format DECIMAL64 = new Format(8, 16, 10, 384);
	private static final Format DECIMAL128 = new Format(16, 34, 14, 6144);

	private DecFloat() {
	}

	/**
	 * Encodes a decimal number given as text, e.g. "-1.25E+3".
	 *
	 * @param type the format
	 * @param value the text; leading and trailing blanks are ignored
	 * @param dst the destination
	 * @param off the first byte in dst
	 * @param len the byte width of the format
	 * @throws NumberFormatException if the text is not a number
	 */
	public static void fromString(DecFloatType type, String value, byte[] dst, int off, int len) {
		fromBigDecimal(type, new BigDecimal(value.trim()), dst, off, len);
	}

	/**
	 * Encodes a BigDecimal.
	 *
	 * @param type the format
	 * @param value the value
	 * @param dst the destination
	 * @param off the first byte in dst
	 * @param len the byte width of the format
	 * @throws ArithmeticException if the value is too large for the format
	 */
	public static void fromBigDecimal(DecFloatType type, BigDecimal value, byte[] dst, int off, int len) {
		Format f = format(type, len);
		BigDecimal v = value.round(f.context);
		long exp = -(long) v.scale();
		if (exp < f.minExp) {
			v = v.setScale(-f.minExp, RoundingMode.HALF_EVEN);
			exp = f.minExp;
		}
		BigInteger coef = v.unscaledValue().abs();
		if (exp > f.maxExp) {
			// clamp: move the exponent down by padding the coefficient with zeros
			if (coef.signum() != 0) {
				coef = coef.multiply(BigInteger.TEN.pow((int) Math.min(exp - f.maxExp, f.digits)));
				if (coef.compareTo(f.maxCoef) > 0)
					throw new ArithmeticException("value too large for " + type + ": " + value);
			}
			exp = f.maxExp;
		}
		BigInteger biased = BigInteger.valueOf(exp + f.bias);
		BigInteger bits;
		if (coef.bitLength() <= f.coefBits) {
			bits = biased.shiftLeft(f.coefBits).or(coef);
		} else {
			// large coefficient (decimal64 only): '11', exponent, coefficient without its '100'
			bits = BigInteger.valueOf(3).shiftLeft(f.expBits).or(biased).shiftLeft(f.coefBits - 2)
					.or(coef.subtract(BigInteger.ONE.shiftLeft(f.coefBits)));
		}
		if (value.signum() < 0)
			bits = bits.setBit(f.bytes * 8 - 1);
		byte[] raw = bits.toByteArray();
		boolean le = isLittleEndian(type);
		for (int i = 0; i < f.bytes; i++) {
			int r = raw.length - f.bytes + i;
			dst[off + (le ? f.bytes - 1 - i : i)] = r >= 0 ? raw[r] : 0;
		}
	}

	/**
	 * Decodes to a BigDecimal.
	 *
	 * @throws ArithmeticException for infinity and NaN
	 */
	public static BigDecimal toBigDecimal(DecFloatType type, byte[] src, int off, int len) {
		Format f = format(type, len);
		BigInteger bits = read(type, f, src, off);
		String special = special(f, bits);
		if (special != null)
			throw new ArithmeticException("DecFloat value " + special + " has no BigDecimal form");
		return decode(f, bits);
	}

	/**
	 * Decodes to text in scientific notation where needed (as BigDecimal.toString), or
	 * "Infinity", "-Infinity", "NaN".
	 */
	public static String toString(DecFloatType type, byte[] src, int off, int len) {
		return toText(type, src, off, len, false);
	}

	/**
	 * Decodes to text without exponent notation (as BigDecimal.toPlainString), or "Infinity",
	 * "-Infinity", "NaN".
	 */
	public static String toPlainString(DecFloatType type, byte[] src, int off, int len) {
		return toText(type, src, off, len, true);
	}

	private static String toText(DecFloatType type, byte[] src, int off, int len, boolean plain) {
		Format f = format(type, len);
		BigInteger bits = read(type, f, src, off);
		String special = special(f, bits);
		if (special != null)
			return special;
		BigDecimal v = decode(f, bits);
		String text = plain ? v.toPlainString() : v.toString();
		return negativeZero(f, bits, v) ? "-" + text : text;
	}

	private static Format format(DecFloatType type, int len) {
		Format f = (type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE) ? DECIMAL64 : DECIMAL128;
		if (len != f.bytes)
			throw new IllegalArgumentException(type + " needs " + f.bytes + " bytes, not " + len);
		return f;
	}

	private static boolean isLittleEndian(DecFloatType type) {
		return type == DecFloatType.DECFLOAT16_LE || type == DecFloatType.DECFLOAT34_LE;
	}

	private static BigInteger read(DecFloatType type, Format f, byte[] src, int off) {
		byte[] raw = new byte[f.bytes];
		boolean le = isLittleEndian(type);
		for (int i = 0; i < f.bytes; i++)
			raw[i] = src[off + (le ? f.bytes - 1 - i : i)];
		return new BigInteger(1, raw);
	}

	/** Returns "Infinity", "-Infinity" or "NaN" for special values, null for finite ones. */
	private static String special(Format f, BigInteger bits) {
		int top = bits.shiftRight(f.bytes * 8 - 6).intValue() & 0x1F;
		if (top == 0x1F)
			return "NaN";
		if (top == 0x1E)
			return bits.testBit(f.bytes * 8 - 1) ? "-Infinity" : "Infinity";
		return null;
	}

	private static BigDecimal decode(Format f, BigInteger bits) {
		int n = f.bytes * 8;
		BigInteger coef;
		int biased;
		if (bits.testBit(n - 2) && bits.testBit(n - 3)) {
			biased = bits.shiftRight(f.coefBits - 2).intValue() & ((1 << f.expBits) - 1);
			coef = bits.and(mask(f.coefBits - 2)).setBit(f.coefBits);
		} else {
			biased = bits.shiftRight(f.coefBits).intValue() & ((1 << f.expBits) - 1);
			coef = bits.and(mask(f.coefBits));
		}
		if (coef.compareTo(f.maxCoef) > 0)
			coef = BigInteger.ZERO; // non-canonical coefficients count as zero
		if (bits.testBit(n - 1))
			coef = coef.negate();
		return new BigDecimal(coef, -(biased - f.bias));
	}

	private static boolean negativeZero(Format f, BigInteger bits, BigDecimal v) {
		return v.signum() == 0 && bits.testBit(f.bytes * 8 - 1);
	}

	private static BigInteger mask(int bitCount) {
		return BigInteger.ONE.shiftLeft(bitCount).subtract(BigInteger.ONE);
	}
}
