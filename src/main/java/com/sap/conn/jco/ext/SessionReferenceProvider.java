/*
 * Lets the server side of the runtime track sessions that span several threads, where session
 * identity cannot be read from the current thread alone. A session begins with
 * jcoServerSessionStarted, which returns the reference object; later callbacks receive a String
 * sessionReference instead. jcoServerSessionContinued is called before each related call and
 * jcoServerSessionPassivated after it, until jcoServerSessionFinished closes the session.
 * getCurrentSessionReference and isSessionAlive can be queried from any thread in between;
 * isSessionAlive may also receive null.
 */
package com.sap.conn.jco.ext;

/**
 * Plug-in interface for supplying JCo with a way to get the session identification.
 * This plugin is used to collect and set the session identifications when performing
 * RFC calls and initializing corresponding objects.
 */
public interface SessionReferenceProvider {

    /**
     * Called by from within the runtime of a thread in session state to get the identification
     * characterized by the sessionReference.
     *
     * @param sessionReference As a JCo session may life in independent threads,
     *                         the complete identification can not be retrieved from
     *                         within the thread. And any changes of the thread are lost.
     *                         Therefore this sessionReference is handed over.
     * @return The current session identifier, stored from a previous action.
     */
    JCoSessionReference getCurrentSessionReference(String sessionReference);

    /**
     * Called from within the runtime of a thread in session state to check, whether the session is
     * still alive (no timeout).
     *
     * @param sessionReference As a JCo session may life in independent threads,
     *                         the complete identification can not be retrieved from
     *                         within the thread. And any changes of the thread are lost.
     *                         Therefore this sessionReference is handed over.
     *                         If called with <code>null</code> only the JCo runtime has timed out.
     * @return False if the session is not available anymore.
     */
    boolean isSessionAlive(String sessionReference);

    /**
     * Called directly after the execution of the RFC configured the server to be in session mode.
     * This may be a consequence of configuration (setting all modules to be in session state)
     * or as a result action of the RFM to use session state for subsequent RFC calls.
     *
     * WARNING: For ABAP RFC on ProgramID Level the ordering of a sequence of performed RFC calls
     * on the backend system may differ from the sequence on the client side. However within a session
     * the sequence of execution is kept all the time.
     */
    JCoSessionReference jcoServerSessionStarted() throws SessionException;

    /**
     * Called by the runtime of the client JVM when the server continues a session.
     * This is done before the execution of the related RFC.
     *
     * @exception SessionException This exception should only be thrown, in case the session has ended or
     *                             is not accessible for other reasons. It should not be used for
     *                             restoring session within the current thread.
     */
    void jcoServerSessionContinued(String sessionReference) throws SessionException;

    /**
     * Called by the runtime of the client JVM when the server has passivated the session.
     * This is done shortly after the execution of the related RFC.
     *
     * @exception SessionException This exception should only be thrown, in case the session has already ended or
     *                             is not accessible for other reasons.
     */
    void jcoServerSessionPassivated(String sessionReference) throws SessionException;

    /**
     * Called by the runtime of the client JVM when the server has finished the session.
     * This is done shortly after the execution of the related RFC.
     *
     * Attention: The implementor needs to make sure for himself, the that session handling is consistent
     * within the outside environment: All actions performed into the client thread need to be entirely closed.
     *
     * @exception SessionException This exception should only be thrown, in case the session does not exist
     *                             anymore.
     */
    void jcoServerSessionFinished(String sessionReference) throws SessionException;
    
    /**
     * Called by JCo to find out whether the
     * provider supports {@link SessionEventListener}
     * plug-in.
     *
     * @return <code>true</code> if events are supported,
     *         <code>false</code> otherwise.
     */
    default boolean supportsEvents() {
        // With this default, the runtime is told the provider has no listener support. A provider
        // that returns true must also override setSessionEventListener, because the default
        // version of that method has an empty body and drops the listener, so finished events
        // would never arrive.
        return false;
    }

    /**
     * Called by JCo to bind the
     * {@link SessionEventListener} to the
     * session definitions. The default implementation does nothing.
     *
     * @param eventListener The listener to update changes in existing open sessions.
     *
     * @see SessionEventListener
     */
    default void setSessionEventListener(SessionEventListener eventListener) {
    }

}
