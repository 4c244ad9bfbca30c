package com.sap.conn.jco.rt;

/**
 * The Class ServerConnectionConstants.
 */
public final class ServerConnectionConstants {

	/** The Constant JCO_SERVER_TYPE. */
	public static final String JCO_SERVER_TYPE = "jco.server.type";

	/** The Constant JCO_SERVER_NAME. */
	public static final String JCO_SERVER_NAME = "jco.server.name";

	/** The Constant JCO_GROUP_KEY. */
	public static final String JCO_GROUP_KEY = "jco.server.group_key";
	
    /** The wait time for a request. */
    static int wait_for_request_time = 2;

    /**
     * Property key for the interval of the check for unallowed connections.
     */
    public static final String JCO_MESSAGE_SERVER_CHECK_UNALLOWED_INTERVAL = "jco.server.check_unallowed_interval";
    
	/** The configuration property for the period between checks
	  * for adjusting the number of server workers.
	  */
	public static final String JCO_SERVER_WORKER_ADJUST_PERIOD = "jco.server.worker_adjust_period";

}
