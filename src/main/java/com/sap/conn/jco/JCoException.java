/*
 * Carries a numeric error group, a string key and optional remote message details: class, type,
 * number, up to four parameters and the raising system. Constructors without a key derive it from
 * the group through getKeyForGroup. All of them delegate to the nine-argument constructor, which
 * copies parameters into a fixed four-slot array. The constructors that take a cause but no
 * message details copy those details from the cause when it is itself a JCoException. toString
 * joins group, key, message and details into one line, with a separate form for remote short
 * dumps.
 */
package com.sap.conn.jco;

public class JCoException extends Exception {

	static final long serialVersionUID = 20050909001L;


	/**
	 * JCO_ERROR_PROGRAM and JCO_ERROR_CONFIGURATION share the value 101, so getGroup cannot tell
	 * them apart and getKeyForGroup(101) returns "JCO_ERROR_CONFIGURATION".
	 */
	public static final int JCO_ERROR_PROGRAM						= 101;
	
	public static final int JCO_ERROR_CONFIGURATION					= 101;

	public static final int JCO_ERROR_COMMUNICATION 				= 102;
	
	public static final int JCO_ERROR_LOGON_FAILURE					= 103;
	
	public static final int JCO_ERROR_SYSTEM_FAILURE				= 104;	
	
	public static final int JCO_ERROR_APPLICATION_EXCEPTION			= 105;
	
	public static final int JCO_ERROR_RESOURCE						= 106;
	
	public static final int JCO_ERROR_PROTOCOL						= 107;
	
	public static final int JCO_ERROR_INTERNAL						= 108;
	
	public static final int JCO_ERROR_CANCELLED						= 109;
	
	public static final int JCO_ERROR_STATE_BUSY					= 110;

	public static final int JCO_ERROR_ABAP_CLASS_EXCEPTION			= 111;

	public static final int JCO_ERROR_REQUEST_CANCELLED				= 112;

	public static final int JCO_ERROR_REGISTRATION_DENIED			= 113;
	

	/**
	 * The values jump from 113 to 120 here and leave further gaps below; getKeyForGroup maps any
	 * unlisted value to a generated key.
	 */
	public static final int JCO_ERROR_EXTENSION						= 120;
	
	
	public static final int JCO_ERROR_NULL_HANDLE					= 121;
	
	public static final int JCO_ERROR_CONVERSION					= 122;
	
	public static final int JCO_ERROR_FUNCTION_NOT_FOUND			= 123;
	
	public static final int JCO_ERROR_ILLEGAL_TID					= 124;
	
	public static final int JCO_ERROR_UNSUPPORTED_CODEPAGE			= 125;
	
	public static final int JCO_ERROR_ABAP_EXCEPTION				= 126;
	
	public static final int JCO_ERROR_FIELD_NOT_FOUND				= 127;
	
	public static final int JCO_ERROR_NOT_SUPPORTED					= 128;
	
	public static final int JCO_ERROR_SERVER_STARTUP				= 129;
	
	public static final int JCO_ERROR_XML_PARSER					= 130;
	
	public static final int JCO_ERROR_ILLEGAL_ARGUMENT				= 131;
	
	public static final int JCO_ERROR_CONCURRENT_CALL				= 132;
	
	public static final int JCO_ERROR_INVALID_HANDLE				= 133;
	
	public static final int JCO_ERROR_INITIALIZATION				= 134;
	
	public static final int JCO_ERROR_TIMEOUT						= 135;
	
	public static final int JCO_ERROR_ILLEGAL_STATE					= 136;
	
	public static final int JCO_ERROR_CBRFC_SERIALIZE				= 137;

	public static final int JCO_ERROR_PASSWORD_CHANGE_REQUIRED		= 138;
	
	public static final int JCO_ERROR_DSR_LOAD_ERROR				= 150;
	
	public static final int JCO_ERROR_SESSION_REF_NOT_VALID			= 153;
	
	public static final int JCO_ERROR_JARM_LOAD_ERROR				= 155;
	
	public static final int JCO_ERROR_DATA_PROVIDER_ERROR			= 156;
	
	public static final int JCO_ERROR_SHAREABLE_CONTAINER			= 160;
	
	public static final int JCO_ERROR_CREATE_SESSION				= 170;
	
	public static final int JCO_ERROR_PASSIVATE_SESSION				= 171;
	
	public static final int JCO_ERROR_RESTORE_SESSION				= 172;
	
	public static final int JCO_ERROR_DESTROY_SESSION				= 173;
	
	public static final int JCO_ERROR_CHECK_SESSION				= 174;
	
	
	public static final int JCO_ERROR_DESTINATION_DATA_INVALID		= 180;
	
	public static final int JCO_ERROR_SERVER_DATA_INVALID			= 181;
	
	public static final int JCO_ERROR_MESSAGE_SERVER_DATA_INVALID	= 182;

	public static final int JCO_ERROR_SERVER_ACCESS_DENIED			= 183;

	public static final int JCO_ERROR_INVALID_REPOSITORY_CACHE		= 190;

	/**
	 * JCO_ERROR_SERIALIZATION and JCO_ERROR_REPOSITORY_SERIALIZATION share 191; the key for 191 is
	 * "JCO_ERROR_SERIALIZATION".
	 */
	public static final int JCO_ERROR_SERIALIZATION					= 191;

	public static final int JCO_ERROR_REPOSITORY_SERIALIZATION		= 191;
		

	public static final int JCO_ERROR_MESSAGE_SERVER_FAILURE        = 200;
	

	
	/**
	 * Constructors that take an explicit key set group and key independently, so the key need not
	 * equal getKeyForGroup(group).
	 */
	private int				group;
	private String			key;
	/**
	 * Comes only from the raisedBy argument, is read only by toString, and is never copied from a
	 * JCoException cause.
	 */
	private String			remoteSystemInfo;
	private String			messageClass;
	/**
	 * The char 0 when no type was given; the short-dump test in toString compares it with 'X'.
	 */
	private char        	messageType;
	private String      	messageNumber;
	/**
	 * Either null or exactly four slots, any of them possibly null; getMessageParameters relies on
	 * that length of four.
	 */
	private String[]		messageParameters;
	
	/**
	 * Returns the constant's name for each listed group. Java allows one case label per value, so
	 * the shared values 101 and 191 return the CONFIGURATION and SERIALIZATION names. Any other
	 * value falls through to a generated key; for example, 999 gives "JCO_UNKNOWN_GROUP_999".
	 */
	static String getKeyForGroup(int group) {
		switch (group) {
		case JCO_ERROR_CONFIGURATION:
			return "JCO_ERROR_CONFIGURATION"; 
		case JCO_ERROR_COMMUNICATION:
			return "JCO_ERROR_COMMUNICATION"; 
		case JCO_ERROR_LOGON_FAILURE:
			return "JCO_ERROR_LOGON_FAILURE"; 
		case JCO_ERROR_SYSTEM_FAILURE:
			return "JCO_ERROR_SYSTEM_FAILURE"; 
		case JCO_ERROR_APPLICATION_EXCEPTION:
			return "JCO_ERROR_APPLICATION_EXCEPTION"; 
		case JCO_ERROR_RESOURCE:
			return "JCO_ERROR_RESOURCE"; 
		case JCO_ERROR_PROTOCOL:
			return "JCO_ERROR_PROTOCOL"; 
		case JCO_ERROR_INTERNAL:
			return "JCO_ERROR_INTERNAL"; 
		case JCO_ERROR_CANCELLED:
			return "JCO_ERROR_CANCELLED"; 
		case JCO_ERROR_STATE_BUSY:
			return "JCO_ERROR_STATE_BUSY"; 
		case JCO_ERROR_ABAP_CLASS_EXCEPTION:
			return "JCO_ERROR_ABAP_CLASS_EXCEPTION"; 
		case JCO_ERROR_REQUEST_CANCELLED:
			return "JCO_ERROR_REQUEST_CANCELLED"; 
		case JCO_ERROR_REGISTRATION_DENIED:
			return "JCO_ERROR_REGISTRATION_DENIED"; 
			
		case JCO_ERROR_EXTENSION:
			return "JCO_ERROR_EXTENSION"; 
		case JCO_ERROR_NULL_HANDLE:
			return "JCO_ERROR_NULL_HANDLE"; 
		case JCO_ERROR_CONVERSION:
			return "JCO_ERROR_CONVERSION"; 
		case JCO_ERROR_FUNCTION_NOT_FOUND:
			return "JCO_ERROR_FUNCTION_NOT_FOUND"; 
		case JCO_ERROR_ILLEGAL_TID:
			return "JCO_ERROR_ILLEGAL_TID"; 
		case JCO_ERROR_UNSUPPORTED_CODEPAGE:
			return "JCO_ERROR_UNSUPPORTED_CODEPAGE"; 
		case JCO_ERROR_ABAP_EXCEPTION:
			return "JCO_ERROR_ABAP_EXCEPTION"; 
		case JCO_ERROR_FIELD_NOT_FOUND:
			return "JCO_ERROR_FIELD_NOT_FOUND"; 
		case JCO_ERROR_NOT_SUPPORTED:
			return "JCO_ERROR_NOT_SUPPORTED"; 
		case JCO_ERROR_SERVER_STARTUP:
			return "JCO_ERROR_SERVER_STARTUP"; 
		case JCO_ERROR_XML_PARSER:
			return "JCO_ERROR_XML_PARSER"; 
			
		case JCO_ERROR_ILLEGAL_ARGUMENT:
			return "JCO_ERROR_ILLEGAL_ARGUMENT"; 
		case JCO_ERROR_CONCURRENT_CALL:
			return "JCO_ERROR_CONCURRENT_CALL"; 
		case JCO_ERROR_INVALID_HANDLE:
			return "JCO_ERROR_INVALID_HANDLE"; 
		case JCO_ERROR_INITIALIZATION:
			return "JCO_ERROR_INITIALIZATION"; 
		case JCO_ERROR_TIMEOUT:
			return "JCO_ERROR_TIMEOUT"; 
		case JCO_ERROR_ILLEGAL_STATE:
			return "JCO_ERROR_ILLEGAL_STATE"; 
		case JCO_ERROR_CBRFC_SERIALIZE:
			return "JCO_ERROR_CBRFC_SERIALIZE"; 

		case JCO_ERROR_PASSWORD_CHANGE_REQUIRED:
			return "JCO_ERROR_PASSWORD_CHANGE_REQUIRED"; 

		case JCO_ERROR_DSR_LOAD_ERROR:
			return "JCO_ERROR_DSR_LOAD_ERROR"; 
			
		case JCO_ERROR_SESSION_REF_NOT_VALID:
			return "JCO_ERROR_SESSION_REF_NOT_VALID"; 
			
		case JCO_ERROR_JARM_LOAD_ERROR:
			return "JCO_ERROR_JARM_LOAD_ERROR"; 		

		case JCO_ERROR_DATA_PROVIDER_ERROR:
			return "JCO_ERROR_DATA_PROVIDER_ERROR"; 
			
		case JCO_ERROR_SHAREABLE_CONTAINER:
			return "JCO_ERROR_SHAREABLE_CONTAINER"; 
			
		case JCO_ERROR_CREATE_SESSION:
			return "JCO_ERROR_CREATE_SESSION"; 		

		case JCO_ERROR_PASSIVATE_SESSION:
			return "JCO_ERROR_PASSIVATE_SESSION"; 
			
		case JCO_ERROR_RESTORE_SESSION:
			return "JCO_ERROR_RESTORE_SESSION"; 
			
		case JCO_ERROR_DESTROY_SESSION:
			return "JCO_ERROR_DESTROY_SESSION"; 
			
		case JCO_ERROR_CHECK_SESSION:
			return "JCO_ERROR_CHECK_SESSION"; 
			

		case JCO_ERROR_DESTINATION_DATA_INVALID:
			return "JCO_ERROR_DESTINATION_DATA_INVALID"; 
			
		case JCO_ERROR_SERVER_DATA_INVALID:
			return "JCO_ERROR_SERVER_DATA_INVALID"; 
			
		case JCO_ERROR_MESSAGE_SERVER_DATA_INVALID:
			return "JCO_ERROR_MESSAGE_SERVER_DATA_INVALID"; 	
			
		case JCO_ERROR_SERVER_ACCESS_DENIED:
			return "JCO_ERROR_SERVER_ACCESS_DENIED"; 
			
		case JCO_ERROR_INVALID_REPOSITORY_CACHE:
			return "JCO_ERROR_INVALID_REPOSITORY_CACHE"; 

		case  JCO_ERROR_SERIALIZATION:
			return "JCO_ERROR_SERIALIZATION"; 
			
		case  JCO_ERROR_MESSAGE_SERVER_FAILURE:
			return "JCO_ERROR_MESSAGE_SERVER_FAILURE"; 
		}
			
		return "JCO_UNKNOWN_GROUP_" + group;
	}

	public JCoException(int group, String key, String message) {
		this(group, key, message, null, (char)0, null, null, null, null);
	}
	
	public JCoException(int group, String message) {
		this(group, getKeyForGroup(group), message, null, (char)0, null, null, null, null);
	}
	
	public JCoException(int group, String key, String message, Throwable t) {
		this(group, key, message, null, (char)0, null, null, t, null);

		// The delegated call has already set the cause. If that cause is a JCoException, its
		// message class, number, type and parameters now fill the empty ones, so the wrapper still
		// reports the remote message. Its group, key and remote system are not taken over.
		if (t instanceof JCoException) {
			copyMessageInfo((JCoException)t);
		}
	}
	
	/**
	 * Copies from the cause as above, with the key derived from the group.
	 */
	public JCoException(int group, String message, Throwable t) {
		this(group, getKeyForGroup(group), message, null, (char)0, null, null, t, null);
		if (t instanceof JCoException) {
			copyMessageInfo((JCoException)t);
		}
	}

	public JCoException(int group, String key, String message, String messageClass, char messageType, String messageId, String[] parameters) {
		this(group, key, message, messageClass, messageType, messageId, parameters, null, null);
	}
	
	/**
	 * Message details passed here are never overwritten from the cause, unlike in the cause-only
	 * constructors.
	 */
	public JCoException(int group, String key, String message, String messageClass, char messageType, String messageId, String[] parameters, Throwable t) {
		this(group, key, message, messageClass, messageType, messageId, parameters, t, null);
	}
	
	/**
	 * Derives the key from the group. Apart from the nine-argument constructor, this is the only
	 * constructor that sets the raising system.
	 */
	public JCoException(int group, String message, String messageClass, char messageType, String messageId, String[] parameters, Throwable t, String raisedBy) {
		this(group, getKeyForGroup(group), message, messageClass, messageType, messageId, parameters, t, raisedBy);
	}
	
	public JCoException(int group, String key, String message, String messageClass, char messageType, String messageId, String[] parameters, Throwable t, String raisedBy) {
		super(message, t);
		this.key = key;
		this.group = group;
		this.messageClass = messageClass;
		this.messageType = messageType;
		this.messageNumber = messageId;
		// Parameters are copied into four new slots rather than stored. A longer array is cut to
		// its first four entries and a shorter one is padded with nulls. Example: {"A","B"}
		// becomes {"A","B",null,null}, and an empty array still gives four null slots rather than
		// null.
		if (parameters != null) {
			messageParameters = new String [4];
			System.arraycopy(parameters, 0, messageParameters, 0, Math.min(parameters.length, messageParameters.length));
		}
		this.remoteSystemInfo = raisedBy;
	}

	public final int getGroup() {
		return group;
	}

	public final String getKey() {
		return key;
	}
	
	public String getMessageClass() {
		return messageClass;
	}
	
	public String getMessageNumber() {
		return messageNumber;
	}
	
	/**
	 * Joins the non-null parameters in order with no separator. Example: {"Field ","F1",null,"
	 * missing"} yields "Field F1 missing". Returns an empty string when every slot is null, and
	 * null when there are no parameters at all.
	 */
	public String getMessageText() {
		if (messageParameters != null) {
			StringBuffer buf = new StringBuffer(256);
			for (int i = 0; i < messageParameters.length; i++) {
				if (messageParameters[i] != null) {
					buf.append(messageParameters[i]);
				}
			}
			return buf.toString();
		} else {
			return null;
		}
		
	}
	
	/**
	 * The range check runs first, so an index outside 0-3 throws even when no parameters exist; a
	 * valid index returns null when there are none.
	 */
	public String getMessageParameter(int idx) {
		if (idx < 0 || idx > 3) {
			throw new IndexOutOfBoundsException("Message parameter " + idx + " is not available. Valid range is 0-3");
		}
		return (messageParameters != null) ? messageParameters[idx] : null;
	}
	
	/**
	 * Hands out a new four-slot copy, so callers cannot change the stored parameters; copying
	 * exactly four is safe only because every non-null array held here has four slots.
	 */
	public String[] getMessageParameters() {
		if (messageParameters != null) {
			String[] returnMessageParameters = new String [4];
			System.arraycopy(messageParameters, 0, returnMessageParameters, 0, 4);
			return returnMessageParameters;
		} else {
			return null;
		}
	}
	
	public char getMessageType() {
		return messageType;
	}
	
	
	
	/**
	 * Called only from constructors. Copies class, number and type as they are. Parameters are
	 * copied into a new four-slot array only when the cause has some, so they otherwise stay as
	 * the constructor left them.
	 */
	private void copyMessageInfo(JCoException jcoEx) {
		messageClass = jcoEx.messageClass;
		messageNumber = jcoEx.messageNumber;
		messageType = jcoEx.messageType;
		if (jcoEx.messageParameters != null) {
			messageParameters = new String[4];
			System.arraycopy(jcoEx.messageParameters, 0, messageParameters, 0, Math.min(jcoEx.messageParameters.length, messageParameters.length));
			
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		
		// Produces a line such as "com.sap.conn.jco.JCoException: (104) JCO_ERROR_SYSTEM_FAILURE:
		// text", followed by the optional parts below.
		buffer.append(this.getClass().getName()).append(": (").append(group).append(") ");
		buffer.append(key).append(": ").append(this.getMessage());
		
		// message 00/341 of type X denotes a short dump in the remote system
		if (messageType == 'X' && "00".equals(messageClass) && "341".equals(messageNumber)) {
			buffer.append(" (Remote shortdump");
			// The short-dump form shows only the first parameter; the message class, number and
			// type are not printed.
			if (messageParameters != null && messageParameters[0] != null) {
				buffer.append(": ").append(messageParameters[0]);
			}
			if (remoteSystemInfo != null) {
				buffer.append(" in system ").append(remoteSystemInfo);
			}
			buffer.append(')');
		} else {
		
			if (remoteSystemInfo != null) {
				// For system failures the system is named as the raiser; for other groups it is
				// called the remote system. Example: group 104 with raisedBy "ABC" appends "
				// (raised by system ABC)".
				if (group == JCO_ERROR_SYSTEM_FAILURE) {
					buffer.append(" (raised by system ");
				} else {
					buffer.append(" (remote system is ");
				}
				buffer.append(remoteSystemInfo).append(')');
			}
	
			// Message details are printed only when a message class exists. Parameters are
			// numbered from 1 and null slots are skipped, giving for example " Message 001 of
			// class ZC type E, Par[2]: x".
			if (messageClass != null) {
				buffer.append(" Message ").append(messageNumber).append(" of class ").append(messageClass);
				buffer.append(" type ").append(messageType);
				for (int i=0; i<4; i++) {
					if (messageParameters != null && messageParameters[i] != null) {
						buffer.append(", Par[").append(i+1).append("]: ").append(messageParameters[i]);
					}
				}
			}
		}
		return buffer.toString();
	}

}
