package com.sap.conn.jco;

/**
 * A response: the export, changing and table parameters of an executed request in one list.
 */
public interface JCoResponse extends JCoParameterList {

}
