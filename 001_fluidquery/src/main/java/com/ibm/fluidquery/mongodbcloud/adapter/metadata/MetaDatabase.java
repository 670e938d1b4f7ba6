package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.mongodbcloud.adapter.AdapterErrors;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.mongodbcloud.adapter.DatabaseAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.RefreshProperties;
import com.ibm.fluidquery.mongodbcloud.adapter.SessionContext;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlContext;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.SqlExpression;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FileStore;
import com.ibm.fluidquery.mongodbcloud.sql.persist.SessionSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Models a database described by a config file, together with its native
 * schema file and the table metadata built from it.
 */
public class MetaDatabase extends MetaDatabaseBase
{
	static String revision = "$Revision: #7 $";

	/**
	 * Values of cloudcreatedb: "notexist" (the default), "forcenew" and "no".
	 */
	public final static int CREATE_NOTEXIST = 0;
	public final static int CREATE_FORCENEW = 1;
	public final static int CREATE_NO = 2;

	/**
	 * Adapter factory class names, by adapter name.
	 */
	private static HashMap<String, String> factoryClassNames;
	/**
	 * Keys must match the adapter name or mapping type exactly, because getAdapter does a
	 * case-sensitive HashMap lookup.
	 */
	static
	{
		factoryClassNames = new HashMap<String, String>();

		factoryClassNames.put(
			"Salesforce",
			"com.ibm.fluidquery.mongodbcloud.adapter.sforce.SfFactory");

		factoryClassNames.put(
			"RightNow",
			"com.ibm.fluidquery.mongodbcloud.adapter.rightnow.RightNowFactory");

		factoryClassNames.put(
			"OData",
			"com.ibm.fluidquery.mongodbcloud.adapter.odata.ODataFactory");

		factoryClassNames.put(
			"DynamicsCRM",
			"com.ibm.fluidquery.mongodbcloud.adapter.dynamicscrm.DynCrmFactory");

		factoryClassNames.put(
			"Rollbase",
			"com.ibm.fluidquery.mongodbcloud.adapter.rollbase.RollbaseFactory");

		factoryClassNames.put(
			"Cassandra",
			"com.ibm.fluidquery.mongodbcloud.adapter.cassandra.CassandraFactory");
		factoryClassNames.put(
				"MongoDB",  
				"com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBAdapter");
	}

	static final int FLAG_FIRST = 1;
	static final int FLAG_SECOND = 2;

	/**
	 * Set once open() has completed successfully.
	 */
	private boolean opened;

	/**
	 * The create mode of the first open; a later open with forcenew must
	 * use the same mode.
	 */
	private int firstCreateMode;

	/**
	 * Base name of the files of this database.
	 */
	private final String databaseName;

	/**
	 * Name of the adapter, used for the logger and passed to the adapter
	 * factories.
	 */
	private final String adapterName;

	/**
	 * Name of the config file: the database name plus ".config".
	 */
	private final String configFileName;

	/**
	 * Table metadata built from the native schema.
	 */
	TableMetadata model;

	private final HashMap<String, MetaEntity> entities;

	/**
	 * The mapping read from the config file.
	 */
	MapDefinition mapping;

	/**
	 * Users read from the config file, by name.
	 */
	private final HashMap<String, MetaUser> usersByName;
	MetaUser[] users;

	/**
	 * Adapters created so far, by adapter name.
	 */
	private final HashMap<String, DatabaseAdapter> adapters;

	private final Logger logger;
	public final AdapterErrors context;

	/**
	 * The user of the first open.
	 */
	private MetaUser currentUser;

	/**
	 * The context passed to the last successful open.
	 */
	private SqlContext connection;

	/**
	 * True when the adapter enables caching; the connecting user is then
	 * added to the users of the config file.
	 */
	private boolean userScoped;

	public MetaDatabase(String adapterName, String databaseName) {
		logger = Logger.getLogger("datadirect.cloud.sql." + adapterName);
		context = new AdapterErrors(logger);
		entities = new HashMap<String, MetaEntity>();
		usersByName = new HashMap<String, MetaUser>();
		adapters = new HashMap<String, DatabaseAdapter>();

		this.adapterName = adapterName;
		this.databaseName = databaseName;
		configFileName = databaseName + ".config";
	}


	/**
	 * Registers the factory class name of an adapter.
	 */
	static synchronized public void registerAdapter(String key, String value) {
		factoryClassNames.put(key, value);
	}

	/*
	 * Opens the database, creating the config file as cloudcreatedb asks,
	 * and returns a context holding the tables of the new session.
	 */
	public SessionContext open(SessionSettings settings, SqlContext connection)
	throws SqlException
	{
		/*
		 * Parse out the parameters for this connection
		 */

		String user = settings.getProperty("clouduser");
		settings.getProperty("cloudpassword");
		String connectionString = settings.getProperty("cloudconnectionstring");
		String configOptions = settings.getProperty("cloudconfigoptions");
		String createMode = settings.getProperty("cloudcreatedb");
		String schemaName = settings.getProperty("cloudschema");
		// This local shadows the field. The local picks the adapter, while the field names the
		// logger and the session context.
		String adapterName = settings.getProperty("cloudadapter");

		DataSourceWriter metaWriter = null;
		SessionContext sessionContext = new SessionContext(this.adapterName);

		// true unless this open created the config file
		boolean exists = true;
		List<MappedSchema> schemas = null;
		boolean newFile = false;
		String uName = null;
		String configOptionsValue = null;

		int iCreateMode = this.parseCreateMode(createMode);

		try
		{
			// Only the first open creates or reads the config file. Later opens check their
			// settings against what the first open loaded.
			if (!opened)
			{
				this.firstCreateMode = iCreateMode;

				exists =
					connection.getFiles().exists(this.configFileName);

				DatabaseAdapter adapter = getAdapter(adapterName);
				adapter.applySessionDefaults(settings);

				this.userScoped = adapter.isCachingEnabled();
				// Without caching, uName is null, so initialize adds no extra user.
				uName = userScoped ? user : null;

				/* Delete all of the files if we are supposed to "force new". */
				if (exists && iCreateMode == CREATE_FORCENEW) {
					// Errors are ignored here. If mapping is still null afterwards, the native
					// file is left out of the delete list below.
					try {
						// read the old config to learn the native file name
						initialize(connection.getFiles(), adapter, uName);
					} catch (Exception ex) {
					}

					ArrayList<String> files = new ArrayList<String>();
					String[] extensions =
					{ ".log", ".script", ".cache", ".properties", ".backup",
					".app.log" };

					for (int i = 0; i < extensions.length; ++i) {
						files.add(databaseName + extensions[i]);
					}

					if (mapping != null) {
						files.add(databaseName + "." + mapping.getName()
								+ ".native");
					}

					// Files that do not exist are skipped. An existing file that cannot be deleted
					// stops the open with error 9089.
					this.deleteFiles(files, connection);

					// With exists false, a failure later in this open deletes the config file in
					// the catch blocks.
					exists = false;
				}

				if (!exists)
				{
					/*
					 * CREATE_NO means, do not create a file - in that case, throw an
					 * exception
					 */
					if (iCreateMode == CREATE_NO)
					{
						throw ErrorCodes.create(465, databaseName);
					}

					String newIdentityString = adapter.createProperties(connectionString)
					.getName();

					configOptionsValue =
						adapter.lookupTable(configOptions).getConfigString();

					metaWriter =
						new DataSourceWriter(this.context);
					// At this point schemas is still null, so the file is written without schema
					// tables. It is written again after the schema is loaded.
					newFile =
						writeConfigFile(connection, metaWriter, adapterName, user, schemaName,
								newIdentityString, configOptionsValue, schemas);
				}

				initialize(connection.getFiles(), adapter, uName);

				// Mode "no" skips validation even when the file exists.
				if (exists && iCreateMode != CREATE_NO) {
					validateConfigOptions(schemaName, configOptions);
				}

			}
			else // Already opened once
			{
				/*
				 * A later open with forcenew must use the create mode of the first
				 * open.
				 */
				if (iCreateMode == CREATE_FORCENEW && firstCreateMode != iCreateMode) {
					if (logger.isLoggable(Level.CONFIG)) {
						logger.logp(Level.CONFIG, logger.getName(),
						"MetaDatabase.open",
						"[CONFIG_OPTIONS_MISMATCH=3][firstCreateDb="
						+ firstCreateMode + "][createDb="
						+ iCreateMode + "]");
					}

					throw ErrorCodes.create(9090);
				}
				else if (iCreateMode != CREATE_NO) {
					validateConfigOptions(schemaName, configOptions);
				}
			}

			// This local shadows the field. The field is only set on the first open.
			MetaUser currentUser = getUser(user);
			if (null == currentUser)
			{
				throw ErrorCodes.create(9037, user);
			}

			if (!opened)
			{
				this.currentUser = currentUser;
			}
			else if (currentUser != this.currentUser && !userScoped)
			{
				/*
				 * Without user scoping, later opens must be for the user of the
				 * first open.
				 */
				throw ErrorCodes.create(9037, user);
			}

			DatabaseAdapter adapter = null;
			adapter = getAdapter(mapping.getType());

			RefreshProperties lookup, createLookup;

			StringBuilder fullConnectionString = new StringBuilder();
			// The session options from the config come first, then ";" and the connection string.
			fullConnectionString.append(mapping.getSessionOptions()).append(";")
			.append(connectionString);

			lookup = adapter.createProperties(fullConnectionString.toString());

			// Uses only the session options, so the name is the identity the config file was
			// created with.
			createLookup = adapter.createProperties(mapping.getSessionOptions());

			/*
			 * The identity of the connection must equal the identity the config
			 * file was created with.
			 */
			String createIdentityString = createLookup.getName();
			String identityString = lookup.getName();

			if (!identityString.equals(createIdentityString))
			{
				if (logger.isLoggable(Level.CONFIG))
				{
					logger.logp(Level.CONFIG, logger.getName(),
					"MetaDatabase.open",
					"[CONFIG_OPTIONS_MISMATCH=4][schemaName="
					+ schemaName + "][createIdentityString="
					+ createIdentityString
					+ "][identityString=" + identityString
					+ ']');
				}

				throw ErrorCodes.create(9090);
			}

			ConnectionInfo connectionInfo =
				adapter.lookupTable(mapping.getConfigOptions());

			BaseSession session =
				adapter.createSession(sessionContext, lookup, this);

			// On later opens the session gets the model that was already built. On the first open
			// it gets it after loading.
			if (opened)
			{
				session.setProperties(model);
			}

			session.initialize(connectionInfo);

			if (!opened)
			{
				boolean refreshSchemaFlag = lookup.isRefreshSchema();
								
				/*
				 * A stale config is written again with the config text of the
				 * connection info.
				 */
				if (connectionInfo.isConfigStale())
				{
					// metaWriter is null when the config file already existed.
					if (null == metaWriter)
					{
						metaWriter =
							new DataSourceWriter(context);
					}

					writeConfigFile(connection, metaWriter, adapterName, user, schemaName,
							identityString, connectionInfo.getConfigString(), mapping.getMappedSchemas());

					connectionInfo.setConfigStale(false);
				}

				/*
				 * A changed identity forces a refresh of the schema.
				 */
				if (connectionInfo.isIdentityChanged()) {
					connectionInfo.setIdentityChanged(false);
					refreshSchemaFlag = true;
				}

				// Routines are null here, so createOrLoadSchema does not retry with a forced
				// refresh.
				createOrLoadSchema(databaseName, session,
						refreshSchemaFlag, null, connection);

				/*
				 * A config file created by this open is written again with the
				 * schema tables of the session, then read and loaded again.
				 */
				if (newFile)
				{
					// If this is null, the config file stays without schema tables.
					List<MappedSchema> schemaTables = session.getSchemaTables();
					if (null != schemaTables)
					{
						this.writeConfigFile(connection, metaWriter, adapterName, user, schemaName,
								identityString, configOptionsValue, schemaTables);

						this.initialize(connection.getFiles(), adapter, uName);
						this.currentUser = getUser(user);

						createOrLoadSchema(databaseName, session,
								false, null, connection);
					}
				}

				session.setProperties(model);
			}

			// Adds one table entry for each schema in the model.
			for (int i = 0, e = model.getSchemaCount(); i < e; ++i) {
				sessionContext.addTable(session, model.getSchema(i).getName());
			}

			// Kept for reloadSchema, refreshSchema and saveConfig.
			this.connection = connection;
			this.opened = true;
			return sessionContext;
		}

		/*
		 * If this open created the config file, delete it again so that no bad
		 * metadata is left behind.
		 */
		catch (SqlException createModeException)
		{
			// exists is always true on later opens, so only a failing first open that created or
			// force-deleted the config file removes it.
			if (!exists)
			{
				try
				{
					connection.getFiles().delete(configFileName);
				}
				catch (Throwable cleanupOk)
				{
					if (logger.isLoggable(Level.CONFIG))
					{
						logger.logp(Level.CONFIG, logger.getName(),
						"MetaDatabase.open",
						"failed cleanup of config file", cleanupOk);
					}
				}
			}

			throw createModeException;
		}

		/*
		 * Any other exception is wrapped after the same cleanup.
		 */
		catch (Exception createModeException)
		{
			if (!exists)
			{
				try
				{
					connection.getFiles().delete(configFileName);
				}
				catch (Throwable cleanupOk)
				{
					if (logger.isLoggable(Level.CONFIG))
					{
						logger.logp(Level.CONFIG, logger.getName(),
						"MetaDatabase.open",
						"failed cleanup of config file", cleanupOk);
					}
				}
			}

			throw ErrorCodes.wrap(createModeException, 458, null);
		}
	}

	/**
	 * Loads the schema. When routines are given and loading fails with error
	 * -9531 or -9530, it is tried once more with a forced refresh.
	 */
	final void createOrLoadSchema(String databaseName,
			BaseSession session, boolean refreshSchemaFlag,
			HashMap<String, Integer> routines, SqlContext connection)
	throws SqlException
	{
		try
		{
			loadSchema(databaseName, session, refreshSchemaFlag, routines, connection);
		}
		catch (SqlException e)
		{
			boolean createOrLoadSchemaError = false;

			int errorCode = e.getErrorCode();

			// Retries only with routines given and no refresh already forced. It retries once,
			// with routines null, so a second failure propagates.
			if ((errorCode == -9531 || errorCode == -9530) && !refreshSchemaFlag	&& null != routines) {
				createOrLoadSchemaError = true;
			}
			if (!createOrLoadSchemaError) {
				throw e;
			}
			/*
			 * Try to force a refresh of the schema. If this fails... throw it up
			 * again. one shot
			 */
			refreshSchemaFlag = true;
			loadSchema(databaseName, session, refreshSchemaFlag, null /* routines */, connection);
		}
		return;
	}

	/**
	 * Loads the native schema file or, if it cannot be used, builds the native
	 * metadata from the session and writes it. Then builds the table metadata.
	 */
	final private void loadSchema(String databaseName,
			BaseSession session, boolean refreshSchemaFlag,
			HashMap<String, Integer> routines, SqlContext connection)
	throws SqlException
	{
		DatabaseAdapter adapter = session.getAdapter();

		ConnectionInfo connectionInfo =
			adapter.lookupTable(mapping.getConfigOptions());

		String filename = null;
		FileStore files = connection.getFiles();
		try
		{
			NativeMetadata nmd = adapter.createRows(this, connectionInfo);

			// For example, database "sales" with map name "crm" gives "sales.crm.native".
			filename = databaseName + '.' + mapping.name + ".native";
			boolean success = false;

			/*
			 * An existing native file is used unless a refresh is forced or
			 * routines are given; then it is deleted.
			 */
			if (files.exists(filename))
			{
				// A forced refresh or given routines discards the file, and it is rebuilt below.
				if (!refreshSchemaFlag && routines == null)
				{
					boolean delete = true;
					InputStream s = connection.getFiles().openInput(filename);

					try
					{
						success = nmd.isCompatible(filename, s, databaseName);
						s.close();
						s = null;

						// An unusable file is deleted, then rebuilt from the session below.
						if (!success) {
							files.delete(filename);
						}
					}
					catch (SqlException e)
					{
						// the file is kept on error -9547
						if (e.getErrorCode() == -9547) {
							delete = false;
						}
						throw e;
					}
					finally
					{
						// s is still open only when load threw. Any error except -9547 then
						// deletes the file.
						if (s != null)
						{
							s.close();
							if (delete) {
								files.delete(filename);
							}
						}
					}
				}
				else
				{
					files.delete(filename);
				}
			}

			// Builds the native metadata from the session and writes it. A failed write closes and
			// deletes the partial file.
			if (!success)
			{
				nmd.initializeSession(session);

				OutputStream outputStream = null;
				try {
					outputStream = files.openOutput(filename);

					nmd.write(outputStream);

					outputStream.close();
					outputStream = null;
				} finally {
					if (outputStream != null) {
						outputStream.close();
						files.delete(filename);
					}
				}
			}

			nmd.initialize(session, mapping.getMappedSchemas());

			MetadataBuilder infiltrator = adapter.createCursor();
			infiltrator.setConnectionInfo(connectionInfo)
			.setMappedSchemas(mapping.getMappedSchemas())
			.setNativeMetadata(nmd).setCatalog(this);
			infiltrator.configure(session);

			// model changes only when the build succeeds. On an exception the previous model
			// remains.
			model = infiltrator.build();
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException, because it is a subclass.
			throw ErrorCodes.wrap(e, 467, filename);
		}
		catch (IOException e)
		{
			throw ErrorCodes.wrap(e, 452, filename);
		}
		return;
	}

	/**
	 * Writes the config file with the metawriter and returns true; if the
	 * file cannot be written it is deleted and an exception is thrown.
	 */
	private final boolean writeConfigFile(SqlContext connection, DataSourceWriter metaWriter,
			String adapterName, String user, String newSchemaName,
			String identityString,	String configOptionsValue,	List<MappedSchema> schemas)
	throws SqlException
	{
		boolean success = false;
		OutputStream outStream = null;
		try
		{
			try
			{
				File jcFile;
				File jcParentFile;

				/*
				 * jcFile is the possibly-existing cloudconfig XML file
				 * jcParentFile is the folder that we expect it to be in
				 */
				jcFile = new File(this.configFileName);
				if (jcFile.exists()) {
					if (jcFile.isDirectory()) {
						throw ErrorCodes.create(9549);
					}
				} else {
					jcParentFile = jcFile.getParentFile();
					if (null != jcParentFile) {
						if (jcParentFile.exists()) {
							if (!jcParentFile.isDirectory()) {
								throw ErrorCodes.create(9550,	jcParentFile.getPath());
							}
						} else {
							try {
								jcParentFile.mkdirs();
							} catch (Exception mkdirException) {
								throw ErrorCodes.wrap(mkdirException, 9273, configFileName);
							}
						}
					}
				}

				outStream = connection.getFiles().openOutput(configFileName);

				metaWriter.write(
						adapterName,
						user,
						newSchemaName,
						identityString,
						configOptionsValue,
						schemas,
						outStream);

				// Close runs inside the try so its errors reach the catches. A null outStream
				// tells the finally that the write succeeded.
				outStream.close();
				outStream = null;
				success = true;
			}
			finally
			{
				if (outStream != null)
				{
					outStream.close();
					connection.getFiles().delete(configFileName);
				}
			}
		}
		catch (FileNotFoundException nowrite)
		{
			throw ErrorCodes.wrap(nowrite, 9273, this.configFileName);
		}
		catch (IOException nowrite_againWord)
		{
			throw ErrorCodes.wrap(nowrite_againWord, 452, this.configFileName);
		}

		// Only returns normally with true; every failure throws.
		return success;
	}

	/**
	 * Loads the schema of this database again; the table is not used.
	 */
	public void reloadSchema(BaseSession session, TableDescriptor table,
			boolean refreshSchemaFlag, HashMap<String, Integer> routines)
	throws SqlException
	{
		createOrLoadSchema(this.databaseName, session, refreshSchemaFlag, routines, this.connection);
	}

	public void refreshSchema(BaseSession session, boolean refreshSchemaFlag)
	throws SqlException
	{
		createOrLoadSchema(this.databaseName, session, refreshSchemaFlag, null, this.connection);
	}

	/**
	 * Validation:
	 * <ol>
	 * <li> Check name of schema with schema name in meta data file
	 * <li> If config options are given, check their identity property with
	 * the identity property of the config options in the meta data file
	 * </ol>
	 * If these are different throw exception
	 *
	 * @throws SqlException
	 *             If a check fails.
	 */
	private final void validateConfigOptions(String schemaName,
			String configOptions) throws SqlException
			{
		/*
		 * 1) Check name of schema with schema name in meta data file
		 */
		if (!mapping.getName().equals(schemaName))
		{
			if (logger.isLoggable(Level.CONFIG))
			{
				logger.logp(Level.CONFIG, logger.getName(),
				"MetaDatabase.validateConfigOptions",
				"[CONFIG_OPTIONS_MISMATCH=1]");
			}

			throw ErrorCodes.create(9090);
		}

		// Without config options only the schema name is checked.
		if (configOptions == null || configOptions.length() == 0)
		{
			return;
		}

		DatabaseAdapter adapter = getAdapter(mapping.getType());
		ConnectionInfo createConnectionTable, connectTable;

		createConnectionTable = adapter.lookupTable(mapping.getConfigOptions());
		connectTable = adapter.lookupTable(configOptions);

		/*
		 * 2) Check identity property with identity property in meta data file
		 */
		String createIdentity = createConnectionTable.getIdentity();
		String identity = connectTable.getIdentity();

		if (!createIdentity.equals(identity))
		{
			if (logger.isLoggable(Level.CONFIG))
			{
				logger.logp(Level.CONFIG, logger.getName(),
				"MetaDatabase.validateConfigOptions",
				"[CONFIG_OPTIONS_MISMATCH=2][schemaName="
				+ schemaName + "][adapterName="
				+ mapping.getType() + "][createIdentity="
						+ createIdentity + "][connectIdentity="
						+ identity + ']');
			}

			throw ErrorCodes.create(9090);
		}
			}

	/**
	 * Returns the role of the named user, or PUBLIC if the user or its role
	 * is not known.
	 */
	public String getUserRole(String user)
	{
		String retval = "PUBLIC";
		MetaUser metaUser = usersByName.get(user);

		if (null != metaUser)
		{
			retval = metaUser.getRole();
			if (null == retval)
			{
				retval = "PUBLIC";
			}
		}

		return retval;
	}

	public TableDescriptor getTable(String name) {
		return model.schemasByName.get(name);
	}

	public MetaUser getUser(String name)
	{
		return usersByName.get(name);
	}

	/**
	 * The table must exist, because getTable returns null for an unknown name. sqlColumn must also
	 * be an SqlName.
	 */
	public ColumnRef resolveColumn( SqlExpression.SqlColumn sqlColumn ) {

		String tableName = ((SqlExpression.SqlName)sqlColumn.table).name;
		String columnName = ((SqlExpression.SqlName)sqlColumn).name;
		return getTable( tableName).getColumnByName(columnName);
	}

	public TableDescriptor getTableAt(int idx) {
		return model.schemas[idx];
	}

	public int getTableCount() {
		return model.schemas.length;
	}

	public MetaUser getUserAt(int idx)
	{
		return users[idx];
	}

	public int getUserCount()
	{
		return users.length;
	}

	private final void deleteFiles(ArrayList<String> names, SqlContext connection)
	throws SqlException
	{
		int len = names.size();
		String filename = null;
		for (int n = 0; n < len; ++n) {
			filename = names.get(n);
			if (connection.getFiles().exists(filename)) {
				if (!connection.getFiles().delete(filename)) {
					logger.fine("CREATEMODE: Unable to delete: " + filename);
					throw ErrorCodes.create(9089);
				}
			}
		}

	}

	/**
	 * Reads the users and the mapping of this database from the config file.
	 */
	public void initialize(FileStore cloudconfigFile, DatabaseAdapter adapter, String user)
	throws SqlException
	{
		// Users are cleared but mapping is not, so a file without a mapping element keeps the
		// previous mapping.
		entities.clear();
		usersByName.clear();

		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.CONFIG, logger.getName(),
			"MetaDatabase.initialize",
			"Attaching to database: " + this.configFileName);
		}

		try
		{
			InputStream s = cloudconfigFile.openInput(configFileName);

			XMLInputFactory inputFactory = BaseSession.newXmlInputFactory();

			try
			{
				XMLStreamReader reader =
					inputFactory.createXMLStreamReader(s, "UTF-8");
				int event = reader.next();
				while (event != XMLStreamReader.END_DOCUMENT)
				{
					if (event == XMLStreamReader.START_ELEMENT)
					{
						findElement(reader, "Database");
						// A missing version attribute reads as 0 and is rejected.
						int version =
							readIntAttribute(reader, null, "version", 0);

						// config versions 2 and 1 are supported
						if (2 != version && version != 1)
						{
							throw AdapterErrors.versionMismatch(
									configFileName, version,
									2);
						}

						readConfig(databaseName, reader, adapter, user, version);
					}

					event = reader.next();
				}

				reader.close();
			}
			catch (XMLStreamException streamException)
			{
				throw AdapterErrors.wrapXmlError(streamException);
			}

			s.close();
		}
		catch (FileNotFoundException fnf)
		{
			throw ErrorCodes.wrap(fnf, 467, this.configFileName);
		}
		catch (IOException ioe)
		{
			throw ErrorCodes.wrap(ioe, 452, this.configFileName);
		}

		return;
	}

	/**
	 * Reads the MetaDatabase from the XMLStreamReader
	 */
	private final void readConfig(String databaseName, XMLStreamReader reader, DatabaseAdapter adapter, String user,
			int version) throws XMLStreamException, SqlException
			{
		String elementName;
		int event = reader.next();

		MetaUser firstUser = null;

		// Stops at the first END_ELEMENT. readFrom and readMap must consume up to their own end
		// tags, or the loop ends at a child's end tag.
		while (event != XMLStreamReader.END_ELEMENT)
		{
			if (event == XMLStreamReader.START_ELEMENT)
			{
				elementName = reader.getLocalName();

				if (0 == elementName.compareTo("User"))
				{
					MetaUser metaUser = new MetaUser();
					metaUser.readFrom(reader);
					usersByName.put(metaUser.getName(), metaUser);

					if (firstUser == null) {
						firstUser = metaUser;
					}
				}
				else if (version > 1 && elementName.compareTo("Map") == 0)
				{
					this.mapping = new MapDefinition();
					mapping.readMap(databaseName, reader, adapter);
				}
				/*
				 * Version 1 files hold the mapping in a Schema element whose type
				 * is not "local".
				 */
				else if (version == 1 && elementName.compareTo("Schema") == 0 && !reader.getAttributeValue(null, "type").equals("local"))
				{
					this.mapping = new MapDefinition();
					mapping.readMap(databaseName, reader, adapter);
				}
			}

			event = reader.next();
		}

		/*
		 * If a user is given and not in the file, add it with the role and
		 * credentials of the first user.
		 */
		if (user != null && firstUser != null && null == usersByName.get(user))
		{
			MetaUser tempMetaUser = new MetaUser();
			tempMetaUser.setRole(firstUser.getRole());
			tempMetaUser.setCredentials(firstUser.getCredentials());
			tempMetaUser.name = user;
			usersByName.put(user, tempMetaUser);
		}

		// The array follows HashMap order, not file order.
		Collection<MetaUser> p = usersByName.values();
		users = new MetaUser[p.size()];
		p.toArray(users);
			}

	/**
	 * Turns text into a createDbMode value
	 */
	private final int parseCreateMode(String text) throws SqlException
	{
		int createDbMode;
		if ((text != null) && (text.length() > 0))
		{
			// Matching ignores case, so "ForceNew" is accepted.
			String key = text.toLowerCase();
			if (key.equals("forcenew"))
			{
				createDbMode = CREATE_FORCENEW;
			}
			else if (key.equals("notexist"))
			{
				createDbMode = CREATE_NOTEXIST;
			}
			else if (key.equals("no"))
			{
				createDbMode = CREATE_NO;
			}
			else
			{
				throw context.invalidOption("cloudcreatedb");
			}
		}
		else
		{
			// Null or empty text means notexist.
			createDbMode = CREATE_NOTEXIST;
		}

		return createDbMode;
	}

	public DatabaseAdapter getAdapter(String name) throws SqlException
	{
		DatabaseAdapter retval = null;
		retval = adapters.get(name);
		// An unknown name yields null, and that null is cached as well.
		if (retval == null)
		{
			String adapterClassName =
				MetaDatabase.factoryClassNames.get(name);
			if (adapterClassName != null)
			{
				try
				{
					Class<?> adapterClass = Class.forName(adapterClassName);
					Constructor<?> constructor;
					try {
						// A constructor taking one String gets this.adapterName. Otherwise (name,
						// adapterName) is used.
						constructor = adapterClass.getConstructor(String.class);
					} catch (NoSuchMethodException e1) {
						constructor = adapterClass.getConstructor(String.class, String.class);
					}
					Class<?> params[] = constructor.getParameterTypes();
					if (params.length == 1) {
						retval = (DatabaseAdapter) constructor.newInstance(adapterName);
					} else {
						retval = (DatabaseAdapter) constructor.newInstance(name, adapterName);
					}
				}
				catch (Exception e)
				{
					throw ErrorCodes.wrap(e, 458, adapterClassName);
				}
			}

			adapters.put(name, retval);
		}
		return retval;
	}

	public MapDefinition getMapping() {
		return mapping;
	}

	public TableMetadata getModel() {
		return this.model;
	}

	public void saveConfig() {
		// Reads the config file again for the user of the first open, replacing users and mapping.
		// It writes nothing.
		String name = ((MetaDatabaseBase) this.currentUser).name;
		this.initialize(this.connection.getFiles(), getAdapter(mapping.getType()), name);
		this.currentUser = getUser(name);
	}
}
