package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;
import com.sap.conn.rfc.driver.input.TotalLengthOutputStreamNIO;
import com.sap.conn.rfc.driver.ws.ServerHeaderReader;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * <p>This is the WebSocket server driver.
 *
 */
public final class WebSocketServerDriver extends ServerSocketDriver {
	
	/*
	 * the reason phrase of the http response we send back in the success case
	 */
	private static final String HEADER_SWITCHING_PROTOCOLS = "Switching Protocols" ; //$NON-NLS-N$
	
	/*
	 * the instance of helper class, clearer structure
	 */
	private final WebSocketHelper wsh;

	public WebSocketServerDriver(RfcIoOpenCntl iocntl) {
		super(iocntl);
		wsh = new WebSocketHelper(this, new ServerHeaderReader(this));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RfcIoRc accept(RfcAcceptInfo acceptInfo) {
		try {
			if (acceptInfo instanceof RfcWebSocketAcceptInfo) {
				this.acceptInfo = (RfcWebSocketAcceptInfo) acceptInfo;			
				createStreams();
				readAndCheckUpgradeHandshakeFromClient();
				AsynchronousSocketChannel clientChannel = this.acceptInfo.getClientChannel(); 
				// NIO wrappers hold the real channel inside, so the certificate lookup has to run
				// on the wrapped channel.
				if (clientChannel instanceof SocketChannelWrapperNIO)
				// for NI	
					storeX509CertIfGiven(((SocketChannelWrapperNIO)clientChannel).getClientChannel());
				// for AIO	
				else storeX509CertIfGiven(clientChannel);
				((TotalLengthInputStreamNIO)totalLengthInputStream).startReadingAsync();
				return RfcIoRc.RFCIO_O_K;
			}
		} catch (RfcException e) {
			setMessageTRC(String.format(RfcException.class.getSimpleName() + " during WebSocket handshake, msg: %s", e.getMessage()));			
			// A closed connection during the handshake maps to end-of-read; every other RFC
			// failure reports the connection as deallocated.
			return e.getRc() == RfcRc.RFC_CLOSED ? RfcIoRc.RFCIO_ERROR_ENDREAD : RfcIoRc.RFCIO_ERROR_DEALLOCATED;
		} catch (Throwable e) {
			setMessageTRC(String.format("%s during WebSocket handshake, msg: %s", e.getClass().getSimpleName(), e.getMessage()));			
			return RfcIoRc.RFCIO_ERROR_DEALLOCATED;							
		}		
		// Reached only when acceptInfo is not a WebSocket accept info, since every other path
		// returns or throws.
		Trace.fireTraceCritical("never should reach WebSocketServerDriver.accept with RFC_ERROR_INTERNAL", true);		
		return RfcIoRc.RFCIO_ERROR_INTERNAL;
	}
	
	private void storeX509CertIfGiven(AsynchronousSocketChannel clientChannel) throws CertificateEncodingException {
	// HTTPS case where TLSSocketChannelWrapperNIO is used	
		if (clientChannel instanceof TLSSocketChannelWrapperNIO) {
			final X509Certificate cert = ((TLSSocketChannelWrapperNIO)clientChannel).getX509Certificate();
			// Without a client certificate nothing is stored; a present one is kept Base64 encoded
			// in DER form.
			if (cert != null)
				act_cntl.setX509Certificate(Codecs.Base64.encode(cert.getEncoded()));
		}
	}	
	
	private void readAndCheckUpgradeHandshakeFromClient() throws Throwable {
		RfcWebSocketAcceptInfo ws_acceptInfo = (RfcWebSocketAcceptInfo)acceptInfo;
	// wait for read handshake from client
		while(!ws_acceptInfo.isSuccessfullyReadHandshake() && ws_acceptInfo.getOccuredException() == null)
			Thread.sleep(100);
	// failure during read	
		if (ws_acceptInfo.getOccuredException() != null)
			throw ws_acceptInfo.getOccuredException();
	// analyze data
		// each array entry is one header data field
		final ByteBuffer handshakeBuffer = ws_acceptInfo.getHandshakeBuffer();
		final String s_full_data = new String(handshakeBuffer.array(), 0, handshakeBuffer.position(), StandardCharsets.UTF_8);		
		// Splits on CRLF first and then on any single line terminator, so bare LF, CR and the
		// Unicode separators each end a header line; a CRLF pair never yields an empty field
		// between its two characters.
		final String [] s_data = s_full_data.split("\r\n|[\n\r\u2028\u2029\u0085]"); //$NON-NLS-N$
		if (ws_acceptInfo.isEndTagNotRead()) {
		// send failure response
			sendHTTPFailureResponse(400, "Bad Request");
		// throw exception			
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: end tag not read: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
		// Header-Field: 0
		// GET --- 1
		// /sap/bc/rfc --- 2
		// HTTP/1.1 --- 3
		if (!wsh.checkHeaderFieldMatches(s_data, 3, "GET")) { //$NON-NLS-N$
		// send failure response
			sendHTTPFailureResponse(405, "Method Not Allowed");
		// throw exception			
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: not a GET request: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
	// we have to make more investigation on the next field
		String currentField = s_data[wsh.currentHeaderIndex];
	// now we have to check if the client used the specific resource
		char endCharOfResource;
		// The resource must sit right after "GET " (offset 4) and be followed by ' ', '?' or '#',
		// so "/sap/bc/rfcx" is rejected with 404; the length check runs first so charAt never goes
		// past the end of a bare "GET /sap/bc/rfc".
		if (!currentField.startsWith("/sap/bc/rfc", 4) || currentField.length() == (4 + "/sap/bc/rfc".length()) ||
			((endCharOfResource = currentField.charAt(4 + "/sap/bc/rfc".length())) != ' ' && endCharOfResource != '?' && endCharOfResource != '#')) { //$NON-NLS-N$
		// send failure response
			sendHTTPFailureResponse(404, "Not Found");
		// throw exception			
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: not a valid resource: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
	// HTTP version at the end something like this
		boolean isHTTP10 = false;
		currentField = s_data[wsh.currentHeaderIndex];
		if (!currentField.endsWith("HTTP/1.1")) { //$NON-NLS-N$
			if (!currentField.endsWith("HTTP/1.0")) {//$NON-NLS-N$
			// send failure response
				sendHTTPFailureResponse(505, "HTTP Version not supported");
			// throw exception
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: HTTP Version not supported: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);														
			}
			// An HTTP/1.0 request is accepted, and the 101 status line is then answered with the
			// same version.
			isHTTP10 = true;
		}	
		//Header-Field: 1		
		// Host: server.example --- 4
		// User-Agent: Mozilla/4.0 (Windows 7 6.1) Java/1.7.0_71 --- 5
		// Upgrade: websocket --- 6
		// Connection: Upgrade --- 7
		// Sec-WebSocket-Key: h5d2MelnZW9kRTp3cBttLQ== --- 8
		// Sec-WebSocket-Version: 13 --- 9
		s_data[wsh.currentHeaderIndex] = null;
		// Each header field that has been matched is set to null before the next search, so later
		// lookups skip consumed entries and a duplicated header cannot satisfy two checks.
		if (!wsh.checkHeaderFieldStartsWith(s_data, "Host: ")) { //$NON-NLS-N$
			// send failure response
				sendHTTPFailureResponse(400, "Bad Request");
			// throw exception			
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain host header: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
		else if (act_cntl.trace) {
			// The Host value is compared against the local canonical name only when tracing is on,
			// and a mismatch is only traced; it never rejects the handshake.
			String givenHostName = s_data[wsh.currentHeaderIndex].substring("Host: ".length());
			String localHostName = InetAddress.getLocalHost().getCanonicalHostName();
			if (!localHostName.contains(givenHostName))
				Trc.ab_rfctrc("Given host name " + givenHostName + " not part of " + localHostName);
		}
		s_data[wsh.currentHeaderIndex] = null;
	
	// can be null, just informational	
		if (wsh.checkHeaderFieldStartsWith(s_data, "user-agent: ")) //$NON-NLS-N$
			s_data[wsh.currentHeaderIndex] = null;
		
	// compare for 6
		if (!wsh.checkHeaderFieldEquals(s_data, "Upgrade: websocket")) { //$NON-NLS-N$
			// send failure response
				sendHTTPFailureResponse(426, "Upgrade Required");
			// throw exception			
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain upgrade WebSocket value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
		s_data[wsh.currentHeaderIndex] = null;
	// compare for 7
		if (!wsh.checkHeaderFieldEquals(s_data, "Connection: Upgrade")) { //$NON-NLS-N$
			// send failure response
				sendHTTPFailureResponse(426, "Upgrade Required");
			// throw exception			
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain connection upgrade value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
		s_data[wsh.currentHeaderIndex] = null;
	// compare for 9
		if (!wsh.checkHeaderFieldEquals(s_data, "Sec-WebSocket-Version: 13")) { //$NON-NLS-N$
			// send failure response
				sendHTTPFailureResponse(426, "Upgrade Required");
			// throw exception			
				throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain WebSocket version value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L, false);			
		}
		s_data[wsh.currentHeaderIndex] = null;
	// compare for 8
		if (!wsh.checkHeaderFieldMatches(s_data, 19, "Sec-WebSocket-Key: ")) { //$NON-NLS-N$
			// send failure response
			sendHTTPFailureResponse(426, "Upgrade Required");
			// throw exception			
			throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain Sec-WebSocket-Key value: " + s_full_data, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0L,false);			
		}
		if (Trace.isOn(16))
			Trace.fireTrace(16, "[JCoRFC] Received Handshake: " + s_full_data);
	// get received websocketkey sent by client
		String receivedSecWebSocketKey = s_data[wsh.currentHeaderIndex].substring("Sec-WebSocket-Key: ".length());
		// The reply must carry the accept value derived from the client's key, otherwise a
		// WebSocket client refuses the upgrade.
		String s_sec_webSocketKey = WebSocketHelper.generateSecWebSocketKey(receivedSecWebSocketKey);			
		// and write to client				
		/*
		 * HTTP/1.1 101 Switching Protocols
		 * Upgrade: websocket
		 * Connection: Upgrade
		 * Sec-WebSocket-Accept: q52G455y+darXBSzUsnySypQrc4=
		 */
		final StringBuilder buf = new StringBuilder(129);
		// generic header 1
		buf.append(isHTTP10 ? "HTTP/1.0 101" : "HTTP/1.1 101").append(' '). //$NON-NLS-N$
			append(HEADER_SWITCHING_PROTOCOLS).append("\r\n"); 
		// header fields			
		buf.append("Upgrade: websocket").append("\r\n"); //$NON-NLS-N$
		buf.append("Connection: Upgrade").append("\r\n"); //$NON-NLS-N$
		buf.append("Sec-WebSocket-Accept: "); //$NON-NLS-N$
		buf.append(s_sec_webSocketKey).append("\r\n");
		// add SAP-JCoRFC header fields and the header finish tag
		wsh.addProprietaryHeaderFieldsAndFinishTag(buf);
		// The 101 response is sent only after every header check passed; any failure before this
		// point has already sent an HTTP error status and closed the connection.
		os.write(buf.toString().getBytes(StandardCharsets.UTF_8));
		os.flush();
	}
	
	private void sendHTTPFailureResponse(int statusCode, String message) throws IOException {
		// and write to client				
		/*
		 * HTTP/1.1 400 Bad Request
		 */
		final StringBuilder buf = new StringBuilder(35);
		// generic header
		buf.append("HTTP/1.1").append(' '). //$NON-NLS-N$
			append(statusCode).append(' ').
			append(message).append("\r\n");
		// The empty line ends the header block, so the client does not wait for more header data.
		buf.append("\r\n");// add last CRLF
		os.write(buf.toString().getBytes(StandardCharsets.UTF_8));
		os.flush();
	// close web socket connection
		wsh.closeAll();
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPartnerReachable() {
		// A second timeout while the previous pong is still pending means the partner did not
		// answer within the pong timeout, so it counts as unreachable without sending another
		// ping.
		if (((RfcWebSocketAcceptInfo)acceptInfo).isWaitingForPong()) {
			return false;
		}
		try {
			sendPing();
			// The read timeout is shortened to the pong timeout until handlePong restores the
			// normal read timeout.
			totalLengthInputStream.setTimeout(((RfcWebSocketAcceptInfo)acceptInfo).getPongTimeout(), TimeUnit.MILLISECONDS);
			((RfcWebSocketAcceptInfo)acceptInfo).setWaitForPong(true);
		} catch (IOException ioe) {
			if (Trace.isOn(1)) {
				 Trace.fireTrace(1, "isPartnerReachable: Connection is corrupted", ioe); //$NON-NLS-N$
			}
			try {
				clientSocket.close();
			} catch (IOException e) {
				// ignore, already tracing
			}
			clearAll();
			return false;
		}
		return true;
	}
	
	private void sendPing() throws IOException {
		// Byte 137 is 0x89, a final-fragment ping frame; the length byte is written unmasked as
		// server frames require, so PING_DATA must stay under 126 bytes.
		os.write(137);
		os.write(WebSocketHelper.PING_DATA.length);
		os.write(WebSocketHelper.PING_DATA);
		os.flush();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handlePong(byte[] recBuffer) {
		if (!((RfcWebSocketAcceptInfo)acceptInfo).isWaitingForPong()) { // not waiting for pong
			return true;
		}
		((RfcWebSocketAcceptInfo)acceptInfo).setWaitForPong(false); // no longer wait
		// The normal read timeout is restored before comparing data, so a mismatching pong still
		// leaves the stream in its usual timeout state.
		totalLengthInputStream.setTimeout(acceptInfo.getReadTimeout(), TimeUnit.MILLISECONDS);
		if (!Arrays.equals(WebSocketHelper.PING_DATA, recBuffer)) {
			setMessageTRC("received ping data " + Arrays.toString(WebSocketHelper.PING_DATA) + " not equal to pong data "
					+ Arrays.toString(recBuffer)); //$NON-NLS-N$
			return false;
		}
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendPong(byte[] recBuffer) throws IOException {
		os.write(138);// send pong with pong data from ping
		// The length is written as a single byte, so this encoding is only correct for payloads
		// under 126 bytes, which holds for control frames.
		os.write(recBuffer.length);
		os.write(recBuffer);
		os.flush();	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendClose() throws IOException {
		// Byte 136 is 0x88, a final-fragment close frame with an empty body; sentClose records
		// that the closing handshake was started here.
		os.write(136);// send close
		os.write(0);// send close without content
		os.flush();	
		wsh.sentClose = true;
	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RfcIoRc listen(byte[] buffer, int buffersize, int []bytes_read, int timeout) {
	// mark the initial read request
		wsh.initialReadRequest = true;
		try {
			return super.listen(buffer, buffersize, bytes_read, timeout);
		} finally {
		// reset
			wsh.initialReadRequest = false;
		}
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RfcIoRc read(byte[] buffer, final int buffersize, int []bytes_read) {
		RfcIoRc rc;
		boolean timeoutOccured;
		do {
			rc = super.read(buffer, buffersize, bytes_read);
			timeoutOccured = rc == RfcIoRc.RFCIO_NO_DATA;
		} while(timeoutOccured && isPartnerReachable());

		// A read that times out is retried for as long as the partner answers pings; once no pong
		// is pending and the ping cannot be sent, or a pong is still outstanding, the timeout
		// becomes a driver error.
		return timeoutOccured ? RfcIoRc.RFCIO_ERROR_DRV : rc;
	}
	
	@Override
	RfcIoRc internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) {
		bytes_read[0] = 0;	
		RfcIoRc rc;
		do {
		// read from totalLengthInputStream in case of no error
			rc = wsh.internalReadWS(is, buffer, bytes_read);
		
		} while(rc == RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST);

		return rc;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override	
	public RfcIoRc write(byte[] buffer, final int payloadlength, boolean last) {
		try {
			// Byte 130 is 0x82, a final binary frame. Payloads up to 125 use the length byte
			// directly, 126 to 65535 use marker 126 plus 2 bytes, and larger ones use marker 127
			// plus 8 bytes; for example 300 is sent as 126, 0x01, 0x2C.
			os.write(130);
			if (payloadlength > 65535) {
				os.write(127);
				os.write(RfcUtilities.longAsByteArray(payloadlength));
			} else if (payloadlength >= 126) {
				os.write(126);
				os.write(RfcUtilities.shortAsByteArray(payloadlength));
			} else {
				os.write(payloadlength);
			}
			os.write(buffer, 0, payloadlength);					
			os.flush();
		} catch (IOException ioe) {
			setMessage("WebSocketServerDriver write failed: " + ioe);
			return RfcIoRc.RFCIO_ERROR_SYSERROR;
		} 
		return RfcIoRc.RFCIO_O_K;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		if (clientSocket == null) {
			return;
		}
		// Short one-second timeouts keep the closing handshake from blocking shutdown on an
		// unresponsive partner.
		totalLengthInputStream.setTimeout(1L, TimeUnit.SECONDS);
		((TotalLengthOutputStreamNIO)os).setTimeout(1L, TimeUnit.SECONDS);
		wsh.closeWS();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RfcIoRc open(RfcOptions options) throws RfcException {
		throw new UnsupportedOperationException("not needed for server");	//$NON-NLS-N$
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public void info(byte[] info) {
	// no implementation	
    }	

	public TotalLengthInputStream getTotalLengthInputStream() {
		return totalLengthInputStream;
	}

}
