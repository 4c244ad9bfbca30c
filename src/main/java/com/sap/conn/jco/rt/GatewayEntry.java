/*
 * Keeps the server connections registered at one gateway and moves their number toward a target
 * count. The constructors build the registration parameters once from the server's properties.
 * After that, adjustConnectionCount asks the server for a delta and either opens connections by
 * accepting with that register info or closes idle stateless ones. When an open fails with error
 * group 129, startupDelay backs off by doubling up to the server's maximum, and
 * adjustConnectionCount does nothing until that many seconds have passed since its last run. The
 * connection list is guarded by locking on itself, and a connection's state bits are changed only
 * while holding that connection's lock.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcRegisterInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Basic representation of what should be an open connection
 * to a gateway, including what it looks like in the register call.
 */
final class GatewayEntry {

    private final CPICServer server;
    /**
     * Assigned only by createAndSetRfcRegisterInfo, which both constructors call; openConnection
     * reads the gateway host and service from it and accepts with it.
     */
    private RfcRegisterInfo registerInfo;
    private final List<CPICServerConnection> connections;
    /**
     * Target number of connections, set through setConnectionCount and passed to
     * computeConnectionDelta.
     */
    private int connectionCount;
    /**
     * Back-off in seconds: zero after a successful accept or a non-129 failure, and 1, 2, 4, ...
     * after repeated group 129 failures.
     */
    private int startupDelay;
    private final Object startupDelayMutex;
    /**
     * Milliseconds of the last delta computation; together with startupDelay it gates
     * adjustConnectionCount.
     */
    private long lastRegisterTime;
    /**
     * Set to true once a run finds a target count of zero; no shown code sets it back to false.
     */
    private boolean canBeRemoved;
    /**
     * Reflects the most recent open attempt: true if it gave an invalid connection, false if it
     * gave a valid one.
     */
    private boolean gwBroken;

    /**
     * Passes a null gateway host and port; only the "B" server type hands these on to the register
     * info.
     */
    protected GatewayEntry(CPICServer server) {
        this.connections = new ArrayList<CPICServerConnection>();
        this.startupDelayMutex = new Object();
        this.canBeRemoved = false;
        this.gwBroken = false;
        this.server = server;
        createAndSetRfcRegisterInfo(null, null);
    }

    protected GatewayEntry(CPICServer server, String gwHost, String gwPort) {
        this.connections = new ArrayList<CPICServerConnection>();
        this.startupDelayMutex = new Object();
        this.canBeRemoved = false;
        this.gwBroken = false;
        this.server = server;
        createAndSetRfcRegisterInfo(gwHost, gwPort);
    }


    /**
     * Changes the server's Properties object in place before building the register info, so later
     * readers of those properties see the split router string and the default SNC library.
     */
    private void createAndSetRfcRegisterInfo(String gwHost, String gwPort) {

            // create a register info
            Properties params = server.getProperties();
            // Check if router information is set and transform to info needed by saprfc
            String routerString = params.getProperty("jco.server.saprouter");
            // An explicit router property wins; only without one is a router prefix looked for
            // inside gwhost. The plain host is cut out starting at the router string's length plus
            // 3, so a 20-character router string gives a start of 23.
            if(routerString == null){ 
                String gwhost = params.getProperty("jco.server.gwhost"); 
                routerString = AbstractConnection.extractRouterString(gwhost); 
                if(routerString != null){ 
                   params.put("jco.server.gwhost", AbstractConnection.getPlainHost(gwhost, routerString.length() + 3)); 
                   params.put("jco.server.saprouter", routerString); 
                } 
            }

            //check for configured snc library
            if(JCoRuntime.toBoolean(params.getProperty("jco.server.snc_mode")) && !params.containsKey("jco.server.snc_lib")){
                String pathToSncLib = AbstractServer.jcoRuntime.getMiddlewarePropertyValue("jco.middleware.snc_lib");
                if(pathToSncLib != null){
                    params.put("jco.server.snc_lib", pathToSncLib);
                }
            }

            registerInfo = new RfcRegisterInfo();
            // Type "B" passes the constructor's gateway host and port, which may be null. Every
            // other type reads only the properties.
            if ("B".equals(params.getProperty("jco.server.type"))) {
                registerInfo.setProperties(params, gwHost, gwPort);
            } else {
                registerInfo.setProperties(params);
            }
            // Allocation type is 1 when jco.jra_conn is true and 3 otherwise, including when the
            // property is absent.
            registerInfo.setAllocationType(JCoRuntime.toBoolean(params.getProperty("jco.jra_conn")) ?
            								(byte) 1 :
            									(byte) 3);
    }

    /**
     * Returns false when the connection is not in this entry's list.
     */
    protected boolean remove(AbstractServerConnection conn) {
        synchronized (connections) {
            return connections.remove(conn);
        }
    }

    /**
     * Empties the list from its end while holding the list lock the whole time. Connections
     * without state bit 4 get bit 1 set before closeConnection, which skips any that have bit 4.
     */
    protected void destroy() {
        synchronized (connections) {
            CPICServerConnection conn;
            while (!connections.isEmpty()) {
                conn = connections.remove(connections.size() - 1);
                synchronized (conn) {
                    if ((conn.getState() & 4) == 0) {
                        conn.setState((byte)(conn.getState() | 1));
                    }
                }
                closeConnection(conn);
            }
        }
    }

    protected int size() {
        return connections.size();
    }
    
    /**
     * A connection counts as stateless when its session id is null; the count is taken under the
     * list lock.
     */
    protected int sizeStatelessOnly() {
        int stateless = 0;
        synchronized (connections) {
            for (CPICServerConnection con : connections) {
                if (con.getSessionId() == null) {
                    stateless++;
                }
            }
        }
        return stateless;
    }

    protected void adjustConnectionCount() throws JCoException {
        long now = System.currentTimeMillis();
        // Example: with startupDelay 4 and the last run at time t, nothing happens before t + 4000
        // ms; with a delay of 0 any later call proceeds.
        if (now > lastRegisterTime + (startupDelay * 1000L)) {
            try {
                int delta = server.computeConnectionDelta(connections, connectionCount);
                // The timestamp moves only after computeConnectionDelta returns, so a
                // RuntimeException thrown there lets the next call try again at once.
                lastRegisterTime = now;
                if (delta > 0) {
                    openConnections(delta);
                } else if (delta < 0) {
                    closeConnections(-delta);
                }
                if (connectionCount == 0) {
                    canBeRemoved = true;
                }
            } catch (RuntimeException e) {
                if (Trace.isOn(2)) {
                	Trace.fireTrace(2, "[JCoAPI] RuntimeException in adjustConnectionCount", e);
                }

            }
        }
    }

    /**
     * Valid connections get the server's current throughput and are added under the list lock.
     * After an invalid one the loop stops if a back-off is now set, and otherwise goes on trying
     * the remaining count.
     */
    private void openConnections(int count) throws JCoException {
        CPICServerConnection conn = null;
        for (int i = 0; i < count; i++) {
            conn = openConnection();
            if (conn.isValid()) {
                synchronized (connections) {
                    conn.setThroughput(server.getThroughput());
                    connections.add(conn);
                }
                gwBroken = false;
            } else {
                gwBroken = true;
                if (startupDelay > 0) return;
            }
        }
    }

    /**
     * Reports every failure to the server's listeners and then returns the connection object,
     * valid or not, to openConnections. The only exception it lets through is the rebuilt group
     * 101 exception.
     */
    private CPICServerConnection openConnection() throws JCoException {
        String lastErrorMsg = null;
        CPICServerConnection conn = null;
        boolean tracingEnabled = true;
        try {
            conn = new CPICServerConnection(server);
            conn.attributes.partner_host = registerInfo.getGatewayHost();
            conn.attributes.systnr = registerInfo.getGatewayService();

            conn.accept(registerInfo);
            // A successful accept clears the back-off, so the next failure starts again at 1
            // second.
            synchronized (startupDelayMutex) {
                startupDelay = 0;
            }
        } catch (JCoException ex) {
            switch (ex.getGroup()) {
            case 129:
                synchronized (startupDelayMutex) {
                    // Example: repeated failures give delays of 1, 2, 4, 8 seconds, and each is
                    // capped at the server's maximum, which is refreshed just before the
                    // comparison.
                    startupDelay = (startupDelay == 0) ? 1 : (startupDelay * 2);
                    server.updateMaxStartupDelay();
                    if (startupDelay > server.getMaxStartupDelay()) {
                        startupDelay = server.getMaxStartupDelay();
                    }
                }
                // The rebuilt exception keeps the original group and key, prepends an explanation
                // with the next retry delay, and keeps the original as its cause.
                ex = new JCoException(
                    ex.getGroup(),
                    ex.getKey(),
                    "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF
                        + "This is caused by either a) erroneous server configuration, "
                        + "b) the backend system has been shutdown, or c) network problems."
                        + (startupDelay > 0 ? (" The next startup attempt will be done in " + startupDelay + ((startupDelay == 1) ? " second." : " seconds.")) : "")
                        + JCoRuntime.CRLF + ex.getMessage(),
                        ex);
                
                server.fireServerExceptionOccurred(null, conn, ex);
                
                // From a delay of 2 onward the finally block skips the trace line. Only the step
                // that reaches exactly 2 traces the notice that later failures will not be traced.
                if (startupDelay >= 2) {
                    // avoid that the trace is flooded with repeated login errors
                    tracingEnabled = false;
                    if (startupDelay == 2 && Trace.isOn(2)) {
                        Trace.fireTrace(2, "Server startup failed repeatedly; subsequent failures will not be traced");
                    }
                }
                break;

            // Group 101 is treated as a fatal configuration error. The new exception is reported
            // and thrown, and it leaves adjustConnectionCount because it is not a
            // RuntimeException.
            case 101:
                String message = "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF
                + "This is caused by an erroneous server configuration. The server will be stopped." + JCoRuntime.CRLF + ex.getMessage();
                if (Trace.isOn(2))
                    Trace.fireTrace(1, "[JCoAPI] " + message);
                
                JCoException ex1 = new JCoException(ex.getGroup(), ex.getKey(), message);
                server.fireServerExceptionOccurred(null, conn, ex1);
                throw ex1;

            default:
                // Other error groups clear the back-off, so the next adjustConnectionCount call
                // retries at once.
                startupDelay = 0;
                server.fireServerExceptionOccurred(null, conn, ex);
            }
            lastErrorMsg = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
        } catch (Exception ex) {
            // Non-JCo exceptions and Errors are reported to listeners and not rethrown; the delay
            // is reset as in the default case.
            startupDelay = 0;
            server.fireServerExceptionOccurred(null, conn, ex);
            lastErrorMsg = ex.toString();
        } catch (Error err) {
            startupDelay = 0;
            server.fireServerErrorOccurred(null, conn, err);
            lastErrorMsg = err.toString();
        } finally {
            if (tracingEnabled && lastErrorMsg != null && Trace.isOn(2))
                Trace.fireTrace(2, "[JCoApi] JCoServer open connection failed: " + lastErrorMsg);
        }

        return conn;
    }

    /**
     * Each round takes the first connection that has neither state bit 4 nor a session id, marks
     * it with bit 1, removes it and disconnects it under the list lock. When no such connection is
     * left the loop stops, so fewer than count connections may close.
     */
    private void closeConnections(int count) {
        CPICServerConnection conn = null;
        int i = 0;
        close: while (i < count) {
            boolean removed = false;
            synchronized (connections) {
                Iterator<CPICServerConnection> it = connections.iterator();
                while (it.hasNext()) {
                    conn = it.next();
                    synchronized (conn) {
                        // The continue skips to the next connection inside the inner iterator
                        // loop.
                        if ((conn.getState() & 4) != 0 || conn.getSessionId() != null)
                            continue;

                        conn.setState((byte)(conn.getState() | 1));
                        it.remove();
                        removed = true;
                        break;
                    }
                }

                if (removed)
                    closeConnection(conn);
                else {
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, "[JCoAPI] Server group: cannot find free handle to disconnect");
                    break close;
                }
            }
            // The counter advances only after a real removal; rounds that find nothing leave the
            // loop through the labelled break.
            if (removed)
                i++;
        }
    }

    /**
     * Connections with state bit 4 are left alone. Disconnect exceptions are reported to the
     * server's listeners and not rethrown.
     */
    private void closeConnection(CPICServerConnection conn) {
        if ((conn.getState() & 4) != 0)
            return;

        try {
            conn.disconnect();
        } catch (Exception e) {
            server.fireServerExceptionOccurred(null, conn, e);
        }
    }

    /**
     * Takes effect on the next adjustConnectionCount run that passes the back-off gate.
     */
    protected void setConnectionCount(int count) {
        connectionCount = count;
    }
    
    /**
     * Updates only the connections already in the list; connections opened later take the server's
     * throughput in openConnections.
     */
    protected void setThroughput(DefaultThroughput throughput) {
        synchronized (connections) {
            Iterator<CPICServerConnection> conn = connections.iterator();
            while (conn.hasNext())
                conn.next().setThroughput(throughput);
        }
    }

    protected boolean canBeRemoved() {
        return canBeRemoved;
    }

    protected RfcRegisterInfo getRegisterInfo() {
        return registerInfo;
    }

    protected boolean isBroken() {
        return gwBroken;
    }
    
    /**
     * Returns a snapshot taken under the list lock, so callers can iterate it without holding the
     * lock.
     */
    protected List<CPICServerConnection> getConnectionsCopy() {
        List<CPICServerConnection> temp;
        synchronized (connections) {
            temp = new ArrayList<CPICServerConnection>(connections);
        }
        return temp;
    }
    
    @Override
    public String toString() {
        // Shows the target count next to the actual list size, followed by the register info.
        StringBuilder sb = new StringBuilder(1000);
        sb.append("connectionCount " + connectionCount).append(JCoRuntime.CRLF);
        sb.append("actualConnectionCount " + connections.size()).append(JCoRuntime.CRLF);
        sb.append(registerInfo.toString());
        return sb.toString();
    }
}
