/*
 * Feeds the buffered cbrfc input stream with bytes taken segment by segment from an RFC
 * connection. initialize must run first: it fills the buffer with the rest of the first segment,
 * whose first 14 positions are skipped. Each later call to getNextSegment reads the id and length
 * of the next segment into the same buffer, checks that its data starts with a '^' or '$' marker
 * and steps past that marker. Once a segment with the last-segment id has been received,
 * getNextSegment returns 0 and reads nothing more.
 */
package com.sap.conn.rfc.engine.cbrfc.receiveStream;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcAbstractInputStream;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * CbRfcReceiveStream reads the CbRfc data segments from the RFC connection.
 */
public final class CbRfcReceiveStream extends CbRfcAbstractInputStream {

	/**
	 * Size of the receive buffer.
	 */
	private static final int CBRFC_RECEIVE_BUFFER = 27994;

	/**
	 * Offset at which the data of the first segment starts.
	 */
	private static final int CBRFC_INITIAL_REQUEST_LENGTH = 14;

	/**
	 * RFC id of a segment followed by further segments.
	 */
	private static final int CBRFC_SEGMENT = 20480;

	/**
	 * RFC id of the last segment.
	 */
	private static final int CBRFC_LAST_SEGMENT = 20481;

	/**
	 * Actual RfcIoOpenCntl instance.
	 */
	private final RfcIoOpenCntl act_cntl;

	/**
	 * RFC data length.
	 */
	private int rfcLength;

	/**
	 * RFC header id.
	 */
	private int rfcID;

	/**
	 * Constructor for setting initial operation control, rfcID and rfcLength values.
	 * 
	 * @param act_cntl actual RFC operation controller
	 * @param rfcid rfc id
	 * @param rfcleng rfc actual length
	 */
	public CbRfcReceiveStream(final RfcIoOpenCntl act_cntl, final int rfcid, final int rfcleng) {
		super(CBRFC_RECEIVE_BUFFER);
		this.act_cntl = act_cntl;
		this.rfcLength = rfcleng;
		this.rfcID = rfcid;
	}

	/**
	 * Reads the rest of the first segment into the buffer, starting at offset 14.
	 * 
	 * @throws RfcGetException if reading from the connection fails
	 */
	public void initialize() throws RfcGetException {
		try {
			// Reads rfcLength minus 14 bytes into the buffer starting at offset 14. Example: a
			// length of 100 fills positions 14 to 99.
			act_cntl.ab_rfcread(buffer, rfcLength - CBRFC_INITIAL_REQUEST_LENGTH, CBRFC_INITIAL_REQUEST_LENGTH);
		} catch (RfcIoException ioEx) {
			if (act_cntl.trace) {
				Trc.criticalTrace("initial read of parameter not successful" + JCoRuntime.CRLF, ioEx);
			}
			throw new RfcGetException("initial read of parameter not successful", ioEx);
		}
		position = CBRFC_INITIAL_REQUEST_LENGTH;
		act_cntl.readEndCheck(rfcID);
	}

	/**
	 * Reads the next segment.
	 */
	@Override
	public int getNextSegment() throws RfcGetException {
		// The last-segment id is sticky, so once it has been seen, every call reports 0 without
		// touching the connection.
		if (rfcID == CBRFC_LAST_SEGMENT) {
			return 0;
		}

		try {
			this.rfcID = act_cntl.readRFCID();

			// Only the two segment ids are accepted; any other id fails the read.
			if (rfcID != CBRFC_SEGMENT && rfcID != CBRFC_LAST_SEGMENT) {

				throw new CbRfcException("Invalid CbRfc data block received from RFC:" + rfcID);
			}

			this.rfcLength = act_cntl.readRFCLength();
			// Each new segment overwrites the buffer from index 0, so data left from the previous
			// segment is lost.
			this.position = 0;

			act_cntl.ab_rfcread(buffer, rfcLength, position);
			act_cntl.readEndCheck(rfcID);

		} catch (RfcIoException e) {
			if (act_cntl.trace) {
				Trc.ab_rfctrc("RfcCall - getNextCbRfcSegment() not successful" + JCoRuntime.CRLF, e);
			}

			throw new RfcGetException("RfcCall - getNextCbRfcSegment() not successful", e);
		}

		// The marker byte is consumed here, but the returned length still counts it.
		if ((buffer[position] == (byte) '^' || buffer[position] == (byte) '$')) {
			position++;
		} else {
			throw new CbRfcException("Wrong field within stream: CBRFC_SEGMENT_BEGIN or CBRFC_LAST_SEGMENT_BEGIN");

		}

		return rfcLength;
	}
}
