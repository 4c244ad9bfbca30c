/*
 * Builds background RFC units on the client side, sends them as one call, and unpacks them again
 * on the receiving side. On the client, createUnit and recordCall serialize each function call
 * into a FunctionPayload through a temporary recording connection; commit then packs every
 * payload, via UnitSerializer, into one BGRFC_DEST_SHIP call on actCntl along with the queue table
 * and state structures. On the receiving side, dispatchUnit reads that call's data, and
 * UnitSerializer.setBytes decodes the payloads back into the unit's function list.
 * setCurrentFunctionData then hands single payloads to a recording channel, and finishDispatch
 * replies with the finished state. ByteBuffer is the bounded read window used while decoding.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.rt.AbapBackgroundUnitAttributes;
import com.sap.conn.jco.rt.AbapFunction;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.RepositoryProvider;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.StaticFunctionTemplates;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.driver.RfcTypeRecorder;
import com.sap.conn.rfc.exceptions.RfcErrorGroup;
import com.sap.conn.rfc.exceptions.RfcException;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcInvalidConfigurationException;
import com.sap.conn.rfc.exceptions.RfcRc;
import com.sap.i18n.cp.ConvertXToC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class BgRfcUnit {

    /**
     * Unit kinds written to UNIT_KIND in SSTATE and SUPPORTABILITY_INFO by commit, and read back
     * by the dispatch side; convertUnitType maps them to the public type.
     */
    public static final int UNIT_KIND_QRFC_INBOUND = 1409196102;
    public static final int UNIT_KIND_QRFC_OUTINBOUND = 1409196103;
    public static final int UNIT_KIND_TRFC_OUTBOUND = 1409196105;
    public static final int UNIT_KIND_QRFC_OUTBOUND = 1409196101;

	/**
	 * Server execution states; convertState maps a unit state to one of these, and finishDispatch
	 * reports EXE_STATE_SRV_FINISHED.
	 */
	public static final int EXE_STATE_SRV_IN_EXECUTION = 22201;
	public static final int EXE_STATE_SRV_FINISHED = 22202;
	public static final int EXE_STATE_SRV_CONFIRMED = 22203;
    public static final int EXE_STATE_SRV_UNIT_NOT_IN_DB = 22206;
    public static final int EXE_STATE_SRV_SYSTEM_FAILURE = 22205;

	/**
	 * Kept per thread because SimpleDateFormat holds mutable state; each thread's instance gives a
	 * 14-digit year-to-second stamp in the runtime's preserved time zone, used for SENDING_TIME.
	 */
	private static final ThreadLocal<SimpleDateFormat> bgRfcTimestamp =
			new ThreadLocal<SimpleDateFormat>() {
				@Override
				protected SimpleDateFormat initialValue() {
					SimpleDateFormat sdf =
							new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
					sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
					return sdf;
				};
			};

	/**
	 * Sent as SENDING_INSTANCE in commit: the local host name followed by a fixed suffix.
	 */
	private static final String BGRFC_INSTANCE_NAME = AbSysInfo.host + "_JCO_XX";

    /**
     * The three queued kinds all map to TYPE_Q and only the outbound transactional kind maps to
     * TYPE_T; any other int, for instance a kind read from a dispatched unit, throws.
     */
    public static JCoUnitIdentifier.Type convertUnitType(int unitKind) {
		switch (unitKind) {
			case UNIT_KIND_QRFC_INBOUND:
				return JCoUnitIdentifier.Type.TYPE_Q;
			case UNIT_KIND_QRFC_OUTINBOUND:
				return JCoUnitIdentifier.Type.TYPE_Q;
			case UNIT_KIND_QRFC_OUTBOUND:
				return JCoUnitIdentifier.Type.TYPE_Q;
			case UNIT_KIND_TRFC_OUTBOUND:
				return JCoUnitIdentifier.Type.TYPE_T;
			default:
				throw new RuntimeException("Internal error: unknown type of the background unit ["
						+ unitKind + "]. Check for the current version of the Java Connector");
		}
	}

	/**
	 * A null state is reported the same as ROLLED_BACK, so the receiver cannot tell the two apart.
	 */
	public static int convertState(JCoFunctionUnitState state) {
		if (state == null)
			return EXE_STATE_SRV_SYSTEM_FAILURE;
		switch (state) {
			case COMMITTED:
				return EXE_STATE_SRV_FINISHED;
			case CONFIRMED:
				return EXE_STATE_SRV_CONFIRMED;
			case NOT_FOUND:
				return EXE_STATE_SRV_UNIT_NOT_IN_DB;
			case IN_PROCESS:
				return EXE_STATE_SRV_IN_EXECUTION;
			case ROLLED_BACK:
				return EXE_STATE_SRV_SYSTEM_FAILURE;
			default:
				throw new RuntimeException("Internal error: unknown state of the background unit ["
						+ state + "]. Check for the current version of the Java Connector");
		}
	}

	/**
	 * Connection the unit is committed on (client) or was dispatched from (server); commit,
	 * dispatch and finishDispatch all run their calls on it.
	 */
	private RfcIoOpenCntl actCntl;
	/**
	 * Connection whose recording channel holds the current payload: a temporary one inside
	 * recordCall, or the one passed to setCurrentFunctionData.
	 */
	private RfcIoOpenCntl bgRfcCntl;
	private byte[] unitID;
	/**
	 * Starts as outbound transactional, is changed by setQueueNames, and on dispatch is
	 * overwritten from SSTATE; commit does not read it but derives the sent kind from queueNames.
	 */
	private int unitKind;
	private Collection<String> queueNames;

	/**
	 * Payloads in recording order; UnitSerializer writes them in this order and appends decoded
	 * ones to this same list.
	 */
	private List<FunctionPayload> functions;

	private JCoBackgroundUnitAttributes attributes;

	/**
	 * conv and bgRfcDestShip are created by commit or by dispatchBgRfcDestShip; finishDispatch
	 * uses both, so it can run only after dispatchUnit.
	 */
	private Converter conv;
	private AbapFunction bgRfcDestShip;

	private BgRfcUnit() {
		this.functions = new ArrayList<FunctionPayload>();
		this.conv = null;
		this.bgRfcDestShip = null;
	}

	/**
	 * Client-side factory; no attributes are set here, and commit dereferences them, so
	 * setAttributes must supply a non-null object before commit.
	 */
	public static BgRfcUnit createUnit(RfcIoOpenCntl rfcCntl, byte[] uID){
		BgRfcUnit unit = new BgRfcUnit();
		unit.actCntl = rfcCntl;
		unit.unitID = uID;
		unit.unitKind = UNIT_KIND_TRFC_OUTBOUND; // default type
		return unit;
	}

	/**
	 * Receiving-side factory: the unit's data is read from rfcCntl at once, so the incoming call
	 * must already be at its data stage when this is called.
	 */
	public static BgRfcUnit dispatchUnit(RfcIoOpenCntl rfcCntl,
                                         RepositoryProvider repositoryProvider) throws RfcException {
		BgRfcUnit unit = new BgRfcUnit();
		unit.attributes = new AbapBackgroundUnitAttributes();
		unit.actCntl = rfcCntl;
		unit.dispatchBgRfcDestShip(repositoryProvider);
		return unit;
	}

	public void setAttributes(JCoBackgroundUnitAttributes unitAttributes) {
		this.attributes = unitAttributes;
	}

	public JCoBackgroundUnitAttributes getAttributes() {
		return attributes;
	}

	/**
	 * A null or empty collection makes the unit transactional, any non-empty one makes it queued;
	 * the collection itself is kept, not copied here.
	 */
	public void setQueueNames(Collection<String> qNames) {
		this.queueNames = qNames;
		if (qNames == null || qNames.isEmpty())
			unitKind = UNIT_KIND_TRFC_OUTBOUND;
		else
			unitKind = UNIT_KIND_QRFC_OUTINBOUND;
	}

	/**
	 * Returns a new array each call, or the shared empty constant when no queue names were set or
	 * dispatched.
	 */
	public String[] getQueueNames() {
		if (queueNames == null)
			return JCoRuntime.EMPTY_STR_ARRAY;
		final String[] queues = new String[queueNames.size()];
		return queueNames.toArray(queues);
	}

	public int getFunctionCount() {
		return functions.size();
	}

	public byte[] getUnitId() {
		return unitID;
	}

	public JCoUnitIdentifier.Type getUnitType(){
		return convertUnitType(unitKind);
	}

	/**
	 * Selects a recorded payload by position in the functions list; the channel of cntl must be an
	 * RfcTypeRecorder, otherwise the cast throws ClassCastException.
	 */
	public void setCurrentFunctionData(int index, RfcIoOpenCntl cntl) {
		bgRfcCntl = cntl;
		((RfcTypeRecorder)cntl.channel).setCurrentFunctionData(functions.get(index));
	}

	/**
	 * Serializes one call into a new payload: a temporary connection is opened, its recorder
	 * channel is given the payload as target, the active connection's code pages, identity and
	 * serialization formats are copied so the bytes match what actCntl would send, and RfcCall
	 * writes through it. The payload joins the list only after RfcCall returns; the temporary
	 * connection is closed and released whether or not the call fails.
	 */
	public void recordCall(String function, IRfcParameter[] importing_abap,
						IRfcParameter[] changing, IRfcTable[] tables, boolean supportsASXML, AbapClassException.Mode classExceptionMode)
						throws RfcException, RfcInvalidConfigurationException {
		this.bgRfcCntl = RfcIoControl.ab_rfcopen("<bgrfc client>", actCntl.destination, 5, null);
		FunctionPayload fData = new FunctionPayload();
		fData.FUNCNAME = function;
		// The metadata string records whether the call used the basxml serialization; it is later
		// written as UTF-16BE text per function.
		fData.METADATA = supportsASXML ? "basxml=1," : "basxml=0,";
		try {
			((RfcTypeRecorder)bgRfcCntl.channel).setCurrentFunctionData(fData);
			bgRfcCntl.setCodepage(actCntl.getCodepage());
			bgRfcCntl.setCommunicationCodepage(actCntl.getCommunicationCodepage());
			bgRfcCntl.pcs = actCntl.pcs;
			bgRfcCntl.real_pcs = actCntl.real_pcs;
			bgRfcCntl.trace = actCntl.trace;
			bgRfcCntl.destination = actCntl.destination;
			bgRfcCntl.userid = actCntl.userid;
			bgRfcCntl.own_type = actCntl.own_type;
			bgRfcCntl.own_rel = actCntl.own_rel;
			bgRfcCntl.rfc_role = actCntl.rfc_role;
			bgRfcCntl.target = actCntl.target;
			bgRfcCntl.hostname = actCntl.hostname;
			bgRfcCntl.inetAddress = actCntl.inetAddress;
			bgRfcCntl.mysapsso2 = actCntl.mysapsso2;
			bgRfcCntl.th_client_id = actCntl.th_client_id;
			bgRfcCntl.lang = actCntl.lang;
			bgRfcCntl.version = actCntl.version;
			bgRfcCntl.serializationFormatRead = actCntl.serializationFormatRead;
			bgRfcCntl.serializationFormatWrite = actCntl.serializationFormatWrite;
			bgRfcCntl.serializationFormatFix = actCntl.serializationFormatFix;
			bgRfcCntl.stateless = false;

			bgRfcCntl.RfcCall(function, importing_abap, null, changing, tables, supportsASXML, classExceptionMode, null);
			functions.add(fData);

		} catch (RfcException ex) {
			functions.remove(fData); // drop the data of the failed call
			Trc.criticalTrace("exception during the serialization", ex); // write critical trace entry
			throw ex; // propagate exception
		} finally {
			bgRfcCntl.RfcClose();
			RfcIoControl.release(bgRfcCntl);
		}
	}

	/**
	 * Sends the whole unit in one BGRFC_DEST_SHIP call on actCntl and waits for its reply. Imports
	 * are the queue-name table, the serialized payloads, SSTATE and SUPPORTABILITY_INFO; there are
	 * five exports and one changing flag. A set changing flag after the reply makes the method
	 * throw, as the receiving server is shutting down.
	 */
	void commit(RepositoryProvider repositoryProvider) throws RfcException {
		conv = new Converter(actCntl);
		bgRfcDestShip = StaticFunctionTemplates.getBGRFC_DEST_SHIPTemplate().getFunction();
		int unitType = UNIT_KIND_TRFC_OUTBOUND;

		final DefaultParameterList import_abap_Params = bgRfcDestShip.getImportParameterList();
		// Indices 0 to 3 must match the template's import parameter positions, which
		// dispatchBgRfcDestShip relies on as well; the four wrappers share one flags array.
		final IRfcParameter[] exports = new IRfcParameter[4];
		final byte[] flags = new byte[4];
		exports[0] = new ComplexTableParameter(import_abap_Params.getTable(0), "OUT_IN_QUEUE_NAME_TAB", 0, flags, conv.getSendCodepageType());
		// The payload bytes are produced only when the call asks this parameter for them via
		// getBytes.
		exports[1] = new UnitSerializer(functions, import_abap_Params, 1);

        FlatStructure sstateStruct = new FlatStructure(import_abap_Params.getStructure(2), "SSTATE", 2, flags);
        sstateStruct.setConverter(conv);
        exports[2] = sstateStruct;

        FlatStructure supportabilityInfo = new FlatStructure(import_abap_Params.getStructure(3), "SUPPORTABILITY_INFO", 3, flags);
        supportabilityInfo.setConverter(conv);
        exports[3] = supportabilityInfo;

		final DefaultParameterList export_abap_Params = bgRfcDestShip.getExportParameterList();
		final IRfcParameter[] export_abap = new IRfcParameter[5];
		export_abap[0] = new Parameter(export_abap_Params, 0, conv);
		export_abap[1] = new Parameter(export_abap_Params, 1, conv);
		export_abap[2] = new Parameter(export_abap_Params, 2, conv);
		export_abap[3] = new Parameter(export_abap_Params, 3, conv);
		export_abap[4] = new Parameter(export_abap_Params, 4, conv);
		final DefaultParameterList changingParams = bgRfcDestShip.getChangingParameterList();
		final IRfcParameter[] chg = new IRfcParameter[1];
		chg[0] = new Parameter(changingParams, 0, conv);

        //fill the import parameter list
		if (queueNames != null && !queueNames.isEmpty()) {
			JCoTable queueNameTab = import_abap_Params.getTable("OUT_IN_QUEUE_NAME_TAB");
			queueNameTab.appendRows(queueNames.size());
			int pos = 0;
			for(String queue : queueNames) {
				queueNameTab.setRow(pos);
				queueNameTab.setValue(0, queue);
				pos++;
			}
			unitType = UNIT_KIND_QRFC_OUTINBOUND;
		}

		// Fixed values go to DESTINATION, QUEUE_NAME, STATE and UNIT_SIZE; caller fields use the
		// attributes when set and fall back to the connection's client, user, an empty code and
		// the detected program name.
		JCoStructure sstate = import_abap_Params.getStructure(2);
		sstate.setValue("UNIT_ID", unitID);
        sstate.setValue("UNIT_KIND", unitType);
		sstate.setValue("DESTINATION", "<Java Connector>");
		sstate.setValue("QUEUE_NAME", "");
		sstate.setValue("STATE", 0);
		sstate.setValue("UNIT_SIZE", 0);
		sstate.setValue("CALLER_CLIENT", attributes.getClient() != null ? attributes.getClient() : actCntl.mandt);
		sstate.setValue("CALLER_USER", attributes.getUserID() != null ? attributes.getUserID() : actCntl.userid);
		sstate.setValue("CALLER_TCODE", attributes.getTransactionCode() != null ? attributes.getTransactionCode() : "");
		sstate.setValue("CALLER_PROGRAM", attributes.getProgramName() != null ? attributes.getProgramName() : getProgramName());
		sstate.setValue("SENDING_TIME", bgRfcTimestamp.get().format(new Date()));
		sstate.setValue("SENDING_INSTANCE", BGRFC_INSTANCE_NAME);
		// Stored inverted: commit check on sends a blank, off sends 'X'; dispatchBgRfcDestShip
		// reverses this.
		sstate.setValue("NO_COMMIT_CHECK", attributes.isCommitCheckOn() ? ' ' : 'X');
		sstate.setValue("INBOUND_NO_EXEC", attributes.isUnitLocked() ? 'X' : ' ');
		JCoStructure supInfo = import_abap_Params.getStructure(3);
		supInfo.setValue("UNIT_ID", unitID);
        supInfo.setValue("UNIT_KIND", unitType);
		supInfo.setValue("KERNEL_TRACE", attributes.isKernelTraceOn() ? 'X' : ' ');
		supInfo.setValue("UNIT_HISTORY", attributes.isUnitHistoryOn() ? 'X' : ' ');

		// Exactly one distinct name is passed directly to RfcCall; otherwise all distinct names go
		// to actCntl.functionNames. Calls A, A give the set {A} and pass "A"; calls A, B, A give
		// {A, B}, size 2, and the array.
		HashSet<String> functionSet = new HashSet<String>();
		String passedFunctionName = null;
		for(FunctionPayload function : functions) {
			functionSet.add(function.FUNCNAME);
		}
		int size = functionSet.size();
		if (size == 1) {
			passedFunctionName = functions.get(0).FUNCNAME;
		} else {
			actCntl.functionNames = functionSet.toArray(new String[size]);
		}

		//send function and receive results and function call execution state
		actCntl.RfcCall(bgRfcDestShip.getName(), exports, export_abap, chg, null, false, bgRfcDestShip.getAbapClassExceptionMode(),passedFunctionName );
		actCntl.RfcReceive(export_abap, chg, null, repositoryProvider);
		actCntl.functionName = bgRfcDestShip.getName();
		actCntl.functionNames = null;

		//check for shut down
		final boolean shutdownActive = changingParams.getChar(0) == 'X';
		if (shutdownActive) {
			final String applServer = export_abap_Params.getString("SHUTDOWN_INSTANCE");
			throw new RfcException(RfcRc.RFC_FAILURE, "Application server " + applServer + " is in soft shutdown mode.",
					RfcErrorGroup.RFC_ERROR_COMMUNICATION, actCntl.hrfc, false);
		}
	}

	/*
	* *****************************************************
	* dispatch section
	* *****************************************************
	*/
	private void dispatchBgRfcDestShip(RepositoryProvider repositoryProvider) throws RfcException {
		// Receiving side of commit: builds the same four import wrappers, lets RfcGetData fill
		// them, which decodes the payloads into functions through UnitSerializer.setBytes, then
		// copies queue names, unit id, kind and caller data out of the structures and locks the
		// attributes.
		conv = new Converter(actCntl);
		bgRfcDestShip = StaticFunctionTemplates.getBGRFC_DEST_SHIPTemplate().getFunction();

		final DefaultParameterList importParams = bgRfcDestShip.getImportParameterList();

		//prepare structures for imports
		final DefaultTable queueNamesTable = importParams.getTable(0);
		// Positions 0 to 3 mirror the ones commit sends, so each wrapper receives the matching
		// part of the call.
		final IRfcParameter[] imports = new IRfcParameter[4];
		final byte[] flags = new byte[4];
		imports[0] = new ComplexTableParameter(queueNamesTable,"OUT_IN_QUEUE_NAME_TAB", 0, flags, conv.getSendCodepageType());
		imports[1] = new UnitSerializer(functions, importParams, 1);

        DefaultStructure sstate = importParams.getStructure(2);
        FlatStructure sstateStruct = new FlatStructure(sstate, "SSTATE", 2, flags);
        sstateStruct.setConverter(conv);
        imports[2] = sstateStruct;

        DefaultStructure supportabilityInfo = importParams.getStructure(3);
        FlatStructure supportabilityInfoStruct = new FlatStructure(supportabilityInfo, "SUPPORTABILITY_INFO", 3, flags);
        supportabilityInfoStruct.setConverter(conv);
        imports[3] = supportabilityInfoStruct;

		//get data from function call from ABAP
		actCntl.RfcGetData(imports, null, null, null, repositoryProvider);

		//build queue names list
		final int numQueues = queueNamesTable.getNumRows();
		// With no rows queueNames stays null, and getQueueNames then returns the empty array.
		if(numQueues > 0) {
			queueNames = new ArrayList<String>(numQueues);
			for (int i=0; i<numQueues; i++) {
				queueNamesTable.setRow(i);
				queueNames.add(queueNamesTable.getString(0));
			}
		}

		unitID = sstate.getByteArray("UNIT_ID");
		unitKind = sstate.getInt("UNIT_KIND");

		attributes.setClient(sstate.getString("CALLER_CLIENT"));
		// Reverses commit's inversion: a blank NO_COMMIT_CHECK means the commit check is on.
		attributes.setCommitCheckOn(sstate.getChar("NO_COMMIT_CHECK") != 'X');
		attributes.setKernelTrace(supportabilityInfo.getChar("KERNEL_TRACE") == 'X');
		attributes.setLock(sstate.getChar("INBOUND_NO_EXEC") == 'X');
		attributes.setProgramName(sstate.getString("CALLER_PROGRAM"));
		attributes.setUnitHistory(supportabilityInfo.getChar("UNIT_HISTORY") == 'X');
		attributes.setUser(sstate.getString("CALLER_USER"));
		// The remaining setters cast to AbapBackgroundUnitAttributes, which dispatchUnit
		// installed; lock comes after every value has been set.
		attributes.setTransactionCode(sstate.getString("CALLER_TCODE"));

        ((AbapBackgroundUnitAttributes)attributes).setSendingTime(sstate.getString("SENDING_TIME"));

		((AbapBackgroundUnitAttributes)attributes).setHostName(sstate.getString("SENDING_INSTANCE"));

		((AbapBackgroundUnitAttributes)attributes).lock();
	}

	/**
	 * Replies to the dispatched call by setting SERVER_STATE to finished and sending back the
	 * first four export parameters of the template; it must follow dispatchUnit.
	 */
	void finishDispatch() throws RfcException {
		final DefaultParameterList exportParams = bgRfcDestShip.getExportParameterList();
		final IRfcParameter[] exports = new IRfcParameter[4];
		exports[0] = new Parameter(exportParams, 0, conv);
		exports[1] = new Parameter(exportParams, 1, conv);
		exports[2] = new Parameter(exportParams, 2, conv);
		exports[3] = new Parameter(exportParams, 3, conv);

		bgRfcDestShip.getExportParameterList().setValue("SERVER_STATE", EXE_STATE_SRV_FINISHED);
		actCntl.RfcSendData(exports, null, null);
	}

	// the first caller outside of the connector and the JDK determines the program name
	private String getProgramName() {
		// Walks the current stack from index 1 upward, past the getStackTrace frame, to the first
		// class outside the connector, reflection and java.lang packages, and returns its package
		// part; org.example.app.Main gives org.example.app, and a class without a dot gives its
		// whole name. With no such frame the system's program name is used.
		StackTraceElement[] stackElems = Thread.currentThread().getStackTrace();
		for (int i = 1; i < stackElems.length; i++) {
			String className = stackElems[i].getClassName();
			if (!className.startsWith("com.sap.conn") && !className.startsWith("com.sap.mw")
					&& !className.startsWith("sun.reflect") && !className.startsWith("java.lang")) {
				int lastDot = className.lastIndexOf('.');
				if (lastDot == -1)
					lastDot = className.length();
				String programName = className.substring(0, lastDot);
				return programName;
			}
		}
		return AbSysInfo.getProgramName();
	}

	/**
	 * One recorded call: its name, its metadata string and its serialized bytes as an ordered list
	 * of blocks; the outer class reads the private fields directly.
	 */
	public static class FunctionPayload{
		private String FUNCNAME;
		private String METADATA;
		private List<byte[]> data;

		public FunctionPayload() {
			data = new ArrayList<byte[]>(10);
		}

		public void add(byte[] rfcBytes) {
			data.add(rfcBytes);
		}

		public byte[] get(int i) {
			return data.get(i);
		}

		public int size() {
			return data.size();
		}
	}

	/**
	 * Parameter whose bytes are the whole serialized unit: a 16-byte transport header, then,
	 * compressed or not, a 119-byte object prequel and a table of functions, each with name,
	 * metadata, a block-count field and a table of numbered binary blocks.
	 */
	public static class UnitSerializer extends Parameter {

		/**
		 * Shared by all instances; the compressed path writes it as is, and the uncompressed path
		 * takes a fresh copy before changing byte 4, so this array is never altered.
		 */
		private static final byte[] TRANSPORT_HEADER = getTransportHeader();
		private static final int TRANSPORT_LENGTH = TRANSPORT_HEADER.length;
		private static final byte[] PREQUEL_BYTES = getPrequelBytes();
		private static final int OBJECT_HEADER_UNI_LENGTH = 32;
		/**
		 * Read size of each record while skipping the object descriptions.
		 */
		private static final int DATA_DESCRIPTION_UNI = 7;
		/**
		 * Tag layouts: a table tag is a marker byte plus two 4-byte ints (1+4+4 = 9), a value tag
		 * is a marker plus one length int (1+4 = 5), and an end tag is one byte.
		 */
		private static final int LENGTH_TAB_DESCRIPTION = 9;
		private static final int LENGTH_UNI_DESCRIPTION = 5;
		private static final int LENGTH_END_OF_DESCRIPTION = 1;

		// value descriptors:
		private static final byte descrID_INC_BEG = (byte) 0xA0;
		/**
		 * Begin and end descriptors are only told apart while skipping; importFunctionData counts
		 * opened minus closed ones.
		 */
		private static final byte descrID_INC_END = (byte) 0xA1;
		private static final byte descrID_BOX_BEG = (byte) 0xA2;
		private static final byte descrID_BOX_END = (byte) 0xA3;
		private static final byte descrID_VAL = (byte) 0xAA;
		private static final byte descrID_STR_BEG = (byte) 0xAB;
		private static final byte descrID_STR_END = (byte) 0xAC;
		private static final byte descrID_TAB_BEG = (byte) 0xAD;
		private static final byte descrID_TAB_END = (byte) 0xAE;
		private static final byte descrID_ALIGN = (byte) 0xAF;

		// value DIDs:
		private static final byte valueID_INT_BEG = (byte) 0xBC;
		/**
		 * Markers written around the values of the function table by exportFunctionData.
		 */
		private static final byte valueID_INT_END = (byte) 0xBD;
		private static final byte valueID_TAB_BEG = (byte) 0xBE;
		private static final byte valueID_TAB_END = (byte) 0xBF;
		private static final byte valueID_STRING_BEG = (byte) 0xCA;
		private static final byte valueID_STRING_END = (byte) 0xCB;

		private static final byte objID_END = (byte) 0x04;

		/**
		 * Value of header byte 4; the importer treats COMPRESS_ACT as compressed and anything else
		 * as plain.
		 */
		private static final int COMPRESS_ACT = 2;
		private static final int COMPRESS_INACT = 1;

		/**
		 * Written as the block-count field of every function; the importer skips it and uses the
		 * table tag's count.
		 */
		private static final byte[] empty4bytes = {0, 0, 0, 0};

		private List<FunctionPayload> functions;
		/**
		 * Chooses the compressed or the plain layout in exportFunctionData.
		 */
		private boolean compressionOn = true;
		/**
		 * Byte length of the last encoded or decoded unit; 0 until getBytes or setBytes has run.
		 */
		private int numBytes = 0;

		private UnitSerializer(List<FunctionPayload> functions, DefaultParameterList parameterList, int index) {
			super(parameterList, index, null);
			this.functions = functions;
		}

		/**
		 * Encodes the current functions again on each call and remembers the length for
		 * getNumBytes.
		 */
		@Override
		public byte[] getBytes() {
			byte[] result = exportFunctionData().toByteArray();
			this.numBytes = result.length;
			return result;
		}

		@Override
		public int getNumBytes() {
			return numBytes;
		}

		/**
		 * Lets the visitor dispatch on UnitSerializer itself rather than on the base Parameter.
		 */
		@Override
		public void accept(SerializationAwareVisitor v) throws RfcGetException{
			v.visit(this);
		}

		/**
		 * Decoded payloads are appended to the list shared with the owning unit.
		 */
		@Override
		public void setBytes(byte[] rfcBytes){
			importFunctionData(functions, rfcBytes);
			this.numBytes = rfcBytes.length;
		}

		/**
		 * Parses what exportFunctionData writes: checks the header, switches to a decompressing
		 * stream if flagged, skips the object header and descriptions, then reads each function's
		 * name, metadata and blocks. A wrong id or version byte throws RuntimeException, and so
		 * does a stream that ends early, through the wrapped IOException.
		 */
		private void importFunctionData(List<FunctionPayload> fList, byte[] rfcBytes) {
			InputStream in = new ByteArrayInputStream(rfcBytes);
			ByteBuffer buf = new ByteBuffer(1024);
			try {
				// Transport header
				buf.readNext(TRANSPORT_LENGTH, in);
				// Byte 0 must be 0xFF and byte 1 the version 6, matching getTransportHeader.
				if (buf.b[0] != (byte) 0xFF)
					throw new RuntimeException("incorrect id value: expected 0xFF, got " + Integer.toHexString(buf.b[0]));
				if (buf.b[1] != (byte) 6)
					throw new RuntimeException("incorrect version: expected 0x06, got " + Integer.toHexString(buf.b[1]));

				// Byte 4 holds the compression flag and bytes 8 to 11 the code page as ASCII text.
				boolean compressed = buf.b[4] == (byte) COMPRESS_ACT;
				String codepage = new String(buf.b, 8, 4, "US-ASCII"); // fetch code page from buffer

				// A code page beginning with "41" is taken as two bytes per character, so header
				// lengths in characters are doubled; the converter turns name and metadata bytes
				// into text.
				boolean isUnicode = codepage.charAt(0) == '4' && codepage.charAt(1) == '1';
				ConvertXToC x2cConverter = I18NConverters.getConvertXToC(codepage);

				// Only the bytes after the 16-byte transport header are compressed.
				if (compressed) {
					in = new Compress.CsInputStream(in);
				}

				int intValue = 0;
				int openedTags = 0;

				// object header
				buf.readNext(OBJECT_HEADER_UNI_LENGTH, in);
				// The byte at offset 11 of the 32-byte object header gives the length of the field
				// that follows it, which is read and discarded.
				intValue = buf.b[buf.off + 11];
				if (isUnicode)
					intValue *= 2;
				buf.readNext(intValue, in);

				// skip unknown field, all descriptions must be closed
				do {
					// Reads 7-byte records, counting begins up and ends down, until the count
					// drops to zero; since the loop runs at least once, a first record that opens
					// nothing ends it after one read.
					buf.readNext(DATA_DESCRIPTION_UNI, in);
					switch (buf.b[buf.off]) {
					case descrID_INC_BEG:
					case descrID_BOX_BEG:
					case descrID_STR_BEG:
					case descrID_TAB_BEG:
						++openedTags;
						break;
					case descrID_INC_END:
					case descrID_BOX_END:
					case descrID_STR_END:
					case descrID_TAB_END:
						--openedTags;
						break;
					default:
					}
				} while (openedTags > 0);

				// function count
				buf.readNext(LENGTH_TAB_DESCRIPTION, in);
				// The function count is the second int of the 9-byte table tag, at offset 5.
				int functionCount = getIntFromBuffer(buf.b, buf.off + 5, true);

				for (int functionIdx = 0; functionIdx < functionCount; functionIdx++) {
					FunctionPayload fData;
					fList.add(fData = new FunctionPayload());

					// function name
					buf.readNext(LENGTH_UNI_DESCRIPTION, in);

					intValue = getIntFromBuffer(buf.b, buf.off + 1, true);
					buf.readNext(intValue, in);

					char[] FUNCTIONNAME = x2cConverter.ConvertArr(buf.b, buf.off, buf.off + Math.min(intValue, buf.len));
					fData.FUNCNAME = new String(FUNCTIONNAME);

					buf.readNext(LENGTH_END_OF_DESCRIPTION, in);

					// metadata string
					buf.readNext(LENGTH_UNI_DESCRIPTION, in);

					intValue = getIntFromBuffer(buf.b, buf.off + 1, true);
					buf.readNext(intValue, in);

					char[] METADATA = x2cConverter.ConvertArr(buf.b, buf.off, buf.off + Math.min(intValue, buf.len));
					fData.METADATA = new String(METADATA);

					buf.readNext(LENGTH_END_OF_DESCRIPTION, in);

					// Skips the block-count field. As written by exportFunctionData: INT_BEG,
					// length 4, then 4 + 1 + 1 = 6 bytes covering the four zeros, INT_END and the
					// table marker; the following 8 bytes are the table tag's length and count,
					// the count at offset 4.
					buf.readNext(1, in);
					if (buf.b[buf.off] == valueID_INT_BEG) {
						buf.readNext(4, in);
						intValue = getIntFromBuffer(buf.b, buf.off, true);
						buf.readNext(intValue + LENGTH_END_OF_DESCRIPTION + 1, in);
					}

					buf.readNext(8, in);

					int blockCount = getIntFromBuffer(buf.b, buf.off + 4, true);
					for (int blockIdx = 0; blockIdx < blockCount; blockIdx++) {
						// Each block: a 5-byte tag and 4-byte block number with its end byte, then
						// a 5-byte tag giving the data length.
						buf.readNext(LENGTH_UNI_DESCRIPTION, in);

						intValue = getIntFromBuffer(buf.b, buf.off + 1, true);
						buf.readNext(intValue, in);

						buf.readNext(1, in);

						buf.readNext(LENGTH_UNI_DESCRIPTION, in);
						intValue = getIntFromBuffer(buf.b, buf.off + 1, true);

						byte[] data = new byte[intValue];
						int dataPos = 0;
						boolean readComplete;
						// Blocks longer than the 1024-byte buffer arrive in chunks: for 2500 bytes
						// readNext returns 1024 (false), 1024 (false) and 452 (true), and each
						// chunk is appended at dataPos.
						do {
							readComplete = buf.readNext(intValue, in);
							System.arraycopy(buf.b, buf.off, data, dataPos, buf.len);
							dataPos += buf.len;
						} while (!readComplete);

						fData.add(data);

						buf.readNext(LENGTH_END_OF_DESCRIPTION, in);
					}
					// End byte of this function's block table.
					buf.readNext(LENGTH_END_OF_DESCRIPTION, in);
				}
				// Two trailing bytes are read: the end of the function table and the end of the
				// object.
				buf.readNext(2, in); // end of the function table and end of the object
			} catch (IOException ioe) {
				// IO failures become unchecked, so setBytes declares no exception; the stream is
				// closed in every case.
				throw new RuntimeException("caused by " + ioe.toString(), ioe);
			} finally {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}

		/**
		 * Writes the layout read by importFunctionData into a byte buffer and returns it; IO
		 * failures are rethrown unchecked.
		 */
		private ByteArrayOutputStream exportFunctionData() throws RuntimeException {
			byte[] intervalDescriptionTab = new byte[9];
			byte[] intervalDescriptionUni = new byte[5];
			byte[] functionName = new byte[60];
			byte[] end = new byte[1];
			OutputStream out = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				byte[] transportHeader = TRANSPORT_HEADER;
				byte[] prequel = PREQUEL_BYTES;

				// In the compressed case the header is written raw and the rest passes through a
				// compressing stream that is given the uncompressed length ahead of time.
				if (compressionOn) {
					baos.write(transportHeader);
					int totalLength = computeByteLength();
					out = new Compress.CsOutputStream(baos, totalLength); // compressionWrapperStart
				} else {
					// The plain case uses fresh copies, sets the compression byte off and writes
					// the total length big-endian at offsets 7 to 10 of the prequel.
					transportHeader = getTransportHeader();
					transportHeader[4] = (byte) COMPRESS_INACT; // compression OFF
					baos.write(transportHeader);
					prequel = getPrequelBytes();
					int totalLength = computeByteLength();
					copyIntToBuffer(prequel, 7, totalLength);
					out = baos;
				}

				out.write(prequel, 0, prequel.length); // objectHeaderStart

				// Function table tag: marker, the fixed value 80 in the length slot, and the
				// number of functions.
				intervalDescriptionTab[0] = valueID_TAB_BEG; // IntervalDescriptionTab 1 - DATA_TAB
				copyIntToBuffer(intervalDescriptionTab, 1, 80);
				int functionsCount = functions.size();
				copyIntToBuffer(intervalDescriptionTab, 5, functionsCount);
				out.write(intervalDescriptionTab, 0, intervalDescriptionTab.length); // functionTabStart

				for (int i = 0; i < functionsCount; i++) {
					FunctionPayload functionData = functions.get(i);

					// function start
					setStartTag(intervalDescriptionUni, valueID_INT_BEG, 60, -1);
					out.write(intervalDescriptionUni, 0, intervalDescriptionUni.length); // intervalDescription

					// function name
					copyStringIntoBuffer(functionName, functionData.FUNCNAME);
					out.write(functionName, 0, functionName.length); // value

					end[0] = valueID_INT_END; // end description
					out.write(end, 0, end.length);

					// The metadata length is in bytes, e.g. "basxml=1," has 9 characters and gives
					// 18.
					byte[] metadataString = functionData.METADATA.getBytes(StandardCharsets.UTF_16BE);

					setStartTag(intervalDescriptionUni, valueID_STRING_BEG, metadataString.length, -1);
					out.write(intervalDescriptionUni, 0, intervalDescriptionUni.length);
					out.write(metadataString, 0, metadataString.length);  // metaDataBlockStart

					end[0] = valueID_STRING_END;
					out.write(end, 0, end.length);	// end MetaData

					// block count field
					setStartTag(intervalDescriptionUni, valueID_INT_BEG, 4, -1);
					out.write(intervalDescriptionUni, 0, intervalDescriptionUni.length);
					out.write(empty4bytes, 0, empty4bytes.length);

					end[0] = valueID_INT_END; // end description
					out.write(end, 0, end.length);

					// tabBody of functions
					int blockCount = functionData.data.size();
					// Block table tag: marker, 12 in the length slot, and the block count.
					setStartTag(intervalDescriptionTab, valueID_TAB_BEG, 3*4, blockCount);
					out.write(intervalDescriptionTab, 0, intervalDescriptionTab.length); // tabDescriptionStart

					for (int block = 0; block < blockCount;	block++) {
						// block number
						setStartTag(intervalDescriptionUni, valueID_INT_BEG, 4, -1);
						out.write(intervalDescriptionUni, 0, intervalDescriptionUni.length);
						// The 5-byte tag buffer is reused as a 4-byte int holder for the 1-based
						// block number; the next setStartTag overwrites it again.
						copyIntToBuffer(intervalDescriptionUni, 0, block + 1);
						out.write(intervalDescriptionUni, 0, 4);

						end[0] = valueID_INT_END; // end description
						out.write(end, 0, end.length);

						// data BIN
						byte[] blockBytes = functionData.data.get(block);
						// Each block's bytes are written unchanged after a tag carrying their
						// length.
						setStartTag(intervalDescriptionUni, valueID_STRING_BEG, blockBytes.length, -1);
						out.write(intervalDescriptionUni, 0, intervalDescriptionUni.length);
						out.write(blockBytes, 0, blockBytes.length);

						end[0] = valueID_STRING_END;
						out.write(end, 0, end.length);
					}
					// Closes this function's block table; after the loop a second table end closes
					// the function table and objID_END ends the object.
					end[0] = valueID_TAB_END;
					out.write(end, 0, end.length);
				}
				end[0] = valueID_TAB_END;
				out.write(end, 0, end.length);

				end[0] = objID_END; // end description
				out.write(end, 0, end.length);

				// The stream is closed in finally after flush; closing a ByteArrayOutputStream has
				// no effect, so the returned buffer stays readable.
				out.flush();
				return baos;
			} catch (IOException ioe) {
				throw new RuntimeException("caused by " + ioe.toString(), ioe);

			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignore) {
					}
				}
			}
		}

		/**
		 * Writes marker and length; only the 9-byte table tag buffer also gets the count at offset
		 * 5.
		 */
		private void setStartTag(byte[] buffer, byte marker, int length, int count) {
			    buffer[0] = marker;
			    copyIntToBuffer(buffer, 1, length);
				if(buffer.length > 5){
					copyIntToBuffer(buffer, 5, count);
				}
		}

		/**
		 * Big-endian, most significant byte first: 300 becomes 00 00 01 2C.
		 */
		private void copyIntToBuffer(byte[] buffer, int offset, int intValue){
			buffer[offset] = (byte)(0xFF & (intValue >> 24));
			offset++;
			buffer[offset] = (byte)(0xFF & (intValue >> 16));
			offset++;
			buffer[offset] = (byte)(0xFF & (intValue >> 8));
			offset++;
			buffer[offset] = (byte)(0xFF & intValue);
		}

		/**
		 * Reads four bytes as big-endian when big is set, otherwise little-endian; every call
		 * shown passes true.
		 */
		private static int getIntFromBuffer(byte[] buffer, int offset, boolean big){
			int result = 0;
			if(big){
			  result = (0xFF & buffer[offset]) << 24;
			  offset++;
			  result |=  (0xFF & buffer[offset]) << 16;
			  offset++;
			  result |=  (0xFF & buffer[offset]) << 8;
			  offset++;
			  result |= (0xFF & buffer[offset]);
			}else{
			  result =  (0xFF & buffer[offset]);
			  offset++;
			  result |= (0xFF & buffer[offset]) << 8;
			  offset++;
			  result |= (0xFF & buffer[offset]) << 16;
			  offset++;
			  result |= (0xFF & buffer[offset]) << 24;
			}
			return result;
		}

		/**
		 * Two bytes per character, high byte first, then pads with 0x00 0x20 pairs up to half the
		 * buffer length; "ABC" fills 6 bytes of the 60-byte name field and 27 padding pairs
		 * follow.
		 */
		private void copyStringIntoBuffer(byte[] buffer, String string) {
			int i = 0;
			int strLen = string.length();
			int maxLen = buffer.length / 2;
			for (; i < strLen; i++) {
				char ch = string.charAt(i);
				buffer[2 * i] = (byte) (0xFF & (ch >> 8));
				buffer[2 * i + 1] = (byte) (0xFF & ch);
			}
			for (; i < maxLen; i++) {
				buffer[2 * i] = 0;
				buffer[2 * i + 1] = 0x20;
			}
		}

		/**
		 * Total byte length written after the transport header. 130 is the 119-byte prequel plus
		 * the 9-byte function table tag and the two closing bytes. Per function: 71 covers name
		 * (5+60+1) and the metadata tag, then the metadata end byte, the block-count field (5+4+1)
		 * and the block table tag; per block 15 plus data plus its end byte, then one table end
		 * per function. One function with 9-character metadata and a 100-byte block gives 130 +
		 * 109 + 116 + 1 = 356.
		 */
		private int computeByteLength() {
			int len = 130;
			for(FunctionPayload fd : functions) {
				len += 71 + fd.METADATA.length() * 2 + LENGTH_END_OF_DESCRIPTION + 5 + 4 + 1 + LENGTH_TAB_DESCRIPTION;
				for(byte[] bytes : fd.data) {
					len += 15 + bytes.length + LENGTH_END_OF_DESCRIPTION;
				}
				len += 1;
			}
			return len;
		}

		/*
		* Transport header: id (0xFF), version, compression flag at offset 4
		* and code page at offsets 8 to 11.
		*/
		private static byte[] getTransportHeader() {
			byte[] header = new byte[16];
			header[0] = (byte) 0xFF;
			header[1] = (byte) 0x06;
			header[2] = 1;
			header[3] = 1;
			header[4] = COMPRESS_ACT;
			header[5] = 2;
			header[6] = (byte) 0x80;
			header[7] = 0;
			header[8] = 0x34;  //= 4
			header[9] = 0x31;  //= 1
			header[10] = 0x30; //= 0
			header[11] = 0x32; //= 2
			return header;
		}

		/**
		 * Concatenates seven fixed parts, 16+16+24+16+16+16+15 = 119 bytes, into a new array on
		 * each call.
		 */
		private static byte[] getPrequelBytes() {
			byte[] bytes = new byte[119];

			byte[] objHead1 = {6, 0x0F, 0, 0, 0, 0, 0x50, 0, 0, 0, 0, 12, 0, 0, 0, 0};
			byte[] objHead2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			byte[] serUnitT = {0, 0x53, 0, 0x45, 0, 0x52, 0, 0x5F, 0, 0x55, 0, 0x4E, 0, 0x49, 0, 0x54, 0, 0x5F, 0, 0x54, 0, 0x41, 0, 0x42};
			byte[] descr1 = {(byte)0xAD, 0x0F, 0, 0, 0, 0, 0x50, (byte)0xAA, 0, 0, 0, 0, 0, 0x3C, (byte)0xAA, 0x13};
			byte[] descr2 = {0, 0, 0, 0, 0x08, (byte)0xAF, 0x04, 0, 0, 0, 0, 0x04, (byte)0xAD, 0x0F, 0, 0};
			byte[] descr3 = {0, 0, 0x0C, (byte)0xAA, 0x08, 0, 0, 0, 0, 0x04, (byte)0xAA, 0x14, 0, 0, 0, 0};
			byte[] descr4 = {0x08, (byte)0xAE, 0x0F, 0, 0, 0, 0, 0x0C, (byte)0xAE, 0x0F, 0, 0, 0, 0, 0x50};

			int offset = 0;
			System.arraycopy(objHead1, 0, bytes, offset, objHead1.length);
			offset += objHead1.length;
			System.arraycopy(objHead2, 0, bytes, offset, objHead2.length);
			offset += objHead2.length;
			System.arraycopy(serUnitT, 0, bytes, offset, serUnitT.length);
			offset += serUnitT.length;
			System.arraycopy(descr1, 0, bytes, offset, descr1.length);
			offset += descr1.length;
			System.arraycopy(descr2, 0, bytes, offset, descr2.length);
			offset += descr2.length;
			System.arraycopy(descr3, 0, bytes, offset, descr3.length);
			offset += descr3.length;
			System.arraycopy(descr4, 0, bytes, offset, descr4.length);

			return bytes;
		}

	} // end of UnitSerializer

	/**
	 * Bounded read window over a stream: b holds at most its capacity, off and len mark the bytes
	 * of the last requested item, remainLen is that item's requested length, and readComplete
	 * tells whether it fit into b.
	 */
	private static class ByteBuffer{

		private byte[] b;
		private int off;
		private int len;

		private int remainLen = 0;
		private boolean readComplete = true;

		private ByteBuffer(int length){
			b = new byte[length];
			off = 0;
			len = 0;
		}

		/**
		 * Drops the previous item, then fills b until it holds the requested length, capped at
		 * capacity. It returns false when the request was capped, and the next call continues with
		 * the remaining length.
		 */
		private boolean readNext(int expectedLen, InputStream in) throws IOException{
			int last;
			int i, j;
			int readBytes = 0;

			// The previous item was fully consumed, so the window moves past it.
			if(readComplete){
				off += remainLen; // length of last object
				len -= (remainLen);
			}else{
				// The previous request filled the whole buffer, so the buffer restarts empty and
				// asks for what is left of the item.
				len = 0;
				off = 0;
				expectedLen = remainLen - b.length;
			}

			readComplete = true;
			remainLen = expectedLen;

			if(len < expectedLen){
				// Any unread bytes are moved to the front so the following reads fill from index
				// 0.
				if(len > 0 && off > 0){
					last = off + len;
					for (i = off, j = 0; i<last; i++, j++){ // left shifting
						b[j] = b[i];
					}
				}
				off = 0; // must be reset
				// Requests larger than the buffer are split; readComplete false marks the
				// continuation for the next call.
				if(expectedLen > b.length){
					expectedLen = b.length;
					readComplete = false;
				}
				// Reads until the window holds expectedLen bytes; an early end of stream throws
				// IOException with both lengths.
				while (len < expectedLen){
					 readBytes = in.read(b, len, (expectedLen - len));
					 if (readBytes < 0)
						 throw new IOException("unexpected end of stream: expected length is " + expectedLen + ", read from stream " + len);
					 len += readBytes;
				}
			}
			return readComplete;
		}
	}
}
