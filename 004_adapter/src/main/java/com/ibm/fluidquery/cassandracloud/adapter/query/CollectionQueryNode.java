/*
 * Marks a child node that reads the elements of a collection held in its parent's row; it adds
 * only the elements alias to QueryNode.
 */
package com.ibm.fluidquery.cassandracloud.adapter.query;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;

import java.util.ArrayList;

/**
 * A child node reading the elements of a collection of its parent's row.
 */
public class CollectionQueryNode extends QueryNode {

    /** The element columns, which are the columns of this node. */
    public final ArrayList<MetadataColumn> elements = columns;

    public CollectionQueryNode(String name) {
        super(name);
    }
}
