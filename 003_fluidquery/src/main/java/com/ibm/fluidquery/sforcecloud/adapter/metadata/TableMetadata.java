/*
 * Holds a SQL table over one native object: its SQL name, the columns that were added to it in
 * order, and its foreign keys. SchemaMetadata fills it in two steps, columns first and then
 * references, and both lists grow only by appending. Columns can be found by position, by SQL name
 * ignoring case, or by the identity of the native column.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import java.util.ArrayList;

/**
 * A SQL table over an object of the data source: its SQL name, its columns and its foreign keys.
 */
public class TableMetadata implements FilterMetadata {

    private final String tableName;
    private final MetadataEntity entity;
    private final ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    /**
     * Filled by SchemaMetadata through getReferences().add after all tables exist. It starts
     * empty.
     */
    private final References references = new References();

    public TableMetadata(String tableName, MetadataEntity entity) {
        this.tableName = tableName;
        this.entity = entity;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public String getObjectName() {
        return entity.getName();
    }

    @Override
    public BaseMetadataAdapter getAdapterMetadata() {
        return entity.getFactory();
    }

    public MetadataEntity getEntity() {
        return entity;
    }

    /**
     * Appends the column without checking for duplicates. A repeated name is kept, but
     * getColumn(String) returns only the first.
     */
    public ColumnMetadata addColumn(String name, ColumnInfo info) {
        ColumnMetadata column = new ColumnMetadata(this, name, info);
        columns.add(column);
        return column;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnMetadata getColumn(int i) {
        return columns.get(i);
    }

    /** The column of the given SQL name, in any case, or null. */
    public ColumnMetadata getColumn(String name) {
        // Ignores case, so "name" finds a column named "NAME".
        for (ColumnMetadata column : columns)
            if (column.getName().equalsIgnoreCase(name))
                return column;
        return null;
    }

    /** The column over the given native column, or null. */
    public ColumnMetadata getColumn(ColumnInfo info) {
        // Matches by identity. SchemaMetadata uses it to map a link's native column to the SQL
        // column that was kept, and it returns null when the filter dropped that column.
        for (ColumnMetadata column : columns)
            if (column.getColumnInfo() == info)
                return column;
        return null;
    }

    public References getReferences() {
        return references;
    }

    /** True when queries on the table can be run by the data source. */
    public boolean isPushable() {
        // True whenever the table has an underlying object, which is always the case for tables
        // that SchemaMetadata builds.
        return entity != null;
    }

    /** The foreign keys of a table. */
    public static final class References {

        /**
         * Keeps the order in which SchemaMetadata added the links.
         */
        private final ArrayList<ReferenceMetadata> list = new ArrayList<ReferenceMetadata>();

        public void add(ReferenceMetadata reference) {
            list.add(reference);
        }

        public int size() {
            return list.size();
        }

        public ReferenceMetadata get(int i) {
            return list.get(i);
        }

        /** The foreign key whose column is the given one, or null. */
        public ReferenceMetadata findReference(ColumnMetadata column) {
            // Matches by column identity, so the argument must be a column of this table. The
            // first match wins.
            for (ReferenceMetadata reference : list)
                if (reference.getColumn() == column)
                    return reference;
            return null;
        }
    }
}
