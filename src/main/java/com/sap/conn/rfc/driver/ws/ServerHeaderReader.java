/*
 * Supplies HeaderReader with bytes from a server-side WebSocket driver, taking the first two
 * header bytes and every later length and mask byte from the driver's total-length input stream.
 */
package com.sap.conn.rfc.driver.ws;

import com.sap.conn.rfc.driver.WebSocketServerDriver;

import java.io.IOException;

public final class ServerHeaderReader extends HeaderReader {
  final private WebSocketServerDriver driver;

  public ServerHeaderReader(WebSocketServerDriver driver) {
    this.driver = driver;
  }

  @Override
  protected byte[] readMinimalHeader() throws IOException {
    return driver.getTotalLengthInputStream().read(minimalHeaderSize);
  }

  @Override
  protected byte[] readBytes(int len) throws IOException {
    return driver.getTotalLengthInputStream().read(len);
  }
}
