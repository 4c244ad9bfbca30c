/*
 * Base for writers that output metadata containers as JSON. writeField prints one field object on
 * its own tab-indented line. It asks the subclass for its specific properties first, then adds the
 * description, the type character, the record type name and, by type code, the lengths and
 * decimals that readField parses back.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;

import java.io.IOException;

public abstract class JSonContainerWriter {
    JSonWriter writer;

    JSonContainerWriter(JSonWriter writer) {
        setWriter(writer);
    }

    void setWriter(JSonWriter writer) {
        this.writer = writer;
    }

    /**
     * Turns the numeric type code into the single character written as abapType; the reader maps
     * it back with getJCOType.
     */
    char getAbapType(AbstractMetaData md, int i) {
        return AbstractMetaData.getJCOTypeChar(md.getType(i));
    }

    void writeField(AbstractMetaData md, int i) throws IOException {
        writer.writeLine();
        writer.write("\t\t\t{");
        writer.writeNVPair("name", md.getName(i));
        writeFieldProperties(md, i);
        writer.write('}');
    }

    abstract void writeSpecificProperties(AbstractMetaData md, int i) throws IOException;

    void writeFieldProperties(AbstractMetaData md, int i) throws IOException {
        writeSpecificProperties(md, i);
        writer.writeSubsequentPair("doc", md.getDescription(i));
        writer.writeSubsequentPair("abapType", getAbapType(md, i));
        writer.writeSubsequentPair("ddicName", md.getRecordTypeName(i));
        // Codes 0, 4 and 6 always write both lengths, code 2 also writes decimals, and all other
        // codes except 17 and 99 write no lengths.
        switch (md.getType(i)) {
            case 17:
            case 99:
                int nucLength = md.getByteLength(i);
                int ucLength = md.getUnicodeByteLength(i);
                // A nested type with both lengths 0 leaves them out. On reading, setImplicitValues
                // turns the missing -1 values into 0, so the result is the same.
                if (nucLength > 0 || ucLength > 0) {
                    writer.writeSubsequentPair("nucLength", Integer.valueOf(nucLength));
                    writer.writeSubsequentPair("ucLength", Integer.valueOf(ucLength));
                }
                break;
            case 0:
            case 4:
            case 6:
                writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getByteLength(i)));
                writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeByteLength(i)));
                break;
            case 2:
                writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getByteLength(i)));
                writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeByteLength(i)));
                writer.writeSubsequentPair("decimals", Integer.valueOf(md.getDecimals(i)));
                break;
            default:
                break;
        }
    }
}
