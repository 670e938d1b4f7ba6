/*
 * Pairs a column with the MetadataKey that names its table, and reports the column's type number
 * by asking the column itself.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * A column of a table as a query or modification names it.
 */
public class MetadataColumn {

    private final MetadataKey source;
    private final ColumnMetadata column;

    public MetadataColumn(MetadataKey source, ColumnMetadata column) {
        this.source = source;
        this.column = column;
    }

    public MetadataKey getSource() {
        return source;
    }

    public ColumnMetadata getNativeColumn() {
        return column;
    }

    /** The driver's type number of the column. */
    public int getType() {
        // Delegates to the column's subclass, so the number follows that subclass's type
        // catalogue.
        return column.getSqlType();
    }
}
