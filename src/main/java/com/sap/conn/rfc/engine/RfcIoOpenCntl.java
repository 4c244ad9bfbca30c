package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.AbstractServerConnection;
import com.sap.conn.jco.rt.BasXMLWriter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.exceptions.WrongChannelTypeException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

public final class RfcIoOpenCntl
{
	/**
	 * Returns the SAP code page of the conversation for the current connection handle.
	 *
	 * @return SAP code page
	 */
	public String getCodepage()
	{
		return codepage;
	}

	/**
	 * Returns the SAP communication code page of the conversation for the current connection handle.
	 *
	 * @return SAP communication code page
	 */
	public String getCommunicationCodepage()
	{
		return communication_cp;
	}

	/**
	 * Setter for the code page.
	 * @param cp	the new code page
	 */
	public void setCodepage(String cp)
	{
		codepage = cp;
	}

	/**
	 * Setter for the communication code page.
	 * @param commCp	the new communication code page
	 */
	public void setCommunicationCodepage(String commCp)
	{
		communication_cp = commCp;
	}

	public PasswordState getPasswordState()
	{
		return pwdState;
	}

	//
	// following variables are set using method reset()
	//
	/*
	 * connection parameters
	 */
	String name;

	/**
	 * RFC connection type, one of the RFC_TYPE_* constants
	 */
	int type;

	/**
	 * Name of the target system
	 */
	public String	    destination;

	/**
	 * Driver used for reading from and writing to the partner
	 */
	RfcDriver           channel;

	/**
	 * Code page (SAP) of conversation
	 */
    private String      codepage;		
    
	/**
	 * Code page (SAP) used for communication
	 */
    private String      communication_cp;

	/**
	 * Code page (Java charset name)
	 */
    public String		charset;
    
    public char			rfc_role;
    
    public char			own_type;
    public String		own_rel;
    public char			partner_type;
    public String		partner_rel;
    public String       kernel_rel;
	/**
	 * CPI-C 8-character ascii conversation id
	 */
    private byte[]		conv_id;	      	
	/**
	 * Cached String representation of the 8-character ascii conversation id
	 */
	private String convIdAsString = null;
    
    /**
     * Value 0 means not yet agreed; ab_rfcid then chooses 3 or 1 from the protocol mask.
     */
    public byte			version;		// RFC header version

	/**
	 * Integer format of the partner
	 */
	public byte			intformat;
	/**
	 * Byte order flag; set to <tt>true</tt> if partner byte order is little endian, otherwise it's big endian
	 */
	public boolean 		isLittleEndian;
	/**
	 * Floating point format of the partner
	 */
	byte 		floatformat;
	/**
	 * type of compression the partner may perform
	 */
	byte 		compression;

    public String		sysid;				// system id of the partner
	String		licenseNr;
    int 		protocol;				// protocol type agreed with partner

    /*
     * buffer pointers
     */
    /**
     * read/write buffer
     */
    public byte[]		m_buffer;			// dynamic buffer for communications
    public int m_buffer_ptr;			// next byte in m_buffer to be read/written
    /**
     * This is a one-element array so the driver can return the byte count through it.
     */
    private int[] m_bytes_read;		// number of valid bytes read
    public int m_bytes_in_buffer;		// amount of bytes in the buffer received
    public int m_bytes_free;			// remaining free space in output buffer
    
    /*
     * login parameters
     */
    public String		target;
    public String		hostname;
    public InetAddress		inetAddress;
    public String    			mandt;
    public String   			lang;
    public String    			userid;
    private byte[]		password;
    private String		pw_charset;
    public String		systnr;
    
    public char			logon_category;

    /*
     * connection state
     */
    public boolean				trace;
    public boolean				signon;
    public boolean				snc;
    public byte           allocationType;
    boolean				used;
    boolean				accepted;
    boolean				input;
    boolean				output;
	boolean				closed;
	public boolean				close_pending;
	public boolean				identified;
    boolean				reg_exclusive;
	public boolean				send_logged_on_user;
    public int				unresp_call;	
    
    /*
     * associated data
     */
    public long       hrfc;
    public RfcIoOpenCntl       htRFC;
    /**
     * This count grows with each listen that times out and goes back to 0 when a request arrives.
     */
    private int             wcount;			// counts listen calls until a request arrives
 
    public byte			pcs;
    public byte			real_pcs;
    byte			ignoreConvErr;
    public byte[]		unicodeHeader;
    public String		mysapsso2;
    
    boolean isX509CertificateLogonActive;
    private String x509Certificate;
    public byte[]		th_client_id;
    
    public byte[]           rfc_uuid;
    public boolean          rfc_uuid_set;
    
    public boolean receivedIsSupplied = false;
    
    private boolean		send_conn_header_info;
    boolean		read_conn_header_info;
    
    AbstractServerConnection serverConnRef;
    
    int access_counter;
	Object access_counter_mutex;

    public String functionName;
    
    public String[] functionNames;	

    /*
     * true while a callback is being processed
     */
    public boolean inCallback;

    public int serializationFormatRead			= 0;

    public int serializationFormatWrite			= 0;
    
    /*
     * value used to initialize serializationFormatRead/Write
     */
	public int serializationFormatFix = 0;

    public boolean useBasXML;

	public AbapClassException.Mode abapClassExceptionMode;

    public boolean useDeltaManagement = false;

    /**
     * This is the first table id of the current operation, used to turn ids into indexes in
     * dmTables.
     */
    int dmStartCounter = 1;
    int dmCounter = 0;
	private List<IRfcTable> dmTables;
	
	/**
	 * This is set by method RfcCancel().
	 */
	private boolean canceled = false;
	/**
	 * This is set by method RfcCancel().
	 */
	private String  cancelStackTrace = null;
	
    boolean resetRequestReceived;
    boolean resetStillNeeded;
    
    boolean stateless;
    private boolean withGUI;
    boolean scrambleParameters;
    
	public boolean monitorEnabled;

	PasswordState pwdState = null; 
	
	long channelBytes;
	public long time_at_server;
	public long time_for_request;

	private static final int  SAP_CONV_ID_LN = 8;	// CPIC conversation id length
	private static final byte[] 	cp4102     = { 4, 1, 0, 2 }; // Code Page 4102
	private static final byte[] session = { 1 };

	// RfcIoOpenCntl connection types
	public static final int RFC_TYPE_DIRECT_CPIC = 0;
	
	public static final int RFC_TYPE_EXTERNAL_R3 = 1;

	public static final int RFC_TYPE_NEO_ABAP = 2;

	public static final int RFC_TYPE_PLAYBACK = 3;

	public static final int RFC_TYPE_REGISTER_CPIC    = 4;
	
	public static final int RFC_TYPE_RECORDER = 5;

	public static final int RFC_TYPE_WS_CLIENT = 6;

	public static final int RFC_TYPE_WS_SERVER = 7;
	
	private static final int PROTO_SET              = 0;
	public static final int PROTO_GET              = 1;
	private static final int RFCPROT_VERSION_3      = 0x100;
	public static final int RFCPROT_SERVER_MODE    = 0x200;
	private static final int RFCPROT_VERSION_4      = 0x400;
	public static final int RFCPROT_VERSION_5      = 0x800;
	private static final int RFCPROT_SIMPLE         = 0x000;
	static final int RFCPROT_SPACE_COMPRESSION = 0x001;
	static final int RFCPROT_LZ_COMPRESSION    = 0x002;
	private static final int RFCPROT_DEBUGGING      = 0x008;
	private static final int RFCPROT_MAX            = RFCPROT_SERVER_MODE |
													  RFCPROT_VERSION_5 |
													  RFCPROT_VERSION_4 |
													  RFCPROT_LZ_COMPRESSION |
													  RFCPROT_DEBUGGING |
													  RFCPROT_SPACE_COMPRESSION;
	private static final byte RFCHEADER_VERSION_1                     = 1;
	private static final byte RFCHEADER_VERSION_3                     = 3;
	static final byte RFCHEADER_VERSION_4                     = 4;
	public static final byte RFCHEADER_VERSION_5                     = 5;
	public static final byte RFCHEADER_MAXVERSION                    = RFCHEADER_VERSION_5;
																							  
	static final byte RFCHEADER_NOCOMPR_NOCRYPT                   = 0x01;
	static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2         = 0x05;
	static final byte RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_4         = 0x06;
	
	private static boolean m_gRfcTrace = false;

	/**
	 * The value is in seconds.
	 */
	private static int m_clientConnectTimeout = 60;

	RfcIoOpenCntl()
	{
		access_counter = 0;
		m_bytes_read = new int[1];
	    access_counter_mutex = new Object();
		read_conn_header_info = true;
		send_conn_header_info = true;
		own_type = 'E';
		partner_type = '\000';
		conv_id = new byte[SAP_CONV_ID_LN];
		inCallback = false;
		useBasXML = false;
		abapClassExceptionMode = AbapClassException.Mode.OFF;
		canceled = false;
		resetRequestReceived = false;
		resetStillNeeded  = true;
		withGUI           = false;
		stateless         = true;
		scrambleParameters = false;
		pwdState = null;
		monitorEnabled = false;
	}

	void skipData(int rfcid, int rfcleng) throws RfcGetException
	{
		// Container id 0 is rejected before anything is read, so the stream position is left
		// untouched.
		if(rfcid == 0)
		{
			throw new RfcGetException( RfcGetRc.RFCGET_ERROR_FORMAT, "Tried to skip invalid container" );
		}

		try
		{
		    // The content is consumed in skip mode, then the closing id must match the opening id.
		    ab_rfcread(null, rfcleng, 0 );
		}
		catch (RfcIoException ioEx)
		{
		    throw new RfcGetException(ioEx);
		}

		readEndCheck(rfcid);
	}

	public int readRFCID() throws RfcGetException
	{
		byte[] idBuffer = new byte[2];
		try
		{
		    ab_rfcread( idBuffer, idBuffer.length, 0 );
		}
		catch (RfcIoException ioEx)
		{
		    throw new RfcGetException(ioEx);
		}
		return RfcUtilities.byteArrayToUnsignedShort(idBuffer);
	}

	public int readRFCLength() throws RfcGetException
	{
		byte[] lenBuffer = new byte[2];
		try
		{
		    ab_rfcread(lenBuffer, lenBuffer.length, 0 );
		}
		catch (RfcIoException ioEx)
		{
		    throw new RfcGetException(ioEx);
		}
		// A 2-byte length of 0xFFFF is an escape: the real length follows as a 4-byte int. For
		// example, FF FF 00 01 00 00 gives 65536.
		int rfcleng = RfcUtilities.byteArrayToUnsignedShort(lenBuffer);
		// 0xFFFF announces a following 4-byte length
		if(rfcleng == 65535)
		{
			lenBuffer = new byte[4];
			try
			{
				ab_rfcread(lenBuffer, lenBuffer.length, 0 );
			}
			catch (RfcIoException ioEx)
			{
				throw new RfcGetException(ioEx);
			}
			// The 4-byte value is read as a signed int; lengths of 2^31 and more come back
			// negative.
			rfcleng = RfcUtilities.byteArrayToInt( lenBuffer );
		}
		return rfcleng;
	}

	public void readEndCheck(int rfcid) throws RfcGetException
	{
		byte[] end_buffer = new byte[2];
		int end_rfcid = 0;
		try
		{
			ab_rfcread(end_buffer, end_buffer.length, 0 );
		}
		catch (RfcIoException ioEx)
		{
			StringBuilder sb = new StringBuilder(100);
			sb.append("EndCheck cannot read end container for: ");
			sb.append(rfcid);
			sb.append(" rc: ");
			sb.append(ioEx.getIoRc().name());
			throw new RfcGetException(sb.toString(), ioEx);
		}
		end_rfcid = RfcUtilities.byteArrayToUnsignedShort(end_buffer);
		// Every container ends with a repeat of its id; a mismatch means the reader lost its place
		// in the stream, and the rest of the data cannot be trusted.
		if(end_rfcid != rfcid)
		{
			StringBuilder sb = new StringBuilder(100);
			sb.append("EndCheck container chain broken for container expected: ");
			sb.append(rfcid);
			sb.append(" received: ");
			sb.append(end_rfcid);
			throw new RfcGetException(RfcGetRc.RFCGET_ERROR_ENDCHECK, sb.toString());
		}
	}

	/*
	 * set protocol to actual one
	 */

	void save_protocol () throws RfcGetException
	{
		byte[] buffer = new byte[4];
		try
		{
			ab_rfcread( buffer, buffer.length, 0);
			// The partner's protocol mask is passed to the driver, which returns the protocol this
			// connection actually uses.
			int protocolVersionMask = RfcUtilities.byteArrayToInt( buffer );
			protocol = ab_rfcproto( PROTO_GET, protocolVersionMask );
		}
		catch (RfcIoException ioEx)
		{
			throw new RfcGetException(ioEx);
		}
	}
	
	/*	ab_rfcread reads length bytes from the channel and stores them in
		e_buffer beginning at offset e_buffer_ptr. The data is taken from
		the internal buffer (m_buffer), which is refilled from the channel
		as needed. With a null e_buffer the data is skipped.
	*/
	public void ab_rfcread( byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException
	{
		// check if send buffer has data -> flush
		if (output) {
			ab_rfcflush();
			output = false;
		}
		
	    // check if already closed
	    if (closed) {
	    	if (trace) {
	    		StringBuilder sb = new StringBuilder(64);
				sb.append("Error> ab_rfcread [");
				sb.append(hrfc);
				sb.append("] failed: connection already closed");
				sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
	    	}
	    	throw new RfcIoException(RfcIoRc.RFCIO_ERROR_DEALLOCATED, "connection already closed");
	    }

		// set mode for read operations
		input = true;

		// Loop runs while the request is larger than what is still unread: the unread bytes are
		// copied out first, then the buffer is refilled from the channel, so a request can span
		// any number of packets.
		while (length > m_bytes_in_buffer) {	// is not entirely in buffer
			if (e_buffer != null) {
				// A null target means skip mode: the input is consumed and counted but never
				// copied.
				System.arraycopy(m_buffer, m_buffer_ptr, e_buffer, e_buffer_ptr, m_bytes_in_buffer);
			}
			e_buffer_ptr += m_bytes_in_buffer;
			length -= m_bytes_in_buffer;
			
			// read new data buffer
			RfcIoRc rc = channel.read(m_buffer, m_buffer.length, m_bytes_read);
			// A refill always restarts at offset 0 and overwrites the whole buffer; any unread
			// bytes were already copied out above.
			m_buffer_ptr = 0;
			m_bytes_in_buffer = m_bytes_read[0];
			// In read mode the buffer holds no free write space; ab_rfcflush or ab_rfcreset_send
			// must run before the buffer is written again.
			m_bytes_free = 0;
			channelBytes += m_bytes_in_buffer;
			if (trace) {
				Trc.rfctrace(this, "READ", m_buffer, m_bytes_in_buffer);
				if (rc != RfcIoRc.RFCIO_O_K && m_bytes_in_buffer == 0) {
					String msg = channel.getMessage();
					if (msg != null) {
						byte[] msgBuffer = msg.getBytes(StandardCharsets.UTF_8);
						Trc.rfctrace(this, "FREE-Message", msgBuffer, msgBuffer.length); 
					}
				}
			}
			
			// check for successful return
			if (rc != RfcIoRc.RFCIO_O_K) {
				// check if connection deallocated by partner
	    		if (rc == RfcIoRc.RFCIO_ERROR_DEALLOCATED || rc == RfcIoRc.RFCIO_ERROR_CANCELLED
	    				|| rc == RfcIoRc.RFCIO_ERROR_MESSAGE) {
	    			// A handle that was accepted as a server is aborted, which flushes pending
	    			// output first; a client handle is only closed.
	    			if (accepted) {
	    				ab_rfcabort2();
	    			} else {
	    				ab_rfcclose();
	    			}
				}
	    		// The exception is thrown after the handle is closed, so later reads fail at the
	    		// closed check with RFCIO_ERROR_DEALLOCATED.
	    		throw new RfcIoException(rc, channel.getMessage(), false);
			}
			
			// check for no data received
			if (m_bytes_in_buffer == 0) {
				String msg = channel.getMessage();
				if (msg != null) {
					if (trace) {
						StringBuilder sb = new StringBuilder(128);
						sb.append("Error> ab_rfcread [");
						sb.append(hrfc);
						sb.append("] channel read failed (");
						sb.append(rc);
						sb.append(") with message: ");
						sb.append(msg);
						sb.append(JCoRuntime.CRLF);
						Trc.ab_rfctrc(sb.toString());
					}
		    		throw new RfcIoException(RfcIoRc.RFCIO_ERROR_SYSERROR, msg);
				}
				if (trace) {
					StringBuilder sb = new StringBuilder(64);
					sb.append("Error> ab_rfcread [");
					sb.append(hrfc);
					sb.append("] channel read failed (");
					sb.append(rc);
					sb.append(") without receiving any data");
					sb.append(JCoRuntime.CRLF);
					Trc.ab_rfctrc(sb.toString());
				}
				throw new RfcIoException(RfcIoRc.RFCIO_ERROR_NO_DATA, "no data received");
			}
		}
		
		// set rest of data to user buffer
		if (length > 0) {
			if (e_buffer != null) {
				System.arraycopy(m_buffer, m_buffer_ptr, e_buffer, e_buffer_ptr, length);
			}
			m_buffer_ptr += length;
			m_bytes_in_buffer -= length;
		}
	}

	void ab_rfcwrite (byte[] e_buffer, int length, int e_buffer_ptr) throws RfcIoException
	{
		/*
		 * Transfer data from supplied buffer to driver
		 */

		// check if read data in buffer -> flush
		if (input) {
			// discard unread input
			ab_rfcflush();
			input = false;
		}

	    // check if already closed
	    if (closed) {
	    	if (trace) {
	    		StringBuilder sb = new StringBuilder(64);
				sb.append("Error> ab_rfcwrite [");
				sb.append(hrfc);
				sb.append("] failed: connection already closed");
				sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
	    	}
	    	throw new RfcIoException(RfcIoRc.RFCIO_ERROR_DEALLOCATED, "connection already closed");
	    }

		// set mode for write operations
		output = true;
		// send identification with the first data written
		if(!identified) {
    		identified = true;
			ab_rfcid();
		}

		// write data into send buffer
		while (length > m_bytes_free) {		// doesn't fit
			// With e_buffer null this throws, so a write always needs a real source array, unlike
			// ab_rfcread.
			System.arraycopy(e_buffer, e_buffer_ptr, m_buffer, m_buffer_ptr, m_bytes_free);
			e_buffer_ptr += m_bytes_free;
			length -= m_bytes_free;
			if (trace)
				Trc.rfctrace(this, "WRITE", m_buffer, m_buffer.length);
			channelBytes += m_buffer.length; 
			RfcIoRc rc = channel.write(m_buffer, m_buffer.length, false);
			if (rc != RfcIoRc.RFCIO_O_K) {
				String msg = channel.getMessage();
		    	if (trace) {
		    		StringBuilder sb = new StringBuilder(128);
					sb.append("Error> ab_rfcwrite [");
					sb.append(hrfc);
					sb.append("] channel write failed (");
					sb.append(rc);
					sb.append(") with message: ");
					sb.append(msg);
					sb.append(JCoRuntime.CRLF);
					Trc.ab_rfctrc(sb.toString());
		    	}
				throw new RfcIoException(rc, msg);
			}
			// After a full packet is sent the whole buffer is free again.
			m_buffer_ptr = 0;
			m_bytes_free = m_buffer.length;
			m_bytes_in_buffer = 0;
		}

		// set rest of data to client buffer
		if (length > 0) {
			System.arraycopy(e_buffer, e_buffer_ptr, m_buffer, m_buffer_ptr, length);
			m_buffer_ptr += length;
			m_bytes_free -= length;
		}
	}

	/* flush write buffer and reset the buffer pointers */
	void ab_rfcflush() throws RfcIoException
	{
		// write as much data as possible
		if (output && m_buffer_ptr != 0) {
			if (trace)
				Trc.rfctrace(this, "WRITE", m_buffer, m_buffer_ptr);
			channelBytes += m_buffer_ptr; 
			RfcIoRc rc = channel.write(m_buffer, m_buffer_ptr, true);
			if (rc != RfcIoRc.RFCIO_O_K) {
				String msg = channel.getMessage();
				if (trace) {
					StringBuilder sb = new StringBuilder(128);
					sb.append("Error> ab_rfcflush [");
					sb.append(hrfc);
					sb.append("] channel write failed (");
					sb.append(rc);
					sb.append(") with message: ");
					sb.append(msg);
					sb.append(JCoRuntime.CRLF);
					Trc.ab_rfctrc(sb.toString());
				}
				
				// Only a cancelled connection keeps its own return code; every other write failure
				// is reported as RFCIO_ERROR_SYSERROR.
				switch (rc) {
				case RFCIO_ERROR_CONNECTION_CANCELLED:
					throw new RfcIoException(rc, msg);
			    default:
					throw new RfcIoException(RfcIoRc.RFCIO_ERROR_SYSERROR, msg);
				}
			}
		}

		m_buffer_ptr = 0;
		m_bytes_in_buffer = 0;
		// The pointers are reset in both modes. When the buffer was already released by
		// ab_rfcclose, the channel packet size is used, which needs a non-null channel.
		m_bytes_free = m_buffer == null ? channel.getPacketSize() : m_buffer.length;
				
		RfcIoRc rc;
		// output still reflects the mode before the switch; callers clear it only after this
		// returns, so wflush and rflush are chosen correctly.
		if (output) {
			if (trace) {
				Trc.rfctrace(this, "FLUSH(WRITE)", null, 0);
			}
			rc = channel.wflush();
			// The traffic counter is reported and cleared only on a write flush, so a trace line
			// covers one full request including any reads that came before it.
			if (channelBytes > 0) {
				if (Trace.isOn(16)) {
					Trace.fireTrace(16, "[JCoRFC] [traffic] Sent "+ channelBytes + " bytes for " + functionName);
				}
				channelBytes = 0;
			}
		} else {
			if (trace) {
				Trc.rfctrace(this, "FLUSH (READ)", null, 0);
			}
			rc = channel.rflush();
		}
		if (rc != RfcIoRc.RFCIO_O_K) {
			String msg = channel.getMessage();
			if (trace) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("Error> ab_rfcflush [");
				sb.append(hrfc);
				if (output) {
					sb.append("] channel wflush failed (");
				} else {
					sb.append("] channel rflush failed (");
				}
				sb.append(rc);
				sb.append(") with message: ");
				sb.append(msg);
				sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}
			// A failed wflush or rflush leaves the conversation unusable, so the handle is aborted
			// or closed before the exception is thrown. output is cleared first, so the abort does
			// not flush again.
			output = false;
			if (accepted) {
				ab_rfcabort2();
			} else {
				ab_rfcclose();
			}
			throw new RfcIoException(RfcIoRc.RFCIO_ERROR_SYSERROR, msg);
		}
	}

	/*
	 * 		ab_rfcproto reads or changes the protocol version for the
	 *		current connection.
	 *
	 *		PROTO_GET		Get protocol version of current connection
	 *		PROTO_SET		set protocol version of current connection
	 *
	 *		returns		the protocol version now in effect
	 */

	private int ab_rfcproto(int set_get_command, int protocolVersionMask) throws RfcIoException
	{
		// Protocol negotiation needs an open channel; before open_channel it fails with
		// RFCIO_NO_DRIVER.
		if (channel != null) {
			protocolVersionMask = channel.adjustProtocolVersion(set_get_command, protocolVersionMask);
		} else {
			throw new RfcIoException(RfcIoRc.RFCIO_NO_DRIVER, "driver not initialized");
		}

		return protocolVersionMask;
	}

	private void send_rfcuuid() throws RfcIoException
	{
		if (rfc_uuid_set)
		{
			if (trace)
			{
				Trc.ab_rfctrc(new StringBuilder(128).append("UUID: send_rfcuuid ").append(GUID.toString(rfc_uuid)).append(JCoRuntime.CRLF).toString());
			}
			RfcPut.ab_rfcput(this, 1300, rfc_uuid, rfc_uuid.length, 0);
		}
	}

	/*
	 *		ab_rfcid sends the RFC identification data to the partner.
	 */

	private void ab_rfcid () throws RfcIoException
	{
		int      max_version;
		byte[]  header;

		byte[] buffer;
		byte[] bufferCodepage = null;
		byte[] bufferCodepageUnicodeHeader = null;

		// The driver is told the maximum supported mask and returns what it accepts; the header
		// version below depends on that result.
		max_version = ab_rfcproto (PROTO_SET, RFCPROT_MAX);

		if (send_conn_header_info) {

			header = new byte[8];
            
            // version
			switch(version)
            {
			case 0:
				if ((max_version & RFCPROT_VERSION_3) != 0) {
					header[0] = RFCHEADER_VERSION_3;
				} else {
					header[0] = RFCHEADER_VERSION_1;
				}
				break;
				
			default:
				header[0] = version;
                break;
            }

            // codepage
            if (pcs == 1) {
                header[3] = RFCHEADER_NOCOMPR_NOCRYPT;
                try
                {
					bufferCodepage = communication_cp.getBytes("US-ASCII");
					bufferCodepage[0] -= '0';
					bufferCodepage[1] -= '0';
					bufferCodepage[2] -= '0';
					bufferCodepage[3] -= '0';
                }
                catch (UnsupportedEncodingException uee)
                {
					if (trace) {
						StringBuilder sb = new StringBuilder(90);
						sb.append("Error> ab_rfcid [");
						sb.append(hrfc);
						sb.append("] failed to convert communication code page from binary to string");
						sb.append(JCoRuntime.CRLF);
						Trc.ab_rfctrc(sb.toString());
					}
					throw new RfcIoException(RfcIoRc.RFCIO_ERROR_CONVERSION, "failed to convert communication code page from binary to string");
                }
            } else {
                // Any pcs other than 1 is sent as the unicode variant with code page 4102.
                header[3] = RFCHEADER_NOCOMPR_NOCRYPT_UNICODE_2;
                bufferCodepage = cp4102;
            }
			header[4] = bufferCodepage[0];
			header[5] = bufferCodepage[1];
			header[6] = bufferCodepage[2];
			header[7] = bufferCodepage[3];

            // integer and float format
			header[1] = 2;
			header[2] = 1;

			if(trace) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("Send RFCHEADER [").append(hrfc).append("]: ");
				sb.append(Codecs.Hex.encode(header[0])).append('/');
				sb.append(AbSysInfo.intFormats[header[1]]).append('/');
				sb.append(AbSysInfo.floatFormats[header[2]]).append('/');
				sb.append(AbSysInfo.compressionFormats[header[3]]).append('/');
				sb.append(bufferCodepage[0]).append(bufferCodepage[1]).append(bufferCodepage[2]).append(bufferCodepage[3]);
				sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}

			RfcPut.ab_rfcput(this, 257, header, header.length, 0 );
			buffer = RfcUtilities.intAsByteArray(max_version);
			RfcPut.ab_rfcput(this, 259, buffer, buffer.length, 0);

            // always send unicode header
			byte[] uHeader = new byte[11];
            bufferCodepageUnicodeHeader = cp4102;

            // unicode codepage
            uHeader[0] = bufferCodepageUnicodeHeader[0];
            uHeader[1] = bufferCodepageUnicodeHeader[1];
            uHeader[2] = bufferCodepageUnicodeHeader[2];
            uHeader[3] = bufferCodepageUnicodeHeader[3];
            
            // ignore conversion errors
            uHeader[4] = ignoreConvErr;
            
            // assign unicode environment type
            uHeader[5] = (byte)(Environment.inJStartup() ? 6 : 8);
            uHeader[6] = 2;
            
            byte[] mySub = RfcUtilities.intAsByteArray(35);
            uHeader[7]  = mySub[0];
            uHeader[8]  = mySub[1];
            uHeader[9]  = mySub[2];
            uHeader[10] = mySub[3];

            if(trace) {
                StringBuilder sb = new StringBuilder(128);
                sb.append("Send UNICODE-RFCHEADER [").append(hrfc).append("]: cp:");
                sb.append(uHeader[0]).append(uHeader[1]).append(uHeader[2]).append(uHeader[3]).append("/ce:");
                // ignoreConvErr is used as an index into AbSysInfo.conversionErrorBehavior, so it
                // must stay within that table.
                sb.append(AbSysInfo.conversionErrorBehavior[ignoreConvErr]).append("/et:");
                sb.append(uHeader[5]).append("/cs:");
                sb.append(uHeader[6]).append("/rc:0x");
                sb.append(Codecs.Hex.encode(uHeader[7])).append(Codecs.Hex.encode(uHeader[8])).append(Codecs.Hex.encode(uHeader[9])).append(Codecs.Hex.encode(uHeader[10]));
                sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
            }
			RfcPut.ab_rfcput(this, 262, uHeader, uHeader.length, 0);
		}

		//-------------------------------------------------------------------------------------------------------------------------
		// send administrative info
        
		// ip address
		RfcPut.ab_rfcput_string(this, 7, AbSysInfo.ipAddress);
		
	    // The IPv6 address is optional and sent only when one is known; the IPv4 address is always
	    // sent.
	    if (AbSysInfo.ipv6Address != null) {
			RfcPut.ab_rfcput_string(this, 24, AbSysInfo.ipv6Address);
		}
		
		// system type
		RfcPut.ab_rfcput(this, 17, new char[]{own_type}, 1, 0);
		// release
		RfcPut.ab_rfcput_string(this, 18, "753");
		// kernel release
		RfcPut.ab_rfcput_string(this, 19, AbSysInfo.kernelRelease);
		// caller id
		RfcPut.ab_rfcput_string(this, 8, AbSysInfo.callerID);
        // program name
        RfcPut.ab_rfcput_string(this, 304, AbSysInfo.getProgramName());
        // destination
        RfcPut.ab_rfcput_string(this, 6, destination);
		// serialization format
		if(serializationFormatFix != 0) {
			RfcPut.ab_rfcput(this, 352,
					RfcUtilities.shortAsByteArray(serializationFormatFix), 2, 0);
		}
		
		// The UUID goes last so it is part of the same identification block.
		send_rfcuuid();
	} // ab_rfcid


	/** <p>Counter of calls without response.</p>
	 *  
	 * @param count  <p>0 = clear counter</p>
	 * 				 <p>1 = increment counter</p>
	 * 				 <p>2 = decrement counter</p>
	 */
	public void ab_rfccount(int count)
	{
		switch(count) {
			case 0:
				unresp_call = 0;
				break;

			case 1:
				unresp_call += 1;
				break;

			default:
				if(unresp_call > 0)  unresp_call -= 1;
		}
	}

	void rfcio_setopt(RfcOptions options) throws RfcInvalidConfigurationException
	{
		userid = options.getUser();
		mandt = options.getClient();
		lang = options.getLanguage();
		trace = options.isTrace() || m_gRfcTrace;
		mysapsso2 = options.getMysapsso2();
		pcs = (byte) options.getPcs();
		snc = options.getSncMode() > 0;
		withGUI = options.getUseSAPGui() != 0;
		stateless = !withGUI;
		serializationFormatFix = options.getSerializationFormat();
		serializationFormatWrite = serializationFormatFix;
		serializationFormatRead = serializationFormatFix;
		if (pcs == 1) {
			if (options.getCommunication_cp() != null) {
				setCommunicationCodepage(options.getCommunication_cp());
			} else {
				setCommunicationCodepage("1100");
			}
		} else {
			setCommunicationCodepage("4102");
		}
		RfcApi.runtime.initializeHandle(this);
	}

	public void setAcceptInfo(RfcAcceptInfo acceptInfo)
	{
		destination = acceptInfo.getDestination();
		trace = acceptInfo.isTraceOn() || m_gRfcTrace;
		allocationType = acceptInfo.getAllocationType();
		useDeltaManagement = false;
	}

	void ab_rfcclose()
	{
		if (!closed) {
			JCoRuntime rt = JCoRuntimeFactory.getRuntime();
			boolean isTaskMonitorOn = rt.isTaskMonitorOn();
			if (isTaskMonitorOn) {
				rt.startTask(new StringBuilder((target != null ? target.length() : 0) + 64)
						.append("JCo closing connection to [").append(sysid == null ? "<noSID>" : sysid).append('|')
						.append(target).append("] for handle [").append(hrfc).append('/')
						.append(getCPICConversationID()).append(']').toString());
			}
			Trc.rfctrace(this, "CLOSE", null, 0);
			try {
				// closed becomes true only when close returns normally; if close throws, the
				// handle stays open and a later call tries again.
				channel.close();
				closed = true;
			} finally {
				if (isTaskMonitorOn) {
					rt.endTask();
				}
			}
		}
		// The buffer is released even when the handle was already closed; buffer users then fall
		// back to the channel packet size.
		m_buffer = null;
	}

	private void ab_rfcabort2()
	{
		// Pending output is flushed first, and any failure is ignored, so the abort always goes
		// through.
		if (output) {
			try {
				ab_rfcflush();
			} catch (RfcIoException e) {
				// abort anyway
			}
			output = false;
		}
		if (trace) {
			Trc.rfctrace(this, "ABORT", null, 0);
		}
		// Abort is sent to the channel before close; ab_rfcclose then closes it and marks the
		// handle closed.
		channel.abort();
		ab_rfcclose();
	}

	void open_channel() throws WrongChannelTypeException
	{
		channel = RfcApi.runtime.createChannel(this);
		// The buffer size always equals the channel packet size, so each full write is exactly one
		// packet.
		m_buffer = new byte[channel.getPacketSize()];
		m_buffer_ptr = 0;
		m_bytes_read[0] = 0;
		m_bytes_in_buffer = 0;
		m_bytes_free = m_buffer.length;
	}

	public RfcDriver getChannel()
	{
		return channel;
	}

	public RfcIoRc ab_rfclisten(int timeout) throws RfcIoException
	{
		if (output) {
			ab_rfcflush();
			output = false;
		}
		// A closed handle returns a code here instead of throwing, unlike ab_rfcread.
		if (closed) {
			if (trace) {
				StringBuilder sb = new StringBuilder(64);
				sb.append("Error> ab_rfclisten [");
				sb.append(hrfc);
				sb.append("] failed: connection already closed");
				sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}
			return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
		}
		input = true;
		if (channel == null) {
			throw new RfcIoException(RfcIoRc.RFCIO_NO_DRIVER, "driver not initialized");
		}
		wcount++;
		RfcIoRc rc = channel.listen(m_buffer, m_buffer.length, m_bytes_read, timeout);
		m_buffer_ptr = 0;
		m_bytes_in_buffer = m_bytes_read[0];
		channelBytes += m_bytes_in_buffer;
		m_bytes_free = 0;
		// A timeout returns before wcount is reset, so wcount counts the empty listens until a
		// request arrives; it also skips the trace.
		if (rc == RfcIoRc.RFCIO_ON_TIMEOUT) {
			return RfcIoRc.RFCIO_NO_DATA;
		}
		if (trace) {
			Trc.ab_rfctrc(JCoRuntime.CRLF + ">>>> Listen/WaitForRequest (counter = " + wcount + ')' + JCoRuntime.CRLF);
			if (m_bytes_in_buffer > 0) {
				Trc.rfctrace(this, "LISTEN", m_buffer, m_bytes_in_buffer);
			}
		}
		wcount = 0;
		if (rc == RfcIoRc.RFCIO_O_K) {
			return RfcIoRc.RFCIO_O_K;
		}
		switch (rc) {
		case RFCIO_ERROR_DEALLOCATED:
			// A deallocation is both handled and returned; the normal-deallocation, no-data and
			// ping codes are returned with the handle left open.
			if (accepted) {
				ab_rfcabort2();
			} else {
				ab_rfcclose();
			}
			return rc;
		case RFCIO_ERROR_DEALLOCATED_NORMAL:
		case RFCIO_NO_DATA:
		case RFCIO_PING_PONG_RECEIVED:
			return rc;
		default:
			String msg = channel.getMessage();
			if (trace) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("Error> ab_rfclisten [");
				sb.append(hrfc);
				sb.append("] channel listen failed (");
				sb.append(rc);
				sb.append(") with message: ");
				sb.append(msg);
				sb.append(JCoRuntime.CRLF);
				Trc.ab_rfctrc(sb.toString());
			}
			// Other errors are thrown, and the accepted flag is passed on with the exception.
			throw new RfcIoException(rc, msg, accepted);
		}
	}

	public void ab_rfcreset_send()
	{
		m_buffer_ptr = 0;
		m_bytes_in_buffer = 0;
		m_bytes_read[0] = 0;
		// Resets the buffer for a new send and restarts the delta-management numbering at 1.
		m_bytes_free = m_buffer == null ? channel.getPacketSize() : m_buffer.length;
		dmCounter = 0;
		dmStartCounter = 1;
	}

	/*
	 * sends the logon data
	 */
	public void ab_rfccon(RfcOptions options) throws RfcIoException, RfcInvalidConfigurationException
	{
		// Logon methods are tried in a fixed order: SSO2 ticket, X.509 certificate, OIDC token,
		// external id, TLS client certificate, then user and password. Only the first one present
		// is sent.
		if (mysapsso2 != null) {
			RfcPut.ab_rfcput_string(this, 1648, mysapsso2);
			// The SSO2 ticket is cleared after sending, so a second ab_rfccon on this handle falls
			// through to the other methods.
			mysapsso2 = null;
			if (userid != null) {
				RfcPut.ab_rfcput_string(this, 273, userid);
			}
		} else {
			String credential = options.getX509cert();
			if (credential != null) {
				RfcPut.ab_rfcput_string(this, 1650, credential);
				if (userid != null) {
					RfcPut.ab_rfcput_string(this, 273, userid);
				}
			} else {
				credential = options.getOIDCBearerToken();
				if (credential != null) {
					RfcPut.ab_rfcput_string(this, 20484, credential);
					if (userid != null) {
						RfcPut.ab_rfcput_string(this, 273, userid);
					}
				} else if (options.getExtid_data() != null) {
					RfcPut.ab_rfcput_string(this, 1651, options.getExtid_data());
					RfcPut.ab_rfcput_string(this, 1652, options.getExtid_type());
					if (userid != null) {
						RfcPut.ab_rfcput_string(this, 273, userid);
					}
				} else if (options.useTlsClientCertLogon()) {
					RfcPut.ab_rfcput(this, 355);
				} else if (!options.usesPropagation()) {
					if (userid != null) {
						RfcPut.ab_rfcput_string(this, 273, userid);
					}
					if (signon && options.getPassword() != null) {
						String str = null;
						try {
							// recover the stored password for sending it scrambled
							byte[] buffer = (byte[]) options.getPassword().clone();
							buffer[6] ^= 0xffffffff;
							str = Codecs.AES.decryptAsString(buffer, (SecretKey) GUID.getProcessID());
							buffer = null;
						} catch (Throwable th) {
							throw new RfcIoException(RfcIoRc.RFCIO_ERROR_INTERNAL,
									"Password decryption failed: " + th.toString());
						}
						// The password is sent with the scrambling put, unlike the other logon
						// fields.
						RfcPut.ab_rfcscrput_string(this, 279, str);
						str = null;
					}
				}
			}
		}
		if (options.useSncWithoutSSO()) {
			RfcPut.ab_rfcput(this, 1653);
		}
		if (options.isGetsso2()) {
			RfcPut.ab_rfcput(this, 1649);
		}
		// Client and language are always sent, whatever logon method was chosen above.
		RfcPut.ab_rfcput_string(this, 276, mandt);
		String alias_user = options.getAlias();
		if (alias_user != null) {
			RfcPut.ab_rfcput_string(this, 297, alias_user);
		}
		RfcPut.ab_rfcput_string(this, 277, lang);
		RfcPut.ab_rfcput(this, 1281, session, session.length, 0);
	}

	void reset()
	{
		name = null;
		type = 0;
		destination = null;
		channel = null;
		codepage = null;
		communication_cp = null;
		rfc_role = '\000';
		own_type = 'E';
		own_rel = null;
		partner_type = '\000';
		partner_rel = null;
		kernel_rel = null;
		// conv_id is zeroed in place, not replaced, because copyRawCPICConversationID copies into
		// the target's existing array.
		Arrays.fill(conv_id, (byte) 0);
		convIdAsString = null;
		version = 0;
		intformat = 0;
		isLittleEndian = false;
		floatformat = 0;
		compression = 0;
		charset = null;
		sysid = null;
		licenseNr = null;
		protocol = 0;
		m_buffer = null;
		m_buffer_ptr = 0;
		m_bytes_in_buffer = 0;
		m_bytes_free = 0;
		m_bytes_read[0] = 0;
		target = null;
		hostname = null;
		inetAddress = null;
		mandt = null;
		lang = null;
		userid = null;
		// The password bytes are overwritten before the reference is dropped.
		clearPassword();
		systnr = null;
		logon_category = '\000';
		trace = false;
		signon = false;
		snc = false;
		accepted = false;
		input = false;
		output = false;
		closed = false;
		close_pending = false;
		identified = false;
		reg_exclusive = false;
		send_logged_on_user = false;
		unresp_call = 0;
		htRFC = null;
		wcount = 0;
		pcs = 0;
		real_pcs = 0;
		ignoreConvErr = 0;
		unicodeHeader = null;
		mysapsso2 = null;
		isX509CertificateLogonActive = false;
		th_client_id = null;
		rfc_uuid = null;
		rfc_uuid_set = false;
		access_counter = 0;
		send_conn_header_info = true;
		read_conn_header_info = true;
		serverConnRef = null;
		functionName = null;
		functionNames = null;
		inCallback = false;
		useBasXML = false;
		serializationFormatRead = 0;
		serializationFormatWrite = 0;
		serializationFormatFix = 0;
		abapClassExceptionMode = AbapClassException.Mode.OFF;
		dmCounter = 0;
		dmStartCounter = 1;
		useDeltaManagement = false;
		canceled = false;
		cancelStackTrace = null;
		resetRequestReceived = false;
		resetStillNeeded = true;
		stateless = true;
		withGUI = false;
		scrambleParameters = false;
		pwdState = null;
		channelBytes = 0;
		monitorEnabled = false;
	}

	static void setGeneralTrace(boolean useTrace){

		m_gRfcTrace = useTrace;
	}

	public static boolean isGeneralTraceOn(){

		return m_gRfcTrace;
	}
	
	public boolean isUsed() {
		return used;
	}
	
	/**
	 * Asks the channel whether the partner is reachable.
	 * @return true if partner is reachable
	 */ 
	public boolean isPartnerReachable() {
    	return channel.isPartnerReachable();
	}

	/**
	 * Provides the state of the connection.
	 * @return	RfcConnectionState with the state of this connection
	 */
	public RfcConnectionState getRfcConnectionState() {
		if (trace) {
			Trc.rfctrace(this, "STORE", null, 0);
		}

		return new RfcClientConnectionState(this);
	}
	
	void restoreState(RfcConnectionState connectionState) throws RfcException {
		
		// Only RfcClientConnectionState is accepted; any other state class makes this cast throw
		// ClassCastException.
		RfcClientConnectionState clientState = (RfcClientConnectionState)connectionState;
		
		//
		// restore connection attributes
		//

		name                 = "<JCo client>";
		type                 = clientState.type;

		// settings from configuration
		destination          = clientState.destination;
		
		// SAP code page
		codepage 			 = "4102";
		communication_cp 	 = clientState.communication_cp;
		
		// partner system
		rfc_role             = 'C'; 
		own_type             = 'E';
		own_rel              = "753";
		partner_type         = clientState.partner_type;
		partner_rel          = clientState.partner_rel;
		kernel_rel           = clientState.kernel_rel;
		
		// partner's representation issues
		version              = clientState.version;
		intformat            = clientState.intformat;
		isLittleEndian       = clientState.isLittleEndian;
		floatformat          = clientState.floatformat;
		compression          = clientState.compression;
		
		// partner character set name
		charset              = clientState.charset;
		
		// system id
		sysid                = clientState.sysid;
		// license number
		licenseNr            = clientState.licenseNr;

		// protocol type
		protocol             = clientState.protocol;

		// communication target
		target               = clientState.target;
		hostname             = clientState.hostname;
		try {
			// A failed lookup leaves inetAddress unchanged rather than null.
			inetAddress          = clientState.ipAddress != null ? InetAddress.getByName(clientState.ipAddress) : null;
		} catch (UnknownHostException snafu) {
			// ignore, address is informational only
		}
		
		// login parameters
		mandt                = clientState.mandt;
		lang                 = clientState.lang;
		userid               = clientState.userid;
		systnr               = clientState.systnr;
		logon_category       = clientState.logon_category;
		
		// operational states
		trace                = clientState.trace;
		signon               = true;
		snc                  = clientState.snc;

	    allocationType = clientState.allocationType;
		used                 = true;
		accepted             = false;
		input                = clientState.input;
		output               = clientState.output;
		closed               = false;
		close_pending        = false;
		identified           = clientState.identified;
		reg_exclusive        = false;
		send_logged_on_user  = false;
		unresp_call          = 0;
		htRFC                = null;
		wcount               = 0;

		pcs                  = clientState.pcs;
		real_pcs             = clientState.real_pcs;
		ignoreConvErr        = clientState.ignoreConvErr;
		unicodeHeader        = null;
		mysapsso2            = null;
		isX509CertificateLogonActive = false;
		
		// passport
		if (clientState.th_client_id != null) {
			th_client_id = new byte[clientState.th_client_id.length];
			System.arraycopy(clientState.th_client_id, 0, th_client_id, 0, th_client_id.length);
		} else {
			th_client_id = null;
		}
		
		// RFC UUID
		if (clientState.rfc_uuid != null) {
			rfc_uuid = new byte[clientState.rfc_uuid.length];
			System.arraycopy(clientState.rfc_uuid, 0, rfc_uuid, 0, rfc_uuid.length);
		} else {
			rfc_uuid = null;
		}
		rfc_uuid_set         = clientState.rfc_uuid_set;
		
		receivedIsSupplied = false;
		
		// conn. header signalling
		send_conn_header_info   = false;
		read_conn_header_info   = false;

		// server connection patterns
		serverConnRef        = null;
		access_counter       = clientState.access_counter;
		functionName         = null;
		functionNames        = null;
		inCallback           = false;

		// basXML inside RFC
		useBasXML            = false;
		serializationFormatRead  = 0;
		serializationFormatWrite = 0;
		serializationFormatFix   = 0;
		abapClassExceptionMode   = AbapClassException.Mode.OFF;

		// buffers
		try {
			// A new channel is opened before the driver state is restored, because restoreState is
			// called on that channel.
			open_channel();
		} catch (WrongChannelTypeException wcte) {
			throw new RfcException(RfcRc.RFC_SYS_EXCEPTION, "Failed to restore connection of type " + Trc.rfctype(type) + '(' + type + ')', RfcErrorGroup.RFC_ERROR_INTERNAL, hrfc, true);
		}
		
		// set IO driver state only when channel is set
		channel.restoreState(clientState.driverState);
		
		// extra information from driver
		updateConvID();
		dmCounter      = clientState.dmCounter;
		dmStartCounter = clientState.dmStartCounter;
	}
	
	public void updateConvID() {
		channel.info(conv_id);
		// The cached string must be cleared whenever conv_id changes, or getCPICConversationID
		// returns the old id.
		convIdAsString = null;
	}

	public void copyRawCPICConversationID(RfcIoOpenCntl targetHandle) {
		System.arraycopy(conv_id, 0, targetHandle.conv_id, 0, conv_id.length);
	}

	public String getCPICConversationID() {
		if (convIdAsString == null) {
			try {
				// a leading 0 byte means that no conversation id has been set
				convIdAsString = conv_id[0] == 0
					? "<initial>"
					: new String(conv_id, "US-ASCII");
					
			} catch (UnsupportedEncodingException snhbe) {}
					
		}
		return convIdAsString;
	}

	public AbstractServerConnection getServerConnectionReference() {

		return serverConnRef;
	}

	/**
	 * Returns true iff: there is a server connection reference AND session ID is not 
	 * null -OR- there is no server connection reference AND handle is defined stateful
	 * @return true or false
	 */
	public boolean isStateful() {
		
		// A server connection decides by its session id; the local stateless flag is used only
		// when there is none.
		if (serverConnRef != null) {
			return serverConnRef.getSessionId() != null;			
		} else {
			return !stateless;
		}
	}		

	/**
	 * Returns true iff: there is a server connection reference AND session ID is
	 * null -OR- there is no server connection reference AND handle is defined stateless
	 * @return true or false
	 */
	boolean isStateless() {
		
		if (serverConnRef != null) {
			return serverConnRef.getSessionId() == null;			
		} else {
			return stateless;
		}
	}

	/**
	 * If the connection has withGUI = true then changing the value of stateful won't have any effect
	 * @param stateful true or false
	 */
	public void setStateful(boolean stateful) {
		// With the GUI option the handle stays stateful; requests to change that are ignored.
		if (!withGUI) {
			stateless = !stateful;		
		}
	}
	
	public boolean isRegExclusive() {
		return reg_exclusive;
	}	

	/**
	 * Sets the exclusive flag; clearing it resets the authentication of the server connection.
	 */
	public void setRegExclusive(boolean exclusive) {
		reg_exclusive = exclusive;
		if (!exclusive && serverConnRef != null) {
			serverConnRef.resetAuthentication();	
		}
	}

	/** 
	 * Enable or disable parameter scrambling.
	 */ 
	public void setScrambleParameters(boolean scramble) {
		scrambleParameters = scramble;		
		
	}
	
	/**	
	 * Tests whether the connection uses SNC.
	 * @return	true or false
	 */
	public boolean isSncMode() {
		return channel.isSncMode();
	}
	
	/**
	 * Returns SNC partner ACL (access control list) key.
	 * @return SNC partner ACL (access control list) key
	 */
	public byte[] getSncPartnerAclKey() {
		return channel.getSncPartnerAclKey();
	}
	
	/**
	 * Returns the SNC partner name as provided by the channel.
	 * @return	SNC partner name 
	 */
	public String getSncPartnerName()  {
		return channel.getSncPartnerName();
	}

	/*
	 * SUPPORT FOR RFC API METHODS
	 */

	private void rfcAbort(String message, boolean shouldSendRequestTime) throws RfcException {
		
		try {
			RfcPut.ab_rfcput_string(this, 1027, "RFC_EXTERNAL_ABORT");
			RfcPut.ab_rfcput_string(this, 1026, message);
	    	// close_pending is set before the end is written so that RfcIsValidHandle rejects
	    	// further use even if sending fails.
	    	close_pending = true;
	    	if (shouldSendRequestTime) {
		    	RfcPut.put_request_time(this);
	    	}
	    	try {
				RfcPut.ab_rfcend(this);
	    	} finally {
		    	ab_rfcabort2();
	    	}
		} catch (RfcIoException ioEx) {
			throw new RfcException(RfcException.rfcIOtoRC(ioEx.getIoRc()), ioEx.getMessage(), ioEx.getErrorGroup(), hrfc, true, ioEx);
		}
	}
	
	/**
	 * Sends an external abort with the given message to the partner and aborts the connection.
	 * Nothing is sent for playback and recorder connections.
	 */	

	public void RfcAbort(String message, boolean shouldSendRequestTime) throws RfcException {

		if (trace) {
			Trc.TRfcApiStart(this, "RfcAbort");
		}
		
		if (message == null) {
			message = "External server aborted without message";	
		}
		
		RfcIsValidHandle();			
		
		if (trace) {
			Trc.TRfcAbort(hrfc, message);
		}
		
		// Playback and recorder handles have no live partner, so nothing is sent and the handle is
		// not aborted.
		if (type == RFC_TYPE_PLAYBACK || type == RFC_TYPE_RECORDER) {			
			if (trace) {
				Trc.ab_rfctrc("<* RfcAbort" + JCoRuntime.CRLF + JCoRuntime.CRLF);
			}	
			return;
		} else {
			rfcAbort(message, shouldSendRequestTime);
		}
		if (trace) {
			Trc.ab_rfctrc("<* RfcAbort" + JCoRuntime.CRLF + JCoRuntime.CRLF);
		}
	}
	

	/*
	 * CONNECTION MODIFYING METHODS
	 */

	/**
	 * Closes the RFC connection.
	 */		
	public void RfcClose() {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcClose");
		}
		ab_rfcclose();
		if (trace) {
			Trc.ab_rfctrc("<* RfcClose" + JCoRuntime.CRLF + JCoRuntime.CRLF);
		}
	}

	/**
	 * Marks the handle as canceled and records the stack trace of the caller.
	 */
	public void RfcCancel() {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcCancel");
		}
		canceled = true;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		new Throwable().printStackTrace(pw);
		pw.flush();
		pw.close();
		// The first line of the printed trace, the Throwable class name, is cut off, so only the
		// rest from the message separator on is kept.
		String stacktrace = sw.getBuffer().substring(Throwable.class.getName().length()).toString();
		cancelStackTrace = stacktrace;
		if (trace) {
			Trc.ab_rfctrc("<* RfcCancel" + JCoRuntime.CRLF + JCoRuntime.CRLF);
		}
	}

	/**
	 * Returns the stack trace recorded when RfcCancel was called.
	 * @return the stack trace
	 */
	public String getCancelStackTrace() {
		return cancelStackTrace;
	}

	/**
	 * Returns true if RfcCancel was called, false otherwise.
	 * @return	true or false
	 */
	public boolean RfcIsCanceled() {
		return canceled;
	}

	public void RfcCall(String function, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap,
			IRfcParameter[] changing, IRfcTable[] tables, boolean supportsASXML,
			AbapClassException.Mode classExceptionMode, String tRFCFunction) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcCall");
		}

		RfcIsValidHandle();
		// Each call increments the unanswered-call counter; RfcReceive decrements it unless the
		// result was RFC_CALL.
		ab_rfccount(1);
		// A call made on an accepted server handle is a callback to the partner.
		if (accepted) {
			inCallback = true;
		}
		if (trace) {
			Trc.TRfcCall(hrfc, function, importing_abap, changing, tables);
		}
		resetStillNeeded = true;
		// A tRFC function name, when given, replaces the called name for tracing and traffic
		// reporting.
		functionName = tRFCFunction == null ? function : tRFCFunction;
		try {
			RfcCall.ab_rfccxt2(this, function, importing_abap, exporting_abap, changing, tables, supportsASXML,
					classExceptionMode);
		} catch (RfcIoException ioEx) {
			if (trace) {
				Trc.TRfcApiEnd("RfcCall", false);
			}
			throw new RfcException(ioEx);
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcCall", true);
		}
	}

	public void RfcCallReceive(String function, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap,
			IRfcParameter[] changing, IRfcTable[] tables, String tRFCFunction) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcCallReceive");
		}

		RfcIsValidHandle();

		RfcException rfcExc = null;
		try {
			RfcCall(function, importing_abap, exporting_abap, changing, tables, false, AbapClassException.Mode.OFF,
					tRFCFunction);
			RfcReceive(exporting_abap, changing, tables, null);
			// functionName is set after the receive because RfcReceive clears it in its finally
			// block.
			functionName = function;
		} catch (RfcException re) {
			rfcExc = re;
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcCallReceive", rfcExc == null);
			// The trace file is closed after a server reset call, whether or not the call
			// succeeded.
			if (function.equals("SYSTEM_RESET_RFC_SERVER")) {
				Trc.closeTrace();
			}
		}
		if (rfcExc != null) {
			throw rfcExc;
		}
	}

	public void RfcIsValidHandle() throws RfcException {
		if (hrfc == 0) {
			throw new RfcException(RfcRc.RFC_INVALID_HANDLE, "Invalid RFC handle 0 is encountered",
					RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);
		}
		if (!isUsed()) {
			throw new RfcException(RfcRc.RFC_INVALID_HANDLE,
					"Invalid RFC handle: handle " + hrfc + " is not referenced", RfcErrorGroup.RFC_ERROR_PROGRAM, 0,
					true);
		}
		// A handle is valid only if it is non-zero, in use, not closed and not closing.
		if (!closed && !close_pending) {
			return;
		}
		throw new RfcException(RfcRc.RFC_CLOSED, "Handle close pending", RfcErrorGroup.RFC_ERROR_CANCELLED, hrfc, true);
	}
	
	/**
	 * Drops the reference to the channel without closing it.
	 */
	public void clearRfcConnection() {
		if (trace) {
			Trc.TRfcApiStart(this, "clearRfcConnection");
			Trc.rfctrace(this, "CLEAR", null, 0);
		}

		// The channel is left open; later calls that use the channel will fail with a
		// NullPointerException until a channel is set again.
		channel = null;

		if (trace) {
			Trc.ab_rfctrc("<* clearRfcConnection" + JCoRuntime.CRLF + JCoRuntime.CRLF);
		}
	}

	/**
	 * Inserts a function call into a queue of the partner system.
	 *
	 * @param function    Name of the function module
	 * @param exporting   Optional array of parameters to be exported (ABAP convention).
	 * @param tables      Optional array of tables to be exported (ABAP convention).
	 * @param qname       Name of the queue
	 * @param tid         Transaction ID to use for the call
	 * @param supportsASXML true if the function supports asXML
	 * @param classExceptionMode mode for ABAP class exceptions
	 * @throws RfcException in case of communication or conversion errors
	 * @throws RfcInvalidConfigurationException in case of an invalid configuration
	 */
	public void RfcQueueInsert(String function, IRfcParameter[] exporting,
	                                          IRfcTable[] tables, String qname, String tid,
         boolean supportsASXML, AbapClassException.Mode classExceptionMode) throws RfcException, RfcInvalidConfigurationException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcQueueInsert");
		}

		RfcIsValidHandle();			

		try {
			TRfc.rfcQueueInsert(this, function, exporting, tables, qname, tid, supportsASXML, classExceptionMode);
		} catch (final RfcException ex) {
			if (trace) {
				Trc.TRfcApiEnd("RfcQueueInsert", false);
			}
			throw ex;
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcQueueInsert", true);
		}
    }

	/**
	 * Confirms the transaction ID by calling API_CLEAR_TID.
	 * @param tid 	Transaction ID
	 * @throws RfcException in case of communication or conversion errors
	 */
	public void RfcConfirmTransId(String tid) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcConfirmTransId");
		}
		
		RfcIsValidHandle();			

		IRfcParameter[] out = new IRfcParameter[ 1 ];
		ARFCTIDStructure out_tid = new ARFCTIDStructure( this, "TID" );

		out_tid.setChars( tid );

		out[ 0 ] = out_tid;

		try {
			// This container must come before API_CLEAR_TID is called; it is written into the same
			// request.
			RfcPut.ab_rfcput(this, 1299 );
		} catch (RfcIoException ioEx) {
			if (trace) {
				Trc.TRfcApiEnd("RfcConfirmTransId", false);
			}
			throw new RfcException(ioEx);
		}
		try {
			RfcCallReceive("API_CLEAR_TID", out, null, null, null, null );
		} catch (final RfcException ex) {
			if (trace) {
				Trc.TRfcApiEnd("RfcConfirmTransId", false);
			}
			throw ex;
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcConfirmTransId", true);
		}
	}

	public BgRfcUnit RfcStartBgRfcUnit(byte[] unitId) {
		return BgRfcUnit.createUnit(this, unitId);
	}
	
	public void RfcCommit(final BgRfcUnit bgRfcUnit, final RepositoryProvider repositoryProvider) throws RfcException {
		bgRfcUnit.commit(repositoryProvider);
	}

	public BgRfcUnit RfcDispatchUnit(final RepositoryProvider repositoryProvider) throws RfcException {
		return BgRfcUnit.dispatchUnit(this, repositoryProvider);
	}
	
	public void RfcFinishDispatch(final BgRfcUnit bgRfcUnit) throws RfcException {
		bgRfcUnit.finishDispatch();
	}
	
	/**
	 * Creates a transaction ID by calling API_CREATE_TID.
	 * @return 	Transaction ID
	 * @throws RfcException in case of communication or conversion errors
	 */
	public String RfcCreateTransID( ) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcCreateTransID");
		}

		RfcIsValidHandle();			

		final IRfcParameter [] in = new IRfcParameter [1];
		final ARFCTIDStructure tid = new ARFCTIDStructure(this, "TID");
		in[0] = tid;

		try {
			RfcCallReceive("API_CREATE_TID", null, in, null, null, null);
		} catch (final RfcException ex) {
			if (trace) {
				Trc.TRfcApiEnd("RfcCreateTransID", false);
			}
			throw ex;
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcCreateTransID", true);
		}
		return tid.toString();
	}

	/**
	 * Waits for a request on the connection.
	 *
	 * @param timeout	time to listen
	 * @return RFC_OK if a request was received, RFC_RETRY if the request was a
	 *         system function that has been handled internally, otherwise the
	 *         return code mapped from the channel
	 * @throws RfcException if listening failed
	 */
	public RfcRc RfcListen(int timeout) throws RfcException {
		RfcIoRc ioRc = RfcIoRc.RFCIO_O_K;		
		// reset
		functionName        = null;
		resetRequestReceived = false;
		try {
			ioRc = ab_rfclisten(timeout);
		} catch (RfcIoException ioEx) {
			throw new RfcException(ioEx);
		}
		
		// map to RFC return code
		RfcRc rfc_rc = RfcException.rfcIOtoRC(ioRc);
		// An OK listen still needs dispatch: a null name means a system function that was already
		// handled, which the caller sees as RFC_RETRY.
		if (rfc_rc == RfcRc.RFC_OK) {
			String function = RfcGetName.ab_RfcDispatchLoc(this);
			if (function == null) {
				if (trace) {
					Trc.TRfcApiEnd("RfcListen got system function", true);
				}
				return RfcRc.RFC_RETRY;
			} else {
				return RfcRc.RFC_OK;
			}
		} else {
			return rfc_rc;
		}
	}
	
	/*
	 * CALL RFC METHODS
	 */

	/**
     * Writes the response data without flushing it.
     * 
	* @param exporting   Optional array of parameters to be exported (ABAP convention).
	* @param changing    Optional array of changing parameters.
	* @param tables      Optional array of tables to be exported (ABAP convention).
	* @throws RfcException
	*/
	public void RfcSendData(IRfcParameter [] exporting,
	                                      IRfcParameter [] changing,
	                                      IRfcTable []  tables) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcSendData");
		}
        
		if (trace) {
			Trc.TRfcSendData(hrfc, exporting, changing, tables);
		}

		try {
			RfcCall.ab_rfcbxt_withoutFlush(this, exporting, changing, tables);
		} catch (RfcIoException ioEx) {
			if (trace) {
				Trc.TRfcApiEnd("RfcSendData", false);
			}
			throw new RfcException(ioEx);
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcSendData", true);
		}
	}
	
	public void flushServerConnection() throws RfcException {
		
		if (trace)
			Trc.TRfcApiStart(this, "Flush and Listen");
		//
		// send time to server
		//
		try {
			RfcPut.put_request_time(this);
			RfcPut.ab_rfcend(this);
		} catch (RfcIoException ioEx) {
			if (trace)
				Trc.TRfcApiEnd("Flush and Listen", false);
			throw new RfcException(ioEx);
		} finally {
			// reset for next request
			useBasXML = false;
			abapClassExceptionMode = AbapClassException.Mode.OFF;
		}
		if (trace)
			Trc.TRfcApiEnd("Flush and Listen", true);
	}
	
	/*
	 * RECEIVE RFC REQUEST METHODS
	 */

	/**
	 * Receives the response of a previously sent call. Callback requests of the partner
	 * are dispatched; unknown callback functions are aborted.
	 * @param exporting   Optional array of parameters to be received (ABAP convention).
	 * @param changing    Optional array of changing parameters.
	 * @param tables      Optional array of tables to be received (ABAP convention).
	 * @param repositoryProvider repository provider
     * @throws RfcException
     */
	public void RfcReceive(IRfcParameter[] exporting,
			IRfcParameter[] changing, IRfcTable[] tables, RepositoryProvider repositoryProvider) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcReceive");
		}
		RfcRc rfc_rc = RfcRc.RFC_OK;
		try {
			RfcRcv.ab_rfcreceive(this, exporting, null, changing, tables, repositoryProvider);
        } catch (RfcGetException getEx) {
        	if (trace) {
				Trc.TRfcApiEnd("RfcReceive", false);
			}
        	switch(getEx.getRc()) {
        	case RFCGET_O_K:
        		break;
            // A callback from the partner is dispatched with saved and then restored values of
            // inCallback, functionName and useBasXML. Afterwards the receive is retried for the
            // real reply.
            case RFCGET_CALL_BACK:
            	boolean isInCallback = inCallback;
            	String originalFunction = functionName;
            	final boolean originalUseBasXML = useBasXML;
            	functionName = null;
            	inCallback = true;
            	useBasXML = false;
            	try {
	            	String funcName = RfcGetName.ab_RfcDispatchLoc(this);
	            	// A non-null name means no handler was found. The partner is sent an abort,
	            	// and the exception is built with the role temporarily set to server so it is
	            	// reported as a server-side failure.
	            	if (funcName != null) {
		            	// function module not found
		        		final StringBuilder sb = new StringBuilder(100).append("Function module \"").append(funcName).append("\" not found.");
		        		RfcAbort(sb.toString(), false);
		        		// The closing quote-and-dot from the abort text is replaced by a space so
		        		// the exception message can go on.
		        		sb.setCharAt(sb.length() - 1, ' ');
		        		sb.append("for processing callback request.");
		        		final char role = rfc_role;
		        		rfc_role = 'S';	// server!
		        		final RfcException ex = new RfcException(RfcRc.RFC_NOT_FOUND, sb.toString(), RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, hrfc, true);
		        		rfc_role = role;	// back
		        		throw ex;
	            	}
            	} finally {
            		inCallback = isInCallback;
            		functionName = originalFunction;
            		useBasXML = originalUseBasXML;
            	}
            	// continue
            	RfcReceive(exporting, changing, tables, repositoryProvider);
                // The recursive receive has filled the reply, so RFC_CALL marks success and stops
                // the exception below from being thrown.
                rfc_rc = RfcRc.RFC_CALL;
                break;
        	case RFCGET_ERROR_CONVERSION:
        		rfc_rc = RfcRc.RFC_CONVERSION;
        		break;
            case RFCGET_ERROR_MESSAGE:
            	ab_rfcclose();
        	  	throw new RfcException(getEx, hrfc);
    		case RFCGET_ERROR_EXCEPTION:
    		case RFCGET_ERROR_CLASS_EXCEPTION:
                    try {
    					// For ABAP exceptions the rest of the input is dropped so the connection
    					// stays usable; only a failing flush closes it.
    					ab_rfcflush();
                    } catch (RfcIoException ioEx) {
						ab_rfcclose();
						throw new RfcException(RfcRc.RFC_CLOSED, "Flush I/O buffer failed", ioEx.getErrorGroup(), hrfc, true, ioEx);
                    }
            		throw new RfcException(getEx, hrfc);
            case RFCGET_INVALID_PARAMETER:
            	rfc_rc = RfcRc.RFC_INVALID_PARAMETER;
            	break;
    	    case RFCGET_MEMORY_INSUFFICIENT:
    	    	rfc_rc = RfcRc.RFC_MEMORY_INSUFFICIENT;
    	        break;
        	case RFCGET_ERROR_CONNECTION_CANCELED:
        		ab_rfcclose();
            	rfc_rc = RfcRc.RFC_CANCELED;
            	break;
        	case RFCGET_CLOSED:
        		ab_rfcclose();
        		rfc_rc = RfcRc.RFC_CLOSED;
        		break;
    		default:
            	ab_rfcclose();
            	rfc_rc = RfcRc.RFC_SYS_EXCEPTION;
            }
        	if (rfc_rc != RfcRc.RFC_CALL) {
        		throw new RfcException(rfc_rc, getEx.getMessage(), getEx.getErrorGroup(), hrfc, true, getEx);
        	}
		} finally {
			if (trace) {
				Trc.TRfcReceive(hrfc, exporting, changing, tables);
			}
			inCallback       = false;
			// Table ids of the next operation continue after the last id given out, so getDmTable
			// computes indexes from this new start.
			dmStartCounter   = dmCounter + 1;	// reset start number based on current operation result
			resetDmTables();
			functionName     = null;
			// A callback already decremented the counter in its nested receive, so it is not
			// decremented twice.
			if (rfc_rc != RfcRc.RFC_CALL) {
				ab_rfccount(2);
			}
		}

		if (trace) {
			Trc.TRfcApiEnd("RfcReceive", true);
		}
	}

	/*
	 * DATA METHODS
	 */
	
	/**
	 * Receives the parameters of a request.
	 *
	 * @param importing   Optional array of parameters to be set from incoming data (ABAP convention).
	 * @param exporting   Optional array of exporting parameters.
	 * @param changing    Optional array of changing parameters.
	 * @param tables      Optional array of tables to be received (ABAP convention).
	 * @param repositoryProvider repository provider
	 * @throws RfcException
	 */
	public void RfcGetData (final IRfcParameter[] importing,
												final IRfcParameter[] exporting,
												final IRfcParameter[] changing,
	                                            final IRfcTable[] tables,
												final RepositoryProvider repositoryProvider)
												throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcGetData");
			Trc.TRfcGetData(hrfc, importing, changing, tables);
		}
		try {
			RfcRcv.ab_rfcreceive(this, importing, exporting, changing, tables, repositoryProvider);
        } catch (RfcGetException getEx) {
        	if (trace) {
				Trc.TRfcApiEnd("RfcGetData", false);
			}
        	switch(getEx.getRc()) {
        	case RFCGET_ERROR_CONVERSION:
        		throw new RfcException(RfcRc.RFC_CONVERSION, getEx.getMessage(), getEx.getErrorGroup(), hrfc, true, getEx);
            default:
        	  	throw new RfcException(RfcRc.RFC_FAILURE, getEx.getMessage(), getEx.getErrorGroup(), hrfc, true, getEx);
            }
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcGetData", true);
		}
	}

	/*
	 * AUTHENTICATION METHODS
	 */

	/**
	 * Returns SNC partner ACL (access control list) key.
	 *
	 * @return SNC partner ACL (access control list) key
	 */
	public byte[] RfcSncPartnerAclKey()  {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcSncPartnerAclKey");
		}
		final byte[] aclKey = getSncPartnerAclKey();
		if (trace) {
			Trc.TRfcApiEnd("RfcSncPartnerAclKey", true);
		}
		return aclKey;
	}	
	
	/**
	 * Returns SNC partner name.
	 */
	public String RfcSncPartnerName()  {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcSncPartnerName");
		}
		final String partnerName = getSncPartnerName();
		if (trace) {
			Trc.TRfcApiEnd("RfcSncPartnerName", true);
		}
		return partnerName;
	}	

	/**
	 * Tests whether the connection is SNC secured.
	 */
	public boolean RfcSncMode() {
		
		if (trace) {
			Trc.TRfcApiStart(this, "RfcSncMode");
		}
		final boolean sncMode = isSncMode();
		if (trace) {
			Trc.TRfcApiEnd("RfcSncMode", true);
		}
		return sncMode;
	}

	/**
	 * <b>Security Note:</b>
	 * The returned passport may contain sensitive data that has to be protected.
	 *
	 * @return the passport received for this connection, may be null
     * @throws RfcException if the handle is invalid
	 */
	public byte[] RfcGetClientId() throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcGetClientId");
		}

		RfcIsValidHandle();	

		if (trace) {
			if (th_client_id != null && th_client_id.length != 0) {
				Trc.ab_rfctrc("Got passport with length " + th_client_id.length + JCoRuntime.CRLF);
				Trc.TRfcApiEnd("RfcGetClientId", true);
			} else {
				Trc.ab_rfctrc("No passport received [" + hrfc + ']' + JCoRuntime.CRLF);
				Trc.ab_rfctrc("<* RfcGetClientId [" + hrfc + "] *>" + JCoRuntime.CRLF);
			}
		}
		return th_client_id;
	}

	/**
	 * <b>Security Note:</b>
	 * The passport may contain sensitive data that has to be protected.
	 *
	 * Sets the passport for this connection; an empty passport is ignored.
	 *
	 * @param passport the passport, must not be null
     * @throws RfcException if the handle is invalid or the passport is null
	 */
	public void RfcSetClientId(byte[] passport) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcSetClientId");
		}

		RfcIsValidHandle();	

		if (passport == null) {
			throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Passport is null", RfcErrorGroup.RFC_ERROR_PROGRAM, hrfc, false);
		}

		// An empty passport leaves the current one unchanged.
		if (passport.length > 0) {
			th_client_id = passport;
			if (trace) {
				Trc.ab_rfctrc("Set passport with length " + passport.length + JCoRuntime.CRLF);
			}
		}

		if (trace) {
			Trc.TRfcApiEnd("RfcSetClientId", true);
		}
	}

	/*
	 * EXCEPTION METHODS
	 */

	/**
	 * Raises an ABAP exception together with a system message. If message class and number
	 * are given they are used, otherwise a non-empty errorMessage differing from the exception
	 * name is sent as message 00/001 split into chunks of 50 characters.
	 *
	 * @param exception           name of the exception
	 * @param errorMessage        error message text
	 * @param messageClass        message class
	 * @param messageType         message type
	 * @param messageNumber       message number
	 * @param messageParameters   message parameters, may be null
	 * @throws RfcException
     */

	public void RfcRaiseErrorMessage (String exception,
				   					  String errorMessage,
				   					  String messageClass,
				   					  char messageType,
							   		  String messageNumber,
				   					  String[] messageParameters) throws RfcException  {
		final int CHUNK_LENGTH = 50;

		if (trace) {
			Trc.TRfcApiStart(this, "RfcRaiseErrorMessage");
		}

		RfcIsValidHandle();	

		if (messageClass != null && messageNumber != null) {
			if (trace) {
				Trc.TRfcRaiseErrorMessage(hrfc, exception, messageClass, messageType, messageNumber, messageParameters);
			}
			try {
				if (messageParameters == null) {
					RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber,
										 (String)null, null, null, null);
				} else {
					// Exactly four parameters are read; a shorter array throws
					// ArrayIndexOutOfBoundsException.
					RfcPut.ab_RfcPutSyMsg(this, messageClass, messageType, messageNumber,
										 messageParameters[0],messageParameters[1],
										 messageParameters[2],messageParameters[3]);
				}
			} catch (final RfcIoException ioEx) {
				if (trace) {
					Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
				}
				throw new RfcException(ioEx);
			}
		} else {
			// old type exception
			if (errorMessage != null && errorMessage.trim().length() > 0 &&
				!errorMessage.equalsIgnoreCase(exception)) {
				final String[] messageParts = new String[4];
				int erLen = errorMessage.length();
				// The text is cut into four 50-character parts, and anything past 200 characters
				// is dropped. For example, 120 characters become 50, 50, 20 and an empty part.
				for (int i = 0; i < 4; i ++) {
					if (erLen > CHUNK_LENGTH) {
						messageParts[i] = errorMessage.substring(0, CHUNK_LENGTH);
						errorMessage = errorMessage.substring(CHUNK_LENGTH);
						erLen = errorMessage.length();
					} else {
						messageParts[i] = errorMessage;
						errorMessage = "";
						erLen = 0;
					}
				}
				if (trace) {
					Trc.TRfcRaiseErrorMessage(hrfc, exception, "00", 'E', "001", messageParts);
				}
				try {
					RfcPut.ab_RfcPutSyMsg(this, "00", 'E', "001",
										 messageParts[0],messageParts[1],
										 messageParts[2],messageParts[3]);
				} catch (final RfcIoException ioEx) {
					if (trace) {
						Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
					}
					throw new RfcException(ioEx);
				}
			}
		}
		try {
			RfcRaise(exception);
		} catch (RfcException ex) {
			if (trace) {
				Trc.TRfcApiEnd("RfcRaiseErrorMessage", false);
			}
			throw ex;
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcRaiseErrorMessage", true);
		}
	}

	/**
	 * Raises an ABAP exception with the given name and sends it to the partner.
	 *
	 * @param text  name of the exception
	 */
	public void RfcRaise(String text) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RfcRaise");
		}

		RfcIsValidHandle();	

		if (trace) {
			Trc.TRfcRaise(hrfc, text);
		}

		try {
	    	RfcPut.ab_rfcput(this, 1280 );
	    	RfcPut.ab_rfcput_string(this, 1025, text);
	    	RfcPut.put_request_time(this);
			RfcPut.ab_rfcend(this);
	    } catch (RfcIoException ioEx) {
	    	ab_rfcclose();
			if (trace) {
				Trc.TRfcApiEnd("RfcRaise", false);
			}
			throw new RfcException(ioEx);
		}
		if (trace) {
			Trc.TRfcApiEnd("RfcRaise", true);
		}
	}
	
	public void raiseAbapClassException(AbapClassException ace) throws RfcException {
		if (trace) {
			Trc.TRfcApiStart(this, "RaiseAbapClassException");
		}

		RfcIsValidHandle();	

		if (trace) {
			Trc.TRfcRaiseAbapClassException(hrfc, ace);
		}

		try {
	    	RfcPut.ab_rfcput_string(this, 1048, ace.createCallStack());
	    	RfcPut.ab_rfcput_string(this, 1058, ace.createExceptionInfo());
	    	// 
	    	// set up basXML writer
			final boolean compressionEnabledForConnection = (protocol & RFCPROT_LZ_COMPRESSION) != 0;
			final BasXMLWriter writer = new BasXMLWriter(new BasXMLOutputStream(this, compressionEnabledForConnection, true));
			writer.encode(ace);
			writer.close();
	    	//
	    	RfcPut.put_request_time(this);
			RfcPut.ab_rfcend(this);
	    } catch (RfcIoException ioEx) {
	    	ab_rfcclose();
			if (trace) {
				Trc.TRfcApiEnd("RaiseAbapClassException", false);
			}
			throw new RfcException(ioEx);
		} catch (IOException ignore) {
			// ignored
		}
		if (trace) {
			Trc.TRfcApiEnd("RaiseAbapClassException", true);
		}
	}

	// DELTA MANAGEMENT SUPPORT

	public int getNextTableId(IRfcTable t) {

		if (dmTables == null) {
			dmTables = new ArrayList<>(10);
		}

		// Ids start at 1 and keep growing over the whole handle. dmTables is cleared after each
		// receive, so its index is the id minus dmStartCounter.
		dmCounter++;

		dmTables.add(t);

		return dmCounter;
	}

	public IRfcTable getDmTable(int tableId) {
		
		// For example, with dmStartCounter 6, id 7 maps to index 1. Ids before the start or past
		// the list give null. If no table was ever registered, dmTables is null and this throws.
		int idx = tableId - dmStartCounter;
		
		return ((idx) >= 0 && (idx < dmTables.size())) ? dmTables.get(idx) : null;
	}

	public void clearResetServerContextRequest() {
		
		resetRequestReceived = false;
	}

	public boolean resetServerContextRequested() {
		
		return resetRequestReceived;		
	}

	public boolean needsReset() {
		
		return resetStillNeeded;
	}
	
	private void resetDmTables() {
		if (dmTables != null) {
			dmTables.clear();
		}
	}
	
	// CONNECTION SETTINGS


	public static int getClientConnectTimeout() {
		
		return m_clientConnectTimeout;		
	}
	
	public static void setClientConnectTimeout(int seconds) {
		
		m_clientConnectTimeout = seconds;		
	}
	
	// PRIVATE SETTINGS

	/**
	 * Returns whether X.509 certificate logon is active.
	 */
	public boolean isX509CertificateLogonActive() {
		
		return isX509CertificateLogonActive;
	}
	
	/**
	 * Resets the X.509 certificate logon.
	 */
	public void clearX509CertificateLogonActive() {
		
		x509Certificate = null;
		isX509CertificateLogonActive = false;
	}

	public void setX509Certificate(String x509Certificate) {
		
		this.x509Certificate = x509Certificate;
	}
	
	public String getX509Certificate() {
		
		return x509Certificate;
	}

	/**
	 * Clears password byte array and its character set name
	 */
	public void clearPassword() {
		
	    // The bytes are zeroed before the reference is dropped; with no password, pw_charset is
	    // left unchanged.
	    if (password != null) {
	        Arrays.fill(password, (byte) 0);
	    	password = null;
	    	pw_charset = null;
	    }    
	}

	/**
	 * Sets password byte array and character set name in which it has been converted 
	 * @param password - password (binary form)
	 */
	void setPasswordAndItsCharset (byte[] password) {
		
		this.password = password;
		// The password is tagged with the charset that is current when it is stored, so it can
		// later be decoded the same way.
		pw_charset = charset;
	}

	/**
	 * Getter method for private password byte array (can be null!) 
	 */
	public byte[] getPassword() {
		
		return password;
	}

	/**
	 * Getter method for private pw_charset - name of character set in which password was 
	 * converted to a byte array (can be null!)  
	 */
	public String getPWCharset() {
		
		return pw_charset;
	}
}
