/*
 * Buffers an outgoing token stream in an 8192-byte array and passes it to RfcPut.ab_rfcput in
 * chunks, either raw or through a raw Deflater. Writes fill buf, and when buf would overflow,
 * flush decides once whether compression starts, sends a two-byte header before any payload, and
 * hands buf on. Compressed output gathers in compressionBuffer and leaves only when that buffer is
 * full or on close, which must come last and sends the closing call.
 */
package com.sap.conn.jco.util;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPut;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * basXML-Protocol: OutputStream for writing token stream
 */
public final class BasXMLOutputStream extends OutputStream {
	/**
	 * Size of both buf and compressionBuffer; compressed chunks are sent only when they reach
	 * exactly this fill level.
	 */
	private static final int BAS_XML_BUFFER_CAPACITY = 8192;
	/*
	 * elements of protocol header:
	 * 1. id 0x01
	 * 2. 0x00 no compression, 0x01 compression
	 */
	public RfcIoOpenCntl act_cntl;
	
	byte[] buf = new byte[BAS_XML_BUFFER_CAPACITY]; 
	int pos;
	byte[] compressionBuffer;
	int compressionOffset;
	java.util.zip.Deflater deflater;
	/**
	 * True while compression may still start; the first raw send clears it, so a stream that has
	 * sent raw data stays raw.
	 */
	boolean startCompression;
	boolean sentHeader;
	/**
	 * Selects the other codes for the header and closing calls.
	 */
	boolean isStreamForClassException;

	/**
	 * Counts the bytes handed in by callers, before any compression.
	 */
	int count;

	  public BasXMLOutputStream(RfcIoOpenCntl act_cntl, boolean compressionAllowed)    {
		this(act_cntl, compressionAllowed, false);
	}

	public BasXMLOutputStream(RfcIoOpenCntl act_cntl, boolean compressionAllowed, boolean forClassException) {
		startCompression = compressionAllowed;
		this.act_cntl    = act_cntl;
		pos = 0;
		count = 0;
		deflater = null;
		sentHeader = false;
		isStreamForClassException = forClassException;	
	}
	
	/**
	 * Byte 1 is 1 only if the deflater already exists, so on a compressed stream this must run
	 * after the deflater is created.
	 */
	private void sendHeader() throws RfcIoException{
		byte[] BAS_XML_HEADER = new byte[2];	/*buffer with header of basXMl */
		BAS_XML_HEADER[0] = (byte)0x01;      /* id of protocol               */ 
		BAS_XML_HEADER[1] = (byte)(deflater!= null ? 0x01 : 0x00);
		RfcPut.ab_rfcput(act_cntl, isStreamForClassException ? 1059 : 16384, BAS_XML_HEADER, 2, 0);
	}

	@Override
	public void close() throws RfcIoException {

		// Feeds the last buffered bytes, finishes, and drains until deflate yields nothing,
		// sending each full chunk; the remainder goes out after end.
		if (deflater != null) {
			deflater.setInput(this.buf, 0, this.pos);
			deflater.finish();
			int bytesRead = 0;
			do {

				bytesRead = deflater.deflate(compressionBuffer, compressionOffset, compressionBuffer.length-compressionOffset);
				compressionOffset += bytesRead;
				if (compressionOffset == BAS_XML_BUFFER_CAPACITY) {
					RfcPut.ab_rfcput(act_cntl, 16386, compressionBuffer, BAS_XML_BUFFER_CAPACITY, 0);
					compressionOffset = 0;
				}

			} while (bytesRead != 0);

			deflater.end();
			if (compressionOffset > 0) {
				RfcPut.ab_rfcput(act_cntl, 16386, compressionBuffer, compressionOffset, 0);
				compressionOffset = 0;
			}
		} else {
			flush(false);
		}

		RfcPut.ab_rfcput(act_cntl, isStreamForClassException ? 1060 : 16388);

	}

	/**
	 * Deflates until the input is used up; output is sent only when compressionBuffer fills, so a
	 * small write may send nothing yet.
	 */
	private  void writeToDeflater(byte [] toCompress, int offset,
				   int length)
		throws RfcIoException {
			// First, compress the data into a temporary buffer
		deflater.setInput(toCompress, offset, length);
		int bytesRead = 0;
		do {
			bytesRead = deflater.deflate(compressionBuffer, compressionOffset, compressionBuffer.length-compressionOffset);
			compressionOffset += bytesRead;
			if (compressionOffset == BAS_XML_BUFFER_CAPACITY) {
				RfcPut.ab_rfcput(act_cntl, 16386, compressionBuffer, BAS_XML_BUFFER_CAPACITY, 0);
				compressionOffset = 0;
			}
		} while (!deflater.needsInput());
	}
    @Override	
	public void flush() throws RfcIoException {
		flush(startCompression);
	}
 
	private void flush(boolean initializeCompression) throws RfcIoException {
		// Raw deflate (nowrap) writes no zlib header or checksum; the header goes out here with
		// flag 1 even if buf is empty.
		if (initializeCompression && deflater == null) {
			this.compressionBuffer = new byte[BAS_XML_BUFFER_CAPACITY];
			deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			sendHeader();
			sentHeader = true;
		}
		if (pos > 0) {
			if (deflater != null) {
				this.writeToDeflater(buf, 0, pos);
			} else {
				startCompression = false;
				if (!sentHeader) {
					sendHeader();
					sentHeader = true;
				}
				RfcPut.ab_rfcput(act_cntl, 16385, buf, pos, 0);
			}
			pos = 0;
		}
	}


	/**
	 * buf never grows past its capacity because it is flushed as soon as it is full.
	 */
	private void write(byte v) throws RfcIoException {
		if (pos >= BAS_XML_BUFFER_CAPACITY)
			flush(startCompression && deflater == null);
		buf[pos++] = v;
		++count;
	}
  
  @Override
public void write(byte [] v) throws RfcIoException {
	  if (v != null)
		  write(v, 0, v.length);
    }

    @Override
	public void write(byte [] v, int off, int len) throws RfcIoException {
		count += len;
      	// Blocks over the capacity bypass buf: the buffered bytes go first to keep their order,
      	// then the block is deflated or sent directly from v at off.
      	if (len > BAS_XML_BUFFER_CAPACITY)
        {
      		flush(startCompression && deflater == null);
      		if( deflater != null)
      			writeToDeflater(v, off, len);
      		else {
      			if (!sentHeader) {
      				sendHeader();
      				sentHeader = true;
      			}
      			RfcPut.ab_rfcput(act_cntl, 16385, v, len, off);
      		}
      			
          return;
        }
        if (pos + len > BAS_XML_BUFFER_CAPACITY)
      		flush(startCompression && deflater == null);
        System.arraycopy(v, off, buf, pos, len);
        pos += len;
    }


	/**
	 * Writes a value as a UTF-8-style prefix code extended to six bytes: the lead byte marks the
	 * length and each following byte carries 6 bits. Example: 256 becomes 0xC4 ((256>>6)|0xC0) and
	 * then 0x80 ((256&0x3F)|0x80). Each branch flushes first so that all its bytes fit in buf;
	 * values below 0x80, negatives included, take one byte.
	 */
	@Override
	public void write(int dataLength) throws RfcIoException {
		if (dataLength < 0x80) {
			write((byte) dataLength);
		} else {
			if (dataLength < 0x800) {
				if (pos + 2 > BAS_XML_BUFFER_CAPACITY)
					flush(startCompression && deflater == null);
				buf[pos++] = (byte) (((dataLength >> 6) & 0x1f) | 0xc0);
				buf[pos++] = (byte) ((dataLength & 0x3f) | 0x80);
				count += 2;
			} else if (dataLength < 0x10000) {
				if (pos + 3 > BAS_XML_BUFFER_CAPACITY)
					flush(startCompression && deflater == null);
				buf[pos++] = (byte) (((dataLength >> 12) & 0x0f) | 0xe0);
				buf[pos++] = (byte) (((dataLength >> 6) & 0x3f) | 0x80);
				buf[pos++] = (byte) ((dataLength & 0x3f) | 0x80);
				count += 3;
			} else if (dataLength < 0x200000) {  // 2 mio
				if (pos + 4 > BAS_XML_BUFFER_CAPACITY)
					flush(startCompression && deflater == null);
				buf[pos++] = (byte) (((dataLength >> 18) & 0x07) | 0xf0);
				buf[pos++] = (byte) (((dataLength >> 12) & 0x3f) | 0x80);
				buf[pos++] = (byte) (((dataLength >> 6) & 0x3f) | 0x80);
				buf[pos++] = (byte) ((dataLength & 0x3f) | 0x80);
				count += 4;
			} else if (dataLength < 0x4000000) { // 64 mio
				if (pos + 5 > BAS_XML_BUFFER_CAPACITY)
					flush(startCompression && deflater == null);
				buf[pos++] = (byte) (((dataLength >> 24) & 0x03) | 0xf8);
				buf[pos++] = (byte) (((dataLength >> 18) & 0x3f) | 0x80);
				buf[pos++] = (byte) (((dataLength >> 12) & 0x3f) | 0x80);
				buf[pos++] = (byte) (((dataLength >> 6) & 0x3f) | 0x80);
				buf[pos++] = (byte) ((dataLength & 0x3f) | 0x80);
				count += 5;
			} else {
				if (pos + 6 > BAS_XML_BUFFER_CAPACITY)
					flush(startCompression && deflater == null);
				buf[pos++] = (byte) (((dataLength >> 30) & 0x01) | 0xfc);
				buf[pos++] = (byte) (((dataLength >> 24) & 0x3f) | 0x80);
				buf[pos++] = (byte) (((dataLength >> 18) & 0x3f) | 0x80);
				buf[pos++] = (byte) (((dataLength >> 12) & 0x3f) | 0x80);
				buf[pos++] = (byte) (((dataLength >> 6) & 0x3f) | 0x80);
				buf[pos++] = (byte) ((dataLength & 0x3f) | 0x80);
				count += 6;
			}
		}
	}
	
	public int getNumBytes(){
		return this.count;
	}
	
	public void resetCounter(){
		count = 0;
	}
  }
