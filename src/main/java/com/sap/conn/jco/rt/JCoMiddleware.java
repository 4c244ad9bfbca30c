/*
 * Declares the communication layer that the runtime uses for RFC traffic. The Client and Server
 * interfaces extend a common Connection interface, and each implementation supplies them along
 * with property access and conversion of RfcException into JCoException. CallContext records what
 * kind of call a client connection is making (plain, tRFC, qRFC or bgRFC), checks that its fields
 * fit together, and commits a started bgRFC unit through the enclosing middleware.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Defines the communication layer used for client and server connections
 * to a remote host.
 */
public abstract class JCoMiddleware {

  /**
   * Extends {@link Connection} with functionality for outbound client
   * connections.
   */
  public interface Client extends Connection
  {
    // Constants to access Properties

    /**
     * Destination property holding the destination name.
     */
    static final String JCO_DESTINATION = "jco.client.destination";

    /**
     * Destination property holding the application name.
     */
    static final String JCO_APPLICATION = "jco.client.application";

    /**
     * Destination property holding the ABAP debugging mode.
     */
    static final String JCO_ABAP_DEBUG = "jco.client.abap_debug";

    /**
     * Destination property holding the principal name.
     */
    static final String JCO_PRINCIPAL_NAME = "jco.client.principal_name";

    /**
     * This destination property sets the Cloud Connector version.
     */
    static final String JCO_CLOUD_CONNECTOR_VERSION = "jco.client.cloud_connector_version";

    /**
     * This destination property sets the Cloud Connector location ID
     */
    static final String JCO_CLOUD_CONNECTOR_LOCATION_ID = "jco.client.cloud_connector_location_id";

    /**
     * Initializes this client connection for later use in {@link #connect}.
     *
     * @param destinationProps
     *          properties distinguishing this connection from others
     * @param sslContext
     *          SSL context to use for the connection
     */
    void initialize( Properties destinationProps, SSLContext sslContext ) throws JCoException;

    /**
     * Establishes the client connection specified in {@code clientConnPool}
     * to a remote host.
     *
     * @param clientConnPool
     *          specification of a connection to a remote host
     */
    void connect( ClientConnection clientConnPool ) throws JCoException;

    /**
     * Resets a client connection.
     *
     * @param clientConnPool
     *          specification of a connection to a remote host
     */
    void reset( ClientConnection clientConnPool ) throws JCoException;

    /**
     * Obtains the attributes of the client connection from the remote host.
     *
     * @param clientConnPool
     *          specification of a connection to a remote host
     */
    void getAttributes( ClientConnection clientConnPool ) throws JCoException;

    /**
     * Returns the call context, i.e. TID, qRFC queue name or bgRFC unit ID.
     *
     * @param clientConnPool
     *          specification of a connection to a remote host
     */
    CallContext getCallContext( ClientConnection clientConnPool ) throws JCoException;

    /**
     * Has the same parameter list shape as Server.execute, with import, export, table and changing
     * lists plus the last-call flag and the ABAP class exception mode.
     */
    void execute( ClientConnection clientConnPool, String functionName, DefaultParameterList importParams, DefaultParameterList exportParams, DefaultParameterList tableParams, DefaultParameterList changingParams,
                  boolean optimizedLastCall, AbapClassException.Mode abapClassExceptionMode ) throws JCoException;

    void ping( ClientConnection clientConnPool ) throws JCoException;

    /**
     * Frees the handle specified in {@code clientConnPool} that relates to a
     * client connection.
     *
     * @param clientConnPool
     *          connection data
     * @see #reset
     * @see #connect
     */
    void free( ClientConnection clientConnPool );

    /**
     * Counterpart of confirmUnitID that names the transaction by a TID string instead of a unit
     * identifier.
     */
    void confirmTID( ClientConnection clientConnPool, String tidString ) throws JCoException;

    /**
     * Confirms the unit identified by {@code unitIdentifier}.
     *
     * @param clientConnPool
     *          specification of a connection to a remote host
     * @param unitIdentifier
     *          the unit to confirm
     */
    void confirmUnitID( ClientConnection clientConnPool, JCoUnitIdentifier unitIdentifier ) throws JCoException;

    /**
     * A TID used in a CallContext must not exceed 24 characters, or isTRfc throws.
     */
    String createTID( ClientConnection clientConnPool ) throws JCoException;

    /**
     * The state is untyped here; restoreConnection takes it back as connStatePacked, so only the
     * implementation knows its layout.
     */
    Object getConnectionState( ClientConnection clientConnPool ) throws JCoException;

    void restoreConnection( ClientConnection clientConnPool, Object connStatePacked ) throws JCoException;

    /**
     * Checks whether the partner of the connection is reachable.
     *
     * @param clientConnPool
     *          specification of a connection to a remote host
     * @return true, if the partner is reachable
     */
    boolean isPartnerReachable( ClientConnection clientConnPool );

    /**
     * Covariant override that narrows Connection.createCopy to Client, so callers get a client
     * copy without casting.
     */
    @Override
    Client createCopy();
  }

  /**
   * Interface {@code Connection}: Super interface of the {@code Client}
   * and {@code Server} interfaces.
   */
  public interface Connection
  {
    /**
     * Releases the RFC handle bound to the given connection.
     *
     * @param connectionBaseData
     *          connection data
     */
    void releaseHandle( AbstractConnection connectionBaseData );

    /**
     * Creates a copy of this connection interface.
     *
     * @return the copy
     */
    Connection createCopy();

    /**
     * Returns a <tt>boolean</tt> indicating whether this connection is still
     * alive.
     *
     * @param connectionBaseData
     *          connection data
     * @return true, if the connection is alive
     */
    boolean isAlive( AbstractConnection connectionBaseData );

    /**
     * Closes the connection specified in {@code connectionBaseData}.
     *
     * @param connectionBaseData
     *          connection data
     */
    void disconnect( AbstractConnection connectionBaseData ) throws JCoException;

    /**
     * Aborts a connection.
     *
     * @param connectionBaseData
     *          connection data
     * @param reason
     *          the reason for aborting
     */
    void abort( AbstractConnection connectionBaseData, String reason ) throws JCoException;

    /**
     * Cancels ongoing connection attempt.
     *
     * @param connectionBaseData
     *          connection data
     */
    void cancel( AbstractConnection connectionBaseData ) throws JCoException;
  }


  /**
   * Extends {@link Connection} with functionality for server connections.
   */
  public interface Server extends Connection
  {
    // Constants to access Properties
    static final String JCO_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL = "jco.server.check_unallowed_interval";

    /**
     * Server property defining the kind of server connection.
     */
    static final String JCO_SERVER_TYPE = "jco.server.type";

    /**
     * Server property defining the server name.
     */
    static final String JCO_SERVER_NAME = "jco.server.name";

    /**
     * Server property defining the server application.
     */
    static final String JCO_SERVER_APPLICATION = "jco.server.application";

    /**
     * Server property defining the group key of the server.
     */
    static final String JCO_GROUP_KEY = "jco.server.group_key";

    /**
     * Accepts a server connection via the given gateway entry.
     *
     * @param gwEntry
     *          gateway entry
     * @param serverConnection
     *          connection data
     */
    void accept( GatewayEntry gwEntry, ServerConnection serverConnection ) throws JCoException;

    /**
     * Listens on an RFC handle set up for server functionality.
     *
     * @param serverWorker
     *          wrapper class around server related information
     */
    void listen( ServerWorker serverWorker ) throws JCoException;

    /**
     * Aborts the server connection.
     *
     * @param serverWorker
     *          Server connection information
     * @param message
     *          An ending message
     */
    void abort( ServerWorker serverWorker, String message ) throws JCoException;

    /**
     * Closes this server connection.
     *
     * @param connectionBaseData
     *          connection data
     */
    void disconnect( ServerConnection connectionBaseData );

    /**
     * Obtains the attributes of the server connection.
     *
     * @param serverConnection
     *          Server connection information
     */
    void getAttributes( ServerConnection serverConnection ) throws JCoException;

    /**
     * Generates an rfc session ID for a new server connection
     *
     * @param serverConnection
     *          Server connection information
     */
    String createSessionId( ServerConnection serverConnection );

    /**
     * Passes back the results of the called function.
     *
     * @param serverWorker
     *          wrapper class around server related information
     * @param functionName
     *          name of the called function
     * @param importParams
     *          import parameters
     * @param exportParams
     *          export parameters
     * @param tableParams
     *          table parameters
     * @param changingParams
     *          changing parameters
     */
    void execute( ServerWorker serverWorker, String functionName, DefaultParameterList importParams, DefaultParameterList exportParams, DefaultParameterList tableParams, DefaultParameterList changingParams,
                  boolean optimizedLastCall, AbapClassException.Mode abapClassExceptionMode ) throws JCoException;
  }

  /**
   * Returns the {@code Client} interface of this middleware instance.
   *
   * @return the client interface
   */
  public abstract Client getClientInterface();

  /**
   * Returns the {@code Server} interface of this middleware instance.
   *
   * @return the server interface
   */
  public abstract Server getServerInterface();

  /**
   * Returns the property value for the property with the specified string key.
   *
   * @param strKey
   *          property key
   * @return property value
   */
  public abstract String getProperty( String strKey );

  /**
   * Sets the property with the specified key to <tt>strValue</tt>.
   *
   * @param strKey
   *          key
   * @param strValue
   *          new value
   */
  public abstract void setProperty( String strKey, String strValue );

  /**
   * Fixed default that subclasses can override; the unit is not fixed here.
   */
  protected int getMaxStartupDelay()
  {
    return 3600;
  }

  /**
   * Transforms an {@link RfcException} into a {@link JCoException}.
   */
  protected abstract JCoException generateJCoException( RfcException re );

  /**
   * Inner, not static, so commit can use the enclosing middleware's generateJCoException. Holds
   * one call's connection and either a TID with an optional queue name or a bgRFC unit GUID with
   * its queue set.
   */
  class CallContext
  {
    AbstractConnection conn;
    BgRfcUnit bgRfcUnit;
    String tid24;
    byte[] unitIdBytes;
    Set<String> queueSet;
    String queueName;
    RepositoryProvider repositoryProvider;

    /**
     * Must run before startBgRfcUnit, which needs conn. It clears the bgRfcUnit of an earlier call,
     * so commit does not commit it again; repositoryProvider is left unchanged.
     */
    void reset( AbstractConnection connection )
    {
      conn = connection;
      bgRfcUnit = null;
      tid24 = null;
      unitIdBytes = null;
      queueSet = null;
      queueName = null;
    }

    /**
     * Needs conn and conn.rfcHandle set. The unit is started from the GUID first, then gets its
     * queue names and attributes, so all three come from the same AbapFunctionUnit.
     */
    void startBgRfcUnit( AbapFunctionUnit unit )
    {
      unitIdBytes = unit.guid;
      queueSet = unit.queueSet;
      bgRfcUnit = conn.rfcHandle.RfcStartBgRfcUnit( unitIdBytes );
      bgRfcUnit.setQueueNames( unit.queueSet );
      bgRfcUnit.setAttributes( unit.unitAttributes );
    }

    /**
     * A null queue gives a plain tRFC: isTRfc returns true and isQRfc false.
     */
    void startQRfc( String tid, String queue )
    {
      tid24 = tid;
      queueName = queue;
    }

    /**
     * Returns true for any TID of at most 24 characters; a 25-character TID throws. With no TID, a
     * set queue name throws, because qRFC needs a TID, while both null returns false.
     */
    boolean isTRfc() throws JCoException
    {
      if( tid24 != null )
      {
        if( tid24.length() > 24 )
          throw new JCoException( 101, "JCO_ERROR_PROGRAM", "Incorrect size of TID encountered [" + tid24 + "]" );
        return true;
      }
      if( queueName != null )
        throw new JCoException( 101, "JCO_ERROR_PROGRAM", "TID is null, even though queuename [" + queueName
                + "] has been provided" );
      return false;
    }

    boolean isBgRfc() throws JCoException
    {
      if( unitIdBytes != null )
      {
        // The GUID must be exactly 16 bytes; 15 or 17 bytes throw, with the bytes shown
        // hex-encoded in the message.
        if( unitIdBytes.length != 16 )
          throw new JCoException( 101, "JCO_ERROR_PROGRAM", "Incorrect size of unit GUID encountered ["
                  + Codecs.Hex.encode( unitIdBytes ) + "]" );
        return true;
      }
      // A null or empty queue set without a GUID is simply not bgRFC; a non-empty set without a
      // GUID is inconsistent and throws.
      if( queueSet == null || queueSet.isEmpty() )
        return false;
      throw new JCoException( 101, "JCO_ERROR_PROGRAM", "Unit GUID is null even though a non-empty queue set has been provided" );
    }

    /**
     * Checks only the queue name's length (at most 24 characters); whether a TID is present is
     * checked by isTRfc.
     */
    boolean isQRfc() throws JCoException
    {
      if( queueName != null )
      {
        if( queueName.length() > 24 )
          throw new JCoException( 101, "JCO_ERROR_PROGRAM", "Incorrect size of queue name encountered [" + queueName + "]" );
        return true;
      }
      return false;
    }

    boolean isTransactional() throws JCoException
    {
      // Short-circuits: when isTRfc is true, isBgRfc and its GUID checks never run; otherwise
      // isBgRfc may still throw.
      return isTRfc() || isBgRfc();
    }

    public void commit() throws JCoException
    {
      // Does nothing for tRFC, qRFC or plain calls; only a unit started by startBgRfcUnit is
      // committed.
      if( bgRfcUnit != null )
        try
        {
          conn.rfcHandle.RfcCommit( bgRfcUnit, repositoryProvider );
        }
        catch( RfcException re )
        {
          // Converted by the enclosing middleware so callers only ever see JCoException.
          throw generateJCoException( re );
        }
    }
  }
}
