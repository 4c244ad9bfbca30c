/*
 * Runnable task that removes outdated metadata from a repository's cache. It holds the repository
 * only through a weak reference, so pending checks do not keep an otherwise unused repository
 * alive; once the repository is gone, a run does nothing. A counter tracks runs in progress for
 * isRunning, and exceptions from the cleanup are traced at level 2 and swallowed, so they never
 * reach the caller.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRepository;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

final class RepositoryChecker implements RunnableTask {

    RepositoryChecker(JCoRepository repository)
    {
        repositoryRef = new WeakReference<JCoRepository>(repository);
    }

    @Override
    public boolean isRunning()
    {
        // True while at least one run is in progress; overlapping runs are counted separately.
        return runningCounter.get()>0;
    }

    @Override
    public void run()
    {
        // The counter goes up before any work and down in the finally block, so isRunning stays
        // correct even when the run throws.
        runningCounter.incrementAndGet();
        try {
            JCoRepository repository = repositoryRef.get();
            if(null!=repository) {
                try {
                    repository.removeOutdatedMetaDataFromCache();
                }
                catch(Exception ex) {
                    // The cleanup failure is only traced, so one failed run does not stop later
                    // runs.
                    if(Trace.isOn(2, true)) {
                        Trace.fireTrace(2, 
                            new StringBuilder(140)
                                .append("[JCoAPI] RepositoryChecker for repository ")
                                .append(repository.getName())
                                .append(" caught an exception thrown by removeOutdatedMetaDataFromCache():")
                            .toString(), ex);
                    }
                }
            }
        }
        finally {
            runningCounter.decrementAndGet();
        }
    }
    
    private AtomicInteger runningCounter = new AtomicInteger();
    private WeakReference<JCoRepository> repositoryRef;
}
