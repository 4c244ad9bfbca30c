/*
 * Serializes call parameters (scalar fields, flat and nested structures, tables and bgRFC unit
 * payloads) into a tagged binary stream, with every byte passing through one compressor. Each
 * visit method writes a 'Q' header with the parameter name. It then writes a 'D' or 'K' block: a
 * column count with an optional type name, one type entry per column, an optional row count, and
 * finally the values. Table columns are tried in turn by a simple column serializer, a
 * value-compressing serializer (only with expensive compression and at least 250 rows), and a
 * standard serializer. The compressor's byte counter is reset per parameter for trace and
 * monitoring sizes, setChangingParam must be set before visiting, and close() writes the 'E' end
 * marker.
 */
package com.sap.conn.rfc.engine.cbrfc.serialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.ComplexStructureParameter;
import com.sap.conn.jco.rt.ComplexTableParameter;
import com.sap.conn.jco.rt.Converter;
import com.sap.conn.jco.rt.DefaultListMetaData;
import com.sap.conn.jco.rt.DefaultParameterList;
import com.sap.conn.jco.rt.DefaultRecordMetaData;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.FlatStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Middleware;
import com.sap.conn.jco.rt.NestedStructure;
import com.sap.conn.jco.rt.Parameter;
import com.sap.conn.jco.rt.RecordMetaDataInternal;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.rt.TableParameter;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcUtilities;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcCompressionFactory;
import com.sap.conn.rfc.engine.cbrfc.compress.CbRfcDataCompressionBase;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtil;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcUtilCompression;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Visitor that turns each parameter kind into the stream format; one instance holds one
 * compressor, so all parameters of a call share one stream and must be visited in the order they
 * are to appear.
 */
public final class CbRfcSerializer implements SerializationAwareVisitor {

    /**
     * Connection control that supplies the trace, monitoring, role, delta-management and format
     * settings read throughout this class.
     */
    private final RfcIoOpenCntl act_cntl;
    /**
     * Taken from the Converter; it is the first index into every getLengths() table, and a value
     * of 1 also changes how RFC types map to stream types in serializeMetaDataType.
     */
    private final int sendCodepageType;
    /**
     * True when the write format carries the optional-compression bit; it decides whether the
     * value-compressing column serializer exists at all.
     */
    private final boolean expensiveCompression;
    /**
     * Sink for every byte written here; its written-byte counter gives the per-parameter sizes
     * reported to monitoring.
     */
    private final CbRfcDataCompressionBase compressor;
    private final CbRfcTypeWriter typeWriter;
    /**
     * Null when expensiveCompression is false; it is only used behind useHighCompression, which
     * requires that flag, so the null is never dereferenced.
     */
    private final CbRfcSerializerCompressionColumn compressionColumnSerializer;
    private final CbRfcSerializerColumn standardColumnSerializer;
    private final CbRfcSerializerSimpleColumn simpleColumnSerializer;
    /**
     * Read only by the ComplexTableParameter visit on the server side, where it decides whether
     * tables changed only by this protocol are left out.
     */
    private boolean isChangingParam;

    /**
     * Builds the shared compressor, type writer and the three column serializers from one
     * Converter; the stream is open for writing as soon as construction ends.
     */
    public CbRfcSerializer(final RfcIoOpenCntl act_cntl) {

        this.act_cntl = act_cntl;

        // Example: if the format value has the CBRFC_COMP_OPT bit set, the AND is non-zero and the
        // expensive value compression path becomes available for large tables.
        expensiveCompression = (act_cntl.serializationFormatWrite & CbRfcUtilCompression.CbRfcCompMask.CBRFC_COMP_OPT.getValue()) != 0;
        // One Converter is passed to the compressor, the type writer and the compression column
        // serializer, so they all encode with the same send codepage.
        final Converter converter = new Converter(act_cntl);
        sendCodepageType = converter.getSendCodepageType();
        compressor = CbRfcCompressionFactory.createCompressor(act_cntl, converter);
        typeWriter = new CbRfcTypeWriter(act_cntl, converter, compressor);
        compressionColumnSerializer = expensiveCompression ? new CbRfcSerializerCompressionColumn(converter, compressor, typeWriter) : null;
        // The standard column serializer receives this instance, which gives it access to the
        // package-private structure and table methods of this class.
        standardColumnSerializer = new CbRfcSerializerColumn(compressor, typeWriter, this);
        simpleColumnSerializer = new CbRfcSerializerSimpleColumn(compressor, typeWriter);
        isChangingParam = false;
    }

    /**
     * Writes the parameter header: the supplyOut byte (every visit here passes 'Q'), a one-byte
     * name length, then the UTF-8 name bytes.
     */
    public void serializeSupplyOutAndName(final String name, final byte supplyOut) throws RfcIoException {

        compressor.compressAndWrite(supplyOut);
        // Truncation counts characters, not bytes: a 40-character ASCII name becomes 30 bytes,
        // while 30 non-ASCII characters can encode to more than 30 bytes.
        final byte[] b_name = name.length() > 30 ? name.substring(0, 30).getBytes(StandardCharsets.UTF_8) : name.getBytes(StandardCharsets.UTF_8);
        // The byte count, not the character count, is written, so a reader can skip exactly the
        // name bytes that follow.
        compressor.compressAndWrite((byte) b_name.length);
        compressor.compressAndWrite(b_name);
        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize supplyOut " + supplyOut + " name " + name
                          + " length " + b_name.length + JCoRuntime.CRLF);
        }
    }

    /**
     * Must be the last call: it ends the stream and closes the compressor, after which no further
     * visit can write.
     */
    public void close() throws RfcIoException {

        // 'E' marks the end of all parameters; it goes through the compressor like any other byte,
        // so it has to come before compressor.close().
        compressor.compressAndWrite((byte) 'E');

        if (act_cntl.trace) {
            Trc.ab_rfctrc("Close" + JCoRuntime.CRLF);
        }

        compressor.close();
    }

    @Override
    public void visit(final BgRfcUnit.UnitSerializer bgRfcParam) {
        try {
            serializeSupplyOutAndName(bgRfcParam.getParameterList().getMetaData().getName(bgRfcParam.getIndex()), (byte) 'Q');
            serializeUnitSerializer(bgRfcParam);
        } catch (RfcIoException ex) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - BgRfc parameter " + bgRfcParam.getName() + " not serialized successfully", ex);
            }
            throw new CbRfcException("Parameter " + bgRfcParam.getName() + " not serialized successfully", ex);
        }
    }

    /**
     * Writes the same one-column metadata block as an ordinary parameter, then 'X' and the unit's
     * raw bytes through the type writer.
     */
    private void serializeUnitSerializer(final BgRfcUnit.UnitSerializer bgRfcParam)
              throws RfcIoException {
        final DefaultParameterList params = bgRfcParam.getParameterList();
        final DefaultListMetaData metaData = params.getListMetaData();
        final int index = bgRfcParam.getIndex();
        serializeParamMetaData(metaData, index);
        // The type is read from the same list metadata already written above, so the 'D' block is
        // in the stream before this check can reject it.
        final int type = metaData.getTypes()[index];
        // 30 = XSTRING
        if(type != 30)
        {
            throw new CbRfcException("Wrong type: UnitSerializer has to be defined as type XString, not as " + CbRfcType.getTypeForValue((byte) type));
        }
        if (act_cntl.trace) {
            Trc.ab_rfctrc("Serialize UnitSerializer: type " + type + JCoRuntime.CRLF);
        }
        // The 'X' marker is written here by hand because the payload comes from getBytes() rather
        // than from a record field, so serializeField is bypassed.
        compressor.compressAndWrite((byte) 'X');
        typeWriter.writeXStringData(bgRfcParam.getBytes());
    }

    @Override
    public void visit(final Parameter parameter) {

        // The counter is reset only when someone will read it, so parameter sizes are computed
        // only under trace or monitoring.
        if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
        {
            compressor.resetNumWrittenByteCounter();
        }

        try {

            serializeSupplyOutAndName(parameter.getParameterList().getMetaData().getName(parameter.getIndex()), (byte) 'Q');
            serializeParameter(parameter.getParameterList(), parameter.getIndex());

            if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
            {
                // Because the counter was reset at the start of this visit, the count covers
                // exactly this parameter's header, metadata and value bytes.
                parameter.setNumBytes(compressor.getCount());
            }

        } catch (RfcIoException ex) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - parameter " + parameter.getName() + " not serialized successfully", ex);
            }
            // The cause is kept in the CbRfcException, so callers see the original I/O failure;
            // trace output happens before the rethrow.
            throw new CbRfcException("Parameter " + parameter.getName() + " not serialized successfully", ex);
        }
    }

    /**
     * Scalar parameters are always metadata followed by the single value; serializeField handles
     * both initialized and uninitialized values.
     */
    private void serializeParameter(final DefaultParameterList paramList, final int index) throws RfcIoException {

        serializeParamMetaData(paramList.getListMetaData(), index);
        serializeField(paramList, index);
    }

    /**
     * Writes the 'D' block header for a single scalar: column count 1, an optional type name, then
     * the one type entry for this list index.
     */
    private void serializeParamMetaData(final DefaultListMetaData metaData, final int index) throws RfcIoException {

        // row count not supported here
        compressor.compressAndWrite((byte) 'D');

        // number of columns
        int columnCount = 1;

        // typeName
        String datatypeName = metaData.getRecordTypeName(index);
        // When both parts exist they are joined with '-', for example record type "TYPE" and field
        // "FIELD" give "TYPE-FIELD"; with no record field name the record type name is sent alone.
        if (datatypeName != null) {

            final String recordFieldName = metaData.getRecordFieldName(index);
            if (recordFieldName != null) {
                datatypeName = new StringBuilder(datatypeName.length() + recordFieldName.length() + 1).append(datatypeName).append('-').append(recordFieldName).toString();
            }
        }

        // A non-null name sets the name flag, so with one column the header short is 0x1001; a
        // null name gives 0x0001 and no name bytes.
        serializeNumberOfStructColumns(columnCount, datatypeName);

        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize parameter D columnCount " + columnCount
                          + " typeName " + datatypeName + JCoRuntime.CRLF);
        }
        // serialize columns metadata
        serializeMetaDataType(metaData, index);
    }

    /**
     * Writes one column entry: a type byte, a short length only for types that need it, and a
     * decimals value only for packed decimal.
     */
    private void serializeMetaDataType(final RecordMetaDataInternal metaData, final int index) throws RfcIoException {

        // type
        final CbRfcType cbrfcType = (metaData == null) ? CbRfcType.CBRFC_UNKNOWN : CbRfcType.getCbRfcTypeFromRfcType(metaData.getTypes()[index], sendCodepageType == 1);
        compressor.compressAndWrite(cbrfcType.getValue());
        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize type " + cbrfcType + JCoRuntime.CRLF);
        }
        // The length comes from the codepage-specific length table, so the same column can report
        // different lengths depending on sendCodepageType.
        if (CbRfcType.typeNeedsLength(cbrfcType)) {
            // length
            final int length = metaData.getLengths()[sendCodepageType][index];
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(length));
            if (act_cntl.trace)
            {
                Trc.ab_rfctrc(" length " + length);
            }
        }

        // Only packed decimal carries decimals; every other type ends after the type byte or the
        // length.
        if (cbrfcType == CbRfcType.CBRFC_PBCD) {
            // decimals
            compressor.compressAndWrite(metaData.getDecimals()[index]);
            if (act_cntl.trace)
            {
                Trc.ab_rfctrc(" decimals " + metaData.getDecimals()[index]);
                Trc.ab_rfctrc(JCoRuntime.CRLF);
            }

        } else if (act_cntl.trace)
        {
            Trc.ab_rfctrc(JCoRuntime.CRLF);
        }

    }

    /**
     * Writes one value as a one-byte mode marker followed by type-specific data; the marker tells
     * the reader how the data that follows is encoded.
     */
    private void serializeField(final AbstractRecord record, final int index) throws RfcIoException {

        // An uninitialized value is sent as the 'I' marker alone, with no data bytes, and the
        // method returns before any type lookup.
        if (!record.isInitialized(index)) {
            compressor.compressAndWrite((byte) 'I');
            if (act_cntl.trace)
            {
                Trc.ab_rfctrc("Serialize field: compMode I" + JCoRuntime.CRLF);
            }
            return;
        }

        // Type and length are taken from the record's own metadata at this index, with the length
        // taken from the sendCodepageType row.
        final int type = record.getMetaData().getTypes()[index];
        final int length = record.getMetaData().getLengths()[sendCodepageType][index];
        byte compMode;

        switch (type) {
            case 0:
                // Mode depends on length: 20000 gives 'S', 10 gives 'C', and 3 gives 'O';
                // writeCharData receives the same mode so the data matches the marker.
                compMode = length > 16383 ? (byte) 'S' : (length > 4 ? (byte) 'C' : (byte) 'O');
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeCharData(record, index, compMode);
                break;

            // Types 1 and 3 always use 'C' and the character writer, whatever their length.
            case 1:
                // Fallthrough
            case 3:
                compMode = (byte) 'C';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeCharData(record, index, compMode);
                break;

            // Type 2 uses mode 'N' and writeBCD, which also receives the field length.
            case 2:
                compMode = (byte) 'N';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeBCD(record, index, length);
                break;

            case 4:
                // Type 4 switches at 21: length 16 gives 'N' and length 32 gives 'L'; the table
                // path uses a threshold of 15 instead.
                compMode = length > 21 ? (byte) 'L' : (byte) 'N';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeBinaryData(record, index, length, compMode);
                break;

            // Type 6 uses 'M' here, while table columns of the same type use 'G'.
            case 6:
                compMode = (byte) 'M';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeNumcData(record, index, length, compMode);
                break;

            // All of these types share mode 'N' and writeNumber; the length passed tells the
            // writer how many bytes to produce.
            case 7:
            case 8:
            case 9:
            case 10:
            case 40:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                compMode = (byte) 'N';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeNumber(record, index, length);
                break;

            // Types 23 and 24 share mode 'N' but go to writeDecFloat instead of writeNumber.
            case 23:
                //Fallthrough
            case 24:
                compMode = (byte) 'N';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeDecFloat(record, index, length);
                break;

            case 29:
                compMode = (byte) 'S';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeStringData(record, index);
                break;

            case 30:
                compMode = (byte) 'X';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                compressor.compressAndWrite(compMode);
                typeWriter.writeXStringData(record, index);
                break;

            // No 'K' is written here; the nested table call with isSubTable and isFirstRow both
            // true emits the marker and its full header, using table ID 0.
            case 99:
                compMode = (byte) 'K';
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode " + (char) compMode + JCoRuntime.CRLF);
                }
                // the sub-table writes its own 'K' marker
                serializeTable(record.decodeTABLE(index), true, true, 0);
                break;

            // Any type not listed above raises CbRfcException after tracing, so a new type must be
            // added to this switch before it can be sent as a scalar.
            default: {
                if (act_cntl.trace)
                {
                    Trc.ab_rfctrc("Serialize field: type " + type + " length " + length + " compMode 0" + JCoRuntime.CRLF);
                }
                throw new CbRfcException("Wrong type in serializeField " + type);
            }
        }
    }

    @Override
    public void visit(final ComplexStructureParameter csp) {

        if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
        {
            compressor.resetNumWrittenByteCounter();
        }

        try {
            serializeSupplyOutAndName(csp.getName(), (byte) 'Q');
            // The complex parameter is cast to DefaultStructure; any other implementation would
            // throw ClassCastException here rather than CbRfcException.
            serializeNestedType2((DefaultStructure) csp.getComplexParameter());
            if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
            {
                csp.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException ex) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - complex structure parameter " + csp.getName() + " not serialized successfully", ex);
            }
            throw new CbRfcException("Parameter " + csp.getName() + " not serialized successfully", ex);
        }
    }

    /**
     * Writes 'D', the header and one metadata entry per flattened column, then the values in
     * hierarchical order through serializeNested.
     */
    void serializeNestedType2(final DefaultStructure structure) throws RfcIoException {

        // row count not supported here
        compressor.compressAndWrite((byte) 'D');

        final DefaultRecordMetaData rmd = structure.getRecordMetaData();
        // typeName
        final String datatypeName = rmd.getName();
        // The flat metadata lists every leaf field of the nested structure in one sequence, so the
        // column count here counts leaves, not top-level components.
        final DefaultRecordMetaData.FlatMetaData metaData = rmd.getFlatMetaData();
        // number of columns
        final int columnCount = metaData.getFieldCount();

        // columnCount
        serializeNumberOfStructColumns(columnCount, datatypeName);

        // serialize columns metadata

        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize nested type 2 structure D columnCount " + columnCount
                          + " typeName " + datatypeName + JCoRuntime.CRLF);
        }
        // Row count 0 means serializeRecordMetaData writes no row count, which is how structures
        // differ from tables after the column entries.
        serializeRecordMetaData(metaData, columnCount, 0);

        // serializeNested must visit leaves in the same order as the flat metadata, or values
        // would be paired with the wrong column entries.
        serializeNested(structure);
    }

    @Override
    public void visit(final FlatStructure fs) {

        if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
        {
            compressor.resetNumWrittenByteCounter();
        }

        try {
            serializeSupplyOutAndName(fs.getName(), (byte) 'Q');
            serializeFlat(fs.getStructure());
            if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
            {
                fs.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException ex) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - parameter " + fs.getName() + " not serialized successfully", ex);
            }
            throw new CbRfcException("Parameter " + fs.getName() + " not serialized successfully", ex);
        }
    }

    /**
     * Column entries are written for every field first, then every field value in index order; the
     * two loops must cover the same count.
     */
    void serializeFlat(final DefaultStructure structure) throws RfcIoException {
        // row count not supported by structures
        compressor.compressAndWrite((byte) 'D');

        final DefaultRecordMetaData metaData = structure.getRecordMetaData();
        // typeName
        final String datatypeName = metaData.getName();
        // number of columns
        final int columnCount = metaData.getFieldCount();

        serializeNumberOfStructColumns(columnCount, datatypeName);

        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize structure D columnCount " + columnCount
                          + " typeName " + datatypeName + JCoRuntime.CRLF);
        }
        // serialize columns metadata
        serializeRecordMetaData(metaData, columnCount, 0);

        // serialize columns
        for (int i = 0; i < columnCount; i++) {
            // Each field gets its own mode marker, so an uninitialized field appears as 'I'
            // between its neighbours.
            serializeField(structure, i);
        }
    }

    @Override
    public void visit(final NestedStructure ns) {

        try {
            serializeSupplyOutAndName(ns.getName(), (byte) 'Q');
            serializeNestedType1(ns.getStructure());
        } catch (RfcIoException ex) {

            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - parameter " + ns.getName() + " not serialized successfully", ex);
            }
            throw new CbRfcException("Parameter " + ns.getName() + " not serialized successfully", ex);
        }
    }

    /**
     * Writes the same bytes as serializeNestedType2 for the same structure; only the trace text
     * differs.
     */
    void serializeNestedType1(final DefaultStructure structure) throws RfcIoException {

        // row count not supported here
        compressor.compressAndWrite((byte) 'D');

        final DefaultRecordMetaData rmd = structure.getRecordMetaData();
        // typeName
        final String datatypeName = rmd.getName();
        final DefaultRecordMetaData.FlatMetaData metaData = rmd.getFlatMetaData();
        // number of columns
        final int columnCount = metaData.getFieldCount();

        // columnCount
        serializeNumberOfStructColumns(columnCount, datatypeName);

        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize nested type 1 structure D columnCount " + columnCount
                    + " typeName " + datatypeName + JCoRuntime.CRLF);
        }
        // serialize columns metadata
        serializeRecordMetaData(metaData, columnCount, 0);

        serializeNested(structure);
    }

    /**
     * Depth-first walk: type 17 components recurse into their substructure, and every other field
     * is written in place.
     */
    private void serializeNested(final DefaultStructure structure) throws RfcIoException {
        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize nested structure" + JCoRuntime.CRLF + structure + JCoRuntime.CRLF);
        }
        // serialize nested; 17 = STRUCTURE
        for (int i = 0; i < structure.getMetaData().getFieldCount(); i++) {
            // Example: fields (A, S{B, C}, D) with S of type 17 are written as A, B, C, D,
            // matching the flat column order.
            if (structure.getMetaData().getTypes()[i] == 17) {
                serializeNested(structure.decodeSTRUCTURE(i));
            } else {
                serializeField(structure, i);
            }
        }
    }

    /**
     * Writes the structure header short with a name flag, an optional escape for large counts,
     * then the optional length-prefixed UTF-8 type name.
     */
    private void serializeNumberOfStructColumns(final int columnCount, final String datatypeName) throws RfcIoException {

        if (columnCount > 0) {

            // Bit 0x1000 tells the reader a type name follows; the low 12 bits hold the column
            // count.
            final int bitmask = datatypeName != null ? 0x1000 : 0;
            // Counts below 0x0FFF fit in the short: 5 named columns give 0x1005; 5000 columns give
            // 0x1FFF followed by 5000 from longAsByteArray.
            if (columnCount < 0x0FFF) {
                compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount | bitmask));
            } else {
                compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0x0FFF | bitmask));
                compressor.compressAndWrite(RfcUtilities.longAsByteArray(columnCount));
            }

            if (datatypeName != null) {
                final byte[] datatypeNameUTF8 = datatypeName.getBytes(StandardCharsets.UTF_8);
                // Names under 255 bytes use a one-byte length; longer names write 0xFF and then a
                // short length, so 0xFF is reserved as the escape.
                if (datatypeNameUTF8.length < 255) {
                    compressor.compressAndWrite((byte) datatypeNameUTF8.length);
                } else {
                    compressor.compressAndWrite((byte) 0xff);
                    compressor.compressAndWrite(RfcUtilities.shortAsByteArray(datatypeNameUTF8.length));
                }
                compressor.compressAndWrite(datatypeNameUTF8);
            }
        } else {
            // A zero or negative count writes only a zero short, and the type name is dropped even
            // when one was given.
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0));
        }
    }

    @Override
    public void visit(final ComplexTableParameter ctp) {

        // Role 'S' is the only case where the skip applies; other roles always serialize the
        // table.
        if (act_cntl.rfc_role == 'S')
        {
            if (isChangingParam && ((DefaultTable)ctp.getComplexParameter()).isOnlyModifiedInCbRfc())
            {
                return;
            }
        }

        if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
        {
            compressor.resetNumWrittenByteCounter();
        }

        try {
            serializeSupplyOutAndName(ctp.getName(), (byte) 'Q');
            // Table ID is always 0 here; only plain table parameters can get a delta-management
            // ID.
            serializeTable((DefaultTable) ctp.getComplexParameter(), false, true, 0);
            if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
            {
                ctp.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException ex) {

            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - complex table parameter " + ctp.getName() + " not serialized successfully", ex);
            }
            throw new CbRfcException("Parameter " + ctp.getName() + " not serialized successfully", ex);
        }
    }

    @Override
    public void visit(final TableParameter tp) {

        if (act_cntl.rfc_role == 'S')
        {
            if (tp.getTable().isOnlyModifiedInCbRfc())
            {
                 return;
            }
        }

        if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
        {
            compressor.resetNumWrittenByteCounter();
        }
        try {
            serializeSupplyOutAndName(tp.getName(), (byte) 'Q');
            // With delta management on, each visited table consumes the next ID from the
            // connection control, so skipped tables do not use an ID.
            serializeTable(tp.getTable(), false, true, act_cntl.useDeltaManagement ? act_cntl.getNextTableId(tp) : 0);
            if (act_cntl.trace || act_cntl.monitorEnabled || Middleware.isMonitorOn())
            {
                tp.setNumBytes(compressor.getCount());
            }
        } catch (RfcIoException ex) {
            if (act_cntl.trace) {
                Trc.ab_rfctrc("RfcCall - table parameter " + tp.getName() + " not serialized successfully", ex);
            }
            throw new CbRfcException("Parameter " + tp.getName() + " not serialized successfully", ex);
        }
    }

    /**
     * Writes a table header (marker, column count with table flag, table ID, optional line type
     * name), then column entries, row count and values column by column; isFirstRow controls only
     * whether the marker is written.
     */
    void serializeTable(final DefaultTable table, final boolean isSubTable,
            final boolean isFirstRow, final int possibleTableID) throws RfcIoException {

        final DefaultRecordMetaData recordMetaData = table.getRecordMetaData();
        int columnCount;
        String datatypeName;
        DefaultRecordMetaData.FlatMetaData flatMetaData = null;
        boolean isNestedFlat = false;

        // An empty table sends zero columns and no name, so the reader gets only the header and
        // table ID and the method returns before metadata.
        if (table.getNumRows() == 0) {
            columnCount = 0;
            datatypeName = null;
        } else {
            datatypeName = recordMetaData.getLineType();
            flatMetaData = recordMetaData.getFlatMetaData();
            // If flattening changes the field count, the row type contains structures, and each
            // flat column must be mapped back to a hierarchical position.
            isNestedFlat = flatMetaData.getFieldCount() != recordMetaData.getFieldCount();
            columnCount = flatMetaData.getFieldCount();
        }

        //Identify table: "K" for subtable
        // "D" for main table
        if (isFirstRow) {
            // 'K' marks a table nested in a column or field, 'D' a top-level table parameter.
            compressor.compressAndWrite(isSubTable ? (byte) 'K' : (byte) 'D');
        }

        // number of columns - short with bitfield
        final int bitmask = datatypeName != null ? 0x9000 : 0x8000;
        // Bit 0x8000 marks a table and 0x1000 a name: 3 named columns give 0x9003, an empty table
        // gives 0x8000, and 5000 columns give 0x9FFF followed by 5000.
        if (columnCount < 0x0FFF) {
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(columnCount | bitmask));
        } else {
            compressor.compressAndWrite(RfcUtilities.shortAsByteArray(0x0FFF | bitmask));
            compressor.compressAndWrite(RfcUtilities.longAsByteArray(columnCount));
        }
        // table id
        compressor.compressAndWrite(RfcUtilities.shortAsByteArray((possibleTableID)));
        // typeName
        if (datatypeName != null) {

            // Same name encoding as for structures: one length byte below 255 bytes, otherwise
            // 0xFF and a short length.
            final byte[] datatypeNameUTF8 = datatypeName.getBytes(StandardCharsets.UTF_8);
            if (datatypeNameUTF8.length < 255) {
                compressor.compressAndWrite((byte) datatypeNameUTF8.length);
            } else {
                compressor.compressAndWrite((byte) 0xff);
                compressor.compressAndWrite(RfcUtilities.shortAsByteArray(datatypeNameUTF8.length));
            }
            compressor.compressAndWrite(datatypeNameUTF8);
        }

        if (act_cntl.trace)
        {
            Trc.ab_rfctrc("Serialize table " + (isSubTable ? 'K' : 'D') + " columnCount " + columnCount
                          + " tableID " + possibleTableID + " typeName " + datatypeName + JCoRuntime.CRLF);
        }

        // Zero columns means an empty table here, so no metadata or row count follows the header.
        if (columnCount == 0) {
            return;
        }

        // serialize columns metadata and number of rows
        serializeRecordMetaData(flatMetaData, columnCount, table.getNumRows());

        // serialize columns
        final boolean useHighCompression = expensiveCompression && table.getNumRows() >= 250;
        // Value compression is reserved for tables of at least 250 rows when expensive compression
        // is on; 249 rows always use the simple or standard paths.
        if (useHighCompression) {
            // A new array with one short per row is handed over for each table, so no positions
            // carry over from an earlier table.
            compressionColumnSerializer.setPosInValueList(new short[table.getNumRows()]);
        }

        // Column serializers move the table cursor. The original row is restored after all columns
        // are written, also if an exception leaves early.
        final int rowSave = table.getRow();
        // Reused for every column: the mapping call fills it with the hierarchical path of the
        // current flat column, and the column serializers receive the same list to reach the
        // field.
        final ArrayList<Integer> indices = new ArrayList<>(10);
        try {

        for (int i = 0; i < columnCount; i++)
        {
            int actualIndex;
            int type;
            int length;
            // For flat row types the flat index is the field index; only nested row types need the
            // mapping, and type and length then come from the substructure that holds the field.
            if (isNestedFlat) {
                // map the flat record fields to positions
                // in the hierarchical record meta data
                final DefaultRecordMetaData currentStruct = CbRfcUtil.mapFlatToHierarchicalIndex(recordMetaData, i, indices);
                // The index used from here on is the position inside that substructure, not the
                // flat column number.
                actualIndex = DefaultTable.getNestedTableFieldIndex(indices);
                type = currentStruct.getTypes()[actualIndex];
                length = currentStruct.getLengths()[sendCodepageType][actualIndex];
            } else {
                actualIndex = i;
                type = recordMetaData.getTypes()[i];
                length = recordMetaData.getLengths()[sendCodepageType][i];
            }

            if (act_cntl.trace)
            {
                Trc.ab_rfctrc("Serialize column " + actualIndex + " type " + type + " length " + length + " isNestedFlat " + isNestedFlat + JCoRuntime.CRLF);
            }

            byte compMode;

            // Each case tries serializers in turn and stops at the first that returns true; the
            // standard serializer is the last resort and its result is not checked.
            switch (type) {
                case 0:
                    // Same thresholds as for scalars: length 20000 gives 'S', 10 gives 'C', 3
                    // gives 'O'.
                    compMode = length > 16383 ? (byte) 'S' : (length > 4 ? (byte) 'C' : (byte) 'O');
                    if (simpleColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    // Reached when the simple serializer declined and value compression was off or
                    // also declined.
                    standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;

                case 1:
                    // The simple date path is tried first; without value compression, a date
                    // column it declines is always sent as characters.
                    if (simpleColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices)) {
                            break;
                        }
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        // The standard date encoding is used only if no row holds characters it
                        // cannot take; otherwise the column drops to the character fallback below.
                        if (!CbRfcUtil.containsInvalidDateChars(table, isNestedFlat, actualIndex, indices)) {
                            standardColumnSerializer.serializeDateColumn(table, actualIndex, isNestedFlat, indices);
                            break;
                        }
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No date compression active" + JCoRuntime.CRLF);
                    }
                    // fall back to plain character serialization
                    compMode = length > 4 ? (byte) 'C' : (byte) 'O';
                    // Example: a length 8 date column that cannot be date-encoded is sent with
                    // mode 'C', while length 4 or less uses 'O'.
                    standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;

                case 2:
                    // Fallthrough
                case 7:
                    // Fallthrough
                case 23:
                    // Fallthrough
                case 24:
                    compMode = (byte) 'N';
                    // Types 2, 7, 23 and 24 are all sent as byte columns with mode 'N' and the
                    // column length.
                    if (simpleColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
                    break;

                case 3:
                    if (simpleColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices)) {
                            break;
                        }
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        if (!CbRfcUtil.containsInvalidTimeChars(table, isNestedFlat, actualIndex, indices)) {
                            standardColumnSerializer.serializeTimeColumn(table, actualIndex, isNestedFlat, indices);
                            break;
                        }
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No time compression active" + JCoRuntime.CRLF);
                    }
                    // fall back to plain character serialization
                    compMode = length > 4 ? (byte) 'C' : (byte) 'O';
                    standardColumnSerializer.serializeCharColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;

                case 4:
                    // The table threshold is 15, unlike 21 for scalars: length 16 gives 'L' here
                    // but 'N' in serializeField.
                    compMode = length > 15 ? (byte) 'L' : (byte) 'N';
                    if (simpleColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeByteColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
                    break;

                case 6:
                    // Type 6 uses mode 'G' for columns, against 'M' for scalar fields.
                    compMode = (byte) 'G';
                    if (simpleColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeNumColumn(table, actualIndex, compMode, length, isNestedFlat, indices);
                    break;

                case 8:
                    // Fallthrough
                case 54:
                    // Fallthrough
                case 55:
                    // Fallthrough
                case 56:
                    // Fallthrough
                case 57:
                    // Integer columns pass -1 and sendCodepageType to each serializer; without
                    // value compression the standard serializer uses its WithoutCompression
                    // variant instead of the compressing one.
                    if (simpleColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple Column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                            break;
                        }
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt4Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType);
                    } else {
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        // Only reached when useHighCompression is false, so small tables or
                        // connections without expensive compression never use the compressing
                        // integer encoding.
                        standardColumnSerializer.serializeInt4ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;

                case 9:
                    // Fallthrough
                case 58:
                    // Fallthrough
                case 59:
                    // Same cascade as the group above for types 9, 58 and 59, using the Int2
                    // methods.
                    if (simpleColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                            break;
                        }
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt2Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType);
                    } else {
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt2ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;

                case 10:
                    // Same cascade for type 10, using the Int1 methods.
                    if (simpleColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                            break;
                        }
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt1Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType);
                    } else {
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt1ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;

                case 29:
                    compMode = (byte) 'S';
                    // String columns use mode 'S' through all three serializers.
                    if (simpleColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeStringColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;

                case 30:
                    compMode = (byte) 'X';
                    // Type 30 columns use mode 'X' through all three serializers.
                    if (simpleColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression && compressionColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                    }
                    standardColumnSerializer.serializeXStringColumn(table, actualIndex, compMode, isNestedFlat, indices);
                    break;

                case 40:
                    // Fallthrough
                case 51:
                    // Fallthrough
                case 52:
                    // Fallthrough
                case 53:
                    // Same integer cascade for types 40 and 51 to 53, using the Int8 methods.
                    if (simpleColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                        break;
                    }
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("No simple column possible" + JCoRuntime.CRLF);
                    }
                    if (useHighCompression) {
                        if (compressionColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType)) {
                            break;
                        }
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No value compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt8Column(table, actualIndex, isNestedFlat, indices, (short) -1, sendCodepageType);
                    } else {
                        if (act_cntl.trace)
                        {
                            Trc.ab_rfctrc("No int compression active" + JCoRuntime.CRLF);
                        }
                        standardColumnSerializer.serializeInt8ColumnWithoutCompression(table, actualIndex, isNestedFlat, indices);
                    }
                    break;

                case 99:
                    if (act_cntl.trace)
                    {
                        Trc.ab_rfctrc("serialize sub-table" + JCoRuntime.CRLF);
                    }
                    // Sub-table columns skip the simple and compression serializers and go
                    // straight to the standard one.
                    standardColumnSerializer.serializeTableColumn(table, actualIndex, isNestedFlat, indices);
                    break;

                default:
                    // An unknown column type aborts the whole table; the finally block still
                    // restores the row.
                    throw new CbRfcException("Wrong type in serializeTable: " + type);
            }
        }
        } finally {
            // Restoring here keeps the caller's current row unchanged after a successful write and
            // after any exception.
            table.setRow(rowSave);
        }
    }

    /**
     * Writes one type entry per column, then the row count only when positive, so structures (row
     * count 0) carry no count at all.
     */
    private void serializeRecordMetaData(final RecordMetaDataInternal metaData, final int columnCount, final int rowCount) throws RfcIoException {

        for (int i = 0; i < columnCount; i++) {
            serializeMetaDataType(metaData, i);
        }
        if (rowCount > 0) {
            if (act_cntl.trace)
            {
                Trc.ab_rfctrc("Serialize rowCount " + rowCount + JCoRuntime.CRLF);
            }
            // 65535 is the escape value: 300 rows are written as a short 300, while 70000 rows are
            // written as 65535 followed by 70000 from longAsByteArray.
            if (rowCount < 65535) {
                compressor.compressAndWrite(RfcUtilities.shortAsByteArray(rowCount));
            } else {
                compressor.compressAndWrite(RfcUtilities.shortAsByteArray(65535));
                compressor.compressAndWrite(RfcUtilities.longAsByteArray(rowCount));
            }
        }
    }

    /**
     * Must be set before the matching table parameters are visited; it affects only the
     * server-side skip in the ComplexTableParameter visit.
     */
    public void setChangingParam(final boolean isChangingParam) {
        this.isChangingParam = isChangingParam;
    }

}
