package com.sap.conn.jco.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoders and decoders: hexadecimal, Base64, AES encryption and MD5 hashes.
 */
public final class Codecs {

	private Codecs() {
	}

	/**
	 * Upper-case hexadecimal text.
	 */
	public static final class Hex {

		private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

		private Hex() {
		}

		/**
		 * Returns two hex digits per byte.
		 */
		public static String encode(byte[] data) {
			char[] out = new char[data.length * 2];
			for (int i = 0, j = 0; i < data.length; i++) {
				out[j++] = DIGITS[(data[i] >> 4) & 0x0f];
				out[j++] = DIGITS[data[i] & 0x0f];
			}
			return new String(out);
		}

		/**
		 * Returns the 2 hex digits of a byte.
		 */
		public static String encode(byte b) {
			return new String(new char[] {DIGITS[(b >> 4) & 0x0f], DIGITS[b & 0x0f]});
		}

		/**
		 * Returns the 4 hex digits of a char.
		 */
		public static String encode(char c) {
			return new String(new char[] {DIGITS[(c >> 12) & 0x0f], DIGITS[(c >> 8) & 0x0f],
					DIGITS[(c >> 4) & 0x0f], DIGITS[c & 0x0f]});
		}

		/**
		 * Returns the 8 hex digits of an int.
		 */
		public static String encode(int value) {
			char[] out = new char[8];
			for (int i = 7; i >= 0; i--) {
				out[i] = DIGITS[value & 0x0f];
				value >>>= 4;
			}
			return new String(out);
		}

		/**
		 * Decodes a string of hex digits, two per byte, in either case.
		 *
		 * @throws IllegalArgumentException if the length is odd or a character is no hex digit
		 */
		public static byte[] decode(String hex) {
			int len = hex.length();
			if ((len & 1) != 0)
				throw new IllegalArgumentException("Odd number of hex digits: " + hex);
			byte[] out = new byte[len / 2];
			for (int i = 0, j = 0; j < out.length; i += 2, j++)
				out[j] = (byte) decode(hex.charAt(i), hex.charAt(i + 1));
			return out;
		}

		/**
		 * Returns the byte value (0 to 255) of two hex digits.
		 *
		 * @throws IllegalArgumentException if a character is no hex digit
		 */
		public static int decode(char hi, char lo) {
			return (digit(hi) << 4) | digit(lo);
		}

		private static int digit(char c) {
			int d = Character.digit(c, 16);
			if (d < 0)
				throw new IllegalArgumentException("Invalid hex digit '" + c + '\'');
			return d;
		}
	}

	/**
	 * Base64 in the standard alphabet with padding.
	 */
	public static final class Base64 {

		private Base64() {
		}

		public static String encode(byte[] data) {
			return java.util.Base64.getEncoder().encodeToString(data);
		}

		public static char[] encodeAsCharArray(byte[] data) {
			return encodeAsCharArray(data, 0, data.length);
		}

		public static char[] encodeAsCharArray(byte[] data, int offset, int length) {
			java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(data, offset, length);
			java.nio.ByteBuffer out = java.util.Base64.getEncoder().encode(in);
			char[] chars = new char[out.remaining()];
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) out.get();
			return chars;
		}

		/**
		 * @throws IllegalArgumentException if the text is no valid Base64
		 */
		public static byte[] decode(String text) {
			return java.util.Base64.getDecoder().decode(text);
		}

		/**
		 * Decodes length characters of text starting at offset.
		 *
		 * @throws IllegalArgumentException if the text is no valid Base64
		 */
		public static byte[] decode(char[] text, int offset, int length) {
			byte[] in = new byte[length];
			for (int i = 0; i < length; i++)
				in[i] = (byte) text[offset + i];
			return java.util.Base64.getDecoder().decode(in);
		}
	}

	/**
	 * AES/GCM encryption of strings. The result is the 12-byte IV followed by the cipher text and
	 * the tag. The IV is an HMAC of the text under the key, so equal texts give equal results under
	 * one key (cached destination properties are compared by value) and different texts different
	 * IVs.
	 */
	public static final class AES {

		private static final String TRANSFORMATION = "AES/GCM/NoPadding";
		private static final int IV_LENGTH = 12;
		private static final int TAG_BITS = 128;

		private AES() {
		}

		/**
		 * Encrypts the UTF-8 bytes of text with key.
		 */
		public static byte[] encrypt(String text, SecretKey key) throws GeneralSecurityException {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			byte[] iv = java.util.Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plain);
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return out;
		}

		/**
		 * Decrypts data made by encrypt with the same key.
		 */
		public static String decryptAsString(byte[] data, SecretKey key) throws GeneralSecurityException {
			if (data.length < IV_LENGTH)
				throw new GeneralSecurityException("Encrypted data too short");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
	}

	/**
	 * MD5 hashes.
	 */
	public static final class MD5 {

		private MD5() {
		}

		/**
		 * Returns the hex digits of the MD5 hash of the UTF-8 bytes of text.
		 */
		public static String getMD5HashAsString(String text) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				return Hex.encode(md.digest(text.getBytes(StandardCharsets.UTF_8)));
			}
			catch (NoSuchAlgorithmException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}
}
