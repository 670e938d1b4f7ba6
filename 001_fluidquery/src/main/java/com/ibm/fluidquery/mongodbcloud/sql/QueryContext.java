/*
 * Holds the per-table state the engine keeps while it runs a statement: the catalog the context
 * was built for, an optional pushed filter, a read flag per column, the current row and the
 * parameters bound to it. findSource lets a caller find the context for a named table. setRow sets
 * a row and its parameters together, and bindParameters sets the parameters alone. clearParameters
 * releases them only for the holder that bound them.
 */
package com.ibm.fluidquery.mongodbcloud.sql;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnRef;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Expression;
import com.ibm.fluidquery.mongodbcloud.adapter.query.Query;

/**
 * One table of a statement as the engine ranges over it: its catalog, the filter pushed to it, the
 * columns the statement reads, the row it stands on and the parameters bound to it.
 */
public class QueryContext {

    private final Catalog catalog;

    private final boolean root;

    private final boolean[] columnFlags;

    private Expression filter;

    private Object[] row;

    private Parameters parameters;

    private Query statement;

    public QueryContext(Catalog catalog, boolean root) {
        this.catalog = catalog;
        this.root = root;
        // Sized once from the table's column count, so flag indexes run from 0 to that count minus
        // one.
        this.columnFlags = new boolean[catalog.metadata.getColumnCount()];
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public boolean isRoot() {
        return root;
    }

    public Expression getFilter() {
        return filter;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    /** One flag a column of the table: true when the statement reads it. */
    public boolean[] getColumnFlags() {
        return columnFlags;
    }

    public boolean[] getFlags() {
        // Returns the same array as getColumnFlags, so a flag set through either one is seen
        // through both.
        return columnFlags;
    }

    /** This context when it ranges over the named table (a null schema matches any schema). */
    public QueryContext findSource(String schemaName, String tableName) {
        ColumnRef table = catalog.metadata;
        // Names are compared with equals, so case must match exactly.
        if (!table.getName().equals(tableName)) {
            return null;
        }
        if (schemaName != null && !schemaName.equals(table.getSchemaName())) {
            return null;
        }
        return this;
    }

    public void setRow(Parameters parameters, Object[] row, boolean current) {
        this.parameters = parameters;
        // With current false the row is copied as a shallow array copy, so the caller can reuse
        // its array. With current true the caller's array is kept, and its later changes show
        // through getRow.
        this.row = current ? row : row.clone();
    }

    public Object[] getRow() {
        return row;
    }

    public void reset() {
        row = null;
    }

    public void bindParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void clearParameters(Parameters parameters) {
        // Compares by identity, so a context that has since been bound to other parameters keeps
        // them.
        if (this.parameters == parameters) {
            this.parameters = null;
        }
    }

    public Parameters getParameters() {
        return parameters;
    }

    public Query getStatement() {
        return statement;
    }

    public void setStatement(Query statement) {
        this.statement = statement;
    }
}
