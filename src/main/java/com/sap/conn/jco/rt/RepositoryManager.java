package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages repositories.
 * Repositories exist only after first getRepository call.
 */
final class RepositoryManager
{
	
	/**
	 * Keyed by system ID, so every destination to the same system shares one repository.
	 */
	private HashMap<String, BasicRepository> repositories = new HashMap<String, BasicRepository>(29);
	
	
	/**
	 * Returns the repository for specified destination. Creates repository,
	 * if it is not available yet.
	 * @param destination RFC destination
	 * @return repository for specified destination
	 * @throws JCoException repository creation problem
	 */
	BasicRepository getRepository(InternalDestination destination) throws JCoException
	{
		// Without a system ID no repository can be keyed, so the caller gets null.
		String repositoryName = destination.getSystemID();
		if( repositoryName == null)
			return null;

		// Locked fast path; a miss is checked again under the lock before a repository is
		// created, so only one is created per system ID.
		BasicRepository result = getRepository(repositoryName); 
		if( result == null )
			 synchronized(repositories)
			 {
			 	result = repositories.get(repositoryName);
			 	if ( result == null )
				{
					if (Trace.isOn(32))
						Trace.fireTrace(32,"[JCoAPI] Adding a repository for "+repositoryName);
					result = new AbapRepository(repositoryName, destination);
					repositories.put(repositoryName, result);
				}
				else if(result instanceof AbapRepository)
				   ((AbapRepository)result).addDestination(destination);
			}
		else if(result instanceof AbapRepository)
		   ((AbapRepository)result).addDestination(destination);
		
		return result;
	}

	void releaseRepository(RfcDestination destination)
	{
		if(destination.repository != null){
		   synchronized(repositories){
			// The lookup goes by the repository's own name; nothing is done if that name is no
			// longer mapped.
			BasicRepository r = repositories.get(destination.repository.getName());
			if(r instanceof AbapRepository)
			   ((AbapRepository)r).removeDestination(destination);
			}
		}
	}
	
	/**
	 * Returns a list of IDs of all repositories created
	 * by this implementation.
	 * @return list of all repository IDs
	 */
	List<String> getRepositoryIDs()
	{
		synchronized(repositories)
		{
			return new ArrayList<String>(repositories.keySet());
		}
	}

	/**
	 * Returns a repository with given ID
	 * @param id repositories id
	 * @return repository with given id, or null, if repository with this id is not found
	 */
	BasicRepository getRepository(String id)
	{
		synchronized(repositories)
		{
			return repositories.get(id);
		}
	}

	/**
	 * Returns the count of repositories in this repository manager.
	 * @return the number of repositories.
	 */
	int size()
	{
		// Read without the lock, so the count may be out of date while repositories are being
		// added.
		return repositories.size();
	}
}
