package com.sap.conn.jco.ext;

import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Plug-in interface for supplying JCo with destination connection data.
 */
public interface DestinationDataProvider {

	/**
	 * Called by the runtime to obtain the properties of a destination.
	 *
	 * @param destinationName name of the destination
	 * @return the destination properties, or null if the destination is unknown
	 * @exception DataProviderException if the properties cannot be obtained
	 */
	public Properties getDestinationProperties(String destinationName) throws DataProviderException;

	/**
	 * Tells whether the provider reports changes through a DestinationDataEventListener.
	 *
	 * @return true if events are supported
	 */
	public boolean supportsEvents();

	/**
	 * Called by the runtime to bind the listener for changed destinations.
	 *
	 * @param eventListener the listener
	 */
	public void setDestinationDataEventListener(DestinationDataEventListener eventListener);

	/**
	 * Called by the runtime to obtain the SSL context for a destination. The default
	 * implementation always throws; implementing classes need to override it.
	 *
	 * @param destinationName name of the destination
	 * @return SSL context for the destination
	 * @exception DataProviderException if the retrieval fails, and always by the default implementation
	 */
	default SSLContext getSSLContext(String destinationName) throws DataProviderException {
		throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, "The method getSSLContext(...) needs to be overwritten in the implementing class of " + DestinationDataProvider.class.getSimpleName(), null);
	}

	/**
	 * Called by the runtime to obtain the client certificate for a destination. The default
	 * implementation always throws; implementing classes need to override it.
	 *
	 * @param destinationName name of the destination
	 * @return client certificate for the destination
	 * @exception DataProviderException if the retrieval fails, and always by the default implementation
	 */
	default X509Certificate getClientCertificate(String destinationName) throws DataProviderException {
		throw new DataProviderException(DataProviderException.Reason.INTERNAL_ERROR, "The method getClientCertificate(...) needs to be overwritten in the implementing class of " + DestinationDataProvider.class.getSimpleName(), null);
	}
}
