/*
 * Finalizes the session contexts of a shared map as a periodic job that runs at
 * SessionTimeoutChecker's check interval. Each run removes idle contexts from the map, clears
 * their server connection and session reference, and resets them. When the map is empty or the
 * final sweep has run, the job unregisters itself from its runner and drops both references.
 */
package com.sap.conn.jco.rt;

import java.util.concurrent.ConcurrentHashMap;

class SessionFinalizer implements AutoJobRunner.AutoJob {

    private AutoJobRunner autoJobRunner;

    long jobCreated = 0;
    long lastExecution = 0;
    ConcurrentHashMap<String, ? extends Context> contexts;

    SessionFinalizer(AutoJobRunner parentAutoJobRunner, ConcurrentHashMap<String, ? extends Context> contextsToFinalize) {
        jobCreated = System.currentTimeMillis();
        autoJobRunner = parentAutoJobRunner;
        contexts = contextsToFinalize;
    }
    
    public void execute() {
        lastExecution = System.currentTimeMillis();

        long sessionTimeout = SessionTimeoutChecker.getTimeout();
        Context[] ctx = contexts.values().toArray(new Context[contexts.size()]);
        long lastAccessCheckTime = System.currentTimeMillis() - sessionTimeout;
        // True once the job is older than one timeout, for example 600000 ms. This finalizes every
        // context regardless of lastAccess and ends the job.
        boolean removeAll = jobCreated < lastAccessCheckTime;
        for (int i = 0; i < ctx.length; ++i) {
            if (removeAll || ctx[i].lastAccess < lastAccessCheckTime) {
                try {
                    contexts.remove(ctx[i].getSessionID());
                    ctx[i].clearServerConnection();
                    ctx[i].removeSessionReference();
                    ctx[i].reset();
                } catch(Throwable th) {
                    if (Trace.isOn(4)) {
                        Trace.fireTrace(4, "[JCoAPI] " + th.getClass().getName() + " occurred while finalizing session ID: [" + ctx[i].getSessionID() + "]", th);
                    }
                }
            }
        }
        if (removeAll || contexts.size() == 0) {
            contexts = null;
            autoJobRunner.removeJob(this);
            autoJobRunner = null;
        }
    }

    public final long getExecutePeriod() {
        return SessionTimeoutChecker.getTimeoutCheckInterval();
    }

    public final long getLastExecutionTime() {
        return lastExecution;
    }
    

}
