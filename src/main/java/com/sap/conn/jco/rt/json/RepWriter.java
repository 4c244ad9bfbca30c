package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the metadata cached in a repository as one JSON object: the repository name, then the
 * arrays "structures", "tables", "functions" and "classes", each left out when empty. RepReader
 * reads it back.
 */
public final class RepWriter
{
	private final BasicRepository repository;

	public RepWriter(BasicRepository repository)
	{
		this.repository = repository;
	}

	public void write(Writer out) throws IOException
	{
		JSonWriter writer = new JSonWriter(out);
		writer.write('{');
		writer.writeLine();
		writer.write("\t");
		// the arrays below each begin with a comma, so a first pair must come before them
		writer.writeNVPair("name", repository.getName());
		// structures first: tables copy their line type from the cached structure when read
		new StructureCacheIterator(repository).write(writer);
		new TableCacheIterator(repository).write(writer);
		new FunctionCacheIterator(repository).write(writer);
		new ClassCacheIterator(repository).write(writer);
		writer.writeLine();
		writer.write('}');
		out.flush();
	}
}
