/*
 * Stand-in for the outside library interface com.sap.util.monitor.jarm.IMonitor, written for this
 * project (not the original library). Holds only the members this project calls.
 */
package com.sap.util.monitor.jarm;

/**
 * Performance monitor of one request and its components.
 */
public interface IMonitor {

	void setUser(String user);

	void startComponent(String component);

	void compAction(String component, String action);

	void endComponent(String component);

	/** Ends a component that moved <code>size</code> bytes. */
	void endComponent(String component, int size);

	void endRequest(String request);

	/** Ends a request that moved <code>size</code> bytes. */
	void endRequest(String request, int size);
}
