/*
 * Accept information for a playback connection whose data comes from the ARFCSDATA table in itab_h
 * rather than from a partner; it reports a fixed destination, text and connection type.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

public final class RfcPlaybackInfo extends RfcAcceptInfo {

	public ARFCSDATA itab_h;

	@Override
	public String getDestination() {
		return "Playback";
	}

	@Override
	public String toString() {
		return "Playback Server for tRFC";
	}

	@Override
	public void checkParameters() throws RfcException {
		// The playback cannot run without its data table, so a missing itab_h fails the parameter
		// check.
		if (this.itab_h == null)
			throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Data table ARFCSDATA is not present", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true, null);
	}

	@Override
	public int getConnectionType() {
		return 3;
	}

}
