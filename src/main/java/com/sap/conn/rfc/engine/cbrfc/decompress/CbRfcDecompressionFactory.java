/*
 * Chooses the decompressor from the compression bits that the header read stored in
 * serializationFormatRead.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;

public final class CbRfcDecompressionFactory {

	public static CbRfcDataDecompressionBase createDecompressor(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng) {
		final CbRfcDecompressionCreator creator;
		
		// The ZLIB bit is tested first, so if both ZLIB and LZ4 bits are set ZLIB wins; with
		// neither set, data is passed through uncompressed.
		if ((act_cntl.serializationFormatRead & CbRfcUtilCompression.CbRfcCompressionMode.ZLIB.getValue()) != 0 ) {
			creator = new CbRfcZLibDecompressionCreator();
		}
		else if ((act_cntl.serializationFormatRead & CbRfcUtilCompression.CbRfcCompressionMode.LZ4.getValue()) != 0) {
			creator = new CbRfcLZ4DecompressionCreator();
		}
		else {
			creator = new CbRfcNoDecompressionCreator();
		}
		
		return creator.createDecompressor(act_cntl, rfcid, rfcleng);
	}
	
}
