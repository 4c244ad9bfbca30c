package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.exceptions.RfcException;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Describes an incoming WebSocket connection: the accepted channel, its ping and pong timing, and
 * the HTTP upgrade request, which is read asynchronously before the connection is accepted.
 */
public final class RfcWebSocketAcceptInfo extends SocketAcceptInfo
{
    private static final int HANDSHAKE_BUFFER_SIZE = 8192;

    /**
     * Defaults of jco.ws.ping_period and jco.ws.pong_timeout in milliseconds.
     */
    private static volatile int defaultPingPeriod = 300000;
    private static volatile int defaultPongTimeout = 60000;

    /**
     * Ping period and pong timeout of this connection in milliseconds, -1 for the defaults.
     */
    private int pingPeriod = -1;
    private int pongTimeout = -1;
    private volatile boolean waitingForPong = false;

    private final ByteBuffer handshakeBuffer = ByteBuffer.allocate(HANDSHAKE_BUFFER_SIZE);
    private volatile boolean handshakeRead = false;
    private volatile boolean endTagNotRead = false;
    private volatile Throwable occuredException = null;

    public RfcWebSocketAcceptInfo(AsynchronousSocketChannel clientChannel)
    {
        super(clientChannel);
    }

    /**
     * Returns the default ping period in milliseconds.
     */
    public static int getDefaultPingPeriod()
    {
        return defaultPingPeriod;
    }

    /**
     * Returns the default pong timeout in milliseconds.
     */
    public static int getDefaultPongTimeout()
    {
        return defaultPongTimeout;
    }

    /**
     * Sets the default ping period and pong timeout, both given in seconds.
     */
    public static void setDefaultWSPingPongParams(int pingPeriodInSeconds, int pongTimeoutInSeconds)
    {
        defaultPingPeriod = pingPeriodInSeconds * 1000;
        defaultPongTimeout = pongTimeoutInSeconds * 1000;
    }

    /**
     * Reads jco.server.trace, jco.server.ws_ping_period and jco.server.ws_pong_timeout (seconds).
     */
    @Override
    public void setProperties(Properties props)
    {
        super.setProperties(props);
        String value = props.getProperty("jco.server.ws_ping_period");
        pingPeriod = value == null ? -1 : Integer.parseInt(value.trim()) * 1000;
        value = props.getProperty("jco.server.ws_pong_timeout");
        pongTimeout = value == null ? -1 : Integer.parseInt(value.trim()) * 1000;
    }

    /**
     * The properties were checked when the server was configured; nothing is left to check.
     */
    @Override
    public void checkParameters() throws RfcException
    {
    }

    /**
     * Returns 7, the channel type of WebSocket server connections.
     */
    @Override
    public int getConnectionType()
    {
        return 7;
    }

    /**
     * Returns the read timeout in milliseconds, the ping period: a read that times out sends a ping.
     */
    @Override
    public int getReadTimeout()
    {
        return pingPeriod == -1 ? defaultPingPeriod : pingPeriod;
    }

    /**
     * Returns the write timeout in milliseconds, the pong timeout.
     */
    @Override
    public int getWriteTimeout()
    {
        return getPongTimeout();
    }

    /**
     * Returns the time in milliseconds the partner has to answer a ping.
     */
    public int getPongTimeout()
    {
        return pongTimeout == -1 ? defaultPongTimeout : pongTimeout;
    }

    public boolean isWaitingForPong()
    {
        return waitingForPong;
    }

    public void setWaitForPong(boolean wait)
    {
        waitingForPong = wait;
    }

    /**
     * Starts reading the HTTP upgrade request. It is read byte by byte up to the empty line that
     * ends the header, so no byte of the following WebSocket frames is consumed here.
     */
    public void startReadingHandshake()
    {
        readNextHandshakeByte();
    }

    private void readNextHandshakeByte()
    {
        handshakeBuffer.limit(handshakeBuffer.position() + 1);
        getClientChannel().read(handshakeBuffer, getReadTimeout(), TimeUnit.MILLISECONDS, null, new CompletionHandler<Integer, Object>() {
            @Override
            public void completed(Integer result, Object attachment)
            {
                int position = handshakeBuffer.position();
                if (isEndTag(position))
                {
                    handshakeRead = true;
                }
                else if (result.intValue() < 0 || position == handshakeBuffer.capacity())
                {
                    // the stream ended or the buffer is full without the end of the header
                    endTagNotRead = true;
                    handshakeRead = true;
                }
                else
                {
                    readNextHandshakeByte();
                }
            }

            @Override
            public void failed(Throwable exc, Object attachment)
            {
                occuredException = exc;
            }
        });
    }

    private boolean isEndTag(int position)
    {
        return position >= 6 && WebSocketHelper.isEndTag(handshakeBuffer.array(), position);
    }

    /**
     * Returns true once the upgrade request was read; isEndTagNotRead tells whether it was complete.
     */
    public boolean isSuccessfullyReadHandshake()
    {
        return handshakeRead;
    }

    /**
     * Returns true if the stream ended or the buffer filled before the end of the header.
     */
    public boolean isEndTagNotRead()
    {
        return endTagNotRead;
    }

    /**
     * Returns the exception that ended reading the upgrade request, or null.
     */
    public Throwable getOccuredException()
    {
        return occuredException;
    }

    /**
     * Returns the buffer holding the upgrade request; its position is the number of bytes read.
     */
    public ByteBuffer getHandshakeBuffer()
    {
        return handshakeBuffer;
    }
}
