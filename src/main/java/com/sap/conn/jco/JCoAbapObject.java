package com.sap.conn.jco;

import java.io.IOException;
import java.io.Writer;

/**
 * An instance of an ABAP class: its attributes are the fields of the record, described by a
 * JCoClassMetaData.
 */
public interface JCoAbapObject extends JCoRecord {

	/** Returns the metadata of the class of the object. */
	public JCoClassMetaData getClassMetaData();

	/** Writes the object as XML to writer, with an XML header. */
	public void writeXML(Writer writer) throws IOException;

	/** Writes the object as XML to writer, with an XML header if withHeader is true. */
	public void writeXML(Writer writer, boolean withHeader) throws IOException;

}
