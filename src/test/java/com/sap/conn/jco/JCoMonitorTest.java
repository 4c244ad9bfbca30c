package com.sap.conn.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestSystem;

/**
 * Connection, destination and repository destination monitors with the data of live connections,
 * and the server monitor as far as it goes without a running server.
 */
public class JCoMonitorTest
{
	@BeforeClass
	public static void startStandin() throws Exception
	{
		TestSystem.start();
	}

	/** The connections of the connection monitor that belong to the given destination. */
	private static List<JCoConnectionData> connectionsOf(JCoDestinationMonitor monitor)
	{
		List<JCoConnectionData> mine = new ArrayList<JCoConnectionData>();
		for (JCoConnectionData data : JCo.getConnectionMonitor().getConnectionsData())
			if (monitor.getDestinationID().equals(data.getGroupName()))
				mine.add(data);
		return mine;
	}

	@Test
	public void monitorsShowTheLiveConnection() throws Exception
	{
		TestSystem.writeDestination("JCoMonitorTest", "jco.destination.pool_capacity=2", "jco.destination.peak_limit=5");
		JCoDestination dest = JCoDestinationManager.getDestination("JCoMonitorTest");
		JCoDestinationMonitor monitor;
		JCoContext.begin(dest);
		try {
			dest.ping();
			monitor = JCo.getDestinationMonitor(dest.getDestinationID());
			assertEquals("JCoMonitorTest", monitor.getDestinationName());
			assertEquals(1, monitor.getUsedConnectionCount());
			assertEquals(0, monitor.getPooledConnectionCount());
			assertEquals(5, monitor.getPeakLimit());
			assertEquals(2, monitor.getPoolCapacity());
			assertTrue(monitor.getLastActivityTimestamp() > System.currentTimeMillis() - 60000);

			assertEquals(1, monitor.getConnectionsData().size());
			JCoConnectionData data = monitor.getConnectionsData().get(0);
			assertEquals("001", data.getAbapClient());
			assertEquals("DEMO", data.getAbapUser());
			assertEquals("NSP", data.getSystemID());
			assertEquals(TestSystem.SYSNR, data.getAbapSystemNumber());
			assertEquals("RFC_PING", data.getFunctionModuleName());
			assertEquals(Thread.currentThread().getName(), data.getThreadName());
			assertTrue(data.getStateAsString().contains("STATEFUL"));

			List<JCoConnectionData> listed = connectionsOf(monitor);
			assertEquals(1, listed.size());
			assertEquals(data.getConvId(), listed.get(0).getConvId());
		}
		finally {
			JCoContext.end(dest);
		}
		assertEquals(0, monitor.getUsedConnectionCount());
		assertEquals(1, monitor.getPooledConnectionCount());
		assertEquals(1, monitor.getMaxUsedCount());

		// the repository lookups run on a destination of their own
		dest.getRepository().getFunction("RFC_PING");
		JCoDestinationMonitor repository = JCo.getRepositoryDestinationMonitor(dest.getDestinationID());
		assertEquals("JCoMonitorTest", repository.getDestinationName());
		assertNotEquals(dest.getDestinationID(), repository.getDestinationID());

		// changed logon data: a new destination, the monitor becomes invalid
		TestSystem.writeDestination("JCoMonitorTest", "jco.destination.pool_capacity=2", "jco.destination.peak_limit=5", "jco.client.lang=DE");
		JCoDestinationManager.getDestination("JCoMonitorTest");
		assertFalse(monitor.isValid());
		try {
			monitor.getUsedConnectionCount();
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_DESTINATION_DATA_INVALID, ex.getGroup());
		}
	}

	/** How many connections of the connection monitor belong to the given group. */
	private static int countGroup(String group)
	{
		int n = 0;
		for (JCoConnectionData data : JCo.getConnectionMonitor().getConnectionsData())
			if (group.equals(data.getGroupName()))
				n++;
		return n;
	}

	@Test
	public void connectionInUseIsShownDetachedAfterTheDestinationChanged() throws Exception
	{
		TestSystem.writeDestination("JCoMonitorTest_DETACHED");
		JCoDestination dest = JCoDestinationManager.getDestination("JCoMonitorTest_DETACHED");
		String group = dest.getDestinationID() + " (detached)";
		JCoContext.begin(dest);
		dest.ping();
		// changed logon data: the connection in use leaves the pool of the old destination
		TestSystem.writeDestination("JCoMonitorTest_DETACHED", "jco.client.lang=DE");
		JCoDestinationManager.getDestination("JCoMonitorTest_DETACHED");
		assertEquals(1, countGroup(group));
		// changed back: the context of the same destination ID ends and closes that connection
		TestSystem.writeDestination("JCoMonitorTest_DETACHED");
		JCoContext.end(JCoDestinationManager.getDestination("JCoMonitorTest_DETACHED"));
		assertEquals(0, countGroup(group));
	}

	@Test
	public void unknownIDs()
	{
		try {
			JCo.getDestinationMonitor("JCoMonitorTest-none");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
		}
		try {
			JCo.getRepositoryDestinationMonitor("JCoMonitorTest-none");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
		}
		// no server runs under this ID
		assertFalse(JCo.getServerIDs().contains("JCoMonitorTest"));
		try {
			JCo.getServerMonitor("JCoMonitorTest");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, ex.getGroup());
		}
	}
}
