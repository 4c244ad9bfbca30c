package com.sap.conn.jco;

import java.io.Serializable;

/**
 * Identifies a unit of work (tRFC or qRFC) sent to or received from a partner.
 */
public interface JCoUnitIdentifier extends Serializable {

	/**
	 * Kind of the unit: transactional (TYPE_T) or queued (TYPE_Q).
	 */
	public enum Type {
		TYPE_T,
		TYPE_Q
	}

	public String getID();

	public byte[] getIDAsBytes();

	public Type getType();
}
