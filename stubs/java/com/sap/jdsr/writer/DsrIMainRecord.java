/*
 * Stand-in for the outside library interface com.sap.jdsr.writer.DsrIMainRecord, written for this
 * project (not the original library). Holds only the members this project calls.
 */
package com.sap.jdsr.writer;

/**
 * The main statistics record of a record set. Times are in milliseconds.
 */
public interface DsrIMainRecord {

	void setStartTime(long startTime);

	void setAction(String action);

	void setActionType(int actionType);

	void setRespTime(int respTime);

	void setCpuTime(int cpuTime);

	void setWaitTime(int waitTime);

	void setAddInfo(String addInfo);

	void setGenTime(int genTime);

	void setLoadTime(int loadTime);

	void setMaxMem(int maxMem);

	void setNetTime(int netTime);

	void setService(int service);

	void setTransId(String transId);

	/** Resets the record. */
	void clear();
}
