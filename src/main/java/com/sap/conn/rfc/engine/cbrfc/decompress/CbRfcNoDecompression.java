/*
 * Pass-through used when the header names no compression: every read and skip goes straight to a
 * CbRfcReceiveStream, initialize only starts that stream with no begin mark to check, and finish
 * has nothing to release.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcReceiveStream;
import com.sap.conn.rfc.exceptions.RfcGetException;

final class CbRfcNoDecompression implements CbRfcDataDecompressionBase {

	private final CbRfcReceiveStream receiveStream;
	
	CbRfcNoDecompression(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		receiveStream = new CbRfcReceiveStream(act_cntl, rfcid, rfcleng);
	}
	
	public void initialize() throws RfcGetException {	
		receiveStream.initialize();
	}
	
	public byte readByte() throws RfcGetException {
		return receiveStream.readByte();
	}
	
	public void readBytes(byte[] data, int offset, int length) throws RfcGetException {
		receiveStream.readBytes(data, offset, length);
	}
	
	public void skipByte() throws RfcGetException {
		receiveStream.skipByte();
	}
	
	public void skipBytes(int length) throws RfcGetException {
		receiveStream.skipBytes(length);
	}
	
	/**
	 * Nothing is held beyond the receive stream, so there is nothing to end.
	 */
	public void finish() {
	}

}
