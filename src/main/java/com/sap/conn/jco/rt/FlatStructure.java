/*
 * Converts a DefaultStructure to and from one contiguous byte buffer. The per-field offsets and
 * lengths and the total length are chosen from the metadata by the converter's send or receive
 * codepage type. getBytes walks the fields, dispatching each by its type code to a converter
 * method, then pads after the last field. setBytes runs the reverse path and also accepts a buffer
 * shorter than the full record. A converter must be set before either call, because the short
 * constructors leave it null.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Parameter implementation for a structure serialized as continuous byte array.
 */
public class FlatStructure extends StructureParameter implements SerializationAware
{
  DefaultStructure structure;
  Converter converter;

  /**
   * The cast throws ClassCastException for any JCoStructure that is not a DefaultStructure; a
   * fresh one-byte flags array is used at index 0.
   */
  protected FlatStructure(JCoStructure structure, String name)
  {
    this((DefaultStructure)structure, name, 0, new byte[1]);
  }

  protected FlatStructure(DefaultStructure structure, String name)
  {
    this(structure, name, 0, new byte[1]);
  }

  public FlatStructure(DefaultStructure structure, String name, int index, byte[] flags)
  {
    this(structure, name, null, index, flags);
  }

  protected FlatStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags)
  {
    super(name, index, flags);
    this.structure = structure;
    this.converter = converter;
  }

  public void setConverter(Converter converter)
  {
    this.converter = converter;
  }

  public int getType()
  {
    return 17;
  }

  public byte[] getBytes()
  {
    DefaultRecordMetaData metaData = (DefaultRecordMetaData)structure.metaData;
    // The buffer holds the whole record for the send layout, and bytes of unhandled type codes
    // stay zero.
    byte[] ret = new byte[metaData.tabLength[converter.sendCodepageType]];
    int i;
    for (i = 0; i < metaData.numFields; i++) {
      switch (metaData.type[i]) {
      case 0:
      case 1:
      case 3:
      case 6:
        converter.decodeChar(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
        break;
      case 2:
      case 4:
        converter.decodeBinary(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 40:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
        converter.decodeNumber(structure, ret, i, metaData.offset[converter.sendCodepageType][i],
                metaData.length[converter.sendCodepageType][i]);
        break;
      case 23:
      case 24:
        converter.decodeDecNumber(structure, ret, i, metaData.offset[converter.sendCodepageType][i], metaData.length[converter.sendCodepageType][i]);
        break;
      }
    }
    // pad the rest of the buffer after the last field
    i--;
    // Example: last field at offset 20 with length 10 and a buffer of 40 bytes, so bytes 30 to 39
    // are padded with spaces for type 0, zeros for type 6, and left zero otherwise.
    int padOffset = metaData.offset[converter.sendCodepageType][i] + metaData.length[converter.sendCodepageType][i];
    if (padOffset < ret.length) {
      switch (metaData.type[i]) {
      case 0:
        converter.padSpaces(ret, padOffset);
        break;
      case 6:
        converter.padZeros(ret, padOffset);
        break;
      }
    }
    setNumBytes(getEstimatedNumBytes());
    return ret;
  }

  public void setBytes(byte[] rfcBytes)
  {
    // The structure's storage is made ready before any field is written into it.
    structure.ensureBufferCapacity();
    DefaultRecordMetaData metaData = (DefaultRecordMetaData)structure.metaData;
    // The field count depends on the received length, so a short buffer converts only the fields
    // computeFieldNumber reports.
    int numFields = metaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
    int i;
    for (i = 0; i < numFields; i++) {
      switch (metaData.type[i]) {
      case 0:
      case 1:
      case 3:
        converter.encodeChar(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      case 2:
      case 4:
        converter.encodeBinary(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      case 6:
        converter.encodeNumchar(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 40:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
        converter.encodeNumber(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i],
                metaData.length[converter.receiveCodepageType][i]);
        break;
      case 23:
      case 24:
        converter.encodeDecNumber(structure, rfcBytes, i, metaData.offset[converter.receiveCodepageType][i], metaData.length[converter.receiveCodepageType][i]);
        break;
      }
      // Each converted field is marked initialized.
      structure.setInitialized(i);
    }
    // a truncated trailing field may still be partially present
    if (i < metaData.numFields) {
      int offset = metaData.offset[converter.receiveCodepageType][i];
      if (offset < rfcBytes.length) {
        switch (metaData.type[i]) {
          case 0:
            converter.encodeChar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
          case 4:
            converter.encodeBinary(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
          case 6:
            converter.encodeNumchar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
            break;
          default:
            break;
        }
        structure.setInitialized(i);
      }
    }
    // Bit 0 of this parameter's flag byte is cleared once the data has been received.
    flags[index] &= ~1;
    setNumBytes(getEstimatedNumBytes());
  }

  public int getEstimatedNumBytes()
  {
    // Matches the size of the buffer getBytes allocates, since both use the send codepage layout.
    return ((DefaultRecordMetaData)structure.metaData).tabLength[converter.sendCodepageType];
  }

  public DefaultStructure getStructure()
  {
    return structure;
  }

  void setStructure(DefaultStructure structure)
  {
    this.structure = structure;
  }

  public void accept(SerializationAwareVisitor v) throws RfcGetException
  {
    v.visit(this);
  }
}
