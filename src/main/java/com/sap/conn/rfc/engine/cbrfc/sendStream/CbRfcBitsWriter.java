/*
 * Packs values of a given bit width, most significant bit first, into an 8-bit accumulator or a
 * separate 64-bit accumulator. Each filled accumulator goes to the compressor as one byte or eight
 * bytes. After the last value the caller must call the matching flush method, or the trailing
 * partial bits are never written.
 */
package com.sap.conn.rfc.engine.cbrfc.sendStream;

import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcBitsWriter
{
	private final CbRfcDataCompressionBase compressor;
	
	// LongLong -> flushBits:
	private short rawBits;
	private long llBits;
	private byte llBitsAvail, rawBitsAvail;
	
	public CbRfcBitsWriter(CbRfcDataCompressionBase compressor)
	{
		this.compressor = compressor;
		
		this.rawBits = 0x00;
		this.llBits = 0L;
		this.rawBitsAvail = 8;
		this.llBitsAvail = 64;
	}

	public void writeRawBits(short data, short bitCount) throws RfcIoException
	{
		if (bitCount > 8) throw new CbRfcException("Written value for bitCount is invalid. More than 8 bits in Byte.");
		
		if (bitCount >= rawBitsAvail) {	
			bitCount -= rawBitsAvail;
			
			rawBits |= (data >>> bitCount);
			rawBitsAvail = 0;
			
			flushRawBits();
		}
		if (bitCount > 0) {
			rawBitsAvail -= bitCount;
			rawBits |= (data << rawBitsAvail);
		}			
	}
	
	public void writeLongBits(long data, short bitCount) throws RfcIoException
	{
		if (bitCount > 64) throw new CbRfcException("Written value for bitCount is invalid. More than 64 bits in Long.");
		
		// A value that does not fit is split: with 5 bits free and bitCount 17, its top 5 bits
		// finish the current long, which is flushed, and its low 12 bits start the next one at the
		// top. data must hold no bits above bitCount, because those would be ORed in too.
		if (bitCount >= llBitsAvail) {	
			bitCount -= llBitsAvail;
			
			llBits |= (data >>> bitCount);
			llBitsAvail = 0;
			
			flushLLBits();
		}
		if (bitCount > 0) {
			llBitsAvail -= bitCount;
			llBits |= (data << llBitsAvail);
		}
	}
	
	public void flushRawBits() throws RfcIoException
	{
		if (rawBitsAvail < 8)
			compressor.compressAndWrite( (byte) rawBits );
		
		rawBits = 0x0;
		rawBitsAvail = 8;
	}
	
	public void flushLLBits() throws RfcIoException
	{
		// When no bits are pending nothing is written, so flushing right after an exact fill adds
		// no extra bytes.
		if (llBitsAvail < 64)
			compressor.compressAndWrite(RfcUtilities.longAsByteArray(llBits));
		
		llBits = 0L;
		llBitsAvail = 64;
	}
}
