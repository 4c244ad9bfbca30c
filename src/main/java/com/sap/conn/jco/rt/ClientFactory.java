/*
 * Pools client connections for one destination: subclasses decide how connections are obtained,
 * released, sized and attached, while this base class tracks the connections currently handed out
 * in a list guarded by mutex. allocate and deallocate add and remove entries and refresh the
 * activity timestamp that isTimedOut measures idleness against. clear hands every still-allocated
 * connection to the tenant context as a detached client, and getMonitoredData and
 * describeAllocatedClients report on the allocated ones. The destination key is resolved in the
 * constructor and again in updateDestination, and is copied into an attached destination monitor.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.ObjectList;

import java.util.List;

abstract class ClientFactory {

	protected String destinationId;
	protected String originDestinationId;
	protected String destinationName;
	/**
	 * Connections currently handed out by this factory; every change made here happens under
	 * mutex, and getNumUsed reads its size without taking the lock.
	 */
	protected ObjectList<ClientConnection> allocated;
	ClientConnection master;
	final Object mutex;
	RfcDestinationMonitor destMonitor;
	/**
	 * High-water mark of connections in use; setMaxUsed only ever raises it.
	 */
	private int maxUsed;
	protected long expirationTime;
	protected long expirationCheckPeriod;
	protected ConnectionAttributes attributes;
	boolean repositoryFactory;
	protected long lastActiveTimestamp;
	/**
	 * Number of consecutive isTimedOut checks that found the factory idle past its deadline;
	 * allocate, deallocate and any non-idle check reset it to 0.
	 */
	private int delayedTimeout;
	TenantContext context;

	protected ClientFactory(InternalDestination destination, boolean isRepositoryFactory) {

		this.allocated = new ObjectList<ClientConnection>(10, 10);
		this.mutex = new Object();
		this.destMonitor = null;
		this.expirationTime = 0L;
		// Ten minutes in milliseconds, added to expirationTime when isTimedOut computes the idle
		// deadline.
		this.expirationCheckPeriod = 600000L;

		this.attributes = null;
		this.repositoryFactory = isRepositoryFactory;

		this.delayedTimeout = 0;

		// Must run after repositoryFactory is assigned, because that flag decides which key
		// becomes destinationId; destMonitor is still null here, so no monitor is updated.
		setDestinationID(destination);
		this.originDestinationId = destination.getOriginDestinationID(isRepositoryFactory);
		this.context = destination.getTenantContext();
		this.destinationName = destination.getDestinationName();
		this.lastActiveTimestamp = System.currentTimeMillis();
	}


	void updateDestination(InternalDestination destination) {
		setDestinationID(destination);
	}


	private void setDestinationID(InternalDestination destination) {
		// Repository factories are keyed by the repository key and all others by the destination
		// ID; an attached monitor gets the same value so it stays in step with getName.
		this.destinationId = repositoryFactory ? destination.getRepositoryKey() : destination.getDestinationID();
		RfcDestinationMonitor monitor = getDestinationMonitor();
		if (monitor != null) {
			monitor.destinationId = this.destinationId;
		}
	}


	protected abstract void init(InternalDestination destination) throws JCoException;


	final String getName() {
		return this.destinationId;
	}


	protected abstract int getCapacity();


	abstract void setCapacity(int capacity);


	abstract int getPeakLimit();


	abstract void setPeakLimit(int peakLimit);


	abstract int getCurrentPoolSize();


	int getPooledConnectionCount() {
		return 0;
	}


	final int getMaxUsed() {
		return this.maxUsed;
	}


	/**
	 * Example: with maxUsed 5, a call with 3 leaves 5 and a call with 7 raises it to 7.
	 */
	protected void setMaxUsed(int currUsed) {
		if (this.maxUsed < currUsed) {
			this.maxUsed = currUsed;
		}
	}


	final int getNumUsed() {
		return this.allocated.size();
	}


	final long getLastActivityTimestamp() {
		return this.lastActiveTimestamp;
	}


	/**
	 * Only the list change is locked; the idle counter and timestamp are written afterwards
	 * without the lock, so each allocation restarts the expiration clock.
	 */
	protected void allocate(ClientConnection client) {

		synchronized (mutex) {
			allocated.add(client);
		}
		this.delayedTimeout = 0;
		this.lastActiveTimestamp = System.currentTimeMillis();
	}


	protected void deallocate(ClientConnection client) {

		synchronized (mutex) {
			allocated.remove(client);
		}
		this.delayedTimeout = 0;
		this.lastActiveTimestamp = System.currentTimeMillis();
	}


	/**
	 * The header counts this factory's own allocated list through getNumUsed, while the numbered
	 * lines come from the list passed in, skipping null entries.
	 */
	protected String describeAllocatedClients(ObjectList<ClientConnection> allocatedClients) {

		long lastUsed, lastCall, now;
		byte state;

		StringBuilder sb = new StringBuilder(250);
		sb.append("Pool ").append(getName()).append(" created ").append(getNumUsed()).append(" clients");
		if (allocatedClients.size() > 0) {
			now = System.currentTimeMillis();
			sb.append(':');
			for (int i = 0; i < allocatedClients.size(); i++) {
				ClientConnection client = allocatedClients.get(i);
				if (client != null) {
					state = client.getState();
					lastUsed = client.last_active_timestamp;
					lastCall = client.start_time;
					// The substring of four spaces right-aligns the counter: i = 0 gives "    1)",
					// i = 9 gives "   10)", i = 99 gives "  100)".
					sb.append(JCoRuntime.CRLF).append("    ", 0, (i < 9) ? 4 : ((i < 99) ? 3 : 2)).append(i + 1)
							.append(") client [");
					sb.append(client.getConnectionHandle()).append('/').append(client.getConversationID()).append(']');
					// start_time above zero means at least one call was started; otherwise the
					// connection has been allocated but never used.
					if (lastCall > 0) {
						// State bit 4 marks an executing call, which reports only the time since
						// the call began; idle (bit 2) and closed connections also report the time
						// since their last activity.
						if ((state & 4) != 0) {
							sb.append(" is executing for ");
						} else {
							if ((state & 2) != 0) {
								sb.append(" is idle for ");
							} else {
								sb.append(" is closed for ");
							}
							sb.append(now - lastUsed).append(" ms, time since last execution is ");
						}
						sb.append(now - lastCall).append(" ms, function ").append(client.rfm_name);
					} else {
						sb.append(" was allocated, but no calls were performed");
					}
					if (client.getSessionId() == null) {
						sb.append(" [stateless]");
					} else {
						sb.append(" [stateful session id: ").append(client.getSessionId()).append(']');
					}
				}
			}
			sb.append(JCoRuntime.CRLF);
		}

		return sb.toString();
	}


	/**
	 * Ermittelt die Anzahl und Threads, die derzeit auf freie Verbindungen warten
	 */
	abstract int getNumWaitingThreads();


	final void setExpirationTime(long newExpirationTime) {
		if (Trace.isOn(8)) {
			Trace.fireTrace(8, new StringBuilder(100)
					.append("[JCoAPI] ClientFactory.setExpirationTime(")
					.append(newExpirationTime)
					.append(") on pool ")
					.append(this.destinationId)
					.toString());
		}
		this.expirationTime = newExpirationTime;
	}


	final long getExpirationCheckPeriod() {
		return this.expirationCheckPeriod;
	}


	/**
	 * Löst alle noch belegten Verbindungen vom Pool und übergibt sie dem Kontext als
	 * abgelöste Verbindungen.
	 */
	protected void clear() {
		ClientConnection client;

		// Pops until the list yields null; each connection loses its pool reference and state bit
		// 0x10 before the context takes it under this destination ID, and the timestamp is
		// refreshed only if something was detached.
		synchronized (mutex) {
			if (allocated.size() > 0) {
				client = allocated.pop();
				while (client != null) {
					client.pool = null;
					client.state = (byte) (client.state & ~0x10);
					context.addDetachedClient(this.destinationId, client);
					client = allocated.pop();
				}
				this.lastActiveTimestamp = System.currentTimeMillis();
			}
		}
	}


	/**
	 * Stellt eine {@link ClientConnection} aus der Factory bereit.<br/>
	 * <br/> Ob dies eine neu eröffnete oder eine bereits vorhandene Verbindung handelt
	 * obliegt der Factory und die Factory darf auch "null" bereitstellen um ein Blockieren des
	 * aufrufenden Threads z.B. bei Überschreiten der maximalen Pool-Größe und in dem Moment, wo
	 * bereits alle Verbindungen in Benutzung sind, zu vermeiden. <br/> Der aufrufende Thread muss
	 * in jedem Fall für die korrekte Freigabe der "ClientConnection" selbst Sorge tragen.
	 */
	protected abstract ClientConnection getClient() throws JCoException;


	/**
	 * Gibt eine {@link ClientConnection} an die Factory zurück, die diese wiederverwertet oder
	 * eine eigene Policy verwalten kann.
	 */
	protected abstract void releaseClient(ClientConnection client) throws JCoException;


	/**
	 * Prüft, ob die Factory abgelaufen ist. Liefert erst dann <code>true</code>, wenn sie bei
	 * mehr als zwei aufeinanderfolgenden Prüfungen ohne belegte Verbindungen länger als
	 * Ablaufzeit plus Prüfperiode inaktiv war.
	 */
	protected boolean isTimedOut(long now) {
		// Example: lastActive 0, check period 600000, expiration 60000 and nothing in use: a check
		// at now = 700000 raises the counter to 1, so true comes only on the third such check in a
		// row; any check with connections in use or before the deadline resets the counter.
		if (now > this.lastActiveTimestamp + this.expirationCheckPeriod +
				this.expirationTime && getNumUsed() == 0) {
			this.delayedTimeout++;
		} else {
			this.delayedTimeout = 0;
		}
		return (this.delayedTimeout > 2);
	}


	protected void setAttributes(ConnectionAttributes newAttributes) {
		this.attributes = newAttributes;
	}


	protected ConnectionAttributes getAttributes() {
		return this.attributes;
	}


	protected abstract void detachFromPool(ClientConnection client) throws JCoException;


	protected abstract void attachToPool(ClientConnection client) throws JCoException;


	void getMonitoredData(List<MonitoredConnectionData> monitoredData) {

		ClientConnection conn;
		ObjectList<ClientConnection> allocatedCopy;

		// The list is cloned under the lock and then drained outside it, so the per-connection
		// getMonitoredData calls do not hold mutex; an empty list returns without adding anything.
		synchronized (mutex) {
			if (allocated.isEmpty()) {
				return;
			}
			allocatedCopy = allocated.clone();
		}

		conn = allocatedCopy.pop();
		while (conn != null) {
			monitoredData.add(conn.getMonitoredData());
			conn = allocatedCopy.pop();
		}
	}

	RfcDestinationMonitor getDestinationMonitor() {
		return destMonitor;
	}

	void setDestinationMonitor(RfcDestinationMonitor monitor) {
		// Setting the monitor already attached does nothing; replacing a different one first
		// removes this factory from the old monitor.
		if (destMonitor != monitor) {
			if (destMonitor != null) {
				removeDestinationMonitor();
			}
			destMonitor = monitor;
		}
	}

	void removeDestinationMonitor() {
		// Reads the field once into a local so the null check and the removal act on the same
		// monitor.
		RfcDestinationMonitor monitor = destMonitor;
		if (monitor != null) {
			monitor.removeClientFactory(this);
			destMonitor = null;
		}
	}

	final String getDestinationID() {
		return destinationId;
	}

	final String getOriginDestinationID() {
		return originDestinationId;
	}

	final String getDestinationName() {
		return destinationName;
	}

	final TenantContext getContext() {
		return this.context;
	}

}
