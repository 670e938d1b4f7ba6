package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.jdbc.mongodb.MongoDBDriver;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.mongodbcloud.adapter.DatabaseAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.MetadataAdapter;
import com.ibm.fluidquery.mongodbcloud.adapter.RefreshProperties;
import com.ibm.fluidquery.mongodbcloud.adapter.SessionContext;
import com.ibm.fluidquery.mongodbcloud.adapter.TableHandle;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetadataBuilder;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.NativeMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo.NormalizedNode;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnDefinition;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.persist.SessionSettings;
import com.ibm.fluidquery.mongodbutil.PropertiesLoader;
import com.ibm.fluidquery.mongodbutil.ResourceException;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Implementation of the MongoDB Adapter.
 * <p>
 * Creates and caches the properties and connection options, and creates
 * sessions, metadata and schema objects for MongoDB.
 */
public class MongoDBAdapter  
				extends DatabaseAdapter {
	// Source Revision
	private static String revision = "$Revision: #3 $";

	// Database Information 
	public static final String DATABASE_NAME = "MongoDB";
	/**
	 * Falls back to "????" when the properties resource cannot be loaded. Exceptions other than
	 * ResourceException escape the static initializer and fail class initialization.
	 */
	public static final String BUILD_ID;
	static {
		String work = "????";
		try {
		    MongoDBDriver cc = new MongoDBDriver();
			PropertiesLoader cria = new PropertiesLoader(cc.getClass(), "mongodb.properties");
		    work = cria.load().getProperty("buildid", work);
		} catch(ResourceException cnfe) {
			// ignore and just use default value
		}
		BUILD_ID = work;
	}

	// Configuration Information
	private static Hashtable<String,ConnectionOptions> databases
			= new Hashtable<String,ConnectionOptions>(); 
	/**
	 * Both caches are static and keyed only by location or table name. They are shared by every
	 * adapter instance, and a cached entry keeps the log helper of the adapter that created it.
	 */
	private static Hashtable<String,MongoDBProperties> queries
			= new Hashtable<String,MongoDBProperties>(); 

	// Logging 
	private final Logger 				logger;
	private final MongoDbErrorFactory	logHelper;
	
	

	public MongoDBAdapter(String adapterId) {
		// The logger name includes the adapter id, so each adapter instance logs under its own
		// logger.
		this.logger = Logger.getLogger("datadirect.cloud.adapter." + adapterId);
		this.logHelper = new MongoDbErrorFactory(logger);
	}
	
	/**
	 * Provide the properties for the requested location, creating and
	 * caching them on first use. A <code>null</code> location is treated
	 * as an empty one.
	 * 
	 * @param location the location name.
	 * @return the properties.
	 * @throws SqlException if the properties cannot be created
	 */
	@Override
	public RefreshProperties createProperties(String location) throws SqlException {
		// reduce to simple case
		if(location == null)
			location = "";
			
		// typical case
		MongoDBProperties result = queries.get(location);
		// A null location was mapped to "", so null and "" share one cached entry.
		if(result == null) {
			result = new MongoDBProperties(location, logHelper);
			queries.put(location, result);
		}
		return result;
	}

	/** 
	 * Create a new MongoDB session.
	 * 
	 * @return the new session instance.
	 * @throws SqlException if a session cannot be created.
	 */
	@Override
	public BaseSession createSession(SessionContext sessionContext, RefreshProperties properties, MetaDatabase metadata) throws SqlException {
		// The properties must be the MongoDBProperties from createProperties, or the cast
		// throws ClassCastException.
		return new MongoDBSession(this, sessionContext, (MongoDBProperties) properties, metadata);
	}
	
	
	
	/*
	 * TABLE CREATION
	 */

	/**
	 * Provide the connection options for the named table, creating and
	 * caching them on first use.
	 * 
	 * @param tableName the table name.
	 * @return the connection options.
	 * @throws SqlException if the options cannot be created.
	 */
	@Override
	public ConnectionInfo lookupTable(String tableName) throws SqlException {
		// reduce to simple case
		if(tableName == null)
			tableName = "";
		
		// typical case
		ConnectionOptions result = databases.get(tableName);
		// A null table name was mapped to "", so null and "" share one cached entry.
		if(result == null) {
			result = new ConnectionOptions(tableName, logHelper);
			databases.put(tableName, result);
		}
		return result;
	}
	
	/**
	 * Create a metadata collector to collect all of the objects from
	 * the database.
	 * 
	 * @param metaData the metadata database
	 * @param accessInfo the connection options
	 * @return the metadata collector.
	 * @throws SqlException if the metadata scanner could not be built.
	 */
	@Override
	public NativeMetadata createRows(MetaDatabase metaData, ConnectionInfo accessInfo) throws SqlException {
		// The access info must be the ConnectionOptions from lookupTable, or the cast throws
		// ClassCastException.
		return new MongoMetaData(metaData, this, (ConnectionOptions)accessInfo);
	}
	
	/**
	  * Create the table handle for a table.
	  * 
	  * @param table the table.
	  * @return the table handle.
	  * @throws SqlException if the handle cannot be created.
	  */
	@Override
	public TableHandle createSource(TableDescriptor table) throws SqlException {
		return new MongoTableHandle(table);
	}
	
	@Override
	public MetadataAdapter createMetadata() throws SqlException {
		return new NoOpMetadataAdapter();
	}

	public MongoDbErrorFactory getLogHelper() {
		return logHelper;
	}

	/**
	 * Create a schema table node.
	 * @param 		tableName		-	The schema child name.
	 * @param 		caseSensitive	-	Case sensitivity of the schema tool in use.
	 * @return							Instance of an adapter-specific schema table.
	 */
	@Override
	public MappedSchema findSchemaTable(String tableName, boolean caseSensitive) {
		return new  MappedSchema(tableName, null, caseSensitive);
	}

	/**
	 * Create a schema column node.
	 * @param 		colName				-	The schema column name.
	 * @param 		parentTable			-	The schema table node this column is under.
	 * @param 		meta				-	The column definition instance for this column.
	 * @param 		unicodeSupport -	Unicode support of the schema tool.
	 * @return 							Instance of an adapter-specific column schema.
	 */
	@Override
	public ColumnSchema findSchemaColumn(String colName, MappedSchema parentTable, ColumnDefinition meta, boolean unicodeSupport) {
		return new NormalizedNode(colName, parentTable, meta, unicodeSupport);
	}

	/**
	 * Create a schema index node.
	 * @param 		tableName			-	The parent table inside which this schema object can be found.
	 * @param 		indexName			-	The name of this index.
	 * @param 		unicodeSupport  -	Unicode support of the schema tool.
	 * @return							Instance of an adapter-specific index schema.
	 * @throws SqlException if the index schema cannot be created.
	 */
	@Override
	public IndexSchema findSchemaIndex(String tableName, String indexName, boolean unicodeSupport) throws SqlException {
		return new DocumentTable(tableName, indexName, unicodeSupport);
	}
	
	@Override
	public boolean isCachingEnabled() {
		return true;
	}


	@Override
	public MetadataBuilder createCursor() {
		return new MongoTableMapper();
	}

	@Override
	public void applySessionDefaults(SessionSettings defaults) {
		// Base defaults are applied first so the values set below override them.
		super.applySessionDefaults(defaults);

		// Space padding is always turned off, replacing any existing setting.
		defaults.put("sql.pad_space", false);

		// default set of disabled features, unless already configured
		if(null == defaults.get("clouddisablefeatures")) {
			defaults.put("clouddisablefeatures", 55);
		}
	}
}
