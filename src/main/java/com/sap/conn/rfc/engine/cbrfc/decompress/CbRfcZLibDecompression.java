/*
 * ZLIB decompressor that feeds the receive stream's segments into an Inflater and fills the base
 * class's buffer with inflated bytes. After the begin mark 71, getNextSegment keeps passing input
 * until the buffer is full or the receive stream has no more data, and finish ends the Inflater.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcReceiveStream;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class CbRfcZLibDecompression extends CbRfcAbstractInputStream implements CbRfcDataDecompressionBase {
	
	private final CbRfcReceiveStream receiveStream;
	private final Inflater inflater;
	
	CbRfcZLibDecompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		super(1048576);
		receiveStream = new CbRfcReceiveStream(act_cntl, rfcid, rfcleng);
		// With nowrap true the Inflater expects raw deflate data with no zlib header or checksum.
		inflater = new Inflater(true);
	}
	
	public void initialize() throws RfcGetException {	
		receiveStream.initialize();		
		final short compFlag = (short) receiveStream.readByte();
		if (71 != compFlag) {
			throw new CbRfcException("ZLIB-compression begin mark '71' missing, instead read "+compFlag);
		}
		getNextSegment();
	}
	
	protected int getNextSegment() throws RfcGetException {
		position = 0;
		fillBufferFromInflater();		
		while (position < maxPosition) {
			if (receiveStream.position == receiveStream.maxPosition) {
				// A receive segment of length 0 ends the input, and the bytes inflated so far are
				// returned.
				if (receiveStream.getNextSegment() == 0) {
					int savePos = position;
					position = 0;
					return savePos;
				}
			}			
			inflater.setInput(receiveStream.buffer, receiveStream.position, receiveStream.maxPosition - receiveStream.position);			
			// The whole rest of the receive segment goes to the Inflater at once, so it is marked
			// consumed.
			receiveStream.position = receiveStream.maxPosition;
			fillBufferFromInflater();
		}
		// Returns how many bytes were filled and sets position back to 0 so reads start at the
		// front.
		int savePos = position;
		position = 0;
		return savePos;
	}
	
	private void fillBufferFromInflater() {
		// Stops when the buffer is full, the Inflater needs more input or the deflate stream has
		// ended.
		while (position < maxPosition &&  !inflater.needsInput() && !inflater.finished()) {
			try {
				final int length = inflater.inflate(buffer, position, maxPosition - position);
				position += length;
			} catch (DataFormatException e) {
				throw new CbRfcException("Data format for ZLIB is wrong",e);
			}
		}
	}
	
	public void finish() {
		inflater.end();

	}

}
