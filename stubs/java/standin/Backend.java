/*
 * Stand-in written for this project: the backend system part of the stand-in (it stands in for the
 * application server of a backend system that clients reach through the gateway). It checks the
 * logon, identifies itself as a backend system and answers the function modules registered in
 * HANDLERS (Functions.java and MetadataFunctions.java).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend responder: decodes a request (containers), runs the function's handler and encodes
 * the reply.
 */
public final class Backend
{
	/** Answers one function module. */
	public interface Handler
	{
		void handle(Call call) throws AbapError;
	}

	/** Handlers by function name; other files add theirs with {@link #register}. */
	public static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<String, Handler>();

	public static void register(String name, Handler handler)
	{
		HANDLERS.put(name, handler);
	}

	private Backend()
	{
	}

	/**
	 * An error raised by a handler: an ABAP exception (container 1025, the connection stays) or,
	 * when systemFailure is set, a system failure (1026, the connection is closed).
	 */
	public static final class AbapError extends Exception
	{
		private static final long serialVersionUID = 1L;
		public final boolean systemFailure;
		public final String key;
		public String msgClass, msgType, msgNumber;
		public String[] msgVars;

		public AbapError(boolean systemFailure, String keyOrText)
		{
			super(keyOrText);
			this.systemFailure = systemFailure;
			this.key = keyOrText;
		}

		/** Adds message class, type, number and up to four variables. */
		public AbapError message(String cls, String type, String number, String... vars)
		{
			msgClass = cls;
			msgType = type;
			msgNumber = number;
			msgVars = vars;
			return this;
		}
	}

	/** A view of one record value (a structure, a table row, or an elementary parameter). */
	public static final class Values
	{
		public final Definitions.Record record;
		public final boolean uc;
		public byte[] data;

		public Values(Definitions.Record record, boolean uc, byte[] data)
		{
			this.record = record;
			this.uc = uc;
			this.data = data;
		}

		/** A new record holding the initial value of every field. */
		public static Values blank(Definitions.Record record, boolean uc)
		{
			Values v = new Values(record, uc, new byte[record.length(uc)]);
			for (Definitions.Field f : record.fields) {
				if (f.type == Definitions.CHAR)
					v.setString(f.name, "");
				else if (f.type == Definitions.NUM || f.type == Definitions.DATE || f.type == Definitions.TIME)
					v.setString(f.name, "00000000000000000000".substring(0, Math.min(20, f.length)));
				else if (f.type == Definitions.STRING || f.type == Definitions.XSTRING)
					v.data = new byte[f.type == Definitions.STRING ? 1 : 0];
			}
			return v;
		}

		/** The same value in the other layout (character fields recoded, other fields copied). */
		public Values convert(boolean toUc)
		{
			if (toUc == uc)
				return this;
			Values v = new Values(record, toUc, new byte[record.length(toUc)]);
			for (Definitions.Field f : record.fields) {
				if (Definitions.isCharLike(f.type))
					v.setString(f.name, getString(f.name));
				else
					System.arraycopy(data, f.offset(uc), v.data, f.offset(toUc), Math.min(f.length(uc), data.length - f.offset(uc)));
			}
			return v;
		}

		public String getString(String field)
		{
			Definitions.Field f = record.field(field);
			if (f.type == Definitions.STRING)
				return new String(data, 0, data.length > 0 && data[data.length - 1] == 0 ? data.length - 1 : data.length, StandardCharsets.UTF_8);
			if (f.type == Definitions.INT || f.type == Definitions.INT2 || f.type == Definitions.INT1)
				return Integer.toString(getInt(field));
			int off = f.offset(uc), len = Math.min(f.length(uc), data.length - off);
			String s = new String(data, off, Math.max(0, len), uc ? StandardCharsets.UTF_16BE : Containers.CP1100);
			int e = s.length();
			while (e > 0 && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == 0))
				e--;
			return s.substring(0, e);
		}

		public void setString(String field, String value)
		{
			Definitions.Field f = record.field(field);
			if (f.type == Definitions.STRING) {
				byte[] b = value.getBytes(StandardCharsets.UTF_8);
				data = Arrays.copyOf(b, b.length + 1);
				return;
			}
			if (f.type == Definitions.INT || f.type == Definitions.INT2 || f.type == Definitions.INT1) {
				setInt(field, Integer.parseInt(value.trim()));
				return;
			}
			int n = f.length;
			if (f.type == Definitions.NUM && value.length() < n)
				value = "00000000000000000000000000000000".substring(0, n - value.length()) + value;
			StringBuilder sb = new StringBuilder(value.length() > n ? value.substring(0, n) : value);
			while (sb.length() < n)
				sb.append(' ');
			byte[] b = Containers.bytes(sb.toString(), uc);
			System.arraycopy(b, 0, data, f.offset(uc), Math.min(b.length, f.length(uc)));
		}

		public int getInt(String field)
		{
			Definitions.Field f = record.field(field);
			int o = f.offset(uc);
			switch (f.type) {
			case Definitions.INT:
				return Containers.u32(data, o);
			case Definitions.INT2:
				return (short) Containers.u16(data, o);
			case Definitions.INT1:
				return data[o] & 0xFF;
			default:
				String s = getString(field).trim();
				return s.length() == 0 ? 0 : Integer.parseInt(s);
			}
		}

		public void setInt(String field, int value)
		{
			Definitions.Field f = record.field(field);
			int o = f.offset(uc);
			switch (f.type) {
			case Definitions.INT:
				System.arraycopy(Containers.int4(value), 0, data, o, 4);
				break;
			case Definitions.INT2:
				data[o] = (byte) (value >>> 8);
				data[o + 1] = (byte) value;
				break;
			case Definitions.INT1:
				data[o] = (byte) value;
				break;
			default:
				setString(field, Integer.toString(value));
			}
		}

		public byte[] getBytes(String field)
		{
			Definitions.Field f = record.field(field);
			if (f.type == Definitions.XSTRING || f.type == Definitions.STRING)
				return data.clone();
			return Arrays.copyOfRange(data, f.offset(uc), f.offset(uc) + f.length(uc));
		}

		public void setBytes(String field, byte[] value)
		{
			Definitions.Field f = record.field(field);
			if (f.type == Definitions.XSTRING) {
				data = value.clone();
				return;
			}
			Arrays.fill(data, f.offset(uc), f.offset(uc) + f.length(uc), (byte) 0);
			System.arraycopy(value, 0, data, f.offset(uc), Math.min(value.length, f.length(uc)));
		}

		public double getDouble(String field)
		{
			Definitions.Field f = record.field(field);
			long bits = ((long) Containers.u32(data, f.offset(uc)) << 32) | (Containers.u32(data, f.offset(uc) + 4) & 0xFFFFFFFFL);
			return Double.longBitsToDouble(bits);
		}

		public void setDouble(String field, double value)
		{
			Definitions.Field f = record.field(field);
			long bits = Double.doubleToLongBits(value);
			System.arraycopy(Containers.int4((int) (bits >>> 32)), 0, data, f.offset(uc), 4);
			System.arraycopy(Containers.int4((int) bits), 0, data, f.offset(uc) + 4, 4);
		}
	}

	/** The rows of a table parameter in one layout. */
	public static final class Table
	{
		public final Definitions.Record record;
		public final boolean uc;
		public final List<byte[]> rows = new ArrayList<byte[]>();

		public Table(Definitions.Record record, boolean uc)
		{
			this.record = record;
			this.uc = uc;
		}

		public int size()
		{
			return rows.size();
		}

		/** A view of row i; changes write through. */
		public Values row(int i)
		{
			return new Values(record, uc, rows.get(i));
		}

		/** Appends a row of initial values and returns its view. */
		public Values append()
		{
			Values v = Values.blank(record, uc);
			rows.add(v.data);
			return v;
		}

		public Table convert(boolean toUc)
		{
			if (toUc == uc || record == null)
				return this;
			Table t = new Table(record, toUc);
			for (int i = 0; i < rows.size(); i++)
				t.rows.add(row(i).convert(toUc).data);
			return t;
		}
	}

	/** A decoded request: logon data, the call header, parameter values and tables. */
	static final class Request
	{
		boolean headerSeen, uc;
		String user, client, lang, ticket, name;
		byte[] password, uuid;
		boolean isSuppliedInfo;
		final Set<String> requested = new HashSet<String>();
		final Map<String, byte[]> values = new LinkedHashMap<String, byte[]>();
		final Map<String, List<byte[]>> tables = new LinkedHashMap<String, List<byte[]>>();
		final Map<String, Integer> rowLengths = new LinkedHashMap<String, Integer>();

		/** Reads the containers of one request; uc is the client's layout before this request. */
		static Request decode(List<Containers.Item> items, boolean uc)
		{
			Request r = new Request();
			r.uc = uc;
			String param = null, table = null;
			for (Containers.Item it : items) {
				switch (it.id) {
				case 257:
					r.headerSeen = true;
					r.uc = it.data.length > 3 && it.data[3] != 1;
					break;
				case 273:
					r.user = Containers.str(it.data, r.uc).trim();
					break;
				case 279:
					r.password = Containers.unscramble(it.data);
					break;
				case 276:
					r.client = Containers.str(it.data, r.uc).trim();
					break;
				case 277:
					r.lang = Containers.str(it.data, r.uc).trim();
					break;
				case 1648:
				case 1650:
				case 1651:
				case 20484:
					r.ticket = Containers.str(it.data, r.uc);
					break;
				case 1300:
					r.uuid = it.data;
					break;
				case 258:
					r.name = Containers.str(it.data, r.uc).trim();
					break;
				case 1298:
					r.isSuppliedInfo = true;
					break;
				case 517:
					r.requested.add(Containers.str(it.data, r.uc).trim());
					break;
				case 513:
					param = Containers.str(it.data, r.uc).trim();
					break;
				case 515:
					r.values.put(param, it.data);
					break;
				case 516:
					r.values.put(param, Containers.unscramble(it.data));
					break;
				case 769:
					table = Containers.str(it.data, r.uc).trim();
					r.tables.put(table, new ArrayList<byte[]>());
					break;
				case 770:
					r.rowLengths.put(table, Containers.u32(it.data, 0));
					break;
				case 771: {
					int len = r.rowLengths.get(table);
					for (int p = 0; len > 0 && p + len <= it.data.length; p += len)
						r.tables.get(table).add(Arrays.copyOfRange(it.data, p, p + len));
					break;
				}
				case 772: {
					byte[] row = Arrays.copyOf(it.data, r.rowLengths.get(table));
					if (it.data.length > 0)
						Arrays.fill(row, it.data.length, row.length, it.data[it.data.length - 1]);
					r.tables.get(table).add(row);
					break;
				}
				default:
				}
			}
			return r;
		}
	}

	/** One function call: the decoded input, and the output the handler sets. */
	public static final class Call
	{
		public final StandinSystem system;
		/** The logged-on user of the conversation. */
		public final String user;
		public final String name;
		/** The definition, or null for a function that is not in Definitions. */
		public final Definitions.Function function;
		/** The layout of the received values (Unicode when true). */
		public final boolean uc;
		/** The TID when the call runs inside ARFC_DEST_SHIP, else null. */
		public final String tid;
		final Request request;
		final Map<String, Values> outputs = new LinkedHashMap<String, Values>();
		final Map<String, Table> tables = new LinkedHashMap<String, Table>();
		/** Containers added to the reply right after 1280 (e.g. 336). */
		final Containers.Writer extra = new Containers.Writer(true);

		Call(StandinSystem system, String user, Request request, String tid)
		{
			this.system = system;
			this.user = user;
			this.request = request;
			this.name = request.name;
			this.function = Definitions.FUNCTIONS.get(request.name);
			this.uc = request.uc;
			this.tid = tid;
			for (Map.Entry<String, List<byte[]>> e : request.tables.entrySet()) {
				Definitions.Param p = function != null ? function.param(e.getKey()) : null;
				Table t = new Table(p != null ? p.record : null, uc);
				t.rows.addAll(e.getValue());
				tables.put(e.getKey(), t);
			}
		}

		Definitions.Param param(String param)
		{
			Definitions.Param p = function == null ? null : function.param(param);
			if (p == null)
				throw new IllegalArgumentException("no parameter " + param + " in " + name);
			return p;
		}

		/** True when the client sent a value for the import or changing parameter. */
		public boolean has(String param)
		{
			return request.values.containsKey(param);
		}

		/** The value of an import or changing parameter (initial when not sent). */
		public Values in(String param)
		{
			Definitions.Param p = param(param);
			byte[] b = request.values.get(param);
			if (b == null)
				return Values.blank(p.asRecord, uc);
			if (p.type != Definitions.STRING && p.type != Definitions.XSTRING && b.length < p.asRecord.length(uc))
				b = Arrays.copyOf(b, p.asRecord.length(uc));
			return new Values(p.asRecord, uc, b);
		}

		public String inString(String param)
		{
			return in(param).getString(param);
		}

		public int inInt(String param)
		{
			return in(param).getInt(param);
		}

		/** The export or changing value to send; created with initial values on first use. */
		public Values out(String param)
		{
			Values v = outputs.get(param);
			if (v == null)
				outputs.put(param, v = Values.blank(param(param).asRecord, true));
			return v;
		}

		public void setOut(String param, String value)
		{
			out(param).setString(param, value);
		}

		public void setOut(String param, int value)
		{
			out(param).setInt(param, value);
		}

		/** A table parameter as received (empty when not sent); changes are sent back. */
		public Table table(String param)
		{
			Table t = tables.get(param);
			if (t == null)
				tables.put(param, t = new Table(param(param).record, uc));
			return t;
		}

		/** Replaces a table parameter with a new, empty one in the reply layout. */
		public Table newTable(String param)
		{
			Table t = new Table(param(param).record, true);
			tables.put(param, t);
			return t;
		}

		/** Writes the parameter part of the reply. */
		void writeResult(Containers.Writer w)
		{
			for (Map.Entry<String, Values> e : outputs.entrySet()) {
				Definitions.Param p = function.param(e.getKey());
				if (p.direction == 'E' && request.isSuppliedInfo && !request.requested.contains(e.getKey()))
					continue;
				w.putString(513, e.getKey());
				w.put(515, e.getValue().data);
			}
			if (function != null)
				for (Definitions.Param p : function.params)
					if (p.direction == 'C' && !outputs.containsKey(p.name) && request.values.containsKey(p.name)) {
						w.putString(513, p.name);
						w.put(515, in(p.name).convert(true).data);
					}
			for (Map.Entry<String, Table> e : tables.entrySet()) {
				Table t = e.getValue().convert(true);
				int rowLength = t.record != null ? t.record.ucLength : request.rowLengths.get(e.getKey());
				w.putString(769, e.getKey());
				byte[] info = new byte[8];
				System.arraycopy(Containers.int4(rowLength), 0, info, 0, 4);
				System.arraycopy(Containers.int4(t.size()), 0, info, 4, 4);
				w.put(770, info);
				for (byte[] row : t.rows)
					w.put(771, row);
			}
		}
	}

	/** Runs a decoded call and returns the parameter part of the reply, or throws its error. */
	static Call run(StandinSystem system, String user, Request request, String tid) throws AbapError
	{
		Handler h = request.name == null ? null : HANDLERS.get(request.name);
		if (h == null)
			throw new AbapError(true, "Function module \"" + request.name + "\" not found").message("FL", "E", "046", request.name);
		Call call = new Call(system, user, request, tid);
		try {
			h.handle(call);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			throw new AbapError(true, "Error in function module " + request.name + ": " + e);
		}
		return call;
	}
}
