/*
 * Reads parameter values off an RFC connection into byte buffers and hands them to the parameter
 * named in an RfcGetInfo. ab_rfcfvalue builds a scalar RfcValInfo over a fresh buffer and calls
 * ab_rfcvalue, which wraps the connection in an RfcGetData_Input. rfc_getdata then fixes the
 * accepted length, and rfc_readData pulls the bytes through act_cntl.ab_rfcread. activateParameter
 * and updateParameterConverters work on the same parameter arrays, one matching by name and the
 * other by runtime type, and the converter update gives every matching entry one shared Converter
 * built from the connection.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.util.Arrays;

final class RfcGetImp {
   /**
    * Mode values for rfc_getdata, which compares against the literals 0 and 2 rather than these
    * names.
    */
   private static final int GETDATA_NORMAL = 0;
   static final int GETDATA_COMPR = 2;

   private RfcGetImp() {
   }

   /**
    * Looks for getinfo.name first in exporting_abap, then in changing_abap, and the first name
    * match wins. Null means no such parameter, which includes the case where both arrays are null.
    */
   private static IRfcParameter searchParameter(final RfcGetInfo getinfo) {
      if(getinfo.exporting_abap != null) {
         for(int i = 0; i < getinfo.exporting_abap.length; ++i) {
            if(getinfo.exporting_abap[i].getName().equals(getinfo.name)) {
               return getinfo.exporting_abap[i];
            }
         }
      }

      if(getinfo.changing_abap != null) {
         for(int i = 0; i < getinfo.changing_abap.length; ++i) {
            if(getinfo.changing_abap[i].getName().equals(getinfo.name)) {
               return getinfo.changing_abap[i];
            }
         }
      }

      return null;
   }

   /**
    * Unlike searchParameter, this looks in importing_abap before changing_abap and marks only the
    * first parameter whose name matches; a name found in neither array is ignored.
    */
   static void activateParameter(final RfcGetInfo getinfo) {
      if(getinfo.importing_abap != null) {
         for(int i = 0; i < getinfo.importing_abap.length; ++i) {
            if(getinfo.importing_abap[i].getName().equals(getinfo.name)) {
               getinfo.importing_abap[i].setActive();
               return;
            }
         }
      }

      if(getinfo.changing_abap != null) {
         for(int i = 0; i < getinfo.changing_abap.length; ++i) {
            if(getinfo.changing_abap[i].getName().equals(getinfo.name)) {
               getinfo.changing_abap[i].setActive();
               return;
            }
         }
      }

   }

   static void updateParameterConverters(final RfcGetInfo getinfo, final RfcIoOpenCntl act_cntl) {
      // Returning here avoids building a Converter when there is nothing to attach it to.
      if(getinfo.exporting_abap == null && getinfo.changing_abap == null && getinfo.tables == null) {
         return;
      }

      // A single Converter instance is shared by all parameters and tables below; entries of any
      // other type keep whatever converter they had.
      final Converter conv = new Converter(act_cntl);
      if(getinfo.exporting_abap != null) {
         for(int i = 0; i < getinfo.exporting_abap.length; ++i) {
            IRfcParameter param = getinfo.exporting_abap[i];
            if(param instanceof Parameter) {
               ((Parameter)param).setConverter(conv);
            }
            else if(param instanceof FlatStructure) {
               ((FlatStructure)param).setConverter(conv);
            }
         }
      }

      if(getinfo.changing_abap != null) {
         for(int i = 0; i < getinfo.changing_abap.length; ++i) {
            IRfcParameter param = getinfo.changing_abap[i];
            if(param instanceof Parameter) {
               ((Parameter)param).setConverter(conv);
            }
            else if(param instanceof FlatStructure) {
               ((FlatStructure)param).setConverter(conv);
            }
         }
      }

      if(getinfo.tables != null) {
         for(int i = 0; i < getinfo.tables.length; ++i) {
            IRfcTable table = getinfo.tables[i];
            if(table instanceof TableParameter) {
               ((TableParameter)table).setConverter(conv);
            }
         }
      }

   }

   /**
    * The value is read in full before the parameter is looked up, so leng bytes are taken from the
    * connection even when the parameter turns out to be unrequested and is discarded.
    */
   static void ab_rfcfvalue(final RfcIoOpenCntl act_cntl, final RfcGetInfo getinfo, final int leng) throws RfcGetException {
      final byte[] buffer = new byte[leng];
      RfcValInfo valinfo = new RfcValInfo();
      valinfo.RfcSetValInfoScalar(buffer, leng);
      ab_rfcvalue(act_cntl, valinfo, leng);
      IRfcParameter param = searchParameter(getinfo);
      if(param != null) {
         if(act_cntl.trace) {
            Trc.ab_rfctrc("Receiving parameter " + getinfo.name + JCoRuntime.CRLF);
         }

         param.setBytes(buffer);
      } else if(act_cntl.trace) {
         Trc.ab_rfctrc("***Discarding unrequested parameter " + getinfo.name + JCoRuntime.CRLF);
      }

   }

   static void ab_rfcvalue(final RfcIoOpenCntl act_cntl, final RfcValInfo info_p, final int leng) throws RfcGetException {
      RfcGetData_Input input = new RfcGetData_Input();
      input.handle = act_cntl;
      // With senderLeng 0 and mode 0, rfc_getdata takes its default branch, so the accepted length
      // is simply leng.
      input.senderLeng = 0;
      rfc_getdata(input, info_p, leng, 0);
   }

   static void rfc_getdata(final RfcGetData_Input pInput, final RfcValInfo valinfo, final int leng, final int mode) throws RfcGetException {
      // Mode 2 with a target buffer accepts the sender's length instead of the transmitted length;
      // every other case accepts leng.
      switch(mode) {
      case 2:
         if(valinfo.val_addr == null) {
            valinfo.imp_leng = leng;
         } else {
            valinfo.imp_leng = pInput.senderLeng;
         }
         break;
      default:
         valinfo.imp_leng = leng;
      }

      rfc_readData(pInput, valinfo.val_addr, valinfo.val_leng, leng);

      // In mode 2, when fewer bytes arrived than the accepted length, the buffer from index leng
      // to its end is filled with the last byte received. For example, senderLeng 8, leng 5 and
      // val_leng 10 give maxCopySize 8, so bytes 5 to 9 repeat byte 4.
      int maxCopySize = Math.min(valinfo.imp_leng, valinfo.val_leng);
      if (mode == 2 && valinfo.val_addr != null && leng < maxCopySize) {
         byte lastbyte = valinfo.val_addr[leng - 1];
         Arrays.fill(valinfo.val_addr, leng, valinfo.val_addr.length, lastbyte);
      }
      
      // The reported length is capped at the buffer size: leng 20 read into a 10-byte buffer in
      // mode 0 ends with imp_leng 10.
      if(valinfo.imp_leng > valinfo.val_leng) {
         valinfo.imp_leng = valinfo.val_leng;
      }

   }

   private static void rfc_readData(final RfcGetData_Input pInput, final byte[] pTarget, final int targetSize, final int readLeng) throws RfcGetException {
      // Only as many bytes as the target holds go into it, starting at offset 0; I/O failures are
      // rethrown as RfcGetException.
      int rfcLeng = Math.min(targetSize, readLeng);

      try {
         pInput.handle.ab_rfcread(pTarget, rfcLeng, 0);
      } catch (RfcIoException rioEx) {
         throw new RfcGetException(rioEx);
      }

      // When more was sent than fits, the surplus readLeng - targetSize bytes are requested with a
      // null target, so the reads cover the whole transmitted length. For example, readLeng 20 and
      // targetSize 10 read 10 bytes and then 10 more.
      if(targetSize < readLeng) {
         rfcLeng = readLeng - targetSize;

         try {
            pInput.handle.ab_rfcread(null, rfcLeng, 0);
         } catch (RfcIoException rioEx) {
            throw new RfcGetException(rioEx);
         }
      }

   }
}
