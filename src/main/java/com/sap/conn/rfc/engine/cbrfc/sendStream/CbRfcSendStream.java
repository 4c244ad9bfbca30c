/*
 * Collects outgoing bytes in a 27994-byte buffer inherited from CbRfcAbstractOutputStream and
 * sends it as one packet through RfcPut.ab_rfcput whenever the base class calls flush. The
 * constructor fills a 14-byte header that only the first packet carries. Each later packet starts
 * with a single flag byte: 0x5e normally, or 0x24 with id 20481 instead of 20480 on the last
 * packet. countWrittenBytes sums the sent packet lengths, header and flag bytes included, until it
 * is reset.
 */
package com.sap.conn.rfc.engine.cbrfc.sendStream;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcAbstractOutputStream;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcSendStream extends CbRfcAbstractOutputStream
{
	// connection reference
	private final RfcIoOpenCntl act_cntl;
	private final Converter converter;
	private int countWrittenBytes;

	public CbRfcSendStream(RfcIoOpenCntl act_cntl, Converter converter)
	{
		this(act_cntl, converter, false);
	}
	
	public CbRfcSendStream(RfcIoOpenCntl act_cntl, Converter converter, boolean noCompression)
	{
		// buffer size; the first 14 bytes hold the header
		super(27994);
		this.act_cntl = act_cntl;
		this.converter = converter;
		this.countWrittenBytes = 0;
		
		setHeader( noCompression );
	}
	
	private void setHeader(boolean noCompression)
	{
		// Set flags=^
		buffer[0] = (byte)0x5e;

		// Protocol-Version: H
		buffer[1] = (byte)0x48;
		buffer[2] = (byte)3;
		buffer[3] = (byte)3;
		
		// unused SapRelease, SapRelease PL
		buffer[4] = (byte)1;
		
		// Uses the communication codepage when pcs is 1, otherwise the connection codepage.
		byte[] charset = convertCharsetToByte(
			(act_cntl.pcs == 1) ? act_cntl.getCommunicationCodepage() : act_cntl.getCodepage());
		buffer[5] = charset[0];
		buffer[6] = charset[1];
		
		// rfc client version
		buffer[7] = (byte)0xF0;
		
		// 8,9 expansion
		buffer[8] = 0;
		buffer[9] = 0;
		
		byte[] serialFormat = RfcUtilities.shortAsByteArray(
			act_cntl.serializationFormatWrite); 
		buffer[10] = serialFormat[0];
		buffer[11] = serialFormat[1];
	
		// 12 expansion
		buffer[12] = 0;
	
		// no-compression flag
		if (noCompression) buffer[13] = (byte)1;
		else buffer[13] = (byte)0;
		
		position = 14;
	}
	
	private byte[] convertCharsetToByte(String charset)
	{
		byte[] charsetData = converter.decodeString(charset);
		int length = charsetData.length;
		byte[] tmpCharset = new byte[2];
		// Takes four digit characters spread evenly over the decoded bytes and packs them as
		// nibbles. For 4 bytes it reads indices 0 to 3, for 8 bytes indices 1, 3, 5 and 7, so the
		// digits 1, 2, 3, 4 give 0x12 and 0x34.
		tmpCharset[0] = (byte) (((charsetData[length/8 + 0*length/4] - '0') << 4) | (charsetData[length/8 + 1*length/4] - '0'));
		tmpCharset[1] = (byte) (((charsetData[length/8 + 2*length/4] - '0') << 4) | (charsetData[length/8 + 3*length/4] - '0'));
		
		return tmpCharset;
	}

	@Override
	protected void flush(boolean isLastPacket) throws RfcIoException
	{		
		int rfcid = 20480;
		
		if (isLastPacket) {
			buffer[0] = (byte)0x24;
			rfcid = 20481;
		}
		
		RfcPut.ab_rfcput(act_cntl, rfcid, buffer, position, 0);
		countWrittenBytes += position;
		
		// reset
		buffer[0] = (byte)0x5e;
		position = 1;
	}
	
	public int getCount()
	{
		return this.countWrittenBytes;
	}
	
	public void resetNumWrittenByteCounter()
	{
		this.countWrittenBytes = 0;
	}
}
