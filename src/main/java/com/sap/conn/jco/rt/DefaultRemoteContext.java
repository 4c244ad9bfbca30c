/*
 * Holds what is known about the remote side of a call: client, user, language, server instance,
 * destination, installation number, failure time stamp and a parsed call stack. scanCallStack
 * fills user, client, language and the stack from semicolon-separated groups of comma-separated
 * key=value tokens, and scanClassExceptionInfo fills the time stamp string and the installation
 * number. Two getters derive values on first use and cache them: a Date parsed from the
 * 14-character time stamp, and the address resolved from the server instance. The setter and the
 * scanner clear those caches when their source changes, and toString prints the fields followed by
 * the call stack.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRemoteContext;
import com.sap.conn.jco.util.Language;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Implementation of interface JCoRemoteContext.
 */
public final class DefaultRemoteContext implements JCoRemoteContext
{
	/**
	 * Maps a one-letter call-stack entry type to its description; rfcCsIdDescription returns ""
	 * for any other letter, and scanCallStack uses that empty result to reject a group's first
	 * key.
	 */
	private static HashMap<Character,String> rfcCsIdMap = new HashMap<Character,String>();
	static{
		rfcCsIdMap.put('S', "Subroutine");
		rfcCsIdMap.put('F', "Form");
		rfcCsIdMap.put('M', "Method");
		rfcCsIdMap.put('E', "Event");
		rfcCsIdMap.put('D', "Module");
		rfcCsIdMap.put('C', "C-Call");
		rfcCsIdMap.put('U', "Function");
	}
	private String client = null;
	private String destination = null;
	private String installationNumber = null;
	private String language = null;
	private  String serverInstance = null;
	private String serverIpAddress = null;
	private String user = null;
	private String failureTimeStampAsString = null;
	/**
	 * Cached parse of failureTimeStampAsString; scanClassExceptionInfo sets it back to null
	 * whenever it stores a new string.
	 */
	private Date failureTimeStamp = null;
	/**
	 * Null until scanCallStack runs; callStackToString and isCallStackEmpty treat null as having
	 * no stack.
	 */
	private Stack stack = null;

	public String getClient() {
		return client;
	}
	public String getDestination() {
		return destination;
	}
	public Date getFailureTimeStamp() {
		// Parses only when nothing is cached and the string has exactly 14 characters, read as
		// four digits of year followed by two digits each of month, day, hour, minute and second,
		// in the default time zone; a month of "12" becomes Calendar month 11. Any other length
		// returns null.
		if(failureTimeStamp == null && failureTimeStampAsString != null
			&& failureTimeStampAsString.length() == 14) {
			Calendar cal = Calendar.getInstance();
			// Clearing first leaves milliseconds at zero; otherwise the current time's
			// milliseconds would remain in the result.
			cal.clear();
			try {
				// Calendar months are zero-based
				cal.set(
					Integer.parseInt(failureTimeStampAsString.substring(0, 4)),
					Integer.parseInt(failureTimeStampAsString.substring(4, 6)) - 1,
					Integer.parseInt(failureTimeStampAsString.substring(6, 8)),
					Integer.parseInt(failureTimeStampAsString.substring(8, 10)),
					Integer.parseInt(failureTimeStampAsString.substring(10, 12)),
					Integer.parseInt(failureTimeStampAsString.substring(12, 14)));
				failureTimeStamp = cal.getTime();
			} catch (NumberFormatException ex) {
				// A non-numeric slice leaves the cache null, so the parse is tried again on every
				// call.
				failureTimeStamp = null;
			}
		}
		return failureTimeStamp;
	}
	public String getFailureTimeStampAsString() {
		return failureTimeStampAsString;
	}
	public String getInstallationNumber() {
		return installationNumber;
	}
	public String getLanguage() {
		return language;
	}
	public String getServerInstance() {
		return serverInstance;
	}
	public String getServerIpAddress() {
		// Resolved at most once per server instance; setServerInstance clears the cache when the
		// instance changes.
		if(serverIpAddress == null && serverInstance != null) {
			try {
				serverIpAddress = InetAddress.getByName(serverInstance).getHostAddress();
			} catch (Throwable ex) {
				// On any failure the exception text is cached and returned in place of an address,
				// so later calls return that text without another lookup.
				serverIpAddress = ex.toString();
			}
		}
		return serverIpAddress;
	}
	public String getUser() {
		return user;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public void setServerInstance(String serverInstance) {
		if(serverInstance == null) {
			this.serverInstance = null;
			serverIpAddress = null;
		} else {
			// Setting the same instance again keeps the cached address and avoids a new lookup.
			if(serverInstance.equals(this.serverInstance)) {
				return;
			}
			this.serverInstance = serverInstance;
			serverIpAddress = null;
		}
	}
	/**
	 * The first key of each ';' group picks its kind. 'I' sets client (C), user (I) and language
	 * (L). 'W' sets the stack header fields W, E, H and N. A key that rfcCsIdDescription knows
	 * starts a StackEntry named by its value, and a later P token in the same group sets that
	 * entry's program name. Any other first key ends the group. Each call replaces the previous
	 * stack; for example "U=FUNC,P=PROG" adds the entry "Function FUNC (PROG)".
	 */
	public void scanCallStack(String callStack) {
		stack = new Stack();
		StringTokenizer st1 = new StringTokenizer(callStack, ";");
		while(st1.hasMoreTokens()) {
			StringTokenizer st2 = new StringTokenizer(st1.nextToken(), ",");
			int tokenCount = 0;
			char id = '\0';
			StackEntry stackEntry = null;
			loop: while(st2.hasMoreTokens()) {
				String nvp = st2.nextToken();
				tokenCount++;
				// A token must have a one-character key followed by '='; a token such as "AB=x" or
				// "x" ends the rest of its group.
				if(nvp.indexOf('=') != 1) {
					break loop;
				}
				char key = nvp.charAt(0);
				String value = nvp.substring(2);
				if(tokenCount == 1) {
					if(rfcCsIdDescription(key).length() != 0
						|| key == 'I' || key == 'W') {
						id = key;
					} else {
						break loop;
					}
				}
				if(id == 'I') {
					switch(key) {
						case 'C':
							client = value;
							break;
						case 'I':
							user = value;
							break;
						case 'L':
							language = Language.getISOLanguage(value);
							break;
						default:
							break;
					}
				} else if (id == 'W') {
					switch(key) {
						case 'W':
							stack.where = value;
							break;
						case 'E':
							stack.positionEntry = value;
							break;
						case 'H':
							stack.stackLevel = value;
							break;
						case 'N':
							stack.processNumber = value;
							break;
						default:
							break;
					}
				} else {
					// The group's first token creates the entry; later tokens change it only when
					// their key is P, and all other keys are ignored.
					if(stackEntry == null) {
						stackEntry = new StackEntry(id, value);
						stack.add(stackEntry);
					} else {
						if(key == 'P') {
							stackEntry.progName = value;
						}
					}
				}
			}
		}
	}
	/**
	 * Reads ';'-separated name=value pairs and uses only TIME_STAMP and LICENSE_NO. Pairs with no
	 * name before '=' are skipped, and a later pair with the same name overwrites an earlier one.
	 */
	public void scanClassExceptionInfo(String info) {
		StringTokenizer st = new StringTokenizer(info, ";");
		while(st.hasMoreTokens()) {
			String nvp = st.nextToken();
			int eqIndex = nvp.indexOf('=');
			if(eqIndex > 0){
				String name = nvp.substring(0,eqIndex);
				if(name.equals("TIME_STAMP")) {
					failureTimeStampAsString = nvp.substring(eqIndex + 1);
					// Drops the cached Date so that getFailureTimeStamp parses the new string.
					failureTimeStamp = null;
				} else if(name.equals("LICENSE_NO")){
					installationNumber = nvp.substring(eqIndex + 1);
				}
			}
		}
	}
	public String callStackToString() {
		// Returns "null" plus a line end when scanCallStack has not run yet.
		return (stack == null) ? ("null" + JCoRuntime.CRLF): stack.toString();
	}
	public boolean isCallStackEmpty() {
		return (stack == null || stack.isEmpty());
	}
	static String rfcCsIdDescription(char rfcCsId) {
		String description = rfcCsIdMap.get(rfcCsId);
		return (description == null) ? "" : description;
	}
	/**
	 * Prints the raw time stamp string and the server instance, not the Date or the resolved
	 * address, so building the text never starts a name lookup.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("User     : ");sb.append(getUser());sb.append(JCoRuntime.CRLF);
		sb.append("Client  :");sb.append(getClient());sb.append(JCoRuntime.CRLF);
		sb.append("Language: ");sb.append(getLanguage());sb.append(JCoRuntime.CRLF);
		sb.append("Server      : ");sb.append(getServerInstance());sb.append(JCoRuntime.CRLF);
		sb.append("Destination : ");sb.append(getDestination());sb.append(JCoRuntime.CRLF);
		sb.append("Installation : ");sb.append(getInstallationNumber());sb.append(JCoRuntime.CRLF);
		sb.append("Failure Time Stamp: ");sb.append(getFailureTimeStampAsString());sb.append(JCoRuntime.CRLF);
		sb.append("---------- Call Stack ----------");sb.append(JCoRuntime.CRLF);
		sb.append(callStackToString());
		sb.append("--------------------------------");sb.append(JCoRuntime.CRLF);
		return sb.toString();
	}
	/**
	 * One call-stack frame: type is the first token's key, name is its value, and progName is set
	 * by a later P token.
	 */
	private static class StackEntry {
		private char type;
		private String name;
		private String progName = null;
		private StackEntry(char type, String name) {
			super();
			this.type = type;
			this.name = name;
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(DefaultRemoteContext.rfcCsIdDescription(type));
			sb.append(' ');
			sb.append(name);
			sb.append(" (");
			// "???" marks a frame whose group had no P token.
			sb.append((progName == null) ? "???" : progName);
			sb.append(')');sb.append(JCoRuntime.CRLF);
			return sb.toString();
		}
	}
	/**
	 * Frames in parse order plus header fields taken from the W group; any header field that was
	 * never set prints as "???".
	 */
	private static class Stack extends Vector<StackEntry> {
		private static final long serialVersionUID = 3001520160531L;
		private String where = null;
		private String positionEntry = null;
		private String stackLevel = null;
		private String processNumber = null;
		/**
		 * hashCode and equals delegate to Vector, so only the frames are compared and the header
		 * fields are ignored.
		 */
		public int hashCode() {
			return super.hashCode();
		}
		public boolean equals(Object o) {
			return super.equals(o);
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Where: ");
			sb.append((where == null) ? "???" : where);
			sb.append(", ");
			sb.append("Position Entry: ");
			sb.append((positionEntry == null) ? "???" : positionEntry);
			sb.append(", ");
			sb.append("Stack Level: ");
			sb.append((stackLevel == null) ? "???" : stackLevel);
			sb.append(", ");
			sb.append("Process Number: ");
			sb.append((processNumber == null) ? "???" : processNumber);
			sb.append(JCoRuntime.CRLF);
			if(isEmpty()) {
				sb.append("<empty>");sb.append(JCoRuntime.CRLF);
			} else {
				for(StackEntry se : this) {
					sb.append(se.toString());
				}
			}
			return sb.toString();
		}
	}
}
