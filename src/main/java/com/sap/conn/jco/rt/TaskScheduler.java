/*
 * Runs repository update checkers in the background on one shared scheduled thread pool, keeping
 * at most one periodic task per repository identifier in a map. scheduleRepositoryChecker is the
 * single entry point: it creates, reschedules or removes a task according to the repository's
 * current check interval, all under the map's monitor. Each add or remove also resizes the pool so
 * it has one core thread per task, within fixed bounds. After shutdown, further scheduling calls
 * return without doing anything.
 */
package com.sap.conn.jco.rt;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to regularly schedule background tasks, such as checking repositories for updates. Implemented as a singleton.
 */
final class TaskScheduler {

	/**
	 * Bounds for the core thread count: between 1 and 12 threads however many tasks are
	 * registered.
	 */
	private static final int MIN_CORE_POOL_SIZE = 1;
	private static final int MAX_CORE_POOL_SIZE = 12;

	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Keyed by the identifier built in scheduleRepositoryChecker, and guarded by synchronizing on
	 * the map itself.
	 */
	private HashMap<String, PeriodicTask> repositoryCheckerTasks;

	// lazy-loaded singleton using the initialization-on-demand holder technique: the helper class is loaded
	// exactly when singleton() is called for the first time
	private static final class SingletonHelper {
		private static final TaskScheduler singleton = new TaskScheduler();
	}

	static TaskScheduler singleton() {
		return SingletonHelper.singleton;
	}

	private static final class PeriodicTask {
		// task identifier
		private String id;

		// interval, in minutes, between two consecutive task executions
		private long interval;

		// task to be run (i.e., repository checker)
		private RunnableTask runnable;

		// future holding the latest scheduling or next scheduling for this task
		private ScheduledFuture<?> future;
	}

	/**
	 * Threads are daemons, so pending checks do not keep the JVM alive; names run JCoTaskRunner-1,
	 * JCoTaskRunner-2 and so on.
	 */
	private final static class TaskRunnerThreadFactory implements ThreadFactory {

		private AtomicInteger counter;
		private ThreadGroup threadGroup;

		private TaskRunnerThreadFactory() {
			counter = new AtomicInteger();

			threadGroup = new ThreadGroup(JCoRuntime.jcoThreadGroup, "JCoTaskRunners");
			// A daemon thread group is destroyed automatically once its last thread ends.
			threadGroup.setDaemon(true);
		}

		public Thread newThread(Runnable r) {
			Thread thread = new Thread(threadGroup, r, new StringBuilder(16).append("JCoTaskRunner-").append(counter.incrementAndGet()).toString());
			thread.setDaemon(true);
			return thread;
		}

	}

	private TaskScheduler() {
		scheduler = new ScheduledThreadPoolExecutor(MIN_CORE_POOL_SIZE, new TaskRunnerThreadFactory());
		repositoryCheckerTasks = new HashMap<String, PeriodicTask>();
	}

	int getCorePoolSize() {
		return scheduler.getCorePoolSize();
	}

	/**
	 * Clamps the task count into the pool bounds: 0 tasks gives 1 thread, 5 gives 5, 15 gives 12.
	 * The core size is changed and traced only when the value differs.
	 */
	void adjustCorePoolSize() {
		int newCorePoolSize = repositoryCheckerTasks.size();
		if (newCorePoolSize > MAX_CORE_POOL_SIZE)
			newCorePoolSize = MAX_CORE_POOL_SIZE;
		else if (newCorePoolSize < MIN_CORE_POOL_SIZE)
			newCorePoolSize = MIN_CORE_POOL_SIZE;
		if (newCorePoolSize != scheduler.getCorePoolSize()) {
			scheduler.setCorePoolSize(newCorePoolSize);
			if (Trace.isOn(32))
				Trace.fireTrace(32, new StringBuilder(64).append("[JCoAPI] TaskScheduler adjusted its core pool size to ").append(newCorePoolSize).append((newCorePoolSize == 1 ? " thread" : " threads")).toString());
		}
	}

	// schedules a repository update checker to be periodically run, or changes its update check interval
	// - repository repository to be checked for updates
	void scheduleRepositoryChecker(BasicRepository repository) {
		if (repository == null || scheduler.isShutdown())
			return;
		// Interval in minutes; zero or less means checks are disabled.
		int repoCheckInterval = repository.getCheckInterval(); // minimum interval between two consecutive checks in minutes

		// build the identifier of the given repository from its name
		String repositoryId = repository.getName();
		if (repositoryId == null)
			repositoryId = "<null>";
		else if (repositoryId.length() == 0)
			repositoryId = "<empty>";
		// Only AbapRepository instances are keyed by name alone, so two of them with the same name
		// share one task. Other classes get the identity hash appended, e.g. "ABC <0x1f>", so each
		// instance gets its own task.
		if (!repository.getClass().equals(AbapRepository.class))
			repositoryId = new StringBuilder(repositoryId.length() + 16).append(repositoryId).append(" <0x").append(Integer.toHexString(System.identityHashCode(repository))).append('>').toString();
		// Repositories of a non-default tenant get the tenant appended, e.g. "ABC {T1}", so equal
		// names in different tenants do not collide.
		if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(repository.context)) {
			// add the tenant
			repositoryId = new StringBuilder(repositoryId.length() + 38).append(repositoryId).append(" {").append(repository.context.getTenant()).append('}').toString();
		}

		synchronized (repositoryCheckerTasks) {
			// Minutes until the first run; 0 runs it at once.
			long delay = 0;

			PeriodicTask periodicTask = repositoryCheckerTasks.get(repositoryId);

			if (periodicTask == null) {
				// minimum interval between two consecutive checks in minutes
				if (repoCheckInterval <= 0)
					return;

				periodicTask = new PeriodicTask();
				periodicTask.id = repositoryId;
				// The checker is bound to the repository passed on this first call; later calls
				// with the same identifier reuse it.
				periodicTask.runnable = new RepositoryChecker(repository);
				repositoryCheckerTasks.put(periodicTask.id, periodicTask);

				// adjust pool size only when adding new tasks and not yet the maximum
				if (scheduler.getCorePoolSize() < MAX_CORE_POOL_SIZE)
					adjustCorePoolSize();

				// if repository was created less than one minute ago, delay the first update check by one interval
				if (System.currentTimeMillis() <= repository.creationTimestamp + 60000)
					delay = repoCheckInterval;
			} else {
				if (repoCheckInterval == periodicTask.interval)
					return;

				// try to cancel the scheduled task (do not interrupt, as we do not want to interfere with task execution)
				periodicTask.future.cancel(false);

				if (repoCheckInterval <= 0) {
					// checks are disabled: remove the task and shrink the pool if possible
					if (Trace.isOn(4)) {
						Trace.fireTrace(4, new StringBuilder(periodicTask.id.length() + 110).append("[JCoAPI] TaskScheduler stopped the periodic checker task for repository ").append(periodicTask.id).toString());
					}
					repositoryCheckerTasks.remove(periodicTask.id);
					if (scheduler.getCorePoolSize() > MIN_CORE_POOL_SIZE)
						adjustCorePoolSize();
					return;
				}

				// A check in progress means the next one comes a full new interval from now.
				if (periodicTask.runnable.isRunning())
					delay = repoCheckInterval;
				else {
					// Keeps the time already waited: with 4 minutes left of an old 10-minute
					// interval, a new interval of 15 gives 4+15-10=9 minutes, and a new one of 3
					// gives -3, clamped to 0 so it runs immediately.
					delay = periodicTask.future.getDelay(TimeUnit.MINUTES) + repoCheckInterval - periodicTask.interval;
					if (delay < 0)
						delay = 0;
				}
			}

			try {
				periodicTask.interval = repoCheckInterval;
				if (Trace.isOn(4)) {
					StringBuilder sb = new StringBuilder(periodicTask.id.length() + 170);
					sb.append("[JCoAPI] TaskScheduler scheduled a periodic checker task for repository ").append(periodicTask.id).append(" to be executed every ");
					if (periodicTask.interval == 1)
						sb.append("minute");
					else
						sb.append(periodicTask.interval).append(" minutes");
					if (delay == 0)
						sb.append(" starting immediately");
					else
						sb.append(" starting in ").append(delay).append(delay == 1 ? " minute" : " minutes");
					Trace.fireTrace(4, sb.toString());
				}
				// The period is always positive here because intervals of zero or less returned
				// earlier. The future is kept for later cancel and getDelay calls.
				periodicTask.future = scheduler.scheduleAtFixedRate(periodicTask.runnable, delay, periodicTask.interval, TimeUnit.MINUTES);
			} catch (Exception e) {
				// After shutdown the executor rejects new tasks; that case returns quietly and
				// leaves the map entry.
				if (scheduler.isShutdown())
					return;
				repositoryCheckerTasks.remove(periodicTask.id);
				Trace.fireTraceCritical(new StringBuilder(periodicTask.id.length() + 150).append("[JCoAPI] TaskScheduler caught an exception when trying to schedule a periodic checker task for repository ").append(periodicTask.id).append(':').toString(), e);
			}
		}
	}

	void shutdown() {
		if (Trace.isOn(4))
			Trace.fireTrace(4, "[JCoAPI] TaskScheduler is shutting down");
		scheduler.shutdown();
	}

}
