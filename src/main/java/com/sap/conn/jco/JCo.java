/*
 * Holds one process-wide runtime that is loaded by reflection when the class initialises, and
 * forwards every public static call to it. The static initialiser calls createJCo with a factory
 * class name. createJCo calls that class's static no-argument getRuntime method and stores the
 * result in the shared runtime field. Every other method reaches that field through get(), so all
 * of them act on whichever runtime is current. setRuntime can change the field only while it is
 * empty or to clear it.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Abstract with a private constructor, so code outside this class body can neither instantiate nor
 * subclass it; it is used only through its static members.
 */
public abstract class JCo {

	/**
	 * Null until createJCo succeeds, and null again after setRuntime(null); while null, every
	 * delegating method throws NullPointerException when it dereferences get().
	 */
	private	static JCoInterface runtime;
	
	static {
		// Runs once, on first use of the class, and ignores the return value because createJCo has
		// already stored it. A failure surfaces as ExceptionInInitializerError wrapping the
		// RuntimeException.
		createJCo("com.sap.conn.jco.rt.JCoRuntimeFactory");
	}
	
	// Loads the runtime implementation through its factory's static getRuntime() method
	private static synchronized JCoInterface createJCo(String strRt) {
		// The null check means a runtime is loaded at most once; being synchronized, the method
		// cannot load twice from two threads.
		if (runtime == null) {
			// Every failure in this block is wrapped in a RuntimeException: class not found, no
			// public getRuntime, an exception thrown inside it, or a result that is not a
			// JCoInterface.
			try {
				Class<?> rt = Class.forName(strRt);
				Method method = rt.getMethod("getRuntime", new Class[0]);
				// The null receiver treats getRuntime as a static method, and the empty argument
				// array matches its empty parameter list.
				runtime = (JCoInterface) method.invoke(null, new Object[0]);
				
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return runtime;
	}

	private JCo() {
	}

	/**
	 * Package-private accessor that every public method goes through; it never reloads, so it
	 * returns null after setRuntime(null).
	 */
	static JCoInterface get() {
		return runtime;
	}
	
	/**
	 * Example: with runtime R set, setRuntime(S) throws IllegalStateException, whereas
	 * setRuntime(null) followed by setRuntime(S) installs S.
	 */
	static void setRuntime(JCoInterface ifJCo) {
		if (runtime == null || ifJCo == null) {
			runtime = ifJCo;
		} else {
			throw new IllegalStateException("Illegally attempting to overwrite the JCo runtime");
		}
	}

	public static String getVersion() {
		return get().getVersion();
	}

	static JCoDestinationManager getDestinationManager() {
		return get().getDestinationManager();
	}
	
	public static JCoCustomRepository createCustomRepository(String name) {
		return get().createCustomRepository(name);
	}

	public static JCoRecordMetaData createRecordMetaData(String recordName) {
		return get().createRecordMetaData(recordName);
	}

	public static JCoRecordMetaData createRecordMetaData(String recordName, int spread) {
		return get().createRecordMetaData(recordName, spread);
	}
	
	public static JCoRecordMetaData createRecordMetaData(JCoRecordMetaData recordMetaData) {
		return get().createRecordMetaData(recordMetaData);
	}

	public static JCoListMetaData createListMetaData(String recordName) {
		return get().createListMetaData(recordName);
	}
	
	public static JCoListMetaData createListMetaData(String recordName, int spread) {
		return get().createListMetaData(recordName, spread);
	}	
	
	public static JCoListMetaData createListMetaData(JCoListMetaData recordMetaData) {
		return get().createListMetaData(recordMetaData);
	}	
	
	public static JCoClassMetaData createClassMetaData(String className, String[] superclassNames, String[] interfaceNames, int fieldCount) {
		return get().createClassMetaData(className, superclassNames, interfaceNames, fieldCount);
	}
	
	/**
	 * Shortcut that passes null superclass names, null interface names and a field count of 0 to
	 * the runtime.
	 */
	public static JCoClassMetaData createClassMetaData(String className) {
		return get().createClassMetaData(className, null, null, 0);
	}
	
	public static JCoClassMetaData createClassMetaData(JCoClassMetaData classMetaData) {
		return get().createClassMetaData(classMetaData);
	}		
	
	
	/**
	 * Same as the seven-argument overload, with supportsASXML fixed at false.
	 */
	public static JCoFunctionTemplate createFunctionTemplate(String functionName, JCoListMetaData import_parameters, JCoListMetaData export_parameters, JCoListMetaData changing_parameters, JCoListMetaData table_parameters, AbapException[] exceptions) throws IllegalArgumentException {
		return get().createFunctionTemplate(functionName, import_parameters, export_parameters, changing_parameters, table_parameters, exceptions, false);
	}
	
	public static JCoFunctionTemplate createFunctionTemplate(String functionName, JCoListMetaData importParameters, JCoListMetaData exportParameters, JCoListMetaData changingParameters, JCoListMetaData tableParameters, AbapException[] exceptions, boolean supportsASXML) throws IllegalArgumentException {
		return get().createFunctionTemplate(functionName, importParameters, exportParameters, changingParameters, tableParameters, exceptions, supportsASXML);
	}
		
	public static JCoStructure createStructure(JCoRecordMetaData recordMetaData) throws IllegalArgumentException {
		return get().createStructure(recordMetaData);
	}

	public static JCoStructure createStructure(JCoTable listMetaData, int index) throws IllegalArgumentException {
		return get().createStructure(listMetaData, index);
	}
	
	public static JCoTable createTable(JCoRecordMetaData listMetaData) throws IllegalArgumentException {
		return get().createTable(listMetaData);
	}
	
	/**
	 * Delegates to the runtime's constructAbapObject and passes initialValues through unchanged;
	 * conversion failures surface as ConversionException.
	 */
	public static JCoAbapObject createAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues) throws ConversionException {
		return get().constructAbapObject(classMetaData, initialValues);
	}
	
	public static JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes) {
		return get().createFunctionUnit(unitID, unitAttributes);
	}
	
	public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes unitAttributes) {
		return get().createFunctionUnit(unitAttributes);
	}

	public static JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes) {
		return get().createRequestUnit(unitID, unitAttributes);
	}
	
	public static JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes) {
		return get().createRequestUnit(unitAttributes);
	}

	public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		return get().createBackgroundUnitAttributes();
	}

	public static JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType) {
		return get().createUnitIdentifier(unitID, unitType);
	}
	
	public static List<String> getRepositoryIDs() {
		return get().getRepositoryIDs();
	}

	public static JCoRepository getRepository(String repositoryDestinationID) throws JCoRuntimeException {
		return get().getRepository(repositoryDestinationID);
	}

	public static List<String> getDestinationIDs() {
		return get().getDestinationIDs();
	}

	public static List<String> getCustomDestinationIDs(String repositoryID) throws JCoRuntimeException
	{
		return get().getCustomDestinationIDs(repositoryID);
	}

	public static String getRepositoryDestinationID(String destinationID) throws JCoRuntimeException {
		return get().getRepositoryDestinationID(destinationID);
	}

	public static JCoDestinationMonitor getDestinationMonitor(String destinationID) throws JCoRuntimeException {
		return get().getDestinationMonitor(destinationID);
	}

	public static JCoDestinationMonitor getRepositoryDestinationMonitor(String repositoryID) throws JCoRuntimeException {
		return get().getRepositoryDestinationMonitor(repositoryID);
	}

	public static List<String> getServerIDs() {
		return get().getServerIDs();
	}
	
	public static JCoServerMonitor getServerMonitor(String serverID) throws JCoRuntimeException {
		return get().getServerMonitor(serverID);
	}

	
	public static JCoConnectionMonitor getConnectionMonitor() throws JCoRuntimeException {
		return get().getConnectionMonitor();
	}

	public static JCoThroughput createThroughput() {
		return get().createThroughput();
	}

	/**
	 * Middleware properties and plain properties are read and written through different runtime
	 * methods, so a name set through one pair is not assumed to be visible through the other.
	 */
	public static String getMiddlewareProperty(String name) {
		return get().getMiddlewarePropertyValue(name);
	}

    public static String getProperty(String name) {
        return get().getPropertyValue(name);
    }

	public static void setMiddlewareProperty(String name, String value)	throws JCoRuntimeException {
		get().setMiddlewarePropertyValue(name, value);
	}
    
    public static void setProperty(String name, String value)   throws JCoRuntimeException {
        get().setPropertyValue(name, value);
    }

	public static void addTraceListener(JCoTraceListener listener) {
		get().addTraceListener(listener);
	}
	
	
	public static void removeTraceListener(JCoTraceListener listener) {
		get().removeTraceListener(listener);
	}
		

	/**
	 * Forwards to setRuntimeTrace; getTraceLevel and getTracePath query the runtime's current
	 * trace settings.
	 */
	public static void setTrace(int level, String traceDirectory) {
		get().setRuntimeTrace(level, traceDirectory);
	}

	public static int getTraceLevel() {
		return get().getTraceLevel();
	}


	public static String getTracePath() {
		return get().getTracePath();
	}

    /**
     * Declares the checked JCoException, so callers must catch or rethrow it.
     */
    public static JCoRepositoryQueryResult queryMetaDataSet(JCoRepository repository, List<String> filterFunctions, List<String> filterTables, List<String> filterStructures) throws JCoException {
        return get().queryMetaDataSet(repository, filterFunctions, filterTables, filterStructures);
    }
}
