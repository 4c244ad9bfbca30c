package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * Documentation table of RFC_DOCU: one text line of 80 characters per row.
 */
public final class DocuTable extends TableParameter {

		private static JCoRecordMetaData m_metadata = JCo.createRecordMetaData("DOCU");
		static {
			// Type = 0x0 (CHAR)
			// Length = 80, Offset = 0, buffer-length = 160
			m_metadata.add("LINE", 0x00, 80, 0, 160, 0, 0, null, null, null);
			m_metadata.setRecordLength(80, 160);
			m_metadata.lock();
		}

		/**
		 * Instantiates a <code>DocuTable</code> table parameter.
		 *
		 * @param act_cntl The IO Control
		 * @param name The table parameter name.
		 */
		public DocuTable(RfcIoOpenCntl act_cntl, String name)
		{
			super (JCo.createTable(m_metadata), name);
			setConverter(new Converter(act_cntl));
		}

}
