/*
 * Stand-in for the outside library interface com.sap.jdsr.writer.DsrIPassport, written for this
 * project (not the original library). Holds only the members this project calls.
 */
package com.sap.jdsr.writer;

/**
 * A distributed statistics passport that travels with a call.
 */
public interface DsrIPassport {

	/** Takes the passport from its network form; returns false if it cannot be read. */
	boolean setByNetPassport(byte[] netPassport);

	/** Returns the passport in network form. */
	byte[] getNetPassport();

	/** Returns whether the passport holds a network form. */
	boolean isValid();

	/** Returns the name of the component that created the passport. */
	String getCompName();

	/** Returns the transaction ID. */
	String getTransId();

	/** Returns the root context ID. */
	byte[] getRootContextIdBytes();

	/** Returns the connection ID. */
	byte[] getConnectionIdBytes();

	/** Sets the connection ID. */
	void setConnectionIdBytes(byte[] connectionId);

	/** Sets the number of calls made on the connection. */
	void setConnectionCounter(int counter);

	/** Resets the passport. */
	void clear();
}
