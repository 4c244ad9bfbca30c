package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Plug-in interface for supplying JCo with message server connection data.
 */
public interface MessageServerDataProvider {

   /**
    * The name of the message server host property.
    */
   public static final String MESSAGE_SERVER_HOST = "jco.message_server.host";

   /**
    * The name of the message server service property.
    */
   public static final String MESSAGE_SERVER_SERVICE = "jco.message_server.service";

   /**
    * The name of the system ID property.
    */
   public static final String SYSTEMID = "jco.message_server.system_id";

   /**
    * The name of the saprouter string property.
    */
   public static final String SAPROUTER = "jco.message_server.saprouter";

   /**
    * Called by JCo to get the message server configuration
    * information characterized by the given key.
    *
    * @param messageServerName The message server's name.
    * @return Key-value pairs keyed by the property defined
    *         for message server connections.
    */
   Properties getMessageServerProperties(String messageServerName);

   /**
    * Called by JCo to find out whether the
    * provider supports {@link MessageServerDataEventListener}
    * plug-in.
    *
    * @return <code>true</code> if events are supported,
    *         <code>false</code> otherwise.
    */
   boolean supportsEvents();

   /**
    * Called by JCo to bind the
    * {@link MessageServerDataEventListener} to the
    * message definitions.
    *
    * @param listener The listener to update changed message
    *                 server configurations.
    *
    * @exception UnsupportedOperationException Thrown if the method
                                                is called without
                                                {@link #supportsEvents()}
                                                returning <code>true</code>
    *
    * @see MessageServerDataEventListener
    */
   void setMessageServerDataEventListener(MessageServerDataEventListener listener);
}
