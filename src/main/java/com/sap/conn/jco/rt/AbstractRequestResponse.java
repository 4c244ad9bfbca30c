/*
 * Presents up to three parameter lists, named oneway, changing and tables, as one flat
 * JCoParameterList whose fields are numbered across them in that order. The constructor fills
 * mapList and mapIndex so each flat index names its owning list and the field's index inside that
 * list. Indexed accessors bound-check with checkIndex and forward; name accessors resolve through
 * indexOf, which lazily builds a name-to-index map. clone, equals, hashCode and clear act on the
 * three lists, and copyFrom either copies whole lists or converts field by field, putting the
 * lists' arrays back if a step throws. toJSON, fromJSON and toString walk the flat index space
 * switching on numeric type codes, and the inner ResponseRequestMetadata offers the merged
 * metadata as a read-only view that forwards to the lists' own metadata.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.json.JSonParser;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.UtcTypes;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Abstract JCoParameterList implementation that redirects all invocations to its
 * delegate parts. This will stand as a super type for JCoRequest and JCoResponse
 * implementations.
 */
public abstract class AbstractRequestResponse implements JCoParameterList, Cloneable
{
	static final long serialVersionUID = 310720220919L;

	// request//response specific//
	String name;

	private int type;

	// the parameter lists that make up this request/response
	private JCoParameterList oneway;
	private JCoParameterList changing;
	private JCoParameterList tables;

	/**
	 * Exception descriptors held by reference; getException searches this array and returns fresh
	 * copies, while getExceptionList hands out the array itself.
	 */
	private AbapException exceptions[];

	// the complete JCoListMetaData for the lists
	private JCoListMetaData fullList = null;
	// to speed up indexOf calls
	private HashMap<String, Integer> hashOfIndices = null;

	/** Number of all fields within this request/response */
	int size = 0;

	/**
	 * For each flat index, the part list that owns the field; many entries point to the same list,
	 * and clone rewires them to the clone's own lists by reference identity.
	 */
	protected JCoParameterList[] mapList;
	/**
	 * For each flat index, the field's position inside the list stored in mapList at the same
	 * index; both arrays have length size.
	 */
	protected int[] mapIndex;

	/**
	 * Create a request or response with the given arguments.
	 * @param name The name of this request/response (not null)
	 * @param type Type
	 * @param oneway First parameter list (nullable)
	 * @param changing Changing parameter list (nullable)
	 * @param tables Tables parameter list (nullable)
	 * @param exceptions Exceptions (nullable)
	 */
	protected AbstractRequestResponse(String name, int type, JCoParameterList oneway, JCoParameterList changing, JCoParameterList tables, AbapException[] exceptions)
	{
		this.name = name;
		this.type = type;
		int changingOffset = 0;
		int tablesOffset = 0;
		this.oneway = oneway;
		this.changing = changing;
		this.tables = tables;
		this.exceptions = exceptions;
		// Offsets are cumulative field counts: with oneway holding 3 fields, changing 2 and tables
		// 4, changingOffset is 3, tablesOffset is 5 and size is 9; a null list contributes 0
		// fields and so gets no slots.
		changingOffset = oneway == null ? 0 : oneway.getListMetaData().getFieldCount();
		tablesOffset = changingOffset + (changing == null ? 0 : changing.getListMetaData().getFieldCount());
		size = tablesOffset + (tables == null ? 0 : tables.getListMetaData().getFieldCount());
		mapList = new JCoParameterList[size];
		mapIndex = new int[size];
		// Each flat index falls into the first range whose upper bound it is below; in the example
		// above, index 4 maps to changing at local index 1, and index 7 maps to tables at local
		// index 2 (7 minus 5).
		for (int i = 0; i < size; i++) {
			if (i < changingOffset) {
				mapList[i] = oneway;
				mapIndex[i] = i;
			}
			else if (i < tablesOffset) {
				mapList[i] = changing;
				mapIndex[i] = i - changingOffset;
			}
			else {
				mapList[i] = tables;
				mapIndex[i] = i - tablesOffset;
			}
		}
	}

	/**
	 * Package-level raw lookup that reads the array directly without checkIndex, so an index
	 * outside 0 to size-1 raises a plain ArrayIndexOutOfBoundsException rather than the
	 * descriptive message.
	 */
	int getMappedIndex(int index)
	{
		return mapIndex[index];
	}

	/**
	 * Like getMappedIndex, this reads the array directly without checkIndex.
	 */
	JCoParameterList getMappedList(int index)
	{
		return mapList[index];
	}

	/**
	 * Guards every indexed accessor so the caller gets an IndexOutOfBoundsException naming the
	 * object and its field count; the object is described as JCoResponse whenever it is not a
	 * JCoRequest.
	 */
	protected final void checkIndex(int index)
	{
		if (index >= size || index < 0)
			throw new IndexOutOfBoundsException(new StringBuilder(150)
				.append("Index [").append(index).append("] is out of bounds in ")
				.append((this instanceof JCoRequest) ? "JCoRequest" : "JCoResponse")
				.append(" object '").append(name)
				.append("' which contains ").append(size).append(" fields").toString());
	}

	/**
	 * Builds the name-to-flat-index map used by indexOf and fromJSON. It is rebuilt only while the
	 * map is missing or holds fewer entries than size; when two fields share a name the map keeps
	 * fewer entries than size, so that condition stays true and the map is rebuilt on every call.
	 */
	protected final void rebuildIndicies()
	{
		if (hashOfIndices == null || hashOfIndices.size() < size) {
			// over allocate the hashmap for the complete index
			int hashMapSize = (size < 4 ? 5 : (size < 8 ? 11 : (size < 21 ? 29 : (size < 35 ? 47 : 89))));
			HashMap<String, Integer> indices = new HashMap<String, Integer>(hashMapSize);
			// Filling from the last index down means that when names repeat, the later put for the
			// lower index overwrites the earlier one, so a name lookup returns the first field
			// with that name.
			for (int i = size; --i >= 0;) {
				indices.put(mapList[i].getMetaData().getName(mapIndex[i]), i);
			}
			hashOfIndices = indices;
		}
	}

	/**
	 * Does a clone and returns a new instance of this request/response object.
	 */
	public AbstractRequestResponse clone()
	{
		AbstractRequestResponse clone = null;
		try {
			// super.clone gives a shallow copy whose fields still point at this object's parts;
			// the following steps replace the lists, the index map and both mapping arrays with
			// copies.
			clone = (AbstractRequestResponse) super.clone();
			clone.name = name;
			clone.type = type;
			clone.size = size;

			// How deep each list is copied depends on that list's own clone; null lists stay null
			// in the clone.
			if (oneway != null)
				clone.oneway = (JCoParameterList) oneway.clone();
			if (changing != null)
				clone.changing = (JCoParameterList) changing.clone();
			if (tables != null)
				clone.tables = (JCoParameterList) tables.clone();
			if (exceptions != null) // exceptions are shared, not copied
				clone.exceptions = exceptions;
			// The map holds String keys and Integer values, so a shallow HashMap clone already
			// forms an independent index with the same entries.
			if (hashOfIndices != null)
				clone.hashOfIndices = (HashMap) hashOfIndices.clone();
			// The cloned mapList is pointed at clone.oneway, clone.changing and clone.tables, so
			// indexed access on the clone reaches the clone's own lists.
			clone.mapIndex = (int[]) mapIndex.clone();
			clone.mapList = (JCoParameterList[]) mapList.clone();
			// Slots are matched by reference against this object's lists, so a slot that held
			// this.changing now holds clone.changing; any slot that matches neither oneway nor
			// changing is taken to belong to tables.
			for (int i = 0; i < size; i++)
				clone.mapList[i] = (mapList[i] == oneway) ? clone.oneway : ((mapList[i] == changing) ? clone.changing : clone.tables);

			return clone;
		}
		catch (CloneNotSupportedException ex) {
			// Reached only if super.clone throws, which Object.clone does not do for a class that
			// implements Cloneable, as this one does.
			return null;
		}
	}

	/**
	 * Return whether <code>obj</code> is equal to this object.
	 * @see Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// Two objects are equal when their three lists are pairwise equal, with null matching only
		// null; the name, type and exception list are not compared, and any
		// AbstractRequestResponse subclass can match another.
		if (obj instanceof AbstractRequestResponse) {
			AbstractRequestResponse r = (AbstractRequestResponse) obj;
			boolean equals = (oneway != null) ? oneway.equals(r.oneway) : r.oneway == null;
			if (equals)
				equals = (changing != null) ? changing.equals(r.changing) : r.changing == null;

			if (equals)
				equals = (tables != null) ? tables.equals(r.tables) : r.tables == null;
			return equals;
		}
		else
			return false;
	}

	/**
	 * @see Object#hashCode()
	 */
	public int hashCode()
	{
		// The name does not feed the hash, since equals ignores it. Only the lists are hashed.
		int hashCode = 0;
		// Null lists are skipped, and each present list is folded in as 31 times the running value
		// plus its hash; with only changing and tables present the result is
		// 31*hash(changing)+hash(tables).
		if (oneway != null)
			hashCode = 31 * hashCode + oneway.hashCode();
		if (changing != null)
			hashCode = 31 * hashCode + changing.hashCode();
		if (tables != null)
			hashCode = 31 * hashCode + tables.hashCode();
		return hashCode;
	}

	/**
	 * Returns the name of this request/response.
	 * @return The name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Resolves a field name to its flat index after making sure the map is current, so no setup
	 * call is needed first. Matching is exact and case-sensitive, as HashMap keys are, and an
	 * unknown name raises IllegalArgumentException, which hasField in the metadata view turns into
	 * false.
	 */
	private final int indexOf(String fieldName)
	{
		rebuildIndicies();
		Integer idx = hashOfIndices.get(fieldName);
		if (idx != null)
			return idx.intValue();
		else
			throw new IllegalArgumentException(new StringBuilder(150)
				.append("Field ").append(fieldName).append(" not a member of ")
				.append((this instanceof JCoRequest) ? "JCoRequest" : "JCoResponse").toString());
	}

	//-------------------------------------------------------------------------
	//     JCoParameterList methods
	//-------------------------------------------------------------------------
	public JCoListMetaData getListMetaData()
	{
		// The merged metadata view is created on first use and then reused; it holds no field data
		// of its own and reads through mapList and mapIndex on every call.
		if (fullList == null)
			fullList = new ResponseRequestMetadata();
		return fullList;
	}

	public JCoMetaData getMetaData()
	{
		return getListMetaData();
	}

	/**
	 * The indexed and named accessors below share one shape: the indexed form calls checkIndex,
	 * the named form relies on indexOf to reject unknown names, and both forward to the owning
	 * list with the local index from mapIndex.
	 */
	public boolean isActive(int index)
	{
		checkIndex(index);
		return mapList[index].isActive(mapIndex[index]);
	}

	public boolean isActive(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].isActive(mapIndex[index]);
	}

	public void setActive(int index, boolean active)
	{
		checkIndex(index);
		mapList[index].setActive(mapIndex[index], active);
	}

	public void setActive(String fieldName, boolean active)
	{
		int index = indexOf(fieldName);
		mapList[index].setActive(mapIndex[index], active);
	}

	/**
	 * Clears each present list in place; the mapping arrays and the name map stay valid, since the
	 * field layout does not change.
	 */
	public void clear()
	{
		if (oneway != null)
			oneway.clear();
		if (changing != null)
			changing.clear();
		if (tables != null)
			tables.clear();
	}

	/**
	 * @see JCoParameterList#copyFrom(JCoRecord)
	 */
	public int copyFrom(JCoRecord source)
	{
		// A null source copies nothing and reports zero fields copied.
		if (source == null)
			return 0;

		JCoMetaData smd = source.getMetaData();
		JCoMetaData dmd = this.getMetaData();

		// When the source is also a request or response, the lists are copied part for part,
		// oneway to oneway, changing to changing and tables to tables.
		if (source instanceof AbstractRequestResponse) {
			AbstractRequestResponse sourceRR = (AbstractRequestResponse) source;
			// Uses ResponseRequestMetadata.equals, which compares field count, types, lengths,
			// names, decimals and record type names; if they differ, nothing is copied, and the
			// source's field count is returned either way.
			if (smd.equals(dmd)) {
				if (oneway != null)
					oneway.copyFrom(sourceRR.oneway);
				if (changing != null)
					changing.copyFrom(sourceRR.changing);
				if (tables != null)
					tables.copyFrom(sourceRR.tables);
			}
			return smd.getFieldCount();
		}
		else {
			// Before a field-by-field copy, each list's data, tableDataRows, odata and flags
			// references are saved, with the lists cast to DefaultParameterList, so the catch
			// block can put them back if any step fails.
			char[] onewayDataSave = null;
			char[][] onewayTableDataRowsSave = null;
			Object[] onewayOdataSave = null;
			byte[] onewayFlagsSave = null;
			if (oneway != null) {
				onewayDataSave = ((DefaultParameterList) oneway).data;
				onewayTableDataRowsSave = ((DefaultParameterList) oneway).tableDataRows;
				onewayOdataSave = ((DefaultParameterList) oneway).odata;
				onewayFlagsSave = ((DefaultParameterList) oneway).flags;
			}
			char[] changingDataSave = null;
			char[][] changingTableDataRowsSave = null;
			Object[] changingOdataSave = null;
			byte[] changingFlagsSave = null;
			if (changing != null) {
				changingDataSave = ((DefaultParameterList) changing).data;
				changingTableDataRowsSave = ((DefaultParameterList) changing).tableDataRows;
				changingOdataSave = ((DefaultParameterList) changing).odata;
				changingFlagsSave = ((DefaultParameterList) changing).flags;
			}
			char[] tablesDataSave = null;
			char[][] tablesTableDataRowsSave = null;
			Object[] tablesOdataSave = null;
			byte[] tablesFlagsSave = null;
			if (tables != null) {
				tablesDataSave = ((DefaultParameterList) tables).data;
				tablesTableDataRowsSave = ((DefaultParameterList) tables).tableDataRows;
				tablesOdataSave = ((DefaultParameterList) tables).odata;
				tablesFlagsSave = ((DefaultParameterList) tables).flags;
			}
			try {
				int didx = 0;
				int sidx = 0;
				int copied = 0;
				// Walks the source's fields in their order and looks each one up here by name.
				// Only fields whose type codes match, and whose destination record type name is
				// null or equal to the source's, are copied; copied counts only those fields.
				for (sidx = 0; sidx < smd.getFieldCount(); sidx++) {
					String fieldName = smd.getName(sidx);
					// A source field name that is missing here makes indexOf throw, which ends the
					// loop through the catch block: the saved arrays are restored and the
					// exception is rethrown.
					didx = indexOf(fieldName);
					if (dmd.getType(didx) == smd.getType(sidx) && ((dmd.getRecordTypeName(didx) == null) || dmd.getRecordTypeName(didx).equals(smd.getRecordTypeName(sidx)))) {
						copied++;
						// Each group of type codes is read from the source with the getter named
						// in its case and written through the matching setValue overload.
						switch (dmd.getType(didx)) {
							case 0 :
							case 2 :
							case 6 :
							case 29 :
								setValue(didx, source.getString(sidx));
								break;

							case 4 :
							case 30 :
								setValue(didx, source.getByteArray(sidx));
								break;

							case 8 :
							case 54 :
							case 55 :
							case 56 :
							case 57 :
								setValue(didx, source.getInt(sidx));
								break;

							case 9 :
							case 10 :
							case 58 :
							case 59 :
								setValue(didx, source.getShort(sidx));
								break;

							// Structures and tables are cloned through a cast to DefaultStructure
							// or DefaultTable, so the destination does not share the source's
							// instance; a null value passes through as null, and any other
							// implementation fails the cast and goes to the rollback.
							case 17 :
								JCoStructure struct = source.getStructure(sidx);
								setValue(didx, (JCoStructure) ((struct == null) ? null : ((DefaultStructure)struct).clone()));
								break;

							case 40 :
							case 51 :
							case 52 :
							case 53 :
								setValue(didx, source.getLong(sidx));
								break;

							case 99 :
								JCoTable table = source.getTable(sidx);
								setValue(didx, (JCoTable) ((table == null) ? null : ((DefaultTable)table).clone()));
								break;

							// Type codes not listed above go through getValue and setValue(int,
							// Object), which leaves any conversion to the owning list.
							default :
								setValue(didx, source.getValue(sidx));
						} // switch
					}
				}

				return copied;
			}
			catch (Throwable th) {
				// Assigns the data, tableDataRows, odata and flags references captured before the
				// loop back to each list, so any of these arrays that were replaced during the
				// copy are swapped back.
				if (oneway != null) {
					((DefaultParameterList) oneway).data = onewayDataSave;
					((DefaultParameterList) oneway).tableDataRows = onewayTableDataRowsSave;
					((DefaultParameterList) oneway).odata = onewayOdataSave;
					((DefaultParameterList) oneway).flags = onewayFlagsSave;
				}
				if (changing != null) {
					((DefaultParameterList) changing).data = changingDataSave;
					((DefaultParameterList) changing).tableDataRows = changingTableDataRowsSave;
					((DefaultParameterList) changing).odata = changingOdataSave;
					((DefaultParameterList) changing).flags = changingFlagsSave;
				}
				if (tables != null) {
					((DefaultParameterList) tables).data = tablesDataSave;
					((DefaultParameterList) tables).tableDataRows = tablesTableDataRowsSave;
					((DefaultParameterList) tables).odata = tablesOdataSave;
					((DefaultParameterList) tables).flags = tablesFlagsSave;
				}
				// Errors and runtime exceptions propagate unchanged; only a checked Throwable is
				// wrapped, as a JCoRuntimeException with code 108 and key JCO_ERROR_INTERNAL.
				if (th instanceof Error)
					throw (Error) th;
				else if (th instanceof RuntimeException)
					throw (RuntimeException) th;
				else
					throw new JCoRuntimeException(108,
					                              "JCO_ERROR_INTERNAL",
					                              "Throwable in Request/Response copyFrom: " + th.toString(), th);
			}
		}
	}

	// Data access methods ---------------------------------------------------------------------
	public int getFieldCount()
	{
		// size is the sum of the three lists' field counts, fixed at construction.
		return size;
	}

	public JCoField getField(int index)
	{
		checkIndex(index);
		return mapList[index].getField(mapIndex[index]);
	}

	public Object getValue(int index)
	{
		checkIndex(index);
		return mapList[index].getValue(mapIndex[index]);
	}

	public String getString(int index)
	{
		checkIndex(index);
		return mapList[index].getString(mapIndex[index]);
	}

	public char getChar(int index)
	{
		checkIndex(index);
		return mapList[index].getChar(mapIndex[index]);
	}

	public byte getByte(int index)
	{
		checkIndex(index);
		return mapList[index].getByte(mapIndex[index]);
	}

	public byte getByte(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getByte(mapIndex[index]);
	}

	public float getFloat(int index)
	{
		checkIndex(index);
		return mapList[index].getFloat(mapIndex[index]);
	}

	public float getFloat(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getFloat(mapIndex[index]);
	}

	public short getShort(int index)
	{
		checkIndex(index);
		return mapList[index].getShort(mapIndex[index]);
	}

	public int getInt(int index)
	{
		checkIndex(index);
		return mapList[index].getInt(mapIndex[index]);
	}

	public long getLong(int index)
	{
		checkIndex(index);
		return mapList[index].getLong(mapIndex[index]);
	}

	public BigInteger getBigInteger(int index)
	{
		checkIndex(index);
		return mapList[index].getBigInteger(mapIndex[index]);
	}

	public double getDouble(int index)
	{
		checkIndex(index);
		return mapList[index].getDouble(mapIndex[index]);
	}

	public BigDecimal getBigDecimal(int index)
	{
		checkIndex(index);
		return mapList[index].getBigDecimal(mapIndex[index]);
	}

	public Date getDate(int index)
	{
		checkIndex(index);
		return mapList[index].getDate(mapIndex[index]);
	}

	public Date getTime(int index)
	{
		checkIndex(index);
		return mapList[index].getTime(mapIndex[index]);
	}

	public byte[] getByteArray(int index)
	{
		checkIndex(index);
		return mapList[index].getByteArray(mapIndex[index]);
	}

	public char[] getCharArray(int index)
	{
		checkIndex(index);
		return mapList[index].getCharArray(mapIndex[index]);
	}

	public InputStream getBinaryStream(int index)
	{
		checkIndex(index);
		return mapList[index].getBinaryStream(mapIndex[index]);
	}

	public Reader getCharacterStream(int index)
	{
		checkIndex(index);
		return mapList[index].getCharacterStream(mapIndex[index]);
	}

	public JCoTable getTable(int index)
	{
		checkIndex(index);
		return mapList[index].getTable(mapIndex[index]);
	}

	public JCoStructure getStructure(int index)
	{
		checkIndex(index);
		return mapList[index].getStructure(mapIndex[index]);
	}

	public String toXML(int index)
	{
		checkIndex(index);
		return mapList[index].toXML(mapIndex[index]);
	}

	public String toXML(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].toXML(mapIndex[index]);
	}

	public String toXML()
	{
		// XML output is built by XMLWriter over this whole object, with the request or response
		// name passed as the document name.
		return XMLWriter.createXMLDocument(this, name);
	}

	/**
	 * @see JCoParameterList#toJSON()
	 */
	public String toJSON()
	{
		// A StringWriter buffers the text; an IOException from toJSON(Writer) is only traced as
		// critical, so the caller receives whatever was written up to that point.
		StringWriter sw = new StringWriter();
		try {
			toJSON(sw);
		} catch (IOException ioe) {
			Trace.fireTraceCritical(new StringBuilder(150).append("[JCoAPI] ")
				.append((this instanceof JCoRequest) ? "JCoRequest" : "JCoResponse")
				.append(".toJSON(").append(getMetaData().getName()).append(") threw ").append(ioe.toString()).toString());
		}
		return sw.toString();
	}

	/**
	 * @see JCoParameterList#toJSON(Writer)
	 */
	public void toJSON(Writer writer) throws IOException
	{
		// Emits one JSON object with a member per flat field, in flat index order, so oneway
		// fields come first, then changing, then tables.
		writer.write('{');

		JCoMetaData metaData = this.getMetaData();
		for (int i=0; i<metaData.getFieldCount(); ++i) {
			if (i > 0)
				writer.write(',');

			writer.write('"');
			// The field name is written verbatim after an opening quote and is followed by
			// AbstractRecord.JSON_END_NAME.
			writer.write(metaData.getName(i));
			writer.write(AbstractRecord.JSON_END_NAME);

			// The type code picks the JSON form: the first group becomes a quoted string passed
			// through AbstractRecord.toJSONString, the second group is written unquoted as the
			// list's string form, byte fields become quoted Base64, and objects, structures and
			// tables write themselves.
			switch (metaData.getType(i)) {
			case 0:
			case 1:
			case 3:
			case 29:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				writer.write('"');
				AbstractRecord.toJSONString(writer, mapList[i].getString(mapIndex[i]));
				writer.write('"');
				break;
			case 2:
			case 7:
			case 8:
			case 9:
			case 10:
			case 23:
			case 24:
			case 40:
				writer.write(mapList[i].getString(mapIndex[i]));
				break;
			case 4:
			case 30:
				writer.write('"');
				writer.write(Codecs.Base64.encodeAsCharArray(mapList[i].getByteArray(mapIndex[i])));
				writer.write('"');
				break;
			case 16:
				// A missing object is written as the literal null, which is the token encodeField
				// accepts for this code when reading back.
				JCoAbapObject ao = mapList[i].getAbapObject(mapIndex[i]);
				if(ao == null)
					writer.append("null");
				else
					ao.toJSON(writer);
				break;
			case 17:
				mapList[i].getStructure(mapIndex[i]).toJSON(writer);
				break;
			case 99:
				mapList[i].getTable(mapIndex[i]).toJSON(writer);
				break;
			// Codes not listed above fall through to the list's string form, written between
			// quotes.
			default: // String, domain and everything else
				writer.write('"');
				writer.write(mapList[i].getString(mapIndex[i]));
				writer.write('"');
				break;
			}
		}
		writer.append('}');
		// Flushing at the end means a buffered writer passed in by the caller holds the complete
		// object on return.
		writer.flush();
	}

	/**
	 * @see JCoParameterList#fromJSON(Reader)
	 */
	public void fromJSON(Reader reader)
	{
		// Reads one JSON object and assigns its members to fields by name; members whose names
		// match no field are skipped, and fields with no member keep their current values.
		JSonParser parser = new JSonParser(reader);
		JCoListMetaData metaData = this.getListMetaData();
		try
		{
			parser.assertChar('{');
			boolean assumeComma = false;
			// Each pass peeks at the next non-blank character: on the closing brace the loop ends,
			// otherwise undo pushes it back for the next read.
			while(parser.nextNonBlankChar() != '}')
			{
				parser.undo();
				// No comma is expected before the first member, but one is required after each
				// member that was read; {"A":1,"B":2} reads A, asserts the comma, then reads B.
				if(assumeComma) // test if comma is there
					parser.assertChar(',');

				// The map is read directly rather than through indexOf, so an unknown name yields
				// null instead of an exception.
				rebuildIndicies();
				Integer fieldIndex = hashOfIndices.get(parser.nextString());
				parser.assertChar(':');

				if(fieldIndex != null)
				{
					// The type code comes from the merged metadata at the flat index and selects
					// the parsing branch in encodeField.
					encodeField(parser, fieldIndex, metaData.getType(fieldIndex));
					assumeComma = true;
				}
				else  // no field index?
				{
					// The result of skipField decides whether a comma is required before the next
					// member.
					assumeComma = parser.skipField(); // skip this JSON field
				}
			}
		} catch (IOException ioe) {
			// Parse IO failures are traced and rethrown unchecked. Fields set before the failure
			// keep their new values.
			Trace.fireTraceCritical(new StringBuilder(150).append("[JCoAPI] ")
				.append((this instanceof JCoRequest) ? "JCoRequest" : "JCoResponse")
				.append(".fromJSON(").append(getMetaData().getName()).append(") threw ").append(ioe.toString()).toString());
			throw new JCoRuntimeException(JCoException.JCO_ERROR_SERIALIZATION, ioe.toString(), ioe);
		}
	}

	/**
	 * @see JCoParameterList#fromJSON(String)
	 */
	public void fromJSON(String data)
	{
		// Wraps the text in a StringReader for fromJSON(Reader) and closes it afterwards; if
		// parsing throws, the exception propagates before close is reached.
		StringReader reader = new StringReader(data);
		this.fromJSON(reader);
		reader.close();
	}

	/**
	 * Reads one JSON value for the flat field at fieldIndex and stores it in the owning list. Most
	 * branches call setValue on that list with mapIndex directly, without checkIndex, since
	 * fieldIndex came from the name map.
	 */
	private void encodeField(JSonParser parser, int fieldIndex, int typeId) throws IOException
	{
		switch(typeId)
		{
		case 0:
		case 6:
		case 29:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], parser.nextString());
			break;
		case 1:
			// Hyphens are removed before storing, so "AB-CD" is stored as "ABCD".
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], parser.nextString().replaceAll("-",""));
			break;
		case 2:
		case 7:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], parser.nextFloatAsString());
			break;
		case 3:
			// Colons are removed before storing, so "AB:CD" is stored as "ABCD".
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], parser.nextString().replaceAll(":",""));
			break;
		case 4: // base64 encoding
		case 30:
			// Byte fields arrive as Base64 text and are decoded with Codecs.Base64, mirroring the
			// encoding in toJSON.
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], Codecs.Base64.decode(parser.nextString()));
			break;
		case 8: // string encoded numeric values (plain number only)
		case 9:
		case 10:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], parser.nextIntOrIntString());
			break;
		case 16:
			// The next non-blank character decides the branch: anything but an opening brace must
			// spell out null one character at a time, and that stores a null object.
			if(parser.nextNonBlankChar() != '{') // check if abap object is null
			{
				parser.undo();
				parser.assertChar('n');
				parser.assertChar('u');
				parser.assertChar('l');
				parser.assertChar('l');
				mapList[fieldIndex].setValue(mapIndex[fieldIndex], (Object)null);
			}
			else // if abap object is not null
			{
				// Otherwise the field's existing object is fetched through the AbstractRecord
				// cast, undo pushes the brace back so readValuesFromJSON sees the whole object,
				// and the filled object is set back on the field.
				DefaultAbapObject tmpObj = ((AbstractRecord)mapList[fieldIndex]).getAbapObject(mapIndex[fieldIndex]);
				parser.undo();
				tmpObj.readValuesFromJSON(parser);
				mapList[fieldIndex].setValue(mapIndex[fieldIndex], tmpObj);
			}
			break;
		case 17:
			// The field's current structure is filled in place from the JSON and then set again;
			// no character was peeked here, so no undo is needed before reading.
			DefaultStructure tmpStruct = ((AbstractRecord)mapList[fieldIndex]).getStructure(mapIndex[fieldIndex]);
			tmpStruct.readValuesFromJSON(parser);
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], tmpStruct);
			break;
		case 23:
			// The two decimal float codes differ only in buffer length, 8 or 16 bytes, and in the
			// DecFloatType passed to readDecFloat.
			readDecFloat(parser, 8, DecFloatType.DECFLOAT16_BE, fieldIndex);
			break;
		case 24:
			readDecFloat(parser, 16, DecFloatType.DECFLOAT34_BE, fieldIndex);
			break;
		case 40: // string encoded numeric values (plain number only)
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], parser.nextLongOrLongString());
			break;
		case 51:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.UtcLong.parse(parser.nextString()));
			break;
		case 52:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.UtcSecond.parse(parser.nextString()));
			break;
		case 53:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.UtcMinute.parse(parser.nextString()));
			break;
		case 54:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.DtDay.parse(parser.nextString()));
			break;
		case 55:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.DtWeek.parse(parser.nextString()));
			break;
		case 56:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.DtMonth.parse(parser.nextString()));
			break;
		case 57:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.TSecond.parse(parser.nextString()));
			break;
		case 58:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.TMinute.parse(parser.nextString()));
			break;
		case 59:
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], UtcTypes.Cday.parse(parser.nextString()));
			break;
		case 99:
			DefaultTable tmpTable = ((AbstractRecord)mapList[fieldIndex]).getTable(mapIndex[fieldIndex]);
			tmpTable.readValuesFromJSON(parser);
			mapList[fieldIndex].setValue(mapIndex[fieldIndex], tmpTable);
			break;
		default: // String, domain and everything else
			// Remaining codes go through this object's own setValue(int, String), which adds
			// checkIndex before forwarding.
			this.setValue(fieldIndex, parser.nextString());
			break;
		}
	}

	/**
	 * Parses the number as text, encodes it into a new buffer of decFloatLength bytes in the given
	 * DecFloat format, then converts that buffer to a BigDecimal and stores it in the owning list.
	 */
	private void readDecFloat(JSonParser parser, int decFloatLength, DecFloatType type , int index) throws IOException
	{
		String input = parser.nextFloatAsString();
		byte[] out = new byte[decFloatLength];
		DecFloat.fromString(type, input, out, 0, decFloatLength);
		mapList[index].setValue(mapIndex[index], DecFloat.toBigDecimal(type, out, 0 , decFloatLength));
	}

	// Data set methods - asymmetric access to values
	public void setValue(int index, String value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public JCoField getField(String fieldName)
	{
		// Only the owning list is found by flat index; the field name itself is then passed on, so
		// the lookup inside that list is again by name rather than by mapIndex.
		return mapList[indexOf(fieldName)].getField(fieldName);
	}

	public String getClassNameOfValue(String fieldName)
	{
		int index = indexOf(fieldName);
		// As in getField(String), the name rather than the local index is handed to the owning
		// list.
		return mapList[index].getClassNameOfValue(fieldName);
	}

	public Object getValue(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getValue(mapIndex[index]);
	}

	public String getString(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getString(mapIndex[index]);
	}

	public char getChar(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getChar(mapIndex[index]);
	}

	public short getShort(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getShort(mapIndex[index]);
	}

	public int getInt(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getInt(mapIndex[index]);
	}

	public long getLong(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getLong(mapIndex[index]);
	}

	public BigInteger getBigInteger(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getBigInteger(mapIndex[index]);
	}

	public double getDouble(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getDouble(mapIndex[index]);
	}

	public BigDecimal getBigDecimal(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getBigDecimal(mapIndex[index]);
	}

	public Date getDate(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getDate(mapIndex[index]);
	}

	public Date getTime(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getTime(mapIndex[index]);
	}

	public byte[] getByteArray(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getByteArray(mapIndex[index]);
	}

	public char[] getCharArray(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getCharArray(mapIndex[index]);
	}

	public InputStream getBinaryStream(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getBinaryStream(mapIndex[index]);
	}

	public Reader getCharacterStream(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getCharacterStream(mapIndex[index]);
	}

	public JCoTable getTable(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getTable(mapIndex[index]);
	}

	public JCoStructure getStructure(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getStructure(mapIndex[index]);
	}

	public void setValue(int index, char value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, char[] value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, char[] value, int from, int length)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value, from, length);
	}

	public void setValue(int index, short value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, int value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, long value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, double value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, byte[] value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, JCoStructure value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, JCoTable value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, Object value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, String value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, char[] value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, char[] value, int from, int length)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value, from, length);
	}

	public void setValue(String name, char value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, short value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, int value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, long value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, double value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, float value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, float value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, BigDecimal value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, BigDecimal value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, BigInteger value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, BigInteger value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, Date value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, Date value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(int index, byte value)
	{
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, byte value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, byte[] value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, JCoStructure value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, JCoTable value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public void setValue(String name, Object value)
	{
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	public JCoAbapObject getAbapObject(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].getAbapObject(mapIndex[index]);
	}

	public JCoAbapObject getAbapObject(int index) {
		checkIndex(index);
		return mapList[index].getAbapObject(mapIndex[index]);
	}

	public void setValue(String fieldName, JCoAbapObject abapObject) {
		int index = indexOf(fieldName);
		mapList[index].setValue(mapIndex[index], abapObject);
	}

	public void setValue(int index, JCoAbapObject abapObject) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], abapObject);
	}

	public boolean isInitialized(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].isInitialized(mapIndex[index]);
	}

	public boolean isInitialized(int index)
	{
		checkIndex(index);
		return mapList[index].isInitialized(mapIndex[index]);
	}

	// record iterator ----------------------------------------------------------------
	public Iterator<JCoField> iterator()
	{
		// Both iterator forms hand this object to a new DefaultFieldIterator.
		return new DefaultFieldIterator(this);
	}

	public JCoFieldIterator getFieldIterator()
	{
		return new DefaultFieldIterator(this);
	}

	/**
	 * Returns the shared array itself, or null when the constructor received none.
	 */
	public AbapException[] getExceptionList()
	{
		return exceptions;
	}

	/**
	 * Keys are matched case-insensitively, so "not_found" matches a stored key "NOT_FOUND". The
	 * result is a new AbapException whose message falls back to the key when the stored message is
	 * null; no match, or no exception list, gives null.
	 */
	public AbapException getException(String key)
	{
		if (exceptions == null)
			return null;
		for (int i = 0; i < exceptions.length; i++)
			if (exceptions[i].getKey().equalsIgnoreCase(key)) {
				AbapException ex = (AbapException) exceptions[i];
				return new AbapException(ex.getKey(), (ex.getMessage() == null) ? ex.getKey() : ex.getMessage());
			}
		return null;
	}

	//--------------------------------------------------------- Table output

	/**
	 * Returns String representation of the content of this AbstractRequestResponse.
	 * Format is similar to table output format.
	 * @return String representation of the content
	 */
	public String toString()
	{
		// Renders the fields as a boxed text table: a separator line, the uppercased name, a row
		// of field names, a row of byte positions and a row of values, with the same separator
		// line between rows.
		JCoListMetaData metaData = getListMetaData();

		StringBuilder sb = new StringBuilder(200);
		// build a splitter which is the row length of the table
		int ilength = 0;
		// Column widths are chosen per type code and must agree across the rows: the first code
		// group uses four columns per byte, the structured codes use the length of the field name,
		// and all other codes use one column per byte.
		sb.append('|');
		for (int index = 0; index < size; index++) {
			switch (metaData.getType(index)) {
				case 2 :
				case 4 :
				case 7 :
				case 8 :
				case 9 :
				case 10 :
				case 23 :
				case 24 :
				case 40 :
					// A field of the first group with byte length 2 gets eight dashes, matching
					// the position row, which prints three spaces and a digit for each byte.
					ilength = ((AbstractRecord) mapList[index]).metaData.blength[mapIndex[index]];
					for (int i = 0; i < ilength; i++)
						sb.append("----");
					break;
				case 17 :
				case 29 :
				case 30 :
				case 99 :
					int length = metaData.getName(index).length();
					for (int i = 0; i < length; i++)
						sb.append('-');
					break;
				default :
					ilength = ((AbstractRecord) mapList[index]).metaData.blength[mapIndex[index]];
					for (int i = 0; i < ilength; i++)
						sb.append('-');
					break;
			}
			sb.append('|');
		}
		// Captured before any line break is appended, so lineString holds only the separator and
		// can be repeated between rows.
		String lineString = sb.toString();

		// first Title
		sb.append(JCoRuntime.CRLF);
		sb.append("|");
		// Uppercasing with Locale.ENGLISH keeps the title independent of the default locale's case
		// rules.
		sb.append(name.toUpperCase(Locale.ENGLISH));
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		// now all names
		sb.append(JCoRuntime.CRLF);
		for (int index = 0; index < size; index++) {
			String iname = metaData.getName(index);
			switch (metaData.getType(index)) {
				case 2 :
				case 4 :
				case 7 :
				case 8 :
				case 9 :
				case 10 :
				case 23 :
				case 24 :
				case 40 :
					ilength = ((AbstractRecord) mapList[index]).metaData.blength[mapIndex[index]] * 4;
					break;
				case 17 :
				case 29 :
				case 30 :
				case 99 :
					ilength = iname.length();
					break;
				default :
					ilength = ((AbstractRecord) mapList[index]).metaData.blength[mapIndex[index]];
			}
			// Names longer than the column are cut, so "AMOUNT" in a three-column field shows as
			// "AMO"; shorter names are padded with spaces up to the width.
			if (iname.length() > ilength)
				iname = iname.substring(0, ilength);
			sb.append("|");
			sb.append(iname);
			for (int i = iname.length(), length = ilength; i < length; i++)
				sb.append(' ');
		}
		// Each cell so far began with a pipe, so this pipe closes the last cell of the names row.
		sb.append("|" + JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);
		// and all position information
		sb.append('|');
		for (int index = 0; index < size; index++) {
			switch (metaData.getType(index)) {
				case 2 :
				case 4 :
				case 7 :
				case 8 :
				case 9 :
				case 10 :
				case 23 :
				case 24 :
				case 40 :
				{
					AbstractRecord rec = (AbstractRecord) mapList[index];
					int recIdx = mapIndex[index];
					// Positions run from the field's byte offset across its byte length, and each
					// is printed as its last digit: with offset 6 and length 2 the cell reads "
					// 6   7".
					for (int i = rec.metaData.boffset[recIdx], length = rec.metaData.boffset[recIdx] + rec.metaData.blength[recIdx]; i < length; i++) {
						sb.append("   ");
						sb.append(i % 10);
					}
					break;
				}
				case 17 :
				case 29 :
				case 30 :
				case 99 :
				{
					int length = metaData.getName(index).length();
					for (int i = 0; i < length; i++)
						sb.append(' ');
					break;
				}
				default :
				{
					AbstractRecord rec = (AbstractRecord) mapList[index];
					int recIdx = mapIndex[index];
					// One digit per byte here: offset 10 and length 3 give "012", since only i
					// modulo 10 is printed.
					for (int i = rec.metaData.boffset[recIdx], length = rec.metaData.boffset[recIdx] + rec.metaData.blength[recIdx]; i < length; i++)
						sb.append(i % 10);
				}
			}
			sb.append('|');
		}
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);
		sb.append('|');
		for (int index = 0; index < size; index++) {
			switch (metaData.getType(index)) {
				case 2 :
				case 4 :
				case 7 :
				case 8 :
				case 9 :
				case 10 :
				case 23 :
				case 24 :
				case 40 :
					AbstractRecord rec = (AbstractRecord) mapList[index];
					int recIdx = mapIndex[index];
					// Values of the first group come from decodeRAW on the owning record at the
					// local index.
					sb.append(rec.decodeRAW(recIdx));
					break;
				case 17 :
				case 99 :
					sb.append(metaData.getName(index));
					break;
				case 29 :
				case 30 :
					// These values are fitted to the width of the field name, with "null" shown
					// for a null string; a ConversionException leaves the cell empty, and the pipe
					// after the switch still follows.
					try {
						String temp = this.getString(index);
						ilength = metaData.getName(index).length();
						if (temp == null)
							temp = "null";

						if (temp.length() > ilength)
							temp = temp.substring(0, ilength);
						sb.append(temp);

						for (int i = temp.length(); i < ilength; i++)
							sb.append(' ');
					}
					catch (ConversionException e) {
						//ignore
					}
					break;
				default :
					// Other values are appended as the list's string form as is, with no padding
					// or cutting.
					sb.append(mapList[index].getString(mapIndex[index]));
					break;
			}
			sb.append('|');
		}
		sb.append(JCoRuntime.CRLF);
		sb.append(lineString);
		sb.append(JCoRuntime.CRLF);

		return sb.toString();
	}

	/**
	 * @see JCoParameterList#write(int, Writer)
	 */
	public Writer write(int index, Writer writer) throws IOException
	{
		// Both write overloads forward to the owning list with the local index and return whatever
		// writer that list returns.
		checkIndex(index);
		return mapList[index].write(mapIndex[index], writer);
	}

	/**
	 * @see JCoParameterList#write(String, Writer)
	 */
	public Writer write(String fieldName, Writer writer) throws IOException
	{
		int index = indexOf(fieldName);
		return mapList[index].write(mapIndex[index], writer);
	}

	/**
	 * Read-only metadata for the merged view: each per-field query bound-checks the index or
	 * resolves the name against the outer object and forwards to the owning list's metadata at the
	 * local index, while the add methods, setName and clone throw UnsupportedOperationException.
	 */
	class ResponseRequestMetadata implements JCoListMetaData
	{
		private static final long serialVersionUID = 20050909001L;

		public ResponseRequestMetadata()
		{
		}

		public void add(String pname, int ptype, int nucByteLength, int ucByteLength, int flags)
		{
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public void add(String pname, int ptype, JCoRecordMetaData recordMetaData, int flags)
		{
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public void add(String pname, int ptype, int nucByteLength, int ucByteLength, int decimals,
		                String defaults, String description, int flags,
		                Object tabMetaData, JCoExtendedFieldMetaData extended)
		{
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public void add(String pname, int ptype, int nucByteLength, int ucByteLength, int decimals,
		                String defaults, String description, int flags,
		                Object tabMetaData, String tableFieldName, JCoExtendedFieldMetaData extended)
		{
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public Object clone()
		{
			throw new UnsupportedOperationException();
		}

		public String getDefault(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getDefault(mapIndex[index]);
		}

		public String getDefault(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getDefault(mapIndex[index]);
		}

		public boolean isChanging(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isChanging(mapIndex[index]);
		}

		public boolean isChanging(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isChanging(mapIndex[index]);
		}

		public boolean isException(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isException(mapIndex[index]);
		}

		public boolean isException(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isException(mapIndex[index]);
		}

		public boolean isExport(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isExport(mapIndex[index]);
		}

		public boolean isExport(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isExport(mapIndex[index]);
		}

		public boolean isImport(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isImport(mapIndex[index]);
		}

		public boolean isImport(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isImport(mapIndex[index]);
		}

		public boolean isOptional(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isOptional(mapIndex[index]);
		}

		public boolean isOptional(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isOptional(mapIndex[index]);
		}

		public int getByteLength(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getByteLength(mapIndex[index]);
		}

		public int getByteLength(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getByteLength(mapIndex[index]);
		}

		public int getLength(int index)
		{
			checkIndex(index);
			// Uses this view's own getType and getByteLength, so codes 5, 17, 29, 30 and 99 report
			// a length of 0, and every other code reports the byte length of the owning list's
			// field.
			switch(this.getType(index))
			{
			case 5:
			case 17:
			case 29:
			case 30:
			case 99:
				return 0;

			default:
				return this.getByteLength(index);
			}
		}

		public int getLength(String fieldName)
		{
			return this.getLength(this.indexOf(fieldName));
		}

		public String getClassNameOfField(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getClassNameOfField(mapIndex[index]);
		}

		public String getClassNameOfField(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getClassNameOfField(mapIndex[index]);
		}

		public int getDecimals(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getDecimals(mapIndex[index]);
		}

		public int getDecimals(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getDecimals(mapIndex[index]);
		}

		public String getDescription(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getDescription(mapIndex[index]);
		}

		public String getDescription(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getDescription(mapIndex[index]);
		}

		public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getExtendedFieldMetaData(mapIndex[index]);
		}

		public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getExtendedFieldMetaData(mapIndex[index]);
		}

		public int getFieldCount()
		{
			// Field count and name come straight from the outer object, so they match
			// getFieldCount and getName of the request or response itself.
			return size;
		}

		public String getName()
		{
			return name;
		}

		public String getName(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getName(mapIndex[index]);
		}

		public JCoRecordMetaData getRecordMetaData(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getRecordMetaData(mapIndex[index]);
		}

		public JCoRecordMetaData getRecordMetaData(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getRecordMetaData(mapIndex[index]);
		}

		public JCoClassMetaData getClassMetaData(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getClassMetaData(mapIndex[index]);
		}

		public JCoClassMetaData getClassMetaData(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getClassMetaData(mapIndex[index]);
		}

		public String getRecordTypeName(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getRecordTypeName(mapIndex[index]);
		}

		public String getRecordFieldName(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getRecordFieldName(mapIndex[index]);
		}

		public String getRecordFieldName(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getRecordFieldName(mapIndex[index]);
		}

		public String getRecordTypeName(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getRecordTypeName(mapIndex[index]);
		}

		public int getType(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getType(mapIndex[index]);
		}

		public int getType(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getType(mapIndex[index]);
		}

		public String getTypeAsString(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getTypeAsString(mapIndex[index]);
		}

		public String getTypeAsString(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getTypeAsString(mapIndex[index]);
		}

		public int getUnicodeByteLength(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().getUnicodeByteLength(mapIndex[index]);
		}

		public int getUnicodeByteLength(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getUnicodeByteLength(mapIndex[index]);
		}

		/**
		 * Answers through the outer indexOf and turns its IllegalArgumentException for an unknown
		 * name into false.
		 */
		public boolean hasField(String fieldName)
		{
			try {
				indexOf(fieldName);
				return true;
			}
			catch (IllegalArgumentException e) {
				return false;
			}
		}

		public int indexOf(String fieldName)
		{
			return AbstractRequestResponse.this.indexOf(fieldName);
		}

		/**
		 * Always reports locked, and lock does nothing, in line with the add methods refusing any
		 * change.
		 */
		public boolean isLocked()
		{
			return true;
		}

		public boolean isNestedType1Structure(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isNestedType1Structure(mapIndex[index]);
		}

		public boolean isNestedType1Structure(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isNestedType1Structure(mapIndex[index]);
		}

		public boolean isStructure(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isStructure(mapIndex[index]);
		}

		public boolean isStructure(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isStructure(mapIndex[index]);
		}

		public boolean isTable(int index)
		{
			checkIndex(index);
			return mapList[index].getListMetaData().isTable(mapIndex[index]);
		}

		public boolean isTable(String fieldName)
		{
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isTable(mapIndex[index]);
		}

		public boolean isAbapObject(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isAbapObject(mapIndex[index]);
		}

		public boolean isAbapObject(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isAbapObject(mapIndex[index]);
		}

		public void lock()
		{
		}

		/**
		 * Hashes only the outer object's name.
		 */
		public int hashCode()
		{
			return name.hashCode();
		}

		public boolean equals(Object obj)
		{
			int fieldCount = 0;
			if (obj != null && obj instanceof ResponseRequestMetadata) {
				ResponseRequestMetadata m = (ResponseRequestMetadata) obj;
				// Two views are equal when they have the same field count and, field by field, the
				// same type, both byte lengths, name and decimals; the outer names are not
				// compared.
				if ((fieldCount = getFieldCount()) != m.getFieldCount())
					return false;

				for (int i = 0; i < fieldCount; i++) {
					if (this.getType(i) != m.getType(i))
						return false;
					if (this.getUnicodeByteLength(i) != m.getUnicodeByteLength(i))
						return false;
					if (this.getByteLength(i) != m.getByteLength(i))
						return false;
					if (!this.getName(i).equals(m.getName(i)))
						return false;
					if (this.getDecimals(i) != m.getDecimals(i))
						return false;
					// For structure and table fields the record type names must also agree, either
					// both null or equal strings.
					if (this.isStructure(i) || this.isTable(i)) {
						Object o1 = this.getRecordTypeName(i);
						Object o2 = m.getRecordTypeName(i);
						if (o1 != null && o2 != null) {
							if (!o1.equals(o2))
								return false;
						}
						else if (o1 != o2)
							return false;
					}
				}
				return true;
			}
			return false;
		}

		public void setName(String name)
		{
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}
	}
}
