package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Codepage;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.net.InetAddress;

/**
 * Abstract class that represents a connected <b>client</b> or <b>server</b> connection.
 */
abstract class AbstractConnection implements Cloneable, ConnectionAttributes.AttributesProvider {

	
	/** used in case a connection is opend and waiting for a request on the server */ 
	public static final byte STATE_CONNECTED = 0x02;
	/** used by the client and server, set while the connection is in use by calling asynchronous or synchronous. */ 
	public static final byte STATE_BUSY = 0x04;
	
	/** parameter flags that cause a parameter to be skipped */
	protected static final int IGNORE_PARAMETER = 14;

	/** connection attributes of the connection */
	protected ConnectionAttributes attributes;
	/**
	 * Passport bytes reported as dsrPassport in the monitored data; null until assigned.
	 */
	protected byte[] passport_bytes = null;
	/** RFC library handle, when the connection is released the handle may become null */
	protected RfcIoOpenCntl rfcHandle = null;
	/** state of this connection (one of the state constants */
	protected byte state = 0;
	/** the timestamp when the connection was used for the last time */
	protected long last_active_timestamp;

	/** the throughput statistical data */
	protected DefaultThroughput throughput;

	/**
	 * Monitor objects are shallow-copied by clone and hideConnection, so a clone shares them with
	 * this connection.
	 */
	protected Jarm.Monitor jarm_monitor;
	protected Dsr dsr_monitor;

	/**
	 * Timestamps for calls 
	 */
	protected long start_time;
	
	/**
	 * Per-call timing and byte counters; clone leaves them as they are, so a fresh copy starts
	 * with the source's values.
	 */
	protected long time_handle_request;
	protected long time_total;
	protected long num_sent_bytes;
	protected long num_received_bytes;
	protected long time_middleware;

	/**
	 * Name of the function module in use; reported as an empty string by getMonitoredData when
	 * null.
	 */
	protected String rfm_name;
	/** the session id of the connection or null in case no session is active */
	protected String sessionId;
	/** used to check, if a connection was used for rfc calls after it was cached */
	protected int callCounter;
	/**
	 * Thread that created the connection, recorded in the constructor and kept by clone;
	 * releaseHandle traces it next to the releasing thread.
	 */
	long threadId;
	String threadName;
	String threadAction;

	// Needed for the specific conversion of all parameters, structures, tables that is not 
	// encoded.
	protected Converter converter;
	/**
	 * Set while reading attributes when some of them could not be settled from the handle alone,
	 * for example with no partner release or no partner type.
	 */
	protected boolean changeAttributes = false;

	/**
	 * Every new connection starts idle with state 0, no RFC handle and a call counter of zero.
	 */
	protected AbstractConnection() {
		attributes = new ConnectionAttributes(this);
		last_active_timestamp = System.currentTimeMillis();
		// mark thread id / name that uses the connection the first time
		Thread currentThread = Thread.currentThread();
		threadId = currentThread.getId();
		threadName = currentThread.getName();
		callCounter = 0;
	}

	protected long getConnectionHandle() {
		// Zero stands for "no handle", so callers can log or compare it without a null check.
		return rfcHandle != null ? rfcHandle.hrfc : 0;
	}

	@Override
	public boolean canUseCachedValues() {
		// Attributes are always read fresh from the handle and never from a cache.
		return false;
	}

	/**
	 * Returns the conversation id of the communication or an empty string in case of
	 * a not connected connection.
	 * @return the conversation id
	 */
	@Override
	public String getConversationID() {
		return rfcHandle != null ? rfcHandle.getCPICConversationID() : "";
	}
	
	/**
	 * Returns the instance number of the partner server or an empty string in case of
	 * a not connected connection.
	 * @return the instance number of the partner server
	 */
	@Override
	public String getInstanceNumber() {
		// An empty string means not connected, while "<unknown>" means connected but the partner
		// sent no instance number.
		return rfcHandle != null ? (rfcHandle.systnr != null ? rfcHandle.systnr : "<unknown>") : "";
	}

	/**
	 * Returns the name of the partner host or an empty string in case of
	 * a not connected connection.
	 * @return the name of the partner host 
	 */
	@Override
	public String getPartnerHost() {
		// Same convention as the instance number: empty for no handle, "<unknown>" for a handle
		// without a target.
		return rfcHandle != null ? (rfcHandle.target != null ? rfcHandle.target : "<unknown>") : "";
	}
	
	/**
	 * Return the <code>InetAddress</code> of the target host or null in case the
	 * connection has no RFC handle.
	 * 
	 * @return the IP address object of the partner host
	 */
	@Override
	public InetAddress getPartnerInetAdress()
	{
		return rfcHandle != null ? rfcHandle.inetAddress : null;
		
	}

	/**
	 * Performs a clone operation of this connection object, creates a copy of this object with no open RFC connection handle.
	 * @return a connection copy
	 */
	@Override
	public synchronized AbstractConnection clone() {
		try {
			// The shallow copy shares attributes, throughput and monitors with this instance; only
			// the per-call fields below are reset.
			AbstractConnection conn =  (AbstractConnection) super.clone();
			// The clone must not own the handle, otherwise two objects could close or release the
			// same connection.
			conn.rfcHandle = null;
			conn.state = 0;
			conn.last_active_timestamp = System.currentTimeMillis();
			conn.rfm_name = null;
			conn.sessionId = null;
			conn.callCounter = 0;

			conn.converter = null;
			conn.changeAttributes = false;

			return conn;
		} catch (CloneNotSupportedException ex) {
			// The class implements Cloneable, so this branch is not reached in practice; callers
			// still get null if it is.
			return null;
		}
	}

	/**
	 * Clones this connection and moves the RFC handle and the state to the clone,
	 * this instance is left without an RFC handle.
	 * @return a clone of a connection that owns the RFC handle
	 */
	protected synchronized AbstractConnection hideConnection() {
		try {
			// Unlike clone, this keeps sessionId, rfm_name and callCounter, so the clone carries
			// on the live session.
			AbstractConnection conn =  (AbstractConnection) super.clone();
			
			// Jarm/Dsr may be already in the cloned version here

			conn.rfcHandle = this.rfcHandle;
			this.rfcHandle = null;
			conn.state = this.state;
			conn.last_active_timestamp = System.currentTimeMillis();
			// The converter is rebuilt on the clone's next attribute read, so the two objects
			// never share one.
			conn.converter = null;
			conn.changeAttributes = false;

			return conn;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}
	
	
	/**
	 * Validates, if this connection is valid or not.
	 * @return <code>true</code> this connection is valid
	 */
	protected boolean isValid() {
		// A present handle with hrfc of zero or below does not count as valid.
		return rfcHandle != null && rfcHandle.hrfc > 0;
	}

	/**
	 * Returns the current session id, that is used for call, which are associated with each other.
	 * The session becomes active before the first call of a sequence of RFC functions (i.e. of a transaction) 
	 * and it is ended with the last call of this sequence. The session is identified by the
	 * current session handle.
	 * 
	 * @return the session id of the connection or <code>null</code>
	 */
	public final String getSessionId() {
		return sessionId;
	}

	protected byte getState() {
		return state;
	}
	
	protected void setState(byte state) {
		this.state = state;
	}

	protected final void setThroughput(DefaultThroughput throughput) {
		this.throughput = throughput;
		if (rfcHandle != null) {
			// Monitoring on the handle follows whether throughput is collected; a later handle
			// does not pick this up until setThroughput is called again.
			rfcHandle.monitorEnabled = (throughput != null);
		}
	}

	/**
	 * Adds the server time gathered on the handle and resets it, so each call counts it once. This
	 * needs a non-null rfcHandle whenever throughput is set.
	 */
	protected long increaseServerTimeForNewCall(long tAtServer) {
		if (throughput != null) {
			tAtServer += rfcHandle.time_at_server;
			rfcHandle.time_at_server = 0;
		}
		return tAtServer;
	}

	/**
	 * @return returns the attributes of this client or server
	 */
	protected abstract JCoAttributes getAttributes() throws JCoException;

	protected abstract void disconnect() throws JCoException;

	protected MonitoredConnectionData getMonitoredData() {
		MonitoredConnectionData md = new MonitoredConnectionData();
		md.abapClient = attributes.client != null ? attributes.client : ""; 
		md.abapHost = getPartnerHost();
		md.abapNr = getInstanceNumber();
		md.abapSID = attributes.sysid != null ? attributes.sysid : ""; 
		md.abapUser = attributes.user != null ? attributes.user : ""; 
		md.abapLanguage = attributes.iso_language != null ? attributes.iso_language : ""; 
		// 1 marks a busy connection, 2 a connection with an active session
		if ((state & STATE_BUSY) != 0) {
			md.state = 1;
		}
		if (getSessionId() != null) {
			md.state |= 2;
		}
		md.convId = getConversationID();
		md.dsrPassport = passport_bytes;
		md.function = rfm_name != null ? rfm_name : "";
		md.sessionId = getSessionId();
		if (md.sessionId == null)
			md.sessionId = "";
		md.lastTimestamp = this.last_active_timestamp;
		md.threadId = this.threadId;
		md.threadName = this.threadName;
		md.rfcHandle = getConnectionHandle();
		return md;
	}

	protected boolean isPartnerReachable() {
	    return rfcHandle != null ? rfcHandle.isPartnerReachable() : false;
	}

	/**
	 * Close time is added to time_middleware, and the whole method's time, trace calls included,
	 * to time_total.
	 */
	protected void disconnectAbstractConnection() {
		long tstart = 0;
		long ttotal = 0;
		long tmiddleware = 0;
		
		ttotal = System.currentTimeMillis();
		if (rfcHandle != null) {
			try {
				if (Trace.isOn(16)) {
					Trace.fireTrace(16,
							"[JCoRFC] Disconnect before RfcClose("
									+ getConnectionHandle() + ')');
				}
				tstart = System.currentTimeMillis();
	      		rfcHandle.RfcClose();
				tmiddleware = (System.currentTimeMillis() - tstart);

				if (Trace.isOn(16)) {
					Trace.fireTrace(16,
							"[JCoRFC] Disconnect after RfcClose("
									+ getConnectionHandle() + ')');
				}
			} 
			finally {
				// The handle is released even when RfcClose throws, so a failed close does not
				// leak it.
				releaseHandle();
			}
		}
		ttotal = (System.currentTimeMillis() - ttotal);
		if (throughput != null) {
			// Throughput may be shared by several connections, so the update is locked on it.
			synchronized (throughput) {
				throughput.time_middleware += tmiddleware;
				throughput.time_total += ttotal;
			}
		}
	}
	
	protected void releaseHandle() {
		if (rfcHandle != null) {
			if (Trace.isOn(16)) {
				Thread currentThread = Thread.currentThread();
				StringBuilder builder = new StringBuilder(120);
				builder.append("[JCoRFC] Release RFC handle [").append(rfcHandle.hrfc).append('/').append(rfcHandle.getCPICConversationID()).append("] in thread ").append(currentThread.getId()).append(": ").append(currentThread.getName()).append(" (").append(threadId).append(": ").append(threadName).append(')');
				Trace.fireTrace(16, builder.toString());
			}
			try {
				RfcIoControl.release(rfcHandle);
			} finally {
				// Cleared even if the release throws, so the handle is never released twice.
				rfcHandle = null;
			}
		}
	}

	protected void getAttributesAbstractConnection() throws JCoException
	{
		if (rfcHandle == null) {
			throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
		}
	
		// Reset before reading; the steps below set it again if attributes could not be resolved
		// completely.
		changeAttributes = false;

		// All reads come from this one local reference, not from the field.
		RfcIoOpenCntl handleAttributes = rfcHandle;
	  
		attributes.sso_ticket = handleAttributes.mysapsso2;
		attributes.dest = handleAttributes.htRFC != null ? handleAttributes.htRFC.destination : handleAttributes.destination;
		attributes.own_host = AbSysInfo.host;

		attributes.partner_host = handleAttributes.target == null ? "UNKNOWN" : handleAttributes.target;
		
		attributes.partner_inetAddress = handleAttributes.inetAddress;

		attributes.systnr = handleAttributes.systnr;
		// A server-role handle always overwrites sysid, even with null; a client handle keeps the
		// old sysid when it has none.
		if( handleAttributes.sysid != null || handleAttributes.rfc_role == 'S' ){
			attributes.sysid = handleAttributes.sysid;
		}
		attributes.client = handleAttributes.mandt;
		attributes.user = handleAttributes.userid != null ? handleAttributes.userid:"";
	
		// A missing or empty language becomes a single space, so length and charAt below never see
		// an empty string.
		attributes.language = handleAttributes.lang != null && handleAttributes.lang.length() > 0 ? handleAttributes.lang:" ";
		attributes.iso_language = Language.getISOLanguage(attributes.language);
		if (attributes.iso_language == null) {
			// A single-letter language with no ISO mapping is padded to two characters, for
			// example "Q" becomes "Q ".
			attributes.iso_language = attributes.language.length() == 1 ? attributes.language.charAt(0) + " " : attributes.language;
		}
		
		attributes.own_rel = handleAttributes.own_rel;
		if (handleAttributes.partner_rel == null) {
			// Release data is queried only for partner type '3' and only when no received bytes
			// are waiting in the buffer, so the system-info call cannot mix with pending data.
			if( handleAttributes.partner_type == '3' && handleAttributes.m_bytes_in_buffer == 0 ){
				// query the missing release data from the partner system
				RfcIoOpenCntl communicationHandle = handleAttributes.htRFC != null ? handleAttributes.htRFC : handleAttributes;
				try 
				{
					RfcSystemInfo call = new RfcSystemInfo();
					DefaultStructure rfcsi = call.clientExecute(communicationHandle);

					communicationHandle.kernel_rel = rfcsi.getString("RFCKERNRL");
					communicationHandle.partner_rel = rfcsi.getString("RFCSAPRL");
					// An empty database field from the partner marks it as 'E', otherwise as '3'.
					communicationHandle.partner_type = (rfcsi.getString("RFCDATABS").length() == 0 ? 'E' : '3');
					
					handleAttributes.kernel_rel = communicationHandle.kernel_rel;
					handleAttributes.partner_rel = communicationHandle.partner_rel;
					handleAttributes.partner_type = communicationHandle.partner_type;
				}
				catch (Exception ex) { //catch all
					// A failed query is traced only; the release fields stay null and attributes
					// are still filled.
					Trc.criticalTrace("Exception occurred while querying missing attributes on handle [" + communicationHandle.hrfc + '/' + communicationHandle.getCPICConversationID() + ']', ex);
				}
			}
			else {
				changeAttributes = true;
			}
		}
		attributes.partner_rel = handleAttributes.partner_rel;
		attributes.kernel_rel = handleAttributes.kernel_rel;
	
		if (handleAttributes.partner_type == 0)
		{
			attributes.partner_type = 'E';
	
			// Only a client handle without a charset borrows settings from its pool; the cast
			// relies on role 'C' meaning a ClientConnection.
			if (handleAttributes.charset == null && handleAttributes.rfc_role == 'C') {
				try {
					ClientConnection client = (ClientConnection)this;
					if (client.pool.getAttributes() != null) {
						handleAttributes.charset = client.pool.attributes.partner_codepage;
						if (handleAttributes.getCommunicationCodepage() == null) {
							handleAttributes.setCommunicationCodepage(client.pool.attributes.partner_codepage);
						}
						attributes.dest		= client.pool.attributes.dest;
						attributes.partner_host  = client.pool.attributes.partner_host;
						attributes.partner_inetAddress = client.pool.attributes.partner_inetAddress;
						attributes.systnr = client.pool.attributes.systnr;
						attributes.sysid	= "EXTERN";
						attributes.own_codepage   = client.pool.attributes.own_codepage;
						attributes.own_charset	  = client.pool.attributes.own_charset;
						attributes.own_encoding   = client.pool.attributes.own_encoding;
						attributes.own_bytes_per_char = client.pool.attributes.own_bytes_per_char;
						attributes.partner_codepage = client.pool.attributes.partner_codepage;
						attributes.partner_charset  = client.pool.attributes.partner_charset;
						attributes.partner_encoding = client.pool.attributes.partner_encoding;
						attributes.partner_bytes_per_char = client.pool.attributes.partner_bytes_per_char;
						attributes.partner_rel   = client.pool.attributes.partner_rel;
						attributes.partner_rel_number = client.pool.attributes.partner_rel_number;
						attributes.partner_type  = client.pool.attributes.partner_type;
						attributes.trace		= client.pool.attributes.trace;
						attributes.rfc_role		= client.pool.attributes.rfc_role;
						attributes.own_type = client.pool.attributes.own_type;
					} else {
						// With no pool attributes, only sysid is set and all other fields keep
						// what the handle gave.
						attributes.sysid = "EXTERN";
					}
				} catch (Throwable exc) {
					//no trace here
				}
			}
			changeAttributes = true;
		}
		else {
		  attributes.partner_type = handleAttributes.partner_type;
		}
		// With pcs equal to 2, the own codepage comes from the handle's own codepage rather than
		// the communication codepage.
		attributes.own_codepage = handleAttributes.pcs == 2 ? handleAttributes.getCodepage() : handleAttributes.getCommunicationCodepage();
		attributes.partner_codepage = handleAttributes.getCommunicationCodepage();
		attributes.trace = (handleAttributes.trace ? 'X' : ' ');
		attributes.rfc_role = handleAttributes.rfc_role;
		attributes.own_type = handleAttributes.own_type;
	
		if (handleAttributes.unicodeHeader != null) {
			changeAttributes = true;
		}
	
		// getCodepage call for receive codepage
		final Codepage.CPMap receiveCodepage = AbstractConnection.getCodepage(attributes.partner_codepage, handleAttributes.pcs, attributes.iso_language);
		// the partner codepage is set to getCodepage result after this!
		final Codepage.CPMap sendCodepage = Codepage.getCPMap(attributes.own_codepage);
		// When the own codepage cannot be mapped, the receive codepage is used for the sending
		// side too.
		final Codepage.CPMap spaceCodepage = sendCodepage == null ? receiveCodepage : sendCodepage;
	
		attributes.own_charset = spaceCodepage.encoding;
		attributes.own_encoding = spaceCodepage.mimeCharset;
	
		attributes.own_bytes_per_char = (byte) (spaceCodepage.is2byte ? 2 : 1);
		attributes.partner_charset = receiveCodepage.encoding;
		attributes.partner_encoding = receiveCodepage.mimeCharset;
		attributes.partner_bytes_per_char = (byte) (receiveCodepage.is2byte ? 2 : 1);
	
		if (attributes.partner_codepage == null) {
			// Only filled here when empty, from the codepage getCodepage actually chose.
			attributes.partner_codepage = receiveCodepage.codepage;
		}
		
		if (converter != null) {
			// An existing converter is updated in place so any holders of it see the new
			// codepages.
			converter.update(receiveCodepage.codepage, spaceCodepage.codepage, handleAttributes.isLittleEndian);
		}
		else {
			converter = new Converter(receiveCodepage.codepage, spaceCodepage.codepage, handleAttributes.isLittleEndian);
		}
		
		if (Trace.isOn(128)) {
			String strAttributes = attributes.toString();
			// The capacity of 33 covers the fixed prefix plus a line break, so the builder usually
			// does not grow.
			StringBuilder strBuf = new StringBuilder(33 + strAttributes.length()).append("[JCoRFC] Connection attributes:").append(JCoRuntime.CRLF).append(strAttributes);
			Trace.fireTrace(128, strBuf.toString());
		}
	}

	protected IRfcParameter getParameter(DefaultParameterList parameterList, int index) {
		// Any flag bit in IGNORE_PARAMETER (14, bits 2, 4 and 8) drops the parameter, and the
		// caller gets null.
		if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
			return null;
		}
		IRfcParameter result = null;
		switch(parameterList.metaData.type[index]) {
			// Type codes 5, 42 and 99 all take the table path.
			case 5:
			case 42:
			case 99:
				result =
					new ComplexTableParameter(
						(AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]],
						parameterList.metaData.name[index],
						index,
						parameterList.flags,
						converter.sendCodepageType);
				break;
			// A type 17 structure that is neither nested nor without object fields falls through
			// to default, where it becomes a ComplexStructureParameter.
			case 17 :
				DefaultStructure struct = (DefaultStructure)parameterList.odata[parameterList.metaData.oindex[index]];
				if (struct.getRecordMetaData().isNestedType1Structure()) {
					result =
						new NestedStructure(
								struct,
								parameterList.metaData.name[index],
								converter,
								index,
								parameterList.flags);
					break;
				}
				else if (struct.odata.length == 0) {
					result =
						new FlatStructure(
								struct,
								parameterList.metaData.name[index],
								converter,
								index,
								parameterList.flags);
					break;
				}
			default:
				result =
					parameterList.metaData.type[index] == 17
					? new ComplexStructureParameter(
							(AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]],
							parameterList.metaData.name[index],
							index,
							parameterList.flags,
							converter.sendCodepageType)
					: (IRfcParameter)new Parameter(parameterList, index, converter);
				break;
		}
		return result;
	}
	
	protected static String extractRouterString(String host) {
		if (host == null) {
			return null;
		}
		
		String routerString = null;
		
		int where = host.lastIndexOf("/H/");
		// A match at position 0 gives null as well, so a host that starts with "/H/" has no router
		// prefix. For "/R/x/H/host" the result is "/R/x".
		if (where > 0) 
		{
			routerString = host.substring(0, where);		
		}
		
		return routerString;
	}
	
	/**
	 * Returns the hostname without the router string portion /H/.../S/...
	 * @param host the host string that is checked
	 * @return the real hostname between /H/ and /S/ respectively until the end of the string
	 */
	protected static String getPlainHost(String host, int hostNameOffset) {
		if (host == null) {
			return null;
		}
		
		String realHost = null;
	
		// The search for "/S/" starts at hostNameOffset, so any service part earlier in the router
		// prefix is skipped.
		int where = host.indexOf("/S/", hostNameOffset);
		if (where > 0) 
		{
			realHost = host.substring(hostNameOffset, where);		
		}
		else
		{
			realHost = host.substring(hostNameOffset);
		}
		return realHost;
	}
	

	protected static JCoException generateJCoException(RfcException rex) {
		JCoException jex = null;
		
		switch (rex.getRc()) {
			case RFC_SYS_EXCEPTION:
				jex = new JCoException(rex.getErrorGroup().getCode(), rex.getMessage(), rex.getMessageClass(), rex.getMessageType(), rex.getMessageNumber(), rex.getMessageParameters(), rex, rex.getSystemInfo());
				break;
			case RFC_TIMEOUT:
				// Timeouts always map to group 135, whatever the error group of the RfcException.
				jex = new JCoException(135, rex.getMessage(), rex.getMessageClass(), rex.getMessageType(), rex.getMessageNumber(), rex.getMessageParameters(), rex, rex.getSystemInfo());
				break;
			default:
				// Errors other than system exceptions carry no message class, type, number or
				// parameters.
				jex = new JCoException(rex.getErrorGroup().getCode(), rex.getMessage(), null, (char)0, null, null, rex, rex.getSystemInfo());
				break;
		}
		if (Trace.isOn(32)) {
			Trace.fireTrace(32, jex);
		}
		return jex;
	}
	/**
	 * counts the bytes of all parameters, changings and tables together
	 */
	protected static long countBytes(IRfcParameter[] paramList, IRfcParameter[] changings, IRfcTable[] tables){
		// Null arrays add nothing, but a null element inside an array throws.
		long numBytes = 0;
		if(null != paramList){
			for( int i = 0 ; i < paramList.length ; i++ ){
				numBytes += paramList[i].getNumBytes( );
			}
		}
		if( null != changings){
			for( int i = 0 ; i < changings.length ; i++ ){
				numBytes += changings[i].getNumBytes( );
			}
		}
		if( null != tables ){
			for( int i = 0 ; i < tables.length ; i++ ){
				numBytes += tables[i].getNumBytes( );
			}
		}
		
		return numBytes;
	}

	private static Codepage.CPMap getCodepage(String partner_codepage, int partner_pcs, String isoLanguage) {

		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] getCodepage trying codepage " + partner_codepage);
		}

		Codepage.CPMap cpmap = Codepage.getCPMap(partner_codepage);

		// The logon language is tried only when the partner pcs is 1.
		if (cpmap == null && partner_pcs == 1) {
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoRFC] getCodepage trying logon language " + isoLanguage);
			}
			cpmap = Codepage.getCPMap(isoLanguage);
		}

		if (cpmap == null) {
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoRFC] getCodepage using default codepage 4102");
			}
			// 4102 is used as the last fallback; code reading cpmap later needs it to be present
			// in the map.
			cpmap = Codepage.getCPMap("4102");
			if (cpmap == null) {
				cpmap = Codepage.getCPMap("4102");
			}
		}

		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] getCodepage returns partner codepage " + cpmap.codepage);
		}

		return cpmap;
	}

}
