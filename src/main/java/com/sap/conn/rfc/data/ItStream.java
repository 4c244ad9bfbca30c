package com.sap.conn.rfc.data;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.engine.Compress;
import com.sap.conn.rfc.engine.RfcUtilities;

/**
 * ItStream - Helper for compressing and decompressing of ABAP
 * tables (stream implementation).
 */
public final class ItStream {

	/**
	 * Exception that may occur during reading and parsing the LZHeader
	 *
	 */
	private static class StreamException extends Exception {

		/**
		 * Fixed so serialized forms stay compatible.
		 */
		private static final long serialVersionUID = -9055117759455846248L;
		

		private StreamException(String s)
		{
			super(s);
		}

	}

	private ItStream()
	{
	}
	
	private static final int ITS_OK = 0;
	
 	/**
 	 * Error codes returned from compress and decompress are ITS_OK, ITS_ERROR, a negative handle
 	 * code, or 1000 plus the negated library return code.
 	 */
 	private static final int ITS_ERROR = -2;

	/**
	 * ITS_MAGIC_0 and ITS_MAGIC_3 are the bytes verify checks at positions 0 and 3; ITS_MAGIC_1_*
	 * is the mode at position 1.
	 */
	private static final int ITS_MAGIC_0 = 123;

	private static final int ITS_MAGIC_1_NOCONV = 0;
	
	private static final int ITS_MAGIC_1_LZ = 1;

	private static final int ITS_MAGIC_1_LZH = 2;

	private static final int ITS_MAGIC_3 = 234;

	private static final int CS_LZH = 2;

	private static final int CS_HEAD_SIZE = 8;

	private static final int CS_END_OUTBUFFER = 2;

	private static final int CS_END_OF_STREAM = 1;

	private static final int COMPRESS_SIZE_OUT =  2048;

	private static final int COMPRESS_SIZE_IN  =  4096;

	/**
	 * Decompression reads compressed chunks as large as compression writes them, so one written
	 * output buffer fits in one input read.
	 */
	private static final int DECOMPRESS_SIZE_IN  =  ( COMPRESS_SIZE_OUT );
	
	private static final int DECOMPRESS_SIZE_OUT  =  ( 4096 );

	private static class TableOutputStream {
	    
	    /**
	     * Table the rows are written to.
	     */
        protected IRfcTable outputTable;
	    
        /**
         * Row buffer.
         */
	    protected byte[] buffer;
	    
	    /**
	     * Position within row buffer.
	     */
	    protected int pos;
	    
	    /**
	     * Row width of the output table;
	     */
	    protected int rowLength;
	    
	    /**
	     * Width difference between the actual and the remote row width.
	     */
	    protected int delta;
	    
	    /**
	     * Number of bytes still to be skipped before the next row starts.
	     */
	    protected int remainingDelta; 
	    
	    
	    /**
	     * Constructor for {@link TableOutputStream}.
	     * Passed table is not cleared.
	     */
		private TableOutputStream(IRfcTable outputTable, int remoteLength, int usedLength) {
			// -1, or a used width larger than the remote width, means each row is used in full
			// with nothing skipped.
			if (usedLength == -1 || usedLength > remoteLength) {
				usedLength = remoteLength;
			}
			this.outputTable = outputTable;
			this.rowLength = usedLength;
			this.buffer = new byte[usedLength];
			this.pos = 0;
			// Example: remote 10 and used 6 give delta 4. Bytes 0-5 of each incoming row are kept
			// and bytes 6-9 are skipped.
			this.delta = remoteLength - usedLength;
			this.remainingDelta = 0;
		}
		
		/**
		 * Flush the remaining bytes to the table.
		 * Remaining bytes are at the first {@link TableOutputStream#pos} bytes of the {@link TableOutputStream#buffer}.
		 */
		private void flush() {
			if (pos > 0) {
				// Pads the unused tail of a last, partial row with zeros. It does not reset pos,
				// so calling it twice appends the row twice.
				for (int i = pos; i < buffer.length; ++i) {
					buffer[i] = 0;
				}
				outputTable.appendRow(buffer);
			}
		}
		
		/**
		 * Writes the contents of byte-array to the table.
		 * @param value The byte array.
		 * @param offset Start offset in the array.
		 * @param len Number of bytes from the array to be written.
		 */
		protected void write(byte[] value, int offset, int len) {
			if (value == null) {
				return;
			}
			int capacity = rowLength - pos;
			// Finishes skipping the trailing delta bytes of the previous row before any byte is
			// copied into the buffer.
			if (remainingDelta > 0) {
				if (len <= remainingDelta) {
					remainingDelta -= len;
					return;
				}
				offset += remainingDelta;
				len -= remainingDelta;
				remainingDelta = 0;
			}
			// The chunk overflows the current row: first fill it, then append whole rows, and keep
			// only the remainder in the buffer.
			if (len > capacity) {
				if (capacity > 0) {
					System.arraycopy(value, offset, buffer, pos, capacity);
					offset += capacity;
					len -= capacity;
					// If the chunk ends inside the skipped part, the rest of the skip carries into
					// the next call through remainingDelta.
					if (len >= delta) {
						offset += delta;
						len -= delta;
					} else {
						remainingDelta = delta - len;
						len = 0;
					}
				}
				outputTable.appendRow(buffer);
				pos = 0;
				// Strict > leaves a chunk that exactly fills a row in the buffer and does not
				// append it, so it is appended on the next write or on flush.
				while (len > rowLength) {
					System.arraycopy(value, offset, buffer, 0, rowLength);
					offset += rowLength;
					len -= rowLength;
					outputTable.appendRow(buffer);

					if (len >= delta) {
						offset += delta;
						len -= delta;
					} else {
						remainingDelta = delta - len;
						len = 0;
					}
				}
				if (len > 0) {
					System.arraycopy(value, offset, buffer,0, len);
					pos = len;
					if (pos == rowLength) {
						remainingDelta = delta;
					}
				}
			} else {
				System.arraycopy(value, offset, buffer, pos, len);
				pos += len;
				// A full row is not appended here, only on the next write or on flush; its
				// trailing delta bytes are still skipped.
				if (pos == rowLength) {
					remainingDelta = delta;
				}
			}
		}
		
	}
	
	/**
	 * LZTableOutputStream represents a TableOutputStream with reserved header
	 * for compression or decompression.
	 */
	private static class LZTableOutputStream extends TableOutputStream {

		/**
		 * Constructor for {@link LZTableOutputStream}.
		 * Clears the table and reserves the beginning of the first row for the LZHeader.
		 */
		private LZTableOutputStream(IRfcTable outputTable) {
			// The row width is used in full (no delta), and any rows already in the table are
			// cleared.
			super(outputTable, outputTable.getRowLength(), outputTable.getRowLength());
			outputTable.clear();
			// Reserves the first 8 bytes with a placeholder header of size 0; flush(mode) writes
			// the real header over it.
			write(new LZHeader(0).getBytes(), 0, CS_HEAD_SIZE);
		}
		
		/**
		 * Writes the header with the final size and the given mode into the
		 * first row and flushes the remaining bytes to the table.
		 */
		private void flush(int mode) {
			// The total size counts every appended row plus the bytes still buffered, header
			// included. Example: 3 rows of 100 plus 40 buffered gives 340.
			LZHeader header = new LZHeader(outputTable.getNumRows() * rowLength + pos, (byte) mode);
			// If the size still fits in one row, row 0 has not been appended yet and is still in
			// the buffer; otherwise row 0 in the table is patched.
			if (header.size <= rowLength) {
				System.arraycopy(header.getBytes(), 0, buffer, 0, CS_HEAD_SIZE);
			} else {
				byte[] row1 = outputTable.getBytes(0);
				System.arraycopy(header.getBytes(), 0, row1, 0, CS_HEAD_SIZE);
				outputTable.setBytes(0, row1);
			}
			super.flush();
		}
		

	}
	
	/**
	 * TableInputStream represents an input stream from 
	 * an input row based (ABAP) table implementation to output
	 * byte buffers e.g. for compression.
	 */
	private static class TableInputStream {
		
		/**
		 * IRfcTable to read from.
		 */
		private IRfcTable inputTable;

		/**
		 * Row buffer.
		 */
		private byte[] buffer;

		/**
		 * Position within row buffer.
		 */
		private int pos;
		
		/**
		 * Row width of the input table;
		 */
		private int rowLength;
		
		/**
		 * Number of rows set in the table at construction time.
		 */
		private int numRows;

		/**
		 * Next row to be read from the table.
		 */
		private int nextRow;
		
		/**
		 * Constructor.
		 */
		private TableInputStream(IRfcTable inputTable)
		{
			this.inputTable = inputTable;
			rowLength = inputTable.getRowLength();
			numRows = inputTable.getNumRows();
			// Starting with pos at rowLength marks the buffer as empty, so the first read loads
			// row 0.
			pos = rowLength;
			nextRow = 0;
		}
		
		/**
		 * Reads the next len bytes into specified byte-array.
		 * @param ret The return byte array.
		 */
		protected int read(byte[] ret, int offset, int len)
		{
			// Returns -1 for a null target or when no row is left and len > capacity. Returns a
			// shorter count when the table runs out in the middle of a read.
			int ret_len = -1;
			int initialOffset = offset;
			if (ret != null) {
				final int capacity = rowLength - pos;
				if (len > capacity) {
					if (capacity > 0) {
						System.arraycopy(buffer, pos, ret, offset, capacity);
						offset += capacity;
						len -= capacity;
						pos = rowLength;
					}
		
					if (nextRow < numRows) {
						buffer = inputTable.getBytes(nextRow);
						++nextRow;
						while (len > rowLength) {
							System.arraycopy(buffer, 0, ret, offset, rowLength);
							offset += rowLength;
							len -= rowLength;
		
							if (nextRow < numRows) {
								buffer = inputTable.getBytes(nextRow);
								++nextRow;
							} else {
								ret_len = offset - initialOffset;
								break;
							}
						}
		
						if (ret_len < 0 && len > 0) {
							System.arraycopy(buffer, 0, ret, offset, len);
							ret_len = offset + len - initialOffset;
							pos = len;
						}
					} else {
						// No rows are left: only the leftover bytes copied above are counted,
						// which may be 0.
						ret_len = capacity;
					}
				} else {
					System.arraycopy(buffer, pos, ret, offset, len);
					ret_len = len;
					pos += len;
				}
		
			}
			return ret_len;
		}

	}
	
	/**
	 * LZTableInputStream represents a TableInputStream with reserved header
	 * used for compression or decompression.
	 */
	private static class LZTableInputStream extends TableInputStream {
		
		/**
		 * Local instance of a read header.
		 */
		private LZHeader header;
		
		
		/**
		 * Constructor for {@link LZTableInputStream}.
		 * Header is read immediately at construction.
		 * 
		 * @param inputTable The ABAP table 
		 * @throws StreamException if the header cannot be read or is incorrect
		 * @see #getLZHeader()
		 */
		private LZTableInputStream(IRfcTable inputTable) throws StreamException
		{
			super(inputTable);
			byte ret[] = new byte[CS_HEAD_SIZE];
			int count = read(ret, 0, CS_HEAD_SIZE);
	
			// A table shorter than 8 bytes, or one whose header bytes 0 and 3 do not match, is
			// rejected here before any data is read.
			if (count == -1 || count < CS_HEAD_SIZE) {
				throw new StreamException("Could not read LZHeader from LZTable");
			}
			header = new LZHeader(ret);
			if(!header.verify()) {
				throw new StreamException("LZHeader from LZTable is incorrect");
			}
		}
	
		/**
		 * Returns the content of the LZHeader.
		 */
		private LZHeader getLZHeader()
		{
			return header;
		}
		
	}
	
	private static class LZHeader {

		/**
		 * Constructor for setting the header in the first ABAP
		 * table cell.
		 */
		private LZHeader(int size, byte mode) {
			// Header layout: magic, mode, 0, magic, then the 4-byte size from intAsByteArray.
			magic[0] = ITS_MAGIC_0;
			magic[1] = mode;
			magic[2] = 0;
			magic[3] = (byte) ITS_MAGIC_3;
			this.size = size;
		}

		/**
		 * Constructor for setting the header in the first ABAP
		 * table cell with default mode.
		 */
		private LZHeader(int size) {
			this(size, (byte) ITS_MAGIC_1_NOCONV);
		}
		/**
		 * Constructor for reading the byte array and parsing it.
		 */
		private LZHeader(byte[] from) {
			setBytes(from);
		}
		
		/**
		 * Returns true if header is in correct format
		 */
		private boolean verify() {
			// Only bytes 0 and 3 are checked; the mode byte is checked by decompress.
			return (magic[0] == ITS_MAGIC_0 && magic[3] == (byte)ITS_MAGIC_3);
		}
		
		/**
		 * Content of the LZHeader.
		 */
		private byte[] magic = new byte[4];

		private int size;
		
		/**
		 * Returns the content of the LZHeader as bytes.
		 */
		private byte[] getBytes()
		{
			byte[] res = new byte[CS_HEAD_SIZE];
			byte[] buf = RfcUtilities.intAsByteArray(size);
			res[0] = magic[0];
			res[1] = magic[1];
			res[2] = magic[2];
			res[3] = magic[3];
			res[4] = buf[0];
			res[5] = buf[1];
			res[6] = buf[2];
			res[7] = buf[3];
			
			return res;
		}

		/**
		 * Assigns the content of the byte-array to header.
		 * @param buffer The byte buffer with the header - 8 bytes.
		 */
		private final void setBytes(byte[] buffer)
		{
			magic[0] = buffer[0];
			magic[1] = buffer[1];
			magic[2] = buffer[2];
			magic[3] = buffer[3];
			// The buffer must hold at least 8 bytes.
			size = RfcUtilities.byteArrayToInt(buffer, 4);
		}

	}

	/**
	 * Compress the passed table
	 * 
	 * @param lzTable Result table
	 * @param inputTable Input table
	 * @return Error code (0 = OK)
	 */
	public static int compress(IRfcTable lzTable, IRfcTable inputTable) {
		final byte[] outbuffer = new byte[COMPRESS_SIZE_OUT + 32];
		final byte[] buffer = new byte[COMPRESS_SIZE_IN + 32];
		final TableInputStream tableInputStream = new TableInputStream(inputTable);
		final LZTableOutputStream lzOutputStream = new LZTableOutputStream(lzTable);
		int csHandle = 0;
		// The uncompressed length counts full rows, including any trailing blanks in each row.
		final int orglen = inputTable.getNumRows() * inputTable.getRowLength();
		int bytes_read = 0;
		int bytes_compressed = 0;
		int lenout = COMPRESS_SIZE_OUT;
		int sumout = 0;
		int csrc = 0;
		int pout = 0;
		int p = 0;
		int len = 0;

		csHandle = Compress.CsRGetHandle();
		if (csHandle < 0) {
			return csHandle;
		}

		// Initialization fills the first CS_HEAD_SIZE bytes of outbuffer; these are written after
		// the LZ header as a second header.
		csrc = Compress.CsRInitCompress(csHandle, outbuffer, orglen, CS_LZH);
		if (csrc != 0) {
			Compress.CsRCloseHandle(csHandle);
			return ITS_ERROR;
		}

		// write compression header
		lzOutputStream.write(outbuffer, 0, CS_HEAD_SIZE);

		csrc = 0;
		for (int option = 0; /* compress */; option = 0) {

			// CS_END_OUTBUFFER means the output buffer is full while input is left: move past the
			// consumed input, write out the output, and call again on the same chunk.
			if (csrc == CS_END_OUTBUFFER) {

				len -= bytes_read;

				p += bytes_read;

				// write out the filled output buffer
				if (sumout != 0) {
					lzOutputStream.write(outbuffer, 0, sumout);
				}

				sumout = 0;
				lenout = COMPRESS_SIZE_OUT;
				pout = 0;
			} else {
				// fetch next chunk
				len = tableInputStream.read(buffer, 0, COMPRESS_SIZE_IN);
				p = 0;
				pout += bytes_compressed;
				lenout -= bytes_compressed;
			}

			// call csr_compress
			int[] comp_res = new int[3];
			Compress.CsRCompress(csHandle, orglen, buffer, p,
					Math.max(len, 0), outbuffer, pout, lenout, option, comp_res);
			bytes_read = comp_res[0];
			bytes_compressed = comp_res[1];
			csrc = comp_res[2];

			if (csrc < 0) {
				Compress.CsRCloseHandle(csHandle);
				// A library error is returned as 1000 plus its magnitude, for example -5 gives
				// 1005.
				return 1000 + -csrc;
			}

			sumout += bytes_compressed;

			if (csrc == CS_END_OF_STREAM) {
				break;
			}
		}

		if (sumout > 0) {
			lzOutputStream.write(outbuffer, 0, sumout);
		}
		// Writes the real LZ header with mode CS_LZH and the final size, then appends the last
		// partial row.
		lzOutputStream.flush(CS_LZH);

		// clean up
		Compress.CsRCloseHandle(csHandle);

		return ITS_OK;
	}

	/**
	 * Decompress the passed table
	 * @param outputTable Result table
	 * @param lzTable Input table
	 * @param remote_leng Maximum result length
	 * @param used_leng Used result length
	 * @return Error code (0 = OK)
	 */
	public static int decompress(IRfcTable outputTable, IRfcTable lzTable,
			int remote_leng, int used_leng) {
		int csrc = 0;
		int total = 0;
		int readBytes = 0;
		int option = 0;
		int p = 0;
		int bytes_read = 0;
		int len = 0;

		int[] rc_read = new int[3];

		final byte[] bufferd = new byte[DECOMPRESS_SIZE_IN + 32];		
		final byte[] outbufferd = new byte[DECOMPRESS_SIZE_OUT + 32];

		LZTableInputStream lzInputStream = null;
		try {
			lzInputStream = new LZTableInputStream(lzTable);
		} catch (StreamException se) {
			return ITS_ERROR;
		}

		final TableOutputStream tableOutputStream = new TableOutputStream(outputTable, remote_leng, used_leng);
		LZHeader header = lzInputStream.getLZHeader();

		// The stored size includes the 8-byte LZ header, so that header is taken off to get the
		// payload length.
		total = header.size - CS_HEAD_SIZE;

		// header: byte 0: MAGIC_0
		// header: byte 1: MAGIC_1 - 0x00 no conversion (copy only)
		//                         - 0x01/0x02 compressed
		// header: byte 2: MAGIC_2 - unused
		// header: byte 3: MAGIC_3
		// following: int[4..7] total length of the stream including this header

		switch (header.magic[1]) {

		case ITS_MAGIC_1_NOCONV:
			// Handling of not compressed content
			int to_read = 0;
			while (total > 0) {
				to_read = Math.min(total, DECOMPRESS_SIZE_OUT);
				// A read of 0 or -1 before the payload is used up means the table is shorter than
				// its header says.
				readBytes = lzInputStream.read(outbufferd, 0, to_read);
				if (readBytes <= 0) {
					return ITS_ERROR;
				}
				tableOutputStream.write(outbufferd, 0, readBytes);
				total -= readBytes;
			}
			break;
		case ITS_MAGIC_1_LZ:
			// no break;
		case ITS_MAGIC_1_LZH:
			// Handling of compressed content
			bytes_read = 0;
			p = 0;
			len = 0;

			// read header
			lzInputStream.read(bufferd, 0, CS_HEAD_SIZE);

			int csHandle = Compress.CsRGetHandle();
			if (csHandle < 0) {
				return csHandle;
			}

			csrc = Compress.CsRInitDecompress(csHandle, bufferd);
			if (csrc != 0) {
				Compress.CsRCloseHandle(csHandle);
				return ITS_ERROR;
			}

			// decompress data
			option = 0;

			for (csrc = 0;; option = 0) {
				// Output buffer full: decompress again from the same input, past the bytes already
				// consumed.
				if (csrc == CS_END_OUTBUFFER) {
					// skip compressed data
					p += bytes_read;
					// decrement remaining data length
					len -= bytes_read;
				} else {
					// get compressed data
					readBytes = lzInputStream
							.read(bufferd, 0, DECOMPRESS_SIZE_IN);
					len = readBytes;
					p = 0;
				}

				// -----------------------------------------------------------------------/
				// call csr_decompress */
				// -----------------------------------------------------------------------/
				Compress.CsRDecompress(csHandle, bufferd, p, len, outbufferd,
						DECOMPRESS_SIZE_OUT, option, rc_read);
				bytes_read = rc_read[0];
				int bytes_dec = rc_read[1];
				csrc = rc_read[2];
				// bytes_read  : number of bytes read
				// bytes_dec   : number of bytes decompressed
				// -----------------------------------------------------------------------/
				// check return code
				// -----------------------------------------------------------------------/
				if (csrc < 0) {
					Compress.CsRCloseHandle(csHandle);
					return 1000 + -csrc;
				}

				// -----------------------------------------------------------------------/
				// write out (if anything)
				// -----------------------------------------------------------------------/
				if (bytes_dec > 0) {
					tableOutputStream.write(outbufferd, 0, bytes_dec);
				}

				// -----------------------------------------------------------------------/
				// check end
				// -----------------------------------------------------------------------/
				if (csrc == CS_END_OF_STREAM) {
					break;
				}
			}

			// Appends the last partial row, zero-padded to the row width.
			tableOutputStream.flush();

			// final clean up
			Compress.CsRCloseHandle(csHandle);
			// all is OK
			return ITS_OK;

		default:
			return ITS_ERROR;
		}

		return ITS_OK;
	}

}
