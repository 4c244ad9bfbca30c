/*
 * Stand-in for the outside library interface com.sap.jdsr.writer.DsrIRecordSet, written for this
 * project (not the original library). Holds only the members this project calls.
 */
package com.sap.jdsr.writer;

/**
 * A set of statistics records written for one call.
 */
public interface DsrIRecordSet {

	/** Returns the passport part. */
	DsrICertRecord getCertRecord();

	/** Returns the main record. */
	DsrIMainRecord getMainRecord();

	/** Writes the record set; returns false if it was not written. */
	boolean write();

	/** Resets the record set. */
	void clear();
}
