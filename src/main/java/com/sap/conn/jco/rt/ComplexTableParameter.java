/*
 * Table variant of the XML-carried complex parameter; accept passes this typed instance so the
 * visitor's table-specific overload is selected.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.exceptions.RfcGetException;

public final class ComplexTableParameter extends ComplexParameter implements IRfcComplexParameter, SerializationAware {

	public ComplexTableParameter(AbstractRecord complexParameter, String name, int index, byte[] flags,
			int sentCodepageType) {

		super(complexParameter, name, index, flags, sentCodepageType);
	}


	@Override
	public void accept(SerializationAwareVisitor visitor) throws RfcGetException {
		visitor.visit(this);
	}
}
