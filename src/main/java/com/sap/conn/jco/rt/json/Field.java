/*
 * Mutable holder for one field or attribute definition parsed from JSON by JSonContainerReader
 * before a concrete reader's setField uses it.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;

final class Field {
    String name;
    char type;
    String ddicName;
    String descr;
    String defaultValue;
    /**
     * -1 marks a length or offset that the JSON did not give.
     */
    int nucLength = -1;
    int ucLength = -1;
    int nucOffset = -1;
    int ucOffset = -1;
    int decimals = 0;
    String declaringClass;
    String kind;
    boolean optional, readOnly;
    String direction;
    String recordFieldName;

    /**
     * Code 17 or 99 keeps the lengths it was given but turns a missing -1 into 0. The listed codes
     * force both lengths to 0 whatever was read. All other codes keep what was read, including -1.
     */
    Field setImplicitValues() {
        int typeInt = AbstractMetaData.getJCOType(type);
        switch (typeInt) {
            case 17:
            case 99:
                if (ucLength < 0) ucLength = 0;
                if (nucLength < 0) nucLength = 0;
                break;
            case 1:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 16:
            case 29:
            case 30:
            case 31:
            case 32:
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
                ucLength = nucLength = 0;
                break;
            case 23:
            case 24:
                ucLength = nucLength = 0;
                break;
            default:
                break;
        }
        return this;
    }
}
