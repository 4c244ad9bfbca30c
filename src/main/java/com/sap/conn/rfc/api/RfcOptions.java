/*
 * Holds the logon and connection options of one client connection, read from a Properties object
 * and then validated. A caller creates it with a connection type letter and calls setProperties,
 * which reads and trims the known jco.client and jco.destination keys into fields and rejects
 * values that cannot be parsed. The caller then calls checkParameters, which rejects incomplete
 * combinations and normalizes values such as the logon client, the system number and the derived
 * message server service. Every failure goes through throwConfigurationException, which traces the
 * message and throws an exception that carries this object. The getters hand the resulting state
 * to the connection code, and toString renders it as a key-value list with secrets masked.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Language;
import com.sap.conn.jco.util.StringUtil;
import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;

import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 *  Option class containing the RFC logon and connection parameters.
 */
public final class RfcOptions
{
    /** Default SAP Client */
    private static final String DEFAULT_CLIENT = "XXX";

    public static final String WS_URL_PATH = "/sap/bc/rfc";

    /**
     * The caller's Properties object itself, kept after setProperties so that the certificate,
     * ticket and token getters can read those values on demand instead of holding them in fields.
     */
    private Properties properties;

    /**
     * Connection type letter from the constructor, which replaces the '?' default. checkParameters
     * accepts A/a, B/b, E, R and W, rewrites F to A, and rejects 2, V and any other letter. In
     * setProperties, only the lowercase a and b enable principal propagation and the cloud
     * connector location ID.
     */
    private char   type = '?';
    private String destination = null;
    /**
     * 1 only when jco.client.trace is exactly "1", otherwise 0. isTrace and toString test it as
     * greater than zero.
     */
    private int    trace;
    /**
     * True when jco.client.lcheck is absent. It is read back only through the package-level
     * executeLogonCheck.
     */
    private boolean logonCheck = true;
    /**
     * Set to 3 by the constructor and otherwise changed only through setAllocationType. Nothing in
     * this class interprets the value.
     */
    private byte   allocationType;

    /* logon parameters */

    private String ashost = null;
    /**
     * Two characters after checkSystemNumber has normalized it, e.g. "7" becomes "07". For E and R
     * it may stay null when a gateway service is given instead.
     */
    private String sysnr = null;
    private String gwhost = null;
    private String gwserv = null;
    private String saprouter = null;
    private boolean useSymbolicService = false;
    /**
     * Right-trimmed and upper-cased in setProperties, so leading blanks survive. checkLogonData
     * may default it to EXTERN for E and R, or clear it when only a logon ticket is used.
     */
    private String user = null;
    /**
     * An alternative to user: either one satisfies the user-ID requirement in checkLogonData.
     */
    private String alias_user = null;
    /**
     * True only for types a and b when jco.client.principal_name is present and the user or the
     * password is missing. It also lifts the user-ID requirement in checkLogonData.
     */
    private boolean usePropagation = false;
    private String principalType = null;
    private String principalToken = null;
    /**
     * Three digits after checkClient. An empty value or XXX becomes XXX, or null for type W.
     */
    private String client = null;
    /**
     * Holds the code returned by Language.getSAPLanguage, not the ISO form given in the property.
     * toString converts it back with getISOLanguage.
     */
    private String language = null;
    /**
     * Bytes decoded from the Base64 text of jco.client.passwd. checkLogonData sets it to null
     * whenever the chosen logon does not use it, so getPassword can return null even when a
     * password was configured.
     */
    private byte[] password = null;
    /**
     * Partner character size. It is set from the language, then overridden by the codepage, then
     * by an explicit jco.client.pcs. checkParameters accepts only 1 or 2.
     */
    private int    pcs = 1;
    /**
     * Limited to the range 0 to 2 when read. toString prints it only when it is above 0.
     */
    private int    useSAPGui = 0;
    private boolean abapDebug = false;
    /**
     * If set, it must be exactly four digits. A value starting with 410 also switches pcs to 2,
     * unless jco.client.pcs overrides it.
     */
    private String communication_cp = null;

    private boolean getsso2 = false;
    /**
     * These are presence flags only. The ticket, certificate and token values stay in properties
     * and are read by their getters on each call.
     */
    private boolean containsMysapSSO2 = false;
    private boolean containsX509cert = false;
    private boolean containsOIDCBearerToken = false;
    /**
     * Counts as a substitute for a user ID in checkLogonData only together with extid_type.
     */
    private String extid_data = null;
    private String extid_type = null;

    /* SNC related parameters */

    private static final int RFC_SNC_MODE_OFF = 0;
    private static final int RFC_SNC_MODE_ON = 1;

    /**
     * Either RFC_SNC_MODE_OFF or RFC_SNC_MODE_ON. checkParameters resets any other value to off.
     */
    private int  snc_mode = RFC_SNC_MODE_OFF;
    /**
     * Defaults to 8. When SNC is on, checkParameters accepts only 1 to 9.
     */
    private int  snc_qop = 8;
    /**
     * When SNC is on and no own name is set, checkParameters replaces null with an empty string;
     * it does the same for snc_lib. toString skips the empty name.
     */
    private String snc_myname = null;
    private String snc_partnername = null;
    private String snc_lib = null;
    /**
     * When true and SNC is on, the SNC identity replaces user and password: checkLogonData drops
     * the password and needs no user ID. It is true when jco.client.snc_sso is absent.
     */
    private boolean sncUseSSO = true;

    /* client side load balancing/OIS related parameters */

    private String r3name = null;
    /**
     * Defaults to PUBLIC in checkParameters for B and b.
     */
    private String group = null;
    /**
     * Allowed only with types B and b; checkParameters rejects it for any other type.
     */
    private boolean sticky = false;

    /* Message server related parameters */

    private String mshost = null;
    private String msserv = null;
    /**
     * Computed by checkParameters for B and b from msserv or r3name. It stays null until then and
     * for every other type.
     */
    private String derivedMsserv = null;
    /**
     * Never read from properties; only setStickyAppserver assigns it.
     */
    private String stickyAppserver = null;

    /* registration related parameters */

    private String reg_name = null;
    /**
     * Read from jco.client.tphost. It is required only for type E.
     */
    private String reg_host = null;

    /* WebSocket and proxy related parameters */

    private String wshost;
    /**
     * 0 when jco.client.wsport is absent. checkParameters rejects 0 for type W, because the valid
     * range is 1 to 65535.
     */
    private int wsport;
    private String proxy_host;
    /**
     * 0 means not set. A nonzero value without proxy_host is rejected for type W, and toString
     * omits a port of 0.
     */
    private int proxy_port;
    private String proxy_user;
    private byte[] proxy_passwd;
    /**
     * Never filled from properties; only setSSLContext assigns it.
     */
    private SSLContext sslContext;

    /* RFC over WebSocket connection behavior options */
    /** @see #getPingCheckInterval */
    private long pingCheckInterval = -1;
    /** @see #getPingPeriod */
    private long pingPeriod = -1;
    /** @see #getPongTimeout */
    private long pongTimeout = -1;

    /* delta management */

    private boolean useDeltaManagement = true;

    /* TLS */
    private boolean useTLS = false;
    /**
     * Read only when TLS is on; otherwise it keeps its earlier value, false on a fresh instance.
     */
    private boolean tlsTrustAll = false;
    /**
     * When true, checkLogonData accepts a logon with no user ID and no other credential.
     */
    private boolean tlsClientCertLogon = false;

    /* cloud connector related parameters */

    private final int cloudConnectorVersion = 2;
    /**
     * Uses an empty string rather than null when unset, so toString can test its length. Only
     * types a and b read it from properties.
     */
    private String cloudConnectorLocationId = "";

    /* serialization format */
    private short serializationFormat = 0;
    /**
     * Stays true when jco.client.use_basxml is absent.
     */
    private boolean useBasXML = true;

    /**
     * Creates an <code>RfcOptions</code> instance with default or null values.
     */
    public RfcOptions( char t )
    {
        // Only the type is taken here; all other options keep their field defaults until
        // setProperties runs. checkParameters belongs after setProperties: on a fresh instance it
        // throws for most types, because their host, port or user fields are still null or 0.
        type = t;
        allocationType = 3;
    }

    /**
     * Normalizes the logon client to three digits or rejects it. Null, empty or XXX becomes the
     * default XXX, or null for type W. Three characters must all be digits. One or two digits are
     * padded with leading zeros, e.g. "5" gives "005" and "12" gives "012". Anything longer than
     * three characters is rejected.
     */
    private void checkClient() throws RfcInvalidConfigurationException
    {
        boolean throwException = false;
        int len = client == null ? 0 : client.length();
        // len is tested first, so a null or empty client never reaches charAt. The first-character
        // test only skips the full equals call for most values.
        if ( len == 0 || client.charAt( 0 ) == 'X' && client.equals( DEFAULT_CLIENT ) )
        {
            client = ( type == 'W' ? null : DEFAULT_CLIENT );
        }
        else if ( len == 3 )
        {
            throwException = ! isNumericString( client, 3 );
        }
        else if ( len < 3 )
        {
            char d1 = '0', d2 = '0'; // init because of corresponding compiler warning
            // With two characters, d2 takes the tens digit and d1 the units digit. With one
            // character, d2 stays '0', so the built string always has three characters.
            if ( len == 2 )
            {
                d2 = client.charAt( 0 );
                d1 = client.charAt( 1 );
            }
            else
            {
                d1 = client.charAt( 0 );
            }
            if ( '0' <= d1 && d1 <= '9' && '0' <= d2 && d2 <= '9' )
            {
                client = new StringBuilder( 3 ).append( '0' ).append( d2 ).append( d1 ).toString();
            }
            else
            {
                throwException = true;
            }
        }
        else
        {
            throwException = true;
        }
        if ( throwException )
        {
            // The message shows the rejected value as given, because client is rewritten only on
            // success.
            throwConfigurationException( "Parameter SAP client ('jco.client.client') needs to be a three digit number string instead of '" + client + '\'' );
        }
    }

    /**
     * Accepts a four-digit port such as "3300", or sapgw followed by two digits and an optional
     * trailing s, such as "sapgw00" or "sapgw00s". A value of any other length that does not start
     * with sapgw is not checked and passes.
     */
    private void checkGatewayService() throws RfcInvalidConfigurationException
    {
        if ( gwserv == null )
        {
            /* gateway service is implicitly derivable from system number, so
               returning here is safe */
            return;
        }
        boolean throwException = false;
        int len = gwserv.length();
        if ( len == 4 )
        {
            throwException = ! isNumericString( gwserv, 4 );
        }
        else if ( gwserv.startsWith( "sapgw" ))
        {
            // Length 7 is sapgw plus two digits. Length 8 adds one character, which must be s.
            if ( len < 7 || len > 8 )
            {
                throwException = true;
            }
            else
            {
                char c = '\0';
                // Only positions 5 and 6 must be digits; position 7 is checked separately below.
                for ( int i = 5; i < 7; i++ )
                {
                    c = gwserv.charAt( i );
                    if ( c < '0' || c > '9' )
                    {
                        throwException = true;
                        break;
                    }
                }
                if ( len == 8 && gwserv.charAt( 7 ) != 's' )
                {
                    throwException = true;
                }
            }
        }
        if ( throwException )
        {
            throwConfigurationException( "Parameter gateway service ('jco.client.gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '" + gwserv + '\'' );
        }
    }

    /**
     * Requires a system number and brings it to two characters. "7" becomes "07", two characters
     * must both be digits, and three or more characters are rejected.
     */
    private void checkSystemNumber() throws RfcInvalidConfigurationException
    {
        if ( sysnr == null )
        {
            throwConfigurationException( "Parameter ABAP system number ('jco.client.sysnr') is empty or missing" );
        }
        // Reached only with a non-null sysnr, because throwConfigurationException above always
        // throws.
        boolean throwException = false;
        int len = sysnr.length();
        if ( len == 2 )
        {
            throwException = ! isNumericString( sysnr, len );
        }
        else if ( len < 2 )
        {
            if ( len == 1 )
            {
                char c = sysnr.charAt( 0 );
                if ( c >= '0' && c <= '9' )
                {
                    sysnr = new StringBuilder( 2 ).append( '0' ).append( c ).toString();
                }
                else
                {
                    throwException = true;
                }
            }
            else
            {
                // An empty string can only arrive through setSysnr or connection type 'F', because
                // the property readers map empty values to null. It is treated as "00".
                sysnr = "00";
            }
        }
        else
        {
            throwException = true;
        }
        if ( throwException )
        {
            throwConfigurationException( "Parameter ABAP system number ('jco.client.sysnr') needs to be a two digit number string instead of '" + sysnr + '\'' );
        }
    }

    /**
     * Validates the credential combination for the type and drops data that will not be sent. Type
     * V loses its password, and E and R get the default user EXTERN and language E. Every other
     * type needs a valid client plus either a user ID with a password, or an alternative
     * credential that stands in for them.
     */
    private void checkLogonData() throws RfcInvalidConfigurationException
    {
        if ( type == 'V' )
        {
            password = null;
        }
        else if ( type == 'E' || type == 'R' )
        {
            if ( user == null )
            {
                user = "EXTERN";
            }
            if ( language == null )
            {
                language = "E";
            }
        }
        else
        {
            // Every type other than V, E and R goes through the client check, W included; for W an
            // empty client ends up as null.
            checkClient();

            // With neither user nor alias, another credential must identify the user. Any password
            // is then cleared, because none of those logons uses it.
            if ( user == null && alias_user == null )
            {
                // SNC counts as a credential only when it is on with single sign-on. SNC without
                // single sign-on still needs a user ID.
                if ( ! tlsClientCertLogon && ! containsMysapSSO2 && ! containsX509cert && ! containsOIDCBearerToken &&
                     ( extid_type == null || extid_data == null ) &&
                     ( snc_mode == RFC_SNC_MODE_OFF || ( snc_mode == RFC_SNC_MODE_ON && ! sncUseSSO ) ) &&
                     ! usePropagation )
                {
                    throwConfigurationException( "Parameter containing a user ID is missing: neither user nor user alias nor external ID nor SSO ticket nor X.509 certificate nor OpenID Connect Bearer Token nor logon via (WS) client certificate has been specified" );
                }
                password = null;
            }
            else if ( snc_mode == RFC_SNC_MODE_ON && sncUseSSO )
            {
                // With SNC single sign-on, the SNC identity authenticates the user, so a
                // configured password is discarded.
                password = null;
            }
            else if ( password == null )
            {
                // A logon ticket with no password replaces user and alias. Both are cleared so
                // that only the ticket identifies the user.
                if ( containsMysapSSO2 )
                {
                    user = null;
                    alias_user = null;
                }
                else
                {
                    throwConfigurationException( "Parameter password ('jco.client.passwd') is empty or missing" );
                }
            }

            // Proxy user and proxy password must come as a pair. These checks run for every type
            // except V, E and R, not only for W.
            if ( proxy_user != null && proxy_passwd == null )
            {
                throwConfigurationException( "Parameter proxy password ('jco.client.proxy_passwd') is empty or missing" );
            }
            if ( proxy_user == null && proxy_passwd != null )
            {
                throwConfigurationException( "Parameter proxy user ('jco.client.proxy_user') is empty or missing" );
            }
        }
    }

    /**
     * Checks if mandatory logon parameters are set.
     * 
     * @exception  RfcInvalidConfigurationException  Indicates missing parameters
     */
    public void checkParameters() throws RfcInvalidConfigurationException
    {
        // Expects the fields that setProperties fills in. The checks run in a fixed order:
        // type-specific checks (which may rewrite type, ashost, sysnr, group and derivedMsserv),
        // the sticky rule, logon data, SNC, and finally pcs and codepage. The first failure
        // throws, so values checked later stay unnormalized.
        switch( type )
        {
        case '2':
        case 'V':
            throwConfigurationException( "Parameter connection type ('jco.client.type') value '" + type + "' is not supported" );
            break;
        // 'F' is rewritten to an application server logon on localhost and then falls through to
        // the 'A' checks. Because sysnr was just set to an empty string, the system number check
        // that follows treats it as "00".
        case 'F': // treated as application server logon on localhost without system number
            ashost = "localhost";
            sysnr = "";
            type = 'A';
            //$FALL-THROUGH$
        case 'A':
        case 'a':
            // Both A and a need an application server host. The gateway service is optional and
            // only format-checked.
            if ( ashost == null )
            {
                throwConfigurationException( "Parameter ABAP application server host ('jco.client.ashost') is empty or missing" );
            }
            checkSystemNumber();
            checkGatewayService();
            break;
        case 'B':
        case 'b':
            if ( mshost == null )
            {
                throwConfigurationException( "Parameter message server host ('jco.client.mshost') is empty or missing" );
            }
            // One of r3name and msserv is enough; r3name alone leads to a derived service name.
            if ( r3name == null && msserv == null )
            {
                throwConfigurationException( "Either parameter ABAP system ID ('jco.client.r3name') or message server service ('jco.client.msserv') is missing" );
            }
            if ( msserv == null )
            {
                // Examples: r3name "ABC" gives "sapmsABC"; "3600" is all digits and is used as is;
                // "ABCD" gives "sapmsABCD". The builder capacities are only size hints.
                if ( r3name.length() == 4 )
                {
                    if ( isNumericString( r3name, 4 ) )
                    {
                        // a four digit numeric system ID is used directly as TCP service
                        derivedMsserv = r3name;
                    }
                    else
                    {
                        derivedMsserv = new StringBuilder( 9 ).append( "sapms" ).append( r3name ).toString();
                    }
                }
                else
                {
                    derivedMsserv = new StringBuilder( 8 ).append( "sapms" ).append( r3name ).toString();
                }
            }
            else
            {
                // An explicit msserv always takes precedence over r3name.
                derivedMsserv = msserv;
            }
            if ( group == null )
            {
                group = "PUBLIC";
            }
            break;
        case 'E':
        case 'R':
            // Delta management is forced off for E and R here, whatever jco.client.delta or the
            // global setting read in setProperties said.
            useDeltaManagement = false;
            if ( type == 'E' && reg_host == null )
            {
                throwConfigurationException( "Parameter external server program host ('jco.client.tphost') is empty or missing" );
            }
            if ( type == 'R' && gwhost == null )
            {
                throwConfigurationException( "Parameter gateway host ('jco.client.gwhost') is empty or missing" );
            }
            // tpname is required for both types; only the message differs, asking for a program ID
            // for R and a program path and name for E.
            if ( reg_name == null )
            {
                if ( type == 'R' )
                {
                    throwConfigurationException( "Parameter registered server program ID ('jco.client.tpname') is empty or missing" );
                }
                else
                {
                    throwConfigurationException( "Parameter external server program path and name ('jco.client.tpname') is empty or missing" );
                }
            }
            // Without gwserv, a system number is validated instead. With neither, only a
            // configured gwhost is an error, so E without any gateway data passes.
            if ( gwserv == null )
            {
                if ( sysnr == null )
                {
                    // without gateway service and system number a gateway host cannot be used
                    if ( gwhost != null )
                    {
                        throwConfigurationException( "Parameter gateway service ('jco.client.gwserv') is empty or missing" );
                    }
                }
                else
                {
                    checkSystemNumber();
                }
            }
            else
            {
                checkGatewayService();
            }
            break;
        case 'W': // WebSocket
            if ( wshost == null )
            {
                throwConfigurationException( "Parameter WebSocket host ('jco.client.wshost') is empty or missing" );
            }
            // wsport stays 0 when jco.client.wsport is absent, so a missing port fails here as
            // well.
            if ( wsport < 1 || wsport > 65535 )
            {
                throwConfigurationException( "Parameter WebSocket port ('jco.client.wsport') is missing or not in the valid range of [1..65535]" );
            }
            // Any proxy detail without a proxy host is rejected, and a proxy host in turn needs a
            // port in range.
            if ( proxy_host == null &&
                ( proxy_user != null || proxy_passwd != null || proxy_port != 0 ) )
            {
                throwConfigurationException( "Parameter proxy host ('jco.client.proxy_host') is empty or missing" );
            }
            if ( proxy_host != null )
            {
                if ( proxy_port < 1 || proxy_port > 65535 )
                {
                    throwConfigurationException( "Parameter proxy port ('jco.client.proxy_port') is missing or not in the valid range of [1..65535]" );
                }
            }
            break;
        // Any type letter not listed above ends here, including the '?' default.
        default:
            throwConfigurationException( "Parameter connection type ('jco.client.type') value '" + type + "' is invalid" );
        }

        // Checked after the type switch, so F has already become A by now and is rejected like any
        // other non-B type.
        if ( isSticky() && type != 'B' && type != 'b' )
        {
            throwConfigurationException( "Sticky mode is only allowed for load balanced logon configurations. Parameter message server host ('jco.client.mshost') must be specified for this" );
        }

        // Runs after the type switch, so an F configuration is checked as A, with client and user
        // rules.
        checkLogonData();

        // Any mode other than on or off becomes off. With SNC on, the partner name may be missing
        // only for B and b, and a missing own name or library becomes an empty string.
        switch ( snc_mode )
        {
        case RFC_SNC_MODE_OFF:
            break;
        case RFC_SNC_MODE_ON:
            if ( snc_qop < 1 || snc_qop > 9 )
            {
                throwConfigurationException( "Parameter SNC quality of protection ('jco.client.snc_qop') value '" + snc_qop + "' is invalid" );
            }
            if ( snc_partnername == null )
            {
                if ( type != 'B' && type != 'b' )
                {
                    throwConfigurationException( "Parameter SNC partner name ('jco.client.snc_partnername') is empty or missing" );
                }
            }
            if ( snc_myname == null )
            {
                snc_myname = "";
            }
            if ( snc_lib == null )
            {
                snc_lib = "";
            }
            break;
        default:
            snc_mode = RFC_SNC_MODE_OFF;
            break;
        }

        // pcs may come from the language, the codepage or an explicit value; jco.client.pcs=3, for
        // example, fails here.
        if ( pcs < 1 || pcs > 2 )
        {
            throwConfigurationException( "Parameter partner's character size ('jco.client.pcs') value '" + pcs + "' is invalid" );
        }
        if ( communication_cp != null )
        {
            // length is tested first, so isNumericString never reads past the end of a shorter
            // string.
            if ( communication_cp.length() != 4 || ! isNumericString( communication_cp, 4 ) )
            {
                throwConfigurationException( "Parameter logon codepage ('jco.client.codepage') needs to be a 4 digit number string instead of '" + communication_cp + '\'' );
            }
        }
    }
    
    /**
     * Tests the first len characters for ASCII digits, scanning from the end. Each caller passes a
     * len no greater than the string length. Digits from other scripts count as non-numeric.
     */
    private static boolean isNumericString( String str, int len ) {
        for ( int i = len-1; i>=0; i-- ) {
            char c = str.charAt(i);
            if ( c < '0' || c > '9' ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads and trims the logon data from the given properties.
     * 
     * @param  props  Properties instance containing the logon data
     * @throws RfcInvalidConfigurationException
     */
    public void setProperties( Properties props ) throws RfcInvalidConfigurationException
    {
        // Stores a reference to the caller's object, not a copy. Each key is trimmed, and blank
        // values count as absent. Only parse errors are thrown here, such as a non-integer number,
        // an unknown language or an invalid serialization format; completeness and ranges are left
        // to checkParameters.
        properties = props;

        /* logon parameters */

        destination = getTrimmedProperty( "jco.client.destination" );
        if ( destination == null )
        {
            destination = "<Java RFC client>";
            // The default name is also written into the caller's Properties, so the caller sees
            // jco.client.destination set afterwards.
            properties.setProperty( "jco.client.destination", destination );
        }

        String reader = getTrimmedProperty( "jco.client.trace" );
        if ( "1".equals( reader ) )
        {
            trace = 1;
        }
        else
        {
            // Any value other than exactly "1" switches tracing off.
            trace = 0; // possible weird values get overwritten
        }

        sysnr = getTrimmedProperty( "jco.client.sysnr" );
        ashost = getTrimmedProperty( "jco.client.ashost" );
        gwhost = getTrimmedProperty( "jco.client.gwhost" );
        gwserv = getTrimmedProperty( "jco.client.gwserv" );
        useSymbolicService = JCoRuntime.toBoolean( getTrimmedProperty( "jco.client.use_symbolic_service" ) );
        saprouter = getTrimmedProperty( "jco.client.saprouter" );

        reader = getTrimmedProperty( "jco.client.lcheck" );
        logonCheck = reader == null ? true : JCoRuntime.toBoolean( reader );

        // Only key presence is stored. A key with a blank value still counts as present, while the
        // getters then return null for it.
        containsMysapSSO2 = containsProperty( "jco.client.mysapsso2" );
        containsX509cert = containsProperty( "jco.client.x509cert" );
        containsOIDCBearerToken = containsProperty( "jco.client.oidc_bearer_token" );
        // Only trailing blanks are removed, so leading blanks stay part of the name. Each
        // character is upper-cased individually with no locale rules: " user1 " becomes " USER1".
        user = getRightTrimmedProperty( "jco.client.user" );
        if ( user != null )
        {
            int strlen = user.length();
            StringBuilder sb = new StringBuilder( strlen );
            for ( int i = 0; i < strlen; i++ )
            {
                sb.append( Character.toUpperCase( user.charAt( i ) ) );
            }
            user = sb.toString();
        }
        alias_user = getTrimmedProperty( "jco.client.alias_user" );
        // The password text must be Base64 and is right-trimmed before decoding. A blank value
        // leaves password unchanged, null on a fresh instance.
        if ( containsProperty( "jco.client.passwd" ) )
        {
            reader = getRightTrimmedProperty( "jco.client.passwd" );
            if ( reader != null )
            {
                password = Codecs.Base64.decode( reader );
            }
        }
        // The proxy user keeps leading blanks but is not upper-cased. The proxy password is Base64
        // text, decoded the same way as the logon password.
        proxy_user = getRightTrimmedProperty( "jco.client.proxy_user" );
        reader = getRightTrimmedProperty( "jco.client.proxy_passwd" );
        if ( reader != null )
        {
            proxy_passwd = Codecs.Base64.decode( reader );
        }

        client = getTrimmedProperty( "jco.client.client" );

        // The language is mapped to the internal code; a code that cannot be mapped throws. The
        // first character of the result sets the initial pcs: 2 if it is above U+AC00, otherwise
        // 1.
        reader = getTrimmedProperty( "jco.client.lang" );
        if ( reader != null )
        {
            language = Language.getSAPLanguage( reader );
            if ( language == null )
            {
                throwConfigurationException( "Parameter logon language ('jco.client.lang') code '" + reader + "' is invalid" );
            }
            if ( language.charAt( 0 ) > (char)0xAC00 )
            {
                pcs = 2;
            }
            else
            {
                pcs = 1;
            }
        }
        else
        {
            // Without a language, pcs starts at 1. checkLogonData later fills in a language only
            // for E and R.
            language = null;
            pcs = 1;
        }

        // A codepage overrides the pcs derived from the language: a four-character value starting
        // with 410 gives 2 and any other value gives 1. For example, "4103" gives 2 and "1100"
        // gives 1.
        communication_cp = getTrimmedProperty( "jco.client.codepage" );
        if ( communication_cp != null )
        {
            if ( communication_cp.length() == 4 &&
                 communication_cp.charAt( 0 ) == '4' &&
                 communication_cp.charAt( 1 ) == '1' &&
                 communication_cp.charAt( 2 ) == '0' )
            {
                pcs = 2;
            }
            else
            {
                pcs = 1;
            }
        }

        // An explicit pcs takes precedence over both. It is only parsed here; checkParameters
        // enforces the range 1 to 2.
        reader = getTrimmedProperty( "jco.client.pcs" );
        if ( reader != null )
        {
            try
            {
                pcs = Integer.parseInt( reader );
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter partner's character size ('jco.client.pcs') value '" + reader + "' is invalid" );
            }
        }

        // The GUI and debug options are read only in standalone mode, and only for uppercase A and
        // B. Outside standalone mode both fields keep their earlier values, 0 and false on a fresh
        // instance.
        if ( Environment.inStandalone() )
        {
            if ( type == 'A' || type == 'B' )
            {
                reader = getTrimmedProperty( "jco.client.use_sapgui" );
                if ( reader != null )
                {
                    try
                    {
                        // Out-of-range numbers are limited to the range: "5" gives 2 and "-1"
                        // gives 0. A non-number gives 0.
                        useSAPGui = Integer.parseInt( reader );
                        if ( useSAPGui < 0 )
                        {
                            useSAPGui = 0;
                        }
                        else if ( useSAPGui > 2 )
                        {
                            useSAPGui = 2;
                        }
                    }
                    catch ( NumberFormatException nfe )
                    {
                        useSAPGui = 0;
                    }
                }
                else
                {
                    useSAPGui = 0;
                }
                reader = getTrimmedProperty( "jco.client.abap_debug" );
                // Debugging forces useSAPGui to 1, overriding any value read just above, including
                // 0 and 2.
                if ( "1".equals( reader ) )
                {
                    abapDebug = true;
                    useSAPGui = 1;
                }
                else
                {
                    abapDebug = false;
                }
            }
            else
            {
                useSAPGui = 0;
                abapDebug = false;
            }
        }

        getsso2 = JCoRuntime.toBoolean( getTrimmedProperty( "jco.client.getsso2" ) );
        extid_data = getTrimmedProperty( "jco.client.extid_data" );
        extid_type = getTrimmedProperty( "jco.client.extid_type" );

        /* SNC related parameters */

        snc_mode = JCoRuntime.toBoolean( getTrimmedProperty( "jco.client.snc_mode" ) ) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;

        // Without the key, snc_qop returns to 8, so an earlier value does not survive a second
        // call. The range is checked only when SNC is on.
        reader = getTrimmedProperty( "jco.client.snc_qop" );
        if ( reader != null )
        {
            try
            {
                snc_qop = Integer.parseInt( reader );
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter SNC quality of protection ('jco.client.snc_qop') value '" + reader + "' is not an integer" );
            }
        }
        else
        {
            snc_qop = 8;
        }

        snc_myname = getTrimmedProperty( "jco.client.snc_myname" );
        snc_partnername = getTrimmedProperty( "jco.client.snc_partnername" );
        snc_lib = getTrimmedProperty( "jco.client.snc_lib" );

        reader = getTrimmedProperty( "jco.client.snc_sso" );
        // Single sign-on over SNC stays on unless jco.client.snc_sso is given and false.
        sncUseSSO = reader == null ? true : JCoRuntime.toBoolean( reader );

        /* client side load balancing/OIS related parameters */

        r3name = getTrimmedProperty( "jco.client.r3name" );
        group = getTrimmedProperty( "jco.client.group" );

        /* Message Server related parameters */

        mshost = getTrimmedProperty( "jco.client.mshost" );
        msserv = getTrimmedProperty( "jco.client.msserv" );

        /* registration related parameters */

        reg_name = getTrimmedProperty( "jco.client.tpname" );
        reg_host = getTrimmedProperty( "jco.client.tphost" );

        /* WebSocket and proxy related parameters */

        wshost = getTrimmedProperty( "jco.client.wshost" );
        // Only parsed here; checkParameters checks the port range for type W.
        reader = getTrimmedProperty( "jco.client.wsport" );
        if ( reader != null )
        {
            try
            {
                wsport = Integer.parseInt( reader );
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter WebSocket port ('jco.client.wsport') value '" + reader + "' is not an integer" );
            }
        }
        proxy_host = getTrimmedProperty( "jco.client.proxy_host" );
        reader = getTrimmedProperty( "jco.client.proxy_port" );
        if ( reader != null )
        {
            try
            {
                proxy_port = Integer.parseInt( reader );
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter proxy port ('jco.client.proxy_port') value '" + reader + "' is not an integer" );
            }
        }

        // Given in seconds and stored in milliseconds, so 30 becomes 30000. Without the key, the
        // field keeps -1.
        reader = getTrimmedProperty( "jco.destination.ws_ping_check_interval" );
        if ( reader != null )
        {
            try
            {
                pingCheckInterval = Integer.parseInt( reader ) * 1000;
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter ping check interval ('jco.destination.ws_ping_check_interval') value '" + reader + "' is not an integer" );
            }
        }

        // checkPeriod and checkTimeout record which of the two values were configured. The
        // cross-check below uses them to compare the two values with each other, or one value with
        // a default.
        boolean checkPeriod = false;
        reader = getTrimmedProperty( "jco.destination.ws_ping_period" );
        if ( reader != null )
        {
            try
            {
                int pingPeriodInS = Integer.parseInt( reader );
                // WebSocketHelper.checkPingPeriod validates the seconds before conversion; the
                // message of its JCoException is appended to the error text.
                WebSocketHelper.checkPingPeriod( pingPeriodInS );
                pingPeriod = pingPeriodInS * 1000;
                checkPeriod = true;
            }
            catch( JCoException je )
            {
                throwConfigurationException( "Parameter ping period ('jco.destination.ws_ping_period')" + je.getMessage() );
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter ping period ('jco.destination.ws_ping_period') value '" + reader + "' is not an integer" );
            }
        }

        boolean checkTimeout = false;
        reader = getTrimmedProperty( "jco.destination.ws_pong_timeout" );
        if ( reader != null )
        {
            try
            {
                int pongTimeoutInS = Integer.parseInt( reader );
                WebSocketHelper.checkPongTimeout( pongTimeoutInS );
                pongTimeout = pongTimeoutInS * 1000;
                checkTimeout = true;
            }
            catch( JCoException je )
            {
                throwConfigurationException( "Parameter pong timeout ('jco.destination.ws_pong_timeout')" + je.getMessage() );
            }
            catch ( NumberFormatException nfe )
            {
                throwConfigurationException( "Parameter pong interval ('jco.destination.ws_pong_timeout') value '" + reader + "' is not an integer" );
            }
        }

        // The pong timeout must not exceed the ping period. When both are set they are compared
        // directly; when only one is set, it is compared with the other's default from
        // RfcWebSocketAcceptInfo. A ping period of 10 and a pong timeout of 20 seconds fails.
        if ( checkPeriod )
        {
            if ( checkTimeout )
            {
                if ( pongTimeout > pingPeriod )
                {
                    throwConfigurationException( "jco.server.ws_ping_period must not be less than jco.server.ws_pong_timeout" );
                }
            }
            else
            {
                if ( RfcWebSocketAcceptInfo.getDefaultPongTimeout() > pingPeriod )
                {
                    throwConfigurationException( "jco.server.ws_ping_period must not be less than global or default" );
                }
            }
        }
        else if ( checkTimeout )
        {
            if ( pongTimeout > RfcWebSocketAcceptInfo.getDefaultPingPeriod() )
            {
                throwConfigurationException( "jco.server.ws_pong_timeout must not be greater than global or default" );
            }
        }

        /* delta management */

        reader = getTrimmedProperty( "jco.client.delta" );
        // Without jco.client.delta, the global RfcApi setting decides; checkParameters later
        // forces it off for E and R anyway.
        useDeltaManagement = reader == null ? RfcApi.isDeltaManagementActive() : JCoRuntime.toBoolean( reader );

        /* bas-xml */

        reader = getTrimmedProperty( "jco.client.use_basxml" );
        useBasXML = reader == null ? true : JCoRuntime.toBoolean( reader );

        /* sticky */
        
        sticky = JCoRuntime.toBoolean( getTrimmedProperty( "jco.client.sticky" ) );
 
        /* propagation */
        if ( ( type == 'a' || type == 'b' ) )
        {
            // Only lowercase a and b reach this block. Propagation needs a principal name and is
            // chosen only when the user or the password is missing: a principal name plus a user
            // without a password enables it.
            reader = getTrimmedProperty( "jco.client.principal_name" );
            usePropagation = reader != null && ( user == null || password == null );
            if ( usePropagation )
            {
                principalType = getTrimmedProperty( "jco.client.principal_type" );
                // The token is read only when a principal type is given; otherwise both stay null.
                if ( principalType != null )
                {
                    principalToken = getTrimmedProperty( "jco.client.principal_token" );
                }
            }
            
            // Without a value, the location ID keeps its empty-string default.
            reader = getTrimmedProperty( "jco.client.cloud_connector_location_id" );
            if ( reader != null && reader.length() != 0 )
            {
                cloudConnectorLocationId = reader;
            }
        }

        /* serialization format */
        reader = getTrimmedProperty( "jco.client.serialization_format" );
        if ( reader != null )
        {
            // Names are compared after English lower-casing, so "ColumnBased" and "LAN" match.
            // Column-based without a network type gets the same code as lan, and toString maps the
            // three codes back to their names.
            String lowercase = reader.toLowerCase( Locale.ENGLISH );
            if ( lowercase.equals( "columnbased" ) )
            {
                reader = getTrimmedProperty( "jco.client.network" );
                if ( reader != null )
                {
                    lowercase = reader.toLowerCase( Locale.ENGLISH );
                    if ( lowercase.equals( "lan" ) )
                    {
                        serializationFormat = 25041;
                    }
                    else if ( lowercase.equals( "wan" ) )
                    {
                        serializationFormat = -23599;
                    }
                    else if ( lowercase.equals( "off" ) )
                    {
                        serializationFormat = 8657;
                    }
                    else
                    {
                        throwConfigurationException( "Parameter network type for column based serialization ('jco.client.network') value '" + reader + "' is invalid" );
                    }
                }
                else
                {
                    serializationFormat = 25041;
                }
            }
            else if ( lowercase.equals( "rowbased" ) )
            {
                serializationFormat = 0;
            }
            else
            {
                throwConfigurationException( "Parameter serialization format ('jco.client.serialization_format') value '" + reader + "' is invalid" );
            }
        }
        else
        {
            // Without the key the format is row based, which toString does not print.
            serializationFormat = 0;
        }
        
        /* TLS */
        reader = getTrimmedProperty( "jco.client.use_tls" );
        // TLS is on unless jco.client.use_tls is given and false, so an absent key means TLS on.
        useTLS = reader == null ||JCoRuntime.toBoolean( reader );
        // Trust-all and client certificate logon are read only with TLS on; without TLS they keep
        // their previous values.
        if ( useTLS )
        {
            reader = getTrimmedProperty( "jco.client.tls_trust_all" );
            tlsTrustAll = JCoRuntime.toBoolean( reader );

            reader = getTrimmedProperty( "jco.client.tls_client_certificate_logon" );
            tlsClientCertLogon = JCoRuntime.toBoolean( reader );
        }
    }

    /**
     * Traces the message together with the exception through Trc.criticalTrace, then throws. The
     * trace is written even when the caller catches the exception, and the exception carries this
     * instance.
     */
    private void throwConfigurationException( String message ) throws RfcInvalidConfigurationException
    {
        RfcInvalidConfigurationException ice = new RfcInvalidConfigurationException( message, this );
        Trc.criticalTrace( message, ice );
        throw ice;
    }

    /**
     * Same as the one-argument form, but keeps the causing Throwable; the property helpers use it
     * to wrap failures of the Properties object.
     */
    private void throwConfigurationException( String message, Throwable cause ) throws RfcInvalidConfigurationException
    {
        RfcInvalidConfigurationException ice = new RfcInvalidConfigurationException( message, this, cause );
        Trc.criticalTrace( message, ice );
        throw ice;
    }

    @Override
    public String toString()
    {
        // Passes false, so logon data such as client, user and language is included; passwords are
        // still masked.
        return toString( false );
    }

    /**
     * Returns the content of the options contained in this <code>RfcOptions</code>
     * instance as a space separated key-value list.
     * <p>
     * Values containing a space are enclosed by double quotes, otherwise they are kept
     * without any quotation. Passwords are masked.
     *
     * @param onlyConnectionInfo if <code>true</code>, logon data like client, user and language is left out
     * @return a space separated key-value list
     */
    public String toString( boolean onlyConnectionInfo )
    {
        // Appends in a fixed order: type and destination; logon data unless onlyConnectionInfo;
        // host keys for the type; router; SNC; trace and credential markers unless
        // onlyConnectionInfo; then codepage, pcs, format and GUI settings. Secrets show only as
        // <secret> or <used>, and a missing mandatory host prints <null>.
        StringBuilder sb = new StringBuilder( 256 );

        sb.append( "TYPE=" ).append( type );

        if ( destination != null )
        {
            // Only a space triggers the quotes; the default "<Java RFC client>" is printed quoted,
            // for example. Other characters are printed as they are.
            if ( destination.indexOf( ' ' ) < 0 )
            {
                sb.append( " DESTINATION=" ).append( destination );
            }
            else
            {
                sb.append( " DESTINATION=\"" ).append( destination ).append( '\"' );
            }
        }

        if ( ! onlyConnectionInfo )
        {
            if ( client != null )
            {
                if ( client.indexOf( ' ' ) < 0 )
                {
                    sb.append( " CLIENT=" ).append( client );
                }
                else
                {
                    sb.append( " CLIENT=\"" ).append( client ).append( '\"' );
                }
            }
            if ( user != null )
            {
                if ( user.indexOf( ' ' ) < 0 )
                {
                    sb.append( " USER=" ).append( user );
                }
                else
                {
                    sb.append( " USER=\"" ).append( user ).append( '\"' );
                }
            }
            if ( alias_user != null )
            {
                if ( alias_user.indexOf( ' ' ) < 0 )
                {
                    sb.append( " ALIAS_USER=" ).append( alias_user );
                }
                else
                {
                    sb.append( " ALIAS_USER=\"" ).append( alias_user ).append( '\"' );
                }
            }
            if ( password != null )
            {
                sb.append( " PASSWD=<secret>" );
            }
            if ( language != null )
            {
                // The language is stored in internal form and converted back to ISO for display.
                sb.append( " LANG=" ).append( Language.getISOLanguage( language ) );
            }
        }

        // Only the keys that belong to the connection type are printed; for any other type letter
        // nothing is added here.
        switch( type )
        {
        case 'A':
        case 'a':
            if ( ashost != null )
            {
                sb.append( " ASHOST=" ).append( ashost );
            }
            else
            {
                sb.append( " ASHOST=<null>" );
            }
            if ( sysnr != null )
            {
                sb.append( " SYSNR=" ).append( sysnr );
            }
            else
            {
                sb.append( " SYSNR=<null>" );
            }
            if ( gwhost != null )
            {
                sb.append( " GWHOST=" ).append( gwhost );
            }
            if ( gwserv != null )
            {
                sb.append( " GWSERV=" ).append( gwserv );
            }
            break;
        case 'B':
        case 'b':
            if ( mshost != null )
            {
                sb.append( " MSHOST=" ).append( mshost );
            }
            else
            {
                sb.append( " MSHOST=<null>" );
            }
            if ( msserv != null )
            {
                sb.append( " MSSERV=" ).append( msserv );
            }
            if ( r3name != null )
            {
                if ( r3name.indexOf( ' ' ) < 0 )
                {
                    sb.append( " R3NAME=" ).append( r3name );
                }
                else
                {
                    sb.append( " R3NAME=\"" ).append( r3name ).append( '\"' );
                }
            }
            if ( group != null )
            {
                if ( group.indexOf( ' ' ) < 0 )
                {
                    sb.append( " GROUP=" ).append( group );
                }
                else
                {
                    sb.append( " GROUP=\"" ).append( group ).append( '\"' );
                }
            }
            break;
        case 'E':
        case 'R':
            // TPHOST belongs only to type E, while TPNAME and the gateway keys are printed for
            // both E and R.
            if ( type == 'E' )
            {
                if ( reg_host == null )
                {
                    sb.append( " TPHOST=<null>" );
                }
                else if ( reg_host.indexOf( ' ' ) < 0 )
                {
                    sb.append( " TPHOST=" ).append( reg_host );
                }
                else
                {
                    sb.append( " TPHOST=\"" ).append( reg_host ).append( '\"' );
                }
            }

            if ( reg_name == null )
            {
                sb.append( " TPNAME=<null>" );
            }
            else if ( reg_name.indexOf( ' ' ) < 0 )
            {
                sb.append( " TPNAME=" ).append( reg_name );
            }
            else
            {
                sb.append( " TPNAME=\"" ).append( reg_name ).append( '\"' );
            }
            
            if ( gwhost != null )
            {
                sb.append( " GWHOST=" ).append( gwhost );
            }
            if ( gwserv != null )
            {
                sb.append( " GWSERV=" ).append( gwserv );
            }
            break;
        case 'W':
            if ( wshost != null )
            {
                sb.append( " WSHOST=" ).append( wshost );
            }
            else
            {
                sb.append( " WSHOST=<null>" );
            }
            // The port is always printed for W, as 0 when it was never configured.
            sb.append( " WSPORT=" ).append( wsport );
            if ( proxy_host != null )
            {
                sb.append( " PROXY_HOST=" ).append( proxy_host );
            }
            if ( proxy_port != 0 )
            {
                sb.append( " PROXY_PORT=" ).append( proxy_port );
            }
            if ( proxy_user != null )
            {
                if ( proxy_user.indexOf( ' ' ) < 0 )
                {
                    sb.append( " PROXY_USER=" ).append( proxy_user );
                }
                else
                {
                    sb.append( " PROXY_USER=\"" ).append( proxy_user ).append( '\"' );
                }
            }
            if ( proxy_passwd != null )
            {
                sb.append( " PROXY_PASSWD=<secret>" );
            }
            // The TLS flags are printed only for type W.
            sb.append( useTLS ? " TLS=1" : " TLS=0" );
            sb.append( tlsTrustAll ? " TLS_TRUST_ALL=1" : " TLS_TRUST_ALL=0" );
            break;
        }

        if ( saprouter != null )
        {
            if ( saprouter.indexOf( ' ' ) < 0 )
            {
                sb.append( " SAPROUTER=" ).append( saprouter );
            }
            else
            {
                sb.append( " SAPROUTER=\"" ).append( saprouter ).append( '\"' );
            }
        }

        if ( snc_mode == RFC_SNC_MODE_ON )
        {
            sb.append( " SNC_MODE=1" ).append( " SNC_QOP=" ).append( Integer.toString( snc_qop ) );
            // The partner name is left out for B and b, in line with checkParameters, which does
            // not require it for those types.
            if ( snc_partnername != null && type != 'B' && type != 'b' )
            {
                if ( snc_partnername.indexOf( ' ' ) < 0 )
                {
                    sb.append( " SNC_PARTNERNAME=" ).append( snc_partnername );
                }
                else
                {
                    sb.append( " SNC_PARTNERNAME=\"" ).append( snc_partnername ).append( '\"' );
                }
            }
            // Skips the empty string that checkParameters sets for a missing own name.
            if ( snc_myname != null && snc_myname.length() > 0 )
            {
                if ( snc_myname.indexOf( ' ' ) < 0 )
                {
                    sb.append( " SNC_MYNAME=" ).append( snc_myname );
                }
                else
                {
                    sb.append( " SNC_MYNAME=\"" ).append( snc_myname ).append( '\"' );
                }
            }
            // Printed only when switched off, since on is the default.
            if ( !sncUseSSO )
            {
                sb.append( " SNC_SSO=0" );
            }
        }

        if ( ! onlyConnectionInfo )
        {
            if ( trace > 0 )
            {
                sb.append( " TRACE=" ).append( trace );
            }
            if ( getsso2 )
            {
                sb.append( " GETSSO2=1" );
            }
            if ( containsMysapSSO2 )
            {
                sb.append( " MYSAPSSO2=<used>" );
            }
            if ( containsX509cert )
            {
                sb.append( " X509CERT=<used>" );
            }
            if ( containsOIDCBearerToken )
            {
                sb.append( " OIDC_BEARER_TOKEN=<used>" );
            }
            if ( extid_type != null )
            {
                if ( extid_type.indexOf( ' ' ) < 0 )
                {
                    sb.append( " EXTIDTYPE=" ).append( extid_type );
                }
                else
                {
                    sb.append( " EXTIDTYPE=\"" ).append( extid_type ).append( '\"' );
                }
            }
            if ( extid_data != null )
            {
                // External ID data longer than 40 characters is shown only as <used>, not in full.
                if ( extid_data.length() <= 40 )
                {
                    if ( extid_data.indexOf( ' ' ) < 0 )
                    {
                        sb.append( " EXTIDDATA=" ).append( extid_data );
                    }
                    else
                    {
                        sb.append( " EXTIDDATA=\"" ).append( extid_data ).append( '\"' );
                    }
                }
                else
                {
                    sb.append( " EXTIDDATA=<used>" );
                }
            }
        }
        // Codepage and pcs are printed even with onlyConnectionInfo; pcs is always printed.
        if ( communication_cp != null )
        {
            sb.append( " CODEPAGE=" ).append( communication_cp );
        }

        sb.append( " PCS=" ).append( pcs );

        // Only states other than the defaults are printed: DELTA and BASXML appear only when
        // switched off.
        if ( ! useDeltaManagement )
        {
            sb.append( " DELTA=0" );
        }

        if ( ! useBasXML )
        {
            sb.append( " BASXML=0" );
        }

        if ( serializationFormat != 0 )
        {
            sb.append( " SERIALIZATION_FORMAT=columnBased NETWORK=" );
            // Maps the three codes set in setProperties back to their names; any other value
            // appears in hex.
            switch ( serializationFormat )
            {
            case 8657:
                sb.append( "OFF" );
                break;
            case 25041:
                sb.append( "LAN" );
                break;
            case -23599:
                sb.append( "WAN" );
                break;
            default:
                sb.append( "0x" ).append( Integer.toHexString( serializationFormat ) );
            }
        }

        if ( abapDebug )
        {
            sb.append( " ABAP_DEBUG=1" );
        }
        if ( useSAPGui > 0 )
        {
            sb.append( " USE_SAPGUI=" ).append( useSAPGui );
        }

        // Relies on the empty-string default, not null, to skip an unset ID.
        if ( cloudConnectorLocationId.length() != 0 )
        {
            if ( cloudConnectorLocationId.indexOf( ' ' ) < 0 )
            {
                sb.append( " SCCLOCATIONID=" ).append( cloudConnectorLocationId );
            }
            else
            {
                sb.append( " SCCLOCATIONID=\"" ).append( cloudConnectorLocationId ).append( '\"' );
            }
        }

        return sb.toString();
    }

    /**
     * Returns the cloud connector version used by the cloud connector enhancements.
     *
     * @return the cloud connector version used by the cloud connector enhancements
     */
    public int getCloudConnectorVersion()
    {
        return cloudConnectorVersion;
    }

    /**
     * Returns the cloud connector location ID used by the cloud connector enhancements.
     *
     * @return the cloud connector location ID used by the cloud connector enhancements
     */
    public String getCloudConnectorLocationId()
    {
        return cloudConnectorLocationId;
    }

    /**
     * Returns the destination.
     *
     * @return the local name of this instance
     */
    public String getDestination()
    {
        // Never null after setProperties, which supplies a default name when none is configured.
        return destination;
    }

    /**
     * Returns option {@code jco.client.sysnr}.
     *
     * @return system number
     */
    public String getSysnr()
    {
        // Normalized to two digits only after checkParameters has run; before that it is the raw
        // trimmed property.
        return sysnr;
    }

    /**
     * Returns option {@code jco.client.ashost}.
     *
     * @return application server host
     */
    public String getAshost()
    {
        return ashost;
    }

    /**
     * Sets option {@code jco.client.ashost}.
     */
    public void setAshost( String host )
    {
        // Used by checkParameters and toString only if called before them. For type F,
        // checkParameters overwrites it with localhost.
        ashost = host;
    }

    /**
     * Returns whether option {@code jco.client.trace} is switched on.
     *
     * @return <code>true</code> if tracing is on
     */
    public boolean isTrace()
    {
        // True only when jco.client.trace was exactly "1".
        return trace > 0;
    }

    /**
     * Returns option {@code jco.client.gwhost}.
     *
     * @return gateway host
     */
    public String getGwhost()
    {
        return gwhost;
    }

    /**
     * Returns option {@code jco.client.gwserv}.
     *
     * @return gateway service
     */
    public String getGwserv()
    {
        return gwserv;
    }

    public boolean useSymbolicService()
    {
        return useSymbolicService;
    }

    /**
     * Returns option {@code jco.client.saprouter}.
     *
     * @return SAP router
     */
    public String getSaprouter()
    {
        return saprouter;
    }

    /**
     * Returns option {@code jco.client.user}.
     *
     * @return client logon user name
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Returns option {@code jco.client.getsso2}.
     *
     * @return true for SSO2 ticket generation
     */
    public boolean isGetsso2()
    {
        return getsso2;
    }

    /**
     * Returns option {@code jco.client.extid_data}.
     *
     * @return external ID data
     */
    public String getExtid_data()
    {
        return extid_data;
    }

    /**
     * Returns option {@code jco.client.extid_type}.
     *
     * @return type of external ID
     */
    public String getExtid_type()
    {
        return extid_type;
    }

    /**
     * Returns option {@code jco.client.x509cert}.
     *
     * @return X.509 certificate
     */
    public String getX509cert() throws RfcInvalidConfigurationException
    {
        // Reads the value from the stored Properties on each call. Returns null before
        // setProperties, and when the key is absent or blank.
        if ( ! containsX509cert )
        {
            return null;
        }
        return getTrimmedProperty( "jco.client.x509cert" );
    }

    /**
     * Returns option {@code jco.client.snc_mode}.
     *
     * @return SNC Mode switch
     */
    public int getSncMode()
    {
        return snc_mode;
    }

    /**
     * Returns option {@code jco.client.snc_myname}.
     *
     * @return client SNC identity
     */
    public String getSnc_myname()
    {
        return snc_myname;
    }

    /**
     * Returns option {@code jco.client.snc_qop}.
     *
     * @return SNC quality of protection
     */
    public int getSnc_qop()
    {
        return snc_qop;
    }

    /**
     * Returns option {@code jco.client.snc_partnername}.
     *
     * @return SNC name of server
     */
    public String getSncPartnerName()
    {
        return snc_partnername;
    }

    /**
     * Sets option {@code jco.client.snc_partnername}.
     */
    public void setSncPartnerName( String sncPartnerName )
    {
        // Takes effect in checkParameters only if called before it. Setting null there fails SNC
        // validation except for B and b.
        snc_partnername = sncPartnerName;
    }
    
    /**
     * Returns option {@code jco.client.snc_lib}.
     *
     * @return SNC library file
     */
    public String getSnc_lib()
    {
        return snc_lib;
    }

    /**
     * Returns option {@code jco.client.r3name}.
     *
     * @return system ID
     */
    public String getR3name()
    {
        return r3name;
    }

    /**
     * Returns option {@code jco.client.group}.
     *
     * @return logon group
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * Returns option {@code jco.client.mshost}.
     *
     * @return message server host
     */
    public String getMshost()
    {
        return mshost;
    }

    /**
     * Returns option {@code jco.client.msserv}.
     *
     * @return message server service
     */
    public String getMsserv()
    {
        return msserv;
    }

    public String getDerivedMsserv()
    {
        // Null until checkParameters has run for B or b. It then holds msserv, a four-digit
        // numeric r3name, or sapms followed by r3name.
        return derivedMsserv;
    }

    /**
     * Returns option {@code jco.client.tpname}.
     *
     * @return transaction program name
     */
    public String getReg_name()
    {
        return reg_name;
    }

    /**
     * Returns option {@code jco.client.tphost}.
     *
     * @return host name of external program
     */
    public String getReg_host()
    {
        return reg_host;
    }

    /**
     * Returns option {@code jco.client.type}.
     *
     * @return destination type
     */
    public char getType()
    {
        // After checkParameters, this may differ from the constructor argument, because F is
        // turned into A.
        return type;
    }

    /**
     * Returns option {@code jco.client.mysapsso2}.
     *
     * @return SSO2 ticket
     */
    public String getMysapsso2() throws RfcInvalidConfigurationException
    {
        // Read from the stored Properties on each call; returns null unless the key was present
        // when setProperties ran.
        if ( ! containsMysapSSO2 )
        {
            return null;
        }
        return getTrimmedProperty( "jco.client.mysapsso2" );
    }

    /**
     * Returns option {@code jco.client.oidc_bearer_token}.
     *
     * @return OpenID Connect Bearer Token
     */
    public String getOIDCBearerToken() throws RfcInvalidConfigurationException
    {
        if ( ! containsOIDCBearerToken )
        {
            return null;
        }
        // Like the ticket, the token is read on each call and may be null even though the key
        // exists, when its value is blank.
        return getTrimmedProperty( "jco.client.oidc_bearer_token" );
    }

    /**
     * Returns {@code true} when the option {@code jco.client.principal_name}
     * should be used to find the logon data for propagation.
     *
     * @return Does this logon use the principal name to propagate?
     */
    public boolean usesPropagation()
    {
        // Can be true only for types a and b, as decided in setProperties.
        return usePropagation;
    }

    /**
     * Returns optional option {@code jco.client.principal_type}.
     *
     * @return principal type
     */
    public String getPrincipalType()
    {
        return principalType;
    }

    /**
     * Returns optional option {@code jco.client.principal_token}.
     *
     * @return principal token
     */
    public String getPrincipalToken()
    {
        return principalToken;
    }

    /**
     * Returns option {@code jco.client.client}.
     *
     * @return client
     */
    public String getClient()
    {
        // After checkParameters, three digits, or null for type W.
        return client;
    }

    /**
     * Returns option {@code jco.client.lang}.
     *
     * @return SAP language code
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * Returns option {@code jco.client.passwd}.
     *
     * @return client logon password (binary format)
     */
    public byte[] getPassword()
    {
        // The internal array is returned directly, so a caller changing it changes this instance's
        // password.
        return password;
    }

    /**
     * Returns partner character size. Standard values are 1 and 2.
     *
     * @return partner character size
     */
    public int getPcs()
    {
        // Reflects the precedence in setProperties: language first, then codepage, then an
        // explicit value.
        return pcs;
    }

    /**
     * Returns option {@code jco.client.use_sapgui}.
     *
     * @return use SAPGUI
     */
    public int getUseSAPGui()
    {
        // 0 unless running standalone with type A or B.
        return useSAPGui;
    }

    /**
     * Returns option {@code jco.client.abap_debug}.
     *
     * @return ABAP Debugging switch
     */
    public boolean usesAbapDebug()
    {
        return abapDebug;
    }

    boolean executeLogonCheck()
    {
        // Package-private; true unless jco.client.lcheck is given and false.
        return logonCheck;
    }

    byte getAllocationType()
    {
        return allocationType;
    }

    public void setAllocationType( byte allocType )
    {
        // Not validated; the value is stored as given.
        allocationType = allocType;
    }

    /**
     * Returns option {@code jco.client.alias_user}.
     *
     * @return user alias name
     */
    public String getAlias()
    {
        return alias_user;
    }

    public short getSerializationFormat()
    {
        // 0 for row based, otherwise one of the three column-based codes set in setProperties.
        return serializationFormat;
    }

    /* === helper methods === */

    private boolean containsProperty( String key ) throws RfcInvalidConfigurationException
    {
        try
        {
            // containsKey sees only entries stored directly in the Properties, not its defaults,
            // while getProperty in the other helpers also consults defaults. A key held only in
            // defaults therefore counts as absent here.
            return properties.containsKey( key );
        }
        catch ( Throwable t )
        {
            // Any Throwable raised by the Properties implementation is turned into a configuration
            // exception, with the original kept as cause.
            throwConfigurationException( t.getClass().getName() + " occurred while checking the key existence for parameter '" + key + "' in Properties instance of class " + properties.getClass().getName() , t );
            return false; // never reached
        }
    }

    private String getRightTrimmedProperty( String key ) throws RfcInvalidConfigurationException
    {
        try
        {
            String value = properties.getProperty( key );
            if ( value != null )
            {
                // Only trailing whitespace is removed; this form is used for user, password and
                // proxy credentials, where leading blanks are kept. An all-blank value becomes
                // null, like a missing key.
                value = StringUtil.rightTrim( value );
                if ( value.length() == 0 )
                {
                    value = null;
                }
            }
            return value;
        }
        catch ( Throwable t )
        {
            throwConfigurationException( t.getClass().getName() + " occurred while getting the value for parameter '" + key + "' from Properties instance of class " + properties.getClass().getName() , t );
            return null; // never reached
        }
    }

    private String getTrimmedProperty( String key ) throws RfcInvalidConfigurationException
    {
        try
        {
            String value = properties.getProperty( key );
            if ( value != null )
            {
                // String.trim removes characters up to U+0020 at both ends. A blank result becomes
                // null, which every caller treats as an absent key.
                value = value.trim();
                if ( value.length() == 0 )
                {
                    value = null;
                }
            }
            return value;
        }
        catch ( Throwable t )
        {
            throwConfigurationException( t.getClass().getName() + " occurred while getting the value for parameter '" + key + "' from Properties instance of class " + properties.getClass().getName(), t );
            return null; // never reached
        }
    }

    public String getCommunication_cp()
    {
        return communication_cp;
    }

    public boolean isDeltaManagementOn()
    {
        // False for E and R after checkParameters, whatever the property or the global setting
        // said.
        return useDeltaManagement;
    }

    public boolean isBasXMLAllowed()
    {
        return useBasXML;
    }

    public boolean useSncWithoutSSO()
    {
        // True only in the case where checkLogonData still requires a user ID even though SNC is
        // on.
        return snc_mode == RFC_SNC_MODE_ON && !sncUseSSO;
    }

    public boolean isSticky()
    {
        return sticky;
    }

    public String getStickyAppserver()
    {
        return stickyAppserver;
    }

    /**
     * @param appserver value to be used in a new connection
     */
    public void setStickyAppserver( String appserver )
    {
        // Not validated; used as given in a new connection.
        stickyAppserver = appserver;
    }

    public void setSysnr( String systemNr )
    {
        // Bypasses property parsing; the value is normalized only if checkParameters runs
        // afterwards.
        sysnr = systemNr;
    }

    public void setGwserv( String service )
    {
        // Bypasses property parsing; checkGatewayService checks the format only if checkParameters
        // runs afterwards.
        gwserv = service;
    }

    public String getWebSocketHost()
    {
        return wshost;
    }

    public int getWebSocketPort()
    {
        // 0 when jco.client.wsport was absent.
        return wsport;
    }

    public String getProxyHost()
    {
        return proxy_host;
    }

    public int getProxyPort()
    {
        return proxy_port;
    }

    public String getProxyUser()
    {
        return proxy_user;
    }

    public byte[] getProxyPasswd()
    {
        // Returns the decoded bytes directly, not a copy; null when no proxy password was
        // configured.
        return proxy_passwd;
    }

    boolean useTLS()
    {
        // Package-private; true unless jco.client.use_tls was given and false.
        return useTLS;
    }

    public boolean isTLSTrustAll()
    {
        return tlsTrustAll;
    }

    public SSLContext getSSLContext()
    {
        // Null unless setSSLContext was called; properties never set it.
        return sslContext;
    }

    /**
     * @return check interval for behavior of connection, in milliseconds 
     */
    public long getPingCheckInterval()
    {
        // Stays -1 when jco.destination.ws_ping_check_interval was absent.
        return pingCheckInterval;
    }

    /**
     * @return interval of ping messages sent by connection, in milliseconds
     */
    public long getPingPeriod()
    {
        // Stays -1 when jco.destination.ws_ping_period was absent; otherwise it has passed
        // WebSocketHelper.checkPingPeriod.
        return pingPeriod;
    }

    /**
     * @return maximum delay to receive pong messages reacting to ping messages, in milliseconds
     */
    public long getPongTimeout()
    {
        // Stays -1 when jco.destination.ws_pong_timeout was absent; otherwise it is no greater
        // than the ping period or its default.
        return pongTimeout;
    }

    public void setSSLContext( SSLContext context )
    {
        sslContext = context;
    }

    public boolean useTlsClientCertLogon()
    {
        // Can be true only when TLS was on while setProperties ran; it also lets checkLogonData
        // accept a logon without a user ID.
        return tlsClientCertLogon;
    }
}
