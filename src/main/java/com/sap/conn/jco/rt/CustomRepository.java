/*
 * Holds function, record and class metadata that callers add directly or that is queried from one
 * ABAP destination set through setDestination. setDestination checks that destination, records its
 * release and decides whether Unicode layouts are available. setQueryMode switches between all
 * layouts, non-Unicode layouts only, and working without the repository connection pool. With the
 * pool disabled, getClient and releaseClient use a single runtime context as a lock, so only one
 * query runs at a time, and each successful getClient must be followed by releaseClient. The query
 * overrides return nothing while no destination is given.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.HashMap;
import java.util.HashSet;

public class CustomRepository extends AbapRepository implements JCoCustomRepository 
{
	/**
	 * When true, setDestination and setQueryMode set containsUnicodeInfo to false whatever release
	 * the repository reports.
	 */
	private boolean useNonUnicodeLayoutOnly = false;
	/**
	 * Chooses between the base class connection handling and the single runtime context below;
	 * only DISABLE_REPOSITORY_POOL sets it to false, and nothing in this class sets it back.
	 */
	private boolean useRepositoryConnections = true;
	/**
	 * Runtime context of the query in progress while the pool is disabled; a non-null value means
	 * a getClient call has not yet been matched by releaseClient.
	 */
	private Context ctx;
	
	protected CustomRepository(String name)
	{
		super(null, name);
	}
	
	
	public void setContainsUnicodeInfo(boolean isUnicode)
	{
		containsUnicodeInfo = isUnicode;	
	}
    
	public void addFunctionTemplateToCache(JCoFunctionTemplate meta)
	{
		addFunctionTemplate(meta);
	}

	public void addRecordMetaDataToCache(JCoRecordMetaData meta)
	{
		addRecordMetaData(meta);
	}

	public void addClassMetaDataToCache(JCoClassMetaData meta)
	{
        addClassMetaData(meta);
    }
    


	public void setDestination(JCoDestination abapDestination) throws JCoException, JCoRuntimeException 
	{
		lastAccessTimestamp = System.currentTimeMillis();
		InternalDestination oldDestination = destinationList.getCurrentDestination();
		
		// Passing null detaches the current destination and resets the release to 0, which
		// setQueryMode treats as unknown; Unicode info is reported as present here even when
		// NON_UNICODE_LAYOUT_ONLY was set.
		if(abapDestination == null) 
		{
			if(oldDestination != null)
			{
				removeDestination(oldDestination);
			}
			
			repositoryVersion            = 0; // unknown now
			containsUnicodeInfo          = true;
			ddicHelper                   = null;
		}
		else 
		{
			// Setting the same instance again returns early and keeps the release and DDIC helper;
			// only the access timestamp has been refreshed.
			if (abapDestination == oldDestination) 
			{
				return; // nothing to do
			}
			
			// Only runtime-created destinations are accepted because the code below calls
			// InternalDestination methods such as getOriginDestinationID and getTenantContext.
			if(!(abapDestination instanceof InternalDestination))
			{
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
						new StringBuilder(250).
						append("Only destination instances that have been created by the JCo "). 
						append("runtime are allowed. Passed destination ").
						append(abapDestination.getDestinationName()).
						append(" is an instance of class ").
						append(abapDestination.getClass().getName()).toString());
			}
			
			InternalDestination newDestination = (InternalDestination) abapDestination;

			// A destination with the same origin ID as the current one only replaces the
			// destination entry, and the stored release, Unicode flag and DDIC helper are kept.
			String oldId = oldDestination != null ? oldDestination.getOriginDestinationID(useRepositoryConnections) : null;
			if (oldId != null   
				&& oldId.equals(newDestination.getOriginDestinationID(useRepositoryConnections))) 
			{
				// With an unchanged tenant context the new destination is added before the old one
				// is removed; otherwise the old one is removed while context still holds its
				// value, and context is switched before the new one is added.
				if (context == newDestination.getTenantContext()) 
				{
					addDestination(newDestination);
					if(oldDestination != null)
					{
						removeDestination(oldDestination);
					}
				}
				else
				{
					if(oldDestination != null)
					{
						removeDestination(oldDestination);
					}
					context = newDestination.getTenantContext();
					addDestination(newDestination);
				}
			}
			else 
			{
				int version;
				
				JCoAttributes attributes = null;
				// The partner attributes come from a client borrowed from the connection manager
				// when repository connections are used, or directly from the destination in
				// DISABLE_REPOSITORY_POOL mode.
				if(useRepositoryConnections)
				{
					ClientConnection client = null;
					try
					{
						client = ConnectionManager.getConnectionManager().getClient(newDestination.getTenantContext(), newDestination, true, false);
						attributes = client.getAttributes();
					}
					finally
					{
						if(client != null)
						{
							ConnectionManager.getConnectionManager().releaseClient(client);
						}
					}
				}
				else
				{
					attributes = newDestination.getAttributes();
				}
				
				// A partner type other than '3' or a release of 0 rejects the destination before
				// any state changes, so the previous destination stays in place.
				char type = attributes.getPartnerType();
				if (type != '3') {
					throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
							new StringBuilder(220).
							append("Only destinations to an SAP AS ABAP system are allowed. ").
							append("Passed destination ").append(abapDestination.getDestinationName()).
							append(" is invalid because the custom repository source system ").append(attributes.getSystemID()).
							append(" reports to be of type '").append(type).append('\'').toString());
				}
				else
				{
					version = attributes.getPartnerReleaseNumber();
					if (version == 0) 
					{
						throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", 
								new StringBuilder(235).
									append("Only destinations to an SAP AS ABAP system are allowed. ").
									append("Passed destination ").append(abapDestination.getDestinationName()).
									append(" is invalid because the custom repository source system ").append(attributes.getSystemID()).
									append(" reports its release to be of version 0").toString());
					}
				}
				// Same add and remove order as in the same-origin branch above.
				if (context == newDestination.getTenantContext()) 
				{
					addDestination(newDestination);
					if(oldDestination != null)
					{
						removeDestination(oldDestination);
					}
				}
				else
				{
					if(oldDestination != null)
					{
						removeDestination(oldDestination);
					}
					context = newDestination.getTenantContext();
					addDestination(newDestination);
				}
				// A new source system replaces all release-dependent state: the release, the
				// Unicode flag and a freshly built DDIC helper.
				repositoryVersion = version;
				
				if (useNonUnicodeLayoutOnly) {
					containsUnicodeInfo = false;
				}
				else {
					// Only releases above 0x01CF count as providing Unicode layouts: 0x01D0 gives
					// true, 0x01CF gives false.
					containsUnicodeInfo = repositoryVersion > 0x01CF;
				}
				ddicHelper = initDDICHelper();
			}
		}
	}
    
    
	public void setQueryMode(QueryMode queryMode)
	{
		lastAccessTimestamp = System.currentTimeMillis();
		
		switch(queryMode) 
		{
		  case ALL_AVAILABLE_LAYOUTS:
			useNonUnicodeLayoutOnly = false;
			// Release 0 means no destination has reported one yet, so Unicode info is assumed, the
			// same value setDestination(null) sets.
			containsUnicodeInfo = (repositoryVersion > 0x01CF) || (repositoryVersion == 0); // version 0 means not known
			break;
		    
		  case NON_UNICODE_LAYOUT_ONLY:
			useNonUnicodeLayoutOnly = true;
			containsUnicodeInfo = false;
			break;
			
		  case DISABLE_REPOSITORY_POOL:
			// Only the connection path changes; both layout flags keep their values.
			useRepositoryConnections = false;
          break;
		}
	}
    
    ClientConnection getClient(InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		ClientConnection connection;
    	if(useRepositoryConnections)
    	{
    		connection = super.getClient(destination, useRepositoryPool);
    	}
    	else
    	{
    		// The semaphore makes checking and claiming ctx one step, so two threads cannot both
    		// find it null.
    		synchronized(semaphore)
    		{
    			if(ctx != null)
    			{
    				JCoRuntimeException ex = new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE",
    						new StringBuilder(180).
    							  append("Custom repository instance \"").append(name).
    							  append("\" is currently used in another thread. ").
    							  append("Because mode DISABLE_REPOSITORY_POOL").
    							  append(" has been set, only one query may be executed at a time.").toString());
    				throw ex;
    			}
    			// Claiming ctx marks this repository busy until releaseClient clears it.
    			ctx = JCoRuntimeFactory.getRuntime().getSessionManager().getRuntimeContext(null);
    			if(Trace.isOn(8))
    			{
    				Trace.fireTrace(8, new StringBuilder(300).append("[JCoAPI] Custom repository query is executed with using").
    					append(" destinationId ").append(destination.getDestinationID()).
    					append(" in sessionId ").append(ctx.sessionID).append(" and threadId 0x").append(Long.toHexString(Thread.currentThread().getId())).toString());
    				
    			}
    			try
    			{
    				connection = ctx.getConnection(destination, false);
    			}
    			catch(JCoException | RuntimeException e)
    			{
    				// Clearing ctx on failure keeps a failed connect from leaving the repository
    				// blocked for every later query.
    				ctx = null;
    				throw e;
    			}
    		}
    	}
    	return connection;
    }

	void releaseClient(ClientConnection client, InternalDestination destination) throws JCoException 
	{
		if(useRepositoryConnections)
		{
			super.releaseClient(client, destination);
		}
		else
		{
			try
			{
				// ctx must still hold the context set by the matching getClient; it is cleared in
				// finally so a failing release does not leave the repository busy.
				ctx.releaseConnection(destination,client);
			}
			finally
			{
				ctx = null;
			}
		}
	}
	
	DefaultClassMetaData queryClassMetaData(String className, InternalDestination destination, boolean useRepositoryPool)
	  throws JCoException
	{
		DefaultClassMetaData meta;
		// Without a destination no lookup is made and null is returned instead of delegating to
		// the base class.
		if(destination == null)
		{
			meta = null;
		}
		else
		{
			meta = super.queryClassMetaData(className, destination, useRepositoryPool);
		}
		return meta;
	}
	
	
	JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destination, boolean useRepositoryPool)
    throws JCoException
	{
		JCoFunctionTemplate ftTmpl;
		// As in queryClassMetaData, a null destination yields null.
		if(destination == null)
		{
			ftTmpl = null;
		}
		else
		{
			ftTmpl = super.queryFunctionTemplate(functionName, destination, useRepositoryPool);
		}
		return ftTmpl;
	}

	DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool)
      throws JCoException
	{
		DefaultRecordMetaData meta;
		// As in queryClassMetaData, a null destination yields null.
		if(destination == null)
		{
			meta = null;
		}
		else
		{
			meta = super.queryRecordMetaData(recordName, destination, useRepositoryPool);
		}
		return meta;
	}

	void queryTimestamps(
		JCoFunction rfcMdGetTimestamp,
		HashMap<String, HashSet<String>> simpleParamsUsedInFunctions,
		InternalDestination destination,
		boolean useRepositoryPool)
		throws JCoException
	{
		// Without a destination nothing is queried and this method leaves the given map untouched.
		if(destination == null)
		{
			return;
		}
		super.queryTimestamps(rfcMdGetTimestamp, simpleParamsUsedInFunctions, destination, useRepositoryPool);
	}

	public void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		InternalDestination destination = destinationList.getCurrentDestination();
		// With no current destination the dynamic record stays unresolved and no exception is
		// thrown.
		if(destination != null)
		{
			ddicHelper.resolveDynamicRecordMetaData(meta, destination, useRepositoryConnections);
		}
	}

}
