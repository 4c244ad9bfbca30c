package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

/**
 * Thrown by a SessionReferenceProvider that cannot create, passivate, restore or destroy a session.
 */
public class SessionException extends JCoRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The session operation that failed.
	 */
	public enum Type {
		CREATE_SESSION,
		PASSIVATE_SESSION,
		RESTORE_SESSION,
		DESTROY_SESSION
	}

	public SessionException(Type type, String message) {
		super(getGroup(type), "JCO_ERROR_" + type.name(), message);
	}

	private static int getGroup(Type type) {
		switch (type) {
		case CREATE_SESSION:
			return JCoException.JCO_ERROR_CREATE_SESSION;
		case PASSIVATE_SESSION:
			return JCoException.JCO_ERROR_PASSIVATE_SESSION;
		case RESTORE_SESSION:
			return JCoException.JCO_ERROR_RESTORE_SESSION;
		default:
			return JCoException.JCO_ERROR_DESTROY_SESSION;
		}
	}
}
