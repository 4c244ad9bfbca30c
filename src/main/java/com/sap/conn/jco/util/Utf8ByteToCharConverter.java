package com.sap.conn.jco.util;

/**
 * Converts from UTF-8 byte array to chars. 
 * Surrogate pairs are recognized for supplementary characters within the Unicode range (UTF-16).
 * Check the remaining byte count after conversion. 
 * If non-zero then store the remaining bytes, see getRemainingByteCount(), and transfer them with
 * convert() as the first bytes of the next chunk.
 * Each invalid multi-byte character is replaced with a single '#'.
 * 
 */
public final class Utf8ByteToCharConverter {
    /**
     * Set by every call to convert or convertToInt, so it only describes the last call.
     */
    private int remainingBytes = 0;
    /**
     * The same array is returned by every convertToInt call and is overwritten by the next one.
     */
    private int[] intValue = new int[2];

    /**
     * Converts from Utf8 byte array to char array (UTF16).
     * 
     * @param in input byte array with UTF8 chars
     * @param inBeginIndex start index of input byte array
     * @param inEndIndex end index of input byte array
     * @param out output char array
     * @param outBeginIndex start index in char array to store character
     * @param outEndIndex last index in char array to store character
     * 
     * @return the number of chars written. If no char can be generated, return value is zero.
     */
    public int convert(final byte[] in, int inBeginIndex, int inEndIndex, final char[] out, final int outBeginIndex, int outEndIndex) {
        // Out-of-range end indices are clamped to the array, and both end indices are inclusive.
        if(inBeginIndex >= in.length) return 0;
        if(inEndIndex >= in.length) inEndIndex = in.length-1;
        if(inBeginIndex > inEndIndex) return 0;
        if(outBeginIndex >= out.length) return 0;
        if(outEndIndex >= out.length) outEndIndex = out.length-1;
        if(outBeginIndex > outEndIndex) return 0;
        int inIndex = inBeginIndex;
        int outIndex = outBeginIndex;
        int charid = 0;
        // Reset here so that a count from an earlier chunk is not reported after this call.
        remainingBytes = 0;
        decode:
        while (inIndex<=inEndIndex && outIndex<=outEndIndex) {
            // A byte is signed in Java, so any value of 0 or more is single-byte ASCII.
            if (in[inIndex] >=0) {
                // 0000 0000-0000 007F   0xxxxxxx
                out[outIndex++] = (char)in[inIndex++];
            } else {
                // The upper four bits pick the sequence length: 0xC0 and 0xD0 lead two bytes, 0xE0
                // three, 0xF0 four or more.
                switch(in[inIndex] & 0xF0) {
                    case 0xC0:
                    case 0xD0:
                        {
                            // check that next byte exists
                            if(inIndex+1>inEndIndex) {
                                // The lead byte and whatever follows it in this chunk are left for
                                // the caller to carry into the next call.
                                remainingBytes = inEndIndex - inIndex + 1;
                                // Leaves the loop without writing '#', because the check after the
                                // switch sees inIndex == inEndIndex.
                                inIndex = inEndIndex;
                                break;
                            }
                            // check that next byte is 0x80-0xBF
                            if((in[inIndex+1] & 0xC0)!=0x80) {
                                break;
                            }
                            // 0000 0080-0000 07FF   110xxxxx 10xxxxxx
                            out[outIndex++] = (char) ((((int) in[inIndex] & 0x1F) << 6) | ((int) in[inIndex+1] & 0x3F));
                            inIndex += 2;
                            continue;
                        }
                    case 0xE0:
                        {
                            // check that next two bytes exist
                            if(inIndex+2>inEndIndex) {
                                remainingBytes = inEndIndex - inIndex + 1;
                                inIndex = inEndIndex;
                                break;
                            }
                            // check that next two bytes start with 10
                            if((in[inIndex+1] & 0xC0)!=0x80 || (in[inIndex+2] & 0xC0)!=0x80) {
                                break;
                            }
                            // 0000 0800-0000 FFFF   1110xxxx 10xxxxxx 10xxxxxx
                            out[outIndex++] = (char) ((((((int) in[inIndex] & 0x0F) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6) | ((int) in[inIndex+2] & 0x3F));
                            inIndex += 3;
                            continue;
                        }
                    case 0xF0:
                        {
                            final int charBeginIndex = inIndex;
                            // Lead bytes for the older five- and six-byte forms are decoded too,
                            // but any value at or above 0x110000 becomes '#'.
                            if((in[inIndex] & 0x08)==0) {
                                // 0001 0000-001F FFFF   11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                                // check that next three bytes exist
                                if(inIndex+3>inEndIndex) {
                                    remainingBytes = inEndIndex - inIndex + 1;
                                    inIndex = inEndIndex;
                                    break;
                                }
                                // check that next three bytes start with 10
                                if((in[inIndex+1] & 0xC0)!=0x80 || (in[inIndex+2] & 0xC0)!=0x80 || (in[inIndex+3] & 0xC0)!=0x80) {
                                    break;
                                }
                                charid = (((((int) in[inIndex] & 0x07) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6 | ((int) in[inIndex+2] & 0x3F)) << 6 | ((int) in[inIndex+3] & 0x3F);
                                inIndex += 4;
                            } else if((in[inIndex] & 0x04)==0) {
                                // 0020 0000-03FF FFFF   111110xx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx
                                // check that next four bytes exist
                                if(inIndex+4>inEndIndex) {
                                    remainingBytes = inEndIndex - inIndex + 1;
                                    inIndex = inEndIndex;
                                    break;
                                }
                                // check that next four bytes start with 10
                                if((in[inIndex+1] & 0xC0)!=0x80 || (in[inIndex+2] & 0xC0)!=0x80 || (in[inIndex+3] & 0xC0)!=0x80 || (in[inIndex+4] & 0xC0)!=0x80) {
                                    break;
                                }
                                charid = ((((((int) in[inIndex] & 0x03) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6 | ((int) in[inIndex+2] & 0x3F)) << 6 | ((int) in[inIndex+3] & 0x3F)) << 6 | ((int) in[inIndex+4] & 0x3F);
                                inIndex += 5;
                            } else if((in[inIndex] & 0x02)==0) {
                                // 0400 0000-7FFF FFFF   1111110x 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx
                                // check that next five bytes exist
                                if(inIndex+5>inEndIndex) {
                                    remainingBytes = inEndIndex - inIndex + 1;
                                    inIndex = inEndIndex;
                                    break;
                                }
                                // check that next five bytes start with 10
                                if((in[inIndex+1] & 0xC0)!=0x80 || (in[inIndex+2] & 0xC0)!=0x80 || (in[inIndex+3] & 0xC0)!=0x80 || (in[inIndex+4] & 0xC0)!=0x80 || (in[inIndex+5] & 0xC0)!=0x80) {
                                    break;
                                }
                                charid = (((((((int) in[inIndex] & 0x01) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6 | ((int) in[inIndex+2] & 0x3F)) << 6 | ((int) in[inIndex+3] & 0x3F)) << 6 | ((int) in[inIndex+4] & 0x3F)) << 6 | ((int) in[inIndex+5] & 0x3F);
                                inIndex += 6;
                            } else {
                                // 1000 0000-FFFF FFFF   11111110 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx - invalid
                                break;
                            }
                            // A value that fits in 16 bits is stored as a single char; for example
                            // 0xE2 0x82 0xAC gives 0x20AC.
                            if(charid<0x00010000) {
                                out[outIndex++] = (char)charid;
                            } else if(charid<0x00110000) {
                                // A surrogate pair needs two slots; if only one is left, the character
                                // is left unread and the loop ends without writing.
                                if(outIndex == outEndIndex) {
                                    inIndex = charBeginIndex;
                                    break decode;
                                }
                                // generate surrogate pair
                                charid -= 0x00010000;
                                out[outIndex++] = (char)(0xD800 | (charid >> 10 & 0x000003FF));
                                out[outIndex++] = (char)(0xDC00 | (charid & 0x000003FF));
                            } else {
                                out[outIndex++] = '#'; // replace invalid character
                            }
                            continue;
                        }
                    default:
                }
                // multi-byte character recognized but corrupted
                {
                    // No '#' is written for a bad sequence whose lead byte is the last byte of the
                    // range.
                    if(inIndex<inEndIndex) {
                        out[outIndex++] = '#'; // replace invalid character
                    }
                    // skip all remaining following byte-multi-byte characters
                    for(inIndex++; inIndex<=inEndIndex && (in[inIndex] & 0xC0)==0x80; inIndex++);
                }
            }
        }
        // Input that was not read because the output filled up is also counted in remainingBytes.
        if(inIndex<=inEndIndex) {
            remainingBytes = inEndIndex - inIndex + 1;
        }
        return outIndex-outBeginIndex;
    }

    /**
     * Converts from Utf8 byte array between given indices to char id.
     * Additionally returns the byte count of the corresponding UTF-8 character to be able to skip to the next one.
     *
     * @param in input byte array with UTF8 chars
     * @param inBeginIndex start index of input byte array
     * @param inEndIndex end index of input byte array
     *
     * @return x[0] the id of next recognized character, -1 if no char can be generated;
     *         x[1] the byte count of the character, zero if no char can be generated.
     */
    public int[] convertToInt(final byte[] in, int inBeginIndex, int inEndIndex) {
        // Unlike convert, the indices are not clamped to the array length, and only one character
        // is decoded.
        int inIndex = inBeginIndex;
        int charid = -1;
        remainingBytes = 0;
        if(inIndex<=inEndIndex) {
            if (in[inIndex] >=0) {
                // 0000 0000-0000 007F   0xxxxxxx
                charid = in[inIndex++];
            } else {
                switch(in[inIndex] & 0xF0) {
                    case 0xC0:
                    case 0xD0:
                    {
                        // check that next byte exists
                        if(inIndex+1>inEndIndex) {
                            remainingBytes = inEndIndex - inIndex + 1;
                            // A truncated sequence keeps charid at -1 and reports 0 bytes; only
                            // remainingBytes shows that input was incomplete.
                            break;
                        }
                        // check that next byte is 0x80-0xBF
                        if((in[inIndex+1] & 0xC0)==0x80) {
                            // 0000 0080-0000 07FF   110xxxxx 10xxxxxx
                            charid = (((int) in[inIndex] & 0x1F) << 6) | ((int) in[inIndex+1] & 0x3F);
                            inIndex += 2;
                        }
                        break;
                    }
                    case 0xE0:
                    {
                        // check that next two bytes exist
                        if(inIndex+2>inEndIndex) {
                            remainingBytes = inEndIndex - inIndex + 1;
                            break;
                        }
                        // check that next two bytes start with 10
                        if((in[inIndex+1] & 0xC0)==0x80 && (in[inIndex+2] & 0xC0)==0x80) {
                            // 0000 0800-0000 FFFF   1110xxxx 10xxxxxx 10xxxxxx
                            charid = (((((int) in[inIndex] & 0x0F) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6) | ((int) in[inIndex+2] & 0x3F);
                            inIndex += 3;
                        }
                        break;
                    }
                    case 0xF0:
                    {
                        if((in[inIndex] & 0x08)==0) {
                            // 0001 0000-001F FFFF   11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                            // check that next three bytes exist
                            if(inIndex+3>inEndIndex) {
                                remainingBytes = inEndIndex - inIndex + 1;
                                break;
                            }
                            // check that next three bytes start with 10
                            if((in[inIndex+1] & 0xC0)==0x80 && (in[inIndex+2] & 0xC0)==0x80 && (in[inIndex+3] & 0xC0)==0x80) {
                                charid = (((((int) in[inIndex] & 0x07) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6 | ((int) in[inIndex+2] & 0x3F)) << 6 | ((int) in[inIndex+3] & 0x3F);
                                inIndex += 4;
                            }
                        } else if((in[inIndex] & 0x04)==0) {
                            // 0020 0000-03FF FFFF   111110xx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx
                            // check that next four bytes exist
                            if(inIndex+4>inEndIndex) {
                                remainingBytes = inEndIndex - inIndex + 1;
                                break;
                            }
                            // check that next four bytes start with 10
                            if((in[inIndex+1] & 0xC0)==0x80 && (in[inIndex+2] & 0xC0)==0x80 && (in[inIndex+3] & 0xC0)==0x80 && (in[inIndex+4] & 0xC0)==0x80) {
                                charid = ((((((int) in[inIndex] & 0x03) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6 | ((int) in[inIndex+2] & 0x3F)) << 6 | ((int) in[inIndex+3] & 0x3F)) << 6 | ((int) in[inIndex+4] & 0x3F);
                                inIndex += 5;
                            }
                        } else if((in[inIndex] & 0x02)==0) {
                            // 0400 0000-7FFF FFFF   1111110x 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx
                            // check that next five bytes exist
                            if(inIndex+5>inEndIndex) {
                                remainingBytes = inEndIndex - inIndex + 1;
                                break;
                            }
                            // check that next five bytes start with 10
                            if((in[inIndex+1] & 0xC0)==0x80 && (in[inIndex+2] & 0xC0)==0x80 && (in[inIndex+3] & 0xC0)==0x80 && (in[inIndex+4] & 0xC0)==0x80 && (in[inIndex+5] & 0xC0)==0x80) {
                                charid = (((((((int) in[inIndex] & 0x01) << 6) | ((int) in[inIndex+1] & 0x3F)) << 6 | ((int) in[inIndex+2] & 0x3F)) << 6 | ((int) in[inIndex+3] & 0x3F)) << 6 | ((int) in[inIndex+4] & 0x3F)) << 6 | ((int) in[inIndex+5] & 0x3F);
                                inIndex += 6;
                            }
                        } else {
                            // 1000 0000-FFFF FFFF   11111110 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx - invalid
                        }
                        break;
                    }
                    default:
                }
            }
        }
        intValue[0] = charid; // character id of next character
        // On failure the byte count is 0, so a caller that advances by it will not move forward.
        intValue[1] = charid < 0 ? 0 : inIndex-inBeginIndex; // byte count read
        return intValue;
    }

    /**
     * Returns the number of trailing bytes of an incomplete character left by the last conversion.
     */
    public int getRemainingByteCount() {
        return remainingBytes;
    }
}
