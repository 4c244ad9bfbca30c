/*
 * Represents one message server, found by host plus a service or a system ID, and caches the logon
 * groups and application servers it reports. The host-based constructor and setProperties check
 * the inputs with checkProperties, derive "sapms"+sid as the service when none is given, cut a
 * trailing "/H/" off the router string and keep the inputs in props. refresh then asks the native
 * LG layer for groups and servers, and for the sid if it is still unknown. The state field gates
 * the getters, and props backs equals, hashCode and matchesProperties.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoLogonGroup;
import com.sap.conn.jco.ms.MessageServerQueryException;
import com.sap.conn.rfc.driver.LG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class DefaultMessageServer implements MessageServerInternal {

	/**
	 * Keys for the props built by the host-based constructor; they differ from the
	 * "jco.message_server.*" keys that setProperties and matchesProperties read.
	 */
	private static final String mshostProp = "mshost"; //$NON-NLS-1$
	private static final String msservProp = "msserv"; //$NON-NLS-1$
	private static final String sysidProp = "sysid"; //$NON-NLS-1$
	private static final String saprouterProp = "saprouter"; //$NON-NLS-1$
	/**
	 * Set to the given name, or to the host by the host-based constructor; setProperties leaves it
	 * as it is.
	 */
	private String name;
	private String mshost;
	private String msserv;
	private String sid;
	private String saprouter;
	/**
	 * Null after the name-only constructor until setProperties assigns it.
	 */
	private Properties props;
	private List<JCoLogonGroup> logonGroups;
	private List<JCoApplicationServer> appServers;
	/**
	 * checkState lets getters run only while this is VALID; deleted() and updated() move it away
	 * from VALID.
	 */
	private MessageServerState state;

	/**
	 * Leaves host, service and props unset and state CHANGED, so every checked getter throws until
	 * setProperties succeeds.
	 */
	DefaultMessageServer(String name) {
		this.name = name;		
		state = MessageServerState.CHANGED;
	}

	DefaultMessageServer(String mshost, String msserv, String sysid, String saprouter, boolean refresh) throws JCoException {

		// Fails with code 101 when the host is null, or when both service and sysid are null.
		checkProperties(mshostProp, mshost, msservProp, msserv, sysidProp, sysid);

		// For example "/H/gw/H/" becomes "/H/gw", so the "/H/" that refresh inserts before the
		// host is not doubled.
		saprouter = stripSapRouterString(saprouter);
		
		this.name = mshost; 
		this.mshost = mshost;
		this.sid = sysid;
		// For example sysid "ABC" with no service gives "sapmsABC".
		this.msserv = msserv != null ? msserv : computeMsServFromSid(sysid);
		this.saprouter = saprouter;

		props = new Properties();
		props.put(mshostProp, mshost);
		// Only explicitly given values go into props; a computed service is not stored.
		if(msserv != null)
			props.put(msservProp, msserv);
		if(sysid != null)
			props.put(sysidProp, sysid);
		if(saprouter != null)
			props.put(saprouterProp, saprouter);

		// With refresh false the group and server lists stay null, yet the state still becomes
		// VALID.
		if(refresh) {
			refresh();
		}
		state = MessageServerState.VALID;
		
	}
	
	/**
	 * Reads the jco.message_server.* keys, checks them and refreshes before marking VALID; if
	 * refresh throws, the fields and props have already been replaced but the state is unchanged.
	 */
	public void setProperties(Properties p) throws JCoException {
		String mshost = p.getProperty("jco.message_server.host"); //$NON-NLS-1$
		String msserv = p.getProperty("jco.message_server.service"); //$NON-NLS-1$
		String sysid = p.getProperty("jco.message_server.system_id"); //$NON-NLS-1$

		checkProperties("jco.message_server.host", mshost, "jco.message_server.service", msserv, //$NON-NLS-1$ //$NON-NLS-2$
			"jco.message_server.system_id", sysid); //$NON-NLS-1$

		this.mshost = mshost;
		this.sid = sysid;
		this.msserv = msserv != null ? msserv : computeMsServFromSid(sysid);
		this.saprouter = stripSapRouterString(p.getProperty("jco.message_server.saprouter")); //$NON-NLS-1$
		// Keeps the caller's Properties object itself, so later changes to it affect
		// matchesProperties, equals and hashCode.
		props = p;
		refresh();
		state = MessageServerState.VALID;
	}
    
	protected static void checkProperties(String mshostPropName, String mshost, String msservPropName,
		String msserv, String sysidPropName, String sysid) throws JCoException {

		if (mshost == null) {
			throw new JCoException(101, "Mandatory property " + mshostPropName //$NON-NLS-1$
				+ " is missing"); //$NON-NLS-1$
		}
		if (msserv == null && sysid == null) {
			throw new JCoException(101, "Either " + msservPropName + " or " //$NON-NLS-1$ //$NON-NLS-2$
				  + sysidPropName + " must be specified"); //$NON-NLS-1$
		}
	}

	/**
	 * Compares four keys; a key that is missing from both sides counts as equal.
	 */
	@Override
	public boolean matchesProperties(Properties p) {
		return isPropertyValueEqual("jco.message_server.host", props, p) //$NON-NLS-1$
			&& isPropertyValueEqual("jco.message_server.service", props, p) //$NON-NLS-1$
			&& isPropertyValueEqual("jco.message_server.saprouter", props, p) //$NON-NLS-1$
			&& isPropertyValueEqual("jco.message_server.system_id", props, p); //$NON-NLS-1$
	}

	/**
	 * Tests whether the given <code>cached</code> and <code>actual</code>
	 * property objects have the same value for the given property name. This
	 * method returns <code>true</code> if <code>key</code> was not found in
	 * either <code>cached</code> or <code>actual</code> or if
	 * <code>cached.getProperty(key).equals(actual.getProperty(key))</code>
	 * 
	 * @param key
	 * @param cached
	 * @param actual
	 * @return <code>true</code> if <code>key</code> was not found in either
	 *         <code>cached</code> or <code>actual</code> or if
	 *         <code>cached.getProperty(key).equals(actual.getProperty(key))</code>
	 */
	private static boolean isPropertyValueEqual(String key, Properties cached, Properties actual) {
		String actualValue = actual.getProperty(key);
		String cachedValue = cached.getProperty(key);
		// `==` covers both values being null; a null cached value with a non-null actual value
		// gives false.
		if (cachedValue == actualValue || (cachedValue != null && cachedValue.equals(actualValue))) {
			return true;
		}
		return false;
	}

	protected static String computeMsServFromSid(String sid) {
		if (sid == null) {
			return null;
		}
		return new StringBuilder(5 + sid.length()).append("sapms").append(sid).toString(); //$NON-NLS-1$
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.conn.jco.rt.MessageServerInternal#getName()
	 */
	public String getName() {
		return name;
	}
   
	public String getHostName() {
		checkState();
		return mshost;
	}

	/**
	 * Derives the name from sid instead of returning msserv, so it can differ from getServicePort
	 * when a service was passed in; it is null while sid is unknown.
	 */
	public String getServiceName() {
		checkState();
		return computeMsServFromSid(sid);
	}

	public String getServicePort() {
		checkState();
		return msserv;
	}

	public String getSystemId() {
		checkState();
		return sid;
	}

	public String getSAPRouterString() {
		checkState();
		return saprouter;
	}

	public List<JCoLogonGroup> getLogonGroups() {
		checkState();
		return logonGroups;
	}

	/**
	 * Skips checkState and reads the cached list directly; a null lgName throws
	 * NullPointerException.
	 */
	public boolean containsLogonGroup(String lgName) {
		for (Iterator<JCoLogonGroup> iterator = logonGroups.iterator(); iterator.hasNext();) {
			if (lgName.equals(iterator.next().getName()))
				return true;
		}
		return false;
	}

	private void checkState() {
		if(state != MessageServerState.VALID) {
			// The message appends state.describe() directly after the server name.
			throw new JCoRuntimeException(182, "JCO_ERROR_MESSAGE_SERVER_DATA_INVALID", "Message server " + name + state.describe()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public List<JCoApplicationServer> getApplicationServers() {
		checkState();
		return appServers;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.MessageServerInternal#refresh()
	 */
	public final synchronized void refresh() throws MessageServerQueryException {
		String mshostWithSapRouter = saprouter == null ? mshost : new StringBuilder(saprouter.length() + 3 + mshost
			.length()).append(saprouter).append("/H/").append(mshost).toString(); //$NON-NLS-1$

		String[][][][] outer_result = new String[2][][][]; 
		int rc = LG.nativeLgApplSrvInfo_Host(mshostWithSapRouter, msserv, outer_result);
		if (rc != 0) {
			String errMsg = LG.createErrorMessage(rc, mshost, null);
			if(rc <  0)
				throw new MessageServerQueryException(errMsg);
			else
				throw new JCoRuntimeException(108, errMsg);
		}
		// The cached lists are replaced only after the query succeeds.
		logonGroups = getLGInformation(outer_result[0]);
		appServers = getASInformation(outer_result[1]);

		// getASInformation on the line above may already have set sid from a three-part asname,
		// and in that case this second native query is skipped.
		if (sid == null) {

			String[] SID_result = new String[1];
			rc = LG.nativeGetSID(mshostWithSapRouter, msserv, SID_result);
			
			if (rc != 0) {
				String errMsg = LG.createErrorMessage(rc, mshost, null);
				if(rc <  0)
					throw new MessageServerQueryException(errMsg);
				else
					throw new JCoRuntimeException(108, errMsg);
			}
			// A null or empty sid counts as failure, even though the call returned 0.
			if(SID_result[0] == null || SID_result[0].length() == 0) {
				throw new JCoRuntimeException(108, new StringBuilder(74 + mshost
					.length()).append("Request to message server on host ").append(mshost).append( //$NON-NLS-1$
					" succeeded but ").append(SID_result[0] == null ? "no" : "an empty").append(" SID was returned").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			sid = SID_result[0];
		}  
	}

	/**
	 * Builds one group per entry and takes its name from the row whose key is "group"; an entry
	 * without that row yields an unnamed group. Null or empty input gives an immutable empty list.
	 */
	protected List<JCoLogonGroup> getLGInformation(String[][][] lg_result) {
		if(lg_result == null || lg_result.length == 0)
			return Collections.emptyList();
		ArrayList<JCoLogonGroup> lgs = new ArrayList<JCoLogonGroup>(lg_result.length);
		for (String[][] entry : lg_result) {
			DefaultLogonGroup lg = new DefaultLogonGroup(this);
			for (String[] row : entry) {
				if("group".equals(row[0])) { //$NON-NLS-1$
					lg.setName(row[1]);
				}
			}
			lgs.add(lg);
		}
		return lgs;
	}
    
	/**
	 * Builds one server per entry from [key, value] rows. Unknown keys are ignored.
	 */
	protected List<JCoApplicationServer> getASInformation(String[][][] as_result) {

		if(as_result == null || as_result.length == 0)
			return Collections.emptyList();
		ArrayList<JCoApplicationServer> ass = new ArrayList<JCoApplicationServer>(as_result.length);
		for (String[][] entry : as_result) {
			// This flag stays true until an asname splits into three parts. After that, later
			// hostname and port rows no longer overwrite the short host name or the system number.
			// Rows that come before the asname row can still set them, and the asname then
			// overwrites them.
			boolean isSimpleAsName = true;
			DefaultApplicationServer as = new DefaultApplicationServer(this);
			for (String[] row : entry) {
				if("asname".equals(row[0])) { //$NON-NLS-1$
					as.setAppServerName(row[1]);
					// compute host name, sid and sysNr by splitting asname property into 3 parts.
					// e.g. asname="SS2122_ABC_34" will result in
					// host name =SS2122, sid=ABC and sysNr=34
					String[] tokens = splitAsName(row[1]);
					if (tokens.length == 3) {
						isSimpleAsName = false;
						// Only the first three-part asname seen supplies sid, and only when sid is
						// still unknown.
						if(sid == null)
							sid = tokens[1];
						as.setHostNameWithoutDomain(tokens[0]);
						as.setSystemNumber(tokens[2]);
					} else if (tokens.length == 1) {
						as.setHostNameWithoutDomain(tokens[0]);
					} else {
						as.setHostNameWithoutDomain(row[1]);
					}
				} else if ("hostname".equals(row[0]) || "hadrstr".equals(row[0])) { //$NON-NLS-1$ //$NON-NLS-2$
					as.setFullHostName(row[1]);
					if(isSimpleAsName)
						as.setHostNameWithoutDomain(extractHostNameFromFQDN(row[1]));
				} else if (isSimpleAsName && "port".equals(row[0])) { //$NON-NLS-1$
					as.setSystemNumber(extractSysNrFromPort(row[1]));
				} else if ("sapserv".equals(row[0])) { //$NON-NLS-1$
					as.setSapServices(row[1]);
				} else if ("snc".equals(row[0])) { //$NON-NLS-1$
					as.setSnc(row[1]);
				}
			}
			ass.add(as);
		}
		return ass;
	}

	/**
	 * Splits only when the length is over 7, '_' sits at len-7 and len-3, and the last two
	 * characters are digits. For example "h_ABC_01" (len 8) gives "h", "ABC" and "01"; the middle
	 * part is always three characters. Any other name is returned as a single token.
	 */
	private static String[] splitAsName(String asName) {
		if (asName == null)
			return JCoRuntime.EMPTY_STR_ARRAY;
		int len = asName.length();
		String[] tokens;
		if (len > 7 && asName.charAt(len - 7) == '_' && asName.charAt(len - 3) == '_'
			&& Character.isDigit(asName.charAt(len - 2)) && Character.isDigit(asName.charAt(len - 1))) {
			tokens = new String[3];
			tokens[0] = asName.substring(0, len - 7);
			tokens[1] = asName.substring(len - 6, len - 3);
			tokens[2] = asName.substring(len - 2);
		} else {
			tokens = new String[1];
			tokens[0] = asName;
		}
		return tokens;

	}

	/**
	 * Takes the last two characters when both are digits and the length is over 3. For example
	 * "3200" gives "00", and "320" gives null.
	 */
	private static String extractSysNrFromPort(String port) {
		if(port == null)
			return null;
		int len = port.length();
		if(len > 3) {
			char c1 = port.charAt(len-2);
			char c2 = port.charAt(len-1);
			if(Character.isDigit(c1) && Character.isDigit(c2))
				return new StringBuilder(2).append(c1).append(c2).toString();
		} 
		return null;
	}

	/**
	 * A name that starts with a digit is treated as an IP address and returned whole. Otherwise
	 * the name is cut at the first dot, so "app1.corp.local" gives "app1"; a leading dot (index 0)
	 * leaves the name unchanged.
	 */
	private static String extractHostNameFromFQDN(String fullHostName) {
		if(fullHostName == null || fullHostName.length() == 0)
			return null;
		if(!Character.isDigit(fullHostName.charAt(0))) { //check if host name is IP address or real name
			int idx = fullHostName.indexOf('.');
			if(idx > 0) 
				return fullHostName.substring(0, idx);
		}
		return fullHostName;
				
	}
	
	/**
	 * Returns null for an empty string and removes only one trailing "/H/".
	 */
	private static String stripSapRouterString(String saprouter) {
		if (saprouter == null)
			return null;
		int len = saprouter.length();
		if (len == 0)
			return null;
		if (saprouter.endsWith("/H/")) //$NON-NLS-1$
			return saprouter.substring(0, len - 3);
		return saprouter;
	}

	/**
	 * Queries the servers of one logon group live, on every call; the cached appServers list is
	 * left untouched.
	 */
	public List<JCoApplicationServer> getApplicationServerForLgGroup(String lgName) throws MessageServerQueryException {
		checkState();
		String mshostWithSapRouter = saprouter == null ? mshost : new StringBuilder(saprouter.length() + 3 + mshost
			.length()).append(saprouter).append("/H/").append(mshost).toString(); //$NON-NLS-1$
		
		String[][][][] outer_result = new String[1][][][]; 
		int rc = LG.nativeGetAsForLG(mshostWithSapRouter, msserv, lgName, outer_result);
		if (rc != 0) {
			// The codes -6, -9 and -14 do not throw. They are only traced at level 2, and parsing
			// continues with whatever outer_result[0] holds (null gives an empty list).
			if (rc != -6 && rc != -9 && rc != -14) { 
				String errMsg = LG.createErrorMessage(rc, mshost, lgName);
				if(rc < 0)
					throw new MessageServerQueryException(errMsg);
				else
					throw new JCoRuntimeException(108, errMsg);
			}
			if(Trace.isOn(2)) {
				String errMsg = LG.createErrorMessage(rc, mshost, lgName);
				Trace.fireTrace(2, new StringBuilder(errMsg.length() + 9).append("[JCoAPI] ").append(errMsg).toString()); //$NON-NLS-1$
			}
		}
		List<JCoApplicationServer> applicationServers = getASInformation(outer_result[0]);
		// Level 16 tracing logs the full result list.
		if(Trace.isOn(16)) {
			Trace.fireTrace(16, new StringBuilder(250)
			.append("[JCoAPI] Queried application servers from ") //$NON-NLS-1$
			.append(mshost).append(" for logon group \"").append(lgName).append("\": ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.append(applicationServers).toString());
		}
		return applicationServers;
	}

	public void deleted() {
		state = MessageServerState.DELETED;
	}

	public void updated() {
		state = MessageServerState.CHANGED;
	}

	public void valid() {
		state = MessageServerState.VALID;
	}
	
	/**
	 * Hashes only props, so servers that differ only in state share a hash; equals also requires
	 * equal state.
	 */
	public int hashCode() {
		return props.hashCode();
	}
	
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof DefaultMessageServer) {
			DefaultMessageServer ms = (DefaultMessageServer)obj;
			return props.equals(ms.props) && state.equals(ms.state);
		}
		return false;
	}
	
	public String toString() {
		return "name: " + name + ", state: " + state + ", props: " + props.toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
