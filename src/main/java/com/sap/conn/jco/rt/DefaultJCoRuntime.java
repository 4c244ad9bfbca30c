/*
 * Standalone runtime that wires the tenant, session, destination, connection and server managers
 * together at initialization, fills in default JCo system properties, and finds and loads the
 * native JCo library. initialize builds the managers in a fixed order: the shared contexts map
 * goes into the session manager, and the server manager goes into the server factory. Destination,
 * server and message-server providers are all read from property files in the directory named by
 * jco.destinations.dir. registerNativeMethods loads the library once per class loader, using
 * either the jco.library path or the search in loadJCoLibrary. Trace setup installs a default
 * listener only when no other listener is registered.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.util.DefaultTrace;
import com.sap.conn.jco.util.Log4jTraceWriter;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcRuntime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Security;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

final class DefaultJCoRuntime extends JCoRuntime
{
    /**
     * Operating systems recognised from os.name in loadJCoLibrary. With unknown, the library name
     * comes from System.mapLibraryName and no platform subdirectory is tried.
     */
    private enum OS
    {
        unknown,
        Windows,
        Linux,
        macOS,
        AIX,
        HPUX,
        SunOS,
        zOS,
        OS400
    }

    /**
     * Session contexts, shared with the session manager and the timeout checker.
     * updateSessionRefProvider replaces this field with a new map rather than clearing it, and the
     * old map goes to a SessionFinalizer job.
     */
    private ConcurrentHashMap<String, Context> contexts = null;
    /**
     * Holds RfcApi.runtime, captured in initialize; null until then.
     */
    private RfcRuntime                         rfcRuntimeInstance = null;
    private ConnectionMonitor                  connectionMonitor = null;
    private DefaultDestinationManager          destinationManager = null;

    /**
     * System property naming the directory from which the destination, server and message-server
     * property-file providers are built; it defaults to the working directory ".".
     */
    static final String PROPERTY_DESTINATION_DIRECTORY = "jco.destinations.dir";

    /**
     * The order matters here. contexts must exist before DefaultSessionManager receives it,
     * serverManager must be set before createServerFactory reads it, and the timeout checker
     * starts only after the session manager exists.
     */
    protected void initialize()
    {
        tenantManager = new TenantContextManager();
        contexts = new ConcurrentHashMap<String, Context>();
        sessionManager = new DefaultSessionManager(contexts);

        // Throws JCoRuntimeException 106 when the provider cannot be created for the directory,
        // which ends initialization at this point.
        destinationManager = createDestinationManager();

        rfcRuntimeInstance = RfcApi.runtime;
        createConnectionManager();
        connectionMonitor = new ConnectionMonitor();

        serverManager = new GenericServerManager();
        // createServerFactory passes the serverManager field to the factory, so this call must
        // follow the assignment above.
        serverFactory = createServerFactory();

        sessionManager.startTimeoutChecker(this);

        // set a placeholder first, then the actual native library path
        setMiddlewarePropertyValue("jco.middleware.native_layer_path", "not_loaded_yet");
        // nativeLibraryPath holds what registerNativeMethods recorded: a canonical file path, a
        // "System-defined path to ..." text, or a "not loaded, caused by ..." message.
        setMiddlewarePropertyValue("jco.middleware.native_layer_path", nativeLibraryPath);
        // The Log4j trace writer is tried only inside Neo. A LinkageError, such as a missing Log4j
        // class, is swallowed so initialization still completes.
        if (Environment.inNeo())
        {
            try 
            {
                Log4jTraceWriter.initialize(); //try to initialize trace via Log4j
            } 
            catch (LinkageError e) {
                // Log4j not available, no Log4j trace was added
            } 
        }
    }

    /**
     * Sets JCo defaults after the superclass has read its own properties. Any RuntimeException in
     * the whole block is reported as critical only when nativeLibraryLoadFailure is set; otherwise
     * it is dropped and later defaults are skipped.
     */
    protected void readSystemProperties()
    {
        super.readSystemProperties();

        try
        {
            setSystemProperty("jco.allow_non_abap_partner", "0");
            setSystemProperty("jco.cpic_maxconv", "202");
            setSystemProperty("jco.program_name", "SAPJCo31");
            // The JVM property may be blocked by a security manager, which throws a
            // RuntimeException. That case is traced at level 128 and the default address stays
            // null.
            String defaultIpAddress = null;
            try
            {
                defaultIpAddress = System.getProperty("com.sap.jvm.net.DefaultLocalSocketAddress", null);
            }
            catch (RuntimeException re)
            {
                Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the Java system property com.sap.jvm.net.DefaultLocalSocketAddress:", re);
            }
            // ignore empty values and lists of addresses
            if (defaultIpAddress != null && (defaultIpAddress.length() == 0 || defaultIpAddress.indexOf(';') >= 0))
                defaultIpAddress = null;
            setSystemProperty("jco.ni.local_address", defaultIpAddress);

            setSystemProperty("jco.trace.format", "jco");

            // Defaults are 86400 (one day in seconds) and 10. A security property overrides them,
            // clamped to 0..86400. For example, "30" gives 30, "-1" gives 86400, and "abc" fails
            // to parse, is traced, and keeps 86400.
            int defaultTTL = 86400;
            int defaultNegativeTTL = 10;
            String ttlString = null;
            try
            {
                ttlString = Security.getProperty("networkaddress.cache.ttl");
            }
            catch (RuntimeException re)
            {
                Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the Java security property networkaddress.cache.ttl:", re);
            }
            if (ttlString != null && ttlString.length() > 0)
            {
                try
                {
                    defaultTTL = Integer.parseInt(ttlString);
                    if (defaultTTL < 0 || defaultTTL > 86400)
                        defaultTTL = 86400;
                }
                catch (RuntimeException re)
                {
                    Trace.fireTrace(128, "[JCoAPI] Default value \""+ttlString+"\" for property jco.ni.dnscache.ttl is not an integer");
                }
            }
            try
            {
                // ttlString is reset first, so if reading the negative TTL throws, the positive
                // TTL string is not parsed again as the negative value.
                ttlString = null;
                ttlString = Security.getProperty("networkaddress.cache.negative.ttl");
            }
            catch (RuntimeException re)
            {
                Trace.fireTrace(128, "[JCoAPI] Exception occurred while retrieving the Java security property networkaddress.cache.negative.ttl:", re);
            }
            if (ttlString != null && ttlString.length() > 0)
            {
                try
                {
                    // Out-of-range values are clamped to 86400, not back to the default of 10;
                    // e.g. "-1" yields 86400.
                    defaultNegativeTTL = Integer.parseInt(ttlString);
                    if (defaultNegativeTTL < 0 || defaultNegativeTTL > 86400)
                        defaultNegativeTTL = 86400;
                }
                catch (RuntimeException re)
                {
                    Trace.fireTrace(128, "[JCoAPI] Default value \""+ttlString+"\" for property jco.ni.dnscache.negative.ttl is not an integer");
                }
            }
            // Both TTLs are stored as decimal strings, e.g. "86400" and "10" when no security
            // properties are set.
            setSystemProperty("jco.ni.dnscache.ttl", Integer.toString(defaultTTL));
            setSystemProperty("jco.ni.dnscache.negative.ttl", Integer.toString(defaultNegativeTTL));
        }
        catch (RuntimeException re)
        {
            if (nativeLibraryLoadFailure)
                Trace.fireTraceCritical("[JCoAPI] Exception while reading system properties:", re);
        }
    }

    /**
     * Handles jco.trace.format here and delegates every other key to the superclass, returning
     * whether the key is known. "log4j" starts the Log4j writer, and "jco" stops it only if the
     * previous method was "log4j". Any other value throws error 131 before tracingMethod changes.
     */
    boolean processPublicProperty(String key, String value)
    {
        boolean isPropertyDefined = true;
        if ("jco.trace.format".equals(key))
        {
            if ("log4j".equals(value))
            {
                Log4jTraceWriter.initialize();
            }
            else if ("jco".equals(value))
            {
                if ("log4j".equals(tracingMethod))
                {
                    Log4jTraceWriter.uninitialize();
                }
            }
            else
            {
                throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "\"log4j\" and \"jco\" are the only allowed values for property jco.trace.format");
            }
            // Records the last accepted format, so a later "jco" knows whether Log4j tracing has
            // to be undone.
            tracingMethod = value;
        }
        else
        {
            isPropertyDefined = super.processPublicProperty(key, value);
        }
        return isPropertyDefined;
    }

    protected void updateDestinationDataProvider(DestinationDataProvider provider)
    {
        // The destination manager created in initialize applies the new provider.
        destinationManager.updateDestinationDataProvider(provider);
    }

    protected void updateTenantProvider(TenantProvider provider)
    {
        // Only the tenant manager applies the new provider.
        tenantManager.updateTenantProvider(provider);
    }

    protected void updateServerDataProvider(ServerDataProvider provider)
    {
        // Goes to the server factory built in initialize, which must already have run.
        serverFactory.updateServerDataProvider(provider);
    }

    /**
     * Registers a property-file provider as the default, then builds the factory with whatever
     * provider RuntimeEnvironment reports afterwards, rather than using defProvider directly.
     */
    StandaloneServerFactory createServerFactory()
    {
        try
        {
            String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
            ServerDataProvider defProvider = new PropertyFileServerDataProvider(directory);
            RuntimeEnvironment.setDefaultServerDataProvider(defProvider);
        }
        catch (FileNotFoundException fnfe)
        {
            // A FileNotFoundException from the provider constructor becomes JCO_ERROR_RESOURCE
            // (106) with the original message text.
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", fnfe.toString());
        }

        ServerDataProvider provider = RuntimeEnvironment.getServerDataProvider();
        return new StandaloneServerFactory(provider, serverManager);
    }

    /**
     * Acts only when the provider differs by identity from the current one. Under contextMutex,
     * any existing contexts are handed to a SessionFinalizer job and replaced by an empty map, and
     * the timeout checker is reset to the current map in either case. The provider update itself
     * runs outside the lock and also runs when the provider is unchanged.
     */
    final void updateSessionRefProvider(SessionReferenceProvider provider)
    {
        if (provider != sessionManager.getSessionReferenceProvider())
        {
            synchronized (contextMutex)
            {
                if (contexts.size() > 0)
                {
                    startAutoJob(new SessionFinalizer(autoJobRunner, contexts));
                    contexts = new ConcurrentHashMap<String, Context>();
                }
                sessionManager.getTimeoutChecker().reset(contexts, true);
            }
        }
        sessionManager.updateSessionRefProvider(provider);
    }

    DefaultSessionManager getSessionManager()
    {
        // initialize always assigns a DefaultSessionManager, so the cast holds once initialization
        // has run.
        return (DefaultSessionManager) sessionManager;
    }

    protected DefaultDestinationManager getDestinationManager()
    {
        return destinationManager;
    }

    /**
     * Follows the same pattern as createServerFactory: the property-file provider becomes the
     * default, and the manager uses the provider RuntimeEnvironment returns.
     */
    private DefaultDestinationManager createDestinationManager()
    {
        try
        {
            String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
            DestinationDataProvider defProvider = new PropertyFileDestinationDataProvider(directory);
            RuntimeEnvironment.setDefaultDestinationDataProvider(defProvider);
        }
        catch (FileNotFoundException fnfe)
        {
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", fnfe.toString());
        }

        DestinationDataProvider provider = RuntimeEnvironment.getDestinationDataProvider();
        return new DefaultDestinationManager(provider);
    }

    protected String getRuntimeParameter(String parameter)
    {
        // Runtime parameters come straight from JVM system properties; an unset name yields null.
        return System.getProperty(parameter);
    }

    /**
     * Static, so it is shared by every instance in this class loader. It is set only after a
     * successful load, so a failed attempt is retried on the next call.
     */
    private static boolean initializedJniLib = false;

    /**
     * The clazz argument is not used. A non-blank jco.library value, trimmed, is loaded as-is with
     * System.load; otherwise loadJCoLibrary searches for the library. Only UnsatisfiedLinkError
     * records its message in nativeLibraryPath before being rethrown. Other errors, such as the
     * illegal-archive ExceptionInInitializerError, propagate without updating it.
     */
    protected boolean registerNativeMethods(Class<?> clazz)
    {
        if (!initializedJniLib)
        {
            try
            {
                String jcolib = System.getProperty("jco.library", "").trim();
                if (jcolib.length() == 0)
                     nativeLibraryPath = loadJCoLibrary();
                else
                {
                    nativeLibraryPath = jcolib;
                    System.load(jcolib);
                }
    
                initializedJniLib = true;
            }
            catch (UnsatisfiedLinkError ule)
            {
                nativeLibraryPath = "not loaded, caused by " + ule.toString();
                throw(ule);
            }
        }
        return true;
    }

    /**
     * The library base name and the two archive names accepted by the archive-name check: the
     * exact standalone jar name, or any jar whose name starts with JCO_OSGI_BASENAME.
     */
    private static final String JCO_LIB_BASENAME = "sapjco3";
    private static final String JCO_SA_JARNAME = JCO_LIB_BASENAME + ".jar";
    private static final String JCO_OSGI_BASENAME = "com.sap.conn.jco";

    /**
     * Tries, in order: System.loadLibrary for an unresolved bundle URL, the archive's own
     * directory, a platform subdirectory next to it, each java.library.path entry, and finally
     * System.loadLibrary. It returns the canonical path that was loaded, or "System-defined path
     * to <name>" when the JVM chose the file. An UnsatisfiedLinkError from a file that exists ends
     * the search.
     */
    private static String loadJCoLibrary() {

        URL myUrl = null;
        String myResourceName = null;
        String myUrlProtocol = null;

        {
            // determine URL and protocol of the JCo classes (fragments)
            try {
                Class<?> myClass = DefaultJCoRuntime.class;
                // For example "com/sap/conn/jco/rt/DefaultJCoRuntime.class". It locates where this
                // class was loaded from, and its length is later cut off the end of the URL path.
                myResourceName = myClass.getName().replace('.', '/') + ".class";
                myUrl = myClass.getClassLoader().getResource(myResourceName);
                myUrlProtocol = myUrl.getProtocol();
                // Bundle URLs are resolved by reflection through FileLocator.resolve, or
                // Platform.resolve if FileLocator cannot be loaded. If anything here throws,
                // including a null class loader or URL, the protocol stays as far as it got and
                // the search goes on.
                if ("bundleresource".equals(myUrlProtocol)) {
                    // resolve the bundle resource URL via the Eclipse runtime
                    Class<?> classURLResolver;
                    try {
                        classURLResolver = myClass.getClassLoader().loadClass("org.eclipse.core.runtime.FileLocator");
                    }
                    catch(Throwable t) {
                        classURLResolver = myClass.getClassLoader().loadClass("org.eclipse.core.runtime.Platform");
                    }
                    Method methodResolve = classURLResolver.getDeclaredMethod("resolve", URL.class);
                    myUrl = (URL) methodResolve.invoke(classURLResolver, myUrl);
                    myUrlProtocol = myUrl.getProtocol();
                }
            } catch (Throwable ignored) {
                // resolution failed, continue with what is known so far
            }
        }

        // bundle resource could not be resolved to a file
        if ("bundleresource".equals(myUrlProtocol)) {
            // try standard method
            try {
                // The protocol is neither jar nor file here, so if this fails only the
                // java.library.path scan and the final loadLibrary remain.
                System.loadLibrary(JCO_LIB_BASENAME);
                String fullname = System.mapLibraryName(JCO_LIB_BASENAME);
                return new StringBuilder(fullname.length() + 22).append("System-defined path to ").append(fullname).toString();
            } catch(Throwable t) {
                // no success, let's manually search for and load the library file
            }
        }

        // direct library file access

        OS os = OS.unknown;
        String libname = null;
        {
            // determine OS from "os.name" and OS-specific library name from that
            try {
                // Lowercased with Locale.ENGLISH so matching does not depend on the default
                // locale. For example, "Windows 10" gives sapjco3.dll, "Linux" gives libsapjco3.so
                // and "Mac OS X" gives libsapjco3.dylib. The StringBuilder sizes only reserve room
                // for the added prefix and suffix.
                String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
                if (osName.startsWith("windows")) {
                    os = OS.Windows;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 4).append(JCO_LIB_BASENAME).append(".dll").toString();
                } else if (osName.startsWith("linux")) {
                    os = OS.Linux;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 6).append("lib").append(JCO_LIB_BASENAME).append(".so").toString();
                } else if (osName.startsWith("mac")) {
                    os = OS.macOS;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 9).append("lib").append(JCO_LIB_BASENAME).append(".dylib").toString();
                } else if (osName.startsWith("aix")) {
                    os = OS.AIX;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 6).append("lib").append(JCO_LIB_BASENAME).append(".so").toString();
                } else if (osName.startsWith("hp-ux")) {
                    os = OS.HPUX;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 6).append("lib").append(JCO_LIB_BASENAME).append(".so").toString();
                } else if (osName.startsWith("sunos")) {
                    os = OS.SunOS;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 6).append("lib").append(JCO_LIB_BASENAME).append(".so").toString();
                } else if (osName.startsWith("z/os")) {
                    os = OS.zOS;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 6).append("lib").append(JCO_LIB_BASENAME).append(".so").toString();
                } else if (osName.equals("os400") || osName.equals("os/400")) {
                    // OS400 needs an exact name match, unlike the prefix checks above.
                    os = OS.OS400;
                    libname = new StringBuilder(JCO_LIB_BASENAME.length() + 6).append("lib").append(JCO_LIB_BASENAME).append(".so").toString();
                } else {
                    os = OS.unknown;
                    // Unknown systems and failures reading os.name both fall back to the JVM's own
                    // library naming.
                    libname = System.mapLibraryName(JCO_LIB_BASENAME);
                }
            } catch (Throwable t) {
                os = OS.unknown;
                libname = System.mapLibraryName(JCO_LIB_BASENAME);
            }
        }

        int strLen = 0;
        String path = null;
        File file = null;
        // Only jar and file URLs give a filesystem directory to search next to the classes.
        if ("jar".equals(myUrlProtocol) || "file".equals(myUrlProtocol)) {

            {
                // determine library path: from URL, cut out resource name at end and then decide between file archive ("jar") and file ("file") 
                try {
                    // Decodes escapes such as "%20" into spaces. URLDecoder also turns '+' into a
                    // space.
                    path = URLDecoder.decode(myUrl.getFile(), "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                    // shouldn't happen anyway
                }
                if (null == path) {
                    // fall back to the undecoded file part
                    path = myUrl.getFile();
                }
                // remove class resource path at end of URL
                path = path.substring(0, path.length() - myResourceName.length());
                if (path.startsWith("jar:")) {
                    path = path.substring(4);
                }
                // Example: getFile()
                // "file:/opt/jco/sapjco3.jar!/com/sap/conn/jco/rt/DefaultJCoRuntime.class" becomes
                // "file:/opt/jco/sapjco3.jar!/" once the resource name is cut, and
                // "/opt/jco/sapjco3.jar!/" after this prefix is stripped.
                if (path.startsWith("file:")) {
                    path = path.substring(5);
                }
                if (File.separatorChar != '/') {
                    path = path.replace(File.separatorChar, '/');
                }
                if ("jar".equals(myUrlProtocol)) {
                    // check the archive name to detect renamed or repackaged archives
                    String jarname = null;
                    // The jar name lies between the last '/' before '!' and the '!'.
                    // "/opt/jco/sapjco3.jar!/" gives jarname "sapjco3.jar" and path "/opt/jco/".
                    // Without a '!', the whole tail after the last '/' is the name.
                    int endIndex = path.lastIndexOf('!');
                    if (endIndex < 0) {
                        endIndex = path.length();
                    }
                    int startIndex = path.lastIndexOf('/', endIndex);
                    if (startIndex >= 0) {
                        jarname = path.substring(startIndex + 1, endIndex);
                        path = path.substring(0, startIndex + 1);
                    } else {
                        jarname = path;
                        path = "";
                    }
                    // A renamed archive passes only when a Surefire or Eclipse JUnit runner
                    // package is already defined. This error is not inside a try, so it leaves
                    // loadJCoLibrary and registerNativeMethods directly.
                    if (!jarname.equals(JCO_SA_JARNAME) 
                            && !jarname.startsWith(JCO_OSGI_BASENAME) 
                            && null == Package.getPackage("org.apache.maven.surefire.booter") // allow running under Maven Surefire
                            && null == Package.getPackage("org.eclipse.jdt.internal.junit.runner") // allow running under Eclipse JUnit
                    ) {
                        throw new ExceptionInInitializerError("Illegal JCo archive \"" + jarname + "\". It is not allowed to rename or repackage the original archive \"" + JCO_SA_JARNAME + "\".");
                    }
                }
            }
            // First looks for the library right beside the archive or class root, e.g.
            // "/opt/jco/libsapjco3.so". strLen is kept as the base size for the subdirectory paths
            // below. Other Throwables, such as I/O failures from getCanonicalPath, are ignored so
            // the search continues.
            try {
                // check if there is a native library file available in the same directory as the archive
                strLen = path.length() + libname.length();
                file = new File(new StringBuilder(strLen).append(path).append(libname).toString());
                if (file.isFile() && file.canRead()) {
                    path = file.getCanonicalPath();
                    System.load(path);
                    return path;
                }
            } catch (UnsatisfiedLinkError ule) {
                if (os == OS.OS400) {
                    // retry with OS400 special handling
                    try {
                        // path is the canonical file path here, so subtracting libname's length
                        // leaves the directory prefix including its trailing separator, e.g.
                        // "/a/b/" from "/a/b/libsapjco3.so".
                        return loadOS400JCoLibraries(path, path.length() - libname.length());
                    } catch (Throwable t) {
                    }
                }
                throw ule;
            } catch (Throwable t) {
            }

            // Platform subdirectories are chosen from os.arch. On Windows, "amd64" or an empty
            // value gives ntamd64, "x86" gives ntintel, and anything else also gives ntamd64.
            try {
                // try native library in a platform-specific subdirectory next to the archive
                switch (os) {
                    case Windows: {
                        // try to see whether we are running on x64/amd64 or on x86, else use amd64
                        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
                        if (osArch.equals("amd64") || osArch.length() == 0) {
                            path = new StringBuilder(strLen + 8).append(path).append("ntamd64/").append(libname).toString();
                        } else if (osArch.equals("x86")) {
                            path = new StringBuilder(strLen + 8).append(path).append("ntintel/").append(libname).toString();
                        } else {
                            path = new StringBuilder(strLen + 8).append(path).append("ntamd64/").append(libname).toString();
                        }
                        break;
                    }
                    case Linux: {
                        // select the subdirectory by architecture, else use x86_64
                        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
                        // Linux defaults to linuxx86_64. Any other architecture beginning with 'p'
                        // is split by its last two letters below.
                        if (osArch.equals("amd64") || osArch.length() == 0) {
                            path = new StringBuilder(strLen + 12).append(path).append("linuxx86_64/").append(libname).toString();
                        } else {
                            // Trace: "ppc64le" has length 7, its last char is 'e' and the one
                            // before is 'l', so linuxppc64le is used and the break leaves the
                            // switch. For "ppc64" the last char is '4', so linuxppc64 is used.
                            if (osArch.charAt(0) == 'p') {
                                int idx = osArch.length();
                                if (idx > 2) {
                                    idx--;
                                    if (osArch.charAt(idx) == 'e') {
                                        idx--;
                                        if (osArch.charAt(idx) == 'l') {
                                            path = new StringBuilder(strLen + 13).append(path).append("linuxppc64le/").append(libname).toString();
                                            break;
                                        }
                                    }
                                }
                                path = new StringBuilder(strLen + 11).append(path).append("linuxppc64/").append(libname).toString();
                            } else if (osArch.equals("aarch64") || osArch.equals("arm64")) {
                                path = new StringBuilder(strLen + 13).append(path).append("linuxaarch64/").append(libname).toString();
                            } else if (osArch.equals("zarch_64") || osArch.equals("s390x")) {
                                path = new StringBuilder(strLen + 11).append(path).append("linuxs390x/").append(libname).toString();
                            } else if (osArch.equals("i386") || osArch.equals("x86")) {
                                path = new StringBuilder(strLen + 11).append(path).append("linuxintel/").append(libname).toString();
                            } else {
                                path = new StringBuilder(strLen + 12).append(path).append("linuxx86_64/").append(libname).toString();
                            }
                        }
                        break;
                    }
                    case macOS: {
                        // try to see whether we are running on x86_64, arm64, x86/i386 or PPC, else use Intel 64-bit
                        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
                        // "x86_64" or empty gives darwinintel64, and "aarch64"/"arm64" gives
                        // darwinarm64. i386, x86 and 'p' architectures get no subdirectory (null),
                        // and other values fall back to darwinintel64.
                        if (osArch.equals("x86_64") || osArch.length() == 0) {
                            path = new StringBuilder(strLen + 14).append(path).append("darwinintel64/").append(libname).toString();
                        } else if (osArch.equals("aarch64") || osArch.equals("arm64")) {
                            path = new StringBuilder(strLen + 12).append(path).append("darwinarm64/").append(libname).toString();
                        } else if (osArch.equals("i386") || osArch.equals("x86") || osArch.charAt(0) == 'p') {
                            path = null;
                        } else {
                            path = new StringBuilder(strLen + 14).append(path).append("darwinintel64/").append(libname).toString();
                        }
                        break;
                    }
                    case AIX:
                        path = new StringBuilder(strLen + 10).append(path).append("rs6000_64/").append(libname).toString();
                        break;
                    case HPUX:
                        path = new StringBuilder(strLen + 7).append(path).append("hpia64/").append(libname).toString();
                        break;
                    case SunOS: {
                        // try to see whether we are running on Intel 64-bit or Sparc 64-bit
                        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
                        // "amd64" or empty gives sunx86_64, a name starting with 's' gives sun_64,
                        // one starting with 'p' gets no subdirectory, and anything else gives
                        // sunx86_64.
                        if (osArch.equals("amd64") || osArch.length() == 0) {
                            path = new StringBuilder(strLen + 10).append(path).append("sunx86_64/").append(libname).toString();
                        } else if (osArch.charAt(0) == 's') {
                            path = new StringBuilder(strLen + 7).append(path).append("sun_64/").append(libname).toString();
                        } else if (osArch.charAt(0) == 'p') {
                            path = null;
                        } else {
                            path = new StringBuilder(strLen + 10).append(path).append("sunx86_64/").append(libname).toString();
                        }
                        break;
                    }
                    case zOS:
                        path = new StringBuilder(strLen + 9).append(path).append("os390_64/").append(libname).toString();
                        break;
                    case OS400:
                        path = new StringBuilder(strLen + 14).append(path).append("as400_pase_64/").append(libname).toString();
                        break;
                    default:
                        path = null;
                        break;
                }
                // A null path means no subdirectory exists for this OS and architecture, so the
                // search moves straight to java.library.path.
                if (null != path) {
                    file = new File(path);
                    if (file.isFile() && file.canRead()) {
                        path = file.getCanonicalPath();
                        System.load(path);
                        return path;
                    }
                }
            } catch (UnsatisfiedLinkError ule) {
                if (os == OS.OS400) {
                    // retry with OS400 special handling
                    try {
                        // As above, path is the canonical subdirectory file, so the prefix is that
                        // subdirectory.
                        return loadOS400JCoLibraries(path, path.length() - libname.length());
                    } catch (Throwable t) {
                    }
                }
                throw ule;
            } catch (Throwable t) {
            }
        }

        // Each java.library.path entry is joined to libname with the platform separator.
        // UnsatisfiedLinkError is an Error, so after the OS400 retry it escapes the outer
        // catch(Exception) and ends the search. Any other Throwable just moves on to the next
        // entry.
        try {
            // try local/system-defined directories for native library
            strLen = libname.length() + 1;
            path = System.getProperty("java.library.path", "");
            StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
            while (tokenizer.hasMoreTokens()) {
                try {
                    path = tokenizer.nextToken();
                    if (null != path && path.length() != 0) {
                        file = new File(new StringBuilder(path.length() + strLen).append(path).append(File.separatorChar).append(libname).toString());
                        if (file.isFile() && file.canRead()) {
                            path = file.getCanonicalPath();
                            System.load(path);
                            return path;
                        }
                    }
                } catch (UnsatisfiedLinkError ule) {
                    if (os == OS.OS400) {
                        // retry with OS400 special handling
                        try {
                            return loadOS400JCoLibraries(path, path.length() - libname.length());
                        } catch (Throwable t) {
                        }
                    }
                    throw ule;
                }
                catch (Throwable t) {
                    // continue with loop - try next path entry
                }
            }
        } catch(Exception t) {
            // do nothing
        }
        // finally try standard method and return
        System.loadLibrary(JCO_LIB_BASENAME);
        // Reached only when loadLibrary succeeds, since its UnsatisfiedLinkError goes up to
        // registerNativeMethods. The text names libname as derived from os.name.
        return new StringBuilder(libname.length() + 22).append("System-defined path to ").append(libname).toString();
    }

    /**
     * dirLen is the length of the directory prefix of path. libpathextension.so is loaded from
     * that directory first, then the JCo library is loaded again. Any failure propagates, and the
     * callers then rethrow their original UnsatisfiedLinkError.
     */
    private static String loadOS400JCoLibraries(String path, int dirLen) {
        // OS400: load the path extension library from the same directory before the JCo library
        System.load(new StringBuilder(dirLen + 13).append(path.substring(0, dirLen)).append("libpathextension.so").toString());
        System.load(path);
        return path;
    }

    public RfcRuntime getRfcRuntimeInstance()
    {
        // null until initialize has stored RfcApi.runtime.
        return rfcRuntimeInstance;
    }

    protected IFactoryServerManager getIServerManagerInstance()
    {
        return serverManager;
    }

    /**
     * The listener installed by setRuntimeTrace when no other listener existed; it is null while
     * none is installed.
     */
    private DefaultTrace defaultTrace = null;

    /**
     * After the new listener is added, a default trace that writes to standard output is removed,
     * so console output gives way to the user's listener. A default trace writing to a file stays.
     */
    protected void addTraceListener(JCoTraceListener listener)
    {
        super.addTraceListener(listener);
        if (null != defaultTrace && defaultTrace.isStandardOutputOn())
        {
            Trace.removeTraceListener(defaultTrace);
            defaultTrace = null;
        }
    }

    protected void removeTraceListener(JCoTraceListener listener)
    {
        super.removeTraceListener(listener);
    }

    /**
     * Level 0 removes the default trace. A nonzero level installs it only when the listener count
     * is zero, e.g. level 3 with a user listener already registered creates none, and an existing
     * default trace just receives the new path.
     */
    protected void setRuntimeTrace(int level, String path)
    {
        super.setRuntimeTrace(level, path);
        if (getTraceLevel() == 0)
        {
            if (null != defaultTrace)
            {
                Trace.removeTraceListener(defaultTrace);
                defaultTrace = null;
            }
        }
        else
        {
            if (null == defaultTrace)
            {
                if (Trace.getTraceListenerCount() == 0)
                {
                    defaultTrace = (DefaultTrace) DefaultTrace.getListener();
                    Trace.addTraceListener(defaultTrace);
                    defaultTrace.setTracePath(getTracePath());
                }
            }
            else
            {
                defaultTrace.setTracePath(getTracePath());
            }
        }
    }

    /**
     * Created lazily by startAutoJob under the lock on this runtime; initialize() is called once,
     * at creation.
     */
    private AutoJobRunner autoJobRunner = null;

    /**
     * Only the lazy creation is synchronized; addJob runs outside the lock, and its result is
     * returned.
     */
    boolean startAutoJob(AutoJobRunner.AutoJob job)
    {
        synchronized(this)
        {
            if (autoJobRunner == null)
            {
                autoJobRunner = new AutoJobRunner();
                autoJobRunner.initialize();
            }
        }
        return autoJobRunner.addJob(job);
    }


    /**
     * Task monitoring hooks do nothing in this runtime.
     */
    public void startTask(String monitorEntry)
    {
    }

    public void endTask()
    {
    }

    /**
     * Assigned once in initialize from createServerFactory.
     */
    private StandaloneServerFactory serverFactory = null;

    StandaloneServerFactory getServerFactory()
    {
        return serverFactory;
    }

    private StandaloneMessageServerFactory messageServerFactory = null;

    /**
     * Created on first use under a lock on StandaloneMessageServerFactory.class, which all
     * instances in the class loader share. If creation throws error 106, the field stays null and
     * the next call tries again.
     */
    StandaloneMessageServerFactory getMessageServerFactory()
    {
        synchronized(StandaloneMessageServerFactory.class)
        {
            if (messageServerFactory == null)
                messageServerFactory = createMessageServerFactory();
        }
        return messageServerFactory;
    }

    /**
     * The same default-provider pattern as the destination and server factories, using the same
     * directory property.
     */
    private StandaloneMessageServerFactory createMessageServerFactory()
    {
        try
        {
            String directory = System.getProperty(PROPERTY_DESTINATION_DIRECTORY, ".");
            MessageServerDataProvider defProvider = new PropertyFileMessageServerDataProvider(directory);
            RuntimeEnvironment.setDefaultMessageServerDataProvider(defProvider);
        }
        catch (FileNotFoundException exc)
        {
            throw new JCoRuntimeException(106, "JCO_ERROR_RESOURCE", exc.toString());
        }

        MessageServerDataProvider provider = RuntimeEnvironment.getMessageServerDataProvider();
        return new StandaloneMessageServerFactory(provider);
    }

    private IFactoryServerManager serverManager = null;

    /**
     * Forces the message server factory into existence, so this can throw error 106 when the
     * provider directory is missing.
     */
    protected void updateMessageServerDataProvider(MessageServerDataProvider provider)
    {
        getMessageServerFactory().updateMessageServerDataProvider(provider);
    }

    protected List<String> getServerIDs()
    {
        // The server IDs are limited to the tenant context that tenantManager currently reports.
        return getIServerManagerInstance().getServerIDs(tenantManager.getTenantContext());
    }

    protected JCoServerMonitor getServerMonitor(String serverID)
    {
        // Looks the server up within the current tenant context, so an ID from another tenant is
        // resolved there rather than globally.
        return getIServerManagerInstance().getServerMonitor(tenantManager.getTenantContext(), serverID);
    }

    protected ConnectionMonitor getConnectionMonitor()
    {
        return connectionMonitor;
    }

    protected void setPropertyValue(String key, String value) 
    {
        super.setPropertyValue(key, value);
        // After storing the value, a change to either session timeout key makes the auto job
        // runner refresh its schedule.
        if ("jco.session_timeout".equals(key) || "jco.session_timeout.check_interval".equals(key)) {
            autoJobRunner.refresh();
        }
    }
}
