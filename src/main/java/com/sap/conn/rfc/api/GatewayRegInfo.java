package com.sap.conn.rfc.api;

/**
 * The four registration counters the gateway reports for a registered program, kept in the order
 * the gateway delivers them.
 */
public final class GatewayRegInfo {

	private final int total;
	private final int waiting;
	private final int counter2;
	private final int counter3;

	public GatewayRegInfo(int total, int waiting, int counter2, int counter3) {
		this.total = total;
		this.waiting = waiting;
		this.counter2 = counter2;
		this.counter3 = counter3;
	}

	/**
	 * Returns the number of registered server connections.
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * Returns the number of registered server connections waiting for a request.
	 */
	public int getWaiting() {
		return waiting;
	}

	@Override
	public String toString() {
		return new StringBuilder(64).append("GatewayRegInfo[").append(total).append(", ").append(waiting).append(", ")
				.append(counter2).append(", ").append(counter3).append(']').toString();
	}
}
