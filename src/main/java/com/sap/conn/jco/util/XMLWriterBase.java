/*
 * Builds XML as characters in a growing array, either kept in memory for toString or written to a
 * Writer when the array would overflow and on flush. Callers chain prolog, stag, content and etag.
 * Each reserves room with ensureBufferCapacity, then copies characters and advances m_offset. A
 * writer built with a parent shares the parent's arrays, position, writer and escape mode. It
 * hands its state back up the parent chain after a flush, a reallocation or close, so the parent
 * must not write again until the child is closed. Content text is turned into character
 * references, while tag names are written exactly as given.
 */
package com.sap.conn.jco.util;

import java.io.IOException;
import java.io.Writer;

public class XMLWriterBase {

    public static final String NAMESPACE_URN_SOAP_UC = "urn:sap-com:document:sap:soap:functions:uc-style";
    public static final String NAMESPACE_URN_SAP_RFC = "urn:sap-com:document:sap:rfc:functions";

    /**
     * ESCAPE_DEFAULT is the starting mode: escape rewrites names and content replaces markup and
     * control characters. With ESCAPE_NONE, names are returned unchanged and text is copied raw.
     */
    private static final byte ESCAPE_NONE = 0;
	private static final byte ESCAPE_DEFAULT = 1;

	/**
	 * Initial size of the document and scratch arrays, and also the unit in which the document
	 * array grows.
	 */
	private static final int DOCUMENT_BUFFER_SIZE = 1024;

	private static final char[] hex = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Decimal character references written in place of '<', '>' and '&' in content.
	 */
	private static final char[] LESSTHAN = { '&', '#', '6', '0', ';' };
	private static final char[] GREATERTHAN = { '&', '#', '6', '2', ';' };
	private static final char[] AMPERSAND = { '&', '#', '3', '8', ';' };

	/**
	 * m_xmldoc holds unflushed output up to m_offset, m_length counts characters already written
	 * to m_out, and m_buffer is scratch space reused by escape and content(String).
	 */
	private XMLWriterBase m_parent = null;
	private char[] m_xmldoc = null;
	private int m_offset = 0;
	private int m_length = 0;
	private char[] m_buffer = new char[0];
	private Writer m_out = null;

	protected byte m_escape_mode = ESCAPE_DEFAULT;
	/**
	 * Template for control-character references; content overwrites its two digit slots each time,
	 * so it is mutable per-instance state.
	 */
	protected char[] entity = { '&', '#', '0', '0', ';' };

	/**
	 * Has no output stream, so everything stays in m_xmldoc for toString; m_buffer starts empty
	 * and grows on first use.
	 */
	public XMLWriterBase() {
        m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
	}
    
    /**
     * With no parent it becomes a root with fresh arrays and the given writer. With a parent, out
     * is ignored and the child continues from the parent's current position in the same arrays.
     */
    public XMLWriterBase(XMLWriterBase parent, Writer out) {
        m_parent = parent;
        if (m_parent == null) {
            m_buffer = new char[DOCUMENT_BUFFER_SIZE];
            m_xmldoc = new char[DOCUMENT_BUFFER_SIZE];
            m_offset = 0;
            m_out = out;
        } else {
            m_buffer = m_parent.m_buffer;
            m_xmldoc = m_parent.m_xmldoc;
            m_offset = m_parent.m_offset;
            m_length = m_parent.m_length;
            m_out = m_parent.m_out;
            m_escape_mode = m_parent.m_escape_mode;
        }
    }

    /**
     * Pushes the array, offset and flushed count to every ancestor, so that no parent keeps using
     * a stale array or position.
     */
    private final void propagateToParent() {
        for (XMLWriterBase parent = m_parent; parent != null; parent = parent.m_parent) {
            parent.m_xmldoc = m_xmldoc;
            parent.m_offset = m_offset;
            parent.m_length = m_length;
        }
    }

    /**
     * Flushes first if there is a writer, and enlarges the array only if that is not enough, to
     * (needed / 1024 + 1) * 2 * 1024, copying only the unflushed part. For example, 1000 buffered
     * plus 100 requested without a writer needs 1100 and gets a 4096-character array. Because the
     * test is >=, at least one slot stays free after reserving.
     */
    private final void ensureBufferCapacity(int size) throws IOException {
        if (m_offset + size >= m_xmldoc.length) {
            if (m_out != null && m_offset > 0) {
                flush();
            }
            if (m_offset + size >= m_xmldoc.length) {
                char[] old = m_xmldoc;
                size += m_offset;
                size = (size / DOCUMENT_BUFFER_SIZE + 1) * 2 * DOCUMENT_BUFFER_SIZE;
                m_xmldoc = new char[size];
                // copy the old buffer
                System.arraycopy(old, 0, m_xmldoc, 0, m_offset);
            }
            propagateToParent();
        }
    }

    @Override
    public final String toString() {
        // A writer-backed instance sends its text to the stream, so only an in-memory writer
        // returns its document.
        return m_out == null? new String(m_xmldoc, 0, m_offset): "";
    }

    /**
     * Sends the unflushed characters and flushes the stream, then restarts at offset zero while
     * m_length keeps the running total; without a writer it does nothing.
     */
    public void flush() throws IOException {
        if (m_out != null && m_offset > 0) {
            m_out.write(m_xmldoc, 0, m_offset);
            m_out.flush();
            m_length += m_offset;
            m_offset = 0;
            propagateToParent();
        }
    }
    
    /**
     * A child writes nothing itself; it returns its possibly enlarged scratch array and its
     * document position to the parent chain.
     */
    public void close() throws IOException {
        if (m_parent == null) {
            flush();
        } else {
            m_parent.m_buffer = m_buffer;
            propagateToParent();
        }
    }

    /**
     * Uses m_buffer sized at five characters per input character, the longest replacement. Letters
     * and '_' are kept, digits and '.' only after the first position, and '/' becomes "_-". Any
     * other character becomes "_--" plus two hex digits from its low eight bits, so "1 A" becomes
     * "_--31_--20A".
     */
    public String escape(String tag) {
		if (m_escape_mode == ESCAPE_NONE) {
			return tag;
		}

		char c;
		int ioffset = 0;
		final int length = tag.length ();
		if (length * 5 > m_buffer.length) {
			m_buffer = new char[length * 5];
		}
		for (int i = 0; i < length; i++) {
			c = tag.charAt(i);
			if ((c >= 0x41 && c <= 0x5a) || (c >= 0x61 && c <= 0x7a) || c == 0x5f /* UNDERLINE */) {
				m_buffer[ioffset++] = c;
			} else if (i > 0 && ((c >= 0x30 && c <= 0x39) || c == 0x2e /* DOT */)) {
				m_buffer[ioffset++] = c;
			} else if (c == 0x2f /* SLASH */) {
				m_buffer[ioffset++] = 0x5f;
				m_buffer[ioffset++] = 0x2d; // XSD NCName doesn't allow Slash.
			} else {
				m_buffer[ioffset++] = 0x5f; // UNDERLINE
				m_buffer[ioffset++] = 0x2d; // HYPHEN
				m_buffer[ioffset++] = 0x2d; // HYPHEN
				m_buffer[ioffset++] = hex[(c >> 4) & 0xf];
				m_buffer[ioffset++] = hex[(c >> 0) & 0xf];
			}
		}
		return new String(m_buffer, 0, ioffset);
	}

	public final XMLWriterBase content(byte[] value) throws IOException {
        if (value == null) return this;
		return content(value, 0, value.length);
	}

	/**
	 * The bytes are Base64-encoded via Codecs.Base64 and the result is copied without XML
	 * escaping.
	 */
	public final XMLWriterBase content(byte[] value, int offset, int length) throws IOException {
        if (value == null) return this;
		char[] svalue = Codecs.Base64.encodeAsCharArray(value, offset, length);
		length = svalue.length;
        ensureBufferCapacity(length);
		System.arraycopy(svalue, 0, m_xmldoc, m_offset, length);
		m_offset += length;
		return this;
	}

	/**
	 * Trim drops trailing spaces only; null input, or nothing left after trimming, writes nothing.
	 * In default mode a first pass adds four characters for each character that becomes a
	 * five-character reference, so capacity is reserved once. Tab, line feed and carriage return
	 * are not listed and pass through. For "a<b" the count is 3 + 4 = 7 and the output is
	 * "a&#60;b"; if no character needs a reference, a plain copy replaces the second pass.
	 */
	public final XMLWriterBase content(char[] value, int offset, int length, boolean trim) throws IOException {
        if (value == null) return this;
		if (trim) {
			while (length > 0 && value[offset + length - 1] == 0x20 /* SPACE */) --length;
		}
		if (length <= 0) return this;

		int required_length = length;
		if (m_escape_mode == ESCAPE_DEFAULT) {
			int end = offset + length;
			for (int i = offset; i < end; i++) {
				switch (value[i]) {
				case 0x00:
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x05:
				case 0x06:
				case 0x07:
				case 0x08:
				case 0x0B:
				case 0x0C:
				case 0x0E:
				case 0x0F:
				case 0x10:
				case 0x11:
				case 0x12:
				case 0x13:
				case 0x14:
				case 0x15:
				case 0x16:
				case 0x17:
				case 0x18:
				case 0x19:
				case 0x1A:
				case 0x1B:
				case 0x1C:
				case 0x1D:
				case 0x1E:
				case 0x1F:
				case 0x26:
				case 0x3C:
				case 0x3E:
					required_length += 4;
					break;
				default:
					break;
				}
			}

			ensureBufferCapacity(required_length);

			if (required_length > length) {
				end = offset + length;
				for (int i = offset; i < end; i++) {
					switch (value[i]) {
					case 0x00:
					case 0x01:
					case 0x02:
					case 0x03:
					case 0x04:
					case 0x05:
					case 0x06:
					case 0x07:
					case 0x08:
					case 0x0B:
					case 0x0C:
					case 0x0E:
					case 0x0F:
					case 0x10:
					case 0x11:
					case 0x12:
					case 0x13:
					case 0x14:
					case 0x15:
					case 0x16:
					case 0x17:
					case 0x18:
					case 0x19:
					case 0x1A:
					case 0x1B:
					case 0x1C:
					case 0x1D:
					case 0x1E:
					case 0x1F:
						// Writes the code in decimal through the hex table; both digits stay below
						// 10 because the value is at most 0x1F (31), e.g. 0x1B gives "&#27;".
						entity[2] = hex[value[i] / 10];
						entity[3] = hex[value[i] % 10];
						System.arraycopy(entity, 0, m_xmldoc, m_offset, entity.length);
						m_offset += entity.length;
						break;
					case 0x26:
						System.arraycopy(AMPERSAND, 0, m_xmldoc, m_offset, AMPERSAND.length);
						m_offset += AMPERSAND.length;
						break;
					case 0x3C:
						System.arraycopy(LESSTHAN, 0, m_xmldoc, m_offset, LESSTHAN.length);
						m_offset += LESSTHAN.length;
						break;
					case 0x3E:
						System.arraycopy(GREATERTHAN, 0, m_xmldoc, m_offset, GREATERTHAN.length);
						m_offset += GREATERTHAN.length;
						break;
					default:
						m_xmldoc[m_offset++] = value[i];
						break;
					}
				}
			} else {
				System.arraycopy(value, offset, m_xmldoc, m_offset, length);
				m_offset += length;
			}
		} else {
			ensureBufferCapacity(required_length);
			System.arraycopy(value, offset, m_xmldoc, m_offset, length);
			m_offset += length;
		}

		return this;
	}

	/**
	 * Copies the string into the shared scratch array and passes it to the char[] overload, which
	 * only reads it.
	 */
	public final XMLWriterBase content(String value, boolean trim) throws IOException {
        if (value == null) return this;
		int length = value.length ();
		if (length > m_buffer.length) {
			m_buffer = new char[length];
		}
		value.getChars(0, length, m_buffer, 0);
		return content(m_buffer, 0, length, trim);
	}

	public final XMLWriterBase stag(String name) throws IOException {
        if (name == null) return this;
		return stagP(name);
	}

	/**
	 * Writes "<name>" without escaping; an empty name writes nothing.
	 */
	private final XMLWriterBase stagP(String name) throws IOException {
		int length;
		if (name == null || (length = name.length ()) == 0) return this;

		int required_length = length + 2;
		ensureBufferCapacity(required_length);
        
		m_xmldoc[m_offset++] = 0x3C;
		name.getChars(0, length, m_xmldoc, m_offset);
		m_offset += length;
		m_xmldoc[m_offset++] = 0x3E;

		return this;
	}

	/**
	 * Reserves the name length plus three for "</" and ">"; a null or empty name writes nothing.
	 */
	public final XMLWriterBase etag(String name) throws IOException {
		int length;
		if (name == null || (length = name.length ()) == 0) return this;

		ensureBufferCapacity(length + 3);
        
		m_xmldoc[m_offset++] = 0x3C;
		m_xmldoc[m_offset++] = 0x2F;
		name.getChars(0, length, m_xmldoc, m_offset);
		m_offset += length;
		m_xmldoc[m_offset++] = 0x3E;

		return this;
	}

	/**
	 * Nothing here enforces order, so callers must write the declaration before any other output.
	 */
	public final XMLWriterBase prolog() throws IOException {
		String prolog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		int length = prolog.length ();
        ensureBufferCapacity(length);
		prolog.getChars(0, length, m_xmldoc, m_offset);
		m_offset += length;
		return this;
	}
}
