/*
 * Serves one RFC connection on the server side: accept opens a handle for a partner, and listen
 * waits for a request, checks SNC, system-ID and authentication, then hands it to the tRFC/bgRFC
 * protocol handlers or to dispatchRequest. dispatchRequest receives parameters, runs the worker's
 * application code and sends results or raises errors. All of these share the rfcHandle field;
 * protocol handlers swap in a playback sub-handle so dispatchRequest replays recorded calls, then
 * restore it. State bits mark listening and background transactions, and background transactions
 * suppress replies. executeCallback calls the partner mid-request, and its communication failures
 * cancel the request. Timings feed throughput counters and the beginCall/endCall monitors.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.BgRfcRecorderInfo;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcImp;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base class of the server connections: accepts partner connections, listens
 * for requests and dispatches them, including the tRFC and bgRFC protocol
 * functions.
 */
public abstract class AbstractServerConnection extends AbstractConnection {
    /**
     * Signals that the request has already been answered or aborted.
     */
    static private class DispatchException extends Exception {
        /**
         * A unique value for this class, for serialization.
         */
        static final long serialVersionUID = 310720220902L;

        /**
         * Only thrown and caught inside this class. dispatchRequest throws it after it has already
         * raised an error on the partner or aborted the call, and listen catches it without doing
         * anything more, so no second answer goes out on the handle. During playback,
         * executePlayback wraps it like any other throwable.
         */
        private DispatchException() {
            super("foo");
        }
    }

    /**
     * The connection is to be closed.
     */
    protected static final byte STATE_TO_BE_CLOSED = 1;

    /**
     * The connection has been accepted and is listening.
     */
    protected static final byte STATE_LISTENING = 8;

    /**
     * A background task (tRFC) is being executed.
     */
    protected static final byte STATE_BACKGROUND_TASK = 16;

    /**
     * A background unit (bgRFC) is being executed.
     */
    protected static final byte STATE_BACKGROUND_UNIT = 32;

    /**
     * Includes {@link #STATE_BACKGROUND_TASK} & {@link #STATE_BACKGROUND_UNIT}.
     */
    protected static final byte STATE_TRANSACTION = STATE_BACKGROUND_TASK
            | STATE_BACKGROUND_UNIT;

    /**
     * A wrapper for a callback exception to be thrown once the jco server
     * detects this problem and stops the connection.
     */
    private RfcException callbackException;

    /**
     * Owning server. accept reads its server key for the connection id, disconnect removes this
     * connection from it, and getMonitoredData reads its application property and key.
     */
    private ServerInternal server;

    /**
     * Connection handle and server key, set on accept.
     */
    private String connectionId;

    /**
     * Only stores the owning server; the RFC handle is opened later by accept.
     */
    AbstractServerConnection(final ServerInternal server) {
        super();
        this.server = server;
    }

    /**
     * Returns the id of this connection.
     *
     * Format- Connection handle - serverKey
     *
     */
    protected String getConnectionId() {
        // Stays null until accept has succeeded. accept builds it from the connection handle, a
        // dash and the server key, so handle 42 on server key K gives "42-K".
        return connectionId;
    }

    protected ServerInternal getServer() {
        return server;
    }

    /**
     * Authentication state of connection.
     */
    boolean authenticated = false;

    /**
     * One object reused for the connection's whole life. updateAuthorizationData resets and
     * refills it after each successful authentication, and dispatchRequest passes it to
     * checkAuthorization for every function name, so it reflects the last authenticated caller.
     */
    private final ServerAuthorizationData authorizationData = new ServerAuthorizationData();

    /**
     * Resets the authentication state of this connection, so that the next
     * request is authenticated again.
     */
    public final void resetAuthentication() {
        // Clearing the flag makes listen run the worker's authentication check again on the next
        // request. disconnect, abort and the paths in listen that close the handle all call this.
        this.authenticated = false;
    }

    /**
     * Touches the last-activity timestamp on every call, even when it then returns null because no
     * attributes have been read yet. Only when attributes exist does it require a valid handle,
     * throwing code 121 otherwise. It returns the attributes field itself.
     */
    @Override
    public JCoAttributes getAttributes() throws JCoException {
        this.last_active_timestamp = System.currentTimeMillis();
        if (this.attributes.isInitial())
            return null;

        if (isValid() == false)
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE",
                    "Invalid rfcHandle==null encountered");

        return this.attributes;
    }

    /**
     * Resets authentication and call counter, and disconnects from the
     * partner if the handle is valid.
     */
    @Override
    protected void disconnect() throws JCoException {
        // Authentication and, below, the call counter are reset before the validity check, so they
        // are cleared even when the handle is already invalid and nothing is disconnected.
        resetAuthentication();

        // (state & 0xf0) | (state & ~2) equals state with only the bit of value 2 cleared. After
        // accept the state is 2|8 = 10, and this turns it into 8; every other bit survives through
        // the second operand.
        setState((byte) (this.state & 0xf0 | this.state & ~2));

        this.callCounter = 0;
        // The check is overridable through isValidForDisconnect. When it fails, the connection
        // stays registered with the server and the handle is left alone.
        if (isValidForDisconnect() == false)
            return;
        // The connection is deregistered from the server before the superclass tears down the
        // handle.
        server.removeConnection(this);
        disconnectAbstractConnection();
    }

    /**
     * Checks if valid for disconnect allowed.
     *
     * @return true, if is valid for disconnect
     */
    protected boolean isValidForDisconnect() {
        return isValid();
    }

    /**
     * Returns true if you can rely on cached connection attributes, false
     * otherwise.
     */
    @Override
    public boolean canUseCachedValues() {
        // Always true here, because getAttributesInternal refreshes the attributes for each
        // listened request, for each played-back call and when changeAttributes is set.
        return true;
    }

    /** Contains a checked DsrPassport or null. */
    protected DsrIPassport getDsrPassport() {
        // Returns null when no passport bytes were received or when the jDSR parser rejects them.
        // Otherwise it returns a fresh passport filled from the bytes. dispatchRequest sets
        // passport_bytes from RfcGetClientId before it calls beginCall, which calls this.
        DsrIPassport dsr_passport = null;

        if (passport_bytes != null) {
            // check passport and cast it
            dsr_passport = DsrFactory.makeDsrPassport();
            if (dsr_passport.setByNetPassport(passport_bytes) == false) {
                final int internal_mode = JCoRuntimeFactory.getRuntime()
                        .getInternalMode();
                // A rejected passport is traced at level 2 when bit 0x10 of the runtime's internal
                // mode is set, and at level 32 otherwise. The hex dump needs two characters per
                // byte, hence the builder capacity.
                final int dim_dsr = (internal_mode & 0x10) != 0 ? 2 : 32;

                Trace.fireTrace(
                        dim_dsr,
                        new StringBuilder(60 + 2 * passport_bytes.length)
                                .append("[JCoAPI] jDSR library cannot parse the received passport [")
                                .append(Codecs.Hex.encode(passport_bytes)).append(']')
                                .toString());

                dsr_passport = null;
            } else if (Trace.isOn(32)) {
                Trace.fireTrace(
                        32,
                        new StringBuilder(80 + 2 * passport_bytes.length)
                                .append("[JCoAPI] getDsrPassport for connection with handle [")
                                .append(getConnectionHandle()).append('/')
                                .append(getConversationID())
                                .append("] passport=[")
                                .append(Codecs.Hex.encode(passport_bytes))
                                .append(']')
                                .toString());
            }

        } else if (Trace.isOn(32)) {
            Trace.fireTrace(
                    32,
                    "[JCoAPI] DSR Passport was not sent from client side");
        }

        return dsr_passport;
    }

    /** Starts jDSR component for this call. */
    protected void beginCall() {
        // The internal mode is read once and drives three independent parts: passport manager
        // registration, the Jarm request monitor when bit 1 is set, and the DSR record when bit 2
        // is set. dispatchRequest calls this only when a throughput object exists or the
        // middleware monitor is on, and endCall later finishes each part.
        final int internal_mode = JCoRuntimeFactory.getRuntime()
                .getInternalMode();
        try {
            final ServerPassportManager dsr_manager = RuntimeEnvironment
                    .getServerPassportManager();

            if (dsr_manager != null) {

                // get passport from client side
                try {
                    // The counter is incremented for every call that reaches the passport manager,
                    // whether or not a passport arrived. It is stamped into the passport, so the
                    // passport carries how many such calls this connection has seen; disconnect
                    // resets it to 0.
                    final DsrIPassport dsr_passport = getDsrPassport();

                    // handle dsr request
                    ++callCounter;
                    if (dsr_passport != null) {

                       if (Trace.isOn(16)) {
                            Trace.fireTrace(16, new StringBuilder(
                                            120)
                                            .append("[JCoAPI] JCoServer.beginCall() for '")
                                            .append(rfm_name)
                                            .append("' - Root context ID: ")
                                            .append(Codecs.Hex.encode(dsr_passport
                                                    .getRootContextIdBytes()))
                                            .toString());
                        }

                        dsr_passport.setConnectionCounter(callCounter);

                        // When the handle knows its own connection UUID, that UUID replaces the
                        // passport's connection id before the manager sees the passport. The
                        // traces around it log the value before and after.
                        if (rfcHandle.rfc_uuid_set) {

                            if (Trace.isOn(32)) {
                                Trace.fireTrace(32,
                                        new StringBuilder(140)
                                                .append("[JCoAPI] JCoServer.beginCall() for '")
                                                .append(rfm_name)
                                                .append("' - Received connection ID in passport: ")
                                                .append(Codecs.Hex.encode(dsr_passport
                                                        .getConnectionIdBytes()))
                                                .toString());
                            }

                            // overwrite the passport's connection ID with the one of this connection
                            dsr_passport.setConnectionIdBytes(rfcHandle.rfc_uuid);

                            if (Trace.isOn(32)) {
                                Trace.fireTrace(128,
                                        new StringBuilder(130)
                                                .append("[JCoAPI] JCoServer.beginCall() for '")
                                                .append(rfm_name)
                                                .append("' - Connection ID set by JCo : ")
                                                .append(Codecs.Hex.encode(rfcHandle.rfc_uuid))
                                                .toString());

                                Trace.fireTrace(32,
                                        new StringBuilder(130)
                                                .append("[JCoAPI] JCoServer.beginCall() for '")
                                                .append(rfm_name)
                                                .append("' - Connection ID in passport: ")
                                                .append(Codecs.Hex.encode(dsr_passport
                                                        .getConnectionIdBytes()))
                                                .toString());
                            }
                        }

                        // start dsr component
                        final int hashCode = System.identityHashCode(this);
                        // The identity hash of this connection is also the key that endCall passes
                        // to requestFinished. Start and end of a request are therefore matched by
                        // connection object, not by function name.
                        dsr_manager.requestStarted(hashCode, dsr_passport,
                                rfm_name);
                    }

                } catch (final Throwable t) {
                    if (Trace.isOn(2)) {
                        final String satrace = new StringBuilder(200)
                              .append("[JCoAPI] JCoServer.beginCall(): cannot get jDSR passport for call '")
                              .append(rfm_name).append("', because of ")
                              .append(t.toString())
                              .toString();

                        if (Trace.isOn(32)) {
                            Trace.fireTrace(2, satrace, t);

                        } else {
                            Trace.fireTrace(2, satrace);
                        }
                    }

                    // Failures in passport handling are only traced when bit 0x10 of the internal
                    // mode is set. Otherwise they propagate, with checked throwables wrapped in a
                    // RuntimeException, and the outer catch traces RuntimeExceptions critically
                    // before rethrowing them.
                    if ((internal_mode & 0x10) == 0) {
                        if (t instanceof RuntimeException)
                            throw (RuntimeException) t;
                        else if (t instanceof Error)
                            throw (Error) t;
                        else
                            throw new RuntimeException(t);
                    }
                }
            }

            // x-trx client perf monitor
            if ((internal_mode & 1) != 0) {
                // The Jarm monitor is kept in a field until endCall ends its component and
                // request. When the factory returns null, endCall skips this part.
                jarm_monitor = Jarm.getRequestMonitor(/* no client info available on server side */null,
                        "com.sap.conn.jco.JCoServer");

                if (jarm_monitor != null)
                    jarm_monitor.startComponent("com.sap.conn.jco.JCoServer");
            }

            // x-trx diag perf monitor
            if ((internal_mode & 2) != 0) {
                // The DSR monitor is created lazily and reused across calls. It is only opened
                // when this request carried passport bytes, using the start_time that
                // dispatchRequest copied from its total-time start.
                if (dsr_monitor == null && passport_bytes != null)
                    dsr_monitor = Dsr.createMonitor();

                if (dsr_monitor != null && passport_bytes != null)
                    dsr_monitor.openDsrRecord(getConnectionHandle(),
                            1, passport_bytes,
                            start_time);

            }

        } catch (final RuntimeException rte) {
            Trace.fireTraceCritical(
                    "[JCoAPI] JCoServer.beginCall() throws", rte);

            throw rte;
        }
    }

    /** Ends jDSR component for this call. */
    private void endCall() {
        // Mirrors beginCall. It finishes the passport manager request, ends the Jarm request with
        // sent plus received bytes, and closes the DSR record with the time and byte fields that
        // dispatchRequest stored. The outer catch of Throwable turns anything that escapes,
        // including the rethrows below, into traces instead of letting it leave dispatchRequest's
        // finally block.
        try {
            final int internal_mode = JCoRuntimeFactory.getRuntime()
                    .getInternalMode();
            try {
                final ServerPassportManager dsr_manager = RuntimeEnvironment
                        .getServerPassportManager();

                if (dsr_manager != null) {

                    // finish jDSR component
                    try {
                        dsr_manager.requestFinished(
                                System.identityHashCode(this), num_sent_bytes,
                                num_received_bytes);

                    } catch (final Throwable t) {
                        if (Trace.isOn(2))
                            Trace.fireTrace(
                                    2,
                                    new StringBuilder(200)
                                            .append("[JCoAPI] JCoServer.endCall(): exception within jDSR component '")
                                            .append(rfm_name)
                                            .append("', because of ")
                                            .append(t.toString()).toString());

                        if ((internal_mode & 0x10) == 0) {
                            if (t instanceof RuntimeException)
                                throw (RuntimeException) t;
                            else if (t instanceof Error)
                                throw (Error) t;
                            else
                                throw new RuntimeException(t);
                        }
                    }
                }

                // finish x-trx client perf monitoring
                if (((internal_mode & 1) != 0)
                        && (jarm_monitor != null)) {
                    try {
                        jarm_monitor.setUser(attributes.getUser());
                        // Jarm gets the sum of both directions, so 1200 sent and 800 received
                        // report 2000 for both the component and the request.
                        long bytes = num_sent_bytes + num_received_bytes;
                        jarm_monitor.endComponent(bytes);
                        jarm_monitor.endRequest(bytes);
                        // Clearing the field lets the next beginCall create a fresh request
                        // monitor.
                        jarm_monitor = null;

                    } catch (final Exception ex) {
                        if (Trace.isOn(2))
                            Trace.fireTrace(
                                    2,
                                    "[JCoAPI] JCoServer.endCall() caught exception:",
                                    ex);
                    }
                }

                // finish unified perf monitoring
                if (((internal_mode & 2) != 0)
                        && (dsr_monitor != null) && (passport_bytes != null)) {
                    // Closed only when passport bytes are present, the same condition under which
                    // beginCall opened the record.
                    dsr_monitor.closeDsrRecord(
                            getConnectionHandle(),
                            1,
                            rfm_name,
                            time_total,
                            time_middleware,
                            time_handle_request,
                            num_sent_bytes,
                            num_received_bytes);
                }

            } catch (final RuntimeException rte) {
                Trace.fireTraceCritical(
                        "[JCoAPI] JCoServer.endCall() throws", rte);

                throw rte;
            }
        }
        catch (Throwable th)
        { // Catch Everything for failing gracefully !
            Trace.fireTrace(2,"[JCoRFC] listen caught an exception or error of endCall() "+th.toString(),th);
            if (th instanceof Exception)
                Trc.criticalTrace("Application has thrown an exception in endCall() ",(Exception) th);
            else
                Trc.criticalTrace("Application has thrown an error in endCall() ",(Error) th);
        }
    }

	/**
	 * listen calls this after authentication and before dispatch, passing the id returned by
	 * callStartedInternal, so subclasses set the request's session state from it.
	 */
	protected abstract void setDefaultSessionState(String currentSessionID);

    /**
     * Keeps sessionId consistent with the stateful flag. The first stateful call stores the id, a
     * repeat with the same id is ignored, a different id while one is stored throws code 136, and
     * a stateless call clears the stored id. So A then A passes and A then B throws, but a
     * stateless call between them clears A and lets B in. An invalid handle throws code 121
     * whatever the arguments.
     */
    protected void setSessionState(final boolean stateful, final String currentSessionID) {
        if (isValid() == true)
            if (stateful) {
                if (sessionId == null) {

                    // initial session setting
                    sessionId = currentSessionID;

                } else if (sessionId.equals(currentSessionID)) {

                    // session ID is same as before: ignore silently

                } else {

                    // session ID is changed against the server handler logic:
                    // this connection is in an illegal state
                    throw new JCoRuntimeException(
                            136, "JCO_ERROR_ILLEGAL_STATE", "Unable to set the session ID ["
                                    + currentSessionID
                                    + "] because the previous session ["
                                    + sessionId
                                    + "] has not been closed");
                }
            } else
                sessionId = null;
        else
            throw new JCoRuntimeException(121, "JCO_ERROR_NULL_HANDLE",
                    "Invalid rfcHandle==null encountered in setSessionState("
                            + stateful + ')');
    }

    @Override
    protected MonitoredConnectionData getMonitoredData() {
        // Fills the server-specific fields on top of the superclass data. A missing
        // jco.server.application property is stored as an empty string instead of null.
        final MonitoredConnectionData md = super.getMonitoredData();

        md.application = server
                    .getProperty("jco.server.application");

        if (md.application == null)
            md.application = "";

        md.connType = "SERVER (conn)";
        md.group = this.server.getServerKey();
        return md;
    }

    /**
     * Executes a function module as a callback on the partner system over
     * this connection and receives its results.
     */
    protected void executeCallback(AbstractServerWorker worker, String name, DefaultParameterList imp,
            DefaultParameterList imptab, DefaultParameterList chn,
            DefaultParameterList exp, boolean serializedXMLSupported,
            AbapClassException.Mode abapClassExceptionMode)
            throws JCoException {

        // Calls a function on the partner in the middle of a request. The parameter lists become
        // RFC parameter arrays, RfcCall sends them and RfcReceive fills the answers. The finally
        // adds timing and bytes to the throughput totals even on failure. An array stays null when
        // its list is absent or contributes nothing, so the RFC layer gets null rather than an
        // empty array.
        IRfcParameter[] imports_rfc = null;
        IRfcParameter[] changings_rfc = null;
        IRfcParameter[] exports_rfc = null;
        TableParameter[] tables_rfc = null;

        long tstart = 0;
        long ttotal = 0;
        long tmiddleware = 0;
        long tAtServer = 0;
        long tmarshall = 0;
        long tunmarshall = 0;

        long temp = 0; // used to reduce calls to {@link System.currentTimeMillis()}
        long receivedBytes = 0;
        long sentBytes = 0;

        if (Trace.isOn(8))
            Trace.fireTrace(8, new StringBuilder()
                    .append("[JCoRFC] Executing ").append(name)
                    .append(" for handle ").append(getConnectionHandle())
                    .toString());

        // ttotal first holds the start time; the finally block turns it into the elapsed time.
        ttotal = System.currentTimeMillis();

        // After a communication failure in an earlier callback on this connection, every later
        // callback fails at once with code 102 and the stored exception as cause. accept clears it
        // for a new partner, and dispatchRequest clears it when it cancels the request.
        if (callbackException != null) {
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION",
                    "connection closed due to the previous failure",
                    callbackException);
        }

        if (rfcHandle == null)
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE",
                    "Invalid rfcHandle==null encountered");

        try {
            // While converter is still null, the attributes are read first, before any parameter
            // objects that use converter are built. increaseServerTimeForNewCall folds the elapsed
            // time into tAtServer.
            if (converter == null) {
                getAttributesInternal();

                // measure time used on server scope
                tAtServer = increaseServerTimeForNewCall(tAtServer);
            }

            tstart = System.currentTimeMillis();

            // determine parameter arrays length
            if (imp != null) {
                final ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(
                        imp.metaData.numFields);

                // import parameter exchange
                final int nParameter = imp.metaData.numFields;
                for (int i = 0; i < nParameter; ++i) {
                    final IRfcParameter param = getParameter(imp, i);

                    if (param != null)
                        imports.add(param);
                }
                if (imports.size() > 0) {
                    imports_rfc = new IRfcParameter[imports.size()];
                    imports_rfc = imports.toArray(imports_rfc);
                }
            }

            // determine parameter arrays length
            if (chn != null) {
                final ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(
                        chn.metaData.numFields);

                // changing parameter exchange
                final int nParameter = chn.metaData.numFields;
                for (int i = 0; i < nParameter; ++i) {
                    final IRfcParameter param = getParameter(chn, i);

                    if (param != null)
                        changings.add(param);
                }
                if (changings.size() > 0) {
                    changings_rfc = new IRfcParameter[changings.size()];
                    changings_rfc = changings.toArray(changings_rfc);
                }
            }

            // determine table arrays length
            if (imptab != null) {
                final ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(
                        imptab.metaData.numFields);

                // exchange table parameter
                final int nParameter = imptab.metaData.numFields;

                // A table field is passed only when neither flag bit 8 nor bit 2 is set. Flags 0
                // or 1 are sent; flags 2, 3 or 8 are not. One tables array carries tables in both
                // directions.
                for (int i = 0; i < nParameter; ++i)
                    if ((imptab.flags[i] & 8) == 0 &&
                            (imptab.flags[i] & 2) == 0) {
                        importTables.add(new TableParameter(
                                (DefaultTable) imptab.odata[imptab.metaData.oindex[i]],
                                imptab.metaData.name[i], converter));
                    }

                if (importTables.size() > 0) {
                    tables_rfc = new TableParameter[importTables.size()];
                    tables_rfc = importTables.toArray(tables_rfc);
                }
            }

            // determine parameter arrays length
            if (exp != null) {
                final ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(
                        exp.metaData.numFields);

                // export parameter exchange
                final int nParameter = exp.metaData.numFields;
                for (int i = 0; i < nParameter; ++i) {
                    final IRfcParameter param = getParameter(exp, i);

                    if (param != null)
                        exports.add(param);
                }
                if (exports.size() > 0) {
                    exports_rfc = new IRfcParameter[exports.size()];
                    exports_rfc = exports.toArray(exports_rfc);
                }
            }

            // Marshalling time runs from tstart to now, and tstart moves forward so the next phase
            // is measured from here.
            temp = System.currentTimeMillis();
            tmarshall = temp - tstart;
            tstart = temp;

            // server passport if necessary
            if (passport_bytes != null) {
                if (Trace.isOn(16))
                    Trace.fireTrace(16,
                            "[JCoRFC] Execute before RfcSetClientId("
                                    + getConnectionHandle() + ", "
                                    + passport_bytes.length + ')');

                rfcHandle.RfcSetClientId(passport_bytes);

                if (Trace.isOn(16))
                    Trace.fireTrace(16,
                            "[JCoRFC] Execute after RfcSetClientId("
                                    + getConnectionHandle() + ", "
                                    + passport_bytes.length + ')');
            }

            if (Trace.isOn(16)) {
                final FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] Execute before RfcCall(").append(
                        getConnectionHandle()).append(", ");
                buf.append(name).append(", ").append(
                        imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());

                if (imports_rfc != null) {
                    if (Trace.isOn(32)) {

                        // trace parameter here
                        for (int i = 0; i < imports_rfc.length; ++i) {
                            Trace.fireTrace(32,
                                    "[JCoRFC] Sent Parameter "
                                            + imports_rfc[i].getName());
                        }
                    }
                }
                // trace tables here
                if (tables_rfc != null) {
                    if (Trace.isOn(32)) {
                        for (int i = 0; i < tables_rfc.length; ++i)
                            Trace.fireTrace(32,
                                    "[JCoRFC] Sent Table "
                                            + tables_rfc[i].getName());
                    }
                }
            }

            // Sending and receiving are two steps. RfcCall transmits the request, and RfcReceive
            // below fills the export, changing and table objects in place.
            rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc,
                    tables_rfc, serializedXMLSupported, abapClassExceptionMode, null);

            // Sent bytes are counted from the import, changing and table objects after the call,
            // and only when throughput monitoring exists.
            if (throughput != null)
                sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);

            if (Trace.isOn(16)) {
                FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] Execute after RfcCall(").append(
                        getConnectionHandle()).append(", ");
                buf.append(name).append(", ").append(
                        imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());

                buf.reset();
                buf.append("[JCoRFC] Execute before RfcReceive(").append(
                        getConnectionHandle()).append(", ");
                buf.append(name).append(", ").append(
                        exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());

                if (exports_rfc != null) {
                    // trace parameters here
                    if (Trace.isOn(32)) {
                        for (int i = 0; i < exports_rfc.length; ++i)
                            Trace.fireTrace(32,
                                    "[JCoRFC] Expecting Parameter "
                                            + exports_rfc[i]
                                                    .getName());
                    }
                }
                // trace tables here
                if (tables_rfc != null) {
                    if (Trace.isOn(32))
                        for (int i = 0; i < tables_rfc.length; ++i)
                            Trace.fireTrace(32,
                                    "[JCoRFC] Expecting Table "
                                            + tables_rfc[i]
                                                    .getName());
                }
            }

            rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc, worker);
            // The handle's server-side time for this round trip is read before it is reset to 0,
            // so the next callback starts from zero. Both the addition and the reset only happen
            // with throughput monitoring.
            long tAtServerTemp = rfcHandle.time_at_server;

            if (throughput != null) {
                receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);

                // measure time used on server scope
                tAtServer += tAtServerTemp;
                rfcHandle.time_at_server = 0;
            }

            // When changeAttributes is set, the attributes are read again after the answer, and
            // the time is added to the server-side share.
            if (changeAttributes) {
                getAttributesInternal();

                // measure time used on server scope
                tAtServer = increaseServerTimeForNewCall(tAtServer);
            }

            if (Trace.isOn(16)) {
                FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] Execute after RfcReceive(").append(
                        getConnectionHandle()).append(", ");
                buf.append(name).append(", ").append(
                        exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(
                        ')').append(", spent ").append(tAtServerTemp).append("ms at server");
                Trace.fireTrace(16, buf.toString());
            }

            // Each returned table's row cursor is put back to 0, so the caller starts reading at
            // the first row.
            if (tables_rfc != null) {
                // reset the row position of the tables, RfcReceive
                // changes it
                for (int i = 0; i < tables_rfc.length; ++i) {
                    tables_rfc[i].table.row = 0;
                }
            }

            tmiddleware = System.currentTimeMillis() - tstart;
        } catch (final RfcException re) {
            // Only errors outside the ABAP layer mark the connection broken. An ABAP message or
            // class exception becomes an AbapException or AbapClassException, and later callbacks
            // still run. Any other return code is stored in callbackException and converted by
            // generateJCoException. Each case is reported to the worker's listeners before it is
            // thrown.
            final JCoException ex;
            switch (re.getRc()) {
            case RFC_EXCEPTION:
                ex = new AbapException(re.getMessage(), re.getMessageClass(),
                        re.getMessageType(), re.getMessageNumber(),
                        re.getMessageParameters());
                break;
            case RFC_CLASS_EXCEPTION:
            	AbapClassExceptionInfo classExceptionInfo = re.getClassExceptionInfo();
            	// The class name falls back to the name in the exception instance's class metadata
            	// when the info carries no explicit name.
            	ex = new AbapClassException(classExceptionInfo.getMessage(), 
            			classExceptionInfo.getName() == null ? classExceptionInfo.getExceptionInstance().getClassMetaData().getName() : classExceptionInfo.getName(), 
            					classExceptionInfo.getExceptionInstance(), 
            					classExceptionInfo.getRemoteContext());
            	break;
            default:
                callbackException = re;
                ex = generateJCoException(re);
            }
            worker.fireServerExceptionOccurred(ex);
            throw ex;
        } finally {
            // The totals are updated under the throughput lock so that concurrent updates do not
            // lose increments.
            ttotal = System.currentTimeMillis() - ttotal;
            if (throughput != null) {
                synchronized (throughput) {
                    ++throughput.num_calls;
                    throughput.time_marshall += tmarshall;
                    throughput.time_middleware += tmiddleware;
                    throughput.time_unmarshall += tunmarshall;
                    throughput.time_at_server += tAtServer;
                    throughput.time_total += ttotal;
                    throughput.num_sent_bytes += sentBytes;
                    throughput.num_received_bytes += receivedBytes;
                }
            }
        }
    }

    /**
     * Accepts a partner connection and sets the connection to the listening
     * state. Handles the Exception and throws {@link JCoException}.
     *
     * @param acceptInfo
     *            the accept info
     *
     * @throws JCoException
     *             the j co exception
     * @throws RfcException
     */
    protected void accept(final RfcAcceptInfo acceptInfo)
            throws JCoException, RfcException {
        // Serialized on the connection object. The state is reset to 2 and any stored callback
        // failure is cleared before a new handle is opened, and a handle still in use is released
        // first. On success the listening bit is added, giving 2|8 = 10, and connectionId is
        // rebuilt from the new handle.
        synchronized (this) {

            state = 2;
            callbackException = null;
            if (rfcHandle != null && rfcHandle.isUsed()) {
                if (Trace.isOn(2, true))
                    Trace.fireTrace(2,
                            "[JCoRFC] Accept was called with still used rfcHandle="
                                    + rfcHandle.hrfc);
                releaseHandle();
            }

            // The accept info's text is computed once and reused in every trace and error message
            // of this method.
            String connParams = acceptInfo.toString();

            if (Trace.isOn(16, true))
                Trace.fireTrace(16, "[JCoRFC] Accept before RfcAccept("
                        + connParams + ')');
            try {
                // The returned handle replaces rfcHandle. Monitoring is switched on in the handle
                // only when a throughput object exists.
                rfcHandle = RfcApi.RfcAccept(acceptInfo, this);

                if (throughput != null)
                    rfcHandle.monitorEnabled = true;

            } catch (final RfcException re) {
                // health check on Cloud Foundry: rethrow as is
                if (re.getRc() == RfcRc.RFC_CLOSED && Environment.inCF()) {
                    if (Trace.isOn(8, true)) {
                        Trace.fireTrace(8,
                                "[JCoRFC] Health check leads to ignorable exception in RfcAccept("
                                        + connParams + "): " + re.toString());
                    }
                    throw re;
                }

                // The program error group maps to code 101, JCO_ERROR_CONFIGURATION; every other
                // group maps to code 129. The RfcException is kept as cause.
                if (Trace.isOn(1, true))
                    Trace.fireTrace(1, "[JCoRFC] Accept in RfcAccept("
                            + connParams + ") throws " + re.toString());
                // program errors are reported as configuration errors
                if (re.getErrorGroup() == RfcErrorGroup.RFC_ERROR_PROGRAM)
                    throw new JCoException(
                            101, "JCO_ERROR_CONFIGURATION",
                            "Failed to register/start JCoServer connection: "
                                    + re.getMessage(), re);

                // any other error
                throw new JCoException(
                        129, "JCO_ERROR_SERVER_STARTUP",
                        "Failed to register/start JCoServer connection: "
                                + re.getMessage(), re);
            } catch (final Throwable th) {

                // Other throwables, errors included, also become code 129. The exceptions thrown
                // from the previous catch are not caught here, because sibling catch clauses never
                // handle each other's throws.
                if (Trace.isOn(1, true))
                    Trace.fireTrace(1, "[JCoRFC] Accept in RfcAccept("
                            + connParams + ") throws " + th.toString());

                throw new JCoException(
                        129, "JCO_ERROR_SERVER_STARTUP",
                        "Failed to register/start JCoServer connection: "
                                + th.getMessage(), th);
            }

            if (Trace.isOn(16, true))
                Trace.fireTrace(16, "[JCoRFC] Accept after RfcAccept("
                        + connParams
                        + ")="
                        + (rfcHandle != null ? Long.valueOf(rfcHandle.hrfc) : "<null>"));

            // set listening state
            this.state |= STATE_LISTENING;
            // Built only after the listening bit is set, so it stays null until the first
            // successful accept.
            connectionId = new StringBuilder(100)
                        .append(getConnectionHandle())
                        .append('-').append(server.getServerKey()).toString();
        }
    }


    /**
     * Aborts the RFC-function call on the ABAP-server.
     *
     * @param message
     *            Message to be sent to the ABAP-server.
     *
     * @throws JCoException
     */
    private void abort(final String message, final boolean shouldSendRequestTime)
            throws JCoException {
        // Does nothing without a handle. The finally releases the handle in every case, so the
        // release still happens when RfcAbort fails and its RfcException is converted by
        // generateJCoException.
        if (rfcHandle != null) {
            try {
                if (Trace.isOn(16))
                    Trace.fireTrace(16,
                            "[JCoRFC] Abort before RfcAbort("
                                    + getConnectionHandle() + ", " + message
                                    + ')');
                rfcHandle.RfcAbort(message, shouldSendRequestTime);
                if (Trace.isOn(16))
                    Trace.fireTrace(16,
                            "[JCoRFC] Abort after RfcAbort("
                                    + getConnectionHandle() + ", " + message
                                    + ')');
            } catch (final RfcException re) {
                throw generateJCoException(re);
            } finally {
                releaseHandle();
            }
        }
    }

    /**
     * Aborts the call on the client system and closes the session.
     *
     * @param message An arbitrary message to be spread to the client.
     */
    protected void abort(final AbstractServerWorker server, final String message) {
        /* closes the session */
        server.sessionClosingInternal(message, true);
        // The order is fixed: the session is closed with the message, authentication is reset, the
        // worker forgets the handle, and only then does the partner get the abort. A failing abort
        // goes to the worker's exception listeners instead of being thrown, so callers in listen
        // and dispatchRequest can go on to return or throw DispatchException.
        resetAuthentication();

        // abort the call
        try {
            server.removeConnectionHandle();
            abort(message, true);
        } catch (Exception myabort) {
            server.fireServerExceptionOccurred(myabort);
        }

    } // abort()

    /**
     * Listens for a request on this connection and dispatches it.
     *
     * @param serverWorker the server worker
     *
     * @return the rc
     *
     * @throws JCoException
     */
    protected RfcRc listen(final AbstractServerWorker serverWorker)
            throws JCoException {

        // One pass of the server loop. It waits up to wait_for_request_time for a request, returns
        // non-OK codes after cleaning up closed handles, checks SNC and system-ID access,
        // authenticates when needed, and dispatches between callStartedInternal and
        // callFinishedInternal. Application failures abort the call and return RFC_EXCEPTION or
        // RFC_FAILURE instead of throwing.
        boolean sncMode = false;

        // Nothing can be listened on without a handle, so this throws code 121 instead of
        // returning a code.
        if (rfcHandle == null) {
            throw new JCoException(121, "JCO_ERROR_NULL_HANDLE",
                    "Invalid rfcHandle==null encountered in listen method");
        }

        RfcRc rc = RfcRc.RFC_OK;

        try {
            // A normal return gives the code directly; codes delivered as an RfcException are
            // handled in the catch below.
            rc = rfcHandle.RfcListen(ServerConnectionConstants.wait_for_request_time);

            if (Trace.isOn(128))
                Trace.fireTrace(128, "[JCoRFC] RfcListen("
                        + getConnectionHandle() + '/' + getConversationID()
                        + ", " + ServerConnectionConstants.wait_for_request_time + ") = "
                        + rc.name());
        } catch (final RfcException re) {
            // RFC_OK and RFC_RETRY return without cleanup. RFC_CLOSED closes the session with
            // second argument false, RFC_CANCELED and RFC_SYS_EXCEPTION with true, and
            // RFC_REG_DENIED does the same cleanup and then throws. Each cleanup calls RfcClose
            // before releaseHandle. The JCoExceptions thrown here escape the following catch of
            // Throwable, since sibling catch clauses never handle each other's exceptions.
            final RfcRc exrc = re.getRc();
            switch (exrc) {
            case RFC_OK:
            case RFC_RETRY:
                return exrc;

                /* destination was closed */
            case RFC_CLOSED:
                /* closes the session */
                serverWorker.sessionClosingInternal("Session was closed by peer", false);

                serverWorker.removeConnectionHandle();
                resetAuthentication();

                // detach it
                rfcHandle.RfcClose();
                releaseHandle();
                return exrc;

                /* destination was forcefully closed */
            case RFC_CANCELED:
            case RFC_SYS_EXCEPTION:
                /* closes the session */
                serverWorker.sessionClosingInternal(re.getMessage(), true);

                serverWorker.removeConnectionHandle();
                resetAuthentication();

                // detach it
                rfcHandle.RfcClose();
                releaseHandle();
                return exrc;

                /* deny access */
            case RFC_REG_DENIED:
                /* closes the session */
                serverWorker.sessionClosingInternal(re.getMessage(), true);

                serverWorker.removeConnectionHandle();
                resetAuthentication();

                // detach it
                rfcHandle.RfcClose();
                releaseHandle();
                throw generateJCoException(re);

                /* other return codes are critical */
            default:
                if (Trace.isOn(2))
                    Trace.fireTrace(2,
                            "[JCoRFC] Listen caught an exception from RfcListen(): return code "
                                    + exrc.name());

                throw generateJCoException(re);
            }
        } catch (final Throwable th) {
            if (Trace.isOn(2))
                Trace.fireTrace(2,
                        "[JCoRFC] Error during communication: " + th.getMessage(), th);
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION",
                    "Error during communication: " + th.getMessage(), th);
        }

        // Also returns when the listening bit has been cleared, even if a request arrived with
        // RFC_OK. The handle is released only for the closed, canceled and system-exception codes;
        // any other code is returned with the handle untouched.
        if (rc != RfcRc.RFC_OK || (state & STATE_LISTENING) == 0) {
            // connection closed or canceled: release it
            if (rc == RfcRc.RFC_CLOSED || rc == RfcRc.RFC_CANCELED
                    || rc == RfcRc.RFC_SYS_EXCEPTION) {
                serverWorker.removeConnectionHandle();
                if (rc == RfcRc.RFC_CLOSED)
                    serverWorker.sessionClosingInternal("Session was closed by peer", false);
                else
                    serverWorker.sessionClosingInternal("Connection was closed by partner", true);
                resetAuthentication();

                // detach it
                rfcHandle.RfcClose();
                releaseHandle();
            }
            return rc;
        }

        // From here a request must be pending. A missing or empty function name throws code 102
        // without aborting the call or closing the handle.
        if (rfcHandle.functionName == null
                || rfcHandle.functionName.length() == 0) {
            // no function was dispatched by RfcListen
            final JCoException jex = new JCoException(
                            102, "JCO_ERROR_COMMUNICATION",
                            "Listen received no function module name on handle ["
                                    + getConnectionHandle() + '/'
                                    + getConversationID() + ']');

            if (Trace.isOn(2))
                Trace.fireTrace(2, jex.getMessage());

            throw jex;
        }

        // The request start time is stored on the handle, and the thread id and name record which
        // thread serves this request.
        rfcHandle.time_for_request = System.currentTimeMillis();

        final Thread currentThread = Thread.currentThread();

        threadId = currentThread.getId();
        threadName = currentThread.getName();

        if (Trace.isOn(16))
            Trace.fireTrace(16, "[JCoRFC] Listen before RfcSncMode("
                    + getConnectionHandle() + '/' + getConversationID() + ')');
        // sncMode decides whether SNC authorization is checked here and which authentication and
        // authorization entries are built later.
        sncMode = rfcHandle.RfcSncMode();
        if (Trace.isOn(16))
            Trace.fireTrace(16, "[JCoRFC] Listen after RfcSncMode("
                    + getConnectionHandle() + '/' + getConversationID() + ")="
                    + (sncMode ? "on" : "off"));

        // The SNC and system-ID checks run before callStartedInternal and outside the dispatch
        // try. A denial therefore throws code 183 to the caller without aborting the call or
        // closing the session.
        if (sncMode) {
            // check snc partner before continuing
            checkAuthorizationBySNC(serverWorker);
        }

        // check system ID before executing
        checkAuthorizationBySystemID(serverWorker);

        // Everything between callStartedInternal and the flush runs under the catches below, which
        // decide whether the partner gets an abort. callFinishedInternal sits in a finally, so it
        // follows every callStartedInternal that returned.
        try {
            // jco supports stateful sessions
            final String currentSessionID = serverWorker.callStartedInternal();

            try {
                // refresh attributes
                getAttributesInternal();

                // The authentication handler runs on each call until the subclass marks the
                // connection authenticated (e.g. a stateful session); resetAuthentication clears it.
                if (authenticated == false) {
                    // The authentication data lists every method the request offers. A false
                    // answer throws code 120, which the catch of Exception below turns into an
                    // abort. On success, the authorization data used by dispatchRequest is
                    // refreshed for the same SNC mode.
                    if (!serverWorker.checkAuthentication(createAuthenticationData(sncMode))) {
                        throw new JCoException(
                                120, "JCO_ERROR_EXTENSION",
                                "User not authenticated");
                    }
                    updateAuthorizationData(sncMode);
                }

                // Runs after authentication, so the session state is only set for an accepted
                // caller, and before dispatch, so the function runs in that session.
                setDefaultSessionState(currentSessionID);

                // tRFC and bgRFC protocol functions are handled first
                if (dispatchProtocolFunction(serverWorker) == false) {
                    // dispatch of a normal call
                    if (Trace.isOn(16))
                        Trace.fireTrace(16, "[JCoRFC] Listen before dispatchRequest("
                                + getConnectionHandle() + '/' + getConversationID() + ", " + rfcHandle.functionName + ')');
                    // Reached only when dispatchProtocolFunction did not recognize the name;
                    // protocol functions never go through the repository lookup.
                    dispatchRequest(serverWorker, rfcHandle.functionName);
                    if (Trace.isOn(16))
                        Trace.fireTrace(16, "[JCoRFC] Listen after dispatchRequest("
                                + getConnectionHandle() + '/' + getConversationID() + ", " + rfcHandle.functionName + ')');
                }
            } finally {
                try {
                    // always paired with callStartedInternal
                    serverWorker.callFinishedInternal(currentSessionID);
                } catch (Throwable th) // Catch Everything including Exceptions
                { // Ensure, that an inproper Callback does not kill the middleware
                    // Failures of the application's call-finished hook are only traced. They
                    // cannot replace an exception already propagating from the dispatch, nor
                    // prevent the flush after a successful one.
                    Trace.fireTrace(2,
                            "[JCoRFC] Listen caught an application exception in endCall "+th.toString(), th);
                    if (th instanceof Exception)
                        Trc.criticalTrace("Application threw an exception from endCall ", (Exception) th);
                    else
                        Trc.criticalTrace("Application threw an exception from endCall ", (Error) th);
                }
            }

            // The flush happens only when dispatch returned normally. After an abort or a raise,
            // the answer has already gone out on that path.
            rfcHandle.flushServerConnection();
        } catch (final DispatchException ex) {
            // nothing; call already aborted

        } catch (final RfcException re) {
            // An RFC_CLOSED from the dispatch is cleaned up like a peer close, and the code is
            // returned. RFC_OK and RFC_RETRY fall through to return rc, and any other code becomes
            // a JCoException without an abort.
            final RfcRc exrc = re.getRc();

            // destination closed by client
            if (exrc == RfcRc.RFC_CLOSED) {
                serverWorker.removeConnectionHandle();
                serverWorker.sessionClosingInternal("Session was closed by peer", false);
                resetAuthentication();

                // detach it
                rfcHandle.RfcClose();
                releaseHandle();
                return exrc;
            }

            // all other return codes except RFC_OK are critical
            if (exrc != RfcRc.RFC_OK && exrc != RfcRc.RFC_RETRY) {
                if (Trace.isOn(2))
                    Trace.fireTrace(2,
                            "[JCoRFC] Listen caught an internal exception: return code "
                                    + exrc.name());

                throw generateJCoException(re);
            }

        } catch (final Exception ex) {
            // Any other exception, including JCoExceptions from authentication or from
            // dispatchRequest such as an unknown function, is reported, traced and turned into an
            // abort that carries its message. toString is used when the message is null.
            serverWorker.fireServerExceptionOccurred(ex);

            // notify partner
            final String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            Trace.fireTrace(2, "[JCoRFC] DispatchRequest caught an exception: " + message, ex);
            Trc.criticalTrace("Exception thrown in JCoServer", ex);

            // abort the call (also prevents a request result from being sent)
            abort(serverWorker, message);
            return RfcRc.RFC_EXCEPTION;

        } catch (final Error e) {
            // Errors get the same abort, but they go to the error listeners and return RFC_FAILURE
            // instead of RFC_EXCEPTION.
            serverWorker.fireServerErrorOccurred(e);

            final String message = e.getMessage() == null ? e.toString() : e.getMessage();
            Trace.fireTraceCritical("[JCoRFC] DispatchRequest caught an error: " + message, e);
            Trc.criticalTrace("Error thrown in JCoServer", e);

            // abort the request
            abort(serverWorker, message);
            return RfcRc.RFC_FAILURE;
        }

        return rc;
    }

    /**
     * Copies the handle's values into attributes via the superclass, then takes the partner type
     * from htRFC when it is set. createSubHandle links each playback sub-handle to the original
     * handle through htRFC, so during playback the partner type comes from the communication
     * handle.
     */
    private void getAttributesInternal()
            throws JCoException {
        // copy all values from handle into this instance
        getAttributesAbstractConnection();

        // take over the partner type of the communication handle
        if (rfcHandle.htRFC != null) {
            final char partnerTypeOnCommunicationHandle = rfcHandle.htRFC.partner_type;

            rfcHandle.partner_type = partnerTypeOnCommunicationHandle;
            attributes.partner_type = partnerTypeOnCommunicationHandle;
        }

    }

    /**
     * Checks authorization by a system id.
     *
     * @param serverWorker
     *            the server worker
     */
    private void checkAuthorizationBySystemID(
            final AbstractServerWorker serverWorker) throws JCoException {
        // The server decides from the partner's system id. A null id is still passed to
        // isAuthorized, and if it is refused, the message says access is denied for non-ABAP
        // systems. Code 183 is thrown, and listen does not catch it.
        final String sysID = rfcHandle.sysid;
        final boolean auth = serverWorker.server.isAuthorized(sysID);
        if (auth == false) {
            // authorization failed
            final JCoException jex = new JCoException(
                    183, "JCO_ERROR_SERVER_ACCESS_DENIED",
                    sysID == null ? "Access denied for non-ABAP systems"
                            : "Access denied for SAP system \"" + sysID + '"');
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex.getMessage());
            throw jex;
        }
    }

    /**
     * Checks authorization by SNC partner.
     *
     * @param serverWorker
     *            the server worker
     */
    private void checkAuthorizationBySNC(
            final AbstractServerWorker serverWorker) throws JCoException {
        // Authorization is decided from the SNC partner's ACL key bytes; the readable partner name
        // only goes into the error text.
        final byte[] sncName = rfcHandle.RfcSncPartnerAclKey();
        final boolean authorizedByClient = serverWorker.server
                .isAuthorized(sncName);
        if (authorizedByClient == false) {
            // access denied
            final JCoException jex = new JCoException(
                    183, "JCO_ERROR_SERVER_ACCESS_DENIED",
                    "Access denied for SNC partner \""
                            + rfcHandle.RfcSncPartnerName() + '"');
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex.getMessage());
            throw jex;
        }
    }

    /**
     * Resets first so nothing from the previous caller survives. The SSO ticket is always copied.
     * Under SNC, mode value 0 is set with the ACL key and name; otherwise mode value 1 with nulls.
     */
    private void updateAuthorizationData(final boolean sncMode) {
        authorizationData.reset();
        authorizationData.setSSOTicket(attributes.getSSOTicket());
        if (sncMode)
            authorizationData.setAuthorizationData(
                0,
                rfcHandle.RfcSncPartnerAclKey(),
                rfcHandle.RfcSncPartnerName());

        else
            authorizationData.setAuthorizationData(
                    1, null, null);
    }

    /**
     * Collects up to four entries in a fixed order: SSO ticket, SNC partner, X.509 certificate,
     * then user and password. Reading consumes data on the handle: the certificate flag and the
     * password are cleared once taken. With an SSO ticket plus a password and a partner type other
     * than '3', the result has two entries, and the user is emptied in attributes and handle after
     * the password entry was built with it.
     */
    private ServerAuthenticationDataInternal[] createAuthenticationData(
            final boolean sncMode) throws JCoException {
        final ArrayList<ServerAuthenticationData> data = new ArrayList<ServerAuthenticationData>(
                4);
        final String ssoTicket = attributes.getSSOTicket();
        if (ssoTicket != null) {
            final ServerAuthenticationData ssoData = new ServerAuthenticationData(
            		JCoServerAuthenticationData.AuthenticationMode.SSO);
            ssoData.setSSOTicket(ssoTicket);

            data.add(ssoData);
        }

        if (sncMode) {
            final ServerAuthenticationData sncData = new ServerAuthenticationData(
            		JCoServerAuthenticationData.AuthenticationMode.SNC);
            sncData.setSNCData(
                    rfcHandle.RfcSncPartnerAclKey(),
                    rfcHandle.RfcSncPartnerName());
            data.add(sncData);
        }

        // check if x509 certificate authentication is enabled
        if (rfcHandle.isX509CertificateLogonActive()) {
            // get certificate from hdl
            final String x509Cert = rfcHandle.getX509Certificate();
            // An active certificate logon without a certificate is a protocol error with code 107,
            // thrown before anything is cleared.
            if (x509Cert == null) {
                throw new JCoException(107, "JCO_ERROR_PROTOCOL",
                        "Server authentication: No client X.509 certificate present, even if it is active through RFC container");
            }
            // cert. was fetched, clear the flag in hdl
            rfcHandle.clearX509CertificateLogonActive();


            final ServerAuthenticationData x509CertData = new ServerAuthenticationData(
            		JCoServerAuthenticationData.AuthenticationMode.X509);
            x509CertData.setX509Certificate(x509Cert);
            data.add(x509CertData);
        }

        final byte[] scrambledPassword = rfcHandle.getPassword();

        if (scrambledPassword != null) {
            // Unscrambling is called with the negation of the handle's isLittleEndian flag. A null
            // result means a wrong length and throws code 107.
            final byte[] unscrambledPassword = RfcUtilities.ab_unScramblePwd(
                    scrambledPassword, !rfcHandle.isLittleEndian);

            if (unscrambledPassword == null) {
                throw new JCoException(107, "JCO_ERROR_PROTOCOL",
                        "Server authentication: given password length is wrong");
            }
            // The characters are decoded with the handle's password charset. The plain bytes are
            // then zero-filled and the handle's password is cleared.
            final char[] password = RfcImp.convertToCharArray(rfcHandle
                    .getPWCharset(), unscrambledPassword, 0,
                    unscrambledPassword.length);

            // erase the unscrambled buffer and the password in the handle
            java.util.Arrays.fill(unscrambledPassword, (byte) 0);
            rfcHandle.clearPassword();

            final ServerAuthenticationData userPasswordData = new ServerAuthenticationData(
            		JCoServerAuthenticationData.AuthenticationMode.USERPWD);
            userPasswordData.setUserAndPassword(attributes.getUser(), password);

            data.add(userPasswordData);

            // With a password, the user is kept when it is the only method or when the partner
            // type is '3'. Without a password, it is kept only for partner type '3'.
            if (rfcHandle.partner_type != '3'
                    && data.size() > 1) {
                // partner type is not '3' and there is more than one way
                // of authentication: clear the user
                attributes.user = "";
                rfcHandle.userid = null;
            }

        } else {
            // no password: clear the user unless the partner type is '3'
            if (rfcHandle.partner_type != '3') {
                attributes.user = "";
                rfcHandle.userid = null;
            }
        }

        final ServerAuthenticationDataInternal[] arr = new ServerAuthenticationDataInternal[data
                .size()];
        return data.toArray(arr);

    }

    /**
     * Checks if a function is a tRFC or bgRFC protocol function. If so, that
     * function is handled and true is returned. Thus a dispatchRequest can be
     * skipped.
     *
     * @param serverWorker
     *            the server worker
     *
     * @return true, if function was a protocol function and was handled.
     *
     * @throws RfcException
     *             the rfc exception
     * @throws JCoException
     */
    protected boolean dispatchProtocolFunction(
            final AbstractServerWorker serverWorker) throws RfcException,
            JCoException {
        // check incoming function
        switch (rfcHandle.functionName) {
        // Matches the exact function name, mapping five names to four handlers. listen has already
        // rejected a null or empty name, which this string switch could not take.
        case "ARFC_DEST_SHIP":
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen before handletRfcRequest("
                        + getConnectionHandle() + '/' + getConversationID() + ')');
            handletRfcRequest(serverWorker);
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen after handletRfcRequest("
                        + getConnectionHandle() + '/' + getConversationID() + ')');

            return true;

        // Both confirm names are answered the same way; handletRfcConfirm uses CALLID, or TID when
        // CALLID is empty.
        case "ARFC_DEST_CONFIRM":
        case "API_CLEAR_TID":
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen before handletRfcConfirm("
                        + getConnectionHandle() + '/' + getConversationID() + ')');
            handletRfcConfirm(serverWorker);
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen after handletRfcConfirm("
                        + getConnectionHandle() + '/' + getConversationID() + ')');

            return true;

        case "BGRFC_DEST_SHIP":
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen before handleBgRfcRequest("
                        + getConnectionHandle() + '/' + getConversationID() + ')');
            handleBgRfcRequest(serverWorker);
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen after handleBgRfcRequest("
                        + getConnectionHandle() + '/' + getConversationID() + ')');

            return true;

        case "BGRFC_DEST_CONFIRM":
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen before handleBgRfcConfirm("
                        + getConnectionHandle() + '/' + getConversationID() + ')');
            handleBgRfcConfirm(serverWorker);
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen after handleBgRfcConfirm("
                        + getConnectionHandle() + '/' + getConversationID() + ')');

            return true;

        case "BGRFC_CHECK_UNIT_STATE_SERVER":
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen before handleBgRfcCheckUnitState("
                        + getConnectionHandle() + '/' + getConversationID() + ')');
            handleBgRfcCheckUnitState(serverWorker);
            if (Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] Listen after handleBgRfcCheckUnitState("
                        + getConnectionHandle() + '/' + getConversationID() + ')');

            return true;

        // Any other name is a normal function for dispatchRequest.
        default:
            return false;
        }
    }

    /**
     * Executes a tRFC transaction.
     *
     * @param act_cntl
     *            the act_cntl
     * @param data
     *            the data
     * @param dwFlag
     *            the dw flag
     * @param state
     *            the state
     * @param server
     *            the server
     *
     * @throws RfcException
     *             the rfc exception
     */
    private void playbackTRfc(final RfcIoOpenCntl act_cntl,
            final ARFCSDATA data, final int dwFlag, final ARFCSSTATE state,
            final AbstractServerWorker server) throws RfcException {

        // dwFlag bit 1 means the STATE table is present and supplies user, TID and queue name. Bit
        // 2 means the application's TID check, commit and rollback callbacks are run.
        // handletRfcRequest passes 3 or 0, and bit 2 without bit 1 is rejected here.
        String arfcUser, arfcTid, arfcReserv, arfcQueueName = null;
        boolean bOK = true;

        // check descriptor
        if ((dwFlag & 1) != 0) {
            // With bit 1 set, the STATE table must be active; otherwise the call fails with a
            // system-failure RfcException on the original handle.
            if (!state.isActive())
                throw new RfcException(RfcRc.RFC_FAILURE, "With/Without state",
                        RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);

            final DefaultTable table = state.getTable();
            table.firstRow();
            // The user is column 11 of the first row, the TID is columns 0 to 3 concatenated, and
            // the reserve text is column 16.
            arfcUser = table.decodeCHAR(11);

            arfcTid = new StringBuilder(24)
                        .append(table.decodeCHAR(0))
                        .append(table.decodeCHAR(1))
                        .append(table.decodeCHAR(2))
                        .append(table.decodeCHAR(3)).toString();

            arfcReserv = table.decodeCHAR(16);
            // extract an optional QRFC queue name
            final int len = arfcReserv.length();
            // With more than 68 characters, the queue name is characters 45 to 68, right-trimmed,
            // and null when blank. With 46 to 68 characters, it is everything from index 45 on,
            // untrimmed; with 45 or fewer it stays null. A 50-character text yields the 5
            // characters at 45 to 49.
            if (len > 68) {
                arfcQueueName = StringUtil
                        .rightTrim(arfcReserv.substring(45, 69));
                if (arfcQueueName.length() == 0)
                    arfcQueueName = null;
            } else if (len > 45) {
                arfcQueueName = arfcReserv.substring(45);
            }


        } else {
            // Without STATE, the handle's user and a constant TID are used. Because no real TID
            // exists, the check-TID bit is refused.
            arfcUser = act_cntl.userid;

            if ((dwFlag & 2) != 0)
                throw new RfcException(RfcRc.RFC_FAILURE, "No State+NoTID+CheckTID",
                        RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);

            arfcTid = "000000000000000000000000";
        }

        // nothing to execute
        if (!data.isActive())
            return;

        // An inactive DATA table ends playback silently before any context is set, while an active
        // but empty one fails with "Empty LUW".
        if (data.getNumRows() == 0)
            throw new RfcException(RfcRc.RFC_FAILURE, "Empty LUW",
                    RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);

        // The worker's state and context announce a background task with this TID and queue name.
        // The finally restores the synchronous context and clears the bit, even when playback
        // fails.
        try {
            // callback context info
            server.setState((byte) (this.state | STATE_BACKGROUND_TASK));
            server.ctx.callType = JCoServerCallType.BACKGROUND_TASK;
            server.ctx.tid = arfcTid;
            server.ctx.queueName = arfcQueueName;

            // ask user to check TID
            if ((dwFlag & 2) != 0) {
                try {
                    if (Trace.isOn(16))
                        Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onCheckTID("
                                + getConnectionHandle() + ", "
                                + arfcTid + ')');

                    // A false answer skips the whole unit, so nothing is executed, committed or
                    // rolled back, yet handletRfcRequest still sends the response. An exception
                    // from the check becomes a system failure without rollback, since it is thrown
                    // outside the try that calls onRollback.
                    bOK = server.onCheckTID(arfcTid);

                    if (Trace.isOn(16))
                        Trace.fireTrace(16, "[JCoRFC] playbackTRfc after onCheckTID("
                                + getConnectionHandle() + ", "
                                + arfcTid + ")=" + bOK);

                } catch (final Exception ex) {
                    final String message = ex.getMessage() == null ? ex.toString()
                            : ex.getMessage();
                    if (Trace.isOn(16))
                        Trace.fireTrace(16, "[JCoRFC] playbackTRfc onCheckTID("
                                + getConnectionHandle() + ", "
                                + arfcTid + ") failed with" + ex.toString());

                    throw new RfcException(RfcRc.RFC_FAILURE,
                            "check TID fault: " + message,
                            RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);

                }
            } else
                bOK = true;

            if (bOK) {
                // now local unmarshalling begins => use local rfcHandle
                try {
                    // The recorded DATA table is wrapped for playback, and its parameters are
                    // checked before a sub-handle is opened on it.
                    final RfcPlaybackInfo info = new RfcPlaybackInfo();

                    info.itab_h = data;

                    // check parameters
                    info.checkParameters();

                    // rfcHandle is switched to the sub-handle because dispatchRequest and
                    // getAttributesInternal read that field, so recorded calls are served as if
                    // the partner sent them. A non-empty user from the STATE row overrides the
                    // sub-handle's user.
                    final RfcIoOpenCntl origCntl = rfcHandle;
                    final RfcIoOpenCntl tRfcHandle = createSubHandle(rfcHandle, info);
                    rfcHandle = tRfcHandle; // switch to type specific sub rfcHandle

                    if (arfcUser != null && arfcUser.length() > 0)
                        tRfcHandle.userid = arfcUser; // user changed: overwrite
                    else
                        tRfcHandle.userid = act_cntl.userid;

                    try {
                        // The finally closes and releases the sub-handle before restoring the
                        // field to the original handle, on success and on failure.
                        executePlayback(tRfcHandle, server); // executes all calls of the LUW

                    } catch (final RfcException re) {
                        if (origCntl.trace)
                            Trc.ab_rfctrc(new StringBuilder(100)
                                        .append("TRFC Error> playback [")
                                        .append(origCntl.hrfc)
                                        .append("] exited with: ")
                                        .append(re.toString()).append(JCoRuntime.CRLF)
                                        .append(">>>>Abort.").append(JCoRuntime.CRLF).toString());

                        throw re;

                    } finally {
                        // detach it
                        rfcHandle.RfcClose();
                        releaseHandle();

                        // switch back to original rfcHandle
                        rfcHandle = origCntl;
                    }

                    // LUW success: tell the user
                    if ((dwFlag & 2) != 0) { // tell user in this case only
                        try {
                            if (Trace.isOn(16))
                                Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onCommit("
                                        + getConnectionHandle() + ", "
                                        + arfcTid + ')');

                            // A commit failure is thrown as an RfcException inside the try whose
                            // catch runs onRollback, so a failed commit still triggers the
                            // rollback callback.
                            server.onCommit(arfcTid);
                            if (Trace.isOn(16))
                                Trace.fireTrace(16, "[JCoRFC] playbackTRfc after onCommit("
                                        + getConnectionHandle() + ", "
                                        + arfcTid
                                        + ')');

                        } catch (final Throwable th) {
                            if (act_cntl.trace)
                                Trc.ab_rfctrc(new StringBuilder(87)
                                        .append("TRFC Error> server.onCommit(")
                                        .append(arfcTid)
                                        .append(") failed with application exception")
                                        .toString(), th);

                            if (Trace.isOn(16))
                                Trace.fireTrace(16, "[JCoRFC] playbackTRfc onCommit("
                                        + getConnectionHandle() + ", " + arfcTid
                                        + ") failed with" + th);

                            final String message = th.getMessage() == null ? th.toString()
                                    : th.getMessage();

                            throw new RfcException(RfcRc.RFC_FAILURE,
                                    "Commit fault: " + message,
                                    RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
                        }
                    }

                } catch (final RfcException re) {
                    // Rollback is skipped only when the connection was closed. If the rollback
                    // callback throws, its Rollback fault replaces the original exception.
                    if (re.getRc() != RfcRc.RFC_CLOSED) {
                        try {
                            // LUW failed: tell the user
                                if (Trace.isOn(16))
                                    Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onRollback("
                                            + getConnectionHandle() + ", "
                                            + arfcTid + ')');

                                server.onRollback(arfcTid);
                                if (Trace.isOn(16))
                                    Trace.fireTrace(16, "[JCoRFC] playbackTRfc calling onRollback("
                                            + getConnectionHandle() + ", "
                                            + arfcTid + ')');

                        } catch (final Exception ex) {
                            if (act_cntl != null && act_cntl.trace)
                                Trc.ab_rfctrc(new StringBuilder(89)
                                            .append("TRFC Error> server.onRollback(")
                                            .append(arfcTid)
                                            .append(") failed with application exception")
                                            .toString(), ex);

                            if (Trace.isOn(16))
                                Trace.fireTrace(16, "[JCoRFC] playbackTRfc onRollback("
                                        + getConnectionHandle() + ", "
                                        + arfcTid + ") failed with" + ex);

                            final String message = ex.getMessage() == null ? "no message"
                                    : ex.getMessage();

                            throw new RfcException(RfcRc.RFC_FAILURE,
                                    "Rollback fault: " + message,
                                    RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl != null ? act_cntl.hrfc : 0, true);
                        }
                    }
                    throw re;
                }

            }

        } finally {
            // always clear relevant background task context info
            server.ctx.callType = JCoServerCallType.SYNCHRONOUS;
            server.ctx.tid = null;
            server.ctx.queueName = null;

            // The worker's new state is computed from this connection's state, with only the
            // background-task bit cleared.
            server.setState((byte) (this.state & ~STATE_BACKGROUND_TASK));
        }

    }

    /**
     * Dispatches the calls recorded on the given handle until it is closed.
     *
     * @param act_cntl
     *            the act_cntl
     * @param serverWorker
     *            the server
     *
     * @throws RfcException
     *             the rfc exception
     */
    private void executePlayback(final RfcIoOpenCntl act_cntl,
            final AbstractServerWorker serverWorker) throws RfcException {

        // Reads recorded function names from the sub-handle until RFC_CLOSED marks the normal end;
        // other codes are traced and rethrown, and a null name is skipped. Each call re-reads
        // attributes and goes through the same dispatchRequest as a live call. Any throwable,
        // including DispatchException, becomes an RFC_FAILURE that stops the loop, and the caller
        // then rolls back.
        for (;;) {
            String funcName = null;
            try {
                funcName = RfcGetName.ab_RfcDispatchLoc(act_cntl);

            } catch (final RfcException re) {
                // stop at the end of the recorded calls
                if (re.getRc() == RfcRc.RFC_CLOSED)
                    break;

                if (act_cntl.trace)
                    Trc.ab_rfctrc(new StringBuilder(66)
                            .append("TRFC> RfcGetName.ab_RfcDispatchLoc[")
                            .append(act_cntl.hrfc)
                            .append("] ex.getRC returned ")
                            .append(re.getRc()).append(JCoRuntime.CRLF).toString());

                throw re;
            }

            if (funcName == null)
                continue;

            if (act_cntl.trace)
                Trc.ab_rfctrc(new StringBuilder(35 + funcName.length())
                        .append("TRFC> Call [")
                        .append(act_cntl.hrfc)
                        .append("] dispatched to: ")
                        .append(funcName).append(JCoRuntime.CRLF).toString());

            try {
                // re-read the connection attributes
                getAttributesInternal();
                dispatchRequest(serverWorker, funcName);

            } catch (final Throwable th) {
                final String message = th.getMessage() == null ? th.toString()
                        : th.getMessage();

                throw new RfcException(RfcRc.RFC_FAILURE, message,
                        RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,
                        getConnectionHandle(), false, th);
            }
        }
    }

    /**
     * Processes an incoming tRFC request.
     *
     * @param serverWorker
     *            the server
     *
     * @throws RfcException
     *             the rfc exception
     */
    private void handletRfcRequest(final AbstractServerWorker serverWorker)
            throws RfcException {
        // Reads DATA and STATE in one RfcGetData. An active STATE table sets both flag bits (1+2 =
        // 3), otherwise the flags stay 0. The tables are played back, and the same table objects
        // are sent back with RfcSendData. An RfcException from playback propagates before any
        // response is sent.
        int dwFlag = 0;
        final TableParameter[] tables = new TableParameter[2];
        final ARFCSDATA data = new ARFCSDATA(rfcHandle, "DATA");
        final ARFCSSTATE state = new ARFCSSTATE(rfcHandle, "STATE");
        tables[0] = data;
        tables[1] = state;

        rfcHandle.RfcGetData(null, null, null, tables, serverWorker);
        rfcHandle.ab_rfccount(1);

        // check optional state parameter
        if (state.isActive())
            dwFlag = 1 + 2;

        playbackTRfc(rfcHandle, data, dwFlag, state, serverWorker);

        // return control to SAP R/3
        rfcHandle.RfcSendData(null, null, tables);
    }

    /**
     * Answers a tRFC confirmation request.
     *
     * @param serverWorker
     *            the server
     */
    private void handletRfcConfirm(final AbstractServerWorker serverWorker) {
        // Reads CALLID and TID and passes the CALLID text to onConfirmTID, or the TID text when
        // CALLID has length 0, then sends an empty response. Runtime exceptions and errors from
        // the application are rethrown and skip the response. Other throwables are only traced,
        // and the confirmation is still answered. RfcExceptions from reading or sending are
        // traced, not thrown.
        final IRfcParameter[] parameters = new IRfcParameter[2];
        final ARFCTIDStructure callid = new ARFCTIDStructure(rfcHandle,
                "CALLID");
        final ARFCTIDStructure tid = new ARFCTIDStructure(rfcHandle,
                "TID");
        parameters[0] = callid;
        parameters[1] = tid;

        try {
            // get provided TIDs from R/3
            rfcHandle.RfcGetData(parameters, null, null, null, serverWorker);

            // tell the user
            try {
                if (Trace.isOn(16))
                    Trace.fireTrace(
                            16,
                            "[JCoRFC] handletRfcConfirm calling onConfirm("
                                    + getConnectionHandle() + ", "
                                    + (callid.getLength() == 0 ? tid.toString()
                                            : callid.toString()) + ')');
                serverWorker.onConfirmTID(callid.getLength() == 0 ? tid
                        .toString() : callid.toString());

                if (Trace.isOn(16))
                    Trace.fireTrace(
                            16,
                            "[JCoRFC] handletRfcConfirm after onConfirm("
                                    + getConnectionHandle() + ", "
                                    + (callid.getLength() == 0 ? tid.toString()
                                            : callid.toString()) + ')');

            } catch (final Throwable th) {
                Trace.fireTraceCritical(
                        "[JCoRFC] onConfirm failed:", th);

                if (Trace.isOn(16))
                    Trace.fireTrace(
                            16,
                            "[JCoRFC] handletRfcConfirm onConfirm("
                                    + getConnectionHandle() + ", "
                                    + (callid.getLength() == 0 ? tid.toString()
                                            : callid.toString())
                                    + ") failed with " + th);

                if (th instanceof RuntimeException)
                    throw (RuntimeException) th;

                if (th instanceof Error)
                    throw (Error) th;
            }

            // return control to SAP R/3
            rfcHandle.ab_rfccount(0);
            rfcHandle.RfcSendData(null, null, null);
        } catch (final RfcException re) {
            Trace.fireTraceCritical(
                    "[JCoRFC] onConfirm failed: " + re.toString());
        }

    }

    /**
     * Processes an incoming bgRFC request.
     *
     * @param serverWorker
     *            the server
     *
     * @throws RfcException
     *             the rfc exception
     */
    private void handleBgRfcRequest(final AbstractServerWorker serverWorker)
            throws RfcException {

        // The order is: mark the worker as running a background unit, let RfcDispatchUnit read the
        // unit without executing it, fill the bgRFC context, and ask checkUnitID. Then each
        // function is replayed on its own sub-handle, the unit is committed, and RfcFinishDispatch
        // finishes it. The finally resets call type, unit identifier, attributes and the state
        // bit.
        boolean executeUnit = false;
        // The worker's new state is this connection's state with the unit bit added, so 8 becomes
        // 8|32 = 40.
        serverWorker.setState((byte) (state | STATE_BACKGROUND_UNIT));
        try {
            // call RfcDispatchUnit to process the unit (does not execute functions!)
            final RfcIoOpenCntl origHandle = rfcHandle;
            final BgRfcUnit unit = rfcHandle.RfcDispatchUnit(serverWorker);

            final RfcAcceptInfo info = new BgRfcRecorderInfo();

            // callback context info
            serverWorker.ctx.callType = JCoServerCallType.BACKGROUND_UNIT;
            serverWorker.ctx.bgRfcCallCtx.unitAttributes = unit.getAttributes();
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(
                unit.getUnitId(), unit.getUnitType());
            serverWorker.ctx.bgRfcCallCtx.queueNames = unit.getQueueNames();

            // run checkUnitID callback
            try {
                // A false answer skips execution, commit and RfcFinishDispatch. An exception
                // becomes an RFC_FAILURE without rollback, because the rollback catch only covers
                // the execution block.
                executeUnit = serverWorker.unitIDHandler.checkUnitID(
                    serverWorker.ctx,
                    serverWorker.ctx.bgRfcCallCtx.unitIdentifier);

            } catch (final Exception e) {
                if (Trace.isOn(2, true))
                    Trace.fireTrace(2,
                        "Exception in onCheckUnitID: " + e.toString(), e);

                final String message = e.getMessage() == null ? e.toString()
                        : e.getMessage();

                throw new RfcException(RfcRc.RFC_FAILURE,
                    "onCheckUnitID fault: " + message,
                    RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,
                    origHandle.hrfc, true);
            }

            if (executeUnit) {
                try {
                    final RfcIoOpenCntl origCntl = rfcHandle;

                    // A fresh sub-handle is opened for every function, loaded with that function's
                    // data and played back. Each one is closed, released and replaced by the
                    // original handle before the next opens.
                    for (int i = 0; i < unit.getFunctionCount(); ++i) {
                        try {
                            final RfcIoOpenCntl bgRfcHandle =
                                createSubHandle(rfcHandle, info);
                            rfcHandle = bgRfcHandle; // switch

                            // load the data of the i-th function into the sub handle
                            unit.setCurrentFunctionData(i, bgRfcHandle);

                            executePlayback(bgRfcHandle, serverWorker);

                        } catch (final RfcException re) {
                            if (origCntl.trace)
                                Trc.ab_rfctrc(new StringBuilder(100)
                                    .append("BGRFC Error> playback [")
                                    .append(origCntl.hrfc)
                                    .append("] exited with: ")
                                    .append(re.toString()).append(JCoRuntime.CRLF)
                                    .append(">>>>Abort.").append(JCoRuntime.CRLF)
                                    .toString());

                            throw re;

                        } finally {
                            // detach it
                            rfcHandle.RfcClose();
                            releaseHandle();

                            // switch back to original rfcHandle
                            rfcHandle = origCntl;
                        }
                    }

                    // BGRFC success: tell the user
                    try {
                        if (Trace.isOn(16))
                            Trace.fireTrace(16,
                                "[JCoRFC] playbackBgRfc calling onCommit("
                                + getConnectionHandle() + ", "
                                + Arrays.toString(unit.getUnitId()) + ')');

                        // Commit runs once, after all functions succeeded. Its failure is rethrown
                        // as an RfcException into the catch below, which then calls rollback.
                        serverWorker.unitIDHandler.commit(
                            serverWorker.ctx, 
                            serverWorker.ctx.bgRfcCallCtx.unitIdentifier);

                    } catch (final Throwable th) {
                        if (origHandle.trace)
                            Trc.ab_rfctrc(new StringBuilder(87)
                                .append("BGRFC Error> server.onCommit(")
                                .append(Arrays.toString(unit.getUnitId()))
                                .append(") failed.")
                                .append(th.toString()).toString(), th);

                        final String message = th.getMessage() == null
                            ? th.toString() : th.getMessage();

                        throw new RfcException(RfcRc.RFC_FAILURE,
                            "Commit fault: " + message,
                            RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,
                            origHandle.hrfc, true);
                    }

                } catch (final RfcException rex) {
                    // Unlike the tRFC path, a failing rollback is only traced, and the original
                    // exception is rethrown.
                    if (rex.getRc() != RfcRc.RFC_CLOSED) {
                        // unit failed: tell the user
                        try {
                            if (Trace.isOn(16))
                                Trace.fireTrace(16,
                                    "[JCoRFC] playbackTRfc calling onRollback("
                                    + getConnectionHandle() + ", "
                                    + Arrays.toString(unit.getUnitId()) + ')');

                            serverWorker.unitIDHandler.rollback(
                                serverWorker.ctx, 
                                serverWorker.ctx.bgRfcCallCtx.unitIdentifier);

                        } catch (final Exception e) {
                            if (origHandle.trace)
                                Trc.ab_rfctrc(new StringBuilder(89)
                                    .append("BGRFC Error> server.onRollback(")
                                    .append(Arrays.toString(unit.getUnitId()))
                                    .append(") failed.")
                                    .append(e.toString()).toString(), e);
                        }
                    }
                    throw rex;
                }

                // Only a unit that was checked, executed and committed reaches RfcFinishDispatch.
                rfcHandle.ab_rfccount(1);
                rfcHandle.RfcFinishDispatch(unit);
            }
        } finally {
            // clear context
            serverWorker.ctx.callType = JCoServerCallType.SYNCHRONOUS;
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
            serverWorker.ctx.bgRfcCallCtx.unitAttributes = null;

            serverWorker.setState((byte) (state & ~STATE_BACKGROUND_UNIT));
        }
    } 

    /**
     * Handles a bgRFC confirmation request.
     *
     * @param serverWorker
     *            the server
     */
    private void handleBgRfcConfirm(final AbstractServerWorker serverWorker) {
        // get params from skeleton function
        final Converter conv = new Converter(rfcHandle);
        // Reads UNIT_ID and UNIT_KIND through parameters built over a fresh confirm template, puts
        // them into the context, calls confirmUnitID and sends an empty response. As in the tRFC
        // confirm, application runtime exceptions and errors are rethrown and RfcExceptions are
        // only traced. The finally clears the identifier in every case.
        final JCoFunction bgRfcDestShip =
            StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
        final DefaultParameterList importParams = (DefaultParameterList) bgRfcDestShip.getImportParameterList();
        // One Parameter per import field binds the template's list to the handle through the
        // converter; after RfcGetData, the values are read back from importParams by name.
        final IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
        for (int i = 0; i < imports.length; ++i) {
            imports[i] = new Parameter(importParams, i, conv);
        }
        try {
            // get provided id from R/3
            rfcHandle.RfcGetData(imports, null, null, null, serverWorker);

            // extract received id
            final byte[] unitIDBytes = 
                importParams.getByteArray("UNIT_ID");
            final int unitKind = importParams.getInt("UNIT_KIND");

            if (Trace.isOn(16))
                Trace.fireTrace(16,
                    "[JCoRFC] handleBgRfcConfirm calling confirmID("
                    + getConnectionHandle() + ", "
                    + Codecs.Hex.encode(unitIDBytes) + ')');

            // update context
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes,
                BgRfcUnit.convertUnitType(unitKind));

            // tell the user
            try {
                serverWorker.unitIDHandler.confirmUnitID(
                    serverWorker.ctx,
                    serverWorker.ctx.bgRfcCallCtx.unitIdentifier);

            } catch (final Throwable th) {
                Trace.fireTraceCritical(
                    "[JCoRFC] The unit ID handler throws exception "
                    + "from confirmUnitID: " + th.toString(), th);

                if (th instanceof RuntimeException)
                    throw (RuntimeException) th;

                if (th instanceof Error)
                    throw (Error) th;
            }

            // return control to SAP R/3: send empty response
            rfcHandle.ab_rfccount(0);
            rfcHandle.RfcSendData(null, null, null);

        } catch (final RfcException re) {
            Trace.fireTraceCritical(
                "[JCoRFC] onConfirm failed: " + re.toString());
        } finally {
            // clear context
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
        }
    }

    /**
     * Handles a bgRFC check function unit state request.
     *
     * @param serverWorker
     *            the server
     *
     * @throws RfcException
     *             the rfc exception
     */
    private void handleBgRfcCheckUnitState(
            final AbstractServerWorker serverWorker)
            throws RfcException {
        // get params from skeleton function
        final Converter conv = new Converter(rfcHandle);
        // Reads the unit the same way as the confirm handler, but the template also supplies
        // export parameters. The handler's unit state is converted to a numeric code, written to
        // STATE and sent back. Unlike the confirm handler, an RfcException is rethrown after
        // tracing.
        final JCoFunction fn =
            StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();

        final DefaultParameterList importParams = (DefaultParameterList) fn.getImportParameterList();
        final IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
        for (int i = 0; i < imports.length; ++i) {
            imports[i] = new Parameter(importParams, i, conv);
        }

        final DefaultParameterList exportParams = (DefaultParameterList) fn.getExportParameterList();
        final IRfcParameter[] exports = new IRfcParameter[exportParams.getFieldCount()];
        for (int i = 0; i < exports.length; ++i) {
            exports[i] = new Parameter(exportParams, i, conv);
        }

        try {
            // get provided id from R/3
            rfcHandle.RfcGetData(imports, null, null, null, serverWorker);

            // extract received id
            final byte[] unitIDBytes = 
                importParams.getByteArray("UNIT_ID");
            final int unitKind = importParams.getInt("UNIT_KIND");

            if (Trace.isOn(16))
                Trace.fireTrace(16,
                    "[JCoRFC] handleBgRfcConfirm calling getFunctionUnitState("
                    + getConnectionHandle() + ", "
                    + Codecs.Hex.encode(unitIDBytes) + ')');

            // update context
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes,
                BgRfcUnit.convertUnitType(unitKind));

            // tell the user
            JCoFunctionUnitState state = null;
            // A checked exception from the handler is only traced, and state is then still null
            // when it reaches convertState.
            try {
                state = serverWorker.unitIDHandler.getFunctionUnitState(
                    serverWorker.ctx,
                    serverWorker.ctx.bgRfcCallCtx.unitIdentifier);

            } catch (final Throwable th) {
                Trace.fireTraceCritical(
                    "[JCoRFC] The unit ID handler throws exception "
                    + "from getFunctionUnitState: " + th.toString(), th);

                if (th instanceof RuntimeException)
                    throw (RuntimeException) th;

                if (th instanceof Error)
                    throw (Error) th;
            }

            // convert the state
            final int ababState = BgRfcUnit.convertState(state);
            exportParams.setValue("STATE", ababState);

            // return control to SAP R/3: send back result
            rfcHandle.ab_rfccount(0);
            // The exports array was bound to exportParams beforehand, so the STATE value set just
            // above is what gets sent.
            rfcHandle.RfcSendData(exports, null, null);

        } catch (final RfcException re) {
            Trace.fireTraceCritical(
                "[JCoRFC] getFunctionUnitState failed: " + re.toString());

            throw re;

        } finally {
            // clear context
            serverWorker.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
        }
    }

    /** Creates a new playback handle according to info. */
    private RfcIoOpenCntl createSubHandle(final RfcIoOpenCntl orgCntl, final RfcAcceptInfo info)
            throws RfcException {
        // Opens a new handle from the accept info with no connection argument; a null result fails
        // with an internal-error RfcException on the original handle. The copies below give the
        // sub-handle the original's destination, client, language, code pages, number formats,
        // release and type attributes, user, SSO data and serialization settings, so recorded data
        // is decoded and dispatched as on the original.
        final RfcIoOpenCntl rfcHandle = RfcIoControl.ab_rfcaccept(info, null);
        if (rfcHandle == null) {
            if (orgCntl.trace)
                Trc.ab_rfctrc("Error> Could not open playback handle" + JCoRuntime.CRLF);

            throw new RfcException(RfcRc.RFC_FAILURE,
                    "Error> ab_rfcaccept failed" + JCoRuntime.CRLF,
                    RfcErrorGroup.RFC_ERROR_INTERNAL, orgCntl.hrfc, true);
        }

        // Marked stateful. The htRFC link set below points back to the original handle, which
        // getAttributesInternal reads for the partner type.
        rfcHandle.setStateful(true);

        // take over destination and client number
        rfcHandle.destination = orgCntl.destination;
        orgCntl.copyRawCPICConversationID(rfcHandle);
        rfcHandle.mandt = orgCntl.mandt;

        // language, codepages and number formats of the original connection
        rfcHandle.lang = orgCntl.lang;
        rfcHandle.setCodepage(orgCntl.getCodepage());
        rfcHandle.intformat = orgCntl.intformat;
        rfcHandle.isLittleEndian = orgCntl.isLittleEndian;
        rfcHandle.setCommunicationCodepage(orgCntl.getCommunicationCodepage());
        rfcHandle.pcs = orgCntl.pcs;
        rfcHandle.real_pcs = orgCntl.real_pcs;

        // trace the sub handle if the original one is traced
        rfcHandle.trace = orgCntl.trace;

        // link to the original communication handle
        rfcHandle.htRFC = orgCntl;

        rfcHandle.th_client_id = orgCntl.th_client_id;

        // copy release and type attributes
        rfcHandle.kernel_rel = orgCntl.kernel_rel;
        rfcHandle.partner_rel = orgCntl.partner_rel;

        rfcHandle.partner_type = orgCntl.partner_type;
        rfcHandle.own_type = orgCntl.own_type;
        rfcHandle.own_rel = orgCntl.own_rel;
        rfcHandle.rfc_role = orgCntl.rfc_role;
        rfcHandle.target = orgCntl.target;

        rfcHandle.hostname = orgCntl.hostname;
        rfcHandle.inetAddress = orgCntl.inetAddress;
        rfcHandle.mysapsso2 = orgCntl.mysapsso2;
        rfcHandle.userid = orgCntl.userid;

        rfcHandle.version = orgCntl.version;

        rfcHandle.serializationFormatRead = orgCntl.serializationFormatRead;
        rfcHandle.serializationFormatWrite = orgCntl.serializationFormatWrite;
        rfcHandle.serializationFormatFix = orgCntl.serializationFormatFix;

        return rfcHandle;
    }

    /**
     * Dispatches a request: receives the parameters, calls the server
     * worker and sends the results back.
     *
     * @param serverWorker
     *            the server
     * @param functionName
     *            The function name
     *
     * @throws RfcException
     * @throws Exception
     * @throws DispatchException
     */
    private void dispatchRequest(final AbstractServerWorker serverWorker, final String functionName)
            throws RfcException, Exception, DispatchException {
        // Serves one request in separately timed phases: authorize and look up the function, build
        // RFC arrays from its lists, receive data with RfcGetData, run the application through the
        // worker, and send exports, changings and tables with RfcSendData. Application exceptions
        // are answered on the partner here and signalled upward with DispatchException. During
        // tRFC or bgRFC playback they become an RfcException, so the unit rolls back.
        long tstart = 0, tmarshall = 0, tunmarshall = 0, tmiddleware = 0;
        long temp = 0; // used to reduce the number of calls to System.currentTimeMillis
        long trequest = 0;
        long receivedBytes = 0; // traffic control, received
        long sentBytes = 0; // traffic control, sent

        JCoFunction function = null;

        long ttotal = System.currentTimeMillis();

        try {
            if (Trace.isOn(16))
                Trace.fireTrace(16,
                        "[JCoRFC] Dispatching request for "
                                + getConnectionHandle() + ": " + functionName);

            // check user authorization for the function
            boolean authorized = serverWorker.checkAuthorization(functionName, authorizationData);
            // Authorization uses the data refreshed at the last authentication. A refusal is code
            // 120, thrown before any data is received.
            if (!authorized)
                throw new JCoException(
                        120, "JCO_ERROR_EXTENSION", "Not authorized to execute "
                                + functionName);

            try {
                // A lookup failure and a missing function both give code 123; only the lookup
                // failure carries a cause.
                function = serverWorker.getFunction(functionName);

            } catch (final Exception ex) {
                final String message = "'" + functionName + "' could not be queried "
                                        + "from the server repository";

                Trace.fireTraceCritical(
                        "[JCoRFC] " + message + " because of:", ex);
                throw new JCoException(
                        123, "JCO_ERROR_FUNCTION_NOT_FOUND", message,
                        ex);
            }

            // in case the function could not be found
            if (function == null) {

                final String message = "'" + functionName + "' could not be found in the server repository";

                Trace.fireTraceCritical(
                        "[JCoRFC] " + message);

                throw new JCoException(
                        123, "JCO_ERROR_FUNCTION_NOT_FOUND", message);
            }

            // The handle's class-exception mode is copied to the function only when it is not OFF;
            // otherwise the function keeps its own mode.
            if (rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF)
            	function.setAbapClassExceptionMode(rfcHandle.abapClassExceptionMode);

            tstart = System.currentTimeMillis();

            // determine parameter|tables arrays length
            final DefaultParameterList imp = (DefaultParameterList) function
                    .getImportParameterList();
            final DefaultParameterList chn = (DefaultParameterList) function
                    .getChangingParameterList();
            final DefaultParameterList exp = (DefaultParameterList) function
                    .getExportParameterList();
            final DefaultParameterList tab = (DefaultParameterList) function
                    .getTableParameterList();

            IRfcParameter[] imports_rfc = null;
            IRfcParameter[] changings_rfc = null;
            IRfcParameter[] exports_rfc = null;
            TableParameter[] tables_rfc = null;

            // determine parameter arrays length
            if (imp != null) {
                final ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);

                // import parameter exchange table -> rfc
                for (int i = 0; i < imp.metaData.numFields; ++i) {
                    final IRfcParameter param = getParameter(imp, i);

                    if (param != null)
                        imports.add(param);
                }
                if (imports.size() > 0) {
                    imports_rfc = new IRfcParameter[imports.size()];
                    imports_rfc = imports.toArray(imports_rfc);
                }
            }

            // determine parameter arrays length
            if (chn != null) {
                final ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);

                // changing parameter exchange table -> rfc
                for (int i = 0; i < chn.metaData.numFields; ++i) {
                    final IRfcParameter param = getParameter(chn, i);

                    if (param != null)
                        changings.add(param);
                }
                if (changings.size() > 0) {
                    changings_rfc = new IRfcParameter[changings.size()];
                    changings_rfc = changings.toArray(changings_rfc);
                }
            }

            // determine parameter arrays length
            if (exp != null) {
                final ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(
                        exp.metaData.numFields);

                // export parameter exchange
                for (int i = 0; i < exp.metaData.numFields; ++i) {
                    final IRfcParameter param = getParameter(exp, i);
                    if (param != null) {
                        exports.add(param);
                    }
                }
                if (exports.size() > 0) {
                    exports_rfc = new IRfcParameter[exports.size()];
                    exports_rfc = exports.toArray(exports_rfc);
                }
            }

            // determine table array length
            if (tab != null) {
                // Uses the same flag filter as callbacks, but each TableParameter also keeps its
                // field index i, which later maps it back to tab.flags and tab.odata.
                final ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);

                // exchange parameter
				for (int i = 0; i < tab.metaData.numFields; ++i)
                    if ((tab.flags[i] & 8) == 0 &&
                            (tab.flags[i] & 2) == 0) {
                        tables.add(new TableParameter(
                                (DefaultTable) tab.odata[tab.metaData.oindex[i]],
                                tab.metaData.name[i], converter, i));
                    }

                if (tables.size() > 0) {
                    tables_rfc = new TableParameter[tables.size()];
                    tables_rfc = tables.toArray(tables_rfc);
                }
            }

            temp = System.currentTimeMillis();
            tmarshall = temp - tstart;
            tstart = temp;

            if (Trace.isOn(16)) {
                final FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] DispatchRequest before RfcGetData(").append(getConnectionHandle()).append(", ");
                buf.append(functionName).append(", ").append(
                        imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());
            }
            // Fills imports, changings and tables from the request. Afterwards, isActive on the
            // export and table objects shows what the client requested.
            rfcHandle.RfcGetData(imports_rfc, exports_rfc, changings_rfc,
                    tables_rfc, serverWorker);

            if (Trace.isOn(16)) {
                final FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] DispatchRequest after RfcGetData(").append(getConnectionHandle()).append(", ");
                buf.append(functionName).append(", ").append(
                        imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());
            }

            if (changeAttributes) {
                // The SSO ticket is saved before the refresh and restored when the new attributes
                // carry none, so an earlier ticket survives requests that send none.
                final String savedTicket = attributes.sso_ticket;
                getAttributesInternal();

                // keep the previous SSO ticket if none was sent with this request
                if (attributes.sso_ticket == null && savedTicket != null) {
                    attributes.sso_ticket = savedTicket;
                }
            }

            // On a reset-context request with own type 'W', the stored session id is dropped, so
            // setSessionState can accept a new id afterwards.
            if (rfcHandle.resetServerContextRequested()
                    && rfcHandle.own_type == 'W') {
                sessionId = null;
            }

            temp = System.currentTimeMillis();
            tmiddleware = temp - tstart;
            tstart = temp;

            // flag export parameters not requested by the client
            if (exports_rfc != null && clientSupportsIsSupplied()) {
                for (int i = 0; i < exports_rfc.length; ++i) {
                    if (!exports_rfc[i].isActive())
                        exp.flags[exports_rfc[i].getIndex()] |= 3;
                }
            }

            // The tables array is rebuilt. Inactive tables get |= 3 and are dropped; active empty
            // ones get bit 1 and stay; filled ones lose bit 1 and stay. With A inactive, B empty
            // and C holding 5 rows, the result is [B, C]; if none remain, the array is null.
            if (tables_rfc != null) {
                // flag inactive and empty tables, keep the active ones
                final ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
                for (int i = 0; i < tables_rfc.length; ++i) {
                    if (!tables_rfc[i].isActive())
                        tab.flags[tables_rfc[i].getIndex()] |= 3;

                    else if (tables_rfc[i].getNumRows() == 0) {
                        tab.flags[tables_rfc[i].getIndex()] |= 1;
                        tables.add(tables_rfc[i]);

                    } else {
                        tables.add(tables_rfc[i]);
                        tab.flags[tables_rfc[i].getIndex()] &= ~1;
                    }
                }
                if (tables.size() > 0) {
                    tables_rfc = new TableParameter[tables.size()];
                    tables_rfc = tables.toArray(tables_rfc);
                } else {
                    tables_rfc = null;
                }
            }

            // numbers needed for monitors
            if ((throughput != null) || Middleware.isMonitorOn()) {
                // Received bytes are counted from the filtered arrays, so dropped tables do not
                // count.
                receivedBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
            }

            // get passport from client side
            if (Trace.isOn(16))
                Trace.fireTrace(16,
                        "[JCoRFC] DispatchRequest before RfcGetClientId("
                                + getConnectionHandle() + ')');

            // The passport is read for each request and overwrites the field, so beginCall,
            // endCall and callbacks use this request's passport or null.
            passport_bytes = rfcHandle.RfcGetClientId();

            if (Trace.isOn(16))
                Trace.fireTrace(16,
                        "[JCoRFC] DispatchRequest after RfcGetClientId("
                                + getConnectionHandle()
                                + "), received "
                                + (passport_bytes == null ? "no passport"
                                        : ("passport with length " + passport_bytes.length)));

            // dim client perf monitoring
            rfm_name = functionName;
            // rfm_name and start_time feed beginCall and endCall. start_time is the request's
            // overall start, not the start of the application phase.
            start_time = ttotal;

            if ((throughput != null) || Middleware.isMonitorOn()) {
                beginCall();
            }

            if (Trace.isOn(16))
                Trace.fireTrace(16,
                        "[JCoRFC] DispatchRequest before ServerWorker.dispatchRequest("
                                + functionName + ')');

            try {
                serverWorker.dispatchRequest(function);

                // A callback failure that the application caught and swallowed is still rethrown
                // here, so the request is cancelled just as if the exception had escaped.
                if (callbackException != null)
                    throw callbackException;

            } catch (final Exception exc) {
                // a failed callback cancels the request
                if (callbackException != null) {
                    // With a stored callback failure, the request is cancelled without an answer.
                    // The session is closed, the worker forgets the handle, the failure is cleared
                    // so later callbacks are not refused by it, and DispatchException ends the
                    // request.
                    if (Trace.isOn(2))
                        Trace.fireTrace(2,
                                "[JCoRFC] dispatchRequest: due to exception during the callback ("
                                        + (callbackException.getCause() == null 
                                                ? "<null>"
                                                : callbackException.getCause().toString())
                                + ") request is canceled");
                    /* closes the session */
                    serverWorker.sessionClosingInternal("Connection closed due to exception during a callback", true);
                    serverWorker.removeConnectionHandle();

                    callbackException = null;

                    throw new DispatchException();
                }

                String message = exc.getMessage();
                if (message == null || message.length() == 0) {
                    message = exc.toString();
                }

                // During tRFC or bgRFC playback, the partner is not answered per call. The
                // exception becomes an RFC_FAILURE, so executePlayback stops and the unit rolls
                // back.
                if ((serverWorker.getState() & STATE_TRANSACTION) != 0) {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2,
                                "[JCoRFC] dispatchRequest in background transaction caught an application exception: "
                                        + exc.toString());
                    Trc.criticalTrace("Exception thrown by application running in JCoServer", exc);

                    throw new RfcException(RfcRc.RFC_FAILURE, message,
                            RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,
                            getConnectionHandle(), false, exc);
                }

                // ABAP-Exception raised? Raise it on backend!
                if (exc instanceof AbapException) {
                    final AbapException ae = (AbapException) exc;

                    if (Trace.isOn(16))
                        Trace.fireTrace(16,
                                "[JCoRFC] dispatchRequest caught an application ABAP exception: "
                                        + ae.getMessage());

                    try {
                        // The message exception is raised on the partner with its key and message
                        // fields. A failure to raise is only traced, and DispatchException still
                        // ends the request.
                        rfcHandle.RfcRaiseErrorMessage(ae.getKey(),
                                ae.getMessage(), ae.getMessageClass(),
                                ae.getMessageType(), ae.getMessageNumber(),
                                ae.getMessageParameters());

                    } catch (final RfcException re) {
                        // just trace it
                        if (Trace.isOn(2)) {
                            Trace.fireTrace(2,
                                    "[JCoRFC] dispatchRequest: RaiseErrorMessage failed: "
                                            + re);
                        }
                    }

                    throw new DispatchException();

                } else if (exc instanceof AbapClassException) {
                	// ABAP class exception raised? Raise it on backend afterwards. 
                	AbapClassException ace = (AbapClassException) exc;

                    if (Trace.isOn(16))
                        Trace.fireTrace(16,
                                "[JCoRFC] dispatchRequest caught an application ABAP class exception: "
                                        + ace.getMessage());

            		// Class exceptions are raised as such only when the mode is not OFF; for
            		// CX_REMOTE_APPL_ERROR, an empty DESTINATION attribute is first filled with
            		// the handle's destination. Otherwise the call is aborted with the class name
            		// and message, giving "CX_X: text" for class CX_X and message text.
            		if (rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
            			try {
            				// fill in the destination if it has not yet been set by the application
            				if ("CX_REMOTE_APPL_ERROR".equals(ace.getClassName())) {
            					DefaultAbapObject exceptionInstance = (DefaultAbapObject) ace.toAbapObject();
    	                        String destinationValue = exceptionInstance.getString("DESTINATION");
    	                        if (destinationValue == null || destinationValue.length() == 0) {
    	                            exceptionInstance.internalUpdateAttribute("DESTINATION", rfcHandle.destination);
    	                        }
            				}
            				rfcHandle.raiseAbapClassException(ace);
            				
            			} catch (final RfcException re) {
                            if (Trace.isOn(2)) {
                                Trace.fireTrace(2,
                                        "[JCoRFC] dispatchRequest: RaiseAbapClassException failed: "
                                                + re);
                            }
            			}
            		} else {
                		// client does not expect class based exceptions -> send a system failure
                		// carrying the exception text
            			String abortMessage = ace.getClassName() + ": " + ace.getMessage();
                        if (Trace.isOn(16)) {
                            Trace.fireTrace(16,
                                    "[JCoRFC] dispatchRequest: client does not expect ABAP class exceptions, "
                                            + "sending a system failure instead: " + abortMessage);
                        }
                        abort(serverWorker, abortMessage);
            		}

                    throw new DispatchException();

                } else if (function.getException(message) != null) {
                    if (Trace.isOn(16))
                        Trace.fireTrace(16,
                                "[JCoRFC] dispatchRequest caught an application exception: " + exc.toString());

                    try {
                        rfcHandle.RfcRaise(message);

                    } catch (final RfcException re) {
                        // just trace this
                        if (Trace.isOn(2))
                            Trace.fireTrace(2,
                                    "[JCoRFC] dispatchRequest: Raise failed: "
                                            + re);
                    }

                    throw new DispatchException();
                }

                // abort program logic with a non ABAP-Exception
                if (Trace.isOn(16))
                    Trace.fireTrace(2,
                            "[JCoRFC] dispatchRequest caught an application non-ABAP exception:", exc);
                else if (Trace.isOn(2))
                    Trace.fireTrace(2,
                            "[JCoRFC] dispatchRequest caught an application non-ABAP exception: " + exc.toString());

                Trc.criticalTrace("Exception thrown by application running in JCoServer", exc);
                abort(serverWorker, message);
                throw new DispatchException();

            } catch (final Error e) {
                // Errors from the application are split the same way: an RfcException inside a
                // background transaction, otherwise an abort followed by DispatchException.
                final String message = (e.getMessage() == null ? e.toString() : e.getMessage());
                if (Trace.isOn(2))
                    Trace.fireTrace(2,
                            "[JCoRFC] dispatchRequest caught an application error: " + message);
                Trc.criticalTrace("Error thrown by application running in JCoServer", e);
                if ((serverWorker.getState() & STATE_TRANSACTION) != 0)
                    throw new RfcException(RfcRc.RFC_FAILURE, message,
                            RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,
                            getConnectionHandle(), false, e);

                abort(serverWorker, message);
                throw new DispatchException();
            }

            if (Trace.isOn(16))
                Trace.fireTrace(16,
                        "[JCoRFC] DispatchRequest after ServerWorker.dispatchRequest("
                                + functionName + ')');

            temp = System.currentTimeMillis();
            trequest = temp - tstart;
            tstart = temp;

            // Outside a background transaction, the reply is rebuilt from the function's lists
            // after the application ran, since the lists' odata entries are read again here.
            // refetchParameter drops flagged fields, and an emptied array becomes null so nothing
            // is sent for it.
            if ((state & (STATE_TRANSACTION)) == 0) {
                if (exports_rfc != null) {
                    final ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exports_rfc.length);
                    for (int i = 0; i < exports_rfc.length; ++i) {
                        final IRfcParameter param = refetchParameter(exp,
                                exports_rfc[i]);
                        if (param != null) {
                            exports.add(param);
                        }
                    }
                    if (exports.size() > 0) {
                        exports_rfc = new IRfcParameter[exports.size()];
                        exports_rfc = exports.toArray(exports_rfc);
                    } else {
                        exports_rfc = null;
                    }
                }

                if (changings_rfc != null) {
                    final ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(changings_rfc.length);
                    for (int i = 0; i < changings_rfc.length; ++i) {
                        final IRfcParameter param = refetchParameter(chn,
                                changings_rfc[i]);
                        if (param != null) {
                            changings.add(param);
                        }
                    }
                    if (changings.size() > 0) {
                        changings_rfc = new IRfcParameter[changings.size()];
                        changings_rfc = changings.toArray(changings_rfc);
                    } else {
                        changings_rfc = null;
                    }
                }

                if (tables_rfc != null) {
                    for (int i = 0; i < tables_rfc.length; ++i) {
                        // Each table object is re-pointed, through its stored index, at the
                        // current table in tab.odata, so a table replaced by the application is
                        // the one that gets sent.
                        tables_rfc[i]
                                .setTable((DefaultTable) tab.odata[tab.metaData.oindex[tables_rfc[i]
                                        .getIndex()]]);
                    }
                }

                temp = System.currentTimeMillis();
                tmarshall += (temp - tstart);
                tstart = temp;

            } else {
                // nothing is sent back in a background transaction
                tables_rfc = null;
                changings_rfc = null;
                exports_rfc = null;
            }

            if (Trace.isOn(16)) {
                final FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] DispatchRequest before RfcSendData(").append(getConnectionHandle()).append(", ");
                buf.append(functionName).append(", ").append(
                        exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());
            }

            // Sends the answer. In a background transaction it is called with three nulls.
            rfcHandle.RfcSendData(exports_rfc, changings_rfc, tables_rfc);

            // numbers needed for monitors
            if ((throughput != null) || Middleware.isMonitorOn()) {
                // Sent bytes are counted from the arrays actually passed to RfcSendData.
                sentBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
            }

            if (Trace.isOn(16)) {
                final FastStringBuffer buf = new FastStringBuffer();
                buf.append("[JCoRFC] DispatchRequest after RfcSendData(").append(getConnectionHandle()).append(", ");
                buf.append(functionName).append(", ").append(
                        exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                buf.append(", ").append(
                        changings_rfc == null ? "null" : Integer.toString(changings_rfc.length));
                buf.append(", ").append(
                        tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                Trace.fireTrace(16, buf.toString());
            }

            tmiddleware += (System.currentTimeMillis() - tstart);

        } catch (final DispatchException de) { // nothing: already aborted
            // DispatchException and RfcException pass through unchanged. Other exceptions and
            // errors are reported to the worker's listeners, traced and rethrown.
            throw de;

        } catch (final RfcException re) {
            /* catch in the calling method */
            throw re;

        } catch (final Exception exc) {
            serverWorker.fireServerExceptionOccurred(exc);

            if (Trace.isOn(16)) // with stack trace
                Trace.fireTrace(2,
                        "[JCoRFC] dispatchRequest caught an exception:", exc);
            else if (Trace.isOn(2))
                Trace.fireTrace(2,
                        "[JCoRFC] dispatchRequest caught an exception: " + exc.toString());

            throw exc;

        } catch (final Error err) {
            serverWorker.fireServerErrorOccurred(err);

            Trace.fireTraceCritical(
                    "[JCoRFC] dispatchRequest caught an error:", err);

            throw err;

        } finally {
            // measure total
            ttotal = System.currentTimeMillis() - ttotal;

            // Totals are added under the throughput lock. With the middleware monitor off, endCall
            // runs inside that lock. With it on, the per-call fields are first copied from the
            // local timers and endCall runs after the lock. Either way, endCall runs once when
            // either condition holds.
            if (throughput != null) {
                synchronized (throughput) {
                    ++throughput.num_calls;
                    throughput.time_marshall += tmarshall;
                    throughput.time_unmarshall += tunmarshall;
                    throughput.time_middleware += tmiddleware;
                    throughput.time_handle_request += trequest;
                    throughput.time_total += ttotal;
                    throughput.num_sent_bytes += sentBytes;
                    throughput.num_received_bytes += receivedBytes;

                    if (!Middleware.isMonitorOn())
                        endCall();
                }
            }

            if (Middleware.isMonitorOn()) {
                // values for the performance monitor
                time_handle_request = trequest;
                time_middleware = tmiddleware;
                time_total = ttotal;
                num_sent_bytes = sentBytes;
                num_received_bytes = receivedBytes;

                endCall();
            }
        }
    }

    /**
     * Returns null if the field is flagged (mask 0xe) in the list. Otherwise
     * the parameter is returned; for complex types the current value of the
     * list is set on it again.
     *
     * @param parameterList
     *            The list to fetch param from.
     * @param parameter
     *            The parameter to refetch
     *
     * @return the parameter or null.
     */
    private IRfcParameter refetchParameter(
            final DefaultParameterList parameterList, final IRfcParameter parameter) {
        // Any of flag bits 2, 4 or 8 drops the parameter: flags 3 give 3 & 0xe = 2 and are
        // dropped, while flags 1 give 0 and are kept.
        final int index = parameter.getIndex();

        // test if parameter should be skipped
        if ((parameterList.flags[index] & 0xe) != 0) {
            return null;
        }

        // determine type to manage complex type
        switch (parameterList.metaData.type[index]) {
        // Type code 17 re-binds a FlatStructure to the list's current structure. A parameter with
        // that code that is not a FlatStructure falls through and is re-bound as a record, like
        // types 5, 42 and 99. Other types are returned unchanged.
        case 17:
            if (parameter instanceof FlatStructure) {
                ((FlatStructure) parameter)
                        .setStructure((DefaultStructure) parameterList.odata[parameterList.metaData.oindex[index]]);
                return parameter;
            }
        case 5:
        case 42:
        case 99:
            ((ComplexParameter) parameter)
                    .setRecord((AbstractRecord) parameterList.odata[parameterList.metaData.oindex[index]]);
            return parameter;
        default:
            return parameter;
        }
    }

    /**
     * Checks if the client sent the information which parameters are supplied.
     * 
     * @return <code>true</code> if the client sent it, <code>false</code> otherwise
     */
    private boolean clientSupportsIsSupplied() {
        // Without a handle, the client is treated as not having sent the is-supplied information,
        // so no exports are flagged.
        if (rfcHandle != null)
        	return rfcHandle.receivedIsSupplied;

        return false;
    }

}
