/*
 * A structure record whose fields all start with the initial flag set. When the metadata marks it
 * as a nested type-1 structure, it keeps a Type1Record, a flat char buffer holding the structure
 * with nested substructures inlined. nested2Flat sizes the buffer from the flat metadata and
 * copies the data into it in field order, recursing into structure fields. flat2Nested copies the
 * buffer back through the same offset arithmetic and clears the initial flag on each field it
 * visits.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;

import java.io.Serializable;

/**
 *  Implementation of interface JCoStructure.<br>
 */
public final class DefaultStructure extends AbstractStructuredRecord implements JCoStructure {

	static final long serialVersionUID = 310720220919L;

	protected Type1Record type1Record = null;

	DefaultStructure(JCoRecordMetaData metaData) {
		super(2, metaData);
		if (metaData.isNestedType1Structure()) {
			type1Record = new Type1Record(this);
		}
		// Set the initial flag on every field
		for (int i = 0; i < this.metaData.numFields; i++ ) {
			// Bit 1 marks a field as initial; flat2Nested clears it on each field it writes.
			flags[i] |= 1;
		}
	}

	public DefaultRecordMetaData getRecordMetaData() {
		return (DefaultRecordMetaData) metaData;
	}

	public JCoRecordFieldIterator getRecordFieldIterator() {
		return new DefaultRecordFieldIterator(this);
	}

	/*
	 * (non-Javadoc)
	 * Type1Record - inner class for TYPE1 information
	 */

	static protected class Type1Record implements Cloneable, Serializable {

		static final long serialVersionUID = 310720220919L;

		/**
		 * Starts empty and grows on demand; it never shrinks.
		 */
		protected char[] type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
		/**
		 * Number of chars in use in type1Data; 0 until ensureBufferCapacity computes it or copy
		 * sets it.
		 */
		protected int type1RowLength = 0;
		protected DefaultRecordMetaData.FlatMetaData type1MetaData;

		protected Type1Record(DefaultStructure parent) {
			type1MetaData = ((DefaultRecordMetaData) parent.metaData).flatMetaData;
		}

		public Object clone() {
			try {
				Type1Record obj = (Type1Record) super.clone();
				// Gives the clone its own array before copying; super.clone alone would leave both
				// records sharing one buffer.
				obj.type1Data = JCoRuntime.EMPTY_CHAR_ARRAY;
				obj.copy(this);
				return obj;
			} catch (CloneNotSupportedException ex) {
				return null;
			}
		}

		protected final void copy(Type1Record type1TemplateRecord) {
			if (type1TemplateRecord == null) {
				return;
			}
			// Grows this buffer to the template's length, then copies only that many chars; a null
			// template leaves this record unchanged.
			ensureCapacity(type1TemplateRecord.type1RowLength);
			type1RowLength = type1TemplateRecord.type1RowLength;
			System.arraycopy(type1TemplateRecord.type1Data, 0, this.type1Data, 0, this.type1RowLength);
		}

		private void ensureCapacity(int capacity) {
			if (type1Data.length < capacity) {
				char[] old_data = type1Data;
				type1Data = new char[capacity];
				System.arraycopy(old_data, 0, type1Data, 0, old_data.length);
			}
		}

		protected void ensureBufferCapacity() {
			// The row length is the end of the last flat field, its offset plus its length: a last
			// field at offset 40 with length 10 gives 50. With no flat fields it stays 0.
			if (type1RowLength == 0 && type1MetaData.numFieldsFlat > 0) {
				type1RowLength = type1MetaData.bOffsetsFlat[type1MetaData.numFieldsFlat - 1] + type1MetaData.bLengthsFlat[type1MetaData.numFieldsFlat - 1];
			}
			// Growth keeps the chars already in the buffer.
			if (type1Data.length < type1RowLength) {
				char[] old_data = type1Data;
				type1Data = new char[type1RowLength];
				System.arraycopy(old_data, 0, type1Data, 0, old_data.length);
			}
		}

		protected void nested2Flat(DefaultStructure parent) {
			ensureBufferCapacity();
			nested2Flat(parent, 0);
		}

		/**
		 *  Recursively traverses the structure.<br>
		 */
		private final int nested2Flat(DefaultStructure record, int dataOffset) {
			// Copies each run of adjacent non-structure fields with one arraycopy. lastCopyIndex
			// is the first field of the current run; at a structure field the run before it is
			// copied, the next run starts after it, and the substructure is flattened recursively
			// at the current offset. Fields A, S (a structure), B give A's chars, then S's
			// flattened chars, then B's. Returns the offset just past the last char written.
			int i = 0, lastCopyIndex = 0, startOffset, dataLength;
			for (; i < record.metaData.numFields; i++) {
				if (record.metaData.type[i] == JCoMetaData.TYPE_STRUCTURE) {
					if (i > lastCopyIndex) {
						startOffset = record.metaData.boffset[lastCopyIndex];
						// The run spans from its first field's offset to the end of field i-1, so
						// any gaps between fields in the run are copied too.
						dataLength = (record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
						System.arraycopy(record.data, startOffset, type1Data, dataOffset, dataLength);
						dataOffset += dataLength;
					}
					lastCopyIndex = i + 1;
					dataOffset = nested2Flat(record.getStructure(i), dataOffset);
				}
			}
			// Copies the run after the last structure field, or every field when none is a
			// structure.
			if (i > lastCopyIndex) {
				startOffset = record.metaData.boffset[lastCopyIndex];
				dataLength = (record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
				System.arraycopy(record.data, startOffset, type1Data, dataOffset, dataLength);
				dataOffset += dataLength;
			}
			return dataOffset;
		}

		/**
		 * Unlike nested2Flat, this does not call ensureBufferCapacity; a buffer shorter than the
		 * flattened row makes arraycopy throw.
		 */
		protected void flat2Nested(DefaultStructure parent) {
			flat2Nested(parent, 0);
		}

		/**
		 *  Recursively traverses the structure.<br>
		 */
		private final int flat2Nested(DefaultStructure record, int dataOffset) {
			int i = 0, lastCopyIndex = 0, startOffset, dataLength;
			for (; i < record.metaData.numFields; i++) {
				if (record.metaData.type[i] == JCoMetaData.TYPE_STRUCTURE) {
					if (i > lastCopyIndex) {
						startOffset = record.metaData.boffset[lastCopyIndex];
						dataLength = (record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
						System.arraycopy(type1Data, dataOffset, record.data, startOffset, dataLength);
						dataOffset += dataLength;
					}
					lastCopyIndex = i + 1;
					dataOffset = flat2Nested(record.getStructure(i), dataOffset);
				}
				// Clears the initial flag on every field, structure or not, as the field is filled
				// from the buffer.
				record.flags[i] &= ~1;
			}
			if (i > lastCopyIndex) {
				startOffset = record.metaData.boffset[lastCopyIndex];
				dataLength = (record.metaData.boffset[i - 1] + record.metaData.blength[i - 1]) - startOffset;
				System.arraycopy(type1Data, dataOffset, record.data, startOffset, dataLength);
				dataOffset += dataLength;
			}
			return dataOffset;
		}

	}

}
