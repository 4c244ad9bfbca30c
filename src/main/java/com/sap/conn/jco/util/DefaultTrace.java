/*
 * Sends trace lines to standard output, standard error, or timestamped files in a directory,
 * starting a new numbered file once the current one passes 20 MiB. The target path is static and
 * shared, while the writer, the file and the rotation counter belong to the instance returned by
 * getListener. setTracePath only records the path and drops the open writer. The next trace call
 * reaches getWriter, which opens the right target lazily. Each trace call then writes one line
 * while holding the shared monitor.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Default trace listener writing to stdout, stderr or rotating trace files.
 */
public final class DefaultTrace extends Trace implements JCoTraceListener {

    private static final String STDOUT = "stdout";
    private static final String STDERR = "stderr";
    /**
     * 20 MiB; getWriter compares the on-disk length against this, so a file can exceed it by the
     * last line written.
     */
    private static final int MAX_TRACE_FILE_LENGTH = 20 * 1024 * 1024;
    /**
     * Produces base names of JCO followed by date and time to the millisecond; both formats use
     * the time zone from JCoRuntime.getPreservedTimeZone, so file names and line stamps agree.
     */
    private static final SimpleDateFormat fmtFileName;
    private static final SimpleDateFormat fmtDateTime;

    /**
     * Static lock held while writing lines, closing the writer and creating the singleton.
     */
    private static final Object monitor = new Object();

    /**
     * Null means standard output; getWriter overwrites it with the normalized target, so after a
     * fallback it may read "." rather than what was set.
     */
    private static String jcoTracePath = null;
    private static JCoTraceListener singleton = null;

    private String baseTraceFileName = "";
    private File traceFile = null;
    private Writer traceWriter = null;
    /**
     * Suffix counter for rotated files; nothing resets it, so names for one base run .1.trc,
     * .2.trc and so on.
     */
    private int files_count = 0;

    static {
        TimeZone timezone = JCoRuntime.getPreservedTimeZone();
        fmtFileName = new SimpleDateFormat("'JCO'yyyyMMdd_HHmmssSSS", Locale.ENGLISH);
        fmtFileName.setTimeZone(timezone);
        fmtDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        fmtDateTime.setTimeZone(timezone);
    }


    public void setTrace(int level,String path) {
        setTraceLevel(level);
        setTracePath(path);
    }

    private void setTraceLevel(int level) {
    	Trace.setJCoTrace(level);
    }

    public void setTracePath(String path) {
        // A change is detected when going from a path to null or to any different non-null string;
        // null to null, or the same string, leaves the open writer in place.
        if(path == null && jcoTracePath != null || (path != null && !path.equals(jcoTracePath))) {
        	// Runs before the new path is stored, so closeTraceWriter judges standard output by
        	// the old path and does not close the writer wrapping System.out or System.err.
        	closeTraceWriter();
        	jcoTracePath = path;
        }
    }


    /**
     * Returns the standalone version of JCO trace level 
     */
    public static int getStandaloneTraceLevel(int internalLevel) {
        return Trace.toExternalTraceLevel(internalLevel);
    }

    public static int getInternalTraceLevel(int standaloneLevel) {
        return Trace.toInternalTraceLevel(standaloneLevel);
    }

    /**
     * Returns the shared trace listener instance, creating it on first use.
     */
    public static JCoTraceListener getListener() {
        synchronized (monitor) {
            if(singleton == null)
                singleton = new DefaultTrace();
            return singleton;
        }
    }

    /**
     * Returns whether tracing goes to stdout or stderr.
     */
    public boolean isStandardOutputOn() {
        return jcoTracePath == null || jcoTracePath.equals(STDOUT) || jcoTracePath.equals(STDERR);
    }

	private Writer createNewFile(File file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			Writer writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
			// The three-byte UTF-8 byte order mark is written straight to the stream before the
			// writer adds anything, and flushed so it leads the file.
			fos.write(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF}, 0, 3);
			fos.flush();
			return writer;
		} catch (IOException ex) {
			if (fos != null) { 
				try { fos.close(); } catch (IOException ex_ignore) {} 
			}
			// trace swallows every Throwable, so when a file cannot be created, trace calls
			// silently produce nothing.
			throw new RuntimeException("JCoTraceWriter cannot create trace file \"" + file.getAbsolutePath() + '\"', ex);
		}
	}

    private void closeTraceWriter(){
		synchronized(monitor) {
			// Writers wrapping System.out or System.err are dropped without being closed, so the
			// process streams stay open.
			if (traceWriter != null && !isStandardOutputOn()) {
				try { traceWriter.close(); } catch (Throwable ignore) {}
			}

			traceWriter = null;
			traceFile = null;
		}
    }

    private Writer getWriter() {
    	
    	if(traceWriter != null) {
    		try {
    			// Rotation relies on trace flushing after every line, because buffered text does
    			// not yet count in File.length.
    			if (traceFile != null && traceFile.length() > MAX_TRACE_FILE_LENGTH) 
    			{
    				// recreate new trace file with similar name and incremented counter
    				traceWriter.close();
					// With base name B, the first file is "B.trc" and later rollovers produce
					// "B.1.trc", "B.2.trc", and so on; the builder capacity is only a hint.
					traceFile = new File(new StringBuilder(baseTraceFileName.length() + 9).append(baseTraceFileName).append('.').append(++files_count).append(".trc").toString());
					traceWriter = new BufferedWriter(createNewFile(traceFile));
					
					Trace.writeInfo(this);
    			}
    		} catch (IOException ex) {
    			throw new RuntimeException("JCoTraceWriter caught exception: " + ex.toString(), ex);
    		}
    	} else {
    		// Reached on first use and after setTracePath has dropped the writer.
    		String path = jcoTracePath != null ? jcoTracePath : STDOUT;
            if (path.equalsIgnoreCase(STDOUT)) {
            	traceWriter = new BufferedWriter(new OutputStreamWriter(System.out));
            	path = STDOUT;
            } else if (path.equalsIgnoreCase(STDERR)) {
            	traceWriter = new BufferedWriter(new OutputStreamWriter(System.err));
            	path = STDERR;
            } else {
                // A path that is not an existing directory, including a file name, falls back to
                // the current working directory.
                if (!new File(path).isDirectory())
                	path = ".";

                StringBuilder traceFileName = new StringBuilder(path.length() + 26)
                    .append(path).append(File.separatorChar)
                    .append(fmtFileName.format(new Date()));
                	
                // Kept without the ".trc" suffix so that rotated files can append ".N.trc" to it.
                baseTraceFileName = traceFileName.toString(); // save the base trace file name
                traceFileName.append(".trc");
                traceFile = new File(traceFileName.toString());
                traceWriter = new BufferedWriter(createNewFile(traceFile));
            }

            // Normalizes the stored path: "STDOUT" becomes "stdout" and a missing directory
            // becomes ".". A later setTracePath with the original string then counts as a change
            // and reopens the target.
            jcoTracePath = path; // save the changed jco trace path
            
            Trace.writeInfo(this);
    	}
        
        return traceWriter;
    }

    /**
     * Each line holds the thread name, the thread id in angle brackets and the timestamp in
     * brackets, then the message and CRLF, e.g. "main <1> [...]: text".
     */
    public void trace(int messageLevel, String message) {
    	try {
        synchronized(monitor) {
            Writer o = getWriter();
            Thread current = Thread.currentThread();
            o.write(current.getName());
            o.write(" <");
            o.write(Long.toString(current.getId()));
            o.write("> [");
            o.write(fmtDateTime.format(new Date()));
            o.write("]: ");
            o.write(message);
            o.write(JCoRuntime.CRLF);
            // Flushing every line keeps output visible promptly and keeps the file length current
            // for the rotation check.
            o.flush();
        }
    	} catch(Throwable ex) {
    		// failures while tracing are ignored
    	}
    }
}
