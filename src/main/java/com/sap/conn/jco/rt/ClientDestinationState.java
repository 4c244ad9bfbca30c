/*
 * Saves and reloads a destination entry's session data. update copies the entry's state counter
 * and connection into this object, and restore writes them back, rebuilding the connection as
 * stateful.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.session.JCoConnectionState;

/**
 * Class for control destinations. An instance of this class represents the
 * persistent data of a connection to a logical system
 *
 */
final class ClientDestinationState implements JCoConnectionState {

  static final long serialVersionUID = 3000120080918L;

  private int stateCounter = 0;

  private ClientConnectionState clientConnectionState = null;

  protected final ClientConnectionState getClientConnectionState() {
    return clientConnectionState;
  }

  protected final void restore(Context.DestinationEntry destEntry)
    throws JCoException
  {
    destEntry.stateCounter = this.stateCounter;
    if (clientConnectionState != null) {
      destEntry.conn = clientConnectionState.restore();
      destEntry.conn.setStateful(true);
    }
    else {
      destEntry.conn = null;
    }
  }
  
  protected final void update(Context.DestinationEntry destEntry)
    throws JCoException
  {
    this.stateCounter = destEntry.stateCounter;
    if (destEntry.conn != null) {
      // An existing snapshot is reused, and a new one is created only on the first update with a
      // connection.
      if (clientConnectionState == null) {
        clientConnectionState = new ClientConnectionState();
      }
      clientConnectionState.update(destEntry.conn);
    }
    else {
      // A null connection clears the snapshot, so a later restore sets destEntry.conn to null.
      clientConnectionState = null;
    }
  }
}
