/*
 * Records the state of each transaction ID in a text file of fixed 60-byte records, placed after a
 * header line that starts with '*'. The constructor creates the file with that header when it is
 * absent. update_TID rewrites the record of a known TID in place or appends a new one. File errors
 * are printed and never thrown.
 */
package com.sap.conn.jco.support;

import com.sap.conn.jco.rt.JCoRuntime;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class TidManager
{
	private File file;
	
	/**
	 * State values written into records; both fit the 25-byte state field.
	 */
	public static final String CONFIRMED="CONFIRMED";
	public static final String CREATED="CREATED";

	TidManager( String fileName)
	{
		this.file = new File(fileName);
		// create file if not already existing
		if ( ! file.exists() )
		{
			RandomAccessFile ras = null;
			try{
				ras = new RandomAccessFile( file, "rw" );
				ras.write( ( "***   TID-MANAGEMENT FOR TRANSACTIONAL RFC (Server Program)   ***"+JCoRuntime.CRLF ).getBytes(StandardCharsets.UTF_8) );
				
			} catch (IOException ex){ 
				System.out.println("Error during file operation: "+ex.toString()); 
			} finally {
				try {
					if (ras != null)
						ras.close();
				} catch (IOException ex) {
					System.out.println("Error during file operation: " + ex.toString());
					
				}
	
			}
			
		}
	}
	
	void update_TID( String tid, String tid_state )
	{
		int idx = 0;
		// Sized to one record: longer lines, such as the header, are cut to 60 bytes, which still
		// lets parse recognise the header by its leading '*'.
		byte[] line = new byte[ 60 ];
		RandomAccessFile ras = null;
		try
		{
			boolean eof = false;
			boolean found = false;
			ras = new RandomAccessFile( file, "rw" );
					
			long file_offset = ras.getFilePointer();
			// search for TID in file
			while( !eof )
			{
				Arrays.fill( line, (byte) ' ' );
				idx = 0;
				try
				{
					// Remembered so that a matching record can be overwritten from its first byte.
					file_offset = ras.getFilePointer();
					byte b;
					// read up to the line end, dropping bytes that do not fit
					while ( ( b = ras.readByte() ) != '\n' )
					{
						if ( idx < line.length )
						{
							line[ idx++ ] = b;
						}
					}
				}
				catch ( EOFException ex )
				{
					eof = true;
				}
				
				// create entry from current line
				TidEntry entry = TidEntry.parse( line );

				// The new record is the same 60 bytes as the old, so overwriting leaves the
				// following lines intact and leaves the pointer at the next line; the scan
				// continues, so every record with this TID is updated.
				if ( (entry != null) && entry.TID.equals( tid ) )
				{
					found = true;
					entry.state = tid_state;
					ras.seek( file_offset );
					ras.write( new TidEntry( tid, tid_state ).getBytes() );
				}
			} // end of while
					
			// The scan ends only at end of file, so the pointer is already there and the new
			// record is appended.
			if ( !found )
			{
					
				ras.write( new TidEntry( tid, tid_state ).getBytes() );
			}
		}
		catch ( IOException ex )
		{
			System.out.println( "Error during file operation: " + ex.toString() );
		}
		finally
		{
			try {
			if ( ras != null )
				ras.close();
			} catch (IOException ex) {
				
				System.out.println("Error during file closing: " + ex.toString());
			}
			
			
		}
	}

}
