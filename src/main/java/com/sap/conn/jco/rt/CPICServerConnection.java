/*
 * Server connection for CPIC registrations that takes its partner host and service from the
 * server's gwhost and gwserv properties and keeps the RFC handle's exclusive-registration flag
 * matched to whether the connection holds a session.
 */
package com.sap.conn.jco.rt;

final class CPICServerConnection extends AbstractServerConnection {

	CPICServerConnection(ServerInternal server) {
	    super(server);
	    if(getServer() != null) {
	        attributes.partner_host = server.getProperty("jco.server.gwhost");
	        attributes.systnr = server.getProperty("jco.server.gwserv");
	    }
	}

    protected void setDefaultSessionState(String currentSessionID) {
        // No session but an exclusive handle makes the connection stateful; a session on a
        // non-exclusive handle makes it stateless.
        if(sessionId == null) {
            if(rfcHandle.isRegExclusive()) {
                setSessionState(true, currentSessionID);
            }
        }
        else if(!rfcHandle.isRegExclusive()) {
            setSessionState(false, currentSessionID);
        }
    }

    protected void setSessionState(boolean stateful, String currentSessionID) {
        super.setSessionState(stateful, currentSessionID);
        if(sessionId != null) {
            // Holding a session also marks the connection as authenticated.
            rfcHandle.setRegExclusive(true);
            authenticated = true;
        }
        else {
            rfcHandle.setRegExclusive(false);
        }
    }
}
