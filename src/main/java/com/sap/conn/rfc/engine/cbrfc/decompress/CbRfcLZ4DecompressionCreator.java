/*
 * Creates the LZ4 decompressor; the factory uses it when the LZ4 bit is set and the ZLIB bit is
 * not.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

final class CbRfcLZ4DecompressionCreator implements CbRfcDecompressionCreator {
	
	public CbRfcDataDecompressionBase createDecompressor(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		return new CbRfcLZ4Decompression(act_cntl, rfcid, rfcleng);
	}

}
