/*
 * Stand-in written for this project: the start class of the stand-in for the hosts a client or a
 * registered server needs and that cannot be had here (a backend system's gateway, message server
 * and application server, and the cloud connector in front of it). Everything listens on 127.0.0.1
 * only.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Reads the settings file, keeps the state shared by all conversations (users, TIDs, bgRFC units)
 * and starts the gateway, the message server and the cloud-connector front. Usage:
 * {@code java standin.StandinSystem stubs/standin.properties}.
 */
public final class StandinSystem
{
	/** Host name the system reports (application server name, RFCHOST). */
	public final String host;
	public final String sid, sysnr, client, release, kernelRelease, database;
	public final int gatewayPort, messageServerPort, cloudPort;
	public final List<String> groups = new ArrayList<String>();

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> passwordStates = new HashMap<String, Integer>();
	private final Map<String, String> tickets = new HashMap<String, String>();

	/** TIDs whose calls ran, with their state ("EXECUTED", or "EXECUTED in queue Q" for qRFC). Removed by API_CLEAR_TID. */
	public final Map<String, String> tids = new LinkedHashMap<String, String>();
	/** Lines STFC_WRITE_TO_TCPIC kept, by TID ("" without TID). */
	public final Map<String, List<String>> tcpic = new LinkedHashMap<String, List<String>>();
	/** bgRFC unit states by unit ID (hex). */
	public final Map<String, Integer> units = new LinkedHashMap<String, Integer>();

	public StandinSystem(Properties p)
	{
		host = p.getProperty("host", "standin");
		sid = p.getProperty("sid", "NSP");
		sysnr = p.getProperty("sysnr", "00");
		client = p.getProperty("client", "001");
		release = p.getProperty("release", "753");
		kernelRelease = p.getProperty("kernel_release", "753");
		database = p.getProperty("database", sid);
		gatewayPort = Integer.parseInt(p.getProperty("gateway_port", "33" + sysnr));
		messageServerPort = Integer.parseInt(p.getProperty("msserv", "36" + sysnr));
		cloudPort = Integer.parseInt(p.getProperty("cloud_port", "35" + sysnr));
		for (String g : p.getProperty("groups", "PUBLIC").split(","))
			if (g.trim().length() > 0)
				groups.add(g.trim());
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("user.") && !key.endsWith(".state"))
				passwords.put(key.substring(5).toUpperCase(), p.getProperty(key));
			else if (key.startsWith("user.")) {
				String state = p.getProperty(key).trim();
				passwordStates.put(key.substring(5, key.length() - 6).toUpperCase(),
						state.equals("initial") ? 1 : state.equals("expired") ? 2 : 0);
			}
			else if (key.startsWith("ticket.")) {
				String v = p.getProperty(key).trim();
				int sp = v.indexOf(' ');
				if (sp > 0)
					tickets.put(v.substring(sp + 1).trim(), v.substring(0, sp).toUpperCase());
			}
		}
	}

	public synchronized boolean passwordMatches(String user, String password)
	{
		String pw = passwords.get(user);
		return pw != null && pw.equals(password);
	}

	/** 0, or 1 (initial) or 2 (expired) for a user that must change the password. */
	public synchronized int passwordState(String user)
	{
		Integer s = passwordStates.get(user);
		return s == null ? 0 : s;
	}

	/** Sets a new password and clears the password state. */
	public synchronized void changePassword(String user, String password)
	{
		passwords.put(user, password);
		passwordStates.remove(user);
	}

	/** The user a logon ticket, certificate or token of the settings stands for, or null. */
	public synchronized String ticketUser(String ticket)
	{
		return tickets.get(ticket.trim());
	}

	/** "yyyyMMddHHmmss" of now. */
	public static String timestamp()
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static void log(String text)
	{
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
	}

	static void daemon(String name, Runnable r)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Listens on 127.0.0.1 at the given port and serves each connection on a daemon thread of its own. */
	private static void listen(final String name, int port, final Consumer<Socket> serve) throws IOException
	{
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(name + "-" + port, new Runnable() {
			public void run()
			{
				while (true) {
					try {
						final Socket s = server.accept();
						s.setTcpNoDelay(true);
						daemon(name + "-conn", new Runnable() {
							public void run()
							{
								serve.accept(s);
							}
						});
					}
					catch (IOException e) {
						log(name + " accept failed: " + e);
					}
				}
			}
		});
	}

	/** Starts the gateway, the message server and the cloud-connector front and adds the function handlers. */
	public void start() throws IOException
	{
		Functions.install();
		MetadataFunctions.install();
		listen("gateway", gatewayPort, new Gateway(this)::serve);
		listen("message server", messageServerPort, new MessageServer(this)::serve);
		listen("cloud connector", cloudPort, new CloudConnector(this)::serve);
		log("stand-in system " + sid + " (client " + client + ", system number " + sysnr + "): gateway 127.0.0.1:" + gatewayPort
				+ ", message server 127.0.0.1:" + messageServerPort + ", cloud connector 127.0.0.1:" + cloudPort + ", groups " + groups);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1) {
			System.err.println("usage: java standin.StandinSystem <settings file>");
			System.exit(2);
		}
		Properties p = new Properties();
		InputStream in = new FileInputStream(args[0]);
		try {
			p.load(in);
		}
		finally {
			in.close();
		}
		new StandinSystem(p).start();
		Thread.currentThread().join();
	}
}
