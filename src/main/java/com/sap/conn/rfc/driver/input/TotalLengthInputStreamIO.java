package com.sap.conn.rfc.driver.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper around a blocking input stream that reads the requested number of bytes completely
 * and signals the end of the stream with an EOFException.
 */
public class TotalLengthInputStreamIO extends TotalLengthInputStream {
    
    /**
     * Reads fill the requested length completely or fail with EOFException, never returning a
     * short count or -1.
     */
    protected final InputStream is;
    
    /**
     * new wrapper for the given stream.
     */
    public TotalLengthInputStreamIO(InputStream is) {
        this.is = is;
    }
    
    /**
     * reads one byte from the wrapped input stream.
     * @throws EOFException if the end of the stream has been reached
     */
    @Override
    public int read() throws IOException {
        int rc = is.read();
        if (rc == -1) {
            throw new EOFException();
        } else {
            return rc;
        }
    }
    
    /**
     * reads exactly len bytes into the given buffer, blocking until all of them are available.
     * @param   b     the buffer into which the data is read.
     * @param   off   the start offset in the destination array
     *                    <code>b</code>
     * @param   len   the number of bytes to read.
     * @return  the total number of bytes read into the buffer, which is always len
     * @throws EOFException if the end of the stream is reached before len bytes were read
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead_temp;
        int bytesRead = 0;
        int currentLength = len;
        while (true) {
            // Checked before reading, so len 0 returns 0 without touching the stream.
            if (bytesRead == len) {
                return bytesRead;
            }
            bytesRead_temp = is.read(b, off, currentLength);
            if (bytesRead_temp == -1) {
                throw new EOFException();
            }
            bytesRead += bytesRead_temp;
            // Each pass asks only for what is still missing; e.g. len 10 with 4 bytes read asks
            // for 6 at offset off + 4.
            off += bytesRead_temp;
            currentLength -= bytesRead_temp;
        }
    }
    
    /**
     * timeouts are not supported by this stream.
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setTimeout(long readTimeout, TimeUnit readTimeoutUnit) {
        throw new UnsupportedOperationException();
    }
}
