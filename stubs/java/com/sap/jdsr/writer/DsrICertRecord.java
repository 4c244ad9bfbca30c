/*
 * Stand-in for the type that com.sap.jdsr.writer.DsrIRecordSet.getCertRecord() returns in the
 * outside library, written for this project (not the original library). Holds only the members
 * this project calls.
 */
package com.sap.jdsr.writer;

/**
 * The passport part of a statistics record set.
 */
public interface DsrICertRecord {

	/** Takes the passport from its network form; returns false if it cannot be read. */
	boolean setByNetPassport(byte[] netPassport);
}
