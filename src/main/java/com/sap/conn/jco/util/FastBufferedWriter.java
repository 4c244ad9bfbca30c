/*
 * Buffers characters in a fixed-size array in front of another Writer, passing them on when the
 * array would overflow, and on flush and close. Input longer than the whole buffer is written
 * straight through after the pending characters are flushed, so output order is kept.
 */
package com.sap.conn.jco.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Buffered Writer with a fixed-capacity char buffer.
 */
public final class FastBufferedWriter extends Writer
{
	char[] buf;
	Writer writer;
	/**
	 * Capacity is fixed at construction and the array never grows; pos counts buffered characters
	 * and stays within 0..capacity.
	 */
	int capacity;
	int pos;

	public FastBufferedWriter(Writer writer, int buffersize)
	{
		super();
		this.writer = writer;
		this.capacity = buffersize;
		buf = new char[capacity];		
		pos = 0;
	}

	/**
	 * Flushes pending characters only when the requested size exceeds the total capacity; it does
	 * not enlarge the buffer.
	 */
	public void ensureCapacity(int buffersize) throws IOException
	{
		if(capacity < buffersize)
			flushBuffer();
	}		

	public void flush() throws IOException
	{
		flushBuffer();
		writer.flush();
	}

	public void close() throws IOException
	{
		flushBuffer();
		writer.flush();
		writer.close();
	}

	private final void flushBuffer() throws IOException
	{
		writer.write(buf, 0, pos);
		pos = 0;
	}

	public void write( String str, int off, int len ) throws IOException
	{
		if(str != null)
		{
			// Example with capacity 8 and pos 5: len 4 gives 5+4 > 8, so the buffer is flushed and
			// the text lands at pos 0, leaving pos 4; len 10 exceeds capacity and goes straight to
			// the wrapped writer.
			if(len > capacity)
			{
				flushBuffer();
				writer.write(str, off, len);
			}
			else
			{
				if(capacity < (pos + len))
					flushBuffer();
				str.getChars(off, off + len, buf, pos);
				pos += len;
			}
		}
	}

	public void write(String str) throws IOException
	{
		if(str != null)
		{
			int len = str.length();
			if(len > capacity)
			{
				flushBuffer();
				writer.write(str);
			}
			else
			{
				if(capacity < (pos + len))
					flushBuffer();
				str.getChars(0, len, buf, pos);
				pos += len;
			}
		}
	}

	/**
	 * Overload taking a char, which is called instead of Writer.write(int) for char arguments.
	 */
	public void write(char c) throws IOException
	{
		if(capacity < (pos + 1))
			flushBuffer();
		buf[pos] = c;
		pos++;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array is silently ignored, as a null string is in the string overloads.
		if(cbuf != null)
		{
			if(cbuf.length > capacity)
			{
				flushBuffer();
				writer.write(cbuf, 0, cbuf.length);
			}
			else
			{
				if(capacity < (pos + (cbuf.length)))
					flushBuffer();
				System.arraycopy(cbuf, 0, buf, pos, cbuf.length);
				pos += cbuf.length;
			}
		}
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		if(cbuf != null)
		{
			if(len > capacity)
			{
				flushBuffer();
				writer.write(cbuf, off, len);
			}
			else
			{
				if(capacity < (pos + len))
					flushBuffer();
				System.arraycopy(cbuf, off, buf, pos, len);
				pos += len;
			}
		}
	}
}
