/*
 * A field view over a parameter list. Each query casts the owning record to JCoParameterList and
 * asks it, or its list metadata, about this field's index, so the record must be a parameter list.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;

final class DefaultParameterField extends AbstractField implements JCoParameterField {
  
    protected DefaultParameterField(JCoRecord record, int index) {
        super(record, index);
    }

    public boolean isActive() {
        return ((JCoParameterList)record).isActive(index);
    }

    public boolean isOptional() {
        return ((JCoParameterList) record).getListMetaData().isOptional(index);
    }

    public boolean isImport() {
    	return ((JCoParameterList) record).getListMetaData().isImport(index);
    }

    public boolean isExport() {
    	return ((JCoParameterList) record).getListMetaData().isExport(index);
    }

    
    public boolean isChanging() {
    	return ((JCoParameterList) record).getListMetaData().isChanging(index);
    }

	/**
	 * Reaches the metadata through record.getMetaData() instead of getListMetaData(), and that
	 * metadata must be a JCoListMetaData.
	 */
	public String getDefault() {
		return ((JCoListMetaData)record.getMetaData()).getDefault(index);
	}
    
}
