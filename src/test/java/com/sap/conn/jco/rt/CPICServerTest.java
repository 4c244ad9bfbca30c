/*
 * Checks a JCo server that registers at a local gateway and is called by a type-R client
 * destination whose tpname matches the server's program ID. setUp starts the test system, allows
 * non-ABAP partners, and builds the repository destination, the client and the server. It wires
 * the shared HANDLERS, TIDS and UNITS into the server before starting it, and tearDown undoes
 * this. Every handler appends to the events list, which clear() empties before each test. The done
 * set is never emptied, so a TID or unit ID committed in one test stays committed for the tests
 * that follow.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.server.JCoApplicationAuthenticationException;
import com.sap.conn.jco.server.JCoApplicationAuthorizationException;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerAuthorizationData;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.server.ServerLifecycleTest;
import com.sap.conn.jco.server.ServerWebSocketTest;

import standin.TestSystem;

/**
 * A server registered at the stand-in gateway (type R), called by the project's own client through
 * the gateway (destination type R). The project's client is no ABAP system, so the server side
 * allows non-ABAP partners for these tests (-Djco.allow_non_abap_partner=1 in a program).
 */
public class CPICServerTest
{
	/**
	 * Gateway service shared by every client destination and server configuration in this class,
	 * so both sides meet at the same gateway.
	 */
	static final String GWSERV = "33" + TestSystem.SYSNR;
	static JCoRepository repository;
	static JCoDestination client;
	static JCoServer server;
	/**
	 * Synchronized because handlers append from server worker threads while the test thread reads
	 * and compares the list.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * IDs committed through TIDS or UNITS. Both handlers read it in their check methods, and
	 * membership is what makes a repeated ID skip the handler.
	 */
	static final Set<String> done = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Volatile because the test thread sets it while checkTID reads it on a server worker thread.
	 */
	static volatile boolean failCheck;

	/** Sets what -Djco.allow_non_abap_partner sets at program start (JCo.setProperty ignores it). */
	static void allowNonAbapPartner(boolean allow)
	{
		// The runtime applies the change at once, as the first test shows: after switching it off,
		// the very next call is refused.
		JCoRuntimeFactory.getRuntime().processInternalProperty("jco.allow_non_abap_partner", allow ? "1" : "0");
	}

	static JCoDestination clientOf(String programId) throws Exception
	{
		// The destination's tpname equals the program ID, so the gateway routes calls to the
		// server registered under that progid.
		TestSystem.writeDestination(programId, "jco.client.type=R", "jco.client.gwhost=127.0.0.1",
				"jco.client.gwserv=" + GWSERV, "jco.client.tpname=" + programId);
		return JCoDestinationManager.getDestination(programId);
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestSystem.start();
		// Must happen before any call reaches the server, because the calling client is not an
		// ABAP system; tearDown switches it off again.
		allowNonAbapPartner(true);
		TestSystem.writeDestination("CPICServerTestRepo");
		repository = JCoDestinationManager.getDestination("CPICServerTestRepo").getRepository();
		client = clientOf("CPICServerTest");
		// Two registered connections and a single worker thread; incoming calls get their function
		// metadata from the repository destination.
		ServerLifecycleTest.writeServer("CPICServerTest", "jco.server.gwhost=127.0.0.1",
				"jco.server.gwserv=" + GWSERV, "jco.server.progid=CPICServerTest", "jco.server.connection_count=2",
				"jco.server.worker_thread_count=1", "jco.server.repository_destination=CPICServerTestRepo");
		server = JCoServerFactory.getServer("CPICServerTest");
		// All three handlers are set before start, so no incoming call can find one missing.
		server.setCallHandlerFactory(HANDLERS);
		server.setTIDHandler(TIDS);
		server.setUnitIDHandler(UNITS);
		server.start();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		// The finally block restores the non-ABAP flag even when stopping or waiting fails.
		try {
			server.stop();
			server.release();
			// stop returns before the workers have ended, so this polls for STOPPED for up to 6 s.
			ServerLifecycleTest.awaitState(server, JCoServerState.STOPPED);
		}
		finally {
			allowNonAbapPartner(false);
		}
	}

	@Before
	public void clear()
	{
		events.clear();
	}

	/** STFC_CONNECTION echoes REQUTEXT and records the call's context; "abap" raises NOT_FOUND. */
	static final JCoServerFunctionHandlerFactory HANDLERS = new JCoServerFunctionHandlerFactory() {
		// One handler serves every function name and records "REQUTEXT callType queueName". The
		// queue name is null unless the call was queued.
		public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName)
		{
			return new JCoServerFunctionHandler() {
				public void handleRequest(JCoServerContext c, JCoFunction f) throws AbapException
				{
					String text = f.getImportParameterList().getString("REQUTEXT");
					events.add(text + " " + c.getCallType() + " " + c.getQueueName());
					// The client receives this as an AbapException carrying the key NOT_FOUND, not
					// as a system failure.
					if (text.equals("abap"))
						throw new AbapException("NOT_FOUND", "nothing found");
					// "back" executes RFC_SYSTEM_INFO on the destination BACK from inside the
					// handler and echoes its RFCPROTO field. If that call fails, the exception
					// text becomes the answer.
					if (text.equals("back")) {
						try {
							JCoFunction info = c.getRepository().getFunction("RFC_SYSTEM_INFO");
							info.execute(JCoDestinationManager.getDestination("BACK"));
							text = info.getExportParameterList().getStructure("RFCSI_EXPORT").getString("RFCPROTO");
						}
						catch (JCoException e) {
							text = e.toString();
						}
					}
					// The "gw:" prefix lets each test see that this server produced the answer.
					f.getExportParameterList().setValue("ECHOTEXT", "gw:" + text);
				}
			};
		}

		public void sessionClosed(JCoServerContext ctx, String message, boolean error)
		{
		}
	};

	/** Runs a TID once: checkTID refuses TIDs committed before; "ERROR" TIDs fail with an Error. */
	static final JCoServerTIDHandler TIDS = new JCoServerTIDHandler() {
		// Returns true only for a TID that is not yet in done, so a repeated committed TID skips
		// the handler. With failCheck set it throws an AssertionError; because that is an Error,
		// it reaches the server error listener, and the client sees a message starting with "check
		// failed".
		public boolean checkTID(JCoServerContext ctx, String tid)
		{
			events.add("check");
			if (failCheck)
				throw new AssertionError("check failed");
			return !done.contains(tid);
		}

		public void commit(JCoServerContext ctx, String tid)
		{
			events.add("commit");
			// Only after this add does checkTID refuse the TID.
			done.add(tid);
		}

		public void rollback(JCoServerContext ctx, String tid)
		{
			events.add("rollback");
		}

		public void confirmTID(JCoServerContext ctx, String tid)
		{
			events.add("confirm");
		}
	};

	/** Runs a unit once, as TIDS does; answers the state of committed units. */
	static final JCoServerUnitIDHandler UNITS = new JCoServerUnitIDHandler() {
		// Same rule as TIDS.checkTID, keyed by unit.getID(), without the failCheck branch.
		public boolean checkUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
		{
			events.add("check");
			return !done.contains(unit.getID());
		}

		public void commit(JCoServerContext ctx, JCoUnitIdentifier unit)
		{
			events.add("commit");
			done.add(unit.getID());
		}

		public void rollback(JCoServerContext ctx, JCoUnitIdentifier unit)
		{
			events.add("rollback");
		}

		public void confirmUnitID(JCoServerContext ctx, JCoUnitIdentifier unit)
		{
			events.add("confirm");
		}

		// Answers only COMMITTED or NOT_FOUND; any unit that was never committed here reports
		// NOT_FOUND.
		public JCoFunctionUnitState getFunctionUnitState(JCoServerContext ctx, JCoUnitIdentifier unit)
		{
			return done.contains(unit.getID()) ? JCoFunctionUnitState.COMMITTED : JCoFunctionUnitState.NOT_FOUND;
		}
	};

	/**
	 * Only builds STFC_CONNECTION with REQUTEXT set; executing it is left to the caller, which may
	 * add a TID or a queue.
	 */
	static JCoFunction connection(String text) throws JCoException
	{
		JCoFunction f = repository.getFunction("STFC_CONNECTION");
		f.getImportParameterList().setValue("REQUTEXT", text);
		return f;
	}

	@Test
	public void registeredServerAnswersCallsThroughTheGateway() throws Exception
	{
		JCoFunction f = connection("hello");
		f.execute(client);
		assertEquals("gw:hello", f.getExportParameterList().getString("ECHOTEXT"));
		try {
			// Reaching fail() would mean the AbapException thrown by the handler never reached the
			// client.
			connection("abap").execute(client);
			fail();
		}
		catch (AbapException e) {
			assertEquals("NOT_FOUND", e.getKey());
		}
		assertEquals("gw:again", exec(connection("again")));
		// After this switch the server refuses the client before any handler runs, so "refused"
		// never appears in events.
		allowNonAbapPartner(false);
		try {
			connection("refused").execute(client);
			fail();
		}
		catch (JCoException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Communication with non-ABAP RFC clients is not allowed"));
		}
		finally {
			// Re-enables non-ABAP partners even if the assertion fails, so later tests can still
			// call the server.
			allowNonAbapPartner(true);
		}
		// Only the three accepted calls reached the handler, each synchronous with no queue.
		assertEquals("[hello SYNCHRONOUS null, abap SYNCHRONOUS null, again SYNCHRONOUS null]", events.toString());
	}

	static String exec(JCoFunction f) throws JCoException
	{
		return exec(f, client);
	}

	static String exec(JCoFunction f, JCoDestination destination) throws JCoException
	{
		// Executes the function first, then reads ECHOTEXT from the same function object.
		f.execute(destination);
		return f.getExportParameterList().getString("ECHOTEXT");
	}

	@Test
	public void transactionalCallsRunOncePerTidAndQueue() throws Exception
	{
		// Collects Errors thrown inside server handlers, as reported to the error listener.
		final List<Error> errors = new ArrayList<Error>();
		JCoServerErrorListener listener = new JCoServerErrorListener() {
			public void serverErrorOccurred(JCoServer s, String connectionId, JCoServerContext ctx, Error error)
			{
				errors.add(error);
			}
		};
		server.addServerErrorListener(listener);
		try {
			String tid = client.createTID();
			// The same TID is executed twice. The first run gives check, handler, commit; the
			// second gives only check, because checkTID now returns false.
			connection("t").execute(client, tid);
			connection("t").execute(client, tid);
			client.confirmTID(tid);
			String qid = client.createTID();
			// A queued call with a fresh TID: the handler sees BACKGROUND_TASK and the queue name
			// QUEUE_A.
			connection("q").execute(client, qid, "QUEUE_A");
			client.confirmTID(qid);
			connection("s").execute(client);
			// From here checkTID throws, so this transactional execute fails before its handler
			// runs, and fail() is not reached.
			failCheck = true;
			connection("e").execute(client, client.createTID());
			fail();
		}
		catch (JCoException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("check failed"));
		}
		finally {
			// Reset in finally so later transactional calls in other tests are checked normally.
			failCheck = false;
			server.removeServerErrorListener(listener);
		}
		// "confirm" follows each confirmTID; the synchronous call "s" involves no TID handler; the
		// final "check" is the one that threw.
		assertEquals("[check, t BACKGROUND_TASK null, commit, check, confirm, check, q BACKGROUND_TASK QUEUE_A, commit, confirm, "
				+ "s SYNCHRONOUS null, check]", events.toString());
		// The listener received exactly one error, the AssertionError from checkTID.
		assertEquals("[java.lang.AssertionError: check failed]", errors.toString());
	}

	@Test
	public void backgroundUnitsRunOnceAndReportTheirState() throws Exception
	{
		JCoFunctionUnit unit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
		unit.addFunction(connection("u"));
		unit.commit(client);
		// A second unit that reuses the first unit's ID. checkUnitID finds the ID in done, so the
		// handler does not run again.
		JCoFunctionUnit again = JCo.createFunctionUnit(unit.getIdentifier().getID(), JCo.createBackgroundUnitAttributes());
		again.addFunction(connection("u"));
		again.commit(client);
		// Answered by UNITS.getFunctionUnitState, which finds the ID in done.
		assertEquals(JCoFunctionUnitState.COMMITTED, client.getFunctionUnitState(unit.getIdentifier()));
		client.confirmFunctionUnit(unit.getIdentifier());
		// One handler run with call type BACKGROUND_UNIT. The second commit adds only "check", and
		// confirmFunctionUnit adds "confirm".
		assertEquals("[check, u BACKGROUND_UNIT null, commit, check, confirm]", events.toString());
	}

	@Test
	public void handlerCallsBackTheCallerThroughBack() throws Exception
	{
		// Passes only if the nested RFC_SYSTEM_INFO call in the handler succeeded and returned
		// "011".
		assertEquals("gw:011", exec(connection("back")));
	}

	@Test
	public void registeredServerAnswersItsSystemFunctions() throws Exception
	{
		// Supplies client-side metadata for RFC_DOCU and RFC_SET_REG_SERVER_PROPERTY; docu returns
		// the function names the server documents.
		JCoRepository custom = ServerWebSocketTest.systemFunctions();
		List<String> names = ServerWebSocketTest.docu(custom, client);
		// A registered server documents RFC_SET_REG_SERVER_PROPERTY; the WebSocket test asserts
		// that its server does not.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("RFC_PING", "RFC_SYSTEM_INFO", "API_CREATE_TID",
				"RFC_DOCU", "RFC_SET_REG_SERVER_PROPERTY")));
		JCoFunction exclusive = custom.getFunction("RFC_SET_REG_SERVER_PROPERTY");
		exclusive.getImportParameterList().setValue("EXCLUSIV", "Y");
		// This call must succeed; it fails only if the server rejects the function.
		exclusive.execute(client);
		client.ping();
		assertEquals(24, client.createTID().length());
		// None of these calls reached HANDLERS or the TID handlers, so events stays empty.
		assertEquals("[]", events.toString());
	}

	@Test
	public void securityHandlerAuthenticatesAndAuthorizes() throws Exception
	{
		// A second server under its own progid with one connection and no TID handlers; it shares
		// HANDLERS with the main server.
		ServerLifecycleTest.writeServer("CPICServerTestSecure", "jco.server.gwhost=127.0.0.1", "jco.server.gwserv=" + GWSERV,
				"jco.server.progid=CPICServerTestSecure", "jco.server.connection_count=1",
				"jco.server.repository_destination=CPICServerTestRepo");
		JCoServer secure = JCoServerFactory.getServer("CPICServerTestSecure");
		secure.setCallHandlerFactory(HANDLERS);
		// Authentication records mode, user and password, then refuses any user other than DEMO.
		// Authorization records the function name and permits only STFC_CONNECTION.
		secure.setSecurityHandler(new JCoServerSecurityHandler() {
			public void checkAuthentication(JCoServerContext ctx, JCoServerAuthenticationData... data)
					throws JCoApplicationAuthenticationException
			{
				// Only the first authentication entry is looked at.
				events.add(data[0].getAuthenticationMode() + " " + data[0].getUser() + " " + new String(data[0].getPassword()));
				if (!data[0].getUser().equals("DEMO"))
					throw new JCoApplicationAuthenticationException("unknown user");
			}

			public void checkAuthorization(JCoServerContext ctx, String functionName, JCoServerAuthorizationData data)
					throws JCoApplicationAuthorizationException
			{
				events.add(functionName);
				if (!functionName.equals("STFC_CONNECTION"))
					throw new JCoApplicationAuthorizationException("not for you");
			}
		});
		secure.start();
		try {
			JCoDestination demo = clientOf("CPICServerTestSecure");
			assertEquals("gw:in", exec(connection("in"), demo));
			try {
				// Authentication passes but authorization refuses STFC_STRUCTURE, so its handler
				// never runs.
				repository.getFunction("STFC_STRUCTURE").execute(demo);
				fail();
			}
			catch (JCoException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Not authorized to execute STFC_STRUCTURE"));
			}
			// A destination with its own user and password, which checkAuthentication rejects.
			TestSystem.writeDestination("CPICServerTestTester", "jco.client.type=R", "jco.client.gwhost=127.0.0.1",
					"jco.client.gwserv=" + GWSERV, "jco.client.tpname=CPICServerTestSecure", "jco.client.user=TESTER",
					"jco.client.passwd=Secret-42");
			try {
				connection("out").execute(JCoDestinationManager.getDestination("CPICServerTestTester"));
				fail();
			}
			catch (JCoException e) {
				// Authentication fails first, so checkAuthorization is never reached for this call
				// and no function name follows in events.
				assertTrue(e.getMessage(), e.getMessage().startsWith("User not authenticated"));
			}
		}
		finally {
			secure.stop();
			secure.release();
		}
		// For every call, authentication comes before authorization, which comes before the
		// handler; the rejected user stops at authentication.
		assertEquals("[USERPWD DEMO welcome1, STFC_CONNECTION, in SYNCHRONOUS null, USERPWD DEMO welcome1, STFC_STRUCTURE, "
				+ "USERPWD TESTER Secret-42]", events.toString());
	}

	@Test
	public void logonGroupServerRegistersAtTheGatewayOfTheGroup() throws Exception
	{
		// Names a message server and logon group instead of a gateway host, so the server asks the
		// message server where to register.
		ServerLifecycleTest.writeServer("CPICServerTestGroup", "jco.server.mshost=127.0.0.1", "jco.server.msserv=" + TestSystem.MSSERV,
				"jco.server.group=PUBLIC", "jco.server.progid=CPICServerTestGroup", "jco.server.connection_count=1",
				"jco.server.repository_destination=CPICServerTestRepo");
		JCoServer group = JCoServerFactory.getServer("CPICServerTestGroup");
		group.setCallHandlerFactory(HANDLERS);
		group.start();
		try {
			// Registration finishes after start returns, so the test waits for one connection
			// before calling.
			ServerLifecycleTest.awaitRegistrations("CPICServerTestGroup", 1);
			assertEquals("gw:group", exec(connection("group"), clientOf("CPICServerTestGroup")));
			// a restart asks the message server for the gateways again
			group.stop();
			// Waits for STOPPED so the second start begins from a fully stopped server.
			ServerLifecycleTest.awaitState(group, JCoServerState.STOPPED);
			group.start();
			ServerLifecycleTest.awaitRegistrations("CPICServerTestGroup", 1);
			assertEquals("gw:again", exec(connection("again"), clientOf("CPICServerTestGroup")));
		}
		finally {
			group.stop();
			group.release();
		}
	}
}
