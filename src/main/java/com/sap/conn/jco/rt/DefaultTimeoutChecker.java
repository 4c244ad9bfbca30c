/*
 * Scans registered client factories on a timer and removes those that have timed out and are empty
 * from the connection manager. addPool only queues a pool under the toAdd lock. The next execute
 * moves the queued pools into the working list before scanning, so adding a pool does not wait for
 * a scan to finish. execute then recomputes its own period as the shortest factory expiration
 * check period, kept between two and ten minutes.
 */
package com.sap.conn.jco.rt;

import java.util.ArrayList;

final class DefaultTimeoutChecker implements AutoJobRunner.AutoJob
{
	/**
	 * Lower bound of 120000 ms (two minutes), applied only when execute recomputes the period.
	 */
	private static final long minCheckPeriod = 120*1000;
	/**
	 * Upper bound and starting period of 600000 ms (ten minutes); it is also the result when no
	 * factories remain.
	 */
	private static final long maxCheckPeriod = 10*60*1000;

	private ArrayList<ClientFactory> clientFactories;
	private ArrayList<ClientFactory> toAdd;
	private long checkPeriod;
	private long lastExecution;
	private ConnectionManager connManager;
		
	DefaultTimeoutChecker()
	{
		clientFactories = new ArrayList<ClientFactory>();
		toAdd = new ArrayList<ClientFactory> ();
		checkPeriod = maxCheckPeriod;
		lastExecution = 0;
		connManager = ConnectionManager.getConnectionManager();
	}
	
	/**
	 * The period drops at once without the lower bound, so a pool checked every 60000 ms gives a
	 * 60000 ms period until the next execute raises it to 120000.
	 */
	final void addPool(ClientFactory pool)
	{
		synchronized (toAdd)
		{
			toAdd.add(pool);
			if (pool.getExpirationCheckPeriod() < checkPeriod)
				checkPeriod = pool.getExpirationCheckPeriod();
		}
	}
	
	
	public final void execute()
	{
		lastExecution = System.currentTimeMillis();
		boolean recomputeCheckPeriod = false;
		ClientFactory f = null;
		int i;
		synchronized (clientFactories)
		{
			synchronized (toAdd)
			{
			    int toAddSize = toAdd.size();
				if (toAddSize > 0)
				{
					for (i=toAddSize-1; i>=0; i--)
					{
						f = toAdd.remove(i);
						// Only factories the connection manager still knows are kept, and
						// duplicates are dropped.
						if (connManager.getFactoryByDestinationID(f.getContext(), f.getDestinationID()) != null && !clientFactories.contains(f))
							clientFactories.add(f);
					}
					recomputeCheckPeriod = true;
				}
			}				
			// Iterating backwards means remove(i) never shifts an entry that has not been visited
			// yet.
			for (i=clientFactories.size()-1; i>=0; i--)
			{
				f = clientFactories.get(i);
				if (f.isTimedOut(lastExecution))
				{
					// A timed-out factory that is not empty stays in the list and is tried again
					// on the next run.
					if (connManager.removeFactoryIfEmpty(f.getContext(), f))
					{
						clientFactories.remove(i);
					}					
					recomputeCheckPeriod = true;
				}
			}
			if (recomputeCheckPeriod)
			{
				long factoryCheckPeriod;
				int size = clientFactories.size();
				// Example: periods 300000 and 60000 give 300000 first, then 60000 is below the
				// minimum, so 120000 is used and the loop stops.
				checkPeriod = maxCheckPeriod;
				for (i=0; i<size; i++)
				{
					factoryCheckPeriod = clientFactories.get(i).getExpirationCheckPeriod();
					if (factoryCheckPeriod < minCheckPeriod)
					{
						checkPeriod = minCheckPeriod;
						break;
					}
					if (factoryCheckPeriod < checkPeriod)
					{
						checkPeriod = factoryCheckPeriod;
					}
				}
			}
		}
	}

	public long getExecutePeriod()
	{
		return checkPeriod;
	}
	
	public long getLastExecutionTime()
	{
		return lastExecution;
	}
}
