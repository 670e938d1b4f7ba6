/*
 * Bundles one batch of row changes for one table, as handed to ParameterList.executeModify. The
 * constructor stores every array by reference without copying it, so later edits to those arrays
 * are seen by whoever holds the Modification.
 */
package com.ibm.fluidquery.cassandracloud.adapter;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataKey;

/**
 * Rows to insert, delete or update in one table. The first keyColumns.length entries of columns
 * are the key; originalRows holds the rows as they were read, for updates.
 */
public class Modification {

    /**
     * These are the codes for kind. The constructor does not check kind, so nothing here keeps it
     * to these three values.
     */
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;

    public final int kind;
    public final MetadataKey table;
    public final MetadataColumn[] columns;
    public final MetadataColumn[] keyColumns;
    public final Object[][] rows;
    public final Object[][] originalRows;

    public Modification(int kind, MetadataKey table, MetadataColumn[] columns, MetadataColumn[] keyColumns,
            Object[][] rows, Object[][] originalRows) {
        this.kind = kind;
        this.table = table;
        this.columns = columns;
        this.keyColumns = keyColumns;
        this.rows = rows;
        this.originalRows = originalRows;
    }
}
