package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcIoRc;

import java.nio.charset.StandardCharsets;

/**
 * RfcTypeDirectCpic implements the client side I/O backend using a CPIC driver: a conversation
 * through the gateway to an ABAP system ('A', or 'B' with the application server chosen by the
 * message server of the logon group) or to a registered ('R') or started ('E') server program.
 */
public final class RfcTypeDirectCpic extends CpicDriver {

	/**
	 * Wait time for a read that blocks until data arrives.
	 */
	private static final int CM_WAIT_INFINITE = -1;

	/**
	 * Size of the buffers the message server lookup fills with host name and SNC name.
	 */
	private static final int MS_HOST_LN = 256;

	public RfcTypeDirectCpic(RfcIoOpenCntl iocntl) {
		super(iocntl);
	}

	/**
	 * Allocates the conversation and puts the communication header into the send buffer. For
	 * type 'B' the application server comes from the message server, or, for a sticky destination
	 * that already found one, from the options.
	 */
	@Override
	public synchronized RfcIoRc open(RfcOptions options) {
		// for open a new uuid is created
		act_cntl.rfc_uuid = GUID.createGUID();
		act_cntl.rfc_uuid_set = true;
		if (act_cntl.trace) {
			Trc.ab_rfctrc("UUID: CPIC driver open create uuid: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
		}
		act_cntl.signon = true;
		server_mode = false;
		accepted = false;
		deallocated = true;

		final char type = options.getType();
		String gwhost = options.getGwhost();
		String gwserv = options.getGwserv() != null ? options.getGwserv() : gatewayService(options);
		String sncPartnerName = options.getSncPartnerName();
		String lu;
		String tp = null;
		String prot;
		switch (type) {
			case 'B':
				if (options.isSticky() && options.getStickyAppserver() != null) {
					lu = options.getAshost();
					gwserv = options.getGwserv();
				}
				else {
					byte[] host = new byte[MS_HOST_LN];
					int[] port = new int[1];
					String mshost = withRouter(options.getSaprouter(), options.getMshost());
					int rc;
					if (options.getSncMode() > 0) {
						byte[] sncName = new byte[nativeSNC_ACLKEY_MAXLEN];
						rc = LG.get_MS_SNC(options.getGroup(), mshost, options.getDerivedMsserv(), sncName, host, port, act_cntl);
						sncPartnerName = toString(sncName);
					}
					else {
						rc = LG.get_MS(options.getGroup(), mshost, options.getDerivedMsserv(), host, port, act_cntl);
					}
					if (rc != 0) {
						setMessageTRC(LG.createErrorMessage(rc, options));
						return RfcIoRc.RFCIO_ERROR_SYSERROR;
					}
					lu = toString(host);
					gwserv = Integer.toString(port[0]);
					if (options.isSticky()) {
						// later connections of this destination go to the same application server
						options.setAshost(lu);
						options.setGwserv(gwserv);
						options.setSncPartnerName(sncPartnerName);
						options.setStickyAppserver(lu);
					}
				}
				gwhost = lu;
				prot = INT_SOCK_COMM;
				act_cntl.partner_type = '3';
				break;
			case 'E':
				lu = options.getReg_host();
				tp = options.getReg_name();
				prot = EXT_SOCK_COMM;
				break;
			case 'R':
				lu = gwhost;
				tp = options.getReg_name();
				prot = REG_SOCK_COMM;
				break;
			default:
				lu = options.getAshost();
				if (gwhost == null) {
					gwhost = lu;
				}
				prot = INT_SOCK_COMM;
				act_cntl.systnr = options.getSysnr();
				act_cntl.partner_type = '3';
		}
		act_cntl.target = lu;

		int rc = SAP_CMINIT4(options.getDestination(), lu, tp, withRouter(options.getSaprouter(), gwhost == null ? "" : gwhost), gwserv == null ? "" : gwserv, prot, 0, getCpicTrace(), options.getSncMode(), options.getSnc_qop(), options.getSnc_myname(), sncPartnerName, options.getSnc_lib());
		if (rc != CM_OK) {
			get_cpic_error("SAP_CMINIT4", rc);
			return RfcIoRc.RFCIO_ERROR_SYSERROR;
		}
		if (type == 'E') {
			rc = CMSPLN(lu);
			if (rc != CM_OK) {
				get_cpic_error("CMSPLN", rc);
				return RfcIoRc.RFCIO_ERROR_SYSERROR;
			}
		}
		rc = CMALLC();
		if (rc != CM_OK) {
			get_cpic_error("CMALLC", rc);
			return RfcIoRc.RFCIO_ERROR_SYSERROR;
		}
		deallocated = false;
		broken = false;
		all_received = true;
		act_cntl.updateConvID();

		if (ab_drvfill(get_com_head(act_cntl.trace)) != CM_OK) {
			setMessageTRC("initial communication buffer too small");
			return RfcIoRc.RFCIO_ERROR_INTERNAL;
		}
		return RfcIoRc.RFCIO_O_K;
	}

	/**
	 * Returns the gateway service of the system number: "33" followed by the number, or "sapgw"
	 * followed by it if symbolic service names are used; null without system number.
	 */
	private static String gatewayService(RfcOptions options) {
		String sysnr = options.getSysnr();
		if (sysnr == null) {
			return null;
		}
		return (options.useSymbolicService() ? "sapgw" : "33") + sysnr;
	}

	/**
	 * Prefixes the host with the router string, joined by "/H/".
	 */
	private static String withRouter(String sapRouter, String host) {
		if (sapRouter == null || sapRouter.length() == 0) {
			return host;
		}
		StringBuilder sb = new StringBuilder(sapRouter.length() + host.length() + 3).append(sapRouter);
		if (!sapRouter.endsWith("/H/")) {
			sb.append("/H/");
		}
		return sb.append(host).toString();
	}

	/**
	 * Returns the zero-terminated string in the buffer.
	 */
	private static String toString(byte[] buffer) {
		int length = 0;
		while (length < buffer.length && buffer[length] != 0) {
			length++;
		}
		return new String(buffer, 0, length, StandardCharsets.UTF_8);
	}

	@Override
	public RfcIoRc accept(RfcAcceptInfo acceptInfo) {
		throw new UnsupportedOperationException("accept only available for server");
	}

	/**
	 * Waits at most timeout milliseconds for the partner's data; keep-alive pings do not count as
	 * data. A timeout returns RFCIO_ON_TIMEOUT.
	 */
	@Override
	public synchronized RfcIoRc listen(byte[] buffer, int bufsize, int[] bytes_read, int timeout) {
		bytes_read[0] = 0;
		RfcIoRc rc;
		do {
			rc = coxread(buffer, bufsize, bytes_read, timeout);
		} while (rc == RfcIoRc.RFCIO_NO_DATA);
		return rc;
	}

	/**
	 * Blocks until the partner's data arrives.
	 */
	@Override
	public synchronized RfcIoRc read(byte[] buffer, int bufsize, int[] bytes_read) {
		bytes_read[0] = 0;
		RfcIoRc rc;
		do {
			rc = coxread(buffer, bufsize, bytes_read, CM_WAIT_INFINITE);
		} while (rc == RfcIoRc.RFCIO_NO_DATA || rc == RfcIoRc.RFCIO_ON_TIMEOUT);
		return rc;
	}

	/**
	 * Nothing to do: the CPIC layer passes the turn to the partner with the next receive.
	 */
	@Override
	public RfcIoRc wflush() {
		return RfcIoRc.RFCIO_O_K;
	}

	@Override
	public synchronized void close() {
		if (!deallocated) {
			int rc = CMDEAL();
			if (rc != CM_OK) {
				Trc.criticalTrace(act_cntl, new StringBuilder(22).append("CMDEAL returned ").append(rc).toString());
			}
			deallocated = true;
		}
	}

	@Override
	public void abort() {
		if (!deallocated) {
			cancel();
			deallocated = true;
		}
	}
}
