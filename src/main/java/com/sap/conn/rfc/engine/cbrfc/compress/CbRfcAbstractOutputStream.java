package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.rfc.exceptions.RfcIoException;

public abstract class CbRfcAbstractOutputStream {

	/**
	 * Buffer used to accumulate data before compressing it. Compression may be
	 * limited to the front part of buffer.
	 */
	protected byte[] buffer;

	/**
	 * Number of bytes currently contained in buffer. Next byte written by
	 * {@link #compressAndWrite} will go at this offset unless buffer has been flushed
	 * 
	 */
	protected int position;

	/**
	 * The buffer size fixes how many bytes accumulate before the subclass flush is called
	 * automatically.
	 */
	public CbRfcAbstractOutputStream(int bufferSize) {
		this.buffer = new byte[bufferSize];
		this.position = 0;
	}

	/**
	 * 
	 * Flushes this output stream and forces any buffered output bytes to be
	 * written out. The general contract of <code>flush</code> is that calling
	 * it is an indication that, if any bytes previously written have been
	 * buffered by the implementation, they should immediately be written to
	 * their intended destination. Moreover, subsequent calls to flush will have
	 * no effect as long as there are no data written between calls to flush.
	 */
	public final void flush() throws RfcIoException {
		flush(false);
	}

	/**
	 * Finalizes the compression operation for this stream. This operation must
	 * be performed after the last byte has been compressed.
	 * 
	 */
	public final void close() throws RfcIoException {
		flush(true);
	}

	/**
	 * Flushes algorithm specific content
	 * 
	 * @param lastPacket
	 *            <code>true</code> if last package is expected
	 *            <code>false</code> otherwise
	 */
	protected abstract void flush(boolean lastPacket) throws RfcIoException;

	/**
	 * Writes a single byte value to this compression stream.
	 * 
	 * @param b
	 *            the byte to write.
	 */
	public final void compressAndWrite(byte b) throws RfcIoException {
		// The buffer is flushed as soon as it is full, so position is always below buffer.length
		// on entry.
		buffer[position++] = b;
		if (position == buffer.length) {
			flush(false);
		}
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this compression stream.
	 */
	public final void compressAndWrite(byte[] b, int off, int len)
			throws RfcIoException {
		int offset = off;
		int length = len;
		// A null array is ignored silently, but the varargs overload dereferences b.length before
		// reaching this check.
		if (b == null) {
			return;
		}
		// fill the buffer, flushing it whenever it becomes full
		while (length > 0) {
			// When the input overflows the free space, only the free space is copied, then
			// flushed, and the rest loops. Example: buffer 1048576, position 1048000, len 1000
			// copies 576, flushes, then writes 424.
			if ((position + length) > buffer.length) {
				int bytesCanBeWrittenNow = buffer.length - position;
				System.arraycopy(b, offset, buffer, position, bytesCanBeWrittenNow);
				position += bytesCanBeWrittenNow;
				flush(false);
				offset += bytesCanBeWrittenNow;
				length -= bytesCanBeWrittenNow;
			} else {
				System.arraycopy(b, offset, buffer, position, length);
				position += length;
				// An exact fill also flushes, keeping the invariant that the buffer never sits
				// full.
				if (position == buffer.length) {
					flush(false);
				}
				// all bytes are written
				break;
			}
		}
	}

	/**
	 * Writes the byte values to this compression stream.
	 * 
	 */
	public final void compressAndWrite(byte... b) throws RfcIoException {
		compressAndWrite(b, 0, b.length);
	}

}
