/*
 * Looks up function, structure and class metadata in the backend started by TestSystem. It does
 * this through the repository of a destination and through a custom repository bound to a second
 * destination, and checks the cache calls of both. The class setup writes both destinations before
 * any test runs, and every test reads the shared destination field. The cache checks depend on
 * order: a lookup fills the cache, and removals and outdated checks then shrink it.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.MetadataFunctions;
import standin.TestSystem;

/**
 * Metadata lookups in the backend through the repository of a destination and through a custom
 * repository with a destination, the cache methods, and the runtime's repository list.
 */
public class RepositoryLookupTest
{
	private static final String DEST = "RepositoryLookupTest";
	private static final String DEST_NO_ROUNDTRIP = "RepositoryLookupTestNoRoundtrip";
	private static JCoDestination destination;

	@BeforeClass
	public static void startSystem() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination(DEST);
		// This destination differs only by the extra property, which makes the custom repository
		// query each structure separately.
		TestSystem.writeDestination(DEST_NO_ROUNDTRIP, "jco.destination.repository_roundtrip_optimization=0");
		destination = JCoDestinationManager.getDestination(DEST);
	}

	@Test
	public void functionsAndStructuresComeFromTheBackend() throws Exception
	{
		JCoRepository repository = destination.getRepository();
		JCoFunction function = repository.getFunction("STFC_STRUCTURE");
		JCoRecordMetaData line = function.getImportParameterList().getStructure("IMPORTSTRUCT").getRecordMetaData();
		assertEquals("RFCTEST", line.getName());
		assertEquals(144, line.getRecordLength());
		assertEquals(264, line.getUnicodeRecordLength());
		assertEquals(20, line.getByteOffset("RFCINT4"));
		assertEquals(24, line.getUnicodeByteOffset("RFCINT4"));
		assertEquals(JCoMetaData.TYPE_TIME, line.getType("RFCTIME"));
		assertTrue(function.getTableParameterList().getMetaData().isTable("RFCTABLE"));
		// The structure metadata reached through the function is the same cached instance the
		// repository returns by name.
		assertSame(line, repository.getRecordMetaData("RFCTEST"));

		JCoFunctionTemplate raise = repository.getFunctionTemplate("RFC_RAISE_ERROR");
		assertTrue(raise.getImportParameterList().isOptional("METHOD"));
		assertEquals("RAISE_EXCEPTION", raise.getExceptionList()[0].getKey());
		assertEquals(3, repository.getRequest("RFC_RAISE_ERROR").getFieldCount());
		assertEquals(JCoMetaData.TYPE_NUM, repository.getStructureDefinition("BAPIRET2").getType("NUMBER"));

		assertTrue(JCo.getRepositoryIDs().contains(repository.getName()));
		// The repository is registered in the runtime under its name, so the runtime hands back
		// the same instance.
		assertSame(repository, JCo.getRepository(repository.getName()));
	}

	@Test
	public void unknownNamesAndBulkQueries() throws Exception
	{
		JCoRepository repository = destination.getRepository();
		try {
			repository.getFunctionTemplate("Z_NOT_THERE");
			fail();
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, e.getGroup());
		}
		// An unknown function name throws, while unknown record and class names return null.
		assertNull(repository.getRecordMetaData("Z_NOT_THERE"));
		assertNull(repository.getClassMetaData("CL_NOT_THERE"));

		// The bulk query's result lists each name not found in brackets, and the function that was
		// found lands in the cache.
		String missing = JCo.queryMetaDataSet(repository, Arrays.asList("STFC_PERFORMANCE", "Z_NO_FUNCTION"),
				Arrays.asList("TAB0332", "Z_NO_TYPE"), Arrays.asList("CL_NO_CLASS")).toString();
		assertTrue(missing, missing.contains("[Z_NO_FUNCTION]") && missing.contains("[Z_NO_TYPE]") && missing.contains("[CL_NO_CLASS]"));
		assertNotNull(repository.getFunctionTemplateFromCache("STFC_PERFORMANCE"));

		// A dynamic proxy implements JCoRepository with every method returning null.
		// queryMetaDataSet rejects such a repository with the illegal-argument group instead of
		// querying it.
		JCoRepository foreign = (JCoRepository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JCoRepository.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						return null;
					}
				});
		try {
			JCo.queryMetaDataSet(foreign, null, null, null);
			fail();
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, e.getGroup());
		}
	}

	@Test
	public void cacheMaintenanceAndOutdatedEntries() throws Exception
	{
		JCoCustomRepository repository = JCo.createCustomRepository("RepositoryLookupTest");
		// without round-trip optimisation each structure is looked up by itself
		repository.setDestination(JCoDestinationManager.getDestination(DEST_NO_ROUNDTRIP));
		repository.getFunction("STFC_STRUCTURE");
		repository.getFunction("STFC_CONNECTION");
		assertEquals("RFCTEST", repository.getFunctionTemplate("STFC_STRUCTURE").getImportParameterList().getRecordTypeName("IMPORTSTRUCT"));
		assertEquals(Arrays.asList("RFCTEST"), Arrays.asList(repository.getCachedRecordMetaDataNames()));
		assertTrue(repository.getMonitor().getLastRemoteQueryTimestamp() > 0);
		// Right after the lookups, no cached entry is older than the backend's change time, so
		// nothing is removed.
		assertEquals("nothing changed in the backend", 0, repository.removeOutdatedMetaDataFromCache());

		repository.removeFunctionTemplateFromCache("STFC_CONNECTION");
		assertNull(repository.getFunctionTemplateFromCache("STFC_CONNECTION"));
		// Only STFC_STRUCTURE remains after STFC_CONNECTION is removed.
		assertEquals(Arrays.asList("STFC_STRUCTURE"), Arrays.asList(repository.getCachedFunctionTemplateNames()));

		// the backend reports a later change of everything: the entries and the functions using them go
		Field startTime = MetadataFunctions.class.getDeclaredField("startTime");
		// setAccessible lets the test overwrite the private static field of MetadataFunctions.
		startTime.setAccessible(true);
		Object saved = startTime.get(null);
		// With this value every cached entry counts as outdated. The STFC_STRUCTURE template and
		// RFCTEST are the entries left, so 2 are removed.
		startTime.set(null, "99991231235959");
		try {
			assertEquals(2, repository.removeOutdatedMetaDataFromCache());
		}
		finally {
			// The saved value is restored in finally, so later tests see the backend's real time
			// again.
			startTime.set(null, saved);
		}
		assertEquals(0, repository.getCachedFunctionTemplateNames().length);
		assertEquals(0, repository.getCachedRecordMetaDataNames().length);

		repository.getFunction("STFC_STRUCTURE");
		// Removing the record metadata leaves the function template cached; clear then empties the
		// function cache too.
		repository.removeRecordMetaDataFromCache("RFCTEST");
		assertEquals(0, repository.getCachedRecordMetaDataNames().length);
		repository.clear();
		assertEquals(0, repository.getCachedFunctionTemplateNames().length);
	}
}
