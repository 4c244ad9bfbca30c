/*
 * Builds record metadata for a structure from the comma-separated JSON attributes after its name
 * and adds it to the repository cache. The "nestingType" attribute must come before "fields",
 * because setField reads it for each field. When the nesting type is 1, structure-typed fields are
 * linked to metadata already in the cache, so those nested structures must be read first.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

class JSonStructureReader extends JSonContainerReader
{
	DefaultRecordMetaData md;
	int nestingType;
	
	JSonStructureReader(JSonParser parser)
	{
		super(parser);
	}
	
	JSonStructureReader read(String name) throws IOException
	{
		md = (DefaultRecordMetaData)JCo.createRecordMetaData(name);
		
		// -1 marks that no nestingType has been read yet; the "fields" check relies on it.
		nestingType = -1;

		readStructureAttributes();

		repo.addRecordMetaDataToCache(md);
		
		return this;
	}
	
	void readStructureAttributes() throws IOException
	{
		int nucLen = 0, ucLen = 0;
		while(parser.nextNonBlankChar() == ',') {
			String attribute = parser.nextString();
			parser.assertChar(':');
			if("nestingType".equals(attribute))
				nestingType = parser.nextIntOrIntString();
			else if("nucLength".equals(attribute))
				nucLen = parser.nextIntOrIntString();
			else if("ucLength".equals(attribute))
				ucLen = parser.nextIntOrIntString();
			else if("fields".equals(attribute)) {
				if(nestingType == -1)
					throw new JCoSerializationException("Missing attribute \"nestingType\" for structure " + md.getName());
				readFields();
			} else
				throw new JCoSerializationException("Unknown attribute \"" + attribute + "\" for structure " + md.getName(), parser);
		}
		
		// The lengths are applied after the loop, and each is 0 when its attribute is absent.
		md.setRecordLength(nucLen, ucLen);
		
		if(nestingType == 1)
			md.markAsNestedType1Structure();
		
		parser.undo();
	}
	
	@Override
	void setField(Field f)
	{
		// An offset of -1 counts as missing, so every field must carry both offsets.
		if(f.ucOffset == -1 || f.nucOffset == -1)
			throw new JCoSerializationException("Missing offsets for field " + f.name + " of structure " + md.getName());
		
		int type = AbstractMetaData.getJCOType(f.type);
		
		// For a nesting type 1 structure, a structure field is stored with the resolved cached
		// metadata object; in any other case only its DDIC name is stored.
		if(nestingType == 1 && type == JCoMetaData.TYPE_STRUCTURE){
			JCoRecordMetaData struct = (JCoRecordMetaData)repo.getRecordMetaDataFromCache(f.ddicName);
			if(struct == null)
				throw new JCoRuntimeException(190, "Unable to resolve " + f.ddicName);
			md.add(f.name, type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, struct, null);
			
		} else
			md.add(f.name, type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, f.ddicName, null);
	}
}
