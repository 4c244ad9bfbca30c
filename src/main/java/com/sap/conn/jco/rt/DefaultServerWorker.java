/*
 * Runs one server worker thread that takes connections from the server's request queue, hands each
 * to the middleware listener, and routes every incoming function call to an application handler
 * obtained from the server's call handler factory. Per-request state lives in the connection's
 * state byte: flag 4 marks active request handling, flag 1 on the connection makes the worker skip
 * it, and flag 8 is cleared on abort. The shared ServerContext, the cached session reference
 * provider and the thread-local worker tie the handler, session and transaction callbacks to the
 * current connection. Control runs run, loop, dispatch, then the middleware's listen;
 * callStartedInternal and callFinishedInternal bracket each call, and tRFC and bgRFC callbacks go
 * to the server's handlers or to a default that rejects them.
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
import com.sap.conn.jco.server.JCoServerRunnable;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;

public class DefaultServerWorker extends ServerWorker implements JCoServerRunnable {

	/**
	 * Fetched once when the class loads and shared by all workers; it supplies the session
	 * reference provider and the runtime contexts keyed by session ID.
	 */
	static final AbstractSessionManager sessionManager =
	    DefaultServer.jcoRuntime.getSessionManager();
	
	/**
	 * Holds the worker currently inside dispatchRequest on this thread, so code running on that
	 * thread can reach it through getThreadLocalServerWorker; it is null outside that window.
	 */
	private static ThreadLocal<DefaultServerWorker> localWorker =
		new ThreadLocal<DefaultServerWorker>();
	
	/**
	 * One shared instance serves as the default TID and unit ID handler; each of its methods
	 * throws error 136, so transactional calls fail unless the server provides real handlers.
	 */
	private static DenyTxHandler denyTxHandler = new DenyTxHandler();
	
	/**
	 * Lets handler code call a function back on the current connection; it is accepted only while
	 * flag 4 is set in the connection state.
	 */
	private CallbackHandler callbackHandler = new CallbackHandlerImpl();

	protected JCoServerSecurityHandler securityHandler;

	/**
	 * Starts as the rejecting default and is replaced in the constructor when the server has its
	 * own handler.
	 */
	protected JCoServerTIDHandler tidManager = denyTxHandler;
	protected JCoServerUnitIDHandler unitIDHandler = denyTxHandler;

	protected JCoServerCallHandlerFactory callHandlerFactory;
	/**
	 * One context per worker, reused for every call it serves; its tid field is changed by the TID
	 * callbacks below.
	 */
	protected ServerContext ctx = new ServerContext();
	/**
	 * Stays null when the call handler factory implements neither the function nor the request
	 * handler factory interface.
	 */
	protected CallDispatcher callDispatcher;

	/**
	 * Volatile so a stop set by another thread is seen by loop, which checks it both before and
	 * inside the request queue lock.
	 */
	volatile boolean stopping = false;
	/**
	 * Set by run to the thread executing the loop and cleared by destroy; dispatch uses its name
	 * in traces and errors.
	 */
	volatile Thread workerThread = null;
	
    /**
     * Cached between callStartedInternal and callFinishedInternal of one call, and reset to null
     * once the session is finished or passivated.
     */
    private volatile SessionReferenceProvider sessionRefProvider = null;

	/**
	 * Copies the security handler, the call handler factory and the transaction handlers from the
	 * server once, so later changes to those server settings are not seen by an existing worker.
	 */
	protected DefaultServerWorker(DefaultServer defaultServer) {
		super();

		this.server = defaultServer;
		this.securityHandler = server.getSecurityHandler();
		this.callHandlerFactory = server.getCallHandlerFactory();
		// The function handler factory is tested first, so a factory implementing both interfaces
		// gets a FunctionDispatcher.
		if (callHandlerFactory instanceof JCoServerFunctionHandlerFactory)
			this.callDispatcher = new FunctionDispatcher((JCoServerFunctionHandlerFactory) callHandlerFactory);
		else if (callHandlerFactory instanceof JCoServerRequestHandlerFactory)
			this.callDispatcher = new RequestDispatcher((JCoServerRequestHandlerFactory) callHandlerFactory);

		// Only non-null server handlers replace the rejecting default, so an unconfigured server
		// answers tRFC and bgRFC requests with error 136.
		JCoServerTIDHandler serverTIDHandler = server.getTIDHandler();
		if (serverTIDHandler != null) {
			this.tidManager = serverTIDHandler;
		}
		JCoServerUnitIDHandler serverUnitIDHandler = server.getUnitIDHandler();
		if (serverUnitIDHandler != null) {
			this.unitIDHandler = serverUnitIDHandler;
		}		
	}

	/**
	 * Returns the worker only while this thread is inside dispatchRequest; at any other time the
	 * result is null.
	 */
	protected static DefaultServerWorker getThreadLocalServerWorker()
	{
		return localWorker.get();
	}
	
	protected CallbackHandler getCallbackHandler() {
		return callbackHandler;
	}
 
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.server.JCoServerRunnable#getContext()
	 */
	public JCoServerContext getContext() throws IllegalStateException {
		// The context is handed out only while a valid connection is assigned; before the first
		// request or after the connection is removed the caller gets IllegalStateException.
		ServerConnection serverConn = getConnection();
		if ((serverConn != null) && serverConn.isValid()) {
			return ctx;
		}
		throw new IllegalStateException("Connection was not assigned or was already removed");
	}

	/**
	 * Notifies error listeners on a ServerWorker error.
	 * @param error the error that occurred
	 */
	protected void fireServerErrorOccurred(Error error) {
		// Passes the worker's current connection along, so listeners can tell which connection
		// failed.
		server.fireServerErrorOccurred(this, conn, error);
	}

	/**
	 * Notifies exception listeners on a ServerWorker exception.
	 * @param exception the exception that occurred
	 */
	protected void fireServerExceptionOccurred(Exception exception) {
		server.fireServerExceptionOccurred(this, conn, exception);
	}

	/**
	 * Returns true when no security handler is set; a declined authorization or any other
	 * throwable, including Errors, is traced and turned into false, so nothing propagates to the
	 * caller.
	 */
	boolean checkAuthorization(String functionName, ServerAuthorizationData authorizationData) {
		if (securityHandler != null) {
			try {
				securityHandler.checkAuthorization(ctx, functionName, authorizationData);
			}
			catch (JCoApplicationAuthorizationException ae) {
				if (Trace.isOn(1, true))
					Trace.fireTraceCritical("[JCoAPI] The application declines the authorization:", ae);
				return false;
			}
			catch (Throwable th) {
				if (Trace.isOn(1, true))
					Trace.fireTraceCritical("[JCoAPI] The security handler threw an error at checking an authorization request: ", th);
				return false;
			}
		}
		return true;
	}

	/**
	 * Works like checkAuthorization: no handler means accepted, and every exception or Error from
	 * the handler is traced and reported as false.
	 */
	boolean checkAuthentication(ServerAuthenticationData... authenticationData) {
		if (securityHandler != null) {
			try {
				securityHandler.checkAuthentication(ctx, authenticationData);
			}
			catch (JCoApplicationAuthenticationException ae) {
				if (Trace.isOn(1, true))
					Trace.fireTraceCritical("[JCoAPI] The application declines the authentication:", ae);
				return false;
			}
			catch (Throwable th) {
				if (Trace.isOn(1, true))
					Trace.fireTraceCritical("[JCoAPI] The security handler threw an error at checking an authentication request: ", th);
				return false;
			}
		}
		return true;
	}

	/**
	 * Publishes this worker in the thread-local for the length of the handler call so callbacks on
	 * the same thread can find it.
	 */
	final void dispatchRequest(JCoFunction function) throws AbapException, AbapClassException {
		try {
			localWorker.set(this);
			
			// The handler object returned by the dispatcher is not used here.
			callDispatcher.handleRequest(ctx, function);
			
		} finally {
			// Cleared in finally so that, even when the handler throws, the thread does not keep
			// pointing at this worker for later work.
			localWorker.set(null);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#getFunction(java.lang.String)
	 */
	protected JCoFunction getFunction(String functionName) throws JCoException {
		// Runtime exceptions are reported to the server's exception listeners and then rethrown
		// unchanged; a checked JCoException passes through without notification.
		try {
			return callDispatcher.getFunction(ctx, functionName);
		}
		catch(RuntimeException ex) {
			fireServerExceptionOccurred(ex);
			throw ex;
		}
	}
	
	public JCoRepository getRepository() {
		return server.getRepository(ctx);
	}
	
	/**
	 * Drops the thread, connection and server references; methods that use conn or server cannot
	 * be used on the worker afterwards.
	 */
	void destroy() {
		workerThread = null;
		conn = null;
		server = null;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.server.JCoServerRunnable#getThread()
	 */
	public Thread getThread() {
		return workerThread;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#onCheckTID(java.lang.String)
	 */
	protected boolean onCheckTID(String tid) {
		// The TID is stored before the handler runs, so getTID and isInTransaction report it while
		// checkTID executes.
		ctx.tid = tid;
		return tidManager.checkTID(ctx, tid);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#onCommit(java.lang.String)
	 */
	protected void onCommit(String tid) {
		// Stores the TID again, so the context holds it during commit even when commit is called
		// without a preceding checkTID on this context.
		ctx.tid = tid;
		tidManager.commit(ctx, tid);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#onConfirmTID(java.lang.String)
	 */
	protected void onConfirmTID(String tid) {
		// Confirmation leaves ctx.tid untouched.
		tidManager.confirmTID(ctx, tid);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#onRollback(java.lang.String)
	 */
	protected void onRollback(String tid) {
		// The TID is cleared before the handler runs, so during rollback isInTransaction is true
		// only if a background unit is active.
		ctx.tid = null;
		tidManager.rollback(ctx, tid);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.server.JCoServerRunnable#run()
	 */
	public void run() {
		// The thread is recorded before looping so getThread and the dispatch traces can name it;
		// loop returns only after stopping is set.
		workerThread = Thread.currentThread();
		loop();
		
		if (Trace.isOn(32))
			Trace.fireTrace(32, new StringBuilder(85).append("[JCoAPI] Leaving method ServerWorker.run() in thread ").append(Thread.currentThread().getName()).toString());
	}

	
  /**
   * Refuses to listen on a connection whose connection ID is still null: the first check runs
   * without a lock, and if the ID is missing it is checked again while holding the connection's
   * monitor, which waits for any other thread that holds that monitor; if it is still null, error
   * 133 is reported to listeners and thrown.
   */
  private final void dispatch() throws JCoException {
 	if (conn.connectionId == null) {

 		if (Trace.isOn(16))
 			Trace.fireTrace(16, new StringBuilder(120).append("[JCoAPI] ServerWorker.dispatch() in thread ").append(workerThread.getName()).append(" waiting for handle initialization").toString());
 	    
 		synchronized (conn) {

 			if (conn.connectionId == null) {
 			    JCoException ex =
 			        new JCoException(
 			            133,
 			            "JCO_ERROR_INVALID_HANDLE",
 			            new StringBuilder(120)
 			                .append("Handle [")
 			                .append(conn.rfcHandle != null ? Long.toString(conn.rfcHandle.hrfc) : "null")
 			                .append("] is uninitialized and cannot be dispatched in ServerWorker thread ")
 			                .append(workerThread.getName())
 			                .toString());
 				fireServerExceptionOccurred(ex);
 				throw ex;
 			}
 		}
 	}

  if (Trace.isOn(16)) Trace.fireTrace(16, new StringBuilder(100).append("[JCoAPI] ServerWorker.dispatch() in thread ").append(workerThread.getName()).append(" on handle [").append(conn.rfcHandle != null ? (Object) Long.valueOf(conn.rfcHandle.hrfc) : "null").append(']').toString());

  // Becomes non-null only when listening ends with a throwable; the finally block then uses it as
  // the abort message.
  String lastErrorMsg = null;

  try {
        // Hands this worker to the connection's middleware listener, which drives the incoming
        // calls on this connection.
        conn.middlewareServer.listen(this);

    } catch (JCoException ex) {
   	  fireServerExceptionOccurred(ex);
      // The message depends on the error group: 102 is prefixed with COMMUNICATION_FAILURE, 104
      // and 113 use the plain message, and any other group gets its key prefixed, so key K with
      // message M becomes "K: M".
      switch(ex.getGroup()) {
        case 102:
      	lastErrorMsg = "COMMUNICATION_FAILURE "+ex.getMessage();
      	break;
        case 104:
          lastErrorMsg = ex.getMessage();
          break;
      	case 113:
        // For server type 'R' the whole server is stopped under the request queue lock, and only
        // when it is not already stopping or stopped, so several workers hitting the same error do
        // not call stop twice.
        if(server.getServerType() == 'R'){
        	// shutdown the server; exceptional case 
        	synchronized(server.getRequestQueue()){
        		JCoServerState state = server.getState();
        		if(state != JCoServerState.STOPPING && state != JCoServerState.STOPPED)
        			server.stop();
        	}
        }else{// remove the gateway out of SG 
        	// Any other server type keeps running and only drops this connection's gateway.
        	server.deleteGateway(conn);
        }
      	lastErrorMsg = ex.getMessage();
      	break;
        default:
          lastErrorMsg = ex.getKey()+": "+ex.getMessage();
          break;
      }
    } catch (Exception ex) {
   	  // Non-JCo exceptions and Errors are reported to their listeners and their toString output
   	  // becomes the abort message.
   	  fireServerExceptionOccurred(ex);
      lastErrorMsg = ex.toString();
    } catch (Error err) {
    	fireServerErrorOccurred(err);
      lastErrorMsg = err.toString();
    } finally {
      // Only a failed and still valid connection is aborted; flag 8 is cleared first, and a
      // failing abort is only traced so the worker loop goes on to the next request.
      if(lastErrorMsg != null && conn.isValid()){
        setState((byte)(conn.state & ~8));
        try{
          abort(lastErrorMsg);
        }catch(Throwable t){
          if(Trace.isOn(2, true))
            Trace.fireTrace(
              2,
              new StringBuilder(200).append("[JCoAPI] Error occurred while aborting server connection with error message \"").append(lastErrorMsg).append("\": ").append(t.toString()).toString());
        }
      }
    }
  }

  /**
   * Repeats until stopping is set: a connection is taken from the queue under the queue's lock,
   * with stopping checked again inside the lock so a stop arriving between the while test and
   * getRequest is not missed, and a null request simply starts the next round.
   */
  private final void loop() {
    while(!stopping) {
      synchronized(server.getRequestQueue()) {
        if (stopping) break;
        // The conn field is replaced on each round, so every method that reads conn works on the
        // request currently being served.
        conn = server.getRequestQueue().getRequest();
      }
      if(conn != null) {
      	boolean connectionIsAboutToBeClosed = false;
      	// Under the connection's lock, flag 1 in the connection state means the connection is to
      	// be skipped; otherwise flag 4 is set to mark request handling, for example a state of 0
      	// becomes 4 while a state of 1 leaves the connection undispatched.
      	synchronized (conn) {
      		if ((conn.getState() & 1) == 0)
      			setState((byte) (getState() | 4));
      		else connectionIsAboutToBeClosed = true;
				}
        try {
          if (!connectionIsAboutToBeClosed) {
          	dispatch();
          }
        } catch(Throwable t) {
        	Trace.fireTraceCritical("[JCoAPI] ServerWorker.dispatch() threw an exception:", t);
        } finally {
        	setState((byte)(getState() & ~4));
          server.getRequestQueue().requestFinished();
        }
      }
    }
    // Once stopping ends the loop, the worker removes itself from the server's listeners.
    server.removeListener(this);
  }

    /**
     * Asks the middleware to abort only while the worker is valid, and clears flag 8 in finally
     * even if that abort throws; a state of 12, for example, becomes 4.
     */
    final void abort(String message) throws JCoException {

        if (Trace.isOn(2, true)) Trace.fireTrace(2, new StringBuilder(128).append("[JCoAPI] ServerWorker.abort(\"").append(message).append("\") on handle [").append(String.valueOf(conn.getConnectionHandle())).append(']').toString());

        try {
        	if (isValid())
        		conn.middlewareServer.abort(this, message);
        } finally {
            setState((byte)(conn.state & ~8));
        }
    }
    
  @Override
  void removeConnectionHandle() {
  	// The connection leaves its server group, so the group no longer holds this handle.
  	conn.serverGroup.removeConnection(conn);
  }

  /**
   * Starts or continues the session for the current call.
   * 
   * @return The session ID, or null if no SessionReferenceProvider is available.
   */
  @Override
  final String callStartedInternal() {
	// Without a provider the method returns null; with one, an existing session ID on the
	// connection is continued, otherwise a new session is started and its reference ID used, or
	// the conversation ID if the provider returns no reference.
	String currentSessionID = null;
  
    // Try to get JCoRuntime container session first
	sessionRefProvider = sessionManager.getSessionReferenceProvider();

    if (Trace.isOn(16)) Trace.fireTrace(16,
        new StringBuilder(160)
            .append("[JCoAPI] ServerWorker.callStartedInternal() uses SessionReferenceProvider: ")
            .append(sessionRefProvider == null ? "null" : sessionRefProvider.getClass().getName())
            .toString());
    
    if (sessionRefProvider != null) {
      // J2EE session
      try {
        currentSessionID = conn.getSessionId();
        if (currentSessionID == null) {
          // new session
          JCoSessionReference ref = sessionRefProvider.jcoServerSessionStarted();
          if (ref != null)
            currentSessionID = ref.getID();
          else
            // no session reference => use the conversation ID as temporary session ID
            currentSessionID = conn.getConversationID();
        }
          else
            // existing session
            sessionRefProvider.jcoServerSessionContinued(currentSessionID);

    } catch (RuntimeException e) {
        // Provider failures are traced with the name of the call that failed and rethrown
        // unchanged.
        if (Trace.isOn(2))
          Trace.fireTrace(2,
          new StringBuilder(85)
          .append("[JCoAPI] SessionReferenceProvider.")
              .append(currentSessionID == null ? "jcoServerSessionStarted()" : "jcoServerSessionContinued()")
          .append(" threw an exception:")
          .toString(),
          e);
        throw e;
      } catch (Error e) {
        if (Trace.isOn(2))
          Trace.fireTrace(2,
          new StringBuilder(85)
          .append("[JCoAPI] SessionReferenceProvider.")
              .append(currentSessionID == null ? "jcoServerSessionStarted()" : "jcoServerSessionContinued()")
          .append(" threw an exception:")
          .toString(),
          e);
        throw e;
      }
    }
    // Counted for every call, with or without a provider, as callFinishedInternal always
    // decreases the count.
    server.increaseRequestsInProcess();
    
    if (Trace.isOn(16))
      Trace.fireTrace(16, "[JCoAPI] ServerWorker.callStartedInternal() returns session ID " + currentSessionID);
    
    return currentSessionID;
  }

  /**
   * Decreases the in-process count before touching the provider, so the count drops even if the
   * provider throws. With a provider, a connection still without a session ID finishes the session
   * started for this call, using the ID returned by callStartedInternal; a connection with a
   * session ID, for example one made stateful by setStateful during the call, is passivated under
   * that ID.
   */
  @Override
  final void callFinishedInternal(String currentSessionID) {

    
    if (Trace.isOn(16)) Trace.fireTrace(16,
        new StringBuilder(160)
            .append("[JCoAPI] ServerWorker.callFinishedInternal() uses cached SessionReferenceProvider: ")
            .append(sessionRefProvider == null ? "null" : sessionRefProvider.getClass().getName())
            .toString());
    
    server.decreaseRequestsInProcess();
    
    if (sessionRefProvider != null) {
      // J2EE session
      String sessionID = conn.getSessionId();
      try {
        if (sessionID == null) {
          // hand over session ID that was returned by jcoServerSessionStarted()
          sessionRefProvider.jcoServerSessionFinished(currentSessionID);
        }
        else {
          sessionRefProvider.jcoServerSessionPassivated(sessionID);
        }
      } catch (RuntimeException e) {
        if (Trace.isOn(2))
          Trace.fireTrace(2,
          new StringBuilder(85)
          .append("[JCoAPI] SessionReferenceProvider.")
              .append(sessionID == null ? "jcoServerSessionFinished()" : "jcoServerSessionPassivated()")
          .append(" threw an exception:")
          .toString(),
          e);
        throw e;
      } catch (Error e) {
        if (Trace.isOn(2))
          Trace.fireTrace(2,
          new StringBuilder(85)
          .append("[JCoAPI] SessionReferenceProvider.")
              .append(sessionID == null ? "jcoServerSessionFinished()" : "jcoServerSessionPassivated()")
          .append(" threw an exception:")
          .toString(),
          e);
        throw e;
      }
    
      // Reached only after the provider call succeeds; if it throws, the cached provider stays
      // set.
      sessionRefProvider = null;
    }  
  }
  

  /**
   * For a stateful connection the provider is obtained if needed and the session continued before
   * the factory's sessionClosed runs, and afterwards the runtime context is released and the
   * session finished; each step's failure is only traced so the later steps still run.
   */
  @Override
  protected void onSessionClose(String message, boolean error) {

  	String sessionID = conn.getSessionId();
    if (sessionID != null) {
  	  if (sessionRefProvider == null)
  	    sessionRefProvider = sessionManager.getSessionReferenceProvider();
  	  if (sessionRefProvider != null) {
		try {
	  	  sessionRefProvider.jcoServerSessionContinued(sessionID);
		}
		catch (Throwable th) {
		  if (Trace.isOn(2))
		    Trace.fireTrace(2, "[JCoAPI] SessionReferenceProvider.jcoServerSessionContinued() threw an exception:", th);
		}
  	  }
    }

    if (Trace.isOn(16)) Trace.fireTrace(16, "[JCoAPI] ServerWorker.onSessionClose(): session is closed");
    
    try {
      // The factory is told about the closed session whether or not the connection had a session
      // ID.
      callHandlerFactory.sessionClosed(ctx, message, error);
    }
    catch (Throwable th) {
    	if (Trace.isOn(2))
    		Trace.fireTrace(2, "[JCoAPI] sessionClosed() in ServerWorker.onSessionClose() threw an exception:", th);
    }
    if (sessionID != null) {
      // Looked up with false here and null-checked, so a missing context is skipped rather than
      // acted on.
      Context context = sessionManager.getRuntimeContext(sessionID, false);
      if(context != null) {
        try {
          // The connection is detached from the context before the context is released.
          context.setServerConnection(null);
          sessionManager.releaseRuntimeContext(context);
        }
        catch (Throwable th) {
          if (Trace.isOn(2))
            Trace.fireTrace(2, "[JCoAPI] releaseRuntimeContext() in ServerWorker.onSessionClose() threw an exception:", th);
        }
      }
  	  if (sessionRefProvider != null) {
  	  	try {
      	  sessionRefProvider.jcoServerSessionFinished(sessionID);
  	  	}
  	  	catch (Throwable th) {
  	  	  if (Trace.isOn(2))
  	  	    Trace.fireTrace(2, "[JCoAPI] SessionReferenceProvider.jcoServerSessionFinished() threw an exception:", th);
  	  	}
  	  	// Cleared so the next call fetches the provider again.
  	  	sessionRefProvider = null;
  	  }
    }
  }
  
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#setState(byte)
	 */
	@Override
	void setState(byte state) {
		conn.setState((byte) state);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.ServerWorker#getState()
	 */
	@Override
	byte getState() {
		return conn.state;
	}

	/**
	 * Sends a function call back to the partner over the connection this worker is currently
	 * serving.
	 */
	protected class CallbackHandlerImpl implements CallbackHandler {

		/**
		 * Flag 4 is set only between the loop marking the connection for handling and its finally
		 * block, so a callback outside request handling fails with error 128.
		 */
		void checkState(){
			if((conn.state & 0x04) == 0)
				throw new JCoRuntimeException(
					128, 
					"JCO_ERROR_NOT_SUPPORTED",
					"CallbackHandler can be used only during request handling");
		}
		/* (non-Javadoc)
		 * @see com.sap.conn.jco.server.JCoServerRunnable.CallbackHandler#execute(com.sap.conn.jco.JCoFunction)
		 */
		public void execute(JCoFunction function) throws JCoException {
	    checkState();
	    
			// Start time used only for the duration shown in the trace after execute returns.
			long start_time_callback = System.currentTimeMillis();
			String name = function.getName();
			DefaultParameterList importParams =
				(DefaultParameterList)function.getImportParameterList();
			DefaultParameterList changingParams =
				(DefaultParameterList)function.getChangingParameterList();
			DefaultParameterList exportParams =
				(DefaultParameterList)function.getExportParameterList();
			DefaultParameterList tablesParams =
				(DefaultParameterList)function.getTableParameterList();
			// Read once so the endTask in finally matches the startTask made here even if
			// monitoring is switched during the call.
			boolean isTaskMonitorOn = DefaultServer.jcoRuntime.isTaskMonitorOn();
            if(isTaskMonitorOn){
              DefaultServer.jcoRuntime.startTask(
              		new StringBuilder(100)
              			.append("JCo executing ")
              			.append(name)
              			.append(" [")
              			.append(conn.attributes.sysid)
              			.append('|')
              			.append(conn.attributes.getPartnerHost())
              			.append('|')
              			.append(conn.getConversationID())
              			.append(']')
              	.toString());
            }

		  	// Before the call, flag 8 is set on import and changing fields that are inactive or
		  	// uninitialized, and on table and export fields that are only inactive;
		  	// checkIfInitialized runs on the import and changing lists first.
		  	if (importParams != null) {
      		importParams.checkIfInitialized();
          for(int i = 0; i < importParams.getMetaData().getFieldCount(); i++) {
        	  if(!importParams.isActive(i) || !importParams.isInitialized(i))
        	    importParams.flags[i] |= 8;
          }
	  	  }
  			if (tablesParams != null) {
          for(int i = 0; i < tablesParams.getMetaData().getFieldCount(); i++) {
            if(!tablesParams.isActive(i))
              tablesParams.flags[i] |= 8;
          }
  			}
	  	  if (changingParams != null) {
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
			  if (Trace.isOn(8)) {
				StringBuilder buf = new StringBuilder(120)
				  .append("[JCoAPI] ServerWorker.execute(")
				  .append(name)
				  .append(") on handle [")
				  .append(conn.getConnectionHandle())
				  .append("]");
				if (Trace.isOn(32)) {
				  Trace.dumpFunction(buf, true, true, false, function);
				}
				Trace.fireTrace(8, buf.toString());
			  }
			  // Any of the four parameter lists may be null; the function is cast to AbapFunction
			  // to read its ASXML support and class exception mode, so any other JCoFunction
			  // implementation fails here with ClassCastException.
			  conn.middlewareServer.execute(
				  DefaultServerWorker.this,
				  name,
				  importParams,
				  tablesParams,
				  changingParams,
				  exportParams,
				  ((AbapFunction)function).supportsASXML(),
				  ((AbapFunction)function).getAbapClassExceptionMode());
			  if (Trace.isOn(8)) {
				StringBuilder buf = new StringBuilder(200)
				  .append("[JCoAPI] ServerWorker.execute(")
				  .append(name)
				  .append(") on handle [")
				  .append(conn.getConnectionHandle())
				  .append("] returns after ")
				  .append(System.currentTimeMillis() - start_time_callback)
				  .append(" ms");
				if (Trace.isOn(32)) {
				  Trace.dumpFunction(buf, false, false, true, function);
				}
				Trace.fireTrace(8, buf.toString());
			  }
			} catch (AbapException ex) {
			  if (Trace.isOn(4))
				Trace.fireTrace(
					4,
					new StringBuilder(140)
					  .append("[JCoAPI] ServerWorker.execute(")
					  .append(name)
					  .append(") threw an ABAP exception: ")
					  .append(ex.toString())
					  .toString());
			  throw ex;
			} catch (JCoException ex) {
			  // With trace level 128 on, the exception object is passed to the trace; at level 2
			  // only its toString is written.
			  if (Trace.isOn(128))
				  	Trace.fireTrace(
						2,
						new StringBuilder(90)
						  .append("[JCoAPI] ServerWorker.execute(")
						  .append(name)
						  .append(") threw a non-ABAP exception:")
						  .toString(), ex);
			  else if (Trace.isOn(2))
					  	Trace.fireTrace(
							2,
							new StringBuilder(140)
							  .append("[JCoAPI] ServerWorker.execute(")
							  .append(name)
							  .append(") threw a non-ABAP exception: ")
							  .append(ex.toString())
							  .toString());
			  throw ex;
			} catch (Exception ex) {
			  if (Trace.isOn(128))
				  	Trace.fireTrace(
						2,
						new StringBuilder(90)
						  .append("[JCoAPI] ServerWorker.execute(")
						  .append(name)
						  .append(") threw an exception:")
						  .toString(), ex);
			  else if (Trace.isOn(2))
				Trace.fireTrace(
					2,
					new StringBuilder(140)
					  .append("[JCoAPI] ServerWorker.execute(")
					  .append(name)
					  .append(") threw an exception: ")
					  .append(ex.toString())
					  .toString());
			  // Every other exception is wrapped as error 108, JCO_ERROR_INTERNAL, keeping the
			  // original as the cause.
			  throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
			} finally {
				// Flag 8 is removed from every field of every list again, so the marking made
				// before the call never outlives this execute, whether it returned or threw.
				if (importParams != null)
          for(int i = 0; i < importParams.getMetaData().getFieldCount(); i++) {
            importParams.flags[i] &= ~8;
          }
        if (tablesParams != null)
          for(int i = 0; i < tablesParams.getMetaData().getFieldCount(); i++) {
            tablesParams.flags[i] &= ~8;
          }
  			if(changingParams != null)
    			for(int i = 0; i < changingParams.getMetaData().getFieldCount(); i++) {
    				changingParams.flags[i] &= ~8;
    			}
  	 		if(exportParams != null)
  		 		for(int i = 0; i < exportParams.getMetaData().getFieldCount(); i++) {
  			 		exportParams.flags[i] &= ~8;
  		 		}
          if(isTaskMonitorOn){
            DefaultServer.jcoRuntime.endTask();
          }
      }
		}
	}

	/**
	 * Context handed to the application's handlers; it reads the worker's current connection on
	 * each call, so its values follow whichever request the worker is serving.
	 */
	class ServerContext implements JCoServerContext {

		JCoServerCallType callType = JCoServerCallType.SYNCHRONOUS;
		BgRfcCallContext bgRfcCallCtx = new BgRfcCallContext();
		/**
		 * Set by onCheckTID and onCommit and cleared by onRollback; null outside tRFC processing.
		 */
		String tid;
		
		public JCoAttributes getConnectionAttributes() {
			try {
				return conn.getAttributes();
			}
			catch (JCoException e) {
				if (Trace.isOn(2))
					Trace.fireTrace(2, "[JCoAPI] ServerConnection.getAttributes() threw an exception: ", e);
				// A failure to read the attributes is traced and reported as null rather than
				// thrown.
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

		public boolean isInTransaction() {
			// True during tRFC processing, when a TID is set, or during bgRFC, when the unit
			// identifier has a type.
			return tid != null || bgRfcCallCtx.unitIdentifier.getType() != null;
		}
		
		public JCoServerCallType getCallType() {
			return callType;
		}
				
		public JCoUnitIdentifier getUnitIdentifier() {
			// The unit identifier object always exists in this context; a null type means no unit
			// is active and is reported as null.
			if (bgRfcCallCtx.unitIdentifier.getType() != null)
				return bgRfcCallCtx.unitIdentifier;
			else return null;
		}

		public JCoBackgroundUnitAttributes getFunctionUnitAttributes() {
			// Unit attributes are returned only for background unit calls; any other call type
			// yields null.
			if (getCallType() == JCoServerCallType.BACKGROUND_UNIT)
				return bgRfcCallCtx.unitAttributes;
			else return null;
		}

		public boolean isStatefulSession() {
			return getSessionID() != null;
		}

		/**
		 * Switching to stateful only acts when the connection has no session ID yet: the session
		 * ID comes from the provider's current session reference, from the provider cached by
		 * callStartedInternal or else fetched from the session manager, or from the conversation
		 * ID when none is found; the connection is then bound to a runtime context for that ID.
		 * Switching to stateless detaches that context and clears the session state. Asking for
		 * the state the connection already has does nothing.
		 */
		public void setStateful(boolean stateful) {
			
			if (Trace.isOn(16))
				Trace.fireTrace(16, new StringBuilder(42).append("[JCoAPI] ServerContext.setStateful(").append(stateful).append(')').toString());

			String connectionSessionId = conn.getSessionId();
		    if (stateful && connectionSessionId == null) {
	
		        String sessionID = null;
		        JCoSessionReference sesRef = null;
		        
		        // Try to get JCoRuntime container session first
		        SessionReferenceProvider sesRefProvider = sessionRefProvider;
		        if (sesRefProvider == null)
		          sesRefProvider =  sessionManager.getSessionReferenceProvider();
		        
		        if (sesRefProvider != null) {
		          
		          // J2EE session provider
		          if (Trace.isOn(16))
		            Trace.fireTrace(16, new StringBuilder(120)
		                .append("[JCoAPI] Use ")
		                .append(sesRefProvider == sessionRefProvider ? "central" : "cached")  
		                .append(" SessionReferenceProvider: ")
		                .append(sesRefProvider.getClass().getName())
		                .toString());
		            
		  
		          try {
		            // Provider failures are traced as critical and not rethrown, so the
		            // conversation ID fallback below still applies.
		            sesRef =  sesRefProvider.getCurrentSessionReference(null);
		            if (sesRef == null)
		            {
		              Trace.fireTraceCritical("[JCoAPI] SessionReferenceProvider.getCurrentSessionReference(null) returned null");
		            } 
		            else 
		                sessionID = sesRef.getID();
		          } catch(Exception e) {
		            Trace.fireTraceCritical(new StringBuilder(85)
		                  .append("[JCoAPI] ")
		                  .append(sesRef == null ? "SessionReferenceProvider.getCurrentSessionReference(null)" : "JCoSessionReference().getID()")
		                  .append(" threw an exception:")
		                  .toString(),
		                  e);
		          }
		        }
		        if (sessionID == null) {
                  Trace.fireTraceCritical("[JCoAPI] The current session ID is null and the conversation ID will be used instead");
		          sessionID = conn.getConversationID();
		        }
		        conn.setSessionState(true, sessionID);
		        
		        // This lookup passes true and its result is used without a null check, unlike the
		        // false lookups elsewhere.
		        Context context = sessionManager.getRuntimeContext(sessionID, true);
		        context.setServerConnection(conn);
		        // The session reference is attached only when the provider returned one; with the
		        // conversation ID fallback none is set.
		        if (sesRef != null)
		          context.setSessionReference(sesRef, null);
		          
		    }
		    else if (!stateful && connectionSessionId != null) {
		      
		        Context context = sessionManager.getRuntimeContext(connectionSessionId, false);
		        if (context != null)
		          context.setServerConnection(null);
		        // The session ID is passed along with the stateless flag.
		        conn.setSessionState(false, connectionSessionId);
		    }
			
		}
	}
	
	/**
	 * Holds bgRFC data for the worker's context; the unit identifier is never null and its type
	 * shows whether a unit is in progress, while the attributes stay null until assigned.
	 */
	final static class BgRfcCallContext {
		AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
		JCoBackgroundUnitAttributes unitAttributes = null;
	}
	
	/**
	 * Base for both dispatch styles: subclasses find a handler and run it, and getFunction looks
	 * the function up in the server's repository for the given context; the factory argument of
	 * the second constructor is not used.
	 */
	public abstract class CallDispatcher {

	  protected CallDispatcher(){}
		protected CallDispatcher(JCoServerCallHandlerFactory factory) {
		}
		
		protected abstract Object handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
		
		protected JCoFunction getFunction(JCoServerContext serverCtx, String functionName) throws JCoException {
			return server.getRepository(serverCtx).getFunction(functionName);
		}
	}
	
	public class FunctionDispatcher extends CallDispatcher {

		private JCoServerFunctionHandlerFactory aFactory;

		public FunctionDispatcher(JCoServerFunctionHandlerFactory factory) {
			super();
			this.aFactory = factory;
		}

		/**
		 * Asks the factory for a handler by function name, runs it on the function in place, and
		 * returns it. A factory exception is traced at level 2 and rethrown, a null handler
		 * becomes error 128, and the duration traced afterwards is measured from the connection's
		 * start time, not from the lookup.
		 */
		protected JCoServerFunctionHandler handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {

			JCoServerFunctionHandler handler = null;
			String errorMsg = null;

			if (Trace.isOn(8))
				Trace.fireTrace(8, new StringBuilder(125).append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] before getCallHandler()").toString());

			try {
				handler = aFactory.getCallHandler(serverCtx, function.getName());
			} catch (RuntimeException re) {
				errorMsg = re.toString();
				throw re;
			} catch (Error er) {
				errorMsg = er.toString();
				throw er;
			} finally {
				// errorMsg is set only on the exception paths, so this finally block can tell a
				// failed lookup from a successful one.
				if (errorMsg != null)
					Trace.fireTrace(2, new StringBuilder(160).append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] getCallHandler() fails with: ").append(errorMsg).toString());
				else
					if (Trace.isOn(8))
						Trace.fireTrace(8, new StringBuilder(200).append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] after getCallHandler() returns ").append(handler != null ? handler.getClass().getName() : "null").toString());				
			}
			if (handler == null)
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",	new StringBuilder(180).append("The JCoServerFunctionHandlerFactory ").append(aFactory.getClass().getName()).append(" returns null for function name ").append(function.getName()).toString());

			if (Trace.isOn(8)) {
				StringBuilder buf = new StringBuilder(125).append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] before handleRequest()");
				if (Trace.isOn(32))
					Trace.dumpFunction(buf, true, true, false, function);
				Trace.fireTrace(8, buf.toString());
			}

			handler.handleRequest(serverCtx, function);

			if (Trace.isOn(8)) {
				StringBuilder buf = new StringBuilder(150).append("[JCoAPI] FunctionDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] after handleRequest() returns after ").append(System.currentTimeMillis() - conn.start_time).append(" ms");
				if (Trace.isOn(32))
					Trace.dumpFunction(buf, false, false, true, function);
				Trace.fireTrace(8, buf.toString());
			}
			return handler;
		}
	}
	
	public class RequestDispatcher extends CallDispatcher {
		
		private JCoServerRequestHandlerFactory aFactory;

		public RequestDispatcher(JCoServerRequestHandlerFactory factory) {
			super();
			this.aFactory = factory;
		}

		/**
		 * Same lookup and error handling as FunctionDispatcher, but the handler receives a
		 * DefaultRequest wrapping the function together with the response that request supplies,
		 * instead of the function itself.
		 */
		protected JCoServerRequestHandler handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {

			JCoServerRequestHandler handler = null;
			String errorMsg = null;
			
			if (Trace.isOn(8))
				Trace.fireTrace(8, new StringBuilder(125).append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] before getCallHandler()").toString());

			try {
				handler = aFactory.getCallHandler(serverCtx, function.getName());
			} catch (RuntimeException re) {
				errorMsg = re.toString();
				throw re;
			} catch (Error er) {
				errorMsg = er.toString();
				throw er;
			} finally {
				if (errorMsg != null)
					Trace.fireTrace(2, new StringBuilder(160).append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("]  getCallHandler() fails with: ").append(errorMsg).toString());
				else
					if (Trace.isOn(8))
						Trace.fireTrace(8, new StringBuilder(200).append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] after getCallHandler() returns ").append(handler != null ? handler.getClass().getName() : "null").toString());				
			}
			
			if (handler == null)
				throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED",	new StringBuilder(180).append("The JCoServerRequestHandlerFactory ").append(aFactory.getClass().getName()).append(" returns null for function name ").append(function.getName()).toString());
			
			if (Trace.isOn(8)) {
				StringBuilder buf = new StringBuilder(125).append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] before handleRequest()");
				if (Trace.isOn(32))
					Trace.dumpFunction(buf, true, true, false, function);
				Trace.fireTrace(8, buf.toString());
			}

			DefaultRequest request = new DefaultRequest(function);
			DefaultResponse response = request.getResponse();
			
			handler.handleRequest(serverCtx, request, response);

			if (Trace.isOn(8)) {
				StringBuilder buf = new StringBuilder(150).append("[JCoAPI] RequestDispatcher.handleRequest(").append(function.getName()).append(") on handle [").append(getConnectionHandle()).append("] after handleRequest() returns after ").append(System.currentTimeMillis() - conn.start_time).append(" ms");
				if (Trace.isOn(32))
					Trace.dumpFunction(buf, false, false, true, function);
				Trace.fireTrace(8, buf.toString());
			}
			return handler;
		}
	}

	/**
	 * Implements both the TID and the unit ID handler interfaces by throwing JCoRuntimeException
	 * 136 from every method; the bgRFC methods and the tRFC methods use different messages, and
	 * commit and rollback are overloaded on a unit identifier versus a TID string.
	 */
	private static class DenyTxHandler implements JCoServerTIDHandler, JCoServerUnitIDHandler {

		public boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, 
				"JCO_ERROR_ILLEGAL_STATE", "No background unit handler is installed. Unable to process bgRFC units.");
		}

		public void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, 
				"JCO_ERROR_ILLEGAL_STATE", "No background unit handler is installed. Unable to process bgRFC units.");
		}

		public void confirmUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, 
				"JCO_ERROR_ILLEGAL_STATE", "No background unit handler is installed. Unable to process bgRFC units.");
		}

		public JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverCtx, 	JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, 
				"JCO_ERROR_ILLEGAL_STATE", "No background unit handler is installed. Unable to process bgRFC units.");
		}

		public void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier) {
			throw new JCoRuntimeException(136, 
				"JCO_ERROR_ILLEGAL_STATE", "No background unit handler is installed. Unable to process bgRFC units.");
		}

		public boolean checkTID(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136,
				"JCO_ERROR_ILLEGAL_STATE", "No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}

		public void commit(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136,
				"JCO_ERROR_ILLEGAL_STATE", "No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}

		public void confirmTID(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136,
				"JCO_ERROR_ILLEGAL_STATE", "No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}

		public void rollback(JCoServerContext serverCtx, String tid) {
			throw new JCoRuntimeException(136,
				"JCO_ERROR_ILLEGAL_STATE", "No transaction handler is installed. Unable to process tRFC/qRFC requests.");
		}		
	}

}
