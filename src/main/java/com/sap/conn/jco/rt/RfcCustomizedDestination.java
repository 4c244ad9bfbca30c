/*
 * Destination derived from an origin that supplies its repository key, destination ID, SSL context
 * and client certificate, and that adjusts the shared ABAP repository to use a customized
 * repository destination for calls.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;

class RfcCustomizedDestination extends RfcDestination
{
	protected RfcCustomizedDestination(TenantContext tenantContext, String destinationName, Properties connectProperties, String propertyProvider,
			RfcDestination origin)
	{
		super(tenantContext, destinationName, connectProperties, propertyProvider, origin);
	}
	
	@Override
	protected String getOriginDestinationID(boolean forRepository)
	{
		// Without an origin no ID is given; with one, the repository key is returned for
		// repository lookups and the destination ID otherwise.
		if( parentDestination == null)
			return null;
		if( forRepository )
			return parentDestination.getRepositoryKey();
		return parentDestination.getDestinationID();
	}

	
	@Override
	public BasicRepository getRepository() throws JCoException
	{
		if( this.repository == null )
		{
			super.getRepository();
			// After the superclass resolves the repository, a customized repository destination is
			// taken out of the repository's destination list and becomes its current destination
			// only when none is set, so an existing current destination is kept.
			if( repositoryDestination instanceof RfcCustomizedDestination )
			{
				if( repository instanceof AbapRepository )
				{
					AbapRepository abapRepository = (AbapRepository)this.repository;
					abapRepository.destinationList.remove(repositoryDestination);
					if( abapRepository.destinationList.getCurrentDestination() == null )
					{
						abapRepository.destinationList.setCurrentDestination(repositoryDestination);
						if (Trace.isOn(128))
						{
							Trace.fireTrace(128, 
									new StringBuilder(200).
									append("[JCoAPI] RfcCustomizedDestination.getRepository() on ").append(getDestinationName()).
									append(" adjusted repository ").append(repository.getName()).
									append(" to use the customized destination ").
									append(repositoryDestination.getDestinationName()).
									append(" for repository calls").toString());
						}
					}
				}
			}
		}
		return this.repository;
	}
	
	@Override
	SSLContext getSslContext()
	{
		return parentDestination != null ? parentDestination.getSslContext() : null;
	}

	@Override
	X509Certificate getClientCert()
	{
		return parentDestination != null ? parentDestination.getClientCert() : null;
	}

}
