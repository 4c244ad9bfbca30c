package com.sap.conn.jco.rt;

import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * The Interface SerializationAwareVisitor.
 */
public interface SerializationAwareVisitor {

	/**
	 * Visits a unit serializer.
	 *
	 * @param serializer the serializer
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(BgRfcUnit.UnitSerializer serializer) throws RfcGetException;
	
	/**
	 * Visits a table parameter.
	 *
	 * @param parameter the parameter
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(TableParameter parameter) throws RfcGetException;
	
	/**
	 * Visits a complex table parameter.
	 *
	 * @param parameter the parameter
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(ComplexTableParameter parameter) throws RfcGetException;
	
	/**
	 * Visits a parameter.
	 *
	 * @param parameter the parameter
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(Parameter parameter) throws RfcGetException;
	
	/**
	 * Visits a complex structure parameter.
	 *
	 * @param parameter the parameter
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(ComplexStructureParameter parameter) throws RfcGetException;
	
	/**
	 * Visits a nested structure.
	 *
	 * @param structure the structure
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(NestedStructure structure) throws RfcGetException;
	
	/**
	 * Visits a flat structure.
	 *
	 * @param structure the structure
	 * @throws RfcGetException the rfc get exception
	 */
	void visit(FlatStructure structure) throws RfcGetException;

}
