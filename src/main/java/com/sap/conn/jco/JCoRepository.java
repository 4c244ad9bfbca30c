package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Provides and caches the metadata of functions, structures, tables and ABAP classes.
 */
public interface JCoRepository {

	/** Returns the name of the repository. */
	public String getName();

	/** Returns the template of the named function, or null when it does not exist. */
	public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

	/** Returns the metadata of all parameters of the named function, or null. */
	public JCoListMetaData getFunctionInterface(String functionName) throws JCoException;

	/** Returns a new function object for the named function, or null. */
	public JCoFunction getFunction(String functionName) throws JCoException;

	/** Returns a new request object for the named function, or null. */
	public JCoRequest getRequest(String functionName) throws JCoException;

	/** Returns the metadata of the named structure or table, or null. */
	public JCoRecordMetaData getRecordMetaData(String recordName) throws JCoException;

	/** Returns the metadata of the named structure, or null. */
	public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException;

	/** Returns the metadata of the named ABAP class, or null. */
	public JCoClassMetaData getClassMetaData(String className) throws JCoException;

	/** Returns the named function template if it is in the cache, else null; never queries. */
	public JCoFunctionTemplate getFunctionTemplateFromCache(String functionName);

	/** Removes the named function template from the cache. */
	public void removeFunctionTemplateFromCache(String functionName);

	/** Removes the named record metadata from the cache. */
	public void removeRecordMetaDataFromCache(String recordName);

	/** Removes the named class metadata from the cache. */
	public void removeClassMetaDataFromCache(String className);

	/** Removes the metadata that changed in the backend from the cache; returns their number. */
	public int removeOutdatedMetaDataFromCache() throws JCoException;

	/** Removes all metadata from the cache. */
	public void clear();

	/** Returns the names of the cached function templates. */
	public String[] getCachedFunctionTemplateNames();

	/** Returns the names of the cached record metadata. */
	public String[] getCachedRecordMetaDataNames();

	/** Returns the names of the cached class metadata. */
	public String[] getCachedClassMetaDataNames();

	/** Tells whether the repository holds metadata of a Unicode system. */
	public boolean isUnicode();

	/** Returns the monitor of this repository. */
	public JCoRepositoryMonitor getMonitor();

	/** Reads metadata from reader into the cache. */
	public void load(Reader reader) throws IOException;

	/** Writes the cached metadata to writer. */
	public void save(Writer writer) throws IOException;

}
