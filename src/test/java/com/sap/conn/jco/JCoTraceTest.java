/*
 * Checks where JCo's trace goes: to files in a chosen directory, to the console, to listeners, to
 * a Log4j logger, and into per-thread RFC trace files and a CPIC trace file. saveTrace and
 * restoreTrace wrap every test, capturing the level and path before it and resetting them after
 * it, with the shared listener removed. JCo.getVersion serves as the trigger: it emits a level 4
 * line starting with VERSION_LINE, which the tests look for in files, console output, the
 * listener's record and Log4j events. Each test writes into a directory that newDir creates and
 * empties.
 */
package com.sap.conn.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TestSystem;

/**
 * Runtime trace to files and the console, trace listeners, the Log4j writer, and the RFC and CPIC
 * trace files. Every test restores the trace level and path it found.
 */
public class JCoTraceTest
{
	/**
	 * The prefix of the trace line that carries the version, searched for after each getVersion
	 * call.
	 */
	private static final String VERSION_LINE = "[JCoAPI] JCo version is ";

	private int oldLevel;
	private String oldPath;
	/**
	 * The listener stores each message as "level:message", so the version line shows up as "4:"
	 * followed by VERSION_LINE, which heardVersion matches by prefix.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final JCoTraceListener listener = new JCoTraceListener() {
		public void trace(int level, String message)
		{
			heard.add(level + ":" + message);
		}
	};

	@Before
	public void saveTrace()
	{
		oldLevel = JCo.getTraceLevel();
		oldPath = JCo.getTracePath();
	}

	@After
	public void restoreTrace()
	{
		// The listener is removed first so that it does not stay registered when a test fails
		// before removing it.
		JCo.removeTraceListener(listener);
		JCo.setTrace(oldLevel, oldPath);
	}

	/**
	 * Creates the directory relative to the working directory and deletes its top-level files, so
	 * counts such as exactly one trace file start from zero; subdirectories are not emptied.
	 */
	private static File newDir(String name)
	{
		File dir = new File("JCoTraceTest-" + name);
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
		return dir;
	}

	private static File[] files(File dir, final String regex)
	{
		// String.matches must match the whole file name, not just a part of it.
		return dir.listFiles((d, n) -> n.matches(regex));
	}

	private static String text(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private boolean heardVersion()
	{
		for (String s : heard)
			if (s.startsWith("4:" + VERSION_LINE))
				return true;
		return false;
	}

	@Test
	public void setTraceWritesTraceFileAndListenerHearsToo() throws Exception
	{
		File dir = newDir("file");
		JCo.setTrace(3, dir.getPath());
		assertEquals(3, JCo.getTraceLevel());
		assertEquals(dir.getPath(), JCo.getTracePath());
		assertEquals("3", JCo.getProperty("jco.trace_level"));
		JCo.getVersion();

		// Expected name: "JCO", eight digits, an underscore, nine digits, ".trc"; setTrace
		// followed by one getVersion must leave exactly one such file.
		File[] trc = files(dir, "JCO\\d{8}_\\d{9}\\.trc");
		assertEquals(1, trc.length);
		byte[] head = Files.readAllBytes(trc[0].toPath());
		assertEquals((byte) 0xEF, head[0]);
		assertTrue(text(trc[0]).contains(VERSION_LINE + JCo.getVersion()));

		// a listener beside a file trace: the file keeps being written
		long size = trc[0].length();
		JCo.addTraceListener(listener);
		JCo.getVersion();
		assertTrue(heardVersion());
		assertTrue(trc[0].length() > size);

		// jco.trace_path moves the file trace, jco.trace_level switches it off
		JCo.removeTraceListener(listener);
		File dir2 = newDir("moved");
		// A new path alone starts a new trace file in dir2 at the current level.
		JCo.setProperty("jco.trace_path", dir2.getPath());
		JCo.getVersion();
		assertEquals(1, files(dir2, "JCO.*\\.trc").length);
		JCo.setProperty("jco.trace_level", "0");
		assertEquals(0, JCo.getTraceLevel());
		try {
			// A non-numeric level is refused with an illegal-argument group.
			JCo.setProperty("jco.trace_level", "high");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, ex.getGroup());
		}
	}

	@Test
	public void consoleTraceGivesWayToAListener() throws Exception
	{
		// The real System.out is kept so that finally can put it back.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		File dir = newDir("console");
		// a path change first, so the console writer is made anew on the captured stream
		JCo.setTrace(3, dir.getPath());
		System.setOut(new PrintStream(console, true));
		try {
			// The path "stdout" sends the trace to System.out, which is the capturing stream at
			// this point.
			JCo.setTrace(3, "stdout");
			JCo.getVersion();
			assertTrue(console.toString().contains(VERSION_LINE));

			console.reset();
			JCo.addTraceListener(listener);
			JCo.getVersion();
			assertTrue(heardVersion());
			// Once a listener is registered, the console no longer gets the version line, though
			// the listener does.
			assertFalse(console.toString().contains(VERSION_LINE));
		}
		finally {
			System.setOut(out);
			// leave the default trace on a file, not on the captured stream
			JCo.removeTraceListener(listener);
			JCo.setTrace(3, dir.getPath());
		}
	}

	@Test
	public void log4jFormatRoutesTraceToLog4j() throws Exception
	{
		// Entries read "LEVEL message", so the check looks for "INFO " followed by the version
		// line.
		final List<String> logged = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event)
			{
				logged.add(event.getLevel() + " " + event.getRenderedMessage());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger logger = Logger.getLogger("com.sap.conn.jco");
		// Log4j loggers are global, so the old level is kept and set back in finally along with
		// the appender removal.
		Level level = logger.getLevel();
		logger.addAppender(appender);
		logger.setLevel(Level.INFO);
		try {
			// the same path as -Djco.trace.format=log4j at start
			JCo.setProperty("jco.trace.format", "log4j");
			JCo.getVersion();
			assertTrue(logged.contains("INFO " + VERSION_LINE + JCo.getVersion()));

			// Switching back to "jco" stops the routing: the next getVersion logs nothing to
			// Log4j.
			JCo.setProperty("jco.trace.format", "jco");
			logged.clear();
			JCo.getVersion();
			assertTrue(logged.isEmpty());
			try {
				JCo.setProperty("jco.trace.format", "xml");
				fail();
			}
			catch (JCoRuntimeException ex) {
				assertEquals(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, ex.getGroup());
			}
			// The refused "xml" leaves the format at the previous value, "jco".
			assertEquals("jco", JCo.getProperty("jco.trace.format"));
		}
		finally {
			JCo.setProperty("jco.trace.format", "jco");
			logger.removeAppender(appender);
			logger.setLevel(level);
		}
	}

	@Test
	public void rfcAndCpicTraceFiles() throws Exception
	{
		TestSystem.start();
		// With a pool capacity of 0, no idle connection is kept between the two threads' pings.
		TestSystem.writeDestination("JCoTraceTest", "jco.destination.pool_capacity=0");
		final JCoDestination dest = JCoDestinationManager.getDestination("JCoTraceTest");
		File dir = newDir("rfc");
		String oldRfcPath = JCo.getProperty("jrfc.trace_path");
		JCo.setProperty("jrfc.trace_path", dir.getPath());
		JCo.setProperty("jrfc.trace", "1");
		JCo.setProperty("cpic.trace", "2");
		// An exception on a worker thread would not fail the test, so the threads collect them
		// here and the "[]" check reports them afterwards.
		final List<Throwable> failures = new ArrayList<Throwable>();
		try {
			// on threads of their own: each thread keeps its RFC trace file for its life
			for (int i = 0; i < 2; i++) {
				Thread t = new Thread("JCoTraceTest-" + i) {
					public void run()
					{
						try {
							dest.ping();
						}
						catch (Throwable th) {
							failures.add(th);
						}
					}
				};
				t.start();
				// Joining right after start runs the two threads one after the other, not at the
				// same time.
				t.join();
			}
		}
		finally {
			// The trace switches and the old RFC path are reset before any assertion, so they are
			// off even when a ping failed.
			JCo.setProperty("jrfc.trace", "0");
			JCo.setProperty("cpic.trace", "0");
			JCo.setProperty("jrfc.trace_path", oldRfcPath);
		}
		assertEquals("[]", failures.toString());

		// One ".001.trc" RFC file per thread; listFiles gives no order, so both texts are joined
		// before each thread's name is looked for.
		File[] rfc = files(dir, "jco_rfc.*\\.001\\.trc");
		assertEquals(2, rfc.length);
		String all = text(rfc[0]) + text(rfc[1]);
		assertTrue(all.contains("Thread: JCoTraceTest-0"));
		assertTrue(all.contains("Thread: JCoTraceTest-1"));
		assertTrue(all.contains("OPEN"));
		// Both threads share a single CPIC trace file in the same directory.
		File[] cpic = files(dir, "CPIC\\d{8}_\\d{9}\\.trc");
		assertEquals(1, cpic.length);
		assertTrue(text(cpic[0]).contains("CMALLC"));
	}
}
