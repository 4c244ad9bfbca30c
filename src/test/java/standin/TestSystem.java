package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Starts the stand-in system once per test JVM, on ports of its own (system number 99: gateway
 * 3399, message server 3699, cloud connector 3599; -Dstandin.sysnr=NN moves them), and writes
 * destination files into the tests' working directory.
 */
public final class TestSystem
{
	public static final String SYSNR = System.getProperty("standin.sysnr", "99");
	public static final String MSSERV = "36" + SYSNR;

	private static StandinSystem system;

	private TestSystem()
	{
	}

	/** Starts the stand-in system from stubs/standin.properties, unless it runs already. */
	public static synchronized StandinSystem start() throws IOException
	{
		if (system == null) {
			Properties p = new Properties();
			InputStream in = new FileInputStream(new File(System.getProperty("basedir", "."), "stubs/standin.properties"));
			try {
				p.load(in);
			}
			finally {
				in.close();
			}
			p.setProperty("sysnr", SYSNR);
			p.setProperty("gateway_port", "33" + SYSNR);
			p.setProperty("msserv", MSSERV);
			p.setProperty("cloud_port", "35" + SYSNR);
			StandinSystem s = new StandinSystem(p);
			s.start();
			system = s;
		}
		return system;
	}

	/**
	 * Writes NAME.jcoDestination into the working directory: a direct logon of user DEMO at the
	 * stand-in, then the given key=value pairs, which may replace those.
	 */
	public static void writeDestination(String name, String... keyValues) throws IOException
	{
		Properties p = new Properties();
		p.setProperty("jco.client.ashost", "127.0.0.1");
		p.setProperty("jco.client.sysnr", SYSNR);
		p.setProperty("jco.client.client", "001");
		p.setProperty("jco.client.user", "DEMO");
		p.setProperty("jco.client.passwd", "welcome1");
		p.setProperty("jco.client.lang", "EN");
		for (String kv : keyValues) {
			int eq = kv.indexOf('=');
			p.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
		}
		OutputStream out = new FileOutputStream(name + ".jcoDestination");
		try {
			p.store(out, null);
		}
		finally {
			out.close();
		}
	}
}
