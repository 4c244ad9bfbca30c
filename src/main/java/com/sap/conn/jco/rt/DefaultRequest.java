/*
 * Wraps a JCoFunction as a request whose parameters are the function's import, changing and table
 * lists and its exception list. Each execute delegates to the function. The synchronous form then
 * returns a response built over the function's export, changing and table lists, so the request,
 * the response and the function share the changing and table lists. The forms taking a tid, and
 * optionally a queue name, return nothing.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * Runtime representation of a <b>request</b> command.<br>
 */
public class DefaultRequest extends AbstractRequestResponse implements JCoRequest {

	static final long serialVersionUID = 310720220919L;

	JCoFunction function;
	DefaultResponse response;

	protected DefaultRequest(JCoFunction function) {
		super(function.getName(), 16, function.getImportParameterList(), function.getChangingParameterList(), function.getTableParameterList(), function.getExceptionList());
		this.function = function;
	}

	protected DefaultResponse getResponse() {
		// Created on first use and reused afterwards, so repeated synchronous executes return the
		// same response object, whose lists hold the latest call's values.
		if (response == null) {
			response = new DefaultResponse(function.getName(), function.getExportParameterList(), function.getChangingParameterList(), function.getTableParameterList(), function.getExceptionList());
		}
		return response;
	}

	/*
	 * (non-Javadoc)
	 * JCoRequest implementation
	 */

	public JCoResponse execute(JCoDestination destination) throws JCoException {
		function.execute(destination);
		return getResponse();
	}

	/**
	 * Only the function is executed; no response object is built here.
	 */
	public void execute(JCoDestination destination, String tid) throws JCoException {
		function.execute(destination, tid);
	}

	public void execute(JCoDestination destination, String tid, String queueName) throws JCoException {
		function.execute(destination, tid, queueName);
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
		// The other object must also be a DefaultRequest, so a response over the same lists never
		// equals a request.
		if (obj instanceof DefaultRequest) {
			return super.equals(obj);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.conn.jco.JCoFunction
	 */
	
	public boolean isAbapClassExceptionEnabled() {
		// Both methods delegate, so the mode is stored on the function and shared with any other
		// wrapper of it.
		return function.isAbapClassExceptionEnabled();
	}

	@Override
	public void setAbapClassExceptionMode(AbapClassException.Mode mode) {
		function.setAbapClassExceptionMode(mode);
	}
	
	
}
