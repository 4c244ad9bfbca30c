/*
 * Provides server-side TLS over a wrapped asynchronous socket channel: Future-based read and write
 * calls run on single-thread executors, pass through one server-mode SSLEngine, and move the
 * encrypted bytes to and from the wrapped channel. The first read or write runs the handshake
 * under a lock, and after it the peer certificate chain may be stored for getX509Certificate.
 * Reads keep undecoded bytes in peerNetData between calls and remember the last unwrap status, so
 * a partial record is completed on a later call. Writes wrap src once per call and block until
 * every encoded byte is sent. Closing sends the TLS close message through the same handshake loop
 * with one-second timeouts, then closes the socket and shuts down the executors; socket options
 * and addresses are delegated to the wrapped channel.
 */
package com.sap.conn.rfc.driver.input;

import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.driver.security.verify.WSHostnameVerifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/******************************************************************************
 * This class wraps an AsynchronousSocketChannel to provide TLS on top of it.
 *****************************************************************************/
public class TLSSocketChannelWrapperNIO extends AsynchronousSocketChannel {
	
	/**
	 * Group given to every executor thread; it is null when the three-argument constructor is
	 * used, and Thread then picks its default group.
	 */
	private ThreadGroup threadGroup;
	/**
	 * Set only at the end of the initial handshake when partner auth is not NONE; stays null if
	 * the peer sent no verified certificate.
	 */
	private Certificate[] peerCertificateChain;
	
	/**
	 * Parsed from the constructor's string by exact, case-sensitive constant name; any other value
	 * falls back to REQUEST.
	 */
	public enum TLS_SERVER_PARTNER_AUTH { NONE, REQUEST, REQUIRED }
	
	private final static String readExecutorName = "JCoTLSSocketNIO-ReadExec";
	/**
	 * Core size 0, at most 1 thread and an unbounded queue, so submitted reads run one at a time
	 * in submission order on a single thread that ends after 10 idle seconds.
	 */
	private final ExecutorService readExecutor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, // up to 1 thread 
	new LinkedBlockingQueue<Runnable>() /* basic task queue without limit */, 
	(r) ->  new Thread(this.threadGroup, r, readExecutorName)); // every single thread creation is done via dedicated thread creator function
	
	private final static String writeExecutorName = "JCoTLSSocketNIO-WriteExec";	
	/**
	 * Same single-thread setup as readExecutor, so writes run one at a time in order and never run
	 * in parallel with each other.
	 */
	private final ExecutorService writeExecutor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, 
	new LinkedBlockingQueue<Runnable>(), 
	(r) ->  new Thread(this.threadGroup, r, writeExecutorName)); 
	
	private final static String sslTaskExecutorName = "JCoTLSSocketNIO-SSLTask";
	/**
	 * Runs the engine's delegated handshake tasks handed out in doHandshake's NEED_TASK step.
	 */
	private final ExecutorService sslTaskExecutor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, 
	new LinkedBlockingQueue<Runnable>(), 
	(r) ->  new Thread(this.threadGroup, r, sslTaskExecutorName)); 

	/**
	 * The plain channel; all encrypted I/O, socket options and addresses go through it.
	 */
	private final AsynchronousSocketChannel clientChannel;
	/**
	 * One server-mode engine shared by the read path, the write path and the handshake loop.
	 */
	private final SSLEngine sslEngine;
	
	private TLS_SERVER_PARTNER_AUTH partner_auth;
	
	/**
	 * Encoded outgoing bytes; wrap fills it in write mode and writeToChannel flips it before
	 * sending.
	 */
	private ByteBuffer myNetData;
	/**
	 * Decoded bytes from readInternal's unwrap; it is cleared before each unwrap, so it holds the
	 * output of one unwrap only.
	 */
	private ByteBuffer peerAppData;
	/**
	 * Encoded incoming bytes from the socket; between calls it is left compacted in write mode and
	 * is flipped only around an unwrap.
	 */
	private ByteBuffer peerNetData;
	
	/**
	 * Volatile because the read and write threads both test it without the lock in
	 * checkInitialHandshake.
	 */
	private volatile boolean initialHandshakeDone = false;
	/**
	 * Makes close run its shutdown steps only once.
	 */
	private boolean isClosed = false;
	
	/**
	 * Pending write on clientChannel; it is non-null only while writeToChannel is still waiting
	 * for the socket.
	 */
	private Future<Integer> writeFuture;
	/**
	 * Pending read on clientChannel; if a timed get throws TimeoutException it stays set, so the
	 * next readFromChannel waits on the same read instead of starting a second one.
	 */
	private Future<Integer> readFuture;
	/**
	 * Status of the last unwrap in readInternal; BUFFER_UNDERFLOW forces a socket read on the next
	 * call even when bytes remain buffered.
	 */
	private Status resultReadStatus;

	public TLSSocketChannelWrapperNIO(final ThreadGroup threadGroup, final AsynchronousSocketChannel clientChannel, 
	final SSLContext sslContext, final String partner_auth_string) throws SSLException {
		super(clientChannel.provider());
		// The executor threads of this instance are created in its own thread group.
		this.threadGroup = threadGroup;
		this.clientChannel = clientChannel;
		
		// Server mode is set before beginHandshake, because the engine's mode cannot change once
		// handshaking has started.
		this.sslEngine = sslContext.createSSLEngine();
		this.sslEngine.setUseClientMode(false);
		
		// A null string means REQUEST, the same value used for unparseable strings.
		if (partner_auth_string == null) {
			partner_auth = TLS_SERVER_PARTNER_AUTH.REQUEST;
			if (Trace.isOn(4, true)) {
				Trace.fireTrace(4, "[JCoRFC] No partner auth given, used now: " + TLS_SERVER_PARTNER_AUTH.REQUEST.name());
			} 
		}
		else {
			try {
				// valueOf throws IllegalArgumentException for names such as "required" in lower
				// case, which the catch below turns into REQUEST.
				partner_auth = TLS_SERVER_PARTNER_AUTH.valueOf(partner_auth_string);
			}
			catch(Exception e) {
				if (Trace.isOn(1, true)) {
					Trace.fireTrace(1, "[JCoRFC] Error when converting partner auth " + partner_auth_string + " used now: " + TLS_SERVER_PARTNER_AUTH.REQUEST.name(), e);
				} 
				partner_auth = TLS_SERVER_PARTNER_AUTH.REQUEST;
			}
		}
		// NONE turns client auth off, REQUIRED makes a client certificate mandatory, and REQUEST
		// asks for one without failing when it is missing.
		switch (partner_auth) {
			case NONE:
				sslEngine.setWantClientAuth(false);
				break;
			case REQUIRED:
				sslEngine.setNeedClientAuth(true);
				break;
			default:
				sslEngine.setWantClientAuth(true);
		}
		if (Trace.isOn(8, true)) {
			Trace.fireTrace(8, "[JCoRFC] TLS_SERVER_PARTNER_AUTH is " + partner_auth);
		} 
		
		sslEngine.beginHandshake();
		
		// All three buffers start at the sizes proposed by the engine's current session.
		myNetData = getInitialPacketBuffer();
		peerNetData = getInitialPacketBuffer();
		peerAppData = getInitialApplicationBuffer();
	}
	
	public TLSSocketChannelWrapperNIO(final AsynchronousSocketChannel clientChannel, 
	final SSLContext sslContext, final String partner_auth_string) throws SSLException {
		// Delegates with a null thread group, so executor threads get Thread's default group.
		this(null, clientChannel, sslContext, partner_auth_string);
	}
	

	public ByteBuffer getInitialPacketBuffer() {
		// A null buffer makes enlargeBuffer allocate exactly the session's packet buffer size.
		return enlargePacketBuffer(sslEngine, null);
	}

	public ByteBuffer getInitialApplicationBuffer() {
		return enlargeApplicationBuffer(sslEngine, null);
	}
	
	/**
	 * Stops any executor not already shut down; shutdownNow also interrupts a running task.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (!this.sslTaskExecutor.isShutdown()) {
				this.sslTaskExecutor.shutdownNow();
			}
			if (!this.readExecutor.isShutdown()) {
				this.readExecutor.shutdownNow();
			}
			if (!this.writeExecutor.isShutdown()) {
				this.writeExecutor.shutdownNow();
			}
		} finally {
			super.finalize();
		}
	}	

	/**
	 * Only the Future-based read and write of a single buffer are implemented; the callback and
	 * scatter/gather variants throw.
	 */
	@Override
	public <A> void read(ByteBuffer dst, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Integer, ? super A> handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Future<Integer> read(final ByteBuffer dst) {
		// The Future yields readInternal's result: the number of decoded bytes put into dst, 0
		// when more encrypted input is needed, or -1 once the connection is closed.
		return this.readExecutor.submit(() -> { return this.readInternal(dst); });
	}

	/**
	 * Reads from the socket only when needed, then unwraps buffered bytes until one record
	 * decodes. Example: peerNetData holds a full 100-byte record plus 20 bytes of the next; the OK
	 * unwrap copies the first record into dst and compaction leaves 20 bytes at position 20; the
	 * next call unwraps them without reading, gets BUFFER_UNDERFLOW and returns 0; the call after
	 * that reads more because resultReadStatus is BUFFER_UNDERFLOW. dst needs room for a whole
	 * decoded record, otherwise put throws BufferOverflowException.
	 */
	private Integer readInternal(final ByteBuffer dst) throws InterruptedException, ExecutionException, SSLException, IOException, TimeoutException {
		// Start the TLS handshake if necessary
		checkInitialHandshake();
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Start readInternal" + (this.resultReadStatus != null ? " with " + this.resultReadStatus : ""));
		} 

		// Read from client if necessary
        if (this.resultReadStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
			// The partial record left by the underflow sits compacted at the buffer's start, so
			// new socket bytes are appended after it.
			if (this.readFromChannel(0, null) == -1) {
				// Close connection if no more data
				handleEndOfStream();
				return -1;
			}
        }
        else {
        	// Position 0 in write mode means nothing is buffered; no remaining bytes in read mode
        	// means everything was consumed. Leftover bytes compacted after an OK unwrap skip the
        	// socket read.
        	if (peerNetData.position() == 0 || !peerNetData.hasRemaining()) {
        		peerNetData.clear();
        		if (this.readFromChannel(0, null) == -1) {
    				// Close connection if no more data
    				handleEndOfStream();
    				return -1;
    			}
        	}
        }
        
        // Remember start position of dst
        int dstStartPos = dst.position();
        
		// Switches to read mode for unwrap; each exit path below compacts back to write mode,
		// except BUFFER_OVERFLOW, which retries on the same input.
		peerNetData.flip();
		while (peerNetData.hasRemaining()) {
			peerAppData.clear();
			SSLEngineResult result = sslEngine.unwrap(peerNetData, peerAppData);
			this.resultReadStatus = result.getStatus();
			switch (this.resultReadStatus) {
				// Returns after the first successful record even if more bytes remain; compact
				// keeps them for the next call.
				case OK:
					peerAppData.flip();
					dst.put(peerAppData);
					peerNetData.compact();
					 // Return the amount of read bytes
					return dst.position() - dstStartPos;
				// The enlarged buffer is new and empty, and peerNetData is still in read mode, so
				// the loop retries the same unwrap.
				case BUFFER_OVERFLOW:
					final int previousAppDataCapacity = peerAppData.capacity();
					peerAppData = enlargeApplicationBuffer(sslEngine, peerAppData);
					if (Trace.isOn(16)) {
						Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] BUFFER_OVERFLOW at read, enlarged peerAppData size from " + previousAppDataCapacity + " to " + peerAppData.capacity());
					} 
					break;
				// rc is always 0 here, because any OK unwrap has already returned.
				case BUFFER_UNDERFLOW:
					peerNetData.compact();
					final int previousNetDataCapacity = peerNetData.capacity();
					peerNetData = handleBufferUnderflow(sslEngine, peerNetData);
                	final int rc = dst.position() - dstStartPos;
					if (Trace.isOn(16)) {
						Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] BUFFER_UNDERFLOW at read, enlarged peerNetData size from " + previousNetDataCapacity + " to " + peerNetData.capacity() + ", return: " + rc);
					} 
					return rc;
				// close sends the server's close message when the initial handshake is done, then
				// closes the socket and the executors.
				case CLOSED:
					if (Trace.isOn(16)) {
						Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Client wants to close connection");
					} 
					close();
					if (Trace.isOn(16)) {
						Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Channel is closed");
					} 
					return -1;
				default:
					throw new IllegalStateException("Invalid SSL status: " + this.resultReadStatus);
			}
		}
        
        // Return the amount of read bytes
		return dst.position() - dstStartPos;
	}

	/**
	 * A zero timeout or null unit blocks until the read completes. The read always targets the
	 * current peerNetData field, which may have been replaced by a larger buffer.
	 */
	private Integer readFromChannel(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Read SSL/TLS encoded data from the client
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] About to read from client");
		} 
		if (this.readFuture == null) {
			this.readFuture = clientChannel.read(peerNetData);
		}
		// -1 here means the wrapped channel reached end of stream.
		int rc = (unit == null || timeout == 0) ? this.readFuture.get() : this.readFuture.get(timeout, unit);
		this.readFuture = null;
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Read from client " + rc + " bytes");
		} 
		return rc;
	}

	/**
	 * Double-checked under the instance lock, so a read and a write arriving together run only one
	 * handshake. A failure throws SSLException and leaves the flag false, so a later call runs
	 * doHandshake again.
	 */
	private void checkInitialHandshake() throws InterruptedException, ExecutionException, SSLException, TimeoutException {
		// Start the TLS handshake if necessary
		if (this.initialHandshakeDone) {
			return;
		}
		synchronized(this) {
			if (this.initialHandshakeDone) {
				return;
			}
			if (!doHandshake(0, null)) {
				throw new SSLException("Handshake failed");
			}
			if (Trace.isOn(16)) {
				Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] checkInitialHandshake was successful");
			} 
			this.initialHandshakeDone = true;
			if (Trace.isOn(2)) {
				// The local certificate check only produces trace output, so it runs only when
				// that trace level is on.
				checkLocalServerCertificates();
			}
		}
	}

	/**
	 * Drives the engine by its handshake status until FINISHED or NOT_HANDSHAKING; it serves both
	 * the initial handshake and close, where closeOutbound has put the engine into wrap state for
	 * the close message. It returns false only on end of stream with both engine directions done,
	 * or on a CLOSED unwrap after outbound is done; errors instead close outbound and let the loop
	 * send the closing message.
	 */
	private boolean doHandshake(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, SSLException, TimeoutException {
		// Start the TLS handshake if necessary
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] About to do handshake, initialHandshakeDone: " + this.initialHandshakeDone);
		} 
		
		ByteBuffer myAppData = getInitialApplicationBuffer();
		// Shadows the peerAppData field, so data produced by unwrap during the handshake never
		// reaches a read caller.
		ByteBuffer peerAppData = getInitialApplicationBuffer();
		
		// Both net buffers are emptied, so any bytes already buffered before the handshake are
		// dropped.
		myNetData.clear();
		peerNetData.clear();

		Status resultStatus = null;
		HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();
		SSLEngineResult result;
		handshakeLoop:
		while (handshakeStatus != HandshakeStatus.FINISHED && handshakeStatus != HandshakeStatus.NOT_HANDSHAKING) {
			switch (handshakeStatus) {
				case NEED_UNWRAP:
					// Reads only when nothing is buffered or the last unwrap underflowed;
					// otherwise leftover bytes, such as a second handshake message from the same
					// socket read, are unwrapped first.
					if (peerNetData.position() == 0 || (resultStatus != null && resultStatus == Status.BUFFER_UNDERFLOW)) {
						// Read SSL/TLS encoded data from the client
						if (this.readFromChannel(timeout, unit) == -1) {
							// The channel has reached end-of-stream
							if (sslEngine.isInboundDone() && sslEngine.isOutboundDone()) {
								if (Trace.isOn(16)) {
									Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] UNWRAP at handshake failed since sslEngine in- and outbound is done");
								} 
								return false;
							}
							try {
								sslEngine.closeInbound();
							}
							catch (SSLException e) {
								if (Trace.isOn(4)) {
									Trace.fireTrace(4, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] UNWRAP at handshake failed: The engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream", e);
								} 
							}
							// With both directions closed, the next iteration wraps and sends the
							// close message instead of waiting for more input.
							sslEngine.closeOutbound();
							// After closeOutbound the engine will be set to WRAP state, in order to try to send a close message to the client.
							handshakeStatus = sslEngine.getHandshakeStatus();
							if (Trace.isOn(16)) {
								Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] UNWRAP at handshake: After closeOutbound the engine will be set to WRAP state, in order to try to send a close message to the client");
							} 
							break;
						}
					}
					
					peerNetData.flip();
					try {
						result = sslEngine.unwrap(peerNetData, peerAppData);
						// Compacting right after unwrap keeps unconsumed bytes for the next
						// NEED_UNWRAP, which is why the read test above checks position 0.
						peerNetData.compact();
						handshakeStatus = result.getHandshakeStatus();
						resultStatus = result.getStatus();
					} 
					catch (SSLException e) {
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] UNWRAP at handshake failed: A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection", e);
						} 
						// Closing outbound turns the loop into sending an alert or close message
						// before it ends.
						sslEngine.closeOutbound();
						handshakeStatus = sslEngine.getHandshakeStatus();
						break;
					}
					switch (resultStatus) {
						case OK:
							break;
						case BUFFER_OVERFLOW:
							peerAppData = enlargeApplicationBuffer(sslEngine, peerAppData);
							if (Trace.isOn(16)) {
								Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] UNWRAP BUFFER_OVERFLOW at handshake");
							} 
							break;
						case BUFFER_UNDERFLOW:
							// peerNetData is already compacted in write mode, which
							// handleBufferUnderflow requires for copying into a larger buffer.
							peerNetData = handleBufferUnderflow(sslEngine, peerNetData);
							if (Trace.isOn(16)) {
								Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] UNWRAP BUFFER_UNDERFLOW at handshake");
							} 
							break;
						case CLOSED:
							// With outbound already done there is nothing left to send, so the
							// handshake is reported as failed.
							if (sslEngine.isOutboundDone()) { 
								return false;
							} 
							else {
								sslEngine.closeOutbound();
								handshakeStatus = sslEngine.getHandshakeStatus();
								break;
							}
						default:
							throw new IllegalStateException("Invalid SSL status: " + resultStatus);
					}
					break;
				case NEED_WRAP:
					myNetData.clear();
					try {
						// Handshake records are produced into the cleared myNetData, which the OK
						// case sends completely before the next step.
						result = sslEngine.wrap(myAppData, myNetData);
						handshakeStatus = result.getHandshakeStatus();
						resultStatus = result.getStatus();
					} 
					catch (SSLException e) {
						if (Trace.isOn(4)) {
							Trace.fireTrace(4, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] WRAP at handshake failed: A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection", e);
						} 
						sslEngine.closeOutbound();
						handshakeStatus = sslEngine.getHandshakeStatus();
						break;
					}
					
					switch (resultStatus) {
						case OK:
							writeToChannel(timeout, unit);
							break;
						case BUFFER_OVERFLOW:
							// The status returned by the engine is still NEED_WRAP, so the loop
							// repeats the wrap with the larger buffer.
							myNetData = enlargePacketBuffer(sslEngine, myNetData);
							if (Trace.isOn(16)) {
								Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] BUFFER_OVERFLOW at handshake");
							} 
							break;
						case BUFFER_UNDERFLOW:
							throw new SSLException("Buffer underflow occured after a wrap. We should never get here.");
						// The close message is sent and received bytes are discarded; a send
						// failure is rethrown and ends the loop.
						case CLOSED:
							try {
								writeToChannel(timeout, unit);
								peerNetData.clear();
							} 
							catch (Exception e) {
								if (Trace.isOn(4)) {
									Trace.fireTrace(4, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] CLOSED at handshake failed: Failed to send server's CLOSE message due to socket channel's failure", e);
								} 
								throw e;
							}
							break;
						default:
							throw new IllegalStateException("Invalid SSL status: " + resultStatus);
					}
					break;
				case NEED_TASK:
					Runnable task;
					// Tasks run asynchronously on sslTaskExecutor, so the status re-read below may
					// still be NEED_TASK and the loop keeps re-querying until the tasks finish.
					while ((task = sslEngine.getDelegatedTask()) != null) {
						if (Trace.isOn(16)) {
							Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] NEED_TASK at handshake");
						} 
						this.sslTaskExecutor.execute(task);
					}
					handshakeStatus = sslEngine.getHandshakeStatus();
					break;
				case FINISHED:
				case NOT_HANDSHAKING:
					break handshakeLoop;
				default:
					throw new IllegalStateException("Invalid SSL status: " + handshakeStatus);
			}
		}
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Handshake done");
		} 
		// The flag is set only after doHandshake returns in checkInitialHandshake, so this runs
		// during the initial handshake and not during the close handshake.
		if (!this.initialHandshakeDone && this.partner_auth != TLS_SERVER_PARTNER_AUTH.NONE) {
			savePeerCertificateChain();
		}
		return true;
	}


	private void savePeerCertificateChain() {
		try {
			// A peer that sent no certificate, as allowed in REQUEST mode, makes
			// getPeerCertificates throw, and the chain stays null.
			this.peerCertificateChain = sslEngine.getSession().getPeerCertificates();
			if (Trace.isOn(8)) {
				Trace.fireTrace(8, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Peer cert stored");
			} 
		}
		catch (SSLPeerUnverifiedException e) {
			if (Trace.isOn(2)) {
				Trace.fireTrace(2, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Peer cert not stored", e);
			} 
		}
	}

	/**
	 * Checks the first local certificate against the local host's canonical name, host name and
	 * address; the first match ends silently, otherwise every failure message is traced, joined
	 * with " and ". Identical identifiers collapse in the map, so one name used for all three is
	 * checked only once.
	 */
	private void checkLocalServerCertificates() {
		final Certificate[] localCertificateChain = sslEngine.getSession().getLocalCertificates();
		if (localCertificateChain == null || localCertificateChain.length == 0) {
			Trace.fireTrace(2, "No local server certificates given");
			return;
		}
		final Certificate localCertificate = localCertificateChain[0];
		if (!(localCertificate instanceof X509Certificate)) {
			Trace.fireTrace(2, "Unknown certificate type " + localCertificate.getClass().getName() + " for " + localCertificate);
			return;
		}
		final InetAddress address;
		try {
			address = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e) {
			Trace.fireTrace(2, "Can't resolve own host name by checking local server certificates", e);
			return;
		}
		final HashMap<String,String> hostIdentifiers = new HashMap<>(3 /* assumed max 3 alternatives, when created */);
		hostIdentifiers.put(address.getCanonicalHostName(), null);
		hostIdentifiers.put(address.getHostName(), null);
		hostIdentifiers.put(address.getHostAddress(), null);
		final X509Certificate x509Cert = (X509Certificate)localCertificate;
		for(String identifier : hostIdentifiers.keySet()) {
			final String exceptionMessage = verifyCert(identifier, x509Cert);
			if (exceptionMessage == null) {
				return; // no exception - is fine, done here
			}
			// Replacing the value of an existing key is not a structural change, so the keySet
			// iteration goes on normally.
			hostIdentifiers.put(identifier, exceptionMessage);
		}
		final StringBuilder sb = new StringBuilder(400);
		final Iterator<String> it = hostIdentifiers.values().iterator();
		while(it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(" and ");
			}
		}
		Trace.fireTrace(2, sb.toString());
	}
	
	/**
	 * Returns null when the certificate matches the name, otherwise the exception's message.
	 */
	private static String verifyCert(final String ownHostName, final X509Certificate x509Cert) {
		String exceptionMessage = null;
		try {
			WSHostnameVerifier.verify(ownHostName, x509Cert);
		}
		catch(CertificateParsingException|SSLException|UnknownHostException e) {
			exceptionMessage = e.getMessage();
		}
		return exceptionMessage;
	}

	@Override
	public <A> void write(final ByteBuffer src, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Integer, ? super A> handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Future<Integer> write(final ByteBuffer src) {
		// Writes are serialized on writeExecutor; the Future yields writeInternal's result.
		return this.writeExecutor.submit(() -> { return this.writeInternal(src); });
	}

	/**
	 * Wraps src into the cleared myNetData and, on OK, blocks until all encoded bytes are sent,
	 * returning their count from myNetData's limit after the flip. On BUFFER_OVERFLOW only the
	 * buffer grows and 0 is returned, so the caller must write again. Bytes of src not consumed by
	 * this wrap remain in src.
	 */
	private int writeInternal(final ByteBuffer src) throws SSLException, InterruptedException, ExecutionException, TimeoutException, IOException {
		// Start the TLS handshake if necessary
		checkInitialHandshake();

		// The server wants to send some data to client
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] About to write to client");
		} 

		// Clear buffer
		myNetData.clear();
		
		// Try to wrap the message
		final SSLEngineResult result = sslEngine.wrap(src, myNetData);
		switch (result.getStatus()) {
			case OK:
				writeToChannel(0, null);
				return myNetData.limit();
			case BUFFER_OVERFLOW:
				myNetData = enlargePacketBuffer(sslEngine, myNetData);
				if (Trace.isOn(16)) {
					Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] BUFFER_OVERFLOW at write");
				} 
				return 0;
			case BUFFER_UNDERFLOW:
				throw new SSLException("Buffer underflow occured after a wrap. I don't think we should ever get here.");
			case CLOSED:
				close();
				return -1;
			default:
				throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
		}
	}

	/**
	 * Each write may send only part of the buffer; the timeout applies to each single write, not
	 * to the whole transfer.
	 */
	private void writeToChannel(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		myNetData.flip();
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] WriteToChannel" + (unit == null ? "" : " with " + timeout + " " + unit.toString()) + " with pos: " + myNetData.position() + " lim: " + myNetData.limit());
		} 
		// A write left pending by a timed-out get is awaited instead of starting a second write of
		// the same bytes.
		if (writeFuture == null && myNetData.hasRemaining()) {
			writeFuture = clientChannel.write(myNetData);
		}
		// One write may send only part of the buffer; the loop waits for each write and issues the
		// next one until the socket has taken all bytes.
		while (myNetData.hasRemaining()) {
			if (unit == null || timeout == 0) {
				writeFuture.get();
			}
			else {
				writeFuture.get(timeout, unit);
			}
			if (myNetData.hasRemaining()) {
				writeFuture = clientChannel.write(myNetData);
			}
		}
		writeFuture = null;
	}

	private void handleEndOfStream() throws IOException {
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] HandleEndOfStream called");
		} 
		try {
			// closeInbound throws when no close message came from the peer; that case is only
			// traced, so close still runs.
			sslEngine.closeInbound();
		} 
		catch (Exception e) {
			if (Trace.isOn(4)) {
				Trace.fireTrace(4, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] HandleEndOfStream failed: The engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream", e);
			} 
		}
		close();
	}
	
	private static ByteBuffer enlargePacketBuffer(final SSLEngine engine, final ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
	}

	private static ByteBuffer enlargeApplicationBuffer(final SSLEngine engine, final ByteBuffer buffer) {
		return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
	}
	
	/**
	 * The returned buffer is new and empty; contents are not copied. Example: with a proposed size
	 * of 1000, a current capacity of 500 gives 1000 and a current capacity of 1000 gives 2000.
	 */
	private static ByteBuffer enlargeBuffer(ByteBuffer buffer, final int sessionProposedCapacity) {
		if (buffer == null || sessionProposedCapacity > buffer.capacity()) {
			buffer = ByteBuffer.allocate(sessionProposedCapacity);
		} 
		else {
			// The session proposed capacity is already covered, so double the current capacity
			buffer = ByteBuffer.allocate(buffer.capacity() * 2);
		}
		return buffer;
	}

	/**
	 * Expects buffer in write mode. Example: with packet size P and capacity P the test fails, so
	 * the buffer is doubled to 2P and its bytes are copied; later underflows see 2P above P and
	 * keep the buffer.
	 */
	private static ByteBuffer handleBufferUnderflow(final SSLEngine engine, final ByteBuffer buffer) {
		if (engine.getSession().getPacketBufferSize() < buffer.limit()) {
			return buffer;
		}
		
		final ByteBuffer replaceBuffer = enlargePacketBuffer(engine, buffer);
		buffer.flip();
		replaceBuffer.put(buffer);
		return replaceBuffer;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException {
		// All option and address calls act directly on the wrapped channel.
		return clientChannel.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions() {
		return clientChannel.supportedOptions();
	}

	@Override
	public AsynchronousSocketChannel bind(SocketAddress local) throws IOException {
		return clientChannel.bind(local);
	}

	@Override
	public <T> AsynchronousSocketChannel setOption(SocketOption<T> name, T value) throws IOException {
		return clientChannel.setOption(name, value);
	}

	@Override
	public SocketAddress getRemoteAddress() throws IOException {
		return clientChannel.getRemoteAddress();
	}

	@Override
	public SocketAddress getLocalAddress() throws IOException {
		return clientChannel.getLocalAddress();
	}

	@Override
	public AsynchronousSocketChannel shutdownInput() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsynchronousSocketChannel shutdownOutput() throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Closing outbound first puts the engine into wrap state, so doHandshake sends the close
	 * message, waiting at most 1 second per socket read or write. shutdown does not interrupt a
	 * running task, so close called from inside a read or write task lets that task return.
	 */
	@Override
	public void close() throws IOException {
		if (this.isClosed) {
			if (Trace.isOn(16)) {
				Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] called close, but already closed");
			} 
			return;
		}
		this.sslEngine.closeOutbound();
		if (this.initialHandshakeDone) {
			if (Trace.isOn(16)) {
				Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] About to close handshake");
			} 
			try {
				doHandshake(1, TimeUnit.SECONDS);
			} 
			catch (Exception e) {
				// ignore
				if (Trace.isOn(16)) {
					Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] Close handshake failed", e);
				} 
			}
		}
		
		if (Trace.isOn(16)) {
			Trace.fireTrace(16, "[JCoRFC] [TLSChannel-" + this.hashCode() + "] close underlying channel");
		} 
		
		try {
			// The finally block shuts the executors down and marks the wrapper closed even if
			// closing the socket throws.
			this.clientChannel.close();
		}
		finally {
			this.sslTaskExecutor.shutdown();
			this.readExecutor.shutdown();
			this.writeExecutor.shutdown();
			this.isClosed = true;
		}
	}

	@Override
	public boolean isOpen() {
		throw new UnsupportedOperationException();
	}

	@Override
	public <A> void connect(SocketAddress remote, A attachment, CompletionHandler<Void, ? super A> handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Future<Void> connect(SocketAddress remote) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <A> void read(ByteBuffer[] dsts, int offset, int length, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Long, ? super A> handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <A> void write(ByteBuffer[] srcs, int offset, int length, long timeout, TimeUnit unit, A attachment,
			CompletionHandler<Long, ? super A> handler) {
		throw new UnsupportedOperationException();
	}

	public X509Certificate getX509Certificate() {
		// Returns the first certificate of the stored chain when it is X.509, otherwise null.
		return this.peerCertificateChain != null && this.peerCertificateChain.length > 0 
		&& this.peerCertificateChain[0] instanceof X509Certificate ? (X509Certificate)this.peerCertificateChain[0] : null;
	}
}
