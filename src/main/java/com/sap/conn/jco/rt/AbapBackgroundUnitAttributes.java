/*
 * Holds the attributes of a background unit as plain fields behind getters and setters. Every
 * setter first calls checkWriteAccess, so once lock() has been called the object is read-only and
 * any further set throws JCoRuntimeException 136 with key JCO_ERROR_ILLEGAL_STATE, while the
 * getters keep working. Locking is one-way, since no method sets readOnly back to false.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoRuntimeException;

public final class AbapBackgroundUnitAttributes implements JCoBackgroundUnitAttributes{
	
	private String client;
	private String userID;
	private String programName;
	private String transactionCode;
	private String sendingTime;
	private String hostName;
	private boolean commitCheckOn;
	private boolean kernelTraceOn;
	private boolean unitHistoryOn;
	private boolean lockOn;	
	/**
	 * Starts out writable; only lock() changes it, and only to true.
	 */
	private boolean readOnly = false;

	/**
	 * Call after the attribute values are filled in; afterwards every setter rejects changes, but
	 * the getters still return the stored values.
	 */
	public void lock(){
		readOnly = true;
	}

	/**
	 * Runs at the start of every setter, before the field is assigned, so a rejected call leaves
	 * the stored value unchanged.
	 */
	private void checkWriteAccess(){
		if(readOnly)
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "The function unit attributes have been set by the ABAP client and cannot be modified");
	}
	
	public String getClient(){
		return(client);
	}
	
	public String getProgramName(){
		return(programName);
	}
	 
	public String getUserID(){
		return(userID);
	}
	
	public boolean isCommitCheckOn(){
		return(commitCheckOn);
	}
	
	public boolean isKernelTraceOn(){
		return(kernelTraceOn);
	}
	
	public boolean isUnitHistoryOn(){
		return(unitHistoryOn);
	}
	
	public boolean isUnitLocked(){
		return(lockOn);
	}
	
	public void setClient(String client){
		checkWriteAccess();
		this.client=client;
	}
	
	public void setCommitCheckOn(boolean word){
		checkWriteAccess();
		commitCheckOn=word;
	}
	
	public void setKernelTrace(boolean word){
		checkWriteAccess();
		kernelTraceOn=word;
	}
	
	public void setLock(boolean word){
		checkWriteAccess();
		lockOn=word;
	}
	
	public void setProgramName(String name){
		checkWriteAccess();
		programName=name;
	}
	
	public void setUnitHistory(boolean word){
		checkWriteAccess();
		unitHistoryOn=word;
	}
	
	public void setUser(String id){
		checkWriteAccess();
		userID=id;
	}
	
	public void setTransactionCode(String code){
		checkWriteAccess();
		transactionCode=code;
	}
	
	public String getTransactionCode(){
		return transactionCode;
	}
	
	public void setSendingTime(String time){
		checkWriteAccess();
		sendingTime=time;
	}

	public String getSendingTime(){
		return sendingTime;
	}
	
	public void setHostName(String hName){
		checkWriteAccess();
		hostName=hName;
	}
	
	public String getHostName(){
		return hostName;
	}
}
