/*
 * Stand-in written for this project: the cloud-connector front of the stand-in system (it stands in
 * for the cloud connector, the host through which a cloud application reaches a backend system with
 * destinations of type 'N'). It speaks the tunnel of rfc/driver/NeoSocketDriver.java: datagram =
 * u8 action | 8-byte conversation ID | 32-byte connection ID | u32 BE length | data. After the
 * open it hands the conversation to a Session of the backend, as the gateway does, with the
 * tunnel's datagrams in place of the gateway's frames.
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cloud-connector front: takes the open of a tunnelled conversation, refuses backends it does not
 * reach (another system number, an unknown logon group) with an error datagram, and lets a
 * {@link Session} answer the calls.
 */
public final class CloudConnector
{
	/** Actions of the tunnel. */
	static final int OPEN = 0, INVOKE = 1, CLOSE = 2, RFC_REQUEST = 3, RFC_REQUEST_FINAL = 4, SCC_RESPONSE = 5,
			RFC_RESPONSE = 6, SCC_ERROR = 7, RFC_CANCEL = 8, PING = 9, INVOKE_WITH_DATA = 10, INVOKE_UNIT = 11;
	/** Tunnel version sent in the answer to the open: the function name comes with the data. */
	static final byte VERSION = 2;

	private final StandinSystem system;
	private int nextConversation = 1;

	CloudConnector(StandinSystem system)
	{
		this.system = system;
	}

	void serve(Socket s)
	{
		Tunnel t = null;
		try {
			t = new Tunnel(s);
			int action = t.in.read();
			if (action != OPEN)
				return;
			Map<String, String> open = fields(new String(t.readData(), StandardCharsets.UTF_8));
			String refused = refusal(open);
			if (refused != null) {
				StandinSystem.log("cloud connector refused " + open + ": " + refused);
				t.send(SCC_ERROR, refused.getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (this) {
				t.convId = String.format("%08d", nextConversation++).getBytes(StandardCharsets.US_ASCII);
			}
			t.connId = UUID.randomUUID().toString().replace("-", "").toUpperCase().getBytes(StandardCharsets.US_ASCII);
			t.send(SCC_RESPONSE, new byte[] {VERSION});
			StandinSystem.log("tunnelled conversation " + new String(t.convId, StandardCharsets.US_ASCII) + " to the backend " + open);
			new Session(system, t).run();
		}
		catch (IOException e) {
			StandinSystem.log("cloud connector connection: " + e);
		}
		finally {
			if (t != null)
				t.close();
		}
	}

	/** Why the backend of an open is not reached, or null: ashost needs this system number, mshost a known group. */
	private String refusal(Map<String, String> open)
	{
		if (open.containsKey("ashost"))
			return system.sysnr.equals(open.get("sysNr")) ? null
					: "Backend " + open.get("ashost") + " with system number " + open.get("sysNr") + " is not reachable through this cloud connector";
		if (open.containsKey("mshost"))
			return system.groups.contains(open.get("group")) ? null
					: "Logon group " + open.get("group") + " of " + open.get("mshost") + " is not reachable through this cloud connector";
		return "Open request names no backend";
	}

	private static Map<String, String> fields(String text) throws UnsupportedEncodingException
	{
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : text.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	/** A tunnel connection seen by a Session as a gateway conversation. */
	static final class Tunnel extends Gateway.Conn
	{
		byte[] convId = new byte[8], connId = new byte[32];

		Tunnel(Socket socket) throws IOException
		{
			super(socket);
		}

		/** Reads the rest of a datagram after its action: IDs, length and data. */
		byte[] readData() throws IOException
		{
			byte[] head = new byte[44];
			in.readFully(head);
			byte[] data = new byte[Containers.u32(head, 40)];
			in.readFully(data);
			return data;
		}

		/** Maps the client's datagrams on frames: requests on 'D', ping on 'P', close and cancel on 'X'. */
		@Override
		Gateway.Frame read() throws IOException
		{
			while (true) {
				int action = in.read();
				if (action < 0)
					return null;
				byte[] data = readData();
				switch (action) {
				case RFC_REQUEST:
				case RFC_REQUEST_FINAL:
					byte[] body = new byte[data.length + 1];
					body[0] = (byte) (action == RFC_REQUEST_FINAL ? Gateway.END : 0);
					System.arraycopy(data, 0, body, 1, data.length);
					return new Gateway.Frame('D', body);
				case INVOKE:
					send(SCC_RESPONSE, new byte[0]);
					break;
				case INVOKE_WITH_DATA:
				case INVOKE_UNIT:
					break;
				case PING:
					return new Gateway.Frame('P', data);
				case RFC_CANCEL:
					send(SCC_RESPONSE, new byte[0]);
					return new Gateway.Frame('X', data);
				case CLOSE:
					return new Gateway.Frame('X', data);
				default:
					throw new IOException("unexpected tunnel action " + action);
				}
			}
		}

		/** The Session's pong ('p') becomes an empty response. */
		@Override
		void write(char kind, byte[] body) throws IOException
		{
			send(SCC_RESPONSE, new byte[0]);
		}

		/** Sends a reply as response datagrams of at most one packet each. */
		@Override
		void sendData(byte[] data, int lastFlags) throws IOException
		{
			int p = 0;
			do {
				int n = Math.min(Gateway.MAX_DATA, data.length - p);
				byte[] part = new byte[n];
				System.arraycopy(data, p, part, 0, n);
				send(RFC_RESPONSE, part);
				p += n;
			} while (p < data.length);
		}

		synchronized void send(int action, byte[] data) throws IOException
		{
			byte[] b = new byte[45 + data.length];
			b[0] = (byte) action;
			System.arraycopy(convId, 0, b, 1, 8);
			System.arraycopy(connId, 0, b, 9, 32);
			System.arraycopy(Containers.int4(data.length), 0, b, 41, 4);
			System.arraycopy(data, 0, b, 45, data.length);
			out.write(b);
			out.flush();
		}
	}
}
