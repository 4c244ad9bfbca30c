/*
 * Reads the name of an incoming function call. If that name is one of a small set of built-in
 * system functions, the function runs at once; otherwise the name goes back to the caller. There
 * are two registries: one for connections whose own_type is 'W' and one for all others, both
 * filled once in the static initializer. The 'W' registry gets five functions, and the other gets
 * the same five plus RfcSetRegServerProperty. The registry map turns the usual public mutators
 * into operations that change nothing, so entries can only be added through putFunction and
 * putAllFunctions, and both check the call stack first.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.conn.rfc.sysfunc.RfcCreateTID;
import com.sap.conn.rfc.sysfunc.RfcDocu;
import com.sap.conn.rfc.sysfunc.RfcJPing;
import com.sap.conn.rfc.sysfunc.RfcPing;
import com.sap.conn.rfc.sysfunc.RfcSetRegServerProperty;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;
import com.sap.i18n.cp.ConvertXToC;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RfcGetName {
   /**
    * A HashMap whose inherited mutators (put, putIfAbsent, putAll, remove, replace, replaceAll,
    * clear, compute, computeIfAbsent, computeIfPresent, merge) read but never write. Writes go
    * only through putFunction and putAllFunctions, which do nothing when accessDenied reports a
    * caller outside RfcGetName.
    */
   private static final class SystemFunctions extends HashMap<String, IRfcFunction> {
      private static final long serialVersionUID = 310920240304L;

      /**
       * Construction is refused with a SecurityException unless RfcGetName is on the stack at one
       * of the frames accessDenied checks.
       */
      private SystemFunctions(final int initialCapacity) {
         super(initialCapacity);
         if(accessDenied()) {
            throw new SecurityException();
         }
      }

      private final boolean accessDenied() {
         // Frame 0 is this method and frame 1 its caller in this class, so RfcGetName is looked
         // for at frames 2, 3 and 4. When the static initializer calls the constructor or
         // putFunction, RfcGetName's initializer sits at frame 2. A stack shorter than two frames
         // is not treated as denied.
         StackTraceElement[] stack = (new Throwable()).getStackTrace();
         if(stack != null && stack.length >= 2) {
            String friend = RfcGetName.class.getName();
            if(stack.length > 3 && stack[3].getClassName().equals(friend)) {
               return false;
            }

            if(stack.length > 2 && stack[2].getClassName().equals(friend)) {
               return false;
            }

            if(stack.length > 4 && stack[4].getClassName().equals(friend)) {
               return false;
            }

            return true;
         }
         return false;
      }

      final IRfcFunction getFunction(final String functionName) {
         return super.get(functionName);
      }

      /**
       * When denied, the map is left unchanged and the current entry for that name is returned as
       * if it were the previous value.
       */
      final IRfcFunction putFunction(final IRfcFunction function) {
         if(accessDenied()) {
            return super.get(function.getName());
         }

         return super.put(function.getName(), function);
      }

      final void putAllFunctions(final Map<? extends String, ? extends IRfcFunction> map) {
         if(accessDenied()) {
            return;
         }

         super.putAll(map);
      }

      /**
       * Does nothing, so the registry cannot be emptied through the Map interface.
       */
      public final void clear() {
      }

      /**
       * The remapping result is returned but never stored; computeIfAbsent, computeIfPresent and
       * merge below behave the same way.
       */
      public final IRfcFunction compute(final String key, final BiFunction<? super String, ? super IRfcFunction, ? extends IRfcFunction> remappingFunction) {
         return remappingFunction.apply(key, super.get(key));
      }

      public final IRfcFunction computeIfAbsent(final String key, final Function<? super String, ? extends IRfcFunction> mappingFunction) {
         IRfcFunction value = super.get(key);
         if(value == null) {
            return mappingFunction.apply(key);
         }
         else {
            return value;
         }
      }

      public final IRfcFunction computeIfPresent(final String key, final BiFunction<? super String, ? super IRfcFunction, ? extends IRfcFunction> remappingFunction) {
         IRfcFunction oldValue = super.get(key);
         if(oldValue == null) {
            return null;
         }
         else {
            return remappingFunction.apply(key, oldValue);
         }
      }

      public final IRfcFunction merge(final String key, final IRfcFunction value, final BiFunction<? super IRfcFunction, ? super IRfcFunction, ? extends IRfcFunction> remappingFunction) {
         IRfcFunction oldValue = super.get(key);
         if(oldValue == null) {
            return value;
         }
         else {
            return remappingFunction.apply(oldValue, value);
         }
      }

      /**
       * Returns the current mapping and ignores value. Single-argument remove and two-argument
       * replace behave the same, while the two-argument remove and three-argument replace only
       * report whether the current value equals the one given.
       */
      public final IRfcFunction put(String key, IRfcFunction value) {
         return super.get(key);
      }

      public final IRfcFunction putIfAbsent(String key, IRfcFunction value) {
         return super.get(key);
      }

      public final void putAll(Map<? extends String, ? extends IRfcFunction> map) {
      }

      public final IRfcFunction remove(Object key) {
         return super.get(key);
      }

      public final boolean remove(Object key, Object value) {
         Object oldValue = super.get(key);
         return oldValue == null ? false : oldValue.equals(value);
      }

      public final IRfcFunction replace(String key, IRfcFunction value) {
         return super.get(key);
      }

      public final boolean replace(String key, IRfcFunction oldValue, IRfcFunction newValue) {
         IRfcFunction value = super.get(key);
         return value == null ? false : value.equals(oldValue);
      }

      public final void replaceAll(BiFunction<? super String, ? super IRfcFunction, ? extends IRfcFunction> function) {
      }
   }

   /**
    * Registry for connections whose own_type is not 'W'; both registries are filled in the static
    * block at the end of the class.
    */
   private static final SystemFunctions cpicSystemFunctions = new SystemFunctions(32);
   private static final SystemFunctions webSocketSystemFunctions = new SystemFunctions(32);

   private RfcGetName() {
   }

   public static IRfcFunction[] getSystemFunctions(final RfcIoOpenCntl act_cntl) {
      // Returns a fresh array of the registered functions; a null act_cntl selects the non-'W'
      // registry.
      return act_cntl != null && act_cntl.own_type == 'W' 
            ? webSocketSystemFunctions.values().toArray(new IRfcFunction[webSocketSystemFunctions.size()]) 
            : cpicSystemFunctions.values().toArray(new IRfcFunction[cpicSystemFunctions.size()]);
   }

   /**
    * Returns the function name when the caller must handle the call, or null when a built-in
    * system function has already been executed on this connection.
    */
   public static String ab_RfcDispatchLoc(final RfcIoOpenCntl act_cntl) throws RfcException {
      // The time is taken before the name is read, so time_for_request, which is set only for
      // built-in functions, also covers reading the name.
      long startRequestTime = System.currentTimeMillis();
      String functionName = ab_RfcGetName(act_cntl);
      act_cntl.functionName = functionName;
      SystemFunctions systemFunctions;
      if(act_cntl.own_type == 'W') {
         systemFunctions = webSocketSystemFunctions;
      } else {
         // On non-'W' connections, a partner_type other than '3' or '2' is rejected unless
         // JCoRuntime.isNonAbapPartnerAllowed() is true. The check runs before the lookup, so
         // built-in functions are refused too.
         if(act_cntl.partner_type != '3' && !JCoRuntime.isNonAbapPartnerAllowed() && act_cntl.partner_type != '2') {
            throw new RfcException(RfcRc.RFC_FAILURE, "Communication with non-ABAP RFC clients is not allowed. See SAP note 1877907 for details.", RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE, act_cntl.hrfc, true);
         }

         systemFunctions = cpicSystemFunctions;
      }

      IRfcFunction function = systemFunctions.getFunction(functionName);
      if(function == null) {
         return functionName;
      }
      else {
         if(act_cntl.trace) {
            Trc.ab_rfctrc(">>>> [" + act_cntl.hrfc + "] Dispatching call to built-in system function: " + functionName + JCoRuntime.CRLF);
         }

         act_cntl.time_for_request = startRequestTime;
         function.execute(act_cntl);
         return null;
      }
   }

   /**
    * Receives the function name into a fixed 64-byte buffer through RfcGet in FUNCTIONNAME state.
    * It then decodes only the imp_leng bytes accepted, using the connection's charset, and any
    * decoding failure becomes RFCGET_ERROR_CONVERSION.
    */
   private static char[] ab_rfcxfname(final RfcIoOpenCntl act_cntl) throws RfcGetException {
      RfcGetInfo rfcget_info = new RfcGetInfo();
      RfcValInfo val_info = new RfcValInfo();
      byte[] fname = new byte[64];
      rfcget_info.fbInfo = val_info;
      val_info.RfcSetValInfoScalar(fname, fname.length);
      RfcGet.ab_rfcget(act_cntl, RfcGet.RfcGetState.FUNCTIONNAME, rfcget_info);

      try {
         ConvertXToC conv = I18NConverters.getConvertXToC(act_cntl.charset);
         return conv.ConvertArr(fname, 0, val_info.imp_leng);
      } catch (Exception ex) {
         throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, "  Error> ab_rfcxfname[" + act_cntl.hrfc + "]: " + ex.getMessage(), ex);
      }
   }

   static String ab_RfcGetName(final RfcIoOpenCntl act_cntl) throws RfcException {
      if(act_cntl.trace) {
         Trc.TRfcApiStart(act_cntl, "RfcGetName");
      }

      char[] functionName;
      try {
         functionName = ab_rfcxfname(act_cntl);
      } catch (RfcGetException getEx) {
         String msg = "ab_RfcGetName failed: " + getEx.getMessage();
         // Each receive error code maps to the matching RfcRc (closed, invalid protocol,
         // conversion), and anything else maps to RFC_FAILURE. The new exception keeps the
         // original as its cause, along with its error group.
         switch(getEx.getRc()) {
            case RFCGET_CLOSED:
               if(act_cntl.trace) {
                  Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: connection closed" + JCoRuntime.CRLF);
               }

               throw new RfcException(RfcRc.RFC_CLOSED, msg, getEx.getErrorGroup(), 0L, false, getEx);
            case RFCGET_INVALID_PROTOCOL:
               if(act_cntl.trace) {
                  Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: invalid protocol version detected" + JCoRuntime.CRLF);
               }

               throw new RfcException(RfcRc.RFC_INVALID_PROTOCOL, msg, getEx.getErrorGroup(), 0L, false, getEx);
            case RFCGET_ERROR_CONVERSION:
               if(act_cntl.trace) {
                  Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: conversion error occurred" + JCoRuntime.CRLF);
               }

               throw new RfcException(RfcRc.RFC_CONVERSION, msg, getEx.getErrorGroup(), 0L, false, getEx);
            default:
               if(act_cntl.trace) {
                  Trc.ab_rfctrc("ERROR: ab_rfcGetName [" + act_cntl.hrfc + "]: an error occurred. (rc: " + getEx.getRc() + ')' + JCoRuntime.CRLF);
               }

               throw new RfcException(RfcRc.RFC_FAILURE, msg, getEx.getErrorGroup(), 0L, false, getEx);
         }
      }

      int len;
      // Trailing blanks are trimmed: for ABC followed by two blanks, len stops at 2 and ++len
      // gives 3. An all-blank name yields an empty string.
      for(len = functionName.length - 1; len >= 0 && functionName[len] == ' '; --len) {
         ;
      }

      String funcName = new String(functionName, 0, ++len);
      if(act_cntl.trace) {
         Trc.ab_rfctrc("\tGot function name: " + funcName + JCoRuntime.CRLF);
         Trc.TRfcApiEnd("RfcGetName", true);
      }

      return funcName;
   }

   static {
      // Both registries are filled here because putFunction accepts writes only with RfcGetName on
      // the stack. The 'W' functions are copied first, and then RfcSetRegServerProperty is added
      // to the other registry only. Any failure, Errors included, is only traced, leaving the
      // registries with whatever was added before it.
      try {
         webSocketSystemFunctions.putFunction(new RfcPing());
         webSocketSystemFunctions.putFunction(new RfcSystemInfo());
         webSocketSystemFunctions.putFunction(new RfcCreateTID());
         webSocketSystemFunctions.putFunction(new RfcJPing());
         webSocketSystemFunctions.putFunction(new RfcDocu());
         cpicSystemFunctions.putAllFunctions(webSocketSystemFunctions);
         cpicSystemFunctions.putFunction(new RfcSetRegServerProperty());
      } catch (Exception ex) {
         Trc.criticalTrace("Installation of system functions failed", ex);
      } catch (Error e) {
         Trc.criticalTrace("Installation of system functions failed", e);
      }

   }
}
