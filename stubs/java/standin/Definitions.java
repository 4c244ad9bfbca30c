/*
 * Stand-in written for this project: the one place where the stand-in backend system defines the
 * function modules and structures it serves (it stands in for a backend's data dictionary). The
 * metadata functions (MetadataFunctions.java) read these definitions.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Functions and structures of the stand-in backend: names, directions, ABAP types (the project's
 * type codes), lengths, and the non-Unicode and Unicode layouts computed from them.
 */
public final class Definitions
{
	/**
	 * Only these type codes exist in this stub; the library's decimal floating-point types, among
	 * others, have no code here, so no field or parameter of those types can be defined.
	 */
	public static final int CHAR = 0, DATE = 1, BCD = 2, TIME = 3, BYTE = 4, NUM = 6, FLOAT = 7, INT = 8, INT2 = 9,
			INT1 = 10, STRUCTURE = 17, STRING = 29, XSTRING = 30, TABLE = 99;

	/** Structures by name, in definition order. */
	public static final Map<String, Record> STRUCTURES = new LinkedHashMap<String, Record>();
	/** Functions by name, in definition order. */
	public static final Map<String, Function> FUNCTIONS = new LinkedHashMap<String, Function>();

	private Definitions()
	{
	}

	/** True for the types whose length counts characters (two bytes each in Unicode). */
	public static boolean isCharLike(int type)
	{
		return type == CHAR || type == DATE || type == TIME || type == NUM;
	}

	static int align(int type, boolean uc)
	{
		switch (type) {
		case INT:
			return 4;
		case INT2:
			return 2;
		case FLOAT:
		case STRING:
		case XSTRING:
			return 8;
		default:
			return uc && isCharLike(type) ? 2 : 1;
		}
	}

	static int alignUp(int offset, int alignment)
	{
		return (offset + alignment - 1) / alignment * alignment;
	}

	/** A field of a structure, or the single field that describes an elementary parameter. */
	public static final class Field
	{
		public final String name;
		public final int type;
		/** Length in characters for the character-like types, else in bytes (non-Unicode). */
		public final int length;
		public final int decimals;
		/** The line type of a structure or table field, else null. */
		public final Record record;
		public int nucOffset, ucOffset;

		Field(String name, int type, int length, int decimals, Record record)
		{
			this.name = name;
			this.type = type;
			this.length = record != null ? record.nucLength : length;
			this.decimals = decimals;
			this.record = record;
		}

		public int nucLength()
		{
			return record != null ? record.nucLength : length;
		}

		public int ucLength()
		{
			return record != null ? record.ucLength : isCharLike(type) ? 2 * length : length;
		}

		public int offset(boolean uc)
		{
			return uc ? ucOffset : nucOffset;
		}

		public int length(boolean uc)
		{
			return uc ? ucLength() : nucLength();
		}
	}

	/** A flat structure (also the line type of a table). */
	public static final class Record
	{
		public final String name;
		public final List<Field> fields;
		public final int nucLength, ucLength;

		Record(String name, Field... fieldList)
		{
			this.name = name;
			List<Field> list = new ArrayList<Field>();
			int nuc = 0, uc = 0, nucMax = 1, ucMax = 1;
			for (Field f : fieldList) {
				int na = f.record != null ? 8 : align(f.type, false), ua = f.record != null ? 8 : align(f.type, true);
				f.nucOffset = nuc = alignUp(nuc, na);
				f.ucOffset = uc = alignUp(uc, ua);
				nuc += f.nucLength();
				uc += f.ucLength();
				nucMax = Math.max(nucMax, na);
				ucMax = Math.max(ucMax, ua);
				list.add(f);
			}
			this.fields = Collections.unmodifiableList(list);
			this.nucLength = alignUp(nuc, nucMax);
			this.ucLength = alignUp(uc, ucMax);
		}

		public Field field(String fieldName)
		{
			for (Field f : fields)
				if (f.name.equals(fieldName))
					return f;
			throw new IllegalArgumentException("no field " + fieldName + " in " + name);
		}

		public int length(boolean uc)
		{
			return uc ? ucLength : nucLength;
		}
	}

	/** A parameter: direction 'I' import, 'E' export, 'C' changing, 'T' table. */
	public static final class Param
	{
		public final String name;
		public final char direction;
		public final int type;
		public final int length;
		public final int decimals;
		/** The structure or table line type, else null. */
		public final Record record;
		public final boolean optional;
		/** The value as one record: the structure itself, or a record with this parameter as its only field. */
		public final Record asRecord;

		Param(String name, char direction, int type, int length, int decimals, Record record, boolean optional)
		{
			this.name = name;
			this.direction = direction;
			this.type = type;
			this.length = length;
			this.decimals = decimals;
			this.record = record;
			this.optional = optional;
			this.asRecord = record != null ? record : new Record(name, new Field(name, type, length, decimals, null));
		}

		public int nucLength()
		{
			return asRecord.fields.size() == 1 && record == null ? asRecord.fields.get(0).nucLength() : asRecord.nucLength;
		}

		public int ucLength()
		{
			return asRecord.fields.size() == 1 && record == null ? asRecord.fields.get(0).ucLength() : asRecord.ucLength;
		}
	}

	/** A function module: parameters and the names of its ABAP exceptions. */
	public static final class Function
	{
		public final String name;
		public final List<Param> params;
		public final List<String> exceptions;

		Function(String name, List<Param> params, List<String> exceptions)
		{
			this.name = name;
			this.params = Collections.unmodifiableList(params);
			this.exceptions = Collections.unmodifiableList(exceptions);
		}

		public Param param(String paramName)
		{
			for (Param p : params)
				if (p.name.equals(paramName))
					return p;
			return null;
		}
	}

	static Field f(String name, int type, int length)
	{
		return new Field(name, type, length, 0, null);
	}

	static Field f(String name, int type, int length, int decimals)
	{
		return new Field(name, type, length, decimals, null);
	}

	static Record record(String name, Field... fields)
	{
		Record r = new Record(name, fields);
		STRUCTURES.put(name, r);
		return r;
	}

	/** Parameter spec: direction, name, type, length; optional when the direction is lower case. */
	static Param p(char dir, String name, int type, int length)
	{
		return new Param(name, Character.toUpperCase(dir), type, length, 0, null, Character.isLowerCase(dir));
	}

	/** Structure or table parameter spec. */
	static Param p(char dir, String name, Record rec)
	{
		char d = Character.toUpperCase(dir);
		return new Param(name, d, d == 'T' ? TABLE : STRUCTURE, rec.nucLength,
				0, rec, Character.isLowerCase(dir));
	}

	/** Table-typed import or export (a table parameter outside the table list). */
	static Param pt(char dir, String name, Record rec)
	{
		return new Param(name, Character.toUpperCase(dir), TABLE, rec.nucLength, 0, rec, Character.isLowerCase(dir));
	}

	static void function(String name, String[] exceptions, Param... params)
	{
		List<Param> list = new ArrayList<Param>();
		Collections.addAll(list, params);
		List<String> ex = new ArrayList<String>();
		if (exceptions != null)
			Collections.addAll(ex, exceptions);
		FUNCTIONS.put(name, new Function(name, list, ex));
	}

	static String[] ex(String... names)
	{
		return names;
	}

	static {
		Record rfcsi = record("RFCSI", f("RFCPROTO", CHAR, 3), f("RFCCHARTYP", CHAR, 4), f("RFCINTTYP", CHAR, 3),
				f("RFCFLOTYP", CHAR, 3), f("RFCDEST", CHAR, 32), f("RFCHOST", CHAR, 8), f("RFCSYSID", CHAR, 8),
				f("RFCDATABS", CHAR, 8), f("RFCDBHOST", CHAR, 32), f("RFCDBSYS", CHAR, 10), f("RFCSAPRL", CHAR, 4),
				f("RFCMACH", CHAR, 5), f("RFCOPSYS", CHAR, 10), f("RFCTZONE", CHAR, 6), f("RFCDAYST", CHAR, 1),
				f("RFCIPADDR", CHAR, 15), f("RFCKERNRL", CHAR, 4), f("RFCHOST2", CHAR, 32), f("RFCSI_RESV", CHAR, 12),
				f("RFCIPV6ADDR", CHAR, 45));
		Record arfcsstate = record("ARFCSSTATE", f("ARFCIPID", CHAR, 8), f("ARFCPID", CHAR, 4), f("ARFCTIME", CHAR, 8),
				f("ARFCTIDCNT", CHAR, 4), f("ARFCDEST", CHAR, 32), f("ARFCLUWCNT", NUM, 8), f("ARFCSTATE", CHAR, 8),
				f("ARFCFNAM", CHAR, 30), f("ARFCRETURN", CHAR, 1), f("ARFCUZEIT", TIME, 6), f("ARFCDATUM", DATE, 8),
				f("ARFCUSER", CHAR, 12), f("ARFCRETRYS", NUM, 4), f("ARFCTCODE", CHAR, 20), f("ARFCRHOST", CHAR, 8),
				f("ARFCMSG", CHAR, 50), f("ARFCRESERV", CHAR, 255), f("HASH", BYTE, 40));
		Record arfcsdata = record("ARFCSDATA", f("ARFCIPID", CHAR, 8), f("ARFCPID", CHAR, 4), f("ARFCTIME", CHAR, 8),
				f("ARFCTIDCNT", CHAR, 4), f("ARFCDEST", CHAR, 32), f("ARFCLUWCNT", NUM, 8), f("ARFCBLCNT", BYTE, 4),
				f("ARFCDATA01", BYTE, 255), f("ARFCDATA02", BYTE, 255), f("ARFCDATA03", BYTE, 255),
				f("ARFCDATA04", BYTE, 255), f("ARFCDATA05", BYTE, 255), f("ARFCDATA06", BYTE, 255),
				f("ARFCDATA07", BYTE, 255));
		Record queueName = record("BGRFC_QUEUE_NAME", f("QUEUE_NAME", CHAR, 120));
		Record sstate = record("BGRFC_UNIT_SSTATE", f("UNIT_ID", BYTE, 16), f("UNIT_KIND", INT, 4),
				f("DESTINATION", CHAR, 32), f("QUEUE_NAME", CHAR, 120), f("STATE", INT, 4), f("UNIT_SIZE", INT, 4),
				f("CALLER_CLIENT", CHAR, 3), f("CALLER_USER", CHAR, 12), f("CALLER_TCODE", CHAR, 20),
				f("CALLER_PROGRAM", CHAR, 40), f("SENDING_TIME", CHAR, 14), f("SENDING_INSTANCE", CHAR, 40),
				f("NO_COMMIT_CHECK", CHAR, 1), f("INBOUND_NO_EXEC", CHAR, 1));
		Record supportability = record("BGRFC_SUPPORTABILITY_INFO", f("UNIT_ID", BYTE, 16), f("UNIT_KIND", INT, 4),
				f("KERNEL_TRACE", CHAR, 1), f("UNIT_HISTORY", CHAR, 1));
		Record bapiret2 = record("BAPIRET2", f("TYPE", CHAR, 1), f("ID", CHAR, 20), f("NUMBER", NUM, 3),
				f("MESSAGE", CHAR, 220), f("LOG_NO", CHAR, 20), f("LOG_MSG_NO", NUM, 6), f("MESSAGE_V1", CHAR, 50),
				f("MESSAGE_V2", CHAR, 50), f("MESSAGE_V3", CHAR, 50), f("MESSAGE_V4", CHAR, 50),
				f("PARAMETER", CHAR, 32), f("ROW", INT, 4), f("FIELD", CHAR, 30), f("SYSTEM", CHAR, 10));
		Record rfctest = record("RFCTEST", f("RFCFLOAT", FLOAT, 8), f("RFCCHAR1", CHAR, 1), f("RFCINT2", INT2, 2),
				f("RFCINT1", INT1, 1), f("RFCCHAR4", CHAR, 4), f("RFCINT4", INT, 4), f("RFCHEX3", BYTE, 3),
				f("RFCCHAR2", CHAR, 2), f("RFCTIME", TIME, 6), f("RFCDATE", DATE, 8), f("RFCDATA1", CHAR, 50),
				f("RFCDATA2", CHAR, 50));
		Record tab0332 = record("TAB0332", f("LINE", CHAR, 332));
		Record tab1000 = record("TAB1000", f("LINE", CHAR, 1000));
		Record tcpic = record("TCPIC", f("LINE", CHAR, 72));

		// Only the functions put into FUNCTIONS below exist in this stub's dictionary, and only
		// the structures made by record() above are in STRUCTURES; a backend's dictionary holds
		// many more, so any other name has no entry here.
		function("RFCPING", null);
		function("RFC_PING", null);
		function("RFC_SYSTEM_INFO", null, p('E', "RFCSI_EXPORT", rfcsi), p('E', "CURRENT_RESOURCES", INT, 4),
				p('E', "MAXIMAL_RESOURCES", INT, 4), p('E', "RECOMMENDED_DELAY", INT, 4));
		function("SYSTEM_RESET_RFC_SERVER", null);
		function("API_CREATE_TID", null, p('E', "TID", CHAR, 24));
		function("API_CLEAR_TID", null, p('I', "TID", CHAR, 24));
		function("ARFC_DEST_SHIP", null, p('T', "STATE", arfcsstate), p('T', "DATA", arfcsdata));
		function("BGRFC_DEST_SHIP", null, pt('i', "OUT_IN_QUEUE_NAME_TAB", queueName), p('I', "UNIT", XSTRING, 8),
				p('I', "SSTATE", sstate), p('i', "SUPPORTABILITY_INFO", supportability), p('E', "SERVER_STATE", INT, 4),
				p('E', "SERVER_ERROR_TEXT", CHAR, 220), p('E', "SERVER_TIME", CHAR, 14),
				p('E', "SERVER_INSTANCE", CHAR, 40), p('E', "SHUTDOWN_INSTANCE", STRING, 8),
				p('c', "SHUTDOWN_ACTIVE", CHAR, 1));
		function("BGRFC_DEST_CONFIRM", null, p('I', "UNIT_ID", BYTE, 16), p('I', "UNIT_KIND", INT, 4));
		function("BGRFC_CHECK_UNIT_STATE_SERVER", null, p('I', "UNIT_ID", BYTE, 16), p('I', "UNIT_KIND", INT, 4),
				p('E', "STATE", INT, 4));
		function("SUSR_CHECK_LOGON_DATA", ex("INVALID_LOGON_DATA"), p('I', "AUTH_METHOD", CHAR, 1),
				p('i', "CLIENT", CHAR, 3), p('i', "USERID", CHAR, 12), p('i', "LANGUAGE", CHAR, 1),
				p('I', "AUTH_DATA", STRING, 8), p('i', "EXTID_TYPE", CHAR, 2), p('i', "ALIAS", CHAR, 40),
				p('i', "NO_TICKET", CHAR, 1), p('i', "LOGON_CATEGORY", CHAR, 1), p('E', "CLIENT", CHAR, 3),
				p('E', "USERID", CHAR, 12), p('E', "TICKET", STRING, 8));
		function("SUSR_USER_CHANGE_PASSWORD_RFC", ex("CHANGE_NOT_ALLOWED", "PASSWORD_NOT_ALLOWED", "INTERNAL_ERROR"),
				p('I', "BNAME", CHAR, 12), p('I', "PASSWORD", CHAR, 40), p('I', "NEW_PASSWORD", CHAR, 40),
				p('i', "USE_BAPI_RETURN", INT1, 1), p('i', "USE_NEW_EXCEPTION", INT1, 1),
				p('E', "PASSWORD_STATE", INT1, 1), p('E', "RETURN", bapiret2));
		function("STFC_CONNECTION", null, p('I', "REQUTEXT", CHAR, 255), p('E', "ECHOTEXT", CHAR, 255),
				p('E', "RESPTEXT", CHAR, 255));
		function("STFC_STRUCTURE", null, p('I', "IMPORTSTRUCT", rfctest), p('E', "ECHOSTRUCT", rfctest),
				p('E', "RESPTEXT", CHAR, 255), p('T', "RFCTABLE", rfctest));
		function("STFC_PERFORMANCE", null, p('I', "CHECKTAB", CHAR, 1), p('I', "LGIT0332", INT, 4),
				p('I', "LGIT1000", INT, 4), p('I', "LGET0332", INT, 4), p('I', "LGET1000", INT, 4),
				p('E', "EXITCODE", CHAR, 1), p('E', "TEXT0332", CHAR, 72), p('E', "TEXT1000", CHAR, 72),
				p('t', "ITAB0332", tab0332), p('t', "ITAB1000", tab1000), p('t', "ETAB0332", tab0332),
				p('t', "ETAB1000", tab1000));
		function("STFC_WRITE_TO_TCPIC", null, p('T', "TCPICDAT", tcpic));
		function("RFC_RAISE_ERROR", ex("RAISE_EXCEPTION"), p('i', "METHOD", INT, 4), p('i', "MESSAGETYPE", CHAR, 1),
				p('i', "PARAMETER", CHAR, 255), p('E', "STATUS", CHAR, 255));
	}
}
