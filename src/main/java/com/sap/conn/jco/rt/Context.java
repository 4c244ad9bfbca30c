/*
 * Tracks the client connections one JCoContext hands out and keeps some of them pinned across
 * calls. A begin/end pair per destination creates and counts a DestinationEntry in connToDest;
 * while an entry exists, getConnection reuses or pins one connection for that destination, and
 * otherwise it borrows a fresh one from ConnectionManager. Every connection handed out is also
 * listed in usedClients until releaseConnection, closeConnections or reset gives it back. The
 * shared monitor and the stateBusy owner thread let the context trace use of its stateful
 * connection from a second thread without blocking it. The first begin calls the session
 * reference's contextStarted, and the end that removes the last entry calls contextFinished.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Context instances are managing the connections on the client as well
 * as the server side
 * They keep all connections in use by a single JCoContext
 *
 */
class Context extends JCoContext
{
    /**
     * STATEFUL is chosen when the destination already has an entry in connToDest, and otherwise
     * getDefaultState() decides.
     */
    enum ContextState {
        STATEFUL,
        STATELESS
    };

    /**
     * Lock that guards stateBusy and the owner thread fields, and serialises beginSequence,
     * endSequence and reset.
     */
    private Object monitor = new Object();

    /**
     * Name of the thread that last marked the context busy, used only in the cross-thread trace
     * message.
     */
    private String threadName;

    private long threadId;

    /**
     * Set by the stateful path of getConnection and cleared by releaseConnection, by reset, or by
     * a failed stateful getConnection.
     */
    private boolean stateBusy = false;

    /**
     * Per-destination state of a stateful sequence, keyed in connToDest by destination ID.
     */
    static class DestinationEntry
    {
        /**
         * Stays null until the first stateful getConnection, and is nulled again when the pinned
         * connection is released or dropped.
         */
        ClientConnection conn;

        // number of stateful "sequences" (delimited by begin() and end()
        // requests) that use this destination
        int stateCounter = 1;
    }

    /**
     * Keyed by destination ID; a non-empty map is exactly what makes isInTx() return true.
     */
    protected Map<String, DestinationEntry> connToDest = null;
    /**
     * Connections handed out by getConnection and not yet released; it is a synchronized list
     * because it is changed outside the monitor.
     */
    protected List<ClientConnection> usedClients;
    protected JCoSessionReference sessionRef;
    protected String scopeType;
    String sessionID;

    long lastAccess;

    private AbstractServerConnection serverConnection;

    /**
     * Initial capacity 3 is only a sizing hint; lastAccess starts at creation time.
     */
    protected Context() {
        connToDest = new HashMap<String,DestinationEntry>();
        usedClients = Collections.synchronizedList(new ArrayList<ClientConnection>(3));
        lastAccess = System.currentTimeMillis();
    }

    void setSessionID(String sessionId)
    {
        sessionID = sessionId;
    }

    /**
     * sessionReference must be non-null, since its ID is read unconditionally. A switch is traced
     * only when an old reference exists and its ID differs.
     */
    void setSessionReference(JCoSessionReference sessionReference, String scopeType)
    {
        JCoSessionReference oldRef = this.sessionRef;
        String oldScopeType = this.scopeType;
        if (oldRef != null &&
            !oldRef.getID().equals(sessionReference.getID()) &&
            Trace.isOn(2, true)) {
            Trace.fireTrace(2, new StringBuilder(100).append("[JCoAPI] ").
                append("JCoContext: Switching session from session ID [").append(oldRef.getID()).
                append("] scopeType [").append(oldScopeType).append("] to session ID [").
                append(sessionReference.getID()).append("] scopeType [").append(scopeType).
                append(']').toString());
        }

        sessionRef = sessionReference;
        sessionID = sessionReference.getID();
        this.scopeType = scopeType;
    }

    String getSessionID()
    {
        return sessionID;
    }

    void removeSessionReference()
    {
        sessionRef = null;
    }

    void setLastAccess(long timestamp)
    {
        lastAccess = timestamp;
    }

    ContextState getDefaultState() {
        return ContextState.STATELESS;
    }

    /**
     * Returns a pinned connection when the destination has an entry, or a fresh pooled one
     * otherwise. Either way the client is added to usedClients, so every call must be matched by
     * releaseConnection.
     */
    ClientConnection getConnection(InternalDestination destination, boolean forChangePassword) throws JCoException
    {
        ClientConnection client = null;
        DestinationEntry destEntry = connToDest.get(destination.getDestinationID());
        // With the base getDefaultState(), a destination without a begin() is served statelessly.
        ContextState state = (destEntry != null) ? ContextState.STATEFUL : getDefaultState();
        if (Trace.isOn(8))
            Trace.fireTrace(8,
                new StringBuilder(150).append("[JCoAPI] Context.getConnection on destination ").
                append(destination.getDestinationName()).append(" (state: destination = ").append(state).
                append(", default = ").append(getDefaultState()).append(')').toString());

        if (state == ContextState.STATEFUL)
        {
            boolean exceptionThrown = true;
            synchronized (monitor)
            {
                // Marks this thread as the busy owner, unless another thread already holds it; in
                // that case it only traces.
                checkBusy(true);
            }
            try
            {
                // Can only be null here when an overriding getDefaultState() returns STATEFUL, so
                // the entry is created on demand with a counter of 1.
                if (destEntry == null)
                {
                    destEntry = new DestinationEntry();
                    connToDest.put(destination.getDestinationID(), destEntry);
                }

                if (destEntry.conn == null)
                {
                    client = ConnectionManager.getConnectionManager().getClient(destination.getTenantContext(),
                        destination, false, forChangePassword);
                    // The session ID is copied onto the connection; without a session reference a
                    // descriptive placeholder is used instead.
                    client.sessionId = (sessionRef != null)
                            ? sessionRef.getID()
                            : "Invalid session ID [no session reference provider]";
                    destEntry.conn = client;
                    // Marking the connection stateful pins it to this context until endSequence or
                    // closeConnections clears the flag.
                    client.setStateful(true);

                    if (Trace.isOn(8))
                    {
                        StringBuilder sb = new StringBuilder(170);
                        sb.append("[JCoAPI] Context.getConnection on destination ").
                            append(destination.getDestinationName()).
                            append(" nothing found in the context - got client from ConnectionManager [").
                            append(client.getConnectionHandle());
                        if(client.attributes != null)
                        {
                            sb.append('/').append(client.getConversationID());
                        }
                        sb.append(']');
                        Trace.fireTrace(8, sb.toString());
                    }
                }
                else
                {
                    client = destEntry.conn;

                    if (Trace.isOn(8))
                    {
                        StringBuilder sb = new StringBuilder(150);
                        sb.append("[JCoAPI] Context.getConnection on destination ").
                            append(destination.getDestinationName()).
                            append(" found client in the context connections [").
                            append(client.getConnectionHandle());
                        if(client.attributes != null)
                        {
                            sb.append('/').append(client.getConversationID());
                        }
                        sb.append(']');
                        Trace.fireTrace(8, sb.toString());
                    }
                }
                // Reached only when nothing above threw, so the finally block clears the busy mark
                // only on failure and a failed borrow cannot leave the context busy.
                exceptionThrown = false;
            }
            finally
            {
                if (exceptionThrown)
                {
                    synchronized (monitor)
                    {
                        stateBusy = false;
                    }
                }
            }
        }
        else
        {
            // Stateless path: every call borrows a separate connection, and no busy check is done.
            client = ConnectionManager.getConnectionManager().getClient(destination.getTenantContext(),
                destination, false, forChangePassword);
        }

        // The destination's throughput is attached for as long as the client is in usedClients,
        // and releaseConnection clears it.
        client.throughput = destination.getThroughput();
        usedClients.add(client);

        return client;
    }

    /**
     * Undoes one getConnection. The busy mark is cleared even for a null or unknown client. A
     * pinned stateful connection stays in its DestinationEntry, and other connections go back to
     * ConnectionManager.
     */
    void releaseConnection(InternalDestination destination, ClientConnection client) throws JCoException
    {
        if (Trace.isOn(8))
        {
            StringBuilder sb = new StringBuilder(120);
            sb.append("[JCoAPI] Context.releaseConnection on destination ");
            sb.append(destination == null ? "null" : destination.getDestinationName());
            sb.append(" [");
            if(client != null)
            {
                sb.append(client.getConnectionHandle());
                if(client.attributes != null)
                {
                    sb.append('/').append(client.getConversationID());
                }
            }
            else
            {
                sb.append("not allocated");
            }
            sb.append(']');
            Trace.fireTrace(8, sb.toString());
        }

        synchronized (monitor)
        {
            stateBusy = false;
        }

        if (client != null)
        {
            // Only clients still listed in usedClients are processed; an unknown or already
            // released client becomes null, so a second release is a no-op.
            if (usedClients.remove(client))
            {
                client.throughput = null;
            }
            else
            {
                client = null;
            }
        }

        if (client != null)
        {
            if (destination == null)
            {
                // Without a destination there is no entry to consult, so the client always goes
                // back to the pool.
                ConnectionManager.getConnectionManager().releaseClient(client);
            }
            else
            {
                DestinationEntry destEntry = connToDest.get(destination.getDestinationID());
                // For a destination of type 'R' or a dead connection, the pin is dropped so the
                // next stateful getConnection borrows a new one. The early return skips the final
                // trace.
                if (destination.getType() == 'R' || ! client.isAlive())
                {
                    if (destEntry != null)
                    {
                        destEntry.conn = null;
                    }
                    ConnectionManager.getConnectionManager().releaseClient(client);
                    return;
                }

                // For example, after begin() the entry exists, so the state is STATEFUL and the
                // client stays pinned for reuse; without begin() it is released here.
                ContextState state = (destEntry != null) ? ContextState.STATEFUL  : getDefaultState();
                if (state == ContextState.STATELESS)
                {
                    ConnectionManager.getConnectionManager().releaseClient(client);
                }
            }
        }
        if (Trace.isOn(8))
            Trace.fireTrace(8, "[JCoAPI] Context.releaseConnection finished");
    }

    /**
     * Releases every pinned and every still-used connection and keeps going past failures.
     * Failures are merged into one JCoException that carries the last failure's group and key and
     * all messages joined by CRLF, and it is thrown at the end.
     */
    protected void closeConnections() throws JCoException
    {
        if (Trace.isOn(8))
            Trace.fireTrace(8,
                "[JCoAPI] reset context -> close connections/remove destination states", Trace.isOn(128));

        JCoException exception = null;
        ConnectionManager connManager = ConnectionManager.getConnectionManager();

        String destKey = null;
        DestinationEntry destEntry = null;

        for (Iterator<Map.Entry<String, DestinationEntry>> it = connToDest.entrySet().iterator(); it.hasNext();)
        {
            destKey = it.next().getKey();
            try
            {
                destEntry = connToDest.get(destKey);
                if (destEntry.conn != null)
                {
                    // The stateful flag is cleared before release so the pool does not treat the
                    // connection as pinned.
                    destEntry.conn.setStateful(false);

                    // A connection still in use by a caller is cancelled; one that was only pinned
                    // is simply returned.
                    if (usedClients.remove(destEntry.conn))
                    {
                        connManager.releaseWithCancel(destEntry.conn);
                    }
                    else
                    {
                        connManager.releaseClient(destEntry.conn);
                    }

                    destEntry.conn = null;
                }
            }
            catch (JCoException ex)
            {
                Trace.fireTraceCritical("[JCoAPI] Exception while releasing connections for destination " + destKey, ex);
                if (exception != null)
                {
                    exception = new JCoException(ex.getGroup(), ex.getKey(), exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
                }
                else
                {
                    exception = ex;
                }
            }
        }
        // Cleared after the loop even if some releases failed, so the context always leaves its
        // stateful state.
        connToDest.clear();

        if (!usedClients.isEmpty())
        {
            // Iterates over a copy because remove() changes the list; the remove() check skips
            // clients that were released concurrently.
            ClientConnection[] clients = usedClients.toArray(new ClientConnection[0]);
            for (int i = 0; i < clients.length; i++)
            {
                ClientConnection c = clients[i];
                try
                {
                    if (usedClients.remove(c))
                    {
                        connManager.releaseWithCancel(c);
                    }
                }
                catch (JCoException ex)
                {
                    Trace.fireTraceCritical("[JCoAPI] Exception while releasing connection " + c.getConnectionHandle(), ex);
                    if (exception != null)
                    {
                        exception = new JCoException(ex.getGroup(), ex.getKey(), exception.getMessage() + JCoRuntime.CRLF + ex.getMessage());
                    }
                    else
                    {
                        exception = ex;
                    }
                }
            }
            usedClients.clear();
        }

        if (exception != null)
        {
            throw exception;
        }
    }

    /**
     * Forcibly ends all sequences: it clears the busy mark, traces any connections still in use,
     * and closes everything. Errors are traced, not thrown.
     */
    void reset()
    {
        synchronized (monitor)
        {
            stateBusy = false;

            if (!usedClients.isEmpty() && Trace.isOn(2, true))
            {
                int traceLevel = 2;
                String msg = "[JCoAPI] " + "reset context -> context [session ID=" + sessionID
                    + "] is being released, however " + usedClients.size() + " connections are still used and will be canceled";
                // At trace level 128 the message lists each still-used connection with its handle,
                // conversation ID and hash key.
                if (Trace.isOn(128))
                {
                    traceLevel = 128;
                    StringBuilder sb = new StringBuilder(msg);
                    for (int i = 0; i < usedClients.size(); i++)
                    {
                        ClientConnection client = usedClients.get(i);
                        sb.append(JCoRuntime.CRLF).append("   ").append(i + 1).append(") connection with handle [").append(client.getConnectionHandle());
                        if(client.attributes != null)
                        {
                            sb.append('/').append(client.getConversationID());
                        }
                        sb.append("] ").append(client.getHashKey(true));
                    }
                    msg = sb.append(JCoRuntime.CRLF).toString();
                }
                Trace.fireTrace(traceLevel, msg);
            }

            // closeConnections is called only when there is something to release, and its
            // exception is swallowed after tracing.
            if ( !connToDest.isEmpty() || !usedClients.isEmpty())
            {
                try
                {
                    closeConnections();
                }
                catch (Exception ex)
                {
                    Trace.fireTraceCritical(ex.toString());
                }
            }
        }
    }

    /**
     * Starts or nests a stateful sequence for the destination. A new entry starts at counter 1,
     * and each further begin() adds one.
     */
    protected void beginSequence(InternalDestination destination)
    {
        DestinationEntry destEntry = null;

        synchronized (monitor)
        {
            // contextStarted is called only when no destination has an entry yet, i.e. on the
            // first begin() across all destinations. Its failures are traced and rethrown.
            if (!isInTx())
            {
                if (sessionRef != null)
                {
                    try {
                        if (Trace.isOn(8))
                        {
                            Trace.fireTrace(8, "[JCoAPI]" +
                                " Started context for session " + sessionRef.getID());
                        }
                        sessionRef.contextStarted();
                    } catch (RuntimeException re) {
                        Trace.fireTrace(1, "Exception in contextStarted()", re);
                        throw re;
                    } catch (Error er) {
                        Trace.fireTrace(1, "Error in contextStarted()", er);
                        throw er;
                    }
                }
            }

            if (destination == null)
            {
                throw new JCoRuntimeException(131,
                    "JCoContext.begin(): The passed destination instance is 'null', which is not allowed");
            }

            // Example: begin, begin gives a counter of 2; one end() leaves 1 and keeps the pin; a
            // second end() reaches 0, releases the connection and removes the entry.
            destEntry = connToDest.get(destination.getDestinationID());
            if (destEntry == null)
            {
                destEntry = new DestinationEntry();
                connToDest.put(destination.getDestinationID(), destEntry);
            }
            else
            {
                ++destEntry.stateCounter;
            }

            if (Trace.isOn(8))
            {
                StringBuilder sb = new StringBuilder(200);
                sb.append("[JCoAPI] ");
                sb.append("JCoContext.begin() for destination ");
                sb.append(destination.getDestinationName()).append(" (").append(destination.getDestinationID());
                if (sessionRef != null)
                {
                    sb.append(") on the context with ID ").append(sessionRef.getID());
                }
                else
                {
                    sb.append(") on context without ID");
                }
                sb.append("; current state counter is ").append(destEntry.stateCounter);
                Trace.fireTrace(8, sb.toString());
            }
            // Passing false only reports use from a foreign busy owner; begin() never marks the
            // context busy itself.
            checkBusy(false);
        }
    }

    /**
     * Closes one nesting level. When the counter reaches zero, the pinned connection is unpinned
     * and released and the entry is removed. An end() without a begin() changes nothing.
     */
    protected void endSequence(InternalDestination destination) throws JCoException
    {
        DestinationEntry destEntry = null;

        // Captured before the entry is removed, so the change from "some stateful destination" to
        // "none" can be detected below.
        boolean wasInTx = isInTx();
        synchronized (monitor)
        {
            if (destination == null)
            {
                throw new JCoRuntimeException(131,
                    "JCoContext.end(): The passed destination instance is 'null', which is not allowed");
            }

            destEntry = connToDest.get(destination.getDestinationID());
            if (destEntry != null)
            {
                --destEntry.stateCounter;
                if (destEntry.stateCounter <= 0)
                {
                    if (destEntry.conn != null)
                    {
                        destEntry.conn.setStateful(false);
                        ConnectionManager connManager = ConnectionManager.getConnectionManager();
                        connManager.releaseClient(destEntry.conn);
                    }
                    connToDest.remove(destination.getDestinationID());
                }
            }

            // contextFinished is called only by the end() that removes the last remaining entry,
            // mirroring contextStarted in beginSequence.
            if (wasInTx && !isInTx())
            {
                if (sessionRef != null)
                {
                    if (Trace.isOn(8))
                    {
                        Trace.fireTrace(8,
                            "[JCoAPI] Finished context for session " + sessionRef.getID());
                    }

                    sessionRef.contextFinished();
                }
            }

            if (Trace.isOn(8))
            {
                StringBuilder sb = new StringBuilder(200);
                sb.append("[JCoAPI] ");
                sb.append("JCoContext.end() for destination ");
                sb.append(destination.getDestinationName()).append(" (").append(destination.getDestinationID());
                if (sessionRef != null)
                {
                    sb.append(") on the context with ID ").append(sessionRef.getID());
                }
                else
                {
                    sb.append(") on context without ID");
                }
                sb.append("; ").append("current state counter is ");
                // A null entry means end() was called for a destination that had no matching
                // begin().
                if (destEntry != null)
                {
                    sb.append(destEntry.stateCounter);
                }
                else
                {
                    sb.append("not applicable (destination was not stateful)");
                }
                Trace.fireTrace(8, sb.toString());
            }
            checkBusy(false);
        }
    }

    /**
     * True while any destination has an active begin/end sequence in this context.
     */
    boolean isInTx()
    {
        boolean inTx = !connToDest.isEmpty();

        if (Trace.isOn(128))
        {
            StringBuilder sb = new StringBuilder(40);
            sb.append("[JCoAPI] Context.isInTx() returns ").append(inTx);
            Trace.fireTrace(128, sb.toString());
        }

        return inTx;
    }

    /**
     * A null destination is treated as not stateful.
     */
    boolean isInTx(InternalDestination destination)
    {
        return (destination != null) ? connToDest.containsKey(destination.getDestinationID()) : false;
    }

    /**
     * Checks the busy owner, and with setBusy true claims ownership for the calling thread.
     * Re-entry from the owning thread passes silently.
     */
    private void checkBusy(boolean setBusy)
    {
        Thread thread;
        // The busy mark is enforced only against other threads, compared by thread ID.
        if (stateBusy && threadId != (thread = Thread.currentThread()).getId())
        {
            StringBuilder sb = new StringBuilder(265);
            sb.append("[JCoAPI] The context ");

            if (sessionRef == null)
            {
                sb.append("[thread-local without session ID");
            }
            else
            {
                sb.append("with session ID [").append(sessionRef.getID());
            }

            thread = Thread.currentThread();
            sb.append("] and scope type [").append(scopeType).append("] is currently used in another thread: ").
                append(threadName).append(" [0x").append(Long.toHexString(threadId)).append("]. Current thread: ").
                append(thread.getName()).append(" [0x").append(Long.toHexString(thread.getId())).append(']');

            // The conflict is only traced: no exception is thrown, and the caller goes on using
            // the shared connection.
            if (Trace.isOn(2, true))
            {
                Trace.fireTrace(2, sb.toString(), true);
            }
        }
        else
        {
            // Ownership is recorded only when no other thread holds the context busy, so the first
            // owner's identity stays in the message.
            if (setBusy)
            {
                stateBusy = true;
                this.threadName = Thread.currentThread().getName();
                this.threadId = Thread.currentThread().getId();
            }
        }
    }

    void setServerConnection(AbstractServerConnection connection)
    {
        serverConnection = connection;
    }

    /**
     * The field is cleared only after a successful disconnect; if disconnect throws, the exception
     * is traced and the reference is kept.
     */
    void clearServerConnection()
    {
        if (serverConnection != null)
        {
            try
            {
                serverConnection.disconnect();
                serverConnection = null;
            }
            catch (Exception ex)
            {
                Trace.fireTraceCritical(ex.toString());
            }
        }
    }
}
