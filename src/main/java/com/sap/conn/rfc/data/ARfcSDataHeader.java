package com.sap.conn.rfc.data;

import com.sap.conn.rfc.engine.RfcUtilities;

/**
 * <code>ARfcSDataHeader</code> is the ABAP structure...
 * <pre>
 * ABAP definition ARFCHEAD BEGIN OF ARFCSDATA. 
 *     DATA:   ARFCTID  (24),   " TID (SYS/DB4-64)
 *     DESTINA  LIKE RFCDES-RFCDEST,
 *     LUWCNT   TYPE I,     " Laufende Nummer LUW
 *     BLCNT    TYPE I,     " Anzahl der Datenbloecke ARFCDATA
 *   END OF ARFCSDATA.
 * </pre>
 * so one instance represents the ARFC header data. 
 *
 */
public final class ARfcSDataHeader {

	/**
	 * Sets the tid fields.
	 * 
	 * @param tid_fields The tid fields.
	 */
	public void setTIDFields(String[] tid_fields) {
		// The given array itself is kept, not a copy, so later changes by the caller show through
		// getTIDFields.
		this.tid_fields = tid_fields;
	}
	
	/**
	 * Returns the tid fields.
	 * 
	 * @return The tid fields.
	 */
	public String[] getTIDFields() {
		return tid_fields;
	}
	
	/**
     * Sets the destination {@link #m_destination}
     * 
     * @param dest
     *            Name of the destination.
     */
	public void setDestination(String dest) {
		// Starts as an empty string; a null passed in here replaces it.
		m_destination = dest;
	}
	
	/**
	 * Returns the destination name {@link #m_destination}.
	 * 
	 * @return The destination.
	 */
	public String getDestination() {
		return m_destination;
	}
	
	/**
     * Sets the the luw counter {@link #m_luwCounter}
     * 
     * @param luwCnt
     *            The LUW counter.
     */
	public void setLuwCounter(int luwCnt) {
		m_luwCounter = luwCnt;
	}
	
	/**
	 * Returns the LUW counter {@link #m_luwCounter}.
	 * 
	 * @return The LUW counter.
	 */
	public int getLuwCounter() {
		return m_luwCounter;
	}
	
	/**
	 * Sets the block counter {@link #m_blockCounter}.
	 * 
	 * @param blcnt The block counter.
	 */
	public void setBlockCounter(int blcnt) {
		m_blockCounter = blcnt;
	}
	
	/**
	 * Increments the block counter {@link #m_blockCounter}.
	 */
	public void incrementBlockCounter() {
		// No overflow check: after Integer.MAX_VALUE the counter wraps to a negative value.
		++m_blockCounter;
	}
	
	/**
	 * Returns the block counter {@link #m_blockCounter}.
	 * 
	 * @return The block counter.
	 */
	public byte[] getBlockCounter() {
		// Returns the counter as a byte array from RfcUtilities.intAsByteArray, not as an int.
		return RfcUtilities.intAsByteArray(m_blockCounter);
	}
	
	/**
	 * The destination name.
	 */
	private String m_destination = "";
	
	/**
	 * The LUW counter.
	 */
	private int m_luwCounter;
	
	/**
	 * The block counter. Starts at 0 and is read back only as bytes.
	 */
	private int m_blockCounter;
	
	/**
	 * The tid fields.
	 */
	private String[] tid_fields;
}
