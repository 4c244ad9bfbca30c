/*
 * Writes one name entry per visited parameter by passing its name and the byte 84 to the shared
 * serializer's serializeSupplyOutAndName; bgRFC unit serializers and plain table parameters write
 * nothing. If the serializer throws RfcIoException, the error is traced when tracing is on and
 * then rethrown as an unchecked CbRfcException that names the parameter. Because that exception
 * leaves the visit method, no further parameter is written once one fails.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

public final class CbRfcSerializerSupplyOutWrapper implements SerializationAwareVisitor {
	
	/**
	 * Shared with the caller; every name entry this visitor produces goes into this serializer.
	 */
	private final CbRfcSerializer serializer;
	/**
	 * Fixed at construction and controls tracing only; the CbRfcException is thrown whether or not
	 * it is set.
	 */
	private final boolean trace;
	
	public CbRfcSerializerSupplyOutWrapper(CbRfcSerializer serializer, boolean isTrace) {
		this.serializer = serializer;
		this.trace = isTrace;
	}

	@Override
	public void visit(Parameter parameter) {
		try {
			serializer.serializeSupplyOutAndName(parameter.getName(), (byte) 84);
		} catch (RfcIoException e) {
			// The trace keeps the original I/O exception; the exception rethrown below adds the
			// parameter name and wraps it as the cause.
			if (trace)
				Trc.ab_rfctrc("RfcCall - supplyOut not successful", e);
			throw new CbRfcException("Parameter " + parameter.getName() + " not serialized successfully", e);
		}
	}

	/**
	 * A bgRFC unit gets no name entry in this pass.
	 */
	@Override
	public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
		// do nothing
	}

	@Override
	public void visit(final ComplexStructureParameter csp) {
		try {
			serializer.serializeSupplyOutAndName(csp.getName(), (byte) 84);
		} catch (RfcIoException e) {
			if (trace)
				Trc.ab_rfctrc("RfcCall - supplyOut not successful", e);
			throw new CbRfcException("Parameter " + csp.getName() + " not serialized successfully", e);
		}
	}

	@Override
	public void visit(ComplexTableParameter ctp) {
		try {
			serializer.serializeSupplyOutAndName(ctp.getName(), (byte) 84);
		} catch (RfcIoException e) {
			if (trace)
				Trc.ab_rfctrc("RfcCall - supplyOut not successful", e);
			throw new CbRfcException("Parameter " + ctp.getName() + " not serialized successfully", e);
		}
	}

	@Override
	public void visit(FlatStructure fs) {
		try {
			serializer.serializeSupplyOutAndName(fs.getName(), (byte) 84);
		} catch (RfcIoException e) {
			if (trace)
				Trc.ab_rfctrc("RfcCall - supplyOut not successful", e);
			throw new CbRfcException("Parameter " + fs.getName() + " not serialized successfully", e);
		}
	}

	@Override
	public void visit(NestedStructure ns) {
		try {
			serializer.serializeSupplyOutAndName(ns.getName(), (byte) 84);
		} catch (RfcIoException e) {
			if (trace)
				Trc.ab_rfctrc("RfcCall - supplyOut not successful", e);
			throw new CbRfcException("Parameter " + ns.getName() + " not serialized successfully", e);
		}		
	}

	/**
	 * Unlike ComplexTableParameter, a plain TableParameter gets no name entry here.
	 */
	@Override
	public void visit(TableParameter tp) {
		// do nothing
	}
}
