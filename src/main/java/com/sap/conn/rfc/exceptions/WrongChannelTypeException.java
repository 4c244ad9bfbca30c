/*
 * Checked exception for an unexpected channel type, with the rejected number placed in its
 * message.
 */
package com.sap.conn.rfc.exceptions;

public final class WrongChannelTypeException extends Exception {

	private static final long serialVersionUID = 310720220812L;

	public WrongChannelTypeException(int channelType) {
		super("Wrong Channel type: " + channelType);
	}

}
