/*
 * Periodic job that releases idle session contexts from a shared map. Each run acts only when a
 * session reference provider is available. It takes each context whose last access is older than
 * the timeout and releases it through the runtime session manager. If the alive check is on and
 * the provider reports the session alive, it keeps the context and counts it instead, and the
 * count drives a warning or info trace. Timeout and check period are static, so every checker and
 * SessionFinalizer share them, while reset rebinds an instance to a new map.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.SessionReferenceProvider;

import java.util.concurrent.ConcurrentHashMap;

final class SessionTimeoutChecker implements AutoJobRunner.AutoJob {

    private static final int THRESHOLD_WARNING_SESSIONSALIVE = 1000;
    private static final int INTERVAL_WARNING_SESSIONSALIVE = 100;

    /**
     * Defaults: run every 300000 ms (5 minutes) and treat sessions as idle after 600000 ms (10
     * minutes).
     */
    private static long checkPeriod = 300000;
    private static long sessionTimeout = 600000;
    
    
    private boolean checkIsAlive;
    private boolean sessionEventsUsed;

    // number of alive sessions from which on a warning is traced
    private int warningSessionsAlive;
    private int reportedSessionsAlive;
    
    long lastExecution;
    ConcurrentHashMap<String, ? extends Context> contexts;

    SessionTimeoutChecker(ConcurrentHashMap<String, ? extends Context> contextsToCheck, boolean checkIsSessionAlive) {
        contexts = contextsToCheck;
        checkIsAlive = checkIsSessionAlive;
        warningSessionsAlive = THRESHOLD_WARNING_SESSIONSALIVE;
    }
    
    public void execute() {
        lastExecution = System.currentTimeMillis();

        SessionReferenceProvider sessionRefProvider = RuntimeEnvironment.getSessionReferenceProvider();
        if (sessionRefProvider != null) {
            String sessionID = null;
            Context[] ctx = contexts.values().toArray(new Context[contexts.size()]);
            int sessionsAlive = 0;

            // With session events in use the idle limit triples; for example, a 600000 ms timeout
            // becomes 1800000 ms before a context is examined.
            long lastAccessCheckTime = System.currentTimeMillis() - (sessionEventsUsed ? 3 : 1) * sessionTimeout;
            for (int i = 0; i < ctx.length; ++i) {
                try {
                    if (ctx[i].lastAccess < lastAccessCheckTime) {
                        sessionID = ctx[i].getSessionID();
                        // A context is released when alive checks are off, when it has no session
                        // ID, or when the provider says its session is gone. Otherwise it is
                        // counted as alive and kept.
                        if (!checkIsAlive || sessionID == null || !sessionRefProvider.isSessionAlive(sessionID)) {
                            ctx[i].clearServerConnection();
                            JCoRuntimeFactory.getRuntime().getSessionManager().releaseRuntimeContext(ctx[i]);
                        }
                        else {
                            ++sessionsAlive;
                        }
                    }
                } catch(Throwable th) {
                    // Any failure is traced at level 4, and processing continues with the next
                    // context.
                    if (Trace.isOn(4)) {
                        Trace.fireTrace(4, "[JCoAPI] " + th.getClass().getName() + " occurred while processing session ID: [" + sessionID + "]", th);
                    }
                }
            }
            reportedSessionsAlive = sessionsAlive;
            if (Trace.isOn(2) && sessionsAlive >= warningSessionsAlive) {
                Trace.fireTrace(2, new StringBuilder(300)
                            .append("[JCoAPI] WARNING: The SessionReferenceProvider reports ")
                            .append(sessionsAlive).append(" sessions to be still alive after the session timeout of ")
                            .append(sessionTimeout).append("ms.")
                            .append(" A permanently increasing number of sessions is an indicator for a program error in the session management area")
                            .append(" and may lead to slow performance and OutOfMemoryErrors.")
                            .toString());
                // Raises the threshold to the next multiple of 100 above the count, so the warning
                // repeats only after further growth: 1000 alive gives 1100, and 1234 gives 1300.
                warningSessionsAlive = sessionsAlive / INTERVAL_WARNING_SESSIONSALIVE * INTERVAL_WARNING_SESSIONSALIVE + INTERVAL_WARNING_SESSIONSALIVE;
            }
            else if (Trace.isOn(128) && sessionsAlive > 0) {
                Trace.fireTrace(128, new StringBuilder(120)
                            .append("[JCoAPI] The SessionReferenceProvider reports ")
                            .append(sessionsAlive).append(" sessions to be still alive after the session timeout of ")
                            .append(sessionTimeout).append("ms.").toString());
            }
        }
    }

    /**
     * Rebinds the checker to another map and alive-check setting and restores the warning
     * threshold to 1000. lastExecution and sessionEventsUsed keep their values.
     */
    void reset(ConcurrentHashMap<String, ? extends Context> contextsToCheck, boolean checkIsSessionAlive) {
        contexts = contextsToCheck;
        checkIsAlive = checkIsSessionAlive;
        warningSessionsAlive = THRESHOLD_WARNING_SESSIONSALIVE;
    }

    static final long getTimeout() {
        return sessionTimeout;
    }

    static final void setTimeout(long milliseconds) {
        sessionTimeout = milliseconds;
    }

    static final long getTimeoutCheckInterval() {
        return checkPeriod;
    }

    static final void setTimeoutCheckInterval(long milliseconds) {
        checkPeriod = milliseconds;
    }

    void setSessionEventsUsed(boolean sessionEventsUsed) {
        this.sessionEventsUsed = sessionEventsUsed;
    }

    public final long getExecutePeriod() {
        return checkPeriod;
    }

    public final long getLastExecutionTime() {
        return lastExecution;
    }
}
