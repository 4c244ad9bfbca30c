/*
 * Stand-in written for this project: the gateway of the stand-in (it stands in for the gateway of
 * a backend system). It takes program registrations from servers and conversations from clients
 * in the loopback framing that the project's native layer replacement speaks (described in the
 * header of stubs/native/rfcnative.c): frame = u32 BE length of what follows | u8 kind | body.
 * Pings ('P') are answered here with 'p' and not passed on.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Gateway: a conversation to a registered program ID is relayed to a free registration of it (waiting
 * up to 5 s for one; a registration whose client ended the conversation is not handed out again); a
 * conversation to the backend (protocol 'I') is answered by a {@link Session}.
 */
public final class Gateway
{
	/** Flag bits of a 'D' frame. */
	static final int END = 1, DEALLOC = 2;
	/** Largest data part of one 'D' frame (one CPIC packet). */
	static final int MAX_DATA = 28000;

	/** One frame. */
	static final class Frame
	{
		final char kind;
		final byte[] body;

		Frame(char kind, byte[] body)
		{
			this.kind = kind;
			this.body = body;
		}

		/** True for 'X' and for a 'D' frame with the DEALLOC flag: the conversation ends with it. */
		boolean endsConversation()
		{
			return kind == 'X' || kind == 'D' && body.length > 0 && (body[0] & DEALLOC) != 0;
		}
	}

	/** One TCP connection speaking the framing (CloudConnector.Tunnel maps the tunnel on it). */
	static class Conn
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;

		Conn(Socket socket) throws IOException
		{
			this.socket = socket;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		/** Reads the next frame; null at the end of the stream. */
		Frame read() throws IOException
		{
			int len;
			try {
				len = in.readInt();
			}
			catch (EOFException e) {
				return null;
			}
			if (len < 1)
				throw new IOException("bad frame length " + len);
			char kind = (char) in.readUnsignedByte();
			byte[] body = new byte[len - 1];
			in.readFully(body);
			return new Frame(kind, body);
		}

		synchronized void write(char kind, byte[] body) throws IOException
		{
			byte[] b = new byte[5 + body.length];
			System.arraycopy(Containers.int4(body.length + 1), 0, b, 0, 4);
			b[4] = (byte) kind;
			System.arraycopy(body, 0, b, 5, body.length);
			out.write(b);
			out.flush();
		}

		/** Sends an 'e' frame: i32 rc and a UTF-8 text. */
		void error(int rc, String text) throws IOException
		{
			byte[] t = text.getBytes(StandardCharsets.UTF_8);
			byte[] body = new byte[4 + t.length];
			System.arraycopy(Containers.int4(rc), 0, body, 0, 4);
			System.arraycopy(t, 0, body, 4, t.length);
			write('e', body);
		}

		/** Sends data as 'D' frames of at most MAX_DATA bytes; the last one carries lastFlags. */
		void sendData(byte[] data, int lastFlags) throws IOException
		{
			int p = 0;
			do {
				int n = Math.min(MAX_DATA, data.length - p);
				byte[] body = new byte[n + 1];
				body[0] = (byte) (p + n == data.length ? lastFlags : 0);
				System.arraycopy(data, p, body, 1, n);
				write('D', body);
				p += n;
			} while (p < data.length);
		}

		void close()
		{
			try {
				socket.close();
			}
			catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** A program registration (one per connection of a registered server). */
	static final class Registration
	{
		final int handle;
		final String programId;
		final Conn conn;
		/** The client conversation currently relayed, or null when idle. */
		Conn partner;
		/** Set when the client ended the conversation: the server closes this registration then. */
		boolean retired;

		Registration(int handle, String programId, Conn conn)
		{
			this.handle = handle;
			this.programId = programId;
			this.conn = conn;
		}
	}

	private final StandinSystem system;
	private final List<Registration> registrations = new ArrayList<Registration>();
	private int nextHandle = 1;

	Gateway(StandinSystem system)
	{
		this.system = system;
	}

	void serve(Socket s)
	{
		Conn c = null;
		try {
			c = new Conn(s);
			Frame f;
			while ((f = c.read()) != null) {
				switch (f.kind) {
				case 'A':
					allocate(c, f);
					return;
				case 'R':
					register(c, new String(f.body, StandardCharsets.UTF_8).trim());
					return;
				case 'Q':
					c.write('q', counts(new String(f.body, StandardCharsets.UTF_8).trim()));
					break;
				case 'P':
					c.write('p', new byte[0]);
					break;
				default:
					c.error(20, "unexpected frame '" + f.kind + "'");
				}
			}
		}
		catch (IOException e) {
			StandinSystem.log("gateway connection: " + e);
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	/** Registration counters: total, waiting, busy, 0. */
	synchronized byte[] counts(String programId)
	{
		int total = 0, waiting = 0;
		for (Registration r : registrations)
			if (r.programId.equals(programId)) {
				total++;
				if (r.partner == null && !r.retired)
					waiting++;
			}
		byte[] b = new byte[16];
		System.arraycopy(Containers.int4(total), 0, b, 0, 4);
		System.arraycopy(Containers.int4(waiting), 0, b, 4, 4);
		System.arraycopy(Containers.int4(total - waiting), 0, b, 8, 4);
		return b;
	}

	/** 'A': fields conv id, prot, tp, lu, sym dest, client IP (NUL-separated). */
	private void allocate(Conn c, Frame f) throws IOException
	{
		String[] fld = new String(f.body, StandardCharsets.UTF_8).split("\0", -1);
		String convId = fld.length > 0 ? fld[0] : "";
		String prot = fld.length > 1 ? fld[1] : "I";
		String tp = fld.length > 2 ? fld[2].trim() : "";
		if (prot.length() == 0 || prot.charAt(0) == 'I') {
			c.write('a', new byte[0]);
			StandinSystem.log("conversation " + convId + " to the backend");
			new Session(system, c).run();
			return;
		}
		Registration reg = null;
		synchronized (this) {
			// a server re-registers a closed registration only after a while: wait up to 5 s for a free one
			long end = System.currentTimeMillis() + 5000;
			while (true) {
				for (Registration r : registrations)
					if (r.programId.equals(tp) && r.partner == null && !r.retired) {
						reg = r;
						break;
					}
				long rest = end - System.currentTimeMillis();
				if (reg != null || rest <= 0)
					break;
				try {
					wait(rest);
				}
				catch (InterruptedException e) {
					break;
				}
			}
			if (reg != null)
				reg.partner = c;
		}
		if (reg == null) {
			c.error(679, "TP " + tp + " not registered");
			return;
		}
		StandinSystem.log("conversation " + convId + " to program " + tp + " (registration " + reg.handle + ")");
		byte[] id = new byte[8];
		byte[] cid = convId.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(cid, 0, id, 0, Math.min(8, cid.length));
		reg.conn.write('I', id);
		c.write('a', new byte[0]);
		Frame fr;
		try {
			while ((fr = c.read()) != null) {
				synchronized (this) {
					if (reg.partner != c)
						return;
				}
				if (fr.kind == 'P')
					c.write('p', new byte[0]);
				if (fr.kind == 'D' || fr.kind == 'X')
					reg.conn.write(fr.kind, fr.body);
				if (fr.endsConversation()) {
					synchronized (this) {
						if (reg.partner == c) {
							reg.partner = null;
							reg.retired = true;
						}
					}
					return;
				}
			}
		}
		catch (IOException e) {
			StandinSystem.log("client conversation " + convId + ": " + e);
		}
		synchronized (this) {
			if (reg.partner == c) {
				reg.partner = null;
				reg.retired = true;
				try {
					reg.conn.write('X', "partner closed the conversation".getBytes(StandardCharsets.UTF_8));
				}
				catch (IOException e) {
					// the registration's own thread notices
				}
			}
		}
	}

	/** 'R': keeps the registration until it unregisters or its connection ends. */
	private void register(Conn c, String programId) throws IOException
	{
		Registration reg;
		synchronized (this) {
			reg = new Registration(nextHandle++, programId, c);
		}
		// acknowledged before any conversation can be handed to it
		c.write('r', Containers.int4(reg.handle));
		synchronized (this) {
			registrations.add(reg);
			notifyAll();
		}
		StandinSystem.log("program " + programId + " registered (handle " + reg.handle + ")");
		try {
			Frame f;
			while ((f = c.read()) != null) {
				if (f.kind == 'U')
					break;
				if (f.kind == 'P') {
					c.write('p', new byte[0]);
					continue;
				}
				if (f.kind == 'Q') {
					c.write('q', counts(new String(f.body, StandardCharsets.UTF_8).trim()));
					continue;
				}
				Conn partner;
				synchronized (this) {
					partner = reg.partner;
					if (partner != null && f.endsConversation()) {
						reg.partner = null;
						notifyAll();
					}
				}
				if (partner == null || f.kind != 'D' && f.kind != 'X')
					continue;
				try {
					partner.write(f.kind, f.body);
				}
				catch (IOException e) {
					StandinSystem.log("client of registration " + reg.handle + " is gone: " + e);
				}
			}
		}
		finally {
			synchronized (this) {
				registrations.remove(reg);
				if (reg.partner != null) {
					try {
						reg.partner.write('X', "registered server closed the conversation".getBytes(StandardCharsets.UTF_8));
					}
					catch (IOException e) {
						// the client's thread notices
					}
					reg.partner.close();
					reg.partner = null;
				}
			}
			StandinSystem.log("program " + programId + " unregistered (handle " + reg.handle + ")");
		}
	}
}
