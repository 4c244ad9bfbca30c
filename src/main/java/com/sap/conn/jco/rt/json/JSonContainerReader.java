/*
 * Base parser for a JSON array of named metadata containers, each an object whose first key must
 * be "name". read(BasicRepository) walks the array, calls the subclass's read(name) for the body
 * of each object, then expects its closing brace. Subclasses call readFields for field lists. It
 * builds a Field per entry through readField and passes it to setField. The parser's undo pushes
 * back one peeked character, so each loop can test for a separator and leave that character for
 * the next assertion.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.RepositoryCacheProxy;

import java.io.IOException;

abstract class JSonContainerReader {
    /**
     * Wraps the repository passed to read; subclasses add parsed metadata through it.
     */
    RepositoryCacheProxy repo;
    JSonParser parser;

    JSonContainerReader(JSonParser parser) {
        this.parser = parser;
    }

    void setRepository(BasicRepository repo) {
        this.repo = new RepositoryCacheProxy(repo);
    }

    /**
     * An empty array is accepted. Between objects, only a comma followed by { continues the loop;
     * anything else must be the closing ]. Example: [{"name":"A",...},{"name":"B",...}] calls
     * read("A") and then read("B").
     */
    void read(BasicRepository repo) throws IOException {
        setRepository(repo);
        parser.assertChar('[');
        if (parser.nextNonBlankChar() == '{') {
            do {
                String nextStr = parser.nextString();
                // An object whose first key is not name is rejected.
                if (!"name".equals(nextStr)) throw new JCoSerializationException("\"name\" expected as first container attribute", parser);
                parser.assertChar(':');
                String name = parser.nextString();
                read(name);
                parser.assertChar('}');
                if (parser.nextNonBlankChar() == ',') parser.assertChar('{');
                else {
                    parser.undo();
                    break;
                }
            } while (true);
        } else parser.undo();
        parser.assertChar(']');
    }

    abstract JSonContainerReader read(String name) throws IOException;

    /**
     * Parses an array of field objects; an empty array makes no setField calls. After readField, a
     * } ends the field. The field must have a name, and it is completed with setImplicitValues
     * before setField.
     */
    void readFields() throws IOException {
        Field f = null;
        parser.assertChar('[');
        if (parser.nextNonBlankChar() == '{') {
            do {
                f = readField();
                if (parser.nextNonBlankChar() == '}') {
                    if (f.name != null) {
                        f.setImplicitValues();
                        setField(f);
                    } else throw new JCoSerializationException("Element definition without a name ending", parser);
                } else {
                    // Any other character is put back and must be a comma, or assertChar throws.
                    parser.undo();
                    parser.assertChar(',');
                    continue;
                }
                if (parser.nextNonBlankChar() == ',') parser.assertChar('{');
                else {
                    parser.undo();
                    break;
                }
            } while (true);
        } else parser.undo();

        parser.assertChar(']');
    }

    abstract void setField(final Field f) throws IOException;

    /**
     * Reads comma-separated key:value pairs until a character that is not a comma, which is put
     * back for the caller. Lengths, offsets and decimals accept a number or a numeric string, and
     * abapType keeps only its first character. A repeated key overwrites the earlier value, and an
     * unknown key throws.
     */
    Field readField() throws IOException {
        String attribute;
        Field field = new Field();
        do {
            attribute = parser.nextString();
            parser.assertChar(':');
            if ("name".equals(attribute)) field.name = parser.nextString();
            else if ("abapType".equals(attribute)) field.type = parser.nextString().charAt(0);
            else if ("ddicName".equals(attribute)) field.ddicName = parser.nextString();
            else if ("doc".equals(attribute)) field.descr = parser.nextString();
            else if ("default".equals(attribute)) field.defaultValue = parser.nextString();
            else if ("direction".equals(attribute)) field.direction = parser.nextString();
            else if ("recordFieldName".equals(attribute)) field.recordFieldName = parser.nextString();
            else if ("kind".equals(attribute)) field.kind = parser.nextString();
            else if ("nucLength".equals(attribute)) field.nucLength = parser.nextIntOrIntString();
            else if ("ucLength".equals(attribute)) field.ucLength = parser.nextIntOrIntString();
            else if ("nucOffset".equals(attribute)) field.nucOffset = parser.nextIntOrIntString();
            else if ("ucOffset".equals(attribute)) field.ucOffset = parser.nextIntOrIntString();
            else if ("decimals".equals(attribute)) field.decimals = parser.nextIntOrIntString();
            else if ("declClass".equals(attribute)) field.declaringClass = parser.nextString();
            else if ("optional".equals(attribute)) field.optional = parser.nextBool();
            else if ("readonly".equals(attribute)) field.readOnly = parser.nextBool();
            else {
                throw new JCoSerializationException("Unknown attribute \"" + attribute + "\"", parser);
            }
            if (parser.nextNonBlankChar() != ',') {
                parser.undo();
                break;
            }
        } while (true);
        return field;
    }
}
