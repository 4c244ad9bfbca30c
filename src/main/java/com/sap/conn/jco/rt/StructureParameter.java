package com.sap.conn.jco.rt;

import com.sap.conn.rfc.api.IRfcParameter;

/**
 * Base of the parameters that carry a whole record, flat or as XML. It holds the name, the
 * position in the parameter list, the shared flag array and the byte count.
 */
public abstract class StructureParameter implements IRfcParameter
{
	protected final String name;
	protected final int index;
	/** Flags of the parameters of one list, one byte per index; bit 1 marks a complete value. */
	protected final byte[] flags;
	/** Number of bytes transferred, -1 while unknown. */
	protected int numBytes = -1;
	protected boolean active;

	protected StructureParameter(String name, int index, byte[] flags)
	{
		this.name = name;
		this.index = index;
		this.flags = flags;
	}

	public String getName()
	{
		return name;
	}

	public void setNumBytes(int numBytes)
	{
		this.numBytes = numBytes;
	}

	/**
	 * Adds to the byte count, counting from zero if it is still unknown.
	 */
	public void increaseNumBytes(int numBytes)
	{
		this.numBytes = this.numBytes == -1 ? numBytes : this.numBytes + numBytes;
	}

	public int getNumBytes()
	{
		return numBytes == -1 ? 0 : numBytes;
	}

	public void setActive()
	{
		active = true;
	}

	public boolean isActive()
	{
		return active;
	}

	public int getIndex()
	{
		return index;
	}
}
