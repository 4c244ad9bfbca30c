/*
 * Base for destination implementations, holding state shared by all of them: throughput, user id,
 * validity state and a password-change-handler flag. Subclasses supply identity, scope, system ID,
 * execution and ping. The non-abstract accessors return null or 0, or throw
 * UnsupportedOperationException, unless a subclass overrides them.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

/**
 * Superclass for all JCoDestination implementations.
 * It provides following aspects:<br>
 * Attributes needed to describe a destination<br>
 * Throughput settings
 */
abstract class InternalDestination implements JCoDestination, ConnectionAttributes.AttributesProvider, RepositoryProvider
{
	static final String STR0 = "0";
	static final String STR1 = "1";
	static final String STR2 = "2";
	private boolean inPasswordChangeHandler = false;
    /**
     * Null until setThroughput is called, and null again after removeThroughput.
     */
    private DefaultThroughput  throughput = null;
    
    private String  userId       = null;
    /**
     * Starts as VALID; isValid compares against it and describeState appends its description.
     */
    DestinationState state = DestinationState.VALID;

    protected String getOriginDestinationID(boolean repositoryFactory) {
    	return null;
    }
    
    byte hasEntryAndSupportsTurboRepository() {
    	return 0;
    }
    
    abstract String  getRepositoryKey();

    abstract String  getScopeType();
    
    abstract TenantContext getTenantContext();

    abstract String getSystemID() throws JCoException;
    
    abstract void execute(AbapFunction function) throws JCoException;

    abstract void execute(AbapFunction function, String queue, String cTransID) throws JCoException;

    abstract void execute(AbapFunctionUnit functionUnit) throws JCoException;

    abstract public String getDestinationID();

    public DefaultThroughput getThroughput()
    {
    	return throughput;
    }

    public void removeThroughput()
    {
    	throughput = null;
    }

    /**
     * Accepts only DefaultThroughput instances, and any other implementation fails the cast and
     * becomes error 131. A null argument passes the cast and clears the throughput.
     */
    public void setThroughput(JCoThroughput aThroughput)
        throws JCoRuntimeException
    {
    	try
    	{
    		throughput = (DefaultThroughput)aThroughput;
    	}
    	catch (ClassCastException cce)
    	{
			throw new JCoRuntimeException(131,
                                      "Illegal instance passed to setThroughput() - use JCo.createThroughput()");
    	}
    }

    String getUserId()
    {
    	return userId;
    }

    void setUserId(String userID)
    {
    	userId = userID;
    }
    
    public JCoDestinationMonitor getMonitor()
    {
    	return null;
    }

    public JCoDestinationMonitor getRepositoryDestinationMonitor()
    {
    	return null;
    }

    InternalDestination getRepositoryDestination() throws JCoException
    {
    	return null;
    }

    /**
     * Zero unless a subclass assigns it.
     */
    protected int repositoryCheckInterval = 0;
	public int getRepositoryCheckInterval() {
		return repositoryCheckInterval;
	}    

    
	/**
	 * Both unit methods always throw here; only subclasses that override them support units.
	 */
	public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
		throw new UnsupportedOperationException("confirmFunctionUnit() is only supported on RFC destinations");
	}

	public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier unitIdentifier)	throws JCoException {
		throw new UnsupportedOperationException("getFunctionUnitState() is only supported on RFC destinations");
	}
	
	abstract public void ping() throws JCoException;
	
    
    public boolean isValid() {
        return state==DestinationState.VALID;
    }

    String describeState() {
    	return "Destination " + this.getDestinationName() + state.describe();
    }

    /**
     * Records whether the destination is currently being handled by the password change handler;
     * it is only stored and read here.
     */
    final void setInPasswordChangeHandler(boolean isInPasswordChangeHandler) {
    	this.inPasswordChangeHandler = isInPasswordChangeHandler;
    }
    
    final boolean isInPasswordChangeHandler() {
    	return inPasswordChangeHandler;
    }
    
    static final String STR_SECRET                              = "<secret>";
    static final String JCO_DESTINATION_USERID                  = "jco.destination.userid";
    
}
