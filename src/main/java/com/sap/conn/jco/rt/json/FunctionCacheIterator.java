/*
 * Iterates over the function templates cached in a repository, using the names taken when it was
 * built, and writes each one under "functions" through JSonFunctionTemplateWriter.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;

final class FunctionCacheIterator extends CacheIterator<AbapFunctionTemplate> {

    FunctionCacheIterator(BasicRepository rep) {
        super(rep, rep.getCachedFunctionTemplateNames(), "functions");
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        if (nextVal != null) return true;
        else {
            if (idx < names.length) {
                // The cast means a cached template that is not an AbapFunctionTemplate raises
                // ClassCastException here.
                nextVal = (AbapFunctionTemplate) rep.getFunctionTemplateFromCache(names[idx]);
                return true;
            }
        }
        return false;
    }

    @Override
    void writeMetaData(final AbapFunctionTemplate metaData, final JSonWriter writer) throws IOException {
        new JSonFunctionTemplateWriter(writer).writeMetaData(metaData);
    }

}
