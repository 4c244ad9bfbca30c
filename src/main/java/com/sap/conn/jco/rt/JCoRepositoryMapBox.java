package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;

import java.util.Map;

/**
 * Supplies a map of destination IDs to destinations.
 */
public interface JCoRepositoryMapBox {
	
	/**
	 * Gets the map of destination IDs (key) and JCoDestinations (value).<br>
	 * @return the map
	 */
	public Map<String, JCoDestination> getDestinationMap();
	
}
