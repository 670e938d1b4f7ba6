/*
 * An in-memory ResultSet: rows are appended in order and read back through a cursor index. next
 * advances the index, and finish resets it so the rows can be read again.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.ResultSet;

import java.util.ArrayList;

/**
 * A result built in memory: rows are added with setRow, and finish places the cursor before the
 * first row.
 */
public class SimpleResultSet implements ResultSet {

    private final String[] columnNames;
    private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
    /**
     * -1 means before the first row. With two rows, next returns true, true, then false, and
     * current stays on the last row.
     */
    private int current = -1;

    public SimpleResultSet(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public void setRow(Object[] row) {
        rows.add(row);
    }

    @Override
    public void finish() {
        current = -1;
    }

    @Override
    public boolean next() {
        if (current + 1 < rows.size()) {
            current++;
            return true;
        }
        return false;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public Object getValue(int column) {
        // Reads the stored array of the current row directly, so next must have returned true
        // first.
        return rows.get(current)[column];
    }
}
