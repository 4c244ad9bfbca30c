/*
 * Runs About.main with options that print to standard output and skip the manifest, capturing the
 * output by swapping System.out for a UTF-8 buffer that is restored in finally. It then checks the
 * API, middleware and library version lines and that no initialization or manifest section
 * appears.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.sap.conn.jco.JCo;

public class AboutTest
{
	@Test
	public void textFormShowsTheVersionsOfRuntimeMiddlewareAndNativeLayer() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			About.main(new String[] { "-stdout", "-noManifest" });
		}
		finally {
			System.setOut(out);
		}
		String text = buffer.toString("UTF-8");
		assertTrue(text, text.contains("JCo API:              " + JCo.getVersion()));
		assertTrue(text, text.contains("JCo middleware:       JavaRfc "));
		assertTrue(text, text.contains("JCo library:          900.1"));
		assertTrue(text, text.contains("librfcconnector.so"));
		assertFalse(text, text.contains("Initialization"));
		assertFalse(text, text.contains("Manifest"));
	}
}
