/*
 * Builds a ParentRelationship with the child flag already set; ParentRelationship.read picks this
 * class when a cached element says child.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * A relationship from a table to one of its child tables.
 */
public class ChildRelationship extends ParentRelationship {

    public ChildRelationship(TableMetadata owner, int columnCount) {
        super(owner, columnCount);
        setChild(true);
    }
}
