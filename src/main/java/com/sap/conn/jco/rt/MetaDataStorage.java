/*
 * Caches metadata for a repository in three concurrent maps keyed by name: function templates,
 * record (structure and table) metadata and class metadata. Saving an entry also saves the record
 * and class objects nested in its fields, and when a save replaces an object or a removal drops
 * one, cached function parameter lists and records that pointed at the old object are rewired to
 * the new object, or back to the bare name so it gets resolved again. Loading returns the cached
 * entry and, if its allTypesResolved flag is false, resolves name references field by field from
 * this cache or the repository, marks it resolved and saves it again. Every non-private write
 * method takes functionsMutex, while reads go straight to the maps.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * meta data storage for a repository
 */
final class MetaDataStorage
{
    /**
     * Consulted by resolveMetaData when a referenced record or class name is not found in this
     * cache.
     */
    protected BasicRepository repository = null;

    private final ConcurrentHashMap<String, AbapFunctionTemplate> functions;//name -> function template
    /**
     * One lock shared by the write paths of all three maps, not only functions, so a replace
     * followed by its rewiring of parents does not interleave with another save, removal or clear.
     */
    private final Object functionsMutex = new Object();
    private final ConcurrentHashMap<String, DefaultRecordMetaData> structures;//name -> record meta data
    private final ConcurrentHashMap<String, DefaultClassMetaData> classes;//name -> class meta data

    MetaDataStorage(BasicRepository repository)
    {
        this.repository = repository;
        functions = new ConcurrentHashMap<String, AbapFunctionTemplate>();
        structures = new ConcurrentHashMap<String, DefaultRecordMetaData>();
        classes = new ConcurrentHashMap<String, DefaultClassMetaData>();
    }

    /**
     * Walks the four parameter lists of every cached function template and every cached record,
     * swapping references to removed for meta; each changed template is saved again so nested
     * metadata gets stored. Class entries are not walked. Callers hold functionsMutex.
     */
    private void updateParents(AbstractMetaData removed, Serializable meta)
    {
        // update all function parents
        Iterator<String> it = getCachedFunctionNames().iterator();
        while (it.hasNext())
        {
            String name = it.next();
            AbapFunctionTemplate template = functions.get(name);
            boolean updated = false;
            // The new call sits left of the || so every list is visited even once updated is true;
            // with the operands swapped, short-circuiting would skip the remaining lists.
            updated = updateParents((AbstractMetaData)template.getImportParameterList(), removed, meta);
            updated = updateParents((AbstractMetaData)template.getExportParameterList(), removed, meta) || updated;
            updated = updateParents((AbstractMetaData)template.getChangingParameterList(), removed, meta) || updated;
            updated = updateParents((AbstractMetaData)template.getTableParameterList(), removed, meta) || updated;
            if (updated)
            {
                saveFunctionTemplateInternal(template);
            }
        }
        // update all structure parents
        it = getCachedRecordNames().iterator();
        while (it.hasNext())
        {
            String name = it.next();
            DefaultRecordMetaData rMd = structures.get(name);
            if (updateParents(rMd, removed, meta))
            {
                saveRecordMetaDataInternal(rMd);
            }
        }
    }

    /**
     * Replaces, by identity, each tabMeta slot that holds removed with meta and reports whether
     * any slot changed. Example: a record whose slot 1 holds the old ADDR object gets the new ADDR
     * object there and the call returns true. When meta is a String (the name left after a
     * removal) the parent is marked unresolved so its next load resolves that slot again. Slots
     * are scanned only when numOdata is positive.
     */
    private boolean updateParents(AbstractMetaData parent, AbstractMetaData removed, Serializable meta)
    {
        boolean updated = false;
        if (parent != null && parent.numOdata > 0)
        {
            for (int i = 0; i < parent.numFields; i++)
            {
                if (parent.tabMeta[i] == removed)
                {
                    parent.tabMeta[i] = meta;
                    if (meta instanceof String)
                    {
                        parent.allTypesResolved = false;
                    }
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * For each structure, table or object field whose slot holds a metadata object, saves that
     * object into structures or classes unless that exact object is already cached; slots still
     * holding a name are left as they are. Because the internal saves call back into this method,
     * nested levels are stored recursively.
     */
    private void storeNestedMetaData(AbstractMetaData meta)
    {
        if (meta == null)
        {
            return;
        }

        for (int i = 0; i < meta.getFieldCount(); i++)
        {
            switch(meta.getType(i))
            {
                case 17: // structure
                case 99: // table
                    if (meta.tabMeta[i] instanceof DefaultRecordMetaData)
                    {
                        DefaultRecordMetaData md = (DefaultRecordMetaData)meta.tabMeta[i];
                        DefaultRecordMetaData savedMD = structures.get(md.recName);
                        // An equal but distinct object still goes to the internal save, which
                        // decides with compare whether it replaces the cached entry.
                        if (md != savedMD)
                        {
                            saveRecordMetaDataInternal(md);
                        }
                    }
                    break;
                case 16: // ABAP object
                    if (meta.tabMeta[i] instanceof DefaultClassMetaData)
                    {
                        DefaultClassMetaData md = (DefaultClassMetaData)meta.tabMeta[i];
                        DefaultClassMetaData savedMD = classes.get(md.recName);
                        if (md != savedMD)
                        {
                            saveClassMetaDataInternal(md);
                        }
                        DefaultClassMetaData saved = classes.get(md.recName);
                        if (md != saved)
                        {
                            // Monitors are reentrant, so this public save does not block when the
                            // caller already holds functionsMutex.
                            saveClassMetaData(md);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Structural equality used by the record save to decide whether to replace the cached entry:
     * per field it checks type, both rows of length and offset, name, decimals and the nested
     * slot. A nested slot matches only when both sides are the same object or are equal name
     * strings, so two distinct but equal nested objects count as different.
     */
    private boolean compare(DefaultRecordMetaData meta1, DefaultRecordMetaData meta2)
    {
        if (meta1 == meta2)
        {
            return true;
        }

        if (meta1 == null || meta2 == null)
        {
            return false;
        }

        if (meta1.numFields != meta2.numFields)
        {
            return false;
        }

        for (int i = 0; i < meta1.numFields; i++)
        {
            if (meta1.type[i] != meta2.type[i])
            {
                return false;
            }
            if (meta1.length[1][i] != meta2.length[1][i])
            {
                return false;
            }
            if (meta1.length[0][i] != meta2.length[0][i])
            {
                return false;
            }
            if (meta1.offset[1][i] != meta2.offset[1][i])
            {
                return false;
            }
            if (meta1.offset[0][i] != meta2.offset[0][i])
            {
                return false;
            }
            if (!meta1.name[i].equals(meta2.name[i]))
            {
                return false;
            }
            if (meta1.decimals[i] != meta2.decimals[i])
            {
                return false;
            }

            // Example: "ADDR" against "ADDR" matches; a name against a loaded object, or two
            // separate loaded objects, does not.
            if (meta1.tabMeta[i] != meta2.tabMeta[i] &&
                !(meta1.tabMeta[i] instanceof String &&
                meta1.tabMeta[i].equals(meta2.tabMeta[i])))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Same check as for records, except that offsets are not compared.
     */
    private boolean compare(DefaultClassMetaData meta1, DefaultClassMetaData meta2)
    {
        if (meta1 == meta2)
        {
            return true;
        }

        if (meta1 == null || meta2 == null)
        {
            return false;
        }

        if (meta1.numFields != meta2.numFields)
        {
            return false;
        }

        for (int i = 0; i < meta1.numFields; i++)
        {
            if (meta1.type[i] != meta2.type[i])
            {
                return false;
            }
            if (meta1.length[1][i] != meta2.length[1][i])
            {
                return false;
            }
            if (meta1.length[0][i] != meta2.length[0][i])
            {
                return false;
            }
            if (!meta1.name[i].equals(meta2.name[i]))
            {
                return false;
            }
            if (meta1.decimals[i] != meta2.decimals[i])
            {
                return false;
            }
            if (meta1.tabMeta[i] != meta2.tabMeta[i] &&
                !(meta1.tabMeta[i] instanceof String &&
                meta1.tabMeta[i].equals(meta2.tabMeta[i])))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces, in place, name strings in structure, table and object slots with metadata objects,
     * looking in this cache first and then in the repository, and recurses into nested entries
     * that are not yet fully resolved. Returns meta itself, or null as soon as the repository has
     * no entry for a name; slots already replaced before that point keep their new objects.
     */
    private <MD extends AbstractMetaData> MD resolveMetaData(MD meta) throws JCoException
    {
        if (meta == null)
        {
            return null;
        }

        for (int i = 0; i < meta.getFieldCount(); i++)
        {
            switch(meta.getType(i))
            {
                case 17: // structure
                case 99: // table
                    Serializable tabMeta = meta.tabMeta[i];
                    if (tabMeta instanceof String)
                    {
                        // not loaded
                        Serializable md = null;
                        md = loadRecordMetaDataFromCache(((String)tabMeta));
                        if (md == null)
                        {
                            // not found in cache - request from repository
                            md = repository.getRecordMetaData(((String)tabMeta));
                            if (md == null)
                            {
                                // no meta data found in repository
                                return null;
                            }
                            md = loadRecordMetaData((String)tabMeta);
                        }
                        meta.tabMeta[i] = md;
                        tabMeta = md;
                    }
                    if (tabMeta instanceof DynamicRecordMetaData)
                    {
                        // Dynamic record metadata is handed to the repository instead of being
                        // resolved here.
                        repository.resolveDynamicRecordMetaData((DynamicRecordMetaData)tabMeta);
                    }
                    else if (tabMeta instanceof DefaultRecordMetaData && !((DefaultRecordMetaData)meta.tabMeta[i]).allTypesResolved)
                    {
                        resolveMetaData((DefaultRecordMetaData)tabMeta);
                    }
                    break;
                case 16: // ABAP object
                    tabMeta = meta.tabMeta[i];
                    if (tabMeta instanceof String)
                    {
                        // not loaded
                        Serializable md = null;
                        md = loadClassMetaDataFromCache(((String)tabMeta));
                        if (md == null)
                        {
                            // not found in cache - request from repository
                            md = repository.getClassMetaData(((String)tabMeta));
                            if (md == null)
                            {
                                // no meta data found in repository
                                return null;
                            }
                            md = loadClassMetaData((String)tabMeta);
                        }
                        meta.tabMeta[i] = md;
                        tabMeta = md;
                    }
                    if (tabMeta instanceof DefaultClassMetaData && !((DefaultClassMetaData)meta.tabMeta[i]).allTypesResolved)
                    {
                        resolveMetaData((DefaultClassMetaData)tabMeta);
                    }
                    break;
                default:
                    break;
            }
        }
        return meta;
    }

    /**
     * Plain lookup with no resolution; returns null when the name is not cached.
     */
    AbapFunctionTemplate loadFunctionTemplateFromCache(String name)
    {
        return functions.get(name);
    }

    /**
     * Returns null when the name is not cached. If any of the four parameter lists is unresolved,
     * resolves each such list, marks it resolved and saves the template again; a name the
     * repository cannot supply raises JCoException. Failures are traced; other runtime exceptions
     * are rethrown wrapped in a RuntimeException and any other throwable in an Error.
     */
    AbapFunctionTemplate loadFunctionTemplate(String name) throws JCoException
    {
        AbapFunctionTemplate template = loadFunctionTemplateFromCache(name);
        if (template != null)
        {

            AbstractMetaData imports = (AbstractMetaData)template.getImportParameterList();
            AbstractMetaData changings = (AbstractMetaData)template.getChangingParameterList();
            AbstractMetaData exports = (AbstractMetaData)template.getExportParameterList();
            AbstractMetaData tables = (AbstractMetaData)template.getTableParameterList();
            // A missing list counts as resolved. Example: imports resolved and tables flagged
            // false gives resolved false, so the resolution branch runs.
            boolean resolved = (imports == null || imports.allTypesResolved);
            resolved = resolved && (changings == null || changings.allTypesResolved);
            resolved = resolved && (exports == null || exports.allTypesResolved);
            resolved = resolved && (tables == null || tables.allTypesResolved);

            if (!resolved) {
                template = functions.get(name);
                imports = (AbstractMetaData)template.getImportParameterList();
                changings = (AbstractMetaData)template.getChangingParameterList();
                exports = (AbstractMetaData)template.getExportParameterList();
                tables = (AbstractMetaData)template.getTableParameterList();
                try {
                    if (imports != null && !imports.allTypesResolved) {
                        imports = resolveMetaData(imports);
                        if (imports == null)
                        {
                            throw new JCoException(101, "JCO_ERROR_PROGRAM",
                                "Unable to resolve the meta data description for the function " + name);
                        }
                        // The flag is set only after a successful pass, so a failed pass leaves
                        // the list unresolved and it is retried on the next load.
                        imports.setAllTypesResolved();
                    }
                    if (changings != null && !changings.allTypesResolved) {
                        changings = resolveMetaData(changings);
                        if (changings == null)
                        {
                            throw new JCoException(101, "JCO_ERROR_PROGRAM",
                                "Unable to resolve the meta data description for the function " + name);
                        }
                        changings.setAllTypesResolved();
                    }
                    if (exports != null && !exports.allTypesResolved) {
                        exports = resolveMetaData(exports);
                        if (exports == null)
                        {
                            throw new JCoException(101, "JCO_ERROR_PROGRAM",
                                "Unable to resolve the meta data description for the function " + name);
                        }
                        exports.setAllTypesResolved();
                    }
                    if (tables != null && !tables.allTypesResolved) {
                        tables = resolveMetaData(tables);
                        if (tables == null)
                        {
                            throw new JCoException(101, "JCO_ERROR_PROGRAM",
                                "Unable to resolve the meta data description for the function " + name);
                        }
                        tables.setAllTypesResolved();
                    }
                }
                catch (JCoException je)
                {
                    Trace.fireTraceCritical(je.getMessage(), je);
                    throw je;
                }
                catch (Throwable t)
                {
                    String msg = new StringBuilder().append("loadFunctionTemplate(").append(name).append(")").append(" caused ").append(t.getMessage()).toString();
                    Trace.fireTraceCritical(msg, t);
                    // Checked exceptions other than JCoException, as well as Errors, end up
                    // wrapped in a new Error carrying the traced message.
                    if (t instanceof RuntimeException)
                    {
                        throw new RuntimeException(msg, t);
                    }
                    throw new Error(msg, t);
                }
                // Saving again stores the records and classes that resolution placed into the
                // lists.
                saveFunctionTemplate(template);
            }

        }
        return template;
    }

    /**
     * Returns the template previously stored under that name, or null when there was none or
     * template is null; a null function name raises IllegalArgumentException.
     */
    AbapFunctionTemplate saveFunctionTemplate(AbapFunctionTemplate template)
    {
        if (template == null)
        {
            return null;
        }

        if (template.getName() == null)
        {
            throw new IllegalArgumentException("Function name in template is null");
        }

        AbapFunctionTemplate saved;
        synchronized (functionsMutex) {
            saved = saveFunctionTemplateInternal(template);
        }
        return saved;
    }

    /**
     * Caller holds functionsMutex. Nested records and classes are stored before the put, so they
     * are already cached when the template becomes visible; if a nested save fails, the template
     * is not put, although nested objects saved before the failure stay cached.
     */
    private AbapFunctionTemplate saveFunctionTemplateInternal(AbapFunctionTemplate template)
    {
        if (template == null)
        {
            return null;
        }

        if (template.getName() == null)
        {
            throw new IllegalArgumentException("Function name in template is null");
        }

        AbapFunctionTemplate removed = null;
        try
        {
            // A parameter list of another class fails this cast, and the catch below rethrows it
            // wrapped in a RuntimeException.
            storeNestedMetaData((DefaultListMetaData)template.getImportParameterList());
            storeNestedMetaData((DefaultListMetaData)template.getChangingParameterList());
            storeNestedMetaData((DefaultListMetaData)template.getExportParameterList());
            storeNestedMetaData((DefaultListMetaData)template.getTableParameterList());
            removed = functions.put(template.getName(), template);
        }
        catch (Throwable t)
        {
            String msg = new StringBuilder().append("saveFunctionTemplate(").append(template.getName()).append(")").append(" caused ").append(t).toString();
            Trace.fireTraceCritical(msg, t);
            if (t instanceof RuntimeException)
            {
                throw new RuntimeException(msg, t);
            }
            throw new Error(msg, t);
        }

        return removed;
    }

    /**
     * Drops only the template; records and classes it referenced stay cached.
     */
    AbapFunctionTemplate removeFunctionTemplate(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (functionsMutex) {
            return functions.remove(name);
        }
    }

    /**
     * Plain lookup with no resolution.
     */
    DefaultRecordMetaData loadRecordMetaDataFromCache(String name)
    {
        return structures.get(name);
    }

    /**
     * Returns null when the name is not cached. An unresolved entry is resolved in place, marked
     * resolved and saved; JCoException is raised when one of its nested names cannot be found.
     */
    DefaultRecordMetaData loadRecordMetaData(String name) throws JCoException
    {
        DefaultRecordMetaData meta = loadRecordMetaDataFromCache(name);
        if (meta != null && !meta.allTypesResolved)
        {
            meta = structures.get(name);
            meta = resolveMetaData(meta);
            if (meta == null)
            {
                throw new JCoException(101, "JCO_ERROR_PROGRAM",
                    "Unable to resolve the meta data description for " + name);
            }
            meta.setAllTypesResolved();
            saveRecordMetaData(meta);
            // Reading the map again hands the caller whatever entry is cached under the name now.
            meta = structures.get(name);
        }
        return meta;
    }

    DefaultRecordMetaData saveRecordMetaData(DefaultRecordMetaData meta)
    {
        if (meta == null)
        {
            return null;
        }

        if (meta.recName == null)
        {
            throw new IllegalArgumentException("Record name is null");
        }

        synchronized (functionsMutex) {
            return saveRecordMetaDataInternal(meta);
        }
    }

    /**
     * Caller holds functionsMutex. Replaces the cached record only when none exists or compare
     * finds a difference, and returns the previous object. When a structurally equal entry is
     * already cached it stays in place and is returned, so a non-null result does not mean a
     * replacement happened.
     */
    private DefaultRecordMetaData saveRecordMetaDataInternal(DefaultRecordMetaData meta)
    {
        DefaultRecordMetaData removed = structures.get(meta.getName());
        if (removed == null || !compare(removed, meta))
        {
            removed = structures.put(meta.getName(), meta);
            // Storing nested objects after the put lets a record that refers to itself find itself
            // cached, which ends the recursion.
            storeNestedMetaData(meta);
            if (removed != null)
            {
                // Parents still pointing at the replaced object are switched to the new one.
                updateParents(removed, meta);
            }
        }
        return removed;
    }

    /**
     * Parents that pointed at the removed record get its name string back and are marked
     * unresolved, so their next load fetches it again.
     */
    DefaultRecordMetaData removeRecordMetaData(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (functionsMutex) {
            DefaultRecordMetaData removed =  structures.remove(name);
            if (removed != null)
            {
                updateParents(removed, removed.recName);
            }
            return removed;
        }
    }

    /**
     * Plain lookup with no resolution.
     */
    DefaultClassMetaData loadClassMetaDataFromCache(String name)
    {
        return classes.get(name);
    }

    /**
     * Same flow as loadRecordMetaData, applied to class metadata.
     */
    DefaultClassMetaData loadClassMetaData(String name) throws JCoException
    {
        DefaultClassMetaData meta = loadClassMetaDataFromCache(name);
        if (meta != null && !meta.allTypesResolved)
        {
            meta = classes.get(name);
            meta = resolveMetaData(meta);
            if (meta == null)
            {
                throw new JCoException(101, "JCO_ERROR_PROGRAM",
                        "Unable to resolve the meta data description for " + name);
            }
            meta.setAllTypesResolved();
            saveClassMetaData(meta);
            meta = classes.get(name);
        }
        return meta;
    }

    DefaultClassMetaData saveClassMetaData(DefaultClassMetaData meta)
    {
        if (meta == null)
        {
            return null;
        }

        if (meta.recName == null)
        {
            throw new IllegalArgumentException("Class name is null");
        }

        synchronized (functionsMutex) {
            return saveClassMetaDataInternal(meta);
        }
    }

    /**
     * Same replace-only-when-different rule as for records, using the class compare, which skips
     * offsets.
     */
    private DefaultClassMetaData saveClassMetaDataInternal(DefaultClassMetaData meta)
    {
        DefaultClassMetaData removed = classes.get(meta.getName());
        if (removed == null || !compare(removed, meta))
        {
            removed = classes.put(meta.getName(), meta);
            storeNestedMetaData(meta);
            if (removed != null)
            {
                updateParents(removed, meta);
            }
        }
        return removed;
    }

    /**
     * Parents that pointed at the removed class get its name back and are marked unresolved.
     */
    DefaultClassMetaData removeClassMetaData(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (functionsMutex) {
            DefaultClassMetaData removed =  classes.remove(name);
            if (removed != null)
            {
                updateParents(removed, removed.recName);
            }
            return removed;
        }
    }

    /**
     * Empties all three maps under one lock hold, so no save sees only some of them cleared; no
     * parent rewiring is done since every entry goes.
     */
    void clear()
    {
        synchronized(functionsMutex){
            functions.clear();
            structures.clear();
            classes.clear();
        }
    }

    /**
     * The key-set views of ConcurrentHashMap are live: they reflect later changes, iterate without
     * ConcurrentModificationException, and removing through them removes from the map without
     * taking functionsMutex.
     */
    Collection<String> getCachedFunctionNames()
    {
        return functions.keySet();
    }

    Collection<String> getCachedRecordNames()
    {
        return structures.keySet();
    }

    Collection<String> getCachedClassNames()
    {
        return classes.keySet();
    }

    /**
     * Lock-free check; a concurrent save or removal may change the answer right after.
     */
    boolean containsFunctionTemplate(String name)
    {
        return functions.containsKey(name);
    }

    boolean containsRecordMetaData(String name)
    {
        return structures.containsKey(name);
    }

    boolean containsClassMetaData(String name)
    {
        return classes.containsKey(name);
    }

    /**
     * ConcurrentHashMap sizes are estimates while other threads write.
     */
    int getFunctionMetaDataCount()
    {
        return functions.size();
    }

    int getRecordMetaDataCount()
    {
        return structures.size();
    }

    int getClassMetaDataCount()
    {
        return classes.size();
    }

    /**
     * Lists the count and the names of each map, separated by CRLF. The views are live, so a
     * printed count can differ from the names listed after it when other threads write meanwhile.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("cached functions [").append(getCachedFunctionNames().size()).append("]:");
        Iterator<String> it = getCachedFunctionNames().iterator();
        while(it.hasNext())
        {
            sb.append(it.next());
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }
        sb.append(JCoRuntime.CRLF);
        sb.append("cached structures [").append(getCachedRecordNames().size()).append("] :");
        it = getCachedRecordNames().iterator();
        while(it.hasNext())
        {
            sb.append(it.next());
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }
        sb.append(JCoRuntime.CRLF);
        sb.append("cached classes [").append(getCachedClassNames().size()).append("] :");
        it = getCachedClassNames().iterator();
        while(it.hasNext())
        {
            sb.append(it.next());
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

}
