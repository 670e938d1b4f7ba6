/*
 * Pairs the SQL name that the filter gave a column with the native ColumnInfo underneath it,
 * inside one TableMetadata. Type and key questions are answered from the native column and its
 * object's adapter.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

/**
 * A column of a SQL table: its SQL name over the adapter's column.
 */
public class ColumnMetadata {

    private final TableMetadata table;
    private final String name;
    private final ColumnInfo info;

    public ColumnMetadata(TableMetadata table, String name, ColumnInfo info) {
        this.table = table;
        this.name = name;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public TableMetadata getTable() {
        return table;
    }

    public ColumnInfo getColumnInfo() {
        return info;
    }

    /** True when values for the column can be bound as a set of keys (it is the table's key). */
    public boolean isBindable() {
        // Compares the SQL name, not the native name, with the adapter's key column name, ignoring
        // case.
        return name.equalsIgnoreCase(info.getTable().getFactory().getKeyColumnName());
    }

    /** The JDBC type that values bound to the column are converted to. */
    public int getValueSource() {
        // Reads the native column's JDBC type each time it is called; nothing is cached.
        return info.getDataType();
    }
}
