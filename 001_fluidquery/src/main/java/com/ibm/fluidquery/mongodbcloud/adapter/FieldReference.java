/*
 * Pairs a column with the parent column it is reached through, both kept as given in final fields.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;

/** A column reached through a parent column, as an adapter maps nested fields. */
public class FieldReference {

    public final ColumnMetadata parent;

    public final ColumnMetadata column;

    public FieldReference(ColumnMetadata parent, ColumnMetadata column) {
        this.parent = parent;
        this.column = column;
    }
}
