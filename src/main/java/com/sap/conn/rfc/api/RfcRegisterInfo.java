/*
 * Holds the settings of a server program that registers at a gateway. setProperties fills the
 * fields from the jco.server.* properties. The one-argument form takes the gateway host and
 * service from the properties, and the three-argument form takes them from its arguments.
 * checkParameters is meant to run after that and rejects a missing program ID, gateway host or
 * gateway service. The getters and toString then expose the stored values.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcRc;

import java.util.Properties;

/**
 * Describes a server program that registers at a gateway: program ID, gateway, router and
 * SNC settings, read from the jco.server.* properties.
 */
public final class RfcRegisterInfo extends RfcAcceptInfo {

    private String programID;
    private String gwhost;
    private String gwserv;
    private String saprouter;
    private boolean snc;
    private String sncMyName;
    private String sncLibrary;
    /**
     * 8 is the quality of protection used when jco.server.snc_qop is missing or blank.
     */
    private byte sncQuality = 8;

    /**
     * Reads the registration from the properties.
     */
    @Override
    public void setProperties(Properties props) {
        setProperties(props, props.getProperty("jco.server.gwhost"), props.getProperty("jco.server.gwserv"));
    }

    /**
     * Reads the registration from the properties, but registers at the given gateway, as found for
     * a server of type 'B' through the message server.
     */
    public void setProperties(Properties props, String gwHost, String gwServ) {
        // The base class reads its own settings before this class fills its fields.
        super.setProperties(props);
        programID = props.getProperty("jco.server.progid");
        // The jco.server.gwhost and gwserv properties are ignored here, so the arguments alone
        // decide the gateway.
        gwhost = gwHost;
        gwserv = gwServ;
        saprouter = props.getProperty("jco.server.saprouter");
        snc = JCoRuntime.toBoolean(props.getProperty("jco.server.snc_mode"));
        sncMyName = props.getProperty("jco.server.snc_myname");
        sncLibrary = props.getProperty("jco.server.snc_lib");
        String qop = props.getProperty("jco.server.snc_qop");
        // Trimmed text is parsed as a byte, so " 3 " gives 3. A non-number or a value outside -128
        // to 127 throws NumberFormatException.
        sncQuality = qop == null || qop.trim().length() == 0 ? 8 : Byte.parseByte(qop.trim());
    }

    /**
     * Throws if program ID, gateway host or gateway service is missing.
     */
    @Override
    public void checkParameters() throws RfcException {
        // Checks run in this order and only the first missing value is reported. An empty string
        // counts as missing.
        if (programID == null || programID.length() == 0) {
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter program ID ('jco.server.progid') is missing", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);
        }
        if (gwhost == null || gwhost.length() == 0) {
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter gateway host ('jco.server.gwhost') is missing", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);
        }
        if (gwserv == null || gwserv.length() == 0) {
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Parameter gateway service ('jco.server.gwserv') is missing", RfcErrorGroup.RFC_ERROR_PROGRAM, 0, true);
        }
    }

    /**
     * Returns 4, the channel type of registered servers.
     */
    @Override
    public int getConnectionType() {
        return 4;
    }

    public String getProgramID() {
        return programID;
    }

    public String getGatewayHost() {
        return gwhost;
    }

    public String getGatewayService() {
        return gwserv;
    }

    public String getSAPRouter() {
        return saprouter;
    }

    public boolean usesSNC() {
        return snc;
    }

    public String getSNCMyName() {
        return sncMyName;
    }

    public String getSNCLibrary() {
        return sncLibrary;
    }

    public byte getSNCQuality() {
        return sncQuality;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        // A null field is appended as the text "null", e.g. "TPNAME=null".
        sb.append("TPNAME=").append(programID).append(" GWHOST=").append(gwhost).append(" GWSERV=").append(gwserv);
        if (saprouter != null) {
            sb.append(" SAPROUTER=").append(saprouter);
        }
        // The SNC part appears only when SNC mode is on, and the SNC library is never shown.
        if (snc) {
            sb.append(" SNC_MODE=1 SNC_QOP=").append(sncQuality);
            if (sncMyName != null) {
                sb.append(" SNC_MYNAME=").append(sncMyName);
            }
        }
        return sb.toString();
    }
}
