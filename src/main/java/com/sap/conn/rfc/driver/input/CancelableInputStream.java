/*
 * Reads from a blocking stream that is expected to time out now and then, and uses each socket
 * timeout as a chance to check for cancellation. A timed-out read is retried unless the shared
 * RfcIoOpenCntl reports cancellation, in which case CanceledException is thrown. Like its
 * superclass, it fills the whole requested range and reports end of stream as EOFException instead
 * of -1. While level-8 tracing is on, every twentieth timeout writes one 'still listening' trace
 * line.
 */
package com.sap.conn.rfc.driver.input;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public final class CancelableInputStream extends TotalLengthInputStreamIO {

    private final RfcIoOpenCntl act_cntl;
    
    static private final int socketTimeoutTraceThreshold = 20;
    /**
     * Counts traced timeouts toward the threshold. It is reset on cancellation, at end of stream
     * and after each trace line, but not after successful reads.
     */
    private int socketTimeoutCounter = 0;
    
    public CancelableInputStream(InputStream is, RfcIoOpenCntl act_cntl) {
        super(is);
        this.act_cntl = act_cntl;
    }
    
    @Override
    public int read() throws IOException {
        int rc;
        while (true) {
            try {
                rc = is.read();
                break;
            } catch (SocketTimeoutException ste) {
                if (act_cntl.RfcIsCanceled()) {
                    socketTimeoutCounter = 0;
                    throw new CanceledException();
                }
                if (Trace.isOn(8)) {
                    traceTimeOutException(ste);
                }
            }
        }
        if (rc == -1) {
            socketTimeoutCounter = 0;
            throw new EOFException();
        }
        return rc;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead_temp;
        int bytesRead = 0;
        int currentLength = len;
        while (true) {
            if (bytesRead == len) {
                return bytesRead;
            }
            try {
                // Reading at the advanced offset with the reduced length keeps the bytes already
                // received. For example, with len 8 and 3 bytes arriving before a timeout, the
                // read resumes at off+3 for the remaining 5.
                bytesRead_temp = is.read(b, off, currentLength);
                if (bytesRead_temp == -1) {
                    socketTimeoutCounter = 0;
                    throw new EOFException();
                }
                bytesRead += bytesRead_temp;
                off += bytesRead_temp;
                currentLength -= bytesRead_temp;
            } catch (SocketTimeoutException ste) {
                if (act_cntl.RfcIsCanceled()) {
                    socketTimeoutCounter = 0;
                    throw new CanceledException();
                }
                if (Trace.isOn(8)) {
                    traceTimeOutException(ste);
                }
            }
        }
    }
    
    private void traceTimeOutException(SocketTimeoutException ste) {
        socketTimeoutCounter++;
        if (socketTimeoutCounter == socketTimeoutTraceThreshold) {
            Trace.fireTrace(8, "[JCoRFC] INFO: Still listening after " + ste.toString());
            socketTimeoutCounter = 0;
        }
    }
}
