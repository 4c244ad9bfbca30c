/*
 * Stand-in written for this project: one client conversation with the stand-in backend system (it
 * stands in for the logon, identification and call handling of a backend's application server).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Reads the requests of one conversation ('D' frames up to the end of the client's turn), answers
 * each and ends when the client deallocates.
 */
final class Session
{
	/** EBCDIC "CONNCPIC", the start of a 75-byte communication header. */
	private static final byte[] CONNCPIC = {(byte) 0xC3, (byte) 0xD6, (byte) 0xD5, (byte) 0xD5, (byte) 0xC3, (byte) 0xD7,
			(byte) 0xC9, (byte) 0xC3};

	private final StandinSystem system;
	private final Gateway.Conn conn;
	private boolean first = true, loggedOn, uc;
	private String user;
	/** Password state to report with the next reply (1 initial, 2 expired, 0 after a change), or null. */
	private Integer passwordState;

	Session(StandinSystem system, Gateway.Conn conn)
	{
		this.system = system;
		this.conn = conn;
	}

	void run() throws IOException
	{
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		Gateway.Frame f;
		while ((f = conn.read()) != null) {
			if (f.kind == 'P') {
				conn.write('p', new byte[0]);
				continue;
			}
			if (f.kind == 'X')
				return;
			if (f.kind != 'D' || f.body.length == 0)
				continue;
			msg.write(f.body, 1, f.body.length - 1);
			if ((f.body[0] & (Gateway.END | Gateway.DEALLOC)) == 0)
				continue;
			byte[] data = msg.toByteArray();
			msg.reset();
			if (data.length > 0 && !request(data))
				return;
			if ((f.body[0] & Gateway.DEALLOC) != 0)
				return;
		}
	}

	/** Answers one request; false when the conversation ends. */
	private boolean request(byte[] data) throws IOException
	{
		int off = 0;
		if (first) {
			first = false;
			if (data.length >= 75 && startsWith(data, CONNCPIC))
				off = 75;
			else if (data[0] == 'T' || data[0] == (byte) 0xE3)
				off = 1;
		}
		Backend.Request r;
		try {
			List<Containers.Item> items = Containers.parse(data, off, data.length - off);
			r = Backend.Request.decode(items, uc);
		}
		catch (RuntimeException e) {
			StandinSystem.log("bad request: " + e);
			reply(null, new Backend.AbapError(true, "Stand-in backend: cannot read the request: " + e));
			return false;
		}
		uc = r.uc;
		if (!loggedOn) {
			Backend.AbapError err = logon(r);
			if (err != null) {
				StandinSystem.log("logon refused: " + err.getMessage());
				reply(r, err);
				return false;
			}
		}
		if (r.name == null) {
			reply(r, new Backend.AbapError(true, "Stand-in backend: no function name in the request"));
			return false;
		}
		try {
			Backend.Call call = Backend.run(system, user, r, null);
			if (r.name.equals("SUSR_USER_CHANGE_PASSWORD_RFC"))
				passwordState = system.passwordState(user);
			reply(r, call);
			return true;
		}
		catch (Backend.AbapError e) {
			StandinSystem.log(r.name + " raised " + (e.systemFailure ? "system failure: " : "") + e.getMessage());
			reply(r, e);
			return !e.systemFailure;
		}
	}

	/** Checks client, user and password (or a ticket); returns the error for a refused logon. */
	private Backend.AbapError logon(Backend.Request r)
	{
		String u = r.user == null ? null : r.user.toUpperCase();
		if (r.ticket != null) {
			String tu = system.ticketUser(r.ticket);
			if (tu != null && (u == null || u.equals(tu)))
				u = tu;
			else
				return logonError("Logon data is incorrect");
		}
		else if (u == null || r.password == null || !system.passwordMatches(u, Containers.str(r.password, r.uc)))
			return logonError("Name or password is incorrect (repeat logon)");
		if (r.client == null || !r.client.equals(system.client))
			return logonError("Client " + r.client + " is not available in this system");
		user = u;
		loggedOn = true;
		int state = system.passwordState(u);
		passwordState = state != 0 ? Integer.valueOf(state) : null;
		StandinSystem.log("user " + u + " logged on in client " + r.client);
		return null;
	}

	private static Backend.AbapError logonError(String text)
	{
		return new Backend.AbapError(true, text).message("00", "E", "152");
	}

	/** Writes the identification of the backend system. */
	private void identification(Containers.Writer w)
	{
		w.put(257, new byte[] {4, 2, 1, 5, 4, 1, 0, 2});
		w.putInt(259, 0x0601);
		w.put(262, new byte[] {4, 1, 0, 2, 0, 8, 2, 0, 0, 0, 35});
		w.putString(7, "127.0.0.1");
		w.putString(17, "3");
		w.putString(18, system.release);
		w.putString(19, system.kernelRelease);
		w.putString(3, system.sid);
		w.putString(16, system.sysnr);
		w.putString(2, system.host);
		w.putString(8, system.host + "_" + system.sid + "_" + system.sysnr);
	}

	/** Sends the reply: a result (Backend.Call) or an error (Backend.AbapError). */
	private void reply(Backend.Request r, Object result) throws IOException
	{
		boolean sendId = r == null || r.headerSeen || !loggedOn;
		Containers.Writer w = new Containers.Writer(sendId || uc);
		if (sendId)
			identification(w);
		w.put(1280);
		if (r != null && r.uuid != null)
			w.put(1300, r.uuid);
		if (result instanceof Backend.Call) {
			Backend.Call call = (Backend.Call) result;
			w.putRaw(call.extra.toBytes());
			call.writeResult(w);
			if (passwordState != null) {
				w.putInt(294, passwordState);
				passwordState = null;
			}
			w.put(65535);
			conn.sendData(w.toBytes(), Gateway.END);
			return;
		}
		Backend.AbapError e = (Backend.AbapError) result;
		if (e.msgClass != null) {
			w.putString(1045, e.msgClass);
			w.putString(1046, e.msgType);
			w.putString(1047, e.msgNumber);
			for (int i = 0; e.msgVars != null && i < e.msgVars.length && i < 4; i++)
				w.putString(1041 + i, e.msgVars[i] == null ? "" : e.msgVars[i]);
		}
		w.putString(e.systemFailure ? 1026 : 1025, e.key);
		w.put(65535);
		conn.sendData(w.toBytes(), e.systemFailure ? Gateway.END | Gateway.DEALLOC : Gateway.END);
	}

	private static boolean startsWith(byte[] b, byte[] prefix)
	{
		for (int i = 0; i < prefix.length; i++)
			if (b[i] != prefix[i])
				return false;
		return true;
	}
}
