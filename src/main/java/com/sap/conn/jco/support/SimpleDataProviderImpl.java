/*
 * Supplies connection settings for client destinations and servers, caching each set in an
 * in-memory map keyed by name and filling the map on first request. On a miss it reads
 * NAME.jcoDestination or NAME.jcoServer from the current working directory as a properties file.
 * It then shows the values on the console and lets the user keep them or enter new ones; with no
 * readable file it prompts for every value. The resulting set is cached and returned unchanged on
 * later calls, saveAll writes every cached set back to its file, and replacing or deleting an
 * entry through the set methods notifies the registered listener.
 */
package com.sap.conn.jco.support;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SimpleDataProviderImpl implements DestinationDataProvider, ServerDataProvider {
	/**
	 * File-name endings that mark a stored destination or server configuration; the part of the
	 * file name before them is the configuration name.
	 */
	private static String DESTINATION_FILES_SUFFIX = ".jcoDestination";
	private static String SERVER_CFG_FILES_SUFFIX = ".jcoServer";
	DestinationDataEventListener ddel=null;
	ServerDataEventListener sdel=null;
	/**
	 * Caches filled by the get methods; a name present here is answered from the map without
	 * reading its file or prompting again.
	 */
	Map<String, Properties> destProps = new HashMap<String, Properties>();
	Map<String, Properties> servProps = new HashMap<String, Properties>();
	
	/**
	 * Console used for every prompt and display; in supplies the answers read through Test.ask.
	 */
	PrintWriter out;
	BufferedReader in;
	
	public SimpleDataProviderImpl(PrintWriter out, BufferedReader in ) {
		this.out = out;
		this.in = in;
	}
	

	public List<String> getAvailableServerConfigurations() {
		return getAvailableFileNameWithExtention(SERVER_CFG_FILES_SUFFIX);
	}

	public List<String> getAvailableClientDestinations() {
		return getAvailableFileNameWithExtention(DESTINATION_FILES_SUFFIX);
	}

	/**
	 * Lists the current working directory and returns the names of files ending with the given
	 * suffix, cut at the suffix's first occurrence, so "BIN.jcoDestination" gives "BIN". The list
	 * is empty when nothing matches or when File.list returns null because the directory cannot be
	 * listed.
	 */
	private List<String> getAvailableFileNameWithExtention(final String extention) {
		File currDir = new File(".");
		String[] servers = currDir
				.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(extention);
					}
				});
		List<String> availableServers = new ArrayList<String>();
		if (servers != null) {
			for (int i = 0; i < servers.length; i++) {
				availableServers.add(servers[i].substring(0, servers[i].indexOf(extention)));
			}
		}
		return availableServers;
	}
	
	/**
	 * Returns the cached set when there is one; otherwise builds it from the file and the console
	 * and caches it, so the dialogue runs at most once per name while the entry stays in the map.
	 */
	public Properties getDestinationProperties(String destinationName) {
		Properties p = destProps.get(destinationName);
		if(p == null)
		{
			p = new Properties();
			
			//try to load
			File destDataFile = new File(destinationName+DESTINATION_FILES_SUFFIX);
			// A missing file leaves p empty, which sends control to the full prompt below.
			if(destDataFile.exists()){
			FileInputStream fs=null;
			try {
				fs = new FileInputStream(destDataFile);
				p.load(fs);
			}catch(Exception e) {
				// An unreadable or partly read file counts as absent: clearing p makes the
				// dialogue ask for every value instead of keeping half-loaded ones.
				p.clear();
			}finally{
				if(fs != null){
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}}
			
			if(! p.isEmpty() ){
				out.println("Loaded properties for the destination "+destinationName);
				displayDestionationData(destinationName,p);
				// Only an exact upper-case N leads to re-entry, with the loaded values offered as
				// defaults; an empty answer takes the default Y, and any other answer keeps the
				// loaded set.
				if(Test.ask(out, in, "use this parameters (Y/N)", "Y").equals("N"))
				p = askForDestionationData(p,destinationName);
			}else{
				p = askForDestionationData(p,destinationName);
			}
						
			// This is the first insertion for the name, so put returns null and no updated event
			// is sent.
			setDestinationProperties(destinationName, p);
		}
		return p;
	}

	/**
	 * Same flow as getDestinationProperties, using the server suffix, the servProps cache and the
	 * server prompts.
	 */
	public Properties getServerProperties(String serverName) {
		Properties p = servProps.get(serverName);
		if(p == null)
		{
			p = new Properties();
			
			//try to load
			File serverDataFile = new File(serverName+SERVER_CFG_FILES_SUFFIX);
			if(serverDataFile.exists()){
			FileInputStream fs=null;
			try {
				fs = new FileInputStream(serverDataFile);
				p.load(fs);
			}catch(Exception e) {
				p.clear();
			}finally{
				if(fs != null){
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}}
			
			if(! p.isEmpty() ){
				out.println("Loaded properties for the server "+serverName);
				displayServerData(serverName,p);
				if(Test.ask(out, in, "use this parameters (Y/N)", "Y").equals("N"))
				p = askForServerData(p,serverName);
			}else{
				p = askForServerData(p,serverName);
			}
						
			setServerProperties(serverName, p);
		}
		return p;
	}

	
	public boolean supportsEvents() {
		return true;
	}

	/**
	 * A null set removes the entry and reports deleted; a non-null set replaces the entry and
	 * reports updated only when an earlier set existed. Both reporting paths call ddel directly,
	 * so a listener must be registered before a deletion or a replacement.
	 */
	void setDestinationProperties(String name, Properties p)
	{
		if(p == null){
			ddel.deleted(name);
			destProps.remove(name);
		}else
		{ 
			Properties removed = destProps.put(name, p);
			if(removed != null)
				ddel.updated(name);
		}
	}

	/**
	 * Server counterpart of setDestinationProperties with the same rules, reporting through sdel.
	 */
	void setServerProperties(String name, Properties p)
	{
		if(p == null){
			sdel.deleted(name);
			servProps.remove(name);
		}else
		{ 
			Properties removed=servProps.put(name, p);
			if(removed != null)
				sdel.updated(name);
		}
	}	
	
	public void setDestinationDataEventListener(DestinationDataEventListener eventListener) {
		this.ddel = eventListener;
	}


	public void setServerDataEventListener(ServerDataEventListener eventListener) {
		this.sdel = eventListener;
	}
	
	/**
	 * Writes every cached set to NAME plus its suffix in the current working directory, replacing
	 * the file's contents. A failure on one entry is printed and the loop goes on to the next, so
	 * the remaining files are still written.
	 */
	void saveAll(){
		Properties p;
		FileOutputStream fout = null;
		for(Map.Entry<String, Properties> entry : destProps.entrySet()){
			try {
				String name = entry.getKey();
				fout = new FileOutputStream(name+DESTINATION_FILES_SUFFIX,false);
				p = destProps.get(name);
				p.store(fout, "Destination data for "+name);
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fout != null)
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		
		for(Map.Entry<String, Properties> entry : servProps.entrySet()){
			try {
				String name = entry.getKey();
				fout = new FileOutputStream(name+SERVER_CFG_FILES_SUFFIX,false);
				p = servProps.get(name);
				p.store(fout, "Server data for "+name);
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(fout != null)
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}		
		
	}

	/**
	 * Builds a new set from console answers, offering each value in oldP as the default, so keys
	 * not asked in this run are dropped. Every default passed here is non-null, so ask never
	 * returns null and setProperty always receives a value.
	 */
	private Properties askForDestionationData(Properties oldP, String destName) {
		Properties newP = new Properties();
		out.println();
		out.println("\t****************************************");
		out.println();
		out.println("\tProvide the configuration parameters for");
		out.println("\tthe destination:"+destName);
		out.println();
		out.println("\t****************************************");
		
		String
			key="jco.client.type",
			value = Test.ask(out, in, "Server is R/2, R/3 or External (2/3/F/E):",
						oldP.getProperty(key, "3"));
			newP.setProperty(key, value);
		
		// Connection and logon values are asked only for type 3; this block ends after the
		// language prompt, so for 2, F or E the result holds only the type and the trace flag.
		if(value.equals("3")){
			// The load-balancing answer is not stored and always defaults to Y; it only decides
			// whether message-server keys or application-server keys are collected.
			value = Test.ask(out, in, "Use load balancing (Y/N)Y...............:",
						"Y");
		// Y in either case selects load balancing; any other answer selects a direct connection.
		if( value.equalsIgnoreCase("Y") ){
							key="jco.client.r3name";
		value = Test.ask(out, in, "R/3 system name.........................:",
						oldP.getProperty(key, "BIN"));
			newP.setProperty(key, value);
										key="jco.client.mshost";
		value = Test.ask(out, in, "Message server..........................:",
								oldP.getProperty(key, "binmain"));
			newP.setProperty(key, value);
										key="jco.client.msserv";
		value = Test.ask(out, in, "Message server service..................:",
								oldP.getProperty(key, "sapmsBIN"));
			newP.setProperty(key, value);
										key="jco.client.group";
		value = Test.ask(out, in, "Selected group..........................:",
								oldP.getProperty(key, "SPACE"));
			newP.setProperty(key, value);
		}else{
									key="jco.client.ashost";
		value = Test.ask(out, in, "Host name of an application server......:",
								oldP.getProperty(key, "binmain"));
			newP.setProperty(key, value);
									key="jco.client.sysnr";
		value = Test.ask(out, in, "System number...........................:",
								oldP.getProperty(key, "53"));
			newP.setProperty(key, value);
		}
							key="jco.client.client";
		value = Test.ask(out, in, "Client..................................:",
						oldP.getProperty(key, "000"));
			newP.setProperty(key, value);
								key="jco.client.user";
		value = Test.ask(out, in, "UserID..................................:",
						oldP.getProperty(key, "JCOTEST"));
			newP.setProperty(key, value);
									key="jco.client.passwd";
		value = Test.ask(out, in, "Password................................:",
						oldP.getProperty(key, ""));
			newP.setProperty(key, value);
			key="jco.client.lang";
		value = Test.ask(out, in, "Language (EN)...........................:",
						oldP.getProperty(key, "EN"));
			newP.setProperty(key, value);
		}
			// Asked for every client type.
			key="jco.client.trace";
		value = Test.ask(out, in, "RFC trace (1/0)0........................:",
						oldP.getProperty(key, "0"));
			newP.setProperty(key, value);
		return newP;
	}
	/**
	 * Prompts for the server values in a fixed order, each defaulting to the value in oldP or to a
	 * fixed fallback, and returns them in a new set.
	 */
	private Properties askForServerData(Properties oldP, String servName) {
		Properties newP = new Properties();
		out.println();
		out.println("\t****************************************");
		out.println();
		out.println("\tProvide the configuration parameters for");
		out.println("\tthe server "+servName);
		out.println();
		out.println("\t****************************************");
		
		String
			key="jco.server.progid",
			value = Test.ask(out, in, "Program id..............................:",
						oldP.getProperty(key, ""));
			newP.setProperty(key, value);
		
										key="jco.server.gwhost";	
		value = Test.ask(out, in, "Gateway server..........................:",
								oldP.getProperty(key, "binmain"));
			newP.setProperty(key, value);
										
		
										key="jco.server.gwserv";
		value = Test.ask(out, in, "Gateway server service..................:",
								oldP.getProperty(key, "sapgw53"));
			newP.setProperty(key, value);
										
		
										key="jco.server.repository_destination";
		value = Test.ask(out, in, "Destintation for repository queries.....:",
								oldP.getProperty(key, "BIN"));
			newP.setProperty(key, value);
										
		
										key="jco.server.connection_count";
		value = Test.ask(out, in, "Number of registered connections........:",
								oldP.getProperty(key, "1"));
			newP.setProperty(key, value);
			
		key="jco.server.trace";
		value = Test.ask(out, in, "RFC trace (1/0)0........................:",
						oldP.getProperty(key, "0"));
			newP.setProperty(key, value);
		
		return newP;
	}

	/**
	 * Prints the loaded destination values ahead of the keep-or-re-enter question. For type 3, the
	 * presence of jco.client.r3name decides whether load-balancing or direct-connection fields are
	 * shown, and other types show no connection fields. Missing connection fields print the text
	 * null, and the repository destination line appears only when that key is set.
	 */
	private void displayDestionationData(String destName, Properties oldP) {
		String key, value;
							key="jco.client.type";
		value = oldP.getProperty(key, "3");
		out.println("Server type :...........................:"+value);
		if(value.equals("3")){
		value =oldP.getProperty(key="jco.client.r3name", null);
		if(value != null ){
			out.println("Using load balancing");																	
			out.println("R/3 system name.........................:"+value);
			out.println("Message server..........................:"+oldP.getProperty(key="jco.client.mshost", "null"));
			out.println("Message server service..................:"+oldP.getProperty(key="jco.client.msserv", "null"));
			out.println("Selected group..........................:"+oldP.getProperty(key="jco.client.group", "null"));
		}else{
			out.println("Using direct connection");
			out.println("Host name of an application server......:"+oldP.getProperty(key="jco.client.ashost", "null"));
			out.println("System number...........................:"+oldP.getProperty(key="jco.client.sysnr", "null"));
		}
		}
		out.println("Logon data");
		out.println("Client..................................:"+oldP.getProperty(key="jco.client.client", ""));																	
		out.println("UserID..................................:"+oldP.getProperty(key="jco.client.user", ""));
		out.println("Password................................:"+oldP.getProperty(key="jco.client.passwd", ""));
		out.println("Language (EN)...........................:"+oldP.getProperty(key="jco.client.lang", ""));
		value = oldP.getProperty(key="jco.destination.repository_destination", null);
		if(value != null )																	
		out.println("Destination.............................:"+oldP.getProperty(key="jco.destination.repository_destination", "the same"));
		out.println("RFC trace (1/0)0........................:"+oldP.getProperty(key="jco.client.trace", "0"));
			

	}
	/**
	 * Prints the loaded server values, using an empty string or a fixed fallback for absent keys.
	 */
	private void displayServerData(String servName, Properties oldP) {
		out.println("Server configuration data");
		out.println("Program id..............................:"+oldP.getProperty("jco.server.progid", ""));
		out.println("Gateway host............................:"+oldP.getProperty("jco.server.gwhost", ""));
		out.println("Gateway service.........................:"+oldP.getProperty("jco.server.gwserv", ""));	
		out.println("Repository destination..................:"+oldP.getProperty("jco.server.repository_destination", ""));
		out.println("Connections.............................:"+oldP.getProperty("jco.server.connection_count", "1"));
		out.println("Maximal Connections.....................:"+oldP.getProperty("jco.server.max_connection_count", "0"));
		out.println("RFC trace (1/0)0........................:"+oldP.getProperty("jco.server.trace", "0"));

		
	}


}
