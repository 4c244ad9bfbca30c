package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.AbstractServerConnection;
import com.sap.conn.jco.rt.WebSocketTLSHandler;
import com.sap.conn.rfc.engine.DefaultRfcRuntime;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * Entry points of the RFC engine: opening client connections, accepting server connections and
 * the settings shared by all connections.
 */
public final class RfcApi {

	/**
	 * The runtime of the RFC engine; the JCo runtime uses the same instance.
	 */
	public static RfcRuntime runtime = new DefaultRfcRuntime();

	private static volatile boolean deltaManagementActive = true;

	private RfcApi() {
	}

	/**
	 * Opens a client connection and logs on. Destination types 'A' and 'B' (ABAP system, directly
	 * or through the message server) use channel type 1, 'R' and 'E' (registered or started program)
	 * channel type 0, 'a' and 'b' the cloud connector (2) and 'W' WebSocket (6). Unless the logon
	 * check is switched off, a connection to an ABAP partner calls RFCPING, so that a rejected
	 * logon is reported here with error group RFC_ERROR_LOGON_FAILURE.
	 */
	public static RfcIoOpenCntl RfcOpen(RfcOptions options) throws RfcException, RfcInvalidConfigurationException {
		int type;
		switch (options.getType()) {
			case 'a':
			case 'b':
				type = RfcIoOpenCntl.RFC_TYPE_NEO_ABAP;
				break;
			case 'W':
				type = RfcIoOpenCntl.RFC_TYPE_WS_CLIENT;
				if (options.useTLS()) {
					WebSocketTLSHandler.setSSLSocketFactory(options);
				}
				break;
			case 'E':
			case 'R':
				type = RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC;
				break;
			default:
				type = RfcIoOpenCntl.RFC_TYPE_EXTERNAL_R3;
		}
		RfcIoOpenCntl cntl = RfcIoControl.ab_rfcopen("<JCo client>", options.getDestination(), type, options);
		cntl.allocationType = options.getAllocationType();
		cntl.useBasXML = options.isBasXMLAllowed();
		cntl.useDeltaManagement = options.isDeltaManagementOn();
		boolean loggedOn = false;
		try {
			cntl.ab_rfccon(options);
			if (type != RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC && options.executeLogonCheck()) {
				try {
					cntl.RfcCallReceive("RFCPING", null, null, null, null, null);
				}
				catch (RfcException ex) {
					// a failure sent in answer to the logon data is the rejected logon
					if (ex.getErrorGroup() == RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE) {
						throw new RfcException(ex.getRc(), ex.getMessage(), RfcErrorGroup.RFC_ERROR_LOGON_FAILURE, cntl.hrfc, true, ex);
					}
					throw ex;
				}
			}
			loggedOn = true;
		}
		catch (RfcIoException ioEx) {
			throw new RfcException(ioEx);
		}
		finally {
			if (!loggedOn) {
				cntl.RfcClose();
				RfcIoControl.release(cntl);
			}
		}
		return cntl;
	}

	/**
	 * Accepts a server connection described by acceptInfo for the given server connection.
	 */
	public static RfcIoOpenCntl RfcAccept(RfcAcceptInfo acceptInfo, AbstractServerConnection connection) throws RfcException {
		RfcIoOpenCntl cntl = RfcIoControl.ab_rfcaccept(acceptInfo, connection);
		if (cntl != null) {
			cntl.setAcceptInfo(acceptInfo);
		}
		return cntl;
	}

	/**
	 * Returns the version of the CPIC layer.
	 */
	public static String RfcGetVersion() {
		return runtime.getVersion();
	}

	/**
	 * Returns the default of jco.client.delta for new connections.
	 */
	public static boolean isDeltaManagementActive() {
		return deltaManagementActive;
	}

	public static void setDeltaManagementState(boolean active) {
		deltaManagementActive = active;
	}
}
