package com.sap.conn.rfc.driver.security;

import com.sap.conn.jco.ext.DataProviderException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Creates an SSL context which trusts every server certificate. The client key material comes
 * from a .p12 file, or is left out for the empty keystore instance.
 */
public class TrustAllSSLContextProvider extends P12FileSSLContextProvider {

  private final boolean hasP12File;

  private TrustAllSSLContextProvider() {
    hasP12File = false;
    try {
      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new TrustManager[] { new TrustAllTrustManager() }, null);
    } catch (GeneralSecurityException ex) {
      throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR,
          "Failed to create SSL context trusting all servers", ex);
    }
  }

  /**
   * Instantiate with reference of p12 file and its password
   */
  public TrustAllSSLContextProvider(String p12filepath, byte[] shuffle88pwd, boolean checkClientCertForLogon) {
    super(p12filepath, shuffle88pwd, checkClientCertForLogon);
    hasP12File = true;
  }

  /**
   * Returns a provider without client key material.
   */
  public static TrustAllSSLContextProvider getEmptyKeystoreInstance() {
    return new TrustAllSSLContextProvider();
  }

  @Override
  protected TrustManager[] createTrustManagers(KeyStore ks) {
    return new TrustManager[] { new TrustAllTrustManager() };
  }

  /**
   * Returns false for the empty keystore instance, which has no p12 file to update.
   */
  @Override
  public boolean update(String p12filepath, byte[] shuffle88pwd) {
    return hasP12File && super.update(p12filepath, shuffle88pwd);
  }
}
