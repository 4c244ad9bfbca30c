/*
 * Carries RFC traffic over a WebSocket connection, optionally through an HTTP proxy and TLS. open
 * connects, sends the HTTP upgrade request with a random Sec-WebSocket-Key and accepts only a 101
 * reply carrying the matching Sec-WebSocket-Accept. write then sends each payload as one masked
 * binary frame, and internalRead decodes incoming frames, answering pings, skipping pongs and
 * handling close. close, isPartnerReachable and cancel run the control-frame exchanges. All paths
 * share the four-byte currentMask: it is refreshed before each outgoing ping, close or data frame
 * and overwritten by the mask of each masked incoming frame.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

public class WebSocketDriver extends AbstractSocketDriver
{
    /**
     * Shared by all drivers for frame masks and handshake keys.
     */
    private static final Random random = new SecureRandom();

    private static final int CLOSE = 0x08;

    private static final int PING = 0x09;

    private static final int PONG = 0x0A;

    private static final int BINARY_FRAME = 0x02;

    /**
     * The masked variants set the high bit of the first header byte, which is the FIN flag of a
     * WebSocket frame, so every sent frame is a single final fragment.
     */
    private static final int CLOSE_MASKED = CLOSE | 0x80;

    private static final int PING_MASKED = PING | 0x80;

    private static final int PONG_MASKED = PONG | 0x80;

    private static final int BINARY_FRAME_MASKED = BINARY_FRAME | 0x80;
    
    static final String CRLF = "\r\n";

    private static final String SYS_ID = "<empty>"; //$NON-NLS-1$

    private static final String HEADER_GET = "GET "; //$NON-NLS-1$

    private static final String HEADER_HTTP = "HTTP/1.1"; //$NON-NLS-1$

    private static final String HEADER_HTTP10_101 = "HTTP/1.0 101"; //$NON-NLS-1$

    private static final String HEADER_HTTP11_101 = "HTTP/1.1 101"; //$NON-NLS-1$

    protected static final String HEADER_HTTP_BLANK = " " + HEADER_HTTP; //$NON-NLS-1$

    protected static final String HEADER_HOST = "Host: "; //$NON-NLS-1$

    protected static final char HEADER_COLON = ':';

    private static final String HEADER_UPGRADE = "Upgrade: websocket"; //$NON-NLS-1$

    private static final String HEADER_CONNECTION = "Connection: Upgrade"; //$NON-NLS-1$

    private static final String HEADER_SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key: "; //$NON-NLS-1$

    /**
     * Appended to the client key before hashing to form the expected Sec-WebSocket-Accept value of
     * the WebSocket opening handshake.
     */
    private static final String WEBSOCKET_ID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"; //$NON-NLS-1$

    private static final String SHA1 = "SHA1"; //$NON-NLS-1$

    private static final String HEADER_SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version: 13"; //$NON-NLS-1$

    /**
     * Checked at offset 9 of the status line, right after "HTTP/1.1 ".
     */
    private static final String HEADER_RC_OK = "101"; //$NON-NLS-1$

    private static final String HEADER_SEC_WEBSOCKET_ACCECPT = "Sec-WebSocket-Accept: "; //$NON-NLS-1$

    /**
     * Second header byte with the mask bit set and marker 126, meaning a 16-bit length follows;
     * the 127 variant announces a 64-bit length.
     */
    private static final int PAYLOAD_LENGTH_4BIT_MASKED = 0x80 | 126;

    private static final int PAYLOAD_LENGTH_8BIT_MASKED = 0x80 | 127;

    /**
     * CRLF is tried first, so "a\r\nb" splits into "a" and "b" with no empty entry between; a lone
     * CR, LF, U+2028, U+2029 or U+0085 also ends a line.
     */
    private static final String LINE_SEPARATOR_PATTERN = CRLF + "|[\n\r\u2028\u2029\u0085]"; //$NON-NLS-1$

    private static final byte[] PING_DATA = "PING".getBytes(Utf8ByteToCharConverter.UTF_8); //$NON-NLS-1$

    /**
     * 0x80 | 4 = 0x84: the mask bit plus the four-byte payload length.
     */
    private static final int PING_DATA_LENGTH_MASKED = 0x80 | PING_DATA.length;
    
    /**
     * TLS factories per destination name, filled by setSSLSocketFactory and looked up in open; a
     * destination without an entry connects without TLS.
     */
    private static final Map<String, SSLSocketFactory> socketFactories = new ConcurrentHashMap<>();

    /**
     * Reused for every frame; a masked incoming frame overwrites it with the peer's mask, which
     * sendPong then uses.
     */
    private final byte[] currentMask = new byte[ 4 ];

    /**
     * The key sent in the upgrade request and its expected Accept value; open derives the second
     * from the first between writing the request and reading the reply.
     */
    private String currentSecWebSocketKey, currentTransformedSecWebSocketKey;

    /**
     * Index of the line last matched by checkHeaderFieldMatches or checkHeaderFieldEquals;
     * readAndCheckUpgradeHandshake reads and nulls that line after each check.
     */
    private int currentHeaderIndex;

    /**
     * Set once a close frame has been sent, so a close received in internalRead is not answered a
     * second time.
     */
    private boolean sentClose = false;

    /**
     * Result of the last close(): true only when the close loop ended on a non-ping frame; cancel
     * reports it.
     */
    private boolean closeSuccessful = false;

    public WebSocketDriver(final RfcIoOpenCntl iocntl)
    {
        super(iocntl);
    }
    
    /**
     * XORs the first length bytes in place with currentMask, cycling every four bytes (byte 5 uses
     * mask byte 1); applying it twice restores the data, so it both masks and unmasks.
     */
    private void maskData(final byte[] buffer, final int length)
    {
        for (int i = 0; i < length; ++i)
        {
            buffer[i] ^= currentMask[i % currentMask.length];
        }
    }
    
    private void createNewMask()
    {
        random.nextBytes(currentMask);
    }
    
    /**
     * Sets up the control block, connects directly or through the proxy, verifies the host name,
     * creates the streams and runs the upgrade handshake. Returns 0 on success; otherwise throws
     * RfcException with code 6 for socket and I/O errors, 23 for a handshake timeout and 1 for a
     * failed hostname verification.
     */
    @SuppressWarnings("resource")
    @Override
    public int open(final RfcOptions options) throws RfcException
    {
        // A fresh UUID is created on every open and marked as set.
        act_cntl.rfc_uuid = GUID.Factory.createGUID();
        act_cntl.rfc_uuid_set = true;
        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("UUID: websocket driver open create uuid:" + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF); //$NON-NLS-1$
        }

        act_cntl.signon = true;

        final String server_host = options.getWebSocketHost();
        final int server_port = options.getWebSocketPort();

        // Target text is "host:port", e.g. "host1:443".
        act_cntl.target = new StringBuilder(30).append(server_host).append(HEADER_COLON).append(server_port).toString();
        act_cntl.sysid = SYS_ID;
        
        try
        {
            final String proxyHost = options.getProxyHost();
            final int proxyPort = options.getProxyPort();
            SSLSocketFactory sf = socketFactories.get(options.getDestination());
            // A proxy is used only when a host is set and the port is nonzero; both paths add TLS
            // when a factory is registered for the destination.
            if (proxyHost != null && proxyPort != 0)
            {
                clientSocket = ProxySocketUtil.createAndConnectProxySocket(proxyHost, proxyPort, options.getProxyUser(),
                                                                           options.getProxyPasswd(), server_host, server_port, sf);
            }
            else
            {
                clientSocket = createAndConnectSocket(server_host, server_port, sf);
            }
                
            // Checked after connecting and before any data is sent, so a mismatch aborts before
            // the upgrade request goes out.
            if (!verifyHostName(server_host))
            {
                closeSocketQuietly();
                throw new RfcException(1, "Hostname verification failed, please check the trace.", 102, 0, false); //$NON-NLS-1$
            }

            // Must come before the handshake, which writes to os and reads from inputStream.
            createStreams();
        }
        catch (final IOException ioe)
        {
            throw new RfcException(6, "Opening socket to partner failed: " + ioe.getMessage(), 102, 0, //$NON-NLS-1$
                                   false, ioe);
        }

        try
        {
            writeUpgradeHandshake(options);
            // Computed before reading, so readAndCheckUpgradeHandshake can compare the server's
            // Accept value with it.
            currentTransformedSecWebSocketKey = generateSecWebSocketKey(currentSecWebSocketKey);
            readAndCheckUpgradeHandshake();

        }
        catch (final SocketTimeoutException ste)
        {
            // SocketTimeoutException is an IOException and is caught before it to get code 23; the
            // socket is closed without a close frame, and the message names the destination and
            // the connect timeout in seconds.
            closeSocketQuietly();
            throw new RfcException(23,
                                   new StringBuilder(180).append(
                                                                 "Timeout occurred while establishing the connection to an ABAP system. Remote system accessed via destination ") //$NON-NLS-1$
                                            .append(options.getDestination()).append(" did not reply within ") //$NON-NLS-1$
                                            .append(RfcIoOpenCntl.getClientConnectTimeout()).append(" seconds.").toString(), //$NON-NLS-1$
                                   102, 0, false);
        }
        catch (final RfcException re)
        {
            // The RfcException path runs the close handshake before rethrowing. The timeout and
            // IOException paths close the socket directly.
            close();

            throw new RfcException(6, "IOError on websocket during connect attempt.", 102, 0, false, //$NON-NLS-1$
                                   re);
        }
        catch (final IOException ioe)
        {
            closeSocketQuietly();

            throw new RfcException(6, "IOError on websocket during connect attempt.", 102, 0, false, //$NON-NLS-1$
                                   ioe);
        }

        // setDefaultSOTimeout replaces the read timeout used during the handshake for normal
        // traffic.
        if (clientSocket != null)
        {
            try
            {
                setDefaultSOTimeout();
            }
            catch (final SocketException se)
            {
                throw new RfcException(6, "SocketException on websocket when resetting socket timeout.", //$NON-NLS-1$
                                       102, 0, false, se);
            }
        }

        return 0;
    }

    private void closeSocketQuietly()
    {
        try
        {
            clientSocket.close();
        }
        catch (final IOException ioe)
        {
            /* no actions needed */
        }
    }

    /**
     * Without a factory a plain socket is opened; otherwise the factory opens a TLS socket
     * directly to the server.
     */
    private static Socket createAndConnectSocket(final String server_host, final int server_port, final SSLSocketFactory sf) throws IOException, SocketException
    {
        return sf == null ?   new Socket(server_host, server_port) 
                          : sf.createSocket(server_host, server_port);
    }

    /**
     * Writes a GET upgrade request for path /sap/bc/rfc with Host, Upgrade, Connection, a new
     * random Sec-WebSocket-Key and version 13, ended by an empty line. It also stores the key in
     * currentSecWebSocketKey for the later Accept check.
     */
    private void writeUpgradeHandshake(final RfcOptions options) throws IOException
    {
        final StringBuilder buf = new StringBuilder(200);
        buf.append(HEADER_GET).append("/sap/bc/rfc").append(HEADER_HTTP_BLANK).append(CRLF); //$NON-NLS-1$
        buf.append(HEADER_HOST).append(options.getWebSocketHost()).append(HEADER_COLON).append(options.getWebSocketPort()).append(CRLF);

        buf.append(HEADER_UPGRADE).append(CRLF);

        buf.append(HEADER_CONNECTION).append(CRLF);
        currentSecWebSocketKey = createNewSecWebSocketKey();
        buf.append(HEADER_SEC_WEBSOCKET_KEY).append(currentSecWebSocketKey).append(CRLF);

	    buf.append(HEADER_SEC_WEBSOCKET_VERSION).append(CRLF).append(CRLF);

	    os.write(buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8));
	    os.flush();
	}

    /**
     * Reads up to 500 bytes of the reply until a header terminator ends what was read. It then
     * splits the text into lines and checks in turn for a 101 status line, "Upgrade: websocket",
     * "Connection: Upgrade" and a Sec-WebSocket-Accept equal to the value derived from the sent
     * key. Each matched line is nulled so later searches skip it, and every failure throws
     * RfcException code 22.
     */
    private void readAndCheckUpgradeHandshake() throws RfcException, IOException
    {
        final byte[] data = new byte[500]; // reserve space
	    int readOffset = 0;
        int len = 0; // read bytes
	    boolean endTagNotRead = true;
	    while (readOffset < data.length)
        {
            // No terminator is searched for before 129 bytes have arrived, so a shorter reply
            // keeps the loop reading until more bytes arrive, the stream ends or the timeout
            // fires.
            if (readOffset < 129 || (endTagNotRead = !ProxySocketUtil.isEndTag(data, readOffset)))// end tag not read -> read next bytes
		    {
                len = inputStream.read(data, readOffset, data.length - readOffset);	
		    }
            else
            // end tag read
		    {
			    break;
		    }

            if (len == -1)
            {
                throw new RfcException(22, "Handshake failed: end of stream, read: " + readOffset + " bytes, " + CRLF //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                + new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8), 102, 0, false);
            }
            readOffset += len;

	    }

	    // Decodes all 500 bytes, not just readOffset; the unused zero bytes follow the terminating
	    // blank line, outside the header lines checked below.
	    final String s_full_data = new String(data, Utf8ByteToCharConverter.UTF_8);

	    // The checks below search all lines, so the order of header fields in the reply does not
	    // matter.
	    final String[] s_data = s_full_data.split(LINE_SEPARATOR_PATTERN);

        /* check first line of response */
        if (endTagNotRead)
        {
            throw new RfcException(22, "Handshake failed: end tag not read: " + s_full_data, 102, 0, //$NON-NLS-1$
                                   false);
        }
        else if (!checkHeaderFieldMatches(s_data, HEADER_HTTP10_101.length(), HEADER_HTTP10_101) && !checkHeaderFieldMatches(s_data, HEADER_HTTP11_101.length(), HEADER_HTTP11_101))
        {
            throw new RfcException(22, "Handshake failed: response code is not given: " + s_full_data, 102, //$NON-NLS-1$
                                   0, false);
        }
        else if (!s_data[currentHeaderIndex].startsWith(HEADER_RC_OK, HEADER_HTTP.length() + 1))
        {
            throw new RfcException(22, "Handshake failed: response is not 101: " + s_full_data, 102, 0, //$NON-NLS-1$
                                   false);
        }

        /* check necessary independent header fields */
        s_data[currentHeaderIndex] = null;
        // Fields are compared as whole lines ignoring case, so "upgrade: WebSocket" passes but
        // extra spaces or parameters fail.
        if (!checkHeaderFieldEquals(s_data, HEADER_UPGRADE))
        {
            throw new RfcException(22, "Handshake failed: response does not contain upgrade websocket value: " //$NON-NLS-1$
                                   + s_full_data, 102, 0, false);
        }
        s_data[currentHeaderIndex] = null;
        if (!checkHeaderFieldEquals(s_data, HEADER_CONNECTION))
        {
            throw new RfcException(22, "Handshake failed: response does not contain connection upgrade value: " //$NON-NLS-1$
                                   + s_full_data, 102, 0, false);
        }
        // Nulling the matched line keeps the following prefix search from landing on a line
        // already used.
        s_data[currentHeaderIndex] = null;

        if (!checkHeaderFieldMatches(s_data, HEADER_SEC_WEBSOCKET_ACCECPT.length(), HEADER_SEC_WEBSOCKET_ACCECPT))
        {
            throw new RfcException(22, "Handshake failed: response does not contain Sec-WebSocket-Accept value: " //$NON-NLS-1$
                                   + s_full_data, 102, 0, false);
        }
        // Takes the value after "Sec-WebSocket-Accept: " and compares it exactly, since Base64
        // text is case-sensitive.
        final String receivedSecWebSocketKey = s_data[currentHeaderIndex].substring(HEADER_SEC_WEBSOCKET_ACCECPT.length());
        if (!receivedSecWebSocketKey.equals(currentTransformedSecWebSocketKey))
        {
            throw new RfcException(22, "Handshake failed: Sec-WebSocket-Key does not match: " //$NON-NLS-1$
                                   + currentSecWebSocketKey + " | " + receivedSecWebSocketKey, 102, 0, false); //$NON-NLS-1$
	    }

	}

	/**
	 * 16 random bytes encoded as Base64 give a 24-character key for the upgrade request.
	 */
	private static String createNewSecWebSocketKey()
    {
        final byte[] data = new byte[16];
        random.nextBytes(data);
        return Codecs.Base64.encode(data);

	}

	/**
	 * Returns Base64 of the SHA-1 digest of the key followed by WEBSOCKET_ID, the value the server
	 * must send back as Sec-WebSocket-Accept; the 20-byte digest gives 28 characters. A missing
	 * SHA1 algorithm is rethrown as IOException.
	 */
	private static String generateSecWebSocketKey(final String inputKey) throws IOException
    {
        final byte[] acc = new StringBuilder(52).append(inputKey).append(WEBSOCKET_ID).toString().getBytes(Utf8ByteToCharConverter.UTF_8);
        try
        {
            return Codecs.Base64.encode(MessageDigest.getInstance(SHA1).digest(acc));
        }
        catch (final NoSuchAlgorithmException nsae)
        {
            throw new IOException(nsae);
        }
	}

    /**
     * Finds the first non-null line whose first endIndex characters equal headerField ignoring
     * case and stores its index in currentHeaderIndex. A line shorter than endIndex makes
     * substring throw IndexOutOfBoundsException, which is caught and counted as no match.
     */
    private boolean checkHeaderFieldMatches(final String[] s_data, final int endIndex, final String headerField) throws RfcException
    {
        for (int i = 0; i < s_data.length; ++i)
        {
            try
            {
                if (s_data[i] != null && s_data[i].substring(0, endIndex).equalsIgnoreCase(headerField))
                {
                    currentHeaderIndex = i;
                    return true;
                }
            }
            catch (final IndexOutOfBoundsException ioobe)
            {
                /* not here */
            }
        }
        return false;
    }

    /**
     * Same search as checkHeaderFieldMatches, but the whole line must equal headerField ignoring
     * case.
     */
    private boolean checkHeaderFieldEquals(final String[] s_data, final String headerField)
    {
        for (int i = 0; i < s_data.length; ++i)
        {
            if (s_data[i] != null && s_data[i].equalsIgnoreCase(headerField))
            {
                currentHeaderIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns 1 and leaves acceptInfo untouched.
     */
    @Override
    public int accept(final RfcAcceptInfo acceptInfo)
    {
        return 1;
    }

    /**
     * Runs the client side of the close handshake: sends a close frame, then reads frames and
     * answers each ping with a pong until a non-ping frame arrives (closeSuccessful true) or the
     * second header byte reads -1. The socket is then closed and references cleared. On
     * IOException the socket is closed quietly, the streams are set to null and closeSuccessful is
     * false. Does nothing when no socket exists.
     */
    @Override
    public void close()
    {
        if (clientSocket == null)
        {
            return;
        }
        try
        {
            sendClose();

            // start reading
            do
            {
                // Only the two header bytes are read here; the final frame's payload is not
                // consumed before the socket is closed.
                final int finRSVOpcode = totalLengthInputStream.read();
                final int maskAndPayloadlength = totalLengthInputStream.read();
                if (maskAndPayloadlength == -1)
                {
                    setMessage("Closing with receiving wrong package"); //$NON-NLS-1$
                    break;
                }
                // pings are answered, any other frame ends the closing handshake
                else if ((finRSVOpcode & PING) != PING)
                {
                    // The test is a bitwise AND with 0x09: a close gives 0x08, a pong 0x08 and a
                    // binary frame 0x00, so each of them ends the loop as success.
                    closeSuccessful = true;
                    break;
                }
                else if ((maskAndPayloadlength & 0x80) == 0x80)
                {
                    // Reads the peer's mask into currentMask. sendPong masks the echoed payload
                    // with currentMask.
                    totalLengthInputStream.read(currentMask);
                }
                // Takes the 7-bit length directly; the WebSocket protocol limits ping payloads to
                // 125 bytes.
                handlePing(totalLengthInputStream, maskAndPayloadlength & 0x7F);
            }
            while (true);

            // close socket and set all references to null
            closeAll();
        }
        catch (final IOException ioe)
        {
            // Marks the close as failed so cancel reports it; the streams are dropped so later
            // calls see them as null.
            setMessage(ioe.getMessage());
            closeSuccessful = false;
            closeSocketQuietly();
            clientSocket = null;
            os = null;
            totalLengthCancelableInputStream = null;
            totalLengthInputStream = null;
        }
    }

    /**
     * Sends a masked close frame with an empty payload: first byte 0x88, then 0x80 (mask bit,
     * length 0) and a fresh four-byte mask. sentClose is set only after the flush succeeds.
     */
    private void sendClose() throws IOException
    {
        os.write(CLOSE_MASKED);
        os.write(0x80);
        createNewMask();
        os.write(currentMask);
        os.flush();
        sentClose = true;
    }

    /**
     * Closes the socket first; clearAll runs only if that close does not throw.
     */
    private void closeAll() throws IOException
    {
        clientSocket.close();
        clearAll();
    }

    /**
     * Reads exactly length payload bytes and passes them on unchanged; sendPong XORs them with
     * currentMask, which after a masked ping holds that ping's mask.
     */
    private void handlePing(final TotalLengthInputStream is, final int length) throws IOException
    {
        // hopefully not modifiable and always a copy directly from the stream
        final byte[] recBuffer = is.read(length);

        sendPong(recBuffer);
    }

    /**
     * The pong header is 0x8A, then the mask bit with the payload length (0x84 for four bytes),
     * then currentMask and the payload, XORed with it in place.
     */
    private void sendPong(final byte[] recBuffer) throws IOException
    {
        os.write(PONG_MASKED); 
        os.write(0x80 | recBuffer.length);
        // new mask is not needed here because the mask of the pong has not to be
        // the same
        os.write(currentMask);
        maskData(recBuffer, recBuffer.length);
        os.write(recBuffer);
        os.flush();
    }

    /**
     * Sends a masked ping whose payload is "PING" under a fresh mask; PING_DATA is cloned so
     * masking leaves the constant that handlePong compares against unchanged.
     */
    private void sendPing() throws IOException
    {
        os.write(PING_MASKED);
        os.write(PING_DATA_LENGTH_MASKED);
        createNewMask();
        os.write(currentMask);

        final byte[] ping_data = PING_DATA.clone();
        maskData(ping_data, PING_DATA.length);
        os.write(ping_data);
        os.flush();
    }

    /**
     * Reads the next frame and accepts it only if its 7-bit length equals pingData's length, its
     * opcode bits include 0x0A and its payload equals pingData unmasked. Any other frame,
     * including data arriving before the pong, makes it return false with a trace message; when
     * the length or opcode check fails, the frame's payload stays unread.
     */
    private boolean handlePong(final byte[] pingData) throws IOException
    {
        final int finRSVOpcode = totalLengthInputStream.read();
        final int payloadlength = totalLengthInputStream.read() & 0x7F;
        if (payloadlength != pingData.length)
        {
            setMessageTRC("pong size " + payloadlength + " has to be the same as ping size " + pingData.length); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        // Bitwise test: a pong (0x8A) passes, while a binary frame (0x82) gives 0x02 and fails.
        if ((finRSVOpcode & PONG) != PONG)
        {
            setMessageTRC("opcode " + (finRSVOpcode & PONG) + " does not match while receiving pong"); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        // hopefully not modifiable and always a copy directly from the stream
        final byte[] recBuffer = totalLengthInputStream.read(payloadlength);
        if (!Arrays.equals(pingData, recBuffer))
        {
            setMessageTRC("ping data " + Arrays.toString(pingData) + " not equal to pong data " + Arrays.toString(recBuffer)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;
        }
        return true;
    }

    /**
     * A single ping-pong round trip. An I/O error closes the socket, clears the fields and returns
     * false; a wrong reply only returns false and keeps the connection.
     */
    @Override
    public boolean isPartnerReachable()
    {
        try
        {
            sendPing();
            return handlePong(PING_DATA);
        }
        catch (final IOException ioe)
        {
            setMessage("Connection is corrupted: " + ioe.getMessage()); //$NON-NLS-1$
            try
            {
                clientSocket.close();
            }
            catch (final IOException ioe1)
            {
                /* no actions needed */
            }
            clearAll();
            return false;
        }
    }

    /**
     * Sends buffer as one final masked binary frame and returns 0, or 5 on IOException. buffer is
     * masked in place, so its first payloadlength bytes are scrambled after the call.
     */
    @Override
    public int write(final byte[] buffer, final int payloadlength, final boolean last)
    {
        try
        {
            os.write(BINARY_FRAME_MASKED);

            // Above 65535 the length uses marker 127 plus 8 bytes, from 126 to 65535 marker 126
            // plus 2 bytes, and smaller values sit in the 7 bits directly. For 300 the second byte
            // is 0x80 | 126 = 0xFE followed by the two-byte length; for 100 it is 0x80 | 100 =
            // 0xE4.
            if (payloadlength > 0xFFFF)
            {
                os.write(PAYLOAD_LENGTH_8BIT_MASKED);
                os.write(RfcUtilities.longAsByteArray(payloadlength));
            }
            else if (payloadlength >= 126)
            {
                os.write(PAYLOAD_LENGTH_4BIT_MASKED);
                os.write(RfcUtilities.shortAsByteArray(payloadlength));
            }
            else
            {
                os.write(0x80 | payloadlength);
            }
            // A new mask for each data frame, written before the payload it masks.
            createNewMask();
            os.write(currentMask);
            maskData(buffer, payloadlength);
            os.write(buffer, 0, payloadlength);

            os.flush();
        }
        catch (final IOException ioe)
        {
            setMessage("WebsocketDriver write failed: " + ioe); //$NON-NLS-1$
            return 5;
        }
        return 0;
    }

    /**
     * Decodes one frame into buffer and stores its payload size in bytes_read[0]. A ping is
     * answered and a pong skipped, each followed by a recursive call for the next frame. A close
     * is answered if needed, the socket is closed and 0 is returned with bytes_read[0] at 0.
     * Returns 14 for end of stream, bad lengths and I/O errors; on cancellation it returns 34 if
     * the close succeeded, else 3.
     */
    @Override
    protected int internalRead(final TotalLengthInputStream is, final byte[] buffer, final int[] bytes_read)
    {
        bytes_read[0] = 0;
        try
        {
            final int finRSVOpcode = is.read();
            if (finRSVOpcode == -1)
            {
                setMessageTRC("read: EndOfStream reached when trying to read header"); //$NON-NLS-1$
                return 14;
            }

            final int maskAndPayloadlength = is.read();

            if (maskAndPayloadlength == -1)
            {
                setMessageTRC("read: EndOfStream reached when trying to read header"); //$NON-NLS-1$
                return 14;
            }
            
            // Low seven bits of the second header byte: 0 to 125 is the length itself, 126 means a
            // 16-bit length follows and 127 a 64-bit one.
            int payloadlength = maskAndPayloadlength & 0x7F;
            /* read extended payload length */
            if (payloadlength >= 126)
            {
                if (payloadlength == 127)
                {
                    final byte[] b_extendedPayloadLength = is.read(8);
                    try
                    {
                        // A 64-bit length that does not fit in an int raises
                        // IllegalArgumentException, reported as 14.
                        payloadlength = RfcUtilities.safeLongToInt(RfcUtilities.byteArrayToLong(b_extendedPayloadLength, true));
                    }
                    catch (final IllegalArgumentException iae)
                    {
                        setMessageTRC(
                                      "payload length " + Arrays.toString(b_extendedPayloadLength) + " does not fit to an int value"); //$NON-NLS-1$ //$NON-NLS-2$
                        return 14;
                    }
                    
                }
                else
                {
                    final byte[] b_extendedPayloadLength = is.read(2);
                    payloadlength = RfcUtilities.byteArrayToUnsignedShort(b_extendedPayloadLength);
                }
            }

            if (payloadlength < 0)
            {
                setMessageTRC("read: invalid payload length " + payloadlength); //$NON-NLS-1$
                return 14;
            }

            final boolean isMasked = (maskAndPayloadlength & 0x80) == 0x80;

            // get mask
            if (isMasked)
            {
                // Overwrites currentMask with the peer's mask; the ping path below echoes with it.
                is.read(currentMask);
            }

            // got ping
            if ((finRSVOpcode & PING) == PING)
            {
                // The opcode is tested bitwise: a ping (0x89) gives 0x09 here, while a close
                // (0x88) and a pong (0x8A) give 0x08 and fall through.
                handlePing(is, payloadlength);

                return internalRead(is, buffer, bytes_read);
            }
            // got unsolicited pong, its payload is skipped
            else if ((finRSVOpcode & 0x0F) == PONG)
            {
                // 0x8A & 0x0F = 0x0A; the payload is read and discarded before the next frame is
                // decoded.
                is.read(payloadlength);
                return internalRead(is, buffer, bytes_read);
            }
            // got close
            else if ((finRSVOpcode & CLOSE) == CLOSE)
            {
                // hopefully not modifiable and always a copy directly from the stream
                final byte[] closedReason = is.read(payloadlength);
                // The close payload is unmasked only to put readable text into the message.
                if (isMasked)
                {
                    maskData(closedReason, payloadlength);
                }
                // Answers with a close frame unless this side has already sent one.
                if (!sentClose)
                {
                    sendClose();
                }
                closeAll();
                setMessageTRC("Socket has been closed: " + new String(closedReason, Utf8ByteToCharConverter.UTF_8)); //$NON-NLS-1$
            }
            else
            {
                // A frame larger than the caller's buffer is rejected with 14, and its payload
                // stays unread in the stream.
                if (payloadlength > buffer.length)
                {
                    setMessageTRC("read: payload length " + payloadlength + " exceeds buffer size " + buffer.length); //$NON-NLS-1$ //$NON-NLS-2$
                    return 14;
                }
                is.read(buffer, 0, payloadlength);
                bytes_read[0] += payloadlength;
                // Unmasking happens in place after the read, over exactly payloadlength bytes.
                if (isMasked)
                {
                    maskData(buffer, payloadlength);
                }
            }

        }
        catch (final CanceledException ce)
        {
            setMessage("read: Connection has been canceled " + ce.getMessage()); //$NON-NLS-1$

            // cancel runs the close handshake; 34 reports a clean close after cancel, 3 a failed
            // one.
            return cancel() ? 34 : 3;
        }
        catch (final IOException ioe)
        {
            setMessage("read: Reading from InputStream failed: " + ioe.getMessage()); //$NON-NLS-1$

            return 14;
        }
        return 0;
    }

    /**
     * Closes the connection after a cancel, records a message and returns closeSuccessful from
     * that close.
     */
    private boolean cancel()
    {
        close();
        if (closeSuccessful)
        {
            setMessage("connection with handle " + act_cntl.hrfc + " closed after cancel" + JCoRuntime.CRLF //$NON-NLS-1$ //$NON-NLS-2$
                       + "Stack trace: " + JCoRuntime.CRLF + act_cntl.getCancelStackTrace()); //$NON-NLS-1$
        }
        else
        {
            setMessage("Cancel done, but no successful close: " + getMessage()); //$NON-NLS-1$
        }
        return closeSuccessful;
    }

    @Override
    public void info(final byte[] info)
	{
		/* nothing to do here */
	}
	
	/**
	 * Registers the TLS factory used by later open calls for that destination, shared by all
	 * drivers; the ConcurrentHashMap rejects a null destination or factory with
	 * NullPointerException.
	 */
	public static void setSSLSocketFactory(String destination, SSLSocketFactory factory)
	{
		socketFactories.put(destination, factory);
	}
}
