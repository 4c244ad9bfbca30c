/*
 * Fills a byte buffer of the given length with one scalar value read from the connection through
 * RfcGetImp.ab_rfcvalue, then converts those bytes to characters with a converter chosen by the
 * connection's charset. The value is read before the converter is looked up, and both convert
 * methods use only the valinfo.imp_leng bytes it records.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.exceptions.RfcGetRc;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.i18n.cp.ConvertXToC;

final class RfcImpReceiver {
    final byte[] tmp;
    final RfcValInfo  valinfo ;
    final ConvertXToC converter;
    

    RfcImpReceiver(final RfcIoOpenCntl act_cntl, final int rfcleng) throws RfcGetException {
        tmp = new byte[rfcleng];
        valinfo = new RfcValInfo();
        valinfo.RfcSetValInfoScalar(tmp, tmp.length);
        RfcGetImp.ab_rfcvalue (act_cntl, valinfo, rfcleng);
        try {
          // Any failure to look up a converter for the charset becomes an RfcGetException with
          // RFCGET_ERROR_CONVERSION, after the value has already been read.
          converter = I18NConverters.getConvertXToC(act_cntl.charset);
        } catch (Exception ex) {
          throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
            "Failed to instantiate converter: " + ex.getMessage(), ex);
        }
    }
    
    char[] convert() {
        return converter.ConvertArr(tmp, 0, valinfo.imp_leng);
    }
    
    String convertToString() {
        return new String(converter.ConvertArr(tmp, 0, valinfo.imp_leng));
    }
}
