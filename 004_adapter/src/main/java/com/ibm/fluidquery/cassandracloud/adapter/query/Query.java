/*
 * Describes a query handed down to an adapter: the source key, the optional filter, and the first
 * block of columns held in this node. More blocks are kept in a separate list from QueryNode's
 * children.
 */
package com.ibm.fluidquery.cassandracloud.adapter.query;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataKey;

import java.util.ArrayList;

/**
 * A query pushed down to an adapter: the table read, its first block of columns (this node),
 * further blocks, and the filter on its rows (null for none).
 */
public class Query extends QueryBlock {

    private final MetadataKey source;
    private final Filter filter;
    /**
     * Holds the blocks after the first; child nodes stay in QueryNode's own list.
     */
    private final ArrayList<QueryBlock> blocks = new ArrayList<QueryBlock>();

    public Query(MetadataKey source, Filter filter) {
        // Takes the node name from the source key's table, so source must not be null.
        super(source.getTable().getName());
        this.source = source;
        this.filter = filter;
    }

    public MetadataKey getSource() {
        return source;
    }

    public Filter getFilter() {
        return filter;
    }

    public void addBlock(QueryBlock block) {
        blocks.add(block);
    }

    public int getBlockCount() {
        return blocks.size();
    }

    public QueryBlock getBlock(int index) {
        return blocks.get(index);
    }
}
