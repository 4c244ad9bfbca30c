/*
 * Reads one ABAP class description from JSON into DefaultClassMetaData and adds it to the
 * repository cache. JSonContainerReader.read handles the outer array and hands over once the name
 * is read. read here then loops over the remaining comma-separated attributes. The attribute
 * definitions come back through readFields and setField.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultClassMetaData;

import java.io.IOException;

final class JSonClassMetaDataReader extends JSonContainerReader {

    /**
     * The class being built by the current read call; setField adds its attributes to it.
     */
    private DefaultClassMetaData cmd;

    JSonClassMetaDataReader(JSonParser parser) {
        super(parser);
    }

    @Override
    JSonClassMetaDataReader read(String name) throws IOException {
        cmd = (DefaultClassMetaData)JCo.createClassMetaData(name);
        readClassAttributes();
        repo.addClassMetaDataToCache(cmd);
        return this;
    }

    void readClassAttributes() throws IOException {
        // Each attribute must be preceded by a comma. The first character that is not a comma is
        // pushed back with undo, so the caller can assert the closing brace.
        while (parser.nextNonBlankChar() == ',') {
            String attribute = parser.nextString();
            parser.assertChar(':');
            if ("interfaces".equals(attribute)) {
                String[] interfaces = parser.readStringArray();
                for (String implementedInterface : interfaces) {
                    cmd.addImplementedInterface(implementedInterface);
                }
            } else if ("superclasses".equals(attribute)) {
                String[] superClasses = parser.readStringArray();
                for (String parentClass : superClasses) {
                    cmd.addParentClass(parentClass);
                }
            } else if ("attributes".equals(attribute)) {
                this.readFields();
            } else {
                // An unknown attribute name stops reading; it is not skipped.
                throw new JCoSerializationException("Unknown attribute \"" + attribute + "\" for class " + cmd.getName(), parser);
            }
        }
        parser.undo();
    }

    @Override
    void setField(final Field f) throws IOException {
        // Kind and declaring class are both required; a missing or unknown kind throws
        // JCoSerializationException.
        JCoClassMetaData.JCoAttributeKind kindType = toAttributeKind(f.name, f.kind, "kind");
        checkAttribute(f.name, f.declaringClass, "declaring class");

        int type = AbstractMetaData.getJCOType(f.type);
        // Only codes 2, 4, 0 and 6 keep the lengths that were read; every other type is stored
        // with length 0. Only ucLength is passed to cmd.add.
        if (type != 2 && type != 4 &&
           type != 0 && type != 6) {
            // only these types keep their lengths
            f.nucLength = f.ucLength = 0;
        }
        cmd.add(f.declaringClass, f.name, type, f.ucLength, f.decimals, f.descr, f.ddicName, null, kindType, f.readOnly, f.defaultValue);
    }

    void checkAttribute(String fieldName, String attributeKind, String fieldType) {
        if (attributeKind == null) {
            throw new JCoSerializationException("Missing " + fieldType + " for attribute " + fieldName + " of ABAP class " + cmd.getName());
        }
    }

    /**
     * valueOf needs the exact enum constant name, so case must match. A bad value is thrown again
     * with the field and class names.
     */
    JCoClassMetaData.JCoAttributeKind toAttributeKind(String fieldName, String attributeKind, String fieldType) {
        checkAttribute(fieldName, attributeKind, fieldType);
        try {
            return JCoClassMetaData.JCoAttributeKind.valueOf(attributeKind);
        }
        catch (IllegalArgumentException iae) {
            throw new JCoSerializationException(fieldType + " for attribute " + fieldName + " of ABAP class " + cmd.getName() + " is invalid [" + attributeKind + "]");
        }
    }

}
