/*
 * Holds the metadata of a class-like record. Beside the per-field data kept by AbstractMetaData,
 * it tracks parent class names, implemented interface names and four parallel per-field arrays:
 * attribute kind, read-only flag, declaring class and default value. Fields are appended through
 * add, which lets the base add store the common data and then writes the extra arrays at the new
 * last index. ensureCapacity grows the extra arrays whenever the base arrays grow, so the indexes
 * stay aligned. Once the object is locked, onLock swaps both name lists for unmodifiable views,
 * and the list-changing methods refuse further changes.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class
		DefaultClassMetaData
	extends AbstractMetaData
	implements JCoClassMetaData
{
	static final long serialVersionUID = 310220190712L;

	/**
	 * Parent class names in insertion order. This is a mutable ArrayList until onLock wraps it.
	 */
	List<String>                    parentClasses;
	List<String>                    implementedInterfaces;
	/**
	 * The four arrays below run parallel to the base field arrays: entry i belongs to field i, and
	 * only the first numFields entries are meaningful. They start empty and are resized by
	 * ensureCapacity.
	 */
	JCoAttributeKind[]              attributeKind        = new JCoAttributeKind[0];
	boolean[]                       attributeReadOnly    = new boolean[0];
	String[]                        attributeDeclaringClass = JCoRuntime.EMPTY_STR_ARRAY;
	String[]                        defaults              = JCoRuntime.EMPTY_STR_ARRAY;
	/**
	 * Only read and written through isInRecursiveQuery and setInRecursiveQuery. Both constructors
	 * start it as false.
	 */
	private boolean					inRecursiveQuery;
	
	
	/**
	 * Initializes a new JCoMetaData instance with the specified name.
	 *
	 * @param name the <code>JCoClassMetaData</code> name
	 */
	DefaultClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int capacity) {
		super(name);
		// The given arrays are copied into fresh lists, so later changes to the caller's arrays do
		// not reach this instance. A null array yields an empty list.
		this.parentClasses = new ArrayList<>();
		if(parentClasses!=null)
			this.parentClasses.addAll(Arrays.asList(parentClasses));
		this.implementedInterfaces = new ArrayList<>();
		if(implementedInterfaces!=null) {
			this.implementedInterfaces.addAll(Arrays.asList(implementedInterfaces));
		}
		inRecursiveQuery = false;
		// Sizes all parallel arrays for capacity fields up front.
		ensureCapacity(capacity);
	}

	/**
	 * constructor from metadata object
	 */
	DefaultClassMetaData(JCoClassMetaData obj) {
		super(obj.getName());
		copy (obj);
		inRecursiveQuery = false;
	}

	protected final void copy (JCoClassMetaData obj) {
		if (obj == null) return;

		super.copy (obj);
		
		// New lists are built even when the source is locked, so the copy starts out modifiable.
		parentClasses = new ArrayList<>(obj.getParentClasses());
		implementedInterfaces = new ArrayList<>(obj.getImplementedInterfaces());

		if (obj instanceof DefaultClassMetaData) {
			DefaultClassMetaData dcmd = (DefaultClassMetaData)obj;
			// For the same implementation, fastCopy takes over the base data. The four
			// class-specific arrays are then copied for numFields entries, which requires them to
			// be at least that long by this point.
			fastCopy(dcmd);
			System.arraycopy(dcmd.attributeKind,   0, attributeKind,   0, this.numFields);
			System.arraycopy(dcmd.attributeReadOnly,   0, attributeReadOnly,   0, this.numFields);
			System.arraycopy(dcmd.attributeDeclaringClass,0, attributeDeclaringClass,0, this.numFields);
			System.arraycopy(dcmd.defaults,         0, defaults,         0, this.numFields);
		}
		else {
			// Any other implementation is rebuilt field by field through its public accessors and
			// add, so each field takes the same path as a newly defined one.
			int n = obj.getFieldCount();
			for (int i=0; i<n; ++i) {
				add (obj.getDeclaringClass(i), obj.getName(i),
						obj.getType(i),
						obj.getByteLength(i),
						obj.getDecimals(i),
						obj.getDescription(i),
						obj.getRecordTypeName(i),
						obj.getExtendedFieldMetaData(i),
						obj.getAttributeKind(i),
						obj.isReadOnly(i),
						obj.getDefault(i));
			}
		}
	}

	/**
	 * Called when the instance gets locked. The lists of parent classes and
	 * implemented interfaces are made unmodifiable.
	 */
	@Override
	protected void
		onLock()
	{
		// Wrapping keeps the same contents but makes any later list change fail. addParentClass
		// and addImplementedInterface check isLocked first, so callers get a message naming this
		// object instead of the bare list exception.
		parentClasses = Collections.unmodifiableList(parentClasses);
		implementedInterfaces = Collections.unmodifiableList(implementedInterfaces);
	}

	/**
	 * Return the meta data information in ascii format.
	 *
	 * @param		level	Indicates the step between substructure levels
	 * @return		the string containing the meta data
	 */
	@Override
	protected String
		toString (int level)
	{
		StringBuilder sb = new StringBuilder();

		// The layout is the name line, then an optional comma-separated parent list, an optional
		// interface list, and one line per field. Each of those lines is indented by level*10
		// blanks, for example 20 blanks at level 2.
		sb.append(this.recName).append(JCoRuntime.CRLF);
		
		if(parentClasses.size()>0) {
			appendBlanks(sb, level*10);
			for(int i=0; i<parentClasses.size(); i++) {
				sb.append(parentClasses.get(i)).append(i==parentClasses.size()-1 ?  "" : ", ");
			}
			sb.append(JCoRuntime.CRLF);
		}
		if(implementedInterfaces.size()>0) {
			appendBlanks(sb, level*10);
			for(int i=0; i<implementedInterfaces.size(); i++) {
				sb.append(implementedInterfaces.get(i)).append(i==implementedInterfaces.size()-1 ? "" : ", ");
			}
			sb.append(JCoRuntime.CRLF);
		}
		
		for (int i=0; i<this.numFields; ++i) {
			appendBlanks(sb, level*10);
			sb.append(this.attributeDeclaringClass[i]);
			// Columns are padded to 32 characters, so a declaring class of length 10 is followed
			// by 22 blanks.
			appendBlanks(sb, 32 - this.attributeDeclaringClass[i].length());
			sb.append(name[i]);
			appendBlanks(sb, 32 - name[i].length());
			sb.append(',');
			
			if (this.tabMeta[i] instanceof String) {
				sb.append((String)this.tabMeta[i]);
				appendBlanks(sb, 32 - ((String)this.tabMeta[i]).length());
			}
			else if (this.tabMeta[i] instanceof JCoMetaData) {
				String recordName = ((JCoMetaData)tabMeta[i]).getName();
				sb.append(recordName);
				appendBlanks(sb, 32 - recordName.length());
			}
			else {
				appendBlanks(sb, 32);
			}
			sb.append(',');
			sb.append(getJCOTypeChar(type[i]));
			sb.append(',');
			sb.append(blength[i]);
			sb.append(',');
			sb.append(boffset[i]);
			sb.append(',');
			sb.append(length[0][i]);
			sb.append(',');
			sb.append(decimals[i]);
			sb.append(',');
			sb.append(getDefault(i)!=null?getDefault(i):" ");
			sb.append(',');
			sb.append(getDescription(i)!=null?getDescription(i):" ");

			// Nested non-class metadata is expanded below the field at level+1. Nested class
			// metadata shows only the name printed above, which keeps a class that refers to
			// itself from recursing without end.
			if (this.tabMeta[i] instanceof AbstractMetaData && !(this.tabMeta[i] instanceof DefaultClassMetaData)) {
				sb.append(JCoRuntime.CRLF);
				sb.append(((AbstractMetaData)this.tabMeta[i]).toString(level+1));
			}
			else
			{
				sb.append(JCoRuntime.CRLF);
			}
		}
		sb.append(JCoRuntime.CRLF);
		return sb.toString();
	}
	
	@Override
	public List<String> getParentClasses() {
		return parentClasses;
	}
	
	@Override
	public List<String> getImplementedInterfaces() {
		return implementedInterfaces;
	}

	@Override
	public JCoAttributeKind getAttributeKind(String attributeName) {
		// Whatever index indexOf returns goes through the checkIndex of the index overload. The
		// other name-based getters here follow the same pattern.
		return getAttributeKind(indexOf(attributeName));
	}

	@Override
	public JCoAttributeKind getAttributeKind(int index) {
		checkIndex(index);
		return this.attributeKind[index];
	}

	@Override
	public boolean isReadOnly(String attributeName) {
		return isReadOnly(indexOf(attributeName));
	}

	@Override
	public boolean isReadOnly(int index) {
		checkIndex(index);
		return this.attributeReadOnly[index];
	}

	@Override
	public String getDeclaringClass(String attributeName) {
		return getDeclaringClass(indexOf(attributeName));
	}

	@Override
	public String getDeclaringClass(int index) {
		checkIndex(index);
		return this.attributeDeclaringClass[index];
	}

	@Override
	public String getDefault(int index) {
		checkIndex(index);
		// Unlike the other per-field getters, this one is guarded by the array length: an index
		// past defaults.length yields null instead of an exception.
		if(index < this.defaults.length)
			return this.defaults[index];
		return null;
	}
	
	@Override
	public String getDefault(String fieldName) {
		return getDefault(indexOf(fieldName));
	}

	@Override
	public final void ensureCapacity (int capacity) {
		// Grows only; a smaller or equal capacity leaves everything untouched. The check reads
		// name.length before super.ensureCapacity enlarges it.
		if (this.name.length < capacity) {
			super.ensureCapacity (capacity);

			JCoAttributeKind oldAttributeKind[] = attributeKind;
			attributeKind = new JCoAttributeKind[capacity];
			// Old entries keep their positions, so field indexes do not shift. New slots hold null
			// or false.
			System.arraycopy (oldAttributeKind, 0, attributeKind, 0, oldAttributeKind.length);
			
			boolean oldAttributeReadOnly[] = attributeReadOnly;
			attributeReadOnly = new boolean[capacity];
			System.arraycopy (oldAttributeReadOnly, 0, attributeReadOnly, 0, oldAttributeReadOnly.length);

			String oldAttributeDeclaringClass[] = attributeDeclaringClass;
			attributeDeclaringClass = new String[capacity];
			System.arraycopy (oldAttributeDeclaringClass, 0, attributeDeclaringClass, 0, oldAttributeDeclaringClass.length);
			
			String oldDefaults[] = defaults;
			defaults = new String[capacity];
			System.arraycopy (oldDefaults, 0, defaults, 0, oldDefaults.length);
		}
	}

	/**
	 * Adds a new field to this collection.
	 *
	 * @param 	fieldname		Name of the new structure field
	 * @param	fieldType		Type of the new structure field
	 * @param	byteLength		Length of the new structure field (in bytes; if this field is nested the sum of all subfield length in bytes)
	 * @param	jcoAttributeKind
	 * @param readOnly 
	 */
	void add (String declaringClass, String fieldname, int fieldType, int byteLength, JCoAttributeKind jcoAttributeKind, boolean readOnly) {
		// Convenience overload with no decimals, description, nested metadata, extended metadata
		// or default.
		add(declaringClass, fieldname, fieldType, byteLength, 0, null, null, null, jcoAttributeKind, readOnly, null);
	}

	/**
	 * adds a field to this collection.
	 *
	 * @param 	fieldName	Name of the new structure field
	 * @param	classMetaData	FieldMetaData of the substructure or table.
	 * @param	jcoAttributeKind
	 * @param readOnly
	 */
	void add(String declaringClass, String fieldName, JCoClassMetaData classMetaData, JCoAttributeKind jcoAttributeKind, boolean readOnly) {
		// A field described by nested class metadata is stored with the fixed type code 16 and
		// byte length 8.
		add(declaringClass, fieldName, 16, 8, 0, null, classMetaData, null, jcoAttributeKind, readOnly, null);
	}

	
	/**
	 * Adds a new field to this collection.
	 *
	 * @param 	fieldName	Name of the new structure field
	 * @param	fieldtype		Type of the new structure field
	 * @param	charLength		Length of the new structure field (if this field is nested the sum of all subfield lengths)
	 * @param 	decimals	Number of decimal places for decimal types
	 * @param	description		Description of the new structure field
	 * @param	classMetaData Nested meta data, if it is a structure or table
	 * @param	extendedDescription
	 * @param	jcoAttributeKind
	 * @param 	readOnly
	 */
	@Override
	public void add(String declaringClass, String fieldName, int fieldtype, int charLength, int decimals, String description, Object classMetaData, JCoExtendedFieldMetaData extendedDescription, JCoAttributeKind jcoAttributeKind, boolean readOnly, String defaultValue) {

		// The same charLength is passed for both length arguments of the base add.
		super.add (fieldName, fieldtype, charLength, charLength, decimals, description, classMetaData, extendedDescription);
		// The base add has just appended the field, so its index is numFields-1. The extra arrays
		// are written at that same index to stay aligned.
		final int index = this.numFields-1;
		attributeKind[index] = jcoAttributeKind;
		attributeReadOnly[index] = readOnly;
		attributeDeclaringClass[index] = declaringClass;
		defaults[index] = defaultValue;
    }

	@Override
	public void addParentClass(String parentClass) {
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoClassMetaData object " + this.getName() + " is already locked. Changing the instance is no longer possible");
		}
		parentClasses.add(parentClass);
	}

	@Override
	public void addImplementedInterface(String implementedInterface) {
		if (isLocked()) {
			throw new UnsupportedOperationException("The JCoClassMetaData object " + this.getName() + " is already locked. Changing the instance is no longer possible");
		}
		implementedInterfaces.add(implementedInterface);
	}

	boolean isInRecursiveQuery() {
		return inRecursiveQuery;
	}

	void setInRecursiveQuery(boolean inRecursiveQuery) {
		this.inRecursiveQuery = inRecursiveQuery;
	}

}
