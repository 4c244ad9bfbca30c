/*
 * Lets outside code add class metadata, function templates and record metadata to a
 * BasicRepository's cache and look up cached record metadata. Each call goes straight to the
 * BasicRepository given to the constructor, which the proxy keeps for its whole life, so the proxy
 * adds no logic or state of its own.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;

public final class RepositoryCacheProxy {

    public RepositoryCacheProxy( BasicRepository basicRepo)
    {
        basicRepository = basicRepo;
    }
    
    public void addClassMetaDataToCache( JCoClassMetaData md )
    {
        basicRepository.addClassMetaData(md);
    }
    public void addFunctionTemplateToCache( JCoFunctionTemplate ft )
    {
        basicRepository.addFunctionTemplate(ft);
    }
    public void addRecordMetaDataToCache( JCoRecordMetaData md )
    {
        basicRepository.addRecordMetaData(md);
    }
    
    public JCoRecordMetaData getRecordMetaDataFromCache( String name )
    {
        return basicRepository.getRecordMetaDataFromCache(name);
    }
    
    private BasicRepository basicRepository;

}
