package com.sap.conn.jco.rt;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.Codecs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Incremental parser for the XML form of a deep structure or table parameter, as written by
 * XMLWriter: the root element carries the parameter name, fields are elements named after the
 * escaped field names, table rows are elements of any name (usually "item"), nested structures
 * and tables are nested elements, and binary values are Base64 text.
 * <p>
 * The document arrives in chunks through {@link #setBytes(byte[])}; {@link #parse()} consumes
 * every complete markup item and keeps the rest for the next chunk, and {@link #setFinished()}
 * checks that the document was complete. Elements of unknown fields are skipped.
 */
final class XRfcParser {

	private static final int STRUCTURE = 0;
	private static final int TABLE = 1;
	private static final int ROW = 2;
	private static final int FIELD = 3;
	private static final int SKIP = 4;

	/** One open element and the record its content goes to. */
	private static final class Frame {
		final int kind;
		final AbstractRecord record;
		final int fieldIndex;
		StringBuilder text;

		Frame(int kind, AbstractRecord record, int fieldIndex) {
			this.kind = kind;
			this.record = record;
			this.fieldIndex = fieldIndex;
		}
	}

	private final AbstractRecord complexParameter;
	private final ArrayList<Frame> stack = new ArrayList<Frame>();
	private byte[] buffer = new byte[0];
	private int start;
	private int end;
	private boolean rootDone;

	XRfcParser(AbstractRecord complexParameter) {
		this.complexParameter = complexParameter;
	}

	/**
	 * Appends the next chunk of the document.
	 */
	void setBytes(byte[] chunk) {
		int rest = end - start;
		if (rest + chunk.length > buffer.length) {
			byte[] tmp = new byte[Math.max(rest + chunk.length, 2 * buffer.length)];
			System.arraycopy(buffer, start, tmp, 0, rest);
			buffer = tmp;
		} else if (start > 0) {
			System.arraycopy(buffer, start, buffer, 0, rest);
		}
		start = 0;
		end = rest;
		System.arraycopy(chunk, 0, buffer, end, chunk.length);
		end += chunk.length;
	}

	/**
	 * Processes all complete markup and text received so far.
	 */
	void parse() throws XMLParserException {
		while (start < end) {
			if (buffer[start] == '<') {
				int close = findMarkupEnd();
				if (close < 0)
					return;
				markup(start, close);
				start = close;
			} else {
				int next = indexOf((byte) '<', start);
				if (next < 0)
					return;
				text(start, next);
				start = next;
			}
		}
	}

	/**
	 * Processes the rest of the document and checks that it was complete.
	 */
	void setFinished() throws XMLParserException {
		parse();
		if (start < end) {
			if (buffer[start] == '<')
				throw new XMLParserException("Incomplete XML data: unterminated markup at the end of parameter " + complexParameter.getMetaData().getName());
			text(start, end);
			start = end;
		}
		if (!rootDone || !stack.isEmpty())
			throw new XMLParserException("Incomplete XML data for parameter " + complexParameter.getMetaData().getName());
	}

	/**
	 * Returns the position behind the markup that starts at <code>start</code>, or -1 if it is not
	 * complete yet.
	 */
	private int findMarkupEnd() {
		if (startsWith("<!--")) {
			int i = indexOf("-->", start + 4);
			return i < 0 ? -1 : i + 3;
		}
		if (startsWith("<![CDATA[")) {
			int i = indexOf("]]>", start + 9);
			return i < 0 ? -1 : i + 3;
		}
		if (startsWith("<?")) {
			int i = indexOf("?>", start + 2);
			return i < 0 ? -1 : i + 2;
		}
		// a quoted attribute value may contain '>'
		byte quote = 0;
		for (int i = start + 1; i < end; i++) {
			byte b = buffer[i];
			if (quote != 0) {
				if (b == quote)
					quote = 0;
			} else if (b == '"' || b == '\'') {
				quote = b;
			} else if (b == '>') {
				return i + 1;
			}
		}
		return -1;
	}

	private void markup(int from, int to) throws XMLParserException {
		if (startsWith("<!--") || startsWith("<?") || startsWith("<!DOCTYPE"))
			return;
		if (startsWith("<![CDATA[")) {
			characters(new String(buffer, from + 9, to - from - 12, StandardCharsets.UTF_8));
			return;
		}
		boolean endTag = buffer[from + 1] == '/';
		boolean emptyElement = !endTag && buffer[to - 2] == '/';
		int nameStart = from + (endTag ? 2 : 1);
		int nameEnd = nameStart;
		while (nameEnd < to - 1) {
			byte b = buffer[nameEnd];
			if (b == '/' || b == '>' || b == ' ' || b == '\t' || b == '\r' || b == '\n')
				break;
			nameEnd++;
		}
		String name = new String(buffer, nameStart, nameEnd - nameStart, StandardCharsets.UTF_8);
		// the namespace prefix is not part of the name
		int colon = name.indexOf(':');
		if (colon >= 0)
			name = name.substring(colon + 1);
		if (endTag) {
			endElement(name);
		} else {
			startElement(name);
			if (emptyElement)
				endElement(name);
		}
	}

	private void startElement(String name) throws XMLParserException {
		if (stack.isEmpty()) {
			if (rootDone)
				throw new XMLParserException("Invalid XML data: element <" + name + "> after the end of parameter " + complexParameter.getMetaData().getName());
			if (complexParameter instanceof DefaultTable) {
				((DefaultTable) complexParameter).deleteAllRows();
				stack.add(new Frame(TABLE, complexParameter, -1));
			} else {
				complexParameter.clear();
				stack.add(new Frame(STRUCTURE, complexParameter, -1));
			}
			return;
		}
		Frame parent = stack.get(stack.size() - 1);
		switch (parent.kind) {
			case TABLE: {
				DefaultTable table = (DefaultTable) parent.record;
				table.appendRow();
				stack.add(new Frame(ROW, table, -1));
				return;
			}
			case STRUCTURE:
			case ROW: {
				AbstractRecord record = parent.record;
				String fieldName = unescape(name);
				int index = record.metaData.hasField(fieldName) ? record.metaData.indexOf(fieldName) : -1;
				if (index < 0) {
					stack.add(new Frame(SKIP, null, -1));
					return;
				}
				switch (record.getMetaData().getType(index)) {
					case 17: {
						AbstractRecord structure = record.getStructure(index);
						structure.clear();
						stack.add(new Frame(STRUCTURE, structure, index));
						return;
					}
					case 99: {
						DefaultTable table = record.getTable(index);
						table.deleteAllRows();
						stack.add(new Frame(TABLE, table, index));
						return;
					}
					default:
						stack.add(new Frame(FIELD, record, index));
						return;
				}
			}
			default:
				// nothing below a value or an unknown field is read
				stack.add(new Frame(SKIP, null, -1));
		}
	}

	private void endElement(String name) throws XMLParserException {
		if (stack.isEmpty())
			throw new XMLParserException("Invalid XML data: unexpected end tag </" + name + "> in parameter " + complexParameter.getMetaData().getName());
		Frame frame = stack.remove(stack.size() - 1);
		if (frame.kind == FIELD) {
			setField(frame.record, frame.fieldIndex, frame.text == null ? "" : frame.text.toString());
		} else if (frame.kind == ROW && frame.text != null) {
			// a row without field elements holds the value of a line type without field name
			setField(frame.record, 0, frame.text.toString());
		}
		if (stack.isEmpty())
			rootDone = true;
	}

	private void text(int from, int to) throws XMLParserException {
		characters(decode(new String(buffer, from, to - from, StandardCharsets.UTF_8)));
	}

	private void characters(String value) {
		if (stack.isEmpty())
			return;
		Frame frame = stack.get(stack.size() - 1);
		boolean rowValue = frame.kind == ROW && frame.record.getMetaData().getFieldCount() == 1
				&& frame.record.getMetaData().getName(0).length() == 0;
		if (frame.kind == FIELD || rowValue) {
			if (frame.text == null)
				frame.text = new StringBuilder(value.length());
			frame.text.append(value);
		}
	}

	private void setField(AbstractRecord record, int index, String value) throws XMLParserException {
		try {
			switch (record.getMetaData().getType(index)) {
				case 4:
				case 30:
					record.setValue(index, Codecs.Base64.decode(value.trim()));
					break;
				case 0:
				case 29:
					// leading blanks belong to the value
					record.setValue(index, value);
					break;
				default:
					record.setValue(index, value.trim());
			}
		} catch (RuntimeException ex) {
			throw new XMLParserException("Invalid value for field " + record.getMetaData().getName(index)
					+ " in parameter " + complexParameter.getMetaData().getName() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the character and entity references of XML text.
	 */
	private static String decode(String text) throws XMLParserException {
		int amp = text.indexOf('&');
		if (amp < 0)
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (amp >= 0) {
			sb.append(text, i, amp);
			int semi = text.indexOf(';', amp);
			if (semi < 0)
				throw new XMLParserException("Invalid XML data: unterminated reference in \"" + text + '"');
			String ref = text.substring(amp + 1, semi);
			if (ref.startsWith("#x") || ref.startsWith("#X"))
				sb.appendCodePoint(Integer.parseInt(ref.substring(2), 16));
			else if (ref.startsWith("#"))
				sb.appendCodePoint(Integer.parseInt(ref.substring(1)));
			else if ("lt".equals(ref))
				sb.append('<');
			else if ("gt".equals(ref))
				sb.append('>');
			else if ("amp".equals(ref))
				sb.append('&');
			else if ("quot".equals(ref))
				sb.append('"');
			else if ("apos".equals(ref))
				sb.append('\'');
			else
				throw new XMLParserException("Invalid XML data: unknown reference &" + ref + ';');
			i = semi + 1;
			amp = text.indexOf('&', i);
		}
		sb.append(text, i, text.length());
		return sb.toString();
	}

	/**
	 * Reverts the name escaping of XMLWriter: "_--xx" is the character with hex code xx and "_-"
	 * a slash.
	 */
	private static String unescape(String name) throws XMLParserException {
		if (name.indexOf("_-") < 0)
			return name;
		StringBuilder sb = new StringBuilder(name.length());
		int i = 0;
		while (i < name.length()) {
			char c = name.charAt(i);
			if (c == '_' && i + 1 < name.length() && name.charAt(i + 1) == '-') {
				if (i + 4 < name.length() && name.charAt(i + 2) == '-') {
					try {
						sb.append((char) Codecs.Hex.decode(name.charAt(i + 3), name.charAt(i + 4)));
					} catch (RuntimeException ex) {
						throw new XMLParserException("Illegal escape sequence in element name " + name, ex);
					}
					i += 5;
				} else {
					sb.append('/');
					i += 2;
				}
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private boolean startsWith(String s) {
		if (end - start < s.length())
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (buffer[start + i] != s.charAt(i))
				return false;
		}
		return true;
	}

	private int indexOf(byte b, int from) {
		for (int i = from; i < end; i++) {
			if (buffer[i] == b)
				return i;
		}
		return -1;
	}

	private int indexOf(String s, int from) {
		for (int i = from; i <= end - s.length(); i++) {
			int j = 0;
			while (j < s.length() && buffer[i + j] == s.charAt(j))
				j++;
			if (j == s.length())
				return i;
		}
		return -1;
	}
}
