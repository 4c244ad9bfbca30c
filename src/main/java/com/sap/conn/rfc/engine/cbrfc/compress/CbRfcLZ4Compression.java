package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcSendStream;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.nio.ByteBuffer;

/**
 * Uses LZ4 algorithm for compressing data before sending it to backend system.
 * 
 * 
 */
final class CbRfcLZ4Compression extends CbRfcAbstractOutputStream implements CbRfcDataCompressionBase {

	/**
	 * Stream responsible for implementation of CBRFC streaming protocol
	 */
	private final CbRfcSendStream sendStream;

	/**
	 * Buffer used by LZ4 algorithm.
	 */
	private final byte[] lz4CompBuffer;

	/**
	 * Ring buffers required for LZ4 algorithm, 1 MB each.
	 */
	private final byte[][] ringBuffer;

	/**
	 * Index of a buffer in {@link #ringBuffer} which is currently used for data
	 * storage.
	 */
	private int bufferIndex;

	/**
	 * Pointer to LZ4 stream object
	 */
	private ByteBuffer compressorPointer;

	static {
		JCoRuntime.registerNatives(CbRfcLZ4Compression.class);
	}

	CbRfcLZ4Compression(RfcIoOpenCntl act_cntl, Converter converter) {
		// Each of the two ring halves is 1048576 bytes; the first half is the inherited buffer.
		super(1048576);
		sendStream = new CbRfcSendStream(act_cntl, converter);
		lz4CompBuffer = new byte[CbRfcUtilCompression.LZ4_COMP_BUFFER_SIZE];
		// The native compressor keeps both halves, so the previous block stays available as
		// history for the next one.
		ringBuffer = new byte[][] { buffer, new byte[1048576] };
		bufferIndex = 0;
		// create compressor
		compressorPointer = createCompressor(ringBuffer[0], ringBuffer[1], lz4CompBuffer);
		try {
			// write compression algorithm version number
			sendStream.compressAndWrite((byte) 52);
		} catch (final RfcIoException ioException) {
			throw new CbRfcException("IO Error at LZ4 compression", ioException);
		}
	}

	private native ByteBuffer createCompressor(byte[] buf1, byte[] buf2, byte[] compBuf);

	private native void deleteCompressor(ByteBuffer pointer);

	private native int LZ4_compress_fast_continue(ByteBuffer pointer, int length);

	@Override
	protected void flush(boolean lastPacket) throws RfcIoException {
		// empty buffer
		if (position == 0) {
			if (lastPacket) {
				// write close packet
				sendStream.close();
				deleteCompressor(compressorPointer);
			}
			return;
		}
		// The native call compresses the first position bytes of the active ring half into
		// lz4CompBuffer; -1 signals failure.
		final int compLength = LZ4_compress_fast_continue(compressorPointer, position);
		if (compLength == -1) {
			throw new CbRfcException("Error at LZ4_compress_fast_continue");
		}
		// writing uncompressed data length
		sendStream.compressAndWrite(RfcUtilities.intAsByteArray(position));
		// writing compressed data length
		sendStream.compressAndWrite(RfcUtilities.intAsByteArray(compLength));
		// writing compressed data
		sendStream.compressAndWrite(lz4CompBuffer, 0, compLength);
		// update buffer position
		position = 0;
		if (lastPacket) {
			// write close packet
			sendStream.close();
			// The native compressor is released after close, so no further flush may follow.
			deleteCompressor(compressorPointer);
		} else {
			// set bufferIndex
			bufferIndex = (bufferIndex + 1) % 2;
			// set new active buffers
			buffer = ringBuffer[bufferIndex];
		}
	}
	
	@Override
	public void resetNumWrittenByteCounter() {
		sendStream.resetNumWrittenByteCounter();
	}

	@Override
	public int getCount() {
		return sendStream.getCount();
	}
}
