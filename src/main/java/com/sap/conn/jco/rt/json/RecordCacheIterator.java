package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.util.ArrayList;
import java.util.List;

abstract class RecordCacheIterator extends CacheIterator<DefaultRecordMetaData>
{
	private int fromIdx = 0;
	private List<String> processed = new ArrayList<String>(100);
	
	RecordCacheIterator(BasicRepository repository, String[] names, String jsonName)
	{
		super(repository, names, jsonName);
	}

	/**
	 * A value found before and not yet returned is reported again without searching further.
	 */
	@Override public boolean hasNext()
	{
		if(nextVal != null)
			return true;
		// Scans from the current name onward; idx follows names that produced no wanted value.
		for(; fromIdx < names.length; ++fromIdx){
			DefaultRecordMetaData md = rep.getRecordMetaDataFromCache(names[fromIdx]);
			if(checkNested(md))
				return true;
			idx = fromIdx;
		}
		return false;
	}

	/**
	 * Checks all substructures and tables in this metadata first, then the metadata itself
	 * @param md metadata to be checked
	 * @return true if metadata fulfills isWanted condition
	 */
	private boolean checkNested(DefaultRecordMetaData md)
	{
		// Recursion goes depth first, so nested structures and tables are returned before the
		// records that contain them.
		for(int i = 0; i < md.getFieldCount(); ++i){
			if(md.isTable(i) || md.isStructure(i)){
				String nestedMdName = md.getRecordTypeName(i);
				DefaultRecordMetaData nestedMd = rep.getRecordMetaDataFromCache(nestedMdName);
				// Every nested type must already be in the cache; otherwise error 190 is thrown.
				if(nestedMd == null)
					throw new JCoRuntimeException(190, "Unable to resolve " + nestedMdName);
				if(checkNested(nestedMd))
					return true;
			}
		}
		// nested metadata is handled first, starting with the deepest level
		if(isWanted(md)) { 
			nextVal = md;
			return true;
		} 
		else
			return false;
	}
	
	abstract boolean isWanted(DefaultRecordMetaData md);
	
	boolean isProcessed(String name)
	{
		// Linear lookup in the list of processed names; a name added twice is stored twice.
		return processed.contains(name);	
	}
	
	void markAsProcessed(String name)
	{
		processed.add(name);
	}
}
