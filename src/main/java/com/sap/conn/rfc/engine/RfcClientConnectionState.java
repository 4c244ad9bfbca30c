/*
 * Copies the fields of an RfcIoOpenCntl into an RfcConnectionState at construction time, so the
 * values reflect the connection at that moment and do not follow later changes to scalar fields.
 * The fields are package-private and are set only by the constructor.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcConnectionState;
import com.sap.conn.rfc.driver.RfcDriverState;

public final class RfcClientConnectionState implements RfcConnectionState {

  private static final long serialVersionUID = 310720220902L;

  int type;
  String destination;
  RfcDriverState driverState;
  String communication_cp;
  char partner_type;
  String partner_rel;
  String kernel_rel;
  byte version;
  byte intformat;
  boolean isLittleEndian;
  byte floatformat;
  byte compression;
  String charset;
  String sysid;
  String licenseNr;
  int protocol;
  String target;
  String hostname;
  String mandt;
  String lang;
  String userid;
  String systnr;
  char logon_category;
  boolean trace;
  boolean snc;
  byte allocationType;
  boolean input;
  boolean output;
  boolean identified;
  byte pcs;
  byte real_pcs;
  byte ignoreConvErr;
  byte[] rfc_uuid;
  boolean rfc_uuid_set;
  int access_counter;
  byte[] th_client_id;
  int dmStartCounter;
  int dmCounter;
  String ipAddress;

  /**
   * Requires ctl.channel to be non-null, since the driver state is read from it.
   */
  RfcClientConnectionState(RfcIoOpenCntl ctl) {
    type = ctl.type;
    destination = ctl.destination;
    communication_cp = ctl.getCommunicationCodepage();
    partner_type = ctl.partner_type;
    partner_rel = ctl.partner_rel;
    kernel_rel = ctl.kernel_rel;
    version = ctl.version;
    intformat = ctl.intformat;
    isLittleEndian = ctl.isLittleEndian;
    floatformat = ctl.floatformat;
    compression = ctl.compression;
    charset = ctl.charset;
    sysid = ctl.sysid;
    licenseNr = ctl.licenseNr;
    protocol = ctl.protocol;
    target = ctl.target;
    hostname = ctl.hostname;
    // Stored as the textual host address, or null when the control block has no InetAddress.
    ipAddress = ctl.inetAddress != null ? ctl.inetAddress.getHostAddress() : null;
    mandt = ctl.mandt;
    lang = ctl.lang;
    userid = ctl.userid;
    systnr = ctl.systnr;
    logon_category = ctl.logon_category;
    trace = ctl.trace;
    snc = ctl.snc;
    allocationType = ctl.allocationType;
    input = ctl.input;
    output = ctl.output;
    identified = ctl.identified;
    pcs = ctl.pcs;
    real_pcs = ctl.real_pcs;
    ignoreConvErr = ctl.ignoreConvErr;
    // Stores a copy of the array, so later changes made through the control block
    // are not visible here.
    rfc_uuid = ctl.rfc_uuid != null ? ctl.rfc_uuid.clone() : null;
    rfc_uuid_set = ctl.rfc_uuid_set;
    access_counter = ctl.access_counter;
    // Unlike rfc_uuid, the same array reference is kept, so changes to the control block's client
    // id bytes are visible here.
    th_client_id = ctl.th_client_id;
    driverState = ctl.channel.getRfcDriverState();
    dmStartCounter = ctl.dmStartCounter;
    dmCounter = ctl.dmCounter;
  }
}
