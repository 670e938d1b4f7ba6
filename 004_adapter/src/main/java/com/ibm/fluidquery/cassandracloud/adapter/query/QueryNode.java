/*
 * Forms the tree of a pushed-down query: each node holds the columns it reads, its children in
 * order, and a slot where the adapter keeps its own per-node state.
 */
package com.ibm.fluidquery.cassandracloud.adapter.query;

import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataColumn;

import java.util.ArrayList;

/**
 * A node of a pushed-down query: the columns it reads and its child nodes. The extra object is
 * the adapter's own state for the node, such as its paging range.
 */
public class QueryNode {

    private final String name;
    /**
     * Public and mutable, so callers add columns directly; subclasses alias it under their own
     * names.
     */
    public final ArrayList<MetadataColumn> columns = new ArrayList<MetadataColumn>();
    private final ArrayList<QueryNode> children = new ArrayList<QueryNode>();
    /**
     * Opaque to the query model; only the adapter that set it knows what it holds.
     */
    private Object extra;

    public QueryNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addChild(QueryNode child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public QueryNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Looks only at this node's columns, so a node with children but no columns still reports
     * empty.
     */
    public boolean isEmpty() {
        return columns.isEmpty();
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Returns the same field as getExtra.
     */
    public Object getPagingInfo() {
        return extra;
    }
}
