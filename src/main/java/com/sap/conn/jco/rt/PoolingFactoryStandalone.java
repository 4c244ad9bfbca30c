/*
 * Pooling factory that, for destinations of type 'B', pools a released connection only if
 * LGChecker.isApplicationServerStillInLG accepts it.
 */
package com.sap.conn.jco.rt;

final class PoolingFactoryStandalone extends PoolingFactory
{
	PoolingFactoryStandalone(final InternalDestination destination, boolean repositoryFactory)
	{
		super(destination, repositoryFactory);
	}

	@Override
	protected boolean shouldConnBackToPool(ClientConnection client) {
		return super.shouldConnBackToPool(client) && ((destType != 'B') // not a load-balanced destination
													|| LGChecker.isApplicationServerStillInLG(client));
	}


}
