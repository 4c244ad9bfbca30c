/*
 * Serves client destination properties from files with the ".jcoDestination" suffix, using the
 * client property names for type, keystore, identifying host, TLS switch, trust-all and
 * certificate logon. Properties, SSL contexts and client certificates all come from the TLS-aware
 * parent, and the event listener is ignored, so callers get no change notifications.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * for internal use only
 */
final class PropertyFileDestinationDataProvider
    extends PropertyFileDataProviderTLS
    implements DestinationDataProvider
{
    private static final String DESTFILE_SUFFIX = ".jcoDestination";

    PropertyFileDestinationDataProvider(String directory) throws FileNotFoundException
    {
        super(directory,
              DESTFILE_SUFFIX,
              "jco.client.type",
              "jco.client.tls_p12_file",
              "jco.client.tls_p12_passwd",
              "jco.client.wshost",
              "jco.client.use_tls",
              "jco.client.tls_trust_all",
              "jco.client.tls_client_certificate_logon");
    }
    
    /**
     * The SSL context for a destination is created while its properties are read, so getSSLContext
     * returns null until this method has run for that name.
     */
    @Override
    public Properties getDestinationProperties(String destinationName) {
        return getProperties(destinationName);
    }
    
    @Override
    public void setDestinationDataEventListener(DestinationDataEventListener eventListener)
    {
        // the listener is not used by this provider
    }
    
    @Override
    public SSLContext getSSLContext( String destinationName){
        return getSSLContextFromFile( destinationName );
    }

    @Override
    public X509Certificate getClientCertificate( String destinationName ){
        return getClientCertFromFile( destinationName );
    }
    
}
