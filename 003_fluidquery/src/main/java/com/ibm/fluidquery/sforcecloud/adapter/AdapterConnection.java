/*
 * Base of an adapter's connection to its data source: the engine calls the abstract methods to
 * connect, run queries and deleted-row queries, apply batches of row changes, call procedures, run
 * DDL and export schemas, and to read call counts and limits. Per-statement state (call budget,
 * session context, cancellation) is fetched from the AdapterContext on each call, and metadata
 * from the MetadataContext, which the constructor links back to this connection. One StAX factory,
 * set up once with DTDs and external entities turned off, is shared by all connections.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.FilterMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.adapter.schematool.SchemaToolRequest;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlContext;
import com.ibm.fluidquery.sforcecloud.sql.SqlQuery;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;

/**
 * One connection of an adapter to its data source, as the engine drives it: queries, batches of
 * row changes, procedures and DDL.
 */
public abstract class AdapterConnection {

    /**
     * Built once in the static block and shared, so its settings apply to every caller of
     * xmlInputFactory.
     */
    private static final XMLInputFactory XML_INPUT_FACTORY;

    static {
        XML_INPUT_FACTORY = XMLInputFactory.newInstance();
        // With DTD support and external entities off, XML parsed through this factory neither
        // loads external resources nor expands declared entities.
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * Every connection logs to the same named logger, whatever its subclass.
     */
    protected final Logger logger = Logger.getLogger("com.ibm.fluidquery.sforcecloud.adapter");

    private final AdapterContext context;

    private final MetadataContext metadataContext;

    /**
     * Both contexts are fixed for the connection's life; the context is not checked, so a null one
     * fails later in getCallBudget, getSessionContext or isFinished.
     */
    protected AdapterConnection(AdapterContext context, MetadataContext metadataContext) {
        this.context = context;
        this.metadataContext = metadataContext;
        // A null metadata context skips the back link, but getMetadataAdapter would then throw
        // NullPointerException.
        if (metadataContext != null)
            metadataContext.setAdapter(this);
    }

    /** The shared StAX factory, with DTDs and external entities off. */
    public static XMLInputFactory xmlInputFactory() {
        return XML_INPUT_FACTORY;
    }

    public AdapterContext getContext() {
        return context;
    }

    /**
     * Delegates to the context; the connection keeps no budget of its own.
     */
    public CallBudget getCallBudget() {
        return context.getCallBudget();
    }

    public SqlContext getSessionContext() {
        return context.getSessionContext();
    }

    /** The metadata of the connection's data source. */
    public MetadataContext getDatabase() {
        return metadataContext;
    }

    /** The metadata context, through which the connection's metadata adapter is reached. */
    public MetadataContext getConnection() {
        // Returns the same object as getDatabase.
        return metadataContext;
    }

    public BaseMetadataAdapter getMetadataAdapter() {
        return metadataContext.getMetadataAdapter();
    }

    /** True once the running statement is cancelled. */
    public boolean isFinished() {
        return context.isFinished();
    }

    /** The number of parallel requests a query may use: by default the engine's limit. */
    public int getParallelismLimit(int queryParallelLimit, SqlQuery query) {
        // Subclasses may lower this per query; with an engine limit of 8, the default answers 8
        // whatever the query.
        return queryParallelLimit;
    }

    /**
     * connect and disconnect bracket the connection's use; the base class keeps no connected
     * state, so it cannot tell whether connect was called.
     */
    public abstract void connect(ConnectionInfo info) throws SforceException;

    public abstract void disconnect();

    public abstract ConnectionContext getConnectionFactory();

    public abstract AdapterSettings getSettings();

    public abstract String getOrganizationName();

    public abstract String getEndpoint();

    public abstract Cursor executeQuery(QueryDescriptor query, long whereDate, boolean countDeleted)
            throws SforceException;

    public abstract boolean isSoqlWithinLimit(QueryDescriptor query) throws SforceException;

    public abstract String getSoql(QueryDescriptor query) throws SforceException;

    public abstract Cursor queryDeletedRows(TableMetadata metadata, QueryCondition whereClause, long whereDate)
            throws SforceException;

    public abstract long getServerTimeMillis() throws SforceException;

    /** Runs a batch of row changes; answers the number of rows changed. */
    public abstract int executeBatch(BatchRequest request) throws SforceException;

    public abstract int getBatchLimit(int operation);

    public abstract AdapterQueryPlan createJob(AdapterQueryPlan.JobOptions options) throws SforceException;

    public abstract MetadataColumnList[] getTables() throws SforceException;

    public abstract AdapterResult callProcedure(MetadataColumnList column, ArgumentMetadata[] parms, Object[] values)
            throws SforceException;

    public abstract void executeDdl(MetadataColumnList column) throws SforceException;

    public abstract void exportSchema(BaseMetadataAdapter schema, ArrayList<SchemaToolRequest> dstoreRequests,
            ConnectionInfo cinfo, OutputStream out) throws SforceException;

    /**
     * Limits and the call count are all left to the subclass; this class neither counts calls nor
     * enforces any limit.
     */
    public abstract int getCallLimit();

    public abstract int getSessionLimit();

    public abstract int getCallCount();

    public abstract void setCallCount(int callCount);

    // DDL: each answers the objects whose metadata must be read again, with their kind.

    /** CREATE TABLE. */
    public abstract HashMap<String, Integer> createObject(AdapterBase2 table) throws SforceException;

    /** ALTER TABLE ADD COLUMN. */
    public abstract HashMap<String, Integer> addField(TableMetadata table, TypeSpec field,
            int columnNumber) throws SforceException;

    /** ALTER TABLE DROP COLUMN. */
    public abstract HashMap<String, Integer> dropField(ColumnMetadata column) throws SforceException;

    /** DROP TABLE. */
    public abstract HashMap<String, Integer> dropObject(TableMetadata table, boolean cascade)
            throws SforceException;

    /** ALTER TABLE ADD FOREIGN KEY on an existing column. */
    public abstract HashMap<String, Integer> addLookupField(TableMetadata table, ColumnMetadata column,
            FilterMetadata metadata) throws SforceException;
}
