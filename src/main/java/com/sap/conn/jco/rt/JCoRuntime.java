/*
 * Holds the process-wide JCo configuration and the factory and lookup operations that the public
 * JCo API delegates to. At startup, readSystemProperties passes each known JVM system property
 * through setSystemProperty. That method validates and applies it via processInternalProperty or
 * processPublicProperty, then records it in the shared static Properties. Later changes arrive
 * through setPropertyValue, which uses only the public branch, so the internal keys can be set
 * only at startup. Applying a value mostly means pushing it into the RfcRuntime instance, Trace,
 * Middleware or the session timeout checker. The remaining methods create data containers,
 * metadata, units and templates, and route destination, repository and stateful-session calls to
 * the managers that the subclass supplies.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.driver.WebSocketHelper;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.GUID;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKey;

/**
 * The internal base class for the JCo runtime implementations
 */
public abstract class JCoRuntime extends JCoInterface
{
    /**
     * The JCo version string.
     */
    static final String VERSION = "3.1.9 (2024-03-19)";

    /**
     * Each key below that has a branch in processInternalProperty or processPublicProperty is
     * validated and applied there. A key without a branch, when passed to setPropertyValue, is
     * just stored in the shared properties.
     */
    static final String JCO_TRACE_LEVEL           = "jco.trace_level"; 
    static final String JCO_TRACE_PATH            = "jco.trace_path";
    static final String JCO_LIBRARY               = "jco.library";
    public static final String JCO_JARM 	      = "jco.jarm";
    public static final String JCO_JDSR		  = "jco.jdsr";
    private static final String JCO_JDSR_COMP_NAME   = "jco.jdsr.comp_name";
    static final String JCO_SESSION_TIMEOUT       = "jco.session_timeout";
    static final String JCO_SESSION_TIMEOUT_CHECK_INTERVAL = "jco.session_timeout.check_interval";
    static final String JCO_JDSR_PROVIDER         = "jco.jdsr_provider";
    private static final String JCO_IGNORE_JDSR_PROVIDER_ERROR = "jco.ignore_jdsr_error";
    static final String JCO_CPIC_MAX_CONV		  = "jco.cpic_maxconv";
    private static final String JCO_CPIC_KEEP_ALIVE_PERIOD	= "jco.cpic_keep_alive_period";
    private static final String JCO_CPIC_KEEP_ALIVE_TIMEOUT	= "jco.cpic_keep_alive_timeout";
    private static final String JCO_CPIC_PONG_TIMEOUT  = "jco.cpic_pong_timeout";
    
    /**
     * These two keys share one branch in processPublicProperty and getPropertyValue. There they
     * are told apart only by string length: 19 characters for the plain TTL key and 28 for the
     * negative one. The length test is enough because only these two keys can reach that branch.
     */
    static final String JCO_NI_DNS_NEGATIVE_CACHE_TTL = "jco.ni.dnscache.negative.ttl";
    static final String JCO_NI_DNS_CACHE_TTL = "jco.ni.dnscache.ttl";
    private static final String JCO_NI_SOCKET_BUFFER_SIZE = "jco.ni.socket_buffer_size";
    /**
     * Internal key: processInternalProperty applies it at startup, and setPropertyValue refuses it
     * because it is listed in internalPropertyKeys.
     */
    static final String JCO_NI_LOCAL_ADDRESS = "jco.ni.local_address";
    
    
    private static final String CPIC_TRACE                        = "cpic.trace";
    private static final String CPIC_TRACE_MAXFILESIZE            = "cpic.trace.maxfilesize";
    private static final String CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION = "cpic.trace.accept_remote_activation";
    
    private static final String JRFC_TRACE                        = "jrfc.trace";
    private static final String JRFC_TRACE_PATH                   = "jrfc.trace_path";
    private static final String JRFC_CLIENT_CONNECT_TIMEOUT       = "jrfc.client_connect_timeout";
    /**
     * Both of these keys are internal. They are parsed strictly as "0" or "1" and they set the
     * static flags returned by isNonAbapPartnerAllowed and isRemoteTraceConfigAllowed.
     */
    static final String JCO_ALLOW_NON_ABAP_PARTNER = "jco.allow_non_abap_partner";
    static final String JCO_ALLOW_REMOTE_TRACE_CONFIG = "jco.allow_remote_trace_config";

    private static final String JCO_DELTA_MANAGEMENT = "jco.delta_management";
    static final String JCO_PROGRAM_NAME = "jco.program_name";
    static final String JCO_TRACE_FORMAT = "jco.trace.format";

    static final String JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION = "jco.use_repository_roundtrip_optimization";
    private static final String JCO_LG_CHECK_INTERVAL = "jco.logon_group.check_interval";
        
    private static final String JCO_WS_PING_CHECK_INTERVAL = "jco.ws.ping_check_interval";
    static final String JCO_WS_PING_PERIOD = "jco.ws.ping_period";
    static final String JCO_WS_PONG_TIMEOUT = "jco.ws.pong_timeout";
    
    private static final String JRFC_LOGFILE_MAXSIZE = "jrfc.logfile.maxsize";
    private static final String JRFC_LOGFILE_MAXBACKUPS = "jrfc.logfile.maxbackups";
    
    /**
     * The lower bound for max file size times max backups, checked whenever both log file
     * properties are known and backups is not negative. The error text gives the unit as MB. For
     * example, size 8 with 2 backups gives 16, which is rejected, while 3 backups gives 24, which
     * is accepted.
     */
    private final static int JRFC_LOGFILES_MINTOTALSIZE = 20;

    /**
     * Built from the MONITOR_* and JCO_IGNORE_JDSR_ERROR bits as the JARM, JDSR, JDSR provider and
     * ignore-error properties change, and exposed through getInternalMode. Each bit is set or
     * cleared only when its property's stored value changes.
     */
    private int jcoMode = 0;  // bit map, see constants below

    // used for differentiation between jco & jrfc traces
    String tracingMethod = "jco";
    
    
    /**
     * Package-private, so only classes in this package can subclass the runtime.
     */
    JCoRuntime() {
    }

    // STATIC fields
    final static ThreadGroup jcoThreadGroup = new ThreadGroup("JCoThreads");

    /**
     * Captured lazily by getPreservedTimeZone from the JVM default on first call. It is never
     * reassigned afterwards, so later changes to the default zone do not affect it.
     */
    private static TimeZone preservedTimeZone;

    /**
     * Bit values for jcoMode. JARM is 1, JDSR is 2 and the JDSR provider is 4, so MONITOR_ON below
     * is 7 and tests whether any of the three is active.
     */
    final static int MONITOR_JARM          = 1;	// used for performance measuring
    final static int MONITOR_JDSR          = 2;	// used for performance measuring
    final static int MONITOR_JDSR_PROVIDER  = 4;	// used for performance measuring
    final static int MONITOR_ON            = MONITOR_JARM | MONITOR_JDSR | MONITOR_JDSR_PROVIDER;	// used for performance measuring
    /**
     * Kept apart from the monitoring bits (value 16), so MONITOR_ON does not include it.
     */
    final static int JCO_IGNORE_JDSR_ERROR     = 16;    // used to ignore JDSR provider errors
    
    /**
     * 86400 seconds. This is the upper bound for the CPIC keep-alive period and for both DNS cache
     * TTL properties.
     */
    static final int NI_MAX_EXPIRE_TIME = 60 * 60 * 24;  // 24h in seconds
    
    /**
     * These defaults serve twice: as the -D defaults in readSystemProperties, and as fallbacks
     * when one keep-alive branch reads a sibling property that is not stored yet.
     */
    private static final int DEFAULT_CPIC_KEEP_ALIVE_PERIOD = 5 * 60;
    private static final int DEFAULT_CPIC_KEEP_ALIVE_TIMEOUT = 100;
    private static final int DEFAULT_CPIC_PONG_TIMEOUT = 60;

	
	/**
	 * The platform line separator, so on many systems it is a single LF rather than CR LF. Used
	 * when setRuntimeTrace builds multi-line messages.
	 */
	public static final String CRLF = System.getProperty("line.separator");
	
	/**
	 * Zero-length arrays have no elements that could change, so a single instance of each can be
	 * shared by all callers instead of allocating new empty arrays.
	 */
	public static final char[]   EMPTY_CHAR_ARRAY   = new char[0];
	public static final byte[]   EMPTY_BYTE_ARRAY   = new byte[0];
	public static final int[]    EMPTY_INT_ARRAY    = new int[0];
	public static final Object[] EMPTY_OBJ_ARRAY    = new Object[0];
	public static final String[] EMPTY_STR_ARRAY    = new String[0];
	public static final Serializable[] EMPTY_SER_ARRAY = new Serializable[0];
	public static final String EMPTY_STRING         = "";
	
	
	/**
	 * Encoded zero values for the two big-endian decimal float widths: 8 bytes for the 16-digit
	 * form and 16 bytes for the 34-digit form, built once during class initialisation.
	 */
	public static final byte[] DECF16_ZERO          = createZeroDecFloat(DecFloatType.DECFLOAT16_BE);
	public static final byte[] DECF34_ZERO          = createZeroDecFloat(DecFloatType.DECFLOAT34_BE);
	
	// property keys which cannot be changed via setPropertyValue
    static final HashSet<String> internalPropertyKeys;
    static {
	    // setPropertyValue checks this set after processPublicProperty has declined a key, and
	    // ignores such a key with a warning. The two ".system" keys get a "reserved" message, and
	    // the other four get a message pointing to the -D startup option.
	    internalPropertyKeys = new HashSet<String>();
	    internalPropertyKeys.add("jco.trace_level.system");
	    internalPropertyKeys.add("jco.trace_path.system");
	    internalPropertyKeys.add(JCO_ALLOW_NON_ABAP_PARTNER);
	    internalPropertyKeys.add(JCO_ALLOW_REMOTE_TRACE_CONFIG);
	    internalPropertyKeys.add(JCO_PROGRAM_NAME);
	    internalPropertyKeys.add(JCO_NI_LOCAL_ADDRESS);
    }

    /**
     * The single process-wide property store. setSystemProperty and setPropertyValue write it only
     * after a value has been accepted, so the processing branches read the previous or sibling
     * values from it, not the value being set.
     */
    final static Properties properties = new Properties();
    
    /**
     * Starts as false and is changed only by processInternalProperty, which means only by a
     * jco.allow_non_abap_partner system property at startup.
     */
    private static boolean isNonAbapPartnerAllowed = false;  // default value
    public static boolean isNonAbapPartnerAllowed() { return isNonAbapPartnerAllowed; }

    /**
     * The field starts as true, but readSystemProperties passes "0" as the default for its key.
     * After startup it is therefore false unless the JVM was started with the property set to 1.
     */
    private static boolean isRemoteTraceConfigAllowed = true;  // default value
    public static boolean isRemoteTraceConfigAllowed() { return isRemoteTraceConfigAllowed; }

    /**
     * When set, the critical traces in readSystemProperties and setSystemProperty are suppressed,
     * so an earlier library load error stays the first reported problem.
     */
    static boolean nativeLibraryLoadFailure = false;
    static String nativeLibraryPath;
    static String nativeLibraryVersionInfo;

    /**
     * -1 means no CPIC trace has been started yet. Any value up to 0 makes the cpic.trace branch
     * open a new trace file, while a positive value only changes the level of the trace already
     * running.
     */
    private int cpicTraceLevel = -1;
    /**
     * Used by beginSequence, endSequence and isStateful, and read by no other shown code. It is
     * null until a subclass assigns it, so those calls must not come earlier. tenantManager plays
     * the same role for the destination and repository lookups at the end of the class.
     */
    AbstractSessionManager sessionManager = null;
    TenantContextManager tenantManager = null;
    protected final Object contextMutex = new Object();

    protected abstract void initialize();

    
    protected abstract DefaultDestinationManager getDestinationManager();
    
    abstract AbstractSessionManager getSessionManager();

    

    /**
     * Returns the JCo version - the exact format depends on the JCo layer implementation.
     */
    @Override
    public String getVersion() {
		// The version request is traced at level 4 before the constant is returned.
		// getRuntimeVersion below returns the same value without tracing.
		if (Trace.isOn(4, true))
			Trace.fireTrace(4, "[JCoAPI] JCo version is " + VERSION);
		return VERSION;
    }
    
    public static String getRuntimeVersion() {
    	return VERSION;
    }

    /**
     * The order of the calls matters. The trace path is processed before the trace level, because
     * the level branch reads the already stored path. The pong and keep-alive timeouts come before
     * the keep-alive period, which reads both of them. A RuntimeException escaping any single call
     * aborts the remaining ones, but it is only traced, never rethrown.
     */
    protected void readSystemProperties() {
        // Reads relevant system properties (if given) and sets the corresponding 
        // default of the respective JCo property
        try {
            // With a null default nothing happens unless the JVM property exists. Here the path is
            // stored first (the level is still unset), so the following trace level call can pick
            // it up from properties.
            setSystemProperty(JCO_TRACE_PATH,                      null);
            setSystemProperty(JCO_TRACE_LEVEL, 					   null);
            // Defaulting to "0" means remote trace configuration is turned off after startup
            // unless -Djco.allow_remote_trace_config=1 is given.
            setSystemProperty(JCO_ALLOW_REMOTE_TRACE_CONFIG,       "0");
            setSystemProperty(JCO_JARM, 						   "0");
            setSystemProperty(JCO_JDSR, 						   "0");
            setSystemProperty(JCO_JDSR_PROVIDER,				   "0");
            setSystemProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR,	   "1");
            setSystemProperty(JRFC_TRACE_PATH,                     null);
            // This value goes to the CPIC runtime through setCpicTraceFileSize. Values below 1 are
            // rejected by processPublicProperty.
            setSystemProperty(CPIC_TRACE_MAXFILESIZE,              "1024"); 
            setSystemProperty(CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION, null); 
            setSystemProperty(CPIC_TRACE,                          null); 
            setSystemProperty(JRFC_TRACE,                          null);
            // Size 8 is processed while no backups value is stored yet, so the size branch skips
            // the total-size check. Backups -1 then skips it as well, because the check requires a
            // non-negative backup count.
            setSystemProperty(JRFC_LOGFILE_MAXSIZE,                String.valueOf(8));
            setSystemProperty(JRFC_LOGFILE_MAXBACKUPS,             String.valueOf(-1));
            setSystemProperty(JRFC_CLIENT_CONNECT_TIMEOUT,         "60");
            // While these two are processed, the keep-alive period is not yet stored, so their
            // branches skip setupRegKeepAlive. The period entry below makes the one call, using
            // all three values.
            setSystemProperty(JCO_CPIC_PONG_TIMEOUT,         Integer.toString(DEFAULT_CPIC_PONG_TIMEOUT)); 
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT,   Integer.toString(DEFAULT_CPIC_KEEP_ALIVE_TIMEOUT)); 
            setSystemProperty(JCO_CPIC_KEEP_ALIVE_PERIOD,    Integer.toString(DEFAULT_CPIC_KEEP_ALIVE_PERIOD)); 
            // No default: the session timeout checker is configured only if these JVM properties
            // are explicitly set.
            setSystemProperty(JCO_SESSION_TIMEOUT,            null); 
            setSystemProperty(JCO_SESSION_TIMEOUT_CHECK_INTERVAL, null);

            setSystemProperty(JCO_DELTA_MANAGEMENT,           "1"); 
            setSystemProperty(JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION,	"1"); 
            
            // Passed to the NI layer as the socket buffer size. Only positive values pass
            // processPublicProperty.
            setSystemProperty(JCO_NI_SOCKET_BUFFER_SIZE,     "32768");
            
            // The ping period is processed before the pong timeout is stored, so its branch uses
            // the fallback pong timeout of 60 for the comparison. The pong timeout entry then
            // re-applies both values with the stored period of 300.
            setSystemProperty(JCO_WS_PING_CHECK_INTERVAL, "90");
            setSystemProperty(JCO_WS_PING_PERIOD,        Integer.toString(300));
            setSystemProperty(JCO_WS_PONG_TIMEOUT,       Integer.toString(60));
        }
        catch (RuntimeException exc) {
            // Be tolerant in case of an error
            if (!nativeLibraryLoadFailure)      // no toplevel error message if library load failed earlier
                Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties:", exc);
        }
    }


    /**
     * Reads one JVM system property, falling back to defValue, and hands a non-null value first to
     * the internal and then to the public processor. Any Throwable, including a validation error,
     * is caught and traced here, so a bad -D value never stops startup. Such a value is also not
     * stored, because the store step comes after processing.
     */
    void setSystemProperty(String jcoKey, String defValue)
    {
        String jcoValue = null;
    
        try {
            jcoValue = System.getProperty(jcoKey, defValue);
            if (jcoValue != null) {
                if (!processInternalProperty(jcoKey, jcoValue)) {
                    if (!processPublicProperty(jcoKey, jcoValue)) {
                        // Unknown keys are reported, but the value is still stored below.
                        Trace.fireTraceCritical("[JCoAPI] Encountered unknown system property: " + jcoKey + "=" + jcoValue);
                    }
                }
            	                
                // trace level/path are stored by setRuntimeTrace,
                // so they are not stored as ordinary properties here
                if (!JCO_TRACE_LEVEL.equals(jcoKey) && !JCO_TRACE_PATH.equals(jcoKey)) {
                    // Storing happens after processing, so a branch that compares with the old
                    // value (JARM, JDSR, provider, ignore error) sees the default "0" on first
                    // startup and treats a "1" as a change.
                    properties.setProperty(jcoKey, jcoValue);
                }
            }
        }
        catch (Throwable exc) {
            if (!nativeLibraryLoadFailure) {    // no toplevel error message if library load failed earlier
                // When tracing is off, level 1 is switched on with path "." so that the following
                // critical message is actually written somewhere.
                if (!Trace.isOn(1, true))
                    setRuntimeTrace(1, ".");  // activate trace so that the error gets written
                Trace.fireTraceCritical("[JCoAPI] Exception while setting system property to JCo property: " + jcoKey + "=" + jcoValue, exc);
            }
        }
    }

    /**
     * processInternalProperty is used in setSystemProperty 
     * to process the 'internal' JCo properties.
     */
    boolean processInternalProperty(String jcoKey, String jcoValue)
    {
        // Returns true when the key is one of the four internal keys and the value has been
        // applied, and false for any other key. An invalid value throws JCoRuntimeException: code
        // 131 for illegal arguments and 108 for unexpected internal errors.
        boolean isInternalProperty = true;
        
        if (JCO_ALLOW_NON_ABAP_PARTNER.equals(jcoKey)) {
            int allow = 0;
            try {
                // A non-numeric value becomes code 131. Any other exception becomes code 108 with
                // the cause attached.
                allow = Integer.parseInt(jcoValue);
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_ALLOW_NON_ABAP_PARTNER + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL",
                                    "Value " + jcoValue + " for property " + JCO_ALLOW_NON_ABAP_PARTNER + 
                                    " caused " + ex.getMessage(), ex);
            }
            
            // Parsing alone would accept any integer, so values such as 2 or -1 are rejected here.
            // Only 0 and 1 map to the boolean flag.
            if (allow != 0 && allow != 1) {
                // only the value "0" or "1" is allowed for the property jco.allow_non_abap_partner
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Allowed values for property " + JCO_ALLOW_NON_ABAP_PARTNER + 
                                    " are only \"0\" and \"1\"");
            }
            
            isNonAbapPartnerAllowed = (allow == 1);
        }
        else if (JCO_ALLOW_REMOTE_TRACE_CONFIG.equals(jcoKey)) {
            int allow = 0;
            try {
                allow = Integer.parseInt(jcoValue);
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_ALLOW_REMOTE_TRACE_CONFIG + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL",
                                    "Value " + jcoValue + " for property " + JCO_ALLOW_REMOTE_TRACE_CONFIG + 
                                    " caused " + ex.getMessage(), ex);
            }
            
            if (allow != 0 && allow != 1) {
                // only the value "0" or "1" is allowed for the property jco.allow_remote_trace_config
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Allowed values for property " + JCO_ALLOW_REMOTE_TRACE_CONFIG + 
                                    " are only \"0\" and \"1\"");
            }
            
            isRemoteTraceConfigAllowed = (allow == 1);
        }
        else if (JCO_PROGRAM_NAME.equals(jcoKey)) {
            // The program name must be a non-empty string. It is passed unchanged to AbSysInfo.
            if (jcoValue == null || jcoValue.length() == 0) {
                // a null-value or an empty string is not allowed for the property jco.program_name
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value for property " + JCO_PROGRAM_NAME + " is null or an empty string");
            }

			AbSysInfo.setProgramName(jcoValue);
        }
        else if (JCO_NI_LOCAL_ADDRESS.equals(jcoKey)) {
            // An empty value is accepted silently and changes nothing. A non-empty one is handed
            // to the CPIC layer, where a non-zero return code counts as failure.
            if (jcoValue != null && jcoValue.length() > 0) { 
                try { 
                    int rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setCpicLocalAddress(jcoValue);
                    if (rc != 0)  {
                        throw new JCoRuntimeException(108,
                                 "JCO_ERROR_INTERNAL", 
                                 "Value \"" + jcoValue + "\" for property " + JCO_NI_LOCAL_ADDRESS + " caused an internal CPIC error (rc=" + rc + ')');
                    }
                }
                catch (JCoRuntimeException jre) {
                    // Rethrown as is, so the specific rc message above is not wrapped again by the
                    // generic Exception handler below. The same pattern recurs in the branches of
                    // processPublicProperty.
                    throw jre;
                }
                catch (Exception ex) {
                    throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL", 
                                    "Value \"" + jcoValue + "\" for property " + JCO_NI_LOCAL_ADDRESS + 
                                    " caused " + ex.getMessage(), ex);
                }
            }
        }
        else {
            // Not an internal key: the caller goes on to try processPublicProperty.
            isInternalProperty = false;
        }
        
        return isInternalProperty;
        
    }


    /**
     * processPublicProperty is used in setSystemProperty and setPropertyValue 
     * to process the publicly available JCo properties.
     */
    boolean processPublicProperty(String jcoKey, String jcoValue)
    {
    	// Validates a public property value and pushes it to the layer that uses it. Returns false
    	// only for unknown keys. Invalid values throw JCoRuntimeException, mostly code 131, with
    	// 108 for internal errors and 136 for the CPIC state conflict. The method does not store
    	// the value itself: setSystemProperty and setPropertyValue do that after it returns true.
    	// Several branches read sibling properties from the store to validate or complete the
    	// setting.
    	boolean isPropertyDefined = true;

    	if (JCO_TRACE_LEVEL.equals(jcoKey)) {
    		// set trace level (trace path is already initialized)
    		try {
    			// setRuntimeTrace stores the level and path itself. Any failure, including a
    			// non-numeric level, is reported as "not an integer".
    			setRuntimeTrace(Integer.parseInt(jcoValue), properties.getProperty(JCO_TRACE_PATH));
    		}
    		catch (Exception exc) {
    			throw new JCoRuntimeException(131,
    					"JCO_ERROR_ILLEGAL_ARGUMENT", 
    					"Value " + jcoValue + " for property " + JCO_TRACE_LEVEL + " is not an integer", exc);
    		}
    	}
    	else if (JCO_TRACE_PATH.equals(jcoKey)) {
    		try {
    			// When a level is already stored, the path is applied through setRuntimeTrace.
    			// Otherwise only the stored path changes: a system trace path always wins, a
    			// non-null value is stored, and null removes the entry.
    			String traceLevel = properties.getProperty(JCO_TRACE_LEVEL);
    			if (traceLevel != null) {
    				setRuntimeTrace(Integer.parseInt(traceLevel), jcoValue);
    			}
    			else if (Trace.systemTracePath != null) {
    				// trace level is null - the system path is immutable
    				properties.setProperty(JCO_TRACE_PATH, Trace.systemTracePath);
    			}
    			else if (jcoValue != null) {
    				// trace level is null and no system trace path is set
    				properties.setProperty(JCO_TRACE_PATH, jcoValue);
    			}
    			else {
    				// trace level is null and new value is null
    				properties.remove(JCO_TRACE_PATH);
    			}
    		}
    		catch (Exception exc) {
    			throw new JCoRuntimeException(131,
    					"JCO_ERROR_ILLEGAL_ARGUMENT", 
    					"Value \"" + jcoValue + "\" for property " + JCO_TRACE_PATH + " is not a valid path", exc);
    		}
    	}
    	else if (JCO_JARM.equals(jcoKey)) {
    		// Only the exact strings "0" and "1" are accepted, with no trimming or "true" or
    		// "yes".
    		if (!"0".equals(jcoValue) && !"1".equals(jcoValue)) {
    			throw new JCoRuntimeException(131,
                        "JCO_ERROR_ILLEGAL_ARGUMENT",
                        "Allowed values for property " + JCO_JARM +
                        " are only \"0\" and \"1\"");
    		}
    		
    		// JCoARM is only activated resp. deactivated if the value changes
    		String oldValue = properties.getProperty(JCO_JARM, "0");
    		// Acting only on a change keeps repeated "1" settings from re-initialising Jarm. The
    		// middleware monitoring flag is set to the new value of whichever monitoring property
    		// changed last.
    		if (!oldValue.equals(jcoValue)) {
				Jarm.setState(jcoValue);
				// set monitoring of the middleware to 0 or 1
				setMiddlewarePropertyValue("jco.middleware.monitoring", jcoValue);
				
    			if ("0".equals(jcoValue)) {
    				// Clearing the bit with a mask leaves the JDSR, provider and ignore-error bits
    				// as they are.
    				jcoMode &= ~MONITOR_JARM;  // clear JARM bit
    			}
    			else {
    				jcoMode |= MONITOR_JARM;    // set JARM bit
    			}
    		}
        }
        else if (JCO_JDSR.equals(jcoKey)) {
        	if (!"0".equals(jcoValue) && !"1".equals(jcoValue)) {
    			throw new JCoRuntimeException(131,
                        "JCO_ERROR_ILLEGAL_ARGUMENT",
                        "Allowed values for property " + JCO_JDSR + 
                        " are only \"0\" and \"1\"");
    		}
    		
            // JCoDSR is only activated resp. deactivated if the value changes
            String oldValue = properties.getProperty(JCO_JDSR, "0");
            if (!oldValue.equals(jcoValue)) {
                // Same change-only pattern as JARM, toggling Dsr and the MONITOR_JDSR bit (value
                // 2).
                Dsr.setState(jcoValue);
                // set monitoring of the middleware to 0 or 1
                setMiddlewarePropertyValue("jco.middleware.monitoring", jcoValue);
                
                if ("0".equals(jcoValue)) {
                    jcoMode &= ~MONITOR_JDSR;  // clear DSR bit
                }
                else {
                    jcoMode |= MONITOR_JDSR;    // set DSR bit
                }
            }
        }
        else if (JCO_JDSR_COMP_NAME.equals(jcoKey)) {
        		// Passed straight to Dsr without validation.
        		Dsr.setDsrComponentName(jcoValue);
        }
        else if (JCO_JDSR_PROVIDER.equals(jcoKey)) {
        	// Null or "0" clears the provider bit only if the stored value was "1", and "1" sets
        	// it only if the stored value was "0". Any other string is accepted without any effect
        	// here, and is then stored by the caller.
        	if (jcoValue == null || jcoValue.equals("0")) {
                if (properties.getProperty(JCO_JDSR_PROVIDER,"0").equals("1")) {
                	jcoMode &= ~MONITOR_JDSR_PROVIDER; // clear DSR provider bit
    				// set monitoring of the middleware to 0 
    				setMiddlewarePropertyValue("jco.middleware.monitoring","0");
                }
    		}
        	else if(jcoValue.equals("1")) {
                String oldValue = properties.getProperty(JCO_JDSR_PROVIDER,"0");
                if (oldValue.equals("0")) {
                	jcoMode |= MONITOR_JDSR_PROVIDER;    // set JDSR provider bit
        		    // set monitoring of the middleware to 1
					setMiddlewarePropertyValue("jco.middleware.monitoring", "1");    				
                }
        	}
        }
        else if (JCO_IGNORE_JDSR_PROVIDER_ERROR.equals(jcoKey)) {
        	// Same transition logic as the provider key, applied to the ignore-error bit (value
        	// 16). This bit does not touch the middleware monitoring flag.
        	if (jcoValue == null || jcoValue.equals("0")) {
                if (properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR,"0").equals("1")) {
                	jcoMode &= ~JCO_IGNORE_JDSR_ERROR;  // clear JCO_IGNORE_JDSR_ERROR
                }
    		}
        	else if(jcoValue.equals("1")) {
                // The old value is taken from the ignore key, so the ignore bit is set only on a
                // transition from "0" or unset.
                String oldValue = properties.getProperty(JCO_IGNORE_JDSR_PROVIDER_ERROR,"0");
                if (oldValue.equals("0")) {
                	jcoMode |= JCO_IGNORE_JDSR_ERROR;    // set JCO_IGNORE_JDSR_ERROR		
                }
        	}
        }
        else if (JCO_SESSION_TIMEOUT.equals(jcoKey)) {
    		try {
    			// The default factor of 60000 makes a bare number mean minutes. For example, "30"
    			// gives 1800000 ms and "45s" gives 45000 ms. Zero is allowed here, whereas the
    			// check interval below must be positive.
    			long timeout = parseTimeValue(jcoValue, 60 * 1000);
    			if (timeout < 0L) {
    				throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT",
                                    "A value less than 0 for property " + JCO_SESSION_TIMEOUT + " is not allowed"
                            );
    			}
    			// A value that parseTimeValue cannot parse, such as "5x", surfaces as the generic
    			// Exception below and becomes code 131.
    			SessionTimeoutChecker.setTimeout(timeout);
    		} 
    		catch (JCoRuntimeException jre) {
    			throw jre;
    		}
    		catch (Exception ex) {
    			throw new JCoRuntimeException(131,
                               "JCO_ERROR_ILLEGAL_ARGUMENT",
                               "Value " + jcoValue + " for property " + JCO_SESSION_TIMEOUT +
                               " is not a valid value", ex);
    		}
    	}
        else if (JCO_SESSION_TIMEOUT_CHECK_INTERVAL.equals(jcoKey)) {
            try {
                // Uses the same unit rules as the session timeout. "2min" gives 120000 ms, while
                // "0" or a negative value is rejected.
                long interval = parseTimeValue(jcoValue, 60 * 1000);
                
                if (interval <= 0L) {
                    throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT",
                                    "A value less than or equal to zero for property " + JCO_SESSION_TIMEOUT_CHECK_INTERVAL + " is not allowed"
                            );
                }

                SessionTimeoutChecker.setTimeoutCheckInterval(interval);
            } 
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(131,
                               "JCO_ERROR_ILLEGAL_ARGUMENT",
                               "Value " + jcoValue + " for property " + JCO_SESSION_TIMEOUT_CHECK_INTERVAL +
                               " is not a valid value", ex);
            }
        }
        else if (CPIC_TRACE.equals(jcoKey)) {
            try {
                int traceLevel = Integer.parseInt(jcoValue);
                if (traceLevel < 0) {
                    throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT",
                                    "A value less than 0 for property " + CPIC_TRACE + " is not allowed"
                            );
                }

                int rc = 0;

                RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
                // No CPIC trace has been started yet (-1) or the last level was 0, so a new trace
                // file is opened. Otherwise only the level of the running trace is changed.
                if (cpicTraceLevel <= 0) {
                    String path = properties.getProperty(JRFC_TRACE_PATH);
                    if (path == null)
                        path = properties.getProperty(JCO_TRACE_PATH);  // fall back to the JCo trace path
                    StringBuilder filename;
                    // The jrfc trace path is preferred over the JCo trace path. The directory is
                    // used only if it exists. Otherwise the file name stays relative, which places
                    // it in the process working directory.
                    if (path != null && path.length() > 0 && (new File(path)).isDirectory()) {
                        filename = new StringBuilder(path.length() + 27);
                        filename.append(path);
                        char last = path.charAt(path.length() - 1);
                        // A separator is added only if the path does not already end in one. For
                        // example, "/var/log" becomes "/var/log/CPIC<timestamp>.trc".
                        if (last != '\\' && last != '/')
                            filename.append(System.getProperty("file.separator"));
                    }
                    else {
                        filename = new StringBuilder(26);
                    }

                    filename.append("CPIC");
                    // Millisecond timestamp, so each new trace start normally gets a distinct file
                    // such as CPIC20240101_120000123.trc.
                    filename.append(new SimpleDateFormat("yyyyMMdd'_'HHmmssSSS").format(new Date()));
                    filename.append(".trc");
                    rc = rfcRuntime.setCpicTrace(traceLevel, filename.toString());
                }
                else {
                    rc = rfcRuntime.changeCpicTraceLevel(traceLevel);
                }

                if (rc != 0) {
                    throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL",
                                    "Value " + traceLevel + " for property " + CPIC_TRACE +
                                    " caused an internal CPIC error (rc=" + rc + ')');
                }
                
                // Recorded only after the CPIC layer returned 0, so a failed start leaves the old
                // level, and the next attempt again opens a new file.
                cpicTraceLevel = traceLevel;
            } 
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + CPIC_TRACE + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                "JCO_ERROR_INTERNAL",
                                "Value " + jcoValue + " for property " + CPIC_TRACE + 
                                " caused " + ex.getMessage(), ex);
            }
        }
        else if (CPIC_TRACE_MAXFILESIZE.equals(jcoKey)) {
            try {
                int fileSize = Integer.parseInt(jcoValue);
                // The size must be at least 1. Its unit is not fixed by this code: it is forwarded
                // as is.
                if (fileSize < 1) {
                    throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT",
                                    "A value less than 1 for property " + CPIC_TRACE_MAXFILESIZE + " is not allowed"
                            );
                }

                RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
                int rc = rfcRuntime.setCpicTraceFileSize(fileSize);
                if (rc != 0) {
                    throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL",
                                    "Value " + fileSize + " for property " + CPIC_TRACE_MAXFILESIZE +
                                    " caused an internal CPIC error (rc=" + rc + ')');
                }
            } 
            catch (JCoRuntimeException jre) {
                throw jre;
            } 
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + CPIC_TRACE_MAXFILESIZE + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                "JCO_ERROR_INTERNAL",
                                "Value " + jcoValue + " for property " + CPIC_TRACE_MAXFILESIZE + 
                                " caused " + ex.getMessage(), ex);
            }
        }
        else if (CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION.equals(jcoKey)) {
            try {
                int allow = Integer.parseInt(jcoValue);
                // Only 0 and 1 are accepted, passed as an int to the CPIC layer.
                if (allow != 0 && allow != 1) {
                    // only the value "0" or "1" is allowed for the property cpic.trace.accept_remote_activation
                    throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Allowed values for property " + CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION + 
                                    " are only \"0\" and \"1\"");
                }

                RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
                int rc = rfcRuntime.setCpicAcceptRemoteTrace(allow);
                if (rc != 0) {
                    throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL",
                                    "Value " + allow + " for property " + CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION + 
                                    " caused an internal CPIC error (rc=" + rc + ')');
                }
            } 
            catch (JCoRuntimeException jre) {
                throw jre;
            } 
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                "JCO_ERROR_INTERNAL",
                                "Value " + jcoValue + " for property " + CPIC_TRACE_ACCEPT_REMOTE_ACTIVATION + 
                                " caused " + ex.getMessage(), ex);
            }
        }
		else if (JCO_CPIC_MAX_CONV.equals(jcoKey)) {
			try {
				int maxConv = Integer.parseInt(jcoValue);
				// The CPIC layer refuses this change while connections exist. Return code 25 is
				// reported as JCO_ERROR_ILLEGAL_STATE (136), and any other non-zero code as an
				// internal error.
				if (maxConv <= 0) {
					throw new JCoRuntimeException(131,
							"JCO_ERROR_ILLEGAL_ARGUMENT", 
							"A value less than or equal to zero for property " + JCO_CPIC_MAX_CONV + " is not allowed"
							);
				}

				RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
				int rc = rfcRuntime.setCpicMaxConv(maxConv);
				if (rc != 0) {
					if (rc == 25) {
						throw new JCoRuntimeException(136,
								"JCO_ERROR_ILLEGAL_STATE",
								"Value " + maxConv + " for property " + JCO_CPIC_MAX_CONV 
								+ " can only be set if no CPIC connection is currently open or in use");
					}
					else {
						throw new JCoRuntimeException(108,
								"JCO_ERROR_INTERNAL",
								"Value " + maxConv + " for property " + JCO_CPIC_MAX_CONV + 
								" caused an internal CPIC error (rc=" + rc + ')');
					}
				}
			} 
			catch (JCoRuntimeException jre) {
				throw jre;
			} 
			catch (NumberFormatException nfe) {
				throw new JCoRuntimeException(131,
						"JCO_ERROR_ILLEGAL_ARGUMENT", 
						"Value " + jcoValue + " for property " + JCO_CPIC_MAX_CONV + 
						" is not an integer", nfe);
			}
			catch (Exception ex) {
				throw new JCoRuntimeException(108, 
                                "JCO_ERROR_INTERNAL",
                                "Value " + jcoValue + " for property " + JCO_CPIC_MAX_CONV + 
                                " caused " + ex.getMessage(), ex);
			}
    	}
    	else if (JCO_CPIC_KEEP_ALIVE_PERIOD.equals(jcoKey)) {
    		try {
				int period = Integer.parseInt(jcoValue);
				// The allowed values are 0, which turns keep-alive off, or 10 to 86400 seconds.
				// For example, 5 and 90000 are both rejected.
				if ((period<10 && period!=0) || period>NI_MAX_EXPIRE_TIME) {
					throw new JCoRuntimeException(131,
							 "JCO_ERROR_ILLEGAL_ARGUMENT",
							 "Value " + period + " for property " + JCO_CPIC_KEEP_ALIVE_PERIOD +
							 " is neither 0 nor in the allowed range of [10..86400]"
							);
				}

				int timeout = 0; 
				try { 
				  // The sibling keep-alive and pong timeouts come from the store, with the class
				  // defaults used when they are unset. A stored value that is not numeric is
				  // reported against its own key.
				  String strTmp = properties.getProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT);	
				  if (strTmp != null) timeout = Integer.parseInt(strTmp);  
				  else timeout = DEFAULT_CPIC_KEEP_ALIVE_TIMEOUT;
				} 
				catch (Exception ex) {
					throw new JCoRuntimeException(131,
							 "JCO_ERROR_ILLEGAL_ARGUMENT",
							 "Value for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " caused " + ex.getMessage(), ex);
				}

				int pongTimeout = 0;
				try { 
				  String strTmp = properties.getProperty(JCO_CPIC_PONG_TIMEOUT);	
				  if (strTmp != null) pongTimeout = Integer.parseInt(strTmp);  
				  else pongTimeout = DEFAULT_CPIC_PONG_TIMEOUT;
				} 
				catch (Exception ex) {
					throw new JCoRuntimeException(131,
							 "JCO_ERROR_ILLEGAL_ARGUMENT",
							 "Value for property " + JCO_CPIC_PONG_TIMEOUT + " caused " + ex.getMessage(), ex);
				}
					
				// The three values are folded into the keep-alive flags. With period 300 and pong
				// 60, keep-alive is on, pong is on and the pong value is 60. With period 0, both
				// flags are off and a pong of 0 is passed, whatever the stored timeouts are.
				JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(
						(period>0),
						((period>0) && (pongTimeout>0)),
						((period>0) ? pongTimeout : 0),
						period,
						timeout);        
            }
            catch (JCoRuntimeException jre) {
    			throw jre;
    		}
    		catch (NumberFormatException nfe) {
    			throw new JCoRuntimeException(131,
    							"JCO_ERROR_ILLEGAL_ARGUMENT", 
    							"Value " + jcoValue + " for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + 
    							" is not an integer", nfe);
    		}
            catch (Exception ex) {
    			throw new JCoRuntimeException(108, 
                            "JCO_ERROR_INTERNAL",
                            "Value " + jcoValue + " for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + 
                            " caused " + ex.getMessage(), ex);
    		}
        }
    	else if (JCO_CPIC_KEEP_ALIVE_TIMEOUT.equals(jcoKey)) {
    		try {
				int timeout = Integer.parseInt(jcoValue);
				// Only negative values are rejected. The timeout has no upper bound, unlike the
				// period and the pong timeout.
				if (timeout < 0) {
					throw new JCoRuntimeException(131,
							"JCO_ERROR_ILLEGAL_ARGUMENT", 
							"A value less than 0 for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " is not allowed"
							);
				}

				int period = 0; 
				String strTmp = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);	
				// While no period is stored, such as during startup before the period entry is
				// read, the timeout is only validated. The caller then stores it for the later
				// period call to use.
				if (strTmp != null) {
					try { 
					  period = Integer.parseInt(strTmp);  
					} 
					catch (Exception ex) {
						throw new JCoRuntimeException(131,
								 "JCO_ERROR_ILLEGAL_ARGUMENT",
								 "Value for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " caused " + ex.getMessage(), ex);
					}

					int pongTimeout = 0;
					try { 
					  strTmp = properties.getProperty(JCO_CPIC_PONG_TIMEOUT);	
					  if (strTmp != null) pongTimeout = Integer.parseInt(strTmp);  
					  else pongTimeout = DEFAULT_CPIC_PONG_TIMEOUT;
					} 
					catch (Exception ex) {
						throw new JCoRuntimeException(131,
								 "JCO_ERROR_ILLEGAL_ARGUMENT",
								 "Value for property " + JCO_CPIC_PONG_TIMEOUT + " caused " + ex.getMessage(), ex);
					}

					JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(
							(period>0),
							((period>0) && (pongTimeout>0)),
							((period>0) ? pongTimeout : 0),
							period,
							timeout);        

				}
            }
            catch (JCoRuntimeException jre) {
    			throw jre;
    		}
    		catch (NumberFormatException nfe) {
    			throw new JCoRuntimeException(131,
    							"JCO_ERROR_ILLEGAL_ARGUMENT", 
    							"Value " + jcoValue + " for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + 
    							" is not an integer", nfe);
    		}
            catch (Exception ex) {
    			throw new JCoRuntimeException(108, 
                            "JCO_ERROR_INTERNAL",
                            "Value " + jcoValue + " for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + 
                            " caused " + ex.getMessage(), ex);
    		}
        }
    	else if (JCO_CPIC_PONG_TIMEOUT.equals(jcoKey)) {
    		try {
				int timeout = Integer.parseInt(jcoValue);
				// 0 turns pong checking off. Otherwise 10 to 3600 seconds are allowed.
				if ((timeout<10 && timeout!=0) || timeout>3600) {
					throw new JCoRuntimeException(131,
							 "JCO_ERROR_ILLEGAL_ARGUMENT",
							 "Value " + timeout + " for property " + JCO_CPIC_PONG_TIMEOUT +
							 " is neither 0 nor in the allowed range of [10..3600]"
							);
				}

				// As in the keep-alive timeout branch, setupRegKeepAlive is called only once a
				// period is stored. Here the new pong value decides the pong flags.
				int period = 0; 
				String strTmp = properties.getProperty(JCO_CPIC_KEEP_ALIVE_PERIOD);	
				if (strTmp != null) {
					try { 
					  if (strTmp != null) period = Integer.parseInt(strTmp);  
					  else period = DEFAULT_CPIC_KEEP_ALIVE_PERIOD;
					} 
					catch (Exception ex) {
						throw new JCoRuntimeException(131,
								 "JCO_ERROR_ILLEGAL_ARGUMENT",
								 "Value for property " + JCO_CPIC_KEEP_ALIVE_PERIOD + " caused " + ex.getMessage(), ex);
					}

					int keepAliveTimeout = 0;
					try { 
					  strTmp = properties.getProperty(JCO_CPIC_KEEP_ALIVE_TIMEOUT);	
					  if (strTmp != null) keepAliveTimeout = Integer.parseInt(strTmp);  
					  else keepAliveTimeout = DEFAULT_CPIC_KEEP_ALIVE_TIMEOUT;
					} 
					catch (Exception ex) {
						throw new JCoRuntimeException(131,
								 "JCO_ERROR_ILLEGAL_ARGUMENT",
								 "Value for property " + JCO_CPIC_KEEP_ALIVE_TIMEOUT + " caused " + ex.getMessage(), ex);
					}

					// Same flag rules as the period branch, but with this branch's new timeout as
					// the pong value and the stored keep-alive timeout as the last argument.
					JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setupRegKeepAlive(
							(period>0),
							((period>0) && (timeout>0)),
							((period>0) ? timeout : 0),
							period,
							keepAliveTimeout);        
				}
            }
            catch (JCoRuntimeException jre) {
    			throw jre;
    		}
    		catch (NumberFormatException nfe) {
    			throw new JCoRuntimeException(131,
    							"JCO_ERROR_ILLEGAL_ARGUMENT", 
    							"Value " + jcoValue + " for property " + JCO_CPIC_PONG_TIMEOUT + 
    							" is not an integer", nfe);
    		}
            catch (Exception ex) {
    			throw new JCoRuntimeException(108, 
                            "JCO_ERROR_INTERNAL",
                            "Value " + jcoValue + " for property " + JCO_CPIC_PONG_TIMEOUT + 
                            " caused " + ex.getMessage(), ex);
    		}
        }
        else if (JRFC_TRACE.equals(jcoKey)) {
            try {
                int jrfcTraceInt = Integer.parseInt(jcoValue);
                // Positive values switch the jrfc trace on and 0 switches it off. Negative values
                // are accepted with no effect on the trace.
                if (jrfcTraceInt >= 0) {
                    JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setRfcTrace(jrfcTraceInt > 0); 
                }
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JRFC_TRACE + 
                                    " is not an integer", nfe);
            }
        }
        else if (JRFC_TRACE_PATH.equals(jcoKey)) {
            // nothing to do here, the value is only stored
        }
        else if (JRFC_LOGFILE_MAXSIZE.equals(jcoKey)) {
            try {
                int jrfcLogFileMaxSize = Integer.parseInt(jcoValue);
                if (jrfcLogFileMaxSize < 0) {
                    throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT",
                                    "Value " + jcoValue + " for property " + JRFC_LOGFILE_MAXSIZE + " is negative");
                }
                
                // Checked only when a backup count is already stored. The product test itself runs
                // only for non-negative backup counts. Because of the order in
                // readSystemProperties, this check is skipped at startup.
                String strJRfcLogFileMaxBackups = properties.getProperty(JRFC_LOGFILE_MAXBACKUPS);
                if (strJRfcLogFileMaxBackups !=  null) {
                    int jrfcLogFileMaxBackups = Integer.parseInt(strJRfcLogFileMaxBackups);
                    // validate total size only if max size and max backups are valid 
                    if (jrfcLogFileMaxBackups >= 0 && jrfcLogFileMaxBackups * jrfcLogFileMaxSize < JRFC_LOGFILES_MINTOTALSIZE) {
                        throw new JCoRuntimeException(131,
                                        "JCO_ERROR_ILLEGAL_ARGUMENT",
                                        "Value " + jcoValue + " for property " + JRFC_LOGFILE_MAXSIZE + 
                                        " multiplied with " + JRFC_LOGFILE_MAXBACKUPS + " number " + jrfcLogFileMaxBackups + 
                                        " falls below the minimum allowed total size of " + JRFC_LOGFILES_MINTOTALSIZE + "MB");
                    }
                }

                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getRfcTraceWriter().setLogFileMaxSize(jrfcLogFileMaxSize); 
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JRFC_LOGFILE_MAXSIZE + 
                                    " is not an integer", nfe);
            }
        }
        else if (JRFC_LOGFILE_MAXBACKUPS.equals(jcoKey)) {
            try {
                // The backup count is parsed as a short, so values outside -32768..32767 fail with
                // "is not a short". Negative counts skip the total-size check.
                short jrfcLogFileMaxBackups = Short.parseShort(jcoValue);
                
                String strJRfcLogFileMaxSize = properties.getProperty(JRFC_LOGFILE_MAXSIZE);
                if (strJRfcLogFileMaxSize !=  null) {
                    int jrfcLogFileMaxSize = Integer.parseInt(strJRfcLogFileMaxSize);
                    // validate total size only if max size and max backups are valid
                    if (jrfcLogFileMaxBackups >= 0 && jrfcLogFileMaxBackups * jrfcLogFileMaxSize < JRFC_LOGFILES_MINTOTALSIZE) {
                        throw new JCoRuntimeException(131,
                                        "JCO_ERROR_ILLEGAL_ARGUMENT",
                                        "Value " + jcoValue + " for property " + JRFC_LOGFILE_MAXBACKUPS + 
                                        " multiplied with " + JRFC_LOGFILE_MAXSIZE + " of " + jrfcLogFileMaxSize + 
                                        " falls below the minimum allowed total size of " + JRFC_LOGFILES_MINTOTALSIZE + "MB");
                    }
                }

                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getRfcTraceWriter().setLogFileMaxBackups(jrfcLogFileMaxBackups); 
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JRFC_LOGFILE_MAXBACKUPS + 
                                    " is not a short", nfe);
            }
        }
        else if (JRFC_CLIENT_CONNECT_TIMEOUT.equals(jcoKey)) {
            try {
                int connectTimeoutInSeconds = Integer.parseInt(jcoValue);
                // Allowed range is 1 to 3600 seconds. The same value goes to the RFC layer in
                // seconds and, multiplied by 1000, to the CPIC layer in milliseconds. The default
                // 60 becomes 60000.
                if (connectTimeoutInSeconds < 1 || connectTimeoutInSeconds > 3600) {
		            throw new JCoRuntimeException(131,
		                                        "JCO_ERROR_ILLEGAL_ARGUMENT", 
		                                        "Value " + connectTimeoutInSeconds + " for property " + JRFC_CLIENT_CONNECT_TIMEOUT + 
		                                        " is not in the allowed range of [1..3600]");
                }

                RfcRuntime rfcRuntime = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance();
                rfcRuntime.setRfcConnectTimeout(connectTimeoutInSeconds);

                // CPIC expects milliseconds
                int rc = rfcRuntime.setCpicConnectTimeout(connectTimeoutInSeconds * 1000);
                if (rc != 0) {
                        throw new JCoRuntimeException(108, 
                                                "JCO_ERROR_INTERNAL",
                                                "Value " + connectTimeoutInSeconds + " for property "  + JRFC_CLIENT_CONNECT_TIMEOUT +
                                                " caused an internal CPIC error (rc=" + rc + ')');
                }
            }
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JRFC_CLIENT_CONNECT_TIMEOUT + 
                                    " is not an integer", ex);
            }
        }
        else if (JCO_DELTA_MANAGEMENT.equals(jcoKey)) {
            // Passed to Middleware as is, under the same key, without validation here.
            setMiddlewarePropertyValue(jcoKey, jcoValue);
        }
        else if (JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION.equals(jcoKey)) {
            int iv = 0;
            try {
                iv = Integer.parseInt(jcoValue);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION + 
                                    " is not an integer", ex);
            }

            // Only validated here. The caller stores the accepted value, and other code reads it
            // from the store.
            if (iv != 0 && iv != 1) {
                // only the value "0" or "1" is allowed for the property JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Allowed values for property " + JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION + 
                                    " are only \"0\" and \"1\"");
            }
        }
        else if (JCO_TRACE_FORMAT.equals(jcoKey)) {
            // accepted without further processing here
        }
		else if (JCO_NI_DNS_CACHE_TTL.equals(jcoKey) || JCO_NI_DNS_NEGATIVE_CACHE_TTL.equals(jcoKey)) {
			try {
				int timeout = Integer.parseInt(jcoValue);
				if (timeout < 0 || timeout > NI_MAX_EXPIRE_TIME) {
					throw new JCoRuntimeException(131,
								"JCO_ERROR_ILLEGAL_ARGUMENT", 
								"Value " + timeout + " for property "  + jcoKey + 
                                " is not in the allowed range of [0.." + NI_MAX_EXPIRE_TIME + "]"
                            );
				}
	
                int rc;
				// See the key constants: the shorter key is the positive cache TTL. Both values
				// must be in the range 0 to 86400 seconds.
				if (JCO_NI_DNS_CACHE_TTL.length() == jcoKey.length()) {
					rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDNSCacheTTL(timeout);
                }
                else {
					rc = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDNSNegativeCacheTTL(timeout);
                }
                // Unlike the CPIC calls, NI setters signal failure only with negative return
                // codes, so positive codes are accepted.
                if (rc < 0) {
                        throw new JCoRuntimeException(108, 
                                        "JCO_ERROR_INTERNAL",
                                        "Value " + timeout + " for property "  + jcoKey + 
                                        " caused an internal NI error (rc=" + rc + ')');
				}
			}
			catch (JCoRuntimeException jre) {
				throw jre;
			}
			catch (NumberFormatException nfe) {
					throw new JCoRuntimeException(131,
								"JCO_ERROR_ILLEGAL_ARGUMENT", 
								"Value " + jcoValue + " for property " + jcoKey + 
								" is not an integer", nfe);
			}
			catch (Exception ex) {
					throw new JCoRuntimeException(108, 
									"JCO_ERROR_INTERNAL",
									"Value " + jcoValue + " for property " + jcoKey + 
									" caused " + ex.getMessage(), ex);
			}
		}
        else if (JCO_NI_SOCKET_BUFFER_SIZE.equals(jcoKey)) {
            try {
                int bufferSize = Integer.parseInt(jcoValue);
                // Zero or negative sizes are rejected. Positive sizes are checked again by the NI
                // layer through its return code.
                if (bufferSize <= 0) {
                    throw new JCoRuntimeException(131,
                                    "A value less than or equal to zero for property " + JCO_NI_SOCKET_BUFFER_SIZE + " is not allowed"
                            );
                }
    
                int rc =  JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setNISocketBufferSize(bufferSize);              
                if (rc < 0) {
                    throw new JCoRuntimeException(108, 
                                    "JCO_ERROR_INTERNAL",
                                    "Value " + bufferSize + " for property "  + JCO_NI_SOCKET_BUFFER_SIZE + 
                                    " caused an internal NI error (rc=" + rc + ')');
                }
            }
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_NI_SOCKET_BUFFER_SIZE + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                        "JCO_ERROR_INTERNAL",
                                        "Value " + jcoValue + " for property " + JCO_NI_SOCKET_BUFFER_SIZE + 
                                        " caused " + ex.getMessage(), ex);
            }
        }
        else if (JCO_LG_CHECK_INTERVAL.equals(jcoKey)) 
        {
            // No range check and no wrapping here. A non-numeric value escapes as a plain
            // NumberFormatException, and a negative value is passed on unchanged.
            long lg_checkPeriod = Long.parseLong(jcoValue);
            ConnectionManager cmgr = ConnectionManager.getConnectionManager();
            cmgr.setLg_checkPeriod(lg_checkPeriod);
        }
        else if (JCO_WS_PING_CHECK_INTERVAL.equals(jcoKey))
        {
            try {
                // The check interval must be positive. Validation beyond that, and its unit,
                // belong to the RFC runtime setter.
                int interval = Integer.parseInt(jcoValue);
                if (interval <= 0) {
                    throw new JCoRuntimeException(131,
                                    "A value less than or equal to zero for property " + JCO_WS_PING_CHECK_INTERVAL + " is not allowed"
                            );
                }

                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDefaultWSPingCheckInterval(interval);              
            }
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_WS_PING_CHECK_INTERVAL + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                        "JCO_ERROR_INTERNAL",
                                        "Value " + jcoValue + " for property " + JCO_WS_PING_CHECK_INTERVAL + 
                                        " caused " + ex.getMessage(), ex);
            }

        }
        else if (JCO_WS_PING_PERIOD.equals(jcoKey)){
            try {
                // WebSocketHelper performs the range check, and its message is appended to the key
                // name in the error text.
                int pingPeriod = Integer.parseInt(jcoValue);
                try {
                    WebSocketHelper.checkPingPeriod(pingPeriod);
                }
                catch(JCoException jcoe) {
                    throw new JCoRuntimeException(131,
                            "JCO_ERROR_ILLEGAL_ARGUMENT",
                            "Value " + jcoValue + " for property " + JCO_WS_PING_PERIOD +
                            jcoe.getMessage());
                }
                
                int pongTimeout = 0; 
                try { 
                    String strTmp = properties.getProperty(JCO_WS_PONG_TIMEOUT);    
                    // The stored pong timeout is used, or 60 when none is stored yet, and it is
                    // range-checked again here.
                    pongTimeout = strTmp != null ? Integer.parseInt(strTmp) : 60; 
                    try {
                        WebSocketHelper.checkPongTimeout(pongTimeout);
                    }
                    catch(JCoException jcoe) {
                        throw new JCoRuntimeException(131,
                                "JCO_ERROR_ILLEGAL_ARGUMENT",
                                JCO_WS_PONG_TIMEOUT + jcoe.getMessage());
                    }
                    
                    // The pong timeout must not exceed the ping period. For example, ping 30 with
                    // pong 60 is rejected, while ping 300 with pong 60 passes.
                    if (pongTimeout > pingPeriod) {
                        throw new JCoRuntimeException(131,
                                "JCO_ERROR_ILLEGAL_ARGUMENT",
                                "Value " + pongTimeout + " for property " + JCO_WS_PONG_TIMEOUT + 
                                " must not be greater than value "  + pingPeriod + " for property " + JCO_WS_PING_PERIOD);
                    }
                } 
                catch (JCoRuntimeException jex) {
                    throw jex;
                } 
                catch (Exception ex) {
                    throw new JCoRuntimeException(131,
                                     "JCO_ERROR_ILLEGAL_ARGUMENT",
                                     "Value for property " + JCO_WS_PONG_TIMEOUT + " caused " + ex.getMessage(), ex);
                }
                
                // Both values are always passed together, so the RFC runtime never sees a ping
                // period without its matching pong timeout.
                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDefaultWSPingPongParams(pingPeriod, pongTimeout);
            }
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_WS_PING_PERIOD + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                        "JCO_ERROR_INTERNAL",
                                        "Value " + jcoValue + " for property " + JCO_WS_PING_PERIOD + 
                                        " caused " + ex.getMessage(), ex);
            }
        }
        else if (JCO_WS_PONG_TIMEOUT.equals(jcoKey)){
            try {
                int pongTimeout = Integer.parseInt(jcoValue);
                try {
                    WebSocketHelper.checkPongTimeout(pongTimeout);
                }
                catch(JCoException jcoe) {
                    throw new JCoRuntimeException(131,
                            "JCO_ERROR_ILLEGAL_ARGUMENT",
                            "Value " + jcoValue + " for property " + JCO_WS_PONG_TIMEOUT + 
                            jcoe.getMessage());
                }

                int period = 0; 
                try { 
                    String strTmp = properties.getProperty(JCO_WS_PING_PERIOD);    
                    // This is the mirror of the ping branch. The stored ping period is used, or
                    // 300 when none is stored yet, and the new pong timeout must not be greater
                    // than it.
                    period = strTmp != null ? Integer.parseInt(strTmp) : 300;  

                    try {
                        WebSocketHelper.checkPingPeriod(period);
                    }
                    catch(JCoException jcoe) {
                        throw new JCoRuntimeException(131,
                                "JCO_ERROR_ILLEGAL_ARGUMENT",
                                JCO_WS_PING_PERIOD + jcoe.getMessage());
                    }

                    if (pongTimeout > period) {
                        throw new JCoRuntimeException(131,
                                "JCO_ERROR_ILLEGAL_ARGUMENT",
                                "Value " + pongTimeout + " for property " + JCO_WS_PONG_TIMEOUT + 
                                " must not be greater than value "  + period + " for property " + JCO_WS_PING_PERIOD);
                    }
                } 
                catch (JCoRuntimeException jex) {
                    throw jex;
                } 
                catch (Exception ex) {
                    throw new JCoRuntimeException(131,
                                     "JCO_ERROR_ILLEGAL_ARGUMENT",
                                     "Value for property " + JCO_WS_PONG_TIMEOUT + " caused " + ex.getMessage(), ex);
                }

                JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setDefaultWSPingPongParams(period, pongTimeout);
            }
            catch (JCoRuntimeException jre) {
                throw jre;
            }
            catch (NumberFormatException nfe) {
                throw new JCoRuntimeException(131,
                                    "JCO_ERROR_ILLEGAL_ARGUMENT", 
                                    "Value " + jcoValue + " for property " + JCO_WS_PONG_TIMEOUT + 
                                    " is not an integer", nfe);
            }
            catch (Exception ex) {
                throw new JCoRuntimeException(108, 
                                        "JCO_ERROR_INTERNAL",
                                        "Value " + jcoValue + " for property " + JCO_WS_PONG_TIMEOUT + 
                                        " caused " + ex.getMessage(), ex);
            }
        }
        else {
            // unknown property name
        	isPropertyDefined = false;
        }
        
        // True for every handled key, including those only validated or accepted as is
        // (jrfc.trace_path, jco.trace.format).
        return isPropertyDefined;
    }


	/**
	 * Accepted public keys are stored only after processPublicProperty has succeeded, so an
	 * invalid value leaves the old one in place. Trace level and path are not stored here, because
	 * setRuntimeTrace has already recorded them. Internal keys are ignored, with a warning at
	 * trace level 2. Any other unknown key is stored without validation. A null value removes the
	 * key.
	 */
	@Override
    protected void setPropertyValue(String jcoKey, String jcoValue) {
		
		if (processPublicProperty(jcoKey, jcoValue)) {
			if (JCO_TRACE_LEVEL.equals(jcoKey) || JCO_TRACE_PATH.equals(jcoKey)) {
				// runtime trace is handled by 
				// JCoRuntime.setRuntimeTrace(int traceLevel, String tracePath)
			}
			else {
				// The change is traced at level 8. At level 16 the call stack is included as well.
				if (Trace.isOn(8)) {
					StringBuilder msg = new StringBuilder(70);
					msg.append("[JCoAPI] JCo.setProperty(").append(jcoKey).append(", ").append(jcoValue).append(')');
					Trace.fireTrace(8, msg.toString(), Trace.isOn(16));
				}
				if (jcoValue != null) {
					properties.setProperty(jcoKey, jcoValue);
				}
				else {
					properties.remove(jcoKey);
				}
			}
		}
		else if (internalPropertyKeys.contains(jcoKey)) {
			// reserved property keys may not be set via this API, such settings are ignored
			if (Trace.isOn(2)) {
				StringBuilder msg = new StringBuilder(200);
				// The 200-character capacity only sizes the buffer. The message text differs for
				// the two ".system" keys and for the startup-only keys.
				msg.append("[JCoAPI] WARNING: JCo.setProperty(")
				   .append(jcoKey).append(", ").append(jcoValue)
				   .append(") is ignored because this property ")
				   .append(jcoKey.endsWith(".system") ? 
						   			"is reserved by JCo and cannot be set" : 
						   			 "can only be set at program startup via JVM system property (-D JVM option)");
				Trace.fireTrace(2, msg.toString(), true);
			}
		}
		else {
			// else just store the property value (of any non-reserved key)
			if (jcoValue != null) {
				// Unknown keys are kept so that they can be read back through getPropertyValue,
				// even though nothing in this class acts on them.
				properties.setProperty(jcoKey, jcoValue);
			}
			else {
				properties.remove(jcoKey);
			}
		}
	}
	

	/**
	 * The byte length follows the type: 8 bytes for 16-digit types and 16 for 34-digit types, in
	 * either byte order. Any other type gives a zero-length buffer. The buffer is then filled by
	 * encoding the decimal string "0.0" in that format.
	 */
	private static byte[] createZeroDecFloat(DecFloatType type) {
		int len=0;
		if (type == DecFloatType.DECFLOAT16_BE || type == DecFloatType.DECFLOAT16_LE) {
			len = 8;
		}
		else if (type == DecFloatType.DECFLOAT34_BE || type == DecFloatType.DECFLOAT34_LE) {
			len = 16;
		}
		byte[] result = new byte[len];
		DecFloat.fromString(type, "0.0", result, 0, result.length);
		return result;
	}
    
    /**
     * Three checks, in order. A null destination raises IllegalArgumentException naming the API. A
     * destination not created by this runtime (not an InternalDestination) is refused the same
     * way. An invalid one raises JCoRuntimeException 180, carrying the destination's own state
     * description.
     */
    private void throwExceptionIfDestinationInvalid(JCoDestination dest, String api) throws JCoRuntimeException
    {
	if (dest == null) {
	    throw new IllegalArgumentException("Destination <null> is not allowed in " + api);
	}

	if (!(dest instanceof InternalDestination)) {
	    throw new IllegalArgumentException(dest.getClass().getName() + " is not allowed. Use the JCoDestinationManager to obtain a destination instance.");
	}

	if (!dest.isValid()) {
	    throw new JCoRuntimeException(180, 
	    		((InternalDestination)dest).describeState());
	}
    }
    
    @Override
    protected void beginSequence(JCoDestination destination) 
    {
    	throwExceptionIfDestinationInvalid(destination, "JCoContext.begin()");    
    	
	// Type 'R' is refused with code 136 before the session manager is touched, so no sequence is
	// opened for such a destination.
	if (destination.getType() == 'R') {
	    throw new JCoRuntimeException(136, "Stateful communication to registered RFC server programs is not supported");
	}
			
    	// Beginning, ending and the stateful query all go through the same session manager, which
    	// therefore has to track each destination's sequence state across these calls.
    	sessionManager.beginSequence(destination);
    }

    @Override
    protected void endSequence(JCoDestination destination) throws JCoException
    {
    	throwExceptionIfDestinationInvalid(destination, "JCoContext.endSequence()");    

    	sessionManager.endSequence(destination);
    }

    @Override
    protected boolean isStateful(JCoDestination destination)
    {
    	throwExceptionIfDestinationInvalid(destination, "JCoContext.isStateful()");      
     
    	return sessionManager.isStateful(destination);
    }

    /**
     * Returns the monitoring bit map. For example, 7 means JARM, JDSR and the provider are all
     * active, and 16 is added when provider errors are ignored.
     */
    int getInternalMode()
    {
        return jcoMode;
    }

    /**
     * Double-checked lazy initialisation. TimeZone.getDefault() is read outside the lock, and only
     * the first thread to enter the block stores its value. All callers then get that same zone.
     */
    public static TimeZone getPreservedTimeZone() { 
        if (preservedTimeZone == null) {
        	TimeZone timeZone = TimeZone.getDefault();
        	synchronized (JCoRuntime.class) {
				if (preservedTimeZone == null) {
					preservedTimeZone = timeZone;
				}
			}
        }
        return preservedTimeZone; 
    }

    
    abstract boolean startAutoJob(AutoJobRunner.AutoJob aJob);

    /**
     * The implementation is chosen by class name through reflection, depending on the environment.
     * Any failure, such as a missing class, is wrapped in a RuntimeException.
     */
    protected ConnectionManager createConnectionManager() {
    	try {
	    	if(Environment.inNeo()) {
	    		return (ConnectionManager) Class.forName("com.sap.conn.jco.rt.NeoConnectionManager").newInstance();
	    	}
	    	return (ConnectionManager) Class.forName("com.sap.conn.jco.rt.DefaultConnectionManager").newInstance();
    	} catch (Exception exc) {
    		throw new RuntimeException("createConnectionManager() failed", exc);
    	}
    }

    protected abstract void updateDestinationDataProvider(final DestinationDataProvider dataProvider);

    protected abstract void updateServerDataProvider(final ServerDataProvider dataProvider);

    protected abstract void updateMessageServerDataProvider(final MessageServerDataProvider dataProvider);

    abstract void updateSessionRefProvider(SessionReferenceProvider sessionReferenceProvider);
    abstract void updateTenantProvider(TenantProvider tenantProvider);

    public abstract void startTask(String taskName);
    public abstract void endTask();

    /**
     * Always false here. Subclasses may return true when they support task monitoring.
     */
    public boolean isTaskMonitorOn() { return false; }

    @Override
    protected void addTraceListener(JCoTraceListener listener) {
        Trace.addTraceListener(listener);
    }
    
    @Override
    protected void removeTraceListener(JCoTraceListener listener) {
        Trace.removeTraceListener(listener);
    }

    /**
     * Applies the level through Trace and always records the resulting level. A system trace path,
     * when one exists, can never be replaced: the first call stores it, and later paths are only
     * reported as rejected. In all other cases the requested path replaces or removes the stored
     * one. When tracing is active, no trace entry has been written yet, and the path differs from
     * the previous one, an INFO or WARNING line with the calling stack is traced at level 1.
     */
    @Override
    protected void setRuntimeTrace(int traceLevel, String tracePath) {

    	String oldValue;
    	// Trace.setJCoTrace may adjust the requested level, so its return value is what gets
    	// stored and compared below.
    	traceLevel = Trace.setJCoTrace(traceLevel);                    // 1. effect JCO runtime trace
    	properties.setProperty(JCO_TRACE_LEVEL, String.valueOf(traceLevel)); // 2. always remember trace level
    	if (Trace.systemTracePath == null) {                           // 3. no system trace path: store the requested path
    		// Properties.setProperty and remove both return the previous value, so oldValue holds
    		// the path that was in effect before this call.
    		oldValue = (String) (tracePath != null ? properties.setProperty(JCO_TRACE_PATH, tracePath) : properties.remove(JCO_TRACE_PATH));
    	}
    	else {                                                  
    		oldValue = properties.getProperty(JCO_TRACE_PATH);
    		if (oldValue == null) {  // first setting at startup, initialize path with system trace path
    			properties.setProperty(JCO_TRACE_PATH, Trace.systemTracePath);
    			// When tracing is on and the caller asked for a different path than the system
    			// path, oldValue is set so that the message below reports a rejection instead of a
    			// change.
    			if (traceLevel > 0 && !Trace.systemTracePath.equals(tracePath)) {
    				// a differing requested path is reported as rejected
    				oldValue = Trace.systemTracePath;
    			}
    		}
    	}
    	// The message is written only before any other trace entry exists, and only if the path
    	// actually differs. For example, tracePath "/t" with old value "/t" produces no message,
    	// and null with an old value "/t" does.
    	if (traceLevel > 0 && Trace.firstTraceEntry == null && 
    			(tracePath != null && !tracePath.equals(oldValue) || tracePath == null && oldValue != null)) {
				StringBuilder sb = new StringBuilder(256);
				if (Trace.systemTracePath != null && oldValue != null) {
					// rejection of change of trace path
					sb.append("[JCoAPI] WARNING: Requested JCo trace path ");
					if (tracePath != null) {
						sb.append('"').append(tracePath).append('"');
					}
					else {
						sb.append("setting to <null>");
					}
					sb.append(" is rejected and the system trace path \"").append(oldValue).append("\" is kept");
				}
				else {
					// true change of trace path
					sb.append("[JCoAPI] INFO: JCo trace path is ");
					if (oldValue == null) {
						sb.append("set to ");
					}
					else {
						sb.append("changed from \"").append(oldValue).append("\" to ");
					}
					if (tracePath != null) {
						sb.append('"').append(tracePath).append('"');					
					}
					else {
						sb.append("<null>");	
					}
				}
				StackTraceElement[] stack = (new Throwable()).getStackTrace();
				if (stack != null && stack.length > 1) {
					int i = 1;    // i = 0 contains this method
					// Looks for the first frame belonging to the public JCo class, so the reported
					// stack starts at the application's setTrace call, not inside the runtime.
					while (!stack[i].getClassName().equals("com.sap.conn.jco.JCo")) {
						i++;
						if (i >= stack.length)  // change of trace level but not invoked from JCo.setTrace()
							break;
					}
					// When no such frame was found, the frame of this method is added and all
					// callers from index 1 onward are listed.
					if (i == stack.length) {
						sb.append(CRLF).append('\t').append(stack[0]);
						i = 1;
					}
					do {
						sb.append(CRLF).append("\tinvoked at ").append(stack[i]);
						i++;
					} while (i < stack.length);
					sb.append(CRLF);
				}
				Trace.fireTrace(1, sb.toString(), false);		
    	}
    }

	@Override
	protected int getTraceLevel() {
		// The stored internal level is converted back to the external numbering, so this can
		// differ from the raw number that was stored under jco.trace_level.
		return Trace.toExternalTraceLevel(Trace.internalLogLevel);
	}
	
	@Override
	protected String getTracePath() {
		return properties.getProperty(JCO_TRACE_PATH);
	}
	
	/**
	 * Null and unknown strings give false. A single character is true only if it is '1', and a
	 * single character with surrounding blanks is not trimmed away. Longer strings are trimmed: "
	 * 1 " is true, "YES" and "True" are true, and "0", "no" and "y" are false.
	 */
	public static boolean toBoolean(final String str) {
		if (str == null) {
			return false;
		}
		if (str.length()==1) {
			return str.charAt(0)=='1';
		}
		
		String value = str.trim();
		switch (value.length()) {
		case 1:
			return value.charAt(0) == '1';
		case 3:
			return value.equalsIgnoreCase("yes");
		case 4:
			return value.equalsIgnoreCase("true");
		}
		return false;
	}

	@Override
	protected JCoCustomRepository createCustomRepository(String destName) {
		return new CustomRepository(destName);
	}

    @Override
    protected JCoStructure createStructure(JCoRecordMetaData metaData)
    {
    	return new DefaultStructure(metaData);
    }
    
    @Override
    protected JCoStructure createStructure(JCoTable table, int row)
    {
    	// The table's current row is saved and restored around the copy, so callers keep their
    	// cursor position. For example, a table at row 5 asked for row 2 is back at row 5
    	// afterwards.
    	int pos = table.getRow();
    	DefaultStructure struct = new DefaultStructure(table.getRecordMetaData());
    	table.setRow(row);
    	struct.copyFrom(table);
    	table.setRow(pos);
    	return struct;
    }
    
    @Override
    protected JCoTable createTable(JCoRecordMetaData metaData)
    {
    	return new DefaultTable(metaData);
    }
    
    @Override
    protected JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String,Object> initialValues) {
    	DefaultAbapObject newInstance = new DefaultAbapObject(classMetaData);
    	
    	// Only map keys that name a field of the class metadata are set. Other entries are skipped
    	// without error.
    	for(Map.Entry<String,Object> entry : initialValues.entrySet()) {
    		String attributeName = entry.getKey();
    		if(classMetaData.hasField(attributeName)) {
        		newInstance.setValue(attributeName, entry.getValue());
    		}
    	}
    	
    	// Marked as initialised only after all initial values are in place.
    	newInstance.setInitialized();
    	
    	return newInstance;
    	
    }
    
    @Override
    protected JCoListMetaData createListMetaData(JCoListMetaData metaData)
    {
    	return new DefaultListMetaData(metaData);
    }
    
    @Override
    protected JCoListMetaData createListMetaData(String name, int capacity)
    {
    	return new DefaultListMetaData(name, capacity);
    }
    
    @Override
    protected JCoListMetaData createListMetaData(String name)
    {
    	return new DefaultListMetaData(name);
    }
    
    @Override
    protected JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData)
    {
    	return new DefaultRecordMetaData(metaData);
    }
    
    @Override
    protected JCoRecordMetaData createRecordMetaData(String name)
    {
    	return new DefaultRecordMetaData(name);
    }
    
    @Override
    protected JCoRecordMetaData createRecordMetaData(String name, int capacity)
    {
    	return new DefaultRecordMetaData(name, capacity);
    }
    
    @Override
    protected DefaultClassMetaData createClassMetaData(JCoClassMetaData metaData)
    {
    	return new DefaultClassMetaData(metaData);
    }
    
    @Override
    protected DefaultClassMetaData createClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces, int capacity)
    {
    	return new DefaultClassMetaData(name, parentClasses, implementedInterfaces, capacity);
    }
    
    protected JCoFunctionTemplate createFunctionTemplate(String name,
														                    JCoListMetaData importParameterList,
														                    JCoListMetaData exportParameterList,
														                    JCoListMetaData changingParameterList,
														                    JCoListMetaData tableParameterList,
														                  AbapExceptionModel[] exceptionList,
														                    boolean supportsASXML) {
  	// Every parameter list that is present must be locked, and absent lists (null) pass. One
  	// unlocked list rejects the whole template with IllegalArgumentException.
  	boolean isLocked = (importParameterList == null || importParameterList.isLocked()) && (changingParameterList == null || changingParameterList.isLocked()) && (exportParameterList == null || exportParameterList.isLocked()) && (tableParameterList == null || tableParameterList.isLocked());
  	if( isLocked ) {
  		return new AbapFunctionTemplate(name, importParameterList, exportParameterList, changingParameterList, tableParameterList, exceptionList, supportsASXML);
  	} else {
  		throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
  	}
  }
	
	@Override
	protected JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParameterList, JCoListMetaData exportParameterList,
							JCoListMetaData changingParameterList,
							JCoListMetaData tableParameterList,
							AbapException[] exceptions, boolean supportsASXML) {
		AbapExceptionModel[] exceptionList = null;
		if( exceptions != null ) {
			// Each public AbapException is converted into the internal model using only its key
			// and message. A null array stays null.
			exceptionList = new AbapExceptionModel[exceptions.length];
			for(int i = 0; i < exceptions.length; i++) {
				exceptionList[i] = new AbapExceptionModel(exceptions[i].getKey(), exceptions[i].getMessage());
			}
		}
		
		boolean isLocked = (importParameterList == null || importParameterList.isLocked()) && (changingParameterList == null || changingParameterList.isLocked()) && (exportParameterList == null || exportParameterList.isLocked()) && (tableParameterList == null || tableParameterList.isLocked());
		if( isLocked ) {
			return new AbapFunctionTemplate(name, importParameterList, exportParameterList, changingParameterList, tableParameterList, exceptionList, supportsASXML);
		} else {
			throw new IllegalArgumentException("The metaData for the parameter list(s) is not locked. Only locked instances are allowed. Use the JCoMetaData.lock() API.");
		}
	}
	
  @Override
  protected JCoFunctionUnit createFunctionUnit(String fuid, JCoBackgroundUnitAttributes attr) {
  	AbapFunctionUnit unit = new AbapFunctionUnit(attr);
  	// The caller's hex string becomes the unit ID as bytes, with no length check here, unlike
  	// createUnitIdentifier.
  	unit.setID(Codecs.Hex.decode(fuid));
  	return unit;
  }
  
  @Override
  protected JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attr) {
  	AbapFunctionUnit unit = new AbapFunctionUnit(attr);
  	// Without a given ID, a fresh UUID is taken from the RFC runtime.
  	byte[] bID = getRfcRuntimeInstance().createUUID();
  	unit.setID(bID);
  	return unit;
  }

	@Override
	protected JCoRequestUnit createRequestUnit(String ruid,
			JCoBackgroundUnitAttributes attr) {
		AbapRequestUnit unit = new AbapRequestUnit(attr);
        unit.setID(Codecs.Hex.decode(ruid));
		return unit;
	}

	@Override
	protected JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes attr) {
		AbapRequestUnit unit = new AbapRequestUnit(attr);
		byte[] bID = getRfcRuntimeInstance().createUUID();
	    unit.setID(bID);
	    return unit;
	}
  
  @Override
  protected JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
  	return new AbapBackgroundUnitAttributes();
  }

  @Override
  protected JCoUnitIdentifier createUnitIdentifier(String uid, JCoUnitIdentifier.Type type) {
  	if( type == null ) {
  		throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Unit type equal to null is not allowed in createUnitIdentifier");
  	}
  	
  	final byte[] unitIdBytes = Codecs.Hex.decode(uid);
  	// Only 16-byte IDs are accepted, which means 32 hex characters. Other lengths and a null type
  	// are rejected with code 131.
  	if( unitIdBytes.length != 16 ) {
  		throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Unit ID is not allowed. Only unit IDs with 16 bytes are supported. [" + uid + ']');
  	}
  	
  	AbapFunctionUnit.UnitIdentifier unitIdentifier = new AbapFunctionUnit.UnitIdentifier();
  	unitIdentifier.update(unitIdBytes, type);
  	
  	return unitIdentifier;
  }
  
  @Override
  protected JCoThroughput createThroughput()
  {
    return new DefaultThroughput();
  }

	@Override
	protected String getMiddlewarePropertyValue(String key) {
		return Middleware.getProperty(key);
	}

	@Override
	protected void setMiddlewarePropertyValue(String key, String value) {
		Middleware.setProperty(key, value);
	}
  
	/**
	 * For the two DNS cache keys, the live value is read from the RFC runtime. A negative result
	 * or an exception is traced at level 2, and then the stored property is returned instead.
	 * Every other key is answered from the property store alone.
	 */
	@Override()
	protected String getPropertyValue(String key) {
		// first retrieve the current DNS cache TTL values from the runtime
		if (JCO_NI_DNS_CACHE_TTL.equals(key) || JCO_NI_DNS_NEGATIVE_CACHE_TTL.equals(key)) 
			try {
				int timeout = 0;
				if (JCO_NI_DNS_CACHE_TTL.length() == key.length()) {
					timeout = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSCacheTTL();
				}
				else {
					timeout = JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSNegativeCacheTTL();
				}
				if (timeout >= 0) {
					return Integer.toString(timeout);
				}
				else {
					if (Trace.isOn(2)) {
						Trace.fireTrace(2,
								"[JCoAPI] Internal NI error occurred while retrieving the current value for property " + key + " (rc=" + timeout + ')');
					}
				}
			}
			catch (Exception ex) {
				if (Trace.isOn(2)) {
					Trace.fireTrace(2,
							"[JCoAPI] Exception occurred while retrieving the current value for property " + key + ":", ex);
				}
			}
		// Also reached for the DNS keys when the live lookup failed, so a stale stored value, or
		// null, may be returned.
		return properties.getProperty(key);
	}
	
	/**
	 * Converts a number with an optional unit suffix into milliseconds. The suffix is h, hr, hrs,
	 * hour or hours; m, min, minute or minutes; ms, msec, millisecond or milliseconds; or s, sec,
	 * second or seconds. A bare number is multiplied by millisFactor. For example, "5 min" gives
	 * 300000 and "250ms" gives 250. An unrecognised suffix, a fraction such as "1.5h", or null
	 * ends in NumberFormatException from Long.parseLong.
	 */
	protected long parseTimeValue(final String val, int millisFactor) throws NumberFormatException
	{
		if (val != null) {
			int end = val.length() - 1;
			// A non-digit last character means a suffix is present. The loop walks back to the
			// last digit, so end marks the end of the numeric part.
			if (end >= 0 && !Character.isDigit(val.charAt(end)) ) {
				while (--end >= 0 && !Character.isDigit(val.charAt(end)));
				if (end >= 0) {
					// Trimming allows a blank between number and unit. Only the first character
					// selects the unit family, and the full text must then match one of the listed
					// spellings.
					String unit = val.substring(end+1).trim();
					if (unit.length() > 0) {
						switch (unit.charAt(0)) {
							case 'h':
								if (unit.length() == 1|| unit.equals("hr") || unit.equals("hrs") || unit.equals("hours") ||unit.equals("hour")) {
									millisFactor = 3600 * 1000;
								}
								else {
									millisFactor = 0;
								}
								break;
							case 'm':
								// A lone "m" means minutes, not milliseconds.
								if (unit.length() == 1) {
									millisFactor = 60 * 1000;
								}
								else if (unit.equals("ms") || unit.equals("msec") || unit.equals("milliseconds") ||unit.equals("millisecond")) {
									millisFactor = 1;
								}
								else if (unit.equals("min") || unit.equals("minutes") ||unit.equals("minute")) {
									millisFactor = 60 * 1000;
								}
								else {
									millisFactor = 0;
								}
								break;
							case 's':
								if (unit.length() == 1|| unit.equals("sec") || unit.equals("seconds") ||unit.equals("second")) {
									millisFactor = 1000;
								}
								else {
									millisFactor = 0;
								}
								break;
							default:
								millisFactor = 0;
								break;
						}
						// A factor of 0 marks an unknown unit. Control then falls through to
						// parsing the whole string, which fails because it still contains the
						// suffix.
						if (millisFactor > 0) {
							return Long.parseLong(val.substring(0, end + 1)) * millisFactor;
						}
					}
				}
			}
		}
		// Reached for bare numbers, and for strings with no digit at all or an unknown unit, which
		// parseLong rejects.
		return Long.parseLong(val) * millisFactor;
		
	}


    protected abstract String getRuntimeParameter(String parmName);

    /**
     * Resolves the parameter through the runtime that JCoRuntimeFactory currently returns, so the
     * answer depends on the subclass in use.
     */
    public static String getProfileParameter(String parmName)
    {
        return JCoRuntimeFactory.getRuntime().getRuntimeParameter(parmName);
    }

    protected abstract boolean registerNativeMethods(Class<?> clazz);
    /**
     * Delegates to the current runtime. The result tells whether that runtime registered the
     * native methods of the given class.
     */
    public static boolean registerNatives(Class<?> clazz)
    {
        return JCoRuntimeFactory.getRuntime().registerNativeMethods(clazz);
    }

    public abstract RfcRuntime getRfcRuntimeInstance();
    
    protected abstract IFactoryServerManager getIServerManagerInstance();

    
    /**
     * Walks the current call stack. It returns true when a frame of class `source` was called
     * directly by a class in friendlyClasses (stack[i+1] is the caller of stack[i]). It also
     * returns true when any of the three listed JUnit runner classes appears anywhere in the
     * stack. Otherwise it returns false.
     */
    static protected boolean checkAccess( Set<String> friendlyClasses, String source )
    {
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		int i = 0, len = stack.length -1;
		for (;i < len; i ++) {
		    // The loop stops one frame before the end, so stack[i+1] always exists.
		    if (stack[i].getClassName().equals(source) && friendlyClasses.contains(stack[i+1].getClassName())) {
		    	return true;
		    }
		}
		i = 0; len = stack.length;
		for (;i < len; i ++) {
		    final String stackClassName = stack[i].getClassName();
		    if (stackClassName.equals("org.junit.runner.JUnitCore")
		    		|| stackClassName.equals("org.junit.internal.runners.TestClassRunner")
		    		|| stackClassName.equals("org.junit.runners.ParentRunner")) {
		    	return true;
		    }

		}
		return false;
	}
    
    /**
     * Returns null for null input. Otherwise the string is encrypted with AES, using the process
     * ID object as the key. The byte at index 6 is inverted and the result is Base64-encoded. Any
     * failure is traced as critical, and the fixed text "encryption failed" is returned instead of
     * throwing.
     */
    static String createSecureString( String str )
    {
    	if( str == null )
    		return null;

    	try {
	      final byte[] buffer = Codecs.AES.encrypt(str, (SecretKey)GUID.getProcessID());
	      str = null;
	      // XOR with 0xffffffff inverts all bits of this byte, because only its low 8 bits are
	      // stored back. Reading the value back requires inverting the same byte again before
	      // decryption.
	      buffer[6] ^= 0xffffffff;
	      return Codecs.Base64.encode(buffer);
    	} catch( Throwable th ) {  
    		Trace.fireTraceCritical("[JCoAPI] Exception occurred while creating a secure string:", th);
    		return "encryption failed";
    	}
    }


	/**
	 * Each destination query is scoped to the tenant context of the current tenant manager, so
	 * different tenants can see different destination lists from the same manager.
	 */
	@Override
	protected List<String> getDestinationIDs() {
		return getDestinationManager().getDestinationIDs(tenantManager.getTenantContext());
	}
	
	@Override
	protected List<String> getCustomDestinationIDs(String baseDestinationID) {
		return getDestinationManager().getCustomDestinationIDs(tenantManager.getTenantContext(), baseDestinationID);
	}
	
	@Override
	protected String getRepositoryDestinationID(String baseDestinationID) {
		return getDestinationManager().getRepositoryDestinationID(tenantManager.getTenantContext(), baseDestinationID);
	}
	
	@Override
	protected JCoDestinationMonitor getDestinationMonitor(String destID) {
		return getDestinationManager().getDestinationMonitor(tenantManager.getTenantContext(), destID);
	}
	
	@Override
	protected JCoDestinationMonitor getRepositoryDestinationMonitor(String baseDestID) {
		return getDestinationManager().getRepositoryDestinationMonitor(tenantManager.getTenantContext(), baseDestID);
	}
	
	/**
	 * Repositories are looked up in the current tenant context's repository manager, not in a
	 * global one.
	 */
	@Override
	protected JCoRepository getRepository(String repositoryID) {
		return tenantManager.getTenantContext().getRepositoryManager().getRepository(repositoryID);
	}

	@Override
	protected List<String> getRepositoryIDs() {
		return tenantManager.getTenantContext().getRepositoryManager().getRepositoryIDs();
	}
	
	@Override
	protected abstract ConnectionMonitor getConnectionMonitor();
	
	/**
	 * The tenant manager is set by the concrete runtime. Until then this returns null, and the
	 * lookups above would fail.
	 */
	protected TenantContextManager getTenantContextManager() {
		return tenantManager;
	}

  @Override
  protected JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> functionList, List<String> structureAndTableList, List<String> classList) throws JCoException
  {
    // Only repositories created by this runtime (AbapRepository) can perform the batched metadata
    // lookup. Any other implementation is refused with a checked JCoException, code 131.
    if (repository instanceof AbapRepository) {
      return ((AbapRepository)repository).lookupMetadata(functionList, structureAndTableList, classList); 
    }
    else {
      throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
        "Only repositories created by the JCo runtime are allowed in lookupMetadata. " +
    		"Encountered instance is " + repository.getClass().getName());
    }
  }

}
