package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServerRunnable;

/**
 * This is the internal part of a generic JCo server worker
 * interface.
 */

interface ServerWorkerInternal extends RepositoryProvider, JCoServerRunnable {
    /**
     * Get the attributes of the server connection the worker is listening to.
     *
     * @return the attributes
     * @throws JCoException - if an exception occurred
     */
    JCoAttributes getAttributes() throws JCoException;
    
    /**
     * Returns the server connection of this worker.
     * @return the server connection
     */
    AbstractServerConnection getConnection();

    /**
     * Cleanup resources.
     *
     */
    void destroy();
    
    /**
     * Set stopping flag.
     */
    void setStopping(boolean stopping);

    /**
     * Returns stopping flag.
     * @return the stopping flag
     */
    boolean isStopping();
}
