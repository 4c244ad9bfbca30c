package com.sap.conn.jco.server;

/**
 * Keeps the state of transactional calls (tRFC/qRFC) so that each TID is executed once.
 *
 * @see JCoServer#setTIDHandler(JCoServerTIDHandler)
 */
public interface JCoServerTIDHandler {

	/**
	 * Called before the calls of a TID are executed.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 * @return <code>true</code> if the calls are to be executed, <code>false</code> if the TID was
	 *         already executed
	 */
	boolean checkTID(JCoServerContext serverCtx, String tid);

	/**
	 * Called after the calls of a TID were executed without error.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 */
	void commit(JCoServerContext serverCtx, String tid);

	/**
	 * Called when the execution of the calls of a TID failed.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 */
	void rollback(JCoServerContext serverCtx, String tid);

	/**
	 * Called when the caller confirms the TID; its state may be dropped.
	 *
	 * @param serverCtx the context of the call
	 * @param tid the transaction ID
	 */
	void confirmTID(JCoServerContext serverCtx, String tid);
}
