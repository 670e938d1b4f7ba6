/*
 * Builds the SQL schema in two passes over the adapter's objects. The first pass makes a
 * TableMetadata for each object the filter keeps, with the columns it keeps, in adapter order. The
 * second pass adds foreign keys once every table exists, so a link can point at a table created
 * later in the list. Lookups by name ignore case and return the first match.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import java.util.ArrayList;

/**
 * The SQL tables of a data source: one for each object of its metadata that the filter lets
 * through, named by the filter, with the columns and foreign keys the filter lets through.
 */
public class SchemaMetadata {

    private final BaseMetadataAdapter typeMapper;
    private final ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();

    public SchemaMetadata(BaseMetadataAdapter metadata, MetadataFilter filter) {
        this.typeMapper = metadata;
        // acceptEntity returns true for objects to drop, so a true result skips the object.
        for (int i = 0; i < metadata.getEntityCount(); i++) {
            MetadataEntity entity = metadata.getEntity(i);
            if (filter.acceptEntity(entity))
                continue;
            TableMetadata table = new TableMetadata(filter.entityName(entity), entity);
            for (int c = 0; c < entity.getColumnCount(); c++) {
                ColumnInfo column = entity.getColumn(c);
                // The same inverted sense applies to columns: a column is added when acceptField
                // returns false.
                if (!filter.acceptField(column))
                    table.addColumn(filter.fieldName(column), column);
            }
            tables.add(table);
        }
        // Runs only after every table is built, so findTable can see every possible target.
        for (TableMetadata table : tables) {
            MetadataEntity entity = table.getEntity();
            for (int l = 0; l < entity.getLinkCount(); l++) {
                MetadataLink link = entity.getLink(l);
                ColumnMetadata column = table.getColumn(link.getColumn());
                // The link's target is null if the link was never resolved or its target is not in
                // the cache, and findTable then returns null.
                TableMetadata parent = findTable(link.getTarget());
                // A foreign key is added only when both its column and its target table survived
                // the filter. Otherwise the link is dropped silently.
                if (column != null && parent != null)
                    table.getReferences().add(new ReferenceMetadata(column, link, parent));
            }
        }
    }

    /**
     * Matches by object identity. It returns null for a filtered-out object or a null target.
     */
    private TableMetadata findTable(MetadataEntity entity) {
        for (TableMetadata table : tables)
            if (table.getEntity() == entity)
                return table;
        return null;
    }

    public int getTableCount() {
        return tables.size();
    }

    public TableMetadata getTable(int i) {
        return tables.get(i);
    }

    /** The table of the given SQL name, in any case, or null. */
    public TableMetadata getTable(String name) {
        // If two tables' names differ only in case, the first one built wins.
        for (TableMetadata table : tables)
            if (table.getTableName().equalsIgnoreCase(name))
                return table;
        return null;
    }

    /** The metadata adapter that answers the type information of the schema's columns. */
    public BaseMetadataAdapter getTypeMapper() {
        return typeMapper;
    }
}
