/*
 * Byte constants, each a printable ASCII character, that name token kinds such as element,
 * attribute, text and binary.
 */
package com.sap.conn.jco.util;

public interface BasXMLTokens
{
	public static final byte
	Element 		= '<',
	EndElement 		= '>',
	Attribute 		= '@',
	String 			= '+',
	NodeText 	    = 'T',
	AttributeText	= 'A',
	Binary 			= 'B',
	Header 			= '?',
	DeclNamespace	= ':',
	OpenNamespace 	= '*';
}
