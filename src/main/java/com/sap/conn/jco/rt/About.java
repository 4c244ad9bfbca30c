package com.sap.conn.jco.rt;

import com.sap.conn.jco.util.AboutDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Displays a dialog with information about JCo and its runtime environment.
 */
public final class About extends AboutDialog
{
	/**
	 * Shown when the archive or native library path cannot be found.
	 */
	private static final String NOT_FOUND = "not found";
	private static final String UNKNOWN = "unknown";
	
	/** Constructs a new JCo about dialog. */
	public About()
	{
		super("SAP Java Connector");
		
		String jar_path = NOT_FOUND;
		String lib_path = NOT_FOUND;
		// Used when the runtime cannot be loaded; otherwise replaced by the runtime's own version.
		String jco_version = "3.1.9 (2024-03-19)";
		String jco_middleware = UNKNOWN;
		String jco_lib_version = UNKNOWN;
		String jco_error = null;
		
		// Catches Throwable so that a missing native library or a failure to link still yields a
		// dialog with defaults and the stack trace.
		try {
			jar_path = getOwnFilePath();
			
			JCoRuntime rt = JCoRuntimeFactory.getRuntime();
			jco_version = rt.getVersion();
			// If either property is null, the string contains "null".
			jco_middleware = rt.getMiddlewarePropertyValue("jco.middleware.name") +
			                 ' ' + rt.getMiddlewarePropertyValue("jco.middleware.version");
			jco_lib_version = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version");
			lib_path = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_path");
		}
		catch (Throwable th) {
			StringWriter sw = new StringWriter();
			PrintWriter  pw = new PrintWriter(sw);
			th.printStackTrace(pw);
			pw.close();
			jco_error = sw.toString();
			System.out.println(jco_error);
		}
		
		// Sections are always added, whether or not initialization failed, so the output layout
		// stays the same.
		Section section = new Section("Versions");
		section.addEntry("JCo API", jco_version);
		section.addEntry("JCo middleware", jco_middleware);
		section.addEntry("JCo library", jco_lib_version);
		addSection(section);
		
		section = new Section("Library Paths");
		section.addEntry("JCo archive", jar_path);
		section.addEntry("JCo library", lib_path);
		addSection(section);
		
		// The Initialization section appears only when loading the runtime threw.
		if (jco_error != null) {
			section = new Section("Initialization");
			section.addEntry("JCo error", jco_error);
			addSection(section);
		}
	}
	
	/**
	 * Shows the about information.
	 */
	public static void main(String[] args)
	{
		// show information dialog
		new About().show(args);
	}
	
	/**
	 * Returns the about dialog's output as a String. 
	 * @return output String
	 */
	public static String getAboutOutputAsString()
	{
	    StringWriter   sw = new StringWriter();
	    PrintWriter    pw = new PrintWriter(sw);
	    About          ab = new About();
        ab.printTo(pw);
	    pw.close();
	    return sw.getBuffer().toString();
	}
	
	/**
	 * Returns if the JCo native layer library is
	 * available for the JCo runtime.
	 * @return <code>true</code> if the underlying JCo runtime
	 * is an extended runtime which provides a JCo native layer.
	 * <code>false</code> otherwise.
	 */
    public static boolean isNativeLayerAvailable()
    {
        try {
            JCoRuntime rt = JCoRuntimeFactory.getRuntime();
            String middleware_native_version = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version");
            // A runtime without a native layer reports null for this property; any failure to get
            // the runtime also counts as unavailable.
            return middleware_native_version != null;
        }
        catch (Throwable e)
        {
            return false;
        }
    }
	
}
