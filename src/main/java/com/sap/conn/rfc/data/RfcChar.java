/*
 * Wraps a one-character structure so a single character can pass through the RFC layer with a
 * connection's converter. Its one field, TEXT, holds 1 character stored as 2 bytes, and every
 * accessor reads or writes that field at index 0.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

public final class RfcChar extends FlatStructure {

    private static final JCoRecordMetaData m_metadata = JCo.createRecordMetaData("TESTCHAR1", 1);
    
    static {
        m_metadata.add("TEXT", 0, 1, 0, 1 * 2 /* byte length */, 0, 0, null,
                null, null);
       
        m_metadata.setRecordLength(1, 1 * 2);

        m_metadata.lock();
    }
    
    public RfcChar(RfcIoOpenCntl act_cntl, String name) {
        super(JCo.createStructure(m_metadata), name);
        Converter cnv = new Converter(act_cntl);
        setConverter(cnv);
    }

    public void setValue(char c) {
        getStructure().setValue(0, c);
    }

    /**
     * Returns the field value, not a description of the object.
     */
    public String toString() {
        return getStructure().getString(0);
    }

    public char getChar() {
        return getStructure().getChar(0);
    }
    
}
