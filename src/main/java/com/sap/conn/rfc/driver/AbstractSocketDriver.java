/*
 * Base socket driver that holds the client socket and its streams for subclasses that supply the
 * read logic. A subclass sets clientSocket before calling createStreams, which applies the connect
 * timeout and wraps the socket streams; clearAll drops all four references. Writes go through a
 * buffered stream that only wflush pushes out, while rflush does nothing. SNC, driver state and
 * ping/pong are not handled at this level: those methods return fixed values or throw.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.driver.input.TotalLengthInputStream;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamIO;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcIoRc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

abstract class AbstractSocketDriver extends RfcDriver {

    private static final int BUFFER_SIZE = 28000;

    /**
     * Read timeout in milliseconds that setDefaultSOTimeout applies between reads.
     */
    private static final int SOCKET_DEFAULT_CHECK_TIMEOUT = 500;

    Socket clientSocket;
    OutputStream os;
    InputStream inputStream;
    TotalLengthInputStream totalLengthInputStream;

    long lastIOInteractionTime = 0;

    AbstractSocketDriver(RfcIoOpenCntl iocntl) {
        super(iocntl);
    }

    /**
     * clientSocket must already be set; the connect timeout is given in seconds and scaled to
     * milliseconds, e.g. 60 becomes 60000.
     */
    void createStreams() throws IOException {
        // sets socket timeout (in milliseconds) 
        clientSocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);
        // Output is buffered in 30 KB, so nothing reaches the socket until wflush runs or the
        // buffer fills.
        os = new BufferedOutputStream(clientSocket.getOutputStream(), 30 * 1024);
        inputStream = clientSocket.getInputStream();
        totalLengthInputStream = new TotalLengthInputStreamIO(inputStream);
    }

    void clearAll() {
        clientSocket = null;
        os = null;
        inputStream = null;
        totalLengthInputStream = null;
    }

    void setDefaultSOTimeout() throws SocketException {
        clientSocket.setSoTimeout(SOCKET_DEFAULT_CHECK_TIMEOUT);
    }

    public void abort() {
        close();
    }

    abstract RfcIoRc internalRead(TotalLengthInputStream inStream, byte[] buffer, int[] bytes_read);

    public RfcIoRc rflush() {
        return RfcIoRc.RFCIO_O_K;
    }

    public RfcIoRc wflush() {

        try {
            // A flush failure is reported as a driver error code with the message set, not thrown.
            os.flush();
        } catch (IOException ex) {
            setMessage("Flushing OutputStream failed: " + ex.getMessage());
            return RfcIoRc.RFCIO_ERROR_DRV;
        }

        return RfcIoRc.RFCIO_O_K;
    }

    public int getPacketSize() {
        return BUFFER_SIZE;
    }

    public boolean isSncMode() {
        return false;
    }

    public byte[] getSncPartnerAclKey() {
        return null;
    }

    public String getSncPartnerName() {
        return null;
    }

    public int adjustProtocolVersion(int set_get_command, int protocolVersionMask) {
        // The mask is returned unchanged for every command.
        return protocolVersionMask;
    }

    public RfcDriverState getRfcDriverState() {
        return null;
    }

    public void restoreState(RfcDriverState driverState) {
        return;
    }

    public void sendClose() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void sendPong(byte[] recBuffer) throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean handlePong(byte[] recBuffer) {
        throw new UnsupportedOperationException();
    }
}
