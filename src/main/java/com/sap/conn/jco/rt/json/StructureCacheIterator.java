package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

/**
 * Iterates over the structures cached in a repository, nested structures before the ones that
 * contain them, and writes each once under "structures".
 */
final class StructureCacheIterator extends RecordCacheIterator
{
	StructureCacheIterator(BasicRepository rep)
	{
		super(rep, rep.getCachedRecordMetaDataNames(), "structures");
	}

	@Override
	boolean isWanted(DefaultRecordMetaData md)
	{
		if (JSonRecordMetaDataWriter.isTable(md) || isProcessed(md.getName()))
			return false;
		markAsProcessed(md.getName());
		return true;
	}

	@Override
	void writeMetaData(DefaultRecordMetaData metaData, JSonWriter writer) throws IOException
	{
		new JSonRecordMetaDataWriter(writer).writeStructure(metaData);
	}
}
