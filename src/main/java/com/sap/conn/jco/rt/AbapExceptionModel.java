/*
 * Serializable pair of an exception key and message; createAbapException builds a new
 * AbapException from them on each call. equals and hashCode both use the two fields and treat two
 * nulls as equal.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;

import java.io.Serializable;

public final class AbapExceptionModel implements Serializable {

	private static final long serialVersionUID = 20050909001L;

	private String key;
	private String message;
	
	public AbapExceptionModel(String key, String message) {
		this.key = key; 
		this.message = message;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getMessage() {
		return message;
	}
	
	public AbapException createAbapException() {
		return new AbapException(key, message);
	}

	public boolean equals(Object o) {
		if(o instanceof AbapExceptionModel) {
			AbapExceptionModel m = (AbapExceptionModel)o;
			if((m.key == null && key == null) || (key != null && key.equals(m.key))) {
				if((m.message == null && message == null) || (message != null && message.equals(m.message))) {
					return true;
				}
			}
		}
		return false;
	}
	
	public int hashCode() {
		int i = 0;
		// Null fields mix in the fixed values 1 and 2 so that equal models hash alike; with both
		// fields null, 0^1 = 1 and then 1^2 = 3.
		i ^= (key == null ? 1 : key.hashCode());
		i ^= (message == null ? 2 : message.hashCode());
		return i;
	}
	
}
