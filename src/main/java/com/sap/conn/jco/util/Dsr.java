/*
 * Records one jDSR statistics record per client execute or server dispatch. setState("1") probes
 * the classpath once through initDsr and sets bits in the shared static dsr_state, and
 * createMonitor hands out an instance only when all four bits are set. On an instance,
 * openDsrRecord must run before closeDsrRecord. Open builds the passport, record set and main
 * record from the passport bytes and start time, and close fills in timings and byte counts,
 * writes the record and clears the three objects. Throwables raised inside their try blocks are
 * traced rather than rethrown.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.Trace;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIMainRecord;
import com.sap.jdsr.writer.DsrIPassport;
import com.sap.jdsr.writer.DsrIRecordSet;

public final class Dsr
{
	private static String dsrCompName = "SAP Java Connector";

    /**
     * Bit flags combined in dsr_state; INITED and DSR_IN_CLASSPATH come from initDsr, the other
     * two from setState.
     */
    private static final byte INITED = 0x01;
    private static final byte DSR_IN_CLASSPATH = 0x02;
    private static final byte RFC_DSR_INITED = 0x04;
    private static final byte DSR_STATE_ON = 0x08;
    
	public static final int DSR_ACTION_CLIENT_EXECUTE = 0;
	public static final int DSR_ACTION_SERVER_DISPATCH = 1;

	private static final String[] action_info = { "JCoClient.execute", "JCoServer.dispatchRequest"};

	/**
	 * Starts at zero, so createMonitor returns null until setState("1") has succeeded.
	 */
	private static byte dsr_state = 0;

    public static void setDsrComponentName(String dsrName)
    {
        if(dsrName == null || dsrName.length() <= 0)
            return;
        
        dsrCompName = dsrName;
    }

    public static void setState(String value)
    {
        if(value == null)
            return;

        // Only "1" and "0" change the state; any other non-null value is ignored.
        if("1".equals(value))
        {
            if(!initDsr())
            {
            	Trace.fireTraceCritical( "[JCoAPI] jDSR library not found in CLASSPATH. Please check CLASSPATH." );
            	throw new JCoRuntimeException( 150,  "JCO_ERROR_DSR_LOAD_ERROR",
                                               "jDSR library not found in CLASSPATH. Please check CLASSPATH.");        	
            }
            // RFC_DSR_INITED is set only here, so a later "0" clears just DSR_STATE_ON, and
            // another "1" turns it back on without probing again.
            dsr_state |= DSR_STATE_ON | RFC_DSR_INITED;
        }
        else
            if("0".equals(value))
                dsr_state &= ~DSR_STATE_ON;
    }

    public static Dsr createMonitor()
	{
		// Exact equality with all four bits: after setState("1") the state is 0x0F and a monitor
		// is returned; after setState("0") it is 0x07 and the result is null.
		return (dsr_state == (INITED | DSR_IN_CLASSPATH | RFC_DSR_INITED | DSR_STATE_ON))?new Dsr():null;
	}

    private static boolean initDsr()
	{
		// The probe runs only once, because INITED is set in the finally block even when the class
		// lookup fails; later calls reuse the stored DSR_IN_CLASSPATH bit.
		if((dsr_state & INITED) == 0)
		{
			try { Class.forName("com.sap.jdsr.writer.DsrFactory"); dsr_state |= DSR_IN_CLASSPATH; }
			catch(Exception e) { /* doesn't matter */ }
			finally { dsr_state |= INITED; }
		}

		return ((dsr_state & DSR_IN_CLASSPATH) != 0);
	}

	private DsrIRecordSet dsrRecordSet;
    private DsrIMainRecord dsrMainRecord;
    private DsrIPassport dsrPassport;

	public void openDsrRecord(long handle, int action_type, byte[] passport_bytes, long start_time)
	{
		boolean withTrace = Trace.isOn(4);
		if(withTrace)
			Trace.fireTrace(4, "[JCoAPI] openDsrRecord for connection with handle " + handle + " [enter]");
		if(passport_bytes != null)
		{
			try
			{
				if(dsrPassport == null)
					dsrPassport = DsrFactory.makeDsrPassport();

				// The record set is created once per instance and reused by later opens. For
				// server dispatch it is named with the configured component name; otherwise the
				// passport bytes are parsed first and their component name is used.
				if(dsrRecordSet == null)
				{
					if(action_type == DSR_ACTION_SERVER_DISPATCH)
						dsrRecordSet = DsrFactory.makeDsrRecordSet(dsrCompName);
					else
					{
						dsrPassport.setByNetPassport(passport_bytes);
						dsrRecordSet = DsrFactory.makeDsrRecordSet(dsrPassport.getCompName());
					}
				}
                if(dsrRecordSet == null)
                {
                    Trace.fireTrace(1, "[JCoAPI] openDsrRecord(): error in jdsr library:DsrFactory.makeDsrRecordSet returns null");
	                return;
                }
                // The certificate record is refreshed from the passport bytes on every open, even
                // when the record set is reused.
                dsrRecordSet.getCertRecord().setByNetPassport(passport_bytes);
                dsrMainRecord = dsrRecordSet.getMainRecord();
                dsrMainRecord.setStartTime(start_time);
			}
			catch (Throwable t)
			{
                Trace.fireTrace(1, "[JCoAPI] openDsrRecord(): error in jdsr library:" + t.toString());
			}
		}
        else
            Trace.fireTrace(2, "[JCoAPI] openDsrRecord(): passport isn't set");
		if(withTrace)
			Trace.fireTrace(4, "[JCoAPI] openDsrRecord for connection with handle " + handle + "   [leave]");
	}
	
	/**
	 * Does nothing unless an earlier open set dsrMainRecord; dsr_action indexes action_info, so it
	 * must be 0 or 1.
	 */
	public void closeDsrRecord(long handle, int dsr_action, String rfm_name, long time_total, long time_middleware, long time_handle_request,
		long num_sent_bytes, long num_received_bytes)
	{
		boolean withTrace = Trace.isOn(4);
		boolean isWritten = false;
		if(withTrace)
			Trace.fireTrace(4, "[JCoAPI] closeDsrRecord for connection with handle " + handle + "  [enter]");
		if(dsrMainRecord != null)
		{
			try
			{
				dsrMainRecord.setAction(action_info[dsr_action]);
				dsrMainRecord.setActionType(dsr_action);
				// Times and byte counts arrive as long; the timings are narrowed to int for the
				// record.
				dsrMainRecord.setRespTime((int)time_total);
				dsrMainRecord.setCpuTime(0);				
				// Wait time is the middleware time for a client execute and the request-handling
				// time for a server dispatch.
				dsrMainRecord.setWaitTime((dsr_action == DSR_ACTION_CLIENT_EXECUTE) ? (int)time_middleware : (int)time_handle_request);
				StringBuffer addInfo = new StringBuffer("Calling rfc module ");
				addInfo.append(rfm_name);
				addInfo.append(" [bytes received ");
				addInfo.append(num_received_bytes);
				addInfo.append(", bytes sent ");
				addInfo.append(num_sent_bytes);
				addInfo.append("]");
				dsrMainRecord.setAddInfo(addInfo.toString());
				dsrMainRecord.setGenTime(0);
				dsrMainRecord.setLoadTime(0);
				dsrMainRecord.setMaxMem(0);
				dsrMainRecord.setNetTime(0);
				dsrMainRecord.setService(0);

				dsrMainRecord.setTransId(dsrPassport.getTransId());
				isWritten = dsrRecordSet.write();
				if(!isWritten)
					Trace.fireTrace(2, "[JCoAPI] Dsr Recordset cannot be written.");
			}
			catch (Throwable t)
			{
                Trace.fireTrace(1, "[JCoAPI] closeDsrRecord(): error in jdsr library:" + t.toString());
			}
			if(withTrace)
				Trace.fireTrace(4, "[JCoAPI] writeDsrRecord for connection with handle " + handle + " returns " + isWritten);
            // These clears run after the write attempt whether it returned false or threw, leaving
            // the reused objects empty for the next open.
            dsrRecordSet.clear();
            dsrMainRecord.clear();
            dsrPassport.clear();
			if(withTrace)
				Trace.fireTrace(4, "[JCoAPI] closeDsrRecord for connection with handle " + handle + "  [leave]");
		}
	}    
}
