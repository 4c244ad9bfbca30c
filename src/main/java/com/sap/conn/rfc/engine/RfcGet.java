/*
 * Reads a stream of tagged records from an open connection control, each record being an id
 * followed by a length, and dispatches on the id until a record ends the run. Connection-level
 * records such as partner host, system id, user, language, client, password, versions and response
 * time update fields of the connection control. Container records drive a small state machine held
 * in the RfcGetState argument, which enforces the order of parameter names, values, table info and
 * table content. Parameter, table, delta and exception data go to helper methods together with the
 * shared RfcGetInfo, which collects what was received. Out-of-order records raise an
 * RfcGetException.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;

final class RfcGet {
	/**
	 * Each container record checks the state it needs and sets the next one; for example a table
	 * name moves DATA to TABLEINFO, and table info then moves to TABLECONTENT or back to DATA.
	 */
	enum RfcGetState {FUNCTIONNAME, DATA, FIELDVALUE, TABLEINFO, TABLECONTENT, BASXML_DATA, BASXML_COMPRESSED_DATA};
	
	/**
	 * Not instantiable; all members are static.
	 */
	private RfcGet() {}
	
	/**
	 * Loops until a function-name record (258), an error-message record (1026) or an end record
	 * (65535) sets leave_run, then returns 0; every failure is reported by exception instead.
	 * Because rfcstate is a parameter, state changes made here stay local and are not seen by the
	 * caller.
	 */
	static int ab_rfcget(RfcIoOpenCntl act_cntl, RfcGetState rfcstate, RfcGetInfo info_p)
			throws RfcGetException {

		int rfcid = 0, rfcleng = 0, leave_run = 0;
		boolean brc = false;
		// Set once host, system id, system number or license arrive as separate records, so a
		// later combined destination record (8) is skipped instead of overwriting them.
		boolean receivedCDestAsSingleFields = false;

		// Cleared so a value from an earlier exchange is not kept when no response-time record
		// arrives.
		act_cntl.time_at_server = 0;

		do {
			// Read the record
			rfcid = act_cntl.readRFCID();
			rfcleng = act_cntl.readRFCLength();

			// Handle the data
			switch (rfcid) {
				default:
					// Ignore unknown record
					act_cntl.skipData(rfcid, rfcleng);
					// The payload is already consumed, so continue jumps straight to the loop
					// condition and bypasses readEndCheck; the other branches ending in continue
					// behave the same way.
					continue;
				case 2:
				case 1107:
					// Target host of the communication partner
					act_cntl.target = RfcImp.readString(act_cntl, rfcleng, rfcid);
					// The short hostname is derived from the same value and may be null, for
					// example when the target is an IP address.
					act_cntl.hostname = extractHostnameFromFQDN(act_cntl.target);
					receivedCDestAsSingleFields = true;
					break;
				case 6:
					RfcImp.receiveDestination(act_cntl, rfcleng);
					break;
				case 7:
				case 24:
					RfcImp.receiveIpAddress(act_cntl, rfcleng, rfcid);
					break;
				case 8:
					// destination data already delivered as single fields
					if(receivedCDestAsSingleFields) {
						act_cntl.skipData(rfcid, rfcleng);
						continue;
					}
					RfcImp.receiveCDestination(act_cntl, rfcleng);
					break;
				case 257:
					RfcImp.ab_rfchead(act_cntl, rfcleng);
					// Only in client role and before the connection is identified are the
					// parameter converters refreshed after the header is read.
					if(!act_cntl.identified && act_cntl.rfc_role == 'C') {
						RfcGetImp.updateParameterConverters(info_p, act_cntl);
					}
					break;
				case 259:
					act_cntl.save_protocol();
					break;
				case 262:
					RfcImp.ab_rfcUnicodeHeader(act_cntl, rfcleng);
					break;
				case 817:
					RfcImp.receiveDeltaId(act_cntl, rfcleng);
					break;
				case 822:
					RfcImp.receiveDeltaId(act_cntl, rfcleng);
					break;
				case 818:
					RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);

					// In client role the delta log entry just read names a table by objId, and the
					// entry is replayed on that table with no extra data; an RfcException is
					// rewrapped as a read error.
					if(act_cntl.rfc_role == 'C') {
						IRfcTable tab;
						int tableId = info_p.dmLogEntry.objId;
						tab = act_cntl.getDmTable(tableId);

						try {
							info_p.dmLogEntry.playback(tab, null);
						} catch(RfcException re) {
							throw new RfcGetException(RfcGetRc.RFCGET_ERROR_READ, re);
						}
					}
					break;
				case 819:
					RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);
					break;
				case 820:
					if(act_cntl.rfc_role == 'C') {
						// The payload is read into a buffer of exactly rfcleng bytes and replayed
						// on the table named by the log entry already held in info_p.dmLogEntry.
						byte[]     rfcData = new byte[rfcleng];
						RfcValInfo valinfo = new RfcValInfo();
						valinfo.RfcSetValInfoScalar(rfcData, rfcleng);
						RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);

						IRfcTable tab;
						int tableId = info_p.dmLogEntry.objId;
						tab = act_cntl.getDmTable(tableId);

						try {
							info_p.dmLogEntry.playback(tab, rfcData);
						} catch(RfcException re) {
							throw new RfcGetException(RfcGetRc.RFCGET_ERROR_READ, re);
						}
					} else {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_UNSUPPORTED,
								"Delta management is not available in the server role");
					}
					break;
				case 821:
					RfcImp.receiveDeltaLog(act_cntl, info_p, rfcleng);

					if(act_cntl.rfc_role == 'C') {
						IRfcTable tab;
						int tableId = info_p.dmLogEntry.objId;
						tab = act_cntl.getDmTable(tableId);

						try {
							info_p.dmLogEntry.playback(tab, null);
						} catch(RfcException re) {
							throw new RfcGetException(RfcGetRc.RFCGET_ERROR_READ, re);
						}

						// The replayed table and its name become the target of the following table
						// info, and the TABLEINFO state lets a 770 record be accepted next.
						info_p.tab_tabh_delta = tab;

						info_p.name = tab.getName();

						rfcstate = RfcGetState.TABLEINFO;
					}
					break;
				case 17:
					// Type of the communication partner
					act_cntl.partner_type = RfcImp.readChar(act_cntl, rfcleng, rfcid);
					break;
				case 19:
					// Kernel release of the  communication partner
					act_cntl.kernel_rel = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;
				case 11:
				case 18:
					// Partner version field
					act_cntl.partner_rel = RfcImp.readString(act_cntl, rfcleng, rfcid);
					RfcImp.handleVersion(act_cntl, rfcid);
					break;
				case 3:
				case 1104:
					// System id of the  communication partner
					act_cntl.sysid = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;
				case 16:
				case 1106:
					// System number of the communication partner
					act_cntl.systnr = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;
				case 309:
				case 1105:
					act_cntl.licenseNr = RfcImp.readString(act_cntl, rfcleng, rfcid);
					receivedCDestAsSingleFields = true;
					break;
				case 277:
				case 338:
					act_cntl.lang = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;
				case 273:
				case 297:
				case 336:
					act_cntl.userid = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;
				case 279:
					// only read the password in role 'S'
					if(act_cntl.rfc_role == 'S') {
						// The password is read as raw bytes only in server role; in client role
						// its payload is skipped unread.
						act_cntl.setPasswordAndItsCharset(RfcImp.readByteArray(act_cntl, rfcleng, new RfcValInfo()));
					} else {
						act_cntl.skipData(rfcid, rfcleng);
					}
					break;
				case 276:
				case 337:
					act_cntl.mandt = RfcImp.readString(act_cntl, rfcleng, rfcid);
					break;
				case 294:
					RfcImp.receivePasswordState(act_cntl, rfcleng);
					break;
				case 339:
					act_cntl.logon_category = RfcImp.readChar(act_cntl, rfcleng, rfcid);
					break;
				case 355:
					act_cntl.isX509CertificateLogonActive = true;
					break;
				case 258:
					// Every order check below throws RFCGET_ERROR_TREE with the current state in
					// the message, before any payload is read.
					if(rfcstate != RfcGetState.FUNCTIONNAME) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received function name at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcFunctionName(act_cntl, info_p, rfcleng);
					// A function name ends the run after its record is read and end-checked.
					leave_run = 1;
					break;
				case 513:
					if(rfcstate != RfcGetState.DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received parameter name at an unexpected protocol state: " + rfcstate);
					}
					info_p.name = RfcImp.readString(act_cntl, rfcleng, rfcid);
					rfcstate = RfcGetState.FIELDVALUE;
					break;
				case 769:
					if(rfcstate != RfcGetState.DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received table name at an unexpected protocol state: " + rfcstate);
					}
					info_p.name = RfcImp.readString(act_cntl, rfcleng, rfcid);
					rfcstate = RfcGetState.TABLEINFO;
					break;
				case 770:
					if(rfcstate != RfcGetState.TABLEINFO) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received table info at an unexpected protocol state: " + rfcstate);
					}
					// A false result means table content follows, so the state becomes
					// TABLECONTENT; true returns to DATA.
					brc = RfcImp.ab_rfctinfo(act_cntl, info_p, rfcleng);
					if(!brc) {
						rfcstate = RfcGetState.TABLECONTENT;
					} else {
						rfcstate = RfcGetState.DATA;
					}
					break;
				case 771:
					if(rfcstate != RfcGetState.TABLECONTENT) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received table content at an unexpected protocol state: " + rfcstate);
					}
					brc = RfcImp.ab_rfctcontent(act_cntl, info_p, rfcleng);
					if(!brc) {
						rfcstate = RfcGetState.TABLECONTENT;
					} else {
						rfcstate = RfcGetState.DATA;
					}
					break;
				case 772:
					if(rfcstate!=RfcGetState.TABLECONTENT) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received space compressed table content at an unexpected protocol state: " + rfcstate);
					}
					// Blocks keep the state in TABLECONTENT until the helper returns true, which
					// returns to DATA.
					brc = RfcImp.ab_rfctcompr(act_cntl, info_p, rfcleng);
					if(!brc) {
						rfcstate = RfcGetState.TABLECONTENT;               
					} else {
						rfcstate = RfcGetState.DATA;
						// After the last space-compressed block, the byte count gathered in info_p
						// is stored on the table, if a table is set.
						if(info_p.tab_tabh != null)
							info_p.tab_tabh.setNumBytes(info_p.numBytes);
					}
					break;
				case 773:
					if(rfcstate != RfcGetState.TABLECONTENT) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received compressed table content at an unexpected protocol state: " + rfcstate);
					}
					// Compressed blocks keep the state in TABLECONTENT; only the closing 774
					// record, read with the last flag true, returns to DATA.
					RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, false);
					rfcstate = RfcGetState.TABLECONTENT;
					break;
				case 774:
					if(rfcstate != RfcGetState.TABLECONTENT) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received end of compressed table content at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfctcontLZ(act_cntl, info_p, rfcleng, true);
					rfcstate = RfcGetState.DATA;
					break;
				case 16384:
					// The returned state decides whether plain (16385) or compressed (16386)
					// segments are accepted next.
					rfcstate = RfcImp.receiveBasXMLInit(act_cntl, info_p, rfcleng);
					break;
				case 16385:
					if(rfcstate != RfcGetState.BASXML_DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received basXML segment at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.receiveBasXMLData(act_cntl, info_p, rfcleng);
					break;
				case 16386:
					if(rfcstate != RfcGetState.BASXML_COMPRESSED_DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received compressed basXML segment at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.receiveBasXMLCompressedData(act_cntl, info_p, rfcleng);
					break;
				case 16387:
					// Nothing is read for this record; only the end check runs.
					break;
				case 16388:
					RfcImp.receiveBasXMLFinish(info_p);
					rfcstate = RfcGetState.DATA;
					break;
				case 15365:
					// When receiveXMLData handles the record it goes on to the end check;
					// otherwise the payload is skipped and the end check is bypassed.
					if(RfcImp.receiveXMLData(act_cntl, info_p, rfcleng)) {
						break;
					}
					act_cntl.skipData(rfcid, rfcleng);
					continue;
				case 15362:
					RfcImp.receiveXMLParameter(info_p);
					act_cntl.skipData(rfcid, rfcleng);
					continue;
				case 784:
					// The used length is accepted both during table content and after it.
					if (rfcstate != RfcGetState.TABLECONTENT && rfcstate != RfcGetState.DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received table used length at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfctusedlen(act_cntl, info_p, rfcleng);
					break;
				case 517:
					info_p.name = RfcImp.readString(act_cntl, rfcleng, rfcid);
					// Unlike 513, this name record has no state check and does not change the
					// state.
					RfcGetImp.activateParameter(info_p);
					break;
				case 515:
					if (rfcstate != RfcGetState.FIELDVALUE) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received parameter value at an unexpected protocol state: " + rfcstate);
					}
					RfcGetImp.ab_rfcfvalue(act_cntl, info_p, rfcleng);
					rfcstate = RfcGetState.DATA;
					break;
				case 1025:
					if(rfcstate != RfcGetState.DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received ABAP exception at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
					break;
				case 1026:
					if(rfcstate != RfcGetState.DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received error message at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
					// An error message ends the run, while 1025 and 1041 to 1047 only add to
					// info_p and reading goes on.
					leave_run = 1;
					break;
				case 1041:
				case 1042:
				case 1043:
				case 1044:
				case 1045:
				case 1046:
				case 1047:
					if(rfcstate != RfcGetState.DATA) {
						throw new RfcGetException(RfcGetRc.RFCGET_ERROR_TREE,
								"Invalid container sequence: Received extended exception data at an unexpected protocol state: " + rfcstate);
					}
					RfcImp.ab_rfcerror(act_cntl, info_p, rfcid, rfcleng);
					break;
				case 1048:
					RfcImp.receiveCallStack(act_cntl, info_p, rfcleng);
					break;
				case 1058:
					RfcImp.receiveClassExceptionInfo(act_cntl, info_p, rfcleng);
					break;
				case 1059:
					rfcstate = RfcImp.receiveClassExceptionInit(act_cntl, info_p, rfcleng);
					break;
				case 1060:
					RfcImp.receiveClassExceptionEnd(act_cntl, info_p);
					break;
				case 1057: {
					// empty record means full class exception mode
					if(rfcleng == 0) {
						act_cntl.abapClassExceptionMode = AbapClassException.Mode.FULL;
						break;
					}
					RfcValInfo valinfo = new RfcValInfo();
					byte[] usageInfo = new byte[1];
					valinfo.RfcSetValInfoScalar(usageInfo, rfcleng);
					RfcGetImp.ab_rfcvalue(act_cntl, valinfo, rfcleng);
					act_cntl.abapClassExceptionMode = usageInfo[0] == 2 ? AbapClassException.Mode.EXCEPTION_CHAIN
							: AbapClassException.Mode.FULL;
					break;
				}
				case 305:
					RfcImp.receiveThClientIdEx(act_cntl, rfcleng);
					break;
				case 816:
				case 1280:
					act_cntl.skipData(rfcid, rfcleng);
					continue;
				case 1298:
					// Forces the DATA state and marks the flag, then skips the payload without an
					// end check.
					rfcstate = RfcGetState.DATA;
					act_cntl.receivedIsSupplied = true;
					act_cntl.skipData(rfcid, rfcleng);
					continue;
				case 1300:
					RfcImp.ab_rfccheck_uuid(act_cntl, rfcleng);
					break;
				case 1282:
					// A callback aborts the read only in DATA state; the payload is skipped first
					// so the stream stays aligned, then RFCGET_CALL_BACK is thrown.
					if(rfcstate == RfcGetState.DATA) {
						act_cntl.skipData(rfcid, rfcleng);
						throw new RfcGetException(RfcGetRc.RFCGET_CALL_BACK, "Received a callback from the communication partner");
					}
					break;
				case 1314:
					act_cntl.resetRequestReceived = true;
					break;
				case 1315:
					// reset of the connection state
					act_cntl.resetStillNeeded = false;
					act_cntl.dmCounter = 0;
					act_cntl.dmStartCounter = 1;
					act_cntl.identified = false;
					act_cntl.th_client_id = null;
					break;
				case 1648:
				case 1649:
					// An empty record leaves the stored value unchanged.
					if (rfcleng > 0) {
						act_cntl.mysapsso2 = RfcImp.readString(act_cntl, rfcleng, rfcid);
					}
					break;
				case 1639:
					byte[] responsetime = RfcImp.readByteArray(act_cntl, rfcleng, new RfcValInfo());
					// The bytes are assembled into a long, with the negated little-endian flag
					// passed as the byte order, reinterpreted as a double and truncated; a double
					// of 2500.0 gives 2500. When kernel_rel starts with '7' or higher it is then
					// divided by 1000, giving 2, so kernel_rel must already be non-empty.
					long rt = RfcUtilities.byteArrayToLong(responsetime, !act_cntl.isLittleEndian);
					act_cntl.time_at_server = (long) Double.longBitsToDouble(rt);
					if (act_cntl.kernel_rel.charAt(0) >= '7') {
						act_cntl.time_at_server = act_cntl.time_at_server / 1000;
					}
					break;
				case 20480:
				case 20481:
					RfcImp.receiveCbRfcSerializedData(act_cntl, info_p, rfcid, rfcleng);
					// The serialized-data helper is left to consume the record, and no end check
					// follows.
					continue;
				case 65535:
					act_cntl.skipData(rfcid, rfcleng);
					// The end record's payload is skipped, and the loop condition then exits
					// because leave_run is set.
					leave_run = 1;
					continue;
			}

			// Runs for every record whose branch ends in break, with the id just read.
			act_cntl.readEndCheck(rfcid);
		} while(leave_run == 0);

		return 0;
	}

	private static String extractHostnameFromFQDN(String potentialFQDN) {
		int lastDot = potentialFQDN.lastIndexOf('.');
		if(lastDot < 1) {
			return null;
		}
		
		int end = potentialFQDN.length() - 1;
		
		// a trailing dot yields no hostname
		if(lastDot == end) {
			return null;
		}
		
		// does the last label contain only digits?
		for(int i = lastDot + 1; i <= end; i++) {
			char c = potentialFQDN.charAt(i);
			if(c > '9' || c < '0') {
				// return pure hostname without domain information
				return potentialFQDN.substring(0, potentialFQDN.indexOf('.'));
			}
		}
		
		return null;
	}
}
