/*
 * Writes one DefaultClassMetaData as a JSON object whose keys match what JSonClassMetaDataReader
 * accepts. The name comes first, then interfaces, superclasses and attributes, each only when it
 * is not empty. Each attribute goes through writeField, which calls writeSpecificProperties here
 * for the properties only classes have.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultClassMetaData;

import java.io.IOException;
import java.util.List;

final class JSonClassMetaDataWriter extends JSonContainerWriter {
    JSonClassMetaDataWriter(JSonWriter writer) {
        super(writer);
    }

    void writeMetaData(final DefaultClassMetaData md) throws IOException {
        writer.write('{');
        writer.writeNVPair("name", md.getName());
        List<String> implementedInterfaces = md.getImplementedInterfaces();
        // Each optional property begins with a comma because the name pair is always written
        // first.
        if (implementedInterfaces.size() > 0) {
            writer.write(',');
            writer.writeStrings("interfaces", implementedInterfaces);
        }
        List<String> parentClasses = md.getParentClasses();
        if (parentClasses.size() > 0) {
            writer.write(',');
            writer.writeStrings("superclasses", parentClasses);
        }
        if (md.getFieldCount() > 0) {
            writer.write(',');
            writer.writeQuoted("attributes");
            writer.write(':');
            writer.write('[');
            boolean first = true;
            for (int i = 0; i < md.getFieldCount(); i++) {
                // first keeps the comma off the first attribute.
                if (first == true) first = false;
                else writer.write(',');
                writeField(md, i);
            }
            writer.write(']');
        }
        writer.write('}');
    }

    @Override
    void writeSpecificProperties(final AbstractMetaData md, int i) throws IOException {
        DefaultClassMetaData cmd = (DefaultClassMetaData)md;
        // These keys match declClass, kind, readonly and default in readField. kind is written as
        // the enum constant name, which valueOf parses back.
        writer.writeSubsequentPair("declClass", cmd.getDeclaringClass(i));
        writer.writeSubsequentPair("kind", cmd.getAttributeKind(i).toString());
        writer.writeSubsequentPair("readonly", cmd.isReadOnly(i));
        writer.writeSubsequentPair("default", cmd.getDefault(i));
    }
}
