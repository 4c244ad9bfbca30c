/*
 * Console helpers: ask prompts and reads one trimmed line with a fallback default, askInt parses
 * such an answer as an int, and displayException prints a throwable's details, adding group and
 * key for JCo exceptions.
 */
package com.sap.conn.jco.support;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class Test {

	/**
	 * The prompt is flushed before the blocking read so it appears first. An empty line, end of
	 * input or an IOException all return def_answer, which may be null, and a blank default is not
	 * shown in brackets.
	 */
	public static String ask(PrintWriter out, BufferedReader in, String question, String def_answer)
	{
		if(def_answer != null && def_answer.trim().length()>0)
			out.print(question+" ["+def_answer+"] :");
		else
			out.print(question+" :");
		out.flush();
		String answer = "";
		try{answer = in.readLine(); if(answer != null)answer = answer.trim();}catch(IOException ex){answer = "";}

		// if no answer -> use default
		if (answer == null || answer.length() == 0)
		 answer = def_answer;

		return answer;
	}
	
	/**
	 * An answer that does not parse, such as "abc", falls back to def_answer.
	 */
	public static int askInt(PrintWriter out, BufferedReader in, String question, int def_answer)
	{
		int answer = 0;
		try{ 
			answer = Integer.parseInt(ask(out, in, question, String.valueOf(def_answer)));
		}
		catch(Exception e)
		{
			answer = def_answer;
		}

		return answer;
	}
	
	protected static void displayException(PrintWriter out, Throwable ex)
	{
		if( ex instanceof JCoException )
		{
			out.println("JCoException occured:");
			out.println("   Group:"+ ((JCoException) ex).getGroup());
			out.println("   Key:"+ ((JCoException) ex).getKey());
			out.println("   Message:"+ ((JCoException) ex).getMessage());
		}
		else if ( ex instanceof JCoRuntimeException )
		{
			out.println("JCoRuntimeException occured:");
			out.println("   Group:"+ ((JCoRuntimeException) ex).getGroup());
			out.println("   Key:"+ ((JCoRuntimeException) ex).getKey());
			out.println("   Message:"+ ((JCoRuntimeException) ex).getMessage());
		}
		else 
		{
			out.println(ex.getClass().getName() + " occured:");
			out.println("   Message:"+ex.getMessage());
		}
		out.flush();
	
	}

}
