/*
 * Adds a second, cancelable input stream on top of the socket driver's streams, plus two read
 * paths that differ in the stream they use. listen sets a caller-given socket timeout, reads
 * through the plain total-length stream and then restores the default timeout. read goes through
 * the cancelable stream bound to the connection control.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.driver.input.CancelableInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcIoRc;

import java.io.IOException;
import java.net.SocketException;

abstract class ClientSocketDriver extends AbstractSocketDriver {

    TotalLengthInputStream totalLengthCancelableInputStream;

    ClientSocketDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }

    @Override
    void createStreams() throws IOException {
        super.createStreams();

        // Built over the same raw socket stream as the base wrapper, so both views share one byte
        // source.
        totalLengthCancelableInputStream = new CancelableInputStream(inputStream, act_cntl);
    }

    @Override
    void clearAll() {
        super.clearAll();
        totalLengthCancelableInputStream = null;
    }

    public RfcIoRc listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {

        try {
            clientSocket.setSoTimeout(timeout);
        } catch (SocketException ex) {
            setMessage(ex.getMessage());
            return RfcIoRc.RFCIO_ERROR_DRV;
        }

        // Reads through the plain stream, not the cancelable one, with the timeout just set.
        RfcIoRc rc = internalRead(totalLengthInputStream, buffer, bytes_read);

        // reset timeout to default
        try {
            // Skipped when clientSocket was cleared during the read.
            if (clientSocket != null) {
                setDefaultSOTimeout();
            }
        } catch (SocketException ex) {
            // When the read had already failed, its message is kept together with the timeout
            // error.
            if (rc != RfcIoRc.RFCIO_O_K) {
                setMessage("Outer error: " + ex.getMessage() + " inner error with RC " + rc + ": " + getMessage());
            } else {
                setMessage(ex.getMessage());
            }
            return RfcIoRc.RFCIO_ERROR_DRV;
        }

        return rc;
    }

    public RfcIoRc read(byte[] buffer, int buffersize, int[] bytes_read) {
        return internalRead(totalLengthCancelableInputStream, buffer, bytes_read);
    }
}
