/*
 * Checks the JCoThroughput counters of a destination while a throughput object is set and after it
 * is removed. It then checks that destinations asking for columnBased serialisation or basXML
 * still call the system, which answers only in the classic container format, and that an invalid
 * network type fails at ping. The last test runs ItStream compression and decompression directly
 * on LZTable rows. connectionTest is the shared call of STFC_CONNECTION with a given REQUTEXT.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;

import standin.TestSystem;

/**
 * Throughput counters of a destination, and the serialisation options against a partner that
 * speaks only the classic container format.
 */
public class ClientTransportTest
{
	private static final String DEST = "ClientTransportTest";

	@BeforeClass
	public static void startSystem() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination(DEST);
	}

	private static JCoFunction connectionTest(JCoDestination destination, String text) throws JCoException
	{
		JCoFunction function = destination.getRepository().getFunction("STFC_CONNECTION");
		function.getImportParameterList().setValue("REQUTEXT", text);
		function.execute(destination);
		return function;
	}

	@Test
	public void throughputCountsCallsAndBytesWhileSet() throws Exception
	{
		JCoDestination destination = JCoDestinationManager.getDestination(DEST);
		JCoThroughput throughput = JCo.createThroughput();
		// Counting happens only while this throughput is set on the destination.
		destination.setThroughput(throughput);
		try {
			destination.ping();
			connectionTest(destination, "Hello");
			assertSame(throughput, destination.getThroughput());
			// The two counted calls are the ping and STFC_CONNECTION.
			assertEquals(2, throughput.getNumCalls());
			// REQUTEXT out, ECHOTEXT and RESPTEXT back: CHAR 255 each, two bytes a character
			assertEquals(510, throughput.getNumSentBytes());
			// Twice 510, because two CHAR 255 fields come back.
			assertEquals(1020, throughput.getNumReceivedBytes());
			throughput.reset();
			assertEquals(0, throughput.getNumCalls());
		}
		finally {
			destination.removeThroughput();
		}
		// Once the throughput is removed, the call leaves the old counters at zero and
		// getThroughput returns null.
		connectionTest(destination, "not counted");
		assertEquals(0, throughput.getNumCalls());
		assertNull(destination.getThroughput());
	}

	@Test
	public void columnBasedAndBasXmlFallBackToTheClassicFormat() throws Exception
	{
		// The columnBased and basXML destinations both fall back, so ECHOTEXT still returns the
		// sent name.
		TestSystem.writeDestination(DEST + "_CB", "jco.client.serialization_format=columnBased", "jco.client.network=WAN");
		TestSystem.writeDestination(DEST + "_BX", "jco.client.use_basxml=1");
		TestSystem.writeDestination(DEST + "_BADNET", "jco.client.serialization_format=columnBased", "jco.client.network=MOON");
		for (String name : new String[] {DEST + "_CB", DEST + "_BX"}) {
			JCoDestination destination = JCoDestinationManager.getDestination(name);
			assertEquals(name, connectionTest(destination, name).getExportParameterList().getString("ECHOTEXT"));
		}
		try {
			// The network value is checked when connecting, and the message quotes the invalid
			// value.
			JCoDestinationManager.getDestination(DEST + "_BADNET").ping();
			fail("invalid network type accepted");
		}
		catch (JCoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'MOON' is invalid"));
		}
	}

	@Test
	public void lzTableRowsWiderThanTheUsedWidthStayAligned() throws Exception
	{
		// 17 rows of 250 bytes, of which 96 are used: the first decompressed chunk of 4096 bytes
		// ends right after the used part of row 16
		LZTable in = new LZTable("IN");
		for (int r = 0; r < 17; r++) {
			byte[] row = new byte[250];
			Arrays.fill(row, (byte) (r + 1));
			in.appendRow(row);
		}
		LZTable compressed = new LZTable("*LZ*");
		// Both compress and decompress are expected to report 0.
		assertEquals(0, ItStream.compress(compressed, in));
		LZTable out = new LZTable("OUT");
		// The row width is 250 and the used width 96. Bytes past 96 in each row come back as zero,
		// as the expected arrays show.
		assertEquals(0, ItStream.decompress(out, compressed, 250, 96));
		assertEquals(17, out.getNumRows());
		for (int r = 0; r < 17; r++) {
			byte[] expected = new byte[250];
			Arrays.fill(expected, 0, 96, (byte) (r + 1));
			assertArrayEquals("row " + r, expected, out.getBytes(r));
		}
	}
}
