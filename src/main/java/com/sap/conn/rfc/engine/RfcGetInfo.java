/*
 * Carries the state of one receive operation: the parameter arrays searched by name, the name
 * being received, table bookkeeping, complex-parameter and message fields, and the receive buffer
 * description in fbInfo.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.BasXMLParser;
import com.sap.conn.jco.rt.DefaultRemoteContext;
import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;

final class RfcGetInfo {
   /**
    * Values for complexParameterState, which starts at STATE_XRFC_INITIAL.
    */
   static final int STATE_XRFC_INITIAL = 0;
   static final int STATE_XRFC_CHECK = 1;
   static final int STATE_XRFC_RECEIVING = 2;
   static final int STATE_XRFC_DISCARDING = 3;
   RfcValInfo fbInfo;
   IRfcParameter[] exporting_abap;
   IRfcParameter[] importing_abap;
   IRfcParameter[] changing_abap;
   IRfcTable[] tables;
   String name;
   int tab_fill;
   int tab_leng;
   int tab_usedLeng = -1;
   int numBytes;
   IRfcTable tab_tabh;
   IRfcTable tab_tabh_compr;
   IRfcTable tab_tabh_delta;
   int complexParameterState = 0;
   IRfcComplexParameter complexParameter;
   BasXMLParser basXmlParser;
   String msgId;
   char msgTy;
   String msgNo;
   String msgv1;
   String msgv2;
   String msgv3;
   String msgv4;
   /**
    * Each instance gets its own log entry object.
    */
   TableDeltaLogEntry dmLogEntry = new TableDeltaLogEntry();
   DefaultRemoteContext remoteContext = null;
   RepositoryProvider repositoryProvider;
}
