/*
 * Pools client connections for one destination. A master connection, connected once in init, is
 * cloned to make new connections. Idle connections are kept in the bounded available list, and the
 * ones handed out are tracked through the parent's allocate and deallocate. getClient takes an
 * idle connection or clones the master while fewer than peakLimit are in use, and otherwise waits
 * on mutex. releaseClient resets a connection, pushes it back and wakes waiters with notifyAll.
 * isTimedOut periodically disconnects idle connections older than expirationTime. Pool state is
 * changed while holding the inherited mutex.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.LimitedList;
import com.sap.conn.jco.util.ObjectList;

import java.util.List;

class PoolingFactory extends ClientFactory
{
	/**
	 * Milliseconds getClient may wait for a connection once peakLimit is reached; the default is
	 * replaced by the destination's value.
	 */
	private long          maxGetClientTime = 30000;
	/**
	 * Upper bound on connections in use at once; setCapacity and setPeakLimit keep it at least as
	 * large as capacity.
	 */
	private int           peakLimit;
	/**
	 * Maximum number of idle connections kept in available; with 0, getClient never pops from it
	 * and releaseClient disconnects instead of pooling.
	 */
	private int           capacity;
	/**
	 * When true, a connection taken from available is checked with isPartnerReachable before
	 * getClient returns it.
	 */
	private boolean       checkPooledConnection;

	/**
	 * isTimedOut skips its scan until now reaches this time; each scan moves it forward by
	 * getExpirationCheckPeriod.
	 */
	protected long           nextExpirationCheck;
	/**
	 * Idle connections; its limit equals capacity, and it is created by the first setCapacity
	 * call, made from the constructor.
	 */
	protected LimitedList<ClientConnection>   available;

	/**
	 * Type of the destination this factory creates connections for
	 */
	protected char        destType;

	/**
	 * Threads blocked in getClient, in arrival order; a thread's position decides whether it may
	 * take a freed slot, and the list is set back to null when empty.
	 */
	private ObjectList<Thread>       waitingThreads = null;
	/**
	 * Makes init run its work only once.
	 */
	private boolean       isInitialized = false;

	protected PoolingFactory(InternalDestination destination, boolean repositoryFactory)
	{
		super(destination, repositoryFactory);
		// Creates master and the available list, so both exist before any other method runs.
		setDestinationProperties(destination);
	}

	private void setDestinationProperties(final JCoDestination destination)
	{
		// master serves as the template: getClient creates new connections with master.clone().
		master = repositoryFactory ? new RepositoryConnection(destination) : new ClientConnection(destination);
		master.pool = this;
		master.context = context;
		expirationCheckPeriod = destination.getExpirationCheckPeriod();
		expirationTime = destination.getExpirationTime();
		maxGetClientTime = destination.getMaxGetClientTime();
		checkPooledConnection = destination.isPooledConnectionChecked();
		capacity = destination.getPoolCapacity();
		// Runs before setCapacity: with pool capacity 10 and peak limit 5, setPeakLimit(5) calls
		// setCapacity(5), so the call below also sets 5.
		setPeakLimit(destination.getPeakLimit());
		
		// An expiration time of 0 disables idle pooling by forcing capacity to 0.
		if (expirationTime == 0) {
			setCapacity(0);
		}
		else {
			setCapacity(capacity);
		}
		
		// Together with the branch above, this leaves expirationTime and capacity either both zero
		// or both non-zero.
		if (capacity == 0 && expirationTime!= 0) {
			setExpirationTime(0L);
		}
	}

	@Override
	final void updateDestination(final InternalDestination destination)
	{
		// Holding mutex keeps getClient and releaseClient from seeing a half-updated
		// configuration.
		synchronized(mutex) {
			super.updateDestination(destination);
			setDestinationProperties(destination);
		}
	}

	@Override
	protected void init(final InternalDestination destination) throws JCoException
	{
		synchronized(mutex) {
			// The early return leaves the method, so lastActiveTimestamp below is set only by the
			// first successful init.
			if( isInitialized ) return;

			master.connect();
			destType = destination.getType();
			
			/*
			 * For external programs the codepage and PCS settings are adjusted
			 * to the partner's codepage.
			 */
			boolean toExternCpic = (destType == 'R') || (destType == 'E');
	
			// Only destination types 'R' and 'E' adapt codepage and pcs properties to the partner;
			// a failing ping goes to the catch block.
			if (toExternCpic) {
				try {
					master.ping();
					
					boolean reinit = false;
					String pcsProp = master.properties.getProperty("jco.client.pcs");
					String partnerCP = master.getAttributes().getPartnerCodepage();
								
					// Matches four-character values starting with "410", e.g. "4102": the codepage
					// property is dropped and pcs is forced to "2"; any other non-null value such
					// as "1100" is copied into the codepage property.
					if ((partnerCP != null) && (partnerCP.length() == 4) && (partnerCP.charAt(0) == '4') && (partnerCP.charAt(1) == '1') && (partnerCP.charAt(2) == '0')) {
						// partner uses a 410x codepage
						reinit |= (master.properties.remove("jco.client.codepage") != null);
						if (pcsProp == null || !pcsProp.equals("2")) {
							master.properties.put("jco.client.pcs", "2");
							reinit = true;
						}
					} else {
						// otherwise adopt the partner's codepage
						if ((partnerCP != null) && (!partnerCP.equals(master.properties.getProperty("jco.client.codepage")))) {
							master.properties.put("jco.client.codepage", partnerCP);
							reinit = true;
						}
	
						if ((pcsProp != null) && (!pcsProp.equals("1"))) {
							master.properties.remove("jco.client.pcs");
							reinit = true;
						}
					}
	
					// The master is reinitialized only when a property was actually changed above.
					if (reinit) {
						master.initialize(master.properties, master.getSSLContext());
					}
				} catch (JCoException ex) {
					String cpProp = master.properties.getProperty("jco.client.codepage");
					String pcsProp = master.properties.getProperty("jco.client.pcs");
		
					// Retries only for error group 104, and not when pcs is already "2" with no
					// codepage property, because the retry below would then change nothing.
					if (ex.getGroup() != 104 || ("2".equals(pcsProp) && ((cpProp == null) || (!("2".equals(pcsProp))))))
					{
						throw ex;
					}
		
					if (cpProp != null) {
						master.properties.remove("jco.client.codepage");
					}
		
					if (!("2".equals(pcsProp))) {
						master.properties.put("jco.client.pcs", "2");
					}
		
					// Retries with pcs "2" and without a codepage property; if the new ping also
					// fails, the old values are restored and the original exception is thrown.
					master.initialize(master.properties, master.getSSLContext());
					master.connect();
		
					try {
						master.ping();
					} catch (JCoException ex2) {
		
						if (cpProp != null) {
							master.properties.put("jco.client.codepage", cpProp);
						}
		
						if (pcsProp == null) {
							master.properties.remove("jco.client.pcs");
						} else if (!("2".equals(pcsProp))) {
							master.properties.put("jco.client.pcs", pcsProp);
						}
		
						throw ex;
					}
				}
			}
	

			setAttributes(master.getAttributes());
			attributes.attributesProvider = destination;

			// With pooling enabled and a non-external partner, the master's hide() result becomes
			// the first idle connection; otherwise the master is disconnected.
			if(available.getLimit() > 0 && !toExternCpic)
			{
				available.push(master.hide());
			} else {
				master.disconnect();
			}
			
			isInitialized = true;
		}
		
		lastActiveTimestamp = System.currentTimeMillis();
	}

	@Override
	public final int getCapacity()
	{
		return capacity;
	}

	@Override
	final void setCapacity(final int newCapacity)
	{
		if(Trace.isOn(8)) Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] PoolingFactory.setCapacity(").append(newCapacity).append(") on pool ").append(destinationId).toString());
		// Negative values are rejected before any pooled connection is touched.
		if( newCapacity < 0 ) throw new IllegalArgumentException(new StringBuilder(100).append("capacity ").append(newCapacity).append(" is less than zero").toString());

		synchronized(mutex) {
			// available is still null on the first call, made from the constructor.
			int availableSize = (available == null) ? 0 : available.size();
			if(newCapacity < availableSize)
			{
				// Shrinks the pool from index 0 until it fits, e.g. 5 idle and new capacity 2
				// disconnects 3; disconnect errors are ignored.
				for(int i = 0, to = availableSize - newCapacity; i < to; i++)
				{
					ClientConnection to_close = available.remove(0);
					try
					{
						to_close.disconnect();
					}
					catch(JCoException e) { }
				}
			}
			if(available == null)
			{
				available = new LimitedList<ClientConnection>(newCapacity);
			}
			else
			{
				available.setLimit(newCapacity);
			}
		}
		capacity = newCapacity;
		// Raising capacity raises peakLimit too; setPeakLimit then sees peakLimit equal to
		// capacity, so the two setters do not call each other again.
		if( capacity > peakLimit ) setPeakLimit(capacity);
	}

	@Override
	public final int getPeakLimit()
	{
		return peakLimit;
	}

	@Override
	final void setPeakLimit(final int newPeakLimit)
	{
		if(Trace.isOn(8)) Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] PoolingFactory.setPeakLimit(").append(newPeakLimit).append(") on pool ").append(destinationId).toString());
		peakLimit = newPeakLimit;
		// Lowering peakLimit below capacity shrinks the pool, e.g. capacity 10 and setPeakLimit(4)
		// leaves at most 4 idle connections.
		if( peakLimit < capacity ) setCapacity(peakLimit);
	}

	@Override
	public final int getCurrentPoolSize()
	{
		synchronized(mutex) {
			// Pool size counts connections in use plus idle ones.
			return getNumUsed() + available.size();
		}
	}

	@Override
	public final int getPooledConnectionCount()
	{
		synchronized(mutex) {
			return available.size();
		}
	}

	@Override
	public final int getNumWaitingThreads()
	{
		// Reads the field once without the mutex, because getClient may set it to null
		// concurrently.
		ObjectList<Thread> threads = waitingThreads;
		return threads != null ? threads.size() : 0;
	}

	@Override
	protected final void clear()
	{
		if(Trace.isOn(8)) Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] PoolingFactory.clear() on pool ").append(destinationId).toString());
		synchronized(mutex) {
			super.clear();
			// Pops until null, disconnecting every idle connection and ignoring disconnect errors.
			if(!available.isEmpty())
			{
				ClientConnection client = available.pop();
				while(client != null)
				{
					try
					{
						client.disconnect();
					}
					catch(JCoException e) { }
					client = available.pop();
				}
			}
			lastActiveTimestamp = System.currentTimeMillis();
			if(waitingThreads != null && waitingThreads.size() > 0)
			{
				if(Trace.isOn(2))
					Trace.fireTrace(2, new StringBuilder(120).append("[JCoAPI] WARNING: PoolingFactory.clear() was called although ").append(waitingThreads.size()).append(" threads are still waiting in getClient()").toString());
				// Waiting getClient threads wake up and retry against the emptied pool.
				mutex.notifyAll();
			}
		}
	}

	protected final void disconnectAndRemovePooledConnection(final ClientConnection client)
	{
		synchronized(mutex) {
			// Only connections currently in available are removed; disconnecting happens after the
			// mutex is released.
			if( !available.contains(client) )
			{
				if(Trace.isOn(2))
					Trace.fireTrace(2, "[JCoAPI] WARNING: Connection wants to be removed, but is not pooled");
				return;
			}
			available.remove(client);
		}

		try
		{
			client.disconnect();
		}
		catch(JCoException je)
		{
			Trace.fireTraceCritical("Exception while releasing connections for system " + client.rfcHandle.target, je);
		}

		lastActiveTimestamp = System.currentTimeMillis();
	}

	@Override
	protected ClientConnection getClient() throws JCoException
	{
		ClientConnection client = null;
		boolean performConnectionCheck;
		if(Trace.isOn(8)) Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient() on pool ").append(destinationId).toString());
		// Remaining wait budget in milliseconds, shared by every pass of the loop below.
		long duration = maxGetClientTime;
		while(client == null)
		{
			// Reset on each pass, since a fresh clone sets it to false.
			performConnectionCheck = checkPooledConnection;
			synchronized(mutex)
			{
				if(capacity > 0 && !available.isEmpty())
				{
					client = available.pop();
					allocate(client);
				}
				else if(getNumUsed() < peakLimit)
				{
					client = master.clone();
					allocate(client);
					performConnectionCheck = false;
				}
				else if(duration > 0)
				{
					if(Trace.isOn(4))
					{
						Trace.fireTrace(4,
							new StringBuilder(160).append("[JCoAPI] PoolingFactory.getClient(): No connection available [pool size: ").append(getCurrentPoolSize()).append(", peak limit: ").append(getPeakLimit()).append(", waiting threads: ").append(getNumWaitingThreads()).append(", currently used: ").append(allocated.size()).append(", currently pooled: ").append(available.size()).append(']').toString() );
					}

					Thread currentThread = Thread.currentThread();
					if(waitingThreads == null)
					{
						waitingThreads = new ObjectList<Thread>();
					}
					waitingThreads.add(currentThread);
					try
					{
						while(client == null && duration > 0)
						{
							long t0 = System.currentTimeMillis();
							// wait releases mutex until notifyAll from releaseClient, clear or a
							// rejected connection, or until the time runs out.
							mutex.wait(duration);
							// Only the first (peakLimit - allocated.size()) waiters may take a
							// slot, so the longest-waiting threads go first; e.g. peak 10, 9
							// allocated and 3 waiting lets only the first waiter try.
							int numThreadsToCheck = Math.min(peakLimit - allocated.size(), waitingThreads.size());
							for(int i = 0; i < numThreadsToCheck; i++)
							{
								if( waitingThreads.get(i) == currentThread )
								{
									if(capacity > 0 && !available.isEmpty())
									{
										client = available.pop();
										allocate(client);
									}
									else if(allocated.size() < peakLimit)
									{
										client = master.clone();
										allocate(client);
										performConnectionCheck = false;
									}
									// Stops after finding its own entry even when nothing was
									// free; the outer loop keeps waiting.
									break;
								}
							}
							// Subtracting elapsed time keeps repeated wakeups from stretching the
							// total wait beyond maxGetClientTime.
							duration -= System.currentTimeMillis() - t0;
						}
					}
					catch(InterruptedException ex)
					{
						if(Trace.isOn(2))
							Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient(): wait(").append(duration).append(") caused ").append(ex.toString()).toString());
						throw new JCoException(106, "JCO_ERROR_RESOURCE", ex.toString(), ex);
					}
					finally
					{
						// The thread is removed on every exit path; an empty list is dropped so
						// getNumWaitingThreads returns 0.
						waitingThreads.remove(currentThread);
						if(waitingThreads.size() == 0)
						{
							waitingThreads = null;
						}
					}
				}
				// Reached when the budget ran out without a connection; the message lists the
				// allocated clients.
				if(client == null)
				{
					lastActiveTimestamp = System.currentTimeMillis();
					String msg = new StringBuilder(250).append("Connection pool ").append(destinationId).append(" is exhausted. The current pool size peak limit is ").append(peakLimit).append(" connections.").append(JCoRuntime.CRLF).append(describeAllocatedClients(allocated)).toString();
					JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", msg);
					if(Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(msg.length() + 125).append("[JCoAPI] PoolingFactory.getClient(): No clients available. Throwing ").append(ex.toString()).toString());
					throw ex;
				}
				setMaxUsed(getNumUsed());
			}
			// check whether a pooled connection still reaches its partner
			if(performConnectionCheck && client.isValid() && client.isAlive() && !client.isPartnerReachable())
			{
				try
				{
					client.disconnect();
				}
				catch(JCoException je)
				{
					if(Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient() connection check disconnect: ").append(je.toString()).toString());
				}

				//client is not connected, so we reject it and set it to null so that we have to search for a new client
				synchronized(mutex)
				{
					deallocate(client);
					mutex.notifyAll();
					client = null;
				}
			}
		}

		// Connecting happens outside the mutex; a connection whose state bit 2 is clear is
		// connected here.
		try {
			// reconnect if the connection is no longer alive
			if (client.isValid() && (!client.isAlive()))
				client.disconnect();

			if((client.state & 2) == 0)
				client.connect();
		} catch (JCoException ex) {
			// On failure the slot is given back and waiters are woken, so the failed attempt does
			// not count against peakLimit.
			synchronized(mutex) {
				deallocate(client);
				mutex.notifyAll();
			}
			if(Trace.isOn(2))
				Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.getClient(): ").append(ex.toString()).toString());
			throw ex;
		}
		// Bit 0x10 marks the connection as handed out by this pool; releaseClient and
		// detachFromPool test it.
		client.state |= 0x10;

		if(Trace.isOn(8))
			Trace.fireTrace(8,
				new StringBuilder(70).append("[JCoAPI] PoolingFactory.getClient() returns handle [").append(client.getConnectionHandle()).append('/').append(client.getConversationID()).append(']').toString(), Trace.isOn(128));
		return client;
	}


	/**
	 * This method releases <code>client</code>.
	 * The client is cleaned for reuse, pushed back into the pool or just released if it's not a pooled client.
	 */
	@Override
	protected final void releaseClient(ClientConnection client) throws JCoException
	{
		if ( Trace.isOn(8) ) {
			Trace.fireTrace(8, new StringBuilder(240).
						append( "[JCoAPI] PoolingFactory.releaseClient() handle [" ).
						append( client != null ? (Object) Long.valueOf(client.getConnectionHandle()) : "null" ).
						append( '/' ).
						append( client != null ? client.getConversationID() : "null" ).
						append( "] into pool " ).
						append( destinationId ).
						append( " [pool size: " ).
						append( getCurrentPoolSize() ).
						append( ", peak limit: " ).
						append( getPeakLimit() ).
						append( ", waiting threads: " ).
						append( getNumWaitingThreads() ).
						append( ", currently used: " ).
						append( allocated.size() ).
						append( ", currently pooled: " ).
						append( available.size() ).
						append( ']' ).toString() );
		}

		if(client == null)
		{
			return;
		}
		// A connection with no pool, e.g. one detached earlier, is only disconnected.
		if(client.pool == null)
		{
			client.disconnect();
			return;
		}

		synchronized(mutex) {
			// A clear bit 0x10 means the connection was already released or detached, so a second
			// release returns here.
			if((client.state & 0x10) == 0)
				return;
			client.acquireBusyState("release", null);
			client.state &= ~0x10;
		}

		try {
			char partnerType = getAttributes().getPartnerType();
	
			// Reset for reuse only when pooling is on, the partner is not of type 'R' or 'E' and
			// the connection is alive; otherwise bit 2 is cleared and the connection closed.
			if(capacity > 0 && partnerType != 'R' && partnerType != 'E' && client.isAlive())
			{		
				try
				{
					client.internalReset();
				}
				catch(JCoException ex)
				{
					if(Trace.isOn(2))
						Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.releaseClient() handle [").append(client.getConnectionHandle()).append('/').append(client.getConversationID()).append("] failed with ").append(ex.toString()).toString());
					client.disconnectAbstractConnection();
					// The finally block below still deallocates the connection before the
					// exception leaves.
					throw ex;
				}
	
			}
			else
			{
				synchronized(mutex) {
					client.state &= ~2;
				}
				client.disconnectAbstractConnection();
			}
		} finally {
			// Runs on success and failure, so the allocation is always returned and waiters always
			// woken.
			client.releaseBusyState();

			synchronized(mutex)
			{
				deallocate(client);
				if(client.isValid())
				{
					if(shouldConnBackToPool(client))
					{
						// The value push returns replaces client; a non-null result, or the client
						// itself when it is not pooled, is disconnected below.
						client = available.push(client);
					}

					if( client != null )
					{
						try
						{
							client.disconnectAbstractConnection();
						}
						catch( Exception e )
						{
						}
					}
				}

				if(Trace.isOn(8))
					Trace.fireTrace(8,
						new StringBuilder(230).append( "[JCoAPI] PoolingFactory.releaseClient() into pool ").append(destinationId).append(" finished [pool size: ").append(getCurrentPoolSize()).append(", peak limit: ").append(getPeakLimit()).append(", waiting threads: ").append(getNumWaitingThreads()).append(", currently used: ").append(allocated.size()).append(", currently pooled: ").append(available.size()).append(']').toString());
				mutex.notifyAll();
			}
		}
	}

	protected boolean shouldConnBackToPool(ClientConnection client) {
		// Only connections of this pool are pooled, and only while the limit allows idle
		// connections.
		return client!= null && client.pool == this && available.getLimit() > 0;
	}

	@Override
	public void detachFromPool(final ClientConnection client) throws JCoException
	{
		if(client == null)
		{
			return;
		}
		// Only a connection currently handed out by a pool can be detached.
		if((client.pool == null) || ((client.state & 0x10) == 0))
		{
			JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", "A client that is not allocated from a pool cannot be detached");
			if(Trace.isOn(2))
				Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.detachFromPool(): ").append(ex.toString()).toString());
			throw ex;
		}
		if(client.pool != this)
		{
			JCoException ex = new JCoException(106, "JCO_ERROR_RESOURCE", "A client allocated from pool "+client.pool.getName()+" cannot be detached from pool "+getName());
			if(Trace.isOn(2))
				Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.detachFromPool(): ").append(ex.toString()).toString());
			throw ex;
		}

		synchronized(mutex)
		{
			deallocate(client);
			// With pool null, a later releaseClient just disconnects the connection instead of
			// pooling it.
			client.pool = null;
			client.state &= ~0x10;
		}
	}

	@Override
	protected void attachToPool(final ClientConnection client) throws JCoException
	{
		// Null or dead connections are ignored.
		if(client == null || !client.isAlive())
		{
			return;
		}

		synchronized(mutex)
		{
			client.pool = this;
			client.state |= 0x10;

			// A connection with state bit 4 or a session id stays allocated; any other is released
			// into the pool, with mutex locked again, which Java's reentrant monitors allow.
			if((client.state & 4) != 0 || client.getSessionId() != null)
			{
				allocate(client);
			}
			else
			{
				releaseClient(client);
			}
		}
	}

	/**
	 * This methods determines if this object should timeout with current
	 * time == now itself.
	 */
	@Override
	protected final boolean isTimedOut(final long now)
	{
		// Cheap early exit without taking the mutex.
		if(now < nextExpirationCheck)
		{
			return false;
		}
		boolean isTimedOut;
		synchronized(mutex)
		{
			isTimedOut = super.isTimedOut(now);
			int availableSize = available.size();
			if(availableSize > 0)
			{
				// Whenever idle connections existed at the start, the pool is reported as not
				// timed out, even if all of them expire in this pass.
				isTimedOut = false;
				// The index advances only when nothing is removed, since removal shifts later
				// entries down; e.g. removing index 0 of 3 checks the new index 0 next.
				for(int i = 0; i < availableSize;)
				{
					ClientConnection conn = available.get(i);
					if(now - conn.last_active_timestamp > expirationTime)
					{
						available.remove(i);
						availableSize--;
						try
						{
							conn.disconnect();
						}
						catch(Exception ex)
						{
							if(Trace.isOn(2))
								Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] PoolingFactory.isTimedOut(): disconnect caused ").append(ex.toString()).toString());
						}
					}
					else
					{
						i++;
					}
				}
			}
		}
		nextExpirationCheck = now + getExpirationCheckPeriod();
		return isTimedOut;
	}



	@Override
	void getMonitoredData(List<MonitoredConnectionData> monitoredData)
	{
		// The lists are copied while holding the mutex, the data is
		// collected from the copies without holding it.
		ObjectList<ClientConnection> allocatedCopy = null;
		LimitedList<ClientConnection> availableCopy = null;
		synchronized(mutex)
		{
			if(!allocated.isEmpty())
			{
				allocatedCopy = allocated.clone();
			}
			if(!available.isEmpty())
			{
				availableCopy = available.clone();
			}
		}
		if(allocatedCopy != null)
		{
			// Popping until null empties the copy, handling connections in use first, then idle
			// ones.
			ClientConnection conn = allocatedCopy.pop();
			while(conn != null)
			{
				monitoredData.add(conn.getMonitoredData());
				conn = allocatedCopy.pop();
			}
		}
		if(availableCopy != null)
		{
			ClientConnection conn = availableCopy.pop();
			while(conn != null)
			{
				monitoredData.add(conn.getMonitoredData());
				conn = availableCopy.pop();
			}
		}
	}
}
