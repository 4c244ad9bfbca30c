/*
 * Opens and runs the client side of an RFC connection carried over WebSocket frames, optionally
 * tunnelled through an HTTP proxy and wrapped in TLS. open() connects the socket, sends the HTTP
 * upgrade request and validates the server's reply, then resets the socket timeout for normal
 * traffic. write() frames and masks outgoing data, and internalRead() and readMinimalHeader() pull
 * incoming frames while answering or sending pings. A shared scheduled PingResponder periodically
 * checks each idle connection for a waiting ping from the server. Every read, write, handshake and
 * ping check synchronizes on inputStreamPingCheckMutex, so control frames never interleave with
 * RFC frames on the same socket.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.input.BufferAndCheckByteInputStream;
import com.sap.conn.rfc.driver.input.CanceledException;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.security.verify.WSHostnameVerifier;
import com.sap.conn.rfc.driver.ws.ClientHeaderReader;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Client WebSocket driver; per-connection state is the masking helper, the handshake keys, the
 * ping flag and the per-destination ping timings, while socket factories and the responder pool
 * are shared across all instances.
 */
public final class WebSocketClientDriver extends ClientSocketDriver
{
    /**
     * One SecureRandom serves both the per-frame masking keys and the handshake keys of every
     * connection.
     */
    private final static Random random = new SecureRandom();
    private final static String HEADER_HTTP11_BLANK = " HTTP/1.1"; //$NON-NLS-1$
    private final static char HEADER_COLON = ':';

    private static final String HEADER_SAP_CLIENT = "sap-client: "; //$NON-NLS-1$
    private static final String HEADER_SAP_LANGUAGE = "sap-language: "; //$NON-NLS-1$

    /**
     * TLS socket factories keyed by destination name; a destination with no entry gets a plain,
     * unencrypted socket in open().
     */
    private static final Map<String, SSLSocketFactory> socketFactories = new ConcurrentHashMap<String, SSLSocketFactory>();

    /**
     * True between sending a ping and seeing its pong; readMinimalHeader() passes it to
     * WebSocketHelper to decide whether a new ping is due or a pong is overdue.
     */
    private boolean pingSent;
    private final WebSocketHelper wsh;

    /**
     * Random key sent in the upgrade request; kept so that a mismatch message can show it next to
     * the key the server returned.
     */
    private String currentSecWebSocketKey;
    /**
     * Value the server must echo in Sec-WebSocket-Accept, derived from currentSecWebSocketKey
     * right after the request is sent.
     */
    private String currentTransformedSecWebSocketKey;
    private static ThreadGroup jcoThreadGroup;
    /**
     * A single pool runs the PingResponder tasks of all connections; core size 0 lets threads be
     * created only on demand, and the daemon flag keeps them from holding the JVM open.
     */
    private final static ScheduledExecutorService pingResponders = Executors.newScheduledThreadPool(0,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r)
                {
                    // jcoThreadGroup stays null until setThreadGroup() supplies one, in which case
                    // Thread puts the new thread in the creating thread's group.
                    Thread t = new Thread(jcoThreadGroup, r, "JCoWSPingResponderThread"); //$NON-NLS-1$
                    t.setDaemon(true);
                    return t;
                }
            });;

    /**
     * The three timings below are in milliseconds; -1 means the destination sets nothing and the
     * getActual* methods fall back to the static defaults.
     */
    private long pingPeriodInMsPerDestination;

    private long pongTimeoutInMsPerDestination;

    private long pingCheckIntervalInMsPerDestination;

    /**
     * The helper receives this driver and a header reader bound to it; it owns the current mask
     * array and the frame parsing used by the read methods.
     */
    public WebSocketClientDriver(final RfcIoOpenCntl iocntl)
    {
        super(iocntl);
        this.wsh = new WebSocketHelper(this, new ClientHeaderReader(this));
        this.pingSent = false;
    }

    /**
     * Refills the helper's mask array in place, so every frame written after this call uses a
     * fresh masking key.
     */
    private void createNewMask()
    {
        random.nextBytes(this.wsh.currentMask);
    }

    /**
     * Connects, upgrades the connection to WebSocket and returns RFCIO_O_K, or throws
     * RfcException; the order matters because the streams must exist before the handshake writes
     * to them and the ping timings must be set before the responder is scheduled.
     */
    @Override
    public RfcIoRc open(final RfcOptions options) throws RfcException
    {
        this.act_cntl.rfc_uuid = GUID.createGUID();
        this.act_cntl.rfc_uuid_set = true;
        if (this.act_cntl.trace)
        {
            Trc.ab_rfctrc("UUID: WebSocket driver open create uuid: " + GUID.toString(this.act_cntl.rfc_uuid) + JCoRuntime.CRLF); //$NON-NLS-1$
        }
        this.act_cntl.signon = true;
        // The target string is host:port, for example "rfc.example:443" for host "rfc.example" and
        // port 443.
        final String server_host = options.getWebSocketHost();
        final int server_port = options.getWebSocketPort();

        final StringBuilder sb = new StringBuilder(30);
        sb.append(server_host).append(':').append(server_port);

        this.act_cntl.target = sb.toString();
        try
        {
            final String proxyHost = options.getProxyHost();
            final int proxyPort = options.getProxyPort();
            // Looked up by destination name; null selects a plain socket in both the proxy and the
            // direct branch.
            final SSLSocketFactory sf = socketFactories.get(options.getDestination());

            // A proxy is used only when both a host and a non-zero port are configured; otherwise
            // the driver connects directly.
            if (proxyHost != null && proxyPort != 0)
            {
                this.clientSocket = ProxySocketUtil.createAndConnectProxySocket(proxyHost, proxyPort, options.getProxyUser(),
                                  options.getProxyPasswd(), server_host, server_port, sf);
            }
            else
            {
                this.clientSocket = createAndConnectSocket(server_host, server_port, sf);
            }
            // The connect timeout is configured in seconds, so 30 becomes a 30000 ms socket read
            // timeout that limits the handshake reads below.
            this.clientSocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);
            // for HTTPS verify server name
            if (!options.isTLSTrustAll() && !verifyHostName(server_host))
            {
                this.clientSocket.close();
                throw new RfcException(RfcRc.RFC_FAILURE, "TLS failure or hostname verification failed, please check the trace.", //$NON-NLS-1$
                                                   RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
            }
            // These values come from the destination options and may be -1, which
            // getActualPingCheckInterval(), getActualPingPeriod() and getActualPongTimeout()
            // replace with the defaults.
            this.pingCheckIntervalInMsPerDestination = options.getPingCheckInterval();
            this.pingPeriodInMsPerDestination = options.getPingPeriod();
            this.pongTimeoutInMsPerDestination = options.getPongTimeout();

            // Wraps the raw streams in ping-aware buffers; it has to run before the responder is
            // scheduled, because the responder stops as soon as it finds inputStreamPingCheck
            // null.
            createStreams();

            // The first responder run is scheduled before the handshake, but it needs the same
            // mutex that the handshake holds, so it cannot consume handshake bytes.
            pingResponders.schedule(new PingResponder(), getActualPingCheckInterval(), TimeUnit.MILLISECONDS);

        }
        catch (final IOException ioe)
        {
            throw new RfcException(RfcRc.RFC_FAILURE, "Opening socket to partner failed: " + ioe.getMessage(), //$NON-NLS-1$
                                                     RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, ioe);
        }
        // Holding the mutex keeps the PingResponder from reading from the stream while the upgrade
        // request and reply are exchanged.
        synchronized (this.inputStreamPingCheckMutex)
        {
            try
            {
                writeUpgradeHandshake(options);

                // Computed after the key is sent and before the reply is read, because
                // readAndCheckUpgradeHandshakeFromServer() compares against it.
                this.currentTransformedSecWebSocketKey = WebSocketHelper.generateSecWebSocketKey(this.currentSecWebSocketKey);

                readAndCheckUpgradeHandshakeFromServer();
            }
            catch (final SocketTimeoutException ste)
            {
                // Only a timeout before any reply byte arrives lands here; readMinimalLength()
                // turns a timeout after a partial reply into a plain IOException, which the last
                // catch reports as RFC_FAILURE.
                throw new RfcException(RfcRc.RFC_TIMEOUT,
                    new StringBuilder(180).append("Timeout occurred while establishing the connection to an ABAP system. Remote system accessed via destination ") //$NON-NLS-1$
                                      .append(options.getDestination())
                                      .append(" did not reply within ") //$NON-NLS-1$
                                      .append(RfcIoOpenCntl.getClientConnectTimeout())
                                      .append(" seconds.").toString(), //$NON-NLS-1$
                                      RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
            }
            catch (final RfcException re)
            {
                // A protocol error in the reply closes the WebSocket through the helper before
                // being rethrown as a communication failure.
                close();
                throw new RfcException(RfcRc.RFC_FAILURE, "IOError on WebSocket during connect attempt.", //$NON-NLS-1$
                                      RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, re);
            }
            catch (final IOException ioe)
            {
                throw new RfcException(RfcRc.RFC_FAILURE, "IOError on WebSocket during connect attempt.",  //$NON-NLS-1$
                                      RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, ioe);
            }
            // Marks the successful handshake as the last I/O so the responder waits a full check
            // interval before it inspects the stream.
            this.lastIOInteractionTime = System.currentTimeMillis();
        }
        if (this.clientSocket != null)
        {
            try
            {
                // Replaces the connect timeout used during the handshake with the driver's default
                // timeout for normal traffic.
                setDefaultSOTimeout();
            }
            catch (final SocketException se)
            {
                throw new RfcException(RfcRc.RFC_FAILURE, "SocketException on WebSocket when resetting socket timeout.", RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false, se); //$NON-NLS-1$
            }
        }
        return RfcIoRc.RFCIO_O_K;
    }

    /**
     * Connects directly, through TLS when a factory is given and as a plain TCP socket otherwise.
     */
    private static Socket createAndConnectSocket(final String server_host, final int server_port, final SSLSocketFactory sf)
                                                 throws IOException, SocketException
    {
        return sf == null ? new Socket(server_host, server_port)
                :  sf.createSocket(server_host, server_port);
    }

    /**
     * Only TLS sockets are checked against the host name, using the negotiated session; a plain
     * socket always passes, so trust-all and non-TLS connections skip the check.
     */
    private boolean verifyHostName(final String host)
    {
        if (this.clientSocket instanceof SSLSocket)
        {
            return hnVerifier.verify(host, ((SSLSocket)this.clientSocket).getSession());
        }
        else
        {
            return true;
        }
    }

    /**
     * Keeps the superclass streams but wraps both the normal and the cancelable length streams;
     * the normal wrapper is also stored as inputStreamPingCheck so the responder and the read path
     * share one buffer.
     */
    @Override
    void createStreams() throws IOException
    {
        super.createStreams();

        // For ping support the inputStream for normal RFC traffic is modified to read first header of a websocket message
        // and safe the first additional byte to possibly read the header of a ping message.
        this.totalLengthInputStream = this.inputStreamPingCheck = new BufferAndCheckByteInputStream(this.totalLengthInputStream, 9, this.clientSocket);

        // The cancelable stream gets its own wrapper, which readMinimalHeader() reads from when a
        // ping period is active.
        this.totalLengthCancelableInputStream = new BufferAndCheckByteInputStream(this.totalLengthCancelableInputStream, 9, this.clientSocket);
    }

    /**
     * Builds the HTTP/1.1 GET upgrade request for /sap/bc/rfc and sends it UTF-8 encoded in a
     * single flush.
     */
    private void writeUpgradeHandshake(final RfcOptions options) throws IOException
    {
        final StringBuilder sb = new StringBuilder(400);
        sb.append("GET").append(' ').append("/sap/bc/rfc").append(HEADER_HTTP11_BLANK).append("\r\n"); //$NON-NLS-1$
        sb.append("Host: ").append(options.getWebSocketHost()).append(HEADER_COLON).append(options.getWebSocketPort()) //$NON-NLS-1$
            .append("\r\n");
        sb.append("Upgrade: websocket").append("\r\n"); //$NON-NLS-1$
        sb.append("Connection: Upgrade").append("\r\n"); //$NON-NLS-1$
        // A new random key is drawn for every handshake and stored for the later
        // Sec-WebSocket-Accept check.
        this.currentSecWebSocketKey = createNewSecWebSocketKey();
        sb.append("Sec-WebSocket-Key: ").append(this.currentSecWebSocketKey).append("\r\n"); //$NON-NLS-1$
        sb.append("Sec-WebSocket-Version: 13").append("\r\n"); //$NON-NLS-1$
        // Only the first three characters of the runtime version go into the user agent, so a
        // version "3.1.2" is sent as "JCo/3.1".
        String majorVersion = JCoRuntime.getRuntimeVersion().substring(0, 3);
        sb.append("user-agent: ").append("SAPConnector (JCo/").append(majorVersion).append(')').append("\r\n"); //$NON-NLS-1$

        // sap-client and sap-language headers are added only when the options supply them.
        if (options.getClient() != null)
        {
            sb.append(HEADER_SAP_CLIENT).append(options.getClient()).append("\r\n");
        }
        if (options.getLanguage() != null)
        {
            sb.append(HEADER_SAP_LANGUAGE).append(options.getLanguage()).append("\r\n");
        }
        // The helper appends its own header fields and finishes the request, and then the whole
        // text goes out in one write.
        this.wsh.addProprietaryHeaderFieldsAndFinishTag(sb);
        this.os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        this.os.flush();
    }

    /**
     * Base64 of 16 fresh random bytes, used as the Sec-WebSocket-Key header value.
     */
    private static String createNewSecWebSocketKey()
    {
        byte[] data = new byte[16];
        random.nextBytes(data);

        return Codecs.Base64.encode(data);
    }

    /**
     * Reads up to 500 bytes of the server's reply, splits it into lines and requires, in this
     * order, a 101 status line, the upgrade and connection headers, and a Sec-WebSocket-Accept
     * value equal to the expected one; each failure throws RFC_INVALID_PROTOCOL with the reply
     * text.
     */
    private void readAndCheckUpgradeHandshakeFromServer() throws RfcException, IOException
    {
        final byte[] data = new byte[500];

        // At least 129 bytes are read before the end-of-header check starts, and the result is
        // true when no header end was found.
        final boolean endTagNotRead = readMinimalLength(data, 129);

        String s_full_data = new String(data, StandardCharsets.UTF_8);

        // Splits on CRLF as well as on any single line separator character, so replies with bare
        // LF or CR line endings are also parsed.
        String[] s_data = s_full_data.split("\r\n|[\n\r\u2028\u2029\u0085]"); //$NON-NLS-1$

        if (endTagNotRead)
        {
            throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: end tag not read: " + s_full_data, //$NON-NLS-1$
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        }
        // Either HTTP/1.0 or HTTP/1.1 with status 101 is accepted, with the comparison limited to
        // the first 12 characters of the status line.
        if (!this.wsh.checkHeaderFieldMatches(s_data, 12, "HTTP/1.0 101")
                && !this.wsh.checkHeaderFieldMatches(s_data, 12, "HTTP/1.1 101")) { //$NON-NLS-1$
            throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response code is not given: " + s_full_data, //$NON-NLS-1$
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        }
        // Setting existing header tags to null, so they can be ignored for later search
        s_data[this.wsh.currentHeaderIndex] = null;
        if (!this.wsh.checkHeaderFieldEquals(s_data, "Upgrade: websocket")) //$NON-NLS-1$
        {
            throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain upgrade WebSocket value: " + s_full_data, //$NON-NLS-1$
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        }
        s_data[this.wsh.currentHeaderIndex] = null;
        if (!this.wsh.checkHeaderFieldEquals(s_data, "Connection: Upgrade")) //$NON-NLS-1$
        {
            throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain connection upgrade value: " + s_full_data, //$NON-NLS-1$
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        }
        s_data[this.wsh.currentHeaderIndex] = null;
        // The helper's match stores the index of the matching line in currentHeaderIndex, which
        // the next statement uses to pull out the value.
        if (!this.wsh.checkHeaderFieldMatches(s_data, 22, "Sec-WebSocket-Accept: ")) //$NON-NLS-1$
        {
            throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: response does not contain Sec-WebSocket-Accept value: " + s_full_data, //$NON-NLS-1$
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        }
        // 22 is the length of the "Sec-WebSocket-Accept: " prefix, so the substring is the bare
        // accept value.
        final String receivedSecWebSocketKey = s_data[this.wsh.currentHeaderIndex].substring(22);
        if (!receivedSecWebSocketKey.equals(this.currentTransformedSecWebSocketKey))
        {
            throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Handshake failed: Sec-WebSocket-Key does not match: " //$NON-NLS-1$
                     + this.currentSecWebSocketKey + " | " + receivedSecWebSocketKey, //$NON-NLS-1$
                    RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
        }
    }

    /**
     * Reads into data until at least minLength bytes have arrived and an end tag is found at the
     * current offset, or the buffer is full, and returns whether the end tag is still missing.
     */
    private final boolean readMinimalLength(final byte[] data, final int minLength) throws IOException, RfcException
    {
        int readOffset = 0;
        int readBytes;
        boolean endTagNotRead = true;
        // Short-circuiting means the end-tag check only runs once minLength bytes are in, so a
        // 200-byte reply that ends its header stops the loop with false, while a buffer filled to
        // 500 bytes without an end tag leaves it true.
        while (readOffset < data.length
                && (readOffset < minLength
                || (endTagNotRead = !WebSocketHelper.isEndTag(data, readOffset))))
        {
            try
            {
                readBytes = this.inputStream.read(data, readOffset, data.length - readOffset);
                if (readBytes == -1)
                {
                    throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
                            "Handshake failed: end of stream, read: " + readOffset + " bytes," + System.lineSeparator() //$NON-NLS-1$
                                    + new String(data, 0, readOffset, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
                }
            }
            catch (final SocketTimeoutException e)
            {
                // After a partial reply the timeout is wrapped together with the bytes received so
                // far, so the caller can see what the server sent; with nothing received the
                // original timeout is passed through.
                if (readOffset != 0)
                {
                    final IOException newExcept = new IOException("Returned server response:" + System.lineSeparator() + new String(data, 0, readOffset, StandardCharsets.UTF_8), e); //$NON-NLS-1$
                    throw newExcept;
                }
                else
                {
                    throw e;
                }
            }
            readOffset += readBytes;
        }
        return endTagNotRead;
    }

    /**
     * The client driver ignores info data.
     */
    @Override
    public final void info(final byte[] info)
    {
        // do nothing
    }

    /**
     * Nulling inputStreamPingCheck is what makes the PingResponder stop rescheduling itself.
     */
    @Override
    void clearAll()
    {
        super.clearAll();
        this.inputStreamPingCheck = null;
    }

    /**
     * Sends a ping and waits synchronously for the matching pong under the mutex, so no other read
     * can consume the pong.
     */
    @Override
    public boolean isPartnerReachable()
    {

        synchronized (this.inputStreamPingCheckMutex)
        {
            try
            {
                sendPing();
                final boolean pongResponse = handleServerPong(WebSocketHelper.PING_DATA);
                this.lastIOInteractionTime = System.currentTimeMillis();
                return pongResponse;
            }
            catch (final IOException ioe)
            {
                if (Trace.isOn(1))
                {
                    Trace.fireTrace(1, "isPartnerReachable: Connection is corrupted", ioe); //$NON-NLS-1$
                }
                try
                {
                    this.clientSocket.close();
                }
                catch (final IOException ioe2)
                {
                    // ignore
                }
                // After any I/O failure the socket is closed and the driver state cleared, which
                // also ends the PingResponder for this connection.
                clearAll();
                return false;
            }
        }
    }

    /**
     * Called when a pong arrives during normal reading; clearing pingSent stops
     * readMinimalHeader() from treating the connection as overdue.
     */
    @Override
    public boolean handlePong(final byte[] recBuffer)
    {
        this.pingSent = false;
        return true;
    }

    /**
     * Reads one frame header and payload and accepts it only if it is a pong whose payload equals
     * pingData; any mismatch is traced at level 4 and yields false.
     */
    private boolean handleServerPong(byte[] pingData)  throws IOException
    {
        // The low four bits of the first header byte carry the opcode.
        final int finRSVOpcode = this.totalLengthInputStream.read();

        // 10 is the pong opcode
        if ((finRSVOpcode& 0x0F) != 10)
        {
            if (Trace.isOn(4))
            {
                Trace.fireTrace(4, "[JCoRFC] Received opcode " + (finRSVOpcode& 0x0F) + " does not match while receiving pong"); //$NON-NLS-1$
            }

            return false;
        }
        // Only the 7-bit length field is used, and the mask bit is discarded, so this reads pong
        // payloads shorter than 126 bytes.
        final int payloadLength = this.totalLengthInputStream.read() & 0x7F;

        if (payloadLength != pingData.length)
        {
            if (Trace.isOn(4))
            {
                Trace.fireTrace(4, "[JCoRFC] Received pong size " + payloadLength + " has to be the same as ping size " + pingData.length); //$NON-NLS-1$
            }
            return false;
        }
        // Reads exactly payloadLength bytes, which are compared byte by byte with the ping data.
        final byte[] recBuffer = this.totalLengthInputStream.read(payloadLength);

        if (!Arrays.equals(pingData, recBuffer))
        {
            if (Trace.isOn(4))
            {
                Trace.fireTrace(4, "[JCoRFC] Received ping data " + Arrays.toString(pingData) + " not equal to pong data " + Arrays.toString(recBuffer)); //$NON-NLS-1$
            }
            return false;
        }

        this.pingSent = false;
        return true;
    }

    /**
     * Sends the whole buffer as one final, masked binary frame and returns RFCIO_O_K, or
     * RFCIO_ERROR_SYSERROR with a message on I/O failure; the buffer's contents are masked in
     * place and are no longer the original data afterwards.
     */
    @Override
    public RfcIoRc write(final byte[] buffer, int payloadlength, final boolean last)
    {
        try
        {
            // The lock keeps a ping or pong written by another thread from landing inside this
            // frame.
            synchronized (this.inputStreamPingCheckMutex)
            {
                // binary opcode, 0x80 means last fragment
                this.os.write(0x82);

                // Lengths above 65535 use the 8-byte extended length and lengths from 126 upward
                // the 2-byte form, so 300 bytes take the 16-bit branch and 100 bytes fit in the
                // single length byte.
                if (payloadlength > 0xFFFF)
                {
                    this.os.write(PAYLOAD_LENGTH_64BIT_MASKED);
                    this.os.write(RfcUtilities.longAsByteArray(payloadlength));
                }
                else if (payloadlength >= 126)
                {
                    this.os.write(PAYLOAD_LENGTH_16BIT_MASKED);
                    this.os.write(RfcUtilities.shortAsByteArray(payloadlength));
                }
                else
                {
                    // 0x80 means that the buffer will also be masked
                    this.os.write(0x80 | payloadlength);
                }
                // A fresh masking key is drawn for every frame and written right after the length,
                // ahead of the payload.
                createNewMask();
                this.os.write(this.wsh.currentMask);
                // Masks the caller's buffer in place with the key just written, so the bytes sent
                // match the announced mask.
                this.wsh.maskData(buffer, payloadlength);
                this.os.write(buffer, 0, payloadlength);
                this.os.flush();
                this.lastIOInteractionTime = System.currentTimeMillis();
            }
        }
        catch (final IOException ioe)
        {
            setMessage("WebSocketClientDriver write failed: " + ioe); //$NON-NLS-1$
            return RfcIoRc.RFCIO_ERROR_SYSERROR;
        }
        return RfcIoRc.RFCIO_O_K;
    }

    /**
     * Returns the first two bytes of the next frame header; with a ping period active it reads
     * them from the cancelable stream, and otherwise it loops on socket timeouts, checking
     * cancellation and sending pings or failing on an overdue pong.
     */
    public final byte[] readMinimalHeader() throws IOException
    {
        byte[] minimalHeader = null;
        final long pingInterval = getActualPingPeriod();
        final long pongTimeout = getActualPongTimeout();
        final boolean isPingPeriodOn = pingInterval > 0L;
        // A ping period greater than 0 delegates waiting to the cancelable stream; 0 or less uses
        // the timeout loop below.
        if (isPingPeriodOn)
        {
            minimalHeader = this.totalLengthCancelableInputStream.read(2);
        }
        else
        {
            // Each socket timeout is a chance to check for cancellation and pings instead of
            // blocking until data arrives.
            minimalHeader = new byte[2];

            final boolean isPongTimeoutOn = pongTimeout > 0L;

            // To be used during multiple read calls
            int readOffset = 0;
            int bytesRead = 0;
            while (readOffset != 2)
            {
                try
                {
                    bytesRead = this.totalLengthInputStream.read(minimalHeader, readOffset, 2 - readOffset);
                }
                catch (final SocketTimeoutException ste)
                {
                    // A canceled RFC call ends the wait at the next timeout by throwing
                    // CanceledException.
                    if (this.act_cntl.RfcIsCanceled())
                    {
                        throw new CanceledException();
                    }
                    final long now = System.currentTimeMillis();

                    // The helper decides from pingSent, the last I/O time, the ping period and the
                    // current time whether to send a ping now.
                    if (WebSocketHelper.isPingDue(this.pingSent, this.lastIOInteractionTime, pingInterval, now))
                    {
                        if (Trace.isOn(4))
                        {
                            Trace.fireTrace(4, "[JCoRFC] Sending ping on " + GUID.toString(this.act_cntl.rfc_uuid) + ". Last received on " + this.lastIOInteractionTime + ". Now is " + now); //$NON-NLS-1$
                        }

                        sendPing();
                    }
                    else if (isPongTimeoutOn && WebSocketHelper.isPongTimeoutExpired(this.pingSent, this.lastIOInteractionTime, pingInterval + pongTimeout, now))
                    {
                        throw new CanceledException("No pong within " + pongTimeout + "ms received"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                // The offset takes the count from the last successful read, and only a read that
                // returned bytes counts as I/O for the ping and pong timing.
                readOffset = bytesRead;
                if (bytesRead > 0)
                {
                    this.lastIOInteractionTime = System.currentTimeMillis();
                }
            }
        }
        return minimalHeader;
    }

    /**
     * Accepting connections is not supported on the client side.
     */
    @Override
    public RfcIoRc accept(final RfcAcceptInfo acceptInfo)
    {
        throw new UnsupportedOperationException("accept only available for server"); //$NON-NLS-1$
    }

    /**
     * Reads one RFC data frame through the helper, looping while the helper reports that it
     * handled a ping or pong in between, so control frames never reach the caller.
     */
    @Override
    RfcIoRc internalRead(final TotalLengthInputStream is, final byte[] buffer,
                         final int[] bytes_read)
    {
        bytes_read[0] = 0;
        RfcIoRc rc = RfcIoRc.RFCIO_ERROR_SYSERROR;

        synchronized (this.inputStreamPingCheckMutex)
        {
            // Each pass counts as I/O, which keeps the PingResponder from probing the stream while
            // data is flowing.
            do
            {
                rc = this.wsh.internalReadWS(is, buffer, bytes_read);
                this.lastIOInteractionTime = System.currentTimeMillis();
            }
            while (rc == RfcIoRc.RFCIO_PING_PONG_RECEIVED_WITHIN_REQUEST);
        }
        // Reaching the end with no data is reported to callers as a driver error.
        if (rc == RfcIoRc.RFCIO_NO_DATA)
        {
            rc = RfcIoRc.RFCIO_ERROR_DRV;
        }

        return rc;
    }

    /**
     * Sends a close frame with the mask bit set and an empty payload, so only the 4-byte masking
     * key follows, then marks the close as sent even when no output stream exists.
     */
    @Override
    public void sendClose() throws IOException
    {
        if (this.os != null)
        {
            // close opcode with final fragment bit
            this.os.write(136);
            // 0x80 here is the mask bit with payload length 0.
            this.os.write(0x80);
            createNewMask();
            this.os.write(this.wsh.currentMask);
            this.os.flush();
        }
        // Recorded on the helper even when nothing was written.
        this.wsh.sentClose = true;
    }

    /**
     * Does nothing when no socket was opened, and otherwise closes through the helper under the
     * mutex so it does not interrupt a frame being written or read.
     */
    @Override
    public void close()
    {
        if (this.clientSocket == null)
        {
            return;
        }
        synchronized (this.inputStreamPingCheckMutex)
        {
            this.wsh.closeWS();
        }
    }

    /**
     * Echoes the received ping payload back as a masked pong frame, masking recBuffer in place
     * with the helper's current key.
     */
    @Override
    public void sendPong(final byte[] recBuffer) throws IOException
    {
        // pong opcode with final fragment bit
        this.os.write(138);
        // Mask bit combined with the payload length in a single byte.
        this.os.write(0x80 | recBuffer.length);

        this.os.write(this.wsh.currentMask);
        this.wsh.maskData(recBuffer, recBuffer.length);
        this.os.write(recBuffer);
        this.os.flush();
    }

    /**
     * Writes a masked ping frame carrying the shared ping payload and sets pingSent, which
     * handleServerPong() or handlePong() clears again.
     */
    private void sendPing() throws IOException
    {
        // ping opcode with final fragment bit
        this.os.write(137);
        this.os.write(PING_DATA_LENGTH_MASKED);
        createNewMask();
        this.os.write(this.wsh.currentMask);

        byte[] ping_data = WebSocketHelper.PING_DATA.clone();
        // Masks a copy of WebSocketHelper.PING_DATA, so the shared array stays unmasked after
        // this call.
        this.wsh.maskData(ping_data, WebSocketHelper.PING_DATA.length);
        this.os.write(ping_data);
        this.os.flush();

        // Set only after the flush succeeds, so a failed write leaves the pong-timeout logic
        // untouched.
        this.pingSent = true;
    }

    /**
     * Periodic task that answers server pings while the connection is idle; it reschedules itself
     * until inputStreamPingCheck becomes null or an IOException occurs.
     */
    private final class PingResponder implements Runnable
    {
        @Override
        public void run()
        {
            // A cleared stream means the connection was closed, so the task ends without
            // rescheduling.
            if (WebSocketClientDriver.this.inputStreamPingCheck == null)
            {
                return;
            }
            // Recent I/O pushes the next check back: with a 60000 ms interval, last I/O at 100000
            // and now at 130000 the task runs again in 30000 ms.
            final long newExecutionTimeAccordingToLastIO = WebSocketClientDriver.this.lastIOInteractionTime + getActualPingCheckInterval();
            final long now = System.currentTimeMillis();
            if (newExecutionTimeAccordingToLastIO > now)
            {
                pingResponders.schedule(this, newExecutionTimeAccordingToLastIO - now, TimeUnit.MILLISECONDS);
            }
            else
            {
                try
                {
                    synchronized (WebSocketClientDriver.this.inputStreamPingCheckMutex)
                    {
                        // Checked again inside the lock because clearAll() may have run between
                        // the first check and acquiring the mutex.
                        if (WebSocketClientDriver.this.inputStreamPingCheck != null)
                        {
                            // The wrapper reports whether a frame byte is waiting; only then is
                            // the rest of the header read, so an idle stream is never blocked on.
                            if (WebSocketClientDriver.this.inputStreamPingCheck.isTestByteOnStream())
                            {
                                // The second header byte holds the mask bit and the 7-bit length,
                                // and the helper reads the masking key if present before answering
                                // the ping.
                                final int maskAndPayloadlength = WebSocketClientDriver.this.totalLengthInputStream.read();
                                final boolean isMasked = WebSocketClientDriver.this.wsh.readIfMasked(WebSocketClientDriver.this.totalLengthInputStream, maskAndPayloadlength);
                                WebSocketClientDriver.this.wsh.handlePing(WebSocketClientDriver.this.totalLengthInputStream, maskAndPayloadlength & 0x7F, isMasked);
                            }
                        }
                    }
                    // After a completed check the task counts as I/O and schedules itself one full
                    // interval ahead, unless the connection was cleared meanwhile.
                    if (WebSocketClientDriver.this.inputStreamPingCheck != null)
                    {
                        WebSocketClientDriver.this.lastIOInteractionTime = System.currentTimeMillis();
                        pingResponders.schedule(this, getActualPingCheckInterval(), TimeUnit.MILLISECONDS);
                    }
                }
                catch (final IOException e)
                {
                    // An I/O failure is only traced, and because nothing is rescheduled this
                    // connection gets no further ping checks.
                    if (Trace.isOn(1))
                    {
                        Trace.fireTrace(1, "[JCoRFC] PingResponder failed", e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Opens a tunnel through an HTTP proxy with a CONNECT request, optionally with basic proxy
     * authentication, before TLS is layered on top.
     */
    private static final class ProxySocketUtil
    {
        private final static String CONNECT = "CONNECT "; //$NON-NLS-1$
        private final static String PROXY_BASIC = "Proxy-authorization: Basic "; //$NON-NLS-1$

        private final static String HEADER_HTTP11_2xx = "HTTP/1.1 2"; //$NON-NLS-1$
        private final static String HEADER_HTTP10_2xx = "HTTP/1.0 2"; //$NON-NLS-1$

        /**
         * Connects to the proxy, sends CONNECT, requires a 2xx reply and then, when a factory is
         * given, wraps the tunnel in TLS; on any failure the proxy socket is closed before the
         * exception is rethrown.
         */
        private static Socket createAndConnectProxySocket(final String proxyHost, final int proxyPort,
                                                          final String proxyUser, byte[] proxyPasswd,
                                                          final String host, final int port,
                                                          final SSLSocketFactory sf) throws
                                                          IOException, RfcException
        {
            Socket proxySocket = new Socket(proxyHost, proxyPort);
            try
            {
                // The same connect timeout in seconds applies to the proxy exchange, converted to
                // milliseconds.
                proxySocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);

                sendCONNECTHandshake(host, port, proxyUser, proxyPasswd, new BufferedOutputStream(proxySocket.getOutputStream(), 32768));
                readCONNECTResponse(proxySocket.getInputStream());

                // Create SSL socket if necessary
                if (sf != null)
                {
                    // The TLS socket is created over the connected tunnel with autoClose true, so
                    // closing it also closes the proxy socket.
                    proxySocket =
                    sf.	createSocket(proxySocket, host, port, true);
                }
                return proxySocket;
            }
            catch (RfcException | IOException e)
            {
                // Failures from the CONNECT exchange or the TLS layering must not leak the open
                // proxy socket.
                try
                {
                    proxySocket.close();
                }
                catch (final IOException ioe)
                {
                    //ignore
                }
                throw e;
            }
        }

        /**
         * Builds and sends the CONNECT request with a Host header and, when both user and password
         * are given, a Basic Proxy-authorization header, then traces it at level 8 with the
         * credentials hidden.
         */
        private static void sendCONNECTHandshake(final String host, final int port,
                                                 final String proxyUser, byte[] proxyPasswd,
                                                 final OutputStream os) throws IOException
        {
            final StringBuilder sb = new StringBuilder(256).append(CONNECT).append(host)
                                                                 .append(':').append(port)
                                                                 .append(HEADER_HTTP11_BLANK)
                                                                 .append("\r\n");
            sb.append("Host: ").append(host).append("\r\n"); //$NON-NLS-1$

            // These positions mark the encoded credentials inside the request so the trace can
            // replace exactly that part.
            int credentialsStart = -1;
            int credentialsEnd = -1;
            // Authentication is added only when both the user and the encrypted password are
            // present.
            if (proxyUser != null && proxyPasswd != null)
            {
                sb.append(PROXY_BASIC);
                credentialsStart = sb.length();
                try
                {
                    // Works on a copy so the caller's password array is not changed by the byte
                    // modification and decryption below.
                    proxyPasswd = proxyPasswd.clone();
                    proxyPasswd[6]  ^= 0xFFFFFFFF;
                    sb.append(Codecs.Base64.encode(new StringBuilder(80).append(proxyUser).append(':')
                        .append(Codecs.AES.decryptAsString(proxyPasswd, (SecretKey)GUID.getProcessID())).toString().getBytes(StandardCharsets.UTF_8)));
                    proxyPasswd = null;
                }
                catch (final Throwable th)
				{
                    // Any failure while decrypting or encoding becomes an internal I/O error, and
                    // the message carries only the throwable's text.
                    throw new RfcIoException(RfcIoRc.RFCIO_ERROR_INTERNAL, "Password decryption failed: "+th.toString()); //$NON-NLS-1$
                }
                credentialsEnd = sb.length();
                sb.append("\r\n");
            }
            sb.append("\r\n");

            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            // The request has already been sent, so masking the credentials in the builder affects
            // only the trace output.
            if (Trace.isOn(8))
            {
                // keep the encoded credentials out of the trace
                if (credentialsStart >= 0)
                {
                    sb.replace(credentialsStart, credentialsEnd, "****");
                }
                Trace.fireTrace(8, sb.insert(0, "Sent CONNECT Handshake: ").toString()); //$NON-NLS-1$
            }
        }

        /**
         * Reads the proxy reply until the header end is found or 500 bytes are buffered, and
         * requires an HTTP/1.0 or HTTP/1.1 status starting with 2.
         */
        private static void readCONNECTResponse(final InputStream is) throws IOException, RfcException
        {
            final byte[] data = new byte[500];

            int readOffset = 0;
            int readBytes;
            boolean endTagNotRead = true;
            // At least 9 bytes are read before the end-tag check starts, the same short-circuit
            // pattern as readMinimalLength().
            while (	readOffset < data.length
                    && (readOffset < 9
                        || (endTagNotRead = !WebSocketHelper.isEndTag(data, readOffset))))
            {
                readBytes = is.read(data, readOffset, data.length - readOffset);
                if (readBytes == -1)
                {
                    throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
                                         "Proxy-Handshake failed: end of stream, read: " + readOffset + " bytes, " //$NON-NLS-1$
                                         + new String(data, 0, readOffset, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
                }
                readOffset += readBytes;
            }

            // The first 10 bytes cover "HTTP/1.x 2", so a "HTTP/1.1 200 Connection established"
            // reply passes and "HTTP/1.1 407" fails.
            final String sdata = new String(data, 0, 10, StandardCharsets.UTF_8);

            if (endTagNotRead)
            {
                throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, "Proxy-Handshake failed: end tag not read: " + sdata, //$NON-NLS-1$
                        RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
            }
            // Compared case-insensitively against both HTTP versions.
            if (!sdata.equalsIgnoreCase(HEADER_HTTP10_2xx)
                && !sdata.equalsIgnoreCase(HEADER_HTTP11_2xx))
            {
                throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL,
                                      "Proxy-Handshake failed: response does not return a 2xx value: " //$NON-NLS-1$
                                      + new String(data, 0, readOffset, StandardCharsets.UTF_8), RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, false);
            }
        }
    }

    /**
     * Takes seconds and stores milliseconds, so 30 becomes 30000; it applies to every destination
     * whose check interval is -1.
     */
    public static final void setDefaultPingCheckInterval(final int newWsPingCheckInterval)
    {
        defaultPingCheckInterval = newWsPingCheckInterval * 1000;
    }

    public TotalLengthInputStream getTotalLengthCancelableInputStream()
    {
        return this.totalLengthCancelableInputStream;
    }

    /**
     * Registers the TLS factory used by later open() calls for that destination.
     */
    public static void setSSLSocketFactory(final String destination, final SSLSocketFactory factory)
    {
        socketFactories.put(destination, factory);
    }

    /**
     * Shared host-name verifier used by verifyHostName() for TLS sockets.
     */
    private final static WSHostnameVerifier hnVerifier = new WSHostnameVerifier();

    /**
     * Default ping check interval in milliseconds, set by setDefaultPingCheckInterval() and 0
     * until then.
     */
    private static long defaultPingCheckInterval;

    /**
     * The destination's interval, or the static default when the destination value is -1.
     */
    long getActualPingCheckInterval()
    {
        return this.pingCheckIntervalInMsPerDestination == -1l ?
            defaultPingCheckInterval : this.pingCheckIntervalInMsPerDestination;
    }


    /**
     * The destination's ping period, or the default from RfcWebSocketAcceptInfo when the value is
     * -1.
     */
    long getActualPingPeriod()
    {
        return this.pingPeriodInMsPerDestination == -1l ?
            RfcWebSocketAcceptInfo.getDefaultPingPeriod(): this.pingPeriodInMsPerDestination;
    }

    /**
     * The destination's pong timeout, or the default from RfcWebSocketAcceptInfo when the value is
     * -1.
     */
    long getActualPongTimeout()
    {
        return this.pongTimeoutInMsPerDestination == -1l ?
            RfcWebSocketAcceptInfo.getDefaultPongTimeout() : this.pongTimeoutInMsPerDestination;
    }

    // For ping support the inputStream for normal rfc traffic is modified to read first header of a websocket message
    // and safe the first additional byte to possibly read the header of a ping message.
    private BufferAndCheckByteInputStream inputStreamPingCheck;
    /**
     * Guards all socket traffic of this connection: handshake, frame writes, frame reads,
     * synchronous ping checks, close and the responder's ping handling.
     */
    private final Object inputStreamPingCheckMutex = new Object();

    /**
     * A null group is ignored, so an earlier group stays in effect for threads the pool creates
     * later.
     */
    public static void setThreadGroup(final ThreadGroup jcoThreadGroup) {
        if (jcoThreadGroup != null) {
            WebSocketClientDriver.jcoThreadGroup = jcoThreadGroup;
        }
    }

    /**
     * Second header byte with the mask bit set plus the length markers 126 and 127, which select
     * the 2-byte and 8-byte extended length forms.
     */
    private final static int PAYLOAD_LENGTH_16BIT_MASKED = 0xFE;
    private final static int PAYLOAD_LENGTH_64BIT_MASKED = 0xFF;
    /**
     * Single length byte of a ping frame: the mask bit combined with the length of the shared ping
     * payload.
     */
    private final static int PING_DATA_LENGTH_MASKED = 0x80 | WebSocketHelper.PING_DATA.length;
}
