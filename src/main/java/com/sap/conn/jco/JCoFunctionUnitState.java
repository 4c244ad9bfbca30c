package com.sap.conn.jco;

/**
 * Processing state of a unit in the partner system.
 */
public enum JCoFunctionUnitState {
	NOT_FOUND,
	IN_PROCESS,
	COMMITTED,
	ROLLED_BACK,
	CONFIRMED
}
