/*
 * Common interface over the decompressed byte stream; initialize must run before any read or skip,
 * and finish releases what the implementation holds once reading ends.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.exceptions.RfcGetException;

public interface CbRfcDataDecompressionBase {
	
	public void initialize() throws RfcGetException; 
	public byte readByte() throws RfcGetException; 
	void readBytes(byte[] data, int offset, int length) throws RfcGetException;
	public void skipByte() throws RfcGetException; 
	void skipBytes(int length) throws RfcGetException;
	public void finish(); 

}
