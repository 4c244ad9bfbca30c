package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;

/**
 * Per-parameter state lives in flag bits: INACTIVE clears the active state, the others are
 * independent markers.
 */
public class DefaultParameterList extends AbstractRecord implements JCoParameterList {
    
    static final long serialVersionUID = 310720220919L;

    protected static final int INACTIVE_PARAMETER = 0x0002;
    protected static final int HIDDEN_PARAMETER   = 0x0004;
    protected static final int SKIP_PARAMETER     = 0x0008;
    
    DefaultParameterList(JCoListMetaData metaData) {
        // A parameter list has exactly one row.
        super(1, metaData);
        for (int i = 0; i < this.metaData.numFields; i++) {
            // Bit 0x0001 is set on every parameter at creation; the named flags start at 0x0002 so
            // they do not clash with it.
            flags[i] |= 1;
        }
    }
    
    public JCoField getField(int index) {
        return new DefaultParameterField(this, index);
    }

    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.AbstractRecord#initializeRow(int)
     */
    protected void initializeRow(int irow) {
        // New rows are filled with the parameter defaults from the list metadata.
        super.initializeRow(irow, ((DefaultListMetaData) metaData).defaults);
    }

    /**
     * Returns the parameter active indicator for the parameter at the specified position.
     * 
     * @param index The parameter list index.
     * @return  Parameter active indicator.
     */
    public boolean isActive(int index) {
        return (flags[index] & INACTIVE_PARAMETER) == 0;
    }

    /**
     * Returns the parameter active indicator for the parameter with that name.
     * 
     * @return The parameter active indicator.
     * @param field_name Name of the parameter.
     */
    public boolean isActive(String field_name) {
        // The name is resolved through metaData.indexOf; an unknown name gives whatever index it
        // returns, used straight as the flag index.
        return (flags[metaData.indexOf(field_name)] & INACTIVE_PARAMETER) == 0;
    }    

    /**
     * Sets the parameter active indicator for the parameter at the specified position.
     * 
     * @param index The parameter list index.
     * @param active The parameter active indicator.
     */
    public void setActive(int index, boolean active) {
        if (active) {
            // Clears only the INACTIVE bit and leaves the other flag bits intact.
            flags[index] &= ~INACTIVE_PARAMETER;
        } else {
            flags[index] |= INACTIVE_PARAMETER;
        }
    } 

    /**
     * Sets the parameter active indicator for the parameter with that name.
     * 
     * @param name Name of the parameter.
     * @param active The parameter active indicator.
     */
    public void setActive(String name, boolean active) {
        setActive(metaData.indexOf(name), active);
    }    

    public DefaultListMetaData getListMetaData() {
        return (DefaultListMetaData)metaData;
    }
    
    public JCoParameterFieldIterator getParameterFieldIterator() {
        return new DefaultParameterFieldIterator(this);
    }
}
