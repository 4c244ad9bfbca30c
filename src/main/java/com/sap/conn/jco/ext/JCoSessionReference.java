package com.sap.conn.jco.ext;

/**
 * Reference to the application session that a JCo context belongs to.
 */
public interface JCoSessionReference {

	/**
	 * @return the session ID
	 */
	public String getID();

	/**
	 * Called when a JCo context of this session is started.
	 */
	public void contextStarted();

	/**
	 * Called when a JCo context of this session is finished.
	 */
	public void contextFinished();
}
