/*
 * Carries one batch write from the engine to an adapter and can cut it into smaller requests.
 * split copies the row references into a new array per chunk, while every other field, options
 * included, is shared with the original. Each chunk starts with an empty error list of its own.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;
import com.ibm.fluidquery.mongodbcloud.sql.QueryContext;

import java.util.ArrayList;

/**
 * A write the engine hands an adapter: the operation (1 INSERT, 2 DELETE, 3 UPDATE, 4 UPSERT), the
 * table, the columns and the rows of values, the query that selects the rows to change, and the
 * positions of the columns an update sets. Errors are kept one a row.
 */
public class BatchRequest {

    public final int type;

    public final ColumnRef table;

    public final ColumnMetadata[] expressions;

    public final Object[][] rows;

    public final Query query;

    public final int[] updateColumns;

    public final QueryContext context;

    /**
     * Set after construction rather than through the constructor; split passes it on to each
     * chunk.
     */
    public Object options;

    /**
     * Indexed in the order errors are added, so position n is row n only if exactly one error is
     * added per row, in row order.
     */
    private final ArrayList<RowError> errors = new ArrayList<RowError>();

    public BatchRequest(int type, ColumnRef table, ColumnMetadata[] expressions, Object[][] rows, Query query,
            int[] updateColumns, QueryContext context) {
        this.type = type;
        this.table = table;
        this.expressions = expressions;
        this.rows = rows;
        this.query = query;
        this.updateColumns = updateColumns;
        this.context = context;
    }

    public int size() {
        return rows.length;
    }

    /** The request in chunks of at most size rows; a size below 1 gives one chunk. */
    public BatchRequest[] split(int size) {
        // With 5 rows and size 2, chunk is 2 and count is 3, giving rows 0-1, 2-3 and 4. A size
        // below 1 makes the chunk the whole request. The max with 1 keeps the divisor nonzero for
        // an empty request, which still yields one chunk with zero rows.
        int chunk = size < 1 ? Math.max(rows.length, 1) : size;
        int count = Math.max((rows.length + chunk - 1) / chunk, 1);
        BatchRequest[] parts = new BatchRequest[count];
        for (int i = 0; i < count; i++) {
            int from = i * chunk;
            Object[][] part = new Object[Math.min(chunk, rows.length - from)][];
            System.arraycopy(rows, from, part, 0, part.length);
            parts[i] = new BatchRequest(type, table, expressions, part, query, updateColumns, context);
            parts[i].options = options;
        }
        return parts;
    }

    public RowError getError(int row) {
        // A row past the last recorded error gives null instead of an index exception.
        return row < errors.size() ? errors.get(row) : null;
    }

    public void addError(RowError error) {
        errors.add(error);
    }
}
