/*
 * Describes the fixed layout of the RFC system information record and wraps it in a structure
 * bound to a connection's converter. The static block registers every field once, giving its
 * character length and offset and its byte length and offset, then locks the shared metadata, so
 * all instances reuse one layout. Byte values are always twice the character values, e.g. RFCDEST
 * has 32 characters at offset 13, hence 64 bytes at byte offset 26.
 */
package com.sap.conn.rfc.data;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * Flat structure holding the RFC system information fields.
 */
public final class RFCSI extends FlatStructure {

    /**
     * Shared by every instance and built only once, when the class loads.
     */
    private static final JCoRecordMetaData metaData = JCo.createRecordMetaData("RFCSI");

    // field: name, type, length, offset, byte length, byte offset, decimals
    static {
        metaData.add("RFCPROTO", 0, 3, 0, 6, 0, 0, null, null, null);
        metaData.add("RFCCHARTYP", 0, 4, 3, 8, 6, 0, null, null, null);

        metaData.add("RFCINTTYP", 0, 3, 7, 6, 14, 0, null, null, null);
        metaData.add("RFCFLOTYP", 0, 3, 10, 6, 20, 0, null, null, null);

        metaData.add("RFCDEST", 0, 32, 13, 64, 26, 0, null, null, null);
        metaData.add("RFCHOST", 0, 8, 45, 16, 90, 0, null, null, null);

        metaData.add("RFCSYSID", 0, 8, 53, 16, 106, 0, null, null, null);
        metaData.add("RFCDATABS", 0, 8, 61, 16, 122, 0, null, null, null);

        metaData.add("RFCDBHOST", 0, 32, 69, 64, 138, 0, null, null, null);
        metaData.add("RFCDBSYS", 0, 10, 101, 20, 202, 0, null, null, null);

        metaData.add("RFCSAPRL", 0, 4, 111, 8, 222, 0, null, null, null);

        metaData.add("RFCMACH", 0, 5, 115, 10, 230, 0, null, null, null);
        metaData.add("RFCOPSYS", 0, 10, 120, 20, 240, 0, null, null, null);

        metaData.add("RFCTZONE", 0, 6, 130, 12, 260, 0, null, null, null);
        metaData.add("RFCDAYST", 0, 1, 136, 2, 272, 0, null, null, null);

        metaData.add("RFCIPADDR", 0, 15, 137, 30, 274, 0, null, null, null);
        metaData.add("RFCKERNRL", 0, 4, 152, 8, 304, 0, null, null, null);

        metaData.add("RFCHOST2", 0, 32, 156, 64, 312, 0, null, null, null);
        metaData.add("RFCSI_RESV", 0, 12, 188, 24, 376, 0, null, null, null);

        // The last field ends at character 200 + 45 = 245 and byte 400 + 90 = 490, matching the
        // record length set next.
        metaData.add("RFCIPV6ADDR", 0, 45, 200, 90, 400, 0, null, null, null);

        metaData.setRecordLength(245, 245 * 2);

        // Locked before the constructor creates any structure from it.
        metaData.lock();
    }

    public RFCSI(RfcIoOpenCntl act_cntl, String name) {
        super(JCo.createStructure(metaData), name);
        // Each instance gets its own Converter, built from the connection control passed in.
        Converter cnv = new Converter(act_cntl);
        setConverter(cnv);
    }
}
