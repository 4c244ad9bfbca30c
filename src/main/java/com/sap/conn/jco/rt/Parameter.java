/*
 * Represents one entry of a DefaultParameterList, addressed by its position, and moves its value
 * between the list and raw byte arrays. The type code from the list's metadata picks which
 * Converter method is called, or, for types 29 and 30, whether the value is read from or stored in
 * the list's object array through oindex. numBytes records how many bytes were last transferred,
 * and estimatedNumBytes stands in for it until getBytes or setBytes has run.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.nio.charset.StandardCharsets;

public class Parameter implements IRfcParameter, SerializationAware
{
    final DefaultParameterList parameterList;
    /**
     * Position within the list's metadata arrays, used for name, type, length and oindex lookups.
     */
    final int index;
    Converter converter;
    final int estimatedNumBytes;
    /**
     * -1 means no transfer has happened yet; the getters map it to 0 or to the estimate.
     */
    int numBytes = -1;
    boolean active;

    public Parameter(DefaultParameterList parameterList, int index, Converter converter)
    {
        this.parameterList = parameterList;
        this.index = index;
        this.converter = converter;

        // The estimate is fixed here, using the converter's send code page type at construction; a
        // later setConverter does not recompute it.
        switch (parameterList.metaData.type[index]) {
        case 29:
            if (parameterList.odata.length > 0) {
                String value = (String)parameterList.odata[parameterList.metaData.oindex[index]];
                // A null string counts as 1 byte; otherwise each char counts 2 bytes when
                // sendCodepageType is 1 and 1 byte otherwise, so "abc" gives 6 or 3.
                estimatedNumBytes = value == null
                    ? 1
                    : (converter.sendCodepageType == 1
                       ? (value.length() << 1) : value.length());
            } else {
                estimatedNumBytes = 0;
            }
            break;
        case 30:
            if (parameterList.odata.length > 0) {
                byte[] value = (byte[])parameterList.odata[parameterList.metaData.oindex[index]];
                estimatedNumBytes = value == null ? 0 : value.length;
            } else {
                estimatedNumBytes = 0;
            }
            break;
        default:
            // Fixed-length types take their length from metadata for the current send code page
            // type.
            estimatedNumBytes = parameterList.metaData.length[converter.sendCodepageType][index];
        }
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    public String getName()
    {
        return parameterList.metaData.name[index];
    }

    public int getType()
    {
        return parameterList.metaData.type[index];
    }

    public byte[] getBytes()
    {
        byte[] ret = null;
        int length = 0;
        // Fixed-length types get a buffer of the metadata length that the converter fills; types
        // 29 and 30 are read from the object array.
        switch (parameterList.metaData.type[index]) {
        case 0:
        case 1:
        case 3:
        case 6:
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            ret = new byte[length];
            converter.decodeChar(parameterList, ret, index, 0, length);
            break;
        case 2:
        case 4:
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            ret = new byte[length];
            converter.decodeBinary(parameterList, ret, index, 0, length);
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
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            ret = new byte[length];
            converter.decodeNumber(parameterList, ret, index, 0, length);
            break;
        case 23:
        case 24:
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            ret = new byte[length];
            converter.decodeDecNumber(parameterList, ret, index, 0, length);
            break;
        // A null string becomes a single zero byte.
        case 29:
            String value = (String)parameterList.odata[parameterList.metaData.oindex[index]];
            if (value == null) {
                ret = new byte[1];
            } else {
                // UTF-8 bytes followed by a terminating zero byte
                byte[] temp = value.getBytes(StandardCharsets.UTF_8);
                ret = new byte[temp.length + 1];
                System.arraycopy(temp, 0, ret, 0, temp.length);
            }
            length = ret.length;
            break;
        case 30:
            // The stored array itself is returned, and null becomes an empty array.
            ret = (byte[])parameterList.odata[parameterList.metaData.oindex[index]];
            if (ret == null) ret = new byte[0];
            length = ret.length;
            break;
        default:
            ret = new byte[0];
            break;
        }

        // The transfer size is recorded on every call, so getNumBytes afterwards returns this
        // length, or 0 for an unknown type.
        setNumBytes(length);
        return ret;
    }

    public void setBytes(byte[] rfcBytes)
    {
        int length = 0;
        switch (parameterList.metaData.type[index]) {
        case 0:
        case 1:
        case 3:
            // Fixed-length types pass the whole input to the converter but record the metadata
            // length, not the input length.
            converter.encodeChar(parameterList, rfcBytes, index, 0, rfcBytes.length);
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            break;
        case 2:
        case 4:
            converter.encodeBinary(parameterList, rfcBytes, index, 0, rfcBytes.length);
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            break;
        case 6:
            converter.encodeNumchar(parameterList, rfcBytes, index, 0, rfcBytes.length);
            length = parameterList.metaData.length[converter.sendCodepageType][index];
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
            converter.encodeNumber(parameterList, rfcBytes, index, 0, rfcBytes.length);
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            break;
        case 23:
        case 24:
            converter.encodeDecNumber(parameterList, rfcBytes, index, 0, rfcBytes.length);
            length = parameterList.metaData.length[converter.sendCodepageType][index];
            break;
        case 29 : {
            // The last byte is dropped as the terminator that getBytes appends, so the input needs
            // at least one byte.
            parameterList.odata[parameterList.metaData.oindex[index]] = new String(rfcBytes, 0, rfcBytes.length - 1, StandardCharsets.UTF_8);
            length = rfcBytes.length;
            break;
        }
        case 30 :
            // The given array is stored by reference, so later changes to it show up in the list.
            parameterList.odata[parameterList.metaData.oindex[index]] = rfcBytes;
            length = rfcBytes.length;
            break;
        }

        // Marks the entry as set even for a type code not handled above, in which case the
        // recorded length is 0.
        parameterList.setInitialized(index);
        setNumBytes(length);
    }

    public void setNumBytes(int numBytes)
    {
        this.numBytes = numBytes;
    }

    /**
     * Returns 0 until a transfer has recorded a size.
     */
    public int getNumBytes()
    {
        return numBytes == -1 ? 0 : numBytes;
    }

    /**
     * Before any transfer this returns the estimate from the constructor; afterwards it returns
     * the actual size.
     */
    public int getEstimatedNumBytes()
    {
        return numBytes == -1 ? estimatedNumBytes : numBytes;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive()
    {
        active = true;
    }

    public int getIndex()
    {
        return index;
    }

    public DefaultParameterList getParameterList()
    {
        return parameterList;
    }

    /**
     * Passes this parameter to the visitor's visit method.
     */
    public void accept(SerializationAwareVisitor visitor) throws RfcGetException {
        visitor.visit(this);
    }
}
