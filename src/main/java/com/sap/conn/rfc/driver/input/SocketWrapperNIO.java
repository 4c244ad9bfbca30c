/*
 * An unconnected Socket whose only added behaviour is that close closes the wrapped asynchronous
 * channel.
 */
package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.AsynchronousSocketChannel;

public final class SocketWrapperNIO extends Socket {

    protected final AsynchronousSocketChannel clientChannel;
    
    public SocketWrapperNIO(AsynchronousSocketChannel clientChannel) {
        super();
        this.clientChannel = clientChannel;
    }
    
    @Override
    public synchronized void close() throws IOException {
        clientChannel.close();
    }
}
