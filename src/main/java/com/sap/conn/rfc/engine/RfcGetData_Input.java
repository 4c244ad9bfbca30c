/*
 * Holds a connection control handle and a sender length, without behavior.
 */
package com.sap.conn.rfc.engine;

final class RfcGetData_Input {
	RfcIoOpenCntl handle;
	int senderLeng;
	
}
