package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * ABAP definition ARFCTID - TID of a transactional RFC call<br/>
 * Constructor: <br/>
 * @see ARFCTIDStructure#ARFCTIDStructure(RfcIoOpenCntl , String)
 *
 */
public final class ARFCTIDStructure extends FlatStructure
{
	public ARFCTIDStructure(RfcIoOpenCntl act_cntl, String strucName)
	{
		// Each instance gets a fresh structure with new metadata from create().
		super(create(), strucName);
		setConverter(new Converter(act_cntl));
	}

	private static DefaultStructure create() {
		// Metadata is built for four fields; the four add calls below must match that count.
		JCoRecordMetaData md = JCo.createRecordMetaData("ARFCTID", 4);
		// Type = 0x0 (CHAR)
		// Length = 8, Offset = 0, buffer-length = 16
		// ext-Length = 0
		md.add("ARFCIPID", 0x00, 8, 0, 16, 0, 0, null, null, null);
		// Type = 0x0 (CHAR)
		// Length = 4, Offset = 8, buffer-length = 8
		// ext-Length = 0
		md.add("ARFCPID", 0x00, 4, 8, 8, 16, 0, null, null, null);
		// Type = 0x0 (CHAR)
		// Length = 8, Offset = 12, buffer-length = 16
		// ext-Length = 0
		md.add("ARFCTIME", 0x00, 8, 12, 16, 24, 0, null, null, null);
		// Type = 0x0 (CHAR)
		// Length = 4, Offset = 20, buffer-length = 8
		// ext-Length = 0
		md.add("ARFCTIDCNT", 0x00, 4, 20, 8, 40, 0, null, null, null);
		// 0x0018 = 24 chars (8+4+8+4); 0x0030 = 48 bytes in the unicode layout.
		md.setRecordLength(0x0018, 0x0030);
		md.lock();
		return (DefaultStructure) JCo.createStructure(md);
	}
	
	/**
	 * A transaction ID consists of 4 components:
	 * <ul>
	 * <li>ARFCIPID (8 char)</li>
	 * <li>ARFCPID (4 char)</li>
	 * <li>ARFCTIME (8 char)</li>
	 * <li>ARFCTIDCNT (4 char)</li>
	 * </ul>
	 * @param tid The 24 character transaction ID.
	 */
	public void setChars(final String tid)
	{
		// The tid must be at least 24 characters long, or the split throws
		// StringIndexOutOfBoundsException; characters after position 24 are dropped.
		DefaultStructure struct = getStructure();
		String[] fields = splitARFCFieldsFromTID(tid);
		struct.encodeCHAR(fields[0], 0);
		// Each field is marked as initialized right after it is encoded, so all four count as set.
		struct.setInitialized(0);
		struct.encodeCHAR(fields[1], 1);
		struct.setInitialized(1);
		struct.encodeCHAR(fields[2], 2);
		struct.setInitialized(2);
		struct.encodeCHAR(fields[3], 3);
		struct.setInitialized(3);
	}
	
	/**
	 * Splits a TID at fixed positions 0-8, 8-12, 12-20 and 20-24. A null argument throws
	 * NullPointerException.
	 */
	public static final String[] splitARFCFieldsFromTID(final String arfctid)
	{
		return new String[] {
				arfctid.substring(0, 8 ),
				arfctid.substring(8, 12),
				arfctid.substring(12, 20),
				arfctid.substring(20, 24),
		};
	}
	
	@Override
	public String toString()
	{
		DefaultStructure struct = getStructure();
		// The four fields are joined in the order ARFCIPID, ARFCPID, ARFCTIME, ARFCTIDCNT, the
		// same order setChars uses.
		String ret = struct.decodeCHAR(0);
		ret += struct.decodeCHAR(1);
		ret += struct.decodeCHAR(2);
		ret += struct.decodeCHAR(3);
		return ret;
	}
	
	public int getLength()
	{
		// Measures the decoded string, so the result depends on what decodeCHAR returns and may
		// not be 24.
		return toString().length();
	}
}
