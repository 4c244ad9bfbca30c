/*
 * Holds the attributes of an RFC connection, filled directly through package-level fields and read
 * through the JCoAttributes getters. Partner host, partner address and system number come from the
 * stored fields only while the provider says cached values may be used; otherwise each call asks
 * the provider. The conversation ID always comes from the provider. Release numbers are parsed
 * lazily from the release strings and cached, and toString renders every attribute on its own line
 * for diagnostics.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.rfc.driver.security.verify.InetAddressUtils;

import java.net.Inet6Address;
import java.net.InetAddress;

public final class ConnectionAttributes implements JCoAttributes {
	static final long serialVersionUID = 3010020140423L;

	String dest;
	String own_host;
	String partner_host;
	InetAddress partner_inetAddress;
	String systnr;
	String sysid;
	String client;
	String user;
	String language;
	String iso_language;
	String own_codepage;
	String partner_codepage;
	String own_charset;
	String partner_charset;
	String own_encoding;
	String partner_encoding;

	byte own_bytes_per_char;
	byte partner_bytes_per_char;
	String own_rel;
	String partner_rel;
	String kernel_rel;
	char partner_type;
	char trace;
	/**
	 * A blank role is the marker isInitial tests, so the object counts as initial until a role is
	 * stored.
	 */
	char rfc_role = ' ';
	char own_type;
	String sso_ticket;
	/**
	 * -1 means the number has not been computed yet; the getters below fill these in on first
	 * successful use.
	 */
	int partner_rel_number = -1;
	int kernel_rel_number = -1;
	/**
	 * Marked transient, so the provider is excluded when the object is serialized.
	 */
	transient AttributesProvider attributesProvider = null;


	ConnectionAttributes(AttributesProvider attribProvider) {
		this.attributesProvider = attribProvider;
	}


	@Override
	public final String getDestination() {
		return dest;
	}


	@Override
	public final String getHost() {
		return own_host;
	}


	@Override
	public final String getPartnerHost() {

		// Each call consults the provider first; when cached values are not allowed the stored
		// partner_host is ignored.
		return this.attributesProvider.canUseCachedValues() ?
				partner_host : attributesProvider.getPartnerHost();
	}


	@Override
	public final java.net.InetAddress getPartnerInetAddress() {

		return this.attributesProvider.canUseCachedValues() ?
				partner_inetAddress : attributesProvider.getPartnerInetAdress();
	}


	@Override
	public final String getSystemID() {
		return sysid;
	}


	@Override
	public final String getSystemNumber() {
		return this.attributesProvider.canUseCachedValues() ?
				systnr : attributesProvider.getInstanceNumber();
	}


	@Override
	public final String getClient() {
		return client;
	}


	@Override
	public final String getUser() {
		return user;
	}


	@Override
	public final String getLanguage() {
		return language;
	}


	@Override
	public final String getISOLanguage() {
		return iso_language;
	}


	@Override
	public final String getOwnCodepage() {
		return own_codepage;
	}


	@Override
	public final String getOwnCharset() {
		return own_charset;
	}


	@Override
	public final String getOwnEncoding() {
		return own_encoding;
	}


	@Override
	public final int getOwnBytesPerChar() {
		return own_bytes_per_char;
	}


	@Override
	public final String getPartnerCodepage() {
		return partner_codepage;
	}


	@Override
	public final String getPartnerCharset() {
		return partner_charset;
	}


	@Override
	public final String getPartnerEncoding() {
		return partner_encoding;
	}


	@Override
	public final int getPartnerBytesPerChar() {
		return partner_bytes_per_char;
	}


	@Override
	public final String getRelease() {
		return own_rel;
	}


	@Override
	public final String getPartnerRelease() {
		return partner_rel;
	}


	@Override
	public final String getKernelRelease() {
		return kernel_rel;
	}


	@Override
	public final char getPartnerType() {
		return partner_type;
	}


	@Override
	public final boolean getTrace() {
		// Only 'X' or 'x' count as on; any other character, including the default, reads as false.
		return trace == 'X' || trace == 'x';
	}


	@Override
	public final char getRfcRole() {
		return rfc_role;
	}


	@Override
	public final char getType() {
		return own_type;
	}


	@Override
	public final String getCPICConversationID() {
		return this.attributesProvider.getConversationID();
	}


	@Override
	public final String getSSOTicket() {
		return sso_ticket;
	}


	@Override
	public final int getPartnerReleaseNumber() {

		// Checked again inside the lock so only one thread parses; a result of 0 or below is
		// returned but not cached, so a later call parses again, for example once partner_rel has
		// been set.
		if (partner_rel_number < 0) {
			synchronized (this) {
				if (partner_rel_number < 0) {
					final int relNumber = determineReleaseNumber(partner_rel);
					if (relNumber <= 0) {
						return 0;
					}
					partner_rel_number = relNumber;
				}
			}
		}
		return partner_rel_number;
	}


	final int getKernelReleaseNumber() {

		if (kernel_rel_number < 0) {
			synchronized (this) {
				if (kernel_rel_number < 0) {
					// Same lazy scheme as the partner release number, applied to kernel_rel.
					final int relNumber = determineReleaseNumber(kernel_rel);
					if (relNumber <= 0) {
						return 0;
					}
					kernel_rel_number = relNumber;
				}
			}
		}
		return kernel_rel_number;
	}


	/**
	 * Example: "740" gives 7*100 + 4*10 + 0 = 740, and "46C" gives 400 + 60 + ('C' - 'A') = 462,
	 * since a letter in the third position counts from 'A' as 0; null or empty gives 0.
	 */
	private int determineReleaseNumber(String releaseString) {

		int releaseNumber = 0;

		if (releaseString != null && releaseString.length() > 0) {

			// Subtracting 0x30, the code of '0', turns a digit character into its value.
			releaseNumber = (releaseString.charAt(0) - 0x30) * 100;
			releaseNumber += (releaseString.charAt(1) - 0x30) * 10;

			if (Character.isDigit(releaseString.charAt(2))) {
				releaseNumber += releaseString.charAt(2) - 0x30;
			} else {
				releaseNumber += releaseString.charAt(2) - 0x41;
			}
		}

		return releaseNumber;
	}


	/**
	 * This methods returns a formated string using all attributes elements.
	 */
	@Override
	public final String toString() {
		InetAddress partner_ipAddress;
		String ipAsString;

		StringBuilder sb = new StringBuilder();

		sb.append("DEST:                  ").append(dest).append(JCoRuntime.CRLF);
		sb.append("OWN_HOST:              ").append(own_host).append(JCoRuntime.CRLF);
		sb.append("PARTNER_HOST:          ").append(getPartnerHost()).append(JCoRuntime.CRLF);
		partner_ipAddress = getPartnerInetAddress();
		if (partner_ipAddress != null) {
			ipAsString = null;
			if ((partner_ipAddress instanceof Inet6Address) &&
					((Inet6Address) partner_ipAddress).isIPv4CompatibleAddress()) {
				//print IPv4-compatible IPv6 addresses in IPv4 notation
				ipAsString = InetAddressUtils.getIPv4Address((Inet6Address) partner_ipAddress);
			} else {
				ipAsString = partner_ipAddress.getHostAddress();
			}
			sb.append("PARTNER_IP:            ").append(ipAsString).append(JCoRuntime.CRLF);
		} else {
			sb.append("PARTNER_IP:            ").append("Not available").append(JCoRuntime.CRLF);
		}
		// Uses the getters rather than the fields so the output matches what callers would see
		// from the provider.
		sb.append("SYSTNR:                ").append(getSystemNumber()).append(JCoRuntime.CRLF);
		sb.append("SYSID:                 ").append(sysid).append(JCoRuntime.CRLF);
		sb.append("CLIENT:                ").append(client).append(JCoRuntime.CRLF);
		sb.append("USER:                  ").append(user).append(JCoRuntime.CRLF);
		sb.append("LANGUAGE:              ").append(language).append(JCoRuntime.CRLF);
		sb.append("ISO_LANGUAGE:          ").append(iso_language).append(JCoRuntime.CRLF);
		sb.append("OWN_CODEPAGE:          ").append(own_codepage).append(JCoRuntime.CRLF);
		sb.append("OWN_CHARSET:           ").append(own_charset).append(JCoRuntime.CRLF);
		sb.append("OWN_ENCODING:          ").append(own_encoding).append(JCoRuntime.CRLF);
		sb.append("OWN_BYTES_PER_CHAR:    ").append(own_bytes_per_char).append(JCoRuntime.CRLF);
		sb.append("PARTNER_CODEPAGE:      ").append(partner_codepage).append(JCoRuntime.CRLF);
		sb.append("PARTNER_CHARSET:       ").append(partner_charset).append(JCoRuntime.CRLF);
		sb.append("PARTNER_ENCODING:      ").append(partner_encoding).append(JCoRuntime.CRLF);
		sb.append("PARNER_BYTES_PER_CHAR: ").append(partner_bytes_per_char).append(JCoRuntime.CRLF);
		sb.append("OWN_REL:               ").append(own_rel).append(JCoRuntime.CRLF);
		sb.append("PARTNER_REL:           ").append(partner_rel).append(JCoRuntime.CRLF);
		sb.append("PARTNER_TYPE:          ").append(partner_type).append(JCoRuntime.CRLF);
		sb.append("KERNEL_REL:            ").append(kernel_rel).append(JCoRuntime.CRLF);
		sb.append("TRACE:                 ").append(trace).append(JCoRuntime.CRLF);
		sb.append("RFC_ROLE:              ").append(rfc_role).append(JCoRuntime.CRLF);
		sb.append("OWN_TYPE:              ").append(own_type).append(JCoRuntime.CRLF);
		sb.append("CPIC_CONVID:           ")
				.append(getCPICConversationID())
				.append(JCoRuntime.CRLF);

		if (sso_ticket != null) {
			// Only the first ten characters of the ticket are printed, followed by "...".
			sb.append("SSOTICKET:             ").append(sso_ticket.substring(0, 10) + "...").append(JCoRuntime.CRLF);
		}

		return sb.toString();
	}


	protected boolean isInitial() {
		return rfc_role == ' ';
	}


	/**
	 * Supplies live connection values that the attributes fall back to whenever canUseCachedValues
	 * returns false.
	 */
	interface AttributesProvider {

		String STR_UNKNOWN = "<unknown>";


		boolean canUseCachedValues();


		String getPartnerHost();


		InetAddress getPartnerInetAdress();


		String getConversationID();


		String getInstanceNumber();

	}
}
