/*
 * Routes JCo runtime trace output into SAP logging under one location and a category nested four
 * levels below the root. initialize builds a single instance and registers it with Trace.
 * getTraceLevel turns the location's effective severity into JCo trace-level bits and calls
 * Trace.writeInfo when that severity changes. trace maps JCo severity bits back to a logging
 * severity.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

public final class SapLoggingTrace extends Trace implements JCoTraceWriter { 

    private static Location location = null;
    private static Category category;
    private static JCoTraceWriter singleton;
    private int currentSeverity;

    static {
        location = null;
        category = null;
        singleton = null;
        location = Location.getLocation("com.sap.conn.jco");
        String[] categories = {"System", "Server", "Connector", "Rfc"};
        try {
            // Each name nests under the previous one, giving root/System/Server/Connector/Rfc; any
            // exception leaves category at its last assigned value.
            category = Category.getRoot();
            for(int i = 0; i < categories.length; i++)
                category = Category.getCategory(category, categories[i]);
        } catch(Exception exception) { }
    }

    private SapLoggingTrace()
    {
        super();
        // Starts at the value that getTraceLevel maps to level 0, so only a different effective
        // severity triggers writeInfo.
        currentSeverity = 701;
    }

    public static void initialize()
    {
        synchronized(SapLoggingTrace.class)
        {
            // The lock makes concurrent calls create and register exactly one writer.
            if(singleton == null)
            {
                singleton = new SapLoggingTrace();
                Trace.addTraceWriter(singleton);
            }
        }
    }

    public int getTraceLevel() {
        int level = 0;
        // For example, 300 yields 7 (bits 1, 2 and 4); severities not listed yield 0.
        int severity = location.getEffectiveSeverity();
        // map the SAP logging severity to JCo trace level bits
        if(severity == 701)
            level = 0;
        else if(severity == 500)
            level |= 1;
        else if(severity == 400)
            level |= 3;
        else if(severity == 300)
            level |= 7;
        else if(severity == 200)
            level |= 0xf;
        else if(severity == 100)
            level |= 0xff;
        else if(severity == 0)
            level |= 0xff;
        if(currentSeverity != severity)
        {
            currentSeverity = severity;
            Trace.writeInfo(this);
        }
        return level;
    }

    public void trace(int severity, String msg) {
        try {
            if(severity == 0) {
                location.logT(701, msg);
            }
            else {
                // The lowest set bit wins: 6 logs at 400, and 16, with none of the low four bits
                // set, logs at 100.
                if ((severity & 1) != 0) {
                    category.errorT(location, msg);
                }
                else if ((severity & 2) != 0) {
                    location.logT(400, msg);
                }
                else if ((severity & 4) != 0) {
                    location.logT(300, msg);
                }
                else if ((severity & 8) != 0) {
                    location.logT(200, msg);
                }
                else {
                    location.logT(100, msg);
                }
            }
        }
        catch (Throwable th) {
        }
    }

}
