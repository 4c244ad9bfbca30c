/*
 * Lists the detailed outcomes of a receive or call operation. The constants carry no explicit
 * codes. RfcException.rfcGetToRc translates them to RfcRc, and RfcGetException.processGetRC maps
 * them to an error group and a trace decision.
 */
package com.sap.conn.rfc.exceptions;

/**
 * Status codes for the RfcGet() and RfcCall() method.
 */
public enum RfcGetRc {

  /**
   * Success
   */
  RFCGET_O_K,
  /**
   * Illegal RFC handle
   */
  RFCGET_ERROR_NOHANDLE,
  /**
   * Invalid document format
   */
  RFCGET_ERROR_FORMAT,
  /**
   * Read error
   */
  RFCGET_ERROR_READ,
  /**
   * Error at end of program
   */
  RFCGET_ERROR_ENDCHECK,
  /**
   * Invalid nodehandle
   */
  RFCGET_ERROR_TREE,
  /**
   * RFC_MESSAGE
   */
  RFCGET_ERROR_MESSAGE,
  /**
   * RFC_EXCEPTION
   */
  RFCGET_ERROR_EXCEPTION,
  /**
   * Callback occurred
   */
  RFCGET_CALL_BACK,
  /**
   * Connection/session closed
   */
  RFCGET_CLOSED,
  /**
   * Out of memory
   */
  RFCGET_MEMORY_INSUFFICIENT,
  /**
   * Invalid parameter
   */
  RFCGET_INVALID_PARAMETER,
  /**
   * Error during conversion
   */
  RFCGET_ERROR_CONVERSION,
  /**
   * Protocol problem
   */
  RFCGET_INVALID_PROTOCOL,
  /**
   * Connection/session closed, but with a CPI-C dump on the other side
   */
  RFCGET_CLOSED_DUMP,
  /**
   * ABAP class exception
   */
  RFCGET_ERROR_CLASS_EXCEPTION,
  /**
   * Command not supported
   */
  RFCGET_ERROR_UNSUPPORTED,
  /**
   * Produced from RFCIO_ERROR_CONNECTION_CANCELLED, grouped as RFC_ERROR_REQUEST_CANCELLED, and
   * traced only at info level.
   */
  RFCGET_ERROR_CONNECTION_CANCELED;

}
