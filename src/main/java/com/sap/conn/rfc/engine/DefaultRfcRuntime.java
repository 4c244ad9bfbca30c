package com.sap.conn.rfc.engine;

import com.sap.conn.jco.rt.neo.CloudSocketFactory;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.RfcRuntime;
import com.sap.conn.rfc.api.RfcWebSocketAcceptInfo;
import com.sap.conn.rfc.driver.CpicDriver;
import com.sap.conn.rfc.driver.NeoSocketDriver;
import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.driver.RfcTypeDirectCpic;
import com.sap.conn.rfc.driver.RfcTypePlayback;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.driver.RfcTypeRegisterCpic;
import com.sap.conn.rfc.driver.WebSocketClientDriver;
import com.sap.conn.rfc.driver.WebSocketServerDriver;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.WrongChannelTypeException;

import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * The default implementation of {@link com.sap.conn.rfc.api.RfcRuntime}.
 */
public final class DefaultRfcRuntime implements RfcRuntime {

    /**
     * Created lazily by getRfcTraceWriter; the check has no synchronisation.
     */
    private DefaultRfcTraceWriter defaultRfcTraceWriter;

    /**
     * Returns the version of the CPIC layer.
     *
     * @return the version of the CPIC layer.
     */
    public String getVersion() {
        return CpicDriver.CpicGetVersion();
    }

    /**
     * Create RFC IO channel - subtype of CPIC channel driver
     *
     * @param currentControl the parameters to create the RFC IO channel (Client or Server)
     * @return the created RFC IO channel (Client or Server)
     * @throws com.sap.conn.rfc.exceptions.WrongChannelTypeException
     *          thrown if the channel type is unknown
     */
    public RfcDriver createChannel(RfcIoOpenCntl currentControl) throws WrongChannelTypeException {
        RfcDriver driver = null;
        // Maps the channel type code to its driver; types 0 and 1 share the direct CPIC driver.
        switch (currentControl.type) {
            case 0: //fall through
            case 1:
                driver = new RfcTypeDirectCpic(currentControl);
                break;
            case 2:
                driver = new NeoSocketDriver(currentControl);
                break;
            case 3:
                driver = new RfcTypePlayback(currentControl);
                break;
            case 4:
                driver = new RfcTypeRegisterCpic(currentControl);
                // Registered and WebSocket server channels also mark the control's own type, 'R'
                // or 'W'.
                currentControl.own_type = 'R';
                break;
            case 5:
                driver = new RfcTypeRecorder(currentControl);
                break;
            case 6:
                driver = new WebSocketClientDriver(currentControl);
                break;
            case 7:
                driver = new WebSocketServerDriver(currentControl);
                currentControl.own_type = 'W';
                break;
            default:
                // Any code outside 0 to 7 is rejected.
                throw new WrongChannelTypeException(currentControl.type);
        }
        return driver;
    }

    /**
     * Returns the current RFC trace writer.
     *
     * @return the current RFC trace writer.
     */
    public RfcTraceWriter getRfcTraceWriter() {
        if (null == defaultRfcTraceWriter) {
            defaultRfcTraceWriter = new DefaultRfcTraceWriter();
        }
        return defaultRfcTraceWriter;
    }

    /**
     * The default runtime ignores these hooks; they exist for other runtimes.
     */
    public void updateClientConnectionProperties(char rfc_type, Properties extensions) {
        //ignoring on default runtime
    }

    public void initializeHandle(RfcIoOpenCntl cntl) {
        // ignoring on default runtime
    }

    /**
     * change trace level
     *
     * @param level trace level
     * @return return code of the CPIC layer
     */
    public int changeCpicTraceLevel(int level) {
        return CpicDriver.changeCpicTraceLevel(level);
    }

    /**
     * change trace file
     *
     * @param filename the name of the file to which to write the trace output
     * @return return code of the CPIC layer
     */
    public int changeCpicTraceFile(String filename) {
        return CpicDriver.changeCpicTraceFile(filename);
    }

    /**
     * Enable/disable the possibility to switch on the trace remotely
     *
     * @param accept 0 = false, 1 = true
     * @return return code of the CPIC layer
     */
    public int setCpicAcceptRemoteTrace(int accept) {
        return CpicDriver.setCpicAcceptRemoteTrace(accept);
    }

    /**
     * Set trace level and file.
     *
     * @param level non-conditional trace level
     * @param filename the name of the file to which to write the trace output
     * @return return code of the CPIC layer
     */
    public int setCpicTrace(int level, String filename) {
        return CpicDriver.setCpicTrace(level, filename);
    }

    /**
     * change trace file size
     *
     * @param size the desired file size
     * @return return code of the CPIC layer
     */
    public int setCpicTraceFileSize(int size) {
        return CpicDriver.setCpicTraceFileSize(size);
    }

    public String getTraceFileName() {
        return CpicDriver.getTraceFileName();
    }

    public void setRfcTrace(boolean on_off) {
        RfcIoOpenCntl.setGeneralTrace(on_off);
    }

    public void setRfcConnectTimeout(int timeout_in_ms) {
        RfcIoOpenCntl.setClientConnectTimeout(timeout_in_ms);
    }

    /**
     * set maximum of conversations
     *
     * @param no_elem maximum number of conversations
     * @return result of the CPIC layer
     * @throws com.sap.conn.rfc.exceptions.RfcException if the limit could not be set
     */
    public int setCpicMaxConv(int no_elem) throws RfcException {
        return CpicDriver.setCpicMaxConv(no_elem);
    }

    /**
     * set timeout for outgoing connections
     *
     * @param timeout_in_ms timeout value to use
     * @return result of the CPIC layer
     */
    public int setCpicConnectTimeout(int timeout_in_ms) {
        return CpicDriver.setCpicConnectTimeout(timeout_in_ms);
    }

    /**
     * define the local ip address for outgoing connections
     *
     * @param local_ip_address the local ip adress
     * @return result of the CPIC layer
     */
    public int setCpicLocalAddress(String local_ip_address) {
        return CpicDriver.setCpicLocalAddress(local_ip_address);
    }

    public int setNISocketBufferSize(int no_elements) {
        return CpicDriver.setNIBufferSize(no_elements);
    }

    /**
     * sets the network address caching time-to-live value in seconds
     * @param dnsCacheTtl the new TTL value to set
     * @return result of the CPIC layer
     */
    public int setDNSCacheTTL(int dnsCacheTtl) {
        return CpicDriver.setDNSCacheTTL(dnsCacheTtl);
    }

    /**
     * gets the current time-to-live value in seconds of the network address cache
     * @return the current network address cache TTL value
     */
    public int getDNSCacheTTL() {
        return CpicDriver.getDNSCacheTTL();
    }

    /**
     * sets the network address caching time-to-live value for negative results in seconds
     * @param newDNSNegativeCacheTTL a new negative cache TTL value to set
     * @return result of the CPIC layer
     */
    public int setDNSNegativeCacheTTL(int newDNSNegativeCacheTTL) {
        return CpicDriver.setDNSNegativeCacheTTL(newDNSNegativeCacheTTL);
    }

    /**
     * gets the current time-to-live value in seconds of the negative network address cache
     * @return the current negative network address cache TTL value
     */
    public int getDNSNegativeCacheTTL() {
        return CpicDriver.getDNSNegativeCacheTTL();
    }

    public String getOwnCodepage() {
        return AbSysInfo.charset;
    }

    public boolean isLittleEndian() {
        // Always false here because intFormat is fixed to big endian.
        return AbSysInfo.SYSINT_LITTLE_ENDIAN == AbSysInfo.intFormat;
    }

    @Override
    public void setupRegKeepAlive(boolean pingActivate, boolean pingReply, int ping_reply_timeout_in_sec, int ping_period_in_sec, int ping_write_timeout_in_ms) throws RfcException {
        CpicDriver.setupRegKeepAlive(pingActivate, pingReply, ping_reply_timeout_in_sec, ping_period_in_sec, ping_write_timeout_in_ms);
    }

    /**
     * Launches the sap gui using the channel of the given control.
     *
     * @param currentControl to be used
     * @param executable the start command
     * @param connect_string the sap gui id
     * @param sid system id of the target system
     * @param instno system number
     * @return the status of launching the sap gui
     */
    public String[] launchSapGui(RfcIoOpenCntl currentControl, String executable, String connect_string, String sid, int instno) {
        // Works only when the control's channel is a CpicDriver; any other driver makes the cast
        // throw ClassCastException.
        return ((CpicDriver) currentControl.channel).launchSapGui(executable, connect_string, sid, instno);
    }

    /**
     * Creates a UUID.
     *
     * @return the UUID
     */
    public byte[] createUUID() {
        return CpicDriver.createUUID();
    }

    /**
     * Get gateway registration information
     *
     * @return GatewayRegInfo
     * @throws com.sap.conn.rfc.exceptions.RfcException if the information could not be retrieved
     */
    public GatewayRegInfo getGatewayRegInfo(RfcIoOpenCntl cntl) throws RfcException {
        return RfcTypeRegisterCpic.getGatewayRegInfo(cntl);
    }

    @Override
    public void setSocketFactory(CloudSocketFactory factory) {
        NeoSocketDriver.setSocketFactory(factory);
    }

    @Override
    public void setWebSocketSSLFactoryForDestination(String destinationName, SSLSocketFactory factory) {
        WebSocketClientDriver.setSSLSocketFactory(destinationName, factory);
    }

    @Override
    public void setDefaultWSPingCheckInterval(int newWsPingCheckInterval) {
        WebSocketClientDriver.setDefaultPingCheckInterval(newWsPingCheckInterval);
    }

    @Override
    public void setDefaultWSPingPongParams(int newWsPingPeriod, int newWsPongTimeout) {
        RfcWebSocketAcceptInfo.setDefaultWSPingPongParams(newWsPingPeriod, newWsPongTimeout);
    }

    @Override
    public void setJCoThreadGroup(ThreadGroup jcoThreadGroup) {
        WebSocketClientDriver.setThreadGroup(jcoThreadGroup);
    }

    @Override
    public String getProcessID() {
        //process id lies between the 4-character prefix and the first '_' of the trace file name
        String traceFileName = CpicDriver.getTraceFileName();
        return traceFileName.substring(4, traceFileName.indexOf('_'));
    }
}
