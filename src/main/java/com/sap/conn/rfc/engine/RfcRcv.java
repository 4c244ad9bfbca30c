/*
 * Receives a call's data by giving the parameter and table arrays to RfcGet.ab_rfcget in the DATA
 * state, then traces and resets the traffic byte count and applies any received unicode header to
 * the connection's codepage, charset and pcs.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.io.UnsupportedEncodingException;

final class RfcRcv {

	private RfcRcv() {
	}

	/**
	 * rfcreceive ()
	 */
	static void ab_rfcreceive(RfcIoOpenCntl act_cntl, IRfcParameter[] exporting_abap, IRfcParameter[] importing_abap, IRfcParameter[] changing, IRfcTable[] tables, RepositoryProvider repositoryProvider) throws RfcGetException {

		RfcGetInfo rfcget_info;
		RfcGet.RfcGetState initstate = RfcGet.RfcGetState.DATA;

		rfcget_info = new RfcGetInfo();
		rfcget_info.exporting_abap = exporting_abap;
		rfcget_info.importing_abap = importing_abap;
		rfcget_info.changing_abap = changing;
		rfcget_info.tables = tables;
		rfcget_info.repositoryProvider = repositoryProvider;

		act_cntl.receivedIsSupplied = false;

		try {
			RfcGet.ab_rfcget(act_cntl, initstate, rfcget_info);
		} finally {
			if (act_cntl.channelBytes > 0) {
				if (Trace.isOn(16)) {
					Trace.fireTrace(16, "[JCoRFC] [traffic] Received " + act_cntl.channelBytes + " bytes for " + act_cntl.functionName);
				}
				act_cntl.channelBytes = 0;
			}

		}

		// The header is applied only after a successful read and cleared afterwards so a later
		// receive does not apply it again; pcs takes the low four bits of byte 6, so 0x12 gives 2.
		if (act_cntl.unicodeHeader != null) {
			try {
				// the first 4 bytes of the header hold the codepage, byte 6 the PCS
				act_cntl.setCommunicationCodepage(new String(act_cntl.unicodeHeader, 0, 4, "US-ASCII"));
			} catch (UnsupportedEncodingException e) {
			}
			act_cntl.charset = act_cntl.getCommunicationCodepage();
			act_cntl.pcs = (byte)(0x0f & act_cntl.unicodeHeader[6]);
			act_cntl.unicodeHeader = null;
		}
	}

}
