/*
 * Reads a compressed RFC call or response stream and writes each value into registered JCo
 * parameters, structures and tables. cbRfcDeserializeParams loops over flag bytes from
 * getParameterName, reads the column metadata for each named parameter, and dispatches through the
 * visitor methods to deserializeField, deserializeStructure, deserializeNestedStructure or
 * deserializeTable. Names with no registered target are consumed with skipParameter or skipTable.
 * Flags that carry a delta log fill the shared deltaLog, and the next loop pass applies that
 * change to a table looked up by its ID. One decompression reader is shared by all helpers, so
 * every read or skip must consume exactly the bytes the sender wrote.
 */
package com.sap.conn.rfc.engine.cbrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.TableDeltaLogEntry;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.receiveStream.CbRfcMetaData;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements SerializationAwareVisitor to deserialize the call and response.
 */
public final class CbRfcDeserializer implements SerializationAwareVisitor {

    /**
     * Connection control: supplies the trace switch, the pcs value passed to metadata reading, and
     * the lookup of tables by delta ID.
     */
    private final RfcIoOpenCntl act_cntl;

    /**
     * Shared between getParameterName and the main loop: a nonzero objId means a delta log was
     * read and its operation still has to be applied.
     */
    private TableDeltaLogEntry deltaLog;

    /**
     * Selects the first dimension of record length arrays, so local field lengths are taken for
     * the codepage the converter reports.
     */
    private final int sendCodepageType;

    /**
     * Targets to fill, keyed by wire name; each is activated and then visited with this
     * deserializer.
     */
    private final HashMap<String, SerializationAware> parameters;

    /**
     * Names that are only marked active; no value is read into them.
     */
    private final HashMap<String, SerializationAware> parametersActivateOnly;

    /**
     * The single input stream; the type reader, column helpers and metadata all read from this
     * same instance, so their calls must follow wire order.
     */
    final private CbRfcDecompressionReader decompressorReader;

    private final CbRfcTypeReader typeReader;

    private final CbRfcDeserializerType typeDeserialize;

    private final CbRfcDeserializerCompressionColumn valuesDeserialize;

    private final CbRfcDeserializerColumn columnDeserialize;

    /**
     * Recomputed for every flag byte; true makes the main loop skip metadata and value reading for
     * that entry.
     */
    private boolean supplyIn;

    /**
     * Metadata of the entry currently being read; the visit methods read column types and lengths
     * from it instead of taking it as an argument.
     */
    private CbRfcMetaData metaData;

    /**
     * The reader is created first because the type reader and all three column helpers wrap it;
     * the column helper also receives this instance so it can call back into the package-visible
     * deserialize and skip methods.
     */
    public CbRfcDeserializer(RfcIoOpenCntl act_cntl, TableDeltaLogEntry deltaLog) {
        this.act_cntl = act_cntl;
        this.deltaLog = deltaLog;
        parameters = new HashMap<String, SerializationAware>();
        parametersActivateOnly = new HashMap<String, SerializationAware>();
        decompressorReader = new CbRfcDecompressionReader(act_cntl);
        Converter converter = new Converter(act_cntl);
        sendCodepageType = converter.getSendCodepageType();
        typeReader = new CbRfcTypeReader(act_cntl, converter, decompressorReader);
        typeDeserialize = new CbRfcDeserializerType(decompressorReader, typeReader);
        valuesDeserialize = new CbRfcDeserializerCompressionColumn(decompressorReader, typeReader);
        columnDeserialize = new CbRfcDeserializerColumn(sendCodepageType, decompressorReader, act_cntl, typeReader, typeDeserialize, this);
    }

    /**
     * Must be called before cbRfcDeserializeParams; a second call with the same name replaces the
     * earlier target.
     */
    public void setParam(String name, SerializationAware param) {
        parameters.put(name, param);
    }

    /**
     * Registered names are checked only if the name is absent from the main parameter map.
     */
    public void setParamToActivateOnly(String name, SerializationAware param) {
        parametersActivateOnly.put(name, param);
    }

    /**
     * Resets the reader to the given call data, then handles one entry per loop pass until
     * getParameterName returns null at the end flag, and finally lets the reader finish.
     */
    public void cbRfcDeserializeParams(int rfcid, int rfcleng) throws RfcGetException {

        decompressorReader.initialize(rfcid, rfcleng);

        supplyIn = false;
        // A new metadata object is bound to the freshly initialized reader; later entries reuse it
        // through reset.
        metaData = new CbRfcMetaData(decompressorReader, typeReader, act_cntl.trace, act_cntl.pcs > 1);

        String paramName;
        while ((paramName = getParameterName()) != null) {

            SerializationAware param = null;
            // A name in both maps is handled as a full parameter; the activate-only map is not
            // consulted.
            if (parameters.containsKey(paramName)) {
                param = parameters.get(paramName);
                param.setActive();
            } else {
                if (parametersActivateOnly.containsKey(paramName)) {
                    parametersActivateOnly.get(paramName).setActive();
                    // For activate-only names no metadata or value is read; the next pass reads
                    // the next flag byte directly.
                    continue;
                }
            }

            // Entries flagged without data still get activated above, but nothing further is read
            // for them.
            if (supplyIn) {
                continue;
            }

            // After a delta flag getParameterName returns an empty name and objId holds the
            // nonzero ID it read; the operation is applied here and objId is reset so the next
            // entry goes through the normal path.
            if (deltaLog.objId != 0) {
                deserializeDeltaData();
                deltaLog.objId = 0;
                continue;
            }

            // Reading metadata here positions the stream at the first value, which the visit
            // methods and skip methods expect.
            metaData.reset();
            metaData.readMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
            if (param != null) {
                param.accept(this);
            } else if (metaData.getType() == CbRfcType.CBRFC_TABLE) {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("skip table "+ paramName +" with" + JCoRuntime.CRLF + metaData + JCoRuntime.CRLF);
                }
                skipTable(metaData, 0);
            } else {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("skip parameter "+ paramName +" with" + JCoRuntime.CRLF + metaData + JCoRuntime.CRLF);
                }
                skipParameter(metaData, 0);
            }
        }

        decompressorReader.finish();
    }

    /**
     * Reads one flag byte and returns null for flag 69, a name for flags 66, 81, 84 and 75, or an
     * empty string after reading a delta log for flags 65 and 70; any other flag throws.
     */
    private String getParameterName() throws RfcGetException {

        String param = null;

        byte paramFlag = decompressorReader.readByte();

        // parameters with these flags carry no data that is deserialized
        supplyIn = paramFlag == 84 || paramFlag == 75;

        if (paramFlag == 69) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - Deserialization finished" + JCoRuntime.CRLF + JCoRuntime.CRLF);
            }
            return null;
        }

        if ((paramFlag == 66) ||
            (paramFlag == 81) ||
            (paramFlag == 84)) {
            // The name is read with the type reader, which also handles the name encoding.
            param = typeReader.readName();
            
            if (act_cntl.trace) {
                Trc.ab_rfctrc(JCoRuntime.CRLF + "Read param " + param + " with flag: " + paramFlag + JCoRuntime.CRLF);
            }

        } else if (paramFlag == 75) {
            param = typeReader.readName();
            
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - Deserialize service call for " + param + JCoRuntime.CRLF);
            }

            // Flag 75 is followed by a column count and that many column names; only the entry
            // name is kept and the column names are skipped to keep the stream aligned.
            int columnCount = decompressorReader.readUnsignedShort();
            for (int i = 0; i < columnCount; i++) {
                typeReader.skipName(); // Column name!
            }
        } else if (paramFlag == 65) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - Deserialize delta log for a table" + JCoRuntime.CRLF);
            }
            deserializeDeltaLog(CbRfcTableDeltaStates.TABLE_DELTA);
            // The empty name keeps the main loop running; the caller detects the delta through
            // deltaLog.objId rather than through the name.
            return "";
        } else if (paramFlag == 70) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - Deserialize delta log for a line" + JCoRuntime.CRLF);
            }
            deserializeDeltaLog(CbRfcTableDeltaStates.LINE_DELTA);
            return "";
        } else {
            // Unknown flags abort, because the length of whatever follows cannot be determined.
            throw new CbRfcException("Read Wrong CbRfc IDs: " + paramFlag);
        }

        return param;
    }

    /**
     * Deserialize the DM DELTA log
     */
    private void deserializeDeltaLog(CbRfcTableDeltaStates state) throws RfcGetException {

        // An operation byte and a one-based line number precede the metadata; the line is turned
        // into a row index later by subtracting one.
        deltaLog.operation = decompressorReader.readUnsignedByte();
        deltaLog.line = decompressorReader.readInt();

        metaData.reset();
        // Metadata is read with delta handling enabled, and the delta ID is taken from it; this
        // also fills this.metaData, which deserializeDeltaData uses for the row values.
        metaData.readMetaData(true, state);

        deltaLog.objId = metaData.getDeltaID();

        // Zero is rejected because the main loop treats objId zero as "no pending delta".
        if (deltaLog.objId == 0) {
            throw new CbRfcException("Delta ID expected");
        }

    }

    /**
     * Deserialize the DM DELTA operations.
     */
    private void deserializeDeltaData() throws RfcGetException {

        if (act_cntl.trace) {
            Trc.ab_rfctrc("deserializeDeltaData with tableID " + deltaLog.objId + JCoRuntime.CRLF);
        }

        // The target table is found by delta ID in the connection; it must be a TableParameter,
        // otherwise an exception stops deserialization.
        IRfcTable irfcTable = act_cntl.getDmTable(deltaLog.objId);

        if (irfcTable == null) {
            throw new CbRfcException("table parameter with delta ID " + deltaLog.objId + " not found");
        } else if (!(irfcTable instanceof TableParameter)) {
            throw new CbRfcException("DM table is not a table parameter!");
        }

        DefaultTable table = ((TableParameter)irfcTable).getTable();

        switch (deltaLog.operation) {
        case 4: {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("append row" + JCoRuntime.CRLF);
            }
            table.appendRow();
            deserializeStructureFromTableRow(table, metaData);
            break;
        }
        // Removal reads no row values; the row count check only decides whether the trace line is
        // written.
        case 5: {
            if (act_cntl.trace && table.getNumRows() >= deltaLog.line) {
                Trc.ab_rfctrc("remove row " + (deltaLog.line -1) + JCoRuntime.CRLF);
            }
            table.deleteRow(deltaLog.line -1);
            break;
        }
        case 6: {
            if (act_cntl.trace && table.getNumRows() >= deltaLog.line) {
                Trc.ab_rfctrc("insert row " + (deltaLog.line -1) + JCoRuntime.CRLF);
            }
            table.insertRow(deltaLog.line -1);
            deserializeStructureFromTableRow(table, metaData);
            break;
        }
        case 7:
        case 11: {
            if(table.getNumRows() >= deltaLog.line) {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("update row " + (deltaLog.line -1) + JCoRuntime.CRLF);
                }
                table.setRow(deltaLog.line -1);
                deserializeStructureFromTableRow(table, metaData);
            }
            break;
        }
        case 8: {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("clear table" + JCoRuntime.CRLF);
            }
            table.clear();
            break;
        }
        // deserializeTable clears the table itself and then refills it from the delta metadata's
        // row count.
        case 10: {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("rebuild table" + JCoRuntime.CRLF);
            }
            deserializeTable(table, metaData);
            break;
        }
        // Operations not listed are only traced; nothing is read for them.
        default: {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("delta operation not handled " + deltaLog.operation + JCoRuntime.CRLF);
            }
        }
        }
    }

    /**
     * Consumes the values of columns offset through the last metadata column without storing them.
     * Each column starts with a compMode byte; 73 means no value follows, otherwise the byte count
     * follows from the column type. Used for unregistered parameters and for wire columns beyond a
     * local structure's field count.
     */
    void skipParameter(CbRfcMetaData metaData, int offset) throws RfcGetException {

        for (int i = offset; i < metaData.getColumnCount(); i++) {
            byte compMode = decompressorReader.readByte();

            // initial value, nothing was sent
            if (compMode == 73) {
                continue;
            }

            if (act_cntl.trace) {
                Trc.ab_rfctrc("skipParameter " + i + " type " + metaData.getColumnType(i) + JCoRuntime.CRLF);
            }

            // Integer and 8-byte types have fixed widths; character, date, time, numeric, packed
            // and raw skips also depend on compMode, and strings carry their own length on the
            // wire.
            switch (metaData.getColumnType(i)) {
            case CBRFC_INT1:
                decompressorReader.skipBytes(1);
                break;
            case CBRFC_INT2:
                decompressorReader.skipBytes(2);
                break;
            case CBRFC_INT4:
                decompressorReader.skipBytes(4);
                break;
            case CBRFC_INT8:
            case CBRFC_UTCLONG:
            case CBRFC_BIN_FLOAT64:
                decompressorReader.skipBytes(8);
                break;
            case CBRFC_CHAR1:
            case CBRFC_CHAR2:
                typeDeserialize.skipChars(metaData.getColumnLength(i), (short)compMode);
                break;
            case CBRFC_DATE1:
            case CBRFC_DATE2:
                typeDeserialize.skipDate(metaData.getColumnLength(i), (short) compMode);
                break;
            case CBRFC_TIME1:
            case CBRFC_TIME2:
                typeDeserialize.skipTime(metaData.getColumnLength(i), (short) compMode);
                break;
            case CBRFC_NUM1:
            case CBRFC_NUM2:
                typeReader.skipNumByte(metaData.getColumnLength(i), (short) compMode);
                break;
            case CBRFC_PBCD:
                typeReader.skipPacked((short) compMode);
                break;
            case CBRFC_DEC_FLOAT64:
            case CBRFC_DEC_FLOAT128:
                decompressorReader.skipBytes(metaData.getColumnLength(i));
                break;
            case CBRFC_RAW:
                typeReader.skipRAW((short)compMode);
                break;
            case CBRFC_STRING:
                typeReader.skipString();
                break;
            case CBRFC_XSTRING:
                typeReader.skipXString();
                break;
            default:
                // A type without a known size cannot be skipped, so reading stops here.
                throw new CbRfcException("Wrong type at skipParameter: " + metaData.getColumnType(i));

            }
        }
    }

    /**
     * Get the table column types and skip the reading of the values.
     * <p/>
     * - if compMode = 0x49 (TC_CHAR_INITIAL) then no parameter or value is sent.
     *
     * @param metaData
     * @param offset    number of metaData columns already processed
     * @throws RfcGetException
     */
    void skipTable(CbRfcMetaData metaData, int offset) throws RfcGetException {

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Skip table from " + offset + " on" + JCoRuntime.CRLF);
        }

        // A table with zero rows carries no column data at all, not even compMode bytes, so
        // nothing is consumed.
        long rowCount = metaData.getRowCount();

        if (rowCount == 0) { return; }

        // columns
        byte compMode;
        for (int i = offset; i < metaData.getColumnCount(); i++) {

            CbRfcType columnType = metaData.getColumnType(i);
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Skip column parameter type " + columnType + JCoRuntime.CRLF);
            }
            // Table-typed columns have no compMode byte; 78 is simply a value that is neither 73
            // nor 86, so such columns go to the plain column skip.
            compMode = 78;
            if (columnType != CbRfcType.CBRFC_TABLE) {
                compMode = decompressorReader.readByte();
            }
            if (compMode != 73) {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("Skip table column " + i + " is not initial" + JCoRuntime.CRLF);
                }

                //Value compression
                if (compMode == 86) {
                    valuesDeserialize.skipColumnWithValueCompression(metaData, i);
                } else {
                    if (act_cntl.trace) {
                        Trc.ab_rfctrc("Skip table column " + i + " without value compression with compMode " + compMode + JCoRuntime.CRLF);
                    }
                    // The plain skip needs the row count and compMode, since each column's values
                    // for all rows are consumed by one call.
                    columnDeserialize.skipColumn(metaData, rowCount, i, columnType, compMode);
                }
            }
        }
    }

    /**
     * Deserialize bgRfcParam
     */
    public void visit(BgRfcUnit.UnitSerializer bgRfcParam) throws RfcGetException {
        // The unit is stored as a single XSTRING column 0; any other type means the sender and
        // receiver disagree, so an exception is thrown.
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Deserializing UnitSerializer " + bgRfcParam.getName() + JCoRuntime.CRLF);
        }

        CbRfcType type = metaData.getColumnType(0);
        if (type != CbRfcType.CBRFC_XSTRING) {
            throw new CbRfcException("Wrong type: UnitSerializer has to be defined as type XString, not as " + type);
        }

        byte compMode = decompressorReader.readByte();
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Read compMode: " + compMode + JCoRuntime.CRLF);
        }
        // With compMode 73 no bytes follow and the unit's bytes are left unchanged.
        if (compMode == 73) {
            return;
        }

        bgRfcParam.setBytes(typeReader.readXString());
    }

    /**
     * The value is written into the record of the parameter's list, at the field index found by
     * the parameter name, using column 0 of the current metadata.
     */
    public void visit(Parameter parameter) throws RfcGetException {
        String paramName = parameter.getName();
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Deserializing parameter " + paramName + JCoRuntime.CRLF);
        }

        AbstractRecord record = parameter.getParameterList();
        int lengthFromReadMetaData = metaData.getColumnLength(0);
        CbRfcType type = metaData.getColumnType(0);

        byte compMode = decompressorReader.readByte();
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Read compMode: " + compMode + JCoRuntime.CRLF);
        }
        int fieldIndex = record.getMetaData().indexOfFieldInternal(paramName);

        deserializeField(record, fieldIndex, lengthFromReadMetaData, compMode, type);
    }

    /**
     * Central dispatcher for one field: reads the value for the wire type and encodes it into the
     * record. compMode 73 returns before setInitialized, so the field keeps its previous value.
     * Character, date and time conversions get both the wire length and the local length for the
     * send codepage, so widths that differ are handled by the type helper.
     */
    private void deserializeField(AbstractRecord record, int fieldIndex, int lengthFromReadMetaData, byte compMode, CbRfcType type) throws RfcGetException {

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Deserialize field " + fieldIndex + " type " +  type  +
                          " read length " + lengthFromReadMetaData +
                          " record length " + record.getMetaData().getLengths()[sendCodepageType][fieldIndex] +
                          " compMode " + compMode + JCoRuntime.CRLF
            );
        }
        
        if (compMode == 73) {
            return;
        }

        CbRfcTypeReader tr = typeReader;

        switch (type) {
        case CBRFC_INT1:
            // INT1 is read unsigned and INT2 as a signed short before both are encoded as int.
            record.encodeINT(decompressorReader.readUnsignedByte(),fieldIndex);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_INT2:
            record.encodeINT(decompressorReader.readShort(),fieldIndex);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_INT4:
            record.encodeINT(decompressorReader.readInt(),fieldIndex);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_INT8:
        case CBRFC_UTCLONG:
            // UTCLONG shares the 8-byte long path with INT8.
            record.encodeLONG(decompressorReader.readLong(),fieldIndex);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_BIN_FLOAT64:
            typeDeserialize.deserializeFloat(record, fieldIndex, lengthFromReadMetaData);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_PBCD:
            typeDeserialize.deserializeBCD(record, fieldIndex, lengthFromReadMetaData, (short)compMode);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_NUM1:
        case CBRFC_NUM2:
            typeDeserialize.deserializeNum(record, fieldIndex, lengthFromReadMetaData, (short)compMode);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_CHAR1:
        case CBRFC_CHAR2:
            typeDeserialize.deserializeChars(record, fieldIndex, lengthFromReadMetaData, record.getMetaData().getLengths()[sendCodepageType][fieldIndex], (short)compMode);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_DATE1:
        case CBRFC_DATE2:
            typeDeserialize.deserializeDate(record, fieldIndex, lengthFromReadMetaData, record.getMetaData().getLengths()[sendCodepageType][fieldIndex], (short)compMode );
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_TIME1:
        case CBRFC_TIME2:
            typeDeserialize.deserializeTime(record, fieldIndex, lengthFromReadMetaData, record.getMetaData().getLengths()[sendCodepageType][fieldIndex], (short)compMode);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_DEC_FLOAT64:
        case CBRFC_DEC_FLOAT128:
            typeDeserialize.deserializeDecNumber(record, fieldIndex, lengthFromReadMetaData);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_RAW:
            typeDeserialize.deserializeRAW(record, fieldIndex, lengthFromReadMetaData, (short)compMode);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_STRING:
            typeDeserialize.deserializeString(record, fieldIndex);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_XSTRING:
            typeDeserialize.deserializeXString(record, fieldIndex);
            record.setInitialized(fieldIndex);
            break;
        case CBRFC_TABLE:
            // A table field carries its own metadata inline, read with a new metadata object so
            // the outer metadata stays intact for the remaining columns.
            CbRfcMetaData tableMeta = new CbRfcMetaData(decompressorReader, tr, act_cntl.trace, act_cntl.pcs > 1);
            tableMeta.readMetaData(false, CbRfcTableDeltaStates.NO_DELTA);
            // With zero columns no rows are read and the field is not marked initialized.
            if(tableMeta.getColumnCount() > 0) {
                deserializeTable(record.decodeTABLE(fieldIndex), tableMeta);
                record.setInitialized(fieldIndex);
            }
            break;
        default:
            throw new CbRfcException("Wrong type at deserializeField " + type);
        }
    }

    public void visit(ComplexStructureParameter structureParameter) throws RfcGetException {
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Receiving complexStructureParameter: " + structureParameter.getName() + JCoRuntime.CRLF);
        }

        // Nested mapping starts at flat metadata index 0, since the whole complex structure is the
        // current entry.
        deserializeNestedStructure(structureParameter.getComplexParameter(), metaData, 0);
    }

    public void visit(FlatStructure flatStructure) throws RfcGetException {
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Receiving structure: " + flatStructure.getName() + JCoRuntime.CRLF);
        }

        // A flat structure maps its fields one-to-one onto the metadata columns.
        deserializeStructure(flatStructure.getStructure(), metaData);
    }

    private void deserializeStructureFromTableRow(DefaultTable table, CbRfcMetaData metaData) throws RfcGetException {
        // Writes into the table as a record, meaning its current row.
        deserializeStructure(table, metaData);
    }

    /**
     * Driven by the wire column count. For example 5 wire columns and 3 local fields: fields 0 to
     * 2 are deserialized and skipParameter(metaData, 3) consumes columns 3 and 4. With fewer wire
     * columns than local fields the extra local fields are left untouched.
     */
    void deserializeStructure(AbstractRecord structure, CbRfcMetaData metaData) throws RfcGetException {
        // Compatibility to older versions of structures
        int localColumnCount = structure.getMetaData().getFieldCount();
        //  columns
        byte compMode;
        CbRfcType type;
        int lengthFromReadMetaData;
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            if(i >= localColumnCount) {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("Skip column parameter " + i + " type " + metaData.getColumnType(i) + " length " + metaData.getColumnLength(i) + JCoRuntime.CRLF);
                }
                skipParameter(metaData, i);
                return;
            }
            // Each column is preceded by its own compMode byte, read before type and length are
            // looked up.
            compMode = decompressorReader.readByte();
            
            lengthFromReadMetaData = metaData.getColumnLength(i);
            type = metaData.getColumnType(i);
            
            deserializeField(structure, i, lengthFromReadMetaData, compMode, type);
        }
    }

    public void visit(NestedStructure nestedStructure) throws RfcGetException {
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Receiving nested structure: " + nestedStructure.getName() + JCoRuntime.CRLF);
        }
        deserializeNestedStructure(nestedStructure.getStructure(), metaData, 0);
    }

    /**
     * Walks the local fields recursively and matches each leaf to the next flat metadata column,
     * returning the next unused flat index. For local fields INT, STRUCT{CHAR, DATE}, NUM the
     * recursion maps CHAR and DATE to flat columns 1 and 2 and returns 3, so NUM reads column 3.
     * Unlike deserializeStructure, the local field count decides how many columns are read.
     */
    private int deserializeNestedStructure(AbstractRecord structure, CbRfcMetaData metaData, int flatMetadataIndex) throws RfcGetException {
        int localColumnCount = structure.getMetaData().getFieldCount();
        //  columns
        byte compMode;
        CbRfcType cbrfc_type;
        int localCbrfcType;
        int lengthFromReadMetaData;
        for (int i = 0; i < localColumnCount; i++) {
            localCbrfcType = structure.getMetaData().getTypes()[i];
            if (act_cntl.trace) {
                Trc.ab_rfctrc("Deserialize nested structure type " + localCbrfcType + JCoRuntime.CRLF);
            }

            // 17: nested structure, 99: table (no compMode byte is sent)
            if(localCbrfcType == 17) {
                flatMetadataIndex = deserializeNestedStructure(structure.decodeSTRUCTURE(i), metaData, flatMetadataIndex);
                // The substructure is marked initialized after recursion even if all its fields
                // were sent as initial.
                structure.setInitialized(i);
            } else {
                if(localCbrfcType != 99) {
                    compMode = decompressorReader.readByte();
                } else {
                    // Table fields have no compMode byte; 78 is neither 73 nor 86, so
                    // deserializeField reads the table.
                    compMode = 78;
                }
                
                cbrfc_type = metaData.getColumnType(flatMetadataIndex);
                lengthFromReadMetaData = metaData.getColumnLength(flatMetadataIndex);
                deserializeField(structure, i, lengthFromReadMetaData, compMode, cbrfc_type);
                flatMetadataIndex++;
            }
            
        }
        return flatMetadataIndex;
    }

    public void visit(ComplexTableParameter complexTableParameter) throws RfcGetException {
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Receiving complexTableParameter: " + complexTableParameter.getName() + JCoRuntime.CRLF);
        }
        // The complex parameter is cast to DefaultTable, and after filling it is marked through
        // setOnlyModifiedInCbRfc, as for plain table parameters.
        DefaultTable table = (DefaultTable) complexTableParameter.getComplexParameter();
        deserializeTable(table, metaData);
        table.setOnlyModifiedInCbRfc();
    }

    public void visit(TableParameter tableParameter) throws RfcGetException {
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Receiving table: " + tableParameter.getName() + JCoRuntime.CRLF);
        }

        DefaultTable table = tableParameter.getTable();
        deserializeTable(table, metaData);
        table.setOnlyModifiedInCbRfc();
    }

    /**
     * Clears the table, appends all rows up front and then fills it column by column: each flat
     * wire column is mapped to a possibly nested local field, its compMode byte is read, and the
     * column's values for every row are handed to a helper. Columns sent as 73 stay initial in all
     * rows.
     */
    void deserializeTable(DefaultTable table, CbRfcMetaData metaData) throws RfcGetException {

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Deserialize table with" + JCoRuntime.CRLF + metaData + JCoRuntime.CRLF);
        }

        table.clear();

        long rowCount = metaData.getRowCount();

        if (rowCount == 0) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("rowCount is 0, return" + JCoRuntime.CRLF);
            }
            return;
        }
        // The row count is a long on the wire but appendRows takes an int, so negative or
        // oversized counts are rejected before any rows are created.
        if (rowCount < 0 || rowCount > Integer.MAX_VALUE) {
            throw new CbRfcException("Invalid row count " + rowCount + " for table");
        }
        table.appendRows((int) rowCount);
        DefaultRecordMetaData localMetaData = table.getRecordMetaData();
        // The deep field count counts the leaf fields of nested structures, which matches the flat
        // numbering of wire columns.
        int localColumnCount = localMetaData.getDeepFieldsCount();

        // columns
        byte compMode;
        CbRfcType columnType;
        int length;
        // Table depth
        ArrayList<Integer> indices = new ArrayList<Integer>(10);
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            if(i >= localColumnCount) {
                // Wire columns beyond the local leaf count are consumed by skipTable; the appended
                // rows keep initial values for the columns not sent.
                skipTable(metaData, i);
                return;
            }
            columnType = metaData.getColumnType(i);
            // The index path is refilled for every column, because the mapping appends to the list
            // it is given.
            indices.clear();
            
            // The mapping returns the structure that holds the leaf and fills indices with its
            // path; the leaf index and its local length for the send codepage are then taken from
            // that structure.
            DefaultRecordMetaData currentStruct = CbRfcUtil.mapFlatToHierarchicalIndex(localMetaData, i, indices); 
            int actualIndex = DefaultTable.getNestedTableFieldIndex(indices);
            length = currentStruct.getLengths()[sendCodepageType][actualIndex];
            compMode = 78;
            // Table-typed columns have no compMode byte, so 78 routes them to the plain column
            // path.
            if (columnType != CbRfcType.CBRFC_TABLE) {
                compMode = decompressorReader.readByte();
            }
            if (compMode == 73) {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("Deserialize column " + i + " type " + columnType +" is initial" + JCoRuntime.CRLF);
                }
            } else if (compMode == 86) {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("Deserialize column " + i + " type " + columnType +" is compressed"  + JCoRuntime.CRLF);
                }
                valuesDeserialize.deserializeColumnWithValueCompression(table, i, metaData, length, actualIndex, indices);
            } else {
                if (act_cntl.trace) {
                    Trc.ab_rfctrc("Deserialize column " + i + " type " + columnType +" compMode " + compMode + JCoRuntime.CRLF);
                }
                // The column helper gets the index path and the leaf index so it can place each
                // row's value in the nested field.
                columnDeserialize.deserializeColumn(table, metaData, rowCount, indices, i, columnType, actualIndex, compMode);
            }
        }
    }
}
