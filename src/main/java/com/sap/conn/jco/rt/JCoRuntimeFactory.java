/*
 * Creates one process-wide runtime while the class initializes: it instantiates the implementation
 * class named by RuntimeEnvironment, then calls initialize and readSystemProperties.
 */
package com.sap.conn.jco.rt;

/**
 * A JCoRuntimeFactory creates instances of the {@link JCoRuntime} interface.<br>
 */
public final class JCoRuntimeFactory {

    private static final JCoRuntime runtime;

    private JCoRuntimeFactory() {
    }
    
    static {
        try {
            runtime = createRuntime();
            runtime.initialize();
            runtime.readSystemProperties();
        }
        catch (Exception ex) {
            // Any failure is rethrown unchecked, so class initialization fails and later uses of
            // this class get NoClassDefFoundError.
            throw new RuntimeException("Initialization of the JCo runtime failed: " + ex.toString(), ex);
        }
    }
    
    private static synchronized JCoRuntime createRuntime()
            throws IllegalAccessException, InstantiationException {
        
        // During static initialization the field is still null, so this goes on to instantiate the
        // class.
        JCoRuntime runtime =  getRuntime();
        if (runtime == null) {
            Class<?> clazz = RuntimeEnvironment.getRuntimeImplementation();
            runtime = (JCoRuntime) clazz.newInstance();
        }
        return runtime;
    }
    
    /**
     * Gets the installed JCoRuntime implementation.<br>
     * @return the JCoRuntime implementation
     */
    public static JCoRuntime getRuntime() {
        return runtime;
    }
}
