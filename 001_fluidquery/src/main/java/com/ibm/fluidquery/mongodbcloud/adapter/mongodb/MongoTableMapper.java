/*
 * Gives unique user-facing names to the packages, tables and columns of the native metadata and
 * answers the base builder's naming hooks from them. configure must run first. It reserves three
 * system names, then builds one TableMapping per configured package, and each TableMapping builds
 * a ColumnMapping for every table that has a key column. At each level, items whose configured
 * name equals their discovered name claim their formatted name first, and the rest follow, so a
 * collision changes the name of a renamed item. tableName, columnName and packageName then only
 * look up these maps by internal name.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDataRecord;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetadataBuilder;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.NameUtil;

import java.util.HashMap;
import java.util.HashSet;

public class MongoTableMapper extends MetadataBuilder {

    private static String revision = "$" + "Revision: #3 $";

    ConnectionOptions database;
    /**
     * Keyed by each package's discovered name, the same key that tableName, columnName and
     * packageName look up.
     */
    private HashMap<String, TableMapping> tableMappings = new HashMap<String, TableMapping>();
    /**
     * Shared by all packages, so visible package names are unique across the whole session.
     */
    private HashSet<String> visibleTableNames = new HashSet<String>(); // For resolving table names

    /**
     * Does not record the result; callers add it to usedNames, as addTable, addColumn and
     * reserveName do, or the next call could hand out the same name.
     */
    static String uniqueName(HashSet<String> usedNames, String base) {

        String name = NameUtil.makeUnique(base, usedNames);
        return name;
    }

    private final void addTable(MongoDBMetaPackage collection, String nameBase) {
        String packageName = collection.getName();
        String uniqueTableName = uniqueName(visibleTableNames, nameBase);
        visibleTableNames.add(uniqueTableName);
        TableMapping table = new TableMapping(collection, uniqueTableName);
        tableMappings.put(packageName, table);
    }

    @Override
    public void configure(BaseSession session) {

        this.database   = (ConnectionOptions) super.connectionInfo;

        MongoMetaData metaData = (MongoMetaData) nativeMetadata;

        // Reserved before any package is named, so no package can take these names.
        visibleTableNames.add("INFORMATION_SCHEMA");
        visibleTableNames.add("SYSTEM_LOBS");
        visibleTableNames.add("PUBLIC");

        int packageCount = metaData.getPackageCount();

        // Names based on query configuration name -- Visible table names
        for (int idx = 0; idx < packageCount; ++idx) {
            MongoDBMetaPackage collection = (MongoDBMetaPackage) metaData.getPackage(idx);
            if (collection.isConfigured()) {
                String configuredName = collection.getPackageName();
                String packageName = collection.getName();

                // Test if package name is same as cfg name
                if (configuredName.equals(packageName)) {
                    addTable(collection, formatName(packageName));
                }
            }
        }

        // Pick up tables whose configured database names did not match the
        // the discovered Mongo database name.
        for (int idx = 0; idx < packageCount; ++idx) {
            MongoDBMetaPackage collection = (MongoDBMetaPackage) metaData.getPackage(idx);
            if (collection.isConfigured()) {
                String packageName = collection.getName();
                // Second pass: the remaining configured packages take a name based on their
                // configured name and are made unique against those already taken.
                if (!tableMappings.containsKey(packageName)) {
                    addTable(collection, formatName(collection.getPackageName()));
                }
            }
        }
    }

    @Override
    protected boolean isExcludedTable(DatabaseSchema table) {
        // The three exclusions match what the mappings skip: tables with no key column, columns
        // that cannot be queried, and packages that are not configured get no name entry.
        return !((MongoDBMetaObject) table).hasKeyColumn();
    }

    @Override
    protected boolean isExcludedColumn(ColumnDef column) {
        return !((MongoColumn) column).isQueryable();
    }

    @Override
    protected boolean isExcludedPackage(MetaDataRecord record) {
        return !((MongoDBMetaPackage) record).isConfigured();
    }
    /**
     * Compute the visible table name
     * 
     * Translate the driver internal table name into a user-facing name
     */
    @Override
    protected String tableName(DatabaseSchema table) {
        // Needs configure to have run and the table's package to be configured, or the mapping
        // lookup yields null. resolveColumnName returns the table's visible name.
        MetaDataRecord schema = table.getRecord();
        TableMapping mapping = tableMappings.get(schema.getName());
        return mapping.resolveColumnName(table);
    }

    /**
     * Compute the visible column name associated with the internal name
     */
    @Override
    protected String columnName(ColumnDef column) {
        
        // Returns null for a column that cannot be queried, because ColumnMapping gives no entry
        // to such columns.
        DatabaseSchema table = column.getTable();
        MetaDataRecord schema = table.getRecord();
       
        TableMapping mapping = tableMappings.get(schema.getName());
        String nodeName = mapping.resolveNodePath(table, column);
        
        return nodeName;
    }

    @Override
    protected String packageName(MetaDataRecord dataRecord) {
        // Returns the unique visible name that configure chose for this package.
        String name = dataRecord.getName();
        TableMapping mapping = tableMappings.get(name);
        return mapping.tableName;
    }

    /** 
     * Table name mapping
     */
    private class TableMapping {

        private String tableName;
        private HashSet<String> usedColumnNames = new HashSet<String>();
        private HashMap<String, ColumnMapping> columnMappings = new HashMap<String, ColumnMapping>();

        /**
         * Add the name mappings for the tables of the given package into this collection.
         * 
         * Assure that the names are unique.
         */
        TableMapping(MongoDBMetaPackage collection, String tableName) {
            this.tableName = tableName;
            
            // Pick up names based on configuration.
            int tableCount = collection.getTableCount();
            for (int tableIdx = 0; tableIdx < tableCount; ++tableIdx) {
                MongoDBMetaObject table = (MongoDBMetaObject) collection.getTable(tableIdx);
                if (!table.hasKeyColumn()) {
                    // Skip tables without a key column
                    continue;
                }
                String schemaName = table.getSchemaName();
                String packageName = table.getName();
                // First pass: tables whose schema name equals their internal name keep their
                // formatted name first; the second pass fits the rest in by schema name.
                if (schemaName.equals(packageName)) {
                    addColumn(table, formatName(packageName));
                }
            }

            // Add the names of the remaining tables.
            for (int tableIdx = 0; tableIdx < tableCount; ++tableIdx) {
                MongoDBMetaObject table = (MongoDBMetaObject) collection.getTable(tableIdx);
                if (!table.hasKeyColumn()) {
                    // Skip tables without a key column
                    continue;
                }
                String packageName = table.getName();
                if (!columnMappings.containsKey(packageName)) {
                    addColumn(table, formatName(table.getSchemaName()));
                }
            }
        }
        
        /**
         * Resolve the visible name for this table.
         */
        final String resolveColumnName(DatabaseSchema table) {
            // Returns the visible name stored on the table's ColumnMapping.
            String name = table.getName();
            ColumnMapping cols = columnMappings.get(name);
            return cols.columnName;
        }
        
        /**
         * Resolve the visible name of the given column in the given table.
         */
        final String resolveNodePath(DatabaseSchema table, ColumnDef column) {
            String tableName = table.getName();
            
            ColumnMapping cols = columnMappings.get(tableName);
            return cols.resolveNodeName(column);
        }

        private final void addColumn(MongoDBMetaObject table, String nameBase) {
            
            // Takes a name unique within this package and stores the table's new ColumnMapping
            // under its internal name.
            String uniqueColName = uniqueName(usedColumnNames, nameBase);
            usedColumnNames.add(uniqueColName);
            String packageName = table.getName();
            ColumnMapping mapping = new ColumnMapping(table, uniqueColName);
            columnMappings.put(packageName, mapping);
        }
    }

    /**
     * Maps internal node names to user-facing names.
     */
    private class ColumnMapping {

        private String columnName; // Visible name of this table
        private HashSet<String> usedNames = new HashSet<String>(); // All node names in this table
        private HashMap<String, String> nameMappings = new HashMap<String, String>(); // Internal to visible

        ColumnMapping(MongoDBMetaObject table, String columnName) {

            this.columnName = columnName;

            int columnCount = table.getColumnCount();

            // Pick up names based on configuration.
            for (int idx = 0; idx < columnCount; ++idx) {
                MongoColumn column = (MongoColumn) table.getColumn(idx);
                if (!column.isQueryable()) {
                    continue;
                }
                String mappedName = column.getDisplayName();
                String nodeName = column.getName();
                // First pass: columns with no mapped display name (display name equals column
                // name) reserve their formatted name before renamed columns can take it.
                if (mappedName.equals(nodeName)) {
                    
                    String nodeKey = formatName(nodeName);            
                    String uniqueName = reserveName(nodeKey);
                    nameMappings.put(nodeName, uniqueName);
                }
            }

            // Add the names of the remaining columns.
            for (int idx = 0; idx < columnCount; ++idx) {
                MongoColumn column = (MongoColumn) table.getColumn(idx);
                if (!column.isQueryable()) {
                    continue;
                }
                String nodeName = column.getName();
                // Second pass: renamed columns use their formatted display name and take any
                // adjustment needed to avoid a collision.
                if (!nameMappings.containsKey(nodeName)) {
                    String suggestedName = formatName(column.getDisplayName());
                    String uniqueName = reserveName(suggestedName);
                    nameMappings.put(nodeName, uniqueName);
                }
            }

        }

        final String resolveNodeName(ColumnDef column) {
            // Yields null for names with no entry, which includes columns that cannot be queried.
            String nodeName = column.getName();
            return nameMappings.get(nodeName);
        }

        final String reserveName(String baseName) {
            // Records each name it hands out, so every call within one table returns a distinct
            // name.
            String uniqueName = uniqueName(usedNames, baseName);
            usedNames.add(uniqueName);
            return uniqueName;
        }
    }
}
