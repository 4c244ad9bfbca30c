/*
 * Each test runs the console program's main once, feeding a script of answers, then checks the
 * captured output or the files the run wrote. All tests share the test system started in
 * startSystem and the destination file it writes. The run method swaps System.in and System.out,
 * answers a prompt only when the last printed line matches the next script entry, and restores the
 * streams afterwards. It also unregisters the providers main registered, which the next run needs
 * before it can register its own.
 */
package com.sap.conn.jco.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataProvider;

import standin.TestSystem;

/**
 * Drives the console program JRfcTest through main with typed answers against the stand-in system,
 * one run per menu entry, and checks what it prints.
 */
public class JRfcTestConsoleTest
{
	/**
	 * A destination file of this name is written in startSystem, so typing it makes the program
	 * load logon data from the file instead of prompting for it.
	 */
	private static final String DEST = "JRfcTestConsoleTest_DEMO";

	/**
	 * The text every connection test call is expected to echo back; tests count its occurrences to
	 * learn how many calls ran.
	 */
	private static final String REQUTEXT = "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890";

	@BeforeClass
	public static void startSystem() throws Exception
	{
		// start only launches the system once per JVM, and writeDestination puts
		// DEST.jcoDestination into the working directory, where the program looks for it.
		TestSystem.start();
		TestSystem.writeDestination(DEST);
	}

	@Test
	public void connectionTestWithDestinationFileCallsAsOftenAsAsked() throws Exception
	{
		String out = run("choose a test", "#ConnectionTest", "Enter the destination name:", DEST,
				"Enter numer of calls", "2", "choose a test", "E");
		assertTrue(out, out.contains("Loaded properties for the destination " + DEST));
		assertEquals(out, 2, count(out, "Export Parameter ECHOTEXT: " + REQUTEXT));
		// With two calls the pause falls only between them; run answers it with an empty line
		// because the script has no entry for it.
		assertEquals(out, 1, count(out, "Hit return key for next RFC call"));
		assertTrue(out, out.contains("Export Parameter RESPTEXT: Stand-in system NSP, client 001, user DEMO"));
		assertTrue(out, out.contains("CONNECTION_TEST finished"));
	}

	@Test
	public void systemInfoThroughTypedInLoadBalancingDestination() throws Exception
	{
		// No file exists for this name, so the program asks for each logon field and the script
		// answers them in order.
		String out = run("choose a test", "#SystemInfo", "Enter the destination name:", "JRfcTestConsoleTest_LB",
				"Use load balancing", "Y", "R/3 system name", "NSP", "Message server..", "127.0.0.1",
				"Message server service", TestSystem.MSSERV, "Selected group", "PUBLIC",
				"Client", "001", "UserID", "DEMO", "Password", "welcome1");
		assertTrue(out, out.contains("type        B"));
		assertTrue(out, out.contains("msserv      " + TestSystem.MSSERV));
		assertTrue(out, out.contains("group       PUBLIC"));
		assertTrue(out, out.contains("System ID          NSP"));
		assertTrue(out, out.contains("Host               standin"));
		assertTrue(out, out.contains("System Info finished"));
	}

	@Test
	public void performanceTestSendsAndReceivesTheFourTables() throws Exception
	{
		String out = run("choose a test", "#PerformanceTest", "Enter the destination name:", DEST,
				"LGET0332", "3", "LGET1000", "2", "LGIT0332", "4", "LGIT1000", "5");
		assertTrue(out, out.contains("Export Parameter EXITCODE: O"));
		assertTrue(out, out.contains("Export table (length 0332):  #Lines = 3: OK"));
		assertTrue(out, out.contains("Export table (length 1000):  #Lines = 2: OK"));
		assertTrue(out, out.contains("Import table (length 0332):  #Lines = 4: OK"));
		assertTrue(out, out.contains("Import table (length 1000):  #Lines = 5: OK"));
	}

	@Test
	public void structureTestEchoesStructureAndTable() throws Exception
	{
		String out = run("choose a test", "#StructureTest", "Enter the destination name:", DEST);
		// Cutting the output between the two markers confines the field checks to the echoed
		// structure; if either marker is absent, substring throws.
		String echo = out.substring(out.indexOf("Export Parameter ECHOSTRUCT:"), out.indexOf("Internal Table RFCTABLE:"));
		assertTrue(echo, echo.contains("RFCCHAR4: EXT."));
		assertTrue(echo, echo.contains("RFCHEX3: 313233"));
		assertTrue(echo, echo.contains("RFCDATE: 1996-09-24"));
		assertTrue(echo, echo.contains("RFCTIME: 12:45:00"));
		assertTrue(echo, echo.contains("RFCFLOAT: 1000000.0"));
		assertTrue(out, out.contains("Line No.: 2"));
		assertTrue(out, out.contains("RFCDATA1: Stand-in system NSP: row 2"));
	}

	@Test
	public void tranRfcTestConfirmsEachTidInTheTidFile() throws Exception
	{
		File tids = new File("trfctest.tid");
		// Deleting the file first leaves only this run's entries: one header line plus one line
		// per call, so 3 lines for 2 calls.
		tids.delete();
		String out = run("choose a test", "#TranRfcTest", "Enter the destination name:", DEST,
				"Enter numer of calls", "2");
		assertTrue(out, out.contains("TRANSACTIONAL_RFC finished"));
		List<String> lines = Files.readAllLines(tids.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.get(0), lines.get(0).startsWith("***   TID-MANAGEMENT"));
		assertEquals(lines.toString(), 3, lines.size());
		for (String line : lines.subList(1, 3))
			assertTrue(line, line.matches("[0-9A-F]{24} +CONFIRMED +"));
	}

	@Test
	public void raiseErrorReportsTheRaisedMessage() throws Exception
	{
		String out = run("choose a test", "#RfcRaiseError", "Enter the destination name:", DEST,
				"Enter parameter", "JRfcTestConsoleTest");
		assertTrue(out, out.contains("Test success, thrown exception was com.sap.conn.jco.JCoException: (104) JCO_ERROR_SYSTEM_FAILURE: "
				+ "Message of type E raised by RFC_RAISE_ERROR JRfcTestConsoleTest"));
		assertTrue(out, out.contains("RFC Raise Error Test finished"));
	}

	@Test
	public void configurationSwitchesTheTracesWrittenForTypedInDirectDestination() throws Exception
	{
		File dir = new File("JRfcTestConsoleTest-trace").getAbsoluteFile();
		// The directory is emptied so that traceFile reads only traces written by this run.
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
		// Trace settings are process-wide, so they are saved here and restored in finally to keep
		// them from leaking into later tests.
		String level = JCo.getProperty("jco.trace_level");
		String path = JCo.getProperty("jco.trace_path");
		String out;
		try {
			// Options 2, 1, 3 and 4 set path, JCo level 4, RFC level 1 and CPIC level 2; the
			// second option 4 enters 4, which is rejected, so CPIC stays 2; "R" returns to the
			// main menu.
			out = run("choose a test", "C", "enter a number", "2", "enter JCo trace path", dir.getPath(),
					"enter a number", "1", "enter JCo trace level", "4", "enter a number", "3", "enter RFC trace level", "1",
					"enter a number", "4", "enter CPIC trace level", "2", "enter a number", "4", "enter CPIC trace level", "4",
					"enter a number", "R",
					"choose a test", "#ConnectionTest", "Enter the destination name:", "JRfcTestConsoleTest_DIRECT",
					"Use load balancing", "N", "Host name", "127.0.0.1", "System number", TestSystem.SYSNR,
					"Client", "001", "UserID", "DEMO", "Password", "welcome1");
		}
		finally {
			// An unset level is restored as "0"; the middleware traces are then switched off.
			JCo.setProperty("jco.trace_level", level == null ? "0" : level);
			JCo.setProperty("jco.trace_path", path);
			JCo.setMiddlewareProperty("jrfc.trace", "0");
			JCo.setMiddlewareProperty("cpic.trace", "0");
		}
		assertTrue(out, out.contains("1. JCo trace level [4]"));
		assertTrue(out, out.contains("2. JCo trace path [" + dir.getPath() + "]"));
		assertTrue(out, out.contains("3. RFC trace level [1]"));
		assertTrue(out, out.contains("4. CPIC trace level [2]"));
		assertTrue(out, out.contains("Exception thrown for your input (java.lang.RuntimeException: level 4 is out of range. allowed are [0..3])"));
		assertEquals(out, 1, count(out, "Export Parameter ECHOTEXT: " + REQUTEXT));
		// Each trace kind is found by file-name prefix, with all matching files joined.
		String jco = traceFile(dir, "JCO"), rfc = traceFile(dir, "jco_rfc"), cpic = traceFile(dir, "CPIC");
		assertTrue(jco, jco.contains("execute(STFC_CONNECTION)"));
		assertTrue(rfc, rfc.contains("FUNCTION STFC_CONNECTION"));
		assertTrue(cpic, cpic.contains("CMSEND"));
	}

	@Test
	public void wrongPasswordAndUnknownHostEndInTheErrorAndTheMenu() throws Exception
	{
		// Both failures return to the menu, so one main run covers both, and the count of 3 menus
		// is the two tests plus the menu left when input ends.
		String out = run("choose a test", "#ConnectionTest", "Enter the destination name:", "JRfcTestConsoleTest_WRONG",
				"Use load balancing", "N", "Host name", "127.0.0.1", "System number", TestSystem.SYSNR,
				"Client", "001", "UserID", "DEMO", "Password", "wrong",
				"choose a test", "#ConnectionTest", "Enter the destination name:", "JRfcTestConsoleTest_NOHOST",
				"Use load balancing", "N", "Host name", "nohost.invalid", "System number", TestSystem.SYSNR,
				"Client", "001", "UserID", "DEMO", "Password", "welcome1");
		assertEquals(out, 2, count(out, "Preparation for CONNECTION_TEST failed"));
		assertTrue(out, out.contains("Key:JCO_ERROR_LOGON_FAILURE"));
		assertTrue(out, out.contains("Key:JCO_ERROR_COMMUNICATION"));
		assertTrue(out, out.contains("'nohost.invalid' unknown"));
		assertFalse(out, out.contains("Export Parameter ECHOTEXT"));
		assertEquals(out, 3, count(out, "choose a test"));
	}

	/**
	 * Runs JRfcTest.main with System.in and System.out replaced and returns what it printed. The
	 * script holds pairs of a prompt part and the answer typed when the last printed line contains
	 * it, in this order; other prompts get an empty line (their default), e.g. the questions about
	 * destinations the runtime has cached when main registers its provider. "#Name" types the
	 * number of menu entry Name. After the script the input ends, which exits the menu.
	 */
	private static String run(final String... script) throws Exception
	{
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The counter is an array so the anonymous stream can advance it and run can check
		// afterwards that the whole script was used.
		final int[] next = { 0 };
		InputStream typed = new InputStream() {
			// line holds the current answer plus newline, pos is how much of it has been read, and
			// unasked counts consecutive prompts answered by default.
			private byte[] line = new byte[0];
			private int pos;
			private int unasked;

			@Override
			public int read()
			{
				byte[] b = new byte[1];
				// The single-byte read goes through the array read, so both share one answer
				// buffer.
				return read(b, 0, 1) < 0 ? -1 : b[0];
			}

			@Override
			public int read(byte[] b, int off, int len)
			{
				// A new answer is chosen only after the previous line has been read completely.
				if (pos == line.length) {
					if (next[0] >= script.length || unasked > 1000)
						return -1;
					String text = new String(printed.toByteArray());
					String answer = "";
					// Only text after the last newline, the prompt now waiting, is matched; e.g.
					// output ending in "Enter the destination name: " matches that entry, and the
					// next entry is typed.
					if (text.substring(text.lastIndexOf('\n') + 1).contains(script[next[0]])) {
						answer = script[next[0] + 1];
						if (answer.startsWith("#"))
							answer = menuNumber(text, answer.substring(1));
						next[0] += 2;
						unasked = 0;
					}
					else
						unasked++;
					line = (answer + "\n").getBytes();
					pos = 0;
				}
				// A caller with a smaller buffer receives part of the line now and the rest on the
				// following reads.
				int n = Math.min(len, line.length - pos);
				System.arraycopy(line, pos, b, off, n);
				pos += n;
				return n;
			}
		};
		InputStream in = System.in;
		PrintStream out = System.out;
		System.setIn(typed);
		// Autoflush makes each prompt reach the buffer before the program blocks reading its
		// answer.
		System.setOut(new PrintStream(printed, true));
		try {
			JRfcTest.main(new String[0]);
		}
		finally {
			System.setIn(in);
			System.setOut(out);
			// Unregistering in finally keeps a failed run from blocking registration in later
			// runs.
			unregisterProviders();
		}
		String text = new String(printed.toByteArray());
		assertEquals("prompts answered\n" + text, script.length, next[0]);
		return text;
	}

	/** The number the last printed menu gives the entry, found by its name. */
	private static String menuNumber(String text, String entry)
	{
		// Requiring whitespace after the name keeps an entry from matching a longer name that
		// begins the same way; the loop keeps the last match, taken from the most recent menu
		// printed, and "0" is returned if none matches.
		Matcher m = Pattern.compile("(\\d+): " + entry + "\\s").matcher(text);
		String number = "0";
		while (m.find())
			number = m.group(1);
		return number;
	}

	/**
	 * main registers its provider for destinations and servers and keeps it; it is unregistered
	 * here, so the next run (and other tests) can register theirs.
	 */
	private static void unregisterProviders() throws Exception
	{
		// The runtime's current providers are read through its non-public static getters, and only
		// those of type SimpleDataProviderImpl are removed, so providers registered elsewhere
		// stay.
		Class<?> env = Class.forName("com.sap.conn.jco.rt.RuntimeEnvironment");
		Method m = env.getDeclaredMethod("getDestinationDataProvider");
		m.setAccessible(true);
		DestinationDataProvider destinations = (DestinationDataProvider) m.invoke(null);
		if (destinations instanceof SimpleDataProviderImpl)
			Environment.unregisterDestinationDataProvider(destinations);
		m = env.getDeclaredMethod("getServerDataProvider");
		m.setAccessible(true);
		ServerDataProvider servers = (ServerDataProvider) m.invoke(null);
		if (servers instanceof SimpleDataProviderImpl)
			Environment.unregisterServerDataProvider(servers);
	}

	private static int count(String text, String part)
	{
		int n = 0;
		// Searching again from i + 1 counts overlapping hits, e.g. "aa" occurs twice in "aaa".
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	private static String traceFile(File dir, String prefix) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (File f : dir.listFiles())
			if (f.getName().startsWith(prefix))
				sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return sb.toString();
	}
}
