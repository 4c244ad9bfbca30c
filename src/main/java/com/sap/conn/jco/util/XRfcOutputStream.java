package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.OutputStream;

/**
 * Streams the XML document of a deep parameter to the partner as RFC containers: a start
 * marker (15362), the document in data containers (15365), and an end marker (15362).
 * The first data container begins with the parameter's start tag, from which the receiver
 * takes the parameter name, so data goes out only in full containers and at close.
 */
public final class XRfcOutputStream extends OutputStream {
	private static final int XRFC_BUFFER_CAPACITY = 8192;
	private static final int XRFC_PARAMETER = 15362;
	private static final int XRFC_DATA = 15365;

	private final RfcIoOpenCntl act_cntl;
	private final byte[] buf = new byte[XRFC_BUFFER_CAPACITY];
	private int pos;
	private int count;
	private boolean started;
	private boolean closed;

	public XRfcOutputStream(RfcIoOpenCntl act_cntl) {
		this.act_cntl = act_cntl;
	}

	private void sendBuffer() throws RfcIoException {
		if (!started) {
			RfcPut.ab_rfcput(act_cntl, XRFC_PARAMETER);
			started = true;
		}
		if (pos > 0) {
			RfcPut.ab_rfcput(act_cntl, XRFC_DATA, buf, pos, 0);
			pos = 0;
		}
	}

	@Override
	public void write(int b) throws RfcIoException {
		if (pos == XRFC_BUFFER_CAPACITY)
			sendBuffer();
		buf[pos++] = (byte) b;
		++count;
	}

	@Override
	public void write(byte[] b, int off, int len) throws RfcIoException {
		count += len;
		while (len > 0) {
			if (pos == XRFC_BUFFER_CAPACITY)
				sendBuffer();
			int n = Math.min(len, XRFC_BUFFER_CAPACITY - pos);
			System.arraycopy(b, off, buf, pos, n);
			pos += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * Does not send: a container goes out only when full or at close, so the first one always
	 * holds the whole start tag.
	 */
	@Override
	public void flush() {
	}

	/**
	 * Sends the buffered rest of the document and the end marker; further calls do nothing.
	 */
	@Override
	public void close() throws RfcIoException {
		if (closed)
			return;
		closed = true;
		sendBuffer();
		RfcPut.ab_rfcput(act_cntl, XRFC_PARAMETER);
	}

	/**
	 * Returns the number of XML bytes written, including those still buffered.
	 */
	public int getNumBytes() {
		return count;
	}
}
