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
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.util.Language;
import com.sap.conn.jco.util.TimeZoneUtil;
import com.sap.conn.rfc.engine.AbSysInfo;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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

}
