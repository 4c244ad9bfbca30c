package com.sap.conn.rfc.driver.security.verify;

import com.sap.conn.jco.rt.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Checks that a server certificate was issued for the host name or IP address that was connected
 * to. IP addresses are matched against the iPAddress entries of the subject alternative names,
 * host names against the dNSName entries, where a left-most "*" label stands for exactly one label.
 * The common name of the subject is only used when the certificate has no dNSName entry.
 */
public class WSHostnameVerifier implements HostnameVerifier {

	private static final int SAN_DNS_NAME = 2;
	private static final int SAN_IP_ADDRESS = 7;

	/**
	 * Returns whether the peer certificate of the session matches the host; a mismatch is traced.
	 */
	@Override
	public boolean verify(String host, SSLSession session) {
		try {
			Certificate[] certificates = session.getPeerCertificates();
			if (certificates.length == 0 || !(certificates[0] instanceof X509Certificate)) {
				throw new SSLPeerUnverifiedException("No X.509 server certificate received from " + host);
			}
			verify(host, (X509Certificate) certificates[0]);
			return true;
		}
		catch (SSLException | CertificateParsingException | UnknownHostException ex) {
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoRFC] Hostname verification failed: " + ex.getMessage());
			}
			return false;
		}
	}

	/**
	 * Throws if the certificate was not issued for the given host name or IP address.
	 */
	public static void verify(String hostName, X509Certificate cert) throws CertificateParsingException, SSLException, UnknownHostException {
		String host = hostName;
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		}
		if (isIPAddress(host)) {
			verifyIPAddress(host, cert);
		}
		else {
			verifyHostName(host, cert);
		}
	}

	private static boolean isIPAddress(String host) {
		if (host.indexOf(':') >= 0) {
			return true;
		}
		int dots = 0;
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c == '.') {
				dots++;
			}
			else if (c < '0' || c > '9') {
				return false;
			}
		}
		return dots == 3;
	}

	private static void verifyIPAddress(String host, X509Certificate cert) throws CertificateParsingException, SSLException, UnknownHostException {
		InetAddress address = InetAddress.getByName(host);
		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
		if (altNames != null) {
			for (List<?> altName : altNames) {
				if (((Integer) altName.get(0)).intValue() == SAN_IP_ADDRESS) {
					try {
						if (address.equals(InetAddress.getByName((String) altName.get(1)))) {
							return;
						}
					}
					catch (UnknownHostException ex) {
						// not a valid address entry, try the next one
					}
				}
			}
		}
		throw new SSLPeerUnverifiedException("No subject alternative name of the certificate matches the IP address " + host);
	}

	private static void verifyHostName(String host, X509Certificate cert) throws CertificateParsingException, SSLException {
		String name = host.toLowerCase(Locale.ENGLISH);
		if (name.endsWith(".")) {
			name = name.substring(0, name.length() - 1);
		}
		List<String> dnsNames = new ArrayList<String>();
		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
		if (altNames != null) {
			for (List<?> altName : altNames) {
				if (((Integer) altName.get(0)).intValue() == SAN_DNS_NAME) {
					dnsNames.add((String) altName.get(1));
				}
			}
		}
		if (!dnsNames.isEmpty()) {
			for (String dnsName : dnsNames) {
				if (matches(name, dnsName)) {
					return;
				}
			}
			throw new SSLPeerUnverifiedException("No subject alternative DNS name of the certificate matches the host name " + host + ": " + dnsNames);
		}
		String cn = getCommonName(cert);
		if (cn == null) {
			throw new SSLPeerUnverifiedException("The certificate contains neither a subject alternative DNS name nor a common name to match the host name " + host);
		}
		if (!matches(name, cn)) {
			throw new SSLPeerUnverifiedException("The common name " + cn + " of the certificate does not match the host name " + host);
		}
	}

	/**
	 * Returns the most specific common name of the subject, or null if there is none.
	 */
	private static String getCommonName(X509Certificate cert) throws CertificateParsingException {
		try {
			String cn = null;
			// the RDNs are listed from the least to the most specific one
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253)).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					cn = rdn.getValue().toString();
				}
			}
			return cn;
		}
		catch (InvalidNameException ex) {
			throw new CertificateParsingException("Cannot parse the subject of the certificate: " + ex.getMessage());
		}
	}

	/**
	 * Matches a lower-case host name against a certificate name that may start with a "*" label.
	 * The wildcard needs at least two labels after it, so "*.com" matches nothing.
	 */
	private static boolean matches(String host, String certName) {
		String pattern = certName.toLowerCase(Locale.ENGLISH);
		if (pattern.endsWith(".")) {
			pattern = pattern.substring(0, pattern.length() - 1);
		}
		if (!pattern.startsWith("*.")) {
			return pattern.indexOf('*') < 0 && host.equals(pattern);
		}
		String suffix = pattern.substring(1);
		if (suffix.indexOf('*') >= 0 || suffix.indexOf('.', 1) < 0) {
			return false;
		}
		int firstDot = host.indexOf('.');
		return firstDot > 0 && host.substring(firstDot).equals(suffix);
	}
}
