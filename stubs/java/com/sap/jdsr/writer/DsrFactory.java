/*
 * Stand-in for the outside library class com.sap.jdsr.writer.DsrFactory, written for this project
 * (not the original library). It keeps passports in memory as received and writes no statistics:
 * DsrIRecordSet.write() always returns false.
 */
package com.sap.jdsr.writer;

/**
 * Creates passports and record sets.
 */
public final class DsrFactory {

	private DsrFactory() {
	}

	/** Returns a new, empty passport. */
	public static DsrIPassport makeDsrPassport() {
		return new Passport();
	}

	/** Returns a new record set for the named component. */
	public static DsrIRecordSet makeDsrRecordSet(String compName) {
		return new RecordSet();
	}

	/**
	 * Keeps the network form as given. The stand-in cannot read the passport's fields, so the
	 * component name and transaction ID are null and the root context ID is empty.
	 */
	private static final class Passport implements DsrIPassport {
		private static final byte[] EMPTY = new byte[0];
		private byte[] netPassport;
		private byte[] connectionId = EMPTY;

		public boolean setByNetPassport(byte[] netPassport) {
			this.netPassport = netPassport == null || netPassport.length == 0 ? null : netPassport.clone();
			return this.netPassport != null;
		}

		public byte[] getNetPassport() {
			return netPassport;
		}

		public boolean isValid() {
			return netPassport != null;
		}

		public String getCompName() {
			return null;
		}

		public String getTransId() {
			return null;
		}

		public byte[] getRootContextIdBytes() {
			return EMPTY;
		}

		public byte[] getConnectionIdBytes() {
			return connectionId;
		}

		public void setConnectionIdBytes(byte[] connectionId) {
			this.connectionId = connectionId == null ? EMPTY : connectionId.clone();
		}

		public void setConnectionCounter(int counter) {
			// not kept: the stand-in has no network form to put it in
		}

		public void clear() {
			netPassport = null;
			connectionId = EMPTY;
		}
	}

	/** Record set that drops everything set on it. */
	private static final class RecordSet implements DsrIRecordSet, DsrICertRecord, DsrIMainRecord {
		public DsrICertRecord getCertRecord() { return this; }
		public DsrIMainRecord getMainRecord() { return this; }
		public boolean write() { return false; }
		public void clear() { }
		public boolean setByNetPassport(byte[] netPassport) { return netPassport != null; }
		public void setStartTime(long startTime) { }
		public void setAction(String action) { }
		public void setActionType(int actionType) { }
		public void setRespTime(int respTime) { }
		public void setCpuTime(int cpuTime) { }
		public void setWaitTime(int waitTime) { }
		public void setAddInfo(String addInfo) { }
		public void setGenTime(int genTime) { }
		public void setLoadTime(int loadTime) { }
		public void setMaxMem(int maxMem) { }
		public void setNetTime(int netTime) { }
		public void setService(int service) { }
		public void setTransId(String transId) { }
	}
}
