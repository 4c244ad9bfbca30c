package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.i18n.cp.ConvertCToX;

import java.security.SecureRandom;

public final class RfcPut {

	private RfcPut() {
		// to avoid initialization of this class
	}

	final static void ab_RfcPutSyMsg(RfcIoOpenCntl act_cntl, String msgid, char msgty, String msgno, String msgv1, String msgv2, String msgv3, String msgv4) throws RfcIoException {
		if (msgid != null && msgid.length() > 0)
			ab_rfcput_string(act_cntl, 1045, msgid);
		if (msgty > 0)
			ab_rfcput(act_cntl, 1046, new char[] { msgty }, 1, 0);
		if (msgno != null && msgno.length() > 0)
			ab_rfcput_string(act_cntl, 1047, msgno);
		if (msgv1 != null && msgv1.length() > 0)
			ab_rfcput_string(act_cntl, 1041, msgv1);
		if (msgv2 != null && msgv2.length() > 0)
			ab_rfcput_string(act_cntl, 1042, msgv2);
		if (msgv3 != null && msgv3.length() > 0)
			ab_rfcput_string(act_cntl, 1043, msgv3);
		if (msgv4 != null && msgv4.length() > 0)
			ab_rfcput_string(act_cntl, 1044, msgv4);
	}

	/**
	 * ab_rfcput - Write a general (another) data record out to the client/server
	 * 
	 * @param rfcid
	 *            Data description container id
	 */
	public static void ab_rfcput(RfcIoOpenCntl act_cntl, int rfcid) throws RfcIoException {
		byte[] RFC_PRO_HEADER_RID;
		byte[] RFC_PRO_END;
		byte[] RFC_PRO_HEADER_LENG;

		// set id
		RFC_PRO_HEADER_RID = set_RFCPRO_ID(rfcid);
		RFC_PRO_END = RFC_PRO_HEADER_RID;
		// set length of zero
		RFC_PRO_HEADER_LENG = set_RFCPRO_LENG(0);

		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_RID, RFC_PRO_HEADER_RID.length, 0);
		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG, RFC_PRO_HEADER_LENG.length, 0);
		act_cntl.ab_rfcwrite(RFC_PRO_END, RFC_PRO_END.length, 0);

		return;
	}

	/**
	 * ab_rfcput - Write a general (another) data record out to the client/server
	 * 
	 * @param rfcid
	 *            Data description Container ID
	 * @param buffer
	 *            Data to be transferred
	 * @param leng
	 *            length of Data to be transferred
	 * 
	 * @description
	 *              The general data packet consists of:
	 *              RFC_PRO_HEADER_RID begins the packet RFC_PRO_END ends the packet
	 *              RFC_PRO_HEADER_LENG the length of the packet
	 * @example
	 *          ---------------------------------------------------------------------------
	 *          | RFC_PRO_HEADER_RID | RFC_PRO_HEADER_LENG | data | RFC_PRO_END |
	 *          --------------------------------------------------------------------------
	 */

	public static void ab_rfcput(RfcIoOpenCntl act_cntl, int rfcid, byte[] buffer, int leng, int offset) throws RfcIoException {
		byte[] RFC_PRO_HEADER_RID;
		byte[] RFC_PRO_END;
		byte[] RFC_PRO_HEADER_LENG = null;
		byte[] RFC_PRO_HEADER_LENG32 = null;
		boolean b32BitLength = leng >= Character.MAX_VALUE;

		// set id
		RFC_PRO_HEADER_RID = set_RFCPRO_ID(rfcid);
		RFC_PRO_END = RFC_PRO_HEADER_RID;

		if (b32BitLength) { // write -1 followed by int
			RFC_PRO_HEADER_LENG = set_RFCPRO_LENG(65535);
			RFC_PRO_HEADER_LENG32 = set_RFCPRO_LENG32(leng);
		} else {
			RFC_PRO_HEADER_LENG = set_RFCPRO_LENG(leng);
		}

		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_RID, RFC_PRO_HEADER_RID.length, 0);
		act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG, RFC_PRO_HEADER_LENG.length, 0);
		if (b32BitLength) { // write length to stream
			act_cntl.ab_rfcwrite(RFC_PRO_HEADER_LENG32, RFC_PRO_HEADER_LENG32.length, 0);
		}

		// write data to stream if available
		if (buffer != null && leng > 0) {
			act_cntl.ab_rfcwrite(buffer, leng, offset);
		}

		act_cntl.ab_rfcwrite(RFC_PRO_END, RFC_PRO_END.length, 0);

		return;
	}

	static void ab_rfcput_string(RfcIoOpenCntl act_cntl, int rfcid, String buffer) throws RfcIoException {
		byte[] scratch_buffer = null;
		if (buffer != null) {
			ConvertCToX converter = null;
			if (act_cntl.pcs == 1)
				converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
			else
				converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());

			scratch_buffer = converter.Convert(buffer);
		}
		ab_rfcput(act_cntl, rfcid, scratch_buffer, null == scratch_buffer ? 0 : scratch_buffer.length, 0);

		return;
	}

	static void ab_rfcput(RfcIoOpenCntl act_cntl, int rfcid, char[] buffer, int leng, int offset) throws RfcIoException {
		byte[] scratch_buffer = null;
		if (buffer != null) {
			ConvertCToX converter = null;
			if (act_cntl.pcs == 1)
				converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
			else
				converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());

			scratch_buffer = converter.ConvertArr(buffer, offset, offset + leng);
		}
		ab_rfcput(act_cntl, rfcid, scratch_buffer, null == scratch_buffer ? 0 : scratch_buffer.length, 0);

		return;
	}

	static void ab_rfcscrput_string(RfcIoOpenCntl act_cntl, int rfcid, String buffer) throws RfcIoException {
		byte[] scratch_buffer = null;
		if (buffer != null) {
			ConvertCToX converter = null;
			if (act_cntl.pcs == 1)
				converter = I18NConverters.getConvertCToX(act_cntl.getCommunicationCodepage());
			else
				converter = I18NConverters.getConvertCToX(act_cntl.getCodepage());

			scratch_buffer = converter.Convert(buffer);
		}
		ab_rfcscrput(act_cntl, rfcid, scratch_buffer, null == scratch_buffer ? 0 : scratch_buffer.length);

		return;
	}

	private static final SecureRandom random = new SecureRandom();

	/**
	 * ab_rfcscrput - Write a scrambled data record out to the client/server
	 * 
	 * @param rfcid
	 *            Data description container id
	 * @param buffer
	 *            Data to be transferred
	 * @param length
	 *            length of Data to be transferred
	 * @description
	 *              The scrambled data packet consists of:
	 *              RFC_PRO_HEADER_RID begins the packet
	 *              4-Byte random key
	 *              length + key (random) scrambled
	 *              RFC_PRO_END ends the packet
	 *              RFC_PRO_HEADER_LENG the length of the packet
	 * @example ---------------------------------------------------------------------------
	 *          | RFC_PRO_HEADER_RID | RFC_PRO_HEADER_LENG | key | data | RFC_PRO_END |
	 *          --------------------------------------------------------------------------
	 */
	static void ab_rfcscrput(RfcIoOpenCntl act_cntl, int rfcid, byte[] buffer, int length) throws RfcIoException {
		byte[] rid = null;
		byte[] rleng = null;
		long key = ~0 & random.nextInt();
		byte[] local_buffer = new byte[1024];
		byte[] key_buff = new byte[4];

		rid = set_RFCPRO_ID(rfcid); // get ID and length or the structure
		rleng = set_RFCPRO_LENG(length + 4);
		act_cntl.ab_rfcwrite(rid, rid.length, 0); // write it to the buffer
		act_cntl.ab_rfcwrite(rleng, rleng.length, 0);

		key ^= key << 14; // make it more random
		System.arraycopy(buffer, 0, local_buffer, 0, length);
		RfcUtilities.ab_scramble(local_buffer, length, key); // scramble the buffer

		// write key
		key_buff[0] = (byte)(key >>> 24);
		key_buff[1] = (byte)(key >>> 16);
		key_buff[2] = (byte)(key >>> 8);
		key_buff[3] = (byte)key;
		act_cntl.ab_rfcwrite(key_buff, key_buff.length, 0);

		act_cntl.ab_rfcwrite(local_buffer, length, 0); // write data
		act_cntl.ab_rfcwrite(rid, rid.length, 0); // write end of data structure
	}

	/**
	 * put_request_time - Write a double into the connection
	 * 
	 * @comment Write a double into the connection. This method should get the time for the
	 *          request
	 *          that was send to the server.
	 */
	static void put_request_time(RfcIoOpenCntl act_cntl) throws RfcIoException {
		byte[] requestTime = RfcUtilities.longAsByteArray(Double.doubleToLongBits(1000L * (System.currentTimeMillis() - act_cntl.time_for_request)));
		act_cntl.time_for_request = 0; // Set time for request to zero
		ab_rfcput(act_cntl, 1639, requestTime, requestTime.length, 0);
	}

	/**
	 * ab_rfcend - Command the client/server to free buffers and exit
	 * 
	 * @description
	 *              The client/server is commanded to free buffers and exit.
	 * @example 2 bytes No Description
	 *          --------------------------------------------------------- |REq ID|
	 *          ---------------------------------------------------------
	 */
	static void ab_rfcend(RfcIoOpenCntl act_cntl) throws RfcIoException {
		ab_rfcput(act_cntl, 65535);
		act_cntl.ab_rfcflush();
	}

	/**
	 * set_RFCPRO_ID - Convert number to 2 byte and set it.
	 */
	private static byte[] set_RFCPRO_ID(int rfcid) {
		return RfcUtilities.shortAsByteArray(rfcid);
	}

	/**
	 * set_RFCPRO_LENG - Convert long data length to 2 bytes and set it.
	 */
	private static byte[] set_RFCPRO_LENG(int length) {
		return RfcUtilities.shortAsByteArray(length);
	}

	/**
	 * set_RFCPRO_LENG32 - Convert long data length to 4 bytes and set it.
	 */
	private static byte[] set_RFCPRO_LENG32(int length) {
		return RfcUtilities.intAsByteArray(length);
	}
}
