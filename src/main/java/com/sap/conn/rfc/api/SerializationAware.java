package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * A parameter that the serializers for basXML and the column-based format can write and read.
 */
public interface SerializationAware {

	/**
	 * Lets the visitor write or read this parameter.
	 */
	void accept(SerializationAwareVisitor visitor) throws RfcGetException;

	/**
	 * Marks the parameter as active, i.e. requested in the call.
	 */
	void setActive();
}
