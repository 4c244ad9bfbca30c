package com.sap.conn.jco.ext;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * JCo Session Reference provider.
 * 
 * <p>A default implementation of a session reference provider that
 * keeps the current session reference per thread.</p>
 */
public class DefaultSessionReferenceProvider implements SessionReferenceProvider 
{
	private ThreadLocal<SessionReference> threadLocalSessionRef = new ThreadLocal<SessionReference>();
	/**
	 * Map of session references related to client sessions.
	 * These session references are mapped to session IDs.
	 * The {@link SessionReference#refToThread} reference is 
	 * used to check the session's lifetime.    
	 */
	private Map<String, SessionReference> activeClientSessions = Collections.synchronizedMap(new HashMap<String, SessionReference>());
	/**
	 * Map of session references related to passivated server sessions.
	 * These session references are mapped to session IDs.
	 * The {@link SessionReference#refToThread} reference is 
	 * set to null to declare an inactive session.    
	 */
	private Map<String, SessionReference> statefulServerSessions = Collections.synchronizedMap(new HashMap<String, SessionReference>());

    /**
     * Whether scope session references are returned.
     */
    private boolean supportsScopes; 

	/**
	 * Constructs a new SessionReferenceProvider that supports scopes.
	 * @see #DefaultSessionReferenceProvider(boolean)
	 */
	public DefaultSessionReferenceProvider()
	{
		this(true);
	}

	/**
	 * Constructs a new SessionReferenceProvider.
	 * @param supportScopes provider supports stateful scopes 
     * @see #DefaultSessionReferenceProvider()
	 */
	public DefaultSessionReferenceProvider(boolean supportScopes )
	{   
		supportsScopes = supportScopes;
		
	}
	
	/**
	 * Returns the current session reference for the scope 
	 * which is indicated by the scope type parameter. If the current
	 * thread has no session reference yet, a new client session
	 * reference is created containing a session ID based on the 
	 * current thread ID.
	 * <p>
	 * If scope type is not null and scopes are supported, a scope 
	 * session reference is returned whose ID uses the scope type as 
	 * suffix of the current session ID. The same instance is returned 
	 * for the same session and scope type.
	 */
	public JCoSessionReference getCurrentSessionReference(String scopeType) 
	{
		SessionReference ref = threadLocalSessionRef.get();
		if( ref == null ) 
		{
			ref = new SessionReference(false);
			// register in activeClientSessions. 
			// We need it to verify session's lifetime.
			activeClientSessions.put(ref.getID(), ref);
			threadLocalSessionRef.set(ref);
		}
		if( scopeType != null && supportsScopes )
		{
			return ref.getScopeSessionReference(scopeType);
		}
		return ref;
	}

	/**
	 * Returns true for server sessions, and for client sessions that 
	 * are known and whose thread is still alive. Client sessions whose 
	 * thread has ended are unregistered.
	 */
	public boolean isSessionAlive(String id)
	{
		if(id.charAt(0) == 'S')  // server session
		{
			// server sessions are always treated as alive
			return true;
		}
		else //client session
		{
			// cut off a scope appendix ":[scopeType]" to get the client session ID
		    String clientSessionID = id;
			if(id.charAt(id.length()-1) == ']')
				clientSessionID = id.substring(0, id.indexOf(':'));
			SessionReference ref = activeClientSessions.get(clientSessionID);
			if(ref != null)
			{
				if (ref.isAlive()) // check if this is also a valid one
				{
					return true; 
				}
				else
				{
				    activeClientSessions.remove(clientSessionID);
				}
			}
		}
		return false;
	}

	/**
	 * Creates a new server session reference for the current thread.
	 * Fails if the current thread already has a server session; 
	 * an existing client session of the thread is unregistered.
	 */
	public JCoSessionReference jcoServerSessionStarted() 
	{
		SessionReference ref = threadLocalSessionRef.get();
		if( ref != null)
		{	
			if ( !ref.isClientSession() )
			{
				throw new SessionException(
						SessionException.Type.CREATE_SESSION,
						new StringBuilder(250)
								.append("Session conflict. A new session could not be created within the current thread session '")
								.append(ref.getID()).append("'.").toString());
			}
			activeClientSessions.remove(ref.getID());
		}
		ref = new SessionReference(true);
		threadLocalSessionRef.set(ref);
		return ref;
	}

	/**
	 * Releases the passed session ID by passivating it.
	 * 
	 * @param id session ID
	 */
	public void jcoServerSessionPassivated(String id) 
	{
		SessionReference ref = threadLocalSessionRef.get();
		if( ref == null )
		{
			throw new SessionException(
					SessionException.Type.PASSIVATE_SESSION,
					new StringBuilder(250)
							.append("Session not active. The session '")
							.append(id)
							.append("' could not be passivated within the current thread.").toString());
		}
		if( ref.isClientSession() )
		{
			throw new SessionException(
					SessionException.Type.PASSIVATE_SESSION,
					new StringBuilder(250)
							.append("Session type mismatch. The session '")
							.append(id)
							.append("' could not be passivated within the current thread session '")
							.append(ref.getID()).append("'.").toString());
		}

		if( !ref.getID().equals(id) )
		{
			throw new SessionException(
					SessionException.Type.PASSIVATE_SESSION,
					new StringBuilder(250)
							.append("Session ID mismatch. The session '")
							.append(id)
							.append("' could not be passivated within the current thread session '")
							.append(ref.getID()).append("'.").toString());
		}
		if( !ref.isServerContextStateful() )
		{
			// keep the session so that it can be continued later
			statefulServerSessions.put(ref.getID(), ref);
		}
		ref.passivate();
		threadLocalSessionRef.set(null);

	}

	/**
	 * Continues the passed session ID.
	 * 
	 * @param id session ID
	 */
	public void jcoServerSessionContinued(String id) 
	{
		SessionReference ref = threadLocalSessionRef.get();
		if( ref != null)
		{
			if( !ref.isClientSession() )
			{
				throw new SessionException(
						SessionException.Type.RESTORE_SESSION,
						new StringBuilder(250)
								.append("Session conflict. The passivated session '")
								.append(id)
								.append("' could not be restored within the current thread session '")
								.append(ref.getID()).append("'.").toString());
			}
			else
			{
				activeClientSessions.remove(ref.getID());
			}
		}
		ref = statefulServerSessions.get(id);
		
		if( ref == null || ref.isActive() )
		{
			throw new SessionException(
					SessionException.Type.RESTORE_SESSION,
					new StringBuilder(250)
							.append("Session not found. The passivated session '")
							.append(id)
							.append("' could not be restored.").toString());
		}
		ref.activate();
		threadLocalSessionRef.set(ref);
	}

	/**
	 * Destroys the passed session ID.
	 * 
	 * @param id session ID
	 */
	public void jcoServerSessionFinished(String id) {
		SessionReference ref = threadLocalSessionRef.get();
		if( ref == null )
		{
			throw new SessionException(
					SessionException.Type.DESTROY_SESSION,
					new StringBuilder(250)
							.append("Session not active. The session '")
							.append(id)
							.append("' could not be destroyed within the current thread.").toString());
		}
		if( ref.isClientSession() )
		{
			throw new SessionException(
					SessionException.Type.DESTROY_SESSION,
					new StringBuilder(250)
							.append("Session type mismatch. The session '")
							.append(id)
							.append("' could not be destroyed within the current thread session '")
							.append(ref.getID()).append("'.").toString());
		}

		if( !ref.getID().equals(id) )
		{
			throw new SessionException(
					SessionException.Type.DESTROY_SESSION,
					new StringBuilder(250)
							.append("Session ID mismatch. The session '")
							.append(id)
							.append("' could not be destroyed within the current thread session '")
							.append(ref.getID()).append("'.").toString());
		}
		if( ref.isServerContextStateful() )
		{
			statefulServerSessions.remove(ref.getID());
		}
		// mark inactive
		ref.passivate();
		threadLocalSessionRef.set(null);
	}

	public void setSessionEventListener(
			SessionEventListener eventListener) {
		
	}
	
	public boolean supportsEvents() {
		return false;
	}

	
	static class SessionReference implements JCoSessionReference 
	{
		/**
		 * A counter for the returned client session IDs.
		 */
		private static long clientSessionCounter = 0L;
		/**
		 * A counter for the returned server session IDs.
		 */
		private static long serverSessionCounter = 0L;
		
		private String ID = null;
		/**
		 * whether this is a server session
		 */
		private boolean isServerSession = false;
		/**
		 * tells whether a server session is stateful
		 */
		private boolean isServerContextStateful = false;
		/**
		 * tells whether the context declares stateful behavior
		 */
		private boolean isClientContextStateful = false;
		/**
		 * a reference to thread. This information is used to check
		 * the session life time. If it is not set this refers to 
		 * a passivated session. 
		 * See also {@link #passivate()}
		 * or {@link #isAlive()}
		 */
		private WeakReference<Thread> refToThread = new WeakReference<Thread>(Thread.currentThread());
		private Map<String, ScopeSessionReference> scopeSessionRefs = null;

		SessionReference(boolean isServer)
		{
			long idx;
			// the counters are shared by all instances
			synchronized (SessionReference.class) 
			{
				if(isServer)
				{
					idx = ++serverSessionCounter;
				}
				else
				{
					idx = ++clientSessionCounter;
				}
				ID = new StringBuilder(48)
					.append(isServer ? "Server" : "Client").append('-')
					.append(Thread.currentThread().getId()).append('-')
					.append(idx).toString();
				isServerSession = isServer;
			}

		}

		ScopeSessionReference getScopeSessionReference(String scopeType)
		{
			ScopeSessionReference sref = null;
			if( scopeSessionRefs == null )
			{
				scopeSessionRefs = new HashMap<String, ScopeSessionReference>(3);
			}
			else
			{
				sref = scopeSessionRefs.get(scopeType);
			}
			if( sref == null )
			{
				sref = new ScopeSessionReference(this, scopeType);
				scopeSessionRefs.put(scopeType, sref);
			}
			return sref;
		}
		
		boolean isClientSession()
		{
			return !isServerSession;
		}
		
		boolean isServerSession()
		{
			return isServerSession;
		}
		
		boolean isAlive()
		{
			if( isServerSession )
				return true; // server sessions are always treated as alive
			Thread thread = ( refToThread != null ) ? refToThread.get() : null;
			if (thread != null)
			{
				return thread.isAlive();
			}
			else
			{
				return false;
			}
		}
		
		void activate()
		{
			refToThread = new WeakReference<Thread>(Thread.currentThread());
		}
		
		boolean isActive()
		{
			return refToThread != null;
		}
		
		void passivate()
		{
			refToThread = null;
			isServerContextStateful = true;
		}
		
		boolean isServerContextStateful()
		{
			return isServerContextStateful;
		}
		
		/**
		 * Returns a String that represents the object uniquely. 
		 */
		public String getID() 
		{
			return ID;
		}

		public void contextStarted() 
		{
			isClientContextStateful = true;
		}

		public void contextFinished() 
		{
			isClientContextStateful = false;
		}
		
		public String toString() 
		{
			StringBuilder sb = new StringBuilder(80);
			sb.append("Session Reference ").append(ID);
			sb.append(isClientContextStateful ? " [stateful]" : " [stateless]");
			return sb.toString();
		}
	}
	
	static final class ScopeSessionReference implements JCoSessionReference 
	{
		private String ID = null;
		private String scopeType = null;
		private boolean inStatefulContext = false;

		ScopeSessionReference(SessionReference parent, String scopeType) 
		{
			String parentSessionID = parent.getID();
			ID = new StringBuilder(parentSessionID.length() + scopeType.length() + 3) 
				.append(parentSessionID).append(":[")
				.append(scopeType).append(']').toString();
			this.scopeType=scopeType;
		}
		String getScopeType()
		{
		    return scopeType; 
		}
		/**
		 * Returns the string representation of the scope context.
		 */
		public String getID() 
		{
			return ID;
		}

		public void contextStarted() 
		{
		    inStatefulContext = true;
		}

		public void contextFinished() 
		{
		    inStatefulContext = false;
		}
		
		public String toString() 
		{
			StringBuilder sb = new StringBuilder(100);
			sb.append("Scope Session Reference ").append(ID);
			sb.append(inStatefulContext ? " [stateful]" : " [stateless]");
			return sb.toString();
		}
	}
}
