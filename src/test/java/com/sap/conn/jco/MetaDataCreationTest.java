/*
 * Builds record, list and class metadata by hand through the JCo factory methods, locks it, and
 * checks what the locked metadata yields: function templates, functions, requests, structures and
 * ABAP objects. Metadata must be locked before a template or record is made from it. A locked list
 * refuses further fields, while a copy made from it starts unlocked with the same fields.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Record, list and class metadata and function templates created by the caller, and the
 * functions, requests and objects made from them.
 */
public class MetaDataCreationTest
{
	@Test
	public void functionTemplateFromCreatedMetadata()
	{
		JCoRecordMetaData item = JCo.createRecordMetaData("ZITEM");
		item.add("ID", JCoMetaData.TYPE_INT, 4, 0, 4, 0);
		item.add("PRICE", JCoMetaData.TYPE_BCD, 8, 4, 8, 4, 2, "price", null, null);
		item.lock();
		// ID takes 4 bytes at offset 0 and PRICE takes 8 bytes at offset 4, so the record length
		// is 4 + 8 = 12.
		assertEquals("lengths follow from the fields", 12, item.getRecordLength());

		JCoListMetaData imports = JCo.createListMetaData("INPUT");
		imports.add("COUNT", JCoMetaData.TYPE_INT, 4, 4, 2);
		imports.add("MODE", JCoMetaData.TYPE_CHAR, 1, 2, 0, "'A'", null, 2 | 1, null, null, null);
		imports.add("ITEM", JCoMetaData.TYPE_STRUCTURE, item, 2 | 1);
		imports.lock();
		JCoListMetaData exports = JCo.createListMetaData("OUTPUT");
		exports.add("TOTAL", JCoMetaData.TYPE_BCD, 8, 8, 2, null, null, 4, null, null);
		exports.lock();
		JCoListMetaData tables = JCo.createListMetaData("TABLES");
		tables.add("ITEMS", JCoMetaData.TYPE_TABLE, item, 0);
		tables.lock();
		// The null passed for the changing list leaves the function without changing parameters,
		// as the null check on the function shows.
		JCoFunctionTemplate template = JCo.createFunctionTemplate("Z_SUM", imports, exports, null, tables,
				new AbapException[] { new AbapException("NO_ITEMS", "no items") });

		JCoListMetaData fi = template.getFunctionInterface();
		// The interface holds every parameter and the exception: 3 imports + 1 export + 1 table +
		// 1 exception = 6.
		assertEquals(6, fi.getFieldCount());
		assertTrue(fi.isImport("MODE") && fi.isOptional("MODE") && fi.isExport("TOTAL") && fi.isException("NO_ITEMS"));

		JCoFunction function = template.getFunction();
		assertEquals("Z_SUM", function.getName());
		assertNull(function.getChangingParameterList());
		assertEquals("the default literal is set", "A", function.getImportParameterList().getString("MODE"));
		assertEquals("no items", function.getException("NO_ITEMS").getMessage());
		function.getTableParameterList().getTable("ITEMS").appendRow();
		function.getTableParameterList().getTable("ITEMS").setValue("PRICE", "1.25");
		// A second getFunction call yields a fresh table with no rows, so the row appended above
		// belongs to one function only.
		assertEquals("each function has its own values", 0, template.getFunction().getTableParameterList().getTable("ITEMS").getNumRows());

		JCoRequest request = template.getRequest();
		// A request carries imports and tables but no exports: 3 + 1 = 4.
		assertEquals("imports and tables", 4, request.getFieldCount());
		request.setValue("COUNT", 2);
		// PRICE is written with two decimals, following the decimals given when the field was
		// added, and the empty table is written as [].
		assertEquals("{\"COUNT\":2,\"MODE\":\"A\",\"ITEM\":{\"ID\":0,\"PRICE\":0.00},\"ITEMS\":[]}", request.toJSON());
	}

	@Test
	public void onlyLockedMetadataMakesTemplatesAndRecords()
	{
		JCoListMetaData list = JCo.createListMetaData("INPUT", 1);
		list.add("A", JCoMetaData.TYPE_CHAR, 4, 8, 2);
		try {
			// The list is still open here, so the template is refused.
			JCo.createFunctionTemplate("Z_OPEN", list, null, null, null, null);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		JCoRecordMetaData record = JCo.createRecordMetaData("ZOPEN");
		record.add("A", JCoMetaData.TYPE_CHAR, 3, 0, 6, 0);
		try {
			JCo.createStructure(record);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		// After locking, add throws UnsupportedOperationException instead of changing the shared
		// metadata.
		list.lock();
		try {
			list.add("B", JCoMetaData.TYPE_INT, 4, 4, 2);
			fail();
		}
		catch (UnsupportedOperationException expected) {
		}
		// a copy is open again and keeps the fields
		JCoListMetaData copy = JCo.createListMetaData(list);
		assertFalse(copy.isLocked());
		copy.add("B", JCoMetaData.TYPE_INT, 4, 4, 2);
		// Fields added to the copy do not reach the original list.
		assertEquals(1, list.getFieldCount());
		assertEquals(2, copy.getFieldCount());
		JCoRecordMetaData recordCopy = JCo.createRecordMetaData(record);
		assertEquals("ZOPEN", recordCopy.getName());
		assertEquals(6, recordCopy.getUnicodeByteLength("A"));
	}

	@Test
	public void classMetadataAndAbapObjects()
	{
		JCoClassMetaData shape = JCo.createClassMetaData("ZCL_SHAPE", new String[] { "ZCL_BASE" }, new String[] { "ZIF_DRAW" }, 2);
		shape.add("ZCL_SHAPE", "NAME", JCoMetaData.TYPE_STRING, 0, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, false, null);
		shape.add("ZCL_BASE", "SIZE", JCoMetaData.TYPE_INT, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, true, "5");
		shape.lock();
		// The copy keeps each attribute's declaring class and read-only flag but is unlocked.
		JCoClassMetaData copy = JCo.createClassMetaData(shape);
		assertFalse(copy.isLocked());
		assertEquals("ZCL_BASE", copy.getDeclaringClass("SIZE"));
		assertTrue(copy.isReadOnly("SIZE"));

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("NAME", "box");
		values.put("NOT_AN_ATTRIBUTE", "skipped");
		// Keys that name no attribute are ignored, and attributes absent from the map take their
		// default, so SIZE reads 5.
		JCoAbapObject box = JCo.createAbapObject(shape, values);
		assertEquals("box", box.getString("NAME"));
		assertEquals("the default", 5, box.getInt("SIZE"));
		// The object keeps a reference to the very metadata it was created from.
		assertSame(shape, box.getClassMetaData());
	}
}
