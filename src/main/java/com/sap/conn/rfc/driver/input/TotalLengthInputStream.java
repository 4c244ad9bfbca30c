package com.sap.conn.rfc.driver.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Input stream whose reads always deliver the full requested length or fail with an
 * EOFException.
 */
public abstract class TotalLengthInputStream extends InputStream {

	/**
	 * Sets the time a read may wait for data.
	 */
	public abstract void setTimeout(long readTimeout, TimeUnit readTimeoutUnit);

	/**
	 * Reads exactly len bytes into a new array.
	 */
	public byte[] read(int len) throws IOException {
		byte[] b = new byte[len];
		read(b, 0, len);
		return b;
	}

	/**
	 * Reads exactly len bytes into b, starting at offset 0.
	 */
	public int read(byte[] b, int len) throws IOException {
		return read(b, 0, len);
	}
}
