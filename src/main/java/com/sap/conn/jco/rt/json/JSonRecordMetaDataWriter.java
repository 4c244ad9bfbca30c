package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultRecordMetaData;

import java.io.IOException;

/**
 * Writes structure and table metadata in the form JSonStructureReader and JSonTableReader read:
 * a structure with its nesting type, record lengths and fields with offsets; a table with the
 * description of its line type.
 */
final class JSonRecordMetaDataWriter extends JSonContainerWriter
{
	JSonRecordMetaDataWriter(JSonWriter writer)
	{
		super(writer);
	}

	/**
	 * Tells whether the cached record metadata describes a table type: it has a line type, or
	 * consists of one field without a name.
	 */
	static boolean isTable(DefaultRecordMetaData md)
	{
		return md.getLineType() != null || isSimpleLine(md);
	}

	private static boolean isSimpleLine(DefaultRecordMetaData md)
	{
		return md.getFieldCount() == 1 && md.getName(0).length() == 0;
	}

	void writeStructure(DefaultRecordMetaData md) throws IOException
	{
		writer.write('{');
		writer.writeNVPair("name", md.getName());
		// the nesting type must come before the fields
		writer.writeSubsequentPair("nestingType", Integer.valueOf(md.isNestedType1Structure() ? 1 : 0));
		writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getRecordLength()));
		writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeRecordLength()));
		writer.write(',');
		writer.writeQuoted("fields");
		writer.write(':');
		writer.write('[');
		for (int i = 0; i < md.getFieldCount(); i++) {
			if (i > 0)
				writer.write(',');
			writeField(md, i);
		}
		writer.write(']');
		writer.write('}');
	}

	void writeTable(DefaultRecordMetaData md) throws IOException
	{
		writer.write('{');
		writer.writeNVPair("name", md.getName());
		if (isSimpleLine(md)) {
			writer.writeSubsequentPair("abapType", getAbapType(md, 0));
			writer.writeSubsequentPair("ddicName", md.getLineType());
			writer.writeSubsequentPair("doc", md.getDescription(0));
			writer.writeSubsequentPair("nucLength", Integer.valueOf(md.getByteLength(0)));
			writer.writeSubsequentPair("ucLength", Integer.valueOf(md.getUnicodeByteLength(0)));
			writer.writeSubsequentPair("decimals", Integer.valueOf(md.getDecimals(0)));
		} else {
			writer.writeSubsequentPair("abapType", AbstractMetaData.getJCOTypeChar(JCoMetaData.TYPE_STRUCTURE));
			writer.writeSubsequentPair("ddicName", md.getLineType());
		}
		writer.write('}');
	}

	@Override
	void writeSpecificProperties(AbstractMetaData md, int i) throws IOException
	{
		DefaultRecordMetaData rmd = (DefaultRecordMetaData) md;
		writer.writeSubsequentPair("nucOffset", Integer.valueOf(rmd.getByteOffset(i)));
		writer.writeSubsequentPair("ucOffset", Integer.valueOf(rmd.getUnicodeByteOffset(i)));
	}
}
