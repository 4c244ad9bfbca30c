package com.sap.conn.jco;

/**
 * Thrown when an XML document cannot be parsed (error group JCO_ERROR_XML_PARSER).
 */
public class XMLParserException extends JCoRuntimeException {

	static final long serialVersionUID = 20050909001L;

	public XMLParserException(String message) {
		super(JCoException.JCO_ERROR_XML_PARSER, message);
	}

	public XMLParserException(String message, Throwable t) {
		super(JCoException.JCO_ERROR_XML_PARSER, message, t);
	}

}
