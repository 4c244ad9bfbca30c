/*
 * Formats RFC and CPIC activity into trace text and hands it to one RfcTraceWriter, fetched from
 * RfcApi.runtime when the class loads and shared by every method. Call-level methods such as
 * TRfcCall, TRfcReceive, TRfcGetData and TRfcSendData each write a header, the handle via
 * print_handle, and then summaries of parameters and tables. Begin/end pairs bracket API calls and
 * native calls with timestamps. Info-level text goes through ab_rfctrc to infoTrace, raw buffers
 * go to debugTrace, and the exception, error and general paths go to criticalTrace. Timestamps
 * come from per-thread SimpleDateFormat instances.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.api.RfcApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Trc
{
	/**
	 * Shared by all methods for the life of the class; closeTrace forwards to it, and later calls
	 * still reach this same instance.
	 */
	private static RfcTraceWriter m_trc = RfcApi.runtime.getRfcTraceWriter();
	
	/**
	 * ThreadLocal because SimpleDateFormat holds mutable parsing state; each thread builds its own
	 * on the first get(). The pattern gives weekday, month, day and time with milliseconds after a
	 * comma, in the zone from getPreservedTimeZone rather than the JVM default.
	 */
	private static final ThreadLocal<SimpleDateFormat> m_dateFormat = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat initialValue()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss,SSS", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			return sdf;
		}
	};

	/**
	 * Time-only variant, used by rfctrace and the CPIC native-call lines, where the full date
	 * would only add noise per line.
	 */
	private static final ThreadLocal<SimpleDateFormat> m_dateFormatShort = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat initialValue()
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS", Locale.ENGLISH);
			sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
			return sdf;
		}
	};
	
	/**
	 * Indexed directly by act_cntl.type through rfctype, so type 0 prints "EXT" and type 5 prints
	 * "BGR".
	 */
	private static final String[] type_string = {"EXT", "R/3", "NEO", "PBK", "REG", "BGR"};
	/**
	 * Maps the code from IRfcParameter.getType to a readable name; codes with no case, such as 5
	 * or 11, fall through to "UNKNOWN".
	 */
	private static final String getTypeString(int type)
	{
	    switch(type)
	    {
            case 0:     return "CHAR";
            case 1:     return "DATE";
            case 2:     return "BCD";
            case 3:     return "TIME";
            case 4:     return "BYTE";
            case 6:     return "NUM";
            case 7:     return "FLOAT";
            case 8:     return "INT";
            case 9:     return "INT2";
            case 10:    return "INT1";   
            case 16:    return "ABAPOBJECT";   
            case 17:    return "STRUCTURE";
            case 23:    return "DECF16";
            case 24:    return "DECF34";
	        case 29:    return "STRING";
	        case 30:    return "XSTRING";
	        case 31:    return "BOX";
	        case 32:    return "GENERIC_BOX";
	        case 40:    return "INT8";
	        case 42:    return "XMLDATA";
	        case 51:    return "UTCLONG";
	        case 52:    return "UTCSECOND";
	        case 53:    return "UTCMINUTE";
	        case 54:    return "DTDAY";
	        case 55:    return "DTWEEK";
	        case 56:    return "DTMONTH";
	        case 57:    return "TSECOND";
	        case 58:    return "TMINUTE";
	        case 59:    return "CDAY";
            case 98:    return "EXCEPTION";
            case 99:    return "TABLE";
            default:    return "UNKNOWN";
	    }
	    
	}
	
	/**
	 * Lookup for one hex digit per nibble, used by rfc_hexdump.
	 */
	private static final String[] HEX = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

	/**
	 * Only static members, so no instances are made.
	 */
	private  Trc() {}
	/**
	 * Codes at or past the array end print "???"; for example, 6 gives "???" and 2 gives "NEO".
	 */
	static String rfctype( int type )        
	{                                               // 'type' in range?
		if( type >= type_string.length)
		    return "???";

		return type_string[type];
	}

	/**
	 * Writes the buffer 16 bytes per row, each row a separate debugTrace call: a six-digit hex
	 * offset, the bytes in hex grouped by four, then a printable-ASCII column. A null buffer or
	 * non-positive length writes nothing.
	 */
	private static void rfc_hexdump( byte[] buffer, int buflen )
	{ 
	    if(buffer == null || buflen <= 0)
	        return;
	    
	    int offset = 0;
	    StringBuilder line = new StringBuilder(64);
	    StringBuilder chars = new StringBuilder(16);
	    int len, i;
	    do{
	        line.setLength(0);
	        chars.setLength(0);
	        
	        // Text offset of actual row
	        String hexstring = Integer.toHexString(offset);
	        
	        // Left-pads the offset to six digits, so offset 0x20 becomes "000020".
	        if ( (len = hexstring.length()) < 6 )
	        {
	            line.append("000000", 0, 6 - len);
	        }
	        line.append(hexstring);
	        line.append(" |"); // write separator
	        
	        // Every row holds 16 bytes except possibly the last, which holds what remains.
	        if (buflen > 16)
	            len = 16;
	        else
	            len = buflen;
	        for(i = len;  i > 0;  i--)
	        {                      
	            // Offset counts from the buffer start and rows start at multiples of 16, so this
	            // puts a space before each group of four bytes.
	            if ( (offset % 4) == 0 ) line.append(' ');
	            // A negative byte sign-extends, for example -1 becomes char 0xFFFF, but the 0x0F
	            // masks still yield "FF", and the range check below shows it as '.'.
	            char c = (char)buffer[  offset];
	            line.append(HEX[(c >> 4) & 0x0F]);
	            line.append(HEX[c & 0x0F]);
	            if (c >= 0x20 && c <= 0x7E)
	                chars.append(c);
	            else 
	                chars.append('.'); 
	            offset++;
	        }
	   
	        // Pads a short last row so the ASCII column lines up: with buflen 5, five bytes print
	        // and eleven blank slots follow, three spaces at group starts and two elsewhere.
	        if (len < 16)
	            for(i = 16 - len; i > 0; i--)
	            {
	                if ( (offset % 4) == 0 ) line.append("   ");
	                else line.append("  ");
	                offset++;
	            }
      
	        line.append(" |"); // write separator 
	        line.append(chars);
            line.append(JCoRuntime.CRLF);
            m_trc.debugTrace(line.toString());
            // Subtracting a full 16 even after a short row drives buflen to zero or below, which
            // ends the loop.
            buflen -= 16;       
	    }
	    while ( buflen > 0);
	}
	
	public static void ab_rfctrc(String text)
	{ 
		m_trc.infoTrace(text);
	}
	
	/**
	 * With a throwable, the text, a line break, a tab and the full stack trace go out as one
	 * infoTrace call; with null, only the text is written.
	 */
	public static void ab_rfctrc(String text, Throwable th)
	{
		if(th != null)
		{
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			pw.print(text);
			pw.write(JCoRuntime.CRLF);
			pw.write('\t');
			th.printStackTrace(pw);
			pw.close();
			text = sw.toString();
		}
		m_trc.infoTrace(text);
	}
	
	private static void print_handle(long handle)
	{
		ab_rfctrc("	handle = " + handle + JCoRuntime.CRLF);
	}
	
	/**
	 * Writes the function name, or "<null>", then the handle, importing parameters, changing
	 * parameters and tables, in that order.
	 */
	static void TRfcCall(long handle, String function, 
										   IRfcParameter[] importing_abap,
										   IRfcParameter[] changing,
	                                       IRfcTable[] tables)
	{

		ab_rfctrc("*> RfcCall" + JCoRuntime.CRLF + "	FUNCTION " + (function != null ? function : "<null>") + JCoRuntime.CRLF);

		print_handle(handle);

		print_parameters(importing_abap);
		print_parameters(changing);
		print_tables(tables);
	}

	static void TRfcReceive(long handle, IRfcParameter[] exporting_abap, IRfcParameter[] changing,
                            IRfcTable[] tables)
	{
		ab_rfctrc("*> RfcReceive ..." + JCoRuntime.CRLF);

		print_handle(handle);

		print_parameters(exporting_abap);
		print_parameters(changing);
		print_tables(tables);
	}

	static void TRfcAbort(long rfc_handle, String text)
	{
		ab_rfctrc(JCoRuntime.CRLF + ">>>> RfcAbort called by external program ..." + JCoRuntime.CRLF);

		print_handle(rfc_handle);

		ab_rfctrc("	text = " + (text != null ? text : "<null>") + JCoRuntime.CRLF + JCoRuntime.CRLF);
	}
	
	/**
	 * Writes name, type name and byte length for each parameter, with a blank line after each. A
	 * null array yields one "<null>" line; an empty array yields nothing.
	 */
	private static void print_parameters(IRfcParameter[] par)
	{
	    if (par == null)
	    {
	      ab_rfctrc("	parameter = <null>" + JCoRuntime.CRLF + JCoRuntime.CRLF);
	      return;
	    }
	    
		for (int i = 0; i < par.length; i++)
		{
			ab_rfctrc("	parameter[" + i + "].name   = " + par[i].getName() + JCoRuntime.CRLF);
			ab_rfctrc("	parameter[" + i + "].type   = " + getTypeString(par[i].getType()) + JCoRuntime.CRLF);
			ab_rfctrc("	parameter[" + i + "].length = " + par[i].getNumBytes() + JCoRuntime.CRLF + JCoRuntime.CRLF);
		}
	}

	/**
	 * The rows line appears only when the count is positive, so an empty table shows just name and
	 * row length.
	 */
	private static void print_tables(IRfcTable[] tables)
	{
	    if (tables == null)
	    {
	      ab_rfctrc("	tables = <null>" + JCoRuntime.CRLF + JCoRuntime.CRLF);
	      return;
	    }
	    
		for (int i = 0; i < tables.length; i++)
		{
			ab_rfctrc("	table[" + i + "].name   = " + tables[i].getName() + JCoRuntime.CRLF);
            int numRows = tables[i].getNumRows();
			if(numRows > 0)
				ab_rfctrc("	table[" + i + "].rows   = " + numRows + JCoRuntime.CRLF);
			ab_rfctrc("	table[" + i + "].length = " + tables[i].getRowLength() + JCoRuntime.CRLF + JCoRuntime.CRLF);
		}
	}

	static void TRfcGetData(long handle, IRfcParameter[] importing, IRfcParameter[] changing, IRfcTable[] tables)
	{
		ab_rfctrc(JCoRuntime.CRLF + "*> RfcGetData" + JCoRuntime.CRLF);

		print_handle(handle);

		print_parameters(importing);
		print_parameters(changing);
		print_tables(tables);
	}

	static void TRfcSendData(long handle, IRfcParameter[] exporting, IRfcParameter[] changing, IRfcTable[] tables)
	{
		ab_rfctrc(JCoRuntime.CRLF + "*> RfcSendData" + JCoRuntime.CRLF);

		print_handle(handle);

		print_parameters(exporting);
		print_parameters(changing);
		print_tables(tables);
	}

	static void TRfcRaise(long handle, String exception)
	{
		ab_rfctrc("*> RfcRaise" + JCoRuntime.CRLF);

		print_handle(handle);

		ab_rfctrc("	exception = " + (exception != null ? exception : "<null>") + JCoRuntime.CRLF);
	}
	
	/**
	 * When parameters are given, entries 0 to 3 are quoted and joined by commas: {"A","B","C","D"}
	 * prints 'A', 'B', 'C', 'D'.
	 */
	static void TRfcRaiseErrorMessage(long handle, String exception, String messageClass, char messageType, String messageNumber, String[] messageParameters)
	{
		ab_rfctrc("*> RfcRaiseErrorMessage" + JCoRuntime.CRLF);

		print_handle(handle);

		ab_rfctrc("	exception     = " + exception + JCoRuntime.CRLF);
		ab_rfctrc("	messageClass  = " + messageClass + JCoRuntime.CRLF);
		ab_rfctrc("	messageType   = " + messageType + JCoRuntime.CRLF);
		ab_rfctrc("	messageNumber = " + messageNumber + JCoRuntime.CRLF);
		
		if(messageParameters != null)
		{
		    StringBuilder sb = new StringBuilder();
		    for(int i = 0; i < 3; ++i)
		    {          
		        sb.append('\'').append(messageParameters[i]).append("', ");
		    }
		    sb.append('\'').append(messageParameters[3]).append('\'');
			ab_rfctrc("	messageParameters = " + sb.toString() + JCoRuntime.CRLF);
		}
	}
	
	/**
	 * Writes the class name and message of the AbapClassException after the handle.
	 */
	static void TRfcRaiseAbapClassException(long handle, AbapClassException ace)
    {
        ab_rfctrc("*> RaiseAbapClassException" + JCoRuntime.CRLF);
        
        print_handle(handle);
        
        ab_rfctrc("\tclass exception = " + ace.getClassName() + JCoRuntime.CRLF);
        ab_rfctrc("\tmessage = " + ace.getMessage() + JCoRuntime.CRLF);
    }

	/**
	 * The bracket shows cntl.hrfc, or 0 when no control is given, followed by the full timestamp.
	 */
	static void TRfcApiStart(RfcIoOpenCntl cntl, String what)
	{

		ab_rfctrc(JCoRuntime.CRLF 
										+ "*> " 
										+ what 
										+ " [" 
										+ ((cntl == null ) ? 0L : cntl.hrfc)
										+ "]" 
										+ "    >" 
										+ getTimeStamp()
										+ "< ..." 
										+ JCoRuntime.CRLF 
										+ JCoRuntime.CRLF);
	}

	public static void TRfcApiStart(String what)
	{
		ab_rfctrc(JCoRuntime.CRLF 
									+ "*> " 
									+ what
									+ "    >" 
									+ getTimeStamp()
									+ '<'
									+ JCoRuntime.CRLF 
									+ JCoRuntime.CRLF);
	}

	/**
	 * Closing mark for TRfcApiStart; "<*" mirrors the "*>" opener, and the flag picks the
	 * successful or failed tag.
	 */
	public static void TRfcApiEnd(String what, boolean happyEnd)
	{
		ab_rfctrc(JCoRuntime.CRLF 
										+ "<* " 
										+ what
										+ (happyEnd ? "  <successful>" : "  <failed>") 
										+ "    >" 
										+ getTimeStamp()
										+ '<'
										+ JCoRuntime.CRLF 
										+ JCoRuntime.CRLF);
	}
	
	/**
	 * The marker and the detail line go out as two separate infoTrace calls.
	 */
	public static void TCpicNativeBegin(String what, long handle, byte[] convid)
    {
	    ab_rfctrc("	>> CPIC native call ");
		tTraceHandle(what, handle, convIDToString(convid), null);
    }
	
	public static void TCpicNativeEnd(String what, long handle, byte[] convid, String info)
    {
	    ab_rfctrc("	<< CPIC native call ");
        tTraceHandle(what, handle, convIDToString(convid), info);
    }

    /**
     * Turns the return code into the info text, so rc 3 appears as "rc: 3".
     */
    public static void TCpicNativeEnd( String what, long handle, byte[] convid, int rc )
    {
        TCpicNativeEnd( what, handle, convid, "rc: " + rc );
    }
	
	public static void nativeBegin(String method)
    {
        ab_rfctrc(new StringBuilder(64).append(">> Begin native call ").append(method).append(JCoRuntime.CRLF).toString());
    }
    
    public static void nativeEnd(String method)
    {
        ab_rfctrc(new StringBuilder(64).append(">> End native call ").append(method).append(JCoRuntime.CRLF).toString());
    }
	
	/**
	 * Builds "what [handle] convid: X info  time"; the info part is omitted when null.
	 */
	private static void tTraceHandle(String what, long handle, String convid, String info)
	{
		StringBuilder text = new StringBuilder(100);
		text.append(what);
		text.append(" [");
		text.append(handle);
		text.append("] convid: ");
		text.append(convid);
		if(info != null)
		{
			text.append(' ');
			text.append(info);
		}
		text.append("  ");
        text.append(getTimeStampShort());
		text.append(JCoRuntime.CRLF);
		ab_rfctrc(text.toString());
	}
	
    /**
     * Looks the handle up through RfcIoControl.ab_rfccntl and uses the control-based overload; if
     * that yields null, writeGeneralTrace leaves out the bracketed handle.
     */
    public static void criticalTrace(long handle, String text)
    {
        criticalTrace(RfcIoControl.ab_rfccntl(handle), text);
    }
    
    /**
     * Static synchronized, so it holds the Trc class lock shared with the other synchronized
     * methods here, and their critical writes never interleave.
     */
    public static synchronized void criticalTrace( String str, Exception ex )
    {
      final StringBuilder sb = new StringBuilder(256);
    	sb.append("Exception thrown [").append(getTimeStamp());
    	sb.append("]: " ).append(str).append(JCoRuntime.CRLF);
      if(ex != null)
      {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        pw.close();
        sb.append(sw.toString()).append(JCoRuntime.CRLF);
      }
      m_trc.criticalTrace(sb.toString());
    }
    
    public static synchronized void criticalTrace( String str, Error er )
    {
      final StringBuilder sb = new StringBuilder(256);
      sb.append("Error thrown [").append( getTimeStamp());
      sb.append("]: " ).append( str).append(JCoRuntime.CRLF);
      if(er != null)
      {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        er.printStackTrace(pw);
        pw.flush();
        pw.close();
        sb.append(sw.toString()).append(JCoRuntime.CRLF);
      }
      m_trc.criticalTrace(sb.toString());
    }
    
    /**
     * "Info" and "Error" entries both go to criticalTrace; only the label differs. Each entry ends
     * with two line breaks.
     */
    private static synchronized void writeGeneralTrace(String traceType, RfcIoOpenCntl act_cntl, String text)
    {
        final StringBuilder sb = new StringBuilder(128);
        sb.append(traceType).append(": ");
    	if(act_cntl != null)
        {
            sb.append('[').append(act_cntl.hrfc).append(']');
        }
        sb.append("    >").append(getTimeStamp()).append("<    ").append(text);
        sb.append(JCoRuntime.CRLF).append(JCoRuntime.CRLF);
        m_trc.criticalTrace(sb.toString());
    }

    /**
     * Info text still goes through the critical channel, labelled "Info".
     */
    public static synchronized void generalInfo(RfcIoOpenCntl act_cntl, String txt)
    {
        writeGeneralTrace("Info", act_cntl, txt);
    }
    
    public static synchronized void criticalTrace(RfcIoOpenCntl act_cntl, String txt)
    {
        writeGeneralTrace("Error", act_cntl, txt);
    }
    
    static synchronized void closeTrace()
    {
    	m_trc.closeTrace();
    }
	
	private static String getTimeStamp()
	{
		return m_dateFormat.get().format(new Date());
	}

    private static String getTimeStampShort()
    {
        return m_dateFormatShort.get().format(new Date());
    }

	/**
	 * Returns before touching the counter when there is no control or its trace flag is off, so
	 * only traced calls are numbered.
	 */
	static void rfctrace( RfcIoOpenCntl act_cntl,
									   String text,
									   byte[] buffer,
									   int buflen)
	{
		if (act_cntl == null || !act_cntl.trace) return;
		
		final StringBuilder sb = new StringBuilder(256);
		String access_counter;
		// The counter is incremented and read under the mutex, so concurrent callers each get a
		// distinct number and the printed value matches their own increment.
		synchronized(act_cntl.access_counter_mutex)
		{
			++act_cntl.access_counter;
			access_counter = String.valueOf(act_cntl.access_counter);
		}
		
		sb.append(">>>> [");
		sb.append(act_cntl.hrfc);
		sb.append("] ");
		sb.append(act_cntl.name);
		sb.append(' ');
		sb.append(rfctype(act_cntl.type));
		sb.append(" <ac: ");
		sb.append(access_counter);
		sb.append("> >>> ");
		sb.append(text);
		sb.append(" (");
		sb.append(act_cntl.getCPICConversationID());
		sb.append(") >");
		sb.append(getTimeStampShort());
		sb.append('<');
		sb.append(JCoRuntime.CRLF);
		ab_rfctrc(sb.toString());
		// The header is written first, then the raw bytes as hex rows at debug level.
		rfc_hexdump( buffer, buflen );
	}
	
    /**
     * Null gives "<empty>", a zero first byte gives "<initial>", and otherwise the whole array is
     * read as US-ASCII; the catch returns the same marker as null.
     */
    public static String convIDToString(byte[] convid)
    {
    	if(convid == null)
    		return "<empty>";
    		
    	try
        {
            return convid[0] == 0 ? "<initial>" : new String(convid, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            return "<empty>";
        }
    }
}
