package com.sap.conn.jco.util;

/**
 * A sink for trace messages besides the trace listeners, e.g. a logging framework. Register it with
 * Trace.addTraceWriter. Its trace level is polled, so a change of the logger's level takes effect at
 * once.
 */
public interface JCoTraceWriter {

	/**
	 * Writes one trace message of the given trace type (a bit of the trace mask, 0 for critical).
	 */
	void trace(int traceType, String message);

	/**
	 * Returns the bit mask of the trace types this writer currently wants.
	 */
	int getTraceLevel();
}
