/*
 * Holds a record's field values in flat buffers described by an AbstractMetaData and offers the
 * shared initialisation, growth, clearing and copy logic for structures and tables. Fixed-length
 * fields live in a char buffer at the offsets and lengths the metadata gives: one array, data, for
 * a single record, or one array per row in tableDataRows when recType is 4, the table case.
 * Strings, byte arrays and nested records live in odata, which has one slot per object field per
 * row. The cursor field row chooses the row that the encode and decode helpers work on.
 * initializeRow and copyFrom therefore move and then restore it around their work.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.UtcTypes;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

public abstract class AbstractRecord implements Serializable, JCoRecord, Cloneable
{
	/**
	 * The kind of record; 4 marks a table, which selects the per-row buffers and table-only casts
	 * in copyFrom and initializeRow.
	 */
	protected byte				recType				= 1;

	/**
	 * Gives the type, buffer offset, buffer length, object index and nested metadata of every
	 * field; it must be set before any buffer method runs.
	 */
	protected AbstractMetaData	metaData				= null;

	/**
	 * The character buffer of a non-table record; ensureBufferCapacity grows it to at least
	 * rowLength.
	 */
	protected char[]			data				= JCoRuntime.EMPTY_CHAR_ARRAY;

	/**
	 * Holds data for each row. This is used only for dealing with tables.
	 */
	protected char[][]			tableDataRows		= null;

	/**
	 * Object values stored row by row; the slot of field i in row r is r * numOdata + oindex[i],
	 * so with numOdata 3, row 2 and oindex 1 the slot is 7.
	 */
	protected Object[]			odata				= JCoRuntime.EMPTY_OBJ_ARRAY;

	/**
	 * ensureBufferCapacity grows this to one entry per field and keeps the old bytes; copyFrom
	 * carries bit 0x01 over from the source field.
	 */
	protected byte[]			flags				= JCoRuntime.EMPTY_BYTE_ARRAY;	/* per-field state flags */

	/**
	 * Number of buffer chars one row takes, taken from the last field's offset plus its length.
	 */
	protected int				rowLength			= 0;

	/**
	 * When this is zero, ensureBufferCapacity allocates nothing and checkRowCapacity throws.
	 */
	protected int				numRows				= 0;

	/**
	 * Current row cursor that the encode and decode helpers index with, both for tableDataRows and
	 * for odata slots.
	 */
	protected int				row					= 0;

	/**
	 * Initializes the character array representing the specified row and the metadata objects array.
	 * 
	 * @param irow
	 *            row index
	 * @param defaultValues
	 *            array of default values (Strings) for the record fields
	 */
	protected void initializeRow( int irow, String[] defaultValues )
	{
		// Saves the cursor so the encode helpers, which write to the current row, can target irow;
		// it is put back once all fields are done.
		int saverow = row;
		row = irow;
		int length;
		int offset;
		char[] tmpData = null;
		String defVal = null;
		if( rowLength > 0 )
		{
			// With no buffer chars per row, tmpData stays null, because no field then needs the
			// char buffer.
			tmpData = recType == 4 ? tableDataRows[irow] : data;
		}
		for( int i = 0; i < metaData.numFields; i++ )
		{
			// When defaultValues is null, defVal stays null for every field, so each field gets
			// its type's empty value; missing entries past the array's end also give null.
			if( defaultValues != null )
			{
				if( i < defaultValues.length )
				{
					defVal = createDefaultValue( defaultValues[i] );
				}
				else
				{
					defVal = null;
				}
			}
			// Each branch blanks or zeros the field's storage and then writes the default if one
			// parses; parse failures are swallowed, so a bad default leaves the empty value in
			// place.
			switch ( metaData.type[i] )
			{
			case 0:
				// Fills the whole field with blanks and then overlays the default, cut to the
				// field length; a 3-char default in a 5-char field leaves 2 trailing blanks.
				for( int j = metaData.boffset[i], end = metaData.boffset[i] + metaData.blength[i]; j < end; j++ )
				{
					tmpData[j] = ' ';
				}
				if( defVal != null )
				{
					offset = metaData.boffset[i];
					length = Math.min( metaData.blength[i], defVal.length() );
					defVal.getChars( 0, length, tmpData, offset );
				}
				break;
			case 2:
				if( defVal != null )
				{
					try
					{
						// If encoding fails, the field keeps whatever it held before, since no
						// sign nibble is written on this path.
						encodeBCD( defVal, i );
					}
					catch( RuntimeException rce )
					{
					}
				}
				else
				{
					// no default: set the positive sign nibble of the packed number
					length = metaData.length[0][i] * 2 - 1;
					// Each char holds four 4-bit nibbles, and a field of n bytes has 2n nibbles
					// with the last one at index 2n-1; for n = 3 the index is 5, so char boffset +
					// 1 is ORed with 0xC << 8.
					tmpData[metaData.boffset[i] + (length >> 2)] |= 0xC << ((3 - (length & 3)) << 2);
				}
				break;
			case 1:
			case 3:
			case 6:
				for( int j = metaData.boffset[i], end = metaData.boffset[i] + metaData.blength[i]; j < end; j++ )
				{
					tmpData[j] = '0';
				}
				if( defVal != null )
				{
					offset = metaData.boffset[i];
					length = Math.min( metaData.blength[i], defVal.length() );
					defVal.getChars( 0, length, tmpData, offset );
				}
				break;
			case 4:
				if( defVal != null )
				{
					try
					{
						encodeBYTE( Codecs.Hex.decode( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 8:
			case 9:
			case 10:
				if( defVal != null )
				{
					try
					{
						encodeINT( Integer.parseInt( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 40:
				if( defVal != null )
				{
					try
					{
						encodeLONG( Long.parseLong( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 7:
				if( defVal != null )
				{
					try
					{
						encodeFLOAT( Double.parseDouble( defVal ), i );
					}
					catch( RuntimeException e )
					{
					}
				}
				break;
			case 29:
				// A missing string default becomes the empty string, never null.
				odata[row * metaData.numOdata + metaData.oindex[i]] = defVal == null ? "" : defVal;
				break;
			case 30:
				if( defVal == null )
				{
					// A missing or non-hex default leaves an empty byte array in the slot.
					odata[row * metaData.numOdata + metaData.oindex[i]] = JCoRuntime.EMPTY_BYTE_ARRAY;
				}
				else
				{
					try
					{
						odata[row * metaData.numOdata + metaData.oindex[i]] = Codecs.Hex.decode( defVal );
					}
					catch( RuntimeException e )
					{
						odata[row * metaData.numOdata + metaData.oindex[i]] = JCoRuntime.EMPTY_BYTE_ARRAY;
					}
				}
				break;
			case 51:
				long utcLong = 0;
				if( defVal != null )
				{
					try
					{
						utcLong = UtcTypes.UtcLong.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				// These date and time fields are always encoded, with 0 when there is no default
				// or the default does not parse.
				encodeLONG( utcLong, i );
				break;
			case 52:
				long utcSecond = 0;
				if( defVal != null )
				{
					try
					{
						utcSecond = UtcTypes.UtcSecond.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeLONG( utcSecond, i );
				break;
			case 53:
				long utcMinute = 0;
				if( defVal != null )
				{
					try
					{
						utcMinute = UtcTypes.UtcMinute.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeLONG( utcMinute, i );
				break;
			case 54:
				int dtDay = 0;
				if( defVal != null )
				{
					try
					{
						dtDay = UtcTypes.DtDay.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( dtDay, i );
				break;
			case 55:
				int dtWeek = 0;
				if( defVal != null )
				{
					try
					{
						dtWeek = UtcTypes.DtWeek.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( dtWeek, i );
				break;
			case 56:
				int dtMonth = 0;
				if( defVal != null )
				{
					try
					{
						dtMonth = UtcTypes.DtMonth.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( dtMonth, i );
				break;
			case 57:
				// Here the fallback is 86400, the number of seconds in a day, rather than 0.
				int tsecond = 24 * 60 * 60;
				if( defVal != null )
				{
					try
					{
						tsecond = UtcTypes.TSecond.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( tsecond, i );
				break;
			case 58:
				short tminute = 0;
				if( defVal != null )
				{
					try
					{
						tminute = UtcTypes.TMinute.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( tminute, i );
				break;
			case 59:
				short cday = 0;
				if( defVal != null )
				{
					try
					{
						cday = UtcTypes.Cday.parse( defVal );
					}
					catch( RuntimeException e )
					{
					}
				}
				encodeINT( cday, i );
				break;
			// A nested structure gets a fresh DefaultStructure in its odata slot; if there are no
			// object slots or the nested metadata has the wrong type, only a critical trace is
			// written and the slot is left alone.
			case 17:
				if( odata.length > 0 )
				{
					if( metaData.tabMeta[i] instanceof JCoRecordMetaData )
					{
						// The slot is filled before the nested buffers are sized, so the new
						// object is reachable even if ensureBufferCapacity fails.
						DefaultStructure struct = new DefaultStructure( (JCoRecordMetaData)metaData.tabMeta[i] );
						odata[row * metaData.numOdata + metaData.oindex[i]] = struct;
						struct.ensureBufferCapacity();
					}
					else
					{
						StringBuilder sb = new StringBuilder( 120 );
						sb.append( "[JCoAPI] JCoRecord.initializeRow() metadata instance type for field " );
						sb.append( metaData.name[i] );
						sb.append( " in " );
						sb.append( metaData.recName );
						sb.append( " should be a JCoRecordMetaData instance instead of " );
						sb.append( metaData.tabMeta[i] == null ? "null" : metaData.tabMeta[i].getClass().getName() );
						Trace.fireTraceCritical( sb.toString() );
					}
				}
				else
				{
					StringBuilder sb = new StringBuilder( 120 );
					sb.append( "[JCoAPI] JCoRecord.initializeRow() complex object length is 0 in " );
					sb.append( metaData.recName );
					sb.append( " although field " );
					sb.append( metaData.name[i] );
					sb.append( " is of type STRUCTURE" );
					Trace.fireTraceCritical( sb.toString() );
				}
				break;
			// Nested tables follow the same pattern as structures, with createTable building the
			// instance.
			case 99:
				if( odata.length > 0 )
				{
					if( metaData.tabMeta[i] instanceof JCoRecordMetaData )
					{
						DefaultTable table = createTable( (DefaultRecordMetaData)metaData.tabMeta[i] );
						odata[row * metaData.numOdata + metaData.oindex[i]] = table;
						table.ensureBufferCapacity();
					}
					else
					{
						StringBuilder sb = new StringBuilder( 120 );
						sb.append( "[JCoAPI] JCoRecord.initializeRow() metadata instance type for field " );
						sb.append( metaData.name[i] );
						sb.append( " in " );
						sb.append( metaData.recName );
						sb.append( " should be a JCoRecordMetaData instance instead of " );
						sb.append( metaData.tabMeta[i] == null ? "null" : metaData.tabMeta[i].getClass().getName() );
						Trace.fireTraceCritical( sb.toString() );
					}

				}
				else
				{
					StringBuilder sb = new StringBuilder( 120 );
					sb.append( "[JCoAPI] JCoRecord.initializeRow() complex object length is 0 in " );
					sb.append( metaData.recName );
					sb.append( " although field " );
					sb.append( metaData.name[i] );
					sb.append( " is of type TABLE" );
					Trace.fireTraceCritical( sb.toString() );
				}
				break;
			case 23:
			{
				boolean setDef = defVal != null;
				if( setDef )
				{
					try
					{
						// The default is rounded to 16 significant digits; if it cannot be parsed
						// or encoded, the zero pattern below is written.
						encodeDecFloat( new BigDecimal( defVal, MathContext.DECIMAL64 ), i );
					}
					catch( Exception e )
					{
						setDef = false;
					}
				}
				if( !setDef ) // encode zero
				{
					// Writes a fixed zero byte pattern so the field never keeps stale bytes.
					encodeBYTE( JCoRuntime.DECF16_ZERO, i );
				}
				break;
			}
			case 24:
			{
				boolean setDef = defVal != null;
				if( setDef )
				{
					try
					{
						encodeDecFloat( new BigDecimal( defVal, MathContext.DECIMAL128 ), i );
					}
					catch( Exception e )
					{
						setDef = false;
					}
				}
				if( !setDef ) // encode zero
				{
					encodeBYTE( JCoRuntime.DECF34_ZERO, i );
				}
				break;
			}
			}
		}
		// The cursor is put back only on normal completion; an exception thrown by a branch that
		// does not catch it leaves row set to irow.
		row = saverow;
	}

	protected void ensureBufferCapacity()
	{
		char[] oldData = null;
		Object[] oldOdata = null;
		boolean reinit = false;
		if( metaData.numFields != 0 )
		{
			// For example, a last field at offset 10 with length 4 gives rowLength 14; the last
			// field is taken to end furthest into the row.
			rowLength = metaData.boffset[metaData.numFields - 1] + metaData.blength[metaData.numFields - 1];
		}
		// rowLength is still updated for an empty record, but no buffer is allocated until a row
		// exists.
		if( numRows == 0 )
		{
			return;
		}
		// Buffers only ever grow; a buffer that is already long enough is kept as it is.
		if( odata == null || odata.length < metaData.numOdata )
		{
			if( odata != null && odata.length > 0 )
			{
				oldOdata = odata;
			}
			odata = new Object[metaData.numOdata];
			reinit = true;
		}
		if( data == null || data.length < rowLength )
		{
			if( data != null && data.length > 0 )
			{
				oldData = data;
			}
			data = new char[rowLength];
			reinit = true;
		}

		if( reinit )
		{
			// Fresh arrays are first filled with defaults, and the old contents are then copied
			// over their start, so only the new tail keeps the defaults.
			initializeRow( 0 );

			if( oldData != null && oldData.length > 0 )
			{
				System.arraycopy( oldData, 0, data, 0, oldData.length );
			}

			if( oldOdata != null && oldOdata.length > 0 )
			{
				System.arraycopy( oldOdata, 0, odata, 0, oldOdata.length );
			}
		}


		// Flags grow on their own, regardless of reinit, keeping the existing bytes.
		if( flags.length < metaData.numFields )
		{
			byte[] newFlags = new byte[metaData.numFields];
			if( flags.length > 0 )
			{
				System.arraycopy( flags, 0, newFlags, 0, flags.length );
			}
			flags = newFlags;
		}

	}

	protected final void checkRowCapacity()
	{
		// Field access on a table with zero rows is refused with an IllegalStateException that
		// names the record type, or <anonymous> when it has no name.
		if( numRows == 0 )
		{
			String recordName = metaData.getName();
			if( recordName == null || recordName.length() == 0 )
			{
				recordName = "<anonymous>";
			}
			final StringBuilder sb = new StringBuilder( 88 + recordName.length() );
			sb.append( "JCoTable of type " );
			sb.append( recordName );
			sb.append( " is empty. Field values cannot be accessed in a table without any rows." );
			throw new IllegalStateException( sb.toString() );
		}
	}

	@Override
	public void clear()
	{
		// Resets the first row to its empty values and then recursively clears every nested table
		// and structure; a ConversionException from a field access is ignored.
		initializeRow( 0 );
		// clear all nested tables and structures
		for( int i = 0; i < metaData.numFields; i++ )
		{
			try
			{
				if( metaData.type[i] == 99 )
				{
					getTable( i ).clear();
				}
				else if( metaData.type[i] == 17 )
				{
					getStructure( i ).clear();
				}
			}
			catch( ConversionException rfce )
			{
			}
		}
	}

	@Override
	public int copyFrom( JCoRecord record )
	{
		// The cast means any JCoRecord passed in must be an AbstractRecord, or a
		// ClassCastException is thrown; a null or empty source copies nothing and returns 0.
		AbstractRecord abstractRecord = (AbstractRecord)record;
		if( abstractRecord == null || abstractRecord.metaData.numFields == 0 || abstractRecord.numRows == 0 )
		{
			return 0; // copy nothing for uninitialized or empty containers
		}
		boolean tableToThis = recType == 4;
		boolean otherIsTable = abstractRecord.recType == 4;

		// simplest case: both records have the same fields and the data can be copied with arraycopy directly
		if( abstractRecord.metaData.numFields == metaData.numFields )
		{
			// The fast path needs every field to match in type, name, buffer offset and buffer
			// length; names are compared by reference here.
			boolean fullOverlap = true;
			for( int i = 0; i < abstractRecord.metaData.numFields; i++ )
			{
				if( abstractRecord.metaData.type[i] != metaData.type[i] || abstractRecord.metaData.name[i] != metaData.name[i] || abstractRecord.metaData.boffset[i] != metaData.boffset[i]
						|| abstractRecord.metaData.blength[i] != metaData.blength[i] )
				{
					fullOverlap = false;
					break;
				}
			}
			if( fullOverlap )
			{
				// A table target grows to hold its existing rows plus all source rows, because the
				// copy appends after numRows.
				if( tableToThis )
				{
					JCoTable tableThis = (JCoTable)this;
					tableThis.ensureBufferCapacity( numRows + abstractRecord.numRows );
				}
				else
				{
					ensureBufferCapacity();
				}
				if( rowLength > 0 )
				{
					if( tableToThis )
					{
						// Each source row is copied whole into the new rows; a non-table source
						// supplies its single data buffer for every row.
						for( int i = 0; i < abstractRecord.numRows; i++ )
						{
							System.arraycopy( otherIsTable ? abstractRecord.tableDataRows[i] : abstractRecord.data, 0, tableDataRows[numRows + i], 0, rowLength );
						}
					}
					else
					{
						// A non-table target takes only the source's current row.
						System.arraycopy( otherIsTable ? abstractRecord.tableDataRows[abstractRecord.row] : abstractRecord.data, abstractRecord.metaData.boffset[0], data, metaData.boffset[0],
								abstractRecord.rowLength );
					}
				}
				int source;
				int target;
				int size;
				if( tableToThis )
				{
					source = 0;
					// Object slots of appended rows start right after the numRows * numOdata slots
					// that are already in use.
					target = numRows * metaData.numOdata;
					size = abstractRecord.numRows * abstractRecord.metaData.numOdata;
					DefaultTable tableThis = (DefaultTable)this;
					tableThis.modified = true;
					tableThis.isOnlyModifiedInCbRfc = false;
				}
				else
				{
					// A non-table target takes the object slots of the source's current row.
					source = abstractRecord.row * abstractRecord.metaData.numOdata;
					target = 0;
					size = metaData.numOdata;
				}
				for( int i = 0; i < size; i++, source++, target++ )
				{
					// Strings are shared and nested records and byte arrays are cloned, so later
					// changes to the source do not reach this record; other types are only traced
					// and leave the target slot unchanged.
					if( abstractRecord.odata[source] != null )
					{
						if( abstractRecord.odata[source] instanceof String )
						{
							odata[target] = abstractRecord.odata[source];
						}
						else if( abstractRecord.odata[source] instanceof AbstractRecord )
						{
							odata[target] = ((AbstractRecord)abstractRecord.odata[source]).clone();
						}
						else if( abstractRecord.odata[source] instanceof byte[] )
						{
							odata[target] = ((byte[])abstractRecord.odata[source]).clone();
						}
						else
						{
							StringBuilder sb = new StringBuilder( 120 );
							sb.append( "[JCoAPI] JCoRecord.copyFrom() encountered unknown type " );
							sb.append( abstractRecord.odata[source].getClass().getName() );
							sb.append( " in record " );
							sb.append( metaData.recName );
							Trace.fireTraceCritical( sb.toString() );
						}
					}
				}
				// A table target counts the appended rows, and a structure target always ends with
				// one row.
				numRows = tableToThis ? (numRows + abstractRecord.numRows) : 1;
				// Carries each source field's flag state over: bit 0x01 for a field the source
				// reports as not initialized, setInitialized otherwise.
				for( int i = 0; i < metaData.numFields; i++ )
				{
					if( !abstractRecord.isInitialized( i ) )
					{
						flags[i] = (byte)(flags[i] | 0x01);
					}
					else
					{
						setInitialized( i );
					}
				}
				if( tableToThis && otherIsTable )
				{
					DefaultTable otherTable = (DefaultTable)abstractRecord;
					for( int i = 0; i < metaData.numFields; i++ )
					{
						if( otherTable.isSameValue( i ) )
						{
							((DefaultTable)this).changeSameValueFlag( i, true );
						}
					}
				}
				// The fast path reports every field as copied.
				return metaData.numFields;
			}
		}

		// matches the number of fields in which the other record and this record are type equal and name equal
		int copiedFields = 0;
		// remembers the field index of this record, for that there is a field existing in the source record.
		// The array index represents the field index of the other record
		int[] copiedFieldIndex = new int[abstractRecord.metaData.numFields];
		// remember the current position (the row) we are reading from, to reset it at the end
		int saveOtherRow = abstractRecord.row;
		// remember the current position (the row) we are writing to, to reset it at the end
		int saveRow = row;
		// remember what we had as the number of the rows, the end result of our copying can then be set if smth. goes wrong
		int oldNumRows = numRows;
		// remember the modification flags of this table so that they can be restored in the error recovery case
		boolean sourceModifiedValue = tableToThis ? ((DefaultTable)this).modified : false;
		boolean thisModifiedValue = tableToThis ? ((DefaultTable)this).isOnlyModifiedInCbRfc : false;

		// For recovery in case of exceptions.
		char[] oldData = null;
		// row buffers currently read from and written to
		char[] srcRowData = null;
		char[] dstRowData = null;
		char[][] oldTableDataRows = null;
		Object[] oldOdata = null;
		byte[] oldFlags = null;

		// index of the matching field in this record
		int srcIndex;
		try
		{
			// Check on which fields there is a match in source and this record
			for( int i = 0; i < abstractRecord.metaData.numFields; i++ )
			{
				// Fields are matched by equal type and name, and the first matching field in this
				// record wins; copiedFields counts the matches.
				copiedFieldIndex[i] = -1; // no value
				for( int j = 0; j < metaData.numFields; j++ )
				{
					if( abstractRecord.metaData.type[i] == metaData.type[j] && abstractRecord.metaData.name[i].equals( metaData.name[j] ) )
					{
						copiedFieldIndex[i] = j;
						copiedFields++;
						break;
					}
				}
			} // matching between the other record's fields and this one's done
			// Returns before any snapshot or buffer change, so a record with no common fields is
			// never touched.
			if( copiedFields == 0 )
			{
				return copiedFields; // source and target have no field in common
			}
			// at least one of the values has to be copied, so some data from this structure/row is rewritten.
			// We save the whole data array if there is any...
			oldFlags = new byte[flags.length];
			// Snapshots everything the copy may change, so the catch block can restore the record
			// if any step throws.
			System.arraycopy( flags, 0, oldFlags, 0, flags.length );
			if( data != null )
			{
				oldData = new char[data.length];
				System.arraycopy( data, 0, oldData, 0, data.length );
			}
			// ...two dim array if there is any...
			if( tableDataRows != null )
			{
				// This is a shallow copy: the row arrays themselves are shared, so restoring it
				// puts back the row list but not the chars of rows that already existed.
				oldTableDataRows = new char[tableDataRows.length][];
				System.arraycopy( tableDataRows, 0, oldTableDataRows, 0, tableDataRows.length );
			}
			// ...and the odata.
			if( odata != null )
			{
				oldOdata = new Object[odata.length];
				System.arraycopy( odata, 0, oldOdata, 0, odata.length );
			}
			// After recovery is taken care of, prepare the target record for copying in case of a table
			if( tableToThis )
			{
				// numRows and the modification flags are updated before copying, so the per-row
				// helpers below can reach the new rows.
				JCoTable tableThis = (JCoTable)this;
				tableThis.ensureBufferCapacity( numRows + abstractRecord.numRows );
				numRows += abstractRecord.numRows;
				((DefaultTable)this).modified = true;
				((DefaultTable)this).isOnlyModifiedInCbRfc = false;
			}
			else
			{
				ensureBufferCapacity();
			}
			// The copy goes field by field and, within each field, over all source rows, so both
			// cursors are reset for every field.
			for( int i = 0; i < abstractRecord.metaData.numFields; i++ )
			{
				if( (srcIndex = copiedFieldIndex[i]) < 0 )
				{
					continue; // not copied
				}
				// A table target writes from the first appended row, and a non-table target writes
				// at row 0.
				row = (recType == 4 ? oldNumRows : 0);
				int type = abstractRecord.metaData.type[i];
				int srcOffset = abstractRecord.metaData.boffset[i]; // for binary and other field types BUFFER/DATA offset
				int srcLength = abstractRecord.metaData.blength[i]; // for binary and other extra field types BUFFER/DATA length
				int tgtOffset = metaData.boffset[srcIndex]; // for binary and other field types BUFFER/DATA offset
				int tgtLength = metaData.blength[srcIndex]; // for binary and other extra field types BUFFER/DATA length

				// Copies at most the shorter of the two lengths, so a longer source field is cut
				// to fit.
				srcLength = Math.min( srcLength, tgtLength );

				if( (abstractRecord.flags[i] & 0x01) != 0 )
				{
					flags[srcIndex] |= 0x01;
				}
				else
				{
					setInitialized( srcIndex );
				}
				if( tableToThis && otherIsTable && ((DefaultTable)abstractRecord).isSameValue( i ) )
				{
					((DefaultTable)this).changeSameValueFlag( i, true );
				}

				// Moves the source cursor through each row so that its getters read that row.
				abstractRecord.row = 0;
				while( abstractRecord.row < abstractRecord.numRows )
				{
					// srcRowData and dstRowData are only refreshed when rows have chars; otherwise
					// the branches that copy raw chars are not expected to run.
					if( rowLength > 0 )
					{
						srcRowData = abstractRecord.recType == 4 ? abstractRecord.tableDataRows[abstractRecord.row] : abstractRecord.data;
						dstRowData = recType == 4 ? tableDataRows[row] : data;
					}
					switch ( type )
					{
					case 0:
					case 4:
					{
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						// Pads a shorter source with blanks, or with NUL chars for type 4; a
						// 4-char source in a 6-char target gets 2 padding chars.
						for( int j = srcLength; j < tgtLength; j++ )
						{
							dstRowData[tgtOffset + j] = (type == 4) ? '\0' : ' ';
						}
						break;
					}
					case 2:
					{
						// Packed fields go through a BigDecimal, so differing source and target
						// lengths are handled by conversion rather than by raw bytes.
						setValue( srcIndex, abstractRecord.getBigDecimal( i ) );
						break;
					}
					case 6:
					{
						setValue( srcIndex, abstractRecord.decodeNUM( i ) );
						break;
					}
					case 8:
					case 9:
					case 10:
					case 7:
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
					{
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						break;
					}
					case 29:
					case 30:
					{
						// Object values go through getValue and setValue, which read and write the
						// current rows' odata slots.
						Object sourceValue = abstractRecord.getValue( i );
						setValue( srcIndex, sourceValue );
						break;
					}
					case 23:
					case 24:
					{
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						break;
					}
					case 17:
					{
						// Nested structures and tables are cloned so that the two records do not
						// share nested state.
						JCoStructure oldStr = abstractRecord.getStructure( i );
						setValue( srcIndex, (JCoStructure)(oldStr == null ? null : ((DefaultStructure)oldStr).clone()) );
						break;
					}
					case 99:
					{
						JCoTable oldTab = abstractRecord.getTable( i );
						setValue( srcIndex, (JCoTable)(oldTab == null ? null : ((DefaultTable)oldTab).clone()) );
						break;
					}
					default:
						// copy the raw field data
						System.arraycopy( srcRowData, srcOffset, dstRowData, tgtOffset, srcLength );
						break;
					} // switch type
					// Both cursors move on together, so source row k lands in target row
					// oldNumRows + k for a table target.
					row++;
					abstractRecord.row++;
				} // while compare lines
			} // for compare fields
		}
		catch( Throwable t )
		{
			// restore the state saved before copying
			row = saveRow;
			// Puts back the saved buffers, row count and flags, which undoes appended rows and
			// changed fields.
			numRows = oldNumRows;
			data = oldData;
			tableDataRows = oldTableDataRows;
			odata = oldOdata;
			flags = oldFlags;
			if( tableToThis )
			{
				// for tables the modification flags have to be reset as well
				((DefaultTable)this).modified = sourceModifiedValue;
				((DefaultTable)this).isOnlyModifiedInCbRfc = thisModifiedValue;
			}
			abstractRecord.row = saveOtherRow;
			// Even on failure the match count is returned, so a caller cannot tell a rolled-back
			// copy apart from a successful one by the return value.
			return copiedFields;
		}
		finally
		{
			// Runs on every exit path, including the early return when no fields match, so both
			// cursors always end where they started.
			abstractRecord.row = saveOtherRow;
			row = saveRow;
		}
		return copiedFields;
	}

	@Override
	public int getFieldCount()
	{
		// Comes straight from the metadata, so it is the same for every row of a table.
		return metaData.numFields;
	}

	@Override
	public AbstractMetaData getMetaData()
	{
		return metaData;
	}
}
