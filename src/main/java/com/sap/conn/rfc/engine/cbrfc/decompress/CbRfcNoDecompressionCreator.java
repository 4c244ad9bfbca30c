/*
 * Creates the pass-through reader; the factory uses it when neither the ZLIB nor the LZ4 bit is
 * set.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

final class CbRfcNoDecompressionCreator implements CbRfcDecompressionCreator {
	
	public CbRfcDataDecompressionBase createDecompressor(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		return new CbRfcNoDecompression(act_cntl, rfcid, rfcleng);
	}

}
