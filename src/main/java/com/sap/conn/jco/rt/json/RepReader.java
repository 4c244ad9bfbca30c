package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads metadata written by RepWriter into the cache of a repository. The document is one JSON
 * object whose members "structures", "tables", "functions" and "classes" are arrays of
 * metadata; the member "name" is read and not used.
 */
public final class RepReader
{
	private final BasicRepository repository;

	public RepReader(BasicRepository repository)
	{
		this.repository = repository;
	}

	public void load(Reader reader) throws IOException
	{
		JSonParser parser = new JSonParser(reader);
		parser.assertChar('{');
		if (parser.nextNonBlankChar() == '}')
			return;
		parser.undo();
		do {
			String member = parser.nextString();
			parser.assertChar(':');
			if ("name".equals(member))
				parser.nextString();
			else if ("structures".equals(member))
				new JSonStructureReader(parser).read(repository);
			else if ("tables".equals(member))
				new JSonTableReader(parser).read(repository);
			else if ("functions".equals(member))
				new JSonFunctionTemplateReader(parser).read(repository);
			else if ("classes".equals(member))
				new JSonClassMetaDataReader(parser).read(repository);
			else
				throw new JCoSerializationException("Unknown repository attribute \"" + member + "\"", parser);
		} while (parser.nextNonBlankChar() == ',');
		parser.undo();
		parser.assertChar('}');
	}
}
