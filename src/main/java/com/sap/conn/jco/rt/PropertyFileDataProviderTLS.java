/*
 * Loads named property files and, when the storage directory is writable, rewrites each file so
 * that listed password values are stored in encoded form; it also builds and caches one
 * SSLContextProvider per data name for entries that need TLS. getProperties reads through a
 * PropertiesInputStream whose buffer keeps the whole file, then finds values that still need
 * encoding and passes the raw bytes to updatePropertyFile. updatePropertyFile uses
 * identifyBufferRegions to locate each value, writes a temporary file and swaps it in for the
 * original. The updatesRunning object is both a lock and a count of running rewrites, so readers
 * wait while a file is being replaced. Each constructor stores the subclass's property names and
 * ends with init.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.rfc.driver.security.P12FileSSLContextProvider;
import com.sap.conn.rfc.driver.security.SSLContextProvider;
import com.sap.conn.rfc.driver.security.TrustAllSSLContextProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

class PropertyFileDataProviderTLS extends PropertyFileDataProvider
{
    // keys for the values that are stored in obfuscated manner
    private final static String[] obfuscationKeys
        = new String[] {
            "jco.client.passwd",
            "jco.destination.repository.passwd",
            "jco.client.proxy_passwd",
            "jco.client.tls_p12_passwd",
            "jco.server.tls_p12_passwd"
        };
    
    /**
     * Added to a property file name to name its rewrite target, and to the data file suffix to
     * name the write probe and to find stale temporary files.
     */
    private final static String TEMPFILE_SUFFIX = ".tmp";	

    /**
     * Lock object and count of updatePropertyFile calls in progress; the count is only changed
     * while holding this object's monitor.
     */
    private final Counter updatesRunning = new Counter();
    
    private boolean directoryWriteAccess = false;
    
    /**
     * Maps a data name to the time in milliseconds of its last password check; a file is checked
     * again only if its modification time is later.
     */
    private ConcurrentHashMap<String,Long> lastObfuscationCheck;

    /**
     * Leaves the trust-all and client-certificate-logon names null, so storeTLSProperties never
     * takes the trust-all branch and never requests client certificate logon.
     */
    PropertyFileDataProviderTLS(String directory,
                          String fileSuffix,
                          String key_type,
                          String key_p12File,
                          String key_p12Password,
                          String key_ws_identifying_property,
                          String key_useTLS) throws FileNotFoundException
    {
        super(directory,
              fileSuffix);
        this.key_type = key_type;    
        this.key_p12File = key_p12File;
        this.key_p12Password = key_p12Password;
        this.key_ws_identifying_property = key_ws_identifying_property;
        this.key_useTLS = key_useTLS;
        this.key_tls_trust_all = null;
        this.key_clientCertLogon = null;
        init(directory,
                fileSuffix);
    }
    
    /**
     * Same as the shorter constructor, but also stores the property names that turn on trust-all
     * mode and client certificate logon.
     */
    PropertyFileDataProviderTLS(String directory,
                          String fileSuffix,
                          String key_type,
                          String key_p12File,
                          String key_p12Password,
                          String key_ws_identifying_property,
                          String key_useTLS,
                          String tls_trust_all,
                          String key_clientCertLogon) throws FileNotFoundException
    {
        super(directory,
              fileSuffix);
        this.key_type = key_type;    
        this.key_p12File = key_p12File;
        this.key_p12Password = key_p12Password;
        this.key_ws_identifying_property = key_ws_identifying_property;
        this.key_useTLS = key_useTLS;
        this.key_tls_trust_all = tls_trust_all;
        this.key_clientCertLogon = key_clientCertLogon;
        init(directory,
                fileSuffix);
    }
    
    /**
     * Probes whether files can be created and deleted in the storage directory; only then does it
     * create the check map and remove stale temporary files.
     */
    private void init(String directory, String fileSuffix) {
        File dir = new File(directory);
        // For the suffix ".jcoDestination" this gives ".jcoDestination.tmp", used both as the
        // probe file name and as the ending of stale temporary files.
        String FILE_SUFFIX = new StringBuilder(fileSuffix.length()+TEMPFILE_SUFFIX.length())
            .append(fileSuffix)
            .append(TEMPFILE_SUFFIX)
        .toString();
        try {
            if(dir.canWrite()) {
                File file = new File(storageDirectory, FILE_SUFFIX);
                // createNewFile returns false when the file already exists, so a leftover probe is
                // deleted first to keep the test from failing for that reason.
                if(file.exists()) {
                    file.delete();
                }
                // Write access counts only if both creating and deleting the probe succeed; an
                // IOException or SecurityException counts as no access.
                directoryWriteAccess = file.createNewFile() && file.delete();
            }
        }
        catch(IOException exc) {
            directoryWriteAccess = false;
        }
        catch(SecurityException exc) {
            directoryWriteAccess = false;
        }
        if(directoryWriteAccess) {
            // remove old TEMP_FILES
            lastObfuscationCheck = new ConcurrentHashMap<String,Long>(64);
            // 5 * 60 * 1000 = 300000 ms, so temporary files modified within the last five minutes
            // are kept and only older ones are deleted.
            final long timestamp = System.currentTimeMillis() - (5 * 60 * 1000);
            String[] filenames = storageDirectory.list();
            if(filenames != null) {
                for(int i=0;i<filenames.length;i++) {
                    if(filenames[i].endsWith(FILE_SUFFIX)) {
                        try {
                            File file = new File(storageDirectory, filenames[i]);
                            if(file.lastModified()<=timestamp)
                                file.delete();
                        }
                        catch(SecurityException exc) {
                            // ignore
                        }
                    }
                }
            }
        } 
    }
    
    /**
     * Returns null when no file exists for the name; read errors become an IO_ERROR
     * DataProviderException, and TLS setup runs only after a successful read.
     */
    @Override
    Properties getProperties(String dataName) {
        File propertiesFile = getPropertiesFile(dataName);
        if(propertiesFile == null)
            return null;
        Properties properties = new Properties();
        PropertiesInputStream in = null;
        try {
            // Fast path: with no rewrite in progress the file is read without taking the lock.
            if(updatesRunning.count==0) {
                // there are no concurrent updates
                in = new PropertiesInputStream(new FileInputStream(propertiesFile));
                // With mark set at offset 0 and an unlimited read limit, BufferedInputStream grows
                // its buffer instead of discarding bytes, so after load the buffer holds the whole
                // file for updatePropertyFile.
                in.mark(Integer.MAX_VALUE);
                properties.load(in);
            }
            else {
                // synchronisation with other concurrent updates
                synchronized(updatesRunning) {
                    in = new PropertiesInputStream(new FileInputStream(propertiesFile));
                    in.mark(Integer.MAX_VALUE);
                    properties.load(in);
                }
            }
            if(directoryWriteAccess) {
                // only if the directory is writable
                Long lastCheck =  lastObfuscationCheck.get(dataName);
                // The check runs on first access for a name, or when the file changed since the
                // last check.
                if(lastCheck==null
                   || propertiesFile.lastModified()>lastCheck) {
                    // check file for unobfuscated passwords
                    ArrayList<KeyValuePair> toObfuscate = checkForObfuscation(properties);
                    // On success updatePropertyFile has already closed the stream, so it is
                    // dropped here instead of being closed again.
                    if(toObfuscate!=null
                        && updatePropertyFile(propertiesFile, in, toObfuscate)) {
                        closeStream(in);
                        in = null;
                    }
                    // The time is recorded after any rewrite, so the file just written does not
                    // trigger another check unless it changes later.
                    lastObfuscationCheck.put(dataName, System.currentTimeMillis());
                }
            }
        }
        catch(IOException exc) {
            // The absolute path is put in the message so the failing file can be found.
            String path = propertiesFile.getAbsolutePath();
            throw new com.sap.conn.jco.ext.DataProviderException(
                DataProviderException.Reason.IO_ERROR, 
                new StringBuilder(path.length() + 22)
                    .append("Failed to read file \"").append(path).append('"')
                .toString(),
                exc
            );
        }
        finally {
            closeStream(in);
        }
        
        //Set TLS properties
        setTLSProperties(dataName, properties);

        // The returned Properties still hold the values as they were read; only the file on disk
        // is changed by a rewrite.
        return properties;
    }
    
    /**
     * Close failures are ignored, because the properties have already been loaded and nothing
     * depends on the close.
     */
    private void closeStream(PropertiesInputStream in) {
        if(in!=null)
            try {
                in.close();
            }
            catch(Exception ignore) {}
    }

    /**
     * Decides whether TLS applies: a non-empty type decides by its first character alone, so "W"
     * turns TLS on while "A" turns it off even if the identifying property is set; with no type,
     * the identifying property alone decides.
     */
    private void setTLSProperties(String dataName,
            Properties properties) {
        String type = properties.getProperty(key_type);
        boolean considerTLS;
        if(type!=null && type.length()>0) {
            considerTLS = type.charAt(0)=='W';
        }
        else {
            considerTLS = properties.containsKey(key_ws_identifying_property);
        }
        if(considerTLS) {
            String useTLS = properties.getProperty(key_useTLS);
            // A missing use-TLS property means TLS is on; only a value that JCoRuntime.toBoolean
            // reads as false turns it off.
            if(useTLS==null || JCoRuntime.toBoolean(useTLS))
                storeTLSProperties(dataName,
                        properties);
        }
    }
    
    /**
     * Creates or updates the SSL context provider cached for dataName; throws
     * INVALID_CONFIGURATION when trust-all is off and the keystore file or password is missing or
     * empty.
     */
    private void storeTLSProperties(String dataName,
            Properties properties) {
        // set up the SSL context provider from the keystore properties
        String filepath = properties.getProperty(key_p12File);
        String passwd = properties.getProperty(key_p12Password);
        byte[] filepasswd = passwd == null ? null : (isObfuscated(passwd) ? passwd.getBytes(StandardCharsets.UTF_8) : Obfuscator.encode(passwd));
        boolean checkClientCertForLogon = false;
        if( key_clientCertLogon != null){
            checkClientCertForLogon = JCoRuntime.toBoolean(properties.getProperty( key_clientCertLogon ));
        }
        // In trust-all mode the checks below are skipped; without a keystore file or password, an
        // empty-keystore provider is used.
        if(key_tls_trust_all != null && JCoRuntime.toBoolean(properties.getProperty(key_tls_trust_all))) {
            SSLContextProvider sslContextProvider = sslContextProviders.get(dataName);
            if(filepath == null || filepasswd == null) {
                // An existing trust-all provider is kept unchanged, so reading the same entry
                // again does not replace it.
                if(sslContextProvider == null || !(sslContextProvider instanceof TrustAllSSLContextProvider)) {
                    sslContextProviders.put(dataName, TrustAllSSLContextProvider.getEmptyKeystoreInstance());
                    if(Trace.isOn(4)) {
                        Trace.fireTrace(4, new StringBuilder(71).append("[JCoAPI] Using empty keystore for property '").append("jco.client.tls_trust_all").append("=1'").toString());
                    }
                }
            }
            else {
                // An existing trust-all provider is kept when its update accepts the file and
                // password; otherwise, or when the cached provider is of another type, a new one
                // replaces it.
                if(sslContextProvider == null
                        || !(sslContextProvider instanceof TrustAllSSLContextProvider)
                        || !((TrustAllSSLContextProvider)sslContextProvider).update(filepath, filepasswd)) {
                    sslContextProviders.put(dataName, new TrustAllSSLContextProvider(filepath, filepasswd, checkClientCertForLogon));
                    if(Trace.isOn(4)) {
                        Trace.fireTrace(4, new StringBuilder(92 + filepath.length()).append("[JCoAPI] Using keystore '").append("jco.client.tls_p12_file").append('=').append(filepath).append("' for property '").append("jco.client.tls_trust_all").append("=1'").toString());
                    }
                }
            }
            // Trust-all handling is complete here, so a missing keystore is not an error in this
            // mode.
            return;
        }
        // Outside trust-all mode a keystore file is required; an empty path counts as missing.
        if(filepath==null || filepath.length()==0) {
            throw new com.sap.conn.jco.ext.DataProviderException(
                    DataProviderException.Reason.INVALID_CONFIGURATION, 
                    new StringBuilder(key_p12File.length() + 22)
                        .append("Property '").append(key_p12File).append("' is missing")
                    .toString(),
                    null
                );
        }
        // The password is checked as read from the file, so an empty value is rejected even though
        // encoding would give non-null bytes.
        if(passwd==null || passwd.length()==0) { // the same exception if empty or null
            throw new com.sap.conn.jco.ext.DataProviderException(
                    DataProviderException.Reason.INVALID_CONFIGURATION, 
                    new StringBuilder(key_p12Password.length() + 22)
                        .append("Property '").append(key_p12Password).append("' is missing")
                    .toString(),
                    null
                );
        }
        // Same reuse rule as the trust-all case: keep a P12 provider whose update accepts the
        // values, otherwise cache a new one.
        SSLContextProvider sslContextProvider = sslContextProviders.get(dataName);
        if(sslContextProvider==null
                || !(sslContextProvider instanceof P12FileSSLContextProvider)
                || !((P12FileSSLContextProvider)sslContextProvider).update(filepath, filepasswd))
            sslContextProviders.put(dataName, new P12FileSSLContextProvider(filepath, filepasswd, checkClientCertForLogon));
    }
    
    /**
     * Returns null until getProperties has stored a provider for this name, or when the entry does
     * not use TLS.
     */
    SSLContext getSSLContextFromFile(String dataName) {
        SSLContextProvider sslContextProvider = sslContextProviders.get(dataName);
        return sslContextProvider!=null ? sslContextProvider.getSSLContext() : null;
        
    }
    /**
     * Like getSSLContextFromFile, but returns the provider's client certificate, or null when no
     * provider is cached.
     */
    X509Certificate getClientCertFromFile( String dataName ){
        SSLContextProvider sslContextProvider = sslContextProviders.get(dataName);
        return sslContextProvider!=null ? sslContextProvider.getClientCertificate() : null;
    }
    
    /**
     * Returns null rather than an empty list when every listed value is absent or already encoded;
     * getProperties relies on that null to skip the rewrite.
     */
    private ArrayList<KeyValuePair> checkForObfuscation(Properties properties) {
        ArrayList<KeyValuePair> toObfuscate = null;
        for(int i=0;i<obfuscationKeys.length;i++) {
            String value = properties.getProperty(obfuscationKeys[i]);
            if(value!=null && !isObfuscated(value)) {
                if(toObfuscate==null)
                    toObfuscate = new ArrayList<KeyValuePair>(4);
                toObfuscate.add(new KeyValuePair(obfuscationKeys[i], value));
            }
        }
        return toObfuscate;
    }

    /**
     * For each key, finds its last line-start occurrence in the raw file bytes and records the
     * value's offset, length and plain text as a BufferRegion. For example, with
     * "jco.client.passwd=secret\n" the region starts at 's' with length 6.
     */
    private TreeSet<BufferRegion> identifyBufferRegions(byte[] buffer,
                                         int count,
                                         ArrayList<KeyValuePair> toObfuscate) {
        // reverse pattern matching in buffer to find keys
        //   after key analyse value
        //     - store regions of necessary updates in list including changed value
        TreeSet<BufferRegion> bufferRegions = new TreeSet<BufferRegion>();
        int i;
        int i_End;
        int j;
        int pos;
        int bsl;
        byte ch = 0;
        for(int index=0; index<toObfuscate.size(); index++) {
            KeyValuePair property = toObfuscate.get(index);
            byte[] key = property.key.getBytes();
            // Searching starts at the end of the buffer, so the last occurrence of a key is taken;
            // Properties.load also keeps the last of duplicate keys.
            i = count; i_End = 0;
            while(i>i_End) {
                j = key.length - 1;
                while(i>i_End && buffer[--i]!=key[j]);
                while(i>i_End && j>0 && buffer[--i]==key[--j]);
            
                // All key bytes matched backwards; i now points at the first key byte.
                if(j<=0) {
                    // key was found, now make exact analysis if the key will be identified
                    // and store the value position as buffer region
                
                    // check if at the beginning is a linebreak or only gaps between linebreak and the 
                    // matched key postion
                    j = i+key.length-1;
                    while(i>i_End && ((ch=buffer[--i])==' ' || ch=='\t' || ch=='\f'));
                    // The match is not at the start of a line (only spaces, tabs or form feeds may
                    // come before it), so the backward search goes on from just before this
                    // occurrence.
                    if(i>i_End && ch!='\n' && ch!='\r')
                        continue;
                
                    // check if now follows the value, preceded with '=', ':' or ' '
                    // key inclusive the gaps is stored from beginning to added by '='
                    while(j<count && ((ch=buffer[++j])==' ' || ch=='\t' || ch=='\f'));
                    // One '=' or ':' separator is skipped together with the blanks after it; a
                    // blank alone also ends the key.
                    if(ch=='=' || ch==':')
                        while(j<count && ((ch=buffer[++j])==' ' || ch=='\t' || ch=='\f'));
                    // pos is the first value byte; for "jco.client.passwd\n" it is the line break
                    // itself, which gives a region of length 0.
                    pos = j;
                
                    // search for end of line, skipping linebreaks escaped by an odd number of backslashes
                    if(ch=='\n' || ch=='\r')
                        j--;
                    // Scans to the end of the line; a line break after an odd number of
                    // backslashes is a continuation, so it is skipped and the scan goes on, as in
                    // "abc\\\n  def".
                    while(true) {
                        if(j<count && (ch=buffer[++j])!='\n' && ch!='\r')
                            continue;
                        i = j;
                        bsl = 0;
                        while(buffer[--i]=='\\')
                            bsl++;
                        // Two backslashes escape each other, so only an odd count continues the
                        // value onto the next line.
                        bsl %= 2;
                        while(bsl==1 && j<count && ((ch=buffer[++j])=='\n' || ch=='\r'));
                        if(bsl!=1 || j>=count)
                            break;
                    }
                
                    // store region of buffer, which has to be exchanged with the encoded value
                    bufferRegions.add(new BufferRegion(pos, j-pos, property.value));
                    
                    // finish analysis for this key
                    break;
                }
            }
        }
        // Regions come back sorted by offset, the order updatePropertyFile writes them in.
        return bufferRegions;
    }
    
    /**
     * Checks only the format, without decoding: a length of at least 48 that is a multiple of 24,
     * and a first character from 'd' to '~'. A 48-character value starting with 'x' passes; a
     * 50-character value, or one starting with 'a', does not.
     */
    static boolean isObfuscated(String value) {
        if(value==null)
            return false;
        int len = value.length();
        // check format before decode (because runtime exception is too expensive)
        if(len>=48 && len%24==0) {
            char ch = value.charAt(0);
            if(ch>='d' && ch<='~')
                return true;
        }
        return false;
    }
    
    /**
     * Writes the file with the listed values replaced into a temporary file and then replaces the
     * original with it. Returns false when another writer holds the temporary file or the swap
     * fails, and throws IO_ERROR if writing fails.
     */
    private boolean updatePropertyFile(File propertiesFile,
                              PropertiesInputStream in,
                              ArrayList<KeyValuePair> toObfuscate) {
        boolean success = false;
        BufferedOutputStream out = null;
        int offset;
        byte[] buffer = in.getBuffer();
        final int count = in.getBufferCount();
        String filename = propertiesFile.getName();
        File tmpFile = new File(storageDirectory,
                                new StringBuilder(filename.length()+TEMPFILE_SUFFIX.length())
                                    .append(filename)
                                    .append(TEMPFILE_SUFFIX)
                                .toString());
        // Quick check without the lock; the check is repeated under the lock below after the
        // counter has been raised.
        if(tmpFile.exists()) {
            // another writer is updating the file
            return false;
        }
        try {
            try {
                // Synchronize
                synchronized(updatesRunning) {
                    // The count is raised before the second existence check, so from here on
                    // readers take the lock, and the finally block is sure to lower it again.
                    updatesRunning.count++;
                    if(tmpFile.exists())
                        return false;
                    // The buffer size allows the original bytes plus 64 bytes per replaced value.
                    out = new BufferedOutputStream(new FileOutputStream(tmpFile),
                                                   count + (toObfuscate.size()<<6));
                }
                // find the value of keys
                //  - encode location where value has to be inserted in original buffer
                TreeSet<BufferRegion> bufferRegions = identifyBufferRegions(buffer, count, toObfuscate);
                // encode new file for all values
                //  - insert all bytes before encoded value
                //    - insert '=' if needed
                //  - insert encoded value
                //  - continue with next value
                // insert all bytes till end of buffer
                offset = 0;
                // bufferRegions are naturally ordered by offset
                Iterator<BufferRegion> it=bufferRegions.iterator();
                // Copies the bytes between regions unchanged, then writes each encoded value in
                // place of its plain text.
                while(it.hasNext()) {
                    BufferRegion region = it.next();
                    // Regions with a negative offset are skipped and their bytes are copied
                    // unchanged.
                    if(region.offset<0)
                        continue;
                    out.write(buffer, offset, (region.offset-offset));
                    offset = region.offset+region.length;
                    // An empty value right after the key has no separator, so '=' is added unless
                    // the byte before is '=', ':' or a space.
                    if(region.length==0) {
                        // possibly add '=' to value
                        byte ch = buffer[offset-1];
                        if(ch!='='
                            && ch!=':'
                            && ch!=' ') {
                            out.write('=');
                        }
                    }
                    out.write(Obfuscator.encode(region.value));
                }
                // Copies the rest of the file after the last region.
                out.write(buffer, offset, (count-offset));
                success = true;
            }
            catch(IOException exc) {
                String path = tmpFile.getAbsolutePath();
                throw new com.sap.conn.jco.ext.DataProviderException(
                    DataProviderException.Reason.IO_ERROR, 
                    new StringBuilder(path.length() + 23)
                        .append("Failed to write file \"").append(path).append('"')
                    .toString(),
                    exc
                );
            }
            finally {
                if(out!=null)
                    try {
                        // flush & close output
                        out.close();
                    }
                    catch(Exception ex) {  /*ignore*/ }
            }
                
            // Only after a complete write is the original replaced; the input stream is closed
            // first so the file is no longer held open.
            if(success) {
                try {
                    in.close();
                }
                catch(Exception ignore)  { /*ignore*/ }
                try {
                    // Deleting, renaming and restoring happen under the lock, so readers never see
                    // the file missing. The delete is retried up to three times, 20 ms apart, and
                    // if the original is gone but the rename failed, the original bytes are
                    // written back.
                    synchronized(updatesRunning) {
                        // delete original file (retried up to 3 times)
                        if(!(success=propertiesFile.delete())) {
                            int tries = 0;
                            do {
                                try {
                                    Thread.sleep(20);
                                }
                                catch(InterruptedException ignore) { /*ignore*/ }
                                tries++;
                            } while(!(success=propertiesFile.delete()) && tries<3);
                        }
                        // rename tmp file
                        if(success)
                            success = tmpFile.renameTo(propertiesFile);
                        // restore the original content if the tmp file could not take its place
                        if(!success && !propertiesFile.exists())
                            restoreFile(propertiesFile, buffer, count);
                    }
                }
                catch(SecurityException exc) {
                    success = false;
                }
            }
        }
        finally {
            // Lowers the count raised under the lock, on success, on failure and when an exception
            // is thrown.
            synchronized(updatesRunning) {
                updatesRunning.count--;
            }
        }
        return success;
    }
    
    /**
     * Writes back the original bytes from the read buffer; errors are ignored.
     */
    private static void restoreFile(File file, byte[] buffer, int count) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(buffer, 0, count);
        }
        catch(IOException ignore) { /*ignore*/ }
        finally {
            if(out!=null)
                try {
                    out.close();
                }
                catch(IOException ignore) { /*ignore*/ }
        }
    }

    /**
     * Ordered and compared by offset alone, so the TreeSet keeps at most one region per start
     * offset and iterates in file order.
     */
    private static class BufferRegion implements Comparable<BufferRegion> {
        private int offset;
        private int length;
        private String value;
        private BufferRegion(int offset,
                     int length,
                     String value)
        {
            this.offset = offset;
            this.length = length;
            this.value = value;
        }
        @Override
        public final int compareTo(BufferRegion obj) {
            if(offset<obj.offset)
                return -1;
            if(offset>obj.offset)
                return 1;
            return 0;
        }
        @Override
        public boolean equals(Object obj) {
            if(obj==null || !(obj instanceof BufferRegion))
                return false;
            return compareTo((BufferRegion)obj)==0;
        }
        @Override
        public int hashCode() {
            return offset; // regions are only compared within one file
        }
    }

    /**
     * A property name and the plain value that is to be encoded.
     */
    private static class KeyValuePair {
        private String key;
        private String value;
        private KeyValuePair(String key,
                     String value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Holds only the count; the object itself serves as the lock for it.
     */
    private static class Counter {
        private int count = 0;
    }

    /**
     * Exposes BufferedInputStream's protected buffer and valid byte count, starting with 4096
     * bytes, so the file read by getProperties can be rewritten without reading it again.
     */
    private static class PropertiesInputStream
        extends BufferedInputStream
    {
        PropertiesInputStream(InputStream in) {
            super(in, 4096);
        }
        
        byte[] getBuffer() {
            return buf;
        }
        
        int getBufferCount() {
            return count;
        }
    }

    /**
     * The property names from here on are supplied by the subclass constructor; key_tls_trust_all
     * and key_clientCertLogon are null when the shorter constructor is used.
     */
    private final String key_type;

    private final String key_p12File;

    private final String key_p12Password;

    private final String key_ws_identifying_property;
 
    private final String key_useTLS;

    private final String key_tls_trust_all;

    private final String key_clientCertLogon;

    /**
     * Cached SSL context providers by data name; filled by storeTLSProperties and read by the two
     * getters, and it allows concurrent access.
     */
    private Map<String,SSLContextProvider> sslContextProviders = new ConcurrentHashMap<String,SSLContextProvider>();
    
}
