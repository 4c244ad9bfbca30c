package com.sap.conn.jco.ext;

/**
 * Plug-in interface for receiving sessionReference events.
 * This allows plugging in implementations for tracking the status
 * of sessions. As many clients are running in their own threads there
 * needs to be some additional communication for identifying the end
 * of a session. Instead of giving some feedback from the implementation
 * of the SessionReferenceProvider this interface allows dedicated ends.
 */
public interface SessionEventListener {

    /**
     * Called by the runtime when the module knows that the session represented by
     * this sessionReference has ended.
     *
     * @param sessionID The identification of the changed sessionReference.
     */
    void finished(String sessionID);

}
