/*
 * Serves API_CREATE_TID: it reads an empty request, builds a transaction ID and sends it back as
 * the 24-character TID export. The ID joins a host part, a process part, the current time and a
 * counter, in that order. The host and process parts are computed once per class load in the
 * static initializer. The AtomicInteger counter is shared by every instance and thread.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.rt.JCoRuntimeFactory;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicInteger;

public final class RfcCreateTID implements IRfcFunction {

	private static String processIDHex = null;

	private static String hostAddressHex = null;

	private static AtomicInteger counter = new AtomicInteger(0);

	static {
		// process ID is taken from the trace file name, from position 4 up to the underscore
		String traceFileName = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getTraceFileName();
		// If the trace file name has no underscore after position 4, or holds no number there,
		// substring or parseInt throws. Class initialization then fails.
		int underscorePosition = traceFileName.indexOf('_');
		// Only the low 16 bits are kept: for example, process 70000 becomes 70000 - 65536 = 4464,
		// which is 0x1170.
		processIDHex = Codecs.Hex.encode((char) (Integer.parseInt(traceFileName.substring(4, underscorePosition)) & 0xFFFF));
		try {
			InetAddress ia = AccessController.doPrivileged(new PrivilegedAction<InetAddress>() {

				public InetAddress run() {
					try {
						return InetAddress.getLocalHost();
					} catch (UnknownHostException uhe) {
						return null;
					}
				}

			});
			// The host's InetAddress hashCode stands in for the address. Both an unresolvable host
			// (null) and any exception from the privileged call fall back to eight zeros, the same
			// width as the encoded int.
			hostAddressHex = (ia != null) ? Codecs.Hex.encode(ia.hashCode()) : "00000000";
		} catch (Exception ex) {
			hostAddressHex = "00000000";
		}

	}

	public RfcCreateTID() {
	}

	@Override
	public String getName() {
		return "API_CREATE_TID";
	}

	@Override
	public void execute(RfcIoOpenCntl act_cntl) throws RfcException {
		
		// Consumes the request, which carries no parameters, before any reply is written.
		act_cntl.RfcGetData(null, null, null, null, null);

		act_cntl.ab_rfccount(1);

		String result = generateTID();
		ARFCTIDStructure tid = new ARFCTIDStructure(act_cntl,"TID");
		tid.setChars(result);

		IRfcParameter exp[] = new IRfcParameter[1];
		exp[0] = tid;
		act_cntl.RfcSendData(exp, null, null);
		act_cntl.flushServerConnection();
	}

	public String generateTID() {

		// Capacity 24 matches the parts: 8 host characters, 4 process, 8 time and 4 counter.
		StringBuilder tidBuffer = new StringBuilder(24);
		tidBuffer.append(hostAddressHex).append(processIDHex);
		// Only the low 32 bits of the millisecond clock are kept, so this part repeats after 2^32
		// ms, about 49.7 days.
		tidBuffer.append(Codecs.Hex.encode((int) (System.currentTimeMillis() & 0xFFFFFFFFl)));
		// getAndIncrement gives concurrent callers distinct values. Only 16 bits are used, though,
		// so the counter part repeats after 65536 calls and the time part must then tell the IDs
		// apart.
		tidBuffer.append(Codecs.Hex.encode((char) (counter.getAndIncrement() & 0xFFFF)));
		return tidBuffer.toString();
	}

	private static final String[] documentation = { "Creates a transaction ID for transactional RFC ", "Only for tRFC between external programs ", "", "EXPORTING", "  TID(24)" };

	@Override
	public String[] getDocumentation() {
		return documentation;
	}

}
