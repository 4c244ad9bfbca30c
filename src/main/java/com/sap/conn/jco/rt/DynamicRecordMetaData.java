/*
 * Record metadata created with no fields and tied to a parent structure name, then filled in later
 * by merge from another metadata object.
 */
package com.sap.conn.jco.rt;

final class DynamicRecordMetaData extends DefaultRecordMetaData
{
    static final long serialVersionUID = 310220190712L;

    private String parentStructure;

    DynamicRecordMetaData(String structName, String parentStructure)
    {
        super(structName, 0);
        this.parentStructure = parentStructure;
    }

    String getParentStruct()
    {
        return parentStructure;
    }

    /**
     * Array references are copied, not cloned, so the two layouts are shared with obj. The loop
     * copies layout 0 into layout 1, which changes obj's arrays too. Example: a field at offset 4
     * with length 8 in layout 0 gets offset 4 and length 8 in layout 1.
     */
    void merge(DefaultRecordMetaData obj)
    {
        recName = obj.recName;
        typeName = obj.typeName;
        numFields = obj.numFields;
        numOdata = obj.numOdata;
        name = obj.name;
        tabMeta = obj.tabMeta;
        boffset = obj.boffset;
        blength = obj.blength;
        length = obj.length;
        offset = obj.offset;
        type = obj.type;
        decimals = obj.decimals;
        oindex = obj.oindex;
        description = obj.description;
        extendedFieldMetaData=obj.extendedFieldMetaData;
        tabLength = obj.tabLength;

        for(int i=0; i<numFields; i++)
        {
            length[1][i] = length[0][i];
            offset[1][i] = offset[0][i];
        }
        tabLength[1] = tabLength[0];
    }

    /**
     * Equality and hash code come from the parent class only, so parentStructure does not affect
     * either.
     */
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    public int hashCode()
    {
        return super.hashCode();
    }
}
