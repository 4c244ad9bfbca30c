/*
 * Picks a compression strategy from the bit flags in the connection's serializationFormatWrite and
 * returns the compressor that strategy builds. The ZLIB bit is tested first, so if both the ZLIB
 * and LZ4 bits are set, ZLIB wins; with neither set, data goes out uncompressed.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;

/**
 *         This take responsible for data compression for CBRFC
 * 
 */
public final class CbRfcCompressionFactory {

	public static CbRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter) {
		CbRfcCompressionCreator creator;
		// ZLIB
		if ((act_cntl.serializationFormatWrite & CbRfcUtilCompression.CbRfcCompressionMode.ZLIB.getValue()) != 0) {
			creator = new CbRfcZLibCompressionCreator();
	    // LZ4
		} else if (((act_cntl.serializationFormatWrite & CbRfcUtilCompression.CbRfcCompressionMode.LZ4.getValue()) != 0)) {
		    	creator = new CbRfcLZ4CompressionCreator();
		    // no compression
		} else {
			creator = new CbRfcNoCompressionCreator();
		}
		// Each call builds a new creator and a new compressor; nothing is cached.
		return creator.createCompressor(act_cntl, converter);
	}

}
