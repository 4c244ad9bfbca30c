/*
 * Signals a failure at the RFC engine's I/O level as an IOException carrying an RfcIoRc and a
 * derived RfcErrorGroup. The constructor fixes the code and maps it to a group in processIoRC.
 * Unless told otherwise, it also writes the toString text to the critical trace at once, so each
 * instance is logged when it is created.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.Trc;

import java.io.IOException;

/**
 * This exception is thrown in the following event: a problem occurred during the processing on RFC engine level.
 */
public final class RfcIoException extends IOException {

  private static final long serialVersionUID = 310720220812L;

  private RfcIoRc ioRc;
  private RfcErrorGroup errorGroup;

  public RfcIoException(RfcIoRc iorc, String message) {
    this(iorc, message, true);
  }

  public RfcIoException(RfcIoRc iorc, String message, boolean writeErrorLog) {
    // A null or empty message is replaced by a fixed text before it reaches the trace.
    super(message != null && message.length() != 0 ? message : "no message received");
    this.ioRc = iorc;
    processIoRC();
    if (writeErrorLog) {
      Trc.criticalTrace(null, toString());
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(300);
    sb.append(">RfcIoException:").append(JCoRuntime.CRLF);
    sb.append("\tmessage: ");
    sb.append(getMessage()).append(JCoRuntime.CRLF);
    sb.append("\treturn code: ");
    sb.append(ioRc.name());
    sb.append("<");
    sb.append(JCoRuntime.CRLF);
    return sb.toString();
  }

  public RfcIoRc getIoRc() {
    return ioRc;
  }

  public RfcErrorGroup getErrorGroup() {
    return errorGroup;
  }

  /**
   * Out of memory counts as a resource problem, RFCIO_ERROR_NO_DATA as a protocol problem and a
   * remote-error deallocation as a partner system failure. Codes not listed, including RFCIO_O_K,
   * fall to RFC_ERROR_SYSTEM_FAILURE.
   */
  private void processIoRC() {
    switch (ioRc) {
      case RFCIO_ERROR_NOMEM:
        errorGroup = RfcErrorGroup.RFC_ERROR_RESOURCE;
        break;
      case RFCIO_ERROR_SYSERROR:
        errorGroup = RfcErrorGroup.RFC_ERROR_COMMUNICATION;
        break;
      case RFCIO_ERROR_NO_DATA:
        errorGroup = RfcErrorGroup.RFC_ERROR_PROTOCOL;
        break;
      case RFCIO_ERROR_DEALLOCATED:
      case RFCIO_ERROR_DEALLOCATED_NORMAL:
        errorGroup = RfcErrorGroup.RFC_ERROR_COMMUNICATION;
        break;
      case RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
        errorGroup = RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE;
        break;
      case RFCIO_ERROR_RFCLG_INTERNAL:
        errorGroup = RfcErrorGroup.RFC_ERROR_COMMUNICATION;
        break;
      case RFCIO_ERROR_CONNECTION_CANCELLED:
        errorGroup = RfcErrorGroup.RFC_ERROR_REQUEST_CANCELLED;
        break;
      case RFCIO_ERROR_CANCELLED:
        errorGroup = RfcErrorGroup.RFC_ERROR_CANCELLED;
        break;
      case RFCIO_ERROR_BUSY:
        errorGroup = RfcErrorGroup.RFC_ERROR_BUSY;
        break;
      case RFCIO_ERROR_REGISTRATION_DENIED:
        errorGroup = RfcErrorGroup.RFC_ERROR_REGISTRATION_DENIED;
        break;
      default:
        errorGroup = RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE;
        break;
    }
  }
}
