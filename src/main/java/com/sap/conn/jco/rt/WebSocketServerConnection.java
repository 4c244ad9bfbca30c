/*
 * Runs one server-side WebSocket RFC connection as a small event loop driven by the server's
 * request queue. The connection is built from an accepted socket channel and holds an event
 * (CONNECT, READ or PING) that a worker reads to decide what to do next. waitForNextReadEvent
 * starts an asynchronous read. When data arrives, the connection is put back on the request queue.
 * A first timeout switches to PING and requeues the connection, while a timeout during a pending
 * pong, end of stream or any other failure closes it. dispatchProtocolFunction handles three
 * function names here and passes all others to the superclass.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.exceptions.RfcException;

import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Subclass of {@link AbstractServerConnection} that implements server-side WebSocket RFC connections.
 */
final class WebSocketServerConnection extends AbstractServerConnection
{
	/**
	 * Tells the next worker run which step to perform: accept the handshake, listen for a call, or
	 * send a keep-alive ping.
	 */
	enum Event { CONNECT, READ, PING }

	/**
	 * The CONNECT default is always overwritten by the constructor argument.
	 */
	private Event currentEvent = Event.CONNECT;
	private RfcWebSocketAcceptInfo webSocketServerInfo;
	private CompletionHandler<Integer, Object> nextReadEventHandler;

	WebSocketServerConnection(ServerInternal server, final AsynchronousSocketChannel clientChannel, final Event newEvent)
	{
		super(server);
		// The accept info wraps the client channel and takes the server's properties; the worker
		// later passes it to accept.
		webSocketServerInfo = new RfcWebSocketAcceptInfo(clientChannel);
		webSocketServerInfo.setProperties(server.getProperties());
		currentEvent = newEvent;
	}

	protected void startReadingHandshake()
	{
		webSocketServerInfo.startReadingHandshake();
	}

	protected Event getCurrentEvent()
	{
		return currentEvent;
	}

	protected void setCurrentEvent(final Event event)
	{
		currentEvent = event;
	}

	protected RfcWebSocketAcceptInfo getWebSocketServerInfo()
	{
		return webSocketServerInfo;
	}

	protected void waitForNextReadEvent()
	{
		// Each call builds a fresh handler and replaces the stored one, so only the latest armed
		// read is referenced here.
		nextReadEventHandler = new CompletionHandler<Integer, Object>() {
			@Override
			public void failed(Throwable exc, Object attachment)
			{
				// A timeout is not treated as a failure at first, because it may only mean the
				// partner is idle.
				if(exc instanceof TimeoutException)
				{
					handleTimeout(exc);
					return;
				}

				// A channel closed asynchronously is only traced; other Errors and Exceptions go
				// to the server's listeners, and every non-timeout failure ends in close.
				if((exc instanceof ExecutionException) && (exc.getCause() instanceof AsynchronousCloseException))
				{
					if(Trace.isOn(8))
						Trace.fireTrace(8, "[JCoAPI] Connections for server " + getServer().getServerName() + " with " + exc.getCause() + " on " + getConnectionId() + " closed");
				}
				else if(exc instanceof Error)
					getServer().fireServerErrorOccurred(null, WebSocketServerConnection.this, (Error)exc);
				else if(exc instanceof Exception)
					getServer().fireServerExceptionOccurred(null, WebSocketServerConnection.this, (Exception)exc);

				if(Trace.isOn(2))
					Trace.fireTrace(2, "[JCoAPI] Read of next event failed for server " + getServer().getServerName() + " with " + exc + " on " + getConnectionId());

				close();
			}

			private void handleTimeout(Throwable exc)
			{
				// A timeout while a pong is still awaited closes the connection; otherwise the
				// connection is requeued as PING so a worker thread handles the keep-alive.
				if(webSocketServerInfo.isWaitingForPong())
				{
					getServer().fireServerExceptionOccurred(null, WebSocketServerConnection.this, (Exception)exc);

					if(Trace.isOn(2))
						Trace.fireTrace(2, "[JCoAPI] Read of next event or pong failed due to timeout, closing now for server " + getServer().getServerName() + " on " + getConnectionId());

					close();
				}
				else
				{
					if(Trace.isOn(8))
						Trace.fireTrace(8, "[JCoAPI] Read of next event failed for server " + getServer().getServerName() + " with timeout, sending ping on " + getConnectionId());

					setCurrentEvent(Event.PING);
					getServer().getRequestQueue().addRequest(WebSocketServerConnection.this);
				}
			}

			@Override
			public void completed(Integer readBytes, Object attachment)
			{
				// A count of -1 is the channel's end-of-stream signal, so the partner has gone and
				// the connection is closed.
				if(readBytes == -1)
				{
					if(Trace.isOn(2))
						Trace.fireTrace(2, "[JCoAPI] Read of next event failed for server " + getServer().getServerName() + " with end of stream on " + getConnectionId());

					close();
				}
				else
				{
					if(Trace.isOn(8))
						Trace.fireTrace(8, "[JCoAPI] Received " + readBytes + " bytes on server " + getServer().getServerName() + " for new incoming call on " + getConnectionId());
					// The event is left unchanged here; callers set READ before arming this read,
					// so the worker will listen for the incoming call.
					getServer().getRequestQueue().addRequest(WebSocketServerConnection.this);
				}
			}
		};
		webSocketServerInfo.getInputStream().startReadingAsync(nextReadEventHandler, null);
	}

	protected void close()
	{
		int currentState = getState();
		// Disconnects only when bit 2 is set and bit 4 is clear. For example, state 2 proceeds and
		// becomes 3, while states 6 and 0 return at once.
		if((currentState & 4) != 0 || (currentState & 2) == 0)
			return;

		setState((byte)(currentState | 1));
		try
		{
			if(Trace.isOn(16))
				Trace.fireTrace(16, "[JCoAPI] Disconnecting connection of " + getServer().getServerName() + (getConnectionId() != null ? " with ID " + getConnectionId() : ""));
			// Failures are reported to listeners and traced but not rethrown, so a close from the
			// read handler or the worker does not raise.
			disconnect();
		}
		catch(Exception ex)
		{
			getServer().fireServerExceptionOccurred(null, WebSocketServerConnection.this, ex);
			if(Trace.isOn(8))
				Trace.fireTrace(8, "[JCoAPI] Disconnecting connection of " + getServer().getServerName() + (getConnectionId() != null ? " with ID " + getConnectionId() : "") + " failed with " + ex.getMessage());
		}
	}

	@Override
	protected boolean isValidForDisconnect()
	{
		// Always allows disconnecting, whatever the current state.
		return true;
	}

	@Override
	protected void setDefaultSessionState(final String currentSessionID)
	{
		// Only the first call, made while no session id is set, sets the session state and marks
		// the connection authenticated; later calls keep the existing session.
		if(sessionId == null)
		{
			setSessionState(true, currentSessionID);
			authenticated = true;
		}
	}

	@Override
	protected boolean dispatchProtocolFunction(final AbstractServerWorker serverWorker) throws RfcException, JCoException
	{
		// Returning true marks the call as fully handled here; any other function name is left to
		// the superclass.
		switch (rfcHandle.functionName)
		{

		case "RFCPING":
			if (Trace.isOn(16))
			{
				Trace.fireTrace(16, "[JCoRFC] Listen before handleRfcPing(" + this.getConnectionHandle() + '/' + this.getConversationID() + ')');
			}
			this.handleRfcPing(serverWorker);
			if (Trace.isOn(16))
			{
				Trace.fireTrace(16, "[JCoRFC] Listen after handleRfcPing(" + this.getConnectionHandle() + '/' + this.getConversationID() + ')');
			}
			return true;

		case "SYSTEM_RESET_RFC_SERVER":
			if (Trace.isOn(16))
			{
				Trace.fireTrace(16, "[JCoRFC] Listen before handleSystemResetRfcServer(" + this.getConnectionHandle() + '/' + this.getConversationID() + ')');
			}
			this.handleSystemResetRfcServer(serverWorker);
			if (Trace.isOn(16))
			{
				Trace.fireTrace(16, "[JCoRFC] Listen after handleSystemResetRfcServer(" + this.getConnectionHandle() + '/' + this.getConversationID() + ')');
			}
			return true;

		case "SUSR_CHECK_LOGON_DATA":
			if (Trace.isOn(16))
			{
				Trace.fireTrace(16, "[JCoRFC] Listen before handleSUsrCheckLogonData(" + this.getConnectionHandle() + '/' + this.getConversationID() + ')');
			}
			this.handleSUsrCheckLogonData(serverWorker);
			if (Trace.isOn(16))
			{
				Trace.fireTrace(16, "[JCoRFC] Listen after handleSUsrCheckLogonData(" + this.getConnectionHandle() + '/' + this.getConversationID() + ')');
			}
			return true;

		default:
			return super.dispatchProtocolFunction(serverWorker);
		}
	}

	private void handleRfcPing(final AbstractServerWorker serverWorker) throws RfcException
	{
		// Reads the call's data, drops the session id and sets send_logged_on_user before sending
		// an empty reply.
		rfcHandle.RfcGetData(null, null, null, null, serverWorker);
		sessionId = null;
		rfcHandle.send_logged_on_user = true;
		rfcHandle.RfcSendData(null, null, null);
	}

	private void handleSystemResetRfcServer(final AbstractServerWorker serverWorker) throws RfcException
	{
		rfcHandle.RfcGetData(null, null, null, null, serverWorker);
		// Same as the ping handling but without setting send_logged_on_user, so only the session
		// id is reset.
		sessionId = null;
		rfcHandle.RfcSendData(null, null, null);
	}

	private void handleSUsrCheckLogonData(final AbstractServerWorker serverWorker) throws JCoException
	{
		// Always throws a JCoException with group 128, so the call fails instead of returning a
		// reply.
		String message = "'SUSR_CHECK_LOGON_DATA' is not supported by the external WebSocket RFC server";
		Trace.fireTraceCritical("[JCoRFC] " + message);
		throw new JCoException(128, "JCO_ERROR_NOT_SUPPORTED", message);
	}
}
