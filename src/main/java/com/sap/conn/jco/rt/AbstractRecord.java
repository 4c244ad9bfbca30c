/*
 * Holds the shared state and helpers for records whose layout comes from locked metadata.
 * Fixed-length field characters live in one char buffer per row: data for non-table records,
 * tableDataRows for tables. Nested records, strings and byte arrays live in the flat odata array,
 * and flags keeps one byte per field. The constructor validates and wraps the metadata, fixes the
 * row count by record type, and then sizes the buffers. Equality, hashing and cloning all walk
 * that layout: rowLength chars per row, then numRows * metaData.numOdata object slots.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.json.JSonParser;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.jco.util.NumberConverter;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.jco.util.TimeZoneUtil;
import com.sap.conn.jco.util.UtcTypes;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable{

	static final long serialVersionUID = 310720220919L;

	/**
	 * Record kinds are distinct bit values; recType holds one of them, and the code here compares
	 * it with == against TABLE to choose per-row storage.
	 */
	protected static final byte PARAMETER = 1; // Parameter
	protected static final byte STRUCTURE = 2; // Structure
	protected static final byte TABLE = 4;     // table

	protected static final byte REQUEST = 16;  // request (import)
	protected static final byte RESPONSE = 32; // response (export)

	protected static final byte ABAPOBJECT = 64; // Abap Object

	/**
	 * Only a default; the constructor always overwrites it with the value passed in.
	 */
	protected byte recType = PARAMETER;

	//-----------------
	public static final int UNINITIALIZED_PARAMETER = 1;

	/**
	 * Never null after construction, because the constructor rejects null and wraps any foreign
	 * metadata in an AbstractMetaData subclass.
	 */
	protected AbstractMetaData metaData = null;
	/**
	 * Single-row buffer used when recType is not TABLE; equals and hashCode read its first
	 * rowLength chars.
	 */
	protected char[] data = JCoRuntime.EMPTY_CHAR_ARRAY;
	/**
	 * One char array per row for TABLE records; equals, hashCode and copyContent index it from 0
	 * up to numRows - 1.
	 */
	protected char[][] tableDataRows = null;
	/**
	 * Flat object storage; equals and hashCode inspect the first numRows * metaData.numOdata
	 * entries.
	 */
	protected Object[] odata = JCoRuntime.EMPTY_OBJ_ARRAY;

	/**
	 * One byte per field; bit UNINITIALIZED_PARAMETER set means the field has not been set, and
	 * setInitialized clears it.
	 */
	protected byte[] flags = JCoRuntime.EMPTY_BYTE_ARRAY;


	/**
	 * Number of chars each row occupies; when it is 0, the char buffers are ignored by equals,
	 * hashCode and copyContent.
	 */
	protected int rowLength = 0;
	protected int numRows = 0;
	protected int row = 0;

	//-----------------

	//prepared character sequences for further Json payload creation
	protected static final char[] HEXDIGIT = {
		'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
	};

	/**
	 * Closes a JSON member name: the quote ending the name, followed by the colon.
	 */
	protected static final char[] JSON_END_NAME = {'\"', ':'};

	// per-thread date and time formats, strict and in the preserved time zone
	protected static final ThreadLocal<SimpleDateFormat> daterfc = new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			// SimpleDateFormat is not thread-safe, so each thread gets its own instance;
			// non-lenient parsing rejects out-of-range values such as month 13 instead of rolling
			// them over.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			sdf.setLenient(false);
			return sdf;
		}
	};

	protected static final ThreadLocal<SimpleDateFormat> dateiso = new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			sdf.setLenient(false);
			return sdf;
		}
	};

	protected static final ThreadLocal<SimpleDateFormat> timerfc = new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			sdf.setLenient(false);
			return sdf;
		}
	};

	protected static final ThreadLocal<SimpleDateFormat> timeiso = new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			sdf.setLenient(false);
			return sdf;
		}
	};

	protected static final ThreadLocal<SimpleDateFormat> ddtimerfc = new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			// The '|' is a literal separator, so a value looks like 05|123000: day of month, then
			// time.
			SimpleDateFormat sdf = new SimpleDateFormat("dd|HHmmss", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			sdf.setLenient(false);
			return sdf;
		}
	};

	protected static final ThreadLocal<SimpleDateFormat> ddtimeiso = new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue(){
			SimpleDateFormat sdf = new SimpleDateFormat("dd|HH:mm:ss", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			sdf.setLenient(false);
			return sdf;
		}
	};

	// true if the strict time pattern accepts "000000"
	protected static final boolean useSimpleTimePatterns;

	static {
		boolean successful;
		try{
			// Runs once at class load and creates the loading thread's timerfc instance; any
			// exception, not only a ParseException, counts as rejection.
			timerfc.get().parse("000000");
			successful = true;
		} catch (Exception ex){
			successful = false;
		}
		useSimpleTimePatterns = successful;
	}

	// derivatives from this class in this package
	AbstractRecord(int recType, JCoMetaData metaData){
		if (metaData == null)
			throw new IllegalArgumentException("The metadata object passed to JCoRecord is null");

		// Only locked metadata is accepted, so the layout the buffers are sized for cannot change
		// afterwards.
		if (!metaData.isLocked())
			throw new IllegalArgumentException("The passed metadata object is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");

		if (metaData instanceof AbstractMetaData)
			this.metaData = (AbstractMetaData) metaData;
		else{
			// The instanceof checks run in this order, so metadata implementing several of these
			// interfaces is wrapped as record metadata first.
			if (metaData instanceof JCoRecordMetaData)
				this.metaData = new DefaultRecordMetaData((JCoRecordMetaData)metaData);
			else if (metaData instanceof JCoListMetaData)
				this.metaData = new DefaultListMetaData((JCoListMetaData)metaData);
			else if (metaData instanceof JCoClassMetaData)
				this.metaData = new DefaultClassMetaData((JCoClassMetaData)metaData);
			else
				throw new IllegalArgumentException(
						new StringBuilder(150).append("The metadata object is neither an instance of JCoRecordMetaData nor of JCoListMetaData. ")
						.append(metaData.getClass().getName()).append(" is passed into the JCoRecord.").toString());
		}

		this.recType = (byte)recType;
		// Tables start empty; every other kind always has exactly one row.
		this.numRows = (this.recType == TABLE) ? 0 : 1;
		// Runs last, after metaData, recType and numRows are assigned, so it sees their final
		// values.
		ensureBufferCapacity();
	}

	@Override
	public AbstractRecord clone(){
		try{
			// Object.clone copies the fields shallowly, so both records would share arrays;
			// copyContent then replaces them with copies taken from this record.
			AbstractRecord obj = (AbstractRecord)super.clone();
			obj.copyContent(this);
			return obj;
		} catch (CloneNotSupportedException cnse){
			// The class implements Cloneable, so Object.clone does not throw here.
			return null;
		}
	}

	/**
	 * Standard equals method.
	 * @param obj the reference object with which to compare.
	 * @return <code>true</code> if objects are equal. <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object obj){
		if (obj == null)
			return false;

		if (!(obj instanceof AbstractRecord))
			return false;

		AbstractRecord rec = (AbstractRecord)obj;

		// Metadata, row count and kind are compared first, so the loops below can index both
		// records with the same bounds.
		if( ! metaData.equals(rec.metaData) )    return false;
		if( numRows != rec.numRows)              return false;
		if( recType != rec.recType)              return false;
		if( metaData.numOdata != rec.metaData.numOdata) return false;

		if (rowLength > 0){
			for(int rowId = 0; rowId < numRows; rowId++) {

				char[] d1, d2;
				// Non-table records have numRows 1, so this loop makes one pass over data.
				if(recType == TABLE) {
					d1 = tableDataRows[rowId];
					d2 = rec.tableDataRows[rowId];
				}
				else {
					d1 = data;
					d2 = rec.data;
				}
				for (int i=0; i<rowLength; i++)
					if (d1[i] != d2[i])  return false;
			}
		}

		// Slots are compared pairwise: two nulls match, nested records and strings use equals
		// (recursing into nested records), and byte arrays are compared by content.
		int size = numRows * metaData.numOdata;
		for (int i=0; i<size; i++){
			if (odata[i] == null && rec.odata[i] == null)
				continue;

			if ((odata[i] == null && rec.odata[i] != null) || (odata[i] != null && rec.odata[i] == null))
				return false;

			if (odata[i] instanceof AbstractRecord || odata[i] instanceof String){
				if( ! odata[i].equals(rec.odata[i]) )
					return false;
			}
			else if (odata[i] instanceof byte[]){
				if( ! Arrays.equals( (byte[])odata[i], (byte[])rec.odata[i]) )
					return false;
			}
			else if (odata[i] != null){
				// Any other non-null type is only traced and does not make the records unequal.
				Trace.fireTraceCritical(
						new StringBuilder(150).append("[JCoAPI] AbstractRecord.equals() encountered an unknown object type inside JCoRecord: ")
						.append(odata[i].getClass().getName()).toString());
			}

		}
		return true;
	}

	// create hashcode considering the metadata and the record data
	@Override
	public int hashCode(){
		// Starts from the metadata hash and folds in every row char, then every non-null odata
		// hash, each step as 31 * h + x; for example, a hash h followed by the char 'A' (65) gives
		// 31 * h + 65.
		int hashcode = getMetaData().hashCode();
		if (rowLength > 0){
			for (int rowId = 0; rowId < numRows; rowId++){
				char[] rowData = (recType == TABLE) ? tableDataRows[rowId] : data;
				for (int i = 0; i < rowLength; i++)
					hashcode = 31 * hashcode + (int)rowData[i];
			}
		}

		int size = numRows * metaData.numOdata;
		for (int i = 0; i < size; i++)
			if (odata[i] != null)
				hashcode = 31 * hashcode + odata[i].hashCode();

		return hashcode;
	}

	protected int getObjectId(){
		// Identity-based and independent of contents, unlike hashCode.
		return System.identityHashCode(this);
	}

	protected void copyContent(AbstractRecord src){
		recType = src.recType;
		rowLength = src.rowLength;
		numRows = src.numRows;
		row = src.row;

		// Table rows are copied one by one up to numRows, and the outer array keeps the source's
		// length; for non-table records, data is copied instead.
		if (rowLength > 0) {
			if (src.tableDataRows != null) {
				tableDataRows = new char[src.tableDataRows.length][];
				for (int i = 0; i < src.numRows; i++)
					tableDataRows[i] = src.tableDataRows[i].clone();
			}
			else if (src.data != null)
				data = src.data.clone();
		}

		// An empty source flags array leaves this record's own array in place.
		if (src.flags != null && src.flags.length > 0)
			flags = (byte[])src.flags.clone();

		if (src.odata != null && src.odata.length > 0){
			odata = new Object[src.odata.length];
			for (int i = 0; i < odata.length; i++){
				Object obj = src.odata[i];
				if (obj != null){
					// Nested records are cloned recursively and byte arrays copied; strings and
					// other objects are shared by reference.
					if (obj instanceof AbstractRecord)
						obj = ((AbstractRecord)obj).clone();
					else if (obj instanceof byte[])
						obj = ((byte[])obj).clone();
				}
				odata[i] = obj;
			}
		}
	}

	protected ConversionException createConversionException(int index, String to_type){
		return createConversionException(null, index, to_type);
	}

	protected ConversionException createConversionException(Throwable causedBy, int index, String to_type){
		// The message names the field's type string, the field name and the record name; here the
		// field is the source and to_type the target.
		return new ConversionException(
					new StringBuilder(150).append("Cannot convert from type ")
					.append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" of field ")
					.append(metaData.name[index]).append(" in record ")
					.append(metaData.recName).append(" to type ")
					.append(to_type).toString(), causedBy);
	}

	protected ConversionException createConversionException(Throwable causedBy, int index, String value, String to_type){
		return new ConversionException(
					new StringBuilder(200).append("Cannot convert value '")
					.append(value).append("' from type ")
					.append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" field ")
					.append(metaData.name[index]).append(" in record ")
					.append(metaData.recName).append(" to type ")
					.append(to_type).toString(), causedBy);
	}

	/**
	 * Passing no cause; a null value selects the shorter message without the quoted value.
	 */
	protected ConversionException createConversionException(int index, String from_type, String value){
		return createConversionException(index, from_type, value, null);
	}

	protected ConversionException createConversionException(int index, String from_type, String value, Throwable causedBy){
		// In this overload the field's type is the target and from_type the caller's source, the
		// reverse of the overload above.
		if (value != null)
			return new ConversionException(
					new StringBuilder(200).append("Cannot convert value '")
					.append(value).append("' from type ")
					.append(from_type).append(" to type ")
					.append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" field ")
					.append(metaData.name[index]).append(" in record ")
					.append(metaData.recName).toString(), causedBy);
		else
			return new ConversionException(
					new StringBuilder(165).append("Cannot convert a value from type ")
					.append(from_type).append(" to type ")
					.append(AbstractMetaData.getJCOTypeString(metaData.type[index])).append(" field ")
					.append(metaData.name[index]).append(" in record ")
					.append(metaData.recName).toString(), causedBy);
	}

	// Checks if this Structure or Table or its sub elements are set.
	// The initialized parameter will not be handled.
	public final boolean checkIfInitialized(){
		AbstractRecord rec;
		DefaultTable table;
		boolean isInitialized = false;
		// The first pass marks a structure field initialized when its nested record reports
		// content, and a table field when the table is modified; nested structures recurse.
		for(int i = 0; i < metaData.numFields; i++) {
			switch (metaData.type[i]) {
				case 17: // structure
					rec = (AbstractRecord)odata[metaData.oindex[i]];
					if (rec.checkIfInitialized()) {
						setInitialized(i);
						isInitialized = true;
					}
					break;

				case 99: // table
					table = (DefaultTable)odata[metaData.oindex[i]];
					if (table.modified) {
						setInitialized(i);
						isInitialized = true;
					}
					break;

				default:
					break;
			}
		}
		// The second pass stops at the first field whose flag bit is clear, and it is skipped
		// entirely if the first pass already found content.
		for(int i = 0; i < metaData.numFields && !isInitialized; i++)
			isInitialized = ((flags[i] & UNINITIALIZED_PARAMETER) == 0);

		return isInitialized;
	}


	public void setInitialized(int index){
		// Clears only the lowest bit and leaves the other flag bits unchanged; for example, 0x03
		// becomes 0x02.
		flags[index] &= ~UNINITIALIZED_PARAMETER;
	}

	public void setEdited(int index){
		// Same effect as setInitialized.
		setInitialized(index);
	}

	protected static String createDefaultValue(String metaDataDefault){

		if (metaDataDefault == null)
			return null;
		int len = metaDataDefault.length();
		if (len == 0)
			return null;

		String defval;
		char ch = metaDataDefault.charAt(0);
		if (len == 1) {
			// a single character is only accepted as a digit
			defval =  (ch > '9' || ch < '0') ? null : metaDataDefault;
		}
		else if (ch == '\'') {
			// "'ABC'" yields ABC without quotes, while "''" or a string missing the closing quote
			// yields null.
			if (metaDataDefault.charAt(len - 1) == '\'')
				defval = len > 2 ? metaDataDefault.substring(1, len - 1) : null;
			else
				defval = null;
		}
		else if (ch <= '9' && (ch >= '0' || ch == '-' || ch == '+')) {
			// numeric value; an unsigned one must consist of digits only
			defval = metaDataDefault;
			// Unsigned values must be all digits, so "123" is kept and "12A" yields null; values
			// starting with a sign, such as "-1.5", are returned unchecked.
			if (ch >= '0') {
				for (int i = len - 1; i > 0; i--) {
					ch = defval.charAt(i);
					if (ch > '9' || ch < '0') {
						defval = null;
						return defval;
					}
				}
			}
		}
		else if (len < 7)
			defval = null;
		else {
			// Anything shorter than 7 chars already returned null above; names are matched in
			// upper case using English rules.
			defval = metaDataDefault.toUpperCase(Locale.ENGLISH);
			// system variables are given as "SY-<var>" or "SYST-<var>"
			if (defval.charAt(0) == 'S' && defval.charAt(1) == 'Y' && ((ch = defval.charAt(2)) == '-' || defval.startsWith("SYST-"))) {
				// Here ch holds the third char: a '-' means the prefix "SY-" is dropped, otherwise
				// "SYST-". For example, "sy-datum" becomes DATUM.
				defval = defval.substring(ch == '-' ? 3 : 5);

				// Date and time values are formatted for the current moment through the per-thread
				// formats, in the preserved time zone.
				if (defval.equals("DATUM")) // system date, format is yyyyMMdd
						defval = daterfc.get().format(new Date());
				else if (defval.equals("UZEIT")) // system time, format is HHmmss
						defval = timerfc.get().format(new Date());
				else if (defval.equals("DATLO")) // actually same as DATUM but intended to represent the local system date
						defval = daterfc.get().format(new Date());
				else if (defval.equals("TIMLO")) // actually same as UZEIT but intended to represent the local system time
						defval = timerfc.get().format(new Date());
				else if (defval.equals("LANGU")) {// the logon language
					// Read from the current thread's server worker when there is one; a failure,
					// or an empty or null result, falls back to the default locale's language.
					defval = null;
					AbstractServerWorker serverWorker = AbstractServerWorker.getThreadLocalServerWorker();	
					if (serverWorker != null) {
						try {
							defval = serverWorker.getAttributes().getLanguage();
						} catch (JCoException e) {
							// Do nothing
						}
					}
					if (defval == null || defval.length() == 0)
						defval = Language.getSAPLanguage(Locale.getDefault());
				}
				else if (defval.equals("MANDT")) // the client
						defval = null;
				else if (defval.equals("UNAME")) // the logon user name
					{
						// Stays null when the thread has no server worker or its attributes cannot
						// be read.
						defval = null;
						AbstractServerWorker serverWorker = AbstractServerWorker.getThreadLocalServerWorker();	
						if (serverWorker != null) {
							try {
								defval = serverWorker.getAttributes().getUser();
							} catch (JCoException e) {
								// Do nothing
							}
						}
					}
				else if (defval.equals("SYSID")) // the SAP system ID
						defval = "JCo";
				else if (defval.equals("SAPRL")) // the release
						defval = "753";
				else if (defval.equals("HOST")) // the host name
						defval = AbSysInfo.host;
				else if (defval.equals("OPSYS")) // the os name
						defval = (AbSysInfo.osName != null && AbSysInfo.osName.length() > 0) ? AbSysInfo.osName : null;
				else if (defval.equals("DAYST")) // daylight saving time
						defval = TimeZone.getDefault().inDaylightTime(new Date()) ? "X" : null;
				else if (defval.equals("FDAYW")) // the current day of week  0=SUN, 1=MON, 2=TUE, 3=WED, 4=THU, 5=FRI, 6=SAT
						defval = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
				else if (defval.equals("ZONLO")) // SAP id of the default time zone
						defval = TimeZoneUtil.getSAPTimeZoneID(TimeZone.getDefault());
				else if (defval.equals("TZONE")) // The time zone as an offset [seconds] to UTC
						defval = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
				else if (defval.equals("ABCDE")) // the uppercase alphabet
						defval = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
				else if (defval.equals("ULINE")) // a horizontal line
						defval = "---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
				else if (defval.equals("VLINE")) // This line is a vertical line
						defval = "|";
				else // Other variable sorts are not usable by Jco now;
						defval = null; // not defined system variable
			}// if-SY
			else
				if (len > 8
						&& defval.startsWith("ABAP_")) // constant format is "ABAP_<var>"
				{
					// len > 8 ensures at least four chars after "ABAP_", so "ABAP_TRUE" yields X,
					// "ABAP_FALSE" a single blank, and unknown names null.
					defval = defval.substring(5);
					if (defval.equals("TRUE")) // BOOLEAN constants
						defval = "X";
					else if (defval.equals("FALSE")) // Boolean False constants
						defval = " ";
					else if (defval.equals("UNDEFINED")) // Boolean Undefined constants
						defval = "-";
					else // Other variables starting with ABAP_
						defval = null; // not defined constant
				}
				else
					defval = null;
		}
		return defval;
	}

	/**
	 * Just imitating factory method
	 */
	protected DefaultTable createTable(DefaultRecordMetaData meta){
		// Subclasses may override this to supply another table implementation for nested table
		// fields.
		return new DefaultTable(meta);
	}

	protected void  initializeRow(int irow){
		// Convenience form that passes null as the second argument.
		initializeRow(irow, null);
	}

	// from AbstractRecord.2.java

	/**
	 * Initializes the character array representing the specified row and the metadata objects array.
	 * 
	 * @param irow
	 *            row index
	 * @param defaultValues
	 *            array of default values (Strings) for the record fields
	 */
	protected void initializeRow( int irow, String[] defaultValues )
	{
		// Saves the cursor so the encode helpers, which write to the current row, can target irow;
		// it is put back once all fields are done.
		int saverow = row;
		row = irow;
		int length;
		int offset;
		char[] tmpData = null;
		String defVal = null;
		if( rowLength > 0 )
		{
			// With no buffer chars per row, tmpData stays null, because no field then needs the
			// char buffer.
			tmpData = recType == 4 ? tableDataRows[irow] : data;
		}
		for( int i = 0; i < metaData.numFields; i++ )
		{
			// When defaultValues is null, defVal stays null for every field, so each field gets
			// its type's empty value; missing entries past the array's end also give null.
			if( defaultValues != null )
			{
				if( i < defaultValues.length )
				{
					defVal = createDefaultValue( defaultValues[i] );
				}
				else
				{
					defVal = null;
				}
			}
			// Each branch blanks or zeros the field's storage and then writes the default if one
			// parses; parse failures are swallowed, so a bad default leaves the empty value in
			// place.
			switch ( metaData.type[i] )
			{
			case 0:
				// Fills the whole field with blanks and then overlays the default, cut to the
				// field length; a 3-char default in a 5-char field leaves 2 trailing blanks.
				for( int j = metaData.boffset[i], end = metaData.boffset[i] + metaData.blength[i]; j < end; j++ )
				{
					tmpData[j] = ' ';
				}
				if( defVal != null )
				{
					offset = metaData.boffset[i];
					length = Math.min( metaData.blength[i], defVal.length() );
					defVal.getChars( 0, length, tmpData, offset );
				}
				break;
			case 2:
				if( defVal != null )
				{
					try
					{
						// If encoding fails, the field keeps whatever it held before, since no
						// sign nibble is written on this path.
						encodeBCD( defVal, i );
					}
					catch( RuntimeException rce )
					{
					}
				}
				else
				{
					// no default: set the positive sign nibble of the packed number
					length = metaData.length[0][i] * 2 - 1;
					// Each char holds four 4-bit nibbles, and a field of n bytes has 2n nibbles
					// with the last one at index 2n-1; for n = 3 the index is 5, so char boffset +
					// 1 is ORed with 0xC << 8.
					tmpData[metaData.boffset[i] + (length >> 2)] |= 0xC << ((3 - (length & 3)) << 2);
				}
				break;
			case 1:
			case 3:
			case 6:
				for( int j = metaData.boffset[i], end = metaData.boffset[i] + metaData.blength[i]; j < end; j++ )
				{
					tmpData[j] = '0';
				}
				if( defVal != null )
				{
					offset = metaData.boffset[i];
					length = Math.min( metaData.blength[i], defVal.length() );
					defVal.getChars( 0, length, tmpData, offset );
				}
				break;
			case 4:
				if( defVal != null )
				{
					try
					{
						encodeBYTE( Codecs.Hex.decode( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 8:
			case 9:
			case 10:
				if( defVal != null )
				{
					try
					{
						encodeINT( Integer.parseInt( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 40:
				if( defVal != null )
				{
					try
					{
						encodeLONG( Long.parseLong( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 7:
				if( defVal != null )
				{
					try
					{
						encodeFLOAT( Double.parseDouble( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 29:
				// A missing string default becomes the empty string, never null.
				odata[row * metaData.numOdata + metaData.oindex[i]] = defVal == null ? "" : defVal;
				break;
			case 30:
				if( defVal == null )
				{
					// A missing or non-hex default leaves an empty byte array in the slot.
					odata[row * metaData.numOdata + metaData.oindex[i]] = JCoRuntime.EMPTY_BYTE_ARRAY;
				}
				else
				{
					try
					{
						odata[row * metaData.numOdata + metaData.oindex[i]] = Codecs.Hex.decode( defVal );
					}
					catch( RuntimeException e )
					{
						odata[row * metaData.numOdata + metaData.oindex[i]] = JCoRuntime.EMPTY_BYTE_ARRAY;
					}
				}
				break;
			case 51:
				long utcLong = 0;
				if( defVal != null )
				{
					try
					{
						utcLong = UtcTypes.UtcLong.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				// These date and time fields are always encoded, with 0 when there is no default
				// or the default does not parse.
				encodeLONG( utcLong, i );
				break;
			case 52:
				long utcSecond = 0;
				if( defVal != null )
				{
					try
					{
						utcSecond = UtcTypes.UtcSecond.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeLONG( utcSecond, i );
				break;
			case 53:
				long utcMinute = 0;
				if( defVal != null )
				{
					try
					{
						utcMinute = UtcTypes.UtcMinute.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeLONG( utcMinute, i );
				break;
			case 54:
				int dtDay = 0;
				if( defVal != null )
				{
					try
					{
						dtDay = UtcTypes.DtDay.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( dtDay, i );
				break;
			case 55:
				int dtWeek = 0;
				if( defVal != null )
				{
					try
					{
						dtWeek = UtcTypes.DtWeek.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( dtWeek, i );
				break;
			case 56:
				int dtMonth = 0;
				if( defVal != null )
				{
					try
					{
						dtMonth = UtcTypes.DtMonth.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( dtMonth, i );
				break;
			case 57:
				// Here the fallback is 86400, the number of seconds in a day, rather than 0.
				int tsecond = 24 * 60 * 60;
				if( defVal != null )
				{
					try
					{
						tsecond = UtcTypes.TSecond.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( tsecond, i );
				break;
			case 58:
				short tminute = 0;
				if( defVal != null )
				{
					try
					{
						tminute = UtcTypes.TMinute.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( tminute, i );
				break;
			case 59:
				short cday = 0;
				if( defVal != null )
				{
					try
					{
						cday = UtcTypes.Cday.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( cday, i );
				break;
			// A nested structure gets a fresh DefaultStructure in its odata slot; if there are no
			// object slots or the nested metadata has the wrong type, only a critical trace is
			// written and the slot is left alone.
			case 17:
				if( odata.length > 0 )
				{
					if( metaData.tabMeta[i] instanceof JCoRecordMetaData )
					{
						// The slot is filled before the nested buffers are sized, so the new
						// object is reachable even if ensureBufferCapacity fails.
						DefaultStructure struct = new DefaultStructure( (JCoRecordMetaData)metaData.tabMeta[i] );
						odata[row * metaData.numOdata + metaData.oindex[i]] = struct;
						struct.ensureBufferCapacity();
					}
					else
					{
						StringBuilder sb = new StringBuilder( 120 );
						sb.append( "[JCoAPI] JCoRecord.initializeRow() metadata instance type for field " );
						sb.append( metaData.name[i] );
						sb.append( " in " );
						sb.append( metaData.recName );
						sb.append( " should be a JCoRecordMetaData instance instead of " );
						sb.append( metaData.tabMeta[i] == null ? "null" : metaData.tabMeta[i].getClass().getName() );
						Trace.fireTraceCritical( sb.toString() );
					}
				}
				else
				{
					StringBuilder sb = new StringBuilder( 120 );
					sb.append( "[JCoAPI] JCoRecord.initializeRow() complex object length is 0 in " );
					sb.append( metaData.recName );
					sb.append( " although field " );
					sb.append( metaData.name[i] );
					sb.append( " is of type STRUCTURE" );
					Trace.fireTraceCritical( sb.toString() );
				}
				break;
			// Nested tables follow the same pattern as structures, with createTable building the
			// instance.
			case 99:
				if( odata.length > 0 )
				{
					if( metaData.tabMeta[i] instanceof JCoRecordMetaData )
					{
						DefaultTable table = createTable( (DefaultRecordMetaData)metaData.tabMeta[i] );
						odata[row * metaData.numOdata + metaData.oindex[i]] = table;
						table.ensureBufferCapacity();
					}
					else
					{
						StringBuilder sb = new StringBuilder( 120 );
						sb.append( "[JCoAPI] JCoRecord.initializeRow() metadata instance type for field " );
						sb.append( metaData.name[i] );
						sb.append( " in " );
						sb.append( metaData.recName );
						sb.append( " should be a JCoRecordMetaData instance instead of " );
						sb.append( metaData.tabMeta[i] == null ? "null" : metaData.tabMeta[i].getClass().getName() );
						Trace.fireTraceCritical( sb.toString() );
					}

				}
				else
				{
					StringBuilder sb = new StringBuilder( 120 );
					sb.append( "[JCoAPI] JCoRecord.initializeRow() complex object length is 0 in " );
					sb.append( metaData.recName );
					sb.append( " although field " );
					sb.append( metaData.name[i] );
					sb.append( " is of type TABLE" );
					Trace.fireTraceCritical( sb.toString() );
				}
				break;
			case 23:
			{
				boolean setDef = defVal != null;
				if( setDef )
				{
					try
					{
						// The default is rounded to 16 significant digits; if it cannot be parsed
						// or encoded, the zero pattern below is written.
						encodeDecFloat( new BigDecimal( defVal, MathContext.DECIMAL64 ), i );
					}
					catch( Exception e )
					{
						setDef = false;
					}
				}
				if( !setDef ) // encode zero
				{
					// Writes a fixed zero byte pattern so the field never keeps stale bytes.
					encodeBYTE( JCoRuntime.DECF16_ZERO, i );
				}
				break;
			}
			case 24:
			{
				boolean setDef = defVal != null;
				if( setDef )
				{
					try
					{
						encodeDecFloat( new BigDecimal( defVal, MathContext.DECIMAL128 ), i );
					}
					catch( Exception e )
					{
						setDef = false;
					}
				}
				if( !setDef ) // encode zero
				{
					encodeBYTE( JCoRuntime.DECF34_ZERO, i );
				}
				break;
			}
			}
		}
		// The cursor is put back only on normal completion; an exception thrown by a branch that
		// does not catch it leaves row set to irow.
		row = saverow;
	}

	protected void ensureBufferCapacity()
	{
		char[] oldData = null;
		Object[] oldOdata = null;
		boolean reinit = false;
		if( metaData.numFields != 0 )
		{
			// For example, a last field at offset 10 with length 4 gives rowLength 14; the last
			// field is taken to end furthest into the row.
			rowLength = metaData.boffset[metaData.numFields - 1] + metaData.blength[metaData.numFields - 1];
		}
		// rowLength is still updated for an empty record, but no buffer is allocated until a row
		// exists.
		if( numRows == 0 )
		{
			return;
		}
		// Buffers only ever grow; a buffer that is already long enough is kept as it is.
		if( odata == null || odata.length < metaData.numOdata )
		{
			if( odata != null && odata.length > 0 )
			{
				oldOdata = odata;
			}
			odata = new Object[metaData.numOdata];
			reinit = true;
		}
		if( data == null || data.length < rowLength )
		{
			if( data != null && data.length > 0 )
			{
				oldData = data;
			}
			data = new char[rowLength];
			reinit = true;
		}

		if( reinit )
		{
			// Fresh arrays are first filled with defaults, and the old contents are then copied
			// over their start, so only the new tail keeps the defaults.
			initializeRow( 0 );

			if( oldData != null && oldData.length > 0 )
			{
				System.arraycopy( oldData, 0, data, 0, oldData.length );
			}

			if( oldOdata != null && oldOdata.length > 0 )
			{
				System.arraycopy( oldOdata, 0, odata, 0, oldOdata.length );
			}
		}


		// Flags grow on their own, regardless of reinit, keeping the existing bytes.
		if( flags.length < metaData.numFields )
		{
			byte[] newFlags = new byte[metaData.numFields];
			if( flags.length > 0 )
			{
				System.arraycopy( flags, 0, newFlags, 0, flags.length );
			}
			flags = newFlags;
		}

	}

	protected final void checkRowCapacity()
	{
		// Field access on a table with zero rows is refused with an IllegalStateException that
		// names the record type, or <anonymous> when it has no name.
		if( numRows == 0 )
		{
			String recordName = metaData.getName();
			if( recordName == null || recordName.length() == 0 )
			{
				recordName = "<anonymous>";
			}
			final StringBuilder sb = new StringBuilder( 88 + recordName.length() );
			sb.append( "JCoTable of type " );
			sb.append( recordName );
			sb.append( " is empty. Field values cannot be accessed in a table without any rows." );
			throw new IllegalStateException( sb.toString() );
		}
	}

	@Override
	public void clear()
	{
		// Resets the first row to its empty values and then recursively clears every nested table
		// and structure; a ConversionException from a field access is ignored. initializeRow
		// expects a zeroed buffer for the numeric types, so the old contents are wiped first.
		if( data != null )
			Arrays.fill( data, (char) 0 );
		initializeRow( 0 );
		// clear all nested tables and structures
		for( int i = 0; i < metaData.numFields; i++ )
		{
			try
			{
				if( metaData.type[i] == 99 )
				{
					getTable( i ).clear();
				}
				else if( metaData.type[i] == 17 )
				{
					getStructure( i ).clear();
				}
			}
			catch( ConversionException rfce )
			{
			}
		}
	}

	@Override
	public int copyFrom( JCoRecord record )
	{
		// The cast means any JCoRecord passed in must be an AbstractRecord, or a
		// ClassCastException is thrown; a null or empty source copies nothing and returns 0.
		AbstractRecord abstractRecord = (AbstractRecord)record;
		if( abstractRecord == null || abstractRecord.metaData.numFields == 0 || abstractRecord.numRows == 0 )
		{
			return 0; // copy nothing for uninitialized or empty containers
		}
		boolean tableToThis = recType == 4;
		boolean otherIsTable = abstractRecord.recType == 4;

		// simplest case: both records have the same fields and the data can be copied with arraycopy directly
		if( abstractRecord.metaData.numFields == metaData.numFields )
		{
			// The fast path needs every field to match in type, name, buffer offset and buffer
			// length; names are compared by reference here.
			boolean fullOverlap = true;
			for( int i = 0; i < abstractRecord.metaData.numFields; i++ )
			{
				if( abstractRecord.metaData.type[i] != metaData.type[i] || abstractRecord.metaData.name[i] != metaData.name[i] || abstractRecord.metaData.boffset[i] != metaData.boffset[i]
						|| abstractRecord.metaData.blength[i] != metaData.blength[i] )
				{
					fullOverlap = false;
					break;
				}
			}
			if( fullOverlap )
			{
				// A table target grows to hold its existing rows plus all source rows, because the
				// copy appends after numRows.
				if( tableToThis )
				{
					JCoTable tableThis = (JCoTable)this;
					tableThis.ensureBufferCapacity( numRows + abstractRecord.numRows );
				}
				else
				{
					ensureBufferCapacity();
				}
				if( rowLength > 0 )
				{
					if( tableToThis )
					{
						// Each source row is copied whole into the new rows; a non-table source
						// supplies its single data buffer for every row.
						for( int i = 0; i < abstractRecord.numRows; i++ )
						{
							System.arraycopy( otherIsTable ? abstractRecord.tableDataRows[i] : abstractRecord.data, 0, tableDataRows[numRows + i], 0, rowLength );
						}
					}
					else
					{
						// A non-table target takes only the source's current row.
						System.arraycopy( otherIsTable ? abstractRecord.tableDataRows[abstractRecord.row] : abstractRecord.data, abstractRecord.metaData.boffset[0], data, metaData.boffset[0],
								abstractRecord.rowLength );
					}
				}
				int source;
				int target;
				int size;
				if( tableToThis )
				{
					source = 0;
					// Object slots of appended rows start right after the numRows * numOdata slots
					// that are already in use.
					target = numRows * metaData.numOdata;
					size = abstractRecord.numRows * abstractRecord.metaData.numOdata;
					DefaultTable tableThis = (DefaultTable)this;
					tableThis.modified = true;
					tableThis.isOnlyModifiedInCbRfc = false;
				}
				else
				{
					// A non-table target takes the object slots of the source's current row.
					source = abstractRecord.row * abstractRecord.metaData.numOdata;
					target = 0;
					size = metaData.numOdata;
				}
				for( int i = 0; i < size; i++, source++, target++ )
				{
					// Strings are shared and nested records and byte arrays are cloned, so later
					// changes to the source do not reach this record; other types are only traced
					// and leave the target slot unchanged.
					if( abstractRecord.odata[source] != null )
					{
						if( abstractRecord.odata[source] instanceof String )
						{
							odata[target] = abstractRecord.odata[source];
						}
						else if( abstractRecord.odata[source] instanceof AbstractRecord )
						{
							odata[target] = ((AbstractRecord)abstractRecord.odata[source]).clone();
						}
						else if( abstractRecord.odata[source] instanceof byte[] )
						{
							odata[target] = ((byte[])abstractRecord.odata[source]).clone();
						}
						else
						{
							StringBuilder sb = new StringBuilder( 120 );
							sb.append( "[JCoAPI] JCoRecord.copyFrom() encountered unknown type " );
							sb.append( abstractRecord.odata[source].getClass().getName() );
							sb.append( " in record " );
							sb.append( metaData.recName );
							Trace.fireTraceCritical( sb.toString() );
						}
					}
				}
				// A table target counts the appended rows, and a structure target always ends with
				// one row.
				numRows = tableToThis ? (numRows + abstractRecord.numRows) : 1;
				// Carries each source field's flag state over: bit 0x01 for a field the source
				// reports as not initialized, setInitialized otherwise.
				for( int i = 0; i < metaData.numFields; i++ )
				{
					if( !abstractRecord.isInitialized( i ) )
					{
						flags[i] = (byte)(flags[i] | 0x01);
					}
					else
					{
						setInitialized( i );
					}
				}
				if( tableToThis && otherIsTable )
				{
					DefaultTable otherTable = (DefaultTable)abstractRecord;
					for( int i = 0; i < metaData.numFields; i++ )
					{
						if( otherTable.isSameValue( i ) )
						{
							((DefaultTable)this).changeSameValueFlag( i, true );
						}
					}
				}
				// The fast path reports every field as copied.
				return metaData.numFields;
			}
		}

		// matches the number of fields in which the other record and this record are type equal and name equal
		int copiedFields = 0;
		// remembers the field index of this record, for that there is a field existing in the source record.
		// The array index represents the field index of the other record
		int[] copiedFieldIndex = new int[abstractRecord.metaData.numFields];
		// remember the current position (the row) we are reading from, to reset it at the end
		int saveOtherRow = abstractRecord.row;
		// remember the current position (the row) we are writing to, to reset it at the end
		int saveRow = row;
		// remember what we had as the number of the rows, the end result of our copying can then be set if smth. goes wrong
		int oldNumRows = numRows;
		// remember the modification flags of this table so that they can be restored in the error recovery case
		boolean sourceModifiedValue = tableToThis ? ((DefaultTable)this).modified : false;
		boolean thisModifiedValue = tableToThis ? ((DefaultTable)this).isOnlyModifiedInCbRfc : false;

		// For recovery in case of exceptions.
		char[] oldData = null;
		// row buffers currently read from and written to
		char[] srcRowData = null;
		char[] dstRowData = null;
		char[][] oldTableDataRows = null;
		Object[] oldOdata = null;
		byte[] oldFlags = null;

		// index of the matching field in this record
		int srcIndex;
		try
		{
			// Check on which fields there is a match in source and this record
			for( int i = 0; i < abstractRecord.metaData.numFields; i++ )
			{
				// Fields are matched by equal type and name, and the first matching field in this
				// record wins; copiedFields counts the matches.
				copiedFieldIndex[i] = -1; // no value
				for( int j = 0; j < metaData.numFields; j++ )
				{
					if( abstractRecord.metaData.type[i] == metaData.type[j] && abstractRecord.metaData.name[i].equals( metaData.name[j] ) )
					{
						copiedFieldIndex[i] = j;
						copiedFields++;
						break;
					}
				}
			} // matching between the other record's fields and this one's done
			// Returns before any snapshot or buffer change, so a record with no common fields is
			// never touched.
			if( copiedFields == 0 )
			{
				return copiedFields; // source and target have no field in common
			}
			// at least one of the values has to be copied, so some data from this structure/row is rewritten.
			// We save the whole data array if there is any...
			oldFlags = new byte[flags.length];
			// Snapshots everything the copy may change, so the catch block can restore the record
			// if any step throws.
			System.arraycopy( flags, 0, oldFlags, 0, flags.length );
			if( data != null )
			{
				oldData = new char[data.length];
				System.arraycopy( data, 0, oldData, 0, data.length );
			}
			// ...two dim array if there is any...
			if( tableDataRows != null )
			{
				// This is a shallow copy: the row arrays themselves are shared, so restoring it
				// puts back the row list but not the chars of rows that already existed.
				oldTableDataRows = new char[tableDataRows.length][];
				System.arraycopy( tableDataRows, 0, oldTableDataRows, 0, tableDataRows.length );
			}
			// ...and the odata.
			if( odata != null )
			{
				oldOdata = new Object[odata.length];
				System.arraycopy( odata, 0, oldOdata, 0, odata.length );
			}
			// After recovery is taken care of, prepare the target record for copying in case of a table
			if( tableToThis )
			{
				// numRows and the modification flags are updated before copying, so the per-row
				// helpers below can reach the new rows.
				JCoTable tableThis = (JCoTable)this;
				tableThis.ensureBufferCapacity( numRows + abstractRecord.numRows );
				numRows += abstractRecord.numRows;
				((DefaultTable)this).modified = true;
				((DefaultTable)this).isOnlyModifiedInCbRfc = false;
			}
			else
			{
				ensureBufferCapacity();
			}
			// The copy goes field by field and, within each field, over all source rows, so both
			// cursors are reset for every field.
			for( int i = 0; i < abstractRecord.metaData.numFields; i++ )
			{
				if( (srcIndex = copiedFieldIndex[i]) < 0 )
				{
					continue; // not copied
				}
				// A table target writes from the first appended row, and a non-table target writes
				// at row 0.
				row = (recType == 4 ? oldNumRows : 0);
				int type = abstractRecord.metaData.type[i];
				int srcOffset = abstractRecord.metaData.boffset[i]; // for binary and other field types BUFFER/DATA offset
				int srcLength = abstractRecord.metaData.blength[i]; // for binary and other extra field types BUFFER/DATA length
				int tgtOffset = metaData.boffset[srcIndex]; // for binary and other field types BUFFER/DATA offset
				int tgtLength = metaData.blength[srcIndex]; // for binary and other extra field types BUFFER/DATA length

				// Copies at most the shorter of the two lengths, so a longer source field is cut
				// to fit.
				srcLength = Math.min( srcLength, tgtLength );

				if( (abstractRecord.flags[i] & 0x01) != 0 )
				{
					flags[srcIndex] |= 0x01;
				}
				else
				{
					setInitialized( srcIndex );
				}
				if( tableToThis && otherIsTable && ((DefaultTable)abstractRecord).isSameValue( i ) )
				{
					((DefaultTable)this).changeSameValueFlag( srcIndex, true );
				}

				// Moves the source cursor through each row so that its getters read that row.
				abstractRecord.row = 0;
				while( abstractRecord.row < abstractRecord.numRows )
				{
					// srcRowData and dstRowData are only refreshed when rows have chars; otherwise
					// the branches that copy raw chars are not expected to run.
					if( rowLength > 0 )
					{
						srcRowData = abstractRecord.recType == 4 ? abstractRecord.tableDataRows[abstractRecord.row] : abstractRecord.data;
						dstRowData = recType == 4 ? tableDataRows[row] : data;
					}
					switch ( type )
					{
					case 0:
					case 4:
					{
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						// Pads a shorter source with blanks, or with NUL chars for type 4; a
						// 4-char source in a 6-char target gets 2 padding chars.
						for( int j = srcLength; j < tgtLength; j++ )
						{
							dstRowData[tgtOffset + j] = (type == 4) ? '\0' : ' ';
						}
						break;
					}
					case 2:
					{
						// Packed fields go through a BigDecimal, so differing source and target
						// lengths are handled by conversion rather than by raw bytes.
						setValue( srcIndex, abstractRecord.getBigDecimal( i ) );
						break;
					}
					case 6:
					{
						setValue( srcIndex, abstractRecord.decodeNUM( i ) );
						break;
					}
					case 8:
					case 9:
					case 10:
					case 7:
					case 40:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 58:
					case 59:
					{
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						break;
					}
					case 29:
					case 30:
					{
						// Object values go through getValue and setValue, which read and write the
						// current rows' odata slots.
						Object sourceValue = abstractRecord.getValue( i );
						setValue( srcIndex, sourceValue );
						break;
					}
					case 23:
					case 24:
					{
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						break;
					}
					case 17:
					{
						// Nested structures and tables are cloned so that the two records do not
						// share nested state.
						JCoStructure oldStr = abstractRecord.getStructure( i );
						setValue( srcIndex, (JCoStructure)(oldStr == null ? null : ((DefaultStructure)oldStr).clone()) );
						break;
					}
					case 99:
					{
						JCoTable oldTab = abstractRecord.getTable( i );
						setValue( srcIndex, (JCoTable)(oldTab == null ? null : ((DefaultTable)oldTab).clone()) );
						break;
					}
					default:
						// copy the raw field data
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						break;
					} // switch type
					// Both cursors move on together, so source row k lands in target row
					// oldNumRows + k for a table target.
					row++;
					abstractRecord.row++;
				} // while compare lines
			} // for compare fields
		}
		catch( Throwable t )
		{
			// restore the state saved before copying
			row = saveRow;
			// Puts back the saved buffers, row count and flags, which undoes appended rows and
			// changed fields.
			numRows = oldNumRows;
			data = oldData;
			tableDataRows = oldTableDataRows;
			odata = oldOdata;
			flags = oldFlags;
			if( tableToThis )
			{
				// for tables the modification flags have to be reset as well
				((DefaultTable)this).modified = sourceModifiedValue;
				((DefaultTable)this).isOnlyModifiedInCbRfc = thisModifiedValue;
			}
			abstractRecord.row = saveOtherRow;
			// After the rollback the failure is passed on to the caller.
			if( t instanceof RuntimeException )
			{
				throw (RuntimeException)t;
			}
			if( t instanceof Error )
			{
				throw (Error)t;
			}
			throw new ConversionException( t.toString(), t );
		}
		finally
		{
			// Runs on every exit path, including the early return when no fields match, so both
			// cursors always end where they started.
			abstractRecord.row = saveOtherRow;
			row = saveRow;
		}
		return copiedFields;
	}

	@Override
	public int getFieldCount()
	{
		// Comes straight from the metadata, so it is the same for every row of a table.
		return metaData.numFields;
	}

	@Override
	public AbstractMetaData getMetaData()
	{
		return metaData;
	}

	// from AbstractRecord.3.java

    /**
     *         Returns the value of the field/parameter specified by column index.
     *           @param index  Field/parameter index
     *           @return Field/parameter value
     */
    public Object getValue(int index) {
      	// Every typed getter calls checkRowCapacity first and then checkIndex, so both checks
      	// always run before metaData.type[index] or any buffer is read.
      	checkRowCapacity();
        metaData.checkIndex(index);
        
        // Dispatches on the type code. Each case returns the natural Java representation of that
        // ABAP type, boxed where the decoder yields a primitive.
        switch (this.metaData.type[index]) {

        case 0: // CHAR
            return decodeCHAR(index);

        case 1: // DATE
            return decodeDATE(index);

        case 2: // BCD
            // decodeBCD yields the packed number as a string, and BigDecimal keeps its exact
            // digits and scale.
            return new BigDecimal(decodeBCD(index));

        case 3: // TIME
            return decodeTIME(index);

        case 4: // BYTE
            return decodeBYTE(index);

        case 6: // NUM
            return decodeNUM(index);

        case 7: // FLOAT
            // The primitive double from decodeFLOAT is boxed into a Double.
            return new Double(decodeFLOAT(index));

        case 8:  // INT
        case 9:  // INT2
        case 10: // INT1
            // All three integer widths come back as a boxed Integer.
            return decodeINT(index);

        case 59: // CDAY
            // CDAY and TMINUTE are narrowed to short before formatting because their UtcTypes
            // formatters take a short. The other date and time kinds format the full int or long.
            // All of these return a String rather than a numeric value.
            return com.sap.conn.jco.util.UtcTypes.Cday.toString((short) decodeINT(index));

        case 54: // DAY
            return com.sap.conn.jco.util.UtcTypes.DtDay.toString(decodeINT(index));

        case 55: // WEEK
            return com.sap.conn.jco.util.UtcTypes.DtWeek.toString(decodeINT(index));

        case 56: // MONTH
            return com.sap.conn.jco.util.UtcTypes.DtMonth.toString(decodeINT(index));

        case 51: // UTCLONG
            // The UTC kinds are stored as 64-bit values and are rendered as text by the matching
            // UtcTypes formatter.
            return com.sap.conn.jco.util.UtcTypes.UtcLong.toString(decodeLONG(index));

        case 52: // UTCSECOND
            return com.sap.conn.jco.util.UtcTypes.UtcSecond.toString(decodeLONG(index));

        case 53: // UTCMINUTE
            return com.sap.conn.jco.util.UtcTypes.UtcMinute.toString(decodeLONG(index));

        case 40: // INT8
            return decodeLONG(index);

        case 57: // TSECOND
            return com.sap.conn.jco.util.UtcTypes.TSecond.toString(decodeINT(index));

        case 58: // TMINUTE
            return com.sap.conn.jco.util.UtcTypes.TMinute.toString((short) decodeINT(index));

        case 17: // RECORD
            // Structure, table and object fields return nested objects from their own decoders
            // instead of a scalar value.
            return this.decodeSTRUCTURE(index);
        case 29: // STRING
            return decodeSTRING(index);
        case 30: // XSTRING
            return decodeXSTRING(index);
        case 23: // DECF16
        case 24: // DECF34
        	return decodeDecFloat(index);
        case 99: // TABLE
            return decodeTABLE(index);

        case 16: // ABAPOBJECT
        	// The second argument is passed as false here, unchanged.
        	return decodeABAPOBJECT(index, false);
        	
        default:
            // Any type code not listed, including 5 and the unlisted values between 11 and 99, is
            // rejected with java.lang.Object as the target type.
            throw createConversionException(index, "java.lang.Object");

        }
    }

    /**
     *         Returns the field of this record at the given index.
     *
     *           @param index  Field/parameter index
     *           @return field object for the given index
     */
    public JCoField getField(int index) {
        metaData.checkIndex(index);
        // A new DefaultRecordField is built on every call from this record and the index, so two
        // calls for the same index return distinct objects bound to the same record.
        return new DefaultRecordField(this, index);
    }

    /**
     *         Returns the field of this record with the given name.
     *
     *           @param fieldName  Field name
     *           @return field object for the given name
     */
    public JCoField getField(String fieldName) {
        // The name is resolved through metaData.indexOf and then passed to getField(int), so the
        // index check still applies to whatever indexOf returns.
        return getField(metaData.indexOf(fieldName));
    }

    /**
     *         Returns the value of a field as String.
     *         For structure and table fields the field name is returned.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field type cannot be rendered as String
     *           @return field/parameter value as String
     */
    public String getString(int index) {
      	 checkRowCapacity();
        metaData.checkIndex(index);

        // The string rendering differs from getValue for several types. Byte fields become hex
        // text, UTC and day kinds are formatted, and tables and structures yield their field name
        // instead of their content.
        switch (metaData.type[index]) {

        case 0: // CHAR
            return decodeCHAR(index);

        case 1: // DATE
            // DATE and TIME use their own string decoders, so the text comes from the stored
            // characters and not from a Date.
            return decodeDATE_AS_STRING(index);

        case 2: // BCD
            return decodeBCD(index);

        case 3: // TIME
            return decodeTIME_AS_STRING(index);

        case 4: { // BYTE
                byte[] hex_b = decodeBYTE(index);
                // Raw bytes are rendered through Codecs.Hex, so a 2-byte field holding 0x0A and
                // 0xFF comes out as a 4-character hex string.
                return com.sap.conn.jco.util.Codecs.Hex.encode(hex_b);
            }

        case 6: // NUM
            return decodeNUM(index);

        case 7: { // FLOAT
                double dval = decodeFLOAT(index);
                return Double.toString(dval);
            }

        case 8:  // INT
        case 9:  // INT2
        case 10: // INT1
            // All integer widths share decodeINT and are printed in decimal.
            return Integer.toString(decodeINT(index));

        case 59: // CDAY
            return com.sap.conn.jco.util.UtcTypes.Cday.toString((short) decodeINT(index));

        case 54: // DAY
            return com.sap.conn.jco.util.UtcTypes.DtDay.toString(decodeINT(index));

        case 55: // WEEK
            return com.sap.conn.jco.util.UtcTypes.DtWeek.toString(decodeINT(index));

        case 56: // MONTH
            return com.sap.conn.jco.util.UtcTypes.DtMonth.toString(decodeINT(index));

        case 57: // TSECOND
            return com.sap.conn.jco.util.UtcTypes.TSecond.toString(decodeINT(index));

        case 58: // TMINUTE
            return com.sap.conn.jco.util.UtcTypes.TMinute.toString((short) decodeINT(index));

        case 51: // UTCLONG
            return com.sap.conn.jco.util.UtcTypes.UtcLong.toString(decodeLONG(index));

        case 52: // UTCSECOND
            return com.sap.conn.jco.util.UtcTypes.UtcSecond.toString(decodeLONG(index));

        case 53: // UTCMINUTE
            return com.sap.conn.jco.util.UtcTypes.UtcMinute.toString(decodeLONG(index));

        case 40: // INT8
            return Long.toString(decodeLONG(index));

        case 30: { // XSTRING
                byte[] hex_b = decodeXSTRING(index);
                return com.sap.conn.jco.util.Codecs.Hex.encode(hex_b);
            }
        case 29: // STRING
            return decodeSTRING(index);
        case 23: // DECF16
        case 24: // DECF34
        	byte[] barr = decodeBYTE(index);
        	// The decfloat bytes are read with decodeBYTE and interpreted as big-endian. Type 23
        	// selects DECFLOAT16_BE and type 24 selects DECFLOAT34_BE, and the whole array is
        	// converted to a plain string without exponent notation.
        	return com.sap.i18n.decfloat.DecFloat.toPlainString(this.metaData.type[index]==23?com.sap.i18n.decfloat.DecFloatType.DECFLOAT16_BE:com.sap.i18n.decfloat.DecFloatType.DECFLOAT34_BE, barr, 0, barr.length);
        case 99: // TABLE
        case 17: // RECORD
            // Table and structure fields return metaData.name[index], the field's name, rather
            // than any data.
            return this.metaData.name[index];

        default:
            // Types with no string form here, such as ABAPOBJECT, are rejected.
            throw createConversionException(index, "java.lang.String");

        }

    }

    /**
     *         Returns the value of a field as char value.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be read as character,
     *                    i.e. if it is another type than CHAR, NUM or STRING or
     *                    if it holds more than one character.
     *           @return field/parameter value as char, a space for an empty string
     */
    public char getChar(int index) {
    	 checkRowCapacity();
         metaData.checkIndex(index);

        switch (metaData.type[index]) {

        case 0:   // CHAR
        case 6: { // NUM
                // ln counts how many characters of the field are still candidates. It starts at
                // the full field length blength[index].
                int ln = this.metaData.blength[index];
                // i points at the last character of the field, boffset plus blength minus one. The
                // scan walks backwards from there to strip trailing spaces.
                int i = this.metaData.blength[index] + this.metaData.boffset[index] - 1;
                // Table records read from the current row buffer and structure records read from
                // data. Both use the same boffset.
                char temp_data[] = recType == 4 ? tableDataRows[row] : data;
                // cut space-padding
                while (ln > 1 && temp_data[i] == ' ') {
                    --ln;
                    --i;
                }
                // After trimming, exactly one character must remain. With boffset 10, blength 3
                // and the content "X  ", the loop drops the spaces at 12 and 11, and 'X' at 10 is
                // returned. A field made only of spaces stops at ln 1 and returns a space. Content
                // such as "XY " stops at ln 2 and falls through to the exception.
                if (ln == 1) {
                    return temp_data[metaData.boffset[index]];
                }
                // Reached when more than one significant character remains after trimming.
                throw createConversionException(index, "char");
            }
        case 29 : { // STRING
        	// An empty or null STRING maps to a space, matching what an all-blank CHAR field
        	// returns.
        	String val = decodeSTRING(index);
        	if (val == null || val.length() == 0)
        		return ' ';
        	// A longer STRING cannot be narrowed to one char and falls through to the exception.
        	if (val.length() == 1)
        		return val.charAt(0);
        	throw createConversionException(index, "char");
        }
        default:
            throw createConversionException(index, "char");

        }

    }

    /**
     *         Returns the value of a field/parameter as byte value.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be converted to a single byte
     *           @return Field/parameter value as byte.
     */
    public byte getByte(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        byte b_val;
        int i_val;
        long l_val;

        switch (this.metaData.type[index]) {

        case 0:  // CHAR
        case 6:  // NUM
        case 29: // STRING

            try {
                // The char path reuses getChar, so trimming and single-character checks apply
                // first. The cast to byte is kept only if it round-trips: 'A' (65) stays 65, while
                // a char of 233 becomes byte -23, fails the comparison and leads to the final
                // exception.
                char c_val = getChar(index);
                b_val = (byte) c_val;
                // check if conversion was losless
                if (b_val == c_val) {
                    return b_val;
                }
            }
            catch (ConversionException ex) {
                //do nothing - conversion exception is thrown later
            }
            break;

        case 4: // BYTE
            // Only a field exactly one byte long can be returned as a byte.
            if (metaData.getByteLength(index) == 1) {
                byte barr[] = decodeBYTE(index);
                return barr[0];
            }
            break;

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            i_val = decodeINT(index);
            // The value is narrowed and kept only when widening it back gives the same int. For
            // example, 100 passes, but 300 becomes 44 and is rejected.
            b_val = (byte) i_val;
            if (i_val == b_val) {
                return b_val;
            }
            break;

        case 40: // INT8
            // INT8 uses the same round-trip test on the long value.
            l_val = decodeLONG(index);
            b_val = (byte) l_val;
            if (l_val == b_val) {
                return b_val;
            }
            break;

        case 30: // XSTRING

            byte barr[] = decodeXSTRING(index);
            // An XSTRING converts only when it holds exactly one byte. Zero or several bytes fall
            // through to the exception.
            if (barr.length == 1) {
                return barr[0];
            }

            break;
        }
        // Every case that breaks out of the switch, and every type not listed, ends here with byte
        // as the target.
        throw this.createConversionException(index, "byte");
    }

    /**
     *         Returns the value of a named field/parameter as byte value.
     *           @param fieldName  Field/parameter name
     *           @throws ConversionException if the field cannot be converted to a single byte
     *           @return Field/parameter value as byte.
     */
    public final byte getByte(String fieldName) {
        return getByte(metaData.indexOf(fieldName));
    }


    /**
     * Returns the value of a field as float value.
     * @param index Field/parameter index
     * @throws ConversionException if the value cannot be converted to a float value
     * @return Value of the field/parameter given by index.
     */
    public float getFloat(int index) {
        try {
            // Reuses getDouble for all type handling and then narrows with a plain cast. Java
            // rounds to the nearest float and turns values beyond float range into infinity, with
            // no check here.
            double d_val = getDouble(index);
            return (float) d_val;
        }
        catch (ConversionException ce) {
            // Any ConversionException from getDouble is replaced by one that names float, so
            // callers see the type they asked for.
            throw this.createConversionException(index, "float");
        }
    }

    /**
     * Returns the value of a field as float value.
     * @param fieldName Field name
     * @throws ConversionException if the value cannot be converted to a float value
     * @return Value of the field/parameter
     */
    public final float getFloat(String fieldName) {
        return getFloat(metaData.indexOf(fieldName));
    }

    /**
     *         Returns the value of a field/parameter as short value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as a short
     *           @return Field/parameter value as short.
     */
    public short getShort(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                // CHAR fields go through decodeNUMBER before parsing. Short.parseShort accepts
                // only an optional sign and digits, and any other text becomes a
                // ConversionException that keeps the NumberFormatException as its cause.
                return Short.parseShort(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }

        case 2: // BCD

            String num = decodeBCD(index);
            try {
                // The packed-number string is passed through getIntegerNumber before parsing,
                // because Short.parseShort rejects anything but an optional sign and digits.
                return Short.parseShort(AbstractRecord.getIntegerNumber(num));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }

        case 4: // BYTE

            // Raw bytes are accepted only if the field is at most 2 bytes long according to
            // metaData.length[0], so the result fits in 16 bits.
            if (this.metaData.length[0][index] <= 2) {
                byte barr[] = decodeBYTE(index);
                short s_val = 0;
                // The bytes are read as a big-endian unsigned sequence. For example, {0x01, 0xFF}
                // gives 0x01FF = 511, and {0xFF, 0xFF} gives -1 after the cast to short.
                for (int i = 0; i < barr.length; i++) {
                    // mask lowest byte of int as byte is signed in Java but unsigned in SAP
                    // SHIFT needs at least to operate on integer, so we cannot shift a casted byte
                    s_val = (short) ((s_val << 8) | (barr[i] & 0xFF));
                }
                return s_val;
            }
            else {
                throw createConversionException(index, "short");
            }

        case 7: // FLOAT

            double val = decodeFLOAT(index);
            // Casting a double to short goes through int. The result is kept only if it equals the
            // original: 3.0 gives 3, while 3.5 gives 3 and 40000.0 gives -25536, and both of those
            // are rejected.
            short s_val = (short) val;
            if (s_val == val) {
                return s_val;
            }
            else {
                throw createConversionException(index, "short");
            }

        case 6: // NUM
            try {
                return Short.parseShort(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
        case 58: // TMINUTE
        case 59: // CDAY
            // TMINUTE and CDAY are included with the integer widths because they are decoded as
            // int values. The short narrowing is kept only when it round-trips.
            int i_val = decodeINT(index);
            short b_val = (short) i_val;
            if (i_val == b_val) {
                return b_val;
            }
            else {
                throw createConversionException(index, "short");
            }

        case 40: // INT8

            // An INT8 value is narrowed the same way. A long outside -32768 to 32767 is rejected.
            long l_val = decodeLONG(index);
            short b_val2 = (short) l_val;
            if (l_val == b_val2) {
                return b_val2;
            }
            else {
                throw createConversionException(index, "short");
            }
        case 29 : { // STRING
                try {
                    return Short.parseShort(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "short");
                }

            }
        case 30 : { // XSTRING

            byte[] hex_b = decodeXSTRING(index);
            // A null XSTRING reads as 0 rather than failing.
            if (hex_b == null)
                return 0;
            // More than 2 bytes cannot fit in a short. An empty array passes this check and yields
            // 0 from the loop below.
            if (hex_b.length > 2)
                throw createConversionException(index, "short");

            short s_val2 = 0;
            for (int i = 0; i < hex_b.length; i++) {
                s_val2 = (short) ((s_val2 << 8) | (hex_b[i] & 0xFF));
            }
            return s_val2;

        }
        case 23 : case 24 : { // DECF16, DECF34
        	// The decfloat is turned into a plain decimal string, then reduced by getIntegerNumber
        	// and parsed. Values out of short range fail in parseShort and become a
        	// ConversionException.
        	String s = decodeDecFloat(index).toPlainString();
            try {
                return Short.parseShort(AbstractRecord.getIntegerNumber(s));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "short");
            }
        }
        default:
            throw createConversionException(index, "short");
            
        }
    }

    /**
     *         Returns the value of a field/parameter as int value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as an int
     *           @return Field/parameter value as int.
     */
    public int getInt(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        double val;
        int i_val = 0;
        long l_val;

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                // Same decodeNUMBER path as getShort, parsed into the full int range.
                return Integer.parseInt(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }

        case 2: // BCD

            String num = decodeBCD(index);
            try {
                return Integer.parseInt(AbstractRecord.getIntegerNumber(num));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }

        case 4: // BYTE

            // A byte field is accepted up to 4 bytes long. Its bytes form a big-endian value, so
            // {0x00, 0x00, 0x01, 0x00} gives 256, and four 0xFF bytes give -1.
            if (this.metaData.length[0][index] <= 4) {

                byte barr[] = decodeBYTE(index);
                int b_val = 0;
                for (int i = 0; i < barr.length; i++) {
                    // mask each byte so that the sign extension of the signed Java byte
                    // does not leak into the upper bits of the result
                    b_val = (b_val << 8) | (barr[i] & 0xFF);
                }
                return b_val;
            }
            else {
                throw createConversionException(index, "int");
            }

        case 6: // NUM
            try {
                return Integer.parseInt(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }

        case 7: // FLOAT

            val = decodeFLOAT(index);
            // Casting to int saturates at the int limits, so 1e10 becomes 2147483647, which is not
            // equal to the original and is rejected. Fractional values fail the same comparison.
            i_val = (int) val;
            if (i_val == val) {
                return i_val;
            }
            else {
                throw createConversionException(index, "int");
            }
        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
        case 57: // TSECOND
        case 58: // TMINUTE
        case 54: // DAY
        case 55: // WEEK
        case 56: // MONTH
        case 59: // CDAY
            // All of these kinds are decoded as int and returned unchanged, including the date and
            // time kinds that getString formats as text.
            return decodeINT(index);

        case 40: // INT8

            l_val = decodeLONG(index);
            // INT8 is accepted only when it survives narrowing to int. For example, 2^31 becomes
            // -2^31 and is rejected.
            i_val = (int) l_val;
            if (i_val == l_val) {
                return i_val;
            }
            else {
                throw createConversionException(index, "int");
            }
        case 29 : { // STRING
                try {
                    return Integer.parseInt(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "int");
                }

            }
        case 30 : { // XSTRING

            byte[] hex_b = decodeXSTRING(index);
            if (hex_b == null)
                return 0;
            // An XSTRING can hold up to 4 bytes, decoded big-endian like the BYTE case. A null
            // value reads as 0, and an empty array also yields 0.
            if (hex_b.length > 4)
                throw createConversionException(index, "int");

            int i_val2 = 0;
            for (int i = 0; i < hex_b.length; i++) {
                i_val2 = (i_val2 << 8) | (hex_b[i] & 0xFF);
            }
            return i_val2;

        }
        case 23 : case 24 : { // DECF16, DECF34
        	// Decfloat values follow the same plain-string route as getShort, limited to the int
        	// range.
        	String s = decodeDecFloat(index).toPlainString();
            try {
                return Integer.parseInt(AbstractRecord.getIntegerNumber(s));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "int");
            }
        }
        
        
        default:
            throw createConversionException(index, "int");

        }
    }

    /**
     *         Returns the value of a field/parameter as long value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as a long
     *           @return Field/parameter value as long.
     */
    public long getLong(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        double d_val;
        long l_val = 0;

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                // CHAR text is parsed as a long after decodeNUMBER. Text that is not a number
                // becomes a ConversionException with the parse error as its cause.
                return Long.parseLong(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }

        case 2: // BCD

            String num = decodeBCD(index);
            try {
                return Long.parseLong(AbstractRecord.getIntegerNumber(num));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }

        case 4: // BYTE

            // Up to 8 bytes fit in a long. An 8-byte field whose first byte has its high bit set
            // yields a negative result.
            if (this.metaData.length[0][index] <= 8) {
                byte barr[] = decodeBYTE(index);
                long b_val = 0;
                for (int i = 0; i < barr.length; i++) {
                    // mask lowest byte of int as byte is signed in Java but unsigned in SAP
                    b_val = (b_val << 8) | (barr[i] & 0xFF);
                }
                return b_val;
            }
            else {
                throw createConversionException(index, "long");
            }

        case 6: // NUM
            try {
                return Long.parseLong(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }

        case 7: // FLOAT

            d_val = decodeFLOAT(index);
            // A long cast of a double saturates at the long limits, so only whole values within
            // range pass the equality test.
            l_val = (long) d_val;
            if (l_val == d_val) {
                return l_val;
            }
            else {
                throw createConversionException(index, "long");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
        case 57: // TSECOND
        case 58: // TMINUTE
        case 54: // DAY
        case 55: // WEEK
        case 56: // MONTH
        case 59: // CDAY
            // Int-decoded kinds widen to long without any check.
            return decodeINT(index);

        case 51: // UTCLONG
        case 52: // UTCSECOND
        case 53: // UTCMINUTE
        case 40: // INT8
            // UTC kinds return their stored 64-bit value here, whereas getString and getValue
            // format them through UtcTypes.
            return decodeLONG(index);

        case 29 : { // STRING
                try {
                    return Long.parseLong(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "long");
                }

            }
        case 30 : { // XSTRING

            byte[] hex_b = decodeXSTRING(index);
            if (hex_b == null)
                return 0;
            // An XSTRING of up to 8 bytes is accepted. A null value reads as 0.
            if (hex_b.length > 8)
                throw createConversionException(index, "long");

            long l_val2 = 0;
            for (int i = 0; i < hex_b.length; i++) {
                // mask lowest byte of int as byte is signed in Java but unsigned in SAP
                l_val2 = (l_val2 << 8) | (hex_b[i] & 0xFF);
            }

            return l_val2;

        }
        case 23 : case 24 : { // DECF16, DECF34
        	String s = decodeDecFloat(index).toPlainString();
            try {
                // The decfloat plain string is reduced with getIntegerNumber before
                // Long.parseLong, so values outside the long range raise a ConversionException.
                return Long.parseLong(AbstractRecord.getIntegerNumber(s));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "long");
            }
        }
        default:
            throw createConversionException(index, "long");

        }
    }

    /**
     * Returns the value of a field as BigInteger.
     *
     * @param index Field index
     * @return BigInteger value of the field
     * @throws ConversionException Thrown if the field type or value cannot be rendered as BigInteger.
     */
    public BigInteger getBigInteger(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {
        case 0: // CHAR
            try {
                // CHAR text goes through decodeNUMBER and is parsed with no range limit.
                return new BigInteger(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigInteger");
            }

        case 2: // BCD
        	try {
	        	String bcd_val = decodeBCD(index);
	        	// The BCD string is parsed directly, without getIntegerNumber. A value with a
	        	// fractional part such as "12.50" makes BigInteger throw, which becomes a
	        	// ConversionException.
	        	return new BigInteger(bcd_val);
        	}catch(NumberFormatException nfe){
        		throw createConversionException(nfe, index, "java.math.BigInteger");
        	}
        	
        case 6: // NUM
            try {
                return new BigInteger(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigInteger");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            try {
                // The int is formatted and then parsed again, which always succeeds for a decoded
                // int.
                return new BigInteger(Integer.toString(decodeINT(index)));
            }catch(NumberFormatException nfe){
            	throw createConversionException(nfe, index, "java.math.BigInteger");
            }  
            
        case 23 : case 24 : // DECF16, DECF34
        	// BigDecimal.toBigInteger drops any fractional part without rounding, so 12.7 becomes
        	// 12 and -12.7 becomes -12. No ConversionException is raised for fractions here.
        	return decodeDecFloat(index).toBigInteger();
            

        case 29 : // STRING
                try {
                    return new BigInteger(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "java.math.BigInteger");
                }

        case 40: // INT8

            try {
                return new BigInteger(Long.toString(decodeLONG(index)));
            }catch(NumberFormatException nfe){
            	throw createConversionException(nfe, index, "java.math.BigInteger");
            }
            
        default:
            throw createConversionException(index, "java.math.BigInteger");

        }

    }

    /**
     *         Returns the value of a field/parameter as double value.
     *           @param index  Field/parameter index
     *           @throws ConversionException in case the field type or value
     *                    cannot be rendered as a double
     *           @return Field/parameter value as double.
     */
    public double getDouble(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (metaData.type[index]) {

        case 0: // CHAR
            try {
                // CHAR text from decodeNUMBER is parsed with Double.parseDouble, which also
                // accepts forms such as exponents.
                return Double.parseDouble(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "double");
            }

        case 2: // BCD
            try {
                String num = decodeBCD(index);
                return Double.parseDouble(num);
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "double");
            }

        case 6: // NUM
            try {
                return Double.parseDouble(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "double");
            }

        case 7: // FLOAT

            // A FLOAT field is returned exactly as decoded.
            return decodeFLOAT(index);

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            // Integer kinds, INT8 and decfloat widen to double. A long above 2^53 or a DECF34
            // value may lose digits, because a double holds only 53 bits of precision.
            return decodeINT(index);

        case 40: // INT8

            return decodeLONG(index);

        case 29 : // STRING
                try {
                    return Double.parseDouble(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "double");
                }
        case 23: case 24: // DECF16, DECF34
        	// BigDecimal.doubleValue picks the closest double, and it returns infinity for
        	// magnitudes beyond the double range.
        	return decodeDecFloat(index).doubleValue();
            
        default:
            throw createConversionException(index, "double");

        }

    }

    /**
     * Returns the value of a field as BigDecimal.
     * @param index Field/parameter index
     * @throws ConversionException  if the value cannot be converted to BigDecimal
     * @return BigDecimal representation of field/parameter
     */
    public BigDecimal getBigDecimal(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 0: // CHAR
            try {
                return new BigDecimal(decodeNUMBER(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 2: // BCD
            try {
                return new BigDecimal(decodeBCD(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 6: // NUM
            try {
                return new BigDecimal(decodeNUM(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 7: // FLOAT
            try {
                // new BigDecimal(double) captures the exact binary value of the double, and it
                // throws NumberFormatException for NaN or infinity, which the catch turns into a
                // ConversionException.
                BigDecimal ret = new BigDecimal(decodeFLOAT(index));
                // The result is rounded half-even to the field's declared decimals. For example,
                // 0.1 with decimals 2 becomes 0.10, and 2.345 with decimals 2 rounds from its
                // slightly smaller binary value to 2.34.
                ret = ret.setScale(metaData.decimals[index], java.math.BigDecimal.ROUND_HALF_EVEN);
                return ret;
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 10: // INT1
        case 9:  // INT2
        case 8:  // INT
            try {
                // Integer kinds and INT8 convert exactly, with scale 0.
                return new BigDecimal(decodeINT(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 40: // INT8

            try {
                return new BigDecimal(decodeLONG(index));
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }

        case 29 : // STRING
                try {
                    return new BigDecimal(decodeSTRING(index));
                }
                catch (NumberFormatException nfe) {
                    throw createConversionException(nfe, index, "java.math.BigDecimal");
                }
        case 23: case 24: // DECF16, DECF34
            try {
                return decodeDecFloat(index);
            }
            catch (NumberFormatException nfe) {
                throw createConversionException(nfe, index, "java.math.BigDecimal");
            }
        
        default:
            throw createConversionException(index, "java.math.BigDecimal");

        }
    }

    /**
     *         Returns the value of a field as java.util.Date.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be converted to a date value
     *           @return Field/parameter value as Date.
     */
    public Date getDate(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        Date val;
        switch (this.metaData.type[index]) {

        case 1:  // DATE
        case 0:  // CHAR
        case 29: // STRING
                // CHAR and STRING fields are handed to decodeDATE as well, so their content must
                // be in the form that decoder expects.
                val = decodeDATE(index);
                return val;
        case 3: // TIME

                val = decodeTIME(index);
                return val;

        case 51: { // UTCLONG

                long lval = decodeLONG(index);
                // A UTCLONG value is turned into a Date through UtcTypes.UtcLong.toDate.
                return com.sap.conn.jco.util.UtcTypes.UtcLong.toDate(lval);

            }

        default:
            throw createConversionException(index, "java.util.Date");

        }
    }

    /**
     *         Returns the value of a field as java.util.Date holding a time.
     *           @param index  Field/parameter index
     *           @throws ConversionException if the field cannot be converted to a time value
     *           @return Field/parameter value as Date.
     */
    public Date getTime(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);
        Date val;
        switch (this.metaData.type[index]) {

        case 3:  // TIME
        case 0:  // CHAR
        case 29: // STRING
                // TIME, CHAR and STRING all use decodeTIME. DATE fields are not accepted here and
                // fall to the exception.
                val = decodeTIME(index);
                return val;

        case 51: { // UTCLONG
                long lval = decodeLONG(index);
                // A UTCLONG is accepted by both getDate and getTime and gives the same Date from
                // each.
                return com.sap.conn.jco.util.UtcTypes.UtcLong.toDate(lval);
            }

        default:
            throw createConversionException(index, "java.util.Date");

        }

    }

    /**
     * Returns the value of a field as byte array.
     * <br>This method is usually used to read the content of byte, xstring and string fields.
     * <br>If the underlying type is a char or string, it is converted to a byte array by using UTF-8 encoding.
     * <br>For other field types byte arrays are only returned if no conversion is needed, otherwise a
     * ConversionException will be thrown.
     *
     * @param index  Field/parameter index
     * @throws ConversionException  if the value is not a byte, decfloat, char, string or xstring field
     * @return field value as byte array
     */
    public byte[] getByteArray(int index) {
    	 checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 4: // BYTE
        case 23: case 24: // DECF16, DECF34
        	
                // For decfloat fields, the stored big-endian bytes are returned as they are, the
                // same bytes getString decodes.
                return decodeBYTE(index);

        case 0: { // CHAR
            	// CHAR text is encoded as UTF-8, so non-ASCII characters take two to four bytes.
            	// The array can therefore be longer than the field's character length.
            	return decodeCHAR(index).getBytes(StandardCharsets.UTF_8);
        }
                
        case 29: // STRING
                // STRING content is encoded the same way, as UTF-8.
                return decodeSTRING(index).getBytes(StandardCharsets.UTF_8);

        case 30: // XSTRING
                return decodeXSTRING(index);
           
        default:
            throw createConversionException(index, "byte[]");

        }
    }

    /**
     * Returns the value of a field as char[].
     * <br>This method is usually used to read the content of char, numc and string fields.
     * 
     * @param index  Field/parameter index
     * @throws ConversionException  if the value is not a char, date, time, numc or string field
     * @return field value as char array, an empty array for an unset string
     */
    public char[] getCharArray(int index) {
    	checkRowCapacity();
        metaData.checkIndex(index);

        switch (this.metaData.type[index]) {

        case 0: // CHAR
        case 1: // DATE
        case 3: // TIME
        case 6: // NUM
                return decodeCHARARRAY(index);

        case 29: // STRING
        	String val = decodeSTRING(index);
        	// A null STRING returns the shared empty array instead of null.
        	if (val == null)
        		return JCoRuntime.EMPTY_CHAR_ARRAY;
        	
        	// Otherwise a new array holds a copy of the string's characters, so changing the
        	// returned array does not affect the decoded String.
        	char[] ret = new char[val.length()];
        	val.getChars(0, val.length(), ret, 0);
            return ret;
                
        default:
            throw createConversionException(index, "char[]");

        }
    }

	// from AbstractRecord.4.java

    /**
     * UTF-8 bytes for the codes read through decodeCHAR and decodeSTRING, raw bytes for the
     * decodeBYTE and decodeXSTRING codes. Any other type code is rejected instead of being
     * converted.
     */
    @Override
	public InputStream getBinaryStream(int index) {
        // The row and index checks run before metaData.type is indexed, so a bad index fails there
        // and not inside a decode hook.
        checkRowCapacity();
        metaData.checkIndex(index);
        switch (metaData.type[index]) {
            case 0:
                return new ByteArrayInputStream(decodeCHAR(index).getBytes(StandardCharsets.UTF_8));
            case 4:
                return new ByteArrayInputStream(decodeBYTE(index));
            case 29:
                return new ByteArrayInputStream(decodeSTRING(index).getBytes(StandardCharsets.UTF_8));
            case 30:
                return new ByteArrayInputStream(decodeXSTRING(index));
            default:
                throw createConversionException(index, "java.io.InputStream");
        }
    }

    /**
     * Only the codes read as text through decodeCHAR or decodeSTRING can be streamed as
     * characters. Binary codes are rejected here, though getBinaryStream accepts them.
     */
    @Override
	public Reader getCharacterStream(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        switch (metaData.type[index]) {
            case 0:
                return new StringReader(decodeCHAR(index));
            case 29:
                return new StringReader(decodeSTRING(index));
            default:
                throw createConversionException(index, "java.io.Reader");
        }
    }

    /**
     * Gives back the nested table from decodeTABLE only when the field's type code is 99, and
     * otherwise a ConversionException naming JCoTable.
     */
    @Override
	public DefaultTable getTable(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        if (metaData.type[index] == 99) {
            return decodeTABLE(index);
        }
        throw createConversionException(index, "com.sap.conn.jco.JCoTable");
    }

    /**
     * The false flag is passed to decodeABAPOBJECT here, just as toJSONDocument does. encodeField
     * passes true when it parses an object.
     */
    @Override
	public DefaultAbapObject getAbapObject(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        if (metaData.type[index] == 16) {
            return decodeABAPOBJECT(index, false);
        }
        throw createConversionException(index, "com.sap.conn.jco.JCoAbapObject");
    }

    /**
     * Gives the nested structure from decodeSTRUCTURE only for type code 17.
     */
    @Override
	public DefaultStructure getStructure(int index) {
        checkRowCapacity();
        metaData.checkIndex(index);
        if (metaData.type[index] == 17) {
            return decodeSTRUCTURE(index);
        }
        throw createConversionException(index, "com.sap.conn.jco.JCoStructure");
    }
    
    // toXML
    @Override
	public String toXML(int index) {
        // Unlike the typed getters this checks only the index, not the row capacity. Tables and
        // structures become a full XML document named after the field, and any other field becomes
        // a single element.
        metaData.checkIndex(index);
        try {
            switch (metaData.type[index]) {
                case 99:
                    return XMLWriter.createXMLDocument(decodeTABLE(index), metaData.name[index]);
                case 17:
                    return XMLWriter.createXMLDocument(decodeSTRUCTURE(index), metaData.name[index]);
                default:
                    // element takes the tag from m_tags, which only encode fills otherwise
                    XMLWriter w = new XMLWriter();
                    w.m_tags = new String[metaData.numFields];
                    w.m_tags[index] = w.escape(metaData.name[index]);
                    return w.element(this, index).toString();
            }
        } catch (Exception ex) {
            // Any failure while building the XML, checked or unchecked, comes back as a
            // ConversionException with "XML" as the target type.
            throw createConversionException(ex, index, "XML");
        }
    }
    
    @Override
	public String toXML(String fieldName) {
        // The name is resolved through metaData.indexOf, and the index-based overload then does
        // the work and its checks.
        return toXML(metaData.indexOf(fieldName));
    }
    
    @Override
	public String toXML() {
        // Serializes the whole record, with the record name from metaData as the root.
        return XMLWriter.createXMLDocument(this, metaData.recName);
    }
    

    //toJSON
    @Override
	public String toJSON() {
        // A StringWriter collects the text, so the result is whatever was written before any
        // failure.
        StringWriter sw = new StringWriter();
        try {
            toJSON(sw);
        } catch (IOException ioe) {
            // An IOException is traced as critical and not rethrown, so callers get back a string
            // that may be partial and no exception.
            Trace.fireTraceCritical(new StringBuilder(150)
                    .append("[JCoAPI] JCoRecord.toJSON(")
                        .append(metaData.getName())
                    .append(") threw ").append(ioe.toString())
                    .toString()
            );
        }
        return sw.toString();
    }
    
    /**
     * Writes the document and then flushes. Nested structures and tables call this same method, so
     * the writer is flushed after each of them too.
     */
    @Override
	public void toJSON(Writer writer) throws IOException {
        toJSONDocument(writer);
        writer.flush();
    }
    
    /**
     * Writes every field in metaData order as JSON, choosing the form from metaData.getType. Text,
     * date, time, binary and timestamp-like codes become quoted strings, numeric codes become bare
     * numbers, and nested records are written by recursion.
     */
    protected void toJSONDocument(Writer writer) throws IOException {
        
        // vector, i.e. no field name so do NOT add "{" or "}" delimiters
        boolean isVector = (metaData.numFields == 1) && (metaData.name[0].length() == 0);

        // A record with exactly one field whose name is empty is a vector. Its value is written
        // bare, with no braces and no name, and readValuesFromJSON reads it the same way.
        if (!isVector) {
            writer.write('{');
        }
        for (int i = 0; i < metaData.numFields; ++i) {
            // A comma goes before every field except the first, so no comma trails the last value.
            if (i != 0) {
                writer.write(',');
            }
            if (!isVector) {
                writer.write('"');
                writer.write(metaData.name[i]);
                writer.write(JSON_END_NAME);
            }
            switch (metaData.getType(i)) {
                // Codes 0 and 6 are both written as escaped quoted text from the char array,
                // without building a String.
                case 0:
                case 6:
                    writer.write('"');
                    toJSONString(writer, decodeCHAR_AS_ARRAY(i));
                    writer.write('"');
                    break;

                case 1: {
                    final String str = decodeCHAR(i);
                    // An 8-character value is split as 4-2-2 with hyphens, so "12345678" becomes
                    // "1234-56-78". Any other length is written unchanged inside quotes.
                    if (str.length() == 8) {
                        final char[] buffer = new char[10];
                        str.getChars(0, 4, buffer, 0); //year	
                        buffer[4] = '-';
                        str.getChars(4, 6, buffer, 5);  //month
                        buffer[7] = '-';
                        str.getChars(6, 8, buffer, 8); //day

                        writer.write('"');
                        writer.write(buffer, 0, 10);
                        writer.write('"');
                        break;
                    }
                    writer.write('"');
                    writer.write(str);
                    writer.write('"');
                    break;
                }

                case 3: {
                    final String str = decodeCHAR(i);
                    // A 6-character value is split as 2-2-2 with colons, so "123456" becomes
                    // "12:34:56". Any other length is written unchanged.
                    if (str.length() == 6) {
                        final char[] buffer = new char[8];
                        str.getChars(0, 2, buffer, 0); // hour
                        buffer[2] = ':';
                        str.getChars(2, 4, buffer, 3); // minute
                        buffer[5] = ':';
                        str.getChars(4, 6, buffer, 6); // second

                        writer.write('"');
                        writer.write(buffer, 0, 8);
                        writer.write('"');
                        break;
                    }
                    writer.write('"');
                    writer.write(str);
                    writer.write('"');
                    break;
                }

                // The decodeBCD text is written unquoted, so it appears as a JSON number.
                case 2:
                    writer.write(decodeBCD(i));
                    break;
                    
                // Codes 8, 9 and 10 all go through decodeINT and are written as bare decimal
                // integers.
                case 10:
                case 9:
                case 8:
                    writer.write(Integer.toString(decodeINT(i)));
                    break;
                    
                case 40:
                    writer.write(Long.toString(decodeLONG(i)));
                    break;

                case 7:
                    writer.write(Double.toString(decodeFLOAT(i)));
                    break;

                // The bytes from decodeBYTE are read as a big-endian 16-digit decimal float and
                // written as plain decimal text, without an exponent.
                case 23:
                {
                	byte[] value = decodeBYTE(i);
                    writer.write(DecFloat.toPlainString(DecFloatType.DECFLOAT16_BE, value, 0, value.length));
                    break;
                }

                // Same as code 23, but the bytes are read as a 34-digit decimal float.
                case 24:
                {
                	byte[] value = decodeBYTE(i);
                    writer.write(DecFloat.toPlainString(DecFloatType.DECFLOAT34_BE, value, 0, value.length));
                    break;
                }
                
                case 29:
                	writer.write('"');
                    final String str = decodeSTRING(i);
                    // A null string gives an empty quoted value "", so on reading it back the
                    // field gets an empty string, not null.
                    if (str != null) {
                        toJSONString(writer, str);
                    }
                	writer.write('"');
                    break;

                // Binary values are written as Base64 inside quotes, and encodeField decodes them
                // again with Codecs.Base64.
                case 30:
                	writer.write('"');
                    writer.write(Codecs.Base64.encodeAsCharArray(decodeXSTRING(i)));
                    writer.write('"');
                    break;
                    
                case 4:
                	writer.write('"');
                    writer.write(Codecs.Base64.encodeAsCharArray(decodeBYTE(i)));
                    writer.write('"');
                    break;
                    
                // The nested structure writes its own braces and fields through its toJSON.
                case 17:
                    decodeSTRUCTURE(i).toJSON(writer);
                    break;
                    
                case 16:
                {
                    DefaultAbapObject obj = decodeABAPOBJECT(i, false);
                    // A missing object is written as the bare literal null, which encodeField
                    // recognizes by matching its four letters.
                    if (obj == null) {
                        writer.append("null");
                    } else {
                        obj.toJSON(writer);
                    }
                    break;
                }
                
                case 99:
                    decodeTABLE(i).toJSON(writer);
                    break;
                    
                // Codes 51 to 53 keep a long and codes 54 to 59 an int. Each is written as quoted
                // text by the UtcTypes formatter that matches its code.
                case 51:
                	writer.write('"');
                    writer.write(UtcTypes.UtcLong.toString(decodeLONG(i)));
                	writer.write('"');
                    break;
                    
                case 52:
                	writer.write('"');
                    writer.write(UtcTypes.UtcSecond.toString(decodeLONG(i)));
                    writer.write('"');
                	break;
                    
                case 53:
                	writer.write('"');
                    writer.write(UtcTypes.UtcMinute.toString(decodeLONG(i)));
                    writer.write('"');
                	break;
                    
                case 54:
                	writer.write('"');
                    writer.write(UtcTypes.DtDay.toString(decodeINT(i)));
                	writer.write('"');
                    break;
                    
                case 55:
                	writer.write('"');
                    writer.write(UtcTypes.DtWeek.toString(decodeINT(i)));
                	writer.write('"');
                	break;
                    
                case 56:
                	writer.write('"');
                    writer.write(UtcTypes.DtMonth.toString(decodeINT(i)));
                    writer.write('"');
                	break;
                    
                case 57:
                	writer.write('"');
                    writer.write(UtcTypes.TSecond.toString(decodeINT(i)));
                	writer.write('"');
                	break;
                    
                case 58:
                	writer.write('"');
                    // Codes 58 and 59 narrow the decoded int to short, because their formatters
                    // take a short.
                    writer.write(UtcTypes.TMinute.toString((short) decodeINT(i)));
                    writer.write('"');
                	break;
                    
                case 59:
                	writer.write('"');
                    writer.write(UtcTypes.Cday.toString((short) decodeINT(i)));
                    writer.write('"');
                	break;
                    
                // A type code with no JSON form stops serialization with a ConversionException.
                // Text already written for earlier fields stays in the writer.
                default:
                    throw createConversionException(i, "java.lang.String");
            }
        }
        // Closes the object opened at the start. It is skipped for vectors, just as the opening
        // brace is.
        if (!isVector) {
            writer.append('}');
        }
    }
    
    /**
     * Escapes one value for use inside JSON quotes. A character above '"' (0x22) is written
     * unchanged unless it is '/' or '\\', so non-ASCII text passes through raw. A character at or
     * below 0x22 gets a short escape when one exists. Space, '!' and '"' are the printable ones
     * here: space and '!' are written literally and '"' gets a backslash escape.
     */
    protected static void toJSONString(Writer writer, char[] value) throws IOException {
        final int len = value.length;
        for (int i = 0; i < len; ++i) {
            final char ch = value[i];
            if (ch > '"') {
                switch (ch) {
                    case '/':
                        writer.write("\\/");
                        break;
                    case '\\':
                        writer.write("\\\\");
                        break;
                    default:
                        writer.write(ch);
                        break;
                }
            } else {
                switch (ch) {
                    case '\b':
                        writer.write("\\b");
                        break;
                    case '\t':
                        writer.write("\\t");
                        break;
                    case '\n':
                        writer.write("\\n");
                        break;
                    case '\f':
                        writer.write("\\f");
                        break;
                    case '\r':
                        writer.write("\\r");
                        break;
                    case '"':
                        writer.write("\\\"");
                        break;
                    case '!':
                        writer.write('!');	// 33
                        break;
                    case ' ':
                        writer.write(' ');	// 32
                        break;
                    default:
                        writer.write("\\u00");
                        writer.write(HEXDIGIT[ch >> 4]);
                        writer.write(HEXDIGIT[ch & 0xf]);
                        break;
                }
            }
        }
    }
    
    /**
     * The same escaping rules as the char[] overload, but for a CharSequence. A change to one must
     * be made to the other, or CHAR and STRING fields will be escaped differently.
     */
    protected static void toJSONString(Writer writer, CharSequence value) throws IOException {
        final int len = value.length();
        for (int i = 0; i < len; ++i) {
            final char ch = value.charAt(i);
            if (ch > '"') {
                switch (ch) {
                    case '/':
                        writer.write("\\/");
                        break;
                    case '\\':
                        writer.write("\\\\");
                        break;
                    default:
                        writer.write(ch);
                        break;
                }
            } else {
                switch (ch) {
                    case '\b':
                        writer.write("\\b");
                        break;
                    case '\t':
                        writer.write("\\t");
                        break;
                    case '\n':
                        writer.write("\\n");
                        break;
                    case '\f':
                        writer.write("\\f");
                        break;
                    case '\r':
                        writer.write("\\r");
                        break;
                    case '"':
                        writer.write("\\\"");
                        break;
                    case '!':
                        writer.write('!');	// 33
                        break;
                    case ' ':
                        writer.write(' ');	// 32
                        break;
                    default:
                        writer.write("\\u00");
                        writer.write(HEXDIGIT[ch >> 4]);
                        writer.write(HEXDIGIT[ch & 0xf]);
                        break;
                }
            }
        }
    }
    
    //fromJSON
    @Override
	public void fromJSON(Reader reader) {
        // Wraps the reader in a JSonParser and fills this record's fields from it. Fields missing
        // from the input keep their current values.
        readValuesFromJSON(new JSonParser(reader));
    }

    @Override
	public void fromJSON(String data) {
        // The reader is closed only after parsing returns normally. An exception from parsing
        // skips the close.
        StringReader reader = new StringReader(data);
        fromJSON(reader);
        reader.close();
    }
    
    
    /**
     * Reads one JSON object or vector into this record. Nested structures and tables use it too,
     * so they share this parser.
     */
    protected void readValuesFromJSON(JSonParser parser) {

        //vector
        boolean isVector = (metaData.numFields == 1) && (metaData.name[0].length() == 0);

        try {
            // The vector form has no braces or names, so values are read by position instead.
            if (isVector) {
                readValuesFromVector(parser);
                return;
            }
            // Parsing fails unless the object starts with '{'.
            parser.assertChar('{');
            boolean assumeComma = false;
            // The peeked character only stops the loop on '}'. Any other character is pushed back
            // with undo so that the comma or name parsers see it.
            while (parser.nextNonBlankChar() != '}') {
                parser.undo();
                // No comma is expected before the first member. After that a comma must come
                // before each member.
                if (assumeComma) {
                    parser.assertChar(',');
                }
                // Member names are matched against the field names in hashOfIndices. A name with
                // no matching field gives null, and that member is skipped, not rejected.
                Integer fieldIndex = metaData.hashOfIndices.get(parser.nextString());
                parser.assertChar(':');
                if (fieldIndex != null) {
                    encodeField(parser, fieldIndex);
                    assumeComma = true;
                } else {
                    // skipField consumes the unknown value, and its result decides whether a comma
                    // is required before the next member.
                    assumeComma = parser.skipField();
                }
            }
        } catch (IOException ioe) {
            // An IOException is traced and rethrown unchecked, so the caller learns that the input
            // was not read completely. Fields stored before the failure keep their new values.
            Trace.fireTraceCritical(new StringBuilder(150)
                    .append("[JCoAPI] JCoRecord.readValuesFromJSON(")
                        .append(metaData.getName())
                    .append(") threw ").append(ioe.toString())
                    .toString()
            );
            throw new JCoRuntimeException(JCoException.JCO_ERROR_SERIALIZATION, ioe.toString(), ioe);
        }
    }

    /**
     * Reads the values by position, separated by commas, starting with field 0, with no
     * surrounding brackets.
     */
    private void readValuesFromVector(JSonParser parser) throws IOException {
        if (metaData.numFields <= 0) {
            return;
        }
        encodeField(parser, 0);
        for (int i = 1; i < metaData.numFields; i++) {
            parser.assertChar(',');
            encodeField(parser, i);
        }
    }

    /**
     * Parses one value of the field's type from the current parser position and stores it through
     * the matching encode hook. Only after success is the field marked initialized. Any exception
     * leaves that mark unset for this field.
     */
    private void encodeField(JSonParser parser, int fieldIndex) throws IOException {
        switch (metaData.getType(fieldIndex)) {

            case 0:
            case 6:
                encodeCHAR(parser.nextString(), fieldIndex);
                break;
                
            case 2:
            {
                String nextValue = parser.nextFloatAsString();
                // A value in exponent form is first expanded with BigDecimal, because encodeBCD
                // receives plain text. For example "1.5E2" becomes "150".
                if (!StringUtil.endsWithExponent(nextValue, true)) {
                    encodeBCD(nextValue, fieldIndex);
                } else {
                    try {
                        encodeBCD(new BigDecimal(nextValue.trim()).toPlainString(), fieldIndex);
                    } catch (ConversionException ce) {
                        throw createConversionException(fieldIndex, "java.lang.String", nextValue, ce);
                    } catch (NumberFormatException nfe) {
                        // Text that BigDecimal cannot parse is reported with the offending value
                        // but no cause, while a ConversionException from encodeBCD is kept as the
                        // cause.
                        throw createConversionException(fieldIndex, "java.lang.String", nextValue);
                    }
                }
                break;
            }

            // Dates and times come in as JSON strings, and any failure from the encoder is wrapped
            // with the input text so the bad value can be seen.
            case 1: {
                String nextValue = parser.nextString();
                try {
                    encodeDATE(nextValue, fieldIndex);
                } catch (Exception ex) {
                    throw createConversionException(fieldIndex, "java.lang.String", nextValue, ex);
                }
                break;
            }

            case 3: {
                String nextValue = parser.nextString();
                try {
                    encodeTIME(nextValue, fieldIndex);
                } catch (Exception ex) {
                    throw createConversionException(fieldIndex, "java.lang.String", nextValue, ex);
                }
                break;
            }
            
            case 10:
            case 9:
            case 8:
                // The parser takes an integer written either as a bare number or as a quoted
                // string. Code 40 does the same for longs.
                encodeINT(parser.nextIntOrIntString(), fieldIndex);
                break;

            case 40:
                encodeLONG(parser.nextLongOrLongString(), fieldIndex);
                break;
                
            case 7:
                encodeFLOAT(Double.parseDouble(parser.nextFloatAsString()), fieldIndex);
                break;

            case 23:
            case 24:
            	// Both decimal float codes are parsed through BigDecimal. A malformed number
            	// throws NumberFormatException here without being wrapped.
            	encodeDecFloat(new BigDecimal(parser.nextFloatAsString()), fieldIndex);
            	break;
            	
            case 29:
                // string
                encodeSTRING(parser.nextString(), fieldIndex);
                break;
                
            case 30:
                encodeXSTRING(Codecs.Base64.decode(parser.nextString()), fieldIndex);
                break;
 
            case 4:
                encodeBYTE(Codecs.Base64.decode(parser.nextString()), fieldIndex);
                break;
                
            // The current nested structure is read, filled in place from the JSON, and written
            // back with encodeSTRUCTURE, so the nested record is replaced as a whole.
            case 17:
                DefaultStructure struct = decodeSTRUCTURE(fieldIndex);
                struct.readValuesFromJSON(parser);
                encodeSTRUCTURE(struct, fieldIndex);
                break;

            // Tables follow the same read, fill and write-back pattern. The table parses its own
            // array form through readValuesFromJSON.
            case 99:
                DefaultTable table = decodeTABLE(fieldIndex);
                table.readValuesFromJSON(parser);
                encodeTABLE(table, fieldIndex);
                break;

            case 16: {
                // Anything other than '{' must spell out null letter by letter. Any other literal
                // fails in assertChar, and a match stores a null object.
                if (parser.nextNonBlankChar() != '{') {
                    parser.undo();
                    parser.assertChar('n');
                    parser.assertChar('u');
                    parser.assertChar('l');
                    parser.assertChar('l');
                    encodeABAPOBJECT(null, fieldIndex);
                    break;
                }
                // The '{' has already been consumed by the peek, so undo pushes it back before the
                // object parses itself, because its own parsing expects to see the brace.
                DefaultAbapObject obj = decodeABAPOBJECT(fieldIndex, true);
                parser.undo();
                obj.readValuesFromJSON(parser);
                encodeABAPOBJECT(obj, fieldIndex);
                break;
            }
            
            // The UtcTypes and date-part codes arrive as strings and are parsed by the matching
            // UtcTypes parser before being stored as long or int. This matches the quoted form
            // toJSONDocument writes.
            case 51:
                encodeLONG(UtcTypes.UtcLong.parse(parser.nextString()), fieldIndex);
                break;
                
            case 52:
                encodeLONG(UtcTypes.UtcSecond.parse(parser.nextString()), fieldIndex);
                break;
                
            case 53:
                encodeLONG(UtcTypes.UtcMinute.parse(parser.nextString()), fieldIndex);
                break;
                
            case 54:
                encodeINT(UtcTypes.DtDay.parse(parser.nextString()), fieldIndex);
                break;
                
            case 55:
                encodeINT(UtcTypes.DtWeek.parse(parser.nextString()), fieldIndex);
                break;
                
            case 56:
                encodeINT(UtcTypes.DtMonth.parse(parser.nextString()), fieldIndex);
                break;
                
            case 57:
                encodeINT(UtcTypes.TSecond.parse(parser.nextString()), fieldIndex);
                break;
                
            case 58:
                encodeINT(UtcTypes.TMinute.parse(parser.nextString()), fieldIndex);
                break;
                
            case 59:
                encodeINT(UtcTypes.Cday.parse(parser.nextString()), fieldIndex);
                break;

            // A type code with no JSON reader is rejected. No input value is reported, because
            // none was read.
            default:
                throw createConversionException(fieldIndex, "java.lang.String", (String) null);
        }

        // Reached only when the switch completes normally.
        setInitialized(fieldIndex);
    }
    
    /**
     * Converts one string to the field's type. A null or empty string resets the field through
     * initializeField and returns without marking it edited. Most parse failures are collected in
     * conversion_error and reported together after the switch.
     */
    @Override
	public void setValue(int index, String value) {
       checkRowCapacity();
       metaData.checkIndex(index);
       if (value == null || value.length() == 0) {
               initializeField(index);
               return;
       }
       // Set by the catch blocks so that one ConversionException, carrying the original text, is
       // thrown after the switch.
       boolean conversion_error = false;
       switch (metaData.type[index]) {
               case 0:
                       encodeCHAR(value, index);
                       break;

               case 2:
            	   // The same exponent expansion as the JSON path. Here an unparsable number sets
            	   // the flag, while an encoder failure is wrapped at once with its cause.
            	   if (!StringUtil.endsWithExponent(value, true)) {
            		   encodeBCD(value, index);
            	   } else {
            		   try {
            			   encodeBCD(new BigDecimal(value.trim()).toPlainString(), index);
            		   } catch (ConversionException ce) {
            			   throw createConversionException(index, "java.lang.String", value, ce);
            		   } catch (NumberFormatException nfe) {
            			   conversion_error = true;
            		   }
            	   }
            	   break;

               // Any exception from date or time encoding counts as a plain conversion error, and
               // the cause is dropped.
               case 1:
                       try {
                               encodeDATE(value, index);
                       } catch (Exception ex) {
                               conversion_error = true;
                       }
                       break;

               case 3: {
                       try {
                               encodeTIME(value, index);
                       } catch (Exception ex) {
                               conversion_error = true;
                       }
                       break;
               }

               // Binary codes take hexadecimal text here, whereas the JSON path uses Base64. Any
               // runtime failure while decoding or encoding sets the flag.
               case 4:
                       try {
                               encodeBYTE(Codecs.Hex.decode(value), index);
                       } catch (RuntimeException re) {
                               conversion_error = true;
                       }
                       break;

               // Code 6 goes through encodeNUM here, whereas the JSON reader stores the same code
               // with encodeCHAR.
               case 6:
                       try {
                               encodeNUM(value, index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 7:
                       try {
                               encodeFLOAT(Double.parseDouble(value), index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 10:
               case 9:
               case 8:
                       try {
                               // Codes 8, 9 and 10 share the int parser, so text outside the int
                               // range also ends in the conversion error.
                               encodeINT(Integer.parseInt(value), index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 40:
                       try {
                               encodeLONG(Long.parseLong(value), index);
                       } catch (NumberFormatException nfe) {
                               conversion_error = true;
                       }
                       break;

               case 23:
               case 24:
                       // NumberFormatException extends RuntimeException, so it must be caught
                       // first. That way malformed text sets the flag, while other runtime
                       // failures from encodeDecFloat are wrapped with their cause.
                       try {
                               encodeDecFloat(new BigDecimal(value), index);
                       } catch (NumberFormatException nfe) {
                           conversion_error = true;
                       } catch (RuntimeException re) {
                    	   throw createConversionException(index, "java.lang.String", value, re);
                       }
                       break;

               case 29:
                       encodeSTRING(value, index);
                       break;

               case 30:
                       try {
                               encodeXSTRING(Codecs.Hex.decode(value), index);
                       } catch (RuntimeException re) {
                               conversion_error = true;
                       }
                       break;
               // For codes 51 to 59 no exception is caught, so a UtcTypes parse failure reaches
               // the caller unchanged and not as a ConversionException.
               case 51: {
            	   long lval = UtcTypes.UtcLong.parse(value);
                   encodeLONG(lval, index);
                   break;
               }                   
               case 52: {
                   long lval = UtcTypes.UtcSecond.parse(value);
                   encodeLONG(lval, index);
                   break;
               }                   
               case 53: {
                   long lval = UtcTypes.UtcMinute.parse(value);
                   encodeLONG(lval, index);
                   break;
               }                   
               case 54: {
                   int ival = UtcTypes.DtDay.parse(value);
                   encodeINT(ival, index);
                    break;
               }                   
               case 55: {
                   int ival = UtcTypes.DtWeek.parse(value);
                   encodeINT(ival, index);
                   break;
               }                   
               case 56: {
                   int ival = UtcTypes.DtMonth.parse(value);
                   encodeINT(ival, index);
                   break;
               }                   
               case 57: {
                   int ival = UtcTypes.TSecond.parse(value);
                   encodeINT(ival, index);
                   break;
               }                   
               // The short results for codes 58 and 59 widen to int for encodeINT.
               case 58: {
                   short sval = UtcTypes.TMinute.parse(value);
                   encodeINT(sval, index);
                   break;
               }                   
               case 59: {
                   short sval = UtcTypes.Cday.parse(value);
                   encodeINT(sval, index);
                   break;
               }                   
               // A type code with no string conversion, such as a table or structure, is always
               // reported as a conversion error.
               default:
                       conversion_error = true;
       }
       // Thrown before setEdited, so a rejected value never marks the field edited.
       if (conversion_error) {
               throw createConversionException(index, "java.lang.String", value);
       }
       // Reached only after a successful encode. It marks the field edited, while the JSON path
       // marks fields initialized instead.
       setEdited(index);
    }

	// from AbstractRecord.5.java

	/**
	 * Resolves the name once through metaData.indexOf, then reads the class name recorded for that
	 * index.
	 */
	public final String getClassNameOfValue(String name) {
		int index = metaData.indexOf(name);
		return metaData.getClassNameOfField(index);
	}

	/**
	 * The name-based getters below all delegate to their index-based overloads, so conversion
	 * rules live in one place per type.
	 */
	public final Object getValue(String name) {
		return getValue(metaData.indexOf(name));
	}

	public final String getString(String name) {
		return getString(metaData.indexOf(name));
	}

	public final char getChar(String name) {
		return getChar(metaData.indexOf(name));
	}

	public final short getShort(String name) {
		return getShort(metaData.indexOf(name));
	}

	public final int getInt(String name) {
		return getInt(metaData.indexOf(name));
	}

	public final long getLong(String name) {
		return getLong(metaData.indexOf(name));
	}

	public final BigInteger getBigInteger(String name) {
		return getBigInteger(metaData.indexOf(name));
	}

	public final double getDouble(String name) {
		return getDouble(metaData.indexOf(name));
	}

	public final BigDecimal getBigDecimal(String name) {
		return getBigDecimal(metaData.indexOf(name));
	}

	public final Date getDate(String name) {
		return getDate(metaData.indexOf(name));
	}

	public final Date getTime(String name) {
		return getTime(metaData.indexOf(name));
	}

	public final byte[] getByteArray(String name) {
		return getByteArray(metaData.indexOf(name));
	}

	public final char[] getCharArray(String name) {
		return getCharArray(metaData.indexOf(name));
	}

	public final InputStream getBinaryStream(String name) {
		return getBinaryStream(metaData.indexOf(name));
	}

	public final Reader getCharacterStream(String name) {
		return getCharacterStream(metaData.indexOf(name));
	}

	public final DefaultTable getTable(String name) {
		return getTable(metaData.indexOf(name));
	}

	public JCoAbapObject getAbapObject(String name) {
		return getAbapObject(metaData.indexOf(name));
	}

	public final DefaultStructure getStructure(String name) {
		return getStructure(metaData.indexOf(name));
	}

	/**
	 * Writes the zero value for the field's type: empty text, numeric 0, an empty byte array or
	 * the DECF zero patterns. For example, a DATE field becomes the 8-character text "00000000"
	 * and a TIME field "000000", both stored through encodeCHAR. Type codes not listed, such as 17
	 * or 99, are left as they are but are still marked edited. The setters call this for null or
	 * empty input and return right away, because the field is already flagged here.
	 */
	protected void initializeField(int index) {
		switch (metaData.type[index]) {
			case 0: // CHAR
				encodeCHAR("", index);
				break;
			case 2: // BCD
				encodeBCD("0", index);
				break;
			case 7: // FLOAT
				encodeFLOAT(0, index);
				break;
			case 8: // INT
			case 9: // INT2
			case 10: // INT1
				encodeINT(0, index);
				break;
			case 40: // INT8
				encodeLONG(0, index);
				break;
			case 29: // STRING
				encodeSTRING("", index);
				break;
			case 4: // BYTE
				encodeBYTE(JCoRuntime.EMPTY_BYTE_ARRAY, index);
				break;
			case 30: // XSTRING
				encodeXSTRING(JCoRuntime.EMPTY_BYTE_ARRAY, index);
				break;
			case 1: // DATE
				encodeCHAR("00000000", index);
				break;
			case 3: // TIME
				encodeCHAR("000000", index);
				break;
			case 6: // NUM
				encodeNUM(0, index);
				break;
			case 23: // DECF16
				encodeBYTE(JCoRuntime.DECF16_ZERO, index);
				break;
			case 24: // DECF34
				encodeBYTE(JCoRuntime.DECF34_ZERO, index);
				break;
			case 51: // UTCLONG
			// 52 and 53 share the UTCLONG path and get a zero long.
			case 52:
			case 53:
				encodeLONG(0, index);
				break;
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				// Codes 54 to 59 hold int-sized values, so they are zeroed with encodeINT.
				encodeINT(0, index);
				break;
			default:
				break;
		}
		setEdited(index);
	}

	/**
	 * Accepts a single character. For integer types it must be one decimal digit: '7' stores 7,
	 * while 'a' gives 'a' - '0' = 49, which is out of 0..9 and throws.
	 */
	public void setValue(int index, char value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 0:
				encodeCHAR(value, index);
				break;
			case 8:
			case 9:
			case 10:
			case 40:
				int i = value - '0';
				if (i >= 0 && i <= 9) {
					encodeINT(i, index);
				} else {
					throw createConversionException(index, "char", new String(new char[] { value }));
				}
				break;
			case 29:
				String str =  new String( new char[] { value } );
				encodeSTRING( str, index );
				break;
			case 6:
				encodeNUM(new char[] { value }, 0, 1, index);
				break;
			default:
				throw createConversionException(index, "char", new String(new char[] { value }));
		}
		setEdited(index);
	}

	public void setValue(int index, char[] value) {
		// A null array passes length 0, so the next overload resets the field instead of failing.
		setValue(index, value, 0, value != null ? value.length : 0);
	}

	public void setValue(int index, char[] value, int offset, int len) {
		checkRowCapacity();
		metaData.checkIndex(index);
		// A null array or zero length resets the field, and initializeField already marks it
		// edited. That is why setEdited sits only in the else branch.
		if (value == null || (len == 0)) {
			initializeField(index);
		} else {
		    if (len < 0 || offset < 0) {
		      throw new IllegalArgumentException("Illegal negative " + (len < 0 ? "length" : "offset") + " argument [" + (len < 0 ? len : offset) + "] was passed for setting field " + metaData.name[index] + " in record " + metaData.recName);
		    }
		    // Bounds check, for example a 5-char array with offset 3 and len 3 needs 6 chars and
		    // throws.
		    if (value.length < offset + len) {
		    	throw new IllegalArgumentException("Character array length [" + value.length + "] is smaller than the passed offset [" + offset + "] and length [" + len + "] arguments for setting field " + metaData.name[index] + " in record " + metaData.recName);
		    }
		    switch (metaData.type[index]) {
				case 0:
					encodeCHARS(value, offset, len, index);
					break;
				case 6:
					encodeNUM(value, offset, len, index);
					break;
				case 29:
					String str =  new String(value, offset, len);
					encodeSTRING( str, index );
					break;
				case 1:
					// DATE text whose length equals the field length, e.g. 8 chars for an 8-char
					// field, is copied verbatim without validation. Any other length is parsed
					// through encodeDATE, and a parse failure is wrapped in a ConversionException.
					if (len != metaData.getLength(index)) {
						try {
							String dateStr = new String(value, offset, len);
							encodeDATE( dateStr, index );
						}
						catch (Exception e) {
							throw createConversionException(index, "char[]", new String(value, offset, len), e);
						}
					} else {
						encodeCHARS(value, offset, len, index);
					}
					break;
				case 3:
					// TIME follows the same rule: exact-length text is copied as is, and other
					// lengths go through encodeTIME.
					if (len != metaData.getLength(index)) {
						try {
							String timeStr = new String(value, offset, len);
							encodeTIME( timeStr, index );
						}
						catch (Exception e) {
							throw createConversionException(index, "char[]", new String(value, offset, len), e);
						}
					}
					else {
						encodeCHARS(value, offset, len, index);
					}
					break;
				default: {
					try {
						// Other types fall back to the String overload. Its ConversionException is
						// rethrown so the message names char[] as the source type.
						setValue(index, new String(value, offset, len));
					} catch (ConversionException ce) {
						throw createConversionException(index, "char[]", new String(value, offset, len));
					}
					break;
				}
			}
			setEdited(index);
		}
	}

	public void setValue(int index, short value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {
			case 8:
			case 9:
			case 10:
			case 40:
				encodeINT(value, index);
				break;
			case 0:
				str = Short.toString(value);
				// CHAR fields reject numbers whose decimal text is longer than metaData.blength
				// for the field, e.g. "-123" has 4 characters and fails for a blength of 3.
				// Nothing is truncated.
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Short value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR( str, index );
				break;
			case 29:
				encodeSTRING(Short.toString(value), index );
				break;
			case 6:
				// NUM takes no negative values, since the sign cannot be stored.
				if (value < 0) throw createConversionException(index, "short", Short.toString(value));
				encodeNUM(value, index);
				break;
			case 2:
				encodeBCD(Short.toString(value), index);
				break;
			case 7:
				encodeFLOAT(value, index);
				break;
			case 4:
				byte[] bValue = new byte[1];
				// A BYTE field of one byte only takes values that survive the cast, i.e.
				// -128..127. For example, 200 casts to -56, so the check fails and throws.
				bValue[0] = (byte)value;
				if (bValue[0] != value) {
					throw createConversionException(index, "short", Short.toString(value));
				}
				encodeBYTE(bValue, index);
				break;
			case 30:
				byte[] xstringVal = new byte[1];
				xstringVal[0] = (byte)value;
				if (xstringVal[0] != value) {
					throw createConversionException(index, "short", Short.toString(value));
				}
				encodeXSTRING( xstringVal, index );
				break;
			case 23:
				// DECIMAL64 allows 16 significant digits, which any short holds exactly.
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			case 58:
			case 59:
				// For codes 58 and 59, UtcTypes.checkRange validates the value before it is stored
				// as an int.
				UtcTypes.checkRange(value, metaData.type[index]);
				encodeINT(value, index);
				break;

			default:
				throw createConversionException(index, "short", null);
		}
		setEdited(index);
	}

	public void setValue(int index, int value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {

			case 8:
			case 9:
			case 10:
			case 40:
				encodeINT(value, index);
				break;

			case 6:
				// Negative ints are refused for NUM for the same reason as in the short overload.
				if (value < 0) throw createConversionException(index, "int", Integer.toString(value));
				encodeNUM(value, index);
				break;

			case 0:
				str = Integer.toString(value);
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Integer value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR( str, index );
				break;

			case 29:
				encodeSTRING(Integer.toString(value), index );
				break;

			case 2:
				encodeBCD(Integer.toString(value), index);
				break;

			case 7:
				encodeFLOAT(value, index);
				break;

			case 23:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				UtcTypes.checkRange(value, metaData.type[index]);
				encodeINT(value, index);
				break;

			default:
				throw createConversionException(index, "int", null);
		}
		setEdited(index);
	}

	public void setValue(int index, long value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {
			case 40:
				encodeLONG(value, index);
				break;

			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				UtcTypes.checkRange(value, metaData.type[index]);
				// UtcTypes.checkRange runs before the narrowing cast, so the cast only ever sees
				// checked values.
				encodeINT((int)value, index);
				break;

			case 9:
				// INT2 only takes longs that survive a cast to short: 40000 casts to -25536, the
				// values differ, and a ConversionException is thrown.
				short sValue = (short)value;
				if (value != sValue) {
					throw createConversionException(index, "long", Long.toString(value));
				}
				encodeINT(sValue, index);
				break;

			case 8:
				// INT uses the same round-trip test with an int cast, so values outside the 32-bit
				// range throw.
				int iValue = (int)value;
				if (value != iValue) {
					throw createConversionException(index, "long", Long.toString(value));
				}
				encodeINT(iValue, index);
				break;

			case 6:
				encodeNUM(value, index);
				break;

			case 0:
				str = Long.toString(value);
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Long value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR(str, index);
				break;

			case 29:
				encodeSTRING(Long.toString(value), index );
				break;

			case 2:
				encodeBCD(Long.toString(value), index);
				break;

			case 7:
				encodeFLOAT(value, index);
				break;

			case 10:
				// INT1 is checked explicitly against 0..255 rather than by a cast, because a byte
				// cast would refuse 128..255.
				if (value < 0 || value > 255) {
					throw createConversionException(index, "long", Long.toString(value));
				}
				encodeINT((int)value, index);
				break;

			case 23:
				// DECIMAL64 rounds to 16 significant digits, so a 19-digit long such as
				// 1234567890123456789 becomes 1.234567890123457E+18. DECIMAL128 (34 digits) below
				// holds any long exactly.
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 51:
			case 52:
			case 53:
				UtcTypes.checkRange(value, metaData.type[index]);
				encodeLONG(value, index);
				break;

			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			default:
				throw createConversionException(index, "long", null);
		}
		setEdited(index);
	}

	public void setValue(int index, double value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str;
		switch (metaData.type[index]) {
			case 7:
				encodeFLOAT(value, index);
				break;

			case 2:
				// BCD takes the text made by dtoa with the field's decimal count from
				// metaData.decimals, so the scale follows the field definition.
				encodeBCD(dtoa(value, metaData.decimals[index]), index);
				break;

			case 0:
				// Double.toString may give exponent form, e.g. "1.0E10". That text is stored as is
				// if it fits blength.
				str = Double.toString(value);
				if (str.length() > metaData.blength[index]) {
					throw new ConversionException("Double value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
				}
				encodeCHAR( str, index );
				break;

			case 29:
				encodeSTRING( Double.toString(value), index );
				break;

			case 23:
				// The exact binary value of the double is rounded to 16 digits: 0.1 becomes
				// 0.1000000000000000.
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
				break;
			case 24:
				encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
				break;

			default:
				throw createConversionException(index, "double", null);
		}
		setEdited(index);
	}

	public void setValue(int index, BigDecimal value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 2:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// toPlainString avoids exponent notation: a BigDecimal of 1E+3 is encoded
						// as "1000", not "1E+3". The same text is used for the CHAR length check
						// and the STRING value below.
						encodeBCD(value.toPlainString(), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigDecimal", value.toPlainString(), e);
					}
				}
				break;

			case 0:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					String str = value.toPlainString();
					if (str.length() > metaData.blength[index]) {
						throw new ConversionException("java.math.BigDecimal value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
					}
					encodeCHAR(str, index);
				}
				break;

			case 29:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeSTRING( value.toPlainString(), index );
				}
				break;

			case 7:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					// FLOAT takes doubleValue(), so digits beyond double precision are lost
					// without an error.
					encodeFLOAT(value.doubleValue(), index);
				}
				break;

			case 23:
			case 24:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// The BigDecimal goes to encodeDecFloat without rounding here, and any
						// exception it throws becomes a ConversionException carrying the plain
						// text.
						encodeDecFloat(value, index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigDecimal", value.toPlainString(), e);
					}
				}
				break;

			default:
				throw createConversionException(index, "java.math.BigDecimal", null);
		}
		setEdited(index);
	}
	public void setValue(int index, BigInteger value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		String str = null;
		switch (metaData.type[index]) {
			case 8:
			case 9:
			case 10:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						str = value.toString();
						// Integer fields parse the decimal text with Integer.parseInt, so
						// 2147483648 raises NumberFormatException, which is wrapped in a
						// ConversionException.
						encodeINT(Integer.parseInt(str), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", str, e);
					}
				}
				break;
			case 0:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					str = value.toString();
					if (str.length() > metaData.blength[index]) {
						throw new ConversionException("java.math.BigInteger value '" + str + "' has too many digits for type CHAR field " + metaData.name[index] + " in record " + metaData.recName);
					}
					encodeCHAR(str, index);
				}
				break;
			case 29:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeSTRING( value.toString(), index );
				}
				break;
			case 40:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// str is assigned inside the call so the catch block can report the text
						// that failed Long.parseLong.
						encodeLONG(Long.parseLong(str = value.toString()), index);
					}
					catch (NumberFormatException nfe) {
						throw createConversionException(index, "java.math.BigInteger", str, nfe);
					}
				}
				break;
			case 6:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						encodeNUM( str = value.toString(), index );
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", str, e);
					}
				}
				break;
			case 2:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						encodeBCD( str = value.toString(), index );
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", str, e);
					}
				}
				break;
			case 23:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// DECIMAL64 rounds BigIntegers longer than 16 digits, and DECIMAL128 below
						// rounds those longer than 34 digits.
						encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", value.toString(), e);
					}
				}
				break;
			case 24:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL128), index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.math.BigInteger", value.toString(), e);
					}
				}
				break;
			default:
				throw createConversionException(index, "java.math.BigInteger", null);
		}
		setEdited(index);
	}

	public void setValue(int index, byte[] value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 4:
				// An empty array is treated like null and resets the field, so an edited BYTE or
				// XSTRING field is never set to zero-length content through this path.
				if (value == null || value.length == 0) {
					initializeField(index);
					return;
				} else {
					encodeBYTE(value, index);
				}
				break;

			case 30:
				if (value == null || value.length == 0) {
					initializeField(index);
					return;
				} else {
					encodeXSTRING( value, index );
				}
				break;

			default:
				throw createConversionException(index, "byte[]", null);
		}
		setEdited(index);
	}

	public void setValue(int index, Date value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		switch (metaData.type[index]) {
			case 1:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeDATE(value, index);
				}
				break;

			case 3:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					encodeTIME( value, index );
				}
				break;

			case 51:
				if (value == null) {
					initializeField(index);
					return;
				} else {
					try {
						// UTCLONG converts the Date to a long through UtcTypes.UtcLong.parse and
						// range-checks it with code 51 before storing. Any failure is reported
						// with the Date formatted by UtcLong.toString.
						long timestamp = UtcTypes.UtcLong.parse( value );
						UtcTypes.checkRange(timestamp, 51);
						encodeLONG(timestamp, index);
					}
					catch (Exception e) {
						throw createConversionException(index, "java.util.Date", UtcTypes.UtcLong.toString(value), e);
					}
				}
				break;

			default:
				throw createConversionException(index, "java.util.Date", null);
		}
		setEdited(index);
	}

	public void setValue(int index, JCoStructure value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		// Only fields with type code 17 accept structures. The message uses the passed structure's
		// metadata name.
		if (metaData.type[index] != 17) {
			throw createConversionException(index, "com.sap.conn.jco.JCoStructure", value.getMetaData().getName());
		}
		// encodeSTRUCTURE needs the DefaultStructure implementation, so any other JCoStructure is
		// refused before the cast.
		if (!(value instanceof DefaultStructure)) {
			throw new IllegalArgumentException( "Only structures created by JCo are allowed" );
		}
		encodeSTRUCTURE( ((DefaultStructure)value), index );
		setEdited(index);
	}

	public void setValue(int index, JCoTable value) {
		checkRowCapacity();
		metaData.checkIndex(index);
		// Only fields with type code 99 accept tables, and only the DefaultTable implementation
		// can be cast for encodeTABLE.
		if (metaData.type[index] != 99) {
			throw createConversionException(index, "com.sap.conn.jco.JCoTable", value.getMetaData().getName());
		}
		if (!(value instanceof DefaultTable )) {
			throw new IllegalArgumentException( "Only tables created by JCo are allowed" );
		}
		encodeTABLE(((DefaultTable)value), index);
		setEdited(index);
	}

	// from AbstractRecord.6.java

  /**
   * Dispatches on the runtime class, and the first match wins. null takes the String branch
   * because that test comes first. Short is widened to int and Float to double, so those values
   * follow the int and double overloads. An object that is both a JCoStructure and a JCoTable goes
   * to the structure overload because that test is earlier.
   */
  public void setValue(int index, Object value)
  {
   if(value == null || value instanceof String) {
      setValue(index, (String)value);
    }
    else if(value instanceof Integer) {
      setValue(index, ((Integer)value).intValue());
    }
    else if(value instanceof Long) {
      setValue(index, ((Long)value).longValue());
    }
    else if(value instanceof Short) {
      setValue(index, ((Short)value).intValue());
    }
    else if(value instanceof Double) {
      setValue(index, ((Double)value).doubleValue());
    }
    else if(value instanceof Float) {
      setValue(index, ((Float)value).doubleValue());
    }
    else if(value instanceof BigDecimal) {
      setValue(index, (BigDecimal)value);
    }
    else if(value instanceof BigInteger) {
      setValue(index, (BigInteger)value);
    }
    else if(value instanceof byte[]) {
      setValue(index, (byte[])value);
    }
    else if(value instanceof char[]) {
      setValue(index, (char[])value);
    }
    else if(value instanceof Date) {
      setValue(index, (Date)value);
    }
    else if(value instanceof JCoStructure) {
      setValue(index, (JCoStructure)value);
    }
    else if(value instanceof JCoTable) {
      setValue(index, (JCoTable)value);
    }
    else if(value instanceof JCoAbapObject) {
      setValue(index, (JCoAbapObject)value);
    }
    else {
      // For an unsupported class the row and index checks run first, so a bad row or index is
      // reported ahead of the conversion error. value cannot be null here because null took the
      // first branch.
      checkRowCapacity();
      metaData.checkIndex(index);
      throw createConversionException(index, value.getClass().getName(), null);
    }
  }

  /**
   * Takes an abap object only for a field with type code 16, and only if it is a
   * DefaultAbapObject. It then requires the field's declared class name to appear among the
   * object's parent classes or implemented interfaces. Example: a field declared with class name X
   * accepts an object whose parentClasses list contains X. Otherwise the interface list is
   * searched, and if both searches fail a ConversionException names both types.
   */
  public void setValue(int index, JCoAbapObject abapObject){
    checkRowCapacity();
    metaData.checkIndex(index);
    if(metaData.type[index]!=16) {
      throw createConversionException(index, JCoAbapObject.class.getName(), abapObject.getMetaData().getName());
    }

    if (!(abapObject instanceof DefaultAbapObject)) {
      throw new IllegalArgumentException("Only ABAP objects created by JCo are allowed");
    }

    boolean                assignable                = false;
    // The comparison uses exact String.equals on names, so the declared name must match an entry
    // character for character.
    String                  childMetaDataClifName     = (metaData.getClassMetaData(index)).getName();
    DefaultAbapObject defaultAbapObject   = (DefaultAbapObject)abapObject;
    DefaultClassMetaData defaultAbapObjectMetaData = (DefaultClassMetaData)defaultAbapObject.metaData;
    assignable = childMetaDataClifName.equals(defaultAbapObjectMetaData.getName());

    for (int i=0; !assignable && i<defaultAbapObjectMetaData.parentClasses.size();i++) {
      if (childMetaDataClifName.equals(defaultAbapObjectMetaData.parentClasses.get(i))) {
        assignable = true;
        break;
      }
    }
    
    if (!assignable) { // not found as parent class, check interfaces
      for (int i=0; i<defaultAbapObjectMetaData.implementedInterfaces.size();i++) {
        if (childMetaDataClifName.equals(defaultAbapObjectMetaData.implementedInterfaces.get(i))) {
          assignable = true;
          break;
        }
      }
      
    }

    if (assignable) {
      // The buffer is written and the field marked edited only after the type check passes, so a
      // rejected object leaves the field as it was.
      encodeABAPOBJECT(defaultAbapObject, index);
      setEdited(index);
      return;
    }
    else {
      throw new ConversionException(new StringBuilder(200).append("Cannot assign an AbapObject instance of type ").append(defaultAbapObjectMetaData.getName()).append(" to field ").append(metaData.name[index]).append(" allowing type ").append(childMetaDataClifName).toString());
    }
  }

  /**
   * Sets the string representation of the value in the specified field.
   * @param name   the field name
   * @param value  the string to be stored in the field
   */
  public void setValue(String name, String value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the character array in the specified field. The array is copied into the 
   * structure record.
   * 
   * @param name    the field name
   * @param value   the char array to be copied to the specified field.
   */
  public void setValue(String name, char[] value)
  {
    // A null array is passed on with length 0 instead of being dereferenced here; the index
    // overload decides what a null array means.
    setValue(metaData.indexOf(name), value, 0, (value != null ? value.length : 0));
  }
  
  public void setValue(String name, char[] value, int from, int length)
  {
    setValue(metaData.indexOf(name), value, from, length);
  }

  /**
   * Sets the char value to the specified field.
   * 
   * @param name    the field name
   * @param value   the char value
   */
  public void setValue(String name, char value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the short value to the specified field.
   * 
   * @param name    the field name
   * @param value   the short value
   */
  public void setValue(String name, short value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the int value to the specified field.
   * 
   * @param name    the field name
   * @param value   the int value
   */
  public void setValue(String name, int value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the long value to the specified field.
   * 
   * @param name    the field name
   * @param value   the long value
   */
  public void setValue(String name, long value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the double value to the specified field.
   * 
   * @param name    the field name
   * @param value   the double value
   */
  public void setValue(String name, double value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the float value to the specified field.
   * 
   * @param index   the field index (starting with 0)
   * @param value   the float value
   */
  public void setValue(int index, float value)
  {
    // Floats are widened to double, so they share the double path and its conversion rules.
    setValue(index, (double)value);
  }

  /**
   * Sets the float value to the specified field.
   * 
   * @param name    the field name
   * @param value   the float value
   */
  public void setValue(String name, float value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the string representation of a <tt>BigDecimal</tt> value in the specified field.
   * 
   * @param name    the field name
   * @param value   the <tt>BigDecimal</tt> value
   */
  public void setValue(String name, BigDecimal value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the string representation of a {@link java.math.BigInteger}
   * value in the specified field.
   * 
   * @param name    the field name
   * @param value   the big integer value
   */
  public void setValue(String name, BigInteger value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the value of a byte field.
   * 
   * @param index   the field index (of a byte type field)
   * @param value   the byte value
   */
  public void setValue(int index, byte value)
  {
    // The row and index checks run before metaData.type is read, so the switch never indexes past
    // the field arrays.
    checkRowCapacity();
    metaData.checkIndex(index);
    // Type codes not listed here fall to default and throw a conversion exception that names byte.
    // setEdited runs only when an encoder returns without throwing.
    switch ((int) metaData.type[index]) {
      case 0:
        // For code 0 the field must be one unit long as measured by getUnicodeByteLength. The byte
        // is then stored as a single char with space padding. The cast sign-extends, so (byte)-1
        // becomes the char 0xFFFF.
        if(metaData.getUnicodeByteLength(index) > 1) {
          throw new ConversionException(
            new StringBuilder(150).append("Cannot convert a single byte value into a type ").append(AbstractMetaData.getJCOTypeString(0))
                        .append(" array for field ").append(metaData.name[index]).append(" in record ")
                        .append(metaData.recName).toString());
        }
        encodeCHAR((char)value, index);
        break;
      case 2:
        // The byte's decimal text goes through encodeBCD, so -5 becomes "-5" and the field's digit
        // and decimal limits apply.
        encodeBCD(Byte.toString(value), index);
        break;
      case 4:
        // Code 4 is measured with getByteLength rather than getUnicodeByteLength; only a one-unit
        // field can take a single byte.
        if(metaData.getByteLength(index) > 1) {
          throw new ConversionException(
            new StringBuilder(150).append("Cannot convert a single byte value into a type ").append(AbstractMetaData.getJCOTypeString(4))
                        .append(" array for field ").append(metaData.name[index]).append(" in record ")
                        .append(metaData.recName).toString());
        }
        byte[] barr = {value};
        encodeBYTE(barr, index);
        break;
      case 6:
        // Negative bytes are rejected here, so the message carries the original byte rather than
        // the long that encodeNUM would report.
        if(value < 0) {
          throw createConversionException(index, "byte", Byte.toString(value));
        }
        encodeNUM(value, index);
        break;
      case 8:
      case 9:
      case 10:
        // encodeINT applies the range for each code, so for code 10 a negative byte is rejected
        // there.
        encodeINT(value, index);
        break;
      case 23:
        // Codes 23 and 24 both build the BigDecimal with DECIMAL64 precision, which represents any
        // byte value exactly.
        encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
        break;
      case 24:
        encodeDecFloat(new BigDecimal(value, MathContext.DECIMAL64), index);
        break;
      case 29:
        char[] carr = {(char)value};
        encodeSTRING(new String(carr), index);
        break;
      case 30:
        byte[] barray = {value};
        encodeXSTRING(barray, index);
        break;
      default:
        throw createConversionException(index, "byte", null);
    }
    setEdited(index);
  }

  /**
   * Sets the value of a byte field.
   * 
   * @param name   the field name (of a byte type field)
   * @param value  the byte value
   */
  public void setValue(String name, byte value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the value of a byte array field.
   * 
   * @param name   the field name (of a byte array type field)
   * @param value  the byte array value
   */
  public void setValue(String name, byte[] value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets the value of a date field.
   * 
   * @param name   the field name (of a date field)
   * @param value  the <tt>java.util.Date</tt> value
   */
  public void setValue(String name, Date value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets a structure record to the specified field. The structure record is copied into 
   * the field. 
   * 
   * @param name     the field name (of a structure field)
   * @param value    the structure record
   */
  public void setValue(String name, JCoStructure value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets a table record to the specified field. The table record is copied into 
   * the field. 
   * 
   * @param name     the field name (of a table field)
   * @param value    the table record
   */
  public void setValue(String name, JCoTable value)
  {
    setValue(metaData.indexOf(name), value);
  }

  /**
   * Sets an object to the specified field. The object is converted to its appropriate 
   * representation for the field.
   * 
   * @param name   the field name
   * @param value  the object to be stored to the field
   */
  public void setValue(String name, Object value)
  {
    setValue(metaData.indexOf(name), value);
  }
  
  public void setValue(String name, JCoAbapObject abapObject){
    setValue(metaData.indexOf(name), abapObject);
  }

  /**
   * Returns an indicator if a value was set for a field.
   * 
   * @param index  the field index (starting with 0).
   * @return true, if a value was set for the field, false otherwise.
   */
  public boolean isInitialized(int index)
  {
    metaData.checkIndex(index);
    // A cleared flag bit is taken as proof of initialization without any further check.
    boolean initialized = (flags[index] & 1) == 0; // a set bit means not initialized
    // Only fields still flagged as not initialized, with code 17 (decoded as a structure) or 99
    // (decoded as a table), get the deeper check. Every other field returns the flag directly.
    if (!initialized &&
        (metaData.type[index] == 17 ||
            metaData.type[index] == 99
            )) {
      switch (metaData.type[index])
      {
        case 17:
          {
            // A nested structure counts as initialized as soon as any one of its fields does. The
            // first hit is recorded with setInitialized before returning true. If no field is
            // initialized the flag is left untouched and false is returned.
            AbstractRecord struct = decodeSTRUCTURE(index);
            int numFields = struct.getFieldCount();
            for(int i=0; i<numFields; i++) {
              if (struct.isInitialized(i)) {
                setInitialized(index);
                return true;
              }
            }
            return false;
          }
        case 99:
          {
            // The table is checked field by field through this same method, so nested structure or
            // table fields inside it recurse the same way.
            AbstractRecord table = decodeTABLE(index);
            int numFields = table.getFieldCount();
            for(int i=0; i<numFields; i++) {
              if (table.isInitialized(i)) {
                setInitialized(index);
                return true;
              }
            }
            return false;
          }
        default:
          return true;
      }
    } else {
      return initialized;
    }
  }

  /**
   * Returns an indicator if a value was set for a field.
   * 
   * @param name   the field name
   * @return true, if a value was set for the field, false otherwise.
   */
  public boolean isInitialized(String name)
  {
    return isInitialized(metaData.indexOf(name));
  }

  /**
   * A null value is written as an empty string, which here makes the whole field spaces. Longer
   * input is cut to blength chars and shorter input is right-padded with spaces. Example: with
   * blength 5, "ab" gives "ab   " and "abcdefg" gives "abcde".
   */
  public final void encodeCHAR(String value, int index)
  {
    if(value == null) {
      value = "";
    }
    // This choice of target buffer is repeated in every encoder: recType 4 sends writes to the
    // current row.
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int iend = ioffset + ilength;
    
    ilength = Math.min(value.length(), ilength);
    value.getChars(0, ilength, temp_data, ioffset);
    // Fill white spaces
    ioffset += ilength;
    while(ioffset < iend) {
      temp_data[ioffset++] = ' ';
    }
  }

  /**
   * Assumes blength is at least 1. The char goes to the first position and the remaining blength -
   * 1 positions become spaces.
   */
  protected final void encodeCHAR(char value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int iend = ioffset + ilength;
    temp_data[ioffset] = value;

    // Fill white spaces
    ioffset++;
    while(ioffset < iend) {
      temp_data[ioffset++] = ' ';
    }
  }

  /**
   * value must not be null, because its length is read here.
   */
  public final void encodeCHARS(char[] value, int index)
  {
    encodeCHARS(value, 0, value.length, index);
  }

  /**
   * Copies min(length, blength) chars starting at from. That range must lie inside value, or
   * System.arraycopy throws IndexOutOfBoundsException.
   */
  public final void encodeCHARS(char[] value, int from, int length, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int iend = ioffset + ilength;
    ilength = Math.min(length, ilength);
    System.arraycopy(value, from, temp_data, ioffset, ilength);

    // Fill white spaces
    ioffset += ilength;
    while(ioffset < iend) {
      temp_data[ioffset++] = ' ';
    }
  }

  public final void encodeINT(int value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    int itype = metaData.type[index];
    // The type code decides both the allowed range and the layout in the buffer.
    switch(itype) {
      case 9:
      case 58:
      case 59:
        // These codes hold one 16-bit char, so the value must fit in a short. A negative value is
        // stored as its low 16 bits in two's complement, so -2 becomes 0xFFFE.
        if(value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
          throw createConversionException(index, "int", Integer.toString(value));
        }
        temp_data[ioffset] = (char)value;
        break;
      case 10:
        if(value < 0 || value > 255) {
          throw createConversionException(index, "int", Integer.toString(value));
        }
        // A value in 0..255 goes into the high byte of the single char, so 0x7F is stored as
        // 0x7F00.
        temp_data[ioffset] = (char)((value & 0xFF) << 8);
        break;
      case 8:
      case 40:
      case 54:
      case 55:
      case 56:
      case 57:
        // Write the value big-endian, 16 bits per char
        while(iend > ioffset) {
          // Fills from the last char backwards, taking the low 16 bits each time. With blength 2,
          // 0x12345678 gives 0x1234 then 0x5678. The arithmetic shift carries the sign, so -1
          // fills every char with 0xFFFF.
          temp_data[--iend] = (char)(value & 0xFFFF);
          value >>= 16;
        }
        break;      
      default:
        throw createConversionException(index, "int", null);
    }
  }

  /**
   * The type is not checked here. Whatever field the index names, the long is written in 16-bit
   * chunks, most significant first, across blength chars, and high chunks are dropped when blength
   * is under 4.
   */
  public final void encodeLONG(long value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];

    while(iend > ioffset) {
      temp_data[--iend] = (char)(value & 0xFFFF);
      value >>= 16;
    }
  }

  /**
   * Stores the bit pattern from Double.doubleToLongBits, most significant 16 bits first. A field
   * narrower than 4 chars keeps only the low-order chunks.
   */
  protected final void encodeFLOAT(double value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    long lval = Double.doubleToLongBits(value);
    while(iend > ioffset) {
      temp_data[--iend] = (char)(lval & 0xFFFF);
      lval >>= 16;
    }
  }

  /**
   * Writes a non-negative long as zero-padded decimal digits that fill the whole field.
   */
  public final void encodeNUM(long value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; //For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    if(value < 0) {
      throw createConversionException(index, "long", Long.toString(value));
    }

    // length is used as the digit count. If it exceeds blength the exception is thrown before
    // anything is written.
    int length = StringUtil.stringLength(value);
    if(length > ilength) {
      throw new ConversionException(
        "Value '" + value + "' has too many digits for type NUM field " + metaData.name[index] + " in record " + metaData.recName);
    }

    // Insert leading zeros
    for(int i = ilength - length; i > 0; i--) {
      temp_data[ioffset++] = '0';
    }

    for(int i = length; i > 0; i--) {
      // ioffset already points past the zero padding, and digits are written right to left.
      // Example: blength 5, value 42, digit count 2: "000" is written, then '2' at the last
      // position and '4' before it, giving "00042".
      int r = (int)(value % 10); // Remainder to be stored into current position
      temp_data[ioffset + i - 1] = (char)('0' + r); // Write the ascii repres. of (r mod 10)
      value /= 10; // Next value
    }
  }

  /**
   * Accepts only digits once trailing blanks are dropped and leading zeros skipped; leading blanks
   * and signs fail the character check. Example: blength 6 and "0042 " give "000042". An empty or
   * all-zero string gives all zeros. value must not be null.
   */
  public final void encodeNUM(String value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int start = -1;
    int end = value.length();
    while(--end >= 0 && value.charAt(end) == ' ') { /* Do Nothing */
    }
    end++; // Move from the last non-blank to the first trailing blank
    // start stops on the first non-zero char or at end, so end - start counts the significant
    // digits compared with blength.
    while(++start < end && value.charAt(start) == '0') { /* Do Nothing */
    }

    // Check for illegal chars
    for(int i = start; i < end; i++) {
      char c = value.charAt(i);
      if(c < '0' || c > '9') {
        throw createConversionException(index, "java.lang.String", value);
      }
    }

    // Check for number of digits
    if(end - start > ilength) {
      // Thrown before any write, so an oversized value leaves the field unchanged.
      throw new ConversionException(
        "Value \"" + value + "\" has too many digits for type NUM field " + metaData.name[index] + " in record " + metaData.recName);
    }

    // Insert leading zeros
    for(int i = ilength - (end - start); i > 0; i--) {
      temp_data[ioffset++] = '0';
    }

    // Write the digits
    for(int i = start; i < end; i++) {
      temp_data[ioffset++] = value.charAt(i);
    }
  }

  /**
   * Follows the same rules as the String overload over value[offset, offset+length). The blank
   * scan stops at offset, so it never reads before the slice.
   */
  public final void encodeNUM(char[] value, int offset, int length, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int ilength = metaData.blength[index];
    int start = offset - 1;
    int end = offset + length;
    while(--end >= offset && value[end] == ' ') { /* Do Nothing */
    }
    end++; // Move from the last non-blank to the first trailing blank

    while(++start < end && value[start] == '0') { /* Do Nothing */
    }

    // Check for illegal chars
    for(int i = start; i < end; i++) {
      char c = value[i];
      if(c < '0' || c > '9') {
        throw createConversionException(index, "char[]", new String(value, offset, length));
      }
    }

    // Check for number of digits
    if(end - start > ilength) {
      throw new ConversionException(
        "Value [" + new String(value, offset, length) + "] has too many digits for type NUM field " + metaData.name[index] + " in record " + metaData.recName);
    }

    // Insert leading zeros
    for(int i = ilength - (end - start); i > 0; i--) {
      temp_data[ioffset++] = '0';
    }

    // Write the digits
    for(int i = start; i < end; i++) {
      temp_data[ioffset++] = value[i];
    }
  }

  /**
   * Packs a decimal string into digit nibbles followed by one sign nibble, with the decimal point
   * fixed ldecimals digits before the sign.
   */
  protected final void encodeBCD(CharSequence value, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    // ilength is the digit count, twice length[0][index] minus one. For example, length 3 gives 5
    // digit nibbles (0..4), with the sign at nibble 5.
    int ilength = metaData.length[0][index] * 2 - 1;
    int ldecimals = metaData.decimals[index];

    // Set all digits to 0
    for(int i = ioffset; i < iend; i++) {
      // Zeroing first means unused leading digit positions read as 0, and blank or zero-only input
      // leaves a zero value.
      temp_data[i] = 0;
    }

    // Set sign to positive
    temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));

    // ignore whitespaces
    int firstChar = 0, lastChar = value.length() - 1;
    while(firstChar <= lastChar && value.charAt(firstChar) == ' ') {
      firstChar++;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value.charAt(firstChar) == '0') {
      firstChar++;
    }

    // ignore whitespaces
    while(firstChar <= lastChar && value.charAt(lastChar) == ' ') {
      lastChar--;
    }

    // Blank or zero-only input returns here with the positive zero already written.
    if(firstChar > lastChar) {
      return;
    }

    boolean signNegative = false;
    char c = value.charAt(firstChar);
    if(c == '-') { // negative number
      signNegative = true;
      ++firstChar;
    }
    else if(c == '+') { // positive number with + sign
      ++firstChar;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value.charAt(firstChar) == '0') {
      firstChar++;
    }

    // Input such as "-0" ends here, after the sign is consumed, still carrying the positive sign
    // set above.
    if(firstChar > lastChar) {
      return;
    }

    // Find decimal point
    int dot = firstChar;
    // dot stops on the first '.', or one past lastChar when there is none.
    while(dot <= lastChar && value.charAt(dot) != '.') {
      dot++;
    }

    // ignore trailing zeros
    while(dot <= lastChar && value.charAt(lastChar) == '0') {
      // Trailing zeros are trimmed only when a point exists. "120" keeps its zeros, "1.50" is read
      // as "1.5", and "1.0" as "1." with no fraction digits.
      lastChar--;
    }

    // lfraction counts fraction digits and is -1 when there is no point; lradix counts integer
    // digits. Example: 5 digits and 2 decimals with "12.5" gives lradix 2 (not above 3) and
    // lfraction 1 (not above 2), so it fits. "1234" fails with lradix 4.
    int lfraction = lastChar - dot;
    int lradix = dot - firstChar;
    if(lradix > ilength - ldecimals || lfraction > ldecimals) {
      throw new ConversionException(
        new StringBuilder(200).append("Value \"").append(value)
                    .append("\" cannot be encoded as a BCD of length ").append(ilength).append(" with ")
                    .append(ldecimals).append(" decimal places").append(" for field ")
                    .append(metaData.name[index]).append(" in record ")
                    .append(metaData.recName).toString());
    }

    // Set sign nibble
    if(signNegative) {
      // The sign nibble already holds 0xC from above. OR-ing 0xD onto it yields 0xD because 0xC |
      // 0xD equals 0xD, and OR-ing 0xC again leaves 0xC.
      temp_data[ioffset + (ilength >> 2)] |= (0xD << (3 - (ilength & 3) << 2));
    }
    else {
      temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));
    }

    // k is the nibble index of the first integer digit, chosen so that the fraction ends right
    // before the sign. Example: 5 digits, 2 decimals and lradix 2 give k = 1, so "12.5" fills
    // nibbles 0..4 with 0, 1, 2, 5, 0.
    int k = ilength - lradix - ldecimals;

    // Set radix
    while(firstChar < dot) {
      int digit = value.charAt(firstChar) - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value \"").append(value).append("\" cannot be encoded as a BCD. Invalid digit '")
                      .append(value.charAt(firstChar)).append("' encountered").toString());
      }
      // Nibble k lives in char k >> 2 at shift (3 - (k & 3)) * 4, four nibbles per char with the
      // first in the top bits. For "12.5" above, char 0 becomes 0x0125 and char 1 becomes 0x0C00.
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++k;
      ++firstChar;
    }

    // Set fraction
    firstChar = dot + 1;
    // The fraction runs from just after the point to the trimmed lastChar. With no point, dot + 1
    // is past lastChar and the loop is skipped. A second '.' fails the digit check.
    while(firstChar <= lastChar) {
      int digit = value.charAt(firstChar) - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value \"").append(value).append("\" cannot be encoded as a BCD. Invalid digit '")
                      .append(value.charAt(firstChar)).append("' encountered").toString());
      }
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++firstChar;
      ++k;
    }
  }

  /**
   * Packs value[offset, offset+length) exactly as the CharSequence overload does; only the scan
   * bounds and the error text differ.
   */
  protected final void encodeBCD(char[] value, int offset, int length, int index)
  {
    char[] temp_data = recType == 4 ? tableDataRows[row] : data; // For Row
    int ioffset = metaData.boffset[index];
    int iend = ioffset + metaData.blength[index];
    int ilength = metaData.length[0][index] * 2 - 1;
    int ldecimals = metaData.decimals[index];

    // Set all digits to 0
    for(int i = ioffset; i < iend; i++) {
      temp_data[i] = 0;
    }

    // Set sign to positive
    temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));

    // ignore whitespaces
    int firstChar = offset, lastChar = offset + length - 1;
    while(firstChar <= lastChar && value[firstChar] == ' ') {
      firstChar++;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value[firstChar] == '0') {
      firstChar++;
    }

    // ignore whitespaces
    while(firstChar <= lastChar && value[lastChar] == ' ') {
      lastChar--;
    }

    // Blank or zero-only slices return with the positive zero already written.
    if(firstChar > lastChar) {
      return;
    }

    boolean signNegative = false;
    char c = value[firstChar];
    if(c == '-') { // negative number
      signNegative = true;
      ++firstChar;
    }
    else if(c == '+') { // positive number with + sign
      ++firstChar;
    }

    // ignore leading zeros
    while(firstChar <= lastChar && value[firstChar] == '0') {
      firstChar++;
    }

    // A slice such as "-0" ends here with the positive sign set above.
    if(firstChar > lastChar) {
      return;
    }

    // Find decimal point
    int dot = firstChar;
    while(dot <= lastChar && value[dot] != '.') {
      dot++;
    }

    // ignore trailing zeros
    while(dot <= lastChar && value[lastChar] == '0') {
      lastChar--;
    }

    int lfraction = lastChar - dot;
    int lradix = dot - firstChar;
    if(lradix > ilength - ldecimals || lfraction > ldecimals) {
      throw new ConversionException(
        new StringBuilder(200).append("Value [") .append(value, offset, length) 
                    .append("] cannot be encoded as a BCD of length ").append(ilength).append(" with ")
                    .append(ldecimals).append(" decimal places").append(" for field ")
                    .append(metaData.name[index]).append(" in record ")
                    .append(metaData.recName).toString());
    }

    // Set sign nibble
    if(signNegative) {
      temp_data[ioffset + (ilength >> 2)] |= (0xD << (3 - (ilength & 3) << 2));
    }
    else {
      temp_data[ioffset + (ilength >> 2)] |= (0xC << (3 - (ilength & 3) << 2));
    }

    // Places the integer digits as in the CharSequence overload, so the last fraction digit sits
    // just before the sign nibble.
    int k = ilength - lradix - ldecimals;

    // Set radix
    while(firstChar < dot) {
      int digit = value[firstChar] - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value [") .append(value, offset, length) 
                      .append("] cannot be encoded as a BCD. Invalid digit '")
                      .append(value[firstChar]).append("' encountered").toString());
      }
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++k;
      ++firstChar;
    }

    // Set fraction
    firstChar = dot + 1;
    while(firstChar <= lastChar) {
      int digit = value[firstChar] - '0';
      if(digit < 0 || digit > 9) {
        throw new ConversionException(
          new StringBuilder(100).append("Value [") .append(value, offset, length) 
                      .append("] cannot be encoded as a BCD. Invalid digit '")
                      .append(value[firstChar]).append("' encountered").toString());
      }
      temp_data[ioffset + (k >> 2)] |= ((digit & 0xF) << (3 - (k & 3) << 2));
      ++firstChar;
      ++k;
    }
  }

	// from AbstractRecord.7.java

	/**
	 * Writes the byte array <code>value</code> into the data of field <code>index</code>. 
	 * The field is cleared first; two bytes are packed into each character and the byte array
	 * is trimmed to the length of this field.
	 * 
	 * @param value The value. Must not be null.
	 * @param index The field index.
	 */
	public final void encodeBYTE(byte[] value, int index) { 
		// Table rows keep their characters in tableDataRows, so the row pointer must already point
		// at the target row.
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		// ************************** clear field ****************************
		int iend = ioffset+ilength;
		// boffset and blength count characters, so a field of blength 4 holds 8 bytes. Zeroing it
		// first stops stale bits from surviving the OR below.
		for (int i=ioffset;i<iend;i++) {
			temp_data[i]=0;
		}
		// Copying is limited to the field's byte capacity. Shorter arrays leave the rest zero and
		// longer arrays are cut, so blength 2 takes at most 4 bytes.
		ilength = Math.min(ilength*2, value.length);
		for (int i=0;i<ilength;i++) { 
			// Even byte indexes shift by 8 into the high half of the character and odd ones by 0
			// into the low half, so bytes 0x12 and 0x34 give the char 0x1234.
			temp_data[ioffset+(i>>1)] |= (value[i] & 0xff)<<(((i&0x01)<<3) ^0x08);
		}
	}

	protected final void encodeTIME(Date value, int index) {
		// Formats with timerfc and stores the resulting text the same way as a CHAR field.
		String str = timerfc.get().format(value);
		encodeCHAR(str,index);
	}
	
	protected final void encodeTIME(String value, int index) throws ParseException {
		String str = null;
		int len = value.length();
		// Fixed spellings of an empty or boundary time are mapped directly, without the parser.
		// str stays null for every other value and is then parsed below.
		switch (len) {
			case 0:
				str = "000000";
				break;
			case 6:
				if (value.equals("000000")) {
					str = value;
				} else if (value.equals("240000")) {
					str = value; 
				} else if (value.equals("      ")) {
					str = "000000";
				} else {
					// leave it to the time pattern parsing below
				}
				break;
			case 8:
				if (value.equals("00:00:00")) {
					str = "000000";
				} else if (value.equals("24:00:00")) {
					str = "240000";
				} else if (value.equals("        ")) {
					 str = "000000";
				} else if (value.equals("  :  :  ")) {
					 // The blank separated mask maps to 000000, like a fully blank value of the
					 // same length.
					 str = "000000";
				} else {
					// leave it to the time pattern parsing below
				}
				break;
			default:
				// treat space padded Strings
				if (value.charAt(0) == ' ') {
					if (value.trim().length() == 0) {
						str = "000000";
					}
				}
				break;
		}
		// Parsing and then reformatting with timerfc normalises every accepted spelling to the
		// compact six digit form. A ParseException reaches the caller.
		if (str == null) {
			SimpleDateFormat tmptimerfc = timerfc.get();
			// parsing is only needed if we don't have a standard null representation of time
			if (useSimpleTimePatterns) {
				// A colon selects the separated timeiso pattern; otherwise the value is read with
				// timerfc itself.
				if (value.indexOf(':') < 0) { // no separators: parse with the RFC time format
					str = tmptimerfc.format(tmptimerfc.parse(value));
				} else {
					str = tmptimerfc.format(timeiso.get().parse(value));
				}
			} else {
				// prefix a day and parse with the day based time patterns
				String ddtime = new StringBuilder(len + 2).append('2').append('|').append(value).toString();
				if (value.indexOf(':') < 0) { // no separators: parse with the RFC time format
					str = tmptimerfc.format(ddtimerfc.get().parse(ddtime));
				} else {
					str = tmptimerfc.format(ddtimeiso.get().parse(ddtime));
				}
			}
		}
		encodeCHAR(str,index);
	}

	protected final void encodeDATE(Date value, int index) {
		// Formats with daterfc and stores the text the same way as a CHAR field.
		String str = daterfc.get().format(value);
		encodeCHAR(str,index);
	}

	protected final void encodeDATE(String value, int index) throws ParseException {
		String str = null;
		// Known empty and maximal spellings map straight to eight digits. 00000000 and 99999999
		// keep their form, their dashed variants lose the dashes, and blank masks become 00000000.
		switch (value.length()) {
			case 0:
				str = "00000000";
				break;
			case 8:
				if (value.equals("00000000") || value.equals("99999999")) {
					str = value;
				} else if (value.equals("        ")) {
					str = "00000000";
				} else {
					// leave it to the date pattern parsing below
				}
				break;
			case 10:
				if (value.equals("0000-00-00")) {
					str = "00000000";
				} else if (value.equals("9999-99-99")) {
					str = "99999999";
				} else if (value.equals("          ") || value.equals("    -  -  ")) {
					str = "00000000";
				} else {
					// leave it to the date pattern parsing below
				}
				break;
			default:
				// treat space padded Strings
				if (value.charAt(0) == ' ') {
					if (value.trim().length() == 0) {
						str = "00000000";
					}
				}
				break;
		}
		if (str == null) {
			SimpleDateFormat tmpdaterfc = daterfc.get();
			// Dashes select dateiso and anything else uses daterfc. Either way the result is
			// reformatted through daterfc, so the stored form has no separators.
			if (value.indexOf('-') < 0) { // no separators: parse with the RFC date format
				str = tmpdaterfc.format(tmpdaterfc.parse(value));
			} else {
				str = tmpdaterfc.format(dateiso.get().parse(value));
			}
		}
		encodeCHAR(str,index);
	}

	/**
	 * Writes <code>value</code> into the data of field <code>index</code>. The string is stored
	 * in the object data of this record and is never padded or trimmed.
	 * 
	 * @param value The value.
	 * @param index The field index.
	 */
	public final void encodeSTRING(String value, int index) { 
		// Each row owns numOdata consecutive slots, so row 2, numOdata 3 and oindex 1 address slot
		// 7. The reference is stored as given.
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
	}

	protected final void encodeDecFloat(BigDecimal value, int index) {
		int length = metaData.length[0][index];
		byte[] barr = new byte[length];
		// The field's byte length decides the format: 8 bytes select DECFLOAT16_BE and any other
		// length selects DECFLOAT34_BE. encodeBYTE then packs the bytes two per character.
		DecFloatType type = length == 8 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE; 
		DecFloat.fromBigDecimal(type, value, barr, 0, length);
		encodeBYTE(barr, index);
	}

	/**
	 * Writes <code>value</code> into the data of field <code>index</code>. The byte array is stored
	 * in the object data of this record and is never padded or trimmed.
	 * 
	 * @param value The value.
	 * @param index The field index.
	 */
	public final void encodeXSTRING(byte[] value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
	}

	protected final void encodeSTRUCTURE(DefaultStructure value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
		// A null value only clears the slot. A non-null nested record is asked to ensure its
		// buffer capacity.
		if (value!=null) {						
			value.ensureBufferCapacity();		
		}
	}

	protected final void encodeTABLE(DefaultTable value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
		// Same slot rule and capacity call as encodeSTRUCTURE.
		if (value!=null) {						
			value.ensureBufferCapacity();		
		}
	}
	protected final void encodeABAPOBJECT(DefaultAbapObject value, int index) { 
		odata[row*metaData.numOdata+metaData.oindex[index]] = value;
		if (value!=null) {						
			value.ensureBufferCapacity();		
		}
	}
	
	protected final void encodeBINARY(byte[] value, int voffset, int vlength, int index) {
		char[] temp_data = null;
		int itype = metaData.type[index];
		int ioffset,ilength;
		// The character buffer is looked up only when rowLength is positive; the object data
		// branch never needs it.
		if (rowLength>0) {
			temp_data = (recType == 4)? tableDataRows[row]: data;
		}
		switch (itype) {
			case 4:
				ioffset = metaData.boffset[index];
				// ilength is the capacity in bytes, two per character, while iend below still
				// counts characters.
				ilength = metaData.blength[index]*2;
				// ************************* clear field ****************************
				int iend = ioffset+metaData.blength[index];
				for (int i=ioffset;i<iend;i++) {
					temp_data[i]=0;
				}
				// Excess input bytes are dropped, and fewer bytes leave the zeroed tail in place.
				if (vlength > ilength) {
					vlength = ilength;
				}				
				for (int k=0; k<vlength; k++) { 
					// Same high-byte-first packing as encodeBYTE, reading from value starting at
					// voffset.
					temp_data[ioffset+(k>>1)] |= (value[voffset+k] & 0xff)<<(((k&0x01)<<3) ^0x08);
				}
				break;
			case 30:		// no translation into characters here - stored in the object data
				// The slice is copied into its own array because encodeXSTRING keeps the array
				// reference it receives.
				byte[] barr = new byte[vlength];
				System.arraycopy(value, voffset, barr, 0, vlength);
				encodeXSTRING(barr,index);
				break;
			default:
				// Other field types are rejected before setEdited runs, so the field is not marked
				// edited.
				throw new ConversionException("Datatype "+ AbstractMetaData.getJCOTypeString(itype)+" cannot be used for storing data with encodeBINARY into field "+metaData.name[index]);
		}
		setEdited(index);
		return;
	}

	/**
	 * Writes <code>value</code> into the data of field <code>index</code>. 
	 * Strings are stored in the object data of this record, all other
	 * types are stored in the record's character data.<br>
	 * 
	 * @param value The value. May not be null but may be the empty character array.
	 * @param voffset The start of the value within the array.
	 * @param vlength The number of characters of the value.
	 * @param index The field index.
	 * @param calledByXrfc Whether date and time stamp types arrive as plain numbers instead of formatted text.
	 */
	protected final void encodeGENERIC(char[] value, int voffset, int vlength, int index, boolean calledByXrfc) { 
		char[] temp_data = null;
		int itype = metaData.type[index];
		int ioffset,ilength,i;
		
		// As in encodeBINARY, the character buffer is resolved only for records with a positive
		// rowLength.
		if (rowLength>0) {
			temp_data = (recType == 4)? tableDataRows[row]: data;
		}
		// Type codes without a case here write nothing, but the field still reaches setEdited.
		switch (itype) {
			case 0:
				ioffset = metaData.boffset[index];
				ilength = metaData.blength[index];
				// Copies at most the field length and does not pad with spaces, so characters past
				// vlength keep what the buffer held before.
				ilength = Math.min(vlength, ilength);
				System.arraycopy(value, voffset, temp_data, ioffset, ilength);			
				break;
			case 2:
				encodeBCD(value,voffset,vlength,index);
				break;
			case 6:
				ioffset = metaData.boffset[index];
				ilength = metaData.blength[index];
				
				// Too long input is an error except in the record's last field, which keeps only
				// its rightmost digits. For a field of length 4, the value 123456 moves voffset by
				// 2 and stores 3456.
				if (vlength > ilength) {
					if (index != metaData.numFields-1) {
						throw new ConversionException("Value ["+new String(value,voffset,vlength)+"] has too many digits for type NUM field "+metaData.name[index]+" in record "+metaData.recName);
					} else {
						voffset += vlength-ilength; // the last field keeps only its rightmost digits
						vlength = ilength;
					}
				}
				// Shorter values are right aligned with zeroes, so 12 in a field of length 4
				// becomes 0012. The characters are copied without checking that they are digits.
				for (i = ilength - vlength; i > 0; i--) {
					temp_data[ioffset++]= '0'; // leading zeroes for NUM type
				}
				for (i = vlength; i > 0; i--) {
					temp_data[ioffset++] = value[voffset++]; // could use arraycopy here as well
				}

				break;
			case 4:
				// The text is Base64 decoded and encodeBYTE fits the bytes into the fixed field.
				// Type 30 instead keeps the whole decoded array in the object data.
				encodeBYTE(Codecs.Base64.decode(value, voffset, vlength),index);
				break;
			case 30:
				encodeXSTRING(Codecs.Base64.decode(value, voffset, vlength),index);
				break;
			case 8:
			case 9:
			case 10:
				try {
					// Only NumberFormatException is wrapped, into a ConversionException that names
					// the field and the offending text.
					encodeINT(NumberConverter.parseInt(value, voffset, vlength),index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 40:
				try {
					encodeLONG(NumberConverter.parseLong(value, voffset, vlength),index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 7:
				try {
					// Parsed with Double.parseDouble, so forms such as 1.5E3 or leading and
					// trailing blanks are accepted.
					encodeFLOAT(Double.parseDouble(new String(value, voffset, vlength)),index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 29:
				encodeSTRING(new String(value, voffset, vlength), index);
				break;
			case 1:
				try {
					// Catches every exception, including ParseException from encodeDATE, and
					// reports the original text.
					encodeDATE(new String(value, voffset, vlength),index);
				} catch (Exception ex) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), ex);
				}
				break;
			case 3:
				try {
					encodeTIME(new String(value, voffset, vlength),index);
				} catch (Exception ex) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), ex);
				}
				break;
			case 23:
			case 24:
				// Uses the same DecFloat format choice as encodeDecFloat, but parses from text.
				// Exceptions from DecFloat.fromString are not wrapped here.
				int length = metaData.length[0][index];
				byte[] barr = new byte[length];
				DecFloatType type = length == 8 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE; 
				DecFloat.fromString(type, new String(value, voffset, vlength), barr, 0, length);
				encodeBYTE(barr, index);
				break;
				
			// time stamp types ***************************************************************************************************  
			case 51:
				try {
					// With calledByXrfc the whole text is read as a plain long. Otherwise the last
					// character is left out before the UtcTypes parser runs, so a 28 character
					// value passes 27.
					encodeLONG(calledByXrfc? NumberConverter.parseLong(value, voffset, vlength) : UtcTypes.UtcLong.parse(new String(value, voffset, vlength-1)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 52:
				try {
					encodeLONG(calledByXrfc? NumberConverter.parseLong(value, voffset, vlength) : UtcTypes.UtcSecond.parse(new String(value, voffset, vlength-1)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 53:
				try {
					encodeLONG(calledByXrfc? NumberConverter.parseLong(value, voffset, vlength) : UtcTypes.UtcMinute.parse(new String(value, voffset, vlength-1)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 54:
				try {
					// Unlike the three types above, these pass the full text and store an int.
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.DtDay.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 55:
				try {
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.DtWeek.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 56:
				try {
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.DtMonth.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 57:
				try {
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : UtcTypes.TSecond.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 58:
				try {
					// The TMinute result is cast to int before encodeINT.
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : (int)UtcTypes.TMinute.parse(new String(value, voffset, vlength)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
			case 59:
				try {
					// Outside calledByXrfc the first two characters are skipped, so only vlength-2
					// characters reach Cday.parse; the result is cast to int.
					encodeINT(calledByXrfc? NumberConverter.parseInt(value, voffset, vlength) : (int)UtcTypes.Cday.parse(new String(value, voffset+2, vlength-2)), index);
				} catch (NumberFormatException nfe) {
					throw createConversionException(index, "char[]", new String(value, voffset, vlength), nfe);
				}
				break;
		}

		setEdited(index);
		return;
	}

	// decode methods *********************************************************************************
	
	
	/**
	 * Returns the raw bytes of the field (two bytes per character) as a hex string.
	 *  
	 * @param index The field index.
	 * @return The raw data as a hex string.
	 */
	protected final String decodeRAW(int index) {
		// Unlike the decoders below, this one falls back to data when a recType 4 record has no
		// tableDataRows.
		char[] temp_data = ((recType == 4)&&(tableDataRows!=null))? tableDataRows[row]: data;
		int ioffset = metaData.boffset[index];
		// Takes the larger of the declared length and twice blength, so a field with blength 3
		// yields at least 6 bytes.
		int ilength = Math.max(metaData.length[0][index],metaData.blength[index]*2);
		byte[] value = new byte[ilength];
		for (int i=0;i<ilength;i++) {
			// Reverses the encodeBYTE packing: even indexes take the high byte and odd ones the
			// low byte, so 0x1234 yields 12 and then 34 before hex encoding.
			value[i]= (byte) ((temp_data[ioffset+(i>>1)]>>(((i&0x01)<<3)^0x08)) &0xff);
		} 
		return Codecs.Hex.encode(value);
	}
	
	/**
	 * Returns the field value as a String and cuts all trailing spaces.<br>  
	 * If the field is empty, the empty String is returned.
	 * 
	 * @param index The field index. 
	 * @return The String representation of this field. 
	 */
	public final String decodeCHAR(int index) {
		int ioffset  = metaData.boffset[index];
		int iend =  ioffset+metaData.blength[index]-1;
		int len;
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// Walks back from the last character while it is a space, and only ' ' is trimmed. AB
		// followed by two spaces in a field of 4 gives len 2, and a blank field gives len 0.
		for (;iend>=ioffset;iend--) {
			if (temp_data[iend] != ' ') {
				break;
			}
		}
		len = iend-ioffset+1;
		if (len == 0) {
			return "";
		}
		return new String(temp_data,ioffset,len);
	}
	
	/**
	 * Gets the first "length" characters of the raw data of field "index". 
	 * The returned char array is never padded, i.e. its length is exactly the same as 
	 * the parameter "length" given to this method. 
	 *  
	 * @param index The field index.
	 * @param length The number of characters to copy.
	 * @return The char array.
	 */
	public final char[] decodeCHARARRAY_WITH_LENGTH(int index, int length) {
		int ioffset = metaData.boffset[index];
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		char[] result = new char[length];
		// length is not checked against blength, so a larger value copies the characters that
		// follow the field, up to the end of the buffer.
		System.arraycopy(temp_data,ioffset,result,0,length);
		return result;
	}

	/**
	 * Similar to decodeCHAR, but returns the field contents without trailing spaces as a char array.
	 * <br>  
	 * If the field is empty, an empty array is returned.
	 */
	public final char[] decodeCHAR_AS_ARRAY(int index) {
		int ioffset  = metaData.boffset[index];
		int iend =  ioffset+metaData.blength[index]-1;
		int len;
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		for (;iend>=ioffset;iend--) {
			if (temp_data[iend] != ' ') {
				break;
			}
		}
		len = iend-ioffset+1;
		// Blank fields return the shared EMPTY_CHAR_ARRAY rather than a new array, so callers must
		// not write into the result.
		if (len == 0) {
			return JCoRuntime.EMPTY_CHAR_ARRAY;
		}
		char[] result = new char[len];
		System.arraycopy(temp_data,ioffset,result,0,len);
		return result;
	}
	
	/**
	 * Gets the raw char data of the field "index" without chopping the space padded
	 * rightmost part. The returned char array always has the length of the field as 
	 * defined in the metadata (not the field's content).
	 * 
	 * @param index The field index.
	 * @return The char data.
	 */
	public final char[] decodeCHARARRAY(int index) {
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		char[] result = new char[ilength];
		// Copies the whole field including its padding, so the result always has blength
		// characters.
		System.arraycopy(temp_data,ioffset,result,0,ilength);
		return result;
	}
	
	/**
	 * Returns the space padded raw data of the field as a String, without cutting trailing spaces.
	 */
	public final String decodeCHARARRAY_AS_STRING(int index) {
		int ioffset = metaData.boffset[index];
		int ilength = metaData.blength[index];
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		String result = new String(temp_data,ioffset,ilength);
		return result;
	}	
	
	/**
	 * Reads an int value from the raw data of a numeric field.
	 * There is no conversion involved here, the characters are just
	 * shifted into the primitive int.
	 * @param index The field index.
	 * @return the int value without any conversion
	 */
	public final int decodeINT(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset+metaData.blength[index];		
		// *****************************************************************************
		int itype = metaData.type[index];												
		int value=0;
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// The type code decides how many characters form the value and whether it is signed.
		switch (itype) {
			case 8:
			case 40:
			case 56:
			case 54:
			case 55:
			case 57:
				// Each character adds 16 bits, so a field of blength 2 holding 0x0001 and 0x0002
				// yields 0x00010002. Any further characters shift earlier bits out of the int.
				while (ioffset < iend) {
					value = value << 16 | temp_data[ioffset++];					
				}
				break;
			case 9:
			case 58:
			case 59:
				// Casting to short sign-extends the single character, so 0xFFFF reads as -1.
				value = (short)temp_data[ioffset]; // signed!!
				break;
			case 10:
				// Only the high byte of the first character is used, giving a value from 0 to 255.
				value = temp_data[ioffset]>>8;
				break;
			default:
				// Other type codes cannot be read as int.
				throw createConversionException(index,"int");
		}
		return value;
	}
	
	/**
	 * Reads a long value from the raw data of a numeric field.
	 * There is no conversion involved here, the characters are just
	 * shifted into the primitive long.
	 * @param index The field index.
	 * @return the long value without any conversion
	 */
	public final long decodeLONG(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset+metaData.blength[index];
		long value = 0L;
		// *****************************************************************************
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// There is no type check here: every character of the field is shifted in 16 bits at a
		// time, so four characters fill the long.
		while (ioffset < iend) {
			value = value << 16 | temp_data[ioffset++];
		}
		return value;	
	}
	
	/**
	 * Reads the raw bits of a FLOAT field and returns them as a double.
	 * @param index The field index.
	 * @return the double value without any conversion
	 */
	protected final double decodeFLOAT(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset+metaData.blength[index];		
		long value = 0;			
		// *****************************************************************************
		char[] temp_data = (recType == 4)? tableDataRows[row]: data;
		// The field's characters form the 64 bit pattern, high character first, which
		// longBitsToDouble then interprets.
		while (ioffset < iend) {
			value = value << 16 | temp_data[ioffset++];
		}
		return Double.longBitsToDouble(value);
	}

	/**
	 * Returns the date field as a String, with dashes inserted if it has the RFC format.
	 * @param index The field index.
	 * @return The date as a String.
	 */
	protected final String decodeDATE_AS_STRING(int index) {
		String str = decodeCHAR(index);
		// Only eight character values get dashes, so 12345678 becomes 1234-56-78. Blank fields
		// stay empty and other lengths pass through unchanged.
		if(str.length()==8) {
			char[] buffer = new char[10];
			str.getChars(0, 4, buffer, 0);
			buffer[4]='-';
			str.getChars(4, 6, buffer, 5);
			buffer[7]='-';
			str.getChars(6, 8, buffer, 8);
			return new String(buffer);
		} else {
			return str;
		}
	}

	/**
	 * The return can be null, then the field is initial.
	 * @param index The field index.
	 * @return The field's value as a java.util.Date. 
	 */
	protected final Date decodeDATE(int index) { 
		// Type 29 fields are read from the object data via decodeSTRING and right trimmed; all
		// other types go through decodeCHAR.
		String str = metaData.type[index] == 29 ? StringUtil.rightTrim(decodeSTRING(index)) : decodeCHAR(index);
		try {
			// Empty strings and the all-zero forms mean an initial field and return null. The
			// all-nine forms are replaced by a fixed maximal date string before parsing.
			switch (str.length()) {
				case 0:
					return null;
				case 8:
					if (str.equals("00000000")) {
						return null;
					} else if (str.equals("99999999")) {
						return daterfc.get().parse("99991231");
					} else {
						return daterfc.get().parse(str);
					}
				case 10:
					if (str.equals("0000-00-00")) {
						return null;
					} else if (str.equals("9999-99-99")) {
						return dateiso.get().parse("9999-12-31");
					} else {
						return dateiso.get().parse(str);
					}
				case 27:	// long time stamp
				case 30:
					// Values of length 27 or 30 with colons at positions 13 and 16 are read as a
					// long UTC time stamp. Any other value of these lengths falls through to the
					// generic parse below.
					if (str.charAt(13) == ':' && str.charAt(16) == ':') {
						return UtcTypes.UtcLong.toDate(UtcTypes.UtcLong.parse(str));
					}
					break;
				default:	
			}
			// Any remaining length is parsed with daterfc unless it contains a dash, in which case
			// dateiso is used.
			if (str.indexOf('-') < 0) {
				return daterfc.get().parse(str);
			} else {
				return dateiso.get().parse(str);
			}
		} catch (Exception ex) {
			// Every failure, whether a ParseException or a runtime error, becomes a
			// ConversionException naming the field and its text.
			throw createConversionException(ex, index, str, "java.util.Date");
		}
	}
	
	protected final String decodeTIME_AS_STRING(int index) {
		String str = decodeCHAR(index);
		// Only six character values gain colons, so 123456 becomes 12:34:56. Blank and other
		// values are returned unchanged.
		if(str.length()==6) {
			char[] buffer = new char[8];
			str.getChars(0, 2, buffer, 0);
			buffer[2]=':';
			str.getChars(2, 4, buffer, 3);
			buffer[5]=':';
			str.getChars(4, 6, buffer, 6);
			return new String(buffer);
		} else {
			return str;
		}
	}

	// from AbstractRecord.8.java
	
/*
 * Decode functions 
 */	

	protected final Date decodeTIME(int index) {
		// Fields of type 29 are read from odata and right-trimmed; every other type is read as
		// fixed-length chars through decodeCHAR.
		String str = metaData.type[index] == 29
		             ? StringUtil.rightTrim(decodeSTRING(index))
		             : decodeCHAR(index);
		int len = str.length();
		// An empty text decodes to null, not to a time of zero.
		if (len == 0) {
			return null;
		}
		try {

			if (useSimpleTimePatterns) {
				switch (len) {
					case 6:
						SimpleDateFormat tmptimerfc = timerfc.get();
						// The lenient flag is reset in finally, so later parses through the same
						// formatter object stay strict even when the lenient parse fails.
						if (str.equals("240000")) {  // end of day is only accepted by a lenient parser
							try {
								tmptimerfc.setLenient(true);
								return tmptimerfc.parse("240000");
							}
							catch (Exception e) {
								// fall back to the strict parse below
							}
							finally {
								tmptimerfc.setLenient(false);
							}
						}
						return tmptimerfc.parse(str);
					case 8:
						SimpleDateFormat tmptimeiso = timeiso.get();
						if (str.equals("24:00:00")) { // end of day is only accepted by a lenient parser
							try {
								tmptimeiso.setLenient(true);
								return tmptimeiso.parse("24:00:00");
							}
							catch (Exception e) {
								// fall back to the strict parse below
							}
							finally {
								tmptimeiso.setLenient(false);
							}
						}
						return tmptimeiso.parse(str);
					// For other lengths the formatter is chosen by content: text without ':' goes
					// to timerfc, text with ':' goes to timeiso.
					default:
						return str.indexOf(':') < 0
						       ? timerfc.get().parse(str)
						       : timeiso.get().parse(str);
				}
			}
			else {
				Date date;
				switch (len) {
					case 6:
						// Each six-digit time gets the prefix "2|" before parsing. "240000" is
						// rewritten to "3|000000", so end of day parses strictly as a zero clock
						// time with a prefix one higher.
						if (str.equals("000000")) {
							date = ddtimerfc.get().parse("2|000000");
						}
						else if (str.equals("240000")) {
							date = ddtimerfc.get().parse("3|000000");
						}
						else {
							String ddtime = new StringBuilder(8).append('2').append('|').append(str).toString();
							date = ddtimerfc.get().parse(ddtime);
						}
						break;
					case 8:
						if (str.equals("00:00:00")) {
							date = ddtimeiso.get().parse("2|00:00:00");
						}
						else if (str.equals("24:00:00")) {
							date = ddtimeiso.get().parse("3|00:00:00");
						}
						else {
							String ddtime = new StringBuilder(10).append('2').append('|').append(str).toString();
							date = ddtimeiso.get().parse(ddtime);
						}
						break;
					default:
						// The capacity len + 2 makes room for the two prefix chars.
						String ddtime = new StringBuilder(len + 2).append('2').append('|').append(str).toString();
						date = str.indexOf(':') < 0
							   ?  ddtimerfc.get().parse(ddtime)
							   :  ddtimeiso.get().parse(ddtime);
						break;
				}
				return date;
			}

		}
		catch (Exception ex) {
			// Any parse failure is wrapped with the field index, the text that failed and the
			// target type.
			throw createConversionException(ex, index, str, "java.util.Date");
		}
	}

	/**
	 * Returns the field text exactly as decodeCHAR gives it; nothing here checks or trims the
	 * digits.
	 */
	protected final String decodeNUM(int index) {
		return decodeCHAR(index);
	}
	
	/**
	 * Returns the number as text with surrounding blanks removed and a trailing sign moved to the
	 * front. For example, "  123-  " becomes "-123" and "45+" becomes "45". An all-blank field
	 * yields "0".
	 */
	protected final String decodeNUMBER(int index) {
		int ioffset = metaData.boffset[index];
		int iend = ioffset + metaData.blength[index] - 1;
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
		
		// skip leading blanks
		while(ioffset <= iend && temp_data[ioffset] == ' ') {
			ioffset++;
		}
		// skip trailing blanks
		while(iend >= ioffset && temp_data[iend] == ' ') {
			iend--;
		}
		
		// Reached when the field holds only blanks, or has zero length.
		if (ioffset > iend) {
			return "0"; // blank numbers are 0
		}
		
		// detect minus sign at the end
		if (temp_data[iend] == '-') {
			StringBuilder sb = new StringBuilder(iend - ioffset + 1);
			sb.append('-');
			// Copies the chars before the trailing '-', so the result is the sign followed by the
			// digits.
			sb.append(temp_data, ioffset, iend - ioffset);
			return sb.toString();
		}
		else if (temp_data[iend] == '+') {
			// A trailing '+' is dropped only when the text does not also start with a sign; "+5+"
			// is returned whole.
			if (temp_data[ioffset] != '-' && temp_data[ioffset] != '+') {
				iend--;
			}
		}
		// else no sign
		return new String(temp_data, ioffset, iend - ioffset + 1);
	}
	
	/**
	 * Decodes a packed decimal. length[0] bytes hold 2*length-1 digit nibbles followed by one sign
	 * nibble, and each char of the buffer carries four nibbles, high nibble first. With 3 bytes
	 * and 2 decimals, nibbles 0,1,2,3,4 and sign 0xD give ilength 5, lradix 3 and the result
	 * "-12.34".
	 */
	protected final String decodeBCD(int index) {
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
		int ioffset = metaData.boffset[index];
		int idecimals = metaData.decimals[index];
		int ilength = metaData.length[0][index]*2-1;
		int lradix = ilength - idecimals;
		
		int i = 0, nibbleValue = 0;
		StringBuilder sb = new StringBuilder(ilength + 2);
		
		// The sign nibble sits at nibble position ilength: in char ilength>>2, shifted right by (3
		// - ilength%4) * 4 bits.
		int signNibble = (temp_data[ioffset + (ilength>>2)] >> (((3-(ilength&3)) << 2))) & 0x0F;  // determine sign
		
		// Only 0xC and 0xD are accepted as signs; any other value throws before a single digit is
		// read.
		if (signNibble != 0x0C && signNibble != 0x0D) {
			throw new ConversionException("Incorrectly encoded sign for BCD field "
			                              + metaData.name[index] + " in record " + metaData.recName);
		}
		
		// skip leading zeroes
		for (; i<ilength && (nibbleValue = (temp_data[ioffset + (i>>2)] >> (((3-(i&3)) << 2))) & 0x0F) == 0; ++i) {
		}
		// The minus is written only when a nonzero digit was found, so a zero value with sign 0xD
		// gives "0" and not "-0".
		if (nibbleValue != 0 && signNibble == 0x0D) {
			sb.append('-');
		}
		
		// generate number prior to influence of decimals
		if (i >= lradix) {
			sb.append('0');
		}
		else {
			for (; i<lradix          ; ++i) {
				nibbleValue = (temp_data[ioffset + (i>>2)] >> (((3-(i&3)) << 2))) & 0x0F;
				sb.append((char)(0x30+nibbleValue));
			}
		}
		
		// generate digits after decimal point
		if (idecimals > 0) {
			sb.append('.');
			// Fraction digits start again at lradix, so zeros skipped by the leading-zero loop are
			// still written.
			for (i=lradix; i<ilength         ; ++i) {
				nibbleValue = (temp_data[ioffset + (i>>2)] >> (((3-(i&3)) << 2))) & 0x0F;
				sb.append((char)(0x30+nibbleValue));
			}
		}
		return sb.toString();
	}

	/**
	 * Unpacks length[0] bytes, two per char with the high byte first; for an odd length only the
	 * high byte of the last char is used.
	 */
	public final byte[] decodeBYTE(int index) {
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
		int ioffset = metaData.boffset[index];
		int ilength = metaData.length[0][index];
		
		byte[] value = new byte[ilength];
		for (int i=0; i<ilength; i++) {
			value[i] = (byte)((temp_data[ioffset+(i>>1)] >> (((1-(i&1)) << 3))) & 0xFF);
		}
		return value;
	}
	
	public final String decodeSTRING(int index) {
		// Reads this field's slot in the current row's part of odata; the cast expects a String or
		// null there.
		return (String) odata[row * metaData.numOdata + metaData.oindex[index]];
	}
	
	protected final BigDecimal decodeDecFloat(int index) {
		byte[] bytes = decodeBYTE(index);
		// An 8-byte field is read as the 16-digit big-endian decimal float, and any other length
		// as the 34-digit form.
		DecFloatType type = bytes.length == 8 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
		return DecFloat.toBigDecimal(type, bytes, 0, bytes.length);
	}

	public final byte[] decodeXSTRING(int index) {
		return (byte[]) odata[row * metaData.numOdata + metaData.oindex[index]];
	}

	public final DefaultStructure decodeSTRUCTURE(int index) {
		return (DefaultStructure) odata[row * metaData.numOdata + metaData.oindex[index]];
	}
	
	public final DefaultTable decodeTABLE(int index) {
		DefaultTable table = (DefaultTable) odata[row * metaData.numOdata + metaData.oindex[index]];
		if (table != null) {
			// The nested table is moved to its first row before it is returned, so a caller always
			// starts reading there.
			table.firstRow();
		}
		return table;
	}

	protected final DefaultAbapObject decodeABAPOBJECT(int index, boolean create) {
		DefaultAbapObject abapObj = (DefaultAbapObject) odata[row * metaData.numOdata + metaData.oindex[index]];
		// With create set, an empty slot is filled with a new DefaultAbapObject built from the
		// field's class metadata and stored in odata, so later calls return that same object.
		// Without class metadata, null is returned.
		if (abapObj == null && create) {
			JCoClassMetaData classMetaData = metaData.getClassMetaData(index);
			if (classMetaData != null) {
				abapObj = new DefaultAbapObject(classMetaData);
				odata[row * metaData.numOdata + metaData.oindex[index]] = abapObj;
			}
		}
		return abapObj;
	}
	
	
	/**
	 * Returns the record that holds the field addressed by the given index path.<br>
	 * For nested flat fields the path is followed through the nested structures,
	 * otherwise this record is returned.
	 * 
	 * @param isNestedFlat
	 * 			Indicates that the field lies inside nested structures.
	 * @param indices
	 * 			The field indices leading to the field, the last one being the field itself.
	 * @param markAsInitialized
	 * 			Indicates flagging the structures on the path as initialized.
	 * @return The found field record. 
	 */
	public AbstractRecord getFieldRecord(boolean isNestedFlat, List<Integer> indices, boolean markAsInitialized) {
		// Only nested flat fields walk the path; for all other fields, indices and
		// markAsInitialized are ignored.
		if (isNestedFlat) {
			// get field record of the field
			return this.getNestedFieldRecord(indices, markAsInitialized);
		}
		return this;
	}

	/**
	 * Follows every index but the last through decodeSTRUCTURE; the last index names the field
	 * inside the returned record. A path of one or zero indices returns this record. With
	 * markAsInitialized, each structure field is flagged through setInitialized on its holding
	 * record before the walk descends into it.
	 */
	public AbstractRecord getNestedFieldRecord(List<Integer> indices, boolean markAsInitialized) {
		AbstractRecord currentRecord = this;
		int length = indices.size() - 1;
		for (int i=0; i<length; i++) {
			int tmpIndex = indices.get(i).intValue();
			if (markAsInitialized) {
				currentRecord.setInitialized(tmpIndex);
			}
			currentRecord = currentRecord.decodeSTRUCTURE(tmpIndex);
		}
		return currentRecord;
	}
	
	public boolean equalsValuesInPrimitiveField(int columnIndex, AbstractRecord savedRec) {
		int ioffset = metaData.boffset[columnIndex];
		int ilength = metaData.blength[columnIndex];
		// Compares the field's chars at the same offset in both records' data arrays. It reads
		// data, not a table row buffer, and expects both records to have the same layout.
		return RfcUtilities.charArraySequenceEquals(savedRec.data, ioffset, this.data, ioffset, ilength);
	}
	
	/**
	 * Formats d with exactly decimals fraction digits, rounding half away from zero. The magnitude
	 * is scaled by ten once per decimal, 0.5 is added, and the result is truncated to a long. For
	 * -3.14159 with 2 decimals this gives 314.659, the digits "314" and the result "-3.14".
	 * Magnitudes outside the long range go through BigDecimal with HALF_UP instead.
	 */
	private static String dtoa(double d, int decimals) {
		String str;
		StringBuilder sb;
		boolean negative = false;
		double dbl;
		if (d < 0) {
			// outside the long range the digit arithmetic below does not work
			if (d <= (double)Long.MIN_VALUE) {
				return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
			}
			negative = true;
			dbl = -d;
		}
		else {
			if (d >= +(double)Long.MAX_VALUE) {
				return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
			}
			dbl = d;
		}
		int i = decimals;
		while (--i >= 0) {
			dbl *= 10f;
		}
		dbl += 0.5f; // round half up by truncation
		// the scaled value must still fit into a long
		if (dbl > (double)Long.MAX_VALUE) {
			return new BigDecimal(d).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		}
		str = String.valueOf((long)dbl);
		i = str.length();
		// Fewer digits than decimals means the value is below one, so zeros are padded after "0.".
		// For 0.05 with 3 decimals, the digits "50" become "0.050".
		if (i <= decimals) { // 0.xxx
			i = decimals - i;
			if (negative) {
				sb = new StringBuilder(i + 3);
				sb.append("-0.");
			} else {
				sb = new StringBuilder(i + 2);
				sb.append("0.");
			}
			while (--i >= 0) {
				sb.append('0');
			}
			sb.append(str);
			return sb.toString();
		}
		if (decimals == 0) {
			if (negative) {
				return new StringBuilder(i + 1).append('-').append(str).toString();
			}
			else {
				return str;
			}
		}
		if (negative) {
			sb = new StringBuilder(i + 2);
			sb.append('-').append(str);
			// The point goes one place further right than in the positive case, because the '-'
			// already takes the first position.
			sb.insert(i - decimals + 1, '.');
		}
		else {
			sb = new StringBuilder(i + 1);
			sb.append(str);
			sb.insert(i - decimals, '.');
		}
		return sb.toString();
	}
	
	/**
	 * Returns the part before the '.'. For example, "12.000" and "12." both give "12", and text
	 * without a point is returned whole. A nonzero fraction, as in "12.5", throws
	 * NumberFormatException.
	 */
	private static String getIntegerNumber(String decimalNumber) throws NumberFormatException {
		int dot = decimalNumber.indexOf('.');
		if (dot < 0) {
			dot = decimalNumber.length();
		}
		else { // check fraction contains only zeros
			for (int i=dot+1; i<decimalNumber.length(); i++) {
				if (decimalNumber.charAt(i) != '0') {
					throw new NumberFormatException("fraction part is not zero: " + decimalNumber);
				}
			}
		}
		return decimalNumber.substring(0, dot);
	}

/*
 * Misc functions
 */ 

	public String toString() {
		// Renders the record as a text grid with these lines: a rule line, the record kind and
		// name, the field names, the offset digits, and one line per data row. Every cell is
		// bounded by '|'. Each section chooses column widths by field type in the same way.
		StringBuilder sb = new StringBuilder(200);
		String lineString, iname;
		int numFields, ilength = 0;
		// The data loop moves the row cursor to read each row, so its value is saved here and
		// restored before returning.
		int row_save = row;
		int length;
				
		// build line rule
		sb.append('|');
		for (int index=0; index < metaData.numFields; index++) {
			switch (metaData.type[index]) {
				case 2:
				case 4:
				case 7:
				case 8:
				case 9:
				case 10:
				case 23:
				case 24:
				case 40:
					// These types get four columns per unit of blength, matching the three spaces
					// and one digit written per unit in the offset row.
					length = metaData.blength[index];
					for (int i = 0; i < length; i++) {
						sb.append("----");
					}
				break;
				// A type 99 field without a name is sized by the metadata's typeName; a named one
				// falls through and is sized by its name.
				case 99:
					if (metaData.name[index].length() == 0) {
						length = ((DefaultRecordMetaData)metaData).typeName.length();
						for (int i = 0; i < length; i++) {
							sb.append('-');
						}
						break;
					}
					// fall through for named fields
				case 16:
				case 17:
				case 29:
				case 30:
					length = metaData.name[index].length();
					for (int i = 0; i < length; i++) {
						sb.append('-');
					}
				break;
				default:
					length = metaData.blength[index];
					for (int i = 0; i < length; i++) {
						sb.append('-');
					}
				break;
			}
			sb.append('|');			
		}
		lineString = sb.toString();
		
		sb.append(JCoRuntime.CRLF);
		
		// add struct/table information
		switch (recType) {
			case 16:
				sb.append("| REQUEST");
			break;
			case 32:
				sb.append("| RESPONSE");
			break;
			case 2:
				sb.append("| STRUCTURE");
			break;
			case 4:
				sb.append("| TABLE");
			break;
			case 1:
				sb.append("| PARAMETERS");	
			break;
			case 64:
				sb.append("| ABAPOBJECT");
			break;
		}
		
		sb.append(" '");
		sb.append(metaData.recName);
		sb.append('\'');
		
		sb.append(JCoRuntime.CRLF);
		
		// add line delimiter
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);

		// add names
		numFields = metaData.numFields;
		for (int index=0; index < numFields; index++) {
			iname = metaData.name[index];
			switch (metaData.type[index]) {
					case 2:
					case 4:
					case 7:
					case 8:
					case 9:
					case 10:
					case 23:
					case 24:
					case 40:
						ilength = metaData.blength[index] * 4;  
					break;
					case 99:
						if (iname.length() == 0) {
							iname = ((DefaultRecordMetaData)metaData).typeName;
						}
					case 16:
					case 17:
					case 29:
					case 30:
						ilength = iname.length();
					break;
					default:
						ilength = metaData.blength[index]; 	
					break;
			}
			
			// Names longer than the column are cut, and shorter ones are padded with blanks to the
			// column width.
			if (iname.length() > ilength) {
				iname = iname.substring(0,ilength); 
			}
			sb.append('|');
			sb.append(iname);
			
			int i = iname.length();
			length = ilength;
			for (; i<length; i++) {
				sb.append(' ');
			}
		}
		sb.append('|');
		
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);
		
		sb.append('|');
		
		// generate offset
		numFields = metaData.numFields;
		for (int index=0; index < numFields; index++) {
			switch (metaData.type[index]) {
				case 2:
				case 4:
				case 7:
				case 8:
				case 9:
				case 10:
				case 23:
				case 24:
				case 40:
					length = metaData.boffset[index] + metaData.blength[index];
					for (int i = metaData.boffset[index]; i<length; i++) {
						sb.append("   ");
						sb.append(i%10);
					}
				break;
				case 99:
					if (metaData.name[index].length() == 0) {
						length = ((DefaultRecordMetaData)metaData).typeName.length();
						for (int i = 0; i < length; i++) {
							sb.append(' ');
						}
						break;
					}
					// fall through for named fields
				case 16:
				case 17:
				case 29:
				case 30:
					length = metaData.name[index].length();
					for (int i = 0; i < length; i++) {
						sb.append(' ');
					}
				break;
				default:
					length = metaData.boffset[index] + metaData.blength[index];
					for (int i = metaData.boffset[index]; i < length; i++) {
							sb.append(i%10);
					}
				break;
			}
			sb.append('|');
		}
		sb.append(JCoRuntime.CRLF);		// append a line delimiter
		sb.append(lineString);			// append a line delimiter
		sb.append(JCoRuntime.CRLF);
		
		char[] tmpData = null;
		int numFields2;
		
		// one line per row
		if (numRows > 0) {
			// Writes one line per row; when numRows is 0, no data lines appear.
			for (row=0; row < numRows; row++) {
				// Non-table records, and tables without row buffers, read the single data array
				// for every row.
				tmpData = recType == 4 && tableDataRows != null
						  ? tableDataRows[row]
						  : data;
				
				sb.append('|');
				numFields2 = metaData.numFields;
				for (int index=0; index < numFields2; index++) {
					
					switch (metaData.type[index]) {
					case 2:
					case 4:
					case 7:
					case 8:
					case 9:
					case 10:
					case 23:
					case 24:
					case 40:
						sb.append(decodeRAW(index));
						break;
						
					case 29:
					case 30:
						try {
							String str = getString(index);
							ilength = metaData.name[index].length();
							if (str == null) str ="null";
									
							// The text is cut or padded to the length of the field name, the width
							// given to these columns in the header.
							if (str.length() > ilength) {
								str = str.substring(0,ilength); 
							}
							sb.append(str);
							for (int i = str.length(); i<ilength; i++) {
								sb.append(' ');
							}
							break;
						}					
						catch (ConversionException ce2) {
							// leave the cell empty
						}
						break;
				
					case 16:
						// A null ABAP object prints "null" padded toward the name width; an
						// existing one prints the field name in its place.
						if (getAbapObject(index) == null) {
							sb.append("null");
							length = metaData.name[index].length();
							for (int i = 4; i < length; i++) {
								sb.append(' ');
							}
						}
						else
							sb.append(metaData.name[index]);
						break;
					
					case 17:
						sb.append(metaData.name[index]);
						break;
					
					case 99:
						sb.append(metaData.name[index].length() > 0 ? metaData.name[index] : ((DefaultRecordMetaData)metaData).typeName);
						break;
					
					default:
							// Other flat fields are copied raw from the row's buffer at their
							// offset and length.
							sb.append(tmpData, metaData.boffset[index], metaData.blength[index]);
							break;
					}
					
					sb.append('|');
				}
				
				// insert a line delimiter after each line until last one
				if (row < numRows-1)
					sb.append(JCoRuntime.CRLF);
			}
		}
	
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);
		
		row = row_save;			
		return sb.toString();
	}
	
	public void writeXML(Writer writer) throws IOException {
		// Uses the default RFC functions namespace and writes an XML prolog first.
		this.writeXML(writer, "urn:sap-com:document:sap:rfc:functions", true);
	}

	public void writeXML(Writer writer, boolean with_header) throws IOException {
		this.writeXML(writer, "urn:sap-com:document:sap:rfc:functions", with_header);
	}

	private void writeXML(Writer writer, String namespace_urn, boolean with_header) throws IOException {
		XMLWriter wmlWriter = new XMLWriter(writer);
		if (with_header) wmlWriter.prolog();
		// The element is named after the record, and response records (recType 32) get the suffix
		// ".Response". Both the XML writer and the given writer are flushed, so the output is
		// complete when the call returns.
		wmlWriter.encode(this, this.metaData.recName + ((this.recType == 32) ? ".Response" : ""), "rfc", namespace_urn).flush();
		writer.flush();
	}
	
	public Iterator<JCoField> iterator() {
		return new DefaultFieldIterator(this);
	}
	
	public JCoFieldIterator getFieldIterator() {
		return new DefaultFieldIterator(this);
	}
		
	/**
	 * Writes the field value at the current row as text directly to writer, and returns writer so
	 * calls can be chained. Row capacity and the index are checked before any offset is read.
	 */
	public Writer write(int index, Writer writer) throws IOException {
		this.checkRowCapacity();
		this.metaData.checkIndex(index);
		int itype = metaData.type[index];
		int ioffset = metaData.boffset[index];
		int ilen = metaData.blength[index]; 
		int iend = ioffset + ilen - 1; // last valid index
		char[] temp_data = (recType==4) ? tableDataRows[row] : data;
				
		switch(itype) {
			// Type 0 is written with trailing blanks removed, so an all-blank field writes
			// nothing.
			case 0:
			{
				// remove trailing blanks
				while(iend >= ioffset && temp_data[iend] == ' ') {
					iend--;
				}
				ilen = iend - ioffset + 1;
				writer.write(temp_data,ioffset,ilen);
				break;
			}
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 23:
			case 24:
			case 40:
			{
				// These types go through getString, which converts them to text.
				writer.append(getString(index));
				break;
			}
			case 1:
			case 3:
			case 6:
			{
				// Types 1, 3 and 6 are written as stored, blanks included.
				writer.write(temp_data,ioffset,ilen);
				break;
			}
			case 29: {
				// A null string is written as the text "null", which is what Writer.append does
				// for a null sequence.
				writer.append(decodeSTRING(index));
				break;
			}
			case 30: {
				byte[] bytes = decodeXSTRING(index);
				// Each byte becomes two upper-case hex digits; a null value writes nothing.
				if (bytes != null) {
					for (int i=0; i<bytes.length; i++) {
						byte b = bytes[i];
						writer.append(HEXDIGIT[(b>>4)&0xF]);
						writer.append(HEXDIGIT[b&0xF]);
					}
				}
				break;
			}
			case 4:
			{
				// print hex, two bytes per char
				int ilength = metaData.length[0][index];
				int valueIdx = 0;
				for (int i=ioffset; i <= iend; ++i) {
					byte b = (byte)(temp_data[i]>>8);
					writer.append(HEXDIGIT[(b>>4)&0xF]);
					writer.append(HEXDIGIT[b&0xF]);
					if (++valueIdx < ilength) {
						b = (byte)(temp_data[i]);
						writer.append(HEXDIGIT[(b>>4)&0xF]);
						writer.append(HEXDIGIT[b&0xF]);
						valueIdx++;
					}
				}
				break;
			}
			default:
			{
				// Any other type raises a ConversionException naming java.lang.String as the
				// target.
				throw createConversionException(index,"java.lang.String");
			}
		}
		return writer;
	}
	
	public Writer write(String fieldName, Writer writer) throws IOException {
		return write(metaData.indexOf(fieldName),writer);
	}

}