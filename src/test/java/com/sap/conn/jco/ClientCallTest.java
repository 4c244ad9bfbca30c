/*
 * Runs the client call paths of one shared destination against the system that TestSystem.start
 * launches. Those paths are synchronous calls by function and by request, ABAP exceptions versus
 * system failures, tRFC and qRFC calls keyed by a transaction ID, and bgRFC function and request
 * units. startSystem runs once before the tests: it starts the system, writes the destination file
 * and resolves the destination. Every test then reuses that destination. The tests read the
 * system's tcpic and tids maps to see what the called side recorded for each transaction ID.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandinSystem;
import standin.TestSystem;

/**
 * Synchronous, transactional (tRFC, qRFC) and background (bgRFC) calls as a caller makes them.
 */
public class ClientCallTest
{
	/**
	 * Name of the destination file that startSystem writes, and the name that
	 * JCoDestinationManager resolves.
	 */
	private static final String DEST = "ClientCallTest";
	/**
	 * Kept so that tests can read the tcpic and tids maps the system fills per transaction ID.
	 */
	private static StandinSystem system;
	private static JCoDestination destination;

	@BeforeClass
	public static void startSystem() throws Exception
	{
		system = TestSystem.start();
		// The file is written before getDestination so that the default provider finds it under
		// this name.
		TestSystem.writeDestination(DEST);
		destination = JCoDestinationManager.getDestination(DEST);
	}

	@Test
	public void synchronousCallsByFunctionAndByRequest() throws Exception
	{
		JCoFunction function = destination.getRepository().getFunction("STFC_CONNECTION");
		// STFC_CONNECTION echoes REQUTEXT into ECHOTEXT and describes the logon in RESPTEXT, which
		// names DEMO, the user the written destination logs on with.
		function.getImportParameterList().setValue("REQUTEXT", "Hello");
		function.execute(destination);
		assertEquals("Hello", function.getExportParameterList().getString("ECHOTEXT"));
		assertTrue(function.getExportParameterList().getString("RESPTEXT").contains("user DEMO"));

		// A request holds imports and exports on one object, and execute returns the exports as a
		// separate response.
		JCoRequest request = destination.getRepository().getRequest("STFC_CONNECTION");
		request.setValue("REQUTEXT", "by request");
		JCoResponse response = request.execute(destination);
		assertEquals("by request", response.getString("ECHOTEXT"));
	}

	@Test
	public void abapExceptionsAndSystemFailuresReachTheCaller() throws Exception
	{
		JCoFunction raise = destination.getRepository().getFunction("RFC_RAISE_ERROR");
		// METHOD 3 makes the function raise RAISE_EXCEPTION with message class SR and number 001.
		// The message type and first parameter come from the MESSAGETYPE and PARAMETER imports, as
		// the asserts below check.
		raise.getImportParameterList().setValue("METHOD", 3);
		raise.getImportParameterList().setValue("MESSAGETYPE", "E");
		raise.getImportParameterList().setValue("PARAMETER", "P1");
		try {
			raise.execute(destination);
			fail("no ABAP exception");
		}
		catch (AbapException e) {
			assertEquals("RAISE_EXCEPTION", e.getKey());
			assertEquals("SR", e.getMessageClass());
			assertEquals("001", e.getMessageNumber());
			assertEquals('E', e.getMessageType());
			assertEquals("P1", e.getMessageParameter(1));
		}

		// a message of type E ends the call as a system failure: no ABAP exception, the group tells
		raise.getImportParameterList().setValue("METHOD", 2);
		try {
			raise.execute(destination);
			fail("no system failure");
		}
		catch (AbapException e) {
			fail("system failure reported as ABAP exception " + e);
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_SYSTEM_FAILURE, e.getGroup());
			assertTrue(e.getMessage(), e.getMessage().contains("raised by RFC_RAISE_ERROR P1"));
		}
		// the next call gets a fresh connection
		raise.getImportParameterList().setValue("METHOD", 0);
		// METHOD 0 raises nothing, and the call succeeding here shows that the failure did not
		// leave a broken connection in use.
		raise.execute(destination);
		assertEquals("No error raised", raise.getExportParameterList().getString("STATUS"));
	}

	@Test
	public void transactionalAndQueuedCallsRunOncePerTid() throws Exception
	{
		JCoFunction function = destination.getRepository().getFunction("STFC_WRITE_TO_TCPIC");
		JCoTable lines = function.getTableParameterList().getTable("TCPICDAT");
		lines.appendRow();
		lines.setValue("LINE", "tRFC line");
		// Executing twice with the same TID must run the function once. The system therefore holds
		// one line for the TID and marks it EXECUTED.
		String tid = destination.createTID();
		function.execute(destination, tid);
		function.execute(destination, tid);
		assertEquals("[tRFC line]", String.valueOf(system.tcpic.get(tid)));
		assertEquals("EXECUTED", system.tids.get(tid));
		// confirmTID lets the system drop the TID; until then the entry stays in tids.
		destination.confirmTID(tid);
		assertFalse(system.tids.containsKey(tid));

		JCoRequest request = destination.getRepository().getRequest("STFC_WRITE_TO_TCPIC");
		request.getTable("TCPICDAT").appendRow();
		request.getTable("TCPICDAT").setValue("LINE", "qRFC line");
		String qtid = destination.createTID();
		// Passing a queue name makes this a qRFC call, and the system records the queue name with
		// the TID state.
		request.execute(destination, qtid, "CLIENTCALLTEST_Q");
		assertEquals("[qRFC line]", String.valueOf(system.tcpic.get(qtid)));
		assertEquals("EXECUTED in queue CLIENTCALLTEST_Q", system.tids.get(qtid));
		destination.confirmTID(qtid);
	}

	@Test
	public void backgroundUnitsAreCommittedConfirmedAndTheirStatesRead() throws Exception
	{
		JCoFunction function = destination.getRepository().getFunction("STFC_WRITE_TO_TCPIC");
		function.getTableParameterList().getTable("TCPICDAT").appendRow();
		// A unit built from background attributes gets its identifier at commit. Without queue
		// names the identifier is TYPE_T, and with addQueueName it is TYPE_Q, as the request unit
		// below shows.
		JCoFunctionUnit unit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
		unit.addFunction(function);
		unit.commit(destination);
		JCoUnitIdentifier id = unit.getIdentifier();
		assertEquals(JCoUnitIdentifier.Type.TYPE_T, id.getType());
		assertEquals(JCoFunctionUnitState.COMMITTED, destination.getFunctionUnitState(id));
		destination.confirmFunctionUnit(id);
		assertEquals(JCoFunctionUnitState.CONFIRMED, destination.getFunctionUnitState(id));
		// A 32-digit identifier that was never committed is reported as NOT_FOUND, not as an
		// error.
		assertEquals(JCoFunctionUnitState.NOT_FOUND, destination.getFunctionUnitState(
				JCo.createUnitIdentifier("0123456789ABCDEF0123456789ABCDEF", JCoUnitIdentifier.Type.TYPE_T)));
		try {
			// A committed unit refuses further functions with a JCoRuntimeException.
			unit.addFunction(function);
			fail("committed unit changed");
		}
		catch (JCoRuntimeException e) {
			// locked after commit
		}

		JCoRequestUnit requestUnit = JCo.createRequestUnit(JCo.createBackgroundUnitAttributes());
		requestUnit.addRequest(destination.getRepository().getRequest("STFC_WRITE_TO_TCPIC"));
		requestUnit.addQueueName("CLIENTCALLTEST_Q");
		requestUnit.commit(destination);
		assertEquals(JCoUnitIdentifier.Type.TYPE_Q, requestUnit.getIdentifier().getType());
		assertEquals(JCoFunctionUnitState.COMMITTED, destination.getFunctionUnitState(requestUnit.getIdentifier()));
		try {
			requestUnit.addRequest(destination.getRepository().getRequest("STFC_WRITE_TO_TCPIC"));
			fail("committed request unit changed");
		}
		catch (JCoRuntimeException e) {
			// The refused add leaves the unit with its single request.
			assertEquals(1, requestUnit.getRequests().size());
		}
	}
}
