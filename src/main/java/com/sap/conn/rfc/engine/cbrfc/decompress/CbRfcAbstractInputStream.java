/*
 * Buffered byte reader that serves reads and skips from a byte array and calls the subclass's
 * getNextSegment whenever the array is used up, so callers read across segment boundaries without
 * seeing them. Subclasses refill buffer and set position back to 0 there.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.exceptions.RfcGetException;

public abstract class CbRfcAbstractInputStream {

	protected byte[] buffer;
	protected int position;
	protected int maxPosition;
	
	public CbRfcAbstractInputStream(int bufferSize) {
		buffer = new byte[bufferSize];
		position = 0;
		// Starting with position 0 and maxPosition at full size looks like a full buffer, so a
		// subclass must call getNextSegment before the first read.
		maxPosition = bufferSize;
	}

	public byte readByte() throws RfcGetException {
		if (position == maxPosition) {
			getNextSegment();
		}
		return buffer[position++];
	}
	
	public void readBytes(byte[] data, int offset, int length) throws RfcGetException {
		while (true) {
			// A request longer than what is left is served in pieces: with 6 bytes left and length
			// 10, 6 are copied, the next segment is fetched and the other 4 follow. A read that
			// ends exactly at the end of the buffer fetches the next segment at once.
			if (position + length <= maxPosition) {
				System.arraycopy(buffer, position, data, offset, length);
				position += length;
				if (position == maxPosition) {
					getNextSegment();
				}
				return;
			}
			else {
				int bytesCanBeReadNow = maxPosition - position;
				System.arraycopy(buffer, position, data, offset, bytesCanBeReadNow);
				getNextSegment();
				offset +=bytesCanBeReadNow;
				length -= bytesCanBeReadNow;
			}
		}
	}
	
	public void skipByte() throws RfcGetException {
		if (position == maxPosition) {
			getNextSegment();
		}
		++position;
	}
	
	public void skipBytes(int length) throws RfcGetException {
		while (true) {
			if (position + length <= maxPosition) {
				position += length;
				if (position == maxPosition) {
					getNextSegment();
				}
				return;
			}
			else {
				int bytesCanBeSkippedNow = maxPosition - position;
				getNextSegment();
				length -= bytesCanBeSkippedNow;
			}
		}
	}
	
	protected abstract int getNextSegment() throws RfcGetException;

}
