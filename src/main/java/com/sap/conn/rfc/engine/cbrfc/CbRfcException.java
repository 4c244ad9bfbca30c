/*
 * Unchecked error for CBRFC serialization failures, always carrying code 137 and key
 * JCO_ERROR_CBRFC_SERIALIZE, with an optional underlying cause.
 */
package com.sap.conn.rfc.engine.cbrfc;

import com.sap.conn.jco.JCoRuntimeException;

public final class CbRfcException extends JCoRuntimeException {
	
	private static final long serialVersionUID = 20050909002L;
	
	public CbRfcException(String message) {
		super(137, "JCO_ERROR_CBRFC_SERIALIZE", message);
	}

	public CbRfcException(String message, Throwable causedBy) {
		super(137, "JCO_ERROR_CBRFC_SERIALIZE", message, causedBy);
	}

}
