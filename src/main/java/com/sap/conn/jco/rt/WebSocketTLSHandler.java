package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.rfc.api.RfcOptions;

import javax.net.ssl.SSLContext;

/**
 * WebSocket TLS context handler
 */
public final class WebSocketTLSHandler
{
	/**
	 * Configures the SSLSocketFactory of the given destination name with a SSL Context provided by the setup SSLContextProvider of
	 * the {@link RfcOptions}. The {@link SSLContext} given by the SSLContextProvider must not be null.
	 */
	public static void setSSLSocketFactory(RfcOptions rfcOptions)
	{
		final String destination = rfcOptions.getDestination();
		SSLContext sslContext = rfcOptions.getSSLContext();
		// A missing SSLContext is a configuration error. It fails before the runtime is touched,
		// so no socket factory is registered for the destination.
		if(sslContext == null)
		{
			if(Trace.isOn(2))
				Trace.fireTrace(2, "[JCoAPI] SSLContextProvider does not provide an SSLContext for " + rfcOptions.getDestination());

			throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, "SSLContextProvider does not provide an SSLContext for " + destination, null);
		}

		// The factory is stored per destination, and later WebSocket connections to that
		// destination use this context.
		JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().setWebSocketSSLFactoryForDestination(destination, sslContext.getSocketFactory());
	}
}
