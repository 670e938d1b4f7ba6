/*
 * Extends the query block with the view the adapter uses. The constructor registers the query as
 * the context's statement, and getters expose the table and selection under adapter names. The
 * block's tag can be reached as the extra object. A separate list keeps nested queries apart from
 * the block's joined sub-queries.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.sql.QueryContext;

import java.util.ArrayList;

/**
 * The query the engine hands an adapter for one table: the block's columns, filter and joined
 * sub-queries, the key range the adapter's supports checks leave in its tag, and the nested
 * queries that read child rows out of the same documents.
 */
public class Query extends QueryBlock {

    /** Set when the pushed-down query joins, orders or groups. */
    public boolean usesJoin;
    public boolean usesOrder;
    public boolean usesGroup;

    private final ArrayList<Query> children = new ArrayList<Query>();

    public Query(QueryContext source) {
        super(source);
        source.setStatement(this);
    }

    public ColumnRef getTableRef() {
        return getMetadata();
    }

    public ColumnRef getTable() {
        return getMetadata();
    }

    /** The context whose column flags say which columns the statement reads. */
    public QueryContext getSelection() {
        return getSource();
    }

    public Object getExtra() {
        return getTag();
    }

    public void setExtra(Object extra) {
        setTag(extra);
    }

    /**
     * Nested queries are kept in the order added. getChild indexes that order and throws for an
     * index outside 0 to getChildCount() - 1.
     */
    public void addChild(Query child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Query getChild(int index) {
        return children.get(index);
    }

    /** True for a query with neither nested queries nor joined sub-queries. */
    public boolean isSimple() {
        // Both lists must be empty: one nested query or one joined sub-query makes the query not
        // simple.
        return children.isEmpty() && subQueryCount() == 0;
    }
}
