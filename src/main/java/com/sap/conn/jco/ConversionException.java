package com.sap.conn.jco;

/**
 * Thrown when a field value cannot be converted to or from the requested Java type
 * (error group JCO_ERROR_CONVERSION).
 */
public class ConversionException extends JCoRuntimeException {

	static final long serialVersionUID = 20050909001L;

	public ConversionException(String message) {
		super(JCoException.JCO_ERROR_CONVERSION, message);
	}

	public ConversionException(String message, Throwable t) {
		super(JCoException.JCO_ERROR_CONVERSION, message, t);
	}

}
