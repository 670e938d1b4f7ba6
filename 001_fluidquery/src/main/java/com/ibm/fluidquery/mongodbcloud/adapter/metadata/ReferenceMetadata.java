/*
 * Derives both answers from its Relation on every call: the ColumnDef behind the relation's first
 * from-side column, and the name of the to table's DatabaseSchema.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** What a reader of the rows of a relation's to table needs: the join column and the native table. */
public class ReferenceMetadata {

    private final Relation relation;

    public ReferenceMetadata(Relation relation) {
        this.relation = relation;
    }

    public ColumnDef getRootColumn() {
        return relation.getJoinColumn().getColumn();
    }

    public String getSchemaDefName() {
        return relation.getToColumn().getSchema().getName();
    }
}
