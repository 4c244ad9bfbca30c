package com.sap.conn.jco;

/**
 * An exception raised by an ABAP function module; the key is the name of the ABAP exception
 * (error group JCO_ERROR_ABAP_EXCEPTION).
 */
public class AbapException extends JCoException {

	static final long serialVersionUID = 20050909001L;

	public AbapException(String key, String message) {
		super(JCO_ERROR_ABAP_EXCEPTION, key, message);
	}

	public AbapException(String key, String messageClass, char messageType, String messageNumber, String[] messageParameters) {
		super(JCO_ERROR_ABAP_EXCEPTION, key, key, messageClass, messageType, messageNumber, messageParameters);
	}

	public AbapException(String key, String message, String messageClass, char messageType, String messageNumber, String[] messageParameters) {
		super(JCO_ERROR_ABAP_EXCEPTION, key, message, messageClass, messageType, messageNumber, messageParameters);
	}

}
