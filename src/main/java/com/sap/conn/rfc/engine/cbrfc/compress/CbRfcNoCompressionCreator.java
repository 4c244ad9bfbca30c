/*
 * Fallback creator used by the factory when neither the ZLIB nor the LZ4 bit is set; it returns
 * the pass-through writer.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 *         This take responsible for no compression
 * 
 */
final class CbRfcNoCompressionCreator implements CbRfcCompressionCreator {

	@Override
	public CbRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter) {
		return new CbRfcNoCompression(act_cntl, converter);
	}

}
