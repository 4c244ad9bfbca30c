package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Manager for registration of RFC servers.
 */
public final class CPICServerManager extends AbstractServerManager {

  /**
   * Both worker threads are shared by every manager instance, so at most one dispatcher and one
   * controller run per class loader.
   */
  private final static DispatcherWorker dispatcherWorker = new DispatcherWorker();
  private final static ServerController serverController = new ServerController();
  /**
   * The dispatcher calls notifyAll on this after each wait round, which wakes the controller to
   * adjust connection counts.
   */
  private final static Object monitor = new Object();

  /**
   * Registry for all servers
   */
  private static final Hashtable<String, ServerInternal> runningServers = new Hashtable<String, ServerInternal>();

  /**
   * Dispatcher thread: waits for incoming requests and hands each listener connection
   * to the server it belongs to.
   */
/***********************************************************************************
 *** J C O    C P I C    D I S P A T C H E R    T H E A D
 ***********************************************************************************/
  private final static class DispatcherWorker implements Runnable {

    final static int DISPATCHER_RC_RETRY_LISTEN = 0;
    final static int DISPATCHER_RC_DISPATCH_CALL = 1;
    final static byte
      STOPPED  =0b000,
      RUNNING  =0b001,
      STOPPING =0b010;
    /**
     * Bit flags: the loop in run() exits once the STOPPING bit is set, and run() writes STOPPED on
     * the way out.
     */
    private byte state = STOPPED;

    final void stop() {
      state |= STOPPING;
    }

    final void setRunning() {
      state = RUNNING;
    }

    final boolean isRunning() {
      return ((state & RUNNING) != 0);
    }

    public void run() {

      // waiting state
      int rc = DISPATCHER_RC_RETRY_LISTEN;
      // incoming handle
      boolean traceGetNextHandle = false;
      // servers connection listener
      AbstractServerConnection serverConnection = null;
      // just an internal "modulo" counter to reduce the trace rate of dispatcher.waitForRequest()
      short loopCount = 0;
      // while server is running
      while ((state & STOPPING) == 0) {
        // Any Throwable is traced and the loop continues, so one failing round never ends the
        // dispatcher thread.
        try {
          // wait for a request with 2000 milliseconds timeout
          rc = waitForRequest(2000);
          // trace
          if (Trace.isOn(128)) {
            if (rc == DISPATCHER_RC_DISPATCH_CALL) {
              Trace.fireTrace(128, new StringBuilder(60)
                .append("[JCoAPI] Dispatcher.waitForRequest(").append(2000)
                .append(") = RC_DISPATCH_CALL").toString());
              // A dispatched call resets the counter, so the next retry after a call is always
              // traced.
              loopCount = 0;
            } else {
              // only trace every 150th retry
              if (loopCount == 0) {
                Trace.fireTrace(128, new StringBuilder(60)
                  .append("[JCoAPI] Dispatcher.waitForRequest(").append(2000)
                  .append(") = RC_RETRY_LISTEN").toString());
              }
            }
            // The counter wraps at 150. With a 2000 ms timeout, an idle dispatcher traces about
            // once every 300 seconds.
            loopCount++;
            if (loopCount >= 150) {
              loopCount = 0;
            }
          }
          // Read once per round, so a trace level change takes effect only at the next wait.
          traceGetNextHandle = Trace.isOn(16);

          // incoming call?
          while (rc == DISPATCHER_RC_DISPATCH_CALL) {
            // get next listener handle from the dispatcher
            serverConnection = getNextListener();
            // trace
            try {
              // This try sits inside the drain loop, so a failure on one connection is traced and
              // the loop moves on to the next listener.
              if (traceGetNextHandle) {
                if (serverConnection != null) {
                  Trace.fireTrace(16, new StringBuilder(150)
                    .append("[JCoAPI] Dispatcher.getNextListener() = handle [")
                    .append((serverConnection.rfcHandle != null) ? Long.toString(serverConnection.rfcHandle.hrfc) : "null")
                    .append("] for server ").append(serverConnection.getServer().getServerName())
                    .append(" [").append(serverConnection.getServer().getServerKey()).append(']').toString());
                }
                else {
                  Trace.fireTrace(16, "[JCoAPI] Dispatcher.getNextListener() = null");
                }
              }

              // did we get a handle for our server?
              if (serverConnection != null) {
                // yes, so get the server
                ServerInternal server = runningServers.get(serverConnection.getServer().getServerKey());
                // is the server still running?
                if (server != null) {
                  // yes, dispatch on the serverConnection
                  server.dispatch(serverConnection);
                }
                else {
                  // no server with that key is running anymore
                  Trace.fireTraceCritical(new StringBuilder(180)
                    .append("[JCoAPI] Incoming call on handle [")
                    .append((serverConnection.rfcHandle != null) ? Long.toString(serverConnection.rfcHandle.hrfc) : "null")
                    .append("] cannot be dispatched because the targeted server ")
                    .append(serverConnection.getServer().getServerName())
                    .append(" [").append(serverConnection.getServer().getServerKey()).append("] was not found").toString());
                }
              }
              else {
                // no listener available -> go back to "wait for requests"
                rc = DISPATCHER_RC_RETRY_LISTEN;
              }
            }
            catch (final Throwable t) {
              // something went really wrong!
              Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run() while trying to dispatch a request", t);
            }
          } // up to here we know that there is NO incoming request

          // Queued requests are processed only after the dispatcher has drained every incoming
          // listener.
          CPICServer[] servers;
          // let all server pick-up their queued requests
          // copy list to reduce synchronisation time
          synchronized (runningServers) {
            // Only the copy is taken under the table lock. processQueuedRequests runs unlocked, so
            // servers can be added or removed meanwhile. The cast to CPICServer assumes every
            // registered server is a CPICServer.
            servers = runningServers.values().toArray(new CPICServer[runningServers.size()]);
          }
          for (int i = 0; i < servers.length; i++) {
            // check the queue of waiting requests of that server
            servers[i].processQueuedRequests();
          }

          // notify the ServerController to add a new connection if we have less than the user has specified.
          synchronized (monitor) {
            // The controller wakes at most once per dispatcher round, which is about every 2
            // seconds when idle.
            monitor.notifyAll();
          }
        }
        catch (final Throwable t) {
          try {
            // something went really wrong!
            Trace.fireTraceCritical("[JCoAPI] caught Throwable in DispatcherWorker.run()", t);
          }
          catch (final Throwable ignored) {
            // nothing we can do about this
          }
        }
      }
      state = STOPPED;
    }
  }


  /**
   * Server controller thread class. Will add/delete connection to/from the server if necessary.
   */
/**********************************************************************************************
 ***   J C O    S E R V E R    C O N T R O L L E R    T H E A D
 **********************************************************************************************/
  private final static class ServerController implements Runnable {
    final static byte
      STOPPED  =0b000,
      RUNNING  =0b001,
      STOPPING =0b010;
    private byte state = STOPPED;

    final void stop() {
      state |= STOPPING;
    }

    final void setRunning() {
      state = RUNNING;
    }

    final boolean isRunning() {
      return ((state & RUNNING) != 0);
    }

    public void run() {
      // The loop blocks in monitor.wait(), so after the stop bit is set it still needs one more
      // notify before it can exit.
      while ((state & STOPPING) == 0) {
        try {
          CPICServer[] servers;
          // check all running servers to see if their number of connections to the gateway has changed.
          // copy list to reduce synchronisation time
          synchronized (runningServers) {
            servers = runningServers.values().toArray(new CPICServer[runningServers.size()]);
          }
          for (int i = 0; i < servers.length; i++) {
            try {
              servers[i].adjustConnectionCount();
            }
            catch (final JCoException jcoEx) {
              // Group 101 stops the server. Other JCoException groups are ignored for this round
              // and retried on the next wakeup.
              if (jcoEx.getGroup() == 101) {
                // stop the server
                servers[i].stop(1);
                // Only a server that is not already stopped or stopping is moved to STOPPING, so
                // an earlier state change is not overwritten.
                if (servers[i].getState() != JCoServerState.STOPPED && servers[i].getState() != JCoServerState.STOPPING) {
                  servers[i].setState(JCoServerState.STOPPING);
                }
              }
            }
          }
          synchronized (monitor) {
            // wait until the dispatcher notifies
            monitor.wait();
          }
        }
        catch (final Throwable t) {
          try {
            // something went really wrong!
            Trace.fireTraceCritical("[JCoAPI] caught Throwable in ServerController.run()", t);
          }
          catch (final Throwable ignored) {
            // nothing we can do about this
          }
        }
      }
      state = STOPPED;
    }
  }

  private static class CPICServerFactory implements ServerFactory {
    public CPICServer createServer(Properties serverProperties, IServerManager manager) throws JCoException {
      return new CPICServer(serverProperties, manager);
    }
  }

/**
 * Returns the connection listener, used for waiting for incoming requests and processing
 * by the dispatcher worker.
 **--------------------------------------------------------------------------------------*/
  private static AbstractServerConnection getNextListener() {
    // Returns null both when no listener is pending and when its connection reference is missing.
    // Either way the dispatcher goes back to waiting.
    RfcIoOpenCntl cntl = RfcTypeRegisterCpic.getNextListener();
    if (cntl != null) {
      AbstractServerConnection conn = cntl.getServerConnectionReference();
      if (conn == null) {
        Trc.criticalTrace(cntl, new StringBuilder(50)
          .append("Connection reference for RFC handle [").append(cntl.hrfc).append("] is null").toString());
        return null;
      } 
      else {
        return conn;
      }
    } 
    else {
      return null;
    }
  }
  
  private static int waitForRequest(int timeout) {
    RfcRc rc = RfcTypeRegisterCpic.waitForRequest(timeout);
    if (rc == RfcRc.RFC_CALL) {
      return DispatcherWorker.DISPATCHER_RC_DISPATCH_CALL;
    }
    if (rc == RfcRc.RFC_RETRY) {
      return DispatcherWorker.DISPATCHER_RC_RETRY_LISTEN;
    }
    // Every code other than RFC_CALL, including errors, is treated as a retry, so the dispatcher
    // just waits again.
    return DispatcherWorker.DISPATCHER_RC_RETRY_LISTEN;
  }


  CPICServerManager() {
    super(new CPICServerFactory());
  }

  public CPICServerManager(ServerFactory factory) {
    // A null factory falls back to the default CPIC factory.
    super(factory == null ? new CPICServerFactory() : factory);
  }

  @Override
  public final void addServer(ServerInternal server) {
    // The server is registered before the threads start, so the first dispatcher round already
    // sees it.
    super.addServer(server);

    // the first time a server is added, start the internal dispatcher and the server controller
    if (!dispatcherWorker.isRunning()) {
      // synchronize on the object!
      synchronized (dispatcherWorker) {
        // Double-checked start: the second check under the lock stops two concurrent addServer
        // calls from starting two threads.
        if (!dispatcherWorker.isRunning()) {
          Thread dispatcherThread = new Thread(JCoRuntime.jcoThreadGroup, dispatcherWorker, "JCoDispatcherWorkerThread");
          // Daemon threads do not keep the JVM alive once all user threads have ended.
          dispatcherThread.setDaemon(true);
          dispatcherThread.setPriority(Thread.MAX_PRIORITY);
          // The flag is set before start() so a concurrent caller sees it as running and does not
          // start a second thread.
          dispatcherWorker.setRunning();
          dispatcherThread.start();
        }
      }
    }
    if (!serverController.isRunning()) {
      // synchronize on the object!
      synchronized (serverController) {
        if (!serverController.isRunning()) {
          Thread controllerThread = new Thread(JCoRuntime.jcoThreadGroup, serverController, "JCoServerControllerThread");
          controllerThread.setDaemon(true);
          serverController.setRunning();
          controllerThread.start();
        }
      }
    }
  }


  /**
   * Returns the registry of running servers.
   * @return A Hashtable of started/running servers
   */
  @Override
  protected final Hashtable<String, ServerInternal> getRunningServers() {
    return runningServers;
  }

  @Override
  protected final boolean isWrongType(String type) {
    // Only server types "B" and "R" are accepted by this manager.
    return !"B".equals(type) && !"R".equals(type);
  }
}
