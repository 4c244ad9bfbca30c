/*
 * Turns a JCoRecord into XML text. The static helpers create a writer, call encode once, and then
 * either return the buffered text or flush it to the caller's Writer. encode works out the escaped
 * field tags and the root and row tags, then walks the rows and fields and calls element for each
 * field. element writes a start tag, then the value in a form picked by the field's type code,
 * then the end tag. Nested records are written by a child XMLWriter that gets the same namespace
 * URN, so row naming stays the same at every depth. The row position of a table is moved during
 * the walk and always restored afterwards.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.XMLWriterBase;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.IOException;
import java.io.Writer;

final class XMLWriter extends XMLWriterBase {

    public static final String DEFAULT_NAMESPACE = "rfc";

    /**
     * Set at the start of every encode call. It picks how rows are named and is passed on to
     * nested records.
     */
    protected String m_namespace_urn;

    static String createXMLDocument(
        JCoRecord record,
        String root_tag) {

        return createXMLDocument(record, root_tag, null, null);
    }

    /**
     * Returns null instead of throwing if encoding fails with IOException; the failure only goes
     * to the critical trace. Both namespace arguments may be null, and then the root tag has no
     * prefix.
     */
    static String createXMLDocument(
        JCoRecord record,
        String root_tag,
        String namespace,
        String namespace_urn) {

        String document = null;

        try {
            XMLWriter w = new XMLWriter();
            w.encode(record, root_tag, namespace, namespace_urn);
            document = w.toString();
        }
        catch (IOException ex) {
            Trace.fireTraceCritical("[JCoAPI] XMLWriter.createXMLDocument(" + record.getMetaData().getName() + ") throws " + ex.toString());
        }
        return document;
    }

    /**
     * Streams to the caller's Writer instead of building a String, lets IOException through and
     * flushes after encoding. The Writer is not closed here.
     */
    static void writeXMLDocument(
            AbstractRecord record,
            String root_tag,
            Writer writer) throws IOException {

        XMLWriter w = new XMLWriter(writer);
        w.encode(record, root_tag, null, null).flush();
    }

    /**
     * Escaped field names indexed by field position, rebuilt by each encode. When null, element
     * passes a null tag to stag and etag.
     */
    String [] m_tags = null;

    XMLWriter() {
        super();
    }

    XMLWriter(Writer writer) {
        this(null, writer);
    }

    /**
     * Only element passes a parent here, for nested records; the Writer constructor passes a null
     * parent.
     */
    private XMLWriter(XMLWriter parent, Writer writer) {
        super(parent, writer);
    }

    /**
     * A null record writes nothing, not even the root tag, and still returns this, so
     * writeXMLDocument can chain flush.
     */
    XMLWriter encode(JCoRecord record, String root_tag, String namespace, String namespace_urn) throws IOException {

        m_namespace_urn = namespace_urn;

        // handle null values
        if (record == null) return this;

        JCoMetaData md = record.getMetaData();
        int num_fields = md.getFieldCount();
        // The check is on the field's own name: exactly one field with an
        // empty field name means no per-field tag.
        if (num_fields == 1 && record.getMetaData().getName(0).length() == 0) {
            m_tags = null; // no field names -> use default tag
        }
        else {
            m_tags = new String [num_fields];
            for (int i = 0; i < num_fields; i++) {
                m_tags[i] = escape(record.getMetaData().getName(i));
            }
        }

        // Escaped once here, so the start tag and the end tag use the same escaped text.
        if (root_tag != null) root_tag = escape(root_tag);

        String root_stag = root_tag;
        String root_etag = root_tag;
        // Example: root_tag T, namespace rfc and URN u give the start tag rfc:T xmlns:rfc="u" and
        // the end tag rfc:T. With a namespace but no URN, both tags are rfc:T. Without a
        // namespace, the URN never reaches the root tag.
        if (root_tag != null && namespace != null) {
            StringBuffer sb = new StringBuffer(root_stag.length() + namespace.length());
            sb.append(namespace);
            sb.append(':');
            sb.append(root_stag);
            // The end tag is taken before the xmlns declaration is added, so the closing tag holds
            // only the prefixed name.
            root_etag = sb.toString();
            if (namespace_urn != null) {
                sb.append(" xmlns:");
                sb.append(namespace);
                sb.append("=\"");
                sb.append(namespace_urn);
                sb.append('"');
            }
            root_stag = sb.toString();
        }

        String row_tag;
        // Only this exact URN changes row naming: rows take the line type of
        // DefaultRecordMetaData, or ITEM if there is none. Every other case uses lowercase item.
        if (m_namespace_urn != null && m_namespace_urn.equals("urn:sap-com:document:sap:soap:functions:uc-style")) {
            // for UC-style namespaces, we use the line type as the row element name
            String typeName = null;
            if (record.getMetaData() instanceof DefaultRecordMetaData) {
                typeName = ((DefaultRecordMetaData) record.getMetaData()).getLineType();
            }
            row_tag = (typeName != null ? typeName : "ITEM");
        }
        else {
            row_tag = "item";
        }
        
        // A record that is not a table is walked as a single row with no row element; the saved
        // row is never applied to it.
        boolean processTable = (record instanceof JCoTable);
        int row_save = (processTable?((JCoTable)record).getRow():0);
        int num_rows = (processTable?((JCoTable)record).getNumRows():1);

        try {
            // A null root tag leaves out the root element. Nested records are encoded this way, so
            // their fields sit directly inside the field's own tag.
            if (root_stag != null) stag(root_stag);
            for (int currRow = 0; currRow < num_rows; currRow++) {
                // setRow moves the table to the current row, so the getters and the direct buffer
                // access in element read that row.
                if (processTable) {
                    ((JCoTable)record).setRow(currRow);
                    stag(row_tag);
                }
                for (int i = 0; i < num_fields; i++) {
                    element(record, i);
                }
                if (processTable) {
                    etag(row_tag);
                }
            }
            if (root_etag != null) etag(root_etag);
        }
        finally {
            if (processTable) ((JCoTable)record).setRow(row_save); // restore on exit, even if an exception is thrown
        }
        return this;
    }

    /**
     * The type code from the metadata picks how the value becomes text. The tag is null when
     * encode found a single unnamed field.
     */
    XMLWriter element(JCoRecord record, int index) throws IOException {

        int itype = record.getMetaData().getType(index);
        String tag = (m_tags != null ? m_tags[index]: null);

        stag(tag);

        switch (itype) {
            // Codes 0 and 6 skip the typed getters and copy characters straight from the record's
            // buffer, using the field's boffset and blength entries.
            case 0:
            case 6: {
                // flat version of char based arrays
                AbstractRecord r = null;
                int real_idx = 0;
                // For request and response records, the field index is mapped to the list that
                // holds the field and to the index inside that list.
                if (record instanceof AbstractRequestResponse) {
                    // Request or Response: access the mapped list and its index
                    r = (AbstractRecord) ((AbstractRequestResponse) record).getMappedList(index);
                    real_idx = ((AbstractRequestResponse) record).getMappedIndex(index);
                } else {
                    // Any other AbstractRecord: access fields directly
                    r = (AbstractRecord) record;
                    real_idx = index;
                }
                // A record with recType 4 keeps one char array per row in tableDataRows, indexed
                // by the row that encode selected; other records have a single data array.
                char[] temp_data = ((r.recType == 4) ? r.tableDataRows[r.row]: r.data); // current row for tables
                content(temp_data, r.metaData.boffset[real_idx], r.metaData.blength[real_idx], true);
                break;
            }
            case 4:
            case 30: {
                content(record.getByteArray(index));
                break;
            }
            case 16:
            case 17:
            case 99: {
                // The child writer is built on this one with no Writer of its own. It gets no root
                // tag, and the current URN is handed down so rows are named the same way.
                XMLWriter w = new XMLWriter(this, null);
                w.encode((JCoRecord) record.getValue(index), null, null, m_namespace_urn);
                w.close();
                break;
            }
            case 23: {
                byte [] bytes = record.getByteArray(index);
                // Codes 23 and 24 hold big-endian bytes that DecFloat decodes as DECFLOAT16_BE and
                // DECFLOAT34_BE before they are written.
                content(DecFloat.toString(DecFloatType.DECFLOAT16_BE, bytes, 0, bytes.length), true);                
                break;
            }
            case 24: {
                byte [] bytes = record.getByteArray(index);
                content(DecFloat.toString(DecFloatType.DECFLOAT34_BE, bytes, 0, bytes.length), true);                
                break;
            }
            case 29: {
                // Code 29 is the only case that passes false as content's flag; every other text
                // value passes true.
                content(record.getString(index), false);
                break;
            }
            case 40:
            case 51:
            case 52:
            case 53: {
                // Numeric codes use Java's long, int and short toString, giving plain decimal
                // digits with a leading minus for negative values.
                content(Long.toString(record.getLong(index)), true);
                break;
            }
            case 54:
            case 55:
            case 56:
            case 57: {
                content(Integer.toString(record.getInt(index)), true);
                break;
            }
            case 58:
            case 59: {
                content(Short.toString(record.getShort(index)), true);
                break;
            }
            default: {
                // All other codes use the record's own string conversion.
                content(record.getString(index), true);
                break;
            }
        }

        etag(tag);

        return this;
    }
}
