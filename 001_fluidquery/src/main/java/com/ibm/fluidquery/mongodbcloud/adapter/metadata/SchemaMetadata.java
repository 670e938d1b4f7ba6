/*
 * Holds a schema's table model in one final field, set once by the constructor and never changed.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/** The relational model of a schema as a metadata adapter keeps it. */
public class SchemaMetadata {

    public final TableMetadata model;

    public SchemaMetadata(TableMetadata model) {
        this.model = model;
    }
}
