package com.sap.conn.jco;

/**
 * The context in the remote system in which an ABAP class exception was raised.
 */
public interface JCoRemoteContext {

}
