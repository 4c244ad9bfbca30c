/*
 * Keeps a reference to one value's byte array (not a copy) with two lengths, and decodes that
 * value into a String using a converter for a named code page.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;
import com.sap.i18n.cp.ConvertXToC;

final class RfcValInfo
{

  // fields /////////////////////////////////////////////////////////////
  
  byte[] val_addr;
  int val_leng;
  int imp_leng;

  // methods ///////////////////////////////////////////////////////////
  /*
   * internal function RfcSetValInfoScalar 
   *   sets the value information to a scalar value;
   */
  void RfcSetValInfoScalar(byte[] addr, int length)  {
    val_addr = addr;
    val_leng = length;
    // convertToString passes imp_leng, not val_leng, to the converter, so imp_leng must be set
    // again after this call before converting.
    imp_leng = 0;
  } 

  String convertToString(String charset) throws RfcGetException {
    ConvertXToC converter = null;
    try {
      converter = I18NConverters.getConvertXToC(charset);
    } catch (Exception ex) {
      // Any failure to get a converter becomes an RfcGetException with the conversion code; the
      // cause's message is appended directly after the charset name.
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, "Failed to instantiate a converter for code page " + charset + ex.getMessage(), ex);
    }
    return new String(converter.ConvertArr(val_addr,0,imp_leng));
  }

}
