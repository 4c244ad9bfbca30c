package com.sap.conn.rfc.engine;

/**
 * State of the logon password as reported by the partner after a logon.
 */
public enum PasswordState {
	/** The password cannot be changed. */
	CHANGE_NOT_ALLOWED,
	/** The password cannot be changed today. */
	CHANGE_NOT_TODAY,
	/** The password need not be changed. */
	CHANGE_NOT_REQUIRED,
	/** The password is initial and has to be changed. */
	INITIAL,
	/** The password has expired and has to be changed. */
	EXPIRED,
	/** The password no longer meets the password rules and has to be changed. */
	RULES_ENFORCED
}
