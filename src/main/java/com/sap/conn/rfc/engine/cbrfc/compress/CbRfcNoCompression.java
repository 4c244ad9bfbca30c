/*
 * Pass-through writer: every method forwards directly to one CbRfcSendStream, so bytes are sent
 * unchanged and the written-byte count is kept by that stream. It is what the factory returns when
 * neither the ZLIB nor the LZ4 flag is set.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.sendStream.CbRfcSendStream;
import com.sap.conn.rfc.exceptions.RfcIoException;

final class CbRfcNoCompression implements CbRfcDataCompressionBase {

	/**
	 * Stream responsible for implementation of CBRFC streaming protocol
	 */
	private final CbRfcSendStream sendStream;

	CbRfcNoCompression(RfcIoOpenCntl act_cntl, Converter converter) {
		// Unlike the ZLib and LZ4 writers, which use the two-argument constructor and then write
		// an algorithm byte, this one passes true and writes no leading byte.
		sendStream = new CbRfcSendStream(act_cntl, converter, true);
	}

	@Override
	public void compressAndWrite(byte... b) throws RfcIoException {
		sendStream.compressAndWrite(b);
	}

	@Override
	public void compressAndWrite(byte[] b, int off, int len) throws RfcIoException {
		sendStream.compressAndWrite(b, off, len);
	}

	@Override
	public void flush() throws RfcIoException {
		sendStream.flush();
	}

	@Override
	public void close() throws RfcIoException {
		sendStream.close();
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
