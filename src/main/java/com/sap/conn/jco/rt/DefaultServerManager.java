/*
 * Keeps one registry of server groups, keyed by their gateway, message-server and program-ID
 * settings, and runs two shared background threads over it. A dispatcher thread waits for incoming
 * RFC requests, hands each to the server registered for its key, processes queued requests on
 * every server and then wakes a controller thread. The controller thread then adjusts connection
 * counts on every server and stops servers whose adjustment fails with group 101. Servers are
 * created by a pluggable factory and reach the registry only through addServer, which also starts
 * both threads on first use.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerRunnable;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultServerManager extends AbstractServerManager {

	/**
	 * Created before _manager, so the _runnableStarter field initializer already sees it when the
	 * singleton is built.
	 */
	private static final JCoServerThreadStarter defaultThreadStarter = new DefaultRunnableStarter();
	
	private DispatcherWorker _dispatcherWorker = null;
	private ServerController _serverController = null;
	private ServerFactory _serverFactory = null;
	private JCoServerThreadStarter _runnableStarter = defaultThreadStarter; 
	/**
	 * Wait/notify object linking the two threads: the dispatcher notifies it after every pass and
	 * the controller waits on it.
	 */
	private Object _monitor = new Object();
	
	/**
	 * Static and shared by every manager instance, custom ones included; iterations copy the
	 * values under its lock first, so no server method runs while the table is locked.
	 */
	static final Hashtable<String, DefaultServer> runningServers = new Hashtable<String, DefaultServer>();
		
	/**
	 * Milliseconds passed to each RFC wait, which bounds how long a dispatcher pass can block
	 * before stop flags and queued requests are checked.
	 */
	private static final int LISTENING_TIMEOUT = 2000;
	
	/**
	 * Declared after the other statics so that they are set when this constructor runs; the worker
	 * threads are always reached through this instance.
	 */
	private static DefaultServerManager _manager = new DefaultServerManager();
	
	/**
	 * Only this constructor creates the dispatcher and controller objects; custom managers leave
	 * them null and rely on _manager's.
	 */
	DefaultServerManager() {
		_dispatcherWorker = new DispatcherWorker();
		_serverController = new ServerController();
		_serverFactory = new DefaultServerFactory();
	}
	
	/**
	 * A null factory falls back to the singleton's factory and a null starter to the shared
	 * default starter.
	 */
	private DefaultServerManager(ServerFactory serverFactory, JCoServerThreadStarter runnableStarter) {
		if(serverFactory == null)
			_serverFactory = _manager._serverFactory;
		else
			_serverFactory = serverFactory;
		if(runnableStarter == null)
			_runnableStarter = defaultThreadStarter;
		else
			_runnableStarter = runnableStarter;
	}

	public static DefaultServerManager createCustomServerManager(ServerFactory serverFactory, JCoServerThreadStarter runnableStarter) {
		return new DefaultServerManager(serverFactory, runnableStarter);
	}
		
	/**
	 * A missing property is appended as the text "null"; for example gwhost "h" and gwserv "s"
	 * with nothing else set give "h|s|null|null|null|null|null", so groups differ whenever any of
	 * the seven values differs.
	 */
	static String computeGroupKey(Properties serverProps) {
		return new StringBuilder(100).
				append(serverProps.getProperty("jco.server.gwhost")).append('|').
				append(serverProps.getProperty("jco.server.gwserv")).append('|').
				append(serverProps.getProperty("jco.server.mshost")).append('|').
				append(serverProps.getProperty("jco.server.msserv")).append('|').
				append(serverProps.getProperty("jco.server.system_id")).append('|').
				append(serverProps.getProperty("jco.server.group")).append('|').
				append(serverProps.getProperty("jco.server.progid")).toString();
	}
	
	public final JCoServer getServer(Properties serverProps) throws JCoException {
		return getServer(serverProps, true);
	}
	
	@Override
	protected final DefaultServer getServer(Properties serverProps, boolean createIfNeeded)
			throws JCoException {
		// A server that was created but never passed to addServer is not in runningServers, so
		// each call creates a new instance until one is registered.
		String key = computeGroupKey(serverProps);
		DefaultServer server = null;
		synchronized (runningServers) {
			server = runningServers.get(key);
			if (server == null) {
				if(!createIfNeeded)
					throw new JCoRuntimeException(
						106, "JCO_ERROR_RESOURCE",
						"Server group does not exist [key = " + key + "]");
				// Runs under the registry lock, so factory calls are serialized with registry
				// changes.
				server = _serverFactory.createServer(serverProps);
				if(server == null) 
					throw new JCoRuntimeException(
						120, "JCO_ERROR_EXTENSION",
						_serverFactory.getClass().getName() + ".createServer() returns null");
				server.setServerKey(key);
				server.setServerThreadStarter(_runnableStarter);
			}
		}
		return server;
	}
	
	/**
	 * Hashtable methods lock on their own, so this single lookup needs no extra block.
	 */
	final boolean isAvailable(String serverKey) {
		return runningServers.containsKey(serverKey);
	}
		
	/**
	 * The first server registered for a key wins; a later one with the same key is not stored. The
	 * thread starts below use a check, lock, check pattern so that concurrent calls start each
	 * worker at most once.
	 */
	final void addServer(DefaultServer server) {
		synchronized (runningServers) {
			if (runningServers.get(server.getServerKey())  == null)
				runningServers.put(server.getServerKey(), server);
		}
		if(!_manager._dispatcherWorker.isRunning()) {
			synchronized(_manager._dispatcherWorker) {
				if(!_manager._dispatcherWorker.isRunning()) {
					// Daemon threads do not keep the JVM alive; only the non-daemon server threads
					// from DefaultRunnableStarter do.
					Thread dispatcherThread = new Thread(JCoRuntime.jcoThreadGroup, _manager._dispatcherWorker, "JCoDispatcherWorkerThread");
					dispatcherThread.setDaemon(true);
					dispatcherThread.setPriority(Thread.MAX_PRIORITY);
					// Marked running before start() so a second caller entering the lock right
					// after sees it and starts no second thread.
					_manager._dispatcherWorker.setRunning();
					dispatcherThread.start();
				}
			}
		}
		if(!_manager._serverController.isRunning()) {
			synchronized(_manager._serverController) {
				if(!_manager._serverController.isRunning()) {
					Thread controllerThread = new Thread(JCoRuntime.jcoThreadGroup, _manager._serverController, "JCoServerControllerThread");
					controllerThread.setDaemon(true);
					_manager._serverController.setRunning();
					controllerThread.start();
				}
			}
		}
	}

	/**
	 * destroy and removal happen under one lock, so the dispatcher never finds a server that is
	 * half destroyed yet still registered. Passing an instance of a class other than DefaultServer
	 * ends in error 131.
	 */
	@Override
	final void releaseServer(JCoServer server) {
		try {
			DefaultServer s = (DefaultServer) server;
			synchronized(runningServers) {
				s.destroy();
				if (runningServers.get(s.getServerKey()) == s)
					runningServers.remove(s.getServerKey());
			}
		}
		catch(ClassCastException e) {
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
				"Illegal argument in JCoServerFactory.releaseServer() got " 
				+ server.getClass().getName() + ". Allowed are only instances created by JCoServerFactory");
		}
	}

	@Override
	void getMonitoredData(List<MonitoredConnectionData> monitoredData) {

		// Copied under the lock so each server fills the list without the registry being held.
		ArrayList<DefaultServer> servers = new ArrayList<DefaultServer>();
		
		synchronized(runningServers) {
			servers.addAll(runningServers.values());
		}
		
		Iterator<DefaultServer> it = servers.iterator();
				
		while(it.hasNext()) {
			DefaultServer server = it.next();
			server.getMonitoredData(monitoredData);
		}
	
	}

  private class DispatcherWorker implements Runnable {
  	
    static final int DISPATCHER_RC_RETRY_LISTEN = 0;
    static final int DISPATCHER_RC_DISPATCH_CALL = 1;
  	
  	static final byte STOPPED = 0;
  	static final byte RUNNING = 1;
  	static final byte STOPPING = 2;
  	
  	private byte _state = STOPPED;
  	
  	void stop() {
  		_state |= STOPPING;
  	}
	
  	void setRunning() {
  		_state = RUNNING;
  	}
  	
  	boolean isRunning() {
  		return (_state & RUNNING) != 0;
  	}
  	
		@Override
		public void run() {
			
			int rc = DISPATCHER_RC_RETRY_LISTEN;
			ServerConnection rfcHandle;
			
	    boolean traceGetNextHandle = false;
	    
	    int loopCount = 0;
	    
			// Runs until the STOPPING bit is set. Each pass waits, drains all ready listeners,
			// processes queued requests and wakes the controller.
			while((_state & STOPPING) == 0) {
				try {
					rc = waitForRequest(LISTENING_TIMEOUT);					
					if (Trace.isOn(128)) {
						if (rc == DISPATCHER_RC_DISPATCH_CALL){
							Trace.fireTrace(128,
									new StringBuilder(60).append("[JCoAPI] Dispatcher.waitForRequest(").append(LISTENING_TIMEOUT).append(") = RC_DISPATCH_CALL").toString());
							// The retry result is traced only on the first of every 150 passes; if
							// each wait times out after the full 2000 ms, that is about once every
							// 300 seconds.
							loopCount = 0;
						} else if (loopCount == 0) {
							Trace.fireTrace(128,
									new StringBuilder(60).append("[JCoAPI] Dispatcher.waitForRequest(").append(LISTENING_TIMEOUT).append(") = RC_RETRY_LISTEN").toString());
						}
						loopCount++;
						if (loopCount >= 150) {
							loopCount = 0;
						}
					}

					// Read once per pass, so a change to this trace level takes effect on the next
					// pass.
					traceGetNextHandle = Trace.isOn(16);
					
					// Drains listeners until getNextListener returns null, which resets rc and
					// ends the loop.
					while (rc == DISPATCHER_RC_DISPATCH_CALL) {
						rfcHandle = getNextListener();
						try {
							if (traceGetNextHandle) {
								if (rfcHandle != null) {
									Trace.fireTrace(16, 	
											new StringBuilder(150).append("[JCoAPI] Dispatcher.getNextListener() = handle [").
													append(rfcHandle.rfcHandle != null ? Long.toString(rfcHandle.rfcHandle.hrfc) : "null").
													append("] for server ").append(rfcHandle.serverGroup.getServerName()).
													append(" [").append(rfcHandle.serverGroup.getServerKey()).append(']').toString());
								} else {
									Trace.fireTrace(16, "[JCoAPI] Dispatcher.getNextListener() = null");
								}
							}
		
							if (rfcHandle != null) {
									// Looked up by key at dispatch time, so a server released
									// meanwhile is traced as not found instead of being called.
									DefaultServer server = runningServers.get(rfcHandle.serverGroup.getServerKey());
									if (server != null)
										server.dispatch(rfcHandle);
									else
										Trace.fireTraceCritical(
											new StringBuilder(180).append("[JCoAPI] Incoming call on handle [").
											append(rfcHandle.rfcHandle != null ? Long.toString(rfcHandle.rfcHandle.hrfc) : "null").
											append("] cannot be dispatched because the targeted server ").
											append(rfcHandle.serverGroup.getServerName()).append(" [").
											append(rfcHandle.serverGroup.getServerKey()).append("] was not found").toString());
							}else {
								rc = DISPATCHER_RC_RETRY_LISTEN;
							}
						}catch(Throwable t) {
							// Caught per handle, so one failing dispatch does not end the drain or
							// the thread.
							Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run() while trying to dispatch a request", t);
						}
					}
					DefaultServer[] servers;
	    		synchronized (runningServers) {
							servers = runningServers.values().toArray(new DefaultServer[runningServers.size()]);
					}
					for (int i = 0; i < servers.length; i++)
						servers[i].processQueuedRequests();
					// Wakes the controller once per pass; wait() has no condition, so a notify
					// sent while the controller is still busy is not kept, and the next pass wakes
					// it within about one timeout.
					synchronized(_monitor) {
						_monitor.notifyAll();
					}
				} catch (Throwable t) {
					// The trace call itself is guarded, so even a failing trace cannot end the
					// loop.
					try {
						Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run()", t);
					} catch (Throwable tt) {
						// nothing left to report to
					}
				}
			}
			_state = STOPPED;
		}
	}

  private class ServerController implements Runnable {
  	
  	static final byte STOPPED = 0;
  	static final byte RUNNING = 1;
  	static final byte STOPPING = 2;
  	
  	private byte _state = STOPPED;
  	
  	void stop() {
  		_state |= STOPPING;
  	}
	
  	void setRunning() {
  		_state = RUNNING;
  	}
  	
  	boolean isRunning() {
  		return (_state & RUNNING) != 0;
  	}

		@Override
		public void run() {
			while((_state & STOPPING) == 0) {
				try {
					DefaultServer[] servers;
	    		synchronized (runningServers) {
							servers = runningServers.values().toArray(new DefaultServer[runningServers.size()]);
					}
					// A JCoException from one server only affects that server; any other Throwable
					// jumps to the outer catch, which skips the remaining servers and this pass's
					// wait.
					for (int i = 0; i < servers.length; i++) {
						try {
							servers[i].adjustConnectionCount();
						} catch (JCoException jcoEx) {
							if (jcoEx.getGroup() == 101) {
								servers[i].stop(1);
		    				// Sets STOPPING only when stop(1) has not already left the server
		    				// stopped or stopping.
		    				if (servers[i].getState() != JCoServerState.STOPPED
		    						&& servers[i].getState() != JCoServerState.STOPPING) {
		    					servers[i].setState(JCoServerState.STOPPING);
		    				}
							}
						}
					}
					synchronized(_monitor) {
						_monitor.wait();
					}
				} catch (Throwable t) {
					try {
						Trace.fireTraceCritical("[JCoAPI] caught Throwable in ServerController.run()", t);
					} catch (Throwable tt) {
						// nothing left to report to
					}
				}
			}
			_state = STOPPED;
		}
  }

	private static class DefaultServerFactory implements ServerFactory {
		@Override
		public DefaultServer createServer(Properties serverProps) throws JCoException {
			return new DefaultServer(serverProps);
		}
	}

	private static class DefaultRunnableStarter implements JCoServerThreadStarter {
		
		/**
		 * Static, so numbering is shared by all starters: JCoServerThread-1, -2, and so on.
		 */
		private static AtomicInteger threadNumber = new AtomicInteger( 0 );
		
		@Override
		public void start(JCoServerRunnable runnable) throws Exception {
			Thread thread = new Thread(JCoRuntime.jcoThreadGroup, runnable,"JCoServerThread-" + threadNumber.incrementAndGet());
			thread.setDaemon(false);
			thread.start();
		}
	  }
	
  final List<String> getServerIDs(TenantContext ctx) {
		synchronized (runningServers) {
			// Other contexts see only servers whose tenant context is the very same object, since
			// == compares references.
			if(JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(ctx))
				return new ArrayList<>(runningServers.keySet()); // the default context sees all servers
			ArrayList<String> serversInCurrentTenant = new ArrayList<>();
			for(Map.Entry<String, DefaultServer> entry : runningServers.entrySet()) {
				String serverKey = entry.getKey();
				if(runningServers.get(serverKey).getTenantContext() == ctx)
					serversInCurrentTenant.add(serverKey);
			}				
			return serversInCurrentTenant;
		}
  }

	final JCoServerMonitor getServerMonitor(TenantContext ctx, String serverID) {
		DefaultServer srv = runningServers.get(serverID);
		// Outside the default context, a server owned by another tenant gets the same "not
		// available" error as an unknown ID; the default context sees all servers, as in getServerIDs.
		if(srv != null && (srv.getTenantContext() == ctx
				|| JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(ctx)))
			return srv.getMonitor();
		throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
				new StringBuilder("Server with the ID ").append(serverID).append(" is not available.").toString());
	}
	
	/**
	 * Returns null when no listener is ready or its reference is missing or of the wrong class;
	 * each null ends the current drain in run.
	 */
	private ServerConnection getNextListener() {
		RfcIoOpenCntl cntl = RfcApi.RfcGetNextListener();
    if (cntl != null) {
    	Object conn = cntl.getConnectionReference();
    	if(conn == null) {
    		Trc.criticalTrace(
					cntl,
					new StringBuilder(50).append("Connection reference for RFC handle [").append(cntl.hrfc).append("] is null").toString()
			);
    		return null;
    	}
    	if(!(conn instanceof ServerConnection)) {
    		Trc.criticalTrace(
					cntl,
					new StringBuilder(150).append("Connection reference for RFC handle [").append(cntl.hrfc).
					append("] refers to an instance of class ").append(conn.getClass().getName()).
					append(" instead of ServerConnection").toString()
			);
    		return null;
    	}
    	return (ServerConnection)conn;
    } else
    	return null;
	}

	// maps the RFC wait code (4 = listener found, 7 = timeout) to a dispatcher code
	private int waitForRequest(int timeoutMilliseconds) {
  	int rc = RfcApi.RfcWaitForCpicRequest(timeoutMilliseconds);
  	if(rc == 4) return DispatcherWorker.DISPATCHER_RC_DISPATCH_CALL;
  	if(rc == 7) return DispatcherWorker.DISPATCHER_RC_RETRY_LISTEN;
  	// Any other RFC code is treated like a timeout, so the dispatcher simply waits again.
  	return DispatcherWorker.DISPATCHER_RC_RETRY_LISTEN;
	}
	
	/**
	 * createIfNeeded is false, so an unknown group throws error 106 instead of creating a server.
	 */
	protected int getNumServerConnections(Properties serverProperties) throws JCoException {
		return getServer(serverProperties, false).getNumServerConnections();
	}
	
}
