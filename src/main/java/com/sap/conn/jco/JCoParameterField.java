package com.sap.conn.jco;

/**
 * A parameter of a parameter list.
 */
public interface JCoParameterField extends JCoField {

}
