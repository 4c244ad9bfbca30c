package com.sap.conn.rfc.api;

import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * A parameter of deep type, sent and received as an XML data stream.
 */
public interface IRfcComplexParameter extends IRfcParameter {

	/**
	 * Writes the value as XML data stream to the connection.
	 */
	void sendXmlDataStream(RfcIoOpenCntl act_cntl) throws RfcIoException;

	/**
	 * Called before the first piece of the received XML data.
	 */
	void receiveXmlDataStarted();

	/**
	 * Takes the next piece of the received XML data.
	 */
	void setXmlBytes(byte[] xmlBytes) throws RfcGetException;

	/**
	 * Called after the last piece of the received XML data; parses the value.
	 */
	void receiveXmlDataFinished() throws RfcGetException;
}
