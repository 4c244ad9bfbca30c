package com.sap.conn.jco.rt;

import java.io.Serializable;

/**
 * Carries what a call learned about an ABAP class exception until the caller builds the
 * AbapClassException from it: the exception text, the class name, the exception object and
 * the remote context.
 */
public class AbapClassExceptionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;
	private String name;
	private DefaultAbapObject exceptionInstance;
	private DefaultRemoteContext remoteContext;

	/**
	 * Creates the info for an exception with the given text.
	 *
	 * @param message the exception text
	 */
	public AbapClassExceptionInfo(String message) {
		this.message = message;
	}

	/**
	 * Returns the exception text.
	 *
	 * @return the exception text
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the name of the exception class, or <code>null</code> if it was not sent.
	 *
	 * @return the class name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the exception class.
	 *
	 * @param name the class name
	 */
	public void setName(String name) {
		this.name = name;
	}

	DefaultAbapObject getExceptionInstance() {
		return exceptionInstance;
	}

	void setExceptionInstance(DefaultAbapObject exceptionInstance) {
		this.exceptionInstance = exceptionInstance;
	}

	/**
	 * Returns the remote context of the failed call.
	 *
	 * @return the remote context, or <code>null</code>
	 */
	public DefaultRemoteContext getRemoteContext() {
		return remoteContext;
	}

	/**
	 * Sets the remote context of the failed call.
	 *
	 * @param remoteContext the remote context
	 */
	public void setRemoteContext(DefaultRemoteContext remoteContext) {
		this.remoteContext = remoteContext;
	}
}
