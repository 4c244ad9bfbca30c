/*
 * Drives one CPIC conversation for the RFC engine by wrapping JNI calls and turning their return
 * codes into RfcIoRc results and stored error messages. Each instance holds an 8-byte conversation
 * id, which it passes to the native calls made for that conversation. It also keeps the flags
 * deallocated, broken, all_received and accepted, which coxread, rflush and write read and update;
 * once deallocated or broken is set, reads and writes fail at once without a native call. Both
 * coxread and rflush hand a normal deallocation to deallocated_normal_ext, which pulls out any
 * partner message. Static methods change process-wide native settings such as traces, DNS cache
 * lifetimes, keep-alive pings and conversation limits; the static initializer registers the
 * natives and calls INIT.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.i18n.cp.ConvertXToC;

public abstract class CpicDriver
	extends RfcDriver {

	/**
	 * Reported as the packet size by getPacketSize.
	 */
	static final int BUFFER_SIZE = 28000;
	/**
	 * Length of the logon block that coxread cuts from the first packet after accept when the
	 * packet starts with ebcdic_conncpic; a shorter packet counts as missing logon data.
	 */
	private final static int sizeOfSAP_LOGON = 75;

	static final int CM_DONT_WAIT = -2;
	public static final int nativeSNC_ACLKEY_MAXLEN = 1024;

	/**
	 * Set only by setupRegKeepAlive; 0 means that side of the ping exchange is inactive.
	 */
	static int currentPingPeriodInSec;
	static int currentPongTimeoutInSec;
	/**
	 * Larger of the ping period and the pong timeout in milliseconds, and never below 10000 after
	 * setupRegKeepAlive has run.
	 */
	static int maxReadTimeoutInMillis;

	/**
	 * Passed to the native calls made for this conversation, and copied by info and restoreState;
	 * SAP_CONV_ID_LN is a compile-time constant, so using it before its declaration is legal.
	 */
	byte[] conv_id = new byte[SAP_CONV_ID_LN];
	/**
	 * After coxread, both counters hold the native value plus one; restoreState resets them to 0.
	 */
	int cm_data_received;
	int cm_status_received;
	/**
	 * True once the native layer reported raw status 1, meaning the whole message has arrived;
	 * rflush receives only while this is false.
	 */
	boolean all_received;
	boolean broken;
	boolean deallocated;
	/**
	 * While true, the next coxread treats its packet as the first one after accept; coxread clears
	 * it on that read, so the logon and trace-flag handling runs once.
	 */
	boolean accepted;
	boolean server_mode;
	/**
	 * Shared by every receive, so its values are only meaningful right after the native call that
	 * filled it.
	 */
	int cmData[] = new int[3]; // data received, status received, received length

	// needed in coxread
	protected static final byte[] ebcdic_trace = { -29, -39, -63, -61 /*T*/
	                                            , -59 /*E*/ };

	/**
	 * Compared with the start of the first packet after accept to detect a logon block.
	 */
	protected static final byte[] ebcdic_conncpic = { /* EBCDIC "CONNCPIC" */
	                                            -61, -42, -43, -43, -61, -41, -55, -61 };
	/**
	 * Header prefix that deallocated_normal_ext skips, together with the rest of its APCDUMMY_LN
	 * bytes, before reading a partner message.
	 */
	private final static byte[] appcfree = { /* EBCDIC "FREE" */-58, -39, -59, -59 };

	/**
	 * Used by deallocated_normal_ext to turn the partner's message bytes into characters; it is
	 * assigned only after INIT returns without throwing.
	 */
	private static ConvertXToC converterBytesToChar0100;

	static final int SAP_CONV_ID_LN = 8;

	static final String INT_SOCK_COMM = "I";
	static final String REG_SOCK_COMM = "R";
	static final String EXT_SOCK_COMM = "E";

	/**
	 * Length of the header dropped when a deallocation buffer starts with appcfree; buffers
	 * shorter than this are never checked for the header.
	 */
	final static int APCDUMMY_LN = 12;

	//---------------------------------------------------------------------------
	//	Return codes of the sapcm* calls
	//---------------------------------------------------------------------------
	static final int CM_OK = 0;
	/**
	 * Value of the raw data-received flag meaning nothing arrived with the deallocation; it is
	 * compared before the caller adds one.
	 */
	private static final int CM_NO_DATA_RECEIVED = 0;

	static final int CM_SEND_RECEIVED = 1;
	static final int CM_SECURITY_NOT_VALID = 6;

	static final int CM_DEALLOCATED_NORMAL = 18;

	static final int CM_PRODUCT_SPECIFIC_ERROR = 20;

	private final static int CM_PROGRAM_STATE_CHECK = 25;

	static final int CM_UNSUCCESSFUL = 28;

	// SAP CPIC-driver specific return codes
	static final int CM_SAP_TIMEOUT_RETRY = 10001;

	/**
	 * Returned by the read when only a keep-alive ping arrived; coxread maps it to RFCIO_NO_DATA
	 * and not to an error.
	 */
	static final int CM_SAP_PING_RECEIVED = 10003;

	//------------------driver state--------------------------------------------------

	// last return code of SAP_CMLISTEN, used to avoid repeated begin traces while listening
	private static int lastrc_CMLISTEN = 0;

	/**
	 * The only cancel mode used here, passed to nativeSAP_CMCANCEL.
	 */
	private static final int SAP_CM_CANCEL_HARD = 0;

	static {
		// INIT and the converter setup run only when registerNatives returns true; otherwise the
		// block does nothing.
		if (JCoRuntime.registerNatives(CpicDriver.class)) {
			try {
				INIT();
				converterBytesToChar0100 = I18NConverters.getConvertXToC("0100");
			}
			catch (UnsatisfiedLinkError ule) {
				// A missing native method stops class initialisation with an error whose text
				// depends on whether the startup framework is running; the error is printed and
				// then rethrown.
				if (Environment.inJStartup()) {
					final UnsatisfiedLinkError newule = new UnsatisfiedLinkError("Could not load native layer: startup framework did not register native methods correctly");
					newule.printStackTrace();
					throw newule;
				}
				else {
					ExceptionInInitializerError eiie = new ExceptionInInitializerError("The embedded JCo version can only be used within the SAP NetWeaver AS Java runtime environment. " + "If you would like to run JCo applications in other Java runtime environments, make sure to include " + "the archive sapjco3.jar in your class path.");
					eiie.printStackTrace();
					throw eiie;
				}
			}
			catch (Exception ex) {
				// Other exceptions and errors are only traced, so the class still loads; if INIT
				// threw, the converter is left unassigned.
				Trc.criticalTrace("Class initialization failed:", ex);
			}
			catch (Error er) {
				Trc.criticalTrace("Class initialization failed:", er);
			}
		}
	} // static initializer

	//---------------------------------------------------------------------------
	//	functions
	//---------------------------------------------------------------------------

	CpicDriver(RfcIoOpenCntl iocntl) {
		super(iocntl);
	}

	public int getPacketSize() {
		return BUFFER_SIZE;
	}

	/**
	 * Handles a normal deallocation and reports what the buffer held. It returns 0 when the buffer
	 * ends with the -1 marker (two bytes, or one byte for a one-byte buffer), 1 when there is no
	 * message, and 2 when a partner message was stored with setMessage. Both deallocated and
	 * close_pending are set first, whatever the result. Example: 20 bytes starting with appcfree
	 * give msgidx 12 and msglen 8, and those 8 bytes become the message.
	 */
	int deallocated_normal_ext(int data_received, byte[] buffer, int received_leng) {
		deallocated = true;
		act_cntl.close_pending = true;
		
		// The caller passes the raw flag, taken before coxread or rflush adds one.
		if (data_received == CM_NO_DATA_RECEIVED) {
			setMessageTRC("connection closed without message (CM_NO_DATA_RECEIVED)");
			return 1;
		}

		// the remote partner closed the connection
		// try to find a message in buffer
		if (received_leng > 0) {
			if (received_leng > 1) {
				if (buffer[received_leng - 1] == -1 && buffer[received_leng - 2] == -1) {
					setMessage("connection closed without message");
					return 0;
				}
			}
			else {
				if (buffer[0] == -1) {
					setMessage("connection closed without message");
					return 0;
				}
			}

			// skip a leading APPC FREE header
			int msglen = received_leng;
			int msgidx = 0;

			if (received_leng >= APCDUMMY_LN) {
				if (RfcUtilities.byteArraySequenceEquals(buffer, 0, appcfree, 0, appcfree.length)) {
					msglen -= APCDUMMY_LN;
					msgidx += APCDUMMY_LN;
				}
			}

			if (msglen > 0) {
				// convert EBCDIC buffer to characters
				char[] msg = converterBytesToChar0100.ConvertArr(buffer, msgidx, msgidx + msglen);
				if (msg != null) {
					setMessage(new String(msg));
				}
				return 2;
			}
			else {
				// Example: exactly 12 bytes starting with appcfree leave msglen 0.
				clearMessage(); // only APPCFREE received
				return 1;
			}

		} // end of search for a message in buffer
		else {
			setMessageTRC("connection closed without message");
		}

		return 1;
	}

	/**
	 * Receives one packet into buffer, and on success reports through bytes_read[0] how many
	 * usable bytes now start at index 0. Timeout and ping results return before any field changes.
	 * Any other non-OK code marks the conversation deallocated.
	 */
	RfcIoRc coxread(byte[] buffer, int bufsize, int[] bytes_read, int wait) {

		if (deallocated || broken) {
			if (act_cntl.trace) {
				Trc.ab_rfctrc("coxread :: Error : " + RfcIoRc.RFCIO_ERROR_DEALLOCATED + JCoRuntime.CRLF);
			}
			return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
		}

		// cmData receives the data flag, the status and the received length in indices 0 to 2.
		int rc = cpic_coxread(wait, buffer, cmData);

		switch (rc) {
			case CM_SAP_TIMEOUT_RETRY:
			// A return of -1 is treated like the retry code.
			case -1:
				return RfcIoRc.RFCIO_ON_TIMEOUT;
			case CM_SAP_PING_RECEIVED:
				return RfcIoRc.RFCIO_NO_DATA;
		}

		cm_data_received = cmData[0];
		cm_status_received = cmData[1];
		int received_leng = cmData[2];

		// deallocated_normal_ext needs the flag as it was before the increment below.
		int cm_org_data_received = cm_data_received;

		all_received = (cm_status_received == 1);

		cm_data_received++;
		cm_status_received++;

		if (rc != CM_OK) {
			deallocated = true;

			if (rc != CM_DEALLOCATED_NORMAL) {
				get_cpic_error("CMRCV", rc); // set internal error message
				return RfcIoRc.RFCIO_ERROR_SYSERROR;
			}

			// no internal error
			int ret = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);
			// A ret of 0 means the buffer ended with the -1 marker; the read then goes on as a
			// normal data packet.
			if (ret != 0) {
				RfcIoRc retVal = ((ret == 2) ? RfcIoRc.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR : RfcIoRc.RFCIO_ERROR_DEALLOCATED);
				if (act_cntl.trace) {
					Trc.ab_rfctrc("coxread :: Error : " + retVal + JCoRuntime.CRLF);
				}
				return retVal;
			}
		}

		// The received length is capped at the buffer length.
		int input_size = Math.min(buffer.length, received_leng);
		int input_ptr = 0;

		if (accepted) {
			// The first packet after accept may start with logon data or a trace flag,
			// both are cut from the buffer.

			accepted = false;

			// Only the first min(8, input_size) bytes are compared, so a short packet that matches
			// the prefix is caught by the length check below.
			if (RfcUtilities.byteArraySequenceEquals(buffer, 0, ebcdic_conncpic, 0, Math.min(ebcdic_conncpic.length, input_size))) {
				// Example: a 100-byte packet with the prefix leaves 25 bytes that start at offset
				// 75.
				if (input_size < sizeOfSAP_LOGON) {
					broken = true;
					setMessageTRC("CPIC-CALL: 'CMRCV'; no login data received" + JCoRuntime.CRLF);
					if (act_cntl.trace) {
						Trc.ab_rfctrc("coxread :: Error : " + RfcIoRc.RFCIO_ERROR_NO_DATA + JCoRuntime.CRLF);
					}
					return RfcIoRc.RFCIO_ERROR_NO_DATA;
				}

				// The five bytes at offset 45 of the logon block are matched against ebcdic_trace;
				// a trace that is already active is left as it is.
				if (!act_cntl.trace && RfcUtilities.byteArraySequenceEquals(buffer, 45, ebcdic_trace, 0, 5)) {
					// remote trace activation
					act_cntl.trace = true;
					StringBuilder sb = new StringBuilder(100).append("Trace is activated remotely for server connection ").append(act_cntl.destination);
					Trc.generalInfo(act_cntl, sb.toString());
					Trc.ab_rfctrc(sb.append(JCoRuntime.CRLF).toString());
				}
				input_size -= sizeOfSAP_LOGON;
				input_ptr += sizeOfSAP_LOGON;
			}
			else if (buffer[input_ptr] == 'T' || buffer[input_ptr] == -29) {
				if (!act_cntl.trace) {
					act_cntl.trace = true;
					StringBuilder sb = new StringBuilder(100).append("Trace is activated remotely for server connection ").append(act_cntl.destination);
					Trc.generalInfo(act_cntl, sb.toString());
					Trc.ab_rfctrc(sb.append(JCoRuntime.CRLF).toString());
				}
				// cut the trace flag from buffer
				input_size -= 1;
				input_ptr += 1;
			}
		}

		bytes_read[0] = input_size;

		// A packet that held only logon data or only a trace flag, or nothing at all, marks the
		// conversation broken.
		if (input_size <= 0) {
			broken = true;
			setMessage("CPIC-CALL: 'CMRCV'; " + getMessage() + JCoRuntime.CRLF);
			if (act_cntl.trace) {
				Trc.ab_rfctrc("coxread :: Error : " + RfcIoRc.RFCIO_ERROR_NO_DATA + JCoRuntime.CRLF);
			}
			return RfcIoRc.RFCIO_ERROR_NO_DATA;
		}

		// Moves the payload to index 0 so callers read from the start; System.arraycopy handles
		// the overlapping ranges correctly.
		if (input_ptr > 0) {
			System.arraycopy(buffer, input_ptr, buffer, 0, input_size);
		}

		return RfcIoRc.RFCIO_O_K;
	}

	/**
	 * Only command 1 changes state: server_mode is recomputed from bit 0x200, so mask 0x201 sets
	 * it and 0x001 clears it. Any other command leaves server_mode as it is, and the mask is
	 * returned unchanged in every case.
	 */
	public int adjustProtocolVersion(int set_get_command, int protocolVersionMask) {
		if (set_get_command == 1) {
			server_mode = false;

			if ((protocolVersionMask & 0x200) != 0) {
				server_mode = true;
			}
		}

		return protocolVersionMask;
	}

	/**
	 * Copies the header to the start of act_cntl.m_buffer, advances m_buffer_ptr and lowers
	 * m_bytes_free by the header length. It returns CM_OK, or 1 when fewer free bytes remain than
	 * the header needs. The assert fires only when assertions are enabled; otherwise callers
	 * simply see 1.
	 */
	int ab_drvfill(byte[] aComHead) {
		int bufsize = aComHead.length;

		if (act_cntl.m_bytes_free >= bufsize) {
			System.arraycopy(aComHead, 0, act_cntl.m_buffer, 0, bufsize);

			act_cntl.m_buffer_ptr += bufsize;
			act_cntl.m_bytes_free -= bufsize;
		}
		else {
			assert false : "initial communication buffer too small: " + bufsize + '>' + act_cntl.m_bytes_free;
			return 1;
		}

		return CM_OK;
	} // ab_drvfill

	// free buffered data in the given driver
	public synchronized RfcIoRc rflush() {
		// receive the remaining buffered data; a conversation deallocated with its last message
		// has nothing left to receive

		if (broken || deallocated && !all_received) {
			// Reached when the conversation is broken, or when it was deallocated before the last
			// part arrived. && binds tighter than ||, so a deallocated conversation with
			// all_received true goes on to the next check.
			if (act_cntl.trace) {
				Trc.ab_rfctrc("rflush :: Error : (deallocated or broken)");
			}
			return RfcIoRc.RFCIO_ERROR_DRV;
		}

		if (!all_received) {
			// Receives into a 1000-byte scratch buffer. Its contents are discarded, except that
			// deallocated_normal_ext reads a deallocation message from it.
			byte[] buffer = new byte[1000];

			do {
				int rc;
				int cm_org_data_received = 0;
				int req_leng = buffer.length;

				rc = rflushCMRCV(buffer, req_leng, cmData);

				cm_data_received = cmData[0];
				cm_status_received = cmData[1];
				int received_leng = cmData[2];

				cm_org_data_received = cm_data_received;

				// The raw data flag was saved just above for deallocated_normal_ext.
				cm_data_received++;

				// Every error marks the conversation deallocated and stores a message;
				// CM_DEALLOCATED_NORMAL is then handled below instead of returning.
				if (rc != 0) {
					deallocated = true;
					get_cpic_error("CMRCV(flush)", rc);
				}

				// For any other error, the message is rebuilt under the call name CMRCV and the
				// loop ends.
				if (rc != 0 && rc != CM_DEALLOCATED_NORMAL) {
					cm_status_received++;
					get_cpic_error("CMRCV", rc);
					return RfcIoRc.RFCIO_ERROR_SYSERROR;
				}

				if (rc == CM_DEALLOCATED_NORMAL) {
					// normal deallocated or (valid) message received

					int d_rc = deallocated_normal_ext(cm_org_data_received, buffer, received_leng);
					// A d_rc of 0 keeps draining, subject to the loop condition.
					if (d_rc != 0) {
						cm_status_received++;
						if (act_cntl.trace) {
							Trc.ab_rfctrc("rflush :: Error : " + Integer.toString(d_rc));
						}
						return (d_rc == 2) ? RfcIoRc.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR : RfcIoRc.RFCIO_ERROR_DEALLOCATED;
					}
				}
				// the while criteria is = 1 because of the last increment is missing
			} while (cm_status_received != 1);
			// Applies the increment the loop left out, so the stored status matches the form
			// coxread uses.
			cm_status_received++;
			all_received = true;
		}

		return RfcIoRc.RFCIO_O_K;
	} // rflush

	/**
	 * Sends one buffer with CMSEND. It fails without a native call once the conversation is
	 * deallocated or broken, and closes the conversation when act_cntl reports a cancel. A failed
	 * send marks the conversation deallocated, so later reads and writes fail at once.
	 */
	public synchronized RfcIoRc write(byte[] buffer, int buffersize, boolean last) {

		if (deallocated || broken) {
			setMessage("CPIC-CALL: 'CMSEND';"+JCoRuntime.CRLF+"connection closed"+JCoRuntime.CRLF);
			return RfcIoRc.RFCIO_ERROR_SYSERROR;
		}
		
		if (act_cntl.RfcIsCanceled()) {
			// connection was cancelled from outside.
			// no need to go on sending stuff when we cannot be sure that the 
			// partner deallocates the connection. Close the connection
			// and ensure that the partner will not finish its read. 
			String msg = "CpicDriver write: Connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] was cancelled by environment before all data has been sent to the partner";
			setMessage(msg);
			if (act_cntl.trace) {
				Trc.ab_rfctrc(msg);
			}
			close();
			return RfcIoRc.RFCIO_ERROR_CONNECTION_CANCELLED;
		}

		int rc = CMSEND(buffer, buffersize);

		if (rc != 0) {
			deallocated = true;
			get_cpic_error("CMSEND", rc);
			return RfcIoRc.RFCIO_ERROR_SYSERROR;
		}

		return RfcIoRc.RFCIO_O_K;
	} //write

	/**
	 * Calls SAP_CMKEEPALIVE with timeout 200 again and again for as long as it returns the retry
	 * code, so this can block while retries continue. Any other non-OK result stores the error
	 * message and gives false.
	 */
	public boolean isPartnerReachable() {
		int rc;
		do {
			rc = SAP_CMKEEPALIVE(200);
		} while (rc == CM_SAP_TIMEOUT_RETRY);

		if (rc != CM_OK) {
			get_cpic_error("SAP_CMKEEPALIVE", rc);
			return false;
		}

		return true;
	}
	
	//-------------- internal methods --------------

	public synchronized void info(byte[] info) {
		// info must hold at least SAP_CONV_ID_LN bytes, or arraycopy throws.
		System.arraycopy(conv_id, 0, info, 0, SAP_CONV_ID_LN);
	} // info

	//-------------- JNI-CPIC methods --------------

	String get_cpic_error(String cpic_call, int rc) {
		return create_cpic_error(cpic_call, null, rc);
	}

	/**
	 * Builds "CPIC-CALL: <call> on convId: <id> with rc: <rc>", then a line break, then either
	 * predefinedMessage or the native error text. It traces the text when act_cntl exists and
	 * trace is on, stores it with setMessage and returns it. Example: call CMSEND with rc 20 gives
	 * "CPIC-CALL: CMSEND on convId: ... with rc: 20" followed by the native text.
	 */
	String create_cpic_error(String cpic_call, String predefinedMessage, int rc) {

		StringBuilder sb = new StringBuilder(100);

		sb.append("CPIC-CALL: ").append(cpic_call).append(" on convId: ").append(Trc.convIDToString(conv_id)).append(" with rc: ").append(rc).append(JCoRuntime.CRLF);

		sb.append(predefinedMessage == null ? getCMPERR() : predefinedMessage);

		String msg = sb.toString();

		if (act_cntl != null && act_cntl.trace) {
			Trc.ab_rfctrc("get_cpic_error :: Error : " + msg);
		}

		setMessage(msg);

		return msg;
	}

	/**
	 * Falls back to fixed text when the native layer returns no error text.
	 */
	private String getCMPERR() {

		String str = SAP_CMPERR();

		if (str == null) {
			return "No specific info available";
		}
		return str;
	}

	public RfcDriverState getRfcDriverState() {
		return new CpicDriverState(this);
	}

	/**
	 * Copies conv_id and server_mode from the saved state and resets the receive state to idle.
	 * With all_received set to true, rflush returns at once, and the failure flags are cleared.
	 * Any other RfcDriverState type is rejected with IllegalArgumentException.
	 */
	public void restoreState(RfcDriverState driverState) {
		try {
			CpicDriverState cpicDriverState = (CpicDriverState) driverState;
			System.arraycopy(cpicDriverState.conv_id, 0, this.conv_id, 0, SAP_CONV_ID_LN);
			this.server_mode = cpicDriverState.server_mode;

			this.cm_data_received = 0;
			this.cm_status_received = 0;
			this.all_received = true;
			this.broken = false;
			this.deallocated = false;
			this.accepted = false;
		}
		catch (ClassCastException cce) {
			throw new IllegalArgumentException("A CpicDriver can only be restored with a CpicDriverState, not with a "+driverState.getClass().getName());
		}
	}
	//---------------------------------------------------------------------------
	//	native functions
	//---------------------------------------------------------------------------

	public native static String getTraceFileName();

	// initializes the native layer
	private static synchronized native int INIT();

	/**
	 * Process-wide setting; a non-zero rc is traced with the native error text and still returned
	 * to the caller.
	 */
	public static int setCpicConnectTimeout(int timeout) {
		int cpicRc = nativeSAP_CMCONNECTTIMEOUT(timeout);
		if (cpicRc != 0) {
			Trc.criticalTrace("JNI call SAP_CMCONNECTTIMEOUT returns " + cpicRc + " with message: " + SAP_CMPERR(), (Exception) null);
		}
		return cpicRc;
	} //setCpicConnectTimeout

	private static synchronized native int nativeSAP_CMCONNECTTIMEOUT(int timeout);

	/**
	 * Traces every argument except cpic_trace before the call, so the trace shows sym_dest_name
	 * before it is cut. Names longer than 127 characters keep only their first 127, so a
	 * 130-character name loses its last 3.
	 */
	int SAP_CMINIT4(String sym_dest_name, String lu, String tp, String gw_host, String gw_serv, String prot, int streaming_mode, int cpic_trace, int snc_mode, int snc_qop, String snc_myname, String snc_partnername, String snc_lib) {

		if (act_cntl.trace) {

			Trc.TCpicNativeBegin("SAP_CMINIT4", act_cntl.hrfc, conv_id);

			Trc.ab_rfctrc(new StringBuilder(256).append("\tsym_dest_name: ").append(sym_dest_name).append(JCoRuntime.CRLF).append("\tlu: ").append(lu).append(JCoRuntime.CRLF).append("\ttp: ").append(tp).append(JCoRuntime.CRLF).append("\tgw_host: ").append(gw_host).append(JCoRuntime.CRLF).append("\tgw_serv: ").append(gw_serv).append(JCoRuntime.CRLF).append("\tprot: ").append(prot).append(JCoRuntime.CRLF).append("\tstreaming_mode: ").append(streaming_mode).append(JCoRuntime.CRLF).append("\tsnc_mode: ").append(snc_mode).append(JCoRuntime.CRLF).append("\tsnc_qop: ").append(snc_qop).append(JCoRuntime.CRLF).append("\tsnc_myname: ").append(snc_myname).append(JCoRuntime.CRLF).append("\tsnc_partnername: ").append(snc_partnername).append(JCoRuntime.CRLF).append("\tsnc_lib: ").append(snc_lib).append(JCoRuntime.CRLF).toString());
		}

		if (sym_dest_name != null && sym_dest_name.length() > 127) {
			sym_dest_name = sym_dest_name.substring(0, 127);
		}

		int rc = nativeSAP_CMINIT4(conv_id, sym_dest_name, lu, tp, gw_host, gw_serv, prot, streaming_mode, cpic_trace, snc_mode, snc_qop, snc_myname, snc_partnername, snc_lib);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMINIT4", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	} // SAP_CMINIT4

	private static native int nativeSAP_CMINIT4(byte[] conv_id, String sym_dest_name, String lu, String tp, String gw_host, String gw_serv, String prot, int streaming_mode, int cpic_trace, int snc_mode, int snc_qop, String snc_myname, String snc_partnername, String snc_lib);

	/**
	 * niRc receives a second return code from the native call, which appears only in the trace.
	 */
	public static int setCpicLocalAddress(String ipAddress) {
		int[] niRc = new int[1];
		int cpicRc = nativeSAP_CMSETLOCALADDR(ipAddress, niRc);
		if (cpicRc != 0) {
			Trc.criticalTrace("JNI call SAP_CMSETLOCALADDR returns " + cpicRc + "  with NI return code " + niRc[0], (Exception) null);
		}
		return cpicRc;
	} //setCpicLocalAddress

	private static synchronized native int nativeSAP_CMSETLOCALADDR(String ipAddress, int[] niRc);

	/**
	 * Like the other instance wrappers here, it writes begin and end trace lines around the native
	 * call only when act_cntl.trace is on, and returns the native rc unchanged.
	 */
	int CMSPLN(String lu_buf) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMSPLN", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMSPLN(conv_id, lu_buf);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMSPLN", act_cntl.hrfc, conv_id, rc);
		}

		return rc;

	} // CMSPLN

	private static native int nativeCMSPLN(byte[] conv_id, String lu_buf);

	int CMALLC() {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMALLC", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMALLC(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMALLC", act_cntl.hrfc, conv_id, rc);
		}

		return rc;

	} // CMALLC

	private static native int nativeCMALLC(byte[] conv_id);

	/**
	 * Process-wide setting; a non-zero rc is traced and still returned.
	 */
	public static int setNIBufferSize(int bufferSize) {
		int cpicRc = setBufferSize(bufferSize);
		if (cpicRc != 0) {
			Trc.criticalTrace("JNI call setBufferSize returns " + cpicRc, (Exception) null);
		}
		return cpicRc;
	} //setNIBufferSize

	private static native int setBufferSize(int bufferSize);

	private int CMSEND(byte[] buffer, int buffersize) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMSEND", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCMSEND(conv_id, buffer, buffersize);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMSEND", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	private static native int nativeCMSEND(byte[] conv_id, byte[] buffer, int buffersize);

	private int SAP_CMKEEPALIVE(int timeout) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMKEEPALIVE", act_cntl.hrfc, conv_id);
		}

		int rc = nativeSAP_CMKEEPALIVE(conv_id, timeout);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMKEEPALIVE", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	private static native int nativeSAP_CMKEEPALIVE(byte[] conv_id, int timeout);

	/**
	 * cm_data must hold at least three ints, since coxread reads indices 0 to 2 after this call.
	 */
	int cpic_coxread(int wait, byte[] cpic_buffer, int[] cm_data) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("cpic_coxread", act_cntl.hrfc, conv_id);
		}

		int rc = nativeCpic_coxread(conv_id, wait, cpic_buffer, cm_data);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("cpic_coxread", act_cntl.hrfc, conv_id, rc);
		}

		return rc;

	} //cpic_coxread

	private static native int nativeCpic_coxread(byte[] conv_id, int wait, byte[] cpic_buffer, int[] cm_data);

	static native String SAP_CMPERR();

	/**
	 * Traces with reg_handle[0] as it reads before and after the native call; conv_id appears only
	 * in the trace and is not passed to the native call.
	 */
	int SAP_CMREGTP3(String tpname, String gwhost, String gwserv, int[] reg_handle, String myname, String lib, byte qop, boolean snc_mode_on) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMREGTP3", reg_handle[0], conv_id);
		}
		int rc = nativeSAP_CMREGTP3(tpname, gwhost, gwserv, reg_handle, myname, lib, qop, snc_mode_on);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMREGTP3", reg_handle[0], conv_id, rc);
		}
		return rc;
	}

	private static native int nativeSAP_CMREGTP3(String tpname, String gwhost, String gwserv, int[] reg_handle, String myname, String lib, byte qop, boolean snc_mode_on);

	int SAP_CMUNREGTP3(int reg_handle) {
		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMUNREGTP3", reg_handle, conv_id);
		}
		int rc = nativeSAP_CMUNREGTP3(reg_handle);
		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMUNREGTP3", reg_handle, conv_id, rc);
		}
		return rc;
	}

	private static native int nativeSAP_CMUNREGTP3(int reg_handle);
	
	/**
	 * Static, and checks the general trace flag instead of a connection's trace. lastrc_CMLISTEN,
	 * shared by all callers, suppresses begin lines after a retry result and end lines for retry
	 * results. A run of timeouts therefore shows one begin line before the first call and one end
	 * line after the first other result. Without the general trace, lastrc_CMLISTEN is not
	 * updated.
	 */
	static int SAP_CMLISTEN(int timeout) {
		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			if (lastrc_CMLISTEN != CM_SAP_TIMEOUT_RETRY) {
				Trc.TCpicNativeBegin(new StringBuilder(18).append("SAP_CMLISTEN(").append(timeout).append(')').toString(), 0L, (byte[]) null);
			}

			int rc = nativeSAP_CMLISTEN(timeout);
			lastrc_CMLISTEN = rc;

			// timeouts while waiting for a conversation are not traced
			if (rc != CM_SAP_TIMEOUT_RETRY) {
				Trc.TCpicNativeEnd(new StringBuilder(18).append("SAP_CMLISTEN(").append(timeout).append(')').toString(), 0L, (byte[]) null, rc);
			}

			return rc;
		}
		else {
			return nativeSAP_CMLISTEN(timeout);
		}
	}

	private static native int nativeSAP_CMLISTEN(int timeout);

	int SAP_CMLISTEN3() {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMLISTEN3", act_cntl.hrfc, conv_id);
		}

		int rc = nativeSAP_CMLISTEN3(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMLISTEN3", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}
	
	private static native int nativeSAP_CMLISTEN3(byte[] conv_id);

	/**
	 * The timeout is part of the traced call name.
	 */
	int SAP_CMACCPTP3(int reg_handle, int timeout) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin(new StringBuilder(19).append("SAP_CMACCPTP3(").append(timeout).append(')').toString(), reg_handle, conv_id);
		}

		int rc = nativeSAP_CMACCPTP3(conv_id, reg_handle, timeout);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd(new StringBuilder(19).append("SAP_CMACCPTP3(").append(timeout).append(')').toString(), reg_handle, conv_id, rc);
		}

		return rc;
	}
	private static native int nativeSAP_CMACCPTP3(byte[] conv_id, int reg_handle, int timeout);
	
	/**
	 * Static, so it checks the general trace flag; reg_handle[0] is traced before and after the
	 * native call.
	 */
	static int SAP_CMGETNEXTHDL(int[] reg_handle) {

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.TCpicNativeBegin("SAP_CMGETNEXTHDL", reg_handle[0], (byte[]) null);
		}

		int rc = nativeSAP_CMGETNEXTHDL(reg_handle);

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.TCpicNativeEnd("SAP_CMGETNEXTHDL", reg_handle[0], (byte[]) null, rc);
		}

		return rc;
	}

	
	private static native int nativeSAP_CMGETNEXTHDL(int[] reg_handle);

	private synchronized native static int nativeChangeCpicTraceFile(String filename);

	/**
	 * This and the following static setters and getters pass their arguments straight to a native
	 * method and return its result unchanged, without tracing.
	 */
	public static int changeCpicTraceFile(String fileName) {
		return nativeChangeCpicTraceFile(fileName);
	} //changeCpicTraceFile

	private synchronized native static int nativeChangeCpicTraceLevel(int level);

	public static int changeCpicTraceLevel(int level) {
		return nativeChangeCpicTraceLevel(level);
	} //changeCpicTraceLevel

	private synchronized native static int nativeSetAcceptRemoteTrace(int acceptRemoteTrace);

	public static int setCpicAcceptRemoteTrace(int acceptRemoteTrace) {
		return nativeSetAcceptRemoteTrace(acceptRemoteTrace);
	} //setCpicAcceptRemoteTrace

	private native synchronized static int nativeSetCpicTrace(int level, String fileName);

	public static int setCpicTrace(int level, String fileName) {
		return nativeSetCpicTrace(level, fileName);
	} //setCpicTrace

	private native static int nativeGetCpicTrace();

	public static int getCpicTrace() {
		return nativeGetCpicTrace();
	} //getCpicTrace


	private native synchronized static int nativeSetCpicTraceFileSize(int fileSize);

	public static int setCpicTraceFileSize(int fileSize) {
		return nativeSetCpicTraceFileSize(fileSize);
	} //setCpicTraceFileSize
	

	// get DNS Cache Time To Live
	private native static int nativeGetDNSCacheTTL();

	public static int getDNSCacheTTL() {
		return nativeGetDNSCacheTTL();
	} //getDNSCacheTTL

	// set DNS Cache Time To Live
	private native synchronized static int nativeSetDNSCacheTTL(int newDNSCacheTTL);

	public static int setDNSCacheTTL(int newDNSCacheTTL) {
		return nativeSetDNSCacheTTL(newDNSCacheTTL);
	} //setDNSCacheTTL	
	
	// get DNS NEGATIVE Cache Time To Live
	private native static int nativeGetDNSNegativeCacheTTL();

	public static int getDNSNegativeCacheTTL() {
		return nativeGetDNSNegativeCacheTTL();
	} //getDNSNegativeCacheTTL

	// set DNS NEGATIVE Cache Time To Live
	private native synchronized static int nativeSetDNSNegativeCacheTTL(int newDNSNegativeCacheTTL);

	public static int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL) {
		return nativeSetDNSNegativeCacheTTL(newDNSNegativeCacheTTL);
	} //setDNSNegativeCacheTTL

	//--------------------------- private ----------------------------------------

	private int rflushCMRCV(byte[] buffer, int req_leng, int[] rc_arr) {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("rflushCMRCV", act_cntl.hrfc, conv_id);
		}

		// rflush passes cmData here and reads indices 0 to 2 afterwards.
		int rc = nativeRflushCMRCV(conv_id, buffer, req_leng, rc_arr);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("rflushCMRCV", act_cntl.hrfc, conv_id, rc);
		}

		return rc;
	}

	private static native int nativeRflushCMRCV(byte[] conv_id, byte[] buffer, int req_leng, int[] rc_arr);

	int CMDEAL() {

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("CMDEAL", act_cntl.hrfc, conv_id);
		}

		int result = nativeCMDEAL(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("CMDEAL", act_cntl.hrfc, conv_id, result);
		}

		return result;
	}

	private native static int nativeCMDEAL(byte[] conv_id);

	private native static int nativeSncMode(byte[] conv_id);

	private native static String nativeSncPartnerName(byte[] conv_id);

	private native static int nativeSncPartnerAclKey(byte[] conv_id, byte[] buffer);

	/**
	 * Joins version[0] and version[1] with a dot, so 7 and 50 give "7.50".
	 */
	public static String CpicGetVersion() {
		int version[] = new int[2];
		nativeCpicGetVersion(version);
		return new StringBuilder(8).append(version[0]).append('.').append(version[1]).toString();
	}//CpicGetVersion

	private native static int nativeCpicGetVersion(int[] version);

	public boolean isSncMode() {
		// check natively whether SNC mode was negotiated

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("sncMode", act_cntl.hrfc, conv_id);
		}

		// Only a native result of exactly 1 counts as SNC mode.
		boolean sncMode = nativeSncMode(conv_id) == 1 ? true : false;

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("sncMode", act_cntl.hrfc, conv_id, "returns sncMode=" + sncMode);
		}

		return sncMode;
	}

	public byte[] getSncPartnerAclKey() {
		// retrieve the partner's Access Control List Key via native call

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("sncPartnerAclKey", act_cntl.hrfc, conv_id);
		}

		// Receives into a 2048-byte scratch buffer and returns a copy trimmed to the reported
		// length, or null when that length is 0 or negative.
		byte[] buffer = new byte[2048];
		int keyLength = nativeSncPartnerAclKey(conv_id, buffer);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("sncPartnerAclKey", act_cntl.hrfc, conv_id, keyLength);
		}

		byte[] aclKey = null;
		if (keyLength > 0) {
			aclKey = new byte[keyLength];
			System.arraycopy(buffer, 0, aclKey, 0, keyLength);
		}

		return aclKey;
	} //getSncPartnerAclKey

	public String getSncPartnerName() {
		// retrieve the partner's SNC name via native call

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("sncPartnerName", act_cntl.hrfc, conv_id);
		}

		String partnerName = nativeSncPartnerName(conv_id);

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("sncPartnerName", act_cntl.hrfc, conv_id, "returns " + partnerName);
		}

		return partnerName;
	} //getSncPartnerName

	/**
	 * Static pass-through without tracing; numberRegTPs is handed to the native call unchanged.
	 */
	static int SAP_CMNOREGTP(String tpname, String gwhost, String gwserv, int[] numberRegTPs) {
		return nativeSAP_CMNOREGTP(tpname, gwhost, gwserv, numberRegTPs);
	}


	private static native int nativeSAP_CMNOREGTP(String tpname, String gwhost, String gwserv, int[] numberRegTPs);

	/**
	 * Returns 0 on success. CM_PROGRAM_STATE_CHECK is only traced and then returned, and the trace
	 * text says no conversation may be allocated when this is called. Every other non-zero rc
	 * throws RfcException with the native error text.
	 */
	public static int setCpicMaxConv(int no_elem) throws RfcException {

		int cpicRc = nativeSAP_CMMAXCONV(no_elem);
		if (cpicRc != 0) {
			if (cpicRc != CM_PROGRAM_STATE_CHECK) {
				String message = SAP_CMPERR();
				Trc.criticalTrace("JNI call SAP_CMMAXCONV returns " + cpicRc + " with message: " + message, (Exception) null);
				throw new RfcException(RfcRc.RFC_FAILURE, message, RfcErrorGroup.RFC_ERROR_INTERNAL, 0L, false, null);
			}

			Trc.criticalTrace("JNI call SAP_CMMAXCONV returns " + cpicRc + " with message: Illegal program state; no CPIC connection may be allocated when calling this function", (Exception) null);
		}
		return cpicRc;
	} //setCpicMaxConv

	private synchronized native static int nativeSAP_CMMAXCONV(int no_elem);

	/**
	 * Applies the ping settings natively first and updates the static timeouts only if that
	 * succeeds; a failure throws RfcException and keeps the old values. Example: an active ping
	 * every 60 s with a 30 s pong timeout gives 60000 ms; with both off the result is 0, which is
	 * raised to 10000.
	 */
	public static void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms) throws RfcException {
		// setup Ping and Pong timeouts

		int cpicRc = nativeSAP_CMSETPING2(pingActivate ? 1 : 0, pingReply ? 1 : 0, ping_reply_timeout_in_sec, ping_period_in_sec, ping_write_timeout_in_ms);
		if (cpicRc != 0) {
			String message = SAP_CMPERR();

			Trc.criticalTrace("JNI call SAP_CMSETPING2 returns " + cpicRc + " with message: " + message, (Exception) null);

			throw new RfcException(RfcRc.RFC_FAILURE, message, RfcErrorGroup.RFC_ERROR_INTERNAL, 0L, false, null);
		}

		// remember the new Ping and Pong timeouts
		// and the read timeout which is the larger of the two
		currentPingPeriodInSec = pingActivate ? ping_period_in_sec : 0;
		currentPongTimeoutInSec = pingReply ? ping_reply_timeout_in_sec : 0;

		maxReadTimeoutInMillis = currentPingPeriodInSec > currentPongTimeoutInSec ? currentPingPeriodInSec * 1000 : currentPongTimeoutInSec * 1000;

		// the read timeout is at least 10 seconds
		if (maxReadTimeoutInMillis < 10000) {
			maxReadTimeoutInMillis = 10000;
		}
	} //setupRegKeepAlive

	private synchronized native static int nativeSAP_CMSETPING(int pingActivate, int pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec);

	private synchronized native static int nativeSAP_CMSETPING2(int pingActivate, int pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms);

	/**
	 * In the trace, a null array counts as failure and a non-null element 0 as success; otherwise
	 * element 1 is logged as the failure text. The array is returned as the native call gave it.
	 */
	public String[] launchSapGui(String startCommand, String sapGuiId, String systemID, int systemNr) {
		if (act_cntl.trace) {
			Trc.ab_rfctrc("Starting SAP GUI with '" + startCommand + "' GUI_ID='" + sapGuiId + "' for " + systemID + '[' + systemNr + ']' + JCoRuntime.CRLF);
			Trc.nativeBegin("nativeLaunchSapGui");
		}

		String[] launchResults = nativeLaunchSapGui(startCommand, sapGuiId, systemID, systemNr);

		if (act_cntl.trace) {
			Trc.nativeEnd("nativeLaunchSapGui");
			Trc.ab_rfctrc("Starting SAP GUI " + (launchResults == null ? "null failed" : (launchResults[0] != null ? "successfully finished" : "failed: " + launchResults[1])) + JCoRuntime.CRLF);
		}

		return launchResults;
	} //launchSapGui

	private native static String[] nativeLaunchSapGui(String startCommand, String sapGuiId, String systemID, int systemNr);

	/**
	 * Returns the 16-byte array passed to the native call, or null on any non-zero rc; the trace
	 * uses the general flag because no connection is involved.
	 */
	public static byte[] createUUID() {
		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeBegin("createUUID");
		}

		byte[] uuID = new byte[16];
		int rc = nativeCreateUUID(uuID);

		if (RfcIoOpenCntl.isGeneralTraceOn()) {
			Trc.nativeEnd("createUUID");
			Trc.ab_rfctrc("createUUID " + (rc == 0 ? "successfully finished" : "failed with rc=" + rc) + JCoRuntime.CRLF);
		}

		if (rc != 0) {
			return null;
		}

		return uuID;
	} //createUUID

	private native static int nativeCreateUUID(byte[] uuID);


	private native static int nativeSAP_CMCANCEL(byte[] conv_id, int cancel_mode);

	// cancel a conversation
	RfcIoRc cancel() {

		int rc = SAP_CM_CANCEL_HARD;

		// The message with the cancel stack trace is stored before the native call, so it stays
		// set even when the cancel succeeds.
		setMessage("connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] closed after cancel" + JCoRuntime.CRLF + act_cntl.getCancelStackTrace());

		if (act_cntl.trace) {
			Trc.TCpicNativeBegin("SAP_CMCANCEL", act_cntl.hrfc, conv_id);
		}

		rc = nativeSAP_CMCANCEL(conv_id, SAP_CM_CANCEL_HARD);
		// CM_DEALLOCATED_NORMAL also counts as success. On failure, the end trace line is skipped
		// and RFCIO_ERROR_INTERNAL is returned after a critical trace.
		if (rc != CM_OK && rc != CM_DEALLOCATED_NORMAL) {
			String message = SAP_CMPERR();

			String errorText = "Connection [" + act_cntl.hrfc + '/' + Trc.convIDToString(conv_id) + "] is closed, but cancel was not possible. CPIC layer returns (" + rc + ") " + message;

			setMessage(errorText);
			Trc.criticalTrace(null, errorText);

			return RfcIoRc.RFCIO_ERROR_INTERNAL;
		}

		if (act_cntl.trace) {
			Trc.TCpicNativeEnd("SAP_CMCANCEL", act_cntl.hrfc, conv_id, rc);
		}

		return RfcIoRc.RFCIO_O_K;
	} // cancel

	/**
	 * sncKey is the caller's buffer, and its length is the limit passed to the native call; the
	 * result is a new array holding the first keyLength[0] bytes. Any rc other than CM_OK throws
	 * JCoException with code 101.
	 */
	public static byte[] getSncKeyFromSncName(String sncName, String sncLib, byte[] sncKey) throws JCoException {
		int rc = CM_OK;
		int[] keyLength = new int[1];
		rc = CMNAMETOACLKEY(sncLib, sncName, sncKey, sncKey.length, keyLength, rc);
		if (rc != CM_OK) {
			throw new JCoException(101, "Conversion from SNC name \"" + sncName + "\" to byte key failed with return code " + rc + ". SNC library \"" + sncLib + "\" was used.");
		}
		byte[] aclKey = new byte[keyLength[0]];
		System.arraycopy(sncKey, 0, aclKey, 0, aclKey.length);
		return aclKey;
	} //getSncKeyFromSncName

	private native static int CMNAMETOACLKEY(String sncLib, String sncName, byte[] sncKey, int sncKeyLength, int[] keyLength, int rc);

} // CpicDriver
