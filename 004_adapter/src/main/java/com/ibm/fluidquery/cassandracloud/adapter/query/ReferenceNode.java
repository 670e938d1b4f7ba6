/*
 * Marks a child node that reaches another table through a relationship, named after the table the
 * relationship leads to.
 */
package com.ibm.fluidquery.cassandracloud.adapter.query;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataRelation;

/**
 * A child node reaching a table through a relationship.
 */
public class ReferenceNode extends QueryNode {

    private final MetadataRelation source;

    public ReferenceNode(MetadataRelation source) {
        // Takes its name from the relationship's table, so source must not be null.
        super(source.getTable().getName());
        this.source = source;
    }

    public MetadataRelation getSource() {
        return source;
    }
}
