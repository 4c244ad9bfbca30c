/*
 * Serves RFC_DOCU: it reads an empty request and replies with one DOCU table that describes every
 * function from RfcGetName.getSystemFunctions. Each entry is a name row, a blank row, the
 * function's documentation lines indented by two spaces, and then two more rows. Only column 0 of
 * each row is written.
 */
package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.DocuTable;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

public final class RfcDocu implements IRfcFunction {

	private static final String name = "RFC_DOCU";

	public RfcDocu() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void execute(RfcIoOpenCntl act_cntl) throws RfcException {
		act_cntl.RfcGetData(null, null, null, null, null);
		IRfcTable[] tables = new IRfcTable[1];
		DocuTable docu = new DocuTable(act_cntl,"DOCU");
		tables[0] = docu;
		DefaultTable docuTable = docu.getTable();

		IRfcFunction[] systemFunctions = RfcGetName.getSystemFunctions(act_cntl);

		docuTable.ensureBufferCapacity(systemFunctions.length*10); // reserve about 10 rows per function
		for (int i = 0; i < systemFunctions.length; i++) {
			// Each setValue(0, ...) comes right after appendRow and fills the row just added. For
			// example, a function with 3 documentation lines takes 1 + 1 + 3 + 2 = 7 rows, while
			// one whose documentation is null takes only 2.
			docuTable.appendRow();
			docuTable.setValue(0, systemFunctions[i].getName());
			docuTable.appendRow();
			docuTable.setValue(0, "");
			String[] functionDocumentation = systemFunctions[i].getDocumentation();
			if (functionDocumentation != null) {
				for (int j = 0; j < functionDocumentation.length; j++) {
					docuTable.appendRow();
					docuTable.setValue(0,new StringBuilder(functionDocumentation[j].length()+2).append("  ").append(functionDocumentation[j]).toString());
				}
				// These two rows get no value and separate one entry from the next. They are
				// skipped when the documentation is null.
				docuTable.appendRow();
				docuTable.appendRow();
			}

		}
		// The table goes in the tables argument, the third one, with no exports.
		act_cntl.RfcSendData(null, null, tables);
		act_cntl.flushServerConnection();
	}

	private static final String[] documentation = { "Returns the list of implemented functions with their documentation.", "", "TABLES", "  DOCU           C(80)", "    contains documentation text." };

	@Override
	public String[] getDocumentation() {
		return documentation;
	}

}
