package com.sap.conn.rfc.engine;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.KeyGenerator;

/**
 * Creates and prints the 16-byte connection UUIDs, and holds the key this process uses to keep
 * passwords encrypted in memory.
 */
public final class GUID {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static Object processKey;

	private GUID() {
	}

	/**
	 * Returns a new random 16-byte UUID.
	 */
	public static byte[] createGUID() {
		UUID uuid = UUID.randomUUID();
		byte[] guid = new byte[16];
		long bits = uuid.getMostSignificantBits();
		for (int i = 7; i >= 0; i--) {
			guid[i] = (byte) bits;
			bits >>>= 8;
		}
		bits = uuid.getLeastSignificantBits();
		for (int i = 15; i >= 8; i--) {
			guid[i] = (byte) bits;
			bits >>>= 8;
		}
		return guid;
	}

	/**
	 * Returns the UUID as hex digits, two per byte.
	 */
	public static String toString(byte[] guid) {
		if (guid == null) {
			return "null";
		}
		char[] chars = new char[guid.length * 2];
		for (int i = 0; i < guid.length; i++) {
			chars[2 * i] = HEX_DIGITS[(guid[i] >> 4) & 0x0f];
			chars[2 * i + 1] = HEX_DIGITS[guid[i] & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * Compares two UUIDs byte by byte.
	 */
	public static boolean equals(byte[] guid1, byte[] guid2) {
		return Arrays.equals(guid1, guid2);
	}

	/**
	 * Returns the AES key (a javax.crypto.SecretKey) created once for the lifetime of this process.
	 */
	public static synchronized Object getProcessID() {
		if (processKey == null) {
			try {
				processKey = KeyGenerator.getInstance("AES").generateKey();
			}
			catch (GeneralSecurityException ex) {
				throw new IllegalStateException("Cannot create the process key: " + ex.getMessage(), ex);
			}
		}
		return processKey;
	}
}
