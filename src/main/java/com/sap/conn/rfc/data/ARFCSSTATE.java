package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * ABAP definition ARFCSSTATE - tRFC status table
 * <br/>
 * Constructor: <br/>
 * @see ARFCSSTATE#ARFCSSTATE(RfcIoOpenCntl, String)
 */
public final class ARFCSSTATE extends TableParameter {

		/**
		 * Built once for all instances and locked before first use, so every ARFCSSTATE table has
		 * the same layout.
		 */
		private static JCoRecordMetaData m_metadata = JCo.createRecordMetaData("ARFCSSTATE");
		static {
			// Type = 0x0 (CHAR)
			// Length = 8, Offset = 0, buffer-length = 16
			// ext-Length = 0
			m_metadata.add("ARFCIPID", 0x00, 8, 0, 16, 0, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 4, Offset = 8, buffer-length = 8
			// ext-Length = 0
			m_metadata.add("ARFCPID", 0x00, 4, 8, 8, 16, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 8, Offset = 12, buffer-length = 16
			// ext-Length = 0
			m_metadata.add("ARFCTIME", 0x00, 8, 12, 16, 24, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 4, Offset = 20, buffer-length = 8
			// ext-Length = 0
			m_metadata.add("ARFCTIDCNT", 0x00, 4, 20, 8, 40, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 32, Offset = 24, buffer-length = 64
			// ext-Length = 0
			m_metadata.add("ARFCDEST", 0x00, 32, 24, 64, 48, 0, null, null, null);
			// Type = 0x6 (NUM)
			// Length = 8, Offset = 56, buffer-length = 16
			// ext-Length = 0
			m_metadata.add("ARFCLUWCNT", 0x06, 8, 56, 16, 112, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 8, Offset = 64, buffer-length = 16
			// ext-Length = 0
			m_metadata.add("ARFCSTATE", 0x00, 8, 64, 16, 128, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 30, Offset = 72, buffer-length = 60
			// ext-Length = 0
			m_metadata.add("ARFCFNAM", 0x00, 30, 72, 60, 144, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 1, Offset = 102, buffer-length = 2
			// ext-Length = 0
			m_metadata.add("ARFCRETURN", 0x00, 1, 102, 2, 204, 0, null, null, null);
			// Type = 0x3 (TIME)
			// Length = 6, Offset = 103, buffer-length = 12
			// ext-Length = 0
			m_metadata.add("ARFCUZEIT", 0x03, 6, 103, 12, 206, 0, null, null, null);
			// Type = 0x1 (DATE)
			// Length = 8, Offset = 109, buffer-length = 16
			// ext-Length = 0
			m_metadata.add("ARFCDATUM", 0x01, 8, 109, 16, 218, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 12, Offset = 117, buffer-length = 24
			// ext-Length = 0
			m_metadata.add("ARFCUSER", 0x00, 12, 117, 24, 234, 0, null, null, null);
			// Type = 0x6 (NUM)
			// Length = 4, Offset = 129, buffer-length = 8
			// ext-Length = 0
			m_metadata.add("ARFCRETRYS", 0x06, 4, 129, 8, 258, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 20, Offset = 133, buffer-length = 40
			// ext-Length = 0
			m_metadata.add("ARFCTCODE", 0x00, 20, 133, 40, 266, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 8, Offset = 153, buffer-length = 16
			// ext-Length = 0
			m_metadata.add("ARFCRHOST", 0x00, 8, 153, 16, 306, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 50, Offset = 161, buffer-length = 100
			// ext-Length = 0
			m_metadata.add("ARFCMSG", 0x00, 50, 161, 100, 322, 0, null, null, null);
			// Type = 0x0 (CHAR)
			// Length = 255, Offset = 211, buffer-length = 510
			// ext-Length = 0
			m_metadata.add("ARFCRESERV", 0x00, 255, 211, 510, 422, 0, null, null, null);
			// Type = 0x4 (BYTE)
			// Length = 40, Offset = 466, buffer-length = 40
			// ext-Length = 0
			m_metadata.add("HASH", 0x04, 40, 466, 40, 932, 0, null, null, null);
			// 0x01fa = 506 = HASH offset 466 + 40, and 0x03cc = 972 = unicode offset 932 + 40.
			// Both values must change if a field is added or resized.
			m_metadata.setRecordLength(0x01fa, 0x03cc);
			m_metadata.lock();
		}

		/**
		 * Instantiates an <code>ARFCSSTATE</code> table parameter.
		 * 
		 * @param act_cntl The IO Control
		 * @param name The table parameter name.
		 */
		public ARFCSSTATE(RfcIoOpenCntl act_cntl, String name)
		{
			// A new table comes from the shared metadata; the converter is tied to this IO
			// control.
			super (JCo.createTable(m_metadata), name);
			setConverter(new Converter(act_cntl));
		}

}
