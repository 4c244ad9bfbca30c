/*
 * Parses a WebSocket frame header into a WebSocketHeader and leaves the byte sources to
 * subclasses. read takes the two minimal bytes, then 2 or 8 extended length bytes and a 4-byte
 * mask as the second byte demands, so subclasses must deliver bytes in stream order.
 */
package com.sap.conn.rfc.driver.ws;

import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.engine.RfcUtilities;

import java.io.IOException;

public abstract class HeaderReader {
  public static final int minimalHeaderSize = 2;

  public WebSocketHelper.WebSocketHeader read() throws IOException {
    WebSocketHelper.WebSocketHeader header = new WebSocketHelper.WebSocketHeader();
    byte[] minimalHeader = readMinimalHeader();
    int finRSVOpcode = minimalHeader[0];
    int maskAndPayloadlength = minimalHeader[1];

    // Keeps only the low four opcode bits; the FIN and RSV bits are dropped.
    header.opCode = finRSVOpcode & 0xf;
    header.payloadlength = maskAndPayloadlength & 0x7f;

    // For example, a second byte of 0xFE sets the mask bit and length 126, so two bytes of
    // unsigned length are read, then four mask bytes.
    if (header.payloadlength >= 126) {
      // Extended payload length
      if (header.payloadlength == 127) {
        byte[] b_extendedPayloadLength = readBytes(8);
        header.payloadlength = RfcUtilities.safeLongToInt(RfcUtilities.byteArrayToLong(b_extendedPayloadLength, true));
      } else {
        // Unsigned short
        byte[] b_extendedPayloadLength = readBytes(2);
        header.payloadlength = RfcUtilities.byteArrayToUnsignedShort(b_extendedPayloadLength);
      }
    }
    // The byte was sign-extended to int, but masking with 0x80 still tests only the top bit.
    header.isMasked = (maskAndPayloadlength & 0x80) == 0x80;
    if (header.isMasked) {
      header.currentMask = readBytes(4);
    }
    return header;
  }

  protected abstract byte[] readMinimalHeader() throws IOException;

  protected abstract byte[] readBytes(int len) throws IOException;
}
