/*
 * Adapts CbRfcDeserializer to the SerializationAwareVisitor interface. Visiting any parameter
 * kind, from plain parameters and bgRFC unit serializers to structures and tables, registers it
 * under its own name through setParamToActivateOnly. The visit methods differ only in their
 * argument type.
 */
package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.BgRfcUnit;

public final class CbRfcDeserializerSetActiveOnlyWrapper implements SerializationAwareVisitor {

	/**
	 * Target of every visit, set once at construction. The wrapper holds no other state.
	 */
	private final CbRfcDeserializer deserializer;

	public CbRfcDeserializerSetActiveOnlyWrapper(CbRfcDeserializer deserializer) {
		this.deserializer = deserializer;
	}

	public void visit(Parameter p) {
		this.deserializer.setParamToActivateOnly(p.getName(), p);
	}

	public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
		this.deserializer.setParamToActivateOnly(bgRfcParam.getName(), bgRfcParam);
	}

	public void visit(ComplexStructureParameter csp) {
		this.deserializer.setParamToActivateOnly(csp.getName(), csp);
	}

	public void visit(ComplexTableParameter ctp) {
		this.deserializer.setParamToActivateOnly(ctp.getName(), ctp);
	}

	public void visit(FlatStructure fs) {
		this.deserializer.setParamToActivateOnly(fs.getName(), fs);
	}

	public void visit(NestedStructure ns) {
		this.deserializer.setParamToActivateOnly(ns.getName(), ns);
	}

	public void visit(TableParameter tp) {
		this.deserializer.setParamToActivateOnly(tp.getName(), tp);
	}

}
