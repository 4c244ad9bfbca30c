package com.sap.conn.rfc.engine;

public final class RfcUtilities
{
  /**
   * Do not instantiate
   */
  private RfcUtilities() {}


  /**
   * 64-bit conversions: return the number as a byte array (for /64 bit systems)
   */
  public static byte[] longAsByteArray(long val)
  {
      byte[] x = new byte[8];
      x[0] = (byte) ((val >> 56) & 0xFF);
      x[1] = (byte) ((val >> 48) & 0xFF);
      x[2] = (byte) ((val >> 40) & 0xFF);
      x[3] = (byte) ((val >> 32) & 0xFF);
      x[4] = (byte) ((val >> 24) & 0xFF);
      x[5] = (byte) ((val >> 16) & 0xFF);
      x[6] = (byte) ((val >>  8) & 0xFF);
      x[7] = (byte) (val & 0xFF);
      return x;
  } // longAsByteArray

  /**
   * return the number as a byte array
   */
  public static byte[] intAsByteArray(int val)
  {
    byte []x = new byte[4];
    intAsByteArray(val, x);
    return x;
  } // intAsByteArray


  public static void intAsByteArray (int val, byte[] store)
  {
      store[0] = (byte) ((val >> 24) & 0xFF);
      store[1] = (byte) ((val >> 16) & 0xFF);
      store[2] = (byte) ((val >>  8) & 0xFF);
      store[3] = (byte) (val & 0xFF);
  } // intAsByteArray(store)

  /**
   * return the half word as a byte array
   */

  public static byte[] shortAsByteArray(int val)
  {
    byte[] x = new byte[2];

    x[0] = (byte) ((val >>  8) & 0xFF);
    x[1] = (byte) (val & 0xFF);

    return x;
  } // shortAsByteArray


  /**
   * Return unsigned short as an integer
   */
  public static int byteArrayToUnsignedShort(byte[] x)
  {
    short res = (short) ((x[0] << 8) | (x[1] & 0xff));
    return (0x0000FFFF & res);
  } // byteArrayToUnsignedShort

  /**
   * Convert from byte array to integer
   */
  public static int byteArrayToInt(byte[] x)
  {
    int res = (x[0] << 24) | ((x[1] & 0xff) << 16) | ((x[2] & 0xff) << 8) | (x[3] & 0xff);
    return (0xFFFFFFFF & res);
  } // byteArrayToInt

  /**
   * Convert from byte array to integer starting at a given position
   */
  public static int byteArrayToInt(byte[] x, int offset)
  {
    return byteArrayToInt (x, offset, true);
  } // byteArrayToInt


  /**
   * Convert from byte array to short with possibility to specify
   * the byte orderning via the isBigEndian parameter
   */
  public static short byteArrayToShort(byte[] x, int offset, boolean isBigEndian)
  {
    short res = 0;

    if(isBigEndian)
      res = (short) ((x[offset] << 8) | (x[1+offset] & 0xff));
    else
      res = (short) ((x[offset] & 0xff) | (x[1+offset] << 8));
    return (short) (0x0000FFFF & res);
  } // byteArrayToShort

  /**
   * Convert from byte array to integer with possibility to specify
   * the byte orderning via the isBigEndian parameter
   */
  public static int byteArrayToInt(byte[] x, int offset, boolean isBigEndian)
  {
    int res = 0;

    if(isBigEndian)
      res = (x[offset] << 24) | ((x[1+offset]& 0xff) << 16) | ((x[2+offset] & 0xff) << 8) | (x[3+offset] & 0xff);
    else
      res = (x[offset] & 0xff) | ((x[1+offset]& 0xff) << 8) | ((x[2+offset] & 0xff) << 16) | ((x[3+offset] & 0xff) << 24);
    return (int)(0xFFFFFFFF & res);
  } // byteArrayToInt


  /**
   * Converts a byteArray containing a 64bit Integer into an real long value.
   * The caller can specify if the array should be interpreted in a big or little endian order.
   * @param x - array to interpret
   * @param isBigEndian - interpretation order, big endian = true
   * @return Long value
   */
  public static long byteArrayToLong(byte[] x, boolean isBigEndian)
  {
     long res = 0L;

     if(isBigEndian)
       res = ((long)x[0]<<56) | (((long)x[1] & 0xff)<<48) | (((long)x[2] & 0xff)<<40) | (((long)x[3] & 0xff)<<32) |
          (((long)x[4] & 0xff)<<24) | (((long)x[5] & 0xff)<<16) | (((long)x[6] & 0xff)<<8) | ((long) x[7] & 0xff);
     else
       res = ((long)x[0] & 0xff) | (((long)x[1] & 0xff)<<8) | (((long)x[2] & 0xff)<<16) | (((long)x[3] & 0xff)<<24)
             | (((long)x[4] & 0xff)<<32) | (((long)x[5] & 0xff)<<40) | (((long)x[6] & 0xff)<<48) | (((long)x[7] & 0xff)<<56);
    return (long)(0xFFFFFFFFFFFFFFFFL & res);
  } // byteArrayToLong


  /**
   * Converts a long value to an int.
   * The converstion from long to int is allowed if the value range is not changed
   *
   * @param value - the long value
   * @return An int value
   */
  public static int safeLongToInt(long value)
  {
    if ((value >= Integer.MIN_VALUE) && (value <= Integer.MAX_VALUE))
      return (int)value;

    throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
  }


  /**
   * Checks if two specified byte arrays are byte arrayequal for given lengths starting
   * at given offsets.
   * The method checks from left to rights the byte wise equality of the two arrays.
   * The number of bytes checked for equality is given by the leng paramter.
   * The arrays must be null or allocated and the given lengths must be valid
   * lengths else an Exception is thown.
   *
   * @param lvalue - left byte array
   * @param offset_lvalue - byte offset left
   * @param rvalue - right byte array
   * @param offset_rvalue - byte offset right
   * @param leng - number of bytes
   * @returns true if both arrays equal otherwise false
   */
  public static boolean byteArraySequenceEquals(byte[] lvalue, int offset_lvalue,
                                               byte[] rvalue, int offset_rvalue, int leng)
  {
    if (lvalue == null && rvalue == null)
      return true;

    if (lvalue == null ^ rvalue == null)
      return false;

    if (leng > lvalue.length - offset_lvalue || leng > rvalue.length - offset_rvalue)
      return false;

    int l_end = leng + offset_lvalue;
    for (int i = offset_lvalue, j = offset_rvalue; i < l_end; i++, j++) {
      if (lvalue[i] != rvalue[j])
        return false;
    }

    return true;
  }

  /**
   * Checks if two specified char arrays are char array equal for given lengths starting
   * at given offsets.
   * The method checks from left to rights the char wise equality of the two arrays.
   * The number of chars checked for equality is given by the leng paramter.
   * The arrays must be null or allocated and the given lengths must be valid
   * lengths else an Exception is thown.
   *
   * @param lvalue - left char array
   * @param offset_lvalue - char offset left
   * @param rvalue - right char array
   * @param offset_rvalue - char offset right
   * @param leng - number of chars
   * @returns true if both arrays equal otherwise false
   */
  public static boolean charArraySequenceEquals(char[] lvalue, int offset_lvalue,
                                               char[] rvalue, int offset_rvalue, int leng)
  {
    if (lvalue == null && rvalue == null)
      return true;

    if (lvalue == null ^ rvalue == null)
      return false;

    if (leng > lvalue.length - offset_lvalue || leng > rvalue.length - offset_rvalue)
      return false;

    int l_end = leng + offset_lvalue;
    for (int i = offset_lvalue, j = offset_rvalue; i < l_end; i++, j++) {
      if (lvalue[i] != rvalue[j])
        return false;
    }

    return true;
  }

  // password scrambling 

  /** Length of kt table byte array
   */
  private static final int KT_ENTRIES = 64;

  /**
   * Scramble key table; the real key values must be supplied here
   */
  private static final byte[] kt = new byte[KT_ENTRIES];

  /**
   * Mask for indexing the kt table
   */
  private static final int KT_MASK = (KT_ENTRIES - 1);

  /**
   * Scramble and unscramble buffer
   */
  public static void ab_scramble(byte[] data, int dlen, long key) {
      long kti = key;
      kti ^= key >>> 5;
      kti ^= key << 1;
      kti &= KT_MASK;

      for (int i = 0; i < dlen; ++i) {
          short keyvalue = (short)(kt[(int)kti] & 0xFF);
          keyvalue ^= key * i * i - i;
          data[i] ^= keyvalue;
          ++kti;
          kti &= KT_MASK;
        }
  } // ab_scramble


  /**
   * Unscrambles a given scrambled password and returns an array
   * containing the unscrambled value
   * param scrambledPassword - The scrambled password array
   * isBigEndian - byte order of the leading 4-byte key
   * @return array with unscrambled password 
   */
  public static byte[] ab_unScramblePwd (byte[] scrambledPassword, boolean isBigEndian) {

      if (scrambledPassword != null && scrambledPassword.length > 4) {
        // extract the 4 key bytes from the array
        byte[] key_buff = new byte[4];
        System.arraycopy(scrambledPassword, 0, key_buff, 0, key_buff.length);

        // 'initialize' the buffer
        long key = RfcUtilities.byteArrayToInt(key_buff, 0, isBigEndian);

        // extract the scrambled pwd without the key
        byte[] local_buffer = new byte[scrambledPassword.length-key_buff.length];
        System.arraycopy(scrambledPassword,key_buff.length, local_buffer, 0, local_buffer.length);

        // unscramble the array
        RfcUtilities.ab_scramble(local_buffer,local_buffer.length,key);

        // return the modified buffer
        return local_buffer;
      }
      return null;
  }

};
