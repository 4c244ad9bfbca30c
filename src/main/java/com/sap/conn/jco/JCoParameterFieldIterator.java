package com.sap.conn.jco;

/**
 * Iterates over the parameters of a parameter list.
 */
public interface JCoParameterFieldIterator extends JCoFieldIterator {

}
