/*
 * Holds an accepted asynchronous client channel and a stream attached after construction, while
 * concrete subclasses supply the read and write timeouts.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;

import java.nio.channels.AsynchronousSocketChannel;

/**
 * Class <code>SocketAcceptInfo</code> extends
 * <code>RfcAcceptInfo</code>.<br/>
 * This class provides information to integrate a specific
 * AsynchronousSocketChannel into the business logic.
 */
public abstract class SocketAcceptInfo extends RfcAcceptInfo
{
    private AsynchronousSocketChannel clientChannel;
    /**
     * Stays null until setInputStream is called, so getInputStream returns null before then.
     */
    private TotalLengthInputStreamNIO inputStream;
    
    protected SocketAcceptInfo(AsynchronousSocketChannel clientChannel)
    {
        // The channel is set only here and has no setter, so it is fixed for the object's
        // lifetime.
        this.clientChannel = clientChannel;
    }

    public AsynchronousSocketChannel getClientChannel()
    {
        return clientChannel;
    }
    
    public void setInputStream(TotalLengthInputStreamNIO is)
    {
        inputStream = is;
    }
    
    public TotalLengthInputStreamNIO getInputStream()
    {
        return inputStream;
    }
    
    abstract public int getReadTimeout();
    
    abstract public int getWriteTimeout();
}
