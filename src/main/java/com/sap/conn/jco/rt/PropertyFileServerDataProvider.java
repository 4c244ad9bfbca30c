/*
 * Serves server properties from files with the ".jcoServer" suffix through the TLS-aware parent,
 * using the server property names and the port property as the identifying property. It uses the
 * shorter parent constructor, so trust-all mode and client certificate logon never apply to
 * servers, and a TLS server always needs a keystore file and password. The event listener is
 * ignored.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.io.FileNotFoundException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * for internal use only
 */
final class PropertyFileServerDataProvider
    extends PropertyFileDataProviderTLS
    implements ServerDataProvider
{
    private static String SERVERFILE_SUFFIX = ".jcoServer";

    PropertyFileServerDataProvider(String directory) throws FileNotFoundException
    {
        super(directory, 
              SERVERFILE_SUFFIX,
              "jco.server.type",
              "jco.server.tls_p12_file",
              "jco.server.tls_p12_passwd",
              "jco.server.wsport",
              "jco.server.use_tls");
    }
    
    @Override
    public Properties getServerProperties(String serverName) {
        return getProperties(serverName);
    }
    
    @Override
    public void setServerDataEventListener(ServerDataEventListener eventListener)
    {
        // the listener is not used by this provider
    }
    
    /**
     * Returns null until getServerProperties has set up a provider for serverName, or when that
     * server does not use TLS.
     */
    @Override
    public SSLContext getSSLServerContext(String serverName) {
        return getSSLContextFromFile(serverName);
    }
}
