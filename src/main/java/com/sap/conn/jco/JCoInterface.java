/*
 * Declares the abstract runtime contract behind the JCo entry points. A concrete subclass supplies
 * version info, destination and repository lookup, metadata and data-container factories,
 * background unit creation, monitors, property access and tracing. Every member is protected
 * abstract except setRuntime, a static hook that passes a subclass instance on to JCo.setRuntime.
 * The class keeps no state of its own, so all behaviour comes from the registered subclass.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public abstract class JCoInterface 
{
    protected abstract String getVersion();
    
    protected abstract JCoDestinationManager getDestinationManager();
    
    /**
     * beginSequence and endSequence are declared as a pair on one destination, and isStateful is
     * the matching query. Only endSequence declares the checked JCoException, so callers need a
     * handler only when ending a sequence.
     */
    protected abstract void beginSequence(JCoDestination destination);
    protected abstract void endSequence(JCoDestination destination) throws JCoException;
    protected abstract boolean isStateful(JCoDestination destination);
    
    protected abstract JCoCustomRepository createCustomRepository(String id);

    /**
     * Each metadata kind has three overloads: a template name, a template name with a length, or
     * an existing metadata instance as the source.
     */
    protected abstract JCoRecordMetaData createRecordMetaData(String template);
    protected abstract JCoRecordMetaData createRecordMetaData(String template, int length);
    protected abstract JCoRecordMetaData createRecordMetaData(JCoRecordMetaData original);
    
    protected abstract JCoListMetaData createListMetaData(String template);
    protected abstract JCoListMetaData createListMetaData(String template, int length);
    protected abstract JCoListMetaData createListMetaData(JCoListMetaData original);
    
    protected abstract JCoClassMetaData createClassMetaData(String name, String[] superClassNames, String[] interfaceNames, int type);
    protected abstract JCoClassMetaData createClassMetaData(JCoClassMetaData original);
    
    /**
     * Builds a function template from four parameter lists, an exception array and a remote flag.
     */
    protected abstract JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData importParams, JCoListMetaData exportParams, JCoListMetaData changingParams, JCoListMetaData tables, AbapException[] exceptions, boolean remote);
    
    /**
     * Unit factories come in pairs, with and without a leading string argument, and each takes
     * background unit attributes such as those from createBackgroundUnitAttributes.
     */
    protected abstract JCoFunctionUnit createFunctionUnit(String name, JCoBackgroundUnitAttributes buAttrs);
    protected abstract JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes buAttrs);
    protected abstract JCoRequestUnit createRequestUnit(String stores, JCoBackgroundUnitAttributes buAttrs);
    protected abstract JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes buAttrs);
    protected abstract JCoBackgroundUnitAttributes createBackgroundUnitAttributes();
    protected abstract JCoUnitIdentifier createUnitIdentifier(String id, JCoUnitIdentifier.Type type);
    
    protected abstract JCoStructure createStructure(JCoRecordMetaData recordMetaData);
    /**
     * Takes a table and a row index in place of record metadata.
     */
    protected abstract JCoStructure createStructure(JCoTable table, int rowIndex);
    
    protected abstract JCoTable createTable(JCoRecordMetaData metaData);
    protected abstract JCoAbapObject constructAbapObject(JCoClassMetaData metaData, Map<String, Object> components);
    
    protected abstract List<String> getRepositoryIDs(); 
    protected abstract JCoRepository getRepository(String id);
    
    protected abstract List<String> getDestinationIDs();
    
    protected abstract List<String> getCustomDestinationIDs(String type);
    
    protected abstract String getRepositoryDestinationID(String id);    
    
    /**
     * Destination monitors can be looked up either by destination ID or by repository ID.
     */
    protected abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);
    protected abstract JCoDestinationMonitor getRepositoryDestinationMonitor(String repositoryID); 
    
    protected abstract List<String> getServerIDs();
    protected abstract JCoServerMonitor getServerMonitor(String serverID);

    protected abstract JCoConnectionMonitor getConnectionMonitor();
    
    protected abstract JCoThroughput createThroughput();
    
    /**
     * Middleware properties and the class's own properties have separate getters and setters, all
     * keyed by name.
     */
    protected abstract String getMiddlewarePropertyValue(String name);
    protected abstract String getPropertyValue(String name); 
    protected abstract void setMiddlewarePropertyValue(String name, String value); 
    protected abstract void setPropertyValue(String name, String value); 
       
    protected abstract void addTraceListener(JCoTraceListener traceListener);
    protected abstract void removeTraceListener(JCoTraceListener traceListener);
    /**
     * Sets the level and the path in one call, while getTraceLevel and getTracePath read them
     * separately.
     */
    protected abstract void setRuntimeTrace( int level, String path);
    protected abstract int getTraceLevel();
    protected abstract String getTracePath();    
    
    protected abstract com.sap.conn.jco.JCoRepositoryQueryResult queryMetaDataSet(
                                    JCoRepository repository, 
                                    List<String> queryFunctions, 
                                    List<String> metaDataSets,
                                    List<String> packages) throws JCoException;
    
    /**
     * Static and protected, so only subclasses and this package can register a runtime through it.
     */
    protected static void setRuntime(JCoInterface jcoRuntime)
    {
        JCo.setRuntime(jcoRuntime);
    }
}
