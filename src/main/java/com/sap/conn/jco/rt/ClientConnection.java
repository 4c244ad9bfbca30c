/*
 * Opens and drives one client-side remote-call connection built from a destination's properties,
 * and guards it so that only one thread uses it at a time. Each public operation first takes the
 * busy state under a per-instance semaphore and releases it in a finally block; a cancel that
 * arrives during a call is deferred until that release. Function calls go through the private
 * execute, which reconnects if needed, marks parameters that are not to be sent and brackets the
 * work with the passport and monitor hooks in beginCall and endCall. executeInternal turns the
 * parameter lists into RFC parameter arrays and, using CallContextImpl, sends a plain call, a tRFC
 * or qRFC insert, or a bgRFC recording. initialize turns the properties into RfcOptions before
 * connectInternal opens the handle and, if configured, attaches a GUI.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcIoRc;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.jdsr.writer.DsrIPassport;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class ClientConnection extends AbstractConnection 
{
  /**
   * Set by cancel and checked in releaseBusyState, so that a cancel arriving while a call runs
   * disconnects the connection once that call releases the busy state. connect also clears this
   * flag, because it resets the low four state bits.
   */
  protected static final byte STATE_CANCELED          = 0x08;
  protected static final byte STATE_USED              = 0x10;
  
  
  private static final DefaultListMetaData      auth_trace_set;
  private static final DefaultRecordMetaData    auth_trace_status_rc;
  private static final DefaultListMetaData      auth_trace_status;
  
  /**
   * Builds the three metadata descriptions once, when the class loads, and locks each one so no
   * fields can be added later. The RC field of AUTHTRACESTATUS has the AUTHTRACESTATUSRC record as
   * its type.
   */
  static
  {
    auth_trace_set = new DefaultListMetaData("AUTHTRACESET", 2);
    auth_trace_set.add("SERVICE_TYPE", 0, 16, 32, 2);
    auth_trace_set.add("SERVICE", 29, 0, 0, 2);
    auth_trace_set.lock();
    
    auth_trace_status_rc = new DefaultRecordMetaData("AUTHTRACESTATUSRC", 1);
    auth_trace_status_rc.add("BOOLE", 0, 1, 0, 2, 0);
    auth_trace_status_rc.setRecordLength(1, 2);
    auth_trace_status_rc.lock();
    
    auth_trace_status = new DefaultListMetaData("AUTHTRACESTATUS", 1);
    auth_trace_status.add("RC", 17, auth_trace_status_rc, 4);
    auth_trace_status.lock();
  }
  
  TenantContext context;
  /**
   * When set, free() hands this connection back to this pool, and getMonitoredData reports the
   * pool's destinationId as the group.
   */
  protected PoolingFactory pool;
  /**
   * Stored as passed, not copied. connectInternal hands this same object to initialize, which may
   * rewrite the jco.client.type, host, saprouter and snc entries in it; getHashKey and the error
   * messages read it afterwards.
   */
  protected Properties properties;
  private SSLContext sslContext;
  
  /**
   * Guards the busy, cancel and timestamp fields. clone gives each copy a new lock, so a clone
   * never blocks on, or releases, its original.
   */
  private Object semaphore = new Object();
  /**
   * Stays null until the first connectInternal, which builds it through initialize; later
   * reconnects reuse the options already built.
   */
  RfcOptions logonParams;
  /**
   * Holds the transactional settings of the call in progress. execute fills it before the call and
   * resets it in a finally block; clone replaces it so copies do not share it.
   */
  private CallContextImpl ctx = new CallContextImpl();
  /**
   * Set by startSAPGui when use_sapgui is 2. While it is true, checkInvisibleGui adds a
   * SYSTEM_INVISIBLE_GUI call after every plain execute and every ping.
   */
  private boolean invokeInvisibleGui = false;
  
  /**
   * Keeps references to both arguments. initialize may later write to this Properties object.
   */
  protected ClientConnection(Properties properties, SSLContext sslContext) 
  {
    this.properties = properties;
    this.sslContext = sslContext;
  }
  
  /**
   * An RfcDestination provides all of its properties and its SSL context; any other destination
   * provides getProperties() and no SSL context.
   */
  protected ClientConnection(JCoDestination destination) 
  {
    this(destination instanceof RfcDestination ? ((RfcDestination)destination).getAllProperties() : destination.getProperties()
        , destination instanceof RfcDestination ? ((RfcDestination)destination).getSslContext() : null);
  }
  
  /**
   * Claims the connection for the calling thread, or fails when another thread holds it. Bit 4 of
   * state is the busy mark. A thread that already holds it passes again without error, e.g.
   * connect holds it while connectInternal, through startSAPGui, calls execute. The holder's
   * thread id, name and action are recorded only on the first claim; start_time is refreshed on
   * every call.
   */
  protected final void acquireBusyState(String currentAction, String currentRfmName) throws JCoException
  {
    Thread currentThread = Thread.currentThread();
    long currentThreadId = currentThread.getId();
    synchronized (semaphore)
    {
      long now = System.currentTimeMillis();
      if ((state & 4) != 0)
      {
        // Another thread holds the connection: this builds a message naming the holder, its action
        // and how long it has held it, then throws JCO_ERROR_CONCURRENT_CALL with code 132 after a
        // critical trace.
        if (threadId != currentThreadId)
        {
          StringBuilder sb = new StringBuilder(400);
          sb.append("Concurrent call detected. Connection [")
            .append(getConnectionHandle()).append('/').append(getConversationID())
            .append("] is currently used in another thread: ").append(threadName)
            .append(" [0x").append(Long.toHexString(threadId)).append("] is ");
          // The holder's description depends on its recorded action: "execute" and "connect" name
          // the function, and any other action, or a missing function name, gives only the action.
          if (rfm_name != null)
          {
            if ("execute".equals(threadAction))
            {
              sb.append("executing function ").append(rfm_name);
            }
            else if ("connect".equals(threadAction))
            {
              sb.append("connecting with SAP GUI currently executing function ").append(rfm_name);
            }
            else
            {
              sb.append("in action ").append(threadAction);
            }
          }
          else
          {
            sb.append("in action ").append(threadAction);
          }
          // The duration is this call's now minus the holder's start_time, e.g. a claim at 1000 ms
          // and a collision at 1450 ms report 450 ms.
          sb.append(" for ").append(now - start_time).append(" ms. ")
            .append("Current thread: ").append(currentThread.getName())
            .append(" [0x").append(Long.toHexString(currentThreadId))
            .append("], attempted action: ").append(currentAction);
          if (currentRfmName != null && "execute".equals(currentAction))
          {
            sb.append(" function ").append(currentRfmName);
          }
          
          JCoException jex = new JCoException(132, "JCO_ERROR_CONCURRENT_CALL", sb.toString());
          Trace.fireTraceCritical("[JCoAPI]", jex);
          throw jex;
        }
      }
      else
      {
        state |= 4;
        threadId = currentThreadId;
        threadName = currentThread.getName();
        threadAction = currentAction;
      }
      // start_time marks the latest acquire, so the "returns after" traces in execute and ping
      // measure from here.
      start_time = now;
      // A null function name keeps the previous rfm_name; an empty string, which connect passes,
      // clears it to null; e.g. "RFC_PING" from ping replaces it.
      if (currentRfmName != null) rfm_name = (currentRfmName.length() > 0 ? currentRfmName : null);
    }
  }
  
  /**
   * Clears the busy mark and records the activity time. If a cancel is pending it disconnects now;
   * a failure there is only traced, and the finally block clears the cancel flag in every case.
   */
  protected final void releaseBusyState()
  {
    synchronized (semaphore)
    {
      state &= ~4;
      last_active_timestamp = System.currentTimeMillis();
      if ((state & STATE_CANCELED) != 0)
      {
        try
        {
          disconnectInternal();
        }
        catch (JCoException je)
        {
          if (Trace.isOn(2, true))
            Trace.fireTrace(2, "[JCoAPI] Exception during connection canceling:", je);
        }
        finally
        {
          state &= ~STATE_CANCELED;
        }
      }
    }
  }
  
  /**
   * Marks the connection cancelled and either disconnects at once when idle or asks the handle to
   * abort the running call. In the busy case the disconnect itself happens later, in the owning
   * thread's releaseBusyState.
   */
  protected void cancel() throws JCoException
  {
    synchronized (semaphore)
    {
      state |= STATE_CANCELED;
      last_active_timestamp = System.currentTimeMillis();
      
      // if the connection is not busy, cancel disconnects immediately
      if ((state & 4) == 0)
      {
        // Idle means no call can be interrupted, so the handle is dropped directly while the
        // semaphore is held.
        disconnectInternal();
      }
      else
      {
        // A busy connection without a handle cannot be aborted, so this throws
        // JCO_ERROR_NULL_HANDLE with code 121.
        if (rfcHandle == null)
        {
          throw new JCoException(121,
              "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
        }
        rfcHandle.RfcCancel();
      }
      
      // The trace reads the busy bit after the action, so it reports which of the two paths was
      // taken.
      if (Trace.isOn(8, true))
      {
        Trace.fireTrace(8,
            new StringBuilder(80).append("[JCoAPI] Cancel client on handle [")
              .append(getConnectionHandle())
              .append('/').append(getConversationID())
              .append("] with ")
              .append((state & 4) == 0 ? "immediate disconnect" : "asynchronous cancel")
              .toString()
            );
      }
    }
  }

  /**
   * Runs before a call whenever the internal mode has any of bits 1, 2 or 4 set. It asks the
   * client passport manager, if one is registered, for a passport keyed by this object's identity
   * hash, and records its bytes through setDsrPassport. It then starts the Jarm component (bit 1)
   * and opens a DSR record (bit 2, only when passport bytes exist). endCall undoes each step.
   */
  private void beginCall()
  {
    int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
    try
    {
      ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
      if (pm != null)
      {
        if (Trace.isOn(32))
        {
          Trace.fireTrace(32,
              new StringBuilder(180).append("[JCoAPI] JCoClient.beginCall() for '")
                .append(rfm_name).append("' calls client passport manager ")
                .append(pm.getClass().getName())
                .toString()
              );
        }

        try {
          // The passport manager receives the connection's identity hash, the system ID and the
          // current function name, so it can match this call to the callFinished in endCall.
          DsrIPassport passport = pm.callStarted(
              System.identityHashCode(this),
              attributes.getSystemID(),
              rfm_name
              );
          
          // The counter rises only after callStarted returns normally, and it is stamped into the
          // passport as the connection counter; disconnect resets it to 0.
          callCounter++;
          
          if (passport != null)
          {
            if (Trace.isOn(16))
            {
              Trace.fireTrace(16,
                  new StringBuilder(120).append("[JCoAPI] JCoClient.beginCall() for '")
                    .append(rfm_name).append("' - Root context ID: ")
                    .append(Codecs.Hex.encode(passport.getRootContextIdBytes()))
                    .toString()
                  );
            }

            passport.setConnectionCounter(callCounter);
            
            // rfcHandle is used without a null check: execute and ping reconnect before calling
            // beginCall. The connection id is copied into the passport only when the handle has a
            // UUID.
            if (rfcHandle.rfc_uuid_set)
            {
              passport.setConnectionIdBytes(rfcHandle.rfc_uuid);

              if (Trace.isOn(32))
              {
                StringBuilder sb = new StringBuilder(130);
                if (Trace.isOn(128))
                {
                  sb.append("[JCoAPI] JCoClient.beginCall() for '").append(rfm_name)
                    .append("' - Connection ID set by JCo : ")
                    .append(Codecs.Hex.encode(rfcHandle.rfc_uuid));
                  Trace.fireTrace(128, sb.toString());
                  sb.setLength(0);
                }
                sb.append("[JCoAPI] JCoClient.beginCall() for '").append(rfm_name)
                  .append("' - Connection ID in passport: ")
                  .append(Codecs.Hex.encode(passport.getConnectionIdBytes()));
                Trace.fireTrace(32, sb.toString());
              }
            }
          }

          // Skipped when callStarted or a passport setter throws, so in that case passport_bytes
          // keeps its value from the previous call.
          setDsrPassport(passport);
        }
        catch (Throwable th)
        {
          if (Trace.isOn(2))
          {
            String msg = new StringBuilder(150)
                    .append("[JCoAPI] JCoClient.beginCall(): cannot get jDSR passport for call '")
                    .append(rfm_name).append("', because of ").append(th.toString())
                    .toString();
            if (Trace.isOn(32))
            {
              Trace.fireTrace(2, msg, th);
            }
            else
            {
              Trace.fireTrace(2, msg);
            }
          }
          // With mode bit 0x10 set, passport failures are only traced and the call goes ahead;
          // otherwise the throwable is rethrown, and a checked throwable is wrapped in a
          // RuntimeException.
          if ((mode & 0x10) == 0)
          {
            if (th instanceof RuntimeException)
              throw (RuntimeException)th;
            else if (th instanceof Error)
              throw (Error)th;
            else
              throw new RuntimeException(th);
          }
        }
      }
      
      if ((mode & 1) != 0)
      {
        // A new request monitor is fetched for every call; endCall ends it and sets the field to
        // null.
        jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoClient");
        if (jarm_monitor != null)
        {
          jarm_monitor.startComponent("com.sap.conn.jco.JCoClient");
        }
      }
      
      // The DSR record is opened only when a passport exists; its start time is start_time from
      // acquireBusyState.
      if ((mode & 2) != 0 && passport_bytes != null)
      {
        if (dsr_monitor == null)
        {
          dsr_monitor = Dsr.createMonitor();
        }
        if (dsr_monitor != null)
        {
          dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
        }
      }
    } catch (RuntimeException re) {
      // Every runtime exception from this method gets a critical trace before it reaches the
      // caller.
      Trace.fireTraceCritical("[JCoAPI] JCoClient.beginCall() throws", re);
      throw re;
    }
  }
  
  /**
   * Closes what beginCall opened: it reports the byte counts to the passport manager, ends the
   * Jarm component and request with the total bytes, and closes the DSR record. The byte counts
   * and times come from fields that executeInternal and pingInternal fill only while Middleware
   * monitoring is on.
   */
  private void endCall()
  {
    int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
    try
    {
      ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
      // The passport manager is told only about calls for which beginCall recorded passport bytes.
      if (pm != null && passport_bytes != null)
      {
        if (Trace.isOn(32))
        {
          Trace.fireTrace(32,
              new StringBuilder(140).append("[JCoAPI] JCoClient.endCall() calls client passport manager ")
                .append(pm.getClass().getName())
                .toString()
              );
        }

        try {
          pm.callFinished(
                System.identityHashCode(this),
                num_sent_bytes,
                num_received_bytes
                );
        } catch (Throwable th) {
          if (Trace.isOn(2))
          {
            Trace.fireTrace(2,
                new StringBuilder(150)
                  .append("[JCoAPI] JCoClient.endCall(): exception within jDSR service: ")
                  .append(th.toString())
                  .toString()
                );
          }
          // Same rule as in beginCall: mode bit 0x10 turns passport manager failures into trace
          // entries only.
          if ((mode & 0x10) == 0)
          {
            if (th instanceof RuntimeException)
              throw (RuntimeException)th;
            else if (th instanceof Error)
              throw (Error)th;
            else
              throw new RuntimeException(th);
          }
        }
      }
      
      if ((mode & 1) != 0 && jarm_monitor != null)
      {
        try
        {
          jarm_monitor.setUser(attributes != null ? attributes.getUser() : null);

          // Both end calls receive the sum of the two counts, e.g. 1200 bytes sent and 3400
          // received give 4600. Failures here are traced and never thrown.
          long sum = num_sent_bytes + num_received_bytes;
          jarm_monitor.endComponent(sum);
          jarm_monitor.endRequest(sum);
          // Cleared so that a later endCall without a matching start does not end this monitor
          // twice.
          jarm_monitor = null;
        }
        catch (Exception ex)
        {
          if (Trace.isOn(2))
          {
            Trace.fireTrace(2, "[JCoAPI] JCoClient.endCall() caught exception:", ex);
          }
        }
      }
      
      if ((mode & 2) != 0 && dsr_monitor != null && passport_bytes != null)
      {
        // Passes -1 in place of one of the timing values.
        dsr_monitor.closeDsrRecord(getConnectionHandle(), 0, rfm_name,
            time_total, time_middleware, -1, num_sent_bytes, num_received_bytes);
      }
    } catch (RuntimeException re) {
      Trace.fireTraceCritical("[JCoAPI] JCoClient.endCall() throws", re);
      throw re;
    }
  }
  
  /**
   * Stores the passport's network form for the next RfcSetClientId. The field is cleared first, so
   * a null or invalid passport leaves no bytes from an earlier call.
   */
  private void setDsrPassport(DsrIPassport passport)
  {
    passport_bytes = null;
    if (passport != null && passport.isValid())
    {
      passport_bytes = passport.getNetPassport();
      if (Trace.isOn(32))
      {
        // The builder reserves two characters per passport byte for the hex dump.
        Trace.fireTrace(32,
            new StringBuilder(80 + (passport_bytes != null ? 2 * passport_bytes.length : 0))
            .append("[JCoAPI] setDsrPassport for connection with handle [")
            .append(getConnectionHandle())
            .append('/').append(getConversationID())
            .append("], passport: ")
            .append(Codecs.Hex.encode(passport_bytes))
            .toString()
            );
      }
    }
    else 
    {
      if (Trace.isOn(32))
      {
        Trace.fireTrace(32,
            new StringBuilder(50).append("[JCoAPI] setDsrPassport: ")
              .append(passport == null ? "DSR passport is null" : "DSR passport is not valid")
              .toString()
            );
      }
    }
  }
  
  /**
   * Copies the connection through the superclass clone, then gives the copy its own semaphore and
   * call context so that busy-state locking and transactional settings stay separate.
   */
  @Override
  public synchronized ClientConnection clone()
  {
    ClientConnection client = (ClientConnection) super.clone();
    client.semaphore = new Object();
    client.ctx = new CallContextImpl();
    return client;
  } 
  
  protected SSLContext getSSLContext() {
    return sslContext;
  }
  
  /**
   * Gets a hidden copy from the superclass, clears the connected bit (2) on this instance and
   * shares this instance's attributes object with the copy.
   */
  protected final ClientConnection hide()
  {
    ClientConnection hidden = (ClientConnection) super.hideConnection();
    state &= ~2;
    hidden.attributes = this.attributes;
    return hidden;
  }
  
  /**
   * Clears the server-side session of a live connection. A handle marked close_pending is
   * disconnected. A handle that needs a reset either receives SYSTEM_RESET_RFC_SERVER in place or,
   * for partners that do not qualify, is reopened through disconnect and connectInternal. A handle
   * that needs no reset is only traced. The task monitor, when on, brackets the whole step.
   */
  protected void internalReset() throws JCoException
  {
    if (isAlive())
    {
      JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
      boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
      if (isTaskMonitorOn)
      {
        runtime.startTask(new StringBuilder(80).append("JCo resetting context [")
            .append(attributes.getSystemID())
            .append('|').append(attributes.getPartnerHost())
            .append('|').append(attributes.getSystemNumber())
            .append("] on handle [").append(getConnectionHandle())
            .append('/').append(getConversationID())
            .append(']')
            .toString()
            );
      }

      try
      {
        // backend might have closed the connection already
        if (rfcHandle == null) {
          // isAlive may have released a closed handle, leaving nothing to reset.
          return;
        }
        if (rfcHandle.close_pending) {
          disconnectAbstractConnection();
          return;
        }

        if (rfcHandle.needsReset())
        {
          char partnerType = rfcHandle.partner_type;
          
          // An in-place reset needs partner type '3' with either pcs 2 or kernel release 463 or
          // higher, or partner type 'W' without a system ID. E.g. type '3' with release 700 is
          // reset in place, while type '3' with release 46 and pcs 1 is reconnected.
          if ( (partnerType == '3' &&
                 (rfcHandle.pcs == 2 || attributes.getKernelReleaseNumber() >= 463) ) ||
               (partnerType == 'W' && attributes.getSystemID() == null) )
          {
            rfcHandle.ab_rfcreset_send();
            
            // The stateful flag is forced on for the reset call and put back in the finally block,
            // only if the handle still exists.
            boolean isStateful = rfcHandle.isStateful();
            try
            {
              rfcHandle.setStateful(true);
              if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Reset before RfcCleanupContext(" + getConnectionHandle() + ')');
              rfcHandle.RfcCallReceive("SYSTEM_RESET_RFC_SERVER", null, null, null, null, null);
              if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Reset after RfcCleanupContext(" + getConnectionHandle() + ')');
              
              // After a successful reset, the handle's identification and client id are cleared.
              rfcHandle.identified = false;
              rfcHandle.th_client_id = null;
            }
            catch (RfcException re)
            {
              // A connection closed during the reset counts as reset and is disconnected; any
              // other RFC error is thrown as a JCoException.
              if (re.getRc() != RfcRc.RFC_CLOSED) {
                throw generateJCoException(re);
              }
              disconnectAbstractConnection();
            }
            finally
            {
              if (rfcHandle != null) rfcHandle.setStateful(isStateful);
            }
          }
          else
          {
            disconnectAbstractConnection();
            connectInternal();
          }
        }
        else
        {
          if (Trace.isOn(16))
          {
            Trace.fireTrace(16,
                new StringBuilder(60).append("[JCoRFC] Reset implicitly done by partner on handle [")
                  .append(getConnectionHandle()).append(']')
                  .toString()
                );
          }
        }
  
      }
      finally
      {
        if (isTaskMonitorOn)
        {
          runtime.endTask();
        }
      }
    }
  }
  
  /**
   * Opens a new handle: it builds logonParams on first use, calls RfcOpen, loads the connection
   * attributes and, if requested, attaches a GUI. Timing is recorded only when a throughput object
   * exists; without one, the time values stay 0 and nothing is added.
   */
  private void connectInternal() throws JCoException
  {
    long tstart = 0;
    long tmiddleware = 0;
    long tAtServer = 0;
    
    if (throughput != null) tstart = System.currentTimeMillis();
    
    if (Trace.isOn(16))
      Trace.fireTrace(16, "[JCoRFC] Connect before RfcOpen(" + logonParams + ')');
    try 
    {
      if (logonParams == null)
      {
        // initialize returns without building options when properties is null, so RfcOpen then
        // receives null options.
        initialize(properties, sslContext);
      }
      rfcHandle = RfcApi.RfcOpen(logonParams);
    } 
    catch (RfcException re) 
    {
      if (Trace.isOn(2, true)) 
      {
        if (re.getErrorGroup() == RfcErrorGroup.RFC_ERROR_LOGON_FAILURE) {
          Trace.fireTrace(2, "[JCoRFC] Connect failed during logon in RfcOpen(" + logonParams + ')');
        }
      }
      // RFC_INVALID_PARAMETER is reported as an incomplete configuration of the named destination,
      // with the error group code and the rc name as the key; other RFC errors go through
      // generateJCoException.
      if (re.getRc() == RfcRc.RFC_INVALID_PARAMETER) {
        throw new JCoException(re.getErrorGroup().getCode(), re.getRc().name()
                             , "Configuration of destination " + getProperty("jco.client.destination")
                               + " is incomplete: " + re.getMessage(), null, '\0', null, null, re
                             , re.getSystemInfo());
      } else {
        throw generateJCoException(re);
      }
    }
    catch (RfcInvalidConfigurationException rice) {
      throw generateJCoException(rice);
    }
    
    if (Trace.isOn(16))
      Trace.fireTrace(16, "[JCoRFC] Connect after RfcOpen(" + logonParams + ")=" + getConnectionHandle());
    
    // RfcOpen can return without a handle; this is reported as JCO_ERROR_LOGON_FAILURE with code
    // 103.
    if (rfcHandle == null) {
      throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE" 
          , "Could not get a connection handle");
    }
    
    if (throughput != null) {
      tmiddleware = System.currentTimeMillis() - tstart;
      // The handle's server time is taken over and set back to 0, so the next call does not count
      // it again.
      tAtServer += rfcHandle.time_at_server; rfcHandle.time_at_server = 0;
    }
    
    getAttributesAbstractConnection();
    tAtServer = increaseServerTimeForNewCall(tAtServer);
    
    if (logonParams.isSticky() && Trace.isOn(4)) {
      Trace.fireTrace(4, "[JCoRFC] Sticky destination " + logonParams.getDestination() 
                    + " connected to application server " + getPartnerHost()
                    + " with system number " + getAttributes().getSystemNumber());
    }
    
    // The GUI is attached while connect still holds the busy state, and startSAPGui's execute
    // calls re-enter it on the same thread.
    if (logonParams.getUseSAPGui() > 0) startSAPGui();
    
    if (throughput != null) {
      long ttotal = System.currentTimeMillis() - tstart;
  
      // All throughput updates in this class take this object's lock before adding to its
      // counters.
      synchronized(throughput) {
        throughput.time_middleware += tmiddleware;
        throughput.time_at_server += tAtServer;
        throughput.time_total += ttotal;
      }
    }

  }
  
  /**
   * Fills in logonParams from the given properties. It normalises jco.client.type, moves a router
   * prefix from the host entry into jco.client.saprouter, adds SNC defaults, and validates
   * everything through RfcOptions. It writes into params; a null params only produces a critical
   * trace and leaves logonParams unchanged.
   */
  protected void initialize(Properties params, SSLContext sslContext) throws JCoException
  {
    if (params == null) {
      Trace.fireTraceCritical("[JCoRFC] Client.initialize() was invoked with params==null");
      return;
    }
    
    if (Trace.isOn(16)) {
      Trace.fireTrace(16, "[JCoRFC] Initialize client with parameters: "
                                     + Trace.bufferForConnectionProperties(params));
    }
    
    boolean modifiedTypeProperty = true;
    
    Object obj = params.get("jco.client.type");
    String connTypeString = obj instanceof String ? (String)obj : null;
    // A missing, non-string or empty type property becomes '\0', which selects the type from
    // whichever host key is present.
    char connType = connTypeString != null && connTypeString.length() > 0
                          ? connTypeString.charAt(0)
                          : '\0';
    
    switch (connType)
    {
      // Without a type, the first host key found decides: mshost gives B, ashost A, tphost E,
      // tpname R, wshost W, and none of them gives A. The chosen type is written back into params.
      case '\0' :
      {
        if (params.containsKey("jco.client.mshost"))
        {
          connType = 'B';
          params.put("jco.client.type", "B");
        }
        else if (params.containsKey("jco.client.ashost"))
        {
          connType = 'A';
          params.put("jco.client.type", "A");
        }
        else if (params.containsKey("jco.client.tphost"))
        {
          connType = 'E';
          params.put("jco.client.type", "E");
        }
        else if (params.containsKey("jco.client.tpname"))
        {
          connType = 'R';
          params.put("jco.client.type", "R");
        }
        else if (params.containsKey("jco.client.wshost"))
        {
          connType = 'W';
          params.put("jco.client.type", "W");
        }
        else 
        {
          connType = 'A';
          params.put("jco.client.type", "A");
        }
      } break;
      
      // Type N becomes lower-case b when a message server host is present and lower-case a
      // otherwise.
      case 'N' :
      {
        if (params.containsKey("jco.client.mshost"))
        {
          connType = 'b';
          params.put("jco.client.type", "b");
        }
        else
        {
          connType = 'a';
          params.put("jco.client.type", "a");
        }
      } break;
      
      // E with a gateway host or service but no program host becomes R; e.g. {type=E, gwhost=g1}
      // stores R. A longer string such as "EX" is shortened to "E"; a plain "E" is left as it is.
      case 'E' :
      {
        if (!params.containsKey("jco.client.tphost") &&
            (params.containsKey("jco.client.gwhost") ||
             params.containsKey("jco.client.gwserv")) )
        {
          // type 'E' without a program host but with a gateway becomes type 'R'
          connType = 'R';
          params.put("jco.client.type", "R");
        }
        else if (connTypeString.length() > 1)
        {
          params.put("jco.client.type", "E");
        }
        else
        {
          modifiedTypeProperty = false;
        }
      } break;
      
      case '3' :
      {
        // type '3' is turned into 'B' or 'A'
        if (params.containsKey("jco.client.mshost"))
        {
          connType = 'B';
          params.put("jco.client.type", "B");
        }
        else
        {
          connType = 'A';
          params.put("jco.client.type", "A");
        }
      } break;
      
      // Other types keep their first character: "AX" is stored as "A", while a single character
      // such as "W" is left unchanged and not rewritten.
      default :
        if (connTypeString.length() > 1)
        {
          params.put("jco.client.type", String.valueOf(connType));
        }
        else
        {
          modifiedTypeProperty = false;
        }
    }
    
    // When the type was rewritten and properties is a Properties subclass, the stored value is
    // read back from properties, the object connectInternal passes as params. A value that did not
    // stick throws code 120.
    if (modifiedTypeProperty && !properties.getClass().equals(Properties.class))
    {
      connTypeString = properties.getProperty("jco.client.type");
      if (connTypeString == null || connTypeString.length() != 1 || connTypeString.charAt(0) != connType)
      {
        throw new JCoException(120, new StringBuilder(230)
            .append("Properties instance of class ")
            .append(properties.getClass().getName())
            .append(" violates the Hashtable.put(key, value) method contract")
            .append(" and does not store the passed value \"")
            .append(connType)
            .append("\" for the key \"")
            .append("jco.client.type")
            .append('"')
            .toString()
          );
      }
    }

    // Runs only when no router is configured. The host key is chosen by type: A and a use ashost,
    // B and b mshost, E tphost, and every other type gwhost. If extractRouterString finds a router
    // part in that host value, the host entry keeps the rest and the router goes to
    // jco.client.saprouter.
    String routerString = params.getProperty("jco.client.saprouter");
    if (routerString == null || routerString.length() == 0) {
      String hostType = null;
      switch (connType) {
        case 'A':
        case 'a':
          hostType = "jco.client.ashost";
          break;
        case 'B':
        case 'b':
          hostType = "jco.client.mshost";
          break;
        case 'E':
          hostType = "jco.client.tphost";
          break;
        default:
          hostType = "jco.client.gwhost";
      }

      String hostWithRouterString = params.getProperty(hostType);
      if (hostWithRouterString != null) {
        routerString = extractRouterString(hostWithRouterString);
        if (routerString != null) {
          // getPlainHost receives an offset of the router length plus three characters.
          params.put(hostType, getPlainHost(hostWithRouterString, routerString.length() + 3));
          params.put("jco.client.saprouter", routerString);
        }
      }
    }
    
    // With SNC on, a missing quality of protection defaults to "8", and a missing library is taken
    // from the middleware setting jco.middleware.snc_lib when that setting exists.
    if (JCoRuntime.toBoolean(params.getProperty("jco.client.snc_mode")))
    {
      if (!params.containsKey("jco.client.snc_qop"))
      {
        params.put("jco.client.snc_qop", "8");
      }

      if (!params.containsKey("jco.client.snc_lib"))
      {
        String middlewareValue = Middleware.getProperty("jco.middleware.snc_lib");
        if (middlewareValue != null) 
        {
          params.put("jco.client.snc_lib", middlewareValue);
        }
      }
    }

    try {
      logonParams = new RfcOptions(connType);
      logonParams.setProperties(params);
      // A true jco.jra_conn selects allocation type 1 and anything else selects 3. checkParameters
      // can throw RfcInvalidConfigurationException, which becomes a code 101 JCoException.
      logonParams.setAllocationType(JCoRuntime.toBoolean(params.getProperty("jco.jra_conn")) 
          ? (byte) 1 : (byte) 3);
      logonParams.checkParameters();

      logonParams.setSSLContext(sslContext);

      // Sets the runtime's thread group on every initialize, not only the first.
      JCoRuntimeFactory.getRuntime()
        .getRfcRuntimeInstance()
        .setJCoThreadGroup(JCoRuntime.jcoThreadGroup);
    }
    catch (RfcInvalidConfigurationException rice) {
      throw generateJCoException(rice);
    }
  }
  
  /**
   * Attaches a GUI to the open connection in three steps. SYSTEM_PREPARE_ATTACH_GUI is called with
   * debug, GUI mode and SNC flags and returns the GUI id. The start command is built locally for
   * an application server host, or taken from the exports otherwise. The native launch is followed
   * by SYSTEM_FINISH_ATTACH_GUI, which carries the connect string or the error message. Mode 2
   * enables hiding the GUI after later calls.
   */
  private void startSAPGui() throws JCoException
  {
    invokeInvisibleGui = false;
    
    DefaultParameterList importsPrepare = new DefaultParameterList(
          Middleware.systemPrepareAttachGuiImports);
    DefaultParameterList exportsPrepare = new DefaultParameterList(
          Middleware.systemPrepareAttachGuiExports);

    // Import fields 0, 1 and 2 carry the debug flag, the GUI mode and the SNC flag; fields left
    // unset keep their initial values.
    if (logonParams.usesAbapDebug())
    {
      importsPrepare.setValue(0, 1);
    }

    int useSAPGui = logonParams.getUseSAPGui();
    if (useSAPGui > 0)
    {
      importsPrepare.setValue(1, useSAPGui);
    }
    
    boolean useSnc = logonParams.getSncMode() > 0;
    if (useSnc)
    {
      importsPrepare.setValue(2, 1);
    }

    execute("SYSTEM_PREPARE_ATTACH_GUI", importsPrepare, null, null, exportsPrepare, false, AbapClassException.Mode.OFF);

    // Export field 0 is the GUI id that the launch and the finish call both receive.
    String sapGuiId = exportsPrepare.getString(0);
    
    String startCommand;
    String systemID;
    int systemNr;

    String systemHost = logonParams.getAshost();

    if (systemHost != null)
    {
      systemID = rfcHandle.sysid;
      if (systemID == null) systemID = "";
      
      try
      {
        // A system number that cannot be parsed counts as 0, which gives port 3200.
        systemNr = Integer.parseInt(rfcHandle.systnr);
      }
      catch (Exception exc)
      {
        systemNr = 0;    
      }
  
      StringBuilder cmdOptions = null;

      if (useSnc)
      {
        int sncQop = logonParams.getSnc_qop();
        // A quality of protection outside 1..9 falls back to 8. The SNC options are appended only
        // when a partner name is configured.
        if (sncQop < 1 || sncQop > 9) sncQop = 8;
        
        String sncPartnerName = logonParams.getSncPartnerName();
        if (sncPartnerName != null)
        {
          cmdOptions = new StringBuilder(sncPartnerName.length() + 29)
                .append(" SNC_PARTNERNAME=\"").append(sncPartnerName).append("\" SNC_QOP=").append(sncQop);
        }
      }

      String sapRouter = logonParams.getSaprouter();
      
      // create command string
      StringBuilder cmdBuilder;
      
      // Example with host "h1" and system number 01: no router gives "/H/h1/S/3201"; router
      // "/R/r/S/3299/H/", which already ends in "/H/", gives "/R/r/S/3299/H/h1/S/3201"; router
      // "/H/r" gives "/H/r/H/h1/S/3201".
      if (sapRouter == null)
      {
        // "/H/A1"

        cmdBuilder = new StringBuilder(systemHost.length() + (cmdOptions == null ? 10 : cmdOptions.length() + 10))
              .append("/H/");
      }
      else if (sapRouter.endsWith("/H/")) {
        // "/R/ROUTER1/S/3299/H/A1"
        
        cmdBuilder = new StringBuilder(sapRouter.length() + systemHost.length() + (cmdOptions == null ? 7 : cmdOptions.length() + 7))
            .append(sapRouter);
      }
      else {
        cmdBuilder = new StringBuilder(sapRouter.length() + systemHost.length() + (cmdOptions == null ? 10 : cmdOptions.length() + 10))
            .append(sapRouter).append("/H/");
      }
      // The port is 3200 plus the system number, e.g. 00 gives 3200 and 12 gives 3212.
      cmdBuilder.append(systemHost).append("/S/").append(3200 + systemNr);

      if (cmdOptions != null) cmdBuilder.append(cmdOptions);
      
      startCommand = cmdBuilder.toString();
    }
    else
    {
      // Without an application server host, the command, system ID and number come from export
      // fields 1, 2 and 3.
      startCommand = exportsPrepare.getString(1);
      systemID = exportsPrepare.getString(2);
      systemNr = exportsPrepare.getInt(3);
      
      String sapRouter = logonParams.getSaprouter();
      if (sapRouter != null)
      {
        // A router ending in "/H/" loses those three characters before it is put in front, e.g.
        // router "R/H/" and command "C" give "RC"; any other router is put in front unchanged,
        // giving "RC" for router "R".
        if (sapRouter.endsWith("/H/"))
        {
          startCommand = new StringBuilder(sapRouter.length() - 3 + startCommand.length())
                .append(sapRouter, 0, sapRouter.length() - 3)
                .append(startCommand)
                .toString();
        }
        else
        {
          startCommand = new StringBuilder(sapRouter.length() + startCommand.length())
                .append(sapRouter)
                .append(startCommand)
                .toString();
        }
      }
    }
    
    // The launch returns a two-element array: element 0 holds the connect string on success and is
    // null on failure, when element 1 holds the message.
    String[] connectStringAndMessage = JCoRuntimeFactory.getRuntime()
        .getRfcRuntimeInstance()
        .launchSapGui(rfcHandle, startCommand, sapGuiId, systemID, systemNr);
    // A null result means the native layer failed, reported as JCO_ERROR_INTERNAL with code 108.
    if (connectStringAndMessage == null)
    {
      throw new JCoException(108, "JCO_ERROR_INTERNAL", "Critical error in native layer "
                + "when trying to start SAP GUI: Check native traces");
    }

    DefaultParameterList importsFinish = 
        new DefaultParameterList(Middleware.systemFinishAttachGuiImports);
    
    // connectStringAndMessage[0] null if failed, else connect string
    if (connectStringAndMessage[0] != null) importsFinish.setValue(0, connectStringAndMessage[0]);
    else importsFinish.setValue(1, connectStringAndMessage[1]);
  
    // The finish call always goes out, even after a failed launch, so the server learns the
    // outcome for this GUI id.
    importsFinish.setValue(2, sapGuiId);
    
    try
    {
      execute("SYSTEM_FINISH_ATTACH_GUI", importsFinish, null, null, null, false, AbapClassException.Mode.OFF);
    }
    catch (JCoException je)
    {
      // When the launch had failed as well, the launch message is reported with code 136 and the
      // finish failure as its cause; otherwise the finish failure itself is rethrown.
      if (connectStringAndMessage[0] == null)
      {
        throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE", "Launching SAP GUI failed with error message: " + 
            connectStringAndMessage[1], je);
      }
      
      throw je;
    }
    
    // The finish call succeeded, but a failed launch still ends the connect with code 136.
    if (connectStringAndMessage[0] == null)
    {
      throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE", "Launching SAP GUI failed with error message: " + 
            connectStringAndMessage[1]);
    }
    
    // value 1 = visible gui, value 2 call "SYSTEM_INVISIBLE_GUI"
    invokeInvisibleGui = (useSAPGui == 2);
  }

  /**
   * Returns the cached attributes and refreshes the activity time. Attributes still in their
   * initial state are an error: code 108 when the handle is valid, and code 121 when there is no
   * handle.
   */
  @Override
  public final ConnectionAttributes getAttributes() throws JCoException
  {
    last_active_timestamp = System.currentTimeMillis();
    if (attributes.isInitial())
    {
      if (isValid()) // check whether handle is valid i.e. != null
      {
        throw new JCoException(108, 
            "JCO_ERROR_INTERNAL", "Empty attributes on a valid/alive handle");         
      }
      else 
      {
        throw new JCoException(121, 
            "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");         
      }
    }
    return attributes;
  }

  /**
   * Builds a string that identifies the logon target, e.g. client 100, language EN, ashost h1 and
   * sysnr 00 give "100|EN|AS=[h1|00]"; personalized with user U1 gives "100|U1|EN|AS=[h1|00]". A
   * missing value adds nothing but keeps its separators, so fields cannot run into each other.
   * Only one of ashost, mshost or wshost is used, in that order of precedence.
   */
  protected String getHashKey(boolean personalized)
  {
    StringBuilder sb = new StringBuilder(80);
    
    String val = properties.getProperty("jco.client.client");
    
    if (val != null) sb.append(val);
    sb.append('|');

    if (personalized) 
    {
      val = properties.getProperty("jco.destination.userid");
      if (val != null) sb.append(val);
      sb.append('|');
    }
    
    val = properties.getProperty("jco.client.lang");

    if (val != null) sb.append(val);
    
    val = properties.getProperty("jco.client.ashost");

    if (val != null && val.length() > 0) // AS connection
    {
      sb.append("|AS=[").append(val).append('|');
      val = properties.getProperty("jco.client.sysnr");
      if (val != null) sb.append(val);
      sb.append(']');
    }
    else
    {
      val = properties.getProperty("jco.client.mshost");

      if (val != null && val.length() > 0) // MS connection
      {
        sb.append("|MS=[").append(val).append('|');
        val = properties.getProperty("jco.client.msserv");
        // An empty or missing message server service falls back to r3name.
        if (val == null || val.length() == 0) {
          val = properties.getProperty("jco.client.r3name");
        }
        if (val != null) sb.append(val);
        
        sb.append('|');
        val = properties.getProperty("jco.client.group");
        if (val != null) sb.append(val);
        sb.append(']');
      }
      else
      {
        val = properties.getProperty("jco.client.wshost");
        if (val != null && val.length() > 0) // AS connection via web socket
        {
          sb.append("|WS=[").append(val).append('|');
          val = properties.getProperty("jco.client.wsport");
          if (val != null) sb.append(val);
          val = properties.getProperty("jco.client.proxy_host");
          // Proxy host, port and user enter the key only when a proxy host is set, and the user
          // only when it is non-empty.
          if (val != null && val.length() > 0) {
            sb.append('|').append(val).append('|');
            val = properties.getProperty("jco.client.proxy_port");
            if (val != null) sb.append(val);
            val = properties.getProperty("jco.client.proxy_user");
            if (val != null && val.length() > 0) {
              sb.append('|').append(val);
            }
          }
          sb.append(']');
        }
      }
    }
    
    val = properties.getProperty("jco.client.gwhost");
    if ( val != null && val.length() > 0 )
    {
      sb.append("|GW=[").append(val).append('|');
      
      val = properties.getProperty("jco.client.gwserv");
      if (val != null) sb.append(val);
      
      // With a program host, "|host|name" is appended; without one, only a non-empty program name
      // is appended.
      val = properties.getProperty("jco.client.tphost");
      if ( val != null && val.length() > 0 )
      {// connection to external program using CPIC interface
        sb.append('|').append(val).append('|');
      
        val = properties.getProperty("jco.client.tpname");
        if (val != null) sb.append(val);
      }
      else
      {
        val = properties.getProperty("jco.client.tpname");
        if ( val != null && val.length() > 0 ) // register TP connection
        {
          sb.append('|').append(val);
        }
      }
      
      sb.append(']');
    }
    
    // CONNECTION to ABAP debugger
    val = properties.getProperty("jco.client.abap_debug");

    // The debug and GUI settings are appended as "|D" and "|G" plus their raw values, so
    // connections that differ in them get different keys.
    if (val != null) sb.append("|D").append(val);
    
    // LAUNCH SAP GUI
    val = properties.getProperty("jco.client.use_sapgui");

    if (val != null) sb.append("|G").append(val);
    
    return sb.toString();
  }

  /**
   * Probes the handle. A valid handle returns true. A handle reported as RFC_CLOSED is closed and
   * released before false is returned; any other probe error returns false and keeps the handle.
   */
  protected boolean isAlive()
  {
    if (rfcHandle != null)
    {
      try 
      {
        rfcHandle.RfcIsValidHandle();
        return true;
      } 
      catch (RfcException re) 
      {
        if (re.getRc() == RfcRc.RFC_CLOSED)
        {
          rfcHandle.RfcClose(); // get rid of an invalid connection
          releaseHandle(); // clear handle and attributes
        }
      }
    }
    return false; 
  }

  protected void connect() throws JCoException
  {
    // A connection that is already valid is left as it is and this method returns at once.
    if (isValid()) return;
    
    // The empty function name clears rfm_name, so concurrent-call messages during connect do not
    // name a function from an earlier call.
    acquireBusyState("connect", "");

    if (Trace.isOn(16)) Trace.fireTrace(16, "[JCoAPI] JCoClient.connect()");
    
    try
    {
      connectInternal();
    }
    catch (JCoException je)
    {
      if (Trace.isOn(2, true)) 
      {
        Trace.fireTrace(2, new StringBuilder(200).append("[JCoAPI] JCoClient.connect() using ")
                    .append(Trace.bufferForConnectionProperties(properties))
                    .append(" failed with ")
                    .append(je.toString())
                    .toString()
                  );
      }
      throw je;
    }
    finally
    {
      releaseBusyState();
    }
    
    // Runs only after a successful open. It keeps the bits above 0xF, drops the low four including
    // a pending STATE_CANCELED (0x08), and sets bit 2, the connected mark that disconnectInternal
    // and the error paths clear.
    state = (byte) ((state & ~0xF) | 2);
    
    if (Trace.isOn(16))
    {
      Trace.fireTrace(16, new StringBuilder(64)
        .append("[JCoAPI] JCoClient.connect() success on handle [")
        .append(getConnectionHandle())
        .append('/').append(getConversationID())
        .append(']').toString()
      );
    }
  }
  
  @Override
  protected void disconnect() throws JCoException
  {
    if (Trace.isOn(16))
    {
      Trace.fireTrace(16, new StringBuilder(60)
        .append("[JCoAPI] JCoClient.disconnect() on handle [")
        .append(getConnectionHandle())
        .append('/').append(getConversationID())
        .append(']').toString()
      );
    }

    // The per-connection call counter starts again at 0 for the next session's passports.
    callCounter = 0;
    
    acquireBusyState("disconnect", null);
    try
    {
      disconnectInternal();
      if (Trace.isOn(16)) Trace.fireTrace(16, "[JCoAPI] JCoClient.disconnect() finished");
    }
    finally
    {
      releaseBusyState();
    }
  }
  
  /**
   * Closes the handle only if it is valid, and clears the connected bit even when closing throws.
   */
  private void disconnectInternal() throws JCoException
  {
    try
    {
      if (isValid()) disconnectAbstractConnection();
    }
    finally 
    {
      state &= ~2;
    }
  }

  /**
   * Expects a handle, which it clears; releaseHandle runs even when clearing fails. After that,
   * the connection is returned to its pool if it has one.
   */
  protected void free() throws JCoException
  {
    try
    {
      rfcHandle.clearRfcConnection();
    }
    finally
    {
      releaseHandle();
    }
    
    if (pool != null) pool.releaseClient(this);
  }

  protected void setStateful(boolean stateful)
  {
    rfcHandle.setStateful(stateful);
  }
  
  /**
   * Asks the open handle for a new transaction ID while holding the busy state; a missing handle
   * gives code 121 and RFC errors become JCoExceptions.
   */
  protected String createTID() throws JCoException
  {
    String tid = null;
    
    acquireBusyState("createTID", null); 
    try
    {
      if (rfcHandle == null)
      {
        throw new JCoException(121, 
            "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
      }
      
      try
      {
        if (Trace.isOn(16))
          Trace.fireTrace(16, "[JCoRFC] CreateTID before RfcCreateTransId(" + getConnectionHandle() + ')');
        
        tid = rfcHandle.RfcCreateTransID();

        if (Trace.isOn(16))
          Trace.fireTrace(16, "[JCoRFC] CreateTID after RfcCreateTransId(" 
                                         + getConnectionHandle() + ")=" + tid);
      }
      catch (RfcException re)
      {
        throw generateJCoException(re);
      }
    }
    finally
    {
      releaseBusyState();
    }
    return tid;
  }

  /**
   * Confirms a bgRFC unit on the server by calling the BGRFC_DEST_CONFIRM template with the unit's
   * bytes and a kind constant. It calls executeInternal directly, so the reconnect, parameter
   * marking and beginCall/endCall of execute are skipped, and the connection must already hold a
   * handle.
   */
  protected void confirmUnitID(JCoUnitIdentifier unitIdentifier) throws JCoException
  {
    acquireBusyState("confirmUnitID", null);
    
    try
    {
      AbapFunction confirm = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
      DefaultParameterList imports = (DefaultParameterList) confirm.getImportParameterList();
      
      imports.setValue("UNIT_ID", unitIdentifier.getIDAsBytes());
      // The unit kind defaults to the first constant and switches to the second only for TYPE_T
      // identifiers.
      int unitKind = 1409196103;
      if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T)
      {
        unitKind = 1409196105;
      }
      imports.setValue("UNIT_KIND", unitKind);
      executeInternal(confirm.getName(), imports, null, null, null, confirm.supportsASXML(), confirm.getAbapClassExceptionMode());
    }
    finally
    {
      releaseBusyState();
    }
  }
  
  /**
   * Confirms a transaction ID on the open handle under the busy state, with the same null-handle
   * and error mapping as createTID.
   */
  protected void confirmTID(String tid) throws JCoException
  {
    acquireBusyState("confirmTID", null);
    try
    {
      if (rfcHandle == null)
      {
        throw new JCoException(121, 
            "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
      }
      
      try
      {
        if (Trace.isOn(16))
          Trace.fireTrace(16, "[JCoRFC] ConfirmTID before RfcConfirmTransId(" + getConnectionHandle() 
                                                    + ", "+ tid + ')');
        
        rfcHandle.RfcConfirmTransId(tid);
        if (Trace.isOn(16))
          Trace.fireTrace(16, "[JCoRFC] ConfirmTID after RfcConfirmTransId(" + getConnectionHandle() 
                                                    + ", "+ tid + ')');
      }
      catch (RfcException re)
      {
        throw generateJCoException(re);
      }
    }
    finally
    {
      releaseBusyState();
    }
  }

  /**
   * Checks the destination with RFC_PING, reconnecting first if needed. The structure matches the
   * private execute: busy state, optional beginCall/endCall and task monitor. An AbapException
   * leaves the connection open; every other failure clears the connected bit and drops the handle.
   */
  public void ping() throws JCoException
  {
    JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
    
    // (re)connect if required
    if (!isValid()) connect();

    // Claiming the busy state records RFC_PING as the current function for concurrent-call
    // messages and for the passport.
    acquireBusyState("ping", "RFC_PING");
    
    boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
    try
    {
      // beginCall and endCall run only when one of the three low mode bits is set, the same test
      // used in execute.
      if ((runtime.getInternalMode() & 7) != 0) {
        beginCall();
      }
      if (isTaskMonitorOn)
      {
        runtime.startTask(new StringBuilder(100).append("JCo executing RFC_PING at [")
            .append(attributes.getSystemID())
            .append('|').append(attributes.getPartnerHost())
            .append('|').append(attributes.getSystemNumber())
            .append("] on handle [").append(getConnectionHandle())
            .append('/').append(getConversationID())
            .append(']')
            .toString()
          );
      }
      
      try
      {
        if (Trace.isOn(8))
        {
          Trace.fireTrace(8, new StringBuilder(60).append("[JCoAPI] JCoClient before ping() on handle [")
            .append(getConnectionHandle())
            .append('/').append(getConversationID())
            .append(']').toString()
          );
        }
        
        pingInternal();
        
        if (Trace.isOn(8))
        {
          Trace.fireTrace(8, new StringBuilder(80).append("[JCoAPI] JCoClient after ping() on handle [")
              .append(getConnectionHandle())
              .append('/').append(getConversationID())
              .append("] returns after ").append(System.currentTimeMillis() - start_time).append(" ms")
              .toString()
            );
        }
      }
      catch (AbapException ae)
      {
        if (Trace.isOn(4))
        {
          Trace.fireTrace(4, new StringBuilder(140).append("[JCoAPI] JCoClient.ping() threw an ABAP exception: ")
            .append(ae.toString()).toString()
          );
        }
        throw ae;
      }
      catch (JCoException je)
      {
        if (Trace.isOn(2))
          Trace.fireTrace(2, new StringBuilder(140).append("[JCoAPI] JCoClient.ping() threw a non-ABAP exception: ")
            .append(je.toString()).toString());
        
        // when an exception has occurred, the connection is terminated
        state &= ~2;
        // A JCoException other than an ABAP one leaves the session in an unknown state, so the
        // handle is dropped and the next call reconnects.
        disconnectAbstractConnection();
  
        throw je;
      }
      catch (Exception ex)
      {
        Trace.fireTraceCritical("[JCoAPI] JCoClient.ping() threw an exception:", ex);
        
        state &= ~2;
        disconnectAbstractConnection();
        
        // Unexpected exceptions are wrapped as JCO_ERROR_INTERNAL (108) after the connection is
        // dropped.
        throw new JCoException(108, "JCO_ERROR_INTERNAL",
            ex.toString(), ex);
      }
    }
    finally
    {
      // The busy state is released before endCall, so endCall runs without it.
      releaseBusyState();
      
      if (isTaskMonitorOn)
      {
        runtime.endTask();
      }
      if ((runtime.getInternalMode() & 7) != 0) {
        endCall();
      }
    }
  }
  
  /**
   * Sends RFC_PING, waits for the reply and receives it, updating throughput and monitor times
   * whether it succeeds or fails. The wait is limited to the client connect timeout, e.g. 60
   * seconds gives 60000 ms; no data within that time becomes an RFC_TIMEOUT communication error,
   * and I/O errors are re-raised as RfcExceptions naming the remote system.
   */
  private void pingInternal() throws JCoException
  {
    boolean isTraceOn = Trace.isOn(8);
    
    long tmiddleware = 0;
    long tAtServer = 0;
    long tstart;
    
    if (isTraceOn)
    {
      Trace.fireTrace(8, 
          new StringBuilder(65).append("[JCoRFC] Executing function RFC_PING on handle [")
            .append(getConnectionHandle()).append('/').append(getConversationID()).append(']')
            .toString()
          );
    }
    
    if (rfcHandle == null)
    {
      throw new JCoException(121,
          "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
    }

    tstart = System.currentTimeMillis();
    
    try
    {
      // The attributes are loaded before the call when no converter exists yet or when they are
      // flagged as changed.
      if (converter == null || changeAttributes) 
      {
        // the converter has not been created yet
        getAttributesAbstractConnection();
        tAtServer = increaseServerTimeForNewCall(tAtServer);
      }
      
      if (passport_bytes != null)
      {
        if (isTraceOn && Trace.isOn(16))
          Trace.fireTrace(16,
              new StringBuilder(48).append("[JCoRFC] Ping before RfcSetClientId(")
                .append(getConnectionHandle()).append(", ").append(passport_bytes.length).append(')')
                .toString()
              );
        
        // The passport bytes from beginCall are attached to the handle before the call goes out.
        rfcHandle.RfcSetClientId(passport_bytes);
        if (isTraceOn && Trace.isOn(16))
          Trace.fireTrace(16,
              new StringBuilder(48).append("[JCoRFC] Ping after RfcSetClientId(")
                .append(getConnectionHandle()).append(", ").append(passport_bytes.length).append(')')
                .toString()
              );
      }
        
      if (isTraceOn && Trace.isOn(16))
        Trace.fireTrace(16, new StringBuilder(62).append("[JCoRFC] Ping before RfcCall(")
            .append(getConnectionHandle()).append(", RFC_PING, null, null, null)").toString()
          );
      
      rfcHandle.RfcCall("RFC_PING", null, null, null, null, false, AbapClassException.Mode.OFF, null);

      // wait for the reply at most for the client connect timeout
      int timeout = RfcIoOpenCntl.getClientConnectTimeout() * 1000;
      if (isTraceOn && Trace.isOn(16))
      {
        StringBuilder sb = new StringBuilder(62);
        sb.append("[JCoRFC] Ping after RfcCall(")
          .append(getConnectionHandle()).append(", RFC_PING, null, null, null)");
        Trace.fireTrace(16, sb.toString());
        sb.setLength(0);
        sb.append("[JCoRFC] Ping before RfcListen(").append(getConnectionHandle())
          .append(", ").append(timeout)
          .append(')');
        Trace.fireTrace(16, sb.toString());
      }
      
      try
      {
        // RFCIO_NO_DATA means nothing arrived within the timeout; the error message gives the
        // timeout in seconds.
        RfcIoRc iorc = rfcHandle.ab_rfclisten(timeout);
        if (iorc == RfcIoRc.RFCIO_NO_DATA)
        {
          throw new RfcException(RfcRc.RFC_TIMEOUT, new StringBuilder(230)
              .append("Timeout occurred while pinging the destination ")
              .append(rfcHandle.destination)
              .append(". Remote system [")
              .append(rfcHandle.sysid == null ? "<noSID>" : rfcHandle.sysid)
              .append('|').append(rfcHandle.target)
              .append('|').append(rfcHandle.systnr)
              .append("] did not reply within ").append(timeout / 1000)
              .append(" seconds on handle [")
              .append(rfcHandle.hrfc)
              .append('/').append(rfcHandle.getCPICConversationID())
              .append("].")
              .toString(), RfcErrorGroup.RFC_ERROR_COMMUNICATION, rfcHandle.hrfc, false);
        }
      }
      catch (RfcIoException rioEx)
      {
        String msg = rioEx.getMessage();
        throw new RfcException(RfcException.rfcIOtoRC(rioEx.getIoRc()), new StringBuilder(msg.length() + 160)
            .append("Pinging remote system [")
            .append(rfcHandle.sysid == null ? "<noSID>" : rfcHandle.sysid)
            .append('|').append(rfcHandle.target)
            .append('|').append(rfcHandle.systnr)
            .append("] via destination ")
            .append(rfcHandle.destination)
            .append(" failed at ").append(msg)
            .toString(), RfcErrorGroup.RFC_ERROR_COMMUNICATION, rfcHandle.hrfc, true, rioEx);
      }
      
      if (isTraceOn && Trace.isOn(16))
      {
        StringBuilder sb = new StringBuilder(65);
        sb.append("[JCoRFC] Ping after RfcListen(").append(getConnectionHandle())
          .append(", ").append(RfcIoOpenCntl.getClientConnectTimeout() * 1000)
          .append(')');
        Trace.fireTrace(16, sb.toString());
        sb.setLength(0);
        sb.append("[JCoRFC] Ping before RfcReceive(").append(getConnectionHandle())
          .append(", RFC_PING, null, null, null)");
        Trace.fireTrace(16, sb.toString());
      }
      
      // The reply is received with no parameter arrays, since RFC_PING has none.
      rfcHandle.RfcReceive(null, null, null, null);
      tAtServer = increaseServerTimeForNewCall(tAtServer);

      // Attributes flagged as changed are reloaded after the call as well.
      if (changeAttributes)
      {
        getAttributesAbstractConnection();
        tAtServer = increaseServerTimeForNewCall(tAtServer);
      }
      
      if (Trace.isOn(16))
        Trace.fireTrace(16, 
            new StringBuilder(65).append("[JCoRFC] Ping after RfcReceive(").append(getConnectionHandle())
              .append(", RFC_PING, null, null, null)")
              .toString()
            );
      
      //SAPGui support
      tAtServer = checkInvisibleGui(tAtServer, "Ping");
      
      tmiddleware = System.currentTimeMillis() - tstart;
    }
    catch (RfcException re)
    {
      // RFC_EXCEPTION becomes an AbapException with the server's message details; any other rc
      // goes through generateJCoException.
      switch (re.getRc())
      {
        case RFC_EXCEPTION :
          throw new AbapException(re.getMessage()
          		     , re.getMessageClass()
                     , re.getMessageType()
                     , re.getMessageNumber()
                     , re.getMessageParameters());
        default :
        throw generateJCoException(re);
      } 
    } 
    finally
    {
      // Statistics are updated even on failure, then with tmiddleware still 0. The monitor fields
      // are what endCall passes to the DSR record.
      long ttotal = System.currentTimeMillis() - tstart;
      
      if (throughput != null)
      {
        // update connection specific statistics
        synchronized(throughput)
        {
          throughput.num_calls++;
          throughput.time_middleware += tmiddleware;
          throughput.time_at_server += tAtServer;
          throughput.time_total += ttotal;
        }
      }
      
      if (Middleware.isMonitorOn())
      {
        // prepare data for monitor
        time_middleware	= tmiddleware;
        time_total   	= ttotal;
      }
    }
  }
  
  /**
   * Does nothing and returns tAtServer unchanged unless startSAPGui selected mode 2. Otherwise it
   * sends SYSTEM_INVISIBLE_GUI and returns tAtServer plus that call's server time; the trace
   * reports the difference.
   */
  private long checkInvisibleGui(long tAtServer, String currentAction) throws RfcException
  {
    if (!invokeInvisibleGui) return tAtServer;
    
    long tAtServerTemp = tAtServer;
    if (Trace.isOn(16))
    {
      Trace.fireTrace(16,
          new StringBuilder(45).append("[JCoRFC] ").append(currentAction).append(" before hiding SAPGui(")
            .append(getConnectionHandle()).append(')')
            .toString()
          );
    }
    rfcHandle.RfcCallReceive("SYSTEM_INVISIBLE_GUI", null, null, null, null, null);
    
    // time is added to current tAtServer
    tAtServer = increaseServerTimeForNewCall(tAtServer);
    
    if (Trace.isOn(16))
    {
      Trace.fireTrace(16, 
          new StringBuilder(70).append("[JCoRFC] ").append(currentAction).append(" after hiding SAPGui(")
            .append(getConnectionHandle()).append("), spent ")
            .append(tAtServer - tAtServerTemp)
            .append("ms at server")
            .toString()
          );
    }

    return tAtServer;
  }

  /**
   * name, imp, imptab     => request function and table parameters
   * chn, exp, imptab      => function and table parameters to be exchanged
   */
  private void executeInternal(String name, DefaultParameterList imp,
                               DefaultParameterList imptab,
                               DefaultParameterList chn, DefaultParameterList exp,
                               boolean supportsASXML, AbapClassException.Mode classExceptionMode) throws JCoException {
    // Sends one function over the handle. It collects the parameters to send from each list,
    // attaches the passport bytes, then either inserts a tRFC or qRFC call, records it into the
    // bgRFC unit, or makes a plain call and receives the reply. It then maps RFC errors to ABAP or
    // JCo exceptions and records the marshalling, middleware and server times plus byte counts.
    boolean isTraceOn = Trace.isOn(8);

    long tmiddleware = 0;
    long tmarshall = 0;
    long tunmarshall = 0;
    long temp = 0;

    long tAtServer = 0;

    long receivedBytes = 0;
    long sentBytes = 0;

    long tstart;
    long ttotal;
    
    if (isTraceOn) {
      Trace.fireTrace(8,
          new StringBuilder(85).append("[JCoRFC] Executing function ").append(name)
            .append(" on handle [").append(getConnectionHandle()).append('/')
            .append(getConversationID()).append(']')
            .toString()
          );
    }

    if (rfcHandle == null)
    {
      throw new JCoException(121, 
          "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered");
    }
    
    // ttotal first holds the start time and becomes the elapsed time in the finally block; tstart
    // is moved forward after marshalling.
    ttotal = tstart = System.currentTimeMillis();

    try {
      if (converter == null || changeAttributes) {
        // the converter has not been created yet.
        // just in case also update the attributes.
        getAttributesAbstractConnection();
        tAtServer = increaseServerTimeForNewCall(tAtServer);
      }

      IRfcParameter[] imports_rfc = null;
      IRfcParameter[] changings_rfc = null;
      IRfcParameter[] exports_rfc = null;
      TableParameter[] tables_rfc = null;


      // Entries for which getParameter returns null are skipped, and a list that yields nothing
      // becomes null rather than an empty array; the same applies to the changing and export
      // lists.
      if (imp != null) {
        ArrayList<IRfcParameter> imports = new ArrayList<>(imp.metaData.numFields);
        for (int i = 0; i < imp.metaData.numFields; ++i) {
          IRfcParameter param = getParameter(imp, i);
          if (param != null) {
            imports.add(param);
          }
        }
        if (imports.size() > 0) {
          imports_rfc = new IRfcParameter[imports.size()];
          imports_rfc = imports.toArray(imports_rfc);
        }
      }

      if (chn != null) {
        ArrayList<IRfcParameter> changings = new ArrayList<>(chn.metaData.numFields);
        for (int i = 0; i < chn.metaData.numFields; ++i) {
          IRfcParameter param = getParameter(chn, i);
          if (param != null) {
            changings.add(param);
          }
        }
        if (changings.size() > 0) {
          changings_rfc = new IRfcParameter[changings.size()];
          changings_rfc = changings.toArray(changings_rfc);
        }
      }

      if (imptab != null) {
        ArrayList<TableParameter> importTables = new ArrayList<>(imptab.metaData.numFields);
        for (int i = 0; i < imptab.metaData.numFields; ++i) {
          // Tables flagged with bit 8, which execute sets for inactive tables, or with bit 2 are
          // not sent.
          if ((imptab.flags[i] & 8) == 0
               && (imptab.flags[i] & 2) == 0) {
            importTables.add(new TableParameter((DefaultTable) imptab.odata[imptab.metaData.oindex[i]]
                                              , imptab.metaData.name[i], converter));
          }
        }
        
        if (importTables.size() > 0) {
          tables_rfc = new TableParameter[importTables.size()];
          tables_rfc = importTables.toArray(tables_rfc);
        }
      }

      // Transactional calls send no export list, because no reply is received for them.
      boolean isTransactional = ctx != null && ctx.isTransactional();
      if (!isTransactional && exp != null) { // export parameters are not requested for transactional calls
        ArrayList<IRfcParameter> exports = new ArrayList<>(exp.metaData.numFields);
        for (int i = 0; i < exp.metaData.numFields; ++i) {
          IRfcParameter param = getParameter(exp, i);
          if (param != null) {
            exports.add(param);
          }
        }
        if (exports.size() > 0) {
          exports_rfc = new IRfcParameter[exports.size()];
          exports_rfc = exports.toArray(exports_rfc);
        }
      }

      // tmarshall covers building the arrays, e.g. a start at 100 ms and this point at 103 ms give
      // 3 ms.
      temp = System.currentTimeMillis();
      tmarshall = temp - tstart;
      tstart = temp;

      if (passport_bytes != null) {
        if (isTraceOn && Trace.isOn(16))
          Trace.fireTrace(16,
              new StringBuilder(50).append("[JCoRFC] Execute before RfcSetClientId(")
                .append(getConnectionHandle()).append(", ").append(passport_bytes.length).append(')')
                .toString()
              );
        
        rfcHandle.RfcSetClientId(passport_bytes);
        if (isTraceOn && Trace.isOn(16))
          Trace.fireTrace(16,
              new StringBuilder(50).append("[JCoRFC] Execute after RfcSetClientId(")
                .append(getConnectionHandle()).append(", ").append(passport_bytes.length).append(')')
                .toString()
              );
      }
      
      // A queue name selects qRFC first; a TID alone selects tRFC; a 16-byte unit GUID selects
      // bgRFC. isTRfc, called through isTransactional, has already rejected a queue without a TID.
      if (isTransactional) {
        if (ctx.isQRfc()) {
          /**************************************************************************
           *                        transmit qRFC function
           **************************************************************************/
          if (isTraceOn && Trace.isOn(16)) {
        	StringBuilder sb = new StringBuilder(140);
            sb.append("[JCoRFC] Execute before RfcQueueInsert(")
                .append(getConnectionHandle()).append(", ").append(name).append(", ")
                .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
                .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(", ")
                .append(ctx.queueName).append(", ")
                .append(ctx.tid24).append(')');
            Trace.fireTrace(16, sb.toString());
            if (Trace.isOn(32)) {
              if (imports_rfc != null) {
                for(int i = 0; i < imports_rfc.length; i++) {
                  sb.setLength(0);
                  sb.append("[JCoRFC] Sent Parameter ").append(imports_rfc[i].getName());
                  Trace.fireTrace(32, sb.toString());
                }
              }
              if (tables_rfc != null) {
                for(int i = 0; i < tables_rfc.length; i++) {
                  sb.setLength(0);
                  sb.append("[JCoRFC] Sent Table ").append(tables_rfc[i].getName());
                  Trace.fireTrace(32, sb.toString());
                }
              }
            }
          }
          // qRFC sends imports and tables only, with the queue name and TID; changing parameters
          // are not passed.
          rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, ctx.queueName, ctx.tid24, supportsASXML, classExceptionMode);
  
          // Server time is added and reset on the handle only when throughput or monitoring is on;
          // otherwise it stays on the handle.
          long tAtServerTemp = rfcHandle.time_at_server;
  
          if (throughput != null || Middleware.isMonitorOn()) {
            sentBytes =  countBytes(imports_rfc, null, tables_rfc);
            
            tAtServer += tAtServerTemp;
            rfcHandle.time_at_server = 0; // reset server time 
          }
  
          if (isTraceOn && Trace.isOn(16)) {
            Trace.fireTrace(16, 
                new StringBuilder(170).append("[JCoRFC] Execute after RfcQueueInsert("
                    )
                    .append(getConnectionHandle()).append(", ")
                    .append(name).append(", ")
                    .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
                    .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(", ")
                    .append(ctx.queueName).append(", ")
                    .append(ctx.tid24).append("), spent ")
                    .append(tAtServerTemp)
                    .append("ms at server")
                    .toString()
                  );
          }
        } 
        else if (ctx.isTRfc()) {
          /**************************************************************************
           *                        transmit tRFC function
           **************************************************************************/
          if (isTraceOn && Trace.isOn(16)) {
            StringBuilder sb = new StringBuilder(120);
            sb.append("[JCoRFC] Execute before RfcIndirectCall(")
              .append(getConnectionHandle()).append(", ").append(name).append(", ")
              .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
              .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(", ")
              .append(ctx.tid24).append(')');
            Trace.fireTrace(16, sb.toString());
            if (Trace.isOn(32)) {
              if (imports_rfc != null) {
                for(int i = 0; i < imports_rfc.length; i++) {
                  sb.setLength(0);
                  sb.append("[JCoRFC] Sent Parameter ").append(imports_rfc[i].getName());
                  Trace.fireTrace(32, sb.toString());
                }
              }
              if (tables_rfc != null) {
                for(int i = 0; i < tables_rfc.length; i++) {
                  sb.setLength(0);
                  sb.append("[JCoRFC] Sent Table ").append(tables_rfc[i].getName());
                  Trace.fireTrace(32, sb.toString());
                }
              }
            }
          }
          // tRFC uses the same insert with a null queue name.
          rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, null, ctx.tid24, supportsASXML, classExceptionMode);
          
          long tAtServerTemp = rfcHandle.time_at_server;
  
          if (throughput != null || Middleware.isMonitorOn()) {
            sentBytes =  countBytes(imports_rfc, null, tables_rfc);
            
            tAtServer += tAtServerTemp;
            rfcHandle.time_at_server = 0; // reset server time 
          }
  
          if (isTraceOn && Trace.isOn(16)) {
            Trace.fireTrace(16, 
                new StringBuilder(145).append("[JCoRFC] Execute after RfcIndirectCall(")
                        .append(getConnectionHandle()).append(", ")
                        .append(name).append(", ")
                        .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
                        .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(", ")
                        .append(ctx.tid24)
                        .append("), spent ")
                        .append(tAtServerTemp)
                        .append("ms at server")
                        .toString()
                        );
          }
        } else if (ctx.isBgRfc()) {
          /**************************************************************************
           *                        transmit bgRFC function
           **************************************************************************/
          if (isTraceOn && Trace.isOn(16)) {
            StringBuilder sb = new StringBuilder(130);
            sb.append("[JCoRFC] Execute before BgRfcUnit.recordCall(")
              .append(getConnectionHandle()).append(", ").append(name).append(", ")
              .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
              .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(", ")
              .append(Codecs.Hex.encode(ctx.unitIdBytes)).append(')');
            Trace.fireTrace(16, sb.toString());
            if (Trace.isOn(32)) {
              if (imports_rfc != null) {
                for(int i = 0; i < imports_rfc.length; i++) {
                  sb.setLength(0);
                  sb.append("[JCoRFC] Sent Parameter ").append(imports_rfc[i].getName());
                  Trace.fireTrace(32, sb.toString());
                }
              }
              if (tables_rfc != null) {
                for(int i = 0; i < tables_rfc.length; i++) {
                  sb.setLength(0);
                  sb.append("[JCoRFC] Sent Table ").append(tables_rfc[i].getName());
                  Trace.fireTrace(32, sb.toString());
                }
              }
            }
          }
          // The call is only recorded into the unit; the unit's calls go to the server in
          // ctx.commit, which execute(AbapFunctionUnit) calls after its loop. No server time is
          // collected here.
          ctx.bgRfcUnit.recordCall(name, imports_rfc, changings_rfc, tables_rfc, supportsASXML, classExceptionMode);
          
  
          if (throughput != null || Middleware.isMonitorOn()) {
            sentBytes =  countBytes(imports_rfc, changings_rfc, tables_rfc);
          }
  
          if (isTraceOn && Trace.isOn(16)) {
            Trace.fireTrace(16, 
                new StringBuilder(130).append("[JCoRFC] Execute after BgRfcUnit.recordCall(")
                        .append(getConnectionHandle()).append(", ")
                        .append(name).append(", ")
                        .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
                        .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(", ")
                        .append(Codecs.Hex.encode(ctx.unitIdBytes)).append(')')
                        .toString()
              );
          }
        }
      } 
      else {
        /**************************************************************************
         *                       transmit standard RFC function
         **************************************************************************/
        // trace not-null importing parameters
        if (isTraceOn && Trace.isOn(16)) {
        	
          StringBuilder sb = new StringBuilder(90);
          sb.append("[JCoRFC] Execute before RfcCall(")
            .append(getConnectionHandle()).append(", ").append(name).append(", ")
            .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
            .append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)).append(", ")
            .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
            .append(')');
          Trace.fireTrace(16, sb.toString());
          if (Trace.isOn(32))
          {
            if (imports_rfc != null) {
              for(int i = 0; i < imports_rfc.length; i++)
              {
                sb.setLength(0);
                sb.append("[JCoRFC] Sent Parameter ").append(imports_rfc[i].getName());
                Trace.fireTrace(32, sb.toString());
              }
            }  
            if (tables_rfc != null) {
              for(int i = 0; i < tables_rfc.length; i++)
              {
                sb.setLength(0);
                sb.append("[JCoRFC] Sent Table ").append(tables_rfc[i].getName());
                Trace.fireTrace(32, sb.toString());
              }
            }  
          }
        }
  
        // A plain call sends its parameters, then RfcReceive reads the exports, changings and
        // tables back into the same parameter objects, using the context's repository provider if
        // one is set.
        rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML, classExceptionMode, null);
        
        if (throughput != null || Middleware.isMonitorOn()) {
          sentBytes =  countBytes(imports_rfc, changings_rfc, tables_rfc);
        }
        
        if (isTraceOn && Trace.isOn(16)) {
        	
          StringBuilder sb = new StringBuilder(90);
          sb.append("[JCoRFC] Execute after RfcCall(").append(getConnectionHandle()).append(", ").append(name).append(", ")
                          .append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)).append(", ")
                          .append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)).append(", ")
                          .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
                          .append(')');
          Trace.fireTrace(16, sb.toString());

          sb.setLength(0);
          sb.append("[JCoRFC] Execute before RfcReceive(").append(getConnectionHandle()).append(", ").append(name).append(", ")
                          .append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)).append(", ")
                          .append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)).append(", ")
                          .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
                          .append(')');
          Trace.fireTrace(16, sb.toString());
          
          if (Trace.isOn(32)) {
            if (exports_rfc != null) {
              for(int i = 0; i < exports_rfc.length; i++) {
                sb.setLength(0);
                sb.append("[JCoRFC] Expecting Parameter ").append(exports_rfc[i].getName());
                Trace.fireTrace(32, sb.toString());
              }
            }
  
            if (tables_rfc != null) {
              for(int i = 0; i < tables_rfc.length; i++) {
                sb.setLength(0);
                sb.append("[JCoRFC] Expecting Table ").append(tables_rfc[i].getName());
                Trace.fireTrace(32, sb.toString());
              }
            }
          }
        }
  
        rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc, ctx != null ? ctx.repositoryProvider : null);
  
        long tAtServerTemp = rfcHandle.time_at_server;
        
        if (throughput != null || Middleware.isMonitorOn()) {
          receivedBytes =  countBytes(exports_rfc, changings_rfc, tables_rfc);
          
          tAtServer += tAtServerTemp;
          rfcHandle.time_at_server = 0; // reset server time
        }
  
        if (changeAttributes) {
          getAttributesAbstractConnection();
          tAtServer = increaseServerTimeForNewCall(tAtServer);
        }
        if(isTraceOn && Trace.isOn(16)) {
          Trace.fireTrace(16,
                          new StringBuilder(120).append("[JCoRFC] Execute after RfcReceive(")
                          .append(getConnectionHandle()).append(", ")
                          .append(name).append(", ")
                          .append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)).append(", ")
                          .append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)).append(", ")
                          .append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length))
                          .append("), spent ")
                          .append(tAtServerTemp)
                          .append("ms at server")
                          .toString()
            );
        }
        
        // Each received table's row cursor is set back to 0 after the reply.
        if (tables_rfc != null) {
          for (int i=0; i<tables_rfc.length; i++) {
            tables_rfc[i].table.row = 0;
          }
        }
        
        //SAPGui support
        tAtServer = checkInvisibleGui(tAtServer, "Execute");
      }
      // tmiddleware covers the time from the end of marshalling to here; on failure it stays 0.
      tmiddleware = System.currentTimeMillis() - tstart;

    }
    catch (RfcException re) {
      switch (re.getRc())
      {
        case RFC_EXCEPTION :
          throw new AbapException(re.getMessage()
                     , re.getMessageClass()
                     , re.getMessageType()
                     , re.getMessageNumber()
                     , re.getMessageParameters());
        case RFC_CLASS_EXCEPTION :
          // For a class-based exception, the exception instance's class name is used when the info
          // has no name of its own.
          AbapClassExceptionInfo exceptionInfo = re.getClassExceptionInfo();
          throw new AbapClassException(exceptionInfo.getMessage()
              , exceptionInfo.getName() == null ? 
            		  exceptionInfo.getExceptionInstance().getClassMetaData().getName()
            		  : exceptionInfo.getName()
              , exceptionInfo.getExceptionInstance()
              , exceptionInfo.getRemoteContext()
              );
        default :
          throw generateJCoException(re);
      }
    }
    catch (RfcInvalidConfigurationException rice)
    {
      throw generateJCoException(rice);
    }
    finally {
        // Runs on success and failure. Throughput sums are increased, and the monitor fields are
        // overwritten for endCall only while monitoring is on.
        ttotal = System.currentTimeMillis() - ttotal;
      
        if (throughput != null) {
          // update connection specific statistics
          synchronized(throughput) {
            throughput.num_calls++;
            throughput.time_marshall += tmarshall;
            throughput.time_middleware += tmiddleware;
            throughput.time_unmarshall += tunmarshall;
            throughput.time_at_server += tAtServer;
            throughput.time_total += ttotal;
            throughput.num_sent_bytes += sentBytes;
            throughput.num_received_bytes += receivedBytes;
          }
        }
  
        if (Middleware.isMonitorOn()) {
          // prepare data for monitor
          time_middleware = tmiddleware;
          time_total = ttotal;
  
          num_sent_bytes = sentBytes;
          num_received_bytes = receivedBytes;
        }
    }
  }

  /**
   * Runs a plain call without a TID or queue.
   */
  public void execute(JCoFunction function, RepositoryProvider repositoryProvider) throws JCoException {
    execute(function, null, null, repositoryProvider);
  }
  
  /**
   * Runs a function through the private execute, as tRFC when tid is given, or as qRFC when queue
   * is also given. The function must be an AbapFunction whose lists are DefaultParameterLists, and
   * a null function throws a runtime exception with code 131. ctx.reset clears the TID, queue and
   * unit id afterwards, even when the call fails.
   */
  protected void execute(JCoFunction function, String tid, String queue,
      RepositoryProvider repositoryProvider) throws JCoException {
    if(function == null) {
      throw new JCoRuntimeException(131, 
          "JCO_ERROR_ILLEGAL_ARGUMENT", "Function is null");
    }
    
    ctx.conn = this;

    try {
      ctx.setRepositoryProvider(repositoryProvider);
      if(tid != null) {
        // a transaction ID means a tRFC or qRFC call
        ctx.startQRfc(tid, queue);
      }
      execute(function.getName(),
                (DefaultParameterList) function.getImportParameterList(),
                (DefaultParameterList) function.getTableParameterList(),
                (DefaultParameterList) function.getChangingParameterList(),
                (DefaultParameterList) function.getExportParameterList(),
                ((AbapFunction)function).supportsASXML(),
                ((AbapFunction)function).getAbapClassExceptionMode());
    } finally {
      ctx.reset(this);
    }
  }
  
  /**
   * Sends a whole bgRFC unit: it needs a live handle (else code 133), starts the unit on that
   * handle, records each function into it in list order and commits it in one go. A failure on any
   * function skips the commit.
   */
  protected void execute(AbapFunctionUnit unit, RepositoryProvider repositoryProvider) throws JCoException {
    if (!isAlive()) {
      throw new JCoException(133, "JCO_ERROR_INVALID_HANDLE", "Connection is invalid");
    }
    ctx.conn = this;
    try {
      ctx.setRepositoryProvider(repositoryProvider);
      ctx.startBgRfcUnit(unit);
      for(JCoFunction function: unit.functionList) {
        execute(function.getName(),
                  (DefaultParameterList) function.getImportParameterList(),
                  (DefaultParameterList) function.getTableParameterList(),
                  (DefaultParameterList) function.getChangingParameterList(),
                  (DefaultParameterList) function.getExportParameterList(),
                  ((AbapFunction)function).supportsASXML(),
                  ((AbapFunction)function).getAbapClassExceptionMode());    
      }
      ctx.commit();
    } finally {
      ctx.reset(this);
    }
  }

  /**
   * Common path for every function call. It reconnects if needed, claims the busy state, runs
   * beginCall when the mode asks for it, and flags parameters with bit 8 so that executeInternal
   * skips them. It then traces, calls executeInternal and handles errors. The flags are cleared in
   * a finally block; the busy state is released before endCall.
   */
  private void execute(String functionName, DefaultParameterList input, DefaultParameterList inputTables, DefaultParameterList changing,
      DefaultParameterList output, boolean supportsASXML, AbapClassException.Mode classExceptionMode) throws JCoException
  {
    JCoRuntime runtime = JCoRuntimeFactory.getRuntime();
    
    // (re)connect if required
    if (!isValid()) connect();
    
    acquireBusyState("execute", functionName);
    
    boolean isTaskMonitorOn = runtime.isTaskMonitorOn();
    try 
    {
      if ((runtime.getInternalMode() & 7) != 0) {
        beginCall();
      }
      if (isTaskMonitorOn)
      {
        runtime.startTask(new StringBuilder(100).append("JCo executing ").append(functionName).append(" at [")
            .append(attributes.getSystemID())
            .append('|').append(attributes.getPartnerHost())
            .append('|').append(attributes.getSystemNumber())
            .append("] on handle [").append(getConnectionHandle())
            .append('/').append(getConversationID())
            .append(']')
            .toString()
          );
      }
      
      // mark inactive or uninitialized parameters so that they are not sent
      if ( input != null )
      {
        // Import fields are withheld when inactive or not initialized; tables, changings and
        // exports are withheld only when inactive.
        input.checkIfInitialized();
        for (int i = 0; i < input.getMetaData().getFieldCount(); i++)
        {
          if (!input.isActive(i) || !input.isInitialized(i))
          {
            input.flags[i] |= 8;
          }
        }
      }
      
      if ( inputTables != null )
      {
        for (int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
        {
          if (!inputTables.isActive(i))
          {
            inputTables.flags[i] |= 8;
          }
        }
      }
      
      if (changing != null)
      {
        changing.checkIfInitialized();
        for (int i = 0; i < changing.getMetaData().getFieldCount(); i++)
        {
          if (!changing.isActive(i))
          {
            changing.flags[i] |= 8;
          }
        }
      }

      if ( output != null )
      {
        for (int i = 0; i < output.getMetaData().getFieldCount(); i++)
        {
          if (!output.isActive(i))
          {
            output.flags[i] |= 8;
          }
        }
      }
      
      try
      {
        if (Trace.isOn(8))
        {
          StringBuilder sb = new StringBuilder(100).append("[JCoAPI] JCoClient before execute(")
              .append(functionName)
              .append(") on handle [")
              .append(getConnectionHandle())
              .append('/').append(getConversationID())
              .append(']');
          if (Trace.isOn(32))
          { 
            Trace.dumpFunction(sb, Trace.isOn(64), true,
                false, functionName, input, changing, output,
                inputTables, inputTables, supportsASXML);
          }
          Trace.fireTrace(8, sb.toString());
        }
        
        executeInternal(functionName, input, inputTables, changing, output, supportsASXML, classExceptionMode);
        
        if (Trace.isOn(8))
        {
          StringBuilder sb = new StringBuilder(200).append("[JCoAPI] JCoClient after execute(")
              .append(functionName)
              .append(") on handle [")
              .append(getConnectionHandle())
              .append('/').append(getConversationID())
              .append("] returns after ").append(System.currentTimeMillis() - start_time).append(" ms");
          if (Trace.isOn(32))
          {
            Trace.dumpFunction(sb, false, false,
                true, functionName, input, changing, output,
                inputTables, inputTables, supportsASXML);
          }
          Trace.fireTrace(8, sb.toString());
        }
      }
      catch (AbapException ae)
      {
        if (Trace.isOn(4))
        {
          Trace.fireTrace(4, new StringBuilder(140).append("[JCoAPI] JCoClient.execute(")
              .append(functionName).append(") threw an ABAP exception: ")
              .append(ae.toString()).toString()
            );
        }
        throw ae;
      }
      catch (JCoException je)
      {
        if (Trace.isOn(2)) {
          Trace.fireTrace(2, new StringBuilder(140).append("[JCoAPI] JCoClient.execute(")
                      .append(functionName).append(") threw a non-ABAP exception: ")
                      .append(je.toString()).toString());
        }
        
        // when an exception has occurred, the connection is terminated
        state &= ~2;
        // Same rule as in ping: a non-ABAP failure drops the handle so the next call reconnects.
        disconnectAbstractConnection();

        throw je;
      }
      catch (Exception ex)
      {
        Trace.fireTraceCritical(new StringBuilder(80).append("[JCoAPI] JCoClient.execute(")
            .append(functionName).append(") threw an exception:").toString(), ex);
        
        state &= ~2;
        disconnectAbstractConnection();
        
        throw new JCoException(108, "JCO_ERROR_INTERNAL",
            ex.toString(), ex);
      }
      finally
      {
        // clear the marks again
        if ( input != null )
        {
          // The bit-8 marks are cleared again because the flags belong to the caller's parameter
          // lists, which a later call may reuse with different active fields.
          for (int i = 0; i < input.getMetaData().getFieldCount(); i++)
          {
            input.flags[i] &= ~8;
          }
        }
        if ( inputTables != null )
        {
          for (int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
          {
            inputTables.flags[i] &= ~8;
          }
        }
        if ( changing != null )
        {
          for (int i = 0; i < changing.getMetaData().getFieldCount(); i++)
          {
            changing.flags[i] &= ~8;
          }
        }
        if ( output != null )
        {
          for (int i = 0; i < output.getMetaData().getFieldCount(); i++)
          {
            output.flags[i] &= ~8;
          }
        }
      }
    } 
    finally 
    {
      releaseBusyState();
  
      if (isTaskMonitorOn)
      {
        runtime.endTask();
      }
      if ((runtime.getInternalMode() & 7) != 0) {
        endCall();
      }
    }
  }

  /**
   * Replaces state, throughput, timestamp, call counter and handle from a stored snapshot. The
   * busy bit set by acquireBusyState is overwritten along with the rest, and the finally release
   * clears bit 4 again. A snapshot whose middleware state is not an RfcConnectionState throws code
   * 131.
   */
  protected void restore(ClientConnectionState aState)
                  throws JCoException
  {
    acquireBusyState("restore", null);
    
    try
    {
      state = aState.getState();
      throughput = aState.getThroughput();
      last_active_timestamp = aState.getLastActiveTimestamp();
      callCounter = aState.getCallCounter();
      try
      {
        rfcHandle = RfcIoControl.restoreConnection(
            (RfcConnectionState)aState.getMwConnectionState());
      }
      catch (RfcException re)
      {
        // An RFC error while restoring keeps its error group code and uses the rc name as the key.
        throw new JCoException(re.getErrorGroup().getCode(), re.getRc().name(), re.getMessage(), re);
      }
      catch (ClassCastException cce)
      {
        throw new JCoException(131, 
            "JCO_ERROR_ILLEGAL_ARGUMENT", "Stored state of the connection is not an instance of RfcConnectionState", cce);
      }
    }
    finally
    {
      releaseBusyState();
    }
  }

  /**
   * Copies state, timestamp, throughput and counter into aState and returns it. The copied state
   * still has the busy bit set, since it is taken under the busy state. Without a handle, code 121
   * is thrown after these fields have already been written.
   */
  protected ClientConnectionState store(ClientConnectionState aState)
                  throws JCoException
  {
    acquireBusyState("store", null);
    
    try
    {
      aState.setState(state);
      aState.setLastActiveTimestamp(last_active_timestamp);
      aState.setThroughput(throughput);
      aState.setCallCounter(callCounter);
      if (rfcHandle == null)
      {
        throw new JCoException(121, 
            "JCO_ERROR_NULL_HANDLE", "rfcHandle==null in store");
      }
      aState.setMwConnectionState(rfcHandle.getRfcConnectionState());
      return aState;
    }
    finally
    {
      releaseBusyState();
    }

    }

  /**
   * Changes a user's password on the server through the SUSR_USER_CHANGE_PASSWORD_RFC template; a
   * connection that is not valid does nothing but trace. Partner releases below 462 are rejected
   * with code 136, while 0 counts as unknown and is allowed. Parameter scrambling is on only
   * around the call. A return message type other than 'S' becomes an AbapException with the key
   * PASSWORD_NOT_CHANGED.
   */
  protected void changeBackendPassword(String userName, String oldPassword, String newPassword) throws JCoException
  {
    if (Trace.isOn(16))
    {
      Trace.fireTrace(16, new StringBuilder(90).append("[JCoAPI] changeBackendPassword(")
          .append(userName).append(") for client with handle [").append(getConnectionHandle())
          .append('/').append(getConversationID())
          .append(']')
          .toString()
        );
    }

    if (isValid())
    {
      // refresh the attributes if necessary
      if (this.attributes.isInitial()) getAttributes();
      
      // check the release number of the partner system, 0 means unknown
      int partnerReleaseNumber = this.attributes.getPartnerReleaseNumber();
      // E.g. release 461 is rejected, while release 0 and release 700 go ahead.
      if (partnerReleaseNumber < 462 && partnerReleaseNumber != 0)
      {
        throw new JCoException(136, "Password change not possible --> SAP back-end system release is too old");
      }

      JCoFunction susrUserChangePasswordRfc = 
        StaticFunctionTemplates.getSUSR_USER_CHANGE_PASSWORD_RFCTemplate().getFunction();
      
      // set the input parameters for the execute
      DefaultParameterList changePasswordImports = 
        (DefaultParameterList) susrUserChangePasswordRfc.getImportParameterList();

      DefaultParameterList changePasswordExports = 
        (DefaultParameterList) susrUserChangePasswordRfc.getExportParameterList();
      
      // set input values
      changePasswordImports.setValue(0, userName);
      changePasswordImports.setValue(1, oldPassword);
      changePasswordImports.setValue(2, newPassword);
      
      changePasswordImports.setValue(3, 1);
      changePasswordImports.setValue(4, 1);
      try
      {
        // Scrambling is switched off in the finally block, but only if the failed call did not
        // release the handle.
        rfcHandle.setScrambleParameters(true);
        execute(susrUserChangePasswordRfc.getName(), changePasswordImports, null, null,
            changePasswordExports, false, AbapClassException.Mode.OFF);
      }
      finally
      {
        if (rfcHandle != null) rfcHandle.setScrambleParameters(false);
      }
      
      // raise exception for non-success return value
      JCoStructure returnStruct = (JCoStructure) changePasswordExports.getStructure(1);
      
      char messageType = returnStruct.getChar(0);
      if (messageType != 'S')
      {
        // Counts message parameters in return fields 6..9 by dropping empty ones from the end,
        // e.g. fields 6 and 7 filled with 8 and 9 empty give two parameters, taken from fields 6
        // and 7.
        int numMessageParams = 4;
        while (numMessageParams > 0)
        {
          // get the structure field at position numMessageParams + 5
          if (returnStruct.getString(5 + numMessageParams).length() != 0) break;
          numMessageParams--;
        }
        
        String[] messageParams = new String[numMessageParams];
        for (int i = numMessageParams - 1; i >= 0; i--)
        {
          messageParams[i] = returnStruct.getString(6 + i);
        }
        // Return fields 3, 1 and 2 give the exception's message, message class and message number,
        // and the message type goes in between.
        throw new AbapException("PASSWORD_NOT_CHANGED",
                returnStruct.getString(3), returnStruct.getString(1),
                messageType, returnStruct.getString(2), messageParams);
      }
    }
    if (Trace.isOn(16))
    {
      Trace.fireTrace(16, new StringBuilder(100).append("[JCoAPI] changeBackendPassword(")
          .append(userName).append(") for client with handle [").append(getConnectionHandle())
          .append('/').append(getConversationID())
          .append("] finished")
          .toString()
        );
    }
  }

  /** 
   * overrides method defined in {@link AbstractConnection}
   */
  @Override
  protected MonitoredConnectionData getMonitoredData()
  {
    // Adds the application name (empty when unset), a fixed connection type and the pool's
    // destination id (empty without a pool) to the superclass data.
    MonitoredConnectionData md = super.getMonitoredData();
    md.application = properties.getProperty("jco.client.application");
    if (md.application == null) md.application = "";
    md.connType = "CLIENT (conn)"; 
    md.group = pool != null ? pool.destinationId : "";
    return md;
  }

  private String getProperty(String key)
  {
    return properties.getProperty(key);
  }
  
  /**
   * Describes the transactional settings of one call; the is... checks both classify the call and
   * validate it.
   */
  private interface CallContext {
    void startQRfc(String tid, String queue);

    void setRepositoryProvider(RepositoryProvider repositoryProvider);

    void reset(AbstractConnection connection);
    
    void startBgRfcUnit(AbapFunctionUnit unit);
    
    void commit() throws JCoException;

    boolean isTransactional() throws JCoException;

    boolean isQRfc() throws JCoException;

    boolean isTRfc() throws JCoException;

    boolean isBgRfc() throws JCoException;
  }
  
  /**
   * Mutable per-connection call state, set up by the execute methods and cleared by reset. reset
   * clears the TID, unit id, queue set and queue name but keeps bgRfcUnit and repositoryProvider,
   * which the next call overwrites when it sets them.
   */
  private static final class CallContextImpl implements CallContext
  {
    private BgRfcUnit bgRfcUnit;
    private String tid24;
    private byte[] unitIdBytes;
    private Set<String> queueSet;
    private String queueName;
    private AbstractConnection conn;
    private RepositoryProvider repositoryProvider;

    @Override
    public void reset(AbstractConnection connection) {
      this.conn = connection;
      this.tid24 = null;
      this.unitIdBytes = null;
      this.queueSet = null;
      this.queueName = null;
    }
    
    @Override
    public void startBgRfcUnit(AbapFunctionUnit unit) {
      this.unitIdBytes = unit.guid;
      this.queueSet = unit.queueSet;
      // Needs conn set first, as both execute methods do; the unit is opened on that connection's
      // handle and receives the unit's queue names and attributes.
      this.bgRfcUnit = conn.rfcHandle.RfcStartBgRfcUnit(unitIdBytes);
      this.bgRfcUnit.setQueueNames(unit.queueSet);
      this.bgRfcUnit.setAttributes(unit.unitAttributes);
    }
    
    @Override
    public void startQRfc(String tid, String queue) {
      this.tid24 = tid;
      this.queueName = queue;
    }
    
    /**
     * A TID makes the call tRFC and may have at most 24 characters, e.g. 25 characters throw code
     * 101. A queue name without a TID also throws code 101.
     */
    @Override
    public boolean isTRfc() throws JCoException
    {
      if(tid24 != null) {
        if (tid24.length() > 24) {
          throw new JCoException(101, 
              "JCO_ERROR_PROGRAM", "Incorrect size of TID encountered [" + tid24 + ']');          
        }
        return true;
      } else if (queueName != null) {
        throw new JCoException(101, 
            "JCO_ERROR_PROGRAM", "TID is null, even though queue name ["
            + queueName + "] has been provided");
      } else {
        return false;
      }
    }
    
    /**
     * A unit GUID makes the call bgRFC and must be exactly 16 bytes. A non-empty queue set without
     * a GUID is rejected, with code 101 in both cases.
     */
    @Override
    public boolean isBgRfc() throws JCoException {
      if(unitIdBytes != null) {
        if (unitIdBytes.length != 16) {
          throw new JCoException(101, 
              "JCO_ERROR_PROGRAM", "Incorrect size of unit GUID encountered ["
                               + Codecs.Hex.encode(unitIdBytes) + ']');
        }
        return true;
      } else if (queueSet != null && !queueSet.isEmpty()) {
        throw new JCoException(101, 
            "JCO_ERROR_PROGRAM", "Unit GUID is null even though a non-empty queue set has been provided");
      } else {
        return false;
      }
    }
    
    /**
     * A queue name makes the call qRFC and may have at most 24 characters.
     */
    @Override
    public boolean isQRfc() throws JCoException {
      if(queueName != null) {
        if (queueName.length() > 24) {
          throw new JCoException(101, 
              "JCO_ERROR_PROGRAM", "Incorrect length of queue name encountered [" + queueName + ']');          
        }
        return true;
      } 
      return false;
    }
    
    /**
     * qRFC is covered because it also needs a TID, which isTRfc detects.
     */
    @Override
    public boolean isTransactional() throws JCoException {
      return isTRfc() || isBgRfc();
    }
    
    /**
     * Sends the recorded unit over the owning connection's handle; without a started unit it does
     * nothing. RFC errors become JCoExceptions.
     */
    @Override
    public void commit() throws JCoException {
      if (bgRfcUnit != null) {
        try {
          conn.rfcHandle.RfcCommit(bgRfcUnit, repositoryProvider);
        } catch (RfcException re) {
          throw AbstractConnection.generateJCoException(re);
        }
      }
    }
    
    @Override
    public void setRepositoryProvider(RepositoryProvider repositoryProvider) {
      this.repositoryProvider = repositoryProvider;
    }
  }

  /**
   * Turns a configuration error into a code 101 JCoException that carries the message and the
   * original exception, tracing the error at level 32.
   */
  private static JCoException generateJCoException(RfcInvalidConfigurationException ce)
  {
    JCoException jex = new JCoException(101, ce.getMessage(), ce); 
    if (Trace.isOn(32)) {
      Trace.fireTrace(32, ce);
    }
    return jex;
  }

}
