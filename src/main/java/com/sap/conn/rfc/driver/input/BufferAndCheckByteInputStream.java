package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Wraps a stream so a single byte can be peeked at with a short socket timeout and handed back by
 * the next read if it does not match.
 */
public final class BufferAndCheckByteInputStream extends TotalLengthInputStreamIO {
    
    private final int testByte;
    private final Socket clientSocket;
    /**
     * Valid buffered values are 0..255 from InputStream.read, so -1 is free to mean empty.
     */
    private int bufferedByte = -1;   // means invalid/empty
    private static final int BLOCKING_TIME_FOR_READ = 1;

    /**
     * constructor of a new instance that uses the given stream and watches out for the given test byte.
     *
     * @param is already opened stream to read from
     * @param testByte the value which should be checked in the lower nibble of the first read byte
     * @param socketForTimeoutSetting the socket, which is needed for timeout handling
     */
    public BufferAndCheckByteInputStream(InputStream is, int testByte, Socket socketForTimeoutSetting) {
        super(is);
        clientSocket = socketForTimeoutSetting;
        this.testByte = testByte;
    }

    /**
     * checks if the next byte incoming from the server has a lower nibble equal to the test byte specified in
     * the constructor.
     *
     * @return true ONLY if next byte is available and its lower 4 bits are equal to the test byte
     * @throws IOException in case of an error while reading from the server
     */
    public boolean isTestByteOnStream() throws IOException {
        // only read ahead if no byte is buffered yet (buffered values are >=0)
        if (bufferedByte == -1) {
            int readByte;
            int oldTimeout = clientSocket.getSoTimeout();
            // A 1 ms timeout turns the peek into a near non-blocking check; the previous timeout
            // is restored in the finally block.
            clientSocket.setSoTimeout(BLOCKING_TIME_FOR_READ);
            try {
                readByte = is.read();
            } catch (SocketTimeoutException e) {
                //timeout, don't read a byte
                return false;
            } finally {
                clientSocket.setSoTimeout(oldTimeout);
            }
            // At end of stream readByte is -1, whose lower nibble is 0xf, so end of stream is
            // excluded explicitly before comparing against the test byte.
            if (readByte != -1 && (readByte & 0xf) == testByte) {
                return true;
            } else {
                // if the read byte does not have the test byte, we buffer it to return it with the next 'read'!
                bufferedByte = readByte;
            }
        }
        // Also reached when a byte is already buffered, without looking at the stream again.
        return false;
    }

    /**
     * overwrites method in super class to also consider the previously buffered byte before reading from the stream.
     */
    @Override
    public int read() throws IOException {
        if (bufferedByte != -1) {
            int retValue = bufferedByte;
            bufferedByte = -1;
            return retValue;
        }
        return is.read();
    }

    /**
     * overwrites method in super class to also consider the previously buffered byte before reading from the stream.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (bufferedByte != -1) {
            // The buffered byte fills the first slot and the wrapped stream supplies at most len -
            // 1 more.
            b[off] = (byte) bufferedByte;
            bufferedByte = -1;
            int rc = is.read(b, off + 1, len - 1);
            // the buffered byte counts as read, even at end of stream
            return rc == -1 ? 1 : rc + 1;
        }
        return is.read(b, off, len);
    }
}
