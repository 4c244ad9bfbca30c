/*
 * Represents one configured client destination. It keeps the connection property set and derives
 * from it the pool limits, the destination type and the logon user ID. It also builds the two
 * string keys, the destination ID and the repository key, under which connection factories are
 * looked up. Calls such as execute, ping, createTID or changePassword first pass tenant and
 * validity checks and a lazy initialize(), then borrow a connection from the session context of
 * the destination's scope and release it in a finally block. initialize() and getSystemID() log on
 * through a ConnectionManager factory and compare or validate the user identity, depending on
 * logon check flags that are set while the keys are built.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.i18n.cp.ConvertXToC;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

public class RfcDestination extends InternalDestination implements JCoDestination, Cloneable {

    final static long serialVersionUID = 310520211020L;

    /**
     * Bit flags combined in logonCheckFlags and repLogonCheckFlags. Each bit selects one
     * credential check that initialize(), getSystemID() or validateUserLogonData() still has to
     * perform.
     */
    private static final byte VALIDATE_NOTHING        = 0;
    private static final byte VALIDATE_USERID         = 1 << 0;
    private static final byte VALIDATE_SSOTICKET      = 1 << 1;
    private static final byte VALIDATE_TLSCLIENTCERT  = 1 << 2;
    private static final byte VALIDATE_OIDCBEARERTOKEN= 1 << 3;
    private static final byte VALIDATE_X509CERT       = 1 << 4;
    /**
     * Sets every defined flag bit. It is the starting value until createDestinationID() or
     * createDestinationRepositoryID() narrows it to the credential actually configured.
     */
    private static final byte VALIDATE_ALL            = 0x7f;

    /**
     * Shared by all destinations. It hands out the runtime Context, selected by scope type, from
     * which connections are borrowed and to which they are released.
     */
    private static AbstractSessionManager sessionManager = JCoRuntimeFactory.getRuntime().getSessionManager();

    protected String name;      // name of the destination;

    /**
     * Cached results of createDestinationID() and createDestinationRepositoryID(). setUserId() and
     * several failure paths reset them to null so that the next access rebuilds them together with
     * the check flags.
     */
    private String destinationId = null;
    private String destinationRepositoryId = null;
    /**
     * Set only at the end of a successful initialize(). Once it is true, setUserId() refuses any
     * further change.
     */
    protected boolean isInitialized = false;
    protected byte logonCheckFlags = VALIDATE_ALL;       // what to check during initialize()
    protected byte repLogonCheckFlags = VALIDATE_ALL;    // what to check for the repository (Turbo-Repository)
    /**
     * The live property set. setProperties() adds the destination name and provider to it,
     * setUserId() mirrors the evaluated user into it, and getProperties() hands out only a masked
     * copy.
     */
    protected Properties properties = null;
    protected ConnectionAttributes attributes = null;
    protected javax.net.ssl.SSLContext sslContext = null;

    // context updates:
    protected transient boolean updateSSOTicket = false;
    /**
     * Together with updateSSOTicket, these flags are consumed and reset by initialize(). It copies
     * the matching credential property into the factory's master properties, or removes it there.
     */
    protected transient boolean updateX509Certificate = false;
    protected transient boolean updateOIDCBearerToken = false;

    protected transient BasicRepository repository = null;     // reference to the repository (fast access)

    /**
     * Pool and timing settings, parsed and normalized once by setProperties(). The getters return
     * these copies rather than rereading the properties.
     */
    protected int peakLimit;
    protected int capacity;
    protected long maxGetClientTime;
    protected long expirationTime;
    protected boolean checkPooledConnection;
    protected long expirationCheckPeriod;

    /**
     * Null for a destination created from properties. Set on the per-scope clones made by
     * getDestinationForScope() and passed to sessionManager to pick the runtime Context.
     */
    String scopeType = null;

    /**
     * Set for clones and customized destinations. isValid() copies its state, initRepository()
     * shares its repository, and createCustomDestination() names new customizations after it.
     */
    RfcDestination parentDestination = null;
    /**
     * Resolved lazily by getRepositoryDestination() to either this destination or the one named by
     * jco.destination.repository_destination. resetRepository() clears it.
     */
    InternalDestination repositoryDestination = null;

    char type = '?'; // 'A' - Application Server, 'B' - Message Server

    /**
     * Derived in setProperties(). withCurrentUser is set when auth_type is CURRENT_USER,
     * withCurrentPassword only in that case and only if a password property exists, and isSticky
     * comes from jco.client.sticky.
     */
    boolean withCurrentUser = false;
    boolean withCurrentPassword = false;
    boolean isSticky = false;

    /**
     * Per-scope clones of this destination, created on first request by getDestinationForScope().
     * The field is volatile because that method reads it once without holding the lock.
     */
    volatile ArrayList<RfcDestination> scopeList = null;

    /**
     * Created lazily by getMonitor() and getRepositoryDestinationMonitor(). markChanged() and
     * markDeleted() forward state changes to them when they exist.
     */
    private transient RfcDestinationMonitor monitor = null;
    private transient RfcDestinationMonitor repoDestMonitor = null;

    TenantContext context;
    /**
     * Client certificate taken over from a parent. It serves as logon identity only when
     * jco.client.tls_client_certificate_logon is true.
     */
    X509Certificate clientCert;

    /**
     * Applies the property set before tracing, so the trace already contains the added destination
     * name and provider entries. Every getter reads properties, so setProperties() has to run
     * first.
     */
    protected RfcDestination(TenantContext context, String destName, Properties props, String propsProvider) {
        this.context = context;
        this.name = destName;

        setProperties(props, propsProvider);

        if (Trace.isOn(128)) {
            String strProps = Trace.bufferForConnectionProperties(properties).toString();
            Trace.fireTrace(128, new StringBuilder(45+strProps.length()).append("[JCoAPI] Create destination with properties: ").append(strProps).toString());
        }
    }


    /**
     * Works like the other constructor, except that a non-null parent hands over its TLS context,
     * client certificate, repository and scope type. The new destination reuses these instead of
     * resolving its own.
     */
    protected RfcDestination(TenantContext context, String destName, Properties props, String propsProvider, RfcDestination parent) {
        this.context = context;
        this.name = destName;

        setProperties(props, propsProvider);

        if (parent != null) {
            parentDestination = parent;
            sslContext = parent.getSslContext();
            clientCert = parent.getClientCert();
            this.repository = parent.repository;
            this.scopeType = parent.scopeType;
        }

        if (Trace.isOn(128)) {
            String strProps = Trace.bufferForConnectionProperties(properties).toString();
            Trace.fireTrace(128, new StringBuilder(56+strProps.length()).append("[JCoAPI] Create customized destination with properties: ").append(strProps).toString());
        }
    }

    /**
     * Parses the numeric settings, falling back to the defaults for missing or unparsable values,
     * then normalizes the pool limits, stores bookkeeping entries and derives type and user mode.
     */
    final void setProperties(Properties props, String propertiesProvider) {
        this.properties = props;

        repositoryCheckInterval = getIntProperty(properties, "jco.destination.repository.check_interval", 0);
        expirationCheckPeriod = getLongProperty(properties, "jco.destination.expiration_check_period", 60 * 1000);
        expirationTime = getLongProperty(properties, "jco.destination.expiration_time", 60 * 1000);
        maxGetClientTime = getLongProperty(properties, "jco.destination.max_get_client_time", 30 * 1000);
        // Integer.MIN_VALUE marks an absent or unparsable capacity. peak_limit defaults to this
        // raw capacity so that both can be normalized together below.
        this.capacity = getIntProperty(properties, "jco.destination.pool_capacity", Integer.MIN_VALUE);
        this.peakLimit = getIntProperty(properties, "jco.destination.peak_limit", capacity);
        checkPooledConnection = JCoRuntime.toBoolean(properties.getProperty("jco.destination.pool_check_connection"));
        if (capacity == Integer.MIN_VALUE)
            capacity = 1;
        else if (capacity < 0)
            capacity = 0;
        // Worked cases: no pool settings give capacity 1 and an unlimited peakLimit. Capacity 5
        // with peak_limit 3 raises peakLimit to 5. pool_capacity -3 gives capacity 0 and a raw
        // peakLimit of -3, which is first raised to 0 and then treated as Integer.MAX_VALUE.
        if (peakLimit == Integer.MIN_VALUE || peakLimit == 0)
            peakLimit = Integer.MAX_VALUE;
        else if (peakLimit < capacity) {
            peakLimit = capacity;
            if (peakLimit == 0)
                peakLimit = Integer.MAX_VALUE;
        }
        // The destination name and provider become ordinary entries, so they take part in
        // hashCode() and equals(). initialize() later reads propertiesProvider when reporting
        // decryption errors. Any stale evaluated user ID is dropped and re-derived lazily through
        // getUserId().
        this.properties.put("jco.client.destination", name);
        this.properties.put("propertiesProvider", propertiesProvider);
        this.properties.remove("jco.destination.userid");
        // The type must be known before the user ID, because evaluateUserId() falls back to EXTERN
        // for types R and E.
        evaluateType();
        withCurrentUser = "CURRENT_USER".equals(properties.get("jco.destination.auth_type"));
        if (withCurrentUser)
            withCurrentPassword = properties.containsKey("jco.client.passwd");
        isSticky = JCoRuntime.toBoolean(properties.getProperty("jco.client.sticky"));
    }

    /**
     * Applies only the repository check interval from a new property set. A missing or unparsable
     * value resets the interval to 0 and removes the key, and a removal failure is ignored.
     */
    final void updateRepository(Properties props) {
        try {
            Object o = props.get("jco.destination.repository.check_interval");
            if (o != null) {
                String s = o.toString();
                repositoryCheckInterval = Integer.parseInt(s);
                properties.put("jco.destination.repository.check_interval", s);
            } else {
                repositoryCheckInterval = 0;
                properties.remove("jco.destination.repository.check_interval");
            }
        } catch (Exception ex) {
            repositoryCheckInterval = 0;
            try {
                properties.remove("jco.destination.repository.check_interval");
            } catch (Exception e) { }
        }
        // Passed on only when this destination serves as its own repository destination. An
        // AbapRepository receives the whole destination; any other repository just gets the new
        // interval.
        if (repositoryDestination == this && repository != null) {
            if (repository instanceof AbapRepository)
                ((AbapRepository)repository).updateDestination(this);
            else
                repository.checkInterval = repositoryCheckInterval;
        }
    }

    /**
     * Takes the first character of jco.client.type. E without a tphost is downgraded to R, and a
     * missing type or 3 is replaced by a guess from the host properties. Example: with no type and
     * both mshost and ashost set, the result is B, because mshost is tested first.
     */
    protected void evaluateType() {
        String typeString = properties.getProperty("jco.client.type");
        if (typeString != null && typeString.length() > 0) {
            type = typeString.charAt(0);
            if (type == 'E' &&
                !properties.containsKey("jco.client.tphost"))
            {
                type = 'R';
            } else if (type == '3') {
                evaluateUnknownType();
            }
        } else {
            evaluateUnknownType();
        }
    }

    /**
     * Tests the host keys in the fixed order mshost, ashost, tphost, tpname, wshost, and the first
     * one present decides. If none is present, the type stays 3.
     */
    private void evaluateUnknownType() {
        if (properties.containsKey("jco.client.mshost")) {
            type = 'B';
        } else if (properties.containsKey("jco.client.ashost")) {
            type = 'A';
        } else if (properties.containsKey("jco.client.tphost")) {
            type = 'E';
        } else if (properties.containsKey("jco.client.tpname")) {
            type = 'R';
        } else if (properties.containsKey("jco.client.wshost")) {
            type = 'W';
        } else {
            type = '3';
        }
    }

    /**
     * Finds the user ID from the first matching logon source and stores it with setUserId(), even
     * when it is null. The order is: principal name for current-user logon; user or alias_user
     * when a password is set; SSO ticket; TLS client certificate; the OIDC sub claim; X.509
     * certificate subject; external ID; plain user or alias_user; SNCID for SNC with SSO; and
     * finally EXTERN for types R and E.
     */
    protected void evaluateUserId() throws JCoRuntimeException {
        String userID = null;

        // With current-user logon, a propagated principal wins over every configured credential.
        if (withCurrentUser)
            userID = properties.getProperty("jco.client.principal_name");

        if (userID == null) {
            String propval;
            // A user name counts as the identity here only when a password comes with it.
            // Otherwise it is tried again near the end of the chain.
            if (properties.containsKey("jco.client.passwd")) {
                userID = properties.getProperty("jco.client.user");
                if (userID == null)
                    userID = properties.getProperty("jco.client.alias_user");
            }
            if (userID == null) {
                userID = properties.getProperty("jco.client.mysapsso2");
                if (userID != null) {
                    // Tickets of at least 200 characters are decoded to read the user from inside.
                    // Shorter ones are not decoded, so user or alias_user must be configured for
                    // them.
                    if (userID.length() >= 200) {
                        try {
                            userID = getUserIdFromSSOTicket(userID);
                        } catch(RuntimeException ex) {
                            // Any decoding failure becomes error 101 naming the destination, with
                            // the original exception kept as the cause.
                            JCoRuntimeException jex = new JCoRuntimeException(101, 
                                                                              new StringBuilder("Invalid SSO ticket encountered at destination ")
                                                                                            .append(getDestinationName()).toString(), 
                                                                              ex);
                            if (Trace.isOn(4))
                                Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
                            throw jex;
                        }
                        // A decoded ticket without a user field falls back to the configured user
                        // names.
                        if (userID == null) {
                            userID = properties.getProperty("jco.client.user");
                            if (userID == null)
                                userID = properties.getProperty("jco.client.alias_user");
                        }
                    } else {    // short SSO re-entrance ticket: the user ID has to be configured
                        userID = properties.getProperty("jco.client.user");
                        if (userID == null) {
                            userID = properties.getProperty("jco.client.alias_user");
                            if (userID == null) {
                                JCoRuntimeException jex = new JCoRuntimeException(101, 
                                                                                  new StringBuilder("No user ID is provided for the SSO re-entrance ticket at destination ")
                                                                                      .append(getDestinationName()).toString());
                                if (Trace.isOn(4))
                                    Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
                                throw jex;
                            }
                        }
                    }
                }
                if (userID == null) {
                    // The certificate subject is used only when the logon flag is set; a
                    // certificate alone does not select this path.
                    if (clientCert != null && JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
                        try {
                            userID = getUserIdFromX509Certificate(clientCert);
                        } catch(CertificateException|RuntimeException ex) {
                            JCoRuntimeException jex = new JCoRuntimeException(101, 
                                                                              new StringBuilder("Invalid X.509 TLS client certificate encountered at destination ")
                                                                                            .append(getDestinationName()).append(" [").append(clientCert.toString()).append(']').toString(), 
                                                                              ex);
                            if (Trace.isOn(4))
                                Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
                            throw jex;
                        }
                    }

                    if (userID == null) {
                        // The token string is replaced by its sub claim. If the claim is empty,
                        // the result is null and the chain continues.
                        userID = properties.getProperty("jco.client.oidc_bearer_token");
                        if (userID != null) {
                            try {
                                userID = getUserIdFromOIDCBearerToken(userID);
                            } catch(Exception ex) {
                                JCoRuntimeException jex = new JCoRuntimeException(101, 
                                                                                  new StringBuilder("Invalid OpenID Connect Bearer Token encountered at destination ")
                                                                                                .append(getDestinationName()).toString(), 
                                                                                  ex);
                                if (Trace.isOn(4))
                                    Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
                                throw jex;
                            }
                        }

                        if (userID == null) {
                            // Same pattern for a Base64 X.509 certificate property: its subject
                            // distinguished name becomes the user ID.
                            userID = properties.getProperty("jco.client.x509cert");
                            if (userID != null) {
                                try {
                                    userID = getUserIdFromX509Certificate(userID);
                                } catch(CertificateException|RuntimeException ex) {
                                    JCoRuntimeException jex = new JCoRuntimeException(101, 
                                                                                      new StringBuilder("Invalid X.509 certificate encountered at destination ")
                                                                                                    .append(getDestinationName()).append(" [").append(userID).append(']').toString(), 
                                                                                      ex);
                                    if (Trace.isOn(4))
                                        Trace.fireTrace(4, "[JCoAPI] "+jex.getMessage(), jex);
                                    throw jex;
                                }
                            }
                            if (userID == null) {
                                propval = properties.getProperty("jco.client.extid_type");
                                if (propval != null) {
                                    userID = properties.getProperty("jco.client.extid_data");
                                    if (userID != null) {
                                        // External IDs of up to 40 characters are kept as
                                        // type=data. Longer ones become type=# followed by the MD5
                                        // hash string. Example: type UN with data ABC gives
                                        // UN=ABC.
                                        if (userID.length() <= 40)
                                            userID = new StringBuilder(userID.length()+3).append(propval).append('=').append(userID).toString();
                                        else
                                            userID = new StringBuilder(44).append(propval).append("=#").append(Codecs.MD5.getMD5HashAsString(userID)).toString();
                                    }
                                }
                                if (userID == null) {
                                    userID = properties.getProperty("jco.client.user");
                                    if (userID == null) {
                                        userID = properties.getProperty("jco.client.alias_user");

                                        if (userID == null) {
                                            propval = properties.getProperty("jco.client.snc_mode");
                                            // SNC mode 1 logs on with the SNC identity unless
                                            // snc_sso is exactly 0. A missing snc_sso therefore
                                            // counts as enabled.
                                            if ("1".equals(propval)) {
                                                propval = properties.getProperty("jco.client.snc_sso");
                                                if (!"0".equals(propval)) {
                                                    userID = "SNCID";
                                                }
                                            }

                                            if (userID == null) {
                                                char destType = getType();
                                                // Server program destinations get the fixed user
                                                // EXTERN when nothing else is configured.
                                                if (destType == 'R' || destType == 'E') {
                                                    userID = "EXTERN";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        setUserId(userID);
    }

    /**
     * Evaluates lazily. When evaluation yields null, nothing is cached and every call evaluates
     * again.
     */
    @Override
    String getUserId() throws JCoRuntimeException {
        if (super.getUserId() == null)
            evaluateUserId();

        return super.getUserId();
    }

    /**
     * A changed user alters both keys, so the cached destination and repository IDs are cleared.
     * The value is mirrored into jco.destination.userid and thereby also enters hashCode() and
     * equals().
     */
    @Override
    void setUserId(String userID) {
        if (isInitialized) { // note that this check guarantees userId != null!
            throw new JCoRuntimeException(136, new StringBuilder(200).append("User ID \"").append(userID).append("\" cannot be set anymore after the destination with ID ").append(destinationId).append(" has been initialized").toString());
        }
        super.setUserId(userID);
        destinationId = destinationRepositoryId = null;

        if (userID != null) {
            properties.put("jco.destination.userid", userID);
        } else {
            properties.remove("jco.destination.userid");
        }
    }

    /**
     * An empty repository user counts as absent, so the destination's evaluated user ID is used
     * instead.
     */
    String getRepositoryUserId() throws JCoRuntimeException {
        String repUser = properties.getProperty("jco.destination.repository.user");
        if (repUser != null && repUser.length()>0)
            return repUser;
        return getUserId();
    }

    /**
     * Reads the sub claim from the token payload, the segment between the first and second dot,
     * Base64-decoded as UTF-8 JSON. A small hand-written scan finds the quoted key, skips
     * whitespace, expects a colon, skips whitespace again and expects a quoted string. Example:
     * the payload {"sub":"U1"} has the key at 1, the colon at 6, the opening quote at 7 and the
     * closing quote at 10, which gives U1.
     */
    private static String getUserIdFromOIDCBearerToken(String oidcBearerToken) throws JCoException {
        int start = 0, end = 0;

        start = oidcBearerToken.indexOf('.');
        if (start >= 0) {
            start++;
            end = oidcBearerToken.indexOf('.', start);
        }

        // With no dot, end stays 0; with no second dot, end is -1. In both cases the token is
        // rejected.
        if (end <= 0) {
            throw new JCoException(108, "OpenID Connect Bearer Token format is invalid");
        }

        String jwtClaims = new String(Codecs.Base64.decode( oidcBearerToken.substring(start, end) ), StandardCharsets.UTF_8);

        // Starting at -1 makes the pre-increment begin the first search at index 0. Each later
        // pass resumes after the previous match.
        start = - 1;
        end = 0;

        char ch;
        while( true ) {
            start++;
            start = jwtClaims.indexOf("\"sub\"", start);
            if (start < 0) {
                throw new JCoException(108, 
                                       new StringBuilder(256).append("OpenID Connect Bearer Token does not contain mandatory JWT Claim \"sub\": ").append(jwtClaims).toString());
            }

            start += 4; // closing quote of "sub"
            if (start > 4 && jwtClaims.charAt(start - 5) == '\\')
                continue; // escaped quotes inside a JSON string, not a member name

            while(true) {
                start++;
                switch (ch = jwtClaims.charAt(start)) {
                case ' ' :
                case '\t' :
                case '\n' :
                case '\r' :
                    continue;
                }
                break;
            }

            // A key not followed by a colon was a string value, not a member name. ch becomes 0 so
            // the outer loop searches for the next occurrence.
            if (ch == ':') {
                while(true) {
                    start++;
                    switch (ch = jwtClaims.charAt(start)) {
                    case ' ' :
                    case '\t' :
                    case '\n' :
                    case '\r' :
                        continue;
                    }
                    break;
                }

                // Only a string value is accepted. A number or any other value leaves end at 0,
                // which leads to the Failed to read error below.
                if (ch == '"') {
                    start++;
                    end = jwtClaims.indexOf('"', start);
                    // A quote preceded by a backslash belongs to the value, so the search
                    // continues behind it.
                    while( end >= 0 && jwtClaims.charAt(end-1) == '\\') {
                        end++;
                        end = jwtClaims.indexOf('"', end);
                    }
                }
            } else {
                ch = 0;
            }

            if (ch != 0) {
                if (end <= 0) {
                    throw new JCoException(108, 
                                           new StringBuilder(256).append("Failed to read \"sub\" Claim value from OpenID Connect Bearer Token: ").append(jwtClaims).toString());
                }
                break;
            }
        }

        // Escapes are resolved only when the value contains a backslash. An empty sub value gives
        // null.
        String userID = jwtClaims.substring(start, end); 
        if (userID.length() == 0) {
            userID = null;
        } else {
            if (userID.indexOf('\\') >= 0) {
                userID = unescapeJSONString(userID);
            }
        }

        return userID;
    }

    private static String unescapeJSONString(String value) throws JCoException {
        int idx = -1;
        int len = value.length();
        char ch;
        StringBuilder sb = new StringBuilder(len);
        try {
            while (++idx < len) {
                ch = value.charAt(idx);
                if (ch == '\\') {
                    if (++idx == len) {
                        throw new JCoException(108, new StringBuilder(100).append("Invalid escape character in JSON string \"").append(value).append('"').toString());
                    }
                    ch = value.charAt(idx);
            
                    switch(ch) {
                        case '"' : break; // quotation mark
                        case '\\': break; // reverse solidus
                        case '/' : break; // solidus
                        case 'b' : ch = '\b'; break; // backspace
                        case 'f' : ch = '\f'; break; // formfeed
                        case 'n' : ch = '\n'; break; // newLine
                        case 'r' : ch = '\r'; break; // carriage return
                        case 't' : ch = '\t'; break; // horizontal tab
                        case 'u' :
                            // idx points at the u, and the four digits occupy idx+1 to idx+4, so
                            // idx+4 must still be a valid index.
                            if (idx+4 >= len) {
                                throw new JCoException(108, new StringBuilder(100).append("Invalid escape character sequence in JSON string \"").append(value).append('"').toString());
                            }
                            ch = (char) Integer.parseInt(value.substring(idx+1, idx+5), 16);
                            idx += 4; //+= 4x HEXDIG ( 0-9 / A-F / a-f )
                            break;
                        default:
                            throw new JCoException(108, new StringBuilder(100).append("Invalid escape character sequence in JSON string \"").append(value).append('"').toString());
                    }
                }

                sb.append(ch);
            }
        } catch(RuntimeException rex) {
            throw new JCoException(108, new StringBuilder(100).append("Invalid escape character sequence in JSON string \"").append(value).append('"').toString(), rex);
        }

        return sb.toString();
    }

    /**
     * Decodes the Base64 ticket and passes the four characters at bytes 1 to 4 to I18NConverters
     * to pick a converter. It then walks the fields from offset 5; each field is a one-byte ID, a
     * two-byte length and the data. Only field ID 1 is converted and returned, with trailing
     * blanks removed; every other field is skipped by its length.
     */
    private static String getUserIdFromSSOTicket(String base64encodedTicket) {
        byte[] ticketBytes = Codecs.Base64.decode(base64encodedTicket);
        String cp = new String(ticketBytes, 1, 4, StandardCharsets.UTF_8);
        ConvertXToC conv = I18NConverters.getConvertXToC(cp);
        String userID = null;
        int id = 0, len = 0;
        int off = 5;
        while (off < ticketBytes.length) {
            id = ticketBytes[off++];
            // Example: length bytes 0x01 and 0x02 give (1 << 8) | 2 = 258. Masking with 0xff keeps
            // bytes above 127 from turning negative.
            len = ((ticketBytes[off++] & 0xff) << 8) | (ticketBytes[off++] & 0xff);
            if (id != 1) {
                off += len;
                continue;
            }
            char[] buf = conv.ConvertArr(ticketBytes, off, (off + len));
            // Trims trailing blanks. A field of only blanks ends as an empty string, which becomes
            // null below.
            int idx = buf.length - 1;
            while (idx >= 0 && buf[idx] == ' ')
                idx--;
            userID = new String(buf, 0, idx + 1);
            break;
        }

        if (userID == null || userID.length() == 0)
            userID = null;

        return userID;
    }

    /**
     * Base64-decodes the text and parses the bytes with the standard X.509 CertificateFactory.
     * Parse failures surface as CertificateException, which evaluateUserId() reports.
     */
    private static String getUserIdFromX509Certificate(String base64encodedCertificate) throws CertificateException {
        CertificateFactory cf  = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(Codecs.Base64.decode(base64encodedCertificate));
        X509Certificate certificate = (X509Certificate)cf.generateCertificate(bais);

        return getUserIdFromX509Certificate(certificate);
    }

    /**
     * Uses the subject name in the format returned by X500Principal.getName(). An empty name gives
     * null.
     */
    private static String getUserIdFromX509Certificate(X509Certificate certificate) throws CertificateException {
        String userID = certificate.getSubjectX500Principal().getName();
        if (userID == null || userID.length() == 0)
            userID = null;

        return userID;
    }

    /**
     * Creates a clone of the destination that refers to this destination as its parent
     * and has its own scope list.
     */
    @Override
    public RfcDestination clone() {
        try {
            RfcDestination clone = (RfcDestination) super.clone();
            // A clone of a clone keeps the first destination as its parent, so validity and
            // repository sharing refer to that root.
            if (clone.parentDestination == null)
                clone.parentDestination = this;
            clone.scopeList = null;
            // The CLONED state makes isValid() return false until a caller sets another state, as
            // getDestinationForScope() does.
            clone.state = DestinationState.CLONED;

            return clone;
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    }

    @Override
    public String getDestinationName() {
        return name;
    }


    @Override
    public char getType() {
        return type;
    }

    /**
     * The plain getters that follow return the stored string value, or null when the key is
     * absent; none of them applies a default.
     */
    @Override
    public String getSAPRouterString() {
        return properties.getProperty("jco.client.saprouter");
    }

    @Override
    public String getApplicationServerHost() {
        return properties.getProperty("jco.client.ashost");
    }

    @Override
    public String getGatewayHost() {
        return properties.getProperty("jco.client.gwhost");
    }

    @Override
    public String getGatewayService() {
        return properties.getProperty("jco.client.gwserv");
    }

    @Override
    public String getSystemNumber() {
        return properties.getProperty("jco.client.sysnr");
    }

    @Override
    public String getLogonGroup() {
        return properties.getProperty("jco.client.group");
    }

    @Override
    public String getMessageServerHost() {
        return properties.getProperty("jco.client.mshost");
    }

    @Override
    public String getMessageServerService() {
        return properties.getProperty("jco.client.msserv");
    }

    @Override
    public String getR3Name() {
        return properties.getProperty("jco.client.r3name");
    }

    @Override
    public String getTPHost() {
        return properties.getProperty("jco.client.tphost");
    }

    @Override
    public String getTPName() {
        return properties.getProperty("jco.client.tpname");
    }

    @Override
    public String getWebSocketHost() {
        return properties.getProperty("jco.client.wshost");
    }

    @Override
    public String getWebSocketPort() {
        return properties.getProperty("jco.client.wsport");
    }

    @Override
    public String getProxyHost() {
        return properties.getProperty("jco.client.proxy_host");
    }

    @Override
    public String getProxyPort() {
        return properties.getProperty("jco.client.proxy_port");
    }

    @Override
    public String getProxyUser() {
        return properties.getProperty("jco.client.proxy_user");
    }

    /**
     * Boolean settings go through JCoRuntime.toBoolean on every call, so they reflect the current
     * property set.
     */
    @Override
    public boolean usesTLS() {
        return JCoRuntime.toBoolean(properties.getProperty("jco.client.use_tls"));
    }

    @Override
    public boolean trustAllForTLS() {
        return JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_trust_all"));
    }

    @Override
    public String getP12FilePath() {
        return properties.getProperty("jco.client.tls_p12_file");
    }

    @Override
    public String getPingCheckInterval() {
        return properties.getProperty("jco.destination.ws_ping_check_interval");
    }

    @Override
    public String getSncMode() {
        return properties.getProperty("jco.client.snc_mode");
    }

    @Override
    @Deprecated
    public String getSncLibrary() {
        return properties.getProperty("jco.client.snc_lib");
    }

    @Override
    public String getSncMyName() {
        return properties.getProperty("jco.client.snc_myname");
    }

    @Override
    public String getSncPartnerName() {
        return properties.getProperty("jco.client.snc_partnername");
    }

    @Override
    public String getSncQOP() {
        return properties.getProperty("jco.client.snc_qop");
    }

    @Override
    public String getSncSSO() {
        return properties.getProperty("jco.client.snc_sso");
    }

    @Override
    public String getAliasUser() {
        return properties.getProperty("jco.client.alias_user");
    }

    @Override
    public String getClient() {
        return properties.getProperty("jco.client.client");
    }

    @Override
    public String getLanguage() {
        return properties.getProperty("jco.client.lang");
    }

    @Override
    public String getUser() {
        return properties.getProperty("jco.client.user");
    }

    public String getRepositoryDestinationName() {
        return properties.getProperty("jco.destination.repository_destination");
    }

    /**
     * Unlike getRepositoryUserId(), an empty repository user is returned as is. The fallback uses
     * only the configured user names, never the evaluated logon identity.
     */
    @Override
    public String getRepositoryUser() {
        String repUser = properties.getProperty("jco.destination.repository.user");
        if (repUser != null)
            return repUser;

        repUser = properties.getProperty("jco.client.user");
        if (repUser != null)
            return repUser;

        return properties.getProperty("jco.client.alias_user");
    }

    @Override
    public String getLogonCheck() {
        return properties.getProperty("jco.client.lcheck");
    }

    @Override
    public String getExternalIDData() {
        return properties.getProperty("jco.client.extid_data");
    }

    @Override
    public String getExternalIDType() {
        return properties.getProperty("jco.client.extid_type");
    }

    @Override
    public long getExpirationCheckPeriod() {
        return expirationCheckPeriod;
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public long getMaxGetClientTime() {
        return maxGetClientTime;
    }

    @Override
    public int getPeakLimit() {
        return peakLimit;
    }

    @Override
    public int getPoolCapacity() {
        return capacity;
    }

    @Override
    public boolean isPooledConnectionChecked() {
        return checkPooledConnection;
    }

    /**
     * The first access runs initialize(), which fills attributes from the connection factory.
     */
    @Override
    public ConnectionAttributes getAttributes() throws JCoException {
        if (attributes == null) {
            initialize();

            // logon check is switched off and no partner release is known:
            // hand out the attributes once without keeping the destination initialized
            if (attributes.getPartnerRelease() == null && "0".equals(getLogonCheck())) {
                ConnectionAttributes returnAttributes = attributes;
                isInitialized = false;
                attributes = null;
                return returnAttributes;
            }
        }
        return attributes;
    }

    /**
     * Upper-cases character by character with Character.toUpperCase, which does not depend on the
     * default locale.
     */
    private static void appendUpper(StringBuilder sb, String data) {
        int strlen = data.length();
        for (int i = 0; i < strlen; ++i)
            sb.append(Character.toUpperCase(data.charAt(i)));
    }

    /**
     * Builds the key that tells connections of this destination apart. It holds the name, sticky
     * marker and user mode, then client, user, language and the MD5-hashed password, then markers
     * for the credential type and for settings such as SNC, TLS, codepage and trace. As a side
     * effect it narrows logonCheckFlags. Example: name D1, client 001, user abc, language de and a
     * password on type A give D1|CONFIGURED_USER&001|ABC|DE|<hash> and VALIDATE_NOTHING.
     */
    private String createDestinationID() throws JCoRuntimeException {
        StringBuilder sb = new StringBuilder(128);

        sb.append(getDestinationName());

        if (isSticky) {
            sb.append("|STICKY");
        }

        sb.append('|');
        sb.append((withCurrentUser) ? "CURRENT_USER" : "CONFIGURED_USER");

        sb.append('&');
        String tmp = null, pwd = null;
        char destType = getType();
        // Server programs of type R or E never use the password and need no logon check.
        if (destType != 'R' && destType != 'E') {
            pwd = properties.getProperty("jco.client.passwd");
            if (pwd != null)
                pwd = Codecs.MD5.getMD5HashAsString(pwd);
        } else {
            logonCheckFlags = VALIDATE_NOTHING;
        }
        tmp = properties.getProperty("jco.client.client");
        if (tmp != null)
            sb.append(tmp);
        // The user and alias enter the key only together with a password. Password logon leaves
        // nothing to check later, so the flags are cleared.
        if (pwd != null) {
            tmp = properties.getProperty("jco.client.user");
            if (tmp != null) {
                sb.append('|');
                appendUpper(sb, tmp);
                logonCheckFlags = VALIDATE_NOTHING;
            }
        }
        sb.append('|');
        tmp = properties.getProperty("jco.client.lang");
        if (tmp != null)
            appendUpper(sb, tmp);
        if (pwd != null) {
            tmp = properties.getProperty("jco.client.alias_user");
            if (tmp != null) {
                sb.append('|').append(tmp);
                logonCheckFlags = VALIDATE_NOTHING;
            }
            sb.append('|').append(pwd);
        }

        // For principal propagation, or when a check is still pending, the evaluated user ID and a
        // marker for the credential type enter the key, so two identities produce different keys.
        boolean withPropagation = withCurrentUser && properties.containsKey("jco.client.principal_name");
        if (withPropagation || logonCheckFlags != VALIDATE_NOTHING) {
            tmp = getUserId();
            if (tmp != null)
                sb.append('|').append(tmp);
            if (withPropagation) {
                sb.append("|PP");
                logonCheckFlags = VALIDATE_NOTHING;
            } else if (properties.containsKey("jco.client.mysapsso2")) {
                sb.append("|SSO2");
                // Only the SSO path keeps VALIDATE_USERID, so the user read from the ticket is
                // also compared with the logged-on user.
                logonCheckFlags = VALIDATE_USERID|VALIDATE_SSOTICKET;
            } else if (clientCert != null && JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
                sb.append("|TLSCERT");
                logonCheckFlags = VALIDATE_TLSCLIENTCERT;
            } else if (properties.containsKey("jco.client.oidc_bearer_token")) {
                sb.append("|OIDC");
                logonCheckFlags = VALIDATE_OIDCBEARERTOKEN;
            } else if (properties.containsKey("jco.client.x509cert")) {
                sb.append("|X509");
                logonCheckFlags = VALIDATE_X509CERT;
            } else if (properties.containsKey("jco.client.extid_type") && properties.containsKey("jco.client.extid_data")) {
                sb.append("|EXTID");
                logonCheckFlags = VALIDATE_NOTHING;
            }
        }
        // SNC with SSO enabled clears the checks. SNC without SSO is recorded as WOSSO.
        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.snc_mode"))) {
            sb.append("|SNC");
            tmp = properties.getProperty("jco.client.snc_qop");
            if (tmp != null)
                sb.append(tmp);
            sb.append('|');
            tmp = properties.getProperty("jco.client.snc_partnername");
            if (tmp != null)
                sb.append(tmp);
            tmp = properties.getProperty("jco.client.snc_myname");
            if (tmp != null)
                sb.append('|').append(tmp);
            tmp = properties.getProperty("jco.client.snc_sso");
            if ("0".equals(tmp)) {
                sb.append("|WOSSO");
            } else {
                logonCheckFlags = VALIDATE_NOTHING;
            }
        }
        // TLS settings enter the key only for type W destinations. TLS counts as on unless use_tls
        // is exactly 0.
        if (destType == 'W') {
            tmp = properties.getProperty("jco.client.use_tls");
            if ("0".equals(tmp)) {
                sb.append("|NOTLS");
            } else {
                sb.append("|TLS");
                tmp = properties.getProperty("jco.client.tls_trust_all");
                if (JCoRuntime.toBoolean(tmp))
                    sb.append("TRUSTALL");
            }
        }
        // The remaining markers keep destinations with different codepage, serialization, debug,
        // trace or GUI settings apart even when their logon data match.
        tmp = properties.getProperty("jco.client.codepage");
        if (tmp != null)
            sb.append("|CP").append(tmp);
        tmp = properties.getProperty("jco.client.pcs");
        if (tmp != null)
            sb.append("|PCS").append(tmp);
        tmp = properties.getProperty("jco.client.delta");
        if ("0".equals(tmp))
            sb.append("|DM0");
        tmp = properties.getProperty("jco.client.use_basxml");
        if ("0".equals(tmp))
            sb.append("|BXML0");
        tmp = properties.getProperty("jco.client.serialization_format");
        if (tmp != null && tmp.equalsIgnoreCase("columnBased")) {
            sb.append("|COL");
            tmp = properties.getProperty("jco.client.network");
            if (tmp != null && !tmp.equalsIgnoreCase("lan")) {
                sb.append('|');
                appendUpper(sb, tmp);
            }
        }
        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.abap_debug")))
            sb.append("|DBG");
        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.trace")))
            sb.append("|TRC");
        tmp = properties.getProperty("jco.client.use_sapgui");
        if (tmp != null && ! tmp.equals("0"))
            sb.append("|GUI").append(tmp);

        return sb.toString();
    }


    /**
     * Builds the repository key in the same layout as createDestinationID() and narrows
     * repLogonCheckFlags instead. A non-empty repository user with its own hashed password
     * replaces the destination's logon data, and the suffix &REP keeps the key distinct from the
     * destination ID. Example: name D1, client 001, repository user rep, language en and a
     * repository password give D1|CONFIGURED_USER&001|REP|EN|<hash>&REP.
     */
    private String createDestinationRepositoryID() throws JCoRuntimeException {
        boolean isUserDefined = false;
        StringBuilder sb = new StringBuilder(128);

        sb.append(getDestinationName());

        if (isSticky) {
            sb.append("|STICKY");
        }

        String tmp, repUser = properties.getProperty("jco.destination.repository.user");
        if (repUser != null && repUser.length() == 0)
            repUser = null;

        sb.append('|');
        // Current-user mode counts only when no repository user is configured.
        sb.append(repUser == null && withCurrentUser ? "CURRENT_USER" : "CONFIGURED_USER");

        sb.append('&');
        tmp = properties.getProperty("jco.client.client");
        if (tmp != null)
            sb.append(tmp);
        // As in createDestinationID(), the configured user names the logon only together with a
        // password.
        tmp = repUser != null ? repUser : properties.containsKey("jco.client.passwd") ? properties.getProperty("jco.client.user") : null;
        if (tmp != null) {
            sb.append('|');
            appendUpper(sb, tmp);
            isUserDefined = true;
        }
        sb.append('|');
        tmp = properties.getProperty("jco.client.lang");
        if (tmp != null)
            appendUpper(sb, tmp);
        if (repUser == null) {
            String pwd = properties.getProperty("jco.client.passwd");
            if (pwd != null) {
                pwd = Codecs.MD5.getMD5HashAsString(pwd);
                tmp = properties.getProperty("jco.client.alias_user");
                if (tmp != null) {
                    sb.append('|').append(tmp);
                    isUserDefined = true;
                }
                sb.append('|').append(pwd);

                if (isUserDefined)
                    repLogonCheckFlags = VALIDATE_NOTHING;
            }
        
            boolean withPropagation = withCurrentUser && properties.containsKey("jco.client.principal_name");
            // Without a named user, the evaluated identity and its credential marker enter the
            // key, and the matching repository check is recorded.
            if (withPropagation || !isUserDefined) {
                tmp = getUserId();
                if (tmp != null)
                    sb.append('|').append(tmp);
            
                if (withPropagation) {
                    sb.append("|PP");
                    repLogonCheckFlags = VALIDATE_NOTHING;
                } else if (properties.containsKey("jco.client.mysapsso2")) {
                    sb.append("|SSO2");
                    repLogonCheckFlags = VALIDATE_USERID|VALIDATE_SSOTICKET;
                } else if (clientCert != null && JCoRuntime.toBoolean(properties.getProperty("jco.client.tls_client_certificate_logon"))) {
                    sb.append("|TLSCERT");
                    repLogonCheckFlags = VALIDATE_TLSCLIENTCERT;
                } else if (properties.containsKey("jco.client.oidc_bearer_token")) {
                    sb.append("|OIDC");
                    repLogonCheckFlags = VALIDATE_OIDCBEARERTOKEN;
                } else if (properties.containsKey("jco.client.x509cert")) {
                    sb.append("|X509");
                    repLogonCheckFlags = VALIDATE_X509CERT;
                } else if (properties.containsKey("jco.client.extid_type") && properties.containsKey("jco.client.extid_data")) {
                    sb.append("|EXTID");
                    repLogonCheckFlags = VALIDATE_NOTHING;
                }
            }
        } else {
            tmp = properties.getProperty("jco.destination.repository.passwd");
            if (tmp != null) {
                sb.append('|').append(Codecs.MD5.getMD5HashAsString(tmp));

                repLogonCheckFlags = VALIDATE_NOTHING;
            }
        }

        tmp = properties.getProperty("jco.destination.repository.snc_mode");
        if (tmp == null || tmp.length() == 0)
            tmp = properties.getProperty("jco.client.snc_mode");
        if (JCoRuntime.toBoolean(tmp)) {
            sb.append("|SNC");
            tmp = properties.getProperty("jco.client.snc_qop");
            if (tmp != null)
                sb.append(tmp);
            sb.append('|');
            tmp = properties.getProperty("jco.client.snc_partnername");
            if (tmp != null)
                sb.append(tmp);
            tmp = properties.getProperty("jco.client.snc_myname");
            if (tmp != null)
                sb.append('|').append(tmp);
            // A configured repository user is always keyed as WOSSO, whatever snc_sso says.
            if (repUser != null || "0".equals(properties.getProperty("jco.client.snc_sso"))) {
                sb.append("|WOSSO");
            } else {
                repLogonCheckFlags = VALIDATE_NOTHING;
            }
        }
        if (getType() == 'W') {
            tmp = properties.getProperty("jco.client.use_tls");
            if ("0".equals(tmp)) {
                sb.append("|NOTLS");
            } else {
                sb.append("|TLS");
                tmp = properties.getProperty("jco.client.tls_trust_all");
                if (JCoRuntime.toBoolean(tmp))
                    sb.append("TRUSTALL");
            }
        }
        tmp = properties.getProperty("jco.client.codepage");
        if (tmp != null)
            sb.append("|CP").append(tmp);
        tmp = properties.getProperty("jco.client.pcs");
        if (tmp != null)
            sb.append("|PCS").append(tmp);
        tmp = properties.getProperty("jco.client.delta");
        if ("0".equals(tmp))
            sb.append("|DM0");
        tmp = properties.getProperty("jco.client.use_basxml");
        if ("0".equals(tmp))
            sb.append("|BXML0");
        tmp = properties.getProperty("jco.client.serialization_format");
        if (tmp != null && tmp.equalsIgnoreCase("columnBased")) {
            sb.append("|COL");
            tmp = properties.getProperty("jco.client.network");
            if (tmp != null && !tmp.equalsIgnoreCase("lan")) {
                sb.append('|');
                appendUpper(sb, tmp);
            }
        }
        // Unlike the destination ID, the debug and GUI settings are not part of the repository
        // key.
        if (JCoRuntime.toBoolean(properties.getProperty("jco.client.trace")))
            sb.append("|TRC");

        sb.append("&REP");

        return sb.toString();
    }

    /**
     * Built once and cached. setUserId() and failed user checks reset the cache.
     */
    @Override
    public String getDestinationID() {
        if (destinationId == null)
            destinationId = createDestinationID();

        return destinationId;
    }

    @Override
    String getRepositoryKey() {
        if (destinationRepositoryId == null)
            destinationRepositoryId = createDestinationRepositoryID();

        return destinationRepositoryId;
    }

    @Override
    String getScopeType() {
        return scopeType;
    }

    /**
     * Logs on through the connection manager's factory and keeps the partner attributes. The steps
     * are: require a user ID, obtain or create the factory, adopt the factory's type, compare user
     * IDs on a new factory, copy refreshed credentials into the factory, and validate credentials
     * on a reused one. isInitialized is set only after every step has passed.
     */
    protected void initialize() throws JCoException {
        if (isInitialized)
            return;
        try {
            // Evaluation errors, such as a malformed SSO ticket, arrive as JCoRuntimeException and
            // are reported as a checked JCoException.
            if (getUserId() == null) {
                destinationId = null;
                JCoException jex = new JCoException(101, 
                                                    new StringBuilder(120).append("Initialization of destination ").append(getDestinationName())
                                                                          .append(" failed: ")
                                                                          .append(withCurrentUser ? "No current user identity is provided" : "No user identity is configured")
                                                                          .toString());
                if (Trace.isOn(2))
                    Trace.fireTrace(2, jex);
                throw jex;
            }
        } catch (JCoRuntimeException ex) {
            destinationId = null;
            JCoException jex = new JCoException(101,
                                                new StringBuilder(130).append("Initialization of destination ").append(getDestinationName())
                                                                      .append(" failed: The")
                                                                      .append(withCurrentUser ? " current " : ' ')
                                                                      .append("user identity cannot be determined").toString());
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }
        ClientFactory factory = null;
        // getFactory fills this flag to report whether it created a new factory. The flag decides
        // between the user ID comparison and the credential validation below.
        AtomicBoolean wasFactoryCreated = new AtomicBoolean(false);
        try {
            factory = ConnectionManager.getConnectionManager().getFactory(context, this, false, true, wasFactoryCreated);
            attributes = factory.getAttributes();
            // From here on, getType() reports the factory's type rather than the one guessed by
            // evaluateType().
            type = factory.master.properties.getProperty("jco.client.type").charAt(0);
        } catch (JCoException ex) {
            String message = ex.getMessage();
            if (! properties.getClass().equals(Properties.class)) {
                if (message != null && message.startsWith("word decr", 4)) // password decryption failure
                    DefaultDestinationManager.checkPropertiesImplementation(properties, "jco.client.passwd", (String)properties.getProperty("propertiesProvider"), getDestinationName());
            }
            JCoException jex = new JCoException(ex.getGroup(), ex.getKey(), 
                                                new StringBuilder(150).append("Initialization of destination ").append(getDestinationName())
                                                                      .append(" failed: ").append(message).toString(), 
                                                ex);
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }
        // Only a factory created by this call is checked against the logged-on user, and only for
        // partner type 3. The comparison ignores case, so ABC matches abc. On a mismatch the
        // factory is removed and cleared before the error is thrown.
        if ((logonCheckFlags & VALIDATE_USERID) != 0 && wasFactoryCreated.get() && 
            attributes.partner_type == '3' && !getUserId().equalsIgnoreCase(attributes.user)) 
        {
            ConnectionManager.getConnectionManager().removeAndClearFactory(context, factory);
            destinationId = null;
            JCoException jex = new JCoException(101, 
                                                new StringBuilder(190).append("Initialization of destination ").append(getDestinationName())
                                                                      .append(" failed: The ").append(withCurrentUser ? "provided current" : "configured")
                                                                      .append(" user identity \"").append(getUserId())
                                                                      .append("\" does not match the logged on user identity \"")
                                                                      .append(attributes.user).append('"').toString());
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }
        String propval;
        // Each refreshed credential is written into the factory's master properties, or removed
        // there when it is no longer set. Each update flag is reset afterwards.
        if (updateSSOTicket) {
            propval = properties.getProperty("jco.client.mysapsso2");
            if (propval != null)
                factory.master.properties.put("jco.client.mysapsso2", propval);
            else
                factory.master.properties.remove("jco.client.mysapsso2");
            updateSSOTicket = false;
        }

        if (updateX509Certificate) {
            propval = properties.getProperty("jco.client.x509cert");
            if (propval != null)
                factory.master.properties.put("jco.client.x509cert", propval);
            else
                factory.master.properties.remove("jco.client.x509cert");
            updateX509Certificate = false;
        }

        if (updateOIDCBearerToken) {
            propval = properties.getProperty("jco.client.oidc_bearer_token");
            if (propval != null)
                factory.master.properties.put("jco.client.oidc_bearer_token", propval);
            else
                factory.master.properties.remove("jco.client.oidc_bearer_token");
            updateOIDCBearerToken = false;
        }

        // Flags are compared as numbers. Any combination other than none or VALIDATE_USERID alone
        // is greater than 1, so a reused factory for partner type 3 or W gets its credential
        // checked.
        if (logonCheckFlags > VALIDATE_USERID && !wasFactoryCreated.get() && 
            (attributes.partner_type == '3' || attributes.partner_type == 'W')) 
        {
            validateUserLogonData(factory, false);
        }

        isInitialized = true;
    }

    /**
     * Resolves the repository once, under the destination's lock. A clone or customization whose
     * repository destination is unset or equal to the parent reuses the parent's repository. If
     * the parent has none yet, the repository obtained here is stored on the parent too.
     */
    private void initRepository() throws JCoException {
        synchronized (this) {
            if (repository == null) {
                boolean assignParentDestinationRepository = false;
                if (parentDestination != null && (repositoryDestination == null || repositoryDestination == parentDestination)) {
                    repository = parentDestination.repository;
                    assignParentDestinationRepository = true;
                }
                if (repository == null) {
                    InternalDestination repDestination = getRepositoryDestination();
                    if (repDestination != null) {
                        repository = context.getRepositoryManager().getRepository(repDestination);
    
                        if (assignParentDestinationRepository && repository != null)        // customization shares the repository of its parent
                            parentDestination.repository = repository;
                    }
                    if (Trace.isOn(128)) {
                        StringBuilder sb = new StringBuilder(200)
                            .append("[JCoAPI] RfcDestination.getRepository() on destination ").append(getDestinationName());
                        if (repository != null)
                            sb.append(" allocated repository ").append(repository.getName());
                        else
                            sb.append(" failed to allocate a repository");
        
                        if (repDestination != null && repDestination != this)
                            sb.append(" from repository destination ").append(repDestination.getDestinationName());
                        Trace.fireTrace(128, sb.toString());
                    }
                }
            }
        }
    }

    /**
     * Logs on with the repository key to read the partner's system ID. It applies the same user
     * and credential checks as initialize(), but uses repLogonCheckFlags.
     */
    @Override
    String getSystemID() throws JCoException {
        checkTenantContext();
        try {
            if (getRepositoryUserId() == null) {
                destinationRepositoryId = null;
                JCoException jex = new JCoException(101, 
                                                    new StringBuilder(130).append("Initialization of repository destination ")
                                                                          .append(getDestinationName()).append(" failed: ")
                                                                          .append(withCurrentUser ? "No current user identity is provided" : "No user identity is configured")
                                                                          .toString());
                if (Trace.isOn(2))
                    Trace.fireTrace(2, jex);
                throw jex;
            }
        } catch (JCoRuntimeException ex) {
            // Failures while evaluating the repository user become checked errors. Every failure
            // path in this method clears the cached repository key.
            destinationRepositoryId = null;
            JCoException jex = new JCoException(101,
                                                new StringBuilder(140).append("Initialization of repository destination ")
                                                                      .append(getDestinationName()).append(" failed: The")
                                                                      .append(withCurrentUser ? " current " : ' ')
                                                                      .append("user identity cannot be determined").toString());
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }
        ClientFactory factory = null;
        AtomicBoolean wasFactoryCreated = new AtomicBoolean(false);
        ConnectionAttributes connAttributes = null;
        try {
            factory = ConnectionManager.getConnectionManager().getFactory(context, this, true, true, wasFactoryCreated);
            connAttributes = factory.getAttributes();
        } catch(JCoException ex) {
            destinationRepositoryId = null;
            String message = ex.getMessage();
            if (! properties.getClass().equals(Properties.class)) {
                if (message != null && message.startsWith("word decr", 4)) // password decryption failure
                    DefaultDestinationManager.checkPropertiesImplementation(properties, "jco.client.passwd", (String)properties.getProperty("propertiesProvider"), getDestinationName());
            }
            JCoException jex = new JCoException(ex.getGroup(), ex.getKey(), 
                                                new StringBuilder(160).append("Initialization of repository destination ")
                                                                      .append(getDestinationName()).append(" failed: ").append(message).toString(), 
                                                ex);
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }

        // The cached repository destination is dropped as well, so getRepositoryDestination()
        // resolves it again next time.
        if (connAttributes.getPartnerType() == 'W') {
            destinationRepositoryId = null;
            repositoryDestination = null;
            JCoException jex = new JCoException(101, 
                                                new StringBuilder(300).append("Initialization of repository destination ")
                                                                      .append(getDestinationName()).append(" failed: The destination refers to an external WebSocket RFC server program and cannot be used for repository queries.")
                                                                      .append(" An additional repository destination property with targeting an SAP AS ABAP system is required.").toString());
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        }

        // Checks run only while a repository check is pending and the partner is of type 3. A new
        // factory is compared by user ID, a reused one is validated by credential.
        if (repLogonCheckFlags != VALIDATE_NOTHING && connAttributes.partner_type == '3')
        {
            if (wasFactoryCreated.get()) {
                if ((repLogonCheckFlags & VALIDATE_USERID) != 0 && !getUserId().equalsIgnoreCase(connAttributes.user)) {
                    ConnectionManager.getConnectionManager().removeAndClearFactory(context, factory);
                    destinationRepositoryId = null;
                    JCoException jex = new JCoException(101, 
                                                        new StringBuilder(200).append("Initialization of repository destination ")
                                                                              .append(getDestinationName()).append(" failed: The ").append(withCurrentUser ? "provided current" : "configured")
                                                                              .append(" user identity \"").append(getUserId())
                                                                              .append("\" does not match the logged on user identity \"")
                                                                              .append(connAttributes.user).append('"').toString());
                    if (Trace.isOn(2))
                        Trace.fireTrace(2, jex);
                    throw jex;
                }
            } else if (repLogonCheckFlags > VALIDATE_USERID) {
                validateUserLogonData(factory, true);
            }
        }

        return connAttributes.getSystemID();
    }

    /**
     * Compares tenant contexts by identity, so a destination works only in the tenant whose
     * context it was constructed with.
     */
    private void checkTenantContext() throws JCoException {
        TenantContext currentTenant = JCoRuntimeFactory.getRuntime().tenantManager.getTenantContext();
        if ( context != currentTenant) {
            throw new JCoException(136, 
                                   new StringBuilder(140).append("Destination ").append(getDestinationName())
                                                         .append(" belonging to tenant ").append(context.getTenant())
                                                         .append(" is wrongly used in tenant ").append(currentTenant.getTenant()).toString());
        }
    }

    /**
     * Sends the configured credential to the backend through SUSR_CHECK_LOGON_DATA on a connection
     * from the factory. When VALIDATE_USERID is set, it compares the returned user with
     * getUserId(), ignoring case. The first matching flag picks the method: SSO ticket as T, X.509
     * certificate as X, TLS client certificate as X in Base64-encoded DER form, OIDC token as d.
     * Every failure clears the matching cached key.
     */
    private void validateUserLogonData(ClientFactory factory, boolean forRepository) throws JCoException {
        String authData = null;
        char authMethod;
        byte checkFlags = forRepository ? repLogonCheckFlags : logonCheckFlags;
        if ((checkFlags & VALIDATE_SSOTICKET) != 0) {
            authMethod = 'T';
            authData = properties.getProperty("jco.client.mysapsso2");
        } else if ((checkFlags & VALIDATE_X509CERT) != 0) {
            authMethod = 'X';
            authData = properties.getProperty("jco.client.x509cert");
        } else if ((checkFlags & VALIDATE_TLSCLIENTCERT) != 0) {
            authMethod = 'X';
            try {
                // An encoding failure is only traced. authData then stays null and the
                // missing-data error below is thrown.
                authData = Codecs.Base64.encode(clientCert.getEncoded());
            }catch(CertificateEncodingException|RuntimeException ex) {
                if (Trace.isOn(1, true))
                    Trace.fireTrace(1, "[JCoAPI] Internal exception occurred at transforming the provided TLS client certificate:", ex); 
            }
        } else if ((checkFlags & VALIDATE_OIDCBEARERTOKEN) != 0) {
            authMethod = 'd';
            authData = properties.getProperty("jco.client.oidc_bearer_token");
        } else
            return;
        if (authData == null) {
            if (forRepository)
                destinationRepositoryId = null;
            else
                destinationId = null;
            JCoException jex = new JCoException(108, 
                                                new StringBuilder(210).append("Initialization of")
                                                                      .append(forRepository ? " repository " : ' ')
                                                                      .append("destination ").append(getDestinationName())
                                                                      .append(" failed: No ")
                                                                      .append((checkFlags & VALIDATE_SSOTICKET) != 0 ? "SSO ticket" : ((checkFlags & VALIDATE_OIDCBEARERTOKEN) != 0 ? "OpenID Connect Bearer Token" : "X.509 certificate"))
                                                                      .append(" is available for validating the logon data for the ")
                                                                      .append(withCurrentUser ? "current" : "configured").append(" user identity \"")
                                                                      .append(getUserId()).append('"').toString());
            if (Trace.isOn(1, true))
                Trace.fireTrace(1, "[JCoAPI] Internal exception occurred:", jex);
            throw jex;
        }
        // Parameters are addressed by position in the import and export lists. The export TICKET
        // is deactivated before the call.
        JCoFunction function = StaticFunctionTemplates.getSUSR_CHECK_LOGON_DATATemplate().getFunction();

        JCoParameterList imp = function.getImportParameterList();
        JCoParameterList exp = function.getExportParameterList();

        imp.setValue(0, authMethod); // 'T' - SSO ticket, 'X' - X.509 certificate, 'd' - OIDC bearer token
        imp.setValue(4, authData);

        exp.setActive("TICKET", false);

        ClientConnection conn = null;
        try {
            conn = factory.getClient();
            // The OIDC check also passes the logon category of the connection's handle when a
            // handle exists.
            if (authMethod == 'd' && conn.rfcHandle != null)
                imp.setValue(8, conn.rfcHandle.logon_category);
            conn.execute(function, null);
        } catch (Exception ex) {
            if (forRepository)
                destinationRepositoryId = null;
            else
                destinationId = null;
            JCoException jex = new JCoException(101, 
                                                new StringBuilder(220).append("Initialization of")
                                                                      .append(forRepository ? " repository " : ' ')
                                                                      .append("destination ").append(getDestinationName())
                                                                      .append(" failed: An exception occurred at validating the provided ")
                                                                      .append(authMethod == 'T' ? "SSO ticket" : (authMethod == 'X' ? "X.509 certificate" : "OpenID Connect Bearer Token"))
                                                                      .append(" for the ").append(withCurrentUser ? "current" : "configured").append(" user identity \"")
                                                                      .append(getUserId()).append('"').toString(), 
                                                ex);
            if (Trace.isOn(2))
                Trace.fireTrace(2, jex);
            throw jex;
        } finally {
            // The connection is always returned. A failure while returning it is ignored so it
            // cannot hide the original error.
            if (conn != null)
                try { factory.releaseClient(conn); } catch(JCoException jcox) {}
        }

        if ((checkFlags & VALIDATE_USERID) != 0) {
            String realUserId = exp.getString(1);
            if (! realUserId.equalsIgnoreCase(getUserId())) {
                if (forRepository)
                    destinationRepositoryId = null;
                else
                    destinationId = null;
                JCoException jex = new JCoException(101, 
                                                    new StringBuilder(200).append("Initialization of")
                                                                          .append(forRepository ? " repository " : ' ')
                                                                          .append("destination ").append(getDestinationName())
                                                                          .append(" failed: The ").append(withCurrentUser ? "provided current" : "configured")
                                                                          .append(" user identity \"").append(getUserId())
                                                                          .append("\" does not match the logged on user identity \"")
                                                                          .append(realUserId).append('"').toString());
                if (Trace.isOn(2))
                    Trace.fireTrace(2, jex);
                throw jex;
            }
        }
    }

    /**
     * Returns a copy in which secrets are masked. Passwords become <secret>; tickets, tokens,
     * certificates and external ID data keep a short prefix and their last 4 characters. Example:
     * a 30-character SSO ticket shows its first 16 characters, an ellipsis and its last 4, while
     * values shorter than 25 are masked entirely.
     */
    @Override
    public Properties getProperties() {
        Properties props = new Properties();
        props.putAll(this.properties);

        String value;

        if ((value = props.getProperty("jco.client.passwd")) != null && value.length() > 0)
            props.put("jco.client.passwd", "<secret>");
        if ((value = props.getProperty("jco.destination.repository.passwd")) != null && value.length() > 0)
            props.put("jco.destination.repository.passwd", "<secret>");
        if ((value = props.getProperty("jco.client.proxy_passwd")) != null && value.length() > 0)
            props.put("jco.client.proxy_passwd", "<secret>");
        if ((value = props.getProperty("jco.client.tls_p12_passwd")) != null && value.length() > 0)
            props.put("jco.client.tls_p12_passwd", "<secret>");
        if ((value = props.getProperty("jco.server.tls_p12_passwd")) != null && value.length() > 0)
            props.put("jco.server.tls_p12_passwd", "<secret>");

        if ((value = props.getProperty("jco.client.mysapsso2")) != null && value.length() > 0)
            props.put("jco.client.mysapsso2", value.length() < 25 ? "<secret>" : new StringBuilder(21).append(value.substring(0, 16)).append('\u2026').append(value.substring(value.length() - 4)).toString());
        // Example: with the first dot at index 9, idx is 10. A token shorter than 75 characters is
        // masked entirely; a longer one shows characters 0 to 57, an ellipsis and its last 4. When
        // idx exceeds 24, the header is cut to 24 characters and an ellipsis, followed by 48
        // payload characters.
        if ((value = props.getProperty("jco.client.oidc_bearer_token")) != null && value.length() > 0) {
            int idx = value.indexOf('.') + 1;
            props.put("jco.client.oidc_bearer_token", 
                      value.length() < idx+65 ? "<secret>" : new StringBuilder(78).append(idx > 24 ? value.substring(0, 24) : "").append(idx > 24 ? '\u2026' : "").append(value.substring(idx > 24 ? idx : 0, idx + 48)).append('\u2026').append(value.substring(value.length() - 4)).toString());
        }
        if ((value = props.getProperty("jco.client.x509cert")) != null && value.length() > 0)
            props.put("jco.client.x509cert", value.length() < 25 ? "<secret>" : new StringBuilder(21).append(value.substring(0, 16)).append('\u2026').append(value.substring(value.length() - 4)).toString());
        // External ID data shorter than 15 characters is masked entirely; longer data is reduced
        // to its first 6 and last 4 characters.
        if ((value = props.getProperty("jco.client.extid_data")) != null && value.length() > 0)
            props.put("jco.client.extid_data", value.length() < 15 ? "<secret>" : new StringBuilder(11).append(value.substring(0, 6)).append('\u2026').append(value.substring(value.length() - 4)).toString());

        return props;
    }


    /**
     * Unlike getProperties(), returns the unmasked values as a shallow Hashtable copy.
     * createCustomDestination() builds customizations from it.
     */
    Properties getAllProperties() {
        return (Properties) this.properties.clone();
    }

    /**
     * State is left out of the hash, which still agrees with equals(), because equal destinations
     * have equal names and properties. The stored user ID entry is part of properties and thus of
     * the hash.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode() ^ this.properties.hashCode();
    }

    @Override
    public boolean equals(Object destination) {
        if (destination == this)
            return true;

        if (destination instanceof RfcDestination) {
            RfcDestination rfcDestination = (RfcDestination) destination;
            return this.name.equals(rfcDestination.name) && this.properties.equals(rfcDestination.properties) && this.state.equals(rfcDestination.state);
        }
        return false;
    }

    /**
     * Invalid destinations are refused before resolving. Once set, the repository is returned
     * without a validity check until resetRepository() clears it.
     */
    @Override
    public BasicRepository getRepository() throws JCoException {
        if (repository == null) {
            if (!isValid())
                throw new JCoException(180, describeState());

            initRepository();
        }

        return repository;
    }

    /**
     * Resolves and caches the destination used for repository lookups. A configured
     * repository_destination must be neither R nor E and must be an InternalDestination. Without
     * that property, R and E destinations fail and all others use themselves. If the lookup
     * returns null, null is returned and nothing is cached, so the next call tries again.
     */
    @Override
    InternalDestination getRepositoryDestination() throws JCoException {
        if (repositoryDestination == null) {
            String repDestinationName = properties.getProperty("jco.destination.repository_destination");
            if (repDestinationName != null) {
                JCoDestination dest = (JCoDestination)JCoDestinationManager.getDestination(repDestinationName);
                if (dest != null) {
                    char destType = dest.getType();
                    if (destType == 'R' || destType == 'E') {
                        JCoException jex = new JCoException(101, 
                                                            new StringBuilder(250).append("Invalid configuration for destination ")
                                                                                  .append(getDestinationName()).append(". Its repository destination ")
                                                                                  .append(repDestinationName).append(" refers to ")
                                                                                  .append(destType == 'R' ? "a registered" : "an external")
                                                                                  .append(" RFC server program but needs to target an SAP AS ABAP system instead.").toString());
                        if (Trace.isOn(4))
                            Trace.fireTrace(4, jex);
                        throw jex;
                    }
                    if (! (dest instanceof InternalDestination))
                        throw new JCoRuntimeException(131, 
                                                      new StringBuilder("Unsupported class ").append(dest.getClass().getName())
                                                                                             .append(" encountered when getting destination ")
                                                                                             .append(repDestinationName).toString());
                    repositoryDestination = (InternalDestination)dest;
                }
            } else {
                char destType = getType();
                if (destType == 'R' || destType == 'E') {
                    JCoException jex = new JCoException(101, 
                                                        new StringBuilder(240).append("Invalid configuration for destination ")
                                                                              .append(getDestinationName()).append(". The destination refers to ")
                                                                              .append(destType == 'R' ? "a registered" : "an external")
                                                                              .append(" RFC server program and is lacking an additional repository")
                                                                              .append(" destination property for targeting an SAP AS ABAP system.").toString());
                    if (Trace.isOn(4))
                        Trace.fireTrace(4, jex);
                    throw jex;
                }
                repositoryDestination = this;
            }
        }
        return repositoryDestination;
    }

    /**
     * Builds the text from getProperties(), so the masked values appear in it.
     */
    @Override
    public String toString() {
        String strProps = getProperties().toString();
        return new StringBuilder(30+strProps.length()+(name != null ? name.length() : 4)).append("Destination ").append(name).append(" with properties: ").append(strProps).toString();
    }

    /**
     * Names the new destination custom_ followed by the root destination's name. For a clone, the
     * customization is based on the parent and takes over this scope type. Example: ABC and any of
     * its scope clones all yield custom_ABC.
     */
    @Override
    public RfcCustomDestination createCustomDestination() {
        if (isInPasswordChangeHandler())
            throw new JCoRuntimeException(136, "Not allowed to invoke createCustomDestination() while being in a PasswordChangeHandler");
           
        RfcCustomDestination dest = null;
        if (parentDestination == null)
            dest = new RfcCustomDestination(context, new StringBuilder(name.length()+7).append("custom_").append(name).toString(), getAllProperties(), this);
        else
            dest = new RfcCustomDestination(context, new StringBuilder(parentDestination.name.length()+7).append("custom_").append(parentDestination.name).toString(), getAllProperties(), parentDestination, this.scopeType);

        return dest;
    }

    /**
     * Initializes on first use, then borrows a connection from the context of this destination's
     * scope and returns it in finally, even when the confirmation fails.
     */
    @Override
    public void confirmTID(String tid) throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke confirmTID() while being in a PasswordChangeHandler");

        checkTenantContext();
        if (!isInitialized) {
            initialize();
        }

        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        try {
            client.confirmTID(tid);
        } finally {
            ctx.releaseConnection(this, client);
        }
    }

    /**
     * The TID is created on a borrowed connection, which is released before the value is returned.
     */
    @Override
    public String createTID() throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke createTID() while being in a PasswordChangeHandler");

        checkTenantContext();
        if (!isInitialized) {
            initialize();
        }

        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        String tid = null;
        try {
            tid = client.createTID();
        } finally {
            ctx.releaseConnection(this, client);
        }
        return tid;
    }

    @Override
    public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke confirmFunctionUnit() while being in a PasswordChangeHandler");

        checkTenantContext();
        if (!isInitialized) {
            initialize();
        }

        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        try {
            client.confirmUnitID(unitIdentifier);
        } finally {
            ctx.releaseConnection(this, client);
        }
    }

    /**
     * Asks the backend for the unit state through the function from
     * getBGRFC_CHECK_UNIT_STATE_SERVERTemplate(). It runs through execute(), so the validity and
     * initialization checks happen there. The unit kind sent differs for TYPE_T identifiers.
     * States 22201, 22202, 22203 and 22206 map to IN_PROCESS, COMMITTED, CONFIRMED and NOT_FOUND;
     * any other value is reported as ROLLED_BACK.
     */
    @Override
    public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier) throws JCoException {
        // query the unit state at the backend
        AbapFunctionTemplate getStateT = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate();
        AbapFunction getState = getStateT.getFunction();
        getState.getImportParameterList().setValue("UNIT_ID", unitIdentifier.getIDAsBytes());
        int unitKind = 1409196103;
        if (unitIdentifier.getType() == JCoUnitIdentifier.Type.TYPE_T) {
            unitKind = 1409196105;
        }
        getState.getImportParameterList().setValue("UNIT_KIND", unitKind);
        execute(getState);
        JCoFunctionUnitState unitState = JCoFunctionUnitState.ROLLED_BACK;
        int srvState = getState.getExportParameterList().getInt("STATE");
        switch (srvState) {
            case 22201:
                unitState = JCoFunctionUnitState.IN_PROCESS;
                break;
            case 22202:
                unitState = JCoFunctionUnitState.COMMITTED;
                break;
            case 22203:
                unitState = JCoFunctionUnitState.CONFIRMED;
                break;
            case 22206:
                unitState = JCoFunctionUnitState.NOT_FOUND;
                break;
            default:
                unitState = JCoFunctionUnitState.ROLLED_BACK;
                break;
        }
        return unitState;
    }

    /**
     * Unlike the TID and unit calls, ping also refuses an invalid destination before initializing.
     */
    @Override
    public void ping() throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke ping() while being in a PasswordChangeHandler");

        checkTenantContext();
        if (!isValid())
            throw new JCoException(180, describeState());

        if (!isInitialized) {
            initialize();
        }
        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection client = ctx.getConnection(this, false);
        try {
            client.ping();
        } finally {
            ctx.releaseConnection(this, client);
        }
    }

    /**
     * Once this destination is not VALID, it returns false without consulting the parent. A clone
     * copies the parent's state in, so a change of the parent makes the clone invalid for good.
     * Example: a parent marked CHANGED turns the clone CHANGED on the clone's next call.
     */
    @Override
    public boolean isValid() {
        if (state != DestinationState.VALID)
            return false;

        if (parentDestination != null) {
            state = parentDestination.state;
            return state == DestinationState.VALID;
        }

        return true;
    }

    /**
     * Returns the clone that serves aScopeType and creates it on first request. The list is
     * scanned once without the lock; on a miss it is scanned again under the lock before a clone
     * is added, so concurrent requests for the same scope get the same clone. The new clone takes
     * over the current state instead of staying CLONED.
     */
    RfcDestination getDestinationForScope(String aScopeType) {
        ArrayList<RfcDestination> localList = scopeList;
        if (localList == null) {
            synchronized (this) {
                if ((localList=scopeList) == null)
                    scopeList = localList = new ArrayList<RfcDestination>();
            }
        }

        RfcDestination destForScope = null;
        RfcDestination dest = null;
        int len = scopeList.size();

        for (int i=0; i<len; i++) {
            dest = scopeList.get(i);
            if (dest != null && aScopeType.equals(dest.scopeType)) {
                destForScope = dest;
                break;
            }
        }

        if (destForScope == null) {
            synchronized (this) {
                len = scopeList.size();    
                for (int i=0; i<len; i++) {
                    dest = scopeList.get(i);
                    if (aScopeType.equals(dest.scopeType)) {
                        destForScope = dest;
                        break;
                    }
                }

                if (destForScope == null) {
                    destForScope = clone();
                    destForScope.scopeType = aScopeType;
                    destForScope.state = state;
                    scopeList.add(destForScope);
                }
            }
        }

        return destForScope;
    }

    /**
     * Drops the repository and its destination on this destination and on every scope clone, so
     * each resolves them again on next use.
     */
    synchronized void resetRepository() {
        repository = null;
        repositoryDestination = null;

        if (scopeList != null) {
            for(RfcDestination dest : scopeList) {
                dest.repository = null;
                dest.repositoryDestination = null;
            }
        }
    }

    /**
     * Both monitors are told as well, if they exist. Clones keep their own state until isValid()
     * copies it from the parent.
     */
    void markChanged() {
        state = DestinationState.CHANGED;
        if (monitor != null)
            monitor.markChanged();
        if (repoDestMonitor != null)
            repoDestMonitor.markChanged();
    }

    void markDeleted() {
        state = DestinationState.DELETED;
        if (monitor != null)
            monitor.markDeleted();
        if (repoDestMonitor != null)
            repoDestMonitor.markDeleted();
    }

    @Override
    void execute(AbapFunction fct) throws JCoException {
        execute(fct, null, null);
    }

    /**
     * The checks run in a fixed order: password change handler, tenant, validity, then lazy
     * initialization. The connection is borrowed from the scope's Context and always released. The
     * trace calls getDestinationID(), which builds the key if it is not cached yet.
     */
    @Override
    void execute(AbapFunction fct, String tid, String queueName) throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke execute() while being in a PasswordChangeHandler");

        checkTenantContext();
        if (!isValid())
            throw new JCoException(180, describeState());

        if (!isInitialized) {
            initialize();
        }

        Context ctx = sessionManager.getRuntimeContext(scopeType);
        if (Trace.isOn(8)) {
            StringBuilder sb = new StringBuilder(256).append("[JCoAPI] Destination ").append(getDestinationName()).append(' ')
                                                     .append("with destinationID=").append(getDestinationID()).append(' ')
                                                     .append("executes ").append(fct.getName()).append(' ')
                                                     .append("in sessionID=").append(ctx.sessionID)
                                                     .append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));
            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(this.context))
                sb.append(", tenant=").append(this.context.getTenant());
            Trace.fireTrace(8, sb.toString());
        }

        ClientConnection conn = ctx.getConnection(this, false);
        try {
            conn.execute(fct, tid, queueName, this);
        } finally {
            ctx.releaseConnection(this, conn);
        }
    }

    /**
     * Same sequence for a function unit; the borrowed connection executes the whole unit.
     */
    @Override
    void execute(AbapFunctionUnit unit) throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke execute() while being in a PasswordChangeHandler");

        checkTenantContext();
        if (!isValid())
            throw new JCoException(180, describeState());

        if (!isInitialized) {
            initialize();
        }

        Context ctx = sessionManager.getRuntimeContext(scopeType);
        ClientConnection conn = ctx.getConnection(this, false);
        try {
            conn.execute(unit, this);
        }
        finally {
            ctx.releaseConnection(this, conn);
        }
    }

    /**
     * Changes the password of the user ID assigned to the connection properties
     * of this destination.  
     * 
     * @param oldPassword The old password in use.
     * @param newPassword The new password to set.
     * @throws JCoException if a problem occurred on updating the password.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword) throws JCoException {
        if (isInPasswordChangeHandler())
            throw new JCoException(136, "Not allowed to invoke changePassword() while being in a PasswordChangeHandler");

        if (!isValid())
            throw new JCoException(180, describeState());

        if (!isInitialized) {
            initialize();
        }

        // The user reported in the backend attributes is preferred, with the configured
        // jco.client.user as fallback. A destination with neither user is refused.
        String user = null;
        if (attributes != null) {
            user = attributes.getUser();
        }

        if (user == null || user.isEmpty()) {
            user = getUser();
        }

        if (user == null || user.isEmpty()) {
            throw new JCoException(136, "Not allowed to invoke changePassword() if no user is associated to the destination");
        }

        Context ctx = sessionManager.getRuntimeContext(scopeType);
        if (Trace.isOn(8)) {
            StringBuilder sb = new StringBuilder(256).append("[JCoAPI] Destination ").append(getDestinationName()).append(' ')
                                                     .append("with destinationID=").append(getDestinationID()).append(' ')
                                                     .append("executes changePassword() ")
                                                     .append("in sessionID=").append(ctx.sessionID)
                                                     .append(", threadID=0x").append(Long.toHexString(Thread.currentThread().getId()));
            if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(this.context))
                sb.append(", tenant=").append(this.context.getTenant());
            Trace.fireTrace(8, sb.toString());
        }

        ClientConnection conn = ctx.getConnection(this, true);
        try {
            conn.changeBackendPassword(user, oldPassword, newPassword);
        } finally {
            ctx.releaseConnection(this, conn);
        }
    }

    /**
     * The parent's name is added only when it differs, as for customized destinations. Scope
     * clones share the name, so for them the parent is not mentioned.
     */
    @Override
    String describeState() {
        StringBuilder sb = new StringBuilder(128).append("Destination ").append(name);
        if (parentDestination != null && !parentDestination.name.equals(name))
            sb.append(" is invalid because destination ").append(parentDestination.name);
        sb.append(state.describe());

        String errorMessage = sb.toString();
        if (Trace.isOn(4))
            Trace.fireTrace(4, "[JCoAPI] " + errorMessage);
        return errorMessage;
    }

    /**
     * A missing or unparsable value returns the default. The value is read with get, so non-string
     * entries are parsed from their toString(). Example: 12 returns 12, while 1.5 returns
     * defvalue.
     */
    static int getIntProperty(Properties props, String key, int defvalue) {
        Object value = props.get(key);
        if (value == null)
            return defvalue;
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception ex) {
            return defvalue;
        }
    }

    static long getLongProperty(Properties props, String key, long defvalue) {
        Object value = props.get(key);
        if (value == null)
            return defvalue;
        try {
            return Long.parseLong(value.toString());
        } catch (Exception ex) {
            return defvalue;
        }
    }

    /**
     * Creates the monitor once, from this destination's factory, after the tenant check, validity
     * check and initialization. A monitor the factory already holds is reused. Checked failures
     * are rethrown as JCoRuntimeException 106 with the cause kept.
     */
    @Override
    public JCoDestinationMonitor getMonitor() {
        if (monitor == null) {
            ClientFactory factory = null;
            try {
                checkTenantContext();
                if (!isValid())
                    throw new JCoRuntimeException(180, describeState());

                if (!isInitialized)
                    initialize();

                factory = ConnectionManager.getConnectionManager().getFactory(context, this, false, true);
            } catch (JCoException ex) {
                throw new JCoRuntimeException(106, 
                                              new StringBuilder(80).append("Initialization of destination ").append(getDestinationName())
                                                                   .append(" failed.").toString(), 
                                              ex);
            }

            monitor = factory.getDestinationMonitor();
            if (monitor == null)
                monitor = new RfcDestinationMonitor(factory);
        }
        return monitor;
    }

    /**
     * Looks the factory up by repository key only. If none exists, null is returned and nothing is
     * cached, so a later call can still succeed.
     */
    @Override
    public JCoDestinationMonitor getRepositoryDestinationMonitor() {
        if (repoDestMonitor == null) {
            if (!isValid())
                throw new JCoRuntimeException(180, describeState());

            ClientFactory factory = ConnectionManager.getConnectionManager().getFactoryByDestinationID(context, getRepositoryKey());
            if (factory == null)
                return null;

            repoDestMonitor = factory.getDestinationMonitor();
            if (repoDestMonitor == null)
                repoDestMonitor = new RfcDestinationMonitor(factory);
        }
        return repoDestMonitor;
    }


    Context getCurrentContext() {
        return sessionManager.getRuntimeContext(scopeType);
    }


    // turbo repository: -1 = no entry, 1 = supported, 0 = not supported
    @Override
    byte hasEntryAndSupportsTurboRepository() {
        // Only the value 1 means supported; any other value that is present counts as not
        // supported.
        String isSupported = properties.getProperty("jco.destination.repository_roundtrip_optimization");
        if (isSupported == null)
            return -1;
        if (isSupported.equals("1"))
            return 1;
        return 0;
    }

    /**
     * Cached values are allowed for sticky destinations. Otherwise they are refused for types B
     * and b, and for types 3 and N that name a message server. Example: type A gives true, while a
     * non-sticky type B gives false.
     */
    @Override
    public boolean canUseCachedValues() {
        return isSticky || (type != 'B' && type != 'b' && ((type != '3' && type != 'N') || getMessageServerHost() == null));
    }

    /**
     * Looks up the connection that the current scope's Context holds for this destination ID.
     * Without one, a fixed default is returned.
     */
    @Override
    public String getConversationID() {
        Context ctx = getCurrentContext();
        if (ctx != null) {
            Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
            if (destEntry != null && (destEntry.conn != null))
                return destEntry.conn.getConversationID();
        }
        return "00000000";
    }

    @Override
    public String getInstanceNumber() {
        Context ctx = getCurrentContext();
        if (ctx != null) {
            Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
            if (destEntry != null && (destEntry.conn != null))
                return destEntry.conn.getInstanceNumber();
        }
        return "<unknown>";
    }

    @Override
    public String getPartnerHost() {
        Context ctx = getCurrentContext();
        if (ctx != null) {
            Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
            if (destEntry != null && (destEntry.conn != null))
                return destEntry.conn.getPartnerHost();
        }
        return "<unknown>";
    }

    @Override
    public InetAddress getPartnerInetAdress() {
        Context ctx = getCurrentContext();
        if (ctx != null) {
            Context.DestinationEntry destEntry = ctx.connToDest.get(getDestinationID());
            if (destEntry != null && (destEntry.conn != null))
                return destEntry.conn.getPartnerInetAdress();
        }
        return null;
    }

    @Override
    public TenantContext getTenantContext() {
        return context;
    }

    /**
     * The parent constructor hands this context to customized children.
     */
    SSLContext getSslContext() {
        return sslContext;
    }

    X509Certificate getClientCert() {
        return clientCert;
    }

}
