/*
 * LZ4 decompressor that reads segments from a CbRfcReceiveStream and unpacks each, through native
 * code, into one half of a two-part ring buffer, with the base class serving reads from the half
 * just filled. Each segment is a 4-byte original length, a 4-byte compressed length and the
 * compressed bytes. The native decompressor is created in the constructor over both halves and the
 * compressed-data buffer, and finish must release it.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcReceiveStream;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.nio.ByteBuffer;

final class CbRfcLZ4Decompression extends CbRfcAbstractInputStream implements CbRfcDataDecompressionBase  {

	private final boolean isBigEndian;
	
	static {
		// Natives are registered when the class loads, before any instance can call them.
		JCoRuntime.registerNatives(CbRfcLZ4Decompression.class);
	}
		
	private final CbRfcReceiveStream receiveStream;
	private final byte[] lz4CompBuffer;
	private final byte[][] ringBuffer;
	private ByteBuffer decompressorPointer;
	private int bufferIndex;
	
	CbRfcLZ4Decompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		super(1048576);
		isBigEndian = !act_cntl.isLittleEndian;
		receiveStream = new CbRfcReceiveStream(act_cntl, rfcid, rfcleng);
		lz4CompBuffer = new byte[CbRfcUtilCompression.LZ4_COMP_BUFFER_SIZE];
		
		// The first half is the base class's own buffer, so after construction buffer is
		// ringBuffer[0].
		ringBuffer = new byte[][] {buffer, new byte[1048576]};
		decompressorPointer = createDecompressor(ringBuffer[0], ringBuffer[1], lz4CompBuffer);
	}
	
	@Override
	public void initialize() throws RfcGetException {
		receiveStream.initialize();		
		final short compFlag = (short) receiveStream.readByte();
		// The stream must open with the begin mark 52 before the first segment.
		if (52 != compFlag) {
			throw new CbRfcException("CBRFC_LZ4-compression begin mark '52' missing, instead read "+compFlag);
		}
		// Starting at 1 makes the first segment land in ringBuffer[0].
		bufferIndex = 1;
		getNextSegment();
	}
	
	@Override
	public void finish() {
		deleteDecompressor(decompressorPointer);
	}
	
	private native ByteBuffer createDecompressor(byte[] firstBuffer, byte[] secondBuffer, byte[] compBuffer);

	private native void deleteDecompressor(ByteBuffer decompressorPointer);
	
	private native int LZ4_decompress_safe_usingDict(ByteBuffer decompressorPointer, int origLength, int compLength);
	
	@Override
	protected int getNextSegment() throws RfcGetException {
		final int origLength = readInt();	
		final int compLength = readInt();

		// Both lengths are bounded before the native call: origLength by the half about to become
		// current, compLength by lz4CompBuffer.
		if (origLength < 0 || origLength > ringBuffer[(bufferIndex + 1) % 2].length) {
			throw new CbRfcException("LZ4-decompress failed, invalid origLength="+origLength);
		}
		if (compLength < 0 || compLength > lz4CompBuffer.length) {
			throw new CbRfcException("LZ4-decompress failed, invalid compLength="+compLength);
		}

		receiveStream.readBytes(lz4CompBuffer, 0, compLength);
		
		// The call takes only the handle and lengths, so the compressed bytes must already be in
		// lz4CompBuffer; it returns the number of bytes produced, which must equal origLength.
		final int decompLength = LZ4_decompress_safe_usingDict(decompressorPointer, origLength, compLength);
		
		if (origLength != decompLength) {
			throw new CbRfcException("LZ4-decompress failed, origLength="+origLength+" decompLength="+decompLength);
		}
		else {
			// switch to the ring buffer half that was just decompressed into
			bufferIndex = (bufferIndex + 1) % 2;
			buffer = ringBuffer[bufferIndex];
		}
		
		position = 0;
		maxPosition = origLength;
		return origLength;
	}
	
	/**
	 * Reads the segment length fields straight from the receive stream, not from decompressed
	 * data, in the connection's byte order.
	 */
	private int readInt() throws RfcGetException {
		byte[] tmpBuffer = new byte[4];
		receiveStream.readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToInt(tmpBuffer, 0, isBigEndian);
	}
		
}
