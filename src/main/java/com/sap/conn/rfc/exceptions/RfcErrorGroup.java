/*
 * Defines the coarse failure categories that the RFC exception classes attach to every error, each
 * with a fixed numeric code from 101 to 113 in declaration order. RfcIoException and
 * RfcGetException derive a group from their detailed return codes, and RfcException copies or
 * receives it.
 */
package com.sap.conn.rfc.exceptions;

/**
 * This enumeration specifies the error group of an error
 * occurred on a RFC connection.
 */
public enum RfcErrorGroup {

  /**
   * Always the local side of the connection, the local application program, is the reason for the failure
   */
  RFC_ERROR_PROGRAM(101),

  /**
   * The network communication failed e.g. connection breakdown, connection timeout
   */
  RFC_ERROR_COMMUNICATION(102),

  /**
   * The logon on the partner system failed
   */
  RFC_ERROR_LOGON_FAILURE(103),

  /**
   * The partner system detected an internal error that prevented normal continuation
   */
  RFC_ERROR_SYSTEM_FAILURE(104),
  /**
   * Assigned by RfcGetException when the partner reported an application exception, that is for
   * RFCGET_ERROR_EXCEPTION.
   */
  RFC_ERROR_APPLICATION_EXCEPTION(105),
  /**
   * The partner system ran out of resources e.g. network connections, memory
   */
  RFC_ERROR_RESOURCE(106),
  /**
   * A protocol error occurred during the communication
   */
  RFC_ERROR_PROTOCOL(107),
  /**
   * An internal error occurred during the processing on the client side
   */
  RFC_ERROR_INTERNAL(108),
  /**
   * Assigned by RfcIoException for RFCIO_ERROR_CANCELLED, and kept apart from
   * RFC_ERROR_REQUEST_CANCELLED below.
   */
  RFC_ERROR_CANCELLED(109),
  /**
   * All available server threads or taskhandles are busy
   */
  RFC_ERROR_BUSY(110),
  /**
   * An ABAP class exception was raised
   */
  RFC_ERROR_CLASS_EXCEPTION(111),
  /**
   * The request has been canceled through a different thread
   */
  RFC_ERROR_REQUEST_CANCELLED(112),
  /**
   * Assigned by RfcIoException for RFCIO_ERROR_REGISTRATION_DENIED.
   */
  RFC_ERROR_REGISTRATION_DENIED(113);

  RfcErrorGroup(int code) {
    this.code = code;
  }

  /**
   * Returns the numeric representation of the error group.
   * Valid error group codes are 101 - 113.
   * @return the code
   */
  public int getCode() {
    return code;
  }

  private final int code;
}
