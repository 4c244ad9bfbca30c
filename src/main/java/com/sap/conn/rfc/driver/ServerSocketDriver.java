/*
 * Base for server-side socket drivers that serve an already accepted NIO channel. createStreams
 * wraps the channel from acceptInfo in a socket wrapper and length-aware input and output streams.
 * listen and read both read from that input stream, and rflush flushes it.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.rfc.api.SocketAcceptInfo;
import com.sap.conn.rfc.driver.input.SocketWrapperNIO;
import com.sap.conn.rfc.driver.input.TotalLengthInputStreamNIO;
import com.sap.conn.rfc.driver.input.TotalLengthOutputStreamNIO;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcIoRc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.TimeUnit;

abstract class ServerSocketDriver extends AbstractSocketDriver {

	/**
	 * Must be set before createStreams, which takes the channel, the timeouts and the stream slot
	 * from it.
	 */
	SocketAcceptInfo acceptInfo;

	ServerSocketDriver(RfcIoOpenCntl iocntl) {
		super(iocntl);
	}
	
	@Override
	void createStreams() throws IOException {
		final AsynchronousSocketChannel clientChannel = acceptInfo.getClientChannel();
		clientSocket = new SocketWrapperNIO(clientChannel);
		// Both buffers hold one packet, and both timeouts are read as milliseconds.
		os = new TotalLengthOutputStreamNIO(clientChannel, ByteBuffer.allocate(getPacketSize()), acceptInfo.getWriteTimeout(), TimeUnit.MILLISECONDS);
		final ByteBuffer readBuffer = ByteBuffer.allocate(getPacketSize());
		totalLengthInputStream = new TotalLengthInputStreamNIO(clientChannel, readBuffer, acceptInfo.getReadTimeout(), TimeUnit.MILLISECONDS);
		acceptInfo.setInputStream((TotalLengthInputStreamNIO)totalLengthInputStream);
	}

	@Override
	public RfcIoRc listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout) {
		// The timeout is not used; listening is an ordinary read.
		return read( buffer, buffersize, bytes_read );
	}

	@Override
	public RfcIoRc read(byte[] buffer, int buffersize, int[] bytes_read) {
		return internalRead( totalLengthInputStream, buffer, bytes_read );
	}	

	@Override
	public RfcIoRc rflush() {
		((TotalLengthInputStreamNIO)totalLengthInputStream).flush();
		return RfcIoRc.RFCIO_O_K;
	}

}
