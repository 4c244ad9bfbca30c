/*
 * Iterates over repository cache entries whose names are fixed in an array, and writes them as one
 * JSON array property. Subclasses implement hasNext by looking up names[idx] into nextVal. next
 * hands that value out, clears the slot and moves idx on.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class CacheIterator<E> implements Iterator<E> {
    BasicRepository rep;
    String[] names;
    String jsonName;

    CacheIterator(BasicRepository rep, String[] names, String jsonName) {
        this.names = names;
        this.rep = rep;
        this.jsonName = jsonName;
    }

    /**
     * idx points at the next name to look up. nextVal holds a value that hasNext fetched but next
     * has not yet returned.
     */
    int idx = 0;
    E nextVal = null;

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public E next() {
        // Calling next without calling hasNext first still works, because hasNext is called here
        // to fill nextVal.
        if (nextVal != null || hasNext()) {
            E value = nextVal;
            nextVal = null;
            idx++;
            return value;
        }

        throw new NoSuchElementException();
    }

    /**
     * Writes nothing when there are no entries. Otherwise it writes a leading comma, so it must
     * follow a property already written, then "jsonName":[...] with the entries separated by
     * commas and indented with tabs.
     */
    void write(JSonWriter writer) throws IOException {
        if (this.hasNext()) {
            E value;
            boolean first = true;
            writer.write(',');
            writer.writeLine();
            writer.write("\t");
            writer.write('\"');
            writer.write(jsonName);
            writer.write('\"');
            writer.write(':');
            writer.write('[');
            do {
                value = this.next();
                if (first == true) first = false;
                else writer.write(',');
                writer.writeLine();
                writer.write("\t\t");
                writeMetaData(value, writer);
            } while (this.hasNext());
            writer.writeLine();
            writer.write("\t");
            writer.write(']');
        }
    }

    abstract void writeMetaData(E metaData, JSonWriter writer) throws IOException;

}
