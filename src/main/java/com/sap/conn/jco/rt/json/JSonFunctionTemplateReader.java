/*
 * Turns the JSON description of a function module into an AbapFunctionTemplate and adds it to the
 * repository cache. read starts fresh parameter lists and an exception list, then parses the
 * comma-separated attributes that follow the function name. setField sorts each parsed parameter
 * into the import, changing, export or tables list by its direction. The lists and exceptions are
 * then finalised and passed to the template constructor. All working state sits in instance
 * fields, so one reader handles one function per read call.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.AbapExceptionModel;
import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.AbstractMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class JSonFunctionTemplateReader extends JSonContainerReader
{
	public enum Direction {IMPORT, EXPORT, CHANGING, TABLES}
		
	private String name;
	private List<AbapExceptionModel> exceptions;
	private JCoListMetaData input;
	private JCoListMetaData changing;
	private JCoListMetaData output;
	private JCoListMetaData tables;
	private boolean basXmlEnabled;
	
	JSonFunctionTemplateReader(JSonParser parser)
	{
		super(parser);
	}
	
	/**
	 * The name is taken as an argument, so the parser must already be past it and positioned
	 * before the first ',' of the remaining attributes.
	 */
	JSonFunctionTemplateReader read(String name) throws IOException
	{
		this.name = name;
		input = JCo.createListMetaData("INPUT");
		changing = JCo.createListMetaData("CHANGING");
		output = JCo.createListMetaData("OUTPUT");
		tables = JCo.createListMetaData("TABLES");
		exceptions = new ArrayList<AbapExceptionModel>();

		readFunctionTemplateAttributes();
		AbapExceptionModel[] excs = prepareExceptions(exceptions);
		// Reassigned because prepareList turns an empty list into null.
		input = prepareList(input);
		changing = prepareList(changing);
		output = prepareList(output);
		tables = prepareList(tables);

		AbapFunctionTemplate ft = new AbapFunctionTemplate(name, input, output, changing, tables, excs, basXmlEnabled);
		
		repo.addFunctionTemplateToCache(ft);
		
		return this;
	}

	/**
	 * Returns null when no exception was read; otherwise it returns the exceptions in the order
	 * they were read.
	 */
	private AbapExceptionModel[] prepareExceptions(List<AbapExceptionModel> excList)
	{
		AbapExceptionModel[] excs = null;
		if(excList.size() > 0){
			excs = new AbapExceptionModel[exceptions.size()];
			excs = exceptions.toArray(excs);
		}
		return excs;
	}

	/**
	 * A list with fields is locked before it goes into the template. A list with no fields becomes
	 * null instead, so the template gets no list for that direction.
	 */
	private JCoListMetaData prepareList(JCoListMetaData list)
	{
		if(list.getFieldCount() > 0)
			list.lock();
		else
			list = null;
		return list;
	}

	void readFunctionTemplateAttributes() throws IOException
	{
		// Each attribute is read as a comma, a quoted name, a colon and a value. Any name other
		// than the three handled here throws.
		while(parser.nextNonBlankChar() == ',') {
			String attribute = parser.nextString();
			parser.assertChar(':');
			if("basXmlEnabled".equals(attribute))
				basXmlEnabled = parser.nextBool();
			else if("parameters".equals(attribute))
				readFields();
			else if("exceptions".equals(attribute))
				readExceptions();
			else
				throw new JCoSerializationException("Unknown attribute \"" + attribute + "\" for function " + name, parser);
		}
		// Pushes back the non-comma character, such as a closing brace, for the caller. At end of
		// input, undo pushes nothing back.
		parser.undo();

	}

	/**
	 * The direction string must match a Direction constant exactly, or valueOf throws
	 * IllegalArgumentException. The flags start as 2, 8 and 4 for IMPORT, CHANGING and EXPORT, and
	 * as 0 for TABLES. An optional parameter adds 1, so an optional IMPORT parameter gets 3.
	 */
	@Override void setField(Field f) throws IOException 
	{
		JCoListMetaData lmd = null;
		int flags = 0; 
		Direction direction = Direction.valueOf(f.direction);
		switch(direction){
			case IMPORT:
				lmd = input;
				flags = 2;
				break;
			case CHANGING:
				lmd = changing;
				flags = 8;
				break;
			case EXPORT:
				lmd = output;
				flags = 4;
				break;
			case TABLES: 
				lmd = tables;
				break;
			default : 
				throw new JCoRuntimeException(108, "JCoListMetaData parameter not available");
		}
		
		// optional parameter flag
		if(f.optional)
			flags |= 1;

		int type = AbstractMetaData.getJCOType(f.type);
		String tabMetaData = f.ddicName;
		
		// For types 29 and 30 the full type string is used; any other type uses its single type
		// character.
		if (tabMetaData == null){
			// No metadata name in the JSON document: derive it from the JCo type.
			switch (type)
			{
			case 29:
			case 30:
				tabMetaData = AbstractMetaData.getJCOTypeString(type);
				break;
			default:
				tabMetaData = String.valueOf(AbstractMetaData.getJCOTypeChar(type));
				break;
			}
		}
		
		lmd.add(f.name, 
				type, 
				f.nucLength,
				f.ucLength, 
				f.decimals, 
				f.defaultValue,
				f.descr, 
				flags, 
				tabMetaData, 
				f.recordFieldName,
				null);
	}
	
	/**
	 * Accepts an empty array, or objects holding "key" and an optional "doc" in either order. Each
	 * object is appended to the exceptions list, and an object without "key" throws.
	 */
	void readExceptions() throws IOException
	{
		parser.assertChar('[');
		
		// default (after opening bracket) : '{'
		
		if(parser.nextNonBlankChar() == '{') {
			while(true) {
				String key = null;
				String doc = null;
				do {
					String attribute = parser.nextString();
					if("key".equals(attribute)) {
						parser.assertChar(':');
						key = parser.nextString();
					} else if("doc".equals(attribute)) {
						parser.assertChar(':');
						doc = parser.nextString();
					} else
						throw new JCoSerializationException("Unknown attribute \"" + attribute + "\" for an exception of function " + name, parser);
				} while(parser.nextNonBlankChar() == ',');
				// The character after the last attribute is pushed back and asserted to be '}', so
				// anything else there throws.
				parser.undo();
				parser.assertChar('}');
				
				if(key == null)
					throw new JCoSerializationException("Missing attribute \"key\" for an exception of function " + name);
				
				exceptions.add(new AbapExceptionModel(key, doc));

				// A comma must be followed by another '{'. Anything else ends the loop and is
				// pushed back for the closing-bracket check.
				if(parser.nextNonBlankChar() != ','){
					parser.undo();
					break;
				} else
					parser.assertChar('{');
			}
		} else
			parser.undo();

		parser.assertChar(']');
	}

}
