/*
 * Detects once, in the static initializer, what kind of runtime the library is loaded into, and
 * forwards the registration of global plug-ins to one implementation loaded by reflection.
 * Detection probes for classes and a startup parameter by reflection and stores the results in
 * private static flags, which the in... accessors only read. Each public register, unregister and
 * is...Registered method calls getInstance, which creates the class named by IMPLEMENTATION on
 * first use and caches it in self. It then delegates to the matching protected abstract set,
 * remove or has method. The environment flags can therefore be read without loading the
 * implementation, and the first plug-in call pays for loading it.
 */
package com.sap.conn.jco.ext;

import java.lang.reflect.Method;

/**
* Allows to query for environment and register global providers.
*/
public abstract class Environment {
   
   /**
    * True only when the startup framework class loads and reports a non-empty SAPSYSTEMNAME
    * parameter; any failure on that path leaves it false.
    */
   private static boolean sapJ2EE;
 
    /**
     * Set only after the framework class has loaded, so it stays false without that class; once
     * set, it keeps its value even if the later getParam lookup fails.
     */
    private static boolean jstartup = false;
   
    private static boolean eclipse = false;

    /**
     * Always the negation of sapJ2EE, because the static initializer assigns it only from that
     * flag.
     */
    private static boolean standalone = false;    

    /**
     * Computed only when standalone is true, so it stays false inside the J2EE runtime.
     */
    private static boolean neo = false;
    
    /**
     * Only computed when standalone; a true value implies neo is true as well, because isCF
     * requires the same classes that isNeo requires.
     */
    private static boolean cf = false;
   
    /**
     * Cached implementation; null until the first successful getInstance call, and never reset
     * afterwards.
     */
    private static Environment self = null;
   
    /**
     * Loaded by name in getInstance; the class must extend Environment and have an accessible
     * no-argument constructor for newInstance to succeed.
     */
    private static String IMPLEMENTATION = "com.sap.conn.jco.rt.RuntimeEnvironment";
   
   static {
      
      // Class.forName runs first, so if the framework class is absent, the thrown exception skips
      // every assignment below and jstartup keeps its false default.
      try {
         Class<?> jStartupFrameworkClass = Class.forName("com.sap.bc.proj.jstartup.JStartupFramework");
         // Only the presence of the property matters: any value gives true, and only absence gives
         // false.
         jstartup = System.getProperty("jstartup.mode") != null;
         // getParam is looked up as a static method, which is why it is invoked with a null
         // receiver on the next line.
         Method getParamM = jStartupFrameworkClass.getMethod("getParam", String.class);
         final String sapSystemName = (String)getParamM.invoke(null, "SAPSYSTEMNAME");
         // Worked cases: a null result gives false, an empty string gives false, and any name of
         // one or more characters gives true.
         sapJ2EE = sapSystemName != null && sapSystemName.length() > 0;
      }
      catch (Throwable t) {
         // Catching Throwable also covers linkage errors and a failed cast of the getParam result,
         // so probing can never make this class fail to initialize.
         sapJ2EE = false;
      }
      
      standalone = !sapJ2EE;
      
      eclipse = false;
      // The eclipse, neo and cf probes run only outside the J2EE runtime; inside it, all three
      // stay false.
      if (standalone) {
         ClassLoader cl = Environment.class.getClassLoader();
         // Walks from this class's own loader up through its parents until the bootstrap loader,
         // whose parent is null, ends the chain, or until the first match; for a chain A, then B,
         // then null, A's type is checked first, then B's.
         while (cl != null && !eclipse) {
            try {
               // The check looks at the class name of the loader object itself, not at the classes
               // that the loader has loaded.
               if (cl.getClass().getName().startsWith("org.eclipse.osgi"))
                  eclipse = true; 
            }
            catch (Throwable t) {
               // ignore exception
            }
            finally {
               // Moving to the parent in finally means the loop still advances when the name check
               // throws, so it cannot keep testing the same loader forever.
               cl = cl.getParent();
            }
         }
         neo = isNeo();
         cf = isCF();
      }
   }
   
   /**
    * Protected so that only subclasses, such as the class created reflectively in getInstance, can
    * be instantiated.
    */
   protected Environment() {
   }
   
   /**
    * Each plug-in kind has a set, remove and has method that the implementation supplies; they are
    * reached only through the public static entry points below, each of which goes through
    * getInstance first.
    */
   protected abstract void setDestinationDataProvider(DestinationDataProvider provider);
    
   protected abstract void removeDestinationDataProvider(DestinationDataProvider provider);
    
   protected abstract boolean hasDestinationDataProviderBeenRegistered();
    
   protected abstract void setServerDataProvider(ServerDataProvider provider);
    
   protected abstract void removeServerDataProvider(ServerDataProvider provider);
    
   protected abstract boolean hasServerDataProviderBeenRegistered();
   
   protected abstract void setServerPassportManager(ServerPassportManager passportManager);
    
   protected abstract void removeServerPassportManager(ServerPassportManager passportManager);
    
   protected abstract boolean hasServerPassportManagerBeenRegistered();
    
   protected abstract void setMessageServerDataProvider(MessageServerDataProvider provider);

    
   protected abstract void removeMessageServerDataProvider(MessageServerDataProvider provider);

    
   protected abstract boolean hasMessageServerDataProviderBeenRegistered();
   
   protected abstract void setSessionReferenceProvider(SessionReferenceProvider provider);
   
   protected abstract void removeSessionReferenceProvider(SessionReferenceProvider provider);
   
   protected abstract boolean hasSessionReferenceProviderBeenRegistered();

   protected abstract void setTenantProvider(TenantProvider provider);

   protected abstract void removeTenantProvider(TenantProvider provider);

   protected abstract boolean hasTenantProviderBeenRegistered();

   protected abstract void setPasswordChangeHandler(PasswordChangeHandler passwordChangeHandler);

   protected abstract void removePasswordChangeHandler(PasswordChangeHandler passwordChangeHandler);

   protected abstract boolean hasPasswordChangeHandlerBeenRegistered();

   protected abstract void setClientPassportManager(ClientPassportManager passportManager);

   protected abstract void removeClientPassportManager(ClientPassportManager passportManager);

   protected abstract boolean hasClientPassportManagerBeenRegistered();
   
   
   
   /**
    * Every public registration method starts here, so the first of them to be called pays for
    * loading the implementation and sees any failure from that load.
    */
   private static Environment getInstance() {
      if (self == null) {
         
         if (inJTS()) {
            try {
               Class<?> serviceManagerClass = Class.forName("com.sap.vmc.service.core.ServiceManager");
               Method loadLibraryMethod = serviceManagerClass.getMethod("loadLibrary", new Class[] {String.class});
               loadLibraryMethod.invoke(null, new Object[] {"JCo"});
            }
            catch (Exception ex) {
               throw new RuntimeException(ex);
            }
         }
         else {
            try {
               // Single-argument Class.forName resolves the name with the class loader that
               // defined Environment, so the implementation must be visible to that loader.
               self =  (Environment) Class.forName(IMPLEMENTATION).newInstance();
            }
            catch (Exception ex) {
               // A missing class, a class that is not an Environment (cast failure) or a missing
               // no-argument constructor all become an unchecked RuntimeException; self stays
               // null, so the next call tries again.
               throw new RuntimeException(ex);
            }
         }
      }
      return self;
   }

   
   /**
    * Worked cases: with NeoRuntimeFactory present and JCoJ2EERuntime absent the result is true;
    * with both present it is false; with NeoRuntimeFactory absent it is false.
    */
   private static boolean isNeo() {
      boolean ret = false;
      try {
          // Class.forName also initializes the found class, so errors from its static initializer
          // end up in the outer catch and leave the result false.
          Class.forName("com.sap.conn.jco.rt.neo.NeoRuntimeFactory");
          ret = true;
          try {
              // not NEO if the J2EE runtime is present as well
              Class.forName("com.sap.conn.jco.rt.JCoJ2EERuntime");
              // Reached only when the J2EE runtime class also loads; that class being present
              // overrides the earlier positive result.
              ret = false;
              }
          catch (Throwable e) {
              }
          }
      catch (Throwable e) {
    	  }
      // Every failure on either probe is swallowed, so this method never throws and, without the
      // expected classes, returns its false default.
      return ret;
   }
   
   // NEO implementation with the CF server extension
   private static boolean isCF() {
      // Needs both NeoRuntimeFactory and ServerDataProviderCF, and also needs JCoJ2EERuntime to be
      // absent; with ServerDataProviderCF missing, the result stays false even where isNeo returns
      // true.
      boolean ret = false;
      try {
          Class.forName("com.sap.conn.jco.rt.neo.NeoRuntimeFactory");
          Class.forName("com.sap.core.connectivity.jco.cf.server.ServerDataProviderCF");
          ret = true;
          try {
              // not CF if the J2EE runtime is present as well
              Class.forName("com.sap.conn.jco.rt.JCoJ2EERuntime");
              // Same override as in isNeo: a J2EE runtime on the class path turns a positive
              // result back into false.
              ret = false;
              }
          catch (Throwable e) {
              }
          }
      catch (Throwable e) {
    	  }
      return ret;
   }
   
   /**
    * Return whether we are in the SAP JVM.
    * @return True if we are in the SAP JVM.
    */
   public static final boolean inSAPVM() {
      // Returns a constant false whatever the runtime.
      return false;
   }

   /**
    * Return whether we are in JTS.
    * @return True if we are in JTS.
    */
   public static final boolean inJTS(){
     // Returns a constant false whatever the runtime.
     return false;
   }
     
   /**
    * Return whether JCo is running as part of DW.
    * @return True if JCo is running as part of DW.
    */
   public static final boolean inDW() {
      // Returns a constant false whatever the runtime.
      return false;
   }

   /**
    * Return whether JCo is running as part of DWJ.
    * @return True if JCo is running as part of DWJ.
    */
   public static final boolean inDWJ() {
      // Returns a constant false whatever the runtime.
      return false;
   }

   /**
    * Return whether JCo is running during system start of a sapJ2EE system.
    * @return True if JCo is running in jstartup mode.
    */
   public static final boolean inJStartup() {
      // The flags read by these accessors are written only in the static initializer, so every
      // call returns the same value for the life of the class.
      return jstartup;
   }

   /**
    * Return whether JCo is running in a sapJ2EE.
    * @return True if JCo is running in a sapJ2EE.
    */
   public static final boolean inSAPJ2EE() {
      return sapJ2EE;
   }

   /**
    * Return whether JCo is running stand-alone.
    *
    * @return True if JCo is running stand-alone.
    */
   public static final boolean inStandalone() {
      // Always the opposite of inSAPJ2EE.
      return standalone;
   }

   /**
    * Return whether JCo is running inside an eclipse plug-in.
    *
    * @return True if JCo is running inside an eclipse plug-in.
    */
   public static final boolean inEclipsePlugin() {
      // Can only be true when inStandalone is true, because the loader walk runs only in that
      // case.
      return eclipse;
   }

   /**
    * Return whether JCo is running inside a SAP NEO.
    *
    * @return True if JCo is running inside a SAP NEO.
    */
   public static final boolean inNeo() {
      // Can only be true when inStandalone is true.
      return neo;
   }

   /**
    * Return whether JCo is running inside a SAP NEO with CF extension on
    * the server side.
    *
    * @return True if JCo is running inside a SAP NEO with CF extension,
    * 			otherwise false.
    */
   public static final boolean inCF() {
      // A true result here implies inNeo also returns true.
      return cf;
   }

   /**
    * Entry point for registering a global {@link DestinationDataProvider}
    * implementation, effectively setting the source for all dynamic JCo
    * destination data.
    * This allows providing multiple destination definitions.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  provider the provider implementation which is to be registered.
    */
   public static void registerDestinationDataProvider(DestinationDataProvider provider) {
      // Delegates to the cached implementation; whether an earlier provider is replaced or
      // rejected is up to that implementation's setDestinationDataProvider.
      getInstance().setDestinationDataProvider(provider);
   }
   
   /**
    * Entry point for unregistering a global {@link DestinationDataProvider}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param provider the {@link DestinationDataProvider} that is to be unregistered
    */
   public static void unregisterDestinationDataProvider(DestinationDataProvider provider) {
      // Even an unregister call loads the implementation if this is the first call to reach
      // getInstance.
      getInstance().removeDestinationDataProvider(provider);
   }

   /**
    * Entry point for checking whether a global {@link DestinationDataProvider} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link DestinationDataProvider} has been registered.
    */
   public static boolean isDestinationDataProviderRegistered() {
      // Querying also forces the implementation to load, so checking registration before
      // registering is never a cheaper path.
      return getInstance().hasDestinationDataProviderBeenRegistered();
   }
   
   /**
    * Entry point for registering a global {@link ServerDataProvider}
    * implementation, effectively setting the source for all dynamic JCo
    * RFC Server connection data.
    * This allows providing multiple RFC Server definitions.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  provider the provider implementation which is to be registered.
    */
   public static void registerServerDataProvider(ServerDataProvider provider) {
      // Follows the same delegation pattern: load or reuse the implementation, then call its
      // setServerDataProvider.
      getInstance().setServerDataProvider(provider);
   }
 
   /**
    * Entry point for unregistering a global {@link ServerDataProvider}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param provider the {@link ServerDataProvider} that is to be unregistered
    */
   public static void unregisterServerDataProvider(ServerDataProvider provider) {
      getInstance().removeServerDataProvider(provider);
   }

   /**
    * Entry point for checking whether a global {@link ServerDataProvider} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link ServerDataProvider} has been registered.
    */
   public static boolean isServerDataProviderRegistered() {
      return getInstance().hasServerDataProviderBeenRegistered();
   }
   
   /**
    * Entry point for registering a global {@link MessageServerDataProvider}
    * implementation, effectively setting the source for all dynamic JCo
    * message server connection data (used for logon groups).
    * This allows providing multiple message server definitions.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  provider the provider implementation which is to be registered.
    */
   public static void registerMessageServerDataProvider(MessageServerDataProvider provider) {
      getInstance().setMessageServerDataProvider(provider);
   }
 
   /**
    * Entry point for unregistering a global {@link MessageServerDataProvider}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param provider the {@link MessageServerDataProvider} that is to be unregistered
    */
   public static void unregisterMessageServerDataProvider(MessageServerDataProvider provider) {
      getInstance().removeMessageServerDataProvider(provider);
   }

   /**
    * Entry point for checking whether a global {@link MessageServerDataProvider} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link MessageServerDataProvider} has been registered.
    */
   public static boolean isMessageServerDataProviderRegistered() {
      return getInstance().hasMessageServerDataProviderBeenRegistered();
   }

   /**
    * Entry point for registering a global {@link ServerPassportManager}
    * implementation.
    * This allows enhancing the certificates content of all passports.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  passportManager the ServerPassportManager implementation which is to be registered.
    */
   public static void registerServerPassportManager(ServerPassportManager passportManager) {
      getInstance().setServerPassportManager(passportManager);
   }
 
   /**
    * Entry point for unregistering a global {@link ServerPassportManager}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param  passportManager the ServerPassportManager that is to be unregistered.
    */
   public static void unregisterServePassportManager(ServerPassportManager passportManager) {
      // The public name differs from the protected method it calls, removeServerPassportManager;
      // callers must use the public name as it stands.
      getInstance().removeServerPassportManager(passportManager);
   }

   /**
    * Entry point for checking whether a global {@link ServerPassportManager} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link ServerPassportManager} has been registered.
    */
   public static boolean isServerPassportManagerRegistered() {
      return getInstance().hasServerPassportManagerBeenRegistered();
   }

   /**
    * Entry point for registering a global {@link SessionReferenceProvider}
    * implementation, effectively setting the plug-in implementation for getting
    * the actual session identification.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  provider the provider implementation which is to be registered.
    */
   public static void registerSessionReferenceProvider(SessionReferenceProvider provider) {
      // Delegates to setSessionReferenceProvider on the implementation; a failure while loading
      // the implementation surfaces here as a RuntimeException.
      getInstance().setSessionReferenceProvider(provider);
   }
   
   /**
    * Entry point for unregistering a global {@link SessionReferenceProvider}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param provider the {@link SessionReferenceProvider} that is to be unregistered
    */
   public static void unregisterSessionReferenceProvider(SessionReferenceProvider provider) {
      getInstance().removeSessionReferenceProvider(provider);
   }
   
   /**
    * Entry point for checking whether a global {@link SessionReferenceProvider}
    * implementation is currently registered.
    *
    * @return  <code>true</code> if a {@link SessionReferenceProvider} has been registered.
    */
   public static boolean isSessionReferenceProviderRegistered() {
      return getInstance().hasSessionReferenceProviderBeenRegistered();
   }

   /**
    * Entry point for registering a global {@link TenantProvider}
    * implementation, effectively setting the source for the current tenant.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  provider the provider implementation which is to be registered.
    */
   public static void registerTenantProvider(TenantProvider provider) {
      // Delegates to setTenantProvider on the implementation loaded or cached by getInstance.
      getInstance().setTenantProvider(provider);
   }

   /**
    * Entry point for unregistering a global {@link TenantProvider}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param provider the {@link TenantProvider} that is to be unregistered
    */
   public static void unregisterTenantProvider(TenantProvider provider) {
      getInstance().removeTenantProvider(provider);
   }

   /**
    * Entry point for checking whether a global {@link TenantProvider} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link TenantProvider} has been registered.
    */
   public static boolean isTenantProviderRegistered() {
      return getInstance().hasTenantProviderBeenRegistered();
   }

   /**
    * Entry point for registering a global {@link ClientPassportManager}
    * implementation.
    * This allows manipulating passports, before they are injected into the JCo objects.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  passportManager the passportManager implementation which is to be registered.
    */
   public static void registerClientPassportManager(ClientPassportManager passportManager) {
      // Delegates to setClientPassportManager on the implementation.
      getInstance().setClientPassportManager(passportManager);
   }
   
   /**
    * Entry point for unregistering a global {@link ClientPassportManager}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param  passportManager The ClientPassportManager that is to be unregistered.
    */
   public static void unregisterClientPassportManager(ClientPassportManager passportManager) {
      getInstance().removeClientPassportManager(passportManager);
   }
   
   /**
    * Entry point for checking whether a global {@link ClientPassportManager} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link ClientPassportManager} has been registered.
    */
   public static boolean isClientPassportManagerRegistered() {
      return getInstance().hasClientPassportManagerBeenRegistered();
   }

   /**
    * Entry point for registering a global {@link PasswordChangeHandler}
    * implementation.
    * Please note that only one such implementation can be registered
    * at any given time.
    *
    * @param  passwordChangeHandler the PasswordChangeHandler implementation which is to be registered.
    */
   public static void registerPasswordChangeHandler(PasswordChangeHandler passwordChangeHandler) {
      // Delegates to setPasswordChangeHandler on the implementation.
      getInstance().setPasswordChangeHandler(passwordChangeHandler);
   }

   /**
    * Entry point for unregistering a global {@link PasswordChangeHandler}
    * implementation. Will do nothing if the provided implementation was not
    * previously registered.
    *
    * @param  passwordChangeHandler the PasswordChangeHandler that is to be unregistered.
    */
   public static void unregisterPasswordChangeHandler(PasswordChangeHandler passwordChangeHandler) {
      getInstance().removePasswordChangeHandler(passwordChangeHandler);
   }

   /**
    * Entry point for checking whether a global {@link PasswordChangeHandler} implementation
    * is currently registered.
    *
    * @return  <code>true</code> if a {@link PasswordChangeHandler} has been registered.
    */
   public static boolean isPasswordChangeHandlerRegistered(){
      // The answer comes entirely from the implementation's
      // hasPasswordChangeHandlerBeenRegistered.
      return getInstance().hasPasswordChangeHandlerBeenRegistered();
   }
}
