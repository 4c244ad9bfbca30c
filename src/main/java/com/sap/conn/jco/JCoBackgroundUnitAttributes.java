package com.sap.conn.jco;

/**
 * Attributes of a background unit.
 */
public interface JCoBackgroundUnitAttributes {

	public String getClient();

	public String getProgramName();

	public String getUserID();

	public String getTransactionCode();

	/** Returns the time a received unit was sent. */
	public String getSendingTime();

	/** Returns the instance that sent a received unit. */
	public String getHostName();

	public boolean isCommitCheckOn();

	public boolean isKernelTraceOn();

	public boolean isUnitHistoryOn();

	public boolean isUnitLocked();

	public void setClient(String client);

	public void setCommitCheckOn(boolean commitCheck);

	public void setKernelTrace(boolean kernelTrace);

	public void setLock(boolean lock);

	public void setProgramName(String programName);

	public void setUnitHistory(boolean unitHistory);

	public void setUser(String user);

	public void setTransactionCode(String transactionCode);
}
