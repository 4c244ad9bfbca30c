/*
 * Iterates over the class metadata cached in a repository, using the class names taken when it was
 * built, and writes each entry as JSON under "classes" through JSonClassMetaDataWriter.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultClassMetaData;

import java.io.IOException;

final class ClassCacheIterator extends CacheIterator<DefaultClassMetaData> {

    ClassCacheIterator(BasicRepository rep) {
        super(rep, rep.getCachedClassMetaDataNames(), "classes");
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        // Returns true whenever a name is left, whatever the cache lookup gives back.
        if (nextVal != null) return true;
        else {
            if (idx < names.length) {
                nextVal = rep.getClassMetaDataFromCache(names[idx]);
                return true;
            }
        }
        return false;
    }

    @Override
    void writeMetaData(final DefaultClassMetaData metaData, final JSonWriter writer) throws IOException {
        new JSonClassMetaDataWriter(writer).writeMetaData(metaData);
    }
}
