/*
 * Defines the callback through which a registered provider supplies the settings for each named
 * RFC server. Settings are returned as a Properties object whose keys are the jco.server.* names
 * declared here. The runtime calls supportsEvents before it binds a ServerDataEventListener with
 * setServerDataEventListener, and that binding is how changed server definitions are reported
 * back. getSSLServerContext is the only method with a body: it throws by default, so only
 * providers that override it can supply a TLS context.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Plug-in interface for supplying JCo with RFC Server connection data.
 */
public interface ServerDataProvider
{

    /**
     * The name of the gateway host property.
     */
    public static final String JCO_GWHOST = "jco.server.gwhost";

    /**
     * The name of the gateway service property.
     */
    public static final String JCO_GWSERV = "jco.server.gwserv";
    
    /**
     * The name of the message server host property.
     */
    public static final String JCO_MSHOST = "jco.server.mshost";

    /**
     * The name of the message server service property.
     */
    public static final String JCO_MSSERV = "jco.server.msserv";

    /**
     * The name of the system ID property.
     */
    public static final String JCO_SYSTEMID = "jco.server.system_id";
    
    /**
     * The name of the server group property.
     */
    public static final String JCO_GROUP = "jco.server.group";

    /**
     * The name of the server update_interval property.
     */
    public static final String JCO_AS_UPDATE_INTERVAL = "jco.server.update_interval";

    /**
     * The name of the program ID property.
     */
    public static final String JCO_PROGID = "jco.server.progid";

    /**
     * The name of the trace property.
     */
    public static final String JCO_TRACE = "jco.server.trace";

    /**
     * The name of the snc_mode property. Valid vales are 0 (off) and 1 (on).
     */
    public static final String JCO_SNC_MODE = "jco.server.snc_mode";

    /**
     * The name of the snc_myname property.
     */
    public static final String JCO_SNC_MYNAME = "jco.server.snc_myname";

    /**
     * The name of the snc_qop property.
     */
    public static final String JCO_SNC_QOP = "jco.server.snc_qop";

    /**
     * The name of the (deprecated) snc_lib property.
     *
     * @deprecated Do not use the external SNC library any more. It is not supported any more.
     */
    @Deprecated
    public static final String JCO_SNC_LIBRARY = "jco.server.snc_lib";

    /**
     * The name of the max_startup_delay property.
     */
    public static final String JCO_MAX_STARTUP_DELAY = "jco.server.max_startup_delay";

    /**
     * The name of the saprouter string property.
     */
    public static final String JCO_SAPROUTER = "jco.server.saprouter";

    /**
     * The name of the repository destination property.
     */
    public static final String JCO_REP_DEST = "jco.server.repository_destination";

    /**
     * The name of the repository map property.
     */
    public static final String JCO_REP_MAP = "jco.server.repository_map";

    /**
     * The name of the connection count property.
     */
    public static final String JCO_CONNECTION_COUNT = "jco.server.connection_count";

    /**
     * The name of the maximum connection count property.
     */
    public static final String JCO_MAX_CONNECTION_COUNT = "jco.server.max_connection_count";

    /**
     * The name of the maximum worker thread count property.
     */
    public static final String JCO_WORKER_THREAD_COUNT = "jco.server.worker_thread_count";
    
    /**
     * The name of minimum worker thread count property.
     */
    public static final String JCO_WORKER_THREAD_MIN_COUNT = "jco.server.worker_thread_min_count";
    
    /**
     * The name of application property
     */
    public static final String JCO_APPLICATION = "jco.server.application";
    
    /**
     * The name of allowed system ids property.
     */
    public static final String JCO_ALLOWED_SYSTEM_IDS = "jco.server.allowed_system_ids";

    /**
     * The name of allowed snc partner names property.
     */
    public static final String JCO_ALLOWED_SNC_PARTNER_NAMES = "jco.server.allowed_snc_partner_names";

    /**
     * The name of the webservice port property.
     */
    public static final String JCO_WSPORT = "jco.server.wsport";

    /**
     * The name of the ws_ping_period property for web socket RFC.
     */
    public static final String JCO_PING_PERIOD = "jco.server.ws_ping_period";

    /**
     * The name of the ws_pong_timeout property for web socket RFC.
     */
    public static final String JCO_PONG_TIMEOUT = "jco.server.ws_pong_timeout";

    
    /**
     * The name of the use_tls property. Valid vales are yes, no, true, and false.
     */
    public static final String JCO_USE_TLS = "jco.server.use_tls";
    
    /**
     * The name of the property tls_server_partner_auth.
     */
    public static final String JCO_TLS_SERVER_PARTNER_AUTH = "jco.server.tls_server_partner_auth";
    
    /**
     * The name of the property tls_p12_file.
     */
    public static final String JCO_TLS_P12FILE = "jco.server.tls_p12_file";
    
    /**
     * The name of the property tls_p12_passwd.
     */
    public static final String JCO_TLS_P12PASSWD = "jco.server.tls_p12_passwd";

    /**
     * Called by JCo to get RFC server connection information
     * characterized by the given serverName.
     *
     * @param serverName The serverName has two purposes. It identifies an
     *                   RFC server within this provider implementation if
     *                   other than for global properties in the same returned
     *                   Properties object are calculated. It may have no
     *                   special meaning otherwise. The serverName must not be
     *                   null and must consist only of characters of [a..z]
     *                   [A..Z] [0..9] '_' and '-'. A serverName must be unique
     *                   within a process. It must not contain any spaces.
     * @return Key-value pairs keyed by the property defined for RFC server
     *         connections. The properties may comprise some additional
     *         special prperties (global ones), which are valid for all
     *         servers and have no influence for this individual server. 
     *
     * @exception DataProviderException Thrown when the retrieval of server connection
     *                      information fails for external reasons.
     */
    Properties getServerProperties(String serverName) throws DataProviderException;

    /**
     * Called by JCo to find out whether the
     * provider supports {@link ServerDataEventListener}
     * plug-in.
     *
     * @return <code>true</code> if events are supported,
     *         <code>false</code> otherwise.
     */
    boolean supportsEvents();

    /**
     * Called by JCo to bind the
     * {@link ServerDataEventListener} to the
     * server definitions.
     *
     * @param listener The listener to update changed server
     *                 connections.
     *
     * @exception UnsupportedOperationException Thrown if the method
                                                is called without
                                                {@link #supportsEvents()}
                                                returning <code>true</code>
     *
     * @see ServerDataEventListener
     */
    void setServerDataEventListener(ServerDataEventListener listener);

    
    /**
     * Called by the JCo runtime to obtain the SSL context for the RFC server.
     * The default implementation always throws; implementing classes need to
     * override it to supply a context.
     *
     * @param serverName The serverName should not be null.
     * @return SSL context for the RFC server.
     *        
     * @exception DataProviderException Thrown when the retrieval of the SSL context
     *                      fails, and always by the default implementation.
     */
	default SSLContext getSSLServerContext(String serverName) throws DataProviderException {
		// Always throws, with Reason.INTERNAL_ERROR and null as the third argument. The message is
		// built from getSimpleName, so it names ServerDataProvider as the interface that needs an
		// override. Because the method is called per serverName, an override may return a
		// different context for each server. A provider that keeps this default still compiles and
		// works for every other method, and fails only when the runtime asks for a TLS context.
		throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, "The method getSSLServerContext(...) needs to be overwritten in the implementing class of " + ServerDataProvider.class.getSimpleName(), null);
	}
}
