package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoAttributes;

/**
 * Information about the connection of a call, used to select the repository for it.
 *
 * @see JCoServer#getRepository(JCoServerContextInfo)
 */
public interface JCoServerContextInfo {

	/**
	 * Returns the attributes of the connection the call came in on.
	 *
	 * @return the connection attributes, or <code>null</code> if they cannot be read
	 */
	JCoAttributes getConnectionAttributes();
}
