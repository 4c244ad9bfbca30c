/*
 * Checks that JCoContext.begin binds the destination to one stateful connection for the calling
 * thread until the matching end, with nested begin and end pairs counted. usedConversation reads
 * the destination monitor to find the conversation ID of the single connection in use. The test
 * compares that ID across calls and after another thread has called, and after the last end it
 * expects no connection in use.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.monitor.JCoConnectionData;

import standin.TestSystem;

/**
 * Stateful call sequences with JCoContext and the default session reference provider.
 */
public class ClientContextTest
{
	private static final String DEST = "ClientContextTest";

	@BeforeClass
	public static void startSystem() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination(DEST);
	}

	/** The conversation ID of the only connection the destination has in use. */
	private static String usedConversation(JCoDestination destination)
	{
		// Exactly one connection may be in use. The loop keeps the conversation ID of the last
		// connection whose state text contains STATEFUL, and a null result fails the test.
		assertEquals(1, destination.getMonitor().getUsedConnectionCount());
		String conv = null;
		for (JCoConnectionData c : destination.getMonitor().getConnectionsData())
			if (c.getStateAsString().contains("STATEFUL"))
				conv = c.getConvId();
		assertNotNull(conv);
		return conv;
	}

	@Test
	public void callsBetweenBeginAndEndShareOneConnection() throws Exception
	{
		final JCoDestination destination = JCoDestinationManager.getDestination(DEST);
		JCoFunction function = destination.getRepository().getFunction("STFC_CONNECTION");
		JCoContext.begin(destination);
		try {
			assertTrue(JCoContext.isStateful(destination));
			function.execute(destination);
			String conv = usedConversation(destination);
			destination.ping();
			function.execute(destination);
			// The ping between the two executes also ran on the bound connection, so the
			// conversation ID has not changed.
			assertEquals(conv, usedConversation(destination));
			List<? extends JCoConnectionData> data = destination.getMonitor().getConnectionsData();
			// Session IDs from the default session reference provider start with "Client-".
			assertTrue(data.get(0).getSessionId(), data.get(0).getSessionId().startsWith("Client-"));

			// nested begin and end are counted
			JCoContext.begin(destination);
			JCoContext.end(destination);
			assertTrue(JCoContext.isStateful(destination));

			// the session belongs to this thread: another thread calls statelessly on another connection
			final Object[] other = new Object[2];
			// A thread cannot assign the test's locals, so it reports through the array: slot 0
			// holds the stateful flag it saw, and slot 1 holds any exception from its ping.
			Thread t = new Thread() {
				@Override
				public void run()
				{
					other[0] = JCoContext.isStateful(destination);
					try {
						destination.ping();
					}
					catch (JCoException e) {
						other[1] = e;
					}
				}
			};
			t.start();
			t.join();
			assertEquals(Boolean.FALSE, other[0]);
			assertNull(other[1]);
			// The other thread's stateless ping used a separate connection and returned it, so
			// only the bound connection is still counted.
			assertEquals(conv, usedConversation(destination));
		}
		finally {
			// This end matches the outer begin. Only after it does isStateful turn false and the
			// connection leave use.
			JCoContext.end(destination);
		}
		assertFalse(JCoContext.isStateful(destination));
		assertEquals(0, destination.getMonitor().getUsedConnectionCount());
	}
}
