/*
 * Used by the factory whenever the ZLIB bit is set; its compressor chooses the fastest or best
 * deflate level from the CBRFC_COMP_FAST flag.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 *         This take responsible for zLib compression
 * 
 */
final class CbRfcZLibCompressionCreator implements CbRfcCompressionCreator {

	@Override
	public CbRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter) {
			return new CbRfcZLibCompression(act_cntl, converter);
	}

}
