/*
 * Describes an ABAP function's signature: four parameter metadata lists, the exception models and
 * an ASXML flag, and the name must not be null. getFunction and getRequest each build a new
 * AbapFunction from it. getFunctionInterface flattens all parameters and exceptions into one
 * locked list metadata. Exceptions are stored as AbapExceptionModel and turned into new
 * AbapException objects on each read, so callers never get the stored models. equals and hashCode
 * compare the name, all four lists and the exception models, and equals also compares the flag.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Arrays;

public final class AbapFunctionTemplate implements JCoFunctionTemplate {

	final static long serialVersionUID = 310220190712L;
	
	private String name;
	private JCoListMetaData importParameters;
	private JCoListMetaData exportParameters;
	private JCoListMetaData changingParameters;
	private JCoListMetaData tableParameters;
	private AbapExceptionModel[] exceptionList;
	private boolean supportingASXML;
	
	/**
	 * Only the name is checked. Any of the lists or the exception array may be null, and the array
	 * is stored as given, without a copy.
	 */
	public AbapFunctionTemplate(String name, JCoListMetaData input, JCoListMetaData output, JCoListMetaData changing, JCoListMetaData tables, AbapExceptionModel[] exceptions, boolean asXMLSupport) {
		if(name == null) {
		    throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Function name is null and not allowed");
		}
		this.name = name;
		this.importParameters = input;
		this.exportParameters = output;
		this.changingParameters = changing;
		this.tableParameters = tables;
		this.exceptionList = exceptions;
		this.supportingASXML = asXMLSupport;
	}
	
	public String getName() {
		return name;
	}

	public JCoListMetaData getImportParameterList() {
		return importParameters;
	}
	
	public JCoListMetaData getExportParameterList() {
		return exportParameters;
	}
	
	public JCoListMetaData getChangingParameterList() {
		return changingParameters;
	}
	
	public JCoListMetaData getTableParameterList() {
		return tableParameters;
	}

	/**
	 * Returns a new array on each call, filled with new AbapException objects, so changes made by
	 * the caller do not reach the template. Returns null when no exceptions are defined.
	 */
	public AbapException[] getExceptionList() {
		if(exceptionList == null) {
			return null;
		}
		
		AbapException[] exceptions = new AbapException[exceptionList.length];
		for(int i = 0; i < exceptions.length; i++) {
			exceptions[i] = exceptionList[i].createAbapException();
		}
		
		return exceptions;
	}
	
	/**
	 * Case-insensitive key match where the first hit wins. Unlike AbapFunction.getException, the
	 * message is passed through as stored, even when it is null.
	 */
	public AbapException getException(String key) {
		if(exceptionList == null) {
			return null;
		}
		
		for(int i = 0; i < exceptionList.length; i++) {
			if(exceptionList[i].getKey().equalsIgnoreCase(key)) {
				return exceptionList[i].createAbapException();
			}
		}

		return null;
	}

	/**
	 * First adds up the field counts of all four lists and the exception count to size the result.
	 * For example, 2 import, 1 export, 0 changing, 3 table parameters and 2 exceptions give 8
	 * entries. Entries are added in the order import, export, changing, tables, exceptions.
	 */
	public JCoListMetaData getFunctionInterface() {
		int parameterCount =   (importParameters == null ? 0 : importParameters.getFieldCount()) 
				+ (exportParameters == null ? 0 : exportParameters.getFieldCount()) 
				+ (changingParameters == null ? 0 : changingParameters.getFieldCount()) 
				+ (tableParameters == null ? 0 : tableParameters.getFieldCount())
				+ (exceptionList == null ? 0 : exceptionList.length);
		
		JCoListMetaData functionInterface = new DefaultListMetaData(name, parameterCount);
		
		// parameter kind flags: 2 import, 4 export, 8 changing, 0 table; the lowest bit marks an optional parameter
		if(importParameters != null) {
			for(int i = 0; i < importParameters.getFieldCount(); i++) {
				// For structured import parameters the record type name is passed, and for plain
				// ones null; the record field name is always copied.
				JCoRecordMetaData recordMetaData = importParameters.getRecordMetaData(i);
				
				functionInterface.add(importParameters.getName(i), 
						importParameters.getType(i), 
						importParameters.getByteLength(i), 
						importParameters.getUnicodeByteLength(i), 
						importParameters.getDecimals(i), 
						importParameters.getDefault(i), 
						importParameters.getDescription(i), 
						importParameters.isOptional(i) ? 3 : 2,
						recordMetaData == null ? null : importParameters.getRecordTypeName(i),
						importParameters.getRecordFieldName(i),
						importParameters.getExtendedFieldMetaData(i));
			}
		}
		
		if(exportParameters != null) {
			for(int i = 0; i < exportParameters.getFieldCount(); i++) {
				JCoRecordMetaData recordMetaData = exportParameters.getRecordMetaData(i);
				
				functionInterface.add(exportParameters.getName(i), 
						exportParameters.getType(i), 
						exportParameters.getByteLength(i), 
						exportParameters.getUnicodeByteLength(i), 
						exportParameters.getDecimals(i), 
						exportParameters.getDefault(i), 
						exportParameters.getDescription(i), 
						exportParameters.isOptional(i) ? 5 : 4,
						recordMetaData == null ? null : exportParameters.getRecordTypeName(i),
						exportParameters.getRecordFieldName(i),
						exportParameters.getExtendedFieldMetaData(i));
			}
		}
		
		if(changingParameters != null) {
			for(int i = 0; i < changingParameters.getFieldCount(); i++) {
				JCoRecordMetaData recordMetaData = changingParameters.getRecordMetaData(i);
				
				functionInterface.add(changingParameters.getName(i), 
						changingParameters.getType(i), 
						changingParameters.getByteLength(i), 
						changingParameters.getUnicodeByteLength(i),  
						changingParameters.getDecimals(i), 
						changingParameters.getDefault(i), 
						changingParameters.getDescription(i), 
						changingParameters.isOptional(i) ? 9 : 8,
						recordMetaData == null ? null : changingParameters.getRecordTypeName(i),
						changingParameters.getRecordFieldName(i),
						changingParameters.getExtendedFieldMetaData(i));
			}
		}
		
		if(tableParameters != null) {
			for(int i = 0; i < tableParameters.getFieldCount(); i++) {
				// Table parameters pass their record metadata object itself instead of a type
				// name, and never a record field name.
				functionInterface.add(tableParameters.getName(i), 
						tableParameters.getType(i), 
						tableParameters.getByteLength(i), 
						tableParameters.getUnicodeByteLength(i), 
						tableParameters.getDecimals(i), 
						tableParameters.getDefault(i), 
						tableParameters.getDescription(i), 
						tableParameters.isOptional(i) ? 1 : 0,
						tableParameters.getRecordMetaData(i),
						null,
						tableParameters.getExtendedFieldMetaData(i));
			}
		}
		
		if(exceptionList != null) {
			// Exception entries carry only the key and, as their description, the message;
			// lengths, decimals and kind are all zero.
			for(int i = 0; i < exceptionList.length; i++) {
				// type 98 marks an exception entry
				functionInterface.add(exceptionList[i].getKey(), 
						98, 
						0,  
						0,  
						0,  
						null,
						exceptionList[i].getMessage(), 
						0, 
						null,
						null,
						null);
			}			
		}
		
		// Each call builds and locks a new metadata object, so nothing is cached between calls.
		functionInterface.lock();
		return functionInterface;
	}
	
	/**
	 * Each call returns a new function with fresh parameter lists, and this does not change the
	 * template.
	 */
	public AbapFunction getFunction() {
		return new AbapFunction(this);
	}
	
	/**
	 * Wraps a new function in a DefaultRequest in the same way.
	 */
	public DefaultRequest getRequest() {
		return new DefaultRequest(new AbapFunction(this));
	}
	
	public boolean supportsASXML() {
		return supportingASXML;
	}
	
	/**
	 * Unlike AbapFunction.toString, this always writes the Exceptions heading and puts each key's
	 * message after it in parentheses.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Function: ").append(name).append(JCoRuntime.CRLF);
		if(supportingASXML) {
			sb.append("supports (binary) ASXML semantics").append(JCoRuntime.CRLF);
		}
		sb.append("Input:").append(JCoRuntime.CRLF)
		.append(importParameters); if(importParameters == null) sb.append(JCoRuntime.CRLF);
		sb.append("Changing:").append(JCoRuntime.CRLF)
		.append(changingParameters); if(changingParameters == null) sb.append(JCoRuntime.CRLF);
		sb.append("Output:").append(JCoRuntime.CRLF)
		.append(exportParameters); if(exportParameters == null) sb.append(JCoRuntime.CRLF);
		sb.append("Tables:").append(JCoRuntime.CRLF)
		.append(tableParameters); 	if(tableParameters == null) sb.append(JCoRuntime.CRLF);
		sb.append("Exceptions:");

		if(exceptionList != null) {
			for(int i = 0; i < exceptionList.length; i++) {
				sb.append(JCoRuntime.CRLF)
				.append(exceptionList[i].getKey()).append("  (")
				.append(exceptionList[i].getMessage()).append(')');
			}
		}
		return sb.toString();
	}
	
	/**
	 * The name and ASXML flag are compared first. Each list is then compared null-safely, where
	 * two nulls count as equal. Last, Arrays.equals compares the exception models element by
	 * element using AbapExceptionModel.equals.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof AbapFunctionTemplate) {
			AbapFunctionTemplate tmpl = (AbapFunctionTemplate)obj;
			
			// The constructor rejects a null name, so this call cannot fail on this side.
			if(!this.name.equals(tmpl.name)) {
				return false;
			}
			
			if(this.supportingASXML != tmpl.supportingASXML) {
				return false;
			}
			
			if(((this.importParameters == null && tmpl.importParameters != null) || (this.importParameters != null && !this.importParameters.equals(tmpl.importParameters)))) {
				return false;
			}
			
			if(((this.changingParameters == null && tmpl.changingParameters != null) || (this.changingParameters != null && !this.changingParameters.equals(tmpl.changingParameters)))) {
				return false;
			}
			
			if(((this.exportParameters == null && tmpl.exportParameters != null) || (this.exportParameters != null && !this.exportParameters.equals(tmpl.exportParameters)))) {
				return false;
			}
			
			if(((this.tableParameters == null && tmpl.tableParameters != null) || (this.tableParameters != null && !this.tableParameters.equals(tmpl.tableParameters)))) {
				return false;
			}

			if(!Arrays.equals(this.exceptionList, tmpl.exceptionList)) {
				return false;
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * XOR of the member hashes, with the fixed values 1 to 5 for null members. The ASXML flag is
	 * left out, which still gives equal templates equal hashes.
	 */
	public int hashCode() {
		int i = name.hashCode();
		i ^= importParameters != null ? importParameters.hashCode() : 1;
		i ^= exportParameters != null ? exportParameters.hashCode() : 2;
		i ^= changingParameters != null ? changingParameters.hashCode() : 3;
		i ^= tableParameters != null ? tableParameters.hashCode() : 4;
		i ^= exceptionList != null? Arrays.hashCode(exceptionList) : 5;
		return i;
	}
	
}
