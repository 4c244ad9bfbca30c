package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestSystem;

/**
 * Structures, tables and ABAP objects: rows and the table cursor, clearing, and their XML and
 * JSON forms, also on functions, requests and responses of the backend.
 */
public class RecordContainersTest
{
	private static final String DEST = "RecordContainersTest";
	private static JCoRecordMetaData item;

	@BeforeClass
	public static void createMetaData()
	{
		JCoRecordMetaData address = JCo.createRecordMetaData("ZADDRESS");
		address.add("CITY", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
		address.add("ZIP", JCoMetaData.TYPE_NUM, 5, 10, 10, 20);
		address.lock();
		item = JCo.createRecordMetaData("ZITEM");
		item.add("ID", JCoMetaData.TYPE_INT, 4, 0, 4, 0);
		item.add("PRICE", JCoMetaData.TYPE_BCD, 4, 4, 4, 4, 2, null, null, null);
		item.add("RAW", JCoMetaData.TYPE_BYTE, 2, 8, 2, 8, 0, null, null, null);
		item.add("ADDR", JCoMetaData.TYPE_STRUCTURE, 12, 12, address);
		item.add("NOTE", JCoMetaData.TYPE_STRING, 8, 32, 8, 48, 0, null, null, null);
		item.lock();
	}

	@Test
	public void tableRowsAndCursor()
	{
		JCoTable table = JCo.createTable(item);
		assertTrue(table.isEmpty());
		try {
			table.getInt("ID");
			fail();
		}
		catch (IllegalStateException expected) {
		}
		table.appendRows(3);
		assertEquals("the cursor is on the first appended row", 0, table.getRow());
		for (int i = 0; i < 3; i++) {
			table.setRow(i);
			table.setValue("ID", i * 10);
		}
		assertTrue(table.isLastRow());
		table.firstRow();
		StringBuilder ids = new StringBuilder();
		do
			ids.append(table.getInt("ID")).append(' ');
		while (table.nextRow());
		assertEquals("0 10 20 ", ids.toString());
		assertEquals(2, table.getRow());
		assertTrue(table.previousRow());

		table.insertRow(1);
		assertEquals(1, table.getRow());
		assertEquals("an inserted row is initial", 0, table.getInt("ID"));
		table.setValue("ID", 5);
		table.deleteRow(0);
		assertEquals(3, table.getNumRows());
		assertEquals(10, table.getInt("ID"));
		table.lastRow();
		table.deleteRow();
		assertEquals("the cursor stays on the last row", 1, table.getRow());
		table.setRow(99);
		assertEquals(1, table.getRow());

		table.setRow(0);
		JCoStructure copy = JCo.createStructure(table, 1);
		assertEquals("the cursor is kept", 0, table.getRow());
		copy.setValue("ID", 99);
		table.setRow(1);
		assertEquals("a copy, not a view", 10, table.getInt("ID"));
		table.deleteAllRows();
		assertEquals(0, table.getNumRows());
	}

	@Test
	public void copyFromReportsAValueThatDoesNotFit()
	{
		JCoRecordMetaData small = JCo.createRecordMetaData("ZSMALL");
		small.add("ID", JCoMetaData.TYPE_INT, 4, 0, 4, 0);
		small.add("PRICE", JCoMetaData.TYPE_BCD, 2, 4, 2, 4, 2, null, null, null);
		small.lock();
		JCoStructure target = JCo.createStructure(small);
		target.setValue("ID", 1);
		JCoStructure source = JCo.createStructure(item);
		source.setValue("ID", 2);
		source.setValue("PRICE", "12345.67");
		try {
			target.copyFrom(source);
			fail();
		}
		catch (ConversionException expected) {
		}
		assertEquals("rolled back", 1, target.getInt("ID"));
	}

	@Test
	public void clearResetsEveryField()
	{
		JCoStructure record = ConversionRulesTest.record();
		record.setValue("C", "abc");
		record.setValue("D", "20240101");
		record.setValue("P", "-1.5");
		record.setValue("X", "ffff");
		record.setValue("F", 2.5);
		record.setValue("I", 7);
		record.setValue("I8", 8L);
		record.setValue("DF16", "1.5");
		record.setValue("STR", "s");
		record.clear();
		assertEquals(ConversionRulesTest.record().toJSON(), record.toJSON());

		JCoStructure nested = JCo.createStructure(item);
		nested.getStructure("ADDR").setValue("ZIP", 12345);
		nested.clear();
		assertEquals("00000", nested.getStructure("ADDR").getString("ZIP"));
	}

	@Test
	public void xmlOfRecordsFunctionsAndObjects() throws Exception
	{
		JCoListMetaData tables = JCo.createListMetaData("TABLES");
		tables.add("ITEMS", JCoMetaData.TYPE_TABLE, item, 0);
		tables.lock();
		JCoFunction function = JCo.createFunctionTemplate("Z_ITEMS", null, null, null, tables, null).getFunction();
		JCoTable items = function.getTableParameterList().getTable("ITEMS");
		items.appendRow();
		items.setValue("ID", 1);
		items.setValue("PRICE", "12.5");
		items.setValue("RAW", "0aff");
		items.getStructure("ADDR").setValue("CITY", "Walldorf");
		items.setValue("NOTE", "<a & \"b\">");
		String row = "<item><ID>1</ID><PRICE>12.50</PRICE><RAW>Cv8=</RAW><ADDR><CITY>Walldorf</CITY><ZIP>00000</ZIP></ADDR>"
				+ "<NOTE>&#60;a &#38; \"b\"&#62;</NOTE></item>";
		assertEquals("<Z_ITEMS><TABLES><ITEMS>" + row + "</ITEMS></TABLES></Z_ITEMS>", function.toXML());
		assertEquals("<ZITEM>" + row + "</ZITEM>", items.toXML());
		assertEquals("<PRICE>12.50</PRICE>", items.toXML("PRICE"));
		StringWriter out = new StringWriter();
		items.getStructure("ADDR").writeXML(out, false);
		assertEquals("<rfc:ZADDRESS xmlns:rfc=\"urn:sap-com:document:sap:rfc:functions\"><CITY>Walldorf</CITY><ZIP>00000</ZIP></rfc:ZADDRESS>",
				out.toString());
		out = new StringWriter();
		items.writeXML(out);
		assertTrue(out.toString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rfc:ZITEM "));

		// an ABAP object in a table row is written like a nested record
		JCoClassMetaData cls = JCo.createClassMetaData("ZCL_POINT", null, null, 1);
		cls.add("ZCL_POINT", "X", JCoMetaData.TYPE_INT, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
		cls.lock();
		JCoRecordMetaData holder = JCo.createRecordMetaData("ZHOLDER");
		holder.add("OBJ", JCoMetaData.TYPE_ABAPOBJECT, 8, 0, 8, 0, 0, null, cls, null);
		holder.lock();
		JCoTable objects = JCo.createTable(holder);
		objects.appendRows(2);
		objects.setRow(0);
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("X", 3);
		objects.setValue("OBJ", JCo.createAbapObject(cls, values));
		assertEquals("<ZHOLDER><item><OBJ><X>3</X></OBJ></item><item><OBJ></OBJ></item></ZHOLDER>", objects.toXML());
	}

	@Test
	public void abapObjectsOfTheFieldsClassOrASubclassAreAssignable()
	{
		JCoClassMetaData base = JCo.createClassMetaData("ZCL_BASE", null, null, 1);
		base.add("ZCL_BASE", "X", JCoMetaData.TYPE_INT, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
		base.lock();
		JCoClassMetaData derived = JCo.createClassMetaData("ZCL_DERIVED", new String[] { "ZCL_BASE" }, null, 1);
		derived.add("ZCL_BASE", "X", JCoMetaData.TYPE_INT, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
		derived.lock();
		JCoClassMetaData other = JCo.createClassMetaData("ZCL_OTHER", null, null, 0);
		other.lock();
		JCoRecordMetaData holder = JCo.createRecordMetaData("ZBASEHOLDER");
		holder.add("OBJ", JCoMetaData.TYPE_ABAPOBJECT, 8, 0, 8, 0, 0, null, base, null);
		holder.lock();
		JCoStructure structure = JCo.createStructure(holder);
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("X", 1);
		structure.setValue("OBJ", JCo.createAbapObject(base, values));
		assertEquals(1, structure.getAbapObject("OBJ").getInt("X"));
		values.put("X", 2);
		structure.setValue("OBJ", JCo.createAbapObject(derived, values));
		assertEquals("ZCL_DERIVED", structure.getAbapObject("OBJ").getClassMetaData().getName());
		try {
			structure.setValue("OBJ", JCo.createAbapObject(other, values));
			fail();
		}
		catch (ConversionException expected) {
		}
		assertEquals("{\"OBJ\":{\"X\":2}}", structure.toJSON());
		JCoStructure read = JCo.createStructure(holder);
		read.fromJSON(structure.toJSON());
		assertEquals(2, read.getAbapObject("OBJ").getInt("X"));
	}

	@Test
	public void jsonOfEveryFieldTypeReadsBack()
	{
		JCoStructure record = ConversionRulesTest.record();
		record.setValue("C", "a\"b\\");
		record.setValue("N", "12");
		record.setValue("D", "20240229");
		record.setValue("T", "235958");
		record.setValue("P", "-12.5");
		record.setValue("X", "0aff10");
		record.setValue("F", 1.25e-3);
		record.setValue("I", -7);
		record.setValue("S", -300);
		record.setValue("B", 200);
		record.setValue("I8", Long.MIN_VALUE);
		record.setValue("DF16", "-1.5E-7");
		record.setValue("DF34", "1234567890123456789012345678901234");
		record.setValue("STR", "tab\there \u00e4\u0001");
		record.setValue("XSTR", "00ff");
		String json = record.toJSON();
		assertEquals("{\"C\":\"a\\\"b\\\\\",\"N\":\"0012\",\"D\":\"2024-02-29\",\"T\":\"23:59:58\",\"P\":-12.50,\"X\":\"Cv8Q\",\"F\":0.00125,"
				+ "\"I\":-7,\"S\":-300,\"B\":200,\"I8\":-9223372036854775808,\"DF16\":-0.00000015,"
				+ "\"DF34\":1234567890123456789012345678901234,\"STR\":\"tab\\there \u00e4\\u0001\",\"XSTR\":\"AP8=\"}", json);
		JCoStructure read = ConversionRulesTest.record();
		read.fromJSON(json);
		assertEquals(json, read.toJSON());
	}

	@Test
	public void jsonInputRules()
	{
		JCoStructure structure = JCo.createStructure(item);
		structure.setValue("NOTE", "kept");
		// unknown members are skipped, also when their strings hold brackets and commas
		structure.fromJSON("{\"OTHER\":\"},\\\"x\\\":[\",\"ID\":4,\"MORE\":{\"a\":[1,{\"b\":\"]\"}]},\"PRICE\":\"1.5\"}");
		assertEquals(4, structure.getInt("ID"));
		assertEquals("1.50", structure.getString("PRICE"));
		assertEquals("members not given keep their values", "kept", structure.getString("NOTE"));

		JCoTable table = JCo.createTable(item);
		table.appendRows(3);
		table.fromJSON("[{\"ID\":1},{\"ID\":2}]");
		assertEquals("the rows are replaced", 2, table.getNumRows());
		table.setRow(1);
		assertEquals(2, table.getInt("ID"));

		for (String bad : new String[] { "{\"ID\":\"x\"}", "{\"ID\":1", "[]" }) {
			try {
				structure.fromJSON(bad);
				fail(bad);
			}
			catch (JCoRuntimeException expected) {
			}
		}

		// a reader that fails before the document ends is reported, not taken as its end
		JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
		imports.add("A", JCoMetaData.TYPE_INT, 4, 4, 2);
		imports.lock();
		JCoRecord[] records = { structure, table, JCo.createFunctionTemplate("Z_JSON", imports, null, null, null, null).getRequest() };
		String[] starts = { "{\"ID\":1", "[{\"ID\":1}", "{\"A\":1" };
		for (int i = 0; i < records.length; i++) {
			try {
				records[i].fromJSON(new StringReader(starts[i]) {
					@Override
					public int read() throws IOException
					{
						int c = super.read();
						if (c < 0)
							throw new IOException("connection reset");
						return c;
					}
				});
				fail(starts[i]);
			}
			catch (JCoRuntimeException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("connection reset"));
			}
		}
	}

	@Test(timeout = 10000)
	public void jsonEndingInsideASkippedValueIsRejected()
	{
		try {
			JCo.createStructure(item).fromJSON("{\"OTHER\":[1,");
			fail();
		}
		catch (JCoRuntimeException expected) {
		}
	}

	@Test
	public void aClonedRequestHasItsOwnValues()
	{
		JCoListMetaData imports = JCo.createListMetaData("IMPORTS");
		imports.add("A", JCoMetaData.TYPE_INT, 4, 4, 2);
		imports.lock();
		JCoRequest request = JCo.createFunctionTemplate("Z_CLONE", imports, null, null, null, null).getRequest();
		request.setValue("A", 1);
		JCoRequest clone = (JCoRequest) request.clone();
		clone.setValue("A", 2);
		assertEquals(1, request.getInt("A"));
		assertEquals(2, clone.getInt("A"));
	}

	@Test
	public void requestsResponsesAndFunctionsOfTheBackend() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination(DEST);
		JCoDestination destination = JCoDestinationManager.getDestination(DEST);
		JCoRequest request = destination.getRepository().getRequest("STFC_STRUCTURE");
		request.getStructure("IMPORTSTRUCT").setValue("RFCINT4", 17);
		request.getStructure("IMPORTSTRUCT").setValue("RFCDATA1", "hello");
		request.getTable("RFCTABLE").appendRow();
		request.getTable("RFCTABLE").setValue("RFCCHAR4", "row");
		String json = request.toJSON();
		JCoRequest copy = destination.getRepository().getRequest("STFC_STRUCTURE");
		copy.fromJSON(json);
		assertEquals(json, copy.toJSON());

		JCoResponse response = copy.execute(destination);
		JCoStructure echo = JCo.createStructure(response.getStructure("ECHOSTRUCT").getRecordMetaData());
		echo.fromJSON(json.substring(json.indexOf(':') + 1, json.indexOf('}') + 1));
		assertEquals(echo.toJSON(), response.getStructure("ECHOSTRUCT").toJSON());
		assertTrue(response.toJSON(), response.toJSON().contains("\"RESPTEXT\":\"Stand-in system NSP: 2 rows in RFCTABLE\""));
		assertTrue(response.toXML().startsWith("<STFC_STRUCTURE><ECHOSTRUCT><RFCFLOAT>0.0</RFCFLOAT>"));

		JCoFunction function = destination.getRepository().getFunction("STFC_STRUCTURE");
		function.getImportParameterList().fromJSON(json);
		function.getTableParameterList().fromJSON(json);
		function.execute(destination);
		assertEquals(17, function.getExportParameterList().getStructure("ECHOSTRUCT").getInt("RFCINT4"));
		assertEquals(2, function.getTableParameterList().getTable("RFCTABLE").getNumRows());
		assertTrue(function.toXML().contains("<TABLES><RFCTABLE><item>"));
	}
}
