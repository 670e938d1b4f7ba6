/*
 * Subclasses supply the native name at each level, and resolve joins those names with dots.
 */
package com.ibm.fluidquery.cassandracloud.adapter.metadata;

/**
 * Gives the native names under which the server knows a schema, table or column of a model.
 */
public abstract class NameResolver {

    protected Metadata metadata;

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    protected abstract String getSchemaName(SchemaMetadata schema);

    protected abstract String getTableName(TableMetadata table);

    protected abstract String getColumnName(ColumnMetadata column);

    /** The native schema.table.column name of a column. */
    public String resolve(ColumnMetadata column) {
        TableMetadata table = column.getTable();
        // A column c of table t in schema ks resolves to "ks.t.c"; the table and the schema are
        // reached through the column's own links.
        return getSchemaName(table.getSchema()) + '.' + getTableName(table) + '.' + getColumnName(column);
    }
}
