package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.server.JCoServerAuthenticationData;
import com.sap.conn.jco.server.JCoServerCallType;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Codepage;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.Language;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.BgRfcRecorderInfo;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcGetName;
import com.sap.conn.rfc.engine.RfcIoControl;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.sysfunc.RfcSystemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class MiddlewareJavaRfc extends JCoMiddleware {
  private static final String VERSION = "2.10.0"; //$JL-AOS$
  private static final String REQUIRED_NATIVE_VERSION = "753.511"; //$JL-AOS$
  private static final String NAME = "JavaRfc"; //$JL-AOS$
  private static String nativeLayer_version = "not available"; //$JL-AOS$
  static int wait_for_request_time = 2; //$JL-AOS$
  static boolean monitorOn = false; //$JL-AOS$
  private static final int IGNORE_PARAMETER = 14; //$JL-AOS$
  private static int mw_max_startup_delay = 3600; //$JL-AOS$

  private static class DispatchException extends Exception {
    static final long serialVersionUID = 3000120080918L;

    DispatchException() {
      super("foo");
    }
  }
  
  class JavaRfcConnection implements com.sap.conn.jco.rt.JCoMiddleware.Connection, Cloneable { //$JL-UP_CAST$ //$JL-FOR_STAT$
    Converter converter;
    boolean changeAttributes = false; //$JL-AOS$
    
    public boolean isAlive(AbstractConnection conn) {
      if (conn.rfcHandle != null) {
        try {
          conn.rfcHandle.RfcIsValidHandle();
          return true;
        }
        catch (RfcException re) {
          int exrc = re.getRc();
          if (exrc == 6)
          {
            conn.rfcHandle.RfcClose();
            releaseHandle(conn);
          }
        }
      }
      return false;
    }

    public void cancel(AbstractConnection conn) throws JCoException {
      if (conn.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$
      conn.rfcHandle.RfcCancel();
    }
    
    public void abort(AbstractConnection conn, String message) throws JCoException {
      if (conn.rfcHandle != null) {
        try {
          if (Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Abort before RfcAbort(" + conn.getConnectionHandle() + ", " + message + ')'); //$JL-TRC$
          conn.rfcHandle.RfcAbort(message);
          if (Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Abort after RfcAbort(" + conn.getConnectionHandle() + ", " + message + ')'); //$JL-TRC$
        }
        catch (RfcException e) {
          throw generateJCoException(e);
        }
        finally {
          releaseHandle(conn);
        }
      }  
    }
    
    public void disconnect(AbstractConnection conn) {
      long tstart = 0, ttotal = 0, tmiddleware = 0;
      
      ttotal = System.currentTimeMillis();
      
      if (conn.rfcHandle != null) {
        try {
          if (Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Disconnect before RfcClose(" + conn.getConnectionHandle() + ')'); //$JL-TRC$
          tstart = System.currentTimeMillis();
          conn.rfcHandle.RfcClose();
          tmiddleware = System.currentTimeMillis() - tstart;
          if (Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Disconnect after RfcClose(" + conn.getConnectionHandle() + ')'); //$JL-TRC$
        }
        finally {
          releaseHandle(conn);
        }
      }
      
      ttotal = System.currentTimeMillis() - ttotal;
      if (conn.throughput != null) {
        synchronized (conn.throughput) {
          conn.throughput.time_middleware += tmiddleware;
          conn.throughput.time_total      += ttotal;
        }
      }
    }
    
    protected IRfcParameter getParameter(DefaultParameterList parameterList, int index) {
      if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
        return null;
      }
      switch(parameterList.metaData.type[index]) {
      case 5:
      case 42:
      case 99:
        return new ComplexTableParameter(
                (AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]],
                parameterList.metaData.name[index], index, parameterList.flags);
      case 17: {
        DefaultStructure struct =
                (DefaultStructure)parameterList.odata[parameterList.metaData.oindex[index]];
        if(struct.getRecordMetaData().isNestedType1Structure()) { //$JL-FOR_STAT$
          return new NestedStructure(struct, parameterList.metaData.name[index], converter, index, parameterList.flags); //$JL-FOR_STAT$
        }
        if(struct.odata.length == 0) { //$JL-FOR_STAT$
          return new FlatStructure(struct, parameterList.metaData.name[index], converter, index, parameterList.flags); //$JL-FOR_STAT$
        }
        return new ComplexStructureParameter(
                (AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]],
                parameterList.metaData.name[index], index, parameterList.flags);
      }
      default:
        return new Parameter(parameterList, index, converter);
      }
    }

    protected IRfcParameter refetchParameter(DefaultParameterList parameterList, IRfcParameter parameter)  { //$JL-FOR_STAT$
      int index = parameter.getIndex();
      if ((parameterList.flags[index] & IGNORE_PARAMETER) != 0) {
        return null;
      }
      switch(parameterList.metaData.type[index]) {
      case 5:
      case 42:
      case 99:
        break;
      case 17:
        if (parameter instanceof FlatStructure) {
          ((FlatStructure)parameter).setStructure((DefaultStructure)parameterList.odata[parameterList.metaData.oindex[index]]);
          return parameter;
        }
        break;
      default:
        return parameter;
      }
      ((ComplexParameter)parameter).setRecord((AbstractRecord)parameterList.odata[parameterList.metaData.oindex[index]]);
      return parameter;
    }
    
    protected void getAttributes(AbstractConnection conn) throws JCoException  { //$JL-FOR_STAT$ //$JL-COMP$
      if (conn.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$
      changeAttributes = false;
      
      RfcIoOpenCntl handleAttributes = conn.rfcHandle;
      
      conn.attributes.sso_ticket = handleAttributes.mysapsso2;
      conn.attributes.dest   = handleAttributes.htRFC != null ? handleAttributes.htRFC.destination : handleAttributes.destination;
      
      conn.attributes.own_host     = AbSysInfo.host;
      conn.attributes.partner_host = handleAttributes.target == null ? "UNKNOWN" : handleAttributes.target; //$JL-NLS$
      conn.attributes.partner_inetAddress = handleAttributes.inetAddress;
      conn.attributes.systnr       = handleAttributes.systnr;
      if ((handleAttributes.sysid != null) || (handleAttributes.rfc_role == 'S') ) {
        conn.attributes.sysid        = handleAttributes.sysid;
      }
      conn.attributes.client       = handleAttributes.mandt;
      conn.attributes.user         = handleAttributes.userid != null ? handleAttributes.userid : ""; //$JL-NLS$
      conn.attributes.language     = (handleAttributes.lang != null && handleAttributes.lang.length() > 0) ? handleAttributes.lang : " ";
      conn.attributes.iso_language = Language.getISOLanguage(conn.attributes.language);
      if (conn.attributes.iso_language == null) {
        conn.attributes.iso_language = conn.attributes.language.length() == 1
                                       ? new StringBuilder(2).append(conn.attributes.language.charAt(0)).append(' ').toString() //$JL-NLS$
                                       : conn.attributes.language;
      }
      conn.attributes.own_rel = handleAttributes.own_rel;
      
      if (handleAttributes.partner_rel == null) {
        if (handleAttributes.partner_type == '3' && handleAttributes.m_bytes_in_buffer == 0) {
          RfcIoOpenCntl communicationHandle = (handleAttributes.htRFC != null) ? handleAttributes.htRFC : handleAttributes;
          try {
            DefaultStructure rfcsi = new RfcSystemInfo().clientExecute(communicationHandle);
            communicationHandle.kernel_rel  = rfcsi.getString("RFCKERNRL"); //$NON-NLS-1$
            communicationHandle.partner_rel = rfcsi.getString("RFCSAPRL"); //$NON-NLS-1$
            communicationHandle.partner_type = (rfcsi.getString("RFCDATABS").length() == 0) ? 'E' : '3';
            // also set the new attributes on the calling connection
            handleAttributes.kernel_rel  = communicationHandle.kernel_rel;
            handleAttributes.partner_rel = communicationHandle.partner_rel;
            handleAttributes.partner_type = communicationHandle.partner_type;
          }
          catch(Exception ex) {
            Trc.criticalTrace( "Exception occurred while querying missing attributes " //$JL-TRC$
            + "on handle [" + communicationHandle.hrfc + '/' + communicationHandle.getCPICConversationID() + ']', ex);  //$JL-EXC$
          }
        }
        else {
          changeAttributes = true;
        }
      }
      conn.attributes.partner_rel  = handleAttributes.partner_rel; 
      conn.attributes.kernel_rel   = handleAttributes.kernel_rel;
      
      if (handleAttributes.partner_type == 0) {
        conn.attributes.partner_type = 'E';
        if (handleAttributes.charset == null && handleAttributes.rfc_role == 'C') {
          try {
            ClientConnection client = (ClientConnection)conn;
            if (client.pool.getAttributes() != null) { // not initial call of getAttributes()
              handleAttributes.charset = client.pool.attributes.partner_codepage;
              if (handleAttributes.getCommunicationCodepage() == null)
                handleAttributes.setCommunicationCodepage(client.pool.attributes.partner_codepage);
              conn.attributes.dest = client.pool.attributes.dest;
              conn.attributes.partner_host = client.pool.attributes.partner_host;
              conn.attributes.partner_inetAddress = client.pool.attributes.partner_inetAddress;
              conn.attributes.systnr       = client.pool.attributes.systnr;
              conn.attributes.sysid        = "EXTERN"; //$NON-NLS-1$
              conn.attributes.own_codepage = client.pool.attributes.own_codepage;
              conn.attributes.own_charset  = client.pool.attributes.own_charset;
              conn.attributes.own_encoding = client.pool.attributes.own_encoding;
              conn.attributes.own_bytes_per_char = client.pool.attributes.own_bytes_per_char;
              conn.attributes.partner_codepage = client.pool.attributes.partner_codepage;
              conn.attributes.partner_charset  = client.pool.attributes.partner_charset;
              conn.attributes.partner_encoding = client.pool.attributes.partner_encoding;
              conn.attributes.partner_bytes_per_char = client.pool.attributes.partner_bytes_per_char;
              conn.attributes.partner_rel      = client.pool.attributes.partner_rel; 
              conn.attributes.partner_rel_number = client.pool.attributes.partner_rel_number;
              conn.attributes.partner_type     = client.pool.attributes.partner_type;
              conn.attributes.trace            = client.pool.attributes.trace;
              conn.attributes.rfc_role         = client.pool.attributes.rfc_role;
              conn.attributes.own_type         = client.pool.attributes.own_type;
            }
            else
              conn.attributes.sysid        = "EXTERN"; //$NON-NLS-1$
          } catch (Exception e) { //$JL-EXC$
            // ignored, the attributes stay as they are
          }
        }
        changeAttributes = true;
      }
      else  {
        conn.attributes.partner_type = handleAttributes.partner_type;
      }
      conn.attributes.own_codepage = handleAttributes.pcs == 2 ? handleAttributes.getCodepage() : handleAttributes.getCommunicationCodepage();
      conn.attributes.partner_codepage = handleAttributes.getCommunicationCodepage();
      conn.attributes.trace        = handleAttributes.trace ? 'X' : ' ';
      conn.attributes.rfc_role     = handleAttributes.rfc_role;
      conn.attributes.own_type     = handleAttributes.own_type;
      if (handleAttributes.unicodeHeader != null)
        changeAttributes = true;
      
      Codepage.CPMap receiveCodepage = MiddlewareJavaRfc.this.getCodepage(conn.attributes.partner_codepage, handleAttributes.pcs, conn.attributes.iso_language);
      Codepage.CPMap sendCodepage = Codepage.getCPMap(conn.attributes.own_codepage);
      if (sendCodepage == null)
        sendCodepage = receiveCodepage;
      conn.attributes.own_charset = sendCodepage.encoding;
      conn.attributes.own_encoding = sendCodepage.mimeCharset;
      conn.attributes.own_bytes_per_char = (byte)(sendCodepage.is2byte ? 2 : 1);
      conn.attributes.partner_charset = receiveCodepage.encoding;
      conn.attributes.partner_encoding = receiveCodepage.mimeCharset;
      conn.attributes.partner_bytes_per_char = (byte)(receiveCodepage.is2byte ? 2 : 1);
      if (conn.attributes.partner_codepage == null)
        conn.attributes.partner_codepage = receiveCodepage.codepage;
      if (converter != null)
        converter.update(receiveCodepage.codepage,sendCodepage.codepage,1 == handleAttributes.intformat);
      else
        converter = new Converter(receiveCodepage.codepage,sendCodepage.codepage,1 == handleAttributes.intformat);
      
      if (Trace.isOn(128))
      {
        String strAttributes = conn.attributes.toString();
        Trace.fireTrace(128, new StringBuilder(strAttributes.length() + 33)
                .append("[JCoRFC] Connection attributes:").append(JCoRuntime.CRLF) //$JL-TRC$
                .append(strAttributes).toString()); //$JL-TRC$
      }
    }

    public Object getConnectionState(AbstractConnection conn) throws JCoException {
      if (conn.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "rfcHandle==null in getConnectionState"); //$JL-EXC$
      return conn.rfcHandle.getRfcConnectionState();
    }
    
    public void restoreConnection(AbstractConnection conn, Object connectionState) throws JCoException {
      try {
        conn.rfcHandle = RfcIoControl.restoreConnection((RfcConnectionState)connectionState, conn); 
      }
      catch (RfcException e) {
        throw new JCoException(e.getErrorGroup(), e.getKey(), e.getMessage(), e);
      }
      catch (ClassCastException e) {
        throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "stored state of the middleware connection is not instance of RfcConnectionState", e); //$JL-EXC$
      }
    }

    public void free(AbstractConnection conn) {
      try {
        conn.rfcHandle.clearRfcConnection();
      }
      finally {
        releaseHandle(conn);
      }
    }

    public final void releaseHandle(AbstractConnection conn) {
      if (conn.rfcHandle != null) {
        if (Trace.isOn(16)) {
          Thread currentThread = Thread.currentThread();
          Trace.fireTrace(16, new StringBuilder(120)
          .append("[JCoRFC] Release RFC handle [").append(conn.rfcHandle.hrfc).append('/') //$JL-TRC$
          .append(conn.rfcHandle.getCPICConversationID()).append("] in thread ") //$JL-TRC$
          .append(currentThread.getId()).append(": ").append(currentThread.getName()) //$JL-TRC$
          .append(" (").append(conn.threadId).append(": ").append(conn.threadName).append(')') //$JL-TRC$
          .toString()); //$JL-TRC$
        }
        try {
          RfcIoControl.release(conn.rfcHandle);
        }
        finally {
          conn.rfcHandle = null;
        }
      }
    }

    public JCoMiddleware.Connection createCopy() {
      try {
        JavaRfcConnection copy = (JavaRfcConnection)super.clone();
        copy.converter = null;
        copy.changeAttributes = false;
        return copy;
      }
      catch(CloneNotSupportedException e) {
        return null; // should never happen
      }
    }
  }
  
  class JavaRfcClient extends JavaRfcConnection implements com.sap.conn.jco.rt.JCoMiddleware.Client { //$JL-FOR_STAT$
    RfcOptions logonParams;
    private CallContext ctx = new CallContext();
    private boolean invokeInvisibleGui = false;
    
    public void initialize(Properties params, SSLContext sslContext) throws JCoException {
      if (params == null) {
        Trace.fireTraceCritical("[JCoRFC] Client.initialize() was invoked with params==null"); //$JL-TRC$
        return;
      }
      if (Trace.isOn(16)) {
        Trace.fireTrace(16, new StringBuilder(200).append("[JCoRFC] Initialize client with parameters: ") //$JL-TRC$
        .append(Trace.bufferForConnectionProperties(params)).toString()); //$JL-TRC$
      }
      
      char connType;
      String connTypeString = params.getProperty("jco.client.type");
      if (connTypeString == null || connTypeString.length() == 0) { // determine connection type
        if (params.containsKey("jco.client.mshost"))
          connType = 'B';
        else if (params.containsKey("jco.client.ashost"))
          connType = 'A';
        else if (params.containsKey("jco.client.tphost"))
          connType = 'E';
        else if (params.containsKey("jco.client.tpname"))
          connType = 'R';
        else if (params.containsKey("jco.client.wshost"))
          connType = 'W';
        else
          connType = 'A';
        params.put("jco.client.type", String.valueOf(connType));
      }
      else {
        connType = connTypeString.charAt(0);
        switch (connType) {
          case '3':
            if (params.containsKey("jco.client.mshost")) {
              connType = 'B';
              params.put("jco.client.type", "B"); //$JL-NLS$
            }
            else {
              connType = 'A';
              params.put("jco.client.type", "A"); //$JL-NLS$
            }
            break;
          case 'N':
            if (params.containsKey("jco.client.mshost")) {
              connType = 'b';
              params.put("jco.client.type", "b"); //$JL-NLS$
            }
            else {
              connType = 'a';
              params.put("jco.client.type", "a"); //$JL-NLS$
            }
            break;
          case 'E':
            if (!params.containsKey("jco.client.tphost") &&
                (params.containsKey("jco.client.gwhost") ||
                 params.containsKey("jco.client.gwserv")))
            {
              connType = 'R';
              params.put("jco.client.type", "R"); //$JL-NLS$
            }
            else if (connTypeString.length() > 1)
              params.put("jco.client.type", "E"); //$JL-NLS$
            break;
          default:
            if (connTypeString.length() > 1)
              params.put("jco.client.type", String.valueOf(connType));
            break;
        }
      }
      
      // set SAPRouter string
      String routerString = params.getProperty("jco.client.saprouter");
      if (routerString == null) {
        String hostType = null;
        String hostWithRouterString;
        switch(connType) {
        case 'A':
        case 'a':
          hostType = "jco.client.ashost";
          break;
        case 'B':
        case 'b':
          hostType = "jco.client.mshost";
          break;
        case 'E':
          hostType = "jco.client.tphost";
          break;
        default:
          hostType = "jco.client.gwhost";
        }
        hostWithRouterString = params.getProperty(hostType);
        if (hostWithRouterString != null
            && (routerString = extractRouterString(hostWithRouterString)) != null)
        {
          params.put(hostType, getPlainHost(hostWithRouterString, routerString.length() + 3));
          params.put("jco.client.saprouter", routerString);
        }
      }

      if(JCoRuntime.toBoolean(params.getProperty("jco.client.snc_mode"))) { //$JL-SNC$
        if(!params.containsKey("jco.client.snc_qop")) { //$JL-SNC$
          params.put("jco.client.snc_qop", "8"); //$JL-SNC$
        }
        if(!params.containsKey("jco.client.snc_lib")) { //$JL-SNC$
          String middlewareValue = properties.getProperty(JCO_SNC_LIB);
          if(middlewareValue != null) {
            params.put("jco.client.snc_lib", middlewareValue); //$JL-SNC$
          }
        }
      }
      
      boolean staysOpen = JCoRuntime.toBoolean(params.getProperty(JCO_JRA_CONN));
      
      try {
        logonParams = new RfcOptions(connType);
        logonParams.setProperties(params);
        logonParams.setAllocationType(staysOpen ? (byte)1 : (byte)3);
        logonParams.checkParameters();
        logonParams.setSSLContext(sslContext);
      }
      catch(RfcInvalidConfigurationException rice) {
        throw generateJCoException(rice);
      }
    }
    
    public void connect(ClientConnection client) throws JCoException {
      long tstart = 0, ttotal = 0, tmiddleware = 0;
      ttotal = System.currentTimeMillis();
      if (Trace.isOn(16))
        Trace.fireTrace(16,"[JCoRFC] Connect before RfcOpen(" + logonParams + ')'); //$JL-TRC$
      
      tstart = System.currentTimeMillis();
      try {
        if (logonParams == null) {
          initialize(client.properties, client.getSSLContext());
        }
        client.rfcHandle = RfcApi.RfcOpen(logonParams);
      }
      catch (RfcException re) {
        if (Trace.isOn(2, true) && re.getErrorGroup() == 103) {
          Trace.fireTrace(2,"[JCoRFC] Connect failed during logon in RfcOpen(" + logonParams + ")"); //$JL-TRC$
        }
        if (re.getRc() == 19) {
          String destinationName = client.getProperty("jco.client.destination");
          boolean isJRAConfiguration = false;
          if (destinationName.startsWith("JRA") //$JL-NLS$
              && destinationName.length() > 3) //$JL-NLS$
          {
            isJRAConfiguration = true;
            for (int i = 3; i < destinationName.length(); i++) {
              if (!Character.isDigit(destinationName.charAt(i))) {
                isJRAConfiguration = false;
                break;
              }
            }
          }
          String message;
          if (isJRAConfiguration) {
            message = "Configuration of JRA instance used is incomplete: "; //$JL-NLS$
          }
          else {
            message = "Configuration of destination " + destinationName + " is incomplete: "; //$JL-NLS$
          }
          message += re.getMessage();
          throw new JCoException(re.getErrorGroup(), re.getKey(), message, null, '\0', null, null, re, re.getSystemInfo()); //$JL-EXC$
        }
        throw generateJCoException(re);
      }
      catch (RfcInvalidConfigurationException rice) {
        throw generateJCoException(rice);
      }
      if (Trace.isOn(16))
        Trace.fireTrace(16,"[JCoRFC] Connect after RfcOpen(" + logonParams + ")=" + client.getConnectionHandle()); //$JL-TRC$
      tmiddleware = System.currentTimeMillis() - tstart;
      if (client.rfcHandle == null) {
        throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE", "Could not get a connection handle"); //$JL-EXC$
      }
      
      getAttributes(client);

      if (logonParams.isSticky() && Trace.isOn(4)) {
        Trace.fireTrace(4,"[JCoRFC] " + "Sticky destination " + logonParams.getDestination() //$JL-NLS$ //$JL-TRC$
                                       + " connected to application server " + client.getPartnerHost() //$JL-NLS$
                                       + " with system number =" + client.getAttributes().getSystemNumber()); //$JL-NLS$ //$JL-TRC$
      }

      if (logonParams.getUseSAPGui() > 0) {
        startSAPGui(client);
      }

      ttotal = System.currentTimeMillis() - ttotal;
      if (client.throughput != null) {
        synchronized (client.throughput) {
          client.throughput.time_middleware += tmiddleware;
          client.throughput.time_total      += ttotal;
        }
      }
    }
    
    public void reset(ClientConnection client) throws JCoException {
      if (client.rfcHandle == null)
        return;
      if (client.rfcHandle.close_pending)
        super.disconnect(client);
      else if (client.rfcHandle.needsReset())
      {
        char partnerType = client.rfcHandle.partner_type;
        int kernelRel = client.attributes.getKernelReleaseNumber(); 
        if ( partnerType == '3' && (client.rfcHandle.pcs == 2 || kernelRel >= 463) )  {
          client.rfcHandle.ab_rfcreset_send();
          boolean isStateful = client.rfcHandle.isStateful();
          try {
            client.rfcHandle.setStateful(true);
            if (Trace.isOn(16))
              Trace.fireTrace(16,"[JCoRFC] Reset before RfcCleanupContext(" + client.getConnectionHandle() + ')'); //$JL-TRC$
            client.rfcHandle.RfcCallReceive("SYSTEM_RESET_RFC_SERVER", null, null, null, null, null);
            if (Trace.isOn(16))
              Trace.fireTrace(16,"[JCoRFC] Reset after RfcCleanupContext(" + client.getConnectionHandle() + ')'); //$JL-TRC$
            client.rfcHandle.identified = false;
            client.rfcHandle.th_client_id = null;
          }
          catch (RfcException re) {
            if (re.getRc() == 6) {
              super.disconnect(client);
            }
            else {
              throw generateJCoException(re); //$JL-EXC$
            }
          }
          finally {
            if (client.rfcHandle != null)
              client.rfcHandle.setStateful(isStateful);
          }
        }
        else  {
          // just disconnect and connect again
          super.disconnect(client);
          connect(client);
        }
      }
      else if (Trace.isOn(16))
        Trace.fireTrace(16,"[JCoRFC] Reset implicitely done by kernel of partner [" + client.getConnectionHandle() + ']'); //$JL-TRC$
    }
    
    public void getAttributes(ClientConnection client) throws JCoException {
      super.getAttributes(client);
    }

    public void ping(ClientConnection client) throws JCoException {
      long tstart = 0, ttotal = 0, tmiddleware = 0;
      boolean isTraceOn = Trace.isOn(8);
      
      if (isTraceOn && Trace.isOn(8))  //$JL-LOG$
      {
        Trace.fireTrace(8, new StringBuilder(65) //$JL-LOG$
            .append("[JCoRFC] Executing function RFC_PING on handle [") //$JL-NLS$ //$JL-TRC$
            .append(client.getConnectionHandle()).append('/') //$JL-TRC$
            .append(client.getConversationID()).append(']') //$JL-TRC$
            .toString());  //$JL-LOG$
      }
      ttotal = System.currentTimeMillis();

      if (client.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$
      try {
        if (converter == null)
          getAttributes(client);
        tstart = System.currentTimeMillis();

        if (client.passport_bytes != null) {
          if (isTraceOn && Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Ping before RfcSetClientId(" + client.getConnectionHandle() + ", " + client.passport_bytes.length + ')');  //$JL-TRC$ //$JL-LOG$

          client.rfcHandle.RfcSetClientId(client.passport_bytes);

          if (isTraceOn && Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Ping after RfcSetClientId(" + client.getConnectionHandle() + ", " + client.passport_bytes.length + ')');  //$JL-TRC$ //$JL-LOG$
        }

        if (isTraceOn && Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Ping before RfcCall(").append(client.getConnectionHandle());           //$JL-TRC$
          buf.append(", RFC_PING, null, null, null)");  //$JL-TRC$
          Trace.fireTrace(16, buf.toString());   //$JL-LOG$
        }
        client.rfcHandle.RfcCall("RFC_PING", null, null, null, null, false, AbapClassException.Mode.OFF, null);
        int timeout = RfcIoOpenCntl.getClientConnectTimeout()*1000;
        if (isTraceOn && Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Ping after RfcCall(").append(client.getConnectionHandle());            //$JL-TRC$
          buf.append(", RFC_PING, null, null, null)");    //$JL-TRC$
          Trace.fireTrace(16, buf.toString());     //$JL-LOG$

          buf.reset();
          buf.append("[JCoRFC] Ping before RfcListen(").append(client.getConnectionHandle()).append(", ");   //$JL-TRC$
          buf.append(timeout).append(')');     //$JL-TRC$
          Trace.fireTrace(16, buf.toString());      //$JL-LOG$
        }

        try {
          int iorc = client.rfcHandle.ab_rfclisten(timeout);
          if (iorc == 17)
            throw new RfcException(23,
                new StringBuilder(230) //$JL-NLS$
                .append("Timeout occurred while pinging the destination ").append(client.rfcHandle.destination) //$JL-TRC$
                .append(". Remote system [").append(client.rfcHandle.sysid == null ? "<noSID>" : client.rfcHandle.sysid) //$JL-TRC$
                .append('|').append(client.rfcHandle.target).append('|'). append(client.rfcHandle.systnr).append("] did not reply within ")
                .append(timeout / 1000).append(" seconds on handle [").append(client.rfcHandle.hrfc) //$JL-TRC$
                .append('/').append(client.rfcHandle.getCPICConversationID()).append("].").toString(), //$JL-TRC$
                102,
                0L,
                false); //$JL-WARN$
        } catch (RfcIoException ioEx) {
          throw new RfcException(ioEx);
        }

        if (isTraceOn && Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Ping after RfcListen(").append(client.getConnectionHandle()).append(", ");   //$JL-TRC$
          buf.append(RfcIoOpenCntl.getClientConnectTimeout()*1000).append(')');     //$JL-TRC$
          Trace.fireTrace(16, buf.toString());     //$JL-LOG$

          buf.reset();
          buf.append("[JCoRFC] Ping before RfcReceive(").append(client.getConnectionHandle()); //$JL-TRC$
          buf.append(", RFC_PING, null, null, null)"); //$JL-TRC$
          Trace.fireTrace(16, buf.toString());   //$JL-LOG$
        }

        client.rfcHandle.RfcReceive(null, null, null, null);
        if (changeAttributes) {
          getAttributes(client);
        }

        if (Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Ping after RfcReceive(").append(client.getConnectionHandle());      //$JL-TRC$
          buf.append(", RFC_PING, null, null, null)");  //$JL-TRC$
          Trace.fireTrace(16,buf.toString());    //$JL-TRC$
        }

        if (invokeInvisibleGui) {
          if (Trace.isOn(16)) {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[JCoRFC] Ping before hiding SAPGui(").append(client.getConnectionHandle()).append(')');        //$JL-TRC$
            Trace.fireTrace(16,buf.toString());      //$JL-TRC$
          }
          client.rfcHandle.RfcCallReceive("SYSTEM_INVISIBLE_GUI", null, null, null, null, null); //$JL-FM$
          if (Trace.isOn(16)) {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[JCoRFC] Ping after hiding SAPGui(").append(client.getConnectionHandle()).append(')');        //$JL-TRC$
            Trace.fireTrace(16,buf.toString());      //$JL-TRC$
          }
        }

        tmiddleware = System.currentTimeMillis() - tstart;
      }
      catch (RfcException re) {
        switch (re.getRc()) {
        case 2:
          throw new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(),re.getMessageNumber(),re.getMessageParameters());
        default:
          throw generateJCoException(re);
        }
      }
      finally {
        ttotal = System.currentTimeMillis() - ttotal;
        if (client.throughput != null) {
          synchronized (client.throughput) {
            client.throughput.num_calls++;
            client.throughput.time_middleware += tmiddleware;
            client.throughput.time_total      += ttotal;
          }
        }
        if (monitorOn) {
          client.time_middleware = tmiddleware;
          client.time_total      = ttotal;
        }
      }
    }

    public void execute(ClientConnection client, String name, DefaultParameterList imp,
                        DefaultParameterList imptab, DefaultParameterList chn, DefaultParameterList exp,
                        boolean supportsASXML, AbapClassException.Mode classExceptionMode)
      throws JCoException //$JL-FOR_STAT$
    {
      long tstart = 0, ttotal = 0, tmiddleware = 0, tmarshall = 0, tunmarshall = 0, temp = 0;
      long receivedBytes = 0L;
      long sentBytes = 0L;
      
      boolean isTransactional = ctx != null && ctx.isTransactional();
      boolean isTraceOn = Trace.isOn(8);
      if (isTraceOn) {
        Trace.fireTrace(8, new StringBuilder(85)
          .append("[JCoRFC] Executing function ").append(name).append(" on handle [") //$JL-NLS$ //$JL-TRC$
          .append(client.getConnectionHandle()).append('/').append(client.getConversationID()).append(']') //$JL-TRC$
          .toString());
      }
      
      ttotal = System.currentTimeMillis();

      if (client.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$
      
      try {
        if (converter == null)
          getAttributes(client);
        tstart = System.currentTimeMillis();
        IRfcParameter[] imports_rfc    = null;
        IRfcParameter[] changings_rfc  = null;
        IRfcParameter[] exports_rfc    = null;
        TableParameter[] tables_rfc   = null;
        if (imp != null)  {
          ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
          for(int i = 0; i < imp.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(imp, i);
            if (param != null)
              imports.add(param);
          }
          if (imports.size() > 0) {
            imports_rfc = new IRfcParameter[imports.size()];
            imports_rfc = imports.toArray(imports_rfc);
          }
        }
        if (chn != null)  {
          ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
          for(int i = 0; i < chn.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(chn, i);
            if(param != null)
              changings.add(param);
          }
          if (changings.size() > 0) {
            changings_rfc = new IRfcParameter[changings.size()];
            changings_rfc = changings.toArray(changings_rfc);
          }
        }
        if (imptab != null)  {
          ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
          for(int i = 0; i < imptab.metaData.numFields; i++) { //$JL-FOR_STAT$
            if ((imptab.flags[i] & 8) == 0 && (imptab.flags[i] & 2) == 0)
              importTables.add( new TableParameter(
                          (DefaultTable)imptab.odata[imptab.metaData.oindex[i]],
                          imptab.metaData.name[i], converter)); //$JL-FOR_STAT$
          }
          if (importTables.size() > 0) {
            tables_rfc = new TableParameter[importTables.size()];
            tables_rfc = importTables.toArray(tables_rfc);
          }
        }
        if(!isTransactional && exp != null)  {
          ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
          for(int i = 0; i < exp.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(exp,  i);
            if(param != null)
              exports.add(param);
          }
          if (exports.size() > 0) {
            exports_rfc = new IRfcParameter[exports.size()];
            exports_rfc = exports.toArray(exports_rfc);
          }
        }
        temp = System.currentTimeMillis();
        tmarshall = temp - tstart;
        tstart = temp;
        
        if (client.passport_bytes != null) {

          if (isTraceOn && Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Execute before RfcSetClientId(" + client.getConnectionHandle() + ", " + client.passport_bytes.length + ')'); //$JL-TRC$
          
          client.rfcHandle.RfcSetClientId(client.passport_bytes);
          
          if (isTraceOn && Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Execute after RfcSetClientId(" + client.getConnectionHandle() + ", " + client.passport_bytes.length + ')'); //$JL-TRC$
        }

        if (isTransactional) {
          if (ctx.isQRfc()) {
            if (isTraceOn && Trace.isOn(16))
            {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] Execute before RfcQueueInsert(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
              buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
              buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)); //$JL-TRC$
              buf.append(", ").append(ctx.queueName).append(", ").append(ctx.tid24).append(')'); //$JL-TRC$
              Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
              if (imports_rfc != null) {
                if (Trace.isOn(32)) {
                  for(int i = 0; i < imports_rfc.length; i++) { //$JL-FOR_STAT$
                    Trace.fireTrace(32,"[JCoRFC] Sent Parameter " + imports_rfc[i].getName()); //$JL-TRC$
                  }
                }
              }
              if (tables_rfc != null) {
                if (Trace.isOn(32)) {
                  for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                    Trace.fireTrace(32,"[JCoRFC] Sent Table " + tables_rfc[i].getName()); //$JL-TRC$
                  }
                }
              }
            }
            
            client.rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, ctx.queueName, ctx.tid24, supportsASXML, classExceptionMode);
            
            if (monitorOn || client.throughput != null) {
              sentBytes = countBytes(imports_rfc, null, tables_rfc);
            }
            
            if (isTraceOn && Trace.isOn(16))
            {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] Execute after RfcQueueInsert(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
              buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
              buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)); //$JL-TRC$
              buf.append(", ").append(ctx.queueName).append(", ").append(ctx.tid24).append(')'); //$JL-TRC$
              Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
            }
          }
          else if (ctx.isTRfc()) {
            if (isTraceOn && Trace.isOn(16))
            {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] Execute before RfcIndirectCall(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
              buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
              buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)); //$JL-TRC$
              buf.append(", ").append(ctx.tid24).append(')'); //$JL-TRC$
              Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
              if (imports_rfc != null) {
                if (Trace.isOn(32)) {
                  for(int i = 0; i < imports_rfc.length; i++) { //$JL-FOR_STAT$
                    Trace.fireTrace(32,"[JCoRFC] Sent Parameter " + imports_rfc[i].getName()); //$JL-TRC$
                  }
                }
              }
              if (tables_rfc != null) {
                if (Trace.isOn(32)) {
                  for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                    Trace.fireTrace(32,"[JCoRFC] Sent Table " + tables_rfc[i].getName()); //$JL-TRC$
                  }
                }
              }
            }

            client.rfcHandle.RfcQueueInsert(name, imports_rfc, tables_rfc, null, ctx.tid24, supportsASXML, classExceptionMode);

            if (monitorOn || client.throughput != null) {
              sentBytes = countBytes(imports_rfc, null, tables_rfc);
            }
            
            if (isTraceOn && Trace.isOn(16))
            {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] Execute after RfcIndirectCall(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
              buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
              buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)); //$JL-TRC$
              buf.append(", ").append(ctx.tid24).append(')'); //$JL-TRC$
              Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
            }
          }
          else if (ctx.isBgRfc()) {
            if (isTraceOn && Trace.isOn(16))
            {
              StringBuilder buf = new StringBuilder(200);
              buf.append("[JCoRFC] Execute before BgRfcUnit.recordCall(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
              buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
              buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)); //$JL-TRC$
              buf.append(", ").append(Codecs.Hex.encode(ctx.unitIdBytes)).append(')');  //$JL-TRC$
              Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
              if (imports_rfc != null) {
                if (Trace.isOn(32)) {
                  for(int i = 0; i < imports_rfc.length; i++) { //$JL-FOR_STAT$
                    Trace.fireTrace(32,"[JCoRFC] Sent Parameter " + imports_rfc[i].getName());  //$JL-TRC$
                  }
                }
              }
              if (tables_rfc != null) {
                if (Trace.isOn(32)) {
                  for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                    Trace.fireTrace(32,"[JCoRFC] Sent Table " + tables_rfc[i].getName()); //$JL-TRC$
                  }
                }
              }
            }

            ctx.bgRfcUnit.recordCall(name, imports_rfc, changings_rfc, tables_rfc, supportsASXML, classExceptionMode);

            if (monitorOn || client.throughput != null) {
              sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
            }
            
            if (isTraceOn && Trace.isOn(16))
            {
              StringBuilder buf = new StringBuilder(200);
              buf.append("[JCoRFC] Execute after BgRfcUnit.recordCall(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
              buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
              buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)); //$JL-TRC$
              buf.append(", ").append(Codecs.Hex.encode(ctx.unitIdBytes)).append(')');  //$JL-TRC$
              Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
            }
          }
        }
        else {
          /* Standard execute */
          if (isTraceOn && Trace.isOn(16))
          {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[JCoRFC] Execute before RfcCall(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
            buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
            buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
            buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
            Trace.fireTrace(16,buf.toString());    //$JL-LOG$ //$JL-TRC$
            if (imports_rfc != null) {
              if (Trace.isOn(32)) {
                for(int i = 0; i < imports_rfc.length; i++) { //$JL-FOR_STAT$
                  Trace.fireTrace(32,"[JCoRFC] Sent Parameter " + imports_rfc[i].getName());  //$JL-TRC$
                }
              }
            }
            if (tables_rfc != null) {
              if (Trace.isOn(32)) {
                for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                  Trace.fireTrace(32,"[JCoRFC] Sent Table " + tables_rfc[i].getName()); //$JL-TRC$
                }
              }
            }
          }

          client.rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML, classExceptionMode, null);

          if (monitorOn || client.throughput != null) {
            sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
          }
          
          if (isTraceOn && Trace.isOn(16))
          {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[JCoRFC] Execute after RfcCall(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
            buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
            buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
            buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
            Trace.fireTrace(16,buf.toString());    //$JL-LOG$ //$JL-TRC$
            buf.reset();
            buf.append("[JCoRFC] Execute before RfcReceive(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
            buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)); //$JL-TRC$
            buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
            buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
            Trace.fireTrace(16,buf.toString());     //$JL-LOG$ //$JL-TRC$
            if (exports_rfc != null) {
              if (Trace.isOn(32)) {
                for(int i = 0; i < exports_rfc.length; i++) { //$JL-FOR_STAT$
                  Trace.fireTrace(32,"[JCoRFC] Expecting Parameter " + exports_rfc[i].getName()); //$JL-TRC$
                }
              }
            }
            if (tables_rfc != null) {
              if (Trace.isOn(32)) {
                for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                  Trace.fireTrace(32,"[JCoRFC] Expecting Table " + tables_rfc[i].getName()); //$JL-TRC$
                }
              }
            }
          }

          client.rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc, ctx != null ? ctx.repositoryProvider : null);
          if (changeAttributes) {
            getAttributes(client);
          }
          
          if (monitorOn || client.throughput != null) {
            receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
          }
          
          if (Trace.isOn(16))
          {
            FastStringBuffer buf = new FastStringBuffer();
            buf.append("[JCoRFC] Execute after RfcReceive(").append(client.getConnectionHandle()).append(", "); //$JL-TRC$
            buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)); //$JL-TRC$
            buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
            buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
            Trace.fireTrace(16,buf.toString());    //$JL-LOG$ //$JL-TRC$
          }
          /* Reset current row counter of all returned tables to enable proper call-by-reference. */
          if (tables_rfc != null) {
            for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
              tables_rfc[i].table.row = 0;
            }
          }

          if (invokeInvisibleGui) {
            if (Trace.isOn(16)) {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] Execute before hiding SAPGui(").append(client.getConnectionHandle()).append(')');        //$JL-TRC$
              Trace.fireTrace(16,buf.toString());      //$JL-TRC$
            }
            client.rfcHandle.RfcCallReceive("SYSTEM_INVISIBLE_GUI", null, null, null, null, null); //$JL-FM$
            if (Trace.isOn(16)) {
              FastStringBuffer buf = new FastStringBuffer();
              buf.append("[JCoRFC] Execute after hiding SAPGui(").append(client.getConnectionHandle()).append(')');        //$JL-TRC$
              Trace.fireTrace(16,buf.toString());      //$JL-TRC$
            }
          }
        }
        
        tmiddleware = System.currentTimeMillis() - tstart;
      }
      catch (RfcException re) {
        JCoException ex;
        switch (re.getRc()) {
        case 2:
          ex = new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(),re.getMessageNumber(),re.getMessageParameters());
          throw ex; //$JL-EXC$
        case 24:
          AbapClassExceptionInfo exceptionInfo = re.getClassExceptionInfo();
          ex = new AbapClassException(exceptionInfo.getMessage(),
                                      exceptionInfo.getName() == null ? exceptionInfo.getExceptionInstance().getClassMetaData().getName() : exceptionInfo.getName(),
                                      exceptionInfo.getExceptionInstance(),
                                      exceptionInfo.getRemoteContext());
          throw ex; //$JL-EXC$
        default:
          ex = generateJCoException(re);
          throw ex; //$JL-EXC$
        }
      }
      catch (RfcInvalidConfigurationException rice) {
        JCoException ex;
        ex = generateJCoException(rice);
        throw ex; //$JL-EXC$
      }
      finally {
        ttotal = System.currentTimeMillis() - ttotal;
        if (client.throughput != null) {
          synchronized (client.throughput) {
            client.throughput.num_calls++;
            client.throughput.time_marshall      += tmarshall;
            client.throughput.time_middleware    += tmiddleware;
            client.throughput.time_unmarshall    += tunmarshall;
            client.throughput.time_total         += ttotal;
            client.throughput.num_sent_bytes     += sentBytes;
            client.throughput.num_received_bytes += receivedBytes;
          }
        }
        if (monitorOn) {
          client.time_middleware    = tmiddleware;
          client.time_total         = ttotal;
          client.num_sent_bytes     = sentBytes;
          client.num_received_bytes = receivedBytes;
        }
      }
    }

    public void confirmUnitID(ClientConnection client, JCoUnitIdentifier unitIdentifier) throws JCoException {
      // the confirmation is sent as a call of BGRFC_DEST_CONFIRM with the unit ID and its kind
      AbapFunction confirm = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
      DefaultParameterList imports = (DefaultParameterList)confirm.getImportParameterList();
      imports.setValue("UNIT_ID", unitIdentifier.getIDAsBytes());
      int unitKind = 1409196103;
      if(unitIdentifier.getType()==JCoUnitIdentifier.Type.TYPE_T) {
        unitKind = 1409196105;
      }
      imports.setValue("UNIT_KIND", unitKind);
      execute(client, confirm.getName(), imports, null, null, null, confirm.supportsASXML(), confirm.getAbapClassExceptionMode());
    }


    public void confirmTID(ClientConnection client, String tid) throws JCoException {
      if (client.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$
      try {
        if (Trace.isOn(16))
          Trace.fireTrace(16, new StringBuilder(76)
            .append("[JCoRFC] ConfirmTID before RfcConfirmTransId(") //$JL-TRC$
            .append(client.getConnectionHandle()).append(", ").append(tid).append(')') //$JL-TRC$
            .toString());
        client.rfcHandle.RfcConfirmTransId(tid);
        if (Trace.isOn(16))
          Trace.fireTrace(16, new StringBuilder(75)
            .append("[JCoRFC] ConfirmTID after RfcConfirmTransId(") //$JL-TRC$
            .append(client.getConnectionHandle()).append(", ").append(tid).append(')') //$JL-TRC$
            .toString());
      } catch (RfcException re) {
        throw generateJCoException(re);
      }
    }

    public String createTID(ClientConnection client) throws JCoException {
      if (client.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$
      try {
        if (Trace.isOn(16))
          Trace.fireTrace(16, new StringBuilder(48)
            .append("[JCoRFC] CreateTID before RfcCreateTransId(") //$JL-TRC$
            .append(client.getConnectionHandle()).append(')') //$JL-TRC$
            .toString());
        String tid = client.rfcHandle.RfcCreateTransID();
        if (Trace.isOn(16))
          Trace.fireTrace(16, new StringBuilder(72)
            .append("[JCoRFC] CreateTID after RfcCreateTransId(") //$JL-TRC$
            .append(client.getConnectionHandle()).append(")=").append(tid).toString());  //$JL-TRC$
        return tid;
      }
      catch (RfcException re) {
        throw generateJCoException(re);
      }
    }

    public Object getConnectionState(ClientConnection client) throws JCoException {
      return super.getConnectionState(client);
    }
    public void restoreConnection(ClientConnection client, Object connectionState) throws JCoException {
      super.restoreConnection(client, connectionState);
    }
    public void free(ClientConnection client) {
      super.free(client);
    }
    
    public JCoMiddleware.Client createCopy() {
      JavaRfcClient copy = (JavaRfcClient)super.createCopy();
      copy.logonParams = logonParams;
      copy.ctx = new CallContext();
      return copy;
    }
    
    /**
     * Return an instance of the call context.
     * The <em>same</em> instance is used during all calls of the corresponding Java RFC Client.
     * @param client The client connection that is set on the call context.
     * @return Call context
     */    
    public CallContext getCallContext(ClientConnection client) {
      ctx.conn = client;
      return ctx;
    }

    private void startSAPGui(ClientConnection client) throws JCoException { //$JL-COMP$
      invokeInvisibleGui = false;

      DefaultParameterList importsPrepare, exportsPrepare, importsFinish;

      importsPrepare = new DefaultParameterList(systemPrepareAttachGuiImports);
      exportsPrepare = new DefaultParameterList(systemPrepareAttachGuiExports);

      // imports: 0 = DEBUG, 1 = GUI, 2 = SNC
      if (logonParams.usesAbapDebug()) {
        importsPrepare.setValue(0, 1);
      }
      int useSAPGui = logonParams.getUseSAPGui();
      if (useSAPGui > 0) {
        importsPrepare.setValue(1, useSAPGui);
      }
      boolean useSnc = logonParams.getSncMode() > 0;
      if (useSnc) {
        importsPrepare.setValue(2, 1);
      }
      execute(client, "SYSTEM_PREPARE_ATTACH_GUI", importsPrepare, null, null, exportsPrepare, false, AbapClassException.Mode.OFF); //$JL-FM$

      // exports: 0 = SAPGUI_ID, 1 = START_GUI_COMMAND, 2 = SYSTEM_ID, 3 = SYSTEM_NR
      String sapGuiId = exportsPrepare.getString(0);
      String startCommand = null;
      String systemID = null;
      int systemNr = 0;
      String systemHost = logonParams.getAshost();
      if (systemHost != null) {
        systemID = client.rfcHandle.sysid;
        try {
          systemNr = Integer.parseInt(client.rfcHandle.systnr);
        }
        catch (Exception exc) {
          systemNr = 0;
        }
        String sapRouter = logonParams.getSaprouter();
        StringBuilder cmdOptions = null;
        if (useSnc) {
          int sncQop = logonParams.getSnc_qop();
          if (sncQop < 1 || sncQop > 9) {
            sncQop = 8;
          }
          String sncPartnerName = logonParams.getSncPartnerName();
          if (sncPartnerName != null) {
            cmdOptions = new StringBuilder(sncPartnerName.length() + 29).append(" SNC_PARTNERNAME=\"") //$JL-NLS$
            .append(sncPartnerName).append("\"").append(" SNC_QOP=").append(sncQop); //$JL-NLS$ //$JL-TRC$
          }
        }
        StringBuilder cmdBuilder;
        if (sapRouter == null) {
          cmdBuilder = new StringBuilder(systemHost.length() + (cmdOptions == null ? 10 : cmdOptions.length() + 10)).append("/H/"); //$JL-NLS$
        }
        else if (sapRouter.endsWith("/H/")) { //$JL-NLS$
          cmdBuilder = new StringBuilder(sapRouter.length() + systemHost.length() + (cmdOptions == null ? 7 : cmdOptions.length() + 7)).append(sapRouter); //$JL-NLS$ //$JL-TRC$
        }
        else {
          cmdBuilder = new StringBuilder(sapRouter.length() + systemHost.length() + (cmdOptions == null ? 10 : cmdOptions.length() + 10)).append(sapRouter).append("/H/"); //$JL-NLS$ //$JL-TRC$
        }
        cmdBuilder.append(systemHost).append("/S/").append(3200 + systemNr); //$JL-NLS$ //$JL-TRC$
        if (cmdOptions != null) {
          cmdBuilder.append(cmdOptions);
        }
        startCommand = cmdBuilder.toString();
      }
      else {
        startCommand = exportsPrepare.getString(1);
        systemID = exportsPrepare.getString(2);
        systemNr = exportsPrepare.getInt(3);
        String sapRouter = logonParams.getSaprouter();
        if (sapRouter != null) {
          if (sapRouter.endsWith("/H/")) { //$JL-NLS$
            startCommand = new StringBuilder(sapRouter.length() - 3 + startCommand.length()).append(sapRouter, 0, sapRouter.length() - 3).append(startCommand).toString();
          }
          else {
            startCommand = new StringBuilder(sapRouter.length() + startCommand.length()).append(sapRouter).append(startCommand).toString();
          }
        }
      }      

      String[] connectStringAndMessage =
        RfcApi.runtime.launchSapGui(client.rfcHandle, startCommand, sapGuiId, systemID, systemNr);

      if (connectStringAndMessage == null) {
        throw new JCoException(108, "JCO_ERROR_INTERNAL", "Critical error in native layer when trying to start SAP GUI: Check native traces"); //$JL-EXC$
      }

      // imports: 0 = CONNECTSTRING, 1 = MESSAGE, 2 = SAPGUI_ID
      importsFinish = new DefaultParameterList(systemFinishAttachGuiImports);
      if (connectStringAndMessage[0] != null) {
        importsFinish.setValue(0, connectStringAndMessage[0]);
      }
      else {
        importsFinish.setValue(1, connectStringAndMessage[1]);
      }
      importsFinish.setValue(2, sapGuiId);

      try {
        execute(client, "SYSTEM_FINISH_ATTACH_GUI", importsFinish, null, null, null, false, AbapClassException.Mode.OFF); //$JL-FM$
      }
      catch (JCoException je) {
        if (connectStringAndMessage[0] == null) {
          throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE", "Launching SAP GUI failed with error message: " + connectStringAndMessage[1], je); //$JL-EXC$
        }
        throw je;
      }

      if (connectStringAndMessage[0] == null) {
        throw new JCoException(136, "JCO_ERROR_ILLEGAL_STATE", "Launching SAP GUI failed with error message: " + connectStringAndMessage[1]); //$JL-EXC$
      }

      invokeInvisibleGui = (useSAPGui == 2);
    }

    public boolean isPartnerReachable(ClientConnection client) {
      return client.rfcHandle != null ? client.rfcHandle.isPartnerReachable() : false;
    }
  }
  
  class JavaRfcServer extends JavaRfcConnection implements com.sap.conn.jco.rt.JCoMiddleware.Server { //$JL-FOR_STAT$
    private RfcException callbackException = null;

    public void accept(GatewayEntry gatewayEntry, ServerConnection conn) throws JCoException {
      conn.state = 2;
      callbackException = null;

      if ((conn.rfcHandle != null) && (conn.rfcHandle.isUsed())) {
        if (Trace.isOn(2, true))
          Trace.fireTrace(2, "[JCoRFC] Accept was called with still used rfcHandle=" + conn.rfcHandle.hrfc); //$JL-TRC$
        releaseHandle(conn); // assume previous ServerHandle is a dead handle
      }

      RfcRegisterInfo registerInfo = gatewayEntry.getRegisterInfo();
      String connParams = registerInfo.toString();
      if (Trace.isOn(16, true))
        Trace.fireTrace(16,"[JCoRFC] Accept before RfcAccept(" + connParams + ')'); //$JL-TRC$
      try {
        conn.rfcHandle = RfcApi.RfcAccept(registerInfo, conn);
      }
      catch (RfcException re) {
        if (Trace.isOn(1, true))
          Trace.fireTrace(1, "Accept in RfcAccept(" + connParams + ") throws " + re.toString()); //$JL-TRC$
        if(re.getErrorGroup() == 101) {
          throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Failed to register JCoServer connection: " + re.getMessage(), re); //$JL-EXC$
        } else {
          throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "Failed to register JCoServer connection: " + re.getMessage(), re); //$JL-EXC$
        }
      }
      catch (Throwable t) {
        if (Trace.isOn(1, true))
          Trace.fireTrace(1, "Accept in RfcAccept(" + connParams + ") throws " + t.toString()); //$JL-TRC$
        throw new JCoException(129, "JCO_ERROR_SERVER_STARTUP", "Failed to register JCoServer connection: " + t.getMessage(), t); //$JL-EXC$
      }
      if (Trace.isOn(16, true))
        Trace.fireTrace(16,"[JCoRFC] Accept after RfcAccept(" + connParams + ")=" + (conn.rfcHandle != null ? Long.valueOf(conn.rfcHandle.hrfc) : "<null>")); //$JL-TRC$
      conn.state |= 8;
    }

    public void listen(ServerWorker serverWorker) throws JCoException {
      if (serverWorker.conn.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered in listen method"); //$JL-EXC$
      
      int rc = 0;
      try {
        rc = serverWorker.conn.rfcHandle.RfcListen(wait_for_request_time);
        if (Trace.isOn(64)) {
          Trace.fireTrace(128,"[JCoRFC] RfcListen(" + serverWorker.conn.getConnectionHandle() +  ", " + wait_for_request_time + ") = " + rfc_return_codes[rc]); //$JL-TRC$
        }
      }
      catch (RfcException re) {
        int exrc = re.getRc();
        switch (exrc) {
          case 0:
          case 7:
            return;
          case 3:
          case 20:
            serverWorker.sessionClosingInternal(re.getMessage(), true);
            serverWorker.removeConnectionHandle();
            serverWorker.conn.rfcHandle.RfcClose();
            releaseHandle(serverWorker.conn);
            return;
          case 6:
            serverWorker.sessionClosingInternal("Session was closed by peer", false); //$JL-NLS$
            serverWorker.removeConnectionHandle();
            serverWorker.conn.rfcHandle.RfcClose();
            releaseHandle(serverWorker.conn);
            return;
          case 25:
            serverWorker.sessionClosingInternal(re.getMessage(), true);
            serverWorker.removeConnectionHandle();
            serverWorker.conn.rfcHandle.RfcClose();
            releaseHandle(serverWorker.conn);
            throw generateJCoException(re); //$JL-EXC$
          default:
            if (Trace.isOn(2))
              Trace.fireTrace(2,"[JCoRFC] Listen caught an exception from RfcListen(): return code " + rfc_return_codes[exrc]); //$JL-TRC$
            throw generateJCoException(re);  //$JL-EXC$
        }
      }
      catch (Throwable t) {
        if (Trace.isOn(2))
          Trace.fireTrace(2,"[JCoRFC] Error during communication: " + t.getMessage(), t);  //$JL-TRC$
        throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Error during communication: " + t.getMessage(), t); //$JL-EXC$
      }

      // we did get a valid request
      if (rc == 0 && (serverWorker.conn.state & 8) != 0) {
        if (Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] DispatchRequest before RfcSncMode(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
        boolean sncMode = serverWorker.conn.rfcHandle.RfcSncMode();
        if (Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] DispatchRequest after RfcSncMode(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ")=" + (sncMode ? "on" : "off")); //$JL-TRC$
        if (sncMode) {
          checkAuthorizationBySNC(serverWorker);
        }
        else {
          checkAuthorizationBySystem(serverWorker);
        }
        String functionModule = null;
        try {
          functionModule = serverWorker.conn.rfcHandle.RfcGetName();
        } catch (RfcException re) {
          int exrc = re.getRc();
          if (exrc == 6) {
            serverWorker.removeConnectionHandle();
            serverWorker.sessionClosingInternal("Session was closed by peer", false); //$JL-NLS$
            serverWorker.conn.rfcHandle.RfcClose();
            releaseHandle(serverWorker.conn);
          }
          else if (exrc != 0 && exrc != 7) {
            if (Trace.isOn(2))
              Trace.fireTrace(2,"[JCoRFC] Listen caught an exception from RfcGetName(): return code " + rfc_return_codes[exrc]); //$JL-TRC$
            throw generateJCoException(re);  //$JL-EXC$
          }
        }
        if (functionModule == null) {
          JCoException exc = new JCoException(102, "JCO_ERROR_COMMUNICATION", "Listen received null function module for " + serverWorker.conn.getConnectionHandle()); //$JL-EXC$
          if (Trace.isOn(2))
            Trace.fireTrace(2, exc.getMessage()); //$JL-TRC$
          throw exc; //$JL-EXC$
        }

        String currentSessionID = serverWorker.callStartedInternal();
        try {
          try {
            Thread currentThread = Thread.currentThread();
            serverWorker.conn.threadId = currentThread.getId();
            serverWorker.conn.threadName = currentThread.getName();

            getAttributes(serverWorker.getConnection());
            if (serverWorker.conn.sessionId == null) {
              if (!serverWorker.checkAuthentication(SecurityDataFactory.createAuthenticationData(serverWorker.conn, sncMode))) {
                throw new JCoException(120, "JCO_ERROR_EXTENSION", "User not authenticated"); //$JL-EXC$
              }
              // Set authorization data here but check it later during dispatchRequest()
              SecurityDataFactory.createAuthorizationData(serverWorker.conn, sncMode);
            }

            switch(functionModule)  {
            case "ARFC_DEST_SHIP":
              // tRFC request
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen before handletRfcRequest(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              handletRfcRequest((DefaultServerWorker)serverWorker);
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen after handletRfcRequest(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              break;
            case "ARFC_DEST_CONFIRM":
            case "API_CLEAR_TID":
              // tRFC confirmation
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen before handletRfcConfirm(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              handletRfcConfirm((DefaultServerWorker)serverWorker);
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen after handletRfcConfirm(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              break;
            case "BGRFC_DEST_SHIP":
              // bgRFC unit
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen before handleBgRfcRequest(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              handleBgRfcRequest((DefaultServerWorker)serverWorker);
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen after handleBgRfcRequest(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              break;
            case "BGRFC_DEST_CONFIRM":
              // bgRFC confirmation
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen before handleBgRfcConfirm(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              handleBgRfcConfirm((DefaultServerWorker)serverWorker);
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen after handleBgRfcConfirm(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              break;
            case "BGRFC_CHECK_UNIT_STATE_SERVER":
              // bgRFC unit state check
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen before handleBgRfcCheckUnitState(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              handleBgRfcCheckUnitState((DefaultServerWorker)serverWorker);
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen after handleBgRfcCheckUnitState(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ')'); //$JL-TRC$
              break;
            default:
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen before dispatchRequest(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ", " + functionModule + ')'); //$JL-TRC$
              dispatchRequest(serverWorker, functionModule);
              if (Trace.isOn(16))
                Trace.fireTrace(16,"[JCoRFC] Listen after dispatchRequest(" + serverWorker.conn.getConnectionHandle() + '/' + serverWorker.conn.getConversationID() + ", " + functionModule + ')'); //$JL-TRC$
              break;
            }
          }
          finally {
            try {
              serverWorker.callFinishedInternal(currentSessionID);
            } catch (Throwable th) {
              Trace.fireTrace(2,"[JCoRFC] Listen caught an application exception in endCall " + th.toString(), th); //$JL-TRC$
         
              if (th instanceof Exception)
                Trc.criticalTrace("Application threw an exception from endCall ", (Exception)th); //$JL-TRC$
              else
                Trc.criticalTrace("Application threw an exception from endCall ", (Error)th); //$JL-TRC$               
            }
          }
         
          serverWorker.conn.rfcHandle.flushServerConnection();
        } catch (DispatchException de) {
          // already handled, listen returns normally
        } catch (RfcException re) {
          int exrc = re.getRc();
          if (exrc == 6) {
            serverWorker.removeConnectionHandle();
            serverWorker.sessionClosingInternal("Session was closed by peer", false); //$JL-NLS$
            serverWorker.conn.rfcHandle.RfcClose();
            releaseHandle(serverWorker.conn);            
          }
          else if (exrc != 0 && exrc != 7)  {
            if (Trace.isOn(2))
              Trace.fireTrace(2,"[JCoRFC] Listen caught an internal exception: return code " + rfc_return_codes[exrc]); //$JL-TRC$
            throw generateJCoException(re);  //$JL-EXC$ 
          }
        } catch (Exception ex) {
          // notify exception listeners on the server
          serverWorker.fireServerExceptionOccurred(ex);
          
          // abort current request
          String message = ex.getMessage();
          if (message == null)
            message = ex.toString();
          Trace.fireTrace(2,"[JCoRFC] DispatchRequest caught an exception: " + message, ex); //$JL-TRC$
          Trc.criticalTrace("Exception thrown in JCoServer", ex); //$JL-TRC$
          abort(serverWorker, message);
        } catch (Error e) {
          // notify exception listeners on the server
          serverWorker.fireServerErrorOccurred(e);
          
          // abort current request
          String message = e.getMessage();
          if (message == null)
            message = e.toString();
          Trace.fireTraceCritical("[JCoRFC] DispatchRequest caught an error: " + message, e); //$JL-TRC$
          Trc.criticalTrace("Error thrown in JCoServer", e); //$JL-TRC$
          abort(serverWorker, message);
        }
      }
      else if (rc == 6 || rc == 20 || rc == 3) {
        serverWorker.removeConnectionHandle();
        if (rc == 6) {
          serverWorker.sessionClosingInternal("Session was closed by peer", false); //$JL-NLS$
          serverWorker.conn.rfcHandle.RfcClose();
        }
        else if (rc == 20 || rc == 3) {
          serverWorker.sessionClosingInternal("Connection was closed by partner", true); //$JL-NLS$
          serverWorker.conn.rfcHandle.RfcClose();
        }
        releaseHandle(serverWorker.conn);
      }
    }
    
    private void checkAuthorizationBySystem(ServerWorker serverWorker) throws JCoException {
      // Check registered system
      String sysID = serverWorker.conn.rfcHandle.sysid;
      if (!serverWorker.server.isAuthorized(sysID)) {
        JCoException exc = new JCoException(183, "JCO_ERROR_SERVER_ACCESS_DENIED", "Access denied for system \"" + sysID + '"'); //$JL-EXC$ //$JL-NLS$
        if (Trace.isOn(2))
          Trace.fireTrace(2, exc.getMessage()); //$JL-TRC$
        throw exc; //$JL-EXC$
      }
    }

    private void checkAuthorizationBySNC(ServerWorker serverWorker) throws JCoException {
      // Check SNC partner
      byte[] sncPartnerKey = serverWorker.conn.rfcHandle.RfcSncPartnerAclKey();
      String sncPartnerName = serverWorker.conn.rfcHandle.RfcSncPartnerName();
      if (!serverWorker.server.isAuthorized(sncPartnerKey)) {
        JCoException exc = new JCoException(183, "JCO_ERROR_SERVER_ACCESS_DENIED", "Access denied for SNC partner \"" + sncPartnerName + '"'); //$JL-EXC$ //$JL-NLS$
        if (Trace.isOn(2))
          Trace.fireTrace(2, exc.getMessage()); //$JL-TRC$
        throw exc; //$JL-EXC$
      }
    }

    public void disconnect(ServerConnection conn) {
      conn.getServer().removeConnection(conn);
      super.disconnect(conn);
    }

    public void abort(ServerWorker server, String message) {
      server.sessionClosingInternal(message, true); //$JL-COMP$
      try {
        server.removeConnectionHandle();
        super.abort(server.getConnection(), message);
      }
      catch (Exception e) { //$JL-EXC$
        server.fireServerExceptionOccurred(e);
      }
    }
    
    public void getAttributes(ServerConnection conn) throws JCoException {
      super.getAttributes(conn);
      if (conn.rfcHandle.htRFC != null) {
        RfcIoOpenCntl rfcHandle = conn.rfcHandle;
        char partnerTypeOnCommunicationHandle = rfcHandle.htRFC.partner_type;
        rfcHandle.partner_type = partnerTypeOnCommunicationHandle;
        conn.attributes.partner_type = partnerTypeOnCommunicationHandle;                
      }
    }
    
    protected void handletRfcRequest(DefaultServerWorker server) throws RfcException {
      int dwFlag = 0; // bit 1: state available, bit 2: check the TID
      TableParameter[] tables = new TableParameter[2];
      ARFCSDATA data = new ARFCSDATA(server.conn.rfcHandle, "DATA"); //$JL-FM$
      ARFCSSTATE state = new ARFCSSTATE(server.conn.rfcHandle, "STATE"); //$JL-FM$
      tables[0] = data;
      tables[1] = state;
      // retrieve current transaction data
      server.conn.rfcHandle.RfcGetData(null, null, null, tables, server);
      server.conn.rfcHandle.ab_rfccount(1);
      
      if(state.isActive())
        dwFlag = 3;
      playbackTRfc(server.conn.rfcHandle, data, dwFlag, state, server);
      server.conn.rfcHandle.RfcSendData(null, null, tables);
    }
    
    protected void playbackTRfc(RfcIoOpenCntl act_cntl, ARFCSDATA data, int dwFlag, ARFCSSTATE state, DefaultServerWorker server)
      throws RfcException {
      String arfcUser = null;
      String arfcTid = null;
   
      if((dwFlag & 1) != 0) {
        if(!state.isActive())
          throw new RfcException(1,"With/Without state", 104, act_cntl.hrfc, true); //$JL-EXC$
         
        DefaultTable table = state.getTable();
        table.firstRow();
        arfcUser = table.decodeCHAR(11);
        arfcTid = new StringBuilder(24).append(table.decodeCHAR(0)).append(table.decodeCHAR(1))
                                       .append(table.decodeCHAR(2)).append(table.decodeCHAR(3)).toString();         
      }
      else {
        arfcUser = act_cntl.userid;
        if((dwFlag & 2)!=0)   
          throw new RfcException(1, "No State+NoTID+CheckTID", 104, act_cntl.hrfc, true); //$JL-EXC$
        else {
          arfcTid = "000000000000000000000000"; //$JL-NLS$
        }
      }
      if(!data.isActive())
        return;
      int numRows = data.getNumRows();
      if(numRows==0)
        throw new RfcException(1, "Empty LUW", 104, act_cntl.hrfc, true); //$JL-EXC$
 
      try {
        server.setState((byte)(server.conn.state | 0x10));

        server.ctx.callType = JCoServerCallType.BACKGROUND_TASK;
        server.ctx.tid      = arfcTid;

        // check whether the LUW is to be executed
        boolean executeTransaction = true;

        if((dwFlag & 2)!=0) {
          try {
            if(Trace.isOn(16))
              Trace.fireTrace(16,"[JCoRFC] playbackTRfc calling onCheckTID(" + server.conn.getConnectionHandle() + ", " + arfcTid + ')'); //$JL-TRC$
            executeTransaction = server.onCheckTID(arfcTid);
            if(Trace.isOn(16))
              Trace.fireTrace(16,"[JCoRFC] playbackTRfc after onCheckTID(" + server.conn.getConnectionHandle() + ", " + arfcTid + ")=" + executeTransaction); //$JL-TRC$
          }
          catch(Exception ex) {
            String message = ex.getMessage();
            if (message == null)
              message = ex.toString();
            throw new RfcException(1, "check TID fault: " + message, 104, act_cntl.hrfc, true); //$JL-EXC$
          }
        }

        if (executeTransaction) {
          // execute transaction
          try {
            RfcPlaybackInfo info = new RfcPlaybackInfo();
            RfcIoOpenCntl tRfcHandle = null;

            info.itab_h = data;
            info.checkParameters();
            RfcIoOpenCntl origCntl = server.conn.rfcHandle;
            tRfcHandle = createSubHandle(server.conn.rfcHandle, info);
            server.conn.rfcHandle = tRfcHandle;

            if (arfcUser != null && arfcUser.length() > 0) {
              tRfcHandle.userid = arfcUser;
            }
            else {
              tRfcHandle.userid = act_cntl.userid;
            }
            try {
              executePlayback(tRfcHandle, server);
            }
            catch (RfcException re) {
              if (re.getRc() != 6) {
                if (origCntl.trace) {
                  Trc.ab_rfctrc(new StringBuilder("TRFC Error> playback [").append(origCntl.hrfc) //$JL-TRC$
                                .append("] exited with: ").append(re.toString()) //$JL-TRC$
                                .append(JCoRuntime.CRLF).append(">>>>Abort.").append(JCoRuntime.CRLF).toString()); //$JL-TRC$
                }
                throw re;
              }
            }
            finally {
              server.conn.rfcHandle.RfcClose();
              releaseHandle(server.conn);
              server.conn.rfcHandle = origCntl;
            }
           
            if((dwFlag & 2)!=0) {
              try {
                if(Trace.isOn(16))
                  Trace.fireTrace(16,"[JCoRFC] playbackTRfc calling onCommit(" + server.conn.getConnectionHandle() + ", " + arfcTid + ')'); //$JL-TRC$
                server.onCommit(arfcTid);
              }
              catch (Throwable th) {
                if (act_cntl.trace) {
                  Trc.ab_rfctrc(new StringBuilder(87).append("TRFC Error> server.onCommit(")
                                .append(arfcTid).append(") failed with application exception").toString(), th); //$JL-TRC$ 
                }
                String message = th.getMessage();
                throw new RfcException(1, "Commit fault: " + (message == null ? th.toString() : message), 104, act_cntl.hrfc, true); //$JL-EXC$
              }
            }
          }
          catch (RfcException re) {
            if (re.getRc() != 6) {
              try {
                if(Trace.isOn(16))
                  Trace.fireTrace(16,"[JCoRFC] playbackTRfc calling onRollback(" + server.conn.getConnectionHandle() + ", " + arfcTid + ')'); //$JL-TRC$
                server.onRollback(arfcTid);
              }
              catch (Exception ex) {
                if (act_cntl != null && act_cntl.trace) {
                  Trc.ab_rfctrc(new StringBuilder(89).append("TRFC Error> server.onRollback(") //$JL-TRC$
                                .append(arfcTid).append(") failed with application exception").toString(), ex); //$JL-TRC$
                }
                String message = ex.getMessage();
                throw new RfcException(1, "Rollback fault: " + (message == null ? "no message" : message), 104, act_cntl != null ? act_cntl.hrfc : 0L, true); //$JL-EXC$
              }
            }
            throw re;
          }
        }
      }
      finally {
        server.ctx.callType = JCoServerCallType.SYNCHRONOUS; // reset the call type
        server.ctx.tid      = null;
        server.setState((byte)(server.conn.state & ~0x10)); 
      }
    }
    
    boolean clientSupportsIsSupplied(ServerConnection conn)
    {
      if(conn.rfcHandle != null) {
        return conn.rfcHandle.receivedIsSupplied;
      }
      return false;
    }
    
    private RfcIoOpenCntl createSubHandle(RfcIoOpenCntl orgCntl, RfcAcceptInfo info) throws RfcException {
      RfcIoOpenCntl rfcHandle = RfcIoControl.ab_rfcaccept(info, orgCntl);
      if (rfcHandle == null) {
        if (orgCntl.trace) {
          Trc.ab_rfctrc("Error> Could not open playback handle" + JCoRuntime.CRLF); //$JL-TRC$
        }
        throw new RfcException(1, "Error> ab_rfcaccept failed" + JCoRuntime.CRLF, 108, orgCntl.hrfc, true); //$JL-EXC$
      }
      rfcHandle.destination = orgCntl.destination;
      orgCntl.copyRawCPICConversationID(rfcHandle);
      rfcHandle.mandt = orgCntl.mandt;
      rfcHandle.lang = orgCntl.lang;
      rfcHandle.setCodepage(orgCntl.getCodepage());
      rfcHandle.intformat = orgCntl.intformat;
      rfcHandle.setCommunicationCodepage(orgCntl.getCommunicationCodepage());
      rfcHandle.pcs = orgCntl.pcs;
      rfcHandle.real_pcs = orgCntl.real_pcs;
      rfcHandle.trace = orgCntl.trace;
      rfcHandle.htRFC = orgCntl;
      rfcHandle.th_client_id = orgCntl.th_client_id;
      rfcHandle.kernel_rel = orgCntl.kernel_rel;
      rfcHandle.partner_rel = orgCntl.partner_rel;
      rfcHandle.partner_type = orgCntl.partner_type;
      rfcHandle.own_type = orgCntl.own_type;
      rfcHandle.own_rel = orgCntl.own_rel;
      rfcHandle.rfc_role = orgCntl.rfc_role;
      rfcHandle.target = orgCntl.target;
      rfcHandle.inetAddress = orgCntl.inetAddress;
      rfcHandle.mysapsso2 = orgCntl.mysapsso2;
      rfcHandle.userid = orgCntl.userid;
      rfcHandle.version = orgCntl.version;
      rfcHandle.serializationFormat = orgCntl.serializationFormat;
      return rfcHandle;
    }

    // dispatches the recorded calls until the dispatcher ends the loop with an RfcException
    private void executePlayback(RfcIoOpenCntl cntl, ServerWorker server) throws RfcException {
      while(true) {
        String funcName = null;
        try {
          funcName = RfcGetName.ab_RfcDispatchLoc(cntl);
        }
        catch (RfcException re) {
          if (cntl.trace) {  
            Trc.ab_rfctrc(new StringBuilder(66).append("TRFC> RfcGetName.ab_RfcDispatchLoc[").append(cntl.hrfc) //$JL-TRC$
                          .append("] ex.getRC returned ").append(re.getRc()).append(JCoRuntime.CRLF).toString()); //$JL-TRC$
          }
          throw re;
        }
        if (funcName != null) {
          // call back application function module
          if (cntl.trace) {
            Trc.ab_rfctrc(new StringBuilder(35 + funcName.length()).append("TRFC> Call [").append(cntl.hrfc) //$JL-TRC$
                          .append("] dispatched to: ").append(funcName).append(JCoRuntime.CRLF).toString());  //$JL-TRC$
          }
          try {
            getAttributes(server.getConnection());
            dispatchRequest(server, funcName);
          }
          catch(Throwable th) {
            String message = th.getMessage();
            throw new RfcException(
                1, 
                message == null ? th.toString() : message,
                104, server.conn.getConnectionHandle(), false, th);
          }
        }
      }
    }

    protected void handletRfcConfirm(DefaultServerWorker server) {
      IRfcParameter[] parameters = new IRfcParameter[2];
      ARFCTIDStructure callid = new ARFCTIDStructure(server.conn.rfcHandle, "CALLID"); //$JL-FM$
      ARFCTIDStructure tid = new ARFCTIDStructure(server.conn.rfcHandle, "TID"); //$JL-FM$
      parameters[0] = callid;
      parameters[1] = tid;
      try {
        server.conn.rfcHandle.RfcGetData(parameters, null, null, null, server);
        try {
          if(Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] handletRfcConfirm calling onConfirm(" + server.conn.getConnectionHandle() + ", " +  //$JL-TRC$ 
                                    (callid.getLength()==0 ? tid.toString() : callid.toString()) + ')'); //$JL-TRC$
          server.onConfirmTID(callid.getLength()==0 ? tid.toString() : callid.toString());
        } catch(Throwable t) {
          // check application exception
          Trace.fireTraceCritical("[JCoRFC] onConfirm failed:", t); //$JL-TRC$
          if(t instanceof RuntimeException) throw (RuntimeException)t;
          else if(t instanceof Error) throw (Error)t;
        }
        server.conn.rfcHandle.ab_rfccount(0);
        server.conn.rfcHandle.RfcSendData(null, null, null);
      } catch (RfcException re) {
        Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + re.toString()); //$JL-TRC$
      }
    }
    
    private void handleBgRfcRequest(DefaultServerWorker server) throws RfcException {
      boolean executeUnit = false;
      server.setState((byte)(server.conn.state | 0x20));
      try {
        RfcIoOpenCntl origHandle = server.conn.rfcHandle;
        BgRfcUnit unit = server.conn.rfcHandle.RfcDispatchUnit(server);
        RfcAcceptInfo info = new BgRfcRecorderInfo();
        server.ctx.callType = JCoServerCallType.BACKGROUND_UNIT;
        server.ctx.bgRfcCallCtx.unitAttributes = unit.getAttributes();
        server.ctx.bgRfcCallCtx.unitIdentifier.update(unit.getUnitId(), unit.getUnitType());
        try {
          executeUnit = server.unitIDHandler.checkUnitID(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
        }
        catch (Exception e) {
          if (Trace.isOn(2, true)) {
            Trace.fireTrace(2, "Exception in onCheckUnitID: " + e.toString(), e); //$JL-TRC$
          }
          String message = e.getMessage();
          if (message == null)
            message = e.toString();
          throw new RfcException(1, "onCheckUnitID fault: " + message, 104, origHandle.hrfc, true); //$JL-EXC$
        }
        if (executeUnit) {
          try {
            RfcIoOpenCntl origCntl = server.conn.rfcHandle;
            for (int i = 0; i < unit.getFunctionCount(); i++) {
              try {
                RfcIoOpenCntl bgRfcHandle = createSubHandle(server.conn.rfcHandle, info);
                server.conn.rfcHandle = bgRfcHandle;
                unit.setCurrentFunctionData(i, bgRfcHandle);
                executePlayback(bgRfcHandle, server);
              } 
              catch (RfcException ex) {
                if (ex.getRc() != 6) {
                  if (origCntl.trace) {
                    Trc.ab_rfctrc("BGRFC Error> playback [" + origCntl.hrfc + "] exited with: " + //$JL-TRC$
                                  ex.toString() + JCoRuntime.CRLF + ">>>>Abort." + JCoRuntime.CRLF); //$JL-TRC$
                  }
                  throw ex;
                }
              }
              finally {
                server.conn.rfcHandle.RfcClose();
                releaseHandle(server.conn);
                server.conn.rfcHandle = origCntl;
              }
            }
            try {
              if(Trace.isOn(16))
                Trace.fireTrace(16, "[JCoRFC] playbackBgRfc calling onCommit(" + //$JL-TRC$
                                server.conn.getConnectionHandle() + ", " + Arrays.toString(unit.getUnitId()) + ')'); //$JL-TRC$
              server.unitIDHandler.commit(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
            } catch(Throwable th) {
              if(origHandle.trace == true) {
                Trc.ab_rfctrc("BGRFC Error> server.onCommit(" + Arrays.toString(unit.getUnitId()) + ") failed." + th.toString(), th); //$JL-TRC$
              }
              String message = th.getMessage();
              if(message == null)
                message = th.toString();
              throw new RfcException(1, "Commit fault: " + message,
                                     104, origHandle.hrfc, true); //$JL-EXC$
            }
          }
          catch (RfcException exc) {
            if (exc.getRc() != 6) {
              try {
                if(Trace.isOn(16))
                  Trace.fireTrace(16,"[JCoRFC] playbackTRfc calling onRollback(" + //$JL-TRC$
                      server.conn.getConnectionHandle() + ", " + Arrays.toString(unit.getUnitId()) + ')');
                server.unitIDHandler.rollback(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
              }
              catch (Exception e) {
                if(origHandle.trace == true) {
                  Trc.ab_rfctrc("BGRFC Error> server.onRollback(" + Arrays.toString(unit.getUnitId()) + ") failed." + e.toString(), e); //$JL-TRC$
                }
              }
              throw exc;
            }
          } 
          server.conn.rfcHandle.ab_rfccount(1);
          server.conn.rfcHandle.RfcFinishDispatch(unit);
        }
      }
      finally {
        server.ctx.callType = JCoServerCallType.SYNCHRONOUS; // reset the call type
        server.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
        server.ctx.bgRfcCallCtx.unitAttributes = null;
        server.setState((byte)(server.conn.state & ~0x20));
      }
    }

    private void handleBgRfcConfirm(DefaultServerWorker server) { //$JL-FOR_STAT$
      Converter conv = new Converter(server.conn.rfcHandle);
      JCoFunction bgRfcDestShip = StaticFunctionTemplates.getBGRFC_DEST_CONFIRMTemplate().getFunction();
      DefaultParameterList importParams = (DefaultParameterList)bgRfcDestShip.getImportParameterList();
      IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
      for(int i = 0; i < imports.length; i++) //$JL-FOR_STAT$
        imports[i] = new Parameter(importParams, i, conv);
      try {
        server.conn.rfcHandle.RfcGetData(imports, null, null, null, server);
        byte[] unitIDBytes = importParams.getByteArray("UNIT_ID");
        int unitKind = importParams.getInt("UNIT_KIND");
        if(Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] handleBgRfcConfirm calling confirmID(" + //$JL-TRC$ 
                 server.conn.getConnectionHandle() + ", " + Codecs.Hex.encode(unitIDBytes) + ')'); //$JL-TRC$
        server.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
        try {
          server.unitIDHandler.confirmUnitID(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
        } catch(Throwable t) {
          // check application exception
          Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from confirmUnitID: " + t.toString(), t); //$JL-TRC$
          if(t instanceof RuntimeException) throw (RuntimeException)t;
          else if(t instanceof Error) throw (Error)t;
        }
        server.conn.rfcHandle.ab_rfccount(0);
        server.conn.rfcHandle.RfcSendData(null, null, null);
      } catch (RfcException e) {
        Trace.fireTraceCritical("[JCoRFC] onConfirm failed: " + e.toString()); //$JL-TRC$
      } finally {
        server.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
      }
    }
    
    private void handleBgRfcCheckUnitState(DefaultServerWorker server) throws RfcException { //$JL-FOR_STAT$
      Converter conv = new Converter(server.conn.rfcHandle);
      JCoFunction bgRfcDestShip = StaticFunctionTemplates.getBGRFC_CHECK_UNIT_STATE_SERVERTemplate().getFunction();  //$JL-FM$
      DefaultParameterList importParams = (DefaultParameterList)bgRfcDestShip.getImportParameterList();
      IRfcParameter[] imports = new IRfcParameter[importParams.getFieldCount()];
      for(int i = 0; i < imports.length; i++) //$JL-FOR_STAT$
        imports[i] = new Parameter(importParams, i, conv);
      DefaultParameterList exportParams = (DefaultParameterList)bgRfcDestShip.getExportParameterList();
      IRfcParameter[] exports = new IRfcParameter[exportParams.getFieldCount()];
      for(int i = 0; i < exports.length; i++) //$JL-FOR_STAT$
        exports[i] = new Parameter(exportParams, i, conv);
      try {
        server.conn.rfcHandle.RfcGetData(imports, null, null, null, server);
        byte[] unitIDBytes = importParams.getByteArray("UNIT_ID");
        int unitKind = importParams.getInt("UNIT_KIND");
        if(Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] handleBgRfcConfirm calling getFunctionUnitState(" + //$JL-TRC$
                          server.conn.getConnectionHandle() + ", " + Codecs.Hex.encode(unitIDBytes) + ')'); //$JL-TRC$
        server.ctx.bgRfcCallCtx.unitIdentifier.update(unitIDBytes, BgRfcUnit.convertUnitType(unitKind));
        JCoFunctionUnitState state = null;
        try {
          state = server.unitIDHandler.getFunctionUnitState(server.ctx, server.ctx.bgRfcCallCtx.unitIdentifier);
        } catch(Throwable t) {
          // check application exception
          Trace.fireTraceCritical("[JCoRFC] The unit ID handler throws exception from getFunctionUnitState: " + t.toString(), t); //$JL-TRC$
          if(t instanceof RuntimeException) throw (RuntimeException)t;
          else if(t instanceof Error) throw (Error)t;
        }
        int ababState = BgRfcUnit.convertState(state);
        exportParams.setValue("STATE", ababState);
        server.conn.rfcHandle.ab_rfccount(0);
        server.conn.rfcHandle.RfcSendData(exports, null, null);
      } catch (RfcException e) {
        Trace.fireTraceCritical("[JCoRFC] getFunctionUnitState failed: " + e.toString()); //$JL-TRC$
        throw e; // re-throw error to abort unit processing
      } finally {
        server.ctx.bgRfcCallCtx.unitIdentifier.update(null, null);
      }
    }
    
    protected void dispatchRequest(ServerWorker server, String functionModule)
      throws RfcException, Exception, DispatchException //$JL-FOR_STAT$
    {
      long tstart = 0, ttotal = 0, tmarshall = 0, tunmarshall = 0, tmiddleware = 0, temp = 0, trequest = 0;
      long receivedBytes = 0L;
      long sentBytes = 0L;
      
      JCoFunction function = null;
      
      ttotal = System.currentTimeMillis();
      try {
        if (Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] Dispatching request for " + server.conn.getConnectionHandle() + ": " + functionModule); //$JL-TRC$

        boolean authorized = server.checkAuthorization(functionModule, server.conn.authorizationData);
        if (!authorized) {
          throw new JCoException(120, "JCO_ERROR_EXTENSION", "Not authorized to execute " + functionModule); //$JL-EXC$
        }

        try {
          function = server.getFunction(functionModule);
        }
        catch (Exception e) {
          String shortText = e.getMessage();
          if (shortText == null || shortText.length() == 0)
            shortText = e.toString();
          shortText += " causes '" + functionModule + "' could not be created."; //$JL-NLS$
          Trace.fireTraceCritical("[JCoRFC] Server repository could not create function template for '" + functionModule + "' caused by: ", e); //$JL-TRC$
          throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", shortText, e); //$JL-EXC$
        }
        
        if (function == null) {
          String message = "'" + functionModule + "' could not be found in the server repository."; //$JL-NLS$
          Trace.fireTraceCritical("[JCoRFC] " + message); //$JL-TRC$
          throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message); //$JL-EXC$
        }

        if (server.conn.rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
          function.setAbapClassExceptionMode(server.conn.rfcHandle.abapClassExceptionMode);
        }
        
        tstart = System.currentTimeMillis();

        DefaultParameterList imp = (DefaultParameterList)function.getImportParameterList();
        DefaultParameterList chn = (DefaultParameterList)function.getChangingParameterList();
        DefaultParameterList exp = (DefaultParameterList)function.getExportParameterList();
        DefaultParameterList tab = (DefaultParameterList)function.getTableParameterList();
        
        IRfcParameter[] imports_rfc    = null;
        IRfcParameter[] changings_rfc  = null;
        IRfcParameter[] exports_rfc    = null;
        TableParameter[] tables_rfc   = null;
        
        if(imp != null) {
          ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
          for(int i = 0; i < imp.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(imp, i);
            if(param != null)
              imports.add(param);
          }
          if (imports.size() > 0) {
            imports_rfc = new IRfcParameter[imports.size()];
            imports_rfc = imports.toArray(imports_rfc);
          }
        }
        if(chn != null) {
          ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
          for(int i = 0; i < chn.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(chn, i);
            if(param != null)
              changings.add(param);
          }
          if (changings.size() > 0) {
            changings_rfc = new IRfcParameter[changings.size()];
            changings_rfc = changings.toArray(changings_rfc);
          }
        }
        if(exp != null) {
          ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
          for(int i = 0; i < exp.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(exp, i);
            if(param != null)
              exports.add(param);
          }
          if (exports.size() > 0) {
            exports_rfc = new IRfcParameter[exports.size()];
            exports_rfc = exports.toArray(exports_rfc);
          }
        }
        if(tab != null) {
          ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
          for(int i = 0; i < tab.metaData.numFields; i++) { //$JL-FOR_STAT$
            if ((tab.flags[i] & 8) == 0 && (tab.flags[i] & 2) == 0)
              tables.add(new TableParameter((DefaultTable)tab.odata[tab.metaData.oindex[i]],
                               tab.metaData.name[i], converter, i)); //$JL-FOR_STAT$
          }
          if (tables.size() > 0) {
            tables_rfc = new TableParameter[tables.size()];
            tables_rfc = tables.toArray(tables_rfc);
          }
        }
        temp = System.currentTimeMillis();
        tmarshall = temp - tstart;
        tstart = temp;

        if (Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] DispatchRequest before RfcGetData(").append(server.conn.getConnectionHandle()).append(", ");  //$JL-TRC$
          buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');  //$JL-TRC$
          Trace.fireTrace(16,buf.toString());   //$JL-TRC$ //$JL-FOR_STAT$
        }
        
        server.conn.rfcHandle.RfcGetData(imports_rfc, exports_rfc, changings_rfc, tables_rfc, server);

        if (Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] DispatchRequest after RfcGetData(").append(server.conn.getConnectionHandle()).append(", ");  //$JL-TRC$
          buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');  //$JL-TRC$
          Trace.fireTrace(16,buf.toString());   //$JL-TRC$ //$JL-FOR_STAT$
        }

        if (changeAttributes) {
          String savedTicket = server.conn.attributes.sso_ticket;
          getAttributes(server.getConnection());
          if (server.conn.attributes.sso_ticket == null && savedTicket != null)
            server.conn.attributes.sso_ticket = savedTicket;
        }
        temp = System.currentTimeMillis();
        tmiddleware = temp - tstart;
        tstart = temp;
        if(exports_rfc != null) {
          if(clientSupportsIsSupplied(server.conn) == true) {
            for(int i = 0; i < exports_rfc.length; i++) { //$JL-FOR_STAT$
              if(!exports_rfc[i].isActive())
                exp.flags[exports_rfc[i].getIndex()] |= 3;
            }
          }
        } 
        if(tables_rfc != null) {
          ArrayList<TableParameter> tables = new ArrayList<TableParameter>(tab.metaData.numFields);
          for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
            if (!tables_rfc[i].isActive()) { // marked as not supplied
              tab.flags[tables_rfc[i].getIndex()] |= 3;
            }
            else if (tables_rfc[i].getNumRows() == 0) { // mark the table as empty
              tab.flags[tables_rfc[i].getIndex()] |= 1;
              tables.add(tables_rfc[i]);
            }
            else {
              tables.add(tables_rfc[i]);
              tab.flags[tables_rfc[i].getIndex()] &= ~1;
            }
          }
          if (tables.size() > 0) {
            tables_rfc = new TableParameter[tables.size()];
            tables_rfc = tables.toArray(tables_rfc);
          }
          else {
            tables_rfc = null;
          }
        }
        if (server.conn.throughput != null || monitorOn) {
          receivedBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
        }
        
        if (Trace.isOn(16)) {
          Trace.fireTrace(16,"[JCoRFC] DispatchRequest before RfcGetClientId(" + server.conn.getConnectionHandle() + ')'); //$JL-TRC$
        }
        
        server.conn.passport_bytes = server.conn.rfcHandle.RfcGetClientId();
        
        if (Trace.isOn(16)) {
          Trace.fireTrace(16,"[JCoRFC] DispatchRequest after RfcGetClientId(" + server.conn.getConnectionHandle() + "), received " //$JL-TRC$
          + (server.conn.passport_bytes == null ? "no passport" : "passport with length " + server.conn.passport_bytes.length)); //$JL-TRC$
        }
        
        server.conn.rfm_name = functionModule;
        server.conn.start_time = ttotal;
        if (server.conn.throughput != null || monitorOn) {
          server.conn.beginCall();
        }  
        
        // dispatch request to application
        if (Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] DispatchRequest before ServerWorker.dispatchRequest(" + functionModule + ')'); //$JL-TRC$
        try {
          server.dispatchRequest(function);
          if (callbackException != null) {
            throw callbackException;
          }
        }
        catch (Exception exc) {
          if (callbackException != null) {
            if (Trace.isOn(2))
              Trace.fireTrace(2, "[JCoRFC] dispatchRequest: due to exception during the callback (" + (callbackException.getCause() == null ? "<null>" : callbackException.getCause().toString()) + ") request is canceled"); //$JL-TRC$

            // close server connection on broken sends 
            server.sessionClosingInternal("Connection closed due to exception during a callback", true); //$JL-NLS$
            server.removeConnectionHandle();
            callbackException = null;
            throw new DispatchException();
          }
          String message = exc.getMessage();
          if (message == null || message.length() == 0)
            message = exc.toString();

          // in tRFC or bgRFC processing the exception is handed over as RfcException
          if ((server.getState() & 0x30) != 0) {
            if (Trace.isOn(2)) {
              Trace.fireTrace(2, "[JCoRFC] dispatchRequest in background transaction caught an application exception: " + exc.toString()); //$JL-TRC$
              Trc.criticalTrace("Exception thrown by application running in JCoServer", exc); //$JL-TRC$
            }
            throw new RfcException(1, message, 104, server.conn.getConnectionHandle(), false, exc); //$JL-EXC$         
          }

          if (exc instanceof AbapException) {
            AbapException jae = (AbapException) exc;
            
            if (Trace.isOn(16))
              Trace.fireTrace(16,"[JCoRFC] dispatchRequest caught an application ABAP exception: " + jae.getMessage()); //$JL-TRC$
            
            try {
              server.conn.rfcHandle.RfcRaiseErrorMessage(jae.getKey(), jae.getMessage(),
                                                         jae.getMessageClass(), jae.getMessageType(),
                                                         jae.getMessageNumber(), jae.getMessageParameters());
            }
            catch (RfcException re) {
              Trace.fireTrace(2,"[JCoRFC] dispatchRequest: RaiseErrorMessage failed: " + re); //$JL-TRC$
            }
            throw new DispatchException();
          }
          else if (exc instanceof AbapClassException) {
            AbapClassException ace = (AbapClassException)exc; 
            Trace.fireTrace(18,"[JCoRFC] dispatchRequest caught an application ABAP class exception: " + ace.getMessage()); //$JL-TRC$
            if (server.conn.rfcHandle.abapClassExceptionMode != AbapClassException.Mode.OFF) {
              try {
                if ("CX_REMOTE_APPL_ERROR".equals(ace.getClassName())) { //$JL-NLS$
                  DefaultAbapObject exceptionInstance = (DefaultAbapObject)ace.toAbapObject();
                  String destinationValue = exceptionInstance.getString("DESTINATION"); //$JL-NLS$
                  if (destinationValue == null || destinationValue.length() == 0) {
                    exceptionInstance.internalUpdateAttribute("DESTINATION", server.conn.rfcHandle.destination); //$JL-NLS$
                  }
                }
                server.conn.rfcHandle.raiseAbapClassException(ace);
              }
              catch (RfcException re) {
                Trace.fireTrace(2,"[JCoRFC] dispatchRequest: RaiseAbapClassException failed: " + re); //$JL-TRC$
              }
            }
            else {
              String abortMessage = ace.getClassName() + ": " + ace.getMessage(); //$JL-NLS$
              Trace.fireTrace(16,
                              "[JCoRFC] dispatchRequest: client does not expect ABAP class exceptions, sending a system failure instead: " + abortMessage); //$JL-TRC$
              abort(server, abortMessage);
            }
            throw new DispatchException();
          }
          else if (function.getException(message) != null) {
            if (Trace.isOn(16))
              Trace.fireTrace(16,"[JCoRFC] dispatchRequest caught an application exception: " + exc.toString()); //$JL-TRC$
            
            try {
              server.conn.rfcHandle.RfcRaise(message);
            }
            catch (RfcException re) {
              Trace.fireTrace(2,"[JCoRFC] dispatchRequest: Raise failed: " + re); //$JL-TRC$
            }
            throw new DispatchException();
          }
          // unknown java exception occured during execution of backend FM
          else {
            if (Trace.isOn(16))
              Trace.fireTrace(2,"[JCoRFC] dispatchRequest caught an application non-ABAP exception:", exc); //$JL-TRC$
            else if (Trace.isOn(2))
              Trace.fireTrace(2,"[JCoRFC] dispatchRequest caught an application non-ABAP exception: " + exc.toString()); //$JL-TRC$

            Trc.criticalTrace("Exception thrown by application running in JCoServer", exc); //$JL-TRC$
            abort(server, message);
            // the request is finished, dispatchRequest ends via DispatchException
            throw new DispatchException(); //$JL-EXC$
          }
        }
        catch (Error e) { // error thrown by the application
          String message = e.getMessage();
          Trace.fireTrace(2,"[JCoRFC] dispatchRequest caught an application error: " + (message == null ? e.toString() : message)); //$JL-TRC$
          
          Trc.criticalTrace("Error thrown by application running in JCoServer", e); //$JL-TRC$
          if((server.getState() & 0x30) != 0) {
            throw new RfcException(1, message == null ? e.toString() : message, 104, server.conn.getConnectionHandle(), false, e); //$JL-EXC$
          }
      
          abort(server, (message == null ? e.toString() : message));
          throw new DispatchException(); //$JL-EXC$
        }

        if (Trace.isOn(16))
          Trace.fireTrace(16,"[JCoRFC] DispatchRequest after ServerWorker.dispatchRequest(" + functionModule + ')'); //$JL-TRC$
        temp = System.currentTimeMillis();
        trequest = temp - tstart;
        tstart = temp;

        if((server.conn.state & 0x30) == 0) {
          if(exports_rfc != null) {
            ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exports_rfc.length);
            for(int i = 0; i < exports_rfc.length; i++) { //$JL-FOR_STAT$
              IRfcParameter param = refetchParameter(exp, exports_rfc[i]);
              if(param != null)
                exports.add(param);
            }
            if (exports.size() > 0) {
              exports_rfc = new IRfcParameter[exports.size()];
              exports_rfc = exports.toArray(exports_rfc);
            }
            else {
              exports_rfc = null;
            }
          }
          if(changings_rfc != null) {
            ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(changings_rfc.length);
            for(int i = 0; i < changings_rfc.length; i++) { //$JL-FOR_STAT$
              IRfcParameter param = refetchParameter(chn, changings_rfc[i]);
              if(param != null)
                changings.add(param);
            }
            if (changings.size() > 0) {
              changings_rfc = new IRfcParameter[changings.size()];
              changings_rfc = changings.toArray(changings_rfc);
            }
            else {
              changings_rfc = null;
            }
          }
          if(tables_rfc != null) {
            for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
              tables_rfc[i].setTable((DefaultTable)tab.odata[tab.metaData.oindex[tables_rfc[i].getIndex()]]);
            }
          }
          temp = System.currentTimeMillis();
          tmarshall += (temp - tstart);
          tstart = temp;
        }
        else { 
          tables_rfc = null;
          changings_rfc = null;
          exports_rfc = null;
        }

        if (Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] DispatchRequest before RfcSendData(").append(server.conn.getConnectionHandle()).append(", ");  //$JL-TRC$
          buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');  //$JL-TRC$
          Trace.fireTrace(16,buf.toString());   //$JL-TRC$ //$JL-FOR_STAT$
        }

        server.conn.rfcHandle.RfcSendData(exports_rfc, changings_rfc, tables_rfc);
        
        if (server.conn.throughput != null || monitorOn) {
          sentBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
        }

        if (Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] DispatchRequest after RfcSendData(").append(server.conn.getConnectionHandle()).append(", ");  //$JL-TRC$
          buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');  //$JL-TRC$
          Trace.fireTrace(16,buf.toString());   //$JL-TRC$ //$JL-FOR_STAT$
        }

        tmiddleware += (System.currentTimeMillis() - tstart);
      }
      catch (DispatchException de) {
        throw de;
      }
      catch (RfcException re) {
        throw re;
      }
      catch (Exception exc) {
        server.fireServerExceptionOccurred(exc);
        if (Trace.isOn(16))
          Trace.fireTrace(2,"[JCoRFC] dispatchRequest caught an exception:", exc); //$JL-TRC$
        else if (Trace.isOn(2))
          Trace.fireTrace(2,"[JCoRFC] dispatchRequest caught an exception: " + exc.toString()); //$JL-TRC$
        throw exc;
      }
      catch (Error err) {
        server.fireServerErrorOccurred(err);
        if (Trace.isOn(2))
          Trace.fireTraceCritical("[JCoRFC] dispatchRequest caught an error:", err); //$JL-TRC$
        throw err;
      }
      finally {
        ttotal = System.currentTimeMillis() - ttotal;
        if (server.conn.throughput != null) {
          synchronized (server.conn.throughput) {
            server.conn.throughput.num_calls++;
            server.conn.throughput.time_marshall       += tmarshall;
            server.conn.throughput.time_unmarshall     += tunmarshall;
            server.conn.throughput.time_middleware     += tmiddleware;
            server.conn.throughput.time_handle_request += trequest;
            server.conn.throughput.time_total          += ttotal;
            server.conn.throughput.num_sent_bytes      += sentBytes;
            server.conn.throughput.num_received_bytes  += receivedBytes;
            if (!monitorOn) {
              fireEndCall(server);
            }
          }
        }
        if (monitorOn) {
          server.conn.time_handle_request = trequest;
          server.conn.time_middleware     = tmiddleware;
          server.conn.time_total          = ttotal;
          server.conn.num_sent_bytes      = sentBytes;
          server.conn.num_received_bytes  = receivedBytes;
          fireEndCall(server);
        }
      }
    }
    
    private void fireEndCall(ServerWorker server) {
      try {
        server.conn.endCall();
      } catch (Throwable th) {
        Trace.fireTrace(2,"[JCoRFC] listen caught an exception or error of endCall() " + th.toString(), th); //$JL-TRC$
        if (th instanceof Exception)
          Trc.criticalTrace("Application has thrown an exception in endCall() ", (Exception)th); //$JL-TRC$
        else
          Trc.criticalTrace("Application has thrown an error in endCall() ", (Error)th); //$JL-TRC$                 
      }
    }

    /**
     * Pass a function call to the partner
     * @param name Name of function module to be called.
     */
    public void execute(ServerWorker server, String name, DefaultParameterList imp,
                        DefaultParameterList imptab, DefaultParameterList chn, DefaultParameterList exp,
                        boolean supportsASXML, AbapClassException.Mode classExceptionMode)
      throws JCoException //$JL-FOR_STAT$
    {
      long tstart = 0, ttotal = 0, tmiddleware = 0, tmarshall = 0, tunmarshall = 0, temp = 0;
      long receivedBytes = 0L;
      long sentBytes = 0L;
      
      if (Trace.isOn(8)) {
        Trace.fireTrace(8,"[JCoRFC] Executing " + name + " for handle " + server.conn.getConnectionHandle()); //$JL-TRC$
      }
      
      ttotal = System.currentTimeMillis();

      if (callbackException != null) {
        throw new JCoException(102, "JCO_ERROR_COMMUNICATION",
            "connection closed due to the previous failure", callbackException); //$JL-EXC$
      }

      if (server.conn.rfcHandle == null)
        throw new JCoException(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfcHandle==null encountered"); //$JL-EXC$

      try {
        if (converter == null)
          getAttributes(server.conn);
        tstart = System.currentTimeMillis();

        IRfcParameter[] imports_rfc    = null;
        IRfcParameter[] changings_rfc  = null;
        IRfcParameter[] exports_rfc    = null;
        TableParameter[] tables_rfc   = null;
        if (imp != null)  {
          ArrayList<IRfcParameter> imports = new ArrayList<IRfcParameter>(imp.metaData.numFields);
          for(int i = 0; i < imp.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(imp, i);
            if (param != null)
              imports.add(param);
          }
          if (imports.size() > 0) {
            imports_rfc = new IRfcParameter[imports.size()];
            imports_rfc = imports.toArray(imports_rfc);
          }
        }
        if (chn != null) {
          ArrayList<IRfcParameter> changings = new ArrayList<IRfcParameter>(chn.metaData.numFields);
          for(int i = 0; i < chn.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(chn, i);
            if(param != null)
              changings.add(param);
          }
          if (changings.size() > 0) {
            changings_rfc = new IRfcParameter[changings.size()];
            changings_rfc = changings.toArray(changings_rfc);
          }
        }
        if (imptab != null) {
          ArrayList<TableParameter> importTables = new ArrayList<TableParameter>(imptab.metaData.numFields);
          for(int i = 0; i < imptab.metaData.numFields; i++) { //$JL-FOR_STAT$
            if ((imptab.flags[i] & 8) == 0 && (imptab.flags[i] & 2) == 0)
              importTables.add(new TableParameter((DefaultTable)imptab.odata[imptab.metaData.oindex[i]],
                                          imptab.metaData.name[i], converter)); //$JL-FOR_STAT$
          }
          if (importTables.size() > 0) {
            tables_rfc = new TableParameter[importTables.size()];
            tables_rfc = importTables.toArray(tables_rfc);
          }
        }
        if (exp != null)  {
          ArrayList<IRfcParameter> exports = new ArrayList<IRfcParameter>(exp.metaData.numFields);
          for(int i = 0; i < exp.metaData.numFields; i++) { //$JL-FOR_STAT$
            IRfcParameter param = getParameter(exp,  i);
            if(param != null)
              exports.add(param);
          }
          if (exports.size() > 0) {
            exports_rfc = new IRfcParameter[exports.size()];
            exports_rfc = exports.toArray(exports_rfc);
          }
        }
        temp = System.currentTimeMillis();
        tmarshall = temp - tstart;
        tstart = temp;
        if (server.conn.passport_bytes != null) {
          if (Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Execute before RfcSetClientId(" + server.conn.getConnectionHandle() + ", " + server.conn.passport_bytes.length + ')'); //$JL-TRC$

          server.conn.rfcHandle.RfcSetClientId(server.conn.passport_bytes);

          if (Trace.isOn(16))
            Trace.fireTrace(16,"[JCoRFC] Execute after RfcSetClientId(" + server.conn.getConnectionHandle() + ", " + server.conn.passport_bytes.length + ')'); //$JL-TRC$
        }
        /* Standard execute */
        if (Trace.isOn(16)) {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Execute before RfcCall(").append(server.conn.getConnectionHandle()).append(", ");  //$JL-TRC$
          buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
          Trace.fireTrace(16,buf.toString());    //$JL-TRC$ //$JL-FOR_STAT$
          if (imports_rfc != null) {
            if (Trace.isOn(32)) {
              for(int i = 0; i < imports_rfc.length; i++) { //$JL-FOR_STAT$
                Trace.fireTrace(32,"[JCoRFC] Sent Parameter " + imports_rfc[i].getName());  //$JL-TRC$
              }
            }
          }
          if (tables_rfc != null) {
            if (Trace.isOn(32)) {
              for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                Trace.fireTrace(32,"[JCoRFC] Sent Table " + tables_rfc[i].getName()); //$JL-TRC$
              }
            }
          }
        }

        server.conn.rfcHandle.RfcCall(name, imports_rfc, exports_rfc, changings_rfc, tables_rfc, supportsASXML, classExceptionMode, null);
        
        if (server.conn.throughput != null || monitorOn) {
          sentBytes = countBytes(imports_rfc, changings_rfc, tables_rfc);
        }

        if (Trace.isOn(16))
        {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Execute after RfcCall(").append(server.conn.getConnectionHandle()).append(", "); //$JL-TRC$
          buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
          Trace.fireTrace(16,buf.toString());    //$JL-TRC$ //$JL-FOR_STAT$
          buf.reset();
          buf.append("[JCoRFC] Execute before RfcReceive(").append(server.conn.getConnectionHandle()).append(", "); //$JL-TRC$
          buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
          Trace.fireTrace(16,buf.toString());    //$JL-TRC$ //$JL-FOR_STAT$
          if (exports_rfc != null) {
            if (Trace.isOn(32)) {
              for(int i = 0; i < exports_rfc.length; i++) { //$JL-FOR_STAT$
                Trace.fireTrace(32,"[JCoRFC] Expecting Parameter " + exports_rfc[i].getName()); //$JL-TRC$
              }
            }
          }
          if (tables_rfc != null) {
            if (Trace.isOn(32)) {
              for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
                Trace.fireTrace(32,"[JCoRFC] Expecting Table " + tables_rfc[i].getName()); //$JL-TRC$
              }
            }
          }
        }

        server.conn.rfcHandle.RfcReceive(exports_rfc, changings_rfc, tables_rfc, server);
        if (changeAttributes) {
          getAttributes(server.conn);
        }

        if (server.conn.throughput != null || monitorOn) {
          receivedBytes = countBytes(exports_rfc, changings_rfc, tables_rfc);
        }

        if (Trace.isOn(16))
        {
          FastStringBuffer buf = new FastStringBuffer();
          buf.append("[JCoRFC] Execute after RfcReceive(").append(server.conn.getConnectionHandle()).append(", "); //$JL-TRC$
          buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length)); //$JL-TRC$
          buf.append(", ").append(changings_rfc == null ? "null" : Integer.toString(changings_rfc.length)); //$JL-TRC$
          buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')'); //$JL-TRC$
          Trace.fireTrace(16,buf.toString());    //$JL-TRC$ //$JL-FOR_STAT$
        }
        // reset current row counter of all returned tables to enable proper call-by-reference!
        if (tables_rfc != null) {
          for(int i = 0; i < tables_rfc.length; i++) { //$JL-FOR_STAT$
            tables_rfc[i].table.row = 0;
          }
        }
        tmiddleware = System.currentTimeMillis() - tstart;
      }
      catch (RfcException re) {
        JCoException ex;
        switch (re.getRc()) {
          case 2:
            ex =  new AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(),re.getMessageNumber(),re.getMessageParameters());
            break;
          case 24:
            AbapClassExceptionInfo classExceptionInfo = re.getClassExceptionInfo();
            ex = new AbapClassException(classExceptionInfo.getMessage(),
                                        classExceptionInfo.getName() == null ? classExceptionInfo.getExceptionInstance().getClassMetaData().getName() : classExceptionInfo.getName(),
                                        classExceptionInfo.getExceptionInstance(),
                                        classExceptionInfo.getRemoteContext());
            break;
          default:
            callbackException = re;
            ex = generateJCoException(re);
            break;
        }
        server.fireServerExceptionOccurred(ex);
        throw ex;
      }
      finally {
        ttotal = System.currentTimeMillis() - ttotal;
        if (server.conn.throughput != null) {
          synchronized (server.conn.throughput) {
            server.conn.throughput.num_calls++;
            server.conn.throughput.time_marshall       += tmarshall;
            server.conn.throughput.time_middleware     += tmiddleware;
            server.conn.throughput.time_unmarshall     += tunmarshall;
            server.conn.throughput.time_total          += ttotal;
            server.conn.throughput.num_sent_bytes      += sentBytes;
            server.conn.throughput.num_received_bytes  += receivedBytes;
          }
        }
      }
    }

    /**
     * Creates the session ID from the UUID of the RFC handle.
     */
    public String createSessionId(ServerConnection conn) {
      if (conn.rfcHandle == null)
        throw new JCoRuntimeException(133, "JCO_ERROR_INVALID_HANDLE", "Invalid rfcHandle==null encountered in createSessionId");
      
      return GUID.toString(conn.rfcHandle.rfc_uuid);
    }
  }
  
  protected int getMaxStartupDelay() {
    return mw_max_startup_delay;
  }

  protected static final String JCO_NAME                  = "jco.middleware.name"; //$JL-AOS$
  protected static final String JCO_VERSION               = "jco.middleware.version"; //$JL-AOS$
  private   static final String JCO_NATIVE_LAYER_VERSION  = "jco.middleware.native_layer_version"; //$JL-AOS$
  protected static final String JCO_SNC_LIB               = "jco.middleware.snc_lib"; //$JL-SNC$ //$JL-AOS$
  private   static final String JCO_WAIT_FOR_REQUEST_TIME = "jco.middleware.wait_for_request_time"; //$JL-AOS$
  private   static final String JCO_MW_MAX_STARTUP_DELAY  = "jco.middleware.max_startup_delay";//$JL-AOS$
  private   static final String JCO_MONITORING_MODE       = "jco.middleware.monitoring"; //$JL-AOS$
  private   static final String JRFC_TRACE                = "jrfc.trace"; //$JL-AOS$
  private   static final String CPIC_TRACE                = "cpic.trace"; //$JL-AOS$
  private   static final String JRFC_CLIENT_CONNECT_TIMEOUT = "jrfc.client_connect_timeout"; //$JL-AOS$
  private   static final String JCO_DELTA_MANAGEMENT      = "jco.delta_management"; //$JL-AOS$
  protected static final String JCO_JRA_CONN = "jco.jra_conn"; //$JL-AOS$
  

  public final String getProperty(String key) {
    return properties.getProperty(key);
  }
  
  
  public void setProperty(String key, String value) {
    if (key == null)
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "key is null and not allowed in setProperty(String key, String value)"); //$JL-EXC$
    
    if (key.equals(JCO_MONITORING_MODE)) {
      try {
        int iv = Integer.parseInt(value);
        if (iv != 0 && iv != 1) {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " must be 1 or 0."); //$JL-EXC$
        }
        monitorOn = (iv == 1);
        value = String.valueOf(iv);
      }
      catch (NumberFormatException ex) {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " is not an integer.", ex); //$JL-EXC$
      }
    }
    else if(key.equals(CPIC_TRACE)) {
      JCoRuntimeFactory.getRuntime().setPropertyValue(CPIC_TRACE, value);
    }
    else if(key.equals(JRFC_TRACE)) {
      JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_TRACE, value);
    }
    else if(key.equals(JRFC_CLIENT_CONNECT_TIMEOUT)) {
      JCoRuntimeFactory.getRuntime().setPropertyValue(JRFC_CLIENT_CONNECT_TIMEOUT, value);
    }
    else if(key.equals(JCO_DELTA_MANAGEMENT)) {
      try {
        int iv = Integer.parseInt(value);
        if (iv != 0 && iv != 1) {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_DELTA_MANAGEMENT + " must be 1 or 0."); //$JL-EXC$
        }
        RfcApi.setDeltaManagementState(iv == 1);
      }
      catch (NumberFormatException ex) {
        throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_DELTA_MANAGEMENT + " is not an integer.", ex); //$JL-EXC$
      }
    }
    else if(key.equals(JCO_MW_MAX_STARTUP_DELAY)) {
      if(value == null) {
        mw_max_startup_delay = 3600;
      }
      else {
        try {
          mw_max_startup_delay = Integer.parseInt(value);
          if(mw_max_startup_delay < 0) {
            mw_max_startup_delay = 3600;
          }
          else if(mw_max_startup_delay < 60) {
            if (Trace.isOn(2))
              Trace.fireTrace(2, "[JCoAPI] WARNING: The environmment tried to set the default maximum startup delay time for JCoServers to a value less than 60 seconds.", true); //$JL-NLS$ //$JL-TRC$
            mw_max_startup_delay = 60;
          }
        }
        catch (Exception ex) {
          throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MW_MAX_STARTUP_DELAY + " is not an integer.", ex); //$JL-EXC$
        }        
      }
    }
    
    if (value != null)
      properties.put(key, value);
    else
      properties.remove(key);
  }

  public static final boolean isMonitorOn() {
    return monitorOn;
  }

  private static final Properties properties = new Properties();
  static {
    properties.put(JCO_NAME,                  NAME);
    properties.put(JCO_VERSION,               VERSION);
    properties.put(JCO_WAIT_FOR_REQUEST_TIME, String.valueOf(wait_for_request_time));
    properties.put(JCO_MW_MAX_STARTUP_DELAY,  String.valueOf(mw_max_startup_delay));
    
    properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);      
    try {
      nativeLayer_version = RfcApi.RfcGetVersion(); //$JL-FM$

      properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
      if (Trace.isOn(4)) Trace.fireTrace(4, "[JCoRFC] Java RFC native layer version: " + nativeLayer_version); //$JL-TRC$
    }
    catch (Throwable t) {
      if (Environment.inStandalone()) { 
        JCoRuntime.nativeLibraryLoadFailure = true;
        throw new ExceptionInInitializerError("JCo initialization failed with " + t.toString()); //$JL-EXC$
      }
    }

    if(compareVersions(nativeLayer_version, REQUIRED_NATIVE_VERSION) < 0) {
      if (Environment.inStandalone()) { 
        JCoRuntime.nativeLibraryLoadFailure = true;
        JCoRuntime.nativeLibraryVersionInfo = new StringBuilder("Native library sapjco3 is too old. Found library ") //$JL-NLS$
          .append(JCoRuntime.nativeLibraryPath).append(" has version \"").append(nativeLayer_version) //$JL-NLS$
          .append("\", but required is at least version \"").append(REQUIRED_NATIVE_VERSION).append("\".").toString(); //$JL-NLS$ //$JL-TRC$
        throw new ExceptionInInitializerError(JCoRuntime.nativeLibraryVersionInfo); //$JL-EXC$
      }
      Trace.fireTrace(1, new StringBuilder(
                      "Native layer for JCo is too old to guarantee correct behavior. Found version \"") //$JL-NLS$
                .append(nativeLayer_version).append("\", but required is at least version \"").append(REQUIRED_NATIVE_VERSION).append("\".").toString()); //$JL-NLS$ //$JL-TRC$
      
    }
  }

  /**
   * Compares two dot separated version strings numerically, part by part.
   * A missing or empty version counts as "0"; unparsable versions compare as equal.
   */
  private static int compareVersions(String version1, String version2) {
    try {
      if (version1 == null) {
        if (version2 == null)
          return 0;
        if (version2.length() == 0)
          return -1;
        if (version2.equals("0"))
          return -1;
        version1 = "0";
      }
      if (version2 == null) {
        if (version1.length() == 0)
          return 1;
        if (version1.equals("0"))
          return 1;
        version2 = "0";
      }
      if (version1.length() == 0) {
        if (version2.length() == 0)
          return 0;
        if (version2.equals("0"))
          return -1;
        version1 = "0";
      }
      if (version2.length() == 0) {
        if (version1.equals("0"))
          return 1;
        version2 = "0";
      }
      int e1 = -1;
      int e2 = -1;
      int v1 = 0;
      int v2 = 0;
      do {
        int s1 = e1 + 1;
        int s2 = e2 + 1;
        e1 = version1.indexOf('.', s1);
        e2 = version2.indexOf('.', s2);
        if (e1 == -1)
          e1 = version1.length();
        if (e2 == -1)
          e2 = version2.length();
        v1 = Integer.parseInt(version1.substring(s1, e1));
        v2 = Integer.parseInt(version2.substring(s2, e2));
        if (v1 > v2)
          return 1;
        if (v1 < v2)
          return -1;
      } while (e1 < version1.length() && e2 < version2.length());
      if (e1 == version1.length() && e2 == version2.length())
        return 0;
      if (e1 == version1.length())
        return -1;
      return 1;
    }
    catch (NumberFormatException nfe) {
      return 0;
    }
  }
  
  public JCoMiddleware.Client getClientInterface() {
    return this.new JavaRfcClient();
  }

  public JCoMiddleware.Server getServerInterface() {
    return this.new JavaRfcServer();
  }

  protected JCoException generateJCoException(RfcException rex) {
    JCoException jex = null;
    switch (rex.getRc()) {
    case 3:
      jex = new JCoException(rex.getErrorGroup(), rex.getMessage(),
                             rex.getMessageClass(), rex.getMessageType(), rex.getMessageNumber(), rex.getMessageParameters(), rex,
                             rex.getSystemInfo()); //$JL-EXC$
      break;
    case 23:
      jex = new JCoException(135, rex.getMessage(), rex.getMessageClass(),
                             rex.getMessageType(), rex.getMessageNumber(), rex.getMessageParameters(), rex,
                             rex.getSystemInfo()); //$JL-EXC$
      break;
    default:
      jex = new JCoException(rex.getErrorGroup(), rex.getMessage(), null, '\u0000', null, null, rex, rex.getSystemInfo()); //$JL-EXC$
      break;
    }
    if (Trace.isOn(32))
      Trace.fireTrace(32, jex); //$JL-TRC$
    return jex;
  }

  protected JCoException generateJCoException(RfcInvalidConfigurationException ce)
  {
    JCoException jex = new JCoException(101, ce.getMessage(), ce); //$JL-EXC$
    if (Trace.isOn(32))
      Trace.fireTrace(32, ce); //$JL-TRC$
    return jex;
  }

  protected Codepage.CPMap getCodepage(String partner_codepage, int partner_pcs, String isoLanguage) {
    if (Trace.isOn(16))
      Trace.fireTrace(16, "[JCoRFC] getCodepage trying codepage " + partner_codepage); //$JL-TRC$
    Codepage.CPMap cpmap = Codepage.getCPMap(partner_codepage);
    if (cpmap == null && partner_pcs == 1) {
      if (Trace.isOn(2))
        Trace.fireTrace(2, "[JCoRFC] getCodepage trying logon language " + isoLanguage); //$JL-TRC$
      cpmap = Codepage.getCPMap(isoLanguage);
    }
    if (cpmap == null) {
      if (Trace.isOn(2))
        Trace.fireTrace(2, "[JCoRFC] getCodepage using default codepage 4102"); //$JL-TRC$
      cpmap = Codepage.getCPMap("4102");
      if (cpmap == null)
        cpmap = Codepage.getCPMap("4102");
    }
    if (Trace.isOn(16))
      Trace.fireTrace(16, "[JCoRFC] getCodepage returns partner codepage " + cpmap.codepage); //$JL-TRC$
    return cpmap;
  }

  protected long countBytes(IRfcParameter[] paramList, IRfcParameter[] changings, IRfcTable[] tables) {
    long numBytes = 0L;
    if (paramList != null) {
      for (int i = 0; i < paramList.length; i++) //$JL-FOR_STAT$
        numBytes += paramList[i].getNumBytes();
    }
    if (changings != null) {
      for (int i = 0; i < changings.length; i++) //$JL-FOR_STAT$
        numBytes += changings[i].getNumBytes();
    }
    if (tables != null) {
      for (int i = 0; i < tables.length; i++) //$JL-FOR_STAT$
        numBytes += (long)(tables[i].getNumRows() * tables[i].getRowLength());
    }
    return numBytes;
  }

  static final String[] rfc_return_codes = new String[] {
    "RFC_OK", "RFC_FAILURE", "RFC_EXCEPTION", "RFC_SYS_EXCEPTION", "RFC_CALL", "RFC_INTERNAL_COM", //$JL-NLS$
    "RFC_CLOSED", "RFC_RETRY", "RFC_NO_TID", "RFC_EXECUTED", "RFC_SYNCHRONIZE", "RFC_MEMORY_INSUFFICIENT", //$JL-NLS$
    "RFC_VERSION_MISMATCH", "RFC_NOT_FOUND", "RFC_CALL_NOT_SUPPORTED", "RFC_NOT_OWNER", "RFC_NOT_INITIALIZED", //$JL-NLS$
    "RFC_SYSTEM_CALLED", "RFC_INVALID_HANDLE", "RFC_INVALID_PARAMETER", "RFC_CANCELLED", "RFC_CONVERSION", //$JL-NLS$
    "RFC_INVALID_PROTOCOL", "RFC_IDLE_TIMEOUT", "RFC_UNKNOWN_EXCEPTION"}; //$JL-NLS$

  /**
   * Extracts the router string, i.e. everything in front of the last "/H/", from a host specification.
   */
  protected static String extractRouterString(String host) {
    if (host == null)
      return null;
    String routerString = null;
    int where = host.lastIndexOf("/H/"); //$JL-NLS$
    if (where > 0) {
      routerString = host.substring(0, where);
    }
    return routerString;
  }

  protected static String getPlainHost(String host, int hostNameOffset) {
    if (host == null)
      return null;
    String realHost = null;
    // cut off a following "/S/" part
    int where = host.indexOf("/S/", hostNameOffset); //$JL-NLS$
    if (where > 0) {
      realHost = host.substring(hostNameOffset, where);
    }
    else
      realHost = host.substring(hostNameOffset);
    return realHost;
  }

  private static class SecurityDataFactory {

    private static void createAuthorizationData(ServerConnection conn, boolean sncMode) {
      conn.authorizationData.reset();
      conn.authorizationData.setSSOTicket(conn.attributes.getSSOTicket());
      if (sncMode)
        conn.authorizationData.setAuthorizationData(0, conn.rfcHandle.RfcSncPartnerAclKey(), conn.rfcHandle.RfcSncPartnerName());
      else
        conn.authorizationData.setAuthorizationData(1, null, null);
    }

    private static ServerAuthenticationData[] createAuthenticationData(ServerConnection conn, boolean sncMode) { //$JL-COMP$
      ArrayList<ServerAuthenticationData> data = new ArrayList<ServerAuthenticationData>(2);
      String ssoTicket = conn.attributes.getSSOTicket();
      if (ssoTicket != null) {
        ServerAuthenticationData ssoData = new ServerAuthenticationData(JCoServerAuthenticationData.AuthenticationMode.SSO); //$JL-COMP$
        ssoData.setSSOTicket(ssoTicket);
        data.add(ssoData);
      }
      if (sncMode) {
        ServerAuthenticationData sncData = new ServerAuthenticationData(JCoServerAuthenticationData.AuthenticationMode.SNC); //$JL-SNC$ //$JL-COMP$
        sncData.setSNCData(conn.rfcHandle.RfcSncPartnerAclKey(), conn.rfcHandle.RfcSncPartnerName());
        data.add(sncData);
      }
      ServerAuthenticationData[] arr = new ServerAuthenticationData[data.size()];
      data.toArray(arr); 
      return arr;
    }
  }
  
  static DefaultListMetaData systemPrepareAttachGuiImports = new DefaultListMetaData("IMPORTS", 3); //$JL-AOS$
  static DefaultListMetaData systemPrepareAttachGuiExports = new DefaultListMetaData("EXPORTS", 4); //$JL-AOS$
  static DefaultListMetaData systemFinishAttachGuiImports = new DefaultListMetaData("IMPORTS", 3); //$JL-AOS$

  static
  {
    systemPrepareAttachGuiImports.add("DEBUG", 8, 4, 4, 3); //$JL-AOS$
    systemPrepareAttachGuiImports.add("GUI", 8, 4, 4, 3); //$JL-AOS$
    systemPrepareAttachGuiImports.add("SNC", 8, 4, 4, 3); //$JL-AOS$
    systemPrepareAttachGuiImports.lock();

    systemPrepareAttachGuiExports.add("SAPGUI_ID", 0, 32, 64, 5); //$JL-AOS$
    systemPrepareAttachGuiExports.add("START_GUI_COMMAND", 0, 1024, 2048, 5); //$JL-AOS$
    systemPrepareAttachGuiExports.add("SYSTEM_ID", 0, 32, 64, 5); //$JL-AOS$
    systemPrepareAttachGuiExports.add("SYSTEM_NR", 8, 4, 4, 5); //$JL-AOS$
    systemPrepareAttachGuiExports.lock();

    systemFinishAttachGuiImports.add("CONNECTSTRING", 0, 1024, 2048, 3); //$JL-AOS$
    systemFinishAttachGuiImports.add("MESSAGE", 0, 128, 256, 3); //$JL-AOS$
    systemFinishAttachGuiImports.add("SAPGUI_ID", 0, 32, 64, 2); //$JL-AOS$
    systemFinishAttachGuiImports.lock();
  }  
}
