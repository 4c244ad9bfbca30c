/*
 * Tests password changes made through JCoDestination.changePassword and made by a
 * PasswordChangeHandler registered with Environment at logon. The After method resets TESTER's
 * password after every test. The handler test also resets NEWBIE's password and unregisters the
 * handler in a finally block, so a repeated run starts from the same passwords.
 */
package com.sap.conn.jco;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.PasswordChangeHandler;

import standin.StandinSystem;
import standin.TestSystem;

/**
 * Password change by the caller and by a registered handler at logon.
 */
public class ClientPasswordTest
{
	private static final String DEST = "ClientPasswordTest";
	private static StandinSystem system;

	@BeforeClass
	public static void startSystem() throws Exception
	{
		system = TestSystem.start();
	}

	@After
	public void restorePasswords()
	{
		// Runs even when a test fails halfway, so the next test can log on as TESTER with the
		// written password.
		system.changePassword("TESTER", "Secret-42");
	}

	@Test
	public void callerChangesThePassword() throws Exception
	{
		TestSystem.writeDestination(DEST, "jco.client.user=TESTER", "jco.client.passwd=Secret-42");
		JCoDestination destination = JCoDestinationManager.getDestination(DEST);
		// The system must show the new password afterwards, which the next line checks.
		destination.changePassword("Secret-42", "Other-43");
		assertTrue(system.passwordMatches("TESTER", "Other-43"));
		try {
			// A wrong current password raises PASSWORD_NOT_CHANGED with message 00/152, and the
			// password set by the first change stays in place for the change back.
			destination.changePassword("Secret-42", "Other-44");
			fail("changed with a wrong current password");
		}
		catch (AbapException e) {
			assertEquals("PASSWORD_NOT_CHANGED", e.getKey());
			assertEquals("00", e.getMessageClass());
			assertEquals("152", e.getMessageNumber());
		}
		destination.changePassword("Other-43", "Secret-42");
		assertTrue(system.passwordMatches("TESTER", "Secret-42"));
	}

	@Test
	public void initialPasswordIsDeniedOrChangedByTheHandlerAtLogon() throws Exception
	{
		// deny_initial_password=1 makes a logon with an initial password fail with
		// JCO_ERROR_PASSWORD_CHANGE_REQUIRED instead of prompting.
		TestSystem.writeDestination(DEST + "_DENY", "jco.client.user=NEWBIE", "jco.client.passwd=init1234",
				"jco.client.deny_initial_password=1");
		JCoDestination denied = JCoDestinationManager.getDestination(DEST + "_DENY");
		// the denied connection goes back to the pool, and a second logon is denied as well
		for (int i = 0; i < 2; i++) {
			try {
				denied.ping();
				fail("logged on with an initial password");
			}
			catch (JCoException e) {
				assertEquals(JCoException.JCO_ERROR_PASSWORD_CHANGE_REQUIRED, e.getGroup());
			}
		}
		// After both denied logons no connection remains in use.
		assertEquals(0, JCo.getDestinationMonitor(denied.getDestinationID()).getUsedConnectionCount());

		// the handler is asked again with the failure of its first answer, then gives up by null
		final List<String> calls = new ArrayList<String>();
		// The first prompt gets a null exception and answers with an unchanged password, which the
		// system rejects. The second prompt gets PASSWORD_NOT_CHANGED and answers with a new
		// password, so the change succeeds and passwordChanged is called. Any further prompt
		// returns null.
		PasswordChangeHandler handler = new PasswordChangeHandler() {
			@Override
			public String[] promptPassword(JCoDestination destination, Exception exception)
			{
				// The cast assumes that every exception handed to the handler is a JCoException.
				calls.add("prompt " + destination.getDestinationName() + " " + (exception == null ? "" : ((JCoException) exception).getKey()));
				switch (calls.size()) {
				case 1:
					return new String[] {"init1234", "init1234"};
				case 2:
					return new String[] {"init1234", "Fresh-1"};
				default:
					return null;
				}
			}

			@Override
			public void passwordChanged(JCoDestination destination, String oldPassword, String newPassword)
			{
				calls.add("changed " + oldPassword + " " + newPassword);
			}
		};
		// The repository logs on as DEMO, so looking up STFC_CONNECTION does not go through
		// NEWBIE's password change.
		TestSystem.writeDestination(DEST + "_NEW", "jco.client.user=NEWBIE", "jco.client.passwd=init1234",
				"jco.destination.repository.user=DEMO", "jco.destination.repository.passwd=welcome1");
		Environment.registerPasswordChangeHandler(handler);
		try {
			// after the change the connection no longer asks: the handler is asked for one change only
			JCoDestination destination = JCoDestinationManager.getDestination(DEST + "_NEW");
			// Three pings and a call, yet the trace at the end shows only the two prompts and one
			// change.
			for (int i = 0; i < 3; i++)
				destination.ping();
			destination.getRepository().getFunction("STFC_CONNECTION").execute(destination);
		}
		finally {
			Environment.unregisterPasswordChangeHandler(handler);
			system.changePassword("NEWBIE", "init1234");
		}
		// The first prompt contributes an empty key because its exception was null.
		assertEquals("[prompt " + DEST + "_NEW , prompt " + DEST + "_NEW PASSWORD_NOT_CHANGED, changed init1234 Fresh-1]",
				calls.toString());
	}
}
