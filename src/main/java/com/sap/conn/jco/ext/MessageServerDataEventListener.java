package com.sap.conn.jco.ext;

/**
 * Plug-in interface for receiving message server destination events.
 */
public interface MessageServerDataEventListener {

   /**
    * Called by the runtime when the module wants to update the
    * JCo destination for a given destinationName.
    * Attention: even in case of client state changes, there is no
    * guarantee that the client is notified if the connection details
    * have been changed in the meantime.
    *
    * @param destinationName The name of the changed destination.
    */
   void updated(String destinationName);

   /**
    * Called by the runtime when the module no longer links a given
    * destinationName to connection properties.
    *
    * @param destinationName The name of the changed destination.
    */
   void deleted(String destinationName);
}
