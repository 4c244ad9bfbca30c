/*
 * Runs a registered CPIC server in one of two modes: type "R" keeps one gateway entry under the
 * empty-string key, and type "B" queries a message server and keeps one GatewayEntry per
 * application-server host. updateRunning validates and stores the properties, picks the mode and
 * creates the message server before initializeServer fills the gateway map. adjustConnectionCount
 * is the periodic step: it refreshes "B" gateways at most once per update interval, adjusts each
 * entry, drops removable ones and derives the server state. A broken "B" host moves to
 * unallowedGateways until check_unallowed_interval passes; both maps are locked on themselves and
 * the message server on messageServerMutex.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.MessageServerQueryException;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class CPICServer extends AbstractServer
{
	/**
	 * Set by updateRunning from the first character of jco.server.type, 'R' when the property is
	 * absent; initializeServer only handles 'R' and 'B' and traces anything else as critical.
	 */
	private char server_type;
	/**
	 * -255 means no usable jco.server.max_startup_delay value; updateMaxStartupDelay replaces only
	 * this value with the Middleware default.
	 */
	private int maxStartupDelay = -255;
	/**
	 * Keyed by target host for type "B" and by the empty string for the single type "R" gateway;
	 * every access in this class synchronizes on the map itself.
	 */
	private final HashMap<String, GatewayEntry> gateways = new HashMap<String, GatewayEntry>(10);
	/**
	 * Time in milliseconds of the last updateLBGateways attempt, successful or not; 0 makes the
	 * next call refresh immediately.
	 */
	private long timeLastCheckGateways;
	/**
	 * Hosts removed by deleteGateway, mapped to the time of their failure; updateLBGateways does
	 * not re-add them until check_unallowed_interval has elapsed.
	 */
	private final HashMap<String, Long/*time last fail*/> unallowedGateways = new HashMap<String, Long>(0);
	/**
	 * Used when jco.server.update_interval is absent, or was removed by checkLBProperties because
	 * it was not a positive number.
	 */
	private static final String DEFAULT_MESSAGE_SERVER_INTERVAL = "300000";
	private static final String DEFAULT_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL = "3600000";
	/**
	 * Only used for type "B"; replaced in updateRunning whenever one of its connection properties
	 * changes.
	 */
	private MessageServerInternal messageServer;
	private final Object messageServerMutex = new Object();

	protected CPICServer(Properties serverProperties, IServerManager serverManager) throws JCoException
	{
		super(serverManager);
		super.update(serverProperties);
	}

	public final void updateRunning(Properties serverProperties) throws JCoException
	{
		super.updateRunning(serverProperties);
		Properties oldProps = null;
		if (serverProperties != null) {
			checkProperties(serverProperties);
			// The clone keeps later changes to the caller's object out of the running server, and
			// the current group_key is carried over into it.
			Properties temp_prop = (Properties)serverProperties.clone();
			if (getProperties() != null) {
				temp_prop.setProperty("jco.server.group_key", getProperty("jco.server.group_key"));
			}
			// oldProps stays null when no new properties were passed, so the message server below
			// is then only created if there is none yet.
			oldProps = properties;
			properties = temp_prop;
		}

		String value = getProperty("jco.server.type");
		if ("B".equals(value)) {
			String mshost = getProperty("jco.server.mshost");
			String sysid = getProperty("jco.server.system_id");
			String msserv = getProperty("jco.server.msserv");
			String saprouter = getProperty("jco.server.saprouter");

			synchronized (messageServerMutex) {
				// A new message server instance is created on first use or when mshost, system_id,
				// msserv or saprouter differ from the properties that were in effect before this
				// call.
				if (messageServer == null
						|| ((oldProps != null) && !mshost.equals(oldProps.getProperty("jco.server.mshost")))
						|| ((sysid != null) && (oldProps != null) && !sysid.equals(oldProps.getProperty("jco.server.system_id")))
						|| ((msserv != null) && (oldProps != null) && !msserv.equals(oldProps.getProperty("jco.server.msserv")))
						|| ((saprouter != null) && (oldProps != null) && !saprouter.equals(oldProps.getProperty("jco.server.saprouter")))) {
					messageServer = StandaloneMessageServerFactory.get().getNewMessageServerInstance(mshost, msserv, sysid, saprouter);
				}
			}
			// The logon group is only checked against the message server for the trace; an unknown
			// group does not stop the update.
			if (Trace.isOn(2)) {
				String group = getProperty("jco.server.group");
				if (group != null && !messageServer.containsLogonGroup(group)) {
					Trace.fireTrace(2, new StringBuilder(120).
							append("[JCoAPI] Provided server logon group \"").
							append(group).
							append("\" is unknown to the specified message server instance").
							toString());
				}
			}
		}
		else {
			// Any value other than "B" falls through to this branch and is treated as "R"; only a
			// value that is not exactly "R" is traced.
			if (!"R".equals(value) && Trace.isOn(2)) {
				Trace.fireTrace(2, value == null
						? "[JCoAPI] Default server type \"R\" will be used because none was provided"
								: new StringBuilder(100).append("[JCoAPI] Provided server type \"").
								append(value).
								append("\" is invalid. Allowed values for CPIC servers are only \"B\" and \"R\".").
								toString());
			}
		}
		// Only the first character is kept, e.g. "B" gives 'B', and a missing value gives 'R'.
		server_type = value != null ? value.charAt(0) : 'R';

		value = getProperty("jco.server.max_startup_delay");
		if (value != null) {
			try {
				maxStartupDelay = Integer.parseInt(value);
			}
			catch (Exception ex) {
				// A non-integer value is traced and reset to the -255 sentinel, so
				// updateMaxStartupDelay later applies the Middleware default.
				if (Trace.isOn(2, true)) {
					Trace.fireTrace(2, "[JCoAPI] JCoServer.updateRunning(): Value of property "
							+ "jco.server.max_startup_delay" + " is not an integer: '" + value + "'");
				}
				maxStartupDelay = -255;
			}
		}

		// Gateways are only (re)built when new properties were supplied.
		if (serverProperties != null) {
			initializeServer();
		}
	}

	/**
	 * Sums GatewayEntry.size() over all gateways while holding the gateways lock.
	 */
	protected int getCurrentConnectionCount()
	{
		int connectionCount = 0;
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				connectionCount += (iterator.next().getValue()).size();
			}
		}
		return connectionCount;
	}
	
	protected int getCurrentConnectionCountStateless()
	{
		int connectionCount = 0;
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				connectionCount += (iterator.next().getValue()).sizeStatelessOnly();
			}
		}
		return connectionCount;
	}

	public char getServerType()
	{
		return server_type;
	}

	/**
	 * A connection is taken out of at most one entry: the loop stops at the first entry whose
	 * remove reports success.
	 */
	public void removeConnection(AbstractServerConnection conn)
	{
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, GatewayEntry> entry = iterator.next();

				if ((entry.getValue()).remove(conn)) {
					break;
				}
			}
		}
	}

	/**
	 * Each gateway entry is destroyed before the map is emptied, so no entry survives into the
	 * next start.
	 */
	public void destroy()
	{
		super.destroy();
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, GatewayEntry> entry = iterator.next();
				(entry.getValue()).destroy();
			}
			gateways.clear();
			// the next start asks the message server for the gateways again
			timeLastCheckGateways = 0;
		}
	}

	/**
	 * Unlike updateRunning, a missing jco.server.type is rejected here; progid must be non-blank,
	 * max_startup_delay a non-negative integer, and snc_qop within 1..9 when snc_mode is "1", e.g.
	 * snc_qop "10" fails the range check.
	 */
	protected void checkProperties(Properties serverProperties) throws JCoException
	{
		super.checkProperties(serverProperties);
		String value = serverProperties.getProperty("jco.server.type");
		if ("B".equals(value)) {
			checkLBProperties(serverProperties, value);
		}
		else if ("R".equals(value)) {
			checkSingleGatewayProperties(serverProperties);
		}
		else {
			throw new JCoException(101, "Wrong server type: " + value);
		}

		value = serverProperties.getProperty("jco.server.progid");
		if ((value == null) || (value.trim().length() == 0)) {
			throw new JCoException(101, "jco.server.progid" + " is "
					+ (value == null ? "<null>" : "<empty>"));
		}

		value = serverProperties.getProperty("jco.server.max_startup_delay");
		if (value != null) {
			try {
				int maxDelay = Integer.parseInt(value);
				// A negative value is rethrown as NumberFormatException so that, e.g., "-5" gets
				// the same error as a non-numeric value.
				if (maxDelay < 0)
					throw new NumberFormatException("Negative maximum startup delay is not allowed");
			}
			catch (NumberFormatException nfe) {
				throw new JCoException(101, "Maximum startup delay ("
						+ "jco.server.max_startup_delay" + ") is not a number [" + value + ']');
			}
		}

		value = serverProperties.getProperty("jco.server.snc_mode");
		if ("1".equals(value)) {
			value = serverProperties.getProperty("jco.server.snc_qop");
			if (value != null) {
				int qop = 0;
				try {
					qop = Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
					throw new JCoException(101, "jco.server.snc_qop"
							+ " is not a number [" + value + "]");

				}
				if (qop < 1 || qop > 9) {
					throw new JCoException(101, "jco.server.snc_qop"
							+ " = " + qop + " is not in the valid range [1..9]");
				}
			}
		}
	}

	/**
	 * Requires a non-blank mshost and at least one of msserv or system_id; an invalid
	 * update_interval is removed from the given Properties object, so the clone taken in
	 * updateRunning lacks it and updateLBGateways uses the 300000 ms default.
	 */
	private static void checkLBProperties(Properties serverProperties, String gwhost_value) throws JCoException
	{
		String mshost_value = serverProperties.getProperty("jco.server.mshost");
		if ((mshost_value == null) || (mshost_value.trim().length() == 0)) {
			throw new JCoException(101, "jco.server.gwhost is "
					+ (gwhost_value == null ? "<null>" : "<empty>") + " and " + "jco.server.mshost"
					+ " is " + (mshost_value == null ? "<null>" : "<empty>"));
		}
		String msserv = serverProperties.getProperty("jco.server.msserv");
		if ((msserv == null) || (msserv.trim().length() <= 0)) { // msserv property not defined -> system_id MUST (!) be defined
			String sysid = serverProperties.getProperty("jco.server.system_id");
			if ((sysid == null) || (sysid.trim().length() == 0)) {
				throw new JCoException(101, "jco.server.msserv" + " is "
						+ (msserv == null ? "<null>" : "<empty>") + " and " + "jco.server.system_id" + " is "
						+ (sysid == null ? "<null>" : "<empty>"));
			}
		}
		String update_interval = serverProperties.getProperty("jco.server.update_interval");
		if ((update_interval != null)) {
			try {
				// Values such as "0" or "-3" are dropped rather than rejected.
				if(Long.parseLong(update_interval) <= 0L) {
					serverProperties.remove("jco.server.update_interval");
					if(Trace.isOn(2)) {
						Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] Provided ").
								append("jco.server.update_interval")
								.append(' ').append(update_interval)
								.append(" is negative; default value is used instead")
								.toString());
					}	
				}
			}
			catch (NumberFormatException nfe) {
				serverProperties.remove("jco.server.update_interval");
				if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] Provided ").
							append("jco.server.update_interval")
							.append(' ').append(update_interval)
							.append(" is not a number; default value is used instead")
							.toString(), nfe);
				}	
			}
		}
	}

	/**
	 * A single-gateway server needs both gwserv and gwhost to be non-blank.
	 */
	private static void checkSingleGatewayProperties(Properties serverProperties) throws JCoException
	{
		String value = serverProperties.getProperty("jco.server.gwserv");
		if ((value == null) || (value.trim().length() == 0)) {
			throw new JCoException(101, "jco.server.gwserv" + " is "
					+ (value == null ? "<null>" : "<empty>"));
		}

		value = serverProperties.getProperty("jco.server.gwhost");
		if ((value == null) || (value.trim().length() == 0)) {
			throw new JCoException(101, "jco.server.gwhost is "
					+ (value == null ? "<null>" : "<empty>"));
		}
	}

	/**
	 * Appends problems to error, prefixing ", " when it already has text; returns 0 when there are
	 * no gateways, otherwise the configured count, which is reported when outside 1..100.
	 */
	protected int checkConnectionCount(StringBuilder error)
	{
		int connectionCount = 0;

		if (gateways.isEmpty()) {
			if (error.length() > 0) {
				error.append(", ");
			}
			error.append("no successful connection to any gateway could be established");
		}
		else {
			connectionCount = getConnectionCount();
			if (connectionCount < 1 || connectionCount > 100) {
				if (error.length() > 0) {
					error.append(", ");
				}
				error.append("connection count [").append(connectionCount).append(
						"] is invalid (allowed range is [1..100])");
			}
		}
		return connectionCount;
	}

	/**
	 * Each existing gateway entry receives the new count after the superclass stores it.
	 */
	public void setConnectionCount(int count)
	{
		super.setConnectionCount(count);
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, GatewayEntry> entry = iterator.next();
				(entry.getValue()).setConnectionCount(count);
			}
		}
	}

	/**
	 * Does nothing but finish the stop when the server is STOPPING; otherwise it refreshes "B"
	 * gateways, lets each entry adjust its connections, removes entries that report canBeRemoved
	 * and remembers whether any remaining entry is broken, then derives the state and adjusts
	 * workers.
	 */
	void adjustConnectionCount() throws JCoException
	{
		if (getState() == JCoServerState.STOPPING) {
			releaseAndSetToStopped();
			return;
		}

		if (server_type == 'B') {
			updateLBGateways();
		}

		boolean gatewayBroken = false;
		boolean gatewaysIsEmpty;
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, GatewayEntry> eEntry = iterator.next();
				GatewayEntry entry = eEntry.getValue();
				entry.adjustConnectionCount();
				if (entry.canBeRemoved()) {
					iterator.remove();
					continue;
				}
				if (entry.isBroken()) {
					gatewayBroken = true;
				}
			}
			gatewaysIsEmpty = gateways.isEmpty();
		}

		// The state is read again because it may have changed while the gateways were adjusted;
		// setNonStoppingState checks it a third time under stateMutex.
		JCoServerState currentState = getState();
		if (currentState != JCoServerState.STOPPING && currentState != JCoServerState.STOPPED) {
			if (!gatewayBroken) {
				if (server_type == 'B') {
					synchronized (unallowedGateways) {
						// While hosts are still in unallowedGateways a "B" server keeps its
						// current state, e.g. HA_BROKEN after an earlier gateway failure, even
						// though no remaining entry is broken.
						if (unallowedGateways.isEmpty()) {
							currentState = JCoServerState.ALIVE;
						}
					}
				}
				else {
					currentState = JCoServerState.ALIVE;
				}
			}
			else {
				// A broken "B" server is DEAD when no gateways remain and HA_BROKEN otherwise; a
				// broken "R" server has only one gateway and becomes DEAD.
				if (server_type == 'B') {
					currentState = getBrokenState(gatewaysIsEmpty);
				}
				else {
					currentState = JCoServerState.DEAD;
				}
			}

			if (Trace.isOn(2) && currentState == JCoServerState.ALIVE) {
				if (getState() == JCoServerState.DEAD) {
					Trace.fireTrace(2, "[JCoAPI] Server is up and running after more than one failed startup attempt");
				}
				else if (getState() == JCoServerState.HA_BROKEN) {
					Trace
							.fireTrace(
									2,
									"[JCoAPI] Server is up and running after more than one failed startup attempt or a failed gateway registration");
				}

			}

			setNonStoppingState(currentState);
		}

		// Workers are adjusted even when the server was already STOPPED.
		adjustWorkers();
	}

	/**
	 * For "R" the single entry is added only once, keyed by the empty string; for "B" the refresh
	 * is still bound by the update interval, which a zero timeLastCheckGateways passes.
	 */
	protected void initializeServer()
	{
		if (server_type == 'R') {
			synchronized (gateways) {
				if (!gateways.containsKey("")) {
					GatewayEntry entryToAdd = new GatewayEntry(this);
					entryToAdd.setConnectionCount(getConnectionCount());
					gateways.put("", entryToAdd);
				}
			}
		}
		else {
			if (server_type == 'B') {
				updateLBGateways();
			}
			else {
				Trace.fireTraceCritical("[JCoAPI] Invalid server type: '" + server_type + '\'', true);
			}
		}
	}

	private void updateLBGateways()
	{
		long currentTime = System.currentTimeMillis();
		// Skips the refresh while less than update_interval has passed since lastCheck. E.g.
		// with the default of 300000, lastCheck=1000 and now=200000, the refresh is skipped.
		if (currentTime - timeLastCheckGateways < Long.parseLong(getProperties().getProperty("jco.server.update_interval",
				DEFAULT_MESSAGE_SERVER_INTERVAL))) {
			if (Trace.isOn(32)) {
				Trace.fireTrace(32, "[JCoAPI] Interval for updating gateways has not been reached yet");
			}
			return;
		}
		if (Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] Updating gateways now");
		}

		// Collects every host reported in this refresh; gateways and unallowed hosts missing from
		// it are handled after the loop.
		HashSet<String> currentASHosts = new HashSet<String>(10);
		String logonGroup = getProperties().getProperty("jco.server.group", null);

		try {
			List<JCoApplicationServer> appServers;
			// Without a logon group the message server is refreshed and all application servers
			// are used; with a group only that group's servers are requested.
			if (logonGroup == null) {
				if (Trace.isOn(4)) {
					Trace.fireTrace(4, "[JCoAPI] Updating gateways for HA setup without logon group");
				}
				synchronized (messageServerMutex) {
					messageServer.refresh();
					appServers = messageServer.getApplicationServers();
				}
			}
			else {
				if (Trace.isOn(4)) {
					Trace.fireTrace(4, new StringBuilder(100).
							append("[JCoAPI] Updating gateways for HA setup with logon group \"").
							append(logonGroup).
							append('"').
							toString());
				}
				synchronized (messageServerMutex) {
					appServers = messageServer.getApplicationServerForLgGroup(logonGroup);
				}
			}

			for (Iterator<JCoApplicationServer> iterator = appServers.iterator(); iterator.hasNext();) {

				JCoApplicationServer appServer = iterator.next();
				String targetHost = appServer.getTargetHost();
				// A server without a target host is skipped and not recorded in currentASHosts, so
				// an existing entry for it loses its connections below.
				if (targetHost == null) {
					if (Trace.isOn(2)) {
						Trace.fireTrace(2,
								new StringBuilder(350).append("[JCoAPI] Message server did not provide a valid target host. ").
									append("Check whether the instance server name follows the pattern xxx_SID_NR for ").
									append(appServer).toString()
                                );
					}
					continue;
				}

				currentASHosts.add(targetHost);
				synchronized (gateways) {
					// unallowedGateways is locked inside the gateways lock here; no other method
					// in this class takes the two locks nested.
					if (!gateways.containsKey(targetHost)) {
						synchronized (unallowedGateways) {
							if (!unallowedGateways.containsKey(targetHost)) {
								addGatewayEntry(appServer, targetHost);
							}
							else {
								// A failed host is re-added once its failure time plus the check
								// interval has passed, e.g. failed at 1000 with the default
								// 3600000, it returns on the first refresh at or after 3601000.
								if (unallowedGateways.get(targetHost).longValue()
									+ Long.parseLong(getProperties().getProperty("jco.server.check_unallowed_interval",
											DEFAULT_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL)) <= currentTime) {
									if (Trace.isOn(4)) {
										Trace.fireTrace(4, new StringBuilder(120).
												append("[JCoAPI] Failing gateway ").
												append(targetHost).
												append(" is re-added for attempting server registrations again").
												toString());
									}
									addGatewayEntry(appServer, targetHost);
									unallowedGateways.remove(targetHost);
								}
							}
						}
					}
				}
			}

			// Hosts no longer reported are not removed here; their count is set to 0, and
			// adjustConnectionCount removes an entry once canBeRemoved reports true.
			synchronized (gateways) {
				for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, GatewayEntry> entry = iterator.next();
					if (!currentASHosts.contains(entry.getKey())) {
						(entry.getValue()).setConnectionCount(0);
					}
				}
			}
			// Failure records for hosts the message server no longer reports are dropped.
			synchronized (unallowedGateways) {
				for (Iterator<Map.Entry<String, Long>> iterator = unallowedGateways.entrySet().iterator(); iterator.hasNext();) {
					if (!currentASHosts.contains((iterator.next()).getKey())) {
						iterator.remove();
					}
				}
			}
		}
		catch (MessageServerQueryException msqe) {
			// A failed query is only traced; the existing gateway entries stay as they are.
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoAPI] Message server query data could not be refreshed", msqe);
			}
		}
		finally {
			// The time is recorded even after a failed query, so the next attempt waits a full
			// interval.
			timeLastCheckGateways = currentTime;
		}
	}

	/**
	 * With snc_mode "0" (also the default) the plain gateway service port is used, otherwise the
	 * SNC port; without a port no entry is added, and a new entry starts with the server's current
	 * connection count.
	 */
	private void addGatewayEntry(JCoApplicationServer appServer, String targetHost)
	{
		String servicePort = "0".equals(getProperties()
				.getProperty("jco.server.snc_mode", "0")) ? appServer
				.getGatewayServicePort() : ((DefaultApplicationServer)appServer).getGatewaySncServicePortWithoutCheck();
		if (servicePort == null) {
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, new StringBuilder(350).append(
						"[JCoAPI] Message server did not provide a valid service port. ").append(
						"Check whether the instance server name follows the pattern xxx_SID_NR for ").append(appServer).toString());
			}
			return;
		}
		GatewayEntry entryToAdd = new GatewayEntry(this, targetHost, servicePort);
		entryToAdd.setConnectionCount(getConnectionCount());
		synchronized (gateways) {
			gateways.put(targetHost, entryToAdd);
		}
	}

	protected void deleteGateway(AbstractServerConnection conn)
	{
		// The failed gateway is found through the connection's partner host.
		String hostToDelete = conn.attributes.getPartnerHost();
		GatewayEntry ge = null;
		boolean gatewaysIsEmpty;

		synchronized (gateways) {
			ge = gateways.remove(hostToDelete);
			gatewaysIsEmpty = gateways.isEmpty();
			if (ge != null)
				ge.destroy();
		}

		synchronized (unallowedGateways) {
			// The host is recorded as unallowed even when no entry was registered for it.
			unallowedGateways.put(hostToDelete, System.currentTimeMillis());
		}

		setNonStoppingState(getBrokenState(gatewaysIsEmpty));
	}

	private JCoServerState getBrokenState(boolean gatewaysIsEmpty)
	{
		// DEAD when no gateways remain, otherwise HA_BROKEN; the trace marks the step from DEAD to
		// partially running.
		JCoServerState currentState = gatewaysIsEmpty ? JCoServerState.DEAD : JCoServerState.HA_BROKEN;
		if (Trace.isOn(2) && currentState == JCoServerState.HA_BROKEN
				&& getState() == JCoServerState.DEAD) {
			Trace.fireTrace(2,
					"[JCoAPI] Server is partially up and running but not all gateways are reachable");
		}
		return currentState;
	}

	private void setNonStoppingState(JCoServerState currentState)
	{
		// Checking and setting under stateMutex keeps a concurrent stop from being overwritten by
		// a computed state.
		synchronized (stateMutex) {
			if (getState() != JCoServerState.STOPPING && getState() != JCoServerState.STOPPED) {
				setState(currentState);
			}
		}
	}

	/**
	 * Adds up the registered connection counts of every gateway; the first RfcException aborts the
	 * sum and is rethrown with its error group code, return code name and message.
	 */
	public int getNumServerConnections() throws JCoException
	{
		int numConnections = 0;
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, GatewayEntry> entry = iterator.next();
				try {
					numConnections += RfcTypeRegisterCpic.getNumServerConnections((entry.getValue())
							.getRegisterInfo());
				}
				catch (RfcException re) {
					throw new JCoException(re.getErrorGroup().getCode(), re.getRc().name(), re.getMessage());
				}
			}
		}
		return numConnections;
	}

	public void getMonitoredData(final List<MonitoredConnectionData> monitoredData)
	{
		ArrayList<CPICServerConnection> conns;
		synchronized (gateways) {
			// Connection lists are copied under the lock, and monitored data is collected outside
			// it so the per-connection calls do not hold the gateways lock.
			conns = new ArrayList<CPICServerConnection>(gateways.size() * getConnectionCount());
			for (Iterator<Map.Entry<String, GatewayEntry>> i = gateways.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, GatewayEntry> me = i.next();
				conns.addAll(me.getValue().getConnectionsCopy());
			}
		}
		for (Iterator<CPICServerConnection> i = conns.iterator(); i.hasNext();) {
			CPICServerConnection conn = i.next();
			monitoredData.add(conn.getMonitoredData());
		}
	}

	protected AbstractServerWorker createServerWorkerInstance()
	{
		return new CPICServerWorker(this);
	}

	public void setThroughput(JCoThroughput aThroughput)
	{
		super.setThroughput(aThroughput);
		// Each existing gateway entry receives the server's throughput field after the superclass
		// call.
		synchronized (gateways) {
			for (Iterator<Map.Entry<String, GatewayEntry>> iterator = gateways.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, GatewayEntry> entry = iterator.next();
				(entry.getValue()).setThroughput(throughput);
			}
		}
	}

	public void handleBrokenConnection(AbstractServerConnection conn)
	{
		// An "R" server has a single gateway, so a broken connection stops the whole server unless
		// it is already stopping; a "B" server only drops the affected gateway.
		if (server_type == 'R') {
			synchronized (getRequestQueue()) {
				if (getState() != JCoServerState.STOPPING && getState() != JCoServerState.STOPPED) {
					stop();
				}
			}
		}
		else {
			deleteGateway(conn);
		}
	}

	final int getMaxStartupDelay()
	{
		return maxStartupDelay;
	}

	final void updateMaxStartupDelay()
	{
		// Only the -255 sentinel is replaced, so an explicit jco.server.max_startup_delay value
		// wins over the Middleware default.
		if (maxStartupDelay == -255) {
			maxStartupDelay = Middleware.getMaxStartupDelay();
		}
	}

	public void setSSLServerContext(SSLContext sslServerContext) {
		//no-Op
	}
	
	public final String getGatewayHost() {
		return getProperty("jco.server.gwhost");
	}
	
	public final String getGatewayService() {
		return getProperty("jco.server.gwserv");
	}
	
	public final String getMessageServerHost() {
		return getProperty("jco.server.mshost");
	}
	
	public final String getMessageServerService() {
		return getProperty("jco.server.msserv");
	}
	
	public final String getSystemId() {
		return getProperty("jco.server.system_id");
	}
	
	public final String getGroup() {
		return getProperty("jco.server.group");
	}

	public final String getUpdateInterval() {
		return getProperty("jco.server.update_interval");
	}
	
	public final String getMySncName() {
		return getProperty("jco.server.snc_myname");
	}
	
	public final String getProgramID() {
		return getProperty("jco.server.progid");
	}
	
	public final String getSAPRouterString()
    {
        return getProperty("jco.server.saprouter");
    }

    /**
     * Returns the SNC lib file name used for this server. If null than it was
     * not explicitly set and the default value is used.
     * 
     * @return SNC lib file name, or null if not explicitly set.
     */
    @Deprecated
    public final String getSncLibrary()
    {
        return getProperty("jco.server.snc_lib");
    }

    /**
     * Checks whether SNC is enabled for this server.
     * 
     * @return boolean true if SNC is enabled.
     */
    public final boolean getSncMode()
    {
        // Any value other than "0" counts as enabled; an absent property counts as "0".
        return !getProperties().getProperty("jco.server.snc_mode", "0").equals("0");
    }

    /**
     * Returns the quality of protection used by this server.
     * 
     * @return -1 if not explicitly set otherwise the explicit set value.
     */
    public final int getSncQOP()
    {
        // The raw property is parsed; checkProperties only validates it when snc_mode is "1".
        return Integer.parseInt(getProperties().getProperty("jco.server.snc_qop", "-1"));
    }
    
    public int getWebSocketPort() {
		//no-Op
		return -1;
	}
}
