/*
 * Implements the RFC client transport over a tunnel socket that a shared CloudSocketFactory
 * creates, sending every message as a 45-byte header followed by the payload: one action byte, the
 * 8-byte conversation id, the 32-byte connection identifier and a 4-byte payload length. open must
 * run first. It creates the socket, sends the logon parameters and takes the conversation id,
 * connection identifier and partner version from the reply. write, the read path, ping, cancel and
 * close all reuse those values and the shared driverBuffer scratch array. write sends an invoke
 * datagram before the first container of each call, while internalRead keeps reading frames,
 * sending pings when the socket is idle and canceling on user cancel or a missing pong.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.rt.neo.CloudSocketFactory;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Tunnel communication driver for on-prem connections on Neo.
 */
public final class NeoSocketDriver extends ClientSocketDriver
{
	/**
	 * Keys of the Properties that open hands to the socket factory.
	 */
	private static final String SCC_VERSION = "SCC_VERSION";
	private static final String USE_PROPAGATION = "USE_PROP";
	private static final String PRINCIPAL_TYPE = "PRINCIPAL_TYPE";
	private static final String PRINCIPAL_TOKEN = "PRINCIPAL_TOKEN";
	private static final String SCC_LOCATION_ID = "SCC_LOCATION_ID";
	
	// action codes of the tunnel protocol
	private final static byte  OPEN_REQUEST = '\0';
	private final static byte  INVOKE_REQUEST = 1;
	private final static byte  CLOSE_REQUEST = 2;
	private final static byte  RFC_REQUEST = 3;
	private final static byte  RFC_REQUEST_FINAL = 4;
	private final static byte  SCC_RESPONSE = 5;
	private final static byte  RFC_RESPONSE = 6;
	private final static byte  SCC_ERROR = 7;
	private final static byte  RFC_CANCEL = 8;
	private final static byte  SCC_PING = 9;
	private final static byte  INVOKE_REQUEST_WITH_DATA = 10;
	private final static byte  INVOKE_UNIT = 11;
	
	/**
	 * Shared by every driver instance and set through setSocketFactory; volatile so a factory set
	 * on one thread is seen by open on another, and open fails with RFC_FAILURE while it is null.
	 */
	private volatile static CloudSocketFactory socketFactory;

	/**
	 * Scratch space for 4-byte length fields and for the 45-byte frame header; 48 bytes covers the
	 * largest use, and because many methods overwrite it, its content is only meaningful right
	 * after the read that filled it.
	 */
	private byte []driverBuffer;

	/**
	 * Filled from the partner's SCC_RESPONSE in open (8 and 32 bytes); every outgoing frame
	 * repeats both right after the action byte, and info exposes conv_id.
	 */
	private byte []conv_id;
	private byte []connectionIdentifier;
	
	// partner version is set in open and read by write
	private byte partnerVersion = 0;
	/**
	 * True until the first container of a call is written; write sends the function-name datagram
	 * only while it is set and sets it again after the last container.
	 */
	private boolean firstFunctionContainer;
	/**
	 * Containers written in the current call, counted from 1; write uses it to decide when to
	 * probe for an early decline and resets it to 0 after the last container.
	 */
	private int containerCounter = 0;
	
	/**
	 * Only allocates the fixed-size id and scratch buffers; no socket exists until open.
	 */
	public NeoSocketDriver(RfcIoOpenCntl iocntl)
	{
		super(iocntl);
		driverBuffer = new byte[48];
		conv_id = new byte[8];
		connectionIdentifier = new byte[32];
		firstFunctionContainer = true;	
	}
	
	@Override
	public RfcIoRc open(RfcOptions options) throws RfcException
	{		
		// Checked before any state is touched, so a missing factory leaves the control block
		// unchanged.
		if (socketFactory == null)
		{
			throw new RfcException(RfcRc.RFC_FAILURE, "Socket factory needs to be set to open an on-prem connection", RfcErrorGroup.RFC_ERROR_INTERNAL, 0, true, null);
		}
		// for open a new uuid is created
	    act_cntl.rfc_uuid = GUID.createGUID();
	    act_cntl.rfc_uuid_set = true;
	    // and a trace entry is written
	    if (act_cntl.trace) {
	    	Trc.ab_rfctrc("UUID: Neo socket driver open create uuid:" + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
	    }
	    // this is a signon connection
		act_cntl.signon = true;
		// get com header and fill into connection buffer
		byte[] communicationHeader = get_com_head(act_cntl.trace);
		// The communication header goes at the start of the connection buffer and its length is
		// taken from the free space, so later data is appended behind it.
		System.arraycopy(communicationHeader, 0, act_cntl.m_buffer, 0, communicationHeader.length);
		act_cntl.m_buffer_ptr = communicationHeader.length;
		act_cntl.m_bytes_free -= communicationHeader.length;
		
		act_cntl.sysid = "<empty>";
		
		// The task monitor covers only socket creation; endTask sits in finally so the task also
		// ends when creation fails.
		JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		boolean isTaskMonitorOn = rt.isTaskMonitorOn();
		if(isTaskMonitorOn) {
			StringBuilder msg = new StringBuilder(256);
			msg.append("JCo executing connect").append(" [").append(act_cntl.sysid).append('|').append(act_cntl.target).append('|').append("<empty>]");
			rt.startTask(msg.toString());
		}

		Properties socketProperties = new Properties();
		socketProperties.setProperty(SCC_VERSION, String.valueOf(options.getCloudConnectorVersion()));
		socketProperties.setProperty(USE_PROPAGATION, String.valueOf(options.usesPropagation()));
		
		String principalType = options.getPrincipalType();
		// A principal token is passed on only together with a principal type; a token without a
		// type is dropped.
		if(principalType != null) {
			socketProperties.setProperty(PRINCIPAL_TYPE, principalType);
			
			String principalToken = options.getPrincipalToken();
			if(principalToken != null)
				socketProperties.setProperty(PRINCIPAL_TOKEN, principalToken);
		}
		
		socketProperties.setProperty(SCC_LOCATION_ID, options.getCloudConnectorLocationId());
		
		act_cntl.target = socketProperties.toString();
		try {
			clientSocket = socketFactory.createSocket(socketProperties);
			createStreams();
		}catch(java.io.IOException e) {
			throw new com.sap.conn.rfc.exceptions.RfcException(RfcRc.RFC_CLOSED, "Opening socket to partner failed: " + e.getMessage(), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, e);
		}finally {
			if(isTaskMonitorOn) {
		    	rt.endTask();
		    }
		}			
		try {
			StringBuilder sb = new StringBuilder(150);
			// Builds a form-encoded logon string; for example user USER1, client 001, type 'a',
			// ashost host1 and sysNr 00 give
			// "userName=USER1&abapClient=001&ashost=host1&sysNr=00". Only user and client are
			// URL-encoded, and a missing client still sends an empty "abapClient=".
			if(act_cntl.userid != null) {
				sb.append("userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8")).append('&');
			}

			if(act_cntl.mandt != null) {
				sb.append("abapClient=").append(URLEncoder.encode(act_cntl.mandt, "UTF-8")).append('&');
			}else {
				sb.append("abapClient=&");
			}

		    // Type 'a' sends a host with its system number; type 'b' sends a message server and
		    // group, with sysID only when no msserv is given. Any other type aborts after the
		    // socket has already been created.
		    switch (options.getType()) {
				case 'a':
					sb.append("ashost=").append(options.getAshost()).append("&sysNr=").append(options.getSysnr());
					break;
		    
				case 'b':
					String msserv = options.getMsserv();
					sb.append("mshost=").append(options.getMshost());
					if(msserv == null)
						sb.append("&sysID=").append(options.getR3name());
					else
						sb.append("&msserv=").append(msserv);
					sb.append("&group=").append(options.getGroup());
					break;
				default:
					throw new RfcException(RfcRc.RFC_FAILURE, "Unsupported type '" + options.getType() + "' for NeoSocketDriver", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, false);
			}
	    
			byte[] frame = sb.toString().getBytes(StandardCharsets.UTF_8);
			// Flushed at once because the reply is read next on the same thread.
			writeDatagram(OPEN_REQUEST, frame, frame.length);
			os.flush();

			// read the action byte
			int action = totalLengthInputStream.read();
			// The first reply byte is the action; -1 means the stream ended before any reply.
			switch (action)
			{
				case -1:
					throw new RfcException(RfcRc.RFC_FAILURE, "Opening connection to backend failed. No data received from partner side.", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
				// The reply carries the ids this driver must echo in every later frame; if its
				// payload is empty, partnerVersion stays 0, which makes write use the synchronous
				// invoke.
				case SCC_RESPONSE:
					// read the conversation id and connection id
					totalLengthInputStream.read(conv_id);
					totalLengthInputStream.read(connectionIdentifier);
					
					totalLengthInputStream.read(driverBuffer, 4);
						
					int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
					if(messageLength > 0) {
						// read partner version to correctly interrupt write
						byte[] messageBytes = totalLengthInputStream.read(messageLength);
						partnerVersion = messageBytes[0];
					}
					break;
				// The 40 id bytes are skipped, and the UTF-8 message text that follows becomes the
				// exception text.
				case SCC_ERROR:
					totalLengthInputStream.skip(40);
					totalLengthInputStream.read(driverBuffer, 4);
					
					messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
					
					byte[] messageBytes = totalLengthInputStream.read(messageLength);
					throw new RfcException(RfcRc.RFC_FAILURE, "Opening connection to backend failed: " + new String(messageBytes, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
				default:
					throw new RfcException(new RfcIoException(RfcIoRc.RFCIO_ERROR_INTERNAL, "Invalid communication state on open (Action " +  action + " not expected)"));
			}
		}catch (java.net.SocketTimeoutException ste)
		{
			// This catch must precede the IOException catch because SocketTimeoutException is a
			// subclass; the text reports the connect timeout configured in RfcIoOpenCntl.
			StringBuilder msg = new StringBuilder(180);
			msg.append("Timeout occurred while establishing the connection to an ABAP system. Remote system accessed via destination ").append(options.getDestination()).append(" did not reply within ").append(RfcIoOpenCntl.getClientConnectTimeout()).append(" seconds.");    
			throw new RfcException(RfcRc.RFC_TIMEOUT, msg.toString(), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
		}catch (java.io.IOException e)
		{
			throw new RfcException(RfcRc.RFC_FAILURE, "IOError on tunnel socket during connect attempt.", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, e);
		}
		// The handshake counts as I/O for the ping schedule, and setDefaultSOTimeout replaces the
		// timeout used while connecting.
		lastIOInteractionTime = System.currentTimeMillis();
		
		try {
			setDefaultSOTimeout();
		}catch (java.net.SocketException e) {
			throw new RfcException(RfcRc.RFC_FAILURE, "SocketException on tunnel socket when resetting socket timeout.", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, e);
		}
		// this is the normal conv_id
		act_cntl.updateConvID();
	    return RfcIoRc.RFCIO_O_K;
	}
	    
	@Override
	public RfcIoRc accept(RfcAcceptInfo acceptInfo)
	{
		throw new UnsupportedOperationException("accept only available for server");
	}

	@Override
	public void close()
	{
		// Closing a driver whose socket was never created does nothing.
		if (clientSocket == null)
			return;
		try {
			// Sends a CLOSE_REQUEST frame with zero payload length; write errors are ignored
			// because the socket is closed in finally either way, then clearAll runs.
			os.write(CLOSE_REQUEST);
			os.write(conv_id);
			os.write(connectionIdentifier);
			driverBuffer[0] = 0;
			driverBuffer[1] = 0;
			driverBuffer[2] = 0;
			driverBuffer[3] = 0;
			os.write(driverBuffer, 0, 4);
			os.flush();
		}catch (IOException e) {
			// we are not interested in the result
		}finally {
			try {
				clientSocket.close();
			}catch (IOException e) {
				// we are not interested in the result
			}
		}
		clearAll();
	}
	
	/**
	 * Tracks at most one outstanding ping. With the last I/O at 0 ms, a ping becomes due at 60000
	 * ms, and if nothing arrives afterwards the pong counts as missing at 70000 ms; pingSent is
	 * cleared when a pong or another SCC reply is seen.
	 */
	public static final class SccPing
	{
		public final static long pingIntervalMs = 60000; 
		public final static long pingTimeoutMs = 10000;
		
		public boolean pingSent = false;
		
		/**
		 * Only due while no ping is outstanding, so idle timeouts cannot stack pings.
		 */
		private boolean isDue(long lastReceivedTime, long now)
		{
			return pingSent == false && lastReceivedTime + pingIntervalMs <= now;
		}
		/**
		 * Measured from the last received data rather than from the ping send time, because
		 * sendPing does not update lastIOInteractionTime.
		 */
		private boolean isPongTimeoutExpired(long lastReceivedTime, long now)
		{
			return pingSent == true && lastReceivedTime + pingIntervalMs + pingTimeoutMs <= now;			
		}
	}
	private final SccPing ping = new SccPing();

	
	/**
	 * A zero-length SCC_PING frame, flushed immediately so the partner can answer while this side
	 * waits on a read.
	 */
	private void sendPing() throws IOException
	{
		os.write(SCC_PING);
		os.write(conv_id);
		os.write(connectionIdentifier);
		
        driverBuffer[0] = 0;
        driverBuffer[1] = 0;
        driverBuffer[2] = 0;
        driverBuffer[3] = 0;
        os.write(driverBuffer, 0, 4);
		os.flush();
		
		// Does not modify the write behaviour
		ping.pingSent = true;
	}
	/**
	 * Sends a ping and blocks for the reply header. Any connector reply, even SCC_ERROR, counts as
	 * reachable; end of stream or an unexpected action counts as unreachable, and an IOException
	 * also closes the socket and clears the driver.
	 */
	@Override
	public boolean isPartnerReachable()
	{
		int action;
		int messageLength;

		try
		{
			// Write header
			sendPing();

			// Read header
			action = totalLengthInputStream.read();
			// The remaining 44 header bytes are consumed before dispatch, leaving the length in
			// driverBuffer[0..3].
			totalLengthInputStream.skip(40);
			totalLengthInputStream.read(driverBuffer, 4);
			lastIOInteractionTime = System.currentTimeMillis();
			messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 0);
			
			switch (action)
			{
				case -1:
					if (Trace.isOn(1))
						Trace.fireTrace(1, "isPartnerReachable: No data received from partner side on ping.");
					return false;
				case SCC_RESPONSE:
					ping.pingSent = false;
					return true;
				case SCC_ERROR:
					ping.pingSent = false;
					// The error body is read so the stream is left at the start of the next frame.
					byte[] messageBytes = totalLengthInputStream.read(messageLength);
					
					if (Trace.isOn(1))
						Trace.fireTrace(1, "isPartnerReachable: Cloud Connector reached, but replied with an error: " + new String(messageBytes, StandardCharsets.UTF_8));
					return true;
				default:
					if (Trace.isOn(1))
						Trace.fireTrace(1, "isPartnerReachable: Invalid communication state on ping (Action " +  action + " not expected)");
					return false;
			}
			
		} catch (IOException e)
		{
			if (Trace.isOn(1))
				Trace.fireTrace(1, "isPartnerReachable: Connection is corrupted", e);
			
			try {
				clientSocket.close();
			} catch (IOException e1) {	/* we are not interested in the result */	}
			clearAll();
			return false;
		}
		
	}
	
	/**
	 * Sends one container of a call; the first container is preceded by an invoke datagram, and
	 * non-final containers are flushed at once.
	 */
	@Override
	public RfcIoRc write(byte []buffer, int buffersize, boolean last)
	{
		RfcIoRc rc = RfcIoRc.RFCIO_O_K;

		containerCounter++;
		try
		{
			if (firstFunctionContainer)
			{
				StringBuilder functionInfo = new StringBuilder();
					
				// The multi-name unit form is used only when function names are given and the
				// partner reported version 2 or higher; otherwise the single functionName is sent.
				boolean sendUnit = act_cntl.functionNames != null && partnerVersion >= 2; 

				// write name of function to be called first function datagram for this conversation
				if (sendUnit)
				{
					// Names are joined with '|', for example three names F1, F2, F3 give
					// "functionNames=F1|F2|F3".
					functionInfo.append("functionNames=").append(act_cntl.functionNames[0]);
					for (int i = 1; i < act_cntl.functionNames.length; i++)
					{
						functionInfo.append('|').append(act_cntl.functionNames[i]);
					}
				}
				else
				{
					functionInfo.append("functionName=").append(act_cntl.functionName);
				}
				
				if(act_cntl.userid != null) {
					functionInfo.append("&userName=").append(URLEncoder.encode(act_cntl.userid, "UTF-8"));
				}
				
				byte[] functionInfoBuffer = functionInfo.toString().getBytes(StandardCharsets.UTF_8);
				// A version 0 partner must accept the invoke before any data is sent. On a non-OK
				// reply the method returns before setting firstFunctionContainer to false, so the
				// next write sends the invoke again.
				if (partnerVersion == 0)
				{
					writeDatagram(INVOKE_REQUEST, functionInfoBuffer, functionInfoBuffer.length);
					os.flush();
					rc = checkForAccessException();
					if (rc != RfcIoRc.RFCIO_O_K)
						return rc;					
				}
				else
				{
					// Newer partners receive the invoke without a wait; it is not flushed here and
					// leaves together with the first container.
					writeDatagram(sendUnit ? INVOKE_UNIT : INVOKE_REQUEST_WITH_DATA, functionInfoBuffer, functionInfoBuffer.length);
				}
				firstFunctionContainer = false;
			}

			// The action byte marks whether more containers follow this one.
			writeDatagram(!last ? RFC_REQUEST : RFC_REQUEST_FINAL, buffer, buffersize);

			// After the final container the per-call state is reset, so the next write starts a
			// new call with a fresh invoke datagram.
			if(last){
				firstFunctionContainer = true;
				containerCounter = 0;
			} else {
				os.flush();
				// With a newer partner, write probes after the 5th, 10th and 20th container; a
				// 12-container call probes twice. The 1 ms timeout lets the read succeed only if a
				// reply is already waiting; a timeout means no decline and the write continues,
				// and finally restores the old timeout.
				if (partnerVersion > 0 && (containerCounter == 5 || containerCounter == 10 || containerCounter == 20))
				{
					int oldTimeout = clientSocket.getSoTimeout();
					try
					{
						clientSocket.setSoTimeout(1);
						rc = checkForAccessException();
						return rc;
					}catch (java.net.SocketTimeoutException ste)
					{
						if (act_cntl.trace) {
					        Trc.ab_rfctrc("No decline received after " + containerCounter + " containers for handle [" + act_cntl.hrfc + ']');
						}
					}
					finally {
						clientSocket.setSoTimeout(oldTimeout);
					}
				}
			}

		} catch(IOException ioe)
		{
			// Any I/O failure, including one during the probe, maps to RFCIO_ERROR_DRV with the
			// cause in the message.
			rc = RfcIoRc.RFCIO_ERROR_DRV;
			setMessage("Writing to OutputStream failed with " + ioe.getMessage());
		}
		return rc;
	}

	/**
	 * Writes the header and the first buffersize bytes of buffer but never flushes; callers decide
	 * when the data leaves.
	 */
	private void writeDatagram(byte action, byte[] buffer, int buffersize)  throws IOException
	{
		os.write(action);
		os.write(conv_id);
		os.write(connectionIdentifier);
		RfcUtilities.intAsByteArray(buffersize, driverBuffer);
		os.write(driverBuffer, 0, 4);
		os.write(buffer, 0, buffersize);
	}

	/**
	 * Reads one complete reply header: the action byte and then 44 bytes (8 conversation id, 32
	 * connection identifier, 4 length) into driverBuffer, so the length sits at offset 40. An
	 * SCC_RESPONSE is taken to carry no payload.
	 */
	private  RfcIoRc checkForAccessException() throws java.io.IOException,
			java.io.UnsupportedEncodingException
	{
		RfcIoRc rc = RfcIoRc.RFCIO_O_K;
		int action = totalLengthInputStream.read();
		
		totalLengthInputStream.read(driverBuffer, 44);
		lastIOInteractionTime = System.currentTimeMillis();
		switch (action)
		{
		case -1:
			rc = RfcIoRc.RFCIO_ERROR_NO_DATA;
			setMessage("No data received when sending request for " + act_cntl.functionName + ": " + action);
			break;
		case SCC_RESPONSE:
			// do nothing as no data present
			break;	
		case SCC_ERROR: // read returncode and the corresponding message
				
			int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 40);
			
			byte[] messageBytes = totalLengthInputStream.read(messageLength);
			rc = RfcIoRc.RFCIO_ERROR_SYSERROR;
			setMessage(new String(messageBytes, StandardCharsets.UTF_8));
			break;
		default:
			rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
			setMessage("Invalid communication response when sending request for " + act_cntl.functionName + ": " + action);
			break;
		}
		return rc;
	}

	/**
	 * Collects exactly 45 header bytes, even across partial reads, into driverBuffer, with the
	 * action at offset 0 and the length at 41. Each socket timeout is used to check for
	 * cancellation, send a due ping or give up on a missing pong, while end of stream returns
	 * RFCIO_ERROR_DRV.
	 */
	private RfcIoRc readBeginOfNewFrameAndCheckPingTimeout() throws IOException
	{
		RfcIoRc rc = RfcIoRc.RFCIO_O_K;
        int readOffset = 0;
        int readBytesCount = 0;

		// at first we need to read the 45 bytes of the SCC header
        while (readOffset < 45)
        {
            try {
                readBytesCount = totalLengthInputStream.read(driverBuffer, readOffset, (45 - readOffset));
            } catch (java.io.EOFException e) {
                rc = RfcIoRc.RFCIO_ERROR_DRV;
                setMessage("read: Connection broken for conversation ID [" + Trc.convIDToString(conv_id) + "] when trying to read SCC header");
                return rc;
            } catch (java.net.SocketTimeoutException ste)
            {
                // Cleared so a timeout does not advance readOffset by the count of an earlier
                // read.
                readBytesCount = 0;
                // Cancellation is checked before the ping logic, so a canceled call stops without
                // sending another ping.
                if (act_cntl.RfcIsCanceled())
                    throw new CanceledException();

                long now = System.currentTimeMillis();
                if (ping.isDue(lastIOInteractionTime, now))
                {
                    if (Trace.isOn(4))
                    {
                        Trace.fireTrace(4,  "[JCoRFC] Sending client ping on " + GUID.toString(act_cntl.rfc_uuid) + ". Last received on " + lastIOInteractionTime + ". Now is " + now);
                    }                    
                    sendPing();
                }
                else if (ping.isPongTimeoutExpired(lastIOInteractionTime, now))
                {
                    throw new CanceledException("No pong within " + SccPing.pingTimeoutMs + "ms received");
                }
            }

            readOffset += readBytesCount;
            if (readBytesCount > 0)
                lastIOInteractionTime = System.currentTimeMillis();
        }
		return rc;
	}

	/**
	 * Repeats frame reads while the frame was a pong, so the caller only sees data, errors or a
	 * plain SCC_RESPONSE with zero bytes.
	 */
	@Override
	RfcIoRc internalRead(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) 
	{
        bytes_read[0] = 0;
        RfcIoRc rc;
        do 
        {
        	rc = internalReadFrame(is, buffer, bytes_read);
        }while (rc == RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST);
		return rc;
	}

	/**
	 * Reads one frame: the header first, then acts on the action byte at driverBuffer[0].
	 */
	RfcIoRc internalReadFrame(TotalLengthInputStream is, byte[] buffer, int[] bytes_read) 
	{
        RfcIoRc rc = RfcIoRc.RFCIO_O_K;
        int readOffset = 0;
        int readBytesCount = 0;
        try
        {
            rc = readBeginOfNewFrameAndCheckPingTimeout();
            if (rc != RfcIoRc.RFCIO_O_K)
                return rc;
            
            // dispatch on the action byte of the header
			switch (driverBuffer[0])
			{
			case SCC_RESPONSE:
	            int responseLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
	            // A zero-length SCC_RESPONSE while a ping is outstanding is taken as the pong; any
	            // other SCC_RESPONSE has its payload skipped and returns OK with zero bytes read.
	            if (ping.pingSent == true && responseLength == 0)
	            {
	            	ping.pingSent = false;
	            	bytes_read[0] = 0;
	            	rc = RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST;
                    if (Trace.isOn(4))
                    {
                        Trace.fireTrace(4,  "[JCoRFC] Received ping on " + GUID.toString(act_cntl.rfc_uuid));
                    }                    
	            }
	            is.skip(responseLength);
				break;
			case RFC_RESPONSE:
				int frameLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);
				// The length is checked before any payload is read, so a frame larger than the
				// caller's buffer is rejected without writing into it.
				if (frameLength < 0 || frameLength > buffer.length)
				{
					rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
					setMessage("Invalid frame length " + frameLength + " for conversation ID [" + Trc.convIDToString(conv_id) + "] on read");
					return rc;
				}
				bytes_read[0] = frameLength;
				readBytesCount = 0;
				// Loops until the whole frame is in buffer, because one read may return fewer
				// bytes.
				for (readOffset = 0; readOffset < bytes_read[0]; readOffset += readBytesCount)
				{
					try
					{
						readBytesCount = is.read(buffer,	readOffset, bytes_read[0] - readOffset);
					} 
					catch (java.io.EOFException e)
					{
						rc = RfcIoRc.RFCIO_ERROR_DRV;
						setMessage("read: Connection broken for conversation ID [" + Trc.convIDToString(conv_id) + "] when trying to read protocol buffer");
						return rc;
					}
				}
					
				break;
			case SCC_ERROR:		// read returncode and the corresponding message
				int messageLength = RfcUtilities.byteArrayToInt(driverBuffer, 41);			
				// A negative length is rejected before it is used as an array size.
				if (messageLength < 0)
				{
					rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
					setMessage("Invalid error message length " + messageLength + " for conversation ID [" + Trc.convIDToString(conv_id) + "] on read");
					return rc;
				}
				byte[] messageBytes = new byte[messageLength];
				is.read(messageBytes, 0, messageLength);

				rc = RfcIoRc.RFCIO_ERROR_SYSERROR;
				setMessage("Partner signaled an error for conversation ID [" + Trc.convIDToString(conv_id) + "] : " + new String(messageBytes, StandardCharsets.UTF_8));
				return rc;
			default:
				rc = RfcIoRc.RFCIO_ERROR_INTERNAL;
				setMessage("Invalid communication response for conversation ID [" + Trc.convIDToString(conv_id) + "] on read: " + driverBuffer[0]);
				return rc;
			}
		}catch (CanceledException ce)
		{
			// Reached on user cancel or a missing pong; the result is CONNECTION_CANCELLED only if
			// cancel succeeds.
			setMessage("read: Connection has been canceled " + ce.getMessage());
			return cancel() ? RfcIoRc.RFCIO_ERROR_CONNECTION_CANCELLED : RfcIoRc.RFCIO_ERROR_INTERNAL;
		}catch (IOException ioe)
		{
			rc = RfcIoRc.RFCIO_ERROR_DRV;
			setMessage("read: Reading from InputStream failed: " + ioe.getMessage());
		}
		// Also reached after an IOException, so the ping clock advances in that case as well.
		lastIOInteractionTime = System.currentTimeMillis();
		return rc;
	}
	
	/**
	 * Sends a zero-length RFC_CANCEL frame and waits up to 10 seconds for the reply. It returns
	 * true on SCC_RESPONSE or when no reply arrives in time; end of stream, SCC_ERROR or an
	 * unexpected action return false, and any other IOException also closes the socket.
	 */
	private boolean cancel()
	{
        setMessage("connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString(conv_id) + "] closed after cancel"+JCoRuntime.CRLF+
                    "Stack trace: "+JCoRuntime.CRLF+
                    act_cntl.getCancelStackTrace()
        );

        try
        {
            os.write(RFC_CANCEL);
            os.write(conv_id);
            os.write(connectionIdentifier);
            driverBuffer[0] = 0;
            driverBuffer[1] = 0;
            driverBuffer[2] = 0;
            driverBuffer[3] = 0;
            os.write(driverBuffer, 0, 4);
            os.flush();
            // wait at most 10 seconds for the cancel response
            clientSocket.setSoTimeout(10000);

            // read the action byte
            int length;
            int action = totalLengthInputStream.read();
            switch (action)
            {
            case -1:
                setMessage("Cancel sent, but no response received.");
                return false;
            case SCC_RESPONSE:
                // skip convId and guid, then read the length
                totalLengthInputStream.skip(40);
                totalLengthInputStream.read(driverBuffer, 4); // 4 bytes for length
                break;
            case SCC_ERROR: // read returncode and the corresponding message
                totalLengthInputStream.skip(40); // skip convId and guid
                totalLengthInputStream.read(driverBuffer, 4); // length
                length = RfcUtilities.byteArrayToInt(driverBuffer, 0);
                byte[] messageBytes = totalLengthInputStream.read(length);
                String errorText = "Connection with handle " + act_cntl.hrfc + " [" + Trc.convIDToString(conv_id) + "] is closed, but cancel was not possible. CPIC layer returned (" + new String(messageBytes, StandardCharsets.UTF_8) + ')';

                setMessage(errorText);
                Trc.criticalTrace(null, errorText);

                return false;   // no way to cancel this conversation
            default:
                setMessage("Invalid communication state on cancel (Action " +  action + " not expected)");
                return false;   // no way to cancel this conversation
            }
        } catch (java.net.SocketTimeoutException ste)
        {
            // no response to the cancel within the timeout; treated as canceled
        } catch (IOException e)
        {
            setMessage("Connection is corrupted, will close it: " + e );
            try {
                clientSocket.close();
            } catch (IOException e1) { /* we are not interested in the result */ }
            clearAll();
            return false; // no way to cancel this conversation
        }
        lastIOInteractionTime = System.currentTimeMillis();
        return true; 
	}
	
	@Override
	public void info(byte[] info)
	{
		// Copies the 8-byte conversation id to the start of info, which must hold at least 8
		// bytes.
		System.arraycopy(conv_id, 0, info, 0, 8);
	}

	/**
	 * Affects every driver instance, including ones created earlier that have not yet called open.
	 */
	public static void setSocketFactory(CloudSocketFactory socketFactory) {
		NeoSocketDriver.socketFactory = socketFactory;
	}
}
