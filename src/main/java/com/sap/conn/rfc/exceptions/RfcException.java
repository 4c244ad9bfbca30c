/*
 * Wraps engine failures into one checked exception carrying a common RfcRc code, an RfcErrorGroup,
 * optional message data or class-exception info, and a bracketed description of the partner
 * system. Codes from RfcIoException and RfcGetException are translated through rfcIOtoRC and
 * rfcGetToRc. The handle-based constructors look up the connection's control block with
 * RfcIoControl.ab_rfccntl to build the system info and, for logon failures, the user and password
 * state, then write the traces. toStringBuilder produces the text used both by toString and by
 * those traces, so the fields must be set before tracing.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.jco.rt.AbapClassExceptionInfo;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.PasswordState;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This exception is thrown in the following event: a problem occurred during engine processing on one of the end points,
 * i.e. in the local processing or the commuication partner.
 * <p>
 * The RfcException class determines its error groups from the corresponding
 * specific lower error.
 */

public final class RfcException extends Exception {

  private static final long serialVersionUID = 310720220812L;

  /**
   * Static information: Maps an RfcIO error constant from RfcIOException
   * to a more common error constant used inside this class
   */
  public static RfcRc rfcIOtoRC(RfcIoRc iorc) {
    switch (iorc) {
      case RFCIO_O_K:
        return RfcRc.RFC_OK;
      case RFCIO_ERROR_NOHANDLE:
        return RfcRc.RFC_INVALID_HANDLE;
      case RFCIO_ERROR_NOMEM:
        return RfcRc.RFC_MEMORY_INSUFFICIENT;
      case RFCIO_ERROR_DEALLOCATED:
      case RFCIO_ERROR_DEALLOCATED_NORMAL:
        return RfcRc.RFC_CLOSED;
      case RFCIO_ERROR_CONVERSION:
      case RFCIO_ERROR_CONVERSION_REPL:
        return RfcRc.RFC_CONVERSION;
      case RFCIO_NO_DATA:
        return RfcRc.RFC_RETRY;
      case RFCIO_ERROR_REGISTRATION_DENIED:
        return RfcRc.RFC_REG_DENIED;
      case RFCIO_PING_PONG_RECEIVED:
        return RfcRc.RFC_TIMEOUT;
      default:
        return RfcRc.RFC_FAILURE;
    }
  }

  /**
   * Static information: Maps an RfcGet error constant from RfcGetException
   * to a more common error constant used inside this class
   */
  private static RfcRc rfcGetToRc(RfcGetRc getRc) {
    switch (getRc) {
      case RFCGET_O_K:
        return RfcRc.RFC_OK;
      case RFCGET_ERROR_NOHANDLE:
        return RfcRc.RFC_INVALID_HANDLE;
      case RFCGET_ERROR_FORMAT:
        return RfcRc.RFC_INVALID_PROTOCOL;
      case RFCGET_ERROR_MESSAGE:
        return RfcRc.RFC_SYS_EXCEPTION;
      case RFCGET_ERROR_CONVERSION:
        return RfcRc.RFC_CONVERSION;
      case RFCGET_ERROR_EXCEPTION:
        return RfcRc.RFC_EXCEPTION;
      case RFCGET_INVALID_PARAMETER:
        return RfcRc.RFC_INVALID_PARAMETER;
      case RFCGET_MEMORY_INSUFFICIENT:
        return RfcRc.RFC_MEMORY_INSUFFICIENT;
      case RFCGET_CLOSED:
        return RfcRc.RFC_CLOSED;
      case RFCGET_ERROR_CLASS_EXCEPTION:
        return RfcRc.RFC_CLASS_EXCEPTION;
      default:
        return RfcRc.RFC_FAILURE;
    }
  }

  private RfcRc m_rfcRc;
  private RfcErrorGroup m_errorGroup;
  /**
   * The message fields stay null, and the type stays the char 0, unless they are copied from an
   * RfcException cause or from an RfcGetException carrying a message or application exception;
   * toStringBuilder omits the unset ones.
   */
  private String messageClass;
  private char messageType;
  private String messageNumber;
  private String[] messageParameters;
  /**
   * The bracketed partner label from createSystemInfo; it stays null when the exception is built
   * from an RfcIoException, which drops the "raised by system" part of toString.
   */
  private String systemInfo;
  /**
   * Filled only for RFC_ERROR_LOGON_FAILURE in the general handle-based constructor, and only when
   * the connection is in client role with a non-empty user id.
   */
  private String userInfo;
  private PasswordState pwdState;
  /**
   * Set only from an RfcGetException with RFCGET_ERROR_CLASS_EXCEPTION; it is not carried over
   * from an RfcException cause.
   */
  private AbapClassExceptionInfo classExceptionInfo;

  /**
   * Constructor
   */
  public RfcException(RfcRc rfc_rc, String message, RfcErrorGroup errorGroup, long handle, boolean writeErrorLog) {
    this(rfc_rc, message, errorGroup, handle, writeErrorLog, null);
  }

  /**
   * Constructor
   */

  public RfcException(RfcRc rfc_rc, String message, RfcErrorGroup errorGroup, long handle, boolean writeErrorLog, Throwable cause) {
    super(message, cause);
    // The message data of a wrapped RfcException is carried over so the outer exception still
    // reports it. Its class-exception info, system info and user info are not copied; they are
    // recomputed or left null.
    if (cause instanceof RfcException) {
      RfcException rfcEx = (RfcException)cause;
      messageClass = rfcEx.messageClass; 
      messageNumber = rfcEx.messageNumber;
      messageParameters = rfcEx.messageParameters;
      messageType = rfcEx.messageType;
    }
    m_rfcRc = rfc_rc;
    m_errorGroup = errorGroup;
    // The handle selects the connection's control block. When that block is null, the system info
    // falls back to "[<unknown>]", the user info and password state stay null, and no behavioral
    // trace is written.
    RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
    systemInfo = createSystemInfo(act_cntl);
    // The user and password state only matter when the partner rejected the logon, so they are
    // resolved for that group alone.
    if (m_errorGroup == RfcErrorGroup.RFC_ERROR_LOGON_FAILURE) {
      userInfo = createUserInfo(act_cntl);
      pwdState = determinePasswordState(act_cntl);
    }

    // write error and behavioral trace
    boolean doTrace = (act_cntl != null && act_cntl.trace);
    if (writeErrorLog || doTrace) {
      StringBuilder sb = null;
      // Application-level outcomes (RFC_EXCEPTION, RFC_CLASS_EXCEPTION) never reach the critical
      // log. A local program error logs the full stack trace, which is already filled in because
      // the superclass constructor has run; other groups log the formatted description.
      if (writeErrorLog && m_rfcRc != RfcRc.RFC_EXCEPTION && m_rfcRc != RfcRc.RFC_CLASS_EXCEPTION) {
        if (m_errorGroup == RfcErrorGroup.RFC_ERROR_PROGRAM) {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          printStackTrace(pw);
          pw.flush();
          pw.close();
          Trc.criticalTrace(handle, sw.toString());
        }
        else {
          sb = toStringBuilder();
          Trc.criticalTrace(handle, sb.toString());
        }
      }
      if (doTrace) {
        // Reuses the text built for the critical log when there is one, so the description is
        // formatted at most once. Appending the two line breaks afterwards does not change the
        // critical log, because that text was already written.
        if (sb == null) {
          sb = toStringBuilder();
        }
        Trc.ab_rfctrc(sb.append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
      }
    }
  }

  /**
   * Carries only the translated return code and the group the RfcIoException already computed.
   * With no handle, the system info stays null and nothing is traced here; the RfcIoException may
   * already have logged itself.
   */
  public RfcException(RfcIoException ioEx) {
    super(ioEx.getMessage(), ioEx);
    m_rfcRc = rfcIOtoRC(ioEx.getIoRc());
    m_errorGroup = ioEx.getErrorGroup();
  }

  public RfcException(RfcGetException getEx, long handle) {
    super(getEx.getMessage(), getEx);
    m_rfcRc = rfcGetToRc(getEx.getRc());
    m_errorGroup = getEx.getErrorGroup();
    // Message data is taken only for partner messages and application exceptions, and
    // class-exception info only for class exceptions. This matches what RfcGetException stores for
    // those codes.
    switch (getEx.getRc()) {
      case RFCGET_ERROR_MESSAGE:
      case RFCGET_ERROR_EXCEPTION:
        messageClass = getEx.getMessageClass();
        messageType = getEx.getMessageType();
        messageNumber = getEx.getMessageNumber();
        messageParameters = getEx.getMessageParameters();
        break;
      case RFCGET_ERROR_CLASS_EXCEPTION:
        classExceptionInfo = getEx.getClassExceptionInfo();
        break;
      default:
    }
    RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
    systemInfo = createSystemInfo(act_cntl);

    // write behavioral trace
    if ((act_cntl != null && act_cntl.trace)) {
      Trc.ab_rfctrc(toStringBuilder().append(JCoRuntime.CRLF).append(JCoRuntime.CRLF).toString());
    }
  }

  private static String createSystemInfo(RfcIoOpenCntl cntl) {
    int len;
    if (cntl != null) {
      if (cntl.rfc_role == 'C') {
        String partnerHost = cntl.target != null ? cntl.target : "<unknown>";
        if (cntl.systnr != null) {
          len = partnerHost.length();
          return new StringBuilder(len + 14)
              .append('[')
              .append(cntl.sysid != null ? cntl.sysid : "<noSID>")
              .append('|')
              .append(partnerHost)
              .append('|')
              .append(cntl.systnr)
              .append(']').toString();
        }
        else {
          len = partnerHost.length();
          return new StringBuilder(len + 11)
              .append('[')
              .append(cntl.sysid != null ? cntl.sysid : "<noSID>")
              .append('|')
              .append(partnerHost)
              .append(']').toString();
        }
      }
      else if (cntl.rfc_role == 'S') {
        if (cntl.partner_type == 'E') {
          String partnerHost = cntl.target != null ? cntl.target : "<extern>";
          if (cntl.destination != null) {
            len = AbSysInfo.host.length() + partnerHost.length() + cntl.destination.length();
            return new StringBuilder(len + 15)
                .append("[JCoServer@")
                .append(AbSysInfo.host)
                .append("<-")
                .append(partnerHost)
                .append('|')
                .append(cntl.destination)
                .append(']').toString();
          }
          else {
            len = AbSysInfo.host.length() + partnerHost.length();
            return new StringBuilder(len + 14)
                .append("[JCoServer@")
                .append(AbSysInfo.host)
                .append("<-")
                .append(partnerHost)
                .append(']').toString();
          }
        }
        else {
          // When neither target nor destination is known, only the partner sid is shown: for local
          // host srv and sysid ABC the label is [JCoServer@srv<-ABC].
          if (cntl.target == null && cntl.destination == null) {
            len = AbSysInfo.host.length();
            return new StringBuilder(21 + len)
                .append("[JCoServer@")
                .append(AbSysInfo.host)
                .append("<-")
                .append(cntl.sysid != null ? cntl.sysid : "<noSID>")
                .append(']').toString();
          }
          String partnerHost = cntl.target != null ? cntl.target : "<unknown>";
          if (cntl.destination != null) {
            len = AbSysInfo.host.length() + partnerHost.length() + cntl.destination.length();
            return new StringBuilder(len + 23)
                .append("[JCoServer@")
                .append(AbSysInfo.host)
                .append("<-")
                .append(cntl.sysid != null ? cntl.sysid : "<noSID>")
                .append('|')
                .append(partnerHost)
                .append('|')
                .append(cntl.destination)
                .append(']').toString();
          }
          else {
            len = AbSysInfo.host.length() + partnerHost.length();
            return new StringBuilder(len + 22)
                .append("[JCoServer@")
                .append(AbSysInfo.host)
                .append("<-")
                .append(cntl.sysid != null ? cntl.sysid : "<noSID>")
                .append('|')
                .append(partnerHost)
                .append(']').toString();
          }
        }
      }
    }
    return "[<unknown>]";
  }

  /**
   * Returns the user id in brackets, for example [U1], only for client role with a non-empty id.
   * Otherwise it returns null, so toString omits the "for user" part.
   */
  private static String createUserInfo(RfcIoOpenCntl cntl) {
    if (cntl != null && cntl.rfc_role == 'C' && cntl.userid != null) {
      int len = cntl.userid.length();
      if (len > 0) {
        return new StringBuilder(len + 2).append('[').append(cntl.userid).append(']').toString();
      }
    }
    return null;
  }

  /**
   * Uses the same client-role and non-empty-user guard as createUserInfo, so the password state
   * and user info are either both set or both null.
   */
  private static PasswordState determinePasswordState(RfcIoOpenCntl cntl) {
    if (cntl != null && cntl.rfc_role == 'C' && cntl.userid != null && cntl.userid.length() > 0) {
      return cntl.getPasswordState();
    }
    return null;
  }

  /**
   * Returns the RfcRc detailed reason for this exception.
   *
   * @return the RfcRc return code
   * @see com.sap.conn.rfc.exceptions.RfcRc
   */
  public RfcRc getRc() {
    return m_rfcRc;
  }

  /**
   * Returns the RfcErrorGroup main category for this exception.
   *
   * @return the RfcErrorGroup main category
   * @see com.sap.conn.rfc.exceptions.RfcErrorGroup
   */
  public RfcErrorGroup getErrorGroup() {
    return m_errorGroup;
  }

  /**
   * Returns the message class if the exception was caused by an ABAP exception message.
   * @return the message class name <code>messageClass</code>
   */
  public String getMessageClass() {
    return messageClass;
  }

  /**
   * Returns the message type if the exception was caused by an ABAP exception message.
   * @return the message type character <code>'a', 'e', ...</code>
   */
  public char getMessageType() {
    return messageType;
  }

  /**
   * Returns the message number if the exception was caused by an ABAP exception message.
   * @return the message number <code>messageNumber</code>
   */
  public String getMessageNumber() {
    return messageNumber;
  }

  /**
   * Returns an array of up to 4 message parameters if the exception was caused by an ABAP exception message.
   * @return the message parameter array with up to 4 <code>String[] messageParameters</code>
   */
  public String[] getMessageParameters() {
    return messageParameters;
  }

  /**
   * Returns an {@link AbapClassExceptionInfo}  if this RfcException is caused by an ABAP class exception.
   * Returns <code>null</code> otherwise.
   * @return the ABAP class exception information
   */
  public AbapClassExceptionInfo getClassExceptionInfo() {
    return classExceptionInfo;
  }

  /**
   * Returns system information about the partner system of this exception.
   * @return the system information, e.g. <code>[sid|host|sysnr]</code>
   * or <code>[sid|host]</code> if the sysnr is not known
   */
  public String getSystemInfo() {
    return systemInfo;
  }

  /**
   * Returns user information about the partner system of this exception.
   * <p>
   * The returned information is only filled for {@link RfcErrorGroup#RFC_ERROR_LOGON_FAILURE RFC_ERROR_LOGON_FAILURE}.
   *
   * @return the used user string <code>[user]</code> or <code>null</code>
   * if the user is not known or the exception was not caused by a
   * logon failure on the partner system.
   */
  public String getUserInfo() {
    return userInfo;
  }

  /**
   * Returns the password state information about the partner system of this exception.
   * <p>
   * The returned information is only filled for {@link RfcErrorGroup#RFC_ERROR_LOGON_FAILURE RFC_ERROR_LOGON_FAILURE},
   * otherwise <code>null</code> is returned.
   * <p>
   * Hint: for more information about the reason see the returned error message.
   *
   * @return the password state information
   */
  public PasswordState getPasswordState() {
    return pwdState;
  }

  /**
   * Returns a string representation of this exception.
   * <p>
   * The string contains the error text and a complete set of encapsulated exception information.
   */
  @Override
  public String toString() {
    return toStringBuilder().toString();
  }

  /**
   * Formats the multi-line description: a header with optional system and user info, then the
   * message (or <null>), the return code name followed by its toString in parentheses, the error
   * group, and each non-empty message field. Parameters are numbered by array index and empty or
   * null ones are skipped, so {A, "", null, D} prints parameters 0 and 3.
   */
  private StringBuilder toStringBuilder() {
    StringBuilder sb = new StringBuilder(300);
    sb.append("RfcException");
    if (systemInfo != null) {
      sb.append(" raised by system ").append(systemInfo);
    }
    if (userInfo != null) {
      sb.append(" for user ").append(userInfo);
    }
    String message = getMessage();
    sb.append(':').append(JCoRuntime.CRLF).append("\tmessage: ").append(message == null ? "<null>" : message);
    sb.append(JCoRuntime.CRLF).append("\treturn code: ").append(m_rfcRc.name());
    sb.append(" (").append(m_rfcRc).append(')');
    sb.append(JCoRuntime.CRLF).append("\terror group: ").append(m_errorGroup.name());
    if (messageClass != null && messageClass.length() > 0) {
      sb.append(JCoRuntime.CRLF).append("\tmessage class: ").append(messageClass);
    }
    // A char field that was never assigned holds 0, which marks an absent message type.
    if (messageType != 0) {
      sb.append(JCoRuntime.CRLF).append("\tmessage type: ").append(messageType);
    }
    if (messageNumber != null && messageNumber.length() > 0) {
      sb.append(JCoRuntime.CRLF).append("\tmessage number: ").append(messageNumber);
    }
    if (messageParameters != null) {
      for (int i = 0;i < messageParameters.length; i++) {
        if (messageParameters[i] != null && messageParameters[i].length() > 0) {
          sb.append(JCoRuntime.CRLF).append("\tmessage parameter ").append(i).append(": ").append(messageParameters[i]);
        }
      }
    }
    if (classExceptionInfo != null) {
      sb.append(JCoRuntime.CRLF).append("\tclass exception: ").append(classExceptionInfo.getName());
    }
    return sb;
  }

}
