package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoUnitIdentifier;

/**
 * Keeps the state of background units (bgRFC) so that each unit is executed once.
 *
 * @see JCoServer#setUnitIDHandler(JCoServerUnitIDHandler)
 */
public interface JCoServerUnitIDHandler {

	/**
	 * Called before the calls of a unit are executed.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the unit identifier
	 * @return <code>true</code> if the calls are to be executed, <code>false</code> if the unit was
	 *         already executed
	 */
	boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * Called after the calls of a unit were executed without error.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the unit identifier
	 */
	void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * Called when the execution of the calls of a unit failed.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the unit identifier
	 */
	void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * Called when the caller confirms the unit; its state may be dropped.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the unit identifier
	 */
	void confirmUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

	/**
	 * Returns the state of a unit when the caller asks for it.
	 *
	 * @param serverCtx the context of the call
	 * @param unitIdentifier the unit identifier
	 * @return the state of the unit
	 */
	JCoFunctionUnitState getFunctionUnitState(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);
}
