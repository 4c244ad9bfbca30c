package com.sap.conn.rfc.driver.security;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.rt.Obfuscator;
import com.sap.conn.jco.rt.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Creates an SSL context which is based on a .p12 file
 */
public class P12FileSSLContextProvider implements SSLContextProvider {

  private final File p12File;

  private final String p12FilePath;

  private byte[] p12FilePwd;

  /**
   * Starts at Long.MIN_VALUE so any file timestamp counts as newer; update resets it to this value
   * before reloading with a new password.
   */
  private long p12FileLastLoaded = Long.MIN_VALUE;

  private X509Certificate clientCert = null;

  private boolean checkClientCertForLogon = false;

  /**
   * Set by each successful load. The protected constructor leaves it unset, and with p12File null
   * no reload ever replaces it.
   */
  protected SSLContext sslContext;

  /**
   * Creates a provider without a p12 file
   */
  protected P12FileSSLContextProvider() {
    // A null file makes reloadP12FileIfChanged skip all reload checks.
    p12File = null;
    p12FilePath = null;
  }

  /**
   * Instantiate with reference of p12 file and its password
   */
  public P12FileSSLContextProvider(String p12filepath, byte[] shuffle88pwd, boolean checkClientCertForLogon) {

    this.checkClientCertForLogon = checkClientCertForLogon;

    this.p12File = new File(p12filepath);
    if (!p12File.exists()) {
      String path = p12File.getAbsolutePath();
      // When the given path is already absolute, the message names it once; otherwise it adds the
      // resolved absolute path.
      if (p12filepath.equals(path)) {
        throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
            new StringBuilder(p12filepath.length() + 32).append("Configured p12 file \"").append(p12filepath)
                .append("\" not found").toString(),
            null);
      } else {
        throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
            new StringBuilder(p12filepath.length() + path.length() + 52).append("Configured p12 file \"").append(p12filepath)
                .append("\" not found at path location \"").append(path).append('"').toString(),
            null);
      }
    }

    if (!p12File.canRead()) {
      String path = p12File.getAbsolutePath();
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
          new StringBuilder(path.length() + 33).append("Read access to p12 file \"").append(path).append("\" denied")
              .toString(),
          null);
    }

    this.p12FilePath = p12filepath;
    this.p12FilePwd = shuffle88pwd;

    // Loading eagerly makes a wrong password or a corrupt file fail at construction instead of at
    // first use.
    loadSSLContextFromFile();
  }

  /**
   * Load the SSL context from file
   */
  private void loadSSLContextFromFile() {
    InputStream p12Stream = null;
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      p12Stream = new BufferedInputStream(new FileInputStream(p12File));

      // The decoded characters are filled with zeros after the key managers are initialised.
      char[] pwd = Obfuscator.decode(p12FilePwd).toCharArray();

      ks.load(p12Stream, pwd);
      // An empty keystore is only traced; the context is still built from it.
      if ((ks.size() == 0) && Trace.isOn(2)) {
        String path = p12File.getAbsolutePath();
        Trace.fireTrace(2,
            new StringBuilder(path.length() + 167).append("[JCoAPI] P12 file \"").append(path)
                .append("\" does not contain any keystore entries. Either the file is empty or ")
                .append("the currently used JRE's KeyStore implementation does not support PKCS12 files.").toString());
      }

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, pwd);
      if (checkClientCertForLogon) {
        searchForCertsWithPrivateKey(ks, kmf);
      }
      Arrays.fill(pwd, '\0');
      pwd = null;

      // Trust decisions are based on the same keystore, through the overridable
      // createTrustManagers.
      TrustManager[] trustManagers = createTrustManagers(ks);

      sslContext = SSLContext.getInstance("TLS");
      sslContext.init(kmf.getKeyManagers(), trustManagers, null);

      // Uses the current time, not the file's timestamp, and is set only after the whole context
      // was built, so a failed load is retried on the next access.
      p12FileLastLoaded = System.currentTimeMillis();

      kmf = null;
      trustManagers = null;
      ks = null;
    } catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException
        | KeyManagementException ex) {

      // All checked failures become INVALID_CONFIGURATION with the absolute path, keeping the
      // cause.
      String path = p12File.getAbsolutePath();
      throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION,
          new StringBuilder(path.length() + 45).append("Failed to create SSL context from p12 file \"").append(path)
              .append('"').toString(),
          ex);

    } finally {
      try {
        if (p12Stream != null) {
          p12Stream.close();
        }
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  /**
   * Checks that exactly one key store entry has a private key and takes its
   * certificate as client certificate. Throws a DataProviderException if
   * there is none or more than one.
   */
  private void searchForCertsWithPrivateKey(KeyStore ks, KeyManagerFactory kmf) throws KeyStoreException {
    String singleAlias = null;
    ArrayList<String> aliases = Collections.list(ks.aliases());
    KeyManager[] keyManagers = kmf.getKeyManagers();
    for (KeyManager keyManager : keyManagers) {
      if (keyManager instanceof X509KeyManager) {
        for (String alias : aliases) {
          // An alias counts when the key manager yields a private key for it. With aliases a (key
          // entry) and b (certificate only), singleAlias ends as a; a second match throws at once.
          if (((X509KeyManager) keyManager).getPrivateKey(alias) != null) {
            if (singleAlias != null) {
              throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
                  new StringBuilder(p12FilePath.length() + 116).append("Configured p12 file at path location \"")
                      .append(p12FilePath)
                      .append("\" contains multiple private keys. This would lead to undefined logon behavior.").toString(),
                  null);
            }
            singleAlias = alias;
          }
        }
      }
    }
    if (singleAlias == null) {
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
          new StringBuilder(p12FilePath.length() + 110).append("Configured p12 file at path location \"").append(p12FilePath)
              .append("\" contains no private keys. This would lead to undefined logon behavior.").toString(),
          null);
    } else {
      // The certificate of the single key entry is the one returned by getClientCertificate.
      clientCert = (X509Certificate) ks.getCertificate(singleAlias);
      if ((Trace.isOn(4))) {
        Trace.fireTrace(4, "[JCoAPI] Extracting client certificate:\n" + clientCert.toString());
      }
    }
  }

  /**
   * Uses the platform's default trust algorithm over the p12 keystore; subclasses may override
   * this to supply other trust managers.
   */
  protected TrustManager[] createTrustManagers(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    return tmf.getTrustManagers();
  }

  @Override
  public SSLContext getSSLContext() {
    // Checks the file timestamp on every call, so a replaced p12 file takes effect on the next
    // request.
    reloadP12FileIfChanged();
    return sslContext;
  }

  @Override
  public X509Certificate getClientCertificate() {
    reloadP12FileIfChanged();
    return clientCert;
  }

  /**
   * Reload the p12 file if changed from last load
   */
  private void reloadP12FileIfChanged() {
    if (p12File != null) {
      long lastModified = p12File.lastModified();
      // The unlocked check keeps the usual path cheap, and the recheck under the lock lets only
      // one thread reload. File.lastModified returns 0 for a missing file, so a deleted file keeps
      // the last loaded context.
      if (lastModified > p12FileLastLoaded) {
        synchronized (p12File) {
          if (lastModified > p12FileLastLoaded) {
            loadSSLContextFromFile();
          }
        }
      }
    }
  }

  /**
   * Updates the SSL context provider with new p12 password for same file or fails if another p12 path is
   * given.
   * @return true on success
   */
  public boolean update(String p12filepath, byte[] shuffle88pwd) {
    // A different path is refused, so the caller has to create a new provider for it.
    if (!p12FilePath.equals(p12filepath)) {
      return false;
    }

    // Identical encoded bytes mean nothing changed.
    if (Arrays.equals(p12FilePwd, shuffle88pwd)) {
      return true;
    }

    String passwordInMemory = Obfuscator.decode(p12FilePwd);
    String passwordToUpdate = Obfuscator.decode(shuffle88pwd);
    // Different bytes can decode to the same password; then only the stored bytes are swapped,
    // without reloading.
    if (passwordInMemory.equals(passwordToUpdate)) {
      // Only the stored bytes have changed. Update reference in memory accordingly.
      p12FilePwd = shuffle88pwd;
      return true;
    } else {
      // Locking on the same File as reloadP12FileIfChanged keeps a timestamp-triggered reload from
      // running alongside this one. If the reload fails, the new password bytes are already
      // stored.
      synchronized (p12File) {
        // Reset the load marker and reload with the new password
        p12FileLastLoaded = Long.MIN_VALUE;
        p12FilePwd = shuffle88pwd;
        loadSSLContextFromFile();
      }
    }
    return true;
  }
}
