/*
 * Wraps one relationship for a query; its accessor returns that relationship, not a table.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * A relationship as a query follows it.
 */
public class MetadataRelation {

    private final ParentRelationship relation;

    public MetadataRelation(ParentRelationship relation) {
        this.relation = relation;
    }

    public ParentRelationship getTable() {
        return relation;
    }
}
