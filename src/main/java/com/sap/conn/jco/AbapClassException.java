package com.sap.conn.jco;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An ABAP class exception: the exception object, an instance of the ABAP class className, and the
 * context in the remote system where it was raised (error group JCO_ERROR_ABAP_CLASS_EXCEPTION).
 */
public class AbapClassException extends JCoException {

	static final long serialVersionUID = 20050909001L;

	/** Whether and how ABAP class exceptions are passed on. */
	public static enum Mode {
		/** Class exceptions are not supported */
		OFF,
		/** Class exceptions are passed on with the full exception object */
		FULL,
		/** Class exceptions are passed on with the chain of previous exceptions */
		EXCEPTION_CHAIN
	}

	private String				className;
	private JCoAbapObject		exceptionObject;
	private JCoRemoteContext	remoteContext;

	public AbapClassException(String message, String className, JCoAbapObject exceptionObject, JCoRemoteContext remoteContext) {
		super(JCO_ERROR_ABAP_CLASS_EXCEPTION, className, message);
		this.className = className;
		this.exceptionObject = exceptionObject;
		this.remoteContext = remoteContext;
	}

	/** Returns the name of the ABAP exception class. */
	public String getClassName() {
		return className;
	}

	/** Returns the exception object. */
	public JCoAbapObject toAbapObject() {
		return exceptionObject;
	}

	/** Returns the context in the remote system where the exception was raised. */
	public JCoRemoteContext getRemoteContext() {
		return remoteContext;
	}

	// The call stack sent with the exception; a Java program has no ABAP call stack
	public String createCallStack() {
		return "";
	}

	// The exception info sent with the exception: "TIME_STAMP=yyyyMMddHHmmss"
	public String createExceptionInfo() {
		return "TIME_STAMP=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

}
