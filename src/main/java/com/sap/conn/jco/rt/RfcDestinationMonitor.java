/*
 * Reports connection-pool figures for one destination, reading them live from an attached
 * ClientFactory when there is one and otherwise from figures cached in the package fields. The
 * state starts as VALID and markChanged or markDeleted moves it to CHANGED or DELETED, detaching
 * the factory. From then on, every getter that goes through getClientFactory throws. While the
 * monitor is still valid but detached, for example after removeClientFactory has taken a snapshot,
 * getClientFactory looks the factory up again by destination ID in the current tenant context and
 * re-attaches to it. Counts that are not cached (pooled, used, waiting) report 0 whenever no
 * factory is found.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides monitoring data for a single destination. The monitor becomes invalid as soon as
 * the corresponding destination has been changed or deleted.
 */
final class RfcDestinationMonitor implements JCoDestinationMonitor {

  /**
   * Nothing in this class ever sets the state back to VALID, so invalidation is final for this
   * monitor instance.
   */
  private DestinationState state;
  /**
   * Client factory whose monitored data currently is reported via this destination monitor.
   */
  private ClientFactory clientFactory;

  /**
   * destination ID
   */
  String destinationId = null;

  /**
   * origin destination ID if destination has been overwritten
   */
  String originDestinationId = null;

  /**
   * destination name
   */
  String destinationName = null;

  /**
   * Last activity timestamp of the client factory.
   */
  long lastActiveTimestamp = 0;

  /**
   * Maximum number of used connections for the given destination ID
   */
  int maxUsed = 0;

  /**
   * Peak connections limit of the given destination's connection pool.
   */
  int peakLimit = 0;

  /**
   * Capacity of the given destination's connection pool.
   */
  int capacity = 0;

  /**
   * clientFactory is assigned only after setDestinationMonitor returns, so while the factory is
   * being told about this monitor the monitor still counts as detached.
   */
  RfcDestinationMonitor(ClientFactory factory) {
    state = DestinationState.VALID;
    clientFactory = null;
    destinationId = factory.getDestinationID();
    originDestinationId = factory.getOriginDestinationID();
    destinationName = factory.getDestinationName();

    factory.setDestinationMonitor(this);
    clientFactory = factory;
  }

  /**
   * The cached figures are not refreshed here, so any later reads would see the values from the
   * last getter call or snapshot; in practice those getters now throw.
   */
  void markChanged() {
    state = DestinationState.CHANGED;
    ClientFactory factory = clientFactory;
    if (factory != null) {
      factory.removeDestinationMonitor();
      clientFactory = null;
    }
  }

  void markDeleted() {
    state = DestinationState.DELETED;
    ClientFactory factory = clientFactory;
    if (factory != null) {
      factory.removeDestinationMonitor();
      clientFactory = null;
    }
  }

  /**
   * The result may be null while valid, when the lookup finds no factory for this destination ID.
   * For example, a DELETED monitor with ID "D1" throws with the message ending "D1 has been
   * removed.".
   */
  ClientFactory getClientFactory() {
    if (state != DestinationState.VALID) {
      String errmsg = new StringBuilder(128).append("Destination monitor is invalid. The monitored destination with ID ")
          .append(destinationId).append(" has been ").append(state == DestinationState.CHANGED ? "changed." : "removed.").toString();

      if (Trace.isOn(4)) {
        Trace.fireTrace(4, "[JCoAPI] " + errmsg);
      }

      throw new JCoRuntimeException(180, "JCO_ERROR_DESTINATION_DATA_INVALID", errmsg);
    }

    if (clientFactory == null) {
      TenantContext tc = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
      ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(tc, destinationId);
      if (factory != null) {
        // Pushes the cached high-water mark into the newly found factory, so it survives a detach
        // and re-attach. If maxUsed was 7 at removal, the new factory continues from 7.
        factory.setMaxUsed(maxUsed);
        factory.setDestinationMonitor(this);
        clientFactory = factory;
      }
    }
    return clientFactory;
  }

  /**
   * Acts only when the given factory is the one currently attached, compared by identity; any
   * other factory is ignored and the cache is left as it is.
   */
  void removeClientFactory(final ClientFactory factory) {
    if (clientFactory == factory) {
      originDestinationId = factory.getOriginDestinationID();
      lastActiveTimestamp = factory.getLastActivityTimestamp();
      maxUsed = factory.getMaxUsed();
      peakLimit = factory.getPeakLimit();
      capacity = factory.getCapacity();
      clientFactory = null;
    }
  }

  @Override
  public long getLastActivityTimestamp() {
    // Each cached getter refreshes its field from a live factory before returning it. After a
    // detach, it returns the last snapshot.
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      lastActiveTimestamp = factory.getLastActivityTimestamp();
    }
    return lastActiveTimestamp;
  }

  @Override
  public int getMaxUsedCount() {
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      maxUsed = factory.getMaxUsed();
    }
    return maxUsed;
  }

  @Override
  public int getPeakLimit() {
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      peakLimit = factory.getPeakLimit();
    }
    return peakLimit;
  }

  @Override
  public int getPoolCapacity() {
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      capacity = factory.getCapacity();
    }
    return capacity;
  }

  @Override
  public int getPooledConnectionCount() {
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      return factory.getPooledConnectionCount();
    }
    return 0;
  }

  @Override
  public int getUsedConnectionCount() {
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      return factory.getNumUsed();
    }
    return 0;
  }

  @Override
  public int getWaitingThreadCount() {
    ClientFactory factory = getClientFactory();
    if (factory != null) {
      return factory.getNumWaitingThreads();
    }
    return 0;
  }

  @Override
  public List<? extends JCoConnectionData> getConnectionsData() {
    ClientFactory factory = getClientFactory();
    // A fresh list is built on each call and filled by the factory; it stays empty when no factory
    // is attached.
    List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
    if (factory != null) {
      factory.getMonitoredData(monitoredData);
    }
    return monitoredData;
  }

  @Override
  public String getDestinationID() {
    return destinationId;
  }

  @Override
  public String getOriginDestinationID() {
    return originDestinationId;
  }

  @Override
  public String getDestinationName() {
    return destinationName;
  }

  @Override
  public boolean isValid() {
    return state == DestinationState.VALID;
  }
}
