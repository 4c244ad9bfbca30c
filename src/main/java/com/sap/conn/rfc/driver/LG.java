/*
 * Bridges to native message-server lookups and turns their integer return codes into readable
 * messages. The static block registers the native methods when the class loads, so they can only
 * run after that. get_MS and get_MS_SNC wrap the native host lookups with begin and end trace
 * entries when the connection control has tracing on, passing the caller's host byte array and
 * port int array straight to the native call. createErrorMessage maps a return code to a sentence,
 * adding the message server host when one is known and the logon group for the group-related
 * codes.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

public final class LG {

    static {
        JCoRuntime.registerNatives(LG.class);
    }

    static int get_MS(String group, String mshost, String msserv, byte[] host, int[] port, RfcIoOpenCntl act_cntl) {

        // Tracing is checked before and after the native call, so both entries appear only when
        // trace is on.
        if (act_cntl.trace) {
            Trc.TCpicNativeBegin("get_MS", act_cntl.hrfc, (byte[]) null);
            // Capacity is 64 characters for labels and values plus the host length; the builder
            // grows if group or service is longer.
            StringBuilder sb = new StringBuilder(64 + (mshost != null ? mshost.length() : 0));
            sb.append("\tgroup: ").append(group).append(JCoRuntime.CRLF).append("\tmshost: ").append(mshost).append(
                    JCoRuntime.CRLF).append("\tmsserv: ").append(msserv).append(JCoRuntime.CRLF);
            Trc.ab_rfctrc(sb.toString());
        }

        // The native return code is passed back as is; createErrorMessage turns such codes into
        // text.
        int rc = nativeGet_MS_Host(group, mshost, msserv, host, port);

        if (act_cntl.trace)
            Trc.TCpicNativeEnd("get_MS", act_cntl.hrfc, (byte[]) null, rc);

        return rc;
    }

    private static native int nativeGet_MS_Host(final String group, final String mshost, final String msserv, //
            final byte[] hostnameOrIP, final int[] chosenPort);
    
    static int get_MS_SNC(String group, String mshost, String msserv, byte[] sncname_app, byte[] host, int[] port, RfcIoOpenCntl act_cntl) {

        if (act_cntl.trace) {
            Trc.TCpicNativeBegin("get_MS_SNC", act_cntl.hrfc, (byte[]) null);
            StringBuilder sb = new StringBuilder(64 + (mshost != null ? mshost.length() : 0));
            sb.append("\tgroup: ").append(group).append(JCoRuntime.CRLF).append("\tmshost: ").append(mshost).append(
                    JCoRuntime.CRLF).append("\tmsserv: ").append(msserv).append(JCoRuntime.CRLF);
            Trc.ab_rfctrc(sb.toString());
        }

        // The client argument is always null on this path.
        int rc = nativeGet_MS_SNC_Host(group, mshost, msserv, null, sncname_app, host, port);

        if (act_cntl.trace)
            Trc.TCpicNativeEnd("get_MS_SNC", act_cntl.hrfc, (byte[]) null, rc);

        return rc;
    }

    private static native int nativeGet_MS_SNC_Host(final String group, final String mshost, final String msserv, //
            final String client, final byte[] sncAppName, //
            final byte[] hostnameOrIP, final int[] chosenPort);

    public native static int nativeLgApplSrvInfo_Host(String mshost, String client, String[][][][] appl_server_info);

    public native static int nativeGetAsForLG(String group, String mshost, String msserv, String[][][][] as_info);

    public native static int nativeGetSID(String host, String group, String[] sid);

    /**
     * Builds an error message for a message server return code, using the message server host and logon group of the
     * given options if available.
     */
    public static String createErrorMessage(int rc, RfcOptions options) {
        // A null options gives a message with no host part, and group-related codes show the group
        // as <unknown>.
        return options != null ? createErrorMessage(rc, options.getMshost(), options.getGroup()) : //
                createErrorMessage(rc, null, "<unknown>");
    }

    public static String createErrorMessage(int rc, String mshost, String group) {
        // Each branch presizes its StringBuilder to the text length plus the host part; the sizes
        // affect only allocation, not the result.
        int lenOnHost = 0, lenGroup = 0;
        String strOnHost = null;
        StringBuilder sb = null;

        // used to build ON HOST formatted string
        // ON HOST: preceeded by a space
        if (mshost != null && mshost.length() > 0) {
            lenOnHost = " on host ".length() + mshost.length(); /* ON HOST */
            sb = new StringBuilder(lenOnHost);
            // For example host ms1 gives " on host ms1", with lenOnHost 9 + 3 = 12.
            strOnHost = sb.append(" on host ").append(mshost).toString();
        }

        // codes outside of the known range
        if (rc > 0 || rc < -1000) {
            // Positive codes and codes below -1000 become an internal error naming the number,
            // e.g. 5 gives "Internal error 5 occurred at processing a request to message server".
            return new StringBuilder(
                    "Internal error ".length() + String.valueOf(rc).length() + " occurred at processing a request to message server".length()
                            + lenOnHost).append("Internal error ").append(rc).append(
                    " occurred at processing a request to message server").append(lenOnHost > 0 ? strOnHost : "").toString();
        } else if (rc < -100) {
            // Codes from -101 to -1000 all mean a failed connect; here the host part sits between
            // the subject and " failed".
            return (new StringBuilder(
                    "Connect to message server".length() + " failed".length() + lenOnHost).append("Connect to message server").append(
                    lenOnHost > 0 ? strOnHost : "").append(" failed")).toString();
        }

        // Only -100 through 0 reach this point; 0 to -14 have their own text and the rest fall to
        // default.
        switch (rc) {
            case 0: // success
                // The host part is placed before " was successful", e.g. "Request to message
                // server on host ms1 was successful".
                return (new StringBuilder("Request to message server".length() + " was successful".length()
                        + lenOnHost).append("Request to message server").append(lenOnHost > 0 ? strOnHost : "").append(
                        " was successful")).toString();
            case -1: // internal error
                // -1 and -13 use the same wording as the generic internal error, with the number
                // fixed in the text.
                return new StringBuilder(
                        "Internal error -1 occurred at processing a request to message server".length() + lenOnHost).append(
                        "Internal error -1 occurred at processing a request to message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
            case -2: // out of native memory
                return new StringBuilder(
                        "Out of native heap memory error occurred at processing a request to message server".length()
                                + lenOnHost).append(
                        "Out of native heap memory error occurred at processing a request to message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
            case -3: // invalid parameter
                return new StringBuilder(
                        "Invalid parameter error occurred at processing a request to message server".length()
                                + lenOnHost).append(
                        "Invalid parameter error occurred at processing a request to message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
            case -4: // msg server timeout
                return new StringBuilder(
                        "Timeout occurred at communication with message server".length() + lenOnHost).append(
                        "Timeout occurred at communication with message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            case -5: // SNC not active for application server
                return new StringBuilder(
                        "SNC is not active for application server requested from message server".length()
                                + lenOnHost).append(
                        "SNC is not active for application server requested from message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
            case -6: // logon group not found
                // 42 is the fixed text around the group: 13 characters of "Logon group" and
                // opening quote plus 29 of the closing quote and " not found by message server".
                lenGroup = 42 + (group != null ? group.length() : 0); /* Logon group " and " not found by message server */
                sb = new StringBuilder(lenGroup + lenOnHost);
                // A null group appears as empty quotes.
                return (sb.append("Logon group \"").append(group != null ? group : "").append(
                        "\" not found by message server").append(lenOnHost > 0 ? strOnHost : "")).toString();
                
            case -7: // application server not found
                return new StringBuilder(
                        "Application server not found by message server".length() + lenOnHost).append(
                        "Application server not found by message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            case -8: // no application server is registered
                return new StringBuilder(
                        "No application server is registered at message server".length() + lenOnHost).append(
                        "No application server is registered at message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            case -9: // logon group is not available at msg server
                return new StringBuilder(
                        "No logon group is available at message server".length() + lenOnHost).append(
                        "No logon group is available at message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            case -10: // no application server with active snc found
                // 79 is 60 characters before the group plus 19 for the closing quote and " by
                // message server".
                lenGroup = 79 + (group != null ? group.length() : 0); /* No application server with active SNC found in logon group " and " by message server */
                sb = new StringBuilder(lenGroup + lenOnHost);
                return sb.append("No application server with active SNC found in logon group \"").append(
                        group != null ? group : "").append("\" by message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
            case -11: // entry not found
                return new StringBuilder(
                        "Entry not found by message server".length() + lenOnHost).append(
                        "Entry not found by message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            case -12: // access denied
                return new StringBuilder(
                        "Access is denied by message server".length() + lenOnHost).append(
                        "Access is denied by message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            case -13: // internal error occurred
                return new StringBuilder(
                        "Internal error -13 occurred at processing a request to message server".length()
                                + lenOnHost).append(
                        "Internal error -13 occurred at processing a request to message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
            case -14: // logon group is not supported for LG RFC
                // 51 is 13 characters before the group plus 38 for the closing quote and " is not
                // RFC enabled at message server".
                lenGroup = 51 + (group != null ? group.length() : 0); /* Logon group " and " is not RFC enabled at message server */
                sb = new StringBuilder(lenGroup + lenOnHost);
                return sb.append("Logon group \"").append(group != null ? group : "").append(
                        "\" is not RFC enabled at message server").append(lenOnHost > 0 ? strOnHost : "").toString();
            default:
                // Catches codes from -15 to -100, e.g. -50 gives "Error code -50 was returned for
                // a request to message server".
                return new StringBuilder("Error code ".length() + String.valueOf(rc).length()
                        + " was returned for a request to message server".length() + lenOnHost).append(
                        "Error code ").append(rc).append(" was returned for a request to message server").append(
                        lenOnHost > 0 ? strOnHost : "").toString();
        }
    }
}
