/*
 * Writer contract: write bytes, flush as needed, then close once; in the shown implementations the
 * counter methods delegate to the send stream.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.rfc.exceptions.RfcIoException;

public interface CbRfcDataCompressionBase {
	public void compressAndWrite(byte... b) throws RfcIoException;

	public void compressAndWrite(byte[] b, int off, int len) throws RfcIoException;

	public void flush() throws RfcIoException;

	public void close() throws RfcIoException;

	public void resetNumWrittenByteCounter();

	public int getCount();
}
