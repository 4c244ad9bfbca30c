package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServer;

import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Internal view of a JCo server used by the runtime for configuration changes, connection
 * bookkeeping and error notification.
 */
public interface ServerInternal extends JCoServer {

    Properties getProperties();

    boolean getTrace();

    /**
     * @param trace the new trace flag
     * @throws JCoException on trace configuration error
     */
    void setTrace(boolean trace) throws JCoException;

    void markDeleted();

    void markChanged();

    void setServerName(String newName);

    void releaseAndSetToStopped();

    String getServerKey();
    
    /**
     * Updates this server instance from the given server.
     * 
     * @param otherServer the server providing the updated settings
     * @throws JCoException - in case of any connection issue
     */
    void updateOnChange(ServerInternal otherServer) throws JCoException;

    /**
     * Updates the server properties of this server instance.
     * 
     * @param props properties which will be set for the running server
     * @throws JCoException - in case of any connection issue
     */
    void updateRunning(Properties props) throws JCoException;

    /**
     * Reports an Error raised while a worker served a connection; the exception variant below
     * covers the Exception case.
     */
    void fireServerErrorOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Error error);

    void fireServerExceptionOccurred(ServerWorkerInternal worker, AbstractServerConnection conn, Exception exception);

    char getServerType();

    ServerRequestQueue getRequestQueue();

    TenantContext getTenantContext();

    void setServerKey(String newKey) throws JCoException;
    
    int getNumServerConnections() throws JCoException;

    void setMaxConnectionCount(int newSize);
    
    void getMonitoredData(List<MonitoredConnectionData> monitoredDataList);
    
    /**
     * Hands a connection with pending work to the server for processing.
     */
    void dispatch(AbstractServerConnection conn);

    String getServerName();
    
    void removeConnection(AbstractServerConnection conn);

    void destroy();

    /**
     * Called when a connection breaks, so the server can drop or replace it.
     */
    void handleBrokenConnection(AbstractServerConnection abstractServerConnection);

	void setSSLServerContext(SSLContext sslContext);
}
