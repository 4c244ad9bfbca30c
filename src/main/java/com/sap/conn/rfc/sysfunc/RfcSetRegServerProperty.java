/*
 * Serves RFC_SET_REG_SERVER_PROPERTY: it reads the one-character EXCLUSIV import and uses it to
 * turn the connection's exclusive registered-server flag on or off, then sends an empty reply.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.RfcChar;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

public final class RfcSetRegServerProperty implements IRfcFunction {

	public RfcSetRegServerProperty() {
	}
	
	@Override
	public String getName() {
		return "RFC_SET_REG_SERVER_PROPERTY";
	}

	@Override
	public void execute(RfcIoOpenCntl act_cntl) throws RfcException {
		IRfcParameter[] imp = new IRfcParameter[1];
		RfcChar exclusiv = new RfcChar(act_cntl, "EXCLUSIV"); // default is 'N'
		// 'N' is stored before RfcGetData fills the import, so it is the value the switch acts on
		// when nothing replaces it.
		exclusiv.setValue('N');
		imp[0] = exclusiv;
		act_cntl.RfcGetData(imp, null, null, null, null);
		// 'Y' turns exclusive use on, and 'N' and 'E' turn it off. Any other character leaves the
		// flag as it was, and the empty reply is still sent.
		switch (exclusiv.getChar()) {
		case 'Y':
			act_cntl.setRegExclusive(true);
			break;
		case 'N':
			// no break
		case 'E':
			act_cntl.setRegExclusive(false);
			break;
		default:
			// do nothing
		}
		act_cntl.RfcSendData(null, null,null);
		act_cntl.flushServerConnection();
	}

	private static final String[] documentation = { "Set different properties for a registered server connection.", "", "IMPORTING", "  EXCLUSIV(1): 'Y': Start exclusive use of this registered server", "               'N': Stop exclusive use of this registered server", "               'E': Same as 'N' (deprecated - do not use anymore)" };

	@Override
	public String[] getDocumentation() {
		return documentation;
	}

}
