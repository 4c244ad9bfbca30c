/*
 * Holds the parameter list of a function interface. Per field it keeps the base data of
 * AbstractMetaData plus a flag byte, a type char, an optional record field name and an optional
 * default value. Every add overload funnels into the eleven-argument add, which stores the field
 * through the base add and then fills the extra arrays at the new last index. flags,
 * recordFieldNames and abapTypes grow with ensureCapacity. defaults stays empty until a field with
 * a default arrives and is then sized to the field count. The isX methods test single flag bits,
 * and toString prints one line per field with its flags spelled out.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

/**
 * Metadata for lists of objects which can also contain substructure and table lists.
 * Used as interface structure definition in the function meta data objects.
 * It supports nested meta data, so if this meta data contains a structure or table field,
 * the contained substructure meta data is a proper meta data object too.
 */
public final class
	DefaultListMetaData
	extends AbstractMetaData
	implements JCoListMetaData
{
    static final long serialVersionUID = 3001520160615L;
	/**
	 * Per-field flag byte; entry i belongs to field i, as in recordFieldNames and abapTypes.
	 */
	protected byte  []			flags              = JCoRuntime.EMPTY_BYTE_ARRAY;
	/**
	 * Unlike the other arrays, this one is not grown by ensureCapacity and may be shorter than
	 * numFields, so readers compare the index with its length first.
	 */
	protected String[] 			defaults           = JCoRuntime.EMPTY_STR_ARRAY;
	protected String[]   		recordFieldNames   = JCoRuntime.EMPTY_STR_ARRAY;
	/**
	 * Holds the char of the type passed to add, which can differ from the stored type when add
	 * replaces it by 99.
	 */
	protected char   []			abapTypes          = JCoRuntime.EMPTY_CHAR_ARRAY;

	/**
	 * initializes a new JCoMetaData instance with the specified name.
	 *
	 * @param name the JCoListMetaData name
	 */
	 DefaultListMetaData (String name) {
			this (name, 0);
	}
		
	DefaultListMetaData (String name, int initialCapacity) {
		super (name);
		ensureCapacity (initialCapacity);
	}

	/**
	 * Constructor from metadata object.
	 */
	DefaultListMetaData (JCoListMetaData obj) {
		super(obj.getName());
		copy (obj);
	}

	@Override
	public Object clone() {
	    try {
			final DefaultListMetaData clone = (DefaultListMetaData)super.clone();
			// Fresh arrays are made here only for flags, abapTypes and recordFieldNames; the other
			// arrays stay as super.clone left them.
			clone.flags = new byte[this.flags.length];
			System.arraycopy( this.flags, 0, clone.flags, 0, this.flags.length ); 
			clone.abapTypes = new char[this.abapTypes.length];
			System.arraycopy( this.abapTypes, 0, clone.abapTypes, 0, this.abapTypes.length ); 
			clone.recordFieldNames = (String[]) this.recordFieldNames.clone();
	        return clone;
	    } catch (CloneNotSupportedException ex) {
	        return null;
	    }
	}
	
	/**
	 * internal copy method
	 *
	 * @param obj to be copied.
	 */
	protected final void copy (JCoListMetaData obj)
	{
		if (obj == null) return;

		super.copy (obj);

		if (obj instanceof DefaultListMetaData)
		{
			DefaultListMetaData meta = (DefaultListMetaData) obj;
			fastCopy (meta);
			// flags and abapTypes are copied for numFields entries, while defaults and
			// recordFieldNames are cloned whole and keep their own lengths.
			System.arraycopy (meta.flags, 0, this.flags, 0, this.numFields);
			if (meta.defaults != null)
				this.defaults = (String[]) meta.defaults.clone ();
			if (meta.recordFieldNames != null)
				this.recordFieldNames = (String[]) meta.recordFieldNames.clone ();
			System.arraycopy (meta.abapTypes, 0, this.abapTypes, 0, this.numFields);
		}
		else
		{
			int n = obj.getFieldCount ();
			for (int i=0; i<n; ++i)
			{
				// flag bits: 1 optional, 2 import, 4 export, 8 changing
				int flags =   (obj.isOptional (i)?1:0)
								| (obj.isChanging (i)?8:0)
								| (obj.isExport (i)?4:0)
								| (obj.isImport (i)?2:0);
				// For example, an optional import field gives flags 1|2 = 3.
				add (  obj.getName (i),
							 obj.getType (i), 
							 obj.getByteLength (i),
							 obj.getUnicodeByteLength (i),
							 obj.getDecimals (i),
							 obj.getDefault (i),
							 obj.getDescription (i),
							 flags,
							 obj.getRecordTypeName (i),
							 obj.getRecordFieldName (i),
							 obj.getExtendedFieldMetaData (i));
			}
		}
	}

	/**
	 * adds a  field to this collection.
	 *
	 * @param 	name Name of the new structure field
	 * @param	type Type of the new structure field
	 * @param	byteLength Length of the new structure field (in bytes)
	 * @param	unicodeByteLength
	 * @param	flags is a sum of the flags for import, export, changing and optional
	 */
	public void add (String name, 
					 int type,
					 int byteLength,
					 int unicodeByteLength,
					 int flags) {
	    // Plain field with no decimals, default, description, nested metadata, record field name
	    // or extended metadata.
	    add (name,type,byteLength,unicodeByteLength,0,null,null,flags,(AbstractMetaData)null,(String)null, (JCoExtendedFieldMetaData)null);
  }

	/**
	 * adds a  field to this collection.
	 *
	 * @param 	name Name of the new structure field
	 * @param	type Type of the new structure field
	 * @param	meta FieldMetaData of the substructure or table.
	 * @param	flags is a sum of the flags for import, export, changing and optional
	 */
	public void add (	String name, 
						int type, 
						JCoRecordMetaData meta,
						int flags)
	{
		// Both lengths are taken from the nested record metadata as it stands at the time of this
		// call.
		add (	name,
				type,
				meta.getRecordLength (),
				meta.getUnicodeRecordLength (),
				0,
				null,
				null,
				flags,
				meta,
				(String)null,
				null);
	}

	/**
	 * adds a field to this collection.
	 *
	 * @param 	name Name of the new structure field
	 * @param 	type Type of the new structure field
	 * @param	byteLength Length of the new structure field (in bytes)
	 * @param	unicodeByteLength 
	 * @param 	decimals Number of decimal places for decimal types
	 * @param 	defaultValue 
	 * @param	description Description of the new structure field
	 * @param	flags is a sum of the flags for import, export, changing and optional
	 * @param	metaData FieldMetaData of the substructure or table.
	 */
	public void  add (	String name,
						int type,
						int byteLength,
						int unicodeByteLength,
						int decimals,
						String defaultValue,
						String description,
						int flags,
						Object metaData, 
						JCoExtendedFieldMetaData extendedDescription)
	{
		// Same as the full add, without a record field name.
		add(name, type, byteLength, unicodeByteLength, decimals, defaultValue, description, flags, metaData, null, extendedDescription);
	}

	/**
	 * adds a field to this collection.
	 *
	 * @param 	name Name of the new structure field
	 * @param 	type Type of the new structure field
	 * @param	byteLength Length of the new structure field (in bytes)
	 * @param	unicodeByteLength 
	 * @param 	decimals Number of decimal places for decimal types
	 * @param 	defaultValue 
	 * @param	description Description of the new structure field
	 * @param	flags is a sum of the flags for import, export, changing and optional
	 * @param	metaData FieldMetaData of the substructure or table.
	 * @param	recordFieldName 
	 */
	public void  add (String name, int type, int byteLength, int unicodeByteLength, int decimals, String defaultValue, String description, int flags, Object metaData, String recordFieldName, JCoExtendedFieldMetaData extendedDescription) {
		// fields without import, export or changing flag that are no exceptions get type 99
		if ((flags&0xe)==0 && type!=98 && type>=0)
			super.add(name,99,byteLength,unicodeByteLength,decimals,description,metaData,extendedDescription);
		else
			super.add (name,type,byteLength,unicodeByteLength,decimals,description,metaData,extendedDescription);

		// The cast to byte keeps only the low eight bits of flags.
		this.flags[numFields-1]=(byte)flags;
		// This uses the type passed in. With flags 1 and type 0, the base stores type 99 but
		// abapTypes keeps the char for 0, so getAbapType still reports the declared type.
		abapTypes[numFields-1]=getJCOTypeChar(type);
		// A null record field name leaves the slot unchanged.
		if (recordFieldName != null)
			recordFieldNames[numFields-1] = recordFieldName;
		// defaults is reallocated to exactly numFields when this field has a default, or when the
		// array already exists but is too short. For example, fields 0 and 1 without a default
		// leave it empty. A default on field 2 makes it [null, null, X], and field 3 without a
		// default still grows it to length 4.
		if (defaultValue!=null || (defaults.length>0 && defaults.length<numFields)) {
			String[] old_defaults = defaults;
			defaults = new String[numFields];
			System.arraycopy (old_defaults, 0, defaults, 0, old_defaults.length);
		}
		if (defaultValue!=null) defaults[numFields-1] = defaultValue;
	}

	@Override
    public final void ensureCapacity (int capacity) {
		// Grows only, and existing entries keep their indexes. defaults is left as it is; add
		// sizes it.
		if (name.length >= capacity) return;

		super.ensureCapacity(capacity);

		byte[] old_flags = flags;
		flags = new byte[capacity];
		System.arraycopy (old_flags, 0, flags, 0, numFields);

		String[] old_recordFieldNames = recordFieldNames;
		recordFieldNames = new String[capacity];
		System.arraycopy (old_recordFieldNames, 0, recordFieldNames, 0, numFields);

		char[] old_abapTypes = abapTypes;
		abapTypes = new char[capacity];
		System.arraycopy (old_abapTypes, 0, abapTypes, 0, numFields);
	}

	@Override
    public boolean 
		isException(final int index) {
		// Type 98 marks an exception entry, and add never rewrites such a field to 99.
		return type[index] == 98;
	}

	@Override
    public boolean isException(final String field_name) {
		return type[indexOf(field_name)] == 98;
	}

	@Override
	public boolean
		isOptional (int index)
	{
		// Each isX method tests one bit of the stored flag byte. None of them calls checkIndex,
		// and the name overloads use the index from indexOf directly.
		return (flags[index] & 1) != 0;
	}
		
	@Override
	public boolean
		isOptional (String field_name)
	{
		return (flags[indexOf(field_name)] & 1) != 0;
	}
	
	@Override
	public boolean
		isImport (int index)
	{
		return (flags[index] & 2) != 0;
	}
	
	@Override
	public boolean
		isImport (String field_name)
	{
		return (flags[indexOf(field_name)] & 2) != 0;
	}
	
	@Override
	public boolean
		isChanging (int index)
	{
		return (flags[index] & 8) != 0;
	}
	
	@Override
	public boolean 
		isChanging (String fieldName)
	{
		return (flags[indexOf(fieldName)] & 8) != 0;
	}
	
	@Override
	public boolean
		isExport (int index)
	{
		return (flags[index] & 4) != 0;
	}
	
	@Override
	public boolean
		isExport (String field_name)
	{
		return (flags[indexOf(field_name)] & 4) != 0;
	}
	
    public char getAbapType (int index) {
		checkIndex(index);
		// When abapTypes is too short, the char is derived from the stored type instead, which for
		// a field changed to 99 gives the char for 99.
		return (index<abapTypes.length) ? abapTypes[index] : getJCOTypeChar (type[index]);
	}
	
	@Override
    public String getDefault (int index) {
			checkIndex(index);
		// Fields added before the first default, or lying past the end of defaults, report null.
		return (index<defaults.length) ? defaults[index] : null;
	}

	@Override
    public String getDefault (String field_name) {
		return getDefault(indexOf(field_name));
	}

	@Override
    public String getRecordFieldName(int index) {
		checkIndex(index);
		return recordFieldNames[index];
	}

	@Override
    public String getRecordFieldName(String fieldName) {
		return getRecordFieldName(indexOf(fieldName));
	}
	
	@Override
    protected String toString(final int level) {
  	final StringBuilder sb = new StringBuilder();
		String tmp;

		for (int i=0; i<numFields; ++i) {
			appendBlanks(sb, level*10);
			// tmp keeps the last name appended on this line. That is the nested record name when
			// there is one, else the field name, and it sets the padding after the type char.
			sb.append(tmp = name[i]);
			appendBlanks(sb, 30 - name[i].length());
			sb.append(',');
			if (tabMeta[i] instanceof String) {
				sb.append(tmp = (String)tabMeta[i]);
				appendBlanks(sb, 30 - ((String)tabMeta[i]).length());
			}
			else if (tabMeta[i] instanceof JCoMetaData) {
				sb.append(tmp = ((JCoMetaData)tabMeta[i]).getName());
				appendBlanks(sb, 30 - tmp.length());
			}
			else {
				appendBlanks(sb, 30);
			}
			sb.append(',');
			sb.append(getJCOTypeChar(type[i]));
			appendBlanks(sb, 11 - tmp.length());
			sb.append(',');
			sb.append(abapTypes[i]);
			sb.append(',');
			sb.append(blength[i]);
			sb.append(',');
			sb.append(boffset[i]);
			sb.append(',');
			sb.append(length[0][i]);
			sb.append(',');
			sb.append(length[1][i]);
			sb.append(',');
			sb.append(decimals[i]);
			// Optional columns are appended only when present, so lines can differ in column
			// count. Flags are spelled out in the fixed order import, export, changing, optional.
			if (defaults.length>i && defaults[i]!=null) sb.append(',').append(defaults[i]);
			if (description.length>i && description[i]!=null) sb.append(',').append(description[i]);
			if (isImport(i)) sb.append(",IMPORT");
			if (isExport(i)) sb.append(",EXPORT");
			if (isChanging(i)) sb.append(",CHANGING");
			if (isOptional(i)) sb.append(",OPTIONAL");
			// Nested metadata is not expanded here; only its name, printed above, appears. A
			// record type given as a String is repeated at the end of the line, followed by its
			// record field name if one is set.
			if (tabMeta[i]!=null && tabMeta[i] instanceof AbstractMetaData) {
				sb.append(JCoRuntime.CRLF);
			}
			else
				if (tabMeta[i]!=null && tabMeta[i] instanceof String) {
					sb.append(',').append((String)tabMeta[i]);
					if (recordFieldNames[i]!=null) sb.append(',').append(recordFieldNames[i]);
					sb.append(JCoRuntime.CRLF);
				}
				else {
					sb.append(JCoRuntime.CRLF);
				}


		}

		return sb.toString();
  }

	/**
	 * Called when the instance gets locked. Nothing to do for list meta data.
	 */
	@Override
    protected void onLock() {
	}

}
