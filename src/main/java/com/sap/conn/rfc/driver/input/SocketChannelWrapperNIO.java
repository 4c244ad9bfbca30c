/*
 * Presents an AsynchronousSocketChannel whose reads and writes run as tasks on a private executor
 * with at most one thread and an unbounded queue, so they execute one after another in submission
 * order. Each task starts a channel operation and blocks on its future. A read future that times
 * out is kept in readFuture, and the next read waits on that same pending operation instead of
 * starting a second one, which the underlying channel would reject. Option, bind and address calls
 * are delegated directly, while several other channel operations throw
 * UnsupportedOperationException.
 */
package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SocketChannelWrapperNIO extends AsynchronousSocketChannel {
    
    private final ExecutorService readWriteExecutor;
    private final AsynchronousSocketChannel clientChannel;
    private boolean isClosed = false;
    private static final String readWriteExecutorName = "JCoSocketNIO-RWExec";
    private Future<Integer> writeFuture;
    /**
     * These fields hold the outstanding channel operations. Each is non-null from the start of an
     * operation until its result is collected, and stays set when waiting is abandoned, so
     * isReadInProcess and isWriteInProcess can report that the channel is still filling or
     * draining a buffer.
     */
    private Future<Integer> readFuture;
    
    public SocketChannelWrapperNIO(ThreadGroup threadGroup, AsynchronousSocketChannel clientChannel) {
        super(clientChannel.provider());
        // Core size 0 with a 10-second keep-alive lets the single worker thread end when idle; a
        // new one is created in the given thread group when the next task arrives.
        readWriteExecutor = new ThreadPoolExecutor(
            0, 1,
            10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            r -> new Thread(threadGroup, r, readWriteExecutorName)); // this instance's thread group
        this.clientChannel = clientChannel;
    }
    
    public SocketChannelWrapperNIO(AsynchronousSocketChannel clientChannel) {
        this(null, clientChannel);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!readWriteExecutor.isShutdown()) {
                readWriteExecutor.shutdownNow();
            }
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Timed read with a callback, and the handler runs on the executor thread. A timeout of 0,
     * which the callback read without timeout passes, means waiting without limit. On timeout the
     * handler gets a TimeoutException while readFuture stays set, so the bytes still land in the
     * first call's buffer and a later read collects that count, ignoring its own dst.
     */
    @Override
    public <A> void read(ByteBuffer dst, long timeout, TimeUnit unit, A attachment,
        CompletionHandler<Integer, ? super A> handler) {
        
        readWriteExecutor.submit(() -> {
            try {
                if (readFuture == null) {
                    readFuture = clientChannel.read(dst);
                }
                int rc;
                if (timeout != 0) {
                    rc = readFuture.get(timeout, unit).intValue();
                } else {
                    rc = readFuture.get().intValue();
                }
                readFuture = null;
                handler.completed(rc, attachment);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                handler.failed(e, attachment);
            }                
        });
    }
    
    @Override
    public Future<Integer> read(ByteBuffer dst) {
        // The returned future completes only after the task has waited for the channel read, so it
        // also waits behind any write queued before it.
        return readWriteExecutor.submit(() -> {
            int rc;
            if (readFuture == null) {
                readFuture = clientChannel.read(dst);
            }
            rc = readFuture.get().intValue();
            readFuture = null;
            return rc;
        });
    }
    
    @Override
    public <A> void write(ByteBuffer src, long timeout, TimeUnit unit, A attachment,
        CompletionHandler<Integer, ? super A> handler) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Future<Integer> write(ByteBuffer src) {
        // Writes reuse a pending writeFuture the same way reads reuse readFuture, and this future
        // completes with the byte count of the channel write.
        return readWriteExecutor.submit(() -> {
            int rc;
            if (writeFuture == null) {
                writeFuture = clientChannel.write(src);
            }
            rc = writeFuture.get().intValue();
            writeFuture = null;
            return rc;
        });
    }
    
    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        return clientChannel.getOption(name);
    }
    
    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return clientChannel.supportedOptions();
    }
    
    @Override
    public AsynchronousSocketChannel bind(SocketAddress local) throws IOException {
        return clientChannel.bind(local);
    }
    
    @Override
    public <T> AsynchronousSocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        return clientChannel.setOption(name, value);
    }
    
    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        return clientChannel.getRemoteAddress();
    }
    
    @Override
    public SocketAddress getLocalAddress() throws IOException {
        return clientChannel.getLocalAddress();
    }
    
    @Override
    public AsynchronousSocketChannel shutdownInput() throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public AsynchronousSocketChannel shutdownOutput() throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void close() throws IOException {
        // Repeated close calls return at once. shutdown rather than shutdownNow lets already
        // queued tasks run, and isClosed is set even if closing the channel throws.
        if (isClosed) {
            return;
        }
        try {
            clientChannel.close();
        } finally {
            readWriteExecutor.shutdown();
            isClosed = true;
        }
    }
    
    /**
     * True while a channel read has been started and not completed, including one whose waiting
     * task gave up on a timeout.
     */
    public boolean isReadInProcess() {
        return readFuture != null && !readFuture.isDone();
    }
    
    public boolean isWriteInProcess() {
        return writeFuture != null && !writeFuture.isDone();
    }
    
    // unsupported operations
    @Override
    public boolean isOpen()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public <A> void connect(SocketAddress remote, A attachment, CompletionHandler<Void, ? super A> handler)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Future<Void> connect(SocketAddress remote)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public <A> void read(ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit,
        A attachment, CompletionHandler<Long, ? super A> handler)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public <A> void write(ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit,
        A attachment, CompletionHandler<Long, ? super A> handler)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Gives direct access to the wrapped channel, bypassing the executor and the pending-operation
     * tracking.
     */
    public AsynchronousSocketChannel getClientChannel() {
        return clientChannel;
    }
}
