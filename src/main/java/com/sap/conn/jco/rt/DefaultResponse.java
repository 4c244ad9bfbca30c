/*
 * Result side of a call record: a function's export, changing and table lists plus its exceptions,
 * created by DefaultRequest.getResponse. Field iteration uses DefaultParameterFieldIterator, and
 * equality comes from the base class but is limited to other DefaultResponse objects.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoResponse;

/**
 * Runtime representation of a <b>response</b> command.<br>
 */
public final class DefaultResponse extends AbstractRequestResponse implements JCoResponse {

	static final long serialVersionUID = 310720220919L;

	/**
	 * Package-private; the export list is passed as oneway, and 32 takes the place of the 16 that
	 * DefaultRequest passes.
	 */
	DefaultResponse(String name, JCoParameterList oneway, JCoParameterList changing, JCoParameterList tables, AbapException[] exceptions) {
		super(name, 32, oneway, changing, tables, exceptions);
	}

	/*
	 * (non-Javadoc)
	 * JCoCallRecord implementation
	 */

	public JCoParameterFieldIterator getParameterFieldIterator() {
		return new DefaultParameterFieldIterator(this);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object
	 */

	public int hashCode() {
		return super.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof DefaultResponse) {
			return super.equals(obj);
		}
		return false;
	}

}
