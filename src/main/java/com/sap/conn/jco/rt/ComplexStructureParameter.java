/*
 * Structure variant of the XML-carried complex parameter; accept passes this typed instance so the
 * visitor's structure-specific overload is chosen.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

public final class ComplexStructureParameter extends ComplexParameter implements SerializationAware {

	ComplexStructureParameter(AbstractRecord complexParameter, String name, int index, byte[] flags,
			int sentCodepageType) {

		super(complexParameter, name, index, flags, sentCodepageType);
	}


	@Override
	public void accept(SerializationAwareVisitor visitor) throws RfcGetException {
		visitor.visit(this);
	}
}
