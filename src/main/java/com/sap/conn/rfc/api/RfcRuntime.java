package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.neo.CloudSocketFactory;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcTraceWriter;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.WrongChannelTypeException;

import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * The environment the RFC engine runs in: it creates the channel drivers and passes settings on to
 * the CPIC layer and the socket drivers.
 */
public interface RfcRuntime {

	/**
	 * Returns the version of the CPIC layer.
	 */
	String getVersion();

	/**
	 * Creates the channel driver for the channel type of the given control block.
	 */
	RfcDriver createChannel(RfcIoOpenCntl currentControl) throws WrongChannelTypeException;

	RfcTraceWriter getRfcTraceWriter();

	void updateClientConnectionProperties(char rfc_type, Properties extensions);

	void initializeHandle(RfcIoOpenCntl cntl);

	int changeCpicTraceLevel(int level);

	int changeCpicTraceFile(String filename);

	int setCpicAcceptRemoteTrace(int accept);

	int setCpicTrace(int level, String filename);

	int setCpicTraceFileSize(int size);

	String getTraceFileName();

	void setRfcTrace(boolean on_off);

	void setRfcConnectTimeout(int timeout);

	int setCpicMaxConv(int no_elem) throws RfcException;

	int setCpicConnectTimeout(int timeout_in_ms);

	int setCpicLocalAddress(String local_ip_address);

	int setNISocketBufferSize(int no_elements);

	int setDNSCacheTTL(int dnsCacheTtl);

	int getDNSCacheTTL();

	int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL);

	int getDNSNegativeCacheTTL();

	String getOwnCodepage();

	boolean isLittleEndian();

	void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms) throws RfcException;

	String[] launchSapGui(RfcIoOpenCntl currentControl, String executable, String connect_string, String sid, int instno);

	byte[] createUUID();

	/**
	 * Returns the gateway registration counters of the registered server behind the given control
	 * block, or null if it is not a registered server connection.
	 */
	GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException;

	void setSocketFactory(CloudSocketFactory factory);

	void setWebSocketSSLFactoryForDestination(String destinationName, SSLSocketFactory factory);

	void setDefaultWSPingCheckInterval(int newWsPingCheckInterval);

	void setDefaultWSPingPongParams(int newWsPingPeriod, int newWsPongTimeout);

	void setJCoThreadGroup(ThreadGroup jcoThreadGroup);

	/**
	 * Returns the id of the operating system process.
	 */
	String getProcessID();
}
