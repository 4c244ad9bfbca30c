package com.sap.conn.jco.rt.json;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes the pieces of the JSON repository format to a Writer: raw characters, quoted and
 * escaped strings, name/value pairs and string arrays. Pairs with a <code>null</code> value are
 * left out, as the readers treat those keys as optional.
 */
final class JSonWriter
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final Writer out;

	JSonWriter(Writer out)
	{
		this.out = out;
	}

	void write(String s) throws IOException
	{
		out.write(s);
	}

	void write(char c) throws IOException
	{
		out.write(c);
	}

	/**
	 * Writes a line break.
	 */
	void writeLine() throws IOException
	{
		out.write('\n');
	}

	/**
	 * Writes the string in quotes, escaping quotes, backslashes and control characters.
	 */
	void writeQuoted(String s) throws IOException
	{
		out.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.write("\\\""); break;
				case '\\': out.write("\\\\"); break;
				case '\n': out.write("\\n"); break;
				case '\r': out.write("\\r"); break;
				case '\t': out.write("\\t"); break;
				default:
					if (c < 0x20) {
						out.write("\\u00");
						out.write(HEX[c >> 4]);
						out.write(HEX[c & 0xf]);
					} else
						out.write(c);
			}
		}
		out.write('"');
	}

	/**
	 * Writes <code>"name":"value"</code> without a leading comma.
	 */
	void writeNVPair(String name, String value) throws IOException
	{
		writeQuoted(name);
		out.write(':');
		writeQuoted(value);
	}

	/**
	 * Writes <code>"name":true</code> or <code>"name":false</code> without a leading comma.
	 */
	void writeNVPair(String name, boolean value) throws IOException
	{
		writeQuoted(name);
		out.write(':');
		out.write(value ? "true" : "false");
	}

	/**
	 * Writes <code>,"name":"value"</code>; nothing for a <code>null</code> value.
	 */
	void writeSubsequentPair(String name, String value) throws IOException
	{
		if (value == null)
			return;
		out.write(',');
		writeNVPair(name, value);
	}

	/**
	 * Writes <code>,"name":value</code>; nothing for a <code>null</code> value.
	 */
	void writeSubsequentPair(String name, Integer value) throws IOException
	{
		if (value == null)
			return;
		out.write(',');
		writeQuoted(name);
		out.write(':');
		out.write(value.toString());
	}

	/**
	 * Writes <code>,"name":true</code> or <code>,"name":false</code>.
	 */
	void writeSubsequentPair(String name, boolean value) throws IOException
	{
		out.write(',');
		writeNVPair(name, value);
	}

	/**
	 * Writes <code>,"name":"c"</code>.
	 */
	void writeSubsequentPair(String name, char value) throws IOException
	{
		out.write(',');
		writeNVPair(name, String.valueOf(value));
	}

	/**
	 * Writes <code>"name":["a","b"]</code> without a leading comma.
	 */
	void writeStrings(String name, List<String> values) throws IOException
	{
		writeQuoted(name);
		out.write(':');
		out.write('[');
		boolean first = true;
		for (String value : values) {
			if (first)
				first = false;
			else
				out.write(',');
			writeQuoted(value);
		}
		out.write(']');
	}
}
