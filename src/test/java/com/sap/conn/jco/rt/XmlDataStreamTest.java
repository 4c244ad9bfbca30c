/*
 * Round-trips a table of one unnamed character column through XML. XMLWriter writes each row as an
 * item element under the WORDS tag, and XRfcParser reads those bytes back into a fresh table with
 * the same metadata. The test checks both the exact XML text and the row count and values after
 * parsing.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

/** The XML data stream of a complex parameter: written by XMLWriter, read back by XRfcParser. */
public class XmlDataStreamTest
{
	@Test
	public void aTableOfUnnamedLinesTravelsAsXml() throws Exception
	{
		JCoRecordMetaData line = JCo.createRecordMetaData("ZWORDS");
		// The field name is empty; the XML writer then emits each line as a plain item element.
		line.add("", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
		line.lock();
		JCoTable words = JCo.createTable(line);
		words.appendRows(2);
		words.setValue(0, "one");
		words.nextRow();
		words.setValue(0, "two");
		String xml = XMLWriter.createXMLDocument(words, "WORDS");
		assertEquals("<WORDS><item>one</item><item>two</item></WORDS>", xml);

		DefaultTable read = (DefaultTable) JCo.createTable(line);
		XRfcParser parser = new XRfcParser(read);
		parser.setBytes(xml.getBytes(StandardCharsets.UTF_8));
		// setFinished follows setBytes; the asserts run only after it, when the rows are expected
		// to be in place.
		parser.setFinished();
		assertEquals(2, read.getNumRows());
		read.setRow(1);
		assertEquals("two", read.getString(0));
	}
}
