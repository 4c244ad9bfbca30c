package com.sap.conn.jco.rt.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * JSonParser implements some basic JSon syntax parsing functionality.
 * It can read strings and numbers (including those which are encoded
 * as strings due to JSon restrictions).   
 */
public final class JSonParser
{
	private Reader reader;
	
	/** Last character read */
	private int	next = -1;
	
	/** Number of chars already read */
	private int	charsRead = 0;
	
	/** Marks that nextChar returns the buffer next */
	private boolean undone = false; 
	
	/**
	 * Creates a JSon parser on top of a reader.
	 * @param reader Reader implementation to use.
	 */
	public JSonParser(Reader reader)
	{
		this.reader = reader;
	}
	
	/**
	 * Just reads the next char and returns it.  
	 * @return Next character in stream
	 * @throws IOException In case of any IO error.
	 */
	private int nextChar() throws IOException
	{
		// After undo the last char is returned once more without reading or counting it again.
		if(undone){
			undone = false;
			return next;
		}
		next = reader.read();
		if(next != -1)
			++charsRead;
		return next;
	}
	
	/**
	 * Returns next non blank character.
	 * @return Next non blank character or -1 in case of EOF
	 * @throws IOException In case of any IO error.
	 */
	public int nextNonBlankChar() throws IOException
	{
		if(undone){
			undone = false;
			return next;
		}
		// Any char up to and including the space (code 32) counts as blank, so control chars are
		// skipped too.
		while((next = reader.read()) != -1) {
			++charsRead;
			if(next > ' ')
				return next;
		}
		next = -1;
		return -1;
	}
	
	/**
	 * Reads next Json compliant string, with all the escaping stuff.
	 * @return Next string
	 * @throws IOException In case of any IO error.
	 */
	public String nextString() throws IOException
	{
		// Check for quotes
		if(nextNonBlankChar() != '\"')
			throw new JCoSerializationException("'\"' expected, but '" + (char)next + "' read", this);
		
		// The first char after the opening quote is checked on its own so that "" returns at once.
		nextChar();
		
		// Check for empty string
		if(next == '\"')
			return "";
		// Check if at end of stream
		if(next == -1)
			throw new JCoSerializationException("Unterminated string", this);
		
		StringBuilder sb = new StringBuilder(); 
		do {
			// Beyond the JSON escapes, \a, \v and \0 are accepted as well.
			if(next == '\\') {
				nextChar();
				if(next == -1)
					throw new JCoSerializationException("Incomplete escape character sequence '\\'", this);
				switch((char)next) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'r': sb.append('\r'); break;
					case '\"': sb.append('\"'); break;
					case '\\': sb.append('\\'); break;
					case '/': sb.append('/'); break;
					case 'f': sb.append((char)0x0C); break;
					case 'a': sb.append((char)0x07); break;
					case 'v': sb.append((char)0x0B); break;
					case '0': sb.append((char)0x00); break;
					
					case 'u': 
						// The four hex chars are appended temporarily to show them in error
						// messages, then cut off and replaced by the decoded char.
						int len = sb.length();
						int i;
						for(i = 4; i > 0; --i){ // use next 4 chars for hexcode
							nextChar();
							if(next == -1)
								throw new JCoSerializationException("Incomplete hexdigit escape character sequence \"\\u" + sb.substring(len) + "\"", this);
							sb.append((char)next);
						}
						try {
							i = Integer.parseInt(sb.substring(len),16);
						}
						catch(RuntimeException rex) { // improperly formatted number
							throw new JCoSerializationException("Invalid hexdigit escape character sequence \"\\u" + sb.substring(len) + "\"", this, rex);
						}
						sb.setLength(len); // replace hex symbol chars with code
						sb.append((char)i);
						break;
					default:
						throw new JCoSerializationException("Invalid escape character sequence \"\\" + (char)next + '\"', this);
				}
			} else
				sb.append((char)next);
			nextChar();
			if(next == -1)
				throw new JCoSerializationException("Unterminated string", this);
		} while(next != '\"');
		return sb.toString();
	}
	
	/**
	 * Reads the data for a long field. Long values may be written as
	 * strings, because JavaScript supports only 53 bit of precision
	 * for numbers. There are therefore Java long numbers as well
	 * as long numbers within strings allowed.
	 * 
	 * This method reads the data while using exception handling for the
	 * case of format/parsing errors. 
	 *  
	 * @return A Java long value
	 * @throws IOException In case of any IO error.
	 */
	public long nextLongOrLongString() throws IOException
	{
		// Check for quotes
		int ch = nextNonBlankChar();
		boolean quotes = false;
		StringBuilder longString = new StringBuilder(20);
		
		if(ch == '\"') {
			quotes = true;
			ch = nextChar();
		}
		
		// A leading '+' is accepted and dropped; a '-' is kept for Long.parseLong.
		if(ch == '-') {
			longString.append('-');
			ch = nextChar();
		} else if (ch == '+') {
			ch = nextChar();
		}
		
		if(!Character.isDigit((char)ch))
			throw new JCoSerializationException("Digit(s) expected", this);
		longString.append((char)ch);
		
		ch = nextChar();
		
		while(Character.isDigit((char)ch)) {
			longString.append((char)ch);
			ch = nextChar();
		}
		
		// An unquoted number ends at the first non-digit, which is pushed back for the caller; a
		// quoted one must end with '"'.
		if(quotes) {
			if(ch != '\"')
			throw new JCoSerializationException("Closing quotation mark for value expected", this);
		} else
			undo(); // Undo reading of someway following char
		
		long longVal = 0;
		
		try {		
			// Digit strings beyond the long range, for example 20 digits, fail here and are
			// reported as invalid format.
			longVal = Long.parseLong(longString.toString());
		}
		catch(NumberFormatException nfe) { 
			throw new JCoSerializationException("Format is invalid for number '" + longString.toString() + '\'', this, nfe);
		}
		return longVal;
	}
	
	/**
	 * Reads the data for an integer field. The value may be a number
	 * or a number within a string.
	 * 
	 * This method reads the data while using exception handling for the
	 * case of format/parsing errors. 
	 *  
	 * @return A Java int value
	 * @throws IOException In case of any IO error.
	 */
	public int nextIntOrIntString() throws IOException
	{
		long value = nextLongOrLongString();
		int castedValue = (int) value;
		
		// Narrowing keeps the low 32 bits, so 4294967296 becomes 0 and is rejected because it
		// differs from the long value.
		if(castedValue != value)
			throw new JCoSerializationException("Overflow for int - tried to use '" + value + '\'', this);
		
		return castedValue;
	}
	
	/**
	 * Reads the data for a Float/BCD field. Such values may be written as
	 * strings, because JavaScript supports only 53 bit of precision
	 * for floating point numbers, which is not enough for those 
	 * data types. There are therefore floating point numbers as well
	 * as floating point numbers within strings allowed.
	 * 
	 * This method reads the data. 
	 *  
	 * @return A string containing the float data
	 * @throws IOException In case of a parsing issue.
	 */
	public String nextFloatAsString() throws IOException
	{
		// The number is returned as text so no precision is lost; a leading '+' is dropped,
		// everything else is copied as read.
		StringBuilder sb = new StringBuilder();
		boolean quotes = false;
		
		int ch = nextNonBlankChar();
		if(ch == '\"') {
			quotes = true;
			ch = nextChar();
		}
		
		if(ch == '-') {
			sb.append('-');
			ch = nextChar();
		} else if (ch == '+') {
			ch = nextChar();
		}
		
		if(!Character.isDigit((char)ch))
			throw new JCoSerializationException("Digit(s) expected before '.'", this);
		
		do{
			sb.append((char)ch);
			ch = nextChar();
		} while(Character.isDigit((char)ch));
		
		switch(ch) {
			case '.':
				sb.append((char)ch);
				ch = nextChar();
				
				if(!Character.isDigit((char)ch))
					throw new JCoSerializationException("Digit(s) expected after '.'", this);
				
				do{
					sb.append((char)ch);
					ch = nextChar();
				} while(Character.isDigit((char)ch));
				
				// After the fraction an exponent falls through into the exponent case below, for
				// example "1.5E-3".
				switch(ch) {
				case 'e':
				case 'E':
					// Whatever the case - just copy.
					break;
				case '\"':
					if (quotes)
						return sb.toString();
					else
						throw new JCoSerializationException("No quotation mark for value expected after '.'", this);
				default:
					if(quotes)
						throw new JCoSerializationException("Closing quotation mark for value expected", this);
					else {
						undo();
						return sb.toString();
					}
				}
				// pass through (the "copy" mentioned above)
			case 'e':
			case 'E':
				sb.append((char)ch);
				ch = nextChar();
				
				if(ch == '-') {
					sb.append('-');
					ch = nextChar();
				} else if (ch == '+') {
					ch = nextChar();
				}
				
				if(!Character.isDigit((char)ch))
					throw new JCoSerializationException("Digit(s) expected after 'E'", this);
				
				do{
					sb.append((char)ch);
					ch = nextChar();
				} while(Character.isDigit((char)ch));
				
				if(quotes) {
					if(ch != '\"')
					throw new JCoSerializationException("Closing quotation mark for value expected", this);
				} else
					undo(); // Undo reading of someway following char
				break;
				
			case '\"':
				if (quotes)
					return sb.toString();
				else
					throw new JCoSerializationException("No quotation mark for value expected before '.'", this);
			default:
				if(quotes)
					throw new JCoSerializationException("Closing quotation mark for value expected", this);
				else {
					undo();
					return sb.toString();
				}
		}
		// Reached only after an exponent; the char following it has already been checked or pushed
		// back.
		return sb.toString();
	}
	
	/**
	 * Reads the data for a boolean field.
	 *  
	 * @return True or false as boolean value
	 * @throws IOException In case of a parsing issue.
	 */
	public boolean nextBool() throws IOException
	{
		int c = nextNonBlankChar();
		switch(c) {
			case 'f': 
				assertString("alse"); 
				return false;
			case 't': 
				assertString("rue"); 
				return true;
			default:
				throw new JCoSerializationException("Boolean value (true or false) expected", this);
		}
		
	}
	
	/**
	 * Makes last read char available again for reading.
	 */
	public void undo()
	{
		// Blanks and EOF are not pushed back, so undo after such a char has no effect.
		if(next > ' ')
			undone = true;
	}
	
	/**
	 * Some brackets, comma and other terminators need to be checked. 
	 * This method encapsulates that functionality.     
	 * @param c The character(s) which is/are asserted.
	 * @return The character which was asserted, contained in the c array.
	 * @throws IOException In case of a parsing issue.
	 */
	public char assertChar(char... c) throws IOException
	{
		// At EOF the -1 is cast to char 0xFFFF, which never matches and produces the error
		// message.
		char next = (char)nextNonBlankChar();
		for(char cToTest : c){
			if(cToTest == next)
				return cToTest;
		}
		
		throw new JCoSerializationException("Some of '" + new String(c) + "' expected, but '" + next + "' read" , this);
	}
	
	String[] readStringArray() throws IOException
	{
		List<String> strings = new ArrayList<String>();

		assertChar('[');
		
		// The opening quote is pushed back because nextString checks for it again itself.
		while(nextNonBlankChar() == '\"') {
			undo();
			strings.add(nextString());
			if(nextNonBlankChar() != ',')
				break;
		}
		// Pushes back the char that ended the list, either the closing bracket or whatever follows
		// a last comma.
		undo();

		assertChar(']');
		
		return strings.toArray(new String[strings.size()]);
	}
	
	public void assertString(String str) throws IOException
	{
		for(int i = 0; i < str.length(); ++i){
			// Compares raw chars without skipping blanks, so "t rue" is rejected.
			if(nextChar() != str.charAt(i))
				throw new JCoSerializationException("'" + str.charAt(i) + "' expected, but '" + (char)next + "' read", this);
		}
	}
	
	String getPositionMessage()
	{
		return new StringBuilder(" near position ").append(charsRead).toString();
	}
	
	/**
	 * Used in special cases only to skip a value of a field.
	 * @return false if a comma and another named field follow (the comma is consumed), true if
	 *         a comma or the end of the enclosing container still has to be read.
	 * @throws IOException In case of a parsing issue.
	 */
	public boolean skipField() throws IOException
	{
		// Counts nested brackets and braces so commas inside them do not end the skipped value.
		boolean skipped = false;
		int tablesOpen = 0;
		int structuresOpen = 0;
		
		while (true)
		{
			int nextChar = nextNonBlankChar();
			switch (nextChar)
			{
			case -1:
				throw new JCoSerializationException("Unexpected end of input while skipping a value", this);
				
			case ',':
				if (tablesOpen == 0 && structuresOpen == 0)
				{
					// At top level a comma ends the value only if a quoted name follows; the
					// peeked quote is pushed back.
					int tmpChar = nextNonBlankChar();
					undo();
					
					if (tmpChar == '\"')
						return false;
				}
				break;
				
			case '[':
				tablesOpen++;
				break;
				
			case ']':
				// A closing bracket that closes the outermost open array ends the skip with the
				// bracket consumed.
				if (tablesOpen == 1 && structuresOpen == 0)
				{
					skipped = true;
				}
				else if (tablesOpen != 0)
				{
					tablesOpen--;
				}
				else
				{
					// A closing char with nothing open belongs to the enclosing container, so it
					// is pushed back for the caller.
					undo();
					skipped = true;
				}
				
				break;
	
			case '{':
				structuresOpen++;
				break;

			case '\"':
				// a string is read as a whole, so the brackets, braces and commas in it count for nothing
				undo();
				nextString();
				break;
				
			case '}':
				if (structuresOpen == 1 && tablesOpen == 0)
				{
					skipped = true;
				}
				else if (structuresOpen != 0)
					structuresOpen--;
				else
				{
					undo();
					skipped = true;
				}
			}
			
			if (skipped)
				break;
		}
		
		return skipped;
	}
}
