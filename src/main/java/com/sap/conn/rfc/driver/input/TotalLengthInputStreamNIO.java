/*
 * Serves blocking reads from a ByteBuffer that is refilled from the channel, which is cast to
 * SocketChannelWrapperNIO, so only that wrapper works here. The buffer alternates between fill
 * mode, where position counts the bytes received, and read mode after rewindBuffer, where position
 * to limit is unread data; hasActuallyReadData marks read mode. An asynchronous read, started with
 * a future or with a completion handler, fills the buffer in the background, and the next
 * synchronous read first collects it through checkReadingAsync. Public methods are synchronized,
 * while the completion flags are volatile because the wrapper's executor thread sets them.
 */
package com.sap.conn.rfc.driver.input;

import com.sap.conn.jco.rt.Trace;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Input stream reading from an asynchronous socket channel through a byte buffer,
 * supporting synchronous reads with timeout as well as asynchronous reads with a completion handler.
 */
public final class TotalLengthInputStreamNIO extends TotalLengthInputStream {
    
    private final AsynchronousSocketChannel clientChannel;
    private final ByteBuffer buffer;
    private Future<Integer> readFuture;
    private long timeout;
    private TimeUnit timeoutUnit;
    private boolean isReadingAsync = false;
    private volatile boolean isReadingAsyncFromHandler = false;
    private volatile boolean hasActuallyReadData = false;
    private volatile boolean isHandlerFinished = false;
    private long startReadTime;
    
    /**
     * new input stream on the given channel.
     * 
     * @param clientChannel channel of already opened socket
     * @param buffer buffer used for reading from the channel
     * @param readTimeout the read timeout, 0 means no timeout
     * @param readTimeoutUnit the time unit for the timeout
     */
    public TotalLengthInputStreamNIO(AsynchronousSocketChannel clientChannel, ByteBuffer buffer, long readTimeout, TimeUnit readTimeoutUnit) {
        this.clientChannel = clientChannel;
        this.buffer = buffer;
        this.timeout = readTimeout;
        this.timeoutUnit = readTimeoutUnit;
    }
    
    @Override
    public synchronized void setTimeout(long readTimeout, TimeUnit readTimeoutUnit) {
        timeout = readTimeout;
        timeoutUnit = readTimeoutUnit;
    }
    
    @Override
    public synchronized int read() throws IOException {
        checkReadingAsync();
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream read() is going to return 1 byte, "
                + "currently in buffer: " + buffer.remaining() + " bytes");
        }
        do {
            checkInternalRead();
        } while (!buffer.hasRemaining());
        // Masking turns a byte such as 0xFF into 255 instead of -1, which callers would take as
        // end of stream.
        return buffer.get() & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int bytesRead_temp;
        int bytesRead = 0;
        int currentLength = len;
        checkReadingAsync();
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream read() is going to return " + len + " bytes, "
                + "currently in buffer: " + buffer.remaining() + " bytes");
        }
        while (true) {
            if (bytesRead == len) {
                return bytesRead;
            }
            // Each pass copies what the buffer holds, up to the bytes still wanted. With len 10
            // and 4 bytes buffered, 4 are copied, the buffer is refilled and the loop continues
            // for the other 6.
            checkInternalRead();
            bytesRead_temp = Math.min(currentLength, buffer.remaining());
            buffer.get(b, off, bytesRead_temp);
            bytesRead += bytesRead_temp;
            off += bytesRead_temp;
            currentLength -= bytesRead_temp;
        }
    }
    
    /**
     * Brings the buffer into read mode with data. Bytes already received in fill mode, for example
     * by a completed handler read, are flipped without a new read. Otherwise, and also once
     * read-mode data is used up, the channel is read again.
     */
    private void checkInternalRead() throws EOFException, IOException {
        if (!hasActuallyReadData) {
            if (buffer.position() != 0) {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] NIO input stream checkInternalRead() has "
                        + "read " + buffer.position() + " bytes internally already");
                }
                rewindBuffer();
            } else {
                internalRead();
            }
        } else if (buffer.remaining() == 0) {
            internalRead();
        }
    }
    
    private void internalRead() throws EOFException, IOException {
        int rc;
        
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream internalRead() with "
                + "hasActuallyReadData: " + hasActuallyReadData + (timeoutUnit == null || timeout == 0
                ? "" : " timeout: " + timeout + " " + timeoutUnit.toString()));
        }
        // While an earlier read is still pending in the wrapper, the buffer is not cleared, so the
        // bytes that read has already placed are kept, and the call below joins that same read.
        if (!((SocketChannelWrapperNIO) clientChannel).isReadInProcess()) {
            buffer.clear();
        } else if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream internalRead() is still reading internally");
        }
        // End of stream is reported as EOFException, and timeouts and other failures become
        // IOException. In both cases the buffer is no longer treated as holding readable data.
        try {
            if (timeout != 0) {
                rc = clientChannel.read(buffer).get(timeout, timeoutUnit).intValue();
            } else {
                rc = clientChannel.read(buffer).get().intValue();
            }
            if (rc == -1) {
                hasActuallyReadData = false;
                throw new EOFException();
            }
            if (Trace.isOn(16)) {
                Trace.fireTrace(16, "[JCoRFC] NIO input stream internalRead() read " + rc + " bytes");
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            hasActuallyReadData = false;
            throw new IOException(e);
        }
        rewindBuffer();
    }

    /**
     * Works like flip: limit becomes the count of bytes received and position returns to 0, so 12
     * bytes filled give position 0 and limit 12.
     */
    private void rewindBuffer() {
        buffer.limit(buffer.position());
        buffer.rewind();
        hasActuallyReadData = true;
    }

    /**
     * Waits in 100 ms steps, ignoring interrupts, until no wrapper read is pending, then discards
     * all buffered bytes so the next read starts from an empty buffer.
     */
    public synchronized void flush() {
        if (((SocketChannelWrapperNIO) clientChannel).isReadInProcess()) {
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
                if (Trace.isOn(2, true)) {
                    Trace.fireTrace(2, "[JCoRFC] Channel still in read process during rflush, waiting");
                }
            } while (((SocketChannelWrapperNIO) clientChannel).isReadInProcess());
        }
        buffer.clear();
        hasActuallyReadData = false;
    }
    
    private void checkReadingAsync() throws IOException {
        if (isReadingAsync) {
            try {
                finishReadingAsync();
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                hasActuallyReadData = false;
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Starts a background read into the cleared buffer, dropping any unread bytes, and a second
     * call while one is active does nothing. Setting isReadingAsyncFromHandler also refuses
     * handler reads until the result is collected.
     */
    public synchronized void startReadingAsync() {
        if (isReadingAsync) {
            return;
        }
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream startReadingAsync");
        }
        buffer.clear();
        readFuture = clientChannel.read(buffer);
        isReadingAsync = true;
        isReadingAsyncFromHandler = true;
    }
    
    public synchronized <A> void startReadingAsync(CompletionHandler<Integer, A> handler, A attachment) {
        
        // Refused while a handler read has not completed or a future read has not been collected.
        if (isReadingAsyncFromHandler) {
            throw new IllegalStateException("only one asynchronous call is allowed at a time");
        }
        // Bytes count as left over only when the buffer was partly consumed, with position above 0
        // and some bytes remaining. In that case the handler is called at once on this thread with
        // that count and no read starts. When an earlier handler read has completed but not yet
        // been collected, this check is skipped and the new read appends after its bytes.
        if (!isReadingAsync) {
            if (buffer.position() == 0 || buffer.remaining() == 0) {
                buffer.clear();
            } else {
                if (Trace.isOn(16)) {
                    Trace.fireTrace(16, "[JCoRFC] NIO input stream startReadingAsync with handler"
                        + (timeoutUnit == null || timeout == 0 ? "" : " timeout: " + timeout + " " + timeoutUnit.toString())
                        + " still has data from previous read("
                        + buffer.position() + ':' + buffer.limit() + "), calling handler directly");
                }
                handler.completed(buffer.remaining(), attachment);
                return;
            }
        }
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream startReadingAsync with handler"
                + (timeoutUnit == null || timeout == 0 ? "" : " timeout: " + timeout + " " + timeoutUnit.toString()));
        }
        isHandlerFinished = false;
        readFuture = null;
        isReadingAsync = true;
        isReadingAsyncFromHandler = true;
        startReadTime = System.currentTimeMillis();
        // A timeout of 0 uses the callback read without timeout, which the wrapper treats as
        // waiting without limit.
        if (timeout != 0) {
            clientChannel.read(buffer, timeout, timeoutUnit, attachment, new CompletionHandlerWrapper<>(handler));
        } else {
            clientChannel.read(buffer, attachment, new CompletionHandlerWrapper<>(handler));
        }
    }
    
    /**
     * Collects an asynchronous read: a future is awaited with the stream timeout, and a handler
     * read is awaited by polling isHandlerFinished. The flags are reset in every case, but the
     * buffer is flipped only if data arrived, so a handler read still running after the wait
     * leaves hasActuallyReadData false and the next internalRead joins it.
     */
    private void finishReadingAsync() throws InterruptedException, ExecutionException, TimeoutException {

        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] NIO input stream finishReadingAsync"
                + (readFuture != null ? " with future" : ""));
        }
        if (readFuture != null) {
            if (timeout != 0) {
                readFuture.get(timeout, timeoutUnit);
            } else {
                readFuture.get();
            }
            hasActuallyReadData = true;
        } else if (!isHandlerFinished) {
            if (timeout != 0) {
                waitForTimeout();
            } else {
                waitInfinite();
            }
        }
        if (hasActuallyReadData) {
            rewindBuffer();
        }
        readFuture = null;
        isReadingAsync = false;
        isReadingAsyncFromHandler = false;
    }
    
    private void waitForTimeout() throws InterruptedException {
        long waitingTime;
        
        // The remaining time is the timeout minus the time already spent. A 5 s timeout with 2000
        // ms elapsed waits up to 3000 ms, and there is no wait once the time is used up.
        waitingTime = -1 * (System.currentTimeMillis() - startReadTime - TimeUnit.MILLISECONDS.convert(timeout, timeoutUnit));
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] wait for handler to be finished with waiting time: "
                + waitingTime);
        }
        if (waitingTime > 0) {
            do {
                Thread.sleep(100);
                waitingTime -= 100;
            } while (!isHandlerFinished && waitingTime > 0);
        }
    }
    
    private void waitInfinite() throws InterruptedException {
        
        if (Trace.isOn(16)) {
            Trace.fireTrace(16, "[JCoRFC] wait for handler to be finished with infinite");
        }
        do {
            Thread.sleep(100);
        } while (!isHandlerFinished);
    }
    
    private class CompletionHandlerWrapper<A> implements CompletionHandler<Integer, A> {

        private final CompletionHandler<Integer, A> handler;
        
        public CompletionHandlerWrapper(CompletionHandler<Integer, A> handler) {
            this.handler = handler;
        }
        
        /**
         * The flags are written before the caller's handler runs, so a thread that sees
         * isHandlerFinished also sees hasActuallyReadData, and the handler may start the next
         * handler read itself.
         */
        @Override
        public void completed(Integer result, A attachment) {
            isReadingAsyncFromHandler = false;
            hasActuallyReadData = true;
            isHandlerFinished = true;
            handler.completed(result, attachment);
        }

        @Override
        public void failed(Throwable exc, A attachment) {
            isReadingAsyncFromHandler = false;
            hasActuallyReadData = false;
            isHandlerFinished = true;
            handler.failed(exc, attachment);
        }
    }
}
