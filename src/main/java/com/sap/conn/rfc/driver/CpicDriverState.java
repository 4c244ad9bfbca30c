package com.sap.conn.rfc.driver;

/**
 * State of a CPIC conversation: its conversation id and whether it runs in server mode.
 */
final class CpicDriverState implements RfcDriverState {

	private static final long serialVersionUID = 1L;

	final byte[] conv_id = new byte[CpicDriver.SAP_CONV_ID_LN];
	final boolean server_mode;

	CpicDriverState(CpicDriver driver) {
		System.arraycopy(driver.conv_id, 0, conv_id, 0, CpicDriver.SAP_CONV_ID_LN);
		server_mode = driver.server_mode;
	}
}
