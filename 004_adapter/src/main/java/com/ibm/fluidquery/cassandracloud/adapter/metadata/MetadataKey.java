/*
 * Wraps one table and can tell which table actually holds its rows.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * A table as a query or modification names it.
 */
public class MetadataKey {

    private final TableMetadata table;

    public MetadataKey(TableMetadata table) {
        this.table = table;
    }

    public TableMetadata getTable() {
        return table;
    }

    /** The table whose rows hold this table's: the target of its parent relationship, if any. */
    public TableMetadata getBaseTable() {
        // Only the first relationship counts; a table without one is its own base table.
        return table.parentRelationships.isEmpty() ? table : table.getRelation(0).getTarget();
    }
}
