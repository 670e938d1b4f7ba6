package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterBase2;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterContext;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterQueryPlan;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterResult;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterSettings;
import com.ibm.fluidquery.sforcecloud.adapter.BatchRequest;
import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionContext;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.sforcecloud.adapter.Cursor;
import com.ibm.fluidquery.sforcecloud.adapter.RowError;
import com.ibm.fluidquery.sforcecloud.adapter.TypeSpec;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMapping;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.FilterMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.ConditionWrapper;
import com.ibm.fluidquery.sforcecloud.adapter.query.FromNode;
import com.ibm.fluidquery.sforcecloud.adapter.query.ParameterExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.adapter.schematool.SchemaToolRequest;
import com.ibm.fluidquery.sforcecloud.error.ErrorUtils;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlQuery;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.FileProperties;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.Profile;
import com.sforce.soap._2006._04.metadata.ProfileFieldLevelSecurity;
import com.sforce.soap._2006._04.metadata.ProfileUserPermission;
import com.sforce.soap._2006._04.metadata.ReadResult;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DeletedRecord;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The connection adapter class for the Salesforce.com adapter.
 * It is a sub-class of <code>AdapterConnection</code>.
 * <p>
 * The adapter contains most of the primary logic for the connection
 * to a data source.
 */
public class SforceAdapter extends AdapterConnection
{	
	private static String revision = "$Revision: #6 $";

	// Connection Factory (parent)
	private final ConnectionFactory connectionFactory;

	// Settings
	final SforceSettings settings;

	// Session with the server.
	private SforceSession session;

	// Count of API calls.
	private int callCount;

	// Cache the error factory (from parent)
	final ErrorFactory errors;

	// Locale-specific date formatter.
	private DateFormat dateFormat;

	// XML document builder (on demand)
	private DocumentBuilder documentBuilder;

	// Limits
	static final int maxBatchSize = 200;
	/**
	 * Direct SOQL longer than this is refused by executeQuery and reported as out of limits by
	 * isSoqlWithinLimit.
	 */
	static final int maxSoqlLength = 10000;
	
	// Kinds of queries.
	private final static int KIND_DIRECT = 0;
	private final static int KIND_CACHED = 1;
	private final static int KIND_STREAMED = 2;
	
	// Test procedures.
	private static final String PROC_TEST_METADATA = "TESTMETADATAAPI";
	private static final String PROC_DROP_TABLE = "DROPTABLE";
	private static final String PROC_GET_ROW_COUNT = "GETROWCOUNT";
	private static final String PROC_GET_TABLE_NATIVE_DDL = "GETTABLENATIVEDDL";
	private static final String PROC_GET_TABLE_ANSI_DDL = "GETTABLEANSIDDL";
	private static final String PROC_GET_ALL_TABLE_ANSI_DDL = "GETALLTABLEANSIDDL";
	private static final String PROC_DESCRIBE_OBJECT = "DESCRIBEOBJECT";
	private static final String PROC_CONVERT_LEAD = "CONVERTLEAD";
	private static final String PROC_GET_UPDATED_ROWS = "GETUPDATEDROWS";
	private static final String PROC_GET_DELETED = "GETDELETED";
	private static final String PROC_SLEEP = "SLEEP";	
	/**
	 * This must equal the number of procedure entries getTables appends when test procedures are
	 * enabled.
	 */
	private static final int testProcedureCount = 11;
	
	/**
	 * Constructor.
	 * @param connectionFactory The parent connection factory.
	 * @param context The adapter context.
	 * @param settings The connection settings.
	 * @param metaContext The metadata context.
	 */
	SforceAdapter (
		ConnectionFactory connectionFactory,
		AdapterContext context,
		SforceSettings settings,
		MetadataContext metaContext)
	{
		super(context, metaContext);
		this.connectionFactory = connectionFactory;
		this.settings = settings;
		this.errors = connectionFactory.errorFactory;
	}

	/**
	 * Make a connection to the Salesforce.com server.
	 *
	 * @throws SforceException Generated if already connected or
	 *     the session could not be created.
	 */
	@Override
	public void connect(ConnectionInfo info) throws SforceException
	{
		// Calling connect a second time without disconnecting first is an error.
		if (session != null)
			throw errors.alreadyConnected();
		
		if (super.logger.isLoggable(Level.FINE))
			super.logger.fine("CONNECT: " + settings.getConnectionName());

		// The login made by createSession counts as one API call.
		callCount++;
		session = connectionFactory.getSession(super.logger, settings, getCallBudget());
	}

	/**
	 * Disconnect from the Salesforce.com server
	 */
	@Override
	public void disconnect()
	{
		// Only the reference is dropped, so connect may be called again afterwards.
		session = null;
	}
	
	// Check to see how we will execute the query. A parameterized condition
	// on a bindable column with no subqueries or FROM nodes is run as a
	// cached or streamed query, everything else as a direct query.
	private final int classifyQuery (
		QueryDescriptor query,
		long whereDate,
		boolean countDeleted)
	{
		// If there is a minimum where timestamp or if the countDeleted flag
		// is set, we need to use a direct query.
		if (whereDate != 0L || countDeleted)
			return KIND_DIRECT;
		
		// If there are any subqueries or FROM nodes, use a direct query.
		if (query.getSubqueryCount() != 0 || query.getFromCount() != 0)
			return KIND_DIRECT;

		// Check if there is a condition.  If no condition or not parameterized,
		// use a direct query.
		QueryCondition condition = query.getCondition();
		if (condition == null)
			return KIND_DIRECT;
		// Operator 30 is the only condition treated as a ParameterExpression. The casts below and
		// in executeQuery rely on this check, and its left side must be a ColumnExpression.
		if (condition.getOperator() != QueryCondition.PARAMETER)
			return KIND_DIRECT;
		
		// A bindable column on a retrievable object uses a cached query,
		// otherwise a streamed query.
		if (((ColumnExpression) ((ParameterExpression) condition).getLeft()).getMetadata().isBindable() &&
			((SforceObjectMetadata) query.getFrom().getEntity()).canRetrieve())
			return KIND_CACHED;
		
		// Cached and streamed kinds never see whereDate or countDeleted. Those filters reach the
		// server only through the SOQL built for direct queries.
		return KIND_STREAMED;
	}
	
	/**
	 * Execute a query.
	 * @param query The query to run.
	 * @param whereDate If non-zero, only return data last changed
	 *     after the specified date.
	 * @param countDeleted If true, get deleted rows.
	 * @return The result cursor.
	 * @throws SforceException Generated for all errors.
	 */
	@Override
	public Cursor executeQuery (
		QueryDescriptor query,
		long whereDate,
		boolean countDeleted)
		throws SforceException
	{
		// Make sure we have a session.
		if (session == null)
			throw errors.notConnected();
		
		// Classify the query.
		int kind = classifyQuery(query, whereDate, countDeleted);
		// Non-direct kinds build no SOQL here and so skip the length check below. classifyQuery
		// has already made sure the condition is a ParameterExpression on a column.
		if (kind != KIND_DIRECT)
		{
			// Get the parameter values
			ParameterExpression condition =
				(ParameterExpression) query.getCondition();
			ColumnMetadata column = ((ColumnExpression) condition.getLeft()).getMetadata();
			Object[] values = condition.resolve(this, column.getValueSource());

			// Use a completely cached query cursor.
			if (kind == KIND_CACHED)
			{
				SforceResultCursor resultCursor =
					new SforceResultCursor(this, query);
				resultCursor.setValues(values);
				return resultCursor;
			}
			
			// Create a streamed key query cursor.
			KeyBatchCursor result =
				new KeyBatchCursor(this, query);
			result.prepareKeys(values);
			return result;
		}

		// Create a direct query.
		QueryText queryText = buildSoql(query, whereDate, countDeleted, false);
		// Only the direct path enforces maxSoqlLength. The full text is logged at FINER before the
		// error is thrown.
		if (queryText.text.length() > maxSoqlLength)
		{
			logger.finer("SOQL TOO LONG. LENGTH: " + queryText.text.length() + " SOQL: " + queryText.text);
			throw errors.tooLongSoql(maxSoqlLength);
		}
			
		// queryAll is used when deleted rows are requested or the connection's query mode is 1.
		// countRows makes the same mode test.
		boolean useAll = query.includeDeleted ||
			(getConnectionProperties().getQueryMode() == 1);
		QueryResult qr = runQuery(queryText.text, useAll);
		QueryResultCursor result = new QueryResultCursor(this, query, queryText);
		result.setResult(qr);
		return result;
	}
	
	/**
	 * Check if a query is within the SOQL limits.
	 */
	@Override
	public boolean isSoqlWithinLimit(QueryDescriptor query)
		throws SforceException
	{
		// Create the main query string.	
		QueryText queryText = buildSoql(query, 0, false, false);
		// The length is measured without a whereDate. A later run with one adds a LastModifiedDate
		// clause that this check does not count.
		if (queryText.text.length() > maxSoqlLength)
			return false;
		
		return true;
	}

	/**
	 * Get the SOQL text for a query.
	 * @param query The query descriptor.
	 * @return The SOQL text.
	 * @throws SforceException Generated for all errors.
	 */
	@Override
	public String getSoql(QueryDescriptor query)
		throws SforceException
	{
		QueryText queryText = buildSoql(query, 0, false, false);
		return queryText.text;
	}

	
	/**
	 * Get the organization name.
	 */
	@Override
	public String getOrganizationName()
	{
		return session.getOrganizationName();
	}

	/**
	 * Get the end point.
	 */
	@Override
	public String getEndpoint()
	{
		// The metadata API is reached at the server URL that login returned.
		return session.metadataServerUrl;
	}

	/**
	 * Get the organization namespace.
	 */
	public String getOrganizationNamespace() throws SforceException
	{
		String key = null;
		MetadataClient client = null;

		CallBudget budget = getCallBudget();
		boolean status = budget != null;
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = client != null;
		}

		// Returns null when there is no call budget or no client.
		if (status)
			key = client.getOrganizationNamespace();

		return key;
	}

	/**
	 * Batch operations.  It chops up the batch into 200 row sub-sets.
	 */
	@Override
	public int executeBatch(BatchRequest request)
		throws SforceException
	{
		// Check if Bulk API should be used.
		int bulkThreshold = settings.getBulkThreshold();
		boolean useBulk = settings.isBulkLoadEnabled();
		int totalToProcess = request.rows.length;
		// Bulk is used only when enabled and the row count is strictly above the threshold. With a
		// threshold of 500, 501 rows go to bulk and 500 go through the row batches.
		if (useBulk && totalToProcess > bulkThreshold)
		{
			boolean ok = true;
			ColumnMetadata[] columns = request.columns;
			// Requests with 5000 or more columns, or with any LONGVARBINARY column, fall back to
			// the row batches below.
			if (columns.length >= 5000)
				ok = false;
			else
			{
				for (int i = 0; i < columns.length; i++)
				{
					SforceColumnInfo field = (SforceColumnInfo) columns[i].getColumnInfo();
					if (field.getDataType() == java.sql.Types.LONGVARBINARY)
					{
						ok = false;
						break;
					}
				}
				if (ok)
					return executeBulkBatch(request);
			}
		}

		// Reserve calls for the request.
		reserveCalls(totalToProcess);

		// Process in 200 row batches.
		int offset = 0;
		int total = 0;
		do
		{
			// Example: 450 rows run as batches of 200, 200 and 50. With no rows the body still
			// runs once with a count of 0, and create, update and delete then return without a
			// server call.
			int count = Math.min(totalToProcess, maxBatchSize);
			if (logger.isLoggable(Level.FINEST)) logBatch(request, offset, count);
			// Operation codes are 1 create, 2 delete, 3 update and 4 upsert. Create and update
			// share saveBatch, which tells them apart by code 3.
			switch (request.operation)
			{
			case 1: // create
			case 3: // update
				total += saveBatch(request, offset, count);
				break;
			case 2: // delete
				total += deleteBatch(request, offset, count);
				break;
			case 4: // upsert
				total += upsertBatch(request, offset, count);
				break;
			default:
				ErrorUtils.check(false, "no expecting operation type");
			}

			// offset stays the absolute row index, so row errors and returned ids map back to
			// request.rows.
			offset += count;
			totalToProcess -= count;
		}
		while (totalToProcess > 0);

		return total;
	}

	/**
	 * Query the deleted rows.
	 */
	@Override
	public Cursor queryDeletedRows (
		TableMetadata metadata,
		QueryCondition whereClause,
		long whereDate)
		throws SforceException
	{
		// Get the metadata.
		StringBuilder soql = new StringBuilder();
		SforceObjectMetadata objectMd = (SforceObjectMetadata) metadata.getEntity();

		// Build the SOQL.
		soql.append("SELECT ID, LastModifiedDate FROM ");
		soql.append(objectMd.getName());
		soql.append(" WHERE ");
		if (whereClause != null)
		{
			WhereClauseBuilder builder = new WhereClauseBuilder(this);
			QueryCondition condition;
			// A condition with operator 20 is a ConditionWrapper and is unwrapped; any other
			// condition is wrapped before building.
			if (whereClause.getOperator() == QueryCondition.WRAPPER)
				condition = ((ConditionWrapper) whereClause).getInner();
			else
				condition = new ConditionWrapper(whereClause);
			
			// With a where clause, rows matching it come back whether deleted or not, alongside
			// all deleted rows. Both sides are still limited by the LastModifiedDate bound.
			soql.append("(IsDeleted = true OR (");
			soql.append(builder.toSql(condition));
			soql.append(")) AND LastModifiedDate > ");
		}
		else
			soql.append("IsDeleted = true AND LastModifiedDate > ");
		// This bound is strictly greater than whereDate, unlike the >= used by buildSoql.
		soql.append(QueryResultCursor.formatTimestamp(whereDate));

		// Execute the query.
		String sql = soql.toString();
		
		// The field array must line up with the SELECT list: the object's column 0 pairs with ID,
		// and the second entry pairs with LastModifiedDate.
		SforceColumnInfo[] fields = new SforceColumnInfo[2];
		fields[0] = (SforceColumnInfo) objectMd.getColumn(0);
		fields[1] = (SforceColumnInfo) objectMd.getColumn("LastModifiedDate"); 
		
		// This always uses queryAll, since IsDeleted rows are returned only by queryAll.
		QueryResult qr = runQuery(sql, true);
		QueryResultCursor result = new QueryResultCursor(this, objectMd, fields);
		result.setResult(qr);
		return result;
	}
	
	/**
	 * Get the server time in milliseconds.
	 */
	@Override
	public long getServerTimeMillis() throws SforceException
	{
		GetServerTimestampResult result = getServerTimestamp();
		// The XML timestamp carries its own offset, so the milliseconds are absolute and do not
		// depend on the local time zone.
		return result.getTimestamp().toGregorianCalendar().getTimeInMillis();
	}

	/**
	 * Get the logging object.
	 */
	final Logger getLogger()
	{
		return super.logger;
	}
	
	// **********************************************************************
    // *** Connection Methods **********************************************
	// **********************************************************************

	// Append the columns from the from tree to the query buffer.
	private final void appendSelectColumns (
		FromNode fromNode,
		StringBuilder text,
		String prefix)
	{
		SforceMetadataLink entity = (SforceMetadataLink) fromNode.getSource();
		String qualifier;
		// The qualifier grows with depth. Under the prefix Account, a child entity Owner gives
		// Account.Owner, and its columns appear as Account.Owner.Name.
		if (prefix.length() > 0)
			qualifier = prefix + "." + entity.getSforceName();
		else
			qualifier = entity.getSforceName();
		
		for (int i = 0; i < fromNode.getColumnCount(); i++)
		{
			ColumnInfo column = fromNode.getColumn(i).getColumnInfo();
			// Each column starts with a comma because the main select list has already been
			// written.
			text.append(", ");
			text.append(qualifier);
			text.append(".");
			text.append(column.getName());
		}
		
		for (int i = 0; i < fromNode.getChildCount(); i++)
			appendSelectColumns(fromNode.getChild(i), text, qualifier);
	}
	
	/**
	 * Convert arguments to Object[].
	 */
	private final Object[] getRowValues (
		QueryDescriptor query)
		throws SforceException
	{
		// If there is a nested query, cannot add anything to the IN set.
		if (query.getSubqueryCount() != 0 || query.getFromCount() != 0)
			return null;

		// If the query is not streamable, cannot use cache.
		if (!((SforceObjectMetadata) query.getFrom().getEntity()).canRetrieve())
			return null;
		
		// Without any where clause, there are no values to convert. One more
		// filter - must be a parameterized condition.
		QueryCondition condition = query.getCondition();
		if (condition == null)
			return null;
		if (condition.getOperator() != QueryCondition.PARAMETER)
			return null;

		// These checks mirror the KIND_CACHED test in classifyQuery and give null wherever that
		// test fails. whereDate and countDeleted are not considered here.
		ParameterExpression eo = (ParameterExpression) condition;

		// Make sure the meta data is correct.
		ColumnMetadata mdValue = ((ColumnExpression) eo.getLeft()).getMetadata();
		if (!mdValue.isBindable())
			return null;
		
		// Finally allow the parameter expression class to resolve fields.
		return eo.resolve(this, mdValue.getValueSource());
	}
	
    /**
     * Build the SOQL text for the query.
     *
     * @param query The query descriptor.
     * @return The query text.
     * @throws SforceException Generated for all errors.
     */
    private final QueryText buildSoql(
        QueryDescriptor query,
        long whereDate,
        boolean countDeleted,
        boolean prefixTables)
        throws SforceException
    {
    	boolean autoProject = query.includeDeleted ||
    		(getConnectionProperties().getQueryMode() == 1);
    	
        // Create the query text object. It will be populated as we go.
        QueryText queryText = new QueryText();
        
        // Get the various query elements.
        SforceObjectMetadata objectMd = (SforceObjectMetadata) query.getFrom().getEntity();
        WhereClauseBuilder builder = new WhereClauseBuilder(this);

        // Add the select field list building the data map at the same time.
        StringBuilder selectList = new StringBuilder();
        selectList.append("SELECT ");
        int columnIndex;
        boolean firstColumn = true;
        for (columnIndex = 0; columnIndex < query.getColumnCount(); columnIndex++)
        {
        	if (!firstColumn)
        		selectList.append(", ");
        	ColumnInfo column = query.getColumn(columnIndex).getColumnInfo();
        	if (prefixTables)
        	{
        		selectList.append(objectMd.getName());
        		selectList.append(".");
        	}
        	
        	String name = column.getName();
        	selectList.append(name);
        	firstColumn = false;
        	
        	// Names match case-sensitively. A requested IsDeleted or LastModifiedDate column is
        	// reused rather than appended a second time.
        	if (name.equals("IsDeleted"))
            	queryText.isDeletedIndex = columnIndex;
        	else if (name.equals("LastModifiedDate"))
            	queryText.lastModifiedIndex = columnIndex;
        }
        
        // Make sure we have the IsDeleted flag.
        if (query.includeDeleted && queryText.isDeletedIndex == -1)
        {
        	selectList.append(", IsDeleted");
        	// The added columns take the next select positions, so their indexes must be recorded
        	// in the order they are appended. With three selected columns, IsDeleted lands at 3
        	// and LastModifiedDate at 4. FROM-node columns and subqueries all come after them.
        	queryText.isDeletedIndex = columnIndex++;
        }
        
        // Make sure we have the LastModifiedDate.
        if (query.includeLastModified && queryText.lastModifiedIndex == -1)
        {
        	selectList.append(", LastModifiedDate");
        	queryText.lastModifiedIndex = columnIndex;
        }
        
        // Scan through all nodes in the FROM tree.
        for (int i = 0; i < query.getFromCount(); i++)
        {
        	FromNode fromNode = query.getFromNode(i);
        	// Child columns are qualified by their relationship path, which starts at the object
        	// name only when prefixTables is set.
        	appendSelectColumns(fromNode, selectList, prefixTables ? objectMd.getName() : "");
        }
        
        // Append a subquery to the select list.
        for (int i = 0; i < query.getSubqueryCount(); i++)
        {
            // Start the new column.
            selectList.append(", ");

            // Build the nested query.
            QueryText subquery = buildSoql(query.getSubquery(i), 0, false, prefixTables);

            // Add the query to the select list.
            selectList.append("(");
            // A subquery is built with no whereDate and no countDeleted, but inherits
            // prefixTables.
            selectList.append(subquery.text);
            selectList.append(")");
        }
        selectList.append(" FROM ");
        
        // Set the object name.
        if (query.isSubqueryFrom())
           	selectList.append(query.getFromSource().getTarget().getName());
        else
           	selectList.append(objectMd.getName());

        // Handle the condition.
        QueryCondition condition = query.getCondition();
        boolean where = false;
        
        // Add the where clause to limit the rows retrieved to those
        // last changed after the specified date.
        if (whereDate != 0L)
        {
        	// Rows changed at exactly whereDate are included here, while queryDeletedRows uses a
        	// strict > instead.
        	selectList.append(" WHERE LastModifiedDate >= ");
        	selectList.append(QueryResultCursor.formatTimestamp(whereDate));
        	where = true;
        }
        
        // Build the condition if there is one and deleted rows are not counted.
        if (!countDeleted && condition != null)
        {
        	// With a date filter, the condition goes in parentheses so an OR inside it cannot
        	// escape the AND with the date, as in WHERE LastModifiedDate >= t AND (a OR b). When
        	// countDeleted is set, the condition is left out entirely.
        	if (where)
        		selectList.append(" AND (");
        	else
        		selectList.append(" WHERE ");
        	builder.reset();
            selectList.append(builder.toSql(condition));
        	if (where)
        		selectList.append(")");
        }
        
        // If an order by parameter was specified, add it.
        if (query.getOrderBy() != null)
        {
            // Only one ORDER BY column is written, and ASC or DESC is always spelled out.
            selectList.append(" ORDER BY ");
            String colName = query.getOrderBy().getColumn().getColumnInfo().getName();
            selectList.append(colName);
            if (query.getOrderBy().isDescending())
            	selectList.append(" DESC");
            else
            	selectList.append(" ASC");
        }
        
        // Finally, create the query text.
        queryText.text = selectList.toString();
        return queryText;
    }
    
    /**
     * Build a table definition by loading information from the
     * Salesforce.com server.
     *
     * @param alwaysEliminate Optional list of names to eliminate without reference to the server.
     * @return The list of tables (DescribeSObjectResult).
     * @throws SforceException Generated if the table definition could not be loaded.
     */
    final List<DescribeSObjectResult> describeQueryableObjects(HashSet<String> alwaysEliminate)
    	throws SforceException
    {
        // Make sure we have a connection.
        if (session == null)
            throw errors.notConnected();
        
        // Load the type specifications.
        DescribeGlobalResult global = describeGlobal();
        List<DescribeGlobalSObjectResult> tables = global.getSobjects();

        // Scan through the list, adding the ones we need to lookup.
        ArrayList<String> lookupTables = new ArrayList<String>();
        for (int i = 0; i < tables.size(); i++)
        {
        	DescribeGlobalSObjectResult table = tables.get(i);
        	String name = table.getName();
        	
            // Should the table be eliminated.
            if (alwaysEliminate.contains(name))
            {
                logger.finer("Object in always eliminate list: " + name);
                continue;
            }
            
            // If not queryable, eliminate.
            if (!table.isQueryable())
            {
           		// The caller's set is changed here, so later calls skip this object without
           		// checking it again. The set must not be null.
           		alwaysEliminate.add(name); // Eliminate in other calls
                logger.finer("Eliminated unqueryable object: " + name);
                continue;
            }
            
            lookupTables.add(name);
        }

        // Do a second pass loading all of the description information.
        int objectsToDescribe = lookupTables.size();
        int objectIndex = 0;
        ArrayList<DescribeSObjectResult> results =
        	new ArrayList<DescribeSObjectResult>(lookupTables.size());
        do
        {
        	// Names are described in chunks of getMaxDescribeObjects; 250 names with a maximum of
        	// 100 give chunks of 100, 100 and 50. With no names the loop runs once with an empty
        	// list, which describeObjects answers without a server call.
        	int countToDescribe = Math.min(objectsToDescribe, settings.getMaxDescribeObjects());
        	describeBatch(lookupTables, objectIndex, countToDescribe, results, alwaysEliminate);
        	objectIndex += countToDescribe;
        	objectsToDescribe -= countToDescribe;
        }
        while (objectsToDescribe > 0);
        
        return results;
    }

    // Describe a single batch of objects.
	private final void describeBatch(
		List<String> lookupTables,
		int offset,
		int count,
		ArrayList<DescribeSObjectResult> results,
		HashSet<String> alwaysEliminate)
		throws SforceException
	{
		// Build the list of names. If the entire list is loaded, just
		// pass the entire list rather than creating a subarray.
        List<String> describeArray = null;
        // When everything fits in one call, the list is passed as it is; otherwise subList gives a
        // view of the slice.
        if (offset == 0 && lookupTables.size() <= settings.getMaxDescribeObjects())
        	describeArray = lookupTables;
        else
       		describeArray = lookupTables.subList(offset, offset + count);

    	// Describe the list of objects
        List<DescribeSObjectResult> objects = describeObjects(describeArray);
        
        // Add the results to the array
        for (int i = 0; i < objects.size(); i++)
        	results.add(objects.get(i));
	}

    /**
     * Create the array of SObject instances to update based a batch of rows.
     */
    private final List<SObject> buildSObjects(BatchRequest request, int offset, int count)
    	throws SforceException
    {
    	ArrayList<SObject> result = new ArrayList<SObject>(count);
    	// One document serves as the element factory for every row in this batch.
    	Document doc = getDocumentBuilder().newDocument();
        int colCount = request.columns.length;
        
        // Rows are taken from offset, and the results come back in row order. The batch methods
        // rely on that to map result i back to row offset + i.
        for (int i = 0; i < count; i++)
        {
            // Add the rows to be updated.
        	Object[] row = request.rows[offset + i];

        	// Create the temporary SObject to hold the values.
        	SObject sObject = new SObject();
        	
            // Set the object type.
        	sObject.setType(request.table.getEntity().getName()); 

            // Fill in the update array.
        	List<Object> fields = sObject.getAny();
        	List<String> nullIds = sObject.getFieldsToNull();
        	for (int col = 0; col < colCount; col++)
            {
            	// The first key column is never sent as a field. For an update it becomes the
            	// record Id below; for a create it is the slot the new Id is written back into. A
            	// keyIndices[0] of -1 skips no column.
            	if (col == request.keyIndices[0])
            		continue;   // key is handled separately.
            	ColumnMetadata column = request.columns[col];
            	SforceColumnInfo field = (SforceColumnInfo) column.getColumnInfo();
            	
            	// A null value goes into the fields-to-null list.
        		Object outValue = row[col];
        		// A null goes into fieldsToNull instead of being left out, so an update clears the
        		// field rather than keeping its old value.
        		if (outValue == null)
        			nullIds.add(field.getName());
        		else
        		{
        			// If there is a mapping for the column, create an
        			// entity reference.
        			ColumnMapping mapping =
        				request.mappings == null ? null : request.mappings.findMapping(column);
        			// A mapped column is sent as a reference element named by the entity's
        			// Salesforce name. It holds the target object type and the value of the
        			// mapping's field column, so the reference is given by that field's value
        			// rather than by an Id.
        			if (mapping != null)
        			{
        				SforceMetadataLink entity = (SforceMetadataLink) mapping.getRelation();
        				Element refElement = doc.createElement(entity.getSforceName());  
        				Element typeElement = 
        					doc.createElementNS("urn:sobject.partner.soap.sforce.com", "type");
        				typeElement.appendChild(doc.createTextNode(entity.getTarget().getName()));
        				refElement.appendChild(typeElement);
        				refElement.appendChild(
        					((SforceColumnInfo) mapping.getFieldColumn().getColumnInfo()).toElement(this, outValue, doc));
        				fields.add(refElement);
        			}
        			else
        				fields.add(field.toElement(this, outValue, doc));
        		}
            }
        	
        	// Add the ID for the update case.
        	if (request.operation == 3)
        		sObject.setId((String) row[request.keyIndices[0]]);
        	
        	result.add(sObject);
        }
        
        return result;
    }
    
    /**
     * Execute an upsert operation.
     */
    private final int upsertBatch(BatchRequest request, int offset, int count)
        throws SforceException
    {
    	List<SObject> sObjects = buildSObjects(request, offset, count);
    	List<UpsertResult> results = upsertRecords(request.externalIdColumn.getColumnInfo().getName(),
    		sObjects);
    	
    	// Process the row results putting the row id back into the key column.
    	int keyIndex = request.keyIndices[0];
    	int totalRows = 0;
        for (int i = 0; i < results.size(); i++)
        {
        	// A row was updated.
        	UpsertResult result = results.get(i);
            if (result.isSuccess())
        	{
        		totalRows++;
        		// Every successful upsert writes its returned Id back into the key column, unless
        		// keyIndex is -1.
        		if (keyIndex != -1)
                	request.rows[offset + i][keyIndex] = result.getId();
        	}

            // Record the row error.
            else
            {
            	// Only the first error of a failed row becomes a row error. All of the row's
            	// errors are logged at CONFIG, and the row detail only at FINER.
            	Error error = result.getErrors().get(0);
            	if (error != null)
            	{
            		// The row number i + offset is absolute within the whole request, not within
            		// this batch.
            		RowError rowError = errors.rowChangeError(request.getBatchId(), i + offset, error);
            		request.addError(rowError);

            		if (logger.isLoggable(Level.CONFIG))
                	{
                		if (logger.isLoggable(Level.FINER))
                		{
                			logRowError(request, i, rowError);
                		}
                		logErrors(result.getErrors());
                	}
            		
            	}
            }
        }

        return totalRows;
    }
    
    /**
     * Execute a create or update operation.
     */
    private final int saveBatch(BatchRequest request, int offset, int count)
        throws SforceException
    {
    	// Figure out if this is a create or update.
    	boolean update = request.operation == 3;
    	
    	// Build the batch.
    	List<SObject> sObjects = buildSObjects(request, offset, count);

    	// Execute the create or update and get a result.
    	List<SaveResult> results = saveRecords(sObjects, update);

    	// Process the row results putting the row id back into the key column.
    	int keyIndex = request.keyIndices[0];
    	// Update rows already carry their Id, so nothing is written back. A create writes each new
    	// Id into the key column.
    	if (update) keyIndex = -1;
    	int totalRows = 0;
        for (int i = 0; i < results.size(); i++)
        {
            // A row was updated.
        	SaveResult result = results.get(i);
            if (result.isSuccess())
        	{
        		totalRows++;
        		if (keyIndex != -1)
                	request.rows[offset + i][keyIndex] = result.getId();
        	}

            // Record the row error.
            else
            {
            	Error error = result.getErrors().get(0);
            	if (error != null)
            	{
            		RowError rowError = errors.rowChangeError(request.getBatchId(), i + offset, error);
            		request.addError(rowError);

            		if (logger.isLoggable(Level.CONFIG))
                	{
                		if (logger.isLoggable(Level.FINER))
                		{
                			logRowError(request, i, rowError);
                		}
                		logErrors(result.getErrors());
                	}
            		
            	}
            }
        }
        
        return totalRows;
    }
    
    /**
     * Execute a delete operation.
     */
    private final int deleteBatch(BatchRequest request, int offset, int count)
    	throws SforceException
    {
    	// Collect the ids to delete.
        ArrayList<String> deleteRows = new ArrayList<String>(count);
        // Delete ids are always read from column 0, not from keyIndices.
        for (int i = 0; i < count; i++)
            deleteRows.add((String) request.rows[offset + i][0]);

        // Do the deletes.
        List<DeleteResult> results = deleteRecords(deleteRows);

        // Process the row results.
        int totalRows = 0;
        for (int i = 0; i < results.size(); i++)
        {
            // A row was deleted.
            DeleteResult result = results.get(i);
            if (result.isSuccess())
        	{
        		totalRows++;
        	}

            // Record the row error.
            else
            {
            	// A row reported as ENTITY_IS_DELETED adds to the total and records no row error.
            	Error error = result.getErrors().get(0);
               	if (error != null)
            	{
            		// A row that is already deleted counts as deleted.
            		if (error.getStatusCode().equals(StatusCode.ENTITY_IS_DELETED))
                		totalRows++;
               		else
            		{
               			RowError rowError = errors.rowChangeError(request.getBatchId(), i + offset, error);
                		request.addError(rowError);

                		if (logger.isLoggable(Level.CONFIG))
                    	{
                    		if (logger.isLoggable(Level.FINER))
                    		{
                    			logRowError(request, i, rowError);
                    		}
                    		logErrors(result.getErrors());
                    	}
            		}
            		
            	}
            }
        }
        
        return totalRows;
    }

    /**
     * Reserve the calls for the provided number of objects.
     */
    private final void reserveCalls(int count)
    	throws SforceException
    {
    	// Figure out the number of calls.  There may be an extra call at the end.
    	int calls = count / maxBatchSize;
    	// This is ceiling division. 450 rows need 2 full calls plus 1 for the 50 left over, so 3;
    	// 400 rows need exactly 2, and 0 rows reserve none.
    	if ((count % maxBatchSize) > 0)
    		++calls;

    	// Reserve the calls.
    	getCallBudget().reserve(calls);
    }
    
    
    /**
     * Prepare the call budget for a specified number of rows.
     * Reserves one call, the calls for the rows and, for a non-empty
     * request, an overhead based on the client's limit.
     *
     * @param rows The number of rows to expect.
     */
    final void prepareCallBudget(int rows) throws SforceException
    {
    	boolean status = true;
    	MetadataClient client = null;

    	int base = 1;

    	// This is the overhead.
    	double mult = 0;

        // Get the call budget
        CallBudget budget = getCallBudget();
        status = (budget != null);
        ErrorUtils.check(status, "failed to get call governor");

        // With no rows, only the single base call is reserved and no connection is opened.
        if (rows > 0)
        {
        	// Figure out the expected number of calls.
        	int perRequest = getCallsPerRequest();
        	// This adds the ceiling of rows over calls per request to the base call. 450 rows at
        	// 10 per request add 45, giving 46; 455 rows would give 47.
        	base += (rows / perRequest);
        	if ((rows % perRequest) > 0)
        		base++;

        	client = session.openConnection(getEndpoint(), settings, budget);

        	// Use one when there is no client.
        	int perCall = 1;
        	if (client != null)
        		perCall = client.getComponentsPerCall();

        	double initial = 40;
        	// The overhead is ceil(40 / perCall) + 1 + ceil(10 / perCall). With a per-call limit of 4
        	// that is 10 + 1 + 3 = 14, so 450 rows at 10 per request reserve 46 + 14 = 60 calls.
        	// With no client, perCall is 1 and the overhead is 51.
        	mult += Math.ceil(initial / perCall);

        	// Add in the other 25% and 1 more call.
        	mult += 1 + Math.ceil((initial * 0.25) / perCall);
    	}

        // Add the number of batch calls.
        int total = base + (int) mult;

        budget.reserve(total);
    }

    /**
     * Get the number of calls generated when creating one row.
     */
    final int getCallsPerRequest()
    	throws SforceException
    {
    	int calls = 1;
    	CallBudget budget;
    	MetadataClient client = null;
    	
    	// A serialize setting of 1 forces one call per request. Otherwise the client's per-call limit
    	// is used, falling back to 1 when there is no budget or client. A connection is opened on
    	// every call that reaches the client.
    	if (settings.getSerializeCreateColumns() == SforceSettings.SERIALIZE_ON)
    	{
    		calls = 1;
    	}
    	else if ((budget = getCallBudget()) != null &&
    		(client = session.openConnection(getEndpoint(), settings, budget)) != null)
    	{
    		calls = client.getComponentsPerCall();
    	}
    	else
    		calls = 1;
     	
    	return calls;
    }
    
    /**
     * Export the schema for ODBC access.
     * @param schema The schema.
     * @param dstoreRequests The list of data store requests (not used).
     * @param cinfo The connection information.
     * @param out The output stream.
     */
    @Override
    public void exportSchema(BaseMetadataAdapter schema,
    	ArrayList<SchemaToolRequest> dstoreRequests,
    	ConnectionInfo cinfo,
    	OutputStream out)
    	throws SforceException
    {
    	// The connection info passed in must be a ConnectionProperties.
    	SforceNameFilter exporter = new SforceNameFilter((ConnectionProperties) cinfo, errors);
    	exporter.setFlavor(settings.getD2cDatastoreId());
    	exporter.export(schema, out);
    }
    
    /**
     * Log a list of errors.
     */
    private final void logErrors(java.util.List<Error> errors)
    {
   		if (errors != null)
   		{
   			for (int i = 0; i < errors.size(); i++)
   				logError(errors.get(i));
    	}
    }
    
    /**
     * Log an error.
     */
    private final void logError(Error error)
    {
    	StringBuilder log = new StringBuilder();
    	
    	// Add the status and message
    	log.append("status:");
    	log.append(error.getStatusCode());
    	log.append("|");
    	log.append(error.getMessage());
    	
    	// Add the list of fields with errors.
    	java.util.List<String> fields = error.getFields();
    	if (fields != null)
    	{
    		for (int i = 0; i < fields.size(); i++)
    		{
    			log.append("|");
    			log.append(fields.get(i));
    		}
    	}
    	
    	// Log the error.
       	super.logger.config(log.toString());
    }
    
    /**
     * Log a warning or row error.
     */
    private final void logError(RowError error)
    {
    	super.logger.config("state:" + error.getSqlState() + "|" + error.getErrorCode() + "|" + error.getMessage());
    }

    /**
     * Log a row error with the values of its row.
     */
    private final void logRowError(BatchRequest request, int index, RowError error)
    {
    	StringBuilder log = new StringBuilder("ROW ERROR[");
    	log.append(error.getRow()).append("] ").append(error.getMessage());
    	appendRow(log, request, error.getRow());
    	super.logger.finer(log.toString());
    }

    /**
     * Log the rows of a batch.
     */
    private final void logBatch(BatchRequest request, int offset, int count)
    {
    	StringBuilder log = new StringBuilder();
    	for (int i = offset; i < offset + count; i++)
    	{
    		log.setLength(0);
    		log.append("BATCH ROW[").append(i).append("]");
    		appendRow(log, request, i);
    		super.logger.finest(log.toString());
    	}
    }

    private static void appendRow(StringBuilder log, BatchRequest request, int row)
    {
    	Object[] values = request.rows[row];
    	for (int col = 0; col < values.length && col < request.columns.length; col++)
    	{
    		log.append(" | ").append(request.columns[col].getName()).append('=');
    		((SforceColumnInfo) request.columns[col].getColumnInfo()).getHandler().appendValue(log, values[col]);
    	}
    }

    /**
     * Log a metadata error.
     */
    private final void logMetadataError(com.sforce.soap._2006._04.metadata.Error error)
    {
    	StringBuilder log = new StringBuilder();
    	
    	// Add the status and message
    	log.append("status: ");
    	log.append(error.getStatusCode());
    	log.append(" | message: ");
    	log.append(error.getMessage());
    	
    	// Add the list of fields with errors.
    	java.util.List<String> fields = error.getFields();
    	// Fields are listed only when there is at least one, separated by commas.
    	if (fields != null && fields.size() > 0)
    	{
    		log.append(" | fields: ");
    		for (int i = 0; i < fields.size(); i++)
    		{
    			if (i > 0)
    				log.append(", ");
    			log.append(fields.get(i));
    		}
    	}
    	
    	// Log the error.
       	super.logger.config(log.toString());
    }
    

    /**
     * Get the connection factory.
     */
    @Override
    public ConnectionContext getConnectionFactory()
    {
    	return connectionFactory;
    }
    
    /**
     * Get the adapter settings.
     */
    @Override
    public AdapterSettings getSettings()
	{
		return settings;
	}

    /**
     * Get the connection properties.
     */
    final ConnectionProperties getConnectionProperties()
    {
    	return (ConnectionProperties) getContext().getConnectionProperties();
    }

   /**
     * Get the session call count.
     */
    @Override
    public int getSessionLimit()
    {
    	return session.getCallCount();
    }

    /**
     * Get the current call count.
     */
    @Override
    public int getCallCount()
    {
    	return callCount;
    }

    /**
     * Set the current call count.
     */
    @Override
    public void setCallCount(int callCount)
    {
    	this.callCount = callCount;
    }

    //***********************************************************
	// Support for the Salesforce calls.
	//***********************************************************
	
	/**
	 * Retrieve records of an object.
	 * @param fields The field list.
	 * @param objectName The data object name.
	 * @param keys The primary key list.
	 */
	final List<SObject> retrieveRecords(
		String fields,
		String objectName,
		List<String> keys)
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		List<SObject> result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		// Every pass counts one API call, and a failover login counts one more. attempts counts
		// all passes. With a WS retry count of 2, a run of timeouts makes three tries (attempts 0,
		// 1 and 2), and the third timeout is thrown. A failover on the first pass uses up one of
		// those tries.
		while (!recovered)
		{
			// Try the operation.
        	callCount++;
			try
			{
				result = session.retrieve(settings, budget, fields, objectName, keys);

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					// The retry warning is logged only after a call that finally succeeds; a final
					// failure throws without it.
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				// An 08S01 state is handled only on the first attempt, by logging in again and
				// looping. If that login fails, the original exception is thrown rather than the
				// login error. An 08S01 on any later attempt is thrown at once.
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
					 	 (attempts < settings.getWsRetryCount()))
				{
	   				super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}

		return result;
	}
	
	/**
	 * Convert leads.
	 */
	final List<LeadConvertResult> convertLeads(List<LeadConvert> conversions)
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		List<LeadConvertResult> result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
        	callCount++;
			try
			{
				result = session.convertLead(settings, budget, conversions);

			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				// Lead conversion, create and update, upsert and delete are retried only once,
				// after a failover login on the first attempt. A timeout on these calls is thrown
				// at once, with no timeout retry.
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else
					throw exc;
			}
			
			++attempts;
		}

		return result;
	}
	/**
	 * Count the rows in a table.
	 * @param metadata The object metadata.
	 * @return The size of the table.
	 */
	final int countRows(SforceObjectMetadata metadata)
		throws SforceException
	{
		// count() returns no records; the total comes from the result size.
		String soql = "select count() from " + metadata.getName();
		boolean includeDeleted = getConnectionProperties().getQueryMode() == 1;    	
		QueryResult result = runQuery(soql, includeDeleted);
		return result.getSize();
	}
	
	/**
	 * Run the query or queryAll statement.
	 * @param text The SOQL statement.
	 * @param useAll If true, run a queryAll command.
	 */
	final QueryResult runQuery(String text, boolean useAll)
		throws SforceException
	{
		QueryResult result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
			++callCount;
			try
			{
				// Run queryAll or query.
				if (useAll)
					result = session.queryAll(settings, budget, text);
				else
					result = session.query(settings, budget, text);

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
				
				recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				// This follows the same recovery rules as retrieveRecords.
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
					 	 (attempts < settings.getWsRetryCount()))
				{
	   				super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return result;
	}
	
	/**
	 * Create or update records.
	 */
	final List<SaveResult> saveRecords(List<SObject> sObjects, boolean update)
		throws SforceException
	{
		List<SaveResult> result = null;
		// An empty list returns an empty result with no server call and no counted call.
		if (sObjects.size() == 0)
			result = new ArrayList<SaveResult>();
		else
		{
			CallBudget budget = getCallBudget();
			
			boolean recovered = false;
			int attempts = 0;
			while (!recovered)
			{
				// Try the operation.
	        	callCount++;
				try
				{
					if (update)
						result = session.update(settings, budget, sObjects);
					else
						result = session.create(settings, budget, sObjects);

					recovered = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					String state = exc.getSqlState();
					if (state.equals("08S01") && attempts == 0)
					{
						try
						{
							super.logger.config("Attempting failover login");
							callCount++;
							session.login(settings, budget);
							logError(errors.failoverError());
						}
						catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
						{
							throw exc;
						}
					}
					else
						throw exc;
				}
				
				++attempts;
			}
		}
		
		return result;
	}
	
	/**
	 * Upsert records.
	 */
	final List<UpsertResult> upsertRecords(
		String idColName,
		List<SObject> sObjects)
		throws SforceException
	{
		List<UpsertResult> result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
        	callCount++;
			try
			{
				result = session.upsert(settings, budget, idColName, sObjects);
				recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else
					throw exc;
			}

			++attempts;
		}

		return result;
	}
	
	/**
	 * Delete records.
	 */
	final List<DeleteResult> deleteRecords(List<String> ids)
		throws SforceException
	{
		List<DeleteResult> result = null;
		// An empty list returns an empty result with no server call and no counted call.
		if (ids.size() == 0)
			result = new ArrayList<DeleteResult>();
		else
		{
			CallBudget budget = getCallBudget();
			
			boolean recovered = false;
			int attempts = 0;
			while (!recovered)
			{
				// Try the operation.
	        	callCount++;
				try
				{
					result = session.delete(settings, budget, ids);
					recovered = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					String state = exc.getSqlState();
					if (state.equals("08S01") && attempts == 0)
					{
						try
						{
							super.logger.config("Attempting failover login");
							callCount++;
							session.login(settings, budget);
							logError(errors.failoverError());
						}
						catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
						{
							throw exc;
						}
					}
					else
						throw exc;
				}
				
				++attempts;
			}
		}
		
		return result;
	}

	/**
	 * Describe objects.
	 * @param objectNames The data object names.
	 */
	private final List<DescribeSObjectResult> describeObjects(List<String> objectNames)
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		List<DescribeSObjectResult> result = null;
		// An empty list returns an empty result with no server call and no counted call.
		if (objectNames.size() == 0)
			result = new ArrayList<DescribeSObjectResult>();
		else
		{
			CallBudget budget = getCallBudget();
			
			boolean recovered = false;
			int attempts = 0;
			while (!recovered)
			{
				// Try the operation.
				callCount++;
				try
				{
					result = session.describeSObjects(settings, budget, objectNames);

					if (attempts > 0)
					{
						RowError warning = errors.retryError(attempts);
						logError(warning);
					}
					
					recovered = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					String state = exc.getSqlState();
					if (state.equals("08S01") && attempts == 0)
					{
						try
						{
							super.logger.config("Attempting failover login");
							callCount++;
							session.login(settings, budget);
							logError(errors.failoverError());
						}
						catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
						{
							throw exc;
						}
					}
					else if (state.equals("HYT00") &&
							 (attempts < settings.getWsRetryCount()))
						super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
					else
						throw exc;
				}
				
				++attempts;
			}
		}
		
		return result;
	}
	
	/**
	 * Describe the global objects.
	 * Describe global is used to get the full list of objects.
	 */
	private final DescribeGlobalResult describeGlobal()
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		DescribeGlobalResult result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
			callCount++;
			try
			{
				result = session.describeGlobal(settings, budget);

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return result;
	}
	
	/**
	 * Get the server timestamp.
	 */
	private final GetServerTimestampResult getServerTimestamp()
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		GetServerTimestampResult result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
			callCount++;
			try
			{
				result = session.getServerTimestamp(settings, budget);

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return result;
	}	

	/**
	 * Get the updated rows.
	 */
	private final GetUpdatedResult getUpdated(String name, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate)
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		GetUpdatedResult result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
			callCount++;
			try
			{
				result = session.getUpdated(name, startDate, endDate, settings, budget);

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return result;
	}	
	
	/**
	 * Get the deleted rows.
	 */
	private final GetDeletedResult getDeleted(String name, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate)
		throws SforceException
	{
		// Encapsulate all of the behavior in the session object.
		GetDeletedResult result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
			callCount++;
			try
			{
				result = session.getDeleted(name, startDate, endDate, settings, budget);

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, budget);
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return result;
	}	

	/**
	 * Continue a query.
	 */
	final QueryResult queryMore(String queryLocator)
		throws SforceException
	{
		QueryResult result = null;
		CallBudget budget = getCallBudget();
		
		boolean recovered = false;
		int attempts = 0;
		while (!recovered)
		{
			// Try the operation.
			callCount++;
			try
			{
				result = session.queryMore(settings, budget, queryLocator);
			   	
				// If the call had to be retried, log a warning.
				if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}

				recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				// Only timeouts are retried here. An 08S01 is thrown straight away, with no new
				// login.
				if (state.equals("HYT00") &&
					(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return result;
	}
	
	//***********************************************************
	// Support for the data object definition and metadata table
	// definition methods.
	//***********************************************************

	// Grant read and edit access on the non-required fields to the
	// profiles with ViewAllData or ModifyAllData.
	final boolean grantFieldAccess(List<CustomField> fields)
		throws SforceException
	{
		boolean status = true;
		CallBudget budget = null;
		MetadataClient client = null;
		
		List<FileProperties> fpList = null;
		
		List<CustomField> grants = new ArrayList<CustomField>();

		List<Profile> adminList = null;
		
		int fieldCount = 0;
		int count = 0;
		int batchSize = 0;
		
		// Get only the fields that have the isRequired set to false.
		status = status & (fields != null);
		if (status)
		{
			fieldCount = fields.size();
			status = fieldCount > 0;
		}
		if (status)
		{
			for (int i = 0; i < fieldCount; i++)
			{
				CustomField field = fields.get(i);
				// A null isRequired counts as not required, so such a field is granted.
				boolean required = field.isRequired() == Boolean.TRUE;
				
				if (!required)
					grants.add(field);
			}
			// When every field is required, nothing is granted and true is returned without a
			// server call. A null or empty field list instead falls through to the exception at
			// the end.
			if (grants.size() == 0)
				return true; // nothing to do here
		}
		
		if (status)
		{
			budget = getCallBudget();
			status = (budget != null);
		}
		
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = (client != null);
		}

		if (status)
		{
			fpList = listMetadata("Profile");
			status = (fpList != null);
		}
		
		if (status)
		{
			// Read the records in batches of the client's limit.
			batchSize = client.getComponentsPerCall();
			
			List<String> names = new ArrayList<String>();
			adminList = new ArrayList<Profile>();
			
			int fpCount = fpList.size();
			for (int i = 0; i < fpCount; i++)
			{
				FileProperties record = fpList.get(i);
				String name = record.getFullName();
				names.add(name);
			}
			
			// Read the profiles and keep those with ViewAllData or
			// ModifyAllData.
			fpCount = names.size();
			// Profiles are read in slices of the client's per-call limit, because readMetadata
			// returns null for longer lists. Example: 23 profiles with a limit of 10 are read as
			// 10, 10 and 3.
			for (int i = 0; status && i < fpCount; i += batchSize)
			{
				int countInBatch = fpCount - i;

				if (countInBatch > batchSize)
					countInBatch = batchSize;
				
				// Get the next sub-set
				List<String> nextBatch = names.subList(i, i + countInBatch);
				
				// Now call readMetadata
				List<Metadata> profiles = readMetadata("Profile", nextBatch);
				status = (profiles != null);
				if (status)
				{
					count = profiles.size();
					// A slice that returns fewer profiles than names requested fails the whole
					// grant, which then ends in the exception below.
					status = (count == countInBatch);
				}
				if (status)
				{
					for (int j = 0; status && j < count; j++)
					{
						Profile nextRecord = (Profile) profiles.get(j);
						// Only profiles with ViewAllData or ModifyAllData enabled receive the
						// field grants.
						if (hasAdminPermission(nextRecord))
							adminList.add(nextRecord);
					}
				}
			}
		}
		
		if (status)
		{
			// For all the profiles with Admin rights, add the field level
			// permissions for all the fields listed in the fields object.
			
			count = adminList.size();
			for (int i = 0; status && i < count; i++)
			{
				Profile nextProfile = adminList.get(i);
				// A fresh Profile holding only the full name and the new field permissions
				// replaces the one read back. The update therefore carries none of the profile's
				// other settings.
				Profile temp = new Profile();
				temp.setFullName(nextProfile.getFullName());
				status = addFieldPermissions(temp, grants);
				if (!status) 
					break;
				adminList.set(i, temp);
			}
		}
		
		if (status)
		{
			// Use updateMetadata to change the field level security in
			// batches of the client's limit.
			
			for (int i = 0; status && i < adminList.size(); i += batchSize)
			{
				// count still holds adminList.size() from the loop above. countInBatch is the rest
				// of the admin list, capped at batchSize, so updateMetadata never gets more than
				// it accepts.
				int countInBatch = count - i;	
				if (countInBatch > batchSize)
					countInBatch = batchSize;
				List<Profile> nextBatch = adminList.subList(i, i + countInBatch);
				if (status)
				{
					status = updateMetadata((List<Metadata>) (List<?>) nextBatch);
				}
			}
		}
		
		// Every failure path above ends in this exception, including a null or empty field list, a
		// missing budget or client, or a short profile read. The method never returns false.
		if (!status)
		{
			String errMsg = "Failed to enable access for requested fields.";
			String sqlState = ErrorFactory.SQLSTATE_GENERAL_ERROR;
			int status_code = ErrorFactory.ERR_METADATA;
			throw new SforceException(errMsg, sqlState, status_code);
		}
		
		return status;

	}
	
	/**
	 * Add field level security to a profile.
	 * @param profile The profile object.
	 * @param fields The list of fields to be granted read/edit permission to.
	 */
	final boolean addFieldPermissions(Profile profile,
		List<CustomField> fields)
	{
		boolean status = true;
		
		// A null profile or an empty field list returns false with nothing changed.
		status = status & (profile != null);
		if (status)
			status = status & (fields != null && fields.size() > 0);
		if (status)
		{
			ProfileFieldLevelSecurity flsRecord = null;
			List<ProfileFieldLevelSecurity> permList = profile.getFieldPermissions();

			String nextField = null;
			int count = fields.size();
			for (int i = 0; i < count; i++)
			{
				nextField = fields.get(i).getFullName();
				flsRecord = this.findFieldSecurity(permList, nextField);
				// An existing entry for the field is reused, so no duplicate is added; otherwise a
				// new entry is appended. Either way it ends up readable and editable.
				if (flsRecord == null)
				{
					flsRecord = new ProfileFieldLevelSecurity();
					flsRecord.setField(nextField);
					permList.add(flsRecord);
				}

				flsRecord.setReadable(true);
				flsRecord.setEditable(true);
			}

		}
		
		return status;
	}
	
	/**
	 * Returns true if either ViewAllData or ModifyAllData is Enabled.
	 */
	final boolean hasAdminPermission(Profile profile)
	{
		boolean found = false;
		
		boolean status = true;
		status = status & (profile != null);
		if (status)
		{
			List<ProfileUserPermission> permList = profile.getUserPermissions();
			int count = permList.size();
			ProfileUserPermission nextRecord = null;
			for (int i = 0; !found && i < count; i++)
			{
				nextRecord = permList.get(i);
				String name = nextRecord.getName();
				// Names match case-insensitively. A disabled ViewAllData does not end the search,
				// so an enabled ModifyAllData later in the list still counts.
				if (name.equalsIgnoreCase("ViewAllData") ||
					name.equalsIgnoreCase("ModifyAllData"))
					found = nextRecord.isEnabled();
			}
		}
		
		return found;
	}
	
	/**
	 * Returns the object that contains the field level security rights
	 * of a field.
	 */
	final ProfileFieldLevelSecurity findFieldSecurity(
		List<ProfileFieldLevelSecurity> permList,
		String fieldName)
	{
		ProfileFieldLevelSecurity flsRecord = null;
		
		boolean status = true;
		status = status & (permList != null && permList.size() > 0);
		if (status)
			status = status & (fieldName != null && fieldName.length() > 0);
		if (status)
		{
			int count = permList.size();
			for (int i = 0; flsRecord == null && i < count; i++)
			{
				ProfileFieldLevelSecurity nextRecord = permList.get(i);
				// Field names match exactly and case-sensitively. An empty list, a null or an
				// empty name gives null.
				if (nextRecord.getField().equals(fieldName))
					flsRecord = nextRecord;
			}
		}
		
		return flsRecord;
	}
	
	//***********************************************************
	// Table support
	//***********************************************************
	
	/**
	 * Get the tables, followed by the test procedures when enabled.
	 */
	@Override
	public MetadataColumnList[] getTables()
		throws SforceException
	{
		if (session == null)
			throw errors.notConnected();
		
		// Construct the table builder
		boolean recovered = false;
		int attempts = 0;
		ArrayList<MetadataColumnList> tables = null;
		TypeSpecLoader loader = new TypeSpecLoader(errors);
		// Unlike the other retry loops, no API call is counted per attempt here; only a failover
		// login is counted.
		while (!recovered)
		{		
			try
			{
				session.loadTables(loader, settings);
				tables = loader.tables;

			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		// Get procedures (if enabled)
		int procCount = 0;
		if (settings.getEnableTestProcs() == 1)
			procCount = testProcedureCount;

		int tableCount = tables.size();
		// The array holds the tables first, then the testProcedureCount procedure entries appended
		// below.
		MetadataColumnList[] result = new MetadataColumnList[tableCount + procCount];
		// result is longer than the list, so toArray fills it from index 0 and leaves the tail for
		// the procedures.
		tables.toArray(result);
		
		// Add the test procedures.
		if (procCount > 0)
		{
			int nextIndex = tableCount;

			ProcedureArgument testNumParam = new ProcedureArgument("TESTNUM", java.sql.Types.INTEGER); 
			result[nextIndex++] = new SforceColumnList(PROC_TEST_METADATA, new ProcedureArgument[] { testNumParam });
			
			ProcedureArgument droParm = new ProcedureArgument("TABLENAME", java.sql.Types.VARCHAR); 
			result[nextIndex++] = new SforceColumnList(PROC_DROP_TABLE, new ProcedureArgument[] { droParm });
			
			ProcedureArgument grcParm = new ProcedureArgument("TABLENAME", java.sql.Types.VARCHAR); 
			result[nextIndex++] = new SforceColumnList(PROC_GET_ROW_COUNT, new ProcedureArgument[] { grcParm });
			
			ProcedureArgument gtndParm = new ProcedureArgument("TABLENAME", java.sql.Types.VARCHAR); 
			result[nextIndex++] = new SforceColumnList(PROC_GET_TABLE_NATIVE_DDL, new ProcedureArgument[] { gtndParm });
			
			ProcedureArgument doParam = new ProcedureArgument("TABLENAME", java.sql.Types.VARCHAR); 
			result[nextIndex++] = new SforceColumnList(PROC_GET_TABLE_ANSI_DDL, new ProcedureArgument[] { doParam });
			
			result[nextIndex++] = new SforceColumnList(PROC_GET_ALL_TABLE_ANSI_DDL, new ProcedureArgument[] { });
			
			ProcedureArgument descParam = new ProcedureArgument("OBJECTNAME", java.sql.Types.VARCHAR); 
			result[nextIndex++] = new SforceColumnList(PROC_DESCRIBE_OBJECT, new ProcedureArgument[] { descParam });

			ProcedureArgument clParam1 = new ProcedureArgument("ACCOUNTID", java.sql.Types.VARCHAR); 
			ProcedureArgument clParam2 = new ProcedureArgument("CONTACTID", java.sql.Types.VARCHAR); 
			ProcedureArgument clParam3 = new ProcedureArgument("CONVERTEDSTATUS", java.sql.Types.VARCHAR); 
			ProcedureArgument clParam4 = new ProcedureArgument("DONOTCREATEOPPORTUNITY", java.sql.Types.BOOLEAN); 
			ProcedureArgument clParam5 = new ProcedureArgument("LEADID", java.sql.Types.VARCHAR); 
			ProcedureArgument clParam6 = new ProcedureArgument("OPPORTUNITYNAME", java.sql.Types.VARCHAR); 
			ProcedureArgument clParam7 = new ProcedureArgument("OVERWRITELEADSOURCE", java.sql.Types.BOOLEAN); 
			ProcedureArgument clParam8 = new ProcedureArgument("OWNERID", java.sql.Types.VARCHAR); 
			ProcedureArgument clParam9 = new ProcedureArgument("SENDNOTIFICATIONEMAIL", java.sql.Types.BOOLEAN); 
			result[nextIndex++] = new SforceColumnList(PROC_CONVERT_LEAD,
				new ProcedureArgument[] { clParam1, clParam2, clParam3, clParam4, clParam5, clParam6, clParam7, clParam8, clParam9 });
			
			ProcedureArgument urParam1 = new ProcedureArgument("TABLENAME", java.sql.Types.VARCHAR); 
			ProcedureArgument urParam2 = new ProcedureArgument("STARTDATE", java.sql.Types.TIMESTAMP); 
			ProcedureArgument urParam3 = new ProcedureArgument("ENDDATE", java.sql.Types.TIMESTAMP); 
			ProcedureArgument[] urParams = new ProcedureArgument[] { urParam1, urParam2, urParam3 };
			result[nextIndex++] = new SforceColumnList(PROC_GET_UPDATED_ROWS, urParams);
			// GETUPDATEDROWS and GETDELETED share one argument array.
			result[nextIndex++] = new SforceColumnList(PROC_GET_DELETED, urParams);
			
			ProcedureArgument sleepParm = new ProcedureArgument("SECONDS", java.sql.Types.INTEGER); 
			result[nextIndex++] = new SforceColumnList(PROC_SLEEP, new ProcedureArgument[] { sleepParm });
		}
		return result;
	}

	/**
	 * Call a procedure.
	 */
	@Override
	public AdapterResult callProcedure(
		MetadataColumnList column,
		ArgumentMetadata[] parms,
		Object[] values)
		throws SforceException
	{
		// With test procedures enabled, any SforceColumnList goes to the test handler. Everything
		// else must be an SforceTableDefinition.
		if (settings.getEnableTestProcs() == 1 &&
			column instanceof SforceColumnList)
			return callTestProcedure((SforceColumnList) column, parms, values);
		SforceTableDefinition table = (SforceTableDefinition) column;
		boolean hasParams = parms != null && parms.length > 0;
		
		// Without parameters or a follow-up call, run the simple request.
		ResultTable results = null;
		// A table with a follow-up request always takes the parameter path and is prepared first
		// if needed.
		if (!hasParams && !table.hasFollowUp())
			results = executeWithoutParams(table);
		else
		{
			// Make sure the table is prepared.
			if (!table.isPrepared())
				executeDdl(table);
			results = executeWithParams(table, parms, values);
		}
		
		return results;
	}
	
	// Convert a timestamp to an XML gregorian calendar in UTC.
	private final XMLGregorianCalendar toXmlCalendar(Timestamp date)
	{
		DatatypeFactory dataTypeFactory = null;
		try
		{
			// A new factory is made on every call, and a configuration failure becomes an
			// unchecked RuntimeException.
			dataTypeFactory = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException exc)
		{
			throw new RuntimeException(exc.getMessage());
		}
		
		GregorianCalendar calendar = new GregorianCalendar();
		// The calendar is set to UTC, so the XML value carries a UTC offset whatever the local
		// time zone.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(date.getTime());
		return dataTypeFactory.newXMLGregorianCalendar(calendar);
	}
	
	// Handle a get updated rows request.
	private final AdapterResult getUpdatedRows(
		TableMetadata table,
		Timestamp start,
		Timestamp end)
		throws SforceException
	{
		// Convert times.
		XMLGregorianCalendar startDate = toXmlCalendar(start);
		XMLGregorianCalendar endDate = toXmlCalendar(end);
		GetUpdatedResult response = getUpdated(table.getObjectName(), startDate, endDate);
		
		int colCount = table.getColumnCount();
		ColumnMetadata[] cols = new ColumnMetadata[colCount];
		SforceColumnInfo[] fields = new SforceColumnInfo[colCount];
        for (int i = 0; i < colCount; i++)
        {
           	ColumnMetadata col = table.getColumn(i);
            cols[i] = col;
            fields[i] = (SforceColumnInfo) col.getColumnInfo();
        }
		
		// The cursor covers every column of the table and is seeded with the returned ids, so the
		// rows themselves are read through it.
		SforceResultCursor result =
			new SforceResultCursor(this, (SforceObjectMetadata) table.getEntity(), fields, cols);

		java.util.List<String> idValues = response.getIds();
		String[] values = new String[idValues.size()];
		idValues.toArray(values);
		result.setValues(values);
		return result;
	}

	// Handle a get deleted rows request.
	private final AdapterResult getDeletedRows(
		TableMetadata table,
		Timestamp start,
		Timestamp end)
		throws SforceException
	{
		// Convert times.
		XMLGregorianCalendar startDate = toXmlCalendar(start);
		XMLGregorianCalendar endDate = toXmlCalendar(end);
		GetDeletedResult response = getDeleted(table.getObjectName(), startDate, endDate);

		// Create the result table.
		String[] columns = new String[2];
		columns[0] = "ROWID";
		columns[1] = "DELETEDATE";
		ResultTable rows = new ResultTable(columns, errors);

		java.util.List<DeletedRecord> results = response.getDeletedRecords();
		for (int i = 0; i < results.size(); i++)
		{
			DeletedRecord record = results.get(i);
			String[] values = new String[2];
			values[0] = record.getId();
			XMLGregorianCalendar xmlDate = record.getDeletedDate();
			// Both columns are strings, and the delete date keeps its XML lexical form.
			values[1] = xmlDate.toXMLFormat();
			rows.addRow(values);
		}
		
		return rows;
	}
	
	/**
	 * Runs a test procedure by name and returns a one-column STATUS table. GETALLTABLEANSIDDL,
	 * CONVERTLEAD, GETUPDATEDROWS and GETDELETED return their own tables instead. An unknown name
	 * gives the status procedure not found rather than an error.
	 */
	private final AdapterResult callTestProcedure(
		SforceColumnList column,
		ArgumentMetadata[] parms,
		Object[] values)
		throws SforceException
	{
		String msg = "ok";
		
		String name = column.getName();
		// TESTMETADATAAPI and DROPTABLE do nothing and report ok.
		if (name.equals(PROC_TEST_METADATA) || name.equals(PROC_DROP_TABLE))
			;
		else if (name.equals(PROC_GET_ROW_COUNT))
		{
			// Find the table object.
			String tableName = (String) values[0];
			TableMetadata md = getContext().getSchema().getTable(tableName);
			if (md == null)
				throw ErrorUtils.create(22); // no such table
			SforceObjectMetadata objectMd = (SforceObjectMetadata) md.getEntity();
			int count = countRows(objectMd);
			msg = Integer.toString(count);
		}
		else if (name.equals(PROC_GET_TABLE_NATIVE_DDL))
		{
			// Find the table object.
			String tableName = (String) values[0];
			TableMetadata md = getContext().getSchema().getTable(tableName);
			if (md == null)
				throw ErrorUtils.create(22); // no such table

			msg = CustomObjectTable.createNativeTableSql(md);
		}
		else if (name.equals(PROC_GET_TABLE_ANSI_DDL))
		{
			// Find the table object.
			String tableName = (String) values[0];
			TableMetadata table = getContext().getSchema().getTable(tableName);
			if (table == null)
				throw ErrorUtils.create(22); // no such table

			msg = CustomObjectTable.createTableSql(table);
		}
		else if (name.equals(PROC_GET_ALL_TABLE_ANSI_DDL))
		{
			// Loop through each table, finding custom tables.
            String columnName = "TABLE_DEFINITION";
            String[] columns = new String[1];
            columns[0] = columnName;
            ResultTable result = new ResultTable(columns, errors);
            
            SchemaMetadata schema = getContext().getSchema();
            int count = schema.getTableCount();
            for (int i = 0; i < count; i++)
            {
            	TableMetadata table = schema.getTable(i);
            	SforceObjectMetadata md = (SforceObjectMetadata) table.getEntity();
            	if (md.isCustom())
            	{
	           		String sql = CustomObjectTable.createTableSql(table);
	           		String[] row = new String[1];
                    row[0] = sql;
                    result.addRow(row);
            	}
            }
            
            result.applyMinimumWidths();
            return result;
		}
		else if (name.equals(PROC_DESCRIBE_OBJECT))
		{
			String objectName = (String) values[0];
			ArrayList<String> names = new ArrayList<String>();
			names.add(objectName);
			List<DescribeSObjectResult> results = describeObjects(names);
			msg = Integer.toString(results.size());
		}
		else if (name.equals(PROC_CONVERT_LEAD))
		{
			LeadConvert conversion = new LeadConvert();
			// Arguments are matched by name, so their order does not matter. Unknown names are
			// ignored, and null booleans become false.
			for (int i = 0; i < parms.length; i++)
			{
				Object value = values[i];
				String parmName = parms[i].getName();
				if (parmName.equals("ACCOUNTID"))
					conversion.setAccountId((String) value);
				else if (parmName.equals("CONTACTID"))
					conversion.setContactId((String) value);
				else if (parmName.equals("CONVERTEDSTATUS"))
					conversion.setConvertedStatus((String) value);
				else if (parmName.equals("DONOTCREATEOPPORTUNITY"))
					conversion.setDoNotCreateOpportunity(toBoolean(value, false));
				else if (parmName.equals("LEADID"))
					conversion.setLeadId((String) value);
				else if (parmName.equals("OPPORTUNITYNAME"))
					conversion.setOpportunityName((String) value);
				else if (parmName.equals("OVERWRITELEADSOURCE"))
					conversion.setOverwriteLeadSource(toBoolean(value, false));
				else if (parmName.equals("OWNERID"))
					conversion.setOwnerId((String) value);
				else if (parmName.equals("SENDNOTIFICATIONEMAIL"))
					conversion.setSendNotificationEmail(toBoolean(value, false));
			}
			
			ArrayList<LeadConvert> leads = new ArrayList<LeadConvert>(1);
			leads.add(conversion);
			List<LeadConvertResult> results = convertLeads(leads);
			
			String[] names = new String[5];
			names[0] = "ACCOUNTID";
			names[1] = "CONTACTID";
			names[2] = "LEADID";
			names[3] = "OPPORTUNITYID";
			names[4] = "SUCCESS";
			ResultTable result = new ResultTable(names, errors);
			
			// Only one lead is sent, so the single result is at index 0. Its first error, if any,
			// is thrown as an SforceException.
			LeadConvertResult leadResult = results.get(0);
			List<com.sforce.soap.partner.Error> std_errors = leadResult.getErrors();
			if (std_errors != null && std_errors.size() > 0)
			{
				RowError error = errors.rowChangeError(0, 0, std_errors.get(0));
				throw new SforceException(error.getMessage(), error.getSqlState(), error.getErrorCode());
			}
				
			String[] row = new String[5];
			row[0] = leadResult.getAccountId();
			row[1] = leadResult.getContactId();
			row[2] = leadResult.getLeadId();
			row[3] = leadResult.getOpportunityId();
			row[4] = leadResult.isSuccess() ? "TRUE" : "FALSE";
			result.addRow(row);
			return result;
		}
		else if (name.equals(PROC_GET_UPDATED_ROWS) || name.equals(PROC_GET_DELETED))
		{
			String namesTableName = null;
			Timestamp namesStartDate = null;
			Timestamp namesEndDate = null;
			for (int i = 0; i < parms.length; i++)
			{
				Object value = values[i];
				String parmName = parms[i].getName();
				if (parmName.equals("TABLENAME"))
					namesTableName = (String) value;
				else if (parmName.equals("STARTDATE"))
					namesStartDate = (Timestamp) value;
				else if (parmName.equals("ENDDATE"))
					namesEndDate = (Timestamp) value;
			}
			
			TableMetadata table = getContext().getSchema().getTable(namesTableName);
			if (table == null)
				throw ErrorUtils.createWithArgument(22, namesTableName);
			if (namesStartDate == null)
				throw ErrorUtils.create(200);
			// A missing end date defaults to now, while a missing start date is an error.
			if (namesEndDate == null)
			{
				Long current = System.currentTimeMillis();
				namesEndDate = new Timestamp(current);
			}
			
			if (name.equals(PROC_GET_UPDATED_ROWS))
				return getUpdatedRows(table, namesStartDate, namesEndDate);
			else
				return getDeletedRows(table, namesStartDate, namesEndDate);
		}
		else if (name.equals(PROC_SLEEP))
		{
			Integer sleepSeconds = (Integer) values[0];
			long sleepTime = sleepSeconds * 1000;
			long fullSleepTime = sleepTime;
			long before = System.currentTimeMillis();
			while (true)
			{
				try
				{
					Thread.sleep(sleepTime);
					break;
				}
				catch (InterruptedException exc)
				{
					// Sleep again for the remaining time.
					long after = System.currentTimeMillis();
					// An interrupted sleep resumes for the time left. For 5 seconds interrupted
					// after 2000 ms, it sleeps 3000 ms more, and it stops once the time is used
					// up.
					sleepTime = fullSleepTime + before - after;
					if (sleepTime < 0L)
						break;
				}
			}
				
			msg = sleepSeconds.toString();
		}
		else
			msg = "procedure not found";

		
		ResultTable results = new ResultTable(new String[] {"STATUS"}, errors);
		results.addRow(new String[] {msg});
		results.applyMinimumWidths();
		return results;
	}

	/**
	 * null gives the default; any other value must be a Boolean, or the cast throws.
	 */
	private static boolean toBoolean(Object value, boolean defaultValue)
	{
		if (value == null)
			return defaultValue;
		return (Boolean) value;
	}
	
	// Loop until the procedure succeeds or fails.
	private final ResultTable executeWithParams(
		SforceTableDefinition table,
		ArgumentMetadata[] parms,
		Object[] values)
		throws SforceException
	{
		ReportRequest request = new ReportRequest(table, parms, values, this);

		boolean recovered = false;
		int attempts = 0;
		ResultTable results = null;
		while (!recovered)
		{		
			try
			{
				session.executeRestPost(request, settings);
				results = request.result;
					
			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}

		return results;
	}
	
	// Loop until the procedure succeeds or fails.
	private final ResultTable executeWithoutParams(SforceTableDefinition table)
		throws SforceException
	{
		ReportResultRequest request =
			new ReportResultRequest(table, errors);

		boolean recovered = false;
		int attempts = 0;
		ResultTable results = null;
		while (!recovered)
		{		
			try
			{
				session.executeRestGet(request, settings);
				results = request.results;
					
			   	// If the call had to be retried, log a warning.
	   			if (attempts > 0)
				{
					RowError warning = errors.retryError(attempts);
					logError(warning);
				}
			   	
			   	recovered = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && attempts == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(attempts < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + attempts);
				}
				else
					throw exc;
			}
			
			++attempts;
		}
		
		return results;
	}
	
	//*****************************************************
	// Job methods
	//*****************************************************

	/**
	 * Get the batch limit.
	 * @param operation The operation type.
	 */
	@Override
	public int getBatchLimit(int operation)
	{
		// Deletes are capped at maxBatchSize and everything else at 10000. A non-zero bulk batch
		// size can only lower the cap: with 5000, creates get 5000 and deletes keep 200.
		int batchLimit = operation == 2 ?
			SforceAdapter.maxBatchSize :
			10000;
		
		// Apply the configured bulk batch size.
		int bulkBatchSize = settings.getBulkBatchSize();
		if (bulkBatchSize != 0 && bulkBatchSize < batchLimit)
			batchLimit = bulkBatchSize;
		
		return batchLimit;
	}
	
	/**
	 * Create a job.
	 */
	@Override
	public AdapterQueryPlan createJob(AdapterQueryPlan.JobOptions options)
		throws SforceException
	{
		// More than one degree of parallelism uses a BulkCountJob; otherwise a BulkJob is used.
		if (options.parallelism > 1)
		{
			BulkCountJob result = new BulkCountJob(this, options);
			return result;
		}
		else
		{
			BulkJob result = new BulkJob(this, options); 
			return result;
		}
	}
	
	/**
	 * Run a batch as one Bulk API job, reading back the result of every row: failed rows become
	 * row errors and created rows get their new Id in the key column.
	 */
	private final int executeBulkBatch(BatchRequest request)
		throws SforceException
	{
		AdapterQueryPlan.JobOptions options = new AdapterQueryPlan.JobOptions();
		options.operationCode = request.operation;
		options.table = request.table;
		options.columns = request.columns;
		options.columnMapping = request.mappings;
		options.externalIdColumn = request.externalIdColumn;
		options.keepResults = true;
		AdapterQueryPlan job = createJob(options);
		job.create();
		job.addBatch(request);
		ArrayList<RowError> rowErrors = new ArrayList<RowError>();
		int total = job.finish(1, rowErrors);
		for (int i = 0; i < rowErrors.size(); i++)
			request.addError(rowErrors.get(i));

		int keyIndex = request.operation == 1 ? request.keyIndices[0] : -1;
		Object[] results = job.getResults();
		for (int i = 0; keyIndex != -1 && i < results.length; i++)
		{
			String id = (String) ((Object[]) results[i])[0];
			if (id != null && id.length() > 0)
				request.rows[i][keyIndex] = id;
		}
		return total - rowErrors.size();
	}

	/**
	 * Create a record set.
	 */
	final Batch createRecordSet(BulkJob job, BatchContent content)
		throws SforceException
	{
		BulkBatchCreateRequest request =
			new BulkBatchCreateRequest(job, content, errors);
			
		// This is posted once. Unlike the command methods below, there is no failover or timeout
		// retry.
		session.executeRestPost(request, settings);
		return request.batch;
	}
	
	/**
	 * Send a command for a job.
	 */
	final void sendTextCommand(BulkJob job, String command)
		throws SforceException
	{
		// Go into a loop to catch the 'auto-logout in the middle'
		boolean ok = false;
		int retries = 0;
		// The same request object is posted again on every retry.
		BulkJobRequest request = new BulkJobRequest(job, command, errors);
		do
		{
			try
			{
				session.executeRestPost(request, settings);
					
			   	// If the call had to be retried, log a warning.
	   			if (retries > 0)
				{
					RowError warning = errors.retryError(retries);
					logError(warning);
				}
			   	
			   	ok = true;
			}
			catch (SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && retries == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(retries < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + retries);
				}
				else
					throw exc;
			}
			
			++retries;
		}
		while (!ok);
	}
	
	/**
	 * Send a command for a batch.
	 */
	final void sendCommand(Batch batch)
		throws SforceException
	{
		// Go into a loop to catch the 'auto-logout in the middle'
		boolean ok = false;
		int retries = 0;
		BulkBatchRequest request = new BulkBatchRequest(batch, errors);
		do
		{
			try
			{
				session.executeRestGet(request, settings);
					
			   	// If the call had to be retried, log a warning.
	   			if (retries > 0)
				{
					RowError warning = errors.retryError(retries);
					logError(warning);
				}
			   	
			   	ok = true;
			}
			catch (SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && retries == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
					 	(retries < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + retries);
				}
				else
					throw exc;
			}
			
			++retries;
		}
		while (!ok);
	}
	
	/**
	 * Send a command that returns a result set.
	 */
	final ResultTable executeCommandWithResult(Batch batch)
		throws SforceException
	{
		boolean ok = false;
		int retries = 0;
		ResultTable result = null;
		BulkBatchResultRequest request = new BulkBatchResultRequest(batch, errors);
		do
		{
			try
			{
				session.executeRestGet(request, settings);
				result = request.results;
					
			   	// If the call had to be retried, log a warning.
	   			if (retries > 0)
				{
					RowError warning = errors.retryError(retries);
					logError(warning);
				}
			   	ok = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && retries == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(retries < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + retries);
				}
				else
					throw exc;
			}
			
			++retries;
		}
		while (!ok);

		return result;
	}
	
	@Override
	public int getCallLimit()
	{
		return session.getRequestCount();
	}

	/**
	 * Execute the DDL to create the DDL structures.
	 */
	@Override
	public void executeDdl(MetadataColumnList column)
		throws SforceException
	{
		boolean ok = false;
		int retries = 0;
		SforceTableDefinition table = (SforceTableDefinition) column;
		// The follow-up request runs only after this request has succeeded.
		ReportPrepareRequest request = new ReportPrepareRequest(table, errors);
		do
		{
			try
			{
				session.executeRestGet(request, settings);
					
			   	// If the call had to be retried, log a warning.
	   			if (retries > 0)
				{
					RowError warning = errors.retryError(retries);
					logError(warning);
				}
			   	
			   	ok = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && retries == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(retries < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + retries);
				}
				else
					throw exc;
			}
			
			++retries;
		}
		while (!ok);
		
		// Check if there is more than one call to make.
		if (table.hasFollowUp())
			executeFollowUp(column);
	}

    /*
     * Issue the follow-up request for a table.
     */
    private final void executeFollowUp(MetadataColumnList column)
    	throws SforceException
    {
    	boolean ok = false;
    	int retries = 0;
		SforceTableDefinition table = (SforceTableDefinition) column;
		ParameterInfoRequest request = new ParameterInfoRequest(table, errors);
		do
		{
			try
			{
				session.executeRestPost(request, settings);
					
			   	// If the call had to be retried, log a warning.
	   			if (retries > 0)
				{
					RowError warning = errors.retryError(retries);
					logError(warning);
				}
			   	
			   	ok = true;
			}
			catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
			{
				String state = exc.getSqlState();
				if (state.equals("08S01") && retries == 0)
				{
					try
					{
						super.logger.config("Attempting failover login");
						callCount++;
						session.login(settings, getCallBudget());
						logError(errors.failoverError());
					}
					catch (com.ibm.fluidquery.sforcecloud.error.SforceException secondExc)
					{
						throw exc;
					}
				}
				else if (state.equals("HYT00") &&
						(retries < settings.getWsRetryCount()))
				{
					super.logger.config("Detected timeout. Retrying operation.  Retry count: " + retries);
				}
				else
					throw exc;
			}
			
			++retries;
		}
		while (!ok);
	}
	
	/**
	 * Get the locale-specific date formatter.
	 */
	final DateFormat getDateFormat()
	{
		// Created once from the session locale on first use and kept after that, so a live session
		// is needed at that point.
		if (dateFormat == null)
			dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, session.getLocale());
		return dateFormat;
	}
	
    @Override
    public HashMap<String, Integer> createObject(AdapterBase2 metadataHelper)
	    throws SforceException {
		return new MetadataOperations(this).createObject((CustomObjectTable) metadataHelper);
    }

    @Override
    public HashMap<String, Integer> addField(TableMetadata table,
        TypeSpec field, int columnNumber) throws SforceException {
		return new MetadataOperations(this).addField(table, (SforceFieldDefinition) field, columnNumber);
    }

    @Override
    public HashMap<String, Integer> dropField(ColumnMetadata column)
        throws SforceException {
		return new MetadataOperations(this).dropField(column);
    }
    
    @Override
    public HashMap<String, Integer> dropObject(TableMetadata table, boolean cascade)
        throws SforceException {
		SforceObjectMetadata metadata = (SforceObjectMetadata) table.getEntity();
		MetadataOperations metadataOperations = new MetadataOperations(this);
		// Standard objects are put into the map before dropObject adds its own entries.
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		((SforceMetadataAdapter) getContext().getSchema().getTypeMapper()).addStandardObjects(result);
		metadataOperations.dropObject(metadata, cascade, result);
		return result;
    }

    @Override
    public HashMap<String, Integer> addLookupField(TableMetadata table,
        ColumnMetadata column, FilterMetadata metadata)
        throws SforceException {
		return new MetadataOperations(this).addLookupField(table, column, metadata);
    }

	/**
	 * Get the document builder.
	 * This is created on-demand.
	 * @return The new builder.
	 * @throws SforceException Generated for parser configuration errors.
	 */
	final DocumentBuilder getDocumentBuilder()
		throws SforceException
	{
		// Create if it has not been created yet.
		if (documentBuilder == null)
		{
			// Built on first use and reused by every later call on this adapter.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			try
			{
				documentBuilder = factory.newDocumentBuilder();
			}
			catch (ParserConfigurationException exc)
			{
				throw errors.fromParserConfigurationException(exc);
			}
		}
		
		return documentBuilder;
	}

	/**
	 * Register a type mapper to be notified of information
	 * loaded from the server.
	 */
	final void setConnectionListener(SforceMetadataAdapter listener)
	{
		session.registerHandler(listener);
	}
	
	//**************************************************************************
	// Override the parallelism control.
	//**************************************************************************
	
	/**
	 * Get the maximum number of queries that can be run in parallel for a
	 * query to a particular source.
	 */
	@Override
	public int getParallelismLimit(int queryParallelLimit, SqlQuery query)
	{
		int limit;
		// Query mode 1, or a table that is not pushable, gets a fixed limit of 4 and ignores
		// queryParallelLimit.
		if (getConnectionProperties().getQueryMode() != 1 && 
			query.getFrom().getTable().isPushable())
		{
			limit = super.getParallelismLimit(queryParallelLimit, query);
		}
		else
			limit = 4;
		return limit;
	}

	//**************************************************************************
	// Failover support.
	//**************************************************************************
	
	/**
	 * Attempt a failover. Returns true if the call may be retried.
	 */
	final boolean tryFailover(
		com.ibm.fluidquery.sforcecloud.error.SforceException exc,
		int attempt,
		int maxAttempts)
	{
		boolean status = true;
		boolean failover = false;
		CallBudget budget = null;

		// Returns false, and the caller rethrows, when there is no exception, the attempt is not
		// positive, or it is past maxAttempts.
		status = status & (exc != null);
		status = status & (attempt > 0);
		status = status & (maxAttempts > 0);
		if (status)
			status = attempt <= maxAttempts;
		
		// Only an invalid session needs a new login.
		if (status && (failover | exc.getSqlState().equals("08S01")))
		{
			// Only an 08S01 logs in again before the retry. Any other error within the attempt
			// limit returns true, so the caller simply repeats the call. A failed login turns into
			// false, so the caller throws its own original exception.
			budget = getCallBudget();
			status = budget != null;
			if (status)
			{
				try
				{
					super.logger.config("Attempting failover login");
					callCount++;
					session.login(settings, budget);
					logError(errors.failoverError());
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc2)
				{
					status = false;
				}
			}
		}
		
		return status;
	}

	//**************************************************************************
	// Metadata API support.
	//**************************************************************************
	
	/**
	 * List the metadata of a component type.
	 * @param componentType The type of metadata component.
	 */
	public List<FileProperties> listMetadata(String componentType)
		throws SforceException
	{
		List<FileProperties> result = null;
	
		// Only retry on failover.
		boolean done = false;
		int attempts = 0;
		int maxAttempts = 1;
		
		CallBudget budget = null;
		MetadataClient client = null;
	
		boolean status = true;
		status = status & (componentType != null && componentType.length() > 0);
		if (status)
		{
			budget = getCallBudget();
			status = budget != null;
		}
		
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = client != null;
		}
		
		if (status)
		{
			while (!done)
			{		
				try
				{
					callCount++;
					result = client.listMetadata(componentType, getEndpoint(), settings, budget);
					done = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					attempts++;
					// maxAttempts is 1, so the first failure of any kind gets exactly one retry
					// and the second failure is thrown.
					status = tryFailover(exc, attempts, maxAttempts);

					if (!status)
						throw exc;
				}
			}	
		}
		
		return result;
	}
	
	/**
	 * Create the list of metadata objects.
	 */
	public boolean createMetadata(List<? extends Metadata> objects)
		throws SforceException
	{		
		// Only retry on failover.
		boolean status = true;
		boolean done = false;
		int attempts = 0;
		int maxAttempts = 1;
		
		CallBudget budget = null;
		MetadataClient client = null;
		List<com.sforce.soap._2006._04.metadata.SaveResult> results = null;
		
		status = status & (objects != null && objects.size() > 0);
		if (status)
		{
			budget = getCallBudget();
			status = status & (budget != null);
		}
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = status & (client != null);
		}
		if (status)
		{
			int batchSize = client.getComponentsPerCall();
			// A list longer than the client's per-call limit is refused with false before any server
			// call, so callers must split their lists to that size. An empty or null list is
			// refused the same way.
			status = status & (objects.size() <= batchSize);
		}
		if (status)
		{
			while (!done)
			{		
				try
				{
					callCount++;
					results = client.createMetadata(objects, settings, budget);
					done = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					attempts++;
					status = tryFailover(exc, attempts, maxAttempts);

					if (!status)
						throw exc;
				}
			}
			// An empty or missing result list counts as failure.
			status = status & (results != null && results.size() > 0);
		}
		if (status)
		{
			int count = results.size();
			for (int i = 0; i < count; i++)
			{
				com.sforce.soap._2006._04.metadata.SaveResult nextRecord = results.get(i);
				if (!nextRecord.isSuccess())
				{
					super.logger.config("Errors detected during createMetadata() for object: " +
						nextRecord.getFullName());
					// This throws on the first error entry. The status change below is reached
					// only when that result has no error list or a null first error.
					throwMetadataErrors(nextRecord.getErrors());
					status = false;
				}
			}
		}
		
		return status;
	}

	/**
	 * Read the list of metadata for a type of component.
	 * @param componentType The type of metadata component.
	 * @param fullNames The list of full names.
	 */
	public List<Metadata> readMetadata(
		String componentType,
		java.util.List<String> fullNames)
		throws SforceException
	{
		List<Metadata> result = null;
		
		// Only retry on failover.
		boolean status = true;
		boolean done = false;
		int attempts = 0;
		int maxAttempts = 1;
		
		CallBudget budget = null;
		MetadataClient client = null;
		ReadResult response = null;
		
		// 1. Check for input validity.
		status = status & (componentType != null && componentType.length() > 0);
		status = status & (fullNames != null && fullNames.size() > 0);
		if (status)
		{
			budget = getCallBudget();
			status = budget != null;
		}
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = client != null;
		}
		if (status)
		{
			int batchSize = client.getComponentsPerCall();
			// An over-sized name list, like empty input or a missing response, yields null rather
			// than an exception.
			status = fullNames.size() <= batchSize;
		}
		if (status)
		{
			while (!done)
			{		
				try
				{
					callCount++;
					response = client.readMetadata(componentType, fullNames, settings, budget);
					done = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					attempts++;
					status = tryFailover(exc, attempts, maxAttempts);

					if (!status)
						throw exc;
				}
			}
			status = status & (response != null);
		}
		if (status)
		{
			result = response.getRecords();
		}
		
		return result;
	}	
	
	/**
	 * Update the list of metadata records.
	 * @param records The list of records.
	 */
	public boolean updateMetadata (List<Metadata> records)
		throws SforceException
	{
		// Only retry on failover.
		boolean status = true;
		boolean done = false;
		int attempts = 0;
		int maxAttempts = 1;
		
		CallBudget budget = null;
		MetadataClient client = null;
		List<com.sforce.soap._2006._04.metadata.SaveResult> results = null;
		
		status = status & (records != null && records.size() > 0);
		if (status)
		{
			budget = getCallBudget();
			status = status & (budget != null);
		}
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = status & (client != null);
		}
		if (status)
		{
			int batchSize = client.getComponentsPerCall();
			status = status & (records.size() <= batchSize);
		}
		if (status)
		{
			while (!done)
			{		
				try
				{
					callCount++;
					results = client.updateMetadata(records, settings, budget);
					done = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					attempts++;
					status = tryFailover(exc, attempts, maxAttempts);

					if (!status)
						throw exc;
				}
			}
			status = status & (results != null && results.size() > 0);
		}
		if (status)
		{
			int count = results.size();
			for (int i = 0; i < count; i++)
			{
				com.sforce.soap._2006._04.metadata.SaveResult nextRecord = results.get(i);
				if (!nextRecord.isSuccess())
				{
					super.logger.config("Errors detected during updateMetadata() for object: " +
						nextRecord.getFullName());
					throwMetadataErrors(nextRecord.getErrors());
					status = false;
				}
			}
		}
		
		return status;
	}

	/**
	 * Delete metadata components.
	 * @param componentType The type of metadata component.
	 * @param fullNames The list of full names.
	 */
	public  boolean deleteMetadata(
		String componentType,
		List<String> fullNames)
		throws SforceException
	{
		// Only retry on failover.
		boolean status = true;
		boolean done = false;
		int attempts = 0;
		int maxAttempts = 1;
		
		CallBudget budget = null;
		MetadataClient client = null;
		List<com.sforce.soap._2006._04.metadata.DeleteResult> results = null;
		
		// 1. Check for input validity.
		status = status & (componentType != null && componentType.length() > 0);
		status = status & (fullNames != null && fullNames.size() > 0);
		if (status)
		{
			budget = getCallBudget();
			status = status & (budget != null);
		}
		if (status)
		{
			client = session.openConnection(getEndpoint(), settings, budget);
			status = status & (client != null);
		}
		if (status)
		{
			int batchSize = client.getComponentsPerCall();
			status = status & (fullNames.size() <= batchSize);
		}
		if (status)
		{
			while (!done)
			{		
				try
				{
					callCount++;
					results = client.deleteMetadata(componentType, fullNames, settings, budget);
					done = true;
				}
				catch (com.ibm.fluidquery.sforcecloud.error.SforceException exc)
				{
					attempts++;
					status = tryFailover(exc, attempts, maxAttempts);

					if (!status)
						throw exc;
				}
			}
			status = status & (results != null && results.size() > 0);
		}		
		if (status)
		{
			int count = results.size();
			for (int i = 0; i < count; i++)
			{
				com.sforce.soap._2006._04.metadata.DeleteResult nextRecord = results.get(i);
				if (!nextRecord.isSuccess())
				{
					super.logger.config("Errors detected during deleteMetadata() for object: " +
						nextRecord.getFullName());
					throwMetadataErrors(nextRecord.getErrors());
					status = false;
				}
			}
		}
	
		return status;
	}
	
	/**
	 * Log and throw the metadata errors.
	 * 
	 * @param results The list of errors (can be null).
	 * @throws SforceException The first error.
	 */
	private final void throwMetadataErrors(List<com.sforce.soap._2006._04.metadata.Error> results)
		throws SforceException
	{
		if (results != null)
		{
			if (logger.isLoggable(Level.CONFIG))
			{
				int count = results.size();
				for (int j = 0; j < count; j++)
				{
					com.sforce.soap._2006._04.metadata.Error nextError = results.get(j);
					logMetadataError(nextError);
				}
			}
			// Every error has already been logged at CONFIG; the first one is now thrown. A null
			// list or a null first entry throws nothing.
			com.sforce.soap._2006._04.metadata.Error firstError = results.get(0);
			if (firstError != null)
				throw errors.metadataError(firstError.getStatusCode(), firstError.getMessage());
		}
	}
	
}
