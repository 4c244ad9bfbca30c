/*
 * Checked exception for message server query failures, always carrying code 200 and key
 * JCO_ERROR_MESSAGE_SERVER_FAILURE.
 */
package com.sap.conn.jco.ms;

import com.sap.conn.jco.JCoException;

public class MessageServerQueryException extends JCoException {

	private static final long serialVersionUID = 1L;
	
	public MessageServerQueryException(String msg) {
		super(200, "JCO_ERROR_MESSAGE_SERVER_FAILURE", msg);
	}
}
