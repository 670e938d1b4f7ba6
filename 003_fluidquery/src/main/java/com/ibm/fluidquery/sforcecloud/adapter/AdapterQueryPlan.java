/*
 * Base of a bulk load job, holding the connection and the JobOptions. A caller must use it in
 * order: create opens the job, addBatch feeds it BatchRequest objects of at most getBatchSizeLimit
 * rows each, and finish closes it. finish returns the changed-row count and appends RowError
 * entries to the caller's list. The open flag tells whether the job still takes batches. By
 * default a job keeps no per-row results and has no job id.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMapping;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.util.ArrayList;

/**
 * A load job the engine runs through an adapter for a large batch of row changes: created, fed
 * batches, then finished, which answers the rows changed and collects the row errors.
 */
public abstract class AdapterQueryPlan {

    /** What a job is asked to do. */
    public static class JobOptions {
        /** The operation: 1 insert, 2 delete, 3 update, 4 upsert. */
        public int operationCode;
        public TableMetadata table;
        public ColumnMetadata[] columns;
        public ColumnMapping columnMapping;
        public ColumnMetadata externalIdColumn;
        /** The most rows the job may take, or -1 for no limit. */
        public int batchLimit = -1;
        public int timeoutSeconds;
        /**
         * Defaults to one; a subclass reads it when it sends batches, and a caller that never sets
         * it gets a single stream of work.
         */
        public int parallelism = 1;
        /** Keep the result of every row, not only of failed ones. */
        public boolean keepResults;
    }

    protected final AdapterConnection connection;

    protected final JobOptions options;

    /** True while the job is open for batches. */
    protected boolean open;

    protected AdapterQueryPlan(AdapterConnection connection, JobOptions options) {
        this.connection = connection;
        this.options = options;
    }

    public boolean isOpen() {
        return open;
    }

    public abstract void create() throws SforceException;

    public abstract void addBatch(BatchRequest batch) throws SforceException;

    /** Ends the job; answers the number of rows changed and adds the row errors to the list. */
    public abstract int finish(int operation, ArrayList<RowError> errors) throws SforceException;

    /** The most rows one addBatch may carry. */
    public abstract int getBatchSizeLimit();

    /** The rows the job kept (one-column rows of record ids); a job that keeps none has none. */
    public Object[] getResults() {
        // A fresh empty array on each call, so callers can test the length instead of checking for
        // null.
        return new Object[0];
    }

    /** The id the data source gave the job, or null for a job run as plain batches. */
    public String getJobId() {
        return null;
    }
}
