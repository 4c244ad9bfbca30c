/*
 * Forwards JCo trace output to the Log4j logger "com.sap.conn.jco". initialize registers one
 * shared instance with Trace and uninitialize removes it; both are synchronized on the class, so
 * repeated calls neither register twice nor fail. trace chooses a Log4j level from the trace-type
 * bits, and getTraceLevel maps the logger's effective level back to a bit mask, logging a note and
 * calling Trace.writeInfo when that level changes.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.rt.Trace;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A simple implementation of a JCo trace writer that
 * forwards everything to Log4j logger.
 * Log4j should be configured in 
 * the situation when such functionality is needed.
 */
public final class Log4jTraceWriter extends Trace implements JCoTraceWriter 
{
	private static Log4jTraceWriter self = null;
	private Logger logger;
	private Level currentLevel;
	
	private Log4jTraceWriter()
	{
		logger = Logger.getLogger("com.sap.conn.jco");
		currentLevel = Level.OFF;
	}

	public static synchronized void initialize()
	{
		if (self == null)
		{
			self = new Log4jTraceWriter();
			Trace.addTraceWriter(self);
		}
	}
	
	public static synchronized void uninitialize()
	{
		if (self != null)
		{
			try
			{
				Trace.removeTraceWriter(self);
			}
			finally
			{
				// The shared instance is cleared in finally, so it is dropped even if
				// removeTraceWriter throws.
				self = null;
			}
		}
	}

	public void trace( int traceType, String string)
	{
		try
		{
			// Bits are tested from lowest upward, so type 6 (bits 2 and 4) is logged as warn; type
			// 0 is logged as fatal.
			if( traceType == 0 )
				logger.fatal(string);
			else if( (traceType & 1) != 0 )
				logger.error(string);
			else if( (traceType & 2) != 0 )
				logger.warn(string);
			else if( (traceType & 4) != 0 )
				logger.info(string);
			else if( (traceType & 8) != 0 )
				logger.debug(string);
			else if( (traceType & 0x10) != 0 || (traceType & 0x20) != 0 )
				logger.trace(string);
			else
				logger.log(Level.ALL, string);
		}
		catch(Throwable t)
		{
			// ignored
		}
	}
	
	public int getTraceLevel()
	{
		int level = 0;

		Level current = logger.getEffectiveLevel();
		// Each mask includes the bits of all more severe levels: WARN is 1|2 = 3, INFO 7, DEBUG
		// 15, TRACE 63 (adding 0x10 and 0x20), ALL 0xff; any unlisted level yields 0.
		if( current == Level.OFF ) level = 0;
		else if( current == Level.FATAL || current == Level.ERROR ) level = 1;
		else if( current == Level.WARN ) level = 3;
		else if( current == Level.INFO ) level = 7;
		else if( current == Level.DEBUG ) level = 15;
		else if( current == Level.TRACE ) level = 63;
		else if( current == Level.ALL ) level = 0xff;

		// currentLevel starts as OFF, so the first call with any other effective level logs the
		// change; the comparison is by identity.
		if( currentLevel != current ) 
		{
			currentLevel = current;
			logger.log(Level.INFO, new StringBuilder(50).append("[JCoAPI] Log4j trace level set to ").append(currentLevel).toString() );
			Trace.writeInfo(this);
		}

		return level;
	}
}
