/*
 * Holds a serializable snapshot of a client connection. update copies the pool's destination id
 * and lets the connection write its own fields through store. restore builds a new
 * ClientConnection and reloads it from this snapshot.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.io.Serializable;

/**
 * Class for client connections. An instance of this class represents the
 * persistent data of a client connection.
 *
 */
final class ClientConnectionState implements Serializable {

  static final long serialVersionUID = 3000120080918L;

  private Object mwConnectionState = null;
  private String destinationId = null;
  private byte state;
  private long lastActiveTimestamp;
  /**
   * Because this field is transient, it is null after deserialization until setThroughput is
   * called.
   */
  protected transient DefaultThroughput  throughput;
  private int callCounter;


  int getCallCounter() {
    return callCounter;
  }

  void setCallCounter(int callCounter) {
    this.callCounter = callCounter;
  }

  /**
   * destinationId is overwritten only when the client has a pool. Otherwise the earlier value is
   * kept, which is null on a new instance.
   */
  private void fill(ClientConnection client) throws JCoException {
    if(client.pool != null) {
      destinationId = client.pool.destinationId;
    }
    client.store(this);
  }

  /**
   * It returns this, so one snapshot object can be refilled and passed on.
   */
  ClientConnectionState update(ClientConnection client) throws JCoException {
    fill(client);
    return this;
  }

  String getDestinationId() {
    return destinationId;
  }

  final long getLastActiveTimestamp() {
    return lastActiveTimestamp;
  }

  final void setLastActiveTimestamp(long lastActiveTimestamp) {
    this.lastActiveTimestamp = lastActiveTimestamp;
  }

  final Object getMwConnectionState() {
    return mwConnectionState;
  }

  final void setMwConnectionState(Object rfcConnectionState) {
    this.mwConnectionState = rfcConnectionState;
  }

  final byte getState() {
    return state;
  }

  final void setState(byte state) {
    this.state = state;
  }

  final DefaultThroughput getThroughput() {
    return throughput;
  }

  final void setThroughput(DefaultThroughput throughput) {
    this.throughput = throughput;
  }

  /**
   * The connection is created with two null arguments and then filled by client.restore, and any
   * JCoException passes to the caller.
   */
  ClientConnection restore() throws JCoException {
    // reconstruct the client connection
    ClientConnection client = null;
    client = new ClientConnection(null, null);
    client.restore(this);
    return client;
  }
}
