package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoClassMetaData.JCoAttributeKind;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository that fetches the metadata it does not hold in its cache from an ABAP backend system.
 * The destinations that share the repository are kept in a list; the current one is used for the
 * look-ups, which run on connections of its repository pool.
 * <p>
 * The backend answers these function modules (their own templates are built in
 * {@link StaticFunctionTemplates}; the stand-in backend serves the same set). Names are CHAR 30,
 * types are the JCo type codes of {@link JCoMetaData}, lengths and offsets are bytes, first
 * non-Unicode, then Unicode ("UC"). A look-up of an unknown name raises the ABAP exception NOT_FOUND.
 * <ul>
 * <li>RFC_MD_GET_FUNCTION: import FUNCNAME CHAR 30, WITH_TYPES CHAR 1 optional ('X': TYPES and
 * FIELDS also describe every structure the interface refers to, nested ones included); tables
 * PARAMS (RFC_MD_PARAM), TYPES, FIELDS; exception NOT_FOUND.
 * RFC_MD_PARAM: INTTYPE INT4, LENGTH INT4, UCLENGTH INT4, DECIMALS INT4, PARAMCLASS CHAR 1 ('I'
 * import, 'E' export, 'C' changing, 'T' tables, 'X' exception), PARAMETER CHAR 30, TYPENAME CHAR 30
 * (the structure, or the line type of a table; blank for elementary types), OPTIONAL CHAR 1 ('X'),
 * DEFAULTVAL CHAR 30.</li>
 * <li>RFC_MD_GET_TYPE: import TYPENAME CHAR 30, WITH_TYPES CHAR 1 optional ('X': nested structures
 * too); tables TYPES, FIELDS; exception NOT_FOUND.
 * TYPES (RFC_MD_TYPE), one row per structure: LENGTH INT4, UCLENGTH INT4, TYPENAME CHAR 30.
 * FIELDS (RFC_MD_FIELD), the fields of each structure in order: INTTYPE INT4, LENGTH INT4, OFFSET
 * INT4, UCLENGTH INT4, UCOFFSET INT4, DECIMALS INT4, TYPENAME CHAR 30 (the structure),
 * FIELDNAME CHAR 30, REFTYPE CHAR 30 (the structure, line type or class of a field of type 17, 99,
 * 16, 31 or 32).</li>
 * <li>RFC_MD_GET_CLASS: import CLASSNAME CHAR 30; tables ATTRIBUTES (RFC_MD_ATTRIBUTE: INTTYPE
 * INT4, LENGTH INT4, DECIMALS INT4, DECLCLASS CHAR 30, ATTRIBUTE CHAR 30, TYPENAME CHAR 30,
 * READONLY CHAR 1, DEFAULTVAL CHAR 30) and PARENTS (RFC_MD_PARENT: KIND CHAR 1, 'C' parent class or
 * 'I' implemented interface, NAME CHAR 30); exception NOT_FOUND.</li>
 * <li>RFC_MD_GET_TIMESTAMP: table NAMES (RFC_MD_TIMESTAMP: KIND CHAR 1, 'F' function, 'T' structure,
 * 'C' class, NAME CHAR 30, TIMESTAMP CHAR 14); the backend fills TIMESTAMP with the last change
 * (UTC, yyyyMMddHHmmss), blank when unknown.</li>
 * </ul>
 * With round-trip optimisation (jco.use_repository_roundtrip_optimization, overridden per
 * destination by jco.destination.repository_roundtrip_optimization) WITH_TYPES is 'X', so a function
 * and all its types come in one call; without it each structure is looked up by itself.
 */
public class AbapRepository extends BasicRepository
{
	static final long serialVersionUID = 310720221004L;

	/** The destinations sharing this repository. */
	final DestinationList destinationList = new DestinationList();

	/** Release of the partner system, 0 when unknown. */
	int repositoryVersion = 0;

	DDICHelper ddicHelper = null;

	final Object semaphore = new Object();

	private volatile long lastRemoteQueryTimestamp = 0;

	/** Time of each remote look-up, keyed by kind and name ("F", "T" or "C", then the name). */
	private final ConcurrentHashMap<String, String> queryTimestamps = new ConcurrentHashMap<String, String>();

	private AbapRepositoryMonitor abapMonitor = null;

	/**
	 * Creates the repository of the system destination logs on to. The partner must be an ABAP
	 * backend system with a release.
	 * @param name the repository name (the system ID)
	 * @param destination the first destination using this repository
	 * @throws JCoException if the partner cannot be reached or is no ABAP backend system
	 */
	AbapRepository(String name, InternalDestination destination) throws JCoException
	{
		super(destination.getTenantContext(), name);
		JCoAttributes attributes;
		ClientConnection client = getClient(destination, true);
		try
		{
			attributes = client.getAttributes();
		}
		finally
		{
			releaseClient(client, destination);
		}
		if (attributes.getPartnerType() != '3' || attributes.getPartnerReleaseNumber() == 0)
		{
			throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
					new StringBuilder(200).append("Destination ").append(destination.getDestinationName())
						.append(" cannot be used for repository queries: the partner system ").append(attributes.getSystemID())
						.append(" is of type '").append(attributes.getPartnerType()).append("' with release ")
						.append(attributes.getPartnerReleaseNumber()).append(", but an ABAP backend system is needed").toString());
		}
		repositoryVersion = attributes.getPartnerReleaseNumber();
		containsUnicodeInfo = repositoryVersion > 0x01CF;
		ddicHelper = initDDICHelper();
		addDestination(destination);
	}

	/**
	 * Creates a repository with an optional destination; without one, look-ups stay cache-only.
	 * @param destination the destination for look-ups, or null
	 * @param name the repository name
	 */
	AbapRepository(InternalDestination destination, String name)
	{
		super(destination != null ? destination.getTenantContext() : JCoRuntimeFactory.getRuntime().getTenantContextManager().getTenantContext(), name);
		if (destination != null)
		{
			destinationList.add(destination);
			ddicHelper = initDDICHelper();
		}
	}

	/**
	 * Adds a destination that uses this repository; the first one becomes the current one.
	 * @param destination the destination
	 */
	void addDestination(InternalDestination destination)
	{
		if (destination == null)
			return;
		boolean wasEmpty = destinationList.getCurrentDestination() == null;
		destinationList.add(destination);
		if (wasEmpty)
			updateDestination(destination);
	}

	/**
	 * Removes a destination; if it was the current one, the next one becomes current.
	 * @param destination the destination
	 */
	void removeDestination(InternalDestination destination)
	{
		InternalDestination previous = destinationList.getCurrentDestination();
		destinationList.remove(destination);
		InternalDestination current = destinationList.getCurrentDestination();
		if (current != null && current != previous)
			updateDestination(current);
	}

	/**
	 * Takes over the check interval of a changed destination, if it is the current one.
	 * @param destination the changed destination
	 */
	void updateDestination(InternalDestination destination)
	{
		if (destination != destinationList.getCurrentDestination())
			return;
		checkInterval = destination.getRepositoryCheckInterval();
		TaskScheduler.singleton().scheduleRepositoryChecker(this);
	}

	DDICHelper initDDICHelper()
	{
		return new DDICHelper();
	}

	/**
	 * Returns a connection for a look-up: from the destination's repository pool, or from its
	 * ordinary pool.
	 */
	ClientConnection getClient(InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		return ConnectionManager.getConnectionManager().getClient(destination.getTenantContext(), destination, useRepositoryPool, false);
	}

	void releaseClient(ClientConnection client, InternalDestination destination) throws JCoException
	{
		ConnectionManager.getConnectionManager().releaseClient(client);
	}

	/**
	 * Executes a look-up function on a connection of the destination.
	 * @return false if the backend raised NOT_FOUND
	 */
	private boolean execute(JCoFunction function, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		ClientConnection client = getClient(destination, useRepositoryPool);
		try
		{
			lastRemoteQueryTimestamp = System.currentTimeMillis();
			client.execute(function, destination);
			return true;
		}
		catch (AbapException ex)
		{
			if ("NOT_FOUND".equals(ex.getKey()))
				return false;
			throw ex;
		}
		finally
		{
			releaseClient(client, destination);
		}
	}

	/**
	 * Round-trip optimisation: the destination's setting, else the runtime's (on by default).
	 */
	private static boolean useRoundtripOptimization(InternalDestination destination)
	{
		byte entry = destination.hasEntryAndSupportsTurboRepository();
		if (entry != -1)
			return entry == 1;
		return !"0".equals(JCoRuntime.properties.getProperty(JCoRuntime.JCO_USE_REPOSITORY_ROUNDTRIP_OPTIMIZATION));
	}

	private static String now()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	//	----------------- cache misses ---------------------

	@Override
	public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException
	{
		JCoFunctionTemplate template = super.getFunctionTemplate(functionName);
		if (template == null)
		{
			template = queryFunctionTemplate(StringUtil.rightTrim(functionName), destinationList.getCurrentDestination(), true);
			if (template != null)
				template = super.getFunctionTemplate(functionName);
		}
		return template;
	}

	@Override
	public DefaultRecordMetaData getRecordMetaData(String recordName) throws JCoException
	{
		DefaultRecordMetaData meta = super.getRecordMetaData(recordName);
		if (meta == null)
		{
			meta = queryRecordMetaData(StringUtil.rightTrim(recordName), destinationList.getCurrentDestination(), true);
			if (meta != null)
				meta = super.getRecordMetaData(recordName);
		}
		return meta;
	}

	@Override
	public DefaultClassMetaData getClassMetaData(String className) throws JCoException
	{
		DefaultClassMetaData meta = super.getClassMetaData(className);
		if (meta == null)
		{
			meta = queryClassMetaData(StringUtil.rightTrim(className), destinationList.getCurrentDestination(), true);
			if (meta != null)
				meta = super.getClassMetaData(className);
		}
		return meta;
	}

	@Override
	void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException
	{
		InternalDestination destination = destinationList.getCurrentDestination();
		if (destination == null || ddicHelper == null)
			super.resolveDynamicRecordMetaData(meta);
		else
		{
			lastAccessTimestamp = System.currentTimeMillis();
			ddicHelper.resolveDynamicRecordMetaData(meta, destination, true);
		}
	}

	//	----------------- remote look-ups ---------------------

	/**
	 * Looks up a function interface and caches it with the types it uses.
	 * @return the template, or null without a destination
	 * @throws JCoException group 123 if the backend does not know the function
	 */
	JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		if (destination == null)
			return null;
		JCoFunction function = StaticFunctionTemplates.getRFC_MD_GET_FUNCTIONTemplate().getFunction();
		function.getImportParameterList().setValue("FUNCNAME", functionName);
		if (useRoundtripOptimization(destination))
			function.getImportParameterList().setValue("WITH_TYPES", "X");
		if (!execute(function, destination, useRepositoryPool))
			throw new JCoException(123, "JCO_ERROR_FUNCTION_NOT_FOUND",
					new StringBuilder(100).append("Function ").append(functionName).append(" not found in repository ").append(name).toString());

		JCoParameterList tables = function.getTableParameterList();
		TypeBuilder types = new TypeBuilder(tables.getTable("TYPES"), tables.getTable("FIELDS"), destination, useRepositoryPool);
		JCoTable params = tables.getTable("PARAMS");
		DefaultListMetaData imports = new DefaultListMetaData("INPUT");
		DefaultListMetaData exports = new DefaultListMetaData("OUTPUT");
		DefaultListMetaData changing = new DefaultListMetaData("CHANGING");
		DefaultListMetaData tableParams = new DefaultListMetaData("TABLES");
		List<AbapExceptionModel> exceptions = new ArrayList<AbapExceptionModel>();
		for (int i = 0; i < params.getNumRows(); i++)
		{
			params.setRow(i);
			char paramClass = params.getChar("PARAMCLASS");
			String paramName = StringUtil.rightTrim(params.getString("PARAMETER"));
			if (paramClass == 'X')
			{
				exceptions.add(new AbapExceptionModel(paramName, null));
				continue;
			}
			DefaultListMetaData list;
			int flags;
			switch (paramClass)
			{
				case 'I':
					list = imports;
					flags = 2;
					break;
				case 'E':
					list = exports;
					flags = 4;
					break;
				case 'C':
					list = changing;
					flags = 8;
					break;
				default:
					list = tableParams;
					flags = 0;
					break;
			}
			if (params.getChar("OPTIONAL") == 'X')
				flags |= 1;
			int type = params.getInt("INTTYPE");
			int length = params.getInt("LENGTH");
			int ucLength = containsUnicodeInfo ? params.getInt("UCLENGTH") : length;
			String defaultValue = StringUtil.rightTrim(params.getString("DEFAULTVAL"));
			Object meta = types.reference(type, StringUtil.rightTrim(params.getString("TYPENAME")), null);
			list.add(paramName, type, length, ucLength, params.getInt("DECIMALS"), defaultValue.length() > 0 ? defaultValue : null,
					null, flags, meta, (String) null, (JCoExtendedFieldMetaData) null);
		}
		types.cacheAll();
		AbapFunctionTemplate template = new AbapFunctionTemplate(functionName, prepare(imports), prepare(exports), prepare(changing),
				prepare(tableParams), exceptions.isEmpty() ? null : exceptions.toArray(new AbapExceptionModel[exceptions.size()]), false);
		addFunctionTemplate(template);
		queryTimestamps.put("F" + functionName, now());
		return template;
	}

	private static DefaultListMetaData prepare(DefaultListMetaData list)
	{
		if (list.getFieldCount() == 0)
			return null;
		list.lock();
		return list;
	}

	/**
	 * Looks up a structure or table line type and caches it with its nested types.
	 * @return the metadata, or null if unknown or without a destination
	 */
	DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		if (destination == null)
			return null;
		JCoFunction function = StaticFunctionTemplates.getRFC_MD_GET_TYPETemplate().getFunction();
		function.getImportParameterList().setValue("TYPENAME", recordName);
		if (useRoundtripOptimization(destination))
			function.getImportParameterList().setValue("WITH_TYPES", "X");
		if (!execute(function, destination, useRepositoryPool))
			return null;
		JCoParameterList tables = function.getTableParameterList();
		TypeBuilder types = new TypeBuilder(tables.getTable("TYPES"), tables.getTable("FIELDS"), destination, useRepositoryPool);
		DefaultRecordMetaData meta = types.build(recordName);
		types.cacheAll();
		return meta;
	}

	/**
	 * Looks up a class and caches it; the types of its attributes are resolved when it is loaded.
	 * @return the metadata, or null if unknown or without a destination
	 */
	DefaultClassMetaData queryClassMetaData(String className, InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		if (destination == null)
			return null;
		JCoFunction function = StaticFunctionTemplates.getRFC_MD_GET_CLASSTemplate().getFunction();
		function.getImportParameterList().setValue("CLASSNAME", className);
		if (!execute(function, destination, useRepositoryPool))
			return null;
		JCoTable parents = function.getTableParameterList().getTable("PARENTS");
		List<String> parentClasses = new ArrayList<String>();
		List<String> interfaces = new ArrayList<String>();
		for (int i = 0; i < parents.getNumRows(); i++)
		{
			parents.setRow(i);
			String parentName = StringUtil.rightTrim(parents.getString("NAME"));
			if (parents.getChar("KIND") == 'I')
				interfaces.add(parentName);
			else
				parentClasses.add(parentName);
		}
		JCoTable attributes = function.getTableParameterList().getTable("ATTRIBUTES");
		DefaultClassMetaData meta = new DefaultClassMetaData(className, parentClasses.toArray(new String[parentClasses.size()]),
				interfaces.toArray(new String[interfaces.size()]), attributes.getNumRows());
		for (int i = 0; i < attributes.getNumRows(); i++)
		{
			attributes.setRow(i);
			int type = attributes.getInt("INTTYPE");
			String typeName = StringUtil.rightTrim(attributes.getString("TYPENAME"));
			String defaultValue = StringUtil.rightTrim(attributes.getString("DEFAULTVAL"));
			meta.add(StringUtil.rightTrim(attributes.getString("DECLCLASS")), StringUtil.rightTrim(attributes.getString("ATTRIBUTE")), type,
					attributes.getInt("LENGTH"), attributes.getInt("DECIMALS"), null, typeName.length() > 0 ? typeName : null, null,
					JCoAttributeKind.INSTANCE, attributes.getChar("READONLY") == 'X', defaultValue.length() > 0 ? defaultValue : null);
		}
		meta.lock();
		addClassMetaData(meta);
		queryTimestamps.put("C" + className, now());
		return meta;
	}

	/**
	 * Asks the backend for the change timestamps of the entries in the NAMES table of
	 * rfcMdGetTimestamp and removes every entry changed after it was fetched, together with the
	 * cached functions whose parameters use a removed type.
	 * @param rfcMdGetTimestamp an RFC_MD_GET_TIMESTAMP function with the names filled in
	 * @param simpleParamsUsedInFunctions type name to the names of the functions whose parameters use it
	 */
	void queryTimestamps(JCoFunction rfcMdGetTimestamp, HashMap<String, HashSet<String>> simpleParamsUsedInFunctions,
			InternalDestination destination, boolean useRepositoryPool) throws JCoException
	{
		JCoTable names = rfcMdGetTimestamp.getTableParameterList().getTable("NAMES");
		if (names.getNumRows() == 0)
			return;
		execute(rfcMdGetTimestamp, destination, useRepositoryPool);
		for (int i = 0; i < names.getNumRows(); i++)
		{
			names.setRow(i);
			String timestamp = names.getString("TIMESTAMP").trim();
			char kind = names.getChar("KIND");
			String entryName = StringUtil.rightTrim(names.getString("NAME"));
			String fetched = queryTimestamps.get(kind + entryName);
			if (timestamp.length() == 0 || fetched == null || timestamp.compareTo(fetched) <= 0)
				continue;
			queryTimestamps.remove(kind + entryName);
			if (kind == 'F')
				removeFunctionTemplateFromCache(entryName);
			else if (kind == 'C')
				removeClassMetaDataFromCache(entryName);
			else
			{
				removeRecordMetaDataFromCache(entryName);
				HashSet<String> functions = simpleParamsUsedInFunctions.get(entryName);
				if (functions != null)
				{
					for (String function : functions)
					{
						queryTimestamps.remove("F" + function);
						removeFunctionTemplateFromCache(function);
					}
				}
			}
		}
	}

	/**
	 * Removes the cached entries the backend has changed since they were fetched.
	 * @return the number of removed entries
	 */
	@Override
	public int removeOutdatedMetaDataFromCache() throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		InternalDestination destination = destinationList.getCurrentDestination();
		if (destination == null)
			return 0;
		JCoFunction function = StaticFunctionTemplates.getRFC_MD_GET_TIMESTAMPTemplate().getFunction();
		JCoTable names = function.getTableParameterList().getTable("NAMES");
		HashMap<String, HashSet<String>> usedTypes = new HashMap<String, HashSet<String>>();
		String[] functionNames = getCachedFunctionTemplateNames();
		for (String functionName : functionNames)
		{
			if (!appendName(names, 'F', functionName))
				continue;
			JCoFunctionTemplate template = getFunctionTemplateFromCache(functionName);
			if (template == null)
				continue;
			collectTypes(usedTypes, functionName, template.getImportParameterList());
			collectTypes(usedTypes, functionName, template.getExportParameterList());
			collectTypes(usedTypes, functionName, template.getChangingParameterList());
			collectTypes(usedTypes, functionName, template.getTableParameterList());
		}
		String[] recordNames = getCachedRecordMetaDataNames();
		for (String recordName : recordNames)
			appendName(names, 'T', recordName);
		String[] classNames = getCachedClassMetaDataNames();
		for (String className : classNames)
			appendName(names, 'C', className);
		BasicRepositoryMonitor counts = getMonitor();
		int before = counts.getFunctionMetaDataCount() + counts.getTypeMetaDataCount() + counts.getClassMetaDataCount();
		queryTimestamps(function, usedTypes, destination, true);
		return before - (counts.getFunctionMetaDataCount() + counts.getTypeMetaDataCount() + counts.getClassMetaDataCount());
	}

	private boolean appendName(JCoTable names, char kind, String entryName)
	{
		if (!queryTimestamps.containsKey(kind + entryName))
			return false;
		names.appendRow();
		names.setValue("KIND", kind);
		names.setValue("NAME", entryName);
		return true;
	}

	private static void collectTypes(HashMap<String, HashSet<String>> usedTypes, String functionName, com.sap.conn.jco.JCoListMetaData list)
	{
		if (list == null)
			return;
		for (int i = 0; i < list.getFieldCount(); i++)
		{
			String typeName = list.getRecordTypeName(i);
			if (typeName == null || (list.getType(i) != JCoMetaData.TYPE_STRUCTURE && list.getType(i) != JCoMetaData.TYPE_TABLE))
				continue;
			HashSet<String> functions = usedTypes.get(typeName);
			if (functions == null)
			{
				functions = new HashSet<String>();
				usedTypes.put(typeName, functions);
			}
			functions.add(functionName);
		}
	}

	/**
	 * Fetches the given functions, structures and classes that are not cached yet.
	 * @return the names that were not found
	 * @throws JCoException if a look-up fails for another reason
	 */
	JCoRepositoryQueryResult lookupMetadata(List<String> functions, List<String> structuresAndTables, List<String> classes) throws JCoException
	{
		lastAccessTimestamp = System.currentTimeMillis();
		QueryResult result = new QueryResult();
		if (functions != null)
		{
			for (String functionName : functions)
			{
				try
				{
					if (getFunctionTemplate(functionName) == null)
						result.missingFunctions.add(functionName);
				}
				catch (JCoException ex)
				{
					if (ex.getGroup() != 123)
						throw ex;
					result.missingFunctions.add(functionName);
				}
			}
		}
		if (structuresAndTables != null)
		{
			for (String recordName : structuresAndTables)
			{
				if (getRecordMetaData(recordName) == null)
					result.missingRecords.add(recordName);
			}
		}
		if (classes != null)
		{
			for (String className : classes)
			{
				if (getClassMetaData(className) == null)
					result.missingClasses.add(className);
			}
		}
		return result;
	}

	@Override
	public BasicRepositoryMonitor getMonitor()
	{
		synchronized (this)
		{
			if (abapMonitor == null)
				abapMonitor = new AbapRepositoryMonitor();
			return abapMonitor;
		}
	}

	/**
	 * Builds the structures described by the TYPES and FIELDS tables of a look-up. Types not in
	 * the reply come from the cache or from further look-ups.
	 */
	private final class TypeBuilder
	{
		private final Map<String, Integer> lengths = new HashMap<String, Integer>();
		private final Map<String, Integer> ucLengths = new HashMap<String, Integer>();
		private final Map<String, List<Integer>> fieldRows = new HashMap<String, List<Integer>>();
		private final Map<String, DefaultRecordMetaData> built = new LinkedHashMap<String, DefaultRecordMetaData>();
		private final JCoTable fields;
		private final InternalDestination destination;
		private final boolean useRepositoryPool;

		TypeBuilder(JCoTable types, JCoTable fields, InternalDestination destination, boolean useRepositoryPool)
		{
			this.fields = fields;
			this.destination = destination;
			this.useRepositoryPool = useRepositoryPool;
			for (int i = 0; i < types.getNumRows(); i++)
			{
				types.setRow(i);
				String typeName = StringUtil.rightTrim(types.getString("TYPENAME"));
				lengths.put(typeName, types.getInt("LENGTH"));
				ucLengths.put(typeName, types.getInt("UCLENGTH"));
				fieldRows.put(typeName, new ArrayList<Integer>());
			}
			for (int i = 0; i < fields.getNumRows(); i++)
			{
				fields.setRow(i);
				List<Integer> rows = fieldRows.get(StringUtil.rightTrim(fields.getString("TYPENAME")));
				if (rows != null)
					rows.add(i);
			}
		}

		/**
		 * Returns the metadata a field or parameter of the given type refers to.
		 */
		Object reference(int type, String typeName, String parentName) throws JCoException
		{
			switch (type)
			{
				case 17:
				case 31:
				case 99:
					DefaultRecordMetaData meta = fieldRows.containsKey(typeName) ? build(typeName) : getRecordMetaData(typeName);
					if (meta == null)
						throw new JCoException(101, "JCO_ERROR_PROGRAM",
								new StringBuilder(100).append("Type ").append(typeName).append(" not found in repository ").append(name).toString());
					return meta;
				case 32:
					return new DynamicRecordMetaData(typeName, parentName);
				case 16:
					return typeName.length() > 0 ? typeName : null;
				default:
					return null;
			}
		}

		/**
		 * Builds a structure of the reply, with its nested types.
		 * @return the metadata, or null if the reply does not describe it
		 */
		DefaultRecordMetaData build(String typeName) throws JCoException
		{
			DefaultRecordMetaData meta = built.get(typeName);
			if (meta != null)
				return meta;
			List<Integer> rows = fieldRows.get(typeName);
			if (rows == null)
				return null;
			meta = new DefaultRecordMetaData(typeName, rows.size());
			boolean nested = false;
			for (int row : rows)
			{
				fields.setRow(row);
				int type = fields.getInt("INTTYPE");
				String fieldName = StringUtil.rightTrim(fields.getString("FIELDNAME"));
				int length = fields.getInt("LENGTH");
				int offset = fields.getInt("OFFSET");
				int ucLength = containsUnicodeInfo ? fields.getInt("UCLENGTH") : length;
				int ucOffset = containsUnicodeInfo ? fields.getInt("UCOFFSET") : offset;
				int decimals = fields.getInt("DECIMALS");
				String refType = StringUtil.rightTrim(fields.getString("REFTYPE"));
				Object ref = reference(type, refType, typeName);
				nested |= type == 17 || type == 31;
				meta.add(fieldName, type, length, offset, ucLength, ucOffset, decimals, null, ref, null);
			}
			meta.setRecordLength(lengths.get(typeName), containsUnicodeInfo ? ucLengths.get(typeName) : lengths.get(typeName));
			if (nested && checkNestedType1(meta))
				meta.markAsNestedType1Structure();
			meta.lock();
			built.put(typeName, meta);
			return meta;
		}

		/**
		 * Builds every structure of the reply and caches them.
		 */
		void cacheAll() throws JCoException
		{
			for (String typeName : fieldRows.keySet())
				build(typeName);
			String timestamp = now();
			for (DefaultRecordMetaData meta : built.values())
			{
				addRecordMetaData(meta);
				queryTimestamps.put("T" + meta.getName(), timestamp);
			}
		}
	}

	/**
	 * Resolves the types of generic fields at runtime: the placeholder takes over the layout of
	 * the named structure.
	 */
	final class DDICHelper
	{
		void resolveDynamicRecordMetaData(DynamicRecordMetaData meta, InternalDestination destination, boolean useRepositoryConnections) throws JCoException
		{
			synchronized (meta)
			{
				if (meta.getFieldCount() > 0)
					return;
				DefaultRecordMetaData found = getRecordMetaDataFromCache(meta.getName());
				if (found == null)
					found = queryRecordMetaData(meta.getName(), destination, useRepositoryConnections);
				if (found == null)
					throw new JCoException(101, "JCO_ERROR_PROGRAM",
							new StringBuilder(120).append("Type ").append(meta.getName()).append(" of structure ").append(meta.getParentStruct())
								.append(" not found in repository ").append(name).toString());
				// merge shares the arrays and overwrites the Unicode layout, so it gets a copy that
				// carries the layout in use at index 0
				DefaultRecordMetaData copy = new DefaultRecordMetaData(found);
				if (containsUnicodeInfo)
				{
					for (int i = 0; i < copy.numFields; i++)
					{
						copy.length[0][i] = copy.length[1][i];
						copy.offset[0][i] = copy.offset[1][i];
					}
					copy.tabLength[0] = copy.tabLength[1];
				}
				meta.merge(copy);
			}
		}
	}

	/**
	 * Destinations sharing the repository and the current one, which the look-ups use.
	 */
	static final class DestinationList
	{
		private final List<InternalDestination> destinations = new ArrayList<InternalDestination>();
		private InternalDestination current = null;

		synchronized void add(InternalDestination destination)
		{
			if (!destinations.contains(destination))
				destinations.add(destination);
			if (current == null)
				current = destination;
		}

		synchronized void remove(InternalDestination destination)
		{
			destinations.remove(destination);
			if (current == destination)
				current = destinations.isEmpty() ? null : destinations.get(0);
		}

		synchronized InternalDestination getCurrentDestination()
		{
			return current;
		}

		synchronized void setCurrentDestination(InternalDestination destination)
		{
			current = destination;
		}

		synchronized List<String> getDestinationIDs()
		{
			List<String> ids = new ArrayList<String>(destinations.size() + 1);
			for (InternalDestination destination : destinations)
				ids.add(destination.getDestinationID());
			if (current != null && !destinations.contains(current))
				ids.add(current.getDestinationID());
			return ids;
		}
	}

	/**
	 * Names a {@link #lookupMetadata(List, List, List)} call did not find.
	 */
	static final class QueryResult implements JCoRepositoryQueryResult
	{
		final List<String> missingFunctions = new ArrayList<String>();
		final List<String> missingRecords = new ArrayList<String>();
		final List<String> missingClasses = new ArrayList<String>();

		@Override
		public String toString()
		{
			return new StringBuilder(100).append("not found: functions ").append(missingFunctions).append(", structures and tables ")
				.append(missingRecords).append(", classes ").append(missingClasses).toString();
		}
	}

	final class AbapRepositoryMonitor extends BasicRepositoryMonitor
	{
		@Override
		public long getLastRemoteQueryTimestamp()
		{
			return lastRemoteQueryTimestamp;
		}

		@Override
		public List<String> getDestinationIDs()
		{
			return destinationList.getDestinationIDs();
		}
	}
}
