package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARFCSSTATE;
import com.sap.conn.rfc.data.ARFCTIDStructure;
import com.sap.conn.rfc.data.ARfcSDataHeader;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.conn.rfc.exceptions.RfcRc;

/*
*  Transactional communication.
*
* ARFCSDATA tRFC-container class instance
* ARFCSTATE state table class instance
*/

public final class TRfc
{

  /**
   * Playback with state refresh
   */
  public static final int RFC_PB_WITH_STATE = 1;

  /**
   * Playback without state refresh
   */
  public static final int RFC_PB_CHECK = 2;

  /**
   * Do not instantiate
   */
  private TRfc()
  {}

/*
 *	function rfcQueueInsert
 *
 *	records the call into the ARFC data table and ships it
 *	together with the state table via ARFC_DEST_SHIP
 */

  static void rfcQueueInsert(RfcIoOpenCntl act_cntl,
                                    String function,
                                    IRfcParameter[] exporting,
                                    IRfcTable[] tables,
                                    String qname,
                                    String tid,
                                    boolean supportsASXML,
                                    AbapClassException.Mode classExceptionMode
                                   ) throws RfcException, RfcInvalidConfigurationException
  {

   ARFCSDATA arfcsdata = new ARFCSDATA(act_cntl,"DATA");
   ARFCSSTATE arfcstate = new ARFCSSTATE(act_cntl,"STATE");
   ARfcSDataHeader arfc_header = new ARfcSDataHeader();

   //get the state table
   DefaultTable state = arfcstate.getTable();

   // append the row to the table
   state.appendRow();

   //Split the tid into its various fields
   String[] tid_fields = ARFCTIDStructure.splitARFCFieldsFromTID(tid);
   arfc_header.setTIDFields(tid_fields);

   /* GUID */
   state.encodeCHAR(tid_fields[0],0);
   state.setEdited(0);

   /* timestamp */
   state.encodeCHAR(tid_fields[1],1);
   state.setEdited(1);

   /* destination */
   state.encodeCHAR(tid_fields[2],2);
   state.setEdited(2);

   /* program ID */
   state.encodeCHAR(tid_fields[3],3);
   state.setEdited(3);

   /* logical destination */
   arfc_header.setDestination(act_cntl.destination);
   state.encodeCHAR(act_cntl.destination, 4);
   state.setEdited(4);

   /* units of work: constant -> 1 */
   arfc_header.setLuwCounter(1);
   state.encodeNUM(1L,5);
   state.setEdited(5);

   /* function name */
   state.encodeCHAR(function,7);
   state.setEdited(7);

   /* records per unit of work: constant 1 */
   arfc_header.setBlockCounter(1);

   if(qname != null) {
     int strlen = qname.length();
     StringBuilder qFlagName = new StringBuilder(45 + strlen);
     qFlagName.append(new char[44]);
     qFlagName.append('I');

     // translate the queue name into uppercase
     for(int i=0; i< strlen; i++)
       qFlagName.append(Character.toUpperCase(qname.charAt(i)));

     // append the qflag to the state table
     state.encodeCHAR(qFlagName.toString(), 16);
     state.setEdited(16);
   }

   // encode the exporting, table and changing params into the arfc buffer
   rfcRecord(function,exporting, tables,arfcsdata,arfc_header, act_cntl, supportsASXML, classExceptionMode);


   try {
     RfcPut.ab_rfcput(act_cntl, 1284);
   }
   catch(RfcIoException ioEx) {
     if(act_cntl.trace){
       StringBuilder text = new StringBuilder(70);
       text.append("Error> rfcQueueInsert [");
       text.append(act_cntl.hrfc);
       text.append("] : failed to send ARFC_Agent container");
       text.append(JCoRuntime.CRLF);
       Trc.ab_rfctrc(text.toString());
     }
     throw new RfcException(ioEx);
   }

   // call ARFC_DEST_SHIP with the state and data tables
   TableParameter[] arfcTables = new TableParameter[2];
   arfcTables[0] = arfcstate;
   arfcTables[1] = arfcsdata;

   act_cntl.RfcCallReceive("ARFC_DEST_SHIP", null, null, null, arfcTables, function);

  } // rfcQueueInsert


  /*
   *	rfcRecord
   *
   */
  private static void rfcRecord(String function,
                                IRfcParameter[] exporting,
                                IRfcTable[] tables,
                                ARFCSDATA itab_h,
                                ARfcSDataHeader header,
                                RfcIoOpenCntl org_cntl,
                                boolean supportsASXML,
                                AbapClassException.Mode classExceptionMode
                               ) throws RfcException, RfcInvalidConfigurationException {

    if(org_cntl == null)
      throw new RfcException(RfcRc.RFC_INVALID_HANDLE,
                             "RFC handle is <null>",RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,0,true);

    RfcIoOpenCntl loc_cntl = null;
    try {
      loc_cntl = RfcIoControl.ab_rfcopen("<trfc client>",
                                                       org_cntl.destination,
                                                       3, null);
      if (loc_cntl == null)
        throw new RfcException(RfcRc.RFC_INVALID_HANDLE,
                               "RfcOpen for tRFC failed",RfcErrorGroup.RFC_ERROR_SYSTEM_FAILURE,0,true);

      // attach the data table and the header to the playback channel
      RfcTypePlayback cntl = (RfcTypePlayback)loc_cntl.channel;
      cntl.itab_h = itab_h;
      cntl.key = header;

      loc_cntl.setCodepage(org_cntl.getCodepage());
      loc_cntl.setCommunicationCodepage(org_cntl.getCommunicationCodepage());

      loc_cntl.pcs = org_cntl.pcs;
      loc_cntl.real_pcs = org_cntl.real_pcs;
      loc_cntl.trace = org_cntl.trace; // trace to the same things

      loc_cntl.destination = org_cntl.destination;
      loc_cntl.userid = org_cntl.userid;
      loc_cntl.own_type = org_cntl.own_type;
      loc_cntl.own_rel= org_cntl.own_rel;
      loc_cntl.rfc_role = org_cntl.rfc_role;
      loc_cntl.target = org_cntl.target;
      loc_cntl.hostname = org_cntl.hostname;
      loc_cntl.inetAddress = org_cntl.inetAddress;
      loc_cntl.mysapsso2 = org_cntl.mysapsso2;
      loc_cntl.th_client_id = org_cntl.th_client_id;

      loc_cntl.lang = org_cntl.lang;
      loc_cntl.version = org_cntl.version;
      loc_cntl.serializationFormatRead = org_cntl.serializationFormatRead;
      loc_cntl.serializationFormatWrite = org_cntl.serializationFormatWrite;
      loc_cntl.serializationFormatFix = org_cntl.serializationFormatFix;

      loc_cntl.stateless = false; // stateful connection

      // record the call into the playback channel
      loc_cntl.RfcCall(function, exporting, null, null, tables, supportsASXML, classExceptionMode, null);

   }finally { // close and release
      if(loc_cntl != null) {
        loc_cntl.RfcClose();
        RfcIoControl.release(loc_cntl);
      }
    }
  } // rfcRecord

} // class TRfc
