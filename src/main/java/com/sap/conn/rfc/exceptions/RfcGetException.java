/*
 * Represents a failure while receiving a reply from the partner. It is built from a detailed
 * RfcGetRc, from an RfcIoException whose code is translated into an RfcGetRc, or from
 * class-exception info. Every constructor path ends in processGetRC, which derives the
 * RfcErrorGroup and decides how the failure is traced. Message data and class-exception info are
 * stored afterwards and later read by RfcException, which wraps this exception and translates its
 * code.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.AbapClassExceptionInfo;
import com.sap.conn.jco.rt.DefaultRemoteContext;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.Trc;

/**
 * This exception is to be thrown in the following event: a problem occurred during the read/receive function
 * on the RFC+CPIC engine.
 */
public final class RfcGetException extends Exception {

  private static final long serialVersionUID = 310720220812L;

  private RfcGetRc get_rc;
  private RfcErrorGroup errorGroup;
  private String m_msgId;
  private char m_msgTy;
  private String m_msgNo;
  private String[] messageParameters;
  private AbapClassExceptionInfo classExceptionInfo;

  /**
   * Creates a RfcGetException.
   *
   * @param get_rc the RfcGetRc return code of the RFCGet method
   * @param message the String message describing in human readable format the problem
   * @param cause the cause of this exception
   */
  public RfcGetException(RfcGetRc get_rc, String message, Throwable cause) {
    // A null or empty message is replaced so that traces and getMessage always have text; the
    // RfcIoException-based constructor below does not make this substitution.
    super(message != null && message.length() != 0 ? message : "no message received", cause);
    this.get_rc = get_rc;
    processGetRC();
  }

  public RfcGetException(RfcGetRc get_rc, String message) {
    this(get_rc, message, null);
  }

  public RfcGetException(RfcGetRc get_rc, Throwable cause) {
    this(get_rc, cause.getMessage(), cause);
  }

  /**
   * Translates the I/O code. Both deallocation variants become RFCGET_CLOSED, a remote-error
   * deallocation becomes RFCGET_CLOSED_DUMP (system failure), and any code not listed becomes
   * RFCGET_ERROR_READ (communication), which processGetRC then writes to the critical trace.
   */
  public RfcGetException(String message, RfcIoException cause) {
    super(message, cause);
    switch (cause.getIoRc()) {
      case RFCIO_ERROR_DEALLOCATED:
      case RFCIO_ERROR_DEALLOCATED_NORMAL:
        this.get_rc = RfcGetRc.RFCGET_CLOSED;
        break;
      case RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
        this.get_rc = RfcGetRc.RFCGET_CLOSED_DUMP;
        break;
      case RFCIO_ERROR_MESSAGE:
        this.get_rc = RfcGetRc.RFCGET_ERROR_MESSAGE;
        break;
      case RFCIO_ERROR_CONNECTION_CANCELLED:
        this.get_rc = RfcGetRc.RFCGET_ERROR_CONNECTION_CANCELED;
        break;
      default:
        this.get_rc = RfcGetRc.RFCGET_ERROR_READ;
        break;
    }
    processGetRC();
  }

  /**
   * Creates an RfcGetException.
   *
   * @param ioex the inner RfcIoException
   */
  public RfcGetException(RfcIoException ioex) {
    this(ioex.getMessage(), ioex);
  }

  /**
   * Creates an RfcGetException that wraps a class exception from the back end.
   *
   * @param classExceptionInfo the ABAP class exception information
   */
  public RfcGetException(AbapClassExceptionInfo classExceptionInfo) {
    this(RfcGetRc.RFCGET_ERROR_CLASS_EXCEPTION, "The communication partner raised an ABAP class exception", null);
    // Assigned after the delegated constructor has already run processGetRC. That method uses only
    // the code and message, so the late assignment changes neither the group nor the trace.
    this.classExceptionInfo = classExceptionInfo;
  }

  /**
   * Creates a RfcGetException.
   *
   * @param get_rc the RfcGetRc return code of the RFCGet method
   * @param message the String message describing in human readable format the problem
   * @param msgId the String SAP ABAP Message ID that uniquely identifies the error
   * @param msgTy the char SAP ABAP Message Type
   * @param msgNo the String SAP ABAP Message Number
   * @param msgv1 the String SAP ABAP Message Parameter passed to the original message
   * @param msgv2 the String SAP ABAP Message Parameter passed to the original message
   * @param msgv3 the String SAP ABAP Message Parameter passed to the original message
   * @param msgv4 the String SAP ABAP Message Parameter passed to the original message
   */
  public RfcGetException(RfcGetRc get_rc, String message, String msgId, char msgTy, String msgNo, String msgv1, String msgv2, String msgv3, String msgv4) {
    // The message fields are stored only for the two message-carrying codes; for any other code
    // the message ID, type, number and parameters are dropped.
    this(get_rc, message, null);
    switch (get_rc) {
      case RFCGET_ERROR_MESSAGE:
      case RFCGET_ERROR_EXCEPTION:
        m_msgId = msgId;
        m_msgTy = msgTy;
        m_msgNo = msgNo;
        messageParameters = new String[]{msgv1, msgv2, msgv3, msgv4};
        break;
      default:
    }
  }

  /**
   * Returns the RfcGetRc detailed reason for this exception.
   *
   * @return the RfcGetRc return code
   * @see com.sap.conn.rfc.exceptions.RfcGetRc
   */
  public RfcGetRc getRc() {
    return get_rc;
  }

  public RfcErrorGroup getErrorGroup() {
    return errorGroup;
  }

  /**
   * Must run after get_rc is set. The first switch picks the group, and unlisted codes such as
   * RFCGET_ERROR_MESSAGE or RFCGET_ERROR_FORMAT fall to RFC_ERROR_SYSTEM_FAILURE. The second
   * switch keeps expected outcomes (messages, exceptions, close, callback) out of the trace, logs
   * cancellation at info level, and writes every other code, including read errors, to the
   * critical trace.
   */
  private void processGetRC() {
    switch (get_rc) {
      case RFCGET_ERROR_EXCEPTION:
        errorGroup = RfcErrorGroup.RFC_ERROR_APPLICATION_EXCEPTION;
        break;
      case RFCGET_ERROR_READ:
      case RFCGET_CLOSED:
        errorGroup = RfcErrorGroup.RFC_ERROR_COMMUNICATION;
        break;
      case RFCGET_CALL_BACK:
        errorGroup = RfcErrorGroup.RFC_ERROR_PROTOCOL;
        break;
      case RFCGET_CLOSED_DUMP:
        errorGroup = RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE;
        break;
      case RFCGET_ERROR_CLASS_EXCEPTION:
        errorGroup = RfcErrorGroup.RFC_ERROR_CLASS_EXCEPTION;
        break;
      case RFCGET_ERROR_CONNECTION_CANCELED:
        errorGroup = RfcErrorGroup.RFC_ERROR_REQUEST_CANCELLED;
        break;
      default:
        errorGroup = RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE;
        break;
    }
    switch (get_rc) {
      case RFCGET_ERROR_MESSAGE:
      case RFCGET_ERROR_EXCEPTION:
      case RFCGET_CLOSED:
      case RFCGET_CALL_BACK:
      case RFCGET_ERROR_CLASS_EXCEPTION:
        break;
      case RFCGET_ERROR_CONNECTION_CANCELED:
        Trc.generalInfo(null, createErrorMsg());
        break;
      default:
        Trc.criticalTrace(null, createErrorMsg());
        break;
    }
  }

  /**
   * Produces the trace entry, for example ">RfcGetException (rc=RFCGET_ERROR_READ) message: ..."
   * followed by a closing "<RfcGetException" line.
   */
  private String createErrorMsg() {
    StringBuilder sb = new StringBuilder(100);
    sb.append(">RfcGetException (rc=");
    sb.append(get_rc);
    sb.append(") message: ");
    sb.append(getMessage());
    sb.append(JCoRuntime.CRLF);
    sb.append("<RfcGetException");
    sb.append(JCoRuntime.CRLF);
    return sb.toString();
  }

  public char getMessageType() {
    return m_msgTy;
  }

  public String[] getMessageParameters() {
    return messageParameters;
  }

  public String getMessageClass() {
    return m_msgId;
  }

  public String getMessageNumber() {
    return m_msgNo;
  }

  /**
   * Package-private; RfcException reads it when wrapping a class exception.
   */
  AbapClassExceptionInfo getClassExceptionInfo() {
    return classExceptionInfo;
  }

  /**
   * Attaches the remote context to the class-exception info when there is one; for every other
   * kind of failure this does nothing.
   */
  public void setRemoteContext(DefaultRemoteContext remoteContext) {
    if(classExceptionInfo != null) {
      classExceptionInfo.setRemoteContext(remoteContext);
    }
  }
}
