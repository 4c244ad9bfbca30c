/*
 * Holds one callable ABAP function: its name, four parameter lists (import, export, changing,
 * tables), its exception list and flags, either built from a JCoFunctionTemplate or handed in
 * directly. Callers fill the parameter lists and then call execute, which passes the function
 * object to InternalDestination.execute on the destination. toString and toXML render the current
 * lists. clone gives the copy its own parameter list objects by cloning each list, while the
 * exception array and the template stay shared by reference.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.util.XMLWriterBase;

public class AbapFunction implements JCoFunction {

	final static long serialVersionUID = 3000120080918L;
	
	private String name;
	private DefaultParameterList importParameters;
	private DefaultParameterList exportParameters;
	private DefaultParameterList changingParameters;
	private DefaultParameterList tableParameters;
	private AbapException[] exceptionList;
	private boolean supportingASXML;
	private JCoFunctionTemplate template;
	private AbapClassException.Mode abapClassExceptionMode = AbapClassException.Mode.OFF;

	/**
	 * Direct constructor: there is no exception list, no ASXML support and no template, so for
	 * functions built this way getException and getFunctionTemplate return null.
	 */
	protected AbapFunction(String funcName, DefaultParameterList input, DefaultParameterList output, DefaultParameterList changing, DefaultParameterList tables) {
		this.name = funcName;
		this.importParameters = input;
		this.exportParameters = output;
		this.changingParameters = changing;
		this.tableParameters = tables;
		this.exceptionList = null;
		this.supportingASXML = false;
		this.template = null;
	}
	
	/**
	 * Each parameter list is created fresh from the template's metadata, so two functions made
	 * from one template hold separate list objects; a null metadata list leaves that parameter
	 * list null.
	 */
	protected AbapFunction(JCoFunctionTemplate templ) {
		this.name = templ.getName();

		JCoListMetaData importMeta = templ.getImportParameterList();
		JCoListMetaData exportMeta = templ.getExportParameterList();
		JCoListMetaData changingMeta = templ.getChangingParameterList();
		JCoListMetaData tablesMeta = templ.getTableParameterList();
		this.importParameters = importMeta == null ? null : new DefaultParameterList(importMeta);
		this.exportParameters = exportMeta == null ? null : new DefaultParameterList(exportMeta);
		this.changingParameters = changingMeta == null ? null : new DefaultParameterList(changingMeta);
		this.tableParameters = tablesMeta == null ? null : new DefaultParameterList(tablesMeta);
		
		this.exceptionList = templ.getExceptionList();
		this.supportingASXML = templ.supportsASXML();
		this.template = templ;
	}
	
	/**
	 * super.clone copies the fields shallowly. Each non-null parameter list is then replaced by
	 * its own clone, while name, exceptionList, template and the exception mode stay shared.
	 */
	public AbapFunction clone() {
		try {
			AbapFunction obj = (AbapFunction)super.clone();
			if(this.importParameters != null) {
				obj.importParameters = (DefaultParameterList)this.importParameters.clone();
			}
			if(this.exportParameters != null) {
				obj.exportParameters = (DefaultParameterList)this.exportParameters.clone();
			}
			if(this.changingParameters != null) {
				obj.changingParameters = (DefaultParameterList)this.changingParameters.clone();
			}
			if(this.tableParameters != null) {
				obj.tableParameters = (DefaultParameterList)this.tableParameters.clone();
			}
			return obj;
		}
		catch(CloneNotSupportedException ex) {
			//doesn't happen
		}
		return null;
	}
	
	public String getName() {
		return this.name;
	}
	
	public DefaultParameterList getImportParameterList() {
		return this.importParameters;
	}
	
	public DefaultParameterList getExportParameterList() {
		return this.exportParameters;
	}
	
	public DefaultParameterList getChangingParameterList() {
		return this.changingParameters;
	}
	
	
	public DefaultParameterList getTableParameterList() {
		return this.tableParameters;
	}
	
	public AbapException[] getExceptionList() {
		return this.exceptionList;
	}
	
	/**
	 * Matches the key case-insensitively, so "not_found" finds NOT_FOUND, and returns a new
	 * AbapException rather than the stored one, using the key in place of a null message. Returns
	 * null when there is no list, no match or a null key.
	 */
	public AbapException getException(final java.lang.String key) {
		if(exceptionList == null) {
			return null;
		}
		
		for(int i = 0; i < exceptionList.length; i++) {
			if(exceptionList[i].getKey().equalsIgnoreCase(key)) {
				AbapException ex = exceptionList[i];
				return new AbapException(ex.getKey(), ex.getMessage() == null ? ex.getKey() : ex.getMessage());
			}
		}
		return null;
	}
	
 	public void setAbapClassExceptionMode(AbapClassException.Mode mode) {
 		this.abapClassExceptionMode = mode;
 	}
 	
 	public boolean isAbapClassExceptionEnabled() {
 		return this.abapClassExceptionMode != AbapClassException.Mode.OFF;
 	}
 	
 	public AbapClassException.Mode getAbapClassExceptionMode() {
 		return this.abapClassExceptionMode;
 	}
 	
 	/**
 	 * Sections appear in the order Input, Changing, Output, Tables. A null list is printed by
 	 * StringBuilder as "null", and an extra line break is added after it. The Exceptions section
 	 * is written only when the exception list is non-null.
 	 */
 	public String toString() {
 		StringBuilder sb = new StringBuilder();
 		sb.append("Name: ").append(getName());
 		sb.append(JCoRuntime.CRLF).append("Input:").append(JCoRuntime.CRLF);
 		sb.append(importParameters);
 		if(importParameters == null) {
 			sb.append(JCoRuntime.CRLF);
 		}
 		sb.append(JCoRuntime.CRLF).append("Changing:").append(JCoRuntime.CRLF);
 		sb.append(changingParameters);
 		if(changingParameters == null) {
 			sb.append(JCoRuntime.CRLF);
 		}
 		sb.append(JCoRuntime.CRLF).append("Output:").append(JCoRuntime.CRLF);
 		sb.append(exportParameters);
 		if(exportParameters == null) {
 			sb.append(JCoRuntime.CRLF);
 		}
 		sb.append(JCoRuntime.CRLF).append("Tables:").append(JCoRuntime.CRLF);
 		sb.append(tableParameters);
 		if(tableParameters == null) {
 			sb.append(JCoRuntime.CRLF);
 		}
 		if(exceptionList != null) {
 			sb.append(JCoRuntime.CRLF).append("Exceptions:").append(JCoRuntime.CRLF);
 			for(int i = 0; i < exceptionList.length; i++ ) {
 				sb.append(exceptionList[i].getKey()).append(JCoRuntime.CRLF);
 			}
 		}
 		return sb.toString();
 	}
 	
	/**
	 * To XML Write
	 *
	 */
	public String toXML(){
		// create Writer instance
		XMLWriterBase xmlWriterBase = new XMLWriterBase();

		// for valid XML the name of the function has to be scanned and
		// replaced.
		StringBuilder b = new StringBuilder();
		// The name is escaped before it is used as the element name. The parameter lists are
		// written inside it in the order import, changing, export, tables, and null lists are
		// skipped.
		String convertedName = xmlWriterBase.escape(name);
                
                b.append('<').append(convertedName).append('>');
		if (importParameters != null) {
			b.append(importParameters.toXML());
		}
		if (changingParameters != null) {
			b.append(changingParameters.toXML());
		}
		if (exportParameters != null) {
			b.append(exportParameters.toXML());
		}
		if (tableParameters != null) {
			b.append(tableParameters.toXML());
		}
		b.append("</").append(convertedName).append('>');
		return b.toString();
	} 

	/**
	 * A null destination is rejected with JCoException 131 before the cast. Any other destination
	 * must be an InternalDestination, or the cast throws ClassCastException.
	 */
	public void execute(JCoDestination destination) throws JCoException {
		if(destination == null) {
			throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null");
		}
		((InternalDestination)destination).execute(this);
	}

	/**
	 * Passes the tid with a null queue name to the same three-argument execute that the queued
	 * variant uses.
	 */
	public void execute(JCoDestination destination, String tid) throws JCoException {
		if(destination == null) {
			throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null");
		}
		((InternalDestination)destination).execute(this, tid, null);
	}

        
	/**
	 * Follows the same path, but also passes the queue name through unchanged.
	 */
	public void execute(JCoDestination destination, String tid, String queueName) throws JCoException {
		if(destination == null) {
			throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination is null");
		}
		((InternalDestination)destination).execute(this, tid, queueName);
	}
        
	/**
	 * Always false for functions built with the direct constructor.
	 */
	boolean supportsASXML() {
		return this.supportingASXML;
	}

	public JCoFunctionTemplate getFunctionTemplate() {
		return template;
	}
	
}
