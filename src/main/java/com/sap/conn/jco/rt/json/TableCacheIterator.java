package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

/**
 * Iterates over the table types cached in a repository, nested table types before the ones
 * that contain them, and writes each once under "tables".
 */
final class TableCacheIterator extends RecordCacheIterator
{
	TableCacheIterator(BasicRepository rep)
	{
		super(rep, rep.getCachedRecordMetaDataNames(), "tables");
	}

	@Override
	boolean isWanted(DefaultRecordMetaData md)
	{
		if (!JSonRecordMetaDataWriter.isTable(md) || isProcessed(md.getName()))
			return false;
		markAsProcessed(md.getName());
		return true;
	}

	@Override
	void writeMetaData(DefaultRecordMetaData metaData, JSonWriter writer) throws IOException
	{
		new JSonRecordMetaDataWriter(writer).writeTable(metaData);
	}
}
