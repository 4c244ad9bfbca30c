package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * ABAP definition ARFCSDATA - tRFC status data <br/>
 * Constructor: <br/>
 * @see ARFCSDATA#ARFCSDATA(RfcIoOpenCntl, String)
 */
public final class ARFCSDATA extends TableParameter {

	/**
	 * Shared by every instance: fields are added once in the static block and then locked, so
	 * every table made from it has the same layout.
	 */
	private static JCoRecordMetaData m_metadata = JCo.createRecordMetaData("ARFCSDATA");
	static {
		// Type = 0x00 (CHAR)
		// Length = 8, Offset = 0, buffer-length = 16
		// ext-Length = 0
		m_metadata.add("ARFCIPID", 0x00, 8, 0, 16, 0, 0, null, null, null);
		// Type = 0x00 (CHAR)
		// Length = 4, Offset = 8, buffer-length = 8
		// ext-Length = 0
		m_metadata.add("ARFCPID", 0x00, 4, 8, 8, 16, 0, null, null, null);
		// Type = 0x00 (CHAR)
		// Length = 8, Offset = 12, buffer-length = 16
		// ext-Length = 0
		m_metadata.add("ARFCTIME", 0x00, 8, 12, 16, 24, 0, null, null, null);
		// Type = 0x00 (CHAR)
		// Length = 4, Offset = 20, buffer-length = 8
		// ext-Length = 0
		m_metadata.add("ARFCTIDCNT", 0x00, 4, 20, 8, 40, 0, null, null, null);
		// Type = 0x00 (CHAR)
		// Length = 32, Offset = 24, buffer-length = 64
		// ext-Length = 0
		m_metadata.add("ARFCDEST", 0x00, 32, 24, 64, 48, 0, null, null, null);
		// Type = 0x06 (NUM)
		// Length = 8, Offset = 56, buffer-length = 16
		// ext-Length = 0
		m_metadata.add("ARFCLUWCNT", 0x06, 8, 56, 16, 112, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 4, Offset = 64, buffer-length = 4
		// ext-Length = 0
		m_metadata.add("ARFCBLCNT", 0x04, 4, 64, 4, 128, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 68, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA01", 0x04, 255, 68, 255, 132, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 323, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA02", 0x04, 255, 323, 255, 387, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 578, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA03", 0x04, 255, 578, 255, 642, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 833, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA04", 0x04, 255, 833, 255, 897, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 1088, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA05", 0x04, 255, 1088, 255, 1152, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 1343, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA06", 0x04, 255, 1343, 255, 1407, 0, null, null, null);
		// Type = 0x04 (BYTE)
		// Length = 255, Offset = 1598, buffer-length = 255
		// ext-Length = 0
		m_metadata.add("ARFCDATA07", 0x04, 255, 1598, 255, 1662, 0, null, null, null);
		// 0x073d = 1853 is the last field's offset 1598 plus its length 255. The second value is
		// the record length in the unicode layout.
		m_metadata.setRecordLength(0x073d, 0x077e);
		// Locked after all add calls; adding fields after this point would change the layout of
		// tables that already exist.
		m_metadata.lock();
	}

	/**
	 * Instantiates an <code>ARFCSDATA</code> table parameter.
	 * 
	 * @param act_cntl
	 *            The IO Control
	 * @param name
	 *            The table parameter name.
	 */
	public ARFCSDATA(RfcIoOpenCntl act_cntl, String name) {
		// Each instance gets its own table built from the shared metadata, with a converter bound
		// to the given IO control.
		super(JCo.createTable(m_metadata), name);
		setConverter(new Converter(act_cntl));
	}

}
