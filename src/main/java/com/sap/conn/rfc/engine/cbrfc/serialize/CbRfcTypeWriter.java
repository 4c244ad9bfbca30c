/*
 * Encodes single field values from a record into bytes and passes them to the compressor, with one
 * method per data type. Numbers, BCD, decimal floats and binary fields are converted into buffers
 * of the given length. NUMC text is packed two characters per byte. Character and string values
 * are encoded as UTF-8 or by the converter, depending on a flag fixed at construction. Where a
 * method writes a length prefix, the prefix always goes out before the payload, and the mode byte
 * decides whether a prefix is written at all.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.nio.charset.StandardCharsets;

final class CbRfcTypeWriter {

	private final boolean trace;
	private final boolean shouldSendInUTF8;
	private final Converter converter;
	private final CbRfcDataCompressionBase compressor;

	CbRfcTypeWriter(RfcIoOpenCntl openControl, Converter converter, com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase compressor) {
		this.trace = openControl.trace;
		// True only when pcs is above 1 and lang is either null or starts with none of "1", "3",
		// "J" or "M". For example, pcs 2 with lang "E" gives true, and pcs 1 gives false whatever
		// lang is.
		this.shouldSendInUTF8 = (openControl.pcs > 1) && (openControl.lang == null || (!openControl.lang.startsWith("1") && !openControl.lang.startsWith("3") //$NON-NLS-1$ //$NON-NLS-2$
				&& !openControl.lang.startsWith("J") && !openControl.lang.startsWith("M"))); //$NON-NLS-1$ //$NON-NLS-2$
		this.converter = converter;
		this.compressor = compressor;
	}
	
	/**
	 * Sends exactly length converted bytes with no length prefix, so the reader must already know
	 * the field length.
	 */
	void writeNumber(AbstractRecord record, int index, int length) throws RfcIoException {
			byte[] result = new byte[length];
			converter.decodeNumber(record, result, index, 0, length);
			if (trace) {
				Trc.ab_rfctrc("\twriteNumber [" + Codecs.Hex.encode(result) + ']' + JCoRuntime.CRLF);
			}
			compressor.compressAndWrite(result, 0, length);
	}
	
	/**
	 * 
	 * @param record
	 * @param index
	 * @param length internal length that need for binary representation of BCD field
	 * @throws RfcIoException
	 */
	void writeBCD(AbstractRecord record, int index, int length) throws RfcIoException {
			// Like writeNumber, this sends length bytes with no prefix, but it fills them with
			// decodeBinary.
			byte[] result = new byte[length];
			converter.decodeBinary(record, result, index, 0, length);
			if (trace) {
				Trc.ab_rfctrc("\twriteBCD [" + Codecs.Hex.encode(result) + ']' + JCoRuntime.CRLF);
			}
			compressor.compressAndWrite(result, 0, length);
	}

	void writeDecFloat(AbstractRecord record, int index, int length) throws RfcIoException {
			byte[] result = new byte[length];
			converter.decodeDecNumber(record, result, index, 0, length);
			if (trace) {
				Trc.ab_rfctrc("\twriteDecFloat [" + Codecs.Hex.encode(result) + ']' + JCoRuntime.CRLF);
			}
			compressor.compressAndWrite(result, 0, length);
	}

	/**
	 * In mode 76, trailing zero bytes are trimmed and a two-byte count is sent first. For example,
	 * length 4 holding 0A 0B 00 00 sends count 2 and then 0A 0B, and an all-zero field sends count
	 * 0 with no data. Any other mode sends all length bytes with no prefix.
	 */
	void writeBinaryData(AbstractRecord record, int index, int length, byte compMode) throws RfcIoException {
			byte[] result = new byte[length];
			converter.decodeBinary(record, result, index, 0, length);
			int byteLength = length;
			if (compMode == 76) {
				while(0 < byteLength && result[byteLength-1] == 0) --byteLength;
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteLength));
			}
			if (trace) {
				Trc.ab_rfctrc("\twriteBinaryData ["
						+ Codecs.Hex.encode(result) + "] byteLength " + byteLength + JCoRuntime.CRLF); //$NON-NLS-1$
			}
			compressor.compressAndWrite(result, 0, byteLength);
	}

	void writeNumcData(AbstractRecord record, int index, int length, byte compMode) throws RfcIoException {
			int digits = 0;
			byte[] tmpValArr = new byte[length];
			converter.decodeChar(record, tmpValArr, index, 0, length);
			int offset = 0;
			// Only zero bytes are skipped here, not '0' characters, and only in mode 71.
			if (compMode == 71) {
				while (offset < tmpValArr.length && tmpValArr[offset] == 0) { // skip leading zero bytes
					offset++;
				}
			}
			
			// Holds half of the remaining bytes plus one, which is enough because each stored
			// symbol fills half a byte.
			byte[] nibbles = new byte[((length - offset)/2) + 1];
			byte tmp;
			int j = 0;
			for (; offset < tmpValArr.length; offset++) {
				tmp = tmpValArr[offset];
				switch (tmp) {
				case '-': // minus
					tmp = 12;
					break;
				case '.': // dot
					tmp = 14;
					break;
				case ':': // colon
					tmp = 13;
					break;
				case ' ': // space
					tmp = 10;
					break;
				case '_': // underscore
					tmp = 11;
					break;
				case '+': // plus
					tmp = 15;
					break;
				default:
					// Any other byte is dropped and not counted as a digit.
					if (tmp < '0' || tmp > '9') {
						continue;
					}
					tmp -= '0';
					break;
				}
				digits++;
				// An odd-numbered symbol goes into the high half of the byte and an even-numbered
				// one into the low half, after which j moves on. For "12", digit 1 gives 0x10 and
				// digit 2 makes it 0x12.
				nibbles[j] |= (tmp << ((digits % 2) * 4));
				if (digits % 2 == 0) {
					j++;
				}
			}

			if (compMode == 71) {
				// The count is cast to a byte, so only its low 8 bits are sent.
				compressor.compressAndWrite((byte)digits);
			}

			if (trace) {
				Trc.ab_rfctrc("\twriteNumcData ["
						+ Codecs.Hex.encode(nibbles) + "] digits " + digits + JCoRuntime.CRLF); //$NON-NLS-1$
			}
			// Sends the count rounded up to whole bytes. Three symbols give two bytes, and the low
			// half of the last byte stays 0.
			compressor.compressAndWrite(nibbles, 0, digits / 2 + digits % 2);
	}

	void writeCharData(AbstractRecord record, int index, byte compMode) throws RfcIoException {
		// Mode 83 goes through the string encoding with its block headers, and mode 79 reads the
		// field with decodeCHARARRAY. Mode 67 and every other mode choose between decodeCHAR and
		// decodeCHAR_AS_ARRAY by the UTF-8 flag.
		switch (compMode) {
		case 67:
			if (shouldSendInUTF8) {
				writeCharData(record.decodeCHAR(index), compMode);
			} else {
				writeCharData(record.decodeCHAR_AS_ARRAY(index), compMode);
			}
			break;
		case 83:
			writeStringData(record.decodeCHAR(index));
			break;
		case 79:
			writeCharData(record.decodeCHARARRAY(index), compMode);
			break;
		default:
			if (shouldSendInUTF8) {
				writeCharData(record.decodeCHAR(index), compMode);
			} else {
				writeCharData(record.decodeCHAR_AS_ARRAY(index), compMode);
			}
			break;
		}
	}

	void writeCharData(char[] value, byte compMode) throws RfcIoException {
		byte[] byteValue = null;

		// Only mode 67 gets a two-byte prefix, and it counts bytes, not characters. With UTF-8 the
		// value is ORed with 0x8000, so "ab" sends 0x8002. Other modes send the bytes with no
		// prefix.
		if (compMode == 67) {
			if (shouldSendInUTF8) {
				byteValue = new String(value).getBytes(StandardCharsets.UTF_8);
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteValue.length | 0x8000));
			} else {
				byteValue = converter.decodeCharArray(value, value.length);
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteValue.length));
			}

		} else {
			byteValue = converter.decodeCharArray(value, value.length);
		}

		if (trace) {
			Trc.ab_rfctrc("\twriteCharData ["
					+ (new String(value)) + "] charLength " + value.length //$NON-NLS-1$
					+ " compMode " + (char) compMode + " UTF-8 " //$NON-NLS-1$//$NON-NLS-2$
					+ shouldSendInUTF8 + " bytes [" + Codecs.Hex.encode(byteValue) //$NON-NLS-1$
					+ "] byteLength " + byteValue.length + JCoRuntime.CRLF); //$NON-NLS-1$
		}
		compressor.compressAndWrite(byteValue);
	}

	void writeCharData(String value, byte compMode) throws RfcIoException {
		byte[] byteValue = null;

		// Uses the same prefix rule as the char[] overload: in mode 67 the byte count goes first,
		// with 0x8000 set for UTF-8, and in other modes no prefix is sent.
		if (compMode == 67) {
			if (shouldSendInUTF8) {
				byteValue = value.getBytes(StandardCharsets.UTF_8);
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteValue.length | 0x8000));
			} else {
				byteValue = converter.decodeString(value);
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(byteValue.length));
			}

		} else {
			byteValue = converter.decodeString(value);
		}

		if (trace) {
			Trc.ab_rfctrc("\twriteCharData \"" + value + // $NON-NLS-1$
					"\" charLength " + value.length() + " compMode " + (char) compMode + " UTF-8 " //$NON-NLS-1$//$NON-NLS-2$
					+ shouldSendInUTF8 + " bytes [" + Codecs.Hex.encode(byteValue) + "] byteLength " + byteValue.length + JCoRuntime.CRLF); //$NON-NLS-1$
		}
		compressor.compressAndWrite(byteValue);
	}

	void writeStringData(AbstractRecord record, int index) throws RfcIoException {
		writeStringData(record.decodeSTRING(index));
	}
	
	void writeStringData(String value) throws RfcIoException {

		int charLength = value.length();
		// An empty string is sent as a single two-byte 0 with no flags or character count.
		if (charLength == 0) {
			if (trace) {
				Trc.ab_rfctrc("\twriteStringData empty string" + JCoRuntime.CRLF); //$NON-NLS-1$
			}
			compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0));
			return;
		}

		byte[] byteValue;
		if (shouldSendInUTF8) {
			byteValue = value.getBytes(StandardCharsets.UTF_8);
		} else {
			byteValue = converter.decodeString(value);
		}

		if (trace) {
			Trc.ab_rfctrc("\twriteStringData \"" + value + '"');//$NON-NLS-1$
		}
		boolean isLastBlock;
		for (int currentBytePos = 0, bytesToWrite, bufferSize, maskedDataLength; currentBytePos < byteValue.length; currentBytePos += bytesToWrite) {

			// The first block holds at most 16383 bytes and every later block holds at most 32767,
			// which keeps the top header bits free for flags.
			bufferSize = currentBytePos == 0 ? ((1 << 14) - 1) : ((1 << 15) - 1);
			bytesToWrite = Math.min(bufferSize, byteValue.length - currentBytePos);
			maskedDataLength = bytesToWrite;
			// True when the rest of the bytes fit within this block's maximum size.
			isLastBlock = (currentBytePos + bufferSize >= byteValue.length);

			if (currentBytePos == 0) {
				// in first iteration we need to send unicode indicator
				if (shouldSendInUTF8) {
					// The first header carries the byte count of its block. Bit 0x8000 marks
					// UTF-8, and bit 0x4000 marks that the whole string fits in this one block.
					maskedDataLength |= 0x8000;
				}
				if (isLastBlock) {
					maskedDataLength |= 1 << 14;
				}
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(maskedDataLength));

				// The character count follows the first header for UTF-8 or when more blocks will
				// follow. A count of 65535 or more is sent as 0xFFFF and then as a four-byte int.
				if (shouldSendInUTF8 || !isLastBlock) {
					if (charLength >= 0x0ffff) {
						compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0x0ffff));
						compressor.compressAndWrite(RfcUtilities.intAsByteArray(charLength));
					} else {
						compressor.compressAndWrite(RfcUtilities.shortAsByteArray(charLength));
					}
				}

				if (trace) {
					Trc.ab_rfctrc(" charLength " + charLength + " UTF-8 " + shouldSendInUTF8 + " bytes [" + //$NON-NLS-1$ //$NON-NLS-2$
							Codecs.Hex.encode(byteValue) + "] byteLength " + byteValue.length + " currentBytePos " //$NON-NLS-1$ //$NON-NLS-2$
							+ currentBytePos + " bytesToWrite " + bytesToWrite //$NON-NLS-1$
							+ " maskedDataLength " + maskedDataLength + JCoRuntime.CRLF); //$NON-NLS-1$
				}
			} else {
				if (isLastBlock) {
					// In later headers, 0x8000 marks the last block instead of UTF-8. For example,
					// 20000 non-UTF-8 bytes give a first header of 16383 and then a second header
					// of 3617 ORed with 0x8000.
					maskedDataLength |= 0x8000;
				}
				compressor.compressAndWrite(RfcUtilities.shortAsByteArray(maskedDataLength));
				if (trace) {
					Trc.ab_rfctrc("\t\tcurrentBytePos " + currentBytePos + " bytesToWrite " + bytesToWrite //$NON-NLS-1$ //$NON-NLS-2$
							+ " maskedDataLength " + maskedDataLength + JCoRuntime.CRLF); //$NON-NLS-1$
				}
			}

			compressor.compressAndWrite(byteValue, currentBytePos, bytesToWrite);
		}
	}

	void writeXStringData(AbstractRecord record, int index) throws RfcIoException {
		writeXStringData(record.decodeXSTRING(index));
	}
	
	void writeXStringData(byte[] value) throws RfcIoException {

		// Lengths of 65535 or more are sent as a 0xFFFF short followed by the real length as a
		// four-byte int. An empty array sends only a 0 prefix and no data.
		if (value.length >= 0x0ffff) {
			compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0x0ffff));
			compressor.compressAndWrite(RfcUtilities.intAsByteArray(value.length));
		} else {
			compressor.compressAndWrite(RfcUtilities.shortAsByteArray(value.length));
		}

		if (trace) {
			Trc.ab_rfctrc("\twriteXStringData ["
					+ Codecs.Hex.encode(value) + "] byteLength " + value.length + JCoRuntime.CRLF); //$NON-NLS-1$
		}
		if (value.length > 0) {
			compressor.compressAndWrite(value);
		}
	}
}
