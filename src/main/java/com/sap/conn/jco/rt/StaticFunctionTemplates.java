package com.sap.conn.jco.rt;

/**
 * Function templates the runtime builds itself, so that bgRFC, logon data checks, password
 * changes and the repository's own metadata look-ups work without a repository. Each template is built on first use and then shared.
 * <p>
 * The layouts are the ones the runtime reads and writes: every parameter and field that a caller
 * addresses by name or index exists with a fitting type and length. Flat structures get their
 * offsets from the ABAP alignment rules (integers on 4 bytes, characters on 2 bytes in Unicode).
 */
public final class StaticFunctionTemplates {

	// parameter list flags as in DefaultListMetaData: 1 optional, 2 import, 4 export, 8 changing
	private static final int IMPORT = 2;
	private static final int IMPORT_OPTIONAL = 3;
	private static final int EXPORT = 4;
	private static final int CHANGING_OPTIONAL = 9;

	private static final Object lock = new Object();

	private static AbapFunctionTemplate bgRfcDestShip;
	private static AbapFunctionTemplate bgRfcDestConfirm;
	private static AbapFunctionTemplate bgRfcCheckUnitStateServer;
	private static AbapFunctionTemplate susrCheckLogonData;
	private static AbapFunctionTemplate susrUserChangePasswordRfc;
	private static AbapFunctionTemplate rfcMdGetFunction;
	private static AbapFunctionTemplate rfcMdGetType;
	private static AbapFunctionTemplate rfcMdGetClass;
	private static AbapFunctionTemplate rfcMdGetTimestamp;
	private static DefaultRecordMetaData rfcMdType;
	private static DefaultRecordMetaData rfcMdField;

	private StaticFunctionTemplates() {
	}

	/**
	 * Returns the template of BGRFC_DEST_SHIP, which carries a bgRFC unit: imports the queue name
	 * table OUT_IN_QUEUE_NAME_TAB, the serialized unit UNIT, the structures SSTATE and
	 * SUPPORTABILITY_INFO; exports SERVER_STATE and SHUTDOWN_INSTANCE among others; changing
	 * SHUTDOWN_ACTIVE.
	 */
	public static AbapFunctionTemplate getBGRFC_DEST_SHIPTemplate() {
		synchronized (lock) {
			if (bgRfcDestShip == null) {
				// a line of queue names only: one field without a name, read and written by index
				DefaultRecordMetaData queueName = new RecordBuilder("")
					.add("", 0, 120)
					.build();

				DefaultRecordMetaData sstate = new RecordBuilder("BGRFC_UNIT_SSTATE")
					.add("UNIT_ID", 4, 16)
					.add("UNIT_KIND", 8, 4)
					.add("DESTINATION", 0, 32)
					.add("QUEUE_NAME", 0, 120)
					.add("STATE", 8, 4)
					.add("UNIT_SIZE", 8, 4)
					.add("CALLER_CLIENT", 0, 3)
					.add("CALLER_USER", 0, 12)
					.add("CALLER_TCODE", 0, 20)
					.add("CALLER_PROGRAM", 0, 40)
					.add("SENDING_TIME", 0, 14)
					.add("SENDING_INSTANCE", 0, 40)
					.add("NO_COMMIT_CHECK", 0, 1)
					.add("INBOUND_NO_EXEC", 0, 1)
					.build();

				DefaultRecordMetaData supportabilityInfo = new RecordBuilder("BGRFC_SUPPORTABILITY_INFO")
					.add("UNIT_ID", 4, 16)
					.add("UNIT_KIND", 8, 4)
					.add("KERNEL_TRACE", 0, 1)
					.add("UNIT_HISTORY", 0, 1)
					.build();

				DefaultListMetaData imports = new DefaultListMetaData("INPUT", 4);
				imports.add("OUT_IN_QUEUE_NAME_TAB", 99, queueName, IMPORT_OPTIONAL);
				imports.add("UNIT", 30, 8, 8, IMPORT);
				imports.add("SSTATE", 17, sstate, IMPORT);
				imports.add("SUPPORTABILITY_INFO", 17, supportabilityInfo, IMPORT_OPTIONAL);
				imports.lock();

				DefaultListMetaData exports = new DefaultListMetaData("OUTPUT", 5);
				exports.add("SERVER_STATE", 8, 4, 4, EXPORT);
				exports.add("SERVER_ERROR_TEXT", 0, 220, 440, EXPORT);
				exports.add("SERVER_TIME", 0, 14, 28, EXPORT);
				exports.add("SERVER_INSTANCE", 0, 40, 80, EXPORT);
				exports.add("SHUTDOWN_INSTANCE", 29, 8, 8, EXPORT);
				exports.lock();

				DefaultListMetaData changing = new DefaultListMetaData("CHANGING", 1);
				changing.add("SHUTDOWN_ACTIVE", 0, 1, 2, CHANGING_OPTIONAL);
				changing.lock();

				bgRfcDestShip = new AbapFunctionTemplate("BGRFC_DEST_SHIP", imports, exports, changing, null, null, false);
			}
			return bgRfcDestShip;
		}
	}

	/**
	 * Returns the template of BGRFC_DEST_CONFIRM: imports UNIT_ID (RAW 16) and UNIT_KIND (INT4).
	 */
	public static AbapFunctionTemplate getBGRFC_DEST_CONFIRMTemplate() {
		synchronized (lock) {
			if (bgRfcDestConfirm == null) {
				bgRfcDestConfirm = new AbapFunctionTemplate("BGRFC_DEST_CONFIRM", unitImports(), null, null, null, null, false);
			}
			return bgRfcDestConfirm;
		}
	}

	/**
	 * Returns the template of BGRFC_CHECK_UNIT_STATE_SERVER: imports UNIT_ID (RAW 16) and
	 * UNIT_KIND (INT4), exports the unit state STATE (INT4).
	 */
	public static AbapFunctionTemplate getBGRFC_CHECK_UNIT_STATE_SERVERTemplate() {
		synchronized (lock) {
			if (bgRfcCheckUnitStateServer == null) {
				DefaultListMetaData exports = new DefaultListMetaData("OUTPUT", 1);
				exports.add("STATE", 8, 4, 4, EXPORT);
				exports.lock();
				bgRfcCheckUnitStateServer = new AbapFunctionTemplate("BGRFC_CHECK_UNIT_STATE_SERVER", unitImports(), exports, null, null, null, false);
			}
			return bgRfcCheckUnitStateServer;
		}
	}

	/**
	 * Returns the template of SUSR_CHECK_LOGON_DATA, which checks a ticket, certificate or token:
	 * import 0 is the authentication method, 4 the authentication data and 8 the logon category;
	 * export 1 is the user the data logs on, TICKET a ticket for that user.
	 */
	public static AbapFunctionTemplate getSUSR_CHECK_LOGON_DATATemplate() {
		synchronized (lock) {
			if (susrCheckLogonData == null) {
				DefaultListMetaData imports = new DefaultListMetaData("INPUT", 9);
				imports.add("AUTH_METHOD", 0, 1, 2, IMPORT);
				imports.add("CLIENT", 0, 3, 6, IMPORT_OPTIONAL);
				imports.add("USERID", 0, 12, 24, IMPORT_OPTIONAL);
				imports.add("LANGUAGE", 0, 1, 2, IMPORT_OPTIONAL);
				imports.add("AUTH_DATA", 29, 8, 8, IMPORT);
				imports.add("EXTID_TYPE", 0, 2, 4, IMPORT_OPTIONAL);
				imports.add("ALIAS", 0, 40, 80, IMPORT_OPTIONAL);
				imports.add("NO_TICKET", 0, 1, 2, IMPORT_OPTIONAL);
				imports.add("LOGON_CATEGORY", 0, 1, 2, IMPORT_OPTIONAL);
				imports.lock();

				DefaultListMetaData exports = new DefaultListMetaData("OUTPUT", 3);
				exports.add("CLIENT", 0, 3, 6, EXPORT);
				exports.add("USERID", 0, 12, 24, EXPORT);
				exports.add("TICKET", 29, 8, 8, EXPORT);
				exports.lock();

				susrCheckLogonData = new AbapFunctionTemplate("SUSR_CHECK_LOGON_DATA", imports, exports, null, null, null, false);
			}
			return susrCheckLogonData;
		}
	}

	/**
	 * Returns the template of SUSR_USER_CHANGE_PASSWORD_RFC: imports 0 user, 1 old password, 2 new
	 * password and the two switches 3 and 4; export 1 is the return message in the layout of
	 * BAPIRET2 (0 type, 1 class, 2 number, 3 text, 6 to 9 message variables).
	 */
	public static AbapFunctionTemplate getSUSR_USER_CHANGE_PASSWORD_RFCTemplate() {
		synchronized (lock) {
			if (susrUserChangePasswordRfc == null) {
				DefaultRecordMetaData bapiret2 = new RecordBuilder("BAPIRET2")
					.add("TYPE", 0, 1)
					.add("ID", 0, 20)
					.add("NUMBER", 6, 3)
					.add("MESSAGE", 0, 220)
					.add("LOG_NO", 0, 20)
					.add("LOG_MSG_NO", 6, 6)
					.add("MESSAGE_V1", 0, 50)
					.add("MESSAGE_V2", 0, 50)
					.add("MESSAGE_V3", 0, 50)
					.add("MESSAGE_V4", 0, 50)
					.add("PARAMETER", 0, 32)
					.add("ROW", 8, 4)
					.add("FIELD", 0, 30)
					.add("SYSTEM", 0, 10)
					.build();

				DefaultListMetaData imports = new DefaultListMetaData("INPUT", 5);
				imports.add("BNAME", 0, 12, 24, IMPORT);
				imports.add("PASSWORD", 0, 40, 80, IMPORT);
				imports.add("NEW_PASSWORD", 0, 40, 80, IMPORT);
				imports.add("USE_BAPI_RETURN", 10, 1, 1, IMPORT_OPTIONAL);
				imports.add("USE_NEW_EXCEPTION", 10, 1, 1, IMPORT_OPTIONAL);
				imports.lock();

				DefaultListMetaData exports = new DefaultListMetaData("OUTPUT", 2);
				exports.add("PASSWORD_STATE", 10, 1, 1, EXPORT);
				exports.add("RETURN", 17, bapiret2, EXPORT);
				exports.lock();

				susrUserChangePasswordRfc = new AbapFunctionTemplate("SUSR_USER_CHANGE_PASSWORD_RFC", imports, exports, null, null, null, false);
			}
			return susrUserChangePasswordRfc;
		}
	}

	/**
	 * Returns the template of RFC_MD_GET_FUNCTION, the repository's look-up of a function interface
	 * (parameters and layouts: see AbapRepository).
	 */
	public static AbapFunctionTemplate getRFC_MD_GET_FUNCTIONTemplate() {
		synchronized (lock) {
			if (rfcMdGetFunction == null) {
				DefaultRecordMetaData param = new RecordBuilder("RFC_MD_PARAM")
					.add("INTTYPE", 8, 4)
					.add("LENGTH", 8, 4)
					.add("UCLENGTH", 8, 4)
					.add("DECIMALS", 8, 4)
					.add("PARAMCLASS", 0, 1)
					.add("PARAMETER", 0, 30)
					.add("TYPENAME", 0, 30)
					.add("OPTIONAL", 0, 1)
					.add("DEFAULTVAL", 0, 30)
					.build();

				DefaultListMetaData imports = new DefaultListMetaData("INPUT", 2);
				imports.add("FUNCNAME", 0, 30, 60, IMPORT);
				imports.add("WITH_TYPES", 0, 1, 2, IMPORT_OPTIONAL);
				imports.lock();

				DefaultListMetaData tables = new DefaultListMetaData("TABLES", 3);
				tables.add("PARAMS", 99, param, 0);
				tables.add("TYPES", 99, mdType(), 0);
				tables.add("FIELDS", 99, mdField(), 0);
				tables.lock();

				rfcMdGetFunction = new AbapFunctionTemplate("RFC_MD_GET_FUNCTION", imports, null, null, tables, notFound(), false);
			}
			return rfcMdGetFunction;
		}
	}

	/**
	 * Returns the template of RFC_MD_GET_TYPE, the repository's look-up of a structure or table
	 * line type (parameters and layouts: see AbapRepository).
	 */
	public static AbapFunctionTemplate getRFC_MD_GET_TYPETemplate() {
		synchronized (lock) {
			if (rfcMdGetType == null) {
				DefaultListMetaData imports = new DefaultListMetaData("INPUT", 2);
				imports.add("TYPENAME", 0, 30, 60, IMPORT);
				imports.add("WITH_TYPES", 0, 1, 2, IMPORT_OPTIONAL);
				imports.lock();

				DefaultListMetaData tables = new DefaultListMetaData("TABLES", 2);
				tables.add("TYPES", 99, mdType(), 0);
				tables.add("FIELDS", 99, mdField(), 0);
				tables.lock();

				rfcMdGetType = new AbapFunctionTemplate("RFC_MD_GET_TYPE", imports, null, null, tables, notFound(), false);
			}
			return rfcMdGetType;
		}
	}

	/**
	 * Returns the template of RFC_MD_GET_CLASS, the repository's look-up of a class (parameters and
	 * layouts: see AbapRepository).
	 */
	public static AbapFunctionTemplate getRFC_MD_GET_CLASSTemplate() {
		synchronized (lock) {
			if (rfcMdGetClass == null) {
				DefaultRecordMetaData attribute = new RecordBuilder("RFC_MD_ATTRIBUTE")
					.add("INTTYPE", 8, 4)
					.add("LENGTH", 8, 4)
					.add("DECIMALS", 8, 4)
					.add("DECLCLASS", 0, 30)
					.add("ATTRIBUTE", 0, 30)
					.add("TYPENAME", 0, 30)
					.add("READONLY", 0, 1)
					.add("DEFAULTVAL", 0, 30)
					.build();

				DefaultRecordMetaData parent = new RecordBuilder("RFC_MD_PARENT")
					.add("KIND", 0, 1)
					.add("NAME", 0, 30)
					.build();

				DefaultListMetaData imports = new DefaultListMetaData("INPUT", 1);
				imports.add("CLASSNAME", 0, 30, 60, IMPORT);
				imports.lock();

				DefaultListMetaData tables = new DefaultListMetaData("TABLES", 2);
				tables.add("ATTRIBUTES", 99, attribute, 0);
				tables.add("PARENTS", 99, parent, 0);
				tables.lock();

				rfcMdGetClass = new AbapFunctionTemplate("RFC_MD_GET_CLASS", imports, null, null, tables, notFound(), false);
			}
			return rfcMdGetClass;
		}
	}

	/**
	 * Returns the template of RFC_MD_GET_TIMESTAMP, the repository's check for changed metadata
	 * (parameters and layouts: see AbapRepository).
	 */
	public static AbapFunctionTemplate getRFC_MD_GET_TIMESTAMPTemplate() {
		synchronized (lock) {
			if (rfcMdGetTimestamp == null) {
				DefaultRecordMetaData name = new RecordBuilder("RFC_MD_TIMESTAMP")
					.add("KIND", 0, 1)
					.add("NAME", 0, 30)
					.add("TIMESTAMP", 0, 14)
					.build();

				DefaultListMetaData tables = new DefaultListMetaData("TABLES", 1);
				tables.add("NAMES", 99, name, 0);
				tables.lock();

				rfcMdGetTimestamp = new AbapFunctionTemplate("RFC_MD_GET_TIMESTAMP", null, null, null, tables, null, false);
			}
			return rfcMdGetTimestamp;
		}
	}

	private static DefaultRecordMetaData mdType() {
		if (rfcMdType == null) {
			rfcMdType = new RecordBuilder("RFC_MD_TYPE")
				.add("LENGTH", 8, 4)
				.add("UCLENGTH", 8, 4)
				.add("TYPENAME", 0, 30)
				.build();
		}
		return rfcMdType;
	}

	private static DefaultRecordMetaData mdField() {
		if (rfcMdField == null) {
			rfcMdField = new RecordBuilder("RFC_MD_FIELD")
				.add("INTTYPE", 8, 4)
				.add("LENGTH", 8, 4)
				.add("OFFSET", 8, 4)
				.add("UCLENGTH", 8, 4)
				.add("UCOFFSET", 8, 4)
				.add("DECIMALS", 8, 4)
				.add("TYPENAME", 0, 30)
				.add("FIELDNAME", 0, 30)
				.add("REFTYPE", 0, 30)
				.build();
		}
		return rfcMdField;
	}

	private static AbapExceptionModel[] notFound() {
		return new AbapExceptionModel[] { new AbapExceptionModel("NOT_FOUND", null) };
	}

	private static DefaultListMetaData unitImports() {
		DefaultListMetaData imports = new DefaultListMetaData("INPUT", 2);
		imports.add("UNIT_ID", 4, 16, 16, IMPORT);
		imports.add("UNIT_KIND", 8, 4, 4, IMPORT);
		imports.lock();
		return imports;
	}

	/**
	 * Lays out a flat structure field by field. Lengths are given in characters for the
	 * character-like types (0 CHAR, 6 NUM), which take two bytes each in Unicode, and in bytes
	 * for the others (4 RAW, 8 INT4, 10 INT1). Each field is aligned to its own alignment and the
	 * record length to the largest one.
	 */
	private static final class RecordBuilder {
		private final DefaultRecordMetaData md;
		private int nucOffset = 0;
		private int ucOffset = 0;
		private int nucAlign = 1;
		private int ucAlign = 1;

		RecordBuilder(String name) {
			md = new DefaultRecordMetaData(name);
		}

		RecordBuilder add(String fieldName, int type, int length) {
			boolean charLike = type == 0 || type == 6;
			int nucLength = length;
			int ucLength = charLike ? 2 * length : length;
			int nucFieldAlign = type == 8 ? 4 : 1;
			int ucFieldAlign = type == 8 ? 4 : (charLike ? 2 : 1);
			nucOffset = align(nucOffset, nucFieldAlign);
			ucOffset = align(ucOffset, ucFieldAlign);
			md.add(fieldName, type, nucLength, nucOffset, ucLength, ucOffset);
			nucOffset += nucLength;
			ucOffset += ucLength;
			nucAlign = Math.max(nucAlign, nucFieldAlign);
			ucAlign = Math.max(ucAlign, ucFieldAlign);
			return this;
		}

		DefaultRecordMetaData build() {
			md.setRecordLength(align(nucOffset, nucAlign), align(ucOffset, ucAlign));
			md.lock();
			return md;
		}

		private static int align(int offset, int alignment) {
			return (offset + alignment - 1) / alignment * alignment;
		}
	}
}
