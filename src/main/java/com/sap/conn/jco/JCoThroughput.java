package com.sap.conn.jco;

/**
 * Collects call statistics for the destinations and servers it is set on.
 */
public interface JCoThroughput {
	/** Sets all counters to zero. */
	void reset();

	/** Returns the number of calls. */
	long getNumCalls();

	/** Returns the time spent marshalling parameters. */
	long getMarshallTime();

	/** Returns the time spent unmarshalling parameters. */
	long getUnmarshallTime();

	/** Returns the time spent in the middleware. */
	long getMiddlewareTime();

	/** Returns the time spent handling requests. */
	long getHandleRequestTime();

	/** Returns the time spent at the partner. */
	long getServerTime();

	/** Returns the total time of the calls. */
	long getTotalTime();

	/** Returns the number of bytes sent. */
	long getNumSentBytes();

	/** Returns the number of bytes received. */
	long getNumReceivedBytes();
}
