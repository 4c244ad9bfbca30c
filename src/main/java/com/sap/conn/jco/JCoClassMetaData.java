package com.sap.conn.jco;

import java.util.List;

/**
 * Metadata of an ABAP class: its attributes with kind, read-only flag, declaring class and
 * default value, and the names of its parent classes and implemented interfaces.
 */
public interface JCoClassMetaData extends JCoMetaData {

	/** The kind of a class attribute. */
	public static enum JCoAttributeKind {
		/** An instance attribute */
		INSTANCE
	}

	/** Adds an attribute declared in declaringClass. */
	public void add(String declaringClass, String name, int type, int length, int decimals, String description,
			Object classMetaData, JCoExtendedFieldMetaData extendedMetaData, JCoAttributeKind kind, boolean readOnly, String defaultValue);

	/** Adds the name of a parent class. */
	public void addParentClass(String parentClass);

	/** Adds the name of an implemented interface. */
	public void addImplementedInterface(String implementedInterface);

	/** Returns the names of the parent classes. */
	public List<String> getParentClasses();

	/** Returns the names of the implemented interfaces. */
	public List<String> getImplementedInterfaces();

	/** Returns the kind of the attribute at index. */
	public JCoAttributeKind getAttributeKind(int index);

	/** Returns the kind of the named attribute. */
	public JCoAttributeKind getAttributeKind(String name);

	/** Tells whether the attribute at index is read-only. */
	public boolean isReadOnly(int index);

	/** Tells whether the named attribute is read-only. */
	public boolean isReadOnly(String name);

	/** Returns the name of the class that declares the attribute at index. */
	public String getDeclaringClass(int index);

	/** Returns the name of the class that declares the named attribute. */
	public String getDeclaringClass(String name);

	/** Returns the default value of the attribute at index, or null. */
	public String getDefault(int index);

	/** Returns the default value of the named attribute, or null. */
	public String getDefault(String name);

}
