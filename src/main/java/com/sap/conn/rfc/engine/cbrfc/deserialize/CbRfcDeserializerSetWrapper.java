/*
 * Adapts CbRfcDeserializer to SerializationAwareVisitor, so that visiting a parameter of any kind
 * passes it to setParam under its own name. It mirrors the activate-only wrapper in the same
 * package, which calls setParamToActivateOnly instead.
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

public final class CbRfcDeserializerSetWrapper implements SerializationAwareVisitor {

	/**
	 * Target of every visit, fixed at construction. Each visit method only reads the name and
	 * forwards the object.
	 */
	private final CbRfcDeserializer deserializer;

	public CbRfcDeserializerSetWrapper(CbRfcDeserializer deserializer) {
		this.deserializer = deserializer;
	}

	public void visit(Parameter p) {
		this.deserializer.setParam(p.getName(), p);
	}

	public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
		this.deserializer.setParam(bgRfcParam.getName(), bgRfcParam);
	}

	public void visit(ComplexStructureParameter csp) {
		this.deserializer.setParam(csp.getName(), csp);
	}

	public void visit(ComplexTableParameter ctp) {
		this.deserializer.setParam(ctp.getName(), ctp);
	}

	public void visit(FlatStructure fs) {
		this.deserializer.setParam(fs.getName(), fs);
	}

	public void visit(NestedStructure ns) {
		this.deserializer.setParam(ns.getName(), ns);
	}

	public void visit(TableParameter tp) {
		this.deserializer.setParam(tp.getName(), tp);
	}
}
