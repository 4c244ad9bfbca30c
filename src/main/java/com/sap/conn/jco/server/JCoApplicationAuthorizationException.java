package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;

/**
 * Thrown by a {@link JCoServerSecurityHandler} to deny a call; the runtime then refuses the call
 * with error group 120.
 */
public class JCoApplicationAuthorizationException extends JCoException {

	private static final long serialVersionUID = 1L;

	public JCoApplicationAuthorizationException(String msg) {
		super(120, "JCO_ERROR_EXTENSION", msg);
	}
}
