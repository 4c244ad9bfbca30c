/*
 * Used by the factory when only the LZ4 bit is set; the compressor it builds writes its version
 * byte to the send stream during construction.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 *         This take responsible for LZ4 compression
 * 
 */
final class CbRfcLZ4CompressionCreator implements CbRfcCompressionCreator {

	@Override
	public CbRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter) {
			return new CbRfcLZ4Compression(act_cntl, converter);
	}

}
