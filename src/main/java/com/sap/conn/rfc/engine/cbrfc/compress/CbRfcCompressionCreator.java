/*
 * Builds one compressor bound to a connection control and converter; the factory picks which
 * implementation.
 */
package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

interface CbRfcCompressionCreator {
	
	public CbRfcDataCompressionBase createCompressor(RfcIoOpenCntl act_cntl, Converter converter);

}
