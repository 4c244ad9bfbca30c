/*
 * Builds one decompressor for a connection, call id and length.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;

interface CbRfcDecompressionCreator {
	
	public CbRfcDataDecompressionBase createDecompressor(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng);

}
