package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.SessionReferenceProvider;

/**
 * Base of the session managers: holds the session reference provider and the timeout checker,
 * and runs the stateful sequences of JCoContext on the context of the current session.
 */
abstract class AbstractSessionManager {

	private volatile SessionReferenceProvider sessionRefProvider;
	private volatile SessionTimeoutChecker timeoutChecker;

	/**
	 * Creates the checker that releases timed-out contexts and hands it to the runtime.
	 */
	abstract void startTimeoutChecker(JCoRuntime runtime);

	/**
	 * Returns the context of the current session for the given scope type, creating it when
	 * needed. A <code>null</code> scope type means the default scope.
	 */
	protected abstract Context getRuntimeContext(String scopeType);

	/**
	 * Returns the context of the given session, creating it only if <code>create</code> is set;
	 * otherwise a missing context gives <code>null</code>.
	 */
	protected abstract Context getRuntimeContext(String sessionId, boolean create);

	/**
	 * Removes and clears the given context, or that of the current session if it is
	 * <code>null</code>.
	 */
	protected abstract void releaseRuntimeContext(Context ctx);

	void updateSessionRefProvider(SessionReferenceProvider provider) {
		sessionRefProvider = provider;
	}

	SessionReferenceProvider getSessionReferenceProvider() {
		return sessionRefProvider;
	}

	SessionTimeoutChecker getTimeoutChecker() {
		return timeoutChecker;
	}

	void setTimeoutChecker(SessionTimeoutChecker timeoutChecker) {
		this.timeoutChecker = timeoutChecker;
	}

	/**
	 * Starts a stateful sequence for the destination on the context of the current session.
	 */
	void beginSequence(JCoDestination destination) {
		InternalDestination dest = (InternalDestination) destination;
		getRuntimeContext(dest.getScopeType()).beginSequence(dest);
	}

	/**
	 * Ends one stateful sequence for the destination; the connection is released once all
	 * sequences on it are ended. Idle contexts are left to the timeout checker.
	 */
	void endSequence(JCoDestination destination) throws JCoException {
		InternalDestination dest = (InternalDestination) destination;
		getRuntimeContext(dest.getScopeType()).endSequence(dest);
	}

	/**
	 * Tells whether the destination is in a stateful sequence in the current session.
	 */
	boolean isStateful(JCoDestination destination) {
		InternalDestination dest = (InternalDestination) destination;
		return getRuntimeContext(dest.getScopeType()).isInTx(dest);
	}
}
