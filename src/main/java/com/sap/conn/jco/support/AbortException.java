package com.sap.conn.jco.support;

/**
 * Thrown to abort an interactive test run, e.g. when the user declines to go on.
 */
public class AbortException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbortException() {
		super();
	}
}
