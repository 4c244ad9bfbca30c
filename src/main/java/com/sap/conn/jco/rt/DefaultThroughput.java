/*
 * Holds call counts, elapsed-time totals and byte totals behind the JCoThroughput getters. In this
 * class the values change only through reset, which zeroes them all. clone copies them as one
 * snapshot under the object's lock, and toString lays them out as aligned, labelled lines with
 * times marked in milliseconds.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoThroughput;

final class DefaultThroughput implements JCoThroughput
{
    protected long num_calls;
    protected long time_marshall;
    protected long time_unmarshall;
    protected long time_middleware;
    protected long time_handle_request;
    protected long time_at_server;
    protected long time_total;
    protected long num_sent_bytes;
    protected long num_received_bytes;

    /**
     * Object.clone copies every long field as it stands; if cloning is refused, the method returns
     * null instead of throwing.
     */
    public synchronized Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(CloneNotSupportedException cnse)
        {
            return null;
        }
    }
    
    public final void reset()
    {
        num_calls = 0;
        time_marshall = 0;
        time_unmarshall = 0;
        time_middleware = 0;
        time_handle_request = 0;
        time_at_server = 0;
        time_total = 0;
        num_sent_bytes = 0;
        num_received_bytes = 0;
    }

    public final long getNumCalls()
    {
        return num_calls;
    }

    public final long getMarshallTime()
    {
        return time_marshall;
    }

    public final long getUnmarshallTime()
    {
        return time_unmarshall;
    }

    public final long getMiddlewareTime()
    {
        return time_middleware;
    }

    public final long getHandleRequestTime()
    {
        return time_handle_request;
    }

    public final long getServerTime()
    {
        return time_at_server;
    }

    public final long getTotalTime()
    {
        return time_total;
    }

    public final long getNumSentBytes()
    {
        return num_sent_bytes;
    }

    public final long getNumReceivedBytes()
    {
        return num_received_bytes;
    }
    
    /**
     * Lines are joined with JCoRuntime.CRLF, and no separator follows the last line; the capacity
     * of 488 only presizes the builder.
     */
    public String toString()
    {
        return new StringBuilder(488).append("Number of calls:                 ").append(num_calls).append(JCoRuntime.CRLF)
                   .append("Number of bytes sent:            ").append(num_sent_bytes).append(JCoRuntime.CRLF)
                   .append("Number of bytes received:        ").append(num_received_bytes).append(JCoRuntime.CRLF)
                   .append("Time for marshalling (ms):       ").append(time_marshall).append(JCoRuntime.CRLF)
                   .append("Time for unmarshalling (ms):     ").append(time_unmarshall).append(JCoRuntime.CRLF)
                   .append("Time for middleware calls (ms):  ").append(time_middleware).append(JCoRuntime.CRLF)
                   .append("Time for handling requests (ms): ").append(time_handle_request).append(JCoRuntime.CRLF)
                   .append("Time spent at server (ms):       ").append(time_at_server).append(JCoRuntime.CRLF)
                   .append("Total elapsed time (ms):         ").append(time_total).toString();
    }
}
