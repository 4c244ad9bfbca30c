package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestSystem;

/**
 * Custom repositories: metadata added by the caller, a destination for what is missing, the
 * query modes, and saving and loading a repository as JSON.
 */
public class CustomRepositoryTest
{
	private static final String DEST = "CustomRepositoryTest";
	private static JCoDestination destination;

	@BeforeClass
	public static void startSystem() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination(DEST);
		destination = JCoDestinationManager.getDestination(DEST);
	}

	private static JCoFunctionTemplate echoTemplate()
	{
		JCoListMetaData imports = JCo.createListMetaData("INPUT");
		imports.add("TEXT", JCoMetaData.TYPE_CHAR, 10, 20, 2);
		imports.lock();
		return JCo.createFunctionTemplate("Z_ECHO", imports, null, null, null, null);
	}

	@Test
	public void cacheFirstThenTheDestination() throws Exception
	{
		JCoCustomRepository repository = JCo.createCustomRepository("CustomRepositoryTest");
		repository.addFunctionTemplateToCache(echoTemplate());
		assertEquals(10, repository.getFunction("Z_ECHO").getImportParameterList().getMetaData().getLength("TEXT"));
		assertNull("no destination, no lookup", repository.getFunction("STFC_CONNECTION"));

		repository.setDestination(destination);
		assertTrue(repository.isUnicode());
		JCoFunction function = repository.getFunction("STFC_CONNECTION");
		function.getImportParameterList().setValue("REQUTEXT", "custom");
		function.execute(destination);
		assertEquals("custom", function.getExportParameterList().getString("ECHOTEXT"));
		assertNotNull("the cache still serves", repository.getFunction("Z_ECHO"));

		repository.setDestination(null);
		assertNull(repository.getFunction("RFC_PING"));
		assertNotNull(repository.getFunction("STFC_CONNECTION"));
	}

	@Test
	public void queryModes() throws Exception
	{
		JCoCustomRepository repository = JCo.createCustomRepository("CustomRepositoryTestModes");
		repository.setQueryMode(JCoCustomRepository.QueryMode.NON_UNICODE_LAYOUT_ONLY);
		repository.setDestination(destination);
		assertFalse(repository.isUnicode());
		JCoRecordMetaData rfcsi = repository.getRecordMetaData("RFCSI");
		assertEquals(45, rfcsi.getByteOffset("RFCHOST"));
		assertEquals("the Unicode layout is the non-Unicode one", 45, rfcsi.getUnicodeByteOffset("RFCHOST"));

		repository.setQueryMode(JCoCustomRepository.QueryMode.ALL_AVAILABLE_LAYOUTS);
		repository.setQueryMode(JCoCustomRepository.QueryMode.DISABLE_REPOSITORY_POOL);
		assertTrue(repository.isUnicode());
		JCoRecordMetaData state = repository.getRecordMetaData("ARFCSSTATE");
		assertEquals(24, state.getByteOffset("ARFCDEST"));
		assertEquals(48, state.getUnicodeByteOffset("ARFCDEST"));
	}

	@Test
	public void failedConnectWithoutPoolLeavesRepositoryUsable() throws Exception
	{
		TestSystem.writeDestination(DEST + "_ONE", "jco.destination.peak_limit=1", "jco.destination.max_get_client_time=100");
		JCoDestination one = JCoDestinationManager.getDestination(DEST + "_ONE");
		JCoCustomRepository repository = JCo.createCustomRepository("CustomRepositoryTestOne");
		repository.setQueryMode(JCoCustomRepository.QueryMode.DISABLE_REPOSITORY_POOL);
		repository.setDestination(one);
		ExecutorService other = Executors.newSingleThreadExecutor();
		JCoContext.begin(one);
		try {
			one.ping(); // holds the only connection
			other.submit(() -> repository.getFunctionTemplate("STFC_CONNECTION")).get();
			fail("got a connection beyond the peak limit");
		}
		catch (ExecutionException e) {
			assertEquals(JCoException.JCO_ERROR_RESOURCE, ((JCoException)e.getCause()).getGroup());
		}
		finally {
			JCoContext.end(one);
			other.shutdown();
		}
		assertNotNull("not left busy", repository.getFunctionTemplate("STFC_CONNECTION"));
	}

	/** Compares the field definitions of two metadata objects. */
	private static void assertSameFields(JCoMetaData expected, JCoMetaData actual)
	{
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getFieldCount(), actual.getFieldCount());
		for (int i = 0; i < expected.getFieldCount(); i++) {
			String at = expected.getName() + "." + expected.getName(i);
			assertEquals(at, expected.getName(i), actual.getName(i));
			assertEquals(at, expected.getType(i), actual.getType(i));
			assertEquals(at, expected.getByteLength(i), actual.getByteLength(i));
			assertEquals(at, expected.getUnicodeByteLength(i), actual.getUnicodeByteLength(i));
			assertEquals(at, expected.getDecimals(i), actual.getDecimals(i));
			assertEquals(at, expected.getDescription(i), actual.getDescription(i));
			if (expected.isStructure(i) || expected.isTable(i))
				assertEquals(at, expected.getRecordTypeName(i), actual.getRecordTypeName(i));
			if (expected.getRecordMetaData(i) != null)
				assertSameFields(expected.getRecordMetaData(i), actual.getRecordMetaData(i));
		}
	}

	@Test
	public void savedRepositoryLoadsIntoAnother() throws Exception
	{
		JCoRepository backend = destination.getRepository();
		JCoCustomRepository repository = JCo.createCustomRepository("CustomRepositoryTestSaved");
		for (String name : new String[] { "STFC_STRUCTURE", "RFC_RAISE_ERROR", "BGRFC_DEST_SHIP" })
			repository.addFunctionTemplateToCache(backend.getFunctionTemplate(name));

		JCoRecordMetaData names = JCo.createRecordMetaData("ZNAMES");
		names.add("", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
		names.lock();
		JCoRecordMetaData point = JCo.createRecordMetaData("ZPOINT");
		String doc = "say \"x\"\n\u0001\\";
		point.add("X", JCoMetaData.TYPE_BCD, 4, 0, 4, 0, 2, doc, null, null);
		point.lock();
		JCoRecordMetaData points = JCo.createRecordMetaData("ZPOINTS");
		points.add("X", JCoMetaData.TYPE_BCD, 4, 0, 4, 0, 2, doc, null, null);
		points.setLineType("ZPOINT");
		points.lock();
		JCoRecordMetaData shape = JCo.createRecordMetaData("ZSHAPE");
		shape.add("ORIGIN", JCoMetaData.TYPE_STRUCTURE, 0, 0, point);
		shape.add("LABELS", JCoMetaData.TYPE_TABLE, 8, 8, 8, 8, 0, null, names, null);
		shape.add("CORNERS", JCoMetaData.TYPE_TABLE, 8, 16, 8, 16, 0, null, points, null);
		shape.lock();
		repository.addRecordMetaDataToCache(shape);
		JCoListMetaData imports = JCo.createListMetaData("INPUT");
		imports.add("MODE", JCoMetaData.TYPE_CHAR, 1, 2, 0, "A", "mode", 2 | 1, null, null, null);
		imports.add("SHAPE", JCoMetaData.TYPE_STRUCTURE, shape, 2);
		imports.lock();
		repository.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_DRAW", imports, null, null, null,
				new AbapException[] { new AbapException("NO_CANVAS", "no canvas") }, true));
		JCoClassMetaData box = JCo.createClassMetaData("ZCL_BOX", new String[] { "ZCL_SHAPE" }, new String[] { "ZIF_DRAW" }, 1);
		box.add("ZCL_SHAPE", "SIZE", JCoMetaData.TYPE_INT, 4, 0, null, null, null, JCoClassMetaData.JCoAttributeKind.INSTANCE, true, "3");
		repository.addClassMetaDataToCache(box);

		StringWriter json = new StringWriter();
		repository.save(json);
		JCoCustomRepository loaded = JCo.createCustomRepository("CustomRepositoryTestLoaded");
		loaded.load(new StringReader(json.toString()));

		assertEquals(4, loaded.getCachedFunctionTemplateNames().length);
		for (String name : repository.getCachedFunctionTemplateNames()) {
			JCoFunctionTemplate expected = repository.getFunctionTemplate(name), actual = loaded.getFunctionTemplate(name);
			assertSameFields(expected.getFunctionInterface(), actual.getFunctionInterface());
			assertEquals(expected.supportsASXML(), actual.supportsASXML());
		}
		JCoListMetaData draw = loaded.getFunctionTemplate("Z_DRAW").getImportParameterList();
		assertTrue(draw.isOptional("MODE"));
		assertEquals("A", draw.getDefault("MODE"));
		assertEquals("no canvas", loaded.getFunctionTemplate("Z_DRAW").getException("NO_CANVAS").getMessage());
		assertEquals("RAISE_EXCEPTION", loaded.getFunctionTemplate("RFC_RAISE_ERROR").getExceptionList()[0].getKey());
		for (String name : repository.getCachedRecordMetaDataNames())
			assertSameFields(repository.getRecordMetaData(name), loaded.getRecordMetaData(name));
		assertEquals("ZPOINT", loaded.getRecordMetaData("ZPOINTS").getLineType());
		JCoClassMetaData loadedBox = loaded.getClassMetaData("ZCL_BOX");
		assertEquals(Arrays.asList("ZCL_SHAPE"), loadedBox.getParentClasses());
		assertEquals(Arrays.asList("ZIF_DRAW"), loadedBox.getImplementedInterfaces());
		assertTrue(loadedBox.isReadOnly("SIZE"));
		assertEquals("3", loadedBox.getDefault("SIZE"));

		// the loaded metadata makes working records
		JCoStructure s = loaded.getFunction("Z_DRAW").getImportParameterList().getStructure("SHAPE");
		s.getStructure("ORIGIN").setValue("X", "1.5");
		s.getTable("CORNERS").appendRow();
		assertEquals("{\"ORIGIN\":{\"X\":1.50},\"LABELS\":[],\"CORNERS\":[{\"X\":0.00}]}", s.toJSON());
	}

	@Test
	public void loadRefusesWhatItDoesNotKnow() throws Exception
	{
		JCoCustomRepository repository = JCo.createCustomRepository("CustomRepositoryTestBad");
		repository.load(new StringReader("{}"));
		for (String bad : new String[] { "{\"name\":\"X\",\"views\":[]}", "{\"functions\":[{\"doc\":\"x\"}]}",
				"{\"structures\":[{\"name\":\"ZS\",\"fields\":[]}]}", "{\"functions\":[{\"name\":\"Z\",\"parameters\":[" }) {
			try {
				repository.load(new StringReader(bad));
				fail(bad);
			}
			catch (JCoRuntimeException expected) {
			}
		}
		assertEquals(0, repository.getCachedFunctionTemplateNames().length);
	}
}
