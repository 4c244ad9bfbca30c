package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitoring for JCoConnection. If more then one monitors all the side where monitoring instance was obtained will block
 * until the information will be obtained by one of the monitors and than all monitors will get the same information. 
 *
 */
final class ConnectionMonitor extends JCoConnectionMonitor
{

    /**
     * Guards collecting and monitoredData; the thread that flips collecting to true does the
     * gathering outside this lock, while any other caller waits on it.
     */
    private final Object mutex = new Object();

    private boolean collecting = false;

    private List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();

    // Tenant context for which monitoredData was gathered; guarded by mutex.
    private TenantContext monitoredContext = null;
    
    @Override
    protected List<? extends JCoConnectionData> getConnsData()
    {
        TenantContext context = JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext();
        synchronized (mutex)
        {
            // While another thread is gathering, wait for it and return its result rather than
            // starting a second gathering, provided it was gathered for the same tenant context.
            if (collecting)
            {
                // The loop re-checks collecting after each wakeup, so a spurious wakeup does not
                // return early. If the collecting thread failed, waiters get whatever list it left
                // behind, possibly a partial one, and see no exception.
                do {
                    try
                    {
                        mutex.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // Interruption is wrapped in an unchecked exception because getConnsData
                        // declares no checked exceptions; the interrupt flag is not restored.
                        throw new RuntimeException("operation was interrupted", ex);
                    }
                } while (collecting);
                if (monitoredContext == null ? context == null : monitoredContext.equals(context))
                {
                    if (Trace.isOn(16, true))
                    {
                        StringBuilder msg = new StringBuilder("[JCoAPI] ")
                            .append("ConnectionMonitor ")
                            .append("reports ").append(monitoredData.size())
                            .append(" connections. Data was collected by an other thread.");
                        Trace.fireTrace(16, msg.toString());
                    }
                    return monitoredData;
                }
            }
            collecting = true;
        }
        // Data is gathered into a fresh list, so waiters never see a list that is still being
        // filled.
        List<MonitoredConnectionData> monitoredDataTmp = new ArrayList<MonitoredConnectionData>();
        RuntimeException exception = null;
        try
        {
            // Runs without holding mutex, so the connection manager and server manager are not
            // called under this monitor's lock.
            ConnectionManager.getConnectionManager().getMonitoredData(context, monitoredDataTmp);
            JCoRuntimeFactory.getRuntime().getIServerManagerInstance().getMonitoredData(monitoredDataTmp);
        }
        catch (RuntimeException exc)
        {
            exception = exc;
        }
        finally
        {
            // Trace failures are swallowed so that collecting is always reset below; otherwise
            // every later caller would wait forever.
            try
            {
                if (Trace.isOn(exception == null ? 16 : 2, true))
                {
                    StringBuilder msg = new StringBuilder("[JCoAPI] ")
                        .append("ConnectionMonitor ");
                    if (exception != null)
                    {
                        msg.append("thrown exception ").append(exception.toString());
                    }
                    else
                    {
                        msg.append("reports ").append(monitoredDataTmp.size()).append(" connections.");
                    }
                    Trace.fireTrace(exception == null ? 16 : 2, msg.toString(),
                        exception);
                }
            }
            catch (RuntimeException re)
            {    //ignore it
            }
            // Publishing the new list, clearing collecting and waking all waiters happen together
            // under the lock. Skipping notifyAll would leave waiters blocked.
            synchronized (mutex)
            {
                monitoredData = monitoredDataTmp;
                monitoredContext = context;
                collecting = false;
                mutex.notifyAll();
            }
        }
        if (exception != null)
        {
            // The original failure is rethrown only to the thread that did the gathering, wrapped
            // as an internal JCo error.
            throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL",
                "Unable to collect monitoring data, caused by " + exception.toString(), exception);
        }
        return monitoredDataTmp;
    }
}
