/*
 * Writes an AbapFunctionTemplate as one JSON object holding its name, its basXmlEnabled flag and a
 * "parameters" array, followed by an "exceptions" array when it has exceptions. The four parameter
 * lists go into that single array in the order import, changing, export, tables. Each list is
 * tagged with the same Direction constants that JSonFunctionTemplateReader uses to sort parameters
 * when reading.
 */
package com.sap.conn.jco.rt.json;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.rt.AbapFunctionTemplate;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultListMetaData;

import java.io.IOException;

final class JSonFunctionTemplateWriter extends JSonContainerWriter
{

	JSonFunctionTemplateWriter(JSonWriter writer)
	{
		super(writer);
	}
	
	void writeMetaData(AbapFunctionTemplate ft) throws IOException
	{
		writer.write('{');

		// Write basic function attributes
		writer.writeNVPair("name", ft.getName());
		writer.write(',');
		writer.writeNVPair("basXmlEnabled", ft.supportsASXML());
		writer.write(',');
		
		// Write function parameters in JSon compliant array
		writer.writeQuoted("parameters");
		writer.write(':');
		writer.write('[');
		
		// isFirstElement is passed through all four calls and updated by each, so commas separate
		// parameters across list boundaries as well.
		JSonParameterListMetaDataWriter listWriter = new JSonParameterListMetaDataWriter(writer);
		boolean isFirstElement = true;
		// Each list must be a DefaultListMetaData, or the cast throws ClassCastException.
		isFirstElement = listWriter.writeParameters((DefaultListMetaData)ft.getImportParameterList(),
									 			 JSonFunctionTemplateReader.Direction.IMPORT, isFirstElement);		
		isFirstElement = listWriter.writeParameters((DefaultListMetaData)ft.getChangingParameterList(),
													  JSonFunctionTemplateReader.Direction.CHANGING, isFirstElement);
		isFirstElement = listWriter.writeParameters((DefaultListMetaData)ft.getExportParameterList(), 
															JSonFunctionTemplateReader.Direction.EXPORT, isFirstElement);
		listWriter.writeParameters((DefaultListMetaData)ft.getTableParameterList(),
														   JSonFunctionTemplateReader.Direction.TABLES, isFirstElement);
		
		// End function parameter array
		writer.write(']');
		// writeExceptions writes its own leading comma, so a template without exceptions ends
		// right after the parameters array.
		writeExceptions(ft);
		
		// end of function template
		writer.write('}');
	}
	
	/**
	 * Skips the whole attribute when the exception array is null or empty. Each exception is
	 * written on its own line after three tabs, as a "key" pair and a "doc" pair. The exception
	 * message goes into "doc".
	 */
	void writeExceptions(AbapFunctionTemplate ft) throws IOException
	{
		AbapException[] excs = ft.getExceptionList();

		if(excs != null && excs.length > 0) {
			writer.write(',');
			writer.write('\"');
			writer.write("exceptions");
			writer.write('\"');
			writer.write(':');
			writer.write('[');
			
			boolean first = true;
			for(AbapException ae : excs) {
				if(first)
					first = false;
				else
					writer.write(',');
				writer.writeLine();
				writer.write("\t\t\t");
				writer.write('{');
				writer.writeNVPair("key", ae.getKey());
				writer.writeSubsequentPair("doc", ae.getMessage());
				writer.write('}');
			}
			writer.write(']');
		}
	}

	/**
	 * Intentionally empty, because function templates add nothing beyond the common container
	 * output.
	 */
	@Override
	void writeSpecificProperties(AbstractMetaData md, int i) throws IOException
	{
		// no specific properties for function templates
	}

}
