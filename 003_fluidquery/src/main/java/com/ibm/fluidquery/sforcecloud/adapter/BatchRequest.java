/*
 * Carries one batch of row changes from the engine to an AdapterQueryPlan. It holds the operation,
 * the table, the columns and a row array whose inner arrays line up with those columns. Key
 * positions, the external-id column and the column mapping are set after construction. The batch
 * collects its own RowError entries, which callers read back through getErrors.
 */
package com.ibm.fluidquery.sforcecloud.adapter;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMapping;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * A batch of row changes of one table: the rows, their columns, and which of them are keys.
 */
public class BatchRequest {

    /** The operation: 1 insert, 2 delete, 3 update, 4 upsert. */
    public final int operation;

    /** 0 for rows of values; 1 for rows whose first column is the key only. */
    public final int kind;

    public final TableMetadata table;

    public final ColumnMetadata[] columns;

    public final Object[][] rows;

    /** The positions of the key columns in columns; -1 when there is none. */
    public int[] keyIndices = { -1 };

    public ColumnMetadata externalIdColumn;

    public ColumnMapping mappings;

    /**
     * Fixed at construction, unlike index, which can be assigned later with setIndex.
     */
    private final int batchId;

    private int index;

    private final ArrayList<RowError> errors = new ArrayList<RowError>();

    public BatchRequest(int batchId, int operation, int kind, TableMetadata table, ColumnMetadata[] columns,
            Object[][] rows) {
        this.batchId = batchId;
        this.operation = operation;
        this.kind = kind;
        this.table = table;
        this.columns = columns;
        this.rows = rows;
    }

    public int getBatchId() {
        return batchId;
    }

    /** The position of this batch among the batches of its statement. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addError(RowError error) {
        errors.add(error);
    }

    public ArrayList<RowError> getErrors() {
        // Returns the live list, so errors added after this call still show through a reference
        // the caller already holds.
        return errors;
    }
}
