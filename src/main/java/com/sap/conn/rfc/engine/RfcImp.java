/*
 * Reads individual received RFC containers from a connection and stores what they carry, either in
 * the connection control object or in the receive state of the current call. Almost every method
 * wraps a buffer of fixed or container length in an RfcValInfo, lets RfcGetImp.ab_rfcvalue fill it
 * from the stream, and then interprets the bytes. The header readers set protocol version, integer
 * and float format, code page and character size on RfcIoOpenCntl, and the string readers later
 * decode with that act_cntl.charset. Table, XML, basXML and class-exception handling spans several
 * containers through RfcGetInfo fields such as tab_*, complexParameterState and basXmlParser, so
 * these methods must be called in the order the containers arrive. Message detail containers
 * collect fields in RfcGetInfo until a text container throws them together as an RfcGetException.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.rt.BasXMLParser;
import com.sap.conn.jco.rt.DefaultRemoteContext;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcDeserializer;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcDeserializerSetActiveOnlyWrapper;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcDeserializerSetWrapper;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcGetRc;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.i18n.cp.ConvertXToC;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

/** 
 *  Container for some methods for "reading" received data. These methods fill up the {@link RfcGetInfo}
 *  and the connection control.
 */
public final class RfcImp {

  /**
   * Private so that this holder of static methods cannot be instantiated.
   */
  private RfcImp() {
  }

  /**
   * Reads a 16-byte conversation UUID into a fresh buffer. The first UUID seen on a connection is
   * stored in act_cntl. Every later one must match it byte for byte; otherwise a critical trace
   * with both UUIDs and the local and partner connection data is written, and a format error is
   * thrown.
   */
  static void ab_rfccheck_uuid(RfcIoOpenCntl act_cntl,int readleng) throws RfcGetException
  {
    byte[] uuid = new byte[16];

    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(uuid, uuid.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, readleng);
     
    // The rfc_uuid_set flag separates "nothing stored yet" from a stored UUID, so comparing only
    // starts from the second container onwards.
    if (!(act_cntl.rfc_uuid_set)) 
    { /* first uuid in connection */              
      act_cntl.rfc_uuid = uuid;
      act_cntl.rfc_uuid_set = true;
      if (act_cntl.trace) Trc.ab_rfctrc("UUID: ab_rfccheck_uuid take uuid over "+GUID.toString(act_cntl.rfc_uuid)+JCoRuntime.CRLF);
    }
    else 
    {
      if (act_cntl.trace) Trc.ab_rfctrc("UUID: ab_rfccheck_uuid compare uuid's "+GUID.toString(uuid)+JCoRuntime.CRLF);
      if (!GUID.equals(uuid, act_cntl.rfc_uuid))
      { /* uuids differ */
        StringBuilder sb = new StringBuilder(512);
        sb.append("Mismatch between rfc uuid's detected:").append(JCoRuntime.CRLF);
        sb.append("\town      uuid: ").append(GUID.toString(act_cntl.rfc_uuid)).append(JCoRuntime.CRLF);
        sb.append("\treceived uuid: ").append(GUID.toString(uuid)).append(JCoRuntime.CRLF);
        sb.append("Invalid Conversation Id?").append(JCoRuntime.CRLF);
        sb.append("Connection Data:").append(JCoRuntime.CRLF);
        sb.append("\tip  : ").append(AbSysInfo.ipAddress).append(JCoRuntime.CRLF);
        
        // The IPv6 line is written only when an IPv6 address is known, so the trace carries no
        // empty ipv6 entry.
        if (AbSysInfo.ipv6Address != null) {
            sb.append("\tipv6: " + AbSysInfo.ipv6Address).append(JCoRuntime.CRLF);
        }
        
        sb.append("\trip : ").append(act_cntl.target).append(JCoRuntime.CRLF);
        sb.append("\tdest: ").append(act_cntl.destination).append(JCoRuntime.CRLF);
        sb.append("\trfc_role: ").append(act_cntl.rfc_role).append(JCoRuntime.CRLF);
        Trc.criticalTrace(act_cntl, sb.toString());
        throw new RfcGetException(RfcGetRc.RFCGET_ERROR_FORMAT,
            "Invalid uuid detected own: "+GUID.toString(act_cntl.rfc_uuid)+" given: "+GUID.toString(uuid));
      }
    }
  }

  /**
   * Gathers the rows of an LZ-compressed table and unpacks them. Each call that is not the last
   * reads one container of leng bytes as a new row of a temporary LZTable. The last call
   * decompresses all gathered rows into tab_tabh, using tab_leng and the tab_usedLeng from
   * ab_rfctusedlen, and then drops the temporary table.
   */
  static void ab_rfctcontLZ(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng,boolean last) throws RfcGetException { 

    int rc = 0;

    if (last) {
      // With no target table or no gathered rows, the compressed buffer is dropped and the method
      // only traces and returns, without raising an error.
      if ((getinfo.tab_tabh == null) || (getinfo.tab_tabh_compr == null)) {
        getinfo.tab_tabh_compr = null;
        if (act_cntl.trace) Trc.ab_rfctrc("ab_rfctcontLZ :: Error : getinfo.tab_tabh(_compr)=NULL"+" (p="+getinfo.name+")"+JCoRuntime.CRLF);
        return;
      }
      rc = ItStream.decompress(getinfo.tab_tabh, getinfo.tab_tabh_compr,getinfo.tab_leng, getinfo.tab_usedLeng);
      // The byte count is the compressed size, for example 3 gathered rows of 1024 bytes give
      // 3072.
      getinfo.tab_tabh.setNumBytes(getinfo.tab_tabh_compr.getNumRows() * getinfo.tab_tabh_compr.getRowLength());
      if (rc != 0) {
        throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, "Error when decompressing LZ compressed table: "+rc);
      }
      // Clearing the temporary table means the next LZ table starts with a fresh LZTable in the
      // branch below.
      getinfo.tab_tabh_compr = null; 
    } 
    else { // not last
      if (getinfo.tab_tabh == null) {
        RfcValInfo valinfo = new RfcValInfo();
        // A null buffer of length 0 is how this class skips a container whose rows no table wants.
        valinfo.RfcSetValInfoScalar(null, 0);
        RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
        return;
      }

      // The temporary table is created lazily, on the first compressed row of a table.
      if (getinfo.tab_tabh_compr == null) { 
        getinfo.tab_tabh_compr = new LZTable("*LZ*");
      }
      RfcValInfo valinfo = new RfcValInfo();

      byte[] newLine = new byte[leng];
      valinfo.RfcSetValInfoScalar(newLine, leng);
      RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
      getinfo.tab_tabh_compr.appendRow(newLine);
    }
  } 

  /**
   * Reads a 4-byte object id for delta handling and turns it into an int with
   * RfcUtilities.byteArrayToInt.
   */
  static int receiveDeltaId(RfcIoOpenCntl act_cntl,int leng) throws RfcGetException
  {
    byte[] deltaInt = new byte[4];
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(deltaInt, deltaInt.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    int objId = RfcUtilities.byteArrayToInt(deltaInt);
    return objId;
  }

  /**
   * Reads into the delta log entry's own buffer, then lets the entry parse it. The buffer's size,
   * not leng, sets how many bytes are kept.
   */
  static void receiveDeltaLog(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = getinfo.dmLogEntry.deltaLogBuffer;
    valinfo.RfcSetValInfoScalar(buffer, buffer.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    getinfo.dmLogEntry.readFromBuffer();
  }

  /**
   * Handles XML complex-parameter containers according to the state that receiveXMLParameter sets.
   * In state 1 the opening tag names the parameter. In state 2 each container is appended to that
   * parameter. Returns true when the container was read here, and false without reading anything
   * in state 0 or 3, so the caller must deal with it.
   */
  static boolean receiveXMLData(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng) throws RfcGetException
  {
    switch(getinfo.complexParameterState) {
      case 1: // expecting the parameter name
        {
          RfcValInfo valinfo = new RfcValInfo();
          byte[] buffer = new byte[leng];
          valinfo.RfcSetValInfoScalar(buffer, leng);
          RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
          // the parameter name follows the first byte and ends at the closing '>' of the tag
          String parameterName
            = new String(buffer,1, Math.min(150, buffer.length - 1),  StandardCharsets.UTF_8);
          // For a buffer holding "<ABC>...", decoding from offset 1 gives "ABC>..." and the cut at
          // '>' leaves "ABC". A tag without '>' within 150 characters is kept whole.
          int where = parameterName.indexOf('>');
          if (where > -1) {
            parameterName = parameterName.substring(0, where);
          }

          // Escape sequences in the tag are decoded before matching, so the name compares in its
          // plain form.
          parameterName = unescapeName(parameterName);

          // Exporting parameters are searched before changing ones. The match ignores case, and
          // the first hit wins.
          boolean found = false;
          if (getinfo.exporting_abap != null) {
            for (int i = 0; i < getinfo.exporting_abap.length; i++) {
              if ((getinfo.exporting_abap[i].getType() == 42) // complex parameter
                  && (parameterName.equalsIgnoreCase(getinfo.exporting_abap[i].getName()))) {
                getinfo.complexParameter = (IRfcComplexParameter) getinfo.exporting_abap[i];
                found = true;
                break;
              }
            }
          }
          if (!found && getinfo.changing_abap != null) {
            for (int i = 0; i < getinfo.changing_abap.length; i++) {
              if ((getinfo.changing_abap[i].getType() == 42) // complex parameter
                  && (parameterName.equalsIgnoreCase(getinfo.changing_abap[i].getName()))) {
                getinfo.complexParameter = (IRfcComplexParameter) getinfo.changing_abap[i];
                found = true;
                break;
              }
            }
          }
          // The first buffer, opening tag included, is handed over as XML bytes, so the parameter
          // receives the document from its very start.
          if (found) {
            getinfo.complexParameterState = 2; // loading
            getinfo.complexParameter.receiveXmlDataStarted();
            getinfo.complexParameter.setXmlBytes(buffer);
            if (act_cntl.trace)
              Trc.ab_rfctrc("Receiving XML parameter: " + parameterName + JCoRuntime.CRLF);
          } else {
            // State 3 makes later data containers return false until receiveXMLParameter resets
            // the state to 0.
            getinfo.complexParameterState = 3; // discarding
            if (act_cntl.trace)
              Trc.ab_rfctrc("***Discarding unrequested XML parameter: " + parameterName
                  + JCoRuntime.CRLF);
          }
          return true;
        }
      case 2: // loading
        {
    	  RfcValInfo valinfo = new RfcValInfo();
          byte[] buffer = new byte[leng];
          valinfo.RfcSetValInfoScalar(buffer, leng);
          RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
          getinfo.complexParameter.setXmlBytes(buffer);
          return true;
        }
      // Covers state 0 (no XML parameter open) and state 3 (discarding).
      default:
    	  return false;
    }
  }

  /**
   * Called at each XML parameter boundary. From state 0 it starts waiting for a name. From state 2
   * it finishes loading and then resets. From state 1 or 3 it only resets to 0 and drops the
   * parameter reference.
   */
  static void receiveXMLParameter(RfcGetInfo getinfo) throws RfcGetException
  {
    switch (getinfo.complexParameterState) {
      case 0: // none
        getinfo.complexParameterState = 1; // expecting the parameter name
        break;
      case 2: // loading
        // Finishing must happen before the reset, because the reference is cleared right after.
        getinfo.complexParameter.receiveXmlDataFinished();
        // fall through
      default: {
        getinfo.complexParameterState = 0;
        getinfo.complexParameter = null;
      }
    }
  }

  /**
   * Ends a basXML parse by telling the parser that no more data follows, then releases it. A
   * parser error becomes a conversion error, and in that case basXmlParser stays set.
   */
  static void receiveBasXMLFinish(RfcGetInfo getInfo) throws RfcGetException {
    try {
      getInfo.basXmlParser.setFinished();
      getInfo.basXmlParser = null;
    } catch (XMLParserException xpe) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, xpe);
    }
  }

  /**
   * Reads the basXML header container. Its first byte must be 1 or 2, otherwise a format error is
   * thrown. A second byte of 1 selects compressed data. All serialization-aware parameters are
   * gathered into a name map for a new BasXMLParser, and the returned state tells the caller which
   * data method to use next.
   */
  static RfcGet.RfcGetState receiveBasXMLInit(RfcIoOpenCntl act_cntl,RfcGetInfo getInfo, int leng)
      throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] basXMLHeader = new byte[leng];
    valinfo.RfcSetValInfoScalar(basXMLHeader, leng);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    if (basXMLHeader[0] == 2 || basXMLHeader[0] == 1) {
      // For example, header bytes 2,1 give BASXML_COMPRESSED_DATA, and 1,0 give BASXML_DATA.
      RfcGet.RfcGetState rfcstate = basXMLHeader[1] == 1 ? RfcGet.RfcGetState.BASXML_COMPRESSED_DATA : RfcGet.RfcGetState.BASXML_DATA;
      // The map is keyed by exact name and put overwrites, so a changing or table parameter with
      // the same name as an exporting one replaces it.
      HashMap<String, SerializationAware> parameters = new HashMap<String, SerializationAware>();
      if (getInfo.exporting_abap != null) {
        for (int i = 0; i < getInfo.exporting_abap.length; i++) {
          if (getInfo.exporting_abap[i] instanceof SerializationAware) {
            parameters.put(getInfo.exporting_abap[i].getName(), (SerializationAware) getInfo.exporting_abap[i]);
          } else {
            if (act_cntl.trace) {
              Trc.ab_rfctrc("WARNING basXML Parser: Ignoring import/export parameter " + getInfo.exporting_abap[i].getName() + " as it is not basXML aware (" + getInfo.exporting_abap[i].getClass().getName() + ')' + JCoRuntime.CRLF);
            }
          }
        }
      }
      if (getInfo.changing_abap != null) {
        for (int i = 0; i < getInfo.changing_abap.length; i++) {
          if (getInfo.changing_abap[i] instanceof SerializationAware) {
            parameters.put(getInfo.changing_abap[i].getName(), (SerializationAware) getInfo.changing_abap[i]);
          } else {
            if (act_cntl.trace) {
              Trc.ab_rfctrc("WARNING basXML Parser: Ignoring changing parameter " + getInfo.changing_abap[i].getName() + " as it is not basXML aware (" + getInfo.changing_abap[i].getClass().getName() + ')' + JCoRuntime.CRLF);
            }
          }
        }
      }
      if (getInfo.tables != null) {
        for (int i = 0; i < getInfo.tables.length; i++) {
          if (getInfo.tables[i] instanceof SerializationAware) {
            parameters.put(getInfo.tables[i].getName(), (SerializationAware) getInfo.tables[i]);
          } else {
            if (act_cntl.trace) {
              Trc.ab_rfctrc("WARNING basXML Parser: Ignoring table parameter " + getInfo.tables[i].getName() + " as it is not basXML aware (" + getInfo.tables[i].getClass().getName() + ')' + JCoRuntime.CRLF);
            }
          }
        }
      }
      getInfo.basXmlParser = new BasXMLParser(parameters, getInfo.tables, act_cntl.trace, basXMLHeader[1] == 1);
      // Only on an accepted connection or inside a callback does receiving basXML switch the
      // connection itself to basXML.
      if (act_cntl.accepted || act_cntl.inCallback) {
        act_cntl.useBasXML = true;
      }
      return rfcstate;
    }
    throw new RfcGetException(RfcGetRc.RFCGET_ERROR_FORMAT, "Unknown binary XML format: " + basXMLHeader[0]);
  }

  /**
   * Each container's bytes go to the parser and are parsed at once, so the document is parsed
   * piece by piece. receiveBasXMLInit must have created the parser first.
   */
  static void receiveBasXMLData(RfcIoOpenCntl act_cntl,RfcGetInfo getInfo, int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    valinfo.RfcSetValInfoScalar(buffer, leng);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    getInfo.basXmlParser.setBytes(buffer);
    try {
      getInfo.basXmlParser.parse();
    } catch (XMLParserException xpe) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, "Error while parsing basXML document", xpe);
    }
  }

  /**
   * Compressed variant of receiveBasXMLData. Only setCompressedBytes is called here, with no
   * separate parse call. A decompression failure becomes a format error, and a parse failure
   * becomes a conversion error.
   */
  static void receiveBasXMLCompressedData(RfcIoOpenCntl act_cntl,RfcGetInfo getInfo, int leng)
      throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    valinfo.RfcSetValInfoScalar(buffer, leng);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    try {
      getInfo.basXmlParser.setCompressedBytes(buffer);
    } catch (DataFormatException dfe) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_FORMAT, "Error while decompressing compressed basXML document", dfe);
    } catch (XMLParserException xpe) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, "Error while parsing basXML document", xpe);
    }
  }

  /**
   * Builds a deserializer bound to the connection and the delta log entry. It registers every
   * serialization-aware parameter with it through visitor wrappers, and only then deserializes the
   * container. Importing parameters use the active-only wrapper; exporting, changing and table
   * parameters use the plain one.
   */
  static void receiveCbRfcSerializedData(RfcIoOpenCntl act_cntl,RfcGetInfo getInfo, int rfcid, int leng)
      throws RfcGetException {
    CbRfcDeserializer deserializer = new CbRfcDeserializer(act_cntl, getInfo.dmLogEntry);
    CbRfcDeserializerSetWrapper deserializerSetter = new CbRfcDeserializerSetWrapper(deserializer);
    if (getInfo.importing_abap != null) {
      CbRfcDeserializerSetActiveOnlyWrapper deserializerActiveOnlySetter 
        = new CbRfcDeserializerSetActiveOnlyWrapper(deserializer);
      for (IRfcParameter iRfcParameter : getInfo.importing_abap) {
        if (iRfcParameter instanceof SerializationAware) {
          ((SerializationAware) iRfcParameter).accept(deserializerActiveOnlySetter);
        } else {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING CbRfc Deserializer: Ignoring import/export parameter "
                + iRfcParameter.getName() + " as it is not CbRfc aware (" + iRfcParameter.getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
    }
    if (getInfo.exporting_abap != null) {
      for (IRfcParameter iRfcParameter : getInfo.exporting_abap) {
        if (iRfcParameter instanceof SerializationAware) {
          ((SerializationAware) iRfcParameter).accept(deserializerSetter);
        } else {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING CbRfc Deserializer: Ignoring import/export parameter "
                + iRfcParameter.getName() + " as it is not CbRfc aware (" + iRfcParameter.getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
    }
    if (getInfo.changing_abap != null) {
      for (IRfcParameter iRfcParameter : getInfo.changing_abap) {
        if (iRfcParameter instanceof SerializationAware) {
          ((SerializationAware) iRfcParameter).accept(deserializerSetter);
        } else {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING CbRfc Deserializer: Ignoring changing parameter "
                + iRfcParameter.getName() + " as it is not CbRfc aware (" + iRfcParameter.getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
    }
    if (getInfo.tables != null) {
      for (IRfcTable irfcTable : getInfo.tables) {
        if (irfcTable instanceof SerializationAware) {
          ((SerializationAware) irfcTable).accept(deserializerSetter);
        } else {
          if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING CbRfc Deserializer: Ignoring table parameter "
                + irfcTable.getName() + " as it is not CbRfc aware (" + irfcTable.getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
    }
    // Runs only after all parameters are registered, so incoming data can be matched to them.
    deserializer.cbRfcDeserializeParams(rfcid, leng);
  }

  /**
   * Same header check as receiveBasXMLInit, but the parser is built from the repository provider
   * with no parameter map, because the payload is a class exception rather than call parameters.
   */
  static RfcGet.RfcGetState receiveClassExceptionInit(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int leng)
      throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] basXMLHeader = new byte[leng];
    valinfo.RfcSetValInfoScalar(basXMLHeader, leng);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    if (basXMLHeader[0] == 2 || basXMLHeader[0] == 1) {
      RfcGet.RfcGetState rfcstate = basXMLHeader[1] == 1 ? RfcGet.RfcGetState.BASXML_COMPRESSED_DATA : RfcGet.RfcGetState.BASXML_DATA;
      getInfo.basXmlParser = new BasXMLParser(act_cntl.trace, basXMLHeader[1] == 1, getInfo.repositoryProvider);
      return rfcstate;
    }
    throw new RfcGetException(RfcGetRc.RFCGET_ERROR_FORMAT, "Unknown binary XML format: " + basXMLHeader[0]);
  }

  /**
   * Never returns normally. It throws either the exception built from the parser's class exception
   * info, with the remote context attached, or a conversion error if finishing the parse fails.
   */
  static void receiveClassExceptionEnd(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo) throws RfcGetException {
    // Destination and target are filled in before the context is attached to the thrown exception.
    if (getInfo.remoteContext != null) {
      getInfo.remoteContext.setDestination(act_cntl.destination);
      getInfo.remoteContext.setServerInstance(act_cntl.target);
    }
    try {
      getInfo.basXmlParser.setFinished();
      RfcGetException getException = new com.sap.conn.rfc.exceptions.RfcGetException(getInfo.basXmlParser.getAbapClassExceptionInfo());
      getException.setRemoteContext(getInfo.remoteContext);
      getInfo.basXmlParser = null;
      throw getException;
    } catch (XMLParserException xpe) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION, xpe);
    }
  }

  /**
   * Creates the shared remote context on first use, reads len bytes, decodes them with the
   * connection charset and passes the text to scanCallStack. The same context is later used by
   * receiveClassExceptionInfo and receiveClassExceptionEnd.
   */
  static void receiveCallStack(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int len) throws RfcGetException {
    if (getinfo.remoteContext == null) {
      getinfo.remoteContext = new DefaultRemoteContext();
    }
    getinfo.remoteContext.scanCallStack(valInfoForRemoteContext(act_cntl, len).convertToString(act_cntl.charset));
  }

  static void receiveClassExceptionInfo(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int len) throws RfcGetException {
    if (getinfo.remoteContext == null) {
      getinfo.remoteContext = new DefaultRemoteContext();
    }
    getinfo.remoteContext.scanClassExceptionInfo(valInfoForRemoteContext(act_cntl, len).convertToString(act_cntl.charset));
  }
  /**
   * Reads len bytes into a new buffer and returns the filled RfcValInfo, so the caller can convert
   * it to text.
   */
  private static RfcValInfo valInfoForRemoteContext(RfcIoOpenCntl act_cntl, int len) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(new byte[len], len);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, len);
    return valinfo;
  }
  /**
   * Receives one row of a compressed, non-LZ table. With a target table, rfc_getdata expands the
   * row to tab_leng bytes, the row is appended, and numBytes grows by the received length. Without
   * a target, the container is skipped and tab_fill drops by one. Returns true once the row count
   * reaches tab_fill.
   */
  static boolean ab_rfctcompr(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();

    int fill = 0;

    if (getinfo.tab_tabh == null)
    {
      valinfo.RfcSetValInfoScalar(null, leng);
      // When discarding, fill stays 0, so the result turns true when tab_fill reaches 0. For
      // example, tab_fill 3 is reached after three skipped rows.
      getinfo.tab_fill--;
      RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    }
    else
    {
      byte[] newLine = new byte[getinfo.tab_leng];
      RfcGetData_Input input = new RfcGetData_Input();
      valinfo.RfcSetValInfoScalar(newLine, getinfo.tab_leng);
      input.handle = act_cntl;
      input.senderLeng = getinfo.tab_leng;
      RfcGetImp.rfc_getdata(input, valinfo, leng, 2);
      getinfo.tab_tabh.appendRow(newLine);
      getinfo.numBytes+=leng;

      fill = getinfo.tab_tabh.getNumRows();
    }
    return fill>=getinfo.tab_fill;
  }

  /**
   * Receives uncompressed table content. With a target table, the whole container becomes one
   * appended row, and the result is true once the row count reaches tab_fill. Without a target,
   * the container may hold several rows, and tab_fill is reduced by their count.
   */
  static boolean ab_rfctcontent(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();

    int fill = 0;

    if (getinfo.tab_tabh == null)
    {
      // For example, leng 300 with tab_leng 100 counts 3 rows, so tab_fill drops by 3.
      int count = leng/getinfo.tab_leng;
      valinfo.RfcSetValInfoScalar(null, leng);

      // A container shorter than one row still counts as one row, so tab_fill always decreases.
      if (count < 1 ) {
        count = 1;
      }
      getinfo.tab_fill -= count;
      RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    }
    else
    {
      byte[] newLine = new byte[leng];
      valinfo.RfcSetValInfoScalar(newLine,  leng);
      RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
      getinfo.tab_tabh.appendRow(newLine);

      fill = getinfo.tab_tabh.getNumRows();
    }
    return fill>=getinfo.tab_fill;
  }

  /**
   * Reads 8 bytes, the row length followed by the row count, and resets the table receive state.
   * It then picks the target: a pending delta table with the same name, or else the first table in
   * tables whose name matches ignoring case. Returns true when the row count is 0, meaning the
   * table is already complete.
   */
  static boolean ab_rfctinfo(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();

    byte[] buffer = new byte[8];
    valinfo.RfcSetValInfoScalar(buffer, buffer.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    int tableng = RfcUtilities.byteArrayToInt(buffer);
    int tabfill = RfcUtilities.byteArrayToInt(buffer, 4);
    getinfo.tab_fill = tabfill;
    getinfo.tab_leng = tableng;
    getinfo.tab_tabh = null;
    
    if (getinfo.tab_tabh_delta != null) {
      // A pending delta table is used only for a matching name, and it is cleared either way, so
      // it applies to at most one table info container.
      if (getinfo.tab_tabh_delta.getName() == getinfo.name) {
        getinfo.tab_tabh = getinfo.tab_tabh_delta;
        if (act_cntl.trace) Trc.ab_rfctrc("Receiving full delta table: "+getinfo.name+JCoRuntime.CRLF);
      }
      getinfo.tab_tabh_delta = null;
    }

    if ((getinfo.tables != null) && (getinfo.tab_tabh == null)) {
      for (int i = 0; i < getinfo.tables.length; i++) {
        if (getinfo.tables[i].getName().equalsIgnoreCase(getinfo.name)) {
          getinfo.tab_tabh = getinfo.tables[i];
          if (act_cntl.trace) Trc.ab_rfctrc("Receiving table: "+getinfo.name+JCoRuntime.CRLF);
          break;
        }
      }
    }

    // The target is activated and cleared, so the rows that follow replace its old contents.
    // Capacity is reserved only when more than one row is announced.
    if (getinfo.tab_tabh != null) {
      getinfo.tab_tabh.setActive();
      getinfo.tab_tabh.clear();

      if (tabfill > 1) {
        getinfo.tab_tabh.ensureBufferCapacity(tabfill);
      }
    }
    else 
      if (act_cntl.trace) Trc.ab_rfctrc("***Discarding unrequested table: "+getinfo.name+JCoRuntime.CRLF);

    return 0 == tabfill;
  }

  /**
   * Reads the 4-byte used length that ab_rfctcontLZ later needs for decompression.
   */
  static void ab_rfctusedlen(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int leng) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[4];
    valinfo.RfcSetValInfoScalar(buffer, buffer.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, leng);
    getinfo.tab_usedLeng = RfcUtilities.byteArrayToInt(buffer);
  }

  /**
   * Reads the 8-byte RFC header. When read_conn_header_info is off, the bytes are read but
   * ignored. Bytes 0 to 3 hold version, integer format, float format and compression; bytes 4 to 7
   * are code-page digits.
   */
  static void ab_rfchead(RfcIoOpenCntl act_cntl,int readleng) throws RfcGetException
  {
    byte[] rfcHeader = new byte[8];
    RfcValInfo valinfo = new RfcValInfo();
    String	msg = null;
    valinfo.RfcSetValInfoScalar(rfcHeader, rfcHeader.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, readleng);
    if (!act_cntl.read_conn_header_info)
      return;
    act_cntl.version		= rfcHeader[0];
    act_cntl.intformat	= rfcHeader[1];
    // Only integer format 1 is treated as little endian; every other value counts as big endian.
    act_cntl.isLittleEndian = act_cntl.intformat == 1;
    act_cntl.floatformat	= rfcHeader[2];
    act_cntl.compression	= rfcHeader[3];
    // Adding '0' turns the digits into ASCII characters, for example bytes 1,2,3,4 become the
    // string "1234".
    rfcHeader[4] += '0';
    rfcHeader[5] += '0';
    rfcHeader[6] += '0';
    rfcHeader[7] += '0';
    try {
      act_cntl.charset = new String(rfcHeader,4,4,"US-ASCII");
    }
    catch (UnsupportedEncodingException ex) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
        "Failed to convert code page info of RFC header from binary format to String");
    }
    if (act_cntl.trace) {
      StringBuilder sb = new StringBuilder(60);
      sb.append("Received RFCHEADER [").append(act_cntl.hrfc).append("]: ");
      sb.append(Codecs.Hex.encode(act_cntl.version)).append('/');
      sb.append(AbSysInfo.intFormats[act_cntl.intformat]).append('/');
      sb.append(AbSysInfo.floatFormats[act_cntl.floatformat]).append('/');
      sb.append(AbSysInfo.compressionFormats[act_cntl.compression]).append('/');
      sb.append(act_cntl.charset).append(JCoRuntime.CRLF);
      Trc.ab_rfctrc(sb.toString());
    }
    // Versions above 5 are rejected before the compression value is checked.
    if( act_cntl.version > 5 )
    {
      msg = "Error: unsupported protocol version received [" + act_cntl.version + ']';
      if (act_cntl.trace) Trc.ab_rfctrc(msg + JCoRuntime.CRLF + JCoRuntime.CRLF);
      throw new RfcGetException(RfcGetRc.RFCGET_INVALID_PROTOCOL, msg);
    }
    // map the compression value to the character size in bytes
    switch (act_cntl.compression)
    {
      case 1:						act_cntl.pcs = 1;	break;
      case 5:						act_cntl.pcs = 2;	break;
      case 6:						act_cntl.pcs = 4;	break;
      // Only the values 1, 5 and 6 are accepted; any other value is a protocol error.
      default:	
        msg = "Error: invalid compression value " + act_cntl.compression + " received";
        if (act_cntl.trace) Trc.ab_rfctrc(msg + JCoRuntime.CRLF + JCoRuntime.CRLF);
        throw new RfcGetException(RfcGetRc.RFCGET_INVALID_PROTOCOL, msg);
    }
    // On the client side, a code page that differs from the previous communication code page
    // clears identified. Either way, the received code page becomes the communication code page.
    if(act_cntl.rfc_role=='C') {	// if we are a client
      if(!act_cntl.charset.equals(act_cntl.getCommunicationCodepage()))
        act_cntl.identified = false;
    }
    act_cntl.setCommunicationCodepage(act_cntl.charset);
    // real_pcs starts equal to pcs, and ab_rfcUnicodeHeader may later override it.
    act_cntl.real_pcs = act_cntl.pcs;
  }  

  /**
   * Reads the 11-byte Unicode header, which is ignored when read_conn_header_info is off. The
   * first four bytes are turned into ASCII digits as in ab_rfchead. Byte 4 sets the conversion
   * error behavior, and the low four bits of byte 6 give real_pcs.
   */
  static void ab_rfcUnicodeHeader(RfcIoOpenCntl act_cntl,int readleng) throws RfcGetException
  {
    byte[] rfcUnicodeHeader = new byte[11];
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(rfcUnicodeHeader, rfcUnicodeHeader.length);
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, readleng);
    if (!act_cntl.read_conn_header_info)
      return;
    // the first four bytes are the code page digits
    rfcUnicodeHeader[0] += '0';
    rfcUnicodeHeader[1] += '0';
    rfcUnicodeHeader[2] += '0';
    rfcUnicodeHeader[3] += '0';
    // The mask keeps the low four bits, for example 0x12 gives 2.
    act_cntl.real_pcs = (byte) (0x0f & rfcUnicodeHeader[6]);    // cs really allowed by both sides
    act_cntl.ignoreConvErr = rfcUnicodeHeader[4];               // how to behave when a unicode error occurs
    // The header is stored only when the shared character size is 2 while the base header
    // announced 1.
    if(act_cntl.real_pcs ==2 && act_cntl.pcs ==1) {
      act_cntl.unicodeHeader = rfcUnicodeHeader;
    }
    if (act_cntl.trace) {
      StringBuilder sb = new StringBuilder(80);
      sb.append("Received UNICODE-RFCHEADER [").append(act_cntl.hrfc).append("]: cp:");
      sb.append((char) rfcUnicodeHeader[0])
        .append((char) rfcUnicodeHeader[1])
        .append((char) rfcUnicodeHeader[2])
        .append((char) rfcUnicodeHeader[3])
        .append("/ce:");
      sb.append(AbSysInfo.conversionErrorBehavior[act_cntl.ignoreConvErr])
        .append("/et:");
      sb.append(rfcUnicodeHeader[5])
        .append("/cs:");
      sb.append(act_cntl.real_pcs)
        .append("/rc:0x");
      sb.append(Codecs.Hex.encode(rfcUnicodeHeader[7]))
        .append(Codecs.Hex.encode(rfcUnicodeHeader[8]))
        .append(Codecs.Hex.encode(rfcUnicodeHeader[9]))
        .append(Codecs.Hex.encode(rfcUnicodeHeader[10]));
      sb.append(JCoRuntime.CRLF);
      Trc.ab_rfctrc(sb.toString());
    }
  }  

  /**
   * Reads the container as a trimmed string and resolves it with InetAddress.getByName, which
   * accepts a literal address or a host name. Any failure becomes a conversion error that names
   * the value and the container id.
   */
  static void receiveIpAddress(RfcIoOpenCntl act_cntl,int rfcleng,int rfcid) throws RfcGetException
  {
    String value = readString(act_cntl,rfcleng,rfcid);
    try {
      act_cntl.inetAddress = InetAddress.getByName(value);
    } catch (Exception ex) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
        "Failed to call InetAddress.getByName(\""+value+"\") for container ID 0x"
          +Codecs.Hex.encode((char)rfcid), ex);
    }
  }

  /**
   * Sets the fixed own release. On the client side with a protocol version below 4, it checks
   * partner_rel: "702" or "710" raises the version to 4, as does any release starting above '7',
   * such as "800", while "701" turns basXML off. Any exception, for example from an empty
   * partner_rel, becomes a conversion error.
   */
  static void handleVersion(RfcIoOpenCntl act_cntl,int rfcid) throws RfcGetException
  {
    try {
      act_cntl.own_rel    = "753";              // now as constant only
      if (act_cntl.version < 4 && act_cntl.rfc_role == 'C') {
        // raise the protocol version if the partner release is 7.02 or higher
        if ((act_cntl.partner_rel.length() >= 3 
          && act_cntl.partner_rel.charAt(0) == '7'
          && (act_cntl.partner_rel.charAt(1) > '0' 
            || (act_cntl.partner_rel.charAt(1) == '0' && act_cntl.partner_rel.charAt(2) >= '2')))
            || act_cntl.partner_rel.charAt(0) > '7') {
          act_cntl.version = 4;
          // Clearing identified marks the connection as needing identification again after the
          // version change.
          act_cntl.identified = false;
          // The step to version 5 needs both the 0x800 bit in protocol and a non-zero
          // serializationFormatRead.
          if ((act_cntl.protocol & 0x800) != 0
              && act_cntl.serializationFormatRead != 0) {
            act_cntl.version = 5; // strict basXML only if the partner declares a serialization format
          }
        } else {
          act_cntl.useBasXML = false;
        }
      }
    }
    catch(Exception ex) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
        "Failed to handle container ID 0x" + Codecs.Hex.encode((char)rfcid), ex);
    }
  }

  /**
   * Reads the caller destination and splits it when its third-to-last character is '_' and there
   * are at least three '_'-separated tokens. The last two tokens become sysid and systnr, and the
   * rest, joined by '_', becomes the target. For example, "host_name_ABC_00" gives target
   * "host_name", sysid "ABC" and systnr "00". Otherwise the whole string is the target.
   */
  static void receiveCDestination(RfcIoOpenCntl act_cntl,int rfcleng) throws RfcGetException
  {
    String callerDestination = readString(act_cntl,rfcleng,8);
    try {
      if (callerDestination.length() > 3
        && callerDestination.charAt(callerDestination.length()-3) == '_') {
        StringTokenizer partnerSystemInfos = new StringTokenizer(callerDestination, "_");
        int tokenCount = partnerSystemInfos.countTokens();
        if(tokenCount > 2) {
          act_cntl.target = partnerSystemInfos.nextToken();
          tokenCount--;
          while(tokenCount > 2) {
            act_cntl.target += '_'+partnerSystemInfos.nextToken();
            tokenCount--;
          }
          act_cntl.hostname = null;
          act_cntl.sysid = partnerSystemInfos.nextToken();
          act_cntl.systnr = partnerSystemInfos.nextToken();
          // partner_type is set to '3' only if it has not been set before.
          if (act_cntl.partner_type == 0) {
            act_cntl.partner_type = '3';
          }
        } else {
          act_cntl.target = callerDestination;
          act_cntl.hostname = null;
        }
      } else {
        act_cntl.target = callerDestination;
        act_cntl.hostname = null;
      }
    }      
    catch(Exception e) 
    {
    }
  }

  /**
   * Reads the destination and trims trailing NUL and space characters. For example, "DEST  "
   * becomes "DEST", and a value made only of padding becomes "".
   */
  static void receiveDestination(RfcIoOpenCntl act_cntl,int rfcleng) throws RfcGetException
  {
    char[] value = readCharArray(act_cntl,rfcleng,6);
    // remove trailing padding characters
    int len = value.length;
    for (char ch; --len >= 0 && ((ch = value[len]) == 0 || ch == 32);)
      ;
    act_cntl.destination = len >= 0 ? new String(value, 0, ++len) : "";
  }

  /**
   * Reads the raw client id and keeps it only when the container is not empty, so an empty
   * container leaves the previous value in place.
   */
  static void receiveThClientIdEx( RfcIoOpenCntl act_cntl,int rfcleng ) throws RfcGetException
  { 
    byte[] tmp = new byte[rfcleng];
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar(tmp, tmp.length);		
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, rfcleng);
    if (tmp.length > 0) 
      act_cntl.th_client_id = tmp;
  }

  // collects the message details; the error text containers throw with the collected details
  static void ab_rfcerror(RfcIoOpenCntl act_cntl,RfcGetInfo getinfo,int rfcid,int rfcleng) throws RfcGetException
  {
    // The detail containers must arrive before 1025 or 1026, because the throw captures whichever
    // details are set at that moment. Ids not listed here are not read by this method.
    switch(rfcid)
    {
      case 1025:
        throw new RfcGetException(RfcGetRc.RFCGET_ERROR_EXCEPTION, readString(act_cntl,rfcleng,rfcid),
          getinfo.msgId, getinfo.msgTy, getinfo.msgNo, getinfo.msgv1, getinfo.msgv2, getinfo.msgv3, getinfo.msgv4);
      case 1026:
        throw new RfcGetException(RfcGetRc.RFCGET_ERROR_MESSAGE, readString(act_cntl,rfcleng,rfcid),
          getinfo.msgId, getinfo.msgTy, getinfo.msgNo, getinfo.msgv1, getinfo.msgv2, getinfo.msgv3, getinfo.msgv4);
      case 1041:
        // The message variables keep trailing blanks, because they use readCharArray directly,
        // while msgId and msgNo go through readString, which trims.
        getinfo.msgv1 = new String(readCharArray(act_cntl,rfcleng,rfcid));
        break;
      case 1042:
        getinfo.msgv2 = new String(readCharArray(act_cntl,rfcleng,rfcid));
        break;
      case 1043:
        getinfo.msgv3 = new String(readCharArray(act_cntl,rfcleng,rfcid));
        break;
      case 1044:
        getinfo.msgv4 = new String(readCharArray(act_cntl,rfcleng,rfcid));
        break;
      case 1045:
        getinfo.msgId = readString(act_cntl,rfcleng,rfcid);
        break;
      case 1046:
        getinfo.msgTy = readChar(act_cntl,rfcleng,rfcid);
        break;
      case 1047:
        getinfo.msgNo = readString(act_cntl,rfcleng,rfcid);
        break;
    }
  }

  /**
   * Reads the function name straight into the fbInfo value info of the receive state.
   */
  static void ab_rfcFunctionName(RfcIoOpenCntl act_cntl,RfcGetInfo info_p,int leng) throws RfcGetException
  {
    RfcGetImp.ab_rfcvalue(act_cntl,info_p.fbInfo, leng);
  }
  
  /**
   * Decodes escaped names. "_-" becomes '/', "_--" followed by two hex digits becomes that
   * character, and a '_' not followed by '-' stays '_'. For example, "A_-B" gives "A/B" and
   * "X_--41Y" gives "XAY". Names without "_-" are returned unchanged.
   */
  private static String unescapeName(String parameterName) throws RfcGetException {
    if (parameterName.indexOf("_-") >= 0) {
      int i = 0;
      int end = parameterName.length();
      StringBuilder escapedName = new StringBuilder(end);
      while (i < end) {
        if (parameterName.charAt(i) == '_') {
          ++i;
          if (parameterName.charAt(i) == '-') {
            ++i;
            if (parameterName.charAt(i) == '-') {
              try {
                escapedName.append((char) Codecs.Hex.decode(
                    parameterName.charAt(i + 1), parameterName.charAt(i + 2)));
                i += 3;
              } catch (Exception ex) {
                throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
                    "Illegal escape sequence _--" + parameterName.charAt(i+1) + parameterName.charAt(i+2) + " in parameterName encountered");
              }
            } else {
              escapedName.append('/');
            }
          } else {
            // The character after this '_' is not consumed here, so the next loop pass handles it.
            escapedName.append('_');
          }
        } else {
          escapedName.append(parameterName.charAt(i++));
        }
      }
      return escapedName.toString();
    } else {
      return parameterName;
    }
  }

  /**
   * Requires exactly 4 bytes and reads them with ab_rfcread directly. For a little-endian partner,
   * the byte order is reversed before byteArrayToInt converts it. Values -2 to 3 map to password
   * states; any other value leaves pwdState unchanged.
   */
  static void receivePasswordState(RfcIoOpenCntl act_cntl, int length) throws RfcGetException
  {
    if (length != 4) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_FORMAT,
        "Password state container should have a length of 4, not " + length);
    }
    byte[] pwStateBuffer = new byte[4];
    try {
      act_cntl.ab_rfcread(pwStateBuffer, 4, 0);
    } catch (RfcIoException rie) {
      throw new RfcGetException(rie);
    }
    if (act_cntl.isLittleEndian) {
      byte save = pwStateBuffer[0];
      pwStateBuffer[0] = pwStateBuffer[3];
      pwStateBuffer[3] = save;
      save = pwStateBuffer[1];
      pwStateBuffer[1] = pwStateBuffer[2];
      pwStateBuffer[2] = save;
    }
    int value = RfcUtilities.byteArrayToInt(pwStateBuffer);
    switch(value) {
      case -2:
        act_cntl.pwdState = PasswordState.CHANGE_NOT_ALLOWED;
        break;
      case -1:
        act_cntl.pwdState = PasswordState.CHANGE_NOT_TODAY;
        break;
      case 0:
        act_cntl.pwdState = PasswordState.CHANGE_NOT_REQUIRED;
        break;
      case 1:
        act_cntl.pwdState = PasswordState.INITIAL;
        break;
      case 2:
        act_cntl.pwdState = PasswordState.EXPIRED;
        break;
      case 3:
        act_cntl.pwdState = PasswordState.RULES_ENFORCED;
    }
  }

  /**
   * Looks up the converter for the code page and converts the bytes from offset up to offset plus
   * leng into characters.
   */
  public static char[] convertToCharArray(String charset, byte[] byteArray, int offset, int leng)
  {
    ConvertXToC converter = I18NConverters.getConvertXToC(charset);
    return converter.ConvertArr(byteArray, offset, offset + leng);
  }
  /**
   * Returns the first decoded character, or '\0' when nothing was decoded.
   */
  static char readChar(RfcIoOpenCntl act_cntl,int rfcleng,int rfcid) throws RfcGetException
  {
    char[] value = readCharArray(act_cntl,rfcleng,rfcid);
    return value.length > 0 ? value[0] : '\0';
  }

  /**
   * Trims trailing spaces only, not NULs as receiveDestination does. For example, "ABC  " becomes
   * "ABC", and all spaces become "".
   */
  static String readString(RfcIoOpenCntl act_cntl,int rfcleng,int rfcid) throws RfcGetException
  {
    char[] value = readCharArray(act_cntl,rfcleng,rfcid);
    // remove trailing padding characters
    int len = value.length;
    for (; --len >= 0 && value[len] == 32;);
    return len >= 0 ? new String(value, 0, ++len) : "";
  }

  /**
   * Converts valinfo.imp_leng bytes, the count recorded by the read, rather than the buffer
   * length. A conversion failure becomes a conversion error that names the container id in hex.
   */
  static char[] readCharArray(RfcIoOpenCntl act_cntl,int rfcleng,int rfcid) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] tmp = readByteArray(act_cntl,rfcleng,valinfo);
    try {
      return convertToCharArray(act_cntl.charset, tmp, 0, valinfo.imp_leng);
    } catch (Exception ex) {
      throw new RfcGetException(RfcGetRc.RFCGET_ERROR_CONVERSION,
        "Failed to convert container ID 0x" + Codecs.Hex.encode((char)rfcid), ex);
    }
  }

  /**
   * Allocates a buffer of the container length, fills it through ab_rfcvalue and returns it. The
   * caller's valinfo keeps the read details that readCharArray then uses.
   */
  static byte[] readByteArray(RfcIoOpenCntl act_cntl,int rfcleng, RfcValInfo valinfo) throws RfcGetException
  {
    byte[] tmp = new byte[rfcleng];
    valinfo.RfcSetValInfoScalar(tmp, tmp.length);		
    RfcGetImp.ab_rfcvalue(act_cntl,valinfo, rfcleng);
    return tmp;
  }
}
