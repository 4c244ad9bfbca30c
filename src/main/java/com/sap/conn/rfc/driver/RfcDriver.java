package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoRc;

/**
 * Base of all channel drivers. A driver moves the RFC byte stream of one connection control block
 * over its transport and keeps the text of the last error for the exceptions built by the engine.
 */
public abstract class RfcDriver {

	/**
	 * The connection control block this driver works for.
	 */
	protected RfcIoOpenCntl act_cntl;

	private String message;

	protected RfcDriver(RfcIoOpenCntl iocntl) {
		act_cntl = iocntl;
	}

	/**
	 * Returns the text of the last error, or null if none was set.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String text) {
		message = text;
	}

	/**
	 * Sets the error text and also writes it to the RFC trace when the connection is traced.
	 */
	public void setMessageTRC(String text) {
		message = text;
		if (act_cntl != null && act_cntl.trace) {
			Trc.ab_rfctrc(text + JCoRuntime.CRLF);
		}
	}

	public void clearMessage() {
		message = null;
	}

	/**
	 * Returns the communication header a client puts in front of its first data: a single 'T' asks
	 * the partner to switch on its trace, otherwise the header is empty.
	 */
	public byte[] get_com_head(boolean trace) {
		return trace ? new byte[] { 'T' } : new byte[0];
	}

	/**
	 * Opens a client connection with the given logon options.
	 */
	public abstract RfcIoRc open(RfcOptions options) throws RfcException;

	/**
	 * Accepts a server connection described by the given accept info.
	 */
	public abstract RfcIoRc accept(RfcAcceptInfo acceptInfo);

	/**
	 * Waits up to timeout for incoming data and reads it into buffer; bytes_read[0] gets the length.
	 */
	public abstract RfcIoRc listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout);

	public abstract RfcIoRc read(byte[] buffer, int buffersize, int[] bytes_read);

	public abstract RfcIoRc write(byte[] buffer, int buffersize, boolean last);

	/**
	 * Discards input that was not read yet.
	 */
	public abstract RfcIoRc rflush();

	/**
	 * Finishes the data written so far and hands the turn to the partner.
	 */
	public abstract RfcIoRc wflush();

	public abstract void close();

	public abstract void abort();

	/**
	 * Copies the driver's connection identification into info.
	 */
	public abstract void info(byte[] info);

	public abstract boolean isPartnerReachable();

	/**
	 * Returns the size of the buffer the engine writes and reads per packet.
	 */
	public abstract int getPacketSize();

	public abstract boolean isSncMode();

	public abstract byte[] getSncPartnerAclKey();

	public abstract String getSncPartnerName();

	/**
	 * Lets the driver adjust the protocol version mask; returns the mask to use.
	 */
	public abstract int adjustProtocolVersion(int set_get_command, int protocolVersionMask);

	/**
	 * Returns the serializable state needed to restore this connection, or null if it has none.
	 */
	public abstract RfcDriverState getRfcDriverState();

	public abstract void restoreState(RfcDriverState driverState);
}
