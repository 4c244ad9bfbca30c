/*
 * Describes the layout of a record. Each field gets a byte offset in two layouts, row 0 read by
 * getByteOffset and row 1 by getUnicodeByteOffset, stored beside the lengths kept by
 * AbstractMetaData, plus a total record length per layout. Fields are added one at a time, and a
 * negative offset places a field right after the previous one. Locking raises the record lengths
 * to cover the last field and, once all types are resolved, derives the deep field count,
 * flatness, char-likeness and a FlatMetaData. FlatMetaData expands nested structures into parallel
 * arrays of leaf fields with absolute offsets and hyphen-joined names.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import java.io.Serializable;

public class DefaultRecordMetaData extends AbstractMetaData implements JCoRecordMetaData {
   static final long serialVersionUID = 310220190712L;

   protected int[][] offset = {JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY}; // [0][] = nuc, [1][] = c2suc
   /**
    * Total record length per layout: index 0 backs getRecordLength and index 1 backs
    * getUnicodeRecordLength. setRecordLength sets it, and onLock raises it to cover the last
    * field.
    */
   protected int[] tabLength = {0, 0};
   /**
    * Line type returned by getLineType; it takes part in equals, hashCode and the toString header.
    */
   protected String typeName = null;
   /**
    * Flattened leaf-field view; null until markAsNestedType1Structure, copy or setAllTypesResolved
    * creates one.
    */
   protected FlatMetaData flatMetaData = null;

   /**
    * Leaf-field count from countNumFields; valid only after setAllTypesResolved.
    */
   private int deepFieldsCount;
   private boolean isFlat;
   /**
    * Cached result of hashCode; zero means it has not been computed yet.
    */
   private int hashcode = 0;
   /**
    * Set by setAllTypesResolved; the isFlatCharLike() method guards reads made before resolution.
    */
   public boolean isFlatCharLike;

   DefaultRecordMetaData(String name) {
      this(name, 0);
   }

   DefaultRecordMetaData(String name, int capacity) {
      super(name);
      // With the default capacity of zero, ensureCapacity returns at once, so the empty initial
      // offset rows are kept.
      ensureCapacity(capacity);
   }

   DefaultRecordMetaData(JCoRecordMetaData mtd) {
      super(mtd.getName());
      copy(mtd);
   }

   @Override
   public final void ensureCapacity(int capacity) {
      // Growth only: when the name array already has at least capacity slots, nothing changes, so
      // smaller requests are ignored.
      if (name.length >= capacity) {
         return;
      }

      super.ensureCapacity(capacity);

      // Both offset rows are reallocated to the new capacity, and only the first numFields
      // entries, the ones in use, are carried over.
      int[][] tmp = offset;
      offset = new int[2][capacity];
      System.arraycopy(tmp[0], 0, offset[0], 0, numFields);
      System.arraycopy(tmp[1], 0, offset[1], 0, numFields);
   }

   /**
    * Accepts any JCoRecordMetaData and ignores null. Record lengths go through setRecordLength,
    * which throws if this object is already locked.
    */
   protected final void copy(JCoRecordMetaData md) {
      if (md == null) {
         return;
      }

      super.copy(md);
      setRecordLength(md.getRecordLength(), md.getUnicodeRecordLength());

      // Another DefaultRecordMetaData is copied array by array through fastCopy and the offset
      // rows. Its flat view is duplicated into a new FlatMetaData with the same nested flag
      // instead of being rebuilt.
      if (md instanceof DefaultRecordMetaData) {
         DefaultRecordMetaData rmd = (DefaultRecordMetaData)md;
         fastCopy(rmd);
         System.arraycopy(rmd.offset[0], 0, offset[0], 0, numFields);
         System.arraycopy(rmd.offset[1], 0, offset[1], 0, numFields);
         typeName = rmd.typeName;
         if (rmd.flatMetaData != null) {
            this.flatMetaData = new FlatMetaData(rmd.flatMetaData.isNestedType1);
            this.flatMetaData.copy(rmd.flatMetaData);
         }
      } else {
         // For other implementations each field is re-added through the full add overload, which
         // records both offsets. A flat view is built only when the source reports a nested type 1
         // structure.
         int sz = md.getFieldCount();
         for (int i = 0; i < sz; i++) {
            add(
                  md.getName(i), md.getType(i), md.getByteLength(i), md.getByteOffset(i), md.getUnicodeByteLength(i),
                  md.getUnicodeByteOffset(i), md.getDecimals(i), md.getDescription(i), md.getRecordTypeName(i),
                  md.getExtendedFieldMetaData(i));
         }

         if (md.isNestedType1Structure() == true) {
            flatMetaData = new FlatMetaData(true);
            flatMetaData.constructMetaData(this);
         }
      }
   }

   @Override
   public void add(
         String fieldname,
         int fieldType,
         int byteLength,
         int byteOffset,
         int unicodeByteLength,
         int unicodeOffset) {
      // Convenience form that stores no decimals, description, nested metadata or extended
      // metadata.
      this.add(fieldname, fieldType, byteLength, byteOffset, unicodeByteLength, unicodeOffset, 0, null, null, null);
   }

   @Override
   public void add(String fieldname, int fieldType, int byteOffset, int unicodeOffset, JCoRecordMetaData recordMetaData) {
      // Both field lengths are taken from the nested record's record lengths, and that record is
      // stored as the field's nested metadata.
      this.add(
            fieldname, fieldType, recordMetaData.getRecordLength(), byteOffset, recordMetaData.getUnicodeRecordLength(),
            unicodeOffset, 0, null, recordMetaData, null);
   }

   //
   // overrides AbstractMetaData
   // adds offsets
   //
   @Override
   public void add(
         String fieldName,
         int fieldtype,
         int nucByteLength,
         int nucByteOffset,
         int ucByteLength,
         int ucByteOffset,
         int fieldDecimals,
         String fieldDesc,
         Object tabMetaData,
         JCoExtendedFieldMetaData extended) {
      // super.add has already counted the new field, so its slot is numFields - 1 and the previous
      // field sits at numFields - 2.
      super.add(fieldName, fieldtype, nucByteLength, ucByteLength, fieldDecimals, fieldDesc, tabMetaData, extended);

      // a negative offset places the field directly behind the previous one
      if (nucByteOffset < 0) {
         // Example: if the previous field starts at 4 with length 8, a negative offset becomes 12;
         // for the first field it becomes 0.
         nucByteOffset = numFields > 1 ? (offset[0][numFields - 2] + length[0][numFields - 2]) : 0;
      }

      if (ucByteOffset < 0) {
         // The same rule applies independently to the Unicode layout, using that layout's own
         // lengths.
         ucByteOffset = numFields > 1 ? (offset[1][numFields - 2] + length[1][numFields - 2]) : 0;
      }

      offset[0][numFields - 1] = nucByteOffset;
      offset[1][numFields - 1] = ucByteOffset;
   }

   //
   // JCoRecordMetaData methods
   //
   @Override
   public int getUnicodeRecordLength() {
      return tabLength[1];
   }

   public FlatMetaData getFlatMetaData() {
      return flatMetaData;
   }

   @Override
   public int getRecordLength() {
      return tabLength[0];
   }

   @Override
   public void setRecordLength(int tabNUCLength, int tabUCLength) {
      // Record lengths are frozen once locked. copy also passes through here, so copying into a
      // locked object throws.
      if (isLocked()) {
         throw new UnsupportedOperationException(
               "The JCoMetaData object " + recName + " is already locked. Changes are no longer possible");
      }

      tabLength[0] = tabNUCLength;
      tabLength[1] = tabUCLength;
   }

   @Override
   public int getUnicodeByteOffset(int index) {
      // The index is validated before reading; the name-based overload relies on indexOf instead.
      checkIndex(index);
      return offset[1][index];
   }

   @Override
   public int getUnicodeByteOffset(String fieldName) {
      return offset[1][indexOf(fieldName)];
   }

   @Override
   public int getByteOffset(int index) {
      super.checkIndex(index);
      return offset[0][index];
   }

   @Override
   public int getByteOffset(String fieldName) {
      return offset[0][indexOf(fieldName)];
   }

   @Override
   public boolean isNestedType1Structure() {
      // True only when a flat view exists and was created with the nested flag. A view created by
      // setAllTypesResolved has the flag false.
      return flatMetaData != null && flatMetaData.isNestedType1;
   }

   public boolean isFlat() {
      // The value is computed in setAllTypesResolved, so reading it earlier throws instead of
      // returning a default.
      if (!allTypesResolved) {
         throw new UnsupportedOperationException(
               "The JCoMetaData object " + recName + " is not totally resolved yet");
      }
      return isFlat;
   }

   public boolean isFlatCharLike() {
      if (!allTypesResolved) {
         throw new UnsupportedOperationException(
               "The JCoMetaData object " + recName + " is not totally resolved yet");
      }
      return isFlatCharLike;
   }

   /**
    * Only top-level fields are inspected; tables inside nested structures are not found by this
    * loop.
    */
   private boolean containsTable() {
      for (int i = 0; i < type.length; i++) {
         if (type[i] == JCoMetaData.TYPE_TABLE) {
            return true;
         }
      }
      return false;
   }

   public int getDeepFieldsCount() {
      if (!allTypesResolved) {
         throw new UnsupportedOperationException(
               "The JCoMetaData object " + recName + " is not totally resolved yet");
      }
      return deepFieldsCount;
   }

   /**
    * Counts leaf fields by expanding structures recursively, passing the running total through
    * fieldCount. Example: fields A, S (a structure of B and C) and a table T give 1 + 2 + 1 = 4,
    * because a table counts as one field.
    */
   private static int countNumFields(JCoRecordMetaData metaData, int fieldCount) {
      int metaDataFieldCount = (metaData != null) ? metaData.getFieldCount() : 0;
      if (metaDataFieldCount == 0) {
         // an empty or missing structure is counted as one field
         return fieldCount + 1;
      }

      for (int i = 0; i < metaDataFieldCount; i++) {
         if (metaData.getType(i) == JCoMetaData.TYPE_STRUCTURE) {
            // The nested record's leaves are added to the running total, which is returned and
            // continued here.
            fieldCount = countNumFields(metaData.getRecordMetaData(i), fieldCount);
         } else {
            // a normal field
            fieldCount++;
         }
      }
      return fieldCount;
   }

   public void markAsNestedType1Structure() {
      if (isLocked()) {
         throw new UnsupportedOperationException(
               "The JCoMetaData object " + recName + " is already locked. Changes are no longer possible");
      }
      // The flat view is built immediately from the current fields. setAllTypesResolved does not
      // rebuild an existing view, so fields added afterwards are missing from it.
      createFlatMetaData(true);
   }

   protected void createFlatMetaData(boolean isNestedType1) {
      // Replaces any existing flat view; constructMetaData fills it from this record's current
      // fields.
      flatMetaData = new FlatMetaData(isNestedType1);
      flatMetaData.constructMetaData(this);
   }

   @Override
   public String getLineType() {
      return typeName;
   }

   @Override
   public void setLineType(String lineType) {
      if (isLocked()) {
         throw new UnsupportedOperationException(
               "The JCoMetaData object " + recName + " is already locked. Changes are no longer possible");
      }
      typeName = lineType;
   }

   //
   // other super methods
   //

   @Override
   public boolean equals(Object obj) {
      // Subclass instances pass this check too. Field data is compared by super.equals, then
      // offsets, record lengths and line type; the flat view is not compared.
      if (!(obj instanceof DefaultRecordMetaData)) {
         return false;
      }

      DefaultRecordMetaData md = (DefaultRecordMetaData)obj;

      if (!super.equals(obj)) {
         return false;
      }

      for (int i = 0; i < numFields; i++) {
         if (offset[1][i] != md.offset[1][i]) {
            return false;
         }
         if (offset[0][i] != md.offset[0][i]) {
            return false;
         }
      }

      if (tabLength[0] != md.tabLength[0]) {
         return false;
      }
      if (tabLength[1] != md.tabLength[1]) {
         return false;
      }

      if (typeName != null) {
         if (!(typeName.equals(md.typeName))) {
            return false;
         }
      } else if (md.typeName != null) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Zero marks "not computed", so a result that happens to be zero is recomputed on each call.
      // The value reflects the state at the first call that yields a nonzero result. Only offsets,
      // record lengths and line type feed it.
      if (hashcode == 0) {
         for (int i = 0; i < numFields; i++) {
            // Zero offsets are skipped. Example: byte offsets 0,4 and Unicode offsets 0,8 give 0,
            // then 4, then 31*4+8 = 132 before the record lengths are mixed in.
            if (offset[0][i] > 0) {
               hashcode = 31 * hashcode + offset[0][i];
            }

            if (offset[1][i] > 0) {
               hashcode = 31 * hashcode + offset[1][i];
            }
         }
         hashcode = 31 * hashcode + tabLength[0];
         hashcode = 31 * hashcode + tabLength[1];

         if (typeName != null) {
            hashcode = 31 * hashcode + typeName.hashCode();
         }
      }
      return hashcode;
   }

   @Override
   protected String toString(int level) {
      // Writes one line per field at indent level*10: the name, the nested type name and the type
      // string padded to 30, 30 and 11 columns. Then come blength, boffset, both layouts' lengths
      // and offsets, decimals and description, all comma-separated.
      StringBuilder sb = new StringBuilder();
      String tmp;
      sb.append(recName);
      if (typeName != null && typeName.length() != 0) {
         sb.append(" (").append(typeName).append(')');
      }
      sb.append(JCoRuntime.CRLF);
      for (int i = 0; i < numFields; i++) {
         appendBlanks(sb, level * 10);
         sb.append(tmp = name[i]);
         appendBlanks(sb, 30 - tmp.length());
         sb.append(',');
         if (tabMeta[i] instanceof String) {
            sb.append(tmp = (String)tabMeta[i]);
            appendBlanks(sb, 30 - tmp.length());
         } else if (tabMeta[i] instanceof JCoMetaData) {
            sb.append(tmp = ((JCoMetaData)tabMeta[i]).getName());
            appendBlanks(sb, 30 - tmp.length());
         } else {
            appendBlanks(sb, 30);
         }
         sb.append(',');
         sb.append(tmp = getJCOTypeString(type[i]));
         appendBlanks(sb, 11 - tmp.length());
         sb.append(',');
         sb.append(blength[i]);
         sb.append(',');
         sb.append(boffset[i]);
         sb.append(',');
         sb.append(length[0][i]);
         sb.append(',');
         sb.append(offset[0][i]);
         sb.append(',');
         sb.append(length[1][i]);
         sb.append(',');
         sb.append(offset[1][i]);
         sb.append(',');
         sb.append(decimals[i]);
         sb.append(',');
         if (description != null && description.length > i && description[i] != null) {
            sb.append(description[i]);
         }
         sb.append(JCoRuntime.CRLF);
         // Nested metadata is printed recursively one level deeper, directly below its field line.
         if (tabMeta[i] != null && tabMeta[i] instanceof AbstractMetaData) {
            sb.append(((AbstractMetaData)tabMeta[i]).toString(level + 1));
         }
      }
      // Closing line with both record lengths at the current indent.
      appendBlanks(sb, level * 10);
      sb.append("record length: ");
      sb.append(tabLength[0]);
      sb.append(',');
      sb.append(tabLength[1]);
      sb.append(JCoRuntime.CRLF);
      return sb.toString();
   }

   @Override
   protected void onLock() {
      // Example: if the last field starts at 10 with length 6 in layout 0, the record length
      // becomes at least 16; larger values set earlier are kept. Only the last added field's end
      // is considered.
      if (numFields > 0) {
         int minLength = offset[0][numFields - 1] + length[0][numFields - 1];
         int minLengthUC = offset[1][numFields - 1] + length[1][numFields - 1];
         if (tabLength[0] < minLength) {
            tabLength[0] = minLength;
         }
         if (tabLength[1] < minLengthUC) {
            tabLength[1] = minLengthUC;
         }
      }

      // If types were resolved before locking, the derived values are recomputed here with the
      // final record lengths.
      if (this.allTypesResolved) {
         setAllTypesResolved();
      }
   }

   @Override
   protected void setAllTypesResolved() {
      // Derives deep count, flatness, flat view and char-likeness in this order, because
      // isFlatCharLike needs isFlat. Example: three plain fields with no table give
      // deepFieldsCount 3, equal to numFields, so isFlat is true.
      super.setAllTypesResolved();

      deepFieldsCount = countNumFields(this, 0);
      isFlat = !containsTable() && deepFieldsCount == numFields;

      // An existing flat view, such as one marked nested type 1, is kept as it is.
      if (this.flatMetaData == null) {
         createFlatMetaData(false);
      }

      this.isFlatCharLike = isFlatCharLike(isFlat);
   }

   /**
    * metaDataUnicodeType selects row 0 or 1 of the offsets and lengths. The scan runs backward
    * from the last field and returns how many fields there are up to the last one that ends within
    * the buffer. Example: offsets 0,4,10 and lengths 4,6,8 with a buffer of 12: field 2 ends at
    * 18, field 1 ends at 10, so the result is 2. If even the first field does not fit, the result
    * is 0.
    */
   int computeFieldNumber(int bufferByteLength, int metaDataUnicodeType) {
      // compute the number of leading fields that fit completely into a buffer of the given length
      int maxFieldNumber = numFields;
      while (maxFieldNumber > 0) {
         maxFieldNumber--;
         if (offset[metaDataUnicodeType][maxFieldNumber] + length[metaDataUnicodeType][maxFieldNumber]
               <= bufferByteLength) {
            // the last field that still ends within the buffer
            maxFieldNumber++;
            break;
         }
      }
      return maxFieldNumber;
   }

   private boolean isFlatCharLike(boolean isFlat) {
      // Only CHAR, DATE, TIME and NUM fields pass; any other type, or a record that is not flat,
      // gives false. A flat record with no fields gives true.
      if (!isFlat) {
         return false;
      }
      for (int i = 0; i < numFields; i++) {
         switch (type[i]) {
            case JCoMetaData.TYPE_CHAR:
            case JCoMetaData.TYPE_DATE:
            case JCoMetaData.TYPE_TIME:
            case JCoMetaData.TYPE_NUM:
               continue;
            default:
               return false;
         }
      }
      return true;
   }


   /**
    * Holds leaf fields in parallel arrays indexed by flat position. Each name is prefixed by its
    * enclosing structure names joined with '-', and each offset is absolute within the outer
    * record.
    */
   public static class FlatMetaData implements Cloneable, Serializable, RecordMetaDataInternal {
      static final long serialVersionUID = 310220190712L;

      protected String[] typeNameFlat = JCoRuntime.EMPTY_STR_ARRAY;
      protected int[][] offsetsFlat = {
            JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY
      }; // [0][] = nuc, [1][] = c2suc
      protected int[][] lengthsFlat = {
            JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY
      }; // [0][] = nuc, [1][] = c2suc
      /**
       * Running sums of bLengthsFlat, filled in by constructMetaData.
       */
      protected int[] bOffsetsFlat = JCoRuntime.EMPTY_INT_ARRAY;
      protected int[] bLengthsFlat = JCoRuntime.EMPTY_INT_ARRAY;
      protected byte[] typesFlat = JCoRuntime.EMPTY_BYTE_ARRAY;
      protected byte[] decimalsFlat = JCoRuntime.EMPTY_BYTE_ARRAY;
      protected byte[] flagsFlat = JCoRuntime.EMPTY_BYTE_ARRAY;
      protected int numFieldsFlat = 0;

      /**
       * Fixed at construction; copy leaves it unchanged, so callers pass the template's flag to
       * the constructor.
       */
      private boolean isNestedType1;

      protected FlatMetaData(boolean isNestedType1) {
         this.isNestedType1 = isNestedType1;
      }

      //
      // cloneable
      //

      @Override
      public Object clone() {
         try {
            FlatMetaData obj = (FlatMetaData)super.clone();

            obj.copy(this);

            return obj;
         } catch (CloneNotSupportedException ex) {
            // cannot happen
         }
         return null;
      }

      protected final void copy(FlatMetaData type1Template) {
         if (type1Template == null) {
            return;
         }

         // Arrays are grown first, then only numFieldsFlat entries of each are copied, so any
         // slots beyond that keep their earlier values.
         ensureCapacity(type1Template.numFieldsFlat);

         numFieldsFlat = type1Template.numFieldsFlat;
         System.arraycopy(type1Template.typeNameFlat, 0, typeNameFlat, 0, numFieldsFlat);
         System.arraycopy(type1Template.offsetsFlat[0], 0, offsetsFlat[0], 0, numFieldsFlat);
         System.arraycopy(type1Template.offsetsFlat[1], 0, offsetsFlat[1], 0, numFieldsFlat);
         System.arraycopy(type1Template.bOffsetsFlat, 0, bOffsetsFlat, 0, numFieldsFlat);
         System.arraycopy(type1Template.lengthsFlat[0], 0, lengthsFlat[0], 0, numFieldsFlat);
         System.arraycopy(type1Template.lengthsFlat[1], 0, lengthsFlat[1], 0, numFieldsFlat);
         System.arraycopy(type1Template.bLengthsFlat, 0, bLengthsFlat, 0, numFieldsFlat);
         System.arraycopy(type1Template.typesFlat, 0, typesFlat, 0, numFieldsFlat);
         System.arraycopy(type1Template.decimalsFlat, 0, decimalsFlat, 0, numFieldsFlat);
         System.arraycopy(type1Template.flagsFlat, 0, flagsFlat, 0, numFieldsFlat);
      }

      private void ensureCapacity(int capacity) {
         // Capacity is judged by typeNameFlat alone. All parallel arrays grow together to the same
         // size and keep their full old contents.
         if (typeNameFlat.length < capacity) {
            String[] old_name = typeNameFlat;
            typeNameFlat = new String[capacity];
            System.arraycopy(old_name, 0, typeNameFlat, 0, old_name.length);

            int[][] old_offset = offsetsFlat;
            offsetsFlat = new int[2][capacity];
            System.arraycopy(old_offset[0], 0, offsetsFlat[0], 0, old_offset[0].length);
            System.arraycopy(old_offset[1], 0, offsetsFlat[1], 0, old_offset[1].length);

            int[] old_boffset = bOffsetsFlat;
            bOffsetsFlat = new int[capacity];
            System.arraycopy(old_boffset, 0, bOffsetsFlat, 0, old_boffset.length);

            int[][] old_length = lengthsFlat;
            lengthsFlat = new int[2][capacity];
            System.arraycopy(old_length[0], 0, lengthsFlat[0], 0, old_length[0].length);
            System.arraycopy(old_length[1], 0, lengthsFlat[1], 0, old_length[1].length);

            int[] old_blength = bLengthsFlat;
            bLengthsFlat = new int[capacity];
            System.arraycopy(old_blength, 0, bLengthsFlat, 0, old_blength.length);

            byte[] old_type = typesFlat;
            typesFlat = new byte[capacity];
            System.arraycopy(old_type, 0, typesFlat, 0, old_type.length);

            byte[] old_decimals = decimalsFlat;
            decimalsFlat = new byte[capacity];
            System.arraycopy(old_decimals, 0, decimalsFlat, 0, old_decimals.length);

            byte[] old_flags = flagsFlat;
            flagsFlat = new byte[capacity];
            System.arraycopy(old_flags, 0, flagsFlat, 0, old_flags.length);
         }
      }

      protected void constructMetaData(DefaultRecordMetaData metaData) {
         // countNumFields returns at least one, so index 0 of bOffsetsFlat, written below, always
         // exists.
         numFieldsFlat = countNumFields(metaData, 0);
         ensureCapacity(numFieldsFlat);
         constructMetaData(metaData, 0, "", 0, 0);
         bOffsetsFlat[0] = 0;
         int n = numFieldsFlat - 1;
         // Running sum: bLengthsFlat 4,6,8 gives bOffsetsFlat 0,4,10.
         for (int i = 0; i < n; i++) {
            bOffsetsFlat[i + 1] = bOffsetsFlat[i] + bLengthsFlat[i];
         }
      }

      /**
       * Fills the arrays depth-first, where pos is the next free slot and is returned to the
       * caller. Nested records are cast to DefaultRecordMetaData, and their offsets are shifted by
       * the enclosing structure's offset. Example: structure S at byte offset 8 containing B at
       * offset 2 yields flat field "S-B" at 10.
       */
      private final int constructMetaData(
            DefaultRecordMetaData metaData,
            int pos,
            String prefix,
            int structOffset,
            int structUnicodeOffset) {
         for (int i = 0; i < metaData.getFieldCount(); i++) {
            if (metaData.getType(i) == JCoMetaData.TYPE_STRUCTURE) {
               pos = constructMetaData(
                     (DefaultRecordMetaData)metaData.getRecordMetaData(i), pos, prefix + metaData.name[i] + '-',
                     (structOffset + metaData.offset[0][i]), (structUnicodeOffset + metaData.offset[1][i]));
            } else {
               typeNameFlat[pos] = prefix + metaData.name[i];
               offsetsFlat[0][pos] = structOffset + metaData.offset[0][i]; // [0][]=nuc, [1][]=c2suc
               offsetsFlat[1][pos] = structUnicodeOffset + metaData.offset[1][i];
               lengthsFlat[0][pos] = metaData.length[0][i]; // [0][]=nuc, [1][]=c2suc
               lengthsFlat[1][pos] = metaData.length[1][i];
               bLengthsFlat[pos] = metaData.blength[i];
               typesFlat[pos] = metaData.type[i];
               decimalsFlat[pos] = metaData.decimals[i];
               pos++;
            }
         }
         return pos;
      }

      /**
       * Same backward scan as the outer computeFieldNumber, but over the flattened leaf fields.
       */
      int computeFieldNumber(int bufferByteLength, int metaDataUnicodeType) {
         // compute the number of leading flat fields that fit completely into a buffer of the given length
         int maxFieldNumber = numFieldsFlat;
         while (maxFieldNumber > 0) {
            maxFieldNumber--;
            if (offsetsFlat[metaDataUnicodeType][maxFieldNumber] + lengthsFlat[metaDataUnicodeType][maxFieldNumber]
                  <= bufferByteLength) {
               // the last field that still ends within the buffer
               maxFieldNumber++;
               break;
            }
         }
         return maxFieldNumber;
      }

      @Override
      public byte[] getTypes() {
         // The getters return the internal arrays themselves, not copies. The arrays can be longer
         // than getFieldCount, so only that many leading entries are valid.
         return typesFlat;
      }

      @Override
      public int[][] getLengths() {
         return lengthsFlat;
      }

      @Override
      public byte[] getDecimals() {
         return decimalsFlat;
      }

      @Override
      public int getFieldCount() {
         return numFieldsFlat;
      }

   }
}
