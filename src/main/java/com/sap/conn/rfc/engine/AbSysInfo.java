/*
 * Computes host and platform identity once, when the class loads, and exposes it as static fields.
 * The static initializers run in source order. The first resolves the local address from
 * configuration or from the local host, then derives the IPv4, IPv6 and short host-name strings.
 * The second takes a kernel release from the RFC library version, and the third shortens the OS
 * name. Format codes and their lookup tables are constants; only the program name and
 * kernelRelease can change afterwards.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.driver.security.verify.InetAddressUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * RFC Client Plugin System Info
 */
public final class AbSysInfo {

    public static final byte SYSINT_LITTLE_ENDIAN = 0x1;
    public static final byte SYSINT_BIG_ENDIAN    = 0x2;
    
    public static final byte SYSFLOAT_IEEE        = 0x1;
    public static final byte intFormat            = SYSINT_BIG_ENDIAN;
    public static final byte floatFormat          = SYSFLOAT_IEEE;
    
    private static String programName = "SAPJCo";

    static {
      String ip_address = null, ipv6_address = null, host_name = null;
        
      try {
        InetAddress ia = null;
        try {
          // find ip address
          String local_addr = null;
          // Standalone uses the JCo property. Otherwise the profile parameters are tried in turn,
          // the jstartup one only inside those containers, and the first non-empty value wins.
          if (Environment.inStandalone()) {
            local_addr = JCo.getProperty("jco.ni.local_address");
          }
          else {
            if (Environment.inSAPJ2EE() || Environment.inJStartup()) {
              local_addr = JCoRuntime.getProfileParameter("jstartup/local_addr");
            }
            if (local_addr == null || local_addr.length() == 0) {
              local_addr = JCoRuntime.getProfileParameter("is/local_addr");
              if (local_addr == null || local_addr.length() == 0) {
                local_addr = JCoRuntime.getProfileParameter("SAPLOCALHOST"); //$JL-CONTEXT_SENSITIVE$
              }
            }
          }
          if (local_addr != null && local_addr.length() > 0) {
            ia = InetAddress.getByName(local_addr);
          }
        }
        catch (Exception e) { }
        // Reached when nothing is configured or when resolving it threw, since that exception is
        // swallowed; if getLocalHost also fails, the outer catch applies loopback defaults.
        if (ia == null) ia = InetAddress.getLocalHost();
        if (ia instanceof Inet6Address) {
          Inet6Address iav6 = (Inet6Address) ia;
          // An IPv6 address that is not IPv4-compatible leaves ip_address null, so ipAddress can
          // be null while ipv6Address is set.
          if (iav6.isIPv4CompatibleAddress()) {
              ip_address = InetAddressUtils.getIPv4Address(iav6);
          }
          ipv6_address = iav6.getHostAddress();
        }
        else {
          ip_address = ia.getHostAddress();
          ipv6_address = null;
        }
        
        host_name = ia.getHostName();
        if (host_name != null && host_name.length() > 0) {
          // Keeps only the first label: "app01.corp.example" becomes "app01", while ".local" stays
          // whole because the search starts at index 1 and finds no dot.
          int n = host_name.indexOf('.', 1);    // accept name beginning with .
          if (n > 0) host_name = host_name.substring(0, n);
        }
        else {
          host_name = "localhost";
        }
      }
      catch (Exception exc) {
        ip_address = "127.0.0.1";
        ipv6_address = null;
          host_name = "localhost";
      }

      // The final fields are declared further down; Java allows this assignment, and it fixes them
      // for the life of the class.
      ipAddress     = ip_address;
      ipv6Address   = ipv6_address;
      host  = host_name;
      callerID = host_name;
    }

    public static String getProgramName() {
      return programName;
    }

    /**
     * Changes the name that every later getProgramName call returns; no other code in this class
     * reads it.
     */
    public static void setProgramName(String programName) {
      AbSysInfo.programName = programName;
    }

    // set some SAP specific info
  public static final String[] intFormats = {
                                              "???",             // 0
                                              "LIT",             // 1
                                              "BIG"              // 2
                                            };

  /**
   * Indexed by the format codes above: intFormats[intFormat] is "BIG" and
   * floatFormats[floatFormat] is "IEEE".
   */
  public static final String[] floatFormats = {
                                              "????",            // 0
                                              "IEEE",            // 1
                                              "\\370"            // 2
                                            };

  public static final String[] compressionFormats = {
                                              "",                // 0
                                              "SPACE",           // 1
                                              "LZ",              // 2
                                              "(SPACE)",         // 3
                                              "(LZ)",            // 4
                                              "SPACE-U2",        // 5
                                              "SPACE-U4"         // 6
                                            };

  public static final String[] conversionErrorBehavior = {
                                              "REJECT",          // 0
                                              "IGNORE"           // 1
                                            };
  
    public static final String sapRelease = "753";

    /**
     * Public and not final, but set only by the static block below.
     */
    public static String kernelRelease;

    static {
        String releaseNumber = RfcApi.RfcGetVersion();

        if (null != releaseNumber) {
            // The prefix before the first dot is used only when that dot sits at index 1 to 4:
            // "7.53" gives "7" and "7530.1" gives "7530", while "12345.1", a leading dot or no dot
            // at all fall back to "753".
            int firstDotIndex = releaseNumber.indexOf('.');

            //take the digits before the first dot as release, otherwise take 753 as release
            if (0 < firstDotIndex && firstDotIndex < 5) {
                kernelRelease = releaseNumber.substring(0, firstDotIndex);
            } else {
                kernelRelease = "753";
            }

        } else {
            kernelRelease = "753";
        }
    }

    static public final String charset = "4102";              // Unicode

    static public final String ipAddress;
    static public final String ipv6Address;
    static public final String host;
    static public final String callerID;

    // determine OS info
    public  static final String osName;
    static {
        String name;
        try {
            // Read inside doPrivileged so the lookup runs with this class's own permissions; a
            // missing property leaves osName null, and any exception makes it empty.
            name = AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    String ref = System.getProperty("os.name");
                    // Only Windows names longer than 10 characters change, so "Windows 10" stays
                    // as is. "Windows 8.1" is cut before the dot to "Windows 8". "Windows Server
                    // 2008 R2" loses "Windows " and "Server " to become "Win 2008 R2", then "Win
                    // 2008R2" once the space before the R is deleted.
                    if (ref != null && ref.length() > 10 && ref.startsWith("Windows ")) {
                        if (ref.charAt(9) == '.') {
                            ref = ref.substring(0, 9);
                        }
                        else if (ref.charAt(10) == '.') {
                            ref = ref.substring(0, 10);
                        }
                        else {
                            ref = ref.substring(8);
                            if (ref.startsWith("Server ")) {
                                ref = ref.substring(7);
                            }
                            final StringBuilder ret = new StringBuilder(ref.length() + 4);
                            ret.append("Win ").append(ref);
                            if (ret.length() > 10 && ret.charAt(8) == ' ' && ret.charAt(9) == 'R' && ret.charAt(10) <= '9') {
                              ret.deleteCharAt(8);
                            }
                            ref = ret.toString();
                        }
                    }
                    return ref;
                }
            });
        }
        catch (Exception e) {
            name = "";
        }
        osName = name;
    }

  /**
   * Holds only static members, so no instances are made.
   */
  private AbSysInfo() {
  }

}
