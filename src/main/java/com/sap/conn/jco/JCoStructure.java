package com.sap.conn.jco;

import java.io.IOException;
import java.io.Writer;

/**
 * A structure: one record of fields, described by a JCoRecordMetaData.
 */
public interface JCoStructure extends JCoRecord {

	/** Returns the metadata of the structure. */
	public JCoRecordMetaData getRecordMetaData();

	/** Returns an iterator over the fields of the structure. */
	public JCoRecordFieldIterator getRecordFieldIterator();

	/** Writes the structure as XML to writer, with an XML header. */
	public void writeXML(Writer writer) throws IOException;

	/** Writes the structure as XML to writer, with an XML header if withHeader is true. */
	public void writeXML(Writer writer, boolean withHeader) throws IOException;

}
