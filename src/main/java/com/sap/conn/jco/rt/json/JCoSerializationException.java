/*
 * Unchecked error for reading and writing JSON metadata, always built with code 191. The
 * constructors that take a JSonParser add the parser's position text to the message, so the place
 * of the bad input is reported.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;

/**
 * JCoSerializationException extends JCoRuntimeException. It indicates an
 * error condition during JSon serialization or deserialization. The according
 * error message can be retrieved by calling {@link #getMessage()}.
 */
public final class JCoSerializationException extends JCoRuntimeException {
    private static final long serialVersionUID = 1L;

    JCoSerializationException(String message) {
        super(191, message);
    }

    JCoSerializationException(String msg, Throwable cause) {
        super(191, msg, cause);
    }

    JCoSerializationException(String message, JSonParser jsonParser) {
        super(191, message + jsonParser.getPositionMessage());
    }

    JCoSerializationException(String msg, JSonParser jsonParser, Throwable cause) {
        super(191, msg + jsonParser.getPositionMessage(), cause);
    }
}
