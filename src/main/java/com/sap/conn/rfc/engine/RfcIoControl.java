/*
 * Keeps a process-wide table of connection control entries indexed by handle number and reuses
 * released entries from a free list. ab_rfcaccept and ab_rfcopen each take an entry from open_new,
 * fill in server or client fields, open its channel and then accept or open on it; a non-OK result
 * goes through error_end, which closes the entry and throws. Their finally blocks return any entry
 * left closed to the free list through release, so a failed call never hands back a dead entry.
 * ab_rfccntl maps a numeric handle back to its in-use entry, and open_new and release share the
 * free list's lock.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.AbstractServerConnection;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.exceptions.WrongChannelTypeException;

import java.util.LinkedList;

public final class RfcIoControl {
	/**
	 * Upper bound on handle numbers; open_new throws once the next fresh handle would reach it.
	 */
	private static final int MAX_HANDLE_COUNT = 0x8000;

	/**
	 * Current length of handleList; ab_rfccntl rejects any handle at or above it.
	 */
	private static int currentHandleCount = 1000;

	/**
	 * Highest handle ever created; it starts at 0 and is incremented before use, so the first
	 * fresh entry gets handle 1 and slot 0 stays empty.
	 */
	private static int lastInitializedHandle = 0;
	private static RfcIoOpenCntl[] handleList = new RfcIoOpenCntl[currentHandleCount];

	/**
	 * Released entries waiting for reuse, also used as the lock for allocation; release adds at
	 * the front and open_new takes from the back, so the entry released longest ago is reused
	 * first.
	 */
	private static LinkedList<RfcIoOpenCntl> freeHandles = new LinkedList<RfcIoOpenCntl>();

	private RfcIoControl() {
	}

	/**
	 * Returns the server-side entry, or null if it is found closed when the method ends; a non-OK
	 * accept result ends in error_end, which closes the entry and throws.
	 */
	public static RfcIoOpenCntl ab_rfcaccept(RfcAcceptInfo acceptInfo, AbstractServerConnection connection) throws RfcException {

		RfcIoOpenCntl act_cntl = null;

		try {

			act_cntl = open_new();
			act_cntl.name = "< accepted >";
			act_cntl.type = acceptInfo.getConnectionType();
			act_cntl.accepted = true;
			act_cntl.input = true;
			act_cntl.inCallback = false;
			act_cntl.rfc_role = 'S'; // Server connection
			act_cntl.trace = acceptInfo.isTraceOn() || RfcIoOpenCntl.isGeneralTraceOn();

			RfcIoRc rc = RfcIoRc.RFCIO_O_K;

			try {
				act_cntl.open_channel();
				act_cntl.serverConnRef = connection;

				Trc.rfctrace(act_cntl, "ACCEPT", null, 0);

				rc = act_cntl.channel.accept(acceptInfo);

			} catch (WrongChannelTypeException e) {
				Trc.criticalTrace("", e);
				rc = RfcIoRc.RFCIO_ERROR_ILL_TYPE;
			} catch (RuntimeException re) {
				// Close anyway
				act_cntl.ab_rfcclose();
				throw re;
			}

			if (rc != RfcIoRc.RFCIO_O_K) {
				error_end(act_cntl, rc);
			}

		} finally {
			// Whether closed by error_end or the runtime-exception branch, the entry is pooled
			// here, and serverConnRef is dropped so the pooled entry does not keep the connection.
			if (act_cntl != null && act_cntl.closed) {
				release(act_cntl);
				// remove reference to server connection on this place definitely
				act_cntl.serverConnRef = null;
				act_cntl = null;
			}
		}

		return act_cntl;
	}

	/**
	 * Client counterpart of ab_rfcaccept; when options are given they configure the entry, trace
	 * included, otherwise only the general trace switch applies.
	 */
	public static RfcIoOpenCntl ab_rfcopen(String key, String destination, int type, RfcOptions options) throws RfcException, RfcInvalidConfigurationException {

		RfcIoOpenCntl act_cntl = null;
		try {
			act_cntl = open_new();

			act_cntl.inCallback = false;

			if (destination != null) {
				act_cntl.destination = destination;
			}
			if (key != null) {
				act_cntl.name = key;
			}
			act_cntl.type = type;

			RfcIoRc rc = RfcIoRc.RFCIO_O_K;
			try {

				if (options != null) {
					act_cntl.rfcio_setopt(options);
				} else {
					act_cntl.trace = RfcIoOpenCntl.isGeneralTraceOn();
				}

				act_cntl.open_channel();

				Trc.rfctrace(act_cntl, "OPEN", null, 0);

				rc = act_cntl.channel.open(options);

			} catch (WrongChannelTypeException e) {
				Trc.criticalTrace("", e);
				rc = RfcIoRc.RFCIO_ERROR_ILL_TYPE;
			} catch (RuntimeException | RfcException | RfcInvalidConfigurationException e) {
				act_cntl.ab_rfcclose();
				throw e;
			}

			if (rc != RfcIoRc.RFCIO_O_K) {
				error_end(act_cntl, null);
			}

			// The client role is set only after the channel opened successfully.
			act_cntl.rfc_role = 'C'; // Client connection
		} finally {
			if (act_cntl != null && act_cntl.closed) {
				release(act_cntl);
				act_cntl = null;
			}
		}
		return act_cntl;
	}

	/**
	 * Fills a fresh entry from saved state; no channel is opened here.
	 */
	public static RfcIoOpenCntl restoreConnection(RfcConnectionState state) throws RfcException {
		RfcIoOpenCntl act_cntl = open_new();
		act_cntl.restoreState(state);
		if (act_cntl.trace) {
			Trc.rfctrace(act_cntl, "RESTORE", null, 0);
		}
		return act_cntl;
	}

	/**
	 * Returns null for handle 0, for a handle beyond the table (with 1000 slots, handle 1000
	 * fails), and for a slot never created or released.
	 */
	public static RfcIoOpenCntl ab_rfccntl(long handle) {

		if (handle == 0 || handle >= currentHandleCount || handleList[(int)handle] == null || !handleList[(int)handle].used) {
			return null;
		}

		return handleList[(int)handle];
	}

	/**
	 * Reuses a pooled entry after reset, or creates one at the next handle, growing the table when
	 * it is full; either way the entry leaves marked used with pcs 2, ignoreConvErr 1 and codepage
	 * "4102".
	 */
	private static RfcIoOpenCntl open_new() throws RfcException {

		RfcIoOpenCntl act_cntl = null;
		synchronized (freeHandles) {
			//
			// if there are free handles left, take one from the free list and reset all data
			// otherwise check if the hole list has to be increased (only if bigger then
			// MAX_HANDLE_COUNT => error)
			//
			if (freeHandles.size() > 0) {
				act_cntl = freeHandles.removeLast();
				act_cntl.reset();
			} else {
				lastInitializedHandle++;
				if (lastInitializedHandle >= currentHandleCount) {
					if (lastInitializedHandle >= MAX_HANDLE_COUNT) {
						throw new RfcException(RfcRc.RFC_FAILURE, "Maximum number of RFC connections reached [" + MAX_HANDLE_COUNT + "]", RfcErrorGroup.RFC_ERROR_RESOURCE, 0, true);
					} else {
						RfcIoOpenCntl[] newList = new RfcIoOpenCntl[Math.max(currentHandleCount + 1000, MAX_HANDLE_COUNT)];
						System.arraycopy(handleList, 0, newList, 0, lastInitializedHandle);
						handleList = newList;
						currentHandleCount = newList.length;
					}
				}

				act_cntl = new RfcIoOpenCntl();
				act_cntl.hrfc = lastInitializedHandle;
				handleList[lastInitializedHandle] = act_cntl;
			}

			act_cntl.used = true;
			act_cntl.pcs = 2;
			act_cntl.ignoreConvErr = 1;
			act_cntl.setCodepage("4102");
		}
		return act_cntl;
	}

	/**
	 * The entry keeps its handle and slot in handleList, but with used false ab_rfccntl returns
	 * null for it until open_new hands it out again.
	 */
	public static void release(RfcIoOpenCntl cntl) {
		if (cntl == null) {
			Trc.criticalTrace("Connection control object is null when trying to release it", new NullPointerException());
			return;
		}

		if (cntl.trace) {
			Trc.rfctrace(cntl, "FREE", null, 0);
			Trc.closeTrace();
		}
		cntl.channel = null;
		synchronized (freeHandles) {
			freeHandles.addFirst(cntl);
			cntl.used = false;
		}
	}

	/**
	 * Reads the channel message before closing so the text is still available, then always throws:
	 * RFC_CLOSED for RFCIO_ERROR_ENDREAD, RFC_FAILURE for anything else.
	 */
	private static void error_end(RfcIoOpenCntl act_cntl, RfcIoRc rc) throws RfcException {

		String msg;
		if (act_cntl != null) {
			msg = act_cntl.channel.getMessage();
			act_cntl.ab_rfcclose();
		} else {
			msg = "no message";
		}

		throw new RfcException(rc == RfcIoRc.RFCIO_ERROR_ENDREAD ? RfcRc.RFC_CLOSED : RfcRc.RFC_FAILURE, msg, RfcErrorGroup.RFC_ERROR_COMMUNICATION, 0, true);
	}

}
