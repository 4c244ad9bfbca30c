package com.sap.conn.rfc.driver.security.verify;

import java.net.Inet6Address;

/**
 * Helpers for printing internet addresses.
 */
public final class InetAddressUtils {

	private InetAddressUtils() {
	}

	/**
	 * Returns the dotted IPv4 notation of an IPv4-compatible IPv6 address, taken from its last
	 * four bytes.
	 */
	public static String getIPv4Address(Inet6Address address) {
		byte[] bytes = address.getAddress();
		return new StringBuilder(15).append(bytes[12] & 0xff).append('.').append(bytes[13] & 0xff).append('.')
				.append(bytes[14] & 0xff).append('.').append(bytes[15] & 0xff).toString();
	}
}
