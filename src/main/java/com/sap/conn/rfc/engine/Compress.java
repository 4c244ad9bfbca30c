/*
 * Wraps native compression routines in two streams, each owning one native handle. CsOutputStream
 * initializes compression with the announced uncompressed length and writes the 8-byte header that
 * the init produces. It then buffers written bytes and, on flush, feeds them to CsRCompress and
 * forwards the output. CsInputStream reads that header, initializes decompression and, on each
 * read, refills its input buffer and decompresses into an output buffer that it drains to the
 * caller. On a negative native code the handle is released and set to -1; otherwise close releases
 * it.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compressing and de-compressing streams backed by native compression functions.
 */
public final class Compress {
    
    private static final int CS_OK                      = 0x0000;
    private static final int CS_LZH                     = 0x0002;
    private static final int CS_HEAD_SIZE               = 0x0008;
    /**
     * Return codes arrive in result[2]. The read loop fetches more input on CS_END_INBUFFER and
     * stops on CS_END_OF_STREAM, and the flush loop repeats on CS_END_OUTBUFFER even when no input
     * is left.
     */
    private static final int CS_END_INBUFFER            = 0x0003;
    private static final int CS_END_OUTBUFFER           = 0x0002;
    private static final int CS_END_OF_STREAM           = 0x0001;

    private static final int COMPRESS_SIZE_OUT = 2048;
    private static final int COMPRESS_SIZE_IN  = 4096;
    private static final int DECOMPRESS_SIZE_IN  = 2048;
    private static final int DECOMPRESS_SIZE_OUT = 4096;
    
    static {
        JCoRuntime.registerNatives(Compress.class);
    }
    
    
    /**
     * Only handle acquisition and release are synchronized, on the class; the other calls work on
     * a handle held by a single stream.
     */
    public static synchronized native int CsRGetHandle();
    public static synchronized native void CsRCloseHandle(int handle);

    public static native int CsRInitCompress(final int handle, final byte[] out_buffer, final int in_buffer_size, final int compress_control);
    
    /**
     * The streams ignore the return value and read result instead: [0] input bytes consumed, [1]
     * output bytes produced, [2] the return code, negative on error.
     */
    public static native int CsRCompress(final int handle, final int in_buffer_size, final byte[] in_buffer, final int in_buffer_size_tocompress, final int in_buffer_size_actual,
        final byte[] out_buffer, final int out_buffer_offset, final int out_buffer_size, final int compress_control, final int[] result);

    public static native int CsRInitDecompress(final int handle, final byte[] in_buffer);
    
    public static native int CsRDecompress(final int handle, final byte[] in_buffer, final int in_offset, final int in_length,
        final byte[] out_buffer, final int out_length, final int out_offset, final int[] result);

    /**
     * Disabled constructor.
     *
     */
    private Compress() {        
    }
    
    /**
     * Compression output stream.
     */
    public static class CsOutputStream extends OutputStream {

        private OutputStream outStream;
        private byte[] outBuffer = new byte[COMPRESS_SIZE_OUT + 32];
        private byte[] inBuffer = new byte[COMPRESS_SIZE_IN + 32];
        /**
         * Count of uncompressed bytes waiting at the front of inBuffer.
         */
        private int inPos = 0;
        private int totalLength;
        private int[] csRes = new int[3];
        /**
         * Set to -1 after a native error, so close neither flushes nor releases it again.
         */
        private int csHandle;

        /**
         * Create a compression output stream.
         * @param out the underlying output stream
         * @param totalLength total length of the uncompressed data
         * @throws IOException if the compression could not be initialized
         */
        public CsOutputStream(OutputStream out, int totalLength) throws IOException {
            outStream = out;
            this.totalLength = totalLength;
            csHandle = Compress.CsRGetHandle();
            if (csHandle < 0) {
                throw new IOException("Error getting a compress handle: return code=" + csHandle);
            }
            // Init fills the header into outBuffer, which is written downstream as the first
            // CS_HEAD_SIZE bytes; each failure path releases the handle before throwing.
            int csRc = Compress.CsRInitCompress(csHandle, outBuffer, totalLength, CS_LZH);
            if (csRc != CS_OK) {
                Compress.CsRCloseHandle(csHandle);
                throw new IOException("Init compression error: return code=" + csRc);
            }
            try {
                outStream.write(outBuffer, 0, CS_HEAD_SIZE);
            } catch (IOException e) {
                Compress.CsRCloseHandle(csHandle);
                throw e;
            }
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#close()
         */
        public void close() throws IOException {
            try {
                // The underlying stream is closed even if flush throws, and the handle is released
                // last.
                if (csHandle >= 0) {
                    flush();
                }
            } finally {
                try {
                    outStream.close();
                } finally {
                    if (csHandle >= 0) {
                        Compress.CsRCloseHandle(csHandle);
                    }
                }
            }
        }
        
        /**
         * Flush compress data to stream.
         */
        public void flush() throws IOException {
            int csRc = CS_OK;
            // csRc starts as CS_OK, so an empty buffer makes no native call. Example: with 4128
            // bytes buffered, a call that consumes 3000 and produces 2048 with CS_END_OUTBUFFER
            // writes 2048 bytes, moves the remaining 1128 to index 0 and loops.
            while (inPos > 0 || CS_END_OUTBUFFER == csRc) {
                Compress.CsRCompress(csHandle, totalLength, inBuffer, 0, inPos, outBuffer, 0, outBuffer.length, CS_OK, csRes);
                int bytesRead = csRes[0];
                int bytesCompressed = csRes[1];
                csRc = csRes[2];
                if (csRc < 0) {
                    Compress.CsRCloseHandle(csHandle);
                    csHandle = -1;
                    throw new IOException("CsCompress returned " + (1000 + -csRes[2]));
                }
                if (bytesCompressed > 0) {
                    outStream.write(outBuffer, 0, bytesCompressed);
                }
                inPos -= bytesRead;
                //move remaining data to front
                if (inPos > 0) {
                    // Each call compresses from index 0, so the unconsumed tail is moved to the
                    // front.
                    System.arraycopy(inBuffer, bytesRead, inBuffer, 0, inPos);
                }
            }
            outStream.flush();
        }
        
        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                // Copies as much as fits: writing 10000 bytes into an empty stream copies 4128,
                // flushes, then fills the space that the flush freed.
                int workLen = inBuffer.length - inPos;
                if (workLen > len) {
                    workLen = len;
                }
                System.arraycopy(b, off, inBuffer, inPos, workLen);
                off += workLen;
                len -= workLen;
                inPos += workLen;
                // Flushes only while more input remains, so the last chunk stays buffered until
                // the next write, flush or close.
                if (len > 0) {
                    int inPosBefore = inPos;
                    flush();
                    // A second flush gets one more chance to consume input; if neither flush freed
                    // any space, the method throws rather than looping forever.
                    if (inPosBefore == inPos) {
                        flush();
                    }
                    if (inPosBefore == inPos) {
                        throw new IOException("flush without result - stop to avoid endloss loop");
                    }
                }
            }
        }
        
        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

    }

    /**
     * Decompression input stream.
     */
    public static class CsInputStream extends InputStream {

        private InputStream inStream;
        private byte[] outBuffer = new byte[DECOMPRESS_SIZE_OUT + 32];
        private byte[] inBuffer = new byte[DECOMPRESS_SIZE_IN + 32];
        /**
         * Count of compressed bytes waiting at the front of inBuffer.
         */
        private int inLen;
        /**
         * The outLen decompressed bytes starting at outOffset in outBuffer are still owed to the
         * caller.
         */
        private int outLen;
        private int outOffset;
        private int[] csRes = new int[3];
        private int csHandle;
        /**
         * Last native return code; on each pass it decides whether to fetch input, stop, or
         * decompress again.
         */
        private int csRc = 0;

        /**
         * Create a de-compressing stream.<p>
         * 
         * @param in Input stream.
         * @throws IOException if the header could not be read or the decompression could not be initialized
         */
        public CsInputStream(InputStream in) throws IOException {
            inStream = in;
            // The header is read in full, even when the stream returns it in several parts.
            int bytesRead = 0;
            while (bytesRead < CS_HEAD_SIZE) {
                int n = inStream.read(inBuffer, bytesRead, CS_HEAD_SIZE - bytesRead);
                if (n < 0) {
                    break;
                }
                bytesRead += n;
            }
            if (bytesRead < CS_HEAD_SIZE) {
                throw new IOException("unable to read cs header");
            }
            csHandle = Compress.CsRGetHandle();
            if (csHandle < 0) {
                throw new IOException("Error getting a compress handle: return code=" + csHandle);
            }
            // The header bytes are passed to init; inLen stays 0, so later reads overwrite them.
            csRc = Compress.CsRInitDecompress(csHandle, inBuffer);
            if (csRc != CS_OK) {
                Compress.CsRCloseHandle(csHandle);
                throw new IOException("Decompression init error: return code=" + csRc);
            }
            outLen = 0;
            outOffset = 0;
            // Forces the first read to fetch input before its first decompress call.
            csRc = CS_END_INBUFFER;
        }

        /**
         * Read uncompressed data into the specified byte array starting at
         * <code>off</code> of length <code>limit</code>.<p>
         *  
         * @param b Byte buffer for uncompressed data.
         * @param off Start offset within byte array.
         * @param limit Number of bytes to read from input stream.
         * @return Bytes read.
         * @throws IOException
         * @see java.io.InputStream#read(byte[], int, int)
         */
        public int read(byte[] b, int off, int limit) throws IOException {
            int resultBytes = 0;
            while (limit > 0) {
                // Pending output is handed out first; if it covers the request, the loop ends
                // without calling native code.
                if (outLen > 0) {
                    if (outLen >= limit) {
                        System.arraycopy(outBuffer, outOffset, b, off, limit);
                        outLen -= limit;
                        outOffset += limit;
                        resultBytes += limit;
                        break;
                    } else {
                        System.arraycopy(outBuffer, outOffset, b, off, outLen);
                        off += outLen;
                        limit -= outLen;
                        resultBytes += outLen;
                        outLen = 0;
                        outOffset = 0;
                    }
                }
                // Input is read only when the last call asked for it; after any other non-end code
                // it decompresses again from what is already buffered.
                if (CS_END_INBUFFER == csRc) {
                    int newBytes = inStream.read(inBuffer, inLen, inBuffer.length - inLen);
                    // Running out of input before CS_END_OF_STREAM is an error, not the end of the
                    // data.
                    if (newBytes == -1) {
                        throw new IOException("Unexpected end of the input stream");
                    }
                    inLen += newBytes;
                    
                } else if (CS_END_OF_STREAM == csRc) {
                    break;
                }
                // outLen is 0 here on every path, so the call can overwrite outBuffer from index
                // 0.
                Compress.CsRDecompress(csHandle, inBuffer, 0, inLen, outBuffer, outBuffer.length, 0, csRes);
                int bytesRead = csRes[0];
                outLen = csRes[1];
                csRc = csRes[2];
                outOffset = 0;
                if (csRc < 0) {
                    Compress.CsRCloseHandle(csHandle);
                    csHandle = -1;
                    throw new IOException("CS returns 1000" + (-csRc));
                }
                int lastByte = inLen;
                //cut processed inBuffer data
                inLen -= bytesRead;
                if (inLen > 0) {
                    // Shifts the unconsumed tail to index 0, because each call decompresses from
                    // the start of inBuffer.
                    for (int readPos = bytesRead, writePos = 0; readPos < lastByte; readPos++, writePos++) {
                        inBuffer[writePos] = inBuffer[readPos];
                    }
                }
            }
            // Returns -1 only when nothing was copied and the stream has ended. A read that copies
            // 100 bytes and then meets the end returns 100, and the next read returns -1; a read
            // with limit 0 returns 0, or -1 once the stream has ended.
            if (resultBytes == 0 && CS_END_OF_STREAM == csRc) {
                return -1;
            } else {
                return resultBytes;
            }
        }
        
        /* (non-Javadoc)
         * @see java.io.InputStream#read(byte[])
         */
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /* (non-Javadoc)
         * @see java.io.InputStream#read()
         */
        public int read() throws IOException {
            byte[] b = new byte[1];
            int bytesRead = read(b, 0, 1);
            // Masking keeps a 0xFF byte as 255, so it is not mistaken for end of stream.
            return bytesRead < 0 ? bytesRead : b[0] & 0xFF;
        }

        /* (non-Javadoc)
         * @see java.io.InputStream#close()
         */
        public void close() throws IOException {
            inStream.close();
            // Skipped when a native error has already released the handle.
            if (csHandle >= 0) {
                Compress.CsRCloseHandle(csHandle);
            }
        }

    }


}
