/*
 * Queries the message server started by TestSystem through JCoMessageServerFactory. The connection
 * data comes first from NAME.jcoMessageServer files written into the working directory, then from
 * a registered MessageServerDataProvider. The factory caches one instance per name. With a
 * provider that supports events, an updated or deleted event invalidates the held instance: later
 * reads on it throw, while the factory builds a new one. A registered provider replaces the file
 * lookup until it is unregistered, so the provider test unregisters in finally.
 */
package com.sap.conn.jco.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.MessageServerDataEventListener;
import com.sap.conn.jco.ext.MessageServerDataProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestSystem;

/**
 * Message server queries against the stand-in message server: from a NAME.jcoMessageServer file and
 * from a registered MessageServerDataProvider.
 */
public class JCoMessageServerFactoryTest
{
	/**
	 * Every message server name used here starts with this prefix, keeping these files apart from
	 * others in the working directory.
	 */
	private static final String PREFIX = "JCoMessageServerFactoryTest";

	@BeforeClass
	public static void startStandin() throws Exception
	{
		TestSystem.start();
	}

	/**
	 * Splits each key=value pair at its first '=' and stores the pairs in a properties file named
	 * after the message server, which the default provider reads.
	 */
	private static void writeFile(String name, String... keyValues) throws Exception
	{
		Properties p = new Properties();
		for (String kv : keyValues)
			p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		// The stream is closed in finally, so the file is complete before the factory reads it.
		OutputStream out = new FileOutputStream(name + ".jcoMessageServer");
		try {
			p.store(out, null);
		}
		finally {
			out.close();
		}
	}

	@Test
	public void messageServerFromFileReportsGroupsAndServers() throws Exception
	{
		String name = PREFIX + "-file";
		writeFile(name, "jco.message_server.host=127.0.0.1", "jco.message_server.service=" + TestSystem.MSSERV);
		JCoMessageServer ms = JCoMessageServerFactory.getMessageServer(name);

		assertEquals(name, ms.getName());
		assertEquals("NSP", ms.getSystemId());
		assertEquals("127.0.0.1", ms.getHostName());
		assertEquals("sapmsNSP", ms.getServiceName());
		assertEquals(TestSystem.MSSERV, ms.getServicePort());
		assertNull(ms.getSAPRouterString());
		// The logon groups come back in the order PUBLIC, SPACE.
		assertEquals(2, ms.getLogonGroups().size());
		assertEquals("PUBLIC", ms.getLogonGroups().get(0).getName());
		assertEquals("SPACE", ms.getLogonGroups().get(1).getName());

		assertEquals(1, ms.getApplicationServers().size());
		JCoApplicationServer as = ms.getApplicationServers().get(0);
		assertEquals("standin_NSP_" + TestSystem.SYSNR, as.getName());
		assertEquals("standin", as.getHostName());
		assertEquals("127.0.0.1", as.getTargetHost());
		assertEquals(TestSystem.SYSNR, as.getInstanceNumber());
		assertEquals("sapgw" + TestSystem.SYSNR, as.getGatewayServiceName());
		// The gateway port is "33" followed by the instance number.
		assertEquals("33" + TestSystem.SYSNR, as.getGatewayServicePort());
		// the stand-in reports an empty SNC name: no SNC service
		assertNull(as.getSncName());
		assertNull(as.getGatewaySncServicePort());

		ms.refresh();
		assertEquals(1, ms.getApplicationServers().size());
		// the default provider has no events: the cached instance is checked and returned again
		assertSame(ms, JCoMessageServerFactory.getMessageServer(name));
	}

	@Test
	public void failuresOfTheLookup() throws Exception
	{
		// Binding to port 0 gets a free port, and closing it leaves a port where nothing listens,
		// so the query fails with a message server failure.
		ServerSocket s = new ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		writeFile(PREFIX + "-down", "jco.message_server.host=127.0.0.1", "jco.message_server.service=" + closedPort);
		try {
			JCoMessageServerFactory.getMessageServer(PREFIX + "-down");
			fail();
		}
		catch (MessageServerQueryException ex) {
			assertEquals(JCoException.JCO_ERROR_MESSAGE_SERVER_FAILURE, ex.getGroup());
		}
		// A host without a service is a configuration error, and a name with no file is a resource
		// error.
		writeFile(PREFIX + "-noservice", "jco.message_server.host=127.0.0.1");
		try {
			JCoMessageServerFactory.getMessageServer(PREFIX + "-noservice");
			fail();
		}
		catch (JCoException ex) {
			assertEquals(JCoException.JCO_ERROR_CONFIGURATION, ex.getGroup());
		}
		try {
			JCoMessageServerFactory.getMessageServer(PREFIX + "-missing");
			fail();
		}
		catch (JCoException ex) {
			assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
		}
	}

	/**
	 * Serves properties for the provided name only and returns null for any other. It keeps the
	 * listener the factory hands it, so the test can fire events itself.
	 */
	private static class EventProvider implements MessageServerDataProvider
	{
		final Properties props = new Properties();
		MessageServerDataEventListener listener;

		public Properties getMessageServerProperties(String name)
		{
			return name.equals(PREFIX + "-provided") ? props : null;
		}

		public boolean supportsEvents()
		{
			// Reporting event support makes the factory register its listener through
			// setMessageServerDataEventListener.
			return true;
		}

		public void setMessageServerDataEventListener(MessageServerDataEventListener listener)
		{
			this.listener = listener;
		}
	}

	@Test
	public void registeredProviderAndItsEvents() throws Exception
	{
		String name = PREFIX + "-provided";
		EventProvider provider = new EventProvider();
		provider.props.setProperty(MessageServerDataProvider.MESSAGE_SERVER_HOST, "127.0.0.1");
		provider.props.setProperty(MessageServerDataProvider.MESSAGE_SERVER_SERVICE, TestSystem.MSSERV);
		// Registration must come before the lookup, or the file provider would be asked and fail.
		Environment.registerMessageServerDataProvider(provider);
		try {
			JCoMessageServer ms = JCoMessageServerFactory.getMessageServer(name);
			assertEquals("NSP", ms.getSystemId());

			// changed data: the held instance is marked changed, the factory hands out a valid one
			provider.props.setProperty(MessageServerDataProvider.SYSTEMID, "NSP");
			// The updated event marks the held instance changed, so reads on it throw
			// JCO_ERROR_MESSAGE_SERVER_DATA_INVALID.
			provider.listener.updated(name);
			try {
				ms.getSystemId();
				fail();
			}
			catch (JCoRuntimeException ex) {
				assertEquals(JCoException.JCO_ERROR_MESSAGE_SERVER_DATA_INVALID, ex.getGroup());
			}
			JCoMessageServer renewed = JCoMessageServerFactory.getMessageServer(name);
			assertNotSame(ms, renewed);
			assertEquals(1, renewed.getApplicationServers().size());

			// A deleted event invalidates the renewed instance the same way.
			provider.listener.deleted(name);
			try {
				renewed.getApplicationServers();
				fail();
			}
			catch (JCoRuntimeException ex) {
				assertEquals(JCoException.JCO_ERROR_MESSAGE_SERVER_DATA_INVALID, ex.getGroup());
			}
		}
		finally {
			Environment.unregisterMessageServerDataProvider(provider);
		}
		// back to the file provider, which knows no such message server
		try {
			JCoMessageServerFactory.getMessageServer(name);
			fail();
		}
		catch (JCoException ex) {
			assertEquals(JCoException.JCO_ERROR_RESOURCE, ex.getGroup());
		}
	}
}
