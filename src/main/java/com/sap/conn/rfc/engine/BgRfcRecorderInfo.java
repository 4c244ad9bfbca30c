/*
 * Accept info for recorder playback: fixed destination and description strings, nothing to
 * validate, and connection type 5, which DefaultRfcRuntime.createChannel maps to RfcTypeRecorder.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.exceptions.RfcException;

public final class BgRfcRecorderInfo extends RfcAcceptInfo {

  @Override
  public String getDestination() {
    return "BgRfc Recorder Playback"; //$JL-I18N$
  }

  @Override
  public String toString() {
    return "BgRfc Recorder Server for BgRfc"; //$JL-I18N$
  }

  @Override
  public void checkParameters() throws RfcException {
    // no parameter to check
  }

  @Override
  public int getConnectionType() {
    return 5; // recorder connection type
  }
}
