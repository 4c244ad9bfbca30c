/*
 * Builds record metadata for a table from a single field that describes its line type, then caches
 * it under the table name. A non-structure line type becomes one unnamed field that sets the
 * record length. A structure line type copies every field, and the record lengths, from the
 * structure already in the cache.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

final class JSonTableReader extends JSonStructureReader
{
	JSonTableReader(JSonParser parser)
	{
		super(parser);
	}
	
	@Override
	JSonTableReader read(String name) throws IOException
	{
		// Does not read structure attributes, so nestingType is not set on this path.
		md = (DefaultRecordMetaData)JCo.createRecordMetaData(name);
		
		parser.assertChar(',');
		
		Field f = readField();
		
		md.setLineType(f.ddicName);
		
		int type = AbstractMetaData.getJCOType(f.type);
			
		if(type != JCoMetaData.TYPE_STRUCTURE){
			
			// Simple line type: a single field without a name.
			
			// Missing lengths are set to 0, except for the types 0, 2, 4 and 6
			if((f.ucLength < 0 || f.nucLength < 0)
					&& type != 0 && type != 6 && type != 2 && type != 4){
				f.ucLength = f.nucLength = 0;
			}
			md.add("", type, f.nucLength, f.nucOffset, f.ucLength, f.ucOffset, f.decimals, f.descr, f.ddicName, null);
			md.setRecordLength(f.nucLength, f.ucLength);
			
		} else {
			// Structured line type: copy the fields of the cached structure.
			JCoRecordMetaData struct = (JCoRecordMetaData)repo.getRecordMetaDataFromCache(f.ddicName);
			if(struct == null)
				throw new JCoRuntimeException(190, "Unable to resolve " + f.ddicName);
			
			// Copies every field with its offsets, lengths and extended metadata, so the line
			// matches the cached structure's layout.
			for(int i = 0; i < struct.getFieldCount(); ++i)
				md.add(struct.getName(i),
					struct.getType(i),
					struct.getByteLength(i),
					struct.getByteOffset(i),
					struct.getUnicodeByteLength(i),
					struct.getUnicodeByteOffset(i),
					struct.getDecimals(i),
					struct.getDescription(i),
					struct.getRecordTypeName(i),
					struct.getExtendedFieldMetaData(i));
	
	 		md.setLineType(f.ddicName);
			md.setRecordLength(struct.getRecordLength(),struct.getUnicodeRecordLength());
		}
		
		repo.addRecordMetaDataToCache(md);
		
		return this;
	}
}
