/*
 * Resolves destinations from NAME.jcoDestination files through the default provider, from a custom
 * destination derived from a file destination, and from the in-memory MemoryProvider registered
 * with Environment. The tests check logon attributes, the password forms kept in the file and in
 * getProperties, and logon failures. While MemoryProvider is registered the files are no longer
 * consulted. The tests also check how its updated and deleted events invalidate or keep a
 * destination, and the test unregisters the provider in a finally block so the other tests read
 * files again.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import standin.TestSystem;

/**
 * Destinations from NAME.jcoDestination files (default provider) and from a registered provider.
 */
public class ClientDestinationTest
{
	private static final String DEST = "ClientDestinationTest";

	@BeforeClass
	public static void startSystem() throws Exception
	{
		TestSystem.start();
	}

	/** Keeps the properties of its destinations in memory and reports changes. */
	private static final class MemoryProvider implements DestinationDataProvider
	{
		/**
		 * Properties the test puts or clears; while this is empty the provider reports no
		 * destination at all.
		 */
		final Properties data = new Properties();
		/**
		 * Set by the environment at registration; the test calls updated and deleted on it to
		 * announce changes.
		 */
		DestinationDataEventListener listener;

		@Override
		public Properties getDestinationProperties(String destinationName)
		{
			// Only the name DEST_MEM is known. Returning null for any other name is why
			// DEST_ONFILE is not found while this provider is registered.
			if (!destinationName.equals(DEST + "_MEM") || data.isEmpty())
				return null;
			// The fixed connection settings are set first, and putAll then lets the user and
			// password in data override them.
			Properties p = new Properties();
			p.setProperty("jco.client.ashost", "127.0.0.1");
			p.setProperty("jco.client.sysnr", TestSystem.SYSNR);
			p.setProperty("jco.client.client", "001");
			p.setProperty("jco.client.lang", "EN");
			p.putAll(data);
			return p;
		}

		@Override
		public boolean supportsEvents()
		{
			// The test calls listener later, so it relies on the listener being handed over
			// because events are supported.
			return true;
		}

		@Override
		public void setDestinationDataEventListener(DestinationDataEventListener eventListener)
		{
			listener = eventListener;
		}
	}

	@Test
	public void fileDestinationLogsOnAndItsPasswordsAreStoredObfuscated() throws Exception
	{
		// A separate repository user and password are written, so the repository gets its own
		// destination ID, checked below.
		TestSystem.writeDestination(DEST, "jco.destination.repository.user=DEMO", "jco.destination.repository.passwd=welcome1");
		JCoDestination destination = JCoDestinationManager.getDestination(DEST);
		destination.ping();
		JCoAttributes attributes = destination.getAttributes();
		assertEquals("NSP", attributes.getSystemID());
		assertEquals("DEMO", attributes.getUser());
		assertEquals("001", attributes.getClient());
		assertEquals("753", attributes.getPartnerRelease());
		// getProperties masks the logon password instead of returning it.
		assertEquals("<secret>", destination.getProperties().getProperty("jco.client.passwd"));
		assertTrue(JCo.getDestinationIDs().contains(destination.getDestinationID()));

		Properties file = new Properties();
		InputStream in = new FileInputStream(DEST + ".jcoDestination");
		try {
			file.load(in);
		}
		finally {
			in.close();
		}
		for (String key : new String[] {"jco.client.passwd", "jco.destination.repository.passwd"}) {
			String stored = file.getProperty(key);
			// After the first use the file holds both passwords in a stored form, each at least 48
			// characters long and a multiple of 24.
			assertTrue(key + "=" + stored, stored.length() >= 48 && stored.length() % 24 == 0);
		}
		// the file now holds the obfuscated form; reading it again gives the same destination, still valid
		assertSame(destination, JCoDestinationManager.getDestination(DEST));
		assertTrue(destination.isValid());
		assertEquals("STFC_CONNECTION", destination.getRepository().getFunction("STFC_CONNECTION").getName());
		assertEquals(destination.getDestinationID() + "&REP", JCo.getRepositoryDestinationID(destination.getDestinationID()));

		// Only the password differs from the working destination, so ping fails with
		// JCO_ERROR_LOGON_FAILURE.
		TestSystem.writeDestination(DEST + "_WRONG", "jco.client.passwd=wrong");
		try {
			JCoDestinationManager.getDestination(DEST + "_WRONG").ping();
			fail("logged on with a wrong password");
		}
		catch (JCoException e) {
			assertEquals(JCoException.JCO_ERROR_LOGON_FAILURE, e.getGroup());
		}
	}

	@Test
	public void typeFLogsOnAtLocalhostWithoutSystemNumber() throws Exception
	{
		// The gateway service is given as "33" followed by the system number.
		TestSystem.writeDestination(DEST + "_F", "jco.client.type=F", "jco.client.gwserv=33" + TestSystem.SYSNR);
		JCoDestination destination = JCoDestinationManager.getDestination(DEST + "_F");
		destination.ping();
		assertEquals("NSP", destination.getAttributes().getSystemID());
	}

	@Test
	public void customDestinationLogsOnWithItsOwnUser() throws Exception
	{
		TestSystem.writeDestination(DEST + "_BASE");
		JCoDestination destination = JCoDestinationManager.getDestination(DEST + "_BASE");
		// The custom destination starts from the base settings but carries its own logon data, so
		// the base still logs on as DEMO.
		JCoCustomDestination custom = destination.createCustomDestination();
		custom.getUserLogonData().setUser("TESTER");
		custom.getUserLogonData().setPassword("Secret-42");
		custom.ping();
		assertEquals("TESTER", custom.getAttributes().getUser());
		assertEquals("DEMO", destination.getAttributes().getUser());
		assertTrue(JCo.getCustomDestinationIDs(destination.getDestinationID()).contains(custom.getDestinationID()));
		try {
			// Once the custom destination has connected, its logon data is fixed, and a change
			// raises JCO_ERROR_ILLEGAL_STATE.
			custom.getUserLogonData().setUser("DEMO");
			fail("changed a connected custom destination");
		}
		catch (JCoRuntimeException e) {
			assertEquals(JCoException.JCO_ERROR_ILLEGAL_STATE, e.getGroup());
		}
	}

	@Test
	public void registeredProviderReplacesTheFilesAndReportsChanges() throws Exception
	{
		TestSystem.writeDestination(DEST + "_ONFILE");
		MemoryProvider provider = new MemoryProvider();
		provider.data.setProperty("jco.client.user", "DEMO");
		provider.data.setProperty("jco.client.passwd", "welcome1");
		Environment.registerDestinationDataProvider(provider);
		try {
			try {
				// Only one destination data provider can be registered at a time, so a second
				// registration throws IllegalStateException.
				Environment.registerDestinationDataProvider(new MemoryProvider());
				fail("second provider registered");
			}
			catch (IllegalStateException e) {
				// one provider of a kind
			}
			assertNotFound(DEST + "_ONFILE");

			JCoDestination destination = JCoDestinationManager.getDestination(DEST + "_MEM");
			assertEquals("DEMO", destination.getAttributes().getUser());
			// an update without changes keeps the destination
			provider.listener.updated(DEST + "_MEM");
			assertTrue(destination.isValid());
			assertSame(destination, JCoDestinationManager.getDestination(DEST + "_MEM"));

			// Changed data followed by updated invalidates the old destination object, so
			// getDestination builds a new one.
			provider.data.setProperty("jco.client.user", "TESTER");
			provider.data.setProperty("jco.client.passwd", "Secret-42");
			provider.listener.updated(DEST + "_MEM");
			assertFalse(destination.isValid());
			JCoDestination changed = JCoDestinationManager.getDestination(DEST + "_MEM");
			changed.ping();
			assertEquals("TESTER", changed.getAttributes().getUser());

			// data is cleared before deleted so that the provider answers null from then on.
			provider.data.clear();
			provider.listener.deleted(DEST + "_MEM");
			assertFalse(changed.isValid());
			assertNotFound(DEST + "_MEM");
		}
		finally {
			Environment.unregisterDestinationDataProvider(provider);
		}
		assertFalse(Environment.isDestinationDataProviderRegistered());
		// After unregistering, the file destination resolves and logs on again.
		JCoDestinationManager.getDestination(DEST + "_ONFILE").ping();
	}

	private static void assertNotFound(String name)
	{
		try {
			JCoDestinationManager.getDestination(name);
			fail(name + " found");
		}
		catch (JCoException e) {
			// An unknown name fails in getDestination itself, before any connection, with the
			// group JCO_ERROR_RESOURCE.
			assertEquals(JCoException.JCO_ERROR_RESOURCE, e.getGroup());
		}
	}
}
