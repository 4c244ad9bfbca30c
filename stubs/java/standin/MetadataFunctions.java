/*
 * Stand-in written for this project: the metadata look-ups of the stand-in backend system (it stands
 * in for a backend's data dictionary service). It answers the function modules the project's
 * repository (com.sap.conn.jco.rt.AbapRepository, whose header describes them) calls, from the
 * functions and structures in Definitions.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * RFC_MD_GET_FUNCTION, RFC_MD_GET_TYPE, RFC_MD_GET_CLASS and RFC_MD_GET_TIMESTAMP. The stand-in
 * has no classes, so RFC_MD_GET_CLASS always raises NOT_FOUND; its definitions never change, so
 * RFC_MD_GET_TIMESTAMP reports the start time of the stand-in for every known name.
 */
public final class MetadataFunctions
{
	private static String startTime;

	private MetadataFunctions()
	{
	}

	/** Defines the look-up functions and their structures, and registers their handlers. */
	public static void install()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		startTime = format.format(new Date());

		int INT = Definitions.INT, CHAR = Definitions.CHAR;
		Definitions.Record param = Definitions.record("RFC_MD_PARAM", Definitions.f("INTTYPE", INT, 4),
				Definitions.f("LENGTH", INT, 4), Definitions.f("UCLENGTH", INT, 4), Definitions.f("DECIMALS", INT, 4),
				Definitions.f("PARAMCLASS", CHAR, 1), Definitions.f("PARAMETER", CHAR, 30), Definitions.f("TYPENAME", CHAR, 30),
				Definitions.f("OPTIONAL", CHAR, 1), Definitions.f("DEFAULTVAL", CHAR, 30));
		Definitions.Record type = Definitions.record("RFC_MD_TYPE", Definitions.f("LENGTH", INT, 4),
				Definitions.f("UCLENGTH", INT, 4), Definitions.f("TYPENAME", CHAR, 30));
		Definitions.Record field = Definitions.record("RFC_MD_FIELD", Definitions.f("INTTYPE", INT, 4),
				Definitions.f("LENGTH", INT, 4), Definitions.f("OFFSET", INT, 4), Definitions.f("UCLENGTH", INT, 4),
				Definitions.f("UCOFFSET", INT, 4), Definitions.f("DECIMALS", INT, 4), Definitions.f("TYPENAME", CHAR, 30),
				Definitions.f("FIELDNAME", CHAR, 30), Definitions.f("REFTYPE", CHAR, 30));
		Definitions.Record attribute = Definitions.record("RFC_MD_ATTRIBUTE", Definitions.f("INTTYPE", INT, 4),
				Definitions.f("LENGTH", INT, 4), Definitions.f("DECIMALS", INT, 4), Definitions.f("DECLCLASS", CHAR, 30),
				Definitions.f("ATTRIBUTE", CHAR, 30), Definitions.f("TYPENAME", CHAR, 30), Definitions.f("READONLY", CHAR, 1),
				Definitions.f("DEFAULTVAL", CHAR, 30));
		Definitions.Record parent = Definitions.record("RFC_MD_PARENT", Definitions.f("KIND", CHAR, 1),
				Definitions.f("NAME", CHAR, 30));
		Definitions.Record timestamp = Definitions.record("RFC_MD_TIMESTAMP", Definitions.f("KIND", CHAR, 1),
				Definitions.f("NAME", CHAR, 30), Definitions.f("TIMESTAMP", CHAR, 14));

		String[] notFound = Definitions.ex("NOT_FOUND");
		Definitions.function("RFC_MD_GET_FUNCTION", notFound, Definitions.p('I', "FUNCNAME", CHAR, 30),
				Definitions.p('i', "WITH_TYPES", CHAR, 1), Definitions.p('T', "PARAMS", param), Definitions.p('T', "TYPES", type),
				Definitions.p('T', "FIELDS", field));
		Definitions.function("RFC_MD_GET_TYPE", notFound, Definitions.p('I', "TYPENAME", CHAR, 30),
				Definitions.p('i', "WITH_TYPES", CHAR, 1), Definitions.p('T', "TYPES", type), Definitions.p('T', "FIELDS", field));
		Definitions.function("RFC_MD_GET_CLASS", notFound, Definitions.p('I', "CLASSNAME", CHAR, 30),
				Definitions.p('T', "ATTRIBUTES", attribute), Definitions.p('T', "PARENTS", parent));
		Definitions.function("RFC_MD_GET_TIMESTAMP", null, Definitions.p('T', "NAMES", timestamp));

		Backend.register("RFC_MD_GET_FUNCTION", new Backend.Handler() {
			public void handle(Backend.Call c) throws Backend.AbapError
			{
				getFunction(c);
			}
		});
		Backend.register("RFC_MD_GET_TYPE", new Backend.Handler() {
			public void handle(Backend.Call c) throws Backend.AbapError
			{
				Definitions.Record r = Definitions.STRUCTURES.get(c.inString("TYPENAME"));
				if (r == null)
					throw new Backend.AbapError(false, "NOT_FOUND");
				Map<String, Definitions.Record> types = new LinkedHashMap<String, Definitions.Record>();
				collect(r, types, "X".equals(c.inString("WITH_TYPES")));
				writeTypes(c, types);
			}
		});
		Backend.register("RFC_MD_GET_CLASS", new Backend.Handler() {
			public void handle(Backend.Call c) throws Backend.AbapError
			{
				throw new Backend.AbapError(false, "NOT_FOUND");
			}
		});
		Backend.register("RFC_MD_GET_TIMESTAMP", new Backend.Handler() {
			public void handle(Backend.Call c)
			{
				Backend.Table names = c.table("NAMES");
				for (int i = 0; i < names.size(); i++) {
					Backend.Values row = names.row(i);
					String kind = row.getString("KIND"), name = row.getString("NAME");
					boolean known = kind.equals("F") ? Definitions.FUNCTIONS.containsKey(name)
							: kind.equals("T") && Definitions.STRUCTURES.containsKey(name);
					row.setString("TIMESTAMP", known ? startTime : "");
				}
			}
		});
	}

	private static void getFunction(Backend.Call c) throws Backend.AbapError
	{
		Definitions.Function fn = Definitions.FUNCTIONS.get(c.inString("FUNCNAME"));
		if (fn == null)
			throw new Backend.AbapError(false, "NOT_FOUND");
		boolean withTypes = "X".equals(c.inString("WITH_TYPES"));
		Backend.Table params = c.newTable("PARAMS");
		Map<String, Definitions.Record> types = new LinkedHashMap<String, Definitions.Record>();
		for (Definitions.Param p : fn.params) {
			Backend.Values row = params.append();
			row.setInt("INTTYPE", p.type);
			row.setInt("LENGTH", p.nucLength());
			row.setInt("UCLENGTH", p.ucLength());
			row.setInt("DECIMALS", p.decimals);
			row.setString("PARAMCLASS", String.valueOf(p.direction));
			row.setString("PARAMETER", p.name);
			row.setString("TYPENAME", p.record != null ? p.record.name : "");
			row.setString("OPTIONAL", p.optional ? "X" : "");
			if (p.record != null && withTypes)
				collect(p.record, types, true);
		}
		for (String exception : fn.exceptions) {
			Backend.Values row = params.append();
			row.setString("PARAMCLASS", "X");
			row.setString("PARAMETER", exception);
		}
		writeTypes(c, types);
	}

	/** Adds a structure and, when nested is set, the structures its fields refer to. */
	private static void collect(Definitions.Record r, Map<String, Definitions.Record> types, boolean nested)
	{
		if (types.containsKey(r.name))
			return;
		types.put(r.name, r);
		if (nested)
			for (Definitions.Field f : r.fields)
				if (f.record != null)
					collect(f.record, types, true);
	}

	/** Fills TYPES and FIELDS with the structures' lengths and fields in both layouts. */
	private static void writeTypes(Backend.Call c, Map<String, Definitions.Record> types)
	{
		Backend.Table typeRows = c.newTable("TYPES");
		Backend.Table fieldRows = c.newTable("FIELDS");
		for (Definitions.Record r : types.values()) {
			Backend.Values t = typeRows.append();
			t.setInt("LENGTH", r.nucLength);
			t.setInt("UCLENGTH", r.ucLength);
			t.setString("TYPENAME", r.name);
			for (Definitions.Field f : r.fields) {
				Backend.Values row = fieldRows.append();
				row.setInt("INTTYPE", f.type);
				row.setInt("LENGTH", f.nucLength());
				row.setInt("OFFSET", f.nucOffset);
				row.setInt("UCLENGTH", f.ucLength());
				row.setInt("UCOFFSET", f.ucOffset);
				row.setInt("DECIMALS", f.decimals);
				row.setString("TYPENAME", r.name);
				row.setString("FIELDNAME", f.name);
				row.setString("REFTYPE", f.record != null ? f.record.name : "");
			}
		}
	}
}
