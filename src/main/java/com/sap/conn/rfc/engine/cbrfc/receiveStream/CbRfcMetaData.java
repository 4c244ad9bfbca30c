/*
 * Parses the metadata header that comes before a field, structure or table in a cbrfc stream and
 * keeps it as per-column type and length entries, together with a delta id and a row count for
 * later readers. readMetaData reads a mode byte; 'I' clears the stored columns, and any other
 * value leads to readColumnMetaData. That method decodes a flag-and-count word, then an optional
 * delta id, an optional type name, the column descriptors and, for tables, a row count. Columns go
 * into an array created by resize and filled in order through addColumnMetaData, with pos as the
 * fill count. When the stream reports that the metadata was already sent, the earlier columns are
 * kept.
 */
package com.sap.conn.rfc.engine.cbrfc.receiveStream;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.engine.cbrfc.CbRfcException;
import com.sap.conn.rfc.engine.cbrfc.decompress.CbRfcDecompressionReader;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcTableDeltaStates;
import com.sap.conn.rfc.engine.cbrfc.deserialize.CbRfcTypeReader;
import com.sap.conn.rfc.engine.cbrfc.util.CbRfcType;
import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * Class for receiving MetaData information. Handles all metadata arriving in cbrfc streams.
 */
public final class CbRfcMetaData {

	/**
	 * Decompression reader handle.
	 */
	private final CbRfcDecompressionReader decompressorReader;

	/**
	 * Names are only decoded when tracing is on; otherwise they are skipped, but they are always
	 * consumed so the stream stays aligned.
	 */
	private final CbRfcTypeReader typeReader;

	/**
	 * partner uses unicode/ascii
	 */
	private final boolean partnerIsUnicode;

	/**
	 * currently metadata type of the scope (struct, table or null)
	 */
	private CbRfcType type;

	/**
	 * MetaData count
	 */
	private int pos;

	/**
	 * active ColumnMetaData Array
	 */
	private CbRfcColumnMetaData[] columnsData;

	/**
	 * Id of a cached metadata (delta metadata format)
	 */
	private int deltaID;

	/**
	 * table row count
	 */
	private long rowCount;

	/**
	 * trace enabled
	 */
	private final boolean trace;

	/**
	 * Private class for meta data of each column within metadata at cbrfc-protocol.
	 */
	private final class CbRfcColumnMetaData {

		/**
		 * length of the CbRfc type
		 */
		private final int length;

		/**
		 * CbRfc metadata type
		 */
		private final CbRfcType type;

		/**
		 * Constructor to set column meta data
		 * 
		 * @param length length of the CbRfc type
		 * @param type CbRfc metadata type
		 */
		private CbRfcColumnMetaData(final int length, final CbRfcType type) {
			this.length = length;
			this.type = type;
		}

		/**
		 * Renders description of this column: its type and length.
		 */
		@Override
		public String toString() {
			return "Type: " + type + " Length: " + length;
		}
	}

	/**
	 * Default constructor initializes needed members.
	 * 
	 * @param act_stream - decompression reader instance
	 * @param typeReader - reader for type names
	 * @param trace - a flag, trace enabled or disabled
	 * @param partnerIsUnicode - a flag, partner uses unicode
	 */
	public CbRfcMetaData(final CbRfcDecompressionReader act_stream, CbRfcTypeReader typeReader, final boolean trace, final boolean partnerIsUnicode) {
		this.decompressorReader = act_stream;
		this.typeReader = typeReader;
		this.trace = trace;
		this.partnerIsUnicode = partnerIsUnicode;
	}

	/**
	 * Reading MetaData from stream.
	 * 
	 * @param useDelta delta metadata flag
	 * @param state table delta state
	 * 
	 * @throws RfcGetException if an unknown metadata type received or reading from the stream fails
	 */
	public void readMetaData(final boolean useDelta, CbRfcTableDeltaStates state) throws RfcGetException {
		// The mode byte is always read first; it decides whether column data follows in this call.
		byte compMode = decompressorReader.readByte();
		if (trace) {
			Trc.ab_rfctrc("MetaData: read compMode " + (char) compMode + JCoRuntime.CRLF);
		}
		if (compMode == (byte) 'I') {
			// resetInternal leaves the current type as it is, unlike reset, which also clears it.
			resetInternal();
		} else {
			readColumnMetaData(useDelta, state);
		}
	}

	/**
	 * Read metadata information from the stream, when the compMode was not 'I'.
	 * 
	 * @param useDelta delta metadata flag
	 * @param state table delta state
	 * 
	 * @throws RfcGetException if an unknown metadata type received or reading from the stream fails
	 */
	public void readColumnMetaData(final boolean useDelta, CbRfcTableDeltaStates state) throws RfcGetException {
		// The low 12 bits hold the column count and the top four bits are flags. Example: 0x9003
		// sets the table flag and the type-name flag (0x1000) and gives 3 columns.
		int maskedColumnCount = decompressorReader.readUnsignedShort();

		boolean mdContainsType = (maskedColumnCount & 0x1000) != 0;
		boolean mdAlreadySent = (maskedColumnCount & 0x2000) != 0;
		boolean mdContainsName = (maskedColumnCount & 0x4000) != 0;
		boolean mdIsTable = (maskedColumnCount & 0x8000) != 0;

		int columnCount = maskedColumnCount & 0xfff;
		// 0xfff is an escape value: the real count follows as a long and is rejected if it is
		// negative or does not fit an int.
		if (columnCount == 0xfff) {
			long hugeColumnCount = decompressorReader.readLong();
			if (hugeColumnCount > Integer.MAX_VALUE || hugeColumnCount < 0) {
				throw new CbRfcException("Received too many fields at readMetaData (columnCount=" + hugeColumnCount + ')');
			}
			columnCount = (int) hugeColumnCount;
		}

		// The table flag takes precedence; otherwise more than one column means a structure, and
		// one column or none leaves the type null.
		if (mdIsTable) {
			type = CbRfcType.CBRFC_TABLE;
		} else if (columnCount > 1) {
			type = CbRfcType.CBRFC_STRUCTURE;
		} else {
			type = null;
		}

		if (trace) {
			Trc.ab_rfctrc("MetaData: read maskedColumnCount 0x" + Codecs.Hex.encode((char) maskedColumnCount) + " columnCount " + columnCount
					+ (type != null ? " type " + type : "") + (mdAlreadySent ? ", MetaData has already been sent" : "") + JCoRuntime.CRLF);
		}

		// When the metadata was already sent, the array and pos from the earlier call are kept;
		// resize would otherwise clear them, along with deltaID and rowCount.
		if (!mdAlreadySent) {
			resize(columnCount);
		}

		// Tables always carry a delta id; other kinds carry one only when the caller requests
		// delta mode.
		if (useDelta || type == CbRfcType.CBRFC_TABLE) {

			deltaID = decompressorReader.readUnsignedShort();
			if (trace) {
				Trc.ab_rfctrc("MetaData: deltaID " + deltaID + JCoRuntime.CRLF);
			}

		}

		if (mdContainsType) {
			if (trace) {
				String datatypeName = typeReader.readName();
				Trc.ab_rfctrc("MetaData: type " + datatypeName + JCoRuntime.CRLF);
			} else {
				typeReader.skipName();
			}
		}

		// Each column is one type byte, then a length from readTypeLength, then an optional name;
		// an unknown type byte aborts with an exception.
		if (!mdAlreadySent && columnCount > 0) {
			for (int i = 1; i <= columnCount; i++) {
				CbRfcType fieldType = CbRfcType.getTypeForValue((decompressorReader.readByte()));
				if (fieldType == null) {
					throw new CbRfcException("Wrong CbRfc type read at readMetaData");
				}

				int length = readTypeLength(fieldType);

				if (mdContainsName) {
					if (trace) {
						String name = typeReader.readName();
						if (type != null) {
							Trc.ab_rfctrc("MetaData: column " + i + " type " + fieldType + " length " + length + " name " + name + JCoRuntime.CRLF);
						} else {
							Trc.ab_rfctrc("MetaData: type " + fieldType + " length " + length + " name " + name + JCoRuntime.CRLF);
						}
					} else {
						typeReader.skipName();
					}
				} else if (trace) {
					if (type != null) {
						Trc.ab_rfctrc("MetaData: column " + i + " type " + fieldType + " length " + length + JCoRuntime.CRLF);
					} else {
						Trc.ab_rfctrc("MetaData: type " + fieldType + " length " + length + JCoRuntime.CRLF);
					}
				}

				// resize sized the array to columnCount, so exactly one slot is filled per loop
				// pass.
				addColumnMetaData(fieldType, length);
			}
		}

		// No row count is read in LINE_DELTA state. A table with no stored columns has no count in
		// the stream, so the count is set to 0 instead.
		if (type == CbRfcType.CBRFC_TABLE && state != CbRfcTableDeltaStates.LINE_DELTA) {
			if (columnsData != null && columnsData.length > 0) {
				// row count; 0xFFFF signals that a long value follows
				rowCount = decompressorReader.readUnsignedShort();
				if (rowCount == 0xFFFF) {
					rowCount = decompressorReader.readLong();
					if (rowCount > Integer.MAX_VALUE || rowCount < 0) {
						throw new CbRfcException("Received too many rows at readMetaData (rowCount=" + rowCount + ')');
					}
				}
			} else {
				rowCount = 0;
			}
			if (trace) {
				Trc.ab_rfctrc("MetaData: row count " + rowCount + JCoRuntime.CRLF);
			}
		}
	}

	/**
	 * Resize and reset metadata array.
	 * 
	 * @param columnCount requested array size
	 */
	private void resize(final int columnCount){

		// Old columns, pos, deltaID and rowCount are cleared first. A count of zero leaves
		// columnsData null, which later checks treat as having no columns.
		resetInternal();
		if (columnCount != 0) {
			columnsData = new CbRfcColumnMetaData[columnCount];
		}
	}

	/**
	 * Read column type's length.
	 * 
	 * @param type to read length for
	 * 
	 * @return length for the given type
	 * 
	 * @throws RfcGetException if reading from the stream fails
	 */
	private int readTypeLength(final CbRfcType type) throws RfcGetException {
		int length;
		// Variable types carry an explicit 16-bit length; the others take a fixed length for their
		// type, which can depend on whether the partner is unicode.
		if (CbRfcType.typeNeedsLength(type)) {
			length = decompressorReader.readUnsignedShort();
		} else {
			length = CbRfcType.getLengthOfCbRfcType(type, partnerIsUnicode);
		}
		// CBRFC_PBCD carries one more byte after its length information; it is skipped so the next
		// column starts at the right place.
		if (type == CbRfcType.CBRFC_PBCD) {
			decompressorReader.skipByte();
		}
		return length;
	}

	/**
	 * Returns the metadata type read from the stream.
	 * 
	 * @return the metadata type (struct, table or null)
	 */
	public CbRfcType getType() {
		return type;
	}

	/**
	 * @param columnIndex index of the field
	 * @return type of the field
	 */
	public CbRfcType getColumnType(final int columnIndex) { // field index
		// The index is 0-based. The array access throws if no columns are stored.
		return columnsData[columnIndex].type;
	}

	/**
	 * Retrieve length of the CbRfc type of a column.
	 * 
	 * @param pos index of the column
	 * 
	 * @return the length of the CbRfc type
	 */
	public int getColumnLength(final int pos) {
		return columnsData[pos].length;
	}

	/**
	 * @return the metadata ID
	 */
	public int getDeltaID() {
		return deltaID;
	}

	/**
	 * @param deltaID the metadata ID
	 */
	public void setDeltaID(final int deltaID) {
		this.deltaID = deltaID;
	}

	/**
	 * Add new metadata received from the stream to internal structure.
	 * 
	 * @param type received column type
	 * @param length received column length
	 */
	public void addColumnMetaData(final CbRfcType type, final int length) {
		// Requires an array created by resize with a free slot at pos; pos then counts the columns
		// added.
		columnsData[pos] = new CbRfcColumnMetaData(length, type);
		pos++;
	}

	/**
	 * @return the row count
	 */
	public long getRowCount() {
		return rowCount;
	}

	/**
	 * @param rowCount the row count
	 */
	public void setRowCount(final long rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * @return count of columns added so far
	 */
	public int getColumnCount() {
		return pos;
	}

	/**
	 * Reset the values of internal used structure.
	 */
	public void reset() {
		// Unlike resetInternal, this also clears the scope type.
		type = null;
		resetInternal();
	}

	private void resetInternal() {
		columnsData = null;
		pos = 0;
		deltaID = 0;
		rowCount = 0;
	}

	/**
	 * Renders a description of the values of this class.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append(CbRfcMetaData.class.getSimpleName() + " with" + JCoRuntime.CRLF);
		sb.append("\ttype: " + type + JCoRuntime.CRLF);
		sb.append("\tcolumnCount: " + getColumnCount() + JCoRuntime.CRLF);
		sb.append("\tdeltaID: " + deltaID + JCoRuntime.CRLF);
		sb.append("\trowCount: " + rowCount + JCoRuntime.CRLF);
		// Columns are listed only for a structure or table that has at least one filled slot; any
		// slot that is not yet filled prints as null.
		if ((type == CbRfcType.CBRFC_TABLE || type == CbRfcType.CBRFC_STRUCTURE) && !isEmpty()) {
			sb.append("\t" + CbRfcColumnMetaData.class.getSimpleName() + ":" + JCoRuntime.CRLF);
			for (CbRfcColumnMetaData cmd : columnsData) {
				sb.append("\t" + cmd + JCoRuntime.CRLF);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true when there is no array, the array is empty, or every slot is still null.
	 */
	private boolean isEmpty() {
		if (columnsData == null || columnsData.length == 0) {
			return true;
		}
		for (int i = 0; i < columnsData.length; i++) {
			if (columnsData[i] != null) {
				return false;
			}
		}
		return true;
	}
}
