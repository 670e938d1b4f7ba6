/*
 * Defines the adapter session the engine drives through abstract operations: opening a
 * ConnectionSpec, running pushed-down Query objects into ResultSource rows, applying Modification
 * batches, and calling native FunctionResult procedures into a ResultSet. It also reports paging,
 * limits, counts and metadata maps. The base class keeps only the SessionContext, the Metadata and
 * a Logger taken from that context; every operation is left to a subclass.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionArgument;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.FunctionResult;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataKey;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataRelation;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.query.Filter;
import com.ibm.fluidquery.cassandracloud.adapter.query.Query;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The adapter session the engine works through: it opens the connection, runs queries and
 * modifications pushed down to it, and answers the engine's questions about paging and metadata.
 */
public abstract class ParameterList {

    /**
     * Read once from the context at construction, and the context asks the adapter configuration,
     * so this is whatever logger that configuration returned at that moment.
     */
    protected final Logger logger;
    protected final SessionContext context;
    protected final Metadata metadata;

    /**
     * The context must not be null, because its logger is read here before any other call.
     */
    protected ParameterList(SessionContext context, Metadata metadata) {
        this.context = context;
        this.metadata = metadata;
        this.logger = context.getLogger();
    }

    public SessionContext getContext() {
        return context;
    }

    /** The engine session this adapter session belongs to. */
    public SessionContext getParent() {
        // Returns the very object getContext returns, so the two accessors are interchangeable.
        return context;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public abstract void open(ConnectionSpec connection);

    public abstract void executeText(String text);

    public abstract void close();

    public abstract AdapterConfig getFactory();

    public abstract ConfigurableBase getOptions();

    /**
     * A subclass turns the query into rows, which the engine reads through next and ends through
     * finish.
     */
    public abstract ResultSource query(Query query, long timestamp, boolean usePipedResultSet);

    public abstract boolean isSingleRow(Query query);

    public abstract String buildQuery(Query query);

    public abstract boolean supportsFilter(Query query, Filter filter);

    public abstract void setLimit(Query query, int offset, int count);

    /**
     * Procedure arguments come as FunctionArgument descriptors, with their values in a separate
     * array. The result is a ResultSet of named columns and may be built in memory.
     */
    public abstract ResultSet executeNative(FunctionResult function, FunctionArgument[] argNames, Object[] argValues);

    public abstract FunctionResult[] getFunctions();

    public abstract void releaseFunction(FunctionResult function);

    /**
     * The Modification's kind field selects INSERT, DELETE or UPDATE, and its arrays are shared
     * with the caller.
     */
    public abstract int executeModify(Modification modification);

    public abstract int getRowCount();

    public abstract void setFetchSize(int size);

    public abstract int getUpdateCount();

    public abstract int getBatchSize();

    public abstract int getLimit(int offset);

    public abstract QueryPart getQueryPart(QueryPart.QueryPartType type);

    /**
     * The metadata maps are keyed by name with Integer values; what each value stands for is set
     * by the subclass.
     */
    public abstract HashMap<String, Integer> getColumnMap(TableMetadata table);

    public abstract HashMap<String, Integer> getTableMap(MetadataKey catalog, boolean children);

    public abstract HashMap<String, Integer> getIndexMap(MetadataKey table, IndexDescriptor index, int key);

    public abstract HashMap<String, Integer> getKeyMap(MetadataColumn column);

    public abstract HashMap<String, Integer> getRelationMap(MetadataKey key, MetadataColumn column, MetadataRelation relation);

    public abstract long getCount();

    public abstract ResultSource getRow(MetadataKey key, Filter filter, long options);

    public abstract String getServerVersion();

    public abstract String getSchema();

    public abstract void reset();

    public abstract long getMaxRows(MetadataKey table);

    public abstract long getOffset2();

    public abstract void setTimestamp(long time);

    public abstract int getPageSize();

    /**
     * Page size, timeout and retries can be changed after the session is built; each setter has a
     * matching getter.
     */
    public abstract void setPageSize(int pageSize);

    public abstract int getTimeout();

    public abstract void setTimeout(int timeout);

    public abstract int getRetries();

    public abstract void setRetries(int retries);
}
