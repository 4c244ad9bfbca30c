/*
 * Runs one server-side request cycle on a worker's connection. dispatch first makes sure the
 * connection has an id, then lets the connection listen with this worker as handler, and turns any
 * failure into a message used to abort the connection. dispatchRequest exposes the worker through
 * localWorker while the base class handles a single function call.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

public class CPICServerWorker extends AbstractServerWorker {

  protected CPICServerWorker(AbstractServer server) {
    super(server);
  }

  @Override
  protected final void dispatchRequest(JCoFunction rfcRequest)
      throws AbapException, AbapClassException {
    try {
      // localWorker points at this worker only while the base dispatch runs, and the finally block
      // clears it even when that call throws.
      localWorker.set(this);
      super.dispatchRequest(rfcRequest);
    }
    finally {
      localWorker.set(null);
    }
  }

  @Override
  protected final void dispatch() throws JCoException {

    // The first check runs without a lock. The second check runs inside the lock on conn, so this
    // thread first waits for any other thread holding that monitor. If the id is still null after
    // that, it fails with group 133.
    if (this.conn.getConnectionId() == null) {
      if (Trace.isOn(16)) {
        Trace.fireTrace(16, new StringBuilder(120)
          .append("[JCoAPI] ServerWorker.dispatch() in thread ")
          .append(getThread().getName())
          .append(" waiting for handle initialization").toString());
      }
      synchronized (this.conn) {
        if (this.conn.getConnectionId() == null) {
          JCoException ex = new JCoException(
            133,
            "JCO_ERROR_INVALID_HANDLE",
            new StringBuilder(120)
            .append("Handle [")
            .append((this.conn.rfcHandle != null) ? Long.toString(conn.rfcHandle.hrfc) : "null")
            .append("] is uninitialized and cannot be dispatched in ServerWorker thread ")
            .append(getThread().getName()).toString());
          fireServerExceptionOccurred(ex);
          throw ex;
        }
      }
    }
    if (Trace.isOn(16)) {
      Trace.fireTrace(16, new StringBuilder(100)
        .append("[JCoAPI] ServerWorker.dispatch() in thread ")
        .append(getThread().getName())
        .append(" on handle [")
        .append((this.conn.rfcHandle != null) ? (Object) Long.valueOf(conn.rfcHandle.hrfc) : "null")
        .append(']').toString());
    }
    // The message stays null on a normal return, so the abort below runs only after a failure.
    String lastErrorMsg = null;
    try {
      try {
        this.conn.listen(this);
      }
      catch (JCoException ex) {
        fireServerExceptionOccurred(ex);
        // Listen failures are reported to listeners and turned into an abort message here, not
        // rethrown, so dispatch then returns normally.
        switch (ex.getGroup()) {
          case 102:
            lastErrorMsg = "COMMUNICATION_FAILURE " + ex.getMessage();
            break;
          case 104:
            lastErrorMsg = ex.getMessage();
            break;
          case 113:
            // framework shut down connection and should shut down the server too.
            server.handleBrokenConnection(conn);
            lastErrorMsg = ex.getMessage();
            break;
          default:
            lastErrorMsg = ex.getKey() + ": " + ex.getMessage();
            break;
        }
      }
      catch (Exception ex) {
        fireServerExceptionOccurred(ex);
        lastErrorMsg = ex.toString();
      }
      catch (Error err) {
        fireServerErrorOccurred(err);
        lastErrorMsg = err.toString();
      }
    }
    finally {
      // The connection is aborted only if there was an error and the connection is still valid.
      // Before that, bit value 8 is cleared from the connection state, so for example 12 becomes
      // 4. Any exception from abort is only traced at level 2.
      if (lastErrorMsg != null && conn.isValid()) {
        this.setState((byte)(this.conn.state & ~8));
        try {
          abort(lastErrorMsg);
        }
        catch (Throwable t) {
          if (Trace.isOn(2, true)) {
            Trace.fireTrace(2, new StringBuilder(200)
              .append("[JCoAPI] Error occurred while aborting server connection with error message \"")
              .append(lastErrorMsg)
              .append("\": ")
              .append(t.toString()).toString());
          }
        }
      }
    }
  }
}
