/*
 * Checks servers that listen on a WebSocket port and are called by type-W client destinations.
 * setUp writes a repository destination and a client destination, then starts a two-connection
 * server that uses ECHO. ECHO records each function name it is asked for, then each REQUTEXT
 * together with the session ID, in the shared calls list. Other tests start their own servers on
 * separate ports to cover pooled connection checks, end of stream, busy ports, stop and restart
 * with worker adjustment, request handlers, and stateful sessions. The server's built-in system
 * functions are also covered. systemFunctions and docu are public because CPICServerTest uses them
 * too.
 */
package com.sap.conn.jco.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.rfc.driver.input.SocketChannelWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;

import standin.TestSystem;

/** Servers listening for WebSocket clients (type W), called by the project's own WebSocket client. */
public class ServerWebSocketTest
{
	/**
	 * Two ports built from a prefix and TestSystem.SYSNR: PORT for the shared server, PORT2 for
	 * the request-handler server.
	 */
	static final String PORT = "446" + TestSystem.SYSNR, PORT2 = "447" + TestSystem.SYSNR;
	static JCoRepository repository;
	static JCoDestination client;
	static JCoServer server;
	/**
	 * Synchronized because ECHO appends on worker threads;
	 * statefulContextKeepsTheSessionUntilTheHandlerEndsIt reads it by index.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination("ServerWebSocketTestRepo");
		TestSystem.writeDestination("ServerWebSocketTestClient", "jco.client.type=W", "jco.client.wshost=127.0.0.1",
				"jco.client.wsport=" + PORT, "jco.client.use_tls=0");
		repository = JCoDestinationManager.getDestination("ServerWebSocketTestRepo").getRepository();
		client = JCoDestinationManager.getDestination("ServerWebSocketTestClient");
		ServerLifecycleTest.writeServer("ServerWebSocketTest", "jco.server.wsport=" + PORT, "jco.server.use_tls=0",
				"jco.server.connection_count=2", "jco.server.repository_destination=ServerWebSocketTestRepo");
		server = JCoServerFactory.getServer("ServerWebSocketTest");
		server.setCallHandlerFactory(ECHO);
		server.start();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		server.stop();
		server.release();
		ServerLifecycleTest.awaitState(server, JCoServerState.STOPPED);
	}

	/** Handles STFC_CONNECTION: echoes REQUTEXT, or fails as REQUTEXT asks. */
	static final JCoServerFunctionHandlerFactory ECHO = new JCoServerFunctionHandlerFactory() {
		public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName)
		{
			// Records the name before deciding. For any other function it returns null, which the
			// caller sees as a SYSTEM_FAILURE mentioning "returns null for function name".
			calls.add(functionName);
			if (!functionName.equals("STFC_CONNECTION"))
				return null;
			return new JCoServerFunctionHandler() {
				public void handleRequest(JCoServerContext c, JCoFunction f) throws AbapException
				{
					String text = f.getImportParameterList().getString("REQUTEXT");
					// The session ID is null for calls made outside a stateful context, as the
					// session test shows.
					calls.add(text + " " + c.getSessionID());
					if (text.equals("abap"))
						throw new AbapException("NOT_FOUND", "nothing found");
					// An unchecked exception in the handler reaches the client as a JCoException
					// in the SYSTEM_FAILURE group, with the handler's message at the start.
					if (text.equals("fail"))
						throw new IllegalStateException("handler failed");
					// Ends the session after this call; the context's next call gets a new session
					// ID.
					if (text.equals("stateless"))
						c.setStateful(false);
					// "connection": the connection ID, plus the identity of the server connection's attributes, as IDs are reused
					f.getExportParameterList().setValue("ECHOTEXT", text.equals("connection")
							? c.getConnectionID() + "@" + System.identityHashCode(c.getConnectionAttributes()) : "ws:" + text);
				}
			};
		}

		public void sessionClosed(JCoServerContext ctx, String message, boolean error)
		{
		}
	};

	static JCoFunction call(String text) throws JCoException
	{
		return call(client, text);
	}

	/**
	 * Builds and executes in one step and returns the function, so callers can read its exports.
	 */
	static JCoFunction call(JCoDestination destination, String text) throws JCoException
	{
		JCoFunction f = repository.getFunction("STFC_CONNECTION");
		f.getImportParameterList().setValue("REQUTEXT", text);
		f.execute(destination);
		return f;
	}

	@Test
	public void functionHandlerAnswersAndItsFailuresReachTheCaller() throws Exception
	{
		assertEquals("ws:hello", call("hello").getExportParameterList().getString("ECHOTEXT"));
		// One server connection after the first call, even though the server is configured for
		// two.
		assertEquals(1, JCoServerFactory.getNumberOfServerConnections("ServerWebSocketTest"));
		try {
			call("abap");
			fail();
		}
		catch (AbapException e) {
			assertEquals("NOT_FOUND", e.getKey());
		}
		try {
			call("fail");
			fail();
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_SYSTEM_FAILURE, e.getGroup());
			assertTrue(e.getMessage(), e.getMessage().startsWith("handler failed"));
		}
		try {
			// STFC_STRUCTURE is in the repository, but ECHO returns null for it.
			repository.getFunction("STFC_STRUCTURE").execute(client);
			fail();
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_SYSTEM_FAILURE, e.getGroup());
			assertTrue(e.getMessage(), e.getMessage().contains("returns null for function name STFC_STRUCTURE"));
		}
		JCoCustomRepository custom = JCo.createCustomRepository("ServerWebSocketTestUnknown");
		// Z_UNKNOWN exists only in this client-side repository; the server's repository
		// destination cannot look it up.
		custom.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_UNKNOWN", null, null, null, null, null));
		try {
			custom.getFunction("Z_UNKNOWN").execute(client);
			fail();
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_SYSTEM_FAILURE, e.getGroup());
			assertTrue(e.getMessage(), e.getMessage().startsWith("'Z_UNKNOWN' could not be queried from the server repository"));
		}
	}

	@Test
	public void pooledConnectionCheckKeepsTheConnectionToALivePartner() throws Exception
	{
		// Pool capacity 1, peak limit 1, and a connection check before reuse: the second call may
		// only reuse the pooled connection if the check finds the partner alive.
		TestSystem.writeDestination("ServerWebSocketTestChecked", "jco.client.type=W", "jco.client.wshost=127.0.0.1",
				"jco.client.wsport=" + PORT, "jco.client.use_tls=0", "jco.destination.pool_capacity=1",
				"jco.destination.peak_limit=1", "jco.destination.pool_check_connection=1");
		JCoDestination checked = JCoDestinationManager.getDestination("ServerWebSocketTestChecked");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			JCoFunction f = repository.getFunction("STFC_CONNECTION");
			f.getImportParameterList().setValue("REQUTEXT", "connection");
			f.execute(checked);
			ids[i] = f.getExportParameterList().getString("ECHOTEXT");
		}
		// Equal strings mean the same connection ID and the same attributes object, so the pooled
		// connection was kept rather than reopened.
		assertEquals(ids[0], ids[1]);
	}

	@Test(timeout = 30000)
	public void serverStreamReportsEndOfStreamAgainAfterThePeerClosed() throws Exception
	{
		// A local listener for a raw NIO channel; the peer writes two bytes and closes at once.
		ServerSocket listener = new ServerSocket(0);
		AsynchronousSocketChannel raw = AsynchronousSocketChannel.open();
		SocketChannelWrapperNIO channel = new SocketChannelWrapperNIO(raw);
		try {
			raw.connect(new InetSocketAddress("127.0.0.1", listener.getLocalPort())).get();
			Socket peer = listener.accept();
			peer.getOutputStream().write(new byte[] { 1, 2 });
			peer.close();
			// A 16-byte buffer and a 5-second timeout around the wrapped channel.
			TotalLengthInputStreamNIO in = new TotalLengthInputStreamNIO(channel, ByteBuffer.allocate(16), 5, TimeUnit.SECONDS);
			assertEquals(1, in.read());
			assertEquals(2, in.read());
			// Both reads after the two bytes throw EOFException, so end of stream is reported
			// again instead of blocking; the test timeout catches a hang.
			for (int i = 0; i < 2; i++) {
				try {
					in.read();
					fail();
				}
				catch (EOFException e) {
				}
			}
		}
		finally {
			channel.close();
			listener.close();
		}
	}

	@Test(timeout = 30000)
	public void startOnABusyPortReturnsStopped() throws Exception
	{
		// Holds a free port open so the server cannot listen on it.
		ServerSocket busy = new ServerSocket(0);
		try {
			ServerLifecycleTest.writeServer("ServerWebSocketTestBusy", "jco.server.wsport=" + busy.getLocalPort(), "jco.server.use_tls=0",
					"jco.server.connection_count=2", "jco.server.repository_destination=ServerWebSocketTestRepo");
			JCoServer busyServer = JCoServerFactory.getServer("ServerWebSocketTestBusy");
			busyServer.setCallHandlerFactory(ECHO);
			busyServer.start();
			// start returns without an exception and leaves the server STOPPED.
			assertEquals(JCoServerState.STOPPED, busyServer.getState());
		}
		finally {
			busy.close();
		}
	}

	@Test(timeout = 30000)
	public void stopClosesOpenConnectionsAndRestartAddsWorkersAgain() throws Exception
	{
		String port = "448" + TestSystem.SYSNR;
		// One connection and up to two workers, starting from one; the worker adjustment runs
		// periodically.
		ServerLifecycleTest.writeServer("ServerWebSocketTestRestart", "jco.server.wsport=" + port, "jco.server.use_tls=0",
				"jco.server.connection_count=1", "jco.server.worker_thread_count=2", "jco.server.worker_thread_min_count=1",
				"jco.server.worker_adjust_period=1", "jco.server.repository_destination=ServerWebSocketTestRepo");
		TestSystem.writeDestination("ServerWebSocketTestRestart", "jco.client.type=W", "jco.client.wshost=127.0.0.1",
				"jco.client.wsport=" + port, "jco.client.use_tls=0");
		final JCoDestination destination = JCoDestinationManager.getDestination("ServerWebSocketTestRestart");
		// entered signals that the handler is blocked on "wait"; release lets it finish, with a 10
		// s cap either way.
		final CountDownLatch entered = new CountDownLatch(1), release = new CountDownLatch(1);
		JCoServer restarted = JCoServerFactory.getServer("ServerWebSocketTestRestart");
		restarted.setCallHandlerFactory(new JCoServerFunctionHandlerFactory() {
			public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName)
			{
				return new JCoServerFunctionHandler() {
					public void handleRequest(JCoServerContext c, JCoFunction f)
					{
						if (f.getImportParameterList().getString("REQUTEXT").equals("wait")) {
							entered.countDown();
							try {
								release.await(10, TimeUnit.SECONDS);
							}
							catch (InterruptedException e) {
							}
						}
					}
				};
			}

			public void sessionClosed(JCoServerContext ctx, String message, boolean error)
			{
			}
		});
		restarted.start();
		// The context keeps one connection across calls, so the call after stop uses the
		// connection the server has closed.
		JCoContext.begin(destination);
		try {
			call(destination, "hello");
			restarted.stop();
			ServerLifecycleTest.awaitState(restarted, JCoServerState.STOPPED);
			// the stopped server has closed the connection this context kept
			call(destination, "hello");
			fail();
		}
		catch (JCoException e) {
			// The closed connection surfaces as a COMMUNICATION error.
			assertEquals(JCoException.JCO_ERROR_COMMUNICATION, e.getGroup());
		}
		finally {
			JCoContext.end(destination);
		}
		// The same server object is started again once it is STOPPED.
		restarted.start();
		Thread waiting = new Thread() {
			public void run()
			{
				try {
					call(destination, "wait");
				}
				catch (JCoException e) {
				}
			}
		};
		try {
			waiting.start();
			// Makes sure the only initial worker is blocked before the second call goes out.
			assertTrue(entered.await(10, TimeUnit.SECONDS));
			// the only worker is busy: a second worker, added by the periodic adjustment, takes this call
			call(destination, "hello");
			// The waiting call is still in its handler, so the second call ran on another worker.
			assertTrue(waiting.isAlive());
		}
		finally {
			// Releases the handler first, then joins; stopping first would leave join waiting on
			// the handler's 10 s timeout.
			release.countDown();
			waiting.join();
			restarted.stop();
			restarted.release();
			ServerLifecycleTest.awaitState(restarted, JCoServerState.STOPPED);
		}
	}

	@Test
	public void requestHandlerUsesTheServersCustomRepository() throws Exception
	{
		JCoListMetaData in = JCo.createListMetaData("IMPORT");
		in.add("TEXT", JCoMetaData.TYPE_CHAR, 10, 20, 2);
		in.lock();
		// AMOUNT nests ZINNER flat, as a DDIC structure does (nested type 1)
		JCoRecordMetaData inner = JCo.createRecordMetaData("ZINNER");
		inner.add("DF", JCoMetaData.TYPE_DECF16, 8, 0, 8, 0);
		inner.lock();
		JCoRecordMetaData amount = JCo.createRecordMetaData("ZAMOUNT");
		amount.add("C", JCoMetaData.TYPE_CHAR, 2, 0, 4, 0);
		// ZINNER is nested at offset 8 of the 16-byte ZAMOUNT record, with equal offsets in both
		// layouts.
		amount.add("IN", JCoMetaData.TYPE_STRUCTURE, 8, 8, 8, 8, 0, null, inner, null);
		amount.setRecordLength(16, 16);
		((DefaultRecordMetaData) amount).markAsNestedType1Structure();
		amount.lock();
		JCoListMetaData out = JCo.createListMetaData("EXPORT");
		out.add("UPPER", JCoMetaData.TYPE_CHAR, 10, 20, 4);
		out.add("AMOUNT", JCoMetaData.TYPE_STRUCTURE, amount, 4);
		out.lock();
		JCoCustomRepository custom = JCo.createCustomRepository("ServerWebSocketTestCustom");
		// Z_UPPER exists only in this repository, which the server gets through setRepository
		// instead of a repository destination.
		custom.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_UPPER", in, out, null, null, null));
		ServerLifecycleTest.writeServer("ServerWebSocketTestRequest", "jco.server.wsport=" + PORT2, "jco.server.use_tls=0", "jco.server.connection_count=1");
		TestSystem.writeDestination("ServerWebSocketTestRequest", "jco.client.type=W", "jco.client.wshost=127.0.0.1",
				"jco.client.wsport=" + PORT2, "jco.client.use_tls=0");
		JCoServer requestServer = JCoServerFactory.getServer("ServerWebSocketTestRequest");
		requestServer.setRepository(custom);
		// A request handler reads the request and writes the response directly, without a
		// JCoFunction.
		requestServer.setCallHandlerFactory(new JCoServerRequestHandlerFactory() {
			public JCoServerRequestHandler getCallHandler(JCoServerContext ctx, String functionName)
			{
				return new JCoServerRequestHandler() {
					public void handleRequest(JCoServerContext c, JCoRequest request, JCoResponse response)
					{
						response.setValue("UPPER", request.getString("TEXT").toUpperCase());
						// Puts the text into the decimal float field DF nested inside AMOUNT; the
						// client compares the result as a number.
						response.getStructure("AMOUNT").getStructure("IN").setValue("DF", request.getString("TEXT"));
					}
				};
			}

			public void sessionClosed(JCoServerContext ctx, String message, boolean error)
			{
			}
		});
		requestServer.start();
		try {
			JCoFunction f = custom.getFunction("Z_UPPER");
			// the same function twice: the second answer replaces the first, also in the nested decimal float
			for (String text : new String[] { "-1.5e-7", "2" }) {
				// The same function object is executed twice; the second answer has to replace the
				// first, including the nested DF value.
				f.getImportParameterList().setValue("TEXT", text);
				f.execute(JCoDestinationManager.getDestination("ServerWebSocketTestRequest"));
				assertEquals(text.toUpperCase(), f.getExportParameterList().getString("UPPER"));
				// compareTo returns 0 on numeric equality whatever the scale, so "-1.5e-7" and "2"
				// match their decoded values.
				assertEquals(0, new BigDecimal(text).compareTo(f.getExportParameterList().getStructure("AMOUNT").getStructure("IN").getBigDecimal("DF")));
			}
		}
		finally {
			requestServer.stop();
			requestServer.release();
			ServerLifecycleTest.awaitState(requestServer, JCoServerState.STOPPED);
		}
	}

	@Test
	public void statefulContextKeepsTheSessionUntilTheHandlerEndsIt() throws Exception
	{
		// Each call adds two entries: the function name, then "text sessionID". The session
		// entries therefore sit at odd indices 1, 3, 5 and so on.
		calls.clear();
		call("a");
		call("b");
		JCoContext.begin(client);
		try {
			call("c");
			call("d");
			call("stateless");
			call("e");
		}
		finally {
			JCoContext.end(client);
		}
		String[] session = new String[6];
		// Keeps only what follows the first space of each session entry. a and b run outside a
		// context, so their IDs are null. c, d and stateless share one ID, and e gets a new one
		// because the stateless call ended the session.
		for (int i = 0; i < 6; i++)
			session[i] = calls.get(2 * i + 1).substring(calls.get(2 * i + 1).indexOf(' ') + 1);
		assertEquals("null", session[0]);
		assertEquals("null", session[1]);
		assertNotEquals("null", session[2]);
		assertEquals(session[2], session[3]);
		assertEquals(session[2], session[4]);
		assertNotEquals(session[4], session[5]);
	}

	/** Client-side metadata of RFC_DOCU and RFC_SET_REG_SERVER_PROPERTY, which no backend lookup has. */
	public static JCoRepository systemFunctions()
	{
		JCoRecordMetaData line = JCo.createRecordMetaData("RFC_DOCU_LINE");
		// One character line of 80 bytes, or 160 bytes in the unicode layout.
		line.add("LINE", JCoMetaData.TYPE_CHAR, 80, 0, 160, 0);
		line.lock();
		JCoListMetaData tables = JCo.createListMetaData("TABLES");
		tables.add("DOCU", JCoMetaData.TYPE_TABLE, line, 0);
		tables.lock();
		JCoListMetaData in = JCo.createListMetaData("IMPORT");
		// EXCLUSIV is a one-character import parameter.
		in.add("EXCLUSIV", JCoMetaData.TYPE_CHAR, 1, 2, 2);
		in.lock();
		JCoCustomRepository custom = JCo.createCustomRepository("ServerWebSocketTestSystem");
		custom.addFunctionTemplateToCache(JCo.createFunctionTemplate("RFC_DOCU", null, null, null, tables, null));
		custom.addFunctionTemplateToCache(JCo.createFunctionTemplate("RFC_SET_REG_SERVER_PROPERTY", in, null, null, null, null));
		return custom;
	}

	/** Documented system functions: the lines of RFC_DOCU that name one. */
	public static List<String> docu(JCoRepository custom, JCoDestination destination) throws JCoException
	{
		// Executes RFC_DOCU and keeps only lines made entirely of uppercase letters and
		// underscores, which name functions. An empty table gives an empty list.
		JCoFunction docu = custom.getFunction("RFC_DOCU");
		docu.execute(destination);
		JCoTable text = docu.getTableParameterList().getTable("DOCU");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < text.getNumRows(); i++, text.nextRow())
			if (text.getString("LINE").matches("[A-Z_]+"))
				names.add(text.getString("LINE"));
		return names;
	}

	@Test
	public void serverAnswersSystemFunctionsItself() throws Exception
	{
		JCoRepository custom = systemFunctions();
		calls.clear();
		// ping, RFC_SYSTEM_INFO, createTID and RFC_DOCU are all answered by the server itself, so
		// ECHO is never asked and calls stays empty.
		client.ping();
		JCoFunction info = repository.getFunction("RFC_SYSTEM_INFO");
		info.execute(client);
		assertEquals("011", info.getExportParameterList().getStructure("RFCSI_EXPORT").getString("RFCPROTO"));
		// The TID the server creates is 24 characters long.
		assertEquals(24, client.createTID().length());
		List<String> names = docu(custom, client);
		assertTrue(names.toString(), names.containsAll(Arrays.asList("RFC_PING", "RFC_SYSTEM_INFO", "API_CREATE_TID", "RFC_DOCU")));
		// Unlike the registered server in CPICServerTest, this server does not document
		// RFC_SET_REG_SERVER_PROPERTY.
		assertFalse(names.contains("RFC_SET_REG_SERVER_PROPERTY"));
		assertEquals("[]", calls.toString());
		// not a built-in function here
		try {
			custom.getFunction("RFC_SET_REG_SERVER_PROPERTY").execute(client);
			fail();
		}
		catch (JCoException e) {
			// a registered server's function: a WebSocket server looks for it in its repository
			assertTrue(e.getMessage(), e.getMessage().startsWith("'RFC_SET_REG_SERVER_PROPERTY' could not be queried"));
		}
	}
}
