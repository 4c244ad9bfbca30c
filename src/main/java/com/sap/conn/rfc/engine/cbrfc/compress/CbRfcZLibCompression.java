package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcSendStream;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.zip.Deflater;

/**
 * Uses ZLib algorithm for compressing data before sending it to backend
 * system.
 * 
 */
final class CbRfcZLibCompression extends CbRfcAbstractOutputStream implements CbRfcDataCompressionBase {

	/**
	 * Stream responsible for compressing data with ZLib algorithm
	 */
	private final Deflater deflater;

	/**
	 * Stream responsible for implementation of CBRFC streaming protocol
	 */
	private final CbRfcSendStream sendStream;

	CbRfcZLibCompression(RfcIoOpenCntl act_cntl, Converter converter) {
		super(1048576);
		sendStream = new CbRfcSendStream(act_cntl, converter);
		// The fast bit selects BEST_SPEED; otherwise BEST_COMPRESSION is used. The nowrap deflater
		// emits raw deflate without zlib header or checksum.
		final int comp_level = ((act_cntl.serializationFormatWrite & CbRfcUtilCompression.CbRfcCompMask.CBRFC_COMP_FAST.getValue()) != 0)
		        ? Deflater.BEST_SPEED
		        : Deflater.BEST_COMPRESSION;
		deflater = new Deflater(comp_level, true);
		try {
			// write comp algo and version
			sendStream.compressAndWrite((byte) 71);
		} catch (final RfcIoException ioException) {
			throw new CbRfcException("IO Error at ZLib compression", ioException);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void flush(boolean lastPacket) throws RfcIoException {
		if (lastPacket) {
			// reserve one space for the block terminator
			if (position == buffer.length) {
				// Flushing a full buffer first guarantees room for the terminator byte.
				flush(false);
			}
			// write last packet id
			buffer[position++] = 87;
		} else if (position == 0) {
			return;
		}
		// pass buffered data to the deflater
		deflater.setInput(buffer, 0, position);
		if (lastPacket) {
			// finish makes deflate emit the final block, so the loop continues until finished
			// rather than only until input is consumed.
			deflater.finish();
		}
		// reset buffer
		position = 0;
		// loop is necessary since the compressed output may not fit into the
		// free space of the sending stream buffer at once
		while (!deflater.needsInput() || ((lastPacket) && (!deflater.finished()))) {
			// Output goes directly into the send stream's free space, avoiding an intermediate
			// copy.
			final int length = deflater.deflate(sendStream.buffer, sendStream.position, sendStream.buffer.length - sendStream.position);
			sendStream.position += length;
			// flush sending stream
			if (sendStream.position == sendStream.buffer.length) {
				// close is called only once all output is produced; a full buffer with more output
				// pending is flushed instead.
				if (lastPacket && deflater.finished()) {
					sendStream.close();
				} else {
					sendStream.flush();
				}
			} else if (lastPacket) {
				// When the final output fits in the remaining space, the stream is closed right
				// away.
				sendStream.close();
			}
		}
		if (lastPacket) {
			// release the native zlib resources once all output has been produced
			deflater.end();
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
