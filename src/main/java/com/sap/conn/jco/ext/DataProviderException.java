package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

/**
 * Thrown by a data provider that cannot supply the requested data.
 */
public class DataProviderException extends JCoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Why the provider failed.
	 */
	public enum Reason {
		IO_ERROR,
		INVALID_CONFIGURATION,
		INTERNAL_ERROR
	}

	private Reason reason;

	public DataProviderException(Reason reason, String message, Throwable cause) {
		super(JCoException.JCO_ERROR_DATA_PROVIDER_ERROR, message, cause);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
