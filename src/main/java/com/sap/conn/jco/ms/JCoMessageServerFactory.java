package com.sap.conn.jco.ms;

import com.sap.conn.jco.JCoException;

import java.lang.reflect.Method;

/**
 * Entry point for obtaining message server access; the concrete factory is located by name at
 * runtime, so this class has no compile-time dependency on it.
 */
public abstract class JCoMessageServerFactory {

  private static String FACTORY_CLASS = "com.sap.conn.jco.rt.StandaloneMessageServerFactory";
  private static JCoMessageServerFactory runtimeImplementation = null;
  
  /**
   * Loads the runtime factory once, through its static get method, and caches it; synchronized so
   * concurrent first calls create only one instance. Any load or reflection failure is rethrown
   * unchecked.
   */
  private static synchronized JCoMessageServerFactory get() {
    if (runtimeImplementation == null) {
      try {
        Class<?> runtimeClass = Class.forName(FACTORY_CLASS);
        Method getRuntime = runtimeClass.getMethod("get");
        runtimeImplementation = (JCoMessageServerFactory) getRuntime.invoke(null);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    return (runtimeImplementation);
  }
  
  protected JCoMessageServerFactory() {}
  
  /**
   * Gets access to the messageserver with the destination name. 
   * 
   * @param messageServerName name of the message server destination
   * @return the message server
   * @throws MessageServerQueryException in case of failure
   */
  public static JCoMessageServer getMessageServer(String messageServerName) throws JCoException, MessageServerQueryException {
    return get().getMessageServerInstance(messageServerName);
  }

  protected abstract JCoMessageServer getMessageServerInstance(String messageServerName) throws JCoException;
	
}
