/*
 * Stand-in for the outside library class com.sap.util.monitor.jarm.TaskMonitor, written for this
 * project (not the original library). Its monitors record nothing.
 */
package com.sap.util.monitor.jarm;

/**
 * Hands out request monitors.
 */
public final class TaskMonitor {

	private TaskMonitor() {
	}

	/** Returns a monitor for a request of the user; the stand-in's monitor does nothing. */
	public static IMonitor getRequestMonitor(String user, String reqName) {
		return new IMonitor() {
			public void setUser(String user) { }
			public void startComponent(String component) { }
			public void compAction(String component, String action) { }
			public void endComponent(String component) { }
			public void endComponent(String component, int size) { }
			public void endRequest(String request) { }
			public void endRequest(String request, int size) { }
		};
	}
}
