package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestination;

/**
 * Plug-in interface for changing an expired or initial password at logon.
 */
public interface PasswordChangeHandler {

	/**
	 * Asks for the current and the new password.
	 *
	 * @param destination the destination whose logon needs a new password
	 * @param exception the failure of the previous change attempt, or null
	 * @return the current and the new password, or null to give up
	 */
	public String[] promptPassword(JCoDestination destination, Exception exception);

	/**
	 * Called after the password has been changed.
	 *
	 * @param destination the destination
	 * @param oldPassword the previous password
	 * @param newPassword the new password
	 */
	public void passwordChanged(JCoDestination destination, String oldPassword, String newPassword);
}
