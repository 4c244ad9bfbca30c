/*
 * Runs a server worker thread that keeps taking connections from the server's request queue, marks
 * each one as being processed, hands it to the subclass's dispatch method, and then clears the
 * mark and tells the queue the request is done. The worker keeps the current connection in one
 * field, and the inner server context, callback handler and dispatchers all read it, so they only
 * mean something while a request is in progress. Function calls go through a dispatcher chosen at
 * construction from the type of the server's handler factory. Transaction and unit calls go to the
 * server's handlers, or to a fallback that rejects them, and security checks go to an optional
 * security handler. callStartedInternal and callFinishedInternal are paired around each call: they
 * keep the server's in-process count and the session reference provider up to date, while
 * setStateful and onSessionClose bind and release runtime session contexts.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.server.JCoApplicationAuthenticationException;
import com.sap.conn.jco.server.JCoApplicationAuthorizationException;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public abstract class AbstractServerWorker implements ServerWorkerInternal {
	// session manager
	private static final AbstractSessionManager sessionManager = AbstractServer.jcoRuntime.getSessionManager();
	// fallback handler
    private static DenyTxHandler denyTxHandler = new DenyTxHandler();
	/**
	 * Read by getThreadLocalServerWorker so that code running on a worker thread can reach its
	 * worker; this class only reads it.
	 */
	protected static final ThreadLocal<AbstractServerWorker> localWorker = new ThreadLocal<AbstractServerWorker>(); 
    /**
     * The inner instance reads this worker's current connection, so callbacks always go over
     * whichever connection the worker is serving.
     */
    private CallbackHandler callbackHandler = new CallbackHandlerImpl();
	/**
	 * The connection of the request being served, replaced on each pass of loop; it may be null
	 * after an empty queue poll or after destroy.
	 */
	protected AbstractServerConnection conn;
	protected AbstractServer server;
	private JCoServerSecurityHandler securityHandler;

	/**
	 * Starts as the deny handler and is replaced in the constructor only when the server returns a
	 * non-null TID handler.
	 */
	private JCoServerTIDHandler tidManager = denyTxHandler;
	protected JCoServerUnitIDHandler unitIDHandler = denyTxHandler;
	// handler for calls received on this connection
	private JCoServerCallHandlerFactory callHandlerFactory;
	// current server context
	protected ServerContext ctx = new ServerContext();
	// dispatcher of calls on this connection
    protected ServerCallDispatcher callDispatcher;
	// set when the worker should leave its loop
	private volatile boolean stopping = false;
	// my thread
	private volatile Thread workerThread = null;
	// Java session reference provider to use on this connection
    private volatile SessionReferenceProvider sessionRefProvider = null;

	/**
	 * Reads the server's security handler, call handler factory, TID handler and unit ID handler
	 * once, so later changes on the server do not reach this worker. A function handler factory
	 * gets a FunctionDispatcher and a request handler factory gets a RequestDispatcher.
	 */
	protected AbstractServerWorker(AbstractServer defaultServer) {
		this.server = defaultServer;
		this.securityHandler = this.server.getSecurityHandler();
		this.callHandlerFactory = this.server.getCallHandlerFactory();

		if(this.callHandlerFactory instanceof JCoServerFunctionHandlerFactory)
			this.callDispatcher = new FunctionDispatcher((JCoServerFunctionHandlerFactory)this.callHandlerFactory);
		else if(this.callHandlerFactory instanceof JCoServerRequestHandlerFactory)
			this.callDispatcher = new RequestDispatcher((JCoServerRequestHandlerFactory)this.callHandlerFactory);

		// A null TID or unit ID handler from the server leaves the deny handler in place, so
		// transactional requests fail with a clear error instead of a NullPointerException.
		JCoServerTIDHandler serverTIDHandler = this.server.getTIDHandler();

		if(serverTIDHandler != null)
			this.tidManager = serverTIDHandler;
        JCoServerUnitIDHandler serverUnitIDHandler = this.server.getUnitIDHandler();

		if(serverUnitIDHandler != null)
			this.unitIDHandler = serverUnitIDHandler;
	}

	static AbstractServerWorker getThreadLocalServerWorker() {
		return localWorker.get();
	}

	CallbackHandler getCallbackHandler() {
		return this.callbackHandler;
	}
	public AbstractServerConnection getConnection() {
		return conn;
	}

	/**
	 * Wraps onSessionClose so that no Exception escapes to the code closing the session; an Error
	 * is not caught. The stack trace is built only when trace level 2 is on, so a quiet trace
	 * costs nothing.
	 */
	final void sessionClosingInternal(String message, boolean error) {
		try {
			if(Trace.isOn(16)) {
				Trace.fireTrace(16, "[JCoAPI] JCoServer.onSessionClose(" + message + ", " + (error ? "error " : "no error") + ")");
			}
			onSessionClose(message, error);
		} catch (Exception exc) {
			if(Trace.isOn(2)) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exc.printStackTrace(pw);
				pw.close();
				Trace.fireTrace(2, new StringBuilder(1000)
					.append("[JCoAPI] JCoServer.onSessionClose(")
					.append(message).append(", ").append(error ? "error" : "no error")
					.append(") threw exception :").append(sw.getBuffer().toString()).toString());
			}
		}
	}
	 /**
	  * Delegates to the current connection, so it must only be called while a connection is
	  * assigned.
	  */
	 public JCoAttributes getAttributes() throws JCoException {
        return conn.getAttributes();
     }

	 /**
	  * Hands out the shared context only while the current connection exists and is still valid;
	  * after destroy, or once the connection has been removed, callers get IllegalStateException.
	  */
	 public JCoServerContext getContext() throws IllegalStateException {
	 	AbstractServerConnection serverConn = getConnection();
	 	if(serverConn == null || !serverConn.isValid())
	 		throw new IllegalStateException("Connection was not assigned or was already removed");
	 	return ctx;
	 }

	/**
	 * Both notifications pass this worker and its current connection, so listeners can tell where
	 * the problem happened.
	 */
	public void fireServerErrorOccurred(Error error) {
		server.fireServerErrorOccurred(this, conn, error);
	}

	public void fireServerExceptionOccurred(Exception exception) {
		server.fireServerExceptionOccurred(this, conn, exception);
	}

	/**
	 * Tells if a security handler is installed.
	 * @return <code>true</code> if the security handler is installed, otherwise <code>false</code>.
	 */
	final boolean hasSecurityHandler() {
		return securityHandler != null;
	}
	/**
	 * Checks authorization of the end-user for the called function.
	 * @param functionName the name of the function to be called
	 * @return <code>true</code> if the authorization is granted, otherwise <code>false</code>
	 */
	final boolean checkAuthorization(String functionName, ServerAuthorizationDataInternal authorizationData) {
		// With no security handler installed, every function is authorized. With one installed,
		// any throwable it raises, not only the authorization exception, is traced and counts as a
		// denial.
		if(securityHandler != null) {
			try {
				securityHandler.checkAuthorization(ctx, functionName, authorizationData);
			} catch (JCoApplicationAuthorizationException jaae) {
				Trace.fireTraceCritical("[JCoAPI] The application declines the authorization:", jaae);
				return false;
			} catch(Throwable th) {
				Trace.fireTraceCritical("[JCoAPI] The security handler threw an error at checking an authorization request: ", th);
				return false;
			}
		}
		return true;
	}
	/**
	 * Checks authentication of the end-user making the server connection request.
	 * @return <code>true</code> if the authentication is granted, otherwise <code>false</code>
	 */
	final boolean checkAuthentication(ServerAuthenticationDataInternal... authenticationData) {
		// The finally block wipes the authentication data on every path, including the early false
		// returns and the case with no security handler, so the data cannot be reused after this
		// check.
		try {
			if(securityHandler != null) {
				try {
					securityHandler.checkAuthentication(ctx, authenticationData);
				} catch (JCoApplicationAuthenticationException jaae) {
					Trace.fireTraceCritical("[JCoAPI] The application declines the authentication:", jaae);
					return false;
				} catch(Throwable th) {
					Trace.fireTraceCritical("[JCoAPI] The security handler threw an error at checking an authentication request:", th);
					return false;
				}
			}
			return true;
		} finally {
			clearAuthenticationData(authenticationData);
		}
	}

	/**
	 * Overwrites the secrets in the arrays returned by the items and then drops the references.
	 * SNC key bytes are set to zero and password characters to '0', for example "abc" becomes
	 * "000". Other modes are left unchanged.
	 */
	private void clearAuthenticationData(ServerAuthenticationDataInternal... authenticationData) {
		for(ServerAuthenticationDataInternal item : authenticationData) {
			switch (item.getAuthenticationMode()) {
			case SNC:
				byte[] authKey = item.getAuthenticationKey();
				if(authKey != null)
					Arrays.fill(authKey, (byte)0x0);
				item.setSNCData(null, null);
				break;
			case SSO:
				item.setSSOTicket(null);
				break;
			case X509:
				item.setX509Certificate(null);
				break;
			case USERPWD:
				char[] pw = item.getPassword();
				if(pw != null)
					Arrays.fill(pw, '0');
				item.setUserAndPassword(null, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses the worker's context, so the handler sees the current TID, call type and connection.
	 */
	protected void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException {
		callDispatcher.handleRequest(ctx, function);
	}

	/**
	 * Returns the <code>JCoFunction</code> for the given name from the call dispatcher.
	 * Runtime exceptions are reported to the server listeners and rethrown.
	 */
	JCoFunction getFunction(String functionName) throws JCoException {
		try {
	        return callDispatcher.getFunction(ctx, functionName);
        } catch (RuntimeException rex) {
	        // Listeners hear about runtime failures before the caller does; a checked JCoException
	        // passes through without notice.
	        fireServerExceptionOccurred(rex);
	        throw rex;
        }
	}

	/**
	 * The repository is chosen by the server for this worker's context, so it can differ from one
	 * connection or session to another.
	 */
	public JCoRepository getRepository() {
		return server.getRepository(ctx);
	}

	/**
	 * Drops the thread, connection and server references, so afterwards getContext throws and most
	 * other methods fail on null.
	 */
	public void destroy() {
		workerThread = null;
		conn = null;
		server = null;
	}
	/**
	 * Null until run starts and again after destroy.
	 */
	public Thread getThread() {
		return workerThread;
	}
	/**
	 * Stores the TID in the context before calling the handler, so the handler and isInTransaction
	 * already see it.
	 */
	boolean onCheckTID(String tid) {
		ctx.tid = tid;
		return tidManager.checkTID(ctx, tid);
	}
	/**
	 * Sets the TID again because commit may arrive in a later request than checkTID.
	 */
	void onCommit(String tid) {
		ctx.tid = tid;
		tidManager.commit(ctx, tid);
	}
	/**
	 * Leaves ctx.tid as it is; only rollback clears it.
	 */
	void onConfirmTID(String tid) {
		tidManager.confirmTID(ctx, tid);
	}
	/**
	 * Clears the TID before the handler runs, so during rollback the context no longer reports a
	 * transaction unless a unit is active.
	 */
	void onRollback(String tid) {
		ctx.tid = null;
		tidManager.rollback(ctx, tid);
	}
	/**
	 * Records the running thread so that getThread can report it, then blocks in loop until
	 * stopping is set.
	 */
	public void run() {
		workerThread = Thread.currentThread();
		loop();
		if(Trace.isOn(32)) {
			Trace.fireTrace(32, new StringBuilder(85)
				.append("[JCoAPI] Leaving method ServerWorker.run() in thread ")
				.append(Thread.currentThread().getName()).toString());
		}
	}

	private final void loop() {
		// The queue object is the lock shared by all workers, so only one worker at a time takes a
		// request. stopping is checked again inside the lock so that a stop requested while this
		// thread waited for the lock ends the loop without taking another request.
		while(!stopping) {
			synchronized(server.getRequestQueue()) {
				if(stopping)
					break;
				// get connection from queue
				conn = server.getRequestQueue().getRequest();
			}
			// A null from the queue just returns to the top of the loop, where stopping is checked
			// again.
			if(conn == null)
				continue;
			boolean connectionIsAboutToBeClosed = false;
			// The closing check and setting the processing bit happen under the connection's lock
			// as one step. For example, state 0 becomes 4 and is dispatched, while state 1 stays 1
			// and dispatch is skipped.
			synchronized(conn) {
				// state bit 1: connection is about to be closed, bit 4: request is being processed
				if((conn.getState() & 1) == 0) {
					setState((byte)(getState() | 4));
				} else {
					connectionIsAboutToBeClosed = true;
				}
			}
			// Any throwable from dispatch is caught so that the worker thread survives;
			// RfcExceptions are dropped without a trace and all others are traced as critical.
			try {
				if(!connectionIsAboutToBeClosed)
					dispatch();
			} catch (Throwable th) {
				if(th instanceof RfcException) {
					// RfcExceptions are not traced as critical
				} else {
			    	Trace.fireTraceCritical("[JCoAPI] ServerWorker.dispatch() threw an exception:", th);
				}
			} finally {
				// Runs on every path, including a skipped dispatch: it clears the processing bit,
				// for example 5 becomes 1, and tells the queue the request is finished, so the
				// queue's count stays balanced.
				setState((byte)(getState() & (~4))); 
				server.getRequestQueue().requestFinished();
			}
		}
		// The worker deregisters from the server only after it leaves the loop, so it stays
		// registered while it still serves requests.
		server.removeListener(this);
	}

	protected abstract void dispatch() throws JCoException, RfcException;

	/**
	 * stopping is volatile, so loop sees the change, but only between requests, so a dispatch
	 * already running finishes first.
	 */
	public void setStopping(boolean newState) {
		this.stopping = newState;
	}

	public boolean isStopping() {
		return stopping;
	}

	/**
	 * Aborts the connection only while it is still valid. The finally block clears bit 8 of the
	 * connection state even if the abort throws or is skipped; for example, 12 becomes 4.
	 */
	protected final void abort(String message) throws JCoException {
		if(Trace.isOn(2, true)) {
			Trace.fireTrace(2, new StringBuilder(128)
				.append("[JCoAPI] ServerWorker.abort(\"").append(message)
				.append("\") on handle [").append(conn.getConnectionHandle()).append(']').toString());
		}
		try {
			if(conn.isValid()) {
				conn.abort(this, message);
			}
		} finally {
			setState((byte)(conn.state & ~8));
		}
	}

	/**
	 * Removes the registration of this worker's connection at its server.
	 */
	void removeConnectionHandle() {
		// Asks the connection's own server to remove it, which may not be the worker's default
		// server.
		conn.getServer().removeConnection(conn);
	}

	/**
	 * Picks the session ID for this call. An existing connection session is continued. Otherwise
	 * the provider's new session reference supplies the ID, then the conversation ID, and the
	 * connection ID is used when the conversation ID is null, empty or starts with '<'. With no
	 * provider it returns null, and callFinishedInternal then skips all provider calls.
	 */
	final String callStartedInternal() {
		String currentSessionID = null;
		sessionRefProvider = sessionManager.getSessionReferenceProvider();
		if(Trace.isOn(16)) {
			Trace.fireTrace(16, new StringBuilder(160)
				.append("[JCoAPI] ServerWorker.callStartedInternal() uses SessionReferenceProvider: ")
				.append(sessionRefProvider == null ? "null" : sessionRefProvider.getClass().getName()).toString());
		}
		if(sessionRefProvider != null) {
			// Referenced session provider can be changed at the session manager during the call processing
			// Thus we cache it to make sure the same provider is used at the end of the call
			try {
				currentSessionID = conn.getSessionId();
				if(currentSessionID == null) {
					JCoSessionReference ref = sessionRefProvider.jcoServerSessionStarted();
					if(ref != null)
						currentSessionID = ref.getID();
					if(currentSessionID == null) {
						// Fallback to "virtual session"
						currentSessionID = conn.getConversationID();
						if(currentSessionID == null || currentSessionID.length() == 0 || currentSessionID.charAt(0) == '<')
							currentSessionID = conn.getConnectionId();
					}
				} else {
					sessionRefProvider.jcoServerSessionContinued(currentSessionID);
				}
			} catch (RuntimeException rex) {
				if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(85)
						.append("[JCoAPI] SessionReferenceProvider.")
						.append(currentSessionID == null ? "jcoServerSessionStarted()" : "jcoServerSessionContinued()")
						.append(" threw an exception:").toString(), rex);
				}
				throw rex;
			} catch(Error e) {
				if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(85)
						.append("[JCoAPI] SessionReferenceProvider.")
						.append(currentSessionID == null ? "jcoServerSessionStarted()" : "jcoServerSessionContinued()")
						.append(" threw an error:").toString(), e);
				}
				throw e;
			}
		}
		// Counted for every call, with or without a provider, as callFinishedInternal always
		// decreases it. The two methods are paired per call.
		server.increaseRequestsInProcess();
		if(Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoAPI] ServerWorker.callStartedInternal() returns session ID " + currentSessionID);
		}
		return currentSessionID;
	}

	/**
	 * Lowers the in-process count first, so the count is corrected even if the provider then
	 * throws. If the connection now has a session ID, for example after setStateful(true) during
	 * the call, the provider is told the session is passivated. Otherwise it is told the session
	 * finished, using the ID returned by callStartedInternal.
	 */
	final void callFinishedInternal(String currentSessionID) {
		if(Trace.isOn(16)) {
			Trace.fireTrace(16, new StringBuilder(160)
				.append("[JCoAPI] ServerWorker.callFinishedInternal() uses cached SessionReferenceProvider: ")
				.append(sessionRefProvider == null ? "null" : sessionRefProvider.getClass().getName()).toString());
		}
		server.decreaseRequestsInProcess();
		if(sessionRefProvider != null) {
			String sessionID = conn.getSessionId();
			try {
				if(sessionID == null) {
					sessionRefProvider.jcoServerSessionFinished(currentSessionID);
				} else {
					sessionRefProvider.jcoServerSessionPassivated(sessionID);
				}
			} catch (RuntimeException rex) {
				if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(85)
						.append("[JCoAPI] SessionReferenceProvider.")
						.append(sessionID == null ? "jcoServerSessionFinished()" : "jcoServerSessionPassivated()")
						.append(" threw an exception:").toString(), rex);
				}
				throw rex;
			} catch (Error e) {
				if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(85)
						.append("[JCoAPI] SessionReferenceProvider.")
						.append(sessionID == null ? "jcoServerSessionFinished()" : "jcoServerSessionPassivated()")
						.append(" threw an exception:").toString(), e);
				}
				throw e;
			}
			// Cleared only on success, so the next call asks the session manager for the current
			// provider again; if the provider throws, the cached one stays.
			sessionRefProvider = null;
		}
	}
	/**
	 * For a stateful connection the steps run in this order: the provider is told the session
	 * continues, the factory's sessionClosed runs, the runtime context is detached and released,
	 * and the provider is told the session finished. Each step catches Throwable so that one
	 * failure does not skip the rest. For a stateless connection only sessionClosed is called.
	 */
	private void onSessionClose(String message, boolean error) {
		String sessionID = conn.getSessionId();
		if(sessionID != null) {
			if(sessionRefProvider == null) {
				// Reuses the provider cached by a call still in progress; otherwise takes the
				// session manager's current one.
				sessionRefProvider = sessionManager.getSessionReferenceProvider();
			}
			if(sessionRefProvider != null) {
				try {
					sessionRefProvider.jcoServerSessionContinued(sessionID);
				} catch(Throwable th) {
					if(Trace.isOn(2)) {
						Trace.fireTrace(2, "[JCoAPI] SessionReferenceProvider.jcoServerSessionContinued() threw an exception:", th);
					}
				}
			}
		}
		if(Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoAPI] ServerWorker.onSessionClose(): session is closed");
		}
		try {
			callHandlerFactory.sessionClosed(ctx, message, error);
		} catch (Throwable th) {
			if(Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoAPI] sessionClosed() in ServerWorker.onSessionClose() threw an exception:", th);
			}
		}
		if(sessionID != null) {
			// Looked up with false, unlike setStateful, which passes true and uses the result
			// without a null check. Here a missing context is simply skipped.
			Context context = sessionManager.getRuntimeContext(sessionID, false);
			if(context != null) {
				try {
					context.setServerConnection(null);
					sessionManager.releaseRuntimeContext(context);
				} catch(Throwable th) {
					if(Trace.isOn(2)) {
						Trace.fireTrace(2, "[JCoAPI] releaseRuntimeContext() in ServerWorker.onSessionClose() threw an exception:", th);
					}
				}
			}
			if(sessionRefProvider != null) {
				try {
					sessionRefProvider.jcoServerSessionFinished(sessionID);
				} catch (Throwable th) {
					if(Trace.isOn(2)) {
						Trace.fireTrace(2, "[JCoAPI] SessionReferenceProvider.jcoServerSessionFinished() threw an exception:", th);
					}
				}
				sessionRefProvider = null;
			}
		}
	}

	/**
	 * Both accessors work on the current connection's state bitmask, so conn must be set.
	 */
	protected void setState(byte state) {
		conn.setState(state);
	}

	protected byte getState() {
		return conn.state;
	}

	protected long getConnectionHandle() {
		return conn.getConnectionHandle();
	}

	/**
	 * Runs a function back on the calling partner over the worker's current connection, and only
	 * while a request is being processed on it.
	 */
	private class CallbackHandlerImpl implements CallbackHandler {

		private void checkState() {
            // Bit 4 is set in loop before dispatch and cleared in its finally block, so callbacks
            // work only inside that window.
            if((conn.state & 4) == 0) {
            	throw new JCoRuntimeException(128,
            			"JCO_ERROR_NOT_SUPPORTED", "CallbackHandler can be used only during request handling");
            }
        }

		/**
		 * Marks the parameters to exclude, traces, runs the callback over the connection, and then
		 * always removes the marks and ends the task monitor entry. The function must be an
		 * AbapFunction with DefaultParameterList parameter lists, because both casts are
		 * unchecked.
		 */
		public void execute(JCoFunction function) throws JCoException {
			checkState();
			long start_time_callback = System.currentTimeMillis();
			String name = function.getName();
			DefaultParameterList importParams = (DefaultParameterList)function.getImportParameterList();
			DefaultParameterList changingParams = (DefaultParameterList)function.getChangingParameterList();
			DefaultParameterList exportParams = (DefaultParameterList)function.getExportParameterList();
			DefaultParameterList tablesParams = (DefaultParameterList)function.getTableParameterList();
			boolean isTaskMonitorOn = AbstractServer.jcoRuntime.isTaskMonitorOn(); 
			if(isTaskMonitorOn) {
				AbstractServer.jcoRuntime.startTask(new StringBuilder(100)
						.append("JCo executing ").append(name).append(" [")
						.append(conn.attributes.sysid).append('|').append(conn.attributes.getPartnerHost())
						.append('|').append(conn.getConversationID()).append(']').toString());
			}

			// flag 8 marks parameters that are temporarily excluded during the callback
			if(importParams != null) {
				importParams.checkIfInitialized();
				// Import and changing fields are excluded when inactive or not initialized, while
				// table and export fields are excluded only when inactive. For example, flags 3 on
				// an inactive field become 11.
				for(int i = 0; i < importParams.getMetaData().getFieldCount(); i++) {
					if(!importParams.isActive(i) || !importParams.isInitialized(i))
						importParams.flags[i] |= 8;
				}
			}
			if(tablesParams != null) {
				for(int i = 0; i < tablesParams.getMetaData().getFieldCount(); i++) {
					if(!tablesParams.isActive(i))
						tablesParams.flags[i] |= 8;
				}
			}
			if(changingParams != null) {
				changingParams.checkIfInitialized();
				for(int i = 0; i < changingParams.getMetaData().getFieldCount(); i++) {
					if(!changingParams.isActive(i) || !changingParams.isInitialized(i))
						changingParams.flags[i] |= 8;
				}
			}
			if(exportParams != null) {
				for(int i = 0; i < exportParams.getMetaData().getFieldCount(); i++) {
					if(!exportParams.isActive(i))
						exportParams.flags[i] |= 8;
				}
			}

            try {
				if(Trace.isOn(8)) {
					StringBuilder sb = new StringBuilder(120)
							.append("[JCoAPI] ServerWorker.execute(").append(name)
							.append(") on handle [").append(conn.getConnectionHandle())
							.append("]");
					if(Trace.isOn(32))
						Trace.dumpFunction(sb, true, true, false, function);
					Trace.fireTrace(8, sb.toString());
				}
		        conn.executeCallback(AbstractServerWorker.this, name,
		        		importParams, tablesParams, changingParams, exportParams,
		        		((AbapFunction)function).supportsASXML(), ((AbapFunction)function).getAbapClassExceptionMode());
				if(Trace.isOn(8)) {
					StringBuilder sb = new StringBuilder(200)
							.append("[JCoAPI] ServerWorker.execute(").append(name)
							.append(") on handle [").append(conn.getConnectionHandle())
							.append("] returns after ").append(System.currentTimeMillis() - start_time_callback)
							.append(" ms");
	            	if(Trace.isOn(32))
	            		Trace.dumpFunction(sb, false, false, true, function);
	                Trace.fireTrace(8, sb.toString());
				}
			} catch(AbapException aex) {
				if(Trace.isOn(4)) {
					Trace.fireTrace(4, new StringBuilder(140)
						.append("[JCoAPI] ServerWorker.execute(").append(name)
						.append(") threw an ABAP exception: ").append(aex.toString())
						.toString());
				}
				throw aex;
			} catch (JCoException jex) {
				if(Trace.isOn(128)) {
					Trace.fireTrace(2, new StringBuilder(90)
							.append("[JCoAPI] ServerWorker.execute(").append(name)
							.append(") threw a non-ABAP exception:").toString(), jex);
				} else if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(140)
							.append("[JCoAPI] ServerWorker.execute(").append(name)
							.append(") threw a non-ABAP exception: ").append(jex.toString())
							.toString());
				}
				throw jex;
			} catch (Exception ex) {
				if(Trace.isOn(128)) {
					Trace.fireTrace(2, new StringBuilder(90)
							.append("[JCoAPI] ServerWorker.execute(").append(name)
							.append(") threw an exception:").toString(), ex);
				} else if(Trace.isOn(2)) {
					Trace.fireTrace(2, new StringBuilder(140)
							.append("[JCoAPI] ServerWorker.execute(").append(name)
							.append(") threw an exception: ").append(ex.toString())
							.toString());
				}
				throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
			} finally {
				// Clears bit 8 on every field of each list, not only on the fields marked above,
				// and does so whatever the outcome. The task monitor entry is ended only if one
				// was started.
				if(importParams != null) {
					for(int i = 0; i < importParams.getMetaData().getFieldCount(); i++) {
						importParams.flags[i] &= ~8;
					}
				}
				if(tablesParams != null) {
					for(int i = 0; i < tablesParams.getMetaData().getFieldCount(); i++) {
						tablesParams.flags[i] &= ~8;
					}
				}
				if(changingParams != null) {
					for(int i = 0; i < changingParams.getMetaData().getFieldCount(); i++) {
						changingParams.flags[i] &= ~8;
					}
				}
				if(exportParams != null) {
					for(int i = 0; i < exportParams.getMetaData().getFieldCount(); i++) {
						exportParams.flags[i] &= ~8;
					}
				}
                if (isTaskMonitorOn) {
                    AbstractServer.jcoRuntime.endTask();
                }
			}
		}
	}

	/**
	 * Request-scoped view of the worker's state. Connection data is read from the current
	 * connection on each call. tid is set by the TID methods, callType starts as SYNCHRONOUS, and
	 * the bgRFC fields are read from bgRfcCallCtx.
	 */
	protected class ServerContext implements JCoServerContext {

		protected JCoServerCallType callType = JCoServerCallType.SYNCHRONOUS;
		protected BgRfcCallContext bgRfcCallCtx = new BgRfcCallContext();
		protected String tid;
		protected String queueName = null;

		public JCoAttributes getConnectionAttributes() {
			try {
	            return conn.getAttributes();
            } catch (JCoException jex) {
				if(Trace.isOn(2)) {
					Trace.fireTrace(2, "[JCoAPI] ServerConnection.getAttributes() threw an exception: ", jex);
				}
				return null;
            }
		}
		public String getConnectionID() {
			return conn.getConnectionId();
		}
		public JCoRepository getRepository() {
			return server.getRepository(this);
		}
		public JCoServer getServer() {
			return server;
		}
		public String getSessionID() {
			return conn.getSessionId();
		}
		public String getTID() {
			return tid;
		}

		/**
		 * True while a TID is set or the unit identifier has a type. For example, after onRollback
		 * it is false unless a background unit is active.
		 */
		public boolean isInTransaction() {
			return tid != null || (bgRfcCallCtx.unitIdentifier.getType() != null);
		}

		public JCoServerCallType getCallType() {
			return callType;
		}

		/**
		 * The identifier object always exists, so a null type is what marks "no unit"; in that
		 * case callers get null instead of an empty identifier.
		 */
		public JCoUnitIdentifier getUnitIdentifier() {
			if(bgRfcCallCtx.unitIdentifier.getType() != null)
				return bgRfcCallCtx.unitIdentifier;
			return null;
		}

		/**
		 * Unit attributes and queue names are returned only for BACKGROUND_UNIT calls; any other
		 * call type gets null even if the fields are set.
		 */
		public JCoBackgroundUnitAttributes getFunctionUnitAttributes() {
			if(getCallType() == JCoServerCallType.BACKGROUND_UNIT)
				return bgRfcCallCtx.unitAttributes;
			return null;
		}

		public String getQueueName() {
			return queueName;
		}

		public String[] getQueueNames() {
			if(getCallType() == JCoServerCallType.BACKGROUND_UNIT)
				return bgRfcCallCtx.queueNames;
			return null;
		}

		public boolean isStatefulSession() {
			 return getSessionID() != null;
		 }

		/**
		 * Turning a stateless connection stateful finds a session ID, marks the connection
		 * stateful, creates or fetches the runtime context, binds it to the connection, and stores
		 * the provider's reference. Turning a stateful connection stateless unbinds the context
		 * and keeps the old ID on the connection. Asking for the state the connection already has
		 * changes nothing.
		 */
		public void setStateful(boolean stateful) {
			if(Trace.isOn(16)) {
				Trace.fireTrace(16, new StringBuilder(42)
					.append("[JCoAPI] ServerContext.setStateful(").append(stateful).append(')').toString());
			}
			String connectionSessionId = conn.getSessionId();
			if(stateful && connectionSessionId == null) {
				String sessionID = null;
				JCoSessionReference sesRef = null;
				// Prefers the provider cached by the running call, so the same provider is used at
				// the start and end of the call, and falls back to the session manager's current
				// one.
				SessionReferenceProvider sesRefProvider = sessionRefProvider;
				if(sesRefProvider == null) {
					sesRefProvider = sessionManager.getSessionReferenceProvider();
				}
				if(sesRefProvider != null) {
					if(Trace.isOn(16)) {
						Trace.fireTrace(16, new StringBuilder(120)
							.append("[JCoAPI] Use ").append(sesRefProvider == sessionRefProvider ? "central" : "cached")
							.append(" SessionReferenceProvider: ").append(sesRefProvider.getClass().getName()).toString());
					}
					// A null reference or an exception from the provider is traced as critical and
					// swallowed, leaving sessionID null so that the fallback below applies.
					try {
						sesRef = sesRefProvider.getCurrentSessionReference(null);
						if(sesRef != null)
							sessionID = sesRef.getID();
						else
							Trace.fireTraceCritical("[JCoAPI] SessionReferenceProvider.getCurrentSessionReference(null) returned null");
					} catch (Exception ex) {
						Trace.fireTraceCritical(new StringBuilder(85)
								.append("[JCoAPI] ").append(sesRef == null
									? "SessionReferenceProvider.getCurrentSessionReference(null)"
									: "JCoSessionReference().getID()")
								.append(" threw an exception:").toString(), ex);
					}
				}
				if(sessionID == null) {
					// Fallback to "virtual session"
					sessionID = conn.getConversationID();
					// Same fallback as callStartedInternal: the conversation ID is used unless it
					// is null, empty or starts with '<', in which case the connection ID is used,
					// and each case is traced as critical.
					if(sessionID == null || sessionID.length() == 0 || (sessionID.charAt(0) == '<')) {
						sessionID = conn.getConnectionId();
						Trace.fireTraceCritical("[JCoAPI] The current session ID is null and the server connection ID will be used instead");
					} else {
						Trace.fireTraceCritical("[JCoAPI] The current session ID is null and the conversation ID will be used instead");
					}
				}
				conn.setSessionState(true, sessionID);
				Context context = sessionManager.getRuntimeContext(sessionID, true);
				context.setServerConnection(conn);
				// Only a reference obtained from the provider is attached; fallback IDs have none.
				if(sesRef != null)
					context.setSessionReference(sesRef, null);
			} else if(!stateful && connectionSessionId != null) {
				Context context = sessionManager.getRuntimeContext(connectionSessionId, false);
				if(context != null)
					context.setServerConnection(null);
				conn.setSessionState(false, connectionSessionId);
			}
		}
	}

	/**
	 * Holds the background-unit data for the current call. unitIdentifier is never null and
	 * signals "no unit" through its null type, while attributes and queue names start as null.
	 */
	protected static final class BgRfcCallContext {
		protected AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
		protected JCoBackgroundUnitAttributes unitAttributes = null;
		protected String[] queueNames = null;
	}

	/**
	 * Base for both dispatchers; function lookup goes through the repository the server chooses
	 * for the given context.
	 */
	protected abstract class CallDispatcher implements ServerCallDispatcher {

		public JCoFunction getFunction(JCoServerContext serverCtx, String functionName) throws JCoException {
			// looks the function up in the server's repository for the given context
			return server.getRepository(serverCtx).getFunction(functionName);
		}
	}

	/**
	 * For each call it asks the factory for a handler by function name, then has the handler
	 * process the function in place.
	 */
	protected class FunctionDispatcher extends CallDispatcher {
		private JCoServerFunctionHandlerFactory aFactory;

		protected FunctionDispatcher(JCoServerFunctionHandlerFactory factory) {
			aFactory = factory;
		}

		public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {
			JCoServerFunctionHandler handler = null;
			String errorMsg = null;
			if(Trace.isOn(8)) {
				Trace.fireTrace(8, new StringBuilder(125)
					.append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName())
					.append(") on handle [").append(conn.getConnectionHandle())
					.append("] before getCallHandler()").toString());
			}
			// A factory failure is recorded in errorMsg and rethrown, and the finally block traces
			// it at level 2 without checking whether that level is on, before the exception
			// leaves.
			try {
				handler = aFactory.getCallHandler(serverCtx, function.getName());
			} catch(RuntimeException rex) {
				errorMsg = rex.toString();
				throw rex;
			} catch (Error er) {
				errorMsg = er.toString();
				throw er;
			} finally {
        		if(errorMsg != null) {
        			Trace.fireTrace(2, new StringBuilder(160)
							.append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName())
							.append(") on handle [").append(conn.getConnectionHandle())
							.append("] getCallHandler() fails with: ").append(errorMsg).toString());
        		} else if(Trace.isOn(8)) {
        			Trace.fireTrace(8, new StringBuilder(200)
        				.append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName())
        				.append(") on handle [").append(conn.getConnectionHandle())
        				.append("] after getCallHandler() returns ")
        				.append(handler != null ? handler.getClass().getName() : "null").toString());
        		}
			}
			// A null handler is turned into JCoRuntimeException JCO_ERROR_NOT_SUPPORTED naming the
			// factory class and the function.
			if(handler == null) {
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
					new StringBuilder(180)
					.append("The JCoServerFunctionHandlerFactory ").append(aFactory.getClass().getName())
					.append(" returns null for function name ").append(function.getName())
					.toString());
			}
			if(Trace.isOn(8)) {
				StringBuilder sb = new StringBuilder(125)
						.append("[JCoAPI] FunctionDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [")
						.append(conn.getConnectionHandle()).append("] before handleRequest()");
				if(Trace.isOn(32))
					Trace.dumpFunction(sb, true, true, false, function);
				Trace.fireTrace(8, sb.toString());
			}
			handler.handleRequest(serverCtx, function);
			if(Trace.isOn(8)) {
				StringBuilder sb = new StringBuilder(150)
						.append("[JCoAPI] FunctionDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [")
						.append(conn.getConnectionHandle())
						.append("] after handleRequest() returns after ")
						.append(System.currentTimeMillis() - conn.start_time)
						.append(" ms");
            	if(Trace.isOn(32))
            		Trace.dumpFunction(sb, false, false, true, function);
                Trace.fireTrace(8, sb.toString());
			}
		}
	}

	/**
	 * Same handler lookup, tracing and null check as FunctionDispatcher, but the handler receives
	 * a DefaultRequest wrapping the function and that request's response.
	 */
	protected class RequestDispatcher extends CallDispatcher {

		private JCoServerRequestHandlerFactory aFactory;

		protected RequestDispatcher(JCoServerRequestHandlerFactory factory) {
			aFactory = factory;
		}

		public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {
			JCoServerRequestHandler handler = null;
			String errorMsg = null;
			if(Trace.isOn(8)) {
				Trace.fireTrace(8, new StringBuilder(125)
					.append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName())
					.append(") on handle [").append(conn.getConnectionHandle())
					.append("] before getCallHandler()").toString());
			}
			try {
				handler = aFactory.getCallHandler(serverCtx, function.getName());
			} catch(RuntimeException rex) {
				errorMsg = rex.toString();
				throw rex;
			} catch (Error er) {
				errorMsg = er.toString();
				throw er;
			} finally {
        		if(errorMsg != null) {
        			Trace.fireTrace(2, new StringBuilder(160)
							.append("[JCoAPI] RequestDispatcher.handleRequest(")
							.append(function.getName()).append(") on handle [")
							.append(conn.getConnectionHandle())
							.append("]  getCallHandler() fails with: ").append(errorMsg).toString());
        		} else if(Trace.isOn(8)) {
        			Trace.fireTrace(8, new StringBuilder(200)
        				.append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName())
        				.append(") on handle [").append(conn.getConnectionHandle())
        				.append("] after getCallHandler() returns ")
        				.append(handler != null ? handler.getClass().getName() : "null").toString());
        		}
			}
			if(handler == null) {
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",
					new StringBuilder(180)
					.append("The JCoServerRequestHandlerFactory ").append(aFactory.getClass().getName())
					.append(" returns null for function name ").append(function.getName())
					.toString());
			}
			if(Trace.isOn(8)) {
				StringBuilder sb = new StringBuilder(125)
						.append("[JCoAPI] RequestDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [")
						.append(conn.getConnectionHandle()).append("] before handleRequest()");
				if(Trace.isOn(32))
					Trace.dumpFunction(sb, true, true, false, function);
				Trace.fireTrace(8, sb.toString());
			}
			DefaultRequest request = new DefaultRequest(function);
            // The response is taken from the request, not created on its own, so both belong to
            // the same function.
            DefaultResponse response = request.getResponse();
			handler.handleRequest(serverCtx, request, response);
			if(Trace.isOn(8)) {
				StringBuilder sb = new StringBuilder(150)
						.append("[JCoAPI] RequestDispatcher.handleRequest(")
						.append(function.getName()).append(") on handle [")
						.append(conn.getConnectionHandle())
						.append("] after handleRequest() returns after ")
						.append(System.currentTimeMillis() - conn.start_time)
						.append(" ms");
            	if(Trace.isOn(32))
            		Trace.dumpFunction(sb, false, false, true, function);
                Trace.fireTrace(8, sb.toString());
			}
		}
	}

	/**
	 * Fallback for servers without transaction handlers: every method throws JCoRuntimeException
	 * JCO_ERROR_ILLEGAL_STATE. The unit ID methods report that bgRFC units cannot be processed,
	 * and the TID methods report the same for tRFC/qRFC.
	 */
	private static class DenyTxHandler implements JCoServerTIDHandler, JCoServerUnitIDHandler {

		public boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
				"No background unit handler is installed. Unable to process bgRFC units.");
		}
		public void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
				"No background unit handler is installed. Unable to process bgRFC units.");
		}
		public void confirmUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
				"No background unit handler is installed. Unable to process bgRFC units.");
		}
		public JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
				"No background unit handler is installed. Unable to process bgRFC units.");
		}
		public void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
				"No background unit handler is installed. Unable to process bgRFC units.");
		}

		/**
		 * TID operations reach this method only when the server returned no TID handler, so any
		 * tRFC/qRFC request fails here.
		 */
		public boolean checkTID(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
			"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}
		public void commit(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
			"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}
		public void confirmTID(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
			"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}
		public void rollback(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
			"No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}
	}
}
