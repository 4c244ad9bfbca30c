package com.sap.conn.jco;

/**
 * Unchecked exception of the connector: like JCoException it carries an error group (one of the
 * JCoException.JCO_ERROR_ constants) and a key.
 */
public class JCoRuntimeException extends RuntimeException {

	static final long serialVersionUID = 20050909001L;

	private int		group;
	private String	key;

	public JCoRuntimeException(int group, String key, String message) {
		this(group, key, message, null);
	}

	public JCoRuntimeException(int group, String message) {
		this(group, JCoException.getKeyForGroup(group), message, null);
	}

	public JCoRuntimeException(int group, String message, Throwable t) {
		this(group, JCoException.getKeyForGroup(group), message, t);
	}

	public JCoRuntimeException(int group, String key, String message, Throwable t) {
		super(message, t);
		this.group = group;
		this.key = key;
	}

	/** Returns the error group. */
	public final int getGroup() {
		return group;
	}

	/** Returns the error key. */
	public final String getKey() {
		return key;
	}

}
