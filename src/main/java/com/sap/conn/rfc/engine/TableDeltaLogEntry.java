/*
 * One record of a table delta log: readFromBuffer decodes three big-endian ints from a 12-byte
 * buffer, and playback replays that operation on a caller-chosen table using the given row bytes.
 * Only table edits replay; control codes fail.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

public final class TableDeltaLogEntry
{
  private static final int LOG_OBJECT_CONFIRM    =  0;
  private static final int LOG_OBJECT_REJECT     =  1;
  private static final int LOG_PLAYBACK_START    =  2;
  private static final int LOG_PLAYBACK_END      =  3;
  public  static final int LOG_ITAB_APPEND       =  4;
  public  static final int LOG_ITAB_DELETE       =  5;
  public  static final int LOG_ITAB_INSERT       =  6;
  public  static final int LOG_ITAB_UPDATE       =  7;
  public  static final int LOG_ITAB_FREE         =  8;
  private static final int LOG_ITAB_DISCARD      =  9;
  public  static final int LOG_ITAB_REBUILD      = 10;
  public  static final int LOG_ITAB_CORRECTION   = 11;
  private static final int LOG_ITAB_POP          = 12;

  public int operation;
  public int objId;
  public int line;
  /**
   * Caller fills this before readFromBuffer: bytes 0-3 are the operation, 4-7 objId, 8-11 line;
   * for example 00 00 00 05 gives 5, LOG_ITAB_DELETE.
   */
  byte[] deltaLogBuffer = new byte[12];

  void readFromBuffer() {
    operation = RfcUtilities.byteArrayToInt(deltaLogBuffer,0);
    objId = RfcUtilities.byteArrayToInt(deltaLogBuffer,4);
    line = RfcUtilities.byteArrayToInt(deltaLogBuffer,8);
  }

  /**
   * readFromBuffer must run first; objId is not read here.
   */
  void playback(IRfcTable table, byte[] rfcData) throws RfcException {
    switch (operation) {

     case LOG_OBJECT_CONFIRM:
     case LOG_OBJECT_REJECT:
     case LOG_PLAYBACK_START:
     case LOG_PLAYBACK_END:
     case LOG_ITAB_DISCARD:
     case LOG_ITAB_POP:
       // These codes mark log or object events rather than row edits, so meeting one here is an
       // internal error.
       throw new RfcException(RfcRc.RFC_FAILURE, "Unexpected delta operation " + operation,
                              RfcErrorGroup.RFC_ERROR_INTERNAL, 0, false);

      case LOG_ITAB_APPEND:
        table.appendRow(rfcData);
        table.increaseNumBytes(rfcData.length);
        break;

      case LOG_ITAB_DELETE:
        table.deleteRow(line - 1);
        break;

      case LOG_ITAB_INSERT:
        // Opens an empty row first, then fills it with rfcData.
        table.insertRow(line - 1);
        table.setBytes(line - 1, rfcData);
        table.increaseNumBytes(rfcData.length);
        break;

      case LOG_ITAB_UPDATE:
      case LOG_ITAB_CORRECTION:
        // Overwrites the existing row, yet still adds the full new length to the byte count.
        table.setBytes(line - 1, rfcData);
        table.increaseNumBytes(rfcData.length);
        break;

      case LOG_ITAB_FREE:
        table.clear();
        break;

      // A rebuild entry leaves the table unchanged.
      case LOG_ITAB_REBUILD:
        // no operation
      break;

      default:
        throw new RfcException(RfcRc.RFC_FAILURE, "Unknown delta operation " + operation,
                               RfcErrorGroup.RFC_ERROR_INTERNAL, 0, false);
    }
  } // playback
}
