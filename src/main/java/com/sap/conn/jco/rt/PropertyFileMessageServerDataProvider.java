/*
 * Serves message server properties from files with the ".jcoMessageServer" suffix by delegating to
 * the plain property file provider, without the TLS-aware parent, so this class neither sets up
 * TLS nor rewrites passwords. The event listener is ignored, so no change notifications are sent.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.MessageServerDataEventListener;
import com.sap.conn.jco.ext.MessageServerDataProvider;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * for internal use only
 */
final class PropertyFileMessageServerDataProvider
    extends PropertyFileDataProvider
    implements MessageServerDataProvider
{
    private static String MESSAGESERVERFILE_SUFFIX = ".jcoMessageServer";

    PropertyFileMessageServerDataProvider(String directory) throws FileNotFoundException
    {
        super(directory,
              MESSAGESERVERFILE_SUFFIX);
    }
    
    /**
     * Reads the properties named messageServerName through the inherited getProperties.
     */
    @Override
    public Properties getMessageServerProperties(String messageServerName) {
        return getProperties(messageServerName);
    }
    
    @Override
    public void setMessageServerDataEventListener(MessageServerDataEventListener eventListener)
    {
        // the listener is not used by this provider
    }
}
