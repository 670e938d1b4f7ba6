/*
 * Describes one table in a tree of foreign-key joins: each node keeps the link that reaches its
 * table, the columns read from that table in the order they were added, and the nodes joined
 * beneath it.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataLink;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * A parent table joined to a query through a foreign key: the link that reaches it, the columns
 * read from it, and the parents joined to it in turn.
 */
public class FromNode {

    /**
     * Null only for the root of the tree; every other node was reached through this link.
     */
    private final MetadataLink source;
    private final TableMetadata table;
    private final ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    /**
     * Parents joined to this table in turn, so a chain of keys becomes a path of nested nodes.
     */
    private final ArrayList<FromNode> children = new ArrayList<FromNode>();

    /** A joined table; source is null for the table a query starts from. */
    public FromNode(MetadataLink source, TableMetadata table) {
        this.source = source;
        this.table = table;
    }

    public MetadataLink getSource() {
        return source;
    }

    public TableMetadata getTable() {
        return table;
    }

    public void addColumn(ColumnMetadata column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnMetadata getColumn(int i) {
        return columns.get(i);
    }

    public void addChild(FromNode child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public FromNode getChild(int i) {
        return children.get(i);
    }
}
