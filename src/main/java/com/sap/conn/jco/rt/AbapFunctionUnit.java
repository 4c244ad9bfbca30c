/*
 * Collects JCo functions and optional queue names into a background unit, then hands the unit to
 * an internal destination for execution when it is committed. Functions and queues can be added
 * only while the unit is editable; commit locks the unit first, so any later addition throws an
 * illegal-state error. The unit identifier is built lazily from the guid and from whether any
 * queue names exist. It is cleared when the guid is set or the first queue is added, so the next
 * getIdentifier call reports type T (no queues) or Q (queues).
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.util.Codecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AbapFunctionUnit implements JCoFunctionUnit {
	
	/**
	 * Cleared only by lock(); check() reads it before each mutation.
	 */
	private boolean editable = true;
	JCoBackgroundUnitAttributes unitAttributes;
	List<JCoFunction> functionList = new ArrayList<JCoFunction>();
	Set<String> queueSet = new HashSet<String>();
	/**
	 * Cached identifier; null means getIdentifier must rebuild it from guid and queueSet.
	 */
	UnitIdentifier unitIdentifier;
	byte[] guid;

	AbapFunctionUnit(JCoBackgroundUnitAttributes unitAttributes)
	{
		this.unitAttributes = unitAttributes;
	}

	void check()
	throws JCoRuntimeException
	{
		if (!editable)
			throw new JCoRuntimeException(
					136,
					"JCO_ERROR_ILLEGAL_STATE",
					"Unit cannot be changed after commit");
	}
	

	
    /**
     * Requires a first character whose Unicode type is uppercase letter, followed by uppercase
     * letters, decimal digits or underscores. For example, "Q_1" passes, while "q1" and "" fail.
     * Because Character.getType is used, non-ASCII uppercase letters and digits also pass.
     */
    void checkQueueName(String queueName) 
    {
        boolean valid = queueName.length() > 0;
        if (valid)
            valid = Character.getType(queueName.charAt(0)) == Character.UPPERCASE_LETTER;
        // The loop stops at the first invalid character, leaving valid false.
        int i  = 1;
        while (i < queueName.length()  && valid)
        {
            int cType = Character.getType(queueName.charAt(i));
            valid = cType == Character.UPPERCASE_LETTER
                 || cType == Character.DECIMAL_DIGIT_NUMBER
                 || queueName.charAt(i) == '_';
            i++;
        }
        if (!valid)
			throw new JCoRuntimeException (
					131, "JCO_ERROR_ILLEGAL_ARGUMENT",
					"Queue name " + queueName + " is not allowed. Only queue names matching [A-Z]([A-Z]|[0-9])* are allowed.");
        }


	void lock()
	{
		editable = false;
	}

	/**
	 * Dropping the cached identifier makes getIdentifier pick up the new id.
	 */
	void setID(byte[] id)
	{
		guid = id;
		unitIdentifier = null;
	}

	@Override
	public void addFunction(JCoFunction function) 
	{
		check();
		functionList.add(function);
	}

	@Override
	public void addFunctions(List<JCoFunction> functions) 
	{
		check();
		functionList.addAll(functions);
	}

	@Override
	public List<JCoFunction> getFunctions() {
		// This is a read-only view of the live list, so functions added later still show through.
		return Collections.unmodifiableList(functionList);
	}

	
    @Override
    public Set<String> getQueueNames()
    {
        return Collections.unmodifiableSet(queueSet);
    }

    @Override
    public boolean addQueueName(String queueName)
    {
        check();
        if (queueName == null)
            return false;
        checkQueueName(queueName);
    	// The type changes from T to Q only when the first queue arrives, so the cache is dropped
    	// only then.
    	if (queueSet.isEmpty())
    		unitIdentifier = null;
        // Returns false when the name was already present.
        return queueSet.add(queueName);
    }
    
    @Override
    public boolean addQueueNames(Set<String> queueNames)
    {
        check();
        if (queueNames == null)
            return false;
        // Every name is validated before any is added, so one bad name leaves the set unchanged.
        for (String queueName : queueNames)
        	checkQueueName(queueName);
    	if (queueSet.isEmpty())
    		unitIdentifier = null;
        return queueSet.addAll(queueNames);
    }
    
    @Override
    public UnitIdentifier getIdentifier() 
    {
    	// Built on first use from the current guid and queue set.
    	if (unitIdentifier == null)
    		unitIdentifier = new UnitIdentifier(this);
    	return unitIdentifier;
    }
    
    @Override
    public String toString()
    {
    	StringBuilder buf = new StringBuilder();
    	
    	buf.append("Function unit: id=").append(Codecs.Hex.encode(guid));
    	
    	if (queueSet != null) {
    		buf.append(", queues=[");
    		boolean first = true;
    		for (String queue : queueSet) {
    			if (!first)
    				buf.append(", ");
    			else
    				first = false;
    			buf.append(queue);
    		}
    		buf.append("]");
    	}
    	
    	buf.append(", functions=[");
    	boolean first = true;
    	for (JCoFunction f : functionList) {
    		if (!first)
    			buf.append(", ");
    		else
    			first = false;
    		buf.append(f.getName());
    	}
    	buf.append("]");
    	
    	return buf.toString();
    }
    
	@Override
	public void commit(JCoDestination destination)
	throws JCoException 
	{
		if (destination == null)
		    throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Destination equals null is not allowed.");
		if (functionList.size() == 0)
			throw new JCoException(136, "Unit does not contain any function. Add at least one.");
        // The unit is locked before execution, so it stays frozen even if the cast or execute
        // fails.
        lock();
		try {
			// A destination that does not implement InternalDestination fails this cast and is
			// reported as an illegal argument.
			InternalDestination internal = (InternalDestination)destination;
			internal.execute(this);
		} catch (ClassCastException cce) {
		    throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only destination instatnce created by JCoDestinationManager are allowed. ["+ destination.getClass().getName() + "]");			
		}
	}
	
	/**
	 * Pairs the raw id bytes with type T or Q; equality and hashing both depend on the pair.
	 */
	static class UnitIdentifier implements JCoUnitIdentifier 
	{
		static final long serialVersionUID = 1L;
		private byte[] id;
		private Type type;
		
		UnitIdentifier(AbapFunctionUnit unit)
		{
			id = unit.guid;
			type = unit.queueSet.isEmpty() ? Type.TYPE_T : Type.TYPE_Q;
		}
		
		/**
		 * The no-argument form leaves id and type null until update is called.
		 */
		UnitIdentifier()
		{}
		
		void update(byte[] id, Type type)
		{
			this.id = id;
			this.type = type;
		}
		
		@Override
		public String getID() 
		{
			return Codecs.Hex.encode(id);
		}

		@Override
		public byte[] getIDAsBytes()
		{
			return id;
		}
		
		@Override
		public Type getType() 
		{
			return type;
		}
		
		@Override
		public boolean equals(Object obj) 
		{
			if (obj instanceof UnitIdentifier)
			{
				UnitIdentifier uID = (UnitIdentifier) obj;
				// Two identifiers are equal when their types and id bytes match; any other object
				// falls back to Object identity.
				return uID.type == type && uID.id.length == id.length && Arrays.equals(uID.id, id);
			}
			return super.equals(obj);
		}

		@Override
		public int hashCode() 
		{
			// Keeps the low 28 bits of the array hash and ORs in a type tag: 0xB for Q, 0xA for T,
			// 0xF otherwise. For example, an array hash of 0x12345678 becomes 0x02345678 and, for
			// type T, 0x0A345678.
			int key  = Arrays.hashCode(id) & 0x0FFFFFFF;
			if (type == Type.TYPE_Q)
				key |= 0x0B000000;
			else if (type == Type.TYPE_T )
				key |= 0x0A000000;
			else
				key |= 0x0F000000;
			return key;
		}
		
		@Override
		public String toString() 
		{
			StringBuilder sb = new StringBuilder(40);
			// Any type other than T, including null, prints as Q.
			sb.append(getType() == Type.TYPE_T ? 'T' : 'Q').append('-');
			sb.append(getID());
			return sb.toString();
		}
	}

}
