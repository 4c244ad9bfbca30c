/*
 * Runs an interactive console menu of RFC client tests against a backend reached through SAP JCo.
 * main registers one data provider, builds a shared ClientTestConfig that holds the console
 * streams, and hands control to startUI. startUI lists each declared method whose name starts with
 * "run", asks for a destination, and invokes the chosen method by reflection. Each test stores its
 * name and function module in the config, calls prepareTest to resolve the destination, repository
 * and function, fills parameters, executes, and prints the results. The config object lives across
 * menu choices, so a destination resolved once is reused by later tests.
 */
package com.sap.conn.jco.support;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class JRfcTest 
{
	/**
	 * Holds the platform line separator, not a fixed CR/LF pair; prepareTest puts it in front of
	 * its prompt so the prompt starts on a fresh line.
	 */
	private static final String CRLF = System.getProperty("line.separator");

	/**
	 * Mutable state shared by the menu, the config screen and every test; each run* method
	 * overwrites testName and functionName, while the destination fields carry over from one test
	 * to the next.
	 */
	private static final class ClientTestConfig
	{
		String testName;
		int numberOfCalls;
		
		/**
		 * prepareTest only prompts while this is null, and askForTestDestination sets it before
		 * each test, so once a lookup succeeds later tests skip the prompt in prepareTest.
		 */
		JCoDestination clientDestination;
		String clientDestinationName;
		
		/**
		 * Replaced by each prepareTest call; tests read function only after prepareTest has set it
		 * for their own functionName.
		 */
		JCoRepository rep = null;
		JCoFunction function = null;
		String functionName = null;
		
		PrintWriter out;
		BufferedReader in;
	}

	/**
	 * Sends user-chosen METHOD, MESSAGETYPE and PARAMETER values to RFC_RAISE_ERROR and reports a
	 * JCoException from execute as the successful outcome.
	 */
	private static void runRfcRaiseError(ClientTestConfig cfg) throws AbortException, JCoException {

		cfg.testName = "RFC Raise Error Test";
		cfg.functionName = "RFC_RAISE_ERROR";
		
		prepareTest(cfg);
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();
		
		String  method         = Test.ask(cfg.out, cfg.in, "Enter method",                        "2");
		String  messageType    = Test.ask(cfg.out, cfg.in,  "Enter message type",                  "E");
		String  parameter      = Test.ask(cfg.out, cfg.in,  "Enter parameter (empty - <enter>)",   "");

		// All three values go in as the raw strings typed by the user; any conversion to the field
		// types is left to JCo's setValue.
		cfg.function.getImportParameterList().setValue("METHOD", method);
		cfg.function.getImportParameterList().setValue("MESSAGETYPE", messageType);
		cfg.function.getImportParameterList().setValue("PARAMETER", parameter);
		
		// If execute returns without an exception, no success line is printed; only the closing
		// banner follows.
		try	{
			cfg.function.execute(cfg.clientDestination);
		}
		catch (JCoException e) {		// the raised error is the expected outcome
			cfg.out.println("Test success, thrown exception was " + e.toString());
		}

		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName + " finished");
		cfg.out.println();
		cfg.out.println();

	}

	/**
	 * Calls RFC_SYSTEM_INFO and prints the fields of its RFCSI_EXPORT structure, after first
	 * printing the destination's own attributes.
	 */
	private static void runSystemInfo(ClientTestConfig cfg) throws AbortException, JCoException {

		cfg.testName = "System Info";
		cfg.functionName = "RFC_SYSTEM_INFO";
		
		prepareTest(cfg);

		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();
		
		// Printed before execute, so the destination details still appear when the call throws.
		printDestinationInfo(cfg.out, cfg.clientDestination);
				
		cfg.function.execute(cfg.clientDestination);
	
		JCoStructure sysInfo = cfg.function.getExportParameterList().getStructure("RFCSI_EXPORT");
		cfg.out.println();
		cfg.out.println("SAP System information:");
		cfg.out.print("Destination        ");
		cfg.out.println(sysInfo.getString("RFCDEST"));
		cfg.out.print("Host               ");
		cfg.out.println(sysInfo.getString("RFCHOST"));
		cfg.out.print("System ID          ");
		cfg.out.println(sysInfo.getString("RFCSYSID"));
		cfg.out.print("Database           ");
		cfg.out.println(sysInfo.getString("RFCDATABS"));
		cfg.out.print("DB Host            ");
		cfg.out.println(sysInfo.getString("RFCDBHOST"));
		cfg.out.print("DB System          ");
		cfg.out.println(sysInfo.getString("RFCDBSYS"));
		cfg.out.print("SAP Release        ");
		cfg.out.println(sysInfo.getString("RFCSAPRL"));
		// The kernel release is printed only when the returned structure's metadata has that
		// field, so a structure without it gives no lookup on a missing name.
		if (sysInfo.getMetaData().hasField("RFCKERNRL"))
		{
			cfg.out.print("SAP Kernel Release ");
			cfg.out.println(sysInfo.getString("RFCKERNRL"));
		}
		cfg.out.print("RFC Protocol       ");
		cfg.out.println(sysInfo.getString("RFCPROTO"));
		cfg.out.print("Characters         ");
		cfg.out.println(sysInfo.getString("RFCCHARTYP"));
		cfg.out.print("Integers           ");
		cfg.out.println(sysInfo.getString("RFCINTTYP"));
		cfg.out.print("Floating P.        ");
		cfg.out.println(sysInfo.getString("RFCFLOTYP"));
		cfg.out.print("SAP Machine Id     ");
		cfg.out.println(sysInfo.getString("RFCMACH"));
		cfg.out.print("Timezone           ");
		cfg.out.println(sysInfo.getString("RFCTZONE"));

		cfg.out.println();
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName + " finished");
		cfg.out.println();
		cfg.out.println();
	}

	/**
	 * Must be called after testName and functionName are set: functionName selects the function
	 * module, and testName appears in the failure message.
	 */
	static void prepareTest(ClientTestConfig cfg) throws AbortException, JCoException {
		
		// Re-prompts until a destination lookup succeeds; an empty name throws AbortException,
		// which startUI receives wrapped in an InvocationTargetException.
		while (cfg.clientDestination == null) {
			cfg.clientDestinationName = Test.ask(cfg.out, cfg.in, CRLF + "client destination name (<enter> for exit).....:", "");
			if (cfg.clientDestinationName.length() == 0)
				throw new AbortException();

			try	{
				cfg.clientDestination = JCoDestinationManager.getDestination(cfg.clientDestinationName);
			}
			catch (Exception e) {
				Test.displayException(cfg.out, e);
				cfg.clientDestinationName = null;
			}
		}

		try	{			
			// Repository and function are fetched on every call, so switching tests always yields
			// a fresh function object with empty parameters.
			cfg.rep = cfg.clientDestination.getRepository();
			cfg.function = cfg.rep.getFunction(cfg.functionName);
		}
		catch (JCoException ex) {
			cfg.out.println("Preparation for " + cfg.testName + " failed, error message:");
			cfg.out.println();
			Test.displayException(cfg.out, ex);
			// The error is printed here and then rethrown; startUI prints it a second time when it
			// unwraps the reflective call.
			throw ex;
		}
	}

	/**
	 * Calls STFC_CONNECTION a user-chosen number of times, sending a fixed REQUTEXT and printing
	 * the echoed and response texts.
	 */
	private static void runConnectionTest(ClientTestConfig cfg) throws AbortException, JCoException {

		cfg.testName = "CONNECTION_TEST";
		cfg.functionName = "STFC_CONNECTION";
		
		prepareTest(cfg);
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();

		try	{
			// Any input that does not parse as an int, such as "abc", falls back to one call.
			String numberOfCallsStr = Test.ask(cfg.out, cfg.in, "Enter numer of calls ", "1");
			cfg.numberOfCalls = Integer.parseInt(numberOfCallsStr);
		}
		catch (Exception e) {
			cfg.numberOfCalls = 1;
		}
		
		cfg.out.println();
		cfg.out.println("Number of calls " + cfg.numberOfCalls);

		// A count of zero or less makes the loop skip every call, so only the banners print.
		for (int numberOfCall = 0; numberOfCall < cfg.numberOfCalls; numberOfCall++) {
			
			JCoParameterList imports = cfg.function.getImportParameterList();
			// REQUTEXT is set again on each pass, immediately before execute.
			imports.setValue("REQUTEXT",       "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890");
			cfg.function.execute(cfg.clientDestination);
			
			JCoParameterList exports = cfg.function.getExportParameterList();
			cfg.out.println("Import Parameter REQUTEXT: " + imports.getString("REQUTEXT"));
			cfg.out.println();
			cfg.out.println("Export Parameter ECHOTEXT: " + exports.getString("ECHOTEXT"));
			cfg.out.println("Export Parameter RESPTEXT: " + exports.getString("RESPTEXT"));
	
			// Pauses only while calls remain: with 3 calls the user is prompted after the first
			// and second calls but not after the third.
			if (cfg.numberOfCalls > numberOfCall + 1)
				Test.ask(cfg.out, cfg.in, "Hit return key for next RFC call", null);
		}

		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName + " finished");
		cfg.out.println();
		cfg.out.println();
	}

	/**
	 * Drives STFC_PERFORMANCE: the four lengths are row counts, LGIT* for the import tables this
	 * side fills and LGET* for the export tables the backend is asked to return.
	 */
	private static void runPerformanceTest(ClientTestConfig cfg) throws AbortException, JCoException {

		cfg.testName = "PERFORMANCE_TEST";
		cfg.functionName = "STFC_PERFORMANCE";
		
		prepareTest(cfg);
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("         SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();
		
		// Defaults ask for 0 rows of the 0332 tables and 1000 rows of the 1000 tables in each
		// direction.
		int LGET0332 = Test.askInt(cfg.out, cfg.in, "Enter the length of the LGET0332 ",    0);
		int LGET1000 = Test.askInt(cfg.out, cfg.in, "Enter the length of the LGET1000 ", 1000);
		int LGIT0332 = Test.askInt(cfg.out, cfg.in, "Enter the length of the LGIT0332 ",    0);
		int LGIT1000 = Test.askInt(cfg.out, cfg.in, "Enter the length of the LGIT1000 ", 1000);
		
		cfg.numberOfCalls = Test.askInt(cfg.out, cfg.in, "Enter numer of calls ", 1);
		
		for (int numberOfCall = 0; numberOfCall < cfg.numberOfCalls; numberOfCall++) {
		
			JCoParameterList imports = cfg.function.getImportParameterList(); 
			imports.setValue("LGET0332",    LGET0332);
			imports.setValue("LGET1000",    LGET1000);
			imports.setValue("LGIT0332",    LGIT0332);
			imports.setValue("LGIT1000",    LGIT1000);
			imports.setValue("CHECKTAB",    "X");
		
			JCoParameterList tables = cfg.function.getTableParameterList();
			// The row counts are read back from the import list, so the tables are sized by the
			// values as stored in the parameters.
			fillTable(tables.getTable("ITAB0332"),  imports.getInt("LGIT0332"));
			fillTable(tables.getTable("ITAB1000"),  imports.getInt("LGIT1000"));
		
			cfg.function.execute(cfg.clientDestination);
	
			JCoParameterList exports = cfg.function.getExportParameterList();
			cfg.out.println("Import Parameter CHECKTAB: " + imports.getValue("CHECKTAB"));
			cfg.out.println("Import Parameter LGIT0332: " + imports.getValue("LGIT0332"));
			cfg.out.println("Import Parameter LGIT1000: " + imports.getValue("LGIT1000"));
			cfg.out.println("Import Parameter LGET0332: " + imports.getValue("LGET0332"));
			cfg.out.println("Import Parameter LGET1000: " + imports.getValue("LGET1000"));
			cfg.out.println();
			cfg.out.println("Export Parameter EXITCODE: " + exports.getValue("EXITCODE"));
			cfg.out.println("Export Parameter TEXT0332: '" + exports.getValue("TEXT0332") + "'");
			cfg.out.println("Export Parameter TEXT1000: '" + exports.getValue("TEXT1000") + "'");
			cfg.out.println();
	
			// Each table is checked against its own count; the import tables are checked after
			// execute, so the result reflects their contents at that point.
			cfg.out.println(checkTable("Export", tables.getTable("ETAB0332"), "0332", 
				imports.getInt("LGET0332"), imports.getString("CHECKTAB")));
			cfg.out.println(checkTable("Export", tables.getTable("ETAB1000"), "1000", 
				imports.getInt("LGET1000"), imports.getString("CHECKTAB")));
			cfg.out.println(checkTable("Import", tables.getTable("ITAB0332"), "0332", 
				imports.getInt("LGIT0332"), imports.getString("CHECKTAB")));
			cfg.out.println(checkTable("Import", tables.getTable("ITAB1000"), "1000", 
				imports.getInt("LGIT1000"), imports.getString("CHECKTAB")));
	
			if (cfg.numberOfCalls > numberOfCall + 1)
				Test.ask(cfg.out, cfg.in, "Hit return key for next RFC call", null);
		}
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName + " finished");
		cfg.out.println();
		cfg.out.println();
	}

	/**
	 * Calls STFC_STRUCTURE with a fixed IMPORTSTRUCT, copies the same record into RFCTABLE, and
	 * prints the import, export and table parameter lists after each call.
	 */
	private static void runStructureTest(ClientTestConfig cfg) throws AbortException, JCoException {
	
		cfg.testName = "STRUCTURE_TEST";
		cfg.functionName = "STFC_STRUCTURE";
		
		prepareTest(cfg);

		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();
		
		cfg.numberOfCalls = Test.askInt(cfg.out, cfg.in, "Enter numer of calls ", 1);
		
		for (int numberOfCall = 0; numberOfCall < cfg.numberOfCalls; numberOfCall++) {
		
			// The structure is fetched from the import list on each pass and all of its listed
			// fields are set again before execute.
			JCoStructure istruct = cfg.function.getImportParameterList().getStructure("IMPORTSTRUCT");
			
			istruct.setValue("RFCFLOAT",   1000000.0);
			istruct.setValue("RFCCHAR1",   "A");
			istruct.setValue("RFCINT2",    1000);
			istruct.setValue("RFCINT1",    10);
			istruct.setValue("RFCCHAR4",   "EXT.");
			istruct.setValue("RFCINT4",    100000);
			istruct.setValue("RFCHEX3",    new byte[]{49,50,51});
			istruct.setValue("RFCCHAR2",   "BC");
			istruct.setValue("RFCTIME",    "124500");
			istruct.setValue("RFCDATE",    "19960924");
			istruct.setValue("RFCDATA1",   "01234567890123456789012345678901234567890123456789");
			istruct.setValue("RFCDATA2",   "01234567890123456789012345678901234567890123456789");
		
			JCoTable tab = cfg.function.getTableParameterList().getTable("RFCTABLE");
			// Fills RFCTABLE from the structure's values, so the table parameter carries the same
			// data as IMPORTSTRUCT.
			tab.copyFrom(istruct);
			
			cfg.function.execute(cfg.clientDestination);
	
			cfg.out.println("Import Parameter IMPORTSTRUCT:");
			cfg.out.println();
			// Index 0 is passed each time, so only the first parameter of each list is printed,
			// recursing into its fields or rows.
			displayParameters(cfg.out, cfg.function.getImportParameterList(), 0, true);
		
			cfg.out.println("\nExport Parameter ECHOSTRUCT:");
			cfg.out.println();
			displayParameters(cfg.out, cfg.function.getExportParameterList(), 0, true);
		
			cfg.out.println();
			cfg.out.println("Internal Table RFCTABLE:");
			displayParameters(cfg.out, cfg.function.getTableParameterList(), 0, true);
			
			if (cfg.numberOfCalls > numberOfCall + 1)
				Test.ask(cfg.out, cfg.in, "Hit return key for next RFC call", null);
		}
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName + " finished");
		cfg.out.println();
		cfg.out.println();
	}

	/**
	 * Sends STFC_WRITE_TO_TCPIC as a transactional call under a new TID per iteration, with TID
	 * states kept in the file trfctest.tid by TidManager.
	 */
	private static void runTranRfcTest(ClientTestConfig cfg) throws AbortException, JCoException {

		TidManager tidManager = new TidManager("trfctest.tid");
		
		cfg.testName = "TRANSACTIONAL_RFC";
		cfg.functionName = "STFC_WRITE_TO_TCPIC";
		
		prepareTest(cfg);

		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();
		
		cfg.numberOfCalls = Test.askInt(cfg.out, cfg.in, "Enter numer of calls ", 1);
		
		for (int numberOfCall = 0; numberOfCall < cfg.numberOfCalls; numberOfCall++) {
		
			JCoTable tcpicdat = cfg.function.getTableParameterList().getTable("TCPICDAT");
			// Ten lines are appended per iteration; each line carries its row number and the call
			// number, so the rows of different calls can be told apart.
			for (int i = 0; i < 10; i++) {
				tcpicdat.appendRow();
				tcpicdat.setValue("LINE", "Line No " + i + " ASYN-Test - " + numberOfCall + " :  12345678901234567890123456789012");
			}
			
			String tid = cfg.clientDestination.createTID();
			// The TID is recorded as CREATED before the call, so a failed execute leaves it
			// unconfirmed in the TID file, to be retried with the same TID.
			tidManager.update_TID(tid, "CREATED");
		
			cfg.function.execute(cfg.clientDestination, tid);
			// CONFIRMED is written only after execute returns; confirmTID then releases the TID on
			// the destination.
			tidManager.update_TID(tid, "CONFIRMED");
			cfg.clientDestination.confirmTID(tid);
			
			if (cfg.numberOfCalls > numberOfCall + 1)
				Test.ask(cfg.out, cfg.in, "Hit return key for next RFC call", null);
		}
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName + " finished");
		cfg.out.println();
		cfg.out.println();
	}


	private static void xrunGenericCall(ClientTestConfig cfg) throws AbortException, JCoException {

		cfg.testName = "Generic call";
		cfg.functionName = "RFC_PING";
		
		prepareTest(cfg);
		
        String functionName = null;
        while (functionName == null) {
    		functionName = Test.ask(cfg.out, cfg.in, "Which function module you'd like test? ('exit' for exit)", cfg.functionName);
    		if (functionName.equalsIgnoreCase("exit"))
    			throw new AbortException();

    		// get the function
    		try {
   	    		JCoFunction function = cfg.rep.getFunction (functionName);
    	    	cfg.function = function;
    	    	cfg.functionName = functionName;
    		}
    		catch (JCoException e) {
    			if (e.getGroup() == 123) {
    				cfg.out.println("Error: the function " + functionName + " was not found in " + cfg.rep.getName());
    				functionName = null;
    			}
    			else
    				throw e;
    		}
        }    		
		
		cfg.out.println();
		cfg.out.println();
		cfg.out.println("SAP JCo TEST - " + cfg.testName);
		cfg.out.println();
		cfg.out.println();
	}
	
	static void displayParameters(ClientTestConfig cfg, boolean importsOnly, boolean modify)
	{
	}

	// ------------------------------------------------------------------
	// -------------- START - help function -----------------------------
	// ------------------------------------------------------------------
	
	private static void printDestinationInfo(PrintWriter out, JCoDestination d) {
		
		// Name and type are always printed; each further attribute prints only when non-null, so
		// unset attributes produce no line.
		out.println("Destiantion information:");
		out.print("destination ");
		out.println(d.getDestinationName());
		out.print("type        ");
		out.println("" + d.getType());
		
		if (d.getClient() != null) {
			out.print("client      ");
			out.println(d.getClient());
		}
		if (d.getUser() != null) {
			out.print("user        ");
			out.println(d.getUser());
		}
		if (d.getAliasUser() != null) {
			out.print("alias user  ");
			out.println(d.getAliasUser());
		}
		if (d.getLanguage() != null) {
			out.print("language    ");
			out.println(d.getLanguage());
		}
		if (d.getLogonCheck() != null) {
			out.print("logon check ");
			out.println(d.getLogonCheck());
		}
	
		if (d.getApplicationServerHost() != null) {
			out.print("ashost      ");
			out.println(d.getApplicationServerHost());
		}
		if (d.getSystemNumber() != null) {
			out.print("sysnr       ");
			out.println(d.getSystemNumber());
		}
		if (d.getMessageServerHost() != null) {
			out.print("mshost      ");
			out.println(d.getMessageServerHost());
		}
		if (d.getMessageServerService() != null) {
			out.print("msserv      ");
			out.println(d.getMessageServerService());
		}

		if (d.getLogonGroup() != null) {
			out.print("group       ");
			out.println(d.getLogonGroup());
		}
		if (d.getR3Name() != null) {
			out.print("r3name      ");
			out.println(d.getR3Name());
		}

		if (d.getGatewayHost() != null) {
			out.print("gwhost      ");
			out.println(d.getGatewayHost());
		}
		if (d.getGatewayService() != null) {
			out.print("gwserv      ");
			out.println(d.getGatewayService());
		}
	}		
	
	/**
	 * Builds a one-line verdict for one table: first the row count against len, then, only when
	 * checkTab is "Y" in any case, each cell against the digit pattern that fillTable writes.
	 */
	private static String checkTable(String iType, JCoTable tab, String type, 
		int len, String checkTab) {
	
		int numberOfRows = tab.getNumRows();
		String returnMess = iType + " table (length " + type + "):";
		// A count mismatch ends the check at once; contents are not examined.
		if (numberOfRows != len)
			returnMess += "  ERROR:  #Lines = " + numberOfRows + "  Expected: " + len;
		else {
			// Uppercasing with Locale.ENGLISH keeps "y" matching under any default locale; any
			// other value reports OK without reading a cell.
			if (!checkTab.toUpperCase(Locale.ENGLISH).equals("Y"))
				returnMess += "  #Lines = " + numberOfRows + ": OK,  Contents: NO CHECK";
			else {
				// An empty table passes with zero rows to inspect and falls through to the OK
				// message.
				if (tab.isEmpty())
					;	// just to return ok
				else {
					int pos = 0;
					int value = 0;
					String errorMess = "";
					for (int i = 0; i < numberOfRows; i++) {
						tab.setRow(i);
						for (int j = 0; j < tab.getNumColumns(); j++) {
							String field = tab.getString(j);
							// Column 0 holds a 40-character header from fillTable, so its digit
							// check starts at position 40; every other column is checked from
							// position 0.
							pos = j == 0 ? 40 : 0;
							for (int k = pos; k < field.length(); k++) {
								// The expected character is the position's last digit: position 43
								// must hold "3" and position 40 must hold "0".
								value = k % 10;
								if (field.substring(k, k+1).equals(String.valueOf(value))) {
									continue;
								}
								else {
									errorMess = " ERROR at line " + (i+1) + " position " + k + ": " + " " +field.substring(k, k+1) + "/" + value; 
									return returnMess += errorMess;
								}
							}
							// A field shorter than its declared column length is reported at the
							// first missing position; e.g. a 1000-long column returned with 998
							// characters gives position 998 and expected digit 8, and a column 0
							// shorter than 40 gives position 40 and expected 0.
							if (field.length() < tab.getMetaData().getLength(j)) {
								errorMess = " ERROR at line " + (i+1) + " position " + (j == 0 && field.length() < 40 ? 40 : field.length()) + ": " +  " " + " " + "/" + (j == 0 && field.length() < 40 ? 0 : (field.length() % 10));
								return returnMess += errorMess;
							}
						}
					}
				}
				returnMess += "  #Lines = " + numberOfRows + ": OK,  Contents: OK";
			}
		}

		return returnMess;
	}
	
	/**
	 * Writes len rows of a fixed pattern that checkTable can verify: column 0 starts with a header
	 * padded to 40 characters, then digits; the other columns are digits from position 0.
	 */
	private static void fillTable(JCoTable tab, int len) {
		int i, j, k;
		// A len below 1 returns before deleteAllRows, so the table keeps whatever rows it already
		// had.
		if (len < 1)
			return;

		// Clearing first makes the row count exactly len, which checkTable then compares against
		// the same value.
		tab.deleteAllRows();
		tab.appendRows(len);

		StringBuilder sb_field;
		for (i = 0; i < len; i++) {
			tab.setRow(i);

			// The header carries the record length and the 1-based row number, e.g. "Line Length:
			// 1000 Line No.: 1", and is padded with spaces up to 40 characters.
			sb_field = new StringBuilder("Line Length: " + tab.getRecordMetaData().getRecordLength() + " Line No.: " + (i + 1));
			for (j = sb_field.length(); j < 40; j++)
				sb_field.append(" ");

			int pos = 0;
			for (j = 0; j < tab.getNumColumns(); j++) {
				if (j == 0)
					pos = 40;
				else {
					pos = 0;
					sb_field = new StringBuilder("");
				}
				// Appends the digit k % 10 for each position up to the column length; a 45-long
				// column 0 becomes the 40-character header plus "01234".
				for (k = pos; k < tab.getMetaData().getLength(j); k++)
					sb_field.append(String.valueOf(k % 10));

				tab.setValue(j, sb_field.toString());
			}
			
		}
	}
	
	
	/**
	 * Prints the field at index of input by its metadata type, recursing into each row and column
	 * of a table and each field of a structure; scalar fields print as name and value, or value
	 * only when displayText is false.
	 */
	protected static void displayParameters(PrintWriter out, JCoRecord input, int index, boolean displayText) {
		switch (input.getMetaData().getType(index)) {
			case JCoMetaData.TYPE_TABLE :
				JCoTable table = input.getTable(index);
				if (!table.isEmpty()) {
					// firstRow positions the table cursor so the recursive calls, which read
					// through the table as a record, see row i; nextRow then moves the cursor
					// along.
					table.firstRow(); // go to the first row to set the pointer
					for (int i = 0; i < table.getNumRows(); i++) {
						if (displayText) {
							out.println();
							out.println("\nLine No.: " + (i+1));
						}
						for (int j = 0; j < table.getNumColumns(); j++) {
							displayParameters(out, table, j, displayText);
						}
						table.nextRow(); // go to the next row and move the pointer
					}
				}
				break;
			case JCoMetaData.TYPE_STRUCTURE:
				JCoStructure struct = input.getStructure(index);
				for (int j = 0; j < struct.getFieldCount(); j++) {
					displayParameters(out, struct, j, displayText);
				}
				break;
			// A type of -1 is reported as invalid instead of being read as a value.
			case -1:
				out.println("Parameter " + input.getMetaData().getName(index) + " has invalid type " + input.getMetaData().getType(index));
				break;
			default:
				if (displayText)
					out.println(input.getMetaData().getName(index) + ": " + input.getString(index));
				else
					out.println(input.getString(index));
		}
	}
	
	/**
	 * Collects each declared method of this class whose name starts with "run"; startUI uses this
	 * one list both to print the menu numbers and to resolve the chosen number, so the two always
	 * agree.
	 */
	private static List<Method> getAvailableTests() {
		Method methods[] = JRfcTest.class.getDeclaredMethods();
		List<Method> availableTests = new ArrayList<Method>();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("run")) {
				availableTests.add(methods[i]);
			}
		}
		return availableTests;
	}
	
	/**
	 * Offers the known client destinations and loops until a name resolves or the user gives an
	 * empty name; on success it stores both destination and name in cfg.
	 */
	private static String askForTestDestination(ClientTestConfig cfg, SimpleDataProviderImpl ddpi) {
		List<String> availableDests = ddpi.getAvailableClientDestinations();
  	    String destName = null;
  	    while (destName == null) {
  	    	if (!availableDests.isEmpty()) {
  	    		cfg.out.println("   Available destinations are:");
  	    		cfg.out.print("   ");
  	    		for (Iterator<String> availableDestIt = availableDests.iterator(); availableDestIt.hasNext(); ) {
  	    			cfg.out.print(availableDestIt.next());
  	    			if (availableDestIt.hasNext())
  	    				cfg.out.print(",");
  	    		}
  	    		cfg.out.println();
  	    	}
  	    	
  	    	destName = Test.ask(cfg.out, cfg.in, "Enter the destination name:", cfg.clientDestinationName);
  	    	// An empty answer ends the loop with cfg unchanged, so prepareTest later asks for the
  	    	// destination itself if none is set.
  	    	if (destName.length() > 0) {
	  			try {
	  	   	    	JCoDestination dest = JCoDestinationManager.getDestination(destName);
	  	   	    	cfg.clientDestination = dest;
	  	   	    	cfg.clientDestinationName  = destName;
	    		}
	    		catch (JCoException e) {
	    			cfg.out.println("Cannot use destination " + destName + ", because of");
	    			Test.displayException(cfg.out, e);
	    			// Clearing the name keeps the loop going after a failed lookup.
	    			destName = null;
	    		}
  	    	}
  	    }
  	    return destName;
	}
	
  	/**
  	 * Main menu loop: it handles the previous answer first and then prints the menu and reads a
  	 * new one, so the first pass only shows the menu; "E" in any case ends it.
  	 */
  	private static void startUI(ClientTestConfig cfg, SimpleDataProviderImpl ddpi) {
  		List<Method> availableTests = getAvailableTests();
  		String answer = "";
  		while (!answer.equalsIgnoreCase("E")) {
	        if (answer.length() > 0) {
	        	try {
	        		// Only the first character is checked here, so any answer starting with C or c
	        		// opens the configuration screen.
	        		if (answer.charAt(0) == 'C' || answer.charAt(0) == 'c') {
	        			config(cfg);
	        		}
	        		else {
		        		// Menu numbers are 1-based: "2" selects list index 1; non-numeric input or
		        		// an out-of-range number throws and is reported by the generic catch
		        		// below.
		        		int testNumber = Integer.parseInt(answer) - 1;
		        		Method test = availableTests.get(testNumber);
		        		cfg.out.println();
		        		cfg.out.println("Test: " + test.getName().substring("run".length()));
		        		askForTestDestination(cfg, ddpi);
		        		// The run* methods are static and take only the config, so the call needs
		        		// no receiver and passes cfg as its single argument.
		        		test.invoke(null, new Object[] {cfg});
	        		}
	        	}
	        	catch (InvocationTargetException e) {
	        		// Exceptions thrown inside the test, including AbortException and
	        		// JCoException, arrive wrapped, so the target exception is unwrapped for
	        		// display.
	        		cfg.out.println();
	                Test.displayException(cfg.out, e.getTargetException());
	                cfg.out.println();
	        		answer = "";
	        	}
	        	catch (Exception e) {
	        		// Covers failures before or during the reflective call itself, such as a bad
	        		// menu number.
	        		cfg.out.println();
	                Test.displayException(cfg.out, e);
	                cfg.out.println();
	        		answer = "";
	        	}
	        }
	
	        cfg.out.println();
		    cfg.out.println("***********************************************");
		    cfg.out.println("*   Test cases for the client communication   *");
		    cfg.out.println("***********************************************");
		    cfg.out.println();
		    
		    int testIdx = 0;
		    // Numbers are printed with a pre-increment so they start at 1, matching the
		    // subtraction in the parse above.
		    for (Method testMethod : availableTests) {
		    	String testName = testMethod.getName().substring("run".length());
		    	cfg.out.print(++testIdx);
		    	cfg.out.print(": ");
		    	cfg.out.println(testName);
		    }
		    
		    cfg.out.println("C: configuration");
		    cfg.out.println("E: exit");
		    
		    answer = Test.ask(cfg.out, cfg.in, "choose a test, <C> for config or <E> for exit", "E");
        }
    }
  	
  	/**
  	 * Lets the user view and set the JCo trace level and path and the middleware RFC and CPIC
  	 * trace levels; values are read from JCo on each pass, so the menu shows what is actually in
  	 * effect.
  	 */
  	private static void config(ClientTestConfig cfg) {
  		String answer = "";
  		
  		String jcoTraceLevelCurr = JCo.getProperty("jco.trace_level");
  		String jcoTracePathCurr = JCo.getProperty("jco.trace_path");
  		String jrfcTraceLevelCurr = JCo.getMiddlewareProperty("jrfc.trace");
  		String cpicTraceLevelCurr = JCo.getMiddlewareProperty("cpic.trace");
  		
  		
  		// Missing properties get display defaults before the first prompt; these are only offered
  		// as prompt defaults and are not written back.
  		if (jcoTraceLevelCurr == null)
  			jcoTraceLevelCurr = "0";
  		if (jcoTracePathCurr == null)
  			jcoTracePathCurr = ".";
  		if (jrfcTraceLevelCurr == null)
  			jrfcTraceLevelCurr = "0";
  		if (cpicTraceLevelCurr == null)
  			cpicTraceLevelCurr = "0";

  		
  		// An answer of "R" in any case returns to startUI; an answer that matches no option just
  		// redraws the menu.
  		while (!answer.equalsIgnoreCase("R")) {
	  		if (answer.length() > 0) {

	  			if (answer.charAt(0) == '1') {
	  				cfg.out.println();
	  				answer = Test.ask(cfg.out, cfg.in, "enter JCo trace level", jcoTraceLevelCurr);
	  				try	{
	  					int level = Integer.parseInt(answer);
	  					// Levels are range-checked before being set: 0 to 10 for JCo, 0 to 1 for
	  					// RFC and 0 to 3 for CPIC; an out-of-range or non-numeric value is
	  					// reported and the property left unchanged.
	  					if (level < 0 || level > 10)
	  						throw new RuntimeException("level " + level + " is out of range. allowed are [0..10]");
	  					
	  					JCo.setProperty("jco.trace_level", answer);
	  				}
	  				catch (Exception e) {
	  					cfg.out.println();
	  					cfg.out.println("Exception thrown for your input (" + e.toString() + ")");
	  				}
	  			}
	  			else if (answer.charAt(0) == '2') {
	  				cfg.out.println();
	  				answer = Test.ask(cfg.out, cfg.in, "enter JCo trace path", jcoTracePathCurr);
	  				try	{
	  					JCo.setProperty("jco.trace_path", answer);
	  				}
	  				catch (Exception e) {
	  					cfg.out.println();
	  					cfg.out.println("Exception thrown for your input (" + e.toString() + ")");
	  				}
	  			}
	  			else if (answer.charAt(0) == '3') {
	  				cfg.out.println();
	  				answer = Test.ask(cfg.out, cfg.in, "enter RFC trace level", jrfcTraceLevelCurr);
	  				try	{
	  					int level = Integer.parseInt(answer);
	  					if (level < 0 || level > 1)
	  						throw new RuntimeException("level " + level + " is out of range. allowed are [0..1]");
	  					
	  					JCo.setMiddlewareProperty("jrfc.trace", answer);
	  				}
	  				catch (Exception e) {
	  					cfg.out.println();
	  					cfg.out.println("Exception thrown for your input (" + e.toString() + ")");
	  				}
	  			}
	  			else if (answer.charAt(0) == '4') {
	  				cfg.out.println();
	  				answer = Test.ask(cfg.out, cfg.in, "enter CPIC trace level", cpicTraceLevelCurr);
	  				try	{
	  					int level = Integer.parseInt(answer);
	  					if (level < 0 || level > 3)
	  						throw new RuntimeException("level " + level + " is out of range. allowed are [0..3]");
	  					
	  					JCo.setMiddlewareProperty("cpic.trace", answer);
	  				}
	  				catch (Exception e) {
	  					cfg.out.println();
	  					cfg.out.println("Exception thrown for your input (" + e.toString() + ")");
	  				}
	  			}
	  		}
	  		
	  		
	  		// Re-reading after each change means a value JCo rejected or altered shows as JCo
	  		// holds it, not as typed.
	  		jcoTraceLevelCurr = JCo.getProperty("jco.trace_level");
	  		jcoTracePathCurr = JCo.getProperty("jco.trace_path");
	  		jrfcTraceLevelCurr = JCo.getMiddlewareProperty("jrfc.trace");
	  		cpicTraceLevelCurr = JCo.getMiddlewareProperty("cpic.trace");
	  		
	  		
	  		if (jcoTraceLevelCurr == null)
	  			jcoTraceLevelCurr = "0";
	  		// An unset path is shown with a descriptive text here, unlike the "." used as the
	  		// prompt default before the first redraw.
	  		if (jcoTracePathCurr == null)
	  			jcoTracePathCurr = "not specified => stdout";
	  		if (jrfcTraceLevelCurr == null)
	  			jrfcTraceLevelCurr = "0";
	  		if (cpicTraceLevelCurr == null)
	  			cpicTraceLevelCurr = "0";

	  		cfg.out.println();
		    cfg.out.println("***********************************************");
		    cfg.out.println("*   Test cases for the client communication   *");
		    cfg.out.println("***********************************************");
		    cfg.out.println();
		    
		    cfg.out.println("1. JCo trace level [" + jcoTraceLevelCurr + "]");
		    cfg.out.println("2. JCo trace path [" + jcoTracePathCurr + "]");
		    cfg.out.println("3. RFC trace level [" + jrfcTraceLevelCurr + "]");
		    cfg.out.println("4. CPIC trace level [" + cpicTraceLevelCurr + "]");
		    cfg.out.println();
		    cfg.out.println("R - return to the main menu");

		    answer = Test.ask(cfg.out, cfg.in, "enter a number or <R> to return", "R");
  		}
  	}

	// ------------------------------------------------------------------
	// -------------- END   - help function -----------------------------
	// ------------------------------------------------------------------
	
  	public static void main(String[] args) throws Exception {
		// Auto-flush is on so each prompt appears before the program blocks on console input.
		PrintWriter out = new PrintWriter(System.out, true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
        SimpleDataProviderImpl ddpi = new SimpleDataProviderImpl(out, in);
        // The same provider is registered for destinations and servers, and this happens before
        // any JCoDestinationManager lookup that depends on it.
        Environment.registerDestinationDataProvider(ddpi);
        Environment.registerServerDataProvider(ddpi);
    	
        ClientTestConfig cfg = new ClientTestConfig();
        cfg.out = out;
        cfg.in = in;
        
	    startUI(cfg, ddpi);
	}
}
