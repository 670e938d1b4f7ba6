/*
 * Collects what an adapter needs to run one pushed-down read: the selected columns of the base
 * table, FromNode trees for joined parents, nested child queries, an optional condition and at
 * most one ordering. Child queries are QueryDescriptors built with the link that leads to them.
 * The QueryRow view exposes the columns first and then the joined tables.
 */
package com.ibm.fluidquery.sforcecloud.adapter.query;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataLink;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;

/**
 * The part of a SELECT the engine pushes to an adapter: the columns read from one table, the
 * parent tables joined to it, child queries, the condition and one ORDER BY column.
 */
public class QueryDescriptor implements QueryRow {

    /** An ORDER BY column. */
    public static final class OrderBy {
        /**
         * Only the column's metadata is exposed, through getColumn.
         */
        private final ColumnExpression column;
        private final boolean descending;

        public OrderBy(ColumnExpression column, boolean descending) {
            this.column = column;
            this.descending = descending;
        }

        public ColumnMetadata getColumn() {
            return column.getMetadata();
        }

        public boolean isDescending() {
            return descending;
        }
    }

    /** Read deleted rows too, with their IsDeleted flag. */
    public boolean includeDeleted;

    /** Read the time each row was last changed. */
    public boolean includeLastModified;

    private final TableMetadata from;
    /**
     * Null for a top-level query; set only by the two-argument constructor, and it decides
     * isSubqueryFrom.
     */
    private final MetadataLink fromSource;
    /**
     * Columns are read back in the order they are added; duplicates are kept as given.
     */
    private final ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    private final ArrayList<FromNode> fromNodes = new ArrayList<FromNode>();
    private final ArrayList<QueryDescriptor> subqueries = new ArrayList<QueryDescriptor>();
    /**
     * Null until setCondition is called; a later call replaces the earlier condition rather than
     * combining them.
     */
    private QueryCondition condition;
    /**
     * A single field, so only one ORDER BY column is carried; setOrderBy replaces any earlier one.
     */
    private OrderBy orderBy;

    public QueryDescriptor(TableMetadata from) {
        // A top-level query, with no link from a parent.
        this(from, null);
    }

    /** A child query, reading the table that the link from the parent's table reaches. */
    public QueryDescriptor(TableMetadata from, MetadataLink fromSource) {
        this.from = from;
        this.fromSource = fromSource;
    }

    @Override
    public TableMetadata getFrom() {
        return from;
    }

    /** True for a child query, whose FROM is the link from its parent. */
    public boolean isSubqueryFrom() {
        return fromSource != null;
    }

    public MetadataLink getFromSource() {
        return fromSource;
    }

    public void addColumn(ColumnMetadata column) {
        columns.add(column);
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public ColumnMetadata getColumn(int i) {
        return columns.get(i);
    }

    public void addFromNode(FromNode node) {
        fromNodes.add(node);
    }

    @Override
    public int getFromCount() {
        return fromNodes.size();
    }

    @Override
    public FromNode getFromNode(int i) {
        return fromNodes.get(i);
    }

    public void addSubquery(QueryDescriptor subquery) {
        subqueries.add(subquery);
    }

    public int getSubqueryCount() {
        return subqueries.size();
    }

    public QueryDescriptor getSubquery(int i) {
        return subqueries.get(i);
    }

    public QueryCondition getCondition() {
        return condition;
    }

    public void setCondition(QueryCondition condition) {
        this.condition = condition;
    }

    public OrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
    }
}
