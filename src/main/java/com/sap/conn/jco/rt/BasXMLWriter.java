/*
 * Serializes JCo records, parameters, tables and ABAP class exceptions into a binary XML stream
 * written through a BasXMLOutputStream. Construction writes a fixed header built once in the
 * static initializer. After that, the encode methods and the visit callbacks write element,
 * attribute and text records. Every element and attribute name is sent once as a string definition
 * and is later referred to by the numeric id held in m_hashed_strings. Exceptions are written as a
 * reference to the thrown object followed by a heap of object elements, whose reference table only
 * encode(AbapClassException) sets up. close writes the final end markers and must come last.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.IntHashTable;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.Trc;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public final class BasXMLWriter implements SerializationAwareVisitor {

  /**
   * Maps each name already defined in the stream to the id it was given; one writer keeps this
   * table for its whole stream, so a name is defined at most once per stream.
   */
  private HashMap<String, Integer> m_hashed_strings = new HashMap<String, Integer>();

  private static final int START_ID_VALUE = 8;
  /**
   * Ids are taken by pre-increment, so the first new string gets 9 and the next one 10;
   * handleString never hands out an id at or below START_ID_VALUE.
   */
  private int m_currentID = START_ID_VALUE;

  // Declaration "BXML"
  private static final byte[] BXML_DECL = new byte[] {66, 88, 77, 76};

  // Version
  private static final byte[] BXML_VERSION = new byte[] {48, 46, 55};
  
  // Encoding
  private static byte[] BXML_ENCODING = new byte[] {117, 116, 102, 45, 56};

  // Version
  private static final byte[] BXML_HEADER_VERSION = new byte[] {3, 86, 69, 82};

  // Encoding
  private static final byte[] BXML_HEADER_ENCODING = new byte[] {3, 69, 78, 67};

  /**
   * Set by calculateBinaryHeader to the number of header bytes actually filled; the constructor
   * writes exactly that many bytes of HEADER.
   */
  private static int HEADER_OFFSET = 0;
  
  private static byte[] HEADER = new byte[256];
  
  private static final byte[] ABAP = new byte[] {4, 97, 98, 97, 112};
  private static final byte[] NS_ASX = new byte[] {3, 97, 115, 120};
  private static final byte[] NS_ASXHINT = new byte[] {7, 97, 115, 120, 104, 105, 110, 116};
  private static final byte[] VERSION = new byte[] {7, 118, 101, 114, 115, 105, 111, 110};
  private static final byte[] ABAP_VERSION = new byte[] {3, 49, 46, 48};
  private static final byte[] VALUES = new byte[] {6, 118, 97, 108, 117, 101, 115};
  private static String URI_ABAP_XML = "http://www.sap.com/abapxml";
  private static String URI_ABAP_HINT = "http://www.sap.com/abapxml/hint";
  private static String URI_ABAP_GLOBAL_CLASSES = "http://www.sap.com/abapxml/classes/global";

  private static final byte NO_NAMESPACE_ID = 1;
  private static final byte ASX_NAMESPACE_ID = 2;
  private static final byte ASXHINT_NAMESPACE_ID = 3;
  private static final byte CLS_NAMESPACE_ID = 4;
  
  private static final String ITEM = "item";
  private static final String LINES = "lines";
  private static final String HREF = "href";
  private static final String ID = "id";
  
  /** Written in place of "ML" for names starting with "XML". */
  private static final String XMLPREFIX_ESCAPED_TO_APPEND = "-ML"; //$NON-NLS-1$
  
  /**
   * Prefix of reference values: with id 1 it gives the href value #o1, while the matching object
   * element carries id o1 without the '#'.
   */
  private static final char[] objectReferencePrefix = new char[] {'#', 'o'};
  
  // String ids of the attribute names, 0 until written.
  private int lines_id = 0;
  private int href_id = 0;
  private int id_id = 0;

  static {
    // Runs once when the class is loaded, so every writer shares one precomputed header instead of
    // rebuilding it.
    calculateBinaryHeader();
  }

  private BasXMLOutputStream m_out = null;

  /**
   * Fills HEADER by appending byte arrays and single marker bytes in a fixed order, advancing
   * HEADER_OFFSET after each write; the length of each variable part, such as a URI, is written as
   * one byte just before its bytes.
   */
  private static void calculateBinaryHeader() {
    byte length;
    byte[] url;
    
    //Header decl.
    System.arraycopy(BXML_DECL, 0, HEADER, 0, BXML_DECL.length);
    HEADER_OFFSET = (byte) BXML_DECL.length;
    
    HEADER[HEADER_OFFSET++] = 0x3F;
    
    length = (byte) BXML_HEADER_VERSION.length;
    System.arraycopy(BXML_HEADER_VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    // Version
    length = (byte) BXML_VERSION.length;
    HEADER[HEADER_OFFSET++] = length; // length ub1 (3)
    
    System.arraycopy(BXML_VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x3F;

    length = (byte) BXML_HEADER_ENCODING.length;
    System.arraycopy(BXML_HEADER_ENCODING, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    // Encoding
    length = (byte) BXML_ENCODING.length;
    HEADER[HEADER_OFFSET++] = length;
    
    System.arraycopy(BXML_ENCODING, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x2B;
    
    // Namespace header
    length = (byte) NS_ASX.length;
    
    System.arraycopy(NS_ASX, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 0x2B;

    // The URI is written as its UTF-8 length byte followed by its bytes; for this ASCII URI that
    // is 26 bytes.
    url = URI_ABAP_XML.getBytes(StandardCharsets.UTF_8);
    length = (byte) url.length;
    
    HEADER[HEADER_OFFSET++] = (byte) length;

    System.arraycopy(url, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x3A;
    
    HEADER[HEADER_OFFSET++] = 0x02;
    HEADER[HEADER_OFFSET++] = 0x03;
    
    HEADER[HEADER_OFFSET++] = 0x2B;
    
    length = (byte) ABAP.length;
    System.arraycopy(ABAP, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x3C;
    
    length = (byte) 0x04;
    HEADER[HEADER_OFFSET++] = length;
    
    // Namespace value
    HEADER[HEADER_OFFSET++] = 0x02;

    HEADER[HEADER_OFFSET++] = 0x2B;
    
    length = (byte) VERSION.length;
    System.arraycopy(VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x40;
    HEADER[HEADER_OFFSET++] = 0x05;

    HEADER[HEADER_OFFSET++] = 0x01;

    HEADER[HEADER_OFFSET++] = 0x41;

    length = (byte) ABAP_VERSION.length;
    System.arraycopy(ABAP_VERSION, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 0x2B;
    
    length = (byte) NS_ASXHINT.length;
    System.arraycopy(NS_ASXHINT, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x2B;

    byte[] url_temp = URI_ABAP_HINT.getBytes(StandardCharsets.UTF_8);
    length = (byte) url_temp.length;
    HEADER[HEADER_OFFSET++] = (byte) length;
    
    System.arraycopy(url_temp, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;
    
    HEADER[HEADER_OFFSET++] = 0x3A;

    HEADER[HEADER_OFFSET++] = 0x06;
    HEADER[HEADER_OFFSET++] = 0x07;

    HEADER[HEADER_OFFSET++] = 0x2A;

    HEADER[HEADER_OFFSET++] = 0x03;
    
    HEADER[HEADER_OFFSET++] = 0x2B;

    length = (byte) VALUES.length;
    System.arraycopy(VALUES, 0, HEADER, HEADER_OFFSET, length);
    HEADER_OFFSET += length;

    HEADER[HEADER_OFFSET++] = 0x3C;
    HEADER[HEADER_OFFSET++] = 0x08;
    HEADER[HEADER_OFFSET++] = 0x02;
  }

  /**
   * Writes the header as the first bytes of the stream, so the writer must be created before
   * anything else is written to out.
   */
  public BasXMLWriter(BasXMLOutputStream out) {
    super();
    m_out = out;
    try {
      m_out.write(HEADER, 0, HEADER_OFFSET);
    } catch (IOException ioe) {
      // ignored
    }
  }

  /**
   * Serializes the record fields into the defined output stream.
   *
   * @param record A record to encoded.
   * @param name   A name of the name tag
   * @return The number of bytes written into the stream.
   * @throws IOException Error serializing into output stream. 
   */
  int encode(AbstractRecord record, String name) throws IOException {
    // Resets the stream's byte counter so the return value counts only what this call writes, from
    // the open tag to the end marker.
    m_out.resetCounter();
    openTag(name);
    
    // Records of type 4 are DefaultTable instances and carry a lines attribute with the row count,
    // which has to follow the open tag directly and come before the row elements.
    if (record.recType == 4) {
      // get table row count
      int nRows = ((DefaultTable) record).getNumRows();
      addTableRowCount(nRows);
    }

    encode(record);

    endTag();
    return m_out.getNumBytes();
  }

  /**
   * Objects found during encoding that still have to be written into the heap; created only in
   * encode(AbapClassException), so an ABAP object reference encoded before that call has no list
   * to use.
   */
  private ObjectList<Reference> referenceListForHeap;
  /**
   * Maps an object's id to its Reference, so an object referenced several times gets one reference
   * id and is written once.
   */
  private IntHashTable<Reference> references;
  /**
   * Next reference id to hand out; 1 comes first and goes to the thrown exception itself.
   */
  int nextReferenceID = 1;
  
  /**
   * Pairs an object with the reference id under which it is written in the heap and referred to in
   * href attributes.
   */
  final class Reference {
    DefaultAbapObject instance;
    int referenceID;
    Reference(DefaultAbapObject instance, int referenceID) {
      this.instance = instance;
      this.referenceID = referenceID;
    }
    void encode() throws IOException {
      BasXMLWriter.this.encode(instance, referenceID);
    }
  }

  /**
   * Writes an EXCEPTION element holding an href to the exception object and an EXCEPTION_TEXT
   * element, then opens the heap and writes the exception object. Writing it can find further
   * referenced objects, which element queues in referenceListForHeap; the loop drains that list
   * until no object is left.
   */
  public void encode(AbapClassException ace) throws IOException {
    referenceListForHeap = new ObjectList<Reference>();
    references = new IntHashTable<Reference>(11, 5);

    openTag("EXCEPTION");
    // The href is built before the Reference exists, so it relies on nextReferenceID still being
    // the id that the exception Reference gets just below.
    encodeHREFAttribute(new StringBuilder(8).append(objectReferencePrefix).append(nextReferenceID).toString()); //href="#o1"
    endTag();
    
    DefaultAbapObject classException = (DefaultAbapObject) ace.toAbapObject();
    Reference mainExceptionReference = new Reference(classException, nextReferenceID);
    references.put(classException.getObjectId(), mainExceptionReference);
    nextReferenceID++;
    
    openTag("EXCEPTION_TEXT");
    String message = ace.getMessage();
    // A null or blank message leaves EXCEPTION_TEXT empty instead of writing a text record.
    if ((message != null) && (message.trim().length() > 0)) {
      encodeText(message);
    }
    endTag(); //EXCEPTION_TEXT

    endTag(); //exception
    
    startHeap();
    mainExceptionReference.encode();
    while (!referenceListForHeap.isEmpty()) {
      referenceListForHeap.pop().encode();
    }
  }

  
  /**
   * Serializes all fields; table records are written row by row.
   *
   * @param record The record to be serialized.
   * @throws IOException Error serializing into output stream.
   */
  void encode(AbstractRecord record) throws IOException {

    if (record.recType == 4) {

      // store the current row index
      String _item = ITEM;
      // A table with one unnamed field is treated as a vector: each row becomes an item element
      // holding the value directly, instead of an item with one child per field.
      boolean vector = record.metaData.numFields == 1 && record.metaData.name[0].length() == 0;
      // The shared row cursor is moved through every row, so it is saved here and restored in
      // finally, which keeps the caller's current row even if a write fails.
      int row_save = record.row;

      try {

        if (vector) {

          for (int currRow = 0; currRow < record.numRows; currRow++) {

            record.row = currRow;
            element(record, 0, _item);
          }

        } else {
          // Example: two rows with fields A and B produce item(A,B) item(A,B), each field being an
          // element named after that field.
          for (int currRow = 0; currRow < record.numRows; currRow++) {

            record.row = currRow;

            openTag(_item);

            for (int i = 0; i < record.metaData.numFields; i++) {
              element(record, i, record.metaData.name[i]);
            }
            endTag();
          }
        }
      } finally {
        // restore row
        record.row = row_save;
      }
    } else {

      // Structures and other non-table records write one element per field, in metadata order.
      for (int i = 0; i < record.metaData.numFields; i++) {
        element(record, i, record.metaData.name[i]);
      }
    }
  }

  /**
   * Serializes a single parameter into the defined output stream.
   *
   * @param parm The parameter list holding the parameter.
   * @param index of parm in parameterList
   * @return The number of bytes written into the stream.
   * @throws IOException Error serializing into output stream.
   */
  int encode(DefaultParameterList parm, int index) throws IOException {
    // No tag is opened here because element opens and closes the parameter's own element; the
    // count covers just that element.
    m_out.resetCounter();
    element(parm, index, parm.metaData.name[index]);
    return m_out.getNumBytes();
  }

  /**
   * Writes one field as an element called name, choosing the value encoding from the field type;
   * the element is always closed, even when no content is written.
   */
  private void element(AbstractRecord record, int index, String name) throws IOException {

    int itype = record.metaData.type[index];
    openTag(name);

    switch (itype) {
      case 4:
      case 30:{
        // Raw bytes are written as a marker, a one-byte length and the bytes; a null or empty
        // array leaves the element empty.
        byte[] b = record.getByteArray(index);
        if (b != null && b.length != 0) {
          m_out.write(0x42);
          m_out.write(b.length); //length
          m_out.write(b);
        }
        break;
      }
      case 16:{
        // An object reference becomes an href attribute. The first time an object id is seen it
        // gets the next reference id and is queued for the heap; later occurrences reuse that id.
        DefaultAbapObject abapObject = record.getAbapObject(index);
        if (abapObject != null) {
          int objectID = abapObject.getObjectId();
          Reference lookupReference = references.get(objectID);
          if (lookupReference == null) {
            lookupReference = new Reference(abapObject, nextReferenceID);
            references.put(objectID, lookupReference);
            referenceListForHeap.add(lookupReference);
            nextReferenceID++;
          }
          encodeHREFAttribute(new StringBuilder(8).append(objectReferencePrefix).append(lookupReference.referenceID).toString()); //href="#o1" 
        }
        break;
      }
      case 17:{
        // A nested structure's fields become child elements of this element; a null structure
        // yields an empty element.
        DefaultStructure struct = record.getStructure(index);
        if (struct != null) {
          encode(struct);
        }
        break;
      }
      case 23: {
        byte[] bytes = record.getByteArray(index);
        // Type 23 bytes are read as a 16-digit big-endian decimal float and written as its text;
        // type 24 below does the same with the 34-digit form.
        String s = DecFloat.toString(DecFloatType.DECFLOAT16_BE, bytes, 0, bytes.length);
        if (s != null) {
          byte[] converted_buffer = s.getBytes(StandardCharsets.UTF_8);
    
          if (converted_buffer.length != 0) {
            m_out.write(0x54);
            m_out.write(converted_buffer.length);
            m_out.write(converted_buffer);
          }
        }
        break;
      }
      case 24: {
        byte[] bytes = record.getByteArray(index);
        String s = DecFloat.toString(DecFloatType.DECFLOAT34_BE, bytes, 0, bytes.length);
        if (s != null) {
          byte[] converted_buffer = s.getBytes(StandardCharsets.UTF_8);
    
          if (converted_buffer.length != 0) {
            m_out.write(0x54);
            m_out.write(converted_buffer.length);
            m_out.write(converted_buffer);
          }
        }
        break;
      }
      case 51: {
        // decimal comma becomes a point, time zone Z is appended
        String s = record.getString(index);
        // Example: 10,5 becomes 10.5Z. The value is written even when the string is empty, since
        // the appended Z makes the text at least one character long.
        s = s.replace(',', '.');
        s = s + "Z";
        
        byte[] converted_buffer = s.getBytes(StandardCharsets.UTF_8);
        m_out.write(0x54);
        m_out.write(converted_buffer.length);
        m_out.write(converted_buffer);
        break;
      }
      case 52:
      case 53: {
        String s = record.getString(index);
        // time zone Z is appended
        s = s + "Z";
        
        // As in the case above, the text always holds at least the Z and is written without a
        // length check.
        byte[] converted_buffer = s.getBytes(StandardCharsets.UTF_8);
        m_out.write(0x54);
        m_out.write(converted_buffer.length);
        m_out.write(converted_buffer);
        break;
      }
      case 59: {
        String s = record.getString(index);
        // preceding dashes should be prepended
        s = "--" + s;
        
        // Example: AB is written as --AB.
        byte[] converted_buffer = s.getBytes(StandardCharsets.UTF_8);
        m_out.write(0x54);
        m_out.write(converted_buffer.length);
        m_out.write(converted_buffer);
        break;
      }
      case 99: {
        DefaultTable table = record.getTable(index);
        if (table != null) {
          // get table row count
          int nRows = table.getNumRows();
          addTableRowCount(nRows);
        
          encode(table);
        } else {
          addTableRowCount(0);
        }
        break;
      }
      default: {
        // Every other type is written as its string value in UTF-8; a null or empty string leaves
        // the element empty.
        String s = record.getString(index);
        if (s != null) {
          byte[] converted_buffer = s.getBytes(StandardCharsets.UTF_8);
    
          if (converted_buffer.length != 0) {
            m_out.write(0x54);
            m_out.write(converted_buffer.length);
            m_out.write(converted_buffer);
          }
        }
        break;
      }
    }
    
    endTag();
  }

  /**
   * Writes the open marker, the name's id and NO_NAMESPACE_ID. handleString may itself write a
   * definition record, so it has to run before the open marker.
   */
  private final void openTag(String name) throws IOException {
    int string_id = handleString(name);

    m_out.write(0x3c);
    m_out.write(string_id);
    m_out.write(NO_NAMESPACE_ID);
  }

  /**
   * Writes the lines attribute: a marker, the attribute name id and namespace byte 3 (the value of
   * ASXHINT_NAMESPACE_ID, whereas href and id use NO_NAMESPACE_ID), then a value marker and the
   * count as decimal text. Example: 12 rows writes length 2 followed by the characters 1 and 2.
   */
  private final void addTableRowCount(int numRows) throws IOException {
    // lines_id stays 0 until first used; since handleString ids start above 8, 0 can never be a
    // real id.
    if(lines_id == 0) {
      lines_id = handleString(LINES);
    }
    
    m_out.write(0x40);
    m_out.write(lines_id);
    m_out.write(3);
    
    m_out.write(0x41);
    byte[] convertedBuffer = Integer.toString(numRows).getBytes(StandardCharsets.UTF_8);
    m_out.write(convertedBuffer.length);
    m_out.write(convertedBuffer);
  }

  /**
   * Same layout as the lines attribute but in no namespace; the value is the href text, such as
   * #o2.
   */
  private final void encodeHREFAttribute(String href) throws IOException {
    if(href_id == 0) {
      href_id = handleString(HREF);
    }

    m_out.write(0x40);
    m_out.write(href_id);
    m_out.write(NO_NAMESPACE_ID);
    
    m_out.write(0x41);
    byte[] convertedHREF = href.getBytes(StandardCharsets.UTF_8);
    m_out.write(convertedHREF.length);
    m_out.write(convertedHREF);
  }

  /**
   * Writes the id attribute of an object element, laid out like href, with values such as o2.
   */
  private final void encodeIDAttribute(String id) throws IOException {
    if (id_id == 0) {
      id_id = handleString(ID);
    }

    m_out.write(0x40);
    m_out.write(id_id);
    m_out.write(NO_NAMESPACE_ID);
    
    m_out.write(0x41);
    byte[] convertedID = id.getBytes(StandardCharsets.UTF_8);
    m_out.write(convertedID.length);
    m_out.write(convertedID);
  }

  /**
   * Opens the heap element in the asx namespace, then writes a cls attribute whose value is the id
   * of the global classes URI, followed by CLS_NAMESPACE_ID, which later object elements use.
   */
  private void startHeap() throws IOException {
    //<heap asx:cls="http://www.sap.com/abapxml/classes/global" >
    int id_heap = handleString("heap");
    m_out.write(0x3c);
    m_out.write(id_heap);
    m_out.write(ASX_NAMESPACE_ID);

    int id_cls = handleString("cls");
    // The URI goes through handleNamespaceString so it is not escaped, since escape would rewrite
    // its slashes and colon.
    int id_URIGlobalClasses = handleNamespaceString(URI_ABAP_GLOBAL_CLASSES);
    m_out.write(0x3A);
    m_out.write(id_cls);
    m_out.write(id_URIGlobalClasses);
    m_out.write(0x2A);
    m_out.write(CLS_NAMESPACE_ID);
  }

  
  /**
   * Writes a text record: a marker, a one-byte length and the UTF-8 bytes.
   */
  private final void encodeText(String text) throws IOException {
    m_out.write(0x54);
    byte[] convertedText = text.getBytes(StandardCharsets.UTF_8);
    m_out.write(convertedText.length);
    m_out.write(convertedText);
  }

  // Hashing strings
  // as ID in case it can be re-used
  private final int handleString(String name) throws IOException {
    int string_id;
    // A known name returns its id without writing anything. A new name is written once as a
    // definition record (marker, length, escaped UTF-8 bytes) and stored under the unescaped name.
    // Example: if item is the first new name in the stream it gets 9, and later openTag(item)
    // calls reuse 9.
    Integer stringID = m_hashed_strings.get(name);
    if (stringID == null) {

      m_out.write(0x2b);
      m_hashed_strings.put(name, ++m_currentID);
      string_id = m_currentID;
      byte[] converted_buffer = escape(name).getBytes(StandardCharsets.UTF_8);
      m_out.write(converted_buffer.length);
      m_out.write(converted_buffer);
    } else {
      string_id = stringID.intValue();
    }
    return string_id;
  }

  /**
   * Same as handleString but writes the name unescaped; names and URIs share one id table and one
   * counter.
   */
  private final int handleNamespaceString(String name) throws IOException {
    int string_id;
    Integer stringID = m_hashed_strings.get(name);
    if (stringID == null) {

      m_out.write(0x2b);
      m_hashed_strings.put(name, ++m_currentID);
      string_id = m_currentID;
      byte[] converted_buffer = name.getBytes(StandardCharsets.UTF_8);
      m_out.write(converted_buffer.length);
      m_out.write(converted_buffer);
    } else {
      string_id = stringID.intValue();
    }
    return string_id;
  }

  /**
   * Turns a name into an element name. Letters, digits and underscores are kept, a slash becomes
   * _-, and any other char becomes _-- plus the hex encoding of its low byte; a leading digit is
   * escaped too. Names must be non-empty, as charAt(0) is read unconditionally.
   */
  private final String escape(String name) { 
    StringBuilder buf = new StringBuilder(64);
    
    char ch1 = name.charAt(0);
    if ((Character.isLetter(ch1)) || (ch1 == '_')) {
      buf.append(ch1);
    }
    else {
      if (ch1 == '/') {
        buf.append("_-");
      } else {
        buf.append("_--");
        buf.append(Codecs.Hex.encode((byte) ch1)); 
      }
    }
    
    // A name starting with XML keeps its X and gets -ML in place of ML, so XMLDATA becomes
    // X-MLDATA; XM followed by another char copies the M and continues from the third char. Only
    // names longer than two chars are checked.
    int continueWith = 1;
    int nameLength = name.length();
    if (ch1 == 'X' && nameLength > 2) {
      char ch2 = name.charAt(1);
      if (ch2 == 'M') {
        char ch3 = name.charAt(2);
        if (ch3 == 'L') {
          buf.append(XMLPREFIX_ESCAPED_TO_APPEND);
          continueWith = 3;
        } else {
          buf.append(ch2);
          continueWith = 2;
        }
      }
    }
      
    for (int i = continueWith; i < nameLength; i++) {
      char ch = name.charAt(i);
      if ((Character.isLetterOrDigit(ch)) || (ch == '_'))
        buf.append(ch);
      else {
        if (ch == '/') {
          buf.append("_-");
        } else {
          buf.append("_--");
          buf.append(Codecs.Hex.encode((byte) ch));
        }
      }
    }
    return buf.toString();
  }

  /**
   * Writes one end marker, closing the most recently opened element.
   */
  private final void endTag() throws IOException {
    m_out.write(0x3e);
  }

  /**
   * Writes the closing tags and closes the stream.
   *
   * @throws IOException Error serializing into stream
   */
  public void close() throws IOException {
    // Writes two end markers and then closes the stream, so close must be the last call on the
    // writer.
    m_out.write(0x3e);
    m_out.write(0x3e);
    m_out.close();
  }

  /**
   * Writes an object as an element named by its class, in the class namespace, with id oN. Then
   * one child element per parent class holds that class's instance attributes, and an inner
   * element named by the class itself holds its own attributes. Attributes must be ordered by
   * declaring class in the order of getParentClasses; j only moves forward, so an attribute out of
   * that order falls into the last group.
   */
  final void encode(DefaultAbapObject instance, int referenceID) throws IOException {
    DefaultClassMetaData classMetaData = instance.getClassMetaData();
    
    String className = classMetaData.getName();
    int classNameID = handleString(className);
    m_out.write(0x3c);
    m_out.write(classNameID);
    m_out.write(CLS_NAMESPACE_ID);

    //id="o3"
    encodeIDAttribute(new StringBuilder(10).append('o').append(referenceID).toString());

    List<String> parentClasses = classMetaData.getParentClasses();
    int attributeCount = classMetaData.getFieldCount(); 
    
    int j = 0;
    for (String parentClass : parentClasses) { 
      openTag(parentClass);
      // Attributes of other kinds are skipped but still advance j, keeping the index aligned with
      // the metadata.
      while ((j<attributeCount) && (classMetaData.getDeclaringClass(j).equals(parentClass))) {
          //1) Serialize only attributes with kind INSTANCE. 
          //2) Attributes are added to parents classes sequentially. 
          //   Attributes are grouped to its parent class
          if (classMetaData.getAttributeKind(j) == JCoClassMetaData.JCoAttributeKind.INSTANCE) {
              element(instance, j, classMetaData.getName(j));
          }
          j++;
      }
      endTag();
    }
    // This inner element uses NO_NAMESPACE_ID, unlike the outer class element; the two end tags at
    // the end close it first and then the outer element.
    m_out.write(0x3c);
    m_out.write(classNameID);
    m_out.write(NO_NAMESPACE_ID);
    
    //last parent class
    //1) Serialize only attributes with kind INSTANCE. 
    //2) Attributes are added to parents classes sequentially. 
    //   j points to first instance attribute that is not a parent class attribute. 
    while (j<attributeCount) { 
      if (classMetaData.getAttributeKind(j) == JCoClassMetaData.JCoAttributeKind.INSTANCE) {
          element(instance, j, classMetaData.getName(j));
      }
      j++;
    }
    endTag();
    endTag();
  }
  
  public void visit(Parameter p)
  {
      try {
          // Stores the byte count of the encoded parameter; an IOException is traced only when
          // tracing is on and is otherwise dropped, without setting the byte count.
          p.setNumBytes(encode(p.parameterList, p.index));
      } catch (IOException ex) {
          if (m_out.act_cntl.trace) {
              Trc.ab_rfctrc("RfcCall - parameter " + p.getName() + " not serialized successful with basXML", ex); //$NON-NLS-1$ //$NON-NLS-2$
          }
      }
  }

  public void visit(BgRfcUnit.UnitSerializer bgRfcParam)
  {
      // Unit serializers are encoded through the Parameter path.
      visit((Parameter)bgRfcParam);
  }
  
  public void visit(ComplexStructureParameter csp)
  {
      try {
          // Encodes the complex parameter under its name and stores the byte count; errors are
          // handled as in visit(Parameter).
          csp.setNumBytes(encode(csp.complexParameter, csp.name));
      } catch (IOException ex) {
          if (m_out.act_cntl.trace) {
              Trc.ab_rfctrc("RfcCall - parameter " + csp.getName() + " not serialized successful with basXML", ex); //$NON-NLS-1$ //$NON-NLS-2$
          }
      }
  }
  public void visit(ComplexTableParameter ctp)
  {
      try {
          ctp.setNumBytes(encode(ctp.complexParameter, ctp.name));
      } catch (IOException ex) {
          if (m_out.act_cntl.trace) {
              Trc.ab_rfctrc("RfcCall - parameter " + ctp.getName() + " not serialized successful with basXML", ex); //$NON-NLS-1$ //$NON-NLS-2$
          }
      }
  }
  public void visit(FlatStructure fs)
  {
      try {
          fs.setNumBytes(encode(fs.structure, fs.name));
      } catch (IOException ex) {
          if (m_out.act_cntl.trace) {
              Trc.ab_rfctrc("RfcCall - parameter " + fs.getName() + " not serialized successful with basXML", ex); //$NON-NLS-1$ //$NON-NLS-2$
          }
      }
  }
  public void visit(NestedStructure ns)
  {
      // Nested structures are encoded through the flat structure path, under their own name.
      visit((FlatStructure)ns);
  }

  public void visit(TableParameter tp)
  {
      try {
          // Encodes the table under its name; failures are traced as in the other visitors.
          encode(tp.table, tp.name);
      } catch (IOException ex) {
          if (m_out.act_cntl.trace) {
              Trc.ab_rfctrc("RfcCall - parameter " + tp.getName() + " not serialized successful with basXML", ex); //$NON-NLS-1$ //$NON-NLS-2$
          }
      }
  }

}
