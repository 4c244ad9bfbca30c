package com.sap.conn.jco.rt;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the periodic background jobs of the runtime (timeout checkers, logon group checker,
 * session finalizers) on one daemon thread. Each job is run once its period has passed since
 * its last execution; in between the thread sleeps until the next job is due.
 */
final class AutoJobRunner implements Runnable {

	/**
	 * A job run periodically by the AutoJobRunner.
	 */
	interface AutoJob {

		/**
		 * Runs the job once. A job may remove itself from the runner while it runs.
		 */
		void execute();

		/**
		 * Returns the period between two executions in milliseconds.
		 */
		long getExecutePeriod();

		/**
		 * Returns the time of the last execution in milliseconds, 0 if it never ran.
		 */
		long getLastExecutionTime();
	}

	private final CopyOnWriteArrayList<AutoJob> jobs = new CopyOnWriteArrayList<AutoJob>();
	private final Object monitor = new Object();
	private boolean refreshed = false;
	private Thread thread;

	AutoJobRunner() {
	}

	/**
	 * Starts the daemon thread that runs the jobs.
	 */
	synchronized void initialize() {
		if (thread == null) {
			thread = new Thread(JCoRuntime.jcoThreadGroup, this, "JCoAutoJobRunner");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Adds a job; it is run at once if it never ran.
	 *
	 * @return <code>true</code> if the job was added, <code>false</code> if it was already there
	 */
	boolean addJob(AutoJob job) {
		boolean added = jobs.addIfAbsent(job);
		if (added) {
			refresh();
		}
		return added;
	}

	/**
	 * Removes a job. Jobs may call this from within their own execute().
	 */
	void removeJob(AutoJob job) {
		jobs.remove(job);
	}

	/**
	 * Wakes the runner thread so that it reads the execute periods of the jobs anew.
	 */
	void refresh() {
		synchronized (monitor) {
			refreshed = true;
			monitor.notifyAll();
		}
	}

	public void run() {
		while (true) {
			long now = System.currentTimeMillis();
			long nextDue = Long.MAX_VALUE;
			for (AutoJob job : jobs) {
				if (now - job.getLastExecutionTime() >= job.getExecutePeriod()) {
					try {
						job.execute();
					} catch (Throwable th) {
						Trace.fireTraceCritical("[JCoAPI] AutoJobRunner: " + th.getClass().getName() + " occurred while executing job " + job.getClass().getName(), th);
					}
					now = System.currentTimeMillis();
				}
				if (jobs.contains(job)) {
					long due = job.getLastExecutionTime() + job.getExecutePeriod();
					if (due < nextDue) {
						nextDue = due;
					}
				}
			}
			synchronized (monitor) {
				if (!refreshed) {
					long wait = nextDue == Long.MAX_VALUE ? 0 : nextDue - System.currentTimeMillis();
					try {
						if (nextDue == Long.MAX_VALUE) {
							monitor.wait();
						} else if (wait > 0) {
							monitor.wait(wait);
						}
					} catch (InterruptedException e) {
						return;
					}
				}
				refreshed = false;
			}
		}
	}
}
