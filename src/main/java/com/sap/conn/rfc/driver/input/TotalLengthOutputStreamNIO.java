/*
 * Buffers outgoing bytes in a caller-supplied ByteBuffer and sends them to an asynchronous socket
 * channel on flush, blocking on each write future with an optional timeout. The write methods
 * flush first when the buffer lacks room. Flush limits the buffer to the bytes written, then loops
 * until every byte between position and limit is sent, and clears the buffer. The isFlushed flag
 * makes a second flush without new data return at once. All methods synchronize on the stream, and
 * the channel must be a SocketChannelWrapperNIO because flush casts it.
 */
package com.sap.conn.rfc.driver.input;

import com.sap.conn.jco.rt.Trace;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final public class TotalLengthOutputStreamNIO extends OutputStream {


  private final AsynchronousSocketChannel clientChannel;

  private long timeout;

  private TimeUnit timeoutUnit;

  private ByteBuffer buffer;

  private boolean isFlushed = false;

  public TotalLengthOutputStreamNIO(AsynchronousSocketChannel clientChannel, ByteBuffer buffer, long writeTimeout,
      TimeUnit writeTimeoutUnit) {
    this.clientChannel = clientChannel;
    this.buffer = buffer;
    this.timeout = writeTimeout;
    this.timeoutUnit = writeTimeoutUnit;
  }

  /**
   * Replaces the timeout used by later flushes; a timeout of zero makes flush wait without limit.
   */
  public synchronized void setTimeout(long readTimeout, TimeUnit readTimeoutUnit) {
    timeout = readTimeout;
    timeoutUnit = readTimeoutUnit;
  }

  @Override
  public synchronized void write(int b) throws IOException {
    // A full buffer is sent and cleared first, so the put below always has room for one byte.
    if (!buffer.hasRemaining()) {
      flush();
    }
    buffer.put((byte) b);
    isFlushed = false;
  }

  @Override
  public synchronized void write(byte b[], int off, int len) throws IOException {
    if (len > buffer.remaining()) {
      flush();
    }
    buffer.put(b, off, len);
    isFlushed = false;
  }

  /**
   * Flush the internal buffer
   */
  @Override
  public synchronized void flush() throws IOException {
    if (isFlushed) {
      return;
    }
    // When a write is still in process, position and limit are left as they are, so the loop
    // resumes with the unsent range instead of re-reading the buffer from zero.
    if(!(((SocketChannelWrapperNIO)clientChannel).isWriteInProcess())) {
      // setting limit to bytes written
      buffer.limit(buffer.position());
      // For example, after 10 bytes were put, the limit becomes 10 and the position 0, so the loop
      // sends bytes 0 to 9.
      buffer.rewind();
    } else {
      if ((Trace.isOn(16))) {
        Trace.fireTrace(16, "[JCoRFC] NIO output stream flush() is still writing internally");
      }
    }
    if ((Trace.isOn(16))) {
      Trace.fireTrace(16, "[JCoRFC] NIO output stream is flushed with pos: " + buffer.position() + " lim: "
          + buffer.limit()
          + (((timeoutUnit != null) && (timeout != 0)) ? " timeout: " + timeout + " " + timeoutUnit.toString() : ""));
    }
    int rc;
    // A channel write may send only part of the buffer, so it repeats until the position reaches
    // the limit.
    while (buffer.position() < buffer.limit()) {
      try {
        if (timeout != 0) {
            rc = clientChannel.write(buffer).get(timeout, timeoutUnit);
        } else {
          rc = clientChannel.write(buffer).get();
        }
        if (rc == -1) {
          throw new EOFException();
        }
      } catch (InterruptedException | ExecutionException | TimeoutException e) {
        // On a timeout or interruption the buffer is not cleared and isFlushed stays false, so the
        // unsent bytes remain for a later flush.
        throw new IOException(e);
      }
    }
    // reset in any case
    buffer.clear();
    isFlushed = true;
  }

}
