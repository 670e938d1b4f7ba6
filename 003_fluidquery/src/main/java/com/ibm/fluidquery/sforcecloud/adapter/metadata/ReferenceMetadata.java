/*
 * Pairs a reference column of a SQL table with the link it comes from and the SQL table the link
 * points at. SchemaMetadata creates one only when the column and the target table have both passed
 * the filter.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

/**
 * A foreign key of a SQL table: a reference column and the table its link points at.
 */
public class ReferenceMetadata {

    private final ColumnMetadata column;
    private final MetadataLink link;
    /**
     * The table built over the link's target object, as found by SchemaMetadata.
     */
    private final TableMetadata parentTable;

    public ReferenceMetadata(ColumnMetadata column, MetadataLink link, TableMetadata parentTable) {
        this.column = column;
        this.link = link;
        this.parentTable = parentTable;
    }

    public ColumnMetadata getColumn() {
        return column;
    }

    public MetadataLink getReference() {
        return link;
    }

    public TableMetadata getParentTable() {
        return parentTable;
    }
}
