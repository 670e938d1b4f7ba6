/*
 * Represents a mapped table as a name, a TableDescriptor owner whose name serves as the schema
 * name, the DatabaseSchema it maps, and an array of ColumnMetadata. The array starts empty until
 * setColumns fills it, and lookups go by array position or by a linear scan on name.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

/** A mapped table: its SQL name, its schema and the native table behind it, and its columns. */
public class ColumnRef extends MetaDatabaseBase {

    public final TableDescriptor owner;

    public final DatabaseSchema table;

    private ColumnMetadata[] columns = new ColumnMetadata[0];

    public ColumnRef(String name, TableDescriptor owner, DatabaseSchema table) {
        this.name = name;
        this.owner = owner;
        this.table = table;
    }

    public String getSchemaName() {
        return owner.getName();
    }

    public DatabaseSchema getSchema() {
        return table;
    }

    public DatabaseSchema getMetadata() {
        return table;
    }

    public DatabaseSchema getUnderlying() {
        return table;
    }

    /**
     * Copies the list into a fresh array, so later changes to the list are not seen here;
     * getColumns returns that array itself.
     */
    public void setColumns(ArrayList<ColumnMetadata> list) {
        columns = list.toArray(new ColumnMetadata[list.size()]);
    }

    public ColumnMetadata[] getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public int columnCount() {
        return columns.length;
    }

    public ColumnMetadata getColumnAt(int i) {
        return columns[i];
    }

    public ColumnMetadata getColumn(int i) {
        return columns[i];
    }

    /** The position of the column named, or -1. */
    public int indexOf(String columnName) {
        // Compares with equals, so the match is case-sensitive, and when two columns share a name
        // the first one wins.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public ColumnMetadata getColumnByName(String columnName) {
        // Returns null rather than throwing when indexOf gives -1.
        int i = indexOf(columnName);
        return i < 0 ? null : columns[i];
    }
}
