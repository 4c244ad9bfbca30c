/*
 * Holds process-wide static registrations of application-supplied providers, passport managers and
 * a password change handler, and chooses the JCoRuntime implementation class. Each protected set
 * method stores its instance under the RuntimeEnvironment class lock and throws
 * IllegalStateException, naming the class already held, on a second registration. Each remove
 * method accepts only the exact registered instance, compared by identity. For the session
 * reference, destination, server and message-server providers, the package getters return the
 * registered instance or fall back to a default stored by a setDefault method. Registering or
 * removing one of these pushes the resulting provider into the runtime, and the passport managers
 * switch the "jco.jdsr_provider" property.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.MessageServerDataProvider;
import com.sap.conn.jco.ext.PasswordChangeHandler;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.ext.ServerPassportManager;
import com.sap.conn.jco.ext.SessionReferenceProvider;
import com.sap.conn.jco.ext.TenantProvider;

import java.lang.reflect.Method;

public final class RuntimeEnvironment extends Environment {

  /**
   * Each provider kind other than the tenant provider has two slots: one registered through the
   * Environment API, which wins whenever it is non-null, and a default that is used only when that
   * slot is empty.
   */
  private static SessionReferenceProvider sessionReferenceProvider = null;
  private static SessionReferenceProvider defSessionReferenceProvider = null;

  private static TenantProvider tenantProvider = null;

  private static DestinationDataProvider destinationDataProvider = null;
  private static DestinationDataProvider defDestinationDataProvider = null;
  private static ServerDataProvider serverDataProvider = null;
  private static ServerDataProvider defServerDataProvider = null;
  private static MessageServerDataProvider messageServerDataProvider = null;
  private static MessageServerDataProvider defMessageServerDataProvider = null;

  private static ServerPassportManager serverPassportManager = null;
  private static ClientPassportManager clientPassportManager = null;

  private static PasswordChangeHandler passwordChangeHandler = null;

  /**
   * The runtime returned here is discarded; the call only obtains the runtime before any provider
   * method below calls getRuntime().
   */
  public RuntimeEnvironment() {
    JCoRuntimeFactory.getRuntime();
  }
  
  // 
  // set default providers
  //
  static void setDefaultSessionReferenceProvider(SessionReferenceProvider defaultProvider) {
    // Default setters neither lock nor check for an existing default, and they do not push
    // anything into the runtime. A default only takes effect through the getter, or when a
    // registered provider is later removed.
    defSessionReferenceProvider = defaultProvider;
  }

  /**
   * This read is unsynchronized. If neither slot is set, it returns null.
   */
  static SessionReferenceProvider getSessionReferenceProvider() {
    if (sessionReferenceProvider == null) {
      return defSessionReferenceProvider;
    }
    else {
      return sessionReferenceProvider;
    }
  }

  static void setDefaultDestinationDataProvider(DestinationDataProvider defaultProvider) {
    defDestinationDataProvider = defaultProvider;
  }

  static DestinationDataProvider getDestinationDataProvider() {
    if (destinationDataProvider == null) {
      return defDestinationDataProvider;
    }
    else {
      return destinationDataProvider;
    }
  }

  static void setDefaultServerDataProvider(ServerDataProvider defaultProvider) {
    defServerDataProvider = defaultProvider;
  }

  static ServerDataProvider getServerDataProvider() {
    if (serverDataProvider == null) {
      return defServerDataProvider;
    }
    else {
      return serverDataProvider;
    }
  }

  static void setDefaultMessageServerDataProvider(MessageServerDataProvider defaultProvider) {
    defMessageServerDataProvider = defaultProvider;
  }

  static MessageServerDataProvider getMessageServerDataProvider() {
    if (messageServerDataProvider == null) {
      return defMessageServerDataProvider;
    }
    else {
      return messageServerDataProvider;
    }
  }
  
  // 
  // register providers
  //
  @Override
  protected void setSessionReferenceProvider(SessionReferenceProvider provider) {
    // supportsEvents is called inside a catch for AbstractMethodError, so a provider class built
    // without that method is still traced, reported as "not supported", instead of failing the
    // registration.
    if (Trace.isOn(4, true)) {
      boolean supportsEvents = false;
      try {
        supportsEvents = provider != null && provider.supportsEvents();
      } catch (AbstractMethodError ame) {
        // provider does not implement supportsEvents()
      }
      StringBuilder sb = new StringBuilder().append("[JCoAPI] INFO: setSessionReferenceProvider(");
      if (provider == null) {
        sb.append("null)");
      } else {
        sb.append(provider.getClass().getName()).append("): events are ").append(supportsEvents ? "supported" : "not supported");
      }
      Trace.fireTrace(4, sb.toString(), true);
    }

    // Passing null while the slot is empty keeps the slot empty but still passes null to
    // updateSessionRefProvider, and a later registration is still accepted.
    synchronized (RuntimeEnvironment.class) {
      if (sessionReferenceProvider == null) {
        sessionReferenceProvider = provider;
        JCoRuntimeFactory.getRuntime().updateSessionRefProvider(provider);
      }
      else {
        throw new IllegalStateException("SessionReferenceProvider already registered ["+sessionReferenceProvider.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeSessionReferenceProvider(SessionReferenceProvider provider) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeSessionReferenceProvider("+((provider == null) ? "null" : provider.getClass().getName())+')', true);
    }
    // The unlocked check skips the lock when nothing is registered, and the check is repeated
    // under the lock because another thread may have removed the provider in between. If nothing
    // is registered, any argument is accepted as a no-op.
    if (sessionReferenceProvider != null) {
      synchronized (RuntimeEnvironment.class) {
        if (sessionReferenceProvider != null) {
          if (sessionReferenceProvider != provider) {
            throw new IllegalStateException("A SessionReferenceProvider instance can only unregister itself");
          }
          sessionReferenceProvider = null;
          // After removal, the runtime is given the default provider rather than null, so a stored
          // default becomes active again.
          JCoRuntimeFactory.getRuntime().updateSessionRefProvider(defSessionReferenceProvider);
        }
      }
    }
  }

  @Override
  protected void setTenantProvider(TenantProvider provider) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: setTenantProvider("+((provider == null) ? "null" : provider.getClass().getName())+')', true);
    }
    synchronized (RuntimeEnvironment.class) {
      // Unlike the other providers, the tenant provider has no default, so removing it passes null
      // to updateTenantProvider.
      if (tenantProvider == null) {
        tenantProvider = provider;
        JCoRuntimeFactory.getRuntime().updateTenantProvider(tenantProvider);
      }
      else {
        throw new IllegalStateException("TenantProvider already registered ["+tenantProvider.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeTenantProvider(TenantProvider provider) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeTenantProvider("+((provider == null) ? "null" : provider.getClass().getName())+')', true);
    }
    if (tenantProvider != null) {
      synchronized (RuntimeEnvironment.class) {
        if (tenantProvider != null) {
          if (tenantProvider != provider) {
            throw new IllegalStateException("A TenantProvider instance can only unregister itself");
          }
          tenantProvider = null;
          JCoRuntimeFactory.getRuntime().updateTenantProvider(null);
        }
      }
    }
  }

  @Override
  protected void setDestinationDataProvider(DestinationDataProvider provider) {
    if (Trace.isOn(4, true)) {
      StringBuilder sb = new StringBuilder().append("[JCoAPI] INFO: setDestinationDataProvider(");
      if (provider == null) {
        sb.append("null)");
      } else {
        // Here supportsEvents is called without the AbstractMethodError guard used for the session
        // reference provider.
        sb.append(provider.getClass().getName()).append("): events are ").append(provider.supportsEvents() ? "supported" : "not supported");
      }
      Trace.fireTrace(4, sb.toString(), true);
    }

    synchronized (RuntimeEnvironment.class) {
      if (destinationDataProvider == null) {
        destinationDataProvider = provider;
        JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(destinationDataProvider);
      }
      else {
        throw new IllegalStateException("DestinationDataProvider already registered ["+destinationDataProvider.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeDestinationDataProvider(DestinationDataProvider provider) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeDestinationDataProvider("+((provider == null) ? "null" : provider.getClass().getName())+')', true);
    }
    // Uses the same pre-check, lock and re-check pattern as the session reference provider; after
    // removal, the runtime falls back to the default destination provider.
    if (destinationDataProvider != null) {
      synchronized (RuntimeEnvironment.class) {
        if (destinationDataProvider != null) {
          if (destinationDataProvider != provider) {
            throw new IllegalStateException("A DestinationDataProvider instance can only unregister itself");
          }
          destinationDataProvider = null;
          JCoRuntimeFactory.getRuntime().updateDestinationDataProvider(defDestinationDataProvider);
        }
      }
    }
  }

  @Override
  protected void setServerDataProvider(ServerDataProvider provider) {
    if (Trace.isOn(4, true)) {
      StringBuilder sb = new StringBuilder().append("[JCoAPI] INFO: setServerDataProvider(");
      if (provider == null) {
        sb.append("null)");
      } else {
        sb.append(provider.getClass().getName()).append("): events are ").append(provider.supportsEvents() ? "supported" : "not supported");
      }
      Trace.fireTrace(4, sb.toString(), true);
    }

    // This registration runs under the class lock that guards the other slots.
    synchronized (RuntimeEnvironment.class) {
      if (serverDataProvider == null) {
        serverDataProvider = provider;
        JCoRuntimeFactory.getRuntime().updateServerDataProvider(serverDataProvider);
      }
      else {
        throw new IllegalStateException("ServerDataProvider already registered ["+serverDataProvider.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeServerDataProvider(ServerDataProvider provider) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeServerDataProvider("+((provider == null) ? "null" : provider.getClass().getName())+')', true);
    }
    // This removal takes the lock straight away with no unlocked pre-check. It is a no-op when the
    // slot is empty, and it throws on any instance other than the registered one, null included.
    synchronized (RuntimeEnvironment.class) {
      if (serverDataProvider != null) {
        if (serverDataProvider != provider) {
          throw new IllegalStateException("A ServerDataProvider instance can only unregister itself");
        }
        serverDataProvider = null;
        // The runtime reverts to whatever default server provider is stored, which may be null.
        JCoRuntimeFactory.getRuntime().updateServerDataProvider(defServerDataProvider);
      }
    }
  }

  @Override
  protected void setMessageServerDataProvider(MessageServerDataProvider provider) {
    if (Trace.isOn(4, true)) {
      StringBuilder sb = new StringBuilder().append("[JCoAPI] INFO: setMessageServerDataProvider(");
      if (provider == null) {
        sb.append("null)");
      } else {
        sb.append(provider.getClass().getName()).append("): events are ").append(provider.supportsEvents() ? "supported" : "not supported");
      }
      Trace.fireTrace(4, sb.toString(), true);
    }

    synchronized (RuntimeEnvironment.class) {
      if (messageServerDataProvider == null) {
        messageServerDataProvider = provider;
        JCoRuntimeFactory.getRuntime().updateMessageServerDataProvider(messageServerDataProvider);
      }
      else {
        throw new IllegalStateException("MessageServerDataProvider already registered ["+messageServerDataProvider.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeMessageServerDataProvider(MessageServerDataProvider provider) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeMessageServerDataProvider("+((provider == null) ? "null" : provider.getClass().getName())+')', true);
    }
    // Same pattern as removeServerDataProvider: locked immediately, identity-checked, then the
    // default message-server provider is pushed.
    synchronized (RuntimeEnvironment.class) {
      if (messageServerDataProvider != null) {
        if (messageServerDataProvider != provider) {
          throw new IllegalStateException("A MessageServerDataProvider instance can only unregister itself");
        }
        messageServerDataProvider = null;
        JCoRuntimeFactory.getRuntime().updateMessageServerDataProvider(defMessageServerDataProvider);
      }
    }
  }

  @Override
  protected void setClientPassportManager(ClientPassportManager passportManager) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: setClientPassportManager("+((passportManager == null) ? "null" : passportManager.getClass().getName())+')', true);
    }
    synchronized (RuntimeEnvironment.class) {
      if (clientPassportManager == null) {
        // A null argument is ignored without error and leaves the slot open. A non-null manager
        // sets "jco.jdsr_provider" to "1".
        if (passportManager != null) {
          clientPassportManager = passportManager;
          JCo.setProperty("jco.jdsr_provider", "1");
        }
      }
      else {
        throw new IllegalStateException("ClientPassportManager already registered ["+clientPassportManager.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeClientPassportManager(ClientPassportManager passportManager) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeClientPassportManager("+((passportManager == null) ? "null" : passportManager.getClass().getName())+')', true);
    }
    if (clientPassportManager != null) {
      synchronized (RuntimeEnvironment.class) {
        if (clientPassportManager != null) {
          if (clientPassportManager != passportManager) {
            throw new IllegalStateException("A ClientPassportManager instance can only unregister itself");
          }
          clientPassportManager = null;
          // The property goes back to "0" only when neither passport manager remains. With both
          // registered, removing the client manager leaves "1", and removing the server manager
          // afterwards sets "0".
          if (serverPassportManager == null) {
            JCo.setProperty("jco.jdsr_provider", "0");
          }
        }
      }
    }
  }

  @Override
  protected void setServerPassportManager(ServerPassportManager passportManager) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: setServerPassportManager("+((passportManager == null) ? "null" : passportManager.getClass().getName())+')', true);
    }
    synchronized (RuntimeEnvironment.class) {
      if (serverPassportManager == null) {
        if (passportManager != null) {
          // Sets the same shared property as the client manager, so "1" means that at least one
          // passport manager is registered.
          serverPassportManager = passportManager;
          JCo.setProperty("jco.jdsr_provider", "1");
        }
      }
      else {
        throw new IllegalStateException("ServerPassportManager already registered ["+serverPassportManager.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removeServerPassportManager(ServerPassportManager passportManager) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removeServerPassportManager("+((passportManager == null) ? "null" : passportManager.getClass().getName())+')', true);
    }
    if (serverPassportManager != null) {
      synchronized (RuntimeEnvironment.class) {
        if (serverPassportManager != null) {
          if (serverPassportManager != passportManager) {
            throw new IllegalStateException("A ServerPassportManager instance can only unregister itself");
          }
          serverPassportManager = null;

          // Mirror of the client-side removal: the property is reset only if no client passport
          // manager is registered.
          if (clientPassportManager == null) {
            JCo.setProperty("jco.jdsr_provider", "0");
          }
        }
      }
    }
  }

  @Override
  protected void setPasswordChangeHandler(PasswordChangeHandler handler) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: registerPasswordChangeHandler("+((handler == null) ? "null" : handler.getClass().getName())+')', true);
    }
    synchronized (RuntimeEnvironment.class) {
      if (passwordChangeHandler == null) {
        // A null handler is ignored, and no runtime update follows a registration or removal of
        // the handler.
        if (handler != null) {
          passwordChangeHandler = handler;
        }
      }
      else {
        throw new IllegalStateException("PasswordChangeHandler already registered ["+passwordChangeHandler.getClass().getName()+']');
      }
    }
  }

  @Override
  protected void removePasswordChangeHandler(PasswordChangeHandler handler) {
    if (Trace.isOn(4, true)) {
      Trace.fireTrace(4, "[JCoAPI] INFO: removePasswordChangeHandler("+((handler == null) ? "null" : handler.getClass().getName())+')', true);
    }
    // The handler is removed only by the instance that registered it. Once the slot is empty,
    // later remove calls do nothing.
    if (passwordChangeHandler != null) {
      synchronized (RuntimeEnvironment.class) {
        if (passwordChangeHandler != null) {
          if (passwordChangeHandler != handler) {
            throw new IllegalStateException("A PasswordChangeHandler instance can only unregister itself");
          }
          passwordChangeHandler = null;
        }
      }
    }
  }

  /**
   * These package getters read without the lock, unlike the has...BeenRegistered checks at the end
   * of the class, which synchronize.
   */
  static ClientPassportManager getClientPassportManager() {
    return clientPassportManager;
  }

  static ServerPassportManager getServerPassportManager() {
    return serverPassportManager;
  }

  static PasswordChangeHandler getPasswordChangeHandler() {
    return passwordChangeHandler;
  }
  
  // 
  // factory method
  //

  @SuppressWarnings("unchecked")
  static Class<? extends JCoRuntime> getRuntimeImplementation() {
    try {

      // In startup mode, the runtime is chosen by probing for two standalone classes. If either is
      // missing, JCoJ2EERuntime is returned; if both are present, startup is aborted with an
      // error.
      if (inJStartup()) {

        boolean isStandaloneAvailable = true;
        
        // The ClassNotFoundException caught here covers only these two probes. A missing
        // JCoJ2EERuntime is handled by the outer catch.
        try {
          Class.forName("com.sap.conn.jco.rt.DefaultJCoRuntime");
          Class.forName("com.sap.conn.jco.rt.StandaloneServerFactory");
        }
        catch (ClassNotFoundException cnfe) {
          isStandaloneAvailable = false;
        }

        if (!isStandaloneAvailable) {
          return (Class<? extends JCoRuntime>)Class.forName("com.sap.conn.jco.rt.JCoJ2EERuntime");
        }
        else {
          String newLine = System.getProperty("line.separator");
          // Environment.inSAPJ2EE() chooses between ',' and " and" as the separator and decides
          // whether the sentence about deployment archives is appended, so the text differs
          // between the two environments.
          StringBuilder errMsg = new StringBuilder(565);
          errMsg.append("JCo: Unsupported runtime environment").append(newLine)
            .append("JCo standalone is detected inside of SAP AS Java.").append(newLine)
            .append("This environment already comes with its own integrated JCo version.").append(newLine)
            .append("There is no need to install or deploy the JCo standalone in this environment.").append(newLine)
            .append("Please remove the 'sapjco3.jar' archive from the Java class path")
            .append(Environment.inSAPJ2EE() ? ',' : " and")
            .append(" from the Java extension path ('java.ext.dirs')");
          if (Environment.inSAPJ2EE()) {
            errMsg.append(" and from all custom software deployment archives.").append(newLine)
              .append("Wherever needed, add an application reference to the library 'com.sap.conn.jco'")
              .append("to your application or to its deployment descriptor instead");
          }
          errMsg.append('.');

          ExceptionInInitializerError err = new ExceptionInInitializerError(errMsg.toString());

          err.printStackTrace(); // -- goes to System.err

          // The same error is also passed reflectively to JStartupFramework.dpTrace with 0 as its
          // int argument. Any failure here, including that class being absent, is swallowed so
          // that the original error is still thrown below.
          try {
            Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
            Method dpTraceM = jStartupFrameworkClass.getMethod(
                "dpTrace",
                int.class,
                Throwable.class);

            dpTraceM.invoke(null, 0, err);
          }
          catch(Throwable t) {
            // ignore
          }

          throw err;
        }

      }
      else {
        // Outside startup mode, the standalone runtime class is always used.
        return (Class<? extends JCoRuntime>)Class.forName("com.sap.conn.jco.rt.DefaultJCoRuntime");
      }
    }
    catch (ClassNotFoundException cnfe) {

      // A missing runtime class is turned into an ExceptionInInitializerError that carries the
      // exception text, printed to System.err, and reported through dpTrace only in startup mode,
      // before it is thrown.
      ExceptionInInitializerError err = new ExceptionInInitializerError(cnfe.toString());

      err.printStackTrace();

      if (inJStartup()) {
        try {
          Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
          Method dpTraceM = jStartupFrameworkClass.getMethod(
              "dpTrace",
              int.class,
              Throwable.class);

          dpTraceM.invoke(null, 0, err);
        }
        catch (Throwable t) {
          // ignore
        }
      }
      
      throw err;
    }
  }
  
  @Override
  protected boolean hasClientPassportManagerBeenRegistered() {
    // Each registration check takes the class lock, so it sees the state left by the last
    // completed set or remove call.
    synchronized (RuntimeEnvironment.class) {
      return clientPassportManager != null;
    }
  }

  @Override
  protected boolean hasServerPassportManagerBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return serverPassportManager != null;
    }
  }

  @Override
  protected boolean hasServerDataProviderBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return serverDataProvider != null;
    }
  }

  @Override
  protected boolean hasMessageServerDataProviderBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return messageServerDataProvider != null;
    }
  }

  @Override
  protected boolean hasDestinationDataProviderBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return destinationDataProvider != null;
    }
  }

  @Override
  protected boolean hasSessionReferenceProviderBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return sessionReferenceProvider != null;
    }
  }

  @Override
  protected boolean hasTenantProviderBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return tenantProvider != null;
    }
  }

  @Override
  protected boolean hasPasswordChangeHandlerBeenRegistered() {
    synchronized (RuntimeEnvironment.class) {
      return passwordChangeHandler != null;
    }
  }
}
