/*
 * Runs an RFC server that takes direct WebSocket connections on the port from jco.server.wsport,
 * using an asynchronous NIO server socket and wrapping each accepted channel in TLS when an SSL
 * context has been set. The inner acceptor turns each accepted channel into a connection, records
 * it in a shared concurrent set and queues it for the workers. It then re-arms accept only while
 * the set leaves room under the configured connection count; otherwise a single wait task blocks
 * on that set until removeConnection or destroy notifies it. start builds the thread pools and the
 * listener before switching to ALIVE, and stop closes the listener first so the pending accept
 * ends quietly before the pools are shut down.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TLSSocketChannelWrapperNIO;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class WebSocketServer extends AbstractServer
{

   private static final String channelExecutorName = "JCoWSServAsyncThread-";
   /**
    * Static, so the numbering of async channel threads runs on across every server instance in the
    * JVM rather than restarting at 1 for each server.
    */
   private static final AtomicInteger channelExecutorThreadNumber = new AtomicInteger(0);
   private static final String waitforFreeConnectionExecutorName = "JCoWSServConnWaitThread";
   private static final String workerAdjustExecutorName = "JCoWSServWorkerAdjustThread";

   private ScheduledThreadPoolExecutor workerAdjustThreadPool;
   private ScheduledFuture<?> workerAdjustFuture;
   private ThreadPoolExecutor waitForFreeConnectionThreadPool;
   private Future<?> waitForFreeConnectionFuture;
   /**
    * Guards waitForFreeConnectionFuture so that the check-and-submit in triggerNextAccept and the
    * re-arm-and-reset in the wait task cannot interleave.
    */
   private final Object waitForFreeConnectionFutureMutex = new Object();

   private ThreadPoolExecutor channelThreadPool;
   private AsynchronousChannelGroup group;
   private AsynchronousServerSocketChannel connectionListener;
   /**
    * One acceptor instance is reused for every accept call; it re-arms itself after each
    * completion or failure.
    */
   private final AsynchronousWebSocketAcceptor asnychronousAcceptor = new AsynchronousWebSocketAcceptor();

   /**
    * When this is null, accepted channels get a plain wrapper; otherwise a TLS handshake is set up
    * for each channel.
    */
   private SSLContext sslServerContext;

   /**
    * Holds every open connection and doubles as the monitor for wait and notifyAll, which
    * WaitForFreeConnectionTask uses to learn that a slot became free.
    */
   private final Set<AbstractServerConnection> webSocketServerConnections = ConcurrentHashMap.newKeySet(3);
 
   protected WebSocketServer(Properties serverProperties, IServerManager serverManager) throws JCoException
   {
      // The base server is set up before the properties are applied through update.
      super(serverManager);
      super.update(serverProperties);
   }

   @Override
   protected void checkProperties(Properties serverProperties) throws JCoException
   {
      super.checkProperties(serverProperties);
      String value = serverProperties.getProperty("jco.server.wsport");
      // A blank value counts as missing, so "  " is rejected the same way as an absent property.
      if (value == null || value.trim().length() == 0)
      {
         throw new JCoException(101, "jco.server.wsport is " + (value == null ? "null" : "empty"));
      }
      int port;
      try
      {
         port = Integer.parseInt(value);
         if (port < 1 || port > 0xFFFF)
         {
            throw new JCoException(101, "jco.server.wsport is out of range [1..65635] with " + port);
         }
      }
      catch (NumberFormatException e)
      {
         throw new JCoException(101, "jco.server.wsport is NaN");
      }
      value = serverProperties.getProperty("jco.server.tls_server_partner_auth");
      if (value != null)
      {
         try
         {
            // valueOf is called only to validate the value; any mismatch (wrong case, unknown
            // name) throws and is rewrapped with the list of allowed enum names.
            TLSSocketChannelWrapperNIO.TLS_SERVER_PARTNER_AUTH.valueOf(value);
         }
         catch (Exception e)
         {
            throw new JCoException(101,
                  "jco.server.tls_server_partner_auth is not a value of " + Arrays.toString(
                        TLSSocketChannelWrapperNIO.TLS_SERVER_PARTNER_AUTH.values()) + " with " + value);
         }
      }
      // WebSocket-specific properties:
      // jco.server.ws_ping_period
      value = serverProperties.getProperty("jco.server.ws_ping_period");
      // The check flags record whether each value was actually given, so the cross-check below
      // compares an explicit value only against the other explicit value or against the runtime
      // default.
      boolean checkPeriod = false;
      int period = 0;
      if (value != null)
      {
         try
         {
            period = Integer.parseInt(value);
            WebSocketHelper.checkPingPeriod(period);
            checkPeriod = true;
         }
         catch (JCoException jcoe)
         {
            throw new JCoException(101, "Value " + value + " for property " 
                  + "jco.server.ws_ping_period" + jcoe.getMessage());
         }
         catch (NumberFormatException e)
         {
            throw new JCoException(101, "jco.server.ws_ping_period is NaN");
         }
      }
      // jco.server.ws_pong_timeout
      value = serverProperties.getProperty("jco.server.ws_pong_timeout");
      int timeout = 0;
      boolean checkTimeout = false;
      if (value != null)
      {
         try
         {
            timeout = Integer.parseInt(value);
            WebSocketHelper.checkPongTimeout(timeout);
            checkTimeout = true;
         }
         catch (JCoException jcoe)
         {
             throw new JCoException(101, "Value " + value + " for " 
                   + "jco.server.ws_pong_timeout" + jcoe.getMessage());
         }
         catch (NumberFormatException e)
         {
             throw new JCoException(101, "jco.server.ws_pong_timeout is NaN");
         }
      }
      // Four cases follow. Both set: timeout must not exceed period, so period 10 with timeout 15
      // fails. Only period set: the period is scaled by 1000 before it is compared with the
      // default pong timeout, so period 10 is compared as 10000. Only timeout set: the timeout is
      // scaled the same way and compared with the default ping period. Neither set: nothing is
      // checked.
      if (checkPeriod)
      {
         // pong timeout must not be greater than ping period                    
         if (checkTimeout)
         {
            if (timeout > period)
            {
                throw new JCoException(101, "jco.server.ws_ping_period" 
                      + " must not be less than " + "jco.server.ws_pong_timeout");
            }
         }
         else if (RfcWebSocketAcceptInfo.getDefaultPongTimeout() > period * 1000)
         {
            throw new JCoException(101, "jco.server.ws_ping_period" 
                  + " must not be less than property " + "jco.ws.pong_timeout");
         }
      }
      else if (checkTimeout) 
      {
         if (timeout * 1000 > RfcWebSocketAcceptInfo.getDefaultPingPeriod())
         {
            throw new JCoException(101, "jco.server.ws_pong_timeout" 
                  + " must not be greater than property " + "jco.ws.ping_period");
         }
      }
   }

   @Override
   public char getServerType()
   {
      // 'W' identifies this server type to code that dispatches on getServerType.
      return 'W';
   }

   @Override
   public void removeConnection(AbstractServerConnection conn)
   {
      // The set is concurrent, so removal needs no lock; notifyAll still needs the set's monitor,
      // which also wakes a WaitForFreeConnectionTask waiting for a slot.
      webSocketServerConnections.remove(conn);
      synchronized (webSocketServerConnections)
      {
         webSocketServerConnections.notifyAll();
      }
   }

   @Override
   public void destroy()
   {
      super.destroy();
      webSocketServerConnections.forEach(conn -> {
         // The state read-modify-write is done under the connection's own monitor so it cannot
         // race with the connection changing its state; close runs outside that lock.
         synchronized (conn)
         {
            // mark as deregistered unless the connection has already ended
            if ((conn.getState() & 4) == 0)
            {
               conn.setState((byte)(conn.getState() | 1));
            }
         }
         ((WebSocketServerConnection)conn).close();
      });
      // Clearing and then notifying wakes any wait task, which sees free room and re-arms accept
      // unless it is interrupted first.
      webSocketServerConnections.clear();
      synchronized (webSocketServerConnections)
      {
         webSocketServerConnections.notifyAll();
      }
   }

   @Override
   public int getNumServerConnections() throws JCoException
   {
      return getCurrentConnectionCount();
   }

   @Override
   public void getMonitoredData(List<MonitoredConnectionData> monitoredData)
   {
      webSocketServerConnections.forEach(c -> monitoredData.add(c.getMonitoredData()));
   }

   @Override
   public void setThroughput(JCoThroughput aThroughput)
   {
      super.setThroughput(aThroughput);
      webSocketServerConnections.forEach(c -> c.setThroughput(throughput));
   }

   @Override
   public void setConnectionCount(int count)
   {
      // A changed limit can change how many workers are needed, so the adjustment schedule is
      // restarted right away.
      super.setConnectionCount(count);
      triggerWorkerAdjustment();
   }

   private void triggerWorkerAdjustment()
   {
      if (workerAdjustFuture != null)
      {
         // cancel(false) lets an adjustment that is already running finish; with remove-on-cancel
         // set on the pool, the cancelled periodic task leaves its queue at once.
         workerAdjustFuture.cancel(false);
      }
      createWorkerAdjustThreadPool();
      // Runs adjustWorkers immediately (delay 0) and then at a fixed rate; the period is read in
      // seconds from jco.server.worker_adjust_period and defaults to 30.
      workerAdjustFuture = workerAdjustThreadPool.scheduleAtFixedRate(() -> adjustWorkers(), 0,
            Integer.parseInt(getProperties().getProperty("jco.server.worker_adjust_period", "30")), TimeUnit.SECONDS);
      
   }

   private void createWorkerAdjustThreadPool()
   {
      // A pool is reused until stop has shut it down, so a restart after stop builds a fresh one.
      if (workerAdjustThreadPool != null && !workerAdjustThreadPool.isShutdown())
      {
         return;
      }
      // Core size 0 with a 10-second keep-alive lets the single named thread end between runs;
      // rejected tasks are only traced, not retried.
      workerAdjustThreadPool = new ScheduledThreadPoolExecutor(0, 
            r -> new Thread(JCoRuntime.jcoThreadGroup, r, workerAdjustExecutorName),
            (r, executor) -> {
               if (Trace.isOn(2, true))
               {
                  Trace.fireTrace(2,
                        String.format("[JCoAPI] Server for configuration %s could not adjust worker threads amount", getServerName()));
               }
            });
      workerAdjustThreadPool.setKeepAliveTime(10, TimeUnit.SECONDS);
      workerAdjustThreadPool.setRemoveOnCancelPolicy(true);
      // After shutdown, already scheduled adjustments are dropped instead of run.
      workerAdjustThreadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
   }

   @Override
   protected int getCurrentConnectionCount()
   {
      return webSocketServerConnections.size();
   }

   @Override
   protected int getCurrentConnectionCountStateless()
   {
    // No WebSocket connection is counted as stateless; getNumStatefulConnections counts every
    // given connection as stateful instead.
    return 0;
   }
   
   @Override
   protected int getNumStatefulConnections(Collection<? extends AbstractConnection> connections)
   {
      return connections.size();
   }

   @Override
   protected int checkConnectionCount(StringBuilder error)
   {
      // The marker is appended only when an error text already exists; -1 is returned in every
      // case.
      if (error.length() > 0)
      {
         error.append("[WebSocket does not have connection count]");
      }
      return -1;
   }

   @Override
   protected AbstractServerWorker createServerWorkerInstance()
   {
      return new WebSocketServerWorker(this);
   }

   @Override
   public void handleBrokenConnection(AbstractServerConnection conn)
   {
      // WebSocket connections are removed through removeConnection instead, so this path throws if
      // it is reached.
      throw new UnsupportedOperationException("not needed for WebSocket");
   }

   @Override
   public void setSSLServerContext(SSLContext sslServerContext)
   {
      this.sslServerContext = sslServerContext;
   }

   @Override
   public void start()
   {
      super.start();
      int port = getWebSocketPort();
      // Worker adjustment is scheduled before the listener exists, so adjustWorkers may run while
      // the server is not yet ALIVE.
      triggerWorkerAdjustment();
      // With a SynchronousQueue and no upper bound, each task is handed straight to a thread, a
      // new thread is created whenever none is idle, and idle threads end after one minute. Names
      // take the next number from the static counter, such as JCoServAsyncThread- numbered 1, 2
      // and so on.
      channelThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            1L, TimeUnit.MINUTES,
            new SynchronousQueue<Runnable>(),
            r -> new Thread(JCoRuntime.jcoThreadGroup, r, 
                  new StringBuilder(channelExecutorName.length() + 2).append(channelExecutorName).append(channelExecutorThreadNumber.incrementAndGet()).toString()));
      // A single thread with an unbounded queue; since triggerNextAccept keeps at most one wait
      // task pending, the queue normally holds no more than one.
      waitForFreeConnectionThreadPool = new ThreadPoolExecutor(0, 1,
         10L, TimeUnit.SECONDS,
         new LinkedBlockingQueue<Runnable>(),
         r -> new Thread(JCoRuntime.jcoThreadGroup, r, waitforFreeConnectionExecutorName));
      try
      {
         // The channel group runs its completion handlers on channelThreadPool, which is also the
         // pool shut down in stopWS.
         group = AsynchronousChannelGroup.withCachedThreadPool(channelThreadPool, 1);
         connectionListener = AsynchronousServerSocketChannel.open(group);
         connectionListener.bind(new InetSocketAddress(port));
      }
      catch (IOException exp)
      {
         Trace.fireTrace(1, "[JCoAPI] JCoServer.start(): server for configuration " + getServerName()
               + " cannot start. ", exp); 
         // On a bind or open failure the workers are stopped, the partly created pools are shut
         // down and the server ends STOPPED without listening.
         stop();
         setState(JCoServerState.STOPPED);
         return;
      }
      // Only one accept may be pending on a server channel at a time; the acceptor keeps that rule
      // by re-arming only after each completion or failure.
      connectionListener.accept(null, asnychronousAcceptor);
      setState(JCoServerState.ALIVE);
      if (Trace.isOn(4, true))
      {
         Trace.fireTrace(4, String.format("[JCoAPI] Server for configuration %s is listening for incoming connections on port %d.%n", getServerName(), port));
      }
   }

   @Override
   protected void initializeServer()
   {
   }

   @Override
   public void stop()
   {
      super.stop();
      stopWS();
   }

   private void stopWS()
   {
      // The listener is closed first, so the outstanding accept completes with
      // AsynchronousCloseException and failed returns without re-arming.
      if (connectionListener != null)
      {
         try
         {
            connectionListener.close();
         }
         catch (Throwable e)
         {
            // ignore: reaching this point, we cannot do anything else
         }
      }
      if (workerAdjustThreadPool != null)
      {
         // shutdown lets tasks already running finish; the scheduled pool also drops its delayed
         // tasks because of the policy set when it was created.
         workerAdjustThreadPool.shutdown();
      }
      if (channelThreadPool != null)
      {
         channelThreadPool.shutdown();
      }
      if (waitForFreeConnectionThreadPool != null)
      {
         waitForFreeConnectionThreadPool.shutdown();
      }
      if (group != null)
      {
         group.shutdown();
      }
      // The base release is repeated every 100 ms until the state reaches STOPPED; interrupts are
      // swallowed, so this caller stays in the loop until then.
      releaseAndSetToStopped();
      while (getState() != JCoServerState.STOPPED)
      {
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException exceptionWhileSleep)
         {
            // ignore: keep polling until stopped
         }
         releaseAndSetToStopped();
      }
   }

   private final class AsynchronousWebSocketAcceptor implements CompletionHandler<AsynchronousSocketChannel, Object>
   {

      @Override
      public void completed(AsynchronousSocketChannel clientChannel, Object attachmentNull)
      {
         if (Trace.isOn(8, true))
         {
            Trace.fireTrace(8, new StringBuilder(100).append("[JCoAPI] JCoServer ").append(getServerName())
                  .append(" received a new incoming connection").toString());
         }
         try
         {
            // Keep-alive is set on the raw channel before any wrapping, so the TLS path gets it
            // too.
            clientChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
         }
         catch (IOException e)
         {
            // ignore: if this fails, no keep-alive is used
         }
         WebSocketServerConnection serverConnection;
         if (sslServerContext == null)
         {
            if (Trace.isOn(16))
            {
               Trace.fireTrace(16, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                     .append(" does not have an sslServerContext, plain connection is set up").toString());
            }
            serverConnection = new WebSocketServerConnection(WebSocketServer.this, new SocketChannelWrapperNIO(JCoRuntime.jcoThreadGroup, clientChannel), WebSocketServerConnection.Event.CONNECT);
         }
         else
         {
            try
            {
               // For TLS the wrapper is nested: the plain NIO wrapper wraps the TLS wrapper around
               // the client channel, and the partner-auth mode comes from the property validated
               // in checkProperties.
               serverConnection = new WebSocketServerConnection(WebSocketServer.this, new SocketChannelWrapperNIO(JCoRuntime.jcoThreadGroup, new TLSSocketChannelWrapperNIO(JCoRuntime.jcoThreadGroup, 
                     clientChannel,
                     sslServerContext,
                     getProperty("jco.server.tls_server_partner_auth"))), WebSocketServerConnection.Event.CONNECT);
            }
            catch (SSLException e)
            {
               if (Trace.isOn(1))
               {
                  Trace.fireTrace(1, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                        .append(" got SSLException during initial handshake").toString(), e);
               }
               fireServerExceptionOccurred(null, null, e);
               // close failed partner and continue
               try
               {
                  // The failed channel was never added to the set, so closing it here is all the
                  // cleanup it needs before accept is re-armed.
                  clientChannel.close();
               }
               catch (IOException e1)
               {
                  // ignore, closing the partner
               }
               triggerNextAccept();
               return;
            }
         }
         serverConnection.setThroughput(throughput);
         // The connection is added before triggerNextAccept so that the room check already counts
         // it; with a limit of 3 and two open, this third add leaves no room and the wait task is
         // used instead of a new accept.
         webSocketServerConnections.add(serverConnection);
         // Accept is re-armed before the handshake is read, so a slow client cannot hold up the
         // accepting of others.
         triggerNextAccept();
         if (Trace.isOn(16))
         {
            Trace.fireTrace(16, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                  .append(" is about to start reading handshake").toString());
         }
         serverConnection.startReadingHandshake();
         // The connection goes on the request queue only after handshake reading has started; the
         // workers take it from there.
         getRequestQueue().addRequest(serverConnection);
      }

      private void triggerNextAccept()
      {
         // A positive delta from computeConnectionDelta means the set is still below the
         // configured connection count, so another accept may be posted at once.
         if (computeConnectionDelta(webSocketServerConnections, getConnectionCount()) > 0)
         {
            if (Trace.isOn(8, true))
            {
               Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                     .append(" is about to accept new connection").toString());
            }
            connectionListener.accept(null, this);
         }
         else
         {
            if (Trace.isOn(8))
            {
               Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                     .append(" cannot accept new connection due to too many opened connections").toString());

            }
            // A null future means no wait task is pending; checking and submitting under the mutex
            // keeps the number of wait tasks at one or none.
            synchronized (waitForFreeConnectionFutureMutex)
            {
               if (waitForFreeConnectionFuture == null)
               {
                  if (Trace.isOn(8))
                  {
                     Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                           .append(" triggers new task for accepting new connections").toString());
                  }
                  waitForFreeConnectionFuture = waitForFreeConnectionThreadPool.submit(new WaitForFreeConnectionTask());
               }
               else if (Trace.isOn(8))
               {
                  Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                        .append(" waiting task is still running").toString());
               }
            }
         }
      }

      /**
       * Blocks until a removal or destroy frees room, then re-arms accept exactly once. It does
       * not wait if room is already free. An interrupt ends
       * the task without resetting the future, so no further wait task would be submitted.
       */
      private final class WaitForFreeConnectionTask implements Runnable
      {

         @Override
         public void run()
         {
            synchronized (webSocketServerConnections)
            {
               // The condition is rechecked after each wake-up because notifyAll fires on every
               // removal and on destroy, and wait can also return spuriously.
               while (computeConnectionDelta(webSocketServerConnections, getConnectionCount()) <= 0)
               {
                  try
                  {
                     webSocketServerConnections.wait();
                  }
                  catch (InterruptedException e)
                  {
                     return;
                  }
                  
               }
            }
            if (Trace.isOn(8, true))
            {
               Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                     .append(" is about to accept new connection after waiting").toString());
            }
            synchronized (waitForFreeConnectionFutureMutex)
            {
               // Re-arming and clearing the future happen under one lock, so triggerNextAccept
               // never sees a stale pending task after accept is already posted.
               connectionListener.accept(null, asnychronousAcceptor);
               waitForFreeConnectionFuture = null;
            }
         }
      }

      @Override
      public void failed(Throwable thw, Object attachmentNull)
      {
         // An asynchronous close comes from stopWS closing the listener; returning here ends the
         // accept loop for good.
         if (thw instanceof AsynchronousCloseException)
         {
            if (Trace.isOn(8, true))
            {
               Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                     .append(" get AsynchronousClose, no further incoming connections are handled").toString());
            }
            return;
         }
         if (Trace.isOn(1, true))
         {
            Trace.fireTrace(1, new StringBuilder(300).append("[JCoAPI] JCoServer ").append(getServerName())
                  .append(" cannot handle incoming connection").append(System.lineSeparator()).append(thw.getClass().getSimpleName())
                  .append(System.lineSeparator()).append(thw.getMessage()).toString());
         }
         // Any other failure is reported to the server listeners as an error or an exception, and
         // accept is then re-armed so that a single bad accept does not stop the server.
         if (thw instanceof Error)
         {
            fireServerErrorOccurred(null, null, (Error)thw);
         }
         else if (thw instanceof Exception)
         {
            fireServerExceptionOccurred(null, null, (Exception)thw);
         }
         triggerNextAccept();
      }
   }


   @Override
   public final int getWebSocketPort()
   {
      try
      {
         // A missing property also ends up as -1, because parseInt throws NumberFormatException on
         // null.
         return Integer.parseInt(getProperty("jco.server.wsport"));
      }
      catch (NumberFormatException e)
      {
         // the property is validated in checkProperties
         return -1;
      }
   }

   @Override
   public String getGatewayHost()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getGatewayService()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getMessageServerHost()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getMessageServerService()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getSystemId()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getGroup()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getUpdateInterval()
   {
      // direct connection only
      return null;
   }

   @Override
   public String getSAPRouterString()
   {
      // WebSocket does not need router
      return null;
   }

   @Override
   public String getProgramID()
   {
      // not used in WebSocket-Communication
      return null;
   }

   @Override
   public boolean getSncMode()
   {
      // not used in WebSocket-Communication
      return false;
   }

   @Override
   public String getMySncName()
   {
      // not used in WebSocket-Communication
      return null;
   }

   @Override
   public int getSncQOP()
   {
      // not used in WebSocket-Communication
      return -1;
   }

   @Override
   @Deprecated
   public String getSncLibrary()
   {
      // Like the other SNC getters, this reports no SNC configuration for a WebSocket server.
      return null;
   }

}
