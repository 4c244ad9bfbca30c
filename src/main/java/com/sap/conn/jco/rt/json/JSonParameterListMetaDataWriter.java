package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultListMetaData;

import java.io.IOException;

/**
 * Writes the parameters of one parameter list of a function template as field objects, adding
 * the keys only parameters have: direction, optional, default and recordFieldName.
 */
final class JSonParameterListMetaDataWriter extends JSonContainerWriter
{
	private JSonFunctionTemplateReader.Direction direction;

	JSonParameterListMetaDataWriter(JSonWriter writer)
	{
		super(writer);
	}

	/**
	 * Writes every parameter of the list, each preceded by a comma unless it is the first one
	 * written for the function.
	 *
	 * @return whether still no parameter has been written
	 */
	boolean writeParameters(DefaultListMetaData md, JSonFunctionTemplateReader.Direction dir, boolean isFirst) throws IOException
	{
		if (md == null)
			return isFirst;
		direction = dir;
		for (int i = 0; i < md.getFieldCount(); i++) {
			if (isFirst)
				isFirst = false;
			else
				writer.write(',');
			writeField(md, i);
		}
		return isFirst;
	}

	@Override
	void writeSpecificProperties(AbstractMetaData md, int i) throws IOException
	{
		DefaultListMetaData lmd = (DefaultListMetaData) md;
		writer.writeSubsequentPair("direction", direction.name());
		writer.writeSubsequentPair("optional", lmd.isOptional(i));
		writer.writeSubsequentPair("default", lmd.getDefault(i));
		writer.writeSubsequentPair("recordFieldName", lmd.getRecordFieldName(i));
	}
}
