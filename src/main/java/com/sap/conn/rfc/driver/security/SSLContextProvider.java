/*
 * Supplies the SSLContext and client certificate for TLS connections, either possibly failing with
 * DataProviderException.
 */
package com.sap.conn.rfc.driver.security;

import com.sap.conn.jco.ext.DataProviderException;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

public interface SSLContextProvider {
  public SSLContext getSSLContext() throws DataProviderException;

  public X509Certificate getClientCertificate() throws DataProviderException;

}
