/*
 * Abstract base for a database session: it holds the session context, metadata and logger used by
 * subclasses, declares the query, update, mapping and cursor operations each adapter implements,
 * and supplies defaults for the optional capability checks. executeBatchRows runs a batched write
 * by splitting the request, feeding each piece to an executor from createQuery, then running and
 * closing it and copying returned values back into the caller's rows. The static helpers create
 * StAX factories after replacing the thread's context class loader with a DelegatingClassLoader
 * that tries the caller's loader before this class's loader.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.JoinRelation;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabase;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterDescriptor;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ParameterSpec;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Expression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.sql.ContextDefaults;
import com.ibm.fluidquery.mongodbcloud.sql.Parameters;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.error.ErrorCodes;
import com.ibm.fluidquery.mongodbcloud.sql.lib.FunctionDescriptor;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public abstract class BaseSession
{

    static String revision = "$Revision: #6 $";

    /**
     * State, parameters and error reporting are read through the context on each call; only the
     * logger is copied at construction.
     */
    private final SessionContext context;

    protected final MetaDatabase metadata;

    /**
     * Table metadata set by setProperties; null until then.
     */
    protected TableMetadata properties;

    protected final Logger logger;

    /**
     * Cached setting from the system property: -1 means not read yet, 1 enabled, 0 disabled; it is
     * set on the first installClassLoaderWorkaround call.
     */
    private static int classLoaderWorkaround = -1;

    /**
     * Last delegating loader created, reused while its primary is still the calling thread's
     * context loader; volatile so other threads see the newest instance.
     */
    private static volatile DelegatingClassLoader workaroundLoader = null;


    /**
     * The logger is taken from the context once, so the context must be non-null and already
     * supply its logger.
     */
    public BaseSession(SessionContext sctx, MetaDatabase ctl) {
        context = sctx;
        logger = context.getLogger();
        metadata = ctl;
    }

    /**
     * Reports the error and returns true when one more operation would pass the state's limit;
     * mode 1 skips the check. Example: count 10 and limit 10 give 11 > 10, so true; count 9 gives
     * 10, so false.
     */
    public boolean isLimitExceeded() {
        SessionState sc = context.getState();
        if (sc.mode == 1) {
            return false;
        }
        if (sc.count + 1 > sc.limit) {
            reportError(ErrorCodes.sqlException(9088));
            return true;
        }
        return false;
    }

    public void setProperties(TableMetadata props) {
        properties = props;
    }

    public TableMetadata getProperties() {
        return properties;
    }

    public SessionState getState() {
        return context.getState();
    }

    public Parameters getSqlContext() {
        return context.getParameters();
    }

    public SessionContext getContext() {
        return context;
    }

    public void reportError(SqlException be) {
        context.report(be);
    }

    public abstract void initialize(ConnectionInfo info) throws SqlException;

    public abstract void close() throws SqlException;

    public abstract DatabaseAdapter getAdapter();

    public abstract RefreshProperties getOptions();

    public abstract ResultCursor openCursor(Query query, long limit, boolean parametrized) throws SqlException;

    /**
     * Accepts every query by default; subclasses override to refuse queries they cannot run.
     */
    public boolean isSupported(Query query) throws SqlException {
        return true;
    }

    public abstract String getQueryText(Query query) throws SqlException;

    public abstract long getEstimate(ColumnRef ref);

    public abstract ResultRows executeProcedure(ParameterDescriptor descr, ParameterSpec[] spec, Object[] args) throws SqlException;

    public abstract ParameterDescriptor[] getParameterTypes() throws SqlException;

    public abstract void registerType(ParameterDescriptor descr) throws SqlException;

    public abstract int executeUpdate(BatchRequest request) throws SqlException;

    public abstract int getRowCount();

    public abstract void setFetchSize(int size);

    public abstract int getQueryTimeout();

    public abstract int getMaxFieldSize();

    public abstract long getUpdateCount();

    public abstract void setUpdateCount(long count);

    public abstract int getTransactionLevel();

    public abstract void setTransactionLevel(int level);

    public abstract int getCursorType();

    public abstract void setCursorType(int value);

    public abstract int getConcurrency();

    public abstract void setConcurrency(int value);

    public abstract int getEffectiveSize(int mode);

    public abstract BatchExecutor createQuery(BatchExecutor.ExecutorOptions spec) throws SqlException;

    public abstract HashMap<String,Integer> mapColumns(TableHandle tableRef) throws SqlException;

    public abstract HashMap<String,Integer> mapFields(ColumnRef column, boolean subquery) throws SqlException;

    public abstract HashMap<String,Integer> mapFieldsAt(ColumnRef column, FieldReference parent, int offset)
    throws SqlException;

    public abstract HashMap<String,Integer> mapColumnsOf(ColumnMetadata idx) throws SqlException;

    public abstract HashMap<String,Integer> mapJoinColumns(ColumnRef column, ColumnMetadata idx, JoinRelation key)
    throws SqlException;

    public abstract long nextSequence() throws SqlException;

    public abstract ResultCursor openScan(ColumnRef targetRef, Expression filter, long rowCount) throws SqlException;

    public abstract String getProductName();

    public abstract String getUrl();

    /**
     * Capability defaults: filters, column lists, ordering, joins and functions are reported
     * unsupported and DISTINCT supported, until an adapter overrides the checks it can handle.
     */
    public boolean supportsFilter(Query our, Expression expr) {
        return false;
    }

    public boolean supportsColumns(Query query, Expression[] column) {
        return false;
    }

    public boolean supportsOrder(Query query, Expression[] column) {
        return false;
    }

    public boolean supportsJoin(Query our, Expression[] lhs, Expression rhs) {
        return false;
    }

    public boolean supportsDistinct(Query our) {
        return true;
    }

    public boolean supportsFunction(Query query, FunctionDescriptor sig) {
        return false;
    }

    public abstract void applyRange(Query query, int offset, int limit);


    /**
     * Indexed by BatchRequest.type minus one, so types 1 to 4 map to INSERT, DELETE, UPDATE and
     * UPSERT; any other type makes the lookup throw ArrayIndexOutOfBoundsException.
     */
    private static String[] operationNames = {
        "INSERT",
        "DELETE",
        "UPDATE",
        "UPSERT"
    };


    /**
     * Logs each of total rows starting at index from as one finest-level line, numbering rows from
     * 1 relative to from. For non-INSERT types every column is written; for INSERT only columns
     * whose index is found in updateColumns by binary search, so that array must be sorted
     * ascending.
     */
    protected void logRows(BatchRequest exec, int from, int total) {
        String operation = operationNames[exec.type - 1];
        StringBuilder str = new StringBuilder();
        for (int row = 0; row < total; row++) {
            Object[] data = exec.rows[row + from];
            str.append(operation).append("(");
            str.append(exec.query.getTable().getName()).append(")");
            str.append("-Row#:").append(row + 1).append(";");
            for (int col = 0; col < exec.expressions.length; col++) {
                if (exec.type != 1
                    || Arrays.binarySearch(exec.updateColumns, col) >= 0) {
                    str.append(exec.expressions[col].getColumn().getName());
                    str.append("=").append(data[col]).append(";");
                }
            }
            logger.finest(str.toString());
            // Empties the builder so the next row starts a fresh line.
            str.setLength(0);
        }
    }

    /**
     * Logs one failed row at finer level, showing the zero-based row as row + 1, then the error's
     * message, SQLSTATE and code.
     */
    protected void logRowFailure(BatchRequest exec, int row, RowError error) {
        String operation = operationNames[exec.type - 1];
        StringBuilder builder = new StringBuilder();
        builder.append(operation);
        builder.append("-Row#:").append(row + 1);
        builder.append(" FAILED: ").append(error.getMessage());
        builder.append(" SQLSTATE: ").append(error.getSqlState());
        builder.append(" ERROR NO: ").append(error.getErrorCode());
        logger.finer(builder.toString());
    }

    /**
     * Runs a write request and returns the row count from the executor's run(1) call. The request
     * is split by getEffectiveSize(-1); each piece is added to one executor, and each piece's
     * per-row errors are copied into the request, wrapped with the piece index for every piece
     * after the first. Errors collected while running are appended after those.
     */
    protected int executeBatchRows(BatchRequest exec) throws SqlException {
        ArrayList<RowError> failures = new ArrayList<RowError>();
        int[] writebackColumns = exec.updateColumns;
        BatchRequest[] subRequests = exec.split(getEffectiveSize(-1));
        // types 1 and 4 are INSERT and UPSERT
        boolean writeback = writebackColumns.length > 0 && (exec.type == 1
                                                            || exec.type == 4);
        // The writeback flag tells the executor to return values for INSERT and UPSERT when the
        // request has columns to fill.
        BatchExecutor executor = createQuery(new BatchExecutor.ExecutorOptions(exec.query, exec.expressions, exec.options, null,
                                                                 exec.type, -1, writeback, 0));
        executor.start();
        int rowCount;
        try {
            for (int i = 0; i < subRequests.length; ++i) {
                BatchRequest batch = subRequests[i];
                executor.add(batch);
                int total = batch.size();
                for (int row = 0; row < total; ++row) {
                    RowError error = batch.getError(row);
                    if (i > 0) {
                        error = new RowError(i, error);
                    }
                    exec.addError(error);
                }
            }
            // run(1) executes the batch; the finally block calls run(2) whenever the executor is
            // still open, so it is finished even when adding or running throws.
            rowCount = executor.run(1, failures);
        } finally {
            if (executor.isOpen()) {
                executor.run(2, failures);
            }
        }
        int total = failures.size();
        for (int i = 0; i < total; ++i) {
            exec.addError(failures.get(i));
        }
        // Results must line up one to one with the request rows; a null entry leaves its row
        // unchanged. Example: writeback columns {0, 3} and a result {42, "x"} set row[0] = 42 and
        // row[3] = "x".
        if (writeback) {
            Object[] updated = executor.getResults();
            ErrorCodes.require(updated.length == exec.rows.length);
            for (int i = 0; i < updated.length; ++i) {
                Object[] dest = exec.rows[i];
                Object[] src = (Object[]) updated[i];
                if (src != null) {
                    for (int j = 0; j < writebackColumns.length; ++j) {
                        dest[writebackColumns[j]] = src[j];
                    }
                }
            }
        }
        return rowCount;
    }

    /**
     * Each factory method first adjusts the thread's context class loader so the factory lookup
     * that follows sees both the caller's loader and this class's loader; the change stays on the
     * thread after returning.
     */
    public static XMLInputFactory newXmlInputFactory() {
        installClassLoaderWorkaround();
        return XMLInputFactory.newInstance();
    }

    public static XMLOutputFactory newXmlOutputFactory() {
        installClassLoaderWorkaround();
        return XMLOutputFactory.newInstance();
    }

    public static XMLEventFactory newXmlEventFactory() {
        installClassLoaderWorkaround();
        return XMLEventFactory.newInstance();
    }

    /**
     * Reads the enabling property once, defaulting to true. When enabled and the context loader is
     * neither the cached delegating loader nor this class's loader, it reuses the cached loader if
     * its primary is that context loader, otherwise builds a new one, and installs it. Any
     * Throwable is swallowed, so factory creation goes on regardless.
     */
    public static void installClassLoaderWorkaround() {
        if (classLoaderWorkaround == -1) {
            classLoaderWorkaround = readBooleanProperty("DDTEK.enableClassLoaderWorkaround", true) ? 1 : 0;
        }
        if (classLoaderWorkaround == 1) try {
                       ClassLoader cl = Thread.currentThread().getContextClassLoader();
                       DelegatingClassLoader loader = workaroundLoader;
                       // Skipping these two cases keeps a delegating loader from being wrapped
                       // again, or this class's own loader from being wrapped at all.
                       if (cl != loader && cl != BaseSession.class.getClassLoader()) {
                           if (loader == null || loader.getPrimary() != cl) {
                               loader = new DelegatingClassLoader(cl, BaseSession.class.getClassLoader());
                               workaroundLoader = loader;
                           }
                           Thread.currentThread().setContextClassLoader(loader);
                       }
                   } catch (Throwable ignore) {}
    }

    /**
     * Reads a system property inside doPrivileged; an unset property yields the default, and any
     * value other than "true", ignoring case, yields false.
     */
    static boolean readBooleanProperty(final String name, final boolean defaultValue) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                String value = System.getProperty(name);
                if (value == null) {
                    return defaultValue;
                } else {
                    return Boolean.parseBoolean(value);
                }
            }
        }).booleanValue();
    }


    /**
     * Zero means use the context default; any other value, negatives included, is returned
     * unchanged.
     */
    public int resolveOrDefault(int count, ContextDefaults defs) {
        if (count == 0) {
            return defs.getDefault();
        }
        return count;
    }

    /**
     * Sessions have no catalog by default: the getter returns null and the setter ignores its
     * value.
     */
    public String getCatalogName() {
        return null;
    }

    public void setCatalogName(String value) throws SqlException {
    }

    /**
     * Rejects negative counts with error 9093; zero and positive values pass through.
     */
    public int checkNonNegative(int count) throws SqlException {
        if (count < 0) {
            throw AdapterErrors.sqlException(9093);
        }
        return count;
    }

    /**
     * Returns null by default rather than an empty list, so callers must check for null.
     */
    public List<MappedSchema> getSchemaTables() {
        return null;
    }


    /**
     * Consults primary first and falls back to fallback when primary finds nothing or throws;
     * assertion-status changes are sent to both loaders.
     */
    public static class DelegatingClassLoader extends ClassLoader {

        private ClassLoader primary;
        private ClassLoader fallback;

        public DelegatingClassLoader(ClassLoader cl, ClassLoader alt) {
            primary = cl;
            fallback = alt;
        }

        @Override
        public synchronized void clearAssertionStatus() {
            primary.clearAssertionStatus();
            fallback.clearAssertionStatus();
        }

        @Override
        public URL getResource(String name) {
            URL resource = null;
            try {
                if ((resource = primary.getResource(name)) != null) {
                    return resource;
                }
            } catch (Throwable ignore) {}
            return fallback.getResource(name);
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            InputStream stream = null;
            try {
                if ((stream = primary.getResourceAsStream(name)) != null) {
                    return stream;
                }
            } catch (Throwable ignore) {}
            return fallback.getResourceAsStream(name);
        }

        /**
         * Returns the primary's enumeration only when it has at least one element, otherwise the
         * fallback's; the two are never merged.
         */
        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            Enumeration<URL> source = null;
            try {
                source = primary.getResources(name);
                if (source != null && source.hasMoreElements()) {
                    return source;
                }
            } catch (Throwable ignore) {}
            return fallback.getResources(name);
        }

        /**
         * A ClassNotFoundException or any other Throwable from primary is swallowed, so only the
         * fallback's failure reaches the caller.
         */
        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            Class<?> cl = null;
            try {
                if ((cl = primary.loadClass(name)) != null) {
                    return cl;
                }
            } catch (Throwable ignore) {}
            return fallback.loadClass(name);
        }

        @Override
        public synchronized void setClassAssertionStatus(String name, boolean flag) {
            primary.setClassAssertionStatus(name, flag);
            fallback.setClassAssertionStatus(name, flag);
        }

        @Override
        public synchronized void setDefaultAssertionStatus(boolean flag) {
            primary.setDefaultAssertionStatus(flag);
            fallback.setDefaultAssertionStatus(flag);
        }

        @Override
        public synchronized void setPackageAssertionStatus(String name, boolean flag) {
            primary.setPackageAssertionStatus(name, flag);
            fallback.setPackageAssertionStatus(name, flag);
        }

        /**
         * Lets installClassLoaderWorkaround check whether the cached loader still wraps the
         * current context loader.
         */
        public ClassLoader getPrimary() {
            return primary;
        }
    }

}
