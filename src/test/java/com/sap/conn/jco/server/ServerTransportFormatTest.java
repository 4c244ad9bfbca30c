package com.sap.conn.jco.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import standin.TestSystem;

/** Column-based serialisation and basXML between the project's own client and WebSocket server. */
public class ServerTransportFormatTest
{
	static final String PORT = "448" + TestSystem.SYSNR, TRACE_DIR = "ServerTransportFormatTest";
	static JCoCustomRepository repository;
	static JCoServer server;

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestSystem.start();
		JCoRecordMetaData line = JCo.createRecordMetaData("ZLINE");
		line.add("TEXT", JCoMetaData.TYPE_CHAR, 40, 0, 80, 0);
		line.add("NUM", JCoMetaData.TYPE_INT, 4, 80, 4, 80);
		line.lock();
		JCoListMetaData tables = JCo.createListMetaData("TABLES");
		tables.add("ROWS", JCoMetaData.TYPE_TABLE, line, 0);
		tables.lock();
		repository = JCo.createCustomRepository("ServerTransportFormatTest");
		repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_UPPER_ROWS", null, null, null, tables, null, true));
		ServerLifecycleTest.writeServer("ServerTransportFormatTest", "jco.server.wsport=" + PORT, "jco.server.use_tls=0",
				"jco.server.connection_count=1");
		server = JCoServerFactory.getServer("ServerTransportFormatTest");
		server.setRepository(repository);
		server.setCallHandlerFactory(new JCoServerFunctionHandlerFactory() {
			public JCoServerFunctionHandler getCallHandler(JCoServerContext ctx, String functionName)
			{
				return new JCoServerFunctionHandler() {
					public void handleRequest(JCoServerContext c, JCoFunction f) throws AbapException
					{
						JCoTable rows = f.getTableParameterList().getTable("ROWS");
						for (int i = 0; i < rows.getNumRows(); i++, rows.nextRow()) {
							rows.setValue("TEXT", rows.getString("TEXT").toUpperCase());
							rows.setValue("NUM", -rows.getInt("NUM"));
						}
					}
				};
			}

			public void sessionClosed(JCoServerContext ctx, String message, boolean error)
			{
			}
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		server.stop();
		server.release();
		ServerLifecycleTest.awaitState(server, JCoServerState.STOPPED);
	}

	/** Calls Z_UPPER_ROWS with 500 rows (42000 bytes) on a thread of its own; returns the bytes it wrote and read. */
	static String[] call(final String variant, String... keyValues) throws Exception
	{
		// no pooled connection stays behind: a later close on another thread would trace there
		String[] fixed = {"jco.client.type=W", "jco.client.wshost=127.0.0.1", "jco.client.wsport=" + PORT, "jco.client.use_tls=0",
				"jco.client.trace=1", "jco.destination.pool_capacity=0"};
		String[] kv = new String[keyValues.length + fixed.length];
		System.arraycopy(fixed, 0, kv, 0, fixed.length);
		System.arraycopy(keyValues, 0, kv, fixed.length, keyValues.length);
		TestSystem.writeDestination("ServerTransportFormatTest" + variant, kv);
		final JCoFunction f = repository.getFunction("Z_UPPER_ROWS");
		JCoTable rows = f.getTableParameterList().getTable("ROWS");
		for (int i = 0; i < 500; i++) {
			rows.appendRow();
			rows.setValue("TEXT", "row " + i);
			rows.setValue("NUM", i);
		}
		final Exception[] failure = new Exception[1];
		Thread t = new Thread("ServerTransportFormatTest-" + variant) {
			public void run()
			{
				try {
					f.execute(JCoDestinationManager.getDestination("ServerTransportFormatTest" + variant));
				}
				catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		t.start();
		t.join();
		if (failure[0] != null)
			throw failure[0];
		assertEquals(500, rows.getNumRows());
		for (int i = 0; i < 500; i++, rows.nextRow()) {
			assertEquals("ROW " + i, rows.getString("TEXT"));
			assertEquals(-i, rows.getInt("NUM"));
		}
		// the RFC trace of the thread dumps each WRITE and READ as hex lines
		ByteArrayOutputStream[] io = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		int mode = -1;
		for (File file : new File(TRACE_DIR).listFiles()) {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			if (!lines.contains("Thread: " + t.getName() + " <" + t.getId() + ">"))
				continue;
			for (String line : lines) {
				if (line.matches("[0-9a-f]{6} \\| .*") && mode >= 0) {
					String hex = line.substring(9, 44).replace(" ", "");
					for (int i = 0; i < hex.length(); i += 2)
						io[mode].write(Integer.parseInt(hex.substring(i, i + 2), 16));
				}
				else
					mode = line.contains(">>> WRITE") ? 0 : line.contains(">>> READ") ? 1 : -1;
			}
		}
		return new String[] {io[0].toString("ISO-8859-1"), io[1].toString("ISO-8859-1")};
	}

	@Test
	public void largeTablesTravelColumnBasedWithLz4OrZlibAndAsBasXml() throws Exception
	{
		File dir = new File(TRACE_DIR);
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
		String oldPath = JCo.getProperty("jrfc.trace_path");
		JCo.setProperty("jrfc.trace_path", TRACE_DIR);
		try {
			// a column-based segment header ($H or ^H) holds the format in bytes 10-11, then the data
			// opens with the compressor's mark: LAN is 0x61D1 with LZ4 ('4'), WAN 0xA3D1 with ZLIB ('G')
			String lan = call("LAN", "jco.client.serialization_format=columnBased", "jco.client.network=LAN")[0];
			assertTrue(Pattern.compile("[$^]H.{8}\u0061\u00D1..4", Pattern.DOTALL).matcher(lan).find());
			String wan = call("WAN", "jco.client.serialization_format=columnBased", "jco.client.network=WAN")[0];
			assertTrue(Pattern.compile("[$^]H.{8}\u00A3\u00D1..G", Pattern.DOTALL).matcher(wan).find());
			// basXML both ways: the init record 0x4000 (version 1, compressed), then a compressed segment 0x4002
			String[] basXml = call("BASXML", "jco.client.use_basxml=1");
			String compressedBasXml = "\u0040\u0000\u0000\u0002\u0001\u0001\u0040\u0000\u0040\u0002";
			assertTrue(basXml[0].contains(compressedBasXml));
			assertTrue(basXml[1].contains(compressedBasXml));
		}
		finally {
			JCo.setProperty("jrfc.trace_path", oldPath);
		}
	}
}
