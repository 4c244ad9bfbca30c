package com.sap.conn.jco.rt;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoClassMetaData.JCoAttributeKind;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.ObjectList;
import com.sap.conn.jco.util.Utf8ByteToCharConverter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcGetException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This class is able to parse BAS XML in the ASXML encoding  
 * and pass the information to the supplied IRfcTable objects and normal or 
 * complex IServerStructure objects.
 */
public final class BasXMLParser implements SerializationAwareVisitor {

    private static final int READ_BUFFER_SIZE = 16384;

    private static final int PARAMETER_LEVEL = 2;
    private static final int SCALAR_PARAMETER_LEVEL = 3;
    private static final int PARENT_CLASS_LEVEL = 3;
    private static final int OBJECT_CONTENT_LEVEL = 4;

    private final static String LINES = "lines";
    private final static String HREF = "href";
    private final static String ID = "id";
    
    private final static String XMLPREFIX = "XML";
    private final static String XMLPREFIX_ESCAPED = "X-ML"; 

    byte[] buffer;
    FastStringBuffer tagBuffer;

    // state information
    private enum State {
        INITIAL,
        VERSION,
        ENCODING,
        ENVELOPE,
        PARAMETER,
        DISCARD_PARAMETER,
        DISCARD_VALUE,
        DISCARD_VALUE_RESUMABLE,
        DISCARD_VALUE_CHECK_CHUNK,
        DISCARD_VALUE_CHUNK,
        STRINGID,
        STRINGID_RESUMABLE,
        TEXT,
        TEXT_RESUMABLE,
        TEXT_CHECK_CHUNK,
        TEXT_CHUNK,
        ATTRIBUTE_TEXT,
        ATTRIBUTE_TEXT_RESUMABLE,
        ATTRIBUTE,
        ATTRIBUTE_NAMESPACE,

        BINARY,
        
        BINARY_RESUMABLE,
        TAG,
        TAG_PURE,
        TAG_NAMESPACE,
        PROCESS_CONTENT,
        PROCESS_CONTENT_DISCARDING,
        HEAP
    }
    private enum Mode  {
    	FUNCTION,
    	EXCEPTION,
    	HEAP
    }
    
    byte[] valueBuffer;
    int valueBufferContent;
    int valueBeginIndex;
    int valueLength;
    char[] fieldDataBuffer;
    int fieldDataContent;

    int fieldIndex;
    String fieldName;

    String parameterName = null;
    String attributeName = null;
    State currentState;
    State returnState;
    State backupState;
    int hierarchyLevel;
    int readPosition;
    int remainingValueLength = 0;
    int remainingBuffer = 0;
    int discardContentLevel;
    int maxFilledPosition;

    HashMap<String, SerializationAware> parameterRecords;
    IRfcTable[] tables;
    ObjectList<AbstractRecord> recordStack;
    AbstractRecord currentRecord;
    int[] tableNestLevels;
    int currentTableNestLevelIndex;

    Utf8ByteToCharConverter byteToCharConverter;
    Inflater inflater;
    ObjectList<String> idStringList;
    String encoding;

    // data storage information
    int numBytes; // the number of raw xml bytes that are transfered form the backend
    boolean trace;
    boolean expectRowTag;
    boolean closedNestedRowTag;
    Mode parserMode;

    HashMap<String, AbstractRecord> heapObjects;
    HashMap<String, ArrayList<Reference>> references;
    String exceptionObjectReference;
    AbapClassExceptionInfo exceptionInfo;
    String exceptionName;
    RepositoryProvider repositoryProvider;
    
    private static DefaultClassMetaData classCX_ROOT = new DefaultClassMetaData("CX_ROOT", null, new String[] { "IF_MESSAGE", "IF_SERIALIZABLE_OBJECT"}, 4);
    private static DefaultClassMetaData classCX_REMOTE_UNKNOWN_EXCEPTION = new DefaultClassMetaData("CX_REMOTE_UNKNOWN_EXCEPTION",
                                                                                new String[] { "CX_ROOT", "CX_DYNAMIC_CHECK", "CX_REMOTE_EXCEPTION", "CX_REMOTE_UNSPECIFIED_EXC"},
                                                                                new String[] { "IF_MESSAGE", "IF_SERIALIZABLE_OBJECT"},
                                                                                6);
    static {
    	classCX_ROOT.add("CX_ROOT", "TEXTID", 0, 32, JCoAttributeKind.INSTANCE, true);
    	classCX_ROOT.add("CX_ROOT", "PREVIOUS", classCX_ROOT, JCoAttributeKind.INSTANCE, true);
    	classCX_ROOT.add("CX_ROOT", "KERNEL_ERRID", 0, 30, JCoAttributeKind.INSTANCE, true);
    	classCX_ROOT.add("CX_ROOT", "IS_RESUMABLE", 0, 1, JCoAttributeKind.INSTANCE, true);
        classCX_ROOT.lock();

        classCX_REMOTE_UNKNOWN_EXCEPTION.add("CX_ROOT", "TEXTID", 0, 32, JCoAttributeKind.INSTANCE, true);
        classCX_REMOTE_UNKNOWN_EXCEPTION.add("CX_ROOT", "PREVIOUS", classCX_ROOT, JCoAttributeKind.INSTANCE, true);
        classCX_REMOTE_UNKNOWN_EXCEPTION.add("CX_ROOT", "KERNEL_ERRID", 0, 30, JCoAttributeKind.INSTANCE, true);
        classCX_REMOTE_UNKNOWN_EXCEPTION.add("CX_ROOT", "IS_RESUMABLE", 0, 1, JCoAttributeKind.INSTANCE, true);
        classCX_REMOTE_UNKNOWN_EXCEPTION.add("CX_REMOTE_EXCEPTION", "DESTINATION", 29, 8, JCoAttributeKind.INSTANCE, true);
        classCX_REMOTE_UNKNOWN_EXCEPTION.add("CX_REMOTE_UNKNOWN_EXCEPTION", "EXCEPTION_CLASS_NAME", 0, 30, JCoAttributeKind.INSTANCE, true);
    	classCX_REMOTE_UNKNOWN_EXCEPTION.lock();
    	
    }

    /**
     * Creates a new <code>BasXMLParser</code>-object.
     * 
     * @param parameterRecords HashMap, in which the complex records for tables
     *        and structures are stored, using the parameter/field name as key
     * @param tables array of IAbapTables, if not all table structures are
     *        expected.
     * @param trace trace level of the output stream
     * @param compressed true if the BAS XML content has been compressed
     */
    public BasXMLParser(HashMap<String, SerializationAware> parameterRecords, IRfcTable[] tables, boolean trace, boolean compressed) {
        this(trace, compressed);
        this.parameterRecords = parameterRecords;
        this.tables = tables;
        this.parserMode = Mode.FUNCTION;
    }
    
    /**
     * Creates a new <code>BasXMLParser</code>-object.
     * 
     * @param trace trace level of the output stream
     * @param compressed <code>true</code> if the BAS XML content has been compressed
     * @param repositoryProvider returns a valid entry point to the Repository to resolve 
     * the classes occurring in the hierarchy. May return a null repository!
     */
    public BasXMLParser(boolean trace, boolean compressed, RepositoryProvider repositoryProvider) {
    	this(trace, compressed);
    	this.heapObjects = new HashMap<String, AbstractRecord>(11);
    	this.references = new HashMap<String, ArrayList<Reference>>(11);
    	this.repositoryProvider = repositoryProvider;
    	this.parserMode = Mode.EXCEPTION;
    }
    
	/*
     * Creates a new <code>BasXMLParser</code>-object.
     * 
     * @param trace trace level of the output stream
     * @param compressed <code>true</code> if the BAS XML content has been compressed
     */
    private BasXMLParser(boolean trace, boolean compressed) {
    	this.trace = trace;
    	this.expectRowTag = false;
        this.closedNestedRowTag = false;

        this.buffer = new byte[READ_BUFFER_SIZE];
        this.tagBuffer = new FastStringBuffer(32);
        this.valueBuffer = new byte[128];
        this.fieldDataBuffer = new char[128];
        this.fieldDataContent = 0;
        this.valueBufferContent = 0;
        this.currentState = State.INITIAL;
        this.returnState = State.INITIAL;
        this.hierarchyLevel = 0;
        this.readPosition = 0;
        this.valueBeginIndex = -1;
        this.valueLength = -1;

        this.recordStack = new ObjectList<AbstractRecord>(16);
        this.currentRecord = null;
        this.idStringList = new ObjectList<String>(32);
        this.idStringList.add("");
        this.idStringList.add("");
        this.tableNestLevels = new int[16];
        this.currentTableNestLevelIndex = 0;
        this.byteToCharConverter = new Utf8ByteToCharConverter();
        this.inflater = (compressed) ? new Inflater(true) : null;
    }

    /**
     * Parse all contents in the xmlBytes. This can happen divided into several 
     * chunks. Therefore, data that has already been received is kept in internal
     * buffers, even if the data contained in these buffers is not nearly enough 
     * to completely parse only one single parameter. Once new pieces of the result
     * are passed by 'setBytes' or 'setCompressedBytes', this method may be invoked to
     * read and parse the (potentially incremented) result and passes it to the 
     * given fields and the target receiver-items.
     * <p>
     * Once the next smallest BAS XML consumable item is not yet read completely from the 
     * internal buffers, this items content is stored in its raw value buffer. 
     * 
     * @throws XMLParserException, RfcGetException
     */
    public void parse() throws XMLParserException, RfcGetException {
        while (readPosition < maxFilledPosition) {
        	switch (currentState) {
        	case INITIAL: {
        		switch (buffer[readPosition]) {
        		case '\u0042': {
            		currentState = State.VERSION;
            		if (buffer[++readPosition] == '\u0058' && buffer[++readPosition] == '\u004D'
                	 && buffer[++readPosition] == '\u004C') {
            			readPosition++;
            			continue;
            		}
        		}
        		default: 
        			throw new XMLParserException("A BXML document needs to begin with the magic header 'BXML' instead of '" + (char) buffer[readPosition] + "', in \"" + new String(buffer,
                            Math.max(0, readPosition - 10),
                            Math.min(10, readPosition) + Math.min(maxFilledPosition - readPosition, 10),
                            StandardCharsets.UTF_8) + '"');
        		}
        	}
        	case VERSION: {
        		switch (buffer[readPosition]) {
        		case '\u003F': {
            		currentState = State.ENCODING;
            		if (buffer[++readPosition] == '\u0003' && buffer[++readPosition] == '\u0056'
                	 && buffer[++readPosition] == '\u0045' && buffer[++readPosition] == '\u0052') {
            			readPosition++;
            			readVersion();
            			continue;
            		}
        		}
        		default:
        			throw new XMLParserException("A BXML document needs to contain the version information in the beginning");
        		}
        	}
        	case ENCODING:  {
        		switch (buffer[readPosition]) {
        		case '\u003F': {
            		currentState = this.returnState = State.ENVELOPE;
            		if (buffer[++readPosition] == '\u0003' && buffer[++readPosition] == '\u0045'
                	 && buffer[++readPosition] == '\u004E' && buffer[++readPosition] == '\u0043') {
            			readPosition++;
            			readEncoding();
            			continue;
            		}
        		}
        		default:
        			throw new XMLParserException("A BXML document needs to contain the encoding information in the beginning");
        		}
        	}
        	case ENVELOPE: {
                switch (buffer[readPosition]) {
                case '<':
                    readPosition++;
                    currentState = State.TAG;
                    readToken();
                    if ("values".equals(fieldName)) {
                    	currentState = this.returnState = State.PARAMETER;
                    } else if ("heap".equals(fieldName)) {
                    	currentState = this.returnState = State.HEAP;
                    	this.parserMode = Mode.HEAP;
                    }
                    break;
                case '\u0041':
                    readPosition++;
                    currentState = State.ATTRIBUTE_TEXT;
                    readValue();
                    break;
                case '@':
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;
                case '>':
                    readPosition++;
                    processEndTag();
                    break;
                case '+':
                	readPosition++;
                    currentState = State.STRINGID;
                    readValue();
                    break;
                case ':':
                    defineNamespace();
                    break;
                case '*':
                    enforceNamespace();
                    break;
                default:
                    throw new XMLParserException("Unexpected token in the envelope of the current BXML document: '" + (char) buffer[readPosition] + "'");
                }
                break;
            }
	        case HEAP: {
	            switch (buffer[readPosition]) {
	            case '<':
	                readPosition++;
	                currentState = State.TAG;
	                remainingValueLength = -1;
	                readToken();
	                break;
	            case '[':
	                readPosition++;
	                currentState = State.TAG_PURE;
	                remainingValueLength = -1;
	                readToken();
	                break;
	            case '\u0041':
	                readPosition++;
	                currentState = State.ATTRIBUTE_TEXT;
	                readValue();
	                break;
	            case '@':
	                readPosition++;
	                currentState = State.ATTRIBUTE;
	                readToken();
	                break;
	            case '\u0042':
	                readPosition++;
	                currentState = State.BINARY;
	                remainingValueLength = -1;
	                readValue();
	                break;
	            case '\u0054':
	                readPosition++;
	                currentState = State.TEXT;
	                remainingValueLength = -1;
	                readValue();
	                break;
	            case '>':
	                readPosition++;
	                processEndTag();
	                break;
	            case '+':
	            	readPosition++;
	                currentState = State.STRINGID;
	                remainingValueLength = -1;
	                readValue();
	                break;
	            case ':':
	                defineNamespace();
	                break;
	            case '*':
	                enforceNamespace();
	                break;
	            default:
	                throw new XMLParserException("Unexpected token " + (this.parameterName == null ? " while processing serialized heap" : "in object " + this.parameterName  + " in the serialized heap") 
	                		+ " of the current BXML document: '" + (char) buffer[readPosition] + "' at position " + readPosition );
	           
	            }
	            break;
	        }

            case PARAMETER:
            case DISCARD_PARAMETER: {
                switch (buffer[readPosition]) {
                case '<':
                    readPosition++;
                    currentState = State.TAG;
                    remainingValueLength = -1;
                    readToken();
                    break;
                case '[':
                    readPosition++;
                    currentState = State.TAG_PURE;
                    remainingValueLength = -1;
                    readToken();
                    break;
                case '\u0041':
                    readPosition++;
                    currentState = State.ATTRIBUTE_TEXT;
                    readValue();
                    break;
                case '@':
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;
                case '\u0042':
                    readPosition++;
                    currentState = State.BINARY;
                    remainingValueLength = -1;
                    readValue();
                    break;
                case '\u0054':
                    readPosition++;
                    currentState = State.TEXT;
                    remainingValueLength = -1;
                    readValue();
                    break;
                case '>':
                    readPosition++;
                    processEndTag();
                    break;
                case '+':
                	readPosition++;
                    currentState = State.STRINGID;
                    remainingValueLength = -1;
                    readValue();
                    break;
                default:
                    throw new XMLParserException("Unexpected token " + (this.parameterName == null ? " while processing parameters" : "in parameter " + this.parameterName ) 
                    		+ " of the current BXML document: '" + (char) buffer[readPosition] + "' at position " + readPosition );
                }
                break;
            }
            case PROCESS_CONTENT: {
                switch (buffer[readPosition]) {
                case '<':
                    readPosition++;
                    currentState = State.TAG;
                    remainingValueLength = -1;
                    readToken();
                    break;
                case '[':
                    readPosition++;
                    currentState = State.TAG_PURE;
                    remainingValueLength = -1;
                    readToken();
                    break;
                case '\u0041':
                    readPosition++;
                    currentState = State.ATTRIBUTE_TEXT;
                    readValue();
                    break;
                case '@':
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;
                case '\u0042':
                    readPosition++;
                    currentState = State.BINARY;
                    remainingValueLength = -1;
                    readValue();
                    break;
                case '\u0054':
                    readPosition++;
                    currentState = State.TEXT;
                    remainingValueLength = -1;
                    readValue();
                    break;
                case '>':
                    readPosition++;
                    processEndTag();
                    break;
                case '+':
                	readPosition++;
                    currentState = State.STRINGID;
                    remainingValueLength = -1;
                    readValue();
                    break;
                default:
                    throw new XMLParserException("Unexpected token while processing " + this.fieldName 
                    		+ (this.parameterName == null ? " in parameters content" : "in content of parameter " + this.parameterName ) 
                    		+ " of the current BXML document: '" + (char) buffer[readPosition] + "' at position " + readPosition );
                }
                break;
            }
            case PROCESS_CONTENT_DISCARDING: {
                switch (buffer[readPosition]) {
                case '<':
                    readPosition++;
                    currentState = State.TAG;
                    returnState = State.PROCESS_CONTENT_DISCARDING;
                    remainingValueLength = -1;
                    readToken();
                    break;
                case '[':
                    readPosition++;
                    currentState = State.TAG_PURE;
                    returnState = State.PROCESS_CONTENT_DISCARDING;
                    remainingValueLength = -1;
                    readToken();
                    break;
                case '\u0041':
                case '\u0042':
                case '\u0054':
                    readPosition++;
                    currentState = State.DISCARD_VALUE;
                    remainingValueLength = -1;
                    readValue();
                    break;
                case '@':
                    readPosition++;
                    currentState = State.ATTRIBUTE;
                    readToken();
                    break;
                case '>':
                    readPosition++;
                    processEndTag();
                    break;
                case '+':
                	readPosition++;
                    currentState = State.STRINGID;
                    returnState = State.PROCESS_CONTENT_DISCARDING;
                    remainingValueLength = -1;
                    readValue();
                    break;
                default:
                    throw new XMLParserException("Unexpected token while discarding " + this.fieldName 
                    		+ (this.parameterName == null ? " in parameters content" : " in content of parameter " + this.parameterName ) 
                    		+ " of the current BXML document: '" + (char) buffer[readPosition] + "' at position " + readPosition);
                }
                break;
            }
            case TAG: 
            case TAG_PURE:
            case ATTRIBUTE:
                readToken();
                break;
            case TAG_NAMESPACE: 
            case ATTRIBUTE_NAMESPACE:
                readNamespace();
                break;
            case DISCARD_VALUE: 
            case TEXT:
            case ATTRIBUTE_TEXT:
            case BINARY:
            case STRINGID:
                readValue();
                break;

            case DISCARD_VALUE_CHECK_CHUNK:
                if (buffer[readPosition] == '\u0054') {
                    readPosition++;
                    this.valueBeginIndex = -1;
                    currentState = State.DISCARD_VALUE_CHUNK;
                } else {
                    this.valueBeginIndex = -1;
                    currentState = hierarchyLevel > SCALAR_PARAMETER_LEVEL ? State.PROCESS_CONTENT_DISCARDING : returnState;
                }
                break;
            case DISCARD_VALUE_CHUNK:
            case TEXT_CHUNK:
                readChunk();
                break;
            case TEXT_CHECK_CHUNK:
                if (buffer[readPosition] == '\u0054') {
                    readPosition++;
                    if (valueBeginIndex >= 0) {
                        if (valueLength > valueBuffer.length) {
                            expandValueBufferCapacity(valueLength);
                        }

                        System.arraycopy(buffer, valueBeginIndex, valueBuffer, 0, valueLength);
                        this.valueBeginIndex = -1;
                        this.valueBufferContent = valueLength;
                    }
                    currentState = State.TEXT_CHUNK;
                } else {
                    if (valueBeginIndex >= 0) {
                        storeValue(buffer, valueBeginIndex, valueLength);
                        this.valueBeginIndex = -1;
                    } else {
                        storeValue(valueBuffer, 0, valueBufferContent);
                    }
                    currentState = hierarchyLevel > SCALAR_PARAMETER_LEVEL ? State.PROCESS_CONTENT : returnState;
                }
                break;
            case DISCARD_VALUE_RESUMABLE:
            case TEXT_RESUMABLE:
            case ATTRIBUTE_TEXT_RESUMABLE:
            case BINARY_RESUMABLE:
            case STRINGID_RESUMABLE:
                resumeValue();
                break;
            }   
        }

        switch (currentState) {
        case DISCARD_VALUE_CHECK_CHUNK:
            valueBeginIndex = -1;
            break;
        case TEXT_CHECK_CHUNK:
            if (valueBeginIndex >= 0) {
                // put field value in local buffer
                if (valueLength > valueBuffer.length) {
                    expandValueBufferCapacity(valueLength);
                }

                System.arraycopy(buffer, valueBeginIndex, valueBuffer, 0, valueLength);
                this.valueBufferContent = valueLength;
                this.valueBeginIndex = -1;
            }
            break;
        default:
            ;
        }
    }

    /**
     * Continue reading from the raw data buffer in order to extract a tag name and put
     * it in the globally accessible variables. 
     * Take care of correct namespace handling.
     */
    private void readToken() throws RfcGetException {
        int[] infoName = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (infoName[0] == -1) {
            // no complete id in buffer, save for next round
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        } else {
            readPosition += infoName[1];
            switch (currentState) {
            case TAG:
                fieldName = idStringList.get(infoName[0]);
                processBeginTag();

                backupState = currentState;
                currentState = State.TAG_NAMESPACE;
                readNamespace(); // is generated in special casing of the begin tag
                break;
            case TAG_PURE:
                fieldName = idStringList.get(infoName[0]);
                processBeginTag();
                if (hierarchyLevel <= SCALAR_PARAMETER_LEVEL) {
                    currentState = returnState;
                }
                break;
            case ATTRIBUTE:
                attributeName = idStringList.get(infoName[0]);
                currentState = State.ATTRIBUTE_NAMESPACE;
                readNamespace(); // is generated in special casing of the begin tag
                break;
            default:
                assert false : "Invalid state " + currentState + " while reading value";
                break;
            }
        }
    }

    private void readNamespace() {
        int[] infoNamespace = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (infoNamespace[0] == -1) {
            // no complete id in buffer, save for next round
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        } else {
            readPosition += infoNamespace[1];
            if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                currentState = backupState;
            } else {
                currentState = returnState;
            }
        }
    }

    private void defineNamespace() {
        int[] info;
        readPosition++;
        info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];

        info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
    }


    private void enforceNamespace() {
        int[] info;
        readPosition++;
        info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
    }

    private void readValue() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (info[0] == -1) {
            // no complete sequence of the next reachable data item could be found
            // in the buffer. This means, we have at least one 'num'-byte, defining the 
            // length of the following data. Therefore, only take over content:
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        } else {
            readPosition += info[1];
            if (readPosition + info[0] <= maxFilledPosition) {
                // data field completely in buffer
                switch (currentState) {
                case TEXT:
                    currentState = State.TEXT_CHECK_CHUNK;
                    valueBeginIndex = readPosition;
                    valueLength = info[0];
                    break;
                case DISCARD_VALUE:
                    currentState = State.DISCARD_VALUE_CHECK_CHUNK;
                    valueBeginIndex = readPosition;
                    valueLength = info[0];
                    break;
                case ATTRIBUTE_TEXT:
                    processAttribute(buffer, readPosition, info[0]);
                    currentState  = returnState;
                    break;
                case BINARY:
                	storeValue(buffer, readPosition, info[0]);
                    if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                        currentState = State.PROCESS_CONTENT;
                    } else {
                        currentState = returnState;
                    }
                    break;
                case STRINGID:
                    defineString(buffer, readPosition, info[0]);
                    currentState = returnState;
                    break;
                default:
                    assert false : "Invalid state " + currentState + " while reading value";
                    break;
                } 
                readPosition += info[0];

            } else {
                switch (currentState) {
                case TEXT:
                    currentState = State.TEXT_RESUMABLE;
                    break;
                case BINARY:
                    currentState = State.BINARY_RESUMABLE;
                    break;
                case DISCARD_VALUE:
                    currentState = State.DISCARD_VALUE_RESUMABLE;
                    remainingValueLength = info[0] - maxFilledPosition + readPosition;
                    readPosition = maxFilledPosition;
                    /**
                     *  In this special case, we do not need to buffer the current data array,
                     *  as we'd like to discard its contents anyway.
                     */
                    return;
                case ATTRIBUTE_TEXT:
                    currentState = State.ATTRIBUTE_TEXT_RESUMABLE;
                    break;
                case STRINGID:
                    currentState = State.STRINGID_RESUMABLE;
                    break;
                default:
                    assert false : "Invalid state " + currentState + " while reading incomplete value";
                    break;
                }

                if (valueBuffer.length < info[0]) {
                    expandValueBufferCapacity(info[0]);
                }

                valueBufferContent = maxFilledPosition - readPosition;
                remainingValueLength = info[0] - valueBufferContent;
                if (valueBufferContent > 0) {
                    System.arraycopy(buffer, readPosition, valueBuffer, 0, valueBufferContent);
                }
                readPosition = maxFilledPosition;
            }
        }
    }

    private void readChunk() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        if (info[0] == -1) {
            // no complete sequence of the next reachable data item could be found
            // in the buffer. This means, we have at least one 'num'-byte, defining the 
            // length of the following data. Therefore, only take over content:
            remainingBuffer = byteToCharConverter.getRemainingByteCount();
            System.arraycopy(buffer, readPosition, buffer, 0, remainingBuffer);
            readPosition = maxFilledPosition;
        } else {
            readPosition += info[1];
            if (readPosition + info[0] <= maxFilledPosition) {
                // data field completely in buffer
                switch (currentState) {
                case TEXT_CHUNK:
                    currentState = State.TEXT_CHECK_CHUNK;
                    int newValueBufferContent = valueBufferContent + info[0];
                    if (valueBuffer.length < newValueBufferContent) {
                        expandValueBufferCapacity(newValueBufferContent);
                    }

                    if (info[0] > 0) {
                        System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, info[0]);
                    }
                    valueBufferContent = newValueBufferContent;
                    break;
                case DISCARD_VALUE_CHUNK:
                    currentState = State.DISCARD_VALUE_CHECK_CHUNK;
                    break;
                default:
                    assert false : "Invalid state " + currentState + " while reading value";
                    break;
                } 
                readPosition += info[0];
            } else {
                // data chunk not complete
                switch (currentState) {
                case TEXT_CHUNK:
                    currentState = State.TEXT_RESUMABLE;
                    int newValueBufferContent = valueBufferContent + info[0];
                    if (valueBuffer.length < newValueBufferContent) {
                        expandValueBufferCapacity(newValueBufferContent);
                    }

                    int copyLength = maxFilledPosition - readPosition;
                    remainingValueLength = info[0] - copyLength;
                    if (info[0] > 0) {
                        System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, copyLength);
                    }
                    valueBufferContent += copyLength;
                    break;
                case DISCARD_VALUE_CHUNK:
                    currentState = State.DISCARD_VALUE_RESUMABLE;
                    remainingValueLength = info[0] + readPosition - maxFilledPosition;
                    readPosition = maxFilledPosition;
                    /**
                     *  In this special case, we do not need to buffer the current data array,
                     *  as we'd like to discard its contents anyway.
                     */
                    return;
                default:
                    assert false : "Invalid state " + currentState + " while reading incomplete value";
                    break;
                }
                readPosition = maxFilledPosition;
            }
        }
    }

    private void resumeValue() {
        assert readPosition == 0 : "Incorrect position in the buffer while resuming a value";
        assert valueBuffer.length >= valueBufferContent + remainingValueLength : "Value buffer too small for the value to store next";
        if (remainingValueLength > maxFilledPosition) {
            // value is still not complete...
            if (currentState != State.DISCARD_VALUE_RESUMABLE) {
                System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, maxFilledPosition);
                valueBufferContent += maxFilledPosition;
            }
            remainingValueLength -= maxFilledPosition;
            readPosition = maxFilledPosition;
        } else {
            // value is already complete
            if (currentState != State.DISCARD_VALUE_RESUMABLE) {
                System.arraycopy(buffer, readPosition, valueBuffer, valueBufferContent, remainingValueLength);
                valueBufferContent += remainingValueLength;
            } 
            readPosition += remainingValueLength;
            remainingValueLength = 0;
            switch (currentState) {
            case BINARY_RESUMABLE: 
            	storeValue(valueBuffer, 0, valueBufferContent);
                if (hierarchyLevel > SCALAR_PARAMETER_LEVEL) {
                    currentState = State.PROCESS_CONTENT;
                } else {
                    currentState = returnState;
                }
                break;
            case TEXT_RESUMABLE: 
                currentState = State.TEXT_CHECK_CHUNK;
                break;
            case DISCARD_VALUE_RESUMABLE: 
                currentState = State.DISCARD_VALUE_CHECK_CHUNK;
                break;
            case ATTRIBUTE_TEXT_RESUMABLE:
                processAttribute(valueBuffer, 0, valueBufferContent);
                currentState  = returnState;
                break;
            case STRINGID_RESUMABLE:
                defineString(valueBuffer, 0, valueBufferContent);
                currentState = returnState;
                break;
            default:
                assert false : "Invalid state " + currentState + " while reading a resumed value";
                break;
            }
        }
    }

    private void defineString(byte[] stringIDBuffer, int offset, int length) {
        try {
            String stringID = new String(stringIDBuffer, offset, length, encoding);
            if (stringID.indexOf("_-") >= 0) {
                idStringList.add(unescape(stringID));
            } else {
                idStringList.add(stringID);
            }
        } catch (UnsupportedEncodingException ex) {
        }
    }
    
    private void processAttribute(byte[] attributeBuffer, int offset, int length) {
        try {
            if (LINES.equals(attributeName)) {
                if (currentRecord != null || trace) {
                    String lineCount = new String(attributeBuffer, offset, length, encoding);
                    try {
                        int numRows = Integer.parseInt(lineCount);
                        if (numRows > 0) {
                            if (currentRecord != null) {
                                ((DefaultTable) currentRecord).ensureBufferCapacity(numRows);
                            }
                            if (trace) {
                                Trc.ab_rfctrc("Receiving " + numRows + " for table " + this.fieldName + JCoRuntime.CRLF);
                            }
                        }
                    } catch (ClassCastException ex) {
                        throw new XMLParserException("Internal error in parameter " + parameterName + ". Not fitting to real structure.", ex);
                    }
                }
            } else if (HREF.equals(attributeName)) {
        		String objectReferenceID = new String(attributeBuffer, offset, length, encoding);
        		if (this.hierarchyLevel == SCALAR_PARAMETER_LEVEL && "EXCEPTION".equals(this.parameterName)) {
        			this.exceptionObjectReference = objectReferenceID.substring(1);
        		} else {
	        		ArrayList<Reference> existingReferences = this.references.get(objectReferenceID);
	        		if (existingReferences == null) {
	        			existingReferences = new ArrayList<Reference>(1);
	        			this.references.put(objectReferenceID, existingReferences);
	        		}
	        		Reference currentReference = new Reference(this.currentRecord, this.fieldIndex);
	        		existingReferences.add(currentReference);
        		}
        	} else if (ID.equals(attributeName)) {
        		String objectReferenceID = new String(attributeBuffer, offset, length, encoding);
        		if (this.exceptionName == null && this.exceptionObjectReference.equals(objectReferenceID)) {
    				this.exceptionName = this.parameterName;
    			} 
        		this.heapObjects.put(objectReferenceID, this.currentRecord);
        	} 
        	
        } catch (UnsupportedEncodingException ex) {
            return;
        } finally {
        	this.attributeName = null;
        }
    }

    private final void expandValueBufferCapacity(int capacity) {
        int newSize = valueBuffer.length * 3 / 2;
        while (newSize < capacity) {
            newSize = newSize * 3 / 2;
        }
        byte[] valueBufferNew = new byte[newSize];
        if (valueBufferContent > 0) {
            System.arraycopy(valueBuffer, 0, valueBufferNew, 0, valueBufferContent);
        }
        valueBuffer = valueBufferNew;
    }

    private void readVersion() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
        readPosition += info[0];
    }

    private void readEncoding() {
        int[] info = byteToCharConverter.convertToInt(buffer, readPosition, maxFilledPosition - 1);
        readPosition += info[1];
        encoding = new String(buffer, readPosition, info[0], StandardCharsets.UTF_8);
        readPosition += info[0];
    }

    private String unescape(String escapedTag) throws XMLParserException {
        int i = 0;
        int end = escapedTag.length();
        tagBuffer.reset();
        while (i < end) {
            if (escapedTag.charAt(i) == '_') {
                if (escapedTag.charAt(++i) == '-') {
                    if (escapedTag.charAt(++i) == '-') {
                        try {
                            tagBuffer.append((char) Codecs.Hex.decode(escapedTag.charAt(i + 1), escapedTag.charAt(i + 2)));
                            i += 3;
                        } catch (Exception ex) {
                            throw new XMLParserException("Illegal escape sequence _--" + escapedTag.charAt(i + 1) + escapedTag.charAt(i + 2) + " encountered" , ex);
                        }
                    } else {
                        // "_-" stands for '/', the following character is processed normally
                        tagBuffer.append('/');
                    }
                } else {
                    tagBuffer.append('_');
                }
            } else {
                tagBuffer.append(escapedTag.charAt(i++));
            }
        }

        return tagBuffer.toString();
    }
    
    private void storeValue(byte[] dataBuffer, int offset, int length) throws XMLParserException {
        switch (returnState) {
        case ENVELOPE:
        case DISCARD_VALUE:
        case DISCARD_VALUE_RESUMABLE:
        case DISCARD_PARAMETER:
            break;
        default:
            switch (currentState) {
            case BINARY:
            case BINARY_RESUMABLE:
                if (fieldName == null) {
                    throw new XMLParserException("Invalid token sequence: Before storing the next value, a container has to be identified.");
                }
                if (currentRecord == null) {
                    throw new XMLParserException("Illegal state: no record found in which to store the parsed value for " + fieldName);
                }
                
                try {
                	currentRecord.encodeBINARY(dataBuffer, offset, length, this.fieldIndex);
                } catch (ConversionException ex) {
                    throw new XMLParserException(ex.toString(), ex);
                } 
                break;
            case TEXT_CHECK_CHUNK:
            case TEXT_CHUNK:
            case TEXT:
            case TEXT_RESUMABLE:
                if (fieldName == null) {
                    throw new XMLParserException("Invalid token sequence: Before storing the next value, a container has to be identified.");
                } 
                else if (this.parserMode == Mode.EXCEPTION && this.hierarchyLevel == PARENT_CLASS_LEVEL && "EXCEPTION_TEXT".equals(fieldName)) {
                	this.convertToDataBuffer(dataBuffer, offset, length);
                    this.exceptionInfo = new AbapClassExceptionInfo(new String(this.fieldDataBuffer, 0, this.fieldDataContent));
                } else if (this.currentRecord == null) {
                    throw new XMLParserException("Illegal state: no record found in which to store the parsed value for " + fieldName);
                } else {
	                this.convertToDataBuffer(dataBuffer, offset, length);
	                try {
	                    currentRecord.encodeGENERIC(fieldDataBuffer, 0, fieldDataContent, this.fieldIndex, false);
	                } catch (ConversionException ex) {
	                    throw new XMLParserException(ex.toString(), ex);
	                }                
                }
                break;
            default:
                ;
            }
            break;
        }
    }

	private void convertToDataBuffer(byte[] dataBuffer, int offset, int length) {
		int end = offset + length - 1;
        // convert value
        fieldDataContent = this.byteToCharConverter.convert(dataBuffer, offset, end, fieldDataBuffer, 0, fieldDataBuffer.length - 1);

        int c = this.byteToCharConverter.getRemainingByteCount();
        if (c > 0) {
            char[] newValueBuffer = new char[c + fieldDataContent];
            System.arraycopy(fieldDataBuffer, 0, newValueBuffer, 0, fieldDataContent);
            fieldDataBuffer = newValueBuffer;

            fieldDataContent += byteToCharConverter.convert(dataBuffer, end - c + 1, end, fieldDataBuffer, fieldDataContent, fieldDataBuffer.length - 1);
        }
	}
    
    private void processEndTag() {
        switch (currentState) {
        case ENVELOPE:
            hierarchyLevel--;
            fieldName = null;
            break;
        case HEAP:
        	if (this.hierarchyLevel == OBJECT_CONTENT_LEVEL) {
        		hierarchyLevel--;
        		fieldName = null;
        		break;
        	}
        	//if the preceding conditions are not met, then this is handled
        	//in the same way as the usual behavior
        default:
            if (hierarchyLevel > PARAMETER_LEVEL) {
                hierarchyLevel--;
                if (hierarchyLevel == PARAMETER_LEVEL && parserMode ==  Mode.EXCEPTION) {
                	this.parameterName = null;
                	fieldName = null;
                }
                else if (currentRecord.recType == 4) { // table record
                    switch (tableNestLevels[currentTableNestLevelIndex])  {
                    case 0:
                        // we reached the end of the table scope:
                        if (hierarchyLevel != PARAMETER_LEVEL) {
                            currentTableNestLevelIndex--;
                        }
                        expectRowTag = false;
                        closedNestedRowTag = false;
                        recordStack.pop();
                        currentRecord.row = 0;
                        currentRecord = recordStack.last();
                        break;
                    case 1:
                        // closing the last tag before a new row, we do now expect a new row.
                        if (closedNestedRowTag || expectRowTag) {
                            recordStack.pop();
                            currentRecord.row = 0;
                            currentRecord = recordStack.last();
                        }

                        closedNestedRowTag = false;
                        tableNestLevels[currentTableNestLevelIndex]--;
                        expectRowTag = true;
                        break;
                    default:
                        // end tag of a structure or some table nested inside
                        tableNestLevels[currentTableNestLevelIndex]--;
                        expectRowTag = true;
                        if (closedNestedRowTag) {
                            recordStack.pop();
                            currentRecord.row = 0;
                            currentRecord = recordStack.last();
                        } else {
                            closedNestedRowTag = true;

                        } 
                    }
                    fieldName = null;
                } else {
                    recordStack.pop();
                    currentRecord = recordStack.last();

                    fieldName = null;
                    if (hierarchyLevel == PARAMETER_LEVEL) {
                    	parameterName = null;
                    }
                }
            } else if (hierarchyLevel == PARAMETER_LEVEL) {
                hierarchyLevel--;
                currentState = this.returnState = State.ENVELOPE;
            }
            break;
        case PROCESS_CONTENT_DISCARDING: 
        case DISCARD_VALUE:
            hierarchyLevel--;
            if (discardContentLevel >= hierarchyLevel) {
                currentState = this.returnState = (parserMode == Mode.HEAP) ? State.HEAP : State.PARAMETER;
                fieldName = null;
            }
            break;
        case DISCARD_PARAMETER:
            hierarchyLevel--;
            if (hierarchyLevel == PARAMETER_LEVEL) {
                currentState = this.returnState = (parserMode == Mode.HEAP) ? State.HEAP : State.PARAMETER;
                this.parameterName = null;
                this.fieldName = null;
            }
            break;
        case PROCESS_CONTENT:
            hierarchyLevel--;
            currentState = returnState;
            fieldName = null;
            break;
        }

    }

    private void processBeginTag() throws RfcGetException {
        switch (returnState) {
        case ENVELOPE:
        case PROCESS_CONTENT_DISCARDING:
        case DISCARD_PARAMETER: 
    		hierarchyLevel++; // leave the discard hierarchy one level further
            currentState = returnState;
            break;
        case HEAP:
        	//work in two modes depending on the current hierarchy level
        	if (this.hierarchyLevel == PARAMETER_LEVEL) {
        		hierarchyLevel++;
        		this.currentRecord = new DefaultAbapObject(getClassMetaData(fieldName));
        		if ("CX_REMOTE_UNKNOWN_EXCEPTION".equals(this.currentRecord.getMetaData().getName())) {
        			currentRecord.setValue("EXCEPTION_CLASS_NAME", this.fieldName);
        		}
        		this.recordStack.push(currentRecord);
        		this.parameterName = this.fieldName;
        	} else if (this.hierarchyLevel == PARENT_CLASS_LEVEL) {
        		hierarchyLevel++;
                currentState = returnState;
        	} else {
        		processDataBeginTag();
        	}
        	break;
        default: 
        	if (this.fieldName.startsWith(XMLPREFIX_ESCAPED)) {
        		this.fieldName = XMLPREFIX + this.fieldName.substring(4);
        	}
            if (hierarchyLevel == PARAMETER_LEVEL) {
            	if (this.parserMode == Mode.FUNCTION) {
	                SerializationAware parameter = parameterRecords.get(fieldName);
	                if (parameter == null) {
	                    if (trace) {
	                        Trc.ab_rfctrc("***Discarding unrequested binary ASXML Parameter: " + this.fieldName + JCoRuntime.CRLF);
	                    }
	                    currentState = this.returnState = State.DISCARD_PARAMETER;
	                } else {
	                    parameter.accept(this);
	                }
            	}
            	this.parameterName = this.fieldName;
            	this.hierarchyLevel = SCALAR_PARAMETER_LEVEL;	
            } else {
            	// Code differentiation between going deep inside the hierarchy
            	// or working further on the current level in the hierarchy.
            	processDataBeginTag();
            }
        }
     }
    
    private void processDataBeginTag() {
        
        hierarchyLevel++; // now protected, as all data will be visible to the parameter record
        if (currentRecord.recType == 4 && expectRowTag) { // table record
            DefaultTable table = (DefaultTable) currentRecord;

            expectRowTag = false;
            closedNestedRowTag = false;
            if (tableNestLevels[currentTableNestLevelIndex] == 0) {
                table.appendRow();
                tableNestLevels[currentTableNestLevelIndex]++;

                if (table.metaData.numFields == 1 && table.metaData.name[0].length() == 0) {
                    switch (table.metaData.type[0]) {
                    case 99: // table
                        DefaultTable nestedTable = table.getTable(0);
                        recordStack.push(nestedTable);
                        currentRecord = nestedTable;
                        currentState = returnState;
                        expectRowTag = true;
                        break;
                    case 17: // structure
                        currentState = returnState;
                        break;
                    default:
                        currentState = State.PROCESS_CONTENT;
                        fieldIndex = 0;
                        tableNestLevels[currentTableNestLevelIndex]--;
                        expectRowTag = true;
                        closedNestedRowTag = true;
                    }
                } else {
                    currentState = returnState;
                } 
            } else {

                DefaultTable nestedTable;
                try {
                    nestedTable = (DefaultTable) currentRecord;
                } catch (ClassCastException ex) {
                    throw new XMLParserException("Internal error in parameter " + parameterName + ". Not fitting to real structure.", ex);
                }
                nestedTable.appendRow();
                tableNestLevels[currentTableNestLevelIndex]++;


                if (nestedTable.metaData.numFields == 1 && nestedTable.metaData.name[0].length() == 0) {
                    switch (nestedTable.metaData.type[0]) {
                    case 99: // table
                        DefaultTable nestedTable2 = nestedTable.getTable(0);
                        recordStack.push(nestedTable2);
                        currentRecord = nestedTable2;
                        currentState = returnState;                        
                        expectRowTag = true;
                        break;
                    case 17: // structure
                        currentState = returnState;
                        break;
                    default:
                        currentState = State.PROCESS_CONTENT;
                        fieldIndex = 0;
                        tableNestLevels[currentTableNestLevelIndex]--;
                        expectRowTag = true;
                        closedNestedRowTag = true;
                    }
                } else {
                    currentState = returnState;
                } 
            }

        } else {
            fieldIndex = currentRecord.metaData.indexOfFieldInternal(fieldName);
            if (fieldIndex < 0) {
                currentState = State.PROCESS_CONTENT_DISCARDING;
                returnState = State.DISCARD_VALUE;
                discardContentLevel = hierarchyLevel-1; // careful! This has been increased at the beginning of the method
            } else {
                switch (currentRecord.metaData.type[fieldIndex]) {
                case 16: // ABAP object
                    currentState = returnState;
                    try {
                    	DefaultAbapObject objectRecord = currentRecord.getAbapObject(fieldIndex);
                        if (objectRecord != null) {
                    		currentRecord = objectRecord;
                    	}
                        recordStack.push(currentRecord);
                    } catch (ConversionException ex) {
                        throw new XMLParserException(ex.toString(), ex);
                    }
                    break;
                case 99: // table
                    currentTableNestLevelIndex++;
                    if (currentTableNestLevelIndex == tableNestLevels.length) {
                        int[] newtableNestLevels = new int[tableNestLevels.length + 16];
                        System.arraycopy(tableNestLevels, 0, newtableNestLevels, 0, tableNestLevels.length);
                        tableNestLevels = newtableNestLevels;
                    }
                    expectRowTag = true;
                    // continue like a structure with the table record
                case 17: // structure
                    currentState = returnState;
                    try {
                        currentRecord = (AbstractRecord) currentRecord.getValue(fieldIndex);
                        recordStack.push(currentRecord);
                    } catch (ConversionException ex) {
                        throw new XMLParserException(ex.toString(), ex);
                    }
                    break;
                default:
                    currentState = State.PROCESS_CONTENT;
                }
            }
        }
    }
    
    private JCoClassMetaData getClassMetaData(String clazzName) {
    	JCoClassMetaData clazzMetaData = null;
    	if (this.repositoryProvider != null) {
	    	try {
	    		JCoRepository repository = this.repositoryProvider.getRepository();
	    		if (repository != null) {
		    		clazzMetaData = repository.getClassMetaData(clazzName);
		    		if (clazzMetaData == null) {
		    			if (this.trace) {
		        			Trc.ab_rfctrc("Metadata for class " + clazzName + " not found in repository " + repository.getName() + ". Fallback to CX_REMOTE_UNKNOWN_EXCEPTION" + JCoRuntime.CRLF);
		        		}
		    			clazzMetaData = repository.getClassMetaData("CX_REMOTE_UNKNOWN_EXCEPTION");
		    		}
	    		} else {
	    			if (this.trace) {
	        			Trc.ab_rfctrc("Repository provider returned null when processing class " + clazzName + ". Fallback to CX_REMOTE_UNKNOWN_EXCEPTION" + JCoRuntime.CRLF);
	        		}
		    		clazzMetaData = classCX_REMOTE_UNKNOWN_EXCEPTION;
	    		}
    		} catch (JCoException je) {
    			if (this.trace) {
        			Trc.ab_rfctrc("Problems while looking up class " + clazzName + ". Fallback to CX_REMOTE_UNKNOWN_EXCEPTION" + JCoRuntime.CRLF, je);
        		}
    			clazzMetaData = classCX_REMOTE_UNKNOWN_EXCEPTION;
    		}
    	} else {
    		if (this.trace) {
    			Trc.ab_rfctrc("No repository available when processing class " + clazzName + ". Fallback to CX_REMOTE_UNKNOWN_EXCEPTION" + JCoRuntime.CRLF);
    		}
    		clazzMetaData = classCX_REMOTE_UNKNOWN_EXCEPTION;
    	}
    	return clazzMetaData;
    }

    /**
     * Appends the given BAS XML bytes to the internal buffer, after any bytes
     * left over from the previous round, so that they can be parsed next.
     * 
     * @param xmlBytes the non-compressed byte array, encoding the BAS XML data
     */
    public void setBytes(byte[] xmlBytes) {
        numBytes += xmlBytes.length;

    	int sumLength = xmlBytes.length + remainingBuffer;
    	if (sumLength > this.buffer.length) {
    		byte[] bufferNew = new byte[sumLength];
    		System.arraycopy(buffer, 0, bufferNew, 0, remainingBuffer);
    		this.buffer = bufferNew;
    	}
    	System.arraycopy(xmlBytes, 0, this.buffer, remainingBuffer, xmlBytes.length);
    	this.maxFilledPosition = sumLength;
    	this.remainingBuffer = 0;
    	this.readPosition = 0;
    }

    /**
     * This method will parse the zip-compressed BAS XML document and put the contained 
     * data to the fields and structure records.
     * 
     * @param compressedXmlBytes the compressed byte array data, encoding the BAS XML document
     * @throws DataFormatException, XMLParserException, RfcGetException
     */
    public void setCompressedBytes(byte[] compressedXmlBytes) throws DataFormatException, XMLParserException, RfcGetException {
        numBytes += compressedXmlBytes.length;
        
        inflater.setInput(compressedXmlBytes);
        int decompressedBytes = 0;       
        try {
            while ((decompressedBytes = inflater.inflate(buffer, remainingBuffer, buffer.length - remainingBuffer)) > 0) {
                this.maxFilledPosition = remainingBuffer + decompressedBytes;
                this.remainingBuffer = 0;
                this.readPosition = 0;
                try {
                    parse();
                } catch (RuntimeException re) {
                    Trace.fireTraceCritical("BasXMLParser.parse() threw an exception while parsing parameter " + parameterName
                        + ((fieldName != null) ? (" when processing field " + fieldName + ':') : ':'), re);
                    throw re;
                }
            }
        } catch (Exception e) {
            // a failed document never reaches setFinished, so the inflater is released here
            inflater.end();
            throw e;
        }
    }

    /**
     * This method should be called to indicate that completed scalar scalar values are expected,
     * because the server has finished sending the data. 
     * Consequently, this method throws an exception, if the current state is not complete.
     * <br/>
     * If the <code>BasXMLParser</code> was opened in compressed mode, this finally checks
     * the XML Inflater to test, whether everything that was send by the backend could be
     * received. If there where corrupted messages, this method tries to inform you.
     * <br/>
     * If this method finishes w/o an exception, the <code>BasXMLParser</code> object should be 
     * discarded, since it holds a lot of internal data and consumes therefore a lot of memory.
     * 
     * @throws XMLParserException an exception describing the originating problem in the server parsed data
     */
    public void setFinished() throws XMLParserException { 
       if (inflater != null) {
    	   try {
    		   if(!inflater.finished()) {
    			   throw new XMLParserException("Compressed BXML document incomplete. Check jrfc protocol traces. [" +
    					   	remainingValueLength + ", " + this.remainingBuffer + ", " +  hierarchyLevel + ']');
    		   }
    	   } finally {
    		   inflater.end();
    	   }
       }
       
       if (remainingValueLength > 0 || remainingBuffer > 0 || hierarchyLevel > 0) {
           throw new XMLParserException("BXML document incomplete. Check jrfc protocol traces. [" + 
        		   remainingValueLength + ", " + remainingBuffer + ", " +  hierarchyLevel + ']');
       } else if (this.recordStack.size() > 0) {
    	   throw new XMLParserException("BXML parser in invalid final state. Still " + this.recordStack.size() + " records on the stack.");
       }
    }
    
    /*
     * Visitor implementation 
     * 
     * The visitor visits ScalarParameters and InboundComplexParameters and 
     * stores the state given by currentState.
     */
    
    /* (non-Javadoc)
     * @see com.sap.conn.jco.rt.SerializationAwareVisitor#visit(com.sap.conn.jco.rt.Parameter)
     */
	@Override
	public void visit(Parameter parameter) {
		AbstractRecord record = parameter.parameterList;
		
		record.setInitialized(parameter.index);
        if (trace) {
            Trc.ab_rfctrc("Receiving binary ASXML Parameter: " + this.fieldName + JCoRuntime.CRLF);
        }
        this.fieldIndex = record.metaData.indexOfFieldInternal(fieldName);
        this.recordStack.push(record);
        this.currentRecord = record;
	}

	@Override
	public void visit(BgRfcUnit.UnitSerializer bgRfcParam) {
		visit((Parameter) bgRfcParam);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.SerializationAwareVisitor#visit(com.sap.conn.jco.rt.ComplexStructureParameter)
	 */
	@Override
	public void visit(ComplexStructureParameter csp) {
		csp.flags[csp.index] &= ~1;
    	
        AbstractRecord record = csp.complexParameter;
        if (trace) {
            Trc.ab_rfctrc("Receiving complex structure binary ASXML Parameter: " + this.fieldName + JCoRuntime.CRLF);
        }
        record.clear();
        this.recordStack.push(record);
        this.currentRecord = record;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.SerializationAwareVisitor#visit(com.sap.conn.jco.rt.ComplexTableParameter)
	 */
	@Override
	public void visit(ComplexTableParameter ctp) {
		ctp.flags[ctp.index] &= ~1;
    	
        AbstractRecord record = ctp.complexParameter;
        visitTable(record);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.SerializationAwareVisitor#visit(com.sap.conn.jco.rt.FlatStructure)
	 */
	@Override
	public void visit(FlatStructure fs) {
		fs.flags[fs.index] &= ~1;

        AbstractRecord record = fs.structure;
        if (trace) {
            Trc.ab_rfctrc("Receiving structured binary ASXML Parameter: " + this.fieldName + JCoRuntime.CRLF);
        }
        this.recordStack.push(record);
        this.currentRecord = record;
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.SerializationAwareVisitor#visit(com.sap.conn.jco.rt.NestedStructure)
	 */
	@Override
	public void visit(NestedStructure ns) {
		visit((FlatStructure) ns);
	}

	/* (non-Javadoc)
	 * @see com.sap.conn.jco.rt.SerializationAwareVisitor#visit(com.sap.conn.jco.rt.TableParameter)
	 */
	@Override
	public void visit(TableParameter tp) {
		AbstractRecord record = tp.table;
        visitTable(record);
	}
	
	private void visitTable(AbstractRecord table) {
        if (trace) {
            Trc.ab_rfctrc("Receiving table as binary ASXML Parameter: " + this.fieldName + JCoRuntime.CRLF);
        }
        table.clear();
        this.expectRowTag = true;
        if (tables != null) {
            for (int i = 0; i < tables.length; i++) {
                if (tables[i].getName().equals(this.fieldName)) {
                    tables[i].setActive();
                    break;
                }
            }
        }
        this.recordStack.push(table);
        this.currentRecord = table;		
	}
	
    /*
     * Methods for handling exceptions
     */
    
    /**
     * Finishes parsing of the data and creates the ABAP class exception info if possible.
     * 
     * @return the exception info for the ABAP class exception.
     * @throws XMLParserException if no ABAP class exception object could be extracted.
     */
    public AbapClassExceptionInfo getAbapClassExceptionInfo() throws XMLParserException {
        String cause;
        if (this.exceptionInfo != null) {
        	AbstractRecord heapObject = this.heapObjects.get(this.exceptionObjectReference);
    		if (heapObject instanceof DefaultAbapObject) {
    			DefaultAbapObject thrownException = (DefaultAbapObject) heapObject;
        		Iterator<Map.Entry<String, ArrayList<Reference>>> i = this.references.entrySet().iterator();
        		while (i.hasNext()) {
        			Map.Entry<String, ArrayList<Reference>> entry = i.next();
        			String reference = entry.getKey();
        			DefaultAbapObject referencedHeapObject = (DefaultAbapObject) this.heapObjects.get(reference.substring(1));
        			ArrayList<Reference> referenceList = this.references.get(reference);
        			for (Reference iReference : referenceList) {
        					iReference.setValue(referencedHeapObject);
        			}    			
        		}
        		Iterator<String> heapIter = this.references.keySet().iterator();
        		while (heapIter.hasNext()) {
        			String reference = heapIter.next();
        			DefaultAbapObject referencedHeapObject = (DefaultAbapObject) this.heapObjects.get(reference.substring(1));
    				referencedHeapObject.setInitialized();
        		}
    			
        		thrownException.setInitialized();
        		exceptionInfo.setExceptionInstance(thrownException);
        		exceptionInfo.setName(this.exceptionName);
        		
    			return this.exceptionInfo; 
        	} else {
        		cause = "No valid exception instance found in serialized data";
        	}
        } else {
        	cause = "No exception available at all";
        }

        throw new XMLParserException("Failed to extract ABAP class exception: " + cause);
    }
    
    /*
     * Inner classes
     */
    
    private static class Reference {
    	
    	AbstractRecord container;
    	int index;
    	
    	public Reference(AbstractRecord container, int index) {
    		this.container = container;
    		this.index = index;
    	}
    	
    	public void setValue(DefaultAbapObject abapObject) {
    		this.container.setValue(this.index, abapObject);
    	}
    }

}
