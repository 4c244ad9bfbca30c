/*
 * Stand-in written for this project: the function modules the stand-in backend system answers (it
 * stands in for the system, transaction, bgRFC, user and test function modules of a backend),
 * each result computed from the input.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Handlers of the functions defined in {@link Definitions} (except the metadata lookups).
 */
final class Functions
{
	private Functions()
	{
	}

	static void install()
	{
		Backend.Handler none = new Backend.Handler() {
			public void handle(Backend.Call c)
			{
			}
		};
		Backend.register("RFC_PING", none);
		// SYSTEM_RESET_RFC_SERVER does nothing in this stub, unlike a backend, where it resets the
		// session context of the connection.
		Backend.register("SYSTEM_RESET_RFC_SERVER", none);
		Backend.register("RFCPING", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				c.extra.putString(336, c.user);
			}
		});
		Backend.register("RFC_SYSTEM_INFO", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				systemInfo(c);
			}
		});
		Backend.register("API_CREATE_TID", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				// The TID is 24 random hexadecimal characters here, unlike a backend, whose TID is
				// built from the address, process, time and counter parts that destShip reads back
				// from the ARFC fields.
				c.setOut("TID", UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.ENGLISH));
			}
		});
		Backend.register("API_CLEAR_TID", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				synchronized (c.system) {
					c.system.tids.remove(c.inString("TID"));
				}
			}
		});
		Backend.register("ARFC_DEST_SHIP", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				destShip(c);
			}
		});
		Backend.register("BGRFC_DEST_SHIP", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				String unit = hex(c.in("SSTATE").getBytes("UNIT_ID"));
				synchronized (c.system) {
					if (!c.system.units.containsKey(unit))
						c.system.units.put(unit, 22202);
				}
				StandinSystem.log("bgRFC unit " + unit + " committed (" + c.in("UNIT").data.length + " bytes)");
				c.setOut("SERVER_STATE", 22202);
				c.setOut("SERVER_TIME", StandinSystem.timestamp());
				c.setOut("SERVER_INSTANCE", c.system.host + "_" + c.system.sid + "_" + c.system.sysnr);
			}
		});
		Backend.register("BGRFC_DEST_CONFIRM", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				String unit = hex(c.in("UNIT_ID").getBytes("UNIT_ID"));
				synchronized (c.system) {
					if (c.system.units.containsKey(unit))
						c.system.units.put(unit, 22203);
				}
			}
		});
		Backend.register("BGRFC_CHECK_UNIT_STATE_SERVER", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				Integer state;
				synchronized (c.system) {
					state = c.system.units.get(hex(c.in("UNIT_ID").getBytes("UNIT_ID")));
				}
				c.setOut("STATE", state == null ? 22206 : state);
			}
		});
		Backend.register("SUSR_CHECK_LOGON_DATA", new Backend.Handler() {
			public void handle(Backend.Call c) throws Backend.AbapError
			{
				// Only AUTH_DATA is looked at, as a ticket; AUTH_METHOD, CLIENT, USERID and the
				// other optional imports are ignored and TICKET is never set, unlike a backend,
				// which checks the logon data by the given method.
				String user = c.system.ticketUser(c.inString("AUTH_DATA"));
				if (user == null)
					throw new Backend.AbapError(false, "INVALID_LOGON_DATA").message("00", "E", "152");
				c.setOut("CLIENT", c.system.client);
				c.setOut("USERID", user);
			}
		});
		Backend.register("SUSR_USER_CHANGE_PASSWORD_RFC", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				changePassword(c);
			}
		});
		Backend.register("STFC_CONNECTION", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				c.setOut("ECHOTEXT", c.inString("REQUTEXT"));
				c.setOut("RESPTEXT", "Stand-in system " + c.system.sid + ", client " + c.system.client + ", user " + c.user
						+ ", host " + c.system.host + ", time " + StandinSystem.timestamp());
			}
		});
		Backend.register("STFC_STRUCTURE", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				Backend.Values in = c.in("IMPORTSTRUCT").convert(true);
				c.out("ECHOSTRUCT").data = in.data.clone();
				Backend.Table t = c.table("RFCTABLE").convert(true);
				Backend.Values row = new Backend.Values(in.record, true, in.data.clone());
				row.setString("RFCDATA1", "Stand-in system " + c.system.sid + ": row " + (t.size() + 1));
				t.rows.add(row.data);
				c.tables.put("RFCTABLE", t);
				c.setOut("RESPTEXT", "Stand-in system " + c.system.sid + ": " + t.size() + " rows in RFCTABLE");
			}
		});
		Backend.register("STFC_PERFORMANCE", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				performance(c);
			}
		});
		Backend.register("STFC_WRITE_TO_TCPIC", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				Backend.Table t = c.table("TCPICDAT");
				List<String> lines = new ArrayList<String>();
				for (int i = 0; i < t.size(); i++)
					lines.add(t.row(i).getString("LINE"));
				synchronized (c.system) {
					String key = c.tid == null ? "" : c.tid;
					if (c.tid == null || !c.system.tcpic.containsKey(key)) {
						if (!c.system.tcpic.containsKey(key))
							c.system.tcpic.put(key, new ArrayList<String>());
						c.system.tcpic.get(key).addAll(lines);
					}
				}
				StandinSystem.log("TCPIC " + (c.tid == null ? "(no TID)" : c.tid) + ": " + lines.size() + " lines kept");
			}
		});
		Backend.register("RFC_RAISE_ERROR", new Backend.Handler() {
			public void handle(Backend.Call c) throws Backend.AbapError
			{
				raiseError(c);
			}
		});
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	private static void systemInfo(Backend.Call c)
	{
		StandinSystem s = c.system;
		Backend.Values v = c.out("RFCSI_EXPORT");
		v.setString("RFCPROTO", "011");
		v.setString("RFCCHARTYP", "4102");
		v.setString("RFCINTTYP", "BIG");
		v.setString("RFCFLOTYP", "IE3");
		v.setString("RFCDEST", s.host + "_" + s.sid + "_" + s.sysnr);
		v.setString("RFCHOST", s.host);
		v.setString("RFCSYSID", s.sid);
		v.setString("RFCDATABS", s.database);
		v.setString("RFCDBHOST", s.host);
		// Database system, machine, IP address and the resource counts are fixed values in this
		// stub, where a backend reports its own; RFCDAYST is never set, so daylight saving is not
		// shown, and RFCTZONE is the JVM's raw offset in seconds.
		v.setString("RFCDBSYS", "STANDIN");
		v.setString("RFCSAPRL", s.release);
		v.setString("RFCMACH", "  390");
		v.setString("RFCOPSYS", System.getProperty("os.name"));
		v.setString("RFCTZONE", Integer.toString(java.util.TimeZone.getDefault().getRawOffset() / 1000));
		v.setString("RFCIPADDR", "127.0.0.1");
		v.setString("RFCKERNRL", s.kernelRelease);
		v.setString("RFCHOST2", s.host);
		c.setOut("CURRENT_RESOURCES", 1);
		c.setOut("MAXIMAL_RESOURCES", 1);
		c.setOut("RECOMMENDED_DELAY", 0);
	}

	/**
	 * tRFC and qRFC: the DATA rows (7 x 255 bytes each, in block order) hold the recorded
	 * container stream of the call; it runs once per TID.
	 */
	private static void destShip(Backend.Call c)
	{
		Backend.Table state = c.table("STATE"), data = c.table("DATA");
		c.tables.clear();
		if (state.size() == 0)
			return;
		Backend.Values st = state.row(0);
		String tid = st.getString("ARFCIPID") + st.getString("ARFCPID") + st.getString("ARFCTIME") + st.getString("ARFCTIDCNT");
		String reserv = st.getString("ARFCRESERV");
		String queue = reserv.length() > 45 && reserv.charAt(44) == 'I' ? reserv.substring(45).trim() : null;
		synchronized (c.system) {
			if (c.system.tids.containsKey(tid)) {
				StandinSystem.log("TID " + tid + " already executed");
				return;
			}
			c.system.tids.put(tid, queue == null ? "EXECUTED" : "EXECUTED in queue " + queue);
		}
		java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < data.size(); i++) {
			Backend.Values row = data.row(i);
			for (int k = 1; k <= 7; k++)
				stream.write(row.getBytes("ARFCDATA0" + k), 0, 255);
		}
		byte[] b = stream.toByteArray();
		try {
			Backend.Request inner = Backend.Request.decode(Containers.parse(b, 0, b.length), c.uc);
			StandinSystem.log((queue != null ? "qRFC queue " + queue + ", " : "tRFC ") + "TID " + tid + ": " + inner.name);
			Backend.run(c.system, c.user, inner, tid);
		}
		catch (Backend.AbapError e) {
			StandinSystem.log("TID " + tid + ": " + inner(e));
		}
		catch (RuntimeException e) {
			StandinSystem.log("TID " + tid + ": cannot read the recorded call: " + e);
		}
	}

	private static String inner(Backend.AbapError e)
	{
		return (e.systemFailure ? "system failure " : "exception ") + e.key;
	}

	private static void changePassword(Backend.Call c)
	{
		String user = c.inString("BNAME").toUpperCase(Locale.ENGLISH);
		String old = c.inString("PASSWORD"), neu = c.inString("NEW_PASSWORD");
		Backend.Values ret = c.out("RETURN");
		ret.setString("SYSTEM", c.system.sid);
		if (!c.system.passwordMatches(user, old)) {
			ret.setString("TYPE", "E");
			ret.setString("ID", "00");
			ret.setString("NUMBER", "152");
			ret.setString("MESSAGE", "Name or password is incorrect (repeat logon)");
		}
		else if (neu.length() == 0 || neu.equals(old)) {
			ret.setString("TYPE", "E");
			ret.setString("ID", "00");
			ret.setString("NUMBER", "190");
			ret.setString("MESSAGE", "Choose a new password that differs from the old one");
		}
		else {
			c.system.changePassword(user, neu);
			ret.setString("TYPE", "S");
			ret.setString("ID", "00");
			ret.setString("NUMBER", "000");
			ret.setString("MESSAGE", "Password of user " + user + " changed");
			ret.setString("MESSAGE_V1", user);
			StandinSystem.log("password of " + user + " changed");
		}
		c.setOut("PASSWORD_STATE", c.system.passwordState(user));
	}

	/** Fills a row in the pattern JRfcTest checks: a 40-character header, then the digit k % 10 at position k. */
	private static void fill(Backend.Table t, int rows)
	{
		int len = t.record.field("LINE").length;
		for (int i = 0; i < rows; i++) {
			StringBuilder sb = new StringBuilder("Line Length: " + t.record.length(t.uc) + " Line No.: " + (i + 1));
			while (sb.length() < 40)
				sb.append(' ');
			for (int k = 40; k < len; k++)
				sb.append((char) ('0' + k % 10));
			t.append().setString("LINE", sb.toString());
		}
	}

	private static void performance(Backend.Call c)
	{
		int it0332 = c.table("ITAB0332").size(), it1000 = c.table("ITAB1000").size();
		fill(c.newTable("ETAB0332"), Math.max(0, c.inInt("LGET0332")));
		fill(c.newTable("ETAB1000"), Math.max(0, c.inInt("LGET1000")));
		// CHECKTAB is ignored and only the row counts are compared, unlike a backend, which also
		// checks the content of the received lines when CHECKTAB is set.
		boolean ok = it0332 == Math.max(0, c.inInt("LGIT0332")) && it1000 == Math.max(0, c.inInt("LGIT1000"));
		c.setOut("EXITCODE", ok ? "O" : "E");
		c.setOut("TEXT0332", "ITAB0332: " + it0332 + " rows received, ETAB0332: " + c.inInt("LGET0332") + " rows sent");
		c.setOut("TEXT1000", "ITAB1000: " + it1000 + " rows received, ETAB1000: " + c.inInt("LGET1000") + " rows sent");
	}

	/**
	 * METHOD 0: no error; 1: the ABAP exception RAISE_EXCEPTION; 2: a message of MESSAGETYPE (E, A
	 * and X end the call as a system failure, other types return normally); 3: RAISE_EXCEPTION with
	 * a message; other values: a runtime error (system failure).
	 */
	private static void raiseError(Backend.Call c) throws Backend.AbapError
	{
		int method = c.inInt("METHOD");
		String type = c.inString("MESSAGETYPE").toUpperCase(Locale.ENGLISH);
		String parameter = c.inString("PARAMETER");
		if (type.length() == 0)
			type = "E";
		switch (method) {
		case 0:
			c.setOut("STATUS", "No error raised");
			return;
		case 1:
			throw new Backend.AbapError(false, "RAISE_EXCEPTION");
		case 2:
			if ("EAX".indexOf(type.charAt(0)) >= 0)
				throw new Backend.AbapError(true, "Message of type " + type + " raised by RFC_RAISE_ERROR " + parameter)
						.message("SR", type, "001", "RFC_RAISE_ERROR", parameter);
			c.setOut("STATUS", "Message of type " + type + " sent " + parameter);
			return;
		case 3:
			throw new Backend.AbapError(false, "RAISE_EXCEPTION").message("SR", type, "001", "RFC_RAISE_ERROR", parameter);
		default:
			throw new Backend.AbapError(true, "Runtime error RAISE_ERROR_" + method + " in RFC_RAISE_ERROR " + parameter);
		}
	}
}
