package com.sap.conn.jco.util;

/**
 * An unsynchronized character buffer that can be reset and reused.
 */
public final class FastStringBuffer {

	private final StringBuilder sb;

	public FastStringBuffer() {
		sb = new StringBuilder();
	}

	public FastStringBuffer(int capacity) {
		sb = new StringBuilder(capacity);
	}

	public FastStringBuffer append(String str) {
		sb.append(str);
		return this;
	}

	public FastStringBuffer append(char c) {
		sb.append(c);
		return this;
	}

	public FastStringBuffer append(int i) {
		sb.append(i);
		return this;
	}

	public FastStringBuffer append(long l) {
		sb.append(l);
		return this;
	}

	public FastStringBuffer append(Object obj) {
		sb.append(obj);
		return this;
	}

	/**
	 * Sets the length to 0 and keeps the capacity.
	 */
	public void reset() {
		sb.setLength(0);
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
