/*
 * Serves RFC_SYSTEM_INFO by filling an RFCSI structure from AbSysInfo and fixed values and sending
 * it back. When the runtime has gateway registration info for the connection, it also adds exports
 * for waiting and total registered connections. clientExecute runs the other way: it calls
 * RFC_SYSTEM_INFO on the partner and returns the RFCSI structure that comes back.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.data.RFCSI;
import com.sap.conn.rfc.data.RfcIntParameter;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Calendar;
import java.util.Date;

public final class RfcSystemInfo implements IRfcFunction {

	public RfcSystemInfo() {
	}
	
	@Override
	public String getName() {
		return "RFC_SYSTEM_INFO";
	}

	@Override
	public void execute(RfcIoOpenCntl act_cntl) throws RfcException {
		act_cntl.RfcGetData(null, null, null, null, null);
		RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
		GatewayRegInfo gwRegInfo = RfcApi.runtime.getGatewayRegInfo(act_cntl);
		IRfcParameter exp[] = null;
		// The array has 1 slot, or 3 when registration info exists. Slots 1 and 2 are filled
		// further down under the same null test, so the two tests must change together.
		if (gwRegInfo == null) {
			exp = new IRfcParameter[1];
		} else {
			exp = new IRfcParameter[3];
		}
		exp[0] = rfcsi;
		DefaultStructure rfcsiStructure = rfcsi.getStructure();
		// Fields are set by position. Positions 6 to 9, 11 and 18 are never written here, and 19
		// is written only when an IPv6 address is known.
		rfcsiStructure.setValue(0, "011");
		rfcsiStructure.setValue(1, "4102");
		rfcsiStructure.setValue(2, AbSysInfo.intFormats[2]);
		rfcsiStructure.setValue(3, AbSysInfo.floatFormats[1]);
		rfcsiStructure.setValue(4, AbSysInfo.getProgramName());
		rfcsiStructure.setValue(5, AbSysInfo.host);
		rfcsiStructure.setValue(10, "753");
		rfcsiStructure.setValue(12, AbSysInfo.osName);
		rfcsiStructure.setValue(16, AbSysInfo.kernelRelease);
		rfcsiStructure.setValue(17, AbSysInfo.host);
		rfcsiStructure.setValue(15, AbSysInfo.ipAddress);
		if (AbSysInfo.ipv6Address != null) {
			rfcsiStructure.setValue(19, AbSysInfo.ipv6Address);
		}
		// time zone offset in seconds and daylight saving flag
		Calendar calendar = Calendar.getInstance();
		// ZONE_OFFSET is in milliseconds and leaves out daylight saving, so UTC+1 gives 3600000 /
		// 1000 = 3600 seconds. Daylight time is reported separately in field 14.
		rfcsiStructure.setValue(13, calendar.get(Calendar.ZONE_OFFSET) / 1000);
		// Checked for the current instant: 'X' when daylight time is in effect now, a blank
		// otherwise.
		rfcsiStructure.setValue(14, calendar.getTimeZone().inDaylightTime(new Date()) ? 'X' : ' ');
		if (gwRegInfo != null) {
			RfcIntParameter current_resources = new RfcIntParameter("CURRENT_RESOURCES");
			exp[1] = current_resources;
			current_resources.setInt(gwRegInfo.getWaiting());
			RfcIntParameter maximal_resources = new RfcIntParameter("MAXIMAL_RESOURCES");
			exp[2] = maximal_resources;
			maximal_resources.setInt(gwRegInfo.getTotal());
		}
		act_cntl.RfcSendData(exp, null,null);
		act_cntl.flushServerConnection();
	}

	/**
	 * Sends an RFC_SYSTEM_INFO request with no imports and returns the RFCSI_EXPORT structure that
	 * RfcCallReceive fills in.
	 */
	public DefaultStructure clientExecute(RfcIoOpenCntl act_cntl) throws RfcException {
		IRfcParameter exp[] = new IRfcParameter[1];
		RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
		exp[0] = rfcsi;
		// The stateful switch applies only to a connection in client role that is currently
		// stateless, and both tests are saved so that the finally block undoes exactly what was
		// changed.
		boolean isClient = (act_cntl.rfc_role == 'C');
		boolean isStateless = !act_cntl.isStateful();
		// a stateless client connection is made stateful for the duration of the call
		if (isClient && isStateless) {
			act_cntl.setStateful(true);
		}
		try {
			act_cntl.RfcCallReceive("RFC_SYSTEM_INFO", null, exp,null, null, null);
		} finally {
			// Running in finally puts a switched connection back to stateless even when the call
			// throws.
			if (isClient && isStateless) {
				act_cntl.setStateful(false);
			}
		}
		return rfcsi.getStructure();
	}

	private static final String[] documentation = { "Returns some information about the system environment.", "", "EXPORTING", "  RFCSI_EXPORT       LIKE RFCSI  : see DDIC structure RFCSI", "  CURRENT_RESOURCES  TYPE I      : waiting registered server connections", "  MAXIMAL_RESOURCES  TYPE I      : total registered server connections" };

	@Override
	public String[] getDocumentation() {
		return documentation;
	}

}
