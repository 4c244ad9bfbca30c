/*
 * Immutable holder for a connection's role, allocation type, state, user and system ID, set once
 * in the constructor and read through getters.
 */
package com.sap.conn.jco.util;

/**
 * Holds information about a connection.
 */
public final class ConnectionInfo {

	/**
	 * Plain byte codes for callers; the constructor accepts any byte and checks none of them.
	 */
	public static final byte MANAGED = 1;
	public static final byte CLIENT = 2;
	public static final byte UNMANAGED = 3;

	public static final byte CLOSE_PENDING = 3;

	private byte connectionRole;
	private byte allocationType;
	private byte state;
	private String user;
	private String systemID;

	public ConnectionInfo(byte connectionRole, byte allocationType, byte state, String user, String systemID) {
		this.connectionRole = connectionRole;
		this.allocationType = allocationType;
		this.state = state;
		this.user = user;
		this.systemID = systemID;
	}

	public byte getAllocationType() {
		return allocationType;
	}

	public byte getConnectionRole() {
		return connectionRole;
	}

	public byte getState() {
		return state;
	}

	public String getSystemID() {
		return systemID;
	}

	public String getUser() {
		return user;
	}

}
