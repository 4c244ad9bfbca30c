/*
 * Opens a TCP connection through an HTTP proxy with a CONNECT request and, when an
 * SSLSocketFactory is supplied, wraps the resulting tunnel in TLS to the target host.
 * createAndConnectProxySocket runs the steps in order: connect to the proxy, set a read timeout,
 * send the CONNECT request with optional Basic proxy credentials, then read the reply until a
 * blank line ends its header. The reply must start with an HTTP/1.0 or HTTP/1.1 2xx status,
 * otherwise an RfcException is raised and the proxy socket is closed. isEndTag is also used by
 * WebSocketDriver to find the end of its upgrade response header.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLSocketFactory;

final class ProxySocketUtil
{
    private static final String CONNECT = "CONNECT ";
    private static final String PROXY_BASIC = "Proxy-authorization: Basic ";
    /**
     * Compared against the first ten bytes of the reply, so any status from 200 to 299 is
     * accepted, e.g. "HTTP/1.1 204 ..." matches.
     */
    private static final String HEADER_HTTP11_2xx = "HTTP/1.1 2";
    private static final String HEADER_HTTP10_2xx = "HTTP/1.0 2";
    
    /**
     * Create a new {@link Socket} object to the given host and
     * port over a proxy connection.
     */
    protected static Socket createAndConnectProxySocket(String proxyHost, int proxyPort, String proxyUser, byte[] proxyPasswd,
                                                        String host, int port, SSLSocketFactory sf) throws IOException, RfcException
    {
        
        // Plain TCP connection to the proxy; TLS, if any, is only layered on after the tunnel is
        // established, so the CONNECT exchange itself is sent unencrypted.
        Socket proxySocket = new Socket(proxyHost, proxyPort);

        try
        {
            // The connect timeout might only be set for the proxySocket
            proxySocket.setSoTimeout(RfcIoOpenCntl.getClientConnectTimeout() * 1000);
            // The 32 KB wrapper is used only for this request and is flushed inside
            // sendCONNECTHandshake before the reply is read.
            sendCONNECTHandshake(host, port, proxyUser, proxyPasswd, new BufferedOutputStream(proxySocket.getOutputStream(), 32 * 1024));
            
            readCONNECTResponse(proxySocket.getInputStream());

            // The SSL socket is layered over the open tunnel with autoClose true, so closing it
            // also closes the proxy socket.
            if (sf != null)
                // use SSLSocketFactory to create SSL socket to host
                proxySocket = sf.createSocket(proxySocket, host, port, true);

            // The read timeout set above is still in effect here; WebSocketDriver.open replaces it
            // later by calling setDefaultSOTimeout.
            return proxySocket;
        }
        catch (RfcException | IOException e)
        {
        	// On any failure the proxy socket is closed, ignoring errors from the close, and the
        	// original exception is rethrown unchanged.
        	try
        	{
        		proxySocket.close();
        	}
        	catch (IOException ignore)
			{
				
			}
            throw e;
        }
    }
    
    /**
     * Builds the whole request in one StringBuilder and sends it as UTF-8 in a single write and
     * flush. For host H and port 443 without credentials it is "CONNECT H:443 HTTP/1.1", "Host: H"
     * and an empty line, each ended by CRLF.
     */
    private static void sendCONNECTHandshake(String host, int port, String proxyUser, byte[] proxyPasswd, OutputStream os) throws IOException
    {
        StringBuilder buf = new StringBuilder(256)
            .append(CONNECT)
            .append(host).append(':').append(port)
            .append(WebSocketDriver.HEADER_HTTP_BLANK)
            .append(WebSocketDriver.CRLF);

        buf.append(WebSocketDriver.HEADER_HOST)
           .append(host)
           .append(WebSocketDriver.CRLF);
        
        // Span of the Base64 credentials inside buf; both stay at -1 when no credentials are sent,
        // so the trace step below does no masking.
        int credentialStart = -1;
        int credentialEnd = -1;
        // The Basic header is sent only when both user and encrypted password are present;
        // otherwise it is omitted.
        if (proxyUser != null && proxyPasswd != null)
        {
            buf.append(PROXY_BASIC);
            credentialStart = buf.length();
            
            try
            {
                // The next line changes the array, so a copy is changed and the caller's array
                // stays untouched.
                proxyPasswd = proxyPasswd.clone();
                // Inverts the bits of byte 6 of the copy before decryption; an array shorter than
                // seven bytes fails here and is reported through the catch below.
                proxyPasswd[6] = (byte)~proxyPasswd[6]; 
                
	        	// Decrypts with AES using GUID.getProcessID() as the key, joins "user:password",
	        	// and encodes it as UTF-8 and then Base64, as Basic authentication expects.
	        	buf.append(Codecs.Base64.encode(
	        			new StringBuilder(80).append(proxyUser).append(':').append(Codecs.AES.decryptAsString(proxyPasswd, (SecretKey)GUID.getProcessID()))
	        			.toString().getBytes(Utf8ByteToCharConverter.UTF_8)));
	        	credentialEnd = buf.length();
	        	proxyPasswd = null;
            }
            catch (Throwable t)
			{
				// Any failure, including a wrong key or an object that is not a SecretKey, becomes
				// RfcIoException code 3 with the cause kept only as text.
				throw new RfcIoException(3, "Password decryption failed: " + t.toString());
			}
            buf.append(WebSocketDriver.CRLF);
        }
        
        // The empty line ends the request header; the proxy answers only after it.
        buf.append(WebSocketDriver.CRLF);
        os.write(buf.toString().getBytes(Utf8ByteToCharConverter.UTF_8));
        os.flush();
        if (Trace.isOn(64))
        {
            // the proxy credentials are not written to the trace
            StringBuilder traced = new StringBuilder(buf);
            // Replaces just the Base64 span with "***", so the rest of the request stays readable
            // in the trace.
            if (credentialStart >= 0)
                traced.replace(credentialStart, credentialEnd, "***");
            Trace.fireTrace(64, "Sent CONNECT Handshake: " + traced);
        }
    }
    
    /**
     * Reads the reply into a 500-byte buffer until isEndTag sees a header terminator at the end of
     * what was read, then checks the status. End of stream before the terminator, a terminator
     * never seen, or a non-2xx status each raise RfcException code 22 with the received text.
     */
    private static void readCONNECTResponse(InputStream is) throws IOException, RfcException
    {
        byte[] data = new byte[ 500 ]; // reserve space
        int len = 0; // read bytes
        int readOffset = 0;
        boolean endTagNotRead = true;
        while (readOffset < data.length)
        {
            // The end-tag test starts only after 9 bytes, which keeps isEndTag's lookback of up to
            // six bytes inside the array; the assignment keeps endTagNotRead current for the check
            // after the loop.
            if (readOffset < 9 || (endTagNotRead = !isEndTag(data, readOffset))) // end tag not read -> read next bytes
                len = is.read(data, readOffset, data.length - readOffset);
            else // end tag read
                break;
            if( len == -1 )
            {
            	throw new RfcException(22, "Proxy-Handshake failed: end of stream, read: " + readOffset + " bytes, " + 
						   					new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8), 102, 0, false);
            }
            readOffset += len;
        }
        // Only the first ten bytes are decoded, e.g. "HTTP/1.1 200 Connection established" gives
        // "HTTP/1.1 2".
        String sdata = new String(data, 0, 10, Utf8ByteToCharConverter.UTF_8);
        
        if (endTagNotRead)
        	throw new RfcException(22, "Proxy-Handshake failed: end tag not read: " + sdata, 102, 0, false);
        
        // Both HTTP versions pass, ignoring case; a reply such as "HTTP/1.1 407 ..." fails here.
        if(!sdata.equalsIgnoreCase(HEADER_HTTP10_2xx) && !sdata.equalsIgnoreCase(HEADER_HTTP11_2xx))
        {
            throw new RfcException(22, "Proxy-Handshake failed: response does not return a 2xx value: " + 
            		new String(data, 0, readOffset, Utf8ByteToCharConverter.UTF_8), 102, 0, false);
        }
    }
    
    /**
     * Reports whether the bytes just before readOffset end a header with a blank line: CR LF CR
     * LF, two LFs, two CRs, two UTF-8 NEL characters, or two UTF-8 line or paragraph separators.
     * Only the last bytes read are tested, so a terminator followed by more bytes in the same read
     * is not found. Callers keep readOffset at 9 or 129 or more, which covers the lookback of up
     * to six bytes.
     */
    protected static boolean isEndTag(byte[] data, int readOffset)
    {
        if(	data[readOffset-1] == 0x0A &&  // LF
            data[readOffset-2] == 0x0D &&  // CR 
            data[readOffset-3] == 0x0A &&  // LF 
            data[readOffset-4] == 0x0D )   // CR
            return true;
        else if(     data[readOffset-1] == 0x0A // LF 
                && data[readOffset-2] == 0x0A ) // LF
            return true;
        else if(    data[readOffset-1] == 0x0D // CR
                && data[readOffset-2] == 0x0D) // CR
            return true;
        else if(    data[  readOffset-1 ] == (byte)0x85  // two UTF-8 encoded NEL (U+0085)
                && data[readOffset - 2] == (byte)0xC2
                && data[readOffset - 3] == (byte)0x85
                && data[readOffset - 4] == (byte)0xC2
                )
            return true;
        else if(    (data[readOffset-1] == (byte)0xA9 || data[readOffset-1] == (byte)0xA8)  // two UTF-8 encoded U+2028 / U+2029
                && data[readOffset-2] == (byte)0x80
                && data[readOffset-3] == (byte)0xE2
                && (data[readOffset-4] == (byte)0xA9 || data[readOffset-4] == (byte)0xA8)
                && data[readOffset-5] == (byte)0x80
                && data[readOffset-6] == (byte)0xE2
                )
            return true;

        return false;
    }
}
