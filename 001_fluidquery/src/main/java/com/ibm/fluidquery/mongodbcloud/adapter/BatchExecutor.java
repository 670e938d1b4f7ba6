/*
 * Declares the abstract contract of a batch-write executor, which takes BatchRequest chunks and is
 * given a list of RowError failures when run. ExecutorOptions bundles the inputs an executor is
 * built from.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

import java.util.ArrayList;

/**
 * Runs the chunks of a batch write as one unit: start, add each chunk, then run(1) to execute or
 * run(2) to abandon. With writeback the values of the written columns come back from getResults.
 */
public abstract class BatchExecutor {

    public abstract void start() throws SqlException;

    public abstract void add(BatchRequest batch) throws SqlException;

    public abstract int run(int mode, ArrayList<RowError> failures) throws SqlException;

    public abstract boolean isOpen();

    public abstract Object[] getResults();

    /** What an executor is built for. */
    public static class ExecutorOptions {

        public final Query query;
        public final ColumnMetadata[] columns;
        public final Object options;
        public final Object parameters;
        public final int type;
        public final int limit;
        public final boolean writeback;
        public final int flags;

        /**
         * Each field is stored as given and is final, so an options object is fixed once built,
         * though the columns array is shared, not copied. options and parameters are untyped
         * Objects left to the executor to interpret.
         */
        public ExecutorOptions(Query query, ColumnMetadata[] columns, Object options, Object parameters, int type,
                int limit, boolean writeback, int flags) {
            this.query = query;
            this.columns = columns;
            this.options = options;
            this.parameters = parameters;
            this.type = type;
            this.limit = limit;
            this.writeback = writeback;
            this.flags = flags;
        }
    }
}
