/*
 * Typed reader for an incoming CbRfc parameter stream. initialize checks the length, reads and
 * checks the 14-byte header straight from the connection and stores its compression mode, and only
 * then creates and starts the matching decompressor, through which every later read and skip goes.
 * On top of raw bytes it decodes shorts, ints and longs in the connection's byte order and two
 * length-prefixed formats, packed and binary. finish must be called at the end.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcDecompressionReader {

	/**
	 * Null until initialize runs, so no read, skip or finish may come before it.
	 */
	private CbRfcDataDecompressionBase decompressor;
	
	private final RfcIoOpenCntl act_cntl;
	
	public CbRfcDecompressionReader(RfcIoOpenCntl act_cntl) {
		this.act_cntl = act_cntl;
	}
	
	public void initialize(int rfcid, int rfcleng) throws RfcGetException {		
		// Accepts rfcleng only from 14 to 27994; anything else fails before any byte is read.
		if (rfcleng > 27994 || rfcleng < 14)
			throw new CbRfcException("Wrong header field: rfcLength");
		
		// The header must be read first, because it sets act_cntl.serializationFormatRead, which
		// the factory uses to pick the decompressor.
		readHeader();		
		decompressor = CbRfcDecompressionFactory.createDecompressor(act_cntl, rfcid, rfcleng);
		decompressor.initialize();				
	}
	
	private void readHeader() throws RfcGetException {		
		//The decompressor is not created yet, so the header is read directly via act_cntl.
		byte[] header = new byte[14];
		try {
			act_cntl.ab_rfcread(header, 14, 0);						
		} catch(RfcIoException ioEx) {
			if(act_cntl.trace)Trc.criticalTrace("initial read of parameter failed" + JCoRuntime.CRLF,ioEx);
			throw new RfcGetException("initial read of parameter failed",ioEx);
		}
		
		/*
		 * BUFFER DATA:
		 * 
		 *  0		CBRFC_SEGMENT_BEGIN or CBRFC_LAST_SEGMENT_BEGIN
		 *  1		CBRFC_HEADER
		 *  2		protocol version
		 *  3		maximum supported protocol version
		 * 10 - 11	serialization format (compression)
		 */

		if (header[0] != '^' && header[0] != '$') {
			throw new CbRfcException("Wrong header field: CBRFC_SEGMENT_BEGIN or CBRFC_LAST_SEGMENT_BEGIN");
		}
		if (header[1] != 'H') {
			throw new CbRfcException("Wrong header field: CBRFC_HEADER");
		}
		// A version of 0 is let through; any other value below 2 is rejected.
		if (header[2] < 2 && header[2] != 0) {				
			throw new CbRfcException("Wrong header field: received protocol_version " +
									header[2]+" is less than own minimum supported version " +
									2);
		}
		if (header[3] < 3) {				
			throw new CbRfcException("Wrong header field: received maximum supported protocol_version " +
									header[3]+" is less than used own version " +
									3);
		}
		// Bytes 10 and 11 hold the compression bits, decoded in the connection's byte order.
		act_cntl.serializationFormatRead = RfcUtilities.byteArrayToShort(header, 10, !act_cntl.isLittleEndian);
	}
	
	public short readShort() throws RfcGetException {
		byte[] tmpBuffer = new byte[2];
		readBytes(tmpBuffer, 0, tmpBuffer.length);	        
		return RfcUtilities.byteArrayToShort(tmpBuffer, 0, !act_cntl.isLittleEndian);
    }
	
	public int readUnsignedShort() throws RfcGetException {
		// Masking removes sign extension, so a short read as -1 yields 65535.
		return readShort() & 0xFFFF;
	}
	
	public int readInt() throws RfcGetException {
		byte[] tmpBuffer = new byte[4];
		readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToInt(tmpBuffer, 0, !act_cntl.isLittleEndian);
	}
	
	public long readUnsignedInt() throws RfcGetException {
		return readInt() & 0xFFFFFFFFL;
	}
	
	public long readLong() throws RfcGetException {
		byte[] tmpBuffer = new byte[8];
		readBytes(tmpBuffer, 0, tmpBuffer.length);
		return RfcUtilities.byteArrayToLong(tmpBuffer, !act_cntl.isLittleEndian);
	}
	
	public byte readByte() throws RfcGetException {
		return decompressor.readByte();
	}
	
	public short readUnsignedByte() throws RfcGetException {
		return (short)(readByte() & 0xFF);
	}
	
	public void readBytes(byte[] data, int offset, int length) throws RfcGetException {
		decompressor.readBytes(data, offset, length);
	}
	
	public void skipByte() throws RfcGetException {
		decompressor.skipByte();
	}
	
	public void skipBytes(final int length) throws RfcGetException {
		decompressor.skipBytes(length);
	}
	
	/**
	 * Reads a packed value right-aligned into an array of lengthFromMetaData bytes, leaving
	 * leading bytes zero. The lead byte gives the count: 16 means 16 bytes follow; a nonzero high
	 * nibble n means n bytes in all, the low nibble being the first of them; otherwise the lead
	 * byte is the count itself. Example with length 8 and lead byte 0x35: n is 3, data[5] becomes
	 * 5 and 2 more bytes are read into data[6] and data[7].
	 */
	public byte[] readPacked(final int lengthFromMetaData) throws RfcGetException {	
	  byte[] data = new byte[lengthFromMetaData];	  
	  short firstByte = readUnsignedByte();
	  
	  short numBytes;
	  int offset;
	  if (firstByte == 16) {
		  numBytes = 16;
		  offset = lengthFromMetaData - numBytes;
	  }
	  else if ((firstByte & 0xF0) != 0) {
		  numBytes = (short) ((firstByte & 0xF0) >> 4);
		  offset = lengthFromMetaData - numBytes;
		  data[offset] = (byte)(firstByte & 0xF);
		  ++offset;
		  --numBytes;
	  }
	  else {
		  numBytes = firstByte;
		  offset = lengthFromMetaData - numBytes;
	  }
	  if (numBytes > lengthFromMetaData) {
		  throw new CbRfcException("CbRfcReceiveStream: Buffer to small while reading packed data.");
	  }
	  readBytes(data, offset, numBytes);
	  return data;
	}
	
	public void skipPacked() throws RfcGetException {	
		short numBytes = readUnsignedByte();	  	  
		// Must match readPacked's count rules; a lead byte of 16 is taken as a plain count, so 16
		// bytes are skipped.
		if (numBytes != 16 && (numBytes  & 0xF0) != 0) {
			numBytes = (short) (((numBytes & 0xF0) >> 4) - 1);
		}
		skipBytes(numBytes);
	}
        
	/**
	 * Reads an unsigned 2-byte count and then that many bytes into the start of the array; bytes
	 * past the count stay zero, and a count above lengthFromMetaData fails.
	 */
	public byte[] readBinaryCompressed(final int lengthFromMetaData) throws RfcGetException {

		byte[] data = new byte[lengthFromMetaData];	

		final int numBytes = readUnsignedShort();
		if (numBytes > lengthFromMetaData) {
			throw new CbRfcException("CbRfcReceiveStream: Wrong buffer size for reading binary data: "+numBytes);
		}
		readBytes(data, 0, numBytes);
		return data;
	}
        
	/**
	 * Unlike readBinaryCompressed, the count is not checked against any metadata length.
	 */
	public void skipBinaryCompressed() throws RfcGetException {
		final int numBytes = readUnsignedShort();
		skipBytes(numBytes);
	}

	/**
	 * For LZ4 this frees the native decompressor and for ZLIB it ends the Inflater.
	 */
	public void finish() {
		decompressor.finish();
	}

}
