/*
 * Encodes one line of the TID file as a fixed 60-byte record and parses such a line back.
 */
package com.sap.conn.jco.support;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class TidEntry
{
	/**
	 * Layout: TID in bytes 0-31, two blanks, state in bytes 34-58 and a newline at byte 59, so 32
	 * + 25 + 3 = 60 bytes.
	 */
	private static final int 	tid_offset = 0,
								tid_length = 32,
								state_offset = tid_offset + tid_length + 2,
								state_length = 25;

	String TID;
	String state;
	
	TidEntry( String tid, String state )
	{
		this.TID = tid;
		this.state = state;
	}
	
	byte[] getBytes()
	{
		byte[] result = new byte[ tid_length + state_length + 3 ];
		Arrays.fill( result, (byte) ' ' );
		
		// Copies TID.length() bytes, so the TID must be single-byte characters, at most 32 of
		// them; the state must likewise fit its 25-byte field.
		System.arraycopy( TID.getBytes( StandardCharsets.UTF_8 ), 0, result, tid_offset, TID.length() );
		
		System.arraycopy( state.getBytes( StandardCharsets.UTF_8 ), 0, result, state_offset, state.length() );

		result[ result.length - 1 ] = '\n';

		return result;
	}
	
	/**
	 * Returns null for the '*' header line and for any line whose trimmed TID or state is empty,
	 * such as the all-blank buffer left at end of file.
	 */
	static TidEntry parse( byte[] line )
	{
		if (line[0] == '*')
		{
			return null;
		}
		else
		{
			TidEntry entry;
			entry = new TidEntry( new String( line, tid_offset, tid_length ).trim(), new String( line, state_offset,state_length ).trim() );
			if(entry.TID.length() > 0 && entry.state.length() > 0)
				return entry;
			else
				return null;
		}
	}
	
}
