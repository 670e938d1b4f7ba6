/*
 * Caches, at construction, a query node's native Cassandra columns and their names, and holds one
 * slot per column for the current row's values. Subclasses fill the values. prepare narrows the
 * reader to a leading subset of columns, and the append helpers write names and values as
 * comma-separated text.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.query.QueryNode;

/**
 * The columns a query node reads, their names and the values of the current row. A reader of a
 * reference keeps names only.
 */
public abstract class AbstractReader {

    protected final QueryNode node;
    protected int columnCount;
    protected CassandraColumn[] columns;
    protected Object[] values;
    protected String[] names;

    protected AbstractReader(QueryNode node, boolean reference) {
        this.node = node;
        int count = node.columns.size();
        columns = new CassandraColumn[count];
        names = new String[count];
        for (int i = 0; i < count; i++) {
            // Every node column must carry a CassandraColumn as its native column, or this cast
            // fails.
            columns[i] = (CassandraColumn) node.columns.get(i).getNativeColumn();
            names[i] = columns[i].getName();
        }
        columnCount = count;
        // A reference reader gets no value slots, so it holds no values until prepare sizes them.
        values = new Object[reference ? 0 : count];
    }

    /** The value of a column in the current row; a collection column holds its handler. */
    public Object getValue(int column) {
        return values[column];
    }

    protected int getNameCount() {
        return names.length;
    }

    protected int getNestedColumnCount() {
        return node.getChildCount();
    }

    /** Readies the reader for the first count columns, with no values yet. */
    protected void prepare(int count) {
        // The count is capped at the number of columns: asking for 10 with 4 columns gives 4
        // slots, while names and columns keep their full length.
        columnCount = Math.min(count, columns.length);
        values = new Object[columnCount];
    }

    protected void appendColumns(StringBuilder buffer) {
        for (int i = 0; i < names.length; i++) {
            // Commas go only between names, so names a and b give "a,b".
            buffer.append(i == 0 ? "" : ",").append(names[i]);
        }
    }

    protected void appendValues(StringBuilder buffer) {
        for (Object value : values) {
            // Every value is preceded by a comma, so values 1 and null append ",1,null" after
            // whatever is already in the buffer.
            buffer.append(',').append(value);
        }
    }
}
