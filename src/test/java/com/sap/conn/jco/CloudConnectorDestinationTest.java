/*
 * Calls through the cloud connector path of destinations of type N, whose sockets come from the
 * CloudSocketFactory set on RfcApi.runtime. LoopbackFactory connects to the system's cloudPort and
 * keeps the properties it was given, so the test can check the forwarded location ID. The After
 * method resets the factory to null after each test, because the factory is shared by all
 * destinations. The destinations are written once before all tests, and each failure case gets its
 * own destination name.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.rt.neo.CloudSocketFactory;
import com.sap.conn.rfc.api.RfcApi;

import standin.StandinSystem;
import standin.TestSystem;

public class CloudConnectorDestinationTest
{
	private static final String DEST = "CloudConnectorDestinationTest";
	/**
	 * Set from the started system and used by every LoopbackFactory socket.
	 */
	private static int cloudPort;

	/** The platform's factory: a socket to the stand-in cloud connector; keeps the properties it got. */
	private static final class LoopbackFactory implements CloudSocketFactory
	{
		/**
		 * Properties from the last createSocket call, read back by the test.
		 */
		Properties received;

		@Override
		public Socket createSocket(Properties properties) throws IOException
		{
			received = properties;
			return new Socket("127.0.0.1", cloudPort);
		}
	}

	@BeforeClass
	public static void startSystem() throws Exception
	{
		StandinSystem system = TestSystem.start();
		cloudPort = system.cloudPort;
		TestSystem.writeDestination(DEST, "jco.client.type=N", "jco.client.cloud_connector_location_id=LOC1");
		TestSystem.writeDestination(DEST + "_GROUP", "jco.client.type=N", "jco.client.mshost=127.0.0.1",
				"jco.client.msserv=" + TestSystem.MSSERV, "jco.client.group=PUBLIC");
		TestSystem.writeDestination(DEST + "_OTHERSYS", "jco.client.type=N", "jco.client.sysnr=42");
		TestSystem.writeDestination(DEST + "_NOFACTORY", "jco.client.type=N");
		TestSystem.writeDestination(DEST + "_BROKEN", "jco.client.type=N");
	}

	@After
	public void removeFactory()
	{
		// Leaves no factory behind, so the failure case without a factory sees none.
		RfcApi.runtime.setSocketFactory(null);
	}

	@Test
	public void functionIsCalledThroughTheCloudConnector() throws Exception
	{
		LoopbackFactory factory = new LoopbackFactory();
		RfcApi.runtime.setSocketFactory(factory);
		JCoDestination destination = JCoDestinationManager.getDestination(DEST);
		JCoFunction function = destination.getRepository().getFunction("STFC_CONNECTION");
		function.getImportParameterList().setValue("REQUTEXT", "through the tunnel");
		function.execute(destination);
		assertEquals("through the tunnel", function.getExportParameterList().getString("ECHOTEXT"));
		// cloud_connector_location_id reaches the factory under the key SCC_LOCATION_ID.
		assertEquals("LOC1", factory.received.getProperty("SCC_LOCATION_ID"));
		assertEquals("NSP", destination.getAttributes().getSystemID());

		// with a message server host the destination becomes a load-balanced one ('b')
		JCoDestination group = JCoDestinationManager.getDestination(DEST + "_GROUP");
		group.ping();
	}

	@Test
	public void failedOpensAreReported() throws Exception
	{
		// Without a factory, connecting fails with a message asking for one.
		assertConnectFails(DEST + "_NOFACTORY", "Socket factory needs to be set");

		RfcApi.runtime.setSocketFactory(new LoopbackFactory());
		// The factory connects, but the system does not serve system number 42.
		assertConnectFails(DEST + "_OTHERSYS", "system number 42 is not reachable");

		// The factory's IOException text is carried into the JCoException message.
		RfcApi.runtime.setSocketFactory(new CloudSocketFactory() {
			@Override
			public Socket createSocket(Properties properties) throws IOException
			{
				throw new IOException("no tunnel");
			}
		});
		assertConnectFails(DEST + "_BROKEN", "no tunnel");
	}

	private static void assertConnectFails(String name, String text) throws JCoException
	{
		// getDestination succeeds for all these names; the failure shows only when ping opens a
		// connection.
		JCoDestination destination = JCoDestinationManager.getDestination(name);
		try {
			destination.ping();
			fail("connected to " + name);
		}
		catch (JCoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
