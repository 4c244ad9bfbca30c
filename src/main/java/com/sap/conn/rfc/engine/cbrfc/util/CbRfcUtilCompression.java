/*
 * Holds compression settings for the CbRfc format: mask enums, default 16-bit masks, tag bytes for
 * the algorithms and buffer sizes. The static block registers the class's native methods when the
 * class loads. The initializer of LZ4_COMP_BUFFER_SIZE depends on that, since static initializers
 * run in text order and getCompBufferSize is native.
 */
package com.sap.conn.rfc.engine.cbrfc.util;

import com.sap.conn.jco.rt.JCoRuntime;

public final class CbRfcUtilCompression
{
  public static final int MIN_ROWS_FOR_VALUE_COMPRESSION = 0xFA;  // 250
  
  public static enum CbRfcCompMask
  {
    CBRFC_COMP_OPT           (0x0200),
    CBRFC_COMP_FAST          (0x0020);

    private int value;

    private CbRfcCompMask(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  };

  // Bitfield of CbRfcComp values.
  public static enum CbRfcCompressionMode
  {
    LZ4        (0x4000),
    ZLIB       (0x8000);

    private int value;

    private CbRfcCompressionMode(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  };

  /**
   * LAN equals the OFF mask 0x21D1 plus LZ4 (0x4000); WAN adds ZLIB (0x8000) and CBRFC_COMP_OPT
   * (0x0200); none of the three sets CBRFC_COMP_FAST (0x0020).
   */
  public static final short DEFAULT_OFF_MASK = (short) 0x21D1;
  public static final short DEFAULT_LAN_MASK = (short) 0x61D1;
  public static final short DEFAULT_WAN_MASK = (short) 0xa3d1;

  public static final byte CBRFC_LZ4 = 0x34; // '4'
  
  static {
    JCoRuntime.registerNatives(CbRfcUtilCompression.class);
  }

  public static final int LZ4_BUFFER_SIZE = 0x100000; // 2^20

  private static final int LZ4_MAX_INPUT_SIZE = 0x7E000000; // 2113929216

  private static final native int getCompBufferSize();

  public static final int LZ4_COMP_BUFFER_SIZE = getCompBufferSize();

  public static final byte CBRFC_GZIP = 0x47; // 'G'
  public static final byte CBRFC_GZIP_END = 0x57; // 'W'

  public static final int ZLIB_BUFFER_SIZE = 0x100000;

  /* Make sure that no instances of this class are created. */
  private CbRfcUtilCompression()
  {
  }
}
