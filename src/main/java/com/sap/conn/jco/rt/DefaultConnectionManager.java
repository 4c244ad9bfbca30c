/*
 * Connection manager whose pooled factories are standalone, and which keeps one shared LGChecker
 * job for pools of destinations of type 'B'. createFactory registers such pools with the checker,
 * creating and starting the checker on first need. removeFactoryIfEmpty takes a pool out again
 * once the base class has dropped its factory. setLg_checkPeriod sets the period in minutes and
 * also applies it to a checker that is already running.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

/**
 * <p>
 * {@code DefaultConnectionManager} is a {@link ConnectionManager} implementation that
 * uses standalone pooling factories.
 * <p>
 * For destinations of type 'B', the created pools are registered with a periodically
 * running LG checking auto job, which is started at the first creation of such a factory.
 */
public class DefaultConnectionManager extends ConnectionManager
{
  private static final long minLgCheckPeriod = 1 * 60L * 1000L; // 1 min
  private long lgCheckPeriod = 5 * 60L * 1000L; // 5 min by default
  /**
   * Static, so one checker serves all instances. It is created lazily under the class lock in
   * createFactory.
   */
  private static LGChecker lgChecker;
  
  protected DefaultConnectionManager()
  {
  }

  
  protected PoolingFactory
    getPoolingFactory(InternalDestination conDes, boolean reRepositoryDest)
  {
    return new PoolingFactoryStandalone(conDes, reRepositoryDest);
  }

  protected ClientFactory
    createFactory(InternalDestination internalDestination, boolean preparedForRepository) throws JCoException
  {
    ClientFactory factory = super.createFactory(internalDestination, preparedForRepository);
    if(internalDestination.getType()=='B' && factory instanceof PoolingFactory) {
      // auto job that performs the lg checking, is only started for destinations of type 'B'
      synchronized(DefaultConnectionManager.class) {
        if(lgChecker==null) {
          // Only this first creation reads lgCheckPeriod; later changes reach the checker through
          // setLg_checkPeriod.
          lgChecker = new LGChecker(lgCheckPeriod);
          JCoRuntimeFactory.getRuntime().startAutoJob(lgChecker);
        }
      }
      lgChecker.addPool((PoolingFactory)factory);
    }
    return factory;
  }

  boolean removeFactoryIfEmpty(TenantContext tenantContext, ClientFactory factory)
  {
    boolean result = super.removeFactoryIfEmpty(tenantContext, factory);
    if(result && factory instanceof PoolingFactory) {
      PoolingFactory poolingFactory = (PoolingFactory)factory;
      if(poolingFactory.destType=='B') {
	      lgChecker.removePool(poolingFactory);
      }
    }
    return result;
  }
  
  protected void setLg_checkPeriod(long checkPeriod)
  {
	  // guard against overflow
	  if(checkPeriod > Long.MAX_VALUE/(60*1000)) {
		  // The previously set period stays in effect.
		  Trace.fireTrace(4, "Desired LG check period of " + checkPeriod + "min is too long and therefore not set");
		  return;
	  }
    
    // convert minutes to msecs
	  checkPeriod = checkPeriod * 60 * 1000;
    this.lgCheckPeriod = checkPeriod<minLgCheckPeriod ? minLgCheckPeriod : checkPeriod;
    if(checkPeriod<minLgCheckPeriod && Trace.isOn(4)) 
      Trace.fireTrace(4, "Minimum LG check period of 1min is set");

    if(lgChecker!=null)
      lgChecker.setCheckPeriod(lgCheckPeriod);
  }

}
