/*
 * Moves field values between the char arrays behind records and the byte buffers exchanged with a
 * communication peer. Methods named decode read a field's chars and write bytes into a buffer.
 * Text fields go through the send-codepage converter, while numeric and binary fields split each
 * char into a high and a low byte. Methods named encode do the reverse, using the receive-codepage
 * converter or packing two bytes into each char. The converters, the peer's endianness and the two
 * codepage type flags are set by init and shared by every conversion, so update must run before
 * further calls when the codepages change. Field positions come from record metadata, or from flat
 * tables for nested type1 structures, where the byte offsets and lengths are chosen by codepage
 * type.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;

/**
 * Converter contains set of methods to fill and read Record fields.
 */
public final class Converter {
	
	/**
	 * Eight zero chars, copied over a field to clear it before bytes are ORed in; the copy length
	 * is the field's char length from metadata.
	 */
	private static char[] NULL_ARRAY = new char[8];
	/**
	 * Source text for padSpaces, converted through the send codepage instead of being written as
	 * fixed bytes.
	 */
	private static char[] SPACE_ARRAY = {' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
	/**
	 * Source text for padZeros, converted through the send codepage like SPACE_ARRAY.
	 */
	private static char[] ZERO_ARRAY = {'0', '0', '0', '0', '0', '0', '0', '0'};
	
	/**
	 * ConvertXToC converter from received byte arrays to Unicode chars.
	 */
	ConvertXToC x2cConverter;
	/**
	 * ConvertCToX converter from Unicode chars to the send codepage of communication peer.
	 */
	ConvertCToX c2xConverter;
	/**
	 * littleEndian flag defines the endianess of communication peer.
	 */
	boolean littleEndian;
	/**
	 * receiveCodepageType defines if receive codepage is Unicode
	 */
	int  receiveCodepageType; 
	/**
	 * sendCodepageType defines if send codepage is Unicode
	 */
	int  sendCodepageType;
	
	/**
	 * Create converter using the settings of the given connection control
	 */
	public Converter (RfcIoOpenCntl currentCntl)
	{
		 // The receive side always uses the communication codepage; the send side uses the
		 // control's own codepage only when pcs is 2, so for any other pcs value both directions
		 // share one codepage.
		 this(currentCntl.getCommunicationCodepage(), currentCntl.pcs == 2 ? currentCntl.getCodepage() : currentCntl.getCommunicationCodepage(), currentCntl.isLittleEndian);
	}

	/**
	 * Create converter
	 * @param receiveCodepage - Codepage used as source for decoding
	 * @param sendCodepage    - Codepage used as destination for encoding
	 * @param littleEndian    - flag defines endianess of the peer
	 */
	Converter(String receiveCodepage, String sendCodepage, boolean littleEndian){		
		init(receiveCodepage, sendCodepage, littleEndian);
	}
	
	
	/**
	 * Re-runs init on an existing instance, replacing both converters, the endianness and both
	 * codepage type flags, so every later call uses the new settings.
	 */
	void update(String receiveCodepage, String sendCodepage, boolean littleEndian){		
		init(receiveCodepage, sendCodepage, littleEndian);
	}

	private void init(String receiveCodepage, String sendCodepage, boolean littleEndian){
		this.x2cConverter = I18NConverters.getConvertXToC(receiveCodepage);
		this.c2xConverter = I18NConverters.getConvertCToX(sendCodepage);
		this.littleEndian = littleEndian;
		// A codepage name starting with "410" gives type 1 and any other name gives 0; the type
		// later selects the row of the nested type1 offset and length tables.
		this.receiveCodepageType = receiveCodepage.startsWith("410") ? 1 : 0; 
		this.sendCodepageType = sendCodepage.startsWith("410") ? 1 : 0;
	}
	
	public final void decodeChar(AbstractRecord rec, byte[] buffer, int index, int offset, int ilength){
	    // When recType is 4 the field is taken from the row of tableDataRows chosen by rec.row;
	    // for any other record type it is taken from data.
	    char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
    int iboffset=rec.metaData.boffset[index];
    int iend=iboffset + rec.metaData.blength[index];
    // Converts the whole char range of the field, from boffset to boffset plus blength, into the
    // buffer, with the output bounded at offset plus ilength.
    c2xConverter.ConvertArr(temp_data, iboffset, iend, buffer, offset, offset+ilength  );
    }	
	
	public final byte[] decodeCharArray(char[] data, int length){
	    // Converts the first length chars of data through the send codepage into a new byte array.
	    return c2xConverter.ConvertArr(data, 0, length);
	}
	
	
	public final byte[] decodeString(String data){
		return c2xConverter.Convert(data);
	}
	
	
	
	
	/**
	 * Converts the bytes from offset up to offset plus length through the receive codepage into a
	 * new char array.
	 */
	public final char[] encodeCharArr(byte[] data, int offset, int length){
		return x2cConverter.ConvertArr(data, offset, offset + length);
		}
	
	
	/**
	 * Reads two bytes per char, high byte first
	 */
	public final void decodeNumber(AbstractRecord rec, byte[] buffer, int index, int offset, int ilength){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index]; 
        // For even k the shift is 8, giving the high byte of char k>>1; for odd k it is 0, giving
        // the low byte. For example the char 0x1234 writes 0x12 then 0x34, and ilength 3 reads two
        // chars but takes only the high byte of the second.
        for(int k=0; k<ilength; k++)
		            buffer[offset+k] = (byte)((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
	}	
	
	public final void decodeBinary(AbstractRecord rec, byte[] buffer, int index, int offset, int ilength){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index]; 
        // Same byte split as decodeNumber: char k>>1 supplies the high byte for even k and the low
        // byte for odd k.
        for(int k=0; k<ilength; k++)
		            buffer[offset+k] = (byte)((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
	}	
	
	public final void decodeDecNumber(AbstractRecord rec, byte[] buffer, int index, int offset, int ilength){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index]; 
        // Same high-byte-first split as decodeNumber.
        for(int k=0; k<ilength; k++)
            buffer[offset+k] = (byte)((temp_data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
	}	
	
	
	
	
	
	final void encodeChar(AbstractRecord rec, byte[] value, int index, int offset, int ilength ){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index];
        int iend=iboffset + rec.metaData.blength[index];
        // Clamps the read to the end of value, so a short input converts only the bytes it has.
        int fieldEnd = Math.min(offset+ilength, value.length);
        int filledChars = x2cConverter.ConvertArr(value,offset, fieldEnd, temp_data, iboffset, iend  );
        // The converter's return value is taken as the number of chars written; the rest of the
        // field up to iend is set to blanks, so no content from an earlier value remains.
        for(int i=iboffset+filledChars;i<iend; i++){
            	temp_data[i]=' ';
            	}
		}	
	
	final void encodeNumchar(AbstractRecord rec, byte[] value, int index, int offset, int ilength ){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index];
        int iend=iboffset + rec.metaData.blength[index];
        int fieldEnd = Math.min(offset + ilength, value.length );
        int filledChars = x2cConverter.ConvertArr(value, offset, fieldEnd, temp_data, iboffset, iend  );
        for(int i=iboffset + filledChars;i<iend; i++){
            	// After the converted chars, the rest of the field is filled with '0' instead of
            	// blanks.
            	temp_data[i]='0';
        }
	}	
	
	
	
	
	final void encodeNumber(AbstractRecord rec, byte[] value, int index, int offset, int ilength ){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index];
        // end is the index of the last input byte, used when reading the value backwards for a
        // little-endian peer.
        int end=offset+ilength-1;
        // wipe the field
        System.arraycopy(NULL_ARRAY, 0, temp_data, iboffset, rec.metaData.blength[index]);
        // Bytes are ORed into the cleared chars, so the wipe above must come first. With bytes
        // 0x12, 0x34 a big-endian peer gives char 0x1234, while a little-endian peer is read from
        // end backwards and gives 0x3412.
        if(littleEndian){
        	for(int k=0; k<ilength; k++)
            				temp_data[iboffset + (k >> 1)] |= (char)((value[end - k] & 0xFF) << ((1 - (k & 1)) << 3));
        }else {
        	for(int k=0; k<ilength; k++)
        		temp_data[iboffset + (k >> 1)] |= (char)((value[offset + k] & 0xFF) << ((1 - (k & 1)) << 3));
            }
		}	
	
	
	
	
	public final char[] getEncodedNumber(byte[] value, int length ){
		// One char per two bytes, rounded up: length 3 allocates 2 chars, the last holding only a
		// high byte. A new array starts zeroed, so ORing needs no wipe.
		char[] temp_data = new char[length/2 + length%2];
        if(littleEndian){
        	for(int k=0; k<length; k++)
        		temp_data[k >> 1] |= (char)((value[length-1 - k] & 0xFF) << ((1 - (k & 1)) << 3));
        }else {
            for(int k=0; k<length; k++)
            	temp_data[k >> 1] |= (char)((value[k] & 0xFF) << ((1 - (k & 1)) << 3));
            }
        return temp_data;
	}	
	
	 /**
	  * Packs byte pairs, high byte first, into output chars by ORing, so the target chars from
	  * start on must already be zero. With fillLeadingZeros, the chars before the packed data are
	  * set to '0': for 5 output chars and 4 input bytes, chars 0 to 2 become '0' and the bytes are
	  * packed into chars 3 and 4.
	  */
	 static public void convertBytesToChars(byte[] inputValues, char[] ouputValues, boolean fillLeadingZeros ){
		 int start = 0;
		 if(fillLeadingZeros){
			 for(;start < ouputValues.length - (inputValues.length / 2); start++)
				 ouputValues[start] = '0';
		 }
		 for(int i = 0; i < inputValues.length; i++){
			 ouputValues[start + (i >> 1)] |= (char)((inputValues[i] & 0xFF) << ((1 - (i & 1)) << 3));
		 }		 
	 }
	 
	 
		final void encodeBinary(AbstractRecord rec, byte[] value, int index, int offset, int ilength) {
	        char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
	        int iboffset = rec.metaData.boffset[index];
	        int iend = iboffset + rec.metaData.blength[index];

	        // wipe the field
	        for (int i = iboffset; i < iend; i++)
	            temp_data[i] = 0;

	        // Limits the copy to the bytes left in value after offset, so the loop never reads
	        // past its end.
	        if (ilength > value.length - offset)
	            ilength = value.length - offset;

	        // Unlike encodeNumber, bytes are taken in input order whatever the peer's endianness.
	        for (int k = 0; k < ilength; k++) {
	            temp_data[iboffset + (k >> 1)] |= (value[offset+k] & 0xFF) << ((1 - (k & 1)) << 3);
	        }
	    }
	 
	 
	 
	 
	 final void encodeDecNumber(AbstractRecord rec, byte[] value, int index, int offset, int ilength){
		char[] temp_data = (rec.recType == 4) ? rec.tableDataRows[rec.row] : rec.data;
        int iboffset=rec.metaData.boffset[index];
        int end=offset+ilength-1;
        char c;
        if(littleEndian){
        	// Each step builds a whole char from two bytes and assigns it, so the field needs no
        	// wipe, and ilength is taken as even. With bytes 0x12, 0x34 at offset, a little-endian
        	// peer gives char 0x3412 and a big-endian peer gives 0x1234.
        	for(int k=0; k<ilength; k+=2){
        		c=(char)((value[end - k] & 0xFF) << 8);
        		c|=(char)(value[end - k - 1] & 0xFF);
				temp_data[iboffset + (k >> 1)] = c;	
            }
        } else {
        	for(int k=0; k<ilength; k+=2){
        		c=(char)((value[offset + k] & 0xFF) << 8);
        		c|=(char)(value[offset + k + 1] & 0xFF);
				temp_data[iboffset + (k >> 1)] = c; 
            }
        }    
	}
	 
	
	 
	 /**
	  * Same pairing as encodeDecNumber, reading value from index 0 and writing into a fresh array
	  * from index 0.
	  */
	 public char[] getEncodedDecNumber(byte[] value, int length ){
			char[] temp_data = new char[length];
	        char c;
	        if(littleEndian){
	        	for(int k=0; k<length; k+=2){
	        		c=(char)((value[length - 1 - k] & 0xFF) << 8);
	        		c|=(char)(value[length - 1 - k - 1] & 0xFF);
					temp_data[(k >> 1)] = c;	
	            }
	        } else {
	        	for(int k=0; k<length; k+=2){
	        		c=(char)((value[k] & 0xFF) << 8);
	        		c|=(char)(value[k + 1] & 0xFF);
					temp_data[(k >> 1)] = c; 
	            }
	        }
	        return temp_data;
		}	
	 
	 
	final void decodeNestedType1Char(DefaultStructure rec, byte[] buffer, int index){
		// Nested type1 fields use flat tables: the byte offset and length depend on
		// sendCodepageType, while the char offset and length inside type1Data do not.
		int offset = rec.type1Record.type1MetaData.offsetsFlat[sendCodepageType][index];
	    int iboffset=rec.type1Record.type1MetaData.bOffsetsFlat[index]; 
	    int iend=iboffset + rec.type1Record.type1MetaData.bLengthsFlat[index];
	    c2xConverter.ConvertArr(rec.type1Record.type1Data, iboffset, iend, buffer, offset, offset + rec.type1Record.type1MetaData.lengthsFlat[sendCodepageType][index]);
	}	
	
    final void decodeNestedType1Number(DefaultStructure rec, byte[] buffer, int index){
        // Splits type1Data chars into bytes high byte first, as decodeNumber does for record
        // fields.
        int offset = rec.type1Record.type1MetaData.offsetsFlat[sendCodepageType][index];
        int ilength = rec.type1Record.type1MetaData.lengthsFlat[sendCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.bOffsetsFlat[index];
        for(int k=0; k<ilength; k++)
                            buffer[offset+k] = (byte)((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
    }	
    
    
	final void decodeNestedType1Binary(DefaultStructure rec, byte[] buffer, int index){
	        // Same high-byte-first split as decodeNestedType1Number.
	        int offset = rec.type1Record.type1MetaData.offsetsFlat[sendCodepageType][index];
		    int ilength = rec.type1Record.type1MetaData.lengthsFlat[sendCodepageType][index];
		    int iboffset = rec.type1Record.type1MetaData.bOffsetsFlat[index];
		    for(int k=0; k<ilength; k++)
		                        buffer[offset+k] = (byte)((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
		}	
    
    
    final void decodeNestedType1DecNumber(DefaultStructure rec, byte[] buffer, int index){
		// Same high-byte-first split as decodeNestedType1Number.
		int offset = rec.type1Record.type1MetaData.offsetsFlat[sendCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.lengthsFlat[sendCodepageType][index];
		int iboffset = rec.type1Record.type1MetaData.bOffsetsFlat[index];
	    for(int k=0; k<ilength; k++)
	            buffer[offset+k] = (byte)((rec.type1Record.type1Data[iboffset + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xFF);
	}	
    
    
    
	final void encodeNestedType1Char(DefaultStructure rec, byte[] value, int index){
    	// Nested encoders pick byte offsets and lengths by receiveCodepageType; as in encodeChar,
    	// the input is clamped to value and the unfilled chars become blanks.
    	int offset = rec.type1Record.type1MetaData.offsetsFlat[receiveCodepageType][index];
        int iboffset=rec.type1Record.type1MetaData.bOffsetsFlat[index];
        int iend=iboffset + rec.type1Record.type1MetaData.bLengthsFlat[index];
        int fieldEnd = Math.min(offset + rec.type1Record.type1MetaData.lengthsFlat[receiveCodepageType][index], value.length);
        int filledChars = x2cConverter.ConvertArr(value,offset, fieldEnd, rec.type1Record.type1Data, iboffset, iend  );
        for(int i=iboffset + filledChars; i<iend; i++){
        	rec.type1Record.type1Data[i]=' ';
        }
	}	
	
	
	final void encodeNestedType1Numchar(DefaultStructure rec, byte[] value, int index){
    	// Same as encodeNestedType1Char, except that the rest of the field is filled with '0'.
    	int offset = rec.type1Record.type1MetaData.offsetsFlat[receiveCodepageType][index];
        int iboffset = rec.type1Record.type1MetaData.bOffsetsFlat[index];
        int iend = iboffset + rec.type1Record.type1MetaData.bLengthsFlat[index];
        int fieldEnd = Math.min(offset + rec.type1Record.type1MetaData.lengthsFlat[receiveCodepageType][index], value.length);
        int filledChars = x2cConverter.ConvertArr(value, offset, fieldEnd, rec.type1Record.type1Data, iboffset, iend  );
        for(int i = iboffset + filledChars; i < iend; i++){
        	rec.type1Record.type1Data[i]='0';
        }
	}		
	 
	
	
	 final void encodeNestedType1Number(DefaultStructure rec, byte[] value, int index){
    	int offset = rec.type1Record.type1MetaData.offsetsFlat[receiveCodepageType][index];
    	int ilength = rec.type1Record.type1MetaData.lengthsFlat[receiveCodepageType][index];
    	int iboffset = rec.type1Record.type1MetaData.bOffsetsFlat[index];
        int end = offset + ilength - 1;
        // Clears the field before ORing bytes in, with the same endianness handling as
        // encodeNumber.
        System.arraycopy(NULL_ARRAY, 0, rec.type1Record.type1Data, iboffset, rec.type1Record.type1MetaData.bLengthsFlat[index]);
        if(littleEndian){
        	for(int k = 0; k < ilength; k++)
        		rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char)((value[end - k] & 0xFF) << ((1 - (k & 1)) << 3));
        }else {
        	for(int k=0; k<ilength; k++)
        		rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char)((value[offset + k] & 0xFF) << ((1 - (k & 1)) << 3));
            }
       }	
	
	final void encodeNestedType1Binary(DefaultStructure rec, byte[] value, int index){
		int offset = rec.type1Record.type1MetaData.offsetsFlat[receiveCodepageType][index];
		int ilength = rec.type1Record.type1MetaData.lengthsFlat[receiveCodepageType][index];
		int iboffset=rec.type1Record.type1MetaData.bOffsetsFlat[index];
		int iend = iboffset + rec.type1Record.type1MetaData.bLengthsFlat[index];

        // Zeroes the field, clamps ilength to the bytes left in value after offset, then packs
        // bytes in input order as encodeBinary does.
        for(int i=iboffset; i<iend; i++){
        	rec.type1Record.type1Data[i]=0;
        }
        
        if (ilength>value.length-offset)
        	ilength=value.length-offset;
        
        for (int k=0; k<ilength; k++){
            rec.type1Record.type1Data[iboffset + (k >> 1)] |= (value[offset+k] & 0xFF) << ((1 - (k & 1)) << 3);
        }
	}	
   	
	
	final void encodeNestedType1DecNumber(DefaultStructure rec, byte[] value, int index){
    	int offset = rec.type1Record.type1MetaData.offsetsFlat[receiveCodepageType][index];
    	int ilength = rec.type1Record.type1MetaData.lengthsFlat[receiveCodepageType][index];
    	int iboffset = rec.type1Record.type1MetaData.bOffsetsFlat[index];
        int end=offset+ilength-1;
        // Unlike encodeDecNumber, this nested variant clears the field and ORs single bytes in,
        // reading backwards for a little-endian peer as encodeNumber does.
        System.arraycopy(NULL_ARRAY, 0, rec.type1Record.type1Data, iboffset, rec.type1Record.type1MetaData.bLengthsFlat[index]);
        if(littleEndian){
        	for(int k=0; k<ilength; k++)
        		rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char)((value[end - k] & 0xFF) << ((1 - (k & 1)) << 3));
        }else {
            for(int k=0; k<ilength; k++)
            	rec.type1Record.type1Data[iboffset + (k >> 1)] |= (char)((value[offset + k] & 0xFF) << ((1 - (k & 1)) << 3));
            }
       }	
	
    
	
	final void padSpaces(byte buffer[], int offset)
	{
		// Converts the eight blanks into buffer starting at offset; the end bound is
		// buffer.length, so fewer bytes are written when the buffer ends sooner.
		c2xConverter.ConvertArr(SPACE_ARRAY, 0, SPACE_ARRAY.length, buffer, offset, buffer.length);
	}
	
	final void padZeros(byte buffer[], int offset)
	{
		// Same as padSpaces, but with eight '0' chars.
		c2xConverter.ConvertArr(ZERO_ARRAY, 0, ZERO_ARRAY.length, buffer, offset, buffer.length);
	}

	
	/**
	 * Returns 1 when init saw a send codepage name starting with "410", and 0 otherwise.
	 */
	public int getSendCodepageType() {
		return sendCodepageType;
	}
	
	
	
}
