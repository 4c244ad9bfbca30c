/*
 * Reports an invalid destination configuration, and appends the destination name from the stored
 * RfcOptions to the message whenever that name is known.
 */
package com.sap.conn.rfc.exceptions;

import com.sap.conn.rfc.api.RfcOptions;

/**
 * This exception is thrown if management of RFC destinations detects an invalid configuration
 * for a destination (e.g. a missing destination parameter)
 */
public final class RfcInvalidConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;
  
  private RfcOptions options;
  

  public RfcInvalidConfigurationException(String message, RfcOptions params) {
    this(message,params, null);
  }

  public RfcInvalidConfigurationException(String message, RfcOptions options, Throwable cause) {
    super(message,cause);
    this.options = options;
  }

  /**
   * The builder capacities equal the literal lengths of 16 and 37 characters. For destination D1,
   * the message "missing host" gives "missing host at destination D1", and a null message gives
   * "Invalid configuration of destination D1". A null destination returns the message unchanged.
   */
  @Override
  public String getMessage() {
    String message = super.getMessage();
    String destinationName = options.getDestination();
    if(destinationName != null) {
      if(message != null) {
        message = new StringBuilder(16 + message.length() + destinationName.length()).append(message).append(" at destination ").append(destinationName).toString();
      } else {
        message = new StringBuilder(37 + destinationName.length()).append("Invalid configuration of destination ").append(destinationName).toString();
      }
    }
    return message;
  }
}
