/*
 * Writes the request and response payloads of an RFC call as a sequence of RfcPut records on an
 * RfcIoOpenCntl. ab_rfccxt2 writes a call header through RfcCallNew, then the parameters, then an
 * end record. ab_rfcbxt_withoutFlush writes the reply parameters and no end record. Both pick one
 * of three encodings from the connection state: the CbRfc serializer, basXML, or classic
 * per-parameter records where tables are written by rfc_table. Connection flags such as
 * send_logged_on_user and resetRequestReceived are consumed and cleared here, so their records go
 * out once.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.BasXMLWriter;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.engine.cbrfc.serialize.CbRfcSerializer;
import com.sap.conn.rfc.engine.cbrfc.serialize.CbRfcSerializerSupplyOutWrapper;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;

public final class RfcCall {

  /**
   * Minimum payload size from which compression is used.
   */
  public static final int COMPRESSION_MINIMUM_TABLE_SIZE = 8 * 1024;

  private RfcCall() {
  }

  /**
   * Writes record 1280, then optional UUID and user records, then the parameters, then an optional
   * 1315 record. Unlike ab_rfccxt2 it never calls RfcPut.ab_rfcend and never sends supplied-output
   * info (the CbRfc path passes false and null exports).
   */
  static void ab_rfcbxt_withoutFlush(RfcIoOpenCntl act_cntl, IRfcParameter[] importing_abap, IRfcParameter[] changing, IRfcTable[] tables) throws RfcIoException {

    RfcPut.ab_rfcput(act_cntl, 1280);

    // add uuid
    if (act_cntl.rfc_uuid_set) {
      RfcPut.ab_rfcput(act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
      if (act_cntl.trace) {
        Trc.ab_rfctrc("UUID: RfcBackNew sent the uuid to the partner: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
      }
    }

    if (act_cntl.send_logged_on_user) {

      // Cleared before writing, so the user record is sent for only one reply even if a later put
      // throws.
      act_cntl.send_logged_on_user = false;

      if (act_cntl.userid == null) {
        // A null userid still sends record 336, just with no string payload.
        RfcPut.ab_rfcput(act_cntl, 336);
      } else {
        RfcPut.ab_rfcput_string(act_cntl, 336, act_cntl.userid);
      }
      if (act_cntl.trace) {
        Trc.ab_rfctrc("RfcBackNew sent the logged on user to the partner: " + act_cntl.userid + JCoRuntime.CRLF);
      }

    }

    // The CbRfc format needs a nonzero fixed format and a protocol version of 0 or at least 5.
    // Otherwise basXML is used if the connection allows it, else classic records.
    if ((act_cntl.serializationFormatFix != 0) && ((act_cntl.version >= 5) || (act_cntl.version == 0))) {
      // Transport serialization format
      cbRfcSerialize(act_cntl, importing_abap, null, changing, tables, false);
    } else if (act_cntl.useBasXML) {
      send_as_basxml(act_cntl, importing_abap, changing, tables);
    } else {
      rfc_extdata(act_cntl, importing_abap, changing, tables);
    }

    if (act_cntl.resetRequestReceived) {

      act_cntl.resetRequestReceived = false;

      // The flag is cleared for every own_type, but record 1315 is only written when own_type is
      // 'W'.
      if (act_cntl.own_type == 'W') {
        RfcPut.ab_rfcput(act_cntl, 1315);
      }

    }
  }

  /**
   * Sends an 8-byte header (row length, then row count, each as 4 bytes from intAsByteArray) and
   * then the rows. Bit 2 of protocol asks for LZ, bit 1 for trailing-run trimming. For example
   * protocol 3 with 100 rows of 50 bytes gives 5000 bytes, which is too small for LZ, so it falls
   * back to trimming.
   */
  private static void rfc_table(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
    int rc;
    byte[] tabinfo = new byte[8];
    byte[] tmp = RfcUtilities.intAsByteArray(table.getRowLength());
    System.arraycopy(tmp, 0, tabinfo, 0, 4);
    tmp = RfcUtilities.intAsByteArray(table.getNumRows());
    System.arraycopy(tmp, 0, tabinfo, 4, 4);

    RfcPut.ab_rfcput(act_cntl, 770, tabinfo, tabinfo.length, 0);

    int compress = (act_cntl.protocol & 3);

    // ITAB compression?
    if ((compress & 2) != 0) {

      rc = send_table_lz(act_cntl, table);

      if (rc == 0) {
        return;
      }

      // LZ declined or failed, so only bit 1 can still apply and the rows are sent uncompressed or
      // trimmed.
      compress &= ~2; // continue with other compression
    }

    if ((compress & 1) != 0) {
      send_table_space(act_cntl, table);
    } else {
      // no compression
      send_table(act_cntl, table, 771);
    }
  }

  /**
   * Returns 1 when the table is at most 8192 bytes, the nonzero code from ItStream.compress on
   * failure, and 0 after sending. A nonzero result writes nothing, which lets rfc_table fall back.
   */
  private static int send_table_lz(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
    int tsize = table.getNumRows() * table.getRowLength();

    if (tsize <= COMPRESSION_MINIMUM_TABLE_SIZE) {
      return 1;
    }

    IRfcTable lzTable = new LZTable("*LZ*");

    int rc = ItStream.compress(lzTable, table);

    if (rc != 0) {
      return rc;
    }

    send_table(act_cntl, lzTable, 773);

    /* end of LZ compressed table */
    RfcPut.ab_rfcput(act_cntl, 774);

    // Records the compressed size on the source table, for example 20 compressed rows of 512 bytes
    // gives 10240.
    table.setNumBytes(lzTable.getNumRows() * lzTable.getRowLength());

    return 0;
  }

  /**
   * Writes one record per row with the given id, each row at its full byte length.
   */
  private static void send_table(RfcIoOpenCntl act_cntl, IRfcTable table, int rfcid) throws RfcIoException {
    for (int i = 0; i < table.getNumRows(); i++) {
      byte[] entry = table.getBytes(i);
      RfcPut.ab_rfcput(act_cntl, rfcid, entry, entry.length, 0);
    }
  }

  /**
   * Sends each row without its trailing run of identical bytes, keeping one byte of that run. For
   * a 5-byte row "AB" plus three spaces, the scan stops at 'B' (i=1), so sendleng is 3 and "AB "
   * is sent. A row whose bytes are all equal sends 1 byte. The run may be any repeated byte, not
   * only a space.
   */
  private static void send_table_space(RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
    int leng = table.getRowLength();
    int fill = table.getNumRows();
    int totalBytes = 0;

    for (int count = 0; count < fill; count++) {

      byte[] entry = table.getBytes(count);

      int sendleng = 0;
      byte lastbyte = entry[leng - 1];
      for (int i = leng - 1; i >= 0; i--) {
        if (entry[i] != lastbyte) {
          sendleng = i + 2; // one byte of the trailing run is kept
          break;
        }
        lastbyte = entry[i];
      }
      if (sendleng == 0) {
        sendleng = 1;
      }

      totalBytes += sendleng;
      RfcPut.ab_rfcput(act_cntl, 772, entry, sendleng, 0);
    }

    // Stores the sum of the trimmed lengths as the byte count actually sent.
    table.setNumBytes(totalBytes);
  }

  private static void RfcCallEnd(RfcIoOpenCntl act_cntl) throws RfcIoException {
    RfcPut.ab_rfcend(act_cntl);
  }

  /**
   * Writes the call header: 1282, an optional class-exception mode, the release string, the
   * function name, then flags that depend on connection state. The UUID and client id records come
   * last.
   */
  private static void RfcCallNew(RfcIoOpenCntl act_cntl, String function, boolean useBasXML, AbapClassException.Mode classExceptionMode) throws RfcIoException {

    RfcPut.ab_rfcput(act_cntl, 1282);

    // A string comparison against partner_rel. "753" passes because '5' > '2', and "46C" fails
    // because '4' < '7'. A null release never sends the mode byte.
    if ((classExceptionMode != AbapClassException.Mode.OFF) && (act_cntl.partner_rel != null) && ("72".compareTo(act_cntl.partner_rel) <= 0)) {
      byte[] object_exceptions_on = new byte[1];
      // EXCEPTION_CHAIN is sent as 2, and any other mode that is not OFF is sent as 1.
      object_exceptions_on[0] = (classExceptionMode == AbapClassException.Mode.EXCEPTION_CHAIN) ? (byte) 2 : (byte) 1;
      RfcPut.ab_rfcput(act_cntl, 1057, object_exceptions_on, 1, 0);
    }

    RfcPut.ab_rfcput_string(act_cntl, 11, "753");
    RfcPut.ab_rfcput_string(act_cntl, 258, function);

    // Only for stateless connections that are not yet accepted.
    if (act_cntl.isStateless() && !act_cntl.accepted) {
      RfcPut.ab_rfcput(act_cntl, 1314);
    }

    // Record 823 is written when delta management is off, or when basXML is chosen by both the
    // caller and the connection and no fixed serialization format is set.
    if (!act_cntl.useDeltaManagement || ((useBasXML && act_cntl.useBasXML) && (act_cntl.serializationFormatFix == 0))) {
      // do not use delta management for basXML.
      RfcPut.ab_rfcput(act_cntl, 823);
    }

    // add uuid
    if (act_cntl.rfc_uuid_set) {
      RfcPut.ab_rfcput(act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
      if (act_cntl.trace) {
        Trc.ab_rfctrc("UUID: RfcCallNew sent the uuid to the partner: " + GUID.toString(act_cntl.rfc_uuid) + JCoRuntime.CRLF);
      }
    }

    // send client info only for a new connection
    if ((act_cntl.th_client_id != null) && (!act_cntl.accepted)) {
      RfcPut.ab_rfcput(act_cntl, 305, act_cntl.th_client_id, act_cntl.th_client_id.length, 0);
    }

  }

  /**
   * Header, then parameters, then ab_rfcend through RfcCallEnd. Supplied-output info goes out in
   * every path, but on the CbRfc path only when rfc_role is 'C'.
   */
  static void ab_rfccxt2(RfcIoOpenCntl act_cntl, String function, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap, IRfcParameter[] changing, IRfcTable[] tables, boolean useBasXML, AbapClassException.Mode classExceptionMode) throws RfcIoException {

    RfcCallNew(act_cntl, function, useBasXML, classExceptionMode);

    if ((act_cntl.serializationFormatFix != 0) && ((act_cntl.version >= 5) || (act_cntl.version == 0))) {
      // Transport serialization format
      cbRfcSerialize(act_cntl, importing_abap, exporting_abap, changing, tables, (act_cntl.rfc_role == 'C'));
    } else {
      // basXML needs both the caller's useBasXML argument and the connection's flag. Otherwise the
      // classic records are used.
      if ((useBasXML) && (act_cntl.useBasXML)) {
        sendIsSuppliedInfo(act_cntl, exporting_abap, changing);
        send_as_basxml(act_cntl, importing_abap, changing, tables);
      } else {
        sendIsSuppliedInfo(act_cntl, exporting_abap, changing);
        rfc_extdata(act_cntl, importing_abap, changing, tables);
      }
    }

    RfcCallEnd(act_cntl);

  }

  /**
   * Writes marker 1298 and then one 517 record per exporting and changing parameter name. Null
   * arrays are skipped, but every element of a non-null array is dereferenced.
   */
  private static void sendIsSuppliedInfo(RfcIoOpenCntl act_cntl, IRfcParameter[] exporting_abap, IRfcParameter[] changing) throws RfcIoException {

    RfcPut.ab_rfcput(act_cntl, 1298);

    if (exporting_abap != null) {
      for (int i = 0; i < exporting_abap.length; i++) {
        RfcPut.ab_rfcput_string(act_cntl, 517, exporting_abap[i].getName());
      }
    }
    if (changing != null) {
      for (int i = 0; i < changing.length; i++) {
        RfcPut.ab_rfcput_string(act_cntl, 517, changing[i].getName());
      }
    }
  }

  private static void send_as_basxml(RfcIoOpenCntl act_cntl, IRfcParameter[] importing_abap, IRfcParameter[] changing, IRfcTable[] tables) throws RfcIoException {

    try {

      // The same protocol bit 2 that enables LZ in rfc_table switches on compression in the basXML
      // stream.
      boolean compressionEnabledForConnection = (act_cntl.protocol & 2) != 0;

      BasXMLWriter writer = new BasXMLWriter(new BasXMLOutputStream(act_cntl, compressionEnabledForConnection));

      if (importing_abap != null) {
        for (int i = 0; i < importing_abap.length; i++) {
          if (importing_abap[i] instanceof SerializationAware) {
            try {
              ((SerializationAware) importing_abap[i]).accept(writer);
            } catch (RfcGetException ignore) {
            }
          } else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING basXML Writer: Ignoring ABAP import parameter " + importing_abap[i].getName() + " as it is not basXML aware (" + importing_abap[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
      if (changing != null) {
        for (int i = 0; i < changing.length; i++) {
          if (changing[i] instanceof SerializationAware) {
            try {
              ((SerializationAware) changing[i]).accept(writer);
            } catch (RfcGetException ignore) {
            }
          } else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING basXML Writer: Ignoring changing parameter " + changing[i].getName() + " as it is not basXML aware (" + changing[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
      if (tables != null) {
        for (int i = 0; i < tables.length; i++) {
          if (tables[i] instanceof SerializationAware) {
            try {
              ((SerializationAware) tables[i]).accept(writer);
            } catch (RfcGetException ignore) {
            }
          } else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING basXML Writer: Ignoring table parameter " + tables[i].getName() + " as it is not basXML aware (" + tables[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }

      // Closing the writer is what completes the basXML output. RfcIoException is rethrown, but
      // other IOExceptions end the method without an exception.
      writer.close();

    } catch (RfcIoException rioe) {
      throw rioe;
    } catch (IOException ignore) {
    }
  }

  /**
   * Picks the write format, then visits the parameters in a fixed order: supplied-output info for
   * exports and changing (client only), then importing, changing, and tables. Null elements are
   * skipped. Warnings for parameters that are not SerializationAware are traced regardless of the
   * trace flag.
   */
  private static void cbRfcSerialize(RfcIoOpenCntl act_cntl, IRfcParameter[] importing_abap, IRfcParameter[] exporting_abap, IRfcParameter[] changing, IRfcTable[] tables, boolean sendSuppliedInfo) throws RfcIoException {
    // choose the write format from the estimated payload size

    determineActualWriteSerializationFormat(act_cntl, importing_abap, changing, tables);

    CbRfcSerializer serializer = new CbRfcSerializer(act_cntl);

    if (sendSuppliedInfo) {
      // supplied output info is only sent when calling as client

      CbRfcSerializerSupplyOutWrapper serializeSuppOutWrapper = new CbRfcSerializerSupplyOutWrapper(serializer, act_cntl.trace);

      if (exporting_abap != null) {
        for (int i = 0; i < exporting_abap.length; i++) {
          if (exporting_abap[i] != null) {
            if (exporting_abap[i] instanceof SerializationAware) {
              try {
                ((SerializationAware) exporting_abap[i]).accept(serializeSuppOutWrapper);
              } catch (RfcGetException ignore) {
              }
            } else {
              Trc.ab_rfctrc("WARNING CbRfc Writer: Ignoring ABAP export parameter " + exporting_abap[i].getName() + " as it is not CbRfc aware (" + exporting_abap[i].getClass().getName() + ')' + JCoRuntime.CRLF);
            }
          }
        }
      }
      if (changing != null) {
        for (int i = 0; i < changing.length; i++) {
          if (changing[i] != null) {
            if (changing[i] instanceof SerializationAware) {
              try {
                ((SerializationAware) changing[i]).accept(serializeSuppOutWrapper);
              } catch (RfcGetException ignore) {
              }
            } else {
              Trc.ab_rfctrc("WARNING CbRfc Writer: Ignoring changing parameter " + changing[i].getName() + " as it is not CbRfc aware (" + changing[i].getClass().getName() + ')' + JCoRuntime.CRLF);
            }
          }
        }
      }
    }

    if (importing_abap != null) {
      for (int i = 0; i < importing_abap.length; i++) {
        if (importing_abap[i] != null) {
          if (importing_abap[i] instanceof SerializationAware) {
            try {
              ((SerializationAware) importing_abap[i]).accept(serializer);
            } catch (RfcGetException ignore) {
            }
          } else {
            Trc.ab_rfctrc("WARNING CbRfc Writer: Ignoring ABAP import parameter " + importing_abap[i].getName() + " as it is not CbRfc aware (" + importing_abap[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
    }

    if (changing != null) {
      // Wraps only the changing visits, so importing and table parameters are serialized with the
      // flag false.
      serializer.setChangingParam(true); // following parameters are changing parameters
      for (int i = 0; i < changing.length; i++) {
        if (changing[i] != null) {
          if (changing[i] instanceof SerializationAware) {
            try {
              ((SerializationAware) changing[i]).accept(serializer);
            } catch (RfcGetException ignore) {
            }
          } else {
            Trc.ab_rfctrc("WARNING CbRfc Writer: Ignoring changing parameter " + changing[i].getName() + " as it is not CbRfc aware (" + changing[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
      serializer.setChangingParam(false);
    }
    if (tables != null) {
      for (int i = 0; i < tables.length; i++) {
        if (tables[i] != null) {
          if (tables[i] instanceof SerializationAware) {
            try {
              ((SerializationAware) tables[i]).accept(serializer);
            } catch (RfcGetException ignore) {
            }
          } else {
            Trc.ab_rfctrc("WARNING CbRfc Writer: Ignoring table parameter " + tables[i].getName() + " as it is not CbRfc aware (" + tables[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
    }

    // Called after all the visits, so the serializer sees the complete parameter list before
    // finishing.
    serializer.close();
  }

  /**
   * Acts only when the fixed format is 25041. It adds up sizes cumulatively and returns at the
   * first group that reaches 8192. For example, 3000 for importing plus 2000 for changing plus
   * 4000 for tables gives 9000, which selects 25041; anything under 8192 selects 8657. For other
   * fixed formats serializationFormatWrite is left unchanged.
   */
  private static void determineActualWriteSerializationFormat(RfcIoOpenCntl act_cntl, IRfcParameter[] importing_abap, IRfcParameter[] changing, IRfcTable[] tables) {
    if (act_cntl.serializationFormatFix == 25041) {
      // determine whether to write data uncompressed or compressed

      int estimatedNumBytes = getEstimatedNumBytes(importing_abap);
      if (estimatedNumBytes >= COMPRESSION_MINIMUM_TABLE_SIZE) {
        act_cntl.serializationFormatWrite = 25041;
        return;
      }
      estimatedNumBytes += getEstimatedNumBytes(changing);
      if (estimatedNumBytes >= COMPRESSION_MINIMUM_TABLE_SIZE) {
        act_cntl.serializationFormatWrite = 25041;
        return;
      }
      estimatedNumBytes += getEstimatedNumBytes(tables);
      if (estimatedNumBytes >= COMPRESSION_MINIMUM_TABLE_SIZE) {
        act_cntl.serializationFormatWrite = 25041;
      } else {
        act_cntl.serializationFormatWrite = 8657;
      }

    }
  }

  /**
   * Each table counts as row length times row count, and null entries add nothing.
   */
  private static int getEstimatedNumBytes(IRfcTable[] tables) {
    int sum = 0;
    if (tables != null) {
      for (int i = 0; i < tables.length; i++) {
        if (tables[i] != null) {
          sum += tables[i].getRowLength() * tables[i].getNumRows();
        }
      }
    }
    return sum;
  }

  private static int getEstimatedNumBytes(IRfcParameter[] parameters) {
    int sum = 0;
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        if (parameters[i] != null) {
          sum += parameters[i].getEstimatedNumBytes();
        }
      }
    }
    return sum;
  }

  /**
   * For each importing and changing parameter, type 42 writes its own XML stream. Any other type
   * sends its name (513) followed by its bytes, either scrambled (516) or plain (515). Each table
   * sends its name (769), an optional delta id (816), and then its header and rows through
   * rfc_table. Array elements are not null-checked.
   */
  private static void rfc_extdata(RfcIoOpenCntl act_cntl, IRfcParameter[] importing_abap, IRfcParameter[] changing, IRfcTable[] tables) throws RfcIoException {

    if (importing_abap != null) {
      for (int i = 0; i < importing_abap.length; i++) {
        if (importing_abap[i].getType() == 42) {
          ((IRfcComplexParameter) importing_abap[i]).sendXmlDataStream(act_cntl);
        } else {
          RfcPut.ab_rfcput_string(act_cntl, 513, importing_abap[i].getName());
          byte[] tmp = importing_abap[i].getBytes();
          if (act_cntl.scrambleParameters) {
            RfcPut.ab_rfcscrput(act_cntl, 516, tmp, tmp.length);
          } else {
            RfcPut.ab_rfcput(act_cntl, 515, tmp, tmp.length, 0);
          }
        }
      }
    }

    if (changing != null) {
      for (int i = 0; i < changing.length; i++) {
        if (changing[i].getType() == 42) {
          ((IRfcComplexParameter) changing[i]).sendXmlDataStream(act_cntl);
        } else {
          RfcPut.ab_rfcput_string(act_cntl, 513, changing[i].getName());
          byte[] tmp = changing[i].getBytes();
          if (act_cntl.scrambleParameters) {
            RfcPut.ab_rfcscrput(act_cntl, 516, tmp, tmp.length);
          } else {
            RfcPut.ab_rfcput(act_cntl, 515, tmp, tmp.length, 0);
          }
        }
      }
    }

    if (tables != null) {
      for (int i = 0; i < tables.length; i++) {

        RfcPut.ab_rfcput_string(act_cntl, 769, tables[i].getName());

        // send table id for the delta management
        if (act_cntl.useDeltaManagement) {

          // Asks the control block for the id of this table before the rows are sent, so the id
          // precedes the data in the stream.
          int tableId = act_cntl.getNextTableId(tables[i]);
          byte[] objIdBytes = RfcUtilities.intAsByteArray(tableId);
          RfcPut.ab_rfcput(act_cntl, 816, objIdBytes, objIdBytes.length, 0);
          if (act_cntl.trace) {
            Trc.ab_rfctrc("Send delta ID " + tableId + " for table " + tables[i].getName() + JCoRuntime.CRLF);
          }

        }

        rfc_table(act_cntl, tables[i]);
      }
    }

  }

}
