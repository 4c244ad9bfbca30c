/*
 * Provides the WebSocket side of an RFC socket driver. It builds the upgrade request header block,
 * computes the accept key and searches the server's response lines for expected header fields. It
 * reads frames through a HeaderReader and dispatches them by opcode, answering pings, checking
 * pongs, closing on close frames and copying data frames into the caller's buffer after unmasking.
 * The four-byte currentMask is shared: readIfMasked or internalReadWS must fill it for the current
 * frame before maskData, handlePing or handlePong use it. The check methods leave the index of the
 * matched header line in currentHeaderIndex, and sentClose and closeSuccessful track the closing
 * handshake.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.ws.HeaderReader;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public final class WebSocketHelper {

	/**
	 * Opcode values as they appear in the low four bits of a frame's first byte; closeWS and
	 * internalReadWS compare against them after masking with 15.
	 */
	private static final int CLOSE                       = 8;
	static final int PING                        = 9;
    static final int PONG                        = 10;
    private static final int BINARY_FRAME        = 2;

	/**
	 * OR-ing 128 sets the FIN bit in the first frame byte, so CLOSE_FIN is 136 and
	 * BINARY_FRAME_FIN is 130.
	 */
	static final int CLOSE_FIN                   = 128 | CLOSE;
    static final int PING_FIN                    = 128 | PING;
    static final int PONG_FIN                    = 128 | PONG;
    static final int BINARY_FRAME_FIN            = 128 | BINARY_FRAME;
    
    static final String CRLF                     = "\r\n";
    static final String HEADER_GET               = "GET";
    static final String HEADER_HTTP10            = "HTTP/1.0";
    static final String HEADER_HTTP11            = "HTTP/1.1";
    static final String HEADER_HTTP10_101        = HEADER_HTTP10 + " 101";
    static final String HEADER_HTTP11_101        = HEADER_HTTP11 + " 101";
    static final String BLANK                    = " ";
    static final String HEADER_HOST              = "Host: ";
    static final String HEADER_UPGRADE_WEBSOCKET = "Upgrade: websocket";
    static final String HEADER_CONNECTION_UPGRADE = "Connection: Upgrade";
    static final String HEADER_SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key: ";
    
    /**
     * Fixed GUID that the WebSocket handshake appends to the client key before hashing;
     * generateSecWebSocketKey uses it.
     */
    private static final String WEBSOCKET_ID     = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final String SHA1             = "SHA1";
    
    static final String HEADER_SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version: 13";
    static final String HEADER_SEC_WEBSOCKET_ACCECPT = "Sec-WebSocket-Accept: ";
    static final String HEADER_USER_AGENT            = "user-agent: ";
    private static final String HEADER_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol: rfc.sap.com";
    private static final String HEADER_RFC_OPTIONS_DELTA_OFF  = "sap-rfc-options: rfc-delta=off";
    private static final String HEADER_SAP_RFC_SUBTYPE_SYNC   = "sap-rfc-subtype: sync";
    
    /**
     * Decoded fields of one frame header as returned by HeaderReader.read; internalReadWS copies
     * currentMask into the helper's own mask only when isMasked is set.
     */
    public static final class WebSocketHeader {
    	public int opCode;
    	public int payloadlength;
    	public byte[] b_extendedPayloadLength = null;
    	public boolean isMasked;
    	public byte[] currentMask    = new byte[4];
    }
    
    /**
     * Resolves to "sap-rfcpro-suppvers: 5-5" and is sent by
     * addProprietaryHeaderFieldsAndFinishTag.
     */
    private static final String HEADER_RFCPRO_SUPPVERS = new StringBuilder(24)
        .append("sap-rfcpro-suppvers: ")
        .append(5)
        .append("-")
        .append(5)
        .toString();
    
    /**
     * Resolves to "sap-rfcser-suppvers: 2-3".
     */
    private static final String HEADER_RFCSER_SUPPVERS = new StringBuilder(24)
        .append("sap-rfcser-suppvers: ")
        .append(2)
        .append("-")
        .append(3)
        .toString();
    
    /**
     * Marker values of the 7-bit length field saying that a 16-bit or 64-bit extended length
     * follows.
     */
    static final int PAYLOAD_LENGTH_16BIT = 126;
    static final int PAYLOAD_LENGTH_64BIT = 127;
    /**
     * Matches a CRLF pair first, otherwise any single line-break character, so a CRLF splits as
     * one break and not two.
     */
    static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085]";
    
    static final byte[] PING_DATA = "PING".getBytes(StandardCharsets.UTF_8);

    // minimal response from SERVER when trying to upgrade to WEBSOCKET
    // HTTP/1.0 101\r\n
    // Upgrade: WebSocket\r\n
    // Connection: Upgrade\r\n
    // Sec-WebSocket-Protocol:rfc.sap.com\r\n
    // Sec-WebSocket-Accept:s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n
    // \r\n
    static final int                        minimalUpgradeHandshakeSizeFromServer = 129;

    /**
     * Mask key of the frame being read; XOR-ing with it both masks and unmasks.
     */
    final byte[] currentMask = new byte[4];

	/**
	 * Set by the checkHeaderField methods to the index of the first matching line, so a caller can
	 * read that line after a true result.
	 */
	int currentHeaderIndex;
    private AbstractSocketDriver driver = null;
    private final HeaderReader headerReader;
	boolean sentClose;
	/**
	 * Only closeWS sets this; cancel reports it.
	 */
	private boolean closeSuccessful;
	/**
	 * Chooses between the two ping/pong return codes of internalReadWS.
	 */
	boolean initialReadRequest = false;

    WebSocketHelper(final AbstractSocketDriver driver, final HeaderReader headerReader) {
        this.driver = driver;
        this.headerReader = headerReader;
        sentClose = false;
        closeSuccessful = false;
    }

	/**
	 * The comparison is inclusive: with lastReceivedTime 1000, interval 500 and now 1500 a ping is
	 * due, provided none is outstanding.
	 */
	static boolean isPingDue(final boolean sentPing, final long lastReceivedTime, final long interval, final long now) {
		return (!sentPing && lastReceivedTime + interval <= now);
	}

	/**
	 * Same time test as isPingDue, but only while a ping is outstanding, meaning no traffic has
	 * arrived within the interval since then.
	 */
	static boolean isPongTimeoutExpired(final boolean sentPing, final long lastReceivedTime, final long interval, final long now) {
		return (sentPing && lastReceivedTime + interval <= now);
	}

	
	// ****************************** masking / unmasking ********************************
	
	final void maskData(byte[] buffer, int length) {
		// The mask repeats every four bytes, so byte 5 is XOR-ed with mask byte 1; applying it
		// twice restores the input.
		for(int i = 0; i < length; i++) {
			buffer[i] = (byte) (buffer[i] ^ this.currentMask[i % this.currentMask.length]);
		}
	}
    
    // generating Sec-WebSocket-Accept (part of Upgrade header)
	final static String generateSecWebSocketKey(final String inputKey) throws IOException {
		// The accept value is Base64 of the SHA-1 digest over the UTF-8 bytes of the client key
		// followed by the fixed GUID.
		byte[] acc = new StringBuilder(52)
	                    .append(inputKey)
	                    .append(WEBSOCKET_ID)
	                    .toString().getBytes(StandardCharsets.UTF_8);
		try {
			MessageDigest md = MessageDigest.getInstance(SHA1);
			return Codecs.Base64.encode(md.digest(acc));
		} catch (NoSuchAlgorithmException nsae) {
			// A missing SHA1 provider surfaces as an IOException, so callers only handle I/O
			// failures.
			throw new IOException(nsae);
		}
	}
	
	/**
	 * The last append adds a second CRLF, producing the empty line that ends the header block, so
	 * this must be the final call when building a request.
	 */
	final void addProprietaryHeaderFieldsAndFinishTag(final StringBuilder buffer) {
	    buffer.append(HEADER_SEC_WEBSOCKET_PROTOCOL).append(CRLF);
	    buffer.append(HEADER_RFC_OPTIONS_DELTA_OFF).append(CRLF);
	    buffer.append(HEADER_SAP_RFC_SUBTYPE_SYNC).append(CRLF);
	    buffer.append(HEADER_RFCPRO_SUPPVERS).append(CRLF);
	    buffer.append(HEADER_RFCSER_SUPPVERS).append(CRLF).append(CRLF);
	}
	
	/**
	 * Compares only the first endIndex characters, ignoring case; null lines are skipped and lines
	 * shorter than endIndex throw inside substring and count as no match. The first match wins.
	 */
	final boolean checkHeaderFieldMatches(final String[] s_data, final int endIndex, final String headerField) throws RfcException {
        for (int i=0; i<s_data.length; i++) {
            try {
                if (s_data[i] != null && (s_data[i].substring(0, endIndex)).equalsIgnoreCase(headerField)) {
                    currentHeaderIndex = i;
                    return true;
                }
            } catch (IndexOutOfBoundsException ioobe) {
                // line shorter than endIndex: no match
            }
        }
        return false;
	}
	
	/**
	 * Whole-line case-insensitive match; the first hit sets currentHeaderIndex.
	 */
	final boolean checkHeaderFieldEquals(final String[] s_data, final String headerField) {
        for (int i=0; i<s_data.length; i++) {
            if (s_data[i] != null && s_data[i].equalsIgnoreCase(headerField)) {
                currentHeaderIndex = i;
                return true;
            }
        }
        return false;
	}
	
	final boolean checkHeaderFieldStartsWith(final String[] s_data, String headerField) {
		      // Both sides are lowercased with Locale.ROOT so the prefix test does not depend on
		      // the default locale's case rules.
		      headerField = headerField.toLowerCase(Locale.ROOT);
        for (int i=0; i<s_data.length; i++) {
            if (s_data[i] != null && (s_data[i].toLowerCase(Locale.ROOT)).startsWith(headerField)) {
                currentHeaderIndex = i;
                return true;
            }
        }
        return false;
	}

	/**
	 * Sends a close frame, then drains incoming frames: each ping is answered with a pong and the
	 * loop continues, and any other frame ends the wait, marks the close as successful and closes
	 * the socket.
	 */
	final void closeWS() {
		try {
			this.driver.sendClose();
			if(this.driver.totalLengthInputStream != null) {
				while(true) {
					// At end of stream read returns -1, and -1 & 15 is 15, not PING, so the loop
					// ends instead of spinning.
					int finRSVOpcode = this.driver.totalLengthInputStream.read();
					int maskAndPayloadlength = this.driver.totalLengthInputStream.read();
					if((finRSVOpcode & 15) == PING) {
						boolean isMasked = this.readIfMasked(this.driver.totalLengthInputStream, maskAndPayloadlength);
						// Control frames carry at most 125 bytes, so the 7-bit field is the whole
						// length and no extended length is read.
						int payloadlength = maskAndPayloadlength & 127; // only control frames --> payload length is 7 bit wide
						this.handlePing(this.driver.totalLengthInputStream, payloadlength, isMasked);
					} else {
						break;
					}
				}
				closeSuccessful = true;
				this.closeAll();
				return;
			}
		} catch (IOException ioe) {
			if(Trace.isOn(16)) Trace.fireTrace(16, "[JCoRFC] closeWS returned error", ioe);
			// On failure the socket is closed quietly and the flag is cleared so cancel reports
			// the unsuccessful close.
			closeSuccessful = false;
			{
				try {
					this.driver.clientSocket.close();
				} catch (IOException e) {}
			}
		}
		// Reached after an I/O error or when there is no input stream; in the latter case the
		// socket is not closed here and closeSuccessful stays unchanged.
		this.driver.clearAll();
	}
	
	/**
	 * The socket is closed before driver state is cleared; if close throws, clearAll is skipped
	 * and the exception propagates.
	 */
	final void closeAll() throws IOException {
		this.driver.clientSocket.close();
		this.driver.clearAll();
	}

	/**
	 * Reads exactly length payload bytes, unmasks them with the current mask and echoes them back
	 * as the pong payload.
	 */
	final void handlePing(TotalLengthInputStream is, int length, final boolean isMasked) throws IOException {
		byte[] recBuffer = is.read(length);
		if (isMasked) {
			maskData(recBuffer, length);
		}
		driver.sendPong(recBuffer);
	}

	/**
	 * The driver decides whether the pong payload is acceptable; a false result makes
	 * internalReadWS close the connection.
	 */
	final boolean handlePong(TotalLengthInputStream is, int length, final boolean isMasked) throws IOException {
		byte[] recBuffer = is.read(length);
		if (isMasked) {
			maskData(recBuffer, length);
		}
		return driver.handlePong(recBuffer);
	}

    // ********************** basic function that reads data from WEBSOCKET ********************

    final RfcIoRc internalReadWS(TotalLengthInputStream is, final byte data[], final int[] returnReadBytes) {
        try {
        	WebSocketHeader header = null;
        	try {
        		header = this.headerReader.read();
        		// The interaction time is updated only after a header was read, which feeds the
        		// ping and pong timing checks.
        		driver.lastIOInteractionTime = System.currentTimeMillis(); // last read time
        	} catch (IllegalArgumentException e) {
        		// HeaderReader signals a length beyond int range with IllegalArgumentException,
        		// reported as a driver error without reading the payload.
        		driver.setMessageTRC("payload length does not fit to an int value: " + e.getMessage());
        		return RfcIoRc.RFCIO_ERROR_DRV;
        	}
        	if(header.isMasked) {
        		// Copies the frame's mask so maskData, handlePing and handlePong unmask with this
        		// frame's key.
        		System.arraycopy(header.currentMask, 0, this.currentMask, 0, this.currentMask.length);
        	}
        	int length = header.payloadlength;
        	switch (header.opCode) {
        		case CLOSE:
        			byte[] closedReason = is.read(header.payloadlength);
                    if(header.isMasked) {
                    	maskData(closedReason, header.payloadlength);
                    }
        			driver.setMessageTRC("Socket has been closed: " + new String(closedReason, StandardCharsets.UTF_8));
    				return closeWithoutWaitingForResponse();
    	        case PING:
    	        	handlePing(is, length, header.isMasked);
                    // The first read of a request gets RFCIO_PING_PONG_RECEIVED; reads within a
                    // request get the WITHIN_REQUEST variant.
                    if (this.initialReadRequest)
                        return RfcIoRc.RFCIO_PING_PONG_RECEIVED;
                    return RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST;
    	        case PONG:
    	        	if(handlePong(is, length, header.isMasked)) {
    	        		if (this.initialReadRequest)
                            return RfcIoRc.RFCIO_PING_PONG_RECEIVED;
    	        		return RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST;
    	        	} else {
    	        		return closeWithoutWaitingForResponse();
    	        	}
    	        // Every opcode other than close, ping and pong is treated as data; the payload
    	        // goes to offset 0 of data, so data must hold payloadlength bytes.
    	        default:
                	is.read(data, 0, header.payloadlength);
                	// Adds to the count rather than overwriting it, so a caller can total bytes
                	// over several frames.
                	returnReadBytes[0] += header.payloadlength;
                	if(header.isMasked) {
						maskData(data, length);
					}
        	}
        } catch (CanceledException ce) {
			driver.setMessage("read: Connection has been canceled " + ce.getMessage());
            return this.cancel() ? RfcIoRc.RFCIO_ERROR_CONNECTION_CANCELLED : RfcIoRc.RFCIO_ERROR_INTERNAL;
        } catch (IOException ioe) {
            driver.setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
            // A timeout is reported as RFCIO_NO_DATA rather than as a driver error.
            if(ioe.getCause() instanceof TimeoutException) {
            	return com.sap.conn.rfc.exceptions.RfcIoRc.RFCIO_NO_DATA;
            }
            return com.sap.conn.rfc.exceptions.RfcIoRc.RFCIO_ERROR_DRV;
        }
        return com.sap.conn.rfc.exceptions.RfcIoRc.RFCIO_O_K;
    }

	/**
	 * Skips the close frame if one was already sent, then closes the socket without waiting for
	 * the peer's reply.
	 */
	private final RfcIoRc closeWithoutWaitingForResponse() throws IOException {
		if(!sentClose) driver.sendClose();
        closeAll();
		return com.sap.conn.rfc.exceptions.RfcIoRc.RFCIO_ERROR_DEALLOCATED;
	}
	
	final boolean readIfMasked(TotalLengthInputStream is, int maskAndPayloadlength) throws IOException {
		// Bit 7 of the second frame byte is the mask flag; 0x85 means masked with length 5, after
		// which the four mask bytes are read into currentMask.
		boolean isMasked = (maskAndPayloadlength & 128) == 128;
		if(isMasked) {
            is.read(currentMask);
		}
		return isMasked;
	}

    /**
     * Closes the driver and reports closeSuccessful from the last closeWS run; the message
     * includes the handle and the stack trace recorded at cancel.
     */
    private final boolean cancel() {
        this.driver.close();
        if (closeSuccessful)
        	driver.setMessage("connection with handle " + this.driver.act_cntl.hrfc +
                    " closed after cancel" + JCoRuntime.CRLF +
                    "Stack trace: " + JCoRuntime.CRLF + this.driver.act_cntl.getCancelStackTrace());
        else
        	driver.setMessage("Cancel done, but no successful close: " + this.driver.getMessage());
        return closeSuccessful;
    }
    
    /**
     * Checks whether the bytes just before readOffset end a header block: CRLFCRLF, two LFs, two
     * CRs, two UTF-8 NEL sequences (C2 85) or two UTF-8 line or paragraph separators (E2 80
     * A8/A9). The last test looks back six bytes, so readOffset must be at least 6 when earlier
     * tests fail.
     */
    public static final boolean isEndTag(byte[] data, int readOffset) {
		if ((data[readOffset - 1] == '\n' && data[readOffset - 2] == '\r'
                        && data[readOffset - 3] == '\n' && data[readOffset - 4] == '\r')
			||  (data[readOffset - 1] == '\n' && data[readOffset - 2] == '\n')
                /* linefeed only */
			||  (data[readOffset - 1] == '\r' && data[readOffset - 2] == '\r')
			||  (data[readOffset - 1] == (byte) 0x85 && data[readOffset - 2] == (byte) 0xC2
                        && data[readOffset - 3] == (byte) 0x85 && data[readOffset - 4] == (byte)0xC2)
			||  (data[readOffset - 2] == (byte) 0x80 && data[readOffset - 3] == (byte) 0xE2
                        && data[readOffset - 5] == (byte) 0x80 && data[readOffset - 6] == (byte)0xE2
                        && (data[readOffset - 4] == (byte) 0xA9 || data[readOffset - 4] == (byte) 0xA8)
                        && (data[readOffset - 1] == (byte) 0xA9 || data[readOffset - 1] == (byte) 0xA8)))
            return true;
		return false;
	}
    
	public static final void checkPingPeriod(int periodInS) throws JCoException {
		// Zero is accepted; otherwise the range 10 to 86400 is inclusive, so 5 and 86401 fail
		// while 10 passes.
		if((periodInS < 10 && periodInS != 0) || periodInS > 86400) {
			throw new JCoException(101, " is neither 0 nor in the allowed range of [10..86400]");
		}
	}
    
	public static final void checkPongTimeout(int timeoutInS) throws JCoException {
		// Same rule as checkPingPeriod with an upper bound of 3600.
		if((timeoutInS < 10 && timeoutInS != 0) || timeoutInS > 3600) {
			throw new JCoException(101, " is neither 0 nor in the allowed range of [10..3600]");
		}
	}
}
