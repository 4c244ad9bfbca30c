package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.JCoTraceWriter;
import com.sap.conn.rfc.api.RfcApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static trace facade of the runtime. Messages go to the registered trace listeners, filtered by the
 * runtime trace level, and to the registered trace writers, filtered by the level each writer
 * reports.
 * <p>
 * Internally the level is a bit mask: 1 errors, 2 warnings, 4 infos, 8 API calls, 16 RFC calls, 32
 * parameter dumps, 64 metadata dumps, 128 full detail. The public trace level n (0 to 10) switches on
 * the lowest n bits.
 * <p>
 * The system properties jco.trace_level.system and jco.trace_path.system, read once at class
 * initialization, give a minimum trace level and a trace path that cannot be changed.
 */
public abstract class Trace {

	private static final String CRLF = System.getProperty("line.separator");

	/** Highest public trace level. */
	private static final int MAX_LEVEL = 10;

	private static final String MASKED_VALUE = "********";

	private static final CopyOnWriteArrayList<JCoTraceListener> listeners = new CopyOnWriteArrayList<JCoTraceListener>();
	private static final CopyOnWriteArrayList<JCoTraceWriter> writers = new CopyOnWriteArrayList<JCoTraceWriter>();

	/** The trace path given by jco.trace_path.system, or null. */
	static final String systemTracePath;

	/** The public trace level given by jco.trace_level.system; the level is never set lower. */
	private static final int systemTraceLevel;

	/** The runtime trace level as a bit mask. */
	static volatile int internalLogLevel;

	/** The first message written, null until one is written. */
	static volatile String firstTraceEntry = null;

	static {
		String path = null;
		int level = 0;
		try {
			path = System.getProperty("jco.trace_path.system");
			String value = System.getProperty("jco.trace_level.system");
			if (value != null)
				level = Integer.parseInt(value.trim());
		}
		catch (RuntimeException ex) {
			// an unreadable or invalid value leaves the default
		}
		systemTracePath = path;
		systemTraceLevel = clamp(level);
		internalLogLevel = toInternalTraceLevel(systemTraceLevel);
	}

	protected Trace() {
	}

	private static int clamp(int level) {
		return level < 0 ? 0 : level > MAX_LEVEL ? MAX_LEVEL : level;
	}

	/**
	 * Turns a public trace level into the bit mask of its lowest level bits, e.g. 3 into 7.
	 */
	public static int toInternalTraceLevel(int externalLevel) {
		return (1 << clamp(externalLevel)) - 1;
	}

	/**
	 * Turns a bit mask into the public trace level of its highest bit, e.g. 7 into 3.
	 */
	public static int toExternalTraceLevel(int internalLevel) {
		return clamp(32 - Integer.numberOfLeadingZeros(internalLevel));
	}

	/**
	 * Sets the runtime trace level. The level is kept within 0 to 10 and not below the system trace
	 * level.
	 *
	 * @return the public trace level that is now in effect
	 */
	public static int setJCoTrace(int level) {
		level = clamp(level);
		if (level < systemTraceLevel)
			level = systemTraceLevel;
		internalLogLevel = toInternalTraceLevel(level);
		return level;
	}

	/**
	 * Returns whether messages of the given level are written, to the listeners by the runtime
	 * trace level or to one of the writers by its own level.
	 */
	public static boolean isOn(int level) {
		return isOn(level, true);
	}

	/**
	 * Returns whether messages of the given level are written. With checkWriters false only the
	 * runtime trace level counts.
	 */
	public static boolean isOn(int level, boolean checkWriters) {
		if ((internalLogLevel & level) != 0)
			return true;
		if (checkWriters) {
			for (JCoTraceWriter writer : writers) {
				try {
					if ((writer.getTraceLevel() & level) != 0)
						return true;
				}
				catch (Throwable th) {
					// a failing writer does not want anything
				}
			}
		}
		return false;
	}

	public static void addTraceListener(JCoTraceListener listener) {
		if (listener != null)
			listeners.addIfAbsent(listener);
	}

	public static void removeTraceListener(JCoTraceListener listener) {
		listeners.remove(listener);
	}

	public static int getTraceListenerCount() {
		return listeners.size();
	}

	public static void addTraceWriter(JCoTraceWriter writer) {
		if (writer != null)
			writers.addIfAbsent(writer);
	}

	public static void removeTraceWriter(JCoTraceWriter writer) {
		writers.remove(writer);
	}

	/**
	 * Writes message to the listeners if the runtime trace level includes a bit of level, and to
	 * every writer whose level includes one. Critical messages (level 0) go to all of them.
	 * Exceptions of listeners and writers are ignored.
	 */
	private static void write(int level, String message) {
		boolean critical = level == 0;
		boolean written = false;
		if (critical || (internalLogLevel & level) != 0) {
			for (JCoTraceListener listener : listeners) {
				try {
					listener.trace(level, message);
					written = true;
				}
				catch (Throwable th) {
					// failures while tracing are ignored
				}
			}
		}
		for (JCoTraceWriter writer : writers) {
			try {
				if (critical || (writer.getTraceLevel() & level) != 0) {
					writer.trace(level, message);
					written = true;
				}
			}
			catch (Throwable th) {
				// failures while tracing are ignored
			}
		}
		if (written && firstTraceEntry == null)
			firstTraceEntry = message;
	}

	public static void fireTrace(int level, String message) {
		write(level, String.valueOf(message));
	}

	/**
	 * Appends the throwable: its full stack trace at level 128, else its text.
	 */
	public static void fireTrace(int level, String message, Throwable th) {
		StringBuilder sb = new StringBuilder(256).append(message);
		appendThrowable(sb, th, isOn(128));
		write(level, sb.toString());
	}

	public static void fireTrace(int level, Throwable th) {
		StringBuilder sb = new StringBuilder(256);
		appendThrowable(sb, th, isOn(128));
		write(level, sb.toString());
	}

	/**
	 * With withCallStack true the current call stack is appended.
	 */
	public static void fireTrace(int level, String message, boolean withCallStack) {
		StringBuilder sb = new StringBuilder(256).append(message);
		if (withCallStack)
			appendCallStack(sb);
		write(level, sb.toString());
	}

	/**
	 * Writes an error message regardless of the trace level, also to the RFC error log.
	 */
	public static void fireTraceCritical(String message) {
		writeCritical(String.valueOf(message));
	}

	/**
	 * Writes an error message with the stack trace of th regardless of the trace level.
	 */
	public static void fireTraceCritical(String message, Throwable th) {
		StringBuilder sb = new StringBuilder(512).append(message);
		appendThrowable(sb, th, true);
		writeCritical(sb.toString());
	}

	/**
	 * Writes an error message regardless of the trace level; with withCallStack true the current
	 * call stack is appended.
	 */
	public static void fireTraceCritical(String message, boolean withCallStack) {
		StringBuilder sb = new StringBuilder(512).append(message);
		if (withCallStack)
			appendCallStack(sb);
		writeCritical(sb.toString());
	}

	private static void writeCritical(String message) {
		write(0, message);
		try {
			RfcApi.runtime.getRfcTraceWriter().criticalTrace(message + CRLF);
		}
		catch (Throwable th) {
			// no RFC error log available
		}
	}

	private static void appendThrowable(StringBuilder sb, Throwable th, boolean withStackTrace) {
		if (sb.length() > 0)
			sb.append(withStackTrace ? CRLF : " ");
		if (th == null) {
			sb.append("null");
		}
		else if (withStackTrace) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			th.printStackTrace(pw);
			pw.flush();
			String text = sw.toString();
			if (text.endsWith(CRLF))
				text = text.substring(0, text.length() - CRLF.length());
			sb.append(text);
		}
		else {
			sb.append(th.toString());
		}
	}

	private static void appendCallStack(StringBuilder sb) {
		String self = Trace.class.getName();
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (!element.getClassName().equals(self))
				sb.append(CRLF).append("\tat ").append(element);
		}
	}

	/**
	 * Writes the information header (versions, Java, operating system, trace settings and runtime
	 * properties) to listener.
	 */
	public static void writeInfo(JCoTraceListener listener) {
		try {
			listener.trace(4, info());
		}
		catch (Throwable th) {
			// failures while tracing are ignored
		}
	}

	/**
	 * Writes the information header to writer.
	 */
	public static void writeInfo(JCoTraceWriter writer) {
		try {
			writer.trace(4, info());
		}
		catch (Throwable th) {
			// failures while tracing are ignored
		}
	}

	private static String info() {
		StringBuilder sb = new StringBuilder(1024);
		String rfcVersion;
		try {
			rfcVersion = RfcApi.RfcGetVersion();
		}
		catch (Throwable th) {
			rfcVersion = "unknown";
		}
		sb.append("[JCoAPI] JCo ").append(JCoRuntime.getRuntimeVersion()).append(" [").append(rfcVersion).append(']');
		sb.append(CRLF).append("Java:  ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(", ").append(System.getProperty("java.vm.name"))
				.append(' ').append(System.getProperty("java.vm.version")).append(')');
		sb.append(CRLF).append("OS:    ").append(System.getProperty("os.name")).append(' ')
				.append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(')');
		Properties props = JCoRuntime.properties;
		String path = props == null ? null : props.getProperty(JCoRuntime.JCO_TRACE_PATH);
		if (path == null)
			path = systemTracePath;
		int level = internalLogLevel;
		sb.append(CRLF).append("Trace: level ").append(toExternalTraceLevel(level)).append(" (mask 0x")
				.append(Integer.toHexString(level)).append("), path ").append(path == null ? "stdout" : path);
		if (props != null)
			sb.append(CRLF).append("Properties:").append(bufferForConnectionProperties(props));
		return sb.toString();
	}

	private static boolean isSecret(String key) {
		return key.endsWith("passwd") || key.endsWith("mysapsso2") || key.endsWith("x509cert") || key.endsWith("_token");
	}

	/**
	 * Renders properties as sorted key=value lines, one line per property with a leading line
	 * break. The values of passwords, logon tickets, certificates and tokens are masked.
	 */
	public static CharSequence bufferForConnectionProperties(Properties properties) {
		if (properties == null)
			return new StringBuilder("null");
		TreeSet<String> keys = new TreeSet<String>(properties.stringPropertyNames());
		StringBuilder sb = new StringBuilder(keys.size() * 48 + 16);
		for (String key : keys) {
			String value = properties.getProperty(key);
			sb.append(CRLF).append('\t').append(key).append('=');
			if (value != null && value.length() > 0 && isSecret(key))
				sb.append(MASKED_VALUE);
			else
				sb.append(value);
		}
		return sb;
	}

	/**
	 * Appends the parameter lists of a function that runs on the server: with imports the import,
	 * changing and table parameters, with exports the export, changing and table parameters, with
	 * withMetaData also their metadata.
	 */
	public static void dumpFunction(StringBuilder sb, boolean withMetaData, boolean imports, boolean exports, JCoFunction function) {
		if (function == null) {
			sb.append(CRLF).append("function is null");
			return;
		}
		boolean supportsASXML = function instanceof AbapFunction && ((AbapFunction) function).supportsASXML();
		dumpFunction(sb, withMetaData, imports, exports, function.getName(), function.getImportParameterList(),
				function.getChangingParameterList(), function.getExportParameterList(),
				function.getTableParameterList(), function.getTableParameterList(), supportsASXML);
	}

	/**
	 * Appends the parameter lists of a function call: with imports the import, changing and
	 * incoming table parameters, with exports the export, changing and outgoing table parameters,
	 * with withMetaData also their metadata.
	 */
	public static void dumpFunction(StringBuilder sb, boolean withMetaData, boolean imports, boolean exports, String functionName,
			JCoParameterList input, JCoParameterList changing, JCoParameterList output,
			JCoParameterList tablesIn, JCoParameterList tablesOut, boolean supportsASXML) {
		sb.append(CRLF).append("Function ").append(functionName);
		if (supportsASXML)
			sb.append(" (supports ASXML)");
		if (imports) {
			dumpList(sb, "Importing", input, withMetaData);
			dumpList(sb, "Changing", changing, withMetaData);
			dumpList(sb, "Tables", tablesIn, withMetaData);
		}
		if (exports) {
			dumpList(sb, "Exporting", output, withMetaData);
			dumpList(sb, "Changing", changing, withMetaData);
			dumpList(sb, "Tables", tablesOut, withMetaData);
		}
	}

	private static void dumpList(StringBuilder sb, String label, JCoParameterList list, boolean withMetaData) {
		if (list == null)
			return;
		sb.append(CRLF).append(label).append(':');
		try {
			if (withMetaData && list instanceof AbstractRecord)
				sb.append(CRLF).append(((AbstractRecord) list).getMetaData());
			sb.append(CRLF).append(list);
		}
		catch (Throwable th) {
			sb.append(CRLF).append("cannot dump: ").append(th);
		}
	}
}
