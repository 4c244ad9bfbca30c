package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;

/**
 * Thrown by a {@link JCoServerSecurityHandler} to deny the authentication of a caller; the runtime
 * then refuses the connection with error group 120.
 */
public class JCoApplicationAuthenticationException extends JCoException {

	private static final long serialVersionUID = 1L;

	public JCoApplicationAuthenticationException(String msg) {
		super(120, "JCO_ERROR_EXTENSION", msg);
	}
}
