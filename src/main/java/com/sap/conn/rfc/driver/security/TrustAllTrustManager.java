/*
 * Accepts every client and server certificate chain without checking it, remembering only the most
 * recent chain. getAcceptedIssuers returns a copy of that chain, or an empty array before any
 * check.
 */
package com.sap.conn.rfc.driver.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager which trusts all servers.
 */
final class TrustAllTrustManager implements X509TrustManager {
  private X509Certificate[] lastChainProvided;

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Never throws, so every chain passes.
    lastChainProvided = chain;
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    lastChainProvided = chain;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    if(lastChainProvided == null) {
      return new X509Certificate[0];
    }
    X509Certificate[] copy = new X509Certificate[lastChainProvided.length];
    System.arraycopy(lastChainProvided, 0, copy, 0, lastChainProvided.length);
    return copy;
  }	
}
