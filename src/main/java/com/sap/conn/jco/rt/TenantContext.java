/*
 * Holds everything one tenant owns: client factories, destinations, repositories, server instances
 * and detached client connections. Getters hand out the live collections, so callers share and
 * mutate them directly and handle their own locking. Detached clients are tracked in three
 * parallel lists whose entries at the same index describe one connection. Every change to those
 * lists happens under the detachedClients monitor, and removal drops the same index from all three
 * lists.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holder class for the different resources that can be owned by a tenant.
 */
public final class TenantContext {

	/**
	 * The tenant identifier, also used as the manager's map key and shown in repository checker
	 * identifiers.
	 */
	private String tenant;

	// pool factories
	private HashMap<String, ClientFactory> factories;

	// flags indicating that a create is in progress
	private HashMap<String, AtomicInteger> creationSemaphores;

	// detached client connections
	private ArrayList<ClientConnection> detachedClients;

	// destination ids of the detached clients
	private ArrayList<String> detachedClientDestinationIds;

	// names of the groups to which detached clients belong, used for the monitor
	private ArrayList<String> detachedClientGroupNames;

	// destinations
	private Hashtable<String, RfcDestination> destinations;

	// all repositories per destination
	private RepositoryManager repositoryManager;

	// server instances
	private Hashtable<String, ServerInternal> availableServers;

	// properties for registered servers
	private Hashtable<String, Properties> availableServerCfgs;

	// message server instances
	private WeakHashMap<String, MessageServerInternal> availableMessageServerInstances;

	/**
	 * Constructs a new tenant context instance.
	 * 
	 * @param tenant
	 *            unique tenant identifier.
	 */
	TenantContext(String tenant) {
		this.tenant = tenant;
		factories = new HashMap<String, ClientFactory>();
		creationSemaphores = new HashMap<String, AtomicInteger>();
		// These three lists stay index-aligned: entry i of each describes the same detached
		// client.
		detachedClients = new ArrayList<ClientConnection>();
		detachedClientDestinationIds = new ArrayList<String>();
		detachedClientGroupNames = new ArrayList<String>();
		destinations = new Hashtable<String, RfcDestination>(29);
		repositoryManager = new RepositoryManager();
		availableServers = new Hashtable<String, ServerInternal>();
		availableServerCfgs = new Hashtable<String, Properties>();
		// Entries disappear once a key is no longer strongly referenced elsewhere.
		availableMessageServerInstances = new WeakHashMap<String, MessageServerInternal>();
	}

	String getTenant() {
		return tenant;
	}

	HashMap<String, ClientFactory> getFactories() {
		return factories;
	}

	HashMap<String, AtomicInteger> getCreationSemaphores() {
		return creationSemaphores;
	}

	ArrayList<ClientConnection> getDetachedClients() {
		return detachedClients;
	}

	// gets an array of detached connections combined with an array of their group names for the monitor
	Object[][] getDetachedConnectionsForMonitor() {

		// Stays null when there are no detached clients, so callers must check for null rather
		// than empty arrays.
		Object[][] returnArray = null;
		// get all detached connections only if there are any
		if (detachedClients.size() > 0) {

			returnArray = new Object[2][];

			// Copying both lists under one lock gives matching snapshots: element i of row 0
			// belongs to group name i of row 1.
			synchronized (detachedClients) {

				returnArray[0] = detachedClients.toArray(new ClientConnection[detachedClients.size()]);
				returnArray[1] = detachedClientGroupNames.toArray(new String[detachedClientGroupNames.size()]);
			}
		}

		return returnArray;
	}

	void addDetachedClient(String destinationId, ClientConnection client) {
		// add entry to all lists
		synchronized (detachedClients) {
			detachedClients.add(client);
			// A destination DEST1 gets the group name "DEST1 (detached)"; the extra 11 is the
			// suffix length.
			if ((destinationId != null) && (destinationId.length() > 0)) {
				detachedClientDestinationIds.add(destinationId);
				detachedClientGroupNames.add(new StringBuilder(destinationId.length() + 11).append(destinationId).append(" (detached)").toString());
			} else {
				// A placeholder id is stored even without a destination so the lists stay
				// aligned; the empty string then matches removeDetachedClient("").
				detachedClientDestinationIds.add("");
				detachedClientGroupNames.add("single client");
			}
		}
	}

	/**
	 * Finds the first entry equal to client and drops that index from all three lists; returns
	 * false if none matches.
	 */
	boolean removeDetachedClient(ClientConnection client) {
		synchronized (detachedClients) {
			if (detachedClients.size() > 0) {
				int index = detachedClients.indexOf(client);
				if (index >= 0) {
					// remove entry from all lists
					detachedClients.remove(index);
					detachedClientDestinationIds.remove(index);
					detachedClientGroupNames.remove(index);
					return true;
				}
			}
		}

		return false;
	}

	ClientConnection removeDetachedClient(String destinationId) {
		synchronized (detachedClients) {
			if (detachedClients.size() > 0) {
				// Matches the first client added under this destination id and returns it, or null
				// if none.
				int index = detachedClientDestinationIds.indexOf(destinationId);
				if (index >= 0) {
					// remove entry from all lists
					detachedClientDestinationIds.remove(index);
					detachedClientGroupNames.remove(index);
					return detachedClients.remove(index);
				}
			}
		}

		return null;
	}

	Hashtable<String, RfcDestination> getDestinations() {
		return destinations;
	}

	RepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	Hashtable<String, ServerInternal> getAvailableServers() {
		return availableServers;
	}

	Hashtable<String, Properties> getAvailableServerCfgs() {
		return availableServerCfgs;
	}

	WeakHashMap<String, MessageServerInternal> getAvailableMessageServerInstances() {
		return availableMessageServerInstances;
	}

	public String toString() {
		// Produces, for example, "Tenant T1 D: 3, P:2 ,R1" for destination, factory and repository
		// counts.
		return new StringBuilder("Tenant ").append(tenant).append(" D: ").append(destinations.size()).append(", P:").append(factories.size()).append(" ,R").append(repositoryManager.size()).toString();
	}

}
