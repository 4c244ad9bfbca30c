/*
 * Converts a nested structure to and from one flat byte buffer laid out by the flat metadata of
 * its type1Record. getBytes flattens the nested data first, then lets the converter write each
 * flat field into a new buffer sized for the send codepage type. setBytes reads fields from
 * received bytes using the receive codepage type and then rebuilds the nested form. In both
 * directions the field's type code chooses the converter method.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 *  
 *  Internal Class
 */
public final class NestedStructure extends FlatStructure {

  NestedStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags) {
    super(structure, name, converter, index, flags);
  }

  public byte[] getBytes() {
    structure.type1Record.nested2Flat(structure);
    // The buffer length is the record length for the send codepage type, so it can extend past the
    // end of the last field.
    byte[] ret = new byte[((DefaultRecordMetaData) structure.metaData).tabLength[converter.sendCodepageType]];
    int i;
    for (i = 0; i < structure.type1Record.type1MetaData.numFieldsFlat; i++) {
      switch (structure.type1Record.type1MetaData.typesFlat[i]) {
      case 0:
      case 1:
      case 3:
      case 6:
        converter.decodeNestedType1Char(structure, ret, i);
        break;
      case 2:
      case 4:
        converter.decodeNestedType1Binary(structure, ret, i);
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
        converter.decodeNestedType1Number(structure, ret, i);
        break;
      case 23:
      case 24:
        converter.decodeNestedType1DecNumber(structure, ret, i);
        break;
      }
    }
    // Uses i-1 because the loop leaves i at numFieldsFlat, so at least one flat field is required.
    // Example: a last field at offset 10 with length 4 gives padOffset 14. With a buffer length of
    // 16, bytes 14 and 15 are padded according to that field's type code; other codes leave them
    // zero.
    int padOffset = structure.type1Record.type1MetaData.offsetsFlat[converter.sendCodepageType][i-1] + structure.type1Record.type1MetaData.lengthsFlat[converter.sendCodepageType][i-1];
    if (padOffset < ret.length) {
      switch (structure.type1Record.type1MetaData.typesFlat[i-1]) {
      case 6:
        converter.padZeros(ret, padOffset);
        break;
      case 0:
        converter.padSpaces(ret, padOffset);
        break;
      }
    }
    return ret;
  }

  public void setBytes(byte[] rfcBytes) {
    structure.type1Record.ensureBufferCapacity();
    DefaultRecordMetaData.FlatMetaData type1MetaData = structure.type1Record.type1MetaData;
    // Only this many fields, derived from the received length, go through the loop, so a short
    // buffer leaves the remaining fields not encoded.
    int type1NumFields = type1MetaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
    int i;
    for (i = 0; i < type1NumFields; i++) {
      switch (type1MetaData.typesFlat[i]) {
      case 0:
      case 1:
      case 3:
        converter.encodeNestedType1Char(structure, rfcBytes, i);
        break;
      case 2:
      case 4:
        converter.encodeNestedType1Binary(structure, rfcBytes, i);
        break;
      case 6:
        converter.encodeNestedType1Numchar(structure, rfcBytes, i);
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
        converter.encodeNestedType1Number(structure, rfcBytes, i);
        break;
      case 23:
      case 24:
        converter.encodeNestedType1DecNumber(structure, rfcBytes, i);
        break;
      }
    }
    // a trailing field may be only partially contained in the received bytes
    if (i < type1MetaData.numFieldsFlat && type1MetaData.offsetsFlat[converter.receiveCodepageType][i] < rfcBytes.length) {
      switch (type1MetaData.typesFlat[i]) {
      case 0:
        converter.encodeNestedType1Char(structure, rfcBytes, i);
        break;
      case 6:
        converter.encodeNestedType1Numchar(structure, rfcBytes, i);
        break;
      case 4:
        converter.encodeNestedType1Binary(structure, rfcBytes, i);
        break;
      }
    }
    // The nested form is rebuilt only after all flat fields are written, so it reflects the whole
    // received buffer; then the lowest bit of this field's flag is cleared.
    structure.type1Record.flat2Nested(structure);
    flags[index] &= ~1;
  }

  public void accept(SerializationAwareVisitor visitor) throws RfcGetException {
    visitor.visit(this);
  }
}
