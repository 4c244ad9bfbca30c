/*
 * Serves RFC_JPING as a connection test: it reads the empty request, sends an empty reply and
 * flushes it. The successful round trip is the whole result, and the behavior is the same as
 * RFC_PING under a different name.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

public final class RfcJPing implements IRfcFunction {

	private static final String name = "RFC_JPING";

	public RfcJPing() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void execute(RfcIoOpenCntl act_cntl) throws RfcException {
		act_cntl.RfcGetData(null, null, null, null, null);
		act_cntl.RfcSendData(null, null, null);
		act_cntl.flushServerConnection();
	}

	private static final String[] documentation = { "Connection Test." };

	@Override
	public String[] getDocumentation() {
		return documentation;
	}

}
