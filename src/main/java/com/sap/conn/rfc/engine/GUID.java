package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.Codecs;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.KeyGenerator;

/**
 * Creates and prints the 16-byte connection UUIDs, and holds the key this process uses to keep
 * passwords encrypted in memory.
 */
public final class GUID {

	private static Object processKey;

	private GUID() {
	}

	/**
	 * Returns a new random 16-byte UUID.
	 */
	public static byte[] createGUID() {
		UUID uuid = UUID.randomUUID();
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	/**
	 * Returns the UUID as hex digits, two per byte.
	 */
	public static String toString(byte[] guid) {
		return guid == null ? "null" : Codecs.Hex.encode(guid);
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
