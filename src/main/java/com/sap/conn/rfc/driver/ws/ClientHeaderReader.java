/*
 * Supplies HeaderReader with bytes from a client-side WebSocket driver: the first two header bytes
 * come from the driver itself, the later length and mask bytes from its cancelable total-length
 * input stream.
 */
package com.sap.conn.rfc.driver.ws;

import com.sap.conn.rfc.driver.WebSocketClientDriver;

import java.io.IOException;

public class ClientHeaderReader extends HeaderReader {
  private final WebSocketClientDriver driver;

  public ClientHeaderReader(WebSocketClientDriver driver) {
    this.driver = driver;
  }

  @Override
  protected byte[] readMinimalHeader() throws IOException {
    return driver.readMinimalHeader();

  }

  @Override
  protected byte[] readBytes(int len) throws IOException {
    return driver.getTotalLengthCancelableInputStream().read(len);
  }
}
