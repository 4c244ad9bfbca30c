/*
 * Describes the field layout of a record as parallel arrays indexed by field position: names, type
 * codes, two byte-length rows, Java buffer offsets and lengths, decimals, object-slot indices and
 * nested metadata. Subclasses fill it through add, which grows the arrays via ensureCapacity and
 * derives per-type lengths, or through copy and fastCopy. They then call lock, which caches the
 * hash code, builds the name-to-index map, locks nested metadata and sets the flag that makes add,
 * copy, ensureCapacity and setName throw. Name lookups go through indexOf and the hashOfIndices
 * map, and index lookups through checkIndex. Static helpers translate between numeric type codes,
 * one-character codes and type names.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Abstract base for record metadata; subclasses must supply onLock and toString(int) and decide
 * how copy is completed for their own data.
 */
abstract public class AbstractMetaData implements JCoMetaData, RecordMetaDataInternal {

	static final long serialVersionUID = 310220190712L;

	/**
	 * All per-field arrays below share one capacity (name.length), but only the first numFields
	 * entries describe real fields.
	 */
	protected String[] name;
	/**
	 * Per field: a JCoRecordMetaData, a JCoClassMetaData, a non-empty record type name as String,
	 * or null.
	 */
	protected Serializable[] tabMeta;
	/**
	 * Row 0 holds the lengths from nucByteLength and row 1 those from ucByteLength; getByteLength
	 * reads row 0 and getUnicodeByteLength reads row 1.
	 */
	protected int[][] length;
	/**
	 * Offset of each field in the Java buffer, computed in add as the previous field's offset plus
	 * its blength.
	 */
	protected int[] boffset;
	protected int[] blength;
	/**
	 * Type codes as bytes; BOX and GENERIC_BOX are stored as 17, so the stored code can differ
	 * from the code passed to add.
	 */
	protected byte[] type;
	protected byte[] decimals;
	/**
	 * Slot number among the fields kept as object data, or -1 for fields held only in the buffer.
	 */
	protected int[] oindex;
	
	/**
	 * Stays the shared empty array until the first non-null description is added; an empty array
	 * here means no descriptions at all.
	 */
	protected String[] description;
	/**
	 * Stays null until the first field with extended metadata is added.
	 */
	protected JCoExtendedFieldMetaData[] extendedFieldMetaData;

	protected int numFields;	
	protected int numOdata; 	// number of fields kept as object data
	protected String recName;
	
	protected String comment;
	
	/**
	 * Built lazily from the name array by rebuildIndices, and also by lock.
	 */
	protected HashMap<String, Integer> hashOfIndices;
	
	private boolean isLocked;
	
	/**
	 * Cleared by lock when any structure or table field refers to a String type name, a
	 * DynamicRecordMetaData, or nested metadata that is itself unresolved.
	 */
	boolean allTypesResolved = true;
	
	/**
	 * Cached result of hashCode; 0 means not yet computed, and add and copy reset it to 0.
	 */
	private int hashcode;
	
	/**
	 * Starts with the shared empty arrays, so the first add goes through ensureCapacity and
	 * replaces them with fresh arrays before anything is written.
	 */
	protected AbstractMetaData(String name) {
		this.name = JCoRuntime.EMPTY_STR_ARRAY;
		this.tabMeta = JCoRuntime.EMPTY_SER_ARRAY;
		this.length = new int[][] { JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY };
		this.boffset = JCoRuntime.EMPTY_INT_ARRAY;
		this.blength = JCoRuntime.EMPTY_INT_ARRAY;
		this.type = JCoRuntime.EMPTY_BYTE_ARRAY;
		this.decimals = JCoRuntime.EMPTY_BYTE_ARRAY;
		this.oindex = JCoRuntime.EMPTY_INT_ARRAY;
		this.description = JCoRuntime.EMPTY_STR_ARRAY;
		this.extendedFieldMetaData = null;
		this.numFields = 0;
		this.numOdata = 0;
		this.recName = null;
		this.comment = "";
		this.hashOfIndices = null;
		isLocked = false;
		hashcode = 0;
		// Overrides the null assigned to recName above with the constructor argument.
		recName = name;
	}

	/**
	 * Handles only the base part of a copy: it resets the cached hash, grows the arrays to the
	 * source's field count and takes the source's name; field data is not copied here. A null
	 * source returns without changes, but only after the lock check.
	 */
	protected void copy(JCoMetaData obj) {
		if (isLocked) {
			throw new UnsupportedOperationException("JCoMetaData object '" + recName + "' is already locked and cannot be modified anymore");
		}
		if (obj == null) return;
		hashcode = 0;
		ensureCapacity(obj.getFieldCount());
		recName = obj.getName();
	}
	
	/**
	 * Copies the first numFields entries of every array from another instance. The target arrays
	 * must already hold that many entries (for example after copy or ensureCapacity), otherwise
	 * System.arraycopy throws. Descriptions and extended metadata are cloned whole and replace the
	 * local arrays.
	 */
	protected void fastCopy(AbstractMetaData meta) {
		numFields = meta.numFields;
		numOdata = meta.numOdata;
		System.arraycopy(meta.name,0,name,0,numFields);
		System.arraycopy(meta.tabMeta,0,tabMeta,0,numFields);
		System.arraycopy(meta.boffset,0,boffset,0,numFields);
		System.arraycopy(meta.length[0],0,length[0],0,numFields);
		System.arraycopy(meta.length[1],0,length[1],0,numFields);
		System.arraycopy(meta.blength,0,blength,0,numFields);
		System.arraycopy(meta.type,0,type,0,numFields);
		System.arraycopy(meta.decimals,0,decimals,0,numFields);
		System.arraycopy(meta.oindex,0,oindex,0,numFields);
		if (meta.description != null) {
			description = (String[])meta.description.clone();
		}
		if (meta.extendedFieldMetaData != null) {
			extendedFieldMetaData = (JCoExtendedFieldMetaData[])meta.extendedFieldMetaData.clone();
		}
	}
	
	/**
	 * Appends one field at position numFields. Capacity grows by exactly one, so a full array set
	 * is reallocated on each add. The switch then fixes lengths, buffer length, decimals and
	 * object slot per type; metadata, type, description and extended data are stored; and the
	 * buffer offset is chained from the previous field.
	 */
	protected void add(String fieldName, int fieldType, int nucByteLength, int ucByteLength, int fieldDecimals, String fieldDesc, Object tabMetaData, JCoExtendedFieldMetaData extended) {

		String stringMeta;

		if (isLocked) {
			throw new UnsupportedOperationException("JCoMetaData object '" + recName + "' is already locked and cannot be modified anymore");
		}

		hashcode = 0;
		
		ensureCapacity(numFields + 1);

		// The check runs after the capacity increase, so a rejected field leaves larger arrays but
		// numFields unchanged.
		if (ucByteLength < 0 || nucByteLength < 0) {
            throw new IllegalArgumentException(new StringBuilder(90)
                    .append("Negative field length values are not allowed [nucByteLength=")
                    .append(nucByteLength).append(", ucByteLength=").append(ucByteLength).append(']').toString());
		}
		
		/* ********************************************************************************************* */
		
		oindex[numFields] = -1;
		// Defaults: no object slot, caller lengths, no decimals; the switch overrides these per
		// type.
		length[0][numFields] = nucByteLength;
		length[1][numFields] = ucByteLength;
		decimals[numFields] = 0;

		switch (fieldType) {
			// Reference-like fields occupy no buffer bytes, take a fixed 8 in both length rows,
			// and receive the next object slot.
			case 16: // ABAPOBJECT
			case 31: // BOX
			case 32: // GENERIC_BOX
				blength[numFields] = 0;
				length[0][numFields] = 8; // only reference
				length[1][numFields] = 8;
				oindex[numFields] = numOdata++;				
				break;
			// Structures and tables keep the caller's lengths but need an object slot and non-null
			// metadata; the exception comes after numOdata has already been incremented.
			case 17: // STRUCTURE
			case 99: // TABLE
				blength[numFields] = 0;
				oindex[numFields] = numOdata++;
				if (tabMetaData == null) {
                    throw new IllegalArgumentException(new StringBuilder(170)
                            .append("Metadata object is null and not allowed for complex field '")
                            .append(fieldName).append("' with type ").append(getJCOTypeString(fieldType))
                            .append(" in JCoMetaData record '").append(recName).append('\'').toString());
				}
				break;
			// DATE uses 8 in row 0, 16 in row 1 and 8 buffer units, whatever lengths the caller
			// passed.
			case 1: // DATE
				length[0][numFields] = 8;
				length[1][numFields] = 16;
				blength[numFields] = 8;
				break;
			case 3: // TIME
				length[0][numFields] = 6;
				length[1][numFields] = 12;
				blength[numFields] = 6;
				break;
			// For these codes the buffer length follows nucByteLength, e.g. 10 for a CHAR of byte
			// length 10.
			case 6: // NUM
			case 0: // CHAR
			case 5:
				blength[numFields] = nucByteLength;
				break;
			case 29: // STRING
			case 30: // XSTRING
				blength[numFields] = 0;
				length[0][numFields] = 8;
				length[1][numFields] = 8;
				oindex[numFields] = numOdata++;				
				break;
			// EXCEPTION keeps the caller's lengths and leaves blength at whatever the array
			// already holds for this slot.
			case 98: // EXCEPTION
				break;
			case 7: // FLOAT
				length[0][numFields] = 8;
				length[1][numFields] = 8;
				blength[numFields] = 4;
				// FLOAT always reports 16 decimals, ignoring fieldDecimals.
				decimals[numFields] = 16;
				break;
			case 23:
				length[0][numFields] = 8;
				length[1][numFields] = 8;
				blength[numFields] = 4;
				break;
			// Only BCD takes fieldDecimals. Buffer length is nucByteLength halved and rounded up,
			// e.g. 7 gives 3 + 1 = 4.
			case 2: // BCD (PACKED)
				decimals[numFields] = (byte)fieldDecimals;
				blength[numFields] = (nucByteLength/2)+(nucByteLength%2);
				break;
			case 24:
				length[0][numFields] = 16;
				length[1][numFields] = 16;
				blength[numFields] = 8;
				break;
			case 4: // BYTE
				// Same rounding as BCD: a byte length of 5 gives a buffer length of 3.
				blength[numFields] = (nucByteLength/2)+(nucByteLength%2);
				break;
			case 8: // INT
			case 54: // DTDAY
			case 55: // DTWEEK
			case 56: // DTMONTH
			case 57: // TSECOND
				length[0][numFields] = 4;
				length[1][numFields] = 4;
				blength[numFields] = 2;
				break;
			case 9: // INT2
			case 58: // TMINUTE
			case 59: // CDAY
				length[0][numFields] = 2;
				length[1][numFields] = 2;
				blength[numFields] = 1;
				break;
			case 10: // INT1
				length[0][numFields] = 1;
				length[1][numFields] = 1;
				blength[numFields] = 1;
				break;
			case 40: // INT8,
			case 52: // UTCSECOND,
				length[0][numFields] = 8;
				length[1][numFields] = 8;
				blength[numFields] = 4;
				break;
			case 53: // UTCMINUTE,
			case 51: // UTCLONG,
				length[0][numFields] = 8;
				length[1][numFields] = 8;
				blength[numFields] = 4;
				break;
			// An unknown code throws before the name is stored, so the field is not added and
			// numFields stays the same.
			default:
                throw new IllegalArgumentException(new StringBuilder(130).append("Unknown type ").append(fieldType)
                        .append(" when trying to add field '").append(fieldName).append("' to JCoMetaData record '")
                        .append(recName).append('\'').toString());
		}

		/* ********************************************************************************************* */

		name[numFields] = fieldName;

		// An empty String is stored as null, so getRecordTypeName treats it as no type name.
		if (tabMetaData != null) {
			if (tabMetaData instanceof JCoRecordMetaData || tabMetaData instanceof JCoClassMetaData) {
				tabMeta[numFields] = (Serializable) tabMetaData;
			} else if (tabMetaData instanceof String) {
				stringMeta = (String) tabMetaData;
				tabMeta[numFields] = (stringMeta.length() == 0) ? null : stringMeta;
			} else {
                throw new IllegalArgumentException(new StringBuilder(280).append("Metadata instance of class ")
                        .append(tabMetaData.getClass().getName()).append(" is not allowed for field '")
                        .append(fieldName).append("' in JCoMetaData record '").append(recName)
                        .append("'. Allowed metadata object types are String, JCoRecordMetaData and JCoClassMetaData.")
                        .toString());
			}
		} else {
			tabMeta[numFields] = null;
		}

		// This runs after the switch, so BOX fields still get their object slot and fixed lengths,
		// but are stored and reported as STRUCTURE.
		if (fieldType == 31 || fieldType == 32) { // box and generic box are stored as structure
			fieldType = 17;
		}

		type[numFields] = (byte)fieldType;
				
		// The description array is allocated at the current capacity; since it is then non-empty,
		// ensureCapacity keeps growing it along with the others.
		if (fieldDesc!= null) {
			if (description.length == 0) {
				description = new String[name.length];
			}
			description[numFields] = fieldDesc;
		}
		
		if (extended != null) {
			if (extendedFieldMetaData == null) {
				extendedFieldMetaData = new JCoExtendedFieldMetaData[name.length];
			}
			extendedFieldMetaData[numFields] = extended;
		}
		
		numFields++;
		
		// Chains offsets: a CHAR of length 10 at index 0 followed by a DATE gives the DATE offset
		// 0 + 10 = 10, and a field after it 10 + 8 = 18.
		if (numFields > 1) {
			boffset[numFields-1] = boffset[numFields-2] + blength[numFields-2];
		}
	}

	/**
	 * Synchronizes on the current name array and rebuilds when the map is missing or holds fewer
	 * entries than name.length. It maps every slot up to name.length, not just numFields, with
	 * initial capacity 7 below 4 slots, otherwise 2n+1. With duplicate names, put keeps the higher
	 * index and the map stays smaller than name.length, so unlocked lookups rebuild every time.
	 */
	private void rebuildIndices() {
		synchronized(name) {
			if (hashOfIndices == null || hashOfIndices.size() < name.length) {
				hashOfIndices = new HashMap<String, Integer>(name.length < 4 ? 7 : 2 * name.length + 1);
				for (int i=0; i<name.length; i++) {
					hashOfIndices.put(name[i], Integer.valueOf(i));
				}
			}
		}
	}

	/**
	 * Valid indices are 0 through numFields - 1; slots beyond numFields exist in the arrays but
	 * are rejected here.
	 */
	protected void checkIndex(int index) {
		if (index < 0 || index >= numFields) {
            throw new IndexOutOfBoundsException(new StringBuilder(120).append("Index [")
                    .append(index).append("] is ouf of bounds in JCoMetaData object '").append(recName)
                    .append("' which contains ").append(numFields).append(" fields").toString());
		}
	}	

	/**
	 * Ensures the capacity of the internal field arrays
	 */
	protected void ensureCapacity(int capacity) {

		String[] old_name;
		int[][] oldLength;
		int[] oldBoffset;
		int[] oldBlength;
		byte[] oldType;
		byte[] oldDecimals;
		int[] oldOindex;
		Serializable[] oldTabMeta;
		String[] old_description;
		JCoExtendedFieldMetaData[] oldExtendedFieldMetaData;
		
		if (isLocked) {
			throw new UnsupportedOperationException("JCoMetaData object '" + recName + "' is already locked and cannot be modified anymore");
		}

		// Never shrinks. Growth is to exactly the requested size, and only the first numFields
		// entries are carried over.
		if (name.length >= capacity) {
			return;
		}

		old_name = name;
		name = new String[capacity];
		System.arraycopy(old_name,0,name,0,numFields);

		oldTabMeta = tabMeta;
		tabMeta = new Serializable[capacity];
		System.arraycopy(oldTabMeta,0,tabMeta,0,numFields);

		oldBoffset = boffset;
		boffset = new int[capacity];
		System.arraycopy(oldBoffset,0,boffset,0,numFields);
		
		oldLength = length;
		length = new int[2][capacity];
		System.arraycopy(oldLength[0],0,length[0],0,numFields);
		System.arraycopy(oldLength[1],0,length[1],0,numFields);
		
		oldBlength = blength;
		blength = new int[capacity];
		System.arraycopy(oldBlength,0,blength,0,numFields);

		oldType = type;
		type = new byte[capacity];
		System.arraycopy(oldType,0,type,0,numFields);

		oldDecimals = decimals;
		decimals = new byte[capacity];
		System.arraycopy(oldDecimals,0,decimals,0,numFields);
		
		oldOindex = oindex;
		oindex = new int[capacity];
		System.arraycopy(oldOindex,0,oindex,0,numFields);
		
		// Descriptions are grown only once allocated, which keeps the empty array as the marker
		// for "no descriptions".
		if (description.length > 0) {
			old_description = description;
			description = new String[capacity];
			System.arraycopy(old_description,0,description,0,numFields);
		}
		if (extendedFieldMetaData!= null) {
			oldExtendedFieldMetaData = extendedFieldMetaData;
			extendedFieldMetaData= new JCoExtendedFieldMetaData[capacity];
			System.arraycopy(oldExtendedFieldMetaData,0,extendedFieldMetaData,0,numFields);
		}
	}
	
	/**
	 * Returns index of a given field name. A <tt>JCoMetaData</tt> object will error
	 * if the name is not found.
	 * 
	 * @param fieldName The name of a field contained in the metadata object.
	 * @return The index of the field.
	 * @throws JCoRuntimeException An error occurred; the name could not be found.
	 */
	public final int indexOf(final String fieldName) {
		if (!isLocked && (hashOfIndices == null || hashOfIndices.size() < name.length)) {
			rebuildIndices();	
		}
		final Integer idx = hashOfIndices.get(fieldName);
		if (idx != null) {
			return idx.intValue();
		}
		throw new JCoRuntimeException(127, "JCO_ERROR_FIELD_NOT_FOUND", new StringBuilder(120)
				.append("Field '").append(fieldName).append("' is not a member of record '").append(recName).append('\'').toString());
	}
	/** 
	 * Without creating exceptions. Returns -1 if the fieldName was not found.
	 * 
	 * @return -1 if this JCoMetaData object has no member with the given fieldName.
	 * 
	 */
	public final int indexOfFieldInternal(final String fieldName) {
		final Integer idx = hashOfIndices.get(fieldName);
		if (idx != null) {
			return idx.intValue();
		}
		return -1;
	}	
	/**
	 * Checks if a field with the given name exists in this <tt>JCoMetaData</tt> object.
	 * 
	 * @param fieldName The name of a field.
	 * @return <tt>true</tt> if the field exists.
	 */
	public final boolean hasField(final String fieldName) {
		if (!isLocked && (hashOfIndices == null || hashOfIndices.size() < name.length)) {
			rebuildIndices();	
		}
		return hashOfIndices.containsKey(fieldName);
	}

	/**
	 * Retrieves the name of the structure.
	 * 
	 * @return The name of the structure.
	 */
	public final String getName() {
		return recName;
	}

	public final int getFieldCount() {
		return numFields;
	}

	public String getName(final int index) {
		checkIndex(index);
		return name[index];
	}

	/**
	 * Returns a stored String directly, asks nested JCoMetaData for its name, and returns null
	 * when there is no metadata or the metadata is of another kind.
	 */
	public String getRecordTypeName(final int index) {
		checkIndex(index);
		if (tabMeta[index] instanceof String) return (String) tabMeta[index];
		if (tabMeta[index] instanceof JCoMetaData) return ((JCoMetaData) tabMeta[index]).getName();
		return null;
	}

	public String getRecordTypeName(final String fieldName) {
		return getRecordTypeName(indexOf(fieldName));
	}

	public JCoRecordMetaData getRecordMetaData(final int index) {
		checkIndex(index);
		// Returns null when the field holds a type name String or class metadata instead of record
		// metadata.
		return (tabMeta[index] instanceof JCoRecordMetaData) ? (JCoRecordMetaData) tabMeta[index] : null;
	}

	public JCoClassMetaData getClassMetaData(final String fieldName) {
		return getClassMetaData(indexOf(fieldName));
	}
	
	public JCoClassMetaData getClassMetaData(final int index) {
		checkIndex(index);
		return (tabMeta[index] instanceof JCoClassMetaData) ? (JCoClassMetaData) tabMeta[index] : null;
	}

	public JCoRecordMetaData getRecordMetaData(final String fieldName) {
		return getRecordMetaData(indexOf(fieldName));
	}

	public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index) {
		checkIndex(index);
		// Null both when no field has extended metadata and when this particular field has none.
		return (extendedFieldMetaData == null) ? null : extendedFieldMetaData[index];
	} 
	
	public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName){
		// When no field has extended metadata, this returns null without calling indexOf, so an
		// unknown name does not throw in that case.
		return (extendedFieldMetaData == null) ? null : extendedFieldMetaData[indexOf(fieldName)];
	}

	/**
	 * Returns the internal array, not a copy, so callers see and share any later changes.
	 */
	public int[][] getLengths() {
		return length;
	}

	public int getUnicodeByteLength(final int index) {
		checkIndex(index);
		return length[1][index];
	}

	public int getUnicodeByteLength(final String fieldName) {
		return length[1][indexOf(fieldName)];
	}

	public int getByteLength(final int index) {
		checkIndex(index);
		return length[0][index];
	}

	public int getByteLength(final String fieldName) {
		return length[0][indexOf(fieldName)];
	}

	/**
	 * Returns 0 for structures, tables, strings, xstrings and code 5. Otherwise it returns row 0,
	 * e.g. 10 for a CHAR of byte length 10, while a STRING reports 0 although row 0 holds 8.
	 */
	public int getLength(final int index) {
		checkIndex(index);
		switch (type[index]) {
			case 17: // STRUCTURE
			case 31:
			case 32:
			case 30:
			case 29:
			case 5:
			case 99: // TABLE
				return 0;
		}
		return getByteLength(index);
	}

	public int getLength(final String fieldName) {
		return getLength(indexOf(fieldName));
	}

	public byte[] getTypes() {
		return type;
	}

	public int getType(final int index) {
		checkIndex(index);
		return type[index];
	}
	
	public int getType(final String fieldName) {
		return type[indexOf(fieldName)];
	}
	
	public String getTypeAsString(final int index) {		
		return getJCOTypeString(getType(index));
	}
	
	public String getTypeAsString(final String fieldName) {		
		return getJCOTypeString(getType(fieldName));
	}
	
	public byte[] getDecimals() {
		return decimals;
	}

	public int getDecimals(final int index) {
		checkIndex(index);
		return decimals[index];
	}

	public int getDecimals(final String fieldName) {
		return decimals[indexOf(fieldName)];
	}
	
	public String getDescription(int index) {
		checkIndex(index);
		// Null for every field when no description was ever added.
		return (description.length == 0) ? null : description[index];
	}	
	public String getDescription(String field_name) {
		return getDescription(indexOf(field_name));
	}

	public boolean isStructure(final int index) {
		checkIndex(index);
		return type[index] == 17;
	}

	public boolean isStructure(final String field_name) {
		return isStructure(indexOf(field_name));
	}

	/**
	 * Delegates to the nested record metadata; fields holding only a type name or class metadata
	 * give false.
	 */
	public boolean isNestedType1Structure(final int index) {
		checkIndex(index);
		JCoRecordMetaData recordMetaData = getRecordMetaData(index);
		if (recordMetaData == null) {
			return false;
		}
		return recordMetaData.isNestedType1Structure();
	}

	/**
	 * Called by lock after nested metadata has been locked but before isLocked is set, so the
	 * object can still be modified inside it.
	 */
	protected abstract void onLock();
	
	public boolean isNestedType1Structure(final String field_name) {
		return isNestedType1Structure(indexOf(field_name));
	}
	
	public boolean isTable(final int index) {
		checkIndex(index);
		return type[index] == 99;
	}

	public boolean isTable(String field_name) {
		return type[indexOf(field_name)] == 99;
	}

	public boolean isAbapObject(String fieldName) {
		return type[indexOf(fieldName)] == 16;
	}

	public boolean isAbapObject(int index) {
		checkIndex(index);
		return type[index] == 16;
	}

	// ============================= general methods ================================
	
	public boolean equals(final Object obj) {
		if (obj == null || !(obj instanceof JCoMetaData)) {
			return false;
		}
		JCoMetaData md = (JCoMetaData)obj;
		if (numFields != md.getFieldCount())
			return false;
		for (int i=0; i < numFields; i++) {
			if (type[i] != md.getType(i))
				return false;
			if (length[1][i] != md.getUnicodeByteLength(i))
				return false;
			if (length[0][i] != md.getByteLength(i))
				return false;
			if (!name[i].equals(md.getName(i)))
				return false;
			if (decimals[i] != md.getDecimals(i))
				return false;
			if (type[i] == 17 || type[i] == 99) {
				final String o1 = getRecordTypeName(i);
				final String o2 = md.getRecordTypeName(i);
				if (o1 != null && o2 != null) {
					if (!o1.equals(o2)) {
						return false;
					}
				} else {
					if (o1 != o2) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Mixes the same properties equals compares, with factor 31; lengths contribute only when
	 * positive. The result is cached in hashcode.
	 */
	public int hashCode() {
		
		if (hashcode == 0) {
			for (int i=0; i < numFields; i++) {
				hashcode = 31 * hashcode + type[i];
				if (length[0][i] > 0) {
					hashcode = 31 * hashcode + length[0][i];
				}
				if (length[1][i] > 0) {
					hashcode = 31 * hashcode + length[1][i];
				}
				hashcode = 31 * hashcode + name[i].hashCode();
				hashcode = 31 * hashcode + decimals[i];
				if (type[i] == 17 || type[i] == 99) {
					final String recordName = getRecordTypeName(i);
					hashcode = 31 * hashcode + (recordName == null ? 0 : recordName.hashCode());
				}
			}
		}
		return hashcode;
	}
	
	// ============== Static methods to support JCo client applications ===============
	
	public static int getJCOType(final char type) {
		switch(type) {
			case ('C') : return 0; // JCO.TYPE_CHAR;
			case ('D') : return 1; // JCO.TYPE_DATE;
			case ('T') : return 3; // JCO.TYPE_TIME;
			case ('X') : return 4; // JCO.TYPE_BYTE;
			case ('+') : return 16; // JCO.TYPE_ABAPOBJECT;
			case ('I') : return 8; // JCO.TYPE_INT;
			case ('s') : return 9; // JCO.TYPE_INT2;
			case ('b') : return 10; // JCO.TYPE_INT1;
			case ('u') : return 17; // JCO.TYPE_STRUCTURE;
			case ('h') : return 99; // JCO.TYPE_TABLE;
			case ('N') : return 6; // JCO.TYPE_NUM;
			case ('F') : return 7; // JCO.TYPE_FLOAT;
			case ('P') : return 2; // JCO.TYPE_BCD;
			case ('a') : return 23; // JCO.TYPE_DECF16;
			case ('e') : return 24; // JCO.TYPE_DECF34;
			case ('g') : return 29; // JCO.TYPE_STRING;
			case ('y') : return 30; // JCO.TYPE_XSTRING;
			case ('j') : return 31; // JCO.TYPE_BOX;
			case ('k') : return 32; // JCO.TYPE_GENERIC_BOX;			
			case ('v') : return 17; // JCO.TYPE_STRUCTURE;
			case ('E') : return 98; // Exception (any type)
			case ('8') : return 40; // Int8
			case ('d') : return 54; // DTDAY
			case ('x') : return 56; // DTMONTH
			case ('7') : return 55; // DTWEEK
			case ('i') : return 58; // TMINUTE
			case ('c') : return 59; // CDAY
			case ('t') : return 57; // TSECOND
			case ('p') : return 51; // UTCLONG,
			case ('n') : return 52; // UTCSECOND,
			case ('w') : return 53; // UTCMINUTE,
			case ('*') : return 16; // JCO.TYPE_ABAPOBJECT;
		}
		return -1;
	}

	/**
	 * Reverse of getJCOType. 16 always maps back to '*', and any unknown code yields 'C', so it
	 * reads back as CHAR.
	 */
	public static char getJCOTypeChar(final int type){
		switch(type) {
			case (0) : return 'C'; // JCO.TYPE_CHAR;
			case (1) : return 'D'; // JCO.TYPE_DATE;
			case (3): return 'T'; // JCO.TYPE_TIME;
			case (4): return 'X'; // JCO.TYPE_BYTE;
			case (16): return '*'; // JCO.TYPE_ABAPOBJECT;
			case (8): return 'I'; // JCO.TYPE_INT;
			case (9): return 's'; // JCO.TYPE_INT2;
			case (10): return 'b'; // JCO.TYPE_INT1;
			case (17): return 'u'; // JCO.TYPE_STRUCTURE;
			case (99): return 'h'; // JCO.TYPE_TABLE;
			case (6): return 'N'; // JCO.TYPE_NUM;
			case (7): return 'F'; // JCO.TYPE_FLOAT;
			case (2): return 'P'; // JCO.TYPE_BCD;
			case (23): return 'a'; // JCO.TYPE_DECF16;
			case (24): return 'e'; // JCO.TYPE_DECF34;
			case (29): return 'g'; // JCO.TYPE_STRING;
			case (30): return 'y'; // JCO.TYPE_XSTRING;				
			case (31): return 'j'; // JCO.TYPE_BOX;
			case (32): return 'k'; // JCO.TYPE_GENERIC_BOX;
			case (98): return 'E';	// Exception
			case (40): return '8';	// int8 
			case (54): return 'd';	// DTDAY
			case (56): return 'x';	// DTMONTH
			case (55): return '7';	// DTWEEK
			case (58): return 'i';	// TMINUTE
			case (59): return 'c';	// CDAY
			case (57): return 't';	// TSECOND
			case (51): return 'p';	// UTCLONG,
			case (52): return 'n';	// UTCSECOND,
			case (53): return 'w';	// UTCMINUTE,					
		}
		return 'C';
	}	

	/**
	 * Unknown codes, including 5, are named "CHAR"; add uses this name in its error messages.
	 */
	public static String getJCOTypeString(final int type) {
		switch (type) {
			case 0: return "CHAR";
			case 1: return "DATE";
			case 3: return "TIME";
			case 4: return "BYTE";			
			case 2: return "BCD";
			case 10: return "INT1";
			case 9: return "INT2";
			case 8: return "INT";
			case 7: return "FLOAT";
			case 16: return "ABAPOBJECT";
			case 6: return "NUM";
			case 17: return "STRUCTURE";
			case 99: return "TABLE";
			case 29: return "STRING";
			case 30: return "XSTRING";
			case 31: return "BOX";
			case 32: return "GENERIC_BOX";
			case 23: return "DECF16";
			case 24: return "DECF34";
			case 98: return "EXCEPTION";
			case 40: return "INT8";
			case 54: return "DTDAY";
			case 56: return "DTMONTH";
			case 55: return "DTWEEK";
			case 58: return "TMINUTE";
			case 59: return "CDAY";
			case 57: return "TSECOND";
			case 51: return "UTCLONG";
			case 52: return "UTCSECOND";
			case 53: return "UTCMINUTE";
			default: return "CHAR";
		}
	}
	
	public final String getClassNameOfField(final String fieldName) {
		return getClassNameOfField(indexOf(fieldName));
	}
	
	/**
	 * Maps the stored type to the class name of the Java value used for the field; codes not
	 * listed, such as 16, 98 and 5, give java.lang.Object. The index is not checked against
	 * numFields here.
	 */
	public final String getClassNameOfField(final int index) {

		String result;

		switch (type[index]) {
			case 0: // CHAR
			case 29: // STRING
			case 6: // NUM
			case 54: // DTDAY
			case 56: // DTMONTH
			case 55: // DTWEEK
			case 57: // TSECOND
			case 59: // CDAY
			case 58: // TMINUTE
			case 51: // UTCLONG
			case 53: // UTCMINUTE
			case 52: // UTCSECOND
				result = "java.lang.String";
				break;
			case 1: // DATE
			case 3: // TIME
				result = "java.util.Date";
				break;
			case 2: // BCD
			case 23: // DECF16
			case 24: // DECF34
				result = "java.math.BigDecimal";
				break;
			case 4: // BYTE
			case 30: // XSTRING
				result = "byte[]";
				break;
			case 7: // FLOAT
				result = "java.lang.Double";
				break;
			case 8: // INT
			case 9: // INT2
			case 10: // INT1
				result = "java.lang.Integer";
				break;
			case 40: // INT8
				result = "java.lang.Long";
				break;
			case 17: // STRUCTURE
			case 31: // BOX
			case 32: // GENERIC_BOX
				result = "com.sap.conn.jco.JCoStructure";
				break;
			case 99: // TABLE
				result = "com.sap.conn.jco.JCoTable";
				break;
			default: 
				result = "java.lang.Object";
		}
		return result;
	}
	
    public String toString() {
        // Delegates with a nesting level of 0; the subclass decides how that level limits nested
        // output.
        return this.toString(0);
    }
    
    protected abstract String toString(int maxNestingLevel);
    /**
     * Appends n spaces; zero or negative n appends nothing.
     */
    protected static void appendBlanks(StringBuilder sb, int n){
    	while(n > 0){
    		sb.append(' ');
    		n--;
    	}
    }
    public final boolean isLocked() {
    	return isLocked;
    }

    /**
     * Returns at once if already locked. The order matters: the hash is computed and the name map
     * built first, so later lookups need neither. Nested structure and table metadata is locked
     * recursively before its resolved flag is read, and onLock runs before the flag is set.
     */
    public final void  lock() {
    	if (isLocked()) return;
    	hashCode(); // ensure hash code is valid
		if (hashOfIndices == null || hashOfIndices.size() < name.length) {
			rebuildIndices();	
		}
		allTypesResolved = true;
	    if (tabMeta != null) {
	    	for (int i=0; i < tabMeta.length; i++) {
	    		if(type[i] == 99 || type[i] == 17){
	    			if(tabMeta[i] instanceof DynamicRecordMetaData){
	    				allTypesResolved = false;
	    			}else if(tabMeta[i] instanceof String){
	    				allTypesResolved = false;
	    			}
	    			if (tabMeta[i] instanceof JCoMetaData) {
	    				((JCoMetaData)tabMeta[i]).lock();
	    			}
	    			if (tabMeta[i] instanceof AbstractMetaData && !((AbstractMetaData)tabMeta[i]).allTypesResolved) {
	    				allTypesResolved = false;
	    			}
	    		}
	    	}
		}
		onLock();		
		isLocked = true;
	}

    /**
     * Marks this object and, recursively, every nested AbstractMetaData as resolved, without
     * looking at what the fields refer to.
     */
    protected void setAllTypesResolved(){
    	allTypesResolved = true;
		if (tabMeta != null) {
			for (int i = 0; i < tabMeta.length; i++) {
				final Serializable entry = tabMeta[i];
				if(entry instanceof AbstractMetaData){
					final AbstractMetaData md = (AbstractMetaData)entry;
					md.setAllTypesResolved();
				}
			}
		}
    }
    
    /**
     * Reads the buffer length computed in add without calling checkIndex.
     */
    public int getJavaBufferLength(int index){
    	return blength[index];
    }
    /**
     * Returns the chained offset computed in add, also without a bounds check.
     */
    public int getJavaBufferOffset(int index){
    	return boffset[index];
    }
    
    
	/**
	 * Assigns a new name to the <tt>JCoMetaData</tt> object.
	 * 
	 * @param name The new name
	 */
	public void setName(final String name) {
		if (isLocked) {
			throw new UnsupportedOperationException("JCoMetaData object '" + recName + "' is already locked and cannot be modified anymore");
		}
		this.recName = name;
	}
}
