/*
 * Reads bit-packed values from a decompression reader, most significant bit first, in two
 * independent widths: up to 8 bits drawn from unsigned bytes and up to 64 bits drawn from longs.
 * Each width keeps its own buffered word and count of unread low bits, so consecutive reads
 * continue inside the same byte or long and only fetch a new one when the buffer runs out. The
 * skip methods work in whole bytes or whole 8-byte blocks on the reader itself.
 */
package com.sap.conn.rfc.engine.cbrfc.receiveStream;

import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Class to read the remaining data within a byte or long.
 */
public final class CbRfcBitsReader {

	/**
	 * Decompression reader handle.
	 */
	private final CbRfcDecompressionReader decompressorReader;

	/**
	 * Raw read bits.
	 */
	private short rawBits;

	/**
	 * Long read bits.
	 */
	private long llBits;

	/**
	 * Remaining raw bits count.
	 */
	private int rawBitsAvail;

	/**
	 * Remaining long bits count.
	 */
	private int llBitsAvail;

	/**
	 * RAW_MASKS[n] keeps the n low bits; after any non-zero read the remaining count is between 0
	 * and 7, so the table covers every index used.
	 */
	private static final byte[] RAW_MASKS = { 0, 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f };

	/**
	 * LL_MASKS[n] keeps the n low bits of a long; entry 63 is Long.MAX_VALUE, i.e. 63 one bits,
	 * and after a read the remaining count is 0 to 63.
	 */
	private static final long[] LL_MASKS = { 0, 0x1L, 0x3L, 0x7L, 0xfL, 0x1fL, 0x3fL, 0x7fL, 0xffL, 0x1ffL, 0x3ffL, 0x7ffL, 0xfffL, 0x1fffL,
			0x3fffL, 0x7fffL, 0xffffL, 0x1ffffL, 0x3ffffL, 0x7ffffL, 0xfffffL, 0x1fffffL, 0x3fffffL, 0x7fffffL, 0xffffffL, 0x1ffffffL, 0x3ffffffL,
			0x7ffffffL, 0xfffffffL, 0x1fffffffL, 0x3fffffffL, 0x7fffffffL, 0xffffffffL, 0x1ffffffffL, 0x3ffffffffL, 0x7ffffffffL, 0xfffffffffL,
			0x1fffffffffL, 0x3fffffffffL, 0x7fffffffffL, 0xffffffffffL, 0x1ffffffffffL, 0x3ffffffffffL, 0x7ffffffffffL, 0xfffffffffffL,
			0x1fffffffffffL, 0x3fffffffffffL, 0x7fffffffffffL, 0xffffffffffffL, 0x1ffffffffffffL, 0x3ffffffffffffL, 0x7ffffffffffffL,
			0xfffffffffffffL, 0x1fffffffffffffL, 0x3fffffffffffffL, 0x7fffffffffffffL, 0xffffffffffffffL, 0x1ffffffffffffffL, 0x3ffffffffffffffL,
			0x7ffffffffffffffL, 0xfffffffffffffffL, 0x1fffffffffffffffL, 0x3fffffffffffffffL, Long.MAX_VALUE };

	/**
	 * Constructor for initializing.
	 * 
	 * @param act_stream - decompression reader instance
	 */
	public CbRfcBitsReader(CbRfcDecompressionReader act_stream) {
		this.decompressorReader = act_stream;
		this.rawBits = 0;
		this.llBits = 0;
		this.rawBitsAvail = 0;
		this.llBitsAvail = 0;
	}

	/**
	 * Read remaining raw bits (at most 8).
	 * 
	 * @param keepLowerBits count of bits to read
	 * 
	 * @return remaining bits value
	 * 
	 * @throws RfcGetException if the bit count is invalid or reading from the stream fails
	 */
	public short readRawBits(final short keepLowerBits) throws RfcGetException {

		// A zero-bit request returns at once and reads nothing from the stream.
		if (keepLowerBits == 0) {
			return 0;
		}
		if (keepLowerBits > 8) {
			throw new CbRfcException("Received value for bitCount is invalid. More than 8 bits in Byte.");
		}
		/* read the next byte, if there is no more available */
		if (rawBitsAvail == 0) {
			// The value is unsigned, 0 to 255, so shifting it right never brings in sign bits.
			rawBits = decompressorReader.readUnsignedByte();
			rawBitsAvail = 8;
		}

		short rawVal = 0;

		// The request straddles two bytes. Example: 3 bits 101 remain and 5 are wanted, giving 101
		// shifted left by 2 = 10100; the next byte 11001010 leaves 6 bits, its top two bits 11 are
		// ORed in for 10111, and 001010 is kept.
		if (rawBitsAvail < keepLowerBits) {
			rawVal = (short) (rawBits << keepLowerBits - rawBitsAvail);
			rawBits = decompressorReader.readUnsignedByte();
			rawBitsAvail = 8 - (keepLowerBits - rawBitsAvail);
			rawVal = (short) (rawVal | (rawBits >>> rawBitsAvail));
		} else {
			// Example: with 8 bits available and 3 wanted, the byte is shifted right by 5 and 5
			// bits stay buffered.
			rawVal = (short) (rawBits >>> rawBitsAvail - keepLowerBits);
			rawBitsAvail -= keepLowerBits;
		}

		// Clearing the consumed high bits matters because the straddle branch shifts the whole
		// buffered value left; stale bits would otherwise end up in the result.
		rawBits &= RAW_MASKS[rawBitsAvail];
		return rawVal;
	}

	/**
	 * Skip a given count of raw bits contained by a given number of values.
	 * 
	 * @param bitCount bits in a line
	 * @param lineCount count of bit lines
	 * 
	 * @throws RfcGetException if reading from the stream fails
	 */
	public void skipRawBits(final short bitCount, final int lineCount) throws RfcGetException {
		// A zero bit width skips nothing, whatever the line count.
		if (bitCount == 0) {
			return;
		}
		/* calculate how many remaining bytes to skip */
		int bytesToSkip = bitCount * lineCount / 8;

		// Rounds up to whole bytes: 3 bits times 5 lines is 15 bits, so 1 byte plus a remainder of
		// 7 gives 2 bytes.
		if (((bitCount * lineCount) % 8) > 0) {
			bytesToSkip++;
		}

		decompressorReader.skipBytes(bytesToSkip);
	}

	/**
	 * Read remaining long bits (at most 64).
	 * 
	 * @param keepLowerBits count of bits to read
	 * 
	 * @return result value
	 * 
	 * @throws RfcGetException if the bit count is invalid or reading from the stream fails
	 */
	public long readLongLongBits(final short keepLowerBits) throws RfcGetException {
		if (keepLowerBits == 0) {
			return 0;
		}
		// With a count of 64 and a fresh long, the shift below is 0 and the whole long is
		// returned.
		if (keepLowerBits > 64) {
			throw new CbRfcException("Received value for bitCount is invalid. More than 64 bits in Long.");
		}
		/* read the next long, if there is no more available */
		if (llBitsAvail == 0) {
			llBits = decompressorReader.readLong();
			llBitsAvail = 64;
		}

		long ll = 0;

		if (llBitsAvail < keepLowerBits) {
			// Shift counts stay between 1 and 63 here, because the available count is at least 1
			// and the request at most 64.
			ll = (llBits << keepLowerBits - llBitsAvail);
			llBits = decompressorReader.readLong();
			llBitsAvail = 64 - (keepLowerBits - llBitsAvail);
			// The unsigned shift keeps the sign bit of the new long from spreading into the high
			// bits of the result.
			ll = ll | (llBits >>> llBitsAvail);
		} else {
			ll = llBits >>> llBitsAvail - keepLowerBits;
			llBitsAvail -= keepLowerBits;
		}

		llBits &= LL_MASKS[llBitsAvail];

		return ll;
	}

	/**
	 * Skip a given count of long bits contained by a given number of values.
	 * 
	 * @param bitCount bits in a line
	 * @param lineCount count of bit lines
	 * 
	 * @throws RfcGetException if reading from the stream fails
	 */
	public void skipLongLongBits(final short bitCount, final int lineCount) throws RfcGetException {
		if (bitCount == 0) {
			return;
		}
		/* calculate how many remaining 8-byte blocks to skip */
		int eightBytesToSkip = bitCount * lineCount / 64;

		// Rounds up to whole longs: 12 bits times 10 lines is 120 bits, so 1 block plus a
		// remainder of 56 gives 2 blocks, which is 16 bytes skipped.
		if (((bitCount * lineCount) % 64) > 0) {
			eightBytesToSkip++;
		}

		decompressorReader.skipBytes(eightBytesToSkip * 8);
	}

}
