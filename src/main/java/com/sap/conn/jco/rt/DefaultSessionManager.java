/*
 * Keeps per-session runtime contexts in a concurrent map keyed by session ID; the map is passed in
 * by the creator, which keeps its own reference to it. Session IDs come from the current
 * SessionReferenceProvider, and the constructor starts with a DefaultSessionReferenceProvider,
 * also registering it with RuntimeEnvironment. When the provider supports events, this manager
 * becomes its listener and removes a context on finished. The same flag goes to the timeout
 * checker that startTimeoutChecker creates over the same map. Every lookup that finds or creates a
 * context stamps its last access time.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.DefaultSessionReferenceProvider;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionEventListener;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.util.concurrent.ConcurrentHashMap;

final class DefaultSessionManager extends AbstractSessionManager implements SessionEventListener {
	
	private boolean supportsEvents;
	private ConcurrentHashMap<String, Context> contexts = null;
	
	DefaultSessionManager(ConcurrentHashMap<String, Context> contexts) {
		
		super();

		this.contexts = contexts;
		supportsEvents = false;
		SessionReferenceProvider referenceProvider = new DefaultSessionReferenceProvider();
		super.updateSessionRefProvider(referenceProvider);
		RuntimeEnvironment.setDefaultSessionReferenceProvider(referenceProvider);
	}
	
	@Override
	void startTimeoutChecker(JCoRuntime runtime) {
		
		SessionTimeoutChecker timeoutChecker = new SessionTimeoutChecker(contexts, true);
		setTimeoutChecker(timeoutChecker);
		
		// Tells the checker whether session end events are in use; updateSessionRefProvider
		// changes the setting later if the provider changes.
		timeoutChecker.setSessionEventsUsed(supportsEvents);
		runtime.startAutoJob(timeoutChecker);
		
	}

	@Override
	protected Context getRuntimeContext(String scopeType) {
		
		JCoSessionReference sessionRef = super.getSessionReferenceProvider().getCurrentSessionReference(scopeType);
		Context ctx = null;
		
		if(sessionRef != null) {
			// compute runs atomically for this key: it creates the context when none exists, then
			// binds the current session reference on every call, including for an existing
			// context.
			ctx = contexts.compute(sessionRef.getID(), (id, prevContext) -> {
				if(prevContext == null) {
					prevContext = new Context();
				}
				prevContext.setSessionReference(sessionRef, null);
				return prevContext;
			});
			ctx.setLastAccess(System.currentTimeMillis());
			return ctx;
		} else {
			// A missing session reference is traced as critical and thrown as error 153, with the
			// provider class and scope type in the message.
			String msg = new StringBuilder(160)
				.append("Session reference is null. SessionReferenceProvider: ")
				.append(super.getSessionReferenceProvider().getClass().getName())
				.append(", scope type:")
				.append(scopeType).toString();
				
			Trace.fireTraceCritical(new StringBuilder(msg.length() + 9).append("[JCoAPI] ").append(msg).toString(), true);
			throw new JCoRuntimeException(153, "JCO_ERROR_SESSION_REF_NOT_VALID", msg);
		}
	}

	@Override
	protected Context getRuntimeContext(String sessionId, boolean create) {
		
		
		// computeIfAbsent stores nothing when the function returns null, so with create false an
		// unknown ID returns null and leaves the map unchanged.
		Context ctx = contexts.computeIfAbsent(sessionId, id -> {
			if(create) {
				Context ctx_internal = new Context();
				ctx_internal.setSessionID(id);
				return ctx_internal;
			}
			return null;
		});
		
		if(ctx != null){
			ctx.setLastAccess(System.currentTimeMillis());
		}
		
		return ctx;
	}

	@Override
	protected void releaseRuntimeContext(Context ctx) {
		
		Context removed = null;
		
		// A null argument means the current session, whose ID is looked up through the provider
		// with a null scope type.
		if(ctx == null){
			JCoSessionReference sessionRef = super.getSessionReferenceProvider().getCurrentSessionReference(null);
			if(sessionRef != null) {
				String sessionID = sessionRef.getID();
				if(sessionID != null) {
					removed = contexts.remove(sessionID);
				}
			}
		} else {
			String sessionID = ctx.getSessionID();
			if(sessionID != null) {
				removed = contexts.remove(sessionID);
			}
			
			// If the given context was not the mapped one (another was mapped, none was, or it has
			// no ID), it is still detached and reset, so the caller's context is cleaned either
			// way.
			if(ctx != removed) {
				ctx.removeSessionReference();
				ctx.reset();
			}
		}
		
		if(removed != null) {
			removed.removeSessionReference();
			removed.reset();
		}
	}
	
	@Override
	void updateSessionRefProvider(SessionReferenceProvider provider) {
		
		super.updateSessionRefProvider(provider);

		// A null provider falls back to RuntimeEnvironment.getSessionReferenceProvider.
		if(super.getSessionReferenceProvider() == null) {
			// provider is null, set the factory default
			super.updateSessionRefProvider(RuntimeEnvironment.getSessionReferenceProvider());
		}
		
		provider = super.getSessionReferenceProvider();
		boolean oldSupportsEvents = supportsEvents;
		try {
			supportsEvents = provider.supportsEvents();
		} catch (AbstractMethodError ame) {
			if(Trace.isOn(4, true)) {
				Trace.fireTrace(4, new StringBuilder("[JCoAPI] A JCo 3.0 SessionReferenceProvider has been registered with DefaultSessionManager. ")
					.append("Hence, JCo can assume that there is no support for events in the implementation of ")
					.append(provider.getClass().getName())
					.toString());
			}
			supportsEvents = false;
		}
		
		if(supportsEvents) {
			provider.setSessionEventListener(this);
		}
		SessionTimeoutChecker timeoutChecker = getTimeoutChecker();
		// The checker is updated only when the flag changed and a checker exists; before
		// startTimeoutChecker runs, the flag is applied there instead.
		if(oldSupportsEvents != supportsEvents && timeoutChecker != null){
			timeoutChecker.setSessionEventsUsed(supportsEvents);
		}
	}
	
	/**
	 * Event callback: removes the finished session's context, drops its server connection and
	 * session reference, and resets it. A null or unknown ID does nothing beyond tracing.
	 */
	public void finished(String sessionID) {
		if(Trace.isOn(8, true)){
			Trace.fireTrace(8, new StringBuilder("[JCoAPI] DefaultSessionManager got event finished for session ID ")
				.append((sessionID == null) ? "null" : sessionID)
				.toString());
		}
		if(sessionID != null) {
			Context ctx = contexts.remove(sessionID);
			if(ctx != null) {
				ctx.clearServerConnection();
				ctx.removeSessionReference();
				ctx.reset();
			}
		}
	}
	
}
