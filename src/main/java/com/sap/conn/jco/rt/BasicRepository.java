package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;
import com.sap.conn.jco.rt.json.RepReader;
import com.sap.conn.jco.rt.json.RepWriter;
import com.sap.conn.jco.util.StringUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BasicRepository implements JCoRepository, RepositoryProvider
{
	/**
	 * The numeric value has no pattern to rely on; it only has to change when the serialized form
	 * changes.
	 */
	static final long serialVersionUID = 310720221004L;
	
    protected String name;

    protected boolean containsUnicodeInfo = true;
    protected int checkInterval = 0;

    private MetaDataStorage storage = null;
    private BasicRepositoryMonitor monitor = null;
    
    long creationTimestamp;	 
    long lastAccessTimestamp;
    TenantContext context;

    BasicRepository(TenantContext context, String name)
    {
        this.name = name;
        this.context = context;
        // Storage is created per repository and is given this repository as its owner.
        storage = new MetaDataStorage(this);
        creationTimestamp = System.currentTimeMillis();
        // Starts equal to the creation time, so a repository that is never used reports its
        // creation time as its last access.
        lastAccessTimestamp = creationTimestamp;
    }

    @Override
    public JCoRepository getRepository()
    {
        return this;
    }

    /**
     * get name of Repository
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Returns the check interval.
     * @return check interval
     */
    public int getCheckInterval()
    {
        return checkInterval;
    }

    /**
     * Stores the function template into the cache
     * @param functionTemplate the template to store
     * @return previous entry, null if none cached
     */
    JCoFunctionTemplate addFunctionTemplate(JCoFunctionTemplate functionTemplate)
    {
        // Every repository operation refreshes this timestamp, which the monitor reports as the
        // last access. The update is done even when the call then fails.
        lastAccessTimestamp = System.currentTimeMillis();
        try
        {
            // Only AbapFunctionTemplate instances can be stored. Any other JCoFunctionTemplate
            // implementation fails the cast and is reported as an illegal argument, error 131,
            // instead of a ClassCastException.
            AbapFunctionTemplate removed = storage.saveFunctionTemplate((AbapFunctionTemplate) functionTemplate);
            return removed;
        }
        catch (ClassCastException cce)
        {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only function templates created by JCo.createFunctionTemplate(...) can be saved in repository cache");
        }
    }

    /**
     * Stores the record meta data into the cache
     * @param recordMetaData the meta data to store
     * @return previous entry, null if none cached
     */
    DefaultRecordMetaData addRecordMetaData(JCoRecordMetaData recordMetaData)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        // The metadata is locked before the cast and store. If the cast fails, the caller's object
        // stays locked even though nothing was cached.
        recordMetaData.lock();
        try
        {
            // The cast limits the cache to DefaultRecordMetaData. Other implementations of the
            // interface are rejected with error 131.
            DefaultRecordMetaData removed = storage.saveRecordMetaData((DefaultRecordMetaData) recordMetaData);
            return removed;
        }
        catch (ClassCastException cce)
        {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only metadata created by JCo.createRecordMetaData(...) can be saved in repository cache");
        }
    }

    /**
     * Stores the class meta data into the cache
     * @param classMetaData the meta data to store
     * @return previous entry, null if none cached
     */
    DefaultClassMetaData addClassMetaData(JCoClassMetaData classMetaData)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        // The metadata is locked before the cast and store, as for record metadata. A rejected
        // instance is left locked.
        classMetaData.lock();
        try
        {
            // The cast limits the cache to DefaultClassMetaData. Other implementations of the
            // interface are rejected with error 131.
            DefaultClassMetaData removed = storage.saveClassMetaData((DefaultClassMetaData) classMetaData);
            return removed;
        }
        catch (ClassCastException cce)
        {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only metadata created by JCo.createClassMetaData(...) can be saved in repository cache");
        }
    }

    //	----------------- Function Procedure and Structure Definitions ---------------------

    /**
     * Retrieve a function template specified by name.
     * @param functionName the function of interest
     * @return A valid function template or null if an invalid function name was passed.
     * @throws JCoException if the metadata could not be retrieved
     * @see JCoRepository#getFunctionTemplate(String)
     */
    @Override
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (functionName == null)
            throw new IllegalArgumentException("Provide a valid function name: null is not allowed");

        // Names are right-trimmed before lookup, so "BAPI_X   " and "BAPI_X" resolve to the same
        // cache entry. Leading blanks are kept and make a different key.
        return storage.loadFunctionTemplate(StringUtil.rightTrim(functionName));
    }

    /**
     * Retrieve a function template from the cache, if it is not contained in the cache
     * null is returned.
     * @param functionName name of the function
     * @see #removeFunctionTemplateFromCache(String)
     * @see JCoRepository#getFunctionTemplate(String)
     */
    public final JCoFunctionTemplate getFunctionTemplateFromCache(String functionName)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (functionName == null)
            throw new IllegalArgumentException("Provide a valid function name: null is not allowed");

        // Only the cache is consulted here, never a load path, so a miss returns null instead of
        // throwing JCoException.
        return storage.loadFunctionTemplateFromCache(StringUtil.rightTrim(functionName));
    }

    /**
     * Retrieve a function Interface,
     * specified by name.
     * @param functionName the function of interest
     * @return A valid function interface or null if an invalid function name was passed.
     * @see com.sap.conn.jco.JCoFunctionTemplate
     * @see JCoRepository#getFunctionInterface(String)
     */
    @Override
    public JCoListMetaData getFunctionInterface(String functionName) throws JCoException
    {
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        // A null template yields null instead of an exception, so callers must handle an unknown
        // function name.
        return template != null ? template.getFunctionInterface() : null;
    }

    /**
     * Retrieve a function,
     * specified by name.
     * @param functionName the function of interest
     * @return A valid function or null if an invalid function name was passed.
     * @throws JCoException if the metadata of that function could not be retrieved
     * @see JCoRepository#getFunction(String)
     */
    @Override
    public JCoFunction getFunction(String functionName) throws JCoException
    {
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        // Each call builds a new function from the template. A null template gives null.
        return template != null ? template.getFunction() : null;
    }

    /**
     * Retrieve a request,
     * specified by name.
     * @param functionName the name of function of interest
     * @return A valid request or null if an invalid function name was passed.
     * @throws JCoException if the metadata of that function could not be retrieved
     * @see JCoRepository#getRequest(String)
     */
    @Override
    public JCoRequest getRequest(String functionName) throws JCoException
    {
        JCoFunctionTemplate template = getFunctionTemplate(functionName);
        // A null template gives null instead of an exception.
        return template != null ? template.getRequest() : null;
    }

    /**
     * Retrieve an ABAP data type meta data for any kind of table or structure.
     * @param recordName the uppercase structure or table name
     * @return A valid recordMetaData or null if the record could not be found.
     * @throws JCoException if the metadata of that record could not be retrieved
     * @see com.sap.conn.jco.JCoRecordMetaData
     * @see JCoRepository#getRecordMetaData(String)
     */
    @Override
    public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (recordName == null)
            throw new IllegalArgumentException("Provide a valid record name: null is not allowed");

        // The name is right-trimmed the same way as in the cache-only lookup, so both lookups hit
        // the same key.
        return storage.loadRecordMetaData(StringUtil.rightTrim(recordName));
    }

    /**
     * Retrieve meta data from the cache.
     * If this meta data is not contained in cache {@code null} is returned
     * @param recordName name of the record to retrieve
     * @see JCoRepository#removeRecordMetaDataFromCache(String)
     */
    public final DefaultRecordMetaData getRecordMetaDataFromCache(String recordName)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (recordName == null)
            throw new IllegalArgumentException("Provide a valid record name: null is not allowed");

        return storage.loadRecordMetaDataFromCache(StringUtil.rightTrim(recordName));
    }

    /**
     * Retrieve an ABAP meta data for any kind of table or structure.
     * @param structureName the uppercase structure or table name
     * @return A valid recordMetaData or null if the structure could not be found.
     * @throws JCoException if the metadata of that structure could not be retrieved
     * @see com.sap.conn.jco.JCoRecordMetaData
     * @see JCoRepository#getRecordMetaData(String)
     */
    @Override
    public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException
    {
        // This is an alias for getRecordMetaData, so it shares the same null check, trimming and
        // access-time update.
        return getRecordMetaData(structureName);
    }

    /**
     * Retrieve meta data for an ABAP class, interface or exception
     * @param className the uppercase class, interface or exception name
     * @return A valid classMetaData, or null if an invalid or non existing name was passed.
     * @throws JCoException if the metadata could not be retrieved
     * @see JCoRepository#getClassMetaData(String)
     */
    @Override
    public DefaultClassMetaData getClassMetaData(String className) throws JCoException
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (className == null)
            throw new IllegalArgumentException("Provide a valid class name: null is not allowed");

        // The name is right-trimmed the same way as in the cache-only lookup, so both lookups hit
        // the same key.
        return storage.loadClassMetaData(StringUtil.rightTrim(className));
    }

    /**
     * Retrieve class meta data from the cache.
     * If this meta data is not contained in cache {@code null} is returned
     * @param className name of the class to retrieve
     * @see JCoRepository#removeClassMetaDataFromCache(String)
     */
    public final DefaultClassMetaData getClassMetaDataFromCache(String className)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (className == null)
            throw new IllegalArgumentException("Provide a valid class name: null is not allowed");

        return storage.loadClassMetaDataFromCache(StringUtil.rightTrim(className));
    }

    /**
     * Dynamic record meta data cannot be resolved by this repository.
     * @param meta dynamic meta data instance
     * @throws JCoRuntimeException always, as resolving is not supported
     */
    void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException
    {
    	lastAccessTimestamp = System.currentTimeMillis();
        // Even this always-failing call counts as an access. It throws error 128 unconditionally,
        // with no lookup.
        throw new JCoRuntimeException(128, "JCO_ERROR_NOT_SUPPORTED", "Unable to resolve dynamic meta data. Use a custom repository connected to an SAP Application Server ABAP to lookup meta data containing generic boxes instead.");
    }

    /**
     * Removes the function template from cache
     * @param functionName the function's name
     * @see com.sap.conn.jco.JCoRepository#removeFunctionTemplateFromCache(String)
     */
    @Override
    public void removeFunctionTemplateFromCache(String functionName)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (functionName == null)
            throw new IllegalArgumentException("Provide a valid function name: null is not allowed");

        // The name is right-trimmed like the lookups, so removal hits the same key that a lookup
        // with trailing blanks would use.
        storage.removeFunctionTemplate(StringUtil.rightTrim(functionName));
    }

    /**
     * Removes the record meta data from cache
     * @param recordName the record name
     * @see com.sap.conn.jco.JCoRepository#removeRecordMetaDataFromCache(String)
     */
    @Override
    public void removeRecordMetaDataFromCache(String recordName)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (recordName == null)
            throw new IllegalArgumentException("Provide a valid record name: null is not allowed");

        storage.removeRecordMetaData(StringUtil.rightTrim(recordName));
    }

    /**
     * Removes the class meta data from cache
     * @param className the class name
     * @see com.sap.conn.jco.JCoRepository#removeClassMetaDataFromCache(String)
     */
    @Override
    public void removeClassMetaDataFromCache(String className)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        if (className == null)
            throw new IllegalArgumentException("Provide a valid class name: null is not allowed");

        storage.removeClassMetaData(StringUtil.rightTrim(className));
    }

    /**
     * Removes all meta data which are outdated. Nothing is removed by this repository.
     * @see com.sap.conn.jco.JCoRepository#removeOutdatedMetaDataFromCache()
     */
    @Override
    public int removeOutdatedMetaDataFromCache() throws JCoException
    {
        // This repository has no outdated-entry logic, so the count is always zero and the cache
        // is left untouched.
        int deleted = 0;
        return deleted;
    }

    /**
     * Removes all metadata from cache.
     */
    @Override
    public void clear()
    {
        lastAccessTimestamp = System.currentTimeMillis();
        storage.clear();
    }

    /**
     * retrieve all names of metadata contained in cache
     * @return array of names
     */
    @Override
    public String[] getCachedFunctionTemplateNames()
    {
        lastAccessTimestamp = System.currentTimeMillis();
        Collection<String> names = storage.getCachedFunctionNames();
        // The names are copied into a new array, so later cache changes do not alter the returned
        // array.
        return names.toArray(new String[names.size()]);
    }

    /**
     * retrieve all names of metadata contained in cache
     * @return array of names
     */
    @Override
    public String[] getCachedRecordMetaDataNames()
    {
        lastAccessTimestamp = System.currentTimeMillis();
        Collection<String> names = storage.getCachedRecordNames();
        return names.toArray(new String[names.size()]);
    }

    /**
     * retrieve all names of metadata contained in cache
     * @return array of names
     */
    @Override
    public String[] getCachedClassMetaDataNames()
    {
        lastAccessTimestamp = System.currentTimeMillis();
        Collection<String> names = storage.getCachedClassNames();
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns <code>true</code> if unicode information for this repository is available.
     * @return <code>true</code> if unicode information is available
     */
    @Override
    public boolean isUnicode()
    {
        lastAccessTimestamp = System.currentTimeMillis();
        return containsUnicodeInfo;
    }

    /**
     * Checks whether the function template is cached.
     * @param functionName function name to check
     * @return <code>true</code> if function metadata is contained
     */
    protected boolean containsFunctionTemplate(String functionName)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        // Unlike the public lookups, the name is passed without null checking or right-trimming,
        // so trailing blanks can miss an entry that the public lookups would find.
        return storage.containsFunctionTemplate(functionName);
    }

    /**
     * Checks whether the record meta data is cached.
     * @param recordName name of type to check
     * @return <code>true</code> if meta data is contained
     */
    protected boolean containsRecordMetaData(String recordName)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        // The name is passed as is, without trimming or a null check.
        return storage.containsRecordMetaData(recordName);
    }

    /**
     * Checks whether the class meta data is cached.
     * @param className name of type to check
     * @return <code>true</code> if meta data is contained
     */
    protected boolean containsClassMetaData(String className)
    {
        lastAccessTimestamp = System.currentTimeMillis();
        // The name is passed as is, without trimming or a null check.
        return storage.containsClassMetaData(className);
    }

    /**
     * Checks the nested meta data to be of Type1 style. Nested structures are checked
     * recursively; the types 29, 30 and 99 are not allowed.
     * @param meta meta data to check
     * @return <code>true</code> if meta data is of Type1 style
     */
    protected static boolean checkNestedType1(DefaultRecordMetaData meta)
    {
        // Walks every field of the record. Any field of type 29, 30 or 99 at this level or in a
        // nested structure makes the whole record non-Type1, and the walk stops at the first one
        // found.
        for (int i = 0; i < meta.type.length; i++)
        {
            switch (meta.type[i])
            {
                case 17 :
                    // Structures already known to be nested Type1 are not descended into again, so
                    // each such subtree is checked only once.
                    if (meta.isNestedType1Structure(i))
                    {
                        // type is already checked
                        break;
                    }
                    // The cast assumes every structure field of a DefaultRecordMetaData carries
                    // DefaultRecordMetaData as its child. Another implementation would throw
                    // ClassCastException here.
                    DefaultRecordMetaData childMeta = (DefaultRecordMetaData) meta.getRecordMetaData(i);
                    // A child with zero numOdata is accepted without recursion; only children with
                    // a nonzero count are checked further.
                    if (childMeta.numOdata != 0)
                    {
                        if (!checkNestedType1(childMeta))
                            return false;
                    }
                    break;
                case 29 :
                case 30 :
                case 99 :
                    return false;
                default :
                    break;
            }
        }
        return true;
    }

    /**
     * Retrieves the monitor containing the meta data information about this repository.
     * @return monitor
     */
    @Override
    public BasicRepositoryMonitor getMonitor()
    {
        // Lazily created with double-checked locking. The unsynchronized first read skips the lock
        // once the monitor exists, and the second check inside the lock keeps two racing threads
        // from each creating a monitor. The field is not volatile, so a thread may still see null
        // on the first check and fall through to the locked path.
        if (monitor == null)
        {
            synchronized (this)
            {
                if (monitor == null)
                {
                    monitor = new BasicRepositoryMonitor();
                }
            }
        }
        return monitor;
    }

    /**
     * Loads the repository data from the given reader.
     * @param reader reader containing the repository stream
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void load(Reader reader) throws IOException
    {
        (new RepReader(this)).load(reader);
    }

    /**
     * Writes the repository data to the given writer.
     * @param writer writer to write the repository stream
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void save(Writer writer) throws IOException
    {
        (new RepWriter(this)).write(writer);
    }

    class BasicRepositoryMonitor implements JCoRepositoryMonitor
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public long getLastAccessTimestamp()
        {
            // The field is read without synchronization and is not volatile, so another thread may
            // see a slightly stale value.
            return lastAccessTimestamp;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getLastRemoteQueryTimestamp()
        {
            // This repository never issues remote queries, so 0 is always reported.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getFunctionMetaDataCount()
        {
            return storage.getFunctionMetaDataCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getTypeMetaDataCount()
        {
            return storage.getRecordMetaDataCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getClassMetaDataCount()
        {
            return storage.getClassMetaDataCount();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<String> getDestinationIDs()
        {
            // No destinations are tied to this repository; an empty list is always returned and
            // never null.
            return new ArrayList<String>(0);
        }
    }
}
