/*
 * Provides helpers shared by the server tests and checks a server's life cycle. writeServer writes
 * the NAME.jcoServer file that JCoServerFactory.getServer then reads by that name. configure gives
 * a server the minimum it needs to start. awaitRegistrations and awaitState poll for effects that
 * happen after start or stop return. The tests cover a registered server and its monitor, start
 * preconditions and busy ports, a failed registration, and configuration from a
 * ServerDataProvider.
 */
package com.sap.conn.jco.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import standin.TestSystem;

public class ServerLifecycleTest
{
	/** Writes NAME.jcoServer into the working directory. */
	public static void writeServer(String name, String... keyValues) throws Exception
	{
		Properties p = new Properties();
		for (String kv : keyValues)
			p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		// Relative path, so the file lands in the working directory and overwrites a file of the
		// same name.
		FileOutputStream out = new FileOutputStream(name + ".jcoServer");
		try {
			p.store(out, null);
		}
		finally {
			out.close();
		}
	}

	/** Gives the server a repository of its own and a handler factory without handlers. */
	static JCoServer configure(JCoServer server)
	{
		// An empty custom repository and a factory that returns null for every function are enough
		// for start to pass its checks.
		server.setRepository(JCo.createCustomRepository("ServerLifecycleTest"));
		server.setCallHandlerFactory(new JCoServerFunctionHandlerFactory() {
			public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName)
			{
				return null;
			}

			public void sessionClosed(JCoServerContext ctx, String message, boolean error)
			{
			}
		});
		return server;
	}

	/** Waits up to 6 s (the server controller adjusts registrations every 2 s when idle). */
	public static void awaitRegistrations(String serverName, int count) throws Exception
	{
		// Up to 60 polls of 100 ms; the assertion afterwards reports the count actually reached.
		for (int i = 0; i < 60 && JCoServerFactory.getNumberOfServerConnections(serverName) != count; i++)
			Thread.sleep(100);
		assertEquals(count, JCoServerFactory.getNumberOfServerConnections(serverName));
	}

	/** Waits up to 6 s: a stopped server is STOPPED once its last worker thread has ended. */
	public static void awaitState(JCoServer server, JCoServerState state) throws Exception
	{
		// Same 60 × 100 ms polling as awaitRegistrations.
		for (int i = 0; i < 60 && server.getState() != state; i++)
			Thread.sleep(100);
		assertEquals(state, server.getState());
	}

	@Test
	public void registeredServerStartsResizesStopsAndIsReleased() throws Exception
	{
		TestSystem.start();
		String gwserv = "33" + TestSystem.SYSNR;
		// Two connections and three worker threads, matching the monitor's connection count and
		// thread count below.
		writeServer("ServerLifecycleTest", "jco.server.gwhost=127.0.0.1", "jco.server.gwserv=" + gwserv,
				"jco.server.progid=ServerLifecycleTest", "jco.server.connection_count=2", "jco.server.worker_thread_count=3");
		JCoServer server = configure(JCoServerFactory.getServer("ServerLifecycleTest"));
		final List<String> changes = new ArrayList<String>();
		server.addServerStateChangedListener(new JCoServerStateChangedListener() {
			public void serverStateChangeOccurred(JCoServer s, JCoServerState oldState, JCoServerState newState)
			{
				changes.add(oldState + ">" + newState);
			}
		});
		// The server ID that JCo.getServerIDs lists for this registered server: type, host,
		// gateway service and progid joined by '|'.
		String id = "R|127.0.0.1|" + gwserv + "|ServerLifecycleTest";
		server.start();
		try {
			awaitRegistrations("ServerLifecycleTest", 2);
			assertEquals(JCoServerState.ALIVE, server.getState());
			assertTrue(JCo.getServerIDs().toString(), JCo.getServerIDs().contains(id));
			JCoServerMonitor monitor = JCo.getServerMonitor(id);
			assertEquals("ServerLifecycleTest", monitor.getServerName());
			assertEquals(JCoServerState.ALIVE, monitor.getState());
			assertEquals(2, monitor.getCurrentConnectionCount());
			assertEquals(3, monitor.getServerThreadCount());
			// Changes the connection count while running; the server registers a third connection
			// without a restart.
			server.setConnectionCount(3);
			awaitRegistrations("ServerLifecycleTest", 3);
		}
		finally {
			server.stop();
			server.release();
		}
		awaitState(server, JCoServerState.STOPPED);
		// The listener saw exactly these four transitions, in this order.
		assertEquals("[STOPPED>STARTED, STARTED>ALIVE, ALIVE>STOPPING, STOPPING>STOPPED]", changes.toString());
		assertFalse(JCo.getServerIDs().contains(id));
		// After release, no registration of this name remains.
		awaitRegistrations("ServerLifecycleTest", 0);
	}

	@Test
	public void serverStartNeedsConfigurationHandlersAndAFreePort() throws Exception
	{
		try {
			// No NAME.jcoServer file exists for this name, so getServer fails with the RESOURCE
			// group.
			JCoServerFactory.getServer("ServerLifecycleTestMissing");
			fail();
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_RESOURCE, e.getGroup());
		}
		// Both servers use the same WebSocket port, so B cannot listen while A is running.
		writeServer("ServerLifecycleTestA", "jco.server.wsport=44602", "jco.server.use_tls=0");
		writeServer("ServerLifecycleTestB", "jco.server.wsport=44602", "jco.server.use_tls=0");
		JCoServer a = JCoServerFactory.getServer("ServerLifecycleTestA");
		try {
			// Without a handler factory and repository, start throws a CONFIGURATION error naming
			// both.
			a.start();
			fail();
		}
		catch (JCoRuntimeException e) {
			assertEquals(JCoException.JCO_ERROR_CONFIGURATION, e.getGroup());
			assertTrue(e.getMessage(), e.getMessage().contains("call handler factory is null, repository is not defined"));
		}
		configure(a).start();
		JCoServer b = configure(JCoServerFactory.getServer("ServerLifecycleTestB"));
		try {
			// start does not throw on the busy port; B stays STOPPED and A stays ALIVE.
			b.start();
			assertEquals(JCoServerState.STOPPED, b.getState());
			assertEquals(JCoServerState.ALIVE, a.getState());
		}
		finally {
			a.stop();
			a.release();
			// B is released without stop because it never left STOPPED.
			b.release();
		}
	}

	@Test
	public void failedRegistrationReachesTheExceptionListener() throws Exception
	{
		// Binds port 0 to get a free port, then closes it, so nothing is listening on that port
		// when the server tries to register.
		ServerSocket probe = new ServerSocket(0);
		int closedPort = probe.getLocalPort();
		probe.close();
		writeServer("ServerLifecycleTestNoGateway", "jco.server.gwhost=127.0.0.1", "jco.server.gwserv=" + closedPort,
				"jco.server.progid=ServerLifecycleTestNoGateway", "jco.server.connection_count=1");
		JCoServer server = configure(JCoServerFactory.getServer("ServerLifecycleTestNoGateway"));
		final List<Exception> reported = Collections.synchronizedList(new ArrayList<Exception>());
		server.addServerExceptionListener(new JCoServerExceptionListener() {
			public void serverExceptionOccurred(JCoServer s, String connectionId, JCoServerContext ctx, Exception e)
			{
				reported.add(e);
			}
		});
		server.start();
		try {
			// Polls up to 6 s for the first reported exception.
			for (int i = 0; i < 60 && reported.isEmpty(); i++)
				Thread.sleep(100);
			assertEquals(JCoServerState.DEAD, server.getState());
			// The first reported exception is a JCoException in the SERVER_STARTUP group, and the
			// server is DEAD by then.
			JCoException e = (JCoException) reported.get(0);
			assertEquals(JCoException.JCO_ERROR_SERVER_STARTUP, e.getGroup());
		}
		finally {
			server.stop();
			server.release();
		}
		awaitState(server, JCoServerState.STOPPED);
	}

	@Test
	public void registeredServerDataProviderSuppliesTheConfiguration() throws Exception
	{
		ServerDataProvider provider = new ServerDataProvider() {
			public Properties getServerProperties(String serverName)
			{
				// Answers only this server name; null tells the caller the provider has nothing
				// for other names.
				if (!serverName.equals("ServerLifecycleTestProvided"))
					return null;
				Properties p = new Properties();
				p.setProperty("jco.server.wsport", "44896");
				p.setProperty("jco.server.use_tls", "0");
				p.setProperty("jco.server.connection_count", "1");
				return p;
			}

			public boolean supportsEvents()
			{
				return false;
			}

			public void setServerDataEventListener(ServerDataEventListener listener)
			{
			}
		};
		// Registered only for this test and unregistered in finally, so later getServer calls go
		// back to the usual lookup.
		Environment.registerServerDataProvider(provider);
		try {
			JCoServer server = JCoServerFactory.getServer("ServerLifecycleTestProvided");
			// Both values come from the provider, since no file was written for this name.
			assertEquals(44896, server.getWebSocketPort());
			assertEquals("1", server.getProperty("jco.server.connection_count"));
		}
		finally {
			Environment.unregisterServerDataProvider(provider);
		}
	}
}
