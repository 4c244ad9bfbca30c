/*
 * Processes one queued WebSocket connection per dispatch, choosing the step from the connection's
 * current event. CONNECT accepts the handshake, then requeues the connection as READ. READ runs
 * listen and turns any failure into an abort message; if there is no failure and the connection is
 * not closed, it re-arms the asynchronous read. PING checks whether the partner is reachable, then
 * either resumes reading or closes. The connection and the worker therefore alternate: the
 * connection's read handler queues work, and the worker re-arms the read.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

/**
 * Subclass of {@link AbstractServerWorker} that implements server-side WebSocket RFC calls.
 */
public class WebSocketServerWorker extends AbstractServerWorker
{
	protected WebSocketServerWorker(AbstractServer defaultServer) {
		super(defaultServer);
	}

	@Override
	protected final void dispatchRequest(final JCoFunction function) throws AbapException, AbapClassException
	{
		try
		{
			// Clearing the thread-local in finally stops the thread from keeping this worker after
			// a return or an exception.
			localWorker.set(this);
			super.dispatchRequest(function);
		}
		finally
		{
			localWorker.set(null);
		}
	}

	@Override
	protected final void dispatch() throws JCoException, RfcException
	{
		WebSocketServerConnection wsConn = (WebSocketServerConnection)conn;
		switch(wsConn.getCurrentEvent())
		{
			// Requeuing with READ lets a later worker run listen on the accepted connection.
			case CONNECT:
				handleConnectEvent(wsConn);
				wsConn.setCurrentEvent(WebSocketServerConnection.Event.READ);
				server.getRequestQueue().addRequest(wsConn);
				break;

			case READ:
				handleReadEvent(wsConn);
				break;

			case PING:
				handlePingEvent(wsConn);
				break;

			default:
				if(Trace.isOn(1, true))
					Trace.fireTrace(1, "[JCoAPI] " + "WebSocketServerWorker.dispatch(): unknown event type " + wsConn.getCurrentEvent() + ", no further handling in thread " + getThread().getName());
		}
	}

	private void handleConnectEvent(WebSocketServerConnection wsConn) throws JCoException, RfcException
	{
		if(Trace.isOn(16))
			Trace.fireTrace(16, "[JCoAPI] " + "WebSocketServerWorker.handleConnectEvent() in thread " + getThread().getName());

		try
		{
			// Any failure closes the connection before rethrowing; RfcException is not reported to
			// listeners, but other exceptions and errors are.
			wsConn.accept(wsConn.getWebSocketServerInfo());
		}
		catch(RfcException ex)
		{
			wsConn.close();
			throw ex;
		}
		catch(Exception ex)
		{
			fireServerExceptionOccurred(ex);
			wsConn.close();
			throw ex;
		}
		catch(Error err)
		{
			fireServerErrorOccurred(err);
			wsConn.close();
			throw err;
		}
	}

	private void handleReadEvent(final WebSocketServerConnection wsConn) throws JCoException
	{
		if(Trace.isOn(16))
			Trace.fireTrace(16, "[JCoAPI] " + "WebSocketServerWorker.handleReadEvent() in thread " + getThread().getName() + " on handle [" + (conn.rfcHandle != null ? (Object)Long.valueOf(conn.rfcHandle.hrfc) : "null") + ']');

		String lastErrorMsg = null;
		RfcRc rc = RfcRc.RFC_OK;
		try
		{
			rc = conn.listen(this);
		}
		catch(JCoException ex)
		{
			fireServerExceptionOccurred(ex);
			// Group 102 gets a communication-failure prefix, group 104 keeps the plain message,
			// and other groups are prefixed with the exception key.
			switch(ex.getGroup())
			{
				case 102:
					lastErrorMsg = "COMMUNICATION_FAILURE " + ex.getMessage();
					break;
				case 104:
					lastErrorMsg = ex.getMessage();
					break;
				default:
					lastErrorMsg = ex.getKey() + ": " + ex.getMessage();
					break;
			}
		}
		catch(Exception ex)
		{
			fireServerExceptionOccurred(ex);
			lastErrorMsg = ex.toString();
		}
		catch(Error err)
		{
			fireServerErrorOccurred(err);
			lastErrorMsg = err.toString();
		}
		finally
		{
			// Only a still-valid connection is handled. On error, bit 8 of the state is cleared
			// and the connection is aborted, and abort failures are only traced. Without error,
			// the read is re-armed unless listen returned RFC_CLOSED.
			if(conn.isValid())
			{
				if (lastErrorMsg != null)
				{
					setState((byte)(conn.state & ~8));
					try
					{
						abort(lastErrorMsg);
					}
					catch(Throwable t)
					{
						if(Trace.isOn(2, true))
							Trace.fireTrace(2, "[JCoAPI] " + "Error occurred while aborting server connection with error message \"" + lastErrorMsg + "\": " + t.toString());
					}
				}
				else if(rc != RfcRc.RFC_CLOSED)
					wsConn.waitForNextReadEvent();
			}
			
		}
	}

	private void handlePingEvent(final WebSocketServerConnection wsConn)
	{
		if(Trace.isOn(16))
			Trace.fireTrace(16, "[JCoAPI] " + "About to send WebSocket keep-alive ping/pong in thread " + getThread().getName() + " on handle [" + (conn.rfcHandle != null ? (Object)Long.valueOf(conn.rfcHandle.hrfc) : "null") + ']');

		// When reachable, the event returns to READ before the read is re-armed, so incoming data
		// is dispatched as a call rather than another ping.
		if(wsConn.isPartnerReachable())
		{
			if(Trace.isOn(16))
				Trace.fireTrace(16, "[JCoAPI] " + "Sent ping in thread " + getThread().getName() + " on handle [" + (conn.rfcHandle != null ? (Object)Long.valueOf(conn.rfcHandle.hrfc) : "null") + ']');

			wsConn.setCurrentEvent(WebSocketServerConnection.Event.READ);
			wsConn.waitForNextReadEvent();
		}
		else
		{
			if(Trace.isOn(2))
				Trace.fireTrace(2, "[JCoAPI] " + "WebSocket partner not reachable in thread " + getThread().getName() + " on handle [" + (conn.rfcHandle != null ? (Object)Long.valueOf(conn.rfcHandle.hrfc) : "null") + ']');
			wsConn.close();
		}
	}
}
