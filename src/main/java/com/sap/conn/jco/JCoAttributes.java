/*
 * Read-only view of a connection's attributes, given once for the own side and once for the
 * partner side (host, code page, charset, encoding, bytes per char, release). Only getters are
 * declared, so nothing can be changed through this type, and it extends Serializable, so
 * implementations can be serialized.
 */
package com.sap.conn.jco;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Attributes of a connection: own and partner system, logon data, code pages and releases.
 */
public interface JCoAttributes extends Serializable {

	public String getDestination();

	public String getHost();

	public String getPartnerHost();

	public InetAddress getPartnerInetAddress();

	public String getSystemID();

	public String getSystemNumber();

	public String getClient();

	public String getUser();

	public String getLanguage();

	public String getISOLanguage();

	public String getOwnCodepage();

	public String getOwnCharset();

	public String getOwnEncoding();

	public int getOwnBytesPerChar();

	public String getPartnerCodepage();

	public String getPartnerCharset();

	public String getPartnerEncoding();

	public int getPartnerBytesPerChar();

	public String getRelease();

	public String getPartnerRelease();

	public String getKernelRelease();

	public char getPartnerType();

	public boolean getTrace();

	public char getRfcRole();

	public char getType();

	public String getCPICConversationID();

	public String getSSOTicket();

	/**
	 * Numeric form of the partner release, next to the String returned by getPartnerRelease.
	 */
	public int getPartnerReleaseNumber();
}
