package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.KeyRange;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBMetaObject;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoExpressionGenerator;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.ServerSettings;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.network.BsonOutput;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.adapter.query.QueryBlock;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbutil.HexCodec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * OP_QUERY reader/writer class.
 * 
 */
public class OpQueryMessage extends Message
{
	static String revision = "$Revision: #19 $";
	
	public static final int TAILABLE_CURSOR = 1 << 1;
	public static final int SLAVE_OK = 1 << 2;
	public static final int NO_CURSOR_TIMEOUT = 1 << 4;
	public static final int AWAIT_DATA = 1 << 5;
	public static final int EXHAUST = 1 << 6;
	public static final int PARTIAL_RESULTS = 1 << 7;
	
	/** Number of documents to return or -1 to use batch size **/
	private int		numberToReturn = -1;
	/** Number of documents to skip **/
	private int		numberToSkip;
	
	/** A query document **/
	BsonDocument		queryDocument;
	/** Field selector document **/
	BsonDocument		fieldSelector;

	MongoDBSession		connection;
	
	/** The wire protocol message header length **/
	private static int  headerLength = 12;
	
	private static final String ADMIN_COMMAND_NS = "admin.$cmd";
	
	private static final String LIST_DATABASES_NAME = "listDatabases";
	private static final BsonDoubleField LIST_DATABASES_QUERY = new BsonDoubleField(LIST_DATABASES_NAME, 1.0);
	private static final String BUILD_INFO_NAME = "buildInfo";
	private static final BsonDoubleField BUILD_INFO_QUERY = new BsonDoubleField(BUILD_INFO_NAME, 1.0);
	private static final String IS_MASTER_NAME = "isMaster";
	private static final BsonDoubleField IS_MASTER_QUERY = new BsonDoubleField(IS_MASTER_NAME, 1.0);
	
	private static final BsonDoubleField GET_LAST_ERROR_QUERY = new BsonDoubleField("getlasterror", 1.0);
	private static final BsonDoubleField WRITE_CONCERN_QUERY = new BsonDoubleField("w", 1.0);
	
	private static final BsonDocument2 QUERY_FIELD = new BsonDocument2("query");
	private static final BsonDocument2 FIELDS_FIELD = new BsonDocument2("fields");
	
	private static final String LIST_COLLECTIONS_NAME = "listCollections";
	private static final BsonDoubleField LIST_COLLECTIONS_QUERY = new BsonDoubleField(LIST_COLLECTIONS_NAME, 1.0);
	
	private static final BsonInt32Field GET_NONCE_QUERY = new BsonInt32Field("getnonce", 1);
	private static final BsonInt32Field AUTHENTICATE_QUERY = new BsonInt32Field("authenticate", 1);
	private static final BsonNullField	ID_FIELD = new BsonNullField("_id");
	private static final BsonStringField	GROUP_ID_FIELD = new BsonStringField("_id", "$DDTEK_GROUPFIELD");
	private static final BooleanElement ALLOW_DISK_USE_FIELD = new BooleanElement("allowDiskUse", (byte)1);
	private static final BsonDoubleField BATCH_SIZE_FIELD = new BsonDoubleField("batchSize", 0.0);
	private static final BsonDocument2 CURSOR_FIELD = new BsonDocument2("cursor");
	
	static
	{
		// The batchSize field is attached once, when the class loads, before any message can add
		// CURSOR_FIELD.
		CURSOR_FIELD.addElement(BATCH_SIZE_FIELD);
	}
	
	/** 
	 * Create an empty query message
	 * 
	 * @param connection
	 */
	public OpQueryMessage(MongoDBSession connection)
	{
		this.connection = connection;
		// Get the OP_QUERY wire protocol opcode
		setOpCode();
		super.opCode = 20;
	}
	
	/**
	 * Set the request opcode
	 */
	public void setOpCode()
	{
		super.size = 2004;
	}
	
	/** 
	 * Constructor of class which takes a query object and builds the query message
	 * from this.
	 * 
	 * @note For SELECT statements, the query document and field selector are created.
	 * 
	 * @param connection
	 * @param query
	 * @param forAggregation
	 * 
	 * @throws SqlException
	 */
	public OpQueryMessage(MongoDBSession connection, Query query, boolean forAggregation)
		throws SqlException
	{
		this(connection);
		
		// Aggregation builds a command on the database's $cmd namespace. Otherwise a plain find on
		// the collection is built.
		if (forAggregation)
			setupAggregate(query);
		else
			buildFromQuery(query);	// Convert a query object to an OP_QUERY message
	}
	
	/** 
	 * Constructor of class which specifies the database/collection the query
	 * will read data from.
	 * 
	 * @param connection
	 * @param database
	 * @param collection
	 */
	public OpQueryMessage(MongoDBSession connection, String database, String collection)
	{
		this(connection);
		
		// For example, database "db" and collection "coll" give the namespace "db.coll".
		super.collectionName = database + "." + collection;
		
		// Allocate empty query document
		queryDocument = new BsonDocument();
		
		// Note: field selector document is allocated when the query object is parsed
	}
	
	
	/**
	 * Get the query document.
	 * 
	 * @return
	 */
	public BsonDocument getQueryDocument()
	{
		return queryDocument;
	}
	
	/**
	 * Set the OP_QUERY flags.
	 * 
	 * @param flags see the flag constants above.
	 * @throws SqlException
	 */
	public void setFlags(int flags)
		throws SqlException
	{
		// Only bits 1, 2 and 4 thru 7 are valid
		if ((flags & ~0xf6) == 0)
			super.opCode = flags;
		else
		{
			throw new SqlException(null,"setFlags error: value=0x"+Integer.toHexString(flags)+", valid bit values=0x"+Integer.toHexString(0xf6),
									"HY000",0);
		}
	}
	
	/**
	 * Set number of documents to return.
	 * 
	 * @param n
	 */
	public void setNumberToReturn(int n)
	{
		numberToReturn = n;
	}
	
	/**
	 * Add the sort value field that describes the natural row order
	 * of the documents in the collection.
	 * 
	 * @param direction sort direction (1=ascending, -1=descending)
	 */
	public void sortByNatural(int direction)
	{
		if (null == queryDocument)
			queryDocument = new BsonDocument();
		
		// Check for an existing sort or other special value field or allocate a query field to add it to...
		if (null == queryDocument.getElement("$query"))
		{
			// The sort needs the wrapped form of the query document, so an empty query wrapper is
			// added once, when no $query element exists yet.
			queryDocument.addElement(new BsonDocument2("query"));
		}
		
		// Allocate document to hold sort key fields
		BsonDocument2	sortDocument;
		
		// Add sort document to query document
		sortDocument = new BsonDocument2("orderby");
		queryDocument.addElement(sortDocument);

		// Add sort field key
		sortDocument.addElement(new BsonDoubleField("$natural", direction));
		
		// Flag document as modified
		super.cachedSize = -1;
	}
	
	/**
	 * Add the optional filter expression and the read preference to the query document.
	 * 
	 * @param expression
	 */
	private final void applyFilter(BsonElement expression)
	{
		if (connection.readPreference != null  || expression != null)
		{
			// Each message gets a query wrapper of its own, so an earlier message built on the
			// same session keeps its filter.
			connection.auxiliaryCommand = new BsonDocument2("query");
				
			// The read preference is added after the query wrapper. Both are added only when at
			// least one of them is present; otherwise the query document stays as it was.
			queryDocument.addElement(connection.auxiliaryCommand);
			
			if (expression != null)
				connection.auxiliaryCommand.addElement(expression);
			
			if (connection.readPreference != null)
				queryDocument.addElement(connection.readPreference);
		}

	}
	
	/**
	 * Build an OP_QUERY request message from a query object.
	 * 
	 * @param query
	 * 
	 * @throws SqlException
	 */
	private final void buildFromQuery(Query query)
		throws SqlException
	{
		// Set collection name attribute
		super.collectionName = ((MongoDBMetaObject)query.getMetadata().getUnderlying()).getQualifiedName();
		
		// Allocate empty query document if doesn't already exist
		if (null == queryDocument)
			queryDocument = new BsonDocument();
		
		// Build the optional query document
		BsonElement	expression = null;
		
		// A key range on the query takes precedence. A filter is generated from the SQL expression
		// only when the range has no start key.
		if (null != query.getTag())
			expression = ((KeyRange)query.getTag()).getStartKey();
		
		if (null == expression)
		{
			// Build a query expression from the query to search the database
			int queryMode = connection.getSettings().getWhereClauseHandlingMode();
		
			// Mode 0 turns off filter generation, so the query is sent with no filter.
			if (0 != queryMode)
			{
				com.ibm.fluidquery.mongodbcloud.adapter.query.Expression queryExpression = query.getExpression();
				if (null != queryExpression)
				{
					MongoExpressionGenerator expressionGenerator = new MongoExpressionGenerator(connection);
					expressionGenerator.setMode(queryMode);
					expressionGenerator.generate(queryExpression, 4);
	
					expression = expressionGenerator.getExpression();
	
					if (null != expression) 
					{
						// A filter that would reach the server's maximum BSON document size is
						// dropped, and the query is sent with no filter instead.
						if (expression.getSize() >= connection.getServerState().getMaxBsonObjectSize()) 
							expression = null;
					}
				}
			}
		}
		
		applyFilter(expression);
		
		if (null != query.getTag())
		{
			// Set the sort key fields
			int n;
			BsonElement[]	keyFields = ((KeyRange)query.getTag()).getRowKeys();
			if (null != keyFields)
			{
				// Allocate document to hold sort key fields
				BsonDocument2	sortDocument;
	
				// Add sort document to query document
				sortDocument = new BsonDocument2("orderby");
	
				// Add sort key fields
				for (n=0; n < keyFields.length; ++n)
					sortDocument.addElement(keyFields[n]);
	
				// Have to add an empty query object enclosure...
				queryDocument.addElement(new BsonDocument2("query"));
				// The orderby document goes after the empty query wrapper, the same order that
				// sortByNatural builds.
				queryDocument.addElement(sortDocument);
			}
		}

		// Allocate field selector document
		fieldSelector = new BsonDocument();

		// Collect the selected fields
		collectSortKeys(query, (HashMap<String,MongoColumn>)null, true);
	}
	
	/** 
	 * Set the *field selector* fields of the query message from the projected
	 * columns of the query block, then of its sub-query blocks and, if requested,
	 * of its child queries.
	 * 
	 * <p>Nested columns are replaced by the root column of their table. A column
	 * whose outermost document array has an ancestor projected in the query block
	 * is skipped, unless it is the only projected column.
	 * 
	 * @param queryBlock
	 * @param parentColumns
	 * @param isRecursive whether child queries are visited too
	 * 
	 */
	private final void collectSortKeys(QueryBlock queryBlock, HashMap<String,MongoColumn> parentColumns, boolean isRecursive)
	{
		int n, cid, q;

		// Collect projected columns of query block
		int count = queryBlock.columns.size();
		
		// Name of projected root column
		String projectedRootColumn = null;
		
		for (n=0; n < count; ++n)
		{
			MongoColumn column = (MongoColumn)((ColumnMetadata)queryBlock.columns.get(n)).getMongoColumn();
			
			// Check for nested column
			if (column.isNested())
			{
				// Skip column except if a root column chosen
				if (null != projectedRootColumn)
				{
					continue;
				}
				else if (!column.isRootColumn())
				{
					DatabaseSchema tableMetadata = column.getDatabaseSchema();
					int tcount = tableMetadata.getColumnCount();
					MongoColumn tableColumn;
					String rootc;
					// The first inherited column of the table names the root. If none is found,
					// the nested column itself is used.
					for (cid=0; cid < tcount; ++cid)
					{
						tableColumn = (MongoColumn)tableMetadata.getColumn(cid);
						if (tableColumn.isInherited()) 
						{
							rootc = tableColumn.getLabel();
							projectedRootColumn = rootc;
							column = (MongoColumn)tableMetadata.getColumnByName(rootc);
							
							break;
						}
					}
				}
				else
				{
					// Root column: use the table column named by its label
					projectedRootColumn = column.getLabel();
					// A root column with no label selects nothing.
					if (projectedRootColumn == null)
						continue;
					
					DatabaseSchema tableMetadata = column.getDatabaseSchema();
					column = (MongoColumn)tableMetadata.getColumnByName(projectedRootColumn);
				}
			}
				
			// Find the outermost document array containing the column
			MongoColumn parent = column.getParentColumn();
			MongoColumn nestedColumn = column;
			MongoColumn lowestJoinColumn = null;
			// The walk ends at the highest ancestor flagged as an array member. For a.b.c with a
			// and b both arrays, nestedColumn becomes a.
			while (null != parent)
			{
				// Document array?
				if (parent.hasArrayMemberFlag())
				{
					// Set nested column to parent
					nestedColumn = parent;
				}
					
				parent = parent.getParentColumn();
			}

			// Check if nested column is inherited from a parent column chain
			for (lowestJoinColumn = nestedColumn.getParentColumn();
				 null != lowestJoinColumn;
				 lowestJoinColumn = lowestJoinColumn.getParentColumn())
			{
				// The map of projected column names is built only the first time it is needed. It
				// is then passed to sub-query blocks and child queries, so their columns are
				// checked against the first block's projection. If two columns share a name, the
				// last one wins.
				if (null == parentColumns)
				{
					// Get map of columns in this query block
					parentColumns = new HashMap<String,MongoColumn>();
					int pc;
					for (pc=0; pc < count; ++pc)
					{
						MongoColumn tc = (MongoColumn)((ColumnMetadata)queryBlock.columns.get(pc)).getMongoColumn();
						
						parentColumns.put(tc.getName(), tc);
					}
				}
				
				if (parentColumns.containsKey(lowestJoinColumn.getName()))
				{
					// Nested column related to a parent column
					break;
				}
			}
			
			// A column is selected if it is the only projected column, or if no ancestor of its
			// outermost array is itself projected.
			if ((1 == count) || (null == lowestJoinColumn))
			{
				if (nestedColumn.isNested())
				{
				}
				else if (null == fieldSelector.getElement(nestedColumn.getName()))
				{
					fieldSelector.addElement(new BsonDoubleField(nestedColumn.getName(), 1.0));
					
				}
			}
		}

		// Check sub-query blocks
		for (q=0; q < queryBlock.subQueryCount(); ++q)
			collectSortKeys(queryBlock.getSubQuery(q), parentColumns, false);
		
		// Check all child queries
		if (isRecursive) 
		{
			for (q=0; q < ((Query)queryBlock).getChildCount(); ++q)
				collectSortKeys(((Query)queryBlock).getChild(q), parentColumns, true);
		}
	}
		
	/** 
	 * Compute the size of the request message.
	 * 
	 * @see Message#computeSize()
	 * 
	 * @return computed size
	 */
	@Override
	final int computeSize()
	{
		// Collection name is represented as UTF8
		try { super.collectionBytes = super.collectionName.getBytes("UTF-8"); 
		} catch (UnsupportedEncodingException e) {}
		
		// The 12 header bytes, the UTF-8 collection name and 1 byte for its NUL terminator. For
		// example, "db.coll" gives 12 + 7 + 1 = 20, before the query and selector documents are
		// added. computeSize must run before writeTo, because writeTo reads collectionBytes set
		// here.
		super.cachedSize = headerLength + super.collectionBytes.length + 1;
		
		if (null != queryDocument)
		{
			super.cachedSize += queryDocument.computeSize();
		}
		
		if (null != fieldSelector)
		{
			super.cachedSize += fieldSelector.computeSize();
		}

		// Return total bytes to transmit
		return super.cachedSize;
	}

	/** 
	 * Write the request message to the output.
	 * 
	 * @see Message#writeTo(BsonOutput)
	 * 
	 * @param output
	 * 
	 */
	@Override
	public void writeTo(BsonOutput output)
	{
		// Write message header
		output.writeInt(super.size);
		output.writeInt(super.opCode);
		
		// Write the collection name
		byte[] bytes = super.collectionBytes;
		output.writeBytes(bytes, bytes.length);
		
		// Terminate collection name
		output.writeByte((byte)'\0');
		
		// Write the number documents to skip
		output.writeInt(numberToSkip);
		
		// Write the number documents to return.
		// Specifying a negative value on the return number indicates the
		// server should not create a cursor.
		if (-1 != numberToReturn)
			output.writeInt(0 == numberToReturn ? 0 : -numberToReturn);
		else 
			output.writeInt(getWireVersion());
		
		// Write the query document
		if (null != queryDocument)
		{
			queryDocument.writeTo(output);
		}
		
		// Write the optional field selector document
		if (null != fieldSelector)
		{
			fieldSelector.writeTo(output);
		}
	}
	
	/**
	 * Number of documents to return when no explicit count is set; a limit of 1 is raised to 2.
	 */
	final int getWireVersion() {
		int wireVersion = connection.getBatchLimit(); 
		// The wire protocol treats a numberToReturn of 1 like -1 and closes the cursor after one
		// document, so a batch limit of 1 is sent as 2 to keep the cursor open.
		if (wireVersion == 1) {
			wireVersion = 2;
		}
				
		return wireVersion;
	}


	/**
	 * Create a "list databases" query.
	 */
	public void setupListDatabases()
	{
		// Set collection name to inquire of server properties
		super.collectionName = ADMIN_COMMAND_NS;
		
		// Return the server property inquiry
		numberToReturn = 1;
		
		// Create a query document
		queryDocument = new BsonDocument();
		queryDocument.addElement(LIST_DATABASES_QUERY);
	}
	
	/**
	 * Create a "buildinfo" query.
	 */
	public void setupBuildInfo()
	{
		// Set collection name to inquire of server properties
		super.collectionName = ADMIN_COMMAND_NS;
		
		// Return the server property inquiry
		numberToReturn = 1;
		
		// Create a query document
		queryDocument = new BsonDocument();
		queryDocument.addElement(BUILD_INFO_QUERY);
	}
	
	/**
	 * Create an "is master" query.
	 *
	 */
	public void setupIsMaster()
	{
		// Set collection name to inquire of server properties
		super.collectionName = ADMIN_COMMAND_NS;
		
		// Return the server property inquiry
		numberToReturn = 1;
		
		// Create a query document
		queryDocument = new BsonDocument();
		queryDocument.addElement(IS_MASTER_QUERY);
	}
	
	/**
	 * Create a "getlasterror" query.
	 * 
	 * @param command
	 */
	public void setupGetLastError(String command)
	{
		// Set collection name to the command namespace of the database
		super.collectionName = command + ".$cmd";
		
		// Return the server property inquiry
		numberToReturn = 1;
		
		// Create a query document
		queryDocument = new BsonDocument();
		queryDocument.addElement(GET_LAST_ERROR_QUERY);
		// The "w":1 write concern follows the getlasterror command field in the same document.
		queryDocument.addElement(WRITE_CONCERN_QUERY);
		
	}
	
	/**
	 * Setup a count query 
	 * 
	 * @param database
	 * @param collection
	 */
	public void setupCount(String database, String collection)
	{
		super.collectionName = database + ".$cmd";
		
		numberToReturn = 1;
		
		queryDocument = new BsonDocument();
		
		BsonStringField idType = new BsonStringField("count", collection);
		queryDocument.addElement(idType);
		
		// QUERY_FIELD and FIELDS_FIELD are shared static documents that stay empty, so the count
		// applies to every document in the collection. Adding elements to them would change every
		// count message.
		queryDocument.addElement(QUERY_FIELD);
		queryDocument.addElement(FIELDS_FIELD);

	}
	
	/** 
	 * Create a query with an empty "$nin" condition on the parent field of the
	 * first non-root column of the metadata table.
	 * 
	 * @return false if the table has no such column
	 * @throws SqlException
	 */
	final boolean setupNotInQuery(MongoDBMetaObject metaData)
			throws SqlException
	{
		int n;
		MongoColumn column;
		MongoColumn parentColumn = null;
		String fieldName = null;
		
		// Set collection name attribute from metadata
		super.collectionName = metaData.getQualifiedName();

		// Allocate empty query document if doesn't already exist
		if (null == queryDocument)
			queryDocument = new BsonDocument();
		
		// Get column count of metadata
		int columnCount = metaData.getColumnCount();
		
		for (n=0; n < columnCount; ++n)
		{
			column = (MongoColumn)metaData.getColumn(n);
			
			// Skip root columns
			if (!column.isRootColumn())
			{
				parentColumn = column.getParentColumn();
				
				if (null != parentColumn)
				{
					fieldName = parentColumn.getName();
					break;
				}
			}
		}
		
		// Returns false, with no filter or selector added, when every column is a root column or
		// has no parent.
		if (null == fieldName)
			return false;
		
		// The empty $nin array matches every document whose value for this field is not in the
		// list, and the list is empty. The element is added last, after the filter and read
		// preference from applyFilter.
		BsonDocument2 notinDocument = new BsonDocument2(fieldName);
		notinDocument.addElement(new ArrayElement("$nin"));
		
		// Build the optional query document
		
        applyFilter((BsonElement)null);

        // Allocate field selector document
        fieldSelector = new BsonDocument();

        // Add the outermost array field to the selector
        
        MongoColumn arrayColumn;
        
        arrayColumn = parentColumn.getParentColumn();

        column = parentColumn;
        // The loop stops at the outermost array-member ancestor of the parent column, or at the
        // parent column itself if it has none. Only that field is selected.
        while (null != arrayColumn)
        {
        	if (arrayColumn.hasArrayMemberFlag())
        	{
        		column = arrayColumn;
        		arrayColumn = column.getParentColumn();
        	}
        	else
        		arrayColumn = arrayColumn.getParentColumn();
        }        
        
        if (null == fieldSelector.getElement(column.getName()))
			fieldSelector.addElement(new BsonDoubleField(column.getName(), 1.0));
        
        queryDocument.addElement(notinDocument);
			
		return true;
	}
	
	/**
	 * Prepare a query message to list the namespaces of the database.
	 * 
	 * @param metaData
	 */
	public void setupListTables(MappedSchema metaData)
	{
		// Set collection name attribute to the namespaces collection of the database
		super.collectionName = metaData.getDatabaseName() + ".system.namespaces";
		
		// Return all documents !
		numberToReturn = 0;

		// Create a query document matching all documents
		queryDocument = new BsonDocument();
	}

	/**
	 * Prepare a query message to set up the listing of collections in a database.
	 * 
	 * @param metaData
	 */
	public void setupListCollections(MappedSchema metaData)
	{
		// Set collection name attribute to the command namespace of the database
		super.collectionName = metaData.getDatabaseName() + ".$cmd";
		
		// Need to specify the number of collections/namespaces to return.
		numberToReturn = 1;

		// Create the listCollections command document
		queryDocument = new BsonDocument();
		queryDocument.addElement(LIST_COLLECTIONS_QUERY);
	}
	
	/** 
	 * Create a query to set up the listing of namespaces in a database
	 * 
	 * @param database
	 * @param limit
	 */
	public void setupNamespaceListing(String database, int limit)
	{
		super.collectionName = database+".system.namespaces";
		
		// The limit goes through writeTo's rules. 0 is sent as 0, -1 uses the session batch limit,
		// and any other value is sent negated.
		numberToReturn = limit;
		
		queryDocument = new BsonDocument();
	}
	
	/** 
	 * Prepare a query message to retrieve the nonce for authentication.
	 * 
	 * @param database
	 */
	public void setupGetNonce(String database)
	{
		// Set collection name to the command namespace of the database
		super.collectionName = database + ".$cmd";
		
		// Send one document
		numberToReturn = 1;
		
		// Create a query document
		queryDocument = new BsonDocument();
		
		queryDocument.addElement(GET_NONCE_QUERY);
	}
	
	/** 
	 * Prepare a message to authenticate with server using credentials specified
	 * by the connection.
	 * 
	 * @param authDatabase
	 * @param nonce
	 * @throws SqlException
	 */
	public void setupAuthenticate(String authDatabase, String nonce)
			throws SqlException
	{
		// Set collection name for the authentication database
		super.collectionName = authDatabase + ".$cmd";
		
		// Send one document
		numberToReturn = 1;
		
		// Create a query document - the authentication document to send to MongoDB instance
		queryDocument = new BsonDocument();
		
		// Add the authenticate flag
		queryDocument.addElement(AUTHENTICATE_QUERY);
		
		// Add the nonce value
		queryDocument.addElement(new BsonStringField("nonce", nonce));
		
		// Add the user field
		String user = connection.getSettings().getUserId();
		queryDocument.addElement(new BsonStringField("user", user));
		
		// Construct and add the authentication key
		String key = "";
		try {
			// The key is hex(md5(nonce + user + hex(md5(user + ":mongo:" + password)))), where
			// both digests are hex-encoded in lower case. The nonce comes from a prior
			// setupGetNonce reply.
			String vs = user + ":mongo:" + connection.getSettings().getPassword(); 
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(vs.getBytes("UTF-8"));
			byte[] result1 = md5.digest();
			String result = HexCodec.encode(result1, result1.length).toLowerCase();
			
			// Now append nonce, user, and previous value
			vs = nonce + user + result.toString();
			
			MessageDigest md5a = MessageDigest.getInstance("MD5");
			
			md5a.update(vs.getBytes("UTF-8"));
			
			byte[] result2 = md5a.digest();
			
			// Finally, hex encode the binary value
			key = HexCodec.encode(result2, result2.length).toLowerCase();
		
		} catch (NoSuchAlgorithmException e) {
			// Both exceptions are raised as SqlException with state HY000, so a missing digest or
			// charset fails the login rather than sending an empty key.
			throw new SqlException(null,"createAuthQuery: NoSuchAlgorithm","HY000",-1);
		} catch (UnsupportedEncodingException e) {
			throw new SqlException(null,"createAuthQuery: Unsupported encoding UTF-8.","HY000",-1);
		}
		
		queryDocument.addElement(new BsonStringField("key", key));
	}

	/** 
	 * Generate a query document using the aggregation framework pipeline.
	 * 
	 * @param query
	 * @throws SqlException
	 */
	public void setupAggregate(Query query) throws SqlException
	{
		// Obtain the linked metadata for the query
		MongoDBMetaObject metadata = (MongoDBMetaObject)query.getMetadata().getUnderlying();
		
		String tableName = metadata.getUserTableName();
		String schemaName = metadata.getSchema().getName();
		
		// Set collection name for the aggregation command to the $cmd document
		super.collectionName = schemaName + ".$cmd";
		
		// Number of rows to return
		numberToReturn = 1;
		
		int stageNumber = 0;
		this.queryDocument = new BsonDocument();
			
		// Set the document for aggregate command
		BsonStringField aggregateCommand = new BsonStringField("aggregate", tableName);
		
		queryDocument.addElement(aggregateCommand);
		
		// Add the aggregation pipeline element; its stages are keyed 0, 1, 2, ...
		ArrayElement arrayElement = new ArrayElement("pipeline");
		
        // Obtain the key range from query
        KeyRange queryExpression = (KeyRange)query.getTag();
		
        int nColumns = metadata.getColumnCount();
        MongoColumn parentColumn = null;
        String columnName = null;
        String childColumnName = null;
        
        ArrayList<String> arrayUnwind = null;
        
        // If there is state in the table?
        if (metadata.hasState())
        {
        	for (int c=0; c < nColumns; ++c)
        	{
        		MongoColumn tableColumn = (MongoColumn) metadata.getColumn(c);
        		
        		if (tableColumn.isInherited() && (null == columnName))
        		{
        			columnName = tableColumn.getLabel();
        			
        			if (null != columnName)
        				parentColumn = (MongoColumn)tableColumn.getDatabaseSchema().getColumnByName(columnName);
        		}
        	}
        	
        	// Walk up from the root column, building its dotted path and collecting
        	// the array fields to unwind.
        	
        	StringBuilder fullRootColumnName = new StringBuilder();
        	
        	while (null != parentColumn)
        	{
        		MongoColumn grandParentColumn = parentColumn.getParentColumn();
        		
        		// When the parent's parent is a plain array, the walk jumps to it, so the element
        		// level does not add a segment to the path.
        		if ((null != grandParentColumn) && grandParentColumn.isNormalArray())
        		{
        			parentColumn = grandParentColumn;
        			continue;
        		}
        		
        		childColumnName = parentColumn.getFieldName();
        		
        		if (null != childColumnName)
        		{
        			if (0 != fullRootColumnName.length())
        				fullRootColumnName.insert(0, '.');
        			
        			fullRootColumnName.insert(0, childColumnName);
        			
        			if (parentColumn.isNormalArray())
        			{
        				if (null == arrayUnwind)
        					arrayUnwind = new ArrayList<String>();
        				
        				arrayUnwind.add(childColumnName);
        			}
        		}
        		
        		parentColumn = parentColumn.getParentColumn();
        	}
        	
        	if (null != arrayUnwind)
        	{	
        		String jname = null;
        		int nPaths = arrayUnwind.size();
        		
        		// Array names were collected from innermost to outermost, so the loop reads them
        		// backwards and unwinds the outer array first. For collected [x, y], the stages
        		// unwind "$y", then "$y.x".
        		while (nPaths > 0)
        		{
        			--nPaths;
        			
        			String pathPart = (String)arrayUnwind.get(nPaths);
        			
        			if (null == jname)
        				jname = pathPart;
        			else
        				jname += "." + pathPart;
        			
        			// Add the $unwind stages to the pipeline
        			BsonDocument2 unwindStage = new BsonDocument2(Integer.toString(stageNumber++));
        			
        			unwindStage.addElement(new BsonStringField("$unwind", "$" + jname));
        			
        			arrayElement.addElement(unwindStage);
        			
        		}
        	}
        }
		        
        // The key range must be set for aggregation. Here its start key is the WHERE filter, its
        // end keys are the GROUP BY expressions, its start keys are the aggregates, its end key is
        // the HAVING filter, its row keys are the ORDER BY fields, and its start and end indexes
        // are skip and limit, where -1 means none.
        BsonElement startExpression = queryExpression.getStartKey();
        if (null != startExpression)
        {
			// Create $match stage
			BsonDocument2 matchDocument = new BsonDocument2(Integer.toString(stageNumber++));
			
			BsonDocument2 match = new BsonDocument2("$match");
			matchDocument.addElement(match);
			
			match.addElement(startExpression);

			// Add the $match stage to the pipeline
			arrayElement.addElement(matchDocument);
        }
            
        // Generate $group stage
        
        // Create $group stage used to group all values for an aggregate function such as avg(x).
        // Otherwise the stage implements the projection of the query columns.
		BsonDocument2 groupDocument = new BsonDocument2(Integer.toString(stageNumber++));
		
		BsonDocument2 group = new BsonDocument2("$group");
		
		boolean groupAdded = true;
		
        //  Set the _id field if not grouping and have any aggregate operator to apply to collection
		BsonElement[] groupExpressions = queryExpression.getEndKeys();
		
		BsonElement[] selectedAggregates = queryExpression.getStartKeys();
		
		int naggs = (null == selectedAggregates) ? 0 : selectedAggregates.length;		
		
        if (null == groupExpressions)
        {
            // Aggregates with no GROUP BY still need one $group that covers the whole collection.
            // With neither aggregates nor GROUP BY, the stage slot holds a $project instead.
            if (0 < naggs)
            {
	            // Group the entire collection under one _id: a null value for servers from 2.4 on,
	            // a constant group field for older ones.
            	if (connection.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_4)
            		group.addElement(ID_FIELD);
            	else
            		group.addElement(GROUP_ID_FIELD);
            }
            else
            	groupAdded = false;
        }
        else // Add a keyed _id made of the group expressions
        {
        	// Get the group by field(s) 
			int ngroups = groupExpressions.length;
			
			// Create the group document and add it to the group specifier
			BsonDocument2 idExpression = new BsonDocument2("_id");
			
			for (int i=0; i < ngroups; ++i)
				idExpression.addElement(groupExpressions[i]);
				
			group.addElement(idExpression);
        }
		
        // With a $group stage, add the aggregate expressions and the optional HAVING stage;
        // otherwise implement the projection
        if (groupAdded)
        {
	  		for (int i=0; i < naggs; ++i) 
	  		{
				// Add the aggregate expression to the $group
				group.addElement(selectedAggregates[i]);
	  		}
            
			groupDocument.addElement(group);
			
			// Add the $group stage to pipeline
			arrayElement.addElement(groupDocument);
			
			// Add $match stage for the HAVING clause
			BsonElement havingExpression = queryExpression.getEndKey();
			
			// HAVING is applied only when a $group stage exists. A having expression without one
			// is ignored.
			if (null != havingExpression)
			{
				BsonDocument2 havingDocument = new BsonDocument2(Integer.toString(stageNumber++));
				
				BsonDocument2 havingMatch = new BsonDocument2("$match");
				havingDocument.addElement(havingMatch);
				
				havingMatch.addElement(havingExpression);
				
				// Add the $match stage to the pipeline
				arrayElement.addElement(havingDocument);
			}
        }
        else
        {
        	// Add $project stage
        	BsonDocument2 projectDocument = new BsonDocument2("$project");
        	BsonDocument2 projectStage = new BsonDocument2("_id");

            int ncols = ((QueryBlock)query).columns.size();
            
            // Create projection expression for result
            for (int c=0; c < ncols; ++c)
            {
            	ColumnMetadata column;
            	MongoColumn mongoColumn;
            	String fullName;
            	String fieldName;
            	        	
            	// Get column metadata and MongoColumn
            	column = (ColumnMetadata)((QueryBlock)query).columns.get(c);
            	mongoColumn = (MongoColumn) column.getMongoColumn();

            	// Prepend a $ to the full field name and project it to a string with
            	// array reference(s) removed, eg. z.0.a ==> z.a
            	fullName = mongoColumn.getQualifiedName();
            	// A column without a qualified name falls back to its SQL name, with no array
            	// indexes removed.
            	if (null == fullName)
            		fullName = column.getName();
            	else
            		fullName = fullName.replaceAll("\\.[0-9]*\\.", ".");
            	// For example, qualified name "z.0.a" becomes "$z.a", the field path that $project
            	// reads.
            	fullName = "$" + fullName;
            	
            	// Obtain the field name associated with the column name
            	fieldName = mongoColumn.getFieldName();
            	
            	// User didn't define the root field name
            	if (null == fieldName)
            		fieldName = mongoColumn.getName();
            	
            	BsonStringField bsonField = new BsonStringField(fieldName, fullName);
            	
            	projectStage.addElement(bsonField);
            }
            
            projectDocument.addElement(projectStage);
            
            // Add $project stage to the stage document
            groupDocument.addElement(projectDocument);
            
            // And add the stage document to the pipeline
			arrayElement.addElement(groupDocument);
        }
        
		// Add $sort stage for ORDER BY command
		
		BsonElement[] orderByFields = queryExpression.getRowKeys();
		if (null != orderByFields)
		{
			BsonDocument2 sortDocument = new BsonDocument2(Integer.toString(stageNumber++));
			
			BsonDocument2 sort = new BsonDocument2("$sort");
			sortDocument.addElement(sort);
			
			// The fields (keys) of each document are the names of the fields requested
			
			int nfields = orderByFields.length;
			for (int i=0; i < nfields; ++i)
				sort.addElement(orderByFields[i]);

			// Add the $sort stage to the pipeline
			arrayElement.addElement(sortDocument);
			
			// Count the $sort stage
			connection.setSortCount(connection.getSortCount() + 1);
		}
		
		// Add $skip skip offset
		
		int skip = queryExpression.getStartIndex();
		if (-1 != skip)
		{
			BsonDocument2 skipDocument = new BsonDocument2(Integer.toString(stageNumber++));
			// Skip and limit counts are written as double fields. An int is converted exactly.
			skipDocument.addElement(new BsonDoubleField("$skip", skip));
			
			// Add the $skip stage to the pipeline
			arrayElement.addElement(skipDocument);
			
			connection.setSkipCount(connection.getSkipCount() + 1);
		}
		
		// Add $limit return/limit count
		
		int limit = queryExpression.getEndIndex();
		if (-1 != limit)
		{
			BsonDocument2 limitDocument = new BsonDocument2(Integer.toString(stageNumber++));
			limitDocument.addElement(new BsonDoubleField("$limit", limit));
			
			// Add the limit stage to the pipeline
			arrayElement.addElement(limitDocument);
			
			connection.setLimitCount(connection.getLimitCount() + 1);
		}
		
		queryDocument.addElement(arrayElement);

		// 20600 follows the same encoding as 20400 above. From that server version on,
		// allowDiskUse is set and the result comes back as a cursor. batchSize 0 makes the first
		// batch empty, so rows are fetched with later get-more requests.
		if (connection.getServerState().getVersionNumber() >= ServerSettings.VERSION_2_6)
		{
			queryDocument.addElement(ALLOW_DISK_USE_FIELD);
			// CURSOR_FIELD is one shared static instance that is filled once in the static block.
			// It must not be changed per message.
			queryDocument.addElement(CURSOR_FIELD);
		}

	}

	public void setupCollectionStats(String collectionName) {
		super.collectionName = collectionName+".collection";
		
		numberToReturn = 0;
		
		queryDocument = new BsonDocument();
	}

}
