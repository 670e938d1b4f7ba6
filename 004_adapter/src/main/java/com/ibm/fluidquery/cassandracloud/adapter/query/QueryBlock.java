/*
 * Groups columns read together from one table, adding nothing beyond QueryNode.
 */
package com.ibm.fluidquery.cassandracloud.adapter.query;

/**
 * A block of columns read together from one table.
 */
public class QueryBlock extends QueryNode {

    public QueryBlock(String name) {
        super(name);
    }
}
