/*
 * Exercises process-wide JCo settings against the test system that TestSystem starts: the version
 * string, runtime and middleware properties with their checks, the Environment queries, and the
 * registration of destination data, session reference and tenant providers. Properties changed
 * here are set back or removed inside the test, and every registered provider is unregistered in a
 * finally block, so later tests see the default providers again. The destination written once in
 * startStandin is the one that the session and tenant tests open.
 */
package com.sap.conn.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.TestSystem;

/**
 * Version, runtime and middleware properties, Environment's queries and provider registration,
 * session reference and tenant providers.
 */
public class JCoRuntimeSettingsTest
{
	/**
	 * One destination name for the whole class, also used as the prefix of the session IDs that
	 * the session reference provider hands out.
	 */
	private static final String DEST = "JCoRuntimeSettingsTest";

	@BeforeClass
	public static void startStandin() throws Exception
	{
		TestSystem.start();
		TestSystem.writeDestination(DEST);
	}

	@Test
	public void versionAndProperties()
	{
		// Only the leading major.minor.patch digits are checked; the trailing ".*" accepts any
		// suffix after them.
		assertTrue(JCo.getVersion().matches("\\d+\\.\\d+\\.\\d+.*"));

		JCo.setProperty("JCoRuntimeSettingsTest.key", "v");
		assertEquals("v", JCo.getProperty("JCoRuntimeSettingsTest.key"));
		// Setting null removes the key rather than storing a value, so the get that follows
		// returns null.
		JCo.setProperty("JCoRuntimeSettingsTest.key", null);
		assertNull(JCo.getProperty("JCoRuntimeSettingsTest.key"));

		// known keys are checked and keep their value on error; reserved keys are ignored
		String maxconv = JCo.getProperty("jco.cpic_maxconv");
		// The earlier read lets the test show that the rejected value "many" leaves the previous
		// value in place.
		try {
			JCo.setProperty("jco.cpic_maxconv", "many");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, ex.getGroup());
		}
		assertEquals(maxconv, JCo.getProperty("jco.cpic_maxconv"));
		try {
			// Zero fails the range check, and the message has to name the allowed range, not only
			// carry an error group.
			JCo.setProperty("jrfc.client_connect_timeout", "0");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("allowed range"));
		}
		// This reserved key is ignored: the set does not throw, and the get still returns null.
		JCo.setProperty("jco.trace_level.system", "5");
		assertNull(JCo.getProperty("jco.trace_level.system"));
	}

	@Test
	public void middlewareProperties()
	{
		assertEquals(System.getProperty("jco.library"), JCo.getMiddlewareProperty("jco.middleware.native_layer_path"));
		assertTrue(JCo.getMiddlewareProperty("jco.middleware.native_layer_version").matches("\\d+\\.\\d+"));

		// Middleware properties are process-wide, so the old delay is put back in finally even if
		// the assertion fails.
		String delay = JCo.getMiddlewareProperty("jco.middleware.max_startup_delay");
		JCo.setMiddlewareProperty("jco.middleware.max_startup_delay", "120");
		try {
			assertEquals("120", JCo.getMiddlewareProperty("jco.middleware.max_startup_delay"));
		}
		finally {
			JCo.setMiddlewareProperty("jco.middleware.max_startup_delay", delay);
		}
		try {
			JCo.setMiddlewareProperty("jco.middleware.monitoring", "2");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals(JCoException.JCO_ERROR_ILLEGAL_ARGUMENT, ex.getGroup());
		}
	}

	/**
	 * A provider that exists only to be registered: it returns no properties for any name and
	 * supports no events, so the listener setter has nothing to keep.
	 */
	private static class Provider implements DestinationDataProvider
	{
		public Properties getDestinationProperties(String name)
		{
			return null;
		}

		public boolean supportsEvents()
		{
			return false;
		}

		public void setDestinationDataEventListener(DestinationDataEventListener listener)
		{
		}
	}

	@Test
	public void environmentQueriesAndOneProviderPerKind()
	{
		// The test expects a plain standalone JVM, with none of the server environments reported.
		assertTrue(Environment.inStandalone());
		assertFalse(Environment.inSAPJ2EE());
		assertFalse(Environment.inJStartup());
		assertFalse(Environment.inSAPVM());

		Provider provider = new Provider();
		Environment.registerDestinationDataProvider(provider);
		try {
			assertTrue(Environment.isDestinationDataProviderRegistered());
			try {
				Environment.registerDestinationDataProvider(new Provider());
				fail();
			}
			catch (IllegalStateException ex) {
				// one provider per kind
			}
			try {
				Environment.unregisterDestinationDataProvider(new Provider());
				fail();
			}
			catch (IllegalStateException ex) {
				// only the registered instance unregisters
			}
		}
		finally {
			// The original instance is unregistered, because a fresh Provider would be refused, as
			// the block above shows.
			Environment.unregisterDestinationDataProvider(provider);
		}
		assertFalse(Environment.isDestinationDataProviderRegistered());
	}

	@Test
	public void sessionReferenceProviderDecidesTheSession() throws Exception
	{
		// A one-element array lets the anonymous provider read the current session ID at each
		// call, so the test switches sessions by writing session[0] without registering again.
		final String[] session = { DEST + "-S1" };
		SessionReferenceProvider provider = new SessionReferenceProvider() {
			public JCoSessionReference getCurrentSessionReference(String scopeType)
			{
				// The ID is copied when the reference is made, so each reference keeps the session
				// that was current at that moment.
				final String id = session[0];
				return new JCoSessionReference() {
					public String getID()
					{
						return id;
					}

					public void contextStarted()
					{
					}

					public void contextFinished()
					{
					}
				};
			}

			public boolean isSessionAlive(String sessionReference)
			{
				return true;
			}

			// The server-side callbacks have empty bodies or return null; this test opens client
			// contexts only.
			public JCoSessionReference jcoServerSessionStarted()
			{
				return null;
			}

			public void jcoServerSessionContinued(String sessionReference)
			{
			}

			public void jcoServerSessionPassivated(String sessionReference)
			{
			}

			public void jcoServerSessionFinished(String sessionReference)
			{
			}
		};
		JCoDestination dest = JCoDestinationManager.getDestination(DEST);
		Environment.registerSessionReferenceProvider(provider);
		try {
			JCoContext.begin(dest);
			dest.ping();
			assertTrue(JCoContext.isStateful(dest));
			// The connection opened by ping carries the session ID that the provider returned,
			// here the "-S1" one.
			assertEquals(DEST + "-S1", JCo.getDestinationMonitor(dest.getDestinationID()).getConnectionsData().get(0).getSessionId());
			session[0] = DEST + "-S2";
			// Under "-S2" the context begun for "-S1" is not found, so the destination reports
			// stateless; switching back to "-S1" before end lets end close that context.
			assertFalse(JCoContext.isStateful(dest));
			session[0] = DEST + "-S1";
			JCoContext.end(dest);
		}
		finally {
			Environment.unregisterSessionReferenceProvider(provider);
		}
		assertFalse(Environment.isSessionReferenceProviderRegistered());

		// the default provider again: one session per thread
		JCoContext.begin(dest);
		try {
			// It starts as true, so a false afterwards can only come from the other thread's
			// check.
			final boolean[] elsewhere = { true };
			Thread t = new Thread() {
				public void run()
				{
					elsewhere[0] = JCoContext.isStateful(dest);
				}
			};
			t.start();
			// The join comes before reading elsewhere[0], so the other thread's write is finished
			// and visible.
			t.join();
			assertTrue(JCoContext.isStateful(dest));
			assertFalse(elsewhere[0]);
		}
		finally {
			JCoContext.end(dest);
		}
	}

	@Test
	public void tenantProviderSeparatesDestinations() throws Exception
	{
		// Same one-element pattern: the tenant is read at each getDestination, so the two calls
		// are made under "A" and "B".
		final String[] tenant = { "A" };
		TenantProvider provider = new TenantProvider() {
			public String getCurrentTenant()
			{
				return tenant[0];
			}
		};
		Environment.registerTenantProvider(provider);
		try {
			JCoDestination a = JCoDestinationManager.getDestination(DEST);
			tenant[0] = "B";
			JCoDestination b = JCoDestinationManager.getDestination(DEST);
			assertNotSame(a, b);
			b.ping();
			try {
				// With "B" as the current tenant, the destination obtained under "A" refuses to
				// ping with an illegal-state group.
				a.ping();
				fail();
			}
			catch (JCoException ex) {
				assertEquals(JCoException.JCO_ERROR_ILLEGAL_STATE, ex.getGroup());
			}
		}
		finally {
			Environment.unregisterTenantProvider(provider);
		}
		assertFalse(Environment.isTenantProviderRegistered());
	}
}
